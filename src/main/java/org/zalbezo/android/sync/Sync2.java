/*
 * Synchronises local finance records with a remote REST service in both directions. Private rest*
 * methods post a form of login, password, device id and record fields with Resting, and return the
 * reply text, or "{}" when no reply came. Public add*, edit* and delete* methods read one local
 * row, swap local ids for server ids and call a rest* method. They then store the returned site id
 * and version, or log a failure through SynchDb. loadAllFromSite works the other way, writing
 * server records into local tables while filling the progress counters, error count and
 * external-id list that sendPercent and the getters read.
 */
package org.zalbezo.android.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.resting.Resting;
import com.google.resting.component.RequestParams;
import com.google.resting.component.impl.BasicRequestParams;
import com.google.resting.component.impl.ServiceResponse;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;

/**
 * One instance carries the Context plus per-download state: countError, the two progress counters
 * and loadExternalId. loadAllFromSite resets or replaces all of these at its start, so the getters
 * report on the latest download only. The two date formats are instance fields too, so each
 * instance parses and formats with its own SimpleDateFormat objects.
 */
public class Sync2 {
	/**
	 * Log tag for the device-id debug lines in the builders that use the PARAMETR constants; the
	 * builders from restBudgetEdit onward write the same tag as a literal.
	 */
	private static final String TAG = "Sync2";
	
	/*Settings*/
	private static final String URL = "https://wallet.example/";
	/**
	 * Port handed to Resting.post together with URL plus a path. The builders that post to literal
	 * addresses pass 443 directly instead of using this constant, so changing it affects only the
	 * URL-based builders.
	 */
	private static final int URL_PORT = 443;
	
	/**
	 * Supplies string resources and sends the progress broadcast. It also starts
	 * VersionAlertDialog and is cast to App for the shared error counters. Every intent started
	 * from it carries FLAG_ACTIVITY_NEW_TASK, which Android requires when the starting context is
	 * not an Activity.
	 */
	private Context context;
	
	/* Names parameters */
	private static final String PARAMETR_NAME_LOGIN="login";
	/**
	 * Form field names used by restAccountAdd through restBudgetCostsGet and by restAccounts. The
	 * builders from restBudgetEdit onward write the same names as string literals, so renaming a
	 * field means changing it in both styles of builder.
	 */
	private static final String PARAMETR_NAME_PASSWORD="password";
	private static final String PARAMETR_ACCOUNT_FROM_ID="account_from_id";
	private static final String PARAMETR_ACCOUNT_TO_ID="account_to_id";
	private static final String PARAMETR_CURRENCY="currency";
	/**
	 * Sent only by restAccountEdit, carrying the version stored in the local account row as text.
	 */
	private static final String PARAMETR_VERSION="version";
	private static final String PARAMETR_ACCOUNT_DEFAULT="accountdefault";
	private static final String PARAMETR_CURRENCY_DEFAULT="currencydefault";
	private static final String PARAMETR_ACCOUNT_ID="account_id";
	private static final String PARAMETR_GROUP_ID="group_id";
	private static final String PARAMETR_PARENT_ID="parent_id";
	/**
	 * Correction type field. restCorrectionAdd sends the stype column value under the same name,
	 * written there as a literal.
	 */
	private static final String PARAMETR_S_TYPE="stype"; 
	private static final String PARAMETR_ID="id"; 
	/**
	 * Carries the local row id. When data comes back down, downloaded records are matched on their
	 * mobile_id value against local row ids before any lookup by server id.
	 */
	private static final String PARAMETR_MOBILE_ID="id_in_mobile"; 
	private static final String PARAMETR_NAME="name"; 
	private static final String PARAMETR_DESCRIPTION="description"; 
	private static final String PARAMETR_SUM="sum"; 
	private static final String PARAMETR_DATE="date";
	/**
	 * Same text as PARAMETR_DATE; restAccounts sends the since-date or first-run marker under this
	 * one.
	 */
	private static final String PARAMETR_NAME_DATE="date";
	/**
	 * Device identifier field. Most builders fill it from the default SharedPreferences key named
	 * by R.string.pr_device_id, sending an empty value when that key is unset; restAccounts takes
	 * it as an argument and restDeleteAll sends none.
	 */
	private static final String PARAMETR_DEVICE_ID="device_id";
	/**
	 * Server-side id of a record. Most builders add it only when their argument is non-null, so a
	 * record never uploaded sends no external_id at all; restTransferGet adds it unconditionally.
	 */
	private static final String PARAMETR_EXTERNAL_ID="external_id";
	/**
	 * Server id of the unplanned budget link. The income and costs add and edit methods resolve at
	 * most one of budget_id and this, because the unplanned lookup runs only when no planned line
	 * id parses, so a request never carries both.
	 */
	private static final String PARAMETR_UNPLANNED_BUDGET_ID="unplanned_budget_id";
	/**
	 * Server id of a planned budget line for incomes and costs, or of the parent budget for the
	 * budget-costs add builder.
	 */
	private static final String PARAMETR_BUDGET_ID="budget_id"; 
	
	/**
	 * Paths relative to URL. Only the account builders, restBudgetAdd and the budget-costs
	 * builders append these to URL; the other builders post to literal addresses, so editing a
	 * path here does not reach them.
	 */
	private static final String GET_DATETIME_SERVER="rest/datetime/server";
	private static final String GET_LAST_DELETE="rest/last/delete";
	private static final String GROUP_GET_ALL="rest/groups/full";
	private static final String INCOME_GET_ALL="rest/income/all";
	private static final String COSTS_GET_ALL="rest/costs/all";
	private static final String TRANSFER_GET_ALL="rest/transfer/all"; 
	/**
	 * Used by restAccounts. Its reply is the single JSON tree that loadAllFromSite walks, holding
	 * budgets, groups, accounts with their transactions, transfers, deletions, a count, a default
	 * currency and the server time.
	 */
	private static final String ACCOUNT_GET_ALL="rest/accounts/full";
	private static final String GROUP_INCOME_GET_ALL="rest/group/income/all";
	/**
	 * Income path under URL; restIncomeAdd posts to its own literal address instead of URL plus
	 * this path.
	 */
	private static final String ADD_INCOME="rest/income/add";
	
	/**
	 * The DELETE_* paths are public, so code outside this class can read them.
	 */
	public static final String DELETE_INCOME="rest/income/delete"; 
	private static final String GET_INCOME="rest/income/get";
	private static final String EDIT_INCOME="rest/income/edit";
	
	private static final String ADD_TRANSFER="rest/transfer/add";
	private static final String EDIT_TRANSFER="rest/transfer/edit";
	public static final String DELETE_TRANSFER="rest/transfer/delete"; 
	private static final String GET_TRANSFER="rest/transfer/get"; 
	
	private static final String ADD_COSTS="rest/costs/add";
	private static final String EDIT_COSTS="rest/costs/edit";
	public static final String DELETE_COSTS="rest/costs/delete";
	private static final String GET_COSTS="rest/costs/get";
	
	private static final String ADD_BUDGET_INCOME="rest/budgetincome/add";
	private static final String EDIT_BUDGET_INCOME="rest/budgetincome/edit";
	public static final String DELETE_BUDGET_INCOME="rest/budgetincome/delete";
	private static final String GET_BUDGET_INCOME="rest/budgetincome/get"; 
	
	private static final String ADD_BUDGET_COSTS="rest/budgetcosts/add";
	private static final String EDIT_BUDGET_COSTS="rest/budgetcosts/edit";
	public static final String DELETE_BUDGET_COSTS="rest/budgetcosts/delete"; 
	private static final String GET_BUDGET_COSTS="rest/budgetcosts/get"; 
	
	private static final String ADD_GROUP_INCOME="rest/group/income/add";
	private static final String EDIT_GROUP_INCOME="rest/group/income/edit";
	public static final String DELETE_GROUP_INCOME="rest/group/income/delete"; 
	private static final String GET_GROUP_INCOME="rest/group/income/get"; 
	
	private static final String ADD_GROUP_COSTS="rest/group/costs/add";
	private static final String EDIT_GROUP_COSTS="rest/group/costs/edit";
	public static final String DELETE_GROUP_COSTS="rest/group/costs/delete";
	private static final String GET_GROUP_COSTS="rest/group/costs/get"; 
	
	private static final String ADD_ACCOUNT="rest/account/add";
	private static final String EDIT_ACCOUNT="rest/account/edit";
	public static final String DELETE_ACCOUNT="rest/account/delete";
	private static final String GET_ACCOUNT="rest/account/get";
	
	private static final String ADD_BUDGET="rest/budget/add";
	private static final String EDIT_BUDGET="rest/budget/edit";
	public static final String DELETE_BUDGET="rest/budget/delete";
	private static final String GET_BUDGET="rest/budget/get";
	
	/**
	 * Same path that restDeleteAll posts to, though that method writes its full address as a
	 * literal.
	 */
	public static final String DELETE_ALL="rest/account/all/delete";
	
	/**
	 * Correction add path; restCorrectionAdd writes its own literal address.
	 */
	private static final String ADD_CORRECTION="rest/correction/add";
	public static final String DELETE_CORRECTION="rest/correction/delete";
	
	/**
	 * Settings path; restSettingsEdit posts to a literal address ending in the same path.
	 */
	public static final String EDIT_SETTINGS="rest/settings/edit";

	
	/**
	 * Chooses the since-date loadAllFromSite sends. false uses the stored last sync date and true
	 * a fixed early date instead. When no sync date was ever stored, both settings send the same
	 * fixed first-run marker. Set it with setFullSynch before starting the download.
	 */
	private boolean fullSynch=false; 
	
	/**
	 * Broadcast action for download progress. sendPercent builds its Intent from the same text as
	 * a literal, so receivers can register with this constant.
	 */
	public static final String LOAD_SYNC = "org.zalbezo.android.sync.LOAD_SYNC"; 
	
	/**
	 * Counts records that loadAllFromSite or the group parsers failed to store. It is reset at the
	 * start of each download, and only a count of zero lets the server time become the new last
	 * sync date. So a partly failed download leaves the old since-date, and the same changes are
	 * requested next time.
	 */
	private int countError=0;
	/**
	 * Total number of progress steps: the caller's countJson plus the server's count. It starts at
	 * -1, and every progress step first checks it is positive, so nothing is broadcast before
	 * loadAllFromSite sets it.
	 */
	private long jsonJcountRes=-1;
	/**
	 * Steps done in the current download. It is raised once per record visited, before sendPercent
	 * divides it by jsonJcountRes.
	 */
	private long countRes=0;	
	
	/**
	 * Parses the server's date_in_server and the transaction dates, which carry a space between
	 * day and time; text in any other shape fails to parse and leaves the date null.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Formats the since-date sent to the server, with no separator between the day and the hour,
	 * unlike df.
	 */
	private SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
	
	/**
	 * External ids of records handled during the current download, as strings in visiting order.
	 * Groups are added before any check, so a group counts as seen even if storing it fails. Other
	 * records are added only after passing their field checks. Deletions are never added.
	 * Duplicates are kept.
	 */
	private List<String> loadExternalId = new ArrayList<String>();
	
	/**
	 * Only keeps the context; nothing touches the network or the database until a sync method is
	 * called.
	 */
	public Sync2(Context context) {
		this.context = context;
	}
	
	/**
	 * Stores one costs group from the server tree, then recurses into its "childrens" object, so a
	 * whole subtree is written parent first. index is the group's server id and itemObject its
	 * fields. parent_id is the local id of the parent row, used when the JSON carries no parent
	 * that is already stored locally. Each visit adds a progress step, writes an APP_ or SYNCH_
	 * entry through synchDb, and may raise countError.
	 */
	private void parseCostsGroups(Long index, JSONObject itemObject,
			Group group, SynchDb synchDb, long parent_id) throws JSONException, InterruptedException {
		
		// The server id is kept as a long for the lookups and stored on the local row.
		long id=index.longValue(); 
		// Added before any check, so a group counts as seen even when storing it fails below.
		loadExternalId.add(index.toString());
		
		// Progress steps count only once loadAllFromSite has set a positive total.
		if (jsonJcountRes>0){
			countRes++;
			sendPercent();
		}	
			
		
		String name="", path="";
		// Missing fields fall back to empty text or -1 rather than aborting the group; each read
		// has its own try so one bad field does not hide the others.
		try{name=itemObject.getString("name");}catch(Exception e){}
		try{path=itemObject.getString("path");}catch(Exception e){}
		
		// localId stays -1 until one of the two lookups below finds the row, or until a new row is
		// added.
		long localId=-1;
		long version=-1; 
		try{version=itemObject.getLong("version");}catch(Exception e){}

		long mobileId=-1;
		// mobile_id is the local id the server keeps for this group, when the group was first
		// created on this device.
		try{mobileId=itemObject.getLong("mobile_id");}catch(Exception e){}
		
		long parentID=-1; 
		try{parentID=itemObject.getLong("parent_id");}catch(Exception e){}
		
		// A server parent_id overrides the caller's value when that parent is already stored
		// locally. For example, server parent 12 stored locally as row 5 makes 5 the parent. When
		// server parent 12 is not found, the caller's parent_id stays.
		if (parentID>0){
			Cursor curs=group.selectExternal(parentID);
			if (curs!=null){
				// Closed right after reading, since only the local _id of the parent is needed.
				parent_id=curs.getLong(curs.getColumnIndex("_id"));
				curs.close(); 
			}	
		}
		
		// Two lookups decide between update and insert: one by server id, one by mobile_id. A
		// mobile_id match is preferred and its value is used directly as the local id; the
		// server-id match supplies the _id column otherwise.
		Cursor curs=group.selectExternal(id);
		Cursor curs2=null;
		curs2=group.selectOneField(mobileId);
		// A null cursor from either lookup is treated as no match, and both must be null before a
		// new row is added.
		if (curs2 != null || curs != null) {
			// Both cursors are closed on the mobile_id path, because only the mobile_id value is
			// needed.
			if (curs2!=null){
				localId=mobileId;
				curs2.close();
				if (curs!=null)
					curs.close();
			}else{
				if (curs!=null){
					localId=curs.getLong(curs.getColumnIndex("_id"));
					curs.close();
				}	
			}
			
			// A non-positive local id cannot be edited, so it is logged as an edit error with -1
			// in place of the local id.
			if (localId>0){
				int count=-1;
				// edit rewrites name, path, server id, version and parent. Zero rows changed
				// counts as an error, so the last sync date will not advance.
				count=group.edit(localId, id, name, path, version, parent_id);
				if (count>0){
					// The APP_ entry records the pair of local id and server id for this
					// successful update.
					synchDb.addToDispatcherFinished("APP_EDIT_GROUP_COSTS", "grouptab", localId, id);
				} else {
					countError++;
					synchDb.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_EDIT", "grouptab", localId, id);	
				}
			}else{
				countError++;
				synchDb.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_EDIT", "grouptab", -1, id);
			}	
		} else {
			// New rows go through addCosts, so the group gets the costs type that later cost rows
			// check through dtype. The returned id must be positive to count as stored.
			localId=group.addCosts(name, path, id, version, parent_id);
			
			if (localId>0)
				synchDb.addToDispatcherFinished("APP_ADD_GROUP_COSTS", "grouptab", localId, id);
			else{
				// A failed insert leaves localId at or below zero, and the children below then get
				// that value as their fallback parent.
				countError++;
				synchDb.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_ADD", "grouptab", -1, id);
			}	
		}
		
		// Children sit under "childrens", keyed by their server ids. The recursion passes this
		// group's localId as their fallback parent, which is non-positive if storing this group
		// failed.
		JSONObject subItemObject=null;
		// A missing or non-object "childrens" value is swallowed, so a leaf group simply has no
		// children to visit.
		try{subItemObject=(JSONObject) itemObject.get("childrens");}catch(Exception e){}
		if (subItemObject!=null) {
			JSONArray array = subItemObject.names();
			
			for(int j=0;j<array.length();j++){ 									
				// Each key is parsed as a long, so a non-numeric key throws JSONException out of
				// this method and ends the rest of loadAllFromSite's parsing in its catch.
				Long id_group = array.getLong(j);
				JSONObject jsonRes =(JSONObject) subItemObject.get(String.valueOf(id_group));
				// The group argument is checked for null here, though it has already been used
				// above.
				if (jsonRes!=null)
					if (group != null)
						parseCostsGroups(id_group, jsonRes, group, synchDb, localId);					
			}
		}
	}
	
	/**
	 * Income counterpart of parseCostsGroups, with the same lookups, update-or-insert logic and
	 * recursion. New rows are created with addIncome, and the dispatcher entries use the
	 * GROUP_INCOME tags. dispatcher is the same SynchDb the caller uses for every other record in
	 * the download.
	 */
	private void parseIncomeGroups(Long index, JSONObject itemObject,
			Group group, SynchDb dispatcher, long parent_id) throws JSONException, InterruptedException {

		
		long id=index.longValue(); 
		// Recorded before any check, as in the costs version, so a group that fails to store still
		// appears in the list.
		loadExternalId.add(index.toString());
		
		// Counts one progress step per group, including nested ones, because each recursive call
		// passes through here.
		if (jsonJcountRes>0){
			countRes++;
			sendPercent();
		}	
		
		String name="", path="";
		// Missing name or path leave empty text rather than skipping the group.
		try{name=itemObject.getString("name");}catch(Exception e){}
		try{path=itemObject.getString("path");}catch(Exception e){}
		
		long localId=-1;
		long version=-1; 
		try{version=itemObject.getLong("version");}catch(Exception e){}

		long mobileId=-1;
		try{mobileId=itemObject.getLong("mobile_id");}catch(Exception e){}
		
		long parentID=-1; 
		try{parentID=itemObject.getLong("parent_id");}catch(Exception e){}
		
		// Parent resolution by server id; it overrides the caller's local parent only when the
		// parent row is found.
		if (parentID>0){
			Cursor curs=group.selectExternal(parentID);
			if (curs!=null){
				parent_id=curs.getLong(curs.getColumnIndex("_id"));
				curs.close(); 
			}	
		}
		
		// mobile_id match first, then server-id match, exactly as in parseCostsGroups.
		Cursor curs=group.selectExternal(id);
		Cursor curs2=null;
		curs2=group.selectOneField(mobileId);
		// Entering this branch means the group exists locally and is updated rather than inserted.
		if (curs2 != null || curs != null) {
			if (curs2!=null){
				localId=mobileId;
				curs2.close();
				if (curs!=null)
					curs.close();
			}else{
				if (curs!=null){
					localId=curs.getLong(curs.getColumnIndex("_id"));
					curs.close();
				}	
			}
			
			// A row found only through a cursor without a usable id still ends as an edit error.
			if (localId>0){
				int count=-1;
				// A zero count from edit is logged with the local id kept, unlike the -1 used when
				// no id was found.
				count=group.edit(localId, id, name, path, version, parent_id);
				if (count>0){
					dispatcher.addToDispatcherFinished("APP_EDIT_GROUP_INCOME", "grouptab", localId, id);
				} else {
					countError++;
					dispatcher.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_EDIT", "grouptab", localId, id);
				}
			}else{
				countError++;
				dispatcher.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_EDIT", "grouptab", -1, id);
			}	
		} else {

			// addIncome creates the row as an income group; a non-positive result is logged as an
			// add error and counted.
			localId=group.addIncome(name, path, id, version, parent_id);
			if (localId>0)
				dispatcher.addToDispatcherFinished("APP_ADD_GROUP_INCOME", "grouptab", localId, id);
			else{
				countError++;
				dispatcher.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_ADD", "grouptab", -1, id);
			}
		}
		
		// Children inherit this group's local id as their fallback parent.
		JSONObject subItemObject=null;
		try{subItemObject=(JSONObject) itemObject.get("childrens");}catch(Exception e){}
		if (subItemObject!=null) {
			JSONArray array = subItemObject.names();
			
			for(int j=0;j<array.length();j++){ 									
				Long id_group = array.getLong(j);
				// A child entry that is not a JSON object makes the cast throw, ending the walk in
				// loadAllFromSite's catch.
				JSONObject jsonRes =(JSONObject) subItemObject.get(String.valueOf(id_group));
				if (jsonRes!=null)
					if (group != null)
						parseIncomeGroups(id_group, jsonRes, group, dispatcher, localId);					
			}
		}
	}

	/**
	 * Posts a new account to ADD_ACCOUNT and returns the raw reply. idInMobile is the local row
	 * id. currencydefault is sent only when it holds non-blank text, and externalId only when
	 * non-null. With no reply it shows the connection dialog and returns "{}". That text parses as
	 * an empty JSON object, so callers find no success key and take their failure path.
	 */
	private String restAccountAdd(String idInMobile, String name_login,
			String name_password, String name, String description,
			String currencydefault, String externalId) {
		// A fresh parameter set per call, so no field leaks from one request into another.
		RequestParams params = new BasicRequestParams(); 
		
		try {
			// The login is encoded as UTF-8 and the bytes are reread as ISO-8859-1, one char per
			// byte, so a two-byte letter becomes two chars. A null login throws inside the try,
			// and the request then goes without a login field.
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		
		// The password is added unchanged, with no re-encoding, unlike the login.
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		try{
			// name and description sit in their own try blocks, so a failure while adding one
			// leaves only that field out.
			params.add(PARAMETR_NAME, name);
		}catch (Exception e) {}
		
		try{
			params.add(PARAMETR_DESCRIPTION, description);
		}catch (Exception e) {}
		
		// The local id goes out as id_in_mobile; loadAllFromSite later matches downloaded records
		// on it.
		params.add(PARAMETR_MOBILE_ID, idInMobile);
		
		// A null or blank currency leaves the field out rather than sending empty text.
		if (currencydefault!=null && currencydefault.trim().length()>0)
			params.add(PARAMETR_CURRENCY_DEFAULT, currencydefault);
		
		// The device id comes from the app-wide default preferences, under the key named by
		// R.string.pr_device_id; an unset key sends an empty value.
		SharedPreferences mpreference = PreferenceManager
				.getDefaultSharedPreferences(App.getMyAppContext());
		String mPhoneNumber = mpreference
				.getString(
						App.getMyAppContext()
								.getString(R.string.pr_device_id),
						"");
		Log.d(TAG, "mPhoneNumber = "+mPhoneNumber);
		params.add(PARAMETR_DEVICE_ID, mPhoneNumber);
		
		// A null server id means the account was never uploaded, so no external_id field is sent.
		if (externalId!=null)
			params.add(PARAMETR_EXTERNAL_ID, externalId);
		ServiceResponse resp = null;
		
		// Resting.post sends the form to URL plus the path on URL_PORT; a null result is treated
		// as a failed connection.
		resp = Resting.post(URL + ADD_ACCOUNT,URL_PORT,params);
		
		if (resp!=null){
			return resp.getResponseString();
		}else{
			// The dialog appears only for the first connection failure counted on App; later
			// failures just raise the count.
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		// Fallback reply for a failed connection: an empty JSON object, which callers parse
		// without error.
		return "{}";
	}
	
	/**
	 * Asks the server to delete an account identified by its local id and, when given, its server
	 * id. It returns the raw reply, or "{}" after the connection dialog. deleteAccount passes its
	 * version text in the externalId slot.
	 */
	private String restAccountDelete(String idInMobile,
			String name_login, String name_password, String externalId) {
		RequestParams params = new BasicRequestParams();
	
		// Same login re-encoding as the other builders.
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		// The local id is always sent, even when a server id is present.
		params.add(PARAMETR_MOBILE_ID, idInMobile);
		
		SharedPreferences mpreference = PreferenceManager
				.getDefaultSharedPreferences(App.getMyAppContext());
		String mPhoneNumber = mpreference
				.getString(
						App.getMyAppContext()
								.getString(R.string.pr_device_id),
						"");
		Log.d(TAG, "mPhoneNumber = "+mPhoneNumber);
		params.add(PARAMETR_DEVICE_ID, mPhoneNumber);
		
		if (externalId!=null)
			params.add(PARAMETR_EXTERNAL_ID, externalId);
		

		// Posted to URL plus DELETE_ACCOUNT on URL_PORT.
		ServiceResponse resp = Resting.post(URL + DELETE_ACCOUNT,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
	 
		
		// "{}" lets deleteAccount parse the failure like any reply with no delete key.
		return "{}";
	}
	
	/**
	 * Sends the edited account fields with the local version to EDIT_ACCOUNT. editAccount calls it
	 * only after restAccountGet has shown that the server copy is not newer.
	 */
	private String restAccountEdit(String idInMobile, String name_login,
			String name_password, String name, String description,
			String currencydefault, String version, String externalId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			// Same UTF-8 to ISO-8859-1 rereading of the login as in restAccountAdd.
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"),
					"ISO-8859-1"));
		} catch (Exception e) {
		}
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		try{
			params.add(PARAMETR_NAME, name);
		}catch (Exception e) {}
		
		try{
			params.add(PARAMETR_DESCRIPTION, description);
		}catch (Exception e) {}
		
		// The version stored in the local row, as text; editAccount builds it with String.valueOf.
		params.add(PARAMETR_VERSION, version);
		
		params.add(PARAMETR_MOBILE_ID, idInMobile);
		
		// As in the add call, an empty default currency is left out.
		if (currencydefault!=null && currencydefault.trim().length()>0)
			params.add(PARAMETR_CURRENCY_DEFAULT, currencydefault);
		
		SharedPreferences mpreference = PreferenceManager
				.getDefaultSharedPreferences(App.getMyAppContext());
		String mPhoneNumber = mpreference
				.getString(
						App.getMyAppContext()
								.getString(R.string.pr_device_id),
						"");
		Log.d(TAG, "mPhoneNumber = "+mPhoneNumber);
		params.add(PARAMETR_DEVICE_ID, mPhoneNumber);
		
		if (externalId!=null)
			params.add(PARAMETR_EXTERNAL_ID, externalId);
		
		// Posted to URL plus EDIT_ACCOUNT; the reply is read for edit_account_ok.
		ServiceResponse resp = Resting.post(URL + EDIT_ACCOUNT,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}
	
	/**
	 * Fetches the server copy of an account for editAccount's version check. The caller reads the
	 * version_ok object from the reply and compares its version with the local one.
	 */
	private String restAccountGet(String idInMobile, String name_login,
			String name_password, String externalId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"),
					"ISO-8859-1"));
		} catch (Exception e) {
		}
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		// The local id travels with the server id so the server has both references.
		params.add(PARAMETR_MOBILE_ID, idInMobile);
		
		SharedPreferences mpreference = PreferenceManager
				.getDefaultSharedPreferences(App.getMyAppContext());
		String mPhoneNumber = mpreference
				.getString(
						App.getMyAppContext()
								.getString(R.string.pr_device_id),
						"");
		Log.d(TAG, "mPhoneNumber = "+mPhoneNumber);
		params.add(PARAMETR_DEVICE_ID, mPhoneNumber);
		
		if (externalId!=null)
			params.add(PARAMETR_EXTERNAL_ID, externalId);
		
		// The reply text is returned unparsed; editAccount parses it.
		ServiceResponse resp = Resting.post(URL + GET_ACCOUNT,URL_PORT,params);
		
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}
	
	/**
	 * Requests every record changed since date for this device. date is either text formatted with
	 * df2 or the fixed first-run marker from loadAllFromSite. Unlike the other builders it takes
	 * the device id as an argument instead of reading preferences.
	 */
	private String restAccounts(String name_login, String name_password,
			String date, String deviceId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		// The since-date decides how much of the server data comes back in one reply.
		params.add(PARAMETR_NAME_DATE, date);
		
		params.add(PARAMETR_DEVICE_ID, deviceId);
		
		// The whole tree arrives in one reply, which loadAllFromSite parses in one pass.
		ServiceResponse resp = Resting.post(URL + ACCOUNT_GET_ALL,URL_PORT,params);
		
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		// An empty object here leaves loadAllFromSite nothing to parse.
		return "{}";
	}
	
	
	
	/**
	 * Posts a new budget to ADD_BUDGET with name, description, local id and optional server id;
	 * addBudget reads add_budget_ok from the reply.
	 */
	private String restBudgetAdd(String idInMobile, String name_login,
			String name_password, String name, String description, String externalId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		
		try{
			params.add(PARAMETR_NAME, name);
		}catch (Exception e) {}
		
		try{
			params.add(PARAMETR_DESCRIPTION, description);
		}catch (Exception e) {}
		
		// Local id of the budget row, so downloads can match it later.
		params.add(PARAMETR_MOBILE_ID, idInMobile);
		
		SharedPreferences mpreference = PreferenceManager
				.getDefaultSharedPreferences(App.getMyAppContext());
		String mPhoneNumber = mpreference
				.getString(
						App.getMyAppContext()
								.getString(R.string.pr_device_id),
						"");
		Log.d(TAG, "mPhoneNumber = "+mPhoneNumber);
		params.add(PARAMETR_DEVICE_ID, mPhoneNumber);
		
		if (externalId!=null)
			params.add(PARAMETR_EXTERNAL_ID, externalId);
		
		// Built from URL and ADD_BUDGET, like the account builders.
		ServiceResponse resp = Resting.post(URL + ADD_BUDGET,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
		
	}
	
	/**
	 * Posts a planned cost line of a budget. budgetId is the parent budget's server id, and sum
	 * and currency are already text. addBudgetCosts calls this only after that server id has been
	 * found.
	 */
	private String restBudgetCostsAdd(String idInMobile, String name_login,
			String name_password, String name, String description,
			String sum, String currency, String budgetId, String externalId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		
		try{
			params.add(PARAMETR_NAME, name);
		}catch (Exception e) {}
		
		try{
			params.add(PARAMETR_DESCRIPTION, description);
		}catch (Exception e) {}
		
		// sum arrives as String.valueOf of a double, so 1500 is sent as 1500.0.
		params.add(PARAMETR_SUM, sum);
		
		// Currency code text produced by Currency.getCode in the caller.
		params.add(PARAMETR_CURRENCY, currency);
		
		// Parent budget's server id, which the caller looked up through the local budget_id
		// column.
		params.add(PARAMETR_BUDGET_ID, budgetId);
		
		params.add(PARAMETR_MOBILE_ID, idInMobile);
		
		SharedPreferences mpreference = PreferenceManager
				.getDefaultSharedPreferences(App.getMyAppContext());
		String mPhoneNumber = mpreference
				.getString(
						App.getMyAppContext()
								.getString(R.string.pr_device_id),
						"");
		Log.d(TAG, "mPhoneNumber = "+mPhoneNumber);
		params.add(PARAMETR_DEVICE_ID, mPhoneNumber);
		
		if (externalId!=null)
			params.add(PARAMETR_EXTERNAL_ID, externalId);
		
		// Posted to URL plus ADD_BUDGET_COSTS on URL_PORT.
		ServiceResponse resp = Resting.post(URL + ADD_BUDGET_COSTS,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}
	
	/**
	 * Deletes a planned cost line on the server; deleteBudgetCosts passes its version text as
	 * externalId.
	 */
	private String restBudgetCostsDelete(String idInMobile,
			String name_login, String name_password, String externalId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		
		// The local id is sent whether or not a server id is present.
		params.add(PARAMETR_MOBILE_ID, idInMobile);
		
		SharedPreferences mpreference = PreferenceManager
				.getDefaultSharedPreferences(App.getMyAppContext());
		String mPhoneNumber = mpreference
				.getString(
						App.getMyAppContext()
								.getString(R.string.pr_device_id),
						"");
		Log.d(TAG, "mPhoneNumber = "+mPhoneNumber);
		params.add(PARAMETR_DEVICE_ID, mPhoneNumber);
		
		if (externalId!=null)
			params.add(PARAMETR_EXTERNAL_ID, externalId);
		
		
		// Same URL and port as the other budget-costs builders.
		ServiceResponse resp = Resting.post(URL + DELETE_BUDGET_COSTS,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}
	
	/**
	 * Sends name, description, currency, sum, local id, optional server id and device id for a
	 * planned cost line. editBudgetCosts calls it after the version check.
	 */
	private String restBudgetCostsEdit(String idInMobile,
			String name_login, String name_password, String name,
			String description, String sum, String currency, String externalId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		
		try{
			params.add(PARAMETR_NAME, name);
		}catch (Exception e) {}
		
		try{
			params.add(PARAMETR_DESCRIPTION, description);
		}catch (Exception e) {}
		
		// Currency and sum are sent in text form, as prepared by the caller.
		params.add(PARAMETR_CURRENCY, currency);
		
		params.add(PARAMETR_SUM, sum);
		
		
		// Local id of the line, always sent.
		params.add(PARAMETR_MOBILE_ID, idInMobile);
		
		// Here external_id is added before the device id; only the field order differs from the
		// add call.
		if (externalId!=null)
			params.add(PARAMETR_EXTERNAL_ID, externalId);
		
		SharedPreferences mpreference = PreferenceManager
				.getDefaultSharedPreferences(App.getMyAppContext());
		String mPhoneNumber = mpreference
				.getString(
						App.getMyAppContext()
								.getString(R.string.pr_device_id),
						"");
		Log.d(TAG, "mPhoneNumber = "+mPhoneNumber);
		params.add(PARAMETR_DEVICE_ID, mPhoneNumber);
		
		// Posted to URL plus EDIT_BUDGET_COSTS.
		ServiceResponse resp = Resting.post(URL + EDIT_BUDGET_COSTS,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}
	
	/**
	 * Fetches the server copy of a planned cost line for the version check. name is sent too,
	 * inside a try as in the add calls.
	 */
	private String restBudgetCostsGet(String idInMobile, String name_login,
			String name_password, String name, String externalId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		
		// The name travels with the ids in the fetch request.
		try{
			params.add(PARAMETR_NAME, name);
		}catch (Exception e) {}
		
		
		params.add(PARAMETR_MOBILE_ID, idInMobile);
		
		SharedPreferences mpreference = PreferenceManager
				.getDefaultSharedPreferences(App.getMyAppContext());
		String mPhoneNumber = mpreference
				.getString(
						App.getMyAppContext()
								.getString(R.string.pr_device_id),
						"");
		Log.d(TAG, "mPhoneNumber = "+mPhoneNumber);
		params.add(PARAMETR_DEVICE_ID, mPhoneNumber);
		
		if (externalId!=null)
			params.add(PARAMETR_EXTERNAL_ID, externalId);
		
		// The reply is read by editBudgetCosts for a version_ok object.
		ServiceResponse resp = Resting.post(URL + GET_BUDGET_COSTS,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}


	/**
	 * Edit request for a budget, posted to a fixed address on port 443 rather than built from URL
	 * and URL_PORT. Its literal field names match the PARAMETR constants.
	 */
	private String restBudgetEdit(String id_in_mobile, String login, String password,
			String name, String description, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			// Same login rereading as every other builder.
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
	
		try {
			params.add("name",name);
		} catch (Exception e){}
			
		try {	
			params.add("description",description);
		} catch (Exception e){}

		// Local id of the budget row.
		params.add("id_in_mobile",id_in_mobile);

		// The server id is left out when null, so a never-uploaded budget sends only its local id.
		if (externalId != null)
			params.add("external_id", externalId);
		
		// Device id read inline from the default preferences, with empty text when unset.
		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		String url = "https://api.example/rest/budget/edit";

		// The port is written as 443 here, matching URL_PORT.
		ServiceResponse response = Resting.post(url, 443, params);
		// A null reply means no connection; the dialog is shown and "{}" returned.
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";
		}
	}	
	
	/**
	 * Delete request for a budget. It returns the raw reply, or "{}" after showing the connection
	 * dialog.
	 */
	private String restBudgetDelete(String id_in_mobile, String login, String password, 
			String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);

		// Local id of the budget to delete.
		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);			

		// deleteBudget passes its version text in this slot, so that value is what arrives as
		// external_id.
		if (externalId != null)
			params.add("external_id", externalId);
		
		String url = "https://api.example/rest/budget/delete";
	
		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";
		}
	}	
	
	/**
	 * Fetches the server copy of a budget for editBudget's version check.
	 */
	private String restBudgetGet(String id_in_mobile, String login, String password,
			String name, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
	
		// The name is added inside a try, like the other optional text fields.
		try {	
			params.add("name",name);
		} catch (Exception e){}

		params.add("id_in_mobile",id_in_mobile);
		
		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);		

		if (externalId != null)
			params.add("external_id", externalId);
		
		// Fixed address rather than URL plus GET_BUDGET.
		String url = "https://api.example/rest/budget/get";

		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";
		}		
	}	

	/**
	 * Posts a planned income line of a budget. budget_id must already be the parent budget's
	 * server id, which addBudgetIncome resolves before calling.
	 */
	private String restBudgetIncomeAdd(String id_in_mobile, String login, String password, 
			String name, String description, String sum, String currency,
			String budget_id, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		try {
			params.add("name",name);
		} catch (Exception e){}
			
		try {	
			params.add("description",description);
		} catch (Exception e){}

		// Sum as text from String.valueOf of a double.
		params.add("sum",sum);	

		// Currency code from Currency.getCode in the caller.
		params.add("currency",currency);
		
		// Parent budget's server id.
		params.add("budget_id",budget_id);
		
		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);			
	

		if (externalId != null)
			params.add("external_id", externalId);
		
		// Fixed address for the budget income add call.
		String url = "https://api.example/rest/budgetincome/add";
	
		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}	
	
	/**
	 * Deletes a planned income line on the server; deleteBudgetIncome passes its version text as
	 * externalId.
	 */
	private String restBudgetIncomeDelete(String id_in_mobile, String login,
			String password, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		// Local id of the line, always sent.
		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	

		if (externalId != null)
			params.add("external_id", externalId);
		
		// Fixed address for the budget income delete call.
		String url = "https://api.example/rest/budgetincome/delete";
	
		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}	
	
	/**
	 * Sends edited name, description, currency and sum for a planned income line, after
	 * editBudgetIncome's version check.
	 */
	private String restBudgetIncomeEdit(String id_in_mobile, String login, String password, 
			String name, String description, String sum, String currency, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		try {
			params.add("name",name);
		} catch (Exception e){}
			
		try {	
			params.add("description",description);
		} catch (Exception e){}

		// Currency before sum, the reverse of the add call; only the field order differs.
		params.add("currency", currency);
		
		params.add("sum", sum);
		
		params.add("id_in_mobile",id_in_mobile);

		// Server id of the line, sent when known.
		if (externalId != null)
			params.add("external_id", externalId);
		
		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		// Fixed address for the budget income edit call.
		String url = "https://api.example/rest/budgetincome/edit";
	
		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}	
	
	/**
	 * Fetches the server copy of a planned income line for the version check in editBudgetIncome.
	 */
	private String restBudgetIncomeGet(String id_in_mobile, String login, String password, 
			String name, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
	
		try {	
			params.add("name",name);
		} catch (Exception e){}

		params.add("id_in_mobile",id_in_mobile);
		
		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	

		
		if (externalId != null)
			params.add("external_id", externalId);
		
		// Fixed address for the budget income get call.
		String url = "https://api.example/rest/budgetincome/get";

		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}	
	
	/**
	 * Posts a balance correction. sum, stype and currency arrive as text, date as stored locally,
	 * and accountId as the account's server id.
	 */
	private String restCorrectionAdd(String id_in_mobile, String login, String password, 
			String sum, String stype, String currency, String date, String accountId, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		// Currency code text from the caller's Currency.getCode.
		params.add("currency", currency);
		
		params.add("sum", sum);
		
		// stype is the correction type integer turned into text by addCorrection.
		params.add("stype", stype);
		
		// The date text read from the local row is sent unchanged.
		params.add("date", date);
		
		// Server id of the account the correction belongs to.
		params.add("account_id",accountId);
		
		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		if (externalId != null)
			params.add("external_id", externalId);
		
		// Fixed address for the correction add call.
		String url = "https://api.example/rest/correction/add";

		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}	
	
	/**
	 * Deletes a correction on the server; deleteCorrection passes its version text as externalId.
	 */
	private String restCorrectionDelete(String id_in_mobile, String login,
			String password, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		if (externalId != null)
			params.add("external_id", externalId);

		// Fixed address for the correction delete call.
		String url = "https://api.example/rest/correction/delete";
	
		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}		
	
	/**
	 * Posts a new cost. groupId, accountId, budgetId_ and unplannedBudgetId_ are server ids
	 * already resolved by addCosts. The reply is logged at debug level before being returned.
	 */
	private String restCostsAdd(String id_in_mobile, String login, String password, 
			String name, String description, String sum, String currency, 
			String date, String groupId, String accountId, 
			String budgetId_, String unplannedBudgetId_,
			String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		try {
			params.add("name",name);
		} catch (Exception e){}
			
		try {	
			params.add("description",description);
		} catch (Exception e){}
		
		params.add("currency", currency);
		
		params.add("sum", sum);
		
		// Date text as stored locally.
		params.add("date", date);
		
		// Account server id; addCosts returns before calling when it is unknown.
		params.add("account_id",accountId);
		
		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		// A missing or blank group is sent as the literal text "null" rather than left out, so the
		// server always gets a group_id field.
		if (groupId != null && !groupId.trim().equals(""))
			params.add("group_id",groupId);
		else
			params.add("group_id",  "null");
		
		// Server id of the cost itself, present only after an earlier upload.
		if (externalId != null)
			params.add("external_id", externalId);

		// budget_id and unplanned_budget_id are sent only when resolved, and the caller resolves
		// at most one of them.
		if (budgetId_ != null)
			params.add("budget_id", budgetId_);

		if (unplannedBudgetId_ != null)
			params.add("unplanned_budget_id", unplannedBudgetId_);

		// Fixed address for the costs add call.
		String url = "https://api.example/rest/costs/add";

		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			// The reply text is logged before it is returned.
			Log.d("Sync2", "restCostsAdd; response=" + response.getResponseString());
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";		
		}
	}	
	
	/**
	 * Deletes a cost on the server by local id and, when given, server id; deleteCosts passes its
	 * version text as externalId.
	 */
	private String restCostsDelete(String id_in_mobile, String login,
			String password, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
	
		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		if (externalId != null)
			params.add("external_id", externalId);

		// Fixed address for the costs delete call.
		String url = "https://api.example/rest/costs/delete";
	
		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}	
	
	/**
	 * Sends a cost's edited fields. editCosts calls it after confirming that the server version is
	 * not newer, with every linked id already swapped for a server id.
	 */
	private String restCostsEdit(String id_in_mobile, String login, String password, 
			String name, String description, String sum, String currency, String date,
			String groupId, String accountId, String budgetId_, String unplannedBudgetId_,
			String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		try {
			params.add("name",name);
		} catch (Exception e){}
			
		try {	
			params.add("description",description);
		} catch (Exception e){}

		params.add("currency", currency);
		
		params.add("sum",sum);
		
		params.add("date", date);
		
		params.add("account_id",accountId);
		
		// Local id, always sent.
		params.add("id_in_mobile",id_in_mobile);

		if (externalId != null)
			params.add("external_id", externalId);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);
		
		// The same "null" text for a missing group as in restCostsAdd.
		if (groupId != null && !groupId.trim().equals(""))
			params.add("group_id",groupId);
		else
			params.add("group_id",  "null");			
		
		// Budget links go only when resolved, so an edit that drops a budget link sends neither
		// field.
		if (budgetId_ != null)
			params.add("budget_id", budgetId_);

		if (unplannedBudgetId_ != null)
			params.add("unplanned_budget_id", unplannedBudgetId_);

		// Fixed address for the costs edit call.
		String url = "https://api.example/rest/costs/edit";

		
		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}
	
	/**
	 * Fetches the server copy of a cost for editCosts' version check.
	 */
	private String restCostsGet(String id_in_mobile, String login, String password,
			String name, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
	
		try {	
			params.add("name",name);
		} catch (Exception e){}

		params.add("id_in_mobile",id_in_mobile);
		
		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	

		if (externalId != null)
			params.add("external_id", externalId);
		
		// Fixed address for the costs get call.
		String url = "https://api.example/rest/costs/get";

		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}		
	
	/**
	 * Posts a new costs group. parentId is the parent group's server id and is left out when null,
	 * as for a group whose parent has no server id yet.
	 */
	private String restGroupCostsAdd(String id_in_mobile, String login, String password, 
			String name, String parentId, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		try {
			params.add("name",name);
		} catch (Exception e){}

		// Local id of the group row.
		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	

		// Only a known parent server id is sent.
		if (parentId != null)
			params.add("parent_id", parentId);
		
		// Server id of the group itself, when it already has one.
		if (externalId != null)
			params.add("external_id", externalId);
		
		// Fixed address for the costs group add call.
		String url = "https://api.example/rest/group/costs/add";

		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}	
	
	/**
	 * Deletes a costs group on the server; deleteGroupCosts passes its version text as externalId.
	 */
	private String restGroupCostsDelete(String id_in_mobile, String login,
			String password, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);

		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);

		if (externalId != null)
			params.add("external_id", externalId);
		
		// Fixed address for the costs group delete call.
		String url = "https://api.example/rest/group/costs/delete";
	
		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}	
	
	/**
	 * Edits a costs group. version is the local version text and parentId the parent's server id,
	 * sent only when known.
	 */
	private String restGroupCostsEdit(String id_in_mobile, String login, String password, 
			String name, String version, String externalId, String parentId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		try {
			params.add("name",name);
		} catch (Exception e){}
			
		// The local version is sent with the edit.
		params.add("version", version);
		
		params.add("id_in_mobile",id_in_mobile);
		
		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		// A parent without a server id leaves the field out.
		if (parentId != null)
			params.add("parent_id", parentId);
		
		if (externalId != null)
			params.add("external_id", externalId);
		
		// Fixed address for the costs group edit call.
		String url = "https://api.example/rest/group/costs/edit";

		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}
	
	/**
	 * Fetches the server copy of a costs group for editGroupCosts' version check.
	 */
	private String restGroupCostsGet(String id_in_mobile, String login, String password,
			String name, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
	
		try {	
			params.add("name",name);
		} catch (Exception e){}

		params.add("id_in_mobile",id_in_mobile);
		
		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	

		if (externalId != null)
			params.add("external_id", externalId);
		
		// Fixed address for the costs group get call.
		String url = "https://api.example/rest/group/costs/get";

		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}
	
	/**
	 * Posts a new income group, with the parent's server id when known.
	 */
	private String restGroupIncomeAdd(String id_in_mobile, String login, String password, 
			String name, String parentId, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		try {
			params.add("name",name);
		} catch (Exception e){}

		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		// The parent is sent only when its server id is known.
		if (parentId != null)
			params.add("parent_id", parentId);
		
		if (externalId != null)
			params.add("external_id", externalId);
		
		// Fixed address for the income group add call.
		String url = "https://api.example/rest/group/income/add";

		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}	
	
	/**
	 * Deletes an income group on the server; deleteGroupIncome passes its version text as
	 * externalId.
	 */
	private String restGroupIncomeDelete(String id_in_mobile, String login,
			String password, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		if (externalId != null)
			params.add("external_id", externalId);

		// Fixed address for the income group delete call.
		String url = "https://api.example/rest/group/income/delete";
	
		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}	
	
	/**
	 * Edits an income group with the local version text and the parent's server id, when known.
	 */
	private String restGroupIncomeEdit(String id_in_mobile, String login, String password, 
			String name, String version, String externalId, String parentId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		try {
			params.add("name",name);
		} catch (Exception e){}
			
		// Local version, sent as given.
		params.add("version", version);

		params.add("id_in_mobile",id_in_mobile);
		
		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		// A parent without a server id leaves the field out.
		if (parentId != null)
			params.add("parent_id", parentId);
		
		if (externalId != null)
			params.add("external_id", externalId);
		
		// Fixed address for the income group edit call.
		String url = "https://api.example/rest/group/income/edit";

		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}	


	/**
	 * Rest методы
	 * Возвращается JSON структура
	 **/
	private String restGroupIncomeGet(String id_in_mobile, String login,
			String password, String name, String external_id) {
		// ret starts as "{}", so a missing reply falls through to it after the connection dialog.
		String ret = "{}";
		RequestParams p = new BasicRequestParams();
		try {
			p.add("login", new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception ex) {
		}
		p.add("password", password);
		try {
			p.add("name", name);
		} catch (Exception ex) {
		}
		p.add("id_in_mobile", id_in_mobile);
		// IfMobile is always true, so the device id is always added; the flag only wraps the
		// preference lookup.
		boolean IfMobile = true;
		if (IfMobile) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(App.getMyAppContext());
			String pr_username = App.getMyAppContext().getString(
					R.string.pr_device_id);
			// The variable named pr_username holds the preference key for the device id; the value
			// read under it is what gets sent.
			String mPhoneNumber = pref.getString(pr_username, "");
			Log.d("Sync2", "mPhoneNumber = " + mPhoneNumber);
			p.add("device_id", mPhoneNumber);

		}
		// The server id goes only when non-null.
		if (external_id != null)
			p.add("external_id", external_id);
		ServiceResponse serviceResponse = null;
		// Fixed address for the income group get call.
		serviceResponse = Resting.post("https://sync-service.example/rest/group/income/get", 443, p);
		if (serviceResponse != null) {
			ret = serviceResponse.getResponseString();
		} else {
			showMessageConnectToas(context
					.getString(R.string.sync_failed_connect));
		}
		// Either the reply text or the "{}" fallback.
		return ret;
	}

	/**
	 * Posts a new income with every link already a server id. It has the same shape as
	 * restCostsAdd: group_id is sent as "null" when blank, and the budget links only when
	 * resolved.
	 */
	private String restIncomeAdd(String id_in_mobile, String login,
			String password, String name, String description, String sum,
			String currency, String date, String group_id, String account_id, String budget_id, String unplanned_budget_id,
			String external_id) {
		String ret = "{}";
		RequestParams p = new BasicRequestParams();
		try {
			p.add("login", new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception ex) {
		}
		p.add("password", password);
		try {
			p.add("name", name);
		} catch (Exception ex) {
		}
		try {
			p.add("description", description);
		} catch (Exception ex) {
		}
		// Currency, sum, date and account are always added, in that order.
		p.add("currency", currency);
		p.add("sum", sum);
		p.add("date", date);
		p.add("account_id", account_id);
		p.add("id_in_mobile", id_in_mobile);
		boolean IfMobile = true;
		if (IfMobile) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(App.getMyAppContext());
			String pr_username = App.getMyAppContext().getString(
					R.string.pr_device_id);
			String mPhoneNumber = pref.getString(pr_username, "");
			Log.d("Sync2", "mPhoneNumber = " + mPhoneNumber);
			p.add("device_id", mPhoneNumber);
		}
		// Blank group becomes the text "null", as for costs.
		if (group_id != null && !group_id.trim().equals(""))
			p.add("group_id", group_id);
		else
			p.add("group_id", "null");
		if (external_id != null)
			p.add("external_id", external_id);
        // Budget links are optional and mutually exclusive, as resolved by addIncome.
        if (budget_id != null)
            p.add("budget_id", budget_id);
        if (unplanned_budget_id != null)
            p.add("unplanned_budget_id", unplanned_budget_id);
		ServiceResponse serviceResponse = null;
		// Fixed address for the income add call.
		serviceResponse = Resting.post("https://sync-service.example/rest/income/add", 443, p);
		if (serviceResponse != null) {
			ret = serviceResponse.getResponseString();
		} else {
			showMessageConnectToas(context
					.getString(R.string.sync_failed_connect));
		}
		return ret;
	}

	/**
	 * Deletes an income on the server; deleteIncome passes its version text as external_id.
	 */
	private String restIncomeDelete(String id_in_mobile, String login,
			String password, String external_id) {
		String ret = "{}";
		RequestParams p = new BasicRequestParams();
		try {
			p.add("login", new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception ex) {
		}
		p.add("password", password);
		p.add("id_in_mobile", id_in_mobile);
		boolean IfMobile = true;
		if (IfMobile) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(App.getMyAppContext());
			String pr_username = App.getMyAppContext().getString(
					R.string.pr_device_id);
			String mPhoneNumber = pref.getString(pr_username, "");
			Log.d("Sync2", "mPhoneNumber = " + mPhoneNumber);
			p.add("device_id", mPhoneNumber);
		}
		if (external_id != null)
			p.add("external_id", external_id);
		ServiceResponse serviceResponse = null;
		// Fixed address for the income delete call.
		serviceResponse = Resting.post("https://sync-service.example/rest/income/delete", 443, p);
		if (serviceResponse != null) {
			ret = serviceResponse.getResponseString();
		} else {
			showMessageConnectToas(context
					.getString(R.string.sync_failed_connect));
		}
		return ret;
	}

	/**
	 * Income edit request with every link as a server id. external_id is added before device_id
	 * here, which changes only the field order.
	 */
	private String restIncomeEdit(String id_in_mobile, String login,
			String password, String name, String description, String sum,
			String currency, String date, String group_id, String account_id, String budget_id, String unplanned_budget_id,
			String external_id) {
		String ret = "{}";
		RequestParams p = new BasicRequestParams();
		try {
			p.add("login", new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception ex) {
		}
		p.add("password", password);
		try {
			p.add("name", name);
		} catch (Exception ex) {
		}
		try {
			p.add("description", description);
		} catch (Exception ex) {
		}
		p.add("currency", currency);
		p.add("sum", sum);
		p.add("date", date);
		p.add("account_id", account_id);
		p.add("id_in_mobile", id_in_mobile);
		// Server id of the income, sent when known.
		if (external_id != null)
			p.add("external_id", external_id);
		boolean IfMobile = true;
		if (IfMobile) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(App.getMyAppContext());
			String pr_username = App.getMyAppContext().getString(
					R.string.pr_device_id);
			String mPhoneNumber = pref.getString(pr_username, "");
			Log.d("Sync2", "mPhoneNumber = " + mPhoneNumber);
			p.add("device_id", mPhoneNumber);
		}
		// Blank group again goes as the text "null".
		if (group_id != null && !group_id.trim().equals(""))
			p.add("group_id", group_id);
		else
			p.add("group_id", "null");
        if (budget_id != null)
            p.add("budget_id", budget_id);
        if (unplanned_budget_id != null)
            p.add("unplanned_budget_id", unplanned_budget_id);
		ServiceResponse serviceResponse = null;
		// Fixed address for the income edit call.
		serviceResponse = Resting.post("https://sync-service.example/rest/income/edit", 443, p);
		if (serviceResponse != null) {
			ret = serviceResponse.getResponseString();
		} else {
			showMessageConnectToas(context
					.getString(R.string.sync_failed_connect));
		}
		return ret;
	}

	/**
	 * Fetches the server copy of an income for editIncome's version check.
	 */
	private String restIncomeGet(String id_in_mobile, String login,
			String password, String name, String external_id) {
		String ret = "{}";
		RequestParams p = new BasicRequestParams();
		try {
			p.add("login", new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception ex) {
		}
		p.add("password", password);
		try {
			p.add("name", name);
		} catch (Exception ex) {
		}
		p.add("id_in_mobile", id_in_mobile);
		boolean IfMobile = true;
		if (IfMobile) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(App.getMyAppContext());
			String pr_username = App.getMyAppContext().getString(
					R.string.pr_device_id);
			String mPhoneNumber = pref.getString(pr_username, "");
			Log.d("Sync2", "mPhoneNumber = " + mPhoneNumber);
			p.add("device_id", mPhoneNumber);
		}
		if (external_id != null)
			p.add("external_id", external_id);
		ServiceResponse serviceResponse = null;

		// Fixed address for the income get call.
		serviceResponse = Resting.post("https://sync-service.example/rest/income/get", 443, p);
		if (serviceResponse != null) {
			ret = serviceResponse.getResponseString();
		} else {
			showMessageConnectToas(context
					.getString(R.string.sync_failed_connect));
		}
		return ret;
	}

	/**
	 * Sends the default currency and default account to the settings endpoint. Each goes only when
	 * non-blank, so an account without a server id leaves accountdefault out.
	 */
	private String restSettingsEdit(String login, String password,
			String currency_default, String account_default) {
		String ret = "{}";
		RequestParams p = new BasicRequestParams();
		try {
			p.add("login", new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception ex) {
		}
		p.add("password", password);
		// editSettings passes a currency read from preferences, with a fallback value when unset.
		if (currency_default != null && currency_default.trim().length() > 0)
			p.add("currencydefault", currency_default);
		// account_default is the default account's server id, or empty text when the account row
		// was not found.
		if (account_default != null && account_default.trim().length() > 0)
			p.add("accountdefault", account_default);
		boolean IfMobile = true;
		if (IfMobile) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(App.getMyAppContext());
			String pr_username = App.getMyAppContext().getString(
					R.string.pr_device_id);
			String mPhoneNumber = pref.getString(pr_username, "");
			Log.d("Sync2", "mPhoneNumber = " + mPhoneNumber);
			p.add("device_id", mPhoneNumber);
		}
		ServiceResponse serviceResponse = null;
		// Fixed address for the settings edit call.
		serviceResponse = Resting.post("https://sync-service.example/rest/settings/edit", 443, p);
		if (serviceResponse != null) {
			ret = serviceResponse.getResponseString();
		} else {
			showMessageConnectToas(context
					.getString(R.string.sync_failed_connect));
		}
		return ret;
	}

	/**
	 * Posts a new transfer; account_fromid and account_toid are the two accounts' server ids, both
	 * required by addTransfer before calling.
	 */
	private String restTransferAdd(String id_in_mobile, String login,
			String password, String name, String description, String sum,
			String currency, String date, String account_fromid,
			String account_toid, String external_id) {
		String ret = "{}";
		RequestParams p = new BasicRequestParams();
		try {
			p.add("login", new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception ex) {
		}
		p.add("password", password);
		try {
			p.add("name", name);
		} catch (Exception ex) {
		}
		try {
			p.add("description", description);
		} catch (Exception ex) {
		}
		p.add("currency", currency);
		p.add("sum", sum);
		p.add("date", date);
		// Source account first, then target account.
		p.add("account_from_id", account_fromid);
		p.add("account_to_id", account_toid);
		p.add("id_in_mobile", id_in_mobile);
		boolean IfMobile = true;
		if (IfMobile) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(App.getMyAppContext());
			String pr_username = App.getMyAppContext().getString(
					R.string.pr_device_id);
			String mPhoneNumber = pref.getString(pr_username, "");
			Log.d("Sync2", "mPhoneNumber = " + mPhoneNumber);
			p.add("device_id", mPhoneNumber);
		}
		if (external_id != null)
			p.add("external_id", external_id);
		ServiceResponse serviceResponse = null;
		// Fixed address for the transfer add call.
		serviceResponse = Resting.post("https://sync-service.example/rest/transfer/add", 443, p);
		if (serviceResponse != null) {
			ret = serviceResponse.getResponseString();
		} else {
			showMessageConnectToas(context
					.getString(R.string.sync_failed_connect));
		}
		return ret;
	}

	/**
	 * Deletes a transfer on the server; deleteTransfer passes its version text as external_id.
	 */
	private String restTransferDelete(String id_in_mobile, String login,
			String password, String external_id) {
		String ret = "{}";
		RequestParams p = new BasicRequestParams();
		try {
			p.add("login", new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception ex) {
		}
		p.add("password", password);
		p.add("id_in_mobile", id_in_mobile);
		boolean IfMobile = true;
		if (IfMobile) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(App.getMyAppContext());
			String pr_username = App.getMyAppContext().getString(
					R.string.pr_device_id);
			String mPhoneNumber = pref.getString(pr_username, "");
			Log.d("Sync2", "mPhoneNumber = " + mPhoneNumber);
			p.add("device_id", mPhoneNumber);
		}
		if (external_id != null)
			p.add("external_id", external_id);
		ServiceResponse serviceResponse = null;
		// Fixed address for the transfer delete call.
		serviceResponse = Resting.post("https://sync-service.example/rest/transfer/delete", 443, p);
		if (serviceResponse != null) {
			ret = serviceResponse.getResponseString();
		} else {
			showMessageConnectToas(context
					.getString(R.string.sync_failed_connect));
		}
		return ret;
	}

	/**
	 * Transfer edit request, with both accounts as server ids.
	 */
	private String restTransferEdit(String id_in_mobile, String login,
			String password, String name, String description, String sum,
			String currency, String date, String account_fromid,
			String account_toid, String external_id) {
		String ret = "{}";
		RequestParams p = new BasicRequestParams();
		try {
			p.add("login", new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception ex) {
		}
		p.add("password", password);
		try {
			p.add("name", name);
		} catch (Exception ex) {
		}
		try {
			p.add("description", description);
		} catch (Exception ex) {
		}
		p.add("currency", currency);
		p.add("sum", sum);
		p.add("date", date);
		p.add("account_from_id", account_fromid);
		p.add("account_to_id", account_toid);
		p.add("id_in_mobile", id_in_mobile);
		// Server id of the transfer, sent when known.
		if (external_id != null)
			p.add("external_id", external_id);
		boolean IfMobile = true;
		if (IfMobile) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(App.getMyAppContext());
			String pr_username = App.getMyAppContext().getString(
					R.string.pr_device_id);
			String mPhoneNumber = pref.getString(pr_username, "");
			Log.d("Sync2", "mPhoneNumber = " + mPhoneNumber);
			p.add("device_id", mPhoneNumber);
		}
		ServiceResponse serviceResponse = null;
		// Fixed address for the transfer edit call.
		serviceResponse = Resting.post("https://sync-service.example/rest/transfer/edit", 443, p);
		if (serviceResponse != null) {
			ret = serviceResponse.getResponseString();
		} else {
			showMessageConnectToas(context
					.getString(R.string.sync_failed_connect));
		}
		return ret;
	}

	/**
	 * Fetches the server copy of a transfer for editTransfer's version check.
	 */
	private String restTransferGet(String id_in_mobile, String login,
			String password, String name, String external_id) {
		String ret = "{}";
		RequestParams p = new BasicRequestParams();
		try {
			p.add("login", new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception ex) {
		}
		p.add("password", password);
		try {
			p.add("name", name);
		} catch (Exception ex) {
		}
		p.add("id_in_mobile", id_in_mobile);
		boolean IfMobile = true;
		if (IfMobile) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(App.getMyAppContext());
			String pr_username = App.getMyAppContext().getString(
					R.string.pr_device_id);
			String mPhoneNumber = pref.getString(pr_username, "");
			Log.d("Sync2", "mPhoneNumber = " + mPhoneNumber);
			p.add("device_id", mPhoneNumber);
		}
		// Added with no null check, unlike the other builders.
		p.add("external_id", external_id);
		ServiceResponse serviceResponse = null;
		// Fixed address for the transfer get call.
		serviceResponse = Resting.post("https://sync-service.example/rest/transfer/get", 443, p);
		if (serviceResponse != null) {
			ret = serviceResponse.getResponseString();
		} else {
			showMessageConnectToas(context
					.getString(R.string.sync_failed_connect));
		}
		return ret;
	}

	/**
	 * Broadcasts countRes over jsonJcountRes: 25 of 200 steps gives 25*10000/200 = 1250, that is
	 * 12.5%. Nothing is sent until both counters are positive. countRes is a long, so the
	 * multiplication runs in long before the division and keeps the two decimal places that
	 * dividing first would drop.
	 */
	private void sendPercent() {
		if (jsonJcountRes > 0 && countRes > 0) {
			// progress in hundredths of a percent
			int percent = (int) ((countRes * 10000) / jsonJcountRes);
			// Same action text as LOAD_SYNC.
			Intent intent = new Intent("org.zalbezo.android.sync.LOAD_SYNC");
			// The value goes in as an int extra named percent; at the last step it reaches 10000.
			intent.putExtra("percent", percent);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Shows a server error object in a dialog, only while App's error count is 1 after this call's
	 * increment; later calls just raise the count. Each key becomes one line of text. Key 403
	 * shows the login-failed text, 500 the generic error text, and any other key is written as
	 * key: value.
	 */
	private void showError(JSONObject jsonObject) {
		App app = (App) context.getApplicationContext();
		if (app != null) {
			// The count lives on App, so it is shared by every Sync2 instance in the process.
			app.setCountError(app.getCountError() + 1);
		}
		// Any call after the first counted error returns here without a dialog.
		if (app.getCountError() > 1) {
			return;
		}
		try {
			// names returns null for an object with no keys, which skips the dialog below.
			JSONArray names = jsonObject.names();
			StringBuffer sb = new StringBuffer();
			if (names != null) {
				for (int j = 0; j < names.length(); j++) {
					if (j > 0) {
						sb.append("\n");
					}
					String varname = names.getString(j);
					String value = jsonObject.getString(varname);
					// Comparison is case-insensitive; the value is read before the check, even for
					// the 403 and 500 keys.
					if (varname.equalsIgnoreCase("403")) {
						sb.append(context.getString(R.string.login_failed));
					} else if (varname.equalsIgnoreCase("500")) {
						sb.append(context.getString(R.string.error));
					} else {
						sb.append(varname);
						sb.append(": ");
						sb.append(value);
					}
				}
				// The dialog starts only when the object had keys; an empty object shows nothing
				// but still counted above.
				Intent dialogIntent = new Intent(Intent.ACTION_MAIN);
				dialogIntent.setClass(context, VersionAlertDialog.class);
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The lines are joined with newlines, not HTML breaks.
				dialogIntent.putExtra("message", sb.toString());
				// The type extra is the same one used for connection failures.
				dialogIntent.putExtra("type", "TYPE_SYNC_INTERNET_ERROR");
				context.startActivity(dialogIntent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the same dialog type with a server message. Callers pass null when the reply had no
	 * message, and null shows nothing.
	 */
	private void showMessage(String message) {
		if (message != null) {
			Intent dialogIntent = new Intent(Intent.ACTION_MAIN);
			dialogIntent.setClass(context, VersionAlertDialog.class);
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialogIntent.putExtra("message", message);
			dialogIntent.putExtra("type", "TYPE_SYNC_INTERNET_ERROR");
			context.startActivity(dialogIntent);
		}
	}

	/**
	 * Uploads one local account and returns its new server id. It returns 0 when the row is
	 * missing, has no name, or the upload fails. On success the row gets the site id and version.
	 * On failure SynchDb gets a SYNCH_ACCOUNT_ERROR_ADD entry with the local id. Unlike the other
	 * add methods, it shows no server errors or messages.
	 */
	public long addAccount(Account a, long accountId, String login,
			String password) {
		// A null cursor means no local row, and the method returns 0 with nothing logged.
		Cursor c = a.selectOneField(accountId);
		// The dispatcher is built on the same database as the account helper, before the row is
		// read.
		SynchDb db = new SynchDb(context, a.getSQLiteDatabase());
		if (c != null) {
			try {
				String name = c.getString(c.getColumnIndex("name"));
				String description = c
						.getString(c.getColumnIndex("description"));
				String currency = c.getString(c
						.getColumnIndex("currencydefault"));
				String external_id = c.getString(c
						.getColumnIndex("external_id"));
				// Blank server ids become null, so the request omits external_id.
				if (external_id != null && external_id.trim().equalsIgnoreCase("")) {
					external_id = null;
				}
				c.close();
				// An unnamed row is skipped without a dispatcher entry.
				if (name != null && name.length() > 0) {
					String r = restAccountAdd(String.valueOf(accountId),
							login, password, name, description, currency,
							external_id);
					// The "{}" fallback parses to an object with no success key, so a failed
					// connection is logged like a rejection.
					JSONObject jObject = new JSONObject(r);
					JSONObject add_account_ok = null;
					// A missing add_account_ok key is swallowed and leaves the object null.
					try {
						add_account_ok = jObject
								.getJSONObject("add_account_ok");
					} catch (Exception ex) {
					}
					if (add_account_ok != null) {
						// The row is updated and site_id returned, whatever edit reports.
						long site_id = add_account_ok.getLong("site_id");
						long version = add_account_ok.getLong("version");
						a.edit(accountId, site_id, version);
						return site_id;
					} else {
						// -1L stands in the server-id slot because the upload produced none.
						db.addToDispatcherFinished(
								"SYNCH_ACCOUNT_ERROR_ADD",
								"account", accountId, -1L);

					}
				}

			} catch (Exception e) {
				// Parse or cursor errors are printed and logged with the same tag as a rejection.
				e.printStackTrace();
				db.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_ADD",
						"account", accountId, -1L);

			}
		}
		// 0 covers missing rows, unnamed rows and every failure.
		return 0;
	}

    /**
     * Uploads one local budget row and returns the server id once the local row holds it. It
     * returns -1 when the server accepted the budget but the local update changed no row. It
     * returns 0 for a missing row, a rejected or non-positive reply, or an exception. Each failure
     * except a missing row and an exception adds a SYNCH_BUDGET_ERROR_ADD entry.
     */
    public long addBudget(Budget b,long budgetId,String login,String password) {
        long site_id = 0;
        Log.i("-=zalbezo=-", "TYPE_SYNC_ADD_BUDGET");
        // selectOneField returns null for a missing row, ending the method with 0.
        Cursor c = b.selectOneField(budgetId);
        if (c != null) {
            try {
                String name = c.getString(c.getColumnIndex("name"));
                String description = c.getString(c
                        .getColumnIndex("description"));
                String external_id = c.getString(c
                        .getColumnIndex("external_id"));
                // A blank server id becomes null, so no external_id is sent.
                if (external_id != null && external_id.trim().equalsIgnoreCase("")) {
                    external_id = null;
                }
                c.close();

                // Unlike addAccount, an unnamed budget is still sent.
                String r = restBudgetAdd(String.valueOf(budgetId),
                        login, password, name, description,
                        external_id);
                // A failed connection yields "{}", which takes the rejection path below.
                JSONObject jObject = new JSONObject(r);
                JSONObject add_budget_ok = null;
                try {
                    add_budget_ok = jObject.getJSONObject("add_budget_ok");
                } catch (Exception ex) {
                }

                // The dispatcher is created after the request, on the budget helper's database.
                SynchDb db = new SynchDb(context, b.getSQLiteDatabase());
                if (add_budget_ok != null) {
                    site_id = add_budget_ok.getLong("site_id");
                    long version = add_budget_ok.getLong("version");
                    // Both ids must be positive; a reply with site_id 0 or version 0 counts as
                    // failure and falls through to the message check.
                    if (site_id > 0 && version>0) {
                        // edit stores the server id and version on the local row; its count
                        // decides between returning site_id and -1.
                        int editcount = b.edit(budgetId, site_id, version);
                        if (editcount>0) {
                            return site_id;
                        } else {
                            db.addToDispatcherFinished(
                                    "SYNCH_BUDGET_ERROR_ADD",
                                    "budget", budgetId, site_id);
                            // -1 tells the caller the server has the budget but the local row does
                            // not know it.
                            return -1;
                        }
                    } else {
                        // A reply with non-positive ids is logged with whatever site_id it held.
                        db.addToDispatcherFinished(
                                "SYNCH_BUDGET_ERROR_ADD",
                                "budget", budgetId, site_id);
                    }
                } else {
                    // Without add_budget_ok, the reply's error object, if any, goes to showError
                    // before the failure is logged.
                    JSONObject error = null;
                    try {
                        error = jObject.getJSONObject("error");
                    } catch (Exception ex) {
                    }
                    if (error != null) {
                        showError(error);
                    }

                    // Logged with -1L because no server id came back.
                    db.addToDispatcherFinished(
                            "SYNCH_BUDGET_ERROR_ADD",
                            "budget", budgetId, -1L);

                }
                // A server message is shown for both the invalid-success and the rejected case; a
                // real success returns before reaching here.
                String message = null;
                try {
                    message = jObject.getString("message");
                } catch (Exception ex) {
                }
                if (message != null) {
                    showMessage(message);
                }

            } catch (Exception e) {
                // Exceptions are only printed, with no dispatcher entry, and the method returns 0.
                e.printStackTrace();

            }
        }
        // 0 is also the result after a rejection.
        return 0;
    }

    //COSTS


    public long addBudgetCosts(Budget b,long budgetCostsId,String login,String password) {
        // Uploads one planned cost line of a budget. It returns the line's server id, -1 if the
        // local update failed after upload, or 0 otherwise. The parent budget must already have a
        // server id; without one, nothing is sent and nothing is logged.
        long site_id = 0;
        Log.i("-=zalbezo=-", "TYPE_SYNC_ADD_BUDGET_COSTS");
        // Reads the line from the budget cost details, not from the budget table.
        Cursor c = b.selectOneFieldDetailsCosts(budgetCostsId);
        if (c != null) {
            try {
                String name = c.getString(c.getColumnIndex("name"));
                String description = c.getString(c
                        .getColumnIndex("description"));
                double sum = c.getDouble(c
                        .getColumnIndex("sum"));
                String currencyCodeDb = c.getString(c.getColumnIndex("currency"));
                // If Currency.valueOf throws for the stored code, the catch below returns 0 with
                // no dispatcher entry.
                Currency currency = Currency.valueOf(currencyCodeDb);
                long budget_id = c.getLong(c
                        .getColumnIndex("budget_id"));
                String external_id = c.getString(c
                        .getColumnIndex("external_id"));
                if (external_id != null && external_id.trim().equalsIgnoreCase("")) {
                    external_id = null;
                }

                c.close();

                String budgetExternalId = null;
                // The parent budget is looked up by the line's local budget_id to get its server
                // id.
                Cursor cursorBudget = b.selectOneField(budget_id);
                if (cursorBudget != null) {
                    budgetExternalId = cursorBudget.getString(cursorBudget.getColumnIndex("external_id"));
                    cursorBudget.close();
                }

                // The parent's server id gates the whole upload.
                if (budgetExternalId != null) {

                    // Sum goes as String.valueOf of a double and currency as its code.
                    String r = restBudgetCostsAdd(String.valueOf(budgetCostsId),
                            login, password, name, description, String.valueOf(sum), currency.getCode(), budgetExternalId,
                            external_id);
                    JSONObject jObject = new JSONObject(r);
                    JSONObject add_budget_ok = null;
                    try {
                        // The reply variable keeps the name add_budget_ok but reads the
                        // add_budget_costs_ok key.
                        add_budget_ok = jObject.getJSONObject("add_budget_costs_ok");
                    } catch (Exception ex) {
                    }

                    SynchDb db = new SynchDb(context, b.getSQLiteDatabase());
                    if (add_budget_ok != null) {
                        site_id = add_budget_ok.getLong("site_id");
                        long version = add_budget_ok.getLong("version");
                        // Both site_id and version must be positive for success.
                        if (site_id > 0 && version>0) {
                            int editcount = b.editDetailsCosts(budgetCostsId, site_id, version);
                            if (editcount>0) {
                                return site_id;
                            } else {
                                db.addToDispatcherFinished(
                                        "SYNCH_BUDGET_COSTS_ERROR_ADD",
                                        "budgetcosts", budgetCostsId, site_id);
                                // -1 when the server accepted the line but the local row was not
                                // updated.
                                return -1;
                            }
                        } else {
                            db.addToDispatcherFinished(
                                    "SYNCH_BUDGET_COSTS_ERROR_ADD",
                                    "budgetcosts", budgetCostsId, site_id);
                        }
                    } else {
                        // Rejection path: show the error object if present, then log with -1L.
                        JSONObject error = null;
                        try {
                            error = jObject.getJSONObject("error");
                        } catch (Exception ex) {
                        }
                        if (error != null) {
                            showError(error);
                        }

                        db.addToDispatcherFinished(
                                "SYNCH_BUDGET_COSTS_ERROR_ADD",
                                "budgetcosts", budgetCostsId, -1L);

                    }
                    // The message is shown after any failure that did not return early.
                    String message = null;
                    try {
                        message = jObject.getString("message");
                    } catch (Exception ex) {
                    }
                    if (message != null) {
                        showMessage(message);
                    }
                }

            } catch (Exception e) {
                // Exceptions are printed only; nothing is logged.
                e.printStackTrace();

            }
        }
        // 0 also when the parent budget had no server id.
        return 0;
    }


	/**
	 * Uploads one local income and returns its server id, -1 when the upload worked but the local
	 * update did not, or 0 in every other case. Group, account and budget links are swapped for
	 * server ids first. The account must have a server id, or nothing is sent.
	 */
	public long addIncome(Income income, long income_id, String login, String password) {
		
		long site_id = 0L;
		// A null cursor ends the method with 0.
		Cursor income_cursor = income.selectOneField(income_id);
		if (income_cursor != null) {
			try {
				String name= 			income_cursor.getString(	income_cursor.getColumnIndex("name"));
				String description = 	income_cursor.getString(	income_cursor.getColumnIndex("description"));
				double sum = 			income_cursor.getDouble(	income_cursor.getColumnIndex("sum"));
				String currency_text = 	income_cursor.getString(	income_cursor.getColumnIndex("currency"));
				long group_id = 		income_cursor.getLong(		income_cursor.getColumnIndex("group_id"));
				long account_id = 		income_cursor.getLong(		income_cursor.getColumnIndex("account_id"));

				Currency currency = Currency.valueOf(currency_text);
				String date = 			income_cursor.getString(	income_cursor.getColumnIndex("date"));
				String external_id = 	income_cursor.getString(	income_cursor.getColumnIndex("external_id"));
				// Budget links are stored as text columns and parsed below.
				String budgetincome_id = 	income_cursor.getString(	income_cursor.getColumnIndex("budgetincome_id"));
				String unplannedbudget_id = 	income_cursor.getString(	income_cursor.getColumnIndex("unplannedbudget_id"));
				
				// Blank server ids become null, so no external_id is sent.
				if ( external_id != null)
					if (external_id.trim().equalsIgnoreCase("") )
						external_id = null;
				
				income_cursor.close();

				// Text that does not parse as a long, including null, leaves -1, meaning no link.
				long budgetincome_id_long = -1L;
				try{ budgetincome_id_long = Long.parseLong(budgetincome_id);} catch (Exception e){}
				long unplannedbudget_id_long = -1L;
				try{ unplannedbudget_id_long = Long.parseLong(unplannedbudget_id);} catch (Exception e){}
				
				


				String budget_external_id = null;
				String unplannedbudget_external_id = null;
				// A planned budget line wins; the unplanned budget is looked up only when no
				// planned line id is positive.
				if (budgetincome_id_long>0){
					Budget budget = new Budget(context, 
							income.getSQLiteDatabase());
					// Planned income lines are read from the budget income details.
					Cursor budget_cursor = budget.selectOneFieldDetailsIncome(budgetincome_id_long );
					if (budget_cursor != null) {
						budget_external_id = budget_cursor.getString(	budget_cursor.getColumnIndex("external_id"));
						budget_cursor.close();
					}
				} else if (unplannedbudget_id_long>0){
					Budget budget = new Budget(context, 
							income.getSQLiteDatabase());
					// The unplanned link points at a budget row itself.
					Cursor budget_cursor = budget.selectOneField(unplannedbudget_id_long);
					if (budget_cursor != null) {
						unplannedbudget_external_id = budget_cursor.getString(	budget_cursor.getColumnIndex("external_id"));
						budget_cursor.close();
					}
				}
				
				

				// A missing group sends empty text, which restIncomeAdd turns into "null".
				String group_external_id ="";
				// Group lookups only happen for positive ids.
				if (group_id>0){
					Group group = new Group(context, 
							income.getSQLiteDatabase());
					Cursor group_cursor = group.selectOneField(group_id);
					if (group_cursor != null) {
						group_external_id = group_cursor.getString(	group_cursor.getColumnIndex("external_id"));
						group_cursor.close();
					}
				}

				// A new Account helper on the same database resolves the account's server id.
				Account acount = new Account(context, 
						income.getSQLiteDatabase());
				String account_external_id =null;
				Cursor acount_cursor = acount.selectOneField(account_id);
				if (acount_cursor != null) {
					account_external_id = acount_cursor.getString(
									acount_cursor.getColumnIndex("external_id"));
					acount_cursor.close();
				}
				

				// Without the account's server id, the income is skipped with no error logged.
				if (account_external_id != null) {
					// All links are server ids by now; date goes as stored text.
					String answer = restIncomeAdd(
							String.valueOf(income_id), login, password, 
							name, description, String.valueOf(sum), currency.getCode(), date,
							group_external_id, account_external_id,
							budget_external_id,unplannedbudget_external_id, external_id
							);
					// A "{}" reply after a failed connection parses fine and takes the rejection
					// path.
					JSONObject jo = new JSONObject(answer);
					JSONObject jo2 = null;
					try {
						jo2 = jo.getJSONObject("add_income_ok");
					} catch (Exception e) {}

					// The dispatcher is built only once a reply is in hand.
					SynchDb synchdb = new SynchDb(this.context, income.getSQLiteDatabase());
					if (jo2!=null) {
						site_id = jo2.getLong("site_id");
						long version = jo2.getLong("version");

						// site_id and version must both be positive to count as success.
						if (site_id > 0 && version > 0) {
							// The local income row gets the server id and version.
							int i = income.edit(income_id, site_id, version);
							if (i > 0) {
								return site_id;
							} else {
								synchdb.addToDispatcherFinished(
										"SYNCH_INCOME_ERROR_ADD",
										"transactiontab", income_id, site_id);
								// The server holds the income while the local row lacks its id;
								// the caller sees -1.
								return -1;
							}
						} else {
							// Non-positive ids in a success reply are logged with the site_id
							// received.
							synchdb.addToDispatcherFinished(
									"SYNCH_INCOME_ERROR_ADD",
									"transactiontab", income_id, site_id);
						}
					} else {
						// Rejection: the error object is shown and the entry logged with -1L.
						JSONObject errorObj = null;
						try {
							errorObj = jo.getJSONObject("error");
						} catch (Exception e) {
						}
						if (errorObj != null)
							showError(errorObj);
						synchdb.addToDispatcherFinished(
								"SYNCH_INCOME_ERROR_ADD",
								"transactiontab", income_id, -1L);
					}// << error

					// The message key is read whether the reply was invalid or rejected.
					String message=null;
					try{
						message = jo.getString("message");
					}catch (Exception e){
					}

					// showMessage ignores null, so replies without a message show nothing.
					showMessage(message);
				}
			} catch (Exception e) {
				// Exceptions are printed only, with no dispatcher entry.
				e.printStackTrace();
			}
		}
		// 0 for any path that did not return earlier.
		return 0;
	}

	
	/**
	 * Uploads one local cost. The second argument, named external_id, is used as the local row id:
	 * it selects the row, goes out as id_in_mobile, and is the row costs.edit updates. The row's
	 * own server id is read into field_external_id. It returns site_id, -1 or 0, as addIncome
	 * does.
	 */
	public long addCosts(Costs costs, long external_id, String login,
			String password) {
		
		long site_id = 0L;
		// The row is selected by the second argument, which is a local id.
		Cursor costs_cursor = costs.selectOneField(external_id);
		if (costs_cursor != null) {
			try {
				String name = costs_cursor.getString(costs_cursor.getColumnIndex("name"));
				String description = costs_cursor.getString(costs_cursor.getColumnIndex("description"));
				double sum = costs_cursor.getDouble(costs_cursor.getColumnIndex("sum"));
				String currency_text = costs_cursor.getString(	costs_cursor.getColumnIndex("currency"));
				long group_id = costs_cursor.getLong(
								costs_cursor.getColumnIndex("group_id"));
				long account_id = costs_cursor.getLong(costs_cursor
						.getColumnIndex("account_id"));

				Currency currency = Currency.valueOf(currency_text);
				String date = costs_cursor.getString(
						costs_cursor.getColumnIndex("date"));
				String field_external_id = costs_cursor.getString(
						costs_cursor.getColumnIndex("external_id"));
				// Both budget link columns are read as text and parsed after the cursor closes.
				String budgetcosts_id = costs_cursor.getString(
						costs_cursor.getColumnIndex("budgetcosts_id"));
				String unplannedbudget_id = costs_cursor.getString(
						costs_cursor.getColumnIndex("unplannedbudget_id"));
				
				// A blank server id becomes null, so no external_id is sent.
				if ( field_external_id != null)
					if (field_external_id.trim().equalsIgnoreCase("") )
						field_external_id = null;
				
				costs_cursor.close();
				
				// Parsed from budgetcosts_id; null or non-numeric text leaves -1, meaning no
				// planned line.
				long budgetincome_id_long = -1L;
				try{ budgetincome_id_long = Long.parseLong(budgetcosts_id);} catch (Exception e){}
				long unplannedbudget_id_long = -1L;
				try{ unplannedbudget_id_long = Long.parseLong(unplannedbudget_id);} catch (Exception e){}

				String budget_external_id = null;
				String unplannedbudget_external_id = null;
				// A planned cost line is looked up first, otherwise the unplanned budget.
				if (budgetincome_id_long>0){
					Budget budget = new Budget(context, 
							costs.getSQLiteDatabase());
					// Planned cost lines are read from the budget cost details.
					Cursor budget_cursor = budget.selectOneFieldDetailsCosts(budgetincome_id_long );
					if (budget_cursor != null) {
						budget_external_id = budget_cursor.getString(	budget_cursor.getColumnIndex("external_id"));
						budget_cursor.close();
					}
				} else if (unplannedbudget_id_long>0){
					Budget budget = new Budget(context, 
							costs.getSQLiteDatabase());
					// The unplanned link refers to a budget row.
					Cursor budget_cursor = budget.selectOneField(unplannedbudget_id_long);
					if (budget_cursor != null) {
						unplannedbudget_external_id = budget_cursor.getString(	budget_cursor.getColumnIndex("external_id"));
						budget_cursor.close();
					}
				}


				// Empty text for no group, sent by restCostsAdd as "null".
				String group_external_id = "";
				if (group_id > 0) {
					Group group = new Group(context, costs
							.getSQLiteDatabase());
					Cursor group_cursor = group.selectOneField(group_id);
					if (group_cursor != null) {
						group_external_id = group_cursor.getString(
								group_cursor.getColumnIndex("external_id"));
						group_cursor.close();
					}
				}

				// The account's server id is required for the upload.
				Account acount = new Account(context, costs
						.getSQLiteDatabase());
				String account_external_id = null;
				Cursor acount_cursor = acount.selectOneField(account_id);
				if (acount_cursor != null) {
					account_external_id = acount_cursor.getString(
								acount_cursor.getColumnIndex("external_id"));
					acount_cursor.close();
				}

				// Without the account's server id, nothing is sent and nothing is logged.
				if (account_external_id != null) {
					// The local id goes as id_in_mobile and the row's server id as external_id.
					String answer = restCostsAdd(String.valueOf(external_id),
							login, password, name, description, String
									.valueOf(sum), currency.getCode(), date,
							group_external_id, account_external_id, budget_external_id,unplannedbudget_external_id,field_external_id);
					JSONObject jo = new JSONObject(answer);
					JSONObject jo2 = null;
					try {
						// The success key for costs is add_costs_ok.
						jo2 = jo.getJSONObject("add_costs_ok");
					} catch (Exception e) {
					}

					SynchDb synchdb = new SynchDb(this.context, costs.getSQLiteDatabase());
					if (jo2 != null) {
						site_id = jo2.getLong("site_id");
						long version = jo2.getLong("version");
						// Success needs a positive site_id and version.
						if (site_id > 0 && version > 0) {
							// Updates the same local row that was read at the start.
							int i = costs.edit(external_id, site_id, version);
							if (i > 0) {
								return site_id;
							} else {
								synchdb.addToDispatcherFinished(
										"SYNCH_COSTS_ERROR_ADD",
										"transactiontab", external_id, site_id);
								// -1 when the server accepted the cost but the local row was not
								// updated.
								return -1;
							}
						} else {
							synchdb.addToDispatcherFinished(
									"SYNCH_COSTS_ERROR_ADD",
									"transactiontab", external_id, site_id);
						}
					} else {
						// Rejection: show any error object, then log with -1L.
						JSONObject errorObj = null;
						try {
							errorObj = jo.getJSONObject("error");
						} catch (Exception e) {
						}
						if (errorObj != null)
							showError(errorObj);
						synchdb.addToDispatcherFinished(
								"SYNCH_COSTS_ERROR_ADD",
								"transactiontab", external_id, -1L);
					}// << error
					
					String message=null;
					try{
						message = jo.getString("message");
					}catch (Exception e){
					}

					// Null messages are ignored by showMessage.
					showMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 0 for missing rows, missing account ids and failures.
		return 0;
	}

	
	/**
	 * Uploads one balance correction row. The second argument, named external_id, is the local
	 * correction id: it selects the row, goes out as id_in_mobile, and is the row editCorrection
	 * updates. Only site_id is checked and stored; no version is read from the reply.
	 */
	public long addCorrection(Account account, long external_id, String login,
			String password) {
		
		long site_id = 0L;
		// Corrections are read through the account helper's correction query.
		Cursor account_cursor = account.selectOneFieldCorrection(external_id);
		if (account_cursor != null) {
			try {
				double sum = account_cursor.getDouble(
						account_cursor.getColumnIndex("sum"));

				// stype is read as an int and later sent as its text.
				int type = account_cursor
						.getInt(account_cursor.getColumnIndex("stype"));
				
				String currencystring = account_cursor
						.getString(account_cursor.getColumnIndex("currency"));
				
				long account_id = account_cursor
						.getLong(account_cursor.getColumnIndex("account_id"));

				Currency currency = Currency.valueOf(currencystring);
				
				String date = account_cursor.getString(
						account_cursor.getColumnIndex("date"));
				
				String field_external_id = account_cursor.getString(
						account_cursor.getColumnIndex("external_id"));
				

				// A blank server id becomes null, so no external_id is sent.
				if ( field_external_id != null)
					if (field_external_id.trim().equalsIgnoreCase("") )
						field_external_id = null;
				
				account_cursor.close();

				String account_external_id =null;
				// The owning account's server id is required before anything is sent.
				Cursor acount_cursor = account.selectOneField(account_id);
				if (acount_cursor != null) {
					account_external_id = acount_cursor.getString(
									acount_cursor.getColumnIndex("external_id"));
					acount_cursor.close();
				}
				

				// Without it the correction is skipped with no entry.
				if (account_external_id != null) {
					// Sum, type and currency are sent as text.
					String answer = restCorrectionAdd(
							String.valueOf(external_id), login, password, 
							String.valueOf(sum), String.valueOf(type),currency.getCode(), date,
							account_external_id, field_external_id);

					JSONObject jo = new JSONObject(answer);
					JSONObject jo2 = null;
					try {
						// The success key for corrections is add_correction_ok.
						jo2 = jo.getJSONObject("add_correction_ok");
					} catch (Exception e) {}

					// The dispatcher shares the account helper's database.
					SynchDb synchdb = new SynchDb(this.context, account.getSQLiteDatabase());
					if (jo2!=null) {
						site_id = jo2.getLong("site_id");

						// A positive site_id alone counts as success here.
						if (site_id > 0) {
							// editCorrection stores only the server id on the local row.
							int i = account.editCorrection(external_id, site_id);
							if (i > 0) {
								return site_id;
							} else {
								synchdb.addToDispatcherFinished(
										"SYNCH_CORRECTION_ERROR_ADD",
										"transactiontab", external_id, site_id);
								// -1 when the local row was not updated after a successful upload.
								return -1;
							}
						} else {
							synchdb.addToDispatcherFinished(
									"SYNCH_CORRECTION_ERROR_ADD",
									"transactiontab", external_id, site_id);
						}
					} else {
						// Rejection path: show the error object and log with -1L.
						JSONObject errorObj = null;
						try {
							errorObj = jo.getJSONObject("error");
						} catch (Exception e) {
						}
						if (errorObj != null)
							showError(errorObj);
						synchdb.addToDispatcherFinished(
								"SYNCH_CORRECTION_ERROR_ADD",
								"transactiontab", external_id, -1L);
					}// << error

					String message=null;
					try{
						message = jo.getString("message");
					}catch (Exception e){
					}

					// A null message shows nothing.
					showMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// 0 for every path that did not return earlier.
		return 0;
	}

	
	/**
	 * Uploads a planned income line of a budget. external_id is the local line id. The line's
	 * budget_id column, held in account_id, is the local parent budget, whose server id must exist
	 * before anything is sent. It returns site_id, -1 or 0, as addBudgetCosts does.
	 */
	public long addBudgetIncome(Budget budget, long external_id, String login,
			String password) {
		Log.i("-=zalbezo=-", "TYPE_SYNC_ADD_BUDGET_INCOME");
		
		long site_id =0L;
		// The line is read from the budget income details by its local id.
		Cursor budget_cursor = budget.selectOneFieldDetailsIncome(external_id);
		if (budget_cursor != null) {
			try {
				String name= budget_cursor.getString(budget_cursor.getColumnIndex("name"));
				String description = budget_cursor.getString(budget_cursor.getColumnIndex("description"));
				double sum = budget_cursor.getDouble(budget_cursor.getColumnIndex("sum"));
				String currency_text = budget_cursor.getString(budget_cursor.getColumnIndex("currency"));
				// The variable named account_id holds the parent budget's local id read from
				// budget_id.
				long account_id = budget_cursor.getLong(budget_cursor.getColumnIndex("budget_id"));

				Currency currency = Currency.valueOf(currency_text);
				String external_id_field = budget_cursor.getString(budget_cursor.getColumnIndex("external_id"));				
				
				// A blank server id becomes null, so no external_id is sent.
				if ( external_id_field != null)
					if (external_id_field.trim().equalsIgnoreCase("") )
						external_id_field = null;
				
				budget_cursor.close();

				String budget_external_id =null;
				// The parent budget row is read to get its server id.
				Cursor budgetfield_cursor = budget.selectOneField(account_id);
				if (budgetfield_cursor != null) {
					budget_external_id = budgetfield_cursor.getString(
							budgetfield_cursor.getColumnIndex("external_id"));
					budgetfield_cursor.close();
				}
				
				// No parent server id: nothing is sent and nothing is logged.
				if (budget_external_id != null) {
					// The local line id goes as id_in_mobile and the parent's server id as
					// budget_id.
					String answer = restBudgetIncomeAdd(
							String.valueOf(external_id), login, password, 
							name, description, String.valueOf(sum), currency.getCode(), budget_external_id,
                            external_id_field
							);
					JSONObject jo = new JSONObject(answer);
					JSONObject jo2 = null;
					try {
						// The success key is add_budget_income_ok.
						jo2 = jo.getJSONObject("add_budget_income_ok");
					} catch (Exception e) {}

					// The dispatcher uses the budget helper's database.
					SynchDb synchdb = new SynchDb(this.context, budget.getSQLiteDatabase());
					if (jo2!=null) {
						site_id = jo2.getLong("site_id");
						long version = jo2.getLong("version");

						// Success needs both a positive site_id and a positive version.
						if (site_id > 0 && version > 0) {
							// editDetailsIncome stores the server id and version on the local
							// line.
							int i = budget.editDetailsIncome(external_id, site_id, version);
							if (i > 0) {
								return site_id;
							} else {
								synchdb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_ADD",
										"budgetincome", external_id, site_id);
								// -1 when the server accepted the line but the local update
								// failed.
								return -1;
							}
						} else {
							synchdb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_ADD",
									"budgetincome", external_id, site_id);
						}
					} else {
						JSONObject errorObj = null;
						try {
							errorObj = jo.getJSONObject("error");
						} catch (Exception e) {
						}
						// Rejection: show any error object, then log with -1L.
						if (errorObj != null)
							showError(errorObj);
						synchdb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_ADD",
								"budgetincome", external_id, -1L);
					}// << error

					String message=null;
					try{ message = jo.getString("message");}catch (Exception e){}

					// A null message shows nothing.
					showMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 0 for any other path.
		return 0;
	}
	
	/* local -> remote */
	public long addGroupIncome(Group group, long external_id, String login,
			String password) {
		/* add to remote */
		long site_id = 0L;

		// Uploads one income group and returns its server id, or 0. The second argument, named
		// external_id, is the local group id. The parent's server id is looked up from the local
		// parent_id; blank text counts as none, so the group is then sent without a parent.
		Cursor cursor = group.selectOneField(external_id);
		// Created before the row is read, so the catch below can log with it.
		SynchDb synchdb = new SynchDb(this.context, group.getSQLiteDatabase());
		if (cursor != null) {
			try {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				// The parent id is read as a boxed Long from the row.
				Long parent_id = cursor.getLong(
						cursor.getColumnIndex("parent_id"));
				
				String field_external_id = cursor.getString(
						cursor.getColumnIndex("external_id"));
				
				// A blank server id becomes null.
				if ( field_external_id != null)
					if (field_external_id.trim().equalsIgnoreCase("") )
						field_external_id = null;
				
				
				cursor.close();
				
				String parent_external_id = null;
				// The parent row's server id, if any; blank text is treated as none.
				Cursor parent_cursor = group.selectOneField(parent_id);
				if (parent_cursor != null) {
					parent_external_id = parent_cursor.getString(	parent_cursor.getColumnIndex("external_id"));
					
					// Trimmed empty text is the same as no parent server id.
					if ( parent_external_id != null)
						if (parent_external_id.trim().equalsIgnoreCase("") )
							parent_external_id = null;

				}


				// Closed only when a parent row was found.
				if (parent_cursor != null)
					parent_cursor.close();
				// Unnamed groups are skipped without a dispatcher entry.
				if ((name != null) && (name.length() > 0)) {
					// The local id goes as id_in_mobile, with the parent's server id and this
					// group's own server id when known.
					String answer = restGroupIncomeAdd(
							String.valueOf(external_id), login, password, name, parent_external_id, field_external_id);
					JSONObject jo = new JSONObject(answer);
					JSONObject jo2 =null;
					
					try {
						// The success key is add_group_income_ok.
						jo2 = jo.getJSONObject("add_group_income_ok");
					} catch (Exception e){}
					
					if (jo2!= null) {
						site_id = jo2.getLong("site_id");
						long version = jo2.getLong("version");
						// The row gets site id and version, and site_id is returned whatever edit
						// reports.
						group.edit(external_id, site_id, version);
						return site_id;
						
					}// << ok
					else synchdb.addToDispatcherFinished(
									"SYNCH_GROUP_INCOME_ERROR_ADD",
									"grouptab", external_id,
									Long.valueOf(field_external_id));

				}// << name

			} catch (Exception e) {
				// Reached also from the rejection branch above. There Long.valueOf on a null
				// server id throws NumberFormatException, so a group never uploaded is logged here
				// with -1L instead.
				e.printStackTrace();
				synchdb.addToDispatcherFinished(
						"SYNCH_GROUP_INCOME_ERROR_ADD",
						"grouptab", external_id, -1L);

			}
		}
		// 0 for missing rows, unnamed groups and failures.
		return 0;
	}// << addGroupIncome
	
	
	/* local -> remote */
	public long addGroupCosts(Group group, long external_id, String login,
			String password) {
		/* add to remote */
		long site_id = 0L;

		// Costs twin of addGroupIncome, with the same parent lookup, name check and logging. It
		// posts to the costs group endpoint and reads add_group_costs_ok.
		Cursor cursor = group.selectOneField(external_id);
		// The dispatcher exists before the try so the catch can use it.
		SynchDb synchdb = new SynchDb(this.context, group.getSQLiteDatabase());
		if (cursor != null) {
			try {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				Long parent_id = cursor.getLong(cursor.getColumnIndex("parent_id"));
				
				String field_external_id = cursor.getString(cursor.getColumnIndex("external_id"));

				if ( field_external_id != null)
					if (field_external_id.trim().equalsIgnoreCase("") )
						field_external_id = null;
				
				
				cursor.close();
				
				String parent_external_id = null;
				Cursor parent_cursor = group.selectOneField(parent_id);
				if (parent_cursor != null) {
					// Blank parent server ids are treated as none.
					parent_external_id = parent_cursor.getString(	parent_cursor.getColumnIndex("external_id"));
					
					if ( parent_external_id != null)
						if (parent_external_id.trim().equalsIgnoreCase("") )
							parent_external_id = null;

				}


				if (parent_cursor != null)
					parent_cursor.close();
				if ((name != null) && (name.length() > 0)) {
					// A parent without a server id leaves parent_id out of the request.
					String answer = restGroupCostsAdd(String.valueOf(external_id), login, password, name, parent_external_id, field_external_id);
					JSONObject jo = new JSONObject(answer);
					JSONObject jo2 =null;
					
					try {
						// The success key for costs groups.
						jo2 = jo.getJSONObject("add_group_costs_ok");
					} catch (Exception e){}
					
					if (jo2!= null) {
						site_id = jo2.getLong("site_id");
						long version = jo2.getLong("version");
						// The row is updated and site_id returned, whatever edit reports.
						group.edit(external_id, site_id, version);
						return site_id;
						
					}// << ok
					else synchdb.addToDispatcherFinished(
									"SYNCH_GROUP_COSTS_ERROR_ADD",
									"grouptab", external_id,
									Long.valueOf(field_external_id));

				}// << name

			} catch (Exception e) {
				// Also catches the NumberFormatException from Long.valueOf on a null server id in
				// the rejection branch.
				e.printStackTrace();
				synchdb.addToDispatcherFinished(
						"SYNCH_GROUP_COSTS_ERROR_ADD",
						"grouptab", external_id, -1L);

			}
		}
		// 0 for every path that did not return the site id.
		return 0;
	}


    /**
     * Turns a version string into a long for dispatcher entries. It gives -1 for null or
     * non-numeric text, so the catch blocks of the delete methods can always log.
     */
    private static long parseVersionForDispatcher(String version) {
        try {
            // Long.parseLong throws NumberFormatException for null as well as for bad text.
            return Long.parseLong(version);
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Deletes an account on the server. It returns "OK" when the reply has delete set to ok,
     * otherwise "NO". version is passed to restAccountDelete in its externalId slot, so that text
     * is sent as external_id. Failures add SYNCH_ACCOUNT_ERROR_DELETE entries keyed by the local
     * id.
     */
    public String deleteAccount(
        Account database,
        long id,
        String login,
        String password,
        String version)
    {
        // "NO" unless the success return is reached.
        String status = "NO";

        // The dispatcher uses the account helper's database.
        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            // A null version never reaches the server: the else branch calls Long.valueOf with
            // null, which throws NumberFormatException, and the catch logs the entry with -1.
            if (version != null) {
                // The local id and version text form the whole record part of the request.
                String response = restAccountDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    // A missing delete key leaves str null.
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                // Only the exact lowercase text ok counts as success.
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    // Long.valueOf(version) throws for non-numeric text, which skips the error
                    // dialog and message and lands in the catch.
                    synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_DELETE", "account", id, Long.valueOf(version));

                    // The error object is read only after the first entry was written.
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_DELETE", "account", id, Long.valueOf(version));
                }

                // The message is read after the failure was logged.
                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_DELETE", "account", id, Long.valueOf(version));
        } catch (Exception e) {
            // status is already "NO"; the catch only adds the entry.
            status = "NO";
            // parseVersionForDispatcher gives -1 where Long.valueOf would throw again.
            synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_DELETE", "account", id, parseVersionForDispatcher(version));
        }

        // "NO" on every path but the success return.
        return status;
    }

    /**
     * Uploads one transfer. It returns 1, not the site id, when the local transfer row was
     * updated; -1 when it was not; and 0 otherwise. Both accounts need server ids first. On
     * success, the paired local cost and income rows get the server ids of their transactions too.
     */
    public long addTransfer(
            Account database,
            long position,
            String login,
            String password)
    {
        // Transfers are read through the account helper.
        Cursor cursor = database.selectOneTransfer(position);
        if (cursor != null) {
            try {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                String currency = cursor.getString(cursor.getColumnIndex("currency"));
                double sum = cursor.getDouble(cursor.getColumnIndex("sum"));
                // Both account ids are local and are swapped for server ids below.
                long to_account_id = cursor.getLong(cursor.getColumnIndex("to_account_id"));
                long from_account_id = cursor.getLong(cursor.getColumnIndex("from_account_id"));
                // Local ids of the two transaction rows the transfer created, updated after a
                // successful upload.
                long to_transaction_id = cursor.getLong(cursor.getColumnIndex("to_transaction_id"));
                long from_transaction_id = cursor.getLong(cursor.getColumnIndex("from_transaction_id"));
                // If Currency.valueOf throws, the catch prints the error and the method returns 0.
                Currency currencyEnum = Currency.valueOf(currency);

                String date = cursor.getString(cursor.getColumnIndex("date"));
                String external_id = cursor.getString(cursor.getColumnIndex("external_id"));
                // A blank server id becomes null.
                if (external_id != null &&
                        external_id.trim().equalsIgnoreCase(""))
                    external_id = null;

                cursor.close();

                // Target account's server id.
                Cursor cursor1 = database.selectOneField(to_account_id);
                String to_account_external_id = null;
                if (cursor1 != null) {
                    to_account_external_id = cursor1.getString(cursor1.getColumnIndex("external_id"));
                    cursor1.close();
                }

                // Source account's server id.
                Cursor cursor2 = database.selectOneField(from_account_id);
                String from_account_external_id = null;
                if (cursor2 != null) {
                    from_account_external_id = cursor2.getString(cursor2.getColumnIndex("external_id"));
                    cursor2.close();
                }

                // Both account server ids must be known; otherwise the transfer is skipped with no
                // entry.
                if (from_account_external_id != null && to_account_external_id != null) {

                    // The local id goes as id_in_mobile, with the source before the target
                    // account.
                    String response = restTransferAdd(
                            String.valueOf(position), login, password, name, description,
                            String.valueOf(sum), currencyEnum.getCode(), date,
                            from_account_external_id, to_account_external_id, external_id);

                    JSONObject obj = new JSONObject(response);

                    JSONObject addTransferOk = null;
                    try {
                        // The success key is add_transfer_ok.
                        addTransferOk = obj.getJSONObject("add_transfer_ok");
                    } catch (Exception e) {
                    }

                    // The dispatcher shares the account helper's database.
                    SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

                    if (addTransferOk != null) {
                        // The reply carries the transfer's id plus one id for each side's
                        // transaction.
                        long site_id = addTransferOk.getLong("site_id");
                        long from_transaction_id_site = addTransferOk.getLong("from_transaction_id");
                        long to_transaction_id_site = addTransferOk.getLong("to_transaction_id");
                        long version = addTransferOk.getLong("version");

                        // All four numbers must be positive before anything local is changed.
                        if (site_id > 0 && version > 0 && from_transaction_id_site > 0 && to_transaction_id_site > 0) {

                            // Stores the server id and version on the local transfer row.
                            int i = database.editTransfer(position, site_id, version);

                            Costs cost = new Costs(context, database.getSQLiteDatabase());
                            // The outgoing side is a cost row and gets its server transaction id;
                            // only the transfer row's edit count decides the return value.
                            cost.edit(from_transaction_id, from_transaction_id_site);

                            Income income = new Income(context, database.getSQLiteDatabase());
                            // The incoming side is an income row and gets its server transaction
                            // id.
                            income.edit(to_transaction_id, to_transaction_id_site);

                            // 1 marks success, so callers cannot read the site id from this
                            // result.
                            if (i > 0)
                                return 1;
                            else {
                                // The server holds the transfer while the local row was not
                                // updated.
                                synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_ADD", "transfer", position, site_id);
                                return -1;
                            }
                        } else {
                            // An invalid success reply is logged with the site_id received.
                            synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_ADD", "transfer", position, site_id);
                        }
                    } else {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = obj.getJSONObject("error");
                        } catch (Exception e) {
                        }
                        if (jsonObject != null)
                            showError(jsonObject);

                        // A rejection is logged with -1L after any error object is shown.
                        synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_ADD", "transfer", position, -1L);
                    }

                    String message = null;
                    try {
                        message = obj.getString("message");
                    } catch (Exception e) {
                    }
                    // A null message shows nothing.
                    showMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 0 for missing rows, unknown accounts and failures.
        return 0;
    }

    /**
     * Same flow as deleteAccount, for a transfer. It returns "OK" on delete ok, else "NO" with
     * SYNCH_TRANSFER_ERROR_DELETE entries keyed by the local id. The version text is sent in the
     * external-id slot.
     */
    public String deleteTransfer(
        Account database,
        long id,
        String login,
        String password,
        String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                // The version text travels as external_id.
                String response = restTransferDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                // Only the exact text ok succeeds.
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    // Non-numeric version text throws here and reaches the catch.
                    synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_DELETE", "transfer", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    // The entry is written again after the error dialog.
                    synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_DELETE", "transfer", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_DELETE", "transfer", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            // The catch logs with -1 when the version does not parse.
            synchDb.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_DELETE", "transfer", id, parseVersionForDispatcher(version));
        }

        // "NO" unless the success return was taken.
        return status;
    }

    /**
     * Deletes a cost on the server with the deleteAccount flow. Entries use
     * SYNCH_COSTS_ERROR_DELETE against the transaction table.
     */
    public String deleteCosts(
            Costs database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                // The version text is sent as external_id.
                String response = restCostsDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    // A non-numeric or null version throws on Long.valueOf and is logged by the
                    // catch with -1.
                    synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            // Falls back to -1 for a version that does not parse.
            synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_DELETE", "transactiontab", id, parseVersionForDispatcher(version));
        }

        return status;
    }

    /**
     * Deletes an income on the server with the deleteAccount flow. Entries use
     * SYNCH_INCOME_ERROR_DELETE against the transaction table.
     */
    public String deleteIncome(
            Income database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                // The version text is sent as external_id.
                String response = restIncomeDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    // A version that does not parse throws here, skipping the dialog and message.
                    synchDb.addToDispatcherFinished("SYNCH_INCOME_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_INCOME_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_INCOME_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_INCOME_ERROR_DELETE", "transactiontab", id, parseVersionForDispatcher(version));
        }

        return status;
    }

    /**
     * Deletes a correction on the server. Entries use SYNCH_CORRECTION_ERROR_DELETE against the
     * transaction table.
     */
    public String deleteCorrection(
            Account database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                // The version text is sent as external_id.
                String response = restCorrectionDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    // Long.valueOf on a bad version throws into the catch.
                    synchDb.addToDispatcherFinished("SYNCH_CORRECTION_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_CORRECTION_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_CORRECTION_ERROR_DELETE", "transactiontab", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_CORRECTION_ERROR_DELETE", "transactiontab", id, parseVersionForDispatcher(version));
        }

        return status;
    }

    /**
     * Deletes a costs group on the server. Entries use SYNCH_GROUP_COSTS_ERROR_DELETE against the
     * group table.
     */
    public String deleteGroupCosts(
            Group database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                // The version text is sent as external_id.
                String response = restGroupCostsDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    // Logged before the error object is shown, then again after it.
                    synchDb.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_DELETE", "grouptab", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_DELETE", "grouptab", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_DELETE", "grouptab", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_DELETE", "grouptab", id, parseVersionForDispatcher(version));
        }

        return status;
    }

    /**
     * Deletes an income group on the server. Entries use SYNCH_GROUP_INCOME_ERROR_DELETE against
     * the group table.
     */
    public String deleteGroupIncome(
            Group database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                // The version text is sent as external_id.
                String response = restGroupIncomeDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    // A version that does not parse throws and is logged by the catch with -1.
                    synchDb.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_DELETE", "grouptab", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_DELETE", "grouptab", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_DELETE", "grouptab", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_DELETE", "grouptab", id, parseVersionForDispatcher(version));
        }

        return status;
    }

    /**
     * Deletes a budget on the server, logging a start line first. Entries use
     * SYNCH_BUDGET_ERROR_DELETE against the budget table.
     */
    public String deleteBudget(
            Budget database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";
        Log.i("-=zalbezo=-", "TYPE_SYNC_DELETE_BUDGET");

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                // The version text arrives in restBudgetDelete's externalId slot.
                String response = restBudgetDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }
                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    // Long.valueOf throws for a null or non-numeric version.
                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_DELETE", "budget", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_DELETE", "budget", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_DELETE", "budget", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_DELETE", "budget", id, parseVersionForDispatcher(version));
        }

        return status;
    }

    /**
     * Deletes a planned cost line on the server. Entries use SYNCH_BUDGET_COSTS_ERROR_DELETE
     * against the budgetcosts table.
     */
    public String deleteBudgetCosts(
            Budget database,
            long id,
            String login,
            String password,
            String version)
    {
        String status = "NO";
        Log.i("-=zalbezo=-", "TYPE_SYNC_DELETE_BUDGET_COSTS");

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                // The version text is sent as external_id.
                String response = restBudgetCostsDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }

                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    // A bad version throws here and reaches the catch.
                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_DELETE", "budgetcosts", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_DELETE", "budgetcosts", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_DELETE", "budgetcosts", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_DELETE", "budgetcosts", id, parseVersionForDispatcher(version));
        }

        return status;
    }

    /**
     * Deletes a planned income line on the server. Entries use SYNCH_BUDGET_INCOME_ERROR_DELETE
     * against the budgetincome table.
     */
    public String deleteBudgetIncome(
            Budget database,
            long id,
            String login,
            String password,
            String version) {
        String status = "NO";
        Log.i("-=zalbezo=-", "TYPE_SYNC_DELETE_BUDGET_INCOME");

        SynchDb synchDb = new SynchDb(context, database.getSQLiteDatabase());

        try {
            if (version != null) {
                // The version text is sent as external_id.
                String response = restBudgetIncomeDelete(String.valueOf(id), login, password, version);
                JSONObject obj = new JSONObject(response);

                String str = null;
                try {
                    str = obj.getString("delete");
                } catch (Exception e) {
                }

                if (str != null && str.equals("ok"))
                    return "OK";
                else {
                    // Non-numeric version text throws into the catch, which logs -1.
                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_DELETE", "budgetincome", id, Long.valueOf(version));

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = obj.getJSONObject("error");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null)
                        showError(jsonObject);

                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_DELETE", "budgetincome", id, Long.valueOf(version));
                }

                String message = null;
                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }
                showMessage(message);
            } else
                synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_DELETE", "budgetincome", id, Long.valueOf(version));
        } catch (Exception e) {
            status = "NO";
            synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_DELETE", "budgetincome", id, parseVersionForDispatcher(version));
        }

        return status;
    }


    /**
     * Pushes local changes on an uploaded account after a version check. It fetches the server
     * copy first. If the server version is newer, it opens VersionAlertDialog with both versions
     * and returns 0. Otherwise it sends the edit and returns the new site id, -1 if the local
     * update failed, or 0 on rejection. Accounts without a name or server id are skipped.
     */
    public long editAccount(Account account, long id, String login, String password) {
        // A null cursor returns 0 with nothing logged.
        Cursor cursor = account.selectOneField(id);
        if (cursor != null){
            // The dispatcher is created before the try so the line after the catch can use it.
            SynchDb synchDb = new SynchDb(context,account.getSQLiteDatabase());
            try {
                // получаем поля
                String name = cursor.getString(cursor.getColumnIndex("name"));
                // Local fields are read before the cursor closes, for both the dialog and the
                // edit.
                String description = cursor.getString(cursor.getColumnIndex("description"));
                String currencyDefault = cursor.getString(cursor.getColumnIndex("currencydefault"));
                String externalId = cursor.getString(cursor.getColumnIndex("external_id"));
                // The local version is boxed; the comparison below unboxes it.
                Long version = cursor.getLong(cursor.getColumnIndex("version"));
                // A blank server id becomes null, which skips the edit entirely.
                if (externalId!=null && externalId.trim().equalsIgnoreCase("")){
                    externalId = null;
                }
                cursor.close();
                if (name!=null && name.length()>0 && externalId != null){
                    // проверяем на сервере версию
                    String responseStr = restAccountGet(String.valueOf(id), login,password,externalId);
                    // "{}" from a failed connection has no version_ok and takes the logging
                    // branch.
                    JSONObject response = new JSONObject(responseStr);
                    JSONObject versionOk = null;
                    try{
                        // A missing version_ok key is swallowed and leaves the object null.
                        versionOk = response.getJSONObject("version_ok");
                    }
                    catch (Exception e){
                    }
                    if (versionOk != null){
                        // Only the first key of version_ok is used; it is parsed as a long and
                        // turned back into text to fetch its object.
                        if (versionOk.names()!=null && versionOk.names().length()>0){
                            JSONObject site_account = versionOk.getJSONObject(String.valueOf(versionOk.names().getLong(0)));
                            // Example: local version 3 against site version 5 opens the dialog,
                            // while a site version of 3 or lower sends the edit.
                            long siteVersion = site_account.getLong("version");

                            //проверяем версии
                            if (siteVersion > version){
                                // на сайте версия выше чем в таблице редактируем на не сети
                                Intent intent = new Intent("android.intent.action.MAIN");
                                // The dialog activity receives everything it needs through extras.
                                intent.setClass(context, org.zalbezo.android.sync.VersionAlertDialog.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The message is HTML, built with bold tags and line breaks.
                                StringBuffer message = new StringBuffer();
                                // The server side comes first. Description and currency of the
                                // server copy are optional and skipped when missing, while the
                                // local fields are always written, with a null value shown as the
                                // text null.
                                message.append("<b>"+context.getString(R.string.version_on_the_site)+":</b><br/>");
                                message.append(context.getString(R.string.name));
                                message.append(": ");
                                message.append(site_account.getString("name"));
                                // Each optional server field has its own try, so one missing key
                                // does not drop the others.
                                try{
                                    message.append("<br/>"+context.getString(R.string.description));
                                    message.append(": ");
                                    message.append(site_account.getString("description"));
                                }
                                catch (Exception e){
                                }
                                try{
                                    message.append("<br/>"+context.getString(R.string.currencies_default_title));
                                    message.append(": ");
                                    message.append(site_account.getString("currency_default"));
                                }
                                catch (Exception e){
                                }
                                // The local side follows, under the app-version heading.
                                message.append("<br/><b>"+context.getString(R.string.version_of_the_app)+":</b><br/>");
                                message.append(context.getString(R.string.name));
                                message.append(": ");
                                message.append(name);
                                message.append("<br/>"+context.getString(R.string.description));
                                message.append(": ");
                                message.append(description);
                                message.append("<br/>"+context.getString(R.string.currencies_default_title));
                                message.append(": ");
                                message.append(currencyDefault);

                                // The extras carry the message, the type tag, the local id and the
                                // site version.
                                intent.putExtra("message", message.toString());
                                // The type tag tells the dialog which record kind it is handling.
                                intent.putExtra("type", "EDIT_ACCOUNT");
                                intent.putExtra("_id", id);
                                intent.putExtra("version", siteVersion);
                                // The server id is converted with Long.valueOf, so a non-numeric
                                // value throws into the catch instead of opening the dialog.
                                intent.putExtra("external_id", Long.valueOf(externalId));

                                // The whole server copy is passed as JSON text.
                                intent.putExtra("json", site_account.toString());

                                context.startActivity(intent);
                                // 0 here means the dialog was opened and nothing was sent.
                                return 0;
                            }
                            else{
                                // все нормально, редактируем на сайте
                                responseStr = restAccountEdit(String.valueOf(id), login, password, name, description, currencyDefault, String.valueOf(version), externalId);
                                // The edit reply replaces the version-check reply in response.
                                response = new JSONObject(responseStr);
                                JSONObject editOk = null;
                                try{
                                    // The success key is edit_account_ok.
                                    editOk = response.getJSONObject("edit_account_ok");
                                }
                                catch (Exception e){
                                }
                                if (editOk != null){
                                    // The reply's site id and version are written to the local
                                    // row.
                                    long site_id = editOk.getLong("site_id");
                                    long result = account.edit(id, site_id, editOk.getLong("version"));
                                    if (result > 0){
                                        return site_id;
                                    }else{
                                        // удалить из диспетчера
                                        synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", id, Long.valueOf(externalId));
                                        // -1 when the server took the edit but the local row did
                                        // not change.
                                        return -1;
                                    }
                                }
                                else{
                                    // проверяем на ошибки
                                    synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", id, Long.valueOf(externalId));

                                    // The error object is shown after the first entry is written.
                                    JSONObject error = null;
                                    try{
                                        error = response.getJSONObject("error");
                                    }
                                    catch (Exception e){
                                    }
                                    if (error!=null){

                                        showError(error);
                                    }
                                    String message = null;
                                    // The same entry is written a second time before the message.
                                    synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", id, Long.valueOf(externalId));
                                    try{
                                        message = response.getString("message");
                                    }
                                    catch (Exception e){
                                    }
                                    // A null message shows nothing.
                                    showMessage(message);
                                    return 0;
                                }
                            }
                        }
                        else{
                            // удалить из диспетчера
                            synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", id, Long.valueOf(externalId));
                            // An empty version_ok object counts as an edit error.
                            return 0;
                        }
                    }else{
                        // удалить из диспетчера
                        synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", id, Long.valueOf(externalId));
                        // A reply without version_ok also logs an edit error.
                        return 0;
                    }

                }
                else{
                    // Accounts without a name or a server id are skipped with no dispatcher entry.
                    return 0;
                }
            }
            catch (Exception e){
            }
            // удалить из диспетчера
            synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", id, -1L);
        }
        // A missing row ends here with no entry; after an exception, the line just above logs the
        // error with -1.
        return 0;
    }

    /**
     * Budget version of editAccount, with no name or server-id precondition. A budget never
     * uploaded therefore still queries the server. If the reply has no version_ok,
     * Long.valueOf(null) in that branch throws, and the line after the catch logs the entry with
     * -1 instead.
     */
    public long editBudget(Budget budget, long id, String login, String password) {
        Log.i("-=zalbezo=-", "TYPE_SYNC_EDIT_BUDGET");
        // A null cursor returns 0 with nothing logged.
        Cursor cursor = budget.selectOneField(id);
        if (cursor != null){
            // Created before the try so the logging after the catch can use it.
            SynchDb synchDb = new SynchDb(context,budget.getSQLiteDatabase());
            try {
                // получаем поля
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                // The server id may be null here and still reaches the request.
                String externalId = cursor.getString(cursor.getColumnIndex("external_id"));
                // Local version for the comparison below.
                Long version = cursor.getLong(cursor.getColumnIndex("version"));
                // Blank becomes null, so restBudgetGet leaves external_id out.
                if (externalId!=null && externalId.trim().equalsIgnoreCase("")){
                    externalId = null;
                }
                // The cursor closes before any network call.
                cursor.close();
                // проверяем на сервере версию
                String responseStr = restBudgetGet(String.valueOf(id), login,password,name,externalId);
                // A failed connection gives "{}" and ends in the logging branch.
                JSONObject response = new JSONObject(responseStr);
                JSONObject versionOk = null;
                try{
                    // A missing key leaves versionOk null.
                    versionOk = response.getJSONObject("version_ok");
                }
                catch (Exception e){
                }
                if (versionOk != null){
                    // An empty version_ok counts as an error, like a missing one.
                    if (versionOk.names()!=null && versionOk.names().length()>0){
                        // site_budget is the object under the first key of version_ok.
                        JSONObject site_budget = versionOk.getJSONObject(String.valueOf(versionOk.names().getLong(0)));
                        // getLong throws if the version is missing, sending control to the catch.
                        long siteVersion = site_budget.getLong("version");

                        // Same rule as for accounts: only a strictly higher site version opens the
                        // dialog.
                        if (siteVersion > version){
                            // на сайте версия выше чем в таблице редактируем на не сети
                            Intent intent = new Intent("android.intent.action.MAIN");
                            intent.setClass(context, org.zalbezo.android.sync.VersionAlertDialog.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            StringBuffer message = new StringBuffer();
                            // Server name and description are shown only when present.
                            message.append("<b>"+context.getString(R.string.version_on_the_site)+":</b><br/>");
                            // Each server field is read in its own try, so a missing one stays
                            // null.
                            String budget_name = null;
                            try{
                                budget_name = site_budget.getString("name");
                            }
                            catch (Exception e){
                            }
                            String budget_description = null;
                            try{
                                budget_description = site_budget.getString("description");
                            }
                            catch (Exception e){
                            }
                            if (budget_name!=null){
                                message.append("<br/>");
                                message.append(context.getString(R.string.name));
                                message.append(": ");
                                message.append(budget_name);
                            }
                            if (budget_description!=null){
                                message.append("<br/>");
                                message.append(context.getString(R.string.description));
                                message.append(": ");
                                message.append(budget_description);
                            }

                            // The local name and description always follow, with null printed as
                            // null.
                            message.append("<br/><b>"+context.getString(R.string.version_of_the_app)+":</b><br/>");
                            message.append(context.getString(R.string.name));
                            message.append(": ");
                            message.append(name);
                            message.append("<br/>"+context.getString(R.string.description));
                            message.append(": ");
                            message.append(description);

                            intent.putExtra("message", message.toString());
                            // EDIT_BUDGET tells the dialog which record kind to handle.
                            intent.putExtra("type", "EDIT_BUDGET");
                            intent.putExtra("_id", id);
                            intent.putExtra("version", siteVersion);
                            intent.putExtra("external_id", Long.valueOf(externalId));

                            intent.putExtra("json", site_budget.toString());

                            context.startActivity(intent);
                            // 0 means the dialog was opened and nothing was sent.
                            return 0;
                        }
                        else{
                            // все нормально, редактируем на сайте
                            responseStr = restBudgetEdit(String.valueOf(id), login, password, name, description,externalId);
                            // The edit reply replaces the version reply.
                            response = new JSONObject(responseStr);
                            JSONObject editOk = null;
                            try{
                                // The success key is edit_budget_ok.
                                editOk = response.getJSONObject("edit_budget_ok");
                            }
                            catch (Exception e){
                            }
                            if (editOk != null){
                                long site_id = editOk.getLong("site_id");
                                // The reply's site id and version are written to the local row.
                                long result = budget.edit(id, site_id, editOk.getLong("version"));
                                if (result > 0){
                                    return site_id;
                                }else{
                                    // удалить из диспетчера
                                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", id, Long.valueOf(externalId));
                                    // -1 when the server took the edit but the local row did not
                                    // change.
                                    return -1;
                                }
                            }
                            else{
                                // проверяем на ошибки
                                synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", id, Long.valueOf(externalId));

                                // On rejection the error object is shown between two identical
                                // entries.
                                JSONObject error = null;
                                try{
                                    error = response.getJSONObject("error");
                                }
                                catch (Exception e){
                                }
                                if (error!=null){

                                    showError(error);
                                }
                                String message = null;
                                // Second write of the same entry before the message.
                                synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", id, Long.valueOf(externalId));
                                try{
                                    message = response.getString("message");
                                }
                                catch (Exception e){
                                }
                                showMessage(message);
                                // 0 after a rejection.
                                return 0;
                            }
                        }
                    }
                    else{
                        // удалить из диспетчера
                        synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", id, Long.valueOf(externalId));
                        // An empty version_ok is logged as an edit error.
                        return 0;
                    }
                }else{
                    // удалить из диспетчера
                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", id, Long.valueOf(externalId));
                    // No version_ok at all is logged the same way.
                    return 0;
                }
            }
            catch (Exception e){
            }
            // удалить из диспетчера
            synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", id, -1L);
        }
        // 0 for missing rows and after the catch.
        return 0;
    }

    /**
     * The same version check and edit for a planned budget cost line, with the sum and currency
     * added to both the dialog and the edit request. It returns site_id, -1 or 0 on the same paths
     * as editBudget.
     */
    public long editBudgetCosts(Budget budget, long id, String login, String password) {
        Log.i("-=zalbezo=-", "TYPE_SYNC_EDIT_BUDGET_COSTS");
        // The line is read from the budget cost details table.
        Cursor cursor = budget.selectOneFieldDetailsCosts(id);
        if (cursor != null){
            SynchDb synchDb = new SynchDb(context,budget.getSQLiteDatabase());
            try {
                // получаем поля
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                // The sum is a double and is sent as String.valueOf text.
                double sum = cursor.getDouble(cursor.getColumnIndex("sum"));
                // If Currency.valueOf throws, the catch logs the entry with -1.
                Currency currency = Currency.valueOf(cursor.getString(cursor.getColumnIndex("currency")));
                String externalId = cursor.getString(cursor.getColumnIndex("external_id"));
                Long version = cursor.getLong(cursor.getColumnIndex("version"));
                if (externalId!=null && externalId.trim().equalsIgnoreCase("")){
                    externalId = null;
                }
                cursor.close();
                // The name and server id go to the get request.
                String responseStr = restBudgetCostsGet(String.valueOf(id), login,password,name,externalId);
                JSONObject response = new JSONObject(responseStr);
                JSONObject versionOk = null;
                try{
                    versionOk = response.getJSONObject("version_ok");
                }
                catch (Exception e){
                }
                if (versionOk != null){
                    if (versionOk.names()!=null && versionOk.names().length()>0){
                        // The first key of version_ok gives the server copy.
                        JSONObject site_budget = versionOk.getJSONObject(String.valueOf(versionOk.names().getLong(0)));
                        long siteVersion = site_budget.getLong("version");

                        // A strictly newer server version opens the dialog.
                        if (siteVersion > version){
                            // на сайте версия выше чем в таблице редактируем на не сети
                            Intent intent = new Intent("android.intent.action.MAIN");
                            intent.setClass(context, org.zalbezo.android.sync.VersionAlertDialog.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            StringBuffer message = new StringBuffer();
                            message.append("<b>"+context.getString(R.string.version_on_the_site)+":</b><br/>");
                            String budget_name = null;
                            try{
                                budget_name = site_budget.getString("name");
                            }
                            catch (Exception e){
                            }
                            String budget_description = null;
                            try{
                                budget_description = site_budget.getString("description");
                            }
                            catch (Exception e){
                            }
                            // The server currency must be a known value, or it stays null.
                            Currency currency_value = null;
                            try{
                                currency_value = Currency.valueOf(site_budget.getString("currency"));
                            }
                            catch (Exception e){
                            }
                            // The server sum is read as text into a BigDecimal; both it and the
                            // currency must parse before the sum line is shown.
                            BigDecimal sum_value = null;
                            try{
                                sum_value = new BigDecimal(site_budget.getString("sum"));
                            }
                            catch (Exception e){
                            }

                            if (budget_name!=null){
                                message.append("<br/>");
                                message.append(context.getString(R.string.name));
                                message.append(": ");
                                message.append(budget_name);
                            }
                            if (budget_description!=null){
                                message.append("<br/>");
                                message.append(context.getString(R.string.description));
                                message.append(": ");
                                message.append(budget_description);
                            }

                            // The sum line appears only when both the currency and the sum parsed.
                            if (currency_value!=null && sum_value != null){
                                message.append("<br/>");
                                message.append(context.getString(R.string.sum));
                                message.append(": ");
                                message.append(currency_value.format(sum_value));
                            }

                            // The local side follows the server side.
                            message.append("<br/><b>"+context.getString(R.string.version_of_the_app)+":</b><br/>");
                            message.append(context.getString(R.string.name));
                            message.append(": ");
                            message.append(name);
                            message.append("<br/>"+context.getString(R.string.description));
                            message.append(": ");
                            message.append(description);
                            message.append("<br/>"+context.getString(R.string.sum));
                            message.append(": ");
                            // new BigDecimal(sum) takes the exact binary value of the double, so
                            // 0.1 becomes
                            // 0.1000000000000000055511151231257827021181583404541015625, and the
                            // shown text depends on how Currency.format rounds it.
                            message.append(currency.format(new BigDecimal(sum)));

                            intent.putExtra("message", message.toString());
                            // EDIT_BUDGET_COSTS is the type tag for the dialog.
                            intent.putExtra("type", "EDIT_BUDGET_COSTS");
                            intent.putExtra("_id", id);
                            intent.putExtra("version", siteVersion);
                            // A non-numeric or null server id throws here and reaches the catch.
                            intent.putExtra("external_id", Long.valueOf(externalId));

                            intent.putExtra("json", site_budget.toString());

                            context.startActivity(intent);
                            return 0;
                        }
                        else{
                            // все нормально, редактируем на сайте
                            responseStr = restBudgetCostsEdit(String.valueOf(id), login, password, name, description, String.valueOf(sum), currency.getCode(), externalId);
                            response = new JSONObject(responseStr);
                            JSONObject editOk = null;
                            try{
                                // The success key is edit_budget_costs_ok.
                                editOk = response.getJSONObject("edit_budget_costs_ok");
                            }
                            catch (Exception e){
                            }
                            if (editOk != null){
                                long site_id = editOk.getLong("site_id");
                                // The reply's site id and version are stored on the line.
                                long result = budget.editDetailsCosts(id, site_id, editOk.getLong("version"));
                                if (result > 0){
                                    return site_id;
                                }else{
                                    // удалить из диспетчера
                                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", id, Long.valueOf(externalId));
                                    // -1 when the local line was not updated.
                                    return -1;
                                }
                            }
                            else{
                                // проверяем на ошибки
                                synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", id, Long.valueOf(externalId));

                                JSONObject error = null;
                                try{
                                    error = response.getJSONObject("error");
                                }
                                catch (Exception e){
                                }
                                if (error!=null){

                                    showError(error);
                                }
                                String message = null;
                                // The entry is written again after the error object.
                                synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", id, Long.valueOf(externalId));
                                try{
                                    message = response.getString("message");
                                }
                                catch (Exception e){
                                }
                                showMessage(message);
                                return 0;
                            }
                        }
                    }
                    else{
                        // удалить из диспетчера
                        synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", id, Long.valueOf(externalId));
                        return 0;
                    }
                }else{
                    // удалить из диспетчера
                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", id, Long.valueOf(externalId));
                    return 0;
                }
            }
            catch (Exception e){
                // Exceptions are logged and printed before the entry with -1 below.
                Log.i("-=zalbezo=-", "EXCEPTION:");
                e.printStackTrace();
            }
            // удалить из диспетчера
            synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", id, -1L);
        }
        // 0 for missing rows and after exceptions.
        return 0;
    }


    /**
     * Отправляем изменения дохода бюджета на сервер.
     * 
     * @param _id Identity long.
     * @param authToken Авторизационный токен.
     * @param deviceId Уникальный номер устройства.
     */
    public long editBudgetIncome(Budget budget, long _id, String authToken, String deviceId){
    	// Version check and edit for a planned budget income line. It returns site_id on success
    	// and -1 when the server took the edit but the local update failed. Every other path,
    	// including the dialog, ends at the final return 0.
    	Log.i("-=zalbezo=-", "TYPE_SYNC_EDIT_BUDGET_INCOME");
       	// A null cursor returns 0 with nothing logged.
       	Cursor cursor  = budget.selectOneFieldDetailsIncome(_id);
       	
       	if(cursor != null){
           	// The dispatcher and the three locals are declared outside the try so the catch can
           	// reach them.
           	SynchDb synchDb = new SynchDb(context, budget.getSQLiteDatabase());
           	// name and version are declared here but assigned inside the try.
           	String name = null;
           	Long version = null;
           	String external_id = null;
       		
           	try
    		{
	           	name = cursor.getString(cursor.getColumnIndex("name"));
	           	String description = cursor.getString(cursor.getColumnIndex("description"));
	           	double sum = cursor.getDouble(cursor.getColumnIndex("sum"));
	           	Currency currency = Currency.valueOf(cursor.getString(cursor.getColumnIndex("currency")));
	           	external_id = cursor.getString(cursor.getColumnIndex("external_id"));
	        	version = cursor.getLong(cursor.getColumnIndex("version"));
	        	
	           	// Blank becomes null, which leaves external_id out of the get request.
	           	if (external_id != null && external_id.trim().equalsIgnoreCase("")) external_id = null;

	           	cursor.close();

	           	// authToken goes out as login and deviceId as password; the device_id field itself
	           	// still comes from preferences.
	           	String result = restBudgetIncomeGet(String.valueOf(_id), authToken, 
	           			deviceId, name, external_id);
	           	
				// "{}" from a failed connection has no version_ok.
				JSONObject jsonObjectResult = new JSONObject(result);
				JSONObject jsonObjectResultVersionOk = null;
				
	           	try
	    		{
					// A missing key leaves the object null.
					jsonObjectResultVersionOk = jsonObjectResult.getJSONObject("version_ok");
	    		}
	           	catch(Exception e){}
	    		
	           	if(jsonObjectResultVersionOk != null){//сервис вернул версию
						// An empty version_ok logs an error and falls through to return 0.
						if (jsonObjectResultVersionOk.names() != null && jsonObjectResultVersionOk.names().length() > 0){
							// The key is parsed as a long and turned back into text, so a
							// non-numeric key throws JSONException into the catch.
							String id = Long.valueOf(jsonObjectResultVersionOk.names().getLong(0)).toString();
		    				JSONObject jsonObjectResultVersionOkItem = jsonObjectResultVersionOk.getJSONObject(id);
		    				
		    				// getLong throws if version is missing.
		    				long version_site = jsonObjectResultVersionOkItem.getLong("version");
		    				// Logs both versions before the comparison.
		    				Log.i("-=zalbezo=-", "TYPE_SYNC_EDIT_BUDGET_INCOME --:" + version_site + ":" + version);
		    				//проверка версий
		    				if(version_site > version){
		    					//версия на сайте новее
		    					
		    					//вывод диалога
		    					Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		    					// The dialog activity receives its data through extras.
		    					mainIntent.setClass(context, VersionAlertDialog.class);
		    					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    					// HTML message: server side first, then the local side.
		    					StringBuffer message = new StringBuffer();
		    					message.append("<b>" + context.getString(R.string.version_on_the_site) + ":</b><br/>");

		    					// Optional server fields, each read in its own try.
		    					String colloborator_name = null;
		    					try{ colloborator_name = jsonObjectResultVersionOkItem.getString("name"); }catch(Exception e){}
		    					String colloborator_description = null;
		    					try{ colloborator_description = jsonObjectResultVersionOkItem.getString("description"); }catch(Exception e){}
		    					Currency colloborator_currency = null;
		    					// The server currency must be a known value or the sum line is
		    					// skipped.
		    					try{ colloborator_currency = Currency.valueOf(jsonObjectResultVersionOkItem.getString("currency")); }catch(Exception e){}
		    					BigDecimal colloborator_sum = null;
		    					// The server sum is read as text into a BigDecimal.
		    					try{ colloborator_sum = new BigDecimal(jsonObjectResultVersionOkItem.getString("sum")); }catch(Exception e){}
		    					
		    					if(colloborator_name != null){
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.name));
		    						message.append(": ");
		    						message.append(colloborator_name);
		    					}
		    					if(colloborator_description != null){ 
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.description));
		    						message.append(": ");
		    						message.append(colloborator_description);
		    					}
		    					// The sum appears only when both the currency and the sum parsed.
		    					if(colloborator_currency != null && colloborator_sum != null){
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.sum));
		    						message.append(": ");
		    						message.append(colloborator_currency.format(colloborator_sum));
		    					}
		    					
		    					//Данные
		    					message.append("<br/><b>" + context.getString(R.string.version_of_the_app) + ":</b><br/>");
		    					// The local side is always written, with new BigDecimal(sum)
		    					// taking the double's exact binary value.
		    					message.append(context.getString(R.string.name)).append(": ").append(name)
			 					.append("<br/>").append(context.getString(R.string.description)).append(": ").append(description)
			 					.append("<br/>").append(context.getString(R.string.sum)).append(": ").append(currency.format(new BigDecimal(sum)));
		    					
		    					mainIntent.putExtra("message", message.toString());
		    					// EDIT_BUDGET_INCOME is the type tag for the dialog.
		    					mainIntent.putExtra("type", "EDIT_BUDGET_INCOME");
		    					mainIntent.putExtra("_id", _id);
		    					mainIntent.putExtra("version", version_site);
		    					// A null server id throws here and reaches the catch instead of
		    					// opening the dialog.
		    					mainIntent.putExtra("external_id", Long.valueOf(external_id));
		    					mainIntent.putExtra("json", jsonObjectResultVersionOkItem.toString());
		    					
		    					// Unlike editAccount there is no return here; control reaches the
		    					// final return 0.
		    					context.startActivity(mainIntent);
		    				}
		    				else{
		                       	//версия на сайте не новее, отправляем изменения
		    	            	String resultService = restBudgetIncomeEdit(String.valueOf(_id), authToken, deviceId,
		    	            			name, description, String.valueOf(sum), currency.getCode(), external_id);
		    	            	
		    	    			// The edit reply is parsed separately from the version reply.
		    	    			JSONObject jsonObjectResultService = new JSONObject(resultService);
		    	    			JSONObject jsonObjectResultServiceOk = null;

		    	    			//в ответ пришло, что все ОК
		    					try{
		    		            	// The success key is edit_budget_income_ok.
		    		            	jsonObjectResultServiceOk = jsonObjectResultService.getJSONObject("edit_budget_income_ok");
		    		    		}
		    		           	catch(Exception e){}
		    					// The success path always returns, either site_id or -1.
		    					if(jsonObjectResultServiceOk != null){
		    						long site_id = jsonObjectResultServiceOk.getLong("site_id");
		    						long site_version = jsonObjectResultServiceOk.getLong("version");
		    						
		    						// A positive edit count returns site_id.
		    						if (budget.editDetailsIncome(_id, site_id, site_version) > 0){
		    							return site_id;//ОК
		    						}
		    						else{
		    							// The server took the edit but the local line did not
		    							// change.
		    							synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", 
		    									"budgetincome", _id, Long.valueOf(external_id));
		    						}
		    						// -1 is returned after the entry is logged.
		    						return -1;
		    					}
		    					else{
		    						// First entry for a rejected edit.
		    						synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", 
		    								"budgetincome", _id, Long.valueOf(external_id));
		    					}

		    					// Reached only after a rejected edit; the error object is shown,
		    					// then the entry is logged again with the same key.
		    					JSONObject jsonObjectResultServiceError = null;
		    					try{
		    		            	jsonObjectResultServiceError = jsonObjectResultService.getJSONObject("error");
		    		    		}
		    		           	catch(Exception e){}
		    					if(jsonObjectResultServiceError != null){
		    						showError(jsonObjectResultServiceError);
		    					}
		    					// Second write of the same entry.
		    					synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", 
		    							"budgetincome", _id, Long.valueOf(external_id));

		    					String message = null;
		    					try{ message = jsonObjectResultService.getString("message"); }catch(Exception e){}
		    					// A null message shows nothing.
		    					showMessage(message);
		    				}
		    			}
		    			else{
							// An empty version_ok is logged as an edit error.
							synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", 
									"budgetincome", _id, Long.valueOf(external_id));
		    			}
	           	}
	           	else{
	           		//ответ без version_ok, фиксируем ошибку
	           		synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", 
	           				"budgetincome", _id, Long.valueOf(external_id));
	   	        	// A reply without version_ok returns 0 at once.
	   	        	return 0;
	           	}
    		}
    		catch (Exception e)
    		{
   				// Exceptions are logged with -1 in the server-id slot.
   				synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", 
   						"budgetincome", _id, Long.valueOf(-1));
    		}
       	}
       	// 0 for the dialog, rejection and missing-row paths.
       	return 0;
    }
    
    /**
     * Отправляем изменения расхода на сервер.
     * 
     * @param _id Identity long.
     * @param authToken Авторизационный токен.
     * @param deviceId Уникальный номер устройства.
     */
    public long editCosts(Costs costs, long _id, String authToken, String deviceId){
       	// Version check and edit for a cost. As in addCosts, links are swapped for server ids, and
       	// the group and account names are kept for the dialog. A cost whose account has no server
       	// id returns 0 before any request. Success returns site_id; a failed local update after
       	// success returns -1.
       	Cursor cursor  = costs.selectOneField(_id);
       	
       	if(cursor != null){
           	// Locals are declared outside the try so the catch can log.
           	SynchDb synchDb = new SynchDb(context, costs.getSQLiteDatabase());
           	String name = null;
           	Long version = null;
           	String external_id = null;

           	try
    		{
	           	name = cursor.getString(cursor.getColumnIndex("name"));
	        	String description = cursor.getString(cursor.getColumnIndex("description"));
	        	double sum = cursor.getDouble(cursor.getColumnIndex("sum"));
	        	String currency_str = cursor.getString(cursor.getColumnIndex("currency"));
	        	long group_id = cursor.getLong(cursor.getColumnIndex("group_id"));
	        	long account_id = cursor.getLong(cursor.getColumnIndex("account_id"));
	        	Currency currency = Currency.valueOf(currency_str);
	           	String date = cursor.getString(cursor.getColumnIndex("date"));
	        	// The row's own server id, made null when blank.
	        	external_id = cursor.getString(cursor.getColumnIndex("external_id"));

	        	// Budget link columns are read as text and parsed below.
	        	String budgetcosts_id_str = cursor.getString(cursor.getColumnIndex("budgetcosts_id"));
		        String unplannedbudget_id_str = cursor.getString(cursor.getColumnIndex("unplannedbudget_id"));
	        	// Local version for the comparison.
	        	version = cursor.getLong(cursor.getColumnIndex("version"));
	           	
	           	if (external_id != null && external_id.trim().equalsIgnoreCase("")) external_id = null;

	           	cursor.close();

	           	// null or non-numeric link text leaves -1, meaning no link.
	           	long budgetcosts_id = -1;
		        try{ budgetcosts_id = Long.parseLong(budgetcosts_id_str); }catch(Exception e){}
		        long unplannedbudget_id = -1;
		        try{ unplannedbudget_id = Long.parseLong(unplannedbudget_id_str); }catch(Exception e){}
		        
		        String budgetcosts_external_id = null;
		        String unplannedbudget_external_id = null;
		        // A planned cost line wins over the unplanned budget.
		        if(budgetcosts_id > 0){
					Cursor cursor_budgetcosts = new Budget(context, costs.getSQLiteDatabase())
						.selectOneFieldDetailsCosts(budgetcosts_id);
					if (cursor_budgetcosts != null){
						budgetcosts_external_id = cursor_budgetcosts.getString(cursor_budgetcosts.getColumnIndex("external_id")); 
						cursor_budgetcosts.close();						
					}
		        }
		        else if(unplannedbudget_id > 0){
					// The unplanned budget is looked up only without a planned line.
					Cursor cursor_unplannedbudget = new Budget(context, costs.getSQLiteDatabase())
						.selectOneField(unplannedbudget_id);
					if (cursor_unplannedbudget != null){
						unplannedbudget_external_id = cursor_unplannedbudget.getString(cursor_unplannedbudget.getColumnIndex("external_id")); 
						cursor_unplannedbudget.close();						
					}
		        }
		        
		        // Empty text for no group; restCostsEdit sends it as "null".
		        String group_external_id = "";
		        // The group name is kept only for the dialog's local side.
		        String group_name = "";
		        if(group_id > 0){
					// A new Group helper on the same database.
					Cursor cursor_group = new Group(context, costs.getSQLiteDatabase()).selectOneField(group_id);
					if (cursor_group != null){
						group_external_id = cursor_group.getString(cursor_group.getColumnIndex("external_id"));
						group_name = cursor_group.getString(cursor_group.getColumnIndex("name"));
						cursor_group.close();
					}
		        }
		        
				// The account name is kept only for the dialog.
				Cursor cursor_account = new Account(context, costs.getSQLiteDatabase()).selectOneField(account_id);
				String account_external_id = null;
				// Stays empty text when the account row is missing.
				String account_name = "";
				if (cursor_account != null){
					account_external_id = cursor_account.getString(cursor_account.getColumnIndex("external_id"));
					account_name = cursor_account.getString(cursor_account.getColumnIndex("name"));
					cursor_account.close();
				}
				if(account_external_id == null){
					//счет еще не синхронизировали, код сайта не известен
					return 0;
				}

	           	//запрашиваем версию на сервисе
				String result = restCostsGet(String.valueOf(_id), 
						authToken, deviceId, name, external_id);
				
				// "{}" from a failed connection has no version_ok.
				JSONObject jsonObjectResult = new JSONObject(result);
				JSONObject jsonObjectResultVersionOk = null;
	           	try
	    		{
					jsonObjectResultVersionOk = jsonObjectResult.getJSONObject("version_ok");
	    		}
	           	catch(Exception e){}
	    		
	           	// The version_ok object holds the server copy under its first key.
	           	if(jsonObjectResultVersionOk != null){//сервис вернул версию
						// An empty version_ok is logged as an edit error.
						if (jsonObjectResultVersionOk.names() != null && jsonObjectResultVersionOk.names().length() > 0){
							// The key round-trips through long, so a non-numeric key throws.
							String id = Long.valueOf(jsonObjectResultVersionOk.names().getLong(0)).toString();
		    				JSONObject jsonObjectResultVersionOkItem = jsonObjectResultVersionOk.getJSONObject(id);
		    				
		    				// For example, site version 7 against local 6 opens the dialog, while
		    				// 6 against 6 sends the edit.
		    				long version_site = jsonObjectResultVersionOkItem.getLong("version");
		    				//проверка версий
		    				if(version_site > version){
		    					//версия на сайте новее
		    					
		    					//вывод диалога
		    					Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		    					// The dialog activity gets its data through extras.
		    					mainIntent.setClass(context, VersionAlertDialog.class);
		    					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    					StringBuffer message = new StringBuffer();
		    					message.append("<b>" + context.getString(R.string.version_on_the_site) + ":</b><br/>");
		    					
		    					// Optional server fields: account name, name, description, group
		    					// name, currency and sum.
		    					String colloborator_account_name = null;
		    					try{ colloborator_account_name = jsonObjectResultVersionOkItem.getString("account_name"); }catch(Exception e){}
		    					String colloborator_name = null;
		    					try{ colloborator_name = jsonObjectResultVersionOkItem.getString("name"); }catch(Exception e){}
		    					String colloborator_description = null;
		    					try{ colloborator_description = jsonObjectResultVersionOkItem.getString("description"); }catch(Exception e){}
		    					String colloborator_group_name = null;
		    					try{ colloborator_group_name = jsonObjectResultVersionOkItem.getString("group_name"); }catch(Exception e){}
		    					Currency colloborator_currency = null;
		    					try{ colloborator_currency = Currency.valueOf(jsonObjectResultVersionOkItem.getString("currency")); }catch(Exception e){}
		    					BigDecimal colloborator_sum = null;
		    					try{ colloborator_sum = new BigDecimal(jsonObjectResultVersionOkItem.getString("sum")); }catch(Exception e){}

		    					// The account line leads without a break tag, since it opens the
		    					// block.
		    					if(colloborator_account_name != null){
		    						message.append(context.getString(R.string.account));
		    						message.append(": ");
		    						message.append(colloborator_account_name);
		    					}
		    					if(colloborator_name != null){
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.name));
		    						message.append(": ");
		    						message.append(colloborator_name);
		    					}
		    					if(colloborator_description != null){ 
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.description));
		    						message.append(": ");
		    						message.append(colloborator_description);
		    					}
		    					// The group line appears only when the server sent a group name.
		    					if(colloborator_group_name != null){
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.group));
		    						message.append(": ");
		    						message.append(colloborator_group_name);
		    					}
		    					// The sum line needs both the currency and the sum to parse.
		    					if(colloborator_currency != null && colloborator_sum != null){
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.sum));
		    						message.append(": ");
		    						message.append(colloborator_currency.format(colloborator_sum));
		    					}

		    					//Данные
		    					message.append("<br/><b>" + context.getString(R.string.version_of_the_app) + ":</b><br/>");
		    					// The local side lists account, name, description, group and sum
		    					// in the same order as the server side.
		    					message.append(context.getString(R.string.account)).append(": ").append(account_name)
			 					.append("<br/>").append(context.getString(R.string.name)).append(": ").append(name)
			 					.append("<br/>").append(context.getString(R.string.description)).append(": ").append(description)
			 					.append("<br/>").append(context.getString(R.string.group)).append(": ").append(group_name)
			 					.append("<br/>").append(context.getString(R.string.sum)).append(": ").append(currency.format(new BigDecimal(sum)));

			 					// The message goes to the dialog as an extra.
			 					mainIntent.putExtra("message", message.toString());
		    					mainIntent.putExtra("type", "EDIT_COSTS");
		    					mainIntent.putExtra("_id", _id);
		    					mainIntent.putExtra("version", version_site);
		    					// A null server id throws here and reaches the catch.
		    					mainIntent.putExtra("external_id", Long.valueOf(external_id));
		    					mainIntent.putExtra("json", jsonObjectResultVersionOkItem.toString());

		    					context.startActivity(mainIntent);
		    				}
		    				else{
		                       	//версия на сайте не новее, отправляем изменения
		    	            	String resultService = restCostsEdit(String.valueOf(_id), 
		    	            			authToken, deviceId,
		    	            			name, description,
		    	            			String.valueOf(sum), currency.getCode(), date, 
		    	            			group_external_id, account_external_id, 
		    	            			budgetcosts_external_id, unplannedbudget_external_id, 
		    	            			external_id);
		    	    			// The edit reply is parsed separately.
		    	    			JSONObject jsonObjectResultService = new JSONObject(resultService);
		    	    			JSONObject jsonObjectResultServiceOk = null;
		    					try{
		    		            	// The success key is edit_costs_ok.
		    		            	jsonObjectResultServiceOk = jsonObjectResultService.getJSONObject("edit_costs_ok");
		    		    		}
		    		           	catch(Exception e){}
		    					if(jsonObjectResultServiceOk != null){
		    						long site_id = jsonObjectResultServiceOk.getLong("site_id");
		    						long site_version = jsonObjectResultServiceOk.getLong("version");
		    						
		    						// A positive edit count returns site_id.
		    						if (costs.edit(_id, site_id, site_version) > 0){
		    							return site_id;//ОК
		    						}
		    						else{ 
		    							synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT",
		    									"transactiontab", _id, Long.valueOf(external_id));
		    						}
		    						// -1 after logging a failed local update.
		    						return -1;
		    					}
		    					else{
	    							// First entry for a rejected edit.
	    							synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT",
	    									"transactiontab", _id, Long.valueOf(external_id));
	    						}
		    					
		    					// The error object is shown before the second entry.
		    					JSONObject jsonObjectResultServiceError = null;
		    					try{
		    		            	jsonObjectResultServiceError = jsonObjectResultService.getJSONObject("error");
		    		    		}
		    		           	catch(Exception e){}
		    					if(jsonObjectResultServiceError != null){
		    						showError(jsonObjectResultServiceError);
		    					}
		    					// Second write of the same entry.
		    					synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT",
										"transactiontab", _id, Long.valueOf(external_id));

		    					String message = null;
								try{message = jsonObjectResultService.getString("message");}catch(Exception e){}
								showMessage(message);
		    				}
		    			}
		    			else{
	    					// An empty version_ok is logged as an edit error.
	    					synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT",
									"transactiontab", _id, Long.valueOf(external_id));
		    			}
	           	}
	           	else{
	           		//ответ без version_ok, фиксируем ошибку
	           		synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT",
	   						"transactiontab", _id, Long.valueOf(external_id));
	   	        	// No version_ok: log and return 0.
	   	        	return 0;
	           	}
    		}
    		catch (Exception e)
    		{
   				// Exceptions are logged with -1 as the server id.
   				synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT",
   						"transactiontab", _id, Long.valueOf(-1));
    		}
        }
       	// 0 for the dialog, rejection and missing-row paths.
       	return 0;
    }


	/**
	 * Version check and edit for an income group. email and hash fill the login and password
	 * fields. Unlike the budget variants, a missing or empty version_ok logs an error and returns
	 * at once. A newer server copy opens a dialog that shows only the two names. It returns
	 * site_id, -1 if the local update failed, or 0.
	 */
	public long editGroupIncome(Group group, long _id, String email,
			String hash) {
		long site_id = 0;
		// A null cursor returns 0 with nothing logged.
		Cursor cursor = group.selectOneField(_id);
		if (cursor != null) {
			// Created before the try so the catch can log.
			SynchDb synchDb = new SynchDb(context, group.getSQLiteDatabase());
			try {
				// Holds the edit count from group.edit.
				int j = 0;
				String name = cursor.getString(cursor.getColumnIndex("name"));
				// Parent's local id, looked up below for its server id.
				Long parent_id = cursor.getLong(cursor.getColumnIndex("parent_id"));
				String external_id = cursor.getString(cursor.getColumnIndex("external_id"));
				Long version = cursor.getLong(cursor.getColumnIndex("version"));
				// A blank server id becomes null, which skips the whole edit.
				if (external_id != null && external_id.trim().equalsIgnoreCase(""))
					external_id = null;
				cursor.close();
				String parent_external_id = null;
				// The same cursor variable is reused for the parent lookup after the row cursor
				// closed.
				cursor = group.selectOneField(parent_id);
				// Blank parent server ids are treated as none.
				if (cursor != null) {
					parent_external_id = cursor.getString(cursor.getColumnIndex("external_id"));
					if (parent_external_id != null && parent_external_id.trim().equalsIgnoreCase(""))
						parent_external_id = null;
				}
				// Closed only when the parent lookup returned a cursor.
				if (cursor != null)
					cursor.close();
				// Groups without a name or server id are skipped with no entry.
				if (name != null && name.length() > 0 && external_id != null) {
					// The name goes with both ids to the get request.
					String strresult = restGroupIncomeGet(String.valueOf(_id), email, hash, name, external_id);
					JSONObject json = new JSONObject(strresult);
					JSONObject group_json = null;
					try {
						group_json = json.getJSONObject("version_ok");
					} catch (Exception e) {}
					// A missing or empty version_ok takes the else branch below and returns.
					if (group_json != null && group_json.names() != null && group_json.names().length() > 0) {
						// The first key of version_ok gives the server copy.
						JSONObject jsonResult = group_json.getJSONObject(String.valueOf(group_json.names().getLong(0)));
						// The server version to compare with the local one.
						long groupVersion = jsonResult.getLong("version");
						if (groupVersion > version) { // на сайте более новая версия
							Intent intent2 = new Intent(Intent.ACTION_MAIN);
							intent2.setClass(context, VersionAlertDialog.class);
							intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							StringBuffer message = new StringBuffer();
							// The dialog message shows only the server name and the local name;
							// getString throws if the server name is missing.
							intent2.putExtra("message",
									message.append("<b>").append(context.getString(R.string.version_on_the_site)).append(":</b><br/>")
									.append(context.getString(R.string.name)).append(": ").append(jsonResult.getString("name"))
									.append("<br/><b>" + context.getString(R.string.version_of_the_app) + ":</b><br/>")
									.append(context.getString(R.string.name)).append(": ").append(name)
									.toString());
							intent2.putExtra("type", "EDIT_GROUP_INCOME");
							intent2.putExtra("_id", _id);
							intent2.putExtra("version", groupVersion);
							// A null server id cannot reach here, because of the check above.
							intent2.putExtra("external_id", Long.valueOf(external_id));
							intent2.putExtra("json", jsonResult.toString());
							context.startActivity(intent2);
							// 0 after opening the dialog; nothing was sent.
							return 0L;
						}
					} else {
						// A missing or empty version_ok is logged as an edit error.
						synchDb.addToDispatcherFinished(
								"SYNCH_GROUP_INCOME_ERROR_EDIT",
								"grouptab", _id, Long.valueOf(external_id));
						// Returns before any edit is attempted.
						return 0L;
					}
					// Reached when the server version is not newer; the local version text is
					// sent.
					strresult = restGroupIncomeEdit(String.valueOf(_id), email, hash, name, String.valueOf(version), external_id, parent_external_id);
					json = new JSONObject(strresult);
					group_json = null;
					try {
						// The success key is edit_group_income_ok.
						group_json = json.getJSONObject("edit_group_income_ok");
					} catch (Exception e) {}
					// On success the reply's ids are stored locally.
					if (group_json != null) {
						site_id = group_json.getLong("site_id");
						long versionResult = group_json.getLong("version");
						// group.edit stores the server id and version.
						j = group.edit(_id, site_id, versionResult);
						if (j > 0) {
							return site_id;
						} else {
							// -1 when the local row was not updated.
							synchDb.addToDispatcherFinished(
									"SYNCH_GROUP_INCOME_ERROR_EDIT",
									"grouptab", _id, Long.valueOf(external_id));
							return -1L;
						}
					} else {
						// Rejection path: log, show the error, log again, show the message.
						synchDb.addToDispatcherFinished(
								"SYNCH_GROUP_INCOME_ERROR_EDIT",
								"grouptab", _id, Long.valueOf(external_id));
						JSONObject json_errors = null;
						try {
							json_errors = json.getJSONObject("error");
						} catch (Exception e) {}
						if (json_errors != null) {
							showError(json_errors);
						}
						// Second write of the same entry.
						synchDb.addToDispatcherFinished(
								"SYNCH_GROUP_INCOME_ERROR_EDIT",
								"grouptab", _id, Long.valueOf(external_id));
						String message2 = null;
						try {
							message2 = json.getString("message");
						} catch (Exception e) {}
						// A null message shows nothing.
						showMessage(message2);
					}
				}
			} catch (Exception e) {
				// Exceptions are logged with -1 as the server id.
				synchDb.addToDispatcherFinished(
						"SYNCH_GROUP_INCOME_ERROR_EDIT",
						"grouptab", _id, -1L);
			}
		}
		// 0 for skipped groups, the dialog and rejections.
		return 0L;
	}

	/**
	 * Costs twin of editGroupIncome, with the same lookups, checks and returns. It uses the costs
	 * group get and edit calls and the GROUP_COSTS tags.
	 */
	public long editGroupCosts(Group group, long _id, String email, String hash) {
		long site_id = 0;
		Cursor cursor = group.selectOneField(_id);
		if (cursor != null) {
			SynchDb synchDb = new SynchDb(context, group.getSQLiteDatabase());
			try {
				int j = 0;
				String name = cursor.getString(cursor.getColumnIndex("name"));
				Long parent_id = cursor.getLong(cursor.getColumnIndex("parent_id"));
				String external_id = cursor.getString(cursor.getColumnIndex("external_id"));
				Long version = cursor.getLong(cursor.getColumnIndex("version"));
				if (external_id != null && external_id.trim().equalsIgnoreCase(""))
					external_id = null;
				cursor.close();
				String parent_external_id = null;
				cursor = group.selectOneField(parent_id);
				if (cursor != null) {
					parent_external_id = cursor.getString(cursor.getColumnIndex("external_id"));
					if (parent_external_id != null && parent_external_id.trim().equalsIgnoreCase(""))
						parent_external_id = null;
				}
				if (cursor != null)
					cursor.close();
				if (name != null && name.length() > 0 && external_id != null) {
					// The get request carries the name, local id and server id.
					String strresult = restGroupCostsGet(String.valueOf(_id), email, hash, name, external_id);
					JSONObject json = new JSONObject(strresult);
					JSONObject group_json = null;
					try {
						group_json = json.getJSONObject("version_ok");
					} catch (Exception e) {}
					// A missing or empty version_ok takes the error branch and returns.
					if (group_json != null && group_json.names() != null && group_json.names().length() > 0) {
						JSONObject jsonResult = group_json.getJSONObject(String.valueOf(group_json.names().getLong(0)));
						long groupVersion = jsonResult.getLong("version");
						// A strictly newer site version opens the dialog.
						if (groupVersion > version) { // на сайте более новая версия
							Intent intent2 = new Intent(Intent.ACTION_MAIN);
							intent2.setClass(context, VersionAlertDialog.class);
							intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							StringBuffer message = new StringBuffer();
							intent2.putExtra("message",
									message.append("<b>").append(context.getString(R.string.version_on_the_site)).append(":</b><br/>")
									.append(context.getString(R.string.name)).append(": ").append(jsonResult.getString("name"))
									.append("<br/><b>" + context.getString(R.string.version_of_the_app) + ":</b><br/>")
									.append(context.getString(R.string.name)).append(": ").append(name)
									.toString());
							intent2.putExtra("type", "EDIT_GROUP_COSTS");
							intent2.putExtra("_id", _id);
							intent2.putExtra("version", groupVersion);
							intent2.putExtra("external_id", Long.valueOf(external_id));
							intent2.putExtra("json", jsonResult.toString());
							context.startActivity(intent2);
							return 0L;
						}
					} else {
						synchDb.addToDispatcherFinished(
								"SYNCH_GROUP_COSTS_ERROR_EDIT",
								"grouptab", _id, Long.valueOf(external_id));
						return 0L;
					}
					// The local version and the parent's server id go with the edit.
					strresult = restGroupCostsEdit(String.valueOf(_id), email, hash, name, String.valueOf(version), external_id, parent_external_id);
					json = new JSONObject(strresult);
					group_json = null;
					try {
						// The success key is edit_group_costs_ok.
						group_json = json.getJSONObject("edit_group_costs_ok");
					} catch (Exception e) {}
					if (group_json != null) {
						site_id = group_json.getLong("site_id");
						long versionResult = group_json.getLong("version");
						// The reply's site id and version are stored locally.
						j = group.edit(_id, site_id, versionResult);
						if (j > 0) {
							return site_id;
						} else {
							synchDb.addToDispatcherFinished(
									"SYNCH_GROUP_COSTS_ERROR_EDIT",
									"grouptab", _id, Long.valueOf(external_id));
							return -1L;
						}
					} else {
						synchDb.addToDispatcherFinished(
								"SYNCH_GROUP_COSTS_ERROR_EDIT",
								"grouptab", _id, Long.valueOf(external_id));
						JSONObject json_errors = null;
						try {
							json_errors = json.getJSONObject("error");
						} catch (Exception e) {}
						if (json_errors != null) {
							showError(json_errors);
						}
						// Second write of the same entry after the error object.
						synchDb.addToDispatcherFinished(
								"SYNCH_GROUP_COSTS_ERROR_EDIT",
								"grouptab", _id, Long.valueOf(external_id));
						String message2 = null;
						try {
							message2 = json.getString("message");
						} catch (Exception e) {}
						showMessage(message2);
					}
				}
			} catch (Exception e) {
				// Exceptions are logged with -1 as the server id.
				synchDb.addToDispatcherFinished(
						"SYNCH_GROUP_COSTS_ERROR_EDIT",
						"grouptab", _id, -1L);
			}
		}
		return 0L;
	}


	/**
	 * Version check and edit for an income; welKey and welSecret are sent as login and password.
	 * Links are swapped for server ids as in addIncome, and the group and account names are kept
	 * for the dialog. It returns the site id on success, -1 if the local update failed, and
	 * otherwise 0.
	 */
	public long editIncome(Income income, long id, String welKey, String welSecret){
		// A null cursor returns 0 with nothing logged.
		Cursor c = income.selectOneField(id);
		if(c!=null){
			// Created before the try so the catch can log.
			SynchDb sd = new SynchDb(context, income.getSQLiteDatabase());
			// Holds the server message for rejected edits.
			String message = null;
			try{
				JSONObject jsonObject = null;
				String name=c.getString(c.getColumnIndex("name"));
				String description=c.getString(c.getColumnIndex("description"));
				double sum=c.getDouble(c.getColumnIndex("sum"));
				String currency=c.getString(c.getColumnIndex("currency"));
				long groupId=c.getLong(c.getColumnIndex("group_id"));
				long accId=c.getLong(c.getColumnIndex("account_id"));
				Currency cur = Currency.valueOf(currency);
				String date=c.getString(c.getColumnIndex("date"));
				String externalId = c.getString(c.getColumnIndex("external_id"));
				// A blank server id becomes null.
				if(externalId!=null)
					if(externalId.trim().equalsIgnoreCase("")) externalId=null;
				String budgetIdS = c.getString(c.getColumnIndex("budgetincome_id"));
				String unplannedBudgetIdS = c.getString(c.getColumnIndex("unplannedbudget_id"));
				// Local version for the comparison.
				Long version = c.getLong(c.getColumnIndex("version"));
				c.close();
				long budgetIncomeId=-1;
				String budgetIncomeExternalId=null;
				long unplannedBudgetId=-1;
				String unplannedBudgetExternalId=null;
				
				// null or non-numeric link text leaves -1.
				try{ budgetIncomeId=Long.parseLong(budgetIdS);} catch (Exception e) {}
				try{ unplannedBudgetId=Long.parseLong(unplannedBudgetIdS);} catch (Exception e) {}

				// A planned income line is read from the budget income details.
				if(budgetIncomeId>0){//1 budgetIcome
					Budget budget = new Budget(context, income.getSQLiteDatabase());
					Cursor bc = budget.selectOneFieldDetailsIncome(budgetIncomeId);
					if(bc!=null){
						budgetIncomeExternalId=bc.getString(bc.getColumnIndex("external_id"));
						bc.close();
					}
				}else if(unplannedBudgetId>0){ //2 unplannedBudget
					Budget budget = new Budget(context, income.getSQLiteDatabase());
					Cursor bc = budget.selectOneField(unplannedBudgetId);
					if(bc!=null){
						unplannedBudgetExternalId=bc.getString(bc.getColumnIndex("external_id"));
						bc.close();
					}
				}
				
				// Empty text for no group, sent as "null" by restIncomeEdit.
				String groupExternalId="";
				String groupName="";//for show version
				if(groupId>0){
					Group group = new Group(context, income.getSQLiteDatabase());
					Cursor gc= group.selectOneField(groupId);
					if(gc!=null){
						groupExternalId=gc.getString(gc.getColumnIndex("external_id"));
						groupName=gc.getString(gc.getColumnIndex("name"));
						gc.close();
					}
				}
				// The account row gives both its server id and its name.
				Account account = new Account(context, income.getSQLiteDatabase());
				Cursor ac = account.selectOneField(accId);
				String accountExternalId=null;
				String accountName="";//for show version
				if(ac!=null){
					accountExternalId=ac.getString(ac.getColumnIndex("external_id"));
					accountName=ac.getString(ac.getColumnIndex("name"));//for show version
					ac.close();
				}

				// No account server id: return before any request or entry.
				if(accountExternalId==null) return 0;
				
				// The local id is turned into text by string concatenation.
				String jsonString = restIncomeGet(id+"", welKey, welSecret, name, externalId);
				JSONObject json = new JSONObject(jsonString);
				//start proverka versii
				JSONObject jsonVerOk=null;
				// A missing key leaves the object null.
				try{ jsonVerOk = json.getJSONObject("version_ok");}catch (Exception e) { }
				// version_ok must exist and have at least one key.
				if(jsonVerOk!=null && jsonVerOk.names()!=null && jsonVerOk.names().length()>0){
					// The key is parsed as a long and turned back into text, so a non-numeric key
					// throws.
					JSONObject jsonVerObject = jsonVerOk.getJSONObject( 
							Long.valueOf(jsonVerOk.names().getLong(0)).toString() );
					// getLong throws if version is missing.
					long verS = jsonVerObject.getLong("version");
					
					// A site version not above the local one sends the edit: 4 against local 4
					// still edits, while 5 opens the dialog.
					if(verS<=version){
						// The sum goes as double text and the currency as its code.
						jsonString = restIncomeEdit(id+"", welKey, welSecret, name, description, sum+"", cur.getCode(), 
								date,
								groupExternalId, accountExternalId, 
								budgetIncomeExternalId, unplannedBudgetExternalId,
								externalId );
						json = new JSONObject(jsonString);
						jsonObject=null;
						// The success key is edit_income_ok.
						try{ jsonObject = json.getJSONObject("edit_income_ok");} catch (Exception e) { }
						if(jsonObject!=null){
							long idJson = jsonObject.getLong("site_id");
							long verOnSite = jsonObject.getLong("version");
							// A positive edit count returns the server id.
							if(income.edit(id, idJson, verOnSite)>0){
								return idJson;
							}else{//ne mojem vnesti povtoren 
								sd.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", id, Long.valueOf(externalId));
								return -1;
							}
						}else{
							// First entry for a rejected edit.
							sd.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", id, Long.valueOf(externalId));
							jsonObject=null;
							try{
								jsonObject = json.getJSONObject("error");
							}catch (Exception e) { }
							if(jsonObject!=null)
								showError(jsonObject);
							// Second write of the same entry after the error object.
							sd.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", id, Long.valueOf(externalId));
							
							try{
								message = json.getString("message");
							}catch (Exception e) { }
							// A null message shows nothing.
							showMessage(message);
							return 0;
						}
							
					}else{
						// the site holds a newer version: let the user choose which one to keep
						Intent intent = new Intent(Intent.ACTION_MAIN);
						// The dialog activity receives its data through extras.
						intent.setClass(context, VersionAlertDialog.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// HTML message built with the server side first.
						StringBuffer message_version=new StringBuffer();
						message_version.append( "<b>"+context.getString(R.string.version_on_the_site)+":</b><br/>");
						String dd = null;
						// dd is reused for each optional server field and reset to null before
						// each read.
						try{ dd = jsonVerObject.getString("account_name"); } catch(Exception e) {}
						// The account line opens the server block without a leading break.
						if(dd!=null) message_version.append(
																	context.getString(R.string.account) +": "+ dd);
						dd = null;
						try{ dd = jsonVerObject.getString("name"); } catch(Exception e) {}
						if(dd!=null) message_version.append("<br/>"+ 
																	context.getString(R.string.name) +": "+ dd);
						dd = null;
						try{ dd = jsonVerObject.getString("description"); } catch(Exception e) {}
						if(dd!=null) message_version.append("<br/>"+ 
																	context.getString(R.string.description) +": "+ dd);
						dd = null;
						try{ dd = jsonVerObject.getString("group_name"); } catch(Exception e) {}
						if(dd!=null) message_version.append("<br/>"+ 
																	context.getString(R.string.group) +": "+ dd);
						
						// The sum line needs both the currency and the sum to parse.
						Currency cur2 = null;
						BigDecimal bd = null;
						try{ cur2 = Currency.valueOf(jsonVerObject.getString("currency")); } catch(Exception e) {}
						// The server sum is read as text into a BigDecimal.
						try{ bd = new BigDecimal( jsonVerObject.getString("sum") ); } catch(Exception e) {}
						if(cur2!=null && bd!=null) message_version.append("<br/>"+ 
																	context.getString(R.string.sum) +": "+ cur2.format(bd));
						
						// The local side is one string; a null description appears as the text
						// null.
						message_version.append("<br/><b>"+context.getString(R.string.version_of_the_app) + ":</b><br/>"+	
										context.getString(R.string.account) + ": "+accountName+
										"<br/>"+context.getString(R.string.name) + ": "+name+
										"<br/>"+context.getString(R.string.description) + ": "+description+ //description
										"<br/>"+context.getString(R.string.group) + ": "+groupName+ //group
										"<br/>"+context.getString(R.string.sum) + ": "+cur.format(new BigDecimal(sum))
													);
						
						intent.putExtra("message", message_version.toString());
						// EDIT_INCOME is the type tag for the dialog.
						intent.putExtra("type", "EDIT_INCOME");
						intent.putExtra("_id", id);
						intent.putExtra("version", verS);
						// A null server id throws here and reaches the catch.
						intent.putExtra("external_id",	Long.valueOf(externalId));
						intent.putExtra("json", jsonVerObject.toString());
						
						context.startActivity(intent);
						
					}
				}else{
					// A missing or empty version_ok logs the edit error; the dialog branch above
					// also ends at the final return 0.
					sd.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", id, Long.valueOf(externalId));
				}
				//end proverka versii
			}catch (Exception e) {
				// Exceptions are logged with -1 as the server id.
				sd.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", id, -1L);
			}
		}
		// 0 for the dialog, error and missing-row paths.
		return 0;
	}
	
	/**
	 * Sends the default currency and the default account's server id from preferences. It returns
	 * "OK" on edit_settings_ok, else "NO" with a SYNCH_SETTINGS_ERROR_EDIT entry carrying an empty
	 * table name and -1 ids.
	 */
	public String editSettings (Account account, String welKey, String welSecret){

		// The dispatcher uses the account helper's database.
		SynchDb sd = new SynchDb(context, account.getSQLiteDatabase());
		try{
			JSONObject jsonObject = null;
			// Reads the same default preferences that loadAllFromSite writes.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// The default account id falls back to -1 when unset; a non-numeric stored value makes
			// parseLong throw, and the catch logs it.
			String defaultAccount = pref.getString(context.getString(R.string.pr_account_default), "-1");
			// The default currency falls back to RUR when unset.
			String cur = pref.getString(context.getString(R.string.pr_currencies_default), "RUR");
			// The stored default is a local account id, resolved to a server id below.
			Cursor accC = account.selectOneField(Long.parseLong(defaultAccount));
			String account_id = "";
			if (accC != null) {
				// A null server id here is later dropped by restSettingsEdit.
				account_id = accC.getString(accC.getColumnIndex("external_id"));
				accC.close();
			}
			// The settings call takes no record ids, only the two defaults.
			String jsonString = restSettingsEdit(welKey, welSecret, cur, account_id);
			JSONObject json = new JSONObject(jsonString);
			jsonObject=null;
			try{
				// A missing key leaves the object null.
				jsonObject = json.getJSONObject("edit_settings_ok");
			} catch (Exception e) { }
			// Only edit_settings_ok counts as success.
			if(jsonObject!=null) return "OK";
			else{
				// Rejections are logged with empty table text and -1 ids.
				sd.addToDispatcherFinished("SYNCH_SETTINGS_ERROR_EDIT", "", -1L, -1L);
				jsonObject=null;
				try{
					jsonObject = json.getJSONObject("error");
				}catch (Exception e) { }
				if(jsonObject!=null)
					showError(jsonObject);
				String message = null;
				try{
					message = json.getString("message");
				}catch (Exception e) { }
				// A null message shows nothing.
				showMessage(message);
			}
		}catch (Exception e) {
			e.printStackTrace();
			// Exceptions are logged the same way as rejections.
			sd.addToDispatcherFinished("SYNCH_SETTINGS_ERROR_EDIT", "", -1L, -1L);
		}
		// "NO" for every path but the success return.
		return "NO";
	}

	/**
	 * Version check and edit for a transfer; welKey and welSecret are sent as login and password.
	 * Both accounts need server ids, or it returns 0 before any request. It returns the site id on
	 * success, -1 if the local update failed, and otherwise 0.
	 */
	public long editTransfer(Account account, long _id, String welKey, String welSecret){
		// Transfers are read through the account helper.
		Cursor c = account.selectOneTransfer(_id);
		if(c!=null){
			SynchDb sd = new SynchDb(context, account.getSQLiteDatabase());
			String message = null;
			try{
				JSONObject jsonObject = null;
				String name=c.getString(c.getColumnIndex("name"));
				String description=c.getString(c.getColumnIndex("description"));
				String currency=c.getString(c.getColumnIndex("currency"));
				double sum=c.getDouble(c.getColumnIndex("sum"));
				// Both account ids are local and are swapped for server ids below.
				long toId=c.getLong(c.getColumnIndex("to_account_id"));
				long fromId=c.getLong(c.getColumnIndex("from_account_id"));
				Currency cur = Currency.valueOf(currency);
				String date=c.getString(c.getColumnIndex("date"));
				String externalId = c.getString(c.getColumnIndex("external_id"));
				if(externalId!=null)
					if(externalId.trim().equalsIgnoreCase("")) externalId=null;
				// Local version for the comparison.
				Long version = c.getLong(c.getColumnIndex("version"));
				c.close();
				String fromIdExternalId=null;
				String toIdExternalId=null;
				
				String fromIdName=null;
				String toIdName=null;

					// The target account gives its server id and its name for the dialog.
					Cursor bc = account.selectOneField(toId);
					if(bc!=null){
						toIdExternalId=bc.getString(bc.getColumnIndex("external_id"));
						//for show version
						toIdName=bc.getString(bc.getColumnIndex("name"));
						bc.close();
					}
					// The source account gives its server id and its name.
					Cursor bc2 = account.selectOneField(fromId);
					if(bc2!=null){
						fromIdExternalId=bc2.getString(bc2.getColumnIndex("external_id"));
						//for show version
						fromIdName=bc2.getString(bc2.getColumnIndex("name"));
						bc2.close();
					}

				// Both accounts need server ids before anything is sent.
				if(fromIdExternalId==null || toIdExternalId==null) return 0;
				Log.i("-=zalbezo=-", externalId);
				// The local id is turned into text by concatenation; restTransferGet sends
				// external_id even when null.
				String jsonString = restTransferGet(_id+"", welKey, welSecret, name, externalId);
				JSONObject json = new JSONObject(jsonString);
				//start proverka versii
				JSONObject jsonVerOk=null;
				try{ jsonVerOk = json.getJSONObject("version_ok");}catch (Exception e) { }
				// version_ok must exist and have at least one key.
				if(jsonVerOk!=null && jsonVerOk.names()!=null && jsonVerOk.names().length()>0){
					JSONObject jsonVerObject = jsonVerOk.getJSONObject( 
							Long.valueOf(jsonVerOk.names().getLong(0)).toString() );
					long verS = jsonVerObject.getLong("version");
					
					// A site version equal to or below the local one sends the edit.
					if(verS<=version){
						// The source account is sent before the target account.
						jsonString = restTransferEdit(_id+"", welKey, welSecret, name, description, 
								sum+"", cur.getCode(), date, 
								fromIdExternalId, toIdExternalId,
								externalId );
						json = new JSONObject(jsonString);
						jsonObject=null;
						// The success key is edit_transfer_ok.
						try{ jsonObject = json.getJSONObject("edit_transfer_ok");} catch (Exception e) { }
						if(jsonObject!=null){
							long idJson = jsonObject.getLong("site_id");
							long verOnSite = jsonObject.getLong("version");
							// editTransfer stores the server id and version on the local row.
							if(account.editTransfer(_id, idJson, verOnSite)>0){
								return idJson;
							}else{//ne mojem vnesti povtoren 
								// Logs a marker before recording the failed local update.
								Log.i("-=zalbezo=-", "3");
								sd.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", _id, Long.valueOf(externalId));
								return -1;
							}
						}else{
							// A rejected edit is logged before the error object is shown.
							sd.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", _id, Long.valueOf(externalId));
							jsonObject=null;
							try{
								jsonObject = json.getJSONObject("error");
							}catch (Exception e) { }
							if(jsonObject!=null)
								showError(jsonObject);
							// Logs a marker after the error dialog.
							Log.i("-=zalbezo=-", "2");
							
							try{
								message = json.getString("message");
							}catch (Exception e) { }
							// A null message shows nothing.
							showMessage(message);
							return 0;
						}
							
					}else{//not version ok
						
						//pokazyvaem ekran vibora
						Intent intent = new Intent(Intent.ACTION_MAIN);
						// The dialog activity receives its data through extras.
						intent.setClass(context, VersionAlertDialog.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						StringBuffer message_version=new StringBuffer();
						message_version.append( "<b>"+context.getString(R.string.version_on_the_site)+":</b><br/>");
						String dd = null;
						// Transfer-specific server fields: source and target transaction names.
						try{ dd = jsonVerObject.getString("transaction_from_name"); } catch(Exception e) {} 
						if(dd!=null) message_version.append(
								context.getString(R.string.from_account)+": "+ dd);//from
						dd = null;
						try{ dd = jsonVerObject.getString("transaction_to_name"); } catch(Exception e) {}
						if(dd!=null) message_version.append("<br/>"+
								context.getString(R.string.to_account) +": "+ dd);//to
						dd = null;
						try{ dd = jsonVerObject.getString("name"); } catch(Exception e) {}
						if(dd!=null) message_version.append("<br/>"+ 
								context.getString(R.string.name) +": "+ dd);
						dd = null;
						try{ dd = jsonVerObject.getString("description"); } catch(Exception e) {}
						if(dd!=null) message_version.append("<br/>"+ 
								context.getString(R.string.description) +": "+ dd);
						// The sum line needs both the currency and the sum to parse.
						Currency cur2 = null;
						BigDecimal bd = null;
						try{ cur2 = Currency.valueOf(jsonVerObject.getString("currency")); } catch(Exception e) {}
						try{ bd = new BigDecimal( jsonVerObject.getString("sum") ); } catch(Exception e) {}
						if(cur2!=null && bd!=null) message_version.append("<br/>"+ 
								context.getString(R.string.sum) +": "+ cur2.format(bd));
						
						// The local side lists source, target, name, description and sum; null
						// names appear as the text null.
						message_version.append("<br/><b>"+context.getString(R.string.version_of_the_app)+":</b><br/>"+
								context.getString(R.string.from_account)+": "+fromIdName+//from
										"<br/>"+context.getString(R.string.to_account)+": "+toIdName+//to
										"<br/>"+context.getString(R.string.name)+": "+name+//name
										"<br/>"+context.getString(R.string.description)+": "+description+ //description
										"<br/>"+context.getString(R.string.sum)+": "+cur.format(new BigDecimal(sum))
													);
						
						
						intent.putExtra("message", message_version.toString());
						// EDIT_TRANSFER is the type tag for the dialog.
						intent.putExtra("type", "EDIT_TRANSFER");
						intent.putExtra("_id", _id);
						intent.putExtra("version", verS);
						intent.putExtra("external_id",	Long.valueOf(externalId));
						intent.putExtra("json", jsonVerObject.toString());
						
						context.startActivity(intent);
						
					}
				}else{
					// Unlike editIncome, a missing version_ok also shows the reply's error object;
					// jsonObject is still null here, so only the error key decides.
					try{
						jsonObject = json.getJSONObject("error");
					}catch (Exception e) { }
					if(jsonObject!=null)
						showError(jsonObject);
					// Long.valueOf on a null server id throws here, so a transfer never uploaded
					// ends in the catch with -1.
					sd.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", _id, Long.valueOf(externalId));
				}
			}catch (Exception e) {
				// Exceptions are logged with -1 as the server id.
				sd.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", _id, -1L);
			}
		}
		// 0 for the dialog, error and missing-row paths.
		return 0;
	}

	/**
	 * Progress steps done in the last or current download.
	 */
	public long getCountRes() {
		return countRes;
	}


	/**
	 * Progress total of the last or current download, or -1 before any download.
	 */
	public long getJsonJcountRes() {
		return jsonJcountRes;
	}

	/**
	 * Returns the live list, not a copy. loadAllFromSite replaces it at the start of each
	 * download, so a list taken earlier keeps the older ids.
	 */
	public List<String> getLoadExternalId() {
		return loadExternalId;
	}


	/**
	 * Downloads everything changed since the last sync and writes it into local tables in a fixed
	 * order: budgets with their planned lines, income and costs groups, accounts with their
	 * incomes, costs and corrections, transfers, then deletions. Budgets and groups come first
	 * because incomes and costs resolve their server ids to local rows, and accounts come before
	 * transfers for the same reason. countJson is added to the server's count as the progress
	 * total.
	 */
	public void loadAllFromSite(String login, String password, long countJson){
		// A fresh list per download; getLoadExternalId afterwards reports this run only.
		loadExternalId = new ArrayList<String>();
		// Every helper below shares this account helper's database, which is closed at the end.
		Account db = new Account(context);
		SynchDb dbQuery = new SynchDb(context,db.getSQLiteDatabase());
		Group grDb = new Group(context,db.getSQLiteDatabase());
		Costs costsDb = new Costs(context,db.getSQLiteDatabase());
		Income incomeDb = new Income(context,db.getSQLiteDatabase());
		Budget budgetDb = new Budget(context,db.getSQLiteDatabase());
		JSONObject json;
		// The last stored sync date, or null before the first completed download.
		Date lastDate = dbQuery.getLastDateSynch();
		// firstDate's formatted text is replaced in every branch below, so only the branches
		// decide what is sent.
		Date firstDate = new Date(0);
		String dateString = df2.format(firstDate);

		// Normal mode asks for changes since the last stored sync date.
		if(!fullSynch){
			if(lastDate != null){
				dateString = df2.format(lastDate);
			} else {
				// Both modes send the same fixed marker when no sync date was ever stored.
				dateString = "first_satrt";
			}
		} else {
			if(lastDate != null){
				// new Date(100,1,1) uses the deprecated constructor, which adds 1900 to the year
				// and counts months from zero, giving a fixed early date for the full-sync
				// request.
				dateString = df2.format(new Date(100,1,1));
			} else {
				dateString = "first_satrt";
			}
		}
		// Reset before the request, so a failed connection still starts the run at zero errors.
		countError = 0;
		try {

			// The device id is read from the same preference key the other builders use.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext());
			String PHONE_NUMBER_DEFAULT = preferences.getString(
					App.getMyAppContext().getString(R.string.pr_device_id), "");
			Log.d("Sync2", "mPhoneNumber = " + PHONE_NUMBER_DEFAULT);

			// A failed connection returns "{}", which has none of the keys below, so the run
			// changes nothing and leaves the last sync date alone.
			String resJsonResponse =  restAccounts(login, password, dateString, PHONE_NUMBER_DEFAULT);
			json = new JSONObject(resJsonResponse);
			JSONObject jsonEr = null;
			try{
				jsonEr = json.getJSONObject("error");
			} catch (Exception e){}
			// A server error is shown, but parsing still goes on with whatever keys the reply
			// holds.
			if(jsonEr != null) {
				showError(jsonEr);
			}

			// Progress is reset before the total is known.
			jsonJcountRes = countJson;
			countRes = 0;

			try{
				// Example: countJson 10 and a server count of 190 give a total of 200 steps;
				// without a count, the total stays countJson.
				jsonJcountRes =  countJson + json.getLong("count");
			} catch (Exception e){}

			//бюджет
			JSONObject jsonBudget = null;
			try{
				// A missing or non-object budget value is swallowed and skips this section.
				jsonBudget = (JSONObject) json.get("budget");
			} catch (Exception e){}
			if(jsonBudget != null){
				// names is null for an empty object, which skips the loop.
				if(jsonBudget.names() != null){
				// Keys are budget server ids; each key is one progress step whether or not it is
				// stored.
				for(int i=0; i < jsonBudget.names().length(); i++){
					Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_BUDGET");
					if(jsonJcountRes > 0){
						countRes = countRes + 1;
						sendPercent();
					}
					// A non-numeric key throws JSONException and ends all remaining parsing.
					long idExternal = jsonBudget.names().getLong(i);
					JSONObject items = jsonBudget.getJSONObject(String.valueOf(idExternal));
					// id starts at -1 and ends as the budget's local id, or -1 if none could be
					// found or added.
					long id = -1;
					long version = -1;
					String name = null;
					// Description defaults to empty text, while name defaults to null.
					String description = "";
					try{
						name = items.getString("name");
					} catch (Exception e){}
					try{
						description = items.getString("description");
					} catch (Exception e){}
					try{
						version = items.getLong("version");
					} catch (Exception e){}
					try{
						// mobile_id is the local id the server holds for this budget.
						id = items.getLong("mobile_id");
					} catch (Exception e){}

					// A budget without a name is skipped entirely, including its planned lines,
					// and is not counted as an error.
					if(name != null){
						// Added only after the name check passes.
						loadExternalId.add(String.valueOf(idExternal));

						// Insert when neither the server id nor the mobile_id matches a local
						// budget. Otherwise the mobile_id match is preferred, then the server-id
						// match, as in the group parsers.
						Cursor cursorExternal = budgetDb.selectExternal(idExternal);
						Cursor cursorId = budgetDb.selectOneField(id);
						// A null cursor from either lookup means no match.
						if(cursorExternal == null && cursorId ==null){
							// New budgets get the server id, version and empty text as the last
							// argument.
							long idNew = budgetDb.add(name, description, idExternal,version,"");
							// id becomes the new local id so the planned lines below attach to it.
							id = idNew;
							if(idNew > 0){
								dbQuery.addToDispatcherFinished("APP_ADD_BUDGET", "budget", idNew, idExternal);
							} else {
								countError = countError + 1;
								// A failed insert is logged with -1 as the local id.
								dbQuery.addToDispatcherFinished("SYNCH_BUDGET_ERROR_ADD", "budget", -1, idExternal);
							}
						} else {
							// The mobile_id match keeps id as read from the JSON.
							if(cursorId != null){
								id = id;
								cursorId.close();
								if(cursorExternal != null){
									cursorExternal.close();
								}
							} else {
								if(cursorExternal != null){
									// Otherwise the local _id of the server-id match is used.
									id = cursorExternal.getLong(cursorExternal.getColumnIndex(BaseColumns._ID));
									cursorExternal.close();
								} else {
									// -1 when neither lookup returned a cursor.
									id = -1;
								}
							}
							// A positive local id is required to edit.
							if(id > 0){
								// Only name, description and version are rewritten.
								int r = budgetDb.edit(id, name, description, version );
								if(r > 0){
									dbQuery.addToDispatcherFinished("APP_EDIT_BUDGET", "budget", id, idExternal);
								} else {
									countError = countError + 1;
									// A failed edit is logged with -1 as the local id.
									dbQuery.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", -1, idExternal);
								}
							} else {
								countError = countError + 1;
								dbQuery.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", -1, idExternal);
							}
						}
						// Planned lines are stored only when the budget has a usable local id, so
						// a failed add or edit drops them without separate errors.
						if(id > 0) {
							//БК - доходы, для конкретного бюджета
							JSONObject jsonBudgetKInc = null;
							try{
								// Planned income lines sit under "income" in the budget object.
								jsonBudgetKInc = (JSONObject) items.get("income");
							} catch (Exception e){}
							// A missing or empty income object skips this part.
							if(jsonBudgetKInc != null){
								if(jsonBudgetKInc.names() != null){
								for(int ik=0; ik < jsonBudgetKInc.names().length(); ik++){
									Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_BUDGET_INCOME");
									if(jsonJcountRes > 0){
										countRes = countRes + 1;
										sendPercent();
									}
									// A non-numeric key throws and ends all remaining parsing.
									long idExternalKInc = jsonBudgetKInc.names().getLong(ik);
									JSONObject itemsBudgetKInc = jsonBudgetKInc.getJSONObject(String.valueOf(idExternalKInc));
									String nameBudgetKInc = null;
									// Description defaults to empty text; name must be present.
									String descriptionBudgetKInc = "";
									BigDecimal sumBudgetKInc = null;
									long versionBudgetKInc = -1;
									Currency currencyBudgetKInc = null;
									long idBudgetKInc = -1;

									try{
										nameBudgetKInc = itemsBudgetKInc.getString("name");
									} catch (Exception e){}
									try{
										descriptionBudgetKInc = itemsBudgetKInc.getString("description");
									} catch (Exception e){}
									try{
										versionBudgetKInc = itemsBudgetKInc.getLong("version");
									} catch (Exception e){}
									try{
										// The line's mobile_id, matched against local line ids.
										idBudgetKInc = itemsBudgetKInc.getLong("mobile_id");
									} catch (Exception e){}
									try{
										// The sum is read as text into a BigDecimal; a bad sum
										// leaves null.
										sumBudgetKInc = new BigDecimal(itemsBudgetKInc.getString("sum"));
									} catch (Exception e){}
									try{
										// An unknown currency leaves null.
										currencyBudgetKInc = Currency.valueOf(itemsBudgetKInc.getString("currency"));
									} catch (Exception e){}

									// Only the name is required; a missing sum or currency is
									// stored as null.
									if(nameBudgetKInc != null){
										loadExternalId.add(String.valueOf(idExternalKInc));

										// Planned income lines match on their own server id or
										// mobile_id in the budget income details.
										Cursor cursorExternalKInc = budgetDb.selectExternalBudgetIncome(idExternalKInc);
										// The mobile_id lookup reads the details table.
										Cursor cursorIdKInc = budgetDb.selectOneFieldDetailsIncome(idBudgetKInc);
										// No match on either lookup inserts a new line.
										if(cursorExternalKInc == null && cursorIdKInc ==null){
											// New lines attach to the budget id resolved above.
											long idNewKinc = budgetDb.addDetailsIncome(id, nameBudgetKInc, descriptionBudgetKInc , currencyBudgetKInc, sumBudgetKInc, idExternalKInc, versionBudgetKInc, "");
											if(idNewKinc > 0){
												dbQuery.addToDispatcherFinished("APP_ADD_BUDGET_INCOME", "budgetincome", idNewKinc, idExternalKInc);
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_ADD", "budgetincome", -1, idExternalKInc);
											}
										} else {
											if(cursorIdKInc != null){
												idBudgetKInc = idBudgetKInc;
												cursorIdKInc.close();
												if(cursorExternalKInc != null){
													cursorExternalKInc.close();
												}
											} else {
												if(cursorExternalKInc != null){
													// Without a mobile_id match, the _id of the
													// server-id match is used.
													idBudgetKInc = cursorExternalKInc.getLong(cursorExternalKInc.getColumnIndex(BaseColumns._ID));
													cursorExternalKInc.close();
												} else {
													idBudgetKInc = -1;
												}
											}
											// A positive line id is required to edit.
											if(idBudgetKInc > 0){
												// Every field except the parent budget is rewritten.
												int rKInc = budgetDb.editDetailsIncome(idBudgetKInc, nameBudgetKInc, descriptionBudgetKInc , currencyBudgetKInc, sumBudgetKInc, versionBudgetKInc);
												if(rKInc > 0){
													dbQuery.addToDispatcherFinished("APP_EDIT_BUDGET_INCOME", "budgetincome", idBudgetKInc, idExternalKInc);
												} else {
													countError = countError + 1;
													// A failed edit is logged with -1 as the local id.
													dbQuery.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", "budgetincome", -1, idExternalKInc);
												}
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", "budgetincome", -1, idExternalKInc);
											}

										}
									}

								}

								}
							}



							//БК - расходы, для конкретного бюджета
							JSONObject jsonBudgetKCosts = null;
							try{
								// Planned cost lines sit under "costs" in the budget object and
								// follow the same steps as the income lines.
								jsonBudgetKCosts = (JSONObject) items.get("costs");
							} catch (Exception e){}
							if(jsonBudgetKCosts != null){
								if(jsonBudgetKCosts.names() != null){
								// Each cost line is one progress step.
								for(int ib=0; ib < jsonBudgetKCosts.names().length(); ib++){
									Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_BUDGET_COSTS");
									if(jsonJcountRes > 0){
										countRes = countRes + 1;
										sendPercent();
									}
									long idExternalKCosts = jsonBudgetKCosts.names().getLong(ib);
									JSONObject itemsBudgetKCosts = jsonBudgetKCosts.getJSONObject(String.valueOf(idExternalKCosts));
									String nameBudgetKCosts = null;
									String descriptionBudgetKCosts = "";
									BigDecimal sumBudgetKCosts = null;
									long versionBudgetKCosts = -1;
									Currency currencyBudgetKCosts = null;
									long idBudgetKCosts = -1;

									try{
										nameBudgetKCosts = itemsBudgetKCosts.getString("name");
									} catch (Exception e){}
									try{
										descriptionBudgetKCosts = itemsBudgetKCosts.getString("description");
									} catch (Exception e){}
									try{
										versionBudgetKCosts = itemsBudgetKCosts.getLong("version");
									} catch (Exception e){}
									try{
										idBudgetKCosts = itemsBudgetKCosts.getLong("mobile_id");
									} catch (Exception e){}
									try{
										sumBudgetKCosts = new BigDecimal(itemsBudgetKCosts.getString("sum"));
									} catch (Exception e){}
									try{
										currencyBudgetKCosts = Currency.valueOf(itemsBudgetKCosts.getString("currency"));
									} catch (Exception e){}

									if(nameBudgetKCosts != null){
										loadExternalId.add(String.valueOf(idExternalKCosts));

										// Cost lines match on their server id or mobile_id in the
										// budget cost details.
										Cursor cursorExternalKCosts = budgetDb.selectExternalBudgetCosts(idExternalKCosts);
										Cursor cursorIdKCosts = budgetDb.selectOneFieldDetailsCosts(idBudgetKCosts);
										if(cursorExternalKCosts == null && cursorIdKCosts ==null){
											// New cost lines attach to the budget id resolved
											// above.
											long idNewKcosts = budgetDb.addDetailsCosts(id, nameBudgetKCosts, descriptionBudgetKCosts , currencyBudgetKCosts, sumBudgetKCosts, idExternalKCosts, versionBudgetKCosts, "");
											if(idNewKcosts > 0){
												dbQuery.addToDispatcherFinished("APP_ADD_BUDGET_COSTS", "budgetcosts", idNewKcosts, idExternalKCosts);
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_ADD", "budgetcosts", -1, idExternalKCosts);
											}
										} else {
											if(cursorIdKCosts != null){
												idBudgetKCosts = idBudgetKCosts;
												cursorIdKCosts.close();
												if(cursorExternalKCosts != null){
													cursorExternalKCosts.close();
												}
											} else {
												if(cursorExternalKCosts != null){
													idBudgetKCosts = cursorExternalKCosts.getLong(cursorExternalKCosts.getColumnIndex(BaseColumns._ID));
													cursorExternalKCosts.close();
												} else {
													idBudgetKCosts = -1;
												}
											}
											if(idBudgetKCosts > 0){
												// Every field except the parent budget is rewritten.
												int rKCosts = budgetDb.editDetailsCosts(idBudgetKCosts, nameBudgetKCosts, descriptionBudgetKCosts , currencyBudgetKCosts, sumBudgetKCosts, versionBudgetKCosts);
												if(rKCosts > 0){
													dbQuery.addToDispatcherFinished("APP_EDIT_BUDGET_COSTS", "budgetcosts", idBudgetKCosts, idExternalKCosts);
												} else {
													countError = countError + 1;
													dbQuery.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", -1, idExternalKCosts);
												}
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", -1, idExternalKCosts);
											}

										}
									}
								}
								}
							}
						}
					}
				}
				}
			}

			//групы
			JSONObject jsonGroup = null;
			try{
				// Groups are read after budgets.
				jsonGroup = (JSONObject) json.get("groups");
			} catch (Exception e){}
			// Groups come before accounts so that income and cost rows can find their group by
			// server id.
			if(jsonGroup != null){
				//групы доходов
				JSONObject jsonInc = null;
				// Income groups are parsed before costs groups.
				try{
					jsonInc = (JSONObject) jsonGroup.get("income");
				} catch (Exception e){}
				if(jsonInc != null){
					if(jsonInc.names() != null){
						JSONArray names = jsonInc.names();
						for(int i=0; i < names.length(); i++){
							Long idExternal = names.getLong(i);
							// A non-object entry makes the cast throw and ends all remaining
							// parsing.
							JSONObject items = (JSONObject) jsonInc.get(String.valueOf(idExternal));
							if(items != null){
								// Top-level groups start with -1 as the fallback parent.
								parseIncomeGroups(idExternal, items, grDb, dbQuery, -1);
							}
						}
					}
				}

				//групы расходов
				JSONObject jsonCost = null;
				try{
					// Costs groups follow the income groups.
					jsonCost = (JSONObject) jsonGroup.get("costs");
				} catch (Exception e){}
				if(jsonCost != null){
					if(jsonCost.names() != null){
						JSONArray names = jsonCost.names();
						for(int i=0; i < names.length(); i++){
							Long idExternal = names.getLong(i);
							JSONObject items = (JSONObject) jsonCost.get(String.valueOf(idExternal));
							if(items != null){
								// The costs parser creates rows with the costs type.
								parseCostsGroups(idExternal, items, grDb, dbQuery, -1);
							}
						}
					}
				}
			}

			//счета
			JSONObject jsonAc = null;
			try{
				// Accounts come after budgets and groups.
				jsonAc = (JSONObject) json.get("accounts");
			} catch (Exception e){}
			if(jsonAc != null){
				if(jsonAc.names() != null){
				// Keys are account server ids; each key is one progress step.
				for(int i=0; i < jsonAc.names().length(); i++){
					Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_ACCOUNT");
					if(jsonJcountRes > 0){
						countRes = countRes + 1;
						sendPercent();
					}
					// A non-numeric key throws and ends all remaining parsing.
					Long idExternal = jsonAc.names().getLong(i);
					JSONObject items = jsonAc.getJSONObject(String.valueOf(idExternal));
					String name = null;
					String description = "";
					String currency_default = null;
					long version = -1;
					// mobile_id is read into id below.
					long id = -1;
					// Set only when is_default is the text 1.
					boolean isDefolt = false;
					try{
						name = items.getString("name");
					} catch (Exception e){}
					try{
						description = items.getString("description");
					} catch (Exception e){}
					try{
						currency_default = items.getString("currency_default");
					} catch (Exception e){}
					try{
						version = items.getLong("version");
					} catch (Exception e){}
					try{
						id = items.getLong("mobile_id");
					} catch (Exception e){}
					// is_default must be the exact text 1; the account is then saved as the
					// default once it is stored.
					try{
						String is = items.getString("is_default");
						if(is!=null){ 
							if(is.equals("1")){
								isDefolt = true;
							}
						}
					} catch (Exception e){}
					// Accounts need a name and a positive version. Otherwise the account and all
					// its transactions are skipped and counted as one SYNCH_ACCOUNT_ERROR.
					if(name != null && version > 0){
						// Added only after the checks pass.
						loadExternalId.add(String.valueOf(idExternal));
						long idAc = -1;


						// Matched by server id and by mobile_id, as for budgets.
						Cursor cursorExternal = db.selectExternal(idExternal);
						Cursor cursorId = db.selectOneField(id);
						if(cursorExternal == null && cursorId ==null){
							// New accounts are added with currency_default, which stays null when
							// missing.
							idAc = db.add(name, description, currency_default, idExternal, version);
							if(idAc > 0){
								dbQuery.addToDispatcherFinished("APP_ADD_ACCOUNT", "account", idAc, idExternal);
							} else {
								countError = countError + 1;
								dbQuery.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_ADD", "account", -1, idExternal);
							}
						} else {
							if(cursorId != null){
								id = id;
								cursorId.close();
								if(cursorExternal != null){
									cursorExternal.close();
								}
							} else {
								if(cursorExternal != null){
									// Without a mobile_id match, the _id of the server-id match is
									// used.
									id = cursorExternal.getLong(cursorExternal.getColumnIndex(BaseColumns._ID));
									cursorExternal.close();
								} else {
									id = -1;
								}
							}
							if(id > 0){
								// idAc is set before the edit, so the account's transactions are
								// parsed even if the edit fails.
								idAc = id;
								// Name, description, default currency and version are rewritten.
								int r = db.edit(id, name, description, currency_default, version );
								if(r > 0){
									dbQuery.addToDispatcherFinished("APP_EDIT_ACCOUNT", "account", idAc, idExternal);
								} else {
									countError = countError + 1;
									dbQuery.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", -1, idExternal);
								}
							} else {
								countError = countError + 1;
								dbQuery.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", -1, idExternal);
							}
						}
						// idAc must be positive for the default flag and for the account's
						// incomes, costs and corrections to be stored.
						if(idAc > 0){
							//defolt
							if(isDefolt){
								// commit writes the preference at once, before the transactions
								// are parsed.
								preferences.edit().putString(context.getString(R.string.pr_account_default), 
										String.valueOf(idAc)).commit();
							}
							//доходы для счета
							JSONObject jsonIns = null;
							try{
								// Incomes sit under "income" in the account object.
								jsonIns = items.getJSONObject("income");
							} catch (Exception e){}
							if(jsonIns != null){
								if(jsonIns.names() != null){
								// Each income is one progress step.
								for(int ix=0; ix < jsonIns.names().length(); ix++){
									Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_INCOME");
									if(jsonJcountRes > 0){
										countRes = countRes + 1;
										sendPercent();
									}
									// A non-numeric key throws and ends all remaining parsing.
									Long idExternalIns = jsonIns.names().getLong(ix);
									JSONObject itemsIns = jsonIns.getJSONObject(String.valueOf(idExternalIns));
									// Name and description default to empty text.
									String nameIns = "";
									String descriptionIns = "";
									// Sum, date and currency start null and must parse for the
									// income to be stored.
									BigDecimal sumIns = null;
									Date dateIns = null;
									Currency currencyIns = null;
									long groupIns = -1;
									long idInsMobile = -1;
									long versionIns = -1;
									long budgetIdIns = -1;
									long unplannedBudgetIdIns = -1;

									try{
										nameIns = itemsIns.getString("name");
									} catch (Exception e){}
									try{
										descriptionIns = itemsIns.getString("description");
									} catch (Exception e){}
									try{
										sumIns = new BigDecimal(itemsIns.getString("sum"));
									} catch (Exception e){}
									try{
										// Dates must match df, with a space between day and time.
										dateIns = df.parse(itemsIns.getString("date"));
									} catch (Exception e){}
									try{
										currencyIns = Currency.valueOf(itemsIns.getString("currency"));
									} catch (Exception e){}
									try{
										// Group server id, resolved to a local group below.
										groupIns = itemsIns.getLong("group");
									} catch (Exception e){}
									try{
										versionIns = itemsIns.getLong("version");
									} catch (Exception e){}
									try{
										// The income's mobile_id, matched against local rows.
										idInsMobile = itemsIns.getLong("mobile_id");
									} catch (Exception e){}
									try{
										// Budget links are server ids here, resolved to local ids
										// below.
										budgetIdIns = itemsIns.getLong("budget_id");
									} catch (Exception e){}
									try{
										unplannedBudgetIdIns = itemsIns.getLong("unplanned_budget_id");
									} catch (Exception e){}

									// An income needs a parsable sum, a date in df format, a known
									// currency and a positive version; name, description and links
									// are optional.
									if(sumIns != null && dateIns != null &&  currencyIns != null && versionIns > 0){
										// Added only after the field checks pass.
										loadExternalId.add(String.valueOf(idExternalIns));
										long newGroupIns = -1;
										long newBudgetDetailsIncomeId = -1;
										long newUnplannedIncomeIns = -1;
										// A group link is kept only if the local group found by
										// server id has dtype income, so an income never points at
										// a costs group.
										if(groupIns > 0){
											// Group lookup by server id.
											Cursor cursorNewGroup = grDb.selectExternal(groupIns);
											if(cursorNewGroup != null){
												// dtype is compared in lower case after trimming.
												String dTypegr = cursorNewGroup.getString(cursorNewGroup.getColumnIndex("dtype"));
												if(dTypegr!=null){
													if(dTypegr.toLowerCase().trim().equals("income")){
														newGroupIns = cursorNewGroup.getLong(cursorNewGroup.getColumnIndex(BaseColumns._ID));
													}
												}
												cursorNewGroup.close();
											}
										}
										// A planned budget line wins over the unplanned budget, as
										// on the upload side.
										if(budgetIdIns > 0){
											Cursor cursorNewBudgetIncome = budgetDb.selectExternalBudgetIncome(budgetIdIns);
											if(cursorNewBudgetIncome != null){
												newBudgetDetailsIncomeId = cursorNewBudgetIncome.getLong(cursorNewBudgetIncome.getColumnIndex(BaseColumns._ID));
												cursorNewBudgetIncome.close();
											}
										} else if(unplannedBudgetIdIns > 0){
											// The unplanned link refers to a budget row found by
											// server id.
											Cursor cursorNewUnplannedIncome = budgetDb.selectExternal(unplannedBudgetIdIns);
											if(cursorNewUnplannedIncome != null){
												newUnplannedIncomeIns = cursorNewUnplannedIncome.getLong(cursorNewUnplannedIncome.getColumnIndex(BaseColumns._ID));
												cursorNewUnplannedIncome.close();
											}
										}

										// Existing incomes are matched by server id and by
										// mobile_id.
										Cursor cursorExternalIns = incomeDb.selectExternal(idExternalIns);
										// mobile_id lookup on local income rows.
										Cursor cursorIdIns = incomeDb.selectOneField(idInsMobile);
										if(cursorExternalIns == null && cursorIdIns ==null){
											// Link ids stay -1 when the linked record is unknown
											// locally, and the income is attached to idAc.
											long idNewIns = incomeDb.add(nameIns, descriptionIns, idAc, currencyIns, sumIns, dateIns, newGroupIns, newBudgetDetailsIncomeId,  newUnplannedIncomeIns, idExternalIns, versionIns, "");
											
											if(idNewIns > 0){
												dbQuery.addToDispatcherFinished("APP_ADD_INCOME", "transactiontab", idNewIns, idExternalIns);
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_INCOME_ERROR_ADD", "transactiontab", -1, idExternalIns);
											}
										} else {
											if(cursorIdIns != null){
												idInsMobile = idInsMobile;
												cursorIdIns.close();
												if(cursorExternalIns != null){
													cursorExternalIns.close();
												}
											} else {
												if(cursorExternalIns != null){
													idInsMobile = cursorExternalIns.getLong(cursorExternalIns.getColumnIndex(BaseColumns._ID));
													cursorExternalIns.close();
												} else {
													idInsMobile = -1;
												}
											}
											if(idInsMobile > 0){
												// An edit rewrites every field, including the
												// account and links.
												int rIns = incomeDb.edit(idInsMobile, nameIns, descriptionIns, idAc, currencyIns, sumIns, dateIns, newGroupIns, newBudgetDetailsIncomeId,  newUnplannedIncomeIns, versionIns );
												if(rIns > 0){
													dbQuery.addToDispatcherFinished("APP_EDIT_INCOME", "transactiontab", idInsMobile, idExternalIns);
												} else {
													countError = countError + 1;
													dbQuery.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", -1, idExternalIns);
												}
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", -1, idExternalIns);
											}

										}
									} else {
										// Records failing the field check still count as errors,
										// which keeps the last sync date from advancing.
										countError = countError + 1;
										// Logged with -1 as the local id.
										dbQuery.addToDispatcherFinished("SYNCH_INCOME_ERROR", "transactiontab", -1, idExternalIns);
									}

								}
								}

							}

							///расходы для счета
							JSONObject jsonCostsAc = null;
							try{
								// Costs sit under "costs" and follow the same steps as incomes.
								jsonCostsAc = items.getJSONObject("costs");
							} catch (Exception e){}
							if(jsonCostsAc != null){
								if(jsonCostsAc.names() != null){
								for(int ixc=0; ixc < jsonCostsAc.names().length(); ixc++){
									Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_COSTS");
									if(jsonJcountRes > 0){
										countRes = countRes + 1;
										sendPercent();
									}
									// A non-numeric key throws and ends all remaining parsing.
									Long idExternalAcC = jsonCostsAc.names().getLong(ixc);
									JSONObject itemsAcC = jsonCostsAc.getJSONObject(String.valueOf(idExternalAcC));
									String nameAcC = "";
									String descriptionAcC = "";
									BigDecimal sumAcC = null;
									Date dateAcC = null;
									Currency currencyAcC = null;
									long groupAcC = -1;
									long idAcCMobile = -1;
									long versionAcC = -1;
									long budgetIdAcC = -1;
									long unplannedBudgetIdAcC = -1;

									try{
										nameAcC = itemsAcC.getString("name");
									} catch (Exception e){}
									try{
										descriptionAcC = itemsAcC.getString("description");
									} catch (Exception e){}
									try{
										sumAcC = new BigDecimal(itemsAcC.getString("sum"));
									} catch (Exception e){}
									try{
										dateAcC = df.parse(itemsAcC.getString("date"));
									} catch (Exception e){}
									try{
										currencyAcC = Currency.valueOf(itemsAcC.getString("currency"));
									} catch (Exception e){}
									try{
										groupAcC = itemsAcC.getLong("group");
									} catch (Exception e){}
									try{
										versionAcC = itemsAcC.getLong("version");
									} catch (Exception e){}
									try{
										idAcCMobile = itemsAcC.getLong("mobile_id");
									} catch (Exception e){}
									try{
										budgetIdAcC = itemsAcC.getLong("budget_id");
									} catch (Exception e){}
									try{
										unplannedBudgetIdAcC = itemsAcC.getLong("unplanned_budget_id");
									} catch (Exception e){}

									// Same required fields as incomes: sum, date, currency and a
									// positive version.
									if(sumAcC != null && dateAcC != null &&  currencyAcC != null && versionAcC > 0){
										loadExternalId.add(String.valueOf(idExternalAcC));
										long newGroupAcC = -1;
										long newBudgetDetailsAcC = -1;
										long newUnplannedAcC = -1;
										// Group lookup by server id for costs.
										if(groupAcC > 0){
											Cursor cursorNewGroup = grDb.selectExternal(groupAcC);
											if(cursorNewGroup != null){
												String dTypegr = cursorNewGroup.getString(cursorNewGroup.getColumnIndex("dtype"));
												if(dTypegr!=null){
													// Only a group whose dtype is costs is linked.
													if(dTypegr.toLowerCase().trim().equals("costs")){
														newGroupAcC = cursorNewGroup.getLong(cursorNewGroup.getColumnIndex(BaseColumns._ID));
													}
												}
												cursorNewGroup.close();
											}
										}

										// A planned cost line wins over the unplanned budget.
										if(budgetIdAcC > 0){
											Cursor cursorNewBudgetCosts = budgetDb.selectExternalBudgetCosts(budgetIdAcC);
											if(cursorNewBudgetCosts != null){
												newBudgetDetailsAcC = cursorNewBudgetCosts.getLong(cursorNewBudgetCosts.getColumnIndex(BaseColumns._ID));
												cursorNewBudgetCosts.close();
											}
										} else if(unplannedBudgetIdAcC > 0){
											Cursor cursorNewUnplannedCosts = budgetDb.selectExternal(unplannedBudgetIdAcC);
											if(cursorNewUnplannedCosts != null){
												newUnplannedAcC = cursorNewUnplannedCosts.getLong(cursorNewUnplannedCosts.getColumnIndex(BaseColumns._ID));
												cursorNewUnplannedCosts.close();
											}
										}

										// Existing costs are matched by server id and by
										// mobile_id.
										Cursor cursorExternalAcC = costsDb.selectExternal(idExternalAcC);
										Cursor cursorIdAcC = costsDb.selectOneField(idAcCMobile);
										if(cursorExternalAcC == null && cursorIdAcC ==null){
											// New costs attach to idAc with the resolved links.
											long idNewAcC = costsDb.add(nameAcC, descriptionAcC, idAc, currencyAcC, sumAcC, dateAcC, newGroupAcC, newBudgetDetailsAcC,  newUnplannedAcC, idExternalAcC, versionAcC, "");
											if(idNewAcC > 0){
												dbQuery.addToDispatcherFinished("APP_ADD_COSTS", "transactiontab", idNewAcC, idExternalAcC);
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_COSTS_ERROR_ADD", "transactiontab", -1, idExternalAcC);
											}
										} else {
											if(cursorIdAcC != null){
												idAcCMobile = idAcCMobile;
												cursorIdAcC.close();
												if(cursorExternalAcC != null){
													cursorExternalAcC.close();
												}
											} else {
												if(cursorExternalAcC != null){
													idAcCMobile = cursorExternalAcC.getLong(cursorExternalAcC.getColumnIndex(BaseColumns._ID));
													cursorExternalAcC.close();
												} else {
													idAcCMobile = -1;
												}
											}
											if(idAcCMobile > 0){
												// An edit rewrites every field, including the
												// account and links.
												int rAcC = costsDb.edit(idAcCMobile, nameAcC, descriptionAcC, idAc, currencyAcC, sumAcC, dateAcC, newGroupAcC, newBudgetDetailsAcC,  newUnplannedAcC,  versionAcC);
												if(rAcC > 0){
													dbQuery.addToDispatcherFinished("APP_EDIT_COSTS", "transactiontab", idAcCMobile, idExternalAcC);
												} else {
													countError = countError + 1;
													dbQuery.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT", "transactiontab", -1, idExternalAcC);
												}
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT", "transactiontab", -1, idExternalAcC);
											}

										}
									} else {
										// Failed field checks count as errors.
										countError = countError + 1;
										dbQuery.addToDispatcherFinished("SYNCH_COSTS_ERROR", "transactiontab", -1, idExternalAcC);
									}

								}
								}

							}

							//Correction
							JSONObject jsonCorrAc = null;
							try{
								// Corrections sit under "correction" in the account object.
								jsonCorrAc = items.getJSONObject("correction");
							} catch (Exception e){}
							if(jsonCorrAc != null){
								if(jsonCorrAc.names() != null){
								for(int a=0; a < jsonCorrAc.names().length(); a++){
									Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_CORRECTION");
									if(jsonJcountRes > 0){
										countRes = countRes + 1;
										sendPercent();
									}
									Long idExternalCol = jsonCorrAc.names().getLong(a);
									JSONObject itemsCol = jsonCorrAc.getJSONObject(String.valueOf(idExternalCol));
									// typeR stays 0 when stype is missing or does not parse as an
									// int.
									int typeR = 0;
									BigDecimal sumCol = null;
									Date dateCol = null;
									Currency currencyCol = null;
									long idColMobile = -1;
									try{
										// stype comes as text and is parsed into an int.
										typeR = Integer.parseInt(itemsCol.getString("stype"));
									} catch (Exception e){}
									try{
										sumCol = new BigDecimal(itemsCol.getString("sum"));
									} catch (Exception e){}
									try{
										dateCol = df.parse(itemsCol.getString("date"));
									} catch (Exception e){}
									try{
										currencyCol = Currency.valueOf(itemsCol.getString("currency"));
									} catch (Exception e){}
									try{
										// mobile_id of the correction.
										idColMobile = itemsCol.getLong("mobile_id");
									} catch (Exception e){}

									// Corrections need a sum, a date and a currency; there is no
									// version check.
									if(sumCol != null && dateCol != null && currencyCol != null){
										loadExternalId.add(String.valueOf(idExternalCol));
										// Existing corrections are looked up through the costs
										// helper, both by server id and by mobile_id.
										Cursor cursorExternalCol = costsDb.selectExternal(idExternalCol);
										Cursor cursorIdCol = costsDb.selectOneField(idColMobile);
										// Both cursors are closed at once, since only their
										// presence matters.
										if(cursorExternalCol != null){
											cursorExternalCol.close();
										}
										if(cursorIdCol != null){
											cursorIdCol.close();
										}
										// Only new corrections with a non-zero stype are added. An
										// existing one is neither edited nor counted as an error,
										// and a zero stype is skipped silently.
										if(cursorExternalCol == null && cursorIdCol ==null && typeR!=0){
											// The type goes in as text and the date as parsed by
											// df.
											long idNewCor = db.addFieldCorrection(idAc, currencyCol, sumCol, String.valueOf(typeR), dateCol, idExternalCol);
											if(idNewCor > 0){
												dbQuery.addToDispatcherFinished("APP_ADD_CORRECTION", "transactiontab", idNewCor, idExternalCol);
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_CORRECTION_ERROR_ADD", "transactiontab", -1, idExternalCol);
											}
										}
										
									} else {
										// A failed field check counts as an error.
										countError = countError + 1;
										dbQuery.addToDispatcherFinished("SYNCH_CORRECTION_ERROR", "transactiontab", -1, idExternalCol);
									}

								}
								}

							}
						}

					} else {
						// An account failing its checks is logged with -1 as the local id.
						countError = countError + 1;
						dbQuery.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR", "account", -1, idExternal);
					}

				}
				}

			}

			//переводы
			JSONObject jsonTransfer = null;
			try{
				// Transfers come after accounts.
				jsonTransfer = (JSONObject) json.get("transfers");
			} catch (Exception e){}
			if(jsonTransfer != null){
				if(jsonTransfer.names() != null){
				// Each transfer is one progress step.
				for(int t=0; t < jsonTransfer.names().length(); t++){
					Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_TRANSFER");
					if(jsonJcountRes > 0){
						countRes = countRes + 1;
						sendPercent();
					}
					// A non-numeric key throws and ends all remaining parsing.
					Long idExternalTr = jsonTransfer.names().getLong(t);
					JSONObject itemsTr = jsonTransfer.getJSONObject(String.valueOf(idExternalTr));
					long idTransferMobile = -1;
					String nameTr = "";
					String descriptionTr = "";
					BigDecimal sumTr = null;
					Date dateTr = null;
					Currency currencyTr = null;
					long toAccountIdTr = -1;
					long fromAccountIdTr = -1;
					long toTransIdTr = -1;
					long fromTrIdTr = -1;
					long versionTr = -1;
					try{
						nameTr = itemsTr.getString("name");
					} catch (Exception e){}
					try{
						descriptionTr = itemsTr.getString("description");
					} catch (Exception e){}
					try{
						sumTr = new BigDecimal(itemsTr.getString("sum"));
					} catch (Exception e){}
					try{
						dateTr = df.parse(itemsTr.getString("date"));
					} catch (Exception e){}
					try{
						currencyTr = Currency.valueOf(itemsTr.getString("currency"));
					} catch (Exception e){}
					try{
						// Account server ids, resolved to local ids below.
						fromAccountIdTr = itemsTr.getLong("account_from");
					} catch (Exception e){}
					try{
						toAccountIdTr = itemsTr.getLong("account_to");
					} catch (Exception e){}
					try{
						// Transaction server ids, stored as given.
						fromTrIdTr = itemsTr.getLong("transaction_from");
					} catch (Exception e){}
					try{
						toTransIdTr = itemsTr.getLong("transaction_to");
					} catch (Exception e){}
					try{
						versionTr = itemsTr.getLong("version");
					} catch (Exception e){}
					try{
						idTransferMobile = itemsTr.getLong("mobile_id");
					} catch (Exception e){}

					// Transfers need both accounts, both transaction ids, a sum, a date, a
					// currency and a positive version.
					if(fromAccountIdTr > 0 && toAccountIdTr > 0 && fromTrIdTr > 0 && toTransIdTr > 0 &&
							sumTr != null && dateTr != null && currencyTr != null && versionTr > 0){
						// Added only after the checks pass.
						loadExternalId.add(String.valueOf(idExternalTr));
						long idFrT = -1;
						long idToT = -1;
						// Account server ids become local ids; the transaction ids are stored as
						// given.
						Cursor cursorExternalAcFr = db.selectExternal(fromAccountIdTr);
						if(cursorExternalAcFr != null){
							idFrT = cursorExternalAcFr.getLong(cursorExternalAcFr.getColumnIndex(BaseColumns._ID));
							cursorExternalAcFr.close();
						}
						// Target account lookup by server id.
						Cursor cursorExternalAcTo = db.selectExternal(toAccountIdTr);
						if(cursorExternalAcTo != null){
							idToT = cursorExternalAcTo.getLong(cursorExternalAcTo.getColumnIndex(BaseColumns._ID));
							cursorExternalAcTo.close();
						}
						// a transfer whose accounts are not known locally is skipped
						if(idToT > 0 && idFrT > 0){
							// Existing transfers are matched by server id in the transfer table
							// and by mobile_id through selectOneTransaction.
							Cursor cursorExternalTransfer = db.selectExternalTransfer(idExternalTr);
							// mobile_id lookup through the transaction query.
							Cursor cursorIdTransfer = db.selectOneTransaction(idTransferMobile);
							if(cursorExternalTransfer == null && cursorIdTransfer ==null){
								// New transfers get the local account ids and the server
								// transaction ids.
								long idNewIns = db.addTransfer(nameTr, descriptionTr, idFrT, idToT, currencyTr, sumTr, dateTr, idExternalTr, fromTrIdTr, toTransIdTr, versionTr);
								if(idNewIns > 0){
									dbQuery.addToDispatcherFinished("APP_ADD_TRANSFER", "transfer", idNewIns, idExternalTr);
								} else {
									countError = countError + 1;
									dbQuery.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_ADD", "transfer", -1, idExternalTr);
								}
							} else {
								if(cursorIdTransfer != null){
									idTransferMobile = idTransferMobile;
									cursorIdTransfer.close();
									if(cursorExternalTransfer != null){
										cursorExternalTransfer.close();
									}
								} else {
									if(cursorExternalTransfer != null){
										idTransferMobile = cursorExternalTransfer.getLong(cursorExternalTransfer.getColumnIndex(BaseColumns._ID));
										cursorExternalTransfer.close();
									} else {
										idTransferMobile = -1;
									}
								}
								if(idTransferMobile > 0){
									// An edit is passed no transaction ids; only name,
									// description, accounts, currency, sum, date and version are
									// rewritten.
									int r = db.editTransfer(idTransferMobile, nameTr, descriptionTr, idFrT, idToT, currencyTr, sumTr, dateTr, versionTr);
									if(r > 0){
										dbQuery.addToDispatcherFinished("APP_EDIT_TRANSFER", "transfer", idTransferMobile, idExternalTr);
									} else {
										countError = countError + 1;
										// A failed edit keeps the local id in the entry.
										dbQuery.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", idTransferMobile, idExternalTr);
									}
								} else {
									countError = countError + 1;
									dbQuery.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", -1, idExternalTr);
								}
							}
						}
					} else {
						// A failed field check counts as an error.
						countError = countError + 1;
						dbQuery.addToDispatcherFinished("SYNCH_TRANSFER_ERROR", "transfer", -1, idExternalTr);
					}
				}
			}
			}

			//удаление 
			JSONObject jsonDel = null;
			try{
				// Deletions come last, after every add and edit.
				jsonDel = (JSONObject) json.get("last_delete");
			} catch (Exception e){}
			if(jsonDel != null){
				if(jsonDel.names() != null){
				for(int i=0; i < jsonDel.names().length(); i++){
					Log.i("-=zalbezo=-","TYPE_SYNC_APP_DELETE");
					if(jsonJcountRes > 0){
						countRes = countRes + 1;
						sendPercent();
					}
					// last_delete maps server ids to type names.
					long id = jsonDel.names().getLong(i);
					// The type is matched case-insensitively; unknown types are ignored.
					String type = jsonDel.getString(String.valueOf(id));
					if(type.equalsIgnoreCase("Account")){
						// Deletion entries carry the server id in the local-id slot and -1 as the
						// server id.
						db.deleteExternal(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_ACCOUNT", "account", id, -1L);
					} else if(type.equalsIgnoreCase("Transfer")){
						db.deleteExternalTransfer(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_TRANSFER", "transfer", id, -1L);
					} else if(type.equalsIgnoreCase("Costs")){
						costsDb.deleteExternal(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_COSTS", "transactiontab", id, -1L);
					} else if(type.equalsIgnoreCase("Correction")){ //коррекцию удаляем как обычный расход
						// Corrections are deleted through the costs helper.
						costsDb.deleteExternal(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_CORRECTION", "transactiontab", id, -1L);
					} else if(type.equalsIgnoreCase("Income")){
						incomeDb.deleteExternal(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_INCOME", "transactiontab", id, -1L);
					} else if(type.equalsIgnoreCase("GroupIncome") || type.equalsIgnoreCase("GroupCosts")){
						grDb.deleteExternal(id);
						if(type.equalsIgnoreCase("GroupIncome")){
							dbQuery.addToDispatcherFinished("APP_DELETE_GROUP_INCOME", "grouptab", id, -1L);
						} else {
							dbQuery.addToDispatcherFinished("APP_DELETE_GROUP_COSTS", "grouptab", id, -1L);
						}
					} else if(type.equalsIgnoreCase("Budget")){
						// Deletes the budget row by server id.
						budgetDb.deleteExternal(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_BUDGET", "budget", id, -1L);
					} else if(type.equalsIgnoreCase("BudgetIncome")){
						budgetDb.deleteIncomeDetailsExternal(id);
						// Budget line deletions are all logged against the budget table.
						dbQuery.addToDispatcherFinished("APP_DELETE_BUDGET_INCOME", "budget", id, -1L);
					} else if(type.equalsIgnoreCase("BudgetCosts")){
						budgetDb.deleteCostsDetailsExternal(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_BUDGET_COSTS", "budget", id, -1L);
					}

				}
				}
			}

			// A known currency_default from the server becomes the local default currency.
			Currency currencyDefolt = null;
			try{
				currencyDefolt = Currency.valueOf(json.getString("currency_default"));
			} catch (Exception e){}
			// An unknown or missing currency leaves the preference untouched.
			if(currencyDefolt != null){
				// Saved as the currency code, the same form editSettings reads back.
				preferences.edit().putString(context.getString(R.string.pr_currencies_default), currencyDefolt.getCode()).commit();
			}
			// The server time becomes the new last sync date only when every record was stored.
			if(countError==0){
				String dateLastSynch = null;
				try{
					// date_in_server must be present and parse with df.
					dateLastSynch = json.getString("date_in_server");
				} catch (Exception e){}
				if(dateLastSynch!=null){
					Date dateLastSynchD = null;
					try{
						// Text that does not parse leaves the old sync date.
						dateLastSynchD = df.parse(dateLastSynch);
					} catch (Exception e){}
					if(dateLastSynchD != null){
						// The next download then asks for changes since this server time.
						dbQuery.setLastDateSynch(dateLastSynchD);
					}
				}
			}


		} catch (Exception e){
			// Any exception ends parsing at once; records stored before it stay stored.
			e.printStackTrace();
		}
		// The shared database is closed even after an exception; close errors are ignored.
		try{
			db.close();
		} catch (Exception e){}
	}


	
	
	/**
	 * Shows the connection-failure dialog only for the first failure counted on App, raising the
	 * count each time. Null messages do nothing and are not counted.
	 */
	public void showMessageConnectToas(final String message){
		if(message!=null){
			// The application context is cast to App, which holds the counter shared across
			// instances.
			final App app = ((App)context.getApplicationContext());;
			if(app!=null){
				// The count is raised before the check, so the first failure reads 1.
				app.setCountErrorConnectToZalbezo(app.getCountErrorConnectToZalbezo()+1);
			}
			// Below 2 means only the first failure since the counter's last reset shows the
			// dialog.
			if(app.getCountErrorConnectToZalbezo()<2){
				Intent oneAccountView = new Intent(Intent.ACTION_MAIN);
				oneAccountView.setClass(context, VersionAlertDialog.class);
				oneAccountView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				oneAccountView.putExtra("message", message);
				oneAccountView.putExtra("type", "TYPE_SYNC_INTERNET_ERROR");
				context.startActivity(oneAccountView);
			}
		}
	}

	//delete all account
	public String restDeleteAll(String mLogin, String mPassword) {
        // Asks the server to delete all of the user's data, sending only login and password with
        // no device id. It returns the raw reply, or "{}" after the connection dialog.
        RequestParams params = new BasicRequestParams();
        try{
			// Same login rereading as the other builders.
			params.add("login", new String(mLogin.getBytes("UTF-8"),"ISO-8859-1"));
        } catch (Exception e){ }
		// The password is sent unchanged.
		params.add("password", mPassword);
        // Posted to a fixed address on port 443.
        ServiceResponse rs = Resting.post("https://sync.example/rest/account/all/delete", 443, params);
        if(rs!=null){
			return  rs.getResponseString();
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
        return "{}";
    }

	/**
	 * Takes effect on the next loadAllFromSite call; the flag stays set for later downloads on
	 * this instance.
	 */
	public void setFullSynch(boolean fullSynch) {
		this.fullSynch = fullSynch;
	}

}
