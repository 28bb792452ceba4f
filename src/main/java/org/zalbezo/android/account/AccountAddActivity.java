/*
 * Shows a form for creating an account with a name, a description, a default currency and optional
 * mobile-bank card and service numbers. Pressing add stores the account through Account with a new
 * upper-case random UUID. It then queues an ADD_ACCOUNT record through SynchDb on the same
 * database and starts SyncService when that record was queued and the sync preference is on. On
 * success the new row id goes back to the caller, and the screen then hides the keyboard and
 * closes. onCreate must run first, because it binds the fields and fills arrayCurrency, which
 * addAccount indexes by spinner position.
 */
package org.zalbezo.android.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.UUID;

import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.billing.BillingController;
import org.zalbezo.android.mobilebank.LogMobileBankActivity;
import org.zalbezo.android.sync.SyncService;
import org.zalbezo.android.sync.SynchDb;

public class AccountAddActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "AccountAddActivity";

	private EditText mobile_bank_card_number;
	private EditText mobile_bank_serv_number;
	private CheckBox mobile_bank_enable;
	private Spinner currencydefaultSpinner;

	/**
	 * Currency codes from Currency.getArrayCode, in the same order as the spinner adapter, so a
	 * spinner position indexes this array directly.
	 */
	private CharSequence[] arrayCurrency;
	/**
	 * Starts as RUR and is replaced in onCreate by the preferred currency, which only chooses the
	 * spinner's initial selection.
	 */
	private Currency currencyDefault = Currency.RUR;

	private void addAccount() {
		String accountName = ((EditText) findViewById(R.id.account_add_name))
				.getText().toString();
		String accountDescription = ((EditText) findViewById(R.id.account_add_description))
				.getText().toString();

		// Trimming rejects a name made only of spaces; the toast is shown and the form stays open.
		if (accountName.trim().equals("")) {
			Toast.makeText(this,
					getResources().getText(R.string.name_required),
					Toast.LENGTH_LONG).show();
		} else {
			long id = -1;
			Account orm = new Account(this);
			// Any exception from here up to finish() is caught below and its message shown as a
			// toast, leaving the form open.
			try {
				currencyDefault = Currency
						.valueOf(arrayCurrency[currencydefaultSpinner
								.getSelectedItemPosition()].toString());

				// The same UUID is stored on the account row and on the dispatcher record, so both
				// carry one key.
				String mUUID = UUID.randomUUID().toString().toUpperCase();

				id = orm.add(accountName, accountDescription,
						arrayCurrency[currencydefaultSpinner
								.getSelectedItemPosition()].toString(),
						mobile_bank_enable.isChecked(),
						mobile_bank_card_number.getText().toString(),
						mobile_bank_serv_number.getText().toString(), false,
						"EMPTY", mUUID);

				Log.d(TAG, "mobile bank enavbled: "
						+ mobile_bank_enable.isChecked());

				if (id > 0) {

					boolean isSync = false;

					if (id > 0) {
						// SynchDb works on orm's open database, so this must happen before
						// orm.close() below.
						SynchDb synchDb = new SynchDb(this,
								orm.getSQLiteDatabase());
						{
							long t = synchDb.addToDispatcherPublic(
									"ADD_ACCOUNT", "account", id, mUUID);

							// The sync preference is read only when the dispatcher returned a
							// positive id; it defaults to false when unset.
							if (t > 0) {
								isSync = PreferenceManager
										.getDefaultSharedPreferences(this)
										.getBoolean(
												getString(R.string.pr_is_sync),
												false);
							}
						}

					}
					if (isSync) {
						Intent intent = new Intent(this, SyncService.class);
						startService(intent);
					}

					// The caller receives the new row id as the long extra "id".
					Intent intent = new Intent();
					intent.putExtra("id", id);
					setResult(RESULT_OK, intent);
				}
				// The finally block repeats the close for paths that throw, and ignores any
				// exception it raises.
				orm.close();
				try {

					// Failures while hiding the keyboard are swallowed so they cannot stop
					// finish() below.
					View view = this.getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				} catch (Exception e) {
				}
				// This runs even when id was not positive, in which case no result was set.
				finish();
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				try {
					orm.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Only registers the listener, so the two number fields start in whatever enabled state the
	 * layout gives them and change on each toggle.
	 */
	private void chechMobileBank() {
		mobile_bank_enable
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							mobile_bank_card_number.setEnabled(true);
							mobile_bank_serv_number.setEnabled(true);
						} else {
							mobile_bank_card_number.setEnabled(false);
							mobile_bank_serv_number.setEnabled(false);
						}

					}
				});

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.account_add_button:
			addAccount();
			break;
		case R.id.account_add_cancel_button:
			finish();
			break;
		case R.id.mobile_bank_logs:
			Intent intent = new Intent();
			intent.setClass(this, LogMobileBankActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.account_add);
		Button buttonAdd = (Button) findViewById(R.id.account_add_button);
		Button buttonCancel = (Button) findViewById(R.id.account_add_cancel_button);
		ImageButton mobile_bank_logs = (ImageButton) findViewById(R.id.mobile_bank_logs);
		mobile_bank_logs.setOnClickListener(this);

		mobile_bank_enable = (CheckBox) findViewById(R.id.mobile_bank_enable);
		mobile_bank_card_number = (EditText) findViewById(R.id.mobile_bank_card_number);
		mobile_bank_serv_number = (EditText) findViewById(R.id.mobile_bank_serv_number);
		currencydefaultSpinner = (Spinner) findViewById(R.id.currencydefault);

		Log.d(TAG, "onCreate; mobile bank enabled: "
				+ mobile_bank_enable.isChecked());

		chechMobileBank();

		buttonAdd.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		BillingController.isPurchased(this, "remove_ads_family_budget");
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Falls back to "RUR" when the preference has never been set.
		currencyDefault = Currency.valueOf(settings.getString(this
				.getString(R.string.pr_currencies_default), "RUR"));

		arrayCurrency = Currency.getArrayCode(this);
		currencydefaultSpinner.setAdapter(new ArrayAdapter(this,
				R.layout.list_item_spiner, R.id.item, arrayCurrency));
		int i = 0;

		// Selects the position whose code equals the preferred currency; with codes {"RUR","USD"}
		// and a preference of USD the spinner is set to 1, and with no match it keeps its first
		// item.
		for (CharSequence itemc : arrayCurrency) {
			if (itemc.toString().equals(currencyDefault.getCode())) {
				currencydefaultSpinner.setSelection(i);
			}
			i++;
		}

	}

}
