package org.zalbezo.android.backup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalbezo.android.App;
import org.zalbezo.android.R;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.sqlite.DataSQLHelper;

@RunWith(RobolectricTestRunner.class)
public class BackupScreenTest {

    private App app;
    private Account account;
    private ZalbezoActivity main;

    @Before
    public void setUp() throws Exception {
        // The shared database helper outlives a Robolectric test; each test starts on its own file.
        Field helper = DataSQLHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        account = new Account(app);
        account.add("Cash", "", "RUR", false, "", "", false, "CASH", "A1");
        main = Robolectric.buildActivity(ZalbezoActivity.class).setup().get();
    }

    @Test
    public void backupThenRestoreBringsTheRowsBack() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_backup);
        finishThreads();
        File[] files = backupDir().listFiles();
        assertEquals(1, files.length);
        assertEquals(app.getString(R.string.main_backup_done, files[0].getAbsolutePath()),
                ShadowToast.getTextOfLatestToast());

        account.add("Card", "", "USD", false, "", "", false, "CARD", "A2");
        account.delete(accountId("Cash"));
        main = Robolectric.buildActivity(ZalbezoActivity.class).setup().get();
        assertEquals("Card", firstAccountShown());

        restore(files[0].getName());
        assertEquals(app.getString(R.string.main_restore_done), ShadowToast.getTextOfLatestToast());
        assertEquals("[Cash]", accountNames());
        assertEquals("Cash", firstAccountShown());
    }

    @Test
    public void fileWithoutTablesChangesNothing() throws Exception {
        backupDir().mkdirs();
        write("kosh_empty.backup", "");
        write("kosh_rows.backup", "account;7;Ghost;\n");

        restore("kosh_empty.backup");
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals("[Cash]", accountNames());

        // Rows without a table line stop the restore before anything is committed.
        restore("kosh_rows.backup");
        assertEquals("[Cash]", accountNames());
    }

    // ---------------------------------------------------------------------------------------

    /** Menu restore, the backup with this name from the list, then yes. */
    private void restore(String name) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_restore);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (name.equals(list.getListView().getItemAtPosition(i))) {
                list.getListView().performItemClick(null, i, i);
            }
        }
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishThreads();
    }

    /** Waits for the export or import thread, then runs what it posted to the screen. */
    private static void finishThreads() throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ExportDB || t instanceof ImportDB) {
                t.join(10000);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private static File backupDir() {
        return new File(Environment.getExternalStorageDirectory(), ExportDB.DATASUBDIRECTORY);
    }

    private static void write(String name, String text) throws Exception {
        try (FileWriter w = new FileWriter(new File(backupDir(), name))) {
            w.write(text);
        }
    }

    private long accountId(String name) {
        Cursor c = account.selectAll(false);
        try {
            while (c.moveToNext()) {
                if (name.equals(c.getString(c.getColumnIndex("name")))) return c.getLong(c.getColumnIndex("_id"));
            }
            throw new AssertionError(name);
        } finally {
            c.close();
        }
    }

    private String firstAccountShown() {
        ListView list = main.findViewById(R.id.account_list);
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.account_name)).getText().toString();
    }

    private String accountNames() {
        List<String> names = new ArrayList<String>();
        Cursor c = account.selectAll(false);
        while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        c.close();
        return names.toString();
    }
}
