/*
 * Shows income transactions as an expandable list grouped by day, with an optional totals panel
 * per account and per currency. The list loads page by page as the user scrolls. onCreateView
 * picks the filter: a single-currency filter when budgetId is positive, otherwise the one App
 * holds. It then builds the Income and Account helpers and calls showElements, which resets paging
 * and loads the first page through Account.selectListDayTransactions. LoadRowsTask is started from
 * the scroll listener; it fetches the next page in the background and appends it to
 * transactionsList, while runningLoadRows and endScrollList stop overlapping loads and stop
 * loading after an empty page. The host sets budget, group and search fields through setters, then
 * creates the view or calls updateElements or updateFiltrElements, which reload from the start.
 */
package org.zalbezo.android.income;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import java.util.List;
import java.util.Map;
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
import org.zalbezo.android.costs.DayTransaction;
import org.zalbezo.android.costs.TransactionEditFragment;
import org.zalbezo.android.costs.TransactionExpandableListAdapter;
import org.zalbezo.android.graphic.RoundGraphicActivity;
import org.zalbezo.android.group.GroupActivity;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;
import org.zalbezo.android.template.Template;
import org.zalbezo.android.template.TemplateListDialog;

/**
 * Income Screen
 * <p/>
 * Список страница
 */
public class IncomeFragment extends Fragment implements View.OnClickListener, ExpandableListView.OnChildClickListener {

    public static final String TAG = "IncomeFragment";
    /**
     * Request code passed to startActivityForResult in showEditGroup, so a result from the group
     * editor can be matched to that launch.
     */
    static final int EDIT_GROUP = 4;
    /**
     * Rebuilt by every showElements call over the new transactionsList; LoadRowsTask only notifies
     * it after appending rows.
     */
    private TransactionExpandableListAdapter adapter;
    /**
     * Serves totals, single-row lookups, deletes and budget edits; created in onCreateView and
     * closed in onDestroy.
     */
    private Income income;
    /**
     * Source of the paged day-grouped lists used both for the first page and by LoadRowsTask.
     */
    private Account account;
    private TextView total_sum;
    private TextView total_title;
    /**
     * Closed in onDestroy when non-null.
     */
    private Cursor cursorList;
    private ExpandableListView lv;
    private ProgressBar loadingBar;
    private LinearLayout spinnerLayout;
    /**
     * Passed to every page query; updateIsClosed changes it and reloads from the first page.
     */
    int mIsClosed = 0;

    /**
     * When non-blank (non-null and not just whitespace), list and totals queries switch to their
     * group variants and totals are built even with the filter strip closed.
     */
    private String groupId = null;

    //Поиск для запроса
    private String searchText = "";

    private LinearLayout ll_panel_total;
    private LinearLayout filtr_plashka;

    //id бюджета для которого показываем запрос
    private Long budgetId = null;
    /**
     * Like budgetId, -1 from the constructor means none; onChildClick treats both negative as the
     * general transaction list.
     */
    private Long unplannedBudgetId = null;
    /**
     * Chosen in onCreateView: a budget-only currency filter or App's filter; null before that
     * unless setFilter was called.
     */
    private FilterTransactions filter;
    //сохранение валюти для бюжета по которому селектим
    private Currency budgetCurrency;
    /**
     * Changed only through setFilterOpen, which also shows or hides the filter strip and totals
     * panel.
     */
    private boolean filterOpen = false;

    /**
     * Paging position passed to selectListDayTransactions; showElements resets it to 0 and each
     * completed LoadRowsTask stores the position it requested.
     */
    private int positionScrollListView = 0;
    /**
     * Page size; showElements overwrites the initial 30 with 10 before the first query, and
     * LoadRowsTask needs the adapter showElements builds, so 10 is what queries use.
     */
    private int countRow = 30;
    /**
     * True while a page load is in progress (the first page in showElements, or a LoadRowsTask);
     * the scroll listener starts nothing while it is set.
     */
    private boolean runningLoadRows = false;
    /**
     * Task currently loading, set in onPreExecute and cleared when it finishes or is cancelled;
     * showElements cancels it before rebuilding.
     */
    private LoadRowsTask loadRowsTask = null;
    /**
     * Set once a page comes back empty; blocks further loads until showElements resets it.
     */
    private boolean endScrollList = false;

    /**
     * Backing list of the current adapter; LoadRowsTask appends later pages into it.
     */
    private List<DayTransaction> transactionsList = new ArrayList<DayTransaction>();

    /**
     * -1 for both ids means no budget: onCreateView then uses App's filter and onChildClick offers
     * the full edit/template/delete menu.
     */
    public IncomeFragment() {
        budgetId = -1l;
        unplannedBudgetId = -1l;
    }

    /**
     * Курсор доходов по текущему фильтру, строке поиска и группе
     *
     * @return
     */
    private Cursor getIncome() {

        //фильтр по даты
        boolean filterDate = (filter.filterDateStartSelect || filter.filterDateEndSelect);
        //фильтр по счетам
        boolean filterAccount = !filter.filterAccountsAll;
        //фильтр по группам
        boolean filterCategory = !(filter.filterGroupsIncomeAll && filter.filterGroupsCostsAll);
        //фильтр по валют
        boolean filterCurrency = !filter.filterCurrenciesAll;

        //если не одного из фильтров не выбран и это не бюджет то не показываем полоску и данного действия
        if (!(filterDate || filterAccount || filterCategory || filterCurrency) || budgetId >= 1l)
            setFilterOpen(false);
        else
            setFilterOpen(true);

        // Four query variants: blank versus non-blank search text, crossed with a group versus
        // budget ids. A non-blank groupId wins, and then the budget ids are not passed.
        Cursor c = null;
        //поиск по всему
        if (searchText.trim().equals("")) {
            // Blank here means null or whitespace only; e.g. groupId "  " falls through to the
            // budget-id query.
            if (groupId != null && !groupId.trim().equals("")) {
                c = income.selectAllList(groupId, filter);
            }
            else {
                c = income.selectAllList(filter, budgetId.longValue(),
                        unplannedBudgetId.longValue());
            }

            //поиск с фильтром
        } else {
            if (groupId != null && !groupId.trim().equals("")) {
                c = income.selectAllListSearch(searchText, groupId, filter);
            } else {
                c = income.selectAllListSearch(searchText, filter,
                        budgetId.longValue(), unplannedBudgetId.longValue());
            }
        }
        // The caller owns the returned cursor and must close it.
        return c;
    }

    /**
     * Курсор доходов по переданному фильтру, строке поиска и группе
     *
     * @return
     */
    private Cursor getIncome(FilterTransactions filter, String searchText,
                             String groupId) {

        // Same branching as the no-argument overload, but on the caller's filter, search text and
        // group, and without touching filterOpen; budget ids still come from the fields.
        // searchText must not be null, since trim() is called on it.
        Cursor c = null;
        //поиск по всему
        if (searchText.trim().equals("")) {
            if (groupId != null && !groupId.trim().equals("")) {
                c = income.selectAllList(groupId, filter);
            }
            else {
                c = income.selectAllList(filter, budgetId.longValue(),
                        unplannedBudgetId.longValue());
            }

            //поиск с фильтром
        } else {
            if (groupId != null && !groupId.trim().equals("")) {
                c = income.selectAllListSearch(searchText, groupId, filter);
            } else {
                c = income.selectAllListSearch(searchText, filter,
                        budgetId.longValue(), unplannedBudgetId.longValue());
            }
        }
        return c;
    }

    /**
     * Launches the group editor for income groups; the outcome comes back tagged with EDIT_GROUP.
     */
    private void showEditGroup() {
        Intent intent = new Intent();
        intent.putExtra("dtype", "Income");
        intent.setClass(getActivity(), GroupActivity.class);
        startActivityForResult(intent, EDIT_GROUP);
    }

    /**
     * Rebuilds the list from the first page synchronously on the calling thread, then refreshes
     * totals. It holds runningLoadRows for its whole run so scrolling can't start a task
     * meanwhile. Any pending LoadRowsTask is cancelled and the field cleared first: a cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so a page from the old query is never
     * appended to the new list, and its onCancelled sees another owner and leaves the flag alone.
     */
    private void showElements() {
        Log.d(TAG, "showElements");
        runningLoadRows = true;
        if (loadRowsTask != null) {
            loadRowsTask.cancel(false);
            loadRowsTask = null;
        }
        // The filter strip shows only when a date, account, category or currency filter is active
        // and this is not a budget view (budgetId below 1). Category counts as active unless both
        // the income and cost "all groups" flags are set. E.g. a budget tab with its currency-only
        // filter still gets setFilterOpen(false).
        boolean filterDate = (filter.filterDateStartSelect || filter.filterDateEndSelect);
        //фильтр по счетам
        boolean filterAccount = !filter.filterAccountsAll;
        //фильтр по группам
        boolean filterCategory = !(filter.filterGroupsIncomeAll && filter.filterGroupsCostsAll);
        //фильтр по валют
        boolean filterCurrency = !filter.filterCurrenciesAll;

        //если не одного из фильтров не выбран и это не бюджет то не показываем полоску и данного действия
        if (!(filterDate || filterAccount || filterCategory || filterCurrency) || budgetId >= 1l)
            setFilterOpen(false);
        else
            setFilterOpen(true);

        // Paging restarts: position 0, page size 10, end flag cleared, so scrolling can load again
        // after an earlier empty page.
        positionScrollListView = 0;
        countRow = 10;
        endScrollList = false;
        lv.setAdapter((ExpandableListAdapter) null);
        Log.i(TAG, "selectListDayTransactions");
        // The first page is fetched directly rather than through LoadRowsTask, so onCreateView
        // returns a view whose list is already filled.
        transactionsList = account.selectListDayTransactions("Income", positionScrollListView,
                countRow, searchText, filter, groupId, budgetId, unplannedBudgetId, mIsClosed);
        Log.i(TAG, "END of selectListDayTransactions");
        adapter = new TransactionExpandableListAdapter(getActivity(), transactionsList);

        lv.setAdapter(adapter);

        // Only groups present now are expanded; groups arriving with later pages are expanded in
        // LoadRowsTask.onPostExecute.
        for (int i = 0; i < adapter.getGroupCount(); i++)
            lv.expandGroup(i);        // необходимо, чтоб группы были развернуты

        // Totals are built only when a group is selected or the filter strip is open; otherwise
        // the totals panel stays as setFilterOpen left it, which is hidden when the filter is
        // closed.
        if (!(groupId != null && !groupId.trim().equals("")) && !filterOpen)
            ;
        else {
            Cursor cTotalSum = null;
            //поиск по всему
            if (groupId != null && !groupId.trim().equals("")) {
                if (searchText.trim().equals("")) {
                    cTotalSum = income.selectAllSum(groupId, filter);
                } else {
                    cTotalSum = income.selectAllSumSearch(searchText, groupId, filter);
                }
            } else {
                if (searchText.trim().equals("")) {
                    cTotalSum = income.selectAllSum(filter);
                } else {
                    cTotalSum = income.selectAllSumSearch(searchText, filter);
                }
            }

            //подведение итогов
            if (cTotalSum != null) {
                // total2 and total3 grow in step, one line each per account row and then per
                // currency total, so line n of the sums column lines up with line n of the titles
                // column.
                StringBuilder total2 = new StringBuilder(); // суммы
                StringBuilder total3 = new StringBuilder(); // счета
                Map<Currency, BigDecimal> groupBySum = new HashMap<Currency, BigDecimal>();
                // Each row adds its sum to its currency's running total. E.g. rows (100, X,
                // account A), (50, X, account B), (20, Y, account A) give lines A, B, A with their
                // amounts, then two total lines: 150 in X and 20 in Y.
                while (cTotalSum.moveToNext()) {
                    double sum = cTotalSum.getDouble(cTotalSum.getColumnIndex("sum"));
                    String curr = cTotalSum.getString(cTotalSum.getColumnIndex("currency"));
                    String accountName = cTotalSum.getString(cTotalSum.getColumnIndex("account"));
                    Currency currency = Currency.valueOf(curr);
                    if (groupBySum.containsKey(currency)) {
                        // new BigDecimal(double) keeps the exact binary value, e.g. 0.1 becomes
                        // 0.1000000000000000055…; Currency.format decides how much of it is shown.
                        groupBySum.put(currency, groupBySum.get(currency).add(new BigDecimal(sum)));
                    } else {
                        groupBySum.put(currency, new BigDecimal(sum));
                    }
                    total3.append(accountName);
                    total2.append(currency.format(new BigDecimal(sum))); // сумма по счету
                    total2.append("\n");
                    total3.append("\n");
                }
                cTotalSum.close();
                // HashMap iteration order is unspecified, so the order of the per-currency total
                // lines can differ between runs.
                for (Currency curr : groupBySum.keySet()) {  // то же самое только для Итого:
                    total3.append(getText(R.string.total_2) + ":");
                    total2.append(curr.format(groupBySum.get(curr)));
                    total2.append("\n");
                    total3.append("\n");
                }
                // Both builders always receive the same number of lines, so when total2 has text
                // total3 does too. With no rows both stay empty, yet the panel is still made
                // visible with blank text.
                if (total2.length() > 0) { // обрезка последних \n
                    total2.deleteCharAt(total2.length() - 1);
                    total3.deleteCharAt(total3.length() - 1);
                }
                total_sum.setText(total2.toString());
                total_title.setText(total3.toString());
                ll_panel_total.setVisibility(View.VISIBLE);
            }
        }
        runningLoadRows = false;
    }

    /*
     * Загрузка всех доходов
     * Показывается на экране
     */
    private void showElements(Cursor c) {
        //показ запроса (данных) строк, столбцов в GUI
        lv.setAdapter(new IncomeListCursorAdapter
                (getActivity(), R.layout.income_item, c,
                        new String[]{"name", "sum", "date", "account", "group"},
                        new int[]{R.id.income_name, R.id.income_sum, R.id.income_date, R.id.income_account, R.id.income_group}));

        // Unlike the no-argument overload, this one leaves paging state, runningLoadRows and
        // filterOpen alone, so filterOpen must already be current for the totals check here.
        if (!(groupId != null && !groupId.trim().equals("")) && !filterOpen)
            ;
        else {
            Cursor cTotalSum = null;
            //поиск по всему
            if (groupId != null && !groupId.trim().equals("")) {
                if (searchText.trim().equals("")) {
                    cTotalSum = income.selectAllSum(groupId, filter);
                } else {
                    cTotalSum = income.selectAllSumSearch(searchText, groupId, filter);
                }
            } else {
                if (searchText.trim().equals("")) {
                    cTotalSum = income.selectAllSum(filter);
                } else {
                    cTotalSum = income.selectAllSumSearch(searchText, filter);
                }
            }

            //подведение итогов
            if (cTotalSum != null) {
                // The same two-column build as in showElements(): one line per account row, then
                // one total line per currency, with the trailing newline trimmed.
                StringBuilder total2 = new StringBuilder(); // суммы
                StringBuilder total3 = new StringBuilder(); // счета
                Map<Currency, BigDecimal> groupBySum = new HashMap<Currency, BigDecimal>();
                while (cTotalSum.moveToNext()) {
                    double sum = cTotalSum.getDouble(cTotalSum.getColumnIndex("sum"));
                    String curr = cTotalSum.getString(cTotalSum.getColumnIndex("currency"));
                    String accountName = cTotalSum.getString(cTotalSum.getColumnIndex("account"));
                    Currency currency = Currency.valueOf(curr);
                    if (groupBySum.containsKey(currency)) {
                        groupBySum.put(currency, groupBySum.get(currency).add(new BigDecimal(sum)));
                    } else {
                        groupBySum.put(currency, new BigDecimal(sum));
                    }
                    total3.append(accountName);
                    total2.append(currency.format(new BigDecimal(sum))); // сумма по счету
                    total2.append("\n");
                    total3.append("\n");
                }
                cTotalSum.close();
                for (Currency curr : groupBySum.keySet()) {  // то же самое только для Итого:
                    total3.append(getText(R.string.total_2) + ":");
                    total2.append(curr.format(groupBySum.get(curr)));
                    total2.append("\n");
                    total3.append("\n");
                }
                if (total2.length() > 0) { // обрезка последних \n
                    total2.deleteCharAt(total2.length() - 1);
                    total3.deleteCharAt(total3.length() - 1);
                }
                total_sum.setText(total2.toString());
                total_title.setText(total3.toString());
                ll_panel_total.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the round chart screen for income; no result is awaited.
     */
    private void showGraphic() {
        Intent intent = new Intent();
        intent.putExtra("dtype", "Income");
        intent.setClass(getActivity(), RoundGraphicActivity.class);
        startActivity(intent);
    }

    /**
     * setRetainInstance(true) keeps this dialog fragment instance across configuration changes
     * such as rotation.
     */
    private void showTemplateList() {
        DialogFragment newFragment = new TemplateListDialog();
        newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "templateListDialog");
    }

    /**
     * @return the budgetCurrency
     */
    public Currency getBudgetCurrency() {
        return budgetCurrency;
    }

    /**
     * @return the budgetId
     */
    public Long getBudgetId() {
        return budgetId;
    }

    /**
     * Возвращает фильтр отображаемой вкладки
     *
     * @return the filter
     */
    public FilterTransactions getFilter() {
        // Null until onCreateView or setFilter assigns it.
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

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, final long id) {

        // Only rows with a positive id react. The method always returns true, which marks the
        // click as handled.
        if (id > 0) {
            // если запросили из общего списка транзакций,
            // то показываем диалог с предложением "Редактировать",
            // ...  два других варианта
            if (budgetId < 0 && unplannedBudgetId < 0) {
                // Item positions follow the add order: 0 edit, 1 create template, 2 delete;
                // onItemClick depends on that order.
                final QuickAction quickAction = new QuickAction(getActivity());
                ActionItem editItem = new ActionItem(getResources().getDrawable(R.drawable.ic_menu_edit));
                editItem.setTitle(getString(R.string.edit));
                ActionItem templateItem = new ActionItem(getResources().getDrawable(R.drawable.template));
                templateItem.setTitle(getString(R.string.create_template));
                ActionItem deleteItem = new ActionItem(getResources().getDrawable(R.drawable.delete));
                deleteItem.setTitle(getString(R.string.delete));

                quickAction.addActionItem(editItem);
                quickAction.addActionItem(templateItem);
                quickAction.addActionItem(deleteItem);

                //setup the action item click listener
                quickAction
                        .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                            @Override
                            public void onItemClick(int pos) {

                                if (pos == 0) {
                                    // A positive transfer_id marks the income side of a transfer,
                                    // so the transfer editor opens with the transfer id rather
                                    // than the income editor with the row id.
                                    Cursor cTr = income.selectOneField(id);
                                    if (cTr != null) {
                                        Long transferId = cTr.getLong(cTr.getColumnIndex("transfer_id"));
                                        cTr.close();
                                        if (transferId > 0) {
                                            showEditTransfer(transferId);
                                        } else {
                                            showEditIncome(id);
                                        }
                                    }
                                } else if (pos == 1) {

                                    Cursor cTr = income.selectOneField(id);
                                    if (cTr != null) {
                                        final Dialog dialog = new Dialog(getActivity());
                                        dialog.setTitle(R.string.create_template);
                                        dialog.setContentView(R.layout.template_add);

                                        Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
                                        Button add = (Button) dialog.findViewById(R.id.add_button);
                                        final EditText name = (EditText) dialog.findViewById(R.id.name);

                                        // Name and transfer_id are read before the cursor is
                                        // closed; the template name field is prefilled with the
                                        // transaction's name.
                                        String title = cTr.getString(cTr.getColumnIndex("name"));
                                        final Long transfer_id = cTr.getLong(cTr.getColumnIndex("transfer_id"));
                                        cTr.close();
                                        name.setText(title);

                                        cancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });

                                        add.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // A blank name does nothing and leaves the dialog
                                                // open for another try.
                                                if (name != null && name.getText() != null && !name.getText().toString().trim().equals("")) {
                                                    Template t = new Template(getActivity());
                                                    // The same upper-cased random UUID is given to the
                                                    // template and to its sync dispatcher entry.
                                                    String trUid = UUID.randomUUID().toString().toUpperCase();
                                                    // A transfer is copied by its transfer id as a
                                                    // "Transfer" template, otherwise the income row id
                                                    // is copied as "Income".
                                                    long idTemp = t.createTemplateCopyTransaction(name.getText().toString(),
                                                            transfer_id != null && transfer_id > 0 ? transfer_id : id, transfer_id != null && transfer_id > 0 ? "Transfer" : "Income", trUid);
                                                    // A non-positive id means no template was created:
                                                    // no toast and no sync entry, though the dialog
                                                    // still closes below.
                                                    if (idTemp > 0) {
                                                        Toast.makeText(getActivity(), R.string.successfully_create_template, Toast.LENGTH_LONG).show();

                                                        //помещаем запись на синхронизацию
                                                        long idDisp = new SynchDb(getActivity()).addToDispatcherPublic("ADD_TEMPLATE", "templatetab", idTemp, trUid);
                                                        // Sync starts only when the dispatcher entry was
                                                        // queued and the pr_is_sync preference, defaulting
                                                        // to false, is on.
                                                        if (idDisp > 0) {
                                                            boolean isSync = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pr_is_sync), false);
                                                            if (isSync) {
                                                                //запускаем синхронизацию
                                                                getActivity().startService(new Intent(getActivity(), SyncService4.class));
                                                            }
                                                        }
                                                    }

                                                    dialog.dismiss();
                                                }
                                            }
                                        });

                                        dialog.show();
                                    }
                                } else if (pos == 2) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(R.string.question_deleted);
                                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Cursor cTr = income.selectOneField(id);
                                            if (cTr != null) {
                                                Long transferId = cTr.getLong(cTr.getColumnIndex("transfer_id"));
                                                cTr.close();
                                                // Transfers go through Account.deleteTransfer on a
                                                // new Account bound to the income helper's database;
                                                // plain income rows go through income.delete.
                                                if (transferId > 0) {
                                                    Account account = new Account(getActivity(), income.getSQLiteDatabase());
                                                    account.deleteTransfer(transferId);
                                                } else
                                                    income.delete(id);

                                                // Reloads from the first page and refreshes the
                                                // accounts tab so it reflects the deletion.
                                                updateElements();
                                            }
                                        }
                                    });
                                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    // Not cancelable, so back or an outside tap can't dismiss it;
                                    // only yes or no closes it.
                                    builder.setCancelable(false);
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }

                            }
                        });
                quickAction.show(view);
            }
            // если запросили из бюджета,
            // то просто предлагаем "Включить транзакцию в бюджет"
            else {
                // In budget mode a tap only offers to attach the transaction to the budget given
                // by budgetId and unplannedBudgetId.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.question_choice_transaction_budget);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Включаем транзакцию в бюджет
                        int edited = income.editBudget(id, budgetId, unplannedBudgetId);
                        // On success the change is queued for sync as EDIT_INCOME and the hosting
                        // activity is finished; if no row was edited, an error toast is shown and
                        // the screen stays open.
                        if (edited > 0) {
                            //помещаем запись на синхронизацию
                            long idDisp = new SynchDb(getActivity(), income.getSQLiteDatabase()).addToDispatcherPublic("EDIT_INCOME", "transactiontab", id);
                            if (idDisp > 0) {
                                boolean isSync = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pr_is_sync), false);
                                if (isSync) {
                                    //запускаем синхронизацию
                                    getActivity().startService(new Intent(getActivity(), SyncService4.class));
                                }
                            }

                            //Закрываем окно просмотра
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Handles the three bottom-bar buttons; any other view id is ignored.
        switch (v.getId()) {
            case R.id.income_add_button_bar:
                showAddIncome();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.income_fragment, container, false);

        loadingBar = (ProgressBar) view.findViewById(R.id.loadingBar);

        // Each host type records this fragment's tag so it can look the fragment up later, as
        // updateElements does for the accounts tab.
        if (getActivity() instanceof ZalbezoActivity) {
            //устанавливаем тэг данного фрагмента
            ((ZalbezoActivity) getActivity()).setIncomeFragmentTag(getTag());
        }

        if (getActivity() instanceof IncomeActivity) {
            //устанавливаем тэг данного фрагмента
            ((IncomeActivity) getActivity()).setIncomeFragmentTag(getTag());
        }

        //установка фильтра (если есть передаваемый с главного окна)
        App app = (App) getActivity().getApplicationContext();
        //если фильтра нет то создаем пустой (у него все фильтра стоят главное окно показывает все данные "все для всего")
        if (app.getFilter() == null) {
            // Guarantees App holds a non-null filter before the non-budget branch takes it.
            app.setFilter(new FilterTransactions());
        }

        //фильтр конкретного фильтра бюжета (для вкладок отдельного бюджета)
        if (budgetId > 0) {
            // Budget tabs get their own filter limited to the budget's currency. budgetCurrency
            // must be set before the view is created whenever budgetId is positive, or these lines
            // fail on null.
            filter = new FilterTransactions();
            filter.filterCurrenciesAll = false;
            filter.filterCurrenciesElements = new CharSequence[]{getText(budgetCurrency.getName())};
            filter.filterCurrenciesElementsName = new String[]{budgetCurrency.getCode()};
            filter.filterCurrenciesElementsSelections = new boolean[]{true};
        } else {
            //общий фильтр приложения
            filter = app.getFilter();
        }

        // Fresh helpers per view creation; only income is closed in onDestroy.
        income = new Income(getActivity());
        account = new Account(getActivity());

        //КНОПКИ
        Button add_button_bar = (Button) view.findViewById(R.id.income_add_button_bar);
        ImageButton transfer_button_bar = (ImageButton) view.findViewById(R.id.transfer_button_bar);
        ImageButton template_button_bar = (ImageButton) view.findViewById(R.id.template_button_bar);

        //ИТОГИ
        ll_panel_total = (LinearLayout) view.findViewById(R.id.ll_panel_total);
        filtr_plashka = (LinearLayout) view.findViewById(R.id.filter_plate);
        total_sum = (TextView) view.findViewById(R.id.total_sum);
        total_title = (TextView) view.findViewById(R.id.total_title);

        lv = (ExpandableListView) view.findViewById(R.id.income_list);
        // The spinner footer is added before any adapter is set; older Android versions reject
        // addFooterView after setAdapter.
        spinnerLayout = (LinearLayout) getLayoutInflater(savedInstanceState).inflate(R.layout.spinner_layout, null);
        lv.addFooterView(spinnerLayout);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The expression is true exactly when the last item, counting the spinner footer,
                // is on screen. E.g. first 18 with 10 visible shows items 18–27: a total of 28
                // triggers a load, a total of 29 does not.
                boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;

                // totalItemCount > 1 skips the footer-only state. onScroll fires repeatedly, and
                // runningLoadRows, set synchronously in onPreExecute, keeps it to one task at a
                // time, while endScrollList stops loading after the last page.
                if (loadMore && totalItemCount > 1 && !runningLoadRows && !endScrollList) {
                    new LoadRowsTask().execute();
                }
            }
        });

        Boolean buyRemoveAds = BillingController.isPurchased(getActivity(), "remove_ads_family_budget");
        Boolean buyBit = BillingController.isPurchased(getActivity(), "buy_budget_family_budget");

        if (!buyRemoveAds) {
            buyBit.booleanValue();
        }

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent,  //The AdapterView where the click happened
                                           View view, //The view within the AdapterView that was clicked
                                           int position,// The position of the view in the adapter
                                           long id //The row id of the item that was clicked
            ) {

                // Returning false leaves long presses unconsumed, so default handling still
                // applies.
                return false;
            }
        });
        lv.setOnChildClickListener(this);

        //ДЕЙСТВИЯ КНОПОК
        add_button_bar.setOnClickListener(this);
        transfer_button_bar.setOnClickListener(this);
        template_button_bar.setOnClickListener(this);

        // No expand/collapse arrow is drawn; groups are kept expanded in code instead.
        lv.setGroupIndicator(null);
        // The first page and totals load before the view is returned, so every field LoadRowsTask
        // reads is set by the time scrolling can start it.
        showElements();

        return view;
    }

    @Override
    public void onDestroy() {
        // Any exception from closing is swallowed so super.onDestroy always runs.
        try {
            if (cursorList != null)
                cursorList.close();
            income.close();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the totals views from the current view hierarchy.
        ll_panel_total = (LinearLayout) getView().findViewById(R.id.ll_panel_total);
        filtr_plashka = (LinearLayout) getView().findViewById(R.id.filter_plate);
        total_sum = (TextView) getView().findViewById(R.id.total_sum);
        Boolean buyRemoveAds = BillingController.isPurchased(getActivity(), "remove_ads_family_budget");
        Boolean buyBit = BillingController.isPurchased(getActivity(), "buy_budget_family_budget");

        if (!buyRemoveAds) {
            buyBit.booleanValue();
        }
    }

    /**
     * @param budgetCurrency the budgetCurrency to set
     */
    public void setBudgetCurrency(Currency budgetCurrency) {
        // Read only in onCreateView, where the budget filter is built, so it must be set before
        // the view is created.
        this.budgetCurrency = budgetCurrency;
    }

    /**
     * @param budgetId the budgetId to set
     */
    public void setBudgetId(Long budgetId) {
        // Read by onCreateView to choose the filter and by every load and tap; changing it later
        // does not rebuild the filter.
        this.budgetId = budgetId;
    }

    /**
     * Сохраняет  фильтр отображаемой вкладки
     *
     * @param filter the filter to set
     */
    public void setFilter(FilterTransactions filter) {
        // Later loads use this filter; updateFiltrElements reloads with it.
        this.filter = filter;
    }

    /**
     * @param filterOpen the filterOpen to set
     */
    public void setFilterOpen(boolean filterOpen) {
        // Closing hides both the filter strip and the totals panel, while opening shows only the
        // strip and leaves the totals panel to showElements. The null checks allow calls before
        // onCreateView has found the views.
        this.filterOpen = filterOpen;

        if (!filterOpen) { // фильтр закрыт
            if (ll_panel_total != null)
                ll_panel_total.setVisibility(View.GONE);

            //фильтр закрыт
            if (filtr_plashka != null)
                filtr_plashka.setVisibility(View.GONE);
        }
        //если фильтр открыт
        else {
            if (filtr_plashka != null)
                filtr_plashka.setVisibility(View.VISIBLE);
        }
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * @param searchText the searchText to set
     */
    public void setSearchText(String searchText) {
        // Must not be null: every load and totals query calls searchText.trim().
        this.searchText = searchText;
    }

    public void setUnplannedBudgetId(Long unplannedBudgetId) {
        this.unplannedBudgetId = unplannedBudgetId;
    }

    /*
     * Вызов диалога добавления доходов
     */
    public void showAddIncome() {
        // INCOME_EDIT_FRAGMENT is used for both adding and editing income, and
        // TRANSFER_EDIT_FRAGMENT for transfers. Keep each pair in step with the edit methods below.
        DialogFragment newFragment = new TransactionEditFragment(TransactionEditFragment.INCOME_EDIT_FRAGMENT);
        newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "incomeEditFragment");
    }

    /*
     * Вызов диалога добавления переводов
     */
    public void showAddTransfer() {
        DialogFragment newFragment = new TransactionEditFragment(TransactionEditFragment.TRANSFER_EDIT_FRAGMENT);
        newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "transferEditFragment");
    }

    /*
     * Вызов диалога редактирования доходов
     */
    public void showEditIncome(long transactionId) {
        // Same dialog and tag as adding, but constructed with the transaction id to edit.
        DialogFragment newFragment = new TransactionEditFragment(Long.valueOf(transactionId), TransactionEditFragment.INCOME_EDIT_FRAGMENT);
        newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "incomeEditFragment");
    }

    /*
     * Вызов диалога редактирования переводов
     */
    public void showEditTransfer(long transactionId) {
        // For transfers, onChildClick passes the transfer id read from the income row's
        // transfer_id, not the income row id.
        DialogFragment newFragment = new TransactionEditFragment(Long.valueOf(transactionId), TransactionEditFragment.TRANSFER_EDIT_FRAGMENT);
        newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "transferEditFragment");
    }

    /**
     * Публичный метод для показа данных родительскому окну
     * <p/>
     * Загрузка всю таблицу
     */
    public void updateElements() {
        Log.d(TAG, "updateElements");
        // Reloads from page 0 and then refreshes the accounts tab when hosted in ZalbezoActivity.
        showElements();

        //обновляем всю вкладку счетов тоже
        if (getActivity() instanceof ZalbezoActivity) {
            //тэг вкладки счетов
            String tagAccount = ((ZalbezoActivity) getActivity()).getAccountFragmentTag();
            //получаем фрагмент с активити по тэгу
            AccountFragment accountFragment = (AccountFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tagAccount);
            // Null when the accounts tab has not been created under that tag; then only this list
            // reloads.
            if (accountFragment != null)
                accountFragment.updateElements();
        }
    }

    /**
     * Публичный метод для показа данных родительскому окну
     * <p/>
     * В зависимости от полученных данных в фильтре считываем данные
     */
    public void updateFiltrElements() {
        // Unlike updateElements, reloads only this list and leaves the accounts tab as it is.
        showElements();
    }


    /**
     * Показать закрытые транзакции
     *
     * @param isClosed
     */
    public void updateIsClosed(int isClosed) {
        // The value is stored unchecked and passed to every page query; updateElements then
        // restarts paging, so no pages loaded with the old value remain.
        this.mIsClosed = isClosed;
        updateElements();
    }

    /**
     * Loads one more page off the UI thread. onPreExecute runs on the UI thread: it shows the
     * spinner, claims runningLoadRows and fixes the position to request. doInBackground queries
     * with the fragment's current filter, search and group fields, and onPostExecute appends the
     * rows or marks the end.
     */
    class LoadRowsTask extends AsyncTask<Object, Void, Void> {
        /**
         * Position this task requests; copied to positionScrollListView only when the task
         * completes.
         */
        private int position;
        /**
         * Null when the query was skipped; empty when the query returned no further rows.
         */
        private List<DayTransaction> transactions;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadRowsTask = null;
            if (transactions != null) {
                // The position advances even for an empty page; endScrollList then blocks further
                // loads anyway.
                positionScrollListView = position;
                if (transactions.size() > 0) {
                    // Appends into the same list the current adapter was built on, so
                    // notifyDataSetChanged below shows the new rows. showElements
                    // replaces both the list and the adapter.
                    transactionsList.addAll(transactions);
                } else {
                    endScrollList = true;
                }
            }
            // Once the end is reached nothing was appended, so the adapter is not notified and
            // groups are not re-expanded.
            if (adapter != null && !endScrollList) {
                adapter.notifyDataSetChanged();
                for (int i = 0; i < adapter.getGroupCount(); i++)
                    lv.expandGroup(i);        // необходимо, чтоб группы были развернуты
            }
            // Cleared here on the UI thread, where the scroll listener reads it, so a new load can
            // start only after this page is in the list.
            runningLoadRows = false;
            if (spinnerLayout != null)
                spinnerLayout.findViewById(R.id.spinner).setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (spinnerLayout != null)
                spinnerLayout.findViewById(R.id.spinner).setVisibility(View.VISIBLE);
            runningLoadRows = true;
            // E.g. after showElements loads position 0, the first task asks for 1, the next for 2,
            // and so on.
            position = positionScrollListView + 1;
            // Recorded so showElements can cancel this task if the list is rebuilt mid-load, and
            // so onCancelled can tell whether it still owns the flag.
            loadRowsTask = this;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the flag so later scrolls can load again after a cancel, unless a newer
            // load owns it.
            if (loadRowsTask == this) {
                loadRowsTask = null;
                runningLoadRows = false;
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            // No query runs before an adapter exists or after the end was reached; transactions
            // then stays null and onPostExecute keeps the old position.
            if (adapter != null && !endScrollList) {
                transactions = account.selectListDayTransactions("Income", position, countRow, searchText, filter, groupId, budgetId, unplannedBudgetId, mIsClosed);
            }
            return null;
        }
    }

}
