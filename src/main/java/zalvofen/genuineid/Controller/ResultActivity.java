/*
 * Shows a stored document inspection result as swipeable tabbed pages. onCreate loads preferences
 * and a transaction's results JSON. build parses that JSON, flattening nested objects through
 * toMap and toList, and gathers images plus MRZ, OCR, barcode and security entries into
 * index-aligned lists for buildFragments. buildFragments appends pages to the shared fragments
 * list in tab order. build then creates the TabHost and a ViewPager over that list, and the
 * listeners mirror tab and page selection into each other. callBack re-requests an inspection job
 * until its status is 128 and then runs build on the response.
 */
package zalvofen.genuineid.Controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import zalvofen.genuineid.Adapter.PagerAdapter;
import zalvofen.genuineid.Adapter.ResultFaceFragment;
import zalvofen.genuineid.Adapter.ResultFragment;
import zalvofen.genuineid.Adapter.ResultMrzFragment;
import zalvofen.genuineid.Adapter.ResultRoiFragment;
import zalvofen.genuineid.Adapter.ResultSecurityFragment;
import zalvofen.genuineid.Adapter.ResultXmlFragment;
import zalvofen.genuineid.Https.HttpsCallback;
import zalvofen.genuineid.Https.HttpsRetriever;
import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.Model.Transaction_Data;
import zalvofen.genuineid.R;
import zalvofen.genuineid.database.GI_DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends FragmentActivity implements View.OnClickListener, TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "ResultActivity";
    private LinearLayout ll_back;
    private TextView txt_header_title;
    private TabHost mTabHost;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Tab descriptions keyed by tag ("Result", "MRZ", "OCR", "Security", "Face"), filled by
     * initialiseTabHost; a second call replaces entries with the same tag rather than adding
     * duplicates, because the map is keyed by tag.
     */
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, ResultActivity.TabInfo>();
    /**
     * Waiting dialog that callBack dismisses once the final status arrives; the null check there
     * lets polling finish when no dialog was set.
     */
    private ProgressDialog pd = null;
    private String[] outputResult = null;
    /**
     * Replaced in onCreate by the "front_image" intent extra and forwarded unchanged to the
     * summary page bundle; it becomes null if the extra is absent.
     */
    private String front_image = "";
    /**
     * Results JSON text read from the transaction in onCreate; it stays null when the lookup
     * throws, in which case build's parsing fails and only the tab and pager setup runs, with no
     * pages.
     */
    private String result;
    /**
     * Job identifier taken from the "_id" field of each non-final poll response and appended to
     * the request path for the next poll.
     */
    private String job_id;
    private String responseString = null;
    /**
     * Bundle handed to onCreate, kept so build can pass it as the argument bundle of every
     * TabInfo; null on a fresh start.
     */
    private Bundle savedInstanceState = null;
    /**
     * Tab indicator views captured by position in initialiseTabHost; faceView is only set when the
     * face tab exists as the fifth tab.
     */
    private View resultView, mrzView, ocrView, securityView, faceView = null;
    /**
     * typeFace styles the header title; faTypeFace is applied to every tab title so the escaped
     * indicator characters render in that font.
     */
    private Typeface typeFace = null, faTypeFace = null;
    /**
     * Ordered page list for the ViewPager. Page index equals tab index in onTabChanged and
     * onPageSelected, so buildFragments must append in the order initialiseTabHost adds tabs:
     * result, MRZ, OCR, security, then face.
     */
    private List<Fragment> fragments = null;
    /**
     * Credentials read from preferences in onCreate and sent with every poll request in callBack;
     * they default to empty strings.
     */
    private String _login = "", _pwd = "";
    /**
     * Gate for swipe-to-finish: onPageScrolled only finishes while it is true, clears it whenever
     * Data.result_swip is off, and onTabChanged re-arms it when the first tab is chosen.
     */
    private boolean left_right = true;

    /**
     * Base server address; callBack appends "inspectionjob/" and the job id directly, so the
     * stored value needs its trailing slash, as the default has.
     */
    String _server = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        super.setContentView(R.layout.tabs_viewpager_layout);

        // Server address and credentials come from the private "zalvofen.prefs" store with
        // fallbacks, so a missing entry yields the default address or empty credentials rather
        // than null.
        SharedPreferences prefs = getSharedPreferences("zalvofen.prefs", Context.MODE_PRIVATE);
        _server = prefs.getString("serverurl", "https://www.docserver.example/");
        _login = prefs.getString("zalvofen.username", "");
        _pwd = prefs.getString("zalvofen.pwd", "");

        // Both fonts are loaded before build runs, because initialiseTabHost, reached through
        // build, applies faTypeFace to every tab title.
        typeFace = Typeface.createFromAsset(getAssets(), "fonts/OCRAStd.ttf");
        faTypeFace = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        txt_header_title = findViewById(R.id.txt_header_title);
        ll_back = findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        txt_header_title.setText(getString(R.string.transaction_title));
        txt_header_title.setTypeface(typeFace);

        Bundle extras = getIntent().getExtras();

        // Without extras nothing is parsed and neither the tabs nor the pager are initialised,
        // leaving mTabHost null; onSaveInstanceState checks for that.
        if (extras != null) {

            job_id = null;
            try {

                Gson gson = new Gson();

                // Despite its key, this extra carries a transaction id used for the database
                // lookup, not the result text itself.
                String transaction_id = extras.getString("result");

                Transaction_Data _trans_data = new Transaction_Data();
                // The lookup result replaces the freshly created object; any exception from the
                // lookup or from reading its results is only logged and leaves result null.
                _trans_data = GI_DatabaseHelper.get_transaction_data(transaction_id);
                result = _trans_data.getResults();

            } catch (Exception e) {
                Log.e(TAG, "" + e.toString());
            }

            front_image = extras.getString("front_image");
            // build is attempted even when result is null; its own handlers catch the parse
            // failure, and this outer catch covers anything thrown by the tab or pager setup that
            // build runs at its end.
            try {
                build(result);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } // close if (extras != null)

    }

    @Override
    public void onClick(View v) {
        // Only the header back row is registered with this listener, so every other id falls
        // through without action.
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Polling step for an inspection job. The response must be JSON with an integer "status"; any
     * value other than 128 makes it issue a GET for the job named by "_id" whose callback
     * re-enters this method, so requests repeat until the status reaches 128 or parsing throws,
     * which is only logged and ends the chain.
     */
    public void callBack(String result) {

        // Build the result fragments

        Log.d(TAG, "result: " + result);

        try {

            final JSONObject obj = new JSONObject(result);
            int retrieve_status = obj.getInt("status");

            Log.d(TAG, "retrieve status: " + retrieve_status);


            // Only status 128 is final; the whole response object is then given to build, so it
            // must carry the same top-level securityState, livenessState, approvalState and
            // outputData keys as the stored results.
            if (retrieve_status == 128) {
                Log.d(TAG, "got final result -> build fragments");

                // final result received -> dismiss the waiting dialog...

                if (pd != null) pd.dismiss();

                // build fragments

                build(result);

            } else {

                // so far not final result -> continue retrieving results...

                job_id = obj.getString("_id");
                // The next request is chained from the callback itself and no delay is added here,
                // so each non-final answer immediately triggers one more request for the same job.
                new HttpsRetriever("GET", _server + "inspectionjob/" + job_id, _login, _pwd, "", new HttpsCallback() {
                    @Override
                    public void clb(String input) {
                        callBack(input);
                    }
                }).execute();

            }

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

    }

    /**
     * Parses one inspection result and drives page creation. It resets fragments first and runs
     * tab and pager setup at the end even after a parse failure, so the screen gets whatever pages
     * were appended before the exception. Two layouts are handled: a documentresult that nests a
     * "documentresult" array of sides, and a single-sided one. In the multi-side layout, security
     * features from the top-level body and every side are merged into one set of aligned lists.
     */
    private void build(String result) {

        // Parallel RFID lists: entry i of the names list and entry i of the values list describe
        // the same key of the RFID "security" object, and both are forwarded to the security page
        // only when neither is empty.
        ArrayList<String> rfid_securityfeature_list	= new ArrayList<>();
        ArrayList<String> rfid_secFeatures_value			= new ArrayList<>();

        Log.d(TAG, "build!");

        try {

            // A fresh list on every call, so rebuilding never stacks pages from an earlier result.
            fragments = new Vector<Fragment>();

            // get the JSON result from the inspection job

            JSONObject jsonObject = new JSONObject(result);

            // These three state objects and outputData are mandatory: getJSONObject throws when
            // one is missing, which skips every page and leaves only the empty tab and pager
            // setup.
            JSONObject securityState_obj 	= jsonObject.getJSONObject("securityState");
            JSONObject livenessState_obj 	= jsonObject.getJSONObject("livenessState");
            JSONObject approvalState_obj 	= jsonObject.getJSONObject("approvalState");

            JSONObject outputData 			= jsonObject.getJSONObject("outputData");
            JSONObject resultJson 			= (JSONObject)outputData.get("resultJson");

            // RFID security status
            try {

                // RFID parsing has its own try, so a result without inputData, rfidData or its
                // security object only leaves both RFID lists empty instead of aborting the whole
                // build.
                JSONObject inputDataObject  = jsonObject.getJSONObject("inputData");
                JSONObject rfidDataJSONObj 	= (JSONObject)inputDataObject.get("rfidData");

                Log.d(TAG, ""+ rfidDataJSONObj);

                if (rfidDataJSONObj != null && !rfidDataJSONObj.toString().equals("")) {

                    Log.d(TAG, "inputData: " + rfidDataJSONObj.toString());

                    // security features:

                    JSONObject securityFeatureObj 	= (JSONObject)rfidDataJSONObj.get("security");

                    // names() returns null for an empty object, which throws here and is absorbed
                    // by the inner catch. Example: a security object with keys x and y holding
                    // true and false yields names x and y and values "true" and "false" at
                    // matching positions, since getString converts non-string values to text.
                    for (int i = 0; i < securityFeatureObj.names().length(); i++) {
                        String secKey 			= securityFeatureObj.names().getString(i);
                        Log.d(TAG, "key: " + secKey);

                        rfid_securityfeature_list.add(secKey);
                        rfid_secFeatures_value.add(securityFeatureObj.getString(secKey));

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Header and body of documentresult are required; either missing throws and ends
            // parsing before any page is built.
            JSONObject header_json 			= (JSONObject)resultJson.getJSONObject("documentresult").get("header");
            JSONObject body_json 			= (JSONObject)resultJson.getJSONObject("documentresult").get("body");

            Log.d("json", "header: " + header_json.toString());
            Log.d("json", "body: " + body_json.toString());

            // Flat copy of the optional processingstatus object with every value turned into text
            // by getString; buildFragments reads only its "short" entry.
            HashMap<String, String> processingStatus			= new HashMap<>();

            if (resultJson.getJSONObject("documentresult").has("processingstatus")) {

                JSONObject processingstatusJSONObj 	= (JSONObject)resultJson.getJSONObject("documentresult").get("processingstatus");

                if (processingstatusJSONObj != null &&
                        !processingstatusJSONObj.toString().equals("")) {
                    Iterator<String> process			= processingstatusJSONObj.keys();

                    for(;process.hasNext();) {
                        String k 							= process.next();
                        processingStatus.put(k, processingstatusJSONObj.getString(k));
                    }

                }

            }

            // Same flattening for the optional securitystatus object; buildFragments reads its
            // statusshort, issample and isexpired entries.
            HashMap<String, String> securityStatus			= new HashMap<String, String>();
            if (resultJson.getJSONObject("documentresult").has("securitystatus")) {

                JSONObject securitystatusJSONObj 	= (JSONObject)resultJson.getJSONObject("documentresult").get("securitystatus");

                if (securitystatusJSONObj != null &&
                        !securitystatusJSONObj.toString().equals("")) {
                    Iterator<String> secStatus			= securitystatusJSONObj.keys();

                    for(;secStatus.hasNext();) {
                        String k 							= secStatus.next();
                        securityStatus.put(k, securitystatusJSONObj.getString(k));
                    }

                }

            }

            JSONArray outputImages = (JSONArray)outputData.get("outputImages");

            Log.d("json", "outputImages: (" + outputImages.length() + ")");
            Log.d("json", "outputImages: " + outputImages.toString() );

            String imgDataFront								= "";
            String imgDataHolder							= "";
            String imgDataHolderLive						= "";
            String imgDataRfidHolder						= "";

            String thumb = "";
            // Each image is classified by imageType, and the front image also by pageType; a later
            // match of the same kind overwrites an earlier one, so the last matching image of each
            // kind wins. thumb only serves to detect whether a front image was found.
            for (int i = 0; i < outputImages.length(); i++) {

                Log.d("json", outputImages.get(i).toString() );

                if (((JSONObject)outputImages.get(i)).getString("imageType").equals("visible") &&
                        ((JSONObject)outputImages.get(i)).getString("pageType").equals("front")) {
                    imgDataFront = ((JSONObject)outputImages.get(i)).getJSONObject("image").get("imageData").toString();
                    thumb = ((JSONObject)outputImages.get(i)).getJSONObject("image").get("imageDataThumb").toString();
                }

                // Holder, live holder and RFID holder images are picked the same way; their
                // thumbnails are read without being stored, so a missing imageDataThumb still
                // throws and ends parsing.
                if (((JSONObject)outputImages.get(i)).getString("imageType").equals("holder_image")) {
                    imgDataHolder = ((JSONObject)outputImages.get(i)).getJSONObject("image").get("imageData").toString();
                    ((JSONObject)outputImages.get(i)).getJSONObject("image").get("imageDataThumb").toString();
                }

                if (((JSONObject)outputImages.get(i)).getString("imageType").equals("holder_live_image")) {
                    imgDataHolderLive = ((JSONObject)outputImages.get(i)).getJSONObject("image").get("imageData").toString();
                    ((JSONObject)outputImages.get(i)).getJSONObject("image").get("imageDataThumb").toString();
                }

                if (((JSONObject)outputImages.get(i)).getString("imageType").equals("rfid_holder")) {
                    imgDataRfidHolder = ((JSONObject)outputImages.get(i)).getJSONObject("image").get("imageData").toString();
                    ((JSONObject)outputImages.get(i)).getJSONObject("image").get("imageDataThumb").toString();
                }

            }

            // no front thumbnail found -> fall back to the last output image

            if (thumb.equals("")){
                // All four image strings are then taken from the last output image, overwriting
                // holder images matched above. Example: three images of types holder_image,
                // rfid_holder and holder_live_image give front, holder, live and RFID data all
                // from index 2. With an empty array every image string stays empty.
                if (outputImages.length() > 0) {
                    imgDataFront = ((JSONObject)outputImages.get(outputImages.length()-1)).getJSONObject("image").get("imageData").toString();
                    thumb = ((JSONObject)outputImages.get(outputImages.length()-1)).getJSONObject("image").get("imageDataThumb").toString();
                    imgDataHolder = ((JSONObject)outputImages.get(outputImages.length()-1)).getJSONObject("image").get("imageData").toString();
                    thumb = ((JSONObject)outputImages.get(outputImages.length()-1)).getJSONObject("image").get("imageDataThumb").toString();
                    imgDataHolderLive = ((JSONObject)outputImages.get(outputImages.length()-1)).getJSONObject("image").get("imageData").toString();
                    thumb = ((JSONObject)outputImages.get(outputImages.length()-1)).getJSONObject("image").get("imageDataThumb").toString();
                    imgDataRfidHolder = ((JSONObject)outputImages.get(outputImages.length()-1)).getJSONObject("image").get("imageData").toString();
                    thumb = ((JSONObject)outputImages.get(outputImages.length()-1)).getJSONObject("image").get("imageDataThumb").toString();
                }

            }

            // **********************************************************
            // Generating Fragments
            // **********************************************************

            // Header data

            Map headerMap = toMap(header_json);

            // Body text for the XML page; which body it finally holds depends on the branch below.
            String body								= "";

            // ******************************************************************************************************
            // Multiple sides or one side only

            if (resultJson.getJSONObject("documentresult").has("documentresult")) {

                Log.d("ResultActivity", "-");
                Log.d("ResultActivity", "multiple sides...");
                Log.d("ResultActivity", "-");

                // The nested array holds one entry per side; its presence alone selects this
                // branch, and a result without it goes to the single-side branch.
                JSONArray documentresult 		= (JSONArray)resultJson.getJSONObject("documentresult").get("documentresult");

                // Accumulators shared by all sides: entries from every side are appended to the
                // same lists, so a field reported on two sides appears twice.
                ArrayList<HashMap<String, Object>> mrzData 		= new ArrayList<>();
                ArrayList<HashMap<String, Object>> barcodeData 	= new ArrayList<>();
                ArrayList<HashMap<String, Object>> roiData 		= new ArrayList<>();

                // The five security lists stay index-aligned, since every feature appends exactly
                // one entry to each, so position i in all five describes one feature. Features
                // from the top-level body come first, followed by each side's features in array
                // order.
                ArrayList<String> securityName_array			= new ArrayList<>();
                ArrayList<String> securityValue_array			= new ArrayList<>();
                ArrayList<String> securityMsg_array				= new ArrayList<>();
                ArrayList<String> securityVerified_array		= new ArrayList<>();
                ArrayList<String> secId_array					= new ArrayList<>();

                // Starts as the top-level body; each loop pass replaces it, so after the loop it
                // holds the last side's body, or stays the top-level one when the array is empty.
                body							= resultJson.getJSONObject("documentresult").getJSONObject("body").toString();

                JSONObject body_json2 			= resultJson.getJSONObject("documentresult").getJSONObject("body");

                Log.d("ResultActivity", "body  " + body_json2.toString());

                // A JSON null stringifies as "null", so this skips a top-level security that is
                // null; a missing security key makes get throw and stops parsing.
                if (!body_json2.get("security").toString().equals("null")) {

                    Map dataMap2 = toMap(body_json2.getJSONObject("security"));

                    Log.d("ResultActivity", dataMap2.keySet().toString());
                    Log.d("ResultActivity", body_json2.getJSONObject("security").toString());

                    // These probes try casting each known entry to a list and read its size; a
                    // single value is absorbed by the catch, and none of them adds to the
                    // collected lists.
                    if(dataMap2.containsKey("securitybrightness")) {
                        try {
                            ArrayList<Double> secBrightness2 = (ArrayList<Double>)dataMap2.get("securitybrightness");
                            secBrightness2.size();
                        }
                        catch (ClassCastException e) {
                            // single entry instead of a list
                        }
                    }

                    if(dataMap2.containsKey("mrzchecksum")) {
                        try {
                            ArrayList<Boolean> mrzChecksum2 = (ArrayList<Boolean>)dataMap2.get("mrzchecksum");
                            mrzChecksum2.size();
                        }
                        catch (ClassCastException e) {
                            // single entry instead of a list
                        }
                    }

                    if(dataMap2.containsKey("securityinterrogator")) {
                        try {
                            ArrayList<Boolean> mrzChecksum2 = (ArrayList<Boolean>)dataMap2.get("securityinterrogator");
                            mrzChecksum2.size();
                        }
                        catch (ClassCastException e) {
                            // single entry instead of a list
                        }
                    }

                    if(dataMap2.containsKey("securitydatechecker")) {
                        // date checker entries are not evaluated here
                    }

                    if(dataMap2.containsKey("securitycomparator")) {
                        try {
                            ArrayList<Boolean> mrzChecksum2 = (ArrayList<Boolean>)dataMap2.get("securitycomparator");
                            mrzChecksum2.size();
                        }
                        catch (ClassCastException e) {
                            // single entry instead of a list
                        }
                    }

                    // Every key of the security map, including those probed above, is read as
                    // features. toMap turned arrays into ArrayList and objects into HashMap, so a
                    // list passes the cast and a single object lands in the catch, where it is
                    // read as one feature. Example: {"a":[f1,f2],"b":f3} appends three aligned
                    // entries.
                    Iterator<String> secKeys			= dataMap2.keySet().iterator();

                    while (secKeys.hasNext()) {

                        String feat 					= secKeys.next().toString();
                        HashMap<String, Object> features;
                        ArrayList<HashMap<String, Object>> securityFeature;

                        Log.d("ResultActivity", feat);
                        try {
                            securityFeature = (ArrayList<HashMap<String, Object>>)dataMap2.get(feat);
                            Log.d("security", "securityFeature: + " + securityFeature.size());

                            Iterator<HashMap<String, Object>> secFe 	= securityFeature.iterator();

                            while (secFe.hasNext()) {
                                features					= secFe.next();
                                securityName_array.add(features.get("name").toString());
                                securityMsg_array.add(features.get("statusMsg").toString());
                                securityVerified_array.add(features.get("verified").toString());
                                secId_array.add(features.get("id").toString());

                                // A feature without riskValue gets the text "100", keeping the
                                // value list the same length as the other four.
                                if (features.get("riskValue") == null)
                                    securityValue_array.add("100");
                                else
                                    securityValue_array.add(features.get("riskValue").toString());
                            }
                        }

                        catch (ClassCastException e) {
                            // a single feature instead of a list
                            features 								= (HashMap<String, Object>)dataMap2.get(feat);
                            // An absent name, statusMsg, verified or id makes toString throw a
                            // NullPointerException that no inner catch handles, so parsing of the
                            // whole result stops. An entry that is a list of non-map items, or a
                            // plain value, fails this second cast too and also ends parsing.
                            securityName_array.add(features.get("name").toString());
                            securityMsg_array.add(features.get("statusMsg").toString());
                            securityVerified_array.add(features.get("verified").toString());
                            secId_array.add(features.get("id").toString());

                            if (features.get("riskValue") == null)
                                securityValue_array.add("100");
                            else
                                securityValue_array.add(features.get("riskValue").toString());
                        }
                    }

                }

                Log.d("ResultActivity", "security: "+ securityName_array.size());

                // Per-side pass: each side's data and security are merged into the shared lists in
                // array order.
                for (int i=0; i < documentresult.length(); i++){

                    JSONObject jsonObject2 		= (JSONObject)documentresult.get(i);
                    body = jsonObject2.getJSONObject("body").toString();

                    body_json2 					= jsonObject2.getJSONObject("body");

                    Log.d("ResultActivity", "body " + i +" " + body_json2.toString());

                    // A side whose data is a JSON null contributes nothing, including no security
                    // entries, because the security block sits inside this check.
                    if (!body_json2.get("data").toString().equals("null")) {

                        Map dataMap2 = toMap(body_json2.getJSONObject("data"));

                        // MRZ;

                        if(dataMap2.containsKey("mrzdata")) {

                            Log.d("ResultActivity", "Mrz data " + dataMap2.get("mrzdata").toString());

                            // toMap yields an ArrayList for a JSON array and a HashMap for an
                            // object; a HashMap's text starts with "{", so that case adds one map,
                            // while a list's text starts with "[" and all its maps are added.
                            // Example: two MRZ fields given as an array add two entries.
                            if (!dataMap2.get("mrzdata").toString().startsWith("{")) {
                                mrzData.addAll((Collection<? extends HashMap<String, Object>>) dataMap2.get("mrzdata"));
                            }
                            else mrzData.add((HashMap<String, Object>) dataMap2.get("mrzdata"));
                        } else {
                            Log.d("ResultActivity", "body map does not contain mrz data.");
                        }

                        // Barcode;

                        if(dataMap2.containsKey("barcodedata")) {

                            // Barcode and ROI entries use the same list-or-single test as MRZ.
                            if (!dataMap2.get("barcodedata").toString().startsWith("{")) {
                                barcodeData.addAll((Collection<? extends HashMap<String, Object>>) dataMap2.get("barcodedata"));
                            }
                            else barcodeData.add((HashMap<String, Object>) dataMap2.get("barcodedata"));
                        }

                        // Roi;

                        if(dataMap2.containsKey("roidata")) {

                            if (!dataMap2.get("roidata").toString().startsWith("{"))
                                roiData.addAll((Collection<? extends HashMap<String, Object>>) dataMap2.get("roidata"));
                            else roiData.add((HashMap<String, Object>) dataMap2.get("roidata"));
                        }

                        // Security;

                        if (!body_json2.get("security").toString().equals("")) {

                            if (!body_json2.get("security").toString().equals("null")) {

                                Map dataMap = toMap(body_json2.getJSONObject("security"));

                                Log.d("ResultActivity", dataMap.keySet().toString());
                                Log.d("ResultActivity", body_json2.getJSONObject("security").toString());

                                if(dataMap.containsKey("securitybrightness")) {
                                    try {
                                        ArrayList<Double> secBrightness2 = (ArrayList<Double>)dataMap.get("securitybrightness");
                                        secBrightness2.size();
                                    }
                                    catch (ClassCastException e) {
                                        // single entry instead of a list
                                    }
                                }

                                if(dataMap.containsKey("mrzchecksum")) {
                                    try {
                                        ArrayList<Boolean> mrzChecksum2	= (ArrayList<Boolean>)dataMap.get("mrzchecksum");
                                        mrzChecksum2.size();
                                    }
                                    catch (ClassCastException e) {
                                        // single entry instead of a list
                                    }
                                }

                                if(dataMap.containsKey("securityinterrogator")) {
                                    try {
                                        ArrayList<Boolean> mrzChecksum2 = (ArrayList<Boolean>)dataMap.get("securityinterrogator");
                                        mrzChecksum2.size();
                                    }
                                    catch (ClassCastException e) {
                                        // single entry instead of a list
                                    }
                                }

                                if(dataMap.containsKey("securitydatechecker")) {
                                    // date checker entries are not evaluated here
                                }

                                if(dataMap.containsKey("securitycomparator")) {
                                    try {
                                        ArrayList<Boolean> mrzChecksum2					= (ArrayList<Boolean>)dataMap.get("securitycomparator");
                                        mrzChecksum2.size();
                                    }
                                    catch (ClassCastException e) {
                                        // single entry instead of a list
                                    }
                                }

                                Iterator<String> dataIterator	= dataMap.keySet().iterator();

                                while (dataIterator.hasNext()) {

                                    String feat 					= dataIterator.next().toString();
                                    HashMap<String, Object> securityFeatureMap;
                                    ArrayList<HashMap<String, Object>> securityFeature2;

                                    Log.d("ResultActivity", feat);
                                    try {
                                        securityFeature2 								= (ArrayList<HashMap<String, Object>>)dataMap.get(feat);
                                        Log.d("security", "securityFeature: + " + securityFeature2.size());

                                        Iterator<HashMap<String, Object>> secFeIterator 	= securityFeature2.iterator();

                                        while (secFeIterator.hasNext()) {
                                            securityFeatureMap								= secFeIterator.next();
                                            securityName_array.add(securityFeatureMap.get("name").toString());
                                            securityMsg_array.add(securityFeatureMap.get("statusMsg").toString());
                                            securityVerified_array.add(securityFeatureMap.get("verified").toString());
                                            secId_array.add(securityFeatureMap.get("id").toString());

                                            if (securityFeatureMap.get("riskValue") == null)
                                                securityValue_array.add("100");
                                            else
                                                securityValue_array.add(securityFeatureMap.get("riskValue").toString());
                                        }
                                    }
                                    catch (ClassCastException e) {
                                        // a single feature instead of a list
                                        securityFeatureMap 								= (HashMap<String, Object>)dataMap.get(feat);
                                        securityName_array.add(securityFeatureMap.get("name").toString());
                                        securityMsg_array.add(securityFeatureMap.get("statusMsg").toString());
                                        securityVerified_array.add(securityFeatureMap.get("verified").toString());
                                        secId_array.add(securityFeatureMap.get("id").toString());

                                        if (securityFeatureMap.get("riskValue") == null)
                                            securityValue_array.add("100");
                                        else
                                            securityValue_array.add(securityFeatureMap.get("riskValue").toString());
                                    }
                                }

                            }

                        }

                    }

                    Log.d("ResultActivity", "security: "+ securityName_array.size());

                }

                // mrz1, mrz2 and mrz3 are passed as null, so buildFragments takes its MRZ values
                // only from mrzData.
                buildFragments(imgDataFront,
                        imgDataHolder,
                        imgDataHolderLive,
                        imgDataRfidHolder,
                        mrzData, barcodeData, roiData,
                        headerMap,
                        secId_array,
                        securityName_array,
                        securityMsg_array,
                        securityValue_array,
                        securityVerified_array,
                        null,
                        null,
                        null,
                        header_json.toString(),
                        body,
                        processingStatus,
                        securityStatus,
                        securityState_obj.toString(),
                        livenessState_obj.toString(),
                        approvalState_obj.toString(),
                        rfid_securityfeature_list,
                        rfid_secFeatures_value);

            }

            else {  // single side

                Log.d("ResultActivity", "-");
                Log.d("ResultActivity", "just one side...");
                Log.d("ResultActivity", "-");

                // Single-side branch: the same extraction as one per-side pass, but the lists
                // start empty and there is no separate top-level security pass, so only this
                // body's security features are collected.
                ArrayList<HashMap<String, Object>> mrzData_single 	= new ArrayList<>();
                ArrayList<HashMap<String, Object>> barcodeData_single 	= new ArrayList<>();
                ArrayList<HashMap<String, Object>> roiData_single 		= new ArrayList<>();


                ArrayList<String> securityName_array_single = new ArrayList<>();
                ArrayList<String> securityValue_array_single = new ArrayList<>();
                ArrayList<String> securityMsg_array_single = new ArrayList<>();
                ArrayList<String> securityVerified_array_single		= new ArrayList<>();
                ArrayList<String> secId_array_single = new ArrayList<>();

                JSONObject body_json2 		= resultJson.getJSONObject("documentresult").getJSONObject("body");
                Log.d("ResultActivity", "body  " + body_json2.toString());

                // As in the per-side pass, security is read only inside this check, so a null data
                // object also drops all security entries.
                if (!body_json2.get("data").toString().equals("null")) {

                    Map dataMap2 = toMap(body_json2.getJSONObject("data"));

                    // MRZ;

                    if(dataMap2.containsKey("mrzdata")) {

                        Log.d("ResultActivity", "Mrz data " + dataMap2.get("mrzdata").toString());

                        if (!dataMap2.get("mrzdata").toString().startsWith("{")) {
                            mrzData_single.addAll((Collection<? extends HashMap<String, Object>>) dataMap2.get("mrzdata"));
                        }
                        else mrzData_single.add((HashMap<String, Object>) dataMap2.get("mrzdata"));
                    } else {
                        Log.d("ResultActivity", "body map does not contain mrz data.");
                    }

                    // Barcode;

                    if(dataMap2.containsKey("barcodedata")) {

                        if (!dataMap2.get("barcodedata").toString().startsWith("{")) {
                            barcodeData_single.addAll((Collection<? extends HashMap<String, Object>>) dataMap2.get("barcodedata"));
                        }
                        else barcodeData_single.add((HashMap<String, Object>) dataMap2.get("barcodedata"));
                    }

                    // Roi;

                    if(dataMap2.containsKey("roidata")) {

                        if (!dataMap2.get("roidata").toString().startsWith("{"))
                            roiData_single.addAll((Collection<? extends HashMap<String, Object>>) dataMap2.get("roidata"));
                        else roiData_single.add((HashMap<String, Object>) dataMap2.get("roidata"));
                    }

                    // Security;

                    Log.d("ResultActivity", "security");

                    if (!body_json2.get("security").toString().equals("")) {

                        if (!body_json2.get("security").toString().equals("null")) {

                            Map dataMap = toMap(body_json2.getJSONObject("security"));


                            Log.d("ResultActivity", dataMap.keySet().toString());
                            Log.d("ResultActivity", body_json2.getJSONObject("security").toString());

                            if(dataMap.containsKey("securitybrightness")) {
                                try {
                                    ArrayList<Double> secBrightness2 = (ArrayList<Double>)dataMap.get("securitybrightness");
                                    secBrightness2.size();
                                }
                                catch (ClassCastException e) {
                                    // single entry instead of a list
                                }
                            }

                            if(dataMap.containsKey("mrzchecksum")) {
                                try {
                                    ArrayList<Boolean> mrzChecksum2	= (ArrayList<Boolean>)dataMap.get("mrzchecksum");
                                    mrzChecksum2.size();
                                }
                                catch (ClassCastException e) {
                                    // single entry instead of a list
                                }
                            }

                            if(dataMap.containsKey("securityinterrogator")) {
                                try {
                                    ArrayList<Boolean> mrzChecksum2 = (ArrayList<Boolean>)dataMap.get("securityinterrogator");
                                    mrzChecksum2.size();
                                }
                                catch (ClassCastException e) {
                                    // single entry instead of a list
                                }
                            }

                            if(dataMap.containsKey("securitydatechecker")) {
                                // date checker entries are not evaluated here
                            }

                            if(dataMap.containsKey("securitycomparator")) {
                                try {
                                    ArrayList<Boolean> mrzChecksum2					= (ArrayList<Boolean>)dataMap.get("securitycomparator");
                                    mrzChecksum2.size();
                                }
                                catch (ClassCastException e) {
                                    // single entry instead of a list
                                }
                            }

                            Iterator<String> dataIterator	= dataMap.keySet().iterator();

                            while (dataIterator.hasNext()) {

                                String feat 					= dataIterator.next().toString();
                                HashMap<String, Object> securityFeatureMap;
                                ArrayList<HashMap<String, Object>> securityFeature2;

                                Log.d("ResultActivity", feat);
                                try {
                                    securityFeature2 								= (ArrayList<HashMap<String, Object>>)dataMap.get(feat);
                                    Log.d("security", "securityFeature: + " + securityFeature2.size());

                                    Iterator<HashMap<String, Object>> secFeIterator 	= securityFeature2.iterator();

                                    while (secFeIterator.hasNext()) {
                                        securityFeatureMap								= secFeIterator.next();
                                        securityName_array_single.add(securityFeatureMap.get("name").toString());
                                        securityMsg_array_single.add(securityFeatureMap.get("statusMsg").toString());
                                        securityVerified_array_single.add(securityFeatureMap.get("verified").toString());
                                        secId_array_single.add(securityFeatureMap.get("id").toString());

                                        if (securityFeatureMap.get("riskValue") == null)
                                            securityValue_array_single.add("100");
                                        else
                                            securityValue_array_single.add(securityFeatureMap.get("riskValue").toString());
                                    }
                                }

                                catch (ClassCastException e) {
                                    // a single feature instead of a list
                                    securityFeatureMap 				= (HashMap<String, Object>)dataMap.get(feat);
                                    securityName_array_single.add(securityFeatureMap.get("name").toString());
                                    securityMsg_array_single.add(securityFeatureMap.get("statusMsg").toString());
                                    securityVerified_array_single.add(securityFeatureMap.get("verified").toString());
                                    secId_array_single.add(securityFeatureMap.get("id").toString());

                                    if (securityFeatureMap.get("riskValue") == null)
                                        securityValue_array_single.add("100");
                                    else
                                        securityValue_array_single.add(securityFeatureMap.get("riskValue").toString());
                                }
                            }

                        }
                    }

                }

                Log.d("ResultActivity", "buildFragemtns");

                // The full text of the single body is passed, so the XML page receives the same
                // object that was parsed above.
                buildFragments(imgDataFront,
                        imgDataHolder,
                        imgDataHolderLive,
                        imgDataRfidHolder,
                        mrzData_single, barcodeData_single, roiData_single,
                        headerMap,
                        secId_array_single,
                        securityName_array_single,
                        securityMsg_array_single,
                        securityValue_array_single,
                        securityVerified_array_single,
                        null,
                        null,
                        null,
                        header_json.toString(),
                        body_json2.toString(),
                        processingStatus,
                        securityStatus,
                        securityState_obj.toString(),
                        livenessState_obj.toString(),
                        approvalState_obj.toString(),
                        rfid_securityfeature_list,
                        rfid_secFeatures_value);

            }

        } catch (JSONException ex) {
            // JSON errors log only their message and other errors print a stack trace; either way
            // control falls through to the setup below.
            Log.e(TAG, ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Tab host comes before the pager because the listeners registered in both setups call
        // into mTabHost and mViewPager. The tab count is fixed at four or five regardless of how
        // many pages were built.
        initialiseTabHost(savedInstanceState);
        initialiseViewPager(fragments);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Alternative setup path that re-creates the tabs and, when a saved state exists, reselects
     * the tab stored under "tab" by onSaveInstanceState.
     */
    private void buildFragments() {
        initialiseTabHost(savedInstanceState); if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); // set the tab as per saved state
        }
    }

    // Save current tab state.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // mTabHost is null when onCreate had no extras, so the tag is saved only after tabs exist.
        if (mTabHost != null) {
            outState.putString("tab", mTabHost.getCurrentTabTag());
        }
        super.onSaveInstanceState(outState);
    }

    private void initialiseViewPager(List<Fragment> fragments) {

        // The adapter wraps the fragments list as built, so pages appear in the order
        // buildFragments appended them.
        mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);

        mViewPager = super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);

        // Registering this activity routes page selection to onPageSelected, which moves the tab
        // host, and scroll events to the swipe-to-finish logic.
        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * Builds the tab row. setup is required on a TabHost found by id before tabs are added. Tab
     * order here must match the page order in buildFragments, and both read the same
     * "enable_face_match" preference with default true, so the optional fifth tab and fifth page
     * appear together.
     */
    private void initialiseTabHost(Bundle args) {
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup();
        // Tag strings are the keys of mapTabInfo and what onSaveInstanceState stores; the escaped
        // indicator text is drawn with faTypeFace in the loop below.
        TabHost.TabSpec tab_result = mTabHost.newTabSpec("Result").setIndicator("\uf183");
        TabInfo tab1 = new TabInfo("Result", ResultFragment.class, args);
        ResultActivity.addTab(this, this.mTabHost, tab_result, tab1);
        this.mapTabInfo.put(tab1.tag, tab1);

        TabHost.TabSpec tab_mrz = mTabHost.newTabSpec("MRZ").setIndicator("MRZ");
        TabInfo tab2 = new TabInfo("MRZ", ResultMrzFragment.class, args);
        ResultActivity.addTab(this, this.mTabHost, tab_mrz, tab2);
        this.mapTabInfo.put(tab2.tag, tab2);

        TabHost.TabSpec tab_ocr = mTabHost.newTabSpec("OCR").setIndicator("\uf06e");
        TabInfo tab3 = new TabInfo("OCR", ResultRoiFragment.class, args);
        ResultActivity.addTab(this, this.mTabHost, tab_ocr, tab3);
        this.mapTabInfo.put(tab3.tag, tab3);

        TabHost.TabSpec tab_sec = mTabHost.newTabSpec("Security").setIndicator("\uf132");
        TabInfo tab4 = new TabInfo("Security", ResultSecurityFragment.class, args);
        ResultActivity.addTab(this, this.mTabHost, tab_sec, tab4);
        this.mapTabInfo.put(tab4.tag, tab4);

        SharedPreferences prefs 	= getSharedPreferences("zalvofen.prefs", Context.MODE_PRIVATE);
        boolean _enable_face		= prefs.getBoolean("enable_face_match", true);

        if (_enable_face) {

            TabHost.TabSpec tab_face = mTabHost.newTabSpec("Face").setIndicator("\uf2be");
            TabInfo tab5 = new TabInfo("Face", ResultFaceFragment.class, args);
            ResultActivity.addTab(this, this.mTabHost, tab_face, tab5);
            this.mapTabInfo.put(tab5.tag, tab5);

        }

        // Attaching the listener only after the tabs exist keeps the first addTab, which selects
        // tab 0, from calling onTabChanged while mViewPager may still be unset.
        mTabHost.setOnTabChangedListener(this);

        // Every tab gets the same font, size, colour and background; with face matching off the
        // loop covers four tabs and faceView stays unset.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            TextView tv1;
            tv1 = mTabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);

            tv1.setTypeface(faTypeFace);
            tv1.setTextSize(11);
            tv1.setTextColor(Color.WHITE);

            mTabHost.getTabWidget().getChildTabViewAt(i).setBackgroundColor(Color.parseColor("#002244"));

            // Positions 0 to 4 map to result, MRZ, OCR, security and face, the order in which the
            // tabs were added above.
            if (i == 0) resultView = mTabHost.getTabWidget().getChildTabViewAt(i);
            if (i == 1) mrzView = mTabHost.getTabWidget().getChildTabViewAt(i);
            if (i == 2) ocrView = mTabHost.getTabWidget().getChildTabViewAt(i);
            if (i == 3) securityView = mTabHost.getTabWidget().getChildTabViewAt(i);
            if (i == 4) {
                Log.d(TAG, "faceview ... setted.");
                faceView = mTabHost.getTabWidget().getChildTabViewAt(i);
            }

        }

        mTabHost.getTabWidget().setStripEnabled(true);
        mTabHost.getTabWidget().setLeftStripDrawable(R.drawable.my_strip_tab);
        mTabHost.getTabWidget().setRightStripDrawable(R.drawable.my_strip_tab);
    }

    // Manages the Tab changes, synchronizing it with Pages
    @Override
    public void onTabChanged(String tag) {
        // The tab index selects the page with the same index, which holds only because pages and
        // tabs are added in matching order.
        int pos = mTabHost.getCurrentTab();

        Log.i(TAG, " onTabChanged " + pos);

        this.mViewPager.setCurrentItem(pos);

        // Choosing the first tab re-arms the swipe-to-finish gate.
        if (pos == 0) left_right = true;

    }

    /**
     * Set by onPageScrollStateChanged when a drag begins and cleared after the next scroll
     * callback, so direction is judged once per drag.
     */
    private boolean checkDirection;
    /**
     * The next callback counts as a move toward the following page when its offset is below 0.5
     * and it has moved more than 1 pixel.
     */
    private static final float thresholdOffset = 0.5f;
    private static final int thresholdOffsetPixels = 1;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        Log.d(TAG, "onPageScrolled " + position);
        Log.d(TAG, "onPageScrolled Data.result_swip " + Data.result_swip);

        // When Data.result_swip is set, the first callback of each drag decides: a small positive
        // offset counts as moving forward and keeps the gate armed; anything else finishes the
        // activity if the gate is armed. Example: a callback with offset 0.0 and 0 pixels, as when
        // dragging past the first page, fails the test and closes the screen; dragging back from
        // page 2 reports position 1 with an offset near 1 and fails it too. With the flag off the
        // gate is cleared.
        if (Data.result_swip) {

            if (checkDirection) {
                if (thresholdOffset > positionOffset && positionOffsetPixels > thresholdOffsetPixels) {
                    left_right = true;
                    Log.d(TAG, "checkDirection onPageScrolled left");

                } else {
                    Log.d(TAG, "checkDirection onPageScrolled right");
                    if (left_right) finish();

                    left_right = true;

                }
                checkDirection = false;
            }
        } else {
            left_right = false;
        }

    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, " onPageSelected " + position);
        // Mirrors page selection onto the tab host; the resulting tab change calls onTabChanged,
        // which sets the same page again.
        this.mTabHost.setCurrentTab(position);
    }

    private boolean scrollStarted;

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.i(TAG, "onPageScrollStateChanged state " + state);
        // Only the first DRAGGING state after a non-drag arms checkDirection; any other state
        // clears scrollStarted. Example: DRAGGING sets both flags, then SETTLING and IDLE clear
        // scrollStarted, so the next drag arms checkDirection again.
        if (!scrollStarted && state == ViewPager.SCROLL_STATE_DRAGGING) {
            scrollStarted = true;
            checkDirection = true;
        } else {
            scrollStarted = false;
        }
    }

    /**
     * Appends the result, MRZ, OCR and security pages and, when face matching is enabled, the face
     * page, always in that order and each with null arguments when its data is missing, so page
     * positions stay fixed. contentID, name, msg, value and verified must be index-aligned lists.
     * An exception here propagates to build, leaving only the pages appended before it.
     */
    private void buildFragments(String frontImage, String holderImage, String holderLiveImage, String rfidHolderImage,
                                ArrayList<HashMap<String, Object>> mrzData,
                                ArrayList<HashMap<String, Object>> barcodeData,
                                ArrayList<HashMap<String, Object>> roiData,
                                Map headerData,
                                ArrayList<String> contentID,
                                ArrayList<String> name,
                                ArrayList<String> msg,
                                ArrayList<String> value,
                                ArrayList<String> verified,
                                Map mrz1,
                                Map mrz2,
                                Map mrz3,
                                String header,
                                String body,
                                HashMap<String, String> processingStatus,
                                HashMap<String, String> securityStatus,
                                String secState,
                                String livState,
                                String appState,
                                ArrayList<String> secFeaturesRFID_names,
                                ArrayList<String>secFeaturesRFID_values) {

        Log.d("ResultActivity", "buildFragments...");

        Log.d("ResultActivity", "header map: " + headerData.toString());
        Log.d("ResultActivity", "securityState: " + secState);
        Log.d("ResultActivity", "livenessState" + livState);
        Log.d("ResultActivity", "approvalState: " + appState);

        // The summary page needs a header with both "id" and "overallriskvalue"; otherwise it is
        // added without arguments.
        if (headerData != null && headerData.containsKey("id") &&
                headerData.containsKey("overallriskvalue")) {

            String name_str 			= "";
            String surname 				= "";
            String dateOfBirth 			= "";
            // The header's country code is the first choice; when it is null or empty it is filled
            // further down from the MRZ issuing state.
            String countryCode 			= (String)headerData.get("countryCodeICAO");
            String documentnumber 		= "";

            // MRZ values come from mrzData by exact id, and with several entries of the same id
            // the last one wins. The mrz1 branch below runs only when mrzData is empty.
            if (mrzData != null && mrzData.size() > 0) {

                Iterator<HashMap<String, Object>> mrzIterator = mrzData.iterator();

                while (mrzIterator.hasNext()) {

                    HashMap<String, Object> mrzMap = mrzIterator.next();

                    if (mrzMap.keySet().contains("id")) {

                        Log.d("ResultActivity", mrzMap.get("id").toString());

                        if (mrzMap.get("id").equals("da:mrz:text:documentnumber::0")) {
                            documentnumber = mrzMap.get("value").toString();
                        }

                        if (mrzMap.get("id").equals("da:mrz:text:dateofexpiry::0")) {
                            mrzMap.get("value").toString();
                        }

                        if (mrzMap.get("id").equals("da:mrz:text:documenttype::0")) {
                            mrzMap.get("value").toString();
                        }

                        if (mrzMap.get("id").equals("da:mrz:text:givenname::0")) {
                            name_str = mrzMap.get("value").toString();
                        }
                        if (mrzMap.get("id").equals("da:mrz:text:surname::0")) {
                            surname = mrzMap.get("value").toString();
                        }
                        if (mrzMap.get("id").equals("da:mrz:text:dateofbirth::0")) {
                            dateOfBirth = mrzMap.get("value").toString();
                        }

                    }

                }

            } else if (mrz1 != null && mrz1.size() > 0) {

                if (mrz1.get("id").equals("da:mrz:text:documentnumber::0")) {
                    documentnumber = mrz1.get("value").toString();
                }

                if (mrz1.get("id").equals("da:mrz:text:dateofexpiry::0")) {
                    mrz1.get("value").toString();
                }

                if (mrz1.get("id").equals("da:mrz:text:documenttype::0")) {
                    mrz1.get("value").toString();
                }

                if (mrz1.get("id").equals("da:mrz:text:givenname::0")) {
                    name_str = mrz1.get("value").toString();
                }
                if (mrz1.get("id").equals("da:mrz:text:surname::0")) {
                    surname = mrz1.get("value").toString();
                }
                if (mrz1.get("id").equals("da:mrz:text:dateofbirth::0")) {
                    dateOfBirth = mrz1.get("value").toString();
                }

            }

            // These casts rely on toMap having turned nested objects into maps. standardData and
            // its documentnumber and dateofexpiry entries must exist, since they are dereferenced
            // below; a missing one throws and ends this method before any page is added.
            Map standardData 		= (Map)headerData.get("standardData");
            Map documentNumber 		= (Map)standardData.get("documentnumber");
            Map expiryDate 			= (Map)standardData.get("dateofexpiry");
            Map nameData 			= (Map)standardData.get("name");
            Map dateOfBirth2 		= (Map)standardData.get("dateofbirth");

            Map driverLicenseClass 	= (Map)standardData.get("driverlicenseclasses");
            Map ageOfHolder 		= (Map)standardData.get("ageofholder");

            // Parallel label and value lists for the summary page: label i goes with value i.
            ArrayList<String> securityName 	= new ArrayList<>();
            ArrayList<String> securityMsg 	= new ArrayList<>();

            securityName.add("Document Name ");
            securityMsg.add((String)headerData.get("name"));
            securityName.add("Document Id ");
            securityMsg.add((String)headerData.get("id"));
            securityName.add("Document Number ");
            // The number from standardData replaces any MRZ document number read above; a missing
            // value makes it null.
            documentnumber = (String)documentNumber.get("value");
            securityMsg.add(documentnumber);


            // Optional rows are added only when standardData has the entry; concatenating with ""
            // turns a missing inner value into the text "null".
            if (driverLicenseClass != null) {
                securityName.add("Driver License Classes ");
                securityMsg.add("" + driverLicenseClass.get("value"));
            }

            if (ageOfHolder != null) {
                securityName.add("Age ");
                securityMsg.add("" + ageOfHolder.get("value"));
            }


            // Example: day d, month m and year y give "d.m.y"; if any part is absent the text
            // contains "null" and the row is skipped.
            String expdate = expiryDate.get("day") + "." + expiryDate.get("month") + "." + expiryDate.get("year");

            if (!expdate.contains("null"))
            {
                securityName.add("Expiry date ");
                securityMsg.add(expdate);
            }

            String overallRisk = (String)headerData.get("overallriskvalue");

            boolean isSample = false;
            boolean isExp = false;

            // isSample and isExp depend on contentID and verified being aligned. Example: an id
            // containing "sample" at index 3 with verified "-1" at index 3 sets isSample; both
            // flags feed the log lines below.
            if (contentID != null) {
                for(int i = 0; i < contentID.size(); i++) {
                    Log.d("ResultActivity", "secCI: " + contentID.get(i));

                    if (contentID.get(i).contains("sample")) {
                        Log.d("ResultActivity", "secCI: " + verified.get(i));
                        if (verified.get(i).equals("-1"))
                            isSample = true;
                    }

                    if (contentID.get(i).contains("expiry") &&
                            contentID.get(i).contains("datechecker")) {
                        if (verified.get(i).equals("-1"))
                            isExp = true;
                    }

                }

            }

            String secState_risk = "", secState_short = "", secState_msg = "";

            // The state is parsed back from its JSON text and keys are read in order, so a missing
            // "securityMessage" leaves the short text already set but message and risk empty. A
            // numeric riskValue becomes text through the concatenation.
            if (secState != null && secState != "") {

                Log.d("ResultActivity", "security state object");
                Log.d("ResultActivity", secState);

                try {

                    JSONObject secState_obj = new JSONObject(secState);

                    secState_short = (String)secState_obj.get("short");
                    secState_msg = (String)secState_obj.get("securityMessage");
                    secState_risk 	= (secState_obj.get("riskValue")) + "";

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            String livState_short = "";
            // Only the short text is taken from the liveness and approval states; a parse failure
            // or missing key leaves it empty.
            if (livState!= null && livState != "") {
                try {
                    JSONObject livState_obj = new JSONObject(livState);
                    livState_short = (String)livState_obj.get("short");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            String appState_short = "";
            if (appState!= null && appState != "") {
                try {
                    JSONObject appState_obj = new JSONObject(appState);
                    appState_short = (String)appState_obj.get("short");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            Bundle b 		= new Bundle();
            b.putString("riskValueSecurityState", secState_risk);
            b.putString("shortSecurityState", secState_short);
            b.putString("securityMessageSecurityState", secState_msg);
            b.putString("shortLivenessState", livState_short);
            b.putString("shortApprovalState", appState_short);

            // Status extras are added only when the source maps have entries. Boolean.parseBoolean
            // yields true only for "true" ignoring case, so a missing issample or isexpired
            // becomes false.
            if (!processingStatus.isEmpty()) {
                b.putString("processingStatusShort", processingStatus.get("short"));
            }

            if (!securityStatus.isEmpty()) {
                b.putString("SS_short", securityStatus.get("statusshort"));
                boolean sample = Boolean.parseBoolean(securityStatus.get("issample"));
                boolean exp = Boolean.parseBoolean(securityStatus.get("isexpired"));

                b.putBoolean("sample", sample);
                b.putBoolean("expiry", exp);
            }

            Log.d("ResultActivity", "Bundle");

            Log.d("ResultActivity", "list: " + securityName);
            Log.d("ResultActivity", "list: " + securityMsg);

            Log.d("ResultActivity", frontImage);
            Log.d("ResultActivity", overallRisk);
            Log.d("ResultActivity", "sample: " + isSample);
            Log.d("ResultActivity", "expiry: " + isExp);

            Log.d("ResultActivity", surname + " - " + name_str);

            // ROI values fill only the name, birth, expiry and number fields that are still empty;
            // ids are matched by substring and the last match wins. Example: with surname empty,
            // an ROI id containing "surname" supplies it.
            if (roiData != null && roiData.size() > 0) {

                if (surname.equals("")) {
                    Iterator<HashMap<String, Object>> roiIterator = roiData.iterator();
                    while (roiIterator.hasNext()) {
                        HashMap<String, Object> roiMap = roiIterator.next();
                        if (roiMap.get("id").toString().contains("surname")) {
                            surname = roiMap.get("value").toString();
                        }
                    }
                }

                if (name_str.equals("")) {
                    Iterator<HashMap<String, Object>> iDocIterator = roiData.iterator();
                    while (iDocIterator.hasNext()) {
                        HashMap<String, Object> mrzMap = iDocIterator.next();
                        if (mrzMap.get("id").toString().contains("givenname")) {
                            name_str = mrzMap.get("value").toString();
                        }
                    }
                }

                if (dateOfBirth.equals("")) {
                    Iterator<HashMap<String, Object>> iDocIterator = roiData.iterator();
                    while (iDocIterator.hasNext()) {
                        HashMap<String, Object> mrzMap = iDocIterator.next();
                        if (mrzMap.get("id").toString().contains("dateofbirth")) {
                            dateOfBirth = mrzMap.get("value").toString();
                        }
                    }
                }

                if (expdate == null || expdate.equals("")) {
                    Iterator<HashMap<String, Object>> iDocIterator = roiData.iterator();
                    while (iDocIterator.hasNext()) {
                        HashMap<String, Object> mrzMap = iDocIterator.next();
                        if (mrzMap.get("id").toString().contains("dateofexpiry")) {
                            expdate = mrzMap.get("value").toString();
                        }
                    }
                }

                if (documentnumber == null || documentnumber.equals("")) {
                    Iterator<HashMap<String, Object>> iDocIterator = roiData.iterator();
                    while (iDocIterator.hasNext()) {
                        HashMap<String, Object> mrzMap = iDocIterator.next();
                        if (mrzMap.get("id").toString().contains("documentnumber")) {
                            documentnumber = mrzMap.get("value").toString();
                        }
                    }
                }

            }

            // Names not found in MRZ or ROI come from standardData's name map, or "-" when that
            // map is absent.
            if (surname == null || surname.equals("")) {
                if (nameData != null) {
                    surname = (String)nameData.get("surname");
                } else
                    surname = "-";
            }
            if (name_str == null || name_str.equals("")) {
                if (nameData != null) {
                    name_str = (String)nameData.get("givenname");
                } else
                    name_str = "-";
            }

            // The bundle's birthday comes only from standardData, formatted like the expiry text;
            // the MRZ or ROI date of birth only reaches the log.
            String birthday = "-";
            if (dateOfBirth2 != null) {
                birthday = dateOfBirth2.get("day") + "." + dateOfBirth2.get("month") + "." + dateOfBirth2.get("year");
            }

            // ********************************************


            if (countryCode== null || countryCode.equals("")) {
                // The issuing state is looked up with the same exact-id matching used for the
                // other MRZ fields.
                if (mrzData != null && mrzData.size() > 0) {

                    Iterator<HashMap<String, Object>> mrzIterator = mrzData.iterator();
                    while (mrzIterator.hasNext()) {
                        HashMap<String, Object> mrzMap = mrzIterator.next();
                        if (mrzMap.keySet().contains("id")) {
                            Log.d("ResultActivity", mrzMap.get("id").toString());
                            if (mrzMap.get("id").equals("da:mrz:text:issuingstate::0")) {
                                countryCode = mrzMap.get("value").toString();
                            }

                        }
                    }


                } else if (mrz1 != null && mrz1.size() > 0) {

                    if (mrz1.get("id").equals("da:mrz:text:issuingstate::0")) {
                        countryCode = mrz1.get("value").toString();
                    }

                }
            }



            // ************************************************

            String driverLicenseClasses = "";
            if (driverLicenseClass != null) {
                driverLicenseClasses ="" +driverLicenseClass.get("value");
            }

            // Keys set for the summary page; "fields" and "values" carry the aligned label and
            // value lists.
            b.putString("givenname", name_str);
            b.putString("surname", surname);
            b.putString("birthday", birthday);
            b.putString("countryCodeICAO", countryCode);

            b.putStringArrayList("fields", securityName);
            b.putStringArrayList("values", securityMsg);
            b.putString("driverlicenseclasses", driverLicenseClasses);
            b.putString("front_image", front_image);
            Log.d("ResultActivity", "givenname: " + name_str);
            Log.d("ResultActivity", "surname: " + surname);
            Log.d("ResultActivity", "birthday: " + birthday);
            Log.d("ResultActivity", "countrycode: " + countryCode);
            Log.d("ResultActivity", "docnumber: " + documentnumber);
            Log.d("ResultActivity", "expirydate: " + expdate);

            Log.d("ResultActivity", "bundle: " + b);

            ResultFragment fragment = new ResultFragment();

            fragment.setArguments(b);

            fragments.add(fragment);
        }
        else {

            // Without the required header keys the summary page still takes position 0, with null
            // arguments.
            ResultFragment fragment = new ResultFragment();

            fragment.setArguments(null);

            fragments.add(fragment);

        }

        Log.d("ResultActivity", "mrzdata: " + mrzData);

        if (mrzData != null && mrzData.size() > 0) {

            Log.d("ResultActivity", "mrz data available...");

            // Arrays are sized to all MRZ entries but filled only for entries with an id, so
            // entries without one leave null slots at the end. A JSON null name stringifies as
            // "null", and then the id becomes the label. Example:
            // {"id":"da:mrz:text:surname::0","name":null,"value":"X"} is labelled by its id.
            String[] arrKeys 							= new String[mrzData.size()];
            String[] arrValues 							= new String[mrzData.size()];
            int p 										= 0;

            Iterator<HashMap<String, Object>> mrzIterator 	= mrzData.iterator();

            while (mrzIterator.hasNext()) {

                HashMap<String, Object> mrzMap 			= mrzIterator.next();

                if (mrzMap.keySet().contains("id")) {

                    if (mrzMap.get("name").toString().equals("null")) {
                        arrKeys[p]							= mrzMap.get("id").toString();
                    } else {
                        arrKeys[p]							= mrzMap.get("name").toString();
                    }
                    arrValues[p] 						= mrzMap.get("value").toString();
                    p++;
                }
            }

            Bundle b 			= new Bundle();
            b.putStringArray("name", arrKeys);
            b.putStringArray("value", arrValues);

            ResultMrzFragment fragment = new ResultMrzFragment();

            fragment.setArguments(b);

            fragments.add(fragment);
        }else {

            // Position 1 stays the MRZ page even without MRZ data.
            ResultMrzFragment fragment = new ResultMrzFragment();

            fragment.setArguments(null);

            fragments.add(fragment);
        }

        if ((roiData != null && roiData.size() > 0) || (barcodeData != null && barcodeData.size() > 0)) {

            // One slot per ROI and barcode entry: ROI entries fill the first slots and barcode
            // entries the rest. Example: three ROI and two barcode entries fill slots 0 to 2 and 3
            // to 4. Both iterators expect non-null lists, which build always passes.
            String[] arrKeys 										= new String[(roiData != null ? roiData.size() : 0) + (barcodeData != null ? barcodeData.size() : 0)];
            String[] arrValues 										= new String[(roiData != null ? roiData.size() : 0) + (barcodeData != null ? barcodeData.size() : 0)];
            int p 													= 0;
            Iterator<HashMap<String, Object>> roiIterator 			= roiData.iterator();

            while (roiIterator.hasNext()) {

                HashMap<String, Object> roiMap 				= roiIterator.next();

                if (roiMap.get("name").toString().equals("null")) {
                    arrKeys[p]									= roiMap.get("id").toString();
                } else {
                    arrKeys[p]									= roiMap.get("name").toString();
                }
                arrValues[p] 									= roiMap.get("value").toString();

                p++;
            }

            Iterator<HashMap<String, Object>> barcodeIterator 		= barcodeData.iterator();

            while (barcodeIterator.hasNext()) {

                HashMap<String, Object> barcodeMap 				= barcodeIterator.next();

                if (barcodeMap.get("name").toString().equals("null")) {
                    arrKeys[p]									= barcodeMap.get("id").toString();
                } else {
                    arrKeys[p]									= barcodeMap.get("name").toString();
                }
                arrValues[p] 									= barcodeMap.get("value").toString();

                p++;
            }


            Bundle b2 				= new Bundle();
            b2.putStringArray("name", arrKeys);
            b2.putStringArray("value", arrValues);

            ResultRoiFragment fragment = new ResultRoiFragment();

            fragment.setArguments(b2);

            fragments.add(fragment);

        } else {

            ResultRoiFragment fragment = new ResultRoiFragment();

            fragment.setArguments(null);

            fragments.add(fragment);

        }

        // The condition reduces to name and value being non-null; the inner check then also needs
        // non-empty msg, verified, name and value before the five aligned arrays are bundled.
        if ((name != null && value != null && msg != null) ||
                (name != null && value != null)) {

            if (msg != null && msg.size() > 0 &&
                    verified.size() > 0 && name.size() > 0 && value.size() > 0) {



                Bundle b2 				= new Bundle();

                b2.putStringArray("contentId", contentID.toArray(new String[]{}));
                b2.putStringArray("name", name.toArray(new String[]{}));
                b2.putStringArray("msgs", msg.toArray(new String[]{}));
                b2.putStringArray("verified", verified.toArray(new String[]{}));
                b2.putStringArray("value", value.toArray(new String[]{}));

                // RFID rows are added only when both RFID lists are non-empty; they pair by
                // position like the other arrays.
                if (((secFeaturesRFID_names != null) && (secFeaturesRFID_values != null)) &&
                        ((secFeaturesRFID_names.size() > 0) && (secFeaturesRFID_values.size() > 0))) {

                    b2.putStringArray("rfidName", secFeaturesRFID_names.toArray(new String[secFeaturesRFID_names.size()]));
                    b2.putStringArray("rfidVerified", secFeaturesRFID_values.toArray(new String[secFeaturesRFID_values.size()]));


                }
                ResultSecurityFragment fragment = new ResultSecurityFragment();

                fragment.setArguments(b2);

                fragments.add(fragment);

            }
            else {

                ResultSecurityFragment fragment = new ResultSecurityFragment();

                fragment.setArguments(null);

                fragments.add(fragment);

            }

        }
        else {

            // Position 3 stays the security page, with null arguments.
            ResultSecurityFragment fragment = new ResultSecurityFragment();

            fragment.setArguments(null);

            fragments.add(fragment);


        }

        // *****************************************************************************************************************************************************

        if (header == null ||
                (header != null && header.equals("")) ||
                body == null ||
                (body != null && body.equals("")) ) {

            // Neither branch appends this fragment to fragments, so the page list still lines up
            // with the tabs, which have no XML tab.
            ResultXmlFragment fragment = new ResultXmlFragment();

            fragment.setArguments(null);

        } else {

            Bundle b2 = new Bundle();
            b2.putString("header", header);
            b2.putString("body", body);

            ResultXmlFragment fragment = new ResultXmlFragment();

            fragment.setArguments(b2);

        }

        SharedPreferences prefs 	= getSharedPreferences("zalvofen.prefs", Context.MODE_PRIVATE);
        // Same preference and default as initialiseTabHost, so the face page is appended exactly
        // when the face tab exists.
        boolean _enable_face		= prefs.getBoolean("enable_face_match", true);
        if (_enable_face) {

            Log.d(TAG, "faceview != null");
            Log.d(TAG, "imgDataHolder: " + holderImage);
            Log.d(TAG, "imgDataHolderLive: " + holderLiveImage);
            Log.d(TAG, "imgDataRfidHolder: " + rfidHolderImage);

            // Both holder images empty means a face page without arguments; the last-image
            // fallback in build fills them whenever no front thumbnail was found and at least one
            // output image exists.
            if (holderImage.equals("") && holderLiveImage.equals("")) {

                Log.d("ResultActivity", "result face fragment null");

                ResultFaceFragment fragment = new ResultFaceFragment();

                fragment.setArguments(null);

                fragments.add(fragment);

            } else {

                Bundle b = new Bundle();

                if (!holderImage.equals(""))
                    b.putString("imgHolder", holderImage);

                if (!holderLiveImage.equals(""))
                    b.putString("imgHolderLive", holderLiveImage);

                if (!rfidHolderImage.equals(""))
                    b.putString("imgRfidHolder", rfidHolderImage);

                //*************************************
                if (name != null && value != null && msg != null) {
                    if (msg != null && msg.size() > 0 &&
                            verified.size() > 0 && name.size() > 0 && value.size() > 0) {

                        // These are the caller's lists under new names, not copies. The loop keeps
                        // only features whose contentID equals one of the four listed ids and
                        // copies the entries at the same position from each list, so the four
                        // filtered lists stay aligned. Example: matching ids at positions 2 and 7
                        // yield two-entry arrays.
                        ArrayList<String> secName 		= name;
                        ArrayList<String> secMsg		= msg;
                        ArrayList<String> secVer		= verified;
                        ArrayList<String> name_arr		= new ArrayList<>();
                        ArrayList<String> msg_arr		= new ArrayList<>();
                        ArrayList<String> verified_arr	= new ArrayList<>();
                        ArrayList<String> contentID_arr	= new ArrayList<>();

                        int i = 0;

                        while (i < contentID.size()) {

                            Log.d("ResultActivity", contentID.get(i));

                            if (contentID.get(i).equals("sc:photo:biometric:face:HolderLive:0")) {
                                contentID_arr.add(contentID.get(i));
                                name_arr.add(secName.get(i));
                                msg_arr.add(secMsg.get(i));
                                verified_arr.add(secVer.get(i));
                            } else if (contentID.get(i).equals("sc:chip_live:biometric:face:Portrait:0")) {
                                contentID_arr.add(contentID.get(i));
                                name_arr.add(secName.get(i));
                                msg_arr.add(secMsg.get(i));
                                verified_arr.add(secVer.get(i));
                            } else if (contentID.get(i).equals("sc:photo_chip:biometric:face:Portrait:0")) {
                                contentID_arr.add(contentID.get(i));
                                name_arr.add(secName.get(i));
                                msg_arr.add(secMsg.get(i));
                                verified_arr.add(secVer.get(i));
                            } else if (contentID.get(i).equals("sc:live_photo:biometric:face:Portrait:0")) {
                                contentID_arr.add(contentID.get(i));
                                name_arr.add(secName.get(i));
                                msg_arr.add(secMsg.get(i));
                                verified_arr.add(secVer.get(i));
                            }

                            i++;

                        }


                        // Filtered face feature arrays; they are set only when the security lists
                        // were non-empty, otherwise the bundle holds just the images.
                        b.putStringArray("id", contentID_arr.toArray(new String[contentID_arr.size()]));
                        b.putStringArray("name", name_arr.toArray(new String[name_arr.size()]));
                        b.putStringArray("msg", msg_arr.toArray(new String[msg_arr.size()]));
                        b.putStringArray("verified", verified_arr.toArray(new String[verified_arr.size()]));

                    }

                }


                //************************************

                Log.d("ResultActivity", "result face fragment not null");

                ResultFaceFragment fragment = new ResultFaceFragment();

                fragment.setArguments(b);

                fragments.add(fragment);

            }

        } else {
            // With face matching off no fifth page is added, matching the four tabs.
            Log.d(TAG, "faceview == null");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns an empty map for JSONObject.NULL and otherwise delegates to toMap.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap 				= new HashMap<>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Recursively converts a JSONObject into a HashMap: nested arrays become lists through toList
     * and nested objects become maps, while other values, including JSONObject.NULL, are kept. A
     * null argument gives an empty map. Example: {"a":[1,{"b":2}]} becomes a=[1,{b=2}]. build
     * relies on this when it casts entries to ArrayList and HashMap.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map 				= new HashMap<>();
        if (object != null){
            Iterator<String> keysItr 			= object.keys();
            while(keysItr.hasNext()) {
                String key 						= keysItr.next();
                Object value 					= object.get(key);

                if(value instanceof JSONArray) {
                    value 						= toList((JSONArray) value);
                }
                else if(value instanceof JSONObject) {
                    value 						= toMap((JSONObject) value);
                }
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Array counterpart of toMap, converting each element the same way and keeping element order.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list 												= new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object value 												= array.get(i);
            if(value instanceof JSONArray) {
                value 													= toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value 													= toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * TabHost needs content for every tab it adds; this factory returns an empty zero-size view so
     * all visible content comes from the ViewPager.
     */
    class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }

    /**
     * Bookkeeping for one tab stored in mapTabInfo: its tag, page class and argument bundle.
     */
    private class TabInfo {
        private String tag;
        private Class<?> clss;
        private Bundle args;
        private Fragment fragment;

        TabInfo(String tag, Class<?> clazz, Bundle args) {
            this.tag = tag;
            this.clss = clazz;
            this.args = args;
        }

    }

    /**
     * Each spec gets its own factory instance before it is added; tabInfo is passed along but not
     * read here.
     */
    private static void addTab(ResultActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        // Attach a Tab view factory to the spec
        tabSpec.setContent(activity.new TabFactory(activity));
        tabHost.addTab(tabSpec);
    }

    /**
     * Only delegates; onClick routes the header back row here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
