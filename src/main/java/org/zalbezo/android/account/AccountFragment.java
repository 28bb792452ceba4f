/*
 * Shows the user's accounts in a drag-sortable list, with balances per currency for each account
 * and a grand total per currency, and routes taps to edit, detail, delete, add and transfer
 * actions. onCreateView builds the views, the Account data helper and the icon map, then calls
 * showElements. showElements reloads listAccounts from the database, binds a fresh IconicAdapter
 * over that same list and fills the total text. Dragging a row reorders listAccounts through the
 * adapter, and updateSort writes the new order back and queues each account for sync. The delete
 * dialog, updateElements and the two flag setters all end in another showElements pass.
 */
package org.zalbezo.android.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mobeta.android.dslv.DragSortListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

import org.zalbezo.android.ActionItem;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.QuickAction;
import org.zalbezo.android.R;
import org.zalbezo.android.billing.BillingController;
import org.zalbezo.android.costs.TransactionEditFragment;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;

public class AccountFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Request code passed with the details screen that showDetailsAccount starts.
     */
    static final int EDIT_ACCOUNT = 1;
    /**
     * Database helper created in onCreateView; every query, sort update and delete goes through
     * it, so showElements must not run before it exists.
     */
    private Account account;
    /**
     * Rebuilt by each showElements call. It is backed by listAccounts, so its remove and insert
     * calls reorder that list directly.
     */
    private IconicAdapter adapter;
    private Cursor cursorList;
    /**
     * Set in onCreate from the app theme and used only to choose the light or dark drag-handle
     * image.
     */
    private boolean lightTheme = true;
    private DragSortListView lv;
    /**
     * Row maps holding _id, name, icon and isclose in the order the database returned them;
     * positions here match the list positions used by clicks and drags.
     */
    private ArrayList<AccountItem> listAccounts = new ArrayList<AccountItem>();
    /**
     * Maps an account's stored icon code to its drawable; a code missing from this table makes the
     * row hide its icon.
     */
    private Hashtable<String, Integer> iconArray = new Hashtable<String, Integer>();
    /**
     * Passed to both selectAll and selectCurrencySum, so it changes which rows the list and the
     * total are built from; its setter reloads the screen.
     */
    private boolean account_show_icon = true;
    private TextView total_sum;
    /**
     * When true, the drag handle on every row is hidden.
     */
    private boolean account_sort_icon = true;
    /**
     * Read in onCreateView and used by the row adapter; showElements reads the same preference
     * itself for the grand total.
     */
    private Boolean hide_zero_balances = true;

    /**
     * Список всех доступных счетов пользователя
     *
     * @return Список счетов
     */
    private Cursor getAccounts() {

        return account.selectAll(account_show_icon);

    }

    /**
     * Заполняет список всех доступных счетов пользователя
     */
    private void getListAccounts() {

        Cursor accounts;
        accounts = getAccounts();

        // A new list replaces the old one, so any adapter built before this call still points at
        // the previous list; showElements builds a new adapter right after for that reason.
        listAccounts = new ArrayList<AccountItem>();
        while (accounts.moveToNext()) {
            AccountItem row = new AccountItem();
            row.put(AccountItem._ID, accounts.getLong(accounts.getColumnIndex(AccountItem._ID)));
            row.put(AccountItem.NAME, accounts.getString(accounts.getColumnIndex(AccountItem.NAME)));
            row.put(AccountItem.ICON, accounts.getString(accounts.getColumnIndex(AccountItem.ICON)));
            row.put(AccountItem.IS_CLOSE, accounts.getString(accounts.getColumnIndex(AccountItem.IS_CLOSE)));
            listAccounts.add(row);
        }
        accounts.close();

    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // DragSortListView reports the start and end positions of a finished drag, and
            // moveItems applies them.
            moveItems(from, to);
        }
    };

    private void moveItems(final int from, final int to) {
        // An empty list has nothing to move, which also keeps adapter.getItem from being called
        // when there are no rows.
        if (listAccounts.size() > 0) {
            AccountItem item = adapter.getItem(from);
            adapter.remove(item);
            // Removing first and then inserting at the target shifts the rows in between; for
            // example, moving position 0 to 2 in A,B,C gives B,C,A.
            adapter.insert(item, to);

            // Saves the order right after each drop.
            updateSort();
        }
    }

    /**
     * Rounds to the given number of decimal places by scaling, rounding to a long and scaling
     * back. With places 2, 0.004 becomes 0.4, rounds to 0 and returns 0.0, while 0.005 becomes 0.5
     * and returns 0.01. Negative places are rejected.
     */
    public static double round(double value, int places) {
        if (places < 0)
            throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    private void showElements() {

        // The list must be reloaded before the adapter is built, because the adapter is
        // constructed over the current listAccounts.
        getListAccounts();

        adapter = new IconicAdapter();
        lv.setAdapter(adapter);
        lv.setDropListener(onDrop);

        // The hide-zero setting is read again here on every refresh instead of being taken from
        // the field.
        Boolean hide_zero_balances = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("hide_zero_balances", true);

        StringBuilder cru_name = new StringBuilder();
        String cru;

        // Each row gives a currency code and, in column 1, the summed amount for that currency.
        Cursor cursor = account.selectCurrencySum(account_show_icon);

        while (cursor.moveToNext()) {
            cru = cursor.getString(cursor.getColumnIndex(AccountItem.CURRENCY));
            double sum = cursor.getDouble(1);

            // When hiding is on, a sum that rounds to zero at two decimals, such as 0.004 or
            // -0.003, is left out of the total.
            if (hide_zero_balances && round(sum, 2) == 0) {
                continue;
            }
            cru_name.append(Currency.valueOf(cru).format(new BigDecimal(sum)));
            cru_name.append("\n");
        }

        cursor.close();
        // Drops the newline after the last currency; when every sum was skipped the builder is
        // empty and the text is cleared.
        if (cru_name.length() > 0) {
            cru_name.deleteCharAt(cru_name.length() - 1);
        }
        total_sum.setText(cru_name.toString());
    }

    private void updateSort() {
        // With zero or one account there is no order to save, so nothing is written or synced.
        if (listAccounts != null && listAccounts.size() > 1) {
            long id;
            int changeServerId = 0;
            SynchDb synchDbHelper = new SynchDb(getActivity(), account.getSQLiteDatabase());
            String t = "";
            for (int indexInList = 0; indexInList < listAccounts.size(); indexInList++) {
                id = (Long) ((AccountItem) listAccounts.get(indexInList)).get(AccountItem._ID);
                // Builds CASE branches that give the first row the highest sort value; for three
                // accounts the values are 3, 2 and 1 from top to bottom.
                t += " WHEN _id=" + id + " THEN " + (listAccounts.size() + 1 - (indexInList + 1));

                // Every account is queued for sync; a positive result for any of them marks that
                // the sync service should be started.
                if (synchDbHelper.addToDispatcherPublic("EDIT_ACCOUNT", "account", id) > 0) {
                    changeServerId = 1;
                }
            }
            // The WHEN fragment is handed to Account.updateSort, which applies the whole new order
            // in one call.
            account.updateSort(t);

            if (changeServerId == 1) {

                SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The sync service is started only if the sync preference is on.
                if (pr.getBoolean(getString(R.string.pr_is_sync), false))
                    getActivity().startService(new Intent(getActivity(), SyncService4.class));

            }
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.account_add_button_bar) {
            showAddAccount();
        } else if (id == R.id.transfer_button_bar) {
            showTransfer();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int theme = ((App) getActivity().getApplication()).getThemeApp();
        if (theme == R.style.Theme_Zalbezo_Sherlock_Light) {
            lightTheme = true;
        } else {
            lightTheme = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.account_fragment, container, false);

        // Caches the preference for the row adapter. It is read only when the view is created, so
        // rows pick up a later change only after the view is rebuilt.
        hide_zero_balances = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("hide_zero_balances", true);

        // Registers this fragment's tag, but only when the host is ZalbezoActivity.
        if (getActivity() instanceof ZalbezoActivity)
            ((ZalbezoActivity) getActivity()).setAccountFragmentTag(getTag());

        Button addButton = (Button) v.findViewById(R.id.account_add_button_bar);
        ImageButton addTransferFast = (ImageButton) v.findViewById(R.id.transfer_button_bar);
        total_sum = (TextView) v.findViewById(R.id.total_sum);

        // Must be created before showElements below, which queries through it.
        account = new Account(getActivity());

        lv = (DragSortListView) v.findViewById(R.id.account_list);

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        lv.setOnItemClickListener(this);

        addButton.setOnClickListener(this);
        addTransferFast.setOnClickListener(this);

        iconArray = new Hashtable<String, Integer>();
        iconArray.put("ZALBEZO", R.drawable.acc_icon_zalbezo);
        iconArray.put("CASH", R.drawable.acc_icon_cash);
        iconArray.put("SAFE", R.drawable.acc_icon_safe);
        iconArray.put("CARD", R.drawable.acc_icon_card);
        iconArray.put("VISA", R.drawable.acc_icon_visa);
        iconArray.put("MASTER_CARD", R.drawable.acc_icon_mastercard);
        iconArray.put("AMERICAN_EXPRESS", R.drawable.acc_icon_americanexpress);

        // First load of the list and totals; lv, total_sum, account and iconArray are all set by
        // this point.
        showElements();

        return v;
    }

    @Override
    public void onDestroy() {

        try {
            cursorList.close();
            account.close();
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes listAccounts, which matches the adapter's order because the adapter
        // is backed by that list.
        final Long id_item = (Long) ((listAccounts.get(position))).get(AccountItem._ID);

        final QuickAction quickAction = new QuickAction(getActivity());

        ActionItem nextItemEdit = new ActionItem(getResources().getDrawable(R.drawable.ic_menu_edit));
        nextItemEdit.setTitle(getString(R.string.edit));
        ActionItem nextItemViewCost = new ActionItem(getResources().getDrawable(R.drawable.ic_menu_details));
        nextItemViewCost.setTitle(getString(R.string.account_detalisation));
        ActionItem nextItemDelete = new ActionItem(getResources().getDrawable(R.drawable.delete));
        nextItemDelete.setTitle(getString(R.string.delete));

        quickAction.addActionItem(nextItemEdit);
        quickAction.addActionItem(nextItemViewCost);
        quickAction.addActionItem(nextItemDelete);

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(int pos) {
                // Positions follow the order in which the three action items were added: edit,
                // details, delete.
                if (pos == 0)
                    showEditAccount(id_item);
                else if (pos == 1)
                    showDetailsAccount(id_item);
                else if (pos == 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.question_deleted_account);
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The account is deleted only after the user confirms, and
                                    // then the list and totals are rebuilt.
                                    account.delete(id_item);
                                    updateElements();
                                }
                            });
                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
                    // The dialog can be closed only with one of its two buttons.
                    builder.setCancelable(false);

                    AlertDialog alert = builder.create();

                    alert.show();
                }
            }
        });

        quickAction.show(v);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.add_account) {
            showAddAccount();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        final View v = getView();
        if (v != null) {
            Boolean del_reclama = BillingController.isPurchased(getActivity(), "remove_ads_family_budget");
            Boolean buy_budget = BillingController.isPurchased(getActivity(), "buy_budget_family_budget");
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.account_layout);

            if (!del_reclama) {
                buy_budget.booleanValue();
            }
        }

    }

    /**
     * Changing either flag reloads the list and totals at once, so the view must already have been
     * created.
     */
    public void setAccount_show_icon(boolean account_show_icon) {
        this.account_show_icon = account_show_icon;
        showElements();
    }

    public void setAccount_sort_icon(boolean account_sort_icon) {
        this.account_sort_icon = account_sort_icon;
        showElements();
    }

    /**
     * Новый счет
     */
    public void showAddAccount() {
        // setRetainInstance keeps the dialog fragment across configuration changes; the tag
        // identifies it in the fragment manager.
        DialogFragment newFragment = new AccountEditFragment();
        newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "accountEditFragment");
    }

    /**
     * Детализация счета
     */
    public void showDetailsAccount(long id) {

        Intent intent = new Intent();
        // The id travels under the "accountId" extra, and the result comes back with request code
        // EDIT_ACCOUNT.
        intent.putExtra("accountId", (long) id);
        intent.setClass(getActivity(), AccountDetailsActivity.class);
        startActivityForResult(intent, EDIT_ACCOUNT);

    }

    public void showEditAccount(long accountId) {
        // Same dialog as showAddAccount, but constructed with the id of the account to edit.
        DialogFragment newFragment = new AccountEditFragment(accountId);
        newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "accountEditFragment");
    }

    /**
     * Перевод денежных средств
     */
    public void showTransfer() {
        // Opens the transaction dialog in its transfer mode.
        DialogFragment newFragment = new TransactionEditFragment(TransactionEditFragment.TRANSFER_EDIT_FRAGMENT);
        newFragment.setRetainInstance(true);
        newFragment.show(getFragmentManager(), "transferEditFragment");
    }

    /**
     * Public entry point for a full reload of the list and totals.
     */
    public void updateElements() {
        showElements();
    }

    // Класс для отображения элементов списка
    class IconicAdapter extends ArrayAdapter<AccountItem> {
        IconicAdapter() {
            // Binds to listAccounts itself, so drags through this adapter change that list.
            super(getActivity(), R.layout.account_item, listAccounts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.account_item, parent, false);
            }
            row.setLayoutParams(row.getLayoutParams());
            final AccountItem account = listAccounts.get(position);
            // получаем данные для текущей строки
            long account_id = (Long) account.get(AccountItem._ID);
            String name = (String) account.get(AccountItem.NAME);
            String icon = (String) account.get(AccountItem.ICON);
            String isclose = (String) account.get(AccountItem.IS_CLOSE);

            String currency;
            // Each row runs its own query for that account's sums per currency, giving one line
            // per currency.
            Cursor cursor = AccountFragment.this.account.selectCurrencySum(account_id);
            StringBuilder cru_name = new StringBuilder();
            StringBuilder cru_sum = new StringBuilder();

            while (cursor.moveToNext()) {
                currency = cursor.getString(cursor
                        .getColumnIndex(AccountItem.CURRENCY));
                double sum = cursor.getDouble(1);
                // Uses the field read in onCreateView; zero sums are skipped for both columns at
                // once, so the name and amount lines stay matched.
                if (hide_zero_balances && round(sum, 2) == 0) {
                    continue;
                }
                Currency cru = Currency.valueOf(currency);
                // Currency names and formatted amounts are appended in the same order, one per
                // line, so the two TextViews line up line by line.
                cru_name.append(getActivity().getText(cru.getName()));
                cru_name.append("\n");

                cru_sum.append(cru.format(new BigDecimal(sum)));
                cru_sum.append("\n");

            }
            cursor.close();
            AccountFragment.this.account.close();

            // находим элементы строки счета
            TextView nameView = (TextView) row.findViewById(R.id.account_name);
            TextView sumView = (TextView) row
                    .findViewById(R.id.account_currency_sum);
            TextView currencyView = (TextView) row.findViewById(R.id.account_currency);
            ImageView iconView = (ImageView) row.findViewById(R.id.icon);
            ImageView grabber = (ImageView) row.findViewById(R.id.icon_grabber);
            TextView closed_text = (TextView) row.findViewById(R.id.closed_text);

            // The stored flag is the string "1" for a closed account, which shows the closed
            // label.
            if (isclose.equalsIgnoreCase("1")) {
                closed_text.setVisibility(View.VISIBLE);
            } else {
                closed_text.setVisibility(View.GONE);
            }

            if (icon != null && iconArray.containsKey(icon)) {
                iconView.setImageResource(iconArray.get(icon));
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }

            // заполняем их данными из текущего объекта
            if (nameView != null) {
                nameView.setText(name);
            }
            if (sumView != null) {
                sumView.setText(cru_sum.toString());
            }
            if (currencyView != null) {
                currencyView.setText(cru_name.toString());
            }

            // The drag handle is hidden when account_sort_icon is true; otherwise it is shown with
            // the image that matches the theme.
            if (account_sort_icon) {
                grabber.setVisibility(View.GONE);
            } else {
                if (lightTheme) {
                    grabber.setImageResource(R.drawable.grabber);
                } else {
                    grabber.setImageResource(R.drawable.grabber_dark);
                }
                grabber.setVisibility(View.VISIBLE);
            }

            // возвращаем готовую строку
            return ((View) row);
        }
    }

}
