package org.zalbezo.android.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.math.BigDecimal;
import org.json.JSONObject;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.budget.Budget;

/**
 * Sends local edits of accounts, budgets and budget cost entries to the server, first comparing
 * versions so a newer server copy goes to the user instead of being overwritten. Each edit method
 * returns the server id on success, -1 when the server accepted the edit but the local update did
 * not report success, and 0 in every other case.
 */
public class Sync2 {

    private Context context = null;

    /**
     * Returns 0 without contacting the server or recording anything when the cursor is null, the
     * name is empty, or there is no external id.
     */
    public long editAccount(Account account, long id, String login, String password) {
        Cursor cursor = account.selectOneField(id);
        if (cursor != null){
            SynchDb synchDb = new SynchDb(context,account.getSQLiteDatabase());
            // Every path inside this try returns, so the lines after the catch run only after an
            // exception, such as unparsable JSON, a non-numeric key or external id, or a throw
            // from a rest call. Those lines record SYNCH_ACCOUNT_ERROR_EDIT with external id -1,
            // because the parsed id may not exist.
            try {
                // получаем поля
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                String currencyDefault = cursor.getString(cursor.getColumnIndex("currencydefault"));
                String externalId = cursor.getString(cursor.getColumnIndex("external_id"));
                Long version = cursor.getLong(cursor.getColumnIndex("version"));
                // A blank or whitespace-only external id counts the same as null, meaning never
                // synced.
                if (externalId!=null && externalId.trim().equalsIgnoreCase("")){
                    externalId = null;
                }
                // The cursor is closed before the network calls; every field used later has
                // already been copied out.
                cursor.close();
                if (name!=null && name.length()>0 && externalId != null){
                    // проверяем на сервере версию
                    String responseStr = restAccountGet(String.valueOf(id), login,password,externalId);
                    JSONObject response = new JSONObject(responseStr);
                    JSONObject versionOk = null;
                    // getJSONObject throws when the key is absent. Swallowing it leaves versionOk
                    // null, which is then recorded as a failed edit.
                    try{
                        versionOk = response.getJSONObject("version_ok");
                    }
                    catch (Exception e){
                    }
                    if (versionOk != null){
                        if (versionOk.names()!=null && versionOk.names().length()>0){
                            // Only the first key of version_ok is used. It must parse as a long;
                            // otherwise getLong throws and the outer catch records the error with
                            // external id -1.
                            JSONObject site_account = versionOk.getJSONObject(String.valueOf(versionOk.names().getLong(0)));
                            long siteVersion = site_account.getLong("version");

                            //проверяем версии
                            if (siteVersion > version){
                                // на сайте версия выше чем в таблице редактируем на не сети
                                Intent intent = new Intent("android.intent.action.MAIN");
                                intent.setClass(context, org.zalbezo.android.sync.VersionAlertDialog.class);
                                // The context may not be an Activity, and starting an activity
                                // from a non-Activity context without this flag throws.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The message is HTML: the server values come first, then the
                                // local ones, each block under a bold heading.
                                StringBuffer message = new StringBuffer();
                                message.append("<b>"+context.getString(R.string.version_on_the_site)+":</b><br/>");
                                message.append(context.getString(R.string.name));
                                message.append(": ");
                                message.append(site_account.getString("name"));
                                // The label is appended before getString can throw. If the server
                                // record has no description or currency_default, the label and
                                // colon stay in with no value after them.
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

                                // The dialog gets the local id, the server version, the external
                                // id as a Long and the whole server record as JSON.
                                intent.putExtra("message", message.toString());
                                intent.putExtra("type", "EDIT_ACCOUNT");
                                intent.putExtra("_id", id);
                                intent.putExtra("version", siteVersion);
                                // A non-numeric external id throws here, before startActivity, and
                                // ends in the outer catch.
                                intent.putExtra("external_id", Long.valueOf(externalId));

                                intent.putExtra("json", site_account.toString());

                                context.startActivity(intent);
                                // 0 here means the conflict is handed to the dialog. No dispatcher
                                // entry is recorded on this path.
                                return 0;
                            }
                            else{
                                // все нормально, редактируем на сайте
                                responseStr = restAccountEdit(String.valueOf(id), login, password, name, description, currencyDefault, String.valueOf(version), externalId);
                                response = new JSONObject(responseStr);
                                JSONObject editOk = null;
                                try{
                                    editOk = response.getJSONObject("edit_account_ok");
                                }
                                catch (Exception e){
                                }
                                if (editOk != null){
                                    long site_id = editOk.getLong("site_id");
                                    // The returned site_id and version are written to the local
                                    // row. Only a result above zero counts as success.
                                    long result = account.edit(id, site_id, editOk.getLong("version"));
                                    if (result > 0){
                                        return site_id;
                                    }else{
                                        // удалить из диспетчера
                                        synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", id, Long.valueOf(externalId));
                                        return -1;
                                    }
                                }
                                else{
                                    // проверяем на ошибки
                                    synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", id, Long.valueOf(externalId));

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
                                    synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", id, Long.valueOf(externalId));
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
                            synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", id, Long.valueOf(externalId));
                            return 0;
                        }
                    }else{
                        // удалить из диспетчера
                        synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", id, Long.valueOf(externalId));
                        return 0;
                    }

                }
                else{
                    return 0;
                }
            }
            catch (Exception e){
            }
            // удалить из диспетчера
            synchDb.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", id, -1L);
        }
        return 0;
    }

    /**
     * Unlike editAccount, there is no name or external id check, so an unsynced budget still goes
     * to the server. If the external id is null, every Long.valueOf(externalId) below throws
     * NumberFormatException. The outer catch then records SYNCH_BUDGET_ERROR_EDIT with -1 instead.
     */
    public long editBudget(Budget budget, long id, String login, String password) {
        Log.i("-=zalbezo=-", "TYPE_SYNC_EDIT_BUDGET");
        Cursor cursor = budget.selectOneField(id);
        if (cursor != null){
            SynchDb synchDb = new SynchDb(context,budget.getSQLiteDatabase());
            try {
                // получаем поля
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                String externalId = cursor.getString(cursor.getColumnIndex("external_id"));
                Long version = cursor.getLong(cursor.getColumnIndex("version"));
                if (externalId!=null && externalId.trim().equalsIgnoreCase("")){
                    externalId = null;
                }
                cursor.close();
                // проверяем на сервере версию
                String responseStr = restBudgetGet(String.valueOf(id), login,password,name,externalId);
                JSONObject response = new JSONObject(responseStr);
                JSONObject versionOk = null;
                try{
                    versionOk = response.getJSONObject("version_ok");
                }
                catch (Exception e){
                }
                if (versionOk != null){
                    if (versionOk.names()!=null && versionOk.names().length()>0){
                        JSONObject site_budget = versionOk.getJSONObject(String.valueOf(versionOk.names().getLong(0)));
                        long siteVersion = site_budget.getLong("version");

                        if (siteVersion > version){
                            // на сайте версия выше чем в таблице редактируем на не сети
                            Intent intent = new Intent("android.intent.action.MAIN");
                            intent.setClass(context, org.zalbezo.android.sync.VersionAlertDialog.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            StringBuffer message = new StringBuffer();
                            message.append("<b>"+context.getString(R.string.version_on_the_site)+":</b><br/>");
                            // Name and description from the server are each optional. A missing
                            // one drops its whole line rather than leaving an empty label.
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

                            message.append("<br/><b>"+context.getString(R.string.version_of_the_app)+":</b><br/>");
                            message.append(context.getString(R.string.name));
                            message.append(": ");
                            message.append(name);
                            message.append("<br/>"+context.getString(R.string.description));
                            message.append(": ");
                            message.append(description);

                            intent.putExtra("message", message.toString());
                            intent.putExtra("type", "EDIT_BUDGET");
                            intent.putExtra("_id", id);
                            intent.putExtra("version", siteVersion);
                            intent.putExtra("external_id", Long.valueOf(externalId));

                            intent.putExtra("json", site_budget.toString());

                            context.startActivity(intent);
                            return 0;
                        }
                        else{
                            // все нормально, редактируем на сайте
                            responseStr = restBudgetEdit(String.valueOf(id), login, password, name, description,externalId);
                            response = new JSONObject(responseStr);
                            JSONObject editOk = null;
                            try{
                                editOk = response.getJSONObject("edit_budget_ok");
                            }
                            catch (Exception e){
                            }
                            if (editOk != null){
                                long site_id = editOk.getLong("site_id");
                                long result = budget.edit(id, site_id, editOk.getLong("version"));
                                if (result > 0){
                                    return site_id;
                                }else{
                                    // удалить из диспетчера
                                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", id, Long.valueOf(externalId));
                                    return -1;
                                }
                            }
                            else{
                                // проверяем на ошибки
                                synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", id, Long.valueOf(externalId));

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
                                synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", id, Long.valueOf(externalId));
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
                        synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", id, Long.valueOf(externalId));
                        return 0;
                    }
                }else{
                    // удалить из диспетчера
                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", id, Long.valueOf(externalId));
                    return 0;
                }
            }
            catch (Exception e){
            }
            // удалить из диспетчера
            synchDb.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", id, -1L);
        }
        return 0;
    }

    /**
     * Same flow as editBudget for a single budget cost entry, recorded under "budgetcosts". Here
     * the outer catch also logs the stack trace before recording with external id -1.
     */
    public long editBudgetCosts(Budget budget, long id, String login, String password) {
        Log.i("-=zalbezo=-", "TYPE_SYNC_EDIT_BUDGET_COSTS");
        Cursor cursor = budget.selectOneFieldDetailsCosts(id);
        if (cursor != null){
            SynchDb synchDb = new SynchDb(context,budget.getSQLiteDatabase());
            try {
                // получаем поля
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                // The sum is read as a double, and the currency is built from the stored code. If
                // Currency.valueOf throws on that code, the outer catch handles it.
                double sum = cursor.getDouble(cursor.getColumnIndex("sum"));
                Currency currency = Currency.valueOf(cursor.getString(cursor.getColumnIndex("currency")));
                String externalId = cursor.getString(cursor.getColumnIndex("external_id"));
                Long version = cursor.getLong(cursor.getColumnIndex("version"));
                if (externalId!=null && externalId.trim().equalsIgnoreCase("")){
                    externalId = null;
                }
                cursor.close();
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
                        JSONObject site_budget = versionOk.getJSONObject(String.valueOf(versionOk.names().getLong(0)));
                        long siteVersion = site_budget.getLong("version");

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
                            Currency currency_value = null;
                            try{
                                currency_value = Currency.valueOf(site_budget.getString("currency"));
                            }
                            catch (Exception e){
                            }
                            BigDecimal sum_value = null;
                            try{
                                // This is parsed from the server's string form, so "12.50" keeps
                                // its digits exactly.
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

                            // The server sum is shown only when both the currency and the sum
                            // parsed; if either fails, the line is dropped.
                            if (currency_value!=null && sum_value != null){
                                message.append("<br/>");
                                message.append(context.getString(R.string.sum));
                                message.append(": ");
                                message.append(currency_value.format(sum_value));
                            }

                            message.append("<br/><b>"+context.getString(R.string.version_of_the_app)+":</b><br/>");
                            message.append(context.getString(R.string.name));
                            message.append(": ");
                            message.append(name);
                            message.append("<br/>"+context.getString(R.string.description));
                            message.append(": ");
                            message.append(description);
                            message.append("<br/>"+context.getString(R.string.sum));
                            message.append(": ");
                            // new BigDecimal(double) takes the exact binary value, so a sum of 0.1
                            // becomes 0.1000000000000000055511151231257827021181583404541015625
                            // before currency.format sees it.
                            message.append(currency.format(new BigDecimal(sum)));

                            intent.putExtra("message", message.toString());
                            intent.putExtra("type", "EDIT_BUDGET_COSTS");
                            intent.putExtra("_id", id);
                            intent.putExtra("version", siteVersion);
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
                                editOk = response.getJSONObject("edit_budget_costs_ok");
                            }
                            catch (Exception e){
                            }
                            if (editOk != null){
                                long site_id = editOk.getLong("site_id");
                                // This writes through editDetailsCosts, not edit, so only the cost
                                // entry row gets the new site id and version.
                                long result = budget.editDetailsCosts(id, site_id, editOk.getLong("version"));
                                if (result > 0){
                                    return site_id;
                                }else{
                                    // удалить из диспетчера
                                    synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", id, Long.valueOf(externalId));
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
                Log.i("-=zalbezo=-", "EXCEPTION:");
                e.printStackTrace();
            }
            // удалить из диспетчера
            synchDb.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", id, -1L);
        }
        return 0;
    }
}
