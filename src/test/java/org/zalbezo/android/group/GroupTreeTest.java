/*
 * Checks the group tree that Group builds for costs and income. setUp adds a Cash account, the
 * costs groups Transport > Car > Fuel and Food, and the income group Salary. It then books one
 * cost of 1 to each of Transport, Car, Car, Fuel and Food. Each test flattens Group.getTree
 * through getLinarTree with linear(), then reads one key per row with column(). It compares names,
 * counts and paths after the tree is built, after a group moves and after one is deleted.
 */
package org.zalbezo.android.group;

import static org.junit.Assert.assertEquals;
import static org.zalbezo.android.Screens.pid;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.costs.Costs;

/**
 * The group tree as the group list, the filter panel and the transaction dialog build it:
 * Group.getTree(null, dtype, 0) flattened by getLinarTree.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTreeTest {

    @Rule
    public final FreshDb db = new FreshDb();

    private App app;
    private Group group;
    private Costs costs;
    private long cash;
    /**
     * Ids of the costs groups made in setUp, used both as parent ids when nesting and as the group
     * of each cost.
     */
    private long transport, car, fuel, food;

    @Before
    public void setUp() {
        app = db.app();
        group = new Group(app);
        costs = new Costs(app);
        // The seventh argument is false here and true for the closed account in the first test, so
        // costs booked on Cash count in the tree.
        cash = new Account(app).add("Cash", "", "RUR", false, "", "", false, "EMPTY", pid());
        // As GroupEditFragment adds them: -1 is "no parent".
        transport = group.addCostsParentId("Transport", -1);
        car = group.addCostsParentId("Car", transport);
        fuel = group.addCostsParentId("Fuel", car);
        food = group.addCostsParentId("Food", -1);
        group.addIncomeParentId("Salary", -1);
        // Car gets two costs, which yields the counts asserted below: Food 1, Fuel 1, Car 2 + 1 =
        // 3, Transport 1 + 3 = 4.
        spend(cash, transport, car, car, fuel, food);
    }

    @Test
    public void treeNestsSubgroupsAndCountsTheirTransactions() {
        Account account = new Account(app);
        long closed = account.add("Old", "", "RUR", false, "", "", true, "EMPTY", pid());
        // Both costs go to an account added with the closed flag set, so the counts asserted next
        // are the same as after setUp alone.
        spend(closed, food, fuel);

        List<HashMap<String, String>> linear = linear("Costs");
        // Roots come ordered by name, Food before Transport, and each level below a root adds one
        // dash before the name.
        assertEquals(Arrays.asList("Food", "Transport", "–Car", "––Fuel"), column(linear, "name"));
        // A parent counts its own transactions and all below it; closed accounts are left out.
        assertEquals(Arrays.asList("1", "4", "3", "1"), column(linear, "count"));
        // Row 3 is Fuel, whose path joins its ancestors' names with slashes.
        assertEquals("Transport/Car/Fuel", linear.get(3).get("path"));

        // Index 1 of the roots is Transport; its first child is Car, which reports level 2, and
        // Car's first child carries Fuel's id.
        List<GroupTree> tree = group.getTree(null, "Costs", 0);
        GroupTree carNode = tree.get(1).getChildren().get(0);
        assertEquals(2, carNode.getLevel());
        assertEquals(Long.valueOf(fuel), carNode.getChildren().get(0).get_id());
        // The income tree holds only Salary, so the costs groups do not leak into it.
        assertEquals(Arrays.asList("Salary"), column(linear("Income"), "name"));
    }

    @Test
    public void movingAGroupRewritesThePathsBelowIt() {
        // Renaming Car to Auto with parent -1 makes it a root, and Fuel moves with it.
        group.edit(car, "Auto", -1);

        List<HashMap<String, String>> linear = linear("Costs");
        assertEquals(Arrays.asList("Auto", "–Fuel", "Food", "Transport"), column(linear, "name"));
        // Auto keeps its 2 own costs plus Fuel's 1 for 3, while Transport drops to its own single
        // cost.
        assertEquals(Arrays.asList("3", "1", "1", "1"), column(linear, "count"));
        assertEquals("Auto/Fuel", linear.get(1).get("path"));
    }

    @Test
    public void deletingAGroupKeepsItsTransactionsWithoutGroup() {
        // Deleting Food leaves its one cost in the database; only the group row leaves the tree.
        group.delete(food);

        assertEquals(Arrays.asList("Transport", "–Car", "––Fuel"), column(linear("Costs"), "name"));
        // That cost now has group_id -1, the same value used for "no parent" when groups are
        // added.
        Cursor c = app.getDb().rawQuery("select _id from transactiontab where group_id=-1", null);
        assertEquals(1, c.getCount());
        c.close();
    }

    private List<HashMap<String, String>> linear(String dtype) {
        List<HashMap<String, String>> linear = new ArrayList<HashMap<String, String>>();
        // getLinarTree fills the list handed to it, so a new list is made for each call.
        group.getLinarTree(group.getTree(null, dtype, 0), linear);
        return linear;
    }

    private static List<String> column(List<HashMap<String, String>> rows, String key) {
        List<String> values = new ArrayList<String>();
        // Values come back in row order; a row without the key adds null.
        for (HashMap<String, String> row : rows) values.add(row.get(key));
        return values;
    }

    /**
     * Books one cost of 1 RUR dated now on the given account for each id; a repeated id books
     * another cost to that group.
     */
    private void spend(long accountId, long... groupIds) {
        for (long groupId : groupIds) {
            costs.add("x", "", accountId, Currency.RUR, BigDecimal.ONE, new Date(), groupId, -1L, -1L, pid());
        }
    }
}
