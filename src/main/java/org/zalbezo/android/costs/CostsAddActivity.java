package org.zalbezo.android.costs;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started from the home-screen widgets: shows only the dialog for a new cost. The dialog reads
 * the optional "account_id" extra of this activity's intent and finishes this activity when it
 * is saved, cancelled or closed.
 */
public class CostsAddActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager shows the dialog again itself.
		if (savedInstanceState == null) {
			TransactionEditFragment newFragment = new TransactionEditFragment(
					TransactionEditFragment.COSTS_EDIT_FRAGMENT);
			newFragment.setRetainInstance(true);
			newFragment.show(getSupportFragmentManager(), "costsEditFragment");
		}
	}
}
