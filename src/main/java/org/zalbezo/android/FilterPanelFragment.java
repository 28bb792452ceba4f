/*
 * Shows a dialog with five filter rows (period, accounts, groups, currency, clear all) and edits a
 * FilterTransactions kept in App: one for the round graph screen, another for any other host.
 * onCreateView takes or creates that shared filter, filling its choice arrays from accounts, the
 * flattened cost and income group trees and currencies, then marks active rows through
 * FilterAdapter. Tapping a row opens a dialog whose every change is written straight into the
 * filter; the row is then underlined, its clear button shown, and the filter handed to the host
 * through updateFilterActivity. Group picks cascade down the group tree, and the account and group
 * lists are reread before their dialogs, keeping earlier picks by id.
 */
package org.zalbezo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.zalbezo.android.account.Account;
import org.zalbezo.android.graphic.RoundGraphicActivity;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.group.GroupTree;

public class FilterPanelFragment extends DialogFragment implements
		AdapterView.OnItemClickListener {
	// 5001 - вкладка расходов, 5002 - вкладка доходов
	public int selectTab = 5001;
	/**
	 * Cost group hierarchy, filled by loadTrees; initFilter flattens it into the cost choice
	 * arrays and the groups dialog walks it to find the subgroups of a clicked group.
	 */
	private List<GroupTree> treeCosts;
	private List<GroupTree> treeIncome;
	/**
	 * Index of the chosen period spinner entry: 0 to 6 are preset periods applied at once, 7
	 * enables both date pickers and waits for the add button. It is reset to 7 when the period is
	 * cleared.
	 */
	private int selectPeriod = 7;
	/**
	 * Shared through App and changed in place, so the host and any later panel built from App see
	 * the same choices.
	 */
	private FilterTransactions filter;
	/**
	 * Clear-all row view, looked up lazily and cached by clearFilterButtonGone and
	 * clearFilterButtonVisible.
	 */
	private View clearAll;

	private static final String TAG = "FilterPanelFragment";

	/** The filter list button. */
	private ListView filterListButton;

	/** The filter field array. */
	private Filter[] filterFieldArray;

	/**
	 * Instantiates a new filter panel fragment.
	 */
	public FilterPanelFragment() {
		super();
	}

	/**
	 * The starting tab decides whether the groups row, its dialog and its clear button work on
	 * cost or income groups.
	 */
	public FilterPanelFragment(int selectTab) {
		super();
		this.selectTab = selectTab;
	}

	public FilterPanelFragment(FilterTransactions filter) {
		super();
		this.filter = filter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Sherlock);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.filter_panel, container, false);

		// Проверяем главная ли это Activity в котрой вызывается Fragment.
		if (getActivity() instanceof ZalbezoActivity) {
			((ZalbezoActivity) getActivity()).setFilterPanelFragmentTag(this
					.getId());
		}
		App app = ((App) getActivity().getApplicationContext());
		// Получаем иерархию групп расходов и доходов.
		// Both trees must be loaded before initFilter, which flattens them into the group choice
		// arrays and looks up descendants in them.
		loadTrees();

		//Проверяем кого вызвал Fragment
		if (getActivity() != null
				&& getActivity() instanceof RoundGraphicActivity) {
			if (app.getFilterGraphic() == null) {
				app.setFilterGraphic(new FilterTransactions());
				filter = app.getFilterGraphic();
				filter.setDateThisMonth();
				initFilter();
			} else {
				filter = app.getFilterGraphic();
			}
			((RoundGraphicActivity) getActivity()).updateGraphic(filter);
		} else {
			// Other hosts use App's general filter; initFilter runs only when that filter is
			// created, so a reused filter keeps its arrays and choices.
			if (app.getFilter() == null) {
				app.setFilter(new FilterTransactions());
				filter = app.getFilter();
				initFilter();
			} else {
				filter = app.getFilter();
			}
		}

		// Готовим список Filter
		boolean periodRun = false;
		// A row shows as active when its filter is set: period when either date flag is set,
		// accounts and currency when not set to all, groups only for the tab now shown.
		if (filter.filterDateStartSelect || filter.filterDateEndSelect) {
			periodRun = true;
		}
		boolean accountsRun = false;
		if (!filter.filterAccountsAll) {
			accountsRun = true;
		}
		boolean groupsRun = false;
		if ((!filter.filterGroupsIncomeAll && this.selectTab == 5002)
				|| (!filter.filterGroupsCostsAll && this.selectTab == 5001)) {
			groupsRun = true;
		}
		boolean currencyRun = false;
		if (!filter.filterCurrenciesAll) {
			currencyRun = true;
		}

		// This order fixes the positions that onItemClick, clearFilterAll, setSelectTab and
		// clearFilterButtonGone rely on: 0 period, 1 accounts, 2 groups, 3 currency, 4 clear all.
		filterFieldArray = new Filter[5];
		filterFieldArray[0] = new Filter(getResources().getString(
				R.string.period), getActivity().getResources().getDrawable(
				R.drawable.period), periodRun);
		filterFieldArray[1] = new Filter(getResources().getString(
				R.string.accounts), getActivity().getResources().getDrawable(
				R.drawable.filtr_account), accountsRun);
		filterFieldArray[2] = new Filter(getResources().getString(
				R.string.groups), getActivity().getResources().getDrawable(
				R.drawable.filtr_group), groupsRun);
		filterFieldArray[3] = new Filter(getResources().getString(
				R.string.currency), getActivity().getResources().getDrawable(
				R.drawable.filtr_currency), currencyRun);
		// Кнопка сброса видна, если активен любой фильтр (группы - на любой вкладке)
		boolean clearAllRun = false;
		if (periodRun || accountsRun || !filter.filterGroupsIncomeAll
				|| !filter.filterGroupsCostsAll || currencyRun) {
			clearAllRun = true;
		}
		filterFieldArray[4] = new Filter(getResources().getString(
				R.string.filter_clear_all), getActivity().getResources()
				.getDrawable(R.drawable.filtr_clear_all), clearAllRun);

		// Отображаем
		filterListButton = (ListView) v.findViewById(R.id.filter_list_button);

		FilterAdapter filtrAdapter = new FilterAdapter(getActivity(),
				R.layout.filter_list_item, filterFieldArray, filter, this);
		filterListButton.setAdapter(filtrAdapter);

		filterListButton.setOnItemClickListener(this);
		return v;
	}

	// Формируем список аккаунтов и групп, загружаем его загружаем
	// в filter. - т.е. заполняем массив выбора в Filter<>
	// При первом отображении экрана - выбраны все аккаунты и группы
	private void initFilter() {
		// Создаем связку список счетов - массив для алерта
		Account account = new Account(getActivity());
		// Names and ids are written at the same index, so position i in every account array refers
		// to one account; the selection array starts all unchecked.
		Cursor cursor = account.selectAll();
		filter.filterAccountsElements = new CharSequence[cursor.getCount()];
		filter.filterAccountsElementsId = new long[cursor.getCount()];
		filter.filterAccountsElementsSelections = new boolean[cursor.getCount()];

		int i = 0;
		while (cursor.moveToNext()) {
			filter.filterAccountsElements[i] = cursor.getString(cursor
					.getColumnIndex("name"));
			filter.filterAccountsElementsId[i] = cursor.getLong(cursor
					.getColumnIndex("_id"));
			i = i + 1;
		}
		// The cursor is removed from the activity's managed cursors before it is closed, then the
		// Account helper is closed as well.
		getActivity().stopManagingCursor(cursor);
		cursor.close();
		account.close();

		// Создаем связку список групп - массив для алерта
		Group group = new Group(getActivity());
		// getLinarTree turns each tree into a flat list of maps with name and _id entries; that
		// order becomes the dialog order and the index shared by the name, id and selection
		// arrays.
		List<HashMap<String, String>> costList = new ArrayList<HashMap<String, String>>();
		List<HashMap<String, String>> incomeList = new ArrayList<HashMap<String, String>>();
		group.getLinarTree(treeCosts, costList);
		group.getLinarTree(treeIncome, incomeList);

		filter.filterGroupsElementsCosts = new CharSequence[costList.size()];
		filter.filterGroupsElementsCostsId = new long[costList.size()];
		filter.filterGroupsElementsCostsSelections = new boolean[costList.size()];

		int j = 0;
		for (HashMap<String, String> m : costList) {
			filter.filterGroupsElementsCosts[j] = m.get("name");
			// Ids arrive as strings in the maps and are parsed back to long here.
			filter.filterGroupsElementsCostsId[j] = Long.valueOf(m.get("_id"));
			j = j + 1;
		}

		filter.filterGroupsElementsIncome = new CharSequence[incomeList.size()];
		filter.filterGroupsElementsIncomeId = new long[incomeList.size()];
		filter.filterGroupsElementsIncomeSelections = new boolean[incomeList
				.size()];

		int k = 0;
		for (HashMap<String, String> m : incomeList) {
			filter.filterGroupsElementsIncome[k] = m.get("name");
			filter.filterGroupsElementsIncomeId[k] = Long.valueOf(m.get("_id"));
			k = k + 1;
		}
		group.close();

		// Создаем связку cписок валют - массив для алерта
		Currency[] currencies = Currency.getArrayCurrency(getActivity());
		filter.filterCurrenciesElements = new CharSequence[currencies.length];
		filter.filterCurrenciesElementsSelections = new boolean[currencies.length];
		filter.filterCurrenciesElementsName = new String[currencies.length];
		for (int f = 0; f < filter.filterCurrenciesElementsSelections.length; f++) {
			filter.filterCurrenciesElementsSelections[f] = false;
		}

		int l = 0;
		for (Currency c : currencies) {
			filter.filterCurrenciesElements[l] = getText(c.getName());
			filter.filterCurrenciesElementsName[l] = c.getCode();
			l = l + 1;
		}

		filter.showFilterAccounts(getActivity());
		filter.showFilterGroupsCosts(getActivity());
		filter.showFilterCurrencys(getActivity());
	}

	/**
	 * Reads the accounts and groups again before their dialog opens, so that those added since
	 * the filter was made are listed; choices already made are kept by id.
	 */
	private void refreshChoices() {
		// The old ids and selections are held here because initFilter replaces every array in the
		// filter with fresh, unchecked ones.
		long[] accountsId = filter.filterAccountsElementsId;
		boolean[] accounts = filter.filterAccountsElementsSelections;
		long[] costsId = filter.filterGroupsElementsCostsId;
		boolean[] costs = filter.filterGroupsElementsCostsSelections;
		long[] incomeId = filter.filterGroupsElementsIncomeId;
		boolean[] income = filter.filterGroupsElementsIncomeSelections;
		boolean[] currencies = filter.filterCurrenciesElementsSelections;
		// Trees are reloaded before initFilter because initFilter flattens them into the group
		// arrays.
		loadTrees();
		initFilter();
		// Old choices carry over by id: an account or group that is gone loses its choice, a new
		// one starts unchecked.
		keepChoices(accountsId, accounts, filter.filterAccountsElementsId, filter.filterAccountsElementsSelections);
		keepChoices(costsId, costs, filter.filterGroupsElementsCostsId, filter.filterGroupsElementsCostsSelections);
		keepChoices(incomeId, income, filter.filterGroupsElementsIncomeId, filter.filterGroupsElementsIncomeSelections);
		// Currency choices are put back as the old array, matched by position rather than id; this
		// is skipped when there was no old array.
		if (currencies != null) {
			filter.filterCurrenciesElementsSelections = currencies;
		}
	}

	/**
	 * Reads both group hierarchies again through a Group helper that is closed right after.
	 */
	private void loadTrees() {
		Group group = new Group(getActivity());
		treeCosts = group.getTree(null, "Costs", 0);
		treeIncome = group.getTree(null, "Income", 0);
		group.close();
	}

	/**
	 * For each old id, copies its old selection onto every new entry with the same id. Example:
	 * oldId {3, 5}, old {true, false}, id {5, 7, 3} gives selections {false, false, true}. A null
	 * oldId copies nothing; an old id missing from id is dropped.
	 */
	private static void keepChoices(long[] oldId, boolean[] old, long[] id, boolean[] selections) {
		for (int i = 0; oldId != null && i < oldId.length; i++) {
			for (int j = 0; j < id.length; j++) {
				if (id[j] == oldId[i]) {
					selections[j] = old[i];
				}
			}
		}
	}

	// Метод для предоставления текстового представления Подчеркнутого текста
	// (для установки и снятия фильтрации выбор период)
	private void selectedFilter(View v, int i) {
		// Marks row i as active by underlining its name and showing its clear button. That button
		// calls the clear method for the same row with inFilter true, so the host is told at once.
		// A view without a name field is left unchanged.
		TextView tv = (TextView) v.findViewById(R.id.filtr_name);
		ImageButton b = (ImageButton) v
				.findViewById(R.id.filtr_clear_botton);
		if (tv != null) {
			tv.setText(Html.fromHtml("<u>" + filterFieldArray[i].getName()
					+ "</u>"));
			b.setVisibility(View.VISIBLE);
			final View fView = v;
			final int fI = i; 
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					switch (fI) {
					case 0:
						clearFilterPeriod(fView, fI, true);
						break;
					case 1:
						clearFilterAccounts(fView, fI, true);
						break;
					// selectTab is read when the button is pressed, so it clears the groups of the
					// tab shown then, not the one shown when the listener was set.
					case 2:
						if (selectTab == 5001) {
							clearFilterGroupsCosts(fView, fI, true);
						} else if (selectTab == 5002) {
							clearFilterGroupsIncome(fView, fI, true);
						}
						break;
					case 3:
						clearFilterCurrency(fView, fI, true);
						break;
					default:
						break;
					}
				}
			});
		}
	}
	
	// Метод для снятия подчеркивания текста фильтра и скрытия кнопки сброса
	public void clearFilter(View v, int i) {
		// Undoes selectedFilter's marking for row i: plain name, and the clear button removed from
		// the layout.
		TextView tv = (TextView) v.findViewById(R.id.filtr_name);
		ImageButton b = (ImageButton) v
				.findViewById(R.id.filtr_clear_botton);
		if (tv != null) {
			tv.setText(filterFieldArray[i].getName());
			b.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only with inFilter true is the host told; clearFilterAll passes false so it can report once
	 * at the end.
	 */
	public void clearFilterPeriod(View v, int i, boolean inFilter) {
		filter.clearDate();
		selectPeriod = 7;
		// Clear-all is hidden only when nothing else is left: accounts and both tabs' groups back
		// to all and no date flag set. On the graph screen currency is left out of this test,
		// because clearFilterCurrency changes nothing there.
		if (filter.filterAccountsAll
				&& (getActivity() instanceof RoundGraphicActivity || filter.filterCurrenciesAll)
				&& filter.filterGroupsCostsAll && filter.filterGroupsIncomeAll
				&& !filter.filterDateEndSelect && !filter.filterDateStartSelect) {
			clearFilterButtonGone();
		}
		clearFilter(v, i);
		if (inFilter) {
			updateFilterActivity();
		}
	}

	public void clearFilterAccounts(View v, int i, boolean inFilter) {
		for (int f = 0; f < filter.filterAccountsElementsSelections.length; f++) {
			filter.filterAccountsElementsSelections[f] = false;
		}
		filter.filterAccountsAll = true;
		
		// Same test as in clearFilterPeriod; accounts were just set to all, so the other filters
		// decide.
		if (filter.filterAccountsAll
				&& (getActivity() instanceof RoundGraphicActivity || filter.filterCurrenciesAll)
				&& filter.filterGroupsCostsAll && filter.filterGroupsIncomeAll
				&& !filter.filterDateEndSelect && !filter.filterDateStartSelect) {
			clearFilterButtonGone();
		}
		clearFilter(v, i);
		filter.showFilterAccounts(getActivity());
		if (inFilter)
			updateFilterActivity();

	}

	/**
	 * On the graph screen the currency comes from a single-pick list, and this method leaves it as
	 * it is.
	 */
	public void clearFilterCurrency(View v, int i, boolean inFilter) {
		// Work only with ZalbezoActivity
		if (!(getActivity() instanceof RoundGraphicActivity)) {
			for (int f = 0; f < filter.filterCurrenciesElementsSelections.length; f++) {
				filter.filterCurrenciesElementsSelections[f] = false;
			}
			filter.filterCurrenciesAll = true;
			
			if (filter.filterAccountsAll && filter.filterCurrenciesAll
					&& filter.filterGroupsCostsAll
					&& filter.filterGroupsIncomeAll && !filter.filterDateEndSelect
					&& !filter.filterDateStartSelect) {
				clearFilterButtonGone();
			}
			clearFilter(v, i);
			filter.showFilterCurrencys(getActivity());
			if (inFilter)
				updateFilterActivity();
		}

	}

	/**
	 * Clears only the income groups; cost group picks stay, and while they are active the
	 * clear-all row stays shown.
	 */
	public void clearFilterGroupsIncome(View v, int i, boolean inFilter) {
		for (int f = 0; f < filter.filterGroupsElementsIncomeSelections.length; f++) {
			filter.filterGroupsElementsIncomeSelections[f] = false;
		}
		filter.filterGroupsIncomeAll = true;
		
		if (filter.filterAccountsAll
				&& (getActivity() instanceof RoundGraphicActivity || filter.filterCurrenciesAll)
				&& filter.filterGroupsCostsAll
				&& filter.filterGroupsIncomeAll && !filter.filterDateEndSelect
				&& !filter.filterDateStartSelect) {
			clearFilterButtonGone();
		}
		clearFilter(v, i);
		filter.showFilterGroupsIncome(getActivity());
		if (inFilter)
			updateFilterActivity();
	}

	/**
	 * Clears only the cost groups; income group picks stay and still keep the clear-all row
	 * visible.
	 */
	public void clearFilterGroupsCosts(View v, int i, boolean inFilter) {
		for (int f = 0; f < filter.filterGroupsElementsCostsSelections.length; f++) {
			filter.filterGroupsElementsCostsSelections[f] = false;
		}
		filter.filterGroupsCostsAll = true;
		if (filter.filterAccountsAll
				&& (getActivity() instanceof RoundGraphicActivity || filter.filterCurrenciesAll)
				&& filter.filterGroupsCostsAll
				&& filter.filterGroupsIncomeAll && !filter.filterDateEndSelect
				&& !filter.filterDateStartSelect) {
			clearFilterButtonGone();
		}
		clearFilter(v, i);
		filter.showFilterGroupsCosts(getActivity());
		if (inFilter)
			updateFilterActivity();
	}
	
	/**
	 * getChildAt counts only rows now laid out in the list, so before layout it returns null and
	 * nothing is hidden; once found, the row view is kept in clearAll.
	 */
	private void clearFilterButtonGone() {
		if (clearAll == null)
			clearAll = filterListButton.getChildAt(filterFieldArray.length - 1);
		if (clearAll != null) {
			clearAll.setVisibility(View.GONE);
		}
	}

	/**
	 * Counterpart of clearFilterButtonGone, called whenever a dialog sets a choice.
	 */
	private void clearFilterButtonVisible() {
		if (clearAll == null)
			clearAll = filterListButton.getChildAt(filterFieldArray.length - 1);
		if (clearAll != null) {
			clearAll.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Clear filter all (Cancel all filters)
	 * 
	 * @param i
	 */
	private void clearFilterAll(View v, int i) {
		// Each clear gets inFilter false so the host is updated once, below. Row 2 goes to both
		// group clears, since that one row shows whichever tab is current.
		clearFilterPeriod(filterListButton.getChildAt(0), 0, false);
		clearFilterAccounts(filterListButton.getChildAt(1), 1, false);
		clearFilterGroupsCosts(filterListButton.getChildAt(2), 2, false);
		clearFilterGroupsIncome(filterListButton.getChildAt(2), 2, false);
		clearFilterCurrency(filterListButton.getChildAt(3), 3, false);
		updateFilterActivity();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions follow the order of filterFieldArray set up in onCreateView.
		switch (position) {
		case 0:
			filterChoosePeriod(view, position);
			break;
		case 1:
			filterChooseAccounts(view, position);
			break;
		case 2:
			filterChooseGroups(view, position);
			break;
		case 3:
			filterChooseCurrency(view, position);
			break;
		case 4:
			clearFilterAll(view, position);
			break;
		default:
			break;
		}
	}

	/**
	 * Filter choose period.
	 * 
	 * @param v
	 *            the v
	 */
	private void filterChoosePeriod(final View v, final int pos) {
		// A plain Dialog, not an AlertDialog, so it can hold a spinner and two date pickers; the
		// pickers start disabled and are enabled only for the custom entry.
		final Dialog dlg = new Dialog(getActivity());
		dlg.setContentView(R.layout.filter_period_dialog);
		dlg.setTitle(R.string.period);

		Button addPeriodBtn = (Button) dlg
				.findViewById(R.id.filter_add_period_btn);
		final Spinner filterPeriodList = (Spinner) dlg
				.findViewById(R.id.filter_period_list);
		final DatePicker filtr_start_period = (DatePicker) dlg
				.findViewById(R.id.filter_start_period);
		final DatePicker filtr_end_period = (DatePicker) dlg
				.findViewById(R.id.filter_end_period);

		filtr_start_period.setEnabled(false);
		filtr_end_period.setEnabled(false);

		// The start picker shows filter.dateEnd and the end picker filter.dateStart. The add
		// button writes them back the same crossed way, so in this filter dateEnd holds the first
		// day and dateStart the last.
		Calendar dateStart = Calendar.getInstance();
		dateStart.setTime(filter.dateEnd);
		Calendar dateEnd = Calendar.getInstance();
		dateEnd.setTime(filter.dateStart);

		filtr_start_period.updateDate(dateStart.get(Calendar.YEAR),
				dateStart.get(Calendar.MONTH), dateStart
						.get(Calendar.DAY_OF_MONTH));
		filtr_end_period.updateDate(dateEnd.get(Calendar.YEAR), dateEnd
				.get(Calendar.MONTH), dateEnd.get(Calendar.DAY_OF_MONTH));
		
		CharSequence[] filterPeriod = getActivity()
				.getResources()
				.getTextArray(
						org.zalbezo.android.R.array.filter_date_select);
		ArrayAdapter<CharSequence> aPeriod = new ArrayAdapter<CharSequence>(
				getActivity(),
				R.layout.sherlock_spinner_dropdown_item,
				android.R.id.text1, filterPeriod);
		filterPeriodList.setAdapter(aPeriod);
		// Index 0 is already the spinner default, so only other choices need setting.
		if (selectPeriod > 0)
			filterPeriodList.setSelection(selectPeriod);

		filterPeriodList
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// The pick is stored so that reopening the dialog shows it again.
						selectPeriod = arg2;
						switch (arg2) {
						case 0:
							filter.setDateToday();
							filtr_start_period.setEnabled(false);
							filtr_end_period.setEnabled(false);
							break;
						case 1:
							filter.setDateYesterday();
							filtr_start_period.setEnabled(false);
							filtr_end_period.setEnabled(false);
							break;
						case 2:
							filter.setDateThisWeek();
							filtr_start_period.setEnabled(false);
							filtr_end_period.setEnabled(false);
							break;
						case 3:
							filter.setDatePreviousWeek();
							filtr_start_period.setEnabled(false);
							filtr_end_period.setEnabled(false);
							break;
						case 4:
							filter.setDateThisMonth();
							filtr_start_period.setEnabled(false);
							filtr_end_period.setEnabled(false);
							break;
						case 5:
							filter.setDatePreviousMonth();
							filtr_start_period.setEnabled(false);
							filtr_end_period.setEnabled(false);
							break;
						case 6:
							filter.setDateYear();
							filtr_start_period.setEnabled(false);
							filtr_end_period.setEnabled(false);
							break;
						case 7:
							filtr_start_period.setEnabled(true);
							filtr_end_period.setEnabled(true);
							break;
						default:
							break;
						}
						// Presets take effect at once: pickers are refreshed from the new dates,
						// the row is marked and the host updated. The custom entry waits for the
						// add button.
						if (arg2 < 7) {
							// заполняем поля DatePicker даты filter.dateStart и
							// filter.dateEnd
							Calendar dateStart = Calendar.getInstance();
							dateStart.setTime(filter.dateEnd);
							Calendar dateEnd = Calendar.getInstance();
							dateEnd.setTime(filter.dateStart);

							filtr_start_period.updateDate(dateStart
									.get(Calendar.YEAR), dateStart
									.get(Calendar.MONTH), dateStart
									.get(Calendar.DAY_OF_MONTH));
							filtr_end_period.updateDate(dateEnd
									.get(Calendar.YEAR), dateEnd
									.get(Calendar.MONTH), dateEnd
									.get(Calendar.DAY_OF_MONTH));

							clearFilterButtonVisible();
							selectedFilter(v, pos);
							updateFilterActivity();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		addPeriodBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				// Pickers are applied only for the custom entry; a preset is already applied, so
				// the button then only closes the dialog.
				if (selectPeriod == 7) {
					// Example: start picker 1 March and end picker 31 March give dateEnd 1 March
					// 00:00:00 and dateStart 31 March 23:59:59, so the whole last day is included.
					Calendar dateEnd = Calendar.getInstance();
					dateEnd.set(Calendar.YEAR, filtr_start_period.getYear());
					dateEnd.set(Calendar.MONTH, filtr_start_period.getMonth());
					dateEnd.set(Calendar.DATE, filtr_start_period
							.getDayOfMonth());
					dateEnd.set(Calendar.HOUR_OF_DAY, 0);
					dateEnd.set(Calendar.MINUTE, 0);
					dateEnd.set(Calendar.SECOND, 0);
					filter.dateEnd = dateEnd.getTime();

					Calendar dateStart = Calendar.getInstance();
					dateStart.set(Calendar.YEAR, filtr_end_period.getYear());
					dateStart.set(Calendar.MONTH, filtr_end_period.getMonth());
					dateStart
							.set(Calendar.DATE, filtr_end_period.getDayOfMonth());
					dateStart.set(Calendar.HOUR_OF_DAY, 23);
					dateStart.set(Calendar.MINUTE, 59);
					dateStart.set(Calendar.SECOND, 59);
					filter.dateStart = dateStart.getTime();
					
					clearFilterButtonVisible();
					selectedFilter(v, pos);

					// Both date flags are set; onCreateView reads them to mark the period row as
					// active.
					filter.filterDateStartSelect = true;
					filter.filterDateEndSelect = true;
					
					updateFilterActivity();
				}
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Filter choose groups.
	 * 
	 * @param v
	 *            the v
	 */
	private void filterChooseGroups(final View v, final int pos) {
		// Lists are reread first so groups added since the filter was built appear, with earlier
		// picks kept by id.
		refreshChoices();
		if (selectTab == 5001) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.groups_costs)
					.setMultiChoiceItems(filter.filterGroupsElementsCosts,
							filter.filterGroupsElementsCostsSelections,
							new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									// searchTreeId returns the clicked group's id followed by all
									// its descendants, comma separated, so checking or unchecking
									// a group does the same to every subgroup, in the filter and
									// in the open list. Example: for tree 1 > (2 > 4, 3), clicking
									// 1 gives "1, 2, 4, 3".
									String[] l = searchTreeId(
											filter.filterGroupsElementsCostsId[which],
											treeCosts).split(",");
									for (String s : l) {
										try {
											// trim drops the space after each comma; an empty
											// result, when the id is not in the tree, fails to
											// parse and the catch skips it.
											long idUp = Long.parseLong(s.trim());
											for (int i = 0; i < filter.filterGroupsElementsCostsId.length; i++) {
												if (filter.filterGroupsElementsCostsId[i] == idUp) {
													filter.filterGroupsElementsCostsSelections[i] = isChecked;
													((AlertDialog) dialog)
															.getListView()
															.setItemChecked(i,
																	isChecked);
												}
											}
										} catch (Exception e) {
										}
									}
									clearFilterButtonVisible();
									selectedFilter(v, pos);

									// Any click, checking or unchecking, sets the all-flag to
									// false; only the clear methods set it back.
									filter.filterGroupsCostsAll = false;
									filter
											.showFilterGroupsCosts(getActivity());
									updateFilterActivity();
								}
							})
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								// OK only closes the dialog, as every change was applied on click.
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create().show();
		} else if (selectTab == 5002) {
			// Income tab: the same cascade over the income tree and arrays.
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.groups_income)
					.setMultiChoiceItems(filter.filterGroupsElementsIncome,
							filter.filterGroupsElementsIncomeSelections,
							new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									String[] l = searchTreeId(
											filter.filterGroupsElementsIncomeId[which],
											treeIncome).split(",");
									for (String s : l) {
										try {
											long idUp = Long.parseLong(s.trim());
											for (int i = 0; i < filter.filterGroupsElementsIncomeId.length; i++) {
												if (filter.filterGroupsElementsIncomeId[i] == idUp) {
													filter.filterGroupsElementsIncomeSelections[i] = isChecked;
													((AlertDialog) dialog)
															.getListView()
															.setItemChecked(i,
																	isChecked);
												}
											}
										} catch (Exception e) {
										}
									}
									clearFilterButtonVisible();
									selectedFilter(v, pos);

									filter.filterGroupsIncomeAll = false;
									filter
											.showFilterGroupsIncome(getActivity());
									updateFilterActivity();
								}
							})
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create().show();
		}
	}

	/**
	 * Search tree id.
	 * 
	 * @param id
	 *            the id
	 * @param tree
	 *            the tree
	 * @return the string
	 */
	private String searchTreeId(Long id, List<GroupTree> tree) {
		// Walks the whole tree depth first. At the node whose id equals id, it adds that id and
		// then all descendant ids from the other overload. Children of every node are searched
		// too, so a match at any depth is found; no match gives an empty string.
		String result = "";
		for (GroupTree t : tree) {
			if (t.get_id().equals(id)) {
				result = result + t.get_id().toString()
						+ searchTreeId(t.getChildren());
			}
			result = result + searchTreeId(id, t.getChildren());
		}
		return result;
	}

	/**
	 * Search tree id.
	 * 
	 * @param tree
	 *            the tree
	 * @return the string
	 */
	private String searchTreeId(List<GroupTree> tree) {
		// Adds ", " and each id in depth-first preorder, so a non-empty list always yields a
		// string starting with a comma: children 2 (with child 4) and 3 give ", 2, 4, 3".
		String idChildren = "";
		for (GroupTree t : tree) {
			idChildren = idChildren + ", " + t.get_id().toString()
					+ searchTreeId(t.getChildren());
		}
		return idChildren;
	}

	/**
	 * Filter choose currency.
	 * 
	 * @param view
	 *            the view
	 * @param pos
	 *            the pos
	 */
	private void filterChooseCurrency(final View view, final int pos) {
		// On the graph screen a plain item list allows one currency: all selections are cleared
		// and only the tapped index set. The row is not marked here, and any exception is dropped.
		if (getActivity() instanceof RoundGraphicActivity) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.currency)
					.setItems(Currency.getArray(getActivity()),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									try {
										for (int f = 0; f < filter.filterCurrenciesElementsSelections.length; f++) {
											filter.filterCurrenciesElementsSelections[f] = false;
										}
										filter.filterCurrenciesElementsSelections[item] = true;
										filter
												.showFilterCurrencys(getActivity());
										filter.filterCurrenciesAll = false;

										updateFilterActivity();
									} catch (Exception e) {

									}
								}
							}).create().show();
		} else {
			// Other hosts allow several currencies; each click updates the filter and the host at
			// once.
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.currency)
					.setMultiChoiceItems(filter.filterCurrenciesElements,
							filter.filterCurrenciesElementsSelections,
							new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									filter.filterCurrenciesElementsSelections[which] = isChecked;
									clearFilterButtonVisible();
									selectedFilter(view, pos);

									filter.filterCurrenciesAll = false;
									filter
											.showFilterCurrencys(getActivity());
									updateFilterActivity();
								}
							})
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

								}
							}).create().show();
		}
	}

	/**
	 * Filter choose accounts.
	 * 
	 * @param view
	 *            the view
	 * @param pos
	 *            the pos
	 */
	private void filterChooseAccounts(final View view, final int pos) {
		// Accounts are reread so new ones appear, with earlier picks kept by id.
		refreshChoices();
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.accounts)
				.setMultiChoiceItems(filter.filterAccountsElements,
						filter.filterAccountsElementsSelections,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								filter.filterAccountsElementsSelections[which] = isChecked;
								clearFilterButtonVisible();
								selectedFilter(view, pos);

								// As in the groups dialog, any click clears the all-flag, even one
								// that unchecks the last account.
								filter.filterAccountsAll = false;
								filter.showFilterAccounts(getActivity());
								updateFilterActivity();
							}
						})
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create().show();

	}

	/**
	 * Needs onCreateView to have run, since filterListButton is used without a check. Redraws only
	 * the groups row to show the group filter of the new tab; if that row is not laid out, only
	 * the field changes.
	 */
	public void setSelectTab(int newSelectTab) {
		this.selectTab = newSelectTab;

		View updateGroup = filterListButton.getChildAt(2);
		if (updateGroup != null) {
			TextView tv = (TextView) updateGroup.findViewById(R.id.filtr_name);
			ImageButton b = (ImageButton) updateGroup
					.findViewById(R.id.filtr_clear_botton);
			if (tv != null) {
				// A tab other than 5001 or 5002 matches neither branch and the row is left as it
				// is.
				if ((selectTab == 5001 && !filter.filterGroupsCostsAll)
						|| (selectTab == 5002 && !filter.filterGroupsIncomeAll)) {
					tv.setText(Html.fromHtml("<u>" + filterFieldArray[2].getName()
							+ "</u>"));
					b.setVisibility(View.VISIBLE);
				
				} else if ((selectTab == 5001 && filter.filterGroupsCostsAll)
						|| (selectTab == 5002 && filter.filterGroupsIncomeAll)) {
					tv.setText(filterFieldArray[2].getName());
					b.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Update filter activity.
	 */
	private void updateFilterActivity() {
		// Sends the filter to whichever host holds the fragment: updateFilter on the main screen,
		// updateGraphic on the graph screen. Any other host, or none, is not told.
		if (getActivity() instanceof ZalbezoActivity) {
			((ZalbezoActivity) getActivity()).updateFilter(filter);
		}
		if (getActivity() != null
				&& getActivity() instanceof RoundGraphicActivity) {
			((RoundGraphicActivity) getActivity()).updateGraphic(filter);
		}
	}
}
