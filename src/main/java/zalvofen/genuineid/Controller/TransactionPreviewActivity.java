/*
 * Shows a summary of the identity capture held in static fields of Data and lets the user move on
 * to verification. onCreate first hides every section, then shows only those with data: the RFID
 * face image, MRZ and document details are considered only when NFC reading is enabled in
 * preferences for passports or for ID/DL cards, while the face, front and back images depend only
 * on whether those bitmaps are set. The next button checks connectivity, then opens upload when a
 * front image exists or camera method selection otherwise, finishing this screen in both cases.
 */
package zalvofen.genuineid.Controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.R;

public class TransactionPreviewActivity extends Activity implements View.OnClickListener {

    private static final String TAG = TransactionPreviewActivity.class.getSimpleName();

    private ImageView img_front_side, img_back_side;
    private LinearLayout ll_transaction_details, ll_approve_status, ll_back;
    private TextView txt_bottom_title, txt_header_title;

    private Gson gson;
    private Typeface ocraTypeFace, fontAwesomeTypeFace;
    private FrameLayout fl_next;
    private boolean next_screen = false;
    /**
     * Bound in dp passed to Data.scaleImage for the face, front and back images.
     */
    private int boundBoxInDp = 300;

    private ImageView img_face;
    private TextView img_face_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_transaction_desc);

        fontAwesomeTypeFace = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        ocraTypeFace = Typeface.createFromAsset(getAssets(), "fonts/OCRAStd.ttf");
        Log.d(TAG, "type face: " + ocraTypeFace);
        gson = new Gson();
        try {
            ll_back = (LinearLayout) findViewById(R.id.ll_back);
            // The back control starts hidden, so leaving this screen goes through the system back
            // key even though its click handler is set below.
            ll_back.setVisibility(View.GONE);
            fl_next = (FrameLayout) findViewById(R.id.fl_next);
            ll_approve_status = (LinearLayout) findViewById(R.id.ll_approve_status);
            // The approval status block is always hidden on this screen.
            ll_approve_status.setVisibility(View.GONE);
            img_front_side = (ImageView) findViewById(R.id.img_front_side);
            img_back_side = (ImageView) findViewById(R.id.img_back_side);
            img_face = (ImageView) findViewById(R.id.img_face);
            img_face_text = (TextView) findViewById(R.id.img_face_text);

            img_face.setVisibility(View.GONE);
            img_face_text.setVisibility(View.GONE);

            txt_bottom_title = (TextView) findViewById(R.id.txt_bottom_title);
            txt_header_title = (TextView) findViewById(R.id.txt_header_title_preview);

            ll_transaction_details = (LinearLayout) findViewById(R.id.ll_transaction_details);
            // Header and footer get the OCR typeface only when the layout provides those views.
            if (txt_header_title != null)
                txt_header_title.setTypeface(ocraTypeFace);
            if (txt_bottom_title != null)
                txt_bottom_title.setTypeface(ocraTypeFace);
            ll_back.setOnClickListener(this);
            fl_next.setOnClickListener(this);
            txt_bottom_title.setText(getString(R.string.start_verification_title));

            SharedPreferences settings = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE);
            // Same defaults as the settings screen and the capture: passport on, ID/DL off.
            boolean enableNFCForPassportTag = settings.getBoolean("enable_nfc_passport", true);
            boolean enableNFCForIDDLTag = settings.getBoolean("enable_nfc_iddl", false);

            // RFID face image
            TextView rfid_text = (TextView) findViewById(R.id.rfid_text);
            ImageView rfid_image_view = (ImageView) findViewById(R.id.rfid_view);
            rfid_text.setVisibility(View.GONE);
            rfid_image_view.setVisibility(View.GONE);

            // MRZ
            TextView mrz_text = (TextView) findViewById(R.id.mrz_text);
            TextView mrz_view = (TextView) findViewById(R.id.mrz_view);
            mrz_text.setVisibility(View.GONE);
            mrz_view.setVisibility(View.GONE);
            // Document Details
            TextView documentdetails_text = (TextView) findViewById(R.id.documentdetails_text);
            LinearLayout documentdetails_view = (LinearLayout) findViewById(R.id.documentdetails_view);
            RelativeLayout documentnumber_text = (RelativeLayout) findViewById(R.id.documentnumber_text);
            TextView documentnumber_view = (TextView) findViewById(R.id.documentnumber_view);
            RelativeLayout dateofbirth_text = (RelativeLayout) findViewById(R.id.dateofbirth_text);
            TextView dateofbirth_view = (TextView) findViewById(R.id.dateofbirth_view);
            RelativeLayout dateofexpiry_text = (RelativeLayout) findViewById(R.id.dateofexpiry_text);
            TextView dateofexpiry_view = (TextView) findViewById(R.id.dateofexpiry_view);
            // Hide
            documentdetails_text.setVisibility(View.GONE);
            documentdetails_view.setVisibility(View.GONE);
            documentnumber_text.setVisibility(View.GONE);
            documentnumber_view.setVisibility(View.GONE);
            dateofbirth_text.setVisibility(View.GONE);
            dateofbirth_view.setVisibility(View.GONE);
            dateofexpiry_text.setVisibility(View.GONE);
            dateofexpiry_view.setVisibility(View.GONE);

            // When both NFC preferences are off, every NFC section stays hidden even if Data still
            // holds values from a chip read.
            if ((enableNFCForPassportTag) || (enableNFCForIDDLTag)) {
                if (rfid_image_view != null) {
                    if (Data.rfidFaceImage != null) {
                        rfid_image_view.setImageBitmap(Data.rfidFaceImage);
                        rfid_image_view.setVisibility(View.VISIBLE);
                        rfid_text.setVisibility(View.VISIBLE);
                    }
                }
                // MRZ
                if (mrz_view != null) {
                    // Each text field is shown only when it is non-empty, so fields Data has not
                    // filled stay hidden.
                    if (!Data.mrz.equals("")) {
                        Log.d(TAG, Data.mrz);
                        mrz_view.setText(Data.mrz);
                        mrz_view.setTypeface(ocraTypeFace);
                        mrz_text.setVisibility(View.VISIBLE);
                        mrz_view.setVisibility(View.VISIBLE);
                    }
                }
                // Document Details
                if (documentnumber_view != null) {
                    if (!Data.documentNumber.equals("")) {
                        documentnumber_view.setText(Data.documentNumber);
                        documentnumber_view.setTypeface(ocraTypeFace);
                        // The shared Document Details heading and container become visible as soon
                        // as any one of the three fields has a value.
                        documentdetails_text.setVisibility(View.VISIBLE);
                        documentdetails_view.setVisibility(View.VISIBLE);
                        documentnumber_text.setVisibility(View.VISIBLE);
                        documentnumber_view.setVisibility(View.VISIBLE);
                    }
                }
                if (dateofbirth_view != null) {
                    if (!Data.dateOfBirth.equals("")) {
                        dateofbirth_view.setText(Data.dateOfBirth);
                        dateofbirth_view.setTypeface(ocraTypeFace);
                        documentdetails_text.setVisibility(View.VISIBLE);
                        documentdetails_view.setVisibility(View.VISIBLE);
                        dateofbirth_text.setVisibility(View.VISIBLE);
                        dateofbirth_view.setVisibility(View.VISIBLE);
                    }
                }
                if (dateofexpiry_view != null) {
                    if (!Data.dateOfExpiry.equals("")) {
                        dateofexpiry_view.setText(Data.dateOfExpiry);
                        dateofexpiry_view.setTypeface(ocraTypeFace);
                        documentdetails_text.setVisibility(View.VISIBLE);
                        documentdetails_view.setVisibility(View.VISIBLE);
                        dateofexpiry_text.setVisibility(View.VISIBLE);
                        dateofexpiry_view.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The three captured images are independent of the NFC settings; when one is missing
            // its view is hidden and a placeholder is set on it.
            if (Data.faceImage != null) {
                img_face_text.setVisibility(View.VISIBLE);
                img_face.setVisibility(View.VISIBLE);
                Data.scaleImage(img_face, Data.faceImage, boundBoxInDp, TransactionPreviewActivity.this);
            } else {
                img_face_text.setVisibility(View.GONE);
                img_face.setVisibility(View.GONE);
                img_face.setImageResource(R.mipmap.user_icon);
            }

            if (Data.frontImage != null) {
                img_front_side.setVisibility(View.VISIBLE);
                Data.scaleImage(img_front_side, Data.frontImage, boundBoxInDp, TransactionPreviewActivity.this);
            } else {
                img_front_side.setVisibility(View.GONE);
                img_front_side.setImageResource(R.mipmap.image_placeholder_landscape);
            }

            if (Data.backImage != null) {
                img_back_side.setVisibility(View.VISIBLE);
                Data.scaleImage(img_back_side, Data.backImage, boundBoxInDp, TransactionPreviewActivity.this);
            } else {
                img_back_side.setVisibility(View.GONE);
                img_back_side.setImageResource(R.mipmap.image_placeholder_landscape);
            }

        } catch (Exception e) {
            // A failure, such as a view missing from the layout, is logged and leaves every later
            // section as it was when the failure occurred.
            Log.e("display_update_data ", "" + e.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_back) {
            onBackPressed();
        } else if (v.getId() == R.id.fl_next) {
            // Going on requires a connection; without one a long toast is shown and the user stays
            // on this screen.
            if (Data.isConnectionAvailable(this)) {
                final Vibrator vibrate = (Vibrator) TransactionPreviewActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                vibrate.vibrate(20);
                // With a front image the capture goes to upload; without one the user is sent to
                // choose a camera method. finish() removes this preview from the back stack either
                // way.
                if (Data.frontImage != null) {
                    Intent preview_intent = new Intent(TransactionPreviewActivity.this, UploadActivity.class);
                    startActivity(preview_intent);
                    finish();
                } else {
                    Intent preview_intent = new Intent(TransactionPreviewActivity.this, CameraMethodActivity.class);
                    startActivity(preview_intent);
                    finish();
                }
            } else {
                Toast.makeText(TransactionPreviewActivity.this, getString(R.string.server_not_reachable), Toast.LENGTH_LONG).show();
            }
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
}
