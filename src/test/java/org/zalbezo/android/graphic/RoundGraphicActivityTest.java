/*
 * Opens the pie chart screen from the main menu and checks its legend, totals and empty message as
 * groups, period, currency and the filter panel change. Each test adds groups, an account and
 * transactions directly through Group, Account, Costs and Income. It then reads the legend as one
 * "group percent sum" string per row. Filter panel rows are tapped by position, and the dialogs
 * they open are reached as the latest dialog shown.
 */
package org.zalbezo.android.graphic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.R;
import org.zalbezo.android.Screens;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;

@RunWith(RobolectricTestRunner.class)
public class RoundGraphicActivityTest {

    @Rule
    public final FreshDb db = new FreshDb();

    /**
     * The application context, used both to add data and to read string resources for the checks.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    /** Opens the chart from the main menu item, as the user does. */
    private static RoundGraphicActivity openChart(int menuId) {
        return Screens.openFromMenu(menuId, RoundGraphicActivity.class);
    }

    /** The legend as shown: "group percent sum" per row. */
    private static List<String> legend(RoundGraphicActivity a) {
        ListView lv = (ListView) a.findViewById(R.id.chart_list);
        List<String> rows = new ArrayList<String>();
        // Each row is built with a null convertView, so every legend row is read, not only those
        // on screen.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            rows.add(Screens.text(row, R.id.group_name) + " " + Screens.text(row, R.id.percent) + " "
                    + Screens.text(row, R.id.sum));
        }
        return rows;
    }

    /** Taps a row of the filter panel (0 period, 1 accounts, 2 groups, 3 currency). */
    private static void filterRow(RoundGraphicActivity a, int row) {
        Screens.tapRow((ListView) a.findViewById(R.id.filter_list_button), row);
    }

    @Test
    public void costsChartFollowsGroupsAndFilterPanel() {
        Group g = new Group(c);
        long food = g.addCostsParentId("Food", -1);
        long meat = g.addCostsParentId("Meat", food);
        long transport = g.addCostsParentId("Transport", -1);
        long cash = new Account(c).add("Cash", "", "RUR", false, null, null, false, "EMPTY", "A1");
        Costs costs = new Costs(c);
        // This month: Soup 10 in Food, Steak 30 in Meat under Food, and Taxi 60 in Transport.
        costs.add("Soup", "", cash, Currency.RUR, new BigDecimal("10"), new Date(), food, "P1");
        costs.add("Steak", "", cash, Currency.RUR, new BigDecimal("30"), new Date(), meat, "P2");
        costs.add("Taxi", "", cash, Currency.RUR, new BigDecimal("60"), new Date(), transport, "P3");
        // With the day set to the 1st before going back a month, Train is dated the first of the
        // previous month, outside the chart's starting period.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, -1);
        costs.add("Train", "", cash, Currency.RUR, new BigDecimal("100"), lastMonth.getTime(), transport, "P4");

        // The chart starts on this month; a child group's sum goes to its top group's sector.
        RoundGraphicActivity a = openChart(R.id.menu_graphic_costs);
        // Meat's 30 joins Food's 10 in one Food sector, so of 100 Transport has 60 / 100 = 60% and
        // Food 40 / 100 = 40%. Train's 100 is left out.
        assertEquals(Arrays.asList("Transport 60.00% 60.00 р.", "Food 40.00% 40.00 р."), legend(a));
        assertEquals("100.00 р.\n100.00 р.", Screens.text(a.getWindow().getDecorView(), R.id.total_sum));

        // Only the child group chosen in the panel: it gets the sector itself.
        filterRow(a, 2);
        // Child groups carry a leading dash in the panel's group list; item 1 is Meat.
        ShadowAlertDialog groups = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("–Meat", groups.getItems()[1].toString());
        groups.clickOnItem(1);
        Screens.idle();
        // With only Meat chosen, its 30 is the whole total: 30 / 30 = 100%.
        assertEquals(Arrays.asList("Meat 100.00% 30.00 р."), legend(a));

        // Previous month: nothing of that group, so the chart gives way to the empty message.
        filterRow(a, 0);
        Dialog period = ShadowDialog.getLatestDialog();
        ((Spinner) period.findViewById(R.id.filter_period_list)).setSelection(5);
        Screens.idle();
        // The add-period button applies the period; idle runs first so the spinner's choice is in
        // place.
        period.findViewById(R.id.filter_add_period_btn).performClick();
        // Meat has no cost last month, since Train is in Transport, so the legend is empty and the
        // chart area's first child is the empty message.
        assertEquals(0, legend(a).size());
        TextView message = (TextView) ((ViewGroup) a.findViewById(R.id.graf)).getChildAt(0);
        assertEquals(c.getString(R.string.graf_empty_message), message.getText().toString());

        // A group added after the chart's panel was first made is listed when it is opened again.
        g.addCostsParentId("Books", -1);
        a = openChart(R.id.menu_graphic_costs);
        filterRow(a, 2);
        // Four items, Food, Meat, Transport and the new Books, although Books was added after the
        // earlier chart had been opened.
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void incomeChartShowsIncomeOnly() {
        Group g = new Group(c);
        long salary = g.addIncomeParentId("Salary", -1);
        long food = g.addCostsParentId("Food", -1);
        long cash = new Account(c).add("Cash", "", "RUR", false, null, null, false, "EMPTY", "A1");
        new Income(c).add("May", "", cash, Currency.RUR, new BigDecimal("500"), new Date(), salary, "P1");
        // A cost in a costs group is added as well, so the single legend row shows that costs are
        // left out.
        new Costs(c).add("Soup", "", cash, Currency.RUR, new BigDecimal("10"), new Date(), food, "P2");

        RoundGraphicActivity a = openChart(R.id.menu_graphic_income);
        // The income menu item titles the screen with the income string.
        assertEquals(c.getString(R.string.income), a.getTitle().toString());
        assertEquals(Arrays.asList("Salary 100.00% 500.00 р."), legend(a));
    }

    @Test
    public void chartShowsOneCurrencyAtATimeTheDefaultFirst() {
        Group g = new Group(c);
        long food = g.addCostsParentId("Food", -1);
        long car = g.addCostsParentId("Car", -1);
        long cash = new Account(c).add("Cash", "", "RUR", false, null, null, false, "EMPTY", "A1");
        new Costs(c).add("Soup", "", cash, Currency.RUR, new BigDecimal("10"), new Date(), food, "P1");
        // Fuel is in USD and Soup in RUR, each in its own group, so each currency's legend holds
        // one group.
        new Costs(c).add("Fuel", "", cash, Currency.USD, new BigDecimal("20"), new Date(), car, "P2");

        RoundGraphicActivity a = openChart(R.id.menu_graphic_costs);
        // The RUR sum shows first, as 10.00 р.
        assertEquals(Arrays.asList("Food 100.00% 10.00 р."), legend(a));
        filterRow(a, 3);
        // The currency dialog is tapped at USD's ordinal, so this relies on the dialog listing
        // currencies in enum order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Currency.USD.ordinal());
        Screens.idle();
        assertEquals(Arrays.asList("Car 100.00% 20.00 $"), legend(a));
    }
}
