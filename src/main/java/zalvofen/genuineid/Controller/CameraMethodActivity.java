/*
 * Start screen that opens the local database into the shared Data holder, sets up the app folder
 * and font, and wires buttons to settings, the transaction list and the capture screen. The
 * capture button only opens the capture screen when a connection check passes; otherwise it shows
 * a message. A server-IP dialog stores a dotted IPv4 address in its own preferences file and keeps
 * the previous value when the input fails validation. On each creation it clears the image
 * references held in Data and deletes fixed temporary image files on external storage. It also
 * holds helpers that post a push token to a server with Basic authentication and build timestamped
 * picture file names.
 */
package zalvofen.genuineid.Controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import zalvofen.genuineid.Https.Connection;
import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.R;
import zalvofen.genuineid.database.GI_DBAdapter;

public class CameraMethodActivity extends Activity {


    private Button callCameraButton, callLiveCameraButton, callCamera2Button, btn_transaction_list;
    public static String TAG = "cameraMethod";
    private Button callFaceDetectionButton;

    /**
     * Request code that onActivityResult checks to pick out image capture results.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQ = 0;

    /**
     * Saved and restored under file_uri across recreation. launchUploadActivity reads its path, so
     * it must be set before that method is called.
     */
    private Uri fileUri = null; // File url to store image/video

    public static final int MEDIA_TYPE_IMAGE = 1;

    String password = "";

    /**
     * Shown by the server-IP dialog when the typed address fails validation and the old one is
     * kept.
     */
    public void showToast() {
        Toast.makeText(this, "Wrong syntax, using old value. :/", Toast.LENGTH_SHORT).show();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_method);

        // The database adapter lives in a static field shared across the app, so it is created and
        // opened only when no earlier start has done so.
        if (Data.gi_dbAdapter == null) {
            Data.gi_dbAdapter = new GI_DBAdapter(this);
            Data.gi_dbAdapter.open();
        }
        Data.directory_app_folder = Data.create_App_Folder_InternalStorage(this);
        callCameraButton = (Button) findViewById(R.id.startCamera);
        callLiveCameraButton = (Button) findViewById(R.id.startLiveCamera);

        TextView textView = (TextView) findViewById(R.id.cameraMethodText);
        TextView toptext = (TextView) findViewById(R.id.header);
        callCamera2Button = (Button) findViewById(R.id.camera2);
        btn_transaction_list = (Button) findViewById(R.id.btn_transaction_list);
        ImageView img_settings = (ImageView) findViewById(R.id.showSettings);
        callFaceDetectionButton = (Button) findViewById(R.id.faceDetectionBtn);
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/OCRAStd.ttf");
            callCameraButton.setTypeface(typeface);
            callLiveCameraButton.setTypeface(typeface);
            textView.setTypeface(typeface);
            toptext.setTypeface(typeface);
            callCamera2Button.setTypeface(typeface);
            callFaceDetectionButton.setTypeface(typeface);
            btn_transaction_list.setTypeface(typeface);

        SharedPreferences mysharedpreferences = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE);
        mysharedpreferences.getBoolean("enable_show_videos", true);
        // Only the help flag is kept, in Data. It defaults to true when the preference was never
        // written.
        Data.showHelp = mysharedpreferences.getBoolean("enable_show_help", true);

        mysharedpreferences.getBoolean("enable_face_match", true);
        mysharedpreferences.getBoolean("enable_flash_light", false);
        mysharedpreferences.getString("serverurl", "https://server.example/");

        img_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(20);
                Intent intent = new Intent(CameraMethodActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // This file is created here, and then deleted again by deleteMedia_temp at the end of
        // onCreate.
        File thumb = new File(Environment.getExternalStorageDirectory() +
                "/Android/data/com.talretor.genuineidmobileapi/tmp.jpg");

        if (!thumb.exists()) {
            try {
                // createNewFile throws IOException when the parent folders do not exist, and that
                // is only logged.
                thumb.createNewFile();
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
        }


        final File liscense = new File(Environment.getExternalStorageDirectory() +
                "/license.dat");

        liscense.exists();
        liscense.exists();

        btn_transaction_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator v1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v1.vibrate(20);
                Intent intent = new Intent(CameraMethodActivity.this, TransactionListActivity.class);
                startActivity(intent);
            }
        });

        callCamera2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture screen opens only when Data.isConnectionAvailable returns true;
                // otherwise the server-unreachable message is shown and nothing starts.
                if ( Data.isConnectionAvailable(CameraMethodActivity.this) ){
                    Vibrator v1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        v1.vibrate(20);

                    Intent intent = new Intent(CameraMethodActivity.this, CaptureActivity.class);
                    startActivity(intent);
                }else{
                    Toast.makeText(CameraMethodActivity.this,
                            CameraMethodActivity.this.getString(R.string.server_not_reachable),
                            Toast.LENGTH_LONG).show();
                }

            }
        });

        /*
         * check if device support a camera
         */

        if (!isDeviceSupportCamera()) {
            Toast.makeText(getApplicationContext(), "Sorry! Your device doesn't support camera",
                    Toast.LENGTH_LONG).show();
            // finish() does not end onCreate, so the setup below still runs before the activity
            // closes.
            finish();
        }


        Button serverIP = (Button) findViewById(R.id.serverIPBtn);
        serverIP.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont_old.ttf"));
        serverIP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(CameraMethodActivity.this);
                alert.setTitle("Set server IP");

                SharedPreferences sharedPreferences = getSharedPreferences(
                        "talretor_genuine_id_prefs",
                        MODE_PRIVATE
                );

                String current_ip = sharedPreferences.getString(
                        "talretor_genuine_id_server_ip",
                        "127.0.0.1"
                );

                // The current address is shown as the dialog message, and the input field starts
                // empty.
                alert.setMessage(current_ip);

                final EditText input = new EditText(CameraMethodActivity.this);
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                alert.setView(input);

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences sharedPreferences = getSharedPreferences(
                                "talretor_genuine_id_prefs",
                                MODE_PRIVATE
                        );
                        String ip;
                        final String restore;
                        SharedPreferences.Editor editor;

                        editor = sharedPreferences.edit();
                        String old_ip = sharedPreferences.getString(
                                "talretor_genuine_id_server_ip",
                                "127.0.0.1"
                        );

                        ip = input.getText().toString();
                        // Invalid input never reaches the preferences. The old value is written
                        // back unchanged and a toast reports it.
                        if (validateIP(ip)) {
                            restore = ip;
                        } else {
                            restore = old_ip;
                            showToast();
                        }

                        editor.putString("talretor_genuine_id_server_ip", restore);
                        // commit writes the value synchronously before the dialog closes.
                        editor.commit();
                    }

                    /**
                     * Validate a dotted IPv4 address
                     * @param ip ip address for validation
                     * @return valid true valid ip address, false invalid ip address
                     */
                    private boolean validateIP(final String ip) {
                        try {
                            if (ip == null || ip.isEmpty()) {
                                return false;
                            }

                            // split drops trailing empty strings, so "1.2.3.4." still gives four
                            // parts; the endsWith check below rejects it. "1.2.3" gives three
                            // parts and fails here.
                            String[] parts = ip.split("\\.");
                            if (parts.length != 4) {
                                return false;
                            }

                            for (String s : parts) {
                                // An empty or non-numeric part, as in "1..2.3", makes parseInt
                                // throw, and the catch turns that into false.
                                int i = Integer.parseInt(s);
                                if ((i < 0) || (i > 255)) {
                                    return false;
                                }
                            }
                            return !ip.endsWith(".");
                        } catch (NumberFormatException nfe) {
                            return false;
                        }
                    }
                });

                alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                alert.show();
            }
        });

        // Runs on every creation, so the screen starts without images left over from an earlier
        // capture.
        deleteMedia();
        deleteMedia_temp();

    }

    //send the push token to the server
    private void sendTokenToServer(String token) {

        // Reads the base URL and the credentials from the app's main preferences and appends
        // inspectionjob/token, so the stored URL has to end with a slash.
        SharedPreferences prefs = this.getSharedPreferences("zalvofen.prefs", MODE_PRIVATE);
        String talretor_genuine_id_server_url;
        talretor_genuine_id_server_url = prefs.getString("serverurl", "https://server.example/");
        String zalvofen_username = prefs.getString("zalvofen.username", "");

        Connection conn = new Connection();
        HttpsURLConnection httpsURLConnection = conn.getOpenConnection(talretor_genuine_id_server_url + "inspectionjob/token");

        // Username and password are joined as username:password and Base64-encoded for the Basic
        // Authorization header.
        byte[] UserIdWithPassword = (zalvofen_username + ":" + prefs.getString("zalvofen.pwd", "")).getBytes();
        String encoded = new String(Base64.encode(UserIdWithPassword, Base64.DEFAULT));

        String json_params;
        try {
            json_params = new JSONObject()
                    .put("token", token)
                    .put("username", zalvofen_username)
                    .toString();
        } catch (JSONException e) {
            // If building the JSON fails, an empty object is sent instead.
            json_params = "{}";
        }

        try {
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Authorization", "Basic " + encoded);
            httpsURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The length is the count of UTF-8 bytes rather than characters, so names with
            // non-ASCII letters are measured as they are actually sent.
            httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(json_params.getBytes("UTF-8").length));
            httpsURLConnection.setRequestProperty("Accept", "application/json");

            OutputStream os = httpsURLConnection.getOutputStream();
            os.write(json_params.getBytes("UTF-8"));
            os.close();
            // getResponseCode sends the request and waits for the status. For error statuses
            // getInputStream then throws, and the catch only prints the stack trace.
            Log.d(TAG, "" + httpsURLConnection.getResponseCode());
            InputStream in = httpsURLConnection.getInputStream();

            BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }
            String response = responseStrBuilder.toString();
            Log.d(TAG, response);

            streamReader.close();
        } catch (Exception e) {
            e.printStackTrace();//api error inside
        }
        // The catch does not return, so disconnect runs whether the request succeeded or failed.
        httpsURLConnection.disconnect();
    }

    /**
     * Delete temporary front, back and face images
     */
    private void deleteMedia_temp() {
        // Each of the four fixed files is checked and deleted on its own, so a missing one does
        // not stop the others.
        try {
            File thumb = new File(Environment.getExternalStorageDirectory() +
                    "/Android/data/com.talretor.genuineidmobileapi/tmp.jpg");

            if (thumb.exists()) {
                thumb.delete();
            }

            File thumb_front = new File(Environment.getExternalStorageDirectory() +
                    "/Android/data/com.talretor.genuineidmobileapi/tmp_front.jpg");

            if (thumb_front.exists()) {
                thumb_front.delete();
            }
            File thumb_back = new File(Environment.getExternalStorageDirectory() +
                    "/Android/data/com.talretor.genuineidmobileapi/tmp_back.jpg");

            if (thumb_back.exists()) {
                thumb_back.delete();
            }
            File thumb_face = new File(Environment.getExternalStorageDirectory() +
                    "/Android/data/com.talretor.genuineidmobileapi/tmp0.jpg");

            if (thumb_face.exists()) {
                thumb_face.delete();
            }
        } catch (Exception e) {
            Log.e(TAG + " deleteMedia_temp ", "" + e.toString());
        }
    }

    private void deleteMedia(){
        try {
            // Clears only the in-memory image references held in Data; no files are touched here.
            Data.frontImage = null;
            Data.backImage  = null;
            Data.faceImage  = null;
        } catch (Exception e) {
            Log.e(TAG + " deleteMedia ", "" + e.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // if the result is capturing Image
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQ && resultCode != Activity.RESULT_OK) {
            // Reached only for the capture request with a result other than OK. A successful
            // capture does nothing in this method, and any code other than cancel gets the generic
            // failure message.
            if (resultCode == RESULT_CANCELED) {
                // user cancelled Image capture
                Toast.makeText(getApplicationContext(),
                        "User cancelled image capture", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // failed to capture image
                Toast.makeText(getApplicationContext(),
                        "Sorry! Failed to capture image", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }




    /**
     * Checking device has camera hardware or not
     * */
    private boolean isDeviceSupportCamera() {
        // FEATURE_CAMERA reports a camera facing away from the screen, so a device with only a
        // front camera counts as unsupported.
        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    // To save file on system
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // fileUri may still be null here, and putParcelable stores that as is.
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    /*
     * Creating File URI to save
     * a file or an image
     */
    public Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /*
     * Returns a new timestamped image file in the
     * pictures directory. Returns null if error.
     */
    private static File getOutputMediaFile(int type) {

            // The folder sits in the shared public Pictures directory and is created when missing.
            // null is returned when it cannot be made or when the type is not MEDIA_TYPE_IMAGE.
            File mediaStorageDir = new File(
                    android.os.Environment
                            .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                    "Genuine ID Verified Documents");

            // create the storage directory if it does not exist.
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d(TAG, "Oops! Failed create "
                            + "Genuine ID Verified Documents" + " directory");
                    return null;
                }
            }
            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(new Date());
            // Names follow IMG_yyyyMMdd_HHmmss.jpg, so two calls within the same second produce
            // the same file name.
            File mediaFile;

            if (type == MEDIA_TYPE_IMAGE) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "IMG_" + timeStamp + ".jpg");

            } else {
                return null;
            }

            return mediaFile;
    }
    private void launchUploadActivity() {
        Log.d(TAG, fileUri.getPath());
        Intent i = new Intent(CameraMethodActivity.this, UploadActivity.class);
        // The upload screen gets the file path as filePath, plus caller set to picture.
        i.putExtra("filePath", fileUri.getPath());
        i.putExtra("caller", "picture");
        startActivity(i);
        // Finishing removes this screen from the back stack, so back from the upload screen does
        // not return here.
        finish();
    }
}
