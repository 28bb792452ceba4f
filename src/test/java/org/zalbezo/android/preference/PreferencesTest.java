/*
 * Checks the preference screen and what the rest of the app does with its values: default account
 * and currency, the PIN lock, theme and language, the budget switch and hiding zero balances. Each
 * test sets a preference through PreferencesActivity with the Screens helpers and checks the value
 * stored in the default SharedPreferences. It then starts ZalbezoActivity again and checks what
 * its tabs, lists or dialogs show. The language test moves the JVM default Locale, which tearDown
 * puts back. The helpers at the end read the latest dialog's title, a spinner's selection and the
 * first account row's sums.
 */
package org.zalbezo.android.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.R;
import org.zalbezo.android.Screens;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.billing.BillingController;
import org.zalbezo.android.costs.Costs;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Rule
    public final FreshDb db = new FreshDb();

    /**
     * JUnit makes a new instance per test, so this holds the Locale from before that test's
     * changes.
     */
    private final Locale locale = Locale.getDefault();
    private App app;

    @Before
    public void setUp() {
        app = db.app();
    }

    @After
    public void tearDown() {
        // Without this, the Spanish default left by the language test would change the strings
        // that later tests compare.
        Locale.setDefault(locale);
    }

    @Test
    public void defaultAccountAndCurrencyArePreselected() {
        Account account = new Account(app);
        // The last argument is the account's public id.
        account.add("Cash", "", "RUR", false, "", "", false, "CASH", "A1");
        long card = account.add("Card", "", "EUR", false, "", "", false, "CARD", "A2");

        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ListPreference accounts = (ListPreference) prefs.findPreference(app.getString(R.string.pr_account_default));
        // Entries are ordered by name, Card before Cash, although Cash was added first.
        assertArrayEquals(new CharSequence[] {"Card", "Cash"}, accounts.getEntries());
        // The stored value is the account's id as a string, not its name, as the assertion below
        // reads it back.
        Screens.choosePreference(prefs, app.getString(R.string.pr_account_default), String.valueOf(card));
        Screens.choosePreference(prefs, app.getString(R.string.pr_currencies_default), "USD");
        assertEquals(String.valueOf(card), settings().getString(app.getString(R.string.pr_account_default), null));
        assertEquals("USD", settings().getString(app.getString(R.string.pr_currencies_default), null));

        ZalbezoActivity main = Screens.start();
        // A new cost starts on the default account, in that account's own currency.
        main.findViewById(R.id.costs_add_button_bar).performClick();
        View cost = Screens.dialog(main, "costsEditFragment");
        // The account spinner starts on Card, and the currency spinner on EUR, Card's own
        // currency, not the USD default chosen above.
        assertEquals("Card", selected(cost, R.id.account_list));
        assertEquals("EUR", selected(cost, R.id.costs_edit_currency_list));
        // A new account starts on the default currency.
        main.findViewById(R.id.account_add_button_bar).performClick();
        View newAccount = Screens.dialog(main, "accountEditFragment");
        // Only a new account falls back to the default currency, USD.
        assertEquals("USD", selected(newAccount, R.id.currencydefault));
    }

    @Test
    public void pinIsConfirmedThenAskedAtStart() {
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Tapping the auth preference opens the PIN dialog, whose first prompt is the plain PIN
        // title; one entry moves it to the confirm prompt.
        Screens.tapPreference(prefs, app.getString(R.string.pr_is_auth));
        assertEquals(app.getString(R.string.pin_code_summary), shownTitle());
        Screens.enterPin("1234");
        assertEquals(app.getString(R.string.pin_code_summary_confirm), shownTitle());
        Screens.enterPin("4321");
        // A confirmation that differs shows the no-confirm toast, and the check below finds
        // nothing stored under the md5 PIN key.
        assertEquals(app.getString(R.string.pin_code_no_confirm), ShadowToast.getTextOfLatestToast());
        assertEquals("", app.getSharedPreferences(PreferencesActivity.PREFS_NAME, 0)
                .getString(app.getString(R.string.pr_md5_pin_code), ""));
        Screens.enterPin("1234");
        // Entering 1234 now succeeds and the auth flag is stored as on.
        assertEquals(app.getString(R.string.pin_code_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(settings().getBoolean(app.getString(R.string.pr_is_auth), false));

        ZalbezoActivity main = Screens.start();
        View tabs = main.findViewById(R.id.main_layout);
        // With the PIN set, the main layout stays invisible until the right PIN; a wrong one only
        // shows a toast.
        assertEquals(View.INVISIBLE, tabs.getVisibility());
        assertEquals(app.getString(R.string.pin_code_summary), shownTitle());
        Screens.enterPin("0000");
        assertEquals(app.getString(R.string.main_pin_code_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, tabs.getVisibility());
        Screens.enterPin("1234");
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    @Test
    public void themeAndLanguageAreApplied() {
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The theme key is given as the literal theme_app, not through a string resource.
        Screens.choosePreference(prefs, "theme_app", "Dark");
        assertEquals(app.getString(R.string.change_preferences_message), ShadowToast.getTextOfLatestToast());
        Screens.choosePreference(prefs, app.getString(R.string.pr_language), "Español");
        assertEquals(app.getString(R.string.change_language_message), ShadowToast.getTextOfLatestToast());
        // Choosing Español moves the default Locale at once, before any restart.
        assertEquals("es", Locale.getDefault().getLanguage());

        // The next start of the app takes the saved language, and its screens the dark theme.
        Locale.setDefault(Locale.ENGLISH);
        // Calling onCreate again plays a new app start: after English was forced, it must read the
        // saved language back into both the default Locale and the resources' configuration.
        app.onCreate();
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("es", app.getResources().getConfiguration().locale.getLanguage());
        ZalbezoActivity main = Screens.start();
        // Tab 1 is the costs tab, whose title now comes from the Spanish strings.
        assertEquals("Gastos", main.getSupportActionBar().getTabAt(1).getText().toString());
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Ajustes", menu.findItem(R.id.menu_preferences).getTitle().toString());
        prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals("Idioma", prefs.findPreference(app.getString(R.string.pr_language)).getTitle().toString());
        TypedValue light = new TypedValue();
        // Under the dark theme, isLightTheme resolves to 0, meaning false.
        main.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }

    @Test
    public void budgetRowAndTabFollowShowBudget() {
        // A stored ticket for the buy_budget_family_budget sku turns the budget on, so the main
        // screen shows four tabs and the cost dialog a budget row.
        BillingController.saveTicketBilling(app,
                Collections.singletonList(Collections.singletonMap("sku", "buy_budget_family_budget")), "me");
        ZalbezoActivity main = Screens.start();
        assertEquals(4, main.getSupportActionBar().getTabCount());
        main.findViewById(R.id.costs_add_button_bar).performClick();
        assertEquals(View.VISIBLE, Screens.dialog(main, "costsEditFragment").findViewById(R.id.layout_budget).getVisibility());

        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // show_budget is on here, so one tap turns it off and shows the change-preferences toast.
        Screens.tapPreference(prefs, "show_budget");
        assertEquals(app.getString(R.string.change_preferences_message), ShadowToast.getTextOfLatestToast());
        assertFalse(settings().getBoolean("show_budget", true));

        // A new start reads the switch: three tabs, and the budget row is GONE in the cost dialog.
        main = Screens.start();
        assertEquals(3, main.getSupportActionBar().getTabCount());
        main.findViewById(R.id.costs_add_button_bar).performClick();
        assertEquals(View.GONE, Screens.dialog(main, "costsEditFragment").findViewById(R.id.layout_budget).getVisibility());
    }

    @Test
    public void zeroBalancesAreHiddenUntilTurnedOff() {
        Account account = new Account(app);
        long cash = account.add("Cash", "", "RUR", false, "", "", false, "CASH", "A1");
        Date yesterday = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
        // Cash gets 150 RUR and 10 USD as corrections; the 10 USD lunch cost below brings the USD
        // balance to exactly 0.
        account.addCorrection(cash, Currency.RUR, new BigDecimal("150"), yesterday, -1, "C1");
        account.addCorrection(cash, Currency.USD, new BigDecimal("10"), yesterday, -1, "C2");
        new Costs(app).add("Lunch", "", cash, Currency.USD, new BigDecimal("10"), yesterday, -1, "T1");

        ZalbezoActivity main = Screens.start();
        // Zero balances start hidden, so the row shows only the RUR sum.
        assertEquals("150.00 р.", accountSums(main));

        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The tap turns hide_zero_balances off, as the next check reads.
        Screens.tapPreference(prefs, "hide_zero_balances");
        assertFalse(settings().getBoolean("hide_zero_balances", true));

        main = Screens.start();
        // After a new start the 0.00 $ balance is listed beside the rouble one.
        assertTrue(accountSums(main).contains("0.00 $"));
    }

    // ---------------------------------------------------------------------------------------

    /** The title that the latest plain dialog shows, or null when it has no title bar. */
    private static String shownTitle() {
        // A title view that exists but is not shown also gives null, so a hidden title bar is not
        // read as a title.
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.R.id.title);
        return title == null || !title.isShown() ? null : title.getText().toString();
    }

    private SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static String selected(View dialog, int spinnerId) {
        // String.valueOf gives the item's text, or "null" when nothing is selected.
        return String.valueOf(((IcsSpinner) dialog.findViewById(spinnerId)).getSelectedItem());
    }

    /** Sums shown in the first row of the accounts tab. */
    private static String accountSums(ZalbezoActivity main) {
        ListView list = main.findViewById(R.id.account_list);
        // Row 0 is the first account, and trim strips the spacing around its sums.
        return Screens.text(list.getAdapter().getView(0, null, list), R.id.account_currency_sum).trim();
    }
}
