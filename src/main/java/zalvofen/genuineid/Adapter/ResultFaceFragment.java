/*
 * Shows a face-comparison result screen: up to three images fetched from the server and a table
 * with one row per checked item. Each image is requested by its argument id with a GET to the
 * stored server URL plus "inspectionimage/<id>", using the saved username and password. The JSON
 * reply's base64Content is decoded into a bitmap, which is cached in a field and put into its
 * ImageView. Rows come from the parallel argument arrays id, name, msg and verified, and each row
 * gets a colored icon chosen by its verified value. Without arguments the table shows a single "no
 * face results" message instead.
 */
package zalvofen.genuineid.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import zalvofen.genuineid.Https.HttpsRequestCallback;
import zalvofen.genuineid.Https.HttpsRequester;
import zalvofen.genuineid.Https.Response;
import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultFaceFragment extends Fragment {

    private static final String TAG ="ResultFaceFragment";

    /**
     * Base URL read from preferences in onCreateView; the image id is appended after
     * "inspectionimage/", so the value must end with a slash, as the default does (default + "abc"
     * gives ".../inspectionimage/abc").
     */
    private String _server = "";

    /**
     * Per-instance cache for the three images, filled by the request callbacks; when the view is
     * rebuilt on the same fragment, a non-null bitmap is reused and no new request is sent.
     */
    Bitmap bitmapHolder = null, bitmapHolderLive= null, bitmapRfidHolder=null;

    /**
     * Clears the shared swipe flag on every visibility change, whether the fragment is becoming
     * visible or hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Data.result_swip =false;
        Log.i(TAG, "setUserVisibleHint Data.result_swip: " + Data.result_swip);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View rootView = inflater.inflate(R.layout.fragment_face_result, container, false );

        Typeface tf_ocr = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OCRAStd.ttf");

            //check if there are arguments sent
            if (getArguments() != null) {
                Log.d(TAG, "arguments not null... :/");
                // Image ids for the three slots; a null id means no request is made for that slot.
                String imgHolder = getArguments().getString("imgHolder");
                String imgHolderLive = getArguments().getString("imgHolderLive");
                String imgRFIDholder = getArguments().getString("imgRfidHolder");

                Log.d("ResultFaceFragment","holder: " + imgHolder);
                Log.d("ResultFaceFragment","holder live: " + imgHolderLive);
                Log.d("ResultFaceFragment","rfid: " + imgRFIDholder);


                TableLayout tl = (TableLayout) rootView.findViewById(R.id.facetablelayouts);


                // The same preferences file as the lookup below.
                SharedPreferences userPrefs = getActivity().getSharedPreferences("zalvofen.prefs", Context.MODE_PRIVATE);
                // Credentials passed to every image request; each becomes an empty string when
                // nothing is stored.
                String _user = userPrefs.getString("zalvofen.username", "");
                String _pass = userPrefs.getString("zalvofen.pwd", "");

                SharedPreferences preferences = getActivity().getSharedPreferences("zalvofen.prefs", Context.MODE_PRIVATE);
                // Read again on each view creation, so a changed server setting takes effect the
                // next time the view is built.
                _server = preferences.getString("serverurl", "https://www.server.example/");


                //bring image from server
                if (bitmapHolder == null && imgHolder != null) {

                    //bring image from server
                    new HttpsRequester("GET",
                            _server + "inspectionimage/" + imgHolder, _user, _pass, "", new HttpsRequestCallback() {
                        @Override
                        public void clb(final Response response) {
                            try {
                                // No payload (no answer from the server) leaves the image view
                                // unchanged.
                                if (response.getResultPayload() == null) return;
                                // The payload must be a JSON object with a base64Content key; a
                                // missing key or malformed JSON throws JSONException, which is
                                // logged below and leaves the image view as it was.
                                JSONObject jsonObject = new JSONObject(response.getResultPayload());
                                String base64Content = jsonObject.getString("base64Content");

                                // BitmapFactory.decodeByteArray returns null when the bytes are
                                // not a decodable image; the view is then cleared and the cache
                                // stays null, so the next view creation requests the image again.
                                final byte[] imageBytes = Base64.decode(base64Content, Base64.NO_WRAP);
                                bitmapHolder = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                                // The view is looked up from the captured rootView when the reply
                                // arrives rather than when the request starts.
                                ImageView img = (ImageView) rootView.findViewById(R.id.imgHolder);
                                img.setImageBitmap(bitmapHolder);
                            } catch (JSONException e) {
                                Log.d("ResultFaceFragment", e.getMessage());
                            }
                        }
                    }).execute();

                }
                else{
                    // Reached when the bitmap is already cached or no id was given; with no id and
                    // nothing cached this sets a null bitmap, leaving the slot empty.
                    ImageView img = (ImageView) rootView.findViewById(R.id.imgHolder);
                    Point size = new Point();
                    getActivity().getWindowManager().getDefaultDisplay().getRealSize(size);

                    img.setImageBitmap(bitmapHolder);

                }

                //bring image from server
                if(bitmapHolderLive == null && imgHolderLive != null) {
                    //bring image from server
                    new HttpsRequester("GET",
                            _server + "inspectionimage/" + imgHolderLive, _user, _pass, "", new HttpsRequestCallback() {
                        @Override
                        public void clb(final Response response) {
                            try {
                                if (response.getResultPayload() == null) return;
                                JSONObject jsonObject = new JSONObject(response.getResultPayload());
                                String base64Content = jsonObject.getString("base64Content");

                                final byte[] imageBytes = Base64.decode(base64Content, Base64.NO_WRAP);
                                // Same decode-and-cache steps as the holder image, writing the
                                // live-image cache and view.
                                bitmapHolderLive = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                                ImageView img = (ImageView) rootView.findViewById(R.id.imgHolderLive);
                                img.setImageBitmap(bitmapHolderLive);
                            } catch (JSONException e) {
                                Log.d("ResultFaceFragment", e.getMessage());
                            }
                        }
                    }).execute();

                }
                else{

                    // Same cached-or-empty path as the holder image, for the live slot.
                    ImageView img = (ImageView) rootView.findViewById(R.id.imgHolderLive);
                    Point size = new Point();
                    getActivity().getWindowManager().getDefaultDisplay().getRealSize(size);

                    img.setImageBitmap(bitmapHolderLive);

                }

                //bring image from server
                if(bitmapRfidHolder == null && imgRFIDholder != null){
                    new HttpsRequester("GET",
                            _server + "inspectionimage/" + imgRFIDholder, _user, _pass, "", new HttpsRequestCallback() {
                        @Override
                        public void clb(final Response response) {
                            try {
                                if (response.getResultPayload() == null) return;
                                JSONObject jsonObject = new JSONObject(response.getResultPayload());
                                String base64Content = jsonObject.getString("base64Content");

                                final byte[] imageBytes = Base64.decode(base64Content, Base64.NO_WRAP);
                                // Same decode-and-cache steps, writing the RFID cache and view.
                                bitmapRfidHolder = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                                ImageView img = (ImageView) rootView.findViewById(R.id.imgRfidHolder);
                                img.setImageBitmap(bitmapRfidHolder);
                            } catch (JSONException e) {
                                Log.d("ResultFaceFragment", e.getMessage());
                            }
                        }
                    }).execute();

                }
                else{

                    // Same cached-or-empty path, for the RFID slot.
                    ImageView img = (ImageView) rootView.findViewById(R.id.imgRfidHolder);
                    Point size = new Point();
                    getActivity().getWindowManager().getDefaultDisplay().getRealSize(size);

                    img.setImageBitmap(bitmapRfidHolder);

                }

                // Parallel arrays: row a uses id[a], name[a], msg[a] and verified[a], so id, msg
                // and verified must be non-null and at least as long as name.
                String id[] = getArguments().getStringArray("id");
                String name[] = getArguments().getStringArray("name");
                String msg[] = getArguments().getStringArray("msg");
                String verified[] = getArguments().getStringArray("verified");

                Typeface font_awesome = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontawesome-webfont.ttf");

                // A null or empty name array adds no rows, leaving the table with only its layout
                // content.
                if (name != null && name.length > 0) {
                    //iterate names, build a row for each

                    for (int a = 0; a < name.length; a++) {

                        //create new row
                        TableRow tr = new TableRow(getActivity());
                        tr.setBackgroundResource(R.drawable.top_bottom_border);
                        tr.setPadding(0, 20, 0, 20 );
                        //set texviews to insert and their properties
                        TextView td_head = new TextView(getActivity());
                        TextView td_det = new TextView(getActivity());
                        TextView td_id = new TextView(getActivity());


                        td_head.setText(name[a].trim());
                        // A message equal to the text "null" shows a blank detail and also leaves
                        // the id line empty, so the id appears only on rows that have a message.
                        if(msg[a].equals("null")){
                            td_det.setText("");
                        }
                        else {
                            Log.d("security", "sec header: " + name[a].trim());
                            Log.d("Security", "security: " + msg[a].trim());
                            td_det.setText(msg[a].trim());
                            td_id.setText(id[a].trim());
                        }



                        // The id is drawn smallest (9) above the bold name (16) and the detail
                        // (12), all in the same dark blue.
                        td_id.setTextSize(9);
                        td_head.setTextColor(Color.parseColor("#002244"));
                        td_head.setTextSize(16);
                        td_det.setTextSize(12);
                        td_id.setTextColor(Color.parseColor("#002244"));
                        td_head.setTypeface(null, Typeface.BOLD);

                        // The detail may wrap over several lines, bounded by the width set below.
                        td_det.setSingleLine(false);
                        td_det.setTextColor(Color.parseColor("#002244"));
                        tr.getWidth();

                        WindowManager wm = getActivity().getWindowManager();
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        display.getRealSize(size);

                        // Leaves 190 px of the full screen width for the icon, its margins and
                        // padding; on a 1080 px wide display the detail wraps at 890 px.
                        td_det.setMaxWidth( size.x - 190 );


                        LinearLayout main_layout = new LinearLayout(getActivity());
                        LinearLayout first_cell = new LinearLayout(getActivity());
                        //set holder layout orientation
                        first_cell.setOrientation(LinearLayout.HORIZONTAL);


                        //add icon
                        TextView icon = new TextView(getActivity());
                        // Fixed 80 by 80 px box so rows line up regardless of which glyph is
                        // shown.
                        icon.setWidth(80);
                        icon.setHeight(80);

                        icon.setPadding(8, 8, 8, 8);

                        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Margins in pixels: 50 left and top, 20 right, 8 bottom, pushing the icon
                        // away from the row edge and the text column.
                        parms.setMargins(50, 50, 20, 8);

                        icon.setLayoutParams(parms);

                        first_cell.addView(icon);

                        //second layout
                        LinearLayout second_cell = new LinearLayout(getActivity());
                        //padding
                        second_cell.setPadding(25, 15, 25, 15);
                        //orientation
                        second_cell.setOrientation(LinearLayout.VERTICAL);

                        // Add order sets the vertical stack: id, then name, then detail.
                        second_cell.addView(td_id);
                        second_cell.addView(td_head);
                        second_cell.addView(td_det);

                        // The text column sits to the right of the icon in the horizontal first
                        // cell.
                        first_cell.addView(second_cell);

                        //set icon font and size
                        icon.setTypeface(font_awesome);
                        icon.setTextSize(10);

                        // Picks the icon by status: -1 gives a red glyph, 0 an amber one, 1 a
                        // green one; any other number leaves the icon blank, and a non-numeric
                        // value throws NumberFormatException, which is not caught here.
                        if(Integer.parseInt(verified[a]) == -1){
                            icon.setText("\uf00d");
                            icon.setTextColor(Color.parseColor("#c32200"));
                        }
                        else if(Integer.parseInt(verified[a]) == 0){
                            icon.setText("\uf10c");
                            icon.setTextColor(Color.parseColor("#c39a00"));

                        }
                        else if(Integer.parseInt(verified[a]) == 1){
                            icon.setText("\uf00c");
                            icon.setTextColor(Color.parseColor("#64b200"));
                        }

                        // Each row holds one cell, so the table has a single column.
                        tr.addView(first_cell);

                        //insert tr to tl
                        tl.addView(tr);

                    }
                }

            } else {
                //arguments null

                TableLayout tl = (TableLayout) rootView.findViewById(R.id.facetablelayouts);
                // No arguments at all: a single message block replaces the image requests and
                // rows.
                LinearLayout Linear = new LinearLayout(getActivity());

                TextView message = new TextView(getActivity());
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Even 50 px margins on all sides around the message.
                parms.setMargins(50, 50, 50, 50);

                Log.d(TAG, "set no face results found");
                // Text comes from string resources, so it follows the device language.
                message.setText(getResources().getString(R.string.no_face_results));
                message.setTextColor(Color.parseColor("#002244"));
                message.setTextSize(18);
                Linear.addView(message, parms);

                tl.addView(Linear);
                Log.d(TAG, "all set up");
            }

            // Returned right away; image callbacks that arrive later fill their views in this
            // already returned layout.
            return rootView;
    }
}
