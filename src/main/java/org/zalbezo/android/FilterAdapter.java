package org.zalbezo.android;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.zalbezo.android.graphic.RoundGraphicActivity;

/**
 * Rows of the filter panel, in FilterPanelFragment's fixed order: 0 period, 1 accounts, 2 groups,
 * 3 currency, 4 clear all. A row whose filter is active shows its name underlined and a reset
 * button; the button clears only that row through the fragment. The clear-all row is shown only
 * while some filter is active.
 */
public class FilterAdapter extends ArrayAdapter<Filter> {

	private int resource;
	private Filter[] items;
	private FilterTransactions filter;
	private FilterPanelFragment fragment;
	private LayoutInflater inflater;

	public FilterAdapter(Context context, int resource, Filter[] items,
			FilterTransactions filter, FilterPanelFragment fragment) {
		super(context, resource, items);
		this.resource = resource;
		this.items = items;
		this.filter = filter;
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Reads the state from the filter itself, so a row drawn again shows the current state. The
	 * group row follows the tab the fragment is set to. On the graphic screen the currency is a
	 * single choice that cannot be reset, so that row never shows a reset button there.
	 */
	private boolean isActive(int position) {
		boolean graphic = fragment.getActivity() instanceof RoundGraphicActivity;
		boolean period = filter.filterDateStartSelect || filter.filterDateEndSelect;
		boolean accounts = !filter.filterAccountsAll;
		boolean currency = !filter.filterCurrenciesAll && !graphic;
		switch (position) {
		case 0:
			return period;
		case 1:
			return accounts;
		case 2:
			return (fragment.selectTab == 5001 && !filter.filterGroupsCostsAll)
					|| (fragment.selectTab == 5002 && !filter.filterGroupsIncomeAll);
		case 3:
			return currency;
		case 4:
			return period || accounts || !filter.filterGroupsCostsAll
					|| !filter.filterGroupsIncomeAll || currency;
		default:
			return items[position].isActive();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(resource, parent, false);
		}
		final View fRow = row;
		Filter item = items[position];

		ImageView icon = (ImageView) row.findViewById(R.id.filtr_icon);
		TextView name = (TextView) row.findViewById(R.id.filtr_name);
		ImageButton clear = (ImageButton) row.findViewById(R.id.filtr_clear_botton);

		icon.setImageDrawable(item.getIcon());
		boolean active = isActive(position);

		if (position == items.length - 1) {
			// The clear-all row acts on a tap of the row itself (FilterPanelFragment.onItemClick).
			name.setText(item.getName());
			clear.setVisibility(View.GONE);
			row.setVisibility(active ? View.VISIBLE : View.GONE);
			return row;
		}

		row.setVisibility(View.VISIBLE);
		if (active) {
			name.setText(Html.fromHtml("<u>" + item.getName() + "</u>"));
			clear.setVisibility(View.VISIBLE);
		} else {
			name.setText(item.getName());
			clear.setVisibility(View.GONE);
		}

		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (position) {
				case 0:
					fragment.clearFilterPeriod(fRow, position, true);
					break;
				case 1:
					fragment.clearFilterAccounts(fRow, position, true);
					break;
				case 2:
					if (fragment.selectTab == 5001) {
						fragment.clearFilterGroupsCosts(fRow, position, true);
					} else if (fragment.selectTab == 5002) {
						fragment.clearFilterGroupsIncome(fRow, position, true);
					}
					break;
				case 3:
					fragment.clearFilterCurrency(fRow, position, true);
					break;
				default:
					fragment.clearFilter(fRow, position);
					break;
				}
			}
		});
		return row;
	}
}
