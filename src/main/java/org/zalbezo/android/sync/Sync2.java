package org.zalbezo.android.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.resting.Resting;
import com.google.resting.component.RequestParams;
import com.google.resting.component.impl.BasicRequestParams;
import com.google.resting.component.impl.ServiceResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalbezo.android.App;
import org.zalbezo.android.R;
import org.zalbezo.android.group.Group;

/**
 * Client for the wallet server's REST endpoints. It posts form parameters and turns the server's
 * JSON into local rows. The counters and the loadExternalId list are per-instance state, carried
 * across the calls made on one instance.
 */
public class Sync2 {
	private static final String TAG = "Sync2";
	
	/*Settings*/
	private static final String URL = "https://wallet.example/";
	/**
	 * The port is passed to Resting separately from URL on every call, so both must change
	 * together.
	 */
	private static final int URL_PORT = 443;
	
	private Context context;
	
	/* Names parameters */
	private static final String PARAMETR_NAME_LOGIN="login";
	private static final String PARAMETR_NAME_PASSWORD="password";
	private static final String PARAMETR_ACCOUNT_FROM_ID="account_from_id";
	private static final String PARAMETR_ACCOUNT_TO_ID="account_to_id";
	private static final String PARAMETR_CURRENCY="currency";
	private static final String PARAMETR_VERSION="version";
	private static final String PARAMETR_ACCOUNT_DEFAULT="accountdefault";
	private static final String PARAMETR_CURRENCY_DEFAULT="currencydefault";
	private static final String PARAMETR_ACCOUNT_ID="account_id";
	private static final String PARAMETR_GROUP_ID="group_id";
	private static final String PARAMETR_PARENT_ID="parent_id";
	private static final String PARAMETR_S_TYPE="stype"; 
	private static final String PARAMETR_ID="id"; 
	private static final String PARAMETR_MOBILE_ID="id_in_mobile"; 
	private static final String PARAMETR_NAME="name"; 
	private static final String PARAMETR_DESCRIPTION="description"; 
	private static final String PARAMETR_SUM="sum"; 
	private static final String PARAMETR_DATE="date";
	/**
	 * Same key as PARAMETR_DATE. Both send the field "date".
	 */
	private static final String PARAMETR_NAME_DATE="date";
	private static final String PARAMETR_DEVICE_ID="device_id";
	private static final String PARAMETR_EXTERNAL_ID="external_id";
	private static final String PARAMETR_UNPLANNED_BUDGET_ID="unplanned_budget_id";
	private static final String PARAMETR_BUDGET_ID="budget_id"; 
	
	private static final String GET_DATETIME_SERVER="rest/datetime/server";
	private static final String GET_LAST_DELETE="rest/last/delete";
	private static final String GROUP_GET_ALL="rest/groups/full";
	private static final String INCOME_GET_ALL="rest/income/all";
	private static final String COSTS_GET_ALL="rest/costs/all";
	private static final String TRANSFER_GET_ALL="rest/transfer/all"; 
	private static final String ACCOUNT_GET_ALL="rest/accounts/full";
	private static final String GROUP_INCOME_GET_ALL="rest/group/income/all";
	private static final String ADD_INCOME="rest/income/add";
	
	/**
	 * The delete paths are public, unlike add, edit and get, so code outside this class can name
	 * them.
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
	
	public static final String DELETE_ALL="rest/account/all/delete";
	
	private static final String ADD_CORRECTION="rest/correction/add";
	public static final String DELETE_CORRECTION="rest/correction/delete";
	
	public static final String EDIT_SETTINGS="rest/settings/edit";

	
	private boolean fullSynch=false; 
	
	public static final String LOAD_SYNC = "org.zalbezo.android.sync.LOAD_SYNC"; 
	
	private int countError=0;
	/**
	 * -1 means the total item count is unknown. Progress is counted and sent only while this is
	 * above zero.
	 */
	private long jsonJcountRes=-1;
	private long countRes=0;	
	
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
	
	/**
	 * Collects the server id of every group parsed, including nested children, as a decimal
	 * string.
	 */
	private List<String> loadExternalId = new ArrayList<String>();
	
	public Sync2(Context context) {
		this.context = context;
	}
	
	/**
	 * Stores one expense group from the server, then recurses into its "childrens". A group is
	 * written before its children, so each child gets the parent's local row id through parent_id.
	 */
	private void parseCostsGroups(Long index, JSONObject itemObject,
			Group group, SynchDb synchDb, long parent_id) throws JSONException, InterruptedException {
		
		long id=index.longValue(); 
		// Recorded before any lookup, so an id is listed even when its add or edit fails.
		loadExternalId.add(index.toString());
		
		if (jsonJcountRes>0){
			countRes++;
			sendPercent();
		}	
			
		
		// Missing JSON fields fall back to defaults and do not throw: "" for text, -1 for numbers.
		String name="", path="";
		try{name=itemObject.getString("name");}catch(Exception e){}
		try{path=itemObject.getString("path");}catch(Exception e){}
		
		long localId=-1;
		long version=-1; 
		try{version=itemObject.getLong("version");}catch(Exception e){}

		// mobile_id is the local row id this device sent for the group. It stays -1 when the
		// server does not send it.
		long mobileId=-1;
		try{mobileId=itemObject.getLong("mobile_id");}catch(Exception e){}
		
		long parentID=-1; 
		try{parentID=itemObject.getLong("parent_id");}catch(Exception e){}
		
		// A server parent id that resolves to a local row overrides the parent_id passed in.
		// Otherwise the caller's value is kept.
		if (parentID>0){
			Cursor curs=group.selectExternal(parentID);
			if (curs!=null){
				parent_id=curs.getLong(curs.getColumnIndex("_id"));
				curs.close(); 
			}	
		}
		
		// Both lookups run before the branch. A match on mobile_id wins over a match on the server
		// id, and both cursors are closed either way.
		Cursor curs=group.selectExternal(id);
		Cursor curs2=null;
		curs2=group.selectOneField(mobileId);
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
			
			// A local id of 0 or less counts as a failed edit. It is still logged to the
			// dispatcher, with -1 as the local id.
			if (localId>0){
				int count=-1;
				count=group.edit(localId, id, name, path, version, parent_id);
				if (count>0){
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
			// No local row matched either id, so the group is inserted as new. A result of 0 or
			// less is counted as an error.
			localId=group.addCosts(name, path, id, version, parent_id);
			
			if (localId>0)
				synchDb.addToDispatcherFinished("APP_ADD_GROUP_COSTS", "grouptab", localId, id);
			else{
				countError++;
				synchDb.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_ADD", "grouptab", -1, id);
			}	
		}
		
		// "childrens" is an object keyed by the child's server id. Each key goes through getLong,
		// so a non-numeric key throws JSONException to the caller.
		JSONObject subItemObject=null;
		try{subItemObject=(JSONObject) itemObject.get("childrens");}catch(Exception e){}
		if (subItemObject!=null) {
			JSONArray array = subItemObject.names();
			
			for(int j=0;j<array.length();j++){ 									
				Long id_group = array.getLong(j);
				// The child gets localId, the row just written, as its default parent. If the add
				// failed, that value is -1 unless the child's own parent_id resolves.
				JSONObject jsonRes =(JSONObject) subItemObject.get(String.valueOf(id_group));
				if (jsonRes!=null)
					if (group != null)
						parseCostsGroups(id_group, jsonRes, group, synchDb, localId);					
			}
		}
	}
	
	/**
	 * Same flow as parseCostsGroups, but for income groups: it inserts with addIncome and logs the
	 * INCOME dispatcher codes.
	 */
	private void parseIncomeGroups(Long index, JSONObject itemObject,
			Group group, SynchDb dispatcher, long parent_id) throws JSONException, InterruptedException {

		
		long id=index.longValue(); 
		loadExternalId.add(index.toString());
		
		if (jsonJcountRes>0){
			countRes++;
			sendPercent();
		}	
		
		String name="", path="";
		try{name=itemObject.getString("name");}catch(Exception e){}
		try{path=itemObject.getString("path");}catch(Exception e){}
		
		long localId=-1;
		long version=-1; 
		try{version=itemObject.getLong("version");}catch(Exception e){}

		long mobileId=-1;
		try{mobileId=itemObject.getLong("mobile_id");}catch(Exception e){}
		
		long parentID=-1; 
		try{parentID=itemObject.getLong("parent_id");}catch(Exception e){}
		
		if (parentID>0){
			Cursor curs=group.selectExternal(parentID);
			if (curs!=null){
				parent_id=curs.getLong(curs.getColumnIndex("_id"));
				curs.close(); 
			}	
		}
		
		Cursor curs=group.selectExternal(id);
		Cursor curs2=null;
		curs2=group.selectOneField(mobileId);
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
			
			if (localId>0){
				int count=-1;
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

			localId=group.addIncome(name, path, id, version, parent_id);
			if (localId>0)
				dispatcher.addToDispatcherFinished("APP_ADD_GROUP_INCOME", "grouptab", localId, id);
			else{
				countError++;
				dispatcher.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_ADD", "grouptab", -1, id);
			}
		}
		
		JSONObject subItemObject=null;
		try{subItemObject=(JSONObject) itemObject.get("childrens");}catch(Exception e){}
		if (subItemObject!=null) {
			JSONArray array = subItemObject.names();
			
			for(int j=0;j<array.length();j++){ 									
				Long id_group = array.getLong(j);
				JSONObject jsonRes =(JSONObject) subItemObject.get(String.valueOf(id_group));
				if (jsonRes!=null)
					if (group != null)
						parseIncomeGroups(id_group, jsonRes, group, dispatcher, localId);					
			}
		}
	}

	/**
	 * Posts a new account. It returns the raw response text, or "{}" after a connection toast when
	 * no response comes back, so callers always get parseable JSON.
	 */
	private String restAccountAdd(String idInMobile, String name_login,
			String name_password, String name, String description,
			String currencydefault, String externalId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			// The UTF-8 bytes are reread as ISO-8859-1, one char per byte. A Cyrillic letter takes
			// two UTF-8 bytes, so it becomes two chars here. If the login is null, the exception
			// is swallowed and no login parameter is sent.
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		try{
			params.add(PARAMETR_NAME, name);
		}catch (Exception e) {}
		
		try{
			params.add(PARAMETR_DESCRIPTION, description);
		}catch (Exception e) {}
		
		params.add(PARAMETR_MOBILE_ID, idInMobile);
		
		// The default currency is sent only when it is non-null and not blank.
		if (currencydefault!=null && currencydefault.trim().length()>0)
			params.add(PARAMETR_CURRENCY_DEFAULT, currencydefault);
		
		// The device id is read from the default preferences under the key in
		// R.string.pr_device_id. It is sent as "" if it was never stored.
		SharedPreferences mpreference = PreferenceManager
				.getDefaultSharedPreferences(App.getMyAppContext());
		String mPhoneNumber = mpreference
				.getString(
						App.getMyAppContext()
								.getString(R.string.pr_device_id),
						"");
		Log.d(TAG, "mPhoneNumber = "+mPhoneNumber);
		params.add(PARAMETR_DEVICE_ID, mPhoneNumber);
		
		// external_id is omitted entirely when null, not sent empty.
		if (externalId!=null)
			params.add(PARAMETR_EXTERNAL_ID, externalId);
		ServiceResponse resp = null;
		
		// Resting.post can return null. The branch below treats that as a failed connection.
		resp = Resting.post(URL + ADD_ACCOUNT,URL_PORT,params);
		
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		// Reached only when there was no response: "{}" then stands for an empty result.
		return "{}";
	}
	
	/**
	 * Asks the server to delete one account, identified by the mobile id and, when present, the
	 * external id.
	 */
	private String restAccountDelete(String idInMobile,
			String name_login, String name_password, String externalId) {
		RequestParams params = new BasicRequestParams();
	
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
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
		

		ServiceResponse resp = Resting.post(URL + DELETE_ACCOUNT,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
	 
		
		return "{}";
	}
	
	/**
	 * Like restAccountAdd, but it also sends version. version is added as given, with no null
	 * check.
	 */
	private String restAccountEdit(String idInMobile, String name_login,
			String name_password, String name, String description,
			String currencydefault, String version, String externalId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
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
		
		params.add(PARAMETR_VERSION, version);
		
		params.add(PARAMETR_MOBILE_ID, idInMobile);
		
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
		
		ServiceResponse resp = Resting.post(URL + EDIT_ACCOUNT,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}
	
	private String restAccountGet(String idInMobile, String name_login,
			String name_password, String externalId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"),
					"ISO-8859-1"));
		} catch (Exception e) {
		}
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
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
		
		ServiceResponse resp = Resting.post(URL + GET_ACCOUNT,URL_PORT,params);
		
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}
	
	/**
	 * Fetches all accounts for a date. Unlike the single-item calls, the device id is passed in
	 * rather than read from preferences.
	 */
	private String restAccounts(String name_login, String name_password,
			String date, String deviceId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		params.add(PARAMETR_NAME_DATE, date);
		
		params.add(PARAMETR_DEVICE_ID, deviceId);
		
		ServiceResponse resp = Resting.post(URL + ACCOUNT_GET_ALL,URL_PORT,params);
		
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}
	
	
	
	/**
	 * Posts a new budget with a name and description. The response handling matches the other
	 * calls: raw text, or "{}" with a toast.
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
		
		ServiceResponse resp = Resting.post(URL + ADD_BUDGET,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
		
	}
	
	/**
	 * Posts a budget expense line with its sum, currency and budget id. Sum and currency are sent
	 * as the caller formatted them.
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
		
		params.add(PARAMETR_SUM, sum);
		
		params.add(PARAMETR_CURRENCY, currency);
		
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
		
		ServiceResponse resp = Resting.post(URL + ADD_BUDGET_COSTS,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}
	
	/**
	 * Deletes one budget expense line, identified by the mobile id and, when present, the external
	 * id.
	 */
	private String restBudgetCostsDelete(String idInMobile,
			String name_login, String name_password, String externalId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		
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
		
		
		ServiceResponse resp = Resting.post(URL + DELETE_BUDGET_COSTS,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}
	
	/**
	 * Edits a budget expense line. It sends name, description, currency and sum alongside the ids.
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
		
		params.add(PARAMETR_CURRENCY, currency);
		
		params.add(PARAMETR_SUM, sum);
		
		
		params.add(PARAMETR_MOBILE_ID, idInMobile);
		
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
		
		ServiceResponse resp = Resting.post(URL + EDIT_BUDGET_COSTS,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}
	
	/**
	 * Fetches one budget expense line. It also sends its name, along with the mobile id and the
	 * external id.
	 */
	private String restBudgetCostsGet(String idInMobile, String name_login,
			String name_password, String name, String externalId) {
		RequestParams params = new BasicRequestParams(); 
		
		try {
			params.add(PARAMETR_NAME_LOGIN, new String(name_login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e) {}
		params.add(PARAMETR_NAME_PASSWORD, name_password);
		
		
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
		
		ServiceResponse resp = Resting.post(URL + GET_BUDGET_COSTS,URL_PORT,params);
		if (resp!=null){
			return resp.getResponseString();
		}else{
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
		return "{}";
	}
	
	
	
}
