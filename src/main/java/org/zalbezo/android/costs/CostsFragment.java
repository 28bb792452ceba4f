/*
 * Lists expense ("Costs") transactions grouped by day in an expandable list, loads them one page
 * at a time as the user scrolls, and shows per-currency totals when a group or a filter
 * restriction is active. onCreateView picks the filter, creates the Costs and Account data
 * helpers, wires the buttons and the scroll listener, then calls showElements for the first page.
 * showElements is the single full-reload path: it resets paging, rebuilds the adapter over
 * transactionsList and recomputes the total panel. updateElements, updateFilterElements and
 * updateIsClosed all reach it. LoadRowsTask appends later pages to that same list. Tapping a row
 * opens edit, template and delete actions, or, when a budget id is set, assigns the transaction to
 * that budget and ends the activity.
 */
package org.zalbezo.android.costs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.zalbezo.android.ActionItem;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FilterTransactions;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.QuickAction;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.account.AccountFragment;
import org.zalbezo.android.billing.BillingController;
import org.zalbezo.android.graphic.RoundGraphicActivity;
import org.zalbezo.android.group.GroupActivity;
import org.zalbezo.android.group.GroupTree;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;
import org.zalbezo.android.template.Template;
import org.zalbezo.android.template.TemplateListDialog;

public class CostsFragment extends DialogFragment implements View.OnClickListener,  ExpandableListView.OnChildClickListener {

	private final String TAG = "CostsFragment";

    private TransactionExpandableListAdapter adapter;
    private FilterTransactions filter;
    private ProgressBar loadingBar;
    
    /**
     * Page counter for lazy loading. showElements resets it to 0 and reads page 0 itself; each
     * accepted LoadRowsTask result moves it forward by one.
     */
    private int positionScrollListView = 0;
	/**
	 * Rows per page passed to selectListDayTransactions. showElements sets it to 10 before the
	 * first query, so in practice every page holds 10 rows.
	 */
	private int countRow = 30;
	private Costs costs;
	private Account account;
	/**
	 * Set when a page comes back empty. It stops the scroll listener from starting more tasks
	 * until showElements clears it.
	 */
	private boolean endScrollList;
	/**
	 * Shared by reference with the adapter. showElements replaces the object, and LoadRowsTask
	 * appends to it. Its identity tells a finishing task whether its page still belongs to the
	 * shown list.
	 */
	private List<DayTransaction> transactionsList;
    private LinearLayout spinnerLayout;


    private Cursor cursorList;
    
	private LinearLayout ll_panel_total;
	private LinearLayout filter_plate;
	private TextView total_sum;
    private TextView total_title;
    /**
     * Closed-state flag passed through to every day-list query; changed only through
     * updateIsClosed.
     */
    int mIsClosed = 0;
    private ExpandableListView lv;
    
    /**
     * Null or blank means no group restriction. Any other value narrows the list and sum queries
     * and makes showElements show the total panel.
     */
    private String groupId = null;
    private String searchText = "";
    /**
     * True when the filter restricts anything and no budget id of 1 or more is set. Together with
     * groupId it decides whether totals are computed.
     */
    private boolean filterOpen = false;
    /**
     * -1 means no budget. When this or unplannedBudgetId is 0 or more, a row tap assigns the
     * transaction to the budget instead of opening the action menu.
     */
    private Long budgetId = -1L;
    private Long unplannedBudgetId = -1L;
    private Currency budgetCurrency;
    
    /**
     * Request code used when GroupActivity is started for a result.
     */
    static final int EDIT_GROUP = 0x000004;
	CharSequence[] dialogList;
    /**
     * True while showElements or a LoadRowsTask is running. The scroll listener checks it so that
     * only one page load runs at a time.
     */
    private boolean runningLoadRows = false;
    
	/**
	 * Starts with an empty list so transactionsList is never null before the first showElements.
	 */
	public CostsFragment(){
		transactionsList = new ArrayList<DayTransaction>();
	}
	
	private Cursor getCosts(){

        boolean needFilter = false;
        Cursor cursor;
		if(filter.filterDateStartSelect || filter.filterDateEndSelect){
			needFilter = true;
		}
		if(!filter.filterAccountsAll){
			needFilter = true;
		}
		if(!(filter.filterGroupsIncomeAll && filter.filterGroupsCostsAll)){
			needFilter = true;
		}
		if(!filter.filterCurrenciesAll){
			needFilter = true;
		}
		if(!needFilter || budgetId >= 1){
			setFilterOpen(false);
		}
		else{
			setFilterOpen(true);
		}

        if(searchText.trim().equals("")){
			if(groupId == null || groupId.trim().equals("")){
				cursor = costs.selectAllList(filter, budgetId, unplannedBudgetId);
			}
			else{
				cursor = costs.selectAllList(groupId, filter);
			}
		}
		else{
			if(groupId == null || groupId.trim().equals("")){
				cursor = costs.selectAllListSearch(searchText, filter, budgetId, unplannedBudgetId);
			}
			else{
				cursor = costs.selectAllListSearch(searchText, groupId, filter);
			}
		}
		
		return cursor;
	}
    
	private Cursor getCosts(FilterTransactions filter, String searchText, String groupId){
		Cursor cursor;

        if(searchText.trim().equals("")){
			if(groupId == null || groupId.trim().equals("")){
				cursor = costs.selectAllList(filter, budgetId, unplannedBudgetId);
			}
			else{
				cursor = costs.selectAllList(groupId, filter);
			}
		}
		else{
			if(groupId == null || groupId.trim().equals("")){
				cursor = costs.selectAllListSearch(searchText, filter, budgetId, unplannedBudgetId);
			}
			else{
				cursor = costs.selectAllListSearch(searchText, groupId, filter);
			}
		}
		
		return cursor;
	}

    public Currency getBudgetCurrency() {
        return budgetCurrency;
    }

    public Long getBudgetId() {
        return budgetId;
    }

    public FilterTransactions getFilter() {
		return filter;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getSearchText() {
		return searchText;
	}
	
    public Long getUnplannedBudgetId() {
        return unplannedBudgetId;
    }

	private String searchTreeId(Long groupId, List<GroupTree> todoList){
		String ids = "";
		for (GroupTree toDo : todoList) {
			if(toDo.get_id().equals(groupId)){
				ids += toDo.get_id().toString() + searchTreeId(toDo.getChildren());
			}
			ids += searchTreeId(groupId, toDo.getChildren());
		}
		return ids;
	}
	
	private String searchTreeId(List<GroupTree> todoList){
		String ids = "";
		for (GroupTree toDo : todoList) {
			ids += ", " + toDo.get_id().toString() + searchTreeId(toDo.getChildren());
		}
		return ids;
	}
	
	private void showEditGroup(){
		Intent intent = new Intent();
		intent.putExtra("dtype", "Costs");
		intent.setClass(getActivity(), GroupActivity.class);
		startActivityForResult(intent, EDIT_GROUP);
	}
	
    /**
     * Runs on the UI thread and rebuilds everything from page 0. Because it assigns a new
     * transactionsList, any LoadRowsTask still in flight will discard its page.
     */
    private void showElements() {

        Log.d(TAG, "showElements");
        runningLoadRows = true;
        // Any date bound, account subset, group subset or currency subset marks the filter as
        // active. A budget id of 1 or more forces it closed. Example: filterAccountsAll false with
        // budgetId -1 gives setFilterOpen(true), which shows the filter plate.
        boolean needFilter = false;
        Cursor cursor;
		if(filter.filterDateStartSelect || filter.filterDateEndSelect){
			needFilter = true;
		}
		if(!filter.filterAccountsAll){
			needFilter = true;
		}
		if(!(filter.filterGroupsIncomeAll && filter.filterGroupsCostsAll)){
			needFilter = true;
		}
		if(!filter.filterCurrenciesAll){
			needFilter = true;
		}
		if(!needFilter || budgetId >= 1){
			setFilterOpen(false);
		}
		else{
			setFilterOpen(true);
		}

        // Resets paging so the scroll listener can load again from page 1 after this first page.
        positionScrollListView = 0;
        countRow = 10;
        endScrollList = false;

        lv.setAdapter((ExpandableListAdapter) null);

        Log.i(TAG, "selectListDayTransactions");
        // Reads page 0 with 10 rows using the same search, filter, group, budget and closed
        // arguments that LoadRowsTask later repeats.
        transactionsList = account.selectListDayTransactions("Costs", positionScrollListView, countRow, searchText, filter, groupId, budgetId, unplannedBudgetId, mIsClosed);
        
        adapter = new TransactionExpandableListAdapter(getActivity(), transactionsList);
        lv.setAdapter(adapter);
        
        // Every day group is expanded so its transactions show without a tap. The group indicator
        // is hidden in onCreateView.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
			lv.expandGroup(i);
		}
		
		//totalamount
		if((groupId != null && !groupId.trim().equals("")) || filterOpen){
			// A group selection uses the group-specific sum queries. Without one, the filter-wide
			// queries are used, each with or without the search text.
			if(groupId != null && !groupId.trim().equals("")){
				if(searchText.trim().equals("")){
					cursor = costs.selectAllSum(groupId, filter);
				}
				else{
					cursor = costs.selectAllSumSearch(searchText, groupId, filter);
				}
			}
			else{
				if(searchText.trim().equals("")){
					cursor = costs.selectAllSum(filter);	
				}
				else{
					cursor = costs.selectAllSumSearch(searchText, filter);
				}
			}

			if(cursor != null){
	        	StringBuilder costsSB = new StringBuilder();
	        	StringBuilder accountSB = new StringBuilder();
	        	
	        	// Each cursor row adds one title line (its account) and one amount line, and its
	        	// sum also goes into a per-currency total. Example: rows (10.5 USD, A), (4 USD,
	        	// B), (7 EUR, A) give titles A, B, A and amounts 10.5, 4, 7, then one total line
	        	// each for 14.5 USD and 7 EUR.
	        	Map<Currency, BigDecimal> mapCurrency = new HashMap<Currency, BigDecimal>();
	        	
	        	while(cursor.moveToNext()){
	        		double sum = cursor.getDouble(cursor.getColumnIndex("sum"));
	        		String textCurrencyId = cursor.getString(cursor.getColumnIndex("currency"));
	        		String account = cursor.getString(cursor.getColumnIndex("account"));

	        		// Currency.valueOf maps the stored currency text to the enum constant; text
	        		// that matches no constant throws IllegalArgumentException.
	        		Currency currentCurrency = Currency.valueOf(textCurrencyId);
	        		
	        		if(mapCurrency.containsKey(currentCurrency)){
	        			// BigDecimal(double) keeps the double's exact binary value, so the sums
	        			// add up the stored doubles without further rounding here.
	        			mapCurrency.put(currentCurrency, mapCurrency.get(currentCurrency).add(new BigDecimal(sum)));
	        		}
	        		else{
	        			mapCurrency.put(currentCurrency, new BigDecimal(sum));
	        		}
	        		// Account names and amounts are appended in step, so the two TextViews line up
	        		// row by row.
	        		accountSB.append(account);
	        		costsSB.append(currentCurrency.format(new BigDecimal(sum)));
	        		costsSB.append("\n");
	        		accountSB.append("\n");				

	        	}
	        	
	        	cursor.close();
	        	
	        	// Adds one "Total:" title line per currency. Their order follows the HashMap's
	        	// iteration, not the order of the cursor rows.
	        	Set<Currency> keySet = mapCurrency.keySet();
	        	Iterator<Currency> iterator = keySet.iterator();
	        	while(iterator.hasNext()){
	        		Currency current = iterator.next();
	        		accountSB.append(getText(R.string.total_2) + ":");
	        		costsSB.append(current.format(mapCurrency.get(current)));
	        		costsSB.append("\n");
	        		
	        		accountSB.append("\n");
	        	}

	        	//delete last \n
	        	if(costsSB.length() > 0){
					costsSB.deleteCharAt(costsSB.length()-1);
					accountSB.deleteCharAt(accountSB.length()-1);
	        	}
	        	
				total_sum.setText(costsSB.toString());
				total_title.setText(accountSB.toString());
				
				ll_panel_total.setVisibility(View.VISIBLE);
				
				cursor.close();
			}
		}
        // Clears the flag so the scroll listener may start LoadRowsTask again.
        runningLoadRows = false;
    }
	
	private void showGraphic(){
		Intent intent = new Intent();
		intent.putExtra("dtype", "Costs");
		intent.setClass(getActivity(), RoundGraphicActivity.class);
		startActivity(intent);
	}
	
	
	private void showTemplateList(){
    	DialogFragment newFragment = new TemplateListDialog();
    	newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "templateListDialog");
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			final int groupPosition, final int childPosition, final long id) {
		
		// Rows whose id is not positive do nothing, but the click is still reported as handled
		// because the method returns true.
		if(id > 0){
			if (budgetId < 0 && unplannedBudgetId < 0) {

				// The three items are added in a fixed order, so the click positions map as 0
				// edit, 1 create template, 2 delete.
				final QuickAction qa = new QuickAction(getActivity());

	        	ActionItem editItem = new ActionItem(getResources().getDrawable(R.drawable.ic_menu_edit));
	        	editItem.setTitle(getString(R.string.edit));
	        	ActionItem templateItem = new ActionItem(getResources().getDrawable(R.drawable.template));
	        	templateItem.setTitle(getString(R.string.create_template));
				ActionItem deleteItem = new ActionItem(getResources().getDrawable(R.drawable.delete));
				deleteItem.setTitle(getString(R.string.delete));

				qa.addActionItem(editItem);
				qa.addActionItem(templateItem);
				qa.addActionItem(deleteItem);
				
				qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {	
					public void onItemClick(int pos) {
						if (pos == 0) {
		        			// A positive transfer_id means the row belongs to a transfer, so the
		        			// transfer editor opens with that transfer id instead of the costs
		        			// editor.
		        			Cursor cursor = costs.selectOneField(id);
		        			if(cursor != null){
								Long transferId = cursor.getLong(cursor.getColumnIndex("transfer_id"));
								cursor.close();
								if(transferId > 0l){
									showEditTransfer(transferId);
								}else{
									showEditCosts(id);
								}
							}
						}
						else if(pos == 1){

                            // Opens a small dialog that asks for a template name, prefilled with
                            // the transaction's own name.
                            Cursor cursor = costs.selectOneField(id);
                            if (cursor != null) {
                            final Dialog dialog = new Dialog(getActivity());

                            dialog.setTitle(R.string.create_template);

                            dialog.setContentView(R.layout.template_add);

                            Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
                            Button addButton = (Button) dialog.findViewById(R.id.add_button);

                            final EditText name = (EditText) dialog.findViewById(R.id.name);

                            String nameText = cursor.getString(cursor.getColumnIndex("name"));
                            final Long transfer_id = cursor.getLong(cursor.getColumnIndex("transfer_id"));

                            cursor.close();

                            name.setText(nameText);

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            addButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // A blank name does nothing and leaves the dialog open.
                                    if (name != null && name.getText() != null && !name.getText().toString().trim().equals("")) {
                                        Template template = new Template(getActivity());
                                        // The upper-case random GUID is passed both to the
                                        // template and to the sync queue entry.
                                        String guid = UUID.randomUUID().toString().toUpperCase();

                                        // For a transfer, the template is copied from the transfer
                                        // id with type "Transfer"; otherwise it is copied from
                                        // this cost row with type "Costs".
                                        long templateId = template.createTemplateCopyTransaction(name.getText().toString(), transfer_id != null && transfer_id > 0l ? transfer_id : id, transfer_id != null && transfer_id > 0l ? "Transfer" : "Costs", guid);

                                        if (templateId > 0) {
                                            Toast.makeText(getActivity(), R.string.successfully_create_template, Toast.LENGTH_LONG).show();

                                            SynchDb db = new SynchDb(getActivity());
                                            // Queues ADD_TEMPLATE for sync. The sync service
                                            // starts only if the queue insert succeeds and the
                                            // sync preference is enabled.
                                            long rez = db.addToDispatcherPublic("ADD_TEMPLATE", "templatetab", templateId, guid);
                                            if (rez > 0) {
                                                if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pr_is_sync), false)) {
                                                    getActivity().startService(new Intent(getActivity(), SyncService4.class));
                                                }
                                            }

                                        }
                                        // The dialog closes after any non-blank attempt, whether
                                        // or not templateId is positive.
                                        dialog.dismiss();

                                    }
                                }
                            });
                            dialog.show();
                        }


                    }else if (pos == 2) {

							// The confirmation cannot be dismissed by back or outside touch, so
							// the user must choose yes or no.
							AlertDialog.Builder builder = new AlertDialog
									.Builder(getActivity());
							builder.setMessage(R.string.question_deleted);
							builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Cursor cursor = costs.selectOneField(id);
		        					if(cursor != null){
										Long transferId = cursor.getLong(cursor.getColumnIndex("transfer_id"));
										cursor.close();
										if(transferId > 0l){
											// A transfer is deleted as a whole through Account,
											// which is given the same database handle that costs
											// uses.
											Account accountDb = new Account(getActivity(), costs.getSQLiteDatabase());
											accountDb.deleteTransfer(transferId);
										}else{
											costs.delete(id);
										}
										// Reloads this list and, under ZalbezoActivity, the
										// account list too.
										updateElements();
									}
								}
							});


							builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							builder.setCancelable(false);
							builder.create().show();
						}
					}
				});	        	
				qa.show(v);
			}else{
				// Budget mode: after confirmation, editBudget links the transaction to budgetId
				// and unplannedBudgetId. On success it queues EDIT_COSTS for sync and ends the
				// hosting activity; on failure it shows an error toast.
				AlertDialog.Builder builder = new AlertDialog
						.Builder(getActivity());
				builder.setMessage(R.string.question_choice_transaction_budget);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						long rez = costs.editBudget(id, budgetId, unplannedBudgetId);
						if(rez > 0){
							SynchDb db = new SynchDb(getActivity(), costs.getSQLiteDatabase());

                            rez = db.addToDispatcherPublic("EDIT_COSTS", "transactiontab", id);
                            if (rez > 0) {
                                if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pr_is_sync), false)) {
                                    getActivity().startService(new Intent(getActivity(), SyncService4.class));
                                }
                            }

							getActivity().finish();
						}else{
							Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
						}
					}
				});


				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.setCancelable(false);
				builder.create().show();
			}
		}
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// Handles the three bottom-bar buttons that onCreateView registered with this listener.
		switch (v.getId()) {
		case R.id.costs_add_button_bar:
			showAddCosts();
			break;
		case R.id.transfer_button_bar:
			showAddTransfer();
			break;
		case R.id.template_button_bar:
			showTemplateList();
			break;
        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.costs_fragment, container, false);


		loadingBar = (ProgressBar) v.findViewById(R.id.loadingBar);

        Log.d(TAG, "onCreateView, class name: " + getActivity().getLocalClassName());

        // Reports this fragment's tag to whichever of the two known host activities is showing it.
        if(getActivity() instanceof ZalbezoActivity){
        	((ZalbezoActivity)getActivity()).setCostsFragment(this.getTag());
        }else if(getActivity() instanceof CostsActivity){
        	((CostsActivity)getActivity()).setCostsFragmentTag(this.getTag());
        }
        
        
        // App holds one FilterTransactions that is shared across screens; it is created on first
        // use.
        App app = (App) getActivity().getApplicationContext();
        if(app.getFilter() == null){
        	app.setFilter(new FilterTransactions());
        }
		// With a budget id above 0, a private filter limited to the budget's currency is used.
		// setBudgetCurrency must therefore have been called with a non-null value before the view
		// is created. Any filter passed to setFilter earlier is replaced here.
		if(budgetId > 0){
			filter = new FilterTransactions();
			filter.filterCurrenciesAll = false;
			filter.filterCurrenciesElements = new CharSequence[]{getText(budgetCurrency.getName())};
			filter.filterCurrenciesElementsName = new String[]{budgetCurrency.getCode()};
			filter.filterCurrenciesElementsSelections = new boolean[]{true};
		}else{
			// Without a budget, this fragment shares App's filter object, so changes made
			// elsewhere appear on the next showElements.
			filter = app.getFilter();
		}

		costs = new Costs(getActivity());
		account = new Account(getActivity());

		Button addButton = (Button) v.findViewById(R.id.costs_add_button_bar);
		ImageButton transferButton = (ImageButton) v.findViewById(R.id.transfer_button_bar);
		ImageButton templateButton = (ImageButton) v.findViewById(R.id.template_button_bar);
		
		ll_panel_total = (LinearLayout) v.findViewById(R.id.ll_panel_total);
		filter_plate = (LinearLayout) v.findViewById(R.id.filter_plate);
		total_sum = (TextView) v.findViewById(R.id.total_sum);
		total_title = (TextView) v.findViewById(R.id.total_title);

    	dialogList = new CharSequence[] {getResources().getText(R.string.edit), getResources().getText(R.string.delete)};
		
		lv = (ExpandableListView)v.findViewById(R.id.costs_list);

        LayoutInflater inflater1 = getActivity().getLayoutInflater();
        // The footer stays in the list; LoadRowsTask only shows and hides its inner spinner view.
        spinnerLayout = (LinearLayout) inflater1.inflate(R.layout.spinner_layout, null);
        lv.addFooterView(spinnerLayout);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Fires when the last visible row reaches the end of the list. Example: first 25,
                // visible 6, total 31 gives 32 > 31, so a page loads. First 24 gives 31, which is
                // not greater than 31, so nothing loads. The footer counts toward the total.
                int lastInScreen = firstVisibleItem + 1 + visibleItemCount;
                if ((lastInScreen > totalItemCount)
                        && (totalItemCount > 1)                             //Is data exists
                        && !runningLoadRows                                      //Second getMoreData will never call before first is finished
                        && !endScrollList) {                               //Reached End of list
                    new LoadRowsTask().execute();
                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        Boolean iReklamWasRemove = BillingController.isPurchased(getActivity(), "remove_ads_family_budget");
        Boolean iBudgetWasFull = BillingController.isPurchased(getActivity(), "buy_budget_family_budget");
        if (!iReklamWasRemove) {
            iBudgetWasFull.booleanValue();
        }

		
        lv.setOnChildClickListener(this);
		
		addButton.setOnClickListener(this);
        transferButton.setOnClickListener(this);
        templateButton.setOnClickListener(this);

		// The group arrows are removed because showElements and LoadRowsTask expand every group in
		// code.
		lv.setGroupIndicator(null);
		
		// The first page and the totals are loaded synchronously, before the view is returned.
		showElements();
		
		return v;
    }

    @Override
    public void onDestroy() {
		// Any exception from closing is swallowed so that super.onDestroy still runs.
		try{
			cursorList.close();
			costs.close();
		}catch (Exception e){
			
		}
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.add_costs:
            showAddCosts();
            break;
        }

        // After handling add_costs, the method returns whatever the superclass returns.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Looks up the panel views again in the current view hierarchy, so that setFilterOpen and
		// showElements act on the live views.
		ll_panel_total = (LinearLayout) getView().findViewById(R.id.ll_panel_total);
		filter_plate = (LinearLayout) getView().findViewById(R.id.filter_plate);
        total_sum = (TextView) getView().findViewById(R.id.total_sum);

        Boolean iReklamWasRemove = BillingController.isPurchased(getActivity(), "remove_ads_family_budget");
        Boolean iBudgetWasFull = BillingController.isPurchased(getActivity(), "buy_budget_family_budget");
        if (!iReklamWasRemove) {
            iBudgetWasFull.booleanValue();
        }

	}

    public void setBudgetCurrency(Currency budgetCurrency) {
		this.budgetCurrency = budgetCurrency;
	}

	public void setBudgetId(Long budgetId) {
		this.budgetId = budgetId;
	}

	public void setFilter(FilterTransactions filter) {
		this.filter = filter;
	}

	/**
	 * Closing hides both the total panel and the filter plate. Opening shows only the plate;
	 * showElements makes the total panel visible once it has sums. The null checks cover calls
	 * made before the views are found.
	 */
	public void setFilterOpen(boolean filterOpen) {
		this.filterOpen = filterOpen;
		if(!this.filterOpen){
			if (ll_panel_total != null) {
				ll_panel_total.setVisibility(View.GONE);
			}
			if(filter_plate != null){
				filter_plate.setVisibility(View.GONE);
			}
		}else{
			if(filter_plate != null){
				filter_plate.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

    public void setUnplannedBudgetId(Long unplannedBudgetId) {
        this.unplannedBudgetId = unplannedBudgetId;
    }

    public void showAddCosts(){
		TransactionEditFragment newFragment = new TransactionEditFragment(TransactionEditFragment.COSTS_EDIT_FRAGMENT);
		// Retained instances keep the editor dialogs across configuration changes. Each one is
		// shown under a fixed tag.
		newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "costsEditFragment");
    }
	
    public void showAddTransfer(){
    	TransactionEditFragment newFragment = new TransactionEditFragment(TransactionEditFragment.TRANSFER_EDIT_FRAGMENT);
    	newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "transferEditFragment");
    }
    
    public void showEditCosts(long id){
    	TransactionEditFragment newFragment = new TransactionEditFragment(Long.valueOf(id), TransactionEditFragment.COSTS_EDIT_FRAGMENT);
    	newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "costsEditFragment");

    }
    
    public void showEditTransfer(long transfer_id){

    	TransactionEditFragment newFragment = new TransactionEditFragment(Long.valueOf(transfer_id), TransactionEditFragment.TRANSFER_EDIT_FRAGMENT);
    	newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "transferEditFragment");
    }

	public void updateElements() {

        // Under ZalbezoActivity, the account fragment is found by the tag the activity holds and
        // is refreshed too. Under other hosts, only this list reloads.
        showElements();

		if(getActivity() instanceof ZalbezoActivity){
			String accountTag = ((ZalbezoActivity)getActivity()).getAccountFragmentTag();
			Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(accountTag);
			if(f != null){
				((AccountFragment)f).updateElements();
			}
		}
	}
	
	public void updateFilterElements() {
		// Reloads only this list, without touching the account fragment.
		showElements();
	}

    public void updateIsClosed(int isClosed) {
        // Stores the flag before the reload so that showElements and later pages query with the
        // new value.
        this.mIsClosed = isClosed;
        updateElements();
    }
	// Async Task for loading rows in lazy way
    class LoadRowsTask extends AsyncTask<Object, Void, Void> {
        /**
         * Both are captured on the UI thread in onPreExecute: the list object that was current and
         * the page this task asks for.
         */
        private List<DayTransaction> targetList;
        private List<DayTransaction> loadedRows;
        private int nextPosition;

        /**
         * Runs off the UI thread and only reads the next page. The rows are appended to
         * transactionsList, which the adapter shares, in onPostExecute.
         */
        @Override
        protected Void doInBackground(Object... params) {
            // If the end was reached after this task was scheduled, no query runs. loadedRows
            // stays null, and onPostExecute then leaves the list and counter unchanged.
            if ((adapter != null) && !endScrollList) {
                Log.i("LoadRowsTask", "doInBackground; selectListDayTransactions");
                loadedRows = account.selectListDayTransactions("Costs", nextPosition, countRow, searchText,
                		filter, groupId, budgetId, unplannedBudgetId, mIsClosed);
    			Log.i("LoadRowsTask", "doInBackground; END of selectListDayTransactions");
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the guard so a later scroll can start a new task after a cancellation.
            runningLoadRows=false;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A page read for a list that showElements has since replaced is dropped.
            if (targetList == transactionsList && loadedRows != null) {
                // The counter moves forward only when the page is accepted, so a dropped page does
                // not skip one.
                positionScrollListView = nextPosition;
                if (loadedRows.size() > 0) {
                    transactionsList.addAll(loadedRows);
                } else {
                    // An empty page marks the end of the list. The scroll listener then stops
                    // starting tasks until showElements resets the flag.
                    endScrollList = true;
                }
            }
            if ((adapter != null) && !endScrollList) {
                // The adapter shares the appended list, so notifying it is enough. Groups are
                // expanded again so the new day groups open.
                adapter.notifyDataSetChanged();
                for (int i = 0; i < adapter.getGroupCount(); i++) {
        			lv.expandGroup(i);
        		}
            }
            // Cleared on the UI thread after the list has been updated, so a new task can never
            // overlap this one.
            runningLoadRows=false;

            if(spinnerLayout!=null) {
                spinnerLayout.findViewById(R.id.spinner).setVisibility(View.GONE);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the footer spinner while the page loads; onPostExecute hides it again.
            if(spinnerLayout != null) {
                spinnerLayout.findViewById(R.id.spinner).setVisibility(View.VISIBLE);
            }

            // Page 0 is always loaded by showElements, so each task asks for the page after the
            // counter. It only grows, one per page, until showElements resets it.
            targetList = transactionsList;
            nextPosition = positionScrollListView + 1;

            // Set before the background work starts, so the onScroll calls that follow cannot
            // start a second task.
            runningLoadRows=true;
        }
    }

}
