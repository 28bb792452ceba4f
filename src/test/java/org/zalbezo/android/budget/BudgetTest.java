/*
 * Tests the Budgets feature end to end: it stays locked behind a buy panel until a purchase is
 * recorded, and once unlocked, budgets and their planned items are added, edited, copied, compared
 * with actual costs and deleted through the real dialogs. pay stores a purchase the way
 * BillingController saves one, before the screen starts. On a budget row's quick action popup,
 * item 0 opens the details, 1 edit, 2 copy and 3 delete. Rows of expandable lists only exist after
 * laidOut gives the list a size, so detailRow and pick lay the list out before reading it. pick
 * finishes a "choose" flow that a details screen starts by opening the costs list.
 */
package org.zalbezo.android.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.R;
import org.zalbezo.android.Screens;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.billing.BillingController;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.costs.CostsActivity;

@RunWith(RobolectricTestRunner.class)
public class BudgetTest {

    @Rule
    public final FreshDb db = new FreshDb();

    /**
     * The application context from Robolectric is used for purchases, data calls and string
     * lookups.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    /** Only a test records a purchase, as the site's answer to a sync would. */
    private void pay(String sku) {
        // Saves a single purchase for "user" whose map holds just the sku.
        Map<String, String> ticket = new HashMap<String, String>();
        ticket.put("sku", sku);
        BillingController.saveTicketBilling(c, Collections.singletonList(ticket), "user");
    }

    /** Taps a list row, then item n of the quick action popup it opens. */
    private static void rowAction(ListView lv, int row, int action) {
        Screens.tapRow(lv, row);
        Screens.quickAction(action);
    }

    /**
     * Measuring with 0 (unspecified) and laying out at 480 by 2000 pixels creates the child row
     * views; without this getChildAt returns null.
     */
    private static <T extends ListView> T laidOut(T lv) {
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 2000);
        return lv;
    }

    private static List<String> budgetNames(ListView lv) {
        return Screens.column(lv, R.id.budget_name);
    }

    private static void saveBudget(ZalbezoActivity a, String tag, String name) {
        View d = Screens.dialog(a, tag);
        ((EditText) d.findViewById(R.id.budget_edit_name)).setText(name);
        Screens.click(d.findViewById(R.id.budget_edit_button));
    }

    /** In the costs list a detail's "choose" opened: taps the named cost and confirms. */
    private static void pick(BudgetDetailsActivity details, String name) {
        // The costs list is the activity the details screen started, built from that intent.
        Intent request = shadowOf(details).getNextStartedActivity();
        CostsActivity list = Robolectric.buildActivity(CostsActivity.class, request).setup().get();
        ExpandableListView days = laidOut((ExpandableListView) list.findViewById(R.id.costs_list));
        // The search starts at position 1, and a position without a cost name view is skipped.
        for (int i = 1; i < days.getCount(); i++) {
            View row = days.getChildAt(i);
            TextView text = row == null ? null : (TextView) row.findViewById(R.id.costs_name);
            if (text != null && name.equals(text.getText().toString())) {
                days.performItemClick(row, i, days.getItemIdAtPosition(i));
                break;
            }
        }
        // Yes confirms the choice, after which the costs list must be finishing.
        Screens.yes();
        assertTrue(list.isFinishing());
        // A cancel result is handed back to the details screen, and idle then lets it update its
        // rows.
        shadowOf(details).receiveResult(request, Activity.RESULT_CANCELED, null);
        Screens.idle();
    }

    /** Group row i of the details tree as shown: name, plan and percent, or an unplanned group's sum. */
    private static String detailRow(ExpandableListView tree, int i) {
        // An unplanned group gives "name sum"; a planned one gives "name plan percent".
        View row = laidOut(tree).getChildAt(i);
        if (row.findViewById(R.id.unplanned_layout).getVisibility() == View.VISIBLE) {
            return Screens.text(row, R.id.budget_details_unplanned_name) + " " + Screens.text(row, R.id.budget_details_unplanned_sum);
        }
        return Screens.text(row, R.id.budget_details_name) + " " + Screens.text(row, R.id.budget_details_sum) + " "
                + Screens.text(row, R.id.percent_text);
    }

    @Test
    public void unpaidBudgetsShowTheBuyPanelOnly() {
        ZalbezoActivity main = Screens.start();
        View budgets = Screens.page(main, main.getBudgetFragmentTag());
        assertEquals(View.VISIBLE, budgets.findViewById(R.id.buy_layout).getVisibility());
        assertEquals(View.GONE, budgets.findViewById(R.id.budget_layout).getVisibility());

        // "Check purchase" finds nothing: the panel stays.
        Screens.click(budgets.findViewById(R.id.update_buy_button));
        assertEquals(View.VISIBLE, Screens.page(main, main.getBudgetFragmentTag())
                .findViewById(R.id.buy_layout).getVisibility());

        // Without the purchase, the new-cost dialog hides its budget section as well.
        Screens.click(Screens.page(main, main.getCostsFragment())
                .findViewById(R.id.costs_add_button_bar));
        assertEquals(View.GONE, Screens.dialog(main, "costsEditFragment").findViewById(R.id.layout_budget).getVisibility());
    }

    @Test
    public void eitherBudgetSkuUnlocksButAdRemovalDoesNot() {
        // The ad removal sku alone leaves the buy panel; the main screen is started again after
        // each pay so that it reads the new purchase.
        pay("remove_ads_family_budget");
        ZalbezoActivity main = Screens.start();
        assertEquals(View.VISIBLE, Screens.page(main, main.getBudgetFragmentTag())
                .findViewById(R.id.buy_layout).getVisibility());

        // This sku unlocks the budget list and the budget section of the cost dialog too.
        pay("buy_budget_no_ads_family_budget");
        main = Screens.start();
        assertEquals(View.VISIBLE, Screens.page(main, main.getBudgetFragmentTag())
                .findViewById(R.id.budget_layout).getVisibility());
        Screens.click(Screens.page(main, main.getCostsFragment())
                .findViewById(R.id.costs_add_button_bar));
        assertEquals(View.VISIBLE, Screens.dialog(main, "costsEditFragment").findViewById(R.id.layout_budget).getVisibility());
    }

    @Test
    public void paidBudgetsAddEditCopyDelete() {
        pay("buy_budget_family_budget");
        ZalbezoActivity main = Screens.start();
        View budgets = Screens.page(main, main.getBudgetFragmentTag());
        ListView list = (ListView) budgets.findViewById(R.id.budget_list);

        Screens.click(budgets.findViewById(R.id.budget_add_button_bar));
        saveBudget(main, "budgetEditFragment", "Home");
        assertEquals(Arrays.asList("Home"), budgetNames(list));

        // Quick action 1 is edit, and the dialog opens with the current name.
        rowAction(list, 0, 1);
        assertEquals("Home", Screens.text(Screens.dialog(main, "budgetEditFragment"), R.id.budget_edit_name));
        saveBudget(main, "budgetEditFragment", "House");
        assertEquals(Arrays.asList("House"), budgetNames(list));

        // A copy takes the planned items along: the list shows the same planned total.
        new Budget(c).addDetailsCosts(1, "Food", "", Currency.RUR, new BigDecimal("100"), "D1");
        rowAction(list, 0, 2);
        // The copy dialog reuses the budget edit layout, with its save button labelled Copy.
        assertEquals(c.getString(R.string.copy), Screens.text(Screens.dialog(main, "copyEditFragment"),
                R.id.budget_edit_button));
        saveBudget(main, "copyEditFragment", "House 2");
        // The copy is listed first and shows the same planned total, -100.00, as the original it
        // was copied from.
        assertEquals(Arrays.asList("House 2", "House"), budgetNames(list));
        assertEquals("-100.00 р.", Screens.text(list.getAdapter().getView(0, null, list), R.id.plan_total_sum));

        // Quick action 3 on row 1, the original House, deletes it once yes confirms.
        rowAction(list, 1, 3);
        Screens.yes();
        assertEquals(Arrays.asList("House 2"), budgetNames(list));
    }

    @Test
    public void budgetDetailsPlanChooseExcludeAndUnplanned() {
        pay("buy_budget_family_budget");
        // Two costs dated now, Soup 30 and Taxi 15, in one RUR account.
        long cash = new Account(c).add("Cash", "", "RUR", false, null, null, false, "EMPTY", "A1");
        new Costs(c).add("Soup", "", cash, Currency.RUR, new BigDecimal("30"), new Date(), -1, "P1");
        new Costs(c).add("Taxi", "", cash, Currency.RUR, new BigDecimal("15"), new Date(), -1, "P2");
        ZalbezoActivity main = Screens.start();
        View budgets = Screens.page(main, main.getBudgetFragmentTag());
        Screens.click(budgets.findViewById(R.id.budget_add_button_bar));
        saveBudget(main, "budgetEditFragment", "Home");
        rowAction((ListView) budgets.findViewById(R.id.budget_list), 0, 0);
        BudgetDetailsActivity details = Robolectric.buildActivity(BudgetDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View costsTab = Screens.page(details, details.getBudgetCostsFragmentTag());
        ExpandableListView tree = (ExpandableListView) costsTab.findViewById(R.id.budget_costs_list);

        // A planned item, its sum typed on the calculator (in the app's dialog theme).
        Screens.click(costsTab.findViewById(R.id.budget_add_button_bar));
        View d = Screens.dialog(details, "budgetDetailsEditFragment");
        ((EditText) d.findViewById(R.id.budget_edit_name)).setText("Food");
        // On the calculator, 9 then 0 then the add button enters 90 as the item's sum.
        Screens.click(d.findViewById(R.id.calc));
        Dialog calc = ShadowDialog.getLatestDialog();
        assertEquals(R.style.Theme_Zalbezo_Sherlock_Light_Dialog, ((ContextThemeWrapper) calc.getContext()).getThemeResId());
        Screens.click(calc.findViewById(R.id.digit_9));
        Screens.click(calc.findViewById(R.id.digit_0));
        Screens.click(calc.findViewById(R.id.add_button));
        Screens.click(d.findViewById(R.id.budget_edit_button));
        // With no cost chosen yet, the item shows 0.00% of its plan.
        assertEquals("Food 90.00 р. 0.00%", detailRow(tree, 0));

        // Choose a cost for the item: planned against actual.
        Screens.click(laidOut(tree).getChildAt(0).findViewById(R.id.budget_details_layout));
        Screens.quickAction(1);
        pick(details, "Soup");
        // 30 / 90 = 33.33% once Soup is chosen.
        assertEquals("Food 90.00 р. 33.33%", detailRow(tree, 0));
        // An unplanned cost of the budget.
        Screens.click(costsTab.findViewById(R.id.unplanned_select));
        pick(details, "Taxi");
        // Taxi goes into the budget's unplanned group, and the totals become planned 90 and actual
        // 30 + 15 = 45.
        assertEquals("Unplanned costs(RUR) 15.00 р.", detailRow(tree, 1));
        assertEquals("Planned total (RUR)\nActual total (RUR)", Screens.text(costsTab, R.id.total_name));
        assertEquals("90.00 р.\n45.00 р.", Screens.text(costsTab, R.id.total_sum));
        // The same percent on the cost's row and in the sort view.
        tree.expandGroup(0);
        // With group 0 expanded, row 1 is Soup's child row.
        assertEquals("33.33%", Screens.text(laidOut(tree).getChildAt(1), R.id.percent_text));
        RoboMenu menu = new RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        // Item 0 of the options menu switches to the sort view, and selecting it a second time
        // switches back, after which the group is expanded again.
        MenuItem sort = menu.getItem(0);
        details.onOptionsItemSelected(sort);
        ListView sorted = (ListView) costsTab.findViewById(R.id.budget_details_list_sort);
        assertEquals("33.33%", Screens.text(sorted.getAdapter().getView(0, null, sorted), R.id.percent_text));
        details.onOptionsItemSelected(sort);
        tree.expandGroup(0);

        // Exclude the chosen cost again.
        Screens.click(laidOut(tree).getChildAt(1).findViewById(R.id.budget_details_layout));
        // Quick action 0 on the chosen cost excludes it after yes: the item goes back to 0.00% and
        // the actual total keeps only Taxi's 15.
        Screens.quickAction(0);
        Screens.yes();
        assertEquals("Food 90.00 р. 0.00%", detailRow(tree, 0));
        assertEquals("90.00 р.\n15.00 р.", Screens.text(costsTab, R.id.total_sum));
    }

    @Test
    public void plannedItemNeedsANameAndASumAboveZero() {
        pay("buy_budget_family_budget");
        // The budget is added directly and its details are opened with the budgetId extra, with no
        // main screen involved.
        long home = new Budget(c).add("Home", "", false, "B1");
        BudgetDetailsActivity details = Robolectric.buildActivity(BudgetDetailsActivity.class,
                new Intent().putExtra("budgetId", home)).setup().get();
        View costsTab = Screens.page(details, details.getBudgetCostsFragmentTag());
        Screens.click(costsTab.findViewById(R.id.budget_add_button_bar));
        View d = Screens.dialog(details, "budgetDetailsEditFragment");

        ((EditText) d.findViewById(R.id.budget_edit_name)).setText("Food");
        ((EditText) d.findViewById(R.id.budget_edit_sum)).setText("0");
        // A sum of 0 is refused with the sum message even though a name is given.
        Screens.click(d.findViewById(R.id.budget_edit_button));
        assertEquals(c.getString(R.string.sum_required), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.budget_edit_name)).setText(" ");
        ((EditText) d.findViewById(R.id.budget_edit_sum)).setText("5");
        // A blank name is refused with the name message even though the sum is 5.
        Screens.click(d.findViewById(R.id.budget_edit_button));
        assertEquals(c.getString(R.string.name_required), ShadowToast.getTextOfLatestToast());

        // Nothing was saved and the dialog is still open for a fix.
        assertEquals(0, ((ExpandableListView) costsTab.findViewById(R.id.budget_costs_list)).getExpandableListAdapter()
                .getGroupCount());
        assertTrue(d.findViewById(R.id.budget_edit_button).isEnabled());
    }
}
