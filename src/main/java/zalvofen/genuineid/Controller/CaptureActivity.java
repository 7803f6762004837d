/*
 * Runs a document capture screen on top of the SDK base class GenuineIDActivity. onCreate reads
 * feature switches from private preferences and allows video capture only on a new enough OS with
 * a capable camera. It passes the switches to the base class and clears the result fields in Data.
 * The base class then calls doAfterDocumentFound, doAfterFail or doAfterDeviceIsNotSupported. On
 * success, images and document fields go into Data's static fields and TransactionPreviewActivity
 * opens; the other paths close this screen, or show an alert first.
 */
package zalvofen.genuineid.Controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.talretor.mobile.capture.configuration.DeviceSupport;
import com.talretor.mobile.capture.controller.GenuineIDActivity;

import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.R;

public class CaptureActivity extends GenuineIDActivity {
    /**
     * Tag used by every Log call in this class.
     */
    public static String TAG = "CaptureActivity";

    /**
     * Checks whether the first camera reports a LIMITED, FULL or LEVEL_3 hardware level.
     * @return true if the hardware level is one of those, false otherwise
     */
    private boolean checkCameraLevel() {
        CameraManager manager = (CameraManager)this.getSystemService(CAMERA_SERVICE);
        try {
            String[] cameraIds = manager.getCameraIdList();
            // Only the first id in the list is examined, so other cameras on the device do not
            // affect the result.
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIds[0]);
            int deviceLevel= characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // Any other level, such as LEGACY, gives false.
            return (deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
                    || deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                    || deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Reached only after a CameraAccessException, so a camera that cannot be queried counts as
        // not capable.
        return false;
    }

    /**
     * OnCreate, we read preferences and configure the SDK
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Set a timeout for photo capture
        super.setTakePhotoTimeOut(15000);
        
        // Each key below falls back to the default shown when it has never been written: face
        // match and NFC passport default on, flash and nfc_iddl default off.
        SharedPreferences prefs = getSharedPreferences("zalvofen.prefs", Context.MODE_PRIVATE);

        //SDK preferences
        boolean enableFaceMatch = prefs.getBoolean("enable_face_match", true);
        boolean enableFlashLight = prefs.getBoolean("enable_flash_light", false);
        boolean enableNFCPassport = prefs.getBoolean("enable_nfc_passport", true);
        boolean enableNFCDL = prefs.getBoolean("enable_nfc_iddl", false);
        boolean enableVideoCapture = prefs.getBoolean("enable_video_capture", true);

        int android_version = Build.VERSION.SDK_INT;
        boolean isCameraDeviceCompatibleWithVideoCapture = checkCameraLevel();

        // Video capture stays off unless both checks pass: on API 26 (O) with a FULL camera the
        // preference is read, default true; on API 25, or with a LEGACY camera, it stays false
        // whatever the preference says.
        boolean enableUserVideoCapture = false;
        if((android_version>=Build.VERSION_CODES.O)&&(isCameraDeviceCompatibleWithVideoCapture)) {  // Check device compatibility for enable video capture
            enableUserVideoCapture = prefs.getBoolean("enable_video_capture", true);
        }

        super.setEnableFaceDetection(enableFaceMatch);
        super.setEnableLight(enableFlashLight);
        super.setEnableNFCPassport(enableNFCPassport);
        super.setEnableNFCIDDL(enableNFCDL);
        // Unlike the other switches, this one has no preference key and is always on.
        super.setEnableAllowWithoutNFC(true);
        super.setEnableVideoCapture(enableUserVideoCapture);

        //We need to reset to factory the globals variables
        Data.mrz = "";
        // Cleared so that a capture which never reaches doAfterDocumentFound leaves no document
        // fields from an earlier run; frontImage, backImage, faceImage, verification and payload
        // are not reset here.
        Data.documentNumber= "";
        Data.dateOfBirth= "";
        Data.dateOfExpiry= "";
        Data.rfidFaceImage= null;
    }
    
    /**
     * Called by the base class when a document has been captured; the JSON strings jsonF, jsonB
     * and jsonS are not stored, only the bitmaps and the parsed fields.
     */
    @Override
    public void doAfterDocumentFound(Bitmap bitmapF, String jsonF,
                                     Bitmap bitmapB, String jsonB, Bitmap bitmapS,
                                     String jsonS, String payload, String mrz,
                                     String documentNumber, String dateOfBirth, String dateOfExpiry,
                                     Bitmap rfidFaceImage, boolean verification) {
        
        //Document front
        Data.frontImage = bitmapF;
        
        //Document back
        Data.backImage = bitmapB;
        
        //Document face
        Data.faceImage = bitmapS;

        //Document data
        Data.mrz= mrz;
        Data.documentNumber = documentNumber;
        Data.dateOfBirth = dateOfBirth;
        Data.dateOfExpiry = dateOfExpiry;
        Data.rfidFaceImage = rfidFaceImage;
        Data.verification = verification;

        Log.i(TAG,"doAfterDocumentFound()");
        
        //Additional data
        if(payload!=null) {
            // When payload is null this is skipped, so Data.payload keeps whatever value it held
            // before.
            Data.payload = payload;
            Log.i(TAG,""+payload);
        }
        
        //Start the result activity
          Intent intent = new Intent(CaptureActivity.this, TransactionPreviewActivity.class);
        startActivity(intent);
        // Finishing here removes the capture screen from the back stack, so Back from the preview
        // does not reopen the camera.
        finish();
    }

    @Override
    public void doAfterFail(Bitmap bitmapF, String jsonF, Bitmap bitmapB, String jsonB, String jsonS) {
        // All failure images and JSON are discarded; the activity just closes and returns to the
        // one below it in the back stack.
        finish();
    }
    
    /**
     * Each of the five DeviceSupport values handled below sets a message and an OK button that
     * finishes the activity; any other value leaves a dialog with only the title and no button.
     */
    @Override
    public void doAfterDeviceIsNotSupported(DeviceSupport deviceSupport) {
        //An alert
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.note));
        if(deviceSupport==DeviceSupport.NO_FLASH) {
            alert.setMessage(getString(R.string.no_flash))
                 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         finish();
                     }
                 });
        } else if(deviceSupport==DeviceSupport.NO_POWER) {
            alert.setMessage(getString(R.string.no_power))
                 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         finish();
                     }
                 });
        } else if(deviceSupport==DeviceSupport.NO_RESOLUTION) {
            alert.setMessage(getString(R.string.no_resolution))
                 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         finish();
                     }
                 });
        }
        else if(deviceSupport==DeviceSupport.NO_NFC) {
            Log.d(TAG,"no nfc builder.");
            alert.setMessage(getString(R.string.no_nfc))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }else if (deviceSupport==DeviceSupport.NFC_NOT_ENABLED){
            Log.d(TAG,"no nfc builder.");
            alert.setMessage(getString(R.string.nfc_not_enabled))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
        
        // Runs for every value, including ones that matched no branch.
        alert.create().show();
    }

    @Override
    public void backPressed() {
        Log.d(TAG,"-> CommandActivity...");
        // Back closes the capture screen without storing any results.
        finish();
    }
    
    @Override
    public void renderButton(Button button) {
        // Keeps the SDK's default styling; changes to the button belong after this call.
        super.renderButton(button);
        //You can change look and feel here
    }
    
    @Override
    public void renderSecondaryButton(Button button) {
        super.renderSecondaryButton(button);
        //You can change look and feel here
    }
    
    @Override
    public void renderPhotoButton(Button button) {
        super.renderPhotoButton(button);
        //You can change look and feel here
    }

}
