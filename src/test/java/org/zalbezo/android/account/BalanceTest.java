/*
 * Checks account balances at the data layer by calling Account, Costs and Income on the test App's
 * database, the same way the dialogs do. newAccount adds the account row and then its start
 * balance as a correction. balance() reads one currency's sum for one account from
 * selectCurrencySum, and total() adds up the per-currency sums across all accounts. Most rows are
 * dated a day back so that they count toward today's balance; one test uses a future date to show
 * that such rows do not count yet.
 */
package org.zalbezo.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.zalbezo.android.Screens.count;
import static org.zalbezo.android.Screens.pid;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.income.Income;

/**
 * Account balances as the account list reads them (Account.selectCurrencySum) after the calls
 * the transaction and account dialogs make.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    /**
     * One day in milliseconds, written as a long product so that it cannot overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public final FreshDb db = new FreshDb();

    private App app;
    private Account account;
    private Costs costs;
    private Income income;
    private Date dayAgo;

    @Before
    public void setUp() {
        app = db.app();
        account = new Account(app);
        costs = new Costs(app);
        income = new Income(app);
        // dayAgo is set for each test from the clock, one day before the current time.
        dayAgo = new Date(System.currentTimeMillis() - DAY);
    }

    @Test
    public void costsAndIncomeMoveTheBalance() {
        long cash = newAccount("Cash", "1000");
        long card = newAccount("Card", "0");
        assertEquals(1000, balance(cash, "RUR"), 0.001);

        long salary = income.add("Salary", "", cash, Currency.RUR, new BigDecimal("500"), dayAgo, -1, -1L, -1L, pid());
        long food = costs.add("Food", "", cash, Currency.RUR, new BigDecimal("200.50"), dayAgo, -1, -1L, -1L, pid());
        costs.add("Hotel", "", cash, Currency.USD, new BigDecimal("50"), dayAgo, -1, -1L, -1L, pid());
        // 1000 + 500 income - 200.50 food = 1299.5 in RUR; the USD cost starts a separate currency
        // row at -50 instead of being converted.
        assertEquals(1299.5, balance(cash, "RUR"), 0.001);
        assertEquals(-50, balance(cash, "USD"), 0.001);

        costs.edit(food, "Food", "", cash, Currency.RUR, new BigDecimal("300"), dayAgo, -1, -1L, -1L);
        // With food raised to 300: 1000 + 500 - 300 = 1200.
        assertEquals(1200, balance(cash, "RUR"), 0.001);

        // Moving the cost to Card gives Cash back 300 (1500) and takes it from Card (-300).
        costs.edit(food, "Food", "", card, Currency.RUR, new BigDecimal("300"), dayAgo, -1, -1L, -1L);
        assertEquals(1500, balance(cash, "RUR"), 0.001);
        assertEquals(-300, balance(card, "RUR"), 0.001);

        income.delete(salary);
        costs.delete(food);
        assertEquals(1000, balance(cash, "RUR"), 0.001);
        assertEquals(0, balance(card, "RUR"), 0.001);
    }

    @Test
    public void transferMovesMoneyBetweenAccountsUntilDeleted() {
        long cash = newAccount("Cash", "0");
        long card = newAccount("Card", "0");

        // The first account argument is the one the money leaves (card -100) and the second is the
        // one it reaches (cash +100).
        long transfer = account.addTransfer("ATM", "", card, cash, Currency.RUR, new BigDecimal("100"), dayAgo, pid());
        assertTrue(transfer > 0);
        assertEquals(-100, balance(card, "RUR"), 0.001);
        assertEquals(100, balance(cash, "RUR"), 0.001);

        account.editTransfer(transfer, "ATM", "", card, cash, Currency.RUR, new BigDecimal("150"), dayAgo);
        assertEquals(-150, balance(card, "RUR"), 0.001);
        assertEquals(150, balance(cash, "RUR"), 0.001);

        account.deleteTransfer(transfer);
        assertEquals(0, balance(card, "RUR"), 0.001);
        assertEquals(0, balance(cash, "RUR"), 0.001);
        // No transactiontab rows remain at all, which also shows that the zero start balances left
        // no correction rows.
        assertEquals(0, count("select _id from transactiontab"));
    }

    @Test
    public void correctionSetsTheBalanceAndDeletingItUndoesIt() {
        long cash = newAccount("Cash", "0");
        costs.add("Food", "", cash, Currency.RUR, new BigDecimal("30"), dayAgo, -1, -1L, -1L, pid());

        // The balance is -30 after the food cost, so reaching 70 is a +100 correction; returning
        // to 20 afterwards is a further -50.
        long up = account.addCorrection(cash, Currency.RUR, new BigDecimal("70"), pid());
        assertEquals(70, balance(cash, "RUR"), 0.001);
        // Same balance again: nothing to correct.
        assertEquals(-1, account.addCorrection(cash, Currency.RUR, new BigDecimal("70"), pid()));
        account.addCorrection(cash, Currency.RUR, new BigDecimal("20"), pid());
        assertEquals(20, balance(cash, "RUR"), 0.001);

        // Removing the +100 correction leaves 20 - 100 = -80, so a correction is kept as a fixed
        // amount and not as a target balance.
        account.deleteCorrection(up);
        assertEquals(-80, balance(cash, "RUR"), 0.001);
    }

    @Test
    public void rowsDatedInTheFutureDoNotCountYet() {
        long cash = newAccount("Cash", "0");
        // A cost dated two days ahead does not lower today's balance, which stays at 0.
        costs.add("Rent", "", cash, Currency.RUR, new BigDecimal("40"), new Date(System.currentTimeMillis() + 2 * DAY), -1, -1L, -1L, pid());
        assertEquals(0, balance(cash, "RUR"), 0.001);

        // The correction is taken against today's balance, so the planned row keeps its effect.
        long correction = account.addCorrection(cash, Currency.RUR, new BigDecimal("100"), pid());
        Cursor c = account.selectOneFieldCorrection(correction);
        assertEquals(100, c.getDouble(c.getColumnIndex("sum")), 0.001);
        c.close();
    }

    @Test
    public void deletingAnAccountKeepsTheOtherLegOfItsTransfers() {
        long cash = newAccount("Cash", "0");
        long card = newAccount("Card", "0");
        account.addTransfer("ATM", "", card, cash, Currency.RUR, new BigDecimal("100"), dayAgo, pid());

        // Deleting Card removes the account and the transfer row, while Cash keeps its +100 leg
        // with transfer_id set to -1.
        account.delete(card);
        assertNull(account.selectOneField(card));
        assertEquals(100, balance(cash, "RUR"), 0.001);
        assertEquals(0, count("select _id from transfer"));
        assertEquals(1, count("select _id from transactiontab where account_id=" + cash + " and transfer_id=-1"));
    }

    @Test
    public void hiddenClosedAccountsLeaveTheTotal() {
        long cash = newAccount("Cash", "100");
        long old = newAccount("Old", "30");
        Cursor c = account.selectOneField(old);
        // Old is saved again with its own icon and a true value in the eighth argument, which is
        // the value total(true) then leaves out.
        account.edit(old, "Old", "", "RUR", false, "", "", true, c.getString(c.getColumnIndex("icon")));
        c.close();

        // Hiding closed accounts gives 100; counting them gives 100 + 30 = 130.
        assertEquals(100, total(true), 0.001);
        assertEquals(130, total(false), 0.001);
        assertEquals(100, balance(cash, "RUR"), 0.001);
    }

    /**
     * As AccountEditFragment adds an account: the row, then its start balance as a correction.
     */
    private long newAccount(String name, String startBalance) {
        // The account row is added first, then its start balance as a correction, in the same
        // order as the account dialog uses.
        long id = account.add(name, "", "RUR", false, "", "", false, "EMPTY", pid());
        account.addCorrection(id, Currency.RUR, new BigDecimal(startBalance), pid());
        return id;
    }

    /**
     * Returns column 1 of the row whose currency matches, or 0 when that currency has no row, as
     * for an account that only has USD rows.
     */
    private double balance(long accountId, String currency) {
        Cursor c = account.selectCurrencySum(accountId);
        double sum = 0;
        while (c.moveToNext()) {
            if (currency.equals(c.getString(c.getColumnIndex("currency")))) sum = c.getDouble(1);
        }
        c.close();
        return sum;
    }

    /**
     * Adds column 1 of every row without looking at the currency, so the result is only a
     * meaningful total when all rows share one currency, as they do in the test that calls it.
     */
    private double total(boolean hideClosed) {
        Cursor c = account.selectCurrencySum(hideClosed);
        double sum = 0;
        while (c.moveToNext()) sum += c.getDouble(1);
        c.close();
        return sum;
    }
}
