/*
 * Runs backup and restore through the main screen's menu and its dialogs, checking the files
 * written to the backup directory and the toasts. setUp grants external storage write access and
 * adds one Cash account before the screen starts. restore opens the backup list, picks a file by
 * name and confirms, then waits for the worker threads. accountNames and firstAccountShown read
 * the data back from the database and from the account list view.
 */
package org.zalbezo.android.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalbezo.android.App;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.R;
import org.zalbezo.android.Screens;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.account.Account;

@RunWith(RobolectricTestRunner.class)
public class BackupScreenTest {

    @Rule
    public final FreshDb db = new FreshDb();

    private App app;
    private Account account;
    private ZalbezoActivity main;

    @Before
    public void setUp() {
        app = db.app();
        // Writing the backup file needs external storage write permission, so it is granted before
        // the screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        account = new Account(app);
        account.add("Cash", "", "RUR", false, "", "", false, "CASH", "A1");
        main = Screens.start();
    }

    @Test
    public void backupThenRestoreBringsTheRowsBack() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_backup);
        // Backup and restore run on background threads, so the test waits for them before it looks
        // at files or toasts.
        Screens.finishBackupThreads();
        File[] files = Screens.backupDir().listFiles();
        // A fresh backup directory ends up with exactly one file, the one just written.
        assertEquals(1, files.length);
        assertEquals(app.getString(R.string.main_backup_done, files[0].getAbsolutePath()),
                ShadowToast.getTextOfLatestToast());

        account.add("Card", "", "USD", false, "", "", false, "CARD", "A2");
        account.delete(accountId("Cash"));
        // The screen is started again so that the account list shows the changed data, with Card
        // the only account.
        main = Screens.start();
        assertEquals("Card", firstAccountShown());

        restore(files[0].getName());
        assertEquals(app.getString(R.string.main_restore_done), ShadowToast.getTextOfLatestToast());
        // The restore brings back exactly the state that was saved: Cash alone, and Card is gone.
        assertEquals("[Cash]", accountNames());
        assertEquals("Cash", firstAccountShown());
    }

    @Test
    public void fileWithoutTablesChangesNothing() throws Exception {
        Screens.backupDir().mkdirs();
        // One file is empty; the other has an account row but no table line before it.
        write("kosh_empty.backup", "");
        write("kosh_rows.backup", "account;7;Ghost;\n");

        restore("kosh_empty.backup");
        // The empty file ends in the error toast and leaves the single Cash account untouched.
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals("[Cash]", accountNames());

        // Rows without a table line stop the restore before anything is committed.
        restore("kosh_rows.backup");
        assertEquals("[Cash]", accountNames());
    }

    // ---------------------------------------------------------------------------------------

    /** Menu restore, the backup with this name from the list, then yes. */
    private void restore(String name) throws Exception {
        // The restore menu shows the backup file names in a list dialog; the item whose text
        // equals name is clicked, and if none matches nothing is clicked.
        shadowOf(main).clickMenuItem(R.id.menu_restore);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (name.equals(list.getListView().getItemAtPosition(i))) {
                list.getListView().performItemClick(null, i, i);
            }
        }
        Screens.idle();
        // The next dialog asks for confirmation, and its positive button starts the restore.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.finishBackupThreads();
    }

    private static void write(String name, String text) throws Exception {
        try (FileWriter w = new FileWriter(new File(Screens.backupDir(), name))) {
            w.write(text);
        }
    }

    private long accountId(String name) {
        Cursor c = account.selectAll(false);
        try {
            while (c.moveToNext()) {
                if (name.equals(c.getString(c.getColumnIndex("name")))) return c.getLong(c.getColumnIndex("_id"));
            }
            // Fails the test with the missing name when no account has it.
            throw new AssertionError(name);
        } finally {
            c.close();
        }
    }

    private String firstAccountShown() {
        ListView list = main.findViewById(R.id.account_list);
        // Builds row 0 straight from the adapter, so no layout pass is needed.
        return Screens.text(list.getAdapter().getView(0, null, list), R.id.account_name);
    }

    private String accountNames() {
        List<String> names = new ArrayList<String>();
        Cursor c = account.selectAll(false);
        while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        c.close();
        return names.toString();
    }
}
