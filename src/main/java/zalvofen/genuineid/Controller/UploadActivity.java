package zalvofen.genuineid.Controller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import zalvofen.genuineid.Https.HttpsRequestCallback;
import zalvofen.genuineid.Https.HttpsRequester;
import zalvofen.genuineid.Https.Response;
import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.R;
import zalvofen.genuineid.database.GI_DBAdapter;
import zalvofen.genuineid.database.GI_DatabaseHelper;

/**
 * Sends the capture held in Data to the server as a new inspection job (POST
 * {serverurl}inspectionjob). On success it saves the images as JPEG files in
 * Data.directory_app_folder, inserts the Transactions row for the returned job id and goes on to
 * the transaction list; on failure it says so and offers to skip the transaction.
 */
public class UploadActivity extends Activity {

    private static final String TAG = "UploadActivity";
    private static final int JPEG_QUALITY = 90;
    /**
     * How long the success message stays before the transaction list opens.
     */
    private static final long SHOW_STATE_MILLIS = 2000;

    private LinearLayout ll_upload;
    private ImageView imgPreview;
    private TextView loadingTextView, stateTextView;

    private String _server = "";
    private String str_login = "", str_pwd = "";

    // JPEG bytes of the capture; saved to files only once the server has taken the job.
    private byte[] frontJpeg, backJpeg, faceJpeg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_upload);

        SharedPreferences prefs = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE);
        _server = prefs.getString("serverurl", "https://www.idserver.example/");
        str_login = prefs.getString("zalvofen.username", "");
        str_pwd = prefs.getString("zalvofen.pwd", "");

        // Normally opened and set by CameraMethodActivity; done here as well when this screen is
        // the first to need them.
        if (Data.gi_dbAdapter == null) {
            Data.gi_dbAdapter = new GI_DBAdapter(UploadActivity.this);
            Data.gi_dbAdapter.open();
        }
        if (TextUtils.isEmpty(Data.directory_app_folder)) {
            Data.directory_app_folder = Data.create_App_Folder_InternalStorage(this);
        }

        Typeface faTypeFace = Typeface.createFromAsset(getAssets(), "fonts/OCRAStd.ttf");
        ll_upload = (LinearLayout) findViewById(R.id.ll_upload);
        imgPreview = (ImageView) findViewById(R.id.imgPreview);
        loadingTextView = (TextView) findViewById(R.id.LoadingTextView);
        stateTextView = (TextView) findViewById(R.id.StateTextView);
        loadingTextView.setTypeface(faTypeFace);
        stateTextView.setTypeface(faTypeFace);

        if (Data.frontImage != null) {
            imgPreview.setImageBitmap(Data.frontImage);
        }
        loadingTextView.setText(getString(R.string.uploading));
        stateTextView.setText(getString(R.string.uploading_document));

        // Nothing to send without the front image or without a connection.
        if (Data.frontImage == null || !Data.isConnectionAvailable(this)) {
            showFailure();
            return;
        }
        upload();
    }

    /**
     * Compresses and encodes the images off the UI thread, then sends the job.
     */
    private void upload() {
        final Bitmap front = Data.frontImage;
        final Bitmap back = Data.backImage;
        final Bitmap face = Data.faceImage;
        final Bitmap rfidFace = Data.rfidFaceImage;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    frontJpeg = toJpeg(front);
                    backJpeg = toJpeg(back);
                    faceJpeg = toJpeg(face);
                    byte[] rfidFaceJpeg = toJpeg(rfidFace);

                    body = new JSONObject()
                            .put("frontImage", toBase64(frontJpeg))
                            .put("backImage", toBase64(backJpeg))
                            .put("faceImage", toBase64(faceJpeg))
                            .put("rfidFaceImage", toBase64(rfidFaceJpeg))
                            .put("mrz", text(Data.mrz))
                            .put("documentNumber", text(Data.documentNumber))
                            .put("dateOfBirth", text(Data.dateOfBirth))
                            .put("dateOfExpiry", text(Data.dateOfExpiry))
                            .put("verification", Data.verification)
                            .put("payload", text(Data.payload))
                            .toString();
                } catch (JSONException e) {
                    Log.e(TAG, "upload " + e.toString());
                }
                final String json_params = body;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (json_params == null) {
                            showFailure();
                        } else {
                            send(json_params);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    private void send(String json_params) {
        new HttpsRequester("POST", _server + "inspectionjob", str_login, str_pwd, json_params,
                new HttpsRequestCallback() {
                    @Override
                    public void clb(Response response) {
                        int responseCode = response.getResponseCode();
                        Log.i(TAG, "inspectionjob getResponseCode " + responseCode);
                        // Any 2xx answer carrying the new job's "_id" is a success.
                        if (responseCode >= 200 && responseCode < 300 && response.getResultPayload() != null) {
                            if (saveTransaction(response.getResultPayload())) {
                                showSuccess();
                                return;
                            }
                        }
                        showFailure();
                    }
                }).execute();
    }

    /**
     * Saves the images and inserts the Transactions row for the job in the answer. Returns false
     * when the answer has no "_id" or the row could not be inserted.
     */
    private boolean saveTransaction(String result) {
        try {
            JSONObject job = new JSONObject(result);
            if (!job.has("_id")) {
                return false;
            }
            String str_trans_id = job.getString("_id");
            // Same defaults and mapping as the list and detail screens: status 1 when missing;
            // approval state 2 hold, 1 approved, 0 rejected, anything else hold.
            int int_status = job.optInt("status", 1);
            String str_approvalState = null;
            JSONObject approvalState = job.optJSONObject("approvalState");
            if (approvalState != null && approvalState.has("short")) {
                str_approvalState = approvalState.getString("short");
            }
            int int_approvalState;
            if (str_approvalState == null) {
                int_approvalState = 2;
            } else if (str_approvalState.equalsIgnoreCase(Data.APPROVAL_STATUS_HOLD_STR)) {
                int_approvalState = 2;
            } else if (str_approvalState.equalsIgnoreCase(Data.APPROVAL_STATUS_APPROVED_STR)) {
                int_approvalState = 1;
            } else if (str_approvalState.equalsIgnoreCase(Data.APPROVAL_STATUS_REJECTED_STR)) {
                int_approvalState = 0;
            } else {
                int_approvalState = 2;
            }

            long now = System.currentTimeMillis();
            long create_time_stamp = now / 1000;
            String front_path = saveImage(frontJpeg, now + "_front.jpg");
            String back_path = saveImage(backJpeg, now + "_back.jpg");
            String face_path = saveImage(faceJpeg, now + "_face.jpg");

            ContentValues values = new ContentValues();
            values.put(GI_DatabaseHelper.Trans_Transaction_id, str_trans_id);
            values.put(GI_DatabaseHelper.Trans_Transaction_status, int_status);
            values.put(GI_DatabaseHelper.Trans_Transaction_approvalState, int_approvalState);
            values.put(GI_DatabaseHelper.Trans_Transaction_front_image, front_path);
            values.put(GI_DatabaseHelper.Trans_Transaction_back_image, back_path);
            values.put(GI_DatabaseHelper.Trans_Transaction_face_image, face_path);
            values.put(GI_DatabaseHelper.Trans_Transaction_create_time_stamp, String.valueOf(create_time_stamp));
            // The job as the server returned it; the list and detail screens replace it with the
            // job's later states.
            values.put(GI_DatabaseHelper.Trans_Transaction_results, result);
            values.put(GI_DatabaseHelper.Trans_Transaction_notes, "");
            values.put(GI_DatabaseHelper.Trans_Transaction_is_Deleted, 0);
            values.put(GI_DatabaseHelper.Trans_Transaction_is_Sync, 1);

            long row_id = Data.gi_dbAdapter.insertTableData(GI_DatabaseHelper.TABLE_NAME_Transactions, values);
            Log.i(TAG, "insertTableData " + str_trans_id + " -> " + row_id);
            return row_id != -1;
        } catch (Exception e) {
            Log.e(TAG, "saveTransaction " + e.toString());
            return false;
        }
    }

    private void showSuccess() {
        loadingTextView.setText(getString(R.string.uploaded_successfully));
        stateTextView.setText(getString(R.string.check_the_state_transactions));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Left with Back meanwhile: the job is stored, but the list is not forced open.
                if (isFinishing()) {
                    return;
                }
                Intent intent = new Intent(UploadActivity.this, TransactionListActivity.class);
                startActivity(intent);
                finish();
            }
        }, SHOW_STATE_MILLIS);
    }

    /**
     * The transaction is not stored. Tapping the skip text goes back to the start screen.
     */
    private void showFailure() {
        loadingTextView.setText(getString(R.string.transaction_could_not_been_sent));
        stateTextView.setText(getString(R.string.skip_transaction));
        View.OnClickListener skip = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UploadActivity.this, CameraMethodActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        };
        stateTextView.setOnClickListener(skip);
        ll_upload.setOnClickListener(skip);
    }

    /**
     * Writes the JPEG bytes to a file in the app folder and returns its path; no bytes (an image
     * that was not captured) give "".
     */
    private String saveImage(byte[] jpeg, String fileName) throws IOException {
        if (jpeg == null) {
            return "";
        }
        File file = new File(Data.directory_app_folder, fileName);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(jpeg);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    /**
     * Base64 without line breaks; a missing image is sent as "".
     */
    private static String toBase64(byte[] jpeg) {
        return jpeg == null ? "" : Base64.encodeToString(jpeg, Base64.NO_WRAP);
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
