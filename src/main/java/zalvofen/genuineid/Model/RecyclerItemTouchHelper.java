/*
 * Swipe-to-delete support for the transaction list: ItemTouchHelper calls these methods while a
 * row is selected, dragged, drawn and released. Each drawing method hands only the row's
 * viewForeground to the default UI util, so that view alone is translated. The swipe result goes
 * to the listener with the row's adapter position. Every ViewHolder passed in is cast to
 * TransactionListAdapter.TransactionViewHolder, so the helper must be attached only to a
 * RecyclerView whose adapter creates those holders; any other holder throws ClassCastException.
 */
package zalvofen.genuineid.Model;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import zalvofen.genuineid.Adapter.TransactionListAdapter;

/**
 * Swipe handling for the transaction list. Only the row's foreground view moves, so the
 * background view (the delete hint) shows underneath; the swipe itself is reported to the
 * listener.
 */
public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {

    /**
     * Receives each finished swipe; it is held for the helper's lifetime and never null-checked,
     * so a null listener fails on the first swipe.
     */
    private RecyclerItemTouchHelperListener listener;

    /**
     * dragDirs and swipeDirs are ItemTouchHelper direction flags; onMove returns false, so only
     * the swipe directions have an effect.
     */
    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    /**
     * Rows are not reordered.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * ItemTouchHelper calls this with a null holder when the selection ends, so the null check
     * skips that call.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null) {
            final View foregroundView = ((TransactionListAdapter.TransactionViewHolder) viewHolder).viewForeground;
            getDefaultUIUtil().onSelected(foregroundView);
        }
    }

    /**
     * Drawn over the other children; using the foreground keeps the background view still beneath
     * the moving layer.
     */
    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final View foregroundView = ((TransactionListAdapter.TransactionViewHolder) viewHolder).viewForeground;
        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Called when the swipe is cancelled or finished; it resets the foreground's translation so a
     * reused row appears in place.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final View foregroundView = ((TransactionListAdapter.TransactionViewHolder) viewHolder).viewForeground;
        getDefaultUIUtil().clearView(foregroundView);
    }

    /**
     * super is not called, so the whole itemView never moves; only the foreground slides by dX,
     * revealing the background.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final View foregroundView = ((TransactionListAdapter.TransactionViewHolder) viewHolder).viewForeground;
        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * getAdapterPosition() can be RecyclerView.NO_POSITION (-1) if the adapter changed during the
     * swipe; the listener gets that value unchanged.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    /**
     * Implemented by the screen that owns the list, which decides what a swipe in the given
     * direction does to the row at position.
     */
    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}
