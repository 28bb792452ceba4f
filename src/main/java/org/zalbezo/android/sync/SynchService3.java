/*
 * Runs one two-way sync between the local finance database and a remote REST endpoint on a
 * background worker thread. onHandleIntent checks the sync preferences and Wi‑Fi state and groups
 * pending change-log rows by change type. It then exports the matching local groups, budgets,
 * budget lines, accounts, transactions, transfers, templates, deletions and settings into one JSON
 * order and posts it with connectToSite. parseReturnData applies the reply: it stores server ids
 * for exported rows, adds or edits local rows from server data, deletes what the server lists and,
 * only when no item failed, saves the server time as the next sync point. Progress and busy state
 * go out as LOAD_SYNCH broadcasts, driven by the counters countRes and jsonJcountRes that
 * sendPercent divides.
 */
package org.zalbezo.android.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.resting.Resting;
import com.google.resting.component.RequestParams;
import com.google.resting.component.impl.BasicRequestParams;
import com.google.resting.component.impl.ServiceResponse;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import org.zalbezo.android.template.Template;
import org.zalbezo.android.utils.MD5;

/**
 * IntentService passes each start request to onHandleIntent, one at a time, on a single worker
 * thread. The instance fields below are therefore used by one run at a time, but they persist
 * across intents handled by the same instance, which is why onHandleIntent and parseReturnData
 * reset them explicitly.
 */
public class SynchService3 extends IntentService {

    private static final String TAG = "SynchService3";
    /**
     * Action of every broadcast this service sends. A receiver gets either a boolean "load" extra,
     * true when a run starts and false when it ends, or an int "percent" extra from sendPercent in
     * which 10000 stands for the whole run.
     */
    public static final String LOAD_SYNCH = "org.zalbezo.android.sync.LOAD_SYNC";

    public static final String SYNCH_SITE_ALL = "synchsiteall";
    /**
     * Boolean extra. When true, onHandleIntent reads every change-log row, skips buildListId so
     * every local row is exported, and sends a fixed early date instead of the last sync time.
     */
    public static final String SYNCH_SITE_FULL = "synchsitefull";
    /**
     * Boolean extra that is read only when SYNCH_SITE_FULL is also true. It leaves the Delete
     * section out of the order and adds the delete_all marker instead.
     */
    public static final String SYNCH_SITE_DELETE_ALL = "synchsitedeleteall";

    /**
     * connectToSite posts every order to this endpoint, on URL_PORT; no other request target is
     * used by the methods here.
     */
    private static final String URL = "https://192.168.1.4/rest/synch_v3";
    private static final int URL_PORT = 8080;

    private static final String GET_BUDGET = "rest/budget/get";
    private static final String GET_BUDGET_COSTS = "rest/budgetcosts/get";
    private static final String GET_BUDGET_INCOME = "rest/budgetincome/get";
    private static final String GET_COSTS = "rest/costs/get";
    private static final String GET_INCOME = "rest/income/get";
    private static final String GET_TRANSFER = "rest/transfer/get";
    private static final String GET_ACCOUNT = "rest/account/get";
    private static final String GET_GROUP_COSTS = "rest/group/costs/get";
    private static final String GET_GROUP_INCOME = "rest/group/income/get";
    private static final String GET_LAST_DELETE = "rest/last/delete";
    private static final String GET_DATETIME_SERVER = "rest/datetime/server";

    private static final String COSTS_GET_ALL = "rest/costs/all";
    private static final String INCOME_GET_ALL = "rest/income/all";
    private static final String TRANSFER_GET_ALL = "rest/transfer/all";
    private static final String ACCOUNT_GET_ALL = "rest/accounts/full";
    private static final String GROUP_GET_ALL = "rest/groups/full";
    private static final String GROUP_INCOME_GET_ALL = "rest/group/income/all";

    private static final String ADD_CORRECTION = "rest/correction/add";
    private static final String ADD_BUDGET_COSTS = "rest/budgetcosts/add";
    private static final String ADD_BUDGET_INCOME = "rest/budgetincome/add";
    private static final String ADD_BUDGET = "rest/budget/add";

    private static final String ADD_ACCOUNT = "rest/account/add";
    private static final String ADD_INCOME = "rest/income/add";
    private static final String ADD_COSTS = "rest/costs/add";

    private static final String ADD_TRANSFER = "rest/transfer/add";
    private static final String ADD_GROUP_INCOME = "rest/group/income/add";
    private static final String ADD_GROUP_COSTS = "rest/group/costs/add";

    private static final String EDIT_BUDGET_COSTS = "rest/budgetcosts/edit";
    private static final String EDIT_BUDGET_INCOME = "rest/budgetincome/edit";
    private static final String EDIT_COSTS = "rest/costs/edit";
    private static final String EDIT_INCOME = "rest/income/edit";

    private static final String EDIT_TRANSFER = "rest/transfer/edit";
    private static final String EDIT_BUDGET = "rest/budget/edit";
    private static final String EDIT_ACCOUNT = "rest/account/edit";
    private static final String EDIT_GROUP_INCOME = "rest/group/income/edit";
    private static final String EDIT_GROUP_COSTS = "rest/group/costs/edit";

    public static final String DELETE_CORRECTION = "rest/correction/delete";
    public static final String DELETE_TRANSFER = "rest/transfer/delete";
    public static final String DELETE_COSTS = "rest/costs/delete";
    public static final String DELETE_INCOME = "rest/income/delete";
    public static final String DELETE_BUDGET = "rest/budget/delete";
    public static final String DELETE_BUDGET_COSTS = "rest/budgetcosts/delete";
    public static final String DELETE_BUDGET_INCOME = "rest/budgetincome/delete";
    public static final String DELETE_ACCOUNT = "rest/account/delete";
    public static final String DELETE_ALL = "rest/account/all/delete";
    public static final String DELETE_GROUP_INCOME = "rest/group/income/delete";
    public static final String DELETE_GROUP_COSTS = "rest/group/costs/delete";

    public static final String EDIT_SETTINGS = "rest/settings/edit";

    /**
     * Form-field and JSON key names. PARAMETR_NAME_DATE and PARAMETR_DATE share the value "date",
     * so the request's date field and the per-item date key in both directions use the same
     * string.
     */
    private static final String PARAMETR_ID = "id";
    private static final String PARAMETR_EXTERNAL_ID = "external_id";
    private static final String PARAMETR_ACCOUNT_ID = "account_id";
    private static final String PARAMETR_PARENT_ID = "parent_id";
    private static final String PARAMETR_BUDGET_ID = "budget_id";
    private static final String PARAMETR_UNPLANNED_BUDGET_ID = "unplanned_budget_id";
    private static final String PARAMETR_GROUP_ID = "group_id";
    private static final String PARAMETR_SUM = "sum";
    private static final String PARAMETR_S_TYPE = "stype";
    private static final String PARAMETR_NAME = "name";
    private static final String PARAMETR_DATE = "date";
    private static final String PARAMETR_NAME_DATE = "date";
    private static final String PARAMETR_CURRENCY = "currency";
    private static final String PARAMETR_DESCRIPTION = "description";
    private static final String PARAMETR_DEVICE_ID = "device_id";
    private static final String PARAMETR_VERSION = "version";
    private static final String PARAMETR_ACCOUNT_FROM_ID = "account_from_id";
    private static final String PARAMETR_ACCOUNT_TO_ID = "account_to_id";
    private static final String PARAMETR_MOBILE_ID = "id_in_mobile";
    private static final String PARAMETR_NAME_LOGIN = "login";
    private static final String PARAMETR_NAME_PASSWORD = "password";
    /**
     * The whole JSON order travels as this one string form field.
     */
    private static final String PARAMETR_DATA = "data";

    private static final String PARAMETR_CURRENCY_DEFAULT = "currencydefault";
    private static final String PARAMETR_ACCOUNT_DEFAULT = "accountdefault";

    /**
     * Server ids, as strings, of the items the import accepted for processing. The list is static,
     * so entries collect across all runs in the same process, and this class only appends to it.
     */
    private static List<String> loadExternalId = new ArrayList<String>();

    /**
     * Set from SYNCH_SITE_FULL at the start of each run; while true, every export block passes
     * null instead of a built id list.
     */
    private boolean fullSynch = false;

    /**
     * Number of items that failed validation, add or edit during import. It is reset at the start
     * of each run, and the server time is stored as the last sync date only while it is still 0 at
     * the end.
     */
    private int countError = 0;

    /**
     * Denominator for sendPercent: during export the number of distinct pending change types,
     * during import the server's "count" value. It starts at -1 so nothing is broadcast before a
     * run sets it; when the reply has no "count" it stays 0 and the import broadcasts no progress.
     */
    private long jsonJcountRes = -1;
    /**
     * Numerator for sendPercent; it is reset to 0 together with jsonJcountRes at the start of
     * export and again at the start of import.
     */
    private long countRes = 0;

    /**
     * Posts the order as five form fields and returns the raw reply text. On a null response it
     * shows the connection error and returns "{}". That text parses to an empty object with no
     * section, no count and no date_in_server, so parseReturnData leaves local data and the last
     * sync date unchanged.
     */
    private String connectToSite(String login,String password, String date,String device_id, String data) {
        RequestParams params = new BasicRequestParams();
        try {
            // The login's UTF-8 bytes are reinterpreted one byte per character as ISO-8859-1, so a
            // login made of the single two-byte character "é" becomes a two-character string. If
            // this throws, the login field is left out of the request.
            params.add(PARAMETR_NAME_LOGIN, new String(login.getBytes("UTF-8"), "ISO-8859-1"));
        } catch (Exception ex) {

        }
        // password is what onHandleIntent passes, the MD5.crypt result, not the stored plain text.
        params.add(PARAMETR_NAME_PASSWORD,password);
        params.add(PARAMETR_NAME_DATE,date);
        params.add(PARAMETR_DEVICE_ID,device_id);
        params.add(PARAMETR_DATA,data);

        // A null response object is the only case treated as a failed connection here; any
        // response, whatever its content, has its text returned.
        ServiceResponse res = Resting.post(URL,URL_PORT,  params);
        if (res != null) {
           return res.getResponseString();
        } else {
            // The message goes through showMessageConnectToas, which shows it only while the
            // application's error count is low.
            showMessageConnectToas(getString(R.string.sync_failed_connect));
            return "{}";
        }
    }

    /**
     * Joins the table ids of all pending change-log entries whose type is in arrTypeSynch into one
     * comma list, in the order of arrTypeSynch and then of each list. For {"ADD_BUDGET":[5,7],
     * "EDIT_BUDGET":[9]} and the types ADD_BUDGET, EDIT_BUDGET it returns "5,7,9". When no listed
     * type is pending it returns "", which the caller reads as nothing to export for that section.
     */
    private String buildListId(HashMap<String, List<DispatcherSynch>> listDispatcherSynch,String[] arrTypeSynch) {
        StringBuilder idBuilder = new StringBuilder();
        int in = 0;
        for (int i = 0; i < arrTypeSynch.length; i++) {
            if (listDispatcherSynch.containsKey(arrTypeSynch[i])) {
                List<DispatcherSynch> listD = listDispatcherSynch.get(arrTypeSynch[i]);
                for (int j = 0; j< listD.size(); j++) {
                    long externalId = listD.get(j).getTableId();
                    // in counts ids already written, so commas go only between ids, including
                    // across different type lists; a type whose list is empty adds nothing.
                    if (in != 0) {
                        idBuilder.append(",");
                    }
                    idBuilder.append(externalId);
                    in++;
                }
                // Progress grows once per change type found, not per id, which matches
                // jsonJcountRes being the number of type keys in the map.
                countRes++;
                sendPercent();
            }
        }
        return idBuilder.toString();
    }

    /**
     * The name is handed to IntentService, which uses it for its worker thread.
     */
    public SynchService3() {
        super("SynchService3");
    }

    /**
     * Adds or edits one costs group from the server tree, then recurses into its "childrens"
     * object so each subtree is applied parent first. idParent is the local id of the caller's
     * group, -1 at the top level, and is replaced when the item's own parent_id resolves to a
     * local row. Each call records the server id in loadExternalId, counts one progress step and
     * logs a change-log entry via addToDispatcherFinished, using an ERROR type and bumping
     * countError when the add or edit fails.
     */
    private void parseCostsGroups(Long idGroup,JSONObject jsonObj,Group groupObject,SynchDb dispatcherSynch,long idParent) throws JSONException, InterruptedException {
        String name = "";
        String path = "";
        long externalId = -1;
        long version = -1;
        long mobileId = -1;
        long idParentLoad = -1;
        // The id is recorded before any field is read, so a group that later fails is listed as
        // well.
        loadExternalId.add(idGroup.toString());
        // Progress stays silent when the reply had no positive count.
        if (jsonJcountRes > 0) {
            countRes++;
            sendPercent();
        }
        // Every field is optional: a missing or mistyped key keeps the default, so name and path
        // may be "" and version, mobile_id and parent_id may stay -1.
        try {
            name = jsonObj.getString(PARAMETR_NAME);
        } catch (Exception ex) {

        }
        try {
            path = jsonObj.getString("path");
        } catch (Exception ex) {

        }
        try {
            version = jsonObj.getLong(PARAMETR_VERSION);
        } catch (Exception ex) {

        }
        try {
            mobileId = jsonObj.getLong("mobile_id");
        } catch (Exception ex) {

        }
        try {
            idParentLoad = jsonObj.getLong(PARAMETR_PARENT_ID);
        } catch (Exception ex) {

        }
        // A positive server parent id that exists locally overrides the idParent passed in; if it
        // is not found locally, the caller's local id is kept.
        if (idParentLoad > 0) {

            Cursor ssParent = groupObject.selectExternal(idParentLoad);
            if (ssParent != null) {
                idParent = ssParent.getLong(ssParent.getColumnIndex("_id"));
                ssParent.close();
            }
        }

        // Two lookups, one by server id and one by the local id the server echoes back as
        // mobile_id; each cursor is null when no row matches.
        Cursor ss = groupObject.selectExternal(idGroup);
        Cursor sMobileId = groupObject.selectOneField(mobileId);
        // Only when neither lookup matched is the group new here; the returned local row id then
        // becomes the parent passed to the children.
        if (sMobileId == null && ss == null) {
            externalId = groupObject.addCosts(name, path, idGroup, version,idParent);
            if (externalId > 0) {
                dispatcherSynch.addToDispatcherFinished("APP_ADD_GROUP_COSTS","grouptab",externalId,idGroup);
            } else {
                ++countError;
                dispatcherSynch.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_ADD","grouptab",-1L,idGroup);
            }
        } else {
            // For groups the mobile_id match wins: the local id is taken directly from mobileId
            // and the server-id cursor is only closed. Budgets, accounts, transactions, transfers
            // and templates below prefer the server-id match instead.
            if (sMobileId != null) {
                sMobileId.close();
                if (ss != null) {
                    ss.close();
                }
                externalId = mobileId;
            } else if (ss != null) {
                externalId = ss.getLong(ss.getColumnIndex("_id"));
                if (ss != null) {
                    ss.close();
                }
            }

            // The edit also rewrites the parent, so a group moved in the server tree moves locally
            // too.
            if (externalId > 0) {
                if (groupObject.edit(externalId,idGroup, name,path,version,idParent) > 0) {
                    dispatcherSynch.addToDispatcherFinished("APP_EDIT_GROUP_COSTS","grouptab",externalId,idGroup);
                } else {
                    ++countError;
                    dispatcherSynch.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_EDIT","grouptab",externalId,idGroup);
                }
            } else {
                ++countError;
                dispatcherSynch.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_EDIT","grouptab",-1L,idGroup);
            }
        }

        // "childrens" maps child server ids to child objects; a missing key or a value that is not
        // an object leaves null, and recursion ends at this node.
        JSONObject childrens = null;
        try {
            childrens = (JSONObject) jsonObj.get("childrens");
        } catch (Exception ex) {

        }
        // On Android, names() returns null for an empty object, which this check covers before
        // looping.
        if (childrens != null && childrens.names() != null) {
            JSONArray idsGroup = childrens.names();
            for (int i = 0;i < idsGroup.length(); i++) {
                Long id  = idsGroup.getLong(i);
                JSONObject jsonGroupInner = (JSONObject) childrens.get(String.valueOf(idsGroup.getLong(i)));
                if (jsonGroupInner != null) {
                    if (groupObject != null) {
                        // externalId here is the local id of the row just added or edited, or -1
                        // after a failure, in which case a child gets -1 as parent unless its own
                        // parent_id resolves.
                        parseCostsGroups(id,jsonGroupInner,groupObject,dispatcherSynch,externalId);
                    }
                }
            }
        }
    }

    /**
     * Applies one income group and its subtree with the same field defaults, lookups and recursion
     * as parseCostsGroups, using addIncome and the INCOME change types; changes to matching or
     * parent handling in one usually need the same change in the other.
     */
    private void parseIncomeGroups(Long idGroup,JSONObject jsonObj,Group groupObject,SynchDb dispatcherSynch,long idParent) throws JSONException, InterruptedException {
        String name = "";
        String path = "";
        long externalId = -1;
        long version = -1;
        long mobileId = -1;
        long idParentLoad = -1;
        // As in the costs tree, the server id is recorded before validation.
        loadExternalId.add(idGroup.toString());
        if (jsonJcountRes > 0) {
            countRes++;
            sendPercent();
        }
        try {
            name = jsonObj.getString(PARAMETR_NAME);
        } catch (Exception ex) {

        }
        try {
            path = jsonObj.getString("path");
        } catch (Exception ex) {

        }
        try {
            version = jsonObj.getLong(PARAMETR_VERSION);
        } catch (Exception ex) {

        }
        try {
            mobileId = jsonObj.getLong("mobile_id");
        } catch (Exception ex) {

        }
        try {
            idParentLoad = jsonObj.getLong(PARAMETR_PARENT_ID);
        } catch (Exception ex) {

        }
        // Same parent override as for costs groups: a resolvable server parent_id takes precedence
        // over the caller's local id.
        if (idParentLoad > 0) {

            Cursor ssParent = groupObject.selectExternal(idParentLoad);
            if (ssParent != null) {
                idParent = ssParent.getLong(ssParent.getColumnIndex("_id"));
                ssParent.close();
            }
        }

        Cursor ss = groupObject.selectExternal(idGroup);
        Cursor sMobileId = groupObject.selectOneField(mobileId);
        if (sMobileId == null && ss == null) {
            // addIncome rather than addCosts is what gives the new row its income type; edit is
            // shared by both trees and does not change the type.
            externalId = groupObject.addIncome(name, path, idGroup, version,idParent);
            if (externalId > 0) {
                dispatcherSynch.addToDispatcherFinished("APP_ADD_GROUP_INCOME","grouptab",externalId,idGroup);
            } else {
                ++countError;
                dispatcherSynch.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_ADD","grouptab",-1L,idGroup);
            }
        } else {
            // The echoed local id wins over the server-id match, as in the costs tree.
            if (sMobileId != null) {
                sMobileId.close();
                if (ss != null) {
                    ss.close();
                }
                externalId = mobileId;
            } else if (ss != null) {
                externalId = ss.getLong(ss.getColumnIndex("_id"));
                if (ss != null) {
                    ss.close();
                }
            }

            // Edits rewrite name, path, version and parent from the server values.
            if (externalId > 0) {
                if (groupObject.edit(externalId,idGroup, name,path,version,idParent) > 0) {
                    dispatcherSynch.addToDispatcherFinished("APP_EDIT_GROUP_INCOME","grouptab",externalId,idGroup);
                } else {
                    ++countError;
                    dispatcherSynch.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_EDIT","grouptab",externalId,idGroup);
                }
            } else {
                ++countError;
                dispatcherSynch.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_EDIT","grouptab",-1L,idGroup);
            }
        }

        JSONObject childrens = null;
        try {
            childrens = (JSONObject) jsonObj.get("childrens");
        } catch (Exception ex) {

        }
        if (childrens != null) {
            JSONArray idsGroup = childrens.names();
            for (int i = 0;i < idsGroup.length(); i++) {
                Long id  = idsGroup.getLong(i);
                JSONObject jsonGroupInner = (JSONObject) childrens.get(String.valueOf(idsGroup.getLong(i)));
                if (jsonGroupInner != null) {
                    if (groupObject != null) {
                        // The child receives this group's local id, or -1 when this group could
                        // not be added or edited.
                        parseIncomeGroups(id,jsonGroupInner,groupObject,dispatcherSynch,externalId);
                    }
                }
            }
        }
    }

    /**
     * Разбор ответа с сайта
     * @param callRes json-строка
     * @throws JSONException
     */
    private void parseReturnData (String callRes,SharedPreferences settings,SimpleDateFormat dateFormatSynch) throws JSONException, InterruptedException {

        // Applies one server reply. The sections run in a fixed order because later ones resolve
        // references through rows written by earlier ones: budgets with their lines, then groups,
        // then accounts with their transactions, then transfers and templates, which look up
        // accounts, then deletions, the default currency and finally the last sync date.
        // Unparsable text is ignored; an "error" object holding key "403" shows the login error
        // and stops before anything is written.
        SynchDb dispatcherSynch = new SynchDb(this);

        Account accountObject = new Account(this);
        Group groupObject = new Group(this);
        Costs costsObject = new Costs(this);

        Income incomeObject = new Income(this);
        Budget budgetObject = new Budget(this);

        Template template = new Template(this);

        // A parse failure leaves jsonObj null, and the whole method then does nothing.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(callRes);
        } catch (Exception ex) {

        }
        if (jsonObj != null) {
            Date lastDateSynch = null;
            boolean isError403 = false;
            JSONObject jErrorList = null;
            try {
                jErrorList = (JSONObject) jsonObj.get("error");
            } catch (Exception ex) {

            }
            // Only the presence of key "403" counts; any other key in "error" is ignored and
            // processing continues.
            if (jErrorList != null) {
                String err = null;
                try {
                    err = jErrorList.getString("403");
                } catch (Exception ex) {

                }
                if (err != null) {
                    isError403 = true;
                    showMessageConnectToas(getString(R.string.login_failed));
                    return;
                }

            }
            if (!isError403) {
                // result_export answers the order just sent. Each key is the server id assigned to
                // an exported item, and each value names its type, the local id under mobile_Id
                // with a capital I, unlike the mobile_id of the import sections, and save_ok or
                // delete_ok flags.
                JSONObject jResultExport = null;
                try {
                    jResultExport = (JSONObject) jsonObj.get("result_export");
                } catch (Exception ex) {

                }
                if (jResultExport != null) {
                    if (jResultExport.names() != null) {
                        SynchDb exportResult = new SynchDb(this);

                        // A key that does not parse as a long, or a value that is not an object,
                        // throws out of this method to the catch in onHandleIntent.
                        for (int i = 0; i < jResultExport.names().length(); i++) {
                            Long externalId = jResultExport.names().getLong(i);

                            JSONObject result = jResultExport.getJSONObject(String.valueOf(externalId));
                            if (result != null) {

                                // -1 remains when mobile_Id is missing, which makes both branches
                                // below skip the item.
                                Long idInMobile = -1l;
                                String typeObject = null;
                                String saveOk = "no";
                                String deleteOk = "no";
                                try {
                                    typeObject = result.getString("type");
                                } catch (Exception ex) {

                                }
                                try {
                                    idInMobile = result.getLong("mobile_Id");
                                } catch (Exception ex) {

                                }
                                try {
                                    saveOk = result.getString("save_ok");
                                } catch (Exception ex) {

                                }
                                try {
                                    deleteOk = result.getString("delete_ok");
                                } catch (Exception ex) {

                                }


                                // Save takes precedence over delete when both flags are "ok". The
                                // type picks the local table; both group types share grouptab, and
                                // Costs, Income and Correction share transactiontab. For {"42":
                                // {"type": "Budget", "mobile_Id": 7, "save_ok": "ok"}}, local
                                // budget row 7 gets server id 42 and its pending entry is
                                // finished.
                                if (idInMobile > 0 && typeObject != null && saveOk != null && saveOk.equalsIgnoreCase("ok")) {
                                    String nameTable = "";
                                    if (typeObject.equalsIgnoreCase("GroupCosts") || typeObject.equalsIgnoreCase("GroupIncome")) {
                                        nameTable = "grouptab";
                                    } else if (typeObject.equalsIgnoreCase("Budget")) {
                                        nameTable = "budget";
                                    } else if (typeObject.equalsIgnoreCase("BudgetCosts")) {
                                        nameTable = "budgetcosts";
                                    } else if (typeObject.equalsIgnoreCase("BudgetIncome")) {
                                        nameTable = "budgetincome";
                                    } else if (typeObject.equalsIgnoreCase("Account")) {
                                        nameTable = "account";
                                    } else if (typeObject.equalsIgnoreCase("Costs") || typeObject.equalsIgnoreCase("Income") || typeObject.equalsIgnoreCase("Correction")) {
                                        nameTable = "transactiontab";
                                    } else if (typeObject.equalsIgnoreCase("Transfer")) {
                                        nameTable = "transfer";
                                    } else if (typeObject.equalsIgnoreCase("Template")) {
                                        nameTable = "templatetab";
                                    }
                                    // An unknown type leaves nameTable empty and the item is
                                    // skipped; finished runs only after updateExternalId reports
                                    // at least one changed row.
                                    if (nameTable.length() > 0) {
                                        if (exportResult.updateExternalId(nameTable, idInMobile, externalId) > 0) {
                                            exportResult.finished(idInMobile, nameTable, externalId);
                                        }
                                    }
                                } else if (idInMobile > 0 && typeObject != null && deleteOk != null && deleteOk.equalsIgnoreCase("ok")) {
                                    String nameTable = "";
                                    if (typeObject.equalsIgnoreCase("DELETE_GROUP_COSTS") || typeObject.equalsIgnoreCase("DELETE_GROUP_INCOME")) {
                                        nameTable = "grouptab";
                                    } else if (typeObject.equalsIgnoreCase("DELETE_BUDGET")) {
                                        nameTable = "budget";
                                    } else if (typeObject.equalsIgnoreCase("DELETE_BUDGET_COSTS")) {
                                        nameTable = "budgetcosts";
                                    } else if (typeObject.equalsIgnoreCase("DELETE_BUDGET_INCOME")) {
                                        nameTable = "budgetincome";
                                    } else if (typeObject.equalsIgnoreCase("DELETE_ACCOUNT")) {
                                        nameTable = "account";
                                    } else if (typeObject.equalsIgnoreCase("DELETE_COSTS") || typeObject.equalsIgnoreCase("DELETE_INCOME") || typeObject.equalsIgnoreCase("DELETE_CORRECTION")) {
                                        nameTable = "transactiontab";
                                    } else if (typeObject.equalsIgnoreCase("DELETE_TRANSFER")) {
                                        nameTable = "transfer";
                                    } else if (typeObject.equalsIgnoreCase("DELETE_TEMPLATE")) {
                                        nameTable = "templatetab";
                                    }
                                    if (nameTable.length() > 0) {
                                        exportResult.finished(idInMobile, nameTable, externalId);
                                    }
                                }
                            }
                        }
                    }
                }


                JSONObject jObjectBudget = null;
                JSONObject jObjectTransfer = null;
                JSONObject jObjectAccount = null;
                JSONObject jObjectLastDelete = null;


                // From here progress counts import items against the server's count, replacing the
                // export-phase totals.
                jsonJcountRes = 0;
                countRes = 0;
                try {
                    // Adding to a fresh 0 is a plain assignment; a missing count leaves 0, which
                    // suppresses every progress broadcast below.
                    jsonJcountRes += jsonObj.getLong("count");
                } catch (Exception ex) {

                }

                try {
                    jObjectBudget = (JSONObject) jsonObj.get("budget");
                } catch (Exception ex) {

                }

                //бюджет
                if (jObjectBudget != null) {
                    // Each key is a budget's server id, parsed as long, and each value its fields
                    // plus nested "income" and "costs" objects.
                    if (jObjectBudget.names() != null) {
                        for (int i = 0; i < jObjectBudget.names().length(); i++) {
                            Log.i("-=zalbezo=-", "TYPE_SYNC_APP_ADD_BUDGET");

                            // A progress step is counted for every budget key, including ones
                            // later skipped for having no name.
                            if (jsonJcountRes > 0) {
                                countRes++;
                                sendPercent();
                            }

                            Long ndx = jObjectBudget.names().getLong(i);
                            JSONObject jo = (JSONObject) jObjectBudget.getJSONObject(String.valueOf(ndx));
                            String name = null;
                            String description = "";
                            Long version = -1l;
                            Long mobileId = -1l;
                            boolean is_close = false;
                            String str_is_close = "";
                            Integer sort = -1;
                            try {
                                name = jo.getString(PARAMETR_NAME);
                            } catch (Exception ex) {

                            }
                            try {
                                description = jo.getString(PARAMETR_DESCRIPTION);
                            } catch (Exception ex) {

                            }
                            try {
                                version = jo.getLong(PARAMETR_VERSION);
                            } catch (Exception ex) {

                            }
                            try {
                                mobileId = jo.getLong("mobile_id");
                            } catch (Exception ex) {

                            }
                            // is_close is true only for "1" or "true" in any case; any other
                            // value, or a missing key, gives false.
                            try {
                                str_is_close = jo.getString("is_close");

                                if (str_is_close != null) {
                                    if (str_is_close.equals("1") || str_is_close.equalsIgnoreCase("true")) {
                                        is_close = true;
                                    } else {
                                        is_close = false;
                                    }
                                }
                            } catch (Exception ex) {
                                is_close = false;
                            }
                            // sort stays -1 when absent; it is passed on as is.
                            try {
                                sort = jo.getInt("sort");
                            } catch (Exception ex) {

                            }
                            long id = -1;

                            // A budget without a name is skipped without counting an error, and
                            // its lines are skipped with it.
                            if (name != null) {
                                loadExternalId.add(ndx.toString());

                                // Lookup by server id and by the echoed local id; either cursor is
                                // null when nothing matches.
                                Cursor s = budgetObject.selectExternal(ndx);
                                Cursor sMobileId = budgetObject.selectOneField(mobileId);
                                if (s == null && sMobileId == null) {
                                    id = budgetObject.add(name, description, ndx, version, is_close, sort, "");
                                    // On success the change-log entry pairs the new local id with
                                    // the server id ndx; on failure -1 stands for the local id.
                                    if (id > 0) {
                                        dispatcherSynch.addToDispatcherFinished("APP_ADD_BUDGET", "budget", id, ndx);
                                    } else {
                                        ++countError;
                                        dispatcherSynch.addToDispatcherFinished("SYNCH_BUDGET_ERROR_ADD", "budget", -1L, ndx);
                                    }
                                } else {
                                    // The server-id match wins; otherwise mobileId itself is taken
                                    // as the local id. Whichever cursors were returned are closed
                                    // here.
                                    if (s != null) {
                                        id = s.getLong(s.getColumnIndex("_id"));
                                        s.close();
                                        if (sMobileId != null) {
                                            sMobileId.close();
                                        }
                                    } else if (sMobileId != null) {
                                        id = mobileId;
                                        sMobileId.close();
                                    }

                                    if (id > 0) {
                                        // Edit takes only the budget's own fields; lines are
                                        // handled separately below.
                                        if (budgetObject.edit(id, name, description, version, is_close, sort) > 0) {
                                            dispatcherSynch.addToDispatcherFinished("APP_EDIT_BUDGET", "budget", id, ndx);
                                        } else {
                                            ++countError;
                                            dispatcherSynch.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", -1L, ndx);
                                        }
                                    } else {
                                        ++countError;
                                        dispatcherSynch.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", -1L, ndx);
                                    }
                                }

                                // Lines are applied only under a budget that now has a local id,
                                // so each one gets a valid parent. After a failed add or edit, the
                                // budget's "income" and "costs" items are dropped without their
                                // own error entries.
                                if (id > 0) {

                                    JSONObject jObjectBudgetIncome = null;
                                    try {
                                        jObjectBudgetIncome = (JSONObject) jo.get("income");
                                    } catch (Exception ex) {

                                    }

                                    //доходная часть бюджета
                                    if (jObjectBudgetIncome != null) {
                                        if (jObjectBudgetIncome.names() != null) {
                                            for (int j = 0; j < jObjectBudgetIncome.names().length(); j++) {
                                                Log.i("-=zalbezo=-", "TYPE_SYNC_APP_ADD_BUDGET_INCOME");

                                                if (jsonJcountRes > 0) {
                                                    countRes++;
                                                    sendPercent();
                                                }

                                                // The same key-and-value layout as budgets: a server
                                                // id key per line.
                                                Long ndxDetails = jObjectBudgetIncome.names().getLong(j);
                                                JSONObject joDetails = (JSONObject) jObjectBudgetIncome.getJSONObject(String.valueOf(ndxDetails));
                                                String detailName = null;
                                                String detailDescription = "";
                                                Long detailVersion = -1l;
                                                BigDecimal sum = null;
                                                Currency currency = null;
                                                Long mobileIdDetail = -1l;
                                                Integer sortDetail = -1;
                                                try {
                                                    detailName = joDetails.getString(PARAMETR_NAME);
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    detailDescription = joDetails.getString(PARAMETR_DESCRIPTION);
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    detailVersion = joDetails.getLong(PARAMETR_VERSION);
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    mobileIdDetail = joDetails.getLong("mobile_id");
                                                } catch (Exception ex) {

                                                }
                                                // The sum is built from its string form, so
                                                // "1500.50" keeps its exact decimal value and scale.
                                                // A missing or malformed sum leaves null, and a code
                                                // Currency.valueOf rejects leaves currency null;
                                                // neither blocks the add or edit below.
                                                try {
                                                    sum = new BigDecimal(joDetails.getString(PARAMETR_SUM));
                                                } catch (Exception ex) {

                                                }

                                                try {
                                                    currency = Currency.valueOf(joDetails.getString(PARAMETR_CURRENCY));
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    sortDetail = joDetails.getInt("sort");
                                                } catch (Exception ex) {

                                                }

                                                // Only the name is required for a budget line.
                                                if (detailName != null) {
                                                    loadExternalId.add(ndxDetails.toString());

                                                    // Lines use their own lookups on the income-line
                                                    // table, by server id and by echoed local id.
                                                    Cursor sDetail = budgetObject.selectExternalBudgetIncome(ndxDetails);
                                                    Cursor sDetailMobileId = budgetObject.selectOneFieldDetailsIncome(mobileIdDetail);


                                                    if (sDetail == null && sDetailMobileId == null) {
                                                        // id is the local budget id found or created above,
                                                        // so the line attaches to the local parent, not to a
                                                        // server id.
                                                        long detailId = budgetObject.addDetailsIncome(id, detailName, detailDescription, currency, sum, ndxDetails, detailVersion, sortDetail, "");
                                                        if (detailId > 0) {
                                                            dispatcherSynch.addToDispatcherFinished("APP_ADD_BUDGET_INCOME", "budgetincome", detailId, ndxDetails);
                                                        } else {
                                                            ++countError;
                                                            dispatcherSynch.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_ADD", "budgetincome", -1L, ndxDetails);
                                                        }

                                                    } else {
                                                        long idTransaction = -1;
                                                        // Same preference as for budgets: server-id match
                                                        // first, then the echoed local id.
                                                        if (sDetail != null) {
                                                            idTransaction = sDetail.getLong(sDetail.getColumnIndex("_id"));
                                                            sDetail.close();
                                                        } else if (sDetailMobileId != null) {
                                                            idTransaction = mobileIdDetail;
                                                            sDetailMobileId.close();
                                                        }

                                                        if (idTransaction > 0) {
                                                            // The edit has no budget argument, so an existing
                                                            // line keeps its parent; only its own fields change.
                                                            if (budgetObject.editDetailsIncome(idTransaction, detailName, detailDescription, currency, sum, (long) detailVersion, sortDetail) > 0) {
                                                                dispatcherSynch.addToDispatcherFinished("APP_EDIT_BUDGET_INCOME", "budgetincome", idTransaction, ndxDetails);
                                                            } else {
                                                                ++countError;
                                                                dispatcherSynch.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", "budgetincome", -1L, ndxDetails);
                                                            }
                                                        } else {
                                                            ++countError;
                                                            dispatcherSynch.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", "budgetincome", -1L, ndxDetails);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    JSONObject jObjectBudgetCosts = null;
                                    try {
                                        jObjectBudgetCosts = (JSONObject) jo.get("costs");
                                    } catch (Exception ex) {

                                    }

                                    //бюджет расходы
                                    if (jObjectBudgetCosts != null) {
                                        if (jObjectBudgetCosts.names() != null) {
                                            // Mirrors the income lines above, with the costs-line
                                            // table, lookups and change types.
                                            for (int j = 0; j < jObjectBudgetCosts.names().length(); j++) {
                                                Log.i("-=zalbezo=-", "TYPE_SYNC_APP_ADD_BUDGET_COSTS");

                                                if (jsonJcountRes > 0) {
                                                    countRes++;
                                                    sendPercent();
                                                }

                                                Long ndxDetails = jObjectBudgetCosts.names().getLong(j);
                                                JSONObject joDetails = (JSONObject) jObjectBudgetCosts.getJSONObject(String.valueOf(ndxDetails));
                                                String detailName = null;
                                                String detailDescription = "";
                                                Long detailVersion = -1l;
                                                BigDecimal sum = null;
                                                Currency currency = null;
                                                Long mobileIdDetail = -1l;
                                                Integer sortDetail = -1;
                                                try {
                                                    detailName = joDetails.getString(PARAMETR_NAME);
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    detailDescription = joDetails.getString(PARAMETR_DESCRIPTION);
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    detailVersion = joDetails.getLong(PARAMETR_VERSION);
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    mobileIdDetail = joDetails.getLong("mobile_id");
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    sum = new BigDecimal(joDetails.getString(PARAMETR_SUM));
                                                } catch (Exception ex) {

                                                }

                                                try {
                                                    currency = Currency.valueOf(joDetails.getString(PARAMETR_CURRENCY));
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    sortDetail = joDetails.getInt("sort");
                                                } catch (Exception ex) {

                                                }

                                                // Only the name is required, as for income lines.
                                                if (detailName != null) {
                                                    loadExternalId.add(ndxDetails.toString());

                                                    Cursor sDetail = budgetObject.selectExternalBudgetCosts(ndxDetails);
                                                    Cursor sDetailMobileId = budgetObject.selectOneFieldDetailsCosts(mobileIdDetail);

                                                    if (sDetail == null && sDetailMobileId == null) {
                                                        // The new costs line attaches to the local budget id
                                                        // found or created above.
                                                        long detailId = budgetObject.addDetailsCosts(id, detailName, detailDescription, currency, sum, ndxDetails, detailVersion, sortDetail, "");
                                                        if (detailId > 0) {
                                                            dispatcherSynch.addToDispatcherFinished("APP_ADD_BUDGET_COSTS", "budgetcosts", detailId, ndxDetails);
                                                        } else {
                                                            ++countError;
                                                            dispatcherSynch.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_ADD", "budgetcosts", -1L, ndxDetails);
                                                        }

                                                    } else {
                                                        long idTransaction = -1;
                                                        if (sDetail != null) {
                                                            idTransaction = sDetail.getLong(sDetail.getColumnIndex("_id"));
                                                            sDetail.close();
                                                        } else if (sDetailMobileId != null) {
                                                            idTransaction = mobileIdDetail;
                                                            sDetailMobileId.close();
                                                        }

                                                        if (idTransaction > 0) {
                                                            // As with income lines, the edit leaves the line's
                                                            // parent budget unchanged.
                                                            if (budgetObject.editDetailsCosts(idTransaction, detailName, detailDescription, currency, sum, detailVersion, sortDetail) > 0) {
                                                                dispatcherSynch.addToDispatcherFinished("APP_EDIT_BUDGET_COSTS", "budgetcosts", idTransaction, ndxDetails);
                                                            } else {
                                                                ++countError;
                                                                dispatcherSynch.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", -1L, ndxDetails);
                                                            }
                                                        } else {
                                                            ++countError;
                                                            dispatcherSynch.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", -1L, ndxDetails);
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

                //группы
                JSONObject jGroups = null;
                // Groups come after budgets and before accounts, so the transactions under
                // accounts can resolve their "group" to a local id. Income groups are applied
                // before costs groups, and each top-level call starts with parent -1.
                JSONObject jGroupIncome = null;
                JSONObject jGroupCosts = null;
                try {
                    jGroups = (JSONObject) jsonObj.get("groups");
                } catch (Exception ex) {

                }
                if (jGroups != null) {
                    try {
                        jGroupIncome = (JSONObject) jGroups.get("income");
                    } catch (Exception ex) {

                    }
                    if (jGroupIncome != null) {
                        if (jGroupIncome.names() != null) {
                            JSONArray idsGroupIncome = jGroupIncome.names();
                            for (int i = 0;i < idsGroupIncome.length(); i++) {
                                Long id  = idsGroupIncome.getLong(i);
                                JSONObject jsonGroup = (JSONObject) jGroupIncome.get(String.valueOf(idsGroupIncome.getLong(i)));
                                if (jsonGroup != null) {
                                    // Each top-level income group starts a recursion that applies
                                    // its whole subtree before the next sibling.
                                    parseIncomeGroups(id,jsonGroup,groupObject,dispatcherSynch,-1);
                                }
                            }
                        }
                    }

                    try {
                        jGroupCosts = (JSONObject) jGroups.get("costs");
                    } catch (Exception ex) {

                    }
                    if (jGroupCosts != null) {
                        if (jGroupCosts.names() != null) {
                            JSONArray idsGroupCosts = jGroupCosts.names();
                            for (int i = 0;i < idsGroupCosts.length(); i++) {
                                Long id  = idsGroupCosts.getLong(i);
                                JSONObject jsonGroup = (JSONObject) jGroupCosts.get(String.valueOf(idsGroupCosts.getLong(i)));
                                if (jsonGroup != null) {
                                    // Costs groups are applied the same way once all income groups
                                    // are done.
                                    parseCostsGroups(id,jsonGroup,groupObject,dispatcherSynch,-1);
                                }
                            }
                        }
                    }
                }


                try {
                    jObjectAccount = (JSONObject) jsonObj.get("accounts");
                } catch (Exception ex) {

                }

                //счета
                if (jObjectAccount != null) {

                    // Each key is an account's server id; each value holds the account fields plus
                    // nested "income", "costs" and "correction" objects.
                    if (jObjectAccount.names() != null) {
                        for (int i = 0; i < jObjectAccount.names().length(); i++) {
                            Log.i("-=zalbezo=-", "TYPE_SYNC_APP_ADD_ACCOUNT");

                            if (jsonJcountRes > 0) {
                                countRes++;
                                sendPercent();
                            }

                            Long ndx = jObjectAccount.names().getLong(i);
                            JSONObject jo = (JSONObject) jObjectAccount.getJSONObject(String.valueOf(ndx));
                            String name = null;
                            String description = "";
                            Long version = -1l;
                            Long mobileId = -1l;
                            boolean isDefault = false;
                            boolean isClose = false;
                            Integer sort = 0;
                            String currencyDefault = null;
                            String icon = null;
                            String str_is_default = "";
                            String str_is_close = "";
                            try {
                                name = jo.getString(PARAMETR_NAME);
                            } catch (Exception ex) {

                            }
                            try {
                                description = jo.getString(PARAMETR_DESCRIPTION);
                            } catch (Exception ex) {

                            }
                            try {
                                currencyDefault = jo.getString("currency_default");
                            } catch (Exception ex) {

                            }
                            try {
                                version = jo.getLong(PARAMETR_VERSION);
                            } catch (Exception ex) {

                            }
                            try {
                                mobileId = jo.getLong("mobile_id");
                            } catch (Exception ex) {

                            }
                            // is_default and is_close follow the same rule as budgets: "1" or
                            // "true" in any case, anything else or absent gives false.
                            try {
                                str_is_default = jo.getString("is_default");

                                if (str_is_default != null) {
                                    if (str_is_default.equals("1") || str_is_default.equalsIgnoreCase("true")) {
                                        isDefault = true;
                                    } else {
                                        isDefault = false;
                                    }
                                }
                            } catch (Exception ex) {
                                isDefault = false;
                            }
                            try {
                                str_is_close = jo.getString("is_close");
                                if (str_is_close != null) {
                                    if (str_is_close.equals("1") || str_is_close.equalsIgnoreCase("true")) {
                                        isClose = true;
                                    } else {
                                        isClose = false;
                                    }
                                }
                            } catch (Exception ex) {
                                isClose = false;
                            }
                            try {
                                icon = jo.getString("icon");
                            } catch (Exception ex) {

                            }
                            // sort defaults to 0 for accounts, unlike the -1 used for budgets.
                            try {
                                sort = jo.getInt("sort");
                            } catch (Exception ex) {

                            }

                            // An account needs a name and a positive version; otherwise one
                            // SYNCH_ACCOUNT_ERROR entry is logged and none of its income, costs or
                            // corrections is applied.
                            if (name != null && version > 0) {
                                loadExternalId.add(ndx.toString());
                                long accountId = -1;
                                Cursor s = accountObject.selectExternal(ndx);
                                Cursor sMobileId = accountObject.selectOneField(mobileId);
                                if (s == null && sMobileId == null) {
                                    accountId = accountObject.add(name, description, currencyDefault, ndx, version, isClose, icon, sort);
                                    if (accountId > 0) {
                                        dispatcherSynch.addToDispatcherFinished("APP_ADD_ACCOUNT", "account", accountId, ndx);
                                    } else {
                                        ++countError;
                                        dispatcherSynch.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_ADD", "account", -1L, ndx);
                                    }
                                } else {
                                    // Server-id match first; otherwise the echoed local id is used
                                    // directly.
                                    if (s != null) {
                                        accountId = s.getLong(s.getColumnIndex("_id"));
                                        s.close();
                                        if (sMobileId != null) {
                                            sMobileId.close();
                                        }
                                    } else if (sMobileId != null) {
                                        accountId = mobileId;
                                        sMobileId.close();
                                    }

                                    if (accountId > 0) {
                                        // Edit writes every account field from the reply,
                                        // including the closed flag and icon.
                                        if (accountObject.edit(accountId, name, description, currencyDefault, version, isClose, icon, sort) > 0) {
                                            dispatcherSynch.addToDispatcherFinished("APP_EDIT_ACCOUNT", "account", accountId, ndx);
                                        } else {
                                            ++countError;
                                            dispatcherSynch.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", -1L, ndx);
                                        }
                                    } else {
                                        ++countError;
                                        dispatcherSynch.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", -1L, ndx);
                                    }
                                }

                                if (accountId > 0) {
                                    // The default flag stores this account's local id in
                                    // preferences as a string; if several accounts carry it, the
                                    // last one processed wins.
                                    if (isDefault) {
                                        settings.edit().putString(getString(R.string.pr_account_default), String.valueOf(accountId)).commit();
                                    }

                                    JSONObject jObjectIncome = null;
                                    try {
                                        // getJSONObject throws when the key is missing, and the
                                        // catch turns that into null like the other optional
                                        // sections.
                                        jObjectIncome = (JSONObject) jo.getJSONObject("income");
                                    } catch (Exception ex) {

                                    }
                                    //доход
                                    if (jObjectIncome != null) {

                                        if (jObjectIncome.names() != null) {
                                            for (int j = 0; j < jObjectIncome.names().length(); j++) {
                                                Log.i("-=zalbezo=-", "TYPE_SYNC_APP_ADD_INCOME");

                                                if (jsonJcountRes > 0) {
                                                    countRes++;
                                                    sendPercent();
                                                }

                                                // Each income item belongs to the enclosing account;
                                                // accountId is the local id of the account just
                                                // added or edited.
                                                Long ndxInner = jObjectIncome.names().getLong(j);
                                                JSONObject joInner = (JSONObject) jObjectIncome.getJSONObject(String.valueOf(ndxInner));
                                                String nameIncome = "";
                                                Long idTransaction = -1l;
                                                String description_income = "";
                                                BigDecimal sum = null;
                                                Date date = null;
                                                Currency currency = null;
                                                Long groupId = -1l;
                                                String group_dtype = "";
                                                Long versionIncome = -1l;
                                                Long mobileIdIncome = -1l;
                                                Long idIncomeDetails = -1l;
                                                Long unplanned_budget_id = -1l;
                                                try {
                                                    nameIncome = joInner.getString(PARAMETR_NAME);
                                                } catch (Exception ex) {

                                                }

                                                try {
                                                    description_income = joInner.getString(PARAMETR_DESCRIPTION);
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    sum = new BigDecimal(joInner.getString(PARAMETR_SUM));
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    // dateFormatSynch is the "yyyy-MM-dd HH:mm:ss"
                                                    // format built in onHandleIntent; a date in any
                                                    // other shape leaves null and fails the check below.
                                                    date = dateFormatSynch.parse(joInner.getString(PARAMETR_NAME_DATE));
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    currency = Currency.valueOf(joInner.getString(PARAMETR_CURRENCY));
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    groupId = joInner.getLong("group");
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    versionIncome = joInner.getLong( PARAMETR_VERSION);
                                                } catch (Exception ex) {

                                                }

                                                try {
                                                    mobileIdIncome = joInner.getLong("mobile_id");
                                                } catch (Exception ex) {

                                                }
                                                // budget_id names a server budget line, while
                                                // unplanned_budget_id names a server budget; both
                                                // are resolved to local ids below.
                                                try {
                                                    idIncomeDetails = joInner.getLong(PARAMETR_BUDGET_ID);
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    unplanned_budget_id = joInner.getLong(PARAMETR_UNPLANNED_BUDGET_ID);
                                                } catch (Exception ex) {

                                                }
                                                // An income needs sum, date, currency and a positive
                                                // version; name and description may stay "".
                                                // Otherwise SYNCH_INCOME_ERROR is logged and
                                                // countError grows.
                                                if (sum != null && date != null && currency != null && versionIncome > 0) {
                                                    loadExternalId.add(ndxInner.toString());
                                                    Long id_income = -1l;
                                                    Long id_budget_income = -1l;
                                                    Long id_budget = -1l;

                                                    // The group is linked only if the local row found by
                                                    // server id has dtype "income", with case and
                                                    // surrounding spaces ignored; a costs group or an
                                                    // unknown id leaves -1.
                                                    if (groupId > 0) {
                                                        Cursor idGroup = groupObject.selectExternal(groupId);
                                                        if (idGroup != null) {
                                                            group_dtype = idGroup.getString(idGroup.getColumnIndex("dtype"));
                                                            if (group_dtype != null) {
                                                                if (group_dtype.toLowerCase().trim().equals("income")) {
                                                                    id_income = idGroup.getLong(idGroup.getColumnIndex("_id"));
                                                                }
                                                            }
                                                            idGroup.close();
                                                        }
                                                    }

                                                    // A budget-line link takes precedence: the unplanned
                                                    // budget is looked up only when budget_id is missing
                                                    // or not positive, so at most one of
                                                    // id_budget_income and id_budget is set.
                                                    if (idIncomeDetails > 0) {
                                                        Cursor idBudgetIncomeDetail = budgetObject.selectExternalBudgetIncome(idIncomeDetails);

                                                        if (idBudgetIncomeDetail != null) {
                                                            id_budget_income = idBudgetIncomeDetail.getLong(idBudgetIncomeDetail.getColumnIndex("_id"));
                                                            idBudgetIncomeDetail.close();
                                                        }

                                                    } else if (unplanned_budget_id > 0) {
                                                        Cursor idUnplannedBudget = budgetObject.selectExternal(unplanned_budget_id);
                                                        if (idUnplannedBudget != null) {
                                                            id_budget = idUnplannedBudget.getLong(idUnplannedBudget.getColumnIndex("_id"));
                                                            idUnplannedBudget.close();
                                                        }
                                                    }
                                                    Cursor sIncome = incomeObject.selectExternal(ndxInner);
                                                    Cursor sIncomeMobileId = incomeObject.selectOneField(mobileIdIncome);
                                                    if (sIncome == null && sIncomeMobileId == null) {
                                                        // Every reference argument is a local id, or -1
                                                        // where nothing resolved.
                                                        idTransaction = incomeObject.add(nameIncome, description_income, accountId, currency, sum, date, id_income, id_budget_income, id_budget, ndxInner, versionIncome, "");
                                                        if (idTransaction > 0) {
                                                            dispatcherSynch.addToDispatcherFinished("APP_ADD_INCOME", "transactiontab", idTransaction, ndxInner);
                                                        } else {
                                                            ++countError;
                                                            dispatcherSynch.addToDispatcherFinished("SYNCH_INCOME_ERROR_ADD", "transactiontab", -1L, ndxInner);
                                                        }

                                                    } else {
                                                        // Server-id match first; otherwise the echoed local
                                                        // id is used directly.
                                                        if (sIncome != null) {
                                                            idTransaction = sIncome.getLong(sIncome.getColumnIndex("_id"));
                                                            sIncome.close();
                                                            if (sIncomeMobileId != null) {
                                                                sIncomeMobileId.close();
                                                            }
                                                        } else if (sIncomeMobileId != null) {
                                                            idTransaction = mobileIdIncome;
                                                            sIncomeMobileId.close();
                                                        }

                                                        if (idTransaction > 0) {
                                                            // The edit also rewrites account, group and budget
                                                            // links, so a transaction that the server lists
                                                            // under another account moves to that account here.
                                                            if (incomeObject.edit(idTransaction, nameIncome, description_income, accountId, currency, sum, date, id_income, id_budget_income, id_budget, versionIncome) > 0) {
                                                                dispatcherSynch.addToDispatcherFinished("APP_EDIT_INCOME", "transactiontab", idTransaction, ndxInner);
                                                            } else {
                                                                ++countError;
                                                                dispatcherSynch.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", -1L, ndxInner);
                                                            }
                                                        } else {
                                                            ++countError;
                                                            dispatcherSynch.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", -1L, ndxInner);
                                                        }
                                                    }

                                                } else {
                                                    // Validation failures count as errors, which holds
                                                    // back the last sync date.
                                                    ++countError;
                                                    dispatcherSynch.addToDispatcherFinished("SYNCH_INCOME_ERROR", "transactiontab", -1L, ndxInner);
                                                }
                                            }
                                        }
                                    }

                                    JSONObject jObjectCost = null;
                                    try {
                                        jObjectCost = (JSONObject) jo.getJSONObject("costs");
                                    } catch (Exception ex) {

                                    }
                                    //расход
                                    if (jObjectCost != null) {
                                        if (jObjectCost.names() != null) {
                                            // Mirrors the income items with the costs lookups, the
                                            // "costs" group type and the budget-costs line table.
                                            for (int j = 0; j < jObjectCost.names().length(); j++) {
                                                Log.i("-=zalbezo=-", "TYPE_SYNC_APP_ADD_COSTS");

                                                if (jsonJcountRes > 0) {
                                                    countRes++;
                                                    sendPercent();
                                                }

                                                Long ndxInner = jObjectCost.names().getLong(j);
                                                JSONObject joInner = (JSONObject) jObjectCost.getJSONObject(String.valueOf(ndxInner));
                                                String nameCosts = "";
                                                Long idTransaction = -1l;
                                                String description_costs = "";
                                                BigDecimal sum = null;
                                                Date date = null;
                                                Currency currency = null;
                                                Long groupId = -1l;
                                                String group_dtype = "";
                                                Long versionCosts = -1l;
                                                Long mobileIdCosts = -1l;
                                                Long idCostDetails = -1l;
                                                Long unplanned_budget_id = -1l;
                                                try {
                                                    nameCosts = joInner.getString(PARAMETR_NAME);
                                                } catch (Exception ex) {

                                                }

                                                try {
                                                    description_costs = joInner.getString(PARAMETR_DESCRIPTION);
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    sum = new BigDecimal(joInner.getString(PARAMETR_SUM));
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    date = dateFormatSynch.parse(joInner.getString(PARAMETR_NAME_DATE));
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    currency = Currency.valueOf(joInner.getString(PARAMETR_CURRENCY));
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    groupId = joInner.getLong("group");
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    versionCosts = joInner.getLong(PARAMETR_VERSION);
                                                } catch (Exception ex) {

                                                }

                                                try {
                                                    mobileIdCosts = joInner.getLong("mobile_id");
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    idCostDetails = joInner.getLong(PARAMETR_BUDGET_ID);
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    unplanned_budget_id = joInner.getLong(PARAMETR_UNPLANNED_BUDGET_ID);
                                                } catch (Exception ex) {

                                                }
                                                // Same requirements as for income: sum, date,
                                                // currency and a positive version.
                                                if (sum != null && date != null && currency != null && versionCosts > 0) {
                                                    loadExternalId.add(ndxInner.toString());
                                                    Long id_income = -1l;
                                                    Long id_budget_costs = -1l;
                                                    Long id_budget = -1l;

                                                    // Here id_income carries the local costs group id;
                                                    // it is set only when the group's dtype is "costs".
                                                    if (groupId > 0) {
                                                        Cursor idGroup = groupObject.selectExternal(groupId);
                                                        if (idGroup != null) {
                                                            group_dtype = idGroup.getString(idGroup.getColumnIndex("dtype"));
                                                            if (group_dtype != null) {
                                                                if (group_dtype.toLowerCase().trim().equals("costs")) {
                                                                    id_income = idGroup.getLong(idGroup.getColumnIndex("_id"));
                                                                }
                                                            }
                                                            idGroup.close();
                                                        }
                                                    }

                                                    // Same precedence as for income: a budget-costs line
                                                    // first, the unplanned budget only when budget_id is
                                                    // missing or not positive.
                                                    if (idCostDetails > 0) {
                                                        Cursor idBudgetCostsDetail = budgetObject.selectExternalBudgetCosts(idCostDetails);

                                                        if (idBudgetCostsDetail != null) {

                                                            id_budget_costs = idBudgetCostsDetail.getLong(idBudgetCostsDetail.getColumnIndex("_id"));
                                                            idBudgetCostsDetail.close();
                                                        }

                                                    } else if (unplanned_budget_id > 0) {
                                                        Cursor idUnplannedBudget = budgetObject.selectExternal(unplanned_budget_id);
                                                        if (idUnplannedBudget != null) {
                                                            id_budget = idUnplannedBudget.getLong(idUnplannedBudget.getColumnIndex("_id"));
                                                            idUnplannedBudget.close();
                                                        }
                                                    }
                                                    Cursor sCosts = costsObject.selectExternal(ndxInner);
                                                    Cursor sCostsMobileId = costsObject.selectOneField(mobileIdCosts);
                                                    if (sCosts == null && sCostsMobileId == null) {
                                                        // The new cost row is attached to the enclosing
                                                        // account's local id.
                                                        idTransaction = costsObject.add(nameCosts, description_costs, accountId, currency, sum, date, id_income, id_budget_costs, id_budget, ndxInner, versionCosts, "");
                                                        if (idTransaction > 0) {
                                                            dispatcherSynch.addToDispatcherFinished("APP_ADD_COSTS", "transactiontab", idTransaction, ndxInner);
                                                        } else {
                                                            ++countError;
                                                            dispatcherSynch.addToDispatcherFinished("SYNCH_COSTS_ERROR_ADD", "transactiontab", -1L, ndxInner);
                                                        }

                                                    } else {
                                                        if (sCosts != null) {
                                                            idTransaction = sCosts.getLong(sCosts.getColumnIndex("_id"));
                                                            sCosts.close();
                                                            if (sCostsMobileId != null) {
                                                                sCostsMobileId.close();
                                                            }
                                                        } else if (sCostsMobileId != null) {
                                                            idTransaction = mobileIdCosts;
                                                            sCostsMobileId.close();
                                                        }

                                                        if (idTransaction > 0) {
                                                            // Like income edits, this rewrites account, group
                                                            // and budget links from the reply.
                                                            if (costsObject.edit(idTransaction, nameCosts, description_costs, accountId, currency, sum, date, id_income, id_budget_costs, id_budget, versionCosts) > 0) {
                                                                dispatcherSynch.addToDispatcherFinished("APP_EDIT_COSTS", "transactiontab", idTransaction, ndxInner);
                                                            } else {
                                                                ++countError;
                                                                dispatcherSynch.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT", "transactiontab", -1L, ndxInner);
                                                            }
                                                        } else {
                                                            ++countError;
                                                            dispatcherSynch.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT", "transactiontab", -1L, ndxInner);
                                                        }
                                                    }

                                                } else {
                                                    ++countError;
                                                    dispatcherSynch.addToDispatcherFinished("SYNCH_COSTS_ERROR", "transactiontab", -1L, ndxInner);
                                                }
                                            }
                                        }
                                    }

                                    JSONObject jObjectCorrection = null;
                                    try {
                                        jObjectCorrection = (JSONObject) jo.getJSONObject("correction");
                                    } catch (Exception ex) {

                                    }
                                    //коррекция
                                    if (jObjectCorrection != null) {

                                        if (jObjectCorrection.names() != null) {
                                            // Corrections carry only type, sum, date, currency and
                                            // mobile_id; they have no name or version.
                                            for (int j = 0; j < jObjectCorrection.names().length(); j++) {
                                                Log.i("-=zalbezo=-", "TYPE_SYNC_APP_ADD_CORRECTION");

                                                if (jsonJcountRes > 0) {
                                                    countRes++;
                                                    sendPercent();
                                                }

                                                Long ndxInner = jObjectCorrection.names().getLong(j);
                                                JSONObject joInner = (JSONObject) jObjectCorrection.getJSONObject(String.valueOf(ndxInner));
                                                int stypeInt = 0;
                                                String stype = "";
                                                Long idTransaction = -1l;
                                                BigDecimal sum = null;
                                                Date date = null;
                                                Currency currency = null;
                                                Long mobileIdIncome = -1l;

                                                // stype must parse as an int; a missing or
                                                // non-numeric value leaves 0, which later blocks the
                                                // add without logging an error.
                                                try {
                                                    stype = joInner.getString(PARAMETR_S_TYPE);
                                                    stypeInt = Integer.parseInt(stype);
                                                } catch (Exception ex) {

                                                }

                                                try {
                                                    sum = new BigDecimal(joInner.getString(PARAMETR_SUM));
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    date = dateFormatSynch.parse(joInner.getString(PARAMETR_NAME_DATE));
                                                } catch (Exception ex) {

                                                }
                                                try {
                                                    currency = Currency.valueOf(joInner.getString(PARAMETR_CURRENCY));
                                                } catch (Exception ex) {

                                                }

                                                try {
                                                    mobileIdIncome = joInner.getLong("mobile_id");
                                                } catch (Exception ex) {

                                                }
                                                // A correction needs sum, date and currency; there
                                                // is no version check.
                                                if (sum != null && date != null && currency != null) {
                                                    loadExternalId.add(ndxInner.toString());

                                                    // Corrections are looked up through costsObject,
                                                    // with the same lookups used for costs.
                                                    Cursor sCorrection = costsObject.selectExternal(ndxInner);
                                                    Cursor sCorrectionMobileId = costsObject.selectOneField(mobileIdIncome);
                                                    // Corrections are only ever added: when either
                                                    // lookup matches, nothing is written and no
                                                    // change-log entry is made. The type goes back as a
                                                    // string of the parsed int, so "02" from the server
                                                    // is stored as "2".
                                                    if (sCorrection == null && sCorrectionMobileId == null && stypeInt != 0) {
                                                        idTransaction = accountObject.addFieldCorrection(accountId, currency, sum, String.valueOf(stypeInt), date, ndxInner);
                                                        if (idTransaction > 0) {
                                                            dispatcherSynch.addToDispatcherFinished("APP_ADD_CORRECTION", "transactiontab", idTransaction, ndxInner);
                                                        } else {
                                                            ++countError;
                                                            dispatcherSynch.addToDispatcherFinished("SYNCH_CORRECTION_ERROR_ADD", "transactiontab", -1L, ndxInner);
                                                        }
                                                    }
                                                    // Both cursors are closed here because the add
                                                    // branch above does not close them.
                                                    if (sCorrection != null) {
                                                        sCorrection.close();
                                                    }
                                                    if (sCorrectionMobileId != null) {
                                                        sCorrectionMobileId.close();
                                                    }
                                                } else {
                                                    ++countError;
                                                    dispatcherSynch.addToDispatcherFinished("SYNCH_CORRECTION_ERROR", "transactiontab", -1L, ndxInner);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Logged when the account failed the name and version check; its
                                // nested items are neither applied nor logged.
                                ++countError;
                                dispatcherSynch.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR", "account", -1L, ndx);
                            }
                        }
                    }
                }

                try {
                    jObjectTransfer = (JSONObject) jsonObj.get("transfers");
                } catch (Exception ex) {

                }

                //перевод между счетами
                if (jObjectTransfer != null) {

                    if (jObjectTransfer.names() != null) {
                        // Transfers come after accounts because both ends are resolved to local
                        // account ids.
                        for (int i = 0; i < jObjectTransfer.names().length(); i++) {
                            Log.i("-=zalbezo=-", "TYPE_SYNC_APP_ADD_TRANSFER");

                            if (jsonJcountRes > 0) {
                                countRes++;
                                sendPercent();
                            }

                            Long ndx = jObjectTransfer.names().getLong(i);
                            JSONObject jo = (JSONObject) jObjectTransfer.getJSONObject(String.valueOf(ndx));
                            String name = null;
                            String description = "";
                            Long version = -1l;
                            Long mobileId = -1l;
                            Currency currency = null;
                            BigDecimal sum = null;
                            Date accountDate = null;
                            Long accountFrom = -1l;
                            Long accountTo = -1l;
                            Long transactionTo = -1l;
                            Long transactionFrom = -1l;
                            // name starts as "" here, so a missing name never fails the check
                            // below.
                            name = "";
                            try {
                                name = jo.getString(PARAMETR_NAME);
                            } catch (Exception ex) {

                            }
                            try {
                                description = jo.getString(PARAMETR_DESCRIPTION);
                            } catch (Exception ex) {

                            }
                            try {
                                accountFrom = jo.getLong("account_from");
                            } catch (Exception ex) {

                            }
                            try {
                                accountTo = jo.getLong("account_to");
                            } catch (Exception ex) {

                            }
                            try {
                                transactionFrom = jo.getLong("transaction_from");
                            } catch (Exception ex) {

                            }
                            try {
                                transactionTo = jo.getLong("transaction_to");
                            } catch (Exception ex) {

                            }
                            try {
                                version = jo.getLong(PARAMETR_VERSION);
                            } catch (Exception ex) {

                            }
                            try {
                                currency = Currency.valueOf(jo.getString(PARAMETR_CURRENCY));
                            } catch (Exception ex) {

                            }
                            try {
                                accountDate = dateFormatSynch.parse(jo.getString(PARAMETR_NAME_DATE));
                            } catch (Exception ex) {

                            }
                            try {
                                sum = new BigDecimal(jo.getString(PARAMETR_SUM));
                            } catch (Exception ex) {

                            }
                            try {
                                mobileId = jo.getLong("mobile_id");
                            } catch (Exception ex) {

                            }

                            // All four server ids must be positive, together with sum, date,
                            // currency and version. transaction_from and transaction_to are passed
                            // to add but not to edit, so they stay as first stored once the
                            // transfer exists locally.
                            if (accountFrom > 0 && accountTo > 0 && transactionFrom > 0 && transactionTo > 0 && sum != null && accountDate != null && currency != null && version > 0) {
                                loadExternalId.add(ndx.toString());
                                Long accountFromLoad = -1l;
                                Long accountToLoad = -1l;

                                long transferId = -1;
                                // Each end is resolved from its server account id to a local id;
                                // -1 remains when no local account matches.
                                Cursor s = accountObject.selectExternal(accountFrom);
                                if (s != null) {
                                    accountFromLoad = s.getLong(s.getColumnIndex("_id"));
                                    s.close();
                                }

                                s = accountObject.selectExternal(accountTo);
                                if (s != null) {
                                    accountToLoad = s.getLong(s.getColumnIndex("_id"));
                                    s.close();
                                }

                                // If either account is not found locally, the transfer is skipped
                                // with no error and no change-log entry, so it does not hold back
                                // the last sync date.
                                if (accountToLoad > 0 && accountFromLoad > 0) {
                                    // Transfers use their own lookups: selectExternalTransfer by
                                    // server id and selectOneTransaction by the echoed local id.
                                    s = accountObject.selectExternalTransfer(ndx);
                                    Cursor sMobileId = accountObject.selectOneTransaction(mobileId);

                                    if (s == null && sMobileId == null) {
                                        transferId = accountObject.addTransfer(name, description, accountFromLoad, accountToLoad, currency, sum, accountDate, ndx, transactionFrom, transactionTo, version);
                                        if (transferId > 0) {
                                            dispatcherSynch.addToDispatcherFinished("APP_ADD_TRANSFER", "transfer", transferId, ndx);
                                        } else {
                                            ++countError;
                                            dispatcherSynch.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_ADD", "transfer", -1L, ndx);
                                        }

                                    } else {
                                        // Server-id match first, then the echoed local id.
                                        if (s != null) {
                                            transferId = s.getLong(s.getColumnIndex("_id"));
                                            s.close();
                                            if (sMobileId != null) {
                                                sMobileId.close();
                                            }
                                        } else if (sMobileId != null) {
                                            transferId = mobileId;
                                            sMobileId.close();
                                        }

                                        if (transferId > 0) {
                                            // The edit rewrites both ends, currency, sum and date.
                                            if (accountObject.editTransfer(transferId, name, description, accountFromLoad, accountToLoad, currency, sum, accountDate, version) > 0) {
                                                dispatcherSynch.addToDispatcherFinished("APP_EDIT_TRANSFER", "transfer", transferId, ndx);
                                            } else {
                                                ++countError;
                                                dispatcherSynch.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", transferId, ndx);
                                            }
                                        } else {
                                            ++countError;
                                            dispatcherSynch.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", -1L, ndx);
                                        }
                                    }
                                }
                            } else {
                                ++countError;
                                dispatcherSynch.addToDispatcherFinished("SYNCH_TRANSFER_ERROR", "transfer", -1L, ndx);
                            }
                        }
                    }
                }

                //веранем шаблоны
                JSONObject jObjectTemplate = null;
                try {
                    jObjectTemplate = (JSONObject) jsonObj.get("templates");
                } catch (Exception ex) {

                }
                if (jObjectTemplate != null) {

                    if (jObjectTemplate.names() != null) {
                        for (int i = 0; i < jObjectTemplate.names().length(); i++) {
                            Log.i("-=zalbezo=-", "TYPE_SYNC_APP_ADD_TEMPLATE");

                            if (jsonJcountRes > 0) {
                                countRes++;
                                sendPercent();
                            }

                            // Each key is a template's server id; its references point to server
                            // account and group ids.
                            Long ndx = jObjectTemplate.names().getLong(i);
                            JSONObject jo = (JSONObject) jObjectTemplate.getJSONObject(String.valueOf(ndx));
                            // nameTemplate starts as "" and sum as 0, so in effect only currency
                            // is required.
                            String name = "";
                            String nameTemplate = "";
                            String description = "";
                            Currency currency = null;
                            BigDecimal sum = new BigDecimal(0);
                            Long externalAccountId = -1l;
                            Long groupId = -1l;
                            Long mobileId = -1l;
                            Long externalToAccount = -1l;
                            Long externalFromAccount = -1l;
                            String dType = "";
                            Integer sType = 0;
                            Integer sort = 0;
                            Long accountId = -1l;
                            Long fromAccountId = -1l;
                            Long toAccountId = -1l;
                            Long groupIdLocal = -1l;

                            try {
                                nameTemplate = jo.getString("name_template");
                            } catch (Exception ex) {

                            }
                            try {
                                dType = jo.getString("d_type");
                            } catch (Exception ex) {

                            }
                            try {
                                sType = jo.getInt("s_type");
                            } catch (Exception ex) {

                            }
                            try {
                                sort = jo.getInt("sort");
                            } catch (Exception ex) {

                            }
                            try {
                                name = jo.getString(PARAMETR_NAME);
                            } catch (Exception ex) {

                            }
                            try {
                                description = jo.getString(PARAMETR_DESCRIPTION);
                            } catch (Exception ex) {

                            }
                            try {
                                currency = Currency.valueOf(jo.getString(PARAMETR_CURRENCY));
                            } catch (Exception ex) {

                            }
                            try {
                                sum = new BigDecimal(jo.getString(PARAMETR_SUM));
                            } catch (Exception ex) {

                            }
                            try {
                                mobileId = jo.getLong("mobile_id");
                            } catch (Exception ex) {

                            }

                            // The three account references fall back to -1 when absent; -1 is
                            // still looked up, and a null cursor leaves the local id at -1.
                            try {
                                externalAccountId = jo.getLong(PARAMETR_ACCOUNT_ID);
                            } catch (Exception ex) {
                                externalAccountId = -1l;
                            }
                            try {
                                externalFromAccount = jo.getLong("from_account_id");
                            } catch (Exception ex) {
                                externalFromAccount = -1l;
                            }
                            try {
                                externalToAccount = jo.getLong("to_account_id");
                            } catch (Exception ex) {
                                externalToAccount = -1l;
                            }
                            try {
                                groupId = jo.getLong(PARAMETR_GROUP_ID);
                            } catch (Exception ex) {

                            }

                            if (nameTemplate != null && currency != null) {
                                loadExternalId.add(ndx.toString());
                                Cursor cFrom = accountObject.selectExternal(externalFromAccount);
                                if (cFrom != null) {
                                    fromAccountId = cFrom.getLong(cFrom.getColumnIndex("_id"));
                                    cFrom.close();
                                }
                                Cursor cTo = accountObject.selectExternal(externalToAccount);
                                if (cTo != null) {
                                    toAccountId = cTo.getLong(cTo.getColumnIndex("_id"));
                                    cTo.close();
                                }
                                Cursor cAccount = null;
                                Cursor cGroup = null;
                                // For dType "Transfer" the single account stays -1 and only the
                                // from and to accounts are resolved; other types resolve all
                                // three.
                                if (!dType.equalsIgnoreCase("Transfer")) {
                                    cAccount = accountObject.selectExternal(externalAccountId);
                                    if (cAccount != null) {
                                        accountId = cAccount.getLong(cAccount.getColumnIndex("_id"));
                                        cAccount.close();
                                    }
                                }

                                // groupId is -1 when absent, and the local group id then stays -1.
                                cGroup = groupObject.selectExternal(groupId);
                                if (cGroup != null) {
                                    groupIdLocal = cGroup.getLong(cGroup.getColumnIndex("_id"));
                                    cGroup.close();
                                }

                                long idUpdate = -1;
                                Cursor s = template.selectExternal(ndx);
                                // The echoed local id is looked up with selectOne rather than the
                                // selectOneField used elsewhere.
                                Cursor sMobileId = template.selectOne(mobileId);
                                if (s == null && sMobileId == null) {
                                    // Currency and sum go to storage as strings, the currency's
                                    // code and the BigDecimal's toString, so a server sum "12.50"
                                    // is stored as "12.50" with its scale kept.
                                    idUpdate = template.add(nameTemplate, name, description, accountId, toAccountId, fromAccountId, currency.getCode(), sum.toString(), groupIdLocal, dType, sType, sort, ndx, "");
                                    if (idUpdate > 0) {
                                        dispatcherSynch.addToDispatcherFinished("APP_ADD_TEMPLATE", "templatetab", idUpdate, ndx);
                                    } else {
                                        ++countError;
                                        dispatcherSynch.addToDispatcherFinished("SYNCH_TEMPLATE_ERROR_ADD", "templatetab", -1L, ndx);
                                    }
                                } else {
                                    // Server-id match first, then the echoed local id.
                                    if (s != null) {
                                        idUpdate = s.getLong(s.getColumnIndex("_id"));
                                        s.close();
                                        if (sMobileId != null) {
                                            sMobileId.close();
                                        }
                                    } else if (sMobileId != null) {
                                        idUpdate = mobileId;
                                        sMobileId.close();
                                    }

                                    if (idUpdate > 0) {
                                        // The edit rewrites every template field, including all
                                        // resolved references.
                                        if (template.edit(idUpdate, nameTemplate, name, description, accountId, toAccountId, fromAccountId, currency.getCode(), sum.toString(), groupIdLocal, dType, sType, sort) > 0) {
                                            dispatcherSynch.addToDispatcherFinished("APP_EDIT_TEMPLATE", "templatetab", idUpdate, ndx);
                                        } else {
                                            ++countError;
                                            dispatcherSynch.addToDispatcherFinished("SYNCH_TEMPLATE_ERROR_EDIT", "templatetab", idUpdate, ndx);
                                        }
                                    } else {
                                        ++countError;
                                        dispatcherSynch.addToDispatcherFinished("SYNCH_TEMPLATE_ERROR_EDIT", "templatetab", -1L, ndx);
                                    }
                                }
                            } else {
                                ++countError;
                                dispatcherSynch.addToDispatcherFinished("SYNCH_TRANSFER_ERROR", "templatetab", -1L, ndx);
                            }
                        }
                    }
                }

                try {
                    jObjectLastDelete = (JSONObject) jsonObj.get("last_delete");
                } catch (Exception ex) {

                }

                //удаляем в мобильном то, что удалили на сайте
                if (jObjectLastDelete != null) {

                    if (jObjectLastDelete.names() != null) {
                        // Each key is a server id and each value a type name. The matching local
                        // row is deleted by server id, and an APP_DELETE_* entry is logged with
                        // that server id as table id and -1 as external id. A type outside the
                        // list is ignored, though its progress step was already counted.
                        for (int i = 0; i < jObjectLastDelete.names().length(); i++) {
                            Log.i("-=zalbezo=-", "TYPE_SYNC_APP_DELETE");

                            if (jsonJcountRes > 0) {
                                countRes++;
                                sendPercent();
                            }

                            long id = jObjectLastDelete.names().getLong(i);
                            // The value is read by the string form of the parsed id; Costs and
                            // Correction both go through costsObject, and both group types through
                            // groupObject.
                            String nameTable = jObjectLastDelete.getString(String.valueOf(id));
                            if (nameTable.equalsIgnoreCase("Account")) {
                                accountObject.deleteExternal(id);
                                dispatcherSynch.addToDispatcherFinished("APP_DELETE_ACCOUNT", "account", id, -1L);
                            } else if (nameTable.equalsIgnoreCase("Transfer")) {
                                accountObject.deleteExternalTransfer(id);
                                dispatcherSynch.addToDispatcherFinished("APP_DELETE_TRANSFER", "transfer", id, -1L);
                            } else if (nameTable.equalsIgnoreCase("Costs")) {
                                costsObject.deleteExternal(id);
                                dispatcherSynch.addToDispatcherFinished("APP_DELETE_COSTS", "transactiontab", id, -1L);
                            } else if (nameTable.equalsIgnoreCase("Correction")) {
                                costsObject.deleteExternal(id);
                                dispatcherSynch.addToDispatcherFinished("APP_DELETE_CORRECTION", "transactiontab", id, -1L);
                            } else if (nameTable.equalsIgnoreCase("Income")) {
                                incomeObject.deleteExternal(id);
                                dispatcherSynch.addToDispatcherFinished("APP_DELETE_INCOME", "transactiontab", id, -1L);
                            } else if (nameTable.equalsIgnoreCase("GroupIncome") || nameTable.equalsIgnoreCase("GroupCosts")) {
                                // One delete call serves both group trees; only the logged change
                                // type differs.
                                groupObject.deleteExternal(id);
                                if (nameTable.equalsIgnoreCase("GroupIncome")) {
                                    dispatcherSynch.addToDispatcherFinished("APP_DELETE_GROUP_INCOME", "grouptab", id, -1L);
                                } else {
                                    dispatcherSynch.addToDispatcherFinished("APP_DELETE_GROUP_COSTS", "grouptab", id, -1L);
                                }
                            } else if (nameTable.equalsIgnoreCase("Budget")) {
                                budgetObject.deleteExternal(id);
                                dispatcherSynch.addToDispatcherFinished("APP_DELETE_BUDGET", "budget", id, -1L);
                            } else if (nameTable.equalsIgnoreCase("BudgetIncome")) {
                                budgetObject.deleteIncomeDetailsExternal(id);
                                dispatcherSynch.addToDispatcherFinished("APP_DELETE_BUDGET_INCOME", "budgetincome", id, -1L);
                            } else if (nameTable.equalsIgnoreCase("BudgetCosts")) {
                                budgetObject.deleteCostsDetailsExternal(id);
                                dispatcherSynch.addToDispatcherFinished("APP_DELETE_BUDGET_COSTS", "budgetcosts", id, -1L);
                            } else if (nameTable.equalsIgnoreCase("Template")) {
                                template.deleteExternal(id);
                                dispatcherSynch.addToDispatcherFinished("APP_DELETE_TEMPLATE", "templatetab", id, -1L);
                            }
                        }
                    }
                }

                Currency cCurrencyDef = null;
                try {
                    // The server's default currency, when Currency.valueOf accepts it, overwrites
                    // the stored default as its code.
                    cCurrencyDef = Currency.valueOf(jsonObj.getString("currency_default"));
                } catch (Exception ex) {

                }
                if (cCurrencyDef != null) {
                    settings.edit().putString(getString(R.string.pr_currencies_default), cCurrencyDef.getCode()).commit();
                }

                // The server time is saved as the next sync point only when every item was
                // applied; after any failure the next incremental run sends the same earlier date
                // again.
                if (countError == 0) {
                    try {
                        // Parsed with the same format as item dates; a missing or unparsable value
                        // leaves the stored date unchanged.
                        lastDateSynch = dateFormatSynch.parse(jsonObj.getString("date_in_server"));
                    } catch (Exception ex) {

                    }
                    if (lastDateSynch != null) {
                        dispatcherSynch.setLastDateSynch(lastDateSynch);
                    }
                }
            }
        }
    }

    /**
     * Broadcasts progress as countRes * 10000 / jsonJcountRes, truncated, so the full run maps to
     * 10000: 3 of 12 steps gives 2500 and 1 of 3 gives 3333. Nothing is sent until both counters
     * are positive, and the value is not clamped, so countRes above the total yields more than
     * 10000.
     */
    private void sendPercent() {
        if (jsonJcountRes > 0 && countRes > 0) {
            // Multiplying before dividing keeps integer division from yielding 0 for every step
            // short of the total; long arithmetic holds the product.
            int percentSynch = (int) (((countRes * 10000) / jsonJcountRes));
            Intent intent = new Intent(LOAD_SYNCH);
            intent.putExtra("percent", percentSynch);
            sendBroadcast(intent);
        }
    }

    /**
     * Runs one sync per start request. It returns with no broadcast when sync is off in
     * preferences, the application reports a run in progress, or Wi‑Fi only is set and no
     * connection is complete. Otherwise it sets the busy flag and broadcasts load=true, builds and
     * posts the order, applies the reply, then clears the flag and broadcasts load=false;
     * exceptions inside the main try are caught there, so that final step still runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("-=zalbezo=-", "START SYNCH");
        // Per-run state is reset first because the same instance may handle several intents in a
        // row.
        fullSynch = false;
        countError = 0;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // pr_is_sync defaults to false, so no sync happens until the preference is turned on.
        boolean is_sync = settings.getBoolean(getString(R.string.pr_is_sync), false);
        boolean is_sync_wifi = false;

        App myApplication = ((App) getApplication());

        // isRunSync guards against two runs overlapping; it is set below and cleared at the end of
        // the run.
        if (is_sync && myApplication != null && !myApplication.isRunSync()) {
            is_sync_wifi = settings.getBoolean(getString(R.string.pr_sync_wifi), false);

            if (is_sync_wifi) {
                WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                // With Wi‑Fi only, a run needs a non-null SSID and a supplicant state of
                // COMPLETED; otherwise it returns before the busy flag or any broadcast is
                // touched.
                if (info.getSSID() == null || info.getSupplicantState() != SupplicantState.COMPLETED) {
                    return;
                }
            }
            if (myApplication != null) {
                myApplication.setCountError(0);
            }

            Intent intentLoad = new Intent(LOAD_SYNCH);
            intentLoad.putExtra("load", true);
            // The busy flag is set before the load=true broadcast, so a receiver reacting to it
            // already sees the run as in progress.
            myApplication.setRunSync(true);
            sendBroadcast(intentLoad);

            String login = settings.getString(getString(R.string.pr_sync_login), "");
            String password = settings.getString(getString(R.string.pr_sync_password), "");
            // Only the MD5.crypt result is sent as the password. The request is skipped when the
            // login or that result is empty, but the load=false broadcast at the end still
            // follows.
            String password_md5 = MD5.crypt(password);
            if (login.length() > 0 && password_md5.length() > 0) {
                SynchDb dispatcherSynch = new SynchDb(this);
                boolean isDeleteAll = false;
                Cursor dateSynch = null;

                Account accountObject = new Account(this);
                Group groupObject = new Group(this);
                Budget budgetObject = new Budget(this);
                Template template = new Template(this);

                // A full run needs SYNCH_SITE_FULL present and true; then all change-log rows are
                // read, and SYNCH_SITE_DELETE_ALL is honoured only inside this branch. Any other
                // extras, or none, give the incremental selectDispatcherSync.
                if (intent.getExtras() != null) {
                    Object obj = intent.getExtras().get(SYNCH_SITE_FULL);
                    if (obj != null) {
                        if (intent.getExtras().getBoolean(SYNCH_SITE_FULL)) {
                            dateSynch = dispatcherSynch.selectDispatcherSyncAll();
                            fullSynch = true;
                            obj = intent.getExtras().get(SYNCH_SITE_DELETE_ALL);
                            if (obj != null) {
                                if (intent.getExtras().getBoolean(SYNCH_SITE_DELETE_ALL)) {
                                    isDeleteAll = true;
                                }
                            }
                        } else {
                            dateSynch = dispatcherSynch.selectDispatcherSync();
                        }
                    } else {
                        dateSynch = dispatcherSynch.selectDispatcherSync();
                    }
                } else {
                    dateSynch = dispatcherSynch.selectDispatcherSync();
                }

                // Change-log rows grouped by their typesynch value; buildListId later joins the
                // table ids of the selected types, and the map's key set decides which settings go
                // out.
                HashMap<String, List<DispatcherSynch>> listDispatcherSynch = new HashMap<String, List<DispatcherSynch>>();

                if (dateSynch != null) {
                    while (dateSynch.moveToNext()) {
                        String nameTransaction = dateSynch.getString(dateSynch.getColumnIndex("typesynch"));
                        long tableId = dateSynch.getLong(dateSynch.getColumnIndex("table_id"));
                        long external_id = dateSynch.getLong(dateSynch.getColumnIndex("external_id"));

                        // Each entry keeps the change type, the local table id and the server id;
                        // only the table id is read by buildListId.
                        DispatcherSynch currentDispatcher = new DispatcherSynch(nameTransaction, tableId, external_id);

                        if (listDispatcherSynch.containsKey(nameTransaction)) {
                            List<DispatcherSynch> tempList = listDispatcherSynch.get(nameTransaction);
                            tempList.add(currentDispatcher);
                        } else {
                            List<DispatcherSynch> newList = new ArrayList<DispatcherSynch>();
                            newList.add(currentDispatcher);
                            listDispatcherSynch.put(nameTransaction, newList);
                        }
                   }
                    // The cursor and SynchDb are closed once the map is built; they are not used
                    // for the rest of the export.
                    dateSynch.close();
                    dispatcherSynch.close();
                } else {
                    dispatcherSynch.close();
                }

                jsonJcountRes = 0;
                countRes = 0;
                // During export the progress total is the number of distinct change types, not
                // rows: three ADD_COSTS rows and one EDIT_BUDGET row give 2.
                jsonJcountRes = listDispatcherSynch.size();


                Cursor ss = null;

                JSONObject jsonOrder = new JSONObject();
                JSONObject jsonBudget = null;
                JSONObject jsonBudgetCosts = null;
                JSONObject jsonBudgetIncome = null;
                JSONObject jsonAccount = null;

                try {
                    // Sums go out with exactly two decimals and a '.' separator whatever the
                    // device locale: 1234.5 becomes "1234.50" and 7 becomes "7.00"; the pattern
                    // has no grouping, so no thousands separator appears.
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    // The same format is passed to parseReturnData and parses every date in the
                    // reply.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    symbols.setDecimalSeparator('.');
                    DecimalFormat formatd = new DecimalFormat("0.00", symbols);

                    formatd.setMinimumFractionDigits(2);
                    formatd.setMaximumFractionDigits(2);

                    String idInBuilderGroup = null;
                    // In an incremental run only pending group changes are selected. In a full run
                    // the list stays null and the selector receives null; in an incremental run an
                    // empty list skips the block, and GroupCosts and GroupIncome are left out of
                    // the order. Every export block below follows this pattern.
                    if (!fullSynch) {
                        String[] arrTypeSynch = {"ADD_GROUP_COSTS", "EDIT_GROUP_COSTS","ADD_GROUP_INCOME", "EDIT_GROUP_INCOME"};
                        idInBuilderGroup = buildListId(listDispatcherSynch,arrTypeSynch);
                    }

                    if (idInBuilderGroup == null || (idInBuilderGroup != null && !idInBuilderGroup.trim().equals(""))) {

                        Cursor ssGroup = groupObject.selectExportListGroup(idInBuilderGroup);
                        JSONObject jsonGroupCosts = new JSONObject();
                        JSONObject jsonGroupIncome = new JSONObject();

                        while (ssGroup.moveToNext()) {
                            JSONObject jsonGroup = new JSONObject();
                            String id = ssGroup.getString(ssGroup.getColumnIndex("_id"));
                            String name = ssGroup.getString(ssGroup.getColumnIndex("name"));
                            String path = ssGroup.getString(ssGroup.getColumnIndex("path"));
                            String dtype = ssGroup.getString(ssGroup.getColumnIndex("dtype"));
                            // parent_id is the local parent id; the parent's server id is looked
                            // up separately and sent as -1 when no local row matches, so both ids
                            // go out.
                            Long idParent = ssGroup.getLong(ssGroup.getColumnIndex("parent_id"));
                            Long externalIdGroup = ssGroup.getLong(ssGroup.getColumnIndex("external_id"));
                            Long version = ssGroup.getLong(ssGroup.getColumnIndex("version"));

                            if (externalIdGroup == null) {
                                externalIdGroup = Long.valueOf(-1);
                            }

                            Cursor ssFindParent = groupObject.selectOneField(idParent);
                            Long externalIdParent = -1l;
                            if (ssFindParent != null) {
                                externalIdParent = ssFindParent.getLong(ssFindParent.getColumnIndex("external_id"));
                                if (externalIdParent == null) {
                                    externalIdParent = -1l;
                                }
                                ssFindParent.close();
                            }
                            // The local dtype gets a "Group" prefix, so "Costs" becomes
                            // "GroupCosts", the same type name result_export uses in the reply.
                            String dtypeNew = "Group" + dtype;
                            jsonGroup.put(PARAMETR_NAME, name);
                            jsonGroup.put("path", path);
                            jsonGroup.put(PARAMETR_VERSION, version);
                            jsonGroup.put("parent_mobile_id", idParent);
                            jsonGroup.put("parent_externa_id", externalIdParent);
                            jsonGroup.put(PARAMETR_EXTERNAL_ID, externalIdGroup);
                            jsonGroup.put("d_type", dtypeNew);

                            // Any dtype other than Costs, compared ignoring case, is filed as
                            // income.
                            if (dtype.equalsIgnoreCase("Costs")) {
                                jsonGroupCosts.put(id, jsonGroup);
                            } else {
                                jsonGroupIncome.put(id, jsonGroup);
                            }
                        }
                        ssGroup.close();

                        // Both group objects are put even when empty, as long as the block ran.
                        jsonOrder.put("GroupCosts", jsonGroupCosts);
                        jsonOrder.put("GroupIncome", jsonGroupIncome);
                    }

                    String idInBuilderBudget = null;
                    if (!fullSynch) {
                        String[] arrTypeSynch = {"ADD_BUDGET", "EDIT_BUDGET"};
                        idInBuilderBudget = buildListId(listDispatcherSynch,arrTypeSynch);
                    }

                    // Budgets are keyed by their local _id, the same id the reply later returns as
                    // mobile_Id.
                    if (idInBuilderBudget == null || (idInBuilderBudget != null && !idInBuilderBudget.trim().equals(""))) {
                        Cursor ssBudget = budgetObject.selectExportListBudget(idInBuilderBudget);
                        jsonBudget = new JSONObject();
                        while (ssBudget.moveToNext()) {
                            JSONObject jsonBudgetInner = new JSONObject();
                            String id = ssBudget.getString(ssBudget.getColumnIndex("_id"));
                            String name = ssBudget.getString(ssBudget.getColumnIndex("name"));
                            String description = ssBudget.getString(ssBudget.getColumnIndex("description"));
                            Long externalIdBudget = ssBudget.getLong(ssBudget.getColumnIndex("external_id"));
                            Long version = ssBudget.getLong(ssBudget.getColumnIndex("version"));
                            Integer sort = ssBudget.getInt(ssBudget.getColumnIndex("sort"));
                            Integer isClose = ssBudget.getInt(ssBudget.getColumnIndex("isclose"));

                            if (externalIdBudget == null) {
                                externalIdBudget = Long.valueOf(-1);
                            }

                            jsonBudgetInner.put(PARAMETR_NAME, name);
                            jsonBudgetInner.put(PARAMETR_DESCRIPTION, description);
                            jsonBudgetInner.put(PARAMETR_VERSION, version);
                            jsonBudgetInner.put(PARAMETR_EXTERNAL_ID, externalIdBudget);
                            jsonBudgetInner.put("sort", sort);
                            // The closed flag goes out as the string "true" only for a stored 1;
                            // any other value gives "false".
                            jsonBudgetInner.put("is_close", isClose == 1 ? "true" : "false");

                            jsonBudget.put(id, jsonBudgetInner);
                        }
                        ssBudget.close();

                        jsonOrder.put("Budget", jsonBudget);
                    }

                    String idInBuilderBudgetCosts = null;
                    if (!fullSynch) {
                        String[] arrTypeSynch = {"ADD_BUDGET_COSTS", "EDIT_BUDGET_COSTS"};
                        idInBuilderBudgetCosts = buildListId(listDispatcherSynch,arrTypeSynch);
                    }

                    if (idInBuilderBudgetCosts == null || (idInBuilderBudgetCosts != null && !idInBuilderBudgetCosts.trim().equals(""))) {
                        // Columns are read by position, so this block depends on the column order
                        // of selectExportListBudgetDetails: 0-6 describe the line, 7-11, 13 and 14
                        // its parent budget, and 12 the line's sort.
                        Cursor ssBudget = budgetObject.selectExportListBudgetDetails("budgetcosts",idInBuilderBudgetCosts);
                        jsonBudgetCosts = new JSONObject();
                        while (ssBudget.moveToNext()) {
                            JSONObject jsonBudgetInner = new JSONObject();

                            String id = ssBudget.getString(0);
                            String name = ssBudget.getString(1);
                            String description = ssBudget.getString(2);
                            double sum = ssBudget.getDouble(3);
                            String currency = ssBudget.getString(4);
                            Long externalIdBudget = ssBudget.getLong(5);
                            Integer version = ssBudget.getInt(6);
                            Long idBudgetCosts = ssBudget.getLong(7);
                            String nameBudgetCosts = ssBudget.getString(8);
                            String descriptionBudgetCosts = ssBudget.getString(9);
                            Long externalIdBudgetCosts = ssBudget.getLong(10);
                            Integer versionBudgetCosts = ssBudget.getInt(11);
                            Integer sort = ssBudget.getInt(12);
                            Integer isClose = ssBudget.getInt(13);
                            Integer sortBudget = ssBudget.getInt(14);

                            jsonBudgetInner.put(PARAMETR_NAME, name);
                            jsonBudgetInner.put(PARAMETR_DESCRIPTION, description);
                            jsonBudgetInner.put(PARAMETR_SUM, formatd.format(sum));
                            jsonBudgetInner.put(PARAMETR_CURRENCY, currency);
                            jsonBudgetInner.put(PARAMETR_EXTERNAL_ID, externalIdBudget);
                            jsonBudgetInner.put(PARAMETR_VERSION, version);
                            jsonBudgetInner.put("sort", sort);
                            // Each line repeats its parent budget's local id, server id, name,
                            // description, version, sort and closed flag under budget_* keys.
                            jsonBudgetInner.put("budget_mobile_id", idBudgetCosts);
                            jsonBudgetInner.put("budget_name", nameBudgetCosts);
                            jsonBudgetInner.put("budget_description", descriptionBudgetCosts);
                            jsonBudgetInner.put("budget_version", versionBudgetCosts);
                            jsonBudgetInner.put("budget_external_id", externalIdBudgetCosts);
                            jsonBudgetInner.put("budget_sort", sortBudget);
                            jsonBudgetInner.put("budget_is_close", isClose == 1 ? "true" : "false");

                            jsonBudgetCosts.put(id, jsonBudgetInner);
                        }
                        ssBudget.close();

                        jsonOrder.put("BudgetCosts", jsonBudgetCosts);
                    }

                    String idInBuilderBudgetIncome = null;
                    if (!fullSynch) {
                        String[] arrTypeSynch = {"ADD_BUDGET_INCOME", "EDIT_BUDGET_INCOME"};
                        idInBuilderBudgetIncome = buildListId(listDispatcherSynch,arrTypeSynch);
                    }
                    if (idInBuilderBudgetIncome == null || (idInBuilderBudgetIncome != null && !idInBuilderBudgetIncome.trim().equals(""))) {
                        // Same column layout and keys as the costs lines, read from the
                        // income-line table.
                        Cursor ssBudget = budgetObject.selectExportListBudgetDetails("budgetincome", idInBuilderBudgetIncome);
                        jsonBudgetIncome = new JSONObject();
                        while (ssBudget.moveToNext()) {
                            JSONObject jsonBudgetInner = new JSONObject();

                            String id = ssBudget.getString(0);
                            String name = ssBudget.getString(1);
                            String description = ssBudget.getString(2);
                            double sum = ssBudget.getDouble(3);
                            String currency = ssBudget.getString(4);
                            Long externalIdBudget = ssBudget.getLong(5);
                            Integer version = ssBudget.getInt(6);
                            Long idBudgetIncome = ssBudget.getLong(7);
                            String nameBudgetIncome = ssBudget.getString(8);
                            String descriptionBudgetIncome = ssBudget.getString(9);
                            Long externalIdBudgetIncome = ssBudget.getLong(10);
                            Integer versionBudgetIncome = ssBudget.getInt(11);
                            Integer sort = ssBudget.getInt(12);
                            Integer isClose = ssBudget.getInt(13);
                            Integer sortBudget = ssBudget.getInt(14);

                            jsonBudgetInner.put(PARAMETR_NAME, name);
                            jsonBudgetInner.put(PARAMETR_DESCRIPTION, description);
                            jsonBudgetInner.put(PARAMETR_SUM, formatd.format(sum));
                            jsonBudgetInner.put(PARAMETR_CURRENCY, currency);
                            jsonBudgetInner.put(PARAMETR_EXTERNAL_ID, externalIdBudget);
                            jsonBudgetInner.put(PARAMETR_VERSION, version);
                            jsonBudgetInner.put("sort", sort);
                            jsonBudgetInner.put("budget_mobile_id", idBudgetIncome);
                            jsonBudgetInner.put("budget_name", nameBudgetIncome);
                            jsonBudgetInner.put("budget_description", descriptionBudgetIncome);
                            jsonBudgetInner.put("budget_version", versionBudgetIncome);
                            jsonBudgetInner.put("budget_external_id", externalIdBudgetIncome);
                            jsonBudgetInner.put("budget_sort", sortBudget);
                            jsonBudgetInner.put("budget_is_close", isClose == 1 ? "true" : "false");

                            jsonBudgetIncome.put(id, jsonBudgetInner);
                        }
                        ssBudget.close();

                        jsonOrder.put("BudgetIncome", jsonBudgetIncome);
                    }

                    String idInBuilderAccount = null;
                    if (!fullSynch) {
                        String[] arrTypeSynch = {"ADD_ACCOUNT", "EDIT_ACCOUNT"};
                        idInBuilderAccount = buildListId(listDispatcherSynch,arrTypeSynch);
                    }

                    if (idInBuilderAccount == null || (idInBuilderAccount != null &&  !idInBuilderAccount.trim().equals(""))) {
                        // Accounts are read by column name, so their query's column order does not
                        // matter here.
                        Cursor ssAccount = accountObject.selectExportListAccount(idInBuilderAccount);
                        jsonAccount = new JSONObject();

                        while (ssAccount.moveToNext()) {
                            JSONObject jsonAccountInner = new JSONObject();

                            String id = ssAccount.getString(ssAccount.getColumnIndex("_id"));
                            String name = ssAccount.getString(ssAccount.getColumnIndex("name"));
                            String description = ssAccount.getString(ssAccount.getColumnIndex("description"));
                            String currencyDefault = ssAccount.getString(ssAccount.getColumnIndex("currencydefault"));
                            Long externalIdAccount = ssAccount.getLong(ssAccount.getColumnIndex("external_id"));
                            Long version = ssAccount.getLong(ssAccount.getColumnIndex("version"));
                            Integer sort = ssAccount.getInt(ssAccount.getColumnIndex("sort"));
                            Integer isClose = ssAccount.getInt(ssAccount.getColumnIndex("isclose"));
                            String icon = ssAccount.getString(ssAccount.getColumnIndex("icon"));

                            if (externalIdAccount == null) {
                                externalIdAccount = Long.valueOf(-1);
                            }

                            jsonAccountInner.put(PARAMETR_NAME, name);
                            jsonAccountInner.put(PARAMETR_DESCRIPTION, description);
                            jsonAccountInner.put("currency_default", currencyDefault);
                            jsonAccountInner.put(PARAMETR_VERSION, version);
                            jsonAccountInner.put(PARAMETR_EXTERNAL_ID, externalIdAccount);
                            jsonAccountInner.put("sort", sort);
                            // As for budgets, only a stored 1 becomes "true".
                            jsonAccountInner.put("is_close", isClose == 1 ? "true" : "false");
                            jsonAccountInner.put("icon", icon);

                            jsonAccount.put(id, jsonAccountInner);
                        }
                        ssAccount.close();

                        jsonOrder.put("Account", jsonAccount);
                    }

                    String idInBuilderTransaction = null;
                    if (!fullSynch) {
                        // Costs, income and corrections share one id list and one query;
                        // ADD_CORRECTION is listed without an edit type.
                        String[] arrTypeSynch = {"ADD_COSTS", "EDIT_COSTS","ADD_INCOME", "EDIT_INCOME","ADD_CORRECTION"};
                        idInBuilderTransaction = buildListId(listDispatcherSynch,arrTypeSynch);
                    }
                    if (idInBuilderTransaction == null || (idInBuilderTransaction != null && !idInBuilderTransaction.trim().equals(""))) {
                        // Transactions are read by position from one query: 0-11 the transaction,
                        // 12-17 and 24-26 the owning account, 18-23 resolved server ids, group ids
                        // and s_type, and 27 the dtype. Rows are split into Costs, Income and
                        // Correction, and a row with any other dtype is read but not sent.
                        Cursor ssCostsBlock = accountObject.selectExportListTransactions(idInBuilderTransaction);
                        JSONObject jsonCosts = new JSONObject();
                        JSONObject jsonIncome = new JSONObject();
                        JSONObject jsonCorection = new JSONObject();

                        while (ssCostsBlock.moveToNext()) {
                            JSONObject jsonCostsInner = new JSONObject();
                            String id = ssCostsBlock.getString(0);
                            String name = ssCostsBlock.getString(1);
                            String description = ssCostsBlock.getString(2);
                            String currency = ssCostsBlock.getString(3);
                            double sum = ssCostsBlock.getDouble(4);
                            String date = ssCostsBlock.getString(5);
                            Long transfer_id = ssCostsBlock.getLong(6);
                            Long external_id = ssCostsBlock.getLong(7);
                            Long budget_id_costs = ssCostsBlock.getLong(8);
                            Long budget_id_income = ssCostsBlock.getLong(9);
                            Long unplanned_budget_id = ssCostsBlock.getLong(10);
                            Integer version = ssCostsBlock.getInt(11);

                            Long accountId = ssCostsBlock.getLong(12);
                            String accountName = ssCostsBlock.getString(13);
                            String accountDescription = ssCostsBlock.getString(14);
                            String accountCurrencyDef = ssCostsBlock.getString(15);
                            Long accountExternalId = ssCostsBlock.getLong(16);
                            Integer accountVersion = ssCostsBlock.getInt(17);
                            Long unplanned_budget_external_id = ssCostsBlock.getLong(18);
                            Long budget_costs_external_id = ssCostsBlock.getLong(19);
                            Long budget_income_external_id = ssCostsBlock.getLong(20);
                            Long mobile_group_id = ssCostsBlock.getLong(21);
                            Long external_group_id = ssCostsBlock.getLong(22);
                            Integer s_type = ssCostsBlock.getInt(23);
                            Integer account_is_close = ssCostsBlock.getInt(24);
                            String account_icon = ssCostsBlock.getString(25);
                            Integer account_sort = ssCostsBlock.getInt(26);

                            String dtype = ssCostsBlock.getString(27);
                            // Corrections carry s_type and put the account under
                            // account_mobile_id, while costs and income use mobile_account_id and
                            // add name, description, transfer, budget, group and version fields;
                            // corrections send no version.
                            if (dtype.equalsIgnoreCase("Correction")) {
                                jsonCostsInner.put("s_type", s_type);
                            }
                            jsonCostsInner.put(PARAMETR_CURRENCY, currency);
                            jsonCostsInner.put(PARAMETR_SUM, formatd.format(sum));
                            jsonCostsInner.put(PARAMETR_DATE, date);
                            jsonCostsInner.put(PARAMETR_EXTERNAL_ID, external_id);
                            jsonCostsInner.put(dtype.equalsIgnoreCase("Correction") ?  "account_mobile_id" : "mobile_account_id", accountId);
                            jsonCostsInner.put("account_name", accountName);
                            jsonCostsInner.put("account_description", accountDescription);
                            jsonCostsInner.put("account_currency_default", accountCurrencyDef);
                            // Every transaction repeats its owning account's details, so each
                            // exported transaction carries its account's server id or the local
                            // fields behind it.
                            jsonCostsInner.put("account_external_id", accountExternalId);
                            jsonCostsInner.put("account_version", accountVersion);
                            jsonCostsInner.put("account_is_close", account_is_close == 1 ? "true" : "false");
                            jsonCostsInner.put("account_icon", account_icon);
                            jsonCostsInner.put("account_sort", account_sort);

                            if (dtype.equalsIgnoreCase("Costs") || dtype.equalsIgnoreCase("Income")) {
                                jsonCostsInner.put(PARAMETR_NAME, name);
                                jsonCostsInner.put(PARAMETR_DESCRIPTION, description);
                                jsonCostsInner.put("transfer_id", transfer_id);
                                jsonCostsInner.put("mobile_budget_costs_id", budget_id_costs);
                                jsonCostsInner.put("mobile_budget_income_id", budget_id_income);
                                jsonCostsInner.put("mobile_unplanned_budget_id", unplanned_budget_id);
                                jsonCostsInner.put(PARAMETR_VERSION, version);
                                jsonCostsInner.put("external_unplanned_budget_id", unplanned_budget_external_id);
                                jsonCostsInner.put("external_budget_costs_id", budget_costs_external_id);
                                jsonCostsInner.put("external_budget_income_id", budget_income_external_id);
                                jsonCostsInner.put("group_id", mobile_group_id);
                                jsonCostsInner.put("external_group_id", external_group_id);
                            }

                            if (dtype.equalsIgnoreCase("Costs")) {
                                jsonCosts.put(id, jsonCostsInner);
                            } else if (dtype.equalsIgnoreCase("Income")) {
                                jsonIncome.put(id, jsonCostsInner);
                            } else if (dtype.equalsIgnoreCase("Correction")) {
                                jsonCorection.put(id, jsonCostsInner);
                            }
                        }
                        ssCostsBlock.close();
                        // All three transaction objects are put even when empty, as long as the
                        // block ran.
                        jsonOrder.put("Costs", jsonCosts);
                        jsonOrder.put("Income", jsonIncome);
                        jsonOrder.put("Correction", jsonCorection);
                    }

                    String idInBuilderTransfer = null;
                    if (!fullSynch) {
                        String[] arrTypeSynch = {"ADD_TRANSFER", "EDIT_TRANSFER"};
                        idInBuilderTransfer = buildListId(listDispatcherSynch,arrTypeSynch);
                    }

                    if (idInBuilderTransfer == null || (idInBuilderTransfer != null && !idInBuilderTransfer.trim().equals(""))) {
                        // Columns of the two accounts interleave: the to-account uses 8-13 plus 22
                        // for the closed flag, 23 for the icon and 25 for sort; the from-account
                        // uses 14-21 plus 24 for sort. A change to the query's column order must
                        // be mirrored here.
                        Cursor ssCostsBlock = accountObject.selectExportListTransfer(idInBuilderTransfer);
                        JSONObject jsonTransfer = new JSONObject();
                        while (ssCostsBlock.moveToNext()) {
                            JSONObject jsonCostsInner = new JSONObject();
                            String id = ssCostsBlock.getString(0);
                            String name = ssCostsBlock.getString(1);
                            String description = ssCostsBlock.getString(2);
                            String currency = ssCostsBlock.getString(3);
                            double sum = ssCostsBlock.getDouble(4);
                            String date = ssCostsBlock.getString(5);
                            Long external_id = ssCostsBlock.getLong(6);
                            Integer version = ssCostsBlock.getInt(7);

                            Long accountToId = ssCostsBlock.getLong(8);
                            String accountToName = ssCostsBlock.getString(9);
                            String accountToDescription = ssCostsBlock.getString(10);
                            String accountToCurrencyDef = ssCostsBlock.getString(11);
                            Long accountToExternalId = ssCostsBlock.getLong(12);
                            Integer accountToVersion = ssCostsBlock.getInt(13);
                            Integer accountToisClose = ssCostsBlock.getInt(22);
                            Integer accountToSort = ssCostsBlock.getInt(25);
                            String accountToIcon = ssCostsBlock.getString(23);

                            Long accountFromId = ssCostsBlock.getLong(14);
                            String accountFromName = ssCostsBlock.getString(15);
                            String accountFromDescription = ssCostsBlock.getString(16);
                            String accountFromCurrencyDef = ssCostsBlock.getString(17);
                            Long accountFromExternalId = ssCostsBlock.getLong(18);
                            Integer accountFromVersion = ssCostsBlock.getInt(19);
                            Integer accountFromisClose = ssCostsBlock.getInt(20);
                            Integer accountFromSort = ssCostsBlock.getInt(24);
                            String accountFromIcon = ssCostsBlock.getString(21);

                            jsonCostsInner.put(PARAMETR_NAME, name);
                            jsonCostsInner.put(PARAMETR_DESCRIPTION, description);
                            jsonCostsInner.put(PARAMETR_CURRENCY, currency);
                            jsonCostsInner.put(PARAMETR_SUM, formatd.format(sum));
                            jsonCostsInner.put(PARAMETR_DATE, date);
                            jsonCostsInner.put(PARAMETR_VERSION, version);
                            jsonCostsInner.put(PARAMETR_EXTERNAL_ID, external_id);

                            jsonCostsInner.put("to_account_mobile_id", accountToId);
                            jsonCostsInner.put("to_account_name", accountToName);
                            jsonCostsInner.put("to_account_description", accountToDescription);
                            jsonCostsInner.put("to_account_currency_default", accountToCurrencyDef);
                            jsonCostsInner.put("to_account_is_close", accountToisClose == 1 ? "true" : "false");
                            jsonCostsInner.put("to_account_icon", accountToIcon);
                            jsonCostsInner.put("to_account_sort", accountToSort);

                            jsonCostsInner.put("to_account_version", accountToVersion);
                            jsonCostsInner.put("to_account_external_id", accountToExternalId);

                            jsonCostsInner.put("from_account_mobile_id", accountFromId);
                            jsonCostsInner.put("from_account_name", accountFromName);
                            jsonCostsInner.put("from_account_description", accountFromDescription);
                            jsonCostsInner.put("from_account_currency_default", accountFromCurrencyDef);
                            jsonCostsInner.put("from_account_is_close", accountFromisClose == 1 ? "true" : "false");
                            jsonCostsInner.put("from_account_icon", accountFromIcon);
                            jsonCostsInner.put("from_account_sort", accountFromSort);

                            jsonCostsInner.put("from_account_version", accountFromVersion);
                            jsonCostsInner.put("from_account_external_id", accountFromExternalId);

                            jsonTransfer.put(id, jsonCostsInner);
                        }
                        ssCostsBlock.close();

                        jsonOrder.put("Transfer", jsonTransfer);
                    }

                    String idInBuilderTemplate = null;
                    if (!fullSynch) {
                        String[] arrTypeSynch = {"ADD_TEMPLATE", "EDIT_TEMPLATE"};
                        idInBuilderTemplate = buildListId(listDispatcherSynch,arrTypeSynch);
                    }

                    if (idInBuilderTemplate == null || (idInBuilderTemplate != null && !idInBuilderTemplate.trim().equals(""))) {
                        // Templates are read by position 0-24; the object named jsonTransfer here
                        // holds templates and is sent under "Template". Every reference goes out
                        // as a local id and server id pair.
                        Cursor ssTemplate = template.selectExportListTemplate(idInBuilderTemplate);
                        JSONObject jsonTransfer = new JSONObject();
                        while (ssTemplate.moveToNext()) {
                            JSONObject jsonCostsInner = new JSONObject();
                            String id = ssTemplate.getString(0);
                            String nameTemplate = ssTemplate.getString(1);
                            String name = ssTemplate.getString(2);
                            String description = ssTemplate.getString(3);
                            String currency = ssTemplate.getString(4);
                            double sum = ssTemplate.getDouble(5);
                            Long external_id = ssTemplate.getLong(6);
                            Integer version = ssTemplate.getInt(7);

                            Long accountId = ssTemplate.getLong(8);
                            Long externalAccountId = ssTemplate.getLong(9);

                            Long accountToId = ssTemplate.getLong(10);
                            Long accountToExternalId = ssTemplate.getLong(11);

                            Long accountFromId = ssTemplate.getLong(12);
                            Long accountFromExternalId = ssTemplate.getLong(13);

                            Long unplanned_budget_id = ssTemplate.getLong(14);
                            Long unplanned_external_id = ssTemplate.getLong(15);
                            Long budget_costs_id = ssTemplate.getLong(16);
                            Long budget_costs_external_id = ssTemplate.getLong(17);
                            Long budget_income_id = ssTemplate.getLong(18);
                            Long budget_income_external_id = ssTemplate.getLong(19);
                            Long group_id = ssTemplate.getLong(20);
                            Long group_external_id = ssTemplate.getLong(21);
                            String dType = ssTemplate.getString(22);

                            Integer sType = ssTemplate.getInt(23);
                            Integer sort = ssTemplate.getInt(24);

                            jsonCostsInner.put("name_template", nameTemplate);
                            jsonCostsInner.put("d_type", dType);
                            jsonCostsInner.put("s_type", sType);

                            jsonCostsInner.put(PARAMETR_NAME, name);
                            jsonCostsInner.put(PARAMETR_DESCRIPTION, description);
                            jsonCostsInner.put(PARAMETR_CURRENCY, currency);
                            jsonCostsInner.put(PARAMETR_SUM, formatd.format(sum));
                            jsonCostsInner.put(PARAMETR_VERSION, version);
                            jsonCostsInner.put(PARAMETR_EXTERNAL_ID, external_id);

                            jsonCostsInner.put("account_mobile_id", accountId);
                            jsonCostsInner.put("account_external_id", externalAccountId);

                            jsonCostsInner.put("to_account_mobile_id", accountToId);
                            jsonCostsInner.put("to_account_external_id", accountToExternalId);

                            jsonCostsInner.put("from_account_mobile_id", accountFromId);
                            jsonCostsInner.put("from_account_external_id", accountFromExternalId);

                            jsonCostsInner.put("budget_unplanned_mobile_id", unplanned_budget_id);
                            jsonCostsInner.put("budget_unplanned_external_id", unplanned_external_id);
                            jsonCostsInner.put("budget_costs_mobile_id", budget_costs_id);
                            jsonCostsInner.put("budget_costs_external_id", budget_costs_external_id);
                            jsonCostsInner.put("budget_income_mobile_id", budget_income_id);
                            jsonCostsInner.put("budget_income_external_id", budget_income_external_id);

                            jsonCostsInner.put("group_mobile_id", group_id);
                            jsonCostsInner.put("group_external_id", group_external_id);
                            jsonCostsInner.put("sort", sort);

                            jsonTransfer.put(id, jsonCostsInner);
                        }
                        ssTemplate.close();
                        jsonOrder.put("Template", jsonTransfer);
                    }

                    // Pending deletions go out unless a delete-all run was requested;
                    // selectDispatchersynchDelete receives fullSynch. Entries are keyed by a
                    // running counter "0", "1", … rather than by any id.
                    if (isDeleteAll == false) {
                        ss = accountObject.selectDispatchersynchDelete(fullSynch);

                        JSONObject jsonDelete = new JSONObject();

                        int i = 0;
                        while (ss.moveToNext()) {
                            JSONObject jsonDelInner = new JSONObject();
                            String nameTable = ss.getString(ss.getColumnIndex("nametable"));
                            String typeSync = ss.getString(ss.getColumnIndex("typesynch"));

                            Long external_id = ss.getLong(ss.getColumnIndex("external_id"));
                            Long mobile_id = ss.getLong(ss.getColumnIndex("table_id"));

                            jsonDelInner.put(PARAMETR_EXTERNAL_ID, external_id);
                            jsonDelInner.put("mobile_id", mobile_id);
                            jsonDelInner.put("name_table", nameTable);
                            jsonDelInner.put("type_synch", typeSync);

                            jsonDelete.put(String.valueOf(i), jsonDelInner);
                            i++;
                        }

                        ss.close();
                        jsonOrder.put("Delete", jsonDelete);
                    }

                    JSONObject jsonSettingsInner = new JSONObject();

                    // Each settings change is sent only when its change type is pending, and each
                    // counts one progress step; CURRENCY_DEFAULT falls back to "RUR" when no
                    // default is stored.
                    if (listDispatcherSynch.containsKey("EDIT_DEFAULT_CURRENCY")) {
                        jsonSettingsInner.put("CURRENCY_DEFAULT", settings.getString(getString(R.string.pr_currencies_default), "RUR"));

                        countRes++;
                        sendPercent();
                    }

                    if (listDispatcherSynch.containsKey("EDIT_DEFAULT_ACCOUNT")) {
                        // The stored default is a local account id; it is sent as that account's
                        // server id and only when that id is positive. A stored value that is not
                        // a number throws NumberFormatException, which reaches the catch below and
                        // shows the generic error.
                        Cursor cAccountDefault = accountObject.selectOneField(Long.parseLong(settings.getString(getString(R.string.pr_account_default), "-1")));
                        if (cAccountDefault != null) {
                            Long defaultAccount = cAccountDefault.getLong(cAccountDefault.getColumnIndex("external_id"));
                            cAccountDefault.close();
                            if (defaultAccount > 0) {
                                jsonSettingsInner.put("ACCOUNT_DEFAULT", String.valueOf(defaultAccount));
                            }
                        }
                        countRes++;
                        sendPercent();
                    }

                    // Settings is always present in the order, possibly as an empty object.
                    jsonOrder.put("Settings", jsonSettingsInner);

                    // The marker goes only with a full run that requested delete-all, an order
                    // that carries no Delete section.
                    if (isDeleteAll) {
                        jsonOrder.put("delete_all","ok_delete_88");
                    }

                    Date lastDate = null;

                    lastDate = dispatcherSynch.getLastDateSynch();

                    // Same pattern as dateFormat; used only for the fixed date of a full run.
                    SimpleDateFormat dateFormatSynchAll = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    dateFormatSynchAll.format(new Date(0));

                    String dateSynchParam = "";

                    // The date field tells the server where to start: incremental runs send the
                    // last stored sync time, full runs a fixed early date, and either kind sends
                    // "first_start" when no sync time has been stored yet.
                    if (!fullSynch) {
                        if (lastDate != null) {
                            dateSynchParam = dateFormat.format(lastDate);
                        } else {
                            dateSynchParam = "first_start";
                        }
                    } else {
                        // The deprecated Date constructor takes years since 1900 and a zero-based
                        // month, hence 2000-1900 and 1.
                        if (lastDate != null) {
                            // 1 февраля 2000 года
                            dateSynchParam = dateFormatSynchAll.format(new Date((2000-1900),1,1));
                        } else {
                            dateSynchParam = "first_start";
                        }
                    }

                    // The device id comes from preferences through the application context; an
                    // unset value sends "".
                    String mPhoneNumber = settings.getString(App.getMyAppContext().getString(R.string.pr_device_id), "");

                    Log.d(TAG, "mPhoneNumber = "+mPhoneNumber);

                    Log.i("-=zalbezo=-", "SEND JSON");

                    String callRes = connectToSite(login, password_md5, dateSynchParam,mPhoneNumber,jsonOrder.toString());

                    Log.i("-=zalbezo=-", "RETURN JSON");

                    // connectToSite returns "{}" rather than null on a failed connection, and that
                    // text passes through parseReturnData without changing anything.
                    if (callRes != null) {
                        // dateFormat is handed over so reply dates are parsed with the pattern
                        // used to send them.
                        parseReturnData(callRes,settings,dateFormat);
                    }

                } catch (Exception ex) {
                    // Any exception from export, posting or reply handling ends here with one
                    // generic message; rows parseReturnData already wrote stay as written.
                    showMessageConnectToas(getString(R.string.error));
                }
            }

            // Reached after the main try or after a skipped login, this clears the busy flag so
            // the next start request can run, then tells receivers the run ended.
            Intent intentLoadInd = new Intent(LOAD_SYNCH);
            intentLoadInd.putExtra("load", false);
            myApplication.setRunSync(false);
            sendBroadcast(intentLoadInd);
        }
    }

    /**
     * Every message raised by this service comes through here, login and generic errors included,
     * so they share one count in the application object. The dialog shows only while that count,
     * after the increment, is below 2: from 0 the first message shows at count 1 and later ones do
     * not. A null message is ignored entirely.
     */
    public void showMessageConnectToas(String message) {
        if (message != null) {
            App myApplication = ((App) getApplicationContext());
            if (myApplication != null) {
                myApplication.setCountErrorConnectToZalbezo(myApplication.getCountErrorConnectToZalbezo() + 1);
            }
            if (myApplication.getCountErrorConnectToZalbezo() < 2) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(this, VersionAlertDialog.class);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
                // context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("message", message);
                // The same type extra is sent for every message, whatever its cause.
                intent.putExtra("type", "TYPE_SYNC_INTERNET_ERROR");
                startActivity(intent);
            }
        }
    }
}
