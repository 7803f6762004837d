/*
 * Wraps one SQLiteDatabase opened through GI_DatabaseHelper and offers generic insert, update,
 * delete, query and existence calls that take table and column names as strings. open() must run
 * first, since it stores the writable database that every other instance method uses, and close()
 * releases it through the helper. Only the synchronized methods exclude one another;
 * insertTableData, updateTableData and getMaxID can run alongside them.
 */
package zalvofen.genuineid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GI_DBAdapter {

	private String TAG = "GI_DBAdapter";
	private String path;
	private GI_DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;

	public GI_DBAdapter(Context context) {
		
		this.context = context;
	}

	public GI_DBAdapter open() throws SQLException {

		dbHelper = new GI_DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * The statement uses IF NOT EXISTS, so repeat calls succeed; any exception is reported only as
	 * false.
	 */
	public boolean createMetaData() {
		// Create android meta table
		try {
			database.execSQL(GI_DatabaseHelper.DATABASE_CREATE_ANDROID_METADATA);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Insert Table data
	 * 
	 * @param TableName
	 * @param cv_parameters
	 */
	public long insertTableData(String TableName, ContentValues cv_parameters) {

		database.beginTransaction();
		long result = database.insert(TableName, null, cv_parameters);
		// Marking success before endTransaction commits the insert; insert itself returns the new
		// row id, or -1 when it fails.
		database.setTransactionSuccessful();
		database.endTransaction();

		return result;
	}

	/**
	 * 
	 * @param TableName
	 * @param cv_parameters
	 * @param whereClause
	 * @param whereArgs
	 */
	public long updateTableData(String TableName, ContentValues cv_parameters,
			String whereClause, String[] whereArgs) {

		database.beginTransaction();
		// update returns how many rows changed, not a row id; a null whereClause changes every
		// row.
		long id = database.update(TableName, cv_parameters, whereClause,
				whereArgs);
		database.setTransactionSuccessful();
		database.endTransaction();
		return id;
	}

	public int getMaxID(Context context, String TableName, String ID_name) {
		int max_id = -1;
		// MAX yields one row even for an empty table, where the column is NULL, so the loop reads
		// exactly once.
		String sql = "SELECT Max(" + ID_name + ") AS max_id FROM " + TableName;
		Cursor cur = database.rawQuery(sql, null);
		int count = cur.getCount();
		if (count > 0) {
			while (cur.moveToNext()) {
				max_id = cur.getInt(cur.getColumnIndex("max_id"));
				Log.e("Max ID:- ", "" + max_id);
			}
		}
		cur.close();
		return max_id;
	}

	public void deleteTableData(String table_name) {
		database.execSQL("BEGIN TRANSACTION;");
		database.delete(table_name, null, null);
		database.execSQL("END TRANSACTION;");
	}

	/**
	 * Deletes all rows of the table; id is not used.
	 */
	public synchronized boolean deleteAllRows(String table, String id) {

		// A where clause of "1" makes delete report the count of removed rows, so an already empty
		// table gives false.
		return database.delete(table, "1", null) > 0;
	}

	/**
	 * Fetches all records of the given table, ordered by orderby.
	 */
	public synchronized Cursor fetchAllData(String table, String orderby) {

		return database.query(table, null, null, null, null, null, orderby);
	}

	/**
	 * The caller must close the returned cursor; args fill the ? placeholders in order.
	 */
	public synchronized Cursor execQuery(String sql, String[] args) {
		return database.rawQuery(sql, args);
	}

	public synchronized void execSQL(String sql) {
		database.execSQL(sql);
	}

	public final static String getDataFromColumn(Cursor c, String name) {
		return c.getString(c.getColumnIndex(name));
	}

	/**
	 * parameters: table, whereClause, whereArgs; return: number of deleted rows
	 */
	public synchronized int delete(String table, String whereClause,
			String[] whereArgs) {
		int result = database.delete(table, whereClause, whereArgs);
		Log.e("No.of rows deleted:", "" + result);
		return result;
	}

	/**
	 * parameters: context, tablename, colname, record_name; return: whether a
	 * matching row exists
	 */
	public boolean is_record_exist(Context context, String table,
			String col_name, String record_name) {
		boolean exist = false;
		try {

			String sql = "SELECT * FROM " + table;
			// Only the value is bound; table and col_name are spliced into the SQL text. exist is
			// true when any row matches, and an exception is logged and gives false.
			sql += " where " + col_name + "=?";
			Cursor mCur = database.rawQuery(sql,
					new String[] { String.valueOf(record_name) });
			if (mCur.getCount() > 0) {
				while (mCur.moveToNext()) {
					exist = true;
				}
			}
			mCur.close();
		} catch (Exception ex) {
			Log.e("is_record_exist 1", ex.toString());
		}
		return exist;
	}
}
