/*
 * Shows a dialog for adding or editing one cost or income line of a budget. onCreate picks the
 * dialog's look from the app theme and a stored window/dialog preference. onCreateView restores
 * the ids, sets a default currency and calls init, which wires the views and, in edit mode, loads
 * the stored record. A tap on the main button runs addBudget or saveBudget; on success these write
 * through Budget, queue a sync record through SynchDb, may start SyncService4, refresh the host
 * list and dismiss. The zoom button flips the stored preference and reopens a new instance, since
 * the style is fixed once onCreate has run.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.math.BigDecimal;
import java.util.UUID;

import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;
import org.zalbezo.android.utils.Text;
import org.zalbezo.android.widget.Calc;

public class BudgetDetailsEditFragment extends DialogFragment implements View.OnClickListener {
	private EditText budgetName;
	private EditText budgetDescription;
	private EditText budgetSum;
	private IcsSpinner budgetCurrency;
	/**
	 * edit_button is disabled when tapped and re-enabled on each validation or insert failure, so
	 * only one save runs at a time.
	 */
	private Button edit_button, cancel_button;
	/**
	 * Starts as the default-currency preference, is replaced by the stored record's currency in
	 * edit mode and by each spinner pick; a null value blocks saving.
	 */
	private Currency selectCurrency;

	/**
	 * Compared case-insensitively with "Costs" and "Income"; any other value makes showFields
	 * report an error and makes add and save skip the database write.
	 */
	private String dType;
	/**
	 * A value above zero means edit mode; null or zero or less, including the -1 restored from
	 * saved state, means add mode.
	 */
	private Long budgetDetailsId;
	private Long budgetId;

	/**
	 * Used when the framework recreates the fragment; the ids and type then come from the saved
	 * state in onCreateView.
	 */
	public BudgetDetailsEditFragment() {
	}

	/**
	 * Edit-mode constructor for an existing details row.
	 */
	public BudgetDetailsEditFragment(Long id, Long budgetId, String type) {
		budgetDetailsId = id;
		this.budgetId = budgetId;
		dType = type;
	}

	/**
	 * Add-mode constructor; budgetDetailsId stays null.
	 */
	public BudgetDetailsEditFragment(String type, Long budgetId) {
		dType = type;
		this.budgetId = budgetId;
	}

	private void init(View v) {
		budgetName = (EditText) v.findViewById(R.id.budget_edit_name);
		budgetDescription = (EditText) v.findViewById(R.id.budget_edit_description);
		budgetSum = (EditText) v.findViewById(R.id.budget_edit_sum);
		budgetCurrency = (IcsSpinner) v.findViewById(R.id.budget_edit_currency_list);

		ImageButton calc = (ImageButton) v.findViewById(R.id.calc);

		// The list holds currency codes; the picked position is mapped back to a Currency by
		// getCurrencyNum.
		ArrayAdapter array = new ArrayAdapter(getActivity(), R.layout.list_item_spiner, R.id.item,
				Currency.getArrayCode(getActivity()));

		budgetCurrency.setAdapter(array);
		// Needs selectCurrency to be non-null already, which onCreateView ensures by setting it
		// before calling init.
		budgetCurrency.setSelection(Currency.getArrayCodePosition(getActivity(), selectCurrency.getCode()));
		budgetCurrency.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(IcsAdapterView<?> adapterView, View view, int position, long id) {
				selectCurrency = Currency.getCurrencyNum(position, getActivity());

			}

			@Override
			public void onNothingSelected(IcsAdapterView<?> adapterView) {}
		});

		edit_button = (Button) v.findViewById(R.id.budget_edit_button);
		cancel_button = (Button) v.findViewById(R.id.budget_edit_cancel_button);

		edit_button.setOnClickListener(this);
		cancel_button.setOnClickListener(this);
		calc.setOnClickListener(this);

		// showFields runs after the spinner is set, so in edit mode the record's currency replaces
		// the default selection.
		if (budgetDetailsId != null && budgetDetailsId > 0) {
			edit_button.setText(R.string.edit);
			showFields();
		} else {
			edit_button.setText(R.string.add);
		}

		ImageButton zoom = (ImageButton) v.findViewById(R.id.zoom_button);
		// The same file and key onCreate reads; the value is captured once here, so the toggle
		// flips whatever mode the current dialog was built with.
		final SharedPreferences settings = getActivity().getSharedPreferences("ZalbezoPrefsFile", Context.MODE_PRIVATE);
		final String theme_transaction_edit = settings.getString("theme_budget_details_edit", "window");

		if (!theme_transaction_edit.equals("dialog")) {
			zoom.setImageResource(R.drawable.zoom_down);
		} else {
			zoom.setImageResource(R.drawable.zoom_up);
		}

		zoom.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = settings.edit();
				// For example, a stored "window" is replaced by "dialog", and any other value by
				// "dialog" as well except "dialog" itself.
				if (theme_transaction_edit.equals("dialog")) {
					editor.putString("theme_budget_details_edit", "window");
				} else {
					editor.putString("theme_budget_details_edit", "dialog");
				}
				editor.commit();

				// The new style applies only through a fresh instance, so this one is dismissed
				// and a copy with the same ids, type and tag is shown.
				dismiss();

				BudgetDetailsEditFragment fragment = null;

				// A restored -1 id still takes this branch, but the copy stays in add mode because
				// init only edits ids above zero.
				if (budgetDetailsId != null) {
					fragment = new BudgetDetailsEditFragment(budgetDetailsId, budgetId, dType);
				}

				if (fragment == null) {
					fragment = new BudgetDetailsEditFragment(dType, budgetId);
				}

				fragment.setRetainInstance(true);
				fragment.show(getFragmentManager(), getTag());
			}
		});

		// The Runnable runs 200 ms later on the thread that made the Handler, once the returned
		// view is in the dialog.
		Handler handler = new Handler();

		// Simulate a tap on the name field so it gets focus and the keyboard opens
		handler.postDelayed(new Runnable() {
			public void run() {
				budgetName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock
						.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				budgetName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock
						.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 200);

	}

	/**
	 * Chooses the costs or income query by dType, then fills the name, description, sum and
	 * currency views from the columns of the returned cursor; an unmatched type leaves the cursor
	 * null and shows the error toast.
	 */
	private void showFields() {
		Budget db = new Budget(getActivity());
		Cursor cur = null;

		if (dType.equalsIgnoreCase("Costs")) {
			cur = db.selectOneFieldDetailsCosts(budgetDetailsId);
		} else if (dType.equalsIgnoreCase("Income")) {
			cur = db.selectOneFieldDetailsIncome(budgetDetailsId);
		}

		if (cur != null) {
			getActivity().startManagingCursor(cur);

			budgetName.setText(cur.getString(cur.getColumnIndex("name")));
			budgetDescription.setText(cur.getString(cur.getColumnIndex("description")));
			// The sum is read as a double and shown through Text.doubleToString.
			budgetSum.setText(Text.doubleToString(cur.getDouble(cur.getColumnIndex("sum"))));
			selectCurrency = Currency.valueOf(cur.getString(cur.getColumnIndex("currency")));
			budgetCurrency.setSelection(Currency.getArrayCodePosition(getActivity(), selectCurrency.getCode()));

			getActivity().stopManagingCursor(cur);
			cur.close();
		} else {
			Toast.makeText(getActivity(), getResources().getText(R.string.error).toString(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The calculator writes its result into budgetSum and uses the dialog theme chosen in
	 * onCreate.
	 */
	private void showCalc() {
		Calc tran = new Calc(getActivity(), budgetSum, theme);
		tran.show();
	}

	/**
	 * Inserts a new details row; input that does not parse stays 0, so "abc" and "-3" both fail
	 * the sum check while "12.5" passes.
	 */
	private void addBudget() {
		BigDecimal sum = new BigDecimal("0");
		try {
			sum = new BigDecimal(budgetSum.getText().toString());
		} catch (Exception ex) {
		}

		// Checks run in order name, sum, currency; only the first failure is shown, and each
		// failure re-enables the button so the user can retry.
		if (budgetName.getText().toString().trim().equals("")) {
			Toast.makeText(getActivity(), getResources().getText(R.string.name_required), Toast.LENGTH_SHORT).show();

			if (edit_button != null) {
				edit_button.setEnabled(true);
			}
		} else if (sum.compareTo(new BigDecimal("0")) <= 0) {
			Toast.makeText(getActivity(), getResources().getText(R.string.sum_required), Toast.LENGTH_SHORT).show();

			if (edit_button != null) {
				edit_button.setEnabled(true);
			}
		} else if (selectCurrency == null) {
			Toast.makeText(getActivity(), getResources().getText(R.string.currency_required), Toast.LENGTH_SHORT)
					.show();

			if (edit_button != null) {
				edit_button.setEnabled(true);
			}
		} else {
			Budget db = new Budget(getActivity());
			long id = 0;
			try {
				// The same upper-case random id goes to both the insert and the dispatcher entry,
				// tying the sync record to the new row.
				String uuid = UUID.randomUUID().toString().toUpperCase();

				if (dType.equalsIgnoreCase("Costs")) {
					id = db.addDetailsCosts(budgetId, budgetName.getText().toString(), budgetDescription.getText()
							.toString(), selectCurrency, sum, uuid);
				} else if (dType.equalsIgnoreCase("Income")) {
					id = db.addDetailsIncome(budgetId, budgetName.getText().toString(), budgetDescription.getText()
							.toString(), selectCurrency, sum, uuid);
				}

				// A positive id means the insert succeeded; only then is the change queued for
				// sync and the list refreshed.
				if (id > 0) {
					SynchDb db1 = new SynchDb(getActivity(), db.getSQLiteDatabase());
					long res = -1;

					if (dType.equalsIgnoreCase("Costs")) {
						res = db1.addToDispatcherPublic("ADD_BUDGET_COSTS", "budgetcosts", id, uuid);
					} else if (dType.equalsIgnoreCase("Income")) {
						res = db1.addToDispatcherPublic("ADD_BUDGET_INCOME", "budgetincome", id, uuid);
					}

					// The sync service starts only when the dispatcher entry was written and the
					// pr_is_sync preference is true, false when unset.
					if (res > 0
							&& PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
									getString(R.string.pr_is_sync), false)) {
						getActivity().startService(new Intent(getActivity(), SyncService4.class));
					}

					updateBudgetList();
				}

				// Errors while hiding the keyboard are ignored so they cannot stop the dismiss.
				try {
					View view = getActivity().getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				} catch (Exception ex) {
				}

				// Reached even when no type matched and id stayed 0, so the dialog closes without
				// a write.
				dismiss();
			} catch (Exception ex) {
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

				if (edit_button != null) {
					edit_button.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Updates the row named by budgetDetailsId with the same three checks as addBudget; the
	 * dispatcher entry uses that id and no new uuid.
	 */
	private void saveBudget() {
		BigDecimal sum = new BigDecimal("0");
		try {
			sum = new BigDecimal(budgetSum.getText().toString());
		} catch (Exception ex) {
		}

		if (budgetName.getText().toString().trim().equals("")) {
			Toast.makeText(getActivity(), getResources().getText(R.string.name_required), Toast.LENGTH_SHORT).show();

			if (edit_button != null) {
				edit_button.setEnabled(true);
			}
		} else if (sum.compareTo(new BigDecimal("0")) <= 0) {
			Toast.makeText(getActivity(), getResources().getText(R.string.sum_required), Toast.LENGTH_SHORT).show();

			if (edit_button != null) {
				edit_button.setEnabled(true);
			}
		} else if (selectCurrency == null) {
			Toast.makeText(getActivity(), getResources().getText(R.string.currency_required), Toast.LENGTH_SHORT)
					.show();

			if (edit_button != null) {
				edit_button.setEnabled(true);
			}
		} else {
			Budget db = new Budget(getActivity());
			long id = 0;
			if (dType.equalsIgnoreCase("Costs")) {
				id = db.editDetailsCosts(budgetDetailsId, budgetName.getText().toString(), budgetDescription.getText()
						.toString(), selectCurrency, sum);
			} else if (dType.equalsIgnoreCase("Income")) {
				id = db.editDetailsIncome(budgetDetailsId, budgetName.getText().toString(), budgetDescription.getText()
						.toString(), selectCurrency, sum);
			}

			if (id > 0) {
				SynchDb db1 = new SynchDb(getActivity(), db.getSQLiteDatabase());
				// The ternaries give income labels to any type other than "Costs"; this is reached
				// only when id is positive, which needs a matching type.
				long res = db1.addToDispatcherPublic(
						dType.equalsIgnoreCase("Costs") ? "EDIT_BUDGET_COSTS"
								: "EDIT_BUDGET_INCOME",
						dType.equalsIgnoreCase("Costs") ? "budgetcosts" : "budgetincome", budgetDetailsId);

				if (res > 0
						&& PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
								getString(R.string.pr_is_sync), false)) {
					getActivity().startService(new Intent(getActivity(), SyncService4.class));
				}

				updateBudgetList();
			}

			try {
				View view = getActivity().getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			} catch (Exception ex) {
			}

			dismiss();
		}
	}

	/**
	 * Refreshes the costs or income list only when the host is BudgetDetailsActivity; a tag with
	 * no attached fragment leaves nothing to update.
	 */
	private void updateBudgetList() {
		String tag = null;

		if (getActivity() instanceof BudgetDetailsActivity) {
			if (dType.equalsIgnoreCase("Costs")) {
				tag = ((BudgetDetailsActivity) getActivity()).getBudgetCostsFragmentTag();
			} else if (dType.equalsIgnoreCase("Income")) {
				tag = ((BudgetDetailsActivity) getActivity()).getBudgetIncomeFragmentTag();
			}

			BudgetDetailsListFragment frag = (BudgetDetailsListFragment) getActivity().getSupportFragmentManager()
					.findFragmentByTag(tag);

			if (frag != null) {
				frag.updateElements();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Disabling the button first means a second tap cannot start a second write while this one
		// runs.
		switch (v.getId()) {
		case R.id.budget_edit_button:
			if (edit_button != null) {
				edit_button.setEnabled(false);
			}

			if (budgetDetailsId != null && budgetDetailsId > 0) {
				saveBudget();
			} else {
				addBudget();
			}
			break;
		case R.id.budget_edit_cancel_button:
			dismiss();
			break;
		case R.id.calc:
			showCalc();
			break;
		}
	}

	/**
	 * theme holds the dialog-style theme chosen in onCreate and is passed to the calculator.
	 */
	private int style = 0, theme = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = getActivity().getSharedPreferences("ZalbezoPrefsFile", Context.MODE_PRIVATE);

		String theme_transaction_edit = settings.getString("theme_budget_details_edit", "window");

		// The two light app themes get the light dialog or full-window style; any other theme gets
		// the dark ones.
		if (((App) getActivity().getApplication()).getThemeApp() == R.style.Theme_Zalbezo_Sherlock_Light
				|| ((App) getActivity().getApplication()).getThemeApp() == R.style.Theme_Sherlock_Light_Translucent) {
			theme = R.style.Theme_Zalbezo_Sherlock_Light_Dialog;
			if (theme_transaction_edit.equals("dialog")) {
				setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Zalbezo_Sherlock_Light_Dialog);
			} else {
				setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Zalbezo_Sherlock_Light);
			}
		} else {
			theme = R.style.Theme_Zalbezo_Sherlock_Dialog;
			if (theme_transaction_edit.equals("dialog")) {
				setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Zalbezo_Sherlock_Dialog);
			} else {
				setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Zalbezo_Sherlock);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Null ids are left out; onCreateView then restores budgetDetailsId as -1 and keeps
		// budgetId unchanged.
		if (budgetDetailsId != null) {
			outState.putLong("budgetDetailsId", budgetDetailsId);
		}
		if (budgetId != null) {
			outState.putLong("budgetId", budgetId);
		}
		outState.putString("dType", dType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// A missing key yields -1, which keeps the fragment in add mode.
			budgetDetailsId = savedInstanceState.getLong("budgetDetailsId", -1);
			if (savedInstanceState.containsKey("budgetId")) {
				budgetId = savedInstanceState.getLong("budgetId");
			}
			if (savedInstanceState.getString("dType") != null) {
				dType = savedInstanceState.getString("dType");
			}
		}

		getDialog().setTitle(R.string.budget);

		View v = inflater.inflate(R.layout.budget_details_edit_add, null);

		// Falls back to "RUR" when no default currency is stored; this must run before init, which
		// reads the code of selectCurrency.
		selectCurrency = Currency.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				getString(R.string.pr_currencies_default), "RUR"));

		init(v);

		return v;
	}
}
