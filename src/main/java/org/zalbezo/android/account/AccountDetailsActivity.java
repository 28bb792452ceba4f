/*
 * Shows one account's transactions split by currency, with one action-bar tab per currency the
 * account uses. onCreate takes the account's own default currency, or the app preference when it
 * is blank, builds the tabs and selects the tab for that currency. Selecting a tab runs
 * LoadCursorTask, which queries that currency's transactions on a background thread and binds them
 * to the list. Tapping a row opens a quick-action popup. Edit opens TransactionEditFragment in
 * transfer, income or costs mode, and delete removes the row through Account, Income or Costs and
 * then reloads the selected tab. The shared orm helper lives from onCreate to onDestroy.
 */
package org.zalbezo.android.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.zalbezo.android.ActionItem;
import org.zalbezo.android.App;
import org.zalbezo.android.QuickAction;
import org.zalbezo.android.R;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.costs.TransactionEditFragment;
import org.zalbezo.android.income.Income;

/**
 * Подробно счета
 */
public class AccountDetailsActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, ActionBar.TabListener {

    /**
     * Opened in onCreate, used by every list and row query, and closed in onDestroy.
     */
    private Account orm;
    private Long accountId;
    private ListView lv;
    /**
     * Cursor most recently delivered by LoadCursorTask, replaced on every reload and closed in
     * onDestroy.
     */
    private Cursor cursorList;

    private ProgressBar loadingBar;
    /**
     * Holds the currency whose tab should load first. While it is non-null, onTabSelected ignores
     * every other tab, so selections made while tabs are being added start no load; the first load
     * clears it.
     */
    private String selectTabeName = null;

    /**
     * Получаем все транзакции для указанной валюты
     */
    private Cursor getCurrencyAccount(String currency) {
        // Called from doInBackground; the activity is asked to manage the returned cursor with its
        // own lifecycle.
        Cursor cursor = orm.selectAllTransactions(accountId, currency);
        startManagingCursor(cursor);
        return cursor;
    }

    /**
     * Binds the "name" and "total" columns to the row views; each call installs a new adapter in
     * place of the previous one.
     */
    private void showElements(Cursor cursor) {

        // формируем столбцы сопоставления
        String[] from = new String[] { "name", "total" };
        int[] to = new int[] { R.id.name, R.id.total };

        // создааем адаптер и настраиваем список
        CostsListCursorAdapter sca = new CostsListCursorAdapter(
                getApplicationContext(), R.layout.details_account_item, cursor,
                from, to);
        lv.setAdapter(sca);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme from App is applied before setContentView so the inflated views use it.
        setTheme(((App) getApplication()).getThemeApp());
        setContentView(R.layout.details_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        orm = new Account(getApplicationContext());

        // The launching intent must carry a long "accountId" extra; getLong returns 0 when that
        // key is absent.
        accountId = getIntent().getExtras().getLong("accountId");
        lv = (ListView) findViewById(R.id.details_list);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);

        getSupportActionBar().setNavigationMode(
                ActionBar.NAVIGATION_MODE_TABS);
        String tabName = null;
        String currency = null;

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);

        // The app-wide preference, defaulting to "RUR", is used only when the account has no
        // non-blank currency of its own.
        String currencyDefault = settings.getString(
                this.getString(R.string.pr_currencies_default), "RUR");
        Cursor cursor = orm.selectOneField(accountId);

        if (cursor != null) {
            String currencydefault = cursor.getString(cursor
                    .getColumnIndex("currencydefault"));
            String accountName = cursor.getString(cursor
                    .getColumnIndex("name"));

            // The title with the account name is set only inside this branch, so an account with a
            // blank currencydefault keeps the default title.
            if (currencydefault != null && !currencydefault.trim().equals("")) {
                currencyDefault = currencydefault;

                setTitle(getResources().getText(R.string.account) + ":"
                        + accountName);
            }
            cursor.close();
        }

        Cursor cursorCurrencies = orm.selectAllCurrencyAccount(accountId);
        if (cursorCurrencies != null) {
            List<String> currencies = new ArrayList<String>();
            // Collects each currency the account uses; the case-insensitive match records the
            // default in its stored spelling for onTabSelected's exact comparison.
            while (cursorCurrencies.moveToNext()) {
                currency = cursorCurrencies.getString(cursorCurrencies
                        .getColumnIndex("currency"));
                currencies.add(currency);
                if (currency.equalsIgnoreCase(currencyDefault))
                    selectTabeName = currency;
            }

            // The first tab is selected at first, then the tab matching the default replaces it.
            // For tabs [USD, RUR, EUR] with default "rur", USD is selected at i=0, RUR at i=1 and
            // nothing at i=2; only the RUR selection loads data, because selectTabeName is "RUR".
            int selectedTab = 0;
            int i = 0;
            for (Object obj : currencies
                    .toArray((Object[]) new String[currencies.size()])) {

                ActionBar.Tab tab = getSupportActionBar().newTab();
                if (tabName == null) {
                    tabName = (String) obj;
                    selectedTab = i;
                }
                if (((String) obj).equalsIgnoreCase(currencyDefault)) {
                    tabName = (String) obj;
                    selectedTab = i;
                }

                tab.setText((String) obj);
                tab.setTabListener(this);

                getSupportActionBar().addTab(tab);
                if (selectedTab == i)
                    getSupportActionBar().selectTab(tab);

                i++;
            }
            cursorCurrencies.close();
        }

        // Row taps are wired only after the tabs exist and the first load has been requested.
        lv.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        try {
            // Any exception here is ignored, including a null cursorList when no load has
            // finished.
            cursorList.close();
        } catch (Exception e) {
        }
        try {
            orm.close();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /** Нажатие на элемент списка **/

    @Override
    public void onItemClick(AdapterView<?> a, View view, int position,
            final long _id) {
        // _id is the row id of the tapped list item; only its dtype and transfer_id are read
        // before the cursor is closed.
        Cursor cursor = orm.selectOneTransaction(_id);
        if (cursor != null) {
            final String dtype = cursor.getString(cursor
                    .getColumnIndex("dtype"));

            final long transverId = cursor.getLong(cursor
                    .getColumnIndex("transfer_id"));
            stopManagingCursor(cursor);
            cursor.close();

            QuickAction mQuickAction = new QuickAction(this);

            // A Correction outside a transfer gets no Edit item, so Delete sits at position 0. The
            // handler below therefore maps position 0 of such a Correction to delete.
            if (transverId > 0 || !dtype.equalsIgnoreCase("Correction")) {
                ActionItem edit = new ActionItem(getResources().getDrawable(
                        R.drawable.ic_menu_edit));
                edit.setTitle(getString(R.string.edit));
                mQuickAction.addActionItem(edit);
            }

            ActionItem delete = new ActionItem(getResources().getDrawable(
                    R.drawable.delete));

            delete.setTitle(getString(R.string.delete));
            mQuickAction.addActionItem(delete);

            // setup the action item click listener
            mQuickAction
                    .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(int pos) {
                            // A transfer id takes precedence over dtype, so a transfer row of any
                            // dtype opens the transfer editor keyed by the transfer id instead of
                            // the row id. A row with any other dtype and no transfer opens
                            // nothing.
                            if (pos == 0 && (transverId > 0 || !dtype.equalsIgnoreCase("Correction"))) { // Edit item
                                if (transverId > 0) {

                                    DialogFragment dialogFragment = new TransactionEditFragment(
                                            transverId,
                                            TransactionEditFragment.TRANSFER_EDIT_FRAGMENT);
                                    // Retaining the instance keeps the dialog fragment across
                                    // configuration changes such as rotation.
                                    dialogFragment.setRetainInstance(true);
                                    dialogFragment.show(
                                            getSupportFragmentManager(), "transferEditFragment");

                                } else if (dtype.equalsIgnoreCase("Income")) {
                                    DialogFragment dialogFragment = new TransactionEditFragment(
                                            _id,
                                            TransactionEditFragment.INCOME_EDIT_FRAGMENT);
                                    dialogFragment.setRetainInstance(true);
                                    dialogFragment.show(
                                            getSupportFragmentManager(), "incomeEditFragment");

                                } else if (dtype.equalsIgnoreCase("Costs")) {
                                    DialogFragment dialogFragment = new TransactionEditFragment(
                                            _id,
                                            TransactionEditFragment.COSTS_EDIT_FRAGMENT);
                                    dialogFragment.setRetainInstance(true);
                                    dialogFragment.show(
                                            getSupportFragmentManager(), "costsEditFragment");
                                }
                            } else if (pos == 1 || (pos == 0 && transverId <= 0 && dtype.equalsIgnoreCase("Correction"))) { // delete item
                                // The confirmation cannot be dismissed by back or outside taps, so
                                // the user must answer yes or no.
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        AccountDetailsActivity.this);

                                builder.setMessage(R.string.question_deleted);
                                builder.setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int Id) {
                                                // Deletion follows the same precedence as editing:
                                                // the whole transfer by its id first, otherwise by
                                                // dtype using the row id.
                                                if (transverId > 0) {

                                                    Account orm = new Account(
                                                            AccountDetailsActivity.this);
                                                    orm.deleteTransfer(transverId);

                                                } else if (dtype
                                                        .equalsIgnoreCase("Income")) {
                                                    Income orm = new Income(
                                                            AccountDetailsActivity.this);
                                                    orm.delete(_id);

                                                } else if (dtype
                                                        .equalsIgnoreCase("Costs")) {
                                                    Costs orm = new Costs(
                                                            AccountDetailsActivity.this);
                                                    orm.delete(_id);

                                                } else if (dtype
                                                        .equalsIgnoreCase("Correction")) {
                                                    Account orm = new Account(
                                                            AccountDetailsActivity.this);
                                                    orm.deleteCorrection(_id);

                                                }
                                                // Reloads the currently selected tab after any of
                                                // the deletions above, even when no dtype matched.
                                                updateElements();
                                            }
                                        });

                                builder.setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int Id) {
                                                dialog.cancel();

                                            }
                                        });
                                builder.setCancelable(false);

                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });

            // Shows like popup menu...show quick action box
            mQuickAction.show(view);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and swap the progress bar and list; only
     * the query runs in doInBackground.
     */
    class LoadCursorTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
            Cursor cursor = null;
            try {

                // params[0] is the trimmed tab text, that is the currency code.
                cursor = getCurrencyAccount(params[0]);
                if (cursor != null) {

                    // Stepping forward and back touches the cursor on the background thread and
                    // returns it to before its first row.
                    cursor.moveToNext();
                    if (cursor != null) {
                        cursor.moveToPrevious();
                    } else {
                        return null;
                    }

                }
            } catch (Exception e) {
                // Any failure yields a null result, which leaves the old adapter in place when the
                // list is shown again.
                e.printStackTrace();
                cursor = null;
            }

            return cursor;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            cursorList = result;
            if (result != null) {
                showElements(result);
            }

            // The bar is hidden and the list shown whether or not a cursor arrived.
            loadingBar.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        }

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Loads when no pending tab is recorded or when this tab's text equals it. With
        // selectTabeName "RUR", selecting USD does nothing and selecting RUR loads.
        if (selectTabeName == null
                || ((selectTabeName != null) && (selectTabeName
                        .equals(tab.getText().toString().trim())))) {

            new LoadCursorTask().execute(tab.getText().toString().trim());
            // Cleared so that every later tab switch loads its currency.
            selectTabeName = null;
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Reloads the selected tab's currency and does nothing when there is no action bar, no
     * selected tab or no tab text.
     */
    public void updateElements() {
        if (getSupportActionBar() == null
                || getSupportActionBar().getSelectedTab() == null
                || getSupportActionBar().getSelectedTab().getText() == null) {

        } else {
            new LoadCursorTask().execute(getSupportActionBar().getSelectedTab()
                    .getText().toString().trim());
        }
    }

}
