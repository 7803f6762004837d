/*
 * Robolectric tests for SettingsActivity and for GenuineIDActivity.isDeviceSupported, run on a
 * device shaped by device(). device() declares camera, flash and NFC features, adds camera 0 with
 * a given hardware level and pixel array size, and turns NFC on or off. Tests open the settings
 * screen, click its check boxes and buttons, and then check what landed in zalvofen.prefs, which
 * dialog message was shown, and which activity was started when the screen finished.
 */
package zalvofen.genuineid.Controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talretor.mobile.capture.configuration.DeviceSupport;
import com.talretor.mobile.capture.controller.GenuineIDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import zalvofen.genuineid.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the settings screen, and the device checks and hidden options it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the settings screen writes to; tests seed it directly and read
     * back what the screen stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("zalvofen.prefs", 0);

    /** A device with flash, a back camera of the given level and sensor size, and NFC switched on or off. */
    private void device(int level, int width, int height, boolean nfcOn) {
        // The features are declared before any check reads the package manager. Without
        // FEATURE_CAMERA_FLASH, isDeviceSupported answers NO_FLASH, as the first assertion of
        // deviceSupportFollowsTheDevice shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The hardware level and pixel array size decide the result of the support check and the
        // video box. A size of 1280x720 is refused as NO_RESOLUTION, while 1920x1080 passes.
        shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadowOf(camera).set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(width, height));
        // The camera id is always 0, and deviceSupportFollowsTheDevice removes camera 0 before
        // calling device() a second time.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
        // The NFC check boxes and isDeviceSupported both follow this on or off switch.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn);
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static boolean checked(SettingsActivity s, int id) {
        return ((CheckBox) s.findViewById(id)).isChecked();
    }

    /**
     * Finishing is asserted first. The started intent is then taken off the shadow's queue, so
     * each call sees the next start in order.
     */
    private static String started(SettingsActivity s) {
        assertTrue(s.isFinishing());
        return shadowOf(s).getNextStartedActivity().getComponent().getClassName();
    }

    private static String dialogMessage() {
        // Reads the message of the newest dialog only, so the result reflects the last refusal or
        // notice shown.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void changesFromTheHomeScreenSurviveReopening() {
        device(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 4000, 3000, true);
        CameraMethodActivity home = Robolectric.buildActivity(CameraMethodActivity.class).setup().get();
        home.findViewById(R.id.showSettings).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Settings is opened with the exact intent the home screen's button started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The defaults on empty preferences are face capture, NFC passport and video ticked, and
        // the NFCIDDL and flash boxes unticked.
        assertTrue(checked(settings, R.id.enableFaceCaptureCheckBox));
        assertTrue(checked(settings, R.id.enableNFCPassportCheckBox));
        assertFalse(checked(settings, R.id.enableNFCIDDLCheckBox));
        assertTrue(checked(settings, R.id.enableVideoCaptureCheckBox));
        assertFalse(checked(settings, R.id.enableFlashCheckBox));

        // Each click flips its box, and OK must keep all four changes and return to
        // CameraMethodActivity.
        settings.findViewById(R.id.enableFaceCaptureCheckBox).performClick();
        settings.findViewById(R.id.enableNFCPassportCheckBox).performClick();
        settings.findViewById(R.id.enableNFCIDDLCheckBox).performClick();
        settings.findViewById(R.id.enableVideoCaptureCheckBox).performClick();
        settings.findViewById(R.id.settingsOkButton).performClick();
        assertEquals(CameraMethodActivity.class.getName(), started(settings));

        // A fresh screen shows the stored values. The face capture box is saved under
        // enable_face_match and the NFCIDDL box under enable_nfc_iddl.
        settings = open();
        assertFalse(checked(settings, R.id.enableFaceCaptureCheckBox));
        assertFalse(checked(settings, R.id.enableNFCPassportCheckBox));
        assertTrue(checked(settings, R.id.enableNFCIDDLCheckBox));
        assertFalse(checked(settings, R.id.enableVideoCaptureCheckBox));
        assertFalse(prefs.getBoolean("enable_face_match", true));
        assertTrue(prefs.getBoolean("enable_nfc_iddl", false));
    }

    @Test
    public void deviceSupportFollowsTheDevice() {
        // Before device() runs, no flash feature is declared, so the answer is NO_FLASH.
        assertEquals(DeviceSupport.NO_FLASH, GenuineIDActivity.isDeviceSupported(app));
        device(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 1280, 720, true);
        // 1280x720 is refused here and 1920x1080 is accepted below, so the size bound lies between
        // the two.
        assertEquals(DeviceSupport.NO_RESOLUTION, GenuineIDActivity.isDeviceSupported(app));
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        device(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 1920, 1080, true);
        assertEquals(DeviceSupport.OK, GenuineIDActivity.isDeviceSupported(app));
        // With the camera and resolution fine, NFC switched off gives NFC_NOT_ENABLED, and NFC
        // hardware missing altogether gives NO_NFC.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        assertEquals(DeviceSupport.NFC_NOT_ENABLED, GenuineIDActivity.isDeviceSupported(app));
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals(DeviceSupport.NO_NFC, GenuineIDActivity.isDeviceSupported(app));
    }

    @Test
    public void nfcAndVideoBoxesFollowTheDevice() {
        // A LEGACY camera level with NFC off means both the NFC boxes and the video box must
        // refuse ticks.
        device(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, 4000, 3000, false);
        // Seeded before the screen opens, so the screen starts from a stored tick that it must not
        // show.
        prefs.edit().putBoolean("enable_nfc_iddl", true).commit();
        SettingsActivity settings = open();
        // NFC switched off: both boxes shown unticked and a tick refused; the stored values stay.
        assertFalse(checked(settings, R.id.enableNFCPassportCheckBox));
        assertFalse(checked(settings, R.id.enableNFCIDDLCheckBox));
        assertTrue(prefs.getBoolean("enable_nfc_iddl", false));
        settings.findViewById(R.id.enableNFCIDDLCheckBox).performClick();
        // The refusal appears as a dialog with the nfc_not_enabled text.
        assertEquals(app.getString(R.string.nfc_not_enabled), dialogMessage());
        assertFalse(checked(settings, R.id.enableNFCIDDLCheckBox));
        assertTrue(prefs.getBoolean("enable_nfc_iddl", false));
        // A LEGACY camera: video shown unticked and a tick refused.
        assertFalse(checked(settings, R.id.enableVideoCaptureCheckBox));
        settings.findViewById(R.id.enableVideoCaptureCheckBox).performClick();
        assertEquals(app.getString(R.string.video_not_enabled), dialogMessage());
        assertFalse(checked(settings, R.id.enableVideoCaptureCheckBox));
        // The refused tick writes nothing, so the key is still absent.
        assertFalse(prefs.contains("enable_video_capture"));

        // No NFC at all: the boxes are disabled and the user is told.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        settings = open();
        assertFalse(settings.findViewById(R.id.enableNFCPassportCheckBox).isEnabled());
        assertFalse(settings.findViewById(R.id.enableNFCIDDLCheckBox).isEnabled());
        // The no_nfc dialog appears as the screen opens, without any click.
        assertEquals(app.getString(R.string.no_nfc), dialogMessage());
    }

    @Test
    public void hiddenOptionsAndWhereOkBackAndDefaultLead() {
        device(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 4000, 3000, true);
        // A stored server URL, which the hidden URL field must show once it is revealed.
        prefs.edit().putString("serverurl", "http://127.0.0.1:8765/").commit();
        SettingsActivity settings = open();
        View root = settings.findViewById(R.id.activity_settings);
        // These four controls start hidden.
        int[] hidden = {R.id.enableFlashCheckBox, R.id.settingsSecretURL, R.id.settingsSecretURLInput, R.id.settingsDefaultButton};
        // Each round checks that the controls are still GONE before the next tap. After ten taps
        // they are still hidden, and only the eleventh reveals them.
        for (int i = 0; i < 11; i++) {
            for (int id : hidden) assertEquals(View.GONE, settings.findViewById(id).getVisibility());
            // A single ACTION_DOWN at point 1,1 on the root layout counts as one tap; no ACTION_UP
            // is sent.
            root.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        for (int id : hidden) assertEquals(View.VISIBLE, settings.findViewById(id).getVisibility());
        EditText url = settings.findViewById(R.id.settingsSecretURLInput);
        assertEquals("http://127.0.0.1:8765/", url.getText().toString());
        // The flash box is stored at once under enable_flash_light, before OK or back is pressed.
        settings.findViewById(R.id.enableFlashCheckBox).performClick();
        assertTrue(prefs.getBoolean("enable_flash_light", false));
        // Back leads to CameraMethodActivity, just as OK did after the box changes in the first
        // test.
        settings.onBackPressed();
        assertEquals(CameraMethodActivity.class.getName(), started(settings));

        settings = open();
        ((EditText) settings.findViewById(R.id.settingsSecretURLInput)).setText("http://127.0.0.1:9000/");
        assertEquals("http://127.0.0.1:9000/", prefs.getString("serverurl", null));
        // After the URL has changed, OK leads to LoginActivity instead of CameraMethodActivity.
        settings.findViewById(R.id.settingsOkButton).performClick();
        assertEquals(LoginActivity.class.getName(), started(settings));

        settings = open();
        // Default writes the built-in server URL and, like a URL change, leads to LoginActivity.
        settings.findViewById(R.id.settingsDefaultButton).performClick();
        assertEquals("https://www.idserver.example/", prefs.getString("serverurl", null));
        assertEquals(LoginActivity.class.getName(), started(settings));
    }
}
