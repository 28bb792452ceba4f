/*
 * Round-trips the database through a backup file: fill writes rows the way the screens and sync
 * do, ExportDB writes the file, the test changes the data and ImportDB reads the file back. dump
 * turns every table into ordered text rows so that two states can be compared as lists. Host
 * stands in for the screen and records the values ExportDB and ImportDB pass to its callbacks; the
 * name of the exported file comes from handleBackup. The replace mode is checked through its
 * renewed public ids, the emptied dispatchersynch table and the sync service it starts.
 */
package org.zalbezo.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalbezo.android.Screens.count;
import static org.zalbezo.android.Screens.pid;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;
import org.zalbezo.android.mobilebank.MobileBankDB;
import org.zalbezo.android.sync.HandleBackupAndRestore;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;
import org.zalbezo.android.template.Template;

/**
 * ExportDB writes the database to a file on external storage and ImportDB reads it back, each
 * reporting to the screen that started it through HandleBackupAndRestore.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRoundTripTest {

    @Rule
    public final FreshDb db = new FreshDb();

    private App app;
    private Host host;

    @Before
    public void setUp() {
        app = db.app();
        // One Host serves both export and import, so the backup file name it records is available
        // to the restore that follows.
        host = new Host(app);
    }

    @Test
    public void restoringABackupBringsBackTheSameRows() {
        long bread = fill();
        List<String> before = dump();

        // The export is run directly rather than through a menu, so it is finished when run
        // returns.
        new ExportDB(host).run();
        assertEquals(ExportDB.RESULT_FINISH, host.backup);
        // Deleting the bread cost and renaming account 1 changes the data, so a matching dump
        // afterwards can only come from the restore.
        new Costs(app).delete(bread);
        new Account(app).edit(1, "Wallet", "", "RUR", false, "", "", false, "EMPTY");

        // ImportDB is given only the file name, not the full path that handleBackup reported.
        new ImportDB(host, new File(host.file).getName(), false).run();
        assertEquals(ImportDB.RESULT_FINISH, host.restore);
        assertEquals(before, dump());
    }

    @Test
    public void restoringToReplaceTheSiteDataRenewsIdsAndStartsAFullSync() {
        fill();
        List<String> before = dump();
        String accountPid = pidOfAccount();
        new ExportDB(host).run();

        new ImportDB(host, new File(host.file).getName(), true).run();
        // In replace mode the restored data has four rows fewer than before the export.
        assertEquals(before.size() - 4, dump().size());
        assertEquals(0, count("select _id from dispatchersynch"));
        // Account 1 gets a new public id, so the site sees the rows as new ones.
        assertFalse(accountPid.equals(pidOfAccount()));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService4.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("synchsitefull", false));
        assertTrue(sync.getBooleanExtra("synchsitedeleteall", false));
        // In this mode handleRestore is never called, so restore stays null.
        assertNull(host.restore);
    }

    @Test
    public void aFailedRestoreLeavesTheDataAsItWas() {
        fill();
        List<String> before = dump();

        // A name with no file behind it ends with RESULT_ERROR, and every row stays as it was.
        new ImportDB(host, "missing.backup", false).run();
        assertEquals(before, dump());
        assertEquals(ImportDB.RESULT_ERROR, host.restore);
    }

    /**
     * Rows in the tables the screens and the sync fill, as they write them; returns a costs row.
     */
    private long fill() {
        Account account = new Account(app);
        Costs costs = new Costs(app);
        // An hour back, so the rows count as already past.
        Date date = new Date(System.currentTimeMillis() - 60 * 60 * 1000);
        // Cash's notes hold a semicolon and a line break, the characters that separate fields and
        // rows in backup files such as the ones written in BackupScreenTest.
        long cash = account.add("Cash", "notes;\nsecond line", "RUR", false, "", "", false, "EMPTY", pid());
        long card = account.add("Card", "", "USD", false, "", "", false, "VISA", pid());
        account.addCorrection(cash, Currency.RUR, new BigDecimal("1000"), pid());
        // Food is a top-level costs group (parent -1) and Bakery is its child.
        long food = new Group(app).addCostsParentId("Food", -1);
        new Group(app).addCostsParentId("Bakery", food);
        long bread = costs.add("Bread", "", cash, Currency.RUR, new BigDecimal("12.50"), date, food, -1L, -1L, pid());
        new Income(app).add("Salary", "", cash, Currency.RUR, new BigDecimal("900"), date, -1, -1L, -1L, pid());
        account.addTransfer("ATM", "", cash, card, Currency.RUR, new BigDecimal("100"), date, pid());
        long budget = new Budget(app).add("May", "", pid());
        new Budget(app).addDetailsCosts(budget, "Food", "", Currency.RUR, new BigDecimal("300"), pid());
        new Template(app).add("Daily bread", "Bread", "", cash, -1, -1, "RUR", "12.50", food, "Costs", -1, pid());
        new SynchDb(app, app.getDb()).setLastDateSynch(new Date());
        new MobileBankDB(app).add("900", 1, "Purchase", "1234", BigDecimal.TEN, "Shop", date, new BigDecimal("990"), "RUR", "RUR");
        return bread;
    }

    private String pidOfAccount() {
        // Cash is the first account added on a fresh database, so it is read as _id 1.
        Cursor c = app.getDb().rawQuery("select publicid from account where _id=1", null);
        c.moveToNext();
        String pid = c.getString(0);
        c.close();
        return pid;
    }

    /**
     * Every row of every table, in _id order. The file keeps no NULL, so NULL and "" count as
     * the same value.
     */
    private List<String> dump() {
        List<String> rows = new ArrayList<String>();
        // SQLite's and Android's bookkeeping tables are skipped, and tables are ordered by name so
        // that two dumps line up row by row.
        Cursor tables = app.getDb().rawQuery("select name from sqlite_master where type='table' and name not in ('android_metadata', 'sqlite_sequence') order by name", null);
        while (tables.moveToNext()) {
            Cursor c = app.getDb().rawQuery("select * from " + tables.getString(0) + " order by _id", null);
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(tables.getString(0));
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Each row becomes "table|column=value|..." in column order.
                    row.append('|').append(c.getColumnName(i)).append('=').append(c.isNull(i) ? "" : c.getString(i));
                }
                rows.add(row.toString());
            }
            c.close();
        }
        tables.close();
        return rows;
    }

    /**
     * Stands for the screen that starts a backup or restore.
     */
    private static class Host extends ContextWrapper implements HandleBackupAndRestore {
        /**
         * All three stay null until the matching callback runs.
         */
        String backup, file, restore;

        Host(Context base) {
            super(base);
        }

        @Override
        public void handleBackup(String nameBD, String tmpfile) {
            backup = nameBD;
            file = tmpfile;
        }

        @Override
        public void handleRestore(String urlDownload) {
            restore = urlDownload;
        }
    }
}
