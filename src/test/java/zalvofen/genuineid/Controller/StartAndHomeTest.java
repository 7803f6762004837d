/*
 * Robolectric tests that walk the first screens of the app. LoginActivity sends a user without
 * consent to DataPrivacyActivity, whose two fragments either store a consent flag in
 * zalvofen.prefs and return to login, or close. Login stores credentials and opens
 * CameraMethodActivity. The home screen starts settings, the transaction list and capture, refuses
 * capture with no network, and stores a server IP through a dialog. Each step is checked through
 * the next started activity the shadow records, the stored preferences, and the latest toast or
 * dialog.
 */
package zalvofen.genuineid.Controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import zalvofen.genuineid.Adapter.FirstFragment;
import zalvofen.genuineid.Adapter.SecondFragment;
import zalvofen.genuineid.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3: first start with the data-privacy consent, sign-in, and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("zalvofen.prefs", 0);

    @Test
    public void firstStartAsksForConsent_okStoresIt_cancelCloses() {
        // With no consent stored, LoginActivity finishes at once and starts the consent screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertTrue(login.isFinishing());
        assertEquals(DataPrivacyActivity.class.getName(), next.getComponent().getClassName());

        DataPrivacyActivity privacy = Robolectric.buildActivity(DataPrivacyActivity.class, next).setup().get();
        assertTrue(privacy.viewPager.getAdapter() instanceof CustomPagerAdapter);
        assertEquals(0, privacy.viewPager.getCurrentItem());
        // The first page's button must move the pager to page 1. Fragments are looked up by type
        // among those the fragment manager holds.
        fragment(privacy, FirstFragment.class).getView().findViewById(R.id.button).performClick();
        assertEquals(1, privacy.viewPager.getCurrentItem());

        View consent = fragment(privacy, SecondFragment.class).getView();
        // button2 on the second page accepts: the flag is stored, the screen finishes, and login
        // is opened again.
        consent.findViewById(R.id.button2).performClick();
        assertTrue(prefs.getBoolean("data_privacy_accepted", false));
        assertTrue(privacy.isFinishing());
        next = shadowOf(privacy).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Once consent is stored, login stays open, starts nothing, and shows the username field.
        login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.username) instanceof EditText);

        // Cancel on a fresh consent screen closes it without consent and without opening anything.
        prefs.edit().clear().commit();
        // Opened directly because the preferences were just cleared, so nothing from the accepted
        // consent above carries over.
        privacy = Robolectric.buildActivity(DataPrivacyActivity.class).setup().get();
        // On the second page, the view with id button is the one that cancels, not button2.
        fragment(privacy, SecondFragment.class).getView().findViewById(R.id.button).performClick();
        assertTrue(privacy.isFinishing());
        assertNull(shadowOf(privacy).getNextStartedActivity());
        assertFalse(prefs.contains("data_privacy_accepted"));
    }

    @Test
    public void signInStoresCredentials_emptyFieldStays() {
        // Consent is stored first so that login does not redirect to the consent screen.
        prefs.edit().putBoolean("data_privacy_accepted", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("anna");
        // With the password still empty, submit shows the credentials_invalid toast, stays on
        // login and stores nothing.
        login.findViewById(R.id.submittbutton).performClick();
        assertEquals(app.getString(R.string.credentials_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs.contains("zalvofen.username"));

        ((EditText) login.findViewById(R.id.password)).setText("secret");
        // With both fields filled, the values go under the same zalvofen.username and zalvofen.pwd
        // keys that ResultActivityTest seeds, and home opens.
        login.findViewById(R.id.submittbutton).performClick();
        assertEquals("anna", prefs.getString("zalvofen.username", null));
        assertEquals("secret", prefs.getString("zalvofen.pwd", null));
        assertTrue(login.isFinishing());
        assertEquals(CameraMethodActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeOpensSettingsListCapture_refusesCaptureOffline_storesValidServerIp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraMethodActivity home = Robolectric.buildActivity(CameraMethodActivity.class).setup().get();
        assertFalse(home.isFinishing());
        Button capture = home.findViewById(R.id.camera2);
        for (int id : new int[] {R.id.camera2, R.id.btn_transaction_list, R.id.serverIPBtn}) {
            // Each main button's typeface must be a different object from a plain Button's
            // default, which shows that a custom typeface was set.
            assertNotSame(new Button(home).getTypeface(), ((Button) home.findViewById(id)).getTypeface());
        }

        // Each click's start is taken off the shadow's queue before the next click, so the three
        // checks stay in step.
        home.findViewById(R.id.showSettings).performClick();
        assertStarted(home, SettingsActivity.class);
        home.findViewById(R.id.btn_transaction_list).performClick();
        assertStarted(home, TransactionListActivity.class);
        capture.performClick();
        assertStarted(home, CaptureActivity.class);

        // With a null active network, a capture click must start nothing and show the
        // server_not_reachable toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        capture.performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.server_not_reachable), ShadowToast.getTextOfLatestToast());
        // Reset so that the checks below see only toasts raised by the IP dialog.
        ShadowToast.reset();

        // The server IP lives in its own preferences file, separate from zalvofen.prefs.
        SharedPreferences ipPrefs = app.getSharedPreferences("talretor_genuine_id_prefs", 0);
        ipPrefs.edit().putString("talretor_genuine_id_server_ip", "localhost").commit();
        // A valid dotted quad replaces the stored localhost and shows no toast.
        enterServerIp(home, "127.0.0.1");
        assertEquals("127.0.0.1", ipPrefs.getString("talretor_genuine_id_server_ip", null));
        assertNull(ShadowToast.getTextOfLatestToast());
        for (String wrong : new String[] {"127.0.0", "127.0.0.256", "a.b.c.d"}) {
            enterServerIp(home, wrong);
            assertEquals("127.0.0.1", ipPrefs.getString("talretor_genuine_id_server_ip", null));
            assertEquals("Wrong syntax, using old value. :/", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private static void enterServerIp(CameraMethodActivity home, String ip) {
        home.findViewById(R.id.serverIPBtn).performClick();
        // Uses the newest dialog, and finds its EditText by walking the decor view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(dialog.getWindow().getDecorView()).setText(ip);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets work posted by the OK click happen before the caller checks
        // preferences and toasts.
        ShadowLooper.idleMainLooper();
    }

    private static EditText findEdit(View view) {
        // Depth-first search that returns the first EditText it meets, or null when the tree holds
        // none.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEdit(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void assertStarted(android.app.Activity from, Class<?> expected) {
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static Fragment fragment(DataPrivacyActivity activity, Class<? extends Fragment> type) {
        // Returns the first fragment of the given type that the manager holds, and throws
        // AssertionError naming the type when there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
