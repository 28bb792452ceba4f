/*
 * Builds a JSON file in the app cache that holds local records for a sync upload. generateJson
 * reads queued dispatcher entries, groups them by sync type, and writes one section per entity
 * kind: groups, budgets, cost and income budget items, accounts, transactions, transfers and
 * templates. On an incremental sync each section holds only the rows whose table ids were queued.
 * On a full sync no id list is built and null is passed to each export query. Delete markers,
 * default settings and device details follow. The counters countRes and jsonJcountRes are shared
 * between generateJson and buildListId, and their progress is reported through sendPercent, which
 * here does nothing.
 */
package org.zalbezo.android.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.billing.BillingController;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.template.Template;

/**
 * Holds the two sync flags and a context for one export; create it with the flags, then call
 * generateJson, which resets the progress counters on every call.
 */
public class DataToJsonV4 {

    /**
     * Used only for the debug log of the device id; the error path logs under a different tag.
     */
    private static final String TAG = "DataToJsonV4";
    /**
     * When true, the root gets a delete_all marker and the Delete section is left out entirely.
     */
    private final boolean deleteAll;
    /**
     * When true, every dispatcher row is read and no section is filtered by id.
     */
    private final boolean fullSynch;
    /**
     * Used for the cache directory, preferences and string resources, and handed to every helper
     * that generateJson creates.
     */
    private Context context;

    //посчитаем количество JSON - узлов для процентов
    private long jsonJcountRes = -1;
    /**
     * countRes rises by one for each sync type found by buildListId and for each settings key
     * handled; jsonJcountRes stays -1 until generateJson sets it to the number of distinct sync
     * types.
     */
    private long countRes = 0;

    /**
     * The flags are final, so one instance always exports in the same mode; the context is stored
     * as given.
     */
    public DataToJsonV4(Context context, boolean isFullSynch, boolean isDeleteEveryThing) {
        this.context = context;
        this.deleteAll = isDeleteEveryThing;
        this.fullSynch = isFullSynch;
    }

    /**
     * Joins the table ids of every dispatcher entry filed under the given type names into one
     * comma-separated string, in the order of cSLists and then list order. For example, with
     * ADD_BUDGET holding ids 3 and 7 and EDIT_BUDGET holding 9, the names {ADD_BUDGET,
     * EDIT_BUDGET} give "3,7,9". Names absent from the map are skipped, so if none is present the
     * result is "", and callers treat that as nothing to send. An id queued under both an ADD and
     * an EDIT type appears twice.
     */
    private String buildListId(HashMap<String, List<DispatcherSynch>> hashMap, String[] cSLists) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String listName : cSLists) {
            if (hashMap.containsKey(listName)) {
                List<DispatcherSynch> dispatcherSynchList = hashMap.get(listName);
                for (int i = 0; i < dispatcherSynchList.size(); i++) {
                    // count is shared across all type names, so a comma goes before every id
                    // except the very first, even when the ids come from different lists.
                    if (count != 0) sb.append(",");
                    sb.append(dispatcherSynchList.get(i).getTableId());
                    count++;
                }
                // Progress advances once per type present, not once per id.
                countRes++;
                sendPercent();
            }

        }
        return sb.toString();
    }


    /**
     * The notNull overloads turn null into "" so writeStringField always gets a string; values
     * boxed from getInt or getLong are never null, so only String columns can reach the empty
     * branch.
     */
    private String notNull(Integer i) {
        if (i == null) {
            return "";
        } else {
            return String.valueOf(i);
        }

    }

    /**
     * Same rule as the Integer overload, for Long values such as versions and external ids.
     */
    private String notNull(Long l) {
        if (l == null) {
            return "";
        } else {
            return String.valueOf(l);
        }

    }

    /**
     * Catches the String columns and any other object; a non-null value is written through
     * String.valueOf.
     */
    private String notNull(Object s) {
        if (s == null) {
            return "";
        } else {
            return String.valueOf(s);
        }
    }


    /**
     * Returns the file even when writing fails partway, because neither catch block rethrows. An
     * existing file alone does not prove the JSON is complete. The caller owns the file and is
     * responsible for deleting it.
     */
    public File generateJson() {

        // 0. создаем JSON generator
        JsonFactory jsonfactory = new JsonFactory();
        // Declared outside the inner try so that its catch block can still reach the generator to
        // close it.
        JsonGenerator jsonGenerator;
        // outFile is assigned before the stream is opened, so if opening fails the method still
        // returns this File, which may not exist on disk.
        File outFile = null;
        try {
            // A random uppercase UUID in the name keeps repeated exports from overwriting each
            // other in the cache directory, for example out_<UUID>.json.
            outFile = new File(context.getCacheDir(), "out_" + UUID.randomUUID().toString().toUpperCase() + ".json");

            // The generator writes UTF-8 straight to the file, and by default Jackson closes the
            // target stream when the generator is closed.
            jsonGenerator = jsonfactory.createJsonGenerator(new FileOutputStream(outFile), JsonEncoding.UTF8);

            // Read later for the default currency, the default account and the device id.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // 1. отбираем все данные на отсылку из таблицы DispatcherSynch
            SynchDb synchdb = new SynchDb(context);
            // The helpers are created before any JSON is written; each one runs the export query
            // for its own entity kinds.
            Account account = new Account(context);
            Group group = new Group(context);
            Budget budget = new Budget(context);
            Template template = new Template(context);

            Cursor c;
            // выбираем из Dispatcher - то, что надо отослать
            if (!fullSynch) { //обычная синхронизация - только "послать"
                // Incremental mode reads only the entries still waiting to be sent.
                c = synchdb.selectDispatcherSync();
            } else { //полная синхронизация
                // Full mode reads every dispatcher entry, so settings keys queued at any time are
                // still found below.
                c = synchdb.selectDispatcherSyncAll();
            }

            // 1.1. группируем записи диспетчера по типу синхронизации
            HashMap<String, List<DispatcherSynch>> hashMapFromC = new HashMap<String, List<DispatcherSynch>>(); // список значений

            // A null cursor is treated as no entries; on an incremental sync that leaves every id
            // list empty, and every entity section is then omitted.
            if (c != null) {

                while (c.moveToNext()) {
                    String typesynch = c.getString(c.getColumnIndex("typesynch")); // получаем из базы тип синхронизации
                    // table_id is the local row id that buildListId later joins into the filter
                    // lists.
                    long idTable = c.getLong(c.getColumnIndex("table_id")); // получаем из базы id ресурса в базе
                    long idExternal = c.getLong(c.getColumnIndex("external_id")); // получаем из базы id внешнего ресурса
                    DispatcherSynch dispatcherSynch = new DispatcherSynch(typesynch, idTable, idExternal);
                    // Entries are grouped by sync type so that each section can look up its ADD
                    // and EDIT types directly.
                    if (hashMapFromC.containsKey(typesynch)) {
                        List<DispatcherSynch> dispatcherSynchList = hashMapFromC.get(typesynch);
                        dispatcherSynchList.add(dispatcherSynch);
                    } else {
                        List<DispatcherSynch> dispatcherSynchList = new ArrayList<>();
                        dispatcherSynchList.add(dispatcherSynch);
                        hashMapFromC.put(typesynch, dispatcherSynchList);
                    }

                }
                // The cursor is closed before its database helper is closed on the next line.
                c.close();

            }
            // Once the dispatcher entries are loaded, the sync database is no longer needed; all
            // later queries go through the entity helpers.
            synchdb.close();

            //посчитаем количество JSON - узлов для процентов
            jsonJcountRes = 0;
            // Reset so that a second call on the same instance does not carry progress over.
            countRes = 0;

            // Each type name is checked in at most one place, so countRes cannot exceed this
            // total.
            jsonJcountRes = hashMapFromC.size();

            // 3. формируем JSON
            try {
                // Root object; every section below is a named field inside it, and the file is
                // valid JSON only if every end call is reached.
                jsonGenerator.writeStartObject(); // вначале тег с общей информацией

                // The decimal separator is fixed to '.' whatever the device locale, so amounts
                // parse the same on the server.
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                // The pattern has no grouping and always two decimals, for example 1234.5 gives
                // "1234.50"; the default HALF_EVEN rounding turns 0.125 into "0.12".
                DecimalFormat df = new DecimalFormat("0.00", symbols);
                df.setMinimumFractionDigits(2);
                df.setMaximumFractionDigits(2);

                // Sent instead of the Delete section when deleteAll is set.
                if (deleteAll) jsonGenerator.writeStringField("delete_all", "ok_delete_88");
                // q is reused by every section and each section closes it before the next one
                // opens.
                Cursor q;
                String ids;
                //Группы
                ids = null;
                // ids stays null on a full sync, and null is what marks "no filter" in the test
                // below.
                if (!fullSynch) {
                    ids = buildListId(hashMapFromC, new String[]{"ADD_GROUP_COSTS", "EDIT_GROUP_COSTS", "ADD_GROUP_INCOME", "EDIT_GROUP_INCOME"});
                }

                // The section is written for null ids (full sync) or a non-blank list; an empty
                // string means nothing of this kind was queued, so the key is left out.
                if (ids == null || (ids != null && !ids.trim().equals(""))) {
                    // The Group section is keyed by the publicid column, while most other sections
                    // are keyed by the row's _id.
                    jsonGenerator.writeObjectFieldStart("Group");
                    q = group.selectExportListGroupV4(ids);
                    JSONObject curRec = new JSONObject();
                    // Columns are read by position, so the order of the V4 group query's result
                    // set must stay fixed; column 3 is not read.
                    while (q.moveToNext()) {
                        String publicid = q.getString(0);
                        String n = q.getString(1);
                        String p = q.getString(2);
                        Long p_m_id = q.getLong(4);
                        Long p_e_id = q.getLong(5);
                        String dt = q.getString(6);
                        Long v = q.getLong(7);
                        String pid = q.getString(8);
                        String p_pid = q.getString(9);

                        jsonGenerator.writeObjectFieldStart(publicid);
                        // The group's dt value is sent with a "Group" prefix, for example "1"
                        // becomes "Group1".
                        dt = "Group" + dt;
                        jsonGenerator.writeStringField("n", notNull(n));
                        jsonGenerator.writeStringField("p", notNull(p));
                        // Numbers are sent as JSON strings, like every other field in this file.
                        jsonGenerator.writeStringField("v", notNull(v));
                        jsonGenerator.writeStringField("p_m_id", notNull(p_m_id));
                        jsonGenerator.writeStringField("p_e_id", notNull(p_e_id));
                        jsonGenerator.writeStringField("d_t", notNull(dt));
                        jsonGenerator.writeStringField("pid", notNull(pid));
                        jsonGenerator.writeStringField("p_pid", notNull(p_pid));

                        jsonGenerator.writeEndObject();

                    }
                    // Closes the Group section object; the cursor is closed after it.
                    jsonGenerator.writeEndObject(); // заканчиваем
                    q.close();
                }


                // Бюджеты
                ids = null;

                if (!fullSynch) {
                    ids = buildListId(hashMapFromC, new String[]{"ADD_BUDGET", "EDIT_BUDGET"});
                }

                if (ids == null || (ids != null && !ids.trim().equals(""))) {

                    // Budget rows are read by column name, so this section does not depend on
                    // column order.
                    jsonGenerator.writeObjectFieldStart("Budget");
                    q = budget.selectExportListBudget(ids);

                    JSONObject curRec = new JSONObject();

                    while (q.moveToNext()) {

                        // разбираем поля записи
                        String id = q.getString(q.getColumnIndex("_id"));
                        String name = q.getString(q.getColumnIndex("name"));
                        String description = q.getString(q.getColumnIndex("description"));
                        Long externalId = q.getLong(q.getColumnIndex("external_id"));
                        Long version = q.getLong(q.getColumnIndex("version"));
                        Integer sort = q.getInt(q.getColumnIndex("sort"));
                        Integer isClose = q.getInt(q.getColumnIndex("isclose"));
                        String publicid = q.getString(q.getColumnIndex("publicid"));

                        // Each budget becomes an object named by its _id, holding short keys n, d,
                        // v, s, is_c and pid.
                        jsonGenerator.writeObjectFieldStart(id);
                        jsonGenerator.writeStringField("n", notNull(name));
                        jsonGenerator.writeStringField("d", notNull(description));
                        jsonGenerator.writeStringField("v", notNull(version));
                        jsonGenerator.writeStringField("s", notNull(sort));
                        // Only the value 1 counts as closed; any other value is sent as "false".
                        jsonGenerator.writeStringField("is_c", (isClose == 1) ? "true" : "false");
                        jsonGenerator.writeStringField("pid", notNull(publicid));

                        jsonGenerator.writeEndObject();

                    }
                    jsonGenerator.writeEndObject();

                    q.close();
                }

                //Статьи расходов

                ids = null;

                if (!fullSynch) {
                    ids = buildListId(hashMapFromC, new String[]{"ADD_BUDGET_COSTS", "EDIT_BUDGET_COSTS"});
                }

                if (ids == null || (ids != null && !ids.trim().equals(""))) {

                    // Budget cost items and income items share one query method and differ only in
                    // the table name passed.
                    jsonGenerator.writeObjectFieldStart("BudgetCosts");
                    q = budget.selectExportListBudgetDetails("budgetcosts", ids);

                    JSONObject curRec = new JSONObject();

                    while (q.moveToNext()) {

                        // разбираем поля записи
                        String id = q.getString(0);
                        String name = q.getString(1);
                        String description = q.getString(2);
                        double summ = q.getDouble(3);
                        String comment = q.getString(4); //comment
                        Long externalId = q.getLong(5);
                        Integer version = q.getInt(6);
                        Integer sort = q.getInt(12);
                        String pid = q.getString(15);
                        String b_pid = q.getString(16);

                        jsonGenerator.writeObjectFieldStart(id);
                        jsonGenerator.writeStringField("n", notNull(name));
                        jsonGenerator.writeStringField("d", notNull(description));
                        // The amount goes through the two-decimal format before being written as a
                        // string.
                        jsonGenerator.writeStringField("s", notNull(df.format(summ)));
                        jsonGenerator.writeStringField("c", notNull(comment));
                        jsonGenerator.writeStringField("e_id", notNull(externalId));
                        jsonGenerator.writeStringField("v", notNull(version));
                        jsonGenerator.writeStringField("sort", notNull(sort));
                        jsonGenerator.writeStringField("pid", notNull(pid));
                        // b_pid carries the public id of the parent record, linking the item to it
                        // by public id rather than local id.
                        jsonGenerator.writeStringField("b_pid", notNull(b_pid));

                        jsonGenerator.writeEndObject();

                    }
                    jsonGenerator.writeEndObject();

                    q.close();
                }

                //Доходные статьи
                ids = null;

                if (!fullSynch) {
                    ids = buildListId(hashMapFromC, new String[]{"ADD_BUDGET_INCOME", "EDIT_BUDGET_INCOME"});
                }

                if (ids == null || (ids != null && !ids.trim().equals(""))) {

                    // Same layout and key names as BudgetCosts, read from the budgetincome table.
                    jsonGenerator.writeObjectFieldStart("BudgetIncome");
                    q = budget.selectExportListBudgetDetails("budgetincome", ids);

                    JSONObject curRec = new JSONObject();

                    while (q.moveToNext()) {

                        // разбираем поля записи
                        String id = q.getString(0);
                        String name = q.getString(1);
                        String description = q.getString(2);
                        double summ = q.getDouble(3);
                        String comment = q.getString(4); //comment
                        Long externalId = q.getLong(5);
                        Integer version = q.getInt(6);
                        Integer sort = q.getInt(12);
                        String pid = q.getString(15);
                        String b_pid = q.getString(16);

                        jsonGenerator.writeObjectFieldStart(id);
                        jsonGenerator.writeStringField("n", notNull(name));
                        jsonGenerator.writeStringField("d", notNull(description));
                        // Same two-decimal format as the cost items, for example 50 becomes
                        // "50.00".
                        jsonGenerator.writeStringField("s", notNull(df.format(summ)));
                        jsonGenerator.writeStringField("c", notNull(comment));
                        jsonGenerator.writeStringField("e_id", notNull(externalId));
                        jsonGenerator.writeStringField("v", notNull(version));
                        jsonGenerator.writeStringField("sort", notNull(sort));
                        jsonGenerator.writeStringField("pid", notNull(pid));
                        jsonGenerator.writeStringField("b_pid", notNull(b_pid));

                        jsonGenerator.writeEndObject();

                    }
                    jsonGenerator.writeEndObject();

                    q.close();
                }

                // Счета
                ids = null;

                if (!fullSynch) {
                    ids = buildListId(hashMapFromC, new String[]{"ADD_ACCOUNT", "EDIT_ACCOUNT"});
                }

                if (ids == null || (ids != null && !ids.trim().equals(""))) {

                    // Account rows are read by column name; the c_d key carries the account's
                    // default currency.
                    jsonGenerator.writeObjectFieldStart("Account");
                    q = account.selectExportListAccount(ids);

                    JSONObject curRec = new JSONObject();

                    while (q.moveToNext()) {

                        // разбираем поля записи
                        String id = q.getString(q.getColumnIndex("_id"));
                        String name = q.getString(q.getColumnIndex("name"));
                        String description = q.getString(q.getColumnIndex("description"));
                        String currencyDefault = q.getString(q.getColumnIndex("currencydefault"));
                        Long version = q.getLong(q.getColumnIndex("version"));
                        Integer sort = q.getInt(q.getColumnIndex("sort"));
                        Integer isClose = q.getInt(q.getColumnIndex("isclose"));
                        String icon = q.getString(q.getColumnIndex("icon"));
                        String pid = q.getString(q.getColumnIndex("publicid"));
                        // Each account object is named by its _id.
                        jsonGenerator.writeObjectFieldStart(id);
                        jsonGenerator.writeStringField("n", notNull(name));
                        jsonGenerator.writeStringField("d", notNull(description));
                        jsonGenerator.writeStringField("c_d", notNull(currencyDefault));
                        jsonGenerator.writeStringField("v", notNull(version));
                        jsonGenerator.writeStringField("s", notNull(sort));
                        jsonGenerator.writeStringField("i", notNull(icon));
                        // Follows the budget rule: only 1 is sent as "true".
                        jsonGenerator.writeStringField("is_c", (isClose == 1) ? "true" : "false");
                        jsonGenerator.writeStringField("pid", notNull(pid));
                        jsonGenerator.writeEndObject();

                    }
                    jsonGenerator.writeEndObject();

                    q.close();
                }


                //Транзакции

                ids = null;

                if (!fullSynch) {
                    ids = buildListId(hashMapFromC, new String[]{"ADD_COSTS", "EDIT_COSTS", "ADD_INCOME", "EDIT_INCOME", "ADD_CORRECTION"});
                }

                if (ids == null || (ids != null && !ids.trim().equals(""))) {

                    // Costs, incomes and corrections all go into this single section, matching the
                    // five type names used to build its id list.
                    jsonGenerator.writeObjectFieldStart("Transactions");
                    q = account.selectExportListTransactions(ids);

                    JSONObject curRec = new JSONObject();

                    while (q.moveToNext()) {

                        // разбираем поля записи
                        String id = q.getString(0);
                        String name = q.getString(1);
                        String description = q.getString(2);
                        String comment = q.getString(3); //comment
                        double summ = q.getDouble(4);
                        String dateTime = q.getString(5);
                        Long externalId = q.getLong(6);
                        Integer version = q.getInt(11);
                        // The group is sent twice, as the local id under g_id and as the public id
                        // under g_pid.
                        Long groupId = q.getLong(21);
                        Integer source = q.getInt(23);
                        String dtp = q.getString(27);
                        String pid = q.getString(28);
                        String a_pid = q.getString(29);
                        String u_b_pid = q.getString(30);
                        String b_c_pid = q.getString(31);
                        String b_i_pid = q.getString(32);
                        String g_pid = q.getString(33);
                        String tf_pid = q.getString(34);

                        jsonGenerator.writeObjectFieldStart(id);

                        // dtp and stp carry the dtp column and the source column (position 23).
                        jsonGenerator.writeStringField("dtp", notNull(dtp));
                        jsonGenerator.writeStringField("stp", notNull(source));

                        jsonGenerator.writeStringField("n", notNull(name));
                        jsonGenerator.writeStringField("d", notNull(description));
                        jsonGenerator.writeStringField("c", notNull(comment));

                        jsonGenerator.writeStringField("s", notNull(df.format(summ)));

                        jsonGenerator.writeStringField("dt", notNull(dateTime));

                        // The remaining pid fields link the transaction to its transfer, account,
                        // budget, cost item, income item and group by public id.
                        jsonGenerator.writeStringField("tf_pid", notNull(tf_pid));
                        jsonGenerator.writeStringField("g_id", notNull(groupId));

                        jsonGenerator.writeStringField("a_pid", notNull(a_pid));
                        jsonGenerator.writeStringField("g_pid", notNull(g_pid));
                        jsonGenerator.writeStringField("u_b_pid", notNull(u_b_pid));
                        jsonGenerator.writeStringField("b_c_pid", notNull(b_c_pid));
                        jsonGenerator.writeStringField("b_i_pid", notNull(b_i_pid));

                        jsonGenerator.writeStringField("pid", notNull(pid));
                        jsonGenerator.writeEndObject();
                    }
                    jsonGenerator.writeEndObject();

                    q.close();
                }

                //Перемещения
                ids = null;
                if (!fullSynch) {
                    ids = buildListId(hashMapFromC, new String[]{"ADD_TRANSFER", "EDIT_TRANSFER"});
                }

                if (ids == null || (ids != null && !ids.trim().equals(""))) {

                    // Transfer rows are read by position; columns 26 to 30 hold the public ids
                    // used as links.
                    jsonGenerator.writeObjectFieldStart("Transfer");
                    q = account.selectExportListTransfer(ids);

                    JSONObject curRec = new JSONObject();
                    while (q.moveToNext()) {
                        // разбираем поля записи
                        String id = q.getString(0);
                        String name = q.getString(1);
                        String description = q.getString(2);
                        String comment = q.getString(3);
                        double summ = q.getDouble(4);
                        String dateTime = q.getString(5);
                        Integer version = q.getInt(7);
                        String pid = q.getString(26);
                        String t_a_pid = q.getString(27);
                        String f_a_pid = q.getString(28);
                        String t_t_pid = q.getString(29);
                        String f_t_pid = q.getString(30);

                        jsonGenerator.writeObjectFieldStart(id);
                        jsonGenerator.writeStringField("n", notNull(name));
                        jsonGenerator.writeStringField("d", notNull(description));
                        jsonGenerator.writeStringField("c", notNull(comment));
                        jsonGenerator.writeStringField("s", notNull(df.format(summ)));
                        jsonGenerator.writeStringField("dt", notNull(dateTime));
                        jsonGenerator.writeStringField("v", notNull(version));
                        jsonGenerator.writeStringField("pid", notNull(pid));

                        //завязки
                        jsonGenerator.writeStringField("f_t_pid", notNull(f_t_pid));
                        jsonGenerator.writeStringField("t_t_pid", notNull(t_t_pid));

                        jsonGenerator.writeStringField("f_a_pid", notNull(f_a_pid));
                        jsonGenerator.writeStringField("t_a_pid", notNull(t_a_pid));

                        jsonGenerator.writeEndObject();
                    }
                    jsonGenerator.writeEndObject();

                    q.close();
                }

                // Шаблоны транзакции
                ids = null;

                if (!fullSynch) {
                    ids = buildListId(hashMapFromC, new String[]{"ADD_TEMPLATE", "EDIT_TEMPLATE"});
                }

                if (ids == null || (ids != null && !ids.trim().equals(""))) {

                    // Templates are read by position up to column 32.
                    jsonGenerator.writeObjectFieldStart("Template");
                    q = template.selectExportListTemplate(ids);

                    JSONObject curRec = new JSONObject();

                    while (q.moveToNext()) {

                        // разбираем поля записи
                        String id = q.getString(0);
                        String name = q.getString(1);
                        String description = q.getString(2);
                        String comment = q.getString(3); //comment
                        String code = q.getString(4);
                        double summ = q.getDouble(5);
                        Long externalId = q.getLong(6);
                        Integer version = q.getInt(7);
                        String dtp = q.getString(22);
                        Integer source = q.getInt(23);
                        Integer sort = q.getInt(24);

                        String pid = q.getString(25);
                        String a_pid = q.getString(26);
                        String t_a_pid = q.getString(27);
                        String f_a_pid = q.getString(28);
                        String u_b_pid = q.getString(29);
                        String b_c_pid = q.getString(30);
                        String b_i_pid = q.getString(31);
                        String g_pid = q.getString(32);

                        jsonGenerator.writeObjectFieldStart(id);

                        // The keys shift in this section: the name goes under n_t, the description
                        // under n, the comment under d and the code under c, unlike the
                        // transaction section.
                        jsonGenerator.writeStringField("n_t", notNull(name));

                        jsonGenerator.writeStringField("dtp", notNull(dtp));
                        jsonGenerator.writeStringField("stp", notNull(source));


                        jsonGenerator.writeStringField("n", notNull(description));
                        jsonGenerator.writeStringField("d", notNull(comment));

                        jsonGenerator.writeStringField("c", notNull(code));

                        jsonGenerator.writeStringField("s", notNull(df.format(summ)));

                        jsonGenerator.writeStringField("v", notNull(version));
                        // e_id carries the external id read from column 6.
                        jsonGenerator.writeStringField("e_id", notNull(externalId));

                        jsonGenerator.writeStringField("pid", notNull(pid));
                        jsonGenerator.writeStringField("sort", notNull(sort));

                        // The same link keys as transactions, plus t_a_pid and f_a_pid for
                        // transfer-style templates.
                        jsonGenerator.writeStringField("a_pid", notNull(a_pid));
                        jsonGenerator.writeStringField("t_a_pid", notNull(t_a_pid));
                        jsonGenerator.writeStringField("f_a_pid", notNull(f_a_pid));
                        jsonGenerator.writeStringField("u_b_pid", notNull(u_b_pid));
                        jsonGenerator.writeStringField("b_c_pid", notNull(b_c_pid));
                        jsonGenerator.writeStringField("b_i_pid", notNull(b_i_pid));
                        jsonGenerator.writeStringField("g_pid", notNull(g_pid));


                        jsonGenerator.writeEndObject();
                    }
                    jsonGenerator.writeEndObject();

                    q.close();
                }

                // удаленные записи
                if (!deleteAll) {
                    // Written only when deleteAll is false, so the two kinds of deletion never
                    // appear in the same file.
                    jsonGenerator.writeObjectFieldStart("Delete");

                    // The flag asks for pending rows only, so an incremental sync sends only the
                    // deletes not yet confirmed and a full sync sends all of them.
                    q = account.selectDispatchersynchDelete(!fullSynch);

                    JSONObject curRec = new JSONObject();

                    // Delete entries have no key of their own here, so they are named by a running
                    // counter: "0", "1", "2" and so on.
                    int i = 0;
                    while (q.moveToNext()) {

                        // разбираем поля записи

                        String nametable = q.getString(q.getColumnIndex("nametable"));
                        String typesynch = q.getString(q.getColumnIndex("typesynch"));
                        String publicid = q.getString(q.getColumnIndex("publicid"));

                        // Each entry gives the table name, the sync type and the public id of the
                        // removed record.
                        jsonGenerator.writeObjectFieldStart(String.valueOf(i));
                        jsonGenerator.writeStringField("n_t", notNull(nametable));
                        jsonGenerator.writeStringField("t_s", notNull(typesynch));
                        jsonGenerator.writeStringField("pid", notNull(publicid));
                        i++;
                        jsonGenerator.writeEndObject();

                    }
                    jsonGenerator.writeEndObject();
                    q.close();
                }

                // Always written, even as an empty object when neither settings key was queued.
                jsonGenerator.writeObjectFieldStart("Settings"); // тег для системных данных

                //Глобальные настройки
                String currency;

                // The default currency is sent only when its change was queued; if the preference
                // is unset, "RUR" is used.
                if (hashMapFromC.containsKey("EDIT_DEFAULT_CURRENCY")) {
                    currency = prefs.getString(context.getString(R.string.pr_currencies_default), "RUR");
                    jsonGenerator.writeStringField("CURRENCY_DEFAULT", currency);
                    countRes++;
                    sendPercent();
                }

                //Счет по умолчанию
                if (hashMapFromC.containsKey("EDIT_DEFAULT_ACCOUNT")) {
                    // Счет по умолчанию
                    String sa;
                    // An unset default account reads as "-1"; a value that is not numeric makes
                    // parseLong throw, and the catch block below handles that.
                    sa = prefs.getString(context.getString(R.string.pr_account_default), "-1"); // по умолчанию не задан счет -1
                    q = account.selectOneField(Long.parseLong(sa));
                    // A null cursor skips the field but still advances progress.
                    if (q != null) {
                        int idx;
                        idx = q.getColumnIndex("publicid");
                        String publicId = q.getString(idx);
                        // ACCOUNT_DEFAULT is written only when the account's publicid is not null.
                        if (publicId != null)
                            jsonGenerator.writeStringField("ACCOUNT_DEFAULT", String.valueOf(publicId));
                        q.close();
                    }
                    // Counted whether or not a value was written, so progress matches the number
                    // of queued settings types.
                    countRes++;
                    sendPercent();
                }

                jsonGenerator.writeEndObject(); // закрываем тэг общих данных


                // информация о телефоне - идентификатор устройства
                String mPhoneNumber = prefs.getString(context.getString(R.string.pr_device_id), "");
                Log.d(TAG, "mPhoneNumber = " + mPhoneNumber);

                // Device details are always sent, in both sync modes.
                jsonGenerator.writeObjectFieldStart("InfoAboutPhone"); // тег для системных данных
                jsonGenerator.writeStringField("deviceId", mPhoneNumber);
                jsonGenerator.writeStringField("name", Build.MANUFACTURER);
                jsonGenerator.writeStringField("model", Build.MODEL);
                jsonGenerator.writeStringField("systemName", "Android");
                jsonGenerator.writeStringField("systemVersion", Build.VERSION.RELEASE);


                // "true" only when BillingController reports the named purchase for this context.
                jsonGenerator.writeStringField("Purchased", (BillingController.isOnlyPurchased(context, "buy_budget_no_ads_family_budget")) ? "true" : "false");

                jsonGenerator.writeEndObject(); // закрываем тэг

                // Closes the root object opened at the start of the inner try.
                jsonGenerator.writeEndObject(); // заканчиваем
                // Closing the generator flushes buffered output to the file. On the exception path
                // it is closed without ending open objects, so the file may be truncated.
                jsonGenerator.close();
            } catch (Exception e) {
                // The error and stack trace are logged only when the exception has a message.
                if (e.getMessage() != null) {
                    Log.e("-=zalbezo=-", e.getMessage());
                    e.printStackTrace();
                }
                // With this feature on, Jackson's close would append the missing end markers and
                // make partial output look like complete JSON; turning it off keeps the file as
                // far as it was written.
                jsonGenerator.disable(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT);
                jsonGenerator.close();
            }
        } catch (IOException e) {
            // Reached when the output stream cannot be opened or when a close fails; the error is
            // only printed and outFile is still returned.
            e.printStackTrace();
        }

        // May be null only if the path could not be built; otherwise the caller gets the file
        // whatever the outcome.
        return outFile;
    }

    /**
     * Called after each counted type and settings key, on the thread running generateJson; the
     * body is empty, so progress has no visible effect unless it is overridden.
     */
    public void sendPercent() {
    }
}
