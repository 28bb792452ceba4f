/*
 * Robolectric tests for the automatic database backup: one drives the preferences screen to switch
 * the backup on, set the number of copies, change the period and switch it off, and checks the
 * unique work "backup_task" through WorkManager after each step. The other runs BackupTask.doWork
 * directly on a backup directory seeded with files and checks which files remain. setUp cancels
 * any leftover unique work before each test. The After hook waits, up to ten seconds, until no
 * thread has a BackupTask frame on its stack, so a started run does not spill into the next test.
 */
package org.zalbezo.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zalbezo.android.App;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.Screens;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.preference.PreferencesActivity;

@RunWith(RobolectricTestRunner.class)
public class BackupTaskTest {

    /**
     * Gives each test a fresh database and the App that setUp takes from it.
     */
    @Rule
    public final FreshDb db = new FreshDb();

    private App app;

    @Before
    public void setUp() throws Exception {
        app = db.app();
        // Blocking on the cancel result means the test starts only once any earlier backup_task
        // work is cancelled.
        WorkManager.getInstance(app).cancelUniqueWork("backup_task").getResult().get();
    }

    @After
    public void waitForScheduledRun() throws InterruptedException {
        // A scheduled backup starts at once on a WorkManager thread; it ends before the next test.
        long end = System.currentTimeMillis() + 10000;
        while (backupRunning() && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    @Test
    public void choosingAPeriodSchedulesTheBackup() throws Exception {
        new Account(app).add("Cash", "", "RUR", false, "", "", false, "CASH", "A1");
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Turning the preference on is expected to enqueue the unique work; it must not be
        // finished yet because it stays scheduled for later periods.
        Screens.tapPreference(prefs, "pr_backup_database_auto");
        WorkInfo daily = backupWork();
        assertFalse(daily.getState().isFinished());
        // With no constraints the first run comes at once and writes an automatic backup.
        long end = System.currentTimeMillis() + 10000;
        // Polls up to ten seconds, idling the main looper on each pass so WorkManager can hand the
        // worker over to run.
        while (autoBackups().length == 0 && System.currentTimeMillis() < end) {
            Screens.idle(); // WorkManager starts its workers from the main thread
            Thread.sleep(20);
        }
        assertEquals(1, autoBackups().length);

        Screens.tapPreference(prefs, "pr_backup_database_count_copies");
        ((EditTextPreference) prefs.findPreference("pr_backup_database_count_copies")).getEditText().setText("2");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // EditTextPreference keeps the value as a string, so the stored copy count is "2", not an
        // integer.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("pr_backup_database_count_copies", null));

        // Another period replaces the scheduled work.
        Screens.tapPreference(prefs, "pr_backup_database_period_list");
        // Looking up the index of the "week" value keeps the click correct whatever order the
        // entries have.
        int week = ((ListPreference) prefs.findPreference("pr_backup_database_period_list")).findIndexOfValue("week");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, week, week);
        Screens.idle();
        WorkInfo weekly = backupWork();
        assertFalse(weekly.getState().isFinished());
        // A new id shows that the old request was replaced rather than updated in place.
        assertNotEquals(daily.getId(), weekly.getId());

        // A second tap switches the preference off, which must cancel the scheduled work.
        Screens.tapPreference(prefs, "pr_backup_database_auto");
        assertEquals(WorkInfo.State.CANCELLED, backupWork().getState());
    }

    @Test
    public void aRunWritesAnAutoBackupAndKeepsTheCopiesSet() throws Exception {
        new Account(app).add("Cash", "", "RUR", false, "", "", false, "CASH", "A1");
        // commit() writes synchronously, so doWork below reads a limit of two copies.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pr_backup_database_count_copies", "2").commit();
        File dir = Screens.backupDir();
        dir.mkdirs();
        // Two empty automatic copies and one manual copy without the _auto suffix; the timestamped
        // names sort in date order.
        for (String old : new String[] {"kosh_2020-01-01-00-00-00_auto.backup",
                "kosh_2021-01-01-00-00-00_auto.backup", "kosh_2019-01-01-00-00-00.backup"}) {
            assertTrue(new File(dir, old).createNewFile());
        }

        // Hand-built parameters let the worker run directly on the test thread, with no
        // WorkManager scheduling involved.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0,
                Executors.newSingleThreadExecutor(), null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        assertEquals(ListenableWorker.Result.success(), new BackupTask(app, params).doWork());

        // The newest two automatic copies stay; a manual backup is never removed.
        String[] names = dir.list();
        Arrays.sort(names);
        // Three automatic copies exist after the run (2020, 2021 and the new one); with a limit of
        // two, the oldest, 2020, is deleted.
        assertEquals(3, names.length);
        assertEquals("kosh_2019-01-01-00-00-00.backup", names[0]);
        assertEquals("kosh_2021-01-01-00-00-00_auto.backup", names[1]);
        // The new copy's name carries the current time, so it sorts after the 2021 file.
        assertTrue(names[2].endsWith("_auto.backup"));
        // A non-zero length tells the written backup apart from the empty seeded files.
        assertTrue(new File(dir, names[2]).length() > 0);
    }

    // ---------------------------------------------------------------------------------------

    private static String[] autoBackups() {
        String[] names = Screens.backupDir().list();
        // File.list() returns null when the directory does not exist yet; an empty array is
        // returned instead.
        if (names == null) return new String[0];
        List<String> auto = new ArrayList<String>();
        for (String name : names) if (name.endsWith("_auto.backup")) auto.add(name);
        return auto.toArray(new String[0]);
    }

    private static boolean backupRunning() {
        // Scans every live thread's stack for a frame of BackupTask, which shows a run is still in
        // progress.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals(BackupTask.class.getName())) return true;
            }
        }
        return false;
    }

    private WorkInfo backupWork() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("backup_task").get();
        // Exactly one WorkInfo is expected under the unique name, since each new request replaces
        // the previous one.
        assertEquals(1, infos.size());
        return infos.get(0);
    }
}
