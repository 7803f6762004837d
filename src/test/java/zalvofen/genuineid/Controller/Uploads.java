package zalvofen.genuineid.Controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.Model.Transaction_Data;
import zalvofen.genuineid.R;
import zalvofen.genuineid.database.GI_DatabaseHelper;

/** Shared set-up of the upload, list and details tests: prefs, a capture held in Data, an upload through UploadActivity. */
final class Uploads {

    /** TD3 MRZ lines: every check digit holds and the document expires in 2040 / the ICAO sample, expired in 2012. */
    static final String VALID_MRZ = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F4004154ZE184226B<<<<<14";
    static final String EXPIRED_MRZ = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10";

    private Uploads() {
    }

    /** Fresh static state (the database of the last test is closed) and the prefs a signed-in user has. */
    static void reset(String serverUrl, String user, String pwd) {
        Data.gi_dbAdapter = null;
        Data.directory_app_folder = "";
        Data.frontImage = Data.backImage = Data.faceImage = Data.rfidFaceImage = null;
        Data.mrz = Data.documentNumber = Data.dateOfBirth = Data.dateOfExpiry = Data.payload = "";
        Data.verification = false;
        RuntimeEnvironment.getApplication().getSharedPreferences("zalvofen.prefs", 0).edit()
                .putString("serverurl", serverUrl).putString("zalvofen.username", user).putString("zalvofen.pwd", pwd)
                .putBoolean("data_privacy_accepted", true).commit();
    }

    /** Fills Data as CaptureActivity does after a capture with front and back side. */
    static void capture(String mrz) {
        Data.frontImage = image(Color.rgb(40, 90, 160));
        Data.backImage = image(Color.rgb(160, 90, 40));
        Data.mrz = mrz;
        Data.documentNumber = mrz.isEmpty() ? "" : "L898902C3";
        Data.dateOfBirth = mrz.isEmpty() ? "" : "740812";
        Data.dateOfExpiry = mrz.isEmpty() ? "" : mrz.substring(mrz.length() - 23, mrz.length() - 17);
        Data.payload = "payload-1";
    }

    private static Bitmap image(int color) {
        Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(20, 20, 150, 180, paint);
        return bitmap;
    }

    /** Runs UploadActivity on the capture in Data until it shows its outcome; returns the activity. */
    static UploadActivity upload() {
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class).setup().get();
        TextView loading = activity.findViewById(R.id.LoadingTextView);
        String uploading = activity.getString(R.string.uploading);
        waitFor(() -> !loading.getText().toString().equals(uploading));
        return activity;
    }

    /** Uploads a capture with this MRZ through UploadActivity; returns the trans_id of its new Transactions row. */
    static String uploaded(String mrz) {
        capture(mrz);
        upload();
        Transaction_Data newest = null;
        for (Transaction_Data row : GI_DatabaseHelper.get_transactions_lists()) {
            if (newest == null || row.getId() > newest.getId()) newest = row;
        }
        return newest.getTrans_id();
    }

    /** True when the view shows the bitmap of that drawable resource. */
    static boolean shows(ImageView view, int res) {
        Bitmap expected = ((BitmapDrawable) view.getContext().getDrawable(res)).getBitmap();
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(expected);
    }

    /** Idles the main looper while background threads work, until the condition holds (at most 60 s). */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
