/*
 * Shows the locally stored transactions in a swipeable list and refreshes the ones that need it
 * from the server. onCreate reads the server URL and credentials from preferences, opens the
 * shared database adapter if needed, wires the RecyclerView, adapter and left-swipe helper, then
 * fills the list from the database. When a connection exists, it also requests each pending
 * transaction by id. Each HTTP reply goes to update_data, which writes status, mapped approval
 * state and raw JSON into the Transactions table and replaces the matching row on screen. Swiping
 * flags a row deleted, and the snackbar either undoes that or, on any other dismissal, removes the
 * row's image files.
 */
package zalvofen.genuineid.Controller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import zalvofen.genuineid.Adapter.TransactionListAdapter;
import zalvofen.genuineid.Https.HttpsRequestCallback;
import zalvofen.genuineid.Https.HttpsRequester;
import zalvofen.genuineid.Https.Response;
import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.Model.RecyclerItemTouchHelper;
import zalvofen.genuineid.Model.Transaction_Data;
import zalvofen.genuineid.R;
import zalvofen.genuineid.database.GI_DBAdapter;
import zalvofen.genuineid.database.GI_DatabaseHelper;

import org.json.JSONObject;

public class TransactionListActivity extends Activity implements View.OnClickListener , RecyclerItemTouchHelper.RecyclerItemTouchHelperListener  {

    // Log tag used to identify log messages in LogCat.
    private static final String TAG = "TransactionListActivity";
    /**
     * ll_transaction_list is the view the delete snackbar is anchored to.
     */
    private LinearLayout ll_back , ll_transaction_list;

    private RecyclerView lst_match_shedule;
    private TransactionListAdapter transactionListAdapter;
    private Typeface faTypeFace;
    private TextView txtNoData;
    private TextView txt_header_title;
    private Gson gson;
    /**
     * Rows currently displayed; display_transactions_list replaces it wholesale and update_data
     * replaces single entries, while onSwiped looks rows up here by adapter position.
     */
    private ArrayList<Transaction_Data> transaction_data_list = new ArrayList<>();
    /**
     * Transactions the database helper reports as needing a server refresh; filled by
     * update_transaction_list.
     */
    private ArrayList<Transaction_Data> transaction_data_update_list = new ArrayList<>();
    /**
     * Base URL that request paths are appended to directly, so it is expected to end with a slash,
     * as the default does.
     */
    String _server = "";
    /**
     * Login and password read once in onCreate and passed with every server request.
     */
    private String str_login  = "";
    private String str_pwd  = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on while this activity is visible
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Used to show main screen layout
        setContentView(R.layout.activity_transaction_list);
        // Clears any front, back and face images left in Data's static fields from an earlier
        // capture.
        deleteMedia();

        _server = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE).getString("serverurl", "https://www.verification-host.example/");
        // Used to retrieve shared preference data
        SharedPreferences prefs = TransactionListActivity.this.getSharedPreferences("zalvofen.prefs", Context.MODE_PRIVATE);
        str_login = prefs.getString("zalvofen.username", "");
        str_pwd = prefs.getString("zalvofen.pwd", "");

        // The adapter lives in a static field, so it is opened only once and reused here, in the
        // swipe callbacks and in update_data.
        if (Data.gi_dbAdapter == null) {
            Data.gi_dbAdapter = new GI_DBAdapter(TransactionListActivity.this);
            // open db
            Data.gi_dbAdapter.open();
        }
        // Used with Gson library to create json
        gson = new Gson();
        // Used font
        faTypeFace = Typeface.createFromAsset(getAssets(), "fonts/OCRAStd.ttf");
        // If any view lookup or setup step throws, the remaining setup is skipped and the error is
        // only logged.
        try {
            // Layout for back arrow
            ll_back = findViewById(R.id.ll_back);
            ll_transaction_list = findViewById(R.id.ll_transaction_list);

            // Text view for "Transaction" title
            txt_header_title =  findViewById(R.id.txt_header_title);
            txtNoData = (TextView) findViewById(R.id.txtNoData);

            txt_header_title.setTypeface(faTypeFace);
            txtNoData.setTypeface(faTypeFace);

            // Recycler view for the transaction list
            lst_match_shedule = (RecyclerView)findViewById(R.id.lst_match_shedule);

            // Define the layout manager for the RecyclerView
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            // Set the layout manager to the RecyclerView
            lst_match_shedule.setLayoutManager(layoutManager);

            // Starts with the empty list; display_transactions_list supplies the database rows
            // just below.
            transactionListAdapter = new TransactionListAdapter(transaction_data_list, TransactionListActivity.this);
            // Set the adapter to the RecyclerView
            lst_match_shedule.setAdapter(transactionListAdapter);

            // Swipe controller initialization
            RecyclerItemTouchHelper itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, TransactionListActivity.this);
            ItemTouchHelper listTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
            listTouchHelper.attachToRecyclerView(lst_match_shedule);
            // On click event of back button
            ll_back.setOnClickListener(TransactionListActivity.this);
            // Display all the list of transactions
            display_transactions_list();

        }
        catch(Exception e){
            Log.e("display_update_data ", ""+e.toString());
        }
        // The server refresh runs only when a connection is available; otherwise the user sees a
        // toast and only local data is shown.
        if(Data.isConnectionAvailable(this)) {
            update_transaction_list();
        }
        else
        {
            Toast.makeText(TransactionListActivity.this, getString(R.string.server_not_reachable), Toast.LENGTH_LONG).show();
        }
    }
    private void deleteMedia(){
        try {
            // Delete image data if exist
            Data.frontImage = null;
            Data.backImage = null;
            Data.faceImage = null;
        }
        catch (Exception e){
            Log.e(TAG +" deleteMedia ", ""+e.toString());
        }
    }

    /**
     * Soft-deletes the swiped transaction and offers an undo for as long as the snackbar is shown.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {

        if (viewHolder instanceof TransactionListAdapter.TransactionViewHolder) {
            // get the removed item
            Transaction_Data deletedItem = transaction_data_list.get(viewHolder.getAdapterPosition());

            // backup of removed item for undo purpose
            final int deletedIndex = viewHolder.getAdapterPosition();
            // Image names are kept in locals because the dismissal callback runs after the row has
            // left the list.
            String str_getFront_image = deletedItem.getFront_image();
            String str_getBack_image = deletedItem.getBack_image();
            String str_getFace_image = deletedItem.getFace_image();

            Log.e("onSwiped deletedIndex" , ""+deletedIndex);
            Log.e("onSwiped position" , ""+position);
            Log.e("onSwiped str_getFront_image" , ""+str_getFront_image);
            Log.e("onSwiped str_getBack_image" , ""+str_getBack_image);
            Log.e("onSwiped str_getFace_image" , ""+str_getFace_image);

            try{
                // Mark the table record as deleted
                ContentValues values = new ContentValues();
                // The row is only flagged with is_Deleted = 1, not removed, so undo can restore it
                // by setting the flag back to 0.
                values.put("is_Deleted", 1);
                Data.gi_dbAdapter.updateTableData("Transactions", values, "trans_id=?", new String[]{deletedItem.getTrans_id()});
                // Removal from the adapter follows the database update inside the same try, so if
                // the update throws the row stays visible, though the snackbar is still shown.
                transactionListAdapter.removeItem(viewHolder.getAdapterPosition());
            }
            catch(Exception  e){
                Log.e("gi_dbAdapter delete", "");
            }

            // Snack bar with undo action
            Snackbar snackbar = Snackbar.make(ll_transaction_list, getString(R.string.transaction_has_been_deleted), Snackbar.LENGTH_LONG);
            // The explicit 5000 ms overrides the LENGTH_LONG passed to make.
            snackbar.setDuration(5000);
            snackbar.setActionTextColor(Color.GREEN);
            snackbar.addCallback(new Snackbar.Callback() {

                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    Log.e("Snackbar onDismissed" , ""+event);
                    Log.e("Snackbar onDismissed" , ""+str_getFront_image);
                    Log.e("Snackbar onDismissed" , ""+str_getBack_image);
                    Log.e("Snackbar onDismissed" , ""+str_getFace_image);
                    // Delete the image files unless dismissed by the undo action
                    if(event != Snackbar.Callback.DISMISS_EVENT_ACTION){
                        Log.e("Snackbar if onDismissed" , ""+event);
                        Data.delete_file_image(TransactionListActivity.this, str_getFront_image);
                        Data.delete_file_image(TransactionListActivity.this, str_getBack_image);
                        Data.delete_file_image(TransactionListActivity.this, str_getFace_image);
                    }
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    Log.i("Snackbar onShown", "" + snackbar.getDuration());
                }

            });
            // Undo reinserts the item at its original index and clears the is_Deleted flag.
            snackbar.setAction(getString(R.string.undo_title), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    transactionListAdapter.restoreItem(deletedItem, deletedIndex);
                    try{
                        ContentValues values = new ContentValues();
                        values.put("is_Deleted", 0);
                        Data.gi_dbAdapter.updateTableData("Transactions", values, "trans_id=?", new String[]{deletedItem.getTrans_id()});
                    }
                    catch(Exception  e){
                        Log.e("gi_dbAdapter delete", "");
                    }
                }
            });

            snackbar.show();

        }
    }

    // Used to update all the transactions from server
    private void update_transaction_list(){
        // An array list of transactions data
        transaction_data_update_list = new ArrayList<>();// initialize object
        // The list created on the line above is replaced by the helper's result.
        transaction_data_update_list = GI_DatabaseHelper.get_transactions_lists_for_updates();
        if(transaction_data_update_list.size() >0){
            // Loop through all the transactions one by one to get the data of all transactions from server
            for(int x = 0; x < transaction_data_update_list.size(); x++) {
                // Each id starts its own request; every successful reply is handled separately by
                // update_data through the request callback.
                get_transaction_data(transaction_data_update_list.get(x).getTrans_id());
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reloads from the database on every resume, so changes made in other screens appear; on
        // first start this runs right after onCreate's own load.
        display_transactions_list(); // Display all the list of transactions
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only ll_back registers this listener, so the back layout is the only click handled.
        switch (v.getId()){

            case R.id.ll_back :
                onBackPressed();
                break;
        }
    }
    // Display all the list of transactions
    public void display_transactions_list(){
        // If the query below throws, the field is left as this empty list and the adapter keeps
        // its earlier rows, because the exception is swallowed.
        transaction_data_list = new ArrayList<>();// initialize object
        try {
            transaction_data_list = GI_DatabaseHelper.get_transactions_lists();
            Log.i("transaction_data_list.size", ""+transaction_data_list.size());
            update_adapter_data();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Pushes transaction_data_list into the adapter and shows either the list or the "no data"
     * text depending on whether it has rows.
     */
    public void update_adapter_data(){
        // Update the adapter to reflect the new data set
        transactionListAdapter.updateData(transaction_data_list);

        if(transaction_data_list.size() > 0){
            txtNoData.setVisibility(View.GONE);
            lst_match_shedule.setVisibility(View.VISIBLE);
        }
        else{
            txtNoData.setVisibility(View.VISIBLE);
            lst_match_shedule.setVisibility(View.GONE);
        }
    }

    public void get_transaction_data(String str_transactionid  ) {
        try {
            String url = _server+"inspectionjob/"+str_transactionid;

            // GET with the stored login and password and an empty body; the callback receives the
            // finished Response.
            HttpsRequester httpsRequester = new HttpsRequester("GET", url, str_login, str_pwd, "", new HttpsRequestCallback() {
                @Override
                public void clb(Response response) {
                    int responseCode = response.getResponseCode();
                    Log.i("getResponseCode ", "" + responseCode);
                    // Only a 200 with a non-null payload reaches update_data; other codes are
                    // logged and the local row is left unchanged.
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        String responsePayload = response.getResultPayload();
                        if(responsePayload != null) {
                            Log.i("getResultPayload ", "" + responsePayload);
                            update_data(responsePayload);
                        }
                    }
                    else {
                        Log.e("getResponseCode is not 200, instead: ", "" + responseCode);
                    }

                }
            });
            httpsRequester.execute();


        }
        catch(Exception e){
            Log.e("get_transaction_data ", ""+e.toString());
        }
    }

    /**
     * Parses one transaction's JSON and stores its status, approval state and full payload, then
     * refreshes that transaction's row in the list.
     */
    public void update_data(String result_data){
        try {
            JSONObject jobJson = new JSONObject(result_data);
            // Defaults used when a field is absent: status 1 and, through a null short state,
            // approval state pending.
            int int_status = 1;
            String str_trans_id = null;
            String str_approvalState = null;
            int int_approvalState = 1;

            // A parse error here keeps whatever was read before it; for example, a non-object
            // approvalState leaves str_approvalState null, which maps to pending.
            try {
                if (jobJson.has("_id")) {
                    str_trans_id = jobJson.getString("_id");
                }
                if (jobJson.has("status")) {
                    int_status = jobJson.getInt("status");
                }

                if (jobJson.has("approvalState")) {
                    JSONObject approvalStateJson = jobJson.getJSONObject("approvalState");
                    if (approvalStateJson.has("description")) {

                        // The description is read but its value is not used.
                        approvalStateJson.getString("description");
                    }
                    if (approvalStateJson.has("short")) {

                        str_approvalState = approvalStateJson.getString("short");
                    }
                }
            } catch (Exception e) {

                Log.e("approvalState ", "" + e.toString());
            }
            // Map the short approval state to its stored value
            if (str_approvalState == null) {
                int_approvalState = 2; // pending
            } else if (str_approvalState.equalsIgnoreCase(Data.APPROVAL_STATUS_HOLD_STR)) {
                int_approvalState = 2; // pending
            } else if (str_approvalState.equalsIgnoreCase(Data.APPROVAL_STATUS_APPROVED_STR)) {
                int_approvalState = 1; // approved
            } else if (str_approvalState.equalsIgnoreCase(Data.APPROVAL_STATUS_REJECTED_STR)) {
                int_approvalState = 0; // rejected
            } else {
                int_approvalState = 2; // pending
            }

            // Without an _id nothing is written and the list is left unchanged.
            if(str_trans_id != null) {
                ContentValues values = new ContentValues();
                try {
                    // Used to update all the transactions from server
                    values.put("status", int_status);
                    values.put("approvalState", int_approvalState);
                    // The whole response JSON is stored as results, not only the fields extracted
                    // above.
                    values.put("results", result_data);

                    // Only existing local rows are updated; an id the server returns with no
                    // matching row is not inserted.
                    boolean isExits_flag = GI_DatabaseHelper.record_isExits(TransactionListActivity.this, "Transactions", "trans_id", str_trans_id);
                    Log.i("str_trans_id", "" + str_trans_id);
                    Log.i("isExits_flag", "" + isExits_flag);
                    if (isExits_flag) {
                        Data.gi_dbAdapter.updateTableData("Transactions", values, "trans_id=?", new String[]{str_trans_id});
                    }
                } catch (Exception e) {
                    Log.e("TABLE_NAME_USER_TABLE insertTableData", "" + e.toString());
                }

                // The row is re-read from the database so the list shows stored values, and the
                // mapped approval state is set on it again in case the database update failed.
                Transaction_Data transaction_data = GI_DatabaseHelper.get_transaction_data(str_trans_id);
                transaction_data.setApprovalState(int_approvalState);
                int int_pos= -1;
                // Linear search for the displayed row with the same id, compared
                // case-insensitively; it stops at the first match.
                for(int x = 0; x < transaction_data_list.size(); x++){
                    if(transaction_data_list.get(x).getTrans_id().equalsIgnoreCase(str_trans_id)){
                        int_pos= x;
                        break;
                    }
                }

                // When the id is not displayed, int_pos stays -1 and the list is left unchanged.
                if(int_pos != -1){
                    transaction_data_list.set(int_pos, transaction_data);
                }

                // The adapter is handed the found position, or -1 when the id is not in the
                // displayed list.
                transactionListAdapter.updateItem(transaction_data, int_pos);
            }
        }

        catch(Exception e){
            Log.e("update_data TABLE_NAME_TAG_TABLE", "" + e.toString());
        }

    }

}
