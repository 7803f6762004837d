/*
 * Shows one stored inspection transaction and refreshes it from the server. onCreate reads a
 * transaction id from the "TransactionDetails" intent extra and loads that record from the local
 * database. It displays the front, back and face images and starts a GET request for the job's
 * current state. update_data writes the server's status, approval state and payload back into the
 * Transactions table and the in-memory record. manageStatus then redraws the status banner and
 * sets next_screen, the flag that decides whether the next button and a left swipe open
 * ResultActivity or simply go back.
 */
package zalvofen.genuineid.Controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;

import zalvofen.genuineid.Https.HttpsRequestCallback;
import zalvofen.genuineid.Https.HttpsRequester;
import zalvofen.genuineid.Https.Response;
import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.Model.OnSwipeTouchListener;
import zalvofen.genuineid.Model.Transaction_Data;
import zalvofen.genuineid.R;
import zalvofen.genuineid.database.GI_DatabaseHelper;

import org.json.JSONObject;

public class TransactionDetailsActivity extends Activity implements View.OnClickListener {
    private static final String TAG = TransactionDetailsActivity.class.getSimpleName();
    /**
     * Starts as an empty record so later calls have an object to read even when the extras are
     * missing or the lookup fails; it is replaced only when the loaded record has a non-empty
     * trans id.
     */
    private Transaction_Data transaction_data = new Transaction_Data();
    /**
     * str_getTrans_id is the id used in the request URL and in the 404 update. str_result starts
     * as the stored results text and is replaced by the raw server payload in update_data, and
     * go_to_next_screen requires it to be non-empty.
     */
    private String str_getTrans_id, str_result;
    /**
     * Read from preferences in onCreate and passed with every request; an unset preference gives
     * an empty string.
     */
    private String str_login = "", str_pwd = "";
    private Typeface faTypeFace;
    private LinearLayout ll_back,ll_transaction_details;
    private ScrollView sv_transaction_details;
    private FrameLayout fl_next;
    private Gson gson;
    private TextView txt_bottom_title, txt_header_title, txt_approve_status, img_face_text;
    private ImageView img_face, img_back_side, img_front_side, img_approve_status;
    private LinearLayout ll_approve_status;
    /**
     * Stays false until manageStatus sees transaction status 128, and it is cleared again for any
     * other status.
     */
    private boolean next_screen = false;
    /**
     * The same bounding size is passed to Data.scaleImage for all three images.
     */
    private int boundBoxInDp = 300;
    /**
     * Base URL concatenated directly with "inspectionjob/", so no slash is inserted and the stored
     * value needs its trailing slash, as the default has.
     */
    String _server = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_transaction_desc);
        SharedPreferences prefs = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE);
        _server = prefs.getString("serverurl", "https://www.server.example/");
        prefs = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE);
        str_login = prefs.getString("zalvofen.username", "");
        str_pwd = prefs.getString("zalvofen.pwd", "");

        // OCR-A font from the app assets, applied to the header, bottom title and status text.
        faTypeFace = Typeface.createFromAsset(getAssets(), "fonts/OCRAStd.ttf");
        gson = new Gson();
        Bundle from_extras = getIntent().getExtras();

        TextView txt_rfid_text = (TextView) findViewById(R.id.rfid_text);
        ImageView img_rfid_view = (ImageView) findViewById(R.id.rfid_view);
        // The RFID, MRZ and document-detail sections of the shared layout are hidden, so this
        // screen shows only images and status.
        txt_rfid_text.setVisibility(View.GONE);
        img_rfid_view.setVisibility(View.GONE);

        TextView txt_mrz_text = (TextView) findViewById(R.id.mrz_text);
        TextView txt_mrz_view = (TextView) findViewById(R.id.mrz_view);
        txt_mrz_text.setVisibility(View.GONE);
        txt_mrz_view.setVisibility(View.GONE);

        TextView txt_documentdetails_text = (TextView) findViewById(R.id.documentdetails_text);
        LinearLayout ll_documentdetails_view = (LinearLayout) findViewById(R.id.documentdetails_view);

        RelativeLayout txt_documentnumber_text = (RelativeLayout) findViewById(R.id.documentnumber_text);
        TextView txt_documentnumber_view = (TextView) findViewById(R.id.documentnumber_view);

        RelativeLayout txt_dateofbirth_text = (RelativeLayout) findViewById(R.id.dateofbirth_text);
        TextView txt_dateofbirth_view = (TextView) findViewById(R.id.dateofbirth_view);

        RelativeLayout txt_dateofexpiry_text = (RelativeLayout) findViewById(R.id.dateofexpiry_text);
        TextView txt_dateofexpiry_view = (TextView) findViewById(R.id.dateofexpiry_view);


        txt_documentdetails_text.setVisibility(View.GONE);
        ll_documentdetails_view.setVisibility(View.GONE);
        txt_documentnumber_text.setVisibility(View.GONE);
        txt_documentnumber_view.setVisibility(View.GONE);
        txt_dateofbirth_text.setVisibility(View.GONE);
        txt_dateofbirth_view.setVisibility(View.GONE);
        txt_dateofexpiry_text.setVisibility(View.GONE);
        txt_dateofexpiry_view.setVisibility(View.GONE);

        // Without extras, transaction_data stays the empty default, and the request below is built
        // with a null id.
        if (from_extras != null) {
            try {
                String trans_id = from_extras.getString("TransactionDetails");
                Transaction_Data transaction_details = new Transaction_Data();
                // A returned record with an empty trans id leaves the default in place; a null
                // result throws and is logged below, also keeping the default.
                transaction_details = GI_DatabaseHelper.get_transaction_data(trans_id);
                if (!TextUtils.isEmpty(transaction_details.getTrans_id())) {
                    Type type = new TypeToken<Transaction_Data>() {
                    }.getType();
                    // Serialising to JSON and parsing back produces a separate Transaction_Data
                    // instance, so the setStatus and setApprovalState calls in update_data change
                    // this copy and not the object the helper returned.
                    String json = gson.toJson(transaction_details, type);
                    transaction_data = gson.fromJson(json, type);
                }
            } catch (Exception error) {
                Log.e(TAG, "" + error.toString());
            }
        }

        // One try wraps all view setup, so any exception here skips everything after it, including
        // the first manageStatus call.
        try {

            ll_back = (LinearLayout) findViewById(R.id.ll_back);
            fl_next = (FrameLayout) findViewById(R.id.fl_next);
            ll_approve_status = (LinearLayout) findViewById(R.id.ll_approve_status);
            ll_approve_status.setVisibility(View.VISIBLE);
            txt_approve_status = (TextView) findViewById(R.id.txt_approve_status);
            img_approve_status = (ImageView) findViewById(R.id.img_approve_status);
            img_front_side = (ImageView) findViewById(R.id.img_front_side);
            img_back_side = (ImageView) findViewById(R.id.img_back_side);
            img_face = (ImageView) findViewById(R.id.img_face);
            img_face_text    =  (TextView)findViewById(R.id.img_face_text);

            txt_bottom_title = (TextView) findViewById(R.id.txt_bottom_title);
            txt_header_title = (TextView) findViewById(R.id.txt_header_title_preview);
            sv_transaction_details = (ScrollView) findViewById(R.id.sv_transaction_details);
            ll_transaction_details = (LinearLayout) findViewById(R.id.ll_transaction_details);

            // Swipes mirror the buttons: a right swipe goes back, and a left swipe does what the
            // next button does, depending on next_screen.
            sv_transaction_details.setOnTouchListener(new OnSwipeTouchListener(TransactionDetailsActivity.this){
                public void onSwipeTop() {
                    Log.i("OnSwipeTouchListener  ", "onSwipeTop");
                }
                public void onSwipeRight() {
                    onBackPressed();
                    Log.i("OnSwipeTouchListener  ", "onSwipeRight");

                }
                public void onSwipeLeft() {
                    if(next_screen){
                        go_to_next_screen();
                    }else{
                        onBackPressed();
                    }
                    Log.i("OnSwipeTouchListener  ", "onSwipeLeft");

                }
                public void onSwipeBottom() {
                    Log.i("OnSwipeTouchListener  ", "onSwipeBottom");
                }
            });

            txt_header_title.setTypeface(faTypeFace);
            txt_bottom_title.setTypeface(faTypeFace);
            txt_approve_status.setTypeface(faTypeFace);

            ll_back.setOnClickListener(this);
            fl_next.setOnClickListener(this);

            txt_bottom_title.setText(getString(R.string.transaction_detail));

            // The network request is started before the images are drawn and before manageStatus
            // runs with the stored values. When the response arrives, update_data calls
            // manageStatus again with the server's values.
            if (transaction_data != null) {
                str_getTrans_id =  transaction_data.getTrans_id();
                str_result = transaction_data.getResults();
                // When offline, only a toast appears; the screen still shows the stored images and
                // the stored status.
                if(Data.isConnectionAvailable(TransactionDetailsActivity.this)){
                    get_transaction_data();
                }else{
                    Toast.makeText(TransactionDetailsActivity.this, getString(R.string.server_not_reachable), Toast.LENGTH_LONG).show();
                }

                // An empty path hides the view. A file whose length is zero, which File.length
                // also reports for a missing file, shows the landscape placeholder. Otherwise the
                // image is decoded and scaled, and if that throws it is loaded by URI instead.
                try {
                    String front_image = transaction_data.getFront_image();
                    if (!TextUtils.isEmpty(front_image)) {
                        File imgFile = new File(front_image);
                        if (imgFile.length() > 0) {
                            img_front_side.setVisibility(View.VISIBLE);
                            try {
                                Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                Data.scaleImage(img_front_side, bmp, boundBoxInDp, TransactionDetailsActivity.this);
                            }catch (Exception error){
                                img_front_side.setImageURI(Uri.fromFile(imgFile));
                            }
                        } else{
                            img_front_side.setVisibility(View.VISIBLE);
                            img_front_side.setImageResource(R.mipmap.image_placeholder_landscape);
                        }
                    } else {
                        img_front_side.setVisibility(View.GONE);
                    }
                } catch (Exception error) {
                    Log.e("display_update_data img_front_side ", "" + error.toString());
                }
                // Same rules as the front image. The face block is nested inside this try, so an
                // exception while handling the back image also skips the face image.
                try {
                    String back_image = transaction_data.getBack_image();
                    if (!TextUtils.isEmpty(back_image)) {
                        File imgFile = new File(back_image);
                        if (imgFile.length() > 0) {
                            img_back_side.setVisibility(View.VISIBLE);
                            try {
                                Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                Data.scaleImage(img_back_side, bmp, boundBoxInDp, TransactionDetailsActivity.this);
                            }catch (Exception error){
                                img_back_side.setImageURI(Uri.fromFile(imgFile));
                            }
                        } else{
                            img_back_side.setVisibility(View.VISIBLE);
                            img_back_side.setImageResource(R.mipmap.image_placeholder_landscape);
                        }
                    } else {
                        img_back_side.setVisibility(View.GONE);
                    }
                    try {
                        // The face image uses the user icon as its placeholder and shows or hides
                        // its caption text together with the image.
                        String face_image = transaction_data.getFace_image();
                        if (!TextUtils.isEmpty(face_image)) {
                            File imgFile = new File(face_image);
                            if (imgFile.length() > 0) {
                                img_face.setVisibility(View.VISIBLE);
                                img_face_text.setVisibility(View.VISIBLE);
                                try {
                                    Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                    Data.scaleImage(img_face, bmp, boundBoxInDp, TransactionDetailsActivity.this);
                                }catch (Exception error){
                                    img_face.setImageURI(Uri.fromFile(imgFile));
                                }
                            } else{
                                img_face.setVisibility(View.VISIBLE);
                                img_face_text.setVisibility(View.VISIBLE);
                                img_face.setImageResource(R.mipmap.user_icon);
                            }
                        } else {
                            img_face.setVisibility(View.GONE);
                            img_face_text.setVisibility(View.GONE);
                        }
                    } catch (Exception error) {
                        Log.e("display_update_data img_face ", "" + error.toString());
                    }
                } catch (Exception error) {
                    Log.e("display_update_data img_back_side ", "" + error.toString());
                }
                // First banner pass, based on the status and approval state stored in the local
                // record.
                manageStatus();
            }
        } catch (Exception error) {
            Log.e("display_update_data (TransactionDetailsActivity) ", "" + error.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The back control always goes back; the next control opens the result screen only when
     * next_screen is set.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_back) {
            onBackPressed();
        }else  if (view.getId() == R.id.fl_next) {
            if(next_screen){
                go_to_next_screen();
            }else{
                onBackPressed();
            }
        }
    }
    /**
     * Requires a non-empty str_result, either the stored results or the latest server payload. The
     * "result" extra carries the transaction id, not the result text, and the front image path
     * goes along so ResultActivity can show it; otherwise the user goes back.
     */
    public void go_to_next_screen(){
        if (str_result != null && str_result.length()>0) {
            String imagePath = "";
            if(transaction_data != null){
                   imagePath = transaction_data.getFront_image();
               }
            Intent resultIntent = new Intent();
            resultIntent.setClass(TransactionDetailsActivity.this, ResultActivity.class);
            resultIntent.putExtra("result", transaction_data.getTrans_id());
            resultIntent.putExtra("front_image", imagePath);
            startActivity(resultIntent);
        }else{
            onBackPressed();
        }
    }
    /**
     * Sends a GET for the job with the stored login and password and an empty body; id abc gives
     * <server>inspectionjob/abc. A 200 response with a payload goes to update_data. A 404 response
     * marks the local row deleted and tells the user. Any other status is only logged.
     */
    public void get_transaction_data() {
        try {
            new HttpsRequester("GET", _server+"inspectionjob/" + str_getTrans_id, str_login, str_pwd, "",
                    new HttpsRequestCallback() {
                        @Override
                        public void clb(Response httpResponse) {
                            int responseStatus = httpResponse.getResponseCode();
                            Log.i("get_transaction_data getResponseCode ", "" + responseStatus);
                            if (responseStatus == HttpURLConnection.HTTP_OK) {
                                final String responseString = httpResponse.getResultPayload();
                                if (responseString != null) {
                                    Log.i("get_transaction_data getResultPayload ", "" + responseString);
                                    update_data(responseString);
                                }
                            }else if (responseStatus == HttpURLConnection.HTTP_NOT_FOUND) {
                                try{
                                    ContentValues updateValues = new ContentValues();
                                    updateValues.put("is_Deleted", 1);
                                    // The row is flagged with is_Deleted = 1 rather than removed,
                                    // and the dialog is shown only if that update did not throw.
                                    Data.gi_dbAdapter.updateTableData("Transactions", updateValues, "trans_id=?", new String[]{str_getTrans_id});
                                    delete_transaction_alert();
                                } catch (Exception error) {
                                    Log.e("gi_dbAdapter delete", "");
                                }
                            }

                        }
                    }).execute();
        } catch (Exception error) {
            Log.e("get_transaction_data ", "" + error.toString());
        }
    }

    /**
     * Informs the user that the server no longer has this transaction. It has a single OK button
     * that leaves the screen; closing the dialog any other way leaves the details open.
     */
    public void delete_transaction_alert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TransactionDetailsActivity.this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getString(R.string.delete_confirmation));
        builder.setMessage(getString(R.string.transaction_no_longer_available));


        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button is handled, so no other button value has any effect.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        try{
                            onBackPressed();
                        } catch (Exception error) {
                            Log.e("gi_dbAdapter delete", "");
                        }
                    }
                }
            }
        };
        // The OK label comes from the R class of the com.talretor.mobile.capture package, not from
        // this app's resources.
        builder.setPositiveButton(getResources().getString(com.talretor.mobile.capture.R.string.ok), dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Parses the job JSON for _id, the numeric status and approvalState.short. It maps the short
     * code to 2, 1 or 0, saves status, approval and the raw payload to the matching Transactions
     * row, and refreshes the banner. For example, status 128 with the approved code gives
     * approvalStatus 1, and the banner then shows approved and enables the next screen.
     */
    public void update_data(String result) {
        try {
            // Stored before parsing, so even a payload that fails to parse becomes the text that
            // go_to_next_screen checks.
            str_result = result;
            String str_trans_id = null, approvalShort = null;
            int approvalStatus = 1, trxnStatus = 1;
            // Invalid JSON throws straight to the outer catch, so neither the database nor the
            // banner changes.
            JSONObject jobj = new JSONObject(result);
            try {
                JSONObject approvalStatusObject;
                // Fields missing from the payload keep their defaults: a null id and status 1. An
                // exception here, such as a non-numeric status, keeps whatever was read before it.
                if (jobj.has("_id")) {
                    str_trans_id = jobj.getString("_id");
                }
                if (jobj.has("status")) {
                    trxnStatus = jobj.getInt("status");

                }
                if (jobj.has("approvalState")) {
                    approvalStatusObject = jobj.getJSONObject("approvalState");
                    if (approvalStatusObject.has("description")) {
                        approvalStatusObject.getString("description");
                    }
                    if (approvalStatusObject.has("short")) {
                        approvalShort = approvalStatusObject.getString("short");
                    }
                }


            } catch (Exception error) {
                Log.e("approvalState ", "" + error.toString());
            }
            // approval state codes: 2 hold, 1 approved, 0 rejected
            if (approvalShort == null || approvalShort.equalsIgnoreCase(Data.APPROVAL_STATUS_HOLD_STR))
                approvalStatus = 2;
            else if (approvalShort.equalsIgnoreCase(Data.APPROVAL_STATUS_APPROVED_STR))
                approvalStatus = 1;
            else if (approvalShort.equalsIgnoreCase(Data.APPROVAL_STATUS_REJECTED_STR))
                approvalStatus = 0;
            else
                approvalStatus = 2;
            // Without an _id in the payload, nothing is stored and the banner keeps its current
            // state.
            if (str_trans_id != null) {
                ContentValues updateValues = new ContentValues();
                try {
                    updateValues.put("status", trxnStatus);
                    updateValues.put("approvalState", approvalStatus);
                    updateValues.put("results", str_result);
                    // Only an existing row is updated; a payload whose id has no local row is
                    // never inserted.
                    boolean isExits = GI_DatabaseHelper.record_isExits(TransactionDetailsActivity.this, "Transactions", "trans_id", str_trans_id);
                    Log.i("str_trans_id", "" + str_trans_id);
                    Log.i("isExits_flag", "" + isExits);
                    if (isExits) {
                        Data.gi_dbAdapter.updateTableData("Transactions", updateValues, "trans_id=?", new String[]{str_trans_id});
                    }
                } catch (Exception error) {
                    Log.e("TABLE_NAME_USER_TABLE insertTableData", "" + error.toString());
                }

                // The in-memory record is updated even if the database write above failed, so the
                // banner reflects the server either way.
                transaction_data.setStatus(trxnStatus);
                transaction_data.setApprovalState(approvalStatus);
                manageStatus();
            }
        } catch (Exception error) {
            Log.e("update_data TABLE_NAME_TAG_TABLE", "" + error.toString());
        }
    }
    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only transaction status 128 enables the next screen, and the banner then depends on the
     * approval state, with 2 and unknown values both showing hold. Every other status, including
     * the default 1 from update_data, shows the in-processing banner and disables the next screen.
     */
    private void manageStatus() {
        int trxnStatus = transaction_data.getStatus();
        int approvalStatus = transaction_data.getApprovalState();
        switch (trxnStatus) {
            // only status 128 allows moving on to the result screen
            case 128:
                next_screen = true;
                switch (approvalStatus) {
                    case 1:
                        txt_approve_status.setText(getString(R.string.approved_title));
                        img_approve_status.setImageResource(R.mipmap.status_approved);
                        break;
                    case 0:
                        txt_approve_status.setText(getString(R.string.rejected_title));
                        img_approve_status.setImageResource(R.mipmap.status_rejected);
                        break;
                    case 2:
                        txt_approve_status.setText(getString(R.string.hold_title));
                        img_approve_status.setImageResource(R.mipmap.status_hold);
                        break;
                    default:
                        txt_approve_status.setText(getString(R.string.hold_title));
                        img_approve_status.setImageResource(R.mipmap.status_hold);
                        break;
                }
                break;
            default:
                next_screen = false;
                txt_approve_status.setText(getString(R.string.in_processing));
                img_approve_status.setImageResource(R.mipmap.status_in_processing);
                break;
        }
    }
}
