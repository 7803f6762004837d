/*
 * Tests the path from capture to upload. TransactionPreviewActivity shows what Data holds, and
 * UploadActivity sends it to the server named in the prefs. On success a Transactions row and
 * image files are stored, and the list screen follows. Uploads.capture fills Data with two
 * generated bitmaps and MRZ fields, and Uploads.upload runs UploadActivity until its loading text
 * moves off the uploading message. Further cases check that an unreachable port and refused
 * credentials store nothing, and how the preview reacts to the NFC prefs and to a missing front
 * image.
 */
package zalvofen.genuineid.Controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.Model.Transaction_Data;
import zalvofen.genuineid.R;
import zalvofen.genuineid.ServerStandIn;
import zalvofen.genuineid.database.GI_DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** Preview -> Next -> upload to the stand-in -> Transactions row and image files -> transaction list. */
    @Test
    public void captureIsPreviewedUploadedStoredAndListed() throws Exception {
        String url = ServerStandIn.url();
        Uploads.reset(url, "a", "b");
        Uploads.capture(Uploads.VALID_MRZ);

        // The preview is built after capture because it reads Data while it is being set up.
        TransactionPreviewActivity preview = Robolectric.buildActivity(TransactionPreviewActivity.class).setup().get();
        TextView mrzView = preview.findViewById(R.id.mrz_view);
        assertEquals(View.VISIBLE, mrzView.getVisibility());
        assertEquals(Data.mrz, mrzView.getText().toString());
        // The document number shown is the one Uploads.capture puts into Data for a non-empty MRZ.
        assertEquals("L898902C3", ((TextView) preview.findViewById(R.id.documentnumber_view)).getText().toString());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.img_front_side).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.img_back_side).getVisibility());
        preview.findViewById(R.id.fl_next).performClick();
        assertEquals(UploadActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

        // Seconds since the epoch, the unit of the row's create time; taken before the upload so
        // the stored stamp must fall between this and a second reading after it.
        long before = System.currentTimeMillis() / 1000;
        UploadActivity upload = Uploads.upload();
        assertEquals(upload.getString(R.string.uploaded_successfully),
                ((TextView) upload.findViewById(R.id.LoadingTextView)).getText().toString());

        List<Transaction_Data> rows = GI_DatabaseHelper.get_transactions_lists();
        assertEquals(1, rows.size());
        Transaction_Data row = rows.get(0);
        assertEquals(0, row.getStatus());
        // A new row starts with status 0, approval state 2 and not deleted; the details and list
        // tests show that only a later refresh changes these.
        assertEquals(2, row.getApprovalState());
        assertEquals(0, row.getIs_Deleted());
        long stamp = Long.parseLong(row.getCreate_time_stamp());
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis() / 1000);
        File front = new File(row.getFront_image());
        // Image files are written directly into Data.directory_app_folder.
        assertEquals(new File(Data.directory_app_folder), front.getParentFile());
        assertTrue(front.length() > 0 && new File(row.getBack_image()).length() > 0);
        // No face image was captured, so the row stores an empty path for it.
        assertEquals("", row.getFace_image());

        // The server got the capture: its job (trans_id = the returned _id) carries what Data held.
        HttpURLConnection get = (HttpURLConnection) new URL(url + "inspectionjob/" + row.getTrans_id()).openConnection();
        // Queries the server directly with the same credentials, sent as HTTP Basic auth over
        // "a:b" encoded in Base64, using the row's trans_id as the job id.
        get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("a:b".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, get.getResponseCode());
        JSONObject job;
        try (InputStream in = get.getInputStream()) {
            job = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(Data.mrz, job.getJSONObject("inputData").getString("mrz"));
        // The server's job already carries an approved verdict; the app stores approval state 2
        // until it refreshes.
        assertEquals("approved", job.getJSONObject("approvalState").getString("short"));
        assertEquals("L898902C3", job.getJSONObject("inputData").getString("documentNumber"));

        // UploadActivity starts the list only after time passes, so three seconds of looper time
        // are idled first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(upload).getNextStartedActivity();
        assertEquals(TransactionListActivity.class.getName(), next.getComponent().getClassName());
        // The list is built from the intent UploadActivity started, so any extras it carries reach
        // the new activity.
        TransactionListActivity list = Robolectric.buildActivity(TransactionListActivity.class, next).setup().get();
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.lst_match_shedule)).getAdapter().getItemCount());
    }

    /** Refused credentials (401) and an unreachable server both report the failure and store nothing. */
    @Test
    public void failedUploadIsReportedAndNothingStored() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Binding port 0 picks a free port, and closing the socket at once leaves that port
            // unbound for the first case.
            closedPort = socket.getLocalPort();
        }
        // Case one is the closed port with a valid password; case two is the real server with an
        // empty password.
        String[][] cases = {{"http://127.0.0.1:" + closedPort + "/", "b"}, {ServerStandIn.url(), ""}};
        for (String[] c : cases) {
            // reset clears Data and the database handle, so the second case does not inherit the
            // first one's state.
            Uploads.reset(c[0], "a", c[1]);
            Uploads.capture(Uploads.VALID_MRZ);
            UploadActivity upload = Uploads.upload();
            assertEquals(upload.getString(R.string.transaction_could_not_been_sent),
                    ((TextView) upload.findViewById(R.id.LoadingTextView)).getText().toString());
            assertEquals(0, GI_DatabaseHelper.get_transactions_lists().size());
            // A failed upload leaves no image file behind in the app folder.
            assertEquals(0, new File(Data.directory_app_folder).list().length);
            upload.findViewById(R.id.StateTextView).performClick();
            // The retry label leads back to CameraMethodActivity.
            assertEquals(CameraMethodActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The MRZ data shows only while an NFC setting is on; Next without a front image goes home. */
    @Test
    public void previewBranches() throws Exception {
        Uploads.reset(ServerStandIn.url(), "a", "b");
        Uploads.capture(Uploads.VALID_MRZ);
        // Clearing the front image makes the preview hide its view and send Next elsewhere.
        Data.frontImage = null;
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("zalvofen.prefs", 0);
        // The passport NFC setting is turned off here and enable_nfc_iddl is left unset.
        prefs.edit().putBoolean("enable_nfc_passport", false).commit();

        TransactionPreviewActivity preview = Robolectric.buildActivity(TransactionPreviewActivity.class).setup().get();
        assertEquals(View.GONE, preview.findViewById(R.id.mrz_view).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.documentdetails_view).getVisibility());
        // With no front image its view is hidden, and Next goes to CameraMethodActivity instead of
        // UploadActivity.
        assertEquals(View.GONE, preview.findViewById(R.id.img_front_side).getVisibility());
        preview.findViewById(R.id.fl_next).performClick();
        assertEquals(CameraMethodActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putBoolean("enable_nfc_iddl", true).commit();
        preview = Robolectric.buildActivity(TransactionPreviewActivity.class).setup().get();
        // Turning on enable_nfc_iddl alone, with the passport setting still off, is enough to show
        // the MRZ view.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.mrz_view).getVisibility());
    }
}
