/*
 * Keeps the grouptab table of income and costs groups: it adds, renames, moves, deletes and reads
 * groups, builds their tree with transaction counts, and merges groups received from sync. Groups
 * form a tree through parent_id. Each row also stores a slash-joined path of ancestor names, plus
 * upper-cased copies of name and path for case-insensitive search. Local changes made through add,
 * addParentId, delete and the two name-based edit overloads are queued with SynchDb's dispatcher,
 * and they start SyncService4 when the sync preference is on. The overloads taking external ids or
 * versions only write the table.
 */
package org.zalbezo.android.group;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.zalbezo.android.App;
import org.zalbezo.android.FilterTransactions;
import org.zalbezo.android.R;
import org.zalbezo.android.sync.ParseJsonV4;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;

public class Group {

	/**
	 * Database that every query and write in this class uses; it comes either from the application
	 * object or from the caller.
	 */
	private SQLiteDatabase dbws;
	/**
	 * Used to read the sync preference, to start the sync service and to build SynchDb dispatcher
	 * entries.
	 */
	private Context context;
	
    public Group(Context context){
        App app = ((App) context.getApplicationContext());
        this.dbws = app.getDb();
        this.context = context;
    }	
	
    /**
     * Takes the database handle from the caller instead of from the application object.
     */
    public Group(Context context, SQLiteDatabase db){
    	this.dbws = db;
    	this.context = context;
    }	
    		    
    /**
     * Inserts a new group with a fresh upper-case UUID as publicid and the current local time as
     * datecreate. Returns the row id, or -1 from SQLiteDatabase.insert on failure.
     */
    private long add(String name, String dtype) {
    	
    	String publicIdGroup = UUID.randomUUID().toString().toUpperCase();
    	
    	ContentValues values = new ContentValues();
    	values.put("name", name);
    	// u_name holds the upper-cased name so selectAllListSearch can match without regard to
    	// case; a null name gives an empty string.
    	values.put("u_name", name != null ? name.toUpperCase() : "");
    	values.put("dtype", dtype);
    	
        // This pattern sorts as text in time order, which selectCostsToUpdate and
        // selectIncomeToUpdate rely on when they compare datecreate with >=.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");          
        values.put("datecreate", format.format(new Date(System.currentTimeMillis())));
        
        values.put("publicid", publicIdGroup);
        
        
		long rowId = dbws.insert("grouptab", null, values);
		

		// Only a positive row id queues an ADD_GROUP_INCOME or ADD_GROUP_COSTS entry; any dtype
		// other than Income, ignoring case, counts as costs. The sync service starts only when
		// that entry gets a positive id and the sync preference is true.
		if (rowId > 0){
			
	    	//добавить в диспетчер
	    	long disId = new SynchDb(context, dbws).addToDispatcherPublic(dtype.equalsIgnoreCase("Income") ? "ADD_GROUP_INCOME" : "ADD_GROUP_COSTS", "grouptab", rowId, publicIdGroup);
	
			
			if (disId > 0){
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		        Boolean syncIs = prefs.getBoolean(context.getString(R.string.pr_is_sync), false);
		        
		        if (syncIs){
		        	Intent intentSync = new Intent(context, SyncService4.class);	
		        	context.startService (intentSync);	
		        }
			}
		}
		  
		return rowId;
    }     
    
    /**
     * Inserts a group with an external id but no publicid, path or parent, and queues nothing for
     * sync.
     */
    private long add(String name, String dtype, long eId) {
    	ContentValues values = new ContentValues();
    	values.put("name", name);
    	values.put("u_name", name != null ? name.toUpperCase() : "");
    	values.put("dtype", dtype);
    	values.put("external_id", eId);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");          
        values.put("datecreate", format.format(new Date(System.currentTimeMillis())));
		return dbws.insert("grouptab", null, values);
    }     
    
    private long add(String name, String dtype, long eId, long vers) {
    	ContentValues values = new ContentValues();
    	values.put("name", name);
    	values.put("u_name", name != null ? name.toUpperCase() : "");
    	values.put("dtype", dtype);
    	values.put("external_id", eId);
    	values.put("version", vers);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");          
        values.put("datecreate", format.format(new Date(System.currentTimeMillis())));
		long res = dbws.insert("grouptab", null, values);
		return res;
    }

    /**
     * Besides name and ids, this stores parent_id. A parentId of zero or less writes the text
     * "null" in place of an id.
     */
    private long add(String name, String dtype, long eId, long vers, long parentId) {
    	ContentValues values = new ContentValues();
    	values.put("name", name);
    	values.put("u_name", name != null ? name.toUpperCase() : "");
    	values.put("dtype", dtype);
    	values.put("external_id", eId);
    	values.put("version", vers);
    	if (parentId > 0)
    		values.put("parent_id", parentId);
    	else
    		values.put("parent_id", "null");
    	
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");          
        values.put("datecreate", format.format(new Date(System.currentTimeMillis())));
		long res = dbws.insert("grouptab", null, values);
		
		return res;
    } 
        
    /**
     * Works like the five-argument form but also stores the supplied path and its upper-cased copy
     * u_path.
     */
    private long add(String name, String path, String dtype, long eId, long vers, long parentId) {
    	ContentValues values = new ContentValues();
    	values.put("name", name);
    	values.put("path", path);
    	values.put("u_name", name != null ? name.toUpperCase() : "");
    	values.put("u_path", path != null ? path.toUpperCase() : "");
    	values.put("dtype", dtype);
    	values.put("external_id", eId);
    	values.put("version", vers);
    	if (parentId > 0)
    		values.put("parent_id", parentId);
    	else
    		values.put("parent_id", "null");
    	
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");          
        values.put("datecreate", format.format(new Date(System.currentTimeMillis())));
		long res = dbws.insert("grouptab", null, values);
		return res;
    }     
    
    /**
     * Creates a group under parentId with its full path, then queues it for sync the same way the
     * two-argument add does.
     */
    private long addParentId(String name, String dtype, long parentId) {
    	
    	String publicIdGroup = UUID.randomUUID().toString().toUpperCase();    	
    	
    	// Walks up from the parent and prepends each ancestor's name, stopping when an id has no
    	// row or after 100 levels. Example: parent Food, whose parent id finds no row, and name
    	// Milk give the path Food/Milk.
    	long ix = parentId;
    	String path = name;
    	for (int i = 0; i < 100; ++i){ //на 100 уровней вглубь
    		Cursor cursor = selectOneField(ix);
			if (cursor != null) {
				String listName = cursor.getString(cursor.getColumnIndex("name"));
				path = listName + "/" + path;
				ix = cursor.getLong(cursor.getColumnIndex("parent_id"));
				cursor.close();
			}else{
				break;
			}
    	}
    	
    	ContentValues values = new ContentValues();
    	values.put("name", name);
    	values.put("path", path);
    	values.put("u_name", name != null ? name.toUpperCase() : "");
    	values.put("u_path", path != null ? path.toUpperCase() : "");
    	values.put("dtype", dtype);
    	if (parentId > 0)
    		values.put("parent_id", parentId);
    	else
    		values.put("parent_id", "null");
    	
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");          
        values.put("datecreate", format.format(new Date(System.currentTimeMillis())));
        
        values.put("publicid", publicIdGroup);
        
        
		long rowId = dbws.insert("grouptab", null, values);
		
		if (rowId > 0){
	    	//добавить в диспетчер
	    	long disId = new SynchDb(context, dbws).addToDispatcherPublic(dtype.equalsIgnoreCase("Income") ? "ADD_GROUP_INCOME" : "ADD_GROUP_COSTS", "grouptab", rowId, publicIdGroup);

			if (disId > 0){
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		        Boolean syncIs = prefs.getBoolean(context.getString(R.string.pr_is_sync), false);
		        
		        if (syncIs){
		        	Intent intentSync = new Intent(context, SyncService4.class);	
		        	context.startService (intentSync);	
		        }
			}
		}
		
		return rowId;    	
    }    
    
	/**
	 * Lists groups of one dtype by name. count is the number of transactions pointing at each
	 * group, whatever their account.
	 */
	private Cursor selectAll(String par) {
		return dbws.query("grouptab", new String[] {
				BaseColumns._ID, "name", "path", "parent_id", "(SELECT count(*) FROM transactiontab WHERE group_id=grouptab._id) as count"
				}, "dtype=?", new String[] {par}, null, null,
				 "name ASC");
	}    
        
	/**
	 * The public add wrappers fix dtype to Costs or Income and pass the call to the private add
	 * overloads.
	 */
	public long addCosts(String name){
		return add(name, "Costs");
	}
	
	public long addCosts(String name, long eId){
		return add(name, "Costs", eId);
	}
	
	public long addCosts(String name, long eId, long vers){
		return add(name, "Costs", eId, vers);
	}

	public long addCosts(String name, long eId, long vers, long parentId){
		return add(name, "Costs", eId, vers, parentId);
	}

	public long addCosts(String name, String path, long eId, long vers, long parentId){
		return add(name, path, "Costs", eId, vers, parentId);
	}
		
	public long addCostsParentId(String name, long parentId){
		return addParentId(name, "Costs", parentId);
	}	
	
	public long addIncome(String name){
		return add(name, "Income");
	}

	public long addIncome(String name, long eId){
		return add(name, "Income", eId);
	}
	
	public long addIncome(String name, long eId, long vers){
		return add(name, "Income", eId, vers);
	}

	public long addIncome(String name, long eId, long vers, long parentId){
		return add(name, "Income", eId, vers, parentId);
	}
	
	public long addIncome(String name, String path, long eId, long vers, long parentId){
		return add(name, path, "Income", eId, vers, parentId);
	}
		
	public long addIncomeParentId(String name, long parentId){
		return addParentId(name, "Income", parentId);
	}	
	
    /**
     * Releases nothing; the database handle stays open.
     */
    public void close() {
    }	
    
	/**
	 * Reads publicid and dtype before deleting, because the row is gone afterwards. The group's
	 * transactions move to group_id -1 and then the row is deleted. The result adds both counts,
	 * so a group with 3 transactions returns 4.
	 */
	public int delete(long id){
		Cursor cursor1 = selectOneField(id);
		String publicId = null;
		String dType = "";
		if (cursor1 != null) {
			publicId = cursor1.getString(cursor1.getColumnIndex("publicid"));
			dType = cursor1.getString(cursor1.getColumnIndex("dtype"));
			cursor1.close();
		}
		
		ContentValues values = new ContentValues();		
		values.put("group_id", -1);
		int u = dbws.update("transactiontab", values, "group_id=?", new String[] {String.valueOf(id)});
		int res = u + dbws.delete("grouptab", "_id=?",new String[] {String.valueOf(id)});
			
    	//добавить в диспетчер
		if (publicId != null){
			// Queued only when the group had a publicid. The row id is passed as -1 because the
			// row no longer exists; publicId identifies it.
			long disId = new SynchDb(context, dbws).addToDispatcherPublic(dType.equalsIgnoreCase("Income") ? "DELETE_GROUP_INCOME" : "DELETE_GROUP_COSTS", "grouptab", -1, publicId);
			
			if (disId > 0){
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		        Boolean syncIs = prefs.getBoolean(context.getString(R.string.pr_is_sync), false);
		        
		        if (syncIs){
		        	Intent intentSync = new Intent(context, SyncService4.class);	
		        	context.startService (intentSync);	
		        }
			}
		}		
		
		return res;
	}	
	
	/**
	 * Removes rows by external id without touching their transactions and without queuing sync.
	 */
	public int deleteExternal(long externalId){
		return dbws.delete("grouptab", "external_id=?",new String[] {String.valueOf(externalId)});
	}	
	
	/**
	 * Looks up the row by publicid to get its _id, moves its transactions to group -1, then
	 * deletes it. Returns 0 when no row has that publicid, otherwise the updated transactions plus
	 * the deleted rows. Nothing is queued for sync.
	 */
	public int deletePublicId(String publicId){
		Cursor cursor = selectPublicId(publicId);
		if (cursor != null){
			long _id = cursor.getLong(cursor.getColumnIndex("_id"));
			cursor.close();
			
			ContentValues values = new ContentValues();		
			values.put("group_id", -1);
			int u = dbws.update("transactiontab", values, "group_id=?", new String[] {String.valueOf(_id)});
			
			return u + dbws.delete("grouptab", "publicid=?",new String[] {publicId.toUpperCase()});
		}
		return 0;
	}	
	
	/**
	 * The edit overloads that take externalId write the sync fields straight to the row with that
	 * _id, queue nothing, and return the number of updated rows.
	 */
	public int edit(long id, long externalId){
		ContentValues values = new ContentValues();
		values.put("external_id", externalId);
		int res = dbws.update("grouptab", values
				,"_id=?",new String[] {String.valueOf(id)});
		return res;
	}		
	
	public int edit(long id, long externalId, long vers){
		ContentValues values = new ContentValues();
		values.put("external_id", externalId);
		values.put("version", vers);
		int res = dbws.update("grouptab", values
				,"_id=?",new String[] {String.valueOf(id)});
		return res;
	}	
		
	public int edit(long id, long externalId, String name, long vers){
		ContentValues values = new ContentValues();
		values.put("external_id", externalId);
		values.put("version", vers);
		values.put("name", name);
		values.put("u_name", name != null ? name.toUpperCase() : "");
		int res = dbws.update("grouptab", values
				,"_id=?",new String[] {String.valueOf(id)});
		return res;
	}	
	
	/**
	 * A parentId of zero or less writes the text "null" as parent_id, as add does. The path is
	 * left as it is here, unlike in the six-argument form.
	 */
	public int edit(long id, long externalId, String name, long vers, long parentId){
    	ContentValues values = new ContentValues();
    	values.put("external_id", externalId);
    	values.put("version", vers);
    	if (parentId > 0)
    		values.put("parent_id", parentId);
    	else
    		values.put("parent_id", "null");
    	
    	values.put("name", name);
    	values.put("u_name", name != null ? name.toUpperCase() : "");
    	
		return dbws.update("grouptab", values, "_id=?",new String[] {String.valueOf(id)});
	}		

	public int edit(long id, long externalId, String name, String path, long vers, long parentId){
    	ContentValues values = new ContentValues();
    	values.put("external_id", externalId);
    	values.put("version", vers);
    	if (parentId > 0)
    		values.put("parent_id", parentId);
    	else
    		values.put("parent_id", "null");
    	
    	values.put("name", name);
    	values.put("path", path);
    	values.put("u_name", name != null ? name.toUpperCase() : "");
    	values.put("u_path", path != null ? path.toUpperCase() : "");
		return dbws.update("grouptab", values, "_id=?",new String[] {String.valueOf(id)});
	}			
				
	/**
	 * Renames a group and queues an EDIT_GROUP_ action. dtype is read first to name the action;
	 * when the id has no row, it returns 0 without writing.
	 */
	public int edit(long id, String name){
		
		Cursor cursor = selectOneField(id);
		String dType = "";
		if (cursor != null) {
			dType = cursor.getString(cursor.getColumnIndex("dtype"));
			cursor.close();
		}else{
			return 0;
		}
		
    	ContentValues values = new ContentValues();
    	values.put("name", name);
    	values.put("u_name", name != null ? name.toUpperCase() : "");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");          
        // datecreate is reset to now on rename, so a later selectCostsToUpdate or
        // selectIncomeToUpdate call with an earlier date matches the group again.
        values.put("datecreate", format.format(new Date(System.currentTimeMillis())));
		int res = dbws.update("grouptab", values, "_id=?",new String[] {String.valueOf(id)});

		if (res > 0){
			//добавить в диспетчер		
			long disId = new SynchDb(context, dbws).addToDispatcherPublic(dType.equalsIgnoreCase("Income") ? "EDIT_GROUP_INCOME" : "EDIT_GROUP_COSTS", "grouptab", id);

			if (disId > 0){
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		        Boolean syncIs = prefs.getBoolean(context.getString(R.string.pr_is_sync), false);
		        
		        if (syncIs){
		        	Intent intentSync = new Intent(context, SyncService4.class);	
		        	context.startService (intentSync);	
		        }
			}
		}
		
		return res;	
	}
	
	/**
	 * Renames and moves a group, rebuilding its path from the new parent's chain as addParentId
	 * does. It then rewrites the paths of all descendants before queuing an EDIT_GROUP_ action.
	 */
	public int edit(long id, String name, long parentId){
		
		long ix = parentId;
    	String path = name;
    	for (int i = 0; i < 100; ++i){ //на 100 уровней вглубь
    		Cursor cursor = selectOneField(ix);
			if (cursor != null) {
				String listName = cursor.getString(cursor.getColumnIndex("name"));
				path = listName + "/" + path;
				ix = cursor.getLong(cursor.getColumnIndex("parent_id"));
				cursor.close();
			}else{
				break;
			}
    	}
    	
    	// Existence is checked only after the path walk; a missing id returns 0 and nothing is
    	// written.
    	Cursor cursor1 = selectOneField(id);
		String dType = "";
		if (cursor1 != null) {
			dType = cursor1.getString(cursor1.getColumnIndex("dtype"));
			cursor1.close();
		}else{
			return 0;
		}
    	
		//изменить в базе
    	ContentValues values = new ContentValues();
    	values.put("name", name);
    	values.put("path", path);
    	values.put("u_name", name != null ? name.toUpperCase() : "");
    	values.put("u_path", path != null ? path.toUpperCase() : "");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");          
        values.put("datecreate", format.format(new Date(System.currentTimeMillis())));
    	if (parentId > 0)
    		values.put("parent_id", parentId);
    	else
    		values.put("parent_id", "null");
    	
		int res = dbws.update("grouptab", values, "_id=?",new String[] {String.valueOf(id)});

		// Descendant paths are rebuilt only after this row is saved, because getPath reads this
		// group's new name and parent from the table.
		if (res > 0){
			//изменить дочерние пути в базе
			updatePathAll(id);
			
			//добавить в диспетчер
			long disId = new SynchDb(context, dbws).addToDispatcherPublic(dType.equalsIgnoreCase("Income") ? "EDIT_GROUP_INCOME" : "EDIT_GROUP_COSTS", "grouptab", id);
						
			if (disId > 0){
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		        Boolean syncIs = prefs.getBoolean(context.getString(R.string.pr_is_sync), false);
		        
		        if (syncIs){
		        	Intent intentSync = new Intent(context, SyncService4.class);	
		        	context.startService (intentSync);	
		        }				
			}			
		}		
		
		return res;	
	}	
	
	/**
	 * Renames every row with that external id; path and u_path are not changed.
	 */
	public int editExternal(long externalId, String name){
       	ContentValues values = new ContentValues();
    	values.put("name", name);
    	values.put("u_name", name != null ? name.toUpperCase() : "");
		int res = dbws.update("grouptab", values
				,"external_id=?",new String[] {String.valueOf(externalId)});
		return res;
	}	

	public int editExternal(long externalId, String name, long vers){
       	ContentValues values = new ContentValues();
    	values.put("name", name);
    	values.put("u_name", name != null ? name.toUpperCase() : "");
    	values.put("version", vers);
		int res = dbws.update("grouptab", values
				,"external_id=?",new String[] {String.valueOf(externalId)});
		return res;
	}		
	
	/**
	 * Sets only the version of one row by _id.
	 */
	public int editVersion(long id, long vers){
		ContentValues values = new ContentValues();
		values.put("version", vers);
		int res = dbws.update("grouptab", values
				,"_id=?",new String[] {String.valueOf(id)});
		return res;
	}		
	
	/**
	 * Flattens a tree depth first, each node before its children, into maps of _id, name, path and
	 * count for list display. Each name gets one dash per level beyond the first, so a level 3
	 * node Milk becomes ––Milk.
	 */
	public void getLinarTree(List<GroupTree> treeList, List<HashMap<String, String>> linearList) {
		Iterator<GroupTree> it = treeList.iterator(); 
		
		
		while(it.hasNext() ) {
			GroupTree value = (GroupTree)it.next(); 	
			HashMap<String, String> itemvalue = new HashMap<String, String>();
			
			itemvalue.put("_id", value.get_id().toString());
			String spcp = "";
			for (int i = 1; i < value.getLevel(); ++i){
				spcp += "–";
			}
			itemvalue.put("name", spcp + value.getName());	
			itemvalue.put("path", value.getPath());
			itemvalue.put("count", String.valueOf(value.getCount()));
			
			linearList.add(itemvalue);			
			
			if (value.getChildren() != null && value.getChildren().size() > 0)
				getLinarTree(value.getChildren() ,linearList);	
		}	
	}
	
	public String getPath(String path, long idIn){
    	long ix = idIn;
    	String path1 = path;
    	for (int i = 0; i < 100; ++i){ //на 100 уровней вглубь
    		Cursor cursor = selectOneField(ix);
			if (cursor != null) {
				String listName = cursor.getString(cursor.getColumnIndex("name"));
				path1 = listName + "/" + path1;
				ix = cursor.getLong(cursor.getColumnIndex("parent_id"));
				cursor.close();				
			}else{
    			break;
    		}
    	}
		return path1;
	}	
	
    public SQLiteDatabase getSQLiteDatabase(){
    	return dbws;
    } 
    
    /**
     * Children of parentId get level + 1. A null or non-positive parentId builds from the roots,
     * which also get level + 1.
     */
    public List<GroupTree> getTree(Long parentId, String dtype, int level){

    	return getTree(parentId, dtype, level, null);
    }
    
    /**
     * The first call (gtOld null) loads every group of dtype once into a flat list. Each recursive
     * call then scans that same list for the children of parentId, so no further queries run.
     */
    public List<GroupTree> getTree(Long parentId, String dtype, int level, List<GroupTree> gtOld){
    	List<GroupTree> gtTekCur = new ArrayList<GroupTree>();
    	
    	int levelCur = level + 1;
    	
    	List<GroupTree> gt; 

    	
    	if (gtOld == null){
    		gt = new ArrayList<GroupTree>();

    		
        	// This count includes only transactions whose account has isclose=0, unlike selectAll
        	// and selectAllListSearch, which count all of a group's transactions.
        	String query = "SELECT _id,name, parent_id, path, (SELECT count(*) FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id WHERE a.isclose=0 and group_id=grouptab._id) as count"
        			+ " FROM grouptab WHERE dtype=?  "
    		    	+ " ORDER BY name ASC";
    		
    		Cursor cursor = dbws.rawQuery(query, new String[] {dtype});
    		if (cursor != null ) {
    	 		while (cursor.moveToNext()){
    	 			
    	 			String nameT = cursor.getString(cursor.getColumnIndex("name"));
    	 			String path = cursor.getString(cursor.getColumnIndex("path"));
    	 			Long idT = cursor.getLong(cursor.getColumnIndex("_id"));
    	 			Long parenIdT = cursor.getLong(cursor.getColumnIndex("parent_id"));
    	 			int countT = cursor.getInt(cursor.getColumnIndex("count"));
    	 						 			
    				GroupTree treeOneElem = new GroupTree(idT, nameT, path, levelCur, countT, parenIdT);
    				gt.add(treeOneElem);
    	 		}  	
    	 		cursor.close();
    		}    		
    		
    	}else{
    		gt = gtOld;
    	}
    	
    	
    	
    	Iterator<GroupTree> it = gt.iterator(); 
    	// For each match, the level is set, children are built recursively, and the children's
    	// counts are added; each child's count is already the total of its own subtree. Example:
    	// root 2, child 3 and grandchild 1 give the child 4 and the root 6. The GroupTree objects
    	// in the shared list are changed in place.
    	while(it.hasNext() ) {
    		GroupTree value = (GroupTree)it.next(); 	
    		if (parentId != null && parentId > 0){
    			if (value.getParent_id() != null && value.getParent_id().equals(parentId)){
    				
    				value.setLevel(levelCur);
    				value.setChildren(getTree(value.get_id(), dtype, levelCur, gt));
    				int count2 = value.getCount();
    				for (GroupTree obj: value.getChildren()) {
    					count2 += obj.getCount();
    				}
    				value.setCount(count2);
    				
    				gtTekCur.add(value);
    			}    			    		
    		}else{
    			// A row is a root when its parent id is null or not positive.
    			if (value.getParent_id() == null || ((value.getParent_id() == null || value.getParent_id() > 0) == false)){
    				
    				value.setLevel(levelCur);
    				value.setChildren(getTree(value.get_id(), dtype, levelCur, gt));
    				int count1 = value.getCount();
    				for (GroupTree obj: value.getChildren()) {
    					count1 += obj.getCount();
    				}
    				value.setCount(count1);
    				
    				gtTekCur.add(value);
    			}    			    			
    		}  		
    		
    	}	
		return gtTekCur;
	}
    
    //нужно обновить записи
    //индекс последней обработанной записи, -1 при ошибке
    public int insertOrUpdateGroup(List<Map<String, String>> list, ParseJsonV4 obj, int limit){
    	// Merges groups from sync into grouptab inside one transaction, with one insert or replace
    	// statement for each batch of limit rows. It returns 0 for a null or empty list and -1
    	// when any statement fails. Example: 250 rows with limit 100 run batches at offsets 0, 100
    	// and 200 and return 249.
    	int countDelete = 0;
    	
    	if (list == null || (list != null && list.size() == 0))
    		return countDelete;
    	
		String sql = "";
	
		try{
			dbws.beginTransaction();

			for (int offset = 0; offset < list.size(); offset +=  limit) {
				int k = 0;
									
				StringBuffer sb = new StringBuffer();							
				// The first subselect finds the existing _id for the publicid, so a known group is
				// replaced under the same _id. For an unknown publicid it yields null. description
				// and u_description are always written as empty strings.
				sb.append("insert or replace into grouptab (_id, name, description, path, u_name, u_description, u_path, parent_id, version, dtype, publicid, datecreate, external_id) values ");
				boolean isOne = true;	
				LinkedList<Object> values = new LinkedList<Object>();
				
				for (k = offset; k < offset + limit && k < list.size(); k++) {
					Map<String, String> itemValue = (Map<String, String>) list.get(k);
				
					if (isOne) {
						isOne = false;
					} else {
						sb.append(", ");						
					}	
					
		    		// Each row binds 11 values in this order: publicid for the _id lookup, name,
		    		// path, upper name, upper path, parent publicid, version, dtype, publicid,
		    		// publicid again for the datecreate lookup, and external id. parent_id becomes
		    		// -1 when the parent publicid isn't in the table yet. An existing datecreate
		    		// is kept; otherwise the current timestamp is used.
		    		sb.append(" (" +
		    				  "(select _id from grouptab where publicid = ?), " +
		    				  "?, " +
		    				  "'', " +
		    				  "?, " +
		    				  "?, " +		    				 
		    				  "'', " +		    				  		    				 
		    				  "?, " +		    				  
		    				  "COALESCE((select _id from grouptab where publicid = ?), -1), " +		    				  
		    				  "?, " +
		    				  "?, " +		 		    				 
		    				  "?, " +
		    				  "COALESCE((select datecreate from grouptab where publicid = ?)" + ", CURRENT_TIMESTAMP) ," +
		    				  "?" +
		    				  ") ");
		    		
					// A missing or non-numeric v leaves the version at 0.
					int ver = 0;
		    		try{
		    			ver = Integer.parseInt(itemValue.get("v"));
		    		}catch(Exception e){		    			
		    		}		    		
		    		values.add(itemValue.get("pid").toUpperCase());
		    		values.add(itemValue.get("n"));
		    		values.add(itemValue.get("p"));
		    		values.add(itemValue.get("n").toUpperCase());
		    		values.add(itemValue.get("p").toUpperCase());
		    		values.add(itemValue.get("p_pid").toUpperCase());
		    		values.add(ver);
		    		// A dtp of GroupIncome, ignoring case, maps to Income; anything else is stored
		    		// as Costs.
		    		String tp = "Costs";
		    		if (itemValue.get("dtp").equalsIgnoreCase("GroupIncome"))
		    			tp = "Income";
		    		values.add(tp);
		    		values.add(itemValue.get("pid").toUpperCase());
		    		values.add(itemValue.get("pid").toUpperCase());
		    		values.add(Long.valueOf(itemValue.get("eid")));		    		
					
					if (obj != null)
						obj.sendProcent();
					
					// Records the index of the last row placed in a batch; this value is what the
					// method returns.
					countDelete = k;
				}
					
				sql = sb.toString();					
				dbws.execSQL(sql, values.toArray());
			}
			dbws.setTransactionSuccessful();
			
		}catch (Exception ex) { 
			Log.e("-=zalbezo=-", "ERROR insertOrUpdateGroup :" + ex.getMessage());
			countDelete = -1;
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached, so an error in
			// any batch also discards the batches already executed.
			dbws.endTransaction();
		}
		
    	return countDelete;
    } 
 
	public Cursor selectAllCosts() {
		return selectAll("Costs");
	}
	
	public Cursor selectAllCostsListSearch(String likeStr) {
		return selectAllListSearch("Costs", likeStr);
	}	
	
	public Cursor selectAllCostsNullExternal() {
		return dbws.query("grouptab", null, "dtype=? and external_id is null", new String[] {"Costs"}, null, null, null);
	}
	
	public Cursor selectAllIncome() {
		return selectAll("Income");
	}
	
	public Cursor selectAllIncomeListSearch(String likeStr) {
		return selectAllListSearch("Income", likeStr);
	}	
	
	public Cursor selectAllIncomeNullExternal() {
		return dbws.query("grouptab", null, "dtype=? and external_id is null", new String[] {"Income"}, null, null, null);
	}
	
	/**
	 * Looks for the upper-cased text anywhere in u_name, so matching ignores case. A null search
	 * string becomes empty and matches every group of that dtype.
	 */
	public Cursor selectAllListSearch(String dtypeL, String likeStr) {
		if (likeStr == null){
			likeStr = "";
		}	

    	String[] columns = { "_id","name", "path", "parent_id", "(SELECT count(*) FROM transactiontab WHERE group_id=grouptab._id) as count" };
		Cursor cursor = dbws.query("grouptab", columns, "dtype=? and u_name LIKE '%'||?||'%'"
				, new String[] { dtypeL, likeStr.toUpperCase() } 
				    ,null
			        , null,  "name ASC");	
		return cursor;
	}			
			

	/**
	 * Returns groups of one dtype whose datecreate is at or after dFrom and that already have an
	 * external id. Both sides use the same text format, so the comparison follows time order.
	 */
	public Cursor selectCostsToUpdate(Date dFrom) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dbws.query("grouptab", null
				, "datecreate>=? and dtype=? and external_id is not null"
				, new String[] {String.valueOf(fmt.format(dFrom)), "Costs"}, null, null, "name ASC");
	}	
	
	
	/**
	 * groupsList is placed in the SQL as a comma-separated list of ids; null returns every group.
	 */
	public Cursor selectExportListGroup(String groupsList){
		String whe = groupsList != null ? "_id in (" + groupsList + ")" : null;
		return dbws.query("grouptab", null, whe	, null, null, null, null);
	}	
	
	//v4 включить publicid
	public Cursor selectExportListGroupV4(String groupsList){
		// The left join adds the parent's external_id and publicid. The result has two columns
		// named external_id and two named publicid, the group's own first and the parent's second,
		// so only their position tells them apart. Root groups get nulls in the parent columns.
		String whe = groupsList != null ? " WHERE g._id in (" + groupsList + ") " : "";
	 
        String selectQuery = "select g._id, g.name, g.path,  g.external_id, g.parent_id, pg.external_id, g.dtype, g.version, g.publicid, pg.publicid FROM grouptab g "
        		+ " LEFT OUTER JOIN grouptab pg ON pg._id=g.parent_id " + whe;
	              
        Cursor cursor = dbws.rawQuery(selectQuery, new String[] {});    		
		return cursor;
	}		
	
	/**
	 * Returns a cursor already positioned on the first matching row. When nothing matches, it
	 * closes the cursor and returns null. The caller closes a returned cursor; selectOneField and
	 * selectPublicId behave the same way.
	 */
	public Cursor selectExternal(long id) {
		Cursor cursor = dbws.query("grouptab", null, "external_id=?"
					, new String[] { String.valueOf(id) },
					null, null, null);
		if (cursor.moveToNext()) {	
			return cursor;
		} else {
			cursor.close();
			return null;
		}	
	}		

	public Cursor selectIncomeToUpdate(Date dFrom) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dbws.query("grouptab", null
				, "datecreate>=? and dtype=? and external_id is not null"
				, new String[] { String.valueOf(fmt.format(dFrom)), "Income"}, null, null, null);
	}	
	
	/**
	 * Returns every group of one dtype with all columns, whatever its sync state.
	 */
	public Cursor selectNoSynchCosts(){
		return dbws.query("grouptab", null, "dtype='Costs'", null, null, null, null);
	}
	
	public Cursor selectNoSynchIncome(){
		return dbws.query("grouptab", null, "dtype='Income'", null, null, null, null);
	}	
	
	/**
	 * Lookup by _id that path building, delete and edit rely on; a null result means no such row.
	 */
	public Cursor selectOneField(long id) {
		Cursor cursor = dbws.query("grouptab", null
			,"_id=?", new String[] { String.valueOf(id) },
			null, null, null);
		if (cursor.moveToNext()) {	
			return cursor;
		} else {
			cursor.close();
			return null;
		}
	}	
	
	/**
	 * Returns a cursor on the topmost ancestor of the group, or on the group itself when it has no
	 * positive parent; returns null when id has no row. When the filter limits groups of this
	 * dtype to a selection, the group's own cursor is returned without climbing.
	 */
	public Cursor selectParentNode(long id, FilterTransactions filter, String dtype) {
		Cursor cursor = selectOneField(id);
		
		if (cursor == null){
			return null;		
		}else{
			Long parentId = cursor.getLong(cursor.getColumnIndex("parent_id"));
			Cursor cursor2;
			if (parentId != null && parentId > 0){
				
				if (dtype.equalsIgnoreCase("Costs") && filter != null && !filter.filterGroupsCostsAll){
					for (int ii = 0; ii < filter.filterGroupsElementsCostsId.length; ++ii) {							
						if (filter.filterGroupsElementsCostsSelections[ii] == true){
							Long.valueOf(filter.filterGroupsElementsCostsId[ii]).compareTo(parentId);
						}
					}
					
					return cursor;
				}else if (dtype.equalsIgnoreCase("Income") && filter != null && !filter.filterGroupsIncomeAll){
					for (int ii = 0; ii < filter.filterGroupsElementsIncomeId.length; ++ii) {							
						if (filter.filterGroupsElementsIncomeSelections[ii] == true){
							Long.valueOf(filter.filterGroupsElementsIncomeId[ii]).compareTo(parentId);
						}
					}
					
					return cursor;
				}
				
				
				// Climbs at most 100 levels and closes each cursor it replaces, so only the
				// returned one stays open. If a parent id has no row, the last row found is
				// returned.
				for (int i = 0; i < 100; ++i){ //на 100 уровней вглубь
					cursor2 = selectOneField(parentId);
					if (cursor2 == null)
						return cursor;
					else{
						parentId = cursor2.getLong(cursor2.getColumnIndex("parent_id"));
						// The condition reduces to parentId > 0: climbing continues while the
						// current row has a parent, and a row without one is returned as the root.
						if (parentId != null && (parentId == null || (parentId != null && parentId > 0))) {
							cursor.close();
							cursor = cursor2;
						} else {
							cursor.close();
							return cursor2;
						}
					}	
				}
			}else{
				return cursor;
			}
		}
		
		return null;
	}	
	
	/**
	 * publicids are stored in upper case by add and insertOrUpdateGroup, so the argument is
	 * upper-cased before matching.
	 */
	public Cursor selectPublicId(String publicId) {
		Cursor cursor = dbws.query("grouptab", null
				,"publicid=?", new String[] { publicId.toUpperCase() },
				null, null, null);
			if (cursor.moveToNext()) {	
				return cursor;
			} else {
				cursor.close();
				return null;
			}
	}			
	
	/**
	 * Sums transaction amounts of dtype per group, largest first, leaving out transfers
	 * (transfer_id null, empty or negative). Account, group and currency lists from the filter are
	 * added only when the filter isn't set to all. The left join keeps transactions whose group_id
	 * matches no group, such as -1 after a delete, with null group fields.
	 */
	public Cursor selectSumGroup(String dtype, FilterTransactions mFilter) {
		
		
		StringBuilder select = new StringBuilder();
		
		  select.append("SELECT g._id as _id, t.currency as currency, SUM(t.sum) as sum, g.name as [group], g._id as group_id ");		

		select.append(" FROM transactiontab t LEFT JOIN  grouptab g ON t.group_id=g._id ");

		
		select.append(" WHERE t.dtype=? and (t.transfer_id is null OR t.transfer_id='' OR t.transfer_id < 0) and t.date >= ? and t.date <= ? ");
		
		select.append(!mFilter.filterAccountsAll ? ("and t.account_id in (" + mFilter.getAccountsListSql() + ") ") : " ");
		
		select.append((dtype.equalsIgnoreCase("Costs") && !mFilter.filterGroupsCostsAll) ? (" and t.group_id in (" + mFilter.getGroupsListSqlCosts() + ") ") : " ");
		
		select.append((dtype.equalsIgnoreCase("Income") && !mFilter.filterGroupsIncomeAll) ? (" and t.group_id in (" + mFilter.getGroupsListSqlIncome() + ") ") : " ");
		
		select.append(!mFilter.filterCurrenciesAll ? ("and t.currency  in (" + mFilter.getCurrencysListSql() + ") ") : " ");
		
		select.append(" GROUP BY t.group_id ORDER BY sum DESC");		
		
		
		Cursor cursor = dbws.rawQuery(select.toString(),  new String[] { dtype, mFilter.getDateEndTextSql(), mFilter.getDateStartTextSql()});    		
				
		return cursor;
	}	
	
	//изменить путь
	public int updatePath(long id, String newpath){
	
    	// Sets path and u_path for one row; name and parent stay unchanged.
    	ContentValues values = new ContentValues();
    	values.put("path", newpath);
    	values.put("u_path", newpath != null ? newpath.toUpperCase() : "");
    	
		return dbws.update("grouptab", values, "_id=?",new String[] {String.valueOf(id)});
	}	
	
	//получить дочерние записи по родителю (idParent)
	//и заменить их пути, рекурсивно
	public void updatePathAll(long idParent){

		// For each row whose parent_id is idParent, rebuilds the path with getPath from the row's
		// own name and the ancestor names in the table. It then recurses into that row's children,
		// so the whole subtree is rewritten depth first.
		Cursor cursor = dbws.query("grouptab", null, "parent_id=?"
		  , new String[] { String.valueOf(idParent) },
		  null, null, null);
		
		 if(cursor != null) {
			 while (cursor.moveToNext()){
				 	String name1 = cursor.getString(cursor.getColumnIndex("name"));
				 	long id3 = cursor.getLong(cursor.getColumnIndex("_id"));
				 	long parentId1 = cursor.getLong(cursor.getColumnIndex("parent_id"));
				 	
				 	String newpath = getPath(name1, parentId1);
				 	
				 	updatePath(id3, newpath);
				 	
				 	updatePathAll(id3);
			 }
			 cursor.close();
		 }
	}		
	
}
