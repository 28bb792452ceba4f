/*
 * Binds account rows from a cursor to the account item layout: name, closed label, icon and one
 * line per currency balance. For each bound row it opens its own Account helper and queries that
 * account's sums per currency. It builds matching name and amount columns, then closes the cursor
 * and helper before filling the views. The hide-zero-balances preference is read from the default
 * shared preferences on every bind.
 */
package org.zalbezo.android.account;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.zalbezo.android.Currency;
import org.zalbezo.android.R;

public class AccountListCursorAdapter extends SimpleCursorAdapter implements
		Filterable {

	public AccountListCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);

	}

	/**
	 * Rounds by scaling to a long and back. With places 2, -0.004 gives -0.4, rounds to 0 and
	 * returns 0.0, so it counts as a zero balance. Negative places throw.
	 */
	public static double round(double value, int places) {
		if (places < 0)
			throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

	public void bindView(View v, Context context, Cursor c) {

		int id_account_osn_int = c.getColumnIndex(AccountItem._ID);
		int name_account_int = c.getColumnIndex(AccountItem.NAME);
		int icon_account_int = c.getColumnIndex(AccountItem.ICON);
		int is_close_int = c.getColumnIndex(AccountItem.IS_CLOSE);
		// Read on each bind, so a changed setting applies to the next rows drawn.
		Boolean hide_zero_balances = PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean(
						"hide_zero_balances", true);

		// Icon codes not listed here leave the row without an icon.
		Hashtable<String, Integer> iconArray = new Hashtable<String, Integer>();
		iconArray.put("ZALBEZO", R.drawable.acc_icon_zalbezo);
		iconArray.put("CASH", R.drawable.acc_icon_cash);
		iconArray.put("SAFE", R.drawable.acc_icon_safe);
		iconArray.put("CARD", R.drawable.acc_icon_card);
		iconArray.put("VISA", R.drawable.acc_icon_visa);
		iconArray.put("MASTER_CARD", R.drawable.acc_icon_mastercard);
		iconArray.put("AMERICAN_EXPRESS", R.drawable.acc_icon_americanexpress);

		long account_id = (c.getLong(id_account_osn_int));
		String name = c.getString(name_account_int);
		String icon = c.getString(icon_account_int);
		String isclose = c.getString(is_close_int);

		String currency;
		Account account = new Account(context);
		Cursor cursor = account.selectCurrencySum(account_id);
		StringBuilder cru_name = new StringBuilder();
		StringBuilder cru_sum = new StringBuilder();

		while (cursor.moveToNext()) {
			currency = cursor.getString(cursor
					.getColumnIndex(AccountItem.CURRENCY));
			// Column 1 holds the summed amount for the currency in that row.
			double sum = cursor.getDouble(1);
			if (hide_zero_balances && round(sum, 2) == 0) {
				continue;
			}
			Currency cru = Currency.valueOf(currency);
			cru_name.append(context.getText(cru.getName()));
			cru_name.append("\n");
			// Names and amounts are appended in step, one line each, so the two columns line up.
			cru_sum.append(cru.format(new BigDecimal(sum)));
			cru_sum.append("\n");

		}

		cursor.close();
		account.close();

		TextView nameView = (TextView) v.findViewById(R.id.account_name);

		TextView sumView = (TextView) v
				.findViewById(R.id.account_currency_sum);

		TextView currencyView = (TextView) v.findViewById(R.id.account_currency);

		TextView closed_text = (TextView) v.findViewById(R.id.closed_text);

		ImageView iconView = (ImageView) v.findViewById(R.id.icon);

		// A stored "1" marks the account as closed.
		if (isclose.equalsIgnoreCase("1"))
			closed_text.setVisibility(View.VISIBLE);
		else
			closed_text.setVisibility(View.GONE);

		if (icon != null && iconArray.containsKey(icon)) {
			iconView.setImageResource((Integer) iconArray.get(icon));
			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setVisibility(View.GONE);
		}
		if (nameView != null) {
			nameView.setText(name);
		}
		if (sumView != null) {
			sumView.setText(cru_sum.toString());
		}
		if (currencyView != null) {
			currencyView.setText(cru_name.toString());
		}

	}

}
