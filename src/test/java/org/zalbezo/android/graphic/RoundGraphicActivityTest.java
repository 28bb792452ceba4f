package org.zalbezo.android.graphic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;
import org.zalbezo.android.sqlite.DataSQLHelper;

@RunWith(RobolectricTestRunner.class)
public class RoundGraphicActivityTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void freshDb() throws Exception {
        // The helper is a process-wide singleton: each test opens its own (empty) database file.
        Field f = DataSQLHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        if (f.get(null) != null) ((DataSQLHelper) f.get(null)).close();
        f.set(null, null);
    }

    /** Opens the chart from the main menu item, as the user does. */
    private static RoundGraphicActivity openChart(int menuId) {
        ZalbezoActivity main = Robolectric.buildActivity(ZalbezoActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(main).clickMenuItem(menuId);
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RoundGraphicActivity.class, next).setup().get();
    }

    /** The legend as shown: "group percent sum" per row. */
    private static List<String> legend(RoundGraphicActivity a) {
        ListView lv = (ListView) a.findViewById(R.id.chart_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            rows.add(text(row, R.id.group_name) + " " + text(row, R.id.percent) + " " + text(row, R.id.sum));
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps a row of the filter panel (0 period, 1 accounts, 2 groups, 3 currency). */
    private static void filterRow(RoundGraphicActivity a, int row) {
        ListView panel = (ListView) a.findViewById(R.id.filter_list_button);
        panel.performItemClick(panel.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void costsChartFollowsGroupsAndFilterPanel() {
        Group g = new Group(c);
        long food = g.addCostsParentId("Food", -1);
        long meat = g.addCostsParentId("Meat", food);
        long transport = g.addCostsParentId("Transport", -1);
        long cash = new Account(c).add("Cash", "", "RUR", false, null, null, false, "EMPTY", "A1");
        Costs costs = new Costs(c);
        costs.add("Soup", "", cash, Currency.RUR, new BigDecimal("10"), new Date(), food, "P1");
        costs.add("Steak", "", cash, Currency.RUR, new BigDecimal("30"), new Date(), meat, "P2");
        costs.add("Taxi", "", cash, Currency.RUR, new BigDecimal("60"), new Date(), transport, "P3");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, -1);
        costs.add("Train", "", cash, Currency.RUR, new BigDecimal("100"), lastMonth.getTime(), transport, "P4");

        // The chart starts on this month; a child group's sum goes to its top group's sector.
        RoundGraphicActivity a = openChart(R.id.menu_graphic_costs);
        assertEquals(Arrays.asList("Transport 60.00% 60.00 р.", "Food 40.00% 40.00 р."), legend(a));
        assertEquals("100.00 р.\n100.00 р.", text(a.getWindow().getDecorView(), R.id.total_sum));

        // Only the child group chosen in the panel: it gets the sector itself.
        filterRow(a, 2);
        ShadowAlertDialog groups = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("–Meat", groups.getItems()[1].toString());
        groups.clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Meat 100.00% 30.00 р."), legend(a));

        // Previous month: nothing of that group, so the chart gives way to the empty message.
        filterRow(a, 0);
        Dialog period = ShadowDialog.getLatestDialog();
        ((Spinner) period.findViewById(R.id.filter_period_list)).setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        period.findViewById(R.id.filter_add_period_btn).performClick();
        assertEquals(0, legend(a).size());
        TextView message = (TextView) ((ViewGroup) a.findViewById(R.id.graf)).getChildAt(0);
        assertEquals(c.getString(R.string.graf_empty_message), message.getText().toString());
    }

    @Test
    public void incomeChartShowsIncomeOnly() {
        Group g = new Group(c);
        long salary = g.addIncomeParentId("Salary", -1);
        long food = g.addCostsParentId("Food", -1);
        long cash = new Account(c).add("Cash", "", "RUR", false, null, null, false, "EMPTY", "A1");
        new Income(c).add("May", "", cash, Currency.RUR, new BigDecimal("500"), new Date(), salary, "P1");
        new Costs(c).add("Soup", "", cash, Currency.RUR, new BigDecimal("10"), new Date(), food, "P2");

        RoundGraphicActivity a = openChart(R.id.menu_graphic_income);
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
        new Costs(c).add("Fuel", "", cash, Currency.USD, new BigDecimal("20"), new Date(), car, "P2");

        RoundGraphicActivity a = openChart(R.id.menu_graphic_costs);
        assertEquals(Arrays.asList("Food 100.00% 10.00 р."), legend(a));
        filterRow(a, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Currency.USD.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Car 100.00% 20.00 $"), legend(a));
    }
}
