/*
 * Fills a security-result table with one row per check, using parallel string arrays from the
 * fragment arguments. onCreateView inflates the layout, then adds one row for each entry of the
 * "name" array and then one row for each entry of the "rfidName" array. Each row shows an id
 * label, a bold name, a wrapped message and a status glyph from an icon font; the glyph and its
 * colour follow the matching verified value. Without arguments it shows a single "No results
 * found." line instead. It clears the shared Data.result_swip flag on every visibility change, as
 * the other result and consent fragments also do.
 */
package zalvofen.genuineid.Adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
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

public class ResultSecurityFragment extends Fragment {



    private static final String TAG = "ResultSecurityFragment";


    /**
     * The framework calls this whenever the visibility hint changes, shown or hidden, and
     * Data.result_swip ends up false whatever isVisibleToUser is.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Data.result_swip = false;
        Log.i(TAG,"setUserVisibleHint Data.result_swip: " + Data.result_swip);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the root of fragment_security_result to be a RelativeLayout; any other
        // root type throws ClassCastException here.
        View view = (RelativeLayout) inflater.inflate(
                R.layout.fragment_security_result, container, false);

        Typeface.createFromAsset(getActivity().getAssets(), "fonts/OCRAStd.ttf");
        // Loaded once per view creation and reused for the status glyph of every row built below.
        final Typeface fontAwesome = Typeface.createFromAsset(getActivity().getAssets(),"fonts/fontawesome-webfont_old.ttf");

        // Arguments decide between building result rows and showing the empty-result message; a
        // bundle without the expected arrays still takes this branch and may add no rows.
        if (getArguments() != null) {

            // The arrays are parallel: entry i of id, msgs and verified belongs to name[i], so
            // each must be at least as long as name.
            String[] id = getArguments().getStringArray("contentId");
            String[] name = getArguments().getStringArray("name");
            String[] msgs = getArguments().getStringArray("msgs");
            String[] values  = getArguments().getStringArray("value");
            String[] verified  = getArguments().getStringArray("verified");
            String[] rfid_name  = getArguments().getStringArray("rfidName");
            String[] rfid_verified  = getArguments().getStringArray("rfidVerified");

            TableLayout tableLayout = (TableLayout) view.findViewById(R.id.securitylayouts);

            // Both name and value must be non-empty for any security row to be added; if either is
            // missing, this loop is skipped and only RFID rows can appear.
            if (name != null && values!=null && values.length > 0 && name.length > 0) {

                Log.d("Security","security fields: " + name.length);

                for (int i = 0; i < name.length; i++) {


                    TableRow row = new TableRow(getActivity());
                    row.setBackgroundResource(R.drawable.top_bottom_border);
                    row.setPadding(0,20,0,20);

                    TextView tview_name = new TextView(getActivity());
                    tview_name.setText(name[i].trim());

                    TextView tview_msg = new TextView(getActivity());

                    TextView tview_id = new TextView(getActivity());

                    // The literal text "null" marks an entry without a message, and then both the
                    // message and the id label stay empty; a real message also fills the id label
                    // from id[i].
                    if (msgs[i].equals("null")) {

                        tview_msg.setText("");

                    }
                    else {
                        Log.d("security", "sec header: " + name[i].trim());
                        Log.d("Security", "security: " + msgs[i].trim());

                        tview_msg.setText(msgs[i].trim());

                        tview_id.setText(id[i].trim());

                    }

                    tview_id.setTextSize(9);
                    tview_name.setTextColor(Color.parseColor("#002244"));
                    tview_name.setTextSize(16);

                    tview_msg.setTextSize(12);

                    tview_id.setTextColor(Color.parseColor("#002244"));
                    tview_name.setTypeface(null, Typeface.BOLD);
                    tview_msg.setSingleLine(false);

                    tview_msg.setTextColor(Color.parseColor("#002244"));
                    row.getWidth();

                    int iWidth;
                    // The physical screen width, including any system bars, limits how wide the
                    // message may grow.
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();

                    display.getRealSize(size);
                    iWidth = size.x;

                    // Leaves 190 px for the glyph and its margins; on a screen 1080 px wide, a
                    // message wraps at 890 px.
                    tview_msg.setMaxWidth(iWidth - 190);

                    LinearLayout ll_content = new LinearLayout(getActivity());
                    // ll places the status glyph and the text column side by side, while
                    // ll_content stacks id, name and message vertically.
                    LinearLayout ll = new LinearLayout(getActivity());
                    ll.setOrientation(LinearLayout.HORIZONTAL);

                    // A fixed 80 px square that holds one icon-font glyph, offset from the row
                    // edge by the margins set just below.
                    final TextView tView = new TextView(getActivity());
                    tView.setWidth(80);
                    tView.setHeight(80);
                    tView.setPadding(8, 8, 8, 8);

                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llp.setMargins(50, 50, 20, 8);
                    tView.setLayoutParams(llp);

                    ll.addView(tView);

                    ll_content.setPadding(25, 15, 25, 15);
                    ll_content.setOrientation(LinearLayout.VERTICAL);

                    ll_content.addView(tview_id);
                    ll_content.addView(tview_name);
                    ll_content.addView(tview_msg);

                    ll.addView(ll_content);
                    tView.setTypeface(fontAwesome);
                    tView.setTextSize(10);

                    // verified[i] must be an integer string or parseInt throws
                    // NumberFormatException; -1, 0 and 1 each select their own glyph and colour,
                    // and any other number leaves the glyph empty.
                    if (Integer.parseInt(verified[i]) == -1) {
                        tView.setText("\uf00d");
                        tView.setTextColor(Color.parseColor("#c32200"));
                    }
                    else if(Integer.parseInt(verified[i]) == 0) {
                        tView.setText("\uf10c");
                        tView.setTextColor(Color.parseColor("#c39a00"));
                    }
                    else if(Integer.parseInt(verified[i]) == 1) {
                        tView.setText("\uf00c");
                        tView.setTextColor(Color.parseColor("#64b200"));
                    }

                    row.addView(ll);

                    // Rows are appended in array order, so the table order matches the order of
                    // the name array.
                    tableLayout.addView(row);
                }


            }

            // RFID rows are checked separately and appended after the security rows, so they
            // appear even when the security arrays are missing.
            if (rfid_name != null && rfid_name.length > 0){

                // rfid_verified is indexed in step with rfid_name and must be at least as long.
                for (int i = 0; i < rfid_name.length; i++) {


                    TableRow row = new TableRow(getActivity());
                    row.setBackgroundResource(R.drawable.top_bottom_border);
                    row.setPadding(0,20,0,20);

                    TextView tview_name = new TextView(getActivity());

                    tview_name.setText(rfid_name[i].trim());

                    TextView tview_msg = new TextView(getActivity());

                    TextView tview_id = new TextView(getActivity());


                        // RFID rows carry no id or message text; only the name and the status
                        // glyph change from row to row.
                        tview_msg.setText("");
                        tview_id.setText("");


                    tview_id.setTextSize(9);
                    tview_name.setTextColor(Color.parseColor("#002244"));
                    tview_name.setTextSize(16);

                    tview_msg.setTextSize(12);

                    tview_id.setTextColor(Color.parseColor("#002244"));
                    tview_name.setTypeface(null, Typeface.BOLD);
                    tview_msg.setSingleLine(false);

                    tview_msg.setTextColor(Color.parseColor("#002244"));
                    row.getWidth();

                    int iWidth;
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();

                    display.getRealSize(size);
                    iWidth = size.x;

                    // Same width rule as the security rows: the screen width minus 190 px.
                    tview_msg.setMaxWidth(iWidth - 190);

                    LinearLayout ll_content = new LinearLayout(getActivity());
                    LinearLayout ll = new LinearLayout(getActivity());
                    ll.setOrientation(LinearLayout.HORIZONTAL);

                    final TextView tView = new TextView(getActivity());
                    tView.setWidth(80);
                    tView.setHeight(80);
                    tView.setPadding(8, 8, 8, 8);

                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llp.setMargins(50, 50, 20, 8);
                    tView.setLayoutParams(llp);

                    ll.addView(tView);

                    ll_content.setPadding(25, 15, 25, 15);
                    ll_content.setOrientation(LinearLayout.VERTICAL);

                    ll_content.addView(tview_id);
                    ll_content.addView(tview_name);
                    ll_content.addView(tview_msg);

                    ll.addView(ll_content);
                    tView.setTypeface(fontAwesome);
                    tView.setTextSize(10);

                    // Same mapping as for the security rows: -1, 0 and 1 each pick a glyph and
                    // colour, other numbers leave it blank, and non-numeric text throws.
                    if (Integer.parseInt(rfid_verified[i]) == -1) {
                        tView.setText("\uf00d");
                        tView.setTextColor(Color.parseColor("#c32200"));
                    }
                    else if(Integer.parseInt(rfid_verified[i]) == 0) {
                        tView.setText("\uf10c");
                        tView.setTextColor(Color.parseColor("#c39a00"));
                    }
                    else if(Integer.parseInt(rfid_verified[i]) == 1) {
                        tView.setText("\uf00c");
                        tView.setTextColor(Color.parseColor("#64b200"));
                    }

                    row.addView(ll);

                    tableLayout.addView(row);
                }
            }

        }
        else {

            // Without arguments the table holds only this message, inside a wrapper with 50 px
            // margins on every side.
            TableLayout tableLayout = (TableLayout) view.findViewById(R.id.securitylayouts);

            LinearLayout linearLayout = new LinearLayout(getActivity());

            TextView tview = new TextView(getActivity());

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(50, 50, 50, 50);
            tview.setText("No results found.");
            tview.setTextColor(Color.parseColor("#002244"));
            tview.setTextSize(18);

            linearLayout.addView(tview, llp);

            tableLayout.addView(linearLayout);

        }

        // The returned view already holds every row; nothing is added to it after creation.
        return view;
    }

}
