package zalvofen.genuineid.Model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import zalvofen.genuineid.R;
import zalvofen.genuineid.database.GI_DBAdapter;

/**
 * State shared by the screens, all static. The capture fields are filled by CaptureActivity and
 * read by the preview and upload screens; the intents between them carry no extras.
 */
public class Data {

    private static final String TAG = "Data";

    /**
     * Opened once by the first screen that finds it null; the database helpers read through it.
     */
    public static GI_DBAdapter gi_dbAdapter = null;

    // Capture result
    public static Bitmap frontImage = null;
    public static Bitmap backImage = null;
    public static Bitmap faceImage = null;
    public static Bitmap rfidFaceImage = null;
    /**
     * Start as "", since the preview screen calls equals("") on them.
     */
    public static String mrz = "";
    public static String documentNumber = "";
    public static String dateOfBirth = "";
    public static String dateOfExpiry = "";
    public static String payload = "";
    public static boolean verification = false;

    public static boolean showHelp = true;
    /**
     * Set by the result fragments as they become visible; ResultActivity closes on a backward
     * swipe only while it is true.
     */
    public static boolean result_swip = false;
    /**
     * Absolute path of the folder the uploaded images are saved in; set by CameraMethodActivity.
     */
    public static String directory_app_folder = "";

    /**
     * The approvalState.short values of an inspection job, compared case-insensitively.
     */
    public static final String APPROVAL_STATUS_HOLD_STR = "hold";
    public static final String APPROVAL_STATUS_APPROVED_STR = "approved";
    public static final String APPROVAL_STATUS_REJECTED_STR = "rejected";

    /**
     * Date and time of a transaction in the list, e.g. "17 December 2025 14:05 PM".
     */
    public static final DateFormat dd_MMMM_yyyy_HH_mm_a = new SimpleDateFormat("dd MMMM yyyy HH:mm a", Locale.getDefault());

    /**
     * Creates, if needed, the app folder (named by app_folder_name) in the app's internal storage
     * and returns its absolute path.
     */
    public static String create_App_Folder_InternalStorage(Context context) {
        File folder = new File(context.getFilesDir(), context.getString(R.string.app_folder_name));
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Log.e(TAG, "create_App_Folder_InternalStorage: could not create " + folder.getAbsolutePath());
            }
        }
        return folder.getAbsolutePath();
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Scales the bitmap, keeping its aspect ratio, so that it fits a square of boundBoxInDp dp, and
     * shows it in the view. A null bitmap throws NullPointerException; the callers catch it and let
     * the view load the file itself.
     */
    public static void scaleImage(ImageView view, Bitmap bitmap, int boundBoxInDp, Context context) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bounding = Math.round(boundBoxInDp * context.getResources().getDisplayMetrics().density);

        // The smaller factor makes the longer side fit the box.
        float xScale = ((float) bounding) / width;
        float yScale = ((float) bounding) / height;
        float scale = Math.min(xScale, yScale);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        view.setImageBitmap(scaledBitmap);
    }

    /**
     * Deletes the image file at path. An empty or null path (an image that was never saved) and a
     * missing file are skipped.
     */
    public static void delete_file_image(Context context, String path) {
        try {
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists() && !file.delete()) {
                    Log.e(TAG, "delete_file_image: could not delete " + path);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "delete_file_image " + e.toString());
        }
    }
}
