package org.zalbezo.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalbezo.android.backup.ExportDB;
import org.zalbezo.android.backup.ImportDB;
import org.zalbezo.android.preference.PreferencesActivity;

/**
 * Tiny helpers for the tests that go through the screens as a user does.
 */
public final class Screens {

    private Screens() {
    }

    /** The intent of the launcher icon. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("org.zalbezo.android", "org.zalbezo.android.ZalbezoActivity");
    }

    /** Starts the app through the launcher intent. */
    public static ZalbezoActivity start() {
        ZalbezoActivity a = Robolectric.buildActivity(ZalbezoActivity.class, launcher()).setup().get();
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View v) {
        v.performClick();
        idle();
    }

    public static void type(View field, String text) {
        ((TextView) field).setText(text);
        idle();
    }

    /** Starts the app, picks the item of its menu and opens the screen the item starts. */
    public static <T extends Activity> T openFromMenu(int menuId, Class<T> screen) {
        ZalbezoActivity main = start();
        shadowOf(main).clickMenuItem(menuId);
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The window of a dialog fragment shown with this tag. */
    public static View dialog(FragmentActivity a, String tag) {
        idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getDialog().getWindow().getDecorView();
    }

    /** The text of the text view with this id below v. */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The view of a fragment of the activity, e.g. one tab page by the tag it registered. */
    public static View page(FragmentActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Taps a row of a list: the row on screen, or as its adapter draws it. */
    public static void tapRow(AdapterView<?> list, int position) {
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, (ViewGroup) list);
        }
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Taps entry pos of the QuickAction popup shown last. */
    public static void quickAction(int pos) {
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(((ViewGroup) popup.findViewById(R.id.quick_action_tracks)).getChildAt(pos));
    }

    /** Answers "yes" in the confirmation shown last. */
    public static void yes() {
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * The text of one view in each row the list adapter draws, e.g. the names of a list; rows
     * without that view, or where it is hidden, are left out.
     */
    public static List<String> column(AdapterView<?> list, int id) {
        List<String> texts = new ArrayList<String>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, (ViewGroup) list);
            View v = row.findViewById(id);
            boolean visible = v != null;
            for (View p = v; visible && p != row; p = (View) p.getParent()) {
                visible = p.getVisibility() == View.VISIBLE;
            }
            if (visible && row.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    /** Runs the main looper until the work of a background task has shown up. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the row of the preference in the settings list. */
    public static void tapPreference(PreferencesActivity prefs, String key) {
        ListView list = prefs.getListView();
        Object preference = prefs.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Taps a list preference and picks the entry with this value in its dialog. */
    public static void choosePreference(PreferencesActivity prefs, String key, String value) {
        tapPreference(prefs, key);
        int index = ((ListPreference) prefs.findPreference(key)).findIndexOfValue(value);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        idle();
    }

    /** Types the PIN into the PIN dialog shown last and presses its OK button. */
    public static void enterPin(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_pin_code)).setText(pin);
        dialog.findViewById(R.id.pin_code_save_button).performClick();
        idle();
    }

    /** Waits for the export or import thread, then runs what it posted to the screen. */
    public static void finishBackupThreads() throws InterruptedException {
        idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ExportDB || t instanceof ImportDB) {
                t.join(10000);
            }
        }
        idle();
    }

    /** The folder of the backups on external storage. */
    public static File backupDir() {
        return new File(Environment.getExternalStorageDirectory(), ExportDB.DATASUBDIRECTORY);
    }

    /** A new public id, as the app makes them for its rows. */
    public static String pid() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /** The number of rows the query finds in the app's database. */
    public static int count(String sql) {
        Cursor c = ((App) RuntimeEnvironment.getApplication()).getDb().rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
