/*
 * Form for creating an income or costs group under an optional parent; the "dtype" extra chooses
 * the type. onCreate fills the parent spinner from a flattened group tree whose first row is a
 * placeholder with _id -1. addGroup then reads the spinner position back from that same list to
 * find the parent id. On success, the new id goes back to the caller as the "id" extra.
 */
package org.zalbezo.android.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zalbezo.android.R;

public class GroupAddActivity extends Activity implements View.OnClickListener {
	private Spinner parent_group;
	private final List<HashMap<String, String>> linarTree = new ArrayList<HashMap<String, String>>();
	private String dType;

	/**
	 * A blank name only shows a toast. The placeholder row, or an _id that fails to parse, leaves
	 * parent_group_id at -1. The activity finishes whenever no exception is thrown, but RESULT_OK
	 * is set only for a positive id, so an unknown dType (id stays -1) finishes without a result.
	 * On an exception the message is toasted and the form stays open. The Group is closed in every
	 * case.
	 */
	private void addGroup() {
		EditText et = (EditText) findViewById(R.id.group_add_name);
		String name = et.getText().toString();
		if (name.trim().equals("")) {
			Toast.makeText(GroupAddActivity.this,
					getResources().getText(R.string.name_required),
					Toast.LENGTH_SHORT).show();
		} else {
			Group group = new Group(GroupAddActivity.this);
			try {
				long id = -1;
				long parent_group_id = -1;
				if (linarTree.get(parent_group.getSelectedItemPosition()) != null
						&& linarTree.get(parent_group.getSelectedItemPosition())
								.get("_id") != null) {
					try {
						parent_group_id = Long.parseLong(linarTree.get(
								parent_group.getSelectedItemPosition()).get(
								"_id"));
					} catch (Exception e) {
					}
				}

				if (dType.equals("Income")) {
					id = group.addIncomeParentId(name, parent_group_id);
				} else if (dType.equals("Costs")) {
					id = group.addCostsParentId(name, parent_group_id);
				}

				if (id > 0) {
					Intent intent = new Intent();
					intent.putExtra("id", id);
					setResult(RESULT_OK, intent);
				}
				finish();
			} catch (Exception e) {
				Toast.makeText(GroupAddActivity.this, e.getMessage(),
						Toast.LENGTH_SHORT).show();
			} finally {
				try {
					group.close();
				} catch (Exception e) {
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_add_button:
			addGroup();
			break;
		case R.id.group_add_cancel_button:
			finish();
			break;

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_add);

		Intent i = getIntent();
		Bundle extras = i.getExtras();

		dType = extras.getString("dtype");

		if (dType.equals("Income"))
			setTitle(R.string.group_income);
		else if (dType.equals("Costs")) {
			setTitle(R.string.group_costs);
		}

		this.parent_group = (Spinner) findViewById(R.id.parent_group);

		Button add_group = (Button) findViewById(R.id.group_add_button);
		Button add_group_cancel = (Button) findViewById(R.id.group_add_cancel_button);
		add_group.setOnClickListener(this);
		add_group_cancel.setOnClickListener(this);

		Group mGroup = new Group(GroupAddActivity.this);
		List<GroupTree> t = mGroup.getTree(null, dType, 0);

		// The placeholder sits at position 0, so a spinner left untouched means no parent.
		// getLinarTree appends the real groups after it.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("_id", "-1");
		map.put("name", "---------");
		map.put("path", "");
		map.put("count", "0");
		linarTree.add(map);

		mGroup.getLinarTree(t, linarTree);

		SimpleAdapter mAdapterP = new SimpleAdapter(this, linarTree,
				R.layout.list_item_black, new String[] { "name", "_id", "path" },
				new int[] { R.id.item, R.id.item_id, R.id.item_path });

		this.parent_group.setAdapter(mAdapterP);
		try {
			mGroup.close();
		} catch (Exception e) {
		}
	}
}
