/*
 * Checks the dispatchersynch queue. Each add, edit or delete of accounts, groups, costs, income,
 * corrections and transfers leaves a row of type, table, local id and public id. pending() reads
 * the unfinished rows back in queue order. upload() builds the upload file with DataToJsonV4,
 * parses it and deletes it, so tests can look into its Transactions, Transfer, Account, Group and
 * Delete sections. Passing public ids back to ParseJsonV4 as save_ok marks those rows finished.
 * addAccount and addCosts queue their ADD rows through SynchDb themselves, while the queued rows
 * asserted for groups, transfer legs, edits and deletes come from the data classes.
 */
package org.zalbezo.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalbezo.android.Screens.pid;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;

/**
 * The dispatchersynch queue that SyncService4 uploads: the rows the data classes and the dialogs
 * queue, the JSON that DataToJsonV4 builds from them, and the server's save_ok closing them.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatcherQueueTest {

    /**
     * Supplies the App whose database holds both the records and the queue.
     */
    @Rule
    public final FreshDb db = new FreshDb();

    private App app;
    private Account account;
    private Costs costs;
    private Income income;
    private Group group;
    private SynchDb synchDb;
    private Date date;

    @Before
    public void setUp() {
        app = db.app();
        account = new Account(app);
        costs = new Costs(app);
        income = new Income(app);
        group = new Group(app);
        synchDb = new SynchDb(app, app.getDb());
        // One hour before now, the date of every transaction and transfer the tests add.
        date = new Date(System.currentTimeMillis() - 60 * 60 * 1000);
        // Sync is on by default here, so each queued change also starts SyncService4; the sync-off
        // test turns it off again.
        syncOn(true);
    }

    @Test
    public void addsAreQueuedAndUploaded() throws Exception {
        long cash = addAccount("Cash");
        long card = addAccount("Card");
        long food = group.addCostsParentId("Food", -1);
        long bread = addCosts("Bread", cash, food, "12.5");
        String transferPid = pid();
        long transfer = account.addTransfer("ATM", "", card, cash, Currency.RUR, new BigDecimal("100"), date, transferPid);
        // addTransfer queues its two legs but no transfer row, so the ADD_TRANSFER row is queued
        // here, as the caller must.
        synchDb.addToDispatcherPublic("ADD_TRANSFER", "transfer", transfer, transferPid);
        Cursor t = account.selectOneTransfer(transfer);
        // The transfer row links to its two leg transactions, whose ids appear in the queue and in
        // the upload.
        long legFrom = t.getLong(t.getColumnIndex("from_transaction_id"));
        long legTo = t.getLong(t.getColumnIndex("to_transaction_id"));
        t.close();

        // The from leg is queued as ADD_COSTS and the to leg as ADD_INCOME, both before the
        // transfer row added by hand.
        assertEquals(Arrays.asList(
                "ADD_ACCOUNT account " + cash + " " + pidOf("account", cash),
                "ADD_ACCOUNT account " + card + " " + pidOf("account", card),
                "ADD_GROUP_COSTS grouptab " + food + " " + pidOf("grouptab", food),
                "ADD_COSTS transactiontab " + bread + " " + pidOf("transactiontab", bread),
                "ADD_COSTS transactiontab " + legFrom + " " + pidOf("transactiontab", legFrom),
                "ADD_INCOME transactiontab " + legTo + " " + pidOf("transactiontab", legTo),
                "ADD_TRANSFER transfer " + transfer + " " + transferPid), pending());
        // With sync on, a change starts the sync service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService4.class.getName(), started.getComponent().getClassName());

        // false asks for an incremental upload built from the unfinished queue rows.
        JSONObject upload = upload(false);
        JSONObject row = upload.getJSONObject("Transactions").getJSONObject(String.valueOf(bread));
        assertEquals("Costs", row.getString("dtp"));
        assertEquals("-1", row.getString("stp"));
        // Sums are written with two decimals, so 12.5 goes out as "12.50".
        assertEquals("12.50", row.getString("s"));
        assertEquals(pidOf("transactiontab", bread), row.getString("pid"));
        assertEquals(pidOf("account", cash), row.getString("a_pid"));
        assertEquals(pidOf("grouptab", food), row.getString("g_pid"));
        // Transactions holds Bread and both transfer legs, 3 rows keyed by local id.
        assertEquals(3, upload.getJSONObject("Transactions").length());
        // The transfer points at accounts and legs by public id: the f_ keys hold Card and the
        // from leg, the t_ keys hold Cash and the to leg.
        JSONObject tr = upload.getJSONObject("Transfer").getJSONObject(String.valueOf(transfer));
        assertEquals(transferPid, tr.getString("pid"));
        assertEquals(pidOf("account", card), tr.getString("f_a_pid"));
        assertEquals(pidOf("account", cash), tr.getString("t_a_pid"));
        assertEquals(pidOf("transactiontab", legFrom), tr.getString("f_t_pid"));
        assertEquals(pidOf("transactiontab", legTo), tr.getString("t_t_pid"));
        assertEquals(2, upload.getJSONObject("Account").length());
        // The group is found by pid through withPid, and its d_t marks it as a costs group.
        assertEquals("GroupCosts", withPid(upload.getJSONObject("Group"), pidOf("grouptab", food)).getString("d_t"));
    }

    @Test
    public void editsAndDeletesAreQueuedAndUploaded() throws Exception {
        long cash = addAccount("Cash");
        long card = addAccount("Card");
        long food = group.addCostsParentId("Food", -1);
        long bread = addCosts("Bread", cash, food, "3");
        long transfer = account.addTransfer("ATM", "", card, cash, Currency.RUR, BigDecimal.TEN, date, pid());
        long salary = income.add("Salary", "", cash, Currency.RUR, BigDecimal.TEN, date, -1, -1L, -1L, pid());
        long correction = account.addCorrection(cash, Currency.RUR, new BigDecimal("500"), pid());
        String breadPid = pidOf("transactiontab", bread), transferPid = pidOf("transfer", transfer),
                salaryPid = pidOf("transactiontab", salary), correctionPid = pidOf("transactiontab", correction),
                foodPid = pidOf("grouptab", food), cardPid = pidOf("account", card);
        // Every row queued so far is marked finished, so pending() then shows only the changes
        // below.
        closeQueue();

        group.edit(food, "Groceries", -1);
        account.edit(cash, "Wallet", "", "RUR", false, "", "", false, "EMPTY");
        costs.delete(bread);
        income.delete(salary);
        account.deleteCorrection(correction);
        account.deleteTransfer(transfer);
        group.delete(food);
        account.delete(card);

        // Edits keep the row's local id, while each delete stores table_id -1 and names the record
        // only by its public id.
        assertEquals(Arrays.asList(
                "EDIT_GROUP_COSTS grouptab " + food + " " + foodPid,
                "EDIT_ACCOUNT account " + cash + " " + pidOf("account", cash),
                "DELETE_COSTS transactiontab -1 " + breadPid,
                "DELETE_INCOME transactiontab -1 " + salaryPid,
                "DELETE_CORRECTION transactiontab -1 " + correctionPid,
                "DELETE_TRANSFER transfer -1 " + transferPid,
                "DELETE_GROUP_COSTS grouptab -1 " + foodPid,
                "DELETE_ACCOUNT account -1 " + cardPid), pending());

        JSONObject upload = upload(false);
        assertEquals("Wallet", upload.getJSONObject("Account").getJSONObject(String.valueOf(cash)).getString("n"));
        JSONObject deletes = upload.getJSONObject("Delete");
        // Six of the eight rows are deletes; the Delete section keys them "0" to "5" in queue
        // order, with their type in t_s.
        assertEquals(6, deletes.length());
        assertEquals("DELETE_COSTS", deletes.getJSONObject("0").getString("t_s"));
        assertEquals(breadPid, deletes.getJSONObject("0").getString("pid"));
        assertEquals("DELETE_ACCOUNT", deletes.getJSONObject("5").getString("t_s"));
        assertEquals(cardPid, deletes.getJSONObject("5").getString("pid"));
    }

    @Test
    public void syncOffStillQueuesButStartsNoSync() {
        // Turned off before any change, so no queued row can start a service.
        syncOn(false);
        long cash = addAccount("Cash");
        long bread = addCosts("Bread", cash, -1, "3");
        String breadPid = pidOf("transactiontab", bread);
        closeQueue();

        costs.delete(bread);

        assertEquals(Arrays.asList("DELETE_COSTS transactiontab -1 " + breadPid), pending());
        // The rows are still queued, but no service was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void changesConfirmedByTheSiteAreNotSentAgain() throws Exception {
        long cash = addAccount("Cash");
        long bread = addCosts("Bread", cash, -1, "3");
        addCosts("Milk", cash, -1, "4");
        costs.delete(bread);

        // Bread was added and deleted before this first upload, which carries its delete.
        JSONObject first = upload(false);
        assertEquals(1, first.getJSONObject("Delete").length());
        // The site answers with every public id it stored, as "save_ok".
        new ParseJsonV4(new JSONObject().put("save_ok", new JSONArray(pids(first))).toString(), app, false, "user").parse();

        // Every row that save_ok named is now finished.
        assertTrue(pending().isEmpty());
        JSONObject next = upload(false);
        // With nothing changed since, the incremental upload has no Transactions or Account
        // section and an empty Delete section.
        assertFalse(next.has("Transactions"));
        assertFalse(next.has("Account"));
        assertEquals(0, next.getJSONObject("Delete").length());
        // A full sync sends everything again, the deletes included.
        JSONObject full = upload(true);
        // A full upload sends Milk again (Bread is gone) and repeats Bread's delete.
        assertEquals(1, full.getJSONObject("Transactions").length());
        assertEquals(1, full.getJSONObject("Delete").length());
    }

    /** A change made while an upload is on its way stays queued when the site confirms it. */
    @Test
    public void aChangeMadeDuringAnUploadStaysQueued() throws Exception {
        long cash = addAccount("Cash");
        JSONObject first = upload(false);
        // Tea is queued after the first upload was built, so its pid is not in save_ok and its row
        // stays unfinished.
        long tea = addCosts("Tea", cash, -1, "5");
        new ParseJsonV4(new JSONObject().put("save_ok", new JSONArray(pids(first))).toString(), app, false, "user").parse();
        assertEquals(1, pending().size());
        assertTrue(pending().get(0).startsWith("ADD_COSTS transactiontab " + tea + " "));
    }

    /**
     * As AccountEditFragment adds an account and queues it.
     */
    private long addAccount(String name) {
        String pid = pid();
        long id = account.add(name, "", "RUR", false, "", "", false, "EMPTY", pid);
        // The dialog queues the account itself with the same public id it stored.
        synchDb.addToDispatcherPublic("ADD_ACCOUNT", "account", id, pid);
        return id;
    }

    /**
     * As TransactionEditFragment adds costs and queues them.
     */
    private long addCosts(String name, long accountId, long groupId, String sum) {
        String pid = pid();
        long id = costs.add(name, "", accountId, Currency.RUR, new BigDecimal(sum), date, groupId, -1L, -1L, pid);
        synchDb.addToDispatcherPublic("ADD_COSTS", "transactiontab", id, pid);
        return id;
    }

    private void syncOn(boolean on) {
        // commit writes the value before the next change reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pr_is_sync", on).commit();
    }

    /**
     * Unsent queue rows as "type table table_id publicid", in queue order.
     */
    private List<String> pending() {
        List<String> rows = new ArrayList<String>();
        // finished=0 marks rows not yet confirmed; ordering by _id gives queue order.
        Cursor c = app.getDb().rawQuery("select typesynch, nametable, table_id, publicid from dispatchersynch where finished=0 order by _id", null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getLong(2) + " " + c.getString(3));
        }
        c.close();
        return rows;
    }

    private void closeQueue() {
        // Marks the whole queue finished without any upload.
        app.getDb().execSQL("update dispatchersynch set finished=1");
    }

    private String pidOf(String table, long id) {
        // The table name is joined into the SQL; only the fixed table names in this class are
        // passed.
        Cursor c = app.getDb().rawQuery("select publicid from " + table + " where _id=?", new String[]{String.valueOf(id)});
        c.moveToNext();
        String pid = c.getString(0);
        c.close();
        return pid;
    }

    private JSONObject upload(boolean full) throws Exception {
        File file = new DataToJsonV4(app, full, false).generateJson();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The file is removed once read, leaving nothing behind between uploads.
        file.delete();
        return json;
    }

    private static JSONObject withPid(JSONObject section, String pid) throws Exception {
        for (Iterator<String> keys = section.keys(); keys.hasNext(); ) {
            JSONObject row = section.getJSONObject(keys.next());
            // Returns the first row whose pid matches, or null when none does.
            if (pid.equals(row.getString("pid"))) return row;
        }
        return null;
    }

    /**
     * Every "pid" of the upload's record sections.
     */
    private static List<String> pids(JSONObject upload) throws Exception {
        List<String> pids = new ArrayList<String>();
        for (Iterator<String> sections = upload.keys(); sections.hasNext(); ) {
            JSONObject section = upload.getJSONObject(sections.next());
            for (Iterator<String> keys = section.keys(); keys.hasNext(); ) {
                // Values that are not objects, or objects without a pid, add nothing; a top-level
                // value that is not an object would make getJSONObject throw.
                Object row = section.get(keys.next());
                if (row instanceof JSONObject && ((JSONObject) row).has("pid")) pids.add(((JSONObject) row).getString("pid"));
            }
        }
        return pids;
    }
}
