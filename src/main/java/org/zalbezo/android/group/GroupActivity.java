/*
 * Hosts two group list fragments, costs then income, in a ViewPager kept in step with action bar
 * tabs, and shows sync progress in the window's progress bar. The inner PagerAdapter links the two
 * in both directions. Swiping calls onPageSelected, which selects the matching tab, and picking a
 * tab calls onTabSelected, which moves the pager. A broadcast receiver, registered in onCreate and
 * removed in onDestroy, turns LOAD_SYNC intents into progress bar changes.
 */
package org.zalbezo.android.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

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

public class GroupActivity extends AppCompatActivity {

	private GroupListFragment incomeGroup;
	private GroupListFragment costsGroup;
	private String dType;
	private BroadcastReceiver br;

	private ViewPager mViewPager;
	private PagerAdapter mTabsAdapter;

	/**
	 * Tab positions match fragment positions because addTab appends to both lists in the same
	 * call. The constructor attaches itself to the pager as adapter and page listener, so creating
	 * it is enough to wire the pager.
	 */
	private class PagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener, ActionBar.TabListener {

		private List<Fragment> mFragments;
		private ViewPager mPager;
		private ActionBar mActionBar;

		public PagerAdapter(FragmentManager fm, ViewPager pager,
				ActionBar actionBar) {
			super(fm);

			mFragments = new ArrayList<Fragment>();
			mPager = pager;
			mPager.setAdapter(this);
			mPager.setOnPageChangeListener(this);

			mActionBar = actionBar;
		}

		public void addTab(Fragment fragment, String title) {

			mFragments.add(fragment);
			mActionBar.addTab(mActionBar.newTab().setTabListener(this)
					.setText(title));
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return (Fragment) mFragments.get(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Selecting the tab fires onTabSelected, which sets the pager to the same position, so
			// the two stay in step.
			mActionBar.setSelectedNavigationItem(position);

		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			mPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(((App) getApplication()).getThemeApp());
		// Window features must be requested before content is set, which is why this call comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabs_pager);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_TABS);

		dType = getIntent().getExtras().getString("dtype");

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mTabsAdapter = new PagerAdapter(getSupportFragmentManager(),
				mViewPager, getSupportActionBar());

		costsGroup = new GroupListFragment("Costs");
		incomeGroup = new GroupListFragment("Income");
		costsGroup.setRetainInstance(true);
		incomeGroup.setRetainInstance(true);

		mTabsAdapter.addTab(costsGroup, getResources()
				.getText(R.string.groups_costs).toString());
		mTabsAdapter.addTab(incomeGroup, getResources()
				.getText(R.string.groups_income).toString());
		mTabsAdapter.notifyDataSetChanged();

		// Index 0 is costs and index 1 is income, matching the addTab order. Calling
		// onPageSelected selects that tab, which in turn moves the pager.
		if (dType.equals("Income")) {
			mTabsAdapter.onPageSelected(1);
		} else if (dType.equals("Costs")) {
			mTabsAdapter.onPageSelected(0);
		}

		br = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						// A "percent" extra sets the progress value. "load" true shows both bars
						// and resets progress to zero, and "load" false hides them. An intent with
						// neither key changes nothing beyond what "percent" sets.
						if (extras.get("percent") != null) {
							GroupActivity.this.setProgress(extras.getInt(
									"percent", 0));
						}
						if (extras.get("load") != null && extras.getBoolean("load")) {
							GroupActivity.this
									.setProgressBarIndeterminateVisibility(true);
							GroupActivity.this.setProgressBarVisibility(true);
							GroupActivity.this.setProgress(0);
						} else if (extras.get("load") != null
								&& !extras.getBoolean("load")) {
							GroupActivity.this.setProgressBarVisibility(false);
							GroupActivity.this
									.setProgressBarIndeterminateVisibility(false);
						}
					}
				} catch (Exception e) {

				}
			}
		};
		registerReceiver(br, new IntentFilter(
				"org.zalbezo.android.sync.LOAD_SYNC"));

	}
	
	@Override
    protected void onDestroy() {
	    super.onDestroy();
	    // Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
	    unregisterReceiver(br);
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

}
