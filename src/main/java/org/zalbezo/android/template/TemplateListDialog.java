/*
 * Shows the stored transaction templates in a drag-sortable list dialog where the user can add,
 * edit, delete, reorder or apply them. The Template helper created in onCreateView returns rows
 * through a cursor. showElements turns those rows into TemplateItem objects kept in arrayItems,
 * and IconicAdapter is built on that list. Dragging reorders arrayItems and writes a new sort
 * order, deleting a row reloads the whole list, and applying a template creates a transaction and
 * refreshes the host activity's costs, income and account fragments. Reorders and deletes pass
 * records to SynchDb.addToDispatcherPublic, and SyncService4 is started when such a call returns a
 * positive count and the sync preference is on.
 */
package org.zalbezo.android.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mobeta.android.dslv.DragSortListView;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.R;
import org.zalbezo.android.account.AccountFragment;
import org.zalbezo.android.costs.CostsFragment;
import org.zalbezo.android.costs.TransactionEditFragment;
import org.zalbezo.android.income.IncomeFragment;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;

/**
 * onCreate casts the activity's application to App to read the theme, and the activity itself
 * becomes the context used by every other method.
 */
public class TemplateListDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private final static String TAG = "TemplateListDialog";
    /**
     * Current rows in display order. showElements replaces this list on every reload, and drags
     * change it in place because IconicAdapter is built on this same list.
     */
    private ArrayList<TemplateItem> arrayItems = new ArrayList<TemplateItem>();
    private DragSortListView lv;
    private Context context;
    /**
     * Database helper for templates. It is created in onCreateView, so it is null until the view
     * exists.
     */
    private Template template;
    /**
     * Passed to setStyle as the dialog style, where 0 is the normal style; the theme is chosen in
     * onCreate.
     */
    private int style = 0;
    private int theme = 0;
    /**
     * Decides whether rows show the light or the dark grabber icon.
     */
    private boolean lightTheme = true;
    private IconicAdapter adapter;


    public TemplateListDialog() {

    }

    private float getDip(Context context, float input) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, r.getDisplayMetrics());

        return px;
    }

    private Cursor getTemplates() {
        return template.selectAll();
    }

    /**
     * Takes the item at from out of the adapter and reinserts it at to. Because the adapter wraps
     * arrayItems, the list itself is reordered before updateSort saves the new order. An empty
     * list is left untouched.
     */
    private void moveItems(int from, int to) {
        if (arrayItems.size() > 0) {
            TemplateItem temp = adapter.getItem(from);
            adapter.remove(temp);
            adapter.insert(temp, to);
            updateSort();
        }
    }

    /**
     * Attached to the list in showElements so that each finished drag reaches moveItems.
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                public void drop(int from, int to) {
                    moveItems(from, to);
                }
            };

    /**
     * Opens the transaction editor in template mode with no id, for a new template, and hands it a
     * reference to this dialog.
     */
    private void showAddTemplate() {
        TransactionEditFragment dialog = new TransactionEditFragment(TransactionEditFragment.TEMPLATE_EDIT_FRAGMENT);
        dialog.setRetainInstance(true);
        dialog.setTemplateListDialog(this);
        dialog.show(getFragmentManager(), "transactionEditFragment");
    }

    /**
     * Uses the same editor as showAddTemplate, but opened on an existing template id.
     */
    private void showEditTemplate(long id) {
        Log.i(TAG, "showEditTemplate, id = " + id);
        TransactionEditFragment dialog = new TransactionEditFragment(id, TransactionEditFragment.TEMPLATE_EDIT_FRAGMENT);
        dialog.setRetainInstance(true);
        dialog.setTemplateListDialog(this);
        dialog.show(getFragmentManager(), "transactionEditFragment");
    }

    /**
     * Rebuilds arrayItems from the cursor, one TemplateItem per row, in cursor order.
     */
    private void showElements(Cursor c) {

        arrayItems = new ArrayList<TemplateItem>();

        if (c != null) {

            while (c.moveToNext()) {

                long id = c.getLong(c.getColumnIndex("_id"));
                String name = c.getString(c.getColumnIndex("name_template"));
                String sum = c.getString(c.getColumnIndex("sum"));
                String currency = c.getString(c.getColumnIndex("currency"));
                String dtype = c.getString(c.getColumnIndex("dtype"));

                BigDecimal value = new BigDecimal(0);

                // A null or unparseable sum becomes 0 instead of dropping the row. new
                // BigDecimal(null) throws too, and that is caught here as well.
                try {
                    value = new BigDecimal(sum);
                } catch (Exception e) {
                    value = new BigDecimal(0);
                }

                arrayItems.add(new TemplateItem(id, name, value, Currency.valueOf(currency), dtype));
            }
            // The cursor is closed here, so each call needs a fresh cursor.
            c.close();

            // A new adapter is needed because arrayItems now points to a new list. When c is null,
            // none of this runs.
            adapter = new IconicAdapter();
            lv.setAdapter(adapter);
            lv.setDropListener(onDrop);
        }
    }

    /**
     * Saves the order of arrayItems as a fragment of WHEN clauses in which the first row gets the
     * highest number. With three items a, b and c it builds " WHEN _id=a THEN 3 WHEN _id=b THEN 2
     * WHEN _id=c THEN 1". A list of zero or one items is skipped.
     */
    private void updateSort() {
        if (arrayItems != null && arrayItems.size() > 1) {
            String sqlSort = "";
            boolean flag = false;
            SynchDb db = new SynchDb(context);
            // Each row is also passed to SynchDb as EDIT_TEMPLATE. flag records whether any of
            // those calls returned a positive count.
            for (int i = 0; i < arrayItems.size(); i++) {
                String id = "" + arrayItems.get(i).getId();
                // utype - (i + 1) works out to size - i, so with size 3 the numbers run 3, 2, 1.
                int utype = arrayItems.size() + 1;
                sqlSort += " WHEN _id=" + id + " THEN " + String.valueOf(utype - (i + 1));

                // sync
                if (db.addToDispatcherPublic("EDIT_TEMPLATE", "templatetab", arrayItems.get(i).getId()) > 0)
                    flag = true;
            }
            template.updateSort(sqlSort);

            //sync
            if (flag) {
                // The sync service starts only when at least one row was recorded and the sync
                // preference is true.
                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(context);
                if (settings.getBoolean(getString(R.string.pr_is_sync), false)) {
                    context.startService(new Intent(context, SyncService4.class));
                }
            }
        }
    }

    /**
     * Runs only when the host is a ZalbezoActivity. It finds the costs, income and account
     * fragments by their tags and refreshes each one that is present.
     */
    private void updateTransactionList() {
        if (getActivity() instanceof ZalbezoActivity) {
            String costs_tag = ((ZalbezoActivity) getActivity()).getCostsFragment();
            String income_tag = ((ZalbezoActivity) getActivity()).getIncomeFragmentTag();
            String account_tag = ((ZalbezoActivity) getActivity()).getAccountFragmentTag();
            CostsFragment costsFragment = null;
            IncomeFragment incomeFragment = null;
            AccountFragment accountFragment = null;

            costsFragment = (CostsFragment) getActivity().getSupportFragmentManager().findFragmentByTag(costs_tag);
            incomeFragment = (IncomeFragment) getActivity().getSupportFragmentManager().findFragmentByTag(income_tag);
            accountFragment = (AccountFragment) getActivity().getSupportFragmentManager().findFragmentByTag(account_tag);

            if (costsFragment != null) costsFragment.updateElements();
            if (incomeFragment != null) incomeFragment.updateElements();
            if (accountFragment != null) accountFragment.updateElements();
        }
    }

    /**
     * Also stores the activity as context, which later methods use. The fragment lifecycle runs
     * this before onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (((App) getActivity().getApplication()).getThemeApp() == R.style.Theme_Zalbezo_Sherlock_Light) {
            theme = R.style.Theme_Zalbezo_Sherlock_Light_Dialog;
            lightTheme = true;
        } else {
            theme = R.style.Theme_Zalbezo_Sherlock_Dialog;
            lightTheme = false;
        }

        setStyle(style, theme);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.template_list, null);
        getDialog().setTitle(R.string.templates);

        // template and lv must both be set before updateList runs, since it reads from the first
        // and binds the adapter to the second.
        template = new Template(context);
        lv = (DragSortListView) view.findViewById(R.id.template_list);
        lv.setOnItemClickListener(this);

        Button add_button_bar = (Button) view.findViewById(R.id.add_button_bar);
        add_button_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddTemplate();
            }
        });

        updateList();

        return view;
    }

    /**
     * Asks for confirmation before applying a template. On yes, a transaction is created from the
     * template, the host's lists are refreshed only when createTransaction returns a positive
     * count, and this dialog is dismissed in either case.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long rowId) {
        final TemplateItem templateItem = arrayItems.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.question_template);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog,
                                int id) {
                if (template.createTransaction(templateItem.getId()) > 0) {
                    updateTransactionList();
                }
                dialog.cancel();
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

            }
        });
        // The dialog can't be cancelled, so the user must answer yes or no.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reloads every template from the database and rebuilds the list. It also runs after each
     * delete.
     */
    public void updateList() {
        showElements(getTemplates());
    }

    /**
     * Builds row views by reading items by position straight from arrayItems.
     */
    class IconicAdapter extends ArrayAdapter<TemplateItem> {
        IconicAdapter() {
            super(context, R.layout.row_template_list, arrayItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses the recycled row when one is given and inflates a new one only when
            // convertView is null.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(R.layout.row_template_list, parent, false);
            }
            row.setLayoutParams(row.getLayoutParams());

            TextView textView = (TextView) row.findViewById(R.id.label);
            ImageView imageView = (ImageView) row.findViewById(R.id.icon);
            ImageView imageTypeView = (ImageView) row.findViewById(R.id.type);
            ImageButton delete_button = (ImageButton) row.findViewById(R.id.delete);
            ImageButton edit_button = (ImageButton) row.findViewById(R.id.edit);

            if (lightTheme) imageView.setImageResource(R.drawable.grabber);
            else imageView.setImageResource(R.drawable.grabber_dark);

            // Listeners are set again on every call, so a recycled row always acts on the item it
            // shows now.
            final TemplateItem item = arrayItems.get(position);

            // delete
            delete_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clicked) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.question_deleted);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //sync
                            Cursor c = template.selectOne(item.getId());
                            // The public id is read before deleting, because the row no longer
                            // exists afterwards. DELETE_TEMPLATE is passed to SynchDb only when
                            // the delete returned a positive count and the template had a public
                            // id.
                            String id_tr = null;
                            if (c != null) {
                                id_tr = c.getString(c.getColumnIndex("publicid"));
                                c.close();
                            }

                            if (template.delete(item.getId()) > 0) {
                                if (id_tr != null) {
                                    SynchDb db = new SynchDb(context);

                                    if (db.addToDispatcherPublic("DELETE_TEMPLATE", "templatetab",
                                            item.getId(), id_tr) > 0) {

                                        SharedPreferences settings = PreferenceManager
                                                .getDefaultSharedPreferences(context);
                                        // Sync starts only when that record was accepted and the
                                        // sync preference is true.
                                        if (settings.getBoolean(getString(R.string.pr_is_sync), false)) {
                                            context.startService(new Intent(context, SyncService4.class));
                                        }
                                    }
                                }
                            }

                            // The list reloads whether or not the delete succeeded.
                            updateList();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            // edit
            edit_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clicked) {
                    showEditTemplate(item.getId());
                }
            });

            textView.setText(item.getName());

            // Picks the type icon from dtype, ignoring case. A null or any other value leaves the
            // icon unchanged.
            if (item.getDtype() != null && item.getDtype().equalsIgnoreCase("Costs")) {
                imageTypeView.setImageResource(R.drawable.ico_costs);
            } else if (item.getDtype() != null && item.getDtype().equalsIgnoreCase("Income")) {
                imageTypeView.setImageResource(R.drawable.ico_income);
            } else if (item.getDtype() != null && item.getDtype().equalsIgnoreCase("Transfer")) {
                imageTypeView.setImageResource(R.drawable.ico_transfer_2);
            }

            return (row);
        }
    }
}
