/*
 * Drives the Accounts tab through its real dialogs and reads the rows back as text, using the
 * Screens helpers to tap rows, pick quick actions and fill fields. In the quick action popup of an
 * account row, item 0 opens the edit dialog, item 1 the details and item 2 the delete prompt. Each
 * row shows one "sum currency" line per currency ending in a newline, while the total joins the
 * currencies with newlines and has no trailing one. addAccount fills and saves the same
 * accountEditFragment dialog that the tests later reopen for edits.
 */
package org.zalbezo.android.account;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.R;
import org.zalbezo.android.Screens;
import org.zalbezo.android.ZalbezoActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Rule
    public final FreshDb db = new FreshDb();

    /**
     * Two accounts with start balances in two currencies, a drag, an edit of the name and
     * balance, the details with their running balance and a delete, as on the Accounts tab.
     */
    @Test
    public void addSortEditDetailsAndDeleteAccounts() throws Exception {
        ZalbezoActivity a = Screens.start();
        // The page is found through the fragment tag the activity reports, and the list and total
        // views are read from that page for the rest of the test.
        View page = Screens.page(a, a.getAccountFragmentTag());
        DragSortListView list = (DragSortListView) page.findViewById(R.id.account_list);
        TextView total = (TextView) page.findViewById(R.id.total_sum);

        // Cash uses currency position 0 and Card position 1, which the checks below show as "р."
        // and "$".
        addAccount(a, "Cash", "100", 0);
        addAccount(a, "Card", "50", 1);
        // The newest account comes first.
        assertEquals(asList("Card", "Cash"), Screens.column(list, R.id.account_name));
        assertEquals(asList("50.00 $\n", "100.00 р.\n"), Screens.column(list, R.id.account_currency_sum));
        assertEquals("100.00 р.\n50.00 $", total.getText().toString());

        // Dragging Card below Cash; the order is kept in the database (the edit reloads it).
        list.moveItem(0, 1);
        Screens.idle();
        assertEquals(asList("Cash", "Card"), Screens.column(list, R.id.account_name));

        Screens.tapRow(list, 0);
        Screens.quickAction(0);
        View edit = Screens.dialog(a, "accountEditFragment");
        assertEquals("Cash", ((TextView) edit.findViewById(R.id.account_edit_name)).getText().toString());
        Screens.type(edit.findViewById(R.id.account_edit_name), "Wallet");
        // A decimal comma is accepted: "120,5" is shown as 120.50.
        Screens.type(edit.findViewById(R.id.balance_sum), "120,5");
        Screens.click(edit.findViewById(R.id.account_edit_button));
        assertEquals(asList("Wallet", "Card"), Screens.column(list, R.id.account_name));
        assertEquals("120.50 р.\n50.00 $", total.getText().toString());

        // Details: the start balance and the correction of the edit, newest first, each with the
        // balance after it.
        Screens.tapRow(list, 0);
        Screens.quickAction(1);
        // Robolectric records the started intent without opening the screen, so the details
        // activity is built from that intent by hand.
        Intent details = shadowOf(a).getNextStartedActivity();
        final AccountDetailsActivity d = Robolectric.buildActivity(AccountDetailsActivity.class, details)
                .setup().get();
        final ListView entries = (ListView) d.findViewById(R.id.details_list);
        // The details list gets its adapter later than setup, so the test waits for it before
        // reading rows.
        Screens.waitFor(() -> entries.getAdapter() != null);
        // Start balance 100.00 and then the edit's correction of 120.50 - 100.00 = 20.50, newest
        // first; the total column gives the balance after each entry, 120.50 and then 100.00.
        assertEquals(asList("Balance correction", "Balance correction"), Screens.column(entries, R.id.name));
        assertEquals(asList("20.50 р.", "100.00 р."), Screens.column(entries, R.id.sum_income));
        assertEquals(asList("120.50 р.", "100.00 р."), Screens.column(entries, R.id.total));

        // After the drag, row 1 is Card; quick action 2 asks to delete it and yes confirms.
        Screens.tapRow(list, 1);
        Screens.quickAction(2);
        Screens.yes();
        assertEquals(asList("Wallet"), Screens.column(list, R.id.account_name));
        assertEquals("120.50 р.", total.getText().toString());
    }

    /** An account without a name is refused and the dialog stays open. */
    @Test
    public void newAccountNeedsAName() throws Exception {
        ZalbezoActivity a = Screens.start();
        // A name of one space is refused the same way as an empty one.
        addAccount(a, " ", "100", 0);
        assertEquals("Enter a name", Screens.toast());
        View d = Screens.dialog(a, "accountEditFragment");
        assertTrue(d.isShown());
        // The save button stays enabled, so the user can correct the name and try again.
        assertTrue(d.findViewById(R.id.account_edit_button).isEnabled());
        Screens.click(d.findViewById(R.id.account_edit_cancel_button));
        View page = Screens.page(a, a.getAccountFragmentTag());
        // Cancel closes the dialog with nothing saved, so the list has no rows.
        assertEquals(asList(), Screens.column((ListView) page.findViewById(R.id.account_list), R.id.account_name));
    }

    /**
     * A balance of zero is left out of the row and the totals; a closed account leaves the list
     * and the totals until the menu shows closed accounts.
     */
    @Test
    public void zeroBalancesAndClosedAccountsLeaveTheTotals() throws Exception {
        ZalbezoActivity a = Screens.start();
        View page = Screens.page(a, a.getAccountFragmentTag());
        ListView list = (ListView) page.findViewById(R.id.account_list);
        TextView total = (TextView) page.findViewById(R.id.total_sum);
        addAccount(a, "Cash", "100", 0);
        // Both accounts use currency position 0, so the total is one sum: 100 + 50.5 = 150.50.
        addAccount(a, "Card", "50,5", 0);
        assertEquals("150.50 р.", total.getText().toString());

        // Row 0 is Card, the newer account; setting its balance to 0 leaves its sum text empty and
        // drops it from the total.
        Screens.tapRow(list, 0);
        Screens.quickAction(0);
        View edit = Screens.dialog(a, "accountEditFragment");
        Screens.type(edit.findViewById(R.id.balance_sum), "0");
        Screens.click(edit.findViewById(R.id.account_edit_button));
        assertEquals(asList("", "100.00 р.\n"), Screens.column(list, R.id.account_currency_sum));
        assertEquals("100.00 р.", total.getText().toString());

        // Row 1 is Cash; closing it removes it from the list and takes its 100 out of the total,
        // which leaves the total empty because Card is at 0.
        Screens.tapRow(list, 1);
        Screens.quickAction(0);
        edit = Screens.dialog(a, "accountEditFragment");
        Screens.click(edit.findViewById(R.id.is_close_account));
        Screens.click(edit.findViewById(R.id.account_edit_button));
        assertEquals(asList("Card"), Screens.column(list, R.id.account_name));
        assertEquals("", total.getText().toString());

        // Once closed accounts are shown, Cash comes back with the "closed" text, only one row
        // carries that text, and its 100 counts in the total again.
        shadowOf(a).clickMenuItem(R.id.menu_show_closed_accounts);
        Screens.idle();
        assertEquals(asList("Card", "Cash"), Screens.column(list, R.id.account_name));
        assertEquals(asList("closed"), Screens.column(list, R.id.closed_text));
        assertEquals("100.00 р.", total.getText().toString());
    }

    /** Fills and saves the new-account dialog; currency is a position in the currency list. */
    static void addAccount(ZalbezoActivity a, String name, String balance, int currency) {
        // The add button is looked up on the activity rather than on the Accounts page.
        Screens.click(a.findViewById(R.id.account_add_button_bar));
        View d = Screens.dialog(a, "accountEditFragment");
        Screens.type(d.findViewById(R.id.account_edit_name), name);
        Screens.type(d.findViewById(R.id.balance_sum), balance);
        ((IcsSpinner) d.findViewById(R.id.currencydefault)).setSelection(currency);
        ((IcsSpinner) d.findViewById(R.id.balance_currency)).setSelection(currency);
        // Both currency spinners are given the same position before saving, so the start balance
        // is in the account's own default currency.
        Screens.click(d.findViewById(R.id.account_edit_button));
    }
}
