/*
 * Shows and stores the capture settings. onCreate reads each flag and the server address from one
 * private preferences file and fills the checkboxes and the input. Only after that does it attach
 * listeners, and each listener writes its change straight back with commit. Video capture is
 * accepted only when the SDK is at least O and checkCameraLevel accepts the first camera, and the
 * NFC boxes depend on what GenuineIDActivity.isDeviceSupported reports. A flashlight box, the
 * server address input and a default button stay hidden until the root view has counted enough
 * touch events. Leaving through OK or Back opens LoginActivity when the address was edited,
 * otherwise CameraMethodActivity.
 */
package zalvofen.genuineid.Controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.talretor.mobile.capture.configuration.DeviceSupport;
import com.talretor.mobile.capture.controller.GenuineIDActivity;

import zalvofen.genuineid.R;

public class SettingsActivity extends Activity {
    /**
     * Counts touch events seen by the root view's listener; it stops growing once it reaches 10.
     */
    private int _count = 0;
    /**
     * Set when the server address text changes after setup and never reset; it decides which
     * screen OK and Back open.
     */
    private boolean _changed = false;

    /**
     * Looks only at the first id from getCameraIdList. LIMITED, FULL and LEVEL_3 give true; any
     * other level, such as LEGACY, gives false, and so does a CameraAccessException. It is called
     * again on every video toggle rather than cached.
     */
    private boolean checkCameraLevel() {
        CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            String[] cameraIds = cm.getCameraIdList();
            CameraCharacteristics characteristics = cm.getCameraCharacteristics(cameraIds[0]);
            int level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ||
                    level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                    level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                    return true;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Every read and write in this class goes through this file and
        // these key names.
        SharedPreferences prefs = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE);
        // Defaults used when a key is absent: face match, NFC passport and video capture start on,
        // while NFC ID/DL and flashlight start off.
        boolean faceMatchEnabled = prefs.getBoolean("enable_face_match", true);
        boolean nfcPassportEnabled = prefs.getBoolean("enable_nfc_passport", true);
        boolean nfcIdDlEnabled = prefs.getBoolean("enable_nfc_iddl", false);
        boolean videoCaptureEnabled = prefs.getBoolean("enable_video_capture", true);
        int version = Build.VERSION.SDK_INT;
        boolean cameraLevelOK = checkCameraLevel();

        // Below Android O, or with a rejected camera level, the box is shown unchecked. Its
        // listener is attached later, so this does not change the stored enable_video_capture
        // value.
        if (version < Build.VERSION_CODES.O || !cameraLevelOK) {
            videoCaptureEnabled = false;
        } else {
            videoCaptureEnabled = prefs.getBoolean("enable_video_capture", true);
        }
        boolean flashlightEnabled = prefs.getBoolean("enable_flash_light", false);

        String url = prefs.getString("serverurl", "https://www.idserver.example/");

        // One font from the assets folder is shared by the title, the OK button, the address label
        // and the default button.
        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/OCRAStd.ttf");
        final View v = findViewById(R.id.activity_settings);
        TextView settingsTitle = findViewById(R.id.settingsTitle);
        CheckBox faceCaptureCheckBox = findViewById(R.id.enableFaceCaptureCheckBox);
        final CheckBox enableNFCPassportCheckBox = findViewById(R.id.enableNFCPassportCheckBox);
        final CheckBox enableNFCIDDLCheckBox = findViewById(R.id.enableNFCIDDLCheckBox);
        final CheckBox enableVideoCaptureCheckBox = findViewById(R.id.enableVideoCaptureCheckBox);
        Button okButton = (Button) findViewById(R.id.settingsOkButton);
        final TextView secretServerURL = findViewById(R.id.settingsSecretURL);
        final EditText secretServerURLInput = findViewById(R.id.settingsSecretURLInput);
        final CheckBox flashLightCheckBox = findViewById(R.id.enableFlashCheckBox);
        final Button defaultBtn = findViewById(R.id.settingsDefaultButton);
        settingsTitle.setTypeface(type);
        okButton.setTypeface(type);
        secretServerURL.setTypeface(type);
        defaultBtn.setTypeface(type);
        faceCaptureCheckBox.setChecked(faceMatchEnabled);
        enableNFCPassportCheckBox.setChecked(nfcPassportEnabled);
        enableNFCIDDLCheckBox.setChecked(nfcIdDlEnabled);
        enableVideoCaptureCheckBox.setChecked(videoCaptureEnabled);
        flashLightCheckBox.setChecked(flashlightEnabled);
        // The flashlight box, the address label, the input and the default button start hidden and
        // are shown only by the touch listener below.
        flashLightCheckBox.setVisibility(View.GONE);
        // The text is filled in before the TextWatcher is added further down, so loading the
        // stored address neither writes it back nor sets _changed.
        secretServerURLInput.setText(url);
        secretServerURL.setVisibility(View.GONE);
        secretServerURLInput.setVisibility(View.GONE);
        defaultBtn.setVisibility(View.GONE);

        // Hidden options are revealed after more than ten touches
        v.setOnTouchListener(new View.OnTouchListener() {
           @Override
           public boolean onTouch(View v, MotionEvent e) {
               // The count goes 0 to 10 over the first ten events, so the eleventh event reveals
               // the options. Later events keep revealing them without counting further.
               if (_count > 9) {
                   flashLightCheckBox.setVisibility(View.VISIBLE);
                   secretServerURL.setVisibility(View.VISIBLE);
                   secretServerURLInput.setVisibility(View.VISIBLE);
                   defaultBtn.setVisibility(View.VISIBLE);
               } else {
                   _count++;
               }
               // Returning false leaves the event unconsumed, so the view's own touch handling
               // still runs.
               return false;
           }
        });

        // A face match toggle is written at once, with no check of device support.
        faceCaptureCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE).edit();
                editor.putBoolean("enable_face_match",isChecked);
                editor.commit();
            }
        });

        // Disable NFC options if NFC is not available
        DeviceSupport support = GenuineIDActivity.isDeviceSupported(this);
        // With no NFC at all, both NFC boxes are disabled and a note is shown, but their checked
        // state stays as loaded from preferences.
        if (support == DeviceSupport.NO_NFC) {
            enableNFCPassportCheckBox.setEnabled(false);
            enableNFCIDDLCheckBox.setEnabled(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(this.getString(R.string.note))
                    .setMessage(this.getString(R.string.no_nfc))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // The button only dismisses the dialog.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
            builder.create().show();
        }

        // This is a second support query. Its setChecked calls run before the NFC listeners are
        // attached, so the boxes show unchecked while the stored flags keep their values.
        if (GenuineIDActivity.isDeviceSupported(this) == DeviceSupport.NFC_NOT_ENABLED) {
            enableNFCPassportCheckBox.setChecked(false);
            enableNFCIDDLCheckBox.setChecked(false);
        }

        enableNFCPassportCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Check if nfc is enabled if enabling
                if (isChecked && GenuineIDActivity.isDeviceSupported(SettingsActivity.this) == DeviceSupport.NFC_NOT_ENABLED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder
                            .setTitle(SettingsActivity.this.getString(R.string.note))
                            .setMessage(SettingsActivity.this.getString(R.string.nfc_not_enabled))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    builder.create().show();
                    // CompoundButton does not call this listener again for a setChecked made inside
                    // it, so a refused enable stores nothing and enable_nfc_passport keeps its value.
                    enableNFCPassportCheckBox.setChecked(false);
                } else {
                    // Reached on every uncheck, and on a check whenever the support state is
                    // anything other than NFC_NOT_ENABLED.
                    SharedPreferences.Editor editor = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE).edit();
                    Log.d("Settings", "set enable nfc (passport) to: " + isChecked);
                    editor.putBoolean("enable_nfc_passport",isChecked);
                    editor.commit();
                }
            }
        });

        enableNFCIDDLCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Check if nfc is enabled if enabling
                if (isChecked && GenuineIDActivity.isDeviceSupported(SettingsActivity.this) == DeviceSupport.NFC_NOT_ENABLED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder
                            .setTitle(SettingsActivity.this.getString(R.string.note))
                            .setMessage(SettingsActivity.this.getString(R.string.nfc_not_enabled))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    builder.create().show();
                    // Not broadcast again from inside this listener, so enable_nfc_iddl keeps its
                    // value.
                    enableNFCIDDLCheckBox.setChecked(false);
                } else {
                    // Same rule as the passport box, stored under enable_nfc_iddl.
                    SharedPreferences.Editor editor = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE).edit();
                    Log.d("Settings", "set enable nfc (id / dl) to: " + isChecked);
                    editor.putBoolean("enable_nfc_iddl",isChecked);
                    editor.commit();
                }
            }
        });

        // This box can only be toggled after the touch reveal; each change is written at once.
        flashLightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE).edit();
                editor.putBoolean("enable_flash_light",isChecked);
                editor.commit();
            }
        });

        enableVideoCaptureCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Support is checked again at toggle time. Because the condition also needs
                // isChecked, unchecking is always stored.
                int version = Build.VERSION.SDK_INT;
                boolean cameraLevelOK = checkCameraLevel();

                if ((version < Build.VERSION_CODES.O || !cameraLevelOK) && isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder
                            .setTitle(SettingsActivity.this.getString(R.string.note))
                            .setMessage(SettingsActivity.this.getString(R.string.video_not_enabled))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    builder.create().show();
                    // Not broadcast again from inside this listener, so enable_video_capture keeps
                    // its value; the capture applies the same check.
                    enableVideoCaptureCheckBox.setChecked(false);
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE).edit();
                    editor.putBoolean("enable_video_capture",isChecked);
                    editor.commit();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A 20 ms vibration serves as click feedback.
                Vibrator v2 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v2.vibrate(20);
                // An edited server address sends the user to LoginActivity; otherwise the flow
                // continues to CameraMethodActivity. The settings screen finishes in both cases.
                if (_changed) {
                    Intent i = new Intent(SettingsActivity.this, LoginActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    Intent i = new Intent(SettingsActivity.this, CameraMethodActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        });

        secretServerURLInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s,
                                          final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit, down to a single keystroke, commits the whole current text,
                // including an empty string.
                SharedPreferences.Editor editor = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE).edit();
                editor.putString("serverurl",s.toString());
                editor.commit();
                // Any change after setup sets the flag, even one that restores the original text.
                _changed = true;
            }
        });

        defaultBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Vibrator v2 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v2.vibrate(20);
                // setText fires the TextWatcher, which stores the default address and sets
                // _changed. The button then opens LoginActivity without checking the flag.
                secretServerURLInput.setText("https://www.idserver.example/");
                Intent i = new Intent(SettingsActivity.this, LoginActivity.class);
                startActivity(i);
                finish();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the same routing as the OK button starts the
        // next screen.
        super.onBackPressed();
        if (_changed) {
            Intent i = new Intent(SettingsActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
        } else {
            Intent i = new Intent(SettingsActivity.this, CameraMethodActivity.class);
            startActivity(i);
            finish();
        }
    }
}
