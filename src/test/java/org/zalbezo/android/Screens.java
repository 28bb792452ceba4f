package org.zalbezo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalbezo.android.sqlite.DataSQLHelper;

/**
 * Tiny helpers for the tests that go through the screens as a user does.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * The app keeps one database helper for the life of its process. Robolectric makes a new App
     * for each test but keeps static fields, so the helper of the last test is dropped and the
     * new App opens its own empty database.
     */
    public static void freshDb() throws Exception {
        Field f = DataSQLHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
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

    /** The window of a dialog fragment shown with this tag. */
    public static View dialog(FragmentActivity a, String tag) {
        Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        return d.getWindow().getDecorView();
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
}
