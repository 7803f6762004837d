/*
 * Shows results as a table of label-over-value rows built from two parallel string arrays in the
 * arguments: "name" holds the labels and "value" holds the values. onCreateView inflates the
 * layout and adds one row per label; with no argument bundle it shows a single "No results found."
 * row instead. Any visibility hint from the pager sets the shared Data.result_swip flag to false.
 */
package zalvofen.genuineid.Adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.R;

public class ResultMrzFragment  extends Fragment{
    private static final String TAG = "ResultMrzFragment";

    /**
     * Clears the shared flag on both visible and hidden hints, not only when the fragment becomes
     * visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Data.result_swip = false;
        Log.i(TAG, "setUserVisibleHint Data.result_swip: " + Data.result_swip);
    }
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View viewHierarchy = null;
        // The cast requires the layout's root to be a RelativeLayout, or inflation here ends in a
        // ClassCastException.
        viewHierarchy = (RelativeLayout) inflater.inflate(R.layout.fragment_mrz_results, container, false);

        Typeface OCRAStd = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OCRAStd.ttf");

        if(getArguments() != null) {
            String[] fields = getArguments().getStringArray("name");
            String[] values = getArguments().getStringArray("value");
            TableLayout mrzTableLayout = (TableLayout) viewHierarchy.findViewById(R.id.mrzTableLayout);

            // Nothing is added when either array is missing or empty. The table then stays blank,
            // without the "No results found." text, which only the no-arguments branch shows. The
            // loop runs over the labels and reads values at the same index, so values needs at
            // least as many entries.
            if(fields != null && values != null) {
                if(values.length > 0 && fields.length > 0) {
                    for (int i = 0; i < fields.length; i++) {
                        TableRow row = new TableRow(getActivity());
                        row.setBackgroundResource(R.drawable.top_bottom_border);
                        // Row padding, column padding and the 1000 widths are raw pixels, not
                        // density units, so they take up less space on denser screens.
                        row.setPadding(10,30,10,30);
                        TextView textView = new TextView(getActivity());
                        textView.setText(fields[i]);
                        TextView textView2 = new TextView(getActivity());
                        // The text "null" is shown as an empty value.
                        if(values[i].equals("null")) {
                            textView2.setText("");
                        } else {
                            textView2.setText(values[i]);
                        }
                        textView.setTextSize(11);
                        textView.setPadding(0, 0, 0, 10);
                        textView2.setTextSize(16);
                        textView2.setSingleLine(false);
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setTextColor(Color.parseColor("#002244"));
                        textView2.setTextColor(Color.parseColor("#002244"));
                        textView2.setSingleLine(false);
                        // The value uses the asset typeface loaded once before the loop; the label
                        // uses the default typeface in bold.
                        textView2.setTypeface(OCRAStd);
                        textView2.setWidth(1000);
                        textView2.setMaxWidth(1000);
                        LinearLayout linearLayoutLayout = new LinearLayout(getActivity());
                        linearLayoutLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayoutLayout.setPadding(25, 25, 25, 25);

                        linearLayoutLayout.addView(textView);
                        linearLayoutLayout.addView(textView2);
                        row.addView(linearLayoutLayout);
                        mrzTableLayout.addView(row);
                    }
                }
            }
        }
        else
        {
            // With no argument bundle, a single message row replaces the results.
            TableLayout mrzTableLayout = (TableLayout) viewHierarchy.findViewById(R.id.mrzTableLayout);

            LinearLayout row = new LinearLayout(getActivity());

            TextView myText = new TextView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(50,50,50,50);

            myText.setText("No results found.");
            myText.setTextColor(Color.parseColor("#002244"));
            myText.setTextSize(18);
            row.addView(myText, params);
            mrzTableLayout.addView(row);
        }

        return viewHierarchy;
    }
}
