/*
 * Checks the day lists of the costs and income tabs at the database level, setting
 * FilterTransactions fields directly instead of through the screens. Each test seeds rows through
 * Costs, Income and Account with new public ids, then reads Account.selectListDayTransactions.
 * names flattens the result into transaction names, day by day, without the day-total rows.
 * FreshDb gives each test an empty database, and setUp adds the Cash and Card accounts that all
 * tests use. day builds dates relative to now; date builds fixed dates. Both use the default time
 * zone.
 */
package org.zalbezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zalbezo.android.Screens.pid;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.costs.DayTransaction;
import org.zalbezo.android.costs.Transaction;
import org.zalbezo.android.costs.TypeTransaction;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;

/**
 * The day lists of the costs and income tabs (Account.selectListDayTransactions, as CostsFragment
 * and IncomeFragment call it) under a FilterTransactions set the way FilterPanelFragment sets it.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTransactionsSqlTest {

    @Rule
    public final FreshDb db = new FreshDb();

    private App app;
    private Account account;
    private Costs costs;
    private Income income;
    private Group group;
    private long cash, card;

    @Before
    public void setUp() {
        app = db.app();
        account = new Account(app);
        costs = new Costs(app);
        income = new Income(app);
        group = new Group(app);
        // pid gives every row a new random upper-case UUID as its public id.
        cash = account.add("Cash", "", "RUR", false, "", "", false, "EMPTY", pid());
        card = account.add("Card", "", "RUR", false, "", "", false, "EMPTY", pid());
    }

    @Test
    public void dayListShowsDaysNewestFirstWithTheirTotals() {
        // Old differs from Cash and Card only in the seventh argument. Its cost "Hidden" is
        // expected to be missing from both lists.
        long old = account.add("Old", "", "RUR", false, "", "", true, "EMPTY", pid());
        spend("Bread", cash, -1, Currency.RUR, "10", day(-1, 9));
        spend("Milk", card, -1, Currency.RUR, "5", day(-1, 10));
        spend("Taxi", cash, -1, Currency.RUR, "7", day(0, 12));
        spend("Hidden", old, -1, Currency.RUR, "3", day(0, 12));
        // A transfer of 100 between Card and Cash, dated yesterday at 11:00.
        account.addTransfer("ATM", "", card, cash, Currency.RUR, new BigDecimal("100"), day(-1, 11), pid());
        income.add("Salary", "", cash, Currency.RUR, new BigDecimal("900"), day(0, 8), -1, -1L, -1L, pid());

        List<DayTransaction> days = account.selectListDayTransactions("Costs", 0, 10, "", new FilterTransactions(), null, -1L, -1L, 0);
        // Only two days have entries, today and yesterday, and they come newest first.
        assertEquals(2, days.size());
        // Hidden is left out, and Salary belongs to the income list, so today shows only Taxi.
        assertEquals(Arrays.asList("Taxi"), names(days.subList(0, 1)));
        List<Transaction> yesterday = days.get(1).getTransactions();
        // Yesterday is ordered newest first: ATM at 11:00, Milk at 10:00, Bread at 9:00.
        assertEquals(Arrays.asList("ATM", "Milk", "Bread"), names(days.subList(1, 2)));
        assertEquals(TypeTransaction.TRANSFER, yesterday.get(0).getTypeTransaction());
        // The transfer is listed but left out of the day's total.
        Transaction total = yesterday.get(3);
        // The fourth row, after the three named ones, is the day's total.
        assertEquals(TypeTransaction.TOTAL_DAY, total.getTypeTransaction());
        // Bread 10 plus Milk 5 makes 15. The 100 of the transfer is not added.
        assertEquals(15, total.getTotalDay().get(Currency.RUR).doubleValue(), 0.001);

        // The transfer appears in the income list too, after today's Salary.
        assertEquals(Arrays.asList("Salary", "ATM"), names(account.selectListDayTransactions("Income", 0, 10, "", new FilterTransactions(), null, -1L, -1L, 0)));
    }

    @Test
    public void periodPresetsKeepOnlyTheirDays() {
        Calendar monthStart = Calendar.getInstance();
        monthStart.set(Calendar.DAY_OF_MONTH, 1);
        // The day before the 1st keeps the current time of day and is always the last day of the
        // previous month.
        Calendar lastOfPreviousMonth = at(monthStart, -1);
        spend("today", cash, -1, Currency.RUR, "1", day(0, 12));
        spend("yesterday", cash, -1, Currency.RUR, "1", day(-1, 12));
        spend("weekAgo", cash, -1, Currency.RUR, "1", day(-7, 12));
        spend("previousMonth", cash, -1, Currency.RUR, "1", lastOfPreviousMonth.getTime());
        // 400 days back always falls in an earlier calendar year.
        spend("longAgo", cash, -1, Currency.RUR, "1", day(-400, 12));

        FilterTransactions filter = new FilterTransactions();
        filter.setDateToday();
        assertEquals(Arrays.asList("today"), costs(filter));
        filter.setDateYesterday();
        // Only contains is checked because some days can fall into more than one preset. For
        // example, on the 1st of a month, yesterday is also previousMonth.
        assertTrue(costs(filter).contains("yesterday"));
        assertFalse(costs(filter).contains("today"));
        filter.setDateThisWeek();
        assertTrue(costs(filter).contains("today"));
        // Seven days back can never lie in the current week.
        assertFalse(costs(filter).contains("weekAgo"));
        filter.setDatePreviousWeek();
        assertTrue(costs(filter).contains("weekAgo"));
        assertFalse(costs(filter).contains("today"));
        filter.setDateThisMonth();
        assertTrue(costs(filter).contains("today"));
        // The last day of the previous month is never in the current month.
        assertFalse(costs(filter).contains("previousMonth"));
        filter.setDatePreviousMonth();
        assertTrue(costs(filter).contains("previousMonth"));
        assertFalse(costs(filter).contains("today"));
        filter.setDateYear();
        assertTrue(costs(filter).contains("today"));
        assertFalse(costs(filter).contains("longAgo"));
        filter.clearDate();
        // clearDate brings back all five entries.
        assertEquals(5, costs(filter).size());
    }

    @Test
    public void customPeriodTakesBothChosenDaysWhole() {
        spend("before", cash, -1, Currency.RUR, "1", date(2023, 3, 9, 23, 59, 59));
        spend("first", cash, -1, Currency.RUR, "1", date(2023, 3, 10, 0, 0, 0));
        spend("last", cash, -1, Currency.RUR, "1", date(2023, 3, 12, 23, 59, 59));
        spend("after", cash, -1, Currency.RUR, "1", date(2023, 3, 13, 0, 0, 0));

        // As the period dialog stores a custom range: the first day into dateEnd at 00:00:00,
        // the last day into dateStart at 23:59:59.
        FilterTransactions filter = new FilterTransactions();
        filter.dateEnd = date(2023, 3, 10, 0, 0, 0);
        filter.dateStart = date(2023, 3, 12, 23, 59, 59);
        filter.filterDateStartSelect = true;
        filter.filterDateEndSelect = true;

        // The entries one second outside the range on either side drop out. The two kept ones are
        // listed newest first.
        assertEquals(Arrays.asList("last", "first"), costs(filter));
        Cursor c = costs.selectAllSum(filter);
        assertTrue(c.moveToNext());
        // The sum under the same filter is 1 + 1 = 2.
        assertEquals(2, c.getDouble(c.getColumnIndex("sum")), 0.001);
        c.close();
    }

    @Test
    public void accountGroupAndCurrencyChoicesNarrowTheLists() {
        long transport = group.addCostsParentId("Transport", -1);
        long car = group.addCostsParentId("Car", transport);
        long food = group.addCostsParentId("Food", -1);
        spend("bus", cash, transport, Currency.RUR, "1", day(0, 9));
        spend("fuel", cash, car, Currency.RUR, "1", day(0, 10));
        spend("bread", card, food, Currency.RUR, "1", day(0, 11));
        spend("hotel", card, food, Currency.USD, "1", day(0, 12));
        income.add("salary", "", cash, Currency.RUR, BigDecimal.TEN, day(0, 8), -1, -1L, -1L, pid());

        // A new filter is made for each case because choose only ever sets flags to true.
        FilterTransactions filter = filterAsPanelMakesIt();
        choose(filter.filterAccountsElementsId, filter.filterAccountsElementsSelections, card);
        // Switched off after ticking, in the same way for each choice below.
        filter.filterAccountsAll = false;
        // Only Card's costs stay, with hotel at 12:00 before bread at 11:00.
        assertEquals(Arrays.asList("hotel", "bread"), costs(filter));
        // Salary is on Cash, so the income list is empty.
        assertEquals(Arrays.asList(), income(filter));

        filter = filterAsPanelMakesIt();
        // Ticking a group in the dialog ticks its subgroups too.
        choose(filter.filterGroupsElementsCostsId, filter.filterGroupsElementsCostsSelections, transport, car);
        filter.filterGroupsCostsAll = false;
        assertEquals(Arrays.asList("fuel", "bus"), costs(filter));
        // The costs group choice leaves the income list unchanged.
        assertEquals(Arrays.asList("salary"), income(filter));

        filter = filterAsPanelMakesIt();
        // This overload writes every flag, so only the entry whose code equals "USD" ends up
        // ticked.
        choose(filter.filterCurrenciesElementsName, filter.filterCurrenciesElementsSelections, "USD");
        filter.filterCurrenciesAll = false;
        assertEquals(Arrays.asList("hotel"), costs(filter));
    }

    /**
     * The choice arrays as FilterPanelFragment.initFilter fills them, nothing ticked yet.
     */
    private FilterTransactions filterAsPanelMakesIt() {
        FilterTransactions filter = new FilterTransactions();
        Cursor c = account.selectAll();
        filter.filterAccountsElementsId = new long[c.getCount()];
        filter.filterAccountsElementsSelections = new boolean[c.getCount()];
        // The ids follow the order of selectAll, so each index matches a row of the panel's
        // account dialog.
        for (int i = 0; c.moveToNext(); i++) filter.filterAccountsElementsId[i] = c.getLong(c.getColumnIndex("_id"));
        c.close();
        List<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
        // getLinarTree flattens the costs group tree into maps that carry each group's "_id" as a
        // string.
        group.getLinarTree(group.getTree(null, "Costs", 0), groups);
        filter.filterGroupsElementsCostsId = new long[groups.size()];
        filter.filterGroupsElementsCostsSelections = new boolean[groups.size()];
        for (int i = 0; i < groups.size(); i++) filter.filterGroupsElementsCostsId[i] = Long.parseLong(groups.get(i).get("_id"));
        Currency[] currencies = Currency.getArrayCurrency(app);
        filter.filterCurrenciesElementsName = new String[currencies.length];
        filter.filterCurrenciesElementsSelections = new boolean[currencies.length];
        for (int i = 0; i < currencies.length; i++) filter.filterCurrenciesElementsName[i] = currencies[i].getCode();
        return filter;
    }

    /**
     * Ticks every position whose id is among chosen and leaves the rest as they were. An id that
     * is not listed has no effect.
     */
    private static void choose(long[] ids, boolean[] selections, long... chosen) {
        for (int i = 0; i < ids.length; i++) {
            for (long id : chosen) if (ids[i] == id) selections[i] = true;
        }
    }

    private static void choose(String[] codes, boolean[] selections, String chosen) {
        for (int i = 0; i < codes.length; i++) selections[i] = codes[i].equals(chosen);
    }

    private List<String> costs(FilterTransactions filter) {
        return names(account.selectListDayTransactions("Costs", 0, 10, "", filter, null, -1L, -1L, 0));
    }

    private List<String> income(FilterTransactions filter) {
        return names(account.selectListDayTransactions("Income", 0, 10, "", filter, null, -1L, -1L, 0));
    }

    /**
     * Names of the listed transactions, day by day, without the day-total rows.
     */
    private static List<String> names(List<DayTransaction> days) {
        List<String> names = new ArrayList<String>();
        for (DayTransaction day : days) {
            for (Transaction t : day.getTransactions()) {
                // Transfers are kept; only the day-total rows are skipped.
                if (t.getTypeTransaction() != TypeTransaction.TOTAL_DAY) names.add(t.getNAME());
            }
        }
        return names;
    }

    private void spend(String name, long accountId, long groupId, Currency currency, String sum, Date date) {
        costs.add(name, "", accountId, currency, new BigDecimal(sum), date, groupId, -1L, -1L, pid());
    }

    /**
     * Today's date moved by offset days, at hour:00. Seconds and milliseconds stay as they are
     * now, so day(-1, 9) is yesterday at 9:00 plus the current seconds.
     */
    private static Date day(int offset, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return at(c, offset).getTime();
    }

    private static Calendar at(Calendar c, int dayOffset) {
        // Works on a clone so the given calendar is left unchanged. Adding to DAY_OF_MONTH rolls
        // over month ends, so 1 March minus one day becomes the last day of February.
        Calendar d = (Calendar) c.clone();
        d.add(Calendar.DAY_OF_MONTH, dayOffset);
        return d;
    }

    private static Date date(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // month is counted from 1 here, so date(2023, 3, 10, ...) is 10 March 2023. Milliseconds
        // are not cleared and keep those of the moment the date is built.
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTime();
    }
}
