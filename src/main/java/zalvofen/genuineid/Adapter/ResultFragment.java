/*
 * Builds a document-check result screen from the fragment's argument bundle: a header with given
 * name, surname, birthday and front image, then a table of label-over-value rows. onCreateView
 * does all the work. It turns the parallel "fields" and "values" lists into rows, then appends
 * fixed rows through addRow and inline code in this order: field rows, Processing Status, Status,
 * Liveness Status, Approval Status, Security Message. The static Data object supplies the front
 * image when it holds one and receives a swipe flag on every visibility hint. Without arguments
 * the table gets a single "No results found." row.
 */
package zalvofen.genuineid.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.R;

public class ResultFragment extends Fragment {
    private Bitmap _bitmap = null;
    /**
     * Held on the fragment instance rather than the view, so the unknown-document dialog appears
     * only once even if onCreateView runs again for the same instance.
     */
    private boolean _alreadyShown = false;
    private static final String TAG = "ResultFragment";
    /**
     * Converts density-independent units to whole pixels using the screen density, truncating the
     * float result; at density 2.75, 20 gives 55 and 25 gives 68 (68.75 cut down).
     */
    private int toPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Sets Data.result_swip to true on every hint, whether the fragment is becoming visible or
     * hidden; the other result fragments set it to false, so the flag reflects whichever fragment
     * received a hint last.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Data.result_swip = true;
        Log.i(TAG, "setUserVisibleHint Data.result_swip: " + Data.result_swip);

    }
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }
    /**
     * Reads every value from string arguments and builds the whole view tree in one pass; rows are
     * appended to the table in the order they are created.
     */
    @SuppressLint("LongLogTag")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View viewHierarchy = null;
        // Inflate the layout for this fragment
        if (container == null) {
            // Without a parent container the fragment supplies no view, and nothing below runs.
            return null;
        }

        viewHierarchy = inflater.inflate(R.layout.fragment_result,  container, false);


        LinearLayout linearLayout = (LinearLayout) viewHierarchy.findViewById(R.id.ll_result);

        // Loaded once here for the Status row value; addRow loads its own copy on each call.
        Typeface OCRAStd = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OCRAStd.ttf");

        if(getArguments() != null) {
            String frontImg = getArguments().getString("front_image");
            String status_text = getArguments().getString("processingStatusShort");
            String security_message = getArguments().getString("securityMessageSecurityState");

            ArrayList<String> fields = getArguments().getStringArrayList("fields");
            ArrayList<String> values = getArguments().getStringArrayList("values");
            String givenName = getArguments().getString("givenname");
            String surname = getArguments().getString("surname");
            String countrycode = getArguments().getString("countryCodeICAO");
            String riskvalue = getArguments().getString("riskValueSecurityState");
            String birthday = getArguments().getString("birthday");
            String driverLicenseClasses = getArguments().getString("driverlicenseclasses");
            Log.d(TAG, "classes: " + driverLicenseClasses);

            TextView et= new TextView(getActivity());
            // Lower-cased because the flag lookup below builds a drawable resource name from it,
            // and Android resource names are lower case; "DEU" becomes "flags_deu".
            if(countrycode != null){
                countrycode = countrycode.toLowerCase();
            }

            // The literal text "null" marks a missing name and is shown as a dash instead of the
            // word.
            if (givenName.equals("null")) {
                givenName = "-";
            }
            if (surname.equals("null")) {
                surname = "-";
            }

            TextView givennameTextView = (TextView) viewHierarchy.findViewById(R.id.givennameTextView);
            givennameTextView.setText(givenName);

            TextView surnameTextView = (TextView) viewHierarchy.findViewById(R.id.surnameTextView);
            surnameTextView.setText(surname);

            TextView birthdayTextView = (TextView) viewHierarchy.findViewById(R.id.birthdayTextView);

            // Any birthday text containing "null" is blanked rather than shown.
            if (birthday.contains("null")) {
                birthday = "";
            }
            birthdayTextView.setText(birthday);

            ImageView frontImgImageView = (ImageView) viewHierarchy.findViewById(R.id.imageView4);

            // A bitmap held in Data.frontImage takes precedence; the "front_image" path argument
            // is only a fallback.
            if (Data.frontImage != null) {
                frontImgImageView.setImageBitmap(Data.frontImage);
            } else {
                try
                {
                    boolean empty = true;

                    if (!TextUtils.isEmpty(frontImg)) {
                        File frontImgFile = new File(frontImg);
                        Uri frontImgUri = null;
                        // File.length() is 0 both for an empty file and for one that does not
                        // exist, so both cases end up on the placeholder image.
                        if (frontImgFile.length() > 0) {
                            frontImgUri = Uri.fromFile(frontImgFile);
                            empty = false;
                        }

                        if (!empty) {
                            frontImgImageView.setImageURI(frontImgUri);
                        } else {
                            frontImgImageView.setImageResource(R.mipmap.image_placeholder_square);
                        }
                    } else {
                        frontImgImageView.setImageResource(R.mipmap.image_placeholder_square);
                    }
                }
                catch (Exception ex)
                {
                    Log.e("display_update_data img_front_side ", "" + ex.toString());
                }
            }

            TableLayout resultTableLayout = (TableLayout) viewHierarchy.findViewById(R.id.resultTableLayout);

            // values is read at the same index as fields, so it needs at least as many entries; a
            // null value skips that index completely, with neither a row nor a dialog.
            for (int i = 0; i < fields.size(); i++) {

                if (values.get(i) != null) {
                    // display alert message if the document type is unknown
                    if(fields.get(i).contains("Document Id")
                            && (values.get(i).contains("XXX")
                            || values.get(i).contains("XXX-TD1")
                            || values.get(i).contains("XXX-TD1-NOMRZ")
                            || values.get(i).contains("XXX-TD3")
                            || values.get(i).contains("XXX-TD2")
                            || values.get(i).contains("XXX-NOMRZ"))

                    ) {
                        // Every listed pattern contains "XXX", so any Document Id value with that
                        // text raises the dialog; the flag limits it to one per fragment instance.
                        if(!_alreadyShown) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            // Not cancelable, so only the OK button closes it.
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage(getResources().getString(R.string.unknown_document));
                            alertDialog.setInverseBackgroundForced(true);
                            alertDialog.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            AlertDialog alert = alertDialog.create();
                            alert.show();
                            _alreadyShown = true;
                        }
                    }
                    // the document id is not shown as a row
                    if(!fields.get(i).contains("Document Id"))
                    {
                        // Each row nests a TableRow, a vertical column sized to the screen width,
                        // and a horizontal line holding the label/value column plus, for Document
                        // Name, a flag image.
                        TableRow row = new TableRow(getActivity());
                        row.setBackgroundResource(R.drawable.top_bottom_border);
                        row.setPadding(toPixels(20), toPixels(10), toPixels(20), toPixels(10));

                        LinearLayout insideLinearLayout = new LinearLayout(getActivity());

                        LinearLayout.LayoutParams insidelayoutParams =new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        insidelayoutParams.setMargins(toPixels(0),toPixels(0),toPixels(0),toPixels(0));
                        insideLinearLayout.setLayoutParams(insidelayoutParams);
                        insideLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

                        LinearLayout textLinearLayout = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams textLayoutParams =new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textLayoutParams.setMargins(toPixels(0),toPixels(0),0,toPixels(0));

                        textLinearLayout.setLayoutParams(textLayoutParams);
                        textLinearLayout.setOrientation(LinearLayout.VERTICAL);

                        // The label sits above the value inside the vertical column.
                        TextView textView = new TextView(getActivity());
                        textView.setText(fields.get(i));
                        TextView textView2 = new TextView(getActivity());

                        textLinearLayout.addView(textView);
                        textLinearLayout.addView(textView2);
                        insideLinearLayout.addView(textLinearLayout);


                        // A value that is the text "null" is shown as empty instead of the word.
                        if (values.get(i).equals("null")) {
                            textView2.setText("");
                        } else {
                            textView2.setText(values.get(i));
                        }

                        textView.setTextColor(Color.parseColor("#002244"));
                        textView2.setTextColor(Color.parseColor("#002244"));
                        textView.setTextSize(13);
                        textView.setPadding(0,0,0,0);
                        textView2.setTextSize(16);
                        textView2.setTypeface(null, Typeface.BOLD);
                        textView2.setSingleLine(false);

                        LinearLayout linearLayoutLayout = new LinearLayout(getActivity());
                        TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // getRealSize returns the full physical screen width, including system
                        // bars; minus 20 units of row padding on each side. At 1080 px and density
                        // 3 this is 1080 - 2*60 = 960 px, and the value text below then gets 960 -
                        // 300 = 660 px.
                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getRealSize(size);
                        int width = size.x- (toPixels(20)*2);
                        params.width = width;
                        linearLayoutLayout.setLayoutParams(params);

                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                        int pxForLine = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params2.setMargins(toPixels(0),toPixels(8),toPixels(25),toPixels(12));
                        textView.setLayoutParams(params2);

                        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        params3.setMargins(toPixels(0),0,toPixels(50),toPixels(15));
                        params3.width = width-toPixels(100);
                        textView2.setLayoutParams(params3);

                        LinearLayout lineLayout = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams customParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        customParams.setMargins(px-toPixels(8),0,0, toPixels(20));

                        lineLayout.setLayoutParams(customParams);

                        TextView et3= new TextView(getActivity());
                        et3.setText("ping");



                        // For the Expiry row, a value shorter than 6 characters or containing
                        // "null" is left exactly as set above.
                        if(fields.get(i).contains("Expiry")) {
                            String expiry = textView2.getText().toString();
                            if(expiry.length() >= 6 && !expiry.contains("null")) {
                                textView2.setText(expiry);
                            }
                        }

                        // Only the Document Name row gets a flag, and only when a country code
                        // argument exists; adjustViewBounds keeps the aspect ratio inside the
                        // 50-unit cap.
                        if(fields.get(i).contains("Document Name")) {
                            Log.d(TAG, "countrycode: " + countrycode);
                            if(countrycode != null) {
                                ImageView imageView = new ImageView(getActivity());
                                LinearLayout.LayoutParams sizeImageView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                sizeImageView.setMargins(toPixels(8),toPixels(8),toPixels(8),toPixels(8));

                                imageView.setLayoutParams(sizeImageView);

                                insideLinearLayout.addView(imageView);

                                imageView.setMinimumWidth(toPixels(50));
                                imageView.setMaxHeight(toPixels(50));
                                imageView.setMaxWidth(toPixels(50));
                                imageView.setAdjustViewBounds(true);


                                try {

                                    // getIdentifier returns 0 when no matching flags_ drawable
                                    // exists, and getDrawable(0) then throws; the catch logs it
                                    // and leaves the image view empty.
                                    Drawable flag = getResources().getDrawable(getResources().getIdentifier("flags_" + countrycode, "drawable", getActivity().getPackageName()));

                                    if (flag != null) {
                                        Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), getResources().getIdentifier("flags_" + countrycode, "drawable", getActivity().getPackageName()));
                                        Log.d(TAG, "set bitmap " + bitmap.getHeight() + " " + bitmap.getWidth());
                                        imageView.setImageBitmap(bitmap);
                                    }
                                } catch (Exception ex) {
                                    Log.d(TAG, ex.getMessage());
                                }

                                // The view has not been laid out at this point, so both logged
                                // sizes are 0.
                                int w = imageView.getWidth();
                                Log.d(TAG, "width: " + w);
                                int h = imageView.getHeight();
                                Log.d(TAG, "height: " + h);
                            }
                        }


                        if(fields.get(i).contains("Risk Value") && !"".equals(riskvalue)) {
                            // The badge number comes from the "riskValueSecurityState" argument,
                            // not from this row's value. An empty one, as the Status row below
                            // allows, leaves the row without a badge.
                            int risk = Integer.parseInt(getArguments().getString("riskValueSecurityState"));
                            // Horizontal padding, white text and the rounded background below turn
                            // the value into a colored badge.
                            textView2.setPadding(toPixels(30),0,toPixels(30),0);
                            textView2.setTextColor(Color.WHITE);

                            GradientDrawable gd = new GradientDrawable();
                            float radius = 8f;
                            gd.setCornerRadius(radius);
                            // The risk number picks one of three colors: below 10 the first, 10 to
                            // 40 the second, and 41 or more the third. For example, 10 already
                            // gets the second color.
                            if(risk < 10) {
                                gd.setColor(Color.parseColor("#64b200"));

                            } else if(risk < 41) {
                                gd.setColor(Color.parseColor("#c39a00"));

                            } else {
                                gd.setColor(Color.parseColor("#c32200"));

                            }
                            // The corner radius is set a second time; 9 is the value the badge
                            // keeps.
                            radius = 9f;
                            gd.setCornerRadius(radius);
                            textView2.setBackground(gd);

                        }


                        // The vertical wrapper goes into the row and the row goes to the end of
                        // the table, so field rows appear in list order.
                        linearLayoutLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayoutLayout.addView(insideLinearLayout);
                        row.addView(linearLayoutLayout);
                        resultTableLayout.addView(row);

                    }
                }
            }

            // Added only when a non-empty processing status was passed.
            if(status_text!=null && !status_text.equals("")) {
                addRow(resultTableLayout, "Processing Status", status_text);
            }

            // The Status row is always added, and its text comes from "shortSecurityState"; label
            // and value stack directly in one column, with no flag line.
            TableRow row = new TableRow(getActivity());
            row.setBackgroundResource(R.drawable.top_bottom_border);
            row.setPadding(toPixels(20), toPixels(10), toPixels(20), toPixels(10));
            TextView textView = new TextView(getActivity());
            textView.setText("Status");
            TextView textView2 = new TextView(getActivity());
            textView2.setText(getArguments().getString("shortSecurityState"));

            // Text color bands differ from the badge: 10 or less gives the first, 11 to 40 the
            // second, and above 40 the third. An empty risk value also gets the third, and a risk
            // of 10 gets the first color here but the second badge color.
            if(!"".equals(riskvalue)) {
                int risk = Integer.parseInt(riskvalue);

                if(risk <= 10) {
                    textView2.setTextColor(Color.parseColor("#00019a"));
                } else if(risk <= 40) {
                    textView2.setTextColor(Color.parseColor("#002244"));
                } else if(risk > 40) {
                    textView2.setTextColor(Color.parseColor("#444444"));
                }
            } else {
                textView2.setTextColor(Color.parseColor("#444444"));
            }
            textView.setTextColor(Color.parseColor("#002244"));
            textView.setTextSize(13);
            textView2.setTextSize(16);
            textView2.setTypeface(OCRAStd, Typeface.BOLD);
            textView2.setSingleLine(false);

            LinearLayout linearLayoutLayout = new LinearLayout(getActivity());
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();

            display.getRealSize(size);
            int px = 16;
            int py = 20;
            // Width is the screen minus 16 units, and the value gets 100 units less; at 1080 px
            // and density 3 that is 1032 px, and the value gets 732 px.
            int width = size.x- toPixels(px);
            int pxForLine = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, py, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(toPixels(0),toPixels(8),toPixels(25),toPixels(12));

            textView.setLayoutParams(params);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            int valueRight = toPixels(25);
            int valueTop = toPixels(8);
            int valueBottom = toPixels(12);
            params3.setMargins(toPixels(0),valueTop,valueRight,valueBottom);
            params3.width = width - toPixels(100);
            textView2.setLayoutParams(params3);
            LinearLayout linearLayout1 = new LinearLayout(getActivity());
            LinearLayout.LayoutParams wareLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout1.setLayoutParams(wareLayout);

            linearLayout1.addView(textView2);
            linearLayoutLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayoutLayout.addView(textView);
            linearLayoutLayout.addView(linearLayout1);
            row.addView(linearLayoutLayout);
            resultTableLayout.addView(row);



            // The remaining rows are optional and follow in a fixed order, each added only when
            // its argument is non-empty.
            String livenessstatus = getArguments().getString("shortLivenessState");
            if (livenessstatus!=null && !livenessstatus.equals("")) {
                addRow(resultTableLayout, "Liveness Status", livenessstatus);
            }
            String approvalstatus = getArguments().getString("shortApprovalState");
            if(approvalstatus!=null && !approvalstatus.equals("")) {
                addRow(resultTableLayout, "Approval Status", approvalstatus);
            }
            if(security_message!=null && !security_message.equals("")) {
                addRow(resultTableLayout, "Security Message", security_message);
            }
        }
        else
        {
            // With no argument bundle the table shows only a message row.
            TableLayout resultTableLayout = (TableLayout) viewHierarchy.findViewById(R.id.resultTableLayout);

            LinearLayout row = new LinearLayout(getActivity());

            TextView myText = new TextView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(toPixels(50), toPixels(50), toPixels(50), toPixels(50));

            myText.setText("No results found.");
            myText.setTextColor(Color.parseColor("#002244"));
            myText.setTextSize(18);
            row.addView(myText, params);

            resultTableLayout.addView(row);
        }

        return viewHierarchy;
    }

    /**
     * Appends one label-over-value row laid out like the Status row: the value is bold in the
     * fonts/OCRAStd.ttf asset, and its width is the screen minus 16 units minus 100 units. The
     * typeface is created from the asset on every call, and the row goes to the end of the table,
     * so call order sets row order.
     */
    private void addRow(TableLayout tableLayout, String title,String bodyText) {
        TableRow row = new TableRow(getActivity());
        row.setBackgroundResource(R.drawable.top_bottom_border);
        row.setPadding(toPixels(20),toPixels(10),toPixels(20),toPixels(10));
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        TextView valueView = new TextView(getActivity());
        valueView.setText(bodyText);
        titleView.setTextColor(Color.parseColor("#002244"));
        valueView.setTextColor(Color.parseColor("#002244"));
        titleView.setTextSize(13);
        valueView.setTextSize(16);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OCRAStd.ttf");
        valueView.setTypeface(typeface, Typeface.BOLD);
        valueView.setSingleLine(false);
        LinearLayout column = new LinearLayout(getActivity());
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int px = 16;
        int py = 20;
        int width = size.x- toPixels(px);
        int pxForLine = toPixels(py);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int titleRight = toPixels(25);
        int titleTop = toPixels(8);
        int titleBottom = toPixels(12);
        titleParams.setMargins(toPixels(0),titleTop,titleRight,titleBottom);
        titleView.setLayoutParams(titleParams);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        int valueRight = toPixels(25);
        int valueTop = toPixels(8);
        int valueBottom = toPixels(12);
        valueParams.setMargins(toPixels(0),valueTop,valueRight,valueBottom);
        valueParams.width = width - toPixels(100);
        valueView.setLayoutParams(valueParams);
        LinearLayout valueLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        valueLayout.setLayoutParams(valueLayoutParams);
        valueLayout.addView(valueView);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(titleView);
        column.addView(valueLayout);
        row.addView(column);
        tableLayout.addView(row);
    }
}
