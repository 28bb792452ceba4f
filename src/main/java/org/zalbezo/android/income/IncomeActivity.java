package org.zalbezo.android.income;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;

/**
 * Hosts IncomeFragment outside the main screen: the income of a group ("group_id", the group and
 * its descendants as a comma list, and "group_path" for the title), or the income to pick from
 * for a budget ("budget_id" with "budget_currency", or "unplanned_budget_id"). In budget mode the
 * fragment finishes this activity once an income is attached.
 */
public class IncomeActivity extends AppCompatActivity {

	private String incomeFragmentTag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(((App) getApplication()).getThemeApp());
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		String groupPath = null;
		if (extras != null) {
			groupPath = extras.getString("group_path");
		}
		if (groupPath != null && !groupPath.trim().equals("")) {
			setTitle(groupPath);
		} else {
			setTitle(R.string.income);
		}

		// After recreation the retained fragment comes back with its settings.
		if (savedInstanceState == null) {
			IncomeFragment incomeFragment = new IncomeFragment();
			// The fragment reads these when its view is created.
			if (extras != null) {
				if (extras.get("group_id") != null) {
					incomeFragment.setGroupId(extras.getString("group_id"));
				}
				if (extras.get("budget_id") != null) {
					incomeFragment.setBudgetId(extras.getLong("budget_id"));
					incomeFragment.setBudgetCurrency(Currency.valueOf(extras
							.getString("budget_currency")));
				}
				if (extras.get("unplanned_budget_id") != null) {
					incomeFragment.setUnplannedBudgetId(extras.getLong("unplanned_budget_id"));
				}
			}
			incomeFragment.setRetainInstance(true);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, incomeFragment, "incomeFragment").commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setIncomeFragmentTag(String incomeFragmentTag) {
		this.incomeFragmentTag = incomeFragmentTag;
	}
}
