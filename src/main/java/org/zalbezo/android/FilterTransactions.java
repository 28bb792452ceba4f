package org.zalbezo.android;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Filter of the transaction lists: period, accounts, costs/income groups and currencies.
 * A new object filters nothing. The choice arrays are filled by FilterPanelFragment; a dimension
 * whose ...All flag is true is not filtered and its arrays are not read (they may be null).
 *
 * The period is stored crossed: dateEnd is the lower bound (00:00:00 of the first day) and
 * dateStart the upper bound (23:59:59 of the last day). The queries bind getDateEndTextSql() to
 * "t.date >= ?" and getDateStartTextSql() to "t.date <= ?". While no period is chosen (both
 * select flags false) these two cover all dates.
 */
public class FilterTransactions {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_MIN = "0000-01-01 00:00:00";
    private static final String DATE_MAX = "9999-12-31 23:59:59";

    public boolean filterDateStartSelect = false;
    public boolean filterDateEndSelect = false;
    // Upper bound of the period.
    public Date dateStart;
    // Lower bound of the period.
    public Date dateEnd;

    public boolean filterAccountsAll = true;
    public CharSequence[] filterAccountsElements;
    public long[] filterAccountsElementsId;
    public boolean[] filterAccountsElementsSelections;

    public boolean filterGroupsCostsAll = true;
    public CharSequence[] filterGroupsElementsCosts;
    public long[] filterGroupsElementsCostsId;
    public boolean[] filterGroupsElementsCostsSelections;

    public boolean filterGroupsIncomeAll = true;
    public CharSequence[] filterGroupsElementsIncome;
    public long[] filterGroupsElementsIncomeId;
    public boolean[] filterGroupsElementsIncomeSelections;

    public boolean filterCurrenciesAll = true;
    public CharSequence[] filterCurrenciesElements;
    // Currency codes.
    public String[] filterCurrenciesElementsName;
    public boolean[] filterCurrenciesElementsSelections;

    public FilterTransactions() {
        clearDate();
    }

    /**
     * No period: all dates. The dates are set to today so a period dialog starts there.
     */
    public void clearDate() {
        Calendar c = Calendar.getInstance();
        setPeriod(c, c);
        filterDateStartSelect = false;
        filterDateEndSelect = false;
    }

    public void setDateToday() {
        Calendar c = Calendar.getInstance();
        setPeriodSelect(c, c);
    }

    public void setDateYesterday() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        setPeriodSelect(c, c);
    }

    public void setDateThisWeek() {
        Calendar first = firstDayOfWeek();
        Calendar last = (Calendar) first.clone();
        last.add(Calendar.DAY_OF_MONTH, 6);
        setPeriodSelect(first, last);
    }

    public void setDatePreviousWeek() {
        Calendar first = firstDayOfWeek();
        first.add(Calendar.DAY_OF_MONTH, -7);
        Calendar last = (Calendar) first.clone();
        last.add(Calendar.DAY_OF_MONTH, 6);
        setPeriodSelect(first, last);
    }

    public void setDateThisMonth() {
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = (Calendar) first.clone();
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        setPeriodSelect(first, last);
    }

    public void setDatePreviousMonth() {
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.add(Calendar.MONTH, -1);
        Calendar last = (Calendar) first.clone();
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        setPeriodSelect(first, last);
    }

    /**
     * The current year, 1 January to 31 December.
     */
    public void setDateYear() {
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_YEAR, 1);
        Calendar last = (Calendar) first.clone();
        last.set(Calendar.DAY_OF_YEAR, last.getActualMaximum(Calendar.DAY_OF_YEAR));
        setPeriodSelect(first, last);
    }

    /**
     * Upper bound of the period as database text.
     */
    public String getDateStartTextSql() {
        if (!filterDateStartSelect || dateStart == null) {
            return DATE_MAX;
        }
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(dateStart);
    }

    /**
     * Lower bound of the period as database text.
     */
    public String getDateEndTextSql() {
        if (!filterDateEndSelect || dateEnd == null) {
            return DATE_MIN;
        }
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(dateEnd);
    }

    /**
     * Ids of the selected accounts for "IN (...)", e.g. "3, 7".
     */
    public String getAccountsListSql() {
        return idList(filterAccountsElementsId, filterAccountsElementsSelections);
    }

    public String getGroupsListSqlCosts() {
        return idList(filterGroupsElementsCostsId, filterGroupsElementsCostsSelections);
    }

    public String getGroupsListSqlIncome() {
        return idList(filterGroupsElementsIncomeId, filterGroupsElementsIncomeSelections);
    }

    /**
     * Quoted codes of the selected currencies for "IN (...)", e.g. "'RUR', 'USD'".
     */
    public String getCurrencysListSql() {
        StringBuilder sb = new StringBuilder();
        if (filterCurrenciesElementsName == null || filterCurrenciesElementsSelections == null) {
            return "";
        }
        for (int i = 0; i < filterCurrenciesElementsName.length && i < filterCurrenciesElementsSelections.length; i++) {
            if (filterCurrenciesElementsSelections[i] && filterCurrenciesElementsName[i] != null) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("'").append(filterCurrenciesElementsName[i].replace("'", "''")).append("'");
            }
        }
        return sb.toString();
    }

    /**
     * Names of the selected accounts, comma separated; empty when all accounts are shown.
     */
    public String showFilterAccounts(Context context) {
        return filterAccountsAll ? "" : nameList(filterAccountsElements, filterAccountsElementsSelections);
    }

    public String showFilterGroupsCosts(Context context) {
        return filterGroupsCostsAll ? "" : nameList(filterGroupsElementsCosts, filterGroupsElementsCostsSelections);
    }

    public String showFilterGroupsIncome(Context context) {
        return filterGroupsIncomeAll ? "" : nameList(filterGroupsElementsIncome, filterGroupsElementsIncomeSelections);
    }

    public String showFilterCurrencys(Context context) {
        return filterCurrenciesAll ? "" : nameList(filterCurrenciesElements, filterCurrenciesElementsSelections);
    }

    private void setPeriodSelect(Calendar first, Calendar last) {
        setPeriod(first, last);
        filterDateStartSelect = true;
        filterDateEndSelect = true;
    }

    /**
     * From the start of the first day (into dateEnd) to the end of the last day (into dateStart).
     */
    private void setPeriod(Calendar first, Calendar last) {
        Calendar from = (Calendar) first.clone();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        dateEnd = from.getTime();

        Calendar to = (Calendar) last.clone();
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        to.set(Calendar.MILLISECOND, 0);
        dateStart = to.getTime();
    }

    private static Calendar firstDayOfWeek() {
        Calendar c = Calendar.getInstance();
        int diff = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
        c.add(Calendar.DAY_OF_MONTH, -diff);
        return c;
    }

    private static String idList(long[] ids, boolean[] selections) {
        StringBuilder sb = new StringBuilder();
        if (ids == null || selections == null) {
            return "";
        }
        for (int i = 0; i < ids.length && i < selections.length; i++) {
            if (selections[i]) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(ids[i]);
            }
        }
        return sb.toString();
    }

    private static String nameList(CharSequence[] names, boolean[] selections) {
        StringBuilder sb = new StringBuilder();
        if (names == null || selections == null) {
            return "";
        }
        for (int i = 0; i < names.length && i < selections.length; i++) {
            if (selections[i]) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(names[i]);
            }
        }
        return sb.toString();
    }
}
