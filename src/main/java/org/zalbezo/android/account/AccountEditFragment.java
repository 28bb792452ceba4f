/*
 * A dialog fragment that either adds a new account or edits an existing one, depending on whether
 * it holds an account id above zero. onCreateView inflates the layout and init wires the widgets,
 * fills both currency spinners and the icon gallery, and, in edit mode, loads the stored values
 * through showFields. The edit button leads to addAccount or saveAccount. Each writes through
 * Account, records a balance correction, queues sync dispatcher entries through SynchDb, starts
 * SyncService4 when sync is enabled in preferences, refreshes the account list and dismisses. The
 * account id survives recreation through the saved instance state bundle.
 */
package org.zalbezo.android.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;

import org.zalbezo.android.Currency;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.R;
import org.zalbezo.android.costs.TransactionEditFragment;
import org.zalbezo.android.mobilebank.LogMobileBankActivity;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;
import org.zalbezo.android.utils.Text;

/**
 * Implements View.OnClickListener so one onClick method handles the edit, cancel and mobile bank
 * log buttons.
 */
public class AccountEditFragment extends DialogFragment implements View.OnClickListener
{
	private static final String TAG = "AccountEditFragment";

	/**
	 * The widget fields are bound in init from the inflated layout and stay null until
	 * onCreateView has run, so no method that reads them may be called earlier.
	 */
	private EditText accountName, mobile_bank_card_number, mobile_bank_serv_number, balance_sum;
	private IcsSpinner currencydefaultSpinner, balance_currency;
	private EditText accountDescription;
	
	private View selectedViewGallery;
	
	private Button edit_button, cancel_button;
	private Gallery gallery;
	
	private CheckBox isCloseAccount, mobile_bank_enable;

	/**
	 * Both start as RUR, but init overwrites them with the default currency from preferences. In
	 * edit mode showFields may then replace selectCurrency with the account's stored currency.
	 */
	private Currency currencyDefault = Currency.RUR, selectCurrency = currencyDefault;

	/**
	 * A null id, or one not above zero, means add mode; a positive id means edit mode.
	 */
	private Long accountId;

    private HashMap<Currency, BigDecimal> balanceAllCurrency = new HashMap<Currency, BigDecimal>();

    /**
     * Fragment tag of a TransactionEditFragment that is told the new account id once an account
     * has been added.
     */
    private String transactionTag;

    public AccountEditFragment()
    {
        super();
    }

    public AccountEditFragment(Long accountId)
    {
        this.accountId = accountId;
    }

	/**
	 * Inserts a new account under a random upper-case UUID, then a start-balance correction under
	 * a second UUID, then the sync dispatcher rows. If the block throws, the exception message is
	 * shown as a toast and the dialog stays open. A blank or whitespace-only name shows
	 * name_required instead.
	 */
	private void addAccount()
	{
		String name = accountName.getText().toString();
		String description = accountDescription.getText().toString();
		String startBalance_string = balance_sum.getText().toString();
		// Text that BigDecimal cannot parse, such as an empty field, leaves the start balance at
		// zero. A comma decimal separator is read as a point, so "12,50" is kept as 12.50.
		BigDecimal startBalance = new BigDecimal("0.0");
		try
		{
			startBalance = new BigDecimal(startBalance_string.replace(',', '.'));
		}
		catch (Exception e)
		{
		}

		if (!name.trim().equals(""))
		{
			Account account = new Account(getActivity());
			try
			{
				// Currency.valueOf throws when the spinner's code is not an enum constant name,
				// which lands in the catch below as a toast.
				currencyDefault = Currency.valueOf(arrayCurrency[currencydefaultSpinner.getSelectedItemPosition()].toString());

				String iconName = "EMPTY";
				// A gallery position at or past the end of the icon name list stores EMPTY instead
				// of indexing beyond it.
				if (gallery != null && gallery.getSelectedItemPosition() < AccountIconAdapter.listIconName.length)
				{
					iconName = AccountIconAdapter.listIconName[gallery.getSelectedItemPosition()];
				}

				String uuidAccount = UUID.randomUUID().toString().toUpperCase();
				long idAccount = account.add(name, description, arrayCurrency[currencydefaultSpinner.getSelectedItemPosition()].toString(), mobile_bank_enable.isChecked(), mobile_bank_card_number.getText().toString(),
						mobile_bank_serv_number.getText().toString(), isCloseAccount.isChecked(), iconName, uuidAccount);
				// Only a positive row id counts as an insert. Otherwise no correction, sync or
				// list refresh happens, yet the keyboard is still hidden and the dialog dismissed.
				if (idAccount > 0)
				{
					String uuidCorrection = UUID.randomUUID().toString().toUpperCase();
					// The correction uses the balance spinner's currency, which may differ from
					// the account's default currency, and zero when the typed balance could not be
					// parsed.
					long addCorrection = account.addCorrection(idAccount, Currency.valueOf(arrayCurrency[balance_currency.getSelectedItemPosition()].toString()), startBalance, uuidCorrection);

					SynchDb sinch = new SynchDb(getActivity(), account.getSQLiteDatabase());
					boolean isSinch = false;
					
					// isSinch becomes true when either dispatcher insert returns a positive id.
					// The service is then started once, and only if pr_is_sync is true; it
					// defaults to false.
					if (addCorrection > 0 ) {
						if ( sinch.addToDispatcherPublic("ADD_CORRECTION", "transactiontab", addCorrection, uuidCorrection) > 0)
							isSinch = true;
					}
					// add to sync table
					if (sinch.addToDispatcherPublic("ADD_ACCOUNT", "account", idAccount, uuidAccount) > 0)
						isSinch = true;
					if (isSinch && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pr_is_sync), false)) {
						getActivity().startService(new Intent(getActivity(), SyncService4.class));
					}
					
					
					// When the dialog was opened from a transaction editor, that fragment receives
					// the new id so it can switch to the account just created.
					if (transactionTag != null)
    				{
        				TransactionEditFragment transactionFrgm = (TransactionEditFragment) getActivity().getSupportFragmentManager().findFragmentByTag(transactionTag);
        				if (transactionFrgm != null)
        				{
        					transactionFrgm.updateAccount(idAccount);
        				}
    				}
					
					updateAccountList();

					// The result goes to the hosting activity, not to this fragment, and reaches a
					// caller only when the activity was started for a result.
					Intent intent = new Intent();
					intent.putExtra("id", idAccount);
					getActivity().setResult(Activity.RESULT_OK, intent);
				}
				account.close();

				// Hiding the keyboard sits in its own try, so a failure there still lets dismiss
				// run.
				try
				{
				View view = getActivity().getCurrentFocus();
				if (view != null)
				{
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				}
				catch (Exception e)
				{
				}
				dismiss();
			}
			catch (Exception e)
			{
				// onClick disabled the button before this call, so it is enabled again here to
				// allow a retry.
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				if (edit_button != null)
				{
					edit_button.setEnabled(true);
				}
			}
			finally
			{
				// Closes the account on every path, including an exception thrown before the
				// earlier close; any error from closing is swallowed.
				try
				{
					account.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		else
		{
			Toast.makeText(getActivity(), getResources().getText(R.string.name_required), Toast.LENGTH_LONG).show();
			if (edit_button != null)
			{
				edit_button.setEnabled(true);
			}
		}
	}

	/**
	 * Sets the enabled state of the card and service number fields from the checkbox right now,
	 * then keeps them in step through a listener. In edit mode it must run after showFields so
	 * that the loaded checkbox state is applied.
	 */
	private void chechMobileBank()
	{
		if (mobile_bank_enable.isChecked())
		{
			mobile_bank_card_number.setEnabled(true);
			mobile_bank_serv_number.setEnabled(true);
		}
		else
		{
			mobile_bank_card_number.setEnabled(false);
			mobile_bank_serv_number.setEnabled(false);
		}
		mobile_bank_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					mobile_bank_card_number.setEnabled(true);
					mobile_bank_serv_number.setEnabled(true);
				}
				else
				{
					mobile_bank_card_number.setEnabled(false);
					mobile_bank_serv_number.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Converts density-independent pixels with the display metrics; for example 10 dp on a screen
	 * with density 2.0 gives 20 px.
	 */
	private float dipToPx(Context c, int size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, c.getResources().getDisplayMetrics());
	}

	/**
	 * Lookup order matters: the widgets are found first, then the preference currency and the
	 * spinner adapters are set. Next come the listeners and gallery, then showFields in edit mode,
	 * which overrides the defaults, then the mobile bank state, the zoom button and the delayed
	 * focus.
	 */
	private void init(final View view)
	{
		((ImageButton) view.findViewById(R.id.mobile_bank_logs)).setOnClickListener(this);

		accountName = (EditText) view.findViewById(R.id.account_edit_name);
		accountDescription = (EditText) view.findViewById(R.id.account_edit_description);
		currencydefaultSpinner = (IcsSpinner) view.findViewById(R.id.currencydefault);
		mobile_bank_enable = (CheckBox) view.findViewById(R.id.mobile_bank_enable);
		mobile_bank_card_number = (EditText) view.findViewById(R.id.mobile_bank_card_number);
		mobile_bank_serv_number = (EditText) view.findViewById(R.id.mobile_bank_serv_number);
		edit_button = (Button) view.findViewById(R.id.account_edit_button);
		cancel_button = (Button) view.findViewById(R.id.account_edit_cancel_button);
		balance_sum = (EditText) view.findViewById(R.id.balance_sum);
		balance_currency = (IcsSpinner) view.findViewById(R.id.balance_currency);

		edit_button.setOnClickListener(this);
		cancel_button.setOnClickListener(this);

		// The preference default is RUR. A stored string that is not a Currency constant name
		// makes valueOf throw.
		currencyDefault = selectCurrency = Currency.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pr_currencies_default), "RUR"));
		// Both spinners share this array, so a selected position in either one maps back to the
		// same currency code in addAccount and saveAccount.
		arrayCurrency = Currency.getArrayCode(getActivity());
		currencydefaultSpinner.setAdapter(new ArrayAdapter<CharSequence>(getActivity(),
				R.layout.list_item_spiner, R.id.item, arrayCurrency));
		int defCurrencyPosition = Currency.getArrayCodePosition(getActivity(), currencyDefault.getCode());
		currencydefaultSpinner.setSelection(defCurrencyPosition);
		balance_currency.setAdapter(new ArrayAdapter<CharSequence>(getActivity(),
				R.layout.list_item_spiner, R.id.item, arrayCurrency));
		balance_currency.setSelection(Currency.getArrayCodePosition(getActivity(), selectCurrency.getCode()));
		// In edit mode, picking a currency loads the account's stored sum in that currency into
		// the balance field. In add mode the field is left as typed.
		balance_currency.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(IcsAdapterView<?> parent, View vItem, int pos, long id)
			{
				if (accountId != null)
				{
					BigDecimal startBalance;
					Account account = new Account(getActivity());
					Cursor cur = account.selectOneCurrencySum(accountId, Currency.getCurrencyNum(pos, getActivity()));
					if (cur != null)
					{
						// A sum column that is null or not numeric leaves zero, which is then
						// shown through Text.doubleToString.
						startBalance = new BigDecimal(0);
						try
						{
							startBalance = new BigDecimal(cur.getString(cur.getColumnIndex("sum")));
						}
						catch (Exception e)
						{
						}

						balance_sum.setText(Text.doubleToString(startBalance.doubleValue()));
						getActivity().stopManagingCursor(cur);
						cur.close();
					}
				}
			}

			@Override
			public void onNothingSelected(IcsAdapterView<?> parent)
			{
			}
		});

		isCloseAccount = (CheckBox) view.findViewById(R.id.is_close_account);

		gallery = (Gallery) view.findViewById(R.id.galleryIcon);
		gallery.setAdapter(new AccountIconAdapter(getActivity()));

		final int colorSelected = getActivity().getResources().getColor(R.color.selected_gallery);
		final int colorNoSelected = getActivity().getResources().getColor(R.color.transparent);

		// Starts on the first icon and highlights it. getSelectedView can return null before
		// layout, hence the check.
		gallery.setSelection(0);
		selectedViewGallery = gallery.getSelectedView();
		if (selectedViewGallery != null)
			selectedViewGallery.setBackgroundColor(colorSelected);
		// selectedViewGallery holds the one highlighted view: the previous view goes back to
		// transparent and the new one takes the selected colour.
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				if (selectedViewGallery != null)
					selectedViewGallery.setBackgroundColor(colorNoSelected);
				selectedViewGallery = v;
				if (selectedViewGallery != null)
					selectedViewGallery.setBackgroundColor(colorSelected);

			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		
		// Only a positive id switches the button to Edit and loads the stored account; anything
		// else stays in add mode with the Add label.
		if (accountId != null && accountId > 0)
		{
			edit_button.setText(R.string.edit);
			showFields();
		}
		else
		{
			edit_button.setText(R.string.add);
		}

		chechMobileBank();
		
		ImageButton zoom_button = (ImageButton) view.findViewById(R.id.zoom_button);
			final SharedPreferences settings = getActivity().getSharedPreferences("ZalbezoPrefsFile", 0);
			
			// Falls back to window, so the icon shows zoom_down unless the stored value is exactly
			// dialog.
			final String theme_account_edit = settings.getString("theme_account_edit", "window");
			if (!theme_account_edit.equals("dialog"))
				zoom_button.setImageResource(R.drawable.zoom_down);
			else
				zoom_button.setImageResource(R.drawable.zoom_up);
			// The click flips the stored value and commits synchronously. It then replaces this
			// dialog with a fresh one under the same tag, carrying the same account id and
			// transaction tag.
			zoom_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SharedPreferences.Editor editor = settings.edit();

					if (theme_account_edit.equals("dialog"))
					{
						editor.putString("theme_account_edit", "window");
					}
					else
					{
						editor.putString("theme_account_edit", "dialog");
					}
					editor.commit();

					// The new instance is retained across configuration changes and shown under
					// this fragment's tag on the same fragment manager.
					dismiss();
					AccountEditFragment df;
                	if (accountId != null)
                	{
                    	df = new AccountEditFragment(accountId);
                	}
                	else
                	{
                    	df = new AccountEditFragment();
                	}
                	df.setRetainInstance(true);
                	df.setTransactionTag(transactionTag);
                	df.show(getFragmentManager(), getTag());
				}
			});

			// simulate a tap on the name field so it takes focus
			Handler h = new Handler();
			// The 200 ms delay lets the view be laid out before a synthetic down and up pair at
			// coordinates 0,0 is sent to the name field.
			h.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					accountName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(),
							MotionEvent.ACTION_DOWN, 0, 0, 0));
					accountName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(),
							MotionEvent.ACTION_UP, 0, 0, 0));
				}
			}, 200);

	}

	/**
	 * Updates the row for accountId with the current form values. A positive count from edit leads
	 * to a new correction, the sync entries, a list refresh and a service start. The dialog
	 * dismisses whether or not the update changed a row.
	 */
	private void saveAccount()
	{
		String startBalance_string = balance_sum.getText().toString();
		BigDecimal startBalance = new BigDecimal("0.0");
		try
		{
			startBalance = new BigDecimal(startBalance_string.replace(',', '.'));
		}
		catch (Exception e)
		{
		}

		if (!accountName.getText().toString().trim().equals(""))
		{
			// The default currency field follows the spinner, and an unknown code makes
			// Currency.valueOf throw.
			currencyDefault = Currency.valueOf(arrayCurrency[currencydefaultSpinner
					.getSelectedItemPosition()].toString());

			Account account = new Account(getActivity());

			String iconName = "EMPTY";
			if (gallery != null && gallery.getSelectedItemPosition() < AccountIconAdapter.listIconName.length)
			{
				iconName = AccountIconAdapter.listIconName[gallery.getSelectedItemPosition()];
			}

			if (account.edit(accountId, accountName.getText().toString(), accountDescription.getText().toString(),
					arrayCurrency[currencydefaultSpinner.getSelectedItemPosition()].toString(),
					mobile_bank_enable.isChecked(), mobile_bank_card_number.getText().toString(), mobile_bank_serv_number.getText()
							.toString(), isCloseAccount.isChecked(), iconName) > 0)
			{
				String uuidCorrection = UUID.randomUUID().toString().toUpperCase();
				Currency startBalanceCurrency = Currency.valueOf(arrayCurrency[balance_currency.getSelectedItemPosition()].toString());
				// Each save records a fresh correction with a new UUID, even when the balance
				// field was not changed.
				long addCorrection = account.addCorrection(accountId, startBalanceCurrency, startBalance, uuidCorrection);

				SynchDb sinch = new SynchDb(getActivity(), account.getSQLiteDatabase());
				boolean isSinch = false;
				
				if (addCorrection > 0 ) {
					if ( sinch.addToDispatcherPublic("ADD_CORRECTION", "transactiontab", addCorrection, uuidCorrection) > 0)
						isSinch = true;
				}
				
				// add to sync table
				if (sinch.addToDispatcherPublic("EDIT_ACCOUNT", "account", accountId) > 0) {
					Log.e("-=ZALBEZO=-", "EDIT_ACCOUNT");
					isSinch = true;
				}
				
				if (isSinch && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pr_is_sync), false)) {
					getActivity().startService(new Intent(getActivity(), SyncService4.class));
				}

				updateAccountList();
			}
			try
			{
				account.close();
			}
			catch (Exception e)
			{
			}

			try
			{
			View view = getActivity().getCurrentFocus();
			if (view != null)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			}
			catch (Exception e)
			{
			}
			dismiss();
		}
		else
		{
			Toast.makeText(getActivity(), getResources().getText(R.string.name_required), Toast.LENGTH_SHORT).show();
			if (edit_button != null)
				edit_button.setEnabled(true);
		}
	}

	/**
	 * Reads one account row and copies its columns into the widgets. Any mobile_bank_enabled value
	 * other than "0" checks the box, while isclose checks only on "1", ignoring case.
	 */
	private void showFields()
	{
		Account account = new Account(getActivity());
		Cursor cur = account.selectOneField(accountId);
		if (cur != null)
		{
			getActivity().startManagingCursor(cur);
			accountName.setText(cur.getString(cur.getColumnIndex("name")));
			accountDescription.setText(cur.getString(cur.getColumnIndex("description")));
			mobile_bank_enable.setChecked(!cur.getString(cur.getColumnIndex("mobile_bank_enabled")).equals("0"));
			mobile_bank_card_number.setText(cur.getString(cur.getColumnIndex("mobile_bank_card_number")));
			mobile_bank_serv_number.setText(cur.getString(cur.getColumnIndex("mobile_bank_serv_number")));
			
			String strPathImage = cur.getString(cur.getColumnIndex("icon"));
			
			String isclose = cur.getString(cur.getColumnIndex("isclose"));
			String currencydefaultCursr = cur.getString(cur.getColumnIndex("currencydefault"));
			
			isCloseAccount.setChecked(isclose.equalsIgnoreCase("1"));
			
			
			try
			{
				// A null or unknown currency string leaves selectCurrency at the preference
				// default, because valueOf's exception is swallowed.
				selectCurrency = Currency.valueOf(currencydefaultCursr);
			}
			catch (Exception e)
			{
			}
			// The spinners move only for a non-blank stored value. A non-blank but unknown code
			// therefore selects the preference default in both.
			if (currencydefaultCursr != null && !currencydefaultCursr.trim().equals(""))
			{
				currencydefaultSpinner.setSelection(Currency.getArrayCodePosition(getActivity(), selectCurrency.getCode()));
				balance_currency.setSelection(Currency.getArrayCodePosition(getActivity(), selectCurrency.getCode()));
			}

			// The icon is matched by name, ignoring case. A null name or one not in the list
			// selects index 0, the first icon.
			int id=0;
			if (strPathImage != null) {
				for (int i = 0; i < AccountIconAdapter.listIconName.length; i ++) {
					if (AccountIconAdapter.listIconName[i].equalsIgnoreCase(strPathImage)) {
						id = i;
						break;
					}
				}
			}
			gallery.setSelection(id);
			
			getActivity().stopManagingCursor(cur);
			cur.close();
		}
		else
			Toast.makeText(getActivity(), getResources().getText(R.string.error), Toast.LENGTH_LONG).show();
		try
		{
			account.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The account list refreshes only when hosted by ZalbezoActivity and its account fragment is
	 * found by tag.
	 */
	private void updateAccountList()
	{
        if (this.getActivity() instanceof ZalbezoActivity){
        	String accountFragmentTag = ((ZalbezoActivity) this.getActivity()).getAccountFragmentTag();
    		AccountFragment accountFgm = (AccountFragment) this.getActivity().getSupportFragmentManager().findFragmentByTag(accountFragmentTag);
    		if (accountFgm != null)
    		{
    			accountFgm.updateElements();
    		}
        }
	}

	// Data of the spinner
	private CharSequence arrayCurrency[] = null;

	public Long getAccountId()
	{
		return accountId;
	}

    public String getTransactionTag()
    {
        return transactionTag;
    }
	
	@Override
	public void onClick(View v)
	{
		// The edit button is disabled before add or save so a second tap cannot insert twice. Both
		// paths enable it again when the name is blank.
		switch (v.getId())
		{
			case R.id.account_edit_button:
				if (edit_button != null)
					edit_button.setEnabled(false);
				if (accountId != null && accountId > 0)
				{
					saveAccount();
				}
				else
				{

					addAccount();
				}

				break;
			case R.id.account_edit_cancel_button:
				dismiss();
				break;
			// Opens the mobile bank log screen as a separate activity; this dialog stays open.
			case R.id.mobile_bank_logs:
				Intent intent = new Intent();
				intent.setClass(getActivity(), LogMobileBankActivity.class);
				startActivity(intent);
				break;
		}
	}

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getActivity().getSharedPreferences("ZalbezoPrefsFile", 0);
        final String theme_account_edit = settings.getString("theme_account_edit", "window");
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A restored bundle without the key yields -1, which fails the positive check in init and
        // onClick, so the dialog reopens in add mode.
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getLong("accountId", -1L);
        }
        getDialog().setTitle(R.string.account);
        // Inflated with no parent because the dialog supplies the window that hosts the returned
        // view.
        View rootView = inflater.inflate(R.layout.account_edit_add, null);
        init(rootView);
        Log.d(TAG, "onCreate; mobile bank enabled: " + mobile_bank_enable.isChecked());
        return rootView;
	}

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The key is written only for a non-null id, so an add-mode dialog restores as -1.
        if (accountId != null) {
            outState.putLong("accountId", accountId);
        }
    }

    public void setAccountId(Long accountId)
    {
        this.accountId = accountId;
    }

    public void setTransactionTag(String transactionTag)
    {
        this.transactionTag = transactionTag;
    }
}
