package org.zalbezo.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.zalbezo.android.account.AccountFragment;
import org.zalbezo.android.backup.ExportDB;
import org.zalbezo.android.backup.ImportDB;
import org.zalbezo.android.billing.BillingController;
import org.zalbezo.android.budget.BudgetFragment;
import org.zalbezo.android.costs.CostsFragment;
import org.zalbezo.android.graphic.RoundGraphicActivity;
import org.zalbezo.android.group.GroupActivity;
import org.zalbezo.android.income.IncomeFragment;
import org.zalbezo.android.preference.PreferencesActivity;
import org.zalbezo.android.sync.HandleBackupAndRestore;
import org.zalbezo.android.sync.LogSyncActivity;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.utils.MD5;
import org.zalbezo.android.widget.Widget1x2;
import org.zalbezo.android.widget.Widget2x1;

/**
 * Main screen: tabs Accounts, Costs, Income and Budgets in a pager, the filter panel above the
 * Costs and Income tabs, the menu to the other screens, manual backup and restore, and the sync
 * progress. Asks the PIN code first when one is set.
 */
public class ZalbezoActivity extends AppCompatActivity implements HandleBackupAndRestore {

	// Kinds of tab; the Budgets tab may be left out, so a page position is mapped to its kind.
	private static final int TAB_ACCOUNTS = 0;
	private static final int TAB_COSTS = 1;
	private static final int TAB_INCOME = 2;
	private static final int TAB_BUDGETS = 3;

	private static final int REQUEST_BACKUP = 701;
	private static final int REQUEST_RESTORE = 702;

	private String accountFragmentTag;
	private String costsFragmentTag;
	private String incomeFragmentTag;
	private String budgetFragmentTag;
	private int filterPanelFragmentId;

	private ViewPager mViewPager;
	private PagerAdapter mTabsAdapter;
	private List<Integer> tabKinds = new ArrayList<Integer>();
	private int selectTabKind = TAB_ACCOUNTS;

	private View mainLayout;
	private View filterPanelLayout;
	private ProgressBar syncProgress;
	private BroadcastReceiver br;
	private Dialog pinDialog;

	private boolean pinPassed = false;
	private boolean filterShown = false;
	// Menu switches; the fragments start with closed items hidden and the grabbers hidden.
	private boolean accountsShowClosed = false;
	private boolean accountsSort = false;
	private boolean budgetsShowClosed = false;
	private boolean budgetsSort = false;
	private boolean costsClosed = false;
	private boolean incomeClosed = false;

	/**
	 * Keeps the pager and the action bar tabs in step: a swipe selects the tab, and a tab tap
	 * moves the pager.
	 */
	private class PagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener, ActionBar.TabListener {

		private List<Fragment> mFragments = new ArrayList<Fragment>();
		private ViewPager mPager;
		private ActionBar mActionBar;

		public PagerAdapter(FragmentManager fm, ViewPager pager, ActionBar actionBar) {
			super(fm);
			mPager = pager;
			mPager.setAdapter(this);
			mPager.setOnPageChangeListener(this);
			mActionBar = actionBar;
		}

		public void addTab(Fragment fragment, String title) {
			mFragments.add(fragment);
			// The pager learns the new count before the tab appears, so the tab always has a page.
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
			mActionBar.setSelectedNavigationItem(position);
			updateTabState(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			mPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(((App) getApplication()).getThemeApp());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		int startTab = 0;
		if (savedInstanceState != null) {
			pinPassed = savedInstanceState.getBoolean("pin_passed", false);
			filterShown = savedInstanceState.getBoolean("filter_shown", false);
			startTab = savedInstanceState.getInt("tab", 0);
			accountsShowClosed = savedInstanceState.getBoolean("accounts_show_closed", false);
			accountsSort = savedInstanceState.getBoolean("accounts_sort", false);
			budgetsShowClosed = savedInstanceState.getBoolean("budgets_show_closed", false);
			budgetsSort = savedInstanceState.getBoolean("budgets_sort", false);
			costsClosed = savedInstanceState.getBoolean("costs_closed", false);
			incomeClosed = savedInstanceState.getBoolean("income_closed", false);
		}

		mainLayout = findViewById(R.id.main_layout);
		filterPanelLayout = findViewById(R.id.main_filter_panel);
		syncProgress = (ProgressBar) findViewById(R.id.main_sync_progress);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Every page stays alive, so each tab can be re-queried at any time (filter, sync, restore).
		mViewPager.setOffscreenPageLimit(3);
		mTabsAdapter = new PagerAdapter(getSupportFragmentManager(), mViewPager,
				getSupportActionBar());

		// Retained instances keep their settings across configuration changes. The accounts and
		// costs tabs handle the add_account / add_costs menu items themselves.
		AccountFragment accountFragment = new AccountFragment();
		accountFragment.setRetainInstance(true);
		accountFragment.setHasOptionsMenu(true);
		CostsFragment costsFragment = new CostsFragment();
		costsFragment.setRetainInstance(true);
		costsFragment.setHasOptionsMenu(true);
		IncomeFragment incomeFragment = new IncomeFragment();
		incomeFragment.setRetainInstance(true);

		addTab(TAB_ACCOUNTS, accountFragment, getString(R.string.accounts));
		addTab(TAB_COSTS, costsFragment, getString(R.string.costs));
		addTab(TAB_INCOME, incomeFragment, getString(R.string.income));
		// The "show_budget" preference takes effect at the next start.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_budget", true)) {
			BudgetFragment budgetFragment = new BudgetFragment();
			budgetFragment.setRetainInstance(true);
			addTab(TAB_BUDGETS, budgetFragment, getString(R.string.main_tab_budgets));
		}

		// After recreation the fragment manager restores the filter panel itself.
		if (savedInstanceState == null) {
			FilterPanelFragment filterPanel = new FilterPanelFragment(5001);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_filter_panel, filterPanel).commit();
		}

		if (startTab > 0 && startTab < tabKinds.size()) {
			getSupportActionBar().setSelectedNavigationItem(startTab);
		}
		updateTabState(mViewPager.getCurrentItem());

		// "load" true shows the progress bar and false hides it; "show_progress" shows it
		// without a value; "show_percent" and "percent" (hundredths of a percent) show the share
		// done of a full sync. The tabs are read again when a sync ends or "update" is sent.
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				if (extras == null) {
					return;
				}
				if (extras.get("load") != null) {
					if (extras.getBoolean("load")) {
						showSyncProgress(true, true);
					} else {
						showSyncProgress(false, true);
						reloadTabs();
					}
				}
				if (extras.get("show_progress") != null) {
					showSyncProgress(true, true);
				}
				if (extras.get("show_percent") != null) {
					showSyncProgress(true, false);
					syncProgress.setProgress(0);
				}
				if (extras.get("percent") != null) {
					showSyncProgress(true, false);
					syncProgress.setProgress(extras.getInt("percent", 0));
				}
				if (extras.get("update") != null && extras.getBoolean("update")) {
					reloadTabs();
				}
			}
		};
		// Registered here and unregistered in onDestroy.
		registerReceiver(br, new IntentFilter(SyncService4.LOAD_SYNC));
		if (((App) getApplication()).isRunSync()) {
			showSyncProgress(true, true);
		}

		// A PIN is asked only when authorisation is on and a PIN hash was saved (as the widgets
		// check).
		boolean isAuth = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.pr_is_auth), false);
		String md5 = getSharedPreferences(PreferencesActivity.PREFS_NAME, MODE_PRIVATE)
				.getString(getText(R.string.pr_md5_pin_code).toString(), "");
		if (!pinPassed && isAuth && !md5.trim().equals("")) {
			askPinCode(md5);
		} else {
			pinPassed = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
		if (pinDialog != null && pinDialog.isShowing()) {
			pinDialog.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("pin_passed", pinPassed);
		outState.putBoolean("filter_shown", filterShown);
		outState.putInt("tab", mViewPager.getCurrentItem());
		outState.putBoolean("accounts_show_closed", accountsShowClosed);
		outState.putBoolean("accounts_sort", accountsSort);
		outState.putBoolean("budgets_show_closed", budgetsShowClosed);
		outState.putBoolean("budgets_sort", budgetsSort);
		outState.putBoolean("costs_closed", costsClosed);
		outState.putBoolean("income_closed", incomeClosed);
	}

	private void addTab(int kind, Fragment fragment, String title) {
		tabKinds.add(kind);
		mTabsAdapter.addTab(fragment, title);
	}

	/**
	 * Called for the page shown: tells the filter panel which tab it filters groups for, shows the
	 * panel only on the Costs and Income tabs (when switched on) and redraws the menu.
	 */
	private void updateTabState(int position) {
		if (position < 0 || position >= tabKinds.size()) {
			return;
		}
		selectTabKind = tabKinds.get(position);
		boolean transactionsTab = selectTabKind == TAB_COSTS || selectTabKind == TAB_INCOME;

		FilterPanelFragment filterPanel = getFilterPanelFragment();
		if (filterPanel != null && transactionsTab) {
			int tab = (selectTabKind == TAB_COSTS) ? 5001 : 5002;
			if (filterPanel.getView() != null) {
				filterPanel.setSelectTab(tab);
			} else {
				// The panel builds its rows from this field when its view is created.
				filterPanel.selectTab = tab;
			}
		}
		filterPanelLayout.setVisibility(filterShown && transactionsTab ? View.VISIBLE : View.GONE);
		supportInvalidateOptionsMenu();
	}

	private void showSyncProgress(boolean show, boolean indeterminate) {
		syncProgress.setIndeterminate(indeterminate);
		syncProgress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	// *********************************************************************************
	// PIN code
	// *********************************************************************************

	/**
	 * The tabs stay hidden until the right PIN is entered. A wrong PIN is refused; cancel or back
	 * closes the app.
	 */
	private void askPinCode(final String md5) {
		mainLayout.setVisibility(View.INVISIBLE);

		pinDialog = new Dialog(this);
		pinDialog.setContentView(R.layout.pin_code);
		pinDialog.setTitle(R.string.pin_code_summary);
		pinDialog.setCanceledOnTouchOutside(false);
		Button saveButton = (Button) pinDialog.findViewById(R.id.pin_code_save_button);
		Button cancelButton = (Button) pinDialog.findViewById(R.id.pin_code_cancel_button);
		final EditText textPinCode = (EditText) pinDialog.findViewById(R.id.text_pin_code);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MD5.crypt(textPinCode.getText().toString()).equals(md5)) {
					pinPassed = true;
					pinDialog.dismiss();
					mainLayout.setVisibility(View.VISIBLE);
				} else {
					textPinCode.setText("");
					Toast.makeText(ZalbezoActivity.this, R.string.main_pin_code_wrong,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pinDialog.dismiss();
				finish();
			}
		});
		pinDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		pinDialog.show();
	}

	// *********************************************************************************
	// menu
	// *********************************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean accountsTab = selectTabKind == TAB_ACCOUNTS;
		boolean budgetsTab = selectTabKind == TAB_BUDGETS;
		boolean transactionsTab = selectTabKind == TAB_COSTS || selectTabKind == TAB_INCOME;

		menu.findItem(R.id.add_account).setVisible(accountsTab);
		menu.findItem(R.id.add_costs).setVisible(selectTabKind == TAB_COSTS);
		menu.findItem(R.id.menu_filter).setVisible(transactionsTab).setChecked(filterShown);
		menu.findItem(R.id.menu_sort).setVisible(accountsTab || budgetsTab)
				.setChecked(accountsTab ? accountsSort : budgetsSort);
		menu.findItem(R.id.menu_show_closed_accounts).setVisible(accountsTab)
				.setChecked(accountsShowClosed);
		menu.findItem(R.id.menu_show_closed_budgets).setVisible(budgetsTab)
				.setChecked(budgetsShowClosed);
		menu.findItem(R.id.menu_closed_transactions).setVisible(transactionsTab)
				.setChecked(selectTabKind == TAB_COSTS ? costsClosed : incomeClosed);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.add_account || id == R.id.add_costs) {
			// Not consumed here: the page shown (AccountFragment / CostsFragment) handles it.
			return super.onOptionsItemSelected(item);
		} else if (id == R.id.menu_filter) {
			filterShown = !filterShown;
			updateTabState(mViewPager.getCurrentItem());
		} else if (id == R.id.menu_sort) {
			if (selectTabKind == TAB_ACCOUNTS) {
				accountsSort = !accountsSort;
				AccountFragment f = (AccountFragment) findShownFragment(accountFragmentTag);
				// true hides the drag grabbers
				if (f != null) f.setAccount_sort_icon(!accountsSort);
			} else if (selectTabKind == TAB_BUDGETS) {
				budgetsSort = !budgetsSort;
				BudgetFragment f = (BudgetFragment) findShownFragment(budgetFragmentTag);
				if (f != null) f.setBudget_sort_icon(!budgetsSort);
			}
			supportInvalidateOptionsMenu();
		} else if (id == R.id.menu_show_closed_accounts) {
			accountsShowClosed = !accountsShowClosed;
			AccountFragment f = (AccountFragment) findShownFragment(accountFragmentTag);
			// true hides the closed accounts
			if (f != null) f.setAccount_show_icon(!accountsShowClosed);
			supportInvalidateOptionsMenu();
		} else if (id == R.id.menu_show_closed_budgets) {
			budgetsShowClosed = !budgetsShowClosed;
			BudgetFragment f = (BudgetFragment) findShownFragment(budgetFragmentTag);
			if (f != null) f.setBudget_show_icon(!budgetsShowClosed);
			supportInvalidateOptionsMenu();
		} else if (id == R.id.menu_closed_transactions) {
			// 1 lists the transactions of closed accounts, 0 those of open ones.
			if (selectTabKind == TAB_COSTS) {
				costsClosed = !costsClosed;
				CostsFragment f = (CostsFragment) findShownFragment(costsFragmentTag);
				if (f != null) f.updateIsClosed(costsClosed ? 1 : 0);
			} else if (selectTabKind == TAB_INCOME) {
				incomeClosed = !incomeClosed;
				IncomeFragment f = (IncomeFragment) findShownFragment(incomeFragmentTag);
				if (f != null) f.updateIsClosed(incomeClosed ? 1 : 0);
			}
			supportInvalidateOptionsMenu();
		} else if (id == R.id.menu_groups_costs) {
			Intent intent = new Intent(this, GroupActivity.class);
			intent.putExtra("dtype", "Costs");
			startActivity(intent);
		} else if (id == R.id.menu_groups_income) {
			Intent intent = new Intent(this, GroupActivity.class);
			intent.putExtra("dtype", "Income");
			startActivity(intent);
		} else if (id == R.id.menu_graphic_costs) {
			Intent intent = new Intent(this, RoundGraphicActivity.class);
			intent.putExtra("dtype", "Costs");
			startActivity(intent);
		} else if (id == R.id.menu_graphic_income) {
			Intent intent = new Intent(this, RoundGraphicActivity.class);
			intent.putExtra("dtype", "Income");
			startActivity(intent);
		} else if (id == R.id.menu_sync) {
			if (PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean(getString(R.string.pr_is_sync), false)) {
				startService(new Intent(this, SyncService4.class));
			} else {
				Toast.makeText(this, R.string.main_sync_off, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.menu_log_sync) {
			startActivity(new Intent(this, LogSyncActivity.class));
		} else if (id == R.id.menu_backup) {
			if (checkStoragePermission(REQUEST_BACKUP)) {
				backup();
			}
		} else if (id == R.id.menu_restore) {
			if (checkStoragePermission(REQUEST_RESTORE)) {
				showRestoreList();
			}
		} else if (id == R.id.menu_preferences) {
			startActivity(new Intent(this, PreferencesActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// *********************************************************************************
	// fragments
	// *********************************************************************************

	/**
	 * The fragment with this tag, only when its view exists (its lists can be redrawn).
	 */
	private Fragment findShownFragment(String tag) {
		if (tag == null) {
			return null;
		}
		Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
		if (f != null && f.getView() != null) {
			return f;
		}
		return null;
	}

	private FilterPanelFragment getFilterPanelFragment() {
		int id = (filterPanelFragmentId != 0) ? filterPanelFragmentId : R.id.main_filter_panel;
		Fragment f = getSupportFragmentManager().findFragmentById(id);
		if (f instanceof FilterPanelFragment) {
			return (FilterPanelFragment) f;
		}
		return null;
	}

	/**
	 * Reads every tab again from the database.
	 */
	private void reloadTabs() {
		AccountFragment accountFragment = (AccountFragment) findShownFragment(accountFragmentTag);
		if (accountFragment != null) accountFragment.updateElements();
		updateFilter(((App) getApplication()).getFilter());
	}

	/**
	 * Re-queries the tabs after the filter panel changed the filter.
	 */
	public void updateFilter(FilterTransactions filter) {
		CostsFragment costsFragment = (CostsFragment) findShownFragment(costsFragmentTag);
		if (costsFragment != null) costsFragment.updateFilterElements();
		IncomeFragment incomeFragment = (IncomeFragment) findShownFragment(incomeFragmentTag);
		if (incomeFragment != null) incomeFragment.updateFiltrElements();
		BudgetFragment budgetFragment = (BudgetFragment) findShownFragment(budgetFragmentTag);
		if (budgetFragment != null) budgetFragment.updateFilterElements();
	}

	/**
	 * After a restore the accounts and groups held in the filter belong to the old data: the
	 * filter panel is built again, which makes a new filter, and the lists take it.
	 */
	private void resetFilter() {
		App app = (App) getApplication();
		app.setFilter(null);
		FragmentManager fm = getSupportFragmentManager();
		if (!fm.isStateSaved()) {
			FilterPanelFragment filterPanel = new FilterPanelFragment(
					selectTabKind == TAB_INCOME ? 5002 : 5001);
			fm.beginTransaction().replace(R.id.main_filter_panel, filterPanel).commitNow();
		}
		if (app.getFilter() == null) {
			app.setFilter(new FilterTransactions());
		}
		CostsFragment costsFragment = (CostsFragment) findShownFragment(costsFragmentTag);
		if (costsFragment != null) costsFragment.setFilter(app.getFilter());
		IncomeFragment incomeFragment = (IncomeFragment) findShownFragment(incomeFragmentTag);
		if (incomeFragment != null) incomeFragment.setFilter(app.getFilter());
	}

	// *********************************************************************************
	// purchases
	// *********************************************************************************

	/**
	 * Purchases are not available in this build: a message is shown and nothing changes.
	 */
	public void buy(String sku) {
		Toast.makeText(this, R.string.main_buy_not_available, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reads the purchase state again. BudgetFragment checks it when it resumes, so its view is
	 * rebuilt once a budget purchase is found.
	 */
	public void updatePurchased() {
		boolean purchased = BillingController.isPurchased(this, "buy_budget_family_budget")
				|| BillingController.isPurchased(this, "buy_budget_no_ads_family_budget");
		BudgetFragment budgetFragment = (BudgetFragment) findShownFragment(budgetFragmentTag);
		if (purchased && budgetFragment != null && !getSupportFragmentManager().isStateSaved()) {
			getSupportFragmentManager().beginTransaction().detach(budgetFragment)
					.attach(budgetFragment).commit();
		}
	}

	// *********************************************************************************
	// backup and restore
	// *********************************************************************************

	/**
	 * Backups are files on the external storage; asks for the permission when it is missing.
	 */
	private boolean checkStoragePermission(int requestCode) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_BACKUP || requestCode == REQUEST_RESTORE) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (requestCode == REQUEST_BACKUP) {
					backup();
				} else {
					showRestoreList();
				}
			} else {
				Toast.makeText(this, R.string.main_storage_denied, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * ExportDB writes the file on its own thread and reports through handleBackup.
	 */
	private void backup() {
		new ExportDB(this).start();
	}

	/**
	 * Lists the backups in the zalbezo folder of the external storage, newest first (the file
	 * names carry the date and time).
	 */
	private void showRestoreList() {
		File dir = new File(Environment.getExternalStorageDirectory(), ExportDB.DATASUBDIRECTORY);
		final String[] names = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File d, String name) {
				return name.endsWith(".backup");
			}
		});
		if (names == null || names.length == 0) {
			Toast.makeText(this, getString(R.string.main_restore_no_files, dir.getAbsolutePath()),
					Toast.LENGTH_LONG).show();
			return;
		}
		Arrays.sort(names, Collections.reverseOrder());
		new AlertDialog.Builder(this)
				.setTitle(R.string.main_restore_choose)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						askRestore(names[which]);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}

	/**
	 * With sync on, asks whether the site's data is replaced with the copy too (ImportDB then
	 * starts a full sync that deletes the site's data first); otherwise only confirms.
	 */
	private void askRestore(final String fileName) {
		boolean isSync = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.pr_is_sync), false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(fileName);
		if (isSync) {
			builder.setMessage(R.string.main_restore_delete_on_site)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							restore(fileName, true);
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							restore(fileName, false);
						}
					})
					.setNeutralButton(android.R.string.cancel, null);
		} else {
			builder.setMessage(R.string.main_restore_confirm)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							restore(fileName, false);
						}
					})
					.setNegativeButton(R.string.no, null);
		}
		builder.create().show();
	}

	private void restore(String fileName, boolean deleteAllFromSite) {
		new ImportDB(this, fileName, deleteAllFromSite).start();
	}

	/**
	 * Called by ExportDB from its own thread.
	 */
	@Override
	public void handleBackup(final String nameBD, final String tmpfile) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ExportDB.RESULT_FINISH.equals(nameBD)) {
					Toast.makeText(ZalbezoActivity.this,
							getString(R.string.main_backup_done, tmpfile), Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(ZalbezoActivity.this, R.string.main_backup_error,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Called by ImportDB from its own thread after a restore without deleting the site's data.
	 */
	@Override
	public void handleRestore(final String urlDownload) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ImportDB.RESULT_FINISH.equals(urlDownload)) {
					Toast.makeText(ZalbezoActivity.this, R.string.main_restore_done,
							Toast.LENGTH_LONG).show();
					if (!isFinishing()) {
						resetFilter();
						reloadTabs();
					}
					Widget1x2.updateTheWidget();
					Widget2x1.updateTheWidget();
				} else {
					Toast.makeText(ZalbezoActivity.this, R.string.error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	// *********************************************************************************
	// tags of the hosted fragments
	// *********************************************************************************

	public String getAccountFragmentTag() {
		return accountFragmentTag;
	}

	public void setAccountFragmentTag(String accountFragmentTag) {
		this.accountFragmentTag = accountFragmentTag;
	}

	/**
	 * Returns the tag of the costs tab.
	 */
	public String getCostsFragment() {
		return costsFragmentTag;
	}

	public void setCostsFragment(String costsFragmentTag) {
		this.costsFragmentTag = costsFragmentTag;
	}

	public String getIncomeFragmentTag() {
		return incomeFragmentTag;
	}

	public void setIncomeFragmentTag(String incomeFragmentTag) {
		this.incomeFragmentTag = incomeFragmentTag;
	}

	public String getBudgetFragmentTag() {
		return budgetFragmentTag;
	}

	public void setBudgetFragmentTag(String budgetFragmentTag) {
		this.budgetFragmentTag = budgetFragmentTag;
	}

	/**
	 * Receives the filter panel's id (its container), not a tag.
	 */
	public void setFilterPanelFragmentTag(int filterPanelFragmentId) {
		this.filterPanelFragmentId = filterPanelFragmentId;
	}
}
