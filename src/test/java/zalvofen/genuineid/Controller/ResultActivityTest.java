/*
 * Robolectric tests that upload document captures to the server at ServerStandIn.url(), fetch the
 * processed inspection job, store it as a transaction row and open ResultActivity on it, then read
 * each tab's page back as text. Most tests follow the path upload, open, tab, has. upload posts a
 * JSON body and fetches the job by its _id, and open inserts the job through the shared
 * Data.gi_dbAdapter and starts the activity. tab selects a tab and flattens its page into
 * pipe-separated text, and has checks for substrings. setUp must run first, because it writes the
 * server URL, credentials and face-match switch into the app's preferences and opens the adapter;
 * tearDown closes it. Face images appear with a delay, so assertFaces polls the main looper until
 * they are set.
 */
package zalvofen.genuineid.Controller;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.R;
import zalvofen.genuineid.ServerStandIn;
import zalvofen.genuineid.database.GI_DBAdapter;
import zalvofen.genuineid.database.GI_DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The result tabs of uploaded captures, as the verification server stand-in answers them. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * A three-line identity-card MRZ. upload pairs it with a back image and a chip face image, so
     * the card tests expect Chip rows and three face images.
     */
    static final String TD1 = "IDD<<T220001293<<<<<<<<<<<<<<<\n6408125F3101311D<<<<<<<<<<<<<6\nMUSTERMANN<<ERIKA<<<<<<<<<<<<<";
    /**
     * A two-line passport MRZ. It is uploaded with empty back and chip images, so the passport
     * tests expect no Chip rows and an empty chip face slot.
     */
    static final String TD3 = "P<NLDDE<BRUIJN<<WILLEKE<LISELOTTE<<<<<<<<<<<\nSPECI20142NLD6503101F3303090999999990<<<<<82";
    /**
     * Leading characters the tests expect before a check's name: OK where a check held, and UNSURE
     * where a face check has verified 0 and a null message.
     */
    static final String OK = "\uf00c", UNSURE = "\uf10c";

    @Before
    public void setUp() throws Exception {
        // ResultActivity reads the server URL, credentials and face switch from these preferences,
        // and the credentials match the Basic header that http sends. commit writes them
        // synchronously, so the activity sees them when it opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("zalvofen.prefs", 0).edit()
                .putString("serverurl", ServerStandIn.url()).putString("zalvofen.username", "tester")
                .putString("zalvofen.pwd", "secret").putBoolean("enable_face_match", true).commit();
        // Data.gi_dbAdapter is a static field shared with app code, and open stores transactions
        // through it, so it must be open before any test calls open.
        Data.gi_dbAdapter = new GI_DBAdapter(RuntimeEnvironment.getApplication()).open();
        // Data.frontImage is static and would otherwise carry a value from an earlier test into
        // this one.
        Data.frontImage = null;
    }

    @After
    public void tearDown() {
        // Closes the adapter opened in setUp, so every test works on a freshly opened one.
        Data.gi_dbAdapter.close();
    }

    @Test
    public void twoSidedIdCardShowsItsUploadInEveryTab() throws Exception {
        // The upload uses the device values 640812 and 310131, and tab 0 must show them
        // reformatted, with 640812 becoming 12.08.1964 and 310131 becoming 31.01.2031.
        ResultActivity a = open(upload(TD1, true, "T22000129", "640812", "310131"));
        has(tab(a, 0), "ERIKA|MUSTERMANN|12.08.1964|", "Identity card (D)|", "Document Number |T22000129|",
                "Expiry date |31.01.2031|", "Status|ok|", "Approval Status|approved|");
        // The Document Name row must carry the drawable named flags_d for this card's issuer D.
        assertFlag(a, "flags_d");
        has(tab(a, 1), "Document number|T22000129|Surname|MUSTERMANN|Given names|ERIKA|", "Date of birth|12.08.1964|");
        // The device tab repeats the uploaded values exactly as sent, without reformatting.
        has(tab(a, 2), "Document number (device)|T22000129|Date of birth (device)|640812|Date of expiry (device)|310131|");
        has(tab(a, 3), OK + "|sc:mrz:mrzchecksum:composite:0|MRZ check digit composite|check digit 6 holds|",
                "Date of expiry|valid until 31.01.2031|", OK + "||Chip face image||", OK + "||Chip data verification||");
        // This call only selects the Face tab, so that its page exists before assertFaces reads
        // its images.
        tab(a, 4);
        // The expected colours follow upload: the blue front image goes in the holder slot, the
        // red face image in the live slot and the green chip face in the chip slot.
        assertFaces(a, Color.BLUE, Color.RED, Color.GREEN);

        // page swipes select the tab; a forward drag on the first page stays, a backward one closes
        TabHost host = a.findViewById(android.R.id.tabhost);
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Moving the pager directly must move the TabHost to the same index once the looper has
        // run.
        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        assertEquals(3, host.getCurrentTab());
        tab(a, 0);
        // A negative drag of a third of the page width must leave the activity open when it starts
        // on page 0.
        drag(pager, -pager.getWidth() / 3f);
        assertFalse(a.isFinishing());
        tab(a, 0);
        // A positive drag starting on page 0 has no earlier page to reach, and it must finish the
        // activity.
        drag(pager, pager.getWidth() / 3f);
        assertTrue(a.isFinishing());
    }

    @Test
    public void passportShowsItsUploadInEveryTab() throws Exception {
        // The passport's expiry 330309 must show as 09.03.2033, and its issuer NLD must pick the
        // flags_nld drawable.
        ResultActivity a = open(upload(TD3, false, "SPECI2014", "650310", "330309"));
        has(tab(a, 0), "WILLEKE LISELOTTE|DE BRUIJN|10.03.1965|", "Passport (NLD)|", "Document Number |SPECI2014|",
                "Expiry date |09.03.2033|", "Approval Status|approved|");
        assertFlag(a, "flags_nld");
        has(tab(a, 1), "Surname|DE BRUIJN|Given names|WILLEKE LISELOTTE|Nationality|NLD|", "Optional data|999999990|");
        has(tab(a, 2), "Document number (device)|SPECI2014|Date of birth (device)|650310|Date of expiry (device)|330309|");
        String security = tab(a, 3);
        has(security, OK + "|sc:mrz:mrzchecksum:optionaldata:0|MRZ check digit optional data|check digit 8 holds|",
                "Date of expiry|valid until 09.03.2033|");
        // No chip image was uploaded for the passport, so no row in the security tab may mention
        // Chip.
        assertFalse(security.contains("Chip"));
        tab(a, 4);
        // A null chip colour means assertFaces neither waits for the chip slot nor accepts any
        // bitmap in it.
        assertFaces(a, Color.BLUE, Color.RED, null);
    }

    /** Single entries instead of lists and back, missing parts, per-page data and security, the face switch. */
    @Test
    public void parsingBranches() throws Exception {
        // Starts from a processed passport job and edits its JSON in place through doc, so that
        // ResultActivity meets the other shapes it must parse.
        JSONObject job = new JSONObject(upload(TD3, false, "SPECI2014", "650310", "330309"));
        JSONObject doc = doc(job), data = doc.getJSONObject("body").getJSONObject("data");
        JSONObject security = doc.getJSONObject("body").getJSONObject("security");
        // mrzdata becomes its element at index 3 and roidata becomes its first element, and
        // barcodedata is removed. After this, tab 1 holds only the surname row and tab 2 only the
        // device document number.
        data.put("mrzdata", data.getJSONArray("mrzdata").get(3)).put("roidata", data.getJSONArray("roidata").get(0)).remove("barcodedata");
        // mrzchecksum is cut from an array to its first entry, which is the document number check,
        // while securitydatechecker is wrapped into a one-element array. The checks tab must read
        // both shapes.
        security.put("mrzchecksum", security.getJSONArray("mrzchecksum").get(0))
                .put("securitydatechecker", new JSONArray().put(security.get("securitydatechecker")));
        // Without processingstatus, the Processing Status row must be left out of tab 0.
        doc.remove("processingstatus");
        doc.remove("securitystatus");
        JSONObject output = job.getJSONObject("outputData");
        // outputImages keeps only its first entry. With the job edited this way, the Face tab
        // shows only its no-face-results text.
        output.put("outputImages", new JSONArray().put(output.getJSONArray("outputImages").get(0)));
        ResultActivity a = open(job.toString());
        String result = tab(a, 0);
        has(result, "WILLEKE LISELOTTE|DE BRUIJN|10.03.1965|", "Status|ok|");
        assertFalse(result.contains("Processing Status"));
        assertEquals("Surname|DE BRUIJN|", tab(a, 1));
        assertEquals("Document number (device)|SPECI2014|", tab(a, 2));
        String checks = tab(a, 3);
        has(checks, "MRZ check digit document number|check digit 2 holds|", "Date of expiry|valid until 09.03.2033|");
        assertFalse(checks.contains("composite"));
        assertEquals("No face results found.|", tab(a, 4));

        // With face match off, no Face tab spec is made and the pager holds four pages, not five.
        // The switch is set back to true afterwards because the next part expects a Face tab.
        RuntimeEnvironment.getApplication().getSharedPreferences("zalvofen.prefs", 0).edit()
                .putBoolean("enable_face_match", false).commit();
        a = open(job.toString());
        assertNull(shadowOf((TabHost) a.findViewById(android.R.id.tabhost)).getSpecByTag("Face"));
        assertEquals(4, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
        RuntimeEnvironment.getApplication().getSharedPreferences("zalvofen.prefs", 0).edit()
                .putBoolean("enable_face_match", true).commit();

        // two pages: the front's data is null, the back carries the checks and a face check without message
        job = new JSONObject(upload(TD1, true, "T22000129", "640812", "310131"));
        doc = doc(job);
        JSONArray pages = doc.getJSONArray("documentresult");
        // A face comparison with a null statusMsg and verified 0 is added to the document's
        // security, and that security object is then moved from the document body onto the second
        // page.
        security = doc.getJSONObject("body").getJSONObject("security").put("securityfacecomparison", new JSONObject()
                .put("id", "sc:photo:biometric:face:HolderLive:0").put("name", "Face match").put("statusMsg", JSONObject.NULL).put("verified", 0));
        doc.getJSONObject("body").put("security", JSONObject.NULL);
        pages.getJSONObject(0).getJSONObject("body").put("data", JSONObject.NULL);
        pages.getJSONObject(1).getJSONObject("body").put("security", security);
        // The security object now on page two must still feed both the Security tab and the Face
        // tab, where the face check gets the UNSURE mark and an empty message cell.
        a = open(job.toString());
        has(tab(a, 1), "Document number|T22000129|Surname|MUSTERMANN|");
        assertEquals("No results found.|", tab(a, 2));
        has(tab(a, 3), "MRZ check digit composite|check digit 6 holds|", UNSURE + "||Face match||", OK + "||Chip face image||");
        has(tab(a, 4), UNSURE + "||Face match||");
    }

    /** A job still in processing is asked for again until it is final; then its tabs are built. */
    @Test
    public void pollingShowsTheFinalResult() throws Exception {
        // A finished card job is fed to callBack with its status forced to 0, so the activity has
        // to ask the server for the job again before it builds the tabs.
        String job = upload(TD1, true, "T22000129", "640812", "310131");
        ResultActivity a = Robolectric.buildActivity(ResultActivity.class).setup().get();
        a.callBack(new JSONObject(job).put("status", 0).toString());
        // The pager has no adapter until the tabs are built, so a non-null adapter is the
        // condition this test waits on.
        Uploads.waitFor(() -> ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter() != null);
        has(tab(a, 0), "ERIKA|MUSTERMANN|12.08.1964|", "Approval Status|approved|");
    }

    /** Without a reachable server the face tab shows no images. */
    @Test
    public void faceTabWithoutServer() throws Exception {
        String job = upload(TD3, false, "SPECI2014", "650310", "330309");
        // Binding to port 0 gets a free port, and closing the socket at once leaves a port with
        // nothing listening on it, so connections to that port are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Only the activity's server URL points at the closed port, because upload above already
        // talked to ServerStandIn.url() directly.
        RuntimeEnvironment.getApplication().getSharedPreferences("zalvofen.prefs", 0).edit()
                .putString("serverurl", "http://127.0.0.1:" + closedPort + "/").commit();
        ResultActivity a = open(job);
        tab(a, 4);
        // With all three slots null, the wait loop in assertFaces runs its full 200 rounds of 25
        // ms, about five seconds, before the final checks.
        assertFaces(a, null, null, null);
    }

    /**
     * Returns the path to the document result inside a fetched job. Tests edit the returned object
     * in place, so their changes show up in job.toString().
     */
    static JSONObject doc(JSONObject job) throws Exception {
        return job.getJSONObject("outputData").getJSONObject("resultJson").getJSONObject("documentresult");
    }

    /** Uploads a capture as UploadActivity does (a chip is read for a card) and returns the processed job JSON. */
    static String upload(String mrz, boolean card, String number, String birth, String expiry) throws Exception {
        // Each image is a base64 JPEG of one flat colour, so the face tab's images can be matched
        // by colour. A passport sends empty strings for its back and chip images, and verification
        // is true only for a card.
        JSONObject body = new JSONObject().put("frontImage", jpeg(400, 250, Color.BLUE))
                .put("backImage", card ? jpeg(400, 250, Color.GRAY) : "").put("faceImage", jpeg(60, 80, Color.RED))
                .put("rfidFaceImage", card ? jpeg(50, 70, Color.GREEN) : "").put("mrz", mrz).put("documentNumber", number)
                .put("dateOfBirth", birth).put("dateOfExpiry", expiry).put("verification", card).put("payload", "");
        // The POST answers with the new job, and its _id is then fetched with a GET to get the
        // processed result.
        String id = new JSONObject(http("POST", "inspectionjob", body.toString())).getString("_id");
        return http("GET", "inspectionjob/" + id, null);
    }

    static String jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 shifts flat colours slightly, which is why assertFaces accepts a
        // difference below 40 per channel.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Sends one request to ServerStandIn with Basic auth for tester:secret, the same credentials
     * setUp stores for the activity.
     */
    static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerStandIn.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("tester:secret".getBytes(StandardCharsets.UTF_8)));
        // A null body means no output stream is opened, so GET requests send no content.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 300 or above fails the test, with the method and path as the message;
        // getInputStream would throw on error statuses anyway.
        assertTrue(method + " " + path, c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Stores the job as the transaction's results and opens them as TransactionDetailsActivity does. */
    static ResultActivity open(String job) throws Exception {
        // The job's _id becomes the transaction id that the intent's result extra names.
        String id = new JSONObject(job).getString("_id");
        ContentValues values = new ContentValues();
        values.put(GI_DatabaseHelper.Trans_Transaction_id, id);
        // The row stores status 128 and is_Deleted 0, and its results column holds the whole job
        // JSON that the activity parses.
        values.put(GI_DatabaseHelper.Trans_Transaction_status, 128);
        values.put(GI_DatabaseHelper.Trans_Transaction_results, job);
        values.put(GI_DatabaseHelper.Trans_Transaction_is_Deleted, 0);
        Data.gi_dbAdapter.insertTableData(GI_DatabaseHelper.TABLE_NAME_Transactions, values);
        // The extras name the transaction by id, and front_image is passed as an empty string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("result", id).putExtra("front_image", "");
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    /** Clicks tab i, checks that the pager follows and returns the text of the page. */
    static String tab(ResultActivity a, int i) {
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(i);
        // Running the looper applies the tab change before the pager's page is compared with i.
        ShadowLooper.idleMainLooper();
        ViewPager pager = a.findViewById(R.id.viewpager);
        assertEquals(i, pager.getCurrentItem());
        // The text is read from the adapter's fragment at index i, not from the pager's child
        // views.
        return text(page(a, i));
    }

    static View page(ResultActivity a, int i) {
        return ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter()).getItem(i).getView();
    }

    static String text(View v) {
        // Each TextView adds its text plus a pipe, so a row flattens to text like Status|ok|, and
        // an empty cell shows up as ||.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        // Children are visited in order, depth first. A view that is neither a TextView nor a
        // ViewGroup, such as an ImageView, adds nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static void has(String text, String... parts) {
        // Each part is a plain substring check, so the order between parts is not checked, only
        // the order of cells within each part.
        for (String part : parts) assertTrue(part + " not in " + text, text.contains(part));
    }

    static void drag(ViewPager pager, float by) {
        // A fake drag needs begin, move and end in this order, and running the looper afterwards
        // lets the pager act on the finished drag.
        pager.beginFakeDrag();
        pager.fakeDragBy(by);
        pager.endFakeDrag();
        ShadowLooper.idleMainLooper();
    }

    /** The Document Name row shows the issuer's flag drawable. */
    static void assertFlag(ResultActivity a, String drawable) {
        // The expected flag is decoded from the drawable resource with that name and compared by
        // pixels with sameAs, not by object identity.
        Bitmap flag = BitmapFactory.decodeResource(a.getResources(), a.getResources().getIdentifier(drawable, "drawable", a.getPackageName()));
        assertTrue(drawable, findBitmap(page(a, 0).findViewById(R.id.resultTableLayout), flag));
    }

    static boolean findBitmap(View v, Bitmap wanted) {
        // Only BitmapDrawables are compared, so an ImageView holding any other drawable type never
        // matches.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            if (b != null && b.sameAs(wanted)) return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (findBitmap(((ViewGroup) v).getChildAt(i), wanted)) return true;
        }
        return false;
    }

    /** Waits for the face page's images (holder, live, chip) and checks each shows the uploaded colour (null: none). */
    static void assertFaces(ResultActivity a, Integer... colors) throws Exception {
        // The slot order matches the colours argument: holder, live, chip.
        int[] ids = {R.id.imgHolder, R.id.imgHolderLive, R.id.imgRfidHolder};
        View face = page(a, 4);
        // Polls up to 200 times, 25 ms apart, which is about five seconds, until the holder and
        // live images are set, and also the chip image when a chip colour is expected. Each looper
        // run lets posted UI updates happen.
        for (int k = 0; k < 200 && (bitmap(face, ids[0]) == null || bitmap(face, ids[1]) == null
                || colors[2] != null && bitmap(face, ids[2]) == null); k++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // A further 200 ms pause and looper run gives a late image time to land in a slot expected
        // to stay empty, so that assertNull does not pass too early.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 3; i++) {
            Bitmap b = bitmap(face, ids[i]);
            if (colors[i] == null) {
                assertNull(b);
                continue;
            }
            // Compares the centre pixel, with each channel within 39 of the uploaded colour. For
            // example, against Color.RED a pixel of red 230, green 10 and blue 12 passes.
            int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            assertTrue("image " + i, Math.abs(Color.red(p) - Color.red(colors[i])) < 40
                    && Math.abs(Color.green(p) - Color.green(colors[i])) < 40 && Math.abs(Color.blue(p) - Color.blue(colors[i])) < 40);
        }
    }

    static Bitmap bitmap(View page, int id) {
        ImageView v = page.findViewById(id);
        // An ImageView without a BitmapDrawable counts as empty.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }
}
