/*
 * Runs SyncService4 against a SyncServer on a local port and checks what reaches the server and
 * what comes back. setUp starts the server with the user ann and points the sync preferences at
 * it; tearDown stops it. Tests drive the screens through the Screens helpers and enterData, then
 * call sync(). sync() runs the last SyncService4 the app asked for and waits until App.isRunSync
 * turns false. switchInstall swaps the database file and device id, so one test can play two
 * installs sharing one login.
 */
package org.zalbezo.android.sync;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.R;
import org.zalbezo.android.Screens;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.preference.PreferencesActivity;
import org.zalbezo.android.sqlite.DataSQLHelper;
import org.zalbezo.android.syncserver.SyncServer;

/**
 * Sync with the site through the stand-in server on this machine: SyncService4 sends what the
 * screens change and brings in what other installs sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    // Accounts in the transaction dialog: the newest first (ONLY when there is one).
    private static final int CARD = 0, CASH = 1, ONLY = 0;

    /**
     * Supplies the App and the database that switchInstall renames.
     */
    @Rule
    public final FreshDb db = new FreshDb();

    /**
     * Replaced in the full-sync test, so tearDown stops whichever server is current.
     */
    private SyncServer server;
    private App app;
    /**
     * Per install name, its device id and update_uuid_v4 flag as strings, saved when switchInstall
     * leaves that install.
     */
    private final Map<String, String[]> installs = new HashMap<String, String[]>();

    @Before
    public void setUp() throws Exception {
        // Built with port 0, and the URL below takes its port from getPort.
        server = new SyncServer(0);
        server.addUser("ann", "secret");
        server.start();
        app = db.app();
        // commit writes sync on, login, password and URL before any screen reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pr_is_sync", true).putString("pr_sync_login", "ann")
                .putString("pr_sync_password", "secret")
                .putString("pr_sync_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Accounts, a group, costs, income, a transfer and a template made on the screens reach the
     * site; the costs list then marks them saved on the site. An edit and a delete follow.
     */
    @Test
    public void changesOnTheScreensReachTheSiteAndShowAsSaved() throws Exception {
        ZalbezoActivity a = Screens.start();
        enterData(a);
        View costs = Screens.page(a, a.getCostsFragment());
        View income = Screens.page(a, a.getIncomeFragmentTag());
        ListView list = (ListView) costs.findViewById(R.id.costs_list);
        assertEquals(asList("ATM", "Bread"), Screens.column(list, R.id.costs_name));
        // Before any sync, both rows show the save-to-site icon.
        assertEquals(asList(R.drawable.ico_bd_save_to_site, R.drawable.ico_bd_save_to_site), icons(list));

        sync();

        // Two accounts, one group, five transactions, one transfer and one template reach ann's
        // data.
        assertEquals(2, server.count("ann", "account"));
        assertEquals(1, server.count("ann", "group"));
        // Bread, Salary, the two legs of the transfer and the start balance of Cash.
        assertEquals(5, server.count("ann", "transaction"));
        assertEquals(1, server.count("ann", "transfer"));
        assertEquals(1, server.count("ann", "template"));
        assertEquals("Food", server.getRecord("ann", "group", pid("grouptab", "Food")).get("n"));
        assertEquals("250.00", server.getRecord("ann", "transaction", pid("transactiontab", "Bread")).get("s"));
        // After the sync, both rows switch to the saved-in-site icon and no queue row is left
        // unfinished.
        assertEquals(asList(R.drawable.ico_bd_saved_in_site, R.drawable.ico_bd_saved_in_site), icons(list));
        assertEquals(0, count("select count(*) from dispatchersynch where finished=0"));

        // Add Milk, edit Bread, delete Salary; the next sync (the main menu's) sends them.
        addTransaction(a, costs, R.id.costs_add_button_bar, "costsEditFragment", "40", "Milk", CASH);
        Screens.click(Screens.dialog(a, "costsEditFragment").findViewById(R.id.costs_edit_button));
        assertEquals(asList("Milk", "ATM", "Bread"), Screens.column(list, R.id.costs_name));
        // Milk pushes Bread one row down, so Bread is tapped at 3 here against 2 in enterData;
        // quick action 0 opens its editor.
        Screens.tapRow(list, 3);
        Screens.quickAction(0);
        View d = Screens.dialog(a, "costsEditFragment");
        Screens.type(d.findViewById(R.id.costs_edit_sum), "200");
        Screens.click(d.findViewById(R.id.costs_edit_button));
        ListView incomeList = (ListView) income.findViewById(R.id.income_list);
        assertEquals(asList("ATM", "Salary"), Screens.column(incomeList, R.id.costs_name));
        // Read before the delete, since pid() finds the row by name.
        String salary = pid("transactiontab", "Salary");
        Screens.tapRow(incomeList, 2);
        // Quick action 2 deletes after the confirmation that yes accepts.
        Screens.quickAction(2);
        Screens.yes();
        // The menu's sync asks for the service that sync() below picks up.
        shadowOf(a).clickMenuItem(R.id.menu_sync);

        sync();

        assertEquals("40.00", server.getRecord("ann", "transaction", pid("transactiontab", "Milk")).get("s"));
        assertEquals("200.00", server.getRecord("ann", "transaction", pid("transactiontab", "Bread")).get("s"));
        // Salary is gone on the server and recorded as its one delete.
        assertNull(server.getRecord("ann", "transaction", salary));
        assertEquals(1, server.count("ann", "delete"));
        assertEquals(asList(R.drawable.ico_bd_saved_in_site, R.drawable.ico_bd_saved_in_site,
                R.drawable.ico_bd_saved_in_site), icons(list));
    }

    /**
     * A second install with the same login gets everything at its first sync, with the same
     * balances; an edit and a delete made there reach the first install at its next sync.
     */
    @Test
    public void aSecondInstallGetsItAllAndItsChangesComeBack() throws Exception {
        ActivityController<ZalbezoActivity> installA = open();
        ZalbezoActivity a = installA.get();
        enterData(a);
        sync();
        assertEquals(asList("Card", "Cash"), accounts(a));
        List<String> balances = balances(a);
        // Card 500 - 100 = 400, Cash 1000 - 250 + 100 = 850.
        assertEquals(asList("400.00 р.\n", "850.00 р.\n"), balances);

        installA.destroy();
        // B has no database file and gets a new device id.
        switchInstall("A", "B");
        ActivityController<ZalbezoActivity> installB = open();
        ZalbezoActivity b = installB.get();
        // A new install shows no accounts until its first sync.
        assertEquals(asList(), accounts(b));
        shadowOf(b).clickMenuItem(R.id.menu_sync);
        sync();
        assertEquals(asList("Card", "Cash"), accounts(b));
        // The balances computed from the downloaded data match A's.
        assertEquals(balances, balances(b));
        ListView costs = (ListView) Screens.page(b, b.getCostsFragment()).findViewById(R.id.costs_list);
        assertEquals(asList("ATM", "Bread"), Screens.column(costs, R.id.costs_name));
        assertEquals(asList("Food"), names("grouptab where dtype='Costs'"));
        assertEquals(asList("Bread"), names("templatetab"));

        Screens.tapRow(costs, 2);
        Screens.quickAction(0);
        View d = Screens.dialog(b, "costsEditFragment");
        Screens.type(d.findViewById(R.id.costs_edit_sum), "200");
        Screens.click(d.findViewById(R.id.costs_edit_button));
        ListView income = (ListView) Screens.page(b, b.getIncomeFragmentTag()).findViewById(R.id.income_list);
        // Row 2 of the income list is Salary, after ATM's leg in row 1; quick action 2 deletes it.
        Screens.tapRow(income, 2);
        Screens.quickAction(2);
        Screens.yes();
        sync();

        installB.destroy();
        switchInstall("B", "A");
        // A starts again on its own database, brought back by switchInstall.
        a = Screens.start();
        shadowOf(a).clickMenuItem(R.id.menu_sync);
        sync();
        // After B's edit and delete: Card 0 - 100 = -100, Cash 1000 - 200 + 100 = 900.
        assertEquals(asList("-100.00 р.\n", "900.00 р.\n"), balances(a));
        costs = (ListView) Screens.page(a, a.getCostsFragment()).findViewById(R.id.costs_list);
        assertEquals(asList("100.00 р.", "200.00 р."), Screens.column(costs, R.id.costs_sum));
        assertEquals(asList("ATM"), Screens.column((ListView) Screens.page(a, a.getIncomeFragmentTag())
                .findViewById(R.id.income_list), R.id.costs_name));
    }

    /**
     * A full sync from Preferences sends everything again, e.g. to a new, empty site; restoring
     * a backup with "delete on site" empties the site and sends the restored data.
     */
    @Test
    public void fullSyncFromPreferencesAndRestoreThatReplacesTheSiteData() throws Exception {
        // The backup needs write access to external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ZalbezoActivity a = Screens.start();
        enterData(a);
        sync();
        // The backup is taken before Milk, which the restore below relies on.
        shadowOf(a).clickMenuItem(R.id.menu_backup);
        Screens.finishBackupThreads();
        View costs = Screens.page(a, a.getCostsFragment());
        addTransaction(a, costs, R.id.costs_add_button_bar, "costsEditFragment", "40", "Milk", CASH);
        Screens.click(Screens.dialog(a, "costsEditFragment").findViewById(R.id.costs_edit_button));
        String milk = pid("transactiontab", "Milk");
        sync();
        // Six transactions: the five from enterData and Milk.
        assertEquals(6, server.count("ann", "transaction"));

        // A new, empty server for the same user on another port, and the URL follows it.
        server.stop();
        server = new SyncServer(0);
        server.addUser("ann", "secret");
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pr_sync_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        shadowOf(a).clickMenuItem(R.id.menu_sync);
        sync();
        // The queue is already empty, so a plain sync sends nothing to the new server.
        assertEquals(0, server.count("ann", "transaction"));
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The full-sync preference makes the next sync send everything, giving the same counts as
        // on the old server.
        Screens.tapPreference(preferences, app.getString(R.string.pr_sync_button_full_synch));
        sync();
        assertEquals(2, server.count("ann", "account"));
        assertEquals(1, server.count("ann", "group"));
        assertEquals(6, server.count("ann", "transaction"));
        assertEquals(1, server.count("ann", "transfer"));
        assertEquals(1, server.count("ann", "template"));

        // Restore the backup (made before Milk); "yes" replaces the site's data too.
        shadowOf(a).clickMenuItem(R.id.menu_restore);
        // Row 0 of the restore list picks the file the backup above wrote.
        ListView files = ShadowAlertDialog.getLatestAlertDialog().getListView();
        files.performItemClick(null, 0, 0);
        Screens.idle();
        // Yes asks for the site's data to be deleted and replaced by the restored data.
        Screens.yes();
        Screens.finishBackupThreads();
        sync();
        assertEquals(asList("ATM", "Bread"), names("transactiontab where dtype='Costs'"));
        // Back to five transactions, Milk gone both locally and on the site, Bread still at 250.
        assertEquals(5, server.count("ann", "transaction"));
        assertNull(server.getRecord("ann", "transaction", milk));
        assertEquals("250.00", server.getRecord("ann", "transaction", pid("transactiontab", "Bread")).get("s"));
        assertEquals(2, server.count("ann", "account"));
    }

    /**
     * A wrong password: the code's login-failed message, and nothing is lost: the changes made
     * meanwhile (a cost, the default currency) stay queued and go with the next sync.
     */
    @Test
    public void aWrongPasswordShowsLoginFailedAndKeepsTheChanges() throws Exception {
        ZalbezoActivity a = Screens.start();
        addAccount(a, "Cash", "1000");
        sync();
        // A wrong password set after the first sync; the cost and setting below are made with it
        // in place.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pr_sync_password", "secrte").commit();
        View costs = Screens.page(a, a.getCostsFragment());
        addTransaction(a, costs, R.id.costs_add_button_bar, "costsEditFragment", "250", "Bread", ONLY);
        Screens.click(Screens.dialog(a, "costsEditFragment").findViewById(R.id.costs_edit_button));
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // A new default currency is queued as a setting to send with the next sync.
        Screens.choosePreference(preferences, app.getString(R.string.pr_currencies_default), "USD");

        sync();

        // The failure is reported by starting VersionAlertDialog, which shows the login-failed
        // toast once built.
        Intent message = shadowOf(app).getNextStartedActivity();
        assertEquals(VersionAlertDialog.class.getName(), message.getComponent().getClassName());
        Robolectric.buildActivity(VersionAlertDialog.class, message).setup();
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(server.getRecord("ann", "transaction", pid("transactiontab", "Bread")));
        // Neither the cost nor the setting reached the server, and Bread keeps the save-to-site
        // icon.
        assertEquals(0, server.count("ann", "setting"));
        ListView list = (ListView) costs.findViewById(R.id.costs_list);
        assertEquals(asList("Bread"), Screens.column(list, R.id.costs_name));
        assertEquals(asList(R.drawable.ico_bd_save_to_site), icons(list));

        // With the right password, the next sync sends both waiting changes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pr_sync_password", "secret").commit();
        shadowOf(a).clickMenuItem(R.id.menu_sync);
        sync();
        assertEquals("250.00", server.getRecord("ann", "transaction", pid("transactiontab", "Bread")).get("s"));
        // The default currency is stored on the site under the CURRENCY_DEFAULT key.
        assertEquals("USD", server.getRecord("ann", "setting", "CURRENCY_DEFAULT").get("value"));
        assertEquals(asList(R.drawable.ico_bd_saved_in_site), icons(list));
    }

    /**
     * A sync started before the login is set does nothing, and does not keep the next one from
     * running.
     */
    @Test
    public void aSyncWithoutLoginDoesNotBlockTheNextOne() throws Exception {
        // An empty login makes this sync send nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pr_sync_login", "").commit();
        ZalbezoActivity a = Screens.start();
        addAccount(a, "Cash", "1000");
        sync();
        assertEquals(0, server.count("ann", "account"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pr_sync_login", "ann").commit();
        // Once the login is back, a sync from the menu runs and sends the account.
        shadowOf(a).clickMenuItem(R.id.menu_sync);
        sync();
        assertEquals(1, server.count("ann", "account"));
    }

    /** With "Wi-Fi only" set, a sync without a Wi-Fi connection sends nothing. */
    @Test
    public void wifiOnlySendsNothingWithoutWifi() throws Exception {
        // Turns on the pr_sync_wifi preference; the test expects no Wi-Fi connection here, so
        // nothing is sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pr_sync_wifi", true).commit();
        ZalbezoActivity a = Screens.start();
        addAccount(a, "Cash", "1000");
        sync();
        assertEquals(0, server.count("ann", "account"));
    }

    /**
     * The sync log lists what was sent, newest first, each marked saved on the site; tapping an
     * entry opens that record's editor.
     */
    @Test
    public void theSyncLogListsWhatWasSentAndOpensTheEditor() throws Exception {
        ZalbezoActivity a = Screens.start();
        addAccount(a, "Cash", "0");
        View costs = Screens.page(a, a.getCostsFragment());
        addTransaction(a, costs, R.id.costs_add_button_bar, "costsEditFragment", "250", "Bread", ONLY);
        Screens.click(Screens.dialog(a, "costsEditFragment").findViewById(R.id.costs_edit_button));
        sync();

        shadowOf(a).clickMenuItem(R.id.menu_log_sync);
        LogSyncActivity log = Robolectric.buildActivity(LogSyncActivity.class, shadowOf(a).getNextStartedActivity())
                .setup().get();
        ListView entries = (ListView) log.findViewById(R.id.list_log_synch);
        // Newest first: the cost, then the account it was booked on.
        assertEquals(asList("ADD_COSTS", "ADD_ACCOUNT"), Screens.column(entries, R.id.type_log_synch));
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            ImageView icon = (ImageView) entries.getAdapter().getView(i, null, entries).findViewById(R.id.ico_site);
            // Every entry carries the saved-in-site icon after the sync.
            assertEquals(R.drawable.ico_bd_saved_in_site, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        Screens.tapRow(entries, 0);
        View editor = Screens.dialog(log, "costsEditFragment");
        assertEquals("Bread", ((TextView) editor.findViewById(R.id.costs_edit_name)).getText().toString());
        // The editor shows the sum as typed, 250, without decimals.
        assertEquals("250", ((TextView) editor.findViewById(R.id.costs_edit_sum)).getText().toString());
    }

    /**
     * The version-conflict screen: "update on app" edits the transfer the site names by its
     * external id; "update on site" of a closed budget takes the new version and keeps it closed.
     */
    @Test
    public void versionConflictsEditTheTransferAndKeepAClosedBudgetClosed() throws Exception {
        Account account = new Account(app);
        long cash = account.add("Cash", "", "RUR", -1, 1);
        long card = account.add("Card", "", "RUR", -1, 1);
        // 500 here is the external id that the conflict below names, which is how the screen finds
        // this transfer.
        long atm = account.addTransfer("ATM", "", card, cash, Currency.RUR, new BigDecimal("100"), new Date(), 500, 1, 1, 1);
        // The site's version of the transfer, with new name, sum and version 3.
        String json = "{\"name\":\"Rent\",\"sum\":\"70\",\"currency\":\"RUR\",\"date\":\"2026-12-01 10:00:00\","
                + "\"account_from\":" + card + ",\"account_to\":" + cash + ",\"version\":3}";
        // The negative button applies the site's JSON to the local transfer.
        conflict("EDIT_TRANSFER", atm, 3, 500, json, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, Screens.count("select _id from transfer where name='Rent' and version=3"));

        // 600 is the external id the next conflict names.
        long trip = new Budget(app).add("Trip", "", 600, 1, true, 0, Screens.pid());
        // The positive button takes the site's version 4 while the budget stays closed.
        conflict("EDIT_BUDGET", trip, 4, 600, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Screens.count("select _id from budget where isclose=1 and version=4"));
    }

    /** A transaction from the site without a group, budget or transfer is stored in its account. */
    @Test
    public void aTransactionFromTheSiteWithoutGroupOrBudgetIsStored() {
        String cash = Screens.pid();
        new Account(app).add("Cash", "", "RUR", false, "", "", false, "EMPTY", cash);
        // The site's transaction has stp -1, no group, budget or transfer key, and names its
        // account by the public id Cash was added with.
        new ParseJsonV4("{\"transaction\":{\"1\":{\"pid\":\"" + Screens.pid() + "\",\"dtp\":\"Costs\",\"stp\":\"-1\","
                + "\"n\":\"Tea\",\"c\":\"RUR\",\"s\":\"5\",\"dt\":\"2026-12-01 10:00:00\",\"a_p_id\":\"" + cash
                + "\",\"eid\":\"7\",\"v\":\"1\"}}}", app, false, "ann").parse();
        // The join proves the transaction was tied to the local Cash account.
        assertEquals(1, Screens.count("select t._id from transactiontab t join account a on a._id=t.account_id where t.name='Tea'"));
    }

    /** Opens the conflict screen as the sync does and presses one of its buttons. */
    private static void conflict(String type, long id, long version, long externalId, String json, int button) {
        // The extras the conflict screen reads: type, local id, version, external id and the
        // site's JSON, which the budget case leaves null.
        Intent i = new Intent().putExtra("message", "conflict").putExtra("type", type).putExtra("_id", id)
                .putExtra("version", version).putExtra("external_id", externalId).putExtra("json", json);
        Robolectric.buildActivity(VersionAlertDialog.class, i).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Lets the click's work on the main looper finish before the checks.
        Screens.idle();
    }

    /**
     * On the screens: accounts Cash (start balance 1000) and Card, the costs group Food, the cost
     * Bread 250 (Cash, Food), the income Salary 500 (Card), a transfer ATM of 100 from Card to
     * Cash and a template made from Bread.
     */
    private void enterData(ZalbezoActivity a) {
        addAccount(a, "Cash", "1000");
        addAccount(a, "Card", "0");
        // Food is added through Group directly, not through a screen, so no group dialog is
        // involved.
        new Group(app).addCosts("Food");
        View costs = Screens.page(a, a.getCostsFragment());
        addTransaction(a, costs, R.id.costs_add_button_bar, "costsEditFragment", "250", "Bread", CASH);
        // The group picker's row 0 is Food, the only costs group.
        Screens.click(Screens.dialog(a, "costsEditFragment").findViewById(R.id.costs_edit_group_button));
        Screens.tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list), 0);
        Screens.click(Screens.dialog(a, "costsEditFragment").findViewById(R.id.costs_edit_button));
        View income = Screens.page(a, a.getIncomeFragmentTag());
        addTransaction(a, income, R.id.income_add_button_bar, "incomeEditFragment", "500", "Salary", CARD);
        Screens.click(Screens.dialog(a, "incomeEditFragment").findViewById(R.id.costs_edit_button));
        // The transfer dialog opens from the costs tab, from Card; its to-account is set to Cash
        // next.
        addTransaction(a, costs, R.id.transfer_button_bar, "transferEditFragment", "100", "ATM", CARD);
        View d = Screens.dialog(a, "transferEditFragment");
        ((IcsSpinner) d.findViewById(R.id.to_account_list)).setSelection(CASH);
        Screens.idle();
        Screens.click(d.findViewById(R.id.costs_edit_button));
        // The template: quick action 1 on Bread, the second row (the first is the day's header).
        Screens.tapRow((ListView) costs.findViewById(R.id.costs_list), 2);
        // Quick action 1 makes a template from Bread, confirmed by the dialog's add button.
        Screens.quickAction(1);
        Screens.click(ShadowDialog.getLatestDialog().findViewById(R.id.add_button));
    }

    /** Starts the app through the launcher intent. */
    private static ActivityController<ZalbezoActivity> open() {
        // Built from the launcher intent like a real start; idle lets posted work run before the
        // test looks at the screen.
        ActivityController<ZalbezoActivity> c = Robolectric.buildActivity(ZalbezoActivity.class, Screens.launcher()).setup();
        Screens.idle();
        return c;
    }

    private static List<String> accounts(ZalbezoActivity a) {
        return Screens.column((ListView) a.findViewById(R.id.account_list), R.id.account_name);
    }

    private static List<String> balances(ZalbezoActivity a) {
        return Screens.column((ListView) a.findViewById(R.id.account_list), R.id.account_currency_sum);
    }

    private List<String> names(String from) {
        List<String> names = new ArrayList<String>();
        // The from text is joined into the SQL and may carry a where clause; names come back
        // sorted.
        Cursor c = app.getDb().rawQuery("select name from " + from + " order by name", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names;
    }

    /**
     * Puts this install's database and sync state aside and brings back the other's (a new
     * install, with its own device id, when it has none yet).
     */
    private void switchInstall(String from, String to) throws Exception {
        // The cached DataSQLHelper is closed and cleared, so the next database access opens
        // whatever file then has the name.
        java.lang.reflect.Field f = DataSQLHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        ((DataSQLHelper) f.get(null)).close();
        f.set(null, null);
        File file = app.getDatabasePath("zalbezo.db");
        assertTrue(file.renameTo(new File(file.getPath() + "." + from)));
        // When the target install has no file yet, renameTo fails and leaves no database, so that
        // install starts empty.
        new File(file.getPath() + "." + to).renameTo(file);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The leaving install's device id and update_uuid_v4 flag are saved under its name.
        installs.put(from, new String[]{prefs.getString("pr_device_id", ""), String.valueOf(prefs.getBoolean("update_uuid_v4", false))});
        // A new install gets a random device id and the flag false.
        String[] state = installs.containsKey(to) ? installs.get(to) : new String[]{UUID.randomUUID().toString(), "false"};
        prefs.edit().putString("pr_device_id", state[0]).putBoolean("update_uuid_v4", Boolean.parseBoolean(state[1])).commit();
    }

    private static void addAccount(ZalbezoActivity a, String name, String balance) {
        Screens.click(a.findViewById(R.id.account_add_button_bar));
        View d = Screens.dialog(a, "accountEditFragment");
        Screens.type(d.findViewById(R.id.account_edit_name), name);
        Screens.type(d.findViewById(R.id.balance_sum), balance);
        // The start balance typed here becomes the account's start balance once saved.
        Screens.click(d.findViewById(R.id.account_edit_button));
    }

    /** Opens a transaction dialog from a tab's button and fills sum, name and account. */
    private static void addTransaction(ZalbezoActivity a, View tab, int button, String tag, String sum,
            String name, int account) {
        Screens.click(tab.findViewById(button));
        View d = Screens.dialog(a, tag);
        Screens.type(d.findViewById(R.id.costs_edit_sum), sum);
        Screens.type(d.findViewById(R.id.costs_edit_name), name);
        ((IcsSpinner) d.findViewById(R.id.account_list)).setSelection(account);
        // Idle lets the spinner's selection handlers run before the caller saves the dialog.
        Screens.idle();
    }

    /** The site icons of the list's rows, as drawn. */
    private static List<Integer> icons(ListView list) {
        List<Integer> icons = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ImageView icon = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.ico_site);
            // Rows without a shown site icon, such as day headers, are skipped.
            if (icon != null && icon.getVisibility() == View.VISIBLE) {
                icons.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
            }
        }
        return icons;
    }

    /**
     * Runs the sync the app asked for last, as the system does: the service runs, and once it
     * stops itself it is destroyed. Returns when the app no longer shows a sync running.
     */
    private void sync() throws Exception {
        Intent intent = null;
        // Drains every started service and keeps the last SyncService4 intent; earlier ones are
        // dropped.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (SyncService4.class.getName().equals(i.getComponent().getClassName())) intent = i;
        }
        assertTrue("no sync started", intent != null);
        ServiceController<SyncService4> service = Robolectric.buildService(SyncService4.class, intent).create();
        // Runs the service as the system would, with flags 0 and start id 1.
        service.startCommand(0, 1);
        // Waits at most 1200 rounds of 25 ms, about 30 s, idling the main looper each round and
        // destroying the service once it stopped itself.
        for (int i = 0; i < 1200 && app.isRunSync(); i++) {
            Screens.idle();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
            }
            Thread.sleep(25);
        }
        // One more idle runs whatever the end of the sync posted to the main looper.
        Screens.idle();
    }

    private String pid(String table, String name) {
        // Finds the public id by name; the first match is used.
        Cursor c = app.getDb().rawQuery("select publicid from " + table + " where name=?", new String[]{name});
        c.moveToNext();
        String pid = c.getString(0);
        c.close();
        return pid;
    }

    private int count(String sql) {
        Cursor c = app.getDb().rawQuery(sql, null);
        c.moveToNext();
        // Reads the single value of a count query.
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
