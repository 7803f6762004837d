/*
 * Exercises TransactionListActivity against the same server. It covers listing uploaded
 * transactions, refreshing their verdicts, deleting by swipe or long press with Undo, opening
 * details by tap, and the empty state. Rows are found by matching trans_id against
 * get_transactions_lists(), whose order the RecyclerView follows, so a list index doubles as an
 * adapter position. Each test resets shared state with Uploads.reset, builds rows with
 * Uploads.uploaded, then calls open(), again if the table changed. Refreshes and the snackbar's
 * timed work are driven by Uploads.waitFor and by idling the main looper for set durations.
 */
package zalvofen.genuineid.Controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import zalvofen.genuineid.Adapter.TransactionListAdapter;
import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.Model.Transaction_Data;
import zalvofen.genuineid.R;
import zalvofen.genuineid.ServerStandIn;
import zalvofen.genuineid.database.GI_DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransactionListTest {

    private TransactionListActivity list;
    /**
     * Both fields are set by open() and replaced on every call; row() reads recycler, so open()
     * must run before it.
     */
    private RecyclerView recycler;

    private void open() {
        // setup() runs create through resume, which is when the activity loads its rows from the
        // database.
        list = Robolectric.buildActivity(TransactionListActivity.class).setup().get();
        recycler = list.findViewById(R.id.lst_match_shedule);
    }

    /** The row on screen of that transaction (the list is in the order of get_transactions_lists). */
    private TransactionListAdapter.TransactionViewHolder row(String transId) {
        // Index i in this query result is taken as adapter position i;
        // findViewHolderForAdapterPosition gives a holder only for a row that is currently laid
        // out.
        List<Transaction_Data> rows = GI_DatabaseHelper.get_transactions_lists();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getTrans_id().equals(transId)) {
                return (TransactionListAdapter.TransactionViewHolder) recycler.findViewHolderForAdapterPosition(i);
            }
        }
        // An id not returned by the query, such as a row marked deleted, fails the test here.
        throw new AssertionError("no row for " + transId);
    }

    /** Rows of uploads are listed; the refresh from the server sets each verdict, in the row and on screen. */
    @Test
    public void listShowsUploadsAndRefreshesTheirStatus() throws Exception {
        Uploads.reset(ServerStandIn.url(), "a", "b");
        // Three uploads whose refreshed verdicts differ: the valid MRZ approved, the expired one
        // rejected, the empty one on hold, as the arrays below pair them.
        String approved = Uploads.uploaded(Uploads.VALID_MRZ);
        String rejected = Uploads.uploaded(Uploads.EXPIRED_MRZ);
        String hold = Uploads.uploaded("");

        open();
        String[] ids = {approved, rejected, hold};
        String[] titles = {list.getString(R.string.approved_title), list.getString(R.string.rejected_title), list.getString(R.string.hold_title)};
        int[] icons = {R.mipmap.status_approved, R.mipmap.status_rejected, R.mipmap.status_hold};
        // Approval states the refresh stores, index-aligned with ids, titles and icons: 1
        // approved, 0 rejected, 2 hold.
        int[] states = {1, 0, 2};
        // Keeps waiting while any row still shows a title other than its expected verdict.
        Uploads.waitFor(() -> {
            for (int i = 0; i < ids.length; i++) {
                if (!row(ids[i]).txt_title.getText().toString().equals(titles[i])) return false;
            }
            return true;
        });
        // With rows present, the empty-list message is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.txtNoData).getVisibility());
        for (int i = 0; i < ids.length; i++) {
            TransactionListAdapter.TransactionViewHolder holder = row(ids[i]);
            assertTrue(titles[i], Uploads.shows(holder.img_status, icons[i]));
            Transaction_Data stored = GI_DatabaseHelper.get_transaction_data(ids[i]);
            assertEquals(128, stored.getStatus());
            assertEquals(states[i], stored.getApprovalState());
            // The stored results hold the server's reply and are checked only for its outputData
            // key.
            assertTrue(stored.getResults().contains("outputData"));
            // The row keeps its create time in seconds, so it is multiplied by 1000 before
            // formatting; for example a stamp of 1000 becomes 1000000 ms.
            assertEquals(Data.dd_MMMM_yyyy_HH_mm_a.format(new Date(Long.parseLong(stored.getCreate_time_stamp()) * 1000)),
                    holder.txt_desc.getText().toString());
            // the front image's thumbnail, scaled to 130 dp
            assertEquals(130, ((BitmapDrawable) holder.img_person.getDrawable()).getBitmap().getWidth());
        }
        // Of the processed rows only the one on hold is asked for again.
        assertEquals(hold, GI_DatabaseHelper.get_transactions_lists_for_updates().get(0).getTrans_id());
        // A size of 1 shows that the approved and rejected rows left the update query while the
        // hold row stayed in it.
        assertEquals(1, GI_DatabaseHelper.get_transactions_lists_for_updates().size());
    }

    /** Left swipe: soft delete with Undo restoring the row; without Undo the row stays deleted and its files go. */
    @Test
    public void swipeDeletesWithUndo() throws Exception {
        Uploads.reset(ServerStandIn.url(), "a", "b");
        String id = Uploads.uploaded(Uploads.VALID_MRZ);
        // The row is read before the swipe so its image paths can still be checked once it is
        // deleted.
        Transaction_Data stored = GI_DatabaseHelper.get_transaction_data(id);
        open();

        // onSwiped is called directly with LEFT, skipping the touch gesture; the last argument is
        // the row's position, 0 here and 1 for the middle row in the last test.
        list.onSwiped(row(id), ItemTouchHelper.LEFT, 0);
        assertEquals(0, recycler.getAdapter().getItemCount());
        // The row leaves the adapter and the list query at once, before any choice about Undo.
        assertEquals(0, GI_DatabaseHelper.get_transactions_lists().size());
        // The snackbar's action view is added only once its show is posted, hence the wait.
        Uploads.waitFor(() -> list.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        list.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Six seconds of looper time lets the snackbar run out after Undo; the row is back in the
        // list and both image files still exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals(id, GI_DatabaseHelper.get_transactions_lists().get(0).getTrans_id());
        assertTrue(new File(stored.getFront_image()).exists() && new File(stored.getBack_image()).exists());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.onSwiped(row(id), ItemTouchHelper.LEFT, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Without Undo the row stays out of the list, yet record_isExits still finds it in
        // Transactions, so it is kept as a deleted-marked row while both image files are removed.
        assertEquals(0, GI_DatabaseHelper.get_transactions_lists().size());
        assertTrue(GI_DatabaseHelper.record_isExits(list, "Transactions", "trans_id", id));
        assertFalse(new File(stored.getFront_image()).exists() || new File(stored.getBack_image()).exists());
    }

    /** Long press asks Delete/Cancel; a tap opens the details of that transaction; no rows shows txtNoData. */
    @Test
    public void longPressTapAndEmptyList() throws Exception {
        Uploads.reset(ServerStandIn.url(), "a", "b");
        open();
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoData).getVisibility());
        // With no rows the empty message replaces the RecyclerView.
        assertEquals(View.GONE, recycler.getVisibility());

        String id = Uploads.uploaded(Uploads.VALID_MRZ);
        String front = GI_DatabaseHelper.get_transaction_data(id).getFront_image();
        // open() builds a new activity so the row added after the first open is loaded.
        open();
        row(id).itemView.performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The tap passes the trans_id under the extra key TransactionDetailsTest opens with.
        assertEquals(id, details.getStringExtra("TransactionDetails"));

        row(id).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button cancels, so the row is still listed.
        ShadowLooper.idleMainLooper();
        assertEquals(1, GI_DatabaseHelper.get_transactions_lists().size());
        row(id).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button deletes at once, with no snackbar to wait out, and the front image
        // file is gone right away.
        ShadowLooper.idleMainLooper();
        assertEquals(0, GI_DatabaseHelper.get_transactions_lists().size());
        assertEquals(0, recycler.getAdapter().getItemCount());
        assertFalse(new File(front).exists());
    }

    /** A held press only asks to delete; after Undo in the middle of the list a later row still opens its own details. */
    @Test
    public void heldPressAndUndoInTheMiddle() throws Exception {
        Uploads.reset(ServerStandIn.url(), "a", "b");
        for (int i = 0; i < 3; i++) Uploads.uploaded(Uploads.VALID_MRZ);
        open();
        // An empty update query means every refresh has finished, so no late refresh can rebind
        // rows while the test works on them.
        Uploads.waitFor(() -> GI_DatabaseHelper.get_transactions_lists_for_updates().isEmpty());
        ShadowLooper.idleMainLooper();
        List<Transaction_Data> rows = GI_DatabaseHelper.get_transactions_lists();
        // Middle and last are taken in query order, the order they appear on screen.
        String middle = rows.get(1).getTrans_id(), last = rows.get(2).getTrans_id();

        View item = row(last).itemView;
        long t = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The press is held for one second of looper time, past the long-press timeout, so it must
        // open the delete dialog and not count as a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        item.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A held press starts no activity.
        assertNull(shadowOf(list).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();

        // Removes the middle row at position 1, then the snackbar's Undo puts it back.
        list.onSwiped(row(middle), ItemTouchHelper.LEFT, 1);
        Uploads.waitFor(() -> list.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        list.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(last).itemView.performClick();
        // After the re-insert the last row must still open its own trans_id, so adapter positions
        // and data agree again.
        assertEquals(last, shadowOf(list).getNextStartedActivity().getStringExtra("TransactionDetails"));
    }
}
