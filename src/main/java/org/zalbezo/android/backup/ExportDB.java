/*
 * Exports run on their own thread. export builds the whole text in memory: one header line per
 * table, then one line per row with each value escaped by stringRestory. It writes the text
 * through a file channel. run calls export and hands RESULT_FINISH with the absolute path, or
 * RESULT_ERROR with null, to the listener cast from the context and to the handler, whichever of
 * them is set.
 */
package org.zalbezo.android.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.zalbezo.android.App;
import org.zalbezo.android.sync.HandleBackupAndRestore;

/**
 * Writes every user table to a semicolon-separated text file in the zalbezo folder on external
 * storage. ImportDB reads this format back.
 */
public class ExportDB  extends Thread{
	private Context context;
	private Handler mHandler;
	private HandleBackupAndRestore mHandleBackupAndRestore;
	private static final String ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";
	public final static String DATASUBDIRECTORY = "zalbezo";
	public final static String RESULT_ERROR = "RESULT_ERROR";
	public final static String RESULT_FINISH = "RESULT_FINISH";
	private static final String TAG="ExportDB";
	private String prefix = "";
	
	/**
	 * The context doubles as the result listener when it implements HandleBackupAndRestore.
	 * Otherwise the cast fails and is ignored, and since no handler is set here, run reports to
	 * nobody.
	 */
	public ExportDB(Context ctx){
		context = ctx;
		try {         
			mHandleBackupAndRestore=(HandleBackupAndRestore)ctx;        
		} catch (ClassCastException e) { 
		}
	} 
	
	/**
	 * The prefix goes into the file name just before the extension. This constructor sets neither
	 * a listener nor a handler, so run reports to nobody.
	 */
	public ExportDB(Context ctx,String prefix){
		context = ctx;
		this.prefix = prefix;
	}
	
	public ExportDB(Handler handler,Context ctx){
		context = ctx;
		mHandler=handler;
	}
	
	/**
	 * Posts the outcome to the handler's thread in a Bundle under keys "result" and "fileName".
	 * Does nothing when built without a handler.
	 */
	private void sendMessage(String result,String fileName){
		if(mHandler!=null){
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("result", result);
			b.putString("fileName", fileName);
			msg.setData(b);        
			mHandler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Makes a value fit in one field of one line: carriage returns are dropped, line feeds become
	 * "<br />" and semicolons become "[-]", so each line splits back into exactly its fields. For
	 * example "a;b\r\nc" becomes "a[-]b<br />c". Null becomes an empty string, so a restore cannot
	 * tell null from empty.
	 */
	private String stringRestory(String str){
		if(str!=null){
			str = str.replaceAll("\r","");
			str = str.replaceAll("\n", "<br />");
			str = str.replaceAll(";", "[-]");
		} else {
			str = "";
		}
		return str;
	}
	



	
	public String export() {
		StringBuffer sb = new StringBuffer();

		String fileName = null;
		FileChannel fc  = null;
		Log.i("zalbezo","Start BackUp");
		
		// The application context must be an App, or this cast throws before anything is written.
		SQLiteDatabase db = ((App) this.context.getApplicationContext()).getDb();
		
		//Get list table
		Cursor cursor = db.rawQuery("select * from sqlite_master WHERE type='table' ", null);
		Log.i("zalbezo","Count tables:"+cursor.getCount());
		List<String> tables = new ArrayList<String>();
		while(cursor.moveToNext())  {
			String table = cursor.getString(cursor.getColumnIndex("name"));
			if(!(table.equalsIgnoreCase("android_metadata") || table.equalsIgnoreCase("sqlite_sequence"))){
				tables.add(table);
			}
		}
		cursor.close();
		
		//write each table as a header line with its columns followed by one line per row
		for (String table : tables){
			Cursor c = db.rawQuery("select * from " + table, null);
			sb.append("table");
			sb.append(";");
			sb.append(table);
			sb.append(";");
			for(String field : c.getColumnNames()){
				sb.append(field);
				sb.append(";");
			}
			sb.append("\n");
			
			while(c.moveToNext()) {
				// Floating-point cells are detected on the cursor window and written through
				// String.valueOf(double), so 12.5 becomes "12.5". All other cells go through
				// getString.
				CursorWindow cw = ((SQLiteCursor)c).getWindow();
				int position = c.getPosition();
				sb.append(table);
				sb.append(";");
				for(String field : c.getColumnNames()){
					if(cw.isFloat(position, c.getColumnIndex(field))){
						sb.append(stringRestory(String.valueOf(c.getDouble(c.getColumnIndex(field)))));
					} else {
						sb.append(stringRestory(c.getString(c.getColumnIndex(field))));
					}
					sb.append(";");
					
				}
				sb.append("\n");
			}
			c.close();
			Log.i("zalbezo","Add table: "+table);
		}
		
		//Write to file
		File sd = new File(Environment.getExternalStorageDirectory(),DATASUBDIRECTORY);
		if(!sd.exists()) sd.mkdirs();
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	        Date resultdate = new Date( System.currentTimeMillis());
		    // The name is "kosh_", a timestamp to the second, the prefix, then ".backup".
		    fileName = "kosh_"+sdf.format(resultdate)+prefix+".backup";
		    File file = new File(sd, fileName); 
		    
		    try {
		    	file.createNewFile();
		        // getBytes uses the platform default charset.
		        ByteBuffer src = ByteBuffer.wrap(sb.toString().getBytes());
		        FileOutputStream fos = null; 
		        fos = new FileOutputStream(file);
		        fc = fos.getChannel();
		        try {
		        	fc.write(src); 
		        
		        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		        	prefs.getBoolean("pr_backup_database_in_dropbox", false);
		        	Log.i("zalbezo","save File: "+file.getAbsolutePath());

		        	// Returning inside the inner try still closes the channel in finally. Any
		        	// exception while creating or writing the file falls to the outer catch, and
		        	// export returns null.
		        	return file.getAbsolutePath();
		        } finally{
		        	if (fc != null)  fc.close(); 
		        }
		    } catch (Exception e) {
				e.printStackTrace();
		    }
		    return null;
		}
	
	
	public void run(){
		Log.i(TAG,"run");
		// The path or null decides which result both the listener and the handler receive.
		String fileName = export();
		Log.i(TAG,"run, fileName = "+fileName);
		if(fileName!=null){
			if(mHandleBackupAndRestore!=null) mHandleBackupAndRestore.handleBackup(ExportDB.RESULT_FINISH,fileName);
			sendMessage(ExportDB.RESULT_FINISH,fileName);
		} else {
			if(mHandleBackupAndRestore!=null) mHandleBackupAndRestore.handleBackup(ExportDB.RESULT_ERROR,fileName);
			sendMessage(ExportDB.RESULT_ERROR,fileName);
		}
	}

}
