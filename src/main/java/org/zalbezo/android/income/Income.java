/*
 * Reads and writes income rows of the shared transactiontab table, where each row written by the
 * add methods carries dtype "Income" and stype "1", and most queries filter on that dtype. Inserts
 * and full edits store upper-cased copies of name and description so the search queries can match
 * without regard to case by upper-casing the query, and they stamp datecreate with the current
 * time, which selectToUpdate later compares against. Most list queries return a union of per-day
 * header rows and transaction rows, and the sum queries total amounts per account and currency.
 * Deleting a row that has a publicid queues a deletion for sync and may start the sync service,
 * and both delete methods refresh the two widgets.
 */
package org.zalbezo.android.income;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FilterTransactions;
import org.zalbezo.android.R;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;
import org.zalbezo.android.widget.Widget1x2;
import org.zalbezo.android.widget.Widget2x1;

/**
 * Keeps no cache of its own: each call goes straight to the database, and the cursors returned by
 * the select methods are not kept here, so the caller must close them.
 */
public class Income {
	/**
	 * Database used for every read and write; it is taken from the App instance or passed in by
	 * the caller.
	 */
	private SQLiteDatabase db;
	/**
	 * Needed by delete, which reads the default preferences, builds a SynchDb and starts the sync
	 * service.
	 */
	private Context context;

	/**
	 * Casts the application context to App, so it throws ClassCastException if the application
	 * object is of another class.
	 */
	public Income(Context context) {
		db = ((App)context.getApplicationContext()).getDb();
		this.context=context;
	}

	/**
	 * Uses the given database instead of the one held by App; the context is still kept because
	 * delete needs it.
	 */
	public Income(Context context, SQLiteDatabase db) {
		this.db = db;
		this.context=context;
	}
	
	/**
	 * Добавление
	 */
	public long add(String name, String description, long ifield_account_id,
			Currency ifield_currency, BigDecimal ifield_sum, Date ifield_date,
			long ifield_group_id, long ifield_budgetincome_id, long ifield_unplannedbudget_id, long external_id, long version, String publicid) {
		// Builds one row from the arguments. version, budget links and external_id are stored as
		// given, so a zero is stored as zero rather than left null.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);

		// The upper-cased copies feed the LIKE searches, which upper-case the query, so a name
		// "Salary" matches a search for "sal". A null name becomes an empty string here, while the
		// plain name column keeps the null.
		values.put("u_name", (name!=null)?name.toUpperCase():"");
		values.put("u_description", (description!=null)?description.toUpperCase():"");		
		
		values.put("currency", ifield_currency.getCode());
		// Stored as the BigDecimal string, so 1500.50 is stored as "1500.50"; the search queries
		// match t.sum with LIKE against this text, so typing "1500" finds it.
		values.put("sum", ifield_sum.toString());
		values.put("version", version);
		
		
		// This pattern gives strings that sort in the same order as the times they hold, so
		// datecreate>=? and the date range checks work as plain text comparisons. A new formatter
		// is built per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// datecreate is the moment of this write, not the transaction date given by the caller;
		// selectToUpdate uses it to find rows written since a given time.
		Date datecreate=new Date(System.currentTimeMillis());
		values.put("datecreate", sdf.format(datecreate));
		values.put("date", sdf.format(ifield_date));
		// dtype is the value the income lists and sums filter on; a row stored with another value
		// would not appear in them.
		values.put("dtype", "Income");
		values.put("stype", "1");
		values.put("account_id", String.valueOf(ifield_account_id));
		// Zero or less means no group: the column is left out of the insert and takes the table
		// default, while the edit methods store an empty string for the same case.
		if (ifield_group_id>0)
			values.put("group_id", String.valueOf(ifield_group_id));
		values.put("budgetincome_id", ifield_budgetincome_id);
		values.put("unplannedbudget_id", ifield_unplannedbudget_id);
		values.put("external_id", external_id);
		
		// publicid is stored only when it holds non-blank text, so "  " leaves the column at its
		// default. delete queues a sync entry only when it reads a non-null publicid.
		if (publicid!=null && !publicid.trim().equals(""))
			values.put("publicid", publicid);
		
		// Returns the new row id, or -1 if the insert failed, as SQLiteDatabase.insert does.
		return db.insert("transactiontab", null, values);
	}

	/**
	 * Добавление
	 */
	public long add(String name, String description, long ifield_account_id,
			Currency ifield_currency, BigDecimal ifield_sum, Date ifield_date,
			long ifield_group_id, long ifield_budgetincome_id, long ifield_unplannedbudget_id, String publicid) {
		// Same row as the fullest add, minus version and external_id, which are left to their
		// column defaults.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);

		values.put("u_name", (name!=null)?name.toUpperCase():"");
		values.put("u_description", (description!=null)?description.toUpperCase():"");		
		
		values.put("currency", ifield_currency.getCode());
		values.put("sum", ifield_sum.toString());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date datecreate=new Date(System.currentTimeMillis());
		values.put("datecreate", sdf.format(datecreate));
		values.put("date", sdf.format(ifield_date));
		values.put("dtype", "Income");
		values.put("stype", "1");
		values.put("account_id", String.valueOf(ifield_account_id));
		if (ifield_group_id>0)
			values.put("group_id", String.valueOf(ifield_group_id));
		values.put("budgetincome_id", ifield_budgetincome_id);
		values.put("unplannedbudget_id", ifield_unplannedbudget_id);
		// Unlike the fullest add, publicid is put as given, even when it is null or blank.
		values.put("publicid", publicid);
		
		return db.insert("transactiontab", null, values);
	}	

	/**
	 * Добавление
	 */
	public long add(String name, String description, long ifield_account_id,
			Currency ifield_currency, BigDecimal ifield_sum, Date ifield_date,
			long ifield_group_id, long external_id, String publicid) {
		// Variant without budget links or version: budgetincome_id and unplannedbudget_id are left
		// to the column defaults, while external_id is stored.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);

		values.put("u_name", (name!=null)?name.toUpperCase():"");
		values.put("u_description", (description!=null)?description.toUpperCase():"");		
		
		values.put("currency", ifield_currency.getCode());
		values.put("sum", ifield_sum.toString());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date datecreate=new Date(System.currentTimeMillis());
		values.put("datecreate", sdf.format(datecreate));
		values.put("date", sdf.format(ifield_date));
		values.put("dtype", "Income");
		values.put("stype", "1");
		values.put("account_id", String.valueOf(ifield_account_id));
		if (ifield_group_id>0)
			values.put("group_id", String.valueOf(ifield_group_id));
		
		values.put("external_id", external_id);
		values.put("publicid", publicid);		
		
		return db.insert("transactiontab", null, values);
	}	

	/**
	 * Добавление
	 */
	public long add(String name, String description, long ifield_account_id,
			Currency ifield_currency, BigDecimal ifield_sum, Date ifield_date,
			long ifield_group_id, String publicid) {
		// Smallest insert: no budget links, version or external_id are written, only the core
		// fields, the stamps and publicid.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);

		values.put("u_name", (name!=null)?name.toUpperCase():"");
		values.put("u_description", (description!=null)?description.toUpperCase():"");		
		
		values.put("currency", ifield_currency.getCode());
		values.put("sum", ifield_sum.toString());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date datecreate=new Date(System.currentTimeMillis());
		values.put("datecreate", sdf.format(datecreate));
		values.put("date", sdf.format(ifield_date));
		values.put("dtype", "Income");
		values.put("stype", "1");
		values.put("account_id", String.valueOf(ifield_account_id));
		if (ifield_group_id>0)
			values.put("group_id", String.valueOf(ifield_group_id));
		
		values.put("publicid", publicid);		
		
		return db.insert("transactiontab", null, values);
	}	
	

	public void close() {
	}

	/**
	 * Удаление
	 */
	public int delete(long id) {
		
		// publicid has to be read before the delete, since the row is gone afterwards and the sync
		// entry is keyed by it.
		String publicid=null;
		
		// selectOneField returns a cursor already on the row, or null when no row has this id; in
		// that case publicid stays null and no sync entry is queued.
		Cursor cur=selectOneField(id);
		if (cur!=null) {
			publicid=cur.getString(cur.getColumnIndex("publicid"));
			cur.close();
		}
		
		// r is the number of deleted rows: 1 for an existing id, 0 otherwise. This delete does not
		// check dtype.
		int r=db.delete("transactiontab", "_id=?", new String[] { String.valueOf(id) });
		
		if (publicid!=null) {
			SynchDb sync=new SynchDb(context, db);
			// Queues a DELETE_INCOME entry for transactiontab keyed by publicid, with -1 passed as
			// the id argument; c is the value returned by the dispatcher call.
			long c=sync.addToDispatcherPublic("DELETE_INCOME", "transactiontab", -1, publicid);
			
			// The service is started only when the entry was queued with a positive result and the
			// sync preference is on; with the preference off the entry is only stored.
			if (c>0) {
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				boolean isSynchronized = preferences.getBoolean(context.getString(R.string.pr_is_sync), false);
				if (isSynchronized) {
					//Если синхронизация включена, запустим сервис синхронизации сразу
					Intent startSync = new Intent(context, SyncService4.class);
					context.startService(startSync);
				}
			}
		}

		// Both widgets are refreshed whether or not a row was deleted.
		Widget1x2.updateTheWidget();
		Widget2x1.updateTheWidget();
		
		return r;
	}

	public int deleteExternal(long external_id) {
		// Removes every row of transactiontab with this external_id, whatever its dtype, and
		// returns how many; no sync entry is queued, unlike delete.
		int r=db.delete("transactiontab", "external_id=?",
				new String[] { String.valueOf(external_id) });
		
		Widget1x2.updateTheWidget();
		Widget2x1.updateTheWidget();
		
		return r;
	}

	/**
	 * Редактирование
	 */
	public int edit(long id, long external_id) {
		// Sets only external_id on the row with this local id. Other columns, datecreate included,
		// stay as they were, so this change alone does not make selectToUpdate pick the row up.
		ContentValues values = new ContentValues();

		values.put("external_id", external_id);
		
		return db.update("transactiontab", values, "_id=?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Редактирование
	 */
	public int edit(long id, long external_id, long version) {
		// Same as the previous edit, also storing version in the same update.
		ContentValues values = new ContentValues();

		values.put("external_id", external_id);
		values.put("version", version);
		
		return db.update("transactiontab", values, "_id=?",
				new String[] { String.valueOf(id) });
	}	
	
	/**
	 * Редактирование
	 */
	public int edit(long id, String name, String description,
			long ifield_account_id, Currency ifield_currency,
			BigDecimal ifield_sum, Date ifield_date, long ifield_group_id) {
		// Rewrites every editable column of the row with this id and returns the number of updated
		// rows. datecreate is reset to now, which makes the row count as written again for
		// selectToUpdate; budget links, version and external_id are left untouched.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);

		values.put("u_name", (name!=null)?name.toUpperCase():"");
		values.put("u_description", (description!=null)?description.toUpperCase():"");		
		
		values.put("currency", ifield_currency.getCode());
		values.put("sum", ifield_sum.toString());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date datecreate=new Date(System.currentTimeMillis());
		values.put("datecreate", sdf.format(datecreate));
		values.put("date", sdf.format(ifield_date));
		values.put("dtype", "Income");
		values.put("stype", "1");
		values.put("account_id", String.valueOf(ifield_account_id));
		
		// Unlike add, a group_id of zero or less stores an empty string, so removing the group on
		// edit overwrites the old value instead of keeping it.
		if (ifield_group_id>0)
			values.put("group_id", String.valueOf(ifield_group_id));
		else
			values.put("group_id", "");
		
		return db.update("transactiontab", values, "_id=?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Редактирование
	 */
	public int edit(long id, String name, String description,
			long ifield_account_id, Currency ifield_currency,
			BigDecimal ifield_sum, Date ifield_date, long ifield_group_id,
			long ifield_budgetincome_id, long ifield_unplannedbudget_id) {
		// Same as the previous edit, also writing both budget links as given, zero included.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		
		values.put("u_name", (name!=null)?name.toUpperCase():"");
		values.put("u_description", (description!=null)?description.toUpperCase():"");
		
		values.put("currency", ifield_currency.getCode());
		values.put("sum", ifield_sum.toString());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date datecreate=new Date(System.currentTimeMillis());
		values.put("datecreate", sdf.format(datecreate));
		values.put("date", sdf.format(ifield_date));
		values.put("dtype", "Income");
		values.put("stype", "1");
		values.put("account_id", String.valueOf(ifield_account_id));
		
		if (ifield_group_id>0)
			values.put("group_id", String.valueOf(ifield_group_id));
		else
			values.put("group_id", "");
		
		values.put("budgetincome_id", ifield_budgetincome_id);
		values.put("unplannedbudget_id", ifield_unplannedbudget_id);
		return db.update("transactiontab", values, "_id=?",
				new String[] { String.valueOf(id) });
	}
	
	/**
	 * Редактирование
	 */
	public int edit(long id, String name, String description,
			long ifield_account_id, Currency ifield_currency,
			BigDecimal ifield_sum, Date ifield_date, long ifield_group_id,
			long ifield_budgetincome_id, long ifield_unplannedbudget_id, long version) {
		// Same as the previous edit, also writing version.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);
		
		values.put("u_name", (name!=null)?name.toUpperCase():"");
		values.put("u_description", (description!=null)?description.toUpperCase():"");
		
		values.put("currency", ifield_currency.getCode());
		values.put("sum", ifield_sum.toString());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date datecreate=new Date(System.currentTimeMillis());
		values.put("datecreate", sdf.format(datecreate));
		values.put("date", sdf.format(ifield_date));
		values.put("dtype", "Income");
		values.put("stype", "1");
		values.put("account_id", String.valueOf(ifield_account_id));
		
		values.put("version", version);
		
		if (ifield_group_id>0)
			values.put("group_id", String.valueOf(ifield_group_id));
		else
			values.put("group_id", "");
		
		values.put("budgetincome_id", ifield_budgetincome_id);
		values.put("unplannedbudget_id", ifield_unplannedbudget_id);
		return db.update("transactiontab", values, "_id=?",
				new String[] { String.valueOf(id) });
	}	
	
	public int editBudget(long id, long ifield_budgetincome_id, long ifield_unplannedbudget_id) {
		// Changes only the two budget links of the row; datecreate is not touched, so
		// selectToUpdate does not see this change.
		ContentValues values = new ContentValues();
		
		values.put("budgetincome_id", ifield_budgetincome_id);
		values.put("unplannedbudget_id", ifield_unplannedbudget_id);
		return db.update("transactiontab", values, "_id=?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Редактирование
	 */
	public int editExternal(long external_id, String name, String description,
			long ifield_account_id, Currency ifield_currency,
			BigDecimal ifield_sum, Date ifield_date, long ifield_group_id) {
		// Matches by external_id instead of _id, so every row sharing that external_id is updated,
		// whatever its dtype. dtype, stype and datecreate are not written, so such an update does
		// not stamp the row for selectToUpdate.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);

		values.put("u_name", (name!=null)?name.toUpperCase():"");
		values.put("u_description", (description!=null)?description.toUpperCase():"");		
		
		values.put("currency", ifield_currency.getCode());
		values.put("sum", ifield_sum.toString());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		values.put("date", sdf.format(ifield_date));
		values.put("account_id", String.valueOf(ifield_account_id));
		
		if (ifield_group_id>0)
			values.put("group_id", String.valueOf(ifield_group_id));
		else
			values.put("group_id", "");
		
		return db.update("transactiontab", values, "external_id=?",
				new String[] { String.valueOf(external_id) });
	}
	
	/**
	 * Редактирование
	 */
	public int editExternal(long external_id, String name, String description,
			long ifield_account_id, Currency ifield_currency,
			BigDecimal ifield_sum, Date ifield_date, long ifield_group_id,
			long version) {
		// Same as the previous editExternal, also writing version.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("description", description);

		values.put("u_name", (name!=null)?name.toUpperCase():"");
		values.put("u_description", (description!=null)?description.toUpperCase():"");		
		
		values.put("currency", ifield_currency.getCode());
		values.put("sum", ifield_sum.toString());
		
		values.put("version", version);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		values.put("date", sdf.format(ifield_date));
		values.put("account_id", String.valueOf(ifield_account_id));
		
		if (ifield_group_id>0)
			values.put("group_id", String.valueOf(ifield_group_id));
		else
			values.put("group_id", "");
		
		return db.update("transactiontab", values, "external_id=?",
				new String[] { String.valueOf(external_id) });
	}
	
	public int editVersion(long id, long version) {
		// Writes only version for the row with this local id and returns the updated row count.
		ContentValues values = new ContentValues();
		
		values.put("version", version);
		return db.update("transactiontab", values, "_id=?",
				new String[] { String.valueOf(id) });
	}


	public SQLiteDatabase getSQLiteDatabase() {
		// Hands out the same database this object writes to, so callers can run their own queries
		// on it.
		return db;
	}
	
	public Cursor selectAll() {
		// All income rows, newest first; because dates are stored as yyyy-MM-dd HH:mm:ss text, the
		// text order is the time order.
		return db.query("transactiontab", null, "dtype=?",
				new String[] { "Income" }, null, null, "date DESC");
	}

	public Cursor selectAllBudget(long unplannedbudget_id) {
		// Income rows linked to the given unplanned budget, ordered by sum descending.
		return db.query("transactiontab", null, "dtype=? and unplannedbudget_id=?",
				new String[] { "Income", String.valueOf(unplannedbudget_id) }, null, null, "sum DESC");
	}

	public Cursor selectAllBudgetDetails(long budgetIncome_id) {
		// Income rows linked to the given budget income, ordered by sum descending.
		return db.query("transactiontab", null, "dtype=? and budgetincome_id=?",
				new String[] { "Income", String.valueOf(budgetIncome_id) }, null, null, "sum DESC");
	}

	public Cursor selectAllList() {
		// Flat list of income rows with account and group names. LEFT JOIN keeps rows whose
		// account or group row is missing, with null names; rows with the same date are ordered by
		// external_id descending.
		String sQuery = "SELECT t." + BaseColumns._ID + ", t.name as name, t.currency as currency, t.sum as sum, t.date as date, "
		   + " a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id "
		   + " FROM transactiontab t " 
		   + " LEFT JOIN  account a ON t.account_id=a._id "
		   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
		   + " WHERE t.dtype=? ORDER BY t.date DESC, t.external_id DESC";

		Cursor cursor = db.rawQuery(sQuery,
				new String[] { "Income" });
		return cursor;
	}

	public Cursor selectAllListSearch(String query) {

		// A null query becomes empty, and LIKE '%'||''||'%' matches any non-null text, so every
		// income row with a non-null searched column is listed. The date is searched in dd.MM.yyyy
		// form, so typing "05.03" finds rows dated on 5 March.
		if (query==null) query="";
		
		// The first SELECT yields one header row per calendar day (typefield 'd'), with the day's
		// largest _id and latest date and blank or zero fillers so both halves have the same
		// columns for UNION ALL. Ordering by date DESC, _id DESC, typefield ASC puts the header
		// right above its day: row 5 at 10:00 and row 7 at 09:00 give a header (10:00, 7), ahead
		// of (10:00, 5).
		String sQuery = "SELECT max(t." + BaseColumns._ID + ") as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group],"
			   + " '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield  "			   
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE t.dtype=? and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR g.u_path LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%') "	
			   + " GROUP BY strftime('%Y-%m-%d', t.date) "
			   + " UNION ALL SELECT t." + BaseColumns._ID + ", t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group],"
			   + " g.name as group_name, t.transfer_id, t.external_id, 's' as typefield "
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE t.dtype=? and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR g.u_path LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%')"
			   + " ORDER BY t.date DESC, t." + BaseColumns._ID + " DESC, typefield ASC  ";

		// Arguments follow placeholder order in each half: dtype, three upper-cased copies for the
		// u_ columns, which hold upper-cased text, then the raw query for sum and the formatted
		// date. The same five are repeated for the second SELECT.
		Cursor cursor = db.rawQuery(sQuery,
				new String[] { "Income", query.toUpperCase(), query.toUpperCase(), query.toUpperCase(), query, query, "Income", query.toUpperCase(), query.toUpperCase(), query.toUpperCase(), query, query });
		
		return cursor;
	}	

	public Cursor selectAllList(long idGroup) {
		// Same day-header union as the search list, limited to one group and with no text filter;
		// a day gets a header only if it has a row of this group, because both halves share the
		// condition.
		String sQuery = "SELECT  max(t." + BaseColumns._ID + ") as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group],"
			   + " '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield  "					
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE t.dtype=? and group_id=? GROUP BY strftime('%Y-%m-%d', t.date)"
			   + " UNION ALL SELECT t." + BaseColumns._ID + ", t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group],"
			   + " g.name as group_name, t.transfer_id, t.external_id, 's' as typefield "
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE t.dtype=? and group_id=?"
			   + " ORDER BY t.date DESC, _id DESC, typefield ASC  ";

		// The group id is bound twice, once for each SELECT.
		Cursor cursor = db.rawQuery(sQuery,
				new String[] { "Income", String.valueOf(idGroup), "Income", String.valueOf(idGroup) });
		return cursor;
	}
	
	public Cursor selectAllListSearch(String query, long idGroup) {
		
		if (query==null) query="";

		// Search within one group; unlike the search over all groups, this variant matches the
		// account's u_name instead of the group path.
		String sQuery = "SELECT max(t." + BaseColumns._ID + ") as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group],"
			   + " '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield  "					
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE t.dtype=? and group_id=? and"
			   + " (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR"
			   + " a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%') GROUP BY strftime('%Y-%m-%d', t.date) "
			   + " UNION ALL SELECT t." + BaseColumns._ID + ", t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group],"
			   + " g.name as group_name, t.transfer_id, t.external_id, 's' as typefield "
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE t.dtype=? and group_id=? and"
			   + " (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR"
			   + " a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%') "
			   + " ORDER BY t.date DESC, _id DESC, typefield ASC ";		
		
		// Placeholder order per half: dtype, group id, three upper-cased copies for the u_
		// columns, then the raw query for sum and date.
		Cursor cursor = db.rawQuery(sQuery,
				new String[] { "Income", String.valueOf(idGroup), query.toUpperCase(), query.toUpperCase(), query.toUpperCase(), query, query,
				"Income", String.valueOf(idGroup), query.toUpperCase(), query.toUpperCase(), query.toUpperCase(), query, query});
		
		return cursor;
	}


	
	public Cursor selectAllList(String idGroup, FilterTransactions filter) {
		
		// idGroup is written into the SQL text as an IN list, so it must already be a
		// comma-separated list of ids; the filter's date values are bound as parameters.
		String dateStart = filter.getDateStartTextSql();
		String dateEnd = filter.getDateEndTextSql();		
		
		// Account and currency clauses are added only when the filter is not set to take all of
		// them, and each appears in both halves so headers and rows agree.
		String sQuery = "SELECT  max(t." + BaseColumns._ID + ") as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group], '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield  "
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE t.dtype=? and group_id in ("+idGroup+")"
			   + " and t.date >= ?"
			   + " and t.date <= ? "		   
			   + ((!filter.filterAccountsAll) ? "and t.account_id in (" + filter.getAccountsListSql() + ") " : " ")
			   + ((!filter.filterCurrenciesAll) ? "and t.currency in (" + filter.getCurrencysListSql() + ") " : " ")
			   + " GROUP BY strftime('%Y-%m-%d', t.date)"
			   + " UNION ALL SELECT t." + BaseColumns._ID + ", t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id, 's' as typefield "
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE t.dtype=? and group_id in ("+idGroup+")"
			   + " and t.date >= ?"
			   + " and t.date <= ? "		   
			   + ((!filter.filterAccountsAll) ? "and t.account_id in (" + filter.getAccountsListSql() + ") " : " ")
			   + ((!filter.filterCurrenciesAll) ? "and t.currency in (" + filter.getCurrencysListSql() + ") " : " ")
			   + " ORDER BY t.date DESC, " + BaseColumns._ID + " DESC, typefield ASC  ";
		
		// Six arguments, three per half: dtype and the two date values from the filter.
		Cursor cursor = db.rawQuery(sQuery,
				new String[] { "Income", dateEnd, dateStart, "Income", dateEnd, dateStart });

		return cursor;
	}
	
	
	public Cursor selectAllListSearch(String query, String idGroup, FilterTransactions filter) {
	
		// A null query becomes empty so toUpperCase below does not throw and the LIKE clauses
		// match any non-null text.
		if (query==null) query="";
		
		String dateStart = filter.getDateStartTextSql();
		String dateEnd = filter.getDateEndTextSql();		

	    // Combines the group IN list, text search, date range and optional account and currency
	    // lists; every condition is written twice so a day header appears only for days with
	    // matching rows.
	    String sQuery = "SELECT max(t." + BaseColumns._ID + ") as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group], '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield  "
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE t.dtype=? and group_id in ("+idGroup+") and"
			   + " (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR"
			   + " a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%')"
			   + " and t.date >= ?"
			   + " and t.date <= ? "
			   + ((!filter.filterAccountsAll) ? "and t.account_id in (" + filter.getAccountsListSql() + ") " : " ")
			   + ((!filter.filterCurrenciesAll) ? "and t.currency in (" + filter.getCurrencysListSql() + ") " : " ")
			   + " GROUP BY strftime('%Y-%m-%d', t.date)"
			   + " UNION ALL SELECT t." + BaseColumns._ID + ", t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id, 's' as typefield "
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE t.dtype=? and group_id in ("+idGroup+") and"
			   + " (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR"
			   + " a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%')"
			   + " and t.date >= ?"
			   + " and t.date <= ? "
			   + ((!filter.filterAccountsAll) ? "and t.account_id in (" + filter.getAccountsListSql() + ") " : " ")
			   + ((!filter.filterCurrenciesAll) ? "and t.currency in (" + filter.getCurrencysListSql() + ") " : " ")
			   + " ORDER BY t.date DESC, " + BaseColumns._ID + " DESC, typefield ASC  ";
				      
		// Eight arguments per half in placeholder order: dtype, three upper-cased query copies,
		// two raw copies, then the two date values.
		Cursor cursor = db.rawQuery(sQuery,
				new String[] { "Income", query.toUpperCase(), query.toUpperCase(), query.toUpperCase(), query, query, dateEnd, dateStart,
				"Income", query.toUpperCase(), query.toUpperCase(), query.toUpperCase(), query, query, dateEnd, dateStart});
		
		return cursor;
	}	
	
	
	
	/**
	 * The budget ids are never bound; only their sign matters. A positive budgetincome_id keeps
	 * rows with no budget income link (null or zero or less) that are not transfers, and a
	 * positive unplannedbudget_id does the same for the unplanned budget link. With both zero,
	 * only the filter applies.
	 */
	public Cursor selectAllList(FilterTransactions filter, long budgetincome_id, long unplannedbudget_id) {

		String dateStart = filter.getDateStartTextSql();
		String dateEnd = filter.getDateEndTextSql();			
		
		// Group filtering uses the filter's income group list rather than an idGroup argument, and
		// only when the filter is not set to all groups.
		String sQuery = "SELECT max(t." + BaseColumns._ID + ") as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group], '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield  "
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE t.dtype=? "
			   + " and t.date >= ?"
			   + " and t.date <= ? "		   
			   + ((!filter.filterAccountsAll) ? "and t.account_id in (" + filter.getAccountsListSql() + ") " : " ")
			   + ((!filter.filterGroupsIncomeAll) ? "and t.group_id in (" + filter.getGroupsListSqlIncome() + ") " : " ")
			   + ((!filter.filterCurrenciesAll) ? "and t.currency in (" + filter.getCurrencysListSql() + ") " : " ")
			   + ((budgetincome_id>0) ? 
					(" and ( t.budgetincome_id is null or t.budgetincome_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) ") : " ")
			   + ((unplannedbudget_id>0) ? 
					(" and ( t.unplannedbudget_id is null or t.unplannedbudget_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) ") : " ")		   		   		   			   
			   + " GROUP BY strftime('%Y-%m-%d', t.date)"
			   + " UNION ALL SELECT t." + BaseColumns._ID + ", t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id, 's' as typefield  "
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE t.dtype=? "
			   + " and t.date >= ?"
			   + " and t.date <= ? "		   
			   + ((!filter.filterAccountsAll) ? "and t.account_id in (" + filter.getAccountsListSql() + ") " : " ")
			   + ((!filter.filterGroupsIncomeAll) ? "and t.group_id in (" + filter.getGroupsListSqlIncome() + ") " : " ")
			   + ((!filter.filterCurrenciesAll) ? "and t.currency in (" + filter.getCurrencysListSql() + ") " : " ")
			   + ((budgetincome_id>0) ? 
					(" and ( t.budgetincome_id is null or t.budgetincome_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) ") : " ")
			   + ((unplannedbudget_id>0) ? 
					(" and ( t.unplannedbudget_id is null or t.unplannedbudget_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) ") : " ")		   		   		   			   
			   + " ORDER BY date DESC, _id DESC, typefield ASC  ";
		
		// Only dtype and the two dates are bound per half; the filter lists are already in the SQL
		// text.
		Cursor cursor = db.rawQuery(sQuery,
				new String[] { "Income", dateEnd, dateStart, "Income", dateEnd, dateStart });
		
		
		return cursor;
	}	
	
	public Cursor selectAllListSearch(String query, FilterTransactions filter, long budgetincome_id, long unplannedbudget_id) {
		
		// A null query becomes empty, so every row passing the other conditions and having a
		// non-null searched column is listed.
		if (query==null) query="";
		
		String dateStart = filter.getDateStartTextSql();
		String dateEnd = filter.getDateEndTextSql();	

		// Search form of the budget list above; text matching covers name, description, group
		// path, sum and date, but not the account name.
		String sQuery = "SELECT max(t." + BaseColumns._ID + ") as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group], '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield  "
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE  t.dtype=?"
			   + " and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR"
			   + " g.u_path LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%')"
			   + " and t.date >= ?"
			   + " and t.date <= ? "			   
			   + ((!filter.filterAccountsAll) ? "and t.account_id in (" + filter.getAccountsListSql() + ") " : " ")
			   + ((!filter.filterGroupsIncomeAll) ? "and t.group_id in (" + filter.getGroupsListSqlIncome() + ") " : " ")
			   + ((!filter.filterCurrenciesAll) ? "and t.currency in (" + filter.getCurrencysListSql() + ") " : " ")
			   + ((budgetincome_id>0) ? 
						(" and ( t.budgetincome_id is null or t.budgetincome_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) ") : " ")
			   + ((unplannedbudget_id>0) ? 
						(" and ( t.unplannedbudget_id is null or t.unplannedbudget_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) ") : " ")		   		   		   			   
			   + " GROUP BY strftime('%Y-%m-%d', t.date)"
			   + " UNION ALL SELECT t." + BaseColumns._ID + ", t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id, 's' as typefield "
			   + " FROM transactiontab t " 
			   + " LEFT JOIN  account a ON t.account_id=a._id "
			   + " LEFT JOIN  grouptab g ON t.group_id=g._id "
			   + " WHERE  t.dtype=?"
			   + " and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR"
			   + " g.u_path LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%')"
			   + " and t.date >= ?"
			   + " and t.date <= ? "			   
			   + ((!filter.filterAccountsAll) ? "and t.account_id in (" + filter.getAccountsListSql() + ") " : " ")
			   + ((!filter.filterGroupsIncomeAll) ? "and t.group_id in (" + filter.getGroupsListSqlIncome() + ") " : " ")
			   + ((!filter.filterCurrenciesAll) ? "and t.currency in (" + filter.getCurrencysListSql() + ") " : " ")
			   + ((budgetincome_id>0) ? 
						(" and ( t.budgetincome_id is null or t.budgetincome_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) ") : " ")
			   + ((unplannedbudget_id>0) ? 
						(" and ( t.unplannedbudget_id is null or t.unplannedbudget_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) ") : " ")		   		   		   			   
			   + " ORDER BY t.date DESC, " + BaseColumns._ID + " DESC, typefield ASC ";
				      
				      
		// Eight arguments per half: dtype, three upper-cased copies for u_name, u_description and
		// g.u_path, two raw copies for sum and date, then the two date values.
		Cursor cursor = db.rawQuery(sQuery,
				new String[] { "Income", query.toUpperCase(), query.toUpperCase(), query.toUpperCase(), query, query, dateEnd, dateStart,
				"Income", query.toUpperCase(), query.toUpperCase(), query.toUpperCase(), query, query, dateEnd, dateStart });
		
		return cursor;
	}	
	
	
	
	/**
	 * Полностью не загруженные данные
	 */
	
	public Cursor selectAllNullExternal() {
		// Income rows that have no external_id yet, in table order.
		return db.query("transactiontab", null, "dtype=? and external_id is null",
				new String[] { "Income" }, null, null, null);
	}
	
	/**
	 * Всё синронизируемые данные между устройствами
	 */
	
	public Cursor selectNoSynch() {
		// Every income row with no further condition; here the dtype is written into the SQL
		// instead of bound.
		return db.query("transactiontab", null, "dtype='Income'",
				null, null, null, null);
	}
	
	/**
	 * Получить значения
	 */
	public Cursor selectAllSum(long idGroup) {

		// One row per account and currency pair in the group: SUM adds the sum column and the
		// subquery supplies the account name, null if the account row is gone. Rows of 100 and 50
		// in currency A plus 20 in currency B, all on account 3, give two rows: 150 and 20.
		String sQuery = "SELECT SUM(t.sum) as sum, t.currency as currency, "
				+ " (SELECT name FROM account WHERE _id=t.account_id) as account "
				+ " FROM transactiontab t WHERE t.dtype=?"
				+ " and t.group_id=? GROUP BY t.account_id, t.currency";
		Cursor cursor = db.rawQuery(sQuery, new String[] { "Income",
				String.valueOf(idGroup) });
		return cursor;
	}
	
	/**
	 * Получить значения
	 */
	public Cursor selectAllSum(String idGroup, FilterTransactions filter) {

		// Like the group total above, but for an IN list of groups, limited to the filter's dates
		// and optional account and currency lists.
		String dateStart = filter.getDateStartTextSql();
		String dateEnd = filter.getDateEndTextSql();			
		
		String sQuery = "SELECT SUM(t.sum) as sum, t.currency as currency, "
				+ " (SELECT name FROM account WHERE _id=t.account_id) as account "
				+ " FROM transactiontab t WHERE t.dtype=? and group_id in ("+idGroup+") "
				+ " and t.date >= ?"
				+ " and t.date <= ? "
				+ ((!filter.filterAccountsAll) ? "and t.account_id in (" + filter.getAccountsListSql() + ") " : " ")
				+ ((!filter.filterCurrenciesAll) ? "and t.currency in (" + filter.getCurrencysListSql() + ") " : " ")
				+ " GROUP BY t.account_id, t.currency";

		Cursor cursor = db.rawQuery(sQuery, new String[] { "Income",  dateEnd, dateStart });
		return cursor;
	}	

	/**
	 * Получить значения
	 */
	public Cursor selectAllSum(FilterTransactions filter) {
		// Defaults to leaving transfers out of the totals.
		return selectAllSum(filter, false);
	}
	
	/**
	 * Получить значения
	 */
	public Cursor selectAllSum(FilterTransactions filter, boolean isWithTransfer) {
		
		// When isWithTransfer is false, only rows whose transfer_id is null, empty or negative are
		// summed, so a row with transfer_id 12 is left out; when true, every income row in the
		// range counts.
		String dateStart = filter.getDateStartTextSql();
		String dateEnd = filter.getDateEndTextSql();		
		
		String sQuery = "SELECT SUM(t.sum) as sum, t.currency as currency, "
			   + " (SELECT name FROM account WHERE _id=t.account_id) as account "
			   + " FROM transactiontab t WHERE t.dtype=? "
			   + " and t.date >= ?"
			   + " and t.date <= ? "
			   + ((!isWithTransfer) ? " and (t.transfer_id is null OR t.transfer_id='' OR t.transfer_id<0) " : "")
			   + ((!filter.filterAccountsAll) ? "and t.account_id in (" + filter.getAccountsListSql() + ") " : " ")
			   + ((!filter.filterGroupsIncomeAll) ? "and t.group_id in (" + filter.getGroupsListSqlIncome() + ") " : " ")
			   + ((!filter.filterCurrenciesAll) ? "and t.currency in (" + filter.getCurrencysListSql() + ") " : " ")
			   + " GROUP BY t.account_id, t.currency";

		Cursor cursor = db.rawQuery(sQuery, new String[] { "Income", dateEnd, dateStart });
		return cursor;
	}		
	
	/**
	 * Получить значения
	 */
	public Cursor selectAllSumSearch(String query, long idGroup) {

		// A null query becomes empty so upper-casing it cannot throw.
		if (query==null) query="";
		
		// Totals per account and currency for one group's rows that match the search; the LEFT
		// JOIN exists so a.u_name can be searched, while the account column still comes from the
		// subquery.
		String sQuery = "SELECT SUM(t.sum) as sum, t.currency as currency, "
						+ " (SELECT name FROM account WHERE _id=t.account_id) as account FROM transactiontab t"
						+ " LEFT JOIN  account a ON t.account_id=a._id "
						+ " WHERE t.dtype=? and t.group_id=? and"
						+ " (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR"
						+ " a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%')"
						+ " GROUP BY t.account_id, t.currency";
		
						Cursor cursor = db.rawQuery(sQuery, new String[] { "Income", String.valueOf(idGroup), query.toUpperCase(), query.toUpperCase(), query.toUpperCase(), query, query });
		return cursor;
	}	
	
	public Cursor selectAllSumSearch(String query, String idGroup, FilterTransactions filter) {

		if (query==null) query="";
			
		String dateStart = filter.getDateStartTextSql();
		String dateEnd = filter.getDateEndTextSql();
		
		// Unlike the other sums, this groups by currency alone, so each currency yields one row
		// adding up all matching accounts, and the account column takes its name from one of the
		// grouped rows, as SQLite does for bare columns.
		String sQuery = "SELECT SUM(t.sum) as sum, currency as currency, "
						+ " (SELECT name FROM account WHERE _id=t.account_id) as account FROM transactiontab t"
						+ " LEFT JOIN  account a ON t.account_id=a._id "
						+ " WHERE t.dtype=? and group_id in ("+idGroup+")"
						+ " and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR"
						+ " a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%')"
						+ " and t.date >= ?"
						+ " and t.date <= ? "			   
						+ ((!filter.filterAccountsAll) ? "and t.account_id in (" + filter.getAccountsListSql() + ") " : " ")
			            + ((!filter.filterCurrenciesAll) ? "and t.currency in (" + filter.getCurrencysListSql() + ") " : " ")
						+ " GROUP BY currency";
			
				
						Cursor cursor = db.rawQuery(sQuery, new String[] { "Income", query.toUpperCase(), query.toUpperCase(), query.toUpperCase(), query, query,
							
								dateEnd, dateStart});
		
		return cursor;
	}	

	/**
	 * Получить значения
	 */
	public Cursor selectAllSumSearch(String query, FilterTransactions filter) {

		// A null query becomes empty, which matches every row with a non-null searched column.
		if (query==null) query="";
			
		String dateStart = filter.getDateStartTextSql();
		String dateEnd = filter.getDateEndTextSql();
		
		
		// The widest search total: it matches name, description, group path, account name, sum
		// text and dd.MM.yyyy date, and always leaves out transfers the way selectAllSum(filter,
		// false) does.
		String sQuery = "SELECT SUM(t.sum) as sum, t.currency as currency, "
						+ " (SELECT name FROM account WHERE _id=t.account_id) as account FROM transactiontab t"
						+ " LEFT JOIN  account a ON t.account_id=a._id "
						+ " LEFT JOIN  grouptab g ON t.group_id=g._id "
						+ " WHERE  (t.transfer_id is null OR t.transfer_id='' OR t.transfer_id<0) and t.dtype=?"
						+ " and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR"
						+ " g.u_path LIKE '%'||?||'%' OR a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%')"
						+ " and t.date >= ?"
						+ " and t.date <= ? "			   
						+ ((!filter.filterAccountsAll) ? "and t.account_id in (" + filter.getAccountsListSql() + ") " : " ")
						+ ((!filter.filterGroupsIncomeAll) ? "and t.group_id in (" + filter.getGroupsListSqlIncome() + ") " : " ")
			            + ((!filter.filterCurrenciesAll) ? "and t.currency in (" + filter.getCurrencysListSql() + ") " : " ")
						+ " GROUP BY t.account_id, t.currency";
			
				
						// Four upper-cased copies for the four u_ columns, then two raw copies for
						// sum and date, then the date values.
						Cursor cursor = db.rawQuery(sQuery, new String[] { "Income", 
								query.toUpperCase(), 
								query.toUpperCase(), 
								query.toUpperCase(), 
								query.toUpperCase(), 
								query, 
								query,  
								dateEnd, 
								dateStart});
		return cursor;
	}	
	
	/**
	 * Список описаний
	 */
	public Cursor selectDescription(String query) {
		
		if (query==null) query="";
		
		// Suggestions for descriptions: matching rows are grouped by exact description text and
		// ordered by how often each occurs, at most 5. If "Bonus" occurs 4 times and "bonus" once,
		// both match "bon" through u_description and come out as two rows, "Bonus" first.
		Cursor cursor = db.query("transactiontab", null,
				"dtype=? and u_description LIKE '%'||?||'%'", new String[] { "Income", query.toUpperCase() }, "description", null,
				"count(description) DESC", "5");
		
		return cursor;
	}

	/**
	 * Список имён
	 */
	public Cursor selectName(String query) {
		
		if (query==null) query="";
		
		
		// Same as selectDescription but over names: up to 5 distinct names whose upper-cased form
		// contains the query, most frequent first.
		Cursor cursor = db.query("transactiontab", null,
				"dtype=? and u_name LIKE '%'||?||'%'", new String[] { "Income", query.toUpperCase() }, "name", null,
				"count(name) DESC", "5");
		return cursor;
	}

	/**
	 * Получить значения
	 */
	public Cursor selectOneField(long id) {
		// Returns the cursor already moved onto the row, so callers read columns without
		// moveToNext; null means no row has this id, and the cursor is closed before null is
		// returned. The caller must close a non-null cursor.
		Cursor cursor = db.query("transactiontab", null, "_id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		if (cursor.moveToNext()) {
			
			return cursor;
		}
		cursor.close();
		return null;
	}

	/**
	 * Извлечь по внешнему Id
	 */
	public Cursor selectExternal(long id) {
		// Same contract as selectOneField but by external_id and without a dtype check; if several
		// rows share the id, the cursor sits on the first and still holds the rest.
		Cursor cursor = db.query("transactiontab", null, "external_id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		if (cursor.moveToNext()) {
			
			return cursor;
		}
		cursor.close();
		return null;
	}

	/**
	 * Получить все изменённые данные
	 */
	
	public Cursor selectToUpdate(Date timecreate) {
		// Rows written at or after timecreate that already have an external_id. Both sides use the
		// yyyy-MM-dd HH:mm:ss pattern, so later times give larger strings; the pattern keeps whole
		// seconds, so a row written in the same second as timecreate is included by >=.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return db.query("transactiontab", null, "datecreate>=? and dtype=? and external_id is not null", 
				new String[] {String.valueOf(sdf.format(timecreate)), "Income"}, null, null, null);
	}	

	public Cursor selectToUpdate(Date timecreate, long external_id) {
		// Same filter, also narrowed to one _id, and returned like selectOneField: positioned on
		// the row, or null after the cursor is closed.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Cursor cursor = db.query("transactiontab", null, "datecreate>=? and dtype=? and external_id is not null and _id=?", 
				new String[] {String.valueOf(sdf.format(timecreate)), "Income", String.valueOf(external_id)}, null, null, null);
		if (cursor.moveToNext())
			return cursor;
		cursor.close();
		return null;
	}	
	
}
