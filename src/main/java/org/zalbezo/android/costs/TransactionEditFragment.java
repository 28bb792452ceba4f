/*
 * Adds or edits one of four record kinds in a dialog: a cost, an income, a transfer between two
 * accounts, or a template, picked by the type code given at construction. onCreate reads the
 * theme, the default account and currency, and the shared selected date. onCreateView restores the
 * type and ids, inflates one shared layout and calls init to wire widgets and spinners, then fills
 * the fields from the database when the matching id is above zero. The select* fields, budgetId
 * and unplannedBudgetId carry the user's picks between callbacks. The save button routes to a
 * per-type add or edit method, which writes the row, queues a sync dispatcher entry, may start
 * SyncService4, refreshes the host's lists and widgets, and dismisses the dialog.
 */
package org.zalbezo.android.costs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.CursorToStringConverter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.account.AccountDetailsActivity;
import org.zalbezo.android.account.AccountEditFragment;
import org.zalbezo.android.account.AccountFragment;
import org.zalbezo.android.billing.BillingController;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.budget.BudgetDetailsActivity;
import org.zalbezo.android.budget.BudgetDetailsEditFragment;
import org.zalbezo.android.budget.BudgetDetailsListFragment;
import org.zalbezo.android.budget.BudgetEditFragment;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.group.GroupEditFragment;
import org.zalbezo.android.group.GroupTree;
import org.zalbezo.android.income.Income;
import org.zalbezo.android.income.IncomeAddActivity;
import org.zalbezo.android.income.IncomeFragment;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;
import org.zalbezo.android.template.Template;
import org.zalbezo.android.template.TemplateListDialog;
import org.zalbezo.android.utils.Text;
import org.zalbezo.android.widget.Calc;
import org.zalbezo.android.widget.Widget1x2;
import org.zalbezo.android.widget.Widget2x1;

/**
 * Implements OnClickListener so one switch in onClick serves every button that init registers with
 * this. All four record kinds share the same layout; the type field decides which blocks are shown
 * and which save path runs.
 */
public class TransactionEditFragment extends DialogFragment implements OnClickListener {
	
	private final String TAG="TransactionEditFragment";
	
	private AutoCompleteTextView fieldName;
	private EditText editNameTemplate;
	private AutoCompleteTextView fieldDescription;
	private EditText fieldSum;
	private Button edit_button,cancel_button;
	private ImageButton group_button,clear_group_button,budget_botton,clear_budget_button,
			date_button,add_account;	
	private EditText group_text,budget_text;
	private EditText date_text;
	
	/**
	 * A null record id means no record was given and the dialog adds a new one; after a restore
	 * the ids come back as -1L, which the "> 0" checks also treat as add mode. For budgetId and
	 * unplannedBudgetId, -1L means none. Each picking path that sets one of them to a real id sets
	 * the other back to -1L.
	 */
	private Long costsId, incomeId, transferId, templateId, budgetId=-1L, unplannedBudgetId=-1L;
	/**
	 * type stays -1 until a constructor or the saved bundle sets it, and with -1 none of the type
	 * branches in onCreateView run. templateType follows the kind chosen in the template type
	 * spinner and is only read when type is TEMPLATE_EDIT_FRAGMENT.
	 */
	private long type=-1, templateType=COSTS_EDIT_FRAGMENT;
	private Costs costs;
	private Income income;
	private Account account;
	private Template template;
	
	private Currency currencyDefault=Currency.RUR;
	private Currency selectCurrency;
	/**
	 * A value of -1 means nothing is chosen. Every save method rejects a negative selectAccount,
	 * and the transfer paths also reject a negative selectToAccount. selectGroup stays -1 when no
	 * group applies and is passed to the data classes as it is.
	 */
	private long selectAccount=-1,selectToAccount=-1,selectGroup=-1;
	private Date selectDate;	
	
	private IcsSpinner accountListSpinner;
	private IcsSpinner accountToListSpinner;
	private IcsSpinner type_template_list;	
	/**
	 * These three arrays are filled together by showAccount from one cursor, so index i of each
	 * describes the same account row. A spinner position indexes all three directly, and
	 * getPositionAccount maps an id back to that index.
	 */
	private CharSequence[] accountsName;
	private long[] accountsId;
	private String[] accountsCurrency;
	
	private String searchText="";
	/**
	 * Set to true just before the code selects an account to match a loaded record or budget line.
	 * The next account-spinner callback then keeps the stored currency instead of taking the
	 * account's default currency, and the callback clears the flag after that one use.
	 */
	private boolean startSelectAccount=false;
	/**
	 * Set in onCreateView for templates so that the first template-type spinner callback keeps the
	 * group that showTemplateFields loaded. The listener clears it after any callback, so each
	 * later change of type resets selectGroup.
	 */
	private boolean startSelectGroups=false;
	private boolean lightTheme=true;
	private int style=0;
	private int theme=0;
	private int themeDialog=0;
	/**
	 * When false, onDestroy leaves the CostsAddActivity or IncomeAddActivity host running.
	 * zoomClick sets it to false before dismissing this instance, so the host survives while a
	 * replacement dialog is shown.
	 */
	private boolean destroy=true;
	private Context context;
	/**
	 * These are kept as fields so that each picker can close the previous cursor before it opens a
	 * new query.
	 */
	private Cursor cursorBudget, cursorBudgetDetails;
	
	private TemplateListDialog templateListDialog;
	private IcsSpinner field_edit_currency_list;	
 
	/**
	 * Distinct codes compared against type and templateType. type is also written to and read from
	 * the saved bundle, so these values must stay stable across a restore.
	 */
	public static final long COSTS_EDIT_FRAGMENT = 900753L;
	public static final long INCOME_EDIT_FRAGMENT = 900754L;
	public static final long TRANSFER_EDIT_FRAGMENT = 900755L;	
	public static final long TEMPLATE_EDIT_FRAGMENT = 900756L;	
	
	/**
	 * Used when the fragment is recreated. type then stays -1 until onCreateView reads it back
	 * from the saved bundle together with the ids.
	 */
	public TransactionEditFragment(){		
	}
	
	public TransactionEditFragment(long type ) {
		super();
		this.type=type;
	}
		
	public TransactionEditFragment(long type, boolean lightTheme) {
		super();
		this.type=type;
	}	
	
	/**
	 * The single id goes into the field that matches the type. For example, (42L,
	 * INCOME_EDIT_FRAGMENT) sets incomeId to 42 and leaves the others null. An unrecognised type
	 * leaves every id null, so the dialog opens in add mode.
	 */
	public TransactionEditFragment(Long costsId, long type){
		super();	
		this.type=type;
		if (type==COSTS_EDIT_FRAGMENT){
			this.costsId=costsId;	
		}else if (type==INCOME_EDIT_FRAGMENT){
			this.incomeId=costsId;
		}else if (type==TRANSFER_EDIT_FRAGMENT){
			this.transferId=costsId;
		}else if (type==TEMPLATE_EDIT_FRAGMENT){
			this.templateId=costsId;
		}		
	}
	
	public TransactionEditFragment(Long costsId, long type, boolean lightTheme){
		super();	
		this.type=type;
		if (type==COSTS_EDIT_FRAGMENT){
			this.costsId=costsId;	
		}else if (type==INCOME_EDIT_FRAGMENT){
			this.incomeId=costsId;
		}else if (type==TRANSFER_EDIT_FRAGMENT){
			this.transferId=costsId;
		}else if (type==TEMPLATE_EDIT_FRAGMENT){
			this.templateId=costsId;
		}		
	}

	/**
	 * Order of steps: read the three text fields, parse the sum, check account and currency,
	 * insert the row, then queue it for sync. Each early return turns the save button back on,
	 * because onClick disabled it before calling this method. onClick also reads that button state
	 * afterwards to decide whether to finish the host activity.
	 */
	private void addCosts(){
		EditText field_name = (EditText)getView().findViewById(R.id.costs_edit_name);
		String name = field_name.getText().toString();
		EditText field_description = (EditText)getView().findViewById(R.id.costs_edit_description);
		String description = field_description.getText().toString();
		EditText field_sum = (EditText)getView().findViewById(R.id.costs_edit_sum);
		String sum = field_sum.getText().toString();
		
		// Empty or unparsable input saves a sum of 0.0 with no message. A comma decimal separator
		// is read as a point, so "12,5" is kept as 12.5, like "12.5".
		BigDecimal sumBigD=new BigDecimal("0.0");
		try {
			sumBigD=new BigDecimal(sum.replace(',', '.'));
		}catch (Exception ex){
			
		}
		
		// An account must be chosen. selectAccount stays -1 when the default-account preference
		// was absent or not numeric and no account_id extra was passed.
		if (selectAccount<0){
			Toast.makeText(getActivity(),getResources().getText(R.string.account_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}
		
		if (selectCurrency==null){
			Toast.makeText(getActivity(),getResources().getText(R.string.currency_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}				
		
		try {
			// The uppercase random UUID is stored with the new row and passed to the dispatcher
			// under the same value, which links the local row to its queued sync entry.
			String publicId= UUID.randomUUID().toString().toUpperCase();
			Log.i(TAG,"addCosts, random publicId = "+publicId);					
			long id=costs.add(name,description,selectAccount,selectCurrency,sumBigD,selectDate,selectGroup,budgetId,unplannedBudgetId, publicId);
			if (id>0){
				 SynchDb s=new SynchDb(getActivity(),costs.getSQLiteDatabase());
				 long count=s.addToDispatcherPublic("ADD_COSTS","transactiontab", id, publicId);
				 // The sync service starts only when the dispatcher reports at least one queued
				 // row and the pr_is_sync preference is true; that preference defaults to false.
				 if (count>0 && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(this.getString(R.string.pr_is_sync), false)){
		        	getActivity().startService(new Intent(getActivity(), SyncService4.class));
		         }			  	
	        	updateCostsList();
			}
			
			// Both widgets are refreshed even when add returned an id of 0 or less, while the
			// lists are refreshed only after a successful insert.
			Widget1x2.updateTheWidget();
                        
                        Widget2x1.updateTheWidget();
			
			// Hiding the keyboard sits in its own try block so that a missing focus or activity
			// cannot stop dismiss from running. Any exception here is dropped.
			try{
                            View view = getActivity().getCurrentFocus();
                            if (view != null)
                                ((InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }catch (Exception ex){

                        }
			dismiss();
		} catch (Exception e) {
			// Any exception from the insert or the dispatcher shows its message and turns the
			// button back on. The dialog stays open so the user can try again.
			Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
		}			
		
		
	}
	   
	/**
	 * Follows the same steps as addCosts but writes through income and queues ADD_INCOME. Unlike
	 * addCosts, the sum text is parsed without turning a comma into a point.
	 */
	private void addIncome(){
		EditText field_name = (EditText)getView().findViewById(R.id.costs_edit_name);
		String name = field_name.getText().toString();
		EditText field_description = (EditText)getView().findViewById(R.id.costs_edit_description);
		String description = field_description.getText().toString();
		EditText field_sum = (EditText)getView().findViewById(R.id.costs_edit_sum);
		String sum = field_sum.getText().toString();
		
		BigDecimal sumBigD=new BigDecimal("0.0");
		try {
			// "12.5" parses to 12.5. "12,5" makes BigDecimal throw NumberFormatException, which is
			// caught, so the saved sum stays 0.0. An empty field also gives 0.0.
			sumBigD=new BigDecimal(sum);
		}catch (Exception ex){
			
		}
		
		if (selectAccount<0){
			Toast.makeText(getActivity(),getResources().getText(R.string.account_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}
		
		if (selectCurrency==null){
			Toast.makeText(getActivity(),getResources().getText(R.string.currency_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}	
		
		try {
			String publicId= UUID.randomUUID().toString().toUpperCase();	   	  	
			long id=income.add(name,description,selectAccount,selectCurrency,sumBigD,selectDate,selectGroup,budgetId,unplannedBudgetId,publicId);
			if (id>0){
				SynchDb s=new SynchDb(getActivity(),income.getSQLiteDatabase());
				long count=s.addToDispatcherPublic("ADD_INCOME","transactiontab", id, publicId);
				if (count>0 && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(this.getString(R.string.pr_is_sync), false)){
					getActivity().startService(new Intent(getActivity(), SyncService4.class));
				}	        	
				updateIncomeList();
			}
			
			Widget1x2.updateTheWidget();
                        
                        Widget2x1.updateTheWidget();
                        
                        try{
                        View view = getActivity().getCurrentFocus();
	        	if (view != null)
	        		((InputMethodManager)getActivity().getSystemService(
                       Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	        	}catch (Exception ex){
                            
	        	}
			dismiss();
		} catch (Exception e) {
			Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
		}	
		
	}	
	
	/**
	 * Clears both budget links and unlocks the currency spinner, which stays disabled while a
	 * planned budget line is chosen because that line fixes the currency.
	 */
	private void clearBudget(){
		budgetId=unplannedBudgetId=-1L;
		budget_text.setText("");
		field_edit_currency_list.setEnabled(true);
	}
	
	/**
	 * Only the label and selectGroup are reset; the next save stores -1 as the group.
	 */
	private void clearGroup(){
		selectGroup=-1;
		group_text.setText("");
	}	

	/**
	 * Updates the row at costsId with the current picks. The dispatcher entry uses the overload
	 * without a publicId, since the row already has one. The dialog is dismissed even when no row
	 * was changed.
	 */
	private void editCosts(){
		EditText field_name = (EditText)getView().findViewById(R.id.costs_edit_name);
		String name = field_name.getText().toString();
		EditText field_description = (EditText)getView().findViewById(R.id.costs_edit_description);
		String description = field_description.getText().toString();
		EditText field_sum = (EditText)getView().findViewById(R.id.costs_edit_sum);
		String sum = field_sum.getText().toString();
		
		BigDecimal sumBigD=new BigDecimal("0.0");
		try {
			sumBigD=new BigDecimal(sum);
		}catch (Exception ex){
			
		}
		
		if (selectAccount<0){
			Toast.makeText(getActivity(),getResources().getText(R.string.account_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}
		
		if (selectCurrency==null){
			Toast.makeText(getActivity(),getResources().getText(R.string.currency_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);			
			return;
		}				
		
		try {
			Log.i(TAG,"editCosts, costsId = "+costsId);
			// count is what edit reports. At 0, no sync entry is queued and the lists are not
			// refreshed, but the widgets still update and the dialog still closes.
			long count=costs.edit(costsId,name,description,selectAccount,selectCurrency,sumBigD,selectDate,selectGroup,budgetId,unplannedBudgetId);
                        if (count>0){
                            SynchDb s=new SynchDb(getActivity(),costs.getSQLiteDatabase());
                            long p=s.addToDispatcherPublic("EDIT_COSTS","transactiontab", costsId);
                            if (p>0 && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(this.getString(R.string.pr_is_sync), false)){
                                    getActivity().startService(new Intent(getActivity(), SyncService4.class));
                            }                            
                             updateCostsList();
                        }
			Widget1x2.updateTheWidget();
                        
                        Widget2x1.updateTheWidget();
                        
                        try{
                            View view = getActivity().getCurrentFocus();
                            if (view != null)
                                ((InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }catch (Exception ex){

                        }
                        dismiss();
		} catch (Exception e) {
			Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
			if (edit_button!=null) edit_button.setEnabled(true);
		}			
		
	}	
	
	/**
	 * Mirrors editCosts for incomeId, queues EDIT_INCOME, and refreshes the income lists when at
	 * least one row changed.
	 */
	private void editIncome(){
		EditText field_name = (EditText)getView().findViewById(R.id.costs_edit_name);
		String name = field_name.getText().toString();
		EditText field_description = (EditText)getView().findViewById(R.id.costs_edit_description);
		String description = field_description.getText().toString();
		EditText field_sum = (EditText)getView().findViewById(R.id.costs_edit_sum);
		String sum = field_sum.getText().toString();
		
		BigDecimal sumBigD=new BigDecimal("0.0");
		try {
			sumBigD=new BigDecimal(sum);
		}catch (Exception ex){
			
		}
		
		if (selectAccount<0){
			Toast.makeText(getActivity(),getResources().getText(R.string.account_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}
		
		if (selectCurrency==null){
			Toast.makeText(getActivity(),getResources().getText(R.string.currency_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}				
		
		try {
			long count=income.edit(incomeId,name,description,selectAccount,selectCurrency,sumBigD,selectDate,selectGroup,budgetId,unplannedBudgetId);
                        if (count>0){
                            SynchDb s=new SynchDb(getActivity(),income.getSQLiteDatabase());
                            long p=s.addToDispatcherPublic("EDIT_INCOME","transactiontab", incomeId);
                            if (p>0 && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(this.getString(R.string.pr_is_sync), false)){
                                    getActivity().startService(new Intent(getActivity(), SyncService4.class));
                            }                             
                             updateIncomeList();	        	
                        }
			Widget1x2.updateTheWidget();
                        
                        Widget2x1.updateTheWidget();
                        
                        try{
                        View view = getActivity().getCurrentFocus();
                        if (view != null)
                            ((InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }catch (Exception ex){

                        }
                        dismiss();
		} catch (Exception e) {
			Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
			if (edit_button!=null) edit_button.setEnabled(true);
		}			
		
	}	
	
	/**
	 * Saves a template in both add and edit mode: a templateId above zero means edit, anything
	 * else adds with a fresh publicId. The checks run in this order: template name not blank,
	 * accounts present (also the destination for transfers), accounts distinct for transfers,
	 * currency set. templateType decides which account slots are filled.
	 */
	private void editTemplate(){
		EditText field_name_template = (EditText)getView().findViewById(R.id.edit_name_template);
		String name_template = field_name_template.getText().toString();
		EditText field_name = (EditText)getView().findViewById(R.id.costs_edit_name);
		String name = field_name.getText().toString();
		EditText field_description = (EditText)getView().findViewById(R.id.costs_edit_description);
		String description = field_description.getText().toString();
		EditText field_sum = (EditText)getView().findViewById(R.id.costs_edit_sum);
		String sum = field_sum.getText().toString();
		
		BigDecimal sumBigD=new BigDecimal("0.0");
		try {
			sumBigD=new BigDecimal(sum);
		}catch (Exception ex){
			
		}
		
		// getText().toString() never returns null, so only the trim check matters here; a name of
		// only spaces is rejected.
		if (name_template!=null && name_template.trim().equals("")){
			Toast.makeText(getActivity(),getResources().getText(R.string.name_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}			
		
		if (selectAccount<0 || (templateType==TRANSFER_EDIT_FRAGMENT  && selectToAccount<0)){
			Toast.makeText(getActivity(),getResources().getText(R.string.account_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}
		
		if (templateType==TRANSFER_EDIT_FRAGMENT  && selectToAccount==selectAccount){
			Toast.makeText(getActivity(),getResources().getText(R.string.account_no_equels),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}		
		
		if (selectCurrency==null){
			Toast.makeText(getActivity(),getResources().getText(R.string.currency_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}				
		
		try {
			// Maps templateType to the stored kind and sign: costs gives "Costs" and -1, income
			// gives "Income" and 1, and anything else gives "Transfer" with act left at 0.
			String dtype="";
			int act=0;
			if (templateType==COSTS_EDIT_FRAGMENT){
				dtype="Costs";
				act=-1;
			} else if (templateType==INCOME_EDIT_FRAGMENT){
				dtype="Income";
				act=1;
			} else {
				dtype="Transfer";
			}	
			long id=-1;
			if (templateId!=null && templateId>0){
				// For a transfer the single-account slot gets -1, and selectToAccount and
				// selectAccount fill the next two slots; for costs or income only the first slot
				// is used. For example, a transfer from account 3 to account 7 passes -1, 7, 3.
				// Currency goes in as its code and the sum as its BigDecimal string.
				id= template.edit(templateId,name_template,name, description, templateType==TRANSFER_EDIT_FRAGMENT? -1:selectAccount, 
						templateType==TRANSFER_EDIT_FRAGMENT? selectToAccount:-1,
						templateType==TRANSFER_EDIT_FRAGMENT? selectAccount:-1, selectCurrency.getCode(), sumBigD.toString(), selectGroup,dtype,act);				
				if (id>0){
					 // costs was built in init on the template's database, so the dispatcher entry
					 // goes into the same database as the template row.
					 SynchDb s=new SynchDb(getActivity(),costs.getSQLiteDatabase());
					 long count=s.addToDispatcherPublic("EDIT_TEMPLATE", "templatetab", templateId);
					 if (count>0 && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(this.getString(R.string.pr_is_sync), false)){
			        	getActivity().startService(new Intent(getActivity(), SyncService4.class));
			         }					
				}
			}else{
				String publicId= UUID.randomUUID().toString().toUpperCase();
				id= template.add(name_template,name, description, templateType==TRANSFER_EDIT_FRAGMENT? -1:selectAccount, templateType==TRANSFER_EDIT_FRAGMENT? selectToAccount:-1,
						templateType==TRANSFER_EDIT_FRAGMENT? selectAccount:-1, selectCurrency.getCode(), sumBigD.toString(), selectGroup,dtype,act, publicId);
				if (id>0){
					 SynchDb s=new SynchDb(getActivity(),costs.getSQLiteDatabase());
					 long count=s.addToDispatcherPublic("ADD_TEMPLATE","templatetab", id, publicId);
					 if (count>0 && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(this.getString(R.string.pr_is_sync), false)){
			        	getActivity().startService(new Intent(getActivity(), SyncService4.class));
			         }					
				}		
			}
			// The template list refreshes only when a row was written and a dialog was handed in
			// through setTemplateListDialog.
			if (id>0 && templateListDialog!=null){
				templateListDialog.updateList();
			}
			
			try{
			View view = getActivity().getCurrentFocus();
    		if (view != null)
    			((InputMethodManager)getActivity().getSystemService(
                   Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
			}catch (Exception ex){

			}
			dismiss();
		} catch (Exception e) {
			Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
		}			
		
		
	}	
	
	/**
	 * Adds a transfer when transferId is null or not above zero, and otherwise edits it. Both
	 * paths refresh the costs and income lists after a successful write, and the widgets in either
	 * case.
	 */
	private void editTransfer(){
		EditText field_name = (EditText)getView().findViewById(R.id.costs_edit_name);
		String name = field_name.getText().toString();
		EditText field_description = (EditText)getView().findViewById(R.id.costs_edit_description);
		String description = field_description.getText().toString();
		EditText field_sum = (EditText)getView().findViewById(R.id.costs_edit_sum);
		String sum = field_sum.getText().toString();
		
		BigDecimal sumBigD=new BigDecimal("0.0");
		try {
			sumBigD=new BigDecimal(sum);
		}catch (Exception ex){
			
		}
		
		// Both ends are required and must differ. For example, from account 5 to account 5 is
		// rejected with account_no_equels before the currency is checked.
		if (selectToAccount<0 || selectAccount<0){
			Toast.makeText(getActivity(),getResources().getText(R.string.account_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}
		
		if (selectToAccount==selectAccount){
			Toast.makeText(getActivity(),getResources().getText(R.string.account_no_equels),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}		
		
		if (selectCurrency==null){
			Toast.makeText(getActivity(),getResources().getText(R.string.currency_required),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
			return;
		}				
		
		try {
			if (transferId!=null && transferId>0){
				// An edit that changes no rows skips the sync queue and the list refreshes, but
				// the dialog still closes.
				long count=account.editTransfer(transferId,name,description,selectAccount,selectToAccount,selectCurrency,sumBigD,selectDate);	
                                if (count>0){
                                    SynchDb s=new SynchDb(getActivity(),account.getSQLiteDatabase());
                                    long p=s.addToDispatcherPublic("EDIT_TRANSFER","transfer", transferId);
                                    if (p>0 && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(this.getString(R.string.pr_is_sync), false)){
                                            getActivity().startService(new Intent(getActivity(), SyncService4.class));
                                    }                                
                                    updateCostsList();
                                    updateIncomeList();	        	
                                }
				Widget1x2.updateTheWidget();
                                
                                Widget2x1.updateTheWidget();
			}else{
				String publicId= UUID.randomUUID().toString().toUpperCase();
				// The new transfer gets its own uppercase UUID, which is passed unchanged to the
				// ADD_TRANSFER dispatcher entry.
				long id=account.addTransfer(name,description,selectAccount,selectToAccount,selectCurrency,sumBigD,selectDate,publicId);
				if (id>0){
					SynchDb s=new SynchDb(getActivity(),account.getSQLiteDatabase());
					long count=s.addToDispatcherPublic("ADD_TRANSFER","transfer", id, publicId);
					if (count>0 && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(this.getString(R.string.pr_is_sync), false)){
						getActivity().startService(new Intent(getActivity(), SyncService4.class));
					}		        	
	        	updateCostsList();
	        	updateIncomeList();
			}	
				Widget1x2.updateTheWidget();
                                
                                Widget2x1.updateTheWidget();
			}
			
			try{
			View view = getActivity().getCurrentFocus();
    		if (view != null)
    			((InputMethodManager)getActivity().getSystemService(
                   Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
			}catch (Exception ex){

			}
			dismiss();
		} catch (Exception e) {
			Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
			if (edit_button!=null) edit_button.setEnabled(true);
		}			
		
	}	
	
	public Long getBudgetId() {
		return budgetId;
	}

	public Long getCostsId() {
		return costsId;
	}

	
	public TemplateListDialog getTemplateListDialog() {
		return templateListDialog;
	}

	public Long getUnplannedBudgetId() {
		return unplannedBudgetId;
	}

	/**
	 * A linear search over accountsId, which showAccount must have filled first. It returns -1
	 * when the id is absent, for example when selectAccount is still -1. The Long argument is
	 * unboxed for the == comparison, so the ids are compared by value.
	 */
	private int getPositionAccount(Long id){
		for (int i=0;i<accountsId.length;i++){
			if (accountsId[i]==id) return i;
		}
		return -1;
	}
	
	/**
	 * Builds the date from the current moment with year, month and day replaced, so the time of
	 * day is kept. monthOfYear is zero-based, as Calendar.set expects. The date is also stored in
	 * App so the next dialog opens on it, and then the label is refreshed.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {

				@Override
		        public void onDateSet(DatePicker view, int year, 
		                                  int monthOfYear, int dayOfMonth) {
		        	Calendar c = Calendar.getInstance();
			        c.set(year, monthOfYear, dayOfMonth);	 
			        selectDate=c.getTime();
	        		App app=(App)getActivity().getApplication();	        		
	        		if (app!=null) app.setSelectDate(selectDate);
	        		setDate();
		        }
	    };	    
	
	
	/**
	 * Must run before any show* method: it looks up every widget into the fields and creates the
	 * data objects that those methods and the autocomplete providers read. showAccount, called
	 * inside it, needs costs, income or account to be non-null, and every handled type creates one
	 * of them first. Listeners are registered last, after the spinners have their adapters.
	 */
	private void init(View view) {
		SharedPreferences settingsDefaultCurrency = PreferenceManager.getDefaultSharedPreferences(getActivity());		
		currencyDefault=Currency.valueOf(settingsDefaultCurrency.getString(this.getString(R.string.pr_currencies_default), "RUR"));
		fieldName = (AutoCompleteTextView)view.findViewById(R.id.costs_edit_name);
		editNameTemplate =  (EditText)view.findViewById(R.id.edit_name_template);
		fieldDescription = (AutoCompleteTextView)view.findViewById(R.id.costs_edit_description);
		fieldSum = (EditText)view.findViewById(R.id.costs_edit_sum);
		TextView account_text = (TextView) view.findViewById(R.id.account_text);
		accountListSpinner = (IcsSpinner) view.findViewById(R.id.account_list);
		accountToListSpinner = (IcsSpinner) view.findViewById(R.id.to_account_list);
		add_account = (ImageButton) view.findViewById(R.id.add_account);
		group_button = (ImageButton) view.findViewById(R.id.costs_edit_group_button);
		budget_botton = (ImageButton) view.findViewById(R.id.costs_edit_budget_button);
		clear_budget_button = (ImageButton) view.findViewById(R.id.clear_budget_button);
		budget_text = (EditText) view.findViewById(R.id.costs_budget_group_text);
		group_text = (EditText) view.findViewById(R.id.costs_edit_group_text);
		clear_group_button = (ImageButton) view.findViewById(R.id.clear_group_button);
		field_edit_currency_list = (IcsSpinner) view.findViewById(R.id.costs_edit_currency_list);
		date_button = (ImageButton) view.findViewById(R.id.costs_edit_date_button);
		date_text = (EditText) view.findViewById(R.id.costs_edit_date_text);
		ImageButton calc = (ImageButton) view.findViewById(R.id.calc);
		edit_button = (Button) view.findViewById(R.id.costs_edit_button);
		cancel_button = (Button) view.findViewById(R.id.costs_edit_cancel_button);
		type_template_list = (IcsSpinner) view.findViewById(R.id.type_template_list);
		final LinearLayout n_t_l = (LinearLayout) view.findViewById(R.id.name_template_linear);
		final LinearLayout l_t = (LinearLayout) view.findViewById(R.id.layout_transfer);
		final LinearLayout l_g = (LinearLayout) view.findViewById(R.id.layout_group);
		LinearLayout l_b = (LinearLayout) view.findViewById(R.id.layout_budget);
		LinearLayout l_dist = (LinearLayout) view.findViewById(R.id.layout_date);
		LinearLayout bottom_panel = (LinearLayout) view.findViewById(R.id.bottom_panel);
		final ImageButton zoom_button = (ImageButton) view.findViewById(R.id.zoom_button);
		final ImageButton zoom_button_template = (ImageButton) view.findViewById(R.id.zoom_button_template);
		//budget block
		Boolean isBuyBudget=BillingController.isPurchased(getActivity(), "buy_budget_family_budget");
		Boolean isBuyBudgetNoAds=BillingController.isPurchased(getActivity(), "buy_budget_no_ads_family_budget");
		if (isBuyBudget || isBuyBudgetNoAds){
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			Boolean isShowBudget=settings.getBoolean("show_budget", true);
			if (!isShowBudget){
                            l_b.setVisibility(View.GONE);
			}
		}else{
                    l_b.setVisibility(View.GONE);
		}
		// Creates only the data objects the type needs. Templates build costs and income on the
		// template's database, so group lookups, autocomplete queries and the template's
		// dispatcher entries all use that one database. For non-transfer types, account is created
		// later by showAccount.
		if (type==COSTS_EDIT_FRAGMENT){
                    costs=new Costs(getActivity());
                    account_text.setText(R.string.account);
                    
		}else if (type==INCOME_EDIT_FRAGMENT){
                    income=new Income(getActivity());
                    account_text.setText(R.string.account);
		}else if (type==TRANSFER_EDIT_FRAGMENT){
                    account=new Account(getActivity());	
                    l_t.setVisibility(View.VISIBLE);
                    l_g.setVisibility(View.GONE);
                    l_b.setVisibility(View.GONE);
                    account_text.setText(R.string.from_account);
		}else if (type==TEMPLATE_EDIT_FRAGMENT){
                    template=new Template(getActivity());
                    costs=new Costs(getActivity(),template.getSQLiteDatabase());
                    income=new Income(getActivity(),template.getSQLiteDatabase());
                    
                    n_t_l.setVisibility(View.VISIBLE);
                    zoom_button.setVisibility(View.GONE);
                    l_b.setVisibility(View.GONE);
                    l_dist.setVisibility(View.GONE);
                    // The entry order here fixes the positions the listener below switches on: 0
                    // is costs, 1 is income, 2 is transfer.
                    String[] types={getText(R.string.costs).toString(),getText(R.string.income).toString(),getText(R.string.transfer).toString()};
                    ArrayAdapter<String> adapter_types=new ArrayAdapter<String>(getActivity(),R.layout.list_item_spiner,R.id.item,types);
                    type_template_list.setAdapter(adapter_types);
                    type_template_list.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(IcsAdapterView<?> parent, View view, int position,
                                        long id) {
                                    // Every case resets selectGroup unless startSelectGroups is
                                    // set, then shows or hides the transfer and group blocks for
                                    // the new kind. The costs and income cases clear the label and
                                    // look the kept group up again in that kind's groups, so a
                                    // group of the other kind ends with an empty label.
                                    switch (position) {
                                            case 0:
                                                    if (!startSelectGroups) selectGroup=-1;
                                                    templateType=COSTS_EDIT_FRAGMENT;
                                                    account_text.setText(R.string.account);
                                                    l_t.setVisibility(View.GONE);
                                                    l_g.setVisibility(View.VISIBLE);
                                                    group_text.setText("");
                                                    showCostsGroup();
                                                    break;
                                            case 1:
                                                    if (!startSelectGroups) selectGroup=-1;
                                                    templateType=INCOME_EDIT_FRAGMENT;
                                                    account_text.setText(R.string.account);
                                                    l_t.setVisibility(View.GONE);
                                                    l_g.setVisibility(View.VISIBLE);
                                                    group_text.setText("");
                                                    showIncomeGroup();
                                                    break;
                                            case 2:
                                                    if (!startSelectGroups) selectGroup=-1;
                                                    templateType=TRANSFER_EDIT_FRAGMENT;
                                                    l_t.setVisibility(View.VISIBLE);
                                                    l_g.setVisibility(View.GONE);
                                                    account_text.setText(R.string.from_account);
                                                    break;
                                    }
                                    startSelectGroups=false;
                            }

                            @Override
                            public void onNothingSelected(IcsAdapterView<?> parent) {

                            }

                    });	
		// Picks the initial spinner position from the stored dtype. A dtype that is null or
		// matches none of the three names leaves the spinner at its first entry, costs.
		if (templateId!=null && templateId>0){
                    Cursor cItem = template.selectOne(templateId);
                    if (cItem!=null){
                        String dtype=cItem.getString(cItem.getColumnIndex("dtype"));
                        cItem.close();
                        if (dtype != null && dtype.equals("Costs")){
				type_template_list.setSelection(0);
                        } else if (dtype != null && dtype.equals("Income")){
				type_template_list.setSelection(1);
                        } else	if (dtype != null && dtype.equals("Transfer")){
				type_template_list.setSelection(2);
                        }
                    }
		}
                }
		
		// Runs after the data objects exist. It may replace selectCurrency with the selected
		// account's default currency.
		showAccount();
		
		ArrayAdapter<String> adapter_currency=new ArrayAdapter<String>(getActivity(), R.layout.list_item_spiner,R.id.item,Currency.getArrayCode(getActivity()));
		field_edit_currency_list.setAdapter(adapter_currency);
		// Applied after showAccount, so the spinner shows either that account's currency or the
		// default currency from onCreate. selectCurrency must be non-null here, and onCreate
		// always sets it.
		field_edit_currency_list.setSelection(Currency.getArrayCodePosition(getActivity(),selectCurrency.getCode()));
		field_edit_currency_list.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(IcsAdapterView<?> parent, View view, int position,
		            long id) {
		        // The currency is resolved through the application context saved in onCreate, and
		        // the spinner position maps straight to a currency.
		        selectCurrency=Currency.getCurrencyNum(position,context);
		    }

		    @Override
		    public void onNothingSelected(IcsAdapterView<?> parent) {

		    }

		});
		// The adapter starts with no cursor; each typed constraint runs the provider below. The
		// source is the first non-null of costs, income and account. Templates have all three set,
		// so they always suggest from costs names. A null constraint is searched as an empty
		// string.
		SimpleCursorAdapter fieldNameAdapter = new SimpleCursorAdapter(getActivity(),
		              android.R.layout.simple_dropdown_item_1line, null,
		              new String[] {"name"},
		              new int[] { android.R.id.text1 });
		fieldNameAdapter.setCursorToStringConverter(new CursorToStringConverter() {

		        @Override
		        public String convertToString(Cursor cursor) {
		            // getColumnIndexOrThrow throws IllegalArgumentException if the query result
		            // has no "name" column.
		            final int colIndex = cursor.getColumnIndexOrThrow("name");
		            return cursor.getString(colIndex);
		        }

		});
		fieldNameAdapter.setFilterQueryProvider(new FilterQueryProvider() {

		        @Override
		        public Cursor runQuery(CharSequence constraint) {
		        	if (costs!=null) {
		        		String search="";
		        		if (constraint!=null) search=constraint.toString();
		            return costs.selectName(search);
		        	}else if (income!=null){
		                String searchText="";
		                if (constraint!=null) searchText=constraint.toString();
		                return income.selectName(searchText);		        		
		        	}else if (account!=null){
		                String searchText="";
		                if (constraint!=null) searchText=constraint.toString();
		                return account.selectTransferName(searchText);		        		
		        	}else{
		        		return null;
		        	}
		        }

		});
		fieldName.setAdapter(fieldNameAdapter);
		// Same layout and source order as the name suggestions, but reading the description column
		// and description queries.
		SimpleCursorAdapter fieldTransactionAdapter = new SimpleCursorAdapter(getActivity(),
	              android.R.layout.simple_dropdown_item_1line, null,
	              new String[] {"description"},
	              new int[] { android.R.id.text1 });
		fieldTransactionAdapter.setCursorToStringConverter(new CursorToStringConverter() {
	
			@Override
			public String convertToString(Cursor cursor) {
			    final int colIndex = cursor.getColumnIndexOrThrow("description");
			    return cursor.getString(colIndex);
			}
	
		});
		fieldTransactionAdapter.setFilterQueryProvider(new FilterQueryProvider() {
	
			@Override
			public Cursor runQuery(CharSequence constraint) {
				if (costs!=null) {
			        String searchText="";
			        if (constraint!=null) searchText=constraint.toString();
			        return costs.selectDescription(searchText);
				}else if (income!=null) {
			        String searchText="";
			        if (constraint!=null) searchText=constraint.toString();
			        return income.selectDescription(searchText);			
				}else if (account!=null) {
			        String searchText="";
			        if (constraint!=null) searchText=constraint.toString();
			        return account.selectTransferDescription(searchText);			
				}else{
					return null;
				}
			}
	
		});
		fieldDescription.setAdapter(fieldTransactionAdapter);		
				
		// Read from the private preferences file. Any value other than "dialog" counts as window
		// mode, and the icon shows the other mode that a tap switches to.
		final SharedPreferences settings = getActivity().getSharedPreferences("ZalbezoPrefsFile", android.content.Context.MODE_PRIVATE);
		final String theme_transaction_edit=settings.getString("theme_transaction_edit", "window");

		if (!theme_transaction_edit.equals("dialog")){
			zoom_button.setImageResource(R.drawable.zoom_down);
			zoom_button_template.setImageResource(R.drawable.zoom_down);
		}else{
			zoom_button.setImageResource(R.drawable.zoom_up);
			zoom_button_template.setImageResource(R.drawable.zoom_up);
		}
		// Both zoom buttons run the same toggle. The value read here at init time is passed in,
		// and zoomClick flips it.
		zoom_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomClick(settings,theme_transaction_edit);
			}
		});
		
		zoom_button_template.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomClick(settings,theme_transaction_edit);
			}
		});		
		
		// After 200 ms a synthetic down and up pair at (0,0) is sent to the template name field
		// for templates, or to the sum field otherwise. The field then receives the touch as if
		// the user had tapped it.
		new Handler().postDelayed(new Runnable() {
            public void run() {
                if (type==TEMPLATE_EDIT_FRAGMENT){
		    	  editNameTemplate.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		    	  editNameTemplate.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				 }else{
		    	  fieldSum.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		    	  fieldSum.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));			
				 }
            }
          }, 200);		
		
		// Every button is handled by this fragment's onClick, which switches on the view id.
		group_button.setOnClickListener(this);
		budget_botton.setOnClickListener(this);
		clear_budget_button.setOnClickListener(this);
		add_account.setOnClickListener(this);
		clear_group_button.setOnClickListener(this);
		date_button.setOnClickListener(this);
		calc.setOnClickListener(this);
		edit_button.setOnClickListener(this);
		cancel_button.setOnClickListener(this);		
		// Without a key listener these three fields cannot be typed into; their text changes only
		// through the group, date and budget pickers.
		group_text.setKeyListener(null);
		date_text.setKeyListener(null);
		budget_text.setKeyListener(null);

	}  
	
	/**
	 * Writes selectDate as day, month and year with two-digit day and month and a four-digit year.
	 * selectDate must be non-null; it comes from App in onCreate or from a loaded record.
	 */
	private void setDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		date_text.setText(sdf.format(selectDate));			
	}
	
	/**
	 * Creates account on the database of costs, or of income when costs is null, only when it does
	 * not exist yet; transfers already have one from init. It rebuilds the three parallel arrays
	 * from one full query, fills both spinners from the same names, and selects selectAccount.
	 */
	private void showAccount(){
		// Account
		if (account==null){
			account=new Account(getActivity(),(costs!=null? costs.getSQLiteDatabase():income.getSQLiteDatabase()));
		}
		Cursor cursorA=account.selectAll();
		accountsName=new CharSequence[cursorA.getCount()];
		accountsId=new long[cursorA.getCount()];
		accountsCurrency=new String[cursorA.getCount()];
		int i=0;
		while(cursorA.moveToNext()){
			accountsName[i]= cursorA.getString(cursorA.getColumnIndex("name")); 
			accountsId[i]= cursorA.getLong(cursorA.getColumnIndex("_id"));
			accountsCurrency[i]= cursorA.getString(cursorA.getColumnIndex("currencydefault"));
			i++;
		}
		cursorA.close();
		
		ArrayAdapter<CharSequence> adapter_account=new ArrayAdapter<CharSequence>(getActivity(),R.layout.list_item_spiner,R.id.item,accountsName);
		accountListSpinner.setAdapter(adapter_account);	
		accountListSpinner.setSelection(getPositionAccount(selectAccount));	
				
		try {
			// If the account is not found, getPositionAccount returns -1 and the array access
			// throws, as does an unknown currency code. Both are caught, and selectCurrency keeps
			// its earlier value.
			this.selectCurrency=Currency.valueOf(accountsCurrency[getPositionAccount(selectAccount)]);
			field_edit_currency_list.setSelection(Currency.getArrayCodePosition(getActivity(),selectCurrency.getCode()));
		}catch (Exception ex){}
		
		accountListSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(IcsAdapterView<?> parent, View view, int position,
                    long id) {
            	// The position indexes the arrays built above, so the arrays and the adapter must
            	// come from the same cursor pass. For example, choosing position 2 sets
            	// selectAccount to accountsId[2] and the currency to accountsCurrency[2], unless
            	// startSelectAccount asks to keep the loaded currency.
            	selectAccount=accountsId[position];
            	try {
            		if (!startSelectAccount){
                    	selectCurrency=Currency.valueOf(accountsCurrency[position]);
                    	field_edit_currency_list.setSelection(Currency.getArrayCodePosition(getActivity(),selectCurrency.getCode()));
            		}
            	}catch (Exception ex){}
            	startSelectAccount=false;
            }

            @Override
            public void onNothingSelected(IcsAdapterView<?> parent) {

            }

        });
		
		// The destination spinner is set up only for transfers and templates. It reuses
		// accountsName, so both spinners list the same accounts in the same order.
		if (type==TRANSFER_EDIT_FRAGMENT || type==TEMPLATE_EDIT_FRAGMENT){
			ArrayAdapter<CharSequence> adapter_to_account=new ArrayAdapter<CharSequence>(getActivity(),R.layout.list_item_spiner,R.id.item,accountsName);
			accountToListSpinner.setAdapter(adapter_to_account);	
			accountToListSpinner.setSelection(getPositionAccount(selectToAccount));		
                        accountToListSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(IcsAdapterView<?> parent, View view, int position,
                                long id) {
                                selectToAccount=accountsId[position];
                        }

                        @Override
                        public void onNothingSelected(IcsAdapterView<?> parent) {

                        }

                    });
		}				
				
	}

	/**
	 * The calculator is given fieldSum and the dialog theme chosen in onCreate.
	 */
	private void showCalc(){
		Calc calc=new Calc(getActivity(),fieldSum,themeDialog);
		calc.show();		
	}
	
	/**
	 * Loads the cost at costsId into the fields and selection state. The planned budget column
	 * wins over the unplanned one. A planned line locks the currency spinner. If the budget row
	 * lookup returns null, both budget ids go back to -1L. The label text is set later by
	 * showCostsGroup and the date by onCreateView's setDate.
	 */
	private void showCostsFields(){
		Cursor cursorA=costs.selectOneField(costsId);
		if (cursorA!=null){
			fieldName.setText(cursorA.getString(cursorA.getColumnIndex("name")));
			fieldDescription.setText(cursorA.getString(cursorA.getColumnIndex("description")));
			fieldSum.setText(Text.doubleToString(cursorA.getDouble(cursorA.getColumnIndex("sum"))));
			selectAccount=cursorA.getLong(cursorA.getColumnIndex("account_id"));
			startSelectAccount=true;
			accountListSpinner.setSelection(getPositionAccount(selectAccount));
			// The getString null test catches a SQL NULL; a NULL, 0 or negative group_id leaves
			// selectGroup at -1.
			if (cursorA.getString(cursorA.getColumnIndex("group_id"))!=null && cursorA.getLong(cursorA.getColumnIndex("group_id"))>0){
				selectGroup=cursorA.getLong(cursorA.getColumnIndex("group_id"));
			}
			if (cursorA.getString(cursorA.getColumnIndex("budgetcosts_id"))!=null && cursorA.getLong(cursorA.getColumnIndex("budgetcosts_id"))>0){
				budgetId= cursorA.getLong(cursorA.getColumnIndex("budgetcosts_id"));
				Budget budget=new Budget(getActivity());
				Cursor cBudget=budget.selectOneFieldDetailsCosts(budgetId);
				if (cBudget!=null){
					budget_text.setText(cBudget.getString(cBudget.getColumnIndex("name")));
	                unplannedBudgetId=-1L;
	                field_edit_currency_list.setEnabled(false);
	                cBudget.close();
				}else{
					 budgetId=-1L;
					 unplannedBudgetId=-1L;
				}
			}else if (cursorA.getString(cursorA.getColumnIndex("unplannedbudget_id"))!=null && cursorA.getLong(cursorA.getColumnIndex("unplannedbudget_id"))>0){
				unplannedBudgetId=cursorA.getLong(cursorA.getColumnIndex("unplannedbudget_id"));
				Budget budget=new Budget(getActivity());
				Cursor cBudget=budget.selectOneField(unplannedBudgetId);
				if (cBudget!=null){
					budget_text.setText(cBudget.getString(cBudget.getColumnIndex("name")));
	                budgetId=-1L;
	                cBudget.close();
				}else{
					budgetId=-1L;
					unplannedBudgetId=-1L;
				}
			}
			
			// The stored code must match a Currency constant name, otherwise valueOf throws
			// IllegalArgumentException, which is not caught here.
			selectCurrency=Currency.valueOf(cursorA.getString(cursorA.getColumnIndex("currency")));
			field_edit_currency_list.setSelection(Currency.getArrayCodePosition(getActivity(),selectCurrency.getCode()));
			// The stored date must look like "yyyy-MM-dd HH:mm:ss". A value that fails to parse
			// leaves selectDate at the App date read in onCreate.
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				selectDate=dt.parse(cursorA.getString(cursorA.getColumnIndex("date")));
			} catch (ParseException e1) {
				
			}
			cursorA.close();
		}else{
			Toast.makeText(getActivity(),getResources().getText(R.string.error),Toast.LENGTH_LONG).show();
		}
			
	}	
	
	/**
	 * Scans every costs group for the one whose id equals selectGroup and shows its path, or its
	 * name when the path is blank. If none matches, or selectGroup is -1, the label keeps its
	 * current text.
	 */
	private void showCostsGroup(){
		Group groupIncome=new Group(getActivity(), costs.getSQLiteDatabase());
		// группы расходов
		Cursor cursorG=groupIncome.selectAllCosts();				
		while(cursorG.moveToNext()){
			String nameG;
			if (cursorG.getString(cursorG.getColumnIndex("path"))!=null && !cursorG.getString(cursorG.getColumnIndex("path")).trim().equals("")){
				nameG=cursorG.getString(cursorG.getColumnIndex("path"));
			}else{
				nameG=cursorG.getString(cursorG.getColumnIndex("name"));
			}
			Long idG=cursorG.getLong(cursorG.getColumnIndex("_id"));
			// idG is a Long and selectGroup a long, so == unboxes and compares the values.
			if (selectGroup>0 && idG==selectGroup){
				group_text.setText(nameG);				
			}
		}
		cursorG.close();
	}

	/**
	 * Opens the picker on selectDate's year, month and day, with the light or dark Holo dialog
	 * theme depending on lightTheme.
	 */
	private void showDate(){
		Calendar c = Calendar.getInstance();
		c.setTime(selectDate);		
		DatePickerDialog dialog;
		dialog=new DatePickerDialog(getActivity(), 
								lightTheme? android.R.style.Theme_Holo_Light_Dialog:android.R.style.Theme_Holo_Dialog,						    						
			    						mDateSetListener,
			    						c.get(Calendar.YEAR), c.get(Calendar.MONTH),
			    						c.get(Calendar.DAY_OF_MONTH));		    			    			    		
		dialog.show();		
	}	
	
	/**
	 * Mirrors showCostsFields with budgetincome_id and selectOneFieldDetailsIncome. Unlike the
	 * costs version, it also calls setDate itself after parsing the stored date.
	 */
	private void showIncomeFields(){
		Cursor cursorA=income.selectOneField(incomeId);
		if (cursorA!=null){	
			fieldName.setText(cursorA.getString(cursorA.getColumnIndex("name")));
			fieldDescription.setText(cursorA.getString(cursorA.getColumnIndex("description")));
			fieldSum.setText(Text.doubleToString(cursorA.getDouble(cursorA.getColumnIndex("sum"))));
			selectAccount=cursorA.getLong(cursorA.getColumnIndex("account_id"));
			startSelectAccount=true;
			accountListSpinner.setSelection(getPositionAccount(selectAccount));
			if (cursorA.getString(cursorA.getColumnIndex("group_id"))!=null && cursorA.getLong(cursorA.getColumnIndex("group_id"))>0){
				selectGroup=cursorA.getLong(cursorA.getColumnIndex("group_id"));
			}
			if (cursorA.getString(cursorA.getColumnIndex("budgetincome_id"))!=null && cursorA.getLong(cursorA.getColumnIndex("budgetincome_id"))>0){
				budgetId=cursorA.getLong(cursorA.getColumnIndex("budgetincome_id"));
				Budget budget=new Budget(getActivity());
				Cursor cBudget=budget.selectOneFieldDetailsIncome(budgetId);
				if (cBudget!=null){
					budget_text.setText(cBudget.getString(cBudget.getColumnIndex("name")));
					unplannedBudgetId=-1L;
					field_edit_currency_list.setEnabled(false);
				    cBudget.close();
				}else{
					budgetId=-1L;
					unplannedBudgetId=-1L;
				}
			}else if (cursorA.getString(cursorA.getColumnIndex("unplannedbudget_id"))!=null && cursorA.getLong(cursorA.getColumnIndex("unplannedbudget_id"))>0){
				unplannedBudgetId=cursorA.getLong(cursorA.getColumnIndex("unplannedbudget_id"));
				Budget budget=new Budget(getActivity());
				Cursor cBudget=budget.selectOneField(unplannedBudgetId);
				if (cBudget!=null){
					budget_text.setText(cBudget.getString(cBudget.getColumnIndex("name")));
					budgetId=-1L;
				    cBudget.close();
				}else{
					budgetId=-1L;
					unplannedBudgetId=-1L;
				}
			}			
			selectCurrency=Currency.valueOf(cursorA.getString(cursorA.getColumnIndex("currency")));
			field_edit_currency_list.setSelection(Currency.getArrayCodePosition(getActivity(),selectCurrency.getCode()));
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				selectDate=dt.parse(cursorA.getString(cursorA.getColumnIndex("date")));
			} catch (ParseException e1) {
				
			}
			setDate();
			cursorA.close();
		}else{
			Toast.makeText(getActivity(),getResources().getText(R.string.error),Toast.LENGTH_LONG).show();
		}
			
	}	
	
	/**
	 * Same scan as showCostsGroup but over income groups on the income database.
	 */
	private void showIncomeGroup(){
		Group groupIncome=new Group(getActivity(), income.getSQLiteDatabase());
		// группы доходов
		Cursor cursorG=groupIncome.selectAllIncome();				
		while(cursorG.moveToNext()){
			String nameG;
			if (cursorG.getString(cursorG.getColumnIndex("path"))!=null && !cursorG.getString(cursorG.getColumnIndex("path")).trim().equals("")){
				nameG=cursorG.getString(cursorG.getColumnIndex("path"));
			}else{
				nameG=cursorG.getString(cursorG.getColumnIndex("name"));
			}
			Long idG=cursorG.getLong(cursorG.getColumnIndex("_id"));
			if (selectGroup>0 && idG==selectGroup){
				group_text.setText(nameG);				
			}
		}
		cursorG.close();
	}	
	
	/**
	 * Opens a searchable list of budgets. A tap reads the budget id from the row's hidden item_id
	 * text (falling back to -1 if it does not parse) and opens the lines of that budget, passing
	 * this dialog so a choice there closes both. The add button opens BudgetEditFragment and
	 * closes the list.
	 */
	private void showListBudget(){
	
		final Dialog dialog=new Dialog(getActivity(),theme);		
		dialog.setContentView(R.layout.custom_dialog_search);
		dialog.setTitle(R.string.budget);
		final ListView dialog_list=(ListView)dialog.findViewById(R.id.dialog_list);
		final Budget budget=new Budget(getActivity());
        if (cursorBudget!=null) {
        	try{
        		cursorBudget.close();
        	}catch(Exception ex){}
        }
		cursorBudget=budget.selectAll(true);
		SimpleCursorAdapter arraySearchAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_black,
				cursorBudget,
				new String[] { "name", BaseColumns._ID},
				new int[] { R.id.item, R.id.item_id });
		dialog_list.setAdapter(arraySearchAdapter);
        dialog_list.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long rowId) {
				TextView textId = (TextView) itemView.findViewById(R.id.item_id);
				TextView textBudget = (TextView) itemView.findViewById(R.id.item);
				long id=-1L;
				try {
				  id=Long.parseLong(textId.getText().toString());
				}catch (Exception ex){}
				showListBudgetDetails(id, dialog, textBudget.getText().toString());							
			}        	
        	
        });
        final EditText dialog_search=(EditText)dialog.findViewById(R.id.dialog_search);		
		ImageButton clear_search=(ImageButton)dialog.findViewById(R.id.clear_search);
		Button add_button_bar=(Button)dialog.findViewById(R.id.add_button_bar);
        dialog_search.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				String searchtext=dialog_search.getText().toString();
				// searchText is a field shared by every picker and reset only by the clear
				// buttons. A new query runs only when the text differs ignoring case: after
				// "Food", typing "food" keeps the old list. Blank text returns to the full list.
				if (!searchtext.equalsIgnoreCase(searchText)){
					searchText=searchtext;
			        if (cursorBudget!=null) {
			        	try{
			        		cursorBudget.close();
			        	}catch(Exception ex){}
					}			
					if (searchText.trim().equals("")){
						cursorBudget=budget.selectAll();
					}else{
						cursorBudget=budget.selectAllSearch(searchText);
					}
					SimpleCursorAdapter arraySearchAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_black,
							cursorBudget,
							new String[] { "name", BaseColumns._ID},
							new int[] { R.id.item, R.id.item_id });
					dialog_list.setAdapter(arraySearchAdapter);				
				}
		                    			
			}
        });	
        
        // Clearing resets the shared searchText and reloads the full list, closing the previous
        // cursor first.
        clear_search.setOnClickListener(new OnClickListener(){
		
		        public void onClick(View v) {
		         	dialog_search.setText("");
		         	searchText="";
			        if (cursorBudget!=null) {
			        	try{
			        		cursorBudget.close();
			        	}catch(Exception ex){}
			        }
					cursorBudget=budget.selectAll();
			        SimpleCursorAdapter arraySearchAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_black,
							cursorBudget,
							new String[] { "name", BaseColumns._ID},
							new int[] { R.id.item, R.id.item_id });
			        dialog_list.setAdapter(arraySearchAdapter);
		        }
        	});       
        
        add_button_bar.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v){
        	final BudgetEditFragment fragm= new BudgetEditFragment();
	    	fragm.setRetainInstance(true);
	    	fragm.show(getFragmentManager(),"budgetEditFragment");	
	    	dialog.dismiss();            	
        }

        });         
        
		dialog.show();         	
	}
	
	/**
	 * Lists the lines of budget bId for the current type; only the costs and income types load
	 * lines. Picking a line sets budgetId, takes the line's currency and locks the spinner, and
	 * clears the unplanned link. The unscheduled button instead links the whole budget as
	 * unplanned and unlocks the currency.
	 */
	private void showListBudgetDetails(final long bId, final Dialog parrentDialog, final String nameBudget){
		final Dialog dialog=new Dialog(getActivity(),theme);
		dialog.setContentView(R.layout.custom_dialog_search_budget_details);
	    dialog.setTitle(R.string.budget);
		final ListView dialog_list=(ListView)dialog.findViewById(R.id.dialog_list);
		final Budget budget=new Budget(getActivity());
		if (cursorBudgetDetails!=null) {
			try{
				cursorBudgetDetails.close();
			}catch(Exception ex){}
		}
		if (type==COSTS_EDIT_FRAGMENT){
			cursorBudgetDetails=budget.selectBudgetCosts(bId);
		} else if (type==INCOME_EDIT_FRAGMENT){
			cursorBudgetDetails=budget.selectBudgetIncome(bId);
		}		
		SimpleCursorAdapter arraySearchAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_black,
				cursorBudgetDetails,
				new String[] { "name", BaseColumns._ID, "currency"},
				new int[] { R.id.item, R.id.item_id , R.id.item_path});
		dialog_list.setAdapter(arraySearchAdapter);
        dialog_list.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long rowId) {
				TextView textId = (TextView) itemView.findViewById(R.id.item_id);
				TextView textBudget = (TextView) itemView.findViewById(R.id.item);
				TextView textCurr = (TextView) itemView.findViewById(R.id.item_path);
				try {
				  // The line's id and currency are read back from the row's hidden item_id and
				  // item_path texts. If either fails to parse, the remaining assignments are
				  // skipped, but both dialogs still close.
				  long id=Long.parseLong(textId.getText().toString());
				  budgetId=id;
				  selectCurrency=Currency.valueOf(textCurr.getText().toString());
				  field_edit_currency_list.setSelection(Currency.getArrayCodePosition(getActivity(),selectCurrency.getCode()));
				  field_edit_currency_list.setEnabled(false);
				  unplannedBudgetId=-1L;
				  budget_text.setText(textBudget.getText());
				}catch (Exception ex){}
				dialog.dismiss();
				if (parrentDialog!=null) parrentDialog.dismiss();
			}        	
        	
        });
        final EditText dialog_search=(EditText)dialog.findViewById(R.id.dialog_search);		
		ImageButton clear_search=(ImageButton)dialog.findViewById(R.id.clear_search);
		Button add_button_bar=(Button)dialog.findViewById(R.id.add_button_bar);
		Button unscheduled_button_bar=(Button)dialog.findViewById(R.id.unscheduled_button_bar);
        dialog_search.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				String searchtext=dialog_search.getText().toString();
				if (!searchtext.equalsIgnoreCase(searchText)){
					searchText=searchtext;
			        if (cursorBudgetDetails!=null) {
			        	try{
			        		cursorBudgetDetails.close();
			        	}catch(Exception ex){}
					}			
					if (searchText.trim().equals("")){
						if (type==COSTS_EDIT_FRAGMENT){
							cursorBudgetDetails=budget.selectBudgetCosts(bId);
						} else if (type==INCOME_EDIT_FRAGMENT){
							cursorBudgetDetails=budget.selectBudgetIncome(bId);
						}	
						
					}else{
						if (type==COSTS_EDIT_FRAGMENT){
							cursorBudgetDetails=budget.selectBudgetCosts(bId,searchText);
						} else if (type==INCOME_EDIT_FRAGMENT){
							cursorBudgetDetails=budget.selectBudgetIncome(bId,searchText);
						}							
					}
					SimpleCursorAdapter arraySearchAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_black,
							cursorBudgetDetails,
							new String[] { "name", BaseColumns._ID, "currency"},
							new int[] { R.id.item, R.id.item_id , R.id.item_path});
					dialog_list.setAdapter(arraySearchAdapter);				
				}
		                    			
			}
        });	
        
        clear_search.setOnClickListener(new OnClickListener(){
		
		        public void onClick(View v) {
		         	dialog_search.setText("");
		         	searchText="";
			        if (cursorBudgetDetails!=null) {
			        	try{
			        		cursorBudgetDetails.close();
			        	}catch(Exception ex){}
			        }
			        if (type==COSTS_EDIT_FRAGMENT){
						cursorBudgetDetails=budget.selectBudgetCosts(bId);
					} else if (type==INCOME_EDIT_FRAGMENT){
						cursorBudgetDetails=budget.selectBudgetIncome(bId);
					}					
			        SimpleCursorAdapter arraySearchAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_black,
			        		cursorBudgetDetails,
							new String[] { "name", BaseColumns._ID, "currency"},
							new int[] { R.id.item, R.id.item_id , R.id.item_path});
			        dialog_list.setAdapter(arraySearchAdapter);
		        }
        	});       
        
        add_button_bar.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v){
    			
        	// This local type shadows the fragment's long field, so the field is reached through
        	// TransactionEditFragment.this. Types other than costs and income pass an empty
        	// string.
        	String type="";
        	if (TransactionEditFragment.this.type==COSTS_EDIT_FRAGMENT){
        		type="Costs";
        	} else if (TransactionEditFragment.this.type==INCOME_EDIT_FRAGMENT){
        		type="Income";
        	}				
        	final BudgetDetailsEditFragment fragm= new BudgetDetailsEditFragment(type,bId);
	    	fragm.setRetainInstance(true);
	    	fragm.show(getFragmentManager(),"addBudgetDetailsEditFragment");	
	    	dialog.dismiss();            	
        }

        });         
        
        unscheduled_button_bar.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v){
        	// Links the entire budget bId as unplanned and unlocks the currency, since no single
        	// line fixes it. The label shows the budget name passed in from the first list.
        	unplannedBudgetId=bId;
        	budgetId=-1L;
        	field_edit_currency_list.setEnabled(true);
        	budget_text.setText(nameBudget);		
        	dialog.dismiss();
        	if (parrentDialog!=null) parrentDialog.dismiss();            	
        }

        });         
        
		dialog.show();   		
	}	
	
	/**
	 * Builds the costs group tree, flattens it into maps with name, _id and path, and shows that
	 * list. Non-blank search text switches to a cursor adapter from selectAllCostsListSearch, and
	 * blank text or the clear button restores the flattened list. A tap sets selectGroup and
	 * labels it with the path, or the name when the path is blank.
	 */
	private  void showListCostsGroups(){
		final Dialog dialog=new Dialog(getActivity(),theme);
		dialog.setContentView(R.layout.custom_dialog_search);
		dialog.setTitle(R.string.group_costs);
		final ListView dialog_list=(ListView)dialog.findViewById(R.id.dialog_list);
		final Group group=new Group(getActivity(), costs.getSQLiteDatabase());
		List<GroupTree> root = group.getTree(null, "Costs", 0);
		final List<java.util.HashMap<String, String>> linarTree=new ArrayList<java.util.HashMap<String,String>>();
		group.getLinarTree(root, linarTree);
		SimpleAdapter arraySearchAdapter = new SimpleAdapter(getActivity(), linarTree,
				R.layout.list_item_black,
				new String[] { "name", BaseColumns._ID,"path"},
				new int[] { R.id.item, R.id.item_id, R.id.item_path });
		dialog_list.setAdapter(arraySearchAdapter);
        dialog_list.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long rowId) {
				TextView textId = (TextView) itemView.findViewById(R.id.item_id);
				selectGroup=Long.valueOf(textId.getText().toString());
				TextView textPath = (TextView) itemView.findViewById(R.id.item_path);
				TextView text = (TextView) itemView.findViewById(R.id.item);
				group_text.setText(textPath.getText()!=null && !textPath.getText().toString().trim().equals("") ? textPath.getText():text.getText());
				dialog.dismiss();
			}        	
        	
        });

        final EditText dialog_search=(EditText)dialog.findViewById(R.id.dialog_search);		
		ImageButton clear_search=(ImageButton)dialog.findViewById(R.id.clear_search);
		Button add_button_bar=(Button)dialog.findViewById(R.id.add_button_bar);
        dialog_search.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String searchtext=dialog_search.getText().toString();
				if (!searchtext.equalsIgnoreCase(searchText)){
					searchText=searchtext;
					// changeCursor(null) closes the search cursor held by the old adapter before a
					// new adapter replaces it. The flattened list uses a SimpleAdapter, so the
					// check skips it.
					if (dialog_list.getAdapter() instanceof SimpleCursorAdapter) ((SimpleCursorAdapter)dialog_list.getAdapter()).changeCursor(null);
					Group group=new Group(getActivity(), costs.getSQLiteDatabase());
					Cursor cursorG=null;
					if (searchText.trim().equals("")){
						SimpleAdapter arraySearchAdapter = new SimpleAdapter(getActivity(), linarTree,
								R.layout.list_item_black,
								new String[] { "name", BaseColumns._ID,"path"},
								new int[] { R.id.item, R.id.item_id, R.id.item_path });
						dialog_list.setAdapter(arraySearchAdapter);
					}else{
						cursorG=group.selectAllCostsListSearch(searchtext);	
					SimpleCursorAdapter arraySearchAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_black,
							cursorG,
							new String[] { "name", BaseColumns._ID, "path"},
							new int[] { R.id.item, R.id.item_id, R.id.item_path });
							dialog_list.setAdapter(arraySearchAdapter);		
					}
				}

			}
        });	
        
        clear_search.setOnClickListener(new OnClickListener(){
		
		        public void onClick(View v) {
		         	dialog_search.setText("");
		         	searchText="";
					SimpleAdapter arraySearchAdapter = new SimpleAdapter(getActivity(), linarTree,
							R.layout.list_item_black,
							new String[] { "name", BaseColumns._ID,"path"},
							new int[] { R.id.item, R.id.item_id, R.id.item_path });
					dialog_list.setAdapter(arraySearchAdapter);		
		        }
        	});       
        
        add_button_bar.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v){
        	// The new group editor gets this fragment's tag. showNewAddGroup is the public entry
        	// here that accepts a created group's id and labels.
        	final GroupEditFragment fragm= new GroupEditFragment(1000753L);
	    	fragm.setRetainInstance(true);
	    	fragm.setTransactionEditTag(TransactionEditFragment.this.getTag());
	    	fragm.show(getFragmentManager(),"groupEditFragment");	
	    	dialog.dismiss();            	
        }

        });         
        
		dialog.show();         	
	}	 	

	/**
	 * Same picker as showListCostsGroups, but built from the income tree and income search on the
	 * income database, with its own add code for GroupEditFragment.
	 */
	private  void showListIncomeGroups(){
		final Dialog dialog=new Dialog(getActivity(), theme);
		dialog.setContentView(R.layout.custom_dialog_search);
		dialog.setTitle(R.string.group_income);
		final ListView dialog_list=(ListView)dialog.findViewById(R.id.dialog_list);
		final Group group=new Group(getActivity(), income.getSQLiteDatabase());
		List<GroupTree> root = group.getTree(null, "Income", 0);
		final List<java.util.HashMap<String, String>> linarTree=new ArrayList<java.util.HashMap<String,String>>();
		group.getLinarTree(root, linarTree);
		SimpleAdapter arraySearchAdapter = new SimpleAdapter(getActivity(), linarTree,
				R.layout.list_item_black,
				new String[] { "name", BaseColumns._ID,"path"},
				new int[] { R.id.item, R.id.item_id, R.id.item_path });
		dialog_list.setAdapter(arraySearchAdapter);
        dialog_list.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long rowId) {
				TextView textId = (TextView) itemView.findViewById(R.id.item_id);
				selectGroup=Long.valueOf(textId.getText().toString());
				TextView textPath = (TextView) itemView.findViewById(R.id.item_path);
				TextView text = (TextView) itemView.findViewById(R.id.item);
				group_text.setText(textPath.getText()!=null && !textPath.getText().toString().trim().equals("") ? textPath.getText():text.getText());
				dialog.dismiss();
			}        	
        	
        });

        final EditText dialog_search=(EditText)dialog.findViewById(R.id.dialog_search);		
		ImageButton clear_search=(ImageButton)dialog.findViewById(R.id.clear_search);
		Button add_button_bar=(Button)dialog.findViewById(R.id.add_button_bar);
        dialog_search.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String searchtext=dialog_search.getText().toString();
				if (!searchtext.equalsIgnoreCase(searchText)){
					searchText=searchtext;
					if (dialog_list.getAdapter() instanceof SimpleCursorAdapter) ((SimpleCursorAdapter)dialog_list.getAdapter()).changeCursor(null);
					Group group=new Group(getActivity(), income.getSQLiteDatabase());
					Cursor cursorG=null;
					if (searchText.trim().equals("")){
						SimpleAdapter arraySearchAdapter = new SimpleAdapter(getActivity(), linarTree,
								R.layout.list_item_black,
								new String[] { "name", BaseColumns._ID,"path"},
								new int[] { R.id.item, R.id.item_id, R.id.item_path });
						dialog_list.setAdapter(arraySearchAdapter);
					}else{
						cursorG=group.selectAllIncomeListSearch(searchtext);	
					SimpleCursorAdapter arraySearchAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_black,
							cursorG,
							new String[] { "name", BaseColumns._ID, "path"},
							new int[] { R.id.item, R.id.item_id, R.id.item_path });
							dialog_list.setAdapter(arraySearchAdapter);		
					}
				}

			}
        });	
        
        clear_search.setOnClickListener(new OnClickListener(){
		
		        public void onClick(View v) {
		         	dialog_search.setText("");
		         	searchText="";
					SimpleAdapter arraySearchAdapter = new SimpleAdapter(getActivity(), linarTree,
							R.layout.list_item_black,
							new String[] { "name", BaseColumns._ID,"path"},
							new int[] { R.id.item, R.id.item_id, R.id.item_path });
					dialog_list.setAdapter(arraySearchAdapter);		
		        }
        	});       
        
        add_button_bar.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v){
        	final GroupEditFragment fragm= new GroupEditFragment(1000754L);
	    	fragm.setRetainInstance(true);
	    	fragm.setTransactionEditTag(TransactionEditFragment.this.getTag());
	    	fragm.show(getFragmentManager(),"groupEditFragment");	
	    	dialog.dismiss();            	
        }

        });         
        
		dialog.show();         	
	}	  
   	
	/**
	 * Loads the template at templateId. A transfer template reads from_account_id and
	 * to_account_id; any other dtype reads account_id only. No date is loaded, since init hides
	 * the date block for templates. The cursor's dtype must be non-null, because equals is called
	 * on it directly.
	 */
	private void showTemplateFields(){
		
		Cursor cursorA=template.selectOne(templateId);
		if (!cursorA.getString(cursorA.getColumnIndex("dtype")).equals("Transfer")){
			selectAccount=cursorA.getLong(cursorA.getColumnIndex("account_id"));
			accountListSpinner.setSelection(getPositionAccount(selectAccount));
		} else {	
			selectToAccount=cursorA.getLong(cursorA.getColumnIndex("to_account_id"));
			selectAccount=cursorA.getLong(cursorA.getColumnIndex("from_account_id"));
			accountListSpinner.setSelection(getPositionAccount(selectAccount));
			accountToListSpinner.setSelection(getPositionAccount(selectToAccount));
		}		
		// Set so the account-spinner callback keeps the template's stored currency rather than the
		// account's default.
		startSelectAccount=true;
		if (cursorA.getString(cursorA.getColumnIndex("group_id"))!=null && cursorA.getLong(cursorA.getColumnIndex("group_id"))>0){
			selectGroup=cursorA.getLong(cursorA.getColumnIndex("group_id"));
		}	
		editNameTemplate.setText(cursorA.getString(cursorA.getColumnIndex("name_template")));
		fieldName.setText(cursorA.getString(cursorA.getColumnIndex("name")));
		fieldDescription.setText(cursorA.getString(cursorA.getColumnIndex("description")));
		fieldSum.setText(Text.doubleToString(cursorA.getDouble(cursorA.getColumnIndex("sum"))));
		selectCurrency=Currency.valueOf(cursorA.getString(cursorA.getColumnIndex("currency")));
		field_edit_currency_list.setSelection(Currency.getArrayCodePosition(getActivity(),selectCurrency.getCode()));
		cursorA.close();

	}	
	
	/**
	 * Loads both ends, the date, the texts and the currency of the transfer at transferId. The
	 * cursor is used without a null check.
	 */
	private void showTransferFields(){
		Cursor cursorA=account.selectOneTransfer(transferId);
		selectToAccount=cursorA.getLong(cursorA.getColumnIndex("to_account_id"));
		selectAccount=cursorA.getLong(cursorA.getColumnIndex("from_account_id"));
		startSelectAccount=true;
		accountListSpinner.setSelection(getPositionAccount(selectAccount));
		accountToListSpinner.setSelection(getPositionAccount(selectToAccount));
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			selectDate=dt.parse(cursorA.getString(cursorA.getColumnIndex("date")));
		} catch (ParseException e1) {
			
		}	
		fieldName.setText(cursorA.getString(cursorA.getColumnIndex("name")));
		fieldDescription.setText(cursorA.getString(cursorA.getColumnIndex("description")));
		fieldSum.setText(Text.doubleToString(cursorA.getDouble(cursorA.getColumnIndex("sum"))));
		selectCurrency=Currency.valueOf(cursorA.getString(cursorA.getColumnIndex("currency")));
		field_edit_currency_list.setSelection(Currency.getArrayCodePosition(getActivity(),selectCurrency.getCode()));
		cursorA.close();
		
	}
	
	/**
	 * Refreshes whatever shows costs in the current host. ZalbezoActivity refreshes its costs and
	 * account fragments by tag, BudgetDetailsActivity its costs budget list, and
	 * AccountDetailsActivity the activity itself. Any other host gets no refresh.
	 */
	private void updateCostsList(){
		if (getActivity() instanceof ZalbezoActivity){			
			ZalbezoActivity activity=(ZalbezoActivity) getActivity();	  
			final String COSTS_FRAGMENT=activity.getCostsFragment();
			final String ACCOUNT_FRAGMENT_TAG=activity.getAccountFragmentTag();
			CostsFragment costsFragment=(CostsFragment) getActivity().getSupportFragmentManager().findFragmentByTag(COSTS_FRAGMENT);
			AccountFragment accountFragment=(AccountFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ACCOUNT_FRAGMENT_TAG);	  	
	        if (costsFragment!=null){
	        	costsFragment.updateElements();
	        }	
	        if (accountFragment!=null){
	        	accountFragment.updateElements();
	        }	  		
		}else if (getActivity() instanceof BudgetDetailsActivity){
			BudgetDetailsActivity activity=(BudgetDetailsActivity)getActivity();
			final String BUDGET_FRAGMENT_TAG=activity.getBudgetCostsFragmentTag();
			BudgetDetailsListFragment budgetDetailsListFragment=(BudgetDetailsListFragment)getActivity().getSupportFragmentManager().findFragmentByTag(BUDGET_FRAGMENT_TAG);
			if (budgetDetailsListFragment!=null){
				budgetDetailsListFragment.updateElements();
			}
		}else if (getActivity() instanceof AccountDetailsActivity){
			AccountDetailsActivity activity=(AccountDetailsActivity)getActivity();
			activity.updateElements();
		}
	}	

	/**
	 * Same dispatch as updateCostsList, but for the income fragment and the income budget list.
	 */
	private void updateIncomeList(){
		if (getActivity() instanceof ZalbezoActivity){		
			ZalbezoActivity activity=(ZalbezoActivity) getActivity();	  	
			final String INCOME_FRAGMENT=activity.getIncomeFragmentTag();
			final String ACCOUNT_FRAGMENT_TAG=activity.getAccountFragmentTag();
			IncomeFragment incomeFragment=(IncomeFragment) getActivity().getSupportFragmentManager().findFragmentByTag(INCOME_FRAGMENT);
			AccountFragment accountFragment=(AccountFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ACCOUNT_FRAGMENT_TAG);	  	
	        if (incomeFragment!=null){
	        	incomeFragment.updateElements();
	        }	
	        if (accountFragment!=null){
	        	accountFragment.updateElements();
	        }			
		}else if (getActivity() instanceof BudgetDetailsActivity){
			BudgetDetailsActivity activity=(BudgetDetailsActivity)getActivity();
			final String BUDGET_FRAGMENT_TAG=activity.getBudgetIncomeFragmentTag();
			BudgetDetailsListFragment budgetDetailsListFragment=(BudgetDetailsListFragment)getActivity().getSupportFragmentManager().findFragmentByTag(BUDGET_FRAGMENT_TAG);
			if (budgetDetailsListFragment!=null){
				budgetDetailsListFragment.updateElements();
			}
		}else if (getActivity() instanceof AccountDetailsActivity){
			AccountDetailsActivity activity=(AccountDetailsActivity)getActivity();
			activity.updateElements();
		}
	}
	
	/**
	 * Flips the stored mode between dialog and window, using the value read in init, and commits
	 * at once so the new fragment's onCreate reads it. This instance is dismissed, and a fresh one
	 * with the same type and tag is shown. Picks not yet saved are not carried over. When several
	 * ids are non-null, the last of costs, income, transfer and template wins.
	 */
	private  void zoomClick(SharedPreferences settings,String theme_transaction_edit){
		final SharedPreferences.Editor editor = settings.edit();
		if (theme_transaction_edit.equals("dialog")){
			editor.putString("theme_transaction_edit", "window");
		}else{
			editor.putString("theme_transaction_edit", "dialog");
		}
		editor.commit();
		// Keeps the add activities alive, because this dismissal leads to onDestroy, which would
		// otherwise finish them.
		if (getActivity() instanceof CostsAddActivity ||
				getActivity() instanceof IncomeAddActivity){
			destroy=false;
		}
		dismiss();
		TransactionEditFragment transactionEditFragment=null;
		if (costsId!=null){
			transactionEditFragment = new TransactionEditFragment(costsId,type);			
		}
		if (incomeId!=null){
			transactionEditFragment = new TransactionEditFragment(incomeId,type);
		}
		if (transferId!=null){
			transactionEditFragment = new TransactionEditFragment(transferId,type);
		}
		if (templateId!=null){
			transactionEditFragment = new TransactionEditFragment(templateId,type);
		}		
		
		if (transactionEditFragment==null){
		    transactionEditFragment = new TransactionEditFragment(type);
		}
		    transactionEditFragment.setRetainInstance(false);
			transactionEditFragment.show(getFragmentManager(), getTag());
	}
	
	@Override
	public void onClick(View view) {		
		// The group button opens a picker by type, or by templateType for templates; transfers and
		// transfer templates get no picker.
		switch (view.getId()) {
			case R.id.costs_edit_group_button:
				if (type==COSTS_EDIT_FRAGMENT){
					showListCostsGroups();	
				}else if (type==INCOME_EDIT_FRAGMENT){
					showListIncomeGroups();
				}else if (type==TEMPLATE_EDIT_FRAGMENT){
					if (templateType==COSTS_EDIT_FRAGMENT){
						showListCostsGroups();	
					}else if (templateType==INCOME_EDIT_FRAGMENT){
						showListIncomeGroups();
					}									
				}
				break;
			case R.id.costs_edit_budget_button:
				showListBudget();
				break;
			case R.id.clear_budget_button:
				clearBudget();
				break;				
			case R.id.clear_group_button:
				clearGroup();
				break;				
			case R.id.costs_edit_date_button:
				showDate();	
				break;					
			case R.id.add_account:
				// The account editor gets this fragment's tag; updateAccount is the public entry
				// that reloads the spinner for a new account id.
				AccountEditFragment accountEditFragment = new AccountEditFragment();
				accountEditFragment.setTransactionTag(getTag());
				accountEditFragment.show(getFragmentManager(), "accountEditFragment");
				break;	
			case R.id.calc:
				showCalc();
				break;	
			case R.id.costs_edit_button:
				// The button stays disabled while the save method runs. A failed save turns it
				// back on, which keeps the host activity open below.
				if (edit_button!=null) edit_button.setEnabled(false);
				if (type==COSTS_EDIT_FRAGMENT){
					if (costsId!=null && costsId>0){
						editCosts();
					}else{
						addCosts();
					}
				}else if (type==INCOME_EDIT_FRAGMENT){
					if (incomeId!=null && incomeId>0){
						editIncome();
					}else{
						addIncome();
					}					
				}else if (type==TEMPLATE_EDIT_FRAGMENT){
						// Templates always go through editTemplate, which chooses add or edit
						// itself from templateId.
						editTemplate();
				}else if (type==TRANSFER_EDIT_FRAGMENT){
					editTransfer();
				}	
				// These hosts are finished as soon as the save method returns, unless a failed
				// save turned the button back on.
				if ((getActivity() instanceof CostsAddActivity ||
						getActivity() instanceof IncomeAddActivity) && (edit_button==null || !edit_button.isEnabled())){
					getActivity().finish();
				}					
				break;
			case R.id.costs_edit_cancel_button:
				// Cancel dismisses the dialog and, for the two add activities, also finishes the
				// host.
				dismiss();
				if (getActivity() instanceof CostsAddActivity ||
						getActivity() instanceof IncomeAddActivity){
					getActivity().finish();
				}					
		}
	}

	/**
	 * Chooses the dialog theme from the app theme and the stored mode. Light with "dialog" gives
	 * the light dialog theme, light with anything else gives the light window theme, and the dark
	 * themes follow the same rule. themeDialog is always the dialog variant and is used for the
	 * calculator. The theme must be set here, before the dialog is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                
                context=this.getActivity().getApplicationContext();
		
		// dialog or window theme, light or dark
		final SharedPreferences settings = getActivity().getSharedPreferences("ZalbezoPrefsFile", android.content.Context.MODE_PRIVATE);
		final String theme_transaction_edit=settings.getString("theme_transaction_edit", "window");
		
		App app=(App)getActivity().getApplication();
		if (app.getThemeApp()==R.style.Theme_Zalbezo_Sherlock_Light){
			if (theme_transaction_edit.equals("dialog")){
				theme=R.style.Theme_Zalbezo_Sherlock_Light_Dialog;
			}else{
			    theme=R.style.Theme_Zalbezo_Sherlock_Light;
			}
			themeDialog=R.style.Theme_Zalbezo_Sherlock_Light_Dialog;
			lightTheme=true;
		}else{
			if (theme_transaction_edit.equals("dialog")){
				theme=R.style.Theme_Zalbezo_Sherlock_Dialog;
			}else{
			    theme=R.style.Theme_Zalbezo_Sherlock;
			}
			themeDialog=R.style.Theme_Zalbezo_Sherlock_Dialog;
			lightTheme=false;
		}		
		setStyle(style, theme);
		Log.d(TAG, "onCreate; lightTheme = "+lightTheme);
		app=(App)getActivity().getApplication();
		// The date is shared through App, so a new dialog opens on the date last picked in any
		// dialog.
		if (app!=null) selectDate=app.getSelectDate();
        SharedPreferences settingsDefaultCurrency = PreferenceManager.getDefaultSharedPreferences(getActivity());	
        Bundle extra=getActivity().getIntent().getExtras();
        String defCur=settingsDefaultCurrency.getString(this.getString(R.string.pr_currencies_default), "RUR");		
        try {
        	// Both ends start at the default-account preference. A value that is not numeric
        	// throws, which is caught and keeps -1.
        	selectAccount=Long.parseLong(settingsDefaultCurrency.getString(this.getString(R.string.pr_account_default), "-1"));
        	selectToAccount=Long.parseLong(settingsDefaultCurrency.getString(this.getString(R.string.pr_account_default), "-1"));
        }catch(Exception ex){
        	
        }
		// A positive account_id extra in the host intent overrides only the source account, not
		// the destination.
		if (extra!=null && extra.get("account_id")!=null){
			long accountId=extra.getLong("account_id");
			if (accountId>0) selectAccount=accountId;
		} 
		// The stored default code, "RUR" when unset, must name a Currency constant, or valueOf
		// throws.
		currencyDefault=Currency.valueOf(defCur);
		selectCurrency=currencyDefault;		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {				
		
		Log.d(TAG, "onCreateView; lightTheme = "+lightTheme);
                
		// Ids missing from the bundle come back as -1L, not null. The later "id > 0" checks then
		// treat them as absent, so the dialog opens in add mode. Only type and the costs, income,
		// transfer and template ids are written in onSaveInstanceState.
		if (savedInstanceState != null) {
			type=savedInstanceState.getLong("type",-1L);
			costsId=savedInstanceState.getLong("costsId",-1L);
			incomeId=savedInstanceState.getLong("incomeId",-1L);
			transferId=savedInstanceState.getLong("transferId",-1L);
			templateId=savedInstanceState.getLong("templateId",-1L);
		}
		
		if (type==COSTS_EDIT_FRAGMENT){
			getDialog().setTitle(R.string.costs);
		} else if (type==INCOME_EDIT_FRAGMENT){
			getDialog().setTitle(R.string.income);
		} else if (type==TRANSFER_EDIT_FRAGMENT){
			getDialog().setTitle(R.string.transfer);
		} else if (type==TEMPLATE_EDIT_FRAGMENT){
			getDialog().setTitle(R.string.template);
		}		
		
		// The same layout serves all four types; init hides or shows its blocks according to type.
		View view = inflater.inflate(R.layout.costs_edit_add, null);
		
		init(view);
        
        if (type==COSTS_EDIT_FRAGMENT){        	
            if (costsId!=null && costsId>0){        		
            	edit_button.setText(R.string.edit);
        		showCostsFields();  
        		showCostsGroup();
        	} else {
        		edit_button.setText(R.string.add);
        		// budgetId or unplannedBudgetId can be set by a caller before the dialog is shown.
        		// For a planned line, the line's currency is applied and locked, and
        		// startSelectAccount stops the account spinner from replacing it. For an unplanned
        		// budget only the label is set.
        		if (budgetId>0){
        			Budget budget=new Budget(getActivity());
            	    Cursor cBudget=budget.selectOneFieldDetailsCosts(budgetId);
            	    if (cBudget!=null){
            	    	budget_text.setText(cBudget.getString(cBudget.getColumnIndex("name")));
            	    	startSelectAccount=true;
            	    	selectCurrency=Currency.valueOf(cBudget.getString(cBudget.getColumnIndex("currency")));
            			field_edit_currency_list.setSelection(Currency.getArrayCodePosition(getActivity(),selectCurrency.getCode()));
                        unplannedBudgetId=-1L;
                        field_edit_currency_list.setEnabled(false);
            	        cBudget.close();
            	    }
        		} else if (unplannedBudgetId>0){
        			Budget budget=new Budget(getActivity());
            	    Cursor cBudget=budget.selectOneField(unplannedBudgetId);
            	    if (cBudget!=null){
            	    	budget_text.setText(cBudget.getString(cBudget.getColumnIndex("name")));
                        budgetId=-1L;
            	        cBudget.close();
            	    }
        		}        		
        	}        	        	
        }else if (type==INCOME_EDIT_FRAGMENT){
            if (incomeId!=null && incomeId>0){
        		edit_button.setText(R.string.edit);
        		showIncomeFields();
        		showIncomeGroup();
        	} else {	
        		edit_button.setText(R.string.add);
        		if (budgetId>0){
        			Budget budget=new Budget(getActivity());
            	    Cursor cBudget=budget.selectOneFieldDetailsIncome(budgetId);
            	    if (cBudget!=null){
            	    	budget_text.setText(cBudget.getString(cBudget.getColumnIndex("name")));
            	    	startSelectAccount=true;
            	    	selectCurrency=Currency.valueOf(cBudget.getString(cBudget.getColumnIndex("currency")));
            			field_edit_currency_list.setSelection(Currency.getArrayCodePosition(getActivity(),selectCurrency.getCode()));
                        unplannedBudgetId=-1L;
                        field_edit_currency_list.setEnabled(false);
            	        cBudget.close();
            	    }
        		} else if (unplannedBudgetId>0){
        			Budget budget=new Budget(getActivity());
            	    Cursor cBudget=budget.selectOneField(unplannedBudgetId);
            	    if (cBudget!=null){
            	    	budget_text.setText(cBudget.getString(cBudget.getColumnIndex("name")));
                        budgetId=-1L;
            	        cBudget.close();
            	    }
        		}            		
        	}        	
        }else if (type==TRANSFER_EDIT_FRAGMENT){
        	if (transferId!=null && transferId>0){
        		edit_button.setText(R.string.edit);
        		showTransferFields();
        	} else {	
        		edit_button.setText(R.string.add);
        	}  	
        }else if (type==TEMPLATE_EDIT_FRAGMENT){
        	// Keeps the loaded template group through the first template-type spinner callback.
        	startSelectGroups=true;
        	if (templateId!=null && templateId>0){        		
        		edit_button.setText(R.string.edit);
        		showTemplateFields();  
        	} else {
        		edit_button.setText(R.string.add);
        	}        	        	
        }
				
		// Runs for every type so the date label shows selectDate, whether it came from App or from
		// a loaded record.
		setDate();		
		
		return view;
	}	
	
	/**
	 * For the two add activities the host finishes with the dialog unless zoomClick has set
	 * destroy to false.
	 */
	@Override
	public void onDestroy(){
		if (getActivity() instanceof CostsAddActivity ||
				getActivity() instanceof IncomeAddActivity){
			if (destroy){
				getActivity().finish();
			}
		}		
		super.onDestroy();
	}
        
        @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
           // The home item closes only the dialog; finishing the host is left to onDestroy.
           case android.R.id.home:
             this.dismiss();
             return true;
           default:
             return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Only the type and the non-null record ids are saved. Budget links, selections and typed text
	 * are not, so a restored dialog rebuilds them from the database or from defaults.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);              
		outState.putLong("type", type);
		if (costsId!=null){
			outState.putLong("costsId", costsId);
		}
		if (incomeId!=null){
			outState.putLong("incomeId", incomeId);
		}
		if (transferId!=null){
			outState.putLong("transferId", transferId);
		}
		if (templateId!=null){
			outState.putLong("templateId", templateId);
		}
	}

	/**
	 * Takes effect only if called before onCreateView, which is where the line is preloaded. The
	 * value must not be null, because onCreateView unboxes it for the > 0 check.
	 */
	public void setBudgetId(Long budgetId) {
		this.budgetId = budgetId;
	}

	public void setCostsId(Long costsId) {
		this.costsId = costsId;
	}

	public void setTemplateListDialog(TemplateListDialog templateListDialog) {
		this.templateListDialog = templateListDialog;
	}

	/**
	 * Same timing rule as setBudgetId: set before the view is created, and not null.
	 */
	public void setUnplannedBudgetId(Long unplannedBudgetId) {
		this.unplannedBudgetId = unplannedBudgetId;
	}	
	
	/**
	 * An id of 0 or less is ignored. Otherwise the new group is selected and labelled by its path,
	 * or by its name when the path is blank.
	 */
	public void showNewAddGroup(long id,String textG,String textPath){
		if (id>0){
			selectGroup=id;
			group_text.setText(textPath!=null && !textPath.trim().equals("") ? textPath:textG);
		}
	}

		/**
		 * Selects the given account and rebuilds both spinners from a fresh query, so a newly
		 * added account appears. The currency follows that account's default.
		 */
		public void updateAccount(Long idA) {
			selectAccount=idA;
			showAccount();			
		}			
}
