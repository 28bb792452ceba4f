/*
 * Shows a dialog for adding or editing one income or costs category. The type constants choose the
 * kind, and a positive group_id switches the dialog from add mode to edit mode. onCreate picks a
 * window or dialog theme from the app theme and a stored preference. onCreateView restores type
 * and group_id, fills the parent spinner from linearTree (a placeholder entry followed by the
 * flattened category tree) and, in edit mode, loads the record through showFields. The save button
 * runs editGroup or addGroup, which map the spinner position back into linearTree to get the
 * parent id and write through Group. They then refresh the list fragment named by groupListTag,
 * and addGroup also passes the new category to the transaction editor named by transactionEditTag.
 */
package org.zalbezo.android.group;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zalbezo.android.App;
import org.zalbezo.android.R;
import org.zalbezo.android.costs.TransactionEditFragment;

public class GroupEditFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Distinct values compared against type. Any other type, including the default -1, leaves the
	 * dialog untitled and makes addGroup write nothing.
	 */
	public final static long COSTS_GROUP_EDIT_FRAGMENT = 1000753; // категория
																	// расходов
	public final static long INCOME_GROUP_EDIT_FRAGMENT = 1000754; // категория
																	// доходов
	private long type = -1;
	/**
	 * A positive value means edit mode. The default -1 means add mode.
	 */
	private long group_id = -1;

	private EditText group_edit_name;

	private String transactionEditTag;

	private String groupListTag;

	/**
	 * Backs the parent spinner's adapter, so a spinner position is also an index into this list.
	 * Index 0 is always the "---------" placeholder with id "-1".
	 */
	private final List<HashMap<String, String>> linearTree = new ArrayList<HashMap<String, String>>();

	// спиннер отвечающий за выбор родительской группы.
	private IcsSpinner parent_group;

	public GroupEditFragment() {
		super();
	}

	/**
	 * Values set through these constructors do not survive recreation on their own;
	 * onSaveInstanceState and onCreateView carry type and group_id across.
	 */
	public GroupEditFragment(long type) {
		super();
		this.type = type;
	}

	public GroupEditFragment(long type, long group_id) {
		super();
		this.type = type;
		this.group_id = group_id;
	}

	/**
	 * Добавляет новую группу для доходов или расходов.
	 */
	private void addGroup() {

		// Needs the inflated view, so it can only run after onCreateView.
		EditText group_name = (EditText) getView().findViewById(R.id.group_edit_name);
		String group_name_str = group_name.getText().toString();

		// Whitespace-only names are rejected: "  " trims to "" and only shows the name_required
		// toast.
		if (!group_name_str.trim().equals("")) {

			Group group = new Group(getActivity());
			try {

				// Stays -1, meaning no parent, when the placeholder is selected (its id "-1"
				// parses to -1) or when the id cannot be parsed.
				long parent_group_id = -1;
				long new_group_id = -1;

				// определяем значение родителя
				HashMap<String, String> group_spinner_item = linearTree.get(parent_group.getSelectedItemPosition());
				if (group_spinner_item != null) {

					if (linearTree.get(parent_group.getSelectedItemPosition()).get(GroupItem._ID) != null) {
						try {
							parent_group_id = Long.parseLong(linearTree.get(parent_group.getSelectedItemPosition()).get(
									GroupItem._ID));
						} catch (Exception e) {
						}
					}
				}

				// добавление категории доходов
				if (type == INCOME_GROUP_EDIT_FRAGMENT)
					new_group_id = group.addIncomeParentId(group_name_str, parent_group_id);
				// добавление категории расходов
				else if (type == COSTS_GROUP_EDIT_FRAGMENT)
					new_group_id = group.addCostsParentId(group_name_str, parent_group_id);

				// Only a positive id counts as a created row. For anything else the dialog simply
				// closes.
				if (new_group_id > 0) {
					Intent intent = new Intent();
					intent.putExtra("id", new_group_id);
					if (groupListTag != null)
						updateGroupList();
					if (transactionEditTag != null) {

						try {

							TransactionEditFragment transactionEditFragment = (TransactionEditFragment) getActivity()
									.getSupportFragmentManager().findFragmentByTag(transactionEditTag);
							String path = null;
							// The path shown by the transaction editor is read back from the
							// stored row, so it reflects how Group built it.
							Cursor newGroup = group.selectOneField(new_group_id);
							if (newGroup != null)
								path = newGroup.getString(newGroup.getColumnIndex(GroupItem.PATH));

							// Failures here are swallowed, so a missing or differently typed
							// fragment does not stop the dialog from closing.
							if (transactionEditFragment != null)
								transactionEditFragment.showNewAddGroup(new_group_id, group_name_str, path);

						} catch (Exception e) {
						}
					}
				}
				// Placed inside the try, so an exception from Group keeps the dialog open and
				// shows the message as a toast instead.
				dismiss();
			} catch (Exception e) {
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
			} finally {
				// Group is closed whether the insert succeeded or failed.
				try {
					group.close();
				} catch (Exception e) {
				}
			}
		} else {
			Toast.makeText(getActivity(), getResources().getText(R.string.name_required), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Редактирование группы расходов или доходов.
	 */
	private void editGroup() {

		EditText group_name = (EditText) getView().findViewById(R.id.group_edit_name);
		String group_name_str = group_name.getText().toString();

		if (!group_name_str.trim().equals("")) {

			Group group = new Group(getActivity());
			try {

				// Without a positive id there is nothing to update, and the dialog just closes.
				if (group_id > 0) {

					long parent_group_id = -1;

					// определяем значение родителя
					if (linearTree.get(parent_group.getSelectedItemPosition()) != null
							&& linearTree.get(parent_group.getSelectedItemPosition()).get(GroupItem._ID) != null) {
						try {
							parent_group_id = Long.parseLong(linearTree.get(parent_group.getSelectedItemPosition())
									.get(GroupItem._ID));
						} catch (Exception e) {
						}
					}

					// вставляем данные в таблицу.
					group.edit(group_id, group_name_str, parent_group_id);

					if (groupListTag != null)
						updateGroupList();
				}
				dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the dialog stays open so the user can correct the input.
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			group.close();
		} else {
			Toast.makeText(getActivity(), getResources().getText(R.string.name_required), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Заполнение полей в окне редактирования
	 */
	private void showFields() {
		// Uses the record's own dtype, so the spinner only offers parents of the same kind as the
		// edited category.
		Group group = new Group(getActivity());
		Cursor group_field = group.selectOneField(group_id);
		if (group_field != null) {
			String dType = group_field.getString(group_field.getColumnIndex("dtype"));
			List<GroupTree> tree = group.getTree(null, dType, 0);
			HashMap<String, String> allGroup = new HashMap<String, String>();
			allGroup.put(GroupItem._ID, "-1");
			allGroup.put(GroupItem.NAME, "---------");
			allGroup.put(GroupItem.PATH, "");
			allGroup.put(GroupItem.COUNT, "0");
			linearTree.add(allGroup);
			// Appends every tree node after the placeholder, keeping the same shape as the
			// add-mode list built in onCreateView.
			group.getLinarTree(tree, linearTree);
			parent_group.setAdapter(new SimpleAdapter(getActivity(), linearTree, R.layout.list_item_black,
					new String[] { "name", "_id", "path" }, new int[] { R.id.item, R.id.item_id, R.id.item_path }));

			/*
			 * Заполняем поля формы
			 */
			group_edit_name.setText(group_field.getString(group_field.getColumnIndex("name")));

			String parent_id = group_field.getString(group_field.getColumnIndex("parent_id"));
			String groupId = group_field.getString(group_field.getColumnIndex("_id"));

			/*
			 * удаляем из списка редактируемую группу, а то можно случайно сделать
			 * группу родителем для самой себя
			 */
			int i = 0;
			// Removes the entry through the list that the adapter already reads. The break right
			// after remove matters, because continuing the for-each over a modified ArrayList
			// would throw ConcurrentModificationException.
			for (HashMap<String, String> item : linearTree) {
				if (item.get(GroupItem._ID) != null && item.get(GroupItem._ID).equals(groupId)) {
					linearTree.remove(i);
					break;
				}
				i++;
			}

			/*
			 * устанавливаем выбранное значение в spinner
			 */
			i = 0;
			// Runs after the removal, so the positions match what the spinner shows. If no entry
			// matches parent_id, the selection stays at the first entry, the placeholder.
			for (HashMap<String, String> item : linearTree) {
				if (item.get(GroupItem._ID) != null && item.get(GroupItem._ID).equals(parent_id)) {
					parent_group.setSelection(i);
					break;
				}
				i++;
			}

			// Detaches the cursor from activity management before closing it here.
			getActivity().stopManagingCursor(group_field);
			group_field.close();
		} else {
			Toast.makeText(getActivity(), getResources().getText(R.string.error), Toast.LENGTH_LONG).show();
		}
		try {
			group.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Calls back into the list fragment found by tag so it rebuilds its tree. Any failure, such as
	 * the tag pointing to another fragment class, is ignored.
	 */
	private void updateGroupList() {
		// обновляем до этого отправленное окно списка групп
		try {

			GroupListFragment groupListFragment = (GroupListFragment) getActivity().getSupportFragmentManager()
					.findFragmentByTag(groupListTag);
			if (groupListFragment != null)
				groupListFragment.showElements();

		} catch (Exception e) {
		}
	}

	/**
	 * @return возвращает имя родительского окна.
	 */
	public String getGroupListTag() {
		return groupListTag;
	}

	/**
	 * @return возвращает id записи в таблицы, по которой выбираем поля для
	 *         редактирования
	 */
	public long getGroup_id() {
		return group_id;
	}

	// Tag для дочерней транзакции, которая вызвала данное окно
	public String getTransactionEditTag() {
		return transactionEditTag;
	}

	public long getType() {
		return type;
	}

	@Override
	public void onClick(View v) {

		// The save button runs editGroup or addGroup depending on the same group_id > 0 test that
		// set the button label.
		switch (v.getId()) {
		case R.id.group_edit_button:
			// редактирование группы
			if (group_id > 0)
				editGroup();
			// добавление новой группы
			else
				addGroup();
			break;
		case R.id.group_edit_cancel_button:
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle only takes effect before the dialog is created, hence here. Example: a light
		// app theme with the preference "dialog" gives Theme_Zalbezo_Sherlock_Light_Dialog. Every
		// other app theme with "window" gives Theme_Zalbezo_Sherlock.
		SharedPreferences settings = getActivity().getSharedPreferences("ZalbezoPrefsFile", 0);
		String theme_group_edit = settings.getString("theme_group_edit", "window");
		int theme = ((App) getActivity().getApplication()).getThemeApp();
		if ((theme == R.style.Theme_Zalbezo_Sherlock_Light)
				|| (theme == R.style.Theme_Sherlock_Light_Translucent)) {
			if (theme_group_edit.equals("dialog"))
				setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Zalbezo_Sherlock_Light_Dialog);
			else
				setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Zalbezo_Sherlock_Light);
		}

		else {
			if (theme_group_edit.equals("dialog"))
				setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Zalbezo_Sherlock_Dialog);
			else
				setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Zalbezo_Sherlock);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// восстанавливаем тип и id группы после пересоздания окна
		if(savedInstanceState != null){
			type = savedInstanceState.getLong("type", -1);
			group_id = savedInstanceState.getLong("group_id", -1);
		}
		
    	View groupEdit = inflater.inflate(R.layout.group_edit, null, false);

		if (type == INCOME_GROUP_EDIT_FRAGMENT)
			getDialog().setTitle(R.string.group_income);
		else if (type == COSTS_GROUP_EDIT_FRAGMENT)
			getDialog().setTitle(R.string.group_costs);

		parent_group = (IcsSpinner) groupEdit.findViewById(R.id.parent_group);
		// Cleared because a retained instance runs onCreateView again with the same list, which
		// would otherwise gain a second copy of every entry.
		linearTree.clear();

		group_edit_name = (EditText) groupEdit.findViewById(R.id.group_edit_name);
		Button group_edit_button = (Button) groupEdit.findViewById(R.id.group_edit_button);
		Button group_edit_cancel_button = (Button) groupEdit.findViewById(R.id.group_edit_cancel_button);

		group_edit_button.setOnClickListener(this);
		if (group_id > 0)
			group_edit_button.setText(R.string.edit);
		else
			group_edit_button.setText(R.string.add);
		group_edit_cancel_button.setOnClickListener(this);

		if (group_id > 0) {
			// Заполняемм поля.
			showFields();
		} else {

			Group group = new Group(getActivity());

			// Any type other than the income constant, including -1, loads the "Costs" tree.
			List<GroupTree> tree = group.getTree(null, (type == INCOME_GROUP_EDIT_FRAGMENT) ? "Income"
					: "Costs", 0);

			HashMap<String, String> allGroup = new HashMap<String, String>();
			allGroup.put(GroupItem._ID, "-1");
			allGroup.put(GroupItem.NAME, "---------");
			allGroup.put(GroupItem.PATH, "");
			allGroup.put(GroupItem.COUNT, "0");
			linearTree.add(allGroup);
			group.getLinarTree(tree, linearTree);
			parent_group.setAdapter(new SimpleAdapter(getActivity(), linearTree, R.layout.list_item_black,
					new String[] { "name", "_id", "path" }, new int[] { R.id.item, R.id.item_id, R.id.item_path }));

			try {
				group.close();
			} catch (Exception e) {
			}

		}

		// The icon reflects the current preference: zoom_up in dialog style, zoom_down otherwise.
		ImageButton zoomImageButton = (ImageButton) groupEdit.findViewById(R.id.zoom_button);
		final SharedPreferences settings = getActivity().getSharedPreferences("ZalbezoPrefsFile", 0);
		final String theme_transaction_edit = settings.getString("theme_group_edit", "window");
		if (!theme_transaction_edit.equals("dialog"))
			zoomImageButton.setImageResource(R.drawable.zoom_down);
		else
			zoomImageButton.setImageResource(R.drawable.zoom_up);
		// Switching between window and dialog style needs a new fragment, because setStyle runs in
		// onCreate. This listener saves the flipped preference, closes this dialog and shows a
		// fresh one under the same tag. Only type, group_id, the list tag and the transaction tag
		// are carried over.
		zoomImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences.Editor editor = settings.edit();
				// Flips the value read when the view was created, not one read again at click
				// time.
				if (theme_transaction_edit.equals("dialog"))
					editor.putString("theme_group_edit", "window");
				else
					editor.putString("theme_group_edit", "dialog");
				editor.commit();

				dismiss();

				GroupEditFragment groupEditFragment = null;

				if (group_id > 0)
					groupEditFragment = new GroupEditFragment(type, group_id);

				if (groupEditFragment == null)
					groupEditFragment = new GroupEditFragment(type);

				groupEditFragment.setRetainInstance(true);

				groupEditFragment.setGroupListTag(groupListTag);
				groupEditFragment.setTransactionEditTag(transactionEditTag);

				// Reuses this dialog's tag, so lookups by that tag keep finding the replacement
				// dialog.
				groupEditFragment.show(getFragmentManager(), getTag());
			}
		});
		
		// After 200 ms, a synthetic down and up touch at (0,0) is sent to the name field,
		// simulating a tap on it.
		final Handler handler= new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
				group_edit_name.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				group_edit_name.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		    }
		}, 200);
		
		return groupEdit;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putLong("type", type);
		// group_id is stored only when positive; onCreateView reads a missing value as -1.
		if(group_id > 0)
			outState.putLong("group_id", group_id);
		
	}
	
	/**
	 * Устанавливает Tag главного окна.
	 * 
	 * @param groupListTag
	 *            - имя главного окна списка групп
	 */
	public void setGroupListTag(String groupListTag) {
		// Must be set before the dialog saves anything, or no list refresh happens.
		this.groupListTag = groupListTag;
	}

	/**
	 * Устанавливаем id по которому поля для заполнения будут выбраны из БД.
	 * 
	 * @param group_id
	 *            - id записи в таблице.
	 */
	public void setGroup_id(long group_id) {
		this.group_id = group_id;
	}

	/**
	 * Must be set before the dialog saves a new group, or showNewAddGroup is never called.
	 */
	public void setTransactionEditTag(String tag) {
		this.transactionEditTag = tag;
	}

	public void setType(long type) {
		this.type = type;
	}

}
