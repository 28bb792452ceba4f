/*
 * Robolectric test that drives the filter panel the way a user does and checks which names the
 * costs and income lists show after each step. setUp seeds two accounts, one group and four
 * entries, two dated now and two dated in May 2020. Each test first calls startWithPanel, which
 * opens the panel and sets the costs and income fields that assertLists reads. choose opens a
 * row's choice dialog, ticks one entry and closes the dialog. FreshDb gives each test an empty
 * database.
 */
package org.zalbezo.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;

@RunWith(RobolectricTestRunner.class)
public class FilterPanelTest {

    // Rows of the panel.
    static final int PERIOD = 0, ACCOUNTS = 1, GROUPS = 2, CURRENCY = 3, CLEAR_ALL = 4;

    /**
     * Drops the shared database helper and the database file around each test, so every test seeds
     * its rows from nothing.
     */
    @Rule
    public final FreshDb db = new FreshDb();

    /**
     * Kept for groupFilterTakesTheSubgroups, which adds a subgroup under food and more entries on
     * cash.
     */
    private long cash, food;
    /**
     * Set by startWithPanel. assertLists reads all of this list's names before those of income, so
     * expected names list the costs entries first.
     */
    private ListView costs;
    private ListView income;

    /**
     * Today: Bread (Cash, roubles, group Food) and Salary (Cash, roubles); in May 2020: Book and
     * Gift (Card, dollars, no group).
     */
    @Before
    public void setUp() {
        Context c = db.app();
        Account account = new Account(c);
        cash = account.add("Cash", "", "RUR", false, "", "", false, "CASH", "A1");
        long card = account.add("Card", "", "USD", false, "", "", false, "CARD", "A2");
        food = new Group(c).addCostsParentId("Food", -1);
        // Calendar months count from 0, so month 4 is May; this is noon on 10 May 2020.
        Date may = new GregorianCalendar(2020, 4, 10, 12, 0).getTime();
        new Costs(c).add("Bread", "", cash, Currency.RUR, new BigDecimal("100"), new Date(), food, -1, -1, "C1");
        new Costs(c).add("Book", "", card, Currency.USD, new BigDecimal("20"), may, -1, -1, -1, "C2");
        new Income(c).add("Salary", "", cash, Currency.RUR, new BigDecimal("900"), new Date(), -1, -1, -1, "I1");
        new Income(c).add("Gift", "", card, Currency.USD, new BigDecimal("50"), may, -1, -1, -1, "I2");
    }

    /**
     * Each row of the filter panel narrows the costs and income lists; clear all brings every
     * entry back.
     */
    @Test
    public void periodAccountsGroupsCurrenciesAndClearAllFilterTheLists() throws Exception {
        ListView panel = startWithPanel();
        // Within each list the newest entry comes first, so today's Bread comes before Book from
        // May.
        assertLists("Bread", "Book", "Salary", "Gift");

        Screens.tapRow(panel, PERIOD);
        Dialog period = ShadowDialog.getLatestDialog();
        ((Spinner) period.findViewById(R.id.filter_period_list)).setSelection(0);
        // Lets the spinner's selection be handled before the button is pressed.
        Screens.idle();
        Screens.click(period.findViewById(R.id.filter_add_period_btn));
        // Index 0 is expected to keep only the two entries dated today.
        assertLists("Bread", "Salary");

        Screens.tapRow(panel, PERIOD);
        period = ShadowDialog.getLatestDialog();
        ((Spinner) period.findViewById(R.id.filter_period_list)).setSelection(7);
        Screens.idle();
        ((DatePicker) period.findViewById(R.id.filter_start_period)).updateDate(2020, 4, 1);
        ((DatePicker) period.findViewById(R.id.filter_end_period)).updateDate(2020, 4, 31);
        Screens.click(period.findViewById(R.id.filter_add_period_btn));
        assertLists("Book", "Gift");

        Screens.tapRow(panel, CLEAR_ALL);
        assertLists("Bread", "Book", "Salary", "Gift");

        // The account list starts with the newest account: Card, Cash.
        choose(panel, ACCOUNTS, 1);
        // Book and Gift are on Card, so only the two Cash entries stay.
        assertLists("Bread", "Salary");
        Screens.tapRow(panel, CLEAR_ALL);

        choose(panel, GROUPS, 0);
        // Entry 0 is Food. Book has no group and drops out, but Salary and Gift stay, so the costs
        // group choice leaves the income list alone.
        assertLists("Bread", "Salary", "Gift");
        Screens.tapRow(panel, CLEAR_ALL);

        // The currency dialog is taken to list currencies in Currency enum order, so USD's ordinal
        // is its entry.
        choose(panel, CURRENCY, Currency.USD.ordinal());
        assertLists("Book", "Gift");
        Screens.tapRow(panel, CLEAR_ALL);
        assertLists("Bread", "Book", "Salary", "Gift");
    }

    /**
     * A row's reset button clears only that row's filter; the clear-all row shows only while
     * some filter is on.
     */
    @Test
    public void rowResetClearsOnlyItsOwnFilter() throws Exception {
        ListView panel = startWithPanel();
        View clearAll = panel.getChildAt(CLEAR_ALL);
        // With no filter on, the clear-all row is hidden.
        assertEquals(View.GONE, clearAll.getVisibility());

        choose(panel, CURRENCY, Currency.USD.ordinal());
        Screens.tapRow(panel, PERIOD);
        Dialog period = ShadowDialog.getLatestDialog();
        ((Spinner) period.findViewById(R.id.filter_period_list)).setSelection(0);
        Screens.idle();
        Screens.click(period.findViewById(R.id.filter_add_period_btn));
        // Both USD entries are from May 2020 and none is from today, so the two filters together
        // show nothing.
        assertLists();
        assertEquals(View.VISIBLE, clearAll.getVisibility());

        Screens.click(panel.getChildAt(CURRENCY).findViewById(R.id.filtr_clear_botton));
        // The period filter alone is left, so today's entries come back and clear-all stays
        // visible.
        assertLists("Bread", "Salary");
        assertEquals(View.VISIBLE, clearAll.getVisibility());
        Screens.click(panel.getChildAt(PERIOD).findViewById(R.id.filtr_clear_botton));
        assertLists("Bread", "Book", "Salary", "Gift");
        assertEquals(View.GONE, clearAll.getVisibility());
        // Opening the period dialog again applies no period by itself.
        Screens.tapRow(panel, PERIOD);
        Screens.idle();
        assertLists("Bread", "Book", "Salary", "Gift");
    }

    /**
     * Choosing a group takes its subgroups along. Groups and accounts added after the panel was
     * made are listed in its dialogs, and choices already made stay.
     */
    @Test
    public void groupFilterTakesTheSubgroups() throws Exception {
        ListView panel = startWithPanel();
        Context c = RuntimeEnvironment.getApplication();
        // Fruit and Toys are added after the panel exists, so the group dialog must pick them up
        // when it is opened.
        long fruit = new Group(c).addCostsParentId("Fruit", food);
        new Group(c).addCostsParentId("Toys", -1);
        new Costs(c).add("Apple", "", cash, Currency.RUR, new BigDecimal("5"), new Date(), fruit, -1, -1, "C3");

        choose(panel, GROUPS, 0);
        // Apple shows because its group Fruit sits under Food. It is newer than Bread, so it comes
        // first.
        assertLists("Apple", "Bread", "Salary", "Gift");

        // Accounts: Wallet, Card, Cash.
        long wallet = new Account(c).add("Wallet", "", "RUR", false, "", "", false, "CASH", "A3");
        new Costs(c).add("Pen", "", wallet, Currency.RUR, new BigDecimal("3"), new Date(), fruit, -1, -1, "C4");
        // Wallet is the newest account, so it is entry 0. The group filter from above is still on,
        // and Pen matches it through Fruit.
        choose(panel, ACCOUNTS, 0);
        assertLists("Pen");
        choose(panel, ACCOUNTS, 2);
        // Ticking Cash keeps Wallet ticked. Gift is on Card, so it stays out.
        assertLists("Pen", "Apple", "Bread", "Salary");
    }

    /** Starts the app on the Costs tab with the filter panel on; returns the panel's rows. */
    private ListView startWithPanel() {
        ZalbezoActivity a = Screens.start();
        // Both list views are looked up by their fragment tags before the tab switch, and
        // assertLists keeps using them later.
        costs = (ListView) Screens.page(a, a.getCostsFragment()).findViewById(R.id.costs_list);
        income = (ListView) Screens.page(a, a.getIncomeFragmentTag()).findViewById(R.id.income_list);
        ActionBar bar = a.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        Screens.idle();
        shadowOf(a).clickMenuItem(R.id.menu_filter);
        Screens.idle();
        // The rows of the panel are this list; the row constants index into it.
        return (ListView) a.findViewById(R.id.filter_list_button);
    }

    /** Opens a row's choice list and ticks one entry. */
    static void choose(ListView panel, int row, int entry) {
        Screens.tapRow(panel, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        Screens.idle();
        // The lists are checked only after the dialog is closed and the looper has run.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Screens.idle();
    }

    private void assertLists(String... names) {
        // column skips rows whose name view is hidden. Calling assertLists with no names expects
        // both lists to be empty.
        List<String> shown = Screens.column(costs, R.id.costs_name);
        shown.addAll(Screens.column(income, R.id.costs_name));
        assertEquals(asList(names), shown);
    }
}
