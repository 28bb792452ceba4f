/*
 * Drives the groups screen opened from the main menu: adding, renaming, searching and deleting
 * groups in the costs tree, opening a group's transactions, and refusing a blank name on the
 * income tab. The helpers find a tab's list fragment by its type string, read its rows, tap a
 * row's quick action and fill the group dialog found by its fragment tag. The first test relies on
 * Food and Meat getting the ids 1 and 2.
 */
package org.zalbezo.android.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.R;
import org.zalbezo.android.Screens;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.costs.CostsActivity;

@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {

    @Rule
    public final FreshDb db = new FreshDb();

    /** Opens the groups screen from the main menu item, as the user does. */
    private GroupActivity openGroups(int menuId) {
        return Screens.openFromMenu(menuId, GroupActivity.class);
    }

    /**
     * Looks through the activity's fragments for the GroupListFragment whose getdType() equals
     * dType; the AssertionError fails the test if none is attached.
     */
    private static GroupListFragment list(GroupActivity a, String dType) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof GroupListFragment && dType.equals(((GroupListFragment) f).getdType())) {
                return (GroupListFragment) f;
            }
        }
        throw new AssertionError("no list " + dType);
    }

    /** What the group list shows, row by row. */
    private static List<String> rows(GroupListFragment f) {
        // Child rows read with a leading dash, as in "–Meat".
        return Screens.column((ListView) f.getView().findViewById(R.id.group_list), R.id.item);
    }

    /** Taps a row and then the n-th item of the quick action popup (edit, details, delete). */
    private static void rowAction(GroupListFragment f, int row, int action) {
        Screens.tapRow((ListView) f.getView().findViewById(R.id.group_list), row);
        Screens.quickAction(action);
    }

    /** Fills the open group dialog (name, parent row) and saves it. */
    private static void saveGroup(GroupActivity a, String name, int parentRow) {
        // parentRow is a spinner position: 0 leaves the group at the top, and 1 picks the first
        // group, as Meat under Food shows.
        View d = Screens.dialog(a, "groupEditFragment");
        ((EditText) d.findViewById(R.id.group_edit_name)).setText(name);
        ((IcsSpinner) d.findViewById(R.id.parent_group)).setSelection(parentRow);
        Screens.click(d.findViewById(R.id.group_edit_button));
    }

    @Test
    public void costsGroupsTreeAddEditSearchTransactionsDelete() {
        GroupActivity a = openGroups(R.id.menu_groups_costs);
        GroupListFragment costs = list(a, "Costs");

        costs.getView().findViewById(R.id.group_add_button_bar).performClick();
        saveGroup(a, "Food", 0);
        costs.getView().findViewById(R.id.group_add_button_bar).performClick();
        saveGroup(a, "Meat", 1);
        assertEquals(Arrays.asList("Food", "–Meat"), rows(costs));

        // Renaming the parent renames the path of its child, which the search shows.
        rowAction(costs, 0, 0);
        // Renaming Food keeps it at the top and keeps Meat as its child.
        saveGroup(a, "Meals", 0);
        assertEquals(Arrays.asList("Meals", "–Meat"), rows(costs));
        ((EditText) costs.getView().findViewById(R.id.group_search)).setText("mea");
        // A search lists each match with its full path, so the child shows as Meals/Meat under the
        // new name.
        assertEquals(Arrays.asList("Meals", "Meals/Meat"), rows(costs));
        // Clearing the search brings the tree back, so rows 0 and 1 are Meals and Meat again for
        // the actions below.
        costs.getView().findViewById(R.id.clear_search).performClick();

        // The transactions of a group are those of the group and of its children.
        long account = new Account(a).add("Cash", "", "RUR", false, null, null, false, "EMPTY", "A1");
        // Group id 2 is Meat and -1 is no group, so only Steak belongs to the Meals tree.
        new Costs(a).add("Steak", "", account, Currency.RUR, new BigDecimal("30"), new Date(), 2, "T1");
        new Costs(a).add("Bus", "", account, Currency.RUR, new BigDecimal("5"), new Date(), -1, "T2");
        // Details for Meals start CostsActivity with the ids of Meals and its child joined as "1,
        // 2", along with the group's path.
        rowAction(costs, 0, 1);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(CostsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1, 2", details.getStringExtra("group_id"));
        assertEquals("Meals", details.getStringExtra("group_path"));
        // The started intent is used to build CostsActivity, whose first day must hold Steak
        // alone.
        CostsActivity shown = Robolectric.buildActivity(CostsActivity.class, details).setup().get();
        ExpandableListView days = (ExpandableListView) shown.findViewById(R.id.costs_list);
        View first = days.getExpandableListAdapter().getChildView(0, 0, false, null, days);
        assertEquals("Steak", Screens.text(first, R.id.costs_name));
        assertEquals(1, days.getExpandableListAdapter().getChildrenCount(0)); // not the cost without a group

        // Deleting row 1, Meat, after confirming leaves Meals alone.
        rowAction(costs, 1, 2);
        Screens.yes();
        assertEquals(Arrays.asList("Meals"), rows(costs));
    }

    @Test
    public void incomeGroupsOpenOnTheirTabAndBlankNameIsRefused() {
        GroupActivity a = openGroups(R.id.menu_groups_income);
        // The income menu item opens the pager on its second page, index 1.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        GroupListFragment income = list(a, "Income");

        income.getView().findViewById(R.id.group_add_button_bar).performClick();
        // A name of spaces only is refused with the name_required toast; the dialog stays open, so
        // saveGroup finds it again for Salary.
        saveGroup(a, "  ", 0);
        assertEquals(a.getString(R.string.name_required), ShadowToast.getTextOfLatestToast());
        saveGroup(a, "Salary", 0);
        assertEquals(Arrays.asList("Salary"), rows(income));
        // The income group does not appear in the costs list.
        assertEquals(Arrays.asList(), rows(list(a, "Costs")));
    }
}
