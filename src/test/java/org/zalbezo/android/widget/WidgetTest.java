package org.zalbezo.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.R;
import org.zalbezo.android.Screens;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.costs.CostsAddActivity;
import org.zalbezo.android.income.IncomeAddActivity;
import org.zalbezo.android.preference.PreferencesActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Rule
    public final FreshDb db = new FreshDb();

    private App app;
    private ShadowAppWidgetManager widgets;
    private long cash;
    private long card;
    private Intent started;

    @Before
    public void setUp() {
        app = db.app();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        Account account = new Account(app);
        cash = account.add("Cash", "", "RUR", false, "", "", false, "CASH", "A1");
        card = account.add("Card", "", "USD", false, "", "", false, "CARD", "A2");
        Date yesterday = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
        account.addCorrection(cash, Currency.RUR, new BigDecimal("1234.56"), yesterday, -1, "C1");
        account.addCorrection(card, Currency.USD, new BigDecimal("10.40"), yesterday, -1, "C2");
    }

    @Test
    public void widgetShowsTheChosenAccountAndOpensItsAddScreens() {
        int id = widgets.createWidget(Widget1x2.class, R.layout.widget_1x2_2);
        Widget1x2Config config = configure(Widget1x2Config.class, id, "Card", false, true);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // A 2x1 widget for all accounts (the default account is Cash), both redrawn one right
        // after the other.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pr_account_default), String.valueOf(cash)).commit();
        configure(Widget2x1Config.class, widgets.createWidget(Widget2x1.class, R.layout.widget_2x1_2), null, false, false);
        Widget1x2.updateTheWidget();
        Widget2x1.updateTheWidget();

        View widget = widgets.getViewFor(id);
        assertEquals("Card", Screens.text(widget, R.id.name_account));
        assertEquals("10.40 $", Screens.text(widget, R.id.sum_accounts));
        assertEquals(app.getResources().getColor(android.R.color.holo_blue_dark),
                ((ColorDrawable) widget.getBackground()).getColor());

        assertEquals("Card", accountInAddScreen(widget, R.id.widget_add_costs, CostsAddActivity.class, "costsEditFragment"));
        assertEquals("Card", accountInAddScreen(widget, R.id.widget_add_income, IncomeAddActivity.class, "incomeEditFragment"));
    }

    @Test
    public void widgetForAllAccountsRoundsAndOpensTheDefaultAccount() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pr_account_default), String.valueOf(cash)).commit();
        int id = widgets.createWidget(Widget2x1.class, R.layout.widget_2x1_2);
        configure(Widget2x1Config.class, id, null, true, false);

        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.all), Screens.text(widget, R.id.name_account));
        assertEquals("1,235 р.\n10 $", Screens.text(widget, R.id.sum_accounts));
        assertEquals(app.getResources().getColor(android.R.color.black),
                ((ColorDrawable) widget.getBackground()).getColor());

        assertEquals("Cash", accountInAddScreen(widget, R.id.widget_add_costs, CostsAddActivity.class, "costsEditFragment"));
        // The dialog reads the account as a long; -1 means none given.
        assertEquals(-1L, started.getExtras().get("account_id"));
    }

    @Test
    public void sumsAreHiddenWhenAPinIsSetUnlessAllowed() {
        int id = widgets.createWidget(Widget1x2.class, R.layout.widget_1x2_2);
        configure(Widget1x2Config.class, id, "Cash", true, false);
        assertEquals("Cash", Screens.text(widgets.getViewFor(id), R.id.name_account));

        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Screens.tapPreference(prefs, app.getString(R.string.pr_is_auth));
        Screens.enterPin("1234");
        Screens.enterPin("1234");
        assertEquals("PIN", Screens.text(widgets.getViewFor(id), R.id.name_account));
        assertEquals("", Screens.text(widgets.getViewFor(id), R.id.sum_accounts));

        Screens.tapPreference(prefs, app.getString(R.string.pr_show_widget_acc));
        assertEquals("Cash", Screens.text(widgets.getViewFor(id), R.id.name_account));
        assertEquals("1,235 р.", Screens.text(widgets.getViewFor(id), R.id.sum_accounts));
    }

    // ---------------------------------------------------------------------------------------

    /** Runs the config screen of the widget: one account (by name) or all, rounding, style. */
    private <T extends Activity> T configure(Class<T> screen, int id, String account,
            boolean round, boolean blue) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        T config = Robolectric.buildActivity(screen, intent).setup().get();
        Spinner accounts = config.findViewById(R.id.list_accounts);
        if (account == null) {
            ((CheckBox) config.findViewById(R.id.all_accounts)).performClick();
        } else {
            for (int i = 0; i < accounts.getCount(); i++) {
                Cursor c = (Cursor) accounts.getItemAtPosition(i);
                if (account.equals(c.getString(c.getColumnIndex("name")))) accounts.setSelection(i);
            }
        }
        if (round != ((CheckBox) config.findViewById(R.id.round_sum)).isChecked()) {
            config.findViewById(R.id.round_sum).performClick();
        }
        if (blue) config.findViewById(R.id.radioButtonBlue).performClick();
        config.findViewById(R.id.save_button).performClick();
        Screens.idle();
        return config;
    }

    /** Taps the button of the widget and returns the account the opened dialog starts on. */
    private String accountInAddScreen(View widget, int button, Class<? extends AppCompatActivity> screen, String tag) {
        widget.findViewById(button).performClick();
        started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        AppCompatActivity host = Robolectric.buildActivity(screen, started).setup().get();
        View dialog = Screens.dialog(host, tag);
        return String.valueOf(((IcsSpinner) dialog.findViewById(R.id.account_list)).getSelectedItem());
    }
}
