/*
 * Shows a header string and a body string from the fragment arguments as two plain text lines in a
 * table. When there are no arguments, it shows one "No results found." line in the OCR-A font
 * instead. Like the other result fragments, it clears Data.result_swip on every visibility change.
 */
package zalvofen.genuineid.Adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.R;

public class ResultXmlFragment extends Fragment {

    private static final String TAG = "ResultXmlFragment";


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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = (RelativeLayout) inflater.inflate(
                R.layout.fragment_result_xml, container, false);

        // Only the empty-result message uses this font; the header and body lines keep the default
        // typeface.
        final Typeface fontOCRA = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OCRAStd.ttf");

        if (getArguments() != null) {

            String header_xml = getArguments().getString("header");
            String body_xml = getArguments().getString("body");
            TableLayout tableLayout = (TableLayout) view.findViewById(R.id.resultXmlTableLayout);

            // The body appears only together with a non-empty header; with arguments but a missing
            // or empty header, the table stays empty.
            if (header_xml != null && !header_xml.equals("")) {
                TextView header_tv = new TextView(getActivity());

                TextView body_tv = new TextView(getActivity());

                header_tv.setText(header_xml);
                body_tv.setText(body_xml);

                tableLayout.addView(header_tv);
                tableLayout.addView(body_tv);
            }

        }
        else {

            // With no arguments at all, one message line takes the place of the header and body.
            TableLayout tableLayout = (TableLayout) view.findViewById(R.id.resultXmlTableLayout);

            TextView tview = new TextView(getActivity());

            tview.setText("No results found.");
            tview.setTypeface(fontOCRA);

            tableLayout.addView(tview);

        }

        return view;
    }

}
