/*
 * Robolectric UI tests for cost templates. setUp stores one account and one cost of 250 named
 * "Bread". The first test makes a template from that cost's quick action, applies it from the
 * template list dialog, edits its name and sum, applies it again and deletes it, checking the cost
 * list after each step. The second test saves and destroys the activity while the template editor
 * is open, restores it from the bundle and checks that saving updates the existing template.
 * openTemplates is the shared way to reach the template list.
 */
package org.zalbezo.android.template;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.R;
import org.zalbezo.android.Screens;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.costs.Costs;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    @Rule
    public final FreshDb db = new FreshDb();

    private long cash;

    @Before
    public void setUp() {
        Account account = new Account(RuntimeEnvironment.getApplication());
        // The account id is kept because the second test stores its template against this account.
        cash = account.add("Cash", "", "RUR", false, "", "", false, "CASH", "A1");
        new Costs(RuntimeEnvironment.getApplication()).add("Bread", "", cash, Currency.RUR,
                new BigDecimal("250"), new Date(), -1, -1, -1, "T1");
    }

    /**
     * A template made from a cost, applied from the template list, edited and deleted.
     */
    @Test
    public void makeApplyEditAndDeleteTemplate() throws Exception {
        ZalbezoActivity a = Screens.start();
        View costs = Screens.page(a, a.getCostsFragment());
        ListView list = (ListView) costs.findViewById(R.id.costs_list);

        // Tapping the cost row and choosing the second quick action opens the make-template
        // dialog, prefilled with the cost's name.
        Screens.tapRow(list, 1);
        Screens.quickAction(1);
        Dialog make = ShadowDialog.getLatestDialog();
        assertEquals("Bread", ((TextView) make.findViewById(R.id.name)).getText().toString());
        Screens.type(make.findViewById(R.id.name), "Daily bread");
        Screens.click(make.findViewById(R.id.add_button));
        assertEquals("The template was created", Screens.toast());

        ListView templates = openTemplates(a, costs);
        assertEquals(asList("Daily bread"), Screens.column(templates, R.id.label));
        Screens.tapRow(templates, 0);
        Screens.yes();
        // Applying the template after confirmation adds a second cost, so the list shows two Bread
        // rows.
        assertEquals(asList("Bread", "Bread"), Screens.column(list, R.id.costs_name));

        templates = openTemplates(a, costs);
        // The row view is built straight from the adapter so its edit button can be clicked
        // without a layout pass.
        Screens.click(templates.getAdapter().getView(0, null, templates).findViewById(R.id.edit));
        View edit = Screens.dialog(a, "transactionEditFragment");
        assertEquals("Daily bread", Screens.text(edit, R.id.edit_name_template));
        assertEquals("250", Screens.text(edit, R.id.costs_edit_sum));
        Screens.type(edit.findViewById(R.id.edit_name_template), "Big bread");
        Screens.type(edit.findViewById(R.id.costs_edit_sum), "300");
        Screens.click(edit.findViewById(R.id.costs_edit_button));
        // The open template list shows the new name at once, without being reopened.
        assertEquals(asList("Big bread"), Screens.column(templates, R.id.label));
        Screens.tapRow(templates, 0);
        Screens.yes();
        // Applying the edited template adds a 300 cost, listed before the two earlier 250 costs.
        assertEquals(asList("300.00 р.", "250.00 р.", "250.00 р."), Screens.column(list, R.id.costs_sum));

        templates = openTemplates(a, costs);
        Screens.click(templates.getAdapter().getView(0, null, templates).findViewById(R.id.delete));
        Screens.yes();
        // After confirming the deletion the template list is empty.
        assertEquals(asList(), Screens.column(templates, R.id.label));
    }

    /**
     * A template being edited is still that template when the app comes back from the saved
     * state (e.g. after the system closed it): saving changes it instead of adding another.
     */
    @Test
    public void templateEditorKeepsItsTemplateAfterRestore() throws Exception {
        new Template(RuntimeEnvironment.getApplication()).add("Daily bread", "Bread", "", cash, -1, -1,
                "RUR", "250", -1, "Costs", -1, 1, "P1");
        // A controller is kept so the activity's state can be saved and its lifecycle ended below.
        ActivityController<ZalbezoActivity> c = Robolectric.buildActivity(ZalbezoActivity.class,
                Screens.launcher()).setup();
        ZalbezoActivity a = c.get();
        Screens.idle();
        ListView templates = openTemplates(a, Screens.page(a, a.getCostsFragment()));
        Screens.click(templates.getAdapter().getView(0, null, templates).findViewById(R.id.edit));

        Bundle state = new Bundle();
        // The saved bundle holds the open edit dialog; a new activity set up from it recreates
        // that dialog under the same tag.
        c.saveInstanceState(state).pause().stop().destroy();
        a = Robolectric.buildActivity(ZalbezoActivity.class, Screens.launcher()).setup(state).get();
        Screens.idle();
        View edit = Screens.dialog(a, "transactionEditFragment");
        // The button reads "Edit" rather than an add label, so the restored dialog still refers to
        // the stored template.
        assertEquals("Edit", Screens.text(edit, R.id.costs_edit_button));
        assertEquals("Daily bread", Screens.text(edit, R.id.edit_name_template));
        Screens.type(edit.findViewById(R.id.costs_edit_sum), "300");
        Screens.click(edit.findViewById(R.id.costs_edit_button));
        // One row means saving changed the existing template instead of inserting a second one.
        assertEquals(1, new Template(a).selectAll().getCount());
    }

    /**
     * Opens the template list dialog from the costs page's template bar and returns its ListView.
     */
    static ListView openTemplates(ZalbezoActivity a, View costs) {
        Screens.click(costs.findViewById(R.id.template_button_bar));
        return (ListView) Screens.dialog(a, "templateListDialog").findViewById(R.id.template_list);
    }
}
