/*
 * Shows a pie chart of income or costs by group, with a legend list and totals per account and per
 * currency; the "dtype" extra chooses income or costs. onCreate sets the theme and the layout for
 * the current orientation and adds the filter panel fragment once. Nothing is drawn until
 * updateGraphic receives a filter. updateGraphic adjusts the currency selection, builds a new
 * DrawCanvansRoundView and wires list taps to select a slice. It then calls showList, which fills
 * the legend from the view's list data and the totals from a database cursor.
 */
package org.zalbezo.android.graphic;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FilterPanelFragment;
import org.zalbezo.android.FilterTransactions;
import org.zalbezo.android.R;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.GroupTree;
import org.zalbezo.android.income.Income;

public class RoundGraphicActivity extends AppCompatActivity {

	/**
	 * список на котором показываем расшифровку
	 */
	private ListView chart_list;
	/**
	 * сам View диаграммы
	 */
	private DrawCanvansRoundView dcv;
	/**
	 * фильтр
	 */
	private FilterTransactions filter;
	/**
	 * строка поиска
	 */
	private String searchText;

	private ImageView filter_handle;
	private String dType; // Расходы или доходы
	private List<GroupTree> tree;// дерево для диаграммы

	ProgressDialog pd;

	private final int FILTER_SELECT_DATE = 800;
	private final int FILTER_DATE_START = 801;
	private final int FILTER_DATE_END = 802;
	private final int FILTER_CHOOSE_ACCOUNTS = 803;
	private final int FILTER_CHOOSE_GROUPS = 804;
	private final int FILTER_CHOOSE_CERRENCY = 805;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private LinearLayout graf;
	private boolean lightTheme = true;

	/**
	 * Needs dcv, filter, chart_list and graf already set by updateGraphic. The keys color,
	 * percent, group_name and sum map in order to the four views of list_item_graphic, and
	 * ColorBinder takes over the color and name cells.
	 */
	private void showList() {
		SimpleAdapter mAdapter = new SimpleAdapter(this, dcv.getListData(),
				R.layout.list_item_graphic, new String[] { "color", "percent",
						"group_name", "sum" }, new int[] { R.id.color_item,
						R.id.percent, R.id.group_name, R.id.sum });

		mAdapter.setViewBinder(new ColorBinder());
		chart_list.setAdapter(mAdapter);

		// Формирование строк с суммами по счетам и итоговыми суммами по валютам.
		Cursor c = null;
		if (dType.equals("Income"))
			c = (new Income(this)).selectAllSum(filter, false);
		else if (dType.equals("Costs")) {
			c = (new Costs(this)).selectAllSum(filter, false);
		}

		// A dType other than Income or Costs leaves c null, so the total text views keep whatever
		// they already held.
		if (c != null) {
			StringBuilder counts = new StringBuilder();
			StringBuilder accounts_titles = new StringBuilder();
			HashMap<Currency, BigDecimal> summs = new HashMap<>();

			// Each row is one account with its sum and currency. The sum gets its own line and is
			// also added into a BigDecimal total for its currency. For example, rows of RUR 100
			// and RUR 50 leave RUR 150 in the map.
			while (c.moveToNext()) {
				double sum = c.getDouble(c.getColumnIndex("sum"));
				String currency = c.getString(c
						.getColumnIndex("currency"));
				String account = c.getString(c
						.getColumnIndex("account"));

				Currency mCurrency = Currency.valueOf(currency);
				if (summs.containsKey(mCurrency)) {
					BigDecimal mSumm = summs.get(mCurrency);
					mSumm = mSumm.add(new BigDecimal(sum));
					summs.put(mCurrency, mSumm);
				} else {
					summs.put(mCurrency, new BigDecimal(sum));
				}

				accounts_titles.append(account);
				counts.append(mCurrency.format(new BigDecimal(sum)));
				counts.append("\n");
				accounts_titles.append("\n");
			}
			c.close();
			// вывод общих сумм.
			for (Currency cu : summs.keySet()) {
				accounts_titles.append(getText(R.string.total_2) + ":");
				counts.append(cu.format(summs.get(cu)));
				counts.append("\n");
				accounts_titles.append("\n");
			}
			// Both builders grow in step, so when counts is non-empty accounts_titles is too, and
			// each can safely drop its final newline.
			if (counts.length() > 0) {
				counts.deleteCharAt(counts.length() - 1);
				accounts_titles.deleteCharAt(accounts_titles.length() - 1);
			}
			TextView count_textview = (TextView) findViewById(R.id.total_sum);
			TextView accounts_textview = (TextView) findViewById(R.id.total_title);
			count_textview.setText(counts.toString());
			accounts_textview.setText(accounts_titles.toString());

		}

		// A positive grand sum shows the chart as a 180 dp square converted to pixels with
		// rounding: at density 2.0, 180*2.0+0.5 = 360.5, which truncates to 360 px. Otherwise the
		// chart area shows only the empty message.
		if (dcv.getSumAll() > 0) {
			final float scale = getResources().getDisplayMetrics().density;
			int size = (int) (180 * scale + 0.5f);
			graf.removeAllViews();
			graf.addView(dcv, 0, new ViewGroup.LayoutParams(size, size));

		} else {
			graf.removeAllViews();
			TextView tv = new TextView(this);
			tv.setText(R.string.graf_empty_message);
			graf.addView(tv, 0, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * View binder для установки цвета
	 * 
	 */
	private class ColorBinder implements SimpleAdapter.ViewBinder {

		/**
		 * Returns true for the two cells it draws itself, so SimpleAdapter skips its own binding
		 * for them; all other cells return false. The color data is a decimal string parsed as an
		 * ARGB int. A name equal to the "other" string is drawn green, and every other name
		 * follows the theme.
		 */
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			// bind the image here
			if (view.getId() == R.id.color_item) {

				ImageView iV = (ImageView) view;
				int color = Integer.parseInt((String) data);
				iV.setBackgroundColor(color);
				return true;
			} else if (view.getId() == R.id.group_name) {
				TextView tv = (TextView) view;
				String font = (String) data;
				if (font.equals(getString(R.string.other))) {
					tv.setTextColor(Color.GREEN);
				} else {
					tv.setTextColor(lightTheme ? Color.BLACK : Color.WHITE);
				}

				tv.setText(font);
				return true;
			}
			return false;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTheme(((App) getApplication()).getThemeApp());

		// lightTheme is read by ColorBinder: names are white on the Sherlock theme and black
		// otherwise.
		if (((App) getApplication()).getThemeApp() == R.style.Theme_Zalbezo_Sherlock) {
			lightTheme = false;
		} else {
			lightTheme = true;
		}

		// вытаскиваем запиханные данные из вызывающего активити
		Intent i = getIntent();
		Bundle extras = i.getExtras();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.round_graphic_landscape);
		} else {
			setContentView(R.layout.round_graphic);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		dType = extras.getString("dtype");
		// режим панели фильтра: 5002 для доходов, иначе 5001
		int filterMode = 5001;
		if (dType.equals("Income")) {
			setTitle(R.string.income);
			filterMode = 5002;
		} else if (dType.equals("Costs")) {
			setTitle(R.string.costs);
		}

		// When the activity is recreated, the fragment manager restores the filter panel itself,
		// so adding it here again would stack a second copy.
		if (savedInstanceState == null) {

			FilterPanelFragment newFragment = new FilterPanelFragment(filterMode);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.layout_filter, newFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:

			finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Метод для обновления диаграммы
	 */
	public void updateGraphic(final FilterTransactions filter) {
		// The filter is kept for showList and the tap handler. The currency narrowing below
		// changes this same object.
		this.filter = filter;

		// When all currencies are selected, the chart is narrowed to the default currency from
		// preferences ("RUR" if unset), matched by name ignoring case. If no name matches, the
		// filter keeps its all-currency state.
		if (filter.filterCurrenciesAll) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String currencies_default = prefs.getString(
					getString(R.string.pr_currencies_default), "RUR");
			for (int m = 0; m < filter.filterCurrenciesElementsName.length; m++) {

				if (currencies_default
						.equalsIgnoreCase(filter.filterCurrenciesElementsName[m])) {
					filter.filterCurrenciesElementsSelections[m] = true;
					filter.filterCurrenciesAll = false;
				}

			}
		}

		graf = (LinearLayout) findViewById(R.id.graf);

		dcv = new DrawCanvansRoundView(RoundGraphicActivity.this, dType);

		dcv.show(filter);

        dcv.setTree(tree);

        float scale = getResources().getDisplayMetrics().density;
        int size = (int) (180 * scale + 0.5f);

        graf.removeAllViews();
        graf.addView(dcv, 0, new ViewGroup.LayoutParams(size, size));

        chart_list = (ListView) findViewById(R.id.chart_list);

        // A tap selects the slice with the matching id and redraws using the filter captured by
        // this call. The position indexes the same list the adapter is built from.
        chart_list
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos,
                            long id) {
                        DrawCanvansRoundView.DataDiagram dataDiagram = (DrawCanvansRoundView.DataDiagram) RoundGraphicActivity.this.dcv
                                .getListData().get(pos);
                        if (dataDiagram != null) {
                            RoundGraphicActivity.this.dcv
                                    .setSelectEl(dataDiagram.id);
                            RoundGraphicActivity.this.dcv.show(filter);
                        }
                    }
                });

        // showList rebuilds the legend and totals, and may replace the chart added above with the
        // empty message.
        showList();

	}

}
