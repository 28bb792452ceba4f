/*
 * Lists income or costs categories, chosen by dType ("Income" or "Costs"). In normal mode
 * showElements() builds the category tree through Group, flattens it into linearTree and shows it
 * with a SimpleAdapter. While search text is present, getGroups() returns a cursor shown through
 * GroupListCursorAdapter, kept in cursorList and closed when it is replaced or when the view goes
 * back to tree mode. Tapping a row opens a quick action menu to edit the category in
 * GroupEditFragment, list transactions for it and all its descendants, or delete it after
 * confirmation. Edit and add dialogs receive this fragment's tag so they can call showElements()
 * after saving.
 */
package org.zalbezo.android.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zalbezo.android.ActionItem;
import org.zalbezo.android.QuickAction;
import org.zalbezo.android.R;
import org.zalbezo.android.costs.CostsActivity;
import org.zalbezo.android.income.IncomeActivity;

public class GroupListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Adding group
	 */
	static final int ADD_GROUP = 100;
	
	/**
	 * select group
	 */
	static final int SELECT_GROUP = 101;
	
	/**
	 * deleted group
	 */
	static final int DELETE_GROUP = 102;
	/**
	 * edit group
	 */
	static final int EDIT_GROUP = 103;
	
	CharSequence dialogList[];
	
	private final String TAG = "GroupListFragment";

	private ListView lv;
	
	private Group group;
	
	/**
	 * Must be "Income" or "Costs". Other values make getGroups return null and leave the
	 * transactions intent without a target class.
	 */
	private String dType;
	
	private List<HashMap<String, String>> linearTree = new ArrayList<HashMap<String, String>>();
	
	/**
	 * переменная хранит id выбранной записи, она нужна для меню в зависимости от длительного нажатия
	 */
	private long selectItem = -1;

	/**
	 * Set by showElements(). The details action reads this tree even in search mode, so it
	 * reflects the last tree rebuild.
	 */
	private List<GroupTree> tree = null;
	
	private EditText group_search;
	/**
	 * The cursor currently shown in search mode. It is null in tree mode.
	 */
	private Cursor cursorList;
	
	/**
	 * An empty or blank value means tree mode.
	 */
	private String searchText = "";

	public GroupListFragment() {
		super();
	}
	
	public GroupListFragment(String dType) {
		super();
		this.dType = dType;
	}

	/**
	 * @return возвращает список групп
	 */
	private Cursor getGroups(){

		// Requires dType to be set, since equals is called on it.
		if(dType.equals("Income")){

			// Blank text returns the full list, for example "   " trims to "" and selects all.
			if(searchText.trim().equals(""))
				return group.selectAllIncome();
			else
				return group.selectAllIncomeListSearch(searchText);

		}
		else if(dType.equals("Costs")){

			if(searchText.trim().equals(""))
				return group.selectAllCosts();
			else
				return group.selectAllCostsListSearch(searchText);

		}
		return null;
	}

	/**
	 * рекурсивная функция которая возвращает все id- иерархии передоваемого в нее id-шника
	 * @param id - группы, по которой нужно найти всех потомков
	 * @param gt - дерево
	 * @return - возвращает все id найденных групп через запятую
	 */
	private String searchTreeId(Long id, List<GroupTree> gt){
		// Walks every node. When a node matches id, it appends that id plus ", child" for every
		// descendant, and it still searches the children for further matches. Example: node 5 with
		// children 7 and 9, where 9 has child 12, gives "5, 7, 9, 12". If the id is not found, the
		// result is "".
		String treeId = "";
		for(GroupTree t : gt){
			if(t.get_id().equals(id)){
				treeId +=t.get_id().toString()+searchTreeId(t.getChildren());
			}
			treeId += searchTreeId(id, t.getChildren());
		}
		return treeId;
	}
	
	/**
	 * возвращает id всех групп переданного дерева и всех их потомков
	 * @param gt - дерево
	 * @return - возвращает все id найденных групп, каждый с предшествующей запятой
	 */
	private String searchTreeId(List<GroupTree> gt){
		// Depth-first, parent before children, with every id prefixed by ", ".
		String treeId = "";
		for(GroupTree t : gt){
			treeId += ", " + t.get_id().toString()+searchTreeId(t.getChildren());
		}
		return treeId;
	}
	
	/**
	 * Показывает диалог добавления новой категории.
	 */
	private void showAddGroup(){

		GroupEditFragment groupEditFragment;

		// Any dType other than "Costs" opens an income dialog.
		if(dType.equals("Costs"))
			groupEditFragment = new GroupEditFragment(GroupEditFragment.COSTS_GROUP_EDIT_FRAGMENT);
		else
			groupEditFragment = new GroupEditFragment(GroupEditFragment.INCOME_GROUP_EDIT_FRAGMENT);

		// The dialog finds this fragment by this tag to refresh it after saving.
		groupEditFragment.setGroupListTag(getTag());

		groupEditFragment.show(getFragmentManager(), "groupEditFragment");
	}

	/**
	 * Показывает диалог редактирования группы.
	 * @param selectId - id выбранной в списке записи.
	 */
	private void showEditGroup(long selectId) {
		GroupEditFragment groupEditFragment;

		if(dType.equals("Costs"))
			groupEditFragment = new GroupEditFragment(GroupEditFragment.COSTS_GROUP_EDIT_FRAGMENT, selectId);
		else
			groupEditFragment = new GroupEditFragment(GroupEditFragment.INCOME_GROUP_EDIT_FRAGMENT, selectId);

		// Retained so the dialog instance, with its type, group_id and tags, survives recreation.
		groupEditFragment.setRetainInstance(true);
		groupEditFragment.setGroupListTag(getTag());
		groupEditFragment.show(getFragmentManager(), "groupEditFragment");
	}

	/**
	 * @param cursorList - список категорий
	 */
	private void showElements(Cursor cursorList){

		// The "from" mapping here is not used for display, because GroupListCursorAdapter.bindView
		// sets every view itself.
		lv.setAdapter(new GroupListCursorAdapter(getActivity(), R.layout.list_item_white,cursorList,
				new String[] {GroupItem.NAME}, new int[]{R.id.item}));
		// The old cursor is closed only when it differs from the new one. The new one stays open
		// because the adapter now reads it.
		if(this.cursorList != null && this.cursorList != cursorList)
			this.cursorList.close();
		this.cursorList = cursorList;
	}

	/**
	 * Вызывает список с транзакциями, которым принадлежит выбранная категория
	 * @param group_id - id выбранной категории
	 * @param group_path - путь выбранной категории
	 */
	private void showListTransactions(String group_id, String group_path){

		Intent intent = new Intent();
		// Holds the comma-separated id list built by searchTreeId, so the target activity receives
		// the category and all its descendants.
		intent.putExtra("group_id", group_id);
		intent.putExtra("group_path", group_path);

		if(dType.equals("Income"))
			intent.setClass(getActivity(), IncomeActivity.class);
		else if(dType.equals("Costs"))
			intent.setClass(getActivity(), CostsActivity.class);

		startActivity(intent);
	}
	
	public String getdType() {
		return dType;
	}
	
    @Override
    public void onClick(View v) {

		switch (v.getId()) {
	        case R.id.clear_search:
	        	
	        	// searchText is reset before the field is cleared, so the TextWatcher sees equal
	        	// text and does not refresh a second time; showElements then runs once.
	        	searchText = "";
	        	group_search.setText("");
	            showElements();
	        	break;
		case R.id.group_add_button_bar:
			showAddGroup();
			break;
		default:
			break;
		}

    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		View groupList = inflater.inflate(R.layout.group_list, container, false);
		
		// A fragment recreated through the no-argument constructor has no dType, so it is taken
		// from the saved state.
		if(dType == null){
			if(savedInstanceState != null){
				final String dType2 = savedInstanceState.getString("dType");
				if(dType2 != null)
					dType = dType2;
			}
		}
		
		group = new Group(getActivity());
		
		group_search = (EditText) groupList.findViewById(R.id.group_search);
		final ImageButton clear_search = (ImageButton) groupList.findViewById(R.id.clear_search);
		   	
		dialogList = new CharSequence[] {getResources().getText(R.string.edit),
				getResources().getText(R.string.delete)};
		
		final Button group_add_button_bar = (Button) groupList.findViewById(R.id.group_add_button_bar);
		
		lv = (ListView) groupList.findViewById(R.id.group_list);
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        @Override
	        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
	        	TextView selectTextView = (TextView) v.findViewById(R.id.item_id);
	        	// The id is parsed from the hidden item_id view. Returning false leaves the long
	        	// press unconsumed.
	        	selectItem = Long.valueOf(selectTextView.getText().toString());
	        	 return false;
	          }
	    }); 
		
		lv.setOnItemClickListener(this);
		group_add_button_bar.setOnClickListener(this);
		clear_search.setOnClickListener(this);
    	
		
		group_search.addTextChangedListener(new TextWatcher(){
			  @Override
			  public void afterTextChanged(Editable s) {
				  
			  }

			  @Override
			  public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			  }

			@Override
			  public void onTextChanged(CharSequence s, int start, int before, int count) {
				  
					String searchTextString = group_search.getText().toString();
					
					// A change in letter case only, such as "Milk" to "milk", does not trigger a
					// new query.
					if(!searchTextString.equalsIgnoreCase(searchText)){
						searchText = searchTextString;
						
						// Emptying the field returns to tree mode, which also closes the search
						// cursor.
						if(searchText==null||searchText.trim().equals("")){
							showElements();
						}else{
							showElements(getGroups());
						}
						
					}
				  
			  }
		});
		
		showElements();
		
		return groupList;
    }
	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		TextView selectId = (TextView) v.findViewById(R.id.item_id);
		// Both adapters bind item_id, so this works in tree mode and in search mode.
		final long _id = Long.valueOf(selectId.getText().toString());
		
		final QuickAction quickAction = new QuickAction(getActivity());
		
		ActionItem editItem 	= new ActionItem(getResources().getDrawable(R.drawable.ic_menu_edit));
		editItem.setTitle(getString(R.string.edit));

		ActionItem detalisationItem 	= new ActionItem(getResources().getDrawable(R.drawable.ic_menu_details));
		detalisationItem.setTitle(getString(R.string.account_detalisation));
		
		ActionItem deleteItem = new ActionItem(getResources().getDrawable(R.drawable.delete));
		deleteItem.setTitle(getString(R.string.delete));
		

		quickAction.addActionItem(editItem);
		quickAction.addActionItem(detalisationItem);
		quickAction.addActionItem(deleteItem);
		//Set listener for action item clicked
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(int actionId) {

				// actionId values 0, 1 and 2 are handled as edit, details and delete, in the order
				// the items were added above.
				if(actionId == 0){
					showEditGroup(_id);
				}else if(actionId == 1){
					// Example: tapping a category whose tree node has children 7 and 9 passes its
					// id followed by ", 7, 9".
					String group_id = searchTreeId(Long.valueOf(_id), tree);
					TextView group_pathTextView = (TextView) v.findViewById(R.id.item_path);
					String group_path = "";
					if(group_pathTextView != null && group_pathTextView.getText() != null)
						group_path = group_pathTextView.getText().toString();
					showListTransactions(group_id, group_path);
				}else if(actionId == 2){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    		builder.setMessage(R.string.question_deleted);
		    		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    			
		     		   // After deletion, the list is refreshed in whichever mode, tree or search,
		     		   // is active.
		     		   public void onClick(DialogInterface dialog, int which) {
		     				group.delete(_id);
		     				selectItem = -1;
		     				if(searchText==null||searchText.trim().equals(""))
		     					showElements();
		     				else
		     					showElements(getGroups());
		               }
		           });
		    		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		     		   public void onClick(DialogInterface dialog, int which) {
		     			   selectItem = -1;
		     				dialog.cancel();
		               }
		           });
		    		// Not cancelable, so the dialog can only close through yes or no, and both
		    		// reset selectItem.
		    		builder.setCancelable(false);
		    		
		    		AlertDialog questionDeleted = builder.create();
		    		questionDeleted.show();
				}
			}

		});	
		
		quickAction.show(v);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Restored in onCreateView when the fragment is recreated without dType.
		outState.putString("dType", dType);
		
	}
	
	public void setdType(String dType) {
		this.dType = dType;
	}
	
	/**
	 * отображает данные из бд
	 */
	public void showElements(){

		Log.i(TAG, "showElements");
    	tree = new ArrayList<GroupTree>();
    	// A fresh list each time, so the previous adapter keeps its own list and is not changed
    	// under it.
    	linearTree = new ArrayList<HashMap<String,String>>();
    	
    	tree = group.getTree(null, dType, 0);
        group.getLinarTree(tree, linearTree);
        
		lv.setAdapter(new SimpleAdapter(getActivity(), linearTree, R.layout.list_item_white,
				new String[] {"name", "_id", "path", "count"},
				new int[]{R.id.item, R.id.item_id,R.id.item_path, R.id.item_count}));
		// Leaving search mode closes the search cursor only after the adapter has been replaced,
		// so no adapter still reads it.
		if(cursorList != null){
			cursorList.close();
			cursorList = null;
		}

    }


	
}
