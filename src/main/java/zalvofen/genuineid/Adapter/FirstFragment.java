package zalvofen.genuineid.Adapter;

import android.content.Context;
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

import zalvofen.genuineid.Controller.DataPrivacyActivity;
import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.R;

/**
 * First page of the data-privacy pager: says what the app does with personal data and leads on
 * to the consent page (SecondFragment). The text is chosen in German or English when the view is
 * created.
 */
public class FirstFragment extends Fragment {
    static final String TAG = "FirstFragment";

    String headerStr_german = "Datenschutz";
    String headerStr_english = "Data privacy";
    String text2_german = "Diese APP prüft die Echtheit von Ausweisdokumenten. Dazu werden Bilder des Dokuments," +
            " die Daten der maschinenlesbaren Zone und, falls vorhanden, des Chips sowie ein Bild des Gesichts aufgenommen" +
            " und zur Prüfung an einen Server gesendet. Bitte lesen Sie auf der nächsten Seite, wie diese Daten verwendet werden," +
            " und stimmen Sie zu, bevor Sie die APP nutzen.";
    String text2_english = "This app checks the authenticity of identity documents. For this it captures images of the document," +
            " the data of the machine readable zone and, where present, of the chip, as well as an image of the face," +
            " and sends them to a server for the verification. Please read on the next page how these data are used" +
            " and give your consent before using the app.";
    String button_german = "Weiter";
    String button_english = "Next";

    public FirstFragment() {
        // Required empty public constructor
    }

    /**
     * Any change of visibility clears the shared swipe flag in Data, as on the other pages.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Data.result_swip = false;
        Log.d(TAG, "setUserVisibleHint Data.result_swip: " + Data.result_swip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_first, container, false);

        final Typeface fontOCRA = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OCRAStd.ttf");

        TextView headerTextView = (TextView) view.findViewById(R.id.headerTextView);
        TextView textView2 = (TextView) view.findViewById(R.id.textView2);
        Button nextButton = (Button) view.findViewById(R.id.button);

        headerTextView.setTypeface(fontOCRA);
        nextButton.setTypeface(fontOCRA);

        // Same rule as SecondFragment: only a German locale gets German text.
        String language = Locale.getDefault().getLanguage();
        if (!language.equals("de")) {
            headerTextView.setText(headerStr_english);
            textView2.setText(text2_english);
            nextButton.setText(button_english);
        } else {
            headerTextView.setText(headerStr_german);
            textView2.setText(text2_german);
            nextButton.setText(button_german);
        }

        // Next turns to the consent page; swiping the pager does the same.
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                ((DataPrivacyActivity) getActivity()).setCurrentItem(1, true);
            }

        });
        return view;
    }

    /**
     * Arguments go in a Bundle so they are restored when the system recreates the fragment
     * through the empty constructor.
     */
    public static FirstFragment newInstance(String text) {
        FirstFragment f = new FirstFragment();

        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }
}
