/*
 * Shows one budget's planned lines of a single kind, costs or income, either as an expandable tree
 * of lines with their transactions or as a drag-to-reorder list. getTree reads the lines and their
 * transactions through Budget, Costs and Income objects that share one database handle. It builds
 * treeList with per-currency plan and fact totals and writes the totals text, and showElements
 * then binds treeList to whichever list is visible. User actions open edit dialogs or selection
 * screens, or change the database directly, and each of these paths ends in updateElements, which
 * rebuilds the tree and keeps the scroll position. Reordering in sort mode writes new sort values
 * and queues each row for sync.
 */
package org.zalbezo.android.budget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mobeta.android.dslv.DragSortListView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zalbezo.android.ActionItem;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.QuickAction;
import org.zalbezo.android.R;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.costs.CostsActivity;
import org.zalbezo.android.costs.TransactionEditFragment;
import org.zalbezo.android.income.Income;
import org.zalbezo.android.income.IncomeActivity;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;

/**
 * onClick handles the three toolbar buttons by view id. The item click handler is empty, and the
 * long click handler reports the click as not consumed.
 */
public class BudgetDetailsListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    /**
     * True when the app theme is the light one; set in onCreateView and used by the sort rows to
     * choose the light or dark grabber icon.
     */
    private boolean lightTheme = true;
    private ExpandableListView lv;
    private DragSortListView lvSort;
    private Cursor cursorList;
    private Budget budget;
    private View v;
    /**
     * getTree replaces this with a new list on each call; IconicAdapter and the drop handler both
     * work on the current list.
     */
    private List<BudgetDetails> treeList = new ArrayList<BudgetDetails>();
    /**
     * Selects which queries, labels, dialogs and screens are used; every branch tests for "Costs"
     * or "Income", and any other value matches neither.
     */
    public String dType;
    private Costs costs;
    private Income income;
    /**
     * Set to the id of the last clicked group by the group click listener in onCreateView.
     */
    private long selectedId = -1;
    private IconicAdapter adapter;
    private Long budgetId;
    /**
     * True for the normal expandable tree, which also gets the unplanned groups; false for
     * drag-sort mode, where treeList holds only the planned lines, so every row has its own id for
     * updateSort.
     */
    private boolean budget_details_sort_icon = true;
    /**
     * Plan and fact totals keyed by currency, rebuilt on each getTree; factTotal also takes
     * unplanned transactions, so a currency can have a fact line without a plan line.
     */
    private HashMap<Currency, BigDecimal> planTotal = new HashMap<Currency, BigDecimal>();
    private HashMap<Currency, BigDecimal> factTotal = new HashMap<Currency, BigDecimal>();

    /**
     * onSaveInstanceState stores both values, and onCreateView reads them back only when dType is
     * null.
     */
    public BudgetDetailsListFragment(String dType, Long budgetId){
        this.dType = dType;
        this.budgetId = budgetId;
    }

    private Cursor getBudgetDetailsCosts(){
        Cursor cursorCosts = budget.selectBudgetCosts(budgetId);
        return cursorCosts;
    }

    private Cursor getBudgetDetailsIncome(){
        Cursor cursorIncome = budget.selectBudgetIncome(budgetId);
        return cursorIncome;
    }

    /**
     * Rebuilds treeList and both total maps from scratch, so each call replaces the previous state
     * instead of adding to it. For each planned line it reads the plan sum and currency, adds up
     * the line's transactions into its fact sum and appends a total child when there is at least
     * one transaction. In tree mode it then adds one unplanned group per currency. The view passed
     * in must hold total_name and total_sum, which receive the totals text.
     */
    private List<BudgetDetails> getTree(View v){
        Cursor cursor = null;
        if(dType.equalsIgnoreCase("Costs")){
            cursor = getBudgetDetailsCosts();
        }
        else if(dType.equalsIgnoreCase("Income")){
            cursor = getBudgetDetailsIncome();
        }
        planTotal = new HashMap<Currency, BigDecimal>();
        factTotal = new HashMap<Currency, BigDecimal>();

        treeList = new ArrayList<BudgetDetails>();

        BigDecimal sum;
        BigDecimal sumPlan;
        if(cursor != null) {
            // Fallback currency from preferences, "RUR" when unset; it is used whenever a row's
            // currency column is missing or not a Currency constant, because valueOf then throws
            // and the empty catch keeps the default.
            String default_currency = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pr_currencies_default), "RUR");
            while (cursor.moveToNext()) {

                sum = new BigDecimal("0.0");
                sumPlan = new BigDecimal("0.0");
                Currency currency = Currency.valueOf(default_currency);
                try {
                    currency = Currency.valueOf(cursor.getString(cursor.getColumnIndex("currency")));
                } catch (Exception e) { }
                // A failing sum read leaves the plan sum at zero, so the row still appears.
                try {
                    sumPlan = new BigDecimal(cursor.getDouble(cursor.getColumnIndex("sum")));
                } catch (Exception e) { }
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                BudgetDetails budgetDetails = new BudgetDetails(
                        id,
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("description")),
                        sumPlan,
                        currency,
                        cursor.getLong(cursor.getColumnIndex("budget_id")),
                        cursor.getLong(cursor.getColumnIndex("external_id")),
                        cursor.getLong(cursor.getColumnIndex("version"))
                );
                // Accumulates per currency: lines of 100 and 50 in EUR and one of 30 in USD give
                // planTotal EUR 150 and USD 30.
                if (planTotal.containsKey(currency)) {
                    planTotal.put(currency, planTotal.get(currency).add(sumPlan));
                } else {
                    planTotal.put(currency, sumPlan);
                }
                // The line's own transactions come from the Costs or Income object by line id;
                // this query runs in both modes.
                Cursor cursorTransactions = null;
                if (dType.equalsIgnoreCase("Costs")) {
                    cursorTransactions = costs.selectAllBudgetDetails(id);
                } else if (dType.equalsIgnoreCase("Income")) {
                    cursorTransactions = income.selectAllBudgetDetails(id);
                }

                while (cursorTransactions.moveToNext()) {
                    BigDecimal sumTransaction = new BigDecimal("0.0");
                    Currency currencyTransaction = Currency.valueOf(default_currency);
                    try {
                        currencyTransaction = Currency.valueOf(cursorTransactions.getString(cursorTransactions.getColumnIndex("currency")));
                    } catch (Exception e) { }
                    try {
                        sumTransaction = new BigDecimal(cursorTransactions.getDouble(cursorTransactions.getColumnIndex("sum")));
                    } catch (Exception e) { }
                    // sum adds every transaction amount of the line whatever its currency, while
                    // factTotal below keeps the amounts apart by currency.
                    sum = sum.add(sumTransaction);

                    // The link column read for each transaction depends on the type:
                    // budgetcosts_id for costs, budgetincome_id for income.
                    BudgetDetailsTransactions budgetDetailsTransactions = new BudgetDetailsTransactions(
                            cursorTransactions.getLong(cursorTransactions.getColumnIndex("_id")),
                            cursorTransactions.getString(cursorTransactions.getColumnIndex("name")),
                            cursorTransactions.getString(cursorTransactions.getColumnIndex("description")),
                            sumTransaction,
                            currencyTransaction,
                            cursorTransactions.getString(cursorTransactions.getColumnIndex("date")),
                            cursorTransactions.getString(cursorTransactions.getColumnIndex("datecreate")),
                            cursorTransactions.getLong(cursorTransactions.getColumnIndex("group_id")),
                            cursorTransactions.getLong(cursorTransactions.getColumnIndex("account_id")),
                            cursorTransactions.getString(cursorTransactions.getColumnIndex("dtype")),
                            cursorTransactions.getInt(cursorTransactions.getColumnIndex("stype")),
                            cursorTransactions.getLong(cursorTransactions.getColumnIndex("external_id")),
                            cursorTransactions.getLong(cursorTransactions.getColumnIndex("transfer_id")),
                            cursorTransactions.getLong(cursorTransactions.getColumnIndex((dType.equalsIgnoreCase("Costs")) ? "budgetcosts_id" : "budgetincome_id")),
                            cursorTransactions.getLong(cursorTransactions.getColumnIndex("unplannedbudget_id")),
                            cursorTransactions.getLong(cursorTransactions.getColumnIndex("version"))
                    );
                    if (factTotal.containsKey(currencyTransaction)) {
                        factTotal.put(currencyTransaction, factTotal.get(currencyTransaction).add(sumTransaction));
                    } else {
                        factTotal.put(currencyTransaction, sumTransaction);
                    }
                    budgetDetails.addTransactions(budgetDetailsTransactions);
                    budgetDetailsTransactions.setBudgetDetails(budgetDetails);
                }
                // A line with transactions gets one extra child flagged as total that holds the
                // line's fact sum; a line without transactions gets no children at all.
                if (cursorTransactions.getCount() > 0) {
                    BudgetDetailsTransactions budgetDetailsTransactions = new BudgetDetailsTransactions();
                    budgetDetailsTransactions.setTotal(true);
                    budgetDetailsTransactions.setSum(sum);
                    budgetDetailsTransactions.setBudgetDetails(budgetDetails);
                    budgetDetails.addTransactions(budgetDetailsTransactions);
                }
                // Closed inside the loop, since a new transaction cursor is opened for every
                // planned row.
                cursorTransactions.close();
                // The fact sum is 0.0 for a line without transactions; the sort rows later compare
                // it with the plan sum for the percent bar.
                budgetDetails.setSumDetails(sum);
                treeList.add(budgetDetails);
            }
            cursor.close();
            // Unplanned transactions become groups only in tree mode; in sort mode they are
            // skipped and count toward neither treeList nor factTotal.
            if (budget_details_sort_icon) {
                cursor = null;
                // Rows from selectAllBudget for the whole budget; each one is collected and also
                // added to factTotal.
                if (dType.equalsIgnoreCase("Costs")) {
                    cursor = costs.selectAllBudget(budgetId);
                } else if (dType.equalsIgnoreCase("Income")) {
                    cursor = income.selectAllBudget(budgetId);
                }
                if (cursor != null && cursor.getCount() > 0) {

                    // Unplanned rows are gathered first so they can be split by currency once the
                    // cursor has been read.
                    List<BudgetDetailsTransactions> listTransactionBudgetUnplanned = new ArrayList<BudgetDetailsTransactions>();
                    List<Currency> listCurrency = new ArrayList<Currency>();

                    while (cursor.moveToNext()) {
                        BigDecimal sumTransaction = new BigDecimal("0.0");
                        Currency currencyTransaction = Currency.valueOf(default_currency);
                        try {
                            currencyTransaction = Currency.valueOf(cursor.getString(cursor.getColumnIndex("currency")));
                        } catch (Exception e) { }
                        try {
                            sumTransaction = new BigDecimal(cursor.getDouble(cursor.getColumnIndex("sum")));
                        } catch (Exception e) {
                        }
                        // listCurrency keeps each currency once, in first-seen order, which fixes
                        // the order of the unplanned groups.
                        if (!listCurrency.contains(currencyTransaction)) {
                            listCurrency.add(currencyTransaction);
                        }
                        BudgetDetailsTransactions budgetDetailsTransactions = new BudgetDetailsTransactions(
                                cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getString(cursor.getColumnIndex("description")),
                                sumTransaction,
                                currencyTransaction,
                                cursor.getString(cursor.getColumnIndex("date")),
                                cursor.getString(cursor.getColumnIndex("datecreate")),
                                cursor.getLong(cursor.getColumnIndex("group_id")),
                                cursor.getLong(cursor.getColumnIndex("account_id")),
                                cursor.getString(cursor.getColumnIndex("dtype")),
                                cursor.getInt(cursor.getColumnIndex("stype")),
                                cursor.getLong(cursor.getColumnIndex("external_id")),
                                cursor.getLong(cursor.getColumnIndex("transfer_id")),
                                cursor.getLong(cursor.getColumnIndex((dType.equalsIgnoreCase("Costs")) ? "budgetcosts_id" : "budgetincome_id")),
                                cursor.getLong(cursor.getColumnIndex("unplannedbudget_id")),
                                cursor.getLong(cursor.getColumnIndex("version"))
                        );
                        listTransactionBudgetUnplanned.add(budgetDetailsTransactions);
                        if (factTotal.containsKey(currencyTransaction)) {
                            factTotal.put(currencyTransaction, factTotal.get(currencyTransaction).add(sumTransaction));
                        } else {
                            factTotal.put(currencyTransaction, sumTransaction);
                        }
                    }
                    cursor.close();
                    // One synthetic group per currency, named with the localized unplanned label
                    // plus the code in brackets, as label(USD). It holds only that currency's
                    // transactions and their sum, is flagged unplanned and gets no total child.
                    for (Currency currency : listCurrency) {
                        BudgetDetails budgetDetails;
                        budgetDetails = new BudgetDetails();
                        sum = new BigDecimal("0.0");
                        budgetDetails.setName(((dType.equalsIgnoreCase("Costs")) ? getString(R.string.unscheduled_costs) : (dType.equalsIgnoreCase("Income")) ? getString(R.string.unscheduled_incomes) : "") + "(" + currency.getCode() + ")");
                        budgetDetails.setUnplanned(true);
                        for (BudgetDetailsTransactions budgetDetailsTransactions : listTransactionBudgetUnplanned) {
                            if (budgetDetailsTransactions.getCurrency().equals(currency)) {
                                sum = sum.add(budgetDetailsTransactions.getSum());
                                budgetDetails.addTransactions(budgetDetailsTransactions);
                                budgetDetailsTransactions.setBudgetDetails(budgetDetails);
                            }
                        }
                        budgetDetails.setSumDetails(sum);
                        budgetDetails.setCurrency(currency);
                        treeList.add(budgetDetails);
                    }
                } else if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Plan lines come first, then fact lines, one per currency in HashMap key order, so the
        // currency order within each block is not fixed. Names and amounts go to two views line by
        // line with matching newlines; plan EUR 150 and fact EUR 120 give two name lines and two
        // amount lines.
        TextView total_name = (TextView)v.findViewById(R.id.total_name);
        TextView total_sum = (TextView)v.findViewById(R.id.total_sum);
        StringBuilder totalname = new StringBuilder("");
        StringBuilder totalsum = new StringBuilder("");
        for(Currency currency : planTotal.keySet()){
            if(totalsum.length() > 0) totalsum.append("\n");
            if(totalname.length() > 0) totalname.append("\n");
            totalname.append(getActivity().getString(R.string.total_plan) + "("+currency.getCode()+")");
            totalsum.append(currency.format(planTotal.get(currency)));
        }
        for(Currency currency : factTotal.keySet()){
            if(totalsum.length() > 0) totalsum.append("\n");
            if(totalname.length() > 0) totalname.append("\n");
            totalname.append(getActivity().getString(R.string.total_fact) + "("+currency.getCode()+")");
            totalsum.append(currency.format(factTotal.get(currency)));
        }
        total_name.setText(totalname.toString());
        total_sum.setText(totalsum.toString());
        return treeList;
    }

    /**
     * Called by the drag-sort list when a drag ends, with the old and new positions.
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {

                    moveItems(from, to);
                }
            };

    /**
     * The adapter wraps treeList itself, so remove and insert reorder treeList in place, and
     * updateSort then reads the new order from it. An empty tree is left untouched.
     */
    private void moveItems(int from, int to){
        if(treeList.size() > 0){

            BudgetDetails item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
            updateSort();
        }
    }

    /**
     * Opens the line editor for a new line of this type in the current budget.
     */
    private void showAddDetailsBudget(){
        DialogFragment editFragment = new BudgetDetailsEditFragment(dType, budgetId);
        editFragment.setRetainInstance(true);
        editFragment.show(getFragmentManager(), "budgetDetailsEditFragment");
    }

    /**
     * Opens a new-transaction dialog of the matching kind, with the group's line id preset through
     * setBudgetId; for other types nothing opens. The parameter shadows the field of the same
     * name.
     */
    private void showAddTransaction(Long budgetId){
        if(dType.equalsIgnoreCase("Costs")){
            // Costs use COSTS_EDIT_FRAGMENT here and income uses INCOME_EDIT_FRAGMENT, the same
            // values the edit action in showMenuChild passes.
            DialogFragment editFragment = new TransactionEditFragment(TransactionEditFragment.COSTS_EDIT_FRAGMENT);
            editFragment.setRetainInstance(true);
            ((TransactionEditFragment)editFragment).setBudgetId(budgetId);
            editFragment.show(getFragmentManager(), "costsEditFragment");
        } else if(dType.equalsIgnoreCase("Income")){
            DialogFragment editFragment = new TransactionEditFragment(TransactionEditFragment.INCOME_EDIT_FRAGMENT);
            editFragment.setRetainInstance(true);
            ((TransactionEditFragment)editFragment).setBudgetId(budgetId);
            editFragment.show(getFragmentManager(), "incomeEditFragment");
        }
    }

    /**
     * Works like showAddTransaction, but the id goes to setUnplannedBudgetId; onClick passes the
     * budget id held in the field.
     */
    private void showAddTransactionUnplanned(Long budgetId){
        if(dType.equalsIgnoreCase("Costs")){
            DialogFragment editFragment = new TransactionEditFragment(TransactionEditFragment.COSTS_EDIT_FRAGMENT);
            editFragment.setRetainInstance(true);
            ((TransactionEditFragment)editFragment).setUnplannedBudgetId(budgetId);
            editFragment.show(getFragmentManager(), "costsEditFragment");
        } else if(dType.equalsIgnoreCase("Income")){
            DialogFragment editFragment = new TransactionEditFragment(TransactionEditFragment.INCOME_EDIT_FRAGMENT);
            editFragment.setRetainInstance(true);
            ((TransactionEditFragment)editFragment).setUnplannedBudgetId(budgetId);
            editFragment.show(getFragmentManager(), "incomeEditFragment");
        }
    }

    /**
     * Opens the line editor for an existing line with its id, the owning budget and the type.
     */
    private void showEditDetailsBudget(Long id){
        DialogFragment editFragment = new BudgetDetailsEditFragment(id, budgetId, dType);
        editFragment.setRetainInstance(true);
        editFragment.show(getFragmentManager(), "budgetDetailsEditFragment");
    }

    /**
     * Binds treeList to the visible list: a fresh expandable adapter in tree mode, or a new
     * IconicAdapter plus the drop listener in sort mode. A new adapter is needed on each call
     * because getTree replaces treeList with a new list object.
     */
    private void showElements(){
        if (budget_details_sort_icon) {
            lv.setVisibility(View.VISIBLE);
            lvSort.setVisibility(View.GONE);
            lv.setAdapter(new BudgetDetailsExpandableListAdapter(getActivity(), treeList, this));
        } else {
            lv.setVisibility(View.GONE);
            lvSort.setVisibility(View.VISIBLE);
            adapter = new IconicAdapter();
            lvSort.setAdapter(adapter);
            lvSort.setDropListener(onDrop);
        }
    }

    /**
     * Opens the income or costs screen with the budget id under "unplanned_budget_id"; request
     * code 88 makes onActivityResult refresh the tree when the screen returns.
     */
    private void showSelectListTransactionUnplanned(Long budgetId){
        Intent intent = new Intent();
        intent.putExtra("unplanned_budget_id", budgetId);
        if(dType.equals("Income")) {
            intent.setClass(getActivity(), IncomeActivity.class);
        } else if(dType.equals("Costs")) {
            intent.setClass(getActivity(), CostsActivity.class);
        }
        startActivityForResult(intent, 88);
    }

    /**
     * Opens the same screens, but with the planned line id and its currency code under "budget_id"
     * and "budget_currency", again with request code 88.
     */
    private void showSelectTransactionOnList(Long budgetId, String currency){
        Intent intent = new Intent();
        intent.putExtra("budget_id", budgetId);
        intent.putExtra("budget_currency", currency);
        if(dType.equals("Income")) {
            intent.setClass(getActivity(), IncomeActivity.class);
        } else if(dType.equals("Costs")) {
            intent.setClass(getActivity(), CostsActivity.class);
        }
        startActivityForResult(intent, 88);
    }

    /**
     * Writes the order of treeList as a SQL CASE fragment and queues each row for sync. Positions
     * map to falling values: ids 7, 3, 9 give " WHEN _id=7 THEN 3 WHEN _id=3 THEN 2 WHEN _id=9
     * THEN 1", so the top row gets the largest value. A list of zero or one rows writes nothing.
     */
    private void updateSort(){
        if(treeList != null && treeList.size() > 1) {
            long vers = 0;
            boolean flag_ok = false;
            // SynchDb is built on the same database handle as budget.
            SynchDb synchDb = new SynchDb(getActivity(), budget.getSQLiteDatabase());
            String sort = "";
            for (int i = 0; i < treeList.size(); i++) {
                Long id = treeList.get(i).getId();
                sort += " WHEN _id=" + String.valueOf(id) + " THEN " + String.valueOf(treeList.size() + 1 - (i + 1));
                // A positive version from addToDispatcherPublic marks that at least one row was
                // queued, which is the condition for starting the sync service.
                vers = 0;
                if (dType.equalsIgnoreCase("Costs")) {
                    vers = synchDb.addToDispatcherPublic("EDIT_BUDGET_COSTS", "budgetcosts", id);
                    if (vers > 0) {
                        flag_ok = true;
                    }
                } else if (dType.equalsIgnoreCase("Income")) {
                    vers = synchDb.addToDispatcherPublic("EDIT_BUDGET_INCOME", "budgetincome", id);
                    if (vers > 0) {
                        flag_ok = true;
                    }
                }
            }
            if (dType.equalsIgnoreCase("Costs")) {
                budget.updateSortBudgetDetails(sort, "budgetcosts");
            } else if (dType.equalsIgnoreCase("Income")) {
                budget.updateSortBudgetDetails(sort, "budgetincome");
            }
            // The sync service only starts when the sync preference is on; the preference counts
            // as off when unset.
            if (flag_ok && (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pr_is_sync), false))) {
                getActivity().startService(new Intent(getActivity(), SyncService4.class));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 88) {

            updateElements();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.budget_add_button_bar:
                showAddDetailsBudget();
                break;

            case R.id.unplanned_select:
                showSelectListTransactionUnplanned(budgetId);
                break;

            case R.id.unplanned_add:
                showAddTransactionUnplanned(budgetId);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        App app = (App)getActivity().getApplication();
        if(app.getThemeApp() == R.style.Theme_Zalbezo_Sherlock_Light){
            lightTheme = true;
        }else{
            lightTheme = false;
        }


        // Runs only when dType is null and a saved state exists; otherwise the constructor values
        // stand.
        if(dType == null && savedInstanceState != null){
            String dType = savedInstanceState.getString("dType");
            Long budgetId = savedInstanceState.getLong("budgetId");
            if (dType != null) {
                this.dType = dType;
            }
            if (budgetId != null) {
                this.budgetId = budgetId;
            }
        }
        // Passes this fragment's tag to the host activity's setter for its type, only when the
        // host is a BudgetDetailsActivity.
        if(getActivity() instanceof BudgetDetailsActivity){
            if(dType.equalsIgnoreCase("Costs")){
                ((BudgetDetailsActivity)getActivity()).setBudgetCostsFragmentTag(this.getTag());
            } else if(dType.equalsIgnoreCase("Income")){
                ((BudgetDetailsActivity)getActivity()).setBudgetIncomeFragmentTag(this.getTag());
            }
        }

        v = inflater.inflate(R.layout.budget_details_list, container, false);

        budget = new Budget(getActivity());
        costs = new Costs(getActivity(), budget.getSQLiteDatabase());
        income = new Income(getActivity(), budget.getSQLiteDatabase());
        lv = (ExpandableListView) v.findViewById(R.id.budget_costs_list);
        lvSort = (DragSortListView) v.findViewById(R.id.budget_details_list_sort);
        Button budget_add_button_bar = (Button)v.findViewById(R.id.budget_add_button_bar);
        ImageButton unplanned_add = (ImageButton)v.findViewById(R.id.unplanned_add);
        ImageButton unplanned_select = (ImageButton)v.findViewById(R.id.unplanned_select);

        lv.setOnItemLongClickListener(this);
        // Returning false leaves expanding and collapsing to the list itself; only the clicked id
        // is remembered.
        lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                selectedId = id;
                return false;
            }
        });

        budget_add_button_bar.setOnClickListener(this);
        unplanned_add.setOnClickListener(this);
        unplanned_select.setOnClickListener(this);

        getTree(v);
        showElements();

        return v;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putString("dType", dType);
        outState.putLong("budgetId", this.budgetId);
    }

    /**
     * Switches between tree and sort mode and rebuilds at once, since getTree adds or leaves out
     * the unplanned groups depending on the mode.
     */
    public void setBudget_details_sort_icon(boolean budget_details_sort_icon) {
        this.budget_details_sort_icon = budget_details_sort_icon;
        getTree(v);
        showElements();
    }

    /**
     * Quick menu for one transaction row; ids of zero or less get no menu. Items are added as
     * exclude, edit and delete, and the listener tests positions 0, 1 and 2 in that same order, so
     * both must change together.
     */
    public void showMenuChild(final Long id, View anchor){
        if(id > 0) {
            QuickAction quickAction = new QuickAction(getActivity());
            ActionItem exclude = new ActionItem(getResources().getDrawable(R.drawable.exclude));
            exclude.setTitle(getString(R.string.exclude));

            ActionItem edit = new ActionItem(getResources().getDrawable(R.drawable.ic_menu_edit));
            edit.setTitle(getString(R.string.edit));

            ActionItem delete = new ActionItem(getResources().getDrawable(R.drawable.delete));
            delete.setTitle(getString(R.string.delete));

            quickAction.addActionItem(exclude);
            quickAction.addActionItem(edit);
            quickAction.addActionItem(delete);

            //setup the action item click listener
            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(int pos) {
                    if (pos == 0) { //exclude
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.question_exclude);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Exclude calls editBudget with -1 for both link ids; a
                                        // positive version queues the change as EDIT_COSTS or
                                        // EDIT_INCOME on transactiontab and starts sync if it is
                                        // enabled. The tree refreshes either way.
                                        int vers = 0;
                                        String tag = "";
                                        if (dType.equalsIgnoreCase("Costs")){
                                            vers = new Costs(getActivity()).editBudget(id, -1L, -1L);
                                            tag = "EDIT_COSTS";
                                        } else if(dType.equalsIgnoreCase("Income")){
                                            vers = new Income(getActivity()).editBudget(id, -1L, -1L);
                                            tag = "EDIT_INCOME";
                                        }
                                        if(vers > 0){
                                            SynchDb synchDB = new SynchDb(getActivity());
                                            long ver = synchDB.addToDispatcherPublic(tag, "transactiontab", id);
                                            if(ver > 0 && (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pr_is_sync), false))){
                                                getActivity().startService(new Intent(getActivity(), SyncService4.class));
                                            }
                                        }
                                        updateElements();
                                    }
                        });

                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                        // Not cancelable, so the dialog closes only through yes or no.
                        builder.setCancelable(false);
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (pos == 1) { //edit
                        // Edit opens the transaction dialog of the matching kind for this id.
                        if(dType.equalsIgnoreCase("Costs")){
                            DialogFragment editFragment = new TransactionEditFragment(id, TransactionEditFragment.COSTS_EDIT_FRAGMENT);
                            editFragment.setRetainInstance(true);
                            editFragment.show(getFragmentManager(), "costsEditFragment");
                        } else if(dType.equalsIgnoreCase("Income")){
                            DialogFragment editFragment = new TransactionEditFragment(id, TransactionEditFragment.INCOME_EDIT_FRAGMENT);
                            editFragment.setRetainInstance(true);
                            editFragment.show(getFragmentManager(), "incomeEditFragment");
                        }
                    } else if (pos == 2) { //delete
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.question_deleted);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Delete removes the transaction through a new Costs or Income
                                // object and then rebuilds the tree.
                                if (dType.equalsIgnoreCase("Costs")){
                                    new Costs(getActivity()).delete(id);
                                } else if(dType.equalsIgnoreCase("Income")){
                                    new Income(getActivity()).delete(id);
                                }
                                updateElements();
                            }
                        });

                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                        builder.setCancelable(false);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
            quickAction.show(anchor);
        }
    }

    /**
     * Quick menu for a planned line group; ids of zero or less get no menu. Positions 0 to 3 are
     * add, choose, edit and delete, matching the addActionItem order. currency is the line's own,
     * passed on to the selection screen as its code.
     */
    public void showMenuGroup(final Long id, View anchor, final Currency currency){
        if(id > 0) {
            QuickAction quickAction = new QuickAction(getActivity());
            ActionItem add = new ActionItem(getResources().getDrawable(R.drawable.ic_add));
            add.setTitle(getString(R.string.add));

            ActionItem select = new ActionItem(getResources().getDrawable(R.drawable.select_budget_item));
            select.setTitle(getString(R.string.choose));

            ActionItem edit = new ActionItem(getResources().getDrawable(R.drawable.ic_menu_edit));
            edit.setTitle(getString(R.string.edit));

            ActionItem delete = new ActionItem(getResources().getDrawable(R.drawable.delete));
            delete.setTitle(getString(R.string.delete));

            quickAction.addActionItem(add);
            quickAction.addActionItem(select);
            quickAction.addActionItem(edit);
            quickAction.addActionItem(delete);

            //setup the action item click listener
            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(int pos) {
                    if (pos == 0) { //add
                        showAddTransaction(id);
                    } else if (pos == 1) { //select
                        showSelectTransactionOnList(id, currency.getCode());
                    } else if (pos == 2) { //edit
                        showEditDetailsBudget(id);
                    } else if (pos == 3) { //delete
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.question_deleted);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletes the line through budget according to its type, then
                                // rebuilds.
                                if (dType.equalsIgnoreCase("Costs")){
                                    budget.deleteCostsDetails(id);
                                } else if(dType.equalsIgnoreCase("Income")){
                                    budget.deleteIncomeDetails(id);
                                }
                                updateElements();
                            }
                        });

                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                        builder.setCancelable(false);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
            quickAction.show(anchor);
        }
    }


    /**
     * Rebuilding replaces the adapter, which resets scrolling, so the first visible position and
     * its top offset are saved first and restored afterwards. With no visible children there is
     * nothing to keep. getView returns the root inflated in onCreateView, the same view that holds
     * the totals.
     */
    public void updateElements() {
        if(lv.getChildCount() > 0) {
            int curPosition = lv.getFirstVisiblePosition();
            View itemView = lv.getChildAt(0);
            final int curTop = itemView == null ? 0 : itemView.getTop();

            getTree(getView());
            showElements();

            lv.setSelectionFromTop(curPosition, curTop);
        } else {
            getTree(getView());
            showElements();
        }
    }

    /**
     * Row adapter for sort mode, backed by treeList itself so that drags reorder it; each row
     * shows the name, the plan sum, a grabber and a bar for the fact share of the plan.
     */
    class IconicAdapter extends ArrayAdapter<BudgetDetails> {
        IconicAdapter() {
            super(getActivity(), R.layout.budget_details_list_item_sort, treeList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row=convertView;

            if (row==null) {
                LayoutInflater inflater=getActivity().getLayoutInflater();
                row=inflater.inflate(R.layout.budget_details_list_item_sort, parent, false);
            }
            BudgetDetails budgetDetails = treeList.get(position);
            ImageView grabber =
                    (ImageView)row.findViewById(R.id.icon_grabber);
            // Row background follows the app theme: light grey for the light theme, black
            // otherwise.
            App app = (App)getActivity().getApplicationContext();
            if(app.getThemeApp() == R.style.Theme_Zalbezo_Sherlock_Light){
                row.setBackgroundColor(Color.parseColor("#e8e8e8"));
            }else{
                row.setBackgroundColor(Color.parseColor("#000000"));
            }

            TextView budget_details_sum = (TextView)row.findViewById(R.id.budget_details_sum);
            TextView budget_details_name = (TextView)row.findViewById(R.id.budget_details_name);
            TextView percent_text = (TextView)row.findViewById(R.id.percent_text);
            budget_details_name.setText(budgetDetails.getName());
            budget_details_sum.setText(budgetDetails.getCurrency().format(budgetDetails.getSum()));

            LinearLayout view_percent_1 = (LinearLayout)row.findViewById(R.id.percent_1);
            LinearLayout view_percent_2 = (LinearLayout)row.findViewById(R.id.percent_2);
            // Percent is getSumDetails times 100 divided by getSum, to two decimals rounded half
            // up, and a zero plan gives 0.00 so there is no division by zero. Fact 150 of plan 200
            // gives 75.00.
            BigDecimal percent = budgetDetails.getSum().signum() == 0 ? BigDecimal.ZERO.setScale(2) : budgetDetails.getSumDetails().multiply(new BigDecimal(100)).divide(budgetDetails.getSum(), 2, RoundingMode.HALF_UP);
            // For costs the bar turns red only above 100 percent; for income it is green from 100
            // percent up and red below.
            if(dType.equalsIgnoreCase("Costs")) {
                if (percent.doubleValue() > 100) {
                    view_percent_1.setBackgroundColor(Color.parseColor("#ac0000"));
                } else {
                    view_percent_1.setBackgroundColor(Color.parseColor("#029302"));
                }
            }else{
                if(percent.doubleValue()>=100){
                    view_percent_1.setBackgroundColor(Color.parseColor("#029302"));
                }else{
                    view_percent_1.setBackgroundColor(Color.parseColor("#ac0000"));
                }
            }
            percent_text.setText(percent+"%");
            // p is the share capped at 1; percent_1 gets weight 1-p and percent_2 gets p, so 75.00
            // gives 0.25 and 0.75, and anything at or above 100 gives 0 and 1.
            float p = percent.floatValue()/100;
            if(p > 1){
                p = 1;
            }
            view_percent_1.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1-p));
            view_percent_2.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    p));

            // Dark themes get the dark grabber icon.
            if(lightTheme){
                grabber.setImageResource(R.drawable.grabber);
            }else{
                grabber.setImageResource(R.drawable.grabber_dark);
            }

            grabber.setVisibility(View.VISIBLE);

            return(row);
        }
    }
}
