/*
 * Lists transactions stored in the local database in a RecyclerView and asks the server for their
 * latest state. onCreate reads the server URL and credentials from shared preferences, opens the
 * shared database adapter in Data if needed, shows the stored list, then sends one GET per
 * transaction the database helper returns for updating. Each successful response goes to
 * update_data, which writes status, approval state and payload back to the Transactions row. The
 * screen picks this up only when display_transactions_list runs again, as in onResume. The inner
 * adapter draws the rows, opens details on a tap and offers a soft delete on a long press.
 */
package zalvofen.genuineid.Controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import zalvofen.genuineid.Https.HttpsRequestCallback;
import zalvofen.genuineid.Https.HttpsRequester;
import zalvofen.genuineid.Https.Response;
import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.Model.Transaction_Data;
import zalvofen.genuineid.R;
import zalvofen.genuineid.database.GI_DBAdapter;
import zalvofen.genuineid.database.GI_DatabaseHelper;

import org.json.JSONObject;

public class TransactionListActivity_OLD extends Activity implements View.OnClickListener {

    private static final String TAG = TransactionListActivity_OLD.class.getSimpleName();

    private RecyclerView lst_match_shedule;
    private TextView txt_header_title, txtNoData;
    private Typeface faTypeFace;
    private ImageView img_back;
    /**
     * Rows currently on screen; after update_adapter_data the adapter holds this same list
     * instance, so removing an item here also removes it from the adapter.
     */
    private ArrayList<Transaction_Data> transaction_data_list = new ArrayList<>();
    /**
     * Records the helper reports as needing a server refresh; only their trans_id values are used,
     * one request each.
     */
    private ArrayList<Transaction_Data> transaction_data_update_list = new ArrayList<>();
    private TransactionListAdapter transactionListAdapter;
    private Gson gson;

    /**
     * Credentials sent with every request; they stay empty when nothing was saved in preferences.
     */
    private String str_login = "", str_pwd = "";

    /**
     * Base server URL read in onCreate; the default ends with a slash, so get_transaction_data
     * appends its path without one.
     */
    String _server = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_transaction_list_old);

        SharedPreferences settings = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE);
        _server = settings.getString("serverurl", "https://www.server.example/");
        settings = getSharedPreferences("zalvofen.prefs", MODE_PRIVATE);
        str_login = settings.getString("zalvofen.username", "");
        str_pwd = settings.getString("zalvofen.pwd", "");
        // The database adapter is a static field of Data; it is created and opened only when no
        // earlier screen did so, and both update_data and the delete dialog write through it.
        if (Data.gi_dbAdapter == null) {
            Data.gi_dbAdapter = new GI_DBAdapter(TransactionListActivity_OLD.this);
            Data.gi_dbAdapter.open();
        }
        gson = new Gson();
        faTypeFace = Typeface.createFromAsset(getAssets(), "fonts/OCRAStd.ttf");
        try {
            img_back = (ImageView) findViewById(R.id.img_back);
            txtNoData = (TextView) findViewById(R.id.txtNoData);
            txt_header_title = (TextView) findViewById(R.id.txt_header_title);
            txt_header_title.setTypeface(faTypeFace);
            txtNoData.setTypeface(faTypeFace);
            lst_match_shedule = (RecyclerView) findViewById(R.id.lst_match_shedule);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            lst_match_shedule.setLayoutManager(mLayoutManager);
            // The adapter starts on the empty initial list and gets the database contents from
            // display_transactions_list just below.
            transactionListAdapter = new TransactionListAdapter(transaction_data_list, this);
            lst_match_shedule.setAdapter(transactionListAdapter);
            img_back.setOnClickListener(this);

            // A failure while finding views or loading the list is logged and skips the rest of
            // this block, but the server refresh below still runs.
            display_transactions_list();
        } catch (Exception e) {
            Log.e("display_update_data ", "" + e.toString());
        }

        // Runs after the first display, so the list appears from local data before any network
        // reply.
        update_transaction_list();
    }

    /**
     * Asks the database helper which transactions need refreshing and starts one request per
     * record through get_transaction_data; an empty result sends nothing.
     */
    private void update_transaction_list() {
        transaction_data_update_list = new ArrayList<>();

        transaction_data_update_list = GI_DatabaseHelper.get_transactions_lists_for_updates();
        if (transaction_data_update_list.size() > 0) {

            for (int i = 0; i < transaction_data_update_list.size(); i++) {

                get_transaction_data(transaction_data_update_list.get(i).getTrans_id());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        display_transactions_list();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back) {
            onBackPressed();
        }
    }

    /**
     * Replaces the list with a fresh database read and refreshes the adapter; if the read throws,
     * the exception is swallowed and update_adapter_data is not called, so the adapter keeps what
     * it showed before.
     */
    public void display_transactions_list() {

        transaction_data_list = new ArrayList<>();

        try {
            transaction_data_list = GI_DatabaseHelper.get_transactions_lists();
            Log.e("transaction_data_list.size", "" + transaction_data_list.size());
            update_adapter_data();
        } catch (Exception e) {

        }
    }

    /**
     * Hands the current list to the adapter and switches between the list and the no-data text; an
     * empty list shows only txtNoData.
     */
    public void update_adapter_data() {
        transactionListAdapter.updateData(transaction_data_list);
        if (transaction_data_list.size() > 0) {
            txtNoData.setVisibility(View.GONE);
            lst_match_shedule.setVisibility(View.VISIBLE);
        } else {
            txtNoData.setVisibility(View.VISIBLE);
            lst_match_shedule.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches one inspection job by id with the saved credentials; for id abc the URL is the
     * server prefix followed by inspectionjob/abc. Only an HTTP 200 with a non-null payload
     * reaches update_data; any other code is logged and nothing is stored.
     */
    public void get_transaction_data(final String str_trans_id) {

        try {

            String _url = _server+"inspectionjob/" + str_trans_id;
            HttpsRequester httpsRequester = new HttpsRequester("GET", _url, str_login, str_pwd, "", new HttpsRequestCallback() {
                @Override
                public void clb(Response response) {

                    int code = response.getResponseCode();
                    Log.e("getResponseCode ", "" + code);
                    if (code == HttpURLConnection.HTTP_OK) {
                        String result = response.getResultPayload();
                        if (result != null) {
                            Log.e("getResultPayload ", "" + result);
                            update_data(result);
                        }
                    }
                }
            });
            // Exceptions while building or starting the request are logged here; problems reported
            // by the server arrive only as the response code in the callback.
            httpsRequester.execute();
        } catch (Exception e) {
            Log.e("get_transaction_data ", "" + e.toString());
        }
    }

    // update record in database
    public void update_data(String _result) {

        // A payload that is not a JSON object fails here and falls to the outer catch, so nothing
        // is written.
        try {
            JSONObject rec = new JSONObject(_result);
            String str_trans_id = null;
            // Defaults when the JSON lacks a field: status stays 1, and the approval state ends up
            // 2 unless a known short code is found.
            int status_api = 1;
            String approvalState = null;
            int approve_Status = 1;
            // All field reads share one try, so an error in a later field, such as approvalState
            // not being an object, keeps the values already read and still lets the update go on.
            try {
                if (rec.has("_id"))
                    str_trans_id = rec.getString("_id");
                if (rec.has("status"))
                    status_api = rec.getInt("status");
                if (rec.has("approvalState")) {
                    JSONObject approvedObject = rec.getJSONObject("approvalState");
                    if (approvedObject.has("description"))
                        approvedObject.getString("description");
                    if (approvedObject.has("short"))
                        approvalState = approvedObject.getString("short");
                }

            } catch (Exception e) {
                Log.e("approvalState ", "" + e.toString());
            }


            // Maps the short approval code to the stored integer, ignoring case: hold gives 2,
            // approved 1, rejected 0, and an unknown or missing code also gives 2. A code equal to
            // APPROVAL_STATUS_REJECTED_STR stores 0, which the adapter shows as rejected.
            if (approvalState != null) {
                if (approvalState.equalsIgnoreCase(Data.APPROVAL_STATUS_HOLD_STR)) {
                    approve_Status = 2;
                } else if (approvalState.equalsIgnoreCase(Data.APPROVAL_STATUS_APPROVED_STR)) {
                    approve_Status = 1;
                } else if (approvalState.equalsIgnoreCase(Data.APPROVAL_STATUS_REJECTED_STR)) {
                    approve_Status = 0;
                } else {
                    approve_Status = 2;
                }
            } else {
                approve_Status = 2;
            }

            // Without an _id nothing is written, because the row is matched on trans_id.
            if (str_trans_id != null) {
                ContentValues values = new ContentValues();

                try {

                    values.put("status", status_api);
                    values.put("approvalState", approve_Status);
                    // The full response text is stored in results next to the two extracted
                    // values.
                    values.put("results", _result);
                    boolean isExits_flag = GI_DatabaseHelper.record_isExits(TransactionListActivity_OLD.this, "Transactions", "trans_id", str_trans_id);
                    Log.e("str_trans_id", "" + str_trans_id);
                    Log.e("isExits_flag", "" + isExits_flag);
                    // Only rows that already exist are updated; a job id with no local row is
                    // ignored, not inserted.
                    if (isExits_flag) {
                        Data.gi_dbAdapter.updateTableData("Transactions", values, "trans_id=?", new String[]{str_trans_id});
                    }

                } catch (Exception e) {
                    Log.e("TABLE_NAME_USER_TABLE insertTableData", "" + e.toString());
                }
            }
        } catch (Exception e) {
            Log.e("update_data TABLE_NAME_TAG_TABLE", "" + e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds Transaction_Data records to item rows and handles taps and long presses; its delete
     * path edits the enclosing activity's list and calls update_adapter_data, so it depends on
     * this activity.
     */
    public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.TransactionViewHolder> {

        private ArrayList<Transaction_Data> transaction_data_list_adpt;
        private Context context;
        private int prevPos = -1;

        public TransactionListAdapter(ArrayList<Transaction_Data> transaction_data_list_adpt, Context context) {
            this.transaction_data_list_adpt = transaction_data_list_adpt;
            this.context = context;
        }

        /**
         * Takes the given list instance without copying it and redraws every row.
         */
        public void updateData(ArrayList<Transaction_Data> transaction_data_list_adpt) {
            this.transaction_data_list_adpt = transaction_data_list_adpt;
            notifyDataSetChanged();
        }

        @Override
        public TransactionListAdapter.TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_transaction_list, parent, false);
            TransactionListAdapter.TransactionViewHolder pvh = new TransactionListAdapter.TransactionViewHolder(v);
            return pvh;
        }

        @Override
        public void onBindViewHolder(final TransactionListAdapter.TransactionViewHolder holder, final int position) {

            try {
                // Each row stores its position as a string tag, and the click handlers parse it
                // back, so they act on the row as of its last bind.
                Transaction_Data transaction_data = transaction_data_list_adpt.get(position);
                holder.itemView.setTag(position + "");
                // The stored creation time is in seconds and is scaled to milliseconds for Date;
                // 90 becomes 90000. A non-numeric value throws and skips the rest of this bind,
                // listeners included.
                long date_time_ts = Long.parseLong(transaction_data.getCreate_time_stamp());
                date_time_ts = date_time_ts * 1000L;

                final Date date = new Date(date_time_ts);
                String str_date_time = Data.dd_MMMM_yyyy_HH_mm_a.format(date);
                holder.txt_desc.setText(str_date_time);

                int status = transaction_data.getStatus();
                int approvalState = transaction_data.getApprovalState();

                // Any status other than 128 shows the in-processing label whatever the approval
                // state; only at 128 does the approval state choose hold (2), approved (1) or
                // rejected (0), with any other value shown as hold.
                if (status != 128) {

                    holder.txt_title.setText(getString(R.string.in_processing));
                    holder.img_status.setImageResource(R.mipmap.status_in_processing);

                } else if (approvalState == 2) {

                    holder.txt_title.setText(getString(R.string.hold_title));
                    holder.img_status.setImageResource(R.mipmap.status_hold);

                } else if (approvalState == 1) {

                    holder.txt_title.setText(getString(R.string.approved_title));
                    holder.img_status.setImageResource(R.mipmap.status_approved);

                } else if (approvalState == 0) {

                    holder.txt_title.setText(getString(R.string.rejected_title));
                    holder.img_status.setImageResource(R.mipmap.status_rejected);
                } else {

                    holder.txt_title.setText(getString(R.string.hold_title));
                    holder.img_status.setImageResource(R.mipmap.status_hold);
                }
                String str_file_path = transaction_data.getFront_image();

                // The front image is loaded from its local file path; a null or empty path falls
                // back to the default user icon.
                if (str_file_path != null && str_file_path.length() > 0) {
                    holder.img_person.setImageURI(Uri.fromFile(new File(str_file_path)));
                } else {
                    holder.img_person.setImageResource(R.mipmap.user_icon);
                }

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        int pos;
                        // Position comes from the row tag set in onBindViewHolder.
                        pos = Integer.parseInt(v.getTag().toString());
                        if (pos >= 0) {
                            final Transaction_Data transaction_data = transaction_data_list_adpt.get(pos);
                            final String str_getTrans_id = transaction_data.getTrans_id();
                            final int finalPos = pos;
                            AlertDialog.Builder _alertDialog = new AlertDialog.Builder(TransactionListActivity_OLD.this);
                            _alertDialog.setIcon(R.mipmap.ic_launcher);
                            _alertDialog.setTitle(getString(R.string.delete_confirmation));
                            _alertDialog.setMessage(getString(R.string.do_want_delete_this_transaction));

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        // Deletion is soft: is_Deleted is set to 1 on the row, and
                                        // the item is then removed from the list even if the
                                        // database update threw.
                                        case DialogInterface.BUTTON_POSITIVE:
                                            try {
                                                ContentValues values = new ContentValues();
                                                values.put("is_Deleted", 1);
                                                Data.gi_dbAdapter.updateTableData("Transactions", values, "trans_id=?", new String[]{str_getTrans_id});
                                            } catch (Exception e) {
                                                Log.e("gi_dbAdapter delete", "");
                                            }
                                            // This removal reaches the adapter because
                                            // update_adapter_data gave it this same list; the
                                            // following call redraws and shows the no-data text if
                                            // the list became empty.
                                            transaction_data_list.remove(finalPos);
                                            update_adapter_data();
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //No button clicked
                                            break;
                                    }
                                }
                            };
                            _alertDialog.setPositiveButton(getResources().getString(R.string.delete_title), dialogClickListener);
                            _alertDialog.setNegativeButton(getResources().getString(R.string.cancel_title), dialogClickListener);
                            _alertDialog.create().show();
                        }
                        // Returning true consumes the long press, so releasing the touch does not
                        // also run the click listener below.
                        return true;
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            int tag_pos = Integer.parseInt(v.getTag().toString());
                            Transaction_Data transaction_data = transaction_data_list_adpt.get(tag_pos);
                            // The tapped record is serialized with Gson and passed to
                            // TransactionDetailsActivity as JSON under the TransactionDetails key.
                            Type type = new TypeToken<Transaction_Data>() {}.getType();
                            String str_desc = gson.toJson(transaction_data, type);

                            Bundle bundle = new Bundle();
                            bundle.putString("TransactionDetails", str_desc);
                            final Vibrator vibrate = (Vibrator) TransactionListActivity_OLD.this.getSystemService(Context.VIBRATOR_SERVICE);
                            // A short 20 ms vibration confirms the tap before the details screen
                            // opens.
                            vibrate.vibrate(20);

                            Intent in = new Intent(TransactionListActivity_OLD.this, TransactionDetailsActivity.class);
                            in.putExtras(bundle);
                            startActivity(in);
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
                // An exception while binding is logged and leaves the row only partly bound.
                Log.e("onBindViewHolder", "" + e.toString());
            }
            prevPos = position;
        }

        @Override
        public int getItemCount() {
            return transaction_data_list_adpt.size();
        }

        /**
         * Looks up the row views once per holder and applies the activity's OCR typeface to both
         * text fields.
         */
        class TransactionViewHolder extends RecyclerView.ViewHolder {
            TextView txt_title, txt_desc;
            ImageView img_status, img_person;
            View itemView;


            public TransactionViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                txt_title = (TextView) itemView.findViewById(R.id.txt_title);
                txt_desc = (TextView) itemView.findViewById(R.id.txt_desc);
                img_status = (ImageView) itemView.findViewById(R.id.img_status);
                img_person = (ImageView) itemView.findViewById(R.id.img_person);

                txt_title.setTypeface(faTypeFace);
                txt_desc.setTypeface(faTypeFace);
            }
        }
    }
}
