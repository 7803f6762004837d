/*
 * Shows transaction records in a RecyclerView, one row per record, with a formatted creation time,
 * a status title and icon, and a scaled thumbnail of the front image. Each bind stores the row
 * position as a string tag, and the click and long-click listeners read that tag back to find
 * their record in the shared list. A tap opens the details screen with the transaction id. A long
 * press asks for confirmation, marks the record deleted in the database, removes it through
 * removeItem and deletes its three image files. The owner can swap the whole list with updateData
 * or change single rows through removeItem, restoreItem and updateItem.
 */
package zalvofen.genuineid.Adapter;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

import zalvofen.genuineid.Controller.TransactionDetailsActivity;
import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.Model.Transaction_Data;
import zalvofen.genuineid.R;

public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.TransactionViewHolder> {


    private Context context;
    /**
     * The list is held by reference, so any change the caller makes to it only shows on screen
     * after one of the notify calls below.
     */
    private ArrayList<Transaction_Data> transaction_data_list_adpt;
    private Gson gson;
    private int prevPos = -1;
    /**
     * Bound box size handed to Data.scaleImage for each thumbnail. It is set to 130 in the
     * constructor and is public, so a caller can change it before rows bind.
     */
    public int boundBoxInDp;
    /**
     * Loaded once in the constructor and applied by every view holder to its three text views.
     */
    private Typeface faTypeFace;

    public TransactionListAdapter(ArrayList<Transaction_Data> transaction_data_list_adpt, Context context) {

        this.context = context;
        this.boundBoxInDp = 130;
        this.transaction_data_list_adpt =  transaction_data_list_adpt;
        gson = new Gson();
        // The view holder reads this field in its constructor, so the font must be loaded here
        // before any holder is created.
        faTypeFace = Typeface.createFromAsset(this.context.getAssets(), "fonts/OCRAStd.ttf");
    }

    public void updateData(ArrayList<Transaction_Data> transaction_data_list_adpt) {
        // Replacing the whole list and redrawing every row also refreshes every position tag at
        // once.
        this.transaction_data_list_adpt = transaction_data_list_adpt;
        notifyDataSetChanged();
    }
    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction_list, parent, false);

        return new TransactionViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(TransactionListAdapter.TransactionViewHolder holder, int position) {
        try{
            final Transaction_Data obj = transaction_data_list_adpt.get(position);
            // The row's position is stored as a string tag because the click handlers read it back
            // with Integer.parseInt. Rows after a changed item must be rebound, or their tags
            // point at the wrong item. This is why removeItem and restoreItem also call
            // notifyItemRangeChanged.
            holder.itemView.setTag(""+position);
            // The stored creation time is a count of seconds held as a string, so it is parsed and
            // multiplied by 1000 to get milliseconds for Date; for example "1600000000" becomes
            // 1600000000000. A value that is not a number throws, and the catch at the end only
            // logs it, leaving the row partly bound.
            long create_time_stamp = Long.parseLong(obj.getCreate_time_stamp()) * 1000;
            Date netDate = (new Date(create_time_stamp));

            String getTime_stamp_str = Data.dd_MMMM_yyyy_HH_mm_a.format(netDate);
            holder.txt_desc.setText(getTime_stamp_str);

            int status = obj.getStatus();
            int approvalState = obj.getApprovalState();
            Log.i("getApprovalState", ""+approvalState);

            // Status 128 means the upload finished. Any other status shows the in-processing title
            // and icon whatever the approval state is.
            if (status != 128) {//in processing
                holder.txt_title.setText(context.getString(R.string.in_processing));
                holder.img_status.setImageResource(R.mipmap.status_in_processing);
            } else {//Uploaded Success
                // Once uploaded, approval state 1 shows approved and 0 shows rejected. State 2 and
                // any other value both show hold.
                if (approvalState == 1) {
                    holder.txt_title.setText(context.getString(R.string.approved_title));
                    holder.img_status.setImageResource(R.mipmap.status_approved);
                } else if (approvalState == 0) {
                    holder.txt_title.setText(context.getString(R.string.rejected_title));
                    holder.img_status.setImageResource(R.mipmap.status_rejected);
                } else if (approvalState == 2) {
                    holder.txt_title.setText(context.getString(R.string.hold_title));
                    holder.img_status.setImageResource(R.mipmap.status_hold);
                }else{
                    holder.txt_title.setText(context.getString(R.string.hold_title));
                    holder.img_status.setImageResource(R.mipmap.status_hold);
                }
            }
            String front_image = obj.getFront_image();
                File file;
                if (!TextUtils.isEmpty(front_image)) {
                    file = new File(front_image);
                    // File.length() returns 0 both when the file is missing and when it is empty,
                    // so both cases fall through to the placeholder.
                    if(file.length() > 0){
                        try {
                            // If decoding fails, decodeFile returns null and the size log throws.
                            // The catch then lets the ImageView load the file by URI instead.
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            Log.i("bitmap bitmap.getWidth() ", bitmap.getWidth()+" bitmap.getHeight() "+bitmap.getHeight());
                            Data.scaleImage(holder.img_person,bitmap,boundBoxInDp,context);
                        }catch (Exception e){
                            holder.img_person.setImageURI(Uri.fromFile(file));
                        }

                    }else{
                        holder.img_person.setImageResource(R.mipmap.image_placeholder_square);
                    }
                } else {
                    holder.img_person.setImageResource(R.mipmap.image_placeholder_square);
                }
            // Listeners are set again on every bind, so a recycled row never keeps its previous
            // item's handler. They find their record through the tag rather than through the
            // captured obj.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int pos = Integer.parseInt(view.getTag().toString());
                        if(pos >= 0){
                            Log.i( "gi_dbAdapter delete"," "+pos);
                            Transaction_Data t = transaction_data_list_adpt.get(pos);
                            // The id and paths are copied into finals before the dialog opens,
                            // because the dialog callback runs later, after the user answers.
                            final String str_getTrans_id = t.getTrans_id();
                            final String str_getFront_image = t.getFront_image();
                            final String str_getBack_image = t.getBack_image();
                            final String str_getFace_image = t.getFace_image();

                            AlertDialog.Builder conformation_box = new AlertDialog.Builder(context);
                            conformation_box.setIcon(R.mipmap.ic_launcher);
                            conformation_box.setTitle(context.getString(R.string.delete_confirmation));
                            conformation_box.setMessage(context.getString(R.string.do_want_delete_this_transaction));
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both dialog buttons share this listener, so only the delete
                                    // button acts; cancel just lets the dialog close.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        try {
                                            ContentValues values = new ContentValues();
                                            // The record is only flagged with is_Deleted = 1 in
                                            // the Transactions table, not removed from it. After
                                            // that it is dropped from the list, and its image
                                            // files are deleted last.
                                            values.put("is_Deleted",1);
                                            Data.gi_dbAdapter.updateTableData("Transactions",values,"trans_id=?",new String[]{str_getTrans_id});
                                            removeItem(pos);
                                            Data.delete_file_image(context,str_getFront_image);
                                            Data.delete_file_image(context,str_getBack_image);
                                            Data.delete_file_image(context,str_getFace_image);
                                        } catch ( Exception e) {
                                            Log.e("gi_dbAdapter delete","");
                                        }
                                    }
                                }
                            };
                            conformation_box.setPositiveButton(context.getResources().getString(R.string.delete_title), onClickListener);
                            conformation_box.setNegativeButton(context.getResources().getString(R.string.cancel_title), onClickListener);

                            AlertDialog alert = conformation_box.create();
                            alert.show();
                        }
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire.
                    return true;
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{

                        int pos = Integer.parseInt(view.getTag().toString());
                        Transaction_Data inspectionJobs = transaction_data_list_adpt.get(pos);
                        Type type = new TypeToken<Transaction_Data>() {	}.getType();
                        gson.toJson(inspectionJobs, type);
                        Bundle bundle = new Bundle();
                        // The details screen gets only the id string, under the key
                        // TransactionDetails, not the whole record.
                        bundle.putString( "TransactionDetails", inspectionJobs.getTrans_id() );

                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(20);
                        Intent intent = new Intent (context, TransactionDetailsActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }catch(Exception e){
                    }
                }
            });
        }catch(Exception e){
            // A failure while binding is only logged, so the row keeps any views already set,
            // possibly from the item it was recycled from.
            Log.e("onBindViewHolder", ""+e.toString());
        }

        prevPos = position;
    }


    @Override
    public int getItemCount() {
        return transaction_data_list_adpt.size();
    }


    /**
     * Finds the row's views once for each inflated layout. It is an inner class so it can reach
     * the adapter's font field.
     */
    public class TransactionViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_title,txt_desc,txt_delete;
        public ImageView img_status,img_person;
        public LinearLayout viewBackground, viewForeground;
        public View itemView;

        public TransactionViewHolder(View view) {
            super(view);
            itemView = view;
            txt_delete = (TextView) itemView.findViewById(R.id.txt_delete);
            txt_title = (TextView) itemView.findViewById(R.id.txt_title);
            txt_desc = (TextView) itemView.findViewById(R.id.txt_desc);
            img_status = (ImageView) itemView.findViewById(R.id.img_status);
            img_person = (ImageView) itemView.findViewById(R.id.img_person);
            viewBackground = (LinearLayout) view.findViewById(R.id.view_background);
            viewForeground = (LinearLayout) view.findViewById(R.id.view_foreground);

            txt_delete.setTypeface(faTypeFace);
            txt_title.setTypeface(faTypeFace);
            txt_desc.setTypeface(faTypeFace);
        }
    }


    public void removeItem(int position) {
        // The position must be inside the current list, or ArrayList.remove throws
        // IndexOutOfBoundsException before any notify call is made.
        transaction_data_list_adpt.remove(position);
        // notify the item removed by position
        // to perform recycler view delete animations
        // NOTE: don't call notifyDataSetChanged()
        notifyItemRemoved(position);
        // rebind the following rows so their position tags stay current
        notifyItemRangeChanged(position, transaction_data_list_adpt.size() - position);
    }

    /**
     * position may be 0..size. Items from position onward shift down by one and are rebound.
     */
    public void restoreItem(Transaction_Data item, int position) {
        transaction_data_list_adpt.add(position, item);
        // notify item added by position
        notifyItemInserted(position);
        // rebind the following rows so their position tags stay current
        notifyItemRangeChanged(position, transaction_data_list_adpt.size() - position);
    }

    public void updateItem(Transaction_Data obj, int position) {
        // Replaces one record in place. No positions shift, so only this row is rebound and the
        // tags of other rows stay valid.
        transaction_data_list_adpt.set(position, obj);
        // notify item changed by position
        notifyItemChanged(position);
    }
}
