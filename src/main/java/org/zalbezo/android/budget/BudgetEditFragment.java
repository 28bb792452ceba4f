/*
 * Dialog that adds, copies or edits a budget. The mode follows two ids: a positive budgetId means
 * edit, otherwise a positive copyBudgetId means copy, otherwise it is a new budget. The confirm
 * button runs addBudget or saveBudget, which write through Budget. For add and edit they queue a
 * sync record with SynchDb and start SyncService4 when the pr_is_sync preference is on; the copy
 * path only calls Budget.copy. Then they refresh BudgetFragment, hide the keyboard and dismiss.
 * onCreate picks a full-window or dialog style from the "theme_budget_edit" preference and the app
 * theme, and the zoom button flips that preference and reopens the dialog.
 */
package org.zalbezo.android.budget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.UUID;

import org.zalbezo.android.App;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.R;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;

public class BudgetEditFragment extends DialogFragment
        implements android.view.View.OnClickListener {

    private EditText budgetName;
    private EditText budgetDescription;
    private CheckBox isCloseBudget;
    private Button edit_button;
    private Button cancel_button;
    /**
     * Null or not positive means add or copy mode; a positive value means edit mode, checked the
     * same way in init and onClick.
     */
    private Long budgetId;
    /**
     * Stays -1 unless setCopyBudgetId is called; it must be set before onCreateView, because init
     * reads it to label the button.
     */
    private long copyBudgetId = -1;

    public BudgetEditFragment() {

    }

    public BudgetEditFragment(Long budgetId) {
        this.budgetId = budgetId;
    }

    /**
     * A blank name (after trim) shows a toast and enables the confirm button again, because
     * onClick disabled it. A copy calls Budget.copy and queues no sync record here. A new budget
     * gets an upper-case random UUID that is passed both to Budget.add and to the sync record, so
     * the two can be matched.
     */
    private void addBudget() {
        String name = budgetName.getText().toString();
        String description = budgetDescription.getText().toString();

        if (name.trim().equals("")) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.name_required), Toast.LENGTH_LONG)
                    .show();
            if (edit_button != null) {
                edit_button.setEnabled(true);
            }
        } else {
            Budget bg = new Budget(getActivity());
            try {
                if (copyBudgetId > 0) {
                    bg.copy(copyBudgetId, name, description);
                } else {
                    String uName = UUID.randomUUID().toString().toUpperCase();
                    long insertId = bg.add(name, description, isCloseBudget.isChecked(), uName);
                    // The sync record is queued only when the insert returned a positive id, and
                    // the service starts only when that record got a positive id too.
                    if (insertId > 0) {
                        SynchDb synchDb = new SynchDb(getActivity(),
                                bg.getSQLiteDatabase());
                        long resultSynch = synchDb.addToDispatcherPublic(
                                "ADD_BUDGET", "budget",
                                insertId, uName);
                        if (resultSynch > 0) {
                            SharedPreferences mPreferences = PreferenceManager
                                    .getDefaultSharedPreferences(getActivity());
                            boolean synch = mPreferences.getBoolean(
                                    getString(R.string.pr_is_sync), false);
                            if (synch) {
                                getActivity().startService(
                                        new Intent(getActivity(),
                                                SyncService4.class));
                            }
                        }
                    }
                }
                // Any exception from copy, add or the sync steps skips this refresh and the
                // dismiss, shows its message, and leaves the dialog open with the button enabled
                // again.
                updateBudgetList();

                // Errors while hiding the keyboard are ignored, so dismiss still runs.
                try {
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception ex) {

                }


                dismiss();
            } catch (Exception ex) {
                Toast.makeText(getActivity(),
                        ex.getMessage(), Toast.LENGTH_LONG).show();
                if (edit_button != null) {
                    edit_button.setEnabled(true);
                }
            }

        }
    }

    /**
     * Button label order: copy mode sets "copy", then a positive budgetId changes it to "edit" and
     * loads the stored fields, and "add" is set only when there is no copy id. So if both ids are
     * set, the label is "edit" and onClick saves an edit.
     */
    private void init(View view) {
        budgetName = (EditText) view.findViewById(R.id.budget_edit_name);
        budgetDescription = (EditText) view.findViewById(R.id.budget_edit_description);
        isCloseBudget = (CheckBox) view.findViewById(R.id.is_close_budget);

        edit_button = (Button) view.findViewById(R.id.budget_edit_button);
        if (copyBudgetId > 0) {
            edit_button.setText(R.string.copy);
        }
        cancel_button = (Button) view.findViewById(R.id.budget_edit_cancel_button);
        edit_button.setOnClickListener(this);
        cancel_button.setOnClickListener(this);
        if ((budgetId != null) && (budgetId > 0)) {
            edit_button.setText(R.string.edit);
            showFields();
        } else if (copyBudgetId <= 0) {
            edit_button.setText(R.string.add);
        }
        ImageButton z_button = (ImageButton) view.findViewById(R.id.zoom_button);

        final SharedPreferences settings = getActivity().getSharedPreferences(
                "ZalbezoPrefsFile", Context.MODE_PRIVATE);
        final String theme_transaction_edit = settings.getString(
                "theme_budget_edit", "window");

        // The icon shows the mode the zoom button switches to: zoom_down in window mode and
        // zoom_up in dialog mode.
        if (!theme_transaction_edit.equals("dialog")) {
            z_button.setImageResource(R.drawable.zoom_down);
        } else {
            z_button.setImageResource(R.drawable.zoom_up);
        }

        // The style is applied in onCreate, so switching modes saves the preference and shows a
        // new dialog instead of restyling this one. Only budgetId and copyBudgetId are passed to
        // the new instance.
        z_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SharedPreferences.Editor editor = settings.edit();
                if (theme_transaction_edit.equals("dialog")) {
                    editor.putString("theme_budget_edit", "window");
                } else {
                    editor.putString("theme_budget_edit", "dialog");
                }
                // commit writes the preference right away, so the new fragment's onCreate reads
                // the new mode.
                editor.commit();
                dismiss();
                BudgetEditFragment newFragment = null;
                if (budgetId != null) {
                    newFragment = new BudgetEditFragment(budgetId);
                }

                if (newFragment == null) {
                    newFragment = new BudgetEditFragment();
                }
                newFragment.setCopyBudgetId(copyBudgetId);
                newFragment.setRetainInstance(true);
                newFragment.show(getFragmentManager(), getTag());

            }
        });

        // Simulate a tap on the name field so it gets focus
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 200 ms after init on the Handler of the thread that created it; a down
                // event and then an up event at 0,0 make a full tap.
                budgetName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                budgetName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
    }

    /**
     * Only reached in edit mode. A blank name enables the button again and keeps the dialog open.
     * Otherwise the edit runs; the sync record and the list refresh happen only when at least one
     * row was updated, but the keyboard is hidden and the dialog closed either way.
     */
    private void saveBudget() {
        String name = budgetName.getText().toString();

        if (name.trim().equals("")) {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.name_required), Toast.LENGTH_SHORT)
                    .show();
            if (edit_button != null) {
                edit_button.setEnabled(true);
            }
        } else {
            Budget bt = new Budget(getActivity());
            long updates = bt.edit(budgetId, budgetName.getText()
                    .toString(), budgetDescription.getText().toString(),isCloseBudget.isChecked());
            if (updates > 0) {
                long insertId = -1;
                SynchDb synchDb = new SynchDb(getActivity(),
                        bt.getSQLiteDatabase());
                // Unlike the add path, the edit record is queued by budget id only, without a
                // uName.
                insertId = synchDb.addToDispatcherPublic(
                        "EDIT_BUDGET", "budget",
                        budgetId);
                if (insertId > 0) {
                    SharedPreferences mPreferences = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    boolean synch = mPreferences.getBoolean(
                            getString(R.string.pr_is_sync), false);
                    if (synch) {
                        getActivity().startService(
                                new Intent(getActivity(),
                                        SyncService4.class));
                    }
                }
                updateBudgetList();
            }

            try {
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } catch (Exception ex) {

            }

            dismiss();
        }
    }

    /**
     * Fills the fields from the stored budget; the checkbox is checked only when the isclose
     * column reads "1", ignoring case. A null cursor shows an error toast and leaves the fields
     * empty.
     */
    private void showFields() {
        Budget bt = new Budget(getActivity());
        Cursor budget = bt.selectOneField(budgetId);
        if (budget != null) {
            getActivity().startManagingCursor(budget);
            budgetName.setText(budget.getString(budget.getColumnIndex("name")));
            budgetDescription.setText(budget.getString(budget.getColumnIndex("description")));
            isCloseBudget.setChecked(budget.getString(budget.getColumnIndex("isclose")).equalsIgnoreCase("1"));
            // The cursor is closed here, right after the three values are read.
            getActivity().stopManagingCursor(budget);
            budget.close();
        } else {
            Toast.makeText(getActivity(),
                    getResources().getText(R.string.error), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The list is refreshed only when the host is ZalbezoActivity and the budget fragment is
     * found by its tag.
     */
    private void updateBudgetList() {
        BudgetFragment budgetFragment = null;
        if (getActivity() instanceof ZalbezoActivity) {
            String fragmentTag = ((ZalbezoActivity) getActivity()).getBudgetFragmentTag();
            budgetFragment = (BudgetFragment) getActivity().getSupportFragmentManager()
                    .findFragmentByTag(fragmentTag);
        }

        if (budgetFragment != null) {
            budgetFragment.updateElements();
        }
    }


    public long getCopyBudgetId() {
        return copyBudgetId;
    }

    /**
     * The confirm button is disabled first so a second tap cannot submit twice; validation
     * failures and the errors addBudget catches enable it again, and success dismisses the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.budget_edit_button:
                if (edit_button != null) {
                    edit_button.setEnabled(false);
                }
                if ((budgetId != null) && (budgetId > 0)) {
                    saveBudget();
                } else {
                    addBudget();
                }

                break;

            case R.id.budget_edit_cancel_button:
                dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Light and translucent light app themes get the light variants; the other themes get the dark
     * ones. Within each pair, a "dialog" preference picks the dialog variant and any other value,
     * with "window" as the default, picks the full theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int mStyle = DialogFragment.STYLE_NORMAL;
        SharedPreferences settings = getActivity().getSharedPreferences(
                "ZalbezoPrefsFile", Context.MODE_PRIVATE);
        String theme_budget_edit = settings.getString("theme_budget_edit", "window");

        int mTheme = 0;
        if ((((App) getActivity().getApplication()).getThemeApp() == R.style.Theme_Zalbezo_Sherlock_Light)
                || (((App) getActivity().getApplication()).getThemeApp() == R.style.Theme_Sherlock_Light_Translucent)) {
            if (theme_budget_edit.equals("dialog")) {
                mTheme = R.style.Theme_Zalbezo_Sherlock_Light_Dialog;
            } else {
                mTheme = R.style.Theme_Zalbezo_Sherlock_Light;
            }
        } else {
            if (theme_budget_edit.equals("dialog")) {
                mTheme = R.style.Theme_Zalbezo_Sherlock_Dialog;
            } else {
                mTheme = R.style.Theme_Zalbezo_Sherlock;
            }
        }
        setStyle(mStyle, mTheme);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no saved id, the -1 default turns budgetId into a value that is not positive, which
        // means add mode.
        if (savedInstanceState != null) {
            budgetId = savedInstanceState.getLong("budgetId", -1);
        }

        // getDialog is used because this fragment is shown as a dialog, as the zoom button does
        // with show.
        getDialog().setTitle(R.string.budget);

        View rootView = inflater.inflate(R.layout.budget_edit_add, null);

        init(rootView);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only budgetId is kept across recreation; onCreateView reads it back.
        if (budgetId != null) {
            outState.putLong("budgetId", budgetId);
        }
    }

    /**
     * Read by init when the view is created, and handed on to the reopened dialog when the zoom
     * button is used.
     */
    public void setCopyBudgetId(long copyBudgetId) {
        this.copyBudgetId = copyBudgetId;
    }

}
