/*
 * Edits the account named by the "accountId" extra. onCreate binds the views and fills the
 * currency spinner, showFields copies the stored row into the form, and chechMobileBank then sets
 * the number fields' enabled state from the checkbox. Saving checks the name, writes every field
 * back through Account.edit, hides the keyboard and closes without returning a result or queuing a
 * sync record. The order in onCreate matters: the adapter must exist before showFields selects a
 * spinner position, and the checkbox must be set before chechMobileBank reads it.
 */
package org.zalbezo.android.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.billing.BillingController;
import org.zalbezo.android.mobilebank.LogMobileBankActivity;

/**
 * Изменение счета
 */
public class AccountEditActivity extends Activity implements View.OnClickListener {
    /**
     * Row id of the account being edited, taken from the launching intent.
     */
    private Long accountId;
    private EditText accountName;
    private EditText accountDescription;
    private EditText mobile_bank_card_number;
    private EditText mobile_bank_serv_number;
    private CheckBox mobile_bank_enable;
    private Spinner currencydefaultSpinner;

    /**
     * Set from preferences in onCreate and from the spinner when saving; the spinner itself starts
     * on the account's stored currency.
     */
    private Currency currencyDefault = Currency.RUR;
    /**
     * Backs the spinner adapter in the same order, so a spinner position indexes this array
     * directly.
     */
    private CharSequence[] arrayCurrency;

    /**
     * Applies the checkbox's current state at once, because showFields set it before any listener
     * existed, then follows each later toggle.
     */
    private void chechMobileBank() {
        if (mobile_bank_enable.isChecked()) {
            mobile_bank_card_number.setEnabled(true);
            mobile_bank_serv_number.setEnabled(true);
        } else {
            mobile_bank_card_number.setEnabled(false);
            mobile_bank_serv_number.setEnabled(false);
        }

        mobile_bank_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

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

    /** Сохранить счет */
    private void saveAccount() {
        // A name made only of spaces is rejected with a toast and the form stays open.
        if (accountName.getText().toString().trim().equals("")) {
            Toast.makeText(this,
                    getResources().getText(R.string.name_required),
                    Toast.LENGTH_SHORT).show();
        } else {

            currencyDefault = Currency
                    .valueOf(arrayCurrency[currencydefaultSpinner
                            .getSelectedItemPosition()].toString());

            Account orm = new Account(this);
            // The currency code is read at the spinner position; the last two arguments are the
            // same fixed values the add screen passes.
            orm.edit(accountId, accountName.getText().toString(),
                    accountDescription.getText().toString(),
                    arrayCurrency[currencydefaultSpinner
                            .getSelectedItemPosition()].toString(),
                    mobile_bank_enable.isChecked(),
                    mobile_bank_card_number.getText().toString(),
                    mobile_bank_serv_number.getText().toString(), false,
                    "EMPTY");
            try {
                orm.close();
            } catch (Exception e) {
            }

            // Failures while hiding the keyboard are swallowed so they cannot stop finish() below.
            try {
                // Check if no view has focus:
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } catch (Exception e) {
            }
            // Closes without setResult, so the caller gets no id back.
            finish();
        }
    }

    /** Показываем поля */
    private void showFields() {
        Account orm = new Account(this);
        Cursor c = orm.selectOneField(accountId);

        if (c != null) {
            startManagingCursor(c);

            accountName.setText(c.getString(c.getColumnIndex("name")));
            accountDescription.setText(c.getString(c
                    .getColumnIndex("description")));

            // A stored "0" leaves the box unchecked; any other stored value checks it.
            mobile_bank_enable
                    .setChecked(c
                            .getString(
                                    c.getColumnIndex("mobile_bank_enabled"))
                            .equals("0") ? false : true);

            mobile_bank_card_number
                    .setText(c.getString(c
                            .getColumnIndex("mobile_bank_card_number")));

            mobile_bank_serv_number
                    .setText(c.getString(c
                            .getColumnIndex("mobile_bank_serv_number")));

            // Selects the position whose code equals the stored currency; with codes
            // {"RUR","USD","EUR"} and "EUR" stored the spinner moves to 2, and with no match it
            // keeps its first item.
            int i = 0;
            for (CharSequence item : arrayCurrency) {
                if (item.toString().equals(
                        c.getString(c.getColumnIndex("currencydefault")))) {
                    currencydefaultSpinner.setSelection(i);
                }
                i++;
            }

            // The cursor is released from activity management before being closed here.
            stopManagingCursor(c);
            c.close();
        } else {
            // With no row found the error toast is shown and the form stays empty but editable.
            Toast.makeText(this,
                    getResources().getText(R.string.error),
                    Toast.LENGTH_LONG).show();
        }
        try {
            orm.close();
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.account_edit_button:
            saveAccount();
            break;
        case R.id.account_edit_cancel_button:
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

        setContentView(R.layout.account_edit);
        accountId = getIntent().getExtras().getLong("accountId");
        accountName = (EditText) findViewById(R.id.account_edit_name);
        accountDescription = (EditText) findViewById(R.id.account_edit_description);
        mobile_bank_enable = (CheckBox) findViewById(R.id.mobile_bank_enable);
        mobile_bank_card_number = (EditText) findViewById(R.id.mobile_bank_card_number);
        mobile_bank_serv_number = (EditText) findViewById(R.id.mobile_bank_serv_number);
        currencydefaultSpinner = (Spinner) findViewById(R.id.currencydefault);
        ((ImageButton) findViewById(R.id.mobile_bank_logs))
                .setOnClickListener(this);

        Button buttonAdd = (Button) findViewById(R.id.account_edit_button);
        Button buttonCancel = (Button) findViewById(R.id.account_edit_cancel_button);

        buttonAdd.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);

        // Falls back to "RUR" when the preference has never been set.
        currencyDefault = Currency.valueOf(settings.getString(
                this.getString(R.string.pr_currencies_default), "RUR"));

        arrayCurrency = Currency.getArrayCode(this);
        currencydefaultSpinner.setAdapter(new ArrayAdapter(this,
                R.layout.list_item_spiner, R.id.item, arrayCurrency));

        // showFields must run after the adapter is set and before chechMobileBank.
        showFields();
        chechMobileBank();

        BillingController.isPurchased(this, "remove_ads_family_budget");
    }
}
