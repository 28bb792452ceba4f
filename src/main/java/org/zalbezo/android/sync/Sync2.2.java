package org.zalbezo.android.sync;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.resting.Resting;
import com.google.resting.component.RequestParams;
import com.google.resting.component.impl.BasicRequestParams;
import com.google.resting.component.impl.ServiceResponse;
import org.zalbezo.android.App;
import org.zalbezo.android.R;

/**
 * Builds form-encoded POST requests for the budget, income, correction, costs and group endpoints.
 * Every method returns the raw response body, or the text "{}" when no response came back, so none
 * of them returns null from the failure branch.
 */
public class Sync2 {

	/**
	 * Used only to look up the failure message text when a request gets no response.
	 */
	private Context context;

	private String restBudgetEdit(String id_in_mobile, String login, String password,
			String name, String description, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		// Re-decoding the UTF-8 bytes as ISO-8859-1 turns each byte into one char in the range
		// 0-255, so a later Latin-1 encoding of the form sends the original UTF-8 bytes. For
		// example, "é" (C3 A9) becomes the two chars "Ã©". If this throws, including on a null
		// login, the request goes out without a login key.
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
	
		// Any exception from adding name is swallowed, so the request is still sent, just without
		// that key.
		try {
			params.add("name",name);
		} catch (Exception e){}
			
		try {	
			params.add("description",description);
		} catch (Exception e){}

		params.add("id_in_mobile",id_in_mobile);

		// The external_id key is left out entirely when there is none, rather than sent empty.
		if (externalId != null)
			params.add("external_id", externalId);
		
		// The device id comes from the default shared preferences under the key named by
		// pr_device_id. It falls back to "", so device_id is always present, even before an id has
		// been stored.
		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		// The https URL is paired with port 443 in the post call below. Changing the scheme or
		// host means keeping the two consistent.
		String url = "https://api.example/rest/budget/edit";

		ServiceResponse response = Resting.post(url, 443, params);
		// A null response is treated as a connection failure. The user is notified, and "{}"
		// stands in for an empty JSON object.
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";
		}
	}	
	
	/**
	 * Deletes a budget. Only the identifying keys and the credentials are sent.
	 */
	private String restBudgetDelete(String id_in_mobile, String login, String password, 
			String externalId) {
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
	 * Fetches a budget. The name is sent along with id_in_mobile, and external_id is sent when
	 * known.
	 */
	private String restBudgetGet(String id_in_mobile, String login, String password,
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
	 * Adds a budget income entry. Unlike the costs methods, budget_id is always added here,
	 * whatever its value.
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

		params.add("sum",sum);	

		params.add("currency",currency);
		
		params.add("budget_id",budget_id);
		
		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);			
	

		if (externalId != null)
			params.add("external_id", externalId);
		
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
	 * Deletes a budget income entry. It sends the same key set as the other delete methods.
	 */
	private String restBudgetIncomeDelete(String id_in_mobile, String login,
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
	 * Edits a budget income entry. Unlike the add call, it takes no budget_id.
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

		params.add("currency", currency);
		
		params.add("sum", sum);
		
		params.add("id_in_mobile",id_in_mobile);

		if (externalId != null)
			params.add("external_id", externalId);
		
		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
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
	 * Fetches a budget income entry.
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
	 * Adds a correction. There is no name or description. sum, stype, currency, date and
	 * account_id are all added as given.
	 */
	private String restCorrectionAdd(String id_in_mobile, String login, String password, 
			String sum, String stype, String currency, String date, String accountId, String externalId) {
		RequestParams params = new BasicRequestParams();
		
		try {
			params.add("login",new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception e){}

		params.add("password",password);
		
		params.add("currency", currency);
		
		params.add("sum", sum);
		
		params.add("stype", stype);
		
		params.add("date", date);
		
		params.add("account_id",accountId);
		
		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		if (externalId != null)
			params.add("external_id", externalId);
		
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
	 * Deletes a correction.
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
	 * Adds a costs entry. budgetId_ and unplannedBudgetId_ are optional, and the two are checked
	 * independently.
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
		
		params.add("date", date);
		
		params.add("account_id",accountId);
		
		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		// A null, empty or whitespace-only group id is sent as the literal string "null", so
		// group_id is always present. For example, "  " is sent as "null", while "7" is sent as
		// "7".
		if (groupId != null && !groupId.trim().equals(""))
			params.add("group_id",groupId);
		else
			params.add("group_id",  "null");
		
		if (externalId != null)
			params.add("external_id", externalId);

		// Only null leaves these keys out. An empty string is still sent as is, unlike group_id
		// above.
		if (budgetId_ != null)
			params.add("budget_id", budgetId_);

		if (unplannedBudgetId_ != null)
			params.add("unplanned_budget_id", unplannedBudgetId_);

		String url = "https://api.example/rest/costs/add";

		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			Log.d("Sync2", "restCostsAdd; response=" + response.getResponseString());
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";		
		}
	}	
	
	/**
	 * Deletes a costs entry.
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
	 * Edits a costs entry. It applies the same group_id and optional budget rules as restCostsAdd.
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
		
		params.add("id_in_mobile",id_in_mobile);

		if (externalId != null)
			params.add("external_id", externalId);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);
		
		// The same blank-to-"null" rule as in restCostsAdd applies, so add and edit send group_id
		// the same way.
		if (groupId != null && !groupId.trim().equals(""))
			params.add("group_id",groupId);
		else
			params.add("group_id",  "null");			
		
		if (budgetId_ != null)
			params.add("budget_id", budgetId_);

		if (unplannedBudgetId_ != null)
			params.add("unplanned_budget_id", unplannedBudgetId_);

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
	 * Fetches a costs entry.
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
	 * Adds a costs group. parent_id is left out when null, so the group is sent without a parent
	 * key.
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

		params.add("id_in_mobile",id_in_mobile);

		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	

		if (parentId != null)
			params.add("parent_id", parentId);
		
		if (externalId != null)
			params.add("external_id", externalId);
		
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
	 * Deletes a costs group.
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
	 * The argument order here is version, externalId, parentId, which differs from
	 * restGroupCostsAdd (parentId, externalId). All of them are Strings, so swapping them at a
	 * call site still compiles.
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
			
		// version is added with no null check, unlike parent_id and external_id.
		params.add("version", version);
		
		params.add("id_in_mobile",id_in_mobile);
		
		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		if (parentId != null)
			params.add("parent_id", parentId);
		
		if (externalId != null)
			params.add("external_id", externalId);
		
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
	 * Fetches a costs group.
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
	 * Adds an income group. It takes the same arguments and applies the same optional parent_id
	 * rule as restGroupCostsAdd.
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
		
		if (parentId != null)
			params.add("parent_id", parentId);
		
		if (externalId != null)
			params.add("external_id", externalId);
		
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
	 * Deletes an income group.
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
	 * The argument order matches restGroupCostsEdit (version, externalId, parentId), not
	 * restGroupIncomeAdd.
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
			
		params.add("version", version);

		params.add("id_in_mobile",id_in_mobile);
		
		String p = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext()).getString(App.getMyAppContext().getString(R.string.pr_device_id), "");
		Log.d("Sync2", "mPhoneNumber = " + p);			
		params.add("device_id", p);	
		
		if (parentId != null)
			params.add("parent_id", parentId);
		
		if (externalId != null)
			params.add("external_id", externalId);
		
		String url = "https://api.example/rest/group/income/edit";

		ServiceResponse response = Resting.post(url, 443, params);
		if (response != null) {
			return response.getResponseString();			
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));	
			return "{}";			
		}
	}	
}
