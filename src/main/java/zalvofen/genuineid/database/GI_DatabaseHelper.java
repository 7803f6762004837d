/*
 * Defines the schema of a single Transactions table in the file genuineid.sqlite3 and turns its
 * rows into Transaction_Data objects. The instance side is the SQLiteOpenHelper that
 * GI_DBAdapter.open() builds, which creates the table on first open. The static query methods do
 * not use that instance; they run SQL through the shared adapter in Data.gi_dbAdapter, which must
 * already be open. The list and lookup methods skip rows whose is_Deleted is not 0 and map each
 * column through the Trans_ name constants. Every exception is logged and swallowed, leaving
 * false, a possibly partial list or an unfilled object.
 */
package zalvofen.genuineid.database;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import zalvofen.genuineid.Model.Data;
import zalvofen.genuineid.Model.Transaction_Data;

public class GI_DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The forward references to TABLE_NAME_ANDROID_METADATA and the Trans_ constants are qualified
	 * compile-time constants, so Java inlines their values and the SQL text is complete despite
	 * the declaration order.
	 */
	public static final String DATABASE_CREATE_ANDROID_METADATA = "CREATE TABLE IF NOT EXISTS "
			+ GI_DatabaseHelper.TABLE_NAME_ANDROID_METADATA + " (locale text)";

	private String pathToSaveDBFile;
	public  String str_path;
	private static final String TAG = "GI_DatabaseHelper";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing file is
	 * opened.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String DATABASE_NAME = "genuineid.sqlite3";

	/**
	 * id is an autoincrementing integer key; approvalState, is_Deleted and is_Sync are integers,
	 * and every other column, status included, is declared Text. IF NOT EXISTS lets this run
	 * against a file that already has the table without error.
	 */
	private static final String DATABASE_CREATE_Transaction = "CREATE TABLE IF NOT EXISTS "
			+ GI_DatabaseHelper.TABLE_NAME_Transactions
			+ " ("
			+ GI_DatabaseHelper.Trans_id
			+ "  integer PRIMARY KEY AUTOINCREMENT,"
			+ GI_DatabaseHelper.Trans_Transaction_id
			+ " Text,"
			+ GI_DatabaseHelper.Trans_Transaction_status
			+ " Text,"
			+ GI_DatabaseHelper.Trans_Transaction_face_image
			+ " Text,"
			+ GI_DatabaseHelper.Trans_Transaction_front_image
			+ " Text,"
			+ GI_DatabaseHelper.Trans_Transaction_back_image
			+ " Text,"
			+ GI_DatabaseHelper.Trans_Transaction_create_time_stamp
			+ " Text,"
			+ GI_DatabaseHelper.Trans_Transaction_results
			+ " Text,"
			+ GI_DatabaseHelper.Trans_Transaction_notes
			+ " Text,"
			+ GI_DatabaseHelper.Trans_Transaction_approvalState
			+ " integer,"
			+ GI_DatabaseHelper.Trans_Transaction_is_Deleted
			+ " integer,"
			+ GI_DatabaseHelper.Trans_Transaction_is_Sync
			+ " integer)";

	// Tables
	public final static String TABLE_NAME_ANDROID_METADATA = "android_metadata";
	/**
	 * Table names are spliced directly into SQL text by the queries below, so they must stay valid
	 * SQLite identifiers.
	 */
	public final static String TABLE_NAME_Transactions = "Transactions";

	// Transactions Table
	public static final String Trans_id = "id";
	/**
	 * These strings must match the columns in DATABASE_CREATE_Transaction; the list queries also
	 * write is_Deleted and status literally in their SQL, so renaming a constant alone does not
	 * update those filters.
	 */
	public static final String Trans_Transaction_front_image = "front_image";
	public static final String Trans_Transaction_id = "trans_id";
	public static final String Trans_Transaction_status = "status";
	public static final String Trans_Transaction_face_image = "face_image";
	public static final String Trans_Transaction_back_image = "back_image";
	public static final String Trans_Transaction_create_time_stamp = "create_time_stamp";
	public static final String Trans_Transaction_results = "results";
	public static final String Trans_Transaction_notes = "notes";
	public static final String Trans_Transaction_approvalState = "approvalState";// Int
	public static final String Trans_Transaction_is_Deleted = "is_Deleted";// Int
	public static final String Trans_Transaction_is_Sync = "is_Sync";// Int

	private final Context myContext;

	/**
	 * Constructor. Keeps a reference of the passed context.
	 * 
	 * @param context
	 */
	public GI_DatabaseHelper(Context context) {
		// SQLiteOpenHelper opens or creates the file lazily, on the first getWritableDatabase
		// call, and that is when onCreate or onUpgrade runs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.myContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create tables

		try {
			// A failure here is only logged, so opening still succeeds without a Transactions
			// table and the static queries then end in their catch blocks.
			db.execSQL(DATABASE_CREATE_Transaction);
		} catch (Exception e) {
			Log.e("Create Table", e.toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(TAG, " Upgrading zalvofen.genuineid.database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old com.threefishmedia.vergissmeinnicht.data");
		// No table is dropped: with IF NOT EXISTS an existing Transactions table keeps its old
		// columns and rows, so a changed CREATE statement alone does not alter it.
		onCreate(database);
	}

	/**
	 * Same contract as GI_DBAdapter.getDataFromColumn: the cursor must sit on a row and name must
	 * be one of its result columns.
	 */
	public final static String getDataFromColumn(Cursor c, String name) {
		return c.getString(c.getColumnIndex(name));
	}

	/**
	 * getVersonId This method is used to get current Database Version
	 */
	private int getVersionId() {
		int versionInt = 1;
		try {
			SQLiteDatabase database = SQLiteDatabase.openDatabase(
					pathToSaveDBFile, null,
					SQLiteDatabase.OPEN_READONLY);
			versionInt = database.getVersion();
			Log.i("getVersionId", "" + versionInt);
			database.close();
		} catch (Exception e) {
			Log.e("getVersionId Exception", e.toString());
		}
		return versionInt;

	}

	/**
	 * @function record_isExits_two_fields :check record exists or not.
	 * 
	 * @param activity
	 * @param table_name
	 * @param col_name
	 * @param col_name2
	 * @param record_id
	 * @param record_id2
	 */
	public static boolean record_isExits_two_fields(Activity activity,
			String table_name, String col_name, String col_name2,
			String record_id, String record_id2) {
		boolean result = false;
		Cursor cur;

		try {
			// True when at least one row matches both values; the values are bound, but the table
			// and column names are concatenated. String.valueOf turns a null record_id into the
			// text "null". Exceptions, including an unopened Data.gi_dbAdapter, are logged and
			// give false.
			String sql = "SELECT * from " + table_name + " WHERE ";
			sql += col_name + "=? AND " + col_name2 + "=?";

			cur = Data.gi_dbAdapter.execQuery(sql,
					new String[] { String.valueOf(record_id),
							String.valueOf(record_id2) });

			if (cur != null) {
				if (cur.getCount() > 0) {
					while (cur.moveToNext()) {
						result = true;
					}
				}
				cur.close();
			}

		} catch (Exception e) {
			Log.e("record_isExits", "" + e.toString());
		}
		return result;
	}

	/**
	 * @function record_isExits :check record exists or not.
	 * 
	 * @param activity
	 * @param table_name
	 * @param col_name
	 * @param record_id
	 */
	public static boolean record_isExits(Activity activity, String table_name,
			String col_name, String record_id) {
		boolean result = false;
		Cursor cur;

		try {
			// Same check on a single column; unlike the list queries it has no is_Deleted filter,
			// so soft-deleted rows count as existing.
			String sql = "SELECT * from " + table_name + " WHERE ";
			sql += col_name + "=?";

			cur = Data.gi_dbAdapter.execQuery(sql,
					new String[] { String.valueOf(record_id) });

			if (cur != null) {
				if (cur.getCount() > 0) {
					while (cur.moveToNext()) {
						result = true;
					}
				}
				cur.close();
			}

		} catch (Exception e) {
			Log.e("record_isExits", "" + e.toString());
		}
		return result;
	}

	public static ArrayList<Transaction_Data> get_transactions_lists_for_updates() {
		ArrayList<Transaction_Data> transaction_dataArrayList = new ArrayList<>();
		Cursor cur;
		String sSQL = "";

		try {
			// Keeps rows that are not soft-deleted and have either a status other than 128 or an
			// approvalState of 2. Example: status 128 with approvalState 2 is kept, status 128
			// with approvalState 1 is dropped, status 5 is kept whatever its approvalState.
			// create_time_stamp is a Text column, so DESC orders by string comparison.
			sSQL = "SELECT * FROM " + TABLE_NAME_Transactions
					+ " where is_Deleted=0 AND (status!=128 OR "
					+ Trans_Transaction_approvalState
					+ "=2) ORDER BY " + Trans_Transaction_create_time_stamp
					+ " DESC";

			Log.i("get_transactions_lists_for_updates sql", sSQL);

			cur = Data.gi_dbAdapter.execQuery(sSQL, null);

			if (cur != null) {
				Log.i("get_transactions_lists_for_updates cursor.getCount()",
						"" + cur.getCount());
				if (cur.getCount() > 0) {
					while (cur.moveToNext()) {

						// Each row becomes a fresh Transaction_Data with every column copied,
						// including the row id.
						Transaction_Data transaction_data = new Transaction_Data();

						transaction_data
								.setId(cur.getInt(cur.getColumnIndex(Trans_id)));
						transaction_data
								.setTrans_id(cur.getString(cur
										.getColumnIndex(Trans_Transaction_id)));
						transaction_data.setStatus(cur.getInt(cur
								.getColumnIndex(Trans_Transaction_status)));
						transaction_data
								.setApprovalState(cur.getInt(cur
										.getColumnIndex(Trans_Transaction_approvalState)));
						transaction_data
								.setFront_image(cur.getString(cur
										.getColumnIndex(Trans_Transaction_front_image)));
						transaction_data
								.setBack_image(cur.getString(cur
										.getColumnIndex(Trans_Transaction_back_image)));
						transaction_data
								.setFace_image(cur.getString(cur
										.getColumnIndex(Trans_Transaction_face_image)));
						transaction_data
								.setCreate_time_stamp(cur.getString(cur
										.getColumnIndex(Trans_Transaction_create_time_stamp)));
						transaction_data
								.setResults(cur.getString(cur
										.getColumnIndex(Trans_Transaction_results)));
						transaction_data
								.setNotes(cur.getString(cur
										.getColumnIndex(Trans_Transaction_notes)));
						transaction_data
								.setIs_Deleted(cur.getInt(cur
										.getColumnIndex(Trans_Transaction_is_Deleted)));
						transaction_data
								.setIs_Sync(cur.getInt(cur
										.getColumnIndex(Trans_Transaction_is_Sync)));
						transaction_dataArrayList.add(transaction_data);
					}
				}
				cur.close();
			}

		} catch (Exception e) {
			// Any failure, even partway through the loop, is only logged; rows mapped before it
			// remain in the returned list.
			Log.e("record_isExits", "" + e.toString());
		}
		Log.i("get_transactions_lists_for_updates transaction_dataArrayList.size()",
				"" + transaction_dataArrayList.size());
		return transaction_dataArrayList;
	}

	public static ArrayList<Transaction_Data> get_transactions_lists() {
		ArrayList<Transaction_Data> transaction_dataArrayList = new ArrayList<>();
		Cursor cur;
		String sSQL = "";
		try {
			// Same mapping as get_transactions_lists_for_updates but with only the is_Deleted=0
			// filter, so every status and approvalState is included, newest text timestamp first.
			sSQL = "SELECT * FROM " + TABLE_NAME_Transactions
					+ " where is_Deleted=0 ORDER BY "
					+ Trans_Transaction_create_time_stamp + " DESC";

			Log.i("get_transactions_lists sql", sSQL);

			cur = Data.gi_dbAdapter.execQuery(sSQL, null);

			if (cur != null) {
				Log.i("get_transactions_lists cursor.getCount()",
						"" + cur.getCount());
				if (cur.getCount() > 0) {
					while (cur.moveToNext()) {

						Transaction_Data transaction_data = new Transaction_Data();

						transaction_data
								.setId(cur.getInt(cur.getColumnIndex(Trans_id)));
						transaction_data
								.setTrans_id(cur.getString(cur
										.getColumnIndex(Trans_Transaction_id)));
						transaction_data.setStatus(cur.getInt(cur
								.getColumnIndex(Trans_Transaction_status)));
						transaction_data
								.setApprovalState(cur.getInt(cur
										.getColumnIndex(Trans_Transaction_approvalState)));
						transaction_data
								.setFront_image(cur.getString(cur
										.getColumnIndex(Trans_Transaction_front_image)));
						transaction_data
								.setBack_image(cur.getString(cur
										.getColumnIndex(Trans_Transaction_back_image)));
						transaction_data
								.setFace_image(cur.getString(cur
										.getColumnIndex(Trans_Transaction_face_image)));
						transaction_data
								.setCreate_time_stamp(cur.getString(cur
										.getColumnIndex(Trans_Transaction_create_time_stamp)));
						transaction_data
								.setResults(cur.getString(cur
										.getColumnIndex(Trans_Transaction_results)));
						transaction_data
								.setNotes(cur.getString(cur
										.getColumnIndex(Trans_Transaction_notes)));
						transaction_data
								.setIs_Deleted(cur.getInt(cur
										.getColumnIndex(Trans_Transaction_is_Deleted)));
						transaction_data
								.setIs_Sync(cur.getInt(cur
										.getColumnIndex(Trans_Transaction_is_Sync)));
						transaction_dataArrayList.add(transaction_data);
					}
				}
				cur.close();
			}

		} catch (Exception e) {
			Log.e("get_transactions_lists record_isExits", "" + e.toString());
		}
		Log.i("get_transactions_lists transaction_dataArrayList.size()", ""
				+ transaction_dataArrayList.size());
		return transaction_dataArrayList;
	}

	public static Transaction_Data get_transaction_data(String trans_id) {
		// A new object is returned even when no row matches or the query fails, so callers cannot
		// check for null to detect a missing transaction.
		Transaction_Data transaction_data = new Transaction_Data();
		Cursor cur;
		String sSQL = "";
		try {
			// trans_id is bound as a parameter; a row whose is_Deleted is not 0 is not found even
			// when its trans_id matches.
			sSQL = "SELECT * FROM " + TABLE_NAME_Transactions
					+ " where is_Deleted=0 AND " + Trans_Transaction_id + "=?";

			Log.i("sql", sSQL);

			cur = Data.gi_dbAdapter.execQuery(sSQL,
					new String[] { String.valueOf(trans_id) });

			if (cur != null) {
				Log.i("cursor.getCount()", "" + cur.getCount());
				if (cur.getCount() > 0) {
					// If several rows share trans_id, the last row wins. Unlike the list methods,
					// id is not filled in here.
					while (cur.moveToNext()) {

						transaction_data.setTrans_id(cur.getString(cur
								.getColumnIndex(Trans_Transaction_id)));
						transaction_data.setStatus(cur.getInt(cur
								.getColumnIndex(Trans_Transaction_status)));
						transaction_data.setApprovalState(cur.getInt(cur
								.getColumnIndex(Trans_Transaction_approvalState)));
						transaction_data.setFront_image(cur.getString(cur
								.getColumnIndex(Trans_Transaction_front_image)));
						transaction_data.setBack_image(cur.getString(cur
								.getColumnIndex(Trans_Transaction_back_image)));
						transaction_data.setFace_image(cur.getString(cur
								.getColumnIndex(Trans_Transaction_face_image)));
						transaction_data.setCreate_time_stamp(cur.getString(cur
								.getColumnIndex(Trans_Transaction_create_time_stamp)));
						transaction_data.setResults(cur.getString(cur
								.getColumnIndex(Trans_Transaction_results)));
						transaction_data.setNotes(cur.getString(cur
								.getColumnIndex(Trans_Transaction_notes)));
						transaction_data.setIs_Deleted(cur.getInt(cur
								.getColumnIndex(Trans_Transaction_is_Deleted)));
						transaction_data.setIs_Sync(cur.getInt(cur
								.getColumnIndex(Trans_Transaction_is_Sync)));
					}
				}
				cur.close();
			}

		} catch (Exception e) {
			Log.e("record_isExits", "" + e.toString());
		}
		return transaction_data;
	}
}
