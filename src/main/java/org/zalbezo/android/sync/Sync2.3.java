package org.zalbezo.android.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.resting.Resting;
import com.google.resting.component.RequestParams;
import com.google.resting.component.impl.BasicRequestParams;
import com.google.resting.component.impl.ServiceResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.budget.Budget;

/**
 * Client for the sync service. Each rest* method posts one form request and returns the raw
 * response body. The add* methods send one local record and, on success, store the server's
 * site_id and version back into the local row.
 */
public class Sync2 {

	/**
	 * Used for user-visible strings, broadcasts and dialogs, so it must be set before any request
	 * or dialog method runs.
	 */
	private Context context = null;
	/**
	 * Total number of items expected in the current sync. -1 means no total is known yet, and
	 * sendPercent stays silent until it is positive.
	 */
	private long jsonJcountRes = -1;
	/**
	 * Number of items handled so far, measured against jsonJcountRes.
	 */
	private long countRes = 0;

	/**
	 * Rest методы
	 * Возвращается JSON структура
	 **/
	private String restGroupIncomeGet(String id_in_mobile, String login,
			String password, String name, String external_id) {
		// If no response arrives, the caller gets "{}". Parsing that gives an empty object with no
		// "*_ok" key, so callers treat it as a failed operation rather than crashing.
		String ret = "{}";
		RequestParams p = new BasicRequestParams();
		try {
			// Reinterprets the login's UTF-8 bytes as Latin-1 characters, one character per byte.
			// A two-byte Cyrillic letter becomes two characters, each 0–255, so a Latin-1 encoder
			// emits the original UTF-8 bytes. A null login throws here and is caught, and the
			// request goes out without a login field.
			p.add("login", new String(login.getBytes("UTF-8"), "ISO-8859-1"));
		} catch (Exception ex) {
		}
		p.add("password", password);
		try {
			// Any exception here skips only this field. The rest of the request is still built and
			// sent.
			p.add("name", name);
		} catch (Exception ex) {
		}
		p.add("id_in_mobile", id_in_mobile);
		boolean IfMobile = true;
		if (IfMobile) {
			// Every request carries device_id, read from default preferences under the key named
			// by R.string.pr_device_id. It is an empty string if never stored.
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(App.getMyAppContext());
			String pr_username = App.getMyAppContext().getString(
					R.string.pr_device_id);
			String mPhoneNumber = pref.getString(pr_username, "");
			Log.d("Sync2", "mPhoneNumber = " + mPhoneNumber);
			p.add("device_id", mPhoneNumber);

		}
		// A null external_id is left out of the request entirely instead of being sent as an empty
		// value.
		if (external_id != null)
			p.add("external_id", external_id);
		ServiceResponse serviceResponse = null;
		serviceResponse = Resting.post("https://sync-service.example/rest/group/income/get", 443, p);
		if (serviceResponse != null) {
			ret = serviceResponse.getResponseString();
		} else {
			// The method still returns "{}" after the toast, so the caller's own error handling
			// runs as well.
			showMessageConnectToas(context
					.getString(R.string.sync_failed_connect));
		}
		return ret;
	}

	/**
	 * Sends a new income. Returns the response body, or "{}" if the connection failed.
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
		// A null or blank group is sent as the literal text "null", not omitted. The optional
		// budget fields below are omitted instead.
		if (group_id != null && !group_id.trim().equals(""))
			p.add("group_id", group_id);
		else
			p.add("group_id", "null");
		if (external_id != null)
			p.add("external_id", external_id);
        if (budget_id != null)
            p.add("budget_id", budget_id);
        if (unplanned_budget_id != null)
            p.add("unplanned_budget_id", unplanned_budget_id);
		ServiceResponse serviceResponse = null;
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
	 * Deletes an income on the server, identified by id_in_mobile and, when present, external_id.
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
	 * Same fields and empty-value rules as restIncomeAdd, sent to the edit endpoint.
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
		if (group_id != null && !group_id.trim().equals(""))
			p.add("group_id", group_id);
		else
			p.add("group_id", "null");
        if (budget_id != null)
            p.add("budget_id", budget_id);
        if (unplanned_budget_id != null)
            p.add("unplanned_budget_id", unplanned_budget_id);
		ServiceResponse serviceResponse = null;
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
	 * Fetches one income. Returns the body, or "{}" if there is no connection.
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
	 * Updates the account defaults. Blank or whitespace-only defaults are omitted, so the server
	 * receives only the values that are set. This request carries no id_in_mobile.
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
		if (currency_default != null && currency_default.trim().length() > 0)
			p.add("currencydefault", currency_default);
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
	 * Sends a transfer between two accounts. account_fromid and account_toid go out as
	 * account_from_id and account_to_id.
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
	 * Deletes a transfer on the server.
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
	 * Same fields as restTransferAdd, sent to the edit endpoint.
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
	 * Fetches one transfer. Returns the body, or "{}" if there is no connection.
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
		p.add("external_id", external_id);
		ServiceResponse serviceResponse = null;
		serviceResponse = Resting.post("https://sync-service.example/rest/transfer/get", 443, p);
		if (serviceResponse != null) {
			ret = serviceResponse.getResponseString();
		} else {
			showMessageConnectToas(context
					.getString(R.string.sync_failed_connect));
		}
		return ret;
	}

	private void sendPercent() {
		// Both counters must be positive. This avoids dividing by the -1 "unknown total" value and
		// skips broadcasting 0 progress.
		if (jsonJcountRes > 0 && countRes > 0) {
			// progress in hundredths of a percent
			int percent = (int) ((countRes * 10000) / jsonJcountRes);
			Intent intent = new Intent("org.zalbezo.android.sync.LOAD_SYNC");
			intent.putExtra("percent", percent);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Shows the server's error object in a dialog, but only for the first error counted by the
	 * application. Later calls only increase the count.
	 */
	private void showError(JSONObject jsonObject) {
		App app = (App) context.getApplicationContext();
		if (app != null) {
			app.setCountError(app.getCountError() + 1);
		}
		// Any count above one means a dialog was already shown, so later errors are not shown to
		// the user.
		if (app.getCountError() > 1) {
			return;
		}
		try {
			JSONArray names = jsonObject.names();
			StringBuffer sb = new StringBuffer();
			// An error object with no keys opens no dialog, but it has still been counted above.
			if (names != null) {
				for (int j = 0; j < names.length(); j++) {
					if (j > 0) {
						sb.append("\n");
					}
					String varname = names.getString(j);
					String value = jsonObject.getString(varname);
					// Keys "403" and "500" are replaced by localized messages. Any other key is
					// shown as "key: value", one entry per line.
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
				Intent dialogIntent = new Intent(Intent.ACTION_MAIN);
				dialogIntent.setClass(context, VersionAlertDialog.class);
				// A new task is required because the context may not be an Activity.
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				dialogIntent.putExtra("message", sb.toString());
				dialogIntent.putExtra("type", "TYPE_SYNC_INTERNET_ERROR");
				context.startActivity(dialogIntent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the server's free-text message in the same dialog as errors. A null message does
	 * nothing.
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
	 * Returns the server's site_id when the account was created and stored locally. Otherwise
	 * returns 0. A failed attempt is recorded in the dispatcher as SYNCH_ACCOUNT_ERROR_ADD with
	 * site id -1.
	 */
	public long addAccount(Account a, long accountId, String login,
			String password) {
		Cursor c = a.selectOneField(accountId);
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
				// A blank external_id is treated the same as no id.
				if (external_id != null && external_id.trim().equalsIgnoreCase("")) {
					external_id = null;
				}
				// The cursor is closed before the network call so it is not held open while
				// waiting on the server.
				c.close();
				// An account with no name is not sent and not recorded as an error. The method
				// returns 0.
				if (name != null && name.length() > 0) {
					String r = restAccountAdd(String.valueOf(accountId),
							login, password, name, description, currency,
							external_id);
					JSONObject jObject = new JSONObject(r);
					JSONObject add_account_ok = null;
					try {
						add_account_ok = jObject
								.getJSONObject("add_account_ok");
					} catch (Exception ex) {
					}
					if (add_account_ok != null) {
						long site_id = add_account_ok.getLong("site_id");
						long version = add_account_ok.getLong("version");
						// Writes the server id and version into the local row, linking the two.
						a.edit(accountId, site_id, version);
						return site_id;
					} else {
						db.addToDispatcherFinished(
								"SYNCH_ACCOUNT_ERROR_ADD",
								"account", accountId, -1);

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				db.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_ADD",
						"account", accountId, -1);

			}
		}
		return 0;
	}

    /**
     * Returns site_id on success. Returns -1 if the server accepted the budget but the local
     * update changed no rows. Returns 0 in all other cases, including exceptions, which are only
     * printed.
     */
    public long addBudget(Budget b,long budgetId,String login,String password) {
        long site_id = 0;
        Log.i("-=zalbezo=-", "TYPE_SYNC_ADD_BUDGET");
        Cursor c = b.selectOneField(budgetId);
        if (c != null) {
            try {
                String name = c.getString(c.getColumnIndex("name"));
                String description = c.getString(c
                        .getColumnIndex("description"));
                String external_id = c.getString(c
                        .getColumnIndex("external_id"));
                if (external_id != null && external_id.trim().equalsIgnoreCase("")) {
                    external_id = null;
                }
                c.close();

                String r = restBudgetAdd(String.valueOf(budgetId),
                        login, password, name, description,
                        external_id);
                JSONObject jObject = new JSONObject(r);
                JSONObject add_budget_ok = null;
                try {
                    add_budget_ok = jObject.getJSONObject("add_budget_ok");
                } catch (Exception ex) {
                }

                SynchDb db = new SynchDb(context, b.getSQLiteDatabase());
                if (add_budget_ok != null) {
                    site_id = add_budget_ok.getLong("site_id");
                    long version = add_budget_ok.getLong("version");
                    // Only positive site_id and version count as a real success. A zero value is
                    // recorded as an error, with the returned site_id kept.
                    if (site_id > 0 && version>0) {
                        int editcount = b.edit(budgetId, site_id, version);
                        if (editcount>0) {
                            return site_id;
                        } else {
                            db.addToDispatcherFinished(
                                    "SYNCH_BUDGET_ERROR_ADD",
                                    "budget", budgetId, site_id);
                            return -1;
                        }
                    } else {
                        db.addToDispatcherFinished(
                                "SYNCH_BUDGET_ERROR_ADD",
                                "budget", budgetId, site_id);
                    }
                } else {
                    JSONObject error = null;
                    try {
                        error = jObject.getJSONObject("error");
                    } catch (Exception ex) {
                    }
                    if (error != null) {
                        showError(error);
                    }

                    // The recorded error uses site id -1 because the server gave none.
                    db.addToDispatcherFinished(
                            "SYNCH_BUDGET_ERROR_ADD",
                            "budget", budgetId, -1);

                }
                // A server "message" is shown whether the add succeeded or failed.
                String message = null;
                try {
                    message = jObject.getString("message");
                } catch (Exception ex) {
                }
                if (message != null) {
                    showMessage(message);
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return 0;
    }

    //COSTS


    public long addBudgetCosts(Budget b,long budgetCostsId,String login,String password) {
        // Same return rules as addBudget: site_id on success, -1 if the local update changed no
        // rows, 0 otherwise.
        long site_id = 0;
        Log.i("-=zalbezo=-", "TYPE_SYNC_ADD_BUDGET_COSTS");
        Cursor c = b.selectOneFieldDetailsCosts(budgetCostsId);
        if (c != null) {
            try {
                String name = c.getString(c.getColumnIndex("name"));
                String description = c.getString(c
                        .getColumnIndex("description"));
                // The sum is sent as String.valueOf(double). For example, 1500 goes out as
                // "1500.0".
                double sum = c.getDouble(c
                        .getColumnIndex("sum"));
                String currencyCodeDb = c.getString(c.getColumnIndex("currency"));
                Currency currency = Currency.valueOf(currencyCodeDb);
                long budget_id = c.getLong(c
                        .getColumnIndex("budget_id"));
                String external_id = c.getString(c
                        .getColumnIndex("external_id"));
                if (external_id != null && external_id.trim().equalsIgnoreCase("")) {
                    external_id = null;
                }

                c.close();

                // The parent budget must already be known to the server. Its external_id is sent
                // in place of the local budget id.
                String budgetExternalId = null;
                Cursor cursorBudget = b.selectOneField(budget_id);
                if (cursorBudget != null) {
                    budgetExternalId = cursorBudget.getString(cursorBudget.getColumnIndex("external_id"));
                    cursorBudget.close();
                }

                // If the parent budget has no external_id yet, nothing is sent, no error is
                // recorded, and the method returns 0. The item can be retried once the budget is
                // synced.
                if (budgetExternalId != null) {

                    String r = restBudgetCostsAdd(String.valueOf(budgetCostsId),
                            login, password, name, description, String.valueOf(sum), currency.getCode(), budgetExternalId,
                            external_id);
                    JSONObject jObject = new JSONObject(r);
                    JSONObject add_budget_ok = null;
                    try {
                        add_budget_ok = jObject.getJSONObject("add_budget_costs_ok");
                    } catch (Exception ex) {
                    }

                    SynchDb db = new SynchDb(context, b.getSQLiteDatabase());
                    if (add_budget_ok != null) {
                        site_id = add_budget_ok.getLong("site_id");
                        long version = add_budget_ok.getLong("version");
                        if (site_id > 0 && version>0) {
                            // Stores the server id and version in the costs row, not in the budget
                            // row.
                            int editcount = b.editDetailsCosts(budgetCostsId, site_id, version);
                            if (editcount>0) {
                                return site_id;
                            } else {
                                db.addToDispatcherFinished(
                                        "SYNCH_BUDGET_COSTS_ERROR_ADD",
                                        "budgetcosts", budgetCostsId, site_id);
                                return -1;
                            }
                        } else {
                            db.addToDispatcherFinished(
                                    "SYNCH_BUDGET_COSTS_ERROR_ADD",
                                    "budgetcosts", budgetCostsId, site_id);
                        }
                    } else {
                        JSONObject error = null;
                        try {
                            error = jObject.getJSONObject("error");
                        } catch (Exception ex) {
                        }
                        if (error != null) {
                            showError(error);
                        }

                        // The recorded error uses site id -1 because the server gave none.
                        db.addToDispatcherFinished(
                                "SYNCH_BUDGET_COSTS_ERROR_ADD",
                                "budgetcosts", budgetCostsId, -1);

                    }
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
                e.printStackTrace();

            }
        }
        return 0;
    }

}
