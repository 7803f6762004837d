package zalvofen.genuineid.Controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import zalvofen.genuineid.R;

/**
 * Launcher. Until the data-privacy consent is stored it hands over to DataPrivacyActivity, whose
 * OK comes back here and whose Cancel closes the app. Then it asks for the user name and password
 * the server calls use, stores them and opens the start screen.
 */
public class LoginActivity extends Activity {

    private EditText usernameEditText, passwordEditText;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE);
        // Finishing here leaves nothing behind the consent screen, so its Cancel closes the app.
        if (!prefs.getBoolean("data_privacy_accepted", false)) {
            Intent intent = new Intent(LoginActivity.this, DataPrivacyActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        usernameEditText = (EditText) findViewById(R.id.username);
        passwordEditText = (EditText) findViewById(R.id.password);
        submitButton = (Button) findViewById(R.id.submittbutton);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/OCRAStd.ttf");
        submitButton.setTypeface(typeface);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                String username = usernameEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString();

                // Both are needed for the Basic authentication of every server call.
                if (username.isEmpty() || password.isEmpty()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.credentials_invalid),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                SharedPreferences.Editor editor = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE).edit();
                editor.putString("zalvofen.username", username);
                editor.putString("zalvofen.pwd", password);
                // commit writes synchronously, so the start screen reads the new values.
                editor.commit();

                Intent intent = new Intent(LoginActivity.this, CameraMethodActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
