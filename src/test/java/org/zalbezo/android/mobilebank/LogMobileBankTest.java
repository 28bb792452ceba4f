/*
 * Checks that the mobile bank log, opened from the new-account dialog, shows what MobileBankDB
 * stored. Two entries are written straight to the database and the dialog's log button is pressed.
 * The activity the click asked for is then built by Robolectric from that intent. Each list row is
 * rendered through the adapter, and its four text fields are joined into one string per row.
 */
package org.zalbezo.android.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zalbezo.android.App;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.R;
import org.zalbezo.android.Screens;
import org.zalbezo.android.ZalbezoActivity;

@RunWith(RobolectricTestRunner.class)
public class LogMobileBankTest {

    /**
     * Supplies the App whose database the log entries are written to.
     */
    @Rule
    public final FreshDb db = new FreshDb();

    @Test
    public void logFromTheAccountDialogListsTheEntries() {
        App app = db.app();
        MobileBankDB log = new MobileBankDB(app);
        log.add("900", 1, "Purchase", "*1234", new BigDecimal("250.50"), "Shop", new Date(), new BigDecimal("1000"), "RUR", "RUR");
        // The second entry has no place (null) and USD as its last argument, which the row then
        // shows as the operation's currency.
        log.add("900", 2, "Deposit", "*1234", new BigDecimal("40"), null, new Date(), new BigDecimal("1040"), "RUR", "USD");

        ZalbezoActivity main = Screens.start();
        Screens.click(main.findViewById(R.id.account_add_button_bar));
        View dialog = Screens.dialog(main, "accountEditFragment");
        dialog.findViewById(R.id.mobile_bank_logs).performClick();

        // performClick only asks for an activity; the shadow returns that intent so the test can
        // check its target and build the screen from it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LogMobileBankActivity.class.getName(), started.getComponent().getClassName());
        LogMobileBankActivity screen = Robolectric.buildActivity(LogMobileBankActivity.class, started).setup().get();
        ListView list = screen.findViewById(R.id.log_list);
        // A TreeSet sorts the rendered rows, so the check does not depend on the adapter's order;
        // Deposit sorts before Purchase.
        Set<String> shown = new TreeSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(Screens.text(row, R.id.type_operation_name) + " | " + Screens.text(row, R.id.summa) + " | "
                    + Screens.text(row, R.id.card_number) + " | " + Screens.text(row, R.id.valut_operation));
        }
        // Each field carries its label from the row, and the sum drops the trailing zero, so
        // 250.50 shows as 250.5.
        assertEquals("[TYPE OPERATION NAME: Deposit | SUM:40 | CARD NUMBER: *1234 | VALUT OPERATION: USD, "
                + "TYPE OPERATION NAME: Purchase | SUM:250.5 | CARD NUMBER: *1234 | VALUT OPERATION: RUR]", shown.toString());
    }
}
