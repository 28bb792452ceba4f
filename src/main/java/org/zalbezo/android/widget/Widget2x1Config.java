/*
 * Configuration screen for a 2x1 home-screen widget. It fills a spinner with accounts from
 * Account.selectAll and lets the user choose all accounts or a single one, rounding, and a black
 * or blue style. On save it writes these choices to shared preferences under keys ending in the
 * widget id. onCreate wires the views and listeners and presets a cancelled result, onClick checks
 * the input and saves it, and onDestroy releases the cursor and the account object.
 */
package org.zalbezo.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;

public class Widget2x1Config extends Activity implements View.OnClickListener {

	private Account account;

	private Cursor cursor;

	private CheckBox all_accounts;

	private Spinner list_accounts;

	private RadioButton radioButtonBlack;

	private RadioButton radioButtonBlue;

	/**
	 * Stays 0 until save reads the id from the launching intent's extras, so without extras every
	 * key ends in "_0".
	 */
	int mAppWidgetId = 0;

	/**
	 * Set by the radio listeners and read on save; this default applies when neither radio button
	 * is ever checked.
	 */
	private String style = "black";

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.save_button:
			// This local shadows the field of the same name and looks up the same view by id.
			CheckBox all_accounts = (CheckBox) findViewById(R.id.all_accounts);
			CheckBox round_sum = (CheckBox) findViewById(R.id.round_sum);
			// The spinner item id is the cursor row id, and getSelectedItemId returns
			// INVALID_ROW_ID (Long.MIN_VALUE) when nothing is selected, so "<= 0" also rejects an
			// empty account list.
			if (!all_accounts.isChecked() && list_accounts.getSelectedItemId() <= 0) {
				Toast.makeText(this,
						getResources().getText(R.string.account_required),
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// When the extra is missing, INVALID_APPWIDGET_ID (0) is used.
					mAppWidgetId = extras.getInt(
							AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID);
				}
				SharedPreferences settings = getSharedPreferences("ZalbezoPrefsFile", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("pr_widget_show_sum_all_account_2x1_"+mAppWidgetId, all_accounts.isChecked());
				if (all_accounts.isChecked()) {
					// -1 is stored instead of a real account id to mark "all accounts".
					editor.putLong("pr_widget_show_sum_id_account_2x1_"+mAppWidgetId, (long) -1);
				} else {
					editor.putLong("pr_widget_show_sum_id_account_2x1_"+mAppWidgetId, list_accounts.getSelectedItemId());
				}
				if (round_sum.isChecked()) {
					editor.putBoolean("pr_widget_round_sum_2x1_"+mAppWidgetId, true);
				} else {
					editor.putBoolean("pr_widget_round_sum_2x1_"+mAppWidgetId, false);
				}
				editor.putString("pr_widget_style_2x1_"+mAppWidgetId, style);
				// commit writes synchronously, so the values are stored before the widget refresh
				// is requested.
				editor.commit();
				Widget2x1.updateTheWidget();
	            Intent resultValue = new Intent();
	            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				// Returning RESULT_OK with the widget id tells the host to add the widget; on
				// cancel the RESULT_CANCELED set in onCreate stands.
				setResult(RESULT_OK, resultValue);
				finish();
			}
			break;
		case R.id.cancel_button:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// если конфигурация завершилась неудачно
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_add_costs_config);
		account = new Account(this);
		list_accounts = (Spinner) findViewById(R.id.list_accounts);
		radioButtonBlack = (RadioButton) findViewById(R.id.radioButtonBlack);
		radioButtonBlue = (RadioButton) findViewById(R.id.radioButtonBlue);
		LinearLayout styleBlack1x2 = (LinearLayout) findViewById(R.id.styleBlack1x2);
		LinearLayout styleBlack2x1 = (LinearLayout) findViewById(R.id.styleBlack2x1);
		LinearLayout styleBlue1x2 = (LinearLayout) findViewById(R.id.styleBlue1x2);
		LinearLayout styleBlue2x1 = (LinearLayout) findViewById(R.id.styleBlue2x1);
		// The shared layout holds style previews for both widget sizes, and only the 2x1 ones are
		// shown here.
		styleBlack1x2.setVisibility(View.GONE);
		styleBlack2x1.setVisibility(View.VISIBLE);
		styleBlue1x2.setVisibility(View.GONE);
		styleBlue2x1.setVisibility(View.VISIBLE);
		cursor = account.selectAll();
		// The activity now manages this cursor's lifecycle alongside its own.
		startManagingCursor(cursor);
		final SimpleCursorAdapter accounts = new SimpleCursorAdapter(this,
				R.layout.list_item_spiner, cursor, new String[] { "name" },
				new int[] { R.id.item });
		list_accounts.setAdapter(accounts);
		all_accounts = (CheckBox) findViewById(R.id.all_accounts);
		// The spinner is disabled while "all accounts" is checked, because save then ignores its
		// selection.
		all_accounts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (all_accounts.isChecked()) {
					list_accounts.setEnabled(false);
				} else {
					list_accounts.setEnabled(true);
				}
			}
		});
	    radioButtonBlack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	          if (isChecked) {
	        	  // Each radio button unchecks the other by hand, so they act as a pair and the
	        	  // last one checked sets style.
	        	  radioButtonBlue.setChecked(false);
	        	  style = "black";
	          }
	        }
	    });
	    radioButtonBlue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	          if (isChecked) {
	        	  radioButtonBlack.setChecked(false);
	        	  style = "blue";
	          }
	        }
	    });
		Button save = (Button) findViewById(R.id.save_button);
		Button cancel = (Button) findViewById(R.id.cancel_button);
		save.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Each close has its own try, so a failure in the first still lets the account close and
		// super.onDestroy run.
		try {
			cursor.close();
		} catch (Exception ignored) {
		}
		try {
			account.close();
		} catch (Exception ignored) {
		}
		super.onDestroy();
	}

}
