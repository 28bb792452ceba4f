/*
 * Shows the budgets as a drag-sortable list, but only after onResume confirms one of two
 * purchases; otherwise a purchase panel replaces the list. Rows are loaded from Budget into
 * listBudgets, and IconicAdapter wraps that same list, so a drag moved through the adapter
 * reorders it before updateSort writes the new order back and queues a sync. Each row runs two
 * more queries for its planned and actual totals per currency. Tapping a row opens a quick-action
 * menu for details, edit, copy or delete, and edit, add and copy open BudgetEditFragment dialogs.
 * Search text and the two icon flags are set from outside and take effect on the next reload.
 */
package org.zalbezo.android.budget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.mobeta.android.dslv.DragSortListView;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.zalbezo.android.ActionItem;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.QuickAction;
import org.zalbezo.android.R;
import org.zalbezo.android.billing.BillingController;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;

public class BudgetFragment extends DialogFragment
	implements AdapterView.OnItemClickListener, View.OnClickListener {
	private final String TAG = "BudgetFragment";
	
	/**
	 * Set in onCreateView from the app theme and used only to pick the grabber drawable.
	 */
	private boolean lightTheme = true;
	
	/**
	 * Created in onCreateView; every query and update here goes through it, so nothing may load
	 * rows before then.
	 */
	private Budget budget;
	/**
	 * Null or blank means no filter. Setting it does not reload, so the caller must then call
	 * updateElements or updateFilterElements.
	 */
	private String searchText;
	private DragSortListView lv;
	private Cursor cursorList;
	/**
	 * ArrayAdapter keeps the list it is given, so adapter remove and insert change this list, and
	 * getView, onItemClick and updateSort read positions from it. getListBudgets replaces the
	 * reference, so each reload must be followed by a new adapter.
	 */
	private ArrayList<BudgetItem> listBudgets = new ArrayList<BudgetItem>();
	/**
	 * Set in onResume from the purchase checks and false until then, which makes
	 * updateFilterElements do nothing.
	 */
	private boolean isBuy = false;

    /**
     * Passed as the second argument to both select queries; setting it reloads only when isBuy is
     * true.
     */
    private boolean budget_show_icon = true;
	/**
	 * When true, the drag grabber icon is hidden in every row; setting it always reloads.
	 */
	private boolean budget_sort_icon = true;
	
	private IconicAdapter adapter;
	
	/**
	 * Called by the list after a drag ends, with the old and new positions.
	 */
	private DragSortListView.DropListener onDrop = 
		new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			moveItems(from, to);
		}
	};
	
	// Выбрать список со значениями
	private Cursor getBudgets(){
		// The search query is used only when searchText has non-whitespace text; null, "" and "
		// " all fall through to selectAll.
		if(searchText != null && (searchText == null || !searchText.trim().equals("")))
			return budget.selectAllSearch(searchText, budget_show_icon);
		else
			return budget.selectAll(budget_show_icon);
	}
	
	private void getListBudgets(){
    	Cursor cursor = getBudgets();
    	// A fresh list each time; the current adapter keeps pointing at the old one until
    	// showElements swaps it.
    	listBudgets = new ArrayList<BudgetItem>();
    	while(cursor.moveToNext()){
    		BudgetItem budget = new BudgetItem();
    		// _ID is stored as a Long because getView, onItemClick and updateSort cast it back to
    		// Long; NAME and IS_CLOSE are stored as Strings.
    		budget.put(BudgetItem._ID, cursor.getLong(cursor.getColumnIndex(BudgetItem._ID)));
    		budget.put(BudgetItem.NAME, cursor.getString(cursor.getColumnIndex(BudgetItem.NAME)));
    		budget.put(BudgetItem.IS_CLOSE, cursor.getString(cursor.getColumnIndex(BudgetItem.IS_CLOSE)));
    		listBudgets.add(budget);
    	}
    	// Closed here because every needed value has been copied into listBudgets.
    	cursor.close();
	}
	
	private void moveItems(int start_pos, int end_pos){
		// Guards against a drop event on an empty list, where getItem would fail.
		if(listBudgets.size() > 0) {
			// Removing and then inserting through the adapter moves the item inside listBudgets
			// and refreshes the view, so updateSort sees the new order. A drag from 0 to 2 in
			// [A,B,C] gives [B,C] after remove and [B,C,A] after insert.
			BudgetItem item = adapter.getItem(start_pos);
			adapter.remove(item);
			adapter.insert(item, end_pos);
			updateSort();
		}
	}

	private void showElements() {		
		getListBudgets();
		
    	// A new adapter is needed because getListBudgets has replaced the list the old one held.
    	adapter = new IconicAdapter();
    	lv.setAdapter(adapter);
    	// Registered again on each new adapter so drops keep calling moveItems.
    	lv.setDropListener(onDrop);
	}
	
	private void updateSort() {
		// A single item has nothing to reorder, so no write or sync happens.
		if(listBudgets != null && listBudgets.size() > 1) {
			String str = "";
			boolean isSync = false;
			SynchDb sync = new SynchDb(getActivity(), budget.getSQLiteDatabase());
	
			for(int i = 0; i < listBudgets.size(); i++) {
				Long id = (Long) listBudgets.get(i).get(BudgetItem._ID);
				String _id = String.valueOf(id);
				// Sort values count down from the list size, so the top row gets the highest
				// number: with three rows, positions 0, 1 and 2 get 3, 2 and 1.
				int sort = listBudgets.size() + 1;
				sort = sort - (i + 1);
				// Builds one string of WHEN clauses, such as " WHEN _id=7 THEN 3 WHEN _id=4 THEN 2
				// WHEN _id=9 THEN 1", which budget.updateSort receives in a single call.
				str += " WHEN _id="+_id+" THEN "+String.valueOf(sort);
				// Every budget in the list is queued as an edit, not only the moved one, because
				// any row's sort value may have changed. A positive return means at least one
				// entry was queued.
				long sync_id = sync.addToDispatcherPublic("EDIT_BUDGET", "budget", id);
				if(sync_id > 0) {
					isSync = true;
				}
			}
			
			budget.updateSort(str);
			
			// The sync service starts only when something was queued and sync is switched on in
			// the default preferences.
			if(isSync && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pr_is_sync), false)) {
				Intent intent = new Intent(getActivity(), SyncService4.class);
				getActivity().startService(intent);
		   }
		}
	}
	
	// Обновить список бюджетов
	public void updateElements(){
		getListBudgets();
		showElements();
	}
	
	// Обновить список бюджетов, если бюджет куплен
	public void updateFilterElements() {
		// Reloads only after onResume has confirmed a purchase, since the list is hidden
		// otherwise.
		if(isBuy) {
			updateElements();
		}
	}

    public void setBudget_show_icon(boolean budget_show_icon) {
        this.budget_show_icon = budget_show_icon;
        updateFilterElements();
    }

    public void setBudget_sort_icon(boolean budget_sort_icon) {
        this.budget_sort_icon = budget_sort_icon;
        updateElements();
    }

    public String getSearchText() {
		return searchText;
	}

    public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public void copyBudget(long id) {
		BudgetEditFragment budgetEditFragment = new BudgetEditFragment();
		budgetEditFragment.setCopyBudgetId(id);
		// Retained so the dialog and its copy id survive a configuration change.
		budgetEditFragment.setRetainInstance(true);
		budgetEditFragment.show(getFragmentManager(), "copyEditFragment");
	}

	// *********************************************************************************
	// event handlers
	// *********************************************************************************
	@Override
	public void onClick(View v) {
		// Only the add button is registered with this listener; any other id is ignored.
		if(v.getId() == R.id.budget_add_button_bar) {showAddBudget();}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
							 ViewGroup container,
							 Bundle savedInstanceState) {
		// Lets the host activity find this fragment later by its tag.
		if(getActivity() instanceof ZalbezoActivity) {
			((ZalbezoActivity)getActivity()).setBudgetFragmentTag(getTag());
		}

		// Compared only against the light theme, so any other theme counts as dark.
		int theme = ((App)getActivity().getApplication()).getThemeApp();

        if(theme == R.style.Theme_Zalbezo_Sherlock_Light) {
			lightTheme = true;
		} else {
			lightTheme = false;
		}

		// inflate
		View view = inflater.inflate(R.layout.budget, container, false);
		
		// Must exist before updateElements below, which queries through it.
		budget = new Budget(getActivity());
		
		lv = (DragSortListView)view.findViewById(R.id.budget_list);
		Button bAddButton = (Button)view.findViewById(R.id.budget_add_button_bar);
		
		lv.setOnItemClickListener(this);
		bAddButton.setOnClickListener(this);

		// Loads rows even before the purchase check in onResume, which may then hide the list.
		updateElements();
				
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Any exception from closing is ignored so that super.onDestroy always runs.
		try{
			cursorList.close();
		}catch(Exception ex){}
		
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id2) {
        // The id comes from listBudgets by position, which matches the adapter because both use
        // the same list.
        Long id = (Long) listBudgets.get(position).get(BudgetItem._ID);
		
		QuickAction quickAction = new QuickAction(getActivity());
        ActionItem mActionTrans = new ActionItem(getResources().getDrawable(R.drawable.budget_details));
        mActionTrans.setTitle(getString(R.string.account_detalisation));
		ActionItem mActionEdit = new ActionItem(getResources().getDrawable(R.drawable.ic_menu_edit));
		mActionEdit.setTitle(getString(R.string.edit));
		ActionItem mActionCopy = new ActionItem(getResources().getDrawable(R.drawable.copy_budget));
		mActionCopy.setTitle(getString(R.string.copy));
		ActionItem mActionDel = new ActionItem(getResources().getDrawable(R.drawable.delete));
		mActionDel.setTitle(getString(R.string.delete));

        quickAction.addActionItem(mActionTrans);
		quickAction.addActionItem(mActionEdit);
		quickAction.addActionItem(mActionCopy);
		quickAction.addActionItem(mActionDel);
		
		// Positions passed back follow the order the items were added: 0 details, 1 edit, 2 copy,
		// 3 delete.
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(int pos) {
                if(pos == 0) {
                    showDetaisBudget(id);
                } else if(pos == 1) {
					showEditBudget(id);
				} else if(pos == 2) {
					copyBudget(id);
				} else if(pos == 3) {
					// Deleting asks for confirmation first and reloads the list only on yes.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.question_deleted);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			budget.delete(id);
			    			updateElements();
			    		}
			    	});
		        	builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int which) {
		            		dialog.cancel();
		            	}
		        	});
		        	// Not cancelable, so the dialog closes only through one of its two buttons.
		        	builder.setCancelable(false);
		        	builder.create().show();
				}
			}
		});
        

        quickAction.show(view);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
    	// getView is non-null here because onCreateView has already returned a view.
    	LinearLayout layout = (LinearLayout) getView().findViewById(R.id.budget_layout);
    	LinearLayout buyLayout = (LinearLayout) getView().findViewById(R.id.buy_layout);
    	
    	// Either of the two purchase ids unlocks the list; the purchase panel is shown only when
    	// both are false.
    	Boolean is_purchased = BillingController.isPurchased(getActivity().getApplicationContext(), "buy_budget_family_budget");
    	Boolean is_purchased_and_no_ads = BillingController.isPurchased(getActivity().getApplicationContext(), "buy_budget_no_ads_family_budget");
    	
    	if(!is_purchased && !is_purchased_and_no_ads) {
    		isBuy = false;

    		layout.setVisibility(View.GONE);
    		buyLayout.setVisibility(View.VISIBLE);
    		
    		Button buyButton = (Button) getView().findViewById(R.id.buy_button);
    		Button upButton = (Button) getView().findViewById(R.id.update_buy_button);
    		Button buyButtonSite = (Button) getView().findViewById(R.id.buy_button_site);
    		
    		buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The product offered depends on whether ad removal is already owned: with it
					// the no-ads budget product is bought, without it the plain one.
					Boolean is_purchased_no_ads = BillingController.isPurchased(getActivity(), "remove_ads_family_budget");
					
					if(is_purchased_no_ads) { // цена покупки (если отключили рекламу)
						if(getActivity() instanceof ZalbezoActivity) {
							((ZalbezoActivity)getActivity()).buy("buy_budget_no_ads_family_budget");
						}
					} else {
						if(getActivity() instanceof ZalbezoActivity) {
							((ZalbezoActivity)getActivity()).buy("buy_budget_family_budget");
						}
					}
				}
			});
    		
    		upButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Asks the host activity to refresh its purchase records, then tells the user
					// with a long toast.
					if(getActivity() instanceof ZalbezoActivity) {
						((ZalbezoActivity)getActivity()).updatePurchased();
					}
					Toast.makeText(getActivity(), getResources().getText(R.string.message_update_buying), Toast.LENGTH_LONG).show();
				}
			});
    		
    		buyButtonSite.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://budget.example/user/pro"));
    				startActivity(browserIntent);
    			}
    		});
    	} else {
    		isBuy = true;

    		layout.setVisibility(View.VISIBLE);
    		buyLayout.setVisibility(View.GONE);
    		
    		// Reloads now that isBuy is true, so the list matches the database each time the
    		// fragment resumes.
    		updateFilterElements();
    	}
    }
		
	// *********************************************************************************
	// methods
	// *********************************************************************************
	public void showEditBudget(long id){
		// Edit passes the budget id to the constructor and add uses the no-argument one; both
		// share the tag "budgetEditFragment".
		DialogFragment budgetEditFragment = new BudgetEditFragment(Long.valueOf(id));
		budgetEditFragment.setRetainInstance(true);
		budgetEditFragment.show(getFragmentManager(), "budgetEditFragment");
	}
	
	public void showAddBudget(){
		DialogFragment budgetEditFragment = new BudgetEditFragment();
		budgetEditFragment.setRetainInstance(true);
		budgetEditFragment.show(getFragmentManager(), "budgetEditFragment");
	}

    public void showDetaisBudget(long budget_id) {
        Intent intent = new Intent();
        // BudgetDetailsActivity receives the id under the extra key "budgetId".
        intent.putExtra("budgetId", budget_id);
        intent.setClass(getActivity(), BudgetDetailsActivity.class);
        startActivity(intent);
    }

	
	
	// *********************************************************************************
	// adapters
	// *********************************************************************************
	class IconicAdapter extends ArrayAdapter<BudgetItem> {
		
		IconicAdapter () {
		    // Passes listBudgets itself, so the adapter and the fragment share one list.
		    super(getActivity(), org.zalbezo.android.R.layout.budget_item, listBudgets);
		}

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {    	    	
	      	View row=convertView;
	      	
	      	// Reuses a recycled row when the list supplies one and inflates only when none exists.
	      	if (row == null) {
	    	  	LayoutInflater inflater = getActivity().getLayoutInflater();
	    	  	row = inflater.inflate(org.zalbezo.android.R.layout.budget_item, parent, false);
	      	}
	      	
	      	row.setLayoutParams(row.getLayoutParams());
	      	
	      	final BudgetItem item = listBudgets.get(position); 
	      	
	      	final long budgetId = (Long) item.get(BudgetItem._ID);
	      	final String budget_name = (String) item.get(BudgetItem.NAME);
	      	final String budget_is_close = (String) item.get(BudgetItem.IS_CLOSE);
	    	
	      	TextView textName = (TextView)row.findViewById(org.zalbezo.android.R.id.budget_name);
	      	TextView plan_title_sum = (TextView)row.findViewById(org.zalbezo.android.R.id.plan_title_sum);
	      	TextView plan_total_sum = (TextView)row.findViewById(org.zalbezo.android.R.id.plan_total_sum);
	      	TextView fact_title_sum = (TextView)row.findViewById(org.zalbezo.android.R.id.fact_title_sum);
	      	TextView fact_total_sum = (TextView)row.findViewById(org.zalbezo.android.R.id.fact_total_sum);
	      	TextView isClosedText = (TextView)row.findViewById(R.id.closed_text);
	      	ImageView icon_grabber = (ImageView) row.findViewById(R.id.icon_grabber);
	      	
	      	// An IS_CLOSE value of "1" shows the closed label; any other value hides it, which
	      	// also resets recycled rows.
	      	if(budget_is_close.equalsIgnoreCase("1")) {
	      		isClosedText.setVisibility(View.VISIBLE);
	      	} else {
	      		isClosedText.setVisibility(View.GONE);
	      	}
	      	
	      	StringBuilder plan_title_summ_text = new StringBuilder("");
	    	StringBuilder plan_total_summ_text = new StringBuilder("");
	    	
	    	// Two queries run for every bound row, planned totals and then actual totals, each
	    	// giving one row per currency.
	    	Cursor cursor_planned = budget.selectBudgetGroupCurrencyPlanned(budgetId);
	    	
	    	if(cursor_planned != null) {
		    	while(cursor_planned.moveToNext()){
		    		Currency uCurrency = Currency.valueOf(cursor_planned.getString(cursor_planned.getColumnIndex("currency")));
		    		String sum_planned_text = cursor_planned.getString(cursor_planned.getColumnIndex("sum"));
		    		BigDecimal sum_planned_test = new BigDecimal(0);
		    		
		    		// A null planned sum still produces a line, shown as zero, so every currency
		    		// gets a planned entry.
		    		if(sum_planned_text != null) {
		    			sum_planned_test = new BigDecimal(cursor_planned.getDouble(cursor_planned.getColumnIndex("sum")));
		    		}
		    		
		    		// The title and total builders get their newline together, so line n of the
		    		// title column labels line n of the amount column.
		    		if(plan_total_summ_text.length() > 0) {
		    			plan_total_summ_text.append("\n");
		    		}
		    		
	    			if(plan_title_summ_text.length() > 0) {
	    				plan_title_summ_text.append("\n");
	    			}
		    		
		    		plan_title_summ_text.append(getActivity().getString(R.string.scheduled_balance) + "(" + uCurrency.getCode() + ")");
		    		plan_total_summ_text.append(uCurrency.format(sum_planned_test));
		    	}
		    	
		    	cursor_planned.close();
	    	}
	    	
	    	plan_title_sum.setText(plan_title_summ_text.toString());
	    	plan_total_sum.setText(plan_total_summ_text.toString());
	    	

	    	StringBuilder fact_title_summ_text = new StringBuilder("");
	    	StringBuilder fact_total_summ_text = new StringBuilder("");
	    	
	    	Cursor cursor_fact = budget.selectBudgetGroupCurrencyFact(budgetId);
	    	
	    	if(cursor_fact != null) {
		    	while (cursor_fact.moveToNext()) {
		    		// Unlike the planned loop, an actual row with a null sum is skipped, so only
		    		// currencies with actual amounts appear.
		    		if(cursor_fact.getString(cursor_fact.getColumnIndex("sum")) != null) {		    			
			    		Currency uCurrency = Currency.valueOf(cursor_fact.getString(cursor_fact.getColumnIndex("currency")));

			    		BigDecimal sum_fact_test = new BigDecimal(cursor_fact.getDouble(cursor_fact.getColumnIndex("sum")));

			    		if(fact_total_summ_text.length() > 0) {
			    			fact_total_summ_text.append("\n");
			    		}
			    		
		    			if(fact_title_summ_text.length() > 0) {
		    				fact_title_summ_text.append("\n");
		    			}
			    		
			    		fact_total_summ_text.append(uCurrency.format(sum_fact_test));
			    		fact_title_summ_text.append(getActivity().getString(R.string.actual_balance) + "(" + uCurrency.getCode() + ")");
		    		}
		    	}
		    	
		    	cursor_fact.close();
	    	}
	    	
	    	fact_title_sum.setText(fact_title_summ_text.toString());
	    	fact_total_sum.setText(fact_total_summ_text.toString());
	    	
	    	ImageButton buttodDetails = (ImageButton)row.findViewById(R.id.details_button);
	    	
	    	buttodDetails.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			showDetaisBudget(budgetId);
	    		}
	    	});

	    	textName.setText(budget_name);
	    	
	    	// True hides the grabber. Otherwise the drawable follows lightTheme and the icon is
	    	// made visible again, since a recycled row may have had it hidden.
	    	if(budget_sort_icon) {
	    		icon_grabber.setVisibility(View.GONE);
	    	} else {
	    		if(lightTheme) {
	    			icon_grabber.setImageResource(R.drawable.grabber);
	    		} else {
	    			icon_grabber.setImageResource(R.drawable.grabber_dark);
	    		}
	    		icon_grabber.setVisibility(View.VISIBLE);
	    	}

	      	return(row);
	    }
	}

}
