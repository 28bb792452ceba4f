/*
 * Form for renaming a group and moving it under another parent; the group id comes from the "id"
 * extra. showFields loads the record, fills the parent spinner with a placeholder row plus the
 * flattened tree for the group's own type, and preselects the current parent. editGroup maps the
 * chosen spinner position back to a parent id and saves.
 */
package org.zalbezo.android.group;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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

public class GroupEditActivity extends Activity implements View.OnClickListener {

	private Spinner parent_group;
	private EditText group_edit_name;
	/**
	 * Bundle.getLong returns 0 when "id" is missing. editGroup skips saving for any id not above
	 * 0, but still finishes.
	 */
	private long id = -1;
	private final List<HashMap<String, String>> linarTree = new ArrayList<HashMap<String, String>>();

	private void editGroup() {
		EditText et = (EditText) findViewById(R.id.group_edit_name);
		String name = et.getText().toString();
		if (name.trim().equals("")) {
			Toast.makeText(GroupEditActivity.this,
					getResources().getText(R.string.name_required),
					Toast.LENGTH_SHORT).show();
		} else {
			Group group = new Group(GroupEditActivity.this);
			try {

				if (id > 0) {
					// -1 means no parent. It comes from the placeholder row or from an _id that
					// fails to parse.
					long parent_group_id = -1;
					if (linarTree.get(parent_group.getSelectedItemPosition()) != null
							&& linarTree.get(
									parent_group.getSelectedItemPosition()).get(
									"_id") != null) {
						try {
							parent_group_id = Long.parseLong(linarTree.get(
									parent_group.getSelectedItemPosition()).get(
									"_id"));
						} catch (Exception e) {
						}
					}
					group.edit(id, name, parent_group_id);
					setResult(RESULT_OK);
				}
				finish();
			} catch (Exception e) {
				// On failure the message is toasted and the activity stays open for another try.
				e.printStackTrace();
				Toast.makeText(GroupEditActivity.this, e.getMessage(),
						Toast.LENGTH_SHORT).show();
				return;
			}
			group.close();

		}
	}

	private void showFields() {
		Group group = new Group(GroupEditActivity.this);
		Cursor c = group.selectOneField(id);
		if (c != null) {
			String dType = c.getString(c.getColumnIndex("dtype"));

			// заполняем группы
			List<GroupTree> t = group.getTree(null, dType, 0);

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("_id", "-1");
			map.put("name", "---------");
			map.put("path", "");
			map.put("count", "0");
			linarTree.add(map);
			group.getLinarTree(t, linarTree);

			SimpleAdapter mAdapterP = new SimpleAdapter(this, linarTree,
					R.layout.list_item_black, new String[] { "name", "_id",
							"path" }, new int[] { R.id.item, R.id.item_id,
							R.id.item_path });

			parent_group.setAdapter(mAdapterP);

			group_edit_name.setText(c.getString(c.getColumnIndex("name")));

			int i = 0;
			String parent_id = c.getString(c.getColumnIndex("parent_id"));

			String _id = c.getString(c.getColumnIndex("_id"));

			// сама группа не может быть своим родителем
			for (HashMap<String, String> m : linarTree) {
				// The adapter holds this same list, so removing the row also removes it from the
				// spinner. The loop breaks right after the removal, so iteration does not continue
				// over the changed list.
				if (m.get("_id") != null && m.get("_id").equals(_id)) {
					linarTree.remove(i);
					break;
				}
				i++;
			}

			// Positions are counted after the removal so they match the spinner. If the stored
			// parent_id matches no row, the spinner stays at position 0, the placeholder.
			i = 0;
			for (HashMap<String, String> m : linarTree) {
				if (m.get("_id") != null && m.get("_id").equals(parent_id)) {
					parent_group.setSelection(i);
					break;
				}
				i++;
			}

			stopManagingCursor(c);
			c.close();
		} else {
			Toast.makeText(GroupEditActivity.this,
					getResources().getText(R.string.error), Toast.LENGTH_LONG)
					.show();
		}
		try {
			group.close();
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_edit_button:
			editGroup();
			break;
		case R.id.group_edit_cancel_button:
			finish();
			break;

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_edit);

		Intent i = getIntent();

		Bundle extras = i.getExtras();
		id = extras.getLong("id");

		parent_group = (Spinner) findViewById(R.id.parent_group);
		group_edit_name = (EditText) findViewById(R.id.group_edit_name);

		Button group_edit = (Button) findViewById(R.id.group_edit_button);
		Button group_cancel = (Button) findViewById(R.id.group_edit_cancel_button);
		group_edit.setOnClickListener(this);
		group_cancel.setOnClickListener(this);

		showFields();

	}
}
