/*
 * Restores a file written by ExportDB on a background thread, inside one transaction. It first
 * empties every user table. It then reads the file line by line: lines starting with "table" are
 * headers naming the target table and its columns, and every other line is a row inserted under
 * the last header. The transaction is committed only when at least one header was read. Afterwards
 * it either starts SyncService4 for a full site resync or reports RESULT_FINISH or RESULT_ERROR to
 * the listener and the handler.
 */
package org.zalbezo.android.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.zalbezo.android.sqlite.DataSQLHelper;
import org.zalbezo.android.sync.HandleBackupAndRestore;
import org.zalbezo.android.sync.SyncService4;

public class ImportDB extends Thread {
	private boolean isDropBox = false;
	private Context context;
	private Handler mHandler;
	private String fileName;
	private HandleBackupAndRestore mHandleBackupAndRestore;
	public final static String DATASUBDIRECTORY = "zalbezo";
	public final static String RESULT_ERROR = "RESULT_ERROR";
	public final static String RESULT_FINISH = "RESULT_FINISH";
	/**
	 * When true, rows of dispatchersynch are skipped and every publicid is replaced by a fresh
	 * UUID. A site sync is then started instead of a result being reported.
	 */
	private boolean deleteAllFromSite = false;
	
	/**
	 * The context becomes the result listener only if it implements HandleBackupAndRestore; a
	 * failed cast is ignored.
	 */
	public ImportDB(Context ctx,String fileName,boolean deleteAllFromSite){
		context = ctx;
		this.fileName = fileName;
		this.deleteAllFromSite = deleteAllFromSite;
		try {         
			mHandleBackupAndRestore=(HandleBackupAndRestore)ctx;        
		} catch (ClassCastException e) { 
		} 
	}
	
	public ImportDB(Context ctx,String fileName,boolean deleteAllFromSite,boolean isDropBox){
		context = ctx;
		this.fileName = fileName;
		this.deleteAllFromSite = deleteAllFromSite;
		this.isDropBox = false;
		try {         
			mHandleBackupAndRestore=(HandleBackupAndRestore)ctx;        
		} catch (ClassCastException e) { 
		}
	}
	
	public ImportDB(Handler handler,Context ctx,String fileName,boolean deleteAllFromSite){
		context = ctx;
		mHandler=handler;
		this.fileName = fileName;
		this.deleteAllFromSite = deleteAllFromSite;
	}
	
	public ImportDB(Handler handler,Context ctx,String fileName,boolean deleteAllFromSite,boolean isDropBox){
		context = ctx;
		mHandler=handler;
		this.fileName = fileName;
		this.deleteAllFromSite = deleteAllFromSite;
		this.isDropBox = false;
	}
	
	/**
	 * Reverses ExportDB's escaping: "<br />" back to a line feed and "[-]" back to a semicolon.
	 * Carriage returns dropped on export are not brought back.
	 */
	private String restoryString(String str){
		str = str.replaceAll("<br />", "\n");
		str = str.replaceAll("\\[-\\]", ";");
		return str;
	}
	
	private void sendMessage(String result){
		if(mHandler!=null){
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("result", result);
			msg.setData(b);        
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Each outcome goes to the listener when present, then to the handler through sendMessage.
	 */
	private void notifyRestore(String result){
		if(mHandleBackupAndRestore!=null){
			mHandleBackupAndRestore.handleRestore(result);
		}
		sendMessage(result);
	}
	
	public void importDb() {
	    DataInputStream dis = null;
	    FileInputStream fis = null;
	    BufferedReader bReader = null;
	    SQLiteDatabase db =null;
	    File file = null;
	    Log.i("-=zalbezo=-","file:"+fileName);
	    
	    
	    try {
	    	// A failure to open the file is only logged, and fis stays null for the steps below.
	    	if(!isDropBox){
	    		file = new File(Environment.getExternalStorageDirectory(),DATASUBDIRECTORY+"/"+fileName);
	    		Log.i("-=zalbezo=-","Open file:"+file.getAbsolutePath());
	    		fis = new FileInputStream(file);
	    	}
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
		DataSQLHelper helper = new DataSQLHelper(context);
		db = helper.getWritableDatabase();
		
		// All deletes and inserts below share this transaction. endTransaction in finally rolls
		// everything back unless setTransactionSuccessful was reached.
		db.beginTransaction();
		try {
			// This preference write is committed at once and is not part of the database
			// transaction, so it stays even if the restore rolls back.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("update_uuid_v4", false).commit();
		    dis = new DataInputStream(fis);
		    bReader =  new BufferedReader(new InputStreamReader(dis));
		    
		    //Get list table
		    Cursor cursor = db.rawQuery("select * from sqlite_master WHERE type='table' ", null);
		    Log.i("-=zalbezo=-","Count tables:"+cursor.getCount());
		    //Delete all information
		    List<String> tables = new ArrayList<String>();
		    while(cursor.moveToNext())  {
		    	String table = cursor.getString(cursor.getColumnIndex("name"));
		    	if(!(table.equalsIgnoreCase("android_metadata") || table.equalsIgnoreCase("sqlite_sequence"))){
		    		tables.add(table);
		    	}
		    }
		    cursor.close();
		    // Rows are removed from every user table, not only the tables present in the file, so
		    // tables missing from the backup end up empty.
		    for( String table : tables){
		    	db.delete(table, null, null);
		    	Log.i("-=zalbezo=-","DELETE table:"+table);
		    }
		    
		    
		    String str;
		    String table[] = null;
		    int count_insert_table = 0;
		    while ((str=bReader.readLine()) != null) {
		    	
		    	// Header lines split into ["table", tableName, col1, col2, ...] and row lines into
		    	// [tableName, val1, val2, ...]. A row is always inserted into table[1] from the
		    	// most recent header, not into the table named by objs[0].
		    	if(!(str.substring(0,5).equalsIgnoreCase("table"))){
		    		String[] objs = str.split(";");
		    		
		    		if(!deleteAllFromSite||!table[1].equals("dispatchersynch")){
		    		
			    		ContentValues values = new ContentValues();
			    		boolean flag = false;
			    		
						// Column table[i] takes field objs[i-1]. With header
						// "table;account;_id;name;" and row "account;5;Cash;", _id gets "5" and
						// name gets "Cash". split drops trailing empty fields, so a row ending in
						// empty values has fewer fields, and those columns hit the catch below and
						// are left out.
						int i = 2;
						while(i<table.length){
							
							try{
								String val = restoryString(objs[i-1]);
							
								// In grouptab, dtype values GroupIncome and GroupCosts are stored
								// as Income and Costs.
								if(table[1].equalsIgnoreCase("grouptab") && table[i].equalsIgnoreCase("dtype")){
									if(val.equalsIgnoreCase("GroupIncome")) val = "Income";
							    	if(val.equalsIgnoreCase("GroupCosts")) val = "Costs";
								}
								
								if(deleteAllFromSite && table[i].equalsIgnoreCase("publicid")){
						    		val = String.valueOf(UUID.randomUUID().toString().toUpperCase());
						    	}
								
								// A blank publicid is replaced by a new upper-case random UUID, so
								// no restored row keeps an empty id.
								if(table[i].equalsIgnoreCase("publicid")){
									if(val.trim().equals("")){
										val = String.valueOf(UUID.randomUUID().toString().toUpperCase());
									}
										
								}
								
								values.put(table[i], val);
						    	
						    	if(table[i].equalsIgnoreCase("publicid")) flag = true;
							} catch(Exception ex){
								// a column that cannot be read from the line is skipped
							}
							i++;
							
						}
						
						
						
			    		// A row whose header lists no publicid column still gets a generated one, except
			    		// in the two tables that have no such column (the insert would fail there).
			    		if(!flag && !table[1].equalsIgnoreCase(DataSQLHelper.TABLE_LAST_SYNC) && !table[1].equalsIgnoreCase(DataSQLHelper.TABLE_LOG_MOBILE_BANK)) values.put("publicid", String.valueOf(UUID.randomUUID().toString().toUpperCase()));
						
			    		try{
							// SQLiteDatabase.insert returns -1 rather than throwing when a row is
							// rejected, so such a row is dropped and the loop goes on. Only rows
							// whose first field is "account" are logged.
							Long res = db.insert(table[1], null, values);
							if(objs[0].equals("account")){
				    			Log.i("-=zalbezo=-", "INSERT table:"+objs[0]+": res:"+res+" :"+values);
				    		}
						} catch(Exception ex){
							ex.printStackTrace();
							Log.e("-=zalbezo=-", "ERROR RESTORE table:"+table[1]+", message:"+ex.getMessage());
						}
			    		
		    		}
		    		
		    	} else {
		    		table = str.split(";");
		    		Log.i("-=zalbezo=-", "INSERT table:"+table[1]+"::"+table.length);
		    		count_insert_table++;
		    	}
		    	
		    	
		    }
		    
		    // Without at least one header line the deletes above are rolled back and RESULT_ERROR
		    // is reported.
		    if(count_insert_table>0){
		    	db.setTransactionSuccessful();
		    	Log.i("-=zalbezo=-", ">>>>RESTORY database Successful<<<<<");
		    }
		    
		    dis.close();
		    // In site mode nothing is reported here. SyncService4 is started with full-sync and
		    // delete-all extras, and the return still runs the finally block, so the commit
		    // happens after the service has been started.
		    if(deleteAllFromSite){
		    	Intent OpenSiteSynchronizationService =new  Intent (context, SyncService4. class );
		    	OpenSiteSynchronizationService.putExtra("synchsitefull", true);
		    	OpenSiteSynchronizationService.putExtra("synchsitedeleteall", true);
		    	context.startService(OpenSiteSynchronizationService);
		    	return;
		    	} else {
		    		notifyRestore(count_insert_table>0 ? ImportDB.RESULT_FINISH : ImportDB.RESULT_ERROR);
		    	}
		    
		} catch (Exception ex) {
			Log.e("-=zalbezo=-", "ERROR RESTORY database:"+ex.getMessage());
			ex.printStackTrace();
			notifyRestore(ImportDB.RESULT_ERROR);
		} finally{
			// Runs on every path: it commits when the transaction was marked successful and rolls
			// back otherwise, then closes the helper and the file stream.
			db.endTransaction();
			helper.close();
			if(fis!=null){
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
	}
	/**
	 * Call start() rather than run() so the import happens off the calling thread.
	 */
	public void run(){
		importDb();
	}
}
