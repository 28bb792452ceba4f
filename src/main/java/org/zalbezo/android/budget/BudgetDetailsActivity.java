/*
 * Shows one budget's details in two swipeable tabs, costs and incomes, each a
 * BudgetDetailsListFragment bound to the same budget id. onCreate reads budgetId from the intent
 * extras, loads that budget's row to title the screen, and builds a PagerAdapter that keeps
 * action-bar tabs and the ViewPager in step. A single sort menu item serves both tabs:
 * onPageSelected records which tab is current and redraws the icon from that tab's flag, while
 * onOptionsItemSelected flips the current tab's flag and passes it to the fragment found by the
 * tag stored through the setters.
 */
package org.zalbezo.android.budget;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.zalbezo.android.App;
import org.zalbezo.android.R;

public class BudgetDetailsActivity extends AppCompatActivity { // Список внутри плана бюджета

	/**
	 * These are values for selectTab, not page positions; onPageSelected maps position 0 to costs
	 * and 1 to incomes.
	 */
	public static final int BUDGET_COSTS_TAB=15001;
	public static final int BUDGET_INCOME_TAB=15002;

	/**
	 * Assigned only through the public setters; onOptionsItemSelected uses them to find the
	 * fragment to notify.
	 */
	private String budgetCostsFragmentTag;
	private String budgetIncomeFragmentTag;
	private Budget budget; //записи
	private MenuItem menuItemSort;
	private PagerAdapter mTabsAdapter;
	private ViewPager mViewPager;
	private Long budgetId;
	/**
	 * true means the tab shows the plain sort icon, false means icon_sort_ok.
	 */
	private boolean budget_income_sort_icon=true;
	private boolean budget_costs_sort_icon=true;
	/**
	 * Starts at costs, matching page 0, until onPageSelected changes it.
	 */
	private int selectTab =BUDGET_COSTS_TAB;

	private final  String TAG="BudgetDetailsActivity";

	public String getBudgetCostsFragmentTag() {
		return budgetCostsFragmentTag;
	}

	public String getBudgetIncomeFragmentTag() {
		return budgetIncomeFragmentTag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and the window feature is requested before
		// setContentView, as Android requires for them to take effect.
		setTheme(((App)getApplication()).getThemeApp());
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabs_pager);
		// getLong returns 0 when the extras hold no "budgetId" key.
		budgetId = getIntent().getExtras().getLong("budgetId");
		budget = new Budget(this);
		Cursor cursor = budget.selectOneField(budgetId);
		// A null cursor means the budget row could not be loaded, so the else branch shows an
		// error and closes the screen.
		if (cursor != null) {
			String budgetName = cursor.getString(cursor.getColumnIndex("name"));
			BudgetDetailsActivity.this.setTitle(getString(R.string.budget) + ": " + budgetName);
			this.stopManagingCursor(cursor);
			// The name is read before closing, since the cursor is unusable afterwards.
			cursor.close();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			mViewPager = (ViewPager) findViewById(R.id.pager);
			Log.d(TAG,"Chp2");
			// The adapter's constructor installs itself as the pager's adapter and page listener.
			mTabsAdapter = new PagerAdapter(getSupportFragmentManager(), mViewPager, getSupportActionBar());
			BudgetDetailsListFragment fragment_costs = new BudgetDetailsListFragment("Costs",budgetId);
			BudgetDetailsListFragment fragment_income = new BudgetDetailsListFragment("Income",budgetId);
			fragment_costs.setRetainInstance(true);
			fragment_income.setRetainInstance(true);
			// The order of these two calls fixes page 0 as costs and page 1 as incomes, which
			// onPageSelected relies on.
			mTabsAdapter.addTab(fragment_costs, getResources().getText(R.string.scheduled_costs).toString());
			mTabsAdapter.addTab(fragment_income, getResources().getText(R.string.scheduled_incomes).toString());
		} else {
			Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// region (Кнопка настроек сортировки (Мoжно поменять рисунок))
		menuItemSort = menu.add("sort");
		menuItemSort.setIcon(R.drawable.icon_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Both flags reset to true here, so each menu rebuild starts both tabs at the plain icon.
		budget_income_sort_icon=true;
		budget_costs_sort_icon=true;
		// endregion
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) { // нажатие на кнопку выхода из окна
			finish();
			return true;
		} else {
			// The item was added without an id, so it is recognised by its title.
			if (item.getTitle().equals("sort")) {
				switch (selectTab) {
					case BUDGET_COSTS_TAB:
						// First press on the costs tab: the flag is true, so the icon becomes
						// icon_sort_ok, the flag becomes false and the fragment receives false; a
						// second press flips everything back to true.
						if (budget_costs_sort_icon) {
							menuItemSort.setIcon(R.drawable.icon_sort_ok);
							budget_costs_sort_icon=false;
						} else {
							menuItemSort.setIcon(R.drawable.icon_sort);
							budget_costs_sort_icon=true;
						}
						((BudgetDetailsListFragment)getSupportFragmentManager().findFragmentByTag(budgetCostsFragmentTag)).setBudget_details_sort_icon(budget_costs_sort_icon);
						break;
					case BUDGET_INCOME_TAB:
						if (budget_income_sort_icon) {
							menuItemSort.setIcon(R.drawable.icon_sort_ok);
							budget_income_sort_icon=false;
						} else {
							menuItemSort.setIcon(R.drawable.icon_sort);
							budget_income_sort_icon=true;
						}
						((BudgetDetailsListFragment)getSupportFragmentManager().findFragmentByTag(budgetIncomeFragmentTag)).setBudget_details_sort_icon(budget_income_sort_icon);
						break;
				}
			}
		}
		// Reached for the sort item too, so the result comes from the superclass.
		return super.onOptionsItemSelected(item);
	}

	public void setBudgetCostsFragmentTag(String budgetCostsFragmentTag) {
		this.budgetCostsFragmentTag = budgetCostsFragmentTag;
	}

	public void setBudgetIncomeFragmentTag(String budgetIncomeFragmentTag) {
		this.budgetIncomeFragmentTag = budgetIncomeFragmentTag;
	}

	 /**
	  * Inner class, so it reads and writes the activity's menuItemSort, selectTab and sort flags.
	  */
	 private class PagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

		private ViewPager mPager;
		private ActionBar mActionBar;
		private List<Fragment> mFragments = new ArrayList<Fragment>();

		public PagerAdapter(FragmentManager fm, ViewPager pager, ActionBar actionBar) {
			super(fm);
			mPager = pager;
			mPager.setAdapter(this);
			mPager.setOnPageChangeListener(this);
			mActionBar = actionBar;
		}

		public void addTab(Fragment fragment, String title) {
			mFragments.add(fragment);
			// The count is refreshed before the tab is added, so the pager already knows the new
			// page.
			notifyDataSetChanged();
			mActionBar.addTab(mActionBar.newTab().setTabListener(this).setText(title));
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Swiping selects the matching tab, and selecting a tab moves the pager through
			// onTabSelected, keeping the two in step.
			mActionBar.setSelectedNavigationItem(position);

			// Меняем отображение кнопки сортировки
			// region (отображение значка сортировки)
			if (menuItemSort != null) {
				switch (position) {
					case 0:
						selectTab = BUDGET_COSTS_TAB;
						if (budget_costs_sort_icon) {
							menuItemSort.setIcon(R.drawable.icon_sort);
						} else {
							menuItemSort.setIcon(R.drawable.icon_sort_ok);
						}
						break;
					case 1:
						selectTab = BUDGET_INCOME_TAB;
						if (budget_income_sort_icon) {
							menuItemSort.setIcon(R.drawable.icon_sort);
						} else {
							menuItemSort.setIcon(R.drawable.icon_sort_ok);
						}
						break;
				}
			}
			// endregion
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The tab's position matches the page index because tabs and fragments are added
			// together in addTab.
			mPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
