/*
 * Keeps a local SQLite queue of sync operations in the "dispatchersynch" table and the bookkeeping
 * that goes with it. Each queue row holds an operation type string, the source table name and row
 * id, an optional publicid and external_id, a "yyyy-MM-dd HH:mm:ss" date and a finished flag. The
 * add methods write rows, selectDispatcherSync reads back the unfinished ones, and the
 * finished/error methods close them or count failed attempts. Other methods match local rows to
 * server identifiers: updateExternalId attaches a numeric external_id, and the updateUUIDD methods
 * copy server publicid strings into a data table and the queue together. Every method works on the
 * one SQLiteDatabase fixed at construction.
 */
package org.zalbezo.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.zalbezo.android.App;

/**
 * The TYPE_SYNC_* strings are the values stored in and matched against the typesynch column. The
 * two selectDispatcherSync queries filter on an explicit list of them, so a new operation type is
 * only picked up once it is added to both lists.
 */
public class SynchDb {
	private final String TAG = "SynchDb";
	/**
	 * None of the error type strings below appear in any query or write in this class; they are
	 * only shared names.
	 */
	public static final String TYPE_SYNC_INTERNET_ERROR = "TYPE_SYNC_INTERNET_ERROR";
	
	public static final String TYPE_SYNC_ACCESS_DENIED_LOGIN_FAILED = "SYNCH_ACCESS_DENIED_LOGIN_FAILED";
	public static final String TYPE_SYNC_ACCOUNT_ERROR_ADD = "SYNCH_ACCOUNT_ERROR_ADD";
	public static final String TYPE_SYNC_ACCOUNT_ERROR_EDIT = "SYNCH_ACCOUNT_ERROR_EDIT";
	public static final String TYPE_SYNC_ACCOUNT_ERROR_DELETE = "SYNCH_ACCOUNT_ERROR_DELETE";
	
	public static final String TYPE_SYNC_ACCOUNT_ERROR = "SYNCH_ACCOUNT_ERROR";
	public static final String TYPE_SYNC_GROUP_COSTS_ERROR = "SYNCH_GROUP_COSTS_ERROR";
	
	public static final String TYPE_SYNC_GROUP_COSTS_ERROR_ADD = "SYNCH_GROUP_COSTS_ERROR_ADD";
	public static final String TYPE_SYNC_GROUP_COSTS_ERROR_EDIT = "SYNCH_GROUP_COSTS_ERROR_EDIT";
	public static final String TYPE_SYNC_GROUP_COSTS_ERROR_DELETE = "SYNCH_GROUP_COSTS_ERROR_DELETE";
	
	public static final String TYPE_SYNC_GROUP_INCOME_ERROR = "SYNCH_GROUP_INCOME_ERROR";
	
	public static final String TYPE_SYNC_GROUP_INCOME_ERROR_ADD = "SYNCH_GROUP_INCOME_ERROR_ADD";
	public static final String TYPE_SYNC_GROUP_INCOME_ERROR_EDIT = "SYNCH_GROUP_INCOME_ERROR_EDIT";
	public static final String TYPE_SYNC_GROUP_INCOME_ERROR_DELETE = "SYNCH_GROUP_INCOME_ERROR_DELETE";
	
	public static final String TYPE_SYNC_COSTS_ERROR = "SYNCH_COSTS_ERROR";
	
	public static final String TYPE_SYNC_COSTS_ERROR_ADD = "SYNCH_COSTS_ERROR_ADD";
	public static final String TYPE_SYNC_COSTS_ERROR_EDIT = "SYNCH_COSTS_ERROR_EDIT";
	public static final String TYPE_SYNC_COSTS_ERROR_DELETE = "SYNCH_COSTS_ERROR_DELETE";
	
	public static final String TYPE_SYNC_INCOME_ERROR = "SYNCH_INCOME_ERROR";
	
	public static final String TYPE_SYNC_INCOME_ERROR_ADD = "SYNCH_INCOME_ERROR_ADD";
	public static final String TYPE_SYNC_INCOME_ERROR_EDIT = "SYNCH_INCOME_ERROR_EDIT";
	public static final String TYPE_SYNC_INCOME_ERROR_DELETE = "SYNCH_INCOME_ERROR_DELETE";
	
	public static final String TYPE_SYNC_BUDGET_ERROR = "SYNCH_BUDGET_ERROR";
	
	public static final String TYPE_SYNC_BUDGET_ERROR_ADD = "SYNCH_BUDGET_ERROR_ADD";
	public static final String TYPE_SYNC_BUDGET_ERROR_EDIT = "SYNCH_BUDGET_ERROR_EDIT";
	public static final String TYPE_SYNC_BUDGET_ERROR_DELETE = "SYNCH_BUDGET_ERROR_DELETE";
	
	public static final String TYPE_SYNC_BUDGET_COSTS_ERROR_ADD = "SYNCH_BUDGET_COSTS_ERROR_ADD";
	public static final String TYPE_SYNC_BUDGET_COSTS_ERROR_EDIT = "SYNCH_BUDGET_COSTS_ERROR_EDIT";
	public static final String TYPE_SYNC_BUDGET_COSTS_ERROR_DELETE = "SYNCH_BUDGET_COSTS_ERROR_DELETE";
	
	public static final String TYPE_SYNC_BUDGET_INCOME_ERROR_ADD = "SYNCH_BUDGET_INCOME_ERROR_ADD";
	public static final String TYPE_SYNC_BUDGET_INCOME_ERROR_EDIT = "SYNCH_BUDGET_INCOME_ERROR_EDIT";
	public static final String TYPE_SYNC_BUDGET_INCOME_ERROR_DELETE = "SYNCH_BUDGET_INCOME_ERROR_DELETE";
	
	public static final String TYPE_SYNC_TRANSFER_ERROR = "SYNCH_TRANSFER_ERROR";
	public static final String TYPE_SYNC_TRANSFER_ERROR_ADD = "SYNCH_TRANSFER_ERROR_ADD";
	public static final String TYPE_SYNC_TRANSFER_ERROR_EDIT = "SYNCH_TRANSFER_ERROR_EDIT";
	public static final String TYPE_SYNC_TRANSFER_ERROR_DELETE = "SYNCH_TRANSFER_ERROR_DELETE";
	
	public static final String TYPE_SYNC_TEMPLATE_ERROR_ADD = "SYNCH_TEMPLATE_ERROR_ADD";
	public static final String TYPE_SYNC_TEMPLATE_ERROR_EDIT = "SYNCH_TEMPLATE_ERROR_EDIT";
	
	public static final String TYPE_SYNC_SETTINGS_ERROR_EDIT = "SYNCH_SETTINGS_ERROR_EDIT";
	public static final String TYPE_SYNC_CORRECTION_ERROR_ADD = "SYNCH_CORRECTION_ERROR_ADD";
	public static final String TYPE_SYNC_CORRECTION_ERROR_DELETE = "SYNCH_CORRECTION_ERROR_DELETE";
	public static final String TYPE_SYNC_CORRECTION_ERROR = "SYNCH_CORRECTION_ERROR";
	
	/**
	 * Every ADD_, EDIT_ and DELETE_ value in these three blocks is listed in the typesynch filter
	 * of selectDispatcherSync and selectDispatcherSyncAll.
	 */
	public static final String TYPE_SYNC_ADD_ACCOUNT = "ADD_ACCOUNT";// - счета
	public static final String TYPE_SYNC_ADD_GROUP_COSTS = "ADD_GROUP_COSTS";// - группы расходов
	public static final String TYPE_SYNC_ADD_GROUP_INCOME = "ADD_GROUP_INCOME";// - группы доходов
	public static final String TYPE_SYNC_ADD_COSTS = "ADD_COSTS";
	public static final String TYPE_SYNC_ADD_INCOME = "ADD_INCOME";
	public static final String TYPE_SYNC_ADD_BUDGET = "ADD_BUDGET";
	public static final String TYPE_SYNC_ADD_BUDGET_COSTS = "ADD_BUDGET_COSTS";
	public static final String TYPE_SYNC_ADD_BUDGET_INCOME = "ADD_BUDGET_INCOME";
	public static final String TYPE_SYNC_ADD_TRANSFER = "ADD_TRANSFER";// - перевод
	public static final String TYPE_SYNC_ADD_TEMPLATE = "ADD_TEMPLATE";
	public static final String TYPE_SYNC_ADD_CORRECTION = "ADD_CORRECTION";
	///////////////////////////////////////////////////////////////////////////
	public static final String TYPE_SYNC_EDIT_ACCOUNT = "EDIT_ACCOUNT";// - счета
	public static final String TYPE_SYNC_EDIT_GROUP_COSTS = "EDIT_GROUP_COSTS";// - группы расходов
	public static final String TYPE_SYNC_EDIT_GROUP_INCOME = "EDIT_GROUP_INCOME";// - группы доходов
	public static final String TYPE_SYNC_EDIT_COSTS = "EDIT_COSTS";
	public static final String TYPE_SYNC_EDIT_INCOME = "EDIT_INCOME";
	public static final String TYPE_SYNC_EDIT_BUDGET = "EDIT_BUDGET";
	public static final String TYPE_SYNC_EDIT_BUDGET_COSTS = "EDIT_BUDGET_COSTS";
	public static final String TYPE_SYNC_EDIT_BUDGET_INCOME = "EDIT_BUDGET_INCOME";
	public static final String TYPE_SYNC_EDIT_TRANSFER = "EDIT_TRANSFER";// - перевод
	public static final String TYPE_SYNC_EDIT_TEMPLATE = "EDIT_TEMPLATE";
	public static final String TYPE_SYNC_EDIT_SETTINGS = "EDIT_SETTINGS";
	///////////////////////////////////////////////////////////////////////////
	public static final String TYPE_SYNC_DELETE_ACCOUNT = "DELETE_ACCOUNT";// - счета
	public static final String TYPE_SYNC_DELETE_GROUP_COSTS = "DELETE_GROUP_COSTS";// - группы расходов
	public static final String TYPE_SYNC_DELETE_GROUP_INCOME = "DELETE_GROUP_INCOME";// - группы доходов
	public static final String TYPE_SYNC_DELETE_COSTS = "DELETE_COSTS";
	public static final String TYPE_SYNC_DELETE_INCOME = "DELETE_INCOME";
	public static final String TYPE_SYNC_DELETE_BUDGET = "DELETE_BUDGET";
	public static final String TYPE_SYNC_DELETE_BUDGET_COSTS = "DELETE_BUDGET_COSTS";
	public static final String TYPE_SYNC_DELETE_BUDGET_INCOME = "DELETE_BUDGET_INCOME";
	public static final String TYPE_SYNC_DELETE_TRANSFER = "DELETE_TRANSFER";// - перевод
	public static final String TYPE_SYNC_DELETE_TEMPLATE = "DELETE_TEMPLATE";
	public static final String TYPE_SYNC_DELETE_CORRECTION = "DELETE_CORRECTION";
	///////////////////////////////////////////////////////////////////////////
	public static final String TYPE_SYNC_EDIT_DEFAULT_ACCOUNT = "EDIT_DEFAULT_ACCOUNT";
	public static final String TYPE_SYNC_EDIT_DEFAULT_CURRENCY = "EDIT_DEFAULT_CURRENCY";
	///////////////////////////////////////////////////////////////////////////
	public static final String TYPE_SYNC_GET_LAST_DELETE = "GET_LAST_DELETE";
	public static final String TYPE_SYNC_GET_ALL = "GET_ALL";
	public static final String TYPE_SYNC_GET_ACCOUNT_ALL = "GET_ACCOUNT_ALL";
	public static final String TYPE_SYNC_GET_GROUP_COSTS_ALL = "GET_GROUP_COSTS_ALL";
	public static final String TYPE_SYNC_GET_GROUP_INCOME_ALL = "GET_GROUP_INCOME_ALL";
	public static final String TYPE_SYNC_GET_COSTS_ALL = "GET_COSTS_ALL";
	public static final String TYPE_SYNC_GET_INCOME_ALL = "GET_INCOME_ALL";
	public static final String TYPE_SYNC_GET_BUDGET_ALL = "GET_BUDGET_ALL";
	public static final String TYPE_SYNC_GET_TRANSFER_ALL = "GET_TRANSFER_ALL";
	public static final String TYPE_SYNC_GET_DATETIME_SERVER = "GET_DATETIME_SERVER";
	
	/**
	 * The APP_ values are also outside that filter; nothing in this class reads or writes them.
	 */
	public static final String TYPE_SYNC_APP_ADD_ACCOUNT = "APP_ADD_ACCOUNT";// - счета
	public static final String TYPE_SYNC_APP_ADD_GROUP_COSTS = "APP_ADD_GROUP_COSTS";// - группы расходов
	public static final String TYPE_SYNC_APP_ADD_GROUP_INCOME = "APP_ADD_GROUP_INCOME";// - группы доходов
	public static final String TYPE_SYNC_APP_ADD_COSTS = "APP_ADD_COSTS";
	public static final String TYPE_SYNC_APP_ADD_INCOME = "APP_ADD_INCOME";
	public static final String TYPE_SYNC_APP_ADD_BUDGET = "APP_ADD_BUDGET";
	public static final String TYPE_SYNC_APP_ADD_BUDGET_COSTS = "APP_ADD_BUDGET_COSTS";
	public static final String TYPE_SYNC_APP_ADD_BUDGET_INCOME = "APP_ADD_BUDGET_INCOME";
	public static final String TYPE_SYNC_APP_ADD_TRANSFER = "APP_ADD_TRANSFER";// - перевод
	public static final String TYPE_SYNC_APP_ADD_TEMPLATE = "APP_ADD_TEMPLATE";
	public static final String TYPE_SYNC_APP_ADD_CORRECTION = "APP_ADD_CORRECTION";
	///////////////////////////////////////////////////////////////////////////
	public static final String TYPE_SYNC_APP_EDIT_ACCOUNT = "APP_EDIT_ACCOUNT";// - счета
	public static final String TYPE_SYNC_APP_EDIT_GROUP_COSTS = "APP_EDIT_GROUP_COSTS";// - группы расходов
	public static final String TYPE_SYNC_APP_EDIT_GROUP_INCOME = "APP_EDIT_GROUP_INCOME";// - группы доходов
	public static final String TYPE_SYNC_APP_EDIT_COSTS = "APP_EDIT_COSTS";
	public static final String TYPE_SYNC_APP_EDIT_INCOME = "APP_EDIT_INCOME";
	public static final String TYPE_SYNC_APP_EDIT_BUDGET = "APP_EDIT_BUDGET";
	public static final String TYPE_SYNC_APP_EDIT_BUDGET_COSTS = "APP_EDIT_BUDGET_COSTS";
	public static final String TYPE_SYNC_APP_EDIT_BUDGET_INCOME = "APP_EDIT_BUDGET_INCOME";
	public static final String TYPE_SYNC_APP_EDIT_TRANSFER = "APP_EDIT_TRANSFER";// - перевод
	public static final String TYPE_SYNC_APP_EDIT_TEMPLATE = "APP_EDIT_TEMPLATE";
	///////////////////////////////////////////////////////////////////////////
	public static final String TYPE_SYNC_APP_DELETE_ACCOUNT = "APP_DELETE_ACCOUNT";// - счета
	public static final String TYPE_SYNC_APP_DELETE_GROUP_COSTS = "APP_DELETE_GROUP_COSTS";// - группы расходов
	public static final String TYPE_SYNC_APP_DELETE_GROUP_INCOME = "APP_DELETE_GROUP_INCOME";// - группы доходов
	public static final String TYPE_SYNC_APP_DELETE_COSTS = "APP_DELETE_COSTS";
	public static final String TYPE_SYNC_APP_DELETE_INCOME = "APP_DELETE_INCOME";
	public static final String TYPE_SYNC_APP_DELETE_BUDGET = "APP_DELETE_BUDGET";
	public static final String TYPE_SYNC_APP_DELETE_BUDGET_COSTS = "APP_DELETE_BUDGET_COSTS";
	public static final String TYPE_SYNC_APP_DELETE_BUDGET_INCOME = "APP_DELETE_BUDGET_INCOME";
	public static final String TYPE_SYNC_APP_DELETE_TRANSFER = "APP_DELETE_TRANSFER";// - перевод
	public static final String TYPE_SYNC_APP_DELETE_TEMPLATE = "APP_DELETE_TEMPLATE";
	public static final String TYPE_SYNC_APP_DELETE_CORRECTION = "APP_DELETE_CORRECTION";
	///////////////////////////////////////////////////////////////////////////
	public static final String NAME_TABLE = "nametable";
	public static final String EXTERNAL_ID = "external_id";
	/**
	 * Failure threshold used by error(): the attempt that brings count_error to this value also
	 * sets finished, so the row drops out of selectDispatcherSync.
	 */
	public static final int COUNT_ERROR_SYNC_FIELD = 50;
	
	/**
	 * Shared handle for every query here; close() leaves it open, so its lifetime belongs to
	 * whoever supplied it.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Uses the given database as is; the context is ignored and locking is left unchanged.
	 */
	public SynchDb(Context context,SQLiteDatabase sqLiteDatabase) {
		db = sqLiteDatabase;
	}
	/**
	 * The application context must be an App, since it is cast to get the shared database; locking
	 * is switched on for that handle here.
	 */
	public SynchDb(Context context) {
		db = ((App) context.getApplicationContext()).getDb();
		db.setLockingEnabled(true);
	}
	
	public SQLiteDatabase getSQLiteDatabase() {
		return db;
	}
	/**
     * select list id with externalid
     * @param externalId;
     * @return cursor with the rows having this external id
     */
	public Cursor selectListExternalId(String table, long externalId){
		// Returns the open cursor with all columns; the caller owns it and must close it, as
		// updateExternalId does.
		Cursor c = db.query(table, null, "external_id=?", new String[]{String.valueOf(externalId)}, null, null, null);
		return c;
	}
	
    /**
     * Count by external id
     * @param externalId;
     * @return number of rows with this external id
     */
	public int selectCountExternalId(String table, long externalId){
		// Counts by loading the matching rows and reading getCount, then closes the cursor; a null
		// cursor or no match gives 0.
		int result = 0;
		Cursor c = db.query(table, null, "external_id=?", new String[]{String.valueOf(externalId)}, null, null, null);
		if(c != null && c.getCount() > 0){
			result = c.getCount();
		}
		if(c != null) c.close();
		return result;
	}
	/**
     * Counted error finish dispatchersync
     * @param transactionId;
     * @return if exist one in db returns 1, else 0
     */
	public int error(long transactionId){
		int countError = 0;
		//Get count error for transaction
		Cursor cursor = db.query("dispatchersynch", null, "_id=?", new String[]{String.valueOf(transactionId)}, null, null, null);
		// If several rows were returned, the count from the last one read would be used.
		while(cursor.moveToNext()){
			countError = cursor.getInt(cursor.getColumnIndex("count_error"));
		}
		cursor.close();
		countError++;
		ContentValues cv = new ContentValues();
		if(countError >= COUNT_ERROR_SYNC_FIELD){
			cv.put("finished", true);
		}
		cv.put("count_error", countError);
		return db.update("dispatchersynch", cv, "_id=?", new String[]{String.valueOf(transactionId)});
	}
	/**
     * Update transaction to finished
     * @param transactionId;
     * @return if exist one in db returns 1, else 0
     */
	public int finished(long transactionId){
		ContentValues cv = new ContentValues();
		cv.put("finished", true);
		return db.update("dispatchersynch", cv, "_id=?", new String[]{String.valueOf(transactionId)});
	}
	/**
     * Update transaction to finished
     * @param transactionId;
     * @return if exist one in db returns 1, else 0
     */
	public int finished(long transactionId,long externalId){
		// Besides closing the row, records the external id the server assigned to the operation.
		ContentValues cv = new ContentValues();
		cv.put("finished", true);
		cv.put("external_id", externalId);
		return db.update("dispatchersynch", cv, "_id=?", new String[]{String.valueOf(transactionId)});
	}
	/**
     * Update transaction to finished
     * @param publicid;
     * @return if exist one in db returns 1, else 0
     */
	public int finished(String publicid){
		ContentValues cv = new ContentValues();
		cv.put("finished", true);
		// The comparison is case-sensitive against the upper-cased argument, so it finds rows
		// whose stored publicid is upper case, which is how the other writers here store it except
		// addToDispatcherPublic with an explicit publicid.
		return db.update("dispatchersynch", cv, "publicid=?", new String[]{publicid.toUpperCase()});
	}
	/**
	 * Builds one UPDATE per batch with a CASE that sets finished to 1 for each listed publicid and
	 * keeps the old value otherwise, touching only rows where finished=0. The return value is the
	 * number of ids sent, not the number of rows changed. Example: 2500 ids give three statements,
	 * for batches starting at 0, 1000 and 2000, the last holding 500 WHEN branches, and the method
	 * returns 2500. An empty list runs no SQL and returns 0.
	 */
	public int finished(List<String> publicIds){
		int count = 0;
		// one statement per batch of 1000 ids
		for (int i = 0; i < publicIds.size(); i+=1000) {
			if(publicIds == null)return 0;
			StringBuffer stringBuffer = new StringBuffer("update dispatchersynch set finished=(case ");
			// The inner loop stops at the end of the list, so the last batch may be shorter than
			// 1000.
			for (int i2 = i; i2 < i+1000; i2++) {
				if(publicIds.size()>i2){
					String j = publicIds.get(i2);
					count++;
					// Each id is upper-cased and its single quotes doubled before it is spliced
					// into the SQL text, so a quote inside an id stays part of the string literal.
					stringBuffer.append(" WHEN publicid='"+j.toUpperCase().replace("'", "''")+"' THEN 1");
				}else{
					break;
				}
			}
			
			// These two branches are added to every batch, so every unfinished row with an empty
			// or NULL publicid is marked finished as well, even when the list holds no such id.
			stringBuffer.append(" WHEN publicid='' THEN 1");
			stringBuffer.append(" WHEN publicid IS NULL THEN 1");
			
			stringBuffer.append(" else finished end) where finished=0");
			db.execSQL(stringBuffer.toString());
		}
		
		return count;
	}
	/**
     * Update transaction to finished
     * @param externalId
     * @return rows update
     */
	public int finishedExternal(long externalId){
		// Closes every queue row carrying this external id, whatever its type, and returns how
		// many rows changed.
		ContentValues cv = new ContentValues();
		cv.put("finished", 1);
		return db.update("dispatchersynch", cv, "external_id=?", new String[]{String.valueOf(externalId)});
	}
	/**
	 * Get datetime last data sinch with server
	 */
	public Date getLastDateSynch(){
		Date dateStartSync = null;
		Cursor cursor = db.query("lastsynch", null, null, null, null, null, null);
		while(cursor.moveToNext()){
			String d = cursor.getString(cursor.getColumnIndex("date"));
			// The pattern has no zone, so SimpleDateFormat parses in the device's default time
			// zone, matching how setLastDateSynch wrote it.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cursor.close();
			try{
				dateStartSync = sdf.parse(d);
			}catch(Exception e){}
			return dateStartSync;
		}
		cursor.close();
		return null;
	}
	/**
	 * Keeps lastsynch at a single row: when the first row has an _id above 0 its date is
	 * overwritten, otherwise a new row is inserted. Milliseconds are lost because the stored text
	 * has second precision.
	 */
	public void setLastDateSynch(Date d){
		Cursor c = db.query("lastsynch", null, null, null, null, null, null);
		long id = -1;
		if(c.moveToNext()){
			id = c.getLong(c.getColumnIndex("_id"));
		}
		c.close();
		ContentValues cv = new ContentValues();
		cv.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
		if(id > 0){//update
			db.update("lastsynch", cv, "_id=?", new String[]{String.valueOf(id)});
		}else{//add
			db.insert("lastsynch", null, cv);
		}
	}
	
	/**
	 * Returns the open, unfinished queue rows of the listed types with only _id, table_id,
	 * external_id and typesynch, ordered by _id ascending; the caller must close the cursor.
	 */
	public Cursor selectDispatcherSync(){
		Cursor cursor = db.query("dispatchersynch", new String[]{"_id", "table_id", "external_id", "typesynch"}, "finished=0 and typesynch in ("
				+"'"+TYPE_SYNC_ADD_ACCOUNT+"',"
				+"'"+TYPE_SYNC_ADD_GROUP_COSTS+"',"
				+"'"+TYPE_SYNC_ADD_GROUP_INCOME+"',"
				
				+"'"+TYPE_SYNC_ADD_COSTS+"',"
				+"'"+TYPE_SYNC_ADD_INCOME+"',"
				
				+"'"+TYPE_SYNC_ADD_BUDGET+"',"
				+"'"+TYPE_SYNC_ADD_BUDGET_COSTS+"',"
				+"'"+TYPE_SYNC_ADD_BUDGET_INCOME+"',"
				
				+"'"+TYPE_SYNC_ADD_TRANSFER+"',"
				+"'"+TYPE_SYNC_ADD_TEMPLATE+"',"
				
				///////////////////////////////////////////////////////////////////////////
				+"'"+TYPE_SYNC_EDIT_ACCOUNT+"',"
				+"'"+TYPE_SYNC_EDIT_GROUP_COSTS+"',"
				+"'"+TYPE_SYNC_EDIT_GROUP_INCOME+"',"
				
				+"'"+TYPE_SYNC_EDIT_COSTS+"',"
				+"'"+TYPE_SYNC_EDIT_INCOME+"',"
				
				+"'"+TYPE_SYNC_EDIT_BUDGET+"',"
				+"'"+TYPE_SYNC_EDIT_BUDGET_COSTS+"',"
				+"'"+TYPE_SYNC_EDIT_BUDGET_INCOME+"',"
				
				+"'"+TYPE_SYNC_EDIT_TRANSFER+"',"
				+"'"+TYPE_SYNC_EDIT_TEMPLATE+"',"
				
				///////////////////////////////////////////////////////////////////////////
				+"'"+TYPE_SYNC_DELETE_ACCOUNT+"',"
				+"'"+TYPE_SYNC_DELETE_GROUP_INCOME+"',"
				+"'"+TYPE_SYNC_DELETE_GROUP_COSTS+"',"
				
				+"'"+TYPE_SYNC_DELETE_COSTS+"',"
				+"'"+TYPE_SYNC_DELETE_CORRECTION+"',"
				+"'"+TYPE_SYNC_DELETE_INCOME+"',"
				
				+"'"+TYPE_SYNC_DELETE_BUDGET+"',"
				+"'"+TYPE_SYNC_DELETE_BUDGET_COSTS+"',"
				+"'"+TYPE_SYNC_DELETE_BUDGET_INCOME+"',"
				
				+"'"+TYPE_SYNC_DELETE_TEMPLATE+"',"
				+"'"+TYPE_SYNC_EDIT_SETTINGS+"',"
				
				+"'"+TYPE_SYNC_EDIT_BUDGET+"',"
				+"'"+TYPE_SYNC_EDIT_BUDGET_COSTS+"',"
				+"'"+TYPE_SYNC_EDIT_BUDGET_INCOME+"',"
				
				+"'"+TYPE_SYNC_ADD_CORRECTION+"',"
				+"'"+TYPE_SYNC_DELETE_TRANSFER+"',"
				+"'"+TYPE_SYNC_EDIT_DEFAULT_CURRENCY+"',"
				+"'"+TYPE_SYNC_EDIT_DEFAULT_ACCOUNT+"'"
				+")",null,null,null," _id ASC");
		return cursor;
	}
	/**
	 * Same type list and columns as selectDispatcherSync but without the finished=0 condition, so
	 * closed operations are included.
	 */
	public Cursor selectDispatcherSyncAll(){
		Cursor cursor = db.query("dispatchersynch", new String[]{"_id", "table_id", "external_id", "typesynch"}, "typesynch in ("
				+"'"+TYPE_SYNC_ADD_ACCOUNT+"',"
				+"'"+TYPE_SYNC_ADD_GROUP_COSTS+"',"
				+"'"+TYPE_SYNC_ADD_GROUP_INCOME+"',"
				
				+"'"+TYPE_SYNC_ADD_COSTS+"',"
				+"'"+TYPE_SYNC_ADD_INCOME+"',"
				
				+"'"+TYPE_SYNC_ADD_BUDGET+"',"
				+"'"+TYPE_SYNC_ADD_BUDGET_COSTS+"',"
				+"'"+TYPE_SYNC_ADD_BUDGET_INCOME+"',"
				
				+"'"+TYPE_SYNC_ADD_TRANSFER+"',"
				+"'"+TYPE_SYNC_ADD_TEMPLATE+"',"
				
				///////////////////////////////////////////////////////////////////////////
				+"'"+TYPE_SYNC_EDIT_ACCOUNT+"',"
				+"'"+TYPE_SYNC_EDIT_GROUP_COSTS+"',"
				+"'"+TYPE_SYNC_EDIT_GROUP_INCOME+"',"
				
				+"'"+TYPE_SYNC_EDIT_COSTS+"',"
				+"'"+TYPE_SYNC_EDIT_INCOME+"',"
				
				+"'"+TYPE_SYNC_EDIT_BUDGET+"',"
				+"'"+TYPE_SYNC_EDIT_BUDGET_COSTS+"',"
				+"'"+TYPE_SYNC_EDIT_BUDGET_INCOME+"',"
				
				+"'"+TYPE_SYNC_EDIT_TRANSFER+"',"
				+"'"+TYPE_SYNC_EDIT_TEMPLATE+"',"
				
				///////////////////////////////////////////////////////////////////////////
				+"'"+TYPE_SYNC_DELETE_ACCOUNT+"',"
				+"'"+TYPE_SYNC_DELETE_GROUP_INCOME+"',"
				+"'"+TYPE_SYNC_DELETE_GROUP_COSTS+"',"
				
				+"'"+TYPE_SYNC_DELETE_COSTS+"',"
				+"'"+TYPE_SYNC_DELETE_CORRECTION+"',"
				+"'"+TYPE_SYNC_DELETE_INCOME+"',"
				
				+"'"+TYPE_SYNC_DELETE_BUDGET+"',"
				+"'"+TYPE_SYNC_DELETE_BUDGET_COSTS+"',"
				+"'"+TYPE_SYNC_DELETE_BUDGET_INCOME+"',"
				
				+"'"+TYPE_SYNC_DELETE_TEMPLATE+"',"
				+"'"+TYPE_SYNC_EDIT_SETTINGS+"',"
				
				+"'"+TYPE_SYNC_EDIT_BUDGET+"',"
				+"'"+TYPE_SYNC_EDIT_BUDGET_COSTS+"',"
				+"'"+TYPE_SYNC_EDIT_BUDGET_INCOME+"',"
				
				+"'"+TYPE_SYNC_ADD_CORRECTION+"',"
				+"'"+TYPE_SYNC_DELETE_TRANSFER+"',"
				+"'"+TYPE_SYNC_EDIT_DEFAULT_CURRENCY+"',"
				+"'"+TYPE_SYNC_EDIT_DEFAULT_ACCOUNT+"'"
		
				+")",null,null,null," _id ASC");
		return cursor;
	}
	/** del*/
	public Cursor selectLastDelete(Date lastSynch) {
		Cursor cursor = db.query("deletetransactiontab", null, "date>=?", new String[]{String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastSynch))}, null, null, null);
		return cursor;
	}
	/**
     * publicid == null and empty
     * @param table
     * @return 0 if success, 1 error 
     */
	public int updateEmptyPublicId(String table) {
		int result = 1;
		db.beginTransaction();
		try {
			List<Long> ids = new ArrayList<Long>();
			// The _id values are gathered and the cursor closed before any update runs, so updates
			// do not happen while this cursor is still being read.
			Cursor cursor = db.query(table, new String[]{"_id"}, "(publicid is null or trim(publicid)='')", null, null, null, null);
			while(cursor.moveToNext()){
				ids.add(cursor.getLong(0));
			}
			cursor.close();
			int updatedCount = 0;
			for (Long long1 : ids) {
				String uuid = UUID.randomUUID().toString().toUpperCase();
				ContentValues cv = new ContentValues();
				cv.put("publicid", uuid);
				int u = db.update(table, cv, "_id=?", new String[]{String.valueOf(long1)});
				updatedCount += u;
			}
			db.setTransactionSuccessful();
			result = 0;
			Log.e("-=zalbezo=-", "update uuid:" + updatedCount);
		} catch (Exception e) {
			Log.e("-=zalbezo=-", "ERROR update uuid:"+e.getMessage());
		} finally {
			db.endTransaction();
		}
		return result;
	}
	/**
     * Счет в конкретной таблице из внешней базы
     * @param table
     * @param id
     * @param external_id
     * @return количество измененных записей
     */
	public int updateExternalId(String table, long id, long external_id) {
		boolean flag = false;
		int listid = 0;
		
		Cursor cursor = selectListExternalId(table, external_id);
		// listid is the number of rows already carrying external_id, and flag records whether row
		// id is one of them.
		if(cursor != null && cursor.getCount() > 0){
			listid = cursor.getCount();
			while(cursor.moveToNext()){
				if(cursor.getLong(cursor.getColumnIndex("_id"))==id){
					flag = true;
					break;
				}
			}
		}
		if(cursor != null) cursor.close();
		boolean updateDelete = false;
		// Starts at 1 so the cases that skip the update still report one row as current.
		int i = 1;
		// the row already carries this external id: only the duplicates are removed
		if(listid == 0 || flag == false){
			ContentValues cv = new ContentValues();
			cv.put("external_id", external_id);
			i = db.update(table, cv, "_id=?", new String[]{String.valueOf(id)});
			if(listid > 0)updateDelete = true;
		}else if(listid > 1)updateDelete = true;
		// Runs only when some other row holds this external_id, and never removes row id itself
		// because of the _id<>? condition.
		if(updateDelete)db.delete(table,"external_id=?  and _id<>?" ,new String[]{String.valueOf(external_id),String.valueOf(id)});
		return i;
	}
	
	/**
     * Обновления uuid в dispacher transaction
     * @param table
     * @return 0 if success, 1 error, -1 if no data 
     */
	public int updateUUIDD(String table, JSONObject updateUUIDDJSONObject) {
		if (updateUUIDDJSONObject == null)
			return -1;
		// names() yields null for an object with no keys, so both checks treat an empty object as
		// nothing to do.
		if (updateUUIDDJSONObject != null && updateUUIDDJSONObject.names() == null || (updateUUIDDJSONObject.names() != null && updateUUIDDJSONObject.names().length() == 0))
			return 0;

		int result = 0;
		if(!table.equalsIgnoreCase("dispatchersynch")){
			try {
				// Deletes, among rows sharing an external_id, every row but the one with the
				// lowest _id, and only those whose publicid is empty. Example: rows 3 and 8 both
				// with external_id 42 and no publicid lose row 8 and keep row 3. This delete runs
				// outside the transaction that follows and commits on its own.
				db.delete(table, "_id IN (SELECT T1._id FROM "+table+" T1 "
	    				+"WHERE (SELECT COUNT(*)  FROM "+table+" T2  WHERE T1.external_id  = T2.external_id) > 1 "
	    						+"AND T1._id NOT IN (select min(T3._id) from "+table+" T3 WHERE T1.external_id  = T3.external_id group by T3.external_id)) AND (publicid is null or trim(publicid)='') AND (external_id is not null or trim(external_id)<>'')", new String[]{});
			} catch (Exception e) {
				Log.e("-=zalbezo=-", "ERROR delete doubles:"+e.getMessage());
				result = 1;
			}
		}
		if(result == 0)try {
			db.beginTransaction();
			// The two statements share the same CASE branches; each key becomes "WHEN
			// external_id=<key> THEN '<UPPER-CASED VALUE>'". Example: {"42":"ab-c"} gives WHEN
			// external_id=42 THEN 'AB-C'.
			StringBuffer stringBuffer = new StringBuffer("update "+table+" set publicid=(case ");
			StringBuffer stringBuffer2 = new StringBuffer("update dispatchersynch set publicid=(case ");
			for (int i = 0; i < updateUUIDDJSONObject.names().length(); i++) {
				// Each key must parse as a number; a non-numeric key throws, the transaction rolls
				// back and 1 is returned.
				Long external_id = updateUUIDDJSONObject.names().getLong(i);
				String uuid = updateUUIDDJSONObject.getString(String.valueOf(external_id));
				stringBuffer.append(" WHEN external_id="+external_id+" THEN '"+uuid.toUpperCase().replace("'", "''")+"'");
				stringBuffer2.append(" WHEN external_id="+external_id+" THEN '"+uuid.toUpperCase().replace("'", "''")+"'");
			}
			// Only rows with an empty publicid are changed. The CASE has no ELSE, so such a row
			// whose external_id is not among the keys is set to NULL.
			stringBuffer.append(" end) where (publicid is null or trim(publicid)='')");
			stringBuffer2.append(" end) where (publicid is null or trim(publicid)='')");
			db.execSQL(stringBuffer.toString());
			db.execSQL(stringBuffer2.toString());
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result++;
			Log.e("-=zalbezo=-", "ERROR update external id:"+e.getMessage());
		} finally {
			db.endTransaction();
		}
		return result;
	}
	
	/**
     * Обновления uuid в dispacher transaction
     * @return 0 if success, 1 error, -1 if no data 
     */
	
	public int updateTransferTransactionUUIDDStream(JsonParser updateUUIDDJsonParser) throws IOException {
		int result = 1;
		if (updateUUIDDJsonParser == null)
			return -1;

		try {
			db.beginTransaction();
			{//Перенос uuid во вторую транзакцию деревода
				//{"pid":"123-456","t_from_pid":"789-0","t_to_pid":"012-345"},{"pid":"678-90","t_from_pid":"123-1","t_to_pid":"234-5"}
				while(true){
					// Each turn of this loop expects the next field name of the enclosing object
					// and stops at that object's END_OBJECT; the following nextToken then steps
					// onto the entry's START_OBJECT.
					JsonToken nextToken = updateUUIDDJsonParser.nextToken();
					if(nextToken == JsonToken.END_OBJECT){
						break;
					}
					Map<String,String> map = new HashMap<String, String>();
					updateUUIDDJsonParser.nextToken();
					while (true) {
						JsonToken nextToken2 = updateUUIDDJsonParser.nextToken();
						if(nextToken2 == JsonToken.END_OBJECT){
							break;
						}
						String currentName = updateUUIDDJsonParser.getCurrentName();
						JsonToken nextToken3 = updateUUIDDJsonParser.nextToken();
						// Nested objects or arrays inside an entry are skipped whole with
						// skipChildren; only scalar values land in the map, as text.
						if(nextToken3 == JsonToken.START_OBJECT || nextToken3==JsonToken.START_ARRAY){
							updateUUIDDJsonParser.skipChildren();
						}else{
							String currentValue = updateUUIDDJsonParser.getText();
							map.put(currentName, currentValue);
						}
					}
					String pid=null;
					String to_pid=null;
					String from_pid=null;
					try {pid = map.get("pid");} catch (Exception e) {}
					try {to_pid = map.get("t_to_pid");} catch (Exception e) {}
					try {from_pid = map.get("t_from_pid");} catch (Exception e) {}
					if(pid!=null){
						if(to_pid != null){
			    			ContentValues cv = new ContentValues();
			        		cv.put("publicid", to_pid.toUpperCase());
							// The subquery finds the transfer's _id by its upper-cased publicid;
							// when no transfer matches, the comparison is with NULL and no row is
							// updated.
							int u = db.update("transactiontab", cv, "transfer_id=(select tr._id from transfer tr WHERE tr.publicid=?) and dtype='Income' and (publicid is null or trim(publicid)='')", new String[]{pid.toUpperCase()});
							Log.e("-=zalbezo=-", "update transaction_transfer income:"+u+":"+to_pid);
			    		}
			    		if(from_pid != null){
			    			ContentValues cv = new ContentValues();
			        		cv.put("publicid", from_pid.toUpperCase());
							int u = db.update("transactiontab", cv, "transfer_id=(select tr._id from transfer tr WHERE tr.publicid=?) and dtype='Costs' and (publicid is null or trim(publicid)='')", new String[]{pid.toUpperCase()});
							Log.e("-=zalbezo=-", "update transaction_transfer Costs:"+u+":"+from_pid);
			        	}
					}
				}
			}
			db.setTransactionSuccessful();
			result = 0;
		} catch (Exception e) {
			Log.e("-=zalbezo=-", "ERROR update external id:"+e.getMessage());
		} finally {
			db.endTransaction();
		}
		return result;
	}
	
	
	/**
     * Обновления uuid в dispacher
     * @param table
     * @return 0 if success, 1 error, -1 if no data 
     */
	
	public int updateUUIDDStream(String table, JsonParser updateUUIDDJsonParser) throws IOException {
		if (updateUUIDDJsonParser == null)
			return -1;

		int result = 0;
		int c = 0;
		if(!table.equalsIgnoreCase("dispatchersynch")){
			try {
				
				Log.i(TAG, "updateUUIDDStream table:"+ table);
				int countUpdate = db.delete(table, "_id IN (SELECT T1._id FROM "+table+" T1 "
	    				+"WHERE (SELECT COUNT(*)  FROM "+table+" T2  WHERE T1.external_id  = T2.external_id) > 1 "
	    						+"AND T1._id NOT IN (select min(T3._id) from "+table+" T3 WHERE T1.external_id  = T3.external_id group by T3.external_id)) AND (publicid is null or trim(publicid)='') AND (external_id is not null or trim(external_id)<>'')", new String[]{});
	    		Log.i("-=zalbezo=-", "delete doubles:"+countUpdate);
			} catch (Exception e) {
				Log.e("-=zalbezo=-", "ERROR delete doubles:"+e.getMessage());
				result = 1;
			}
		}
		if(result == 0)try {
			db.beginTransaction();
			StringBuffer stringBuffer = new StringBuffer("update "+table+" set publicid=(case ");
			StringBuffer stringBuffer2 = new StringBuffer("update dispatchersynch set publicid=(case ");
			while(true){
				JsonToken nextToken = updateUUIDDJsonParser.nextToken();
				// Reading stops at the END_OBJECT that closes the object; a field name that is not
				// a decimal number makes Long.parseLong throw, which rolls the transaction back.
				if(nextToken == JsonToken.END_OBJECT){
					break;
				}
				c++;
				long external_id = Long.parseLong(updateUUIDDJsonParser.getCurrentName());
				updateUUIDDJsonParser.nextToken();
				String uuid = updateUUIDDJsonParser.getText();
				stringBuffer.append(" WHEN external_id="+external_id+" THEN '"+uuid.toUpperCase().replace("'", "''")+"'");
				stringBuffer2.append(" WHEN external_id="+external_id+" THEN '"+uuid.toUpperCase().replace("'", "''")+"'");
			}
			stringBuffer.append(" end) where (publicid is null or trim(publicid)='')");
			stringBuffer2.append(" end) where (publicid is null or trim(publicid)='')");
			// c counts the pairs read; with none the statements are not run, because a CASE
			// without any WHEN branch is not valid SQL.
			if(c>0){
				db.execSQL(stringBuffer.toString());
				db.execSQL(stringBuffer2.toString());
			}
			Log.i("-=zalbezo=-", "update external id" + c);
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result++;
			Log.e("-=zalbezo=-", "ERROR update external id:"+e.getMessage());
		} finally {
			db.endTransaction();
		}
		return result;
	}
	
	
	/**
	 * Opens a separate in-memory database, reads sqlite_version() from it and closes it again; the
	 * local db hides the field, so the shared handle is not touched.
	 */
	public String versionSqlite(){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
		
		String text = "";
	    Cursor c = db.rawQuery("select sqlite_version() AS sqlite_version", null);
	    while (c.moveToNext()) {
	      text += c.getString(0);
	    }
	    if (c != null) c.close();
	    db.close();
		return text;
	}
	/**
	 * Does nothing, so callers can call it without affecting the shared database.
	 */
	public void close() {
	}
	/**
	 * Matches on table_id and nametable rather than the queue _id, so every queue row for that
	 * source row, finished or not, is closed and given the external id.
	 */
	public int finished(long transaction_id, String nametable, long external_id) {
		ContentValues cv = new ContentValues();
		cv.put("finished", true);
		cv.put("external_id", external_id);
		return db.update("dispatchersynch", cv, "table_id=? AND nametable=?", new String[]{String.valueOf(transaction_id),nametable});
	}
	/**
	 * finished setting
	 */
	public void finishedSettings() {
		// Closes every pending default-account and default-currency change in one statement.
		db.execSQL("update dispatchersynch set finished=1 where (typesynch='EDIT_DEFAULT_ACCOUNT' OR typesynch='EDIT_DEFAULT_CURRENCY') AND finished=0");
	}
	/**
	 * Returns the unfinished queue row for this source row with the earliest date text, already
	 * moved onto that row, so the caller reads it without moving the cursor and must close it.
	 * Returns null after closing the cursor when there is none. Dates only have second precision,
	 * so rows written in the same second are not ordered among themselves.
	 */
	public Cursor selectDispatchersynchOne(long table_id, String nametable) {
		Cursor c = db.query("dispatchersynch", null, "finished=0 and table_id=? and nametable=?", new String[]{String.valueOf(table_id),nametable}, null, null, " date ASC");
		while(c.moveToNext()){
			return c;
		}
		c.close();
		return null;
	}
	/**
	 * Every queue row, newest _id first; the caller closes the cursor.
	 */
	public Cursor selectDispatchersynchAllDESC() {
		Cursor cursor = db.query("dispatchersynch", null, null, null, null, null, " _id DESC");
		return cursor;
	}
	/**
	 * Queues a pending operation stamped with the current time, copying the source row's publicid
	 * when it is not null. The source table must have a publicid column or the lookup throws.
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public long addToDispatcherPublic(String typesynch, String namedbtable, long table_id) {
		long result;
		ContentValues contentValues;
		contentValues = new ContentValues();
		contentValues.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
		contentValues.put("typesynch", typesynch);
		contentValues.put("nametable", namedbtable);
		contentValues.put("table_id", table_id);
		contentValues.put("finished", false);
		String uuid = null;
		Cursor c = db.query(namedbtable, new String[]{"publicid"}, "_id=?", new String[]{String.valueOf(table_id)}, null, null, null);
		while(c.moveToNext()){
			uuid = c.getString(c.getColumnIndex("publicid"));
			break;
		}
		c.close();
		if(uuid!=null){
			contentValues.put("publicid", uuid);
		}
		result = db.insert("dispatchersynch", null, contentValues);
		return result;
	}
	/**
	 * Stores the given publicid exactly as passed, with no upper-casing; a null argument stores
	 * NULL.
	 */
	public long addToDispatcherPublic(String typesynch, String namedbtable, long table_id, String publicid) {
		long result;
		ContentValues contentValues;
		contentValues = new ContentValues();
		contentValues.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
		contentValues.put("typesynch", typesynch);
		contentValues.put("nametable", namedbtable);
		contentValues.put("table_id", table_id);
		contentValues.put("finished", false);
		contentValues.put("publicid", publicid);
		result = db.insert("dispatchersynch", null, contentValues);
		return result;
	}
	/**
	 * Records an operation that is already finished. table_id is left out unless it is above 0,
	 * and the publicid is upper-cased, so finished(String) can still match it.
	 */
	public long addToDispatcherFinishedPublic(String typesynch, String namedbtable, long table_id, String publicid) {
		long result;
		ContentValues contentValues;
		contentValues = new ContentValues();
		contentValues.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
		contentValues.put("typesynch", typesynch);
		contentValues.put("nametable", namedbtable);
		if(table_id>0){
			contentValues.put("table_id", table_id);
		}
		contentValues.put("finished", true);
		if(publicid!=null){
			contentValues.put("publicid", publicid.toUpperCase());
		}
		result = db.insert("dispatchersynch", null, contentValues);
		return result;
	}
	/**
	 * Same as addToDispatcherFinishedPublic but records an external_id instead of a publicid; a
	 * null external_id leaves that column unset.
	 */
	public long addToDispatcherFinished(String typesynch, String namedbtable, long table_id, Long external_id) {
		long result;
		ContentValues contentValues;
		contentValues = new ContentValues();
		contentValues.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
		contentValues.put("typesynch", typesynch);
		contentValues.put("nametable", namedbtable);
		if(table_id>0){
			contentValues.put("table_id", table_id);
		}
		contentValues.put("finished", true);
		if(external_id!=null){
			contentValues.put("external_id", external_id);
		}
		result = db.insert("dispatchersynch", null, contentValues);
		return result;
	}
}
