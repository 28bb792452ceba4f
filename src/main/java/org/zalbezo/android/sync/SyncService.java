/*
 * Uploads queued local finance changes (accounts, groups, income, costs, transfers, budgets,
 * corrections and settings) to the site, can also download the site's data, and reports progress
 * by broadcast. onStartCommand reads the sync preferences, can require a completed Wi-Fi
 * connection, hashes the password with MD5 and picks one of three modes from the start extras. The
 * upload runs in the LoadToSite background task. In full mode that task first downloads through
 * Sync2, then calls the static loadToSite to work through the dispatcher queue kept in SynchDb.
 * The counters and the external-id list are static, so they are shared between the task and later
 * starts. The task updates the counters under the SyncService class lock, the same lock
 * sendPercent holds. When the task ends it broadcasts load=false and stops the service.
 */
package org.zalbezo.android.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.zalbezo.android.App;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;
import org.zalbezo.android.utils.MD5;

/**
 * Service that pushes locally queued changes to the site and, depending on the start extras, pulls
 * data from it. Each start reads the sync settings again, and the service stops itself when the
 * upload task ends or Wi-Fi is not connected.
 */
public class SyncService extends Service {
	/**
	 * Log tag used by onStartCommand and by the task's onPreExecute.
	 */
	private static final String TAG = "SyncService";
	
	/**
	 * Boolean start extra that must be present and true. onStartCommand then resets both counters,
	 * starts a non-full upload task and downloads everything from the site with a starting total
	 * of 0.
	 */
	public static final String SYNC_SITE_ALL = "synchsiteall";
	/**
	 * Boolean start extra for full mode. Unless the site is wiped, the task downloads first. It
	 * then uploads every unsynced row the site does not already have and processes the whole
	 * dispatcher queue from selectDispatcherSyncAll.
	 */
	public static final String SYNC_SITE_FULL = "synchsitefull";
	/**
	 * Only read together with SYNC_SITE_FULL. When true, loadToSite calls restDeleteAll before
	 * uploading and doInBackground skips the download.
	 */
	public static final String SYNC_SITE_DELETE_ALL = "synchsitedeleteall"; /* Очистить все данные*/
	
	/**
	 * Number of dispatcher rows processed so far, bumped once per row before the row is sent.
	 * After a full download it is replaced by the count Sync2 reports.
	 */
	private static volatile long countRes = 0; /*выгруженно*/
	/**
	 * Denominator for sendPercent. The value -1 means unknown and suppresses progress broadcasts.
	 * onStartCommand sets it to the queue size, and a full download replaces it with Sync2's
	 * total.
	 */
	private static volatile long jsonCountRes = -1; /*всего на выгрузку + скачанно*/
	/**
	 * External ids received in the last full download. The bulk upload in loadToSite skips any row
	 * whose external_id is in this list, so items that came from the site are not sent back. The
	 * list is replaced as a whole, never appended to, and is emptied before a wipe.
	 */
	private static List<String> loadExternalId = new ArrayList<String>();
	
	//================================================================================
	// LoadToSite
	//================================================================================
	
	class LoadToSite extends AsyncTask<String, String, String> {
		
		/**
		 * Runs one sync pass off the main thread. It holds the context, the login and the already
		 * hashed password, the two mode flags, and the SynchDb that it hands to the static
		 * loadToSite.
		 */
		private Context mContext;
		private String strLogin = "";
		private String strPassword = "";
		private boolean isFull = false;
		boolean isDeleteAll = false;
		private SynchDb synchDb;
		/**
		 * Only stores its arguments and logs the login and mode; nothing runs until execute() is
		 * called.
		 */
		public LoadToSite(Context c, String login, String password, boolean isFull, boolean isDeleteAll, SynchDb synchDb){
			this.mContext = c;
			this.strLogin = login;
			this.strPassword = password;
			this.isFull = isFull;
			this.isDeleteAll = isDeleteAll;
			this.synchDb = synchDb;
			Log.e("-=LoadToSite=-", "login: " + login + "; isFull: " + this.isFull);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG, "LoadToSite; onPreExecute");
		}
		
		@Override
		protected String doInBackground(String... params ) {
        	// The download runs only in full mode without a wipe, since a wiped site has nothing
        	// to return. It receives the current jsonCountRes as its starting total. Afterwards
        	// both counters are copied back under the class lock, the same lock loadToSite uses
        	// for countRes++.
        	try{
        		if(isFull && !isDeleteAll){
        			Sync2 sync2 = new Sync2(mContext);
        			sync2.setFullSynch(true);
        			sync2.loadAllFromSite(strLogin, strPassword, jsonCountRes);
        			synchronized (SyncService.class) {
        				countRes = sync2.getCountRes();
        				jsonCountRes = sync2.getJsonJcountRes();
        			}
        			// loadExternalId has to be filled before loadToSite runs, because the bulk
        			// upload filters on it.
        			loadExternalId = sync2.getLoadExternalId();
        		}
        		// Runs in both modes; in non-full mode this call is the whole task.
        		loadToSite(mContext, strLogin, strPassword, isFull , isDeleteAll, synchDb);
        	} catch (Exception ex){
        		// An exception ends the pass early, but onPostExecute still runs, so the end
        		// broadcast and stopSelf still happen.
        		ex.printStackTrace();
        	}
		    return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e("LoadToSite", "onPostExecute");
			
			// Runs on the main thread after doInBackground returns. load=false on the same action
			// as the start broadcast tells receivers the pass is over, and stopSelf ends the
			// service whatever the outcome.
			Intent intent = new Intent("org.zalbezo.android.sync.LOAD_SYNC");
			intent.putExtra("load", false);
			sendBroadcast(intent);
			stopSelf();
		}
	}
	/**
	 * при полной синхронизации заливаем все новые данные
	 */
	public static void loadToSite(Context context, String login, String password, boolean isFull, boolean isDeleteAll, SynchDb synchDb){
		// One cursor variable is reused for every query below; each loop closes it before the next
		// query assigns it.
		Cursor c = null;
		
		// isDelete decides whether the bulk upload runs. It is true in full mode and is cleared
		// when a requested wipe is not answered with OK. Non-full mode skips straight to the
		// dispatcher queue.
		boolean isDelete = false;
		if(isFull){
			isDelete = true;
			if(isDeleteAll){
				Sync2 s2 = new Sync2(context);
				String strRes = s2.restDeleteAll(login, password);
				Log.e("-====-", "-------------------------------1:" + strRes);
				// The wipe counts as done only when the reply equals OK, ignoring case. Otherwise
				// a toast reports the error and the bulk upload is skipped, but the full
				// dispatcher queue below is still processed.
				if(!strRes.equalsIgnoreCase("OK")){
					Log.e("-====-", "-------------------------------2");
					s2.showMessageConnectToas(context.getString(R.string.error));
					isDelete = false;
				}
			}
			
			// Bulk upload of every row the local tables report as not synced, in a fixed order:
			// budgets, budget income, budget costs, accounts, cost groups, income groups,
			// transfers, income, costs, corrections. Each row has its own try, so one failure only
			// skips that row.
			if(isDelete){
				Log.e("-====-", "-------------------------------3");				
				Sync2 s2 = new Sync2(context);
			
				// Unlike the other entity helpers below, this one is built from the context alone,
				// not from synchDb's database.
				Budget b = new Budget(context);
				c = b.selectNoSynch();
				while (c.moveToNext()){
					try{
						// A row whose external_id came down in the last download is not uploaded.
						// Example: if loadExternalId holds "17" and a budget row has external_id
						// 17, addBudget is not called for that row.
						if(!loadExternalId.contains(c.getString(c.getColumnIndex("external_id")))){
							s2.addBudget(b, c.getLong(c.getColumnIndex("_id")), login, password);
						}
					}catch (Exception ex1){
						ex1.printStackTrace();
					}
				} 
				if(c != null){
					c.close();
				}
				
				c = b.selectNoSynchIncome();
				while (c.moveToNext()){
					try{
						if(!loadExternalId.contains(c.getString(c.getColumnIndex("external_id")))){
							s2.addBudgetIncome(b, c.getLong(c.getColumnIndex("_id")), login, password);
						}
					}catch (Exception ex1){
						ex1.printStackTrace();
					}
				} 
				if(c != null){
					c.close();
				}
				
				c = b.selectNoSynchCosts();
				while (c.moveToNext()){
					try{
						if(!loadExternalId.contains(c.getString(c.getColumnIndex("external_id")))){
							s2.addBudgetCosts(b, c.getLong(c.getColumnIndex("_id")), login, password);
						}
					}catch (Exception ex1){
						ex1.printStackTrace();
					}
				} 
				if(c != null){
					c.close();
				}
				
				// Accounts, groups, income and costs are given synchDb's SQLiteDatabase rather
				// than opening their own.
				Account a = new Account(context, synchDb.getSQLiteDatabase());
				c = a.selectNoSynch(); 
				while (c.moveToNext()){
					try{
						if(!loadExternalId.contains(c.getString(c.getColumnIndex("external_id")))){
							s2.addAccount(a, c.getLong(c.getColumnIndex("_id")), login, password);	
						}
					}catch (Exception ex1){
						ex1.printStackTrace();
					}
				}  
				if(c != null){
					c.close();
				}
				
				Group g = new Group(context, synchDb.getSQLiteDatabase());
				c = g.selectNoSynchCosts();
				while (c.moveToNext()){
					try{
						if(!loadExternalId.contains(c.getString(c.getColumnIndex("external_id")))){
							s2.addGroupCosts(g, c.getLong(c.getColumnIndex("_id")), login, password);	
						}
					}catch (Exception ex1){
						ex1.printStackTrace();
					}
				}  
				if(c != null){
					c.close();
				}
				
				c = g.selectNoSynchIncome();
				while (c.moveToNext()){
					try{
						if(!loadExternalId.contains(c.getString(c.getColumnIndex("external_id")))){
							s2.addGroupIncome(g, c.getLong(c.getColumnIndex("_id")), login, password);
						}
					}catch (Exception ex1){
						ex1.printStackTrace();
					}
				}  
				if(c != null){
					c.close();
				}

				// A fresh Account for transfers; this same object is reused for corrections
				// further down.
				a = new Account(context, synchDb.getSQLiteDatabase());
				c = a.selectNoSynchTransfer(); 
				while (c.moveToNext()){
					try{
						if(!loadExternalId.contains(c.getString(c.getColumnIndex("external_id")))){
							s2.addTransfer(a, c.getLong(c.getColumnIndex("_id")), login, password);
						}
					}catch (Exception ex1){
						ex1.printStackTrace();
					}
				}  
				if(c != null){
					c.close();
				}

				Income i = new Income(context, synchDb.getSQLiteDatabase());
				c = i.selectNoSynch();
				while (c.moveToNext()){
					try{
						if(!loadExternalId.contains(c.getString(c.getColumnIndex("external_id")))){
							s2.addIncome(i, c.getLong(c.getColumnIndex("_id")), login, password);
						}
					}catch (Exception ex1){
						ex1.printStackTrace();
					}
				}  
				if(c != null){
					c.close();
				}

				Costs co = new Costs(context, synchDb.getSQLiteDatabase());
				c = co.selectNoSynch();
				while (c.moveToNext()){
					try{
						if(!loadExternalId.contains(c.getString(c.getColumnIndex("external_id")))){
							s2.addCosts(co, c.getLong(c.getColumnIndex("_id")), login, password);
						}
					}catch (Exception ex1){
						ex1.printStackTrace();
					}
				}  
				if(c != null){
					c.close();
				}
				
				c = a.selectNoSynchCorrection(); 
				while (c.moveToNext()){
					try{
						if(!loadExternalId.contains(c.getString(c.getColumnIndex("external_id")))){
							s2.addCorrection(a, c.getLong(c.getColumnIndex("_id")), login, password);
						}
					}catch (Exception ex1){
						ex1.printStackTrace();
					}
				}  
				if(c != null){
					c.close();
				}
				
			}
			// After the bulk upload, or after a failed wipe, full mode works through the whole
			// dispatcher queue. Non-full mode handles only the rows returned by
			// selectDispatcherSync.
			c = synchDb.selectDispatcherSyncAll();
		} else {
			c = synchDb.selectDispatcherSync();
		}
		// Each dispatcher row names an operation in typesynch, the local row in table_id and the
		// site's id in external_id. The operation decides which Sync2 call runs and how its result
		// is judged.
		while (c.moveToNext()){
			
			// countRes is bumped before the row is processed, so progress counts rows attempted,
			// not rows that succeeded.
			synchronized (SyncService.class) {
				countRes++;
			}
			sendPercent(context);
			
			// typesynch is compared against the fixed operation names, ignoring case. A value
			// matching none of them leaves the row neither finished nor marked as error. A null
			// value throws and is marked as error by the catch.
			String typeDelete = c.getString(c.getColumnIndex("typesynch"));
			long _id = c.getLong(c.getColumnIndex("_id"));
			long table_id = c.getLong(c.getColumnIndex("table_id"));
			long external_id = c.getLong(c.getColumnIndex("external_id"));
			
			try{
				// Delete operations send the site's external_id and succeed only on a reply of OK;
				// the row is then marked finished, otherwise error. A null reply makes
				// equalsIgnoreCase throw, and the catch below turns that into error.
				if(typeDelete.equalsIgnoreCase("DELETE_ACCOUNT")){
					Sync2 sync2 = new Sync2(context);
					Account a = new Account(context, synchDb.getSQLiteDatabase());
					String strRes = sync2.deleteAccount(a, table_id, login, password, String.valueOf(external_id));
					if(strRes.equalsIgnoreCase("OK")){
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("DELETE_GROUP_INCOME")){
					Sync2 sync2 = new Sync2(context);
					Group g = new Group(context, synchDb.getSQLiteDatabase());
					String strRes = sync2.deleteGroupIncome(g, table_id, login, password, String.valueOf(external_id));
					if(strRes.equalsIgnoreCase("OK")){
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("DELETE_GROUP_COSTS")){
					Sync2 sync2 = new Sync2(context);
					Group g = new Group(context, synchDb.getSQLiteDatabase());
					String strRes = sync2.deleteGroupCosts(g, table_id, login, password, String.valueOf(external_id));
					if(strRes.equalsIgnoreCase("OK")){
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}					
				} else if(typeDelete.equalsIgnoreCase("DELETE_COSTS")){
					Sync2 sync2 = new Sync2(context);
					Costs c2 = new Costs(context, synchDb.getSQLiteDatabase());
					String strRes = sync2.deleteCosts(c2, table_id, login, password, String.valueOf(external_id));
					if(strRes.equalsIgnoreCase("OK")){
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}		
				} else if(typeDelete.equalsIgnoreCase("DELETE_CORRECTION")){
					Sync2 sync2 = new Sync2(context);
					Account a = new Account(context, synchDb.getSQLiteDatabase());
					String strRes = sync2.deleteCorrection(a, table_id, login, password, String.valueOf(external_id));
					if(strRes.equalsIgnoreCase("OK")){
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}		
				} else if(typeDelete.equalsIgnoreCase("DELETE_INCOME")){
					Sync2 sync2 = new Sync2(context);
					Income i = new Income(context, synchDb.getSQLiteDatabase());
					String strRes = sync2.deleteIncome(i, table_id, login, password, String.valueOf(external_id));
					if(strRes.equalsIgnoreCase("OK")){
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}		
				} else if(typeDelete.equalsIgnoreCase("ADD_ACCOUNT")){
					// Add and edit operations return a site id. Any value above 0 counts as
					// success and is stored with the row through finished(_id, resId). A value of
					// 0 or below marks the row as error.
					Sync2 synch2 = new Sync2(context);
					Account a = new Account(context, synchDb.getSQLiteDatabase());					
					long resId = synch2.addAccount(a, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("ADD_GROUP_COSTS")){
					Sync2 synch2 = new Sync2(context);
					Group g = new Group(context, synchDb.getSQLiteDatabase());					
					long resId = synch2.addGroupCosts(g, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("ADD_GROUP_INCOME")){
					Sync2 synch2 = new Sync2(context);
					Group g = new Group(context, synchDb.getSQLiteDatabase());					
					long resId = synch2.addGroupIncome(g, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("EDIT_GROUP_INCOME")){
					Sync2 synch2 = new Sync2(context);
					Group g = new Group(context, synchDb.getSQLiteDatabase());					
					long resId = synch2.editGroupIncome(g, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("EDIT_GROUP_COSTS")){
					Sync2 synch2 = new Sync2(context);
					Group g = new Group(context, synchDb.getSQLiteDatabase());					
					long resId = synch2.editGroupCosts(g, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("EDIT_ACCOUNT")){
					Sync2 synch2 = new Sync2(context);
					Account a = new Account(context, synchDb.getSQLiteDatabase());					
					long resId = synch2.editAccount(a, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("ADD_COSTS")){
					Sync2 synch2 = new Sync2(context);
					Costs c2 = new Costs(context, synchDb.getSQLiteDatabase());					
					long resId = synch2.addCosts(c2, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("EDIT_COSTS")){
					Sync2 synch2 = new Sync2(context);
					Costs c2 = new Costs(context, synchDb.getSQLiteDatabase());					
					long resId = synch2.editCosts(c2, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("ADD_INCOME")){
					Sync2 synch2 = new Sync2(context);
					Income i = new Income(context, synchDb.getSQLiteDatabase());					
					long resId = synch2.addIncome(i, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("EDIT_INCOME")){
					Sync2 synch2 = new Sync2(context);
					Income i = new Income(context, synchDb.getSQLiteDatabase());					
					long resId = synch2.editIncome(i, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("ADD_TRANSFER")){
					Sync2 synch2 = new Sync2(context);
					Account a = new Account(context, synchDb.getSQLiteDatabase());
					long resId = synch2.addTransfer(a, table_id, login, password);
					if(resId > 0){
						// Transfers also succeed on a positive id, but the row is finished without
						// storing that id.
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("EDIT_TRANSFER")){
					Sync2 synch2 = new Sync2(context);
					Account a = new Account(context, synchDb.getSQLiteDatabase());
					long resId = synch2.editTransfer(a, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("DELETE_TRANSFER")){
					Sync2 sync2 = new Sync2(context);
					Account a = new Account(context, synchDb.getSQLiteDatabase());
					String strRes = sync2.deleteTransfer(a, table_id, login, password, String.valueOf(external_id));
					if(strRes.equalsIgnoreCase("OK")){
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}					
				} else if(typeDelete.equalsIgnoreCase("ADD_BUDGET")){
					Sync2 sync2 = new Sync2(context);
					Budget b = new Budget(context, synchDb.getSQLiteDatabase());
					long resId = sync2.addBudget(b, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("ADD_BUDGET_COSTS")){
					Sync2 sync2 = new Sync2(context);
					Budget b = new Budget(context, synchDb.getSQLiteDatabase());
					long resId = sync2.addBudgetCosts(b, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("ADD_BUDGET_INCOME")){
					Sync2 sync2 = new Sync2(context);
					Budget b = new Budget(context, synchDb.getSQLiteDatabase());
					long resId = sync2.addBudgetIncome(b, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("EDIT_BUDGET")){
					Sync2 sync2 = new Sync2(context);
					Budget b = new Budget(context, synchDb.getSQLiteDatabase());
					long resId = sync2.editBudget(b, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("EDIT_BUDGET_COSTS")){
					Sync2 sync2 = new Sync2(context);
					Budget b = new Budget(context, synchDb.getSQLiteDatabase());
					long resId = sync2.editBudgetCosts(b, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("EDIT_BUDGET_INCOME")){
					Sync2 sync2 = new Sync2(context);
					Budget b = new Budget(context, synchDb.getSQLiteDatabase());
					long resId = sync2.editBudgetIncome(b, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("DELETE_BUDGET")){
					Sync2 sync2 = new Sync2(context);
					Budget b = new Budget(context, synchDb.getSQLiteDatabase());
					String strRes = sync2.deleteBudget(b, table_id, login, password, String.valueOf(external_id));
					if(strRes.equalsIgnoreCase("OK")){
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("DELETE_BUDGET_COSTS")){
					Sync2 sync2 = new Sync2(context);
					Budget b = new Budget(context, synchDb.getSQLiteDatabase());
					String strRes = sync2.deleteBudgetCosts(b, table_id, login, password, String.valueOf(external_id));
					if(strRes.equalsIgnoreCase("OK")){
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}		
				} else if(typeDelete.equalsIgnoreCase("DELETE_BUDGET_INCOME")){
					Sync2 sync2 = new Sync2(context);
					Budget b = new Budget(context, synchDb.getSQLiteDatabase());
					String strRes = sync2.deleteBudgetIncome(b, table_id, login, password, String.valueOf(external_id));
					if(strRes.equalsIgnoreCase("OK")){
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("EDIT_SETTINGS")){
					Sync2 sync2 = new Sync2(context);
					Account a = new Account(context, synchDb.getSQLiteDatabase());
					// Settings are not tied to a table row, so table_id and external_id are not
					// sent; success is a reply of OK.
					String strRes = sync2.editSettings(a, login, password);
					if(strRes.equalsIgnoreCase("OK")){
						synchDb.finished(_id);
					} else {
						synchDb.error(_id);
					}
				} else if(typeDelete.equalsIgnoreCase("ADD_CORRECTION")){
					Sync2 sync2 = new Sync2(context);
					Account a = new Account(context, synchDb.getSQLiteDatabase());
					long resId = sync2.addCorrection(a, table_id, login, password);
					if(resId > 0){
						synchDb.finished(_id, resId);
					} else {
						synchDb.error(_id);
					}
				}
			} catch (Exception ex){
				// ошибка по одной записи не прерывает синхронизацию остальных
				ex.printStackTrace();
				synchDb.error(_id);
			}
		}
		// Both the cursor and synchDb are closed here, so the SynchDb passed to this method is not
		// usable after it returns.
		c.close();
		synchDb.close();
	}	
	
	/**
	 * Рассылает процент выполнения синхронизации
	 */
	private static synchronized void sendPercent(Context context) {
		// Being static synchronized, this holds the SyncService class lock like the counter
		// updates. Nothing is sent until both counters are positive, which also avoids dividing
		// while the total is -1 or 0.
		if(jsonCountRes > 0 && countRes > 0){
			// The ratio is scaled by 10000, so the value is in hundredths of a percent. For 3 of
			// 40 rows, 3*10000/40 = 750, meaning 7.50%, and 10000 means every row is done. Integer
			// division truncates, so 1 of 3 gives 3333.
			int d = (int) ((countRes*10000)/jsonCountRes);
			Log.i("-=zalbezo=-", jsonCountRes + ":---:" + countRes + "(" + d + "%)");
			
			Intent intent = new Intent("org.zalbezo.android.sync.LOAD_SYNC");
			// Sent on the same LOAD_SYNC action as the start and end broadcasts, under the extra
			// key percent.
			intent.putExtra("percent", d);
			context.sendBroadcast(intent);
		}
	}
		
	/**
	 * Starts a non-full, no-wipe upload task and returns at once while the work runs in the
	 * background.
	 */
	public void loadToSite(Context context, String login, String password, SynchDb synchDb){
		new LoadToSite(context, login, password, false, false, synchDb).execute();
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		// The service only supports being started; binding returns no interface.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d(TAG, "onStartCommand");
		
		// Settings are read again on every start, so changed preferences apply from the next
		// start.
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
		// With sync turned off, the method returns without stopSelf or any broadcast.
		boolean synch = shared.getBoolean(getString(R.string.pr_is_sync), false);
		
		if(synch){	
			boolean sync_wifi = shared.getBoolean(getString(R.string.pr_sync_wifi), false);
			if(sync_wifi){
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// With "Wi-Fi only" on, a missing SSID or an incomplete Wi-Fi connection ends this start without syncing.
				WifiInfo info = wifiManager.getConnectionInfo();
				if(info.getSSID() == null || info.getSupplicantState() != SupplicantState.COMPLETED){
					stopSelf();
					// START_STICKY is returned even here, so the system may recreate the service.
					// Such a restart delivers a null intent, which the branch tests below allow
					// for.
					return START_STICKY;
				}
			}

			App app = (App) getApplication();
			if (app!=null){
				// The error count on the application object is reset at the start of each pass.
				app.setCountError(0);
			}
			
			Intent intentLoad = new Intent("org.zalbezo.android.sync.LOAD_SYNC");
			intentLoad.putExtra("load", true);
			// load=true announces a running pass. It is sent before the credentials are checked,
			// so with an empty login no task starts and no load=false follows from this start.
			sendBroadcast(intentLoad);
			
			String login = shared.getString(getString(R.string.pr_sync_login), "");
			String password = shared.getString(getString(R.string.pr_sync_password), "");
			// The stored password is hashed with MD5.crypt before use, and only the hash reaches
			// the task and Sync2.
			password = MD5.crypt(password);
			
			if(login.length() > 0 && password.length() > 0){
				SynchDb synchDb = new SynchDb(SyncService.this);
				
				// Each extra is tested for presence before getBoolean, and the intent may be null
				// after a sticky restart. The modes are tested in order: ALL, then FULL, then the
				// default incremental upload.
				if(intent != null && intent.getExtras() != null && intent.getExtras().get(SYNC_SITE_ALL) != null && intent.getExtras().getBoolean(SYNC_SITE_ALL)){
					synchronized (SyncService.class) {
						// Both counters start at 0 here, so sendPercent stays silent until
						// something sets a positive total.
						jsonCountRes = 0;
						countRes = 0;
					}
					loadToSite(SyncService.this, login, password, synchDb);
					
					Sync2 sync2 = new Sync2(SyncService.this);
					// This download runs on the thread that called onStartCommand, which is the
					// main thread, while the upload task started just above runs in the
					// background.
					sync2.loadAllFromSite(login, password, 0);

				} else if(intent != null && intent.getExtras() != null && intent.getExtras().get(SYNC_SITE_FULL) != null && intent.getExtras().getBoolean(SYNC_SITE_FULL)){
					Cursor c = synchDb.selectDispatcherSyncAll();
					// The progress total is the size of the full dispatcher queue. doInBackground
					// passes it on to the download, which may replace it.
					jsonCountRes = c.getCount();
					c.close();
					boolean isDeleteAll = false;
					// With a full wipe, nothing is downloaded first, so loadExternalId is
					// emptied instead.
					if(intent.getExtras().get(SYNC_SITE_DELETE_ALL) != null && intent.getExtras().getBoolean(SYNC_SITE_DELETE_ALL)){
						isDeleteAll = true;
						loadExternalId = new ArrayList<String>();
					}
	
					// Runs through LoadToSite, which first downloads from the site unless it is wiped.
					new LoadToSite(SyncService.this, login, password, true, isDeleteAll, synchDb).execute();
				} else {
					Cursor c = synchDb.selectDispatcherSync();
					// Incremental mode: the total is the size of the queue selectDispatcherSync
					// returns, and countRes restarts at 0, so progress runs from 0 to 10000.
					jsonCountRes = c.getCount();
					c.close();
					
					countRes = 0;
					loadToSite(SyncService.this, login, password, synchDb);
				}
				
				synchDb.close();	
			}
		}
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}	
	
}
