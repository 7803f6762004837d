/*
 * Shows a data-privacy consent screen whose texts depend on the device language: German when the
 * default locale's language is "de", English otherwise. The cancel button vibrates briefly and
 * closes the hosting activity without recording anything. The accept button vibrates, stores a
 * data_privacy_accepted flag in the private zalvofen.prefs preferences, launches LoginActivity and
 * then closes the hosting activity. Consent is therefore written before login starts.
 * Data.result_swip is cleared on each visibility change.
 */
package zalvofen.genuineid.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import zalvofen.genuineid.Controller.LoginActivity;
import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.R;

public class SecondFragment extends Fragment {
    static final String TAG = "SecondFragment";

    /**
     * Each text comes as a German and English pair; onCreateView puts one member of each pair into
     * its matching TextView.
     */
    String headerStr_german = "Einwilligung in die Verwendung personenbezogener Daten";
    String headerStr_english = "Consent in data usage";
    String text2_german = "Mit Nutzung dieser APP willigt der Nutzer ein, dass personenbezogene Daten durch die Example Corp" +
            " erhoben werden und auf deren Servern gespeichert werden. Die Server befinden sich in Deutschland. ";
    String text2_english = "By using this app the user consents to the collection and recording of personal data" +
            " by Example Corp. The servers of the company are located in Germany. ";
    String text3_german = "Der Nutzer willigt ferner ein, dass Example Corp diese Daten ausschließlich zur Nutzung in Verbindung mit der APP Genuine-ID verwendet. " +
            " Die Daten werden ausschließlich zu folgenden Zwecken verwendet: Die APP ermöglicht die Auswertung der Echtheit von Dokumenten. Zum Zweck der Verifizierung ist eine Speicherung der auf dem Dokument enthaltenen personenbezogenen Daten notwendig. " +
            "Die Daten werden nach erfolgtem Abgleich und Auswertung gelöscht. Im Falle von auftretenden Fehlern (Bugs) werden die Daten für die Fehlersuche und Beseitigung verwendet und nach Abschluss der Untersuchung gelöscht. Eine Weitergabe der Daten an Dritte erfolgt nicht. ";
    String text3_english = "The user further agrees to data usage only in connection with applying the app Genuine ID which uses the " +
            "data to evaluate the authenticity of documents. For the verification it is necessary to record personal data from the document. After the verification and evaluation of the document all personal data will be deleted. In case of bugs data will be used for fault finding and debugging and will be deleted afterwards. There will be no disclosure to third parties. ";
    String textData_german = "Diese Einwilligungserklärung kann ich jederzeit mit der Wirkung für die Zukunft gegenüber\u00a0" +
            "Example Corp schriftlich oder per Email widerrufen. ";
    String textData_english = "The acceptance of data use provided by the user can be revoked at any time by sending an e-mail to support@example-corp.example or a letter to ";
    String text4_german = "Kontaktdaten Widerruf:";
    String text4_english = "Contact:";

    String text8_german = "Deutschland";
    String text8_english = "Germany";

    public SecondFragment() {
        // Required empty public constructor
    }

    /**
     * Runs on every visibility change and always leaves Data.result_swip false.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Data.result_swip = false;
        Log.e(TAG,"setUserVisibleHint Data.result_swip: " + Data.result_swip);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        // Inflate the layout for this fragment
		 	View view = inflater.inflate(R.layout.fragment_second, container, false);

            // Both buttons use this font; the consent texts keep the typeface set in the layout.
            final Typeface fontOCRA = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OCRAStd.ttf");

		 	// Declining writes nothing to preferences and only finishes the activity, so
		 	// data_privacy_accepted stays unset.
		 	Button cancelButton = (Button) view.findViewById(R.id.button);

            cancelButton.setTypeface(fontOCRA);
	        cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The 20 ms vibration is touch feedback; Vibrator.vibrate needs the VIBRATE
					// permission, and getActivity() must still be attached when the click arrives.
					Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                	
                	vibrator.vibrate(20);
					
	                getActivity().finish();
	            }

	        });

			// Only the language code is compared, so every German locale, whatever its country,
			// gets the German texts, and every other language gets English.
			String language = Locale.getDefault().getLanguage();
			Log.d(TAG, "language: " + language);

		    if (!language.equals("de")) {

				((TextView) view.findViewById(R.id.headerTextView)).setText(headerStr_english);
				((TextView) view.findViewById(R.id.textView2)).setText(text2_english);
				((TextView) view.findViewById(R.id.textView3)).setText(text3_english);
				((TextView) view.findViewById(R.id.dataTextView)).setText(textData_english);
				((TextView) view.findViewById(R.id.textView4)).setText(text4_english);
				((TextView) view.findViewById(R.id.textView8)).setText(text8_english);
				Log.d(TAG, "all setuped.");

		    }
		    else {
				((TextView) view.findViewById(R.id.headerTextView)).setText(headerStr_german);
				((TextView) view.findViewById(R.id.textView2)).setText(text2_german);
				((TextView) view.findViewById(R.id.textView3)).setText(text3_german);
				((TextView) view.findViewById(R.id.dataTextView)).setText(textData_german);
				((TextView) view.findViewById(R.id.textView4)).setText(text4_german);
				((TextView) view.findViewById(R.id.textView8)).setText(text8_german);
			}

			// The accept path persists consent, opens login, then finishes, so pressing back from
			// login does not return to this screen.
			Button okButton = (Button) view.findViewById(R.id.button2);
            okButton.setTypeface(fontOCRA);
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

                    vibrator.vibrate(20);

                    // MODE_PRIVATE limits the file to this app; the same file name and key must be
                    // used wherever the consent flag is read.
                    SharedPreferences.Editor editor =
                            getActivity().getSharedPreferences("zalvofen.prefs",
                                    Context.MODE_PRIVATE).edit();
                    editor.putBoolean("data_privacy_accepted",true); //set flag to indicate privacy acceptance
                    // commit writes synchronously, so the flag is on disk before LoginActivity is
                    // started.
                    editor.commit();

                    Intent launchLogin = new Intent(getActivity(),LoginActivity.class);
                    startActivity(launchLogin);

                    getActivity().finish();
                }

            });
	        return view;
	    }

		/**
		 * Stores text under the key "msg" in a new argument bundle; arguments set this way survive
		 * recreation of the fragment, which constructor parameters would not.
		 */
		public static SecondFragment newInstance(String text) {
			SecondFragment f = new SecondFragment();

			Bundle b = new Bundle();
			b.putString("msg", text);

			f.setArguments(b);

			return f;
		}

	}
