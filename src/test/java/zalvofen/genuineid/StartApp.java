/*
 * Drives the app under Robolectric from system properties and prints each screen it reaches. It
 * seeds the preferences, launches the named activity or the app's launcher activity, then replays
 * the input steps through act and find. After the launch and after each step, settle runs the main
 * looper; if an activity was started it is opened, otherwise print dumps the views, any showing
 * dialog and the latest toast. The field current is the state they share: open replaces it, and
 * every other method reads it.
 */
package zalvofen.genuineid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraMetadata;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talretor.mobile.capture.CaptureDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would and prints what each screen shows.
 * Run: mvn test -Dtest=StartApp [-Dactivity=Controller.SettingsActivity] [-Dinput="type:username=me;click:submittbutton"]
 * -Dprefs="key=value,..." seeds zalvofen.prefs first (true/false are stored as booleans).
 * Input steps: click:ID, longclick:ID, type:ID=TEXT, dialog:positive|negative|neutral, back, wait:MS.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The activity that steps act on and print shows; only open assigns it, including when settle
     * follows a newly started activity.
     */
    private Activity current;

    @Test
    public void start() throws Exception {
        // The host device: cameras (camera2 level FULL, Camera1 back and front), flash, mounted storage.
        CaptureDriver.deviceFacts(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // Makes the shadow package manager report a camera feature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        String prefs = System.getProperty("prefs", "");
        android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("zalvofen.prefs", 0).edit();
        // Each pair is split at its first '=', so "a=1,b=true,c=x=y" stores string a "1", boolean
        // b true and string c "x=y". Pairs without '=' are skipped, so an empty property writes
        // nothing.
        for (String pair : prefs.split(",")) {
            if (!pair.contains("=")) continue;
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) editor.putBoolean(key, Boolean.parseBoolean(value));
            else editor.putString(key, value);
        }
        // commit writes synchronously, so the values are stored before the first activity is
        // created.
        editor.commit();

        Intent intent;
        String name = System.getProperty("activity", "");
        // With no activity named, the first launcher activity of the app's own package is used;
        // get(0) throws if there is none.
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            intent = main.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        } else {
            // ".Main", "Main" and "Controller.SettingsActivity" all get the app package prefixed,
            // for example "zalvofen.genuineid.Main"; any other dotted name is used as a full class
            // name.
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    name.startsWith(".") || !name.contains(".") || name.startsWith("Controller.")
                            ? "zalvofen.genuineid." + name.replaceFirst("^\\.", "") : name);
        }
        open(intent);
        // Empty steps are skipped, so a trailing ';' is harmless. A screen is printed only when
        // settle did not open a new activity, because open prints that one itself.
        for (String step : System.getProperty("input", "").split(";")) {
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            act(step.trim());
            if (!settle()) print();
        }
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so its views exist before
        // settle and print.
        current = Robolectric.buildActivity(cls, intent).setup().get();
        if (!settle()) print();
    }

    private void act(String step) {
        // Steps without ':' such as "back" get an empty arg. For "type:username=me" the verb is
        // "type", the view id is "username" and the text is "me".
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (verb) {
            case "click": find(arg).performClick(); break;
            case "longclick": find(arg).performLongClick(); break;
            case "type": ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1)); break;
            case "back": current.onBackPressed(); break;
            case "wait":
                // The real sleep lets background threads run. The looper is then advanced by the
                // same number of milliseconds, so delayed posts due in that time run.
                sleep(Long.parseLong(arg));
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Long.parseLong(arg)));
                break;
            case "dialog":
                // Any arg other than "positive" or "negative" selects the neutral button. If the
                // latest dialog is not an AlertDialog, the step does nothing.
                int which = arg.equals("positive") ? android.content.DialogInterface.BUTTON_POSITIVE
                        : arg.equals("negative") ? android.content.DialogInterface.BUTTON_NEGATIVE
                        : android.content.DialogInterface.BUTTON_NEUTRAL;
                if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(which).performClick();
                break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private View find(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getIdentifier returns 0 when no id has that name, so the android package is tried next.
        // A showing dialog is searched before the activity, so its view wins when both have the
        // id.
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        if (id == 0) id = current.getResources().getIdentifier(idName, "id", "android");
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) view = current.findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName + " on " + current.getClass().getSimpleName());
        return view;
    }

    /** Lets the main looper and the app's background work run, then follows (and prints) a newly started activity. */
    private boolean settle() throws Exception {
        // Twenty rounds of idling plus a 50 ms sleep give background work about one second to post
        // results, and each idle runs what was posted. The final idle runs what arrived during the
        // last sleep.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            sleep(50);
        }
        ShadowLooper.idleMainLooper();
        // Only a started activity with an explicit component is followed. open calls settle again,
        // so a chain of started activities is followed to its end.
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("== started " + next.getComponent().getShortClassName());
            open(next);
            return true;
        }
        return false;
    }

    private void print() {
        System.out.println("== screen: " + current.getClass().getSimpleName() + (current.isFinishing() ? " (finishing)" : ""));
        dump(current.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog:");
            dump(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
    }

    private void dump(View view, String indent) {
        // Returning here also skips every child, so nothing inside a hidden group is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id have a non-positive id and get an empty name.
        String id = view.getId() > 0 ? idName(view) : "";
        String line = null;
        // Order matters: EditText is tested before TextView, and CompoundButton before Button,
        // because each is a subclass of the later type.
        if (view instanceof EditText) {
            line = "[edit " + id + "] " + ((EditText) view).getText() + (((EditText) view).getHint() != null ? " (hint: " + ((EditText) view).getHint() + ")" : "");
        } else if (view instanceof CompoundButton) {
            line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) view).getText() + " (" + id + ")";
        } else if (view instanceof Button) {
            line = "[button " + id + "] " + ((Button) view).getText();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = (view.isClickable() ? "[" + id + "] " : "") + ((TextView) view).getText();
        } else if (view instanceof ImageView && (view.isClickable() || !id.isEmpty())) {
            line = "[image " + id + "]";
        } else if (view.isClickable() && !id.isEmpty() && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
            line = "[" + id + "]";
        }
        // Newlines are flattened so each view prints as one line. Children use the same indent, so
        // the tree prints as a flat list.
        if (line != null) System.out.println(indent + line.replace('\n', ' '));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private String idName(View view) {
        try {
            // Ids with no resource entry make getResourceEntryName throw, and those views print
            // with an empty name.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }
}
