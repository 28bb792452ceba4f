package org.zalbezo.android.mobilebank;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalbezo.android.App;
import org.zalbezo.android.R;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.sqlite.DataSQLHelper;

@RunWith(RobolectricTestRunner.class)
public class LogMobileBankTest {

    @Before
    public void setUp() throws Exception {
        // The shared database helper outlives a Robolectric test; each test starts on its own file.
        Field helper = DataSQLHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @Test
    public void logFromTheAccountDialogListsTheEntries() {
        App app = (App) RuntimeEnvironment.getApplication();
        MobileBankDB log = new MobileBankDB(app);
        log.add("900", 1, "Purchase", "*1234", new BigDecimal("250.50"), "Shop", new Date(), new BigDecimal("1000"), "RUR", "RUR");
        log.add("900", 2, "Deposit", "*1234", new BigDecimal("40"), null, new Date(), new BigDecimal("1040"), "RUR", "USD");

        ZalbezoActivity main = Robolectric.buildActivity(ZalbezoActivity.class).setup().get();
        main.findViewById(R.id.account_add_button_bar).performClick();
        shadowOf(getMainLooper()).idle();
        View dialog = ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("accountEditFragment")).getView();
        dialog.findViewById(R.id.mobile_bank_logs).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LogMobileBankActivity.class.getName(), started.getComponent().getClassName());
        LogMobileBankActivity screen = Robolectric.buildActivity(LogMobileBankActivity.class, started).setup().get();
        ListView list = screen.findViewById(R.id.log_list);
        Set<String> shown = new TreeSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(text(row, R.id.type_operation_name) + " | " + text(row, R.id.summa) + " | "
                    + text(row, R.id.card_number) + " | " + text(row, R.id.valut_operation));
        }
        assertEquals("[TYPE OPERATION NAME: Deposit | SUM:40 | CARD NUMBER: *1234 | VALUT OPERATION: USD, "
                + "TYPE OPERATION NAME: Purchase | SUM:250.5 | CARD NUMBER: *1234 | VALUT OPERATION: RUR]", shown.toString());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
