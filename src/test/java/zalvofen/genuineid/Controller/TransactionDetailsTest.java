/*
 * Drives TransactionDetailsActivity under Robolectric against the server whose URL
 * ServerStandIn.url() returns, using Transactions rows created through Uploads.uploaded. Each test
 * resets Data and the prefs with Uploads.reset and uploads one or more captures. It then opens the
 * details screen for a trans_id passed in the "TransactionDetails" extra. Background refreshes are
 * awaited with Uploads.waitFor, which idles the main looper until a condition holds. The helpers
 * wrap launching, reading the status label, feeding a swipe to the scroll view's touch listener,
 * and dropping connectivity.
 */
package zalvofen.genuineid.Controller;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.R;
import zalvofen.genuineid.ServerStandIn;
import zalvofen.genuineid.database.GI_DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransactionDetailsTest {

    /**
     * setup() runs the whole create-to-resume path, so every view is filled in before a test reads
     * it; the id goes in under the same extra key the list screen uses when a row is tapped.
     */
    private static TransactionDetailsActivity open(String transId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class)
                .putExtra("TransactionDetails", transId);
        return Robolectric.buildActivity(TransactionDetailsActivity.class, intent).setup().get();
    }

    private static String status(TransactionDetailsActivity details) {
        // Reads the status label as plain text so tests can compare it with string resources such
        // as approved_title or hold_title.
        return ((TextView) details.findViewById(R.id.txt_approve_status)).getText().toString();
    }

    /** A fling across the details, as a finger makes it (dx < 0: to the left). */
    private static void fling(TransactionDetailsActivity details, int dx) {
        View view = details.findViewById(R.id.sv_transaction_details);
        // The events go straight to the listener registered on the scroll view rather than through
        // dispatchTouchEvent, so only that listener's gesture handling decides the outcome.
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        // All four events share one down time t, as the events of a single gesture must.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Event i comes 10 ms after the down at x = 200 + dx·i/3 and a fixed y of 300; for dx
            // = -300 the x values run 200, 100, 0, -100 over 30 ms, so the whole gesture travels
            // dx.
            listener.onTouch(view, MotionEvent.obtain(t, t + 10 * i, actions[i], 200 + dx * i / 3f, 300, 0));
        }
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no connection and has to show what the
        // Transactions row already holds.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** An upload's details refresh from the server (200) and go on to the results by Next or a left swipe. */
    @Test
    public void detailsRefreshAndOpenResults() throws Exception {
        // The user/password pair a/b is the one these tests' uploads succeed with; UploadTest
        // shows an empty password is refused.
        Uploads.reset(ServerStandIn.url(), "a", "b");
        String id = Uploads.uploaded(Uploads.VALID_MRZ);
        // The front image path is read before opening so it can be compared with the extra passed
        // on to ResultActivity.
        String front = GI_DatabaseHelper.get_transaction_data(id).getFront_image();

        TransactionDetailsActivity details = open(id);
        assertEquals(View.VISIBLE, details.findViewById(R.id.img_front_side).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.img_back_side).getVisibility());
        // Uploads.capture sets only front and back bitmaps, so the face view stays hidden.
        assertEquals(View.GONE, details.findViewById(R.id.img_face).getVisibility());
        // The label shows stored state first and changes only when the background refresh answers,
        // hence the wait instead of an immediate check.
        Uploads.waitFor(() -> status(details).equals(details.getString(R.string.approved_title)));
        assertTrue(Uploads.shows(details.findViewById(R.id.img_approve_status), R.mipmap.status_approved));
        // The refresh also writes back into the row: status 128 and approval state 1, the state
        // the list test pairs with the approved title.
        assertEquals(128, GI_DatabaseHelper.get_transaction_data(id).getStatus());
        assertEquals(1, GI_DatabaseHelper.get_transaction_data(id).getApprovalState());

        details.findViewById(R.id.fl_next).performClick();
        // getNextStartedActivity takes the intent off the queue, so the check after the fling sees
        // only the activity that the fling started.
        Intent result = shadowOf(details).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(id, result.getStringExtra("result"));
        assertEquals(front, result.getStringExtra("front_image"));
        // A left fling (negative dx) starts ResultActivity the same way Next does, and the details
        // screen stays open.
        fling(details, -300);
        assertEquals(ResultActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertFalse(details.isFinishing());
        // A right fling finishes the details screen instead.
        fling(details, 300);
        assertTrue(details.isFinishing());
    }

    /** Offline the stored state shows: a processed job on hold as such, a job in processing goes back on Next. */
    @Test
    public void offlineShowsStoredState() throws Exception {
        Uploads.reset(ServerStandIn.url(), "a", "b");
        // The empty MRZ upload is the one that ends up with the hold title once refreshed; the
        // valid one is never opened online.
        String hold = Uploads.uploaded("");
        String processing = Uploads.uploaded(Uploads.VALID_MRZ);
        TransactionDetailsActivity details = open(hold);
        // Opening the first job online lets its refresh store status 128, while the second keeps
        // the status 0 a fresh upload gets.
        Uploads.waitFor(() -> GI_DatabaseHelper.get_transaction_data(hold).getStatus() == 128);

        offline();
        // Reopened with no connection, the screen can only show what the earlier refresh stored.
        details = open(hold);
        assertEquals(details.getString(R.string.hold_title), status(details));
        assertTrue(Uploads.shows(details.findViewById(R.id.img_approve_status), R.mipmap.status_hold));

        details = open(processing);
        assertEquals(details.getString(R.string.in_processing), status(details));
        // For a job still in processing, Next starts no ResultActivity and finishes the screen.
        details.findViewById(R.id.fl_next).performClick();
        assertNull(shadowOf(details).getNextStartedActivity());
        assertTrue(details.isFinishing());
    }

    /** A job the server no longer has (404) is marked deleted and reported; OK goes back. */
    @Test
    public void goneJobIsMarkedDeleted() throws Exception {
        Uploads.reset(ServerStandIn.url(), "a", "b");
        String id = Uploads.uploaded(Uploads.VALID_MRZ);
        ContentValues values = new ContentValues();
        values.put("trans_id", "0000" + id);
        // Rewriting trans_id with a "0000" prefix keeps the row but gives it an id the server
        // never issued for any job.
        Data.gi_dbAdapter.updateTableData("Transactions", values, "trans_id=?", new String[]{id});

        TransactionDetailsActivity details = open("0000" + id);
        // The dialog is raised from the refresh result, so getLatestDialog stays null until the
        // background call returns.
        Uploads.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(details.getString(R.string.transaction_no_longer_available), shadowOf(dialog).getMessage().toString());
        // By the time the dialog shows, the row is already marked deleted, and the list query
        // leaves deleted rows out.
        assertEquals(0, GI_DatabaseHelper.get_transactions_lists().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the OK click posted before the finishing check.
        ShadowLooper.idleMainLooper();
        assertTrue(details.isFinishing());
    }
}
