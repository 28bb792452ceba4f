/*
 * Drives the costs, income, transfer and group-picking screens as a user would, and checks what
 * the lists, day totals, account balances and toasts show afterwards. Each test seeds data through
 * Group and Account or through the dialogs. It then opens the main activity, moves to a page and
 * works a dialog found by its fragment tag. The static helpers type into the shown views or read
 * them back, so a test can compare whole columns as lists of strings. Balances are read from the
 * Accounts tab, which lists Card before Cash.
 */
package org.zalbezo.android.costs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.R;
import org.zalbezo.android.Screens;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.group.Group;

@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    // Accounts in the dialog's account list: the newest first.
    static final int CARD = 0, CASH = 1;

    @Rule
    public final FreshDb db = new FreshDb();

    @Before
    public void setUp() {
        // Every test starts with one top-level costs group, Food, added with parent -1; the first
        // test's group picker taps row 0 expecting it.
        new Group(RuntimeEnvironment.getApplication()).addCostsParentId("Food", -1);
    }

    /** Cash with 1000 and an empty Card, made as the accounts dialog makes them. */
    static void accounts() {
        Account account = new Account(RuntimeEnvironment.getApplication());
        // Cash gets its starting 1000 as a correction, so later balances are 1000 minus costs plus
        // income and transfers. Card starts with no sum, which the Accounts tab shows as an empty
        // string.
        long cash = account.add("Cash", "", "RUR", false, "", "", false, "CASH", "A1");
        account.addCorrection(cash, Currency.RUR, new BigDecimal("1000"), "C1");
        account.add("Card", "", "RUR", false, "", "", false, "CARD", "A2");
    }

    /**
     * Costs and income added, edited and deleted through the transaction dialog, and a transfer:
     * the day list, its total and the account balances follow.
     */
    @Test
    public void addEditDeleteCostsIncomeAndTransfer() throws Exception {
        accounts();
        ZalbezoActivity a = Screens.start();
        View costs = Screens.page(a, a.getCostsFragment());
        ListView list = (ListView) costs.findViewById(R.id.costs_list);

        Screens.click(costs.findViewById(R.id.costs_add_button_bar));
        View d = Screens.dialog(a, "costsEditFragment");
        // A 250 cost from Cash with the comment weekly; its group and date are set through the
        // dialog's buttons below before it is saved.
        fill(d, "250", "Bread", CASH, "weekly");
        Screens.click(d.findViewById(R.id.costs_edit_group_button));
        // The group picker opened by the button is the latest dialog, and its row 0 is Food, the
        // only group made in setUp.
        ListView groups = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        Screens.tapRow(groups, 0);
        Screens.click(d.findViewById(R.id.costs_edit_date_button));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A day before today, so the list's day header reads Yesterday, which the column check
        // below expects.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DAY_OF_MONTH));
        Screens.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // Checked while the dialog is still open, after the date picker has closed: the group
        // picked earlier must still show.
        assertEquals("Food", Screens.text(d, R.id.costs_edit_group_text));
        Screens.click(d.findViewById(R.id.costs_edit_button));

        // The next dialog starts on the date chosen last.
        Screens.click(costs.findViewById(R.id.costs_add_button_bar));
        d = Screens.dialog(a, "costsEditFragment");
        fill(d, "50", "Milk", CASH, "");
        Screens.click(d.findViewById(R.id.costs_edit_button));

        // Both costs sit under one Yesterday header, so Milk took the date left from Bread, and
        // within the day Milk is listed first. Day total 50 + 250 = 300, and Cash drops from 1000
        // to 700 while Card still shows empty.
        assertEquals(asList("Yesterday"), Screens.column(list, R.id.date_field_item));
        assertEquals(asList("Milk", "Bread"), Screens.column(list, R.id.costs_name));
        assertEquals(asList("50.00 р.", "250.00 р."), Screens.column(list, R.id.costs_sum));
        assertEquals(asList("Cash", "Cash"), Screens.column(list, R.id.costs_account));
        assertEquals(asList("", "Food"), Screens.column(list, R.id.costs_group));
        assertEquals(asList("300.00 р."), dayTotals(list));
        assertEquals(asList("", "700.00 р.\n"), balances(a));

        // Edit: the dialog shows the saved cost.
        Screens.tapRow(list, 2);
        // Rows 1 and 2 are Milk and Bread, as the contents of the edit dialog opened by quick
        // action 0 confirm.
        Screens.quickAction(0);
        d = Screens.dialog(a, "costsEditFragment");
        assertEquals("weekly", Screens.text(d, R.id.costs_edit_description));
        assertEquals("Food", Screens.text(d, R.id.costs_edit_group_text));
        assertEquals("250", Screens.text(d, R.id.costs_edit_sum));
        // Lowering Bread to 200 changes the day total to 50 + 200 = 250.
        Screens.type(d.findViewById(R.id.costs_edit_sum), "200");
        Screens.click(d.findViewById(R.id.costs_edit_button));
        assertEquals(asList("50.00 р.", "200.00 р."), Screens.column(list, R.id.costs_sum));
        assertEquals(asList("250.00 р."), dayTotals(list));

        // Row 1 is Milk, and quick action 2 deletes it once confirmed. Cash becomes 1000 - 200 =
        // 800, and with one cost left no day-total text is found.
        Screens.tapRow(list, 1);
        Screens.quickAction(2);
        Screens.yes();
        assertEquals(asList("Bread"), Screens.column(list, R.id.costs_name));
        assertEquals(asList(), dayTotals(list));
        assertEquals(asList("", "800.00 р.\n"), balances(a));

        View income = Screens.page(a, a.getIncomeFragmentTag());
        Screens.click(income.findViewById(R.id.income_add_button_bar));
        d = Screens.dialog(a, "incomeEditFragment");
        // 1000 income to Card: Card shows 1,000.00 with a thousands separator while Cash stays
        // 800.
        fill(d, "1000", "Salary", CARD, "");
        Screens.click(d.findViewById(R.id.costs_edit_button));
        ListView incomeList = (ListView) income.findViewById(R.id.income_list);
        assertEquals(asList("Salary"), Screens.column(incomeList, R.id.costs_name));
        assertEquals(asList("1,000.00 р.\n", "800.00 р.\n"), balances(a));

        // A 300 transfer from Card, the source set by fill, to Cash, set on the second spinner:
        // Card 1000 - 300 = 700 and Cash 800 + 300 = 1,100. The transfer is listed on both the
        // costs and the income page.
        Screens.click(costs.findViewById(R.id.transfer_button_bar));
        d = Screens.dialog(a, "transferEditFragment");
        fill(d, "300", "To wallet", CARD, "");
        ((IcsSpinner) d.findViewById(R.id.to_account_list)).setSelection(CASH);
        Screens.idle();
        Screens.click(d.findViewById(R.id.costs_edit_button));
        assertEquals(asList("700.00 р.\n", "1,100.00 р.\n"), balances(a));
        assertEquals(asList("To wallet", "Bread"), Screens.column(list, R.id.costs_name));
        assertEquals(asList("To wallet", "Salary"), Screens.column(incomeList, R.id.costs_name));
    }

    /**
     * Without an account a cost is refused with the dialog's own message and the dialog stays;
     * an account made from the dialog is then taken, the empty sum is kept as 0, and the cost is
     * dated now, not when the app started. A transfer to the account it comes from is refused.
     */
    @Test
    public void missingAccountAndSameAccountTransferAreRefused() throws Exception {
        // No account is made before this test's first save, so that save has none to choose.
        ZalbezoActivity a = Screens.start();
        // Sleeps to the next whole second, for example 700 ms when the clock reads ...300 ms. The
        // value of now, cut to seconds, is then later than the second in which the activity
        // started, and a cost dated at start-up would fail the query below.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        View costs = Screens.page(a, a.getCostsFragment());
        ListView list = (ListView) costs.findViewById(R.id.costs_list);

        Screens.click(costs.findViewById(R.id.costs_add_button_bar));
        View d = Screens.dialog(a, "costsEditFragment");
        Screens.type(d.findViewById(R.id.costs_edit_name), "Bread");
        Screens.click(d.findViewById(R.id.costs_edit_button));
        // The refusal leaves the same dialog d open, so it can be saved again after the account is
        // made.
        assertEquals("Choose an account", Screens.toast());
        assertTrue(d.isShown());
        assertEquals(asList(), Screens.column(list, R.id.costs_name));

        // An account saved from the cost dialog becomes its chosen account without fill, as the
        // Cash column below shows.
        Screens.click(d.findViewById(R.id.add_account));
        View account = Screens.dialog(a, "accountEditFragment");
        Screens.type(account.findViewById(R.id.account_edit_name), "Cash");
        Screens.click(account.findViewById(R.id.account_edit_button));
        Screens.click(d.findViewById(R.id.costs_edit_button));
        assertEquals(asList("Cash"), Screens.column(list, R.id.costs_account));
        assertEquals(asList("0.00 р."), Screens.column(list, R.id.costs_sum));
        // The query compares the stored date with now as text in the yyyy-MM-dd HH:mm:ss form;
        // exactly one row, the Bread cost, must qualify.
        assertEquals(1, Screens.count("select _id from transactiontab where date >= '" + now + "'"));

        // Cash is the only account, so the transfer's source and target are both Cash and the
        // same-account refusal follows.
        Screens.click(costs.findViewById(R.id.transfer_button_bar));
        d = Screens.dialog(a, "transferEditFragment");
        Screens.type(d.findViewById(R.id.costs_edit_sum), "300");
        Screens.click(d.findViewById(R.id.costs_edit_button));
        assertEquals("The two accounts of a transfer must differ", Screens.toast());
        assertTrue(d.isShown());
        // Only Bread is listed, so the refused transfer saved nothing.
        assertEquals(asList("Bread"), Screens.column(list, R.id.costs_name));
    }

    /**
     * The add screen that the widgets open stays open when the cost is refused. A sum typed with
     * a decimal comma is saved as that amount.
     */
    @Test
    public void commaSumIsKeptAndTheAddScreenStaysOnARefusal() throws Exception {
        // The add screen is built on its own before any account exists, so saving at once is
        // refused.
        CostsAddActivity host = Robolectric.buildActivity(CostsAddActivity.class).setup().get();
        View d = Screens.dialog(host, "costsEditFragment");
        Screens.click(d.findViewById(R.id.costs_edit_button));
        assertEquals("Choose an account", Screens.toast());
        // The host must not finish on a refusal; the toast alone reports it.
        assertFalse(host.isFinishing());

        accounts();
        ZalbezoActivity a = Screens.start();
        View costs = Screens.page(a, a.getCostsFragment());
        Screens.click(costs.findViewById(R.id.costs_add_button_bar));
        d = Screens.dialog(a, "costsEditFragment");
        // 12,5 is typed with a decimal comma and must be listed as 12.50.
        fill(d, "12,5", "Bread", CASH, "");
        Screens.click(d.findViewById(R.id.costs_edit_button));
        assertEquals(asList("12.50 р."), Screens.column((ListView) costs.findViewById(R.id.costs_list), R.id.costs_sum));
    }

    /** The group pick-list: a search narrows it, and a blank search brings the whole tree back. */
    @Test
    public void groupSearchNarrowsThePickListAndBlankSearchRestoresIt() throws Exception {
        accounts();
        // A second top-level group beside Food from setUp, so a search has a group to leave out.
        new Group(RuntimeEnvironment.getApplication()).addCostsParentId("Car", -1);
        ZalbezoActivity a = Screens.start();
        View costs = Screens.page(a, a.getCostsFragment());
        Screens.click(costs.findViewById(R.id.costs_add_button_bar));
        View d = Screens.dialog(a, "costsEditFragment");
        Screens.click(d.findViewById(R.id.costs_edit_group_button));
        Dialog pick = ShadowDialog.getLatestDialog();
        ListView groups = (ListView) pick.findViewById(R.id.dialog_list);
        // Sorted so the check does not depend on the order of the tree's rows.
        assertEquals(asList("Car", "Food"), sorted(Screens.column(groups, R.id.item)));

        // The lower-case fo still finds Food, and the blank search that follows must bring both
        // groups back.
        Screens.type(pick.findViewById(R.id.dialog_search), "fo");
        assertEquals(asList("Food"), Screens.column(groups, R.id.item));
        Screens.type(pick.findViewById(R.id.dialog_search), "");
        assertEquals(asList("Car", "Food"), sorted(Screens.column(groups, R.id.item)));

        // After ca only Car is left, so row 0 is Car.
        Screens.type(pick.findViewById(R.id.dialog_search), "ca");
        Screens.tapRow(groups, 0);
        assertEquals("Car", Screens.text(d, R.id.costs_edit_group_text));
    }

    /**
     * Sorts the given list in place and returns it, so the caller's list is changed as well.
     */
    static List<String> sorted(List<String> texts) {
        java.util.Collections.sort(texts);
        return texts;
    }

    /**
     * Serves the cost, income and transfer dialogs alike, which share these field ids; account is
     * a spinner position, CARD or CASH.
     */
    static void fill(View d, String sum, String name, int account, String comment) {
        Screens.type(d.findViewById(R.id.costs_edit_sum), sum);
        Screens.type(d.findViewById(R.id.costs_edit_name), name);
        Screens.type(d.findViewById(R.id.costs_edit_description), comment);
        ((IcsSpinner) d.findViewById(R.id.account_list)).setSelection(account);
        // Follows setSelection so the selection takes effect in the dialog before the caller
        // saves.
        Screens.idle();
    }

    /** The balances on the Accounts tab, in its order (Card, Cash). */
    static List<String> balances(ZalbezoActivity a) {
        // Switches the activity to the Accounts page. Each balance text ends in a line break, and
        // an account with no sum shows an empty string.
        View accounts = Screens.page(a, a.getAccountFragmentTag());
        return Screens.column((AdapterView<?>) accounts.findViewById(R.id.account_list), R.id.account_currency_sum);
    }

    /** The texts of the day-total rows of a transaction list. */
    static List<String> dayTotals(ListView list) {
        List<String> totals = new ArrayList<String>();
        // Each row is built anew with a null convertView, so rows off screen are read too. Rows
        // without a total_day_layout add nothing, and each child TextView of one adds its text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ViewGroup day = (ViewGroup) row.findViewById(R.id.total_day_layout);
            for (int j = 0; day != null && j < day.getChildCount(); j++) {
                totals.add(((TextView) day.getChildAt(j)).getText().toString());
            }
        }
        return totals;
    }
}
