package org.zalbezo.android.costs;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;

/**
 * Hosts CostsFragment outside the main screen: the costs of a group ("group_id", the group and
 * its descendants as a comma list, and "group_path" for the title), or the costs to pick from
 * for a budget ("budget_id" with "budget_currency", or "unplanned_budget_id"). In budget mode the
 * fragment finishes this activity once a cost is attached.
 */
public class CostsActivity extends AppCompatActivity {

	private String costsFragmentTag;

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
			setTitle(R.string.costs);
		}

		// After recreation the retained fragment comes back with its settings.
		if (savedInstanceState == null) {
			CostsFragment costsFragment = new CostsFragment();
			// The fragment reads these when its view is created.
			if (extras != null) {
				if (extras.get("group_id") != null) {
					costsFragment.setGroupId(extras.getString("group_id"));
				}
				if (extras.get("budget_id") != null) {
					costsFragment.setBudgetId(extras.getLong("budget_id"));
					costsFragment.setBudgetCurrency(Currency.valueOf(extras
							.getString("budget_currency")));
				}
				if (extras.get("unplanned_budget_id") != null) {
					costsFragment.setUnplannedBudgetId(extras.getLong("unplanned_budget_id"));
				}
			}
			costsFragment.setRetainInstance(true);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, costsFragment, "costsFragment").commit();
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

	public void setCostsFragmentTag(String costsFragmentTag) {
		this.costsFragmentTag = costsFragmentTag;
	}
}
