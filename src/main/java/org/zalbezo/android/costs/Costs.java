/*
 * Stores and queries expense rows ("Costs") in the shared SQLite table transactiontab, through the
 * handle passed in or the one the App object holds. Each insert and full edit writes dtype "Costs"
 * and stype "-1", and most reads filter on dtype "Costs", so they see only these rows. Writes also
 * keep uppercase copies of name and description (u_name, u_description), which the search queries
 * match against uppercased input. Most list queries join the account and group tables and mix one
 * header row per calendar day with one row per expense. delete queues a dispatcher entry and may
 * start the sync service, and several writes refresh the two home-screen widgets.
 */
package org.zalbezo.android.costs;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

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
 * Holds only a database handle and a context, so an instance can be created per use. The write
 * methods that end in widget refreshes touch Android UI state, while the rest only touch the
 * database.
 */
public class Costs {
	private static final String TAG = "Costs";
	/**
	 * Either passed to the constructor or taken from the App object; no method here closes it.
	 */
	private SQLiteDatabase db;
	/**
	 * Used only by delete, to read the sync preference, resolve its key from resources and start
	 * SyncService4.
	 */
	private Context context;

	/**
	 * Uses the given handle as is, so every method then reads and writes through that exact
	 * connection.
	 */
	public Costs(Context ctx, SQLiteDatabase db) {
		 
		this.db = db;
		this.context = ctx;
	}
	public Costs(Context ctx) {
		 
		// The application context must be an App; any other application class makes this cast
		// throw ClassCastException.
		this.db = ((App)ctx.getApplicationContext()).getDb();
		this.context = ctx;
	}
		
	/**
	 * Does nothing, so the database handle stays open after this call.
	 */
	public void close() {
		 
	}	
	/**
	 * The only add overload that stores version and catches exceptions from the insert, returning
	 * -1 in that case. publicid is stored only when it has non-blank text, so a blank or null
	 * value leaves the column unset. The budget links and external_id are stored as numbers.
	 * Returns the new row _id, or -1 on failure.
	 */
	public long add(String name, String description, long accountId,
			Currency currency, BigDecimal sum, Date date, long groupId, long budgetcostsId, long unplannedbudgetId,
			 long externalId, long version, String publicid) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("description", description);
		// The uppercase copies feed the LIKE searches, which uppercase the search text the same
		// way. For example, name "Bread" is stored as u_name "BREAD", and a search for "bre"
		// becomes "BRE" and matches. A null name or description gives "" rather than NULL.
		// toUpperCase uses the default locale.
		initialValues.put("u_name", (name != null) ? name.toUpperCase() : "");
		initialValues.put("u_description", (description != null) ? description.toUpperCase() : "");
		// currency and sum must not be null, since getCode and toString are called on them. The
		// sum is stored as its BigDecimal text, so 12.50 is stored as "12.50", and the search
		// queries match against that text.
		initialValues.put("currency", currency.getCode());
		initialValues.put("sum",  sum.toString());
		initialValues.put("version",  version);
		
		// The fixed-width, zero-padded pattern runs from year to second, so comparing two such
		// strings gives the same order as comparing the times. selectToUpdate, the date-range
		// filters and every "date DESC" ordering rely on this. A new formatter is made on each
		// call, so no formatter instance is shared between threads.
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// datecreate is always the moment of the insert, whatever date the expense itself carries.
		initialValues.put("datecreate",  simpleDate.format(new Date(System.currentTimeMillis())));		
		initialValues.put("date",  simpleDate.format(date));		

		initialValues.put("dtype",  "Costs");		
		initialValues.put("stype",  "-1");
		
		initialValues.put("account_id", String.valueOf(accountId));
		// group_id is written only for a positive id. With 0 or a negative id the key is left out,
		// and the column keeps whatever default the table defines.
		if(groupId > 0)
			initialValues.put("group_id", String.valueOf(groupId));

		initialValues.put("budgetcosts_id", budgetcostsId);
		initialValues.put("unplannedbudget_id", unplannedbudgetId);
		
		initialValues.put("external_id", externalId);
		
		if(publicid != null && !publicid.trim().equals(""))
			initialValues.put("publicid", publicid);

		// Starts at -1 so that an exception caught below still returns the failure value.
		// SQLiteDatabase.insert also returns -1 on its own failures.
		long res = -1;
		try {
			res = db.insert("transactiontab", null, initialValues);
		}catch(Exception e) {
			Log.e("-=zalbezo=-", e.getMessage());
		}
		Log.i(TAG, "add4; res = _id:" + res + "; sum = " + sum);
		return res;
	}

	/**
	 * Same row layout as the overload above, without version or external_id. publicid is always
	 * put here, even when null. Exceptions thrown by insert reach the caller.
	 */
	public long add(String name, String description, long accountId,
			Currency currency, BigDecimal sum, Date date, long groupId, long budgetcostsId, long unplannedbudgetId, String publicid) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("description", description);
		initialValues.put("u_name", (name != null) ? name.toUpperCase() : "");
		initialValues.put("u_description", (description != null) ? description.toUpperCase() : "");
		initialValues.put("currency", currency.getCode());
		initialValues.put("sum",  sum.toString());
		
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		initialValues.put("datecreate",  simpleDate.format(new Date(System.currentTimeMillis())));		
		initialValues.put("date",  simpleDate.format(date));		

		initialValues.put("dtype",  "Costs");		
		initialValues.put("stype",  "-1");
		
		initialValues.put("account_id", String.valueOf(accountId));
		if(groupId > 0)
			initialValues.put("group_id", String.valueOf(groupId));

		// unplannedbudget_id is passed as text here but as a number in the other overloads. The
		// column's affinity in the table decides how it is stored.
		initialValues.put("unplannedbudget_id", String.valueOf(unplannedbudgetId));
		initialValues.put("budgetcosts_id", budgetcostsId);
		initialValues.put("publicid", publicid);

		long res = db.insert("transactiontab", null, initialValues);
		Log.i(TAG, "add1; res = _id:" + res + "; sum = " + sum);
		return res;
	}

	/**
	 * Stores an external id and publicid but no budget links and no version. Returns the row _id,
	 * or -1 if the insert fails.
	 */
	public long add(String name, String description, long accountId,
			Currency currency, BigDecimal sum, Date date, long groupId, long externalId, String publicid) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("description", description);
		initialValues.put("u_name", (name != null) ? name.toUpperCase() : "");
		initialValues.put("u_description", (description != null) ? description.toUpperCase() : "");
		initialValues.put("currency", currency.getCode());
		initialValues.put("sum",  sum.toString());
		
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		initialValues.put("datecreate",  simpleDate.format(new Date(System.currentTimeMillis())));		
		initialValues.put("date",  simpleDate.format(date));		

		initialValues.put("dtype",  "Costs");		
		initialValues.put("stype",  "-1");
		
		initialValues.put("account_id", String.valueOf(accountId));
		if(groupId > 0)
			initialValues.put("group_id", String.valueOf(groupId));

		initialValues.put("external_id", externalId);
		initialValues.put("publicid", publicid);

		long res = db.insert("transactiontab", null, initialValues);
		Log.i(TAG, "add3; res = _id:" + res + "; sum = " + sum);
		return res;
	}

	/**
	 * The minimal insert: no budget links, external id or version. Returns the row _id, or -1.
	 */
	public long add(String name, String description, long accountId,
			Currency currency, BigDecimal sum, Date date, long groupId, String publicid) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("description", description);
		initialValues.put("u_name", (name != null) ? name.toUpperCase() : "");
		initialValues.put("u_description", (description != null) ? description.toUpperCase() : "");
		initialValues.put("currency", currency.getCode());
		initialValues.put("sum",  sum.toString());
		
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		initialValues.put("datecreate",  simpleDate.format(new Date(System.currentTimeMillis())));		
		initialValues.put("date",  simpleDate.format(date));		

		initialValues.put("dtype",  "Costs");		
		initialValues.put("stype",  "-1");
		
		initialValues.put("account_id", String.valueOf(accountId));
		if(groupId > 0)
			initialValues.put("group_id", String.valueOf(groupId));

		initialValues.put("publicid", publicid);

		long res = db.insert("transactiontab", null, initialValues);
		Log.i(TAG, "add2; res = _id:" + res + "; sum = " + sum);
		return res;
	}

	/**
	 * Deletes one row by _id and, if that row had a publicid, queues a DELETE_COSTS dispatcher
	 * entry so the deletion can be sent on. Returns the number of rows deleted, which is 0 or 1.
	 */
	public int delete(long _id) {
		 
		String publicid = null;
		// publicid must be read before the delete, because the row no longer exists afterwards.
		// selectOneField returns a cursor already on the row, or null when the _id is unknown.
		Cursor c = selectOneField(_id);
		if(c != null) {
			// A row whose publicid column is NULL yields null here. That skips the dispatcher step
			// below.
			publicid = c.getString(c.getColumnIndex("publicid"));
			c.close();
		}
		// No dtype term, so any row with this _id is removed.
		int res = db.delete("transactiontab", "_id=?", new String[] {
				String.valueOf(_id) });

		// Добавить в dispatcher
		if(publicid != null) {
			SynchDb sync = new SynchDb(context, db);
			// The dispatcher entry is keyed by publicid, with -1 in place of a local id, since the
			// local row is already gone.
			long dispatcher_id = sync.addToDispatcherPublic("DELETE_COSTS", "transactiontab", -1, publicid);
			// The service starts only when the dispatcher row was created (id > 0) and the sync
			// preference is on. The preference defaults to false when it is missing.
			if(dispatcher_id > 0) {
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				final boolean issync = preferences.getBoolean(context.getString(R.string.pr_is_sync), false);
				
				if(issync) {
					// Запустить сервис
					Intent intent = new Intent(context, SyncService4.class);
					context.startService(intent);
				}
			}
		}		

		// The widgets are refreshed even when no row matched the _id.
		Widget1x2.updateTheWidget();
		Widget2x1.updateTheWidget();

		return res;
	}

	/**
	 * Removes every row carrying this external_id, whatever its dtype, and returns the count. The
	 * widgets are refreshed afterwards, even if nothing was removed.
	 */
	public int deleteExternal(long externalId) {
		 
		int res = db.delete("transactiontab", "external_id=?", new String[] {
				String.valueOf(externalId) });
		Widget1x2.updateTheWidget();
		Widget2x1.updateTheWidget();
		return res;
	}

	/**
	 * Sets only external_id on one row. The return is the number of rows updated, so 0 means the
	 * _id does not exist. No widget refresh is done.
	 */
	public int edit(long _id, long external_id) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("external_id", external_id);

		int res = db.update("transactiontab", initialValues, "_id=?",
				new String[] { String.valueOf(_id) });
		Log.i(TAG, "edit4; _id = " + _id + "; external_id = " + external_id + "; res = " + res);
		return res;
	}
	/**
	 * Like the two-argument edit, but also stores version in the same update.
	 */
	public int edit(long _id, long external_id, long version) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("external_id", external_id);
		initialValues.put("version", version);

		int res = db.update("transactiontab", initialValues, "_id=?",
				new String[] { String.valueOf(_id) });
		Log.i(TAG, "edit5; _id = " + _id + "; external_id = " + external_id + "; res = " + res);
		return res;
	}

	/**
	 * Rewrites every user-visible field of one row. datecreate is reset to the current time, so
	 * the row shows up again in selectToUpdate for any cutoff earlier than this edit. Unlike add,
	 * a groupId of 0 or less writes group_id as "", which clears any earlier group. For example,
	 * groupId 0 turns group 7 into "".
	 */
	public int edit(long _id, String name, String description, long accountId,
			Currency currency, BigDecimal sum, Date date, long groupId) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("description", description);
		initialValues.put("u_name", (name != null) ? name.toUpperCase() : "");
		initialValues.put("u_description", (description != null) ? description.toUpperCase() : "");
		
		initialValues.put("currency", currency.getCode());
		initialValues.put("sum", sum.toString());
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		initialValues.put("datecreate",  simpleDate.format(new Date(System.currentTimeMillis())));		
		initialValues.put("date",  simpleDate.format(date));		

		initialValues.put("dtype",  "Costs");		
		initialValues.put("stype",  "-1");
		
		initialValues.put("account_id", String.valueOf(accountId));
		if(groupId > 0)
			initialValues.put("group_id", String.valueOf(groupId));
		else
			initialValues.put("group_id", "");
		

		// Returns 1 when the row exists and 0 when it does not.
		int res = db.update("transactiontab", initialValues, "_id=?",
				new String[] { String.valueOf(_id) });
		Log.i(TAG, "edit2; _id = " + _id + "; sum = " + sum + "; res = " + res);
		return res;
	}

	/**
	 * Same as the eight-argument edit, and also rewrites both budget links. Passing 0 for a link
	 * stores 0 rather than leaving the old link in place.
	 */
	public int edit(long _id, String name, String description, long accountId,
			Currency currency, BigDecimal sum, Date date, long groupId, long budgetcostsId, long unplannedbudgetId) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("description", description);
		initialValues.put("u_name", (name != null) ? name.toUpperCase() : "");
		initialValues.put("u_description", (description != null) ? description.toUpperCase() : "");
		initialValues.put("currency", currency.getCode());
		initialValues.put("sum", sum.toString());
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		initialValues.put("datecreate",  simpleDate.format(new Date(System.currentTimeMillis())));		
		initialValues.put("date",  simpleDate.format(date));		

		initialValues.put("dtype",  "Costs");		
		initialValues.put("stype",  "-1");
		
		initialValues.put("account_id", String.valueOf(accountId));
		if(groupId > 0)
			initialValues.put("group_id", String.valueOf(groupId));
		else
			initialValues.put("group_id", "");

		initialValues.put("budgetcosts_id", budgetcostsId);
		initialValues.put("unplannedbudget_id", unplannedbudgetId);
		
		int res = db.update("transactiontab", initialValues, "_id=?",
				new String[] { String.valueOf(_id) });
		Log.i(TAG, "edit1; _id = " + _id + "; sum = " + sum + "; res = " + res);
		return res;
	}
	
	/**
	 * Same as the ten-argument edit, and also stores version in the same update.
	 */
	public int edit(long _id, String name, String description, long accountId,
			Currency currency, BigDecimal sum, Date date, long groupId, long budgetcostsId, long unplannedbudgetId, long version) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("description", description);
		initialValues.put("u_name", (name != null) ? name.toUpperCase() : "");
		initialValues.put("u_description", (description != null) ? description.toUpperCase() : "");
		initialValues.put("currency", currency.getCode());
		initialValues.put("sum", sum.toString());
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		initialValues.put("datecreate",  simpleDate.format(new Date(System.currentTimeMillis())));		
		initialValues.put("date",  simpleDate.format(date));		

		initialValues.put("dtype",  "Costs");		
		initialValues.put("stype",  "-1");
		
		initialValues.put("account_id", String.valueOf(accountId));
		initialValues.put("version", version);
		if(groupId > 0)
			initialValues.put("group_id", String.valueOf(groupId));
		else
			initialValues.put("group_id", "");

		initialValues.put("budgetcosts_id", budgetcostsId);
		initialValues.put("unplannedbudget_id", unplannedbudgetId);
		
		int res = db.update("transactiontab", initialValues, "_id=?",
				new String[] { String.valueOf(_id) });
		Log.i(TAG, "edit3; _id = " + _id + "; sum = " + sum + "; res = " + res);
		return res;
	}

	/**
	 * Changes only the two budget links. datecreate is left as it was, so this edit alone does not
	 * make the row appear in selectToUpdate. No widgets are refreshed.
	 */
	public int editBudget(long _id, long budgetcostsId, long unplannedbudgetId) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("budgetcosts_id", budgetcostsId);
		initialValues.put("unplannedbudget_id", unplannedbudgetId);
		
		int res = db.update("transactiontab", initialValues, "_id=?",
				new String[] { String.valueOf(_id) });
		return res;
	}

	/**
	 * Matches on external_id, so every row with that id is updated and the count is returned.
	 * datecreate, dtype, stype and the budget links are left unchanged, so these updates do not
	 * reappear in selectToUpdate. A groupId of 0 or less clears group_id to "".
	 */
	public int editExternal(long external_id, String name, String description,
			long accountId, Currency currency, BigDecimal sum, Date date, long groupId) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("description", description);
		initialValues.put("u_name", (name != null) ? name.toUpperCase() : "");
		initialValues.put("u_description", (description != null) ? description.toUpperCase() : "");
		initialValues.put("currency", currency.getCode());
		initialValues.put("sum", sum.toString());
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		initialValues.put("date",  simpleDate.format(date));		
 
		initialValues.put("account_id", String.valueOf(accountId));
		if(groupId > 0)
			initialValues.put("group_id", String.valueOf(groupId));
		else
			initialValues.put("group_id", "");
		
		int res = db.update("transactiontab", initialValues, "external_id=?",
				new String[] { String.valueOf(external_id) });
		Widget1x2.updateTheWidget();
		Widget2x1.updateTheWidget();
		return res;
	}	
	/**
	 * Same as the other editExternal, and also writes version to every matching row.
	 */
	public int editExternal(long external_id, String name, String description,
			long accountId, Currency currency, BigDecimal sum, Date date, long groupId, long version) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("description", description);
		initialValues.put("u_name", (name != null) ? name.toUpperCase() : "");
		initialValues.put("u_description", (description != null) ? description.toUpperCase() : "");
		initialValues.put("currency", currency.getCode());
		initialValues.put("sum", sum.toString());
		initialValues.put("version", version);
		
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		initialValues.put("date",  simpleDate.format(date));		
 
		initialValues.put("account_id", String.valueOf(accountId));
		if(groupId > 0)
			initialValues.put("group_id", String.valueOf(groupId));
		else
			initialValues.put("group_id", "");
		
		int res = db.update("transactiontab", initialValues, "external_id=?",
				new String[] { String.valueOf(external_id) });
		Widget1x2.updateTheWidget();
		Widget2x1.updateTheWidget();
		return res;
	}	
	
	/**
	 * Changes only version. datecreate is not touched, and no widget is refreshed.
	 */
	public int editVersion(long _id, long version) {
		 
		ContentValues initialValues = new ContentValues();
		initialValues.put("version", version);

		int res = db.update("transactiontab", initialValues, "_id=?",
				new String[] { String.valueOf(_id) });
		return res;
	}

	
	/**
	 * Returns the same handle this object writes through, so callers can run their own statements
	 * on that connection.
	 */
	public SQLiteDatabase getSQLiteDatabase(){
		return db;
	}
	
	/**
	 * Every cost row with all columns, newest first. The text dates sort chronologically because
	 * of the fixed-width format used on insert.
	 */
	public Cursor selectAll() {
		 
		return db
				.query("transactiontab", null, "dtype=?", new String[] { "Costs" }, null, null,
						"date DESC");
	}
	
	/**
	 * One row per calendar day with that day's total and the largest _id of the day, which gives
	 * the cursor the _id column that Android cursor adapters require. For example, costs of 10, 5
	 * and 2.5 on one day give a single row with sum 17.5. [sum] is bracketed because sum is also
	 * the name of an SQL function.
	 */
	public Cursor selectAllADate() {
		 
		
		return db
				.rawQuery(
						"SELECT MAX(t._id) as _id,  t.date as date, SUM([sum]) as [sum]  FROM transactiontab t WHERE t.dtype=? GROUP BY strftime('%Y-%m-%d', t.date)  ORDER BY t.date DESC",
						new String[] { "Costs"
								});
	}
	
	/**
	 * Cost rows linked to the given unplannedbudget_id, with the largest sum first.
	 */
	public Cursor selectAllBudget(long unplannedbudget_id) {
		 
		
		return db
				.query("transactiontab", null, "dtype=? and unplannedbudget_id=?", new String[] { "Costs", String.valueOf(unplannedbudget_id) }, null, null,
						"sum DESC");
	}

	/**
	 * Cost rows linked to the given budgetcosts_id, with the largest sum first.
	 */
	public Cursor selectAllBudgetDetails(long budgetcosts_id) {
		 
		
		return db
				.query("transactiontab", null, "dtype=? and budgetcosts_id=?", new String[] { "Costs", String.valueOf(budgetcosts_id) }, null, null,
						"sum DESC");
	}
	
	
	/**
	 * A flat list of costs with the account name and the group path and name. The LEFT JOINs keep
	 * rows that have no account or group, giving NULL in those columns. Ties on date are ordered
	 * by external_id, highest first.
	 */
	public Cursor selectAllList() {
		 
		
		return db
				.rawQuery(
						"SELECT t._id, t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id  FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id  WHERE t.dtype=? ORDER BY t.date DESC, t.external_id DESC",
						new String[] { "Costs"
								});
	}
	
	/**
	 * Builds a list for one group by UNION ALL of two selects. The first select gives one 'd' row
	 * per day, carrying that day's latest date and largest _id. The second gives one 's' row per
	 * expense. The 'd' half fills the other columns with blank constants so that both halves have
	 * the same 11 columns, which UNION ALL requires. Sorting by date and _id descending, then
	 * typefield ascending, places a 'd' row ahead of any 's' row that ties it on both. The four
	 * placeholders repeat dtype and group id for each half.
	 */
	public Cursor selectAllList(long idGroup) {
		 
				
		return db
				.rawQuery(
						"SELECT max(t._id) as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group], '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield " +
						" FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id  " +
						" WHERE t.dtype=? and group_id=? " +
						" GROUP BY strftime('%Y-%m-%d', t.date)  " +
						" UNION ALL SELECT t._id, t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id, 's' as typefield  " +
						" FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id  WHERE t.dtype=? and group_id=? " +
						" ORDER BY t.date DESC, t._id DESC, typefield ASC",
						new String[] { "Costs", String.valueOf(idGroup), "Costs", String.valueOf(idGroup) });
	}

	/**
	 * Expenses of the single calendar day given by dateText. dateText goes through datetime(?), so
	 * text that SQLite cannot parse gives NULL, and then no row matches.
	 */
	public Cursor selectAllList(String dateText) {
		 
				
		return db
				.rawQuery(
						"SELECT t._id, t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id  FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id  WHERE t.dtype=? and strftime('%Y-%m-%d', t.date)=strftime('%Y-%m-%d', datetime(?)) ORDER BY t.date DESC, t.external_id DESC",
						new String[] { "Costs", dateText });
	}
	/**
	 * The same day-header plus item list as the group version, for several groups, limited by the
	 * filter. groupIds is put into the SQL text as is, so it must be a comma-separated list that
	 * the IN clause accepts. The account and currency IN clauses are added only when the filter's
	 * matching "All" flag is false. The date texts are bound in the order the argument array lists
	 * them, which must follow the placeholder order of both halves.
	 */
	public Cursor selectAllList(String groupIds, FilterTransactions filterTrabsactions) {
		 
						
		String startText = filterTrabsactions.getDateStartTextSql();
		String endText = filterTrabsactions.getDateEndTextSql();
		
		return db
				.rawQuery(
						" SELECT max(t._id) as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group], '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield " +
						" FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id " +
						" WHERE t.dtype=? and group_id in (" + groupIds + ") and t.date >= ? and t.date <= ? " + (filterTrabsactions.filterAccountsAll ? " " : "and t.account_id in (" + filterTrabsactions.getAccountsListSql() + ") ") + (filterTrabsactions.filterCurrenciesAll ? " " : "and t.currency in (" + filterTrabsactions.getCurrencysListSql() + ") ") + 
						" GROUP BY strftime('%Y-%m-%d', t.date)  " + 
		 
						" UNION ALL SELECT t._id, t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id, 's' as typefield  " +
						" FROM " + "transactiontab" + " t LEFT JOIN  " + "account" + " a ON t.account_id=a._id  LEFT JOIN  " + "grouptab" + " g ON t.group_id=g._id  WHERE t.dtype=? and group_id in (" + groupIds + ") and t.date >= ? and t.date <= ? " + (filterTrabsactions.filterAccountsAll ? " " : "and t.account_id in (" + filterTrabsactions.getAccountsListSql() + ") ") + (filterTrabsactions.filterCurrenciesAll ? " " : "and t.currency in (" + filterTrabsactions.getCurrencysListSql() + ") ") +  
						" ORDER BY t.date DESC, t._id DESC, typefield ASC",
				new String[] { "Costs", endText, startText, "Costs", endText, startText });
	}

	/**
	 * Day-header plus item list over the filter, with an optional group clause. When money_for_all
	 * is positive, rows with a positive budgetcosts_id or a positive transfer_id are dropped. When
	 * budget_for_all is positive, the same happens for unplannedbudget_id. Both flags can apply at
	 * once, and the transfer test is then repeated, which changes nothing. Each condition is
	 * written into both halves, so the header rows count only the rows that are listed.
	 */
	public Cursor selectAllList(FilterTransactions filterTrabsactions, long money_for_all, long budget_for_all) {
		 
				String startText = filterTrabsactions.getDateStartTextSql();
				String endText = filterTrabsactions.getDateEndTextSql();
		
		return db
				.rawQuery(
						" SELECT max(t._id) as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group], '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield " +
						" FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id " +
						" WHERE t.dtype=? and t.date >= ? and t.date <= ? " + (filterTrabsactions.filterAccountsAll ? " " : "and t.account_id in (" + filterTrabsactions.getAccountsListSql() + ") ") + (filterTrabsactions.filterGroupsCostsAll ? " " : "and t.group_id in (" + filterTrabsactions.getGroupsListSqlCosts() + ") ")  + (filterTrabsactions.filterCurrenciesAll ? " " : "and t.currency in (" + filterTrabsactions.getCurrencysListSql() + ") ") + 
						(money_for_all > 0 ? " and ( t.budgetcosts_id is null or t.budgetcosts_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) " : " ") +
						(budget_for_all > 0 ? " and ( t.unplannedbudget_id is null or t.unplannedbudget_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) " : " ") +
						"GROUP BY strftime('%Y-%m-%d', t.date) " + 
		 
						" UNION ALL  SELECT t._id, t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id, 's' as typefield  " +
						" FROM " + "transactiontab" + " t LEFT JOIN  " + "account" + " a ON t.account_id=a._id  LEFT JOIN  " + "grouptab" + " g ON t.group_id=g._id  WHERE t.dtype=? and t.date >= ? and t.date <= ? " + (filterTrabsactions.filterAccountsAll ? " " : "and t.account_id in (" + filterTrabsactions.getAccountsListSql() + ") ") + (filterTrabsactions.filterGroupsCostsAll ? " " : "and t.group_id in (" + filterTrabsactions.getGroupsListSqlCosts() + ") ")  + (filterTrabsactions.filterCurrenciesAll ? " " : "and t.currency in (" + filterTrabsactions.getCurrencysListSql() + ") ") +  
						(money_for_all > 0 ? " and ( t.budgetcosts_id is null or t.budgetcosts_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) " : " ") +
						(budget_for_all > 0 ? " and ( t.unplannedbudget_id is null or t.unplannedbudget_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) " : " ") +
						"ORDER BY date DESC, _id DESC, typefield ASC ",
				new String[] { "Costs", endText, startText, "Costs", endText, startText });
	}
	
	/**
	 * Text search across all costs, as a day-header plus item list. Name, description and group
	 * path are matched against the uppercased text. Sum and the dd.MM.yyyy date are matched
	 * against the raw text, so "12.5" finds a stored sum of "12.50". Empty text gives the pattern
	 * '%%', which matches any row with at least one non-null searched column.
	 */
	public Cursor selectAllListSearch(String searchText) {
		 
				
				// A null search becomes "" so that toUpperCase below cannot fail on it.
				if(searchText == null)
					searchText = "";
				
		return db
				.rawQuery(
						"SELECT max(t._id) as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group], '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield " +
						" FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id  WHERE t.dtype=?  " +
						" and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR g.u_path LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%') " +
						" GROUP BY strftime('%Y-%m-%d', t.date) " + 
		 
						" UNION ALL SELECT t._id, t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id, 's' as typefield  " +
						" FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id  " +
						" WHERE t.dtype=?  " +
						" and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR g.u_path LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%') " +
						" ORDER BY t.date DESC, t._id DESC, typefield ASC",
						new String[] { "Costs", searchText.toUpperCase(), searchText.toUpperCase(), searchText.toUpperCase(), searchText, searchText, "Costs", searchText.toUpperCase(), searchText.toUpperCase(), searchText.toUpperCase(), searchText, searchText });
	}

	
	/**
	 * Search limited to one group. The third pattern is matched against the account name
	 * (a.u_name) instead of the group path. Each half needs seven arguments, in the order dtype,
	 * group id, three uppercased texts, then two raw texts.
	 */
	public Cursor selectAllListSearch(String searchText, long idGroup) {
		 
				if(searchText == null)
					searchText = "";
				
		return db
				.rawQuery(
						"SELECT max(t._id) as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group], '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield  " +
						" FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id  WHERE t.dtype=? and group_id=?  " +
						" and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%') " +
						" GROUP BY strftime('%Y-%m-%d', t.date) " + 
		 
						" UNION ALL SELECT t._id, t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id, 's' as typefield  " +
						" FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id  WHERE t.dtype=? and group_id=?  " +
						" and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%') " +
						" ORDER BY t.date DESC, t._id DESC, typefield ASC",
						new String[] { "Costs", String.valueOf(idGroup), searchText.toUpperCase(), searchText.toUpperCase(), searchText.toUpperCase(), searchText, searchText,  "Costs", String.valueOf(idGroup), searchText.toUpperCase(), searchText.toUpperCase(), searchText.toUpperCase(), searchText, searchText });
	}

	/**
	 * Search limited to a spliced list of group ids and the filter's date range, accounts and
	 * currencies. The sixteen arguments repeat the same eight for each half, so any new
	 * placeholder must be added to both halves and to both runs of the array.
	 */
	public Cursor selectAllListSearch(String searchText, String groupIds, FilterTransactions filterTrabsactions) {
		 
				if(searchText == null)
					searchText = "";
				
				String startText = filterTrabsactions.getDateStartTextSql();
				String endText = filterTrabsactions.getDateEndTextSql();
		
		return db
				.rawQuery(
						"SELECT max(t._id) as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group], '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield  " +
						" FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id  WHERE t.dtype=? and group_id in (" + groupIds + ") " +  
						" and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%') and t.date >= ? and t.date <= ? " + (filterTrabsactions.filterAccountsAll ? " " : "and t.account_id in (" + filterTrabsactions.getAccountsListSql() + ") ") + (filterTrabsactions.filterCurrenciesAll ? " " : "and t.currency in (" + filterTrabsactions.getCurrencysListSql() + ") ") +  
						" GROUP BY strftime('%Y-%m-%d', t.date) " + 
		 
						" UNION ALL SELECT t._id, t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id, 's' as typefield  " +
						" FROM " + "transactiontab" + " t LEFT JOIN  " + "account" + " a ON t.account_id=a._id  LEFT JOIN  " + "grouptab" + " g ON t.group_id=g._id  WHERE t.dtype=? and group_id in (" + groupIds + ") " +  
						" and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%') and t.date >= ? and t.date <= ? " + (filterTrabsactions.filterAccountsAll ? " " : "and t.account_id in (" + filterTrabsactions.getAccountsListSql() + ") ") + (filterTrabsactions.filterCurrenciesAll ? " " : "and t.currency in (" + filterTrabsactions.getCurrencysListSql() + ") ") + 
						" ORDER BY t.date DESC, t._id DESC, typefield ASC",
				new String[] { "Costs", searchText.toUpperCase(), searchText.toUpperCase(), searchText.toUpperCase(), searchText, searchText, endText, startText, "Costs", searchText.toUpperCase(), searchText.toUpperCase(), searchText.toUpperCase(), searchText, searchText, endText, startText });
	}

	/**
	 * Search over the filter, with the same money_for_all and budget_for_all exclusions as the
	 * matching selectAllList. This version matches the group path, not the account name.
	 */
	public Cursor selectAllListSearch(String searchText, FilterTransactions filterTrabsactions, long money_for_all, long budget_for_all) {
		 
				if(searchText == null)
					searchText = "";
				
				String startText = filterTrabsactions.getDateStartTextSql();
				String endText = filterTrabsactions.getDateEndTextSql();
		
		return db
				.rawQuery(
						"SELECT max(t._id) as _id, '' as name, 'RUR' as currency, 0 as sum, MAX(t.date) as date, '' as account, '' as [group], '' as group_name, 0 as transfer_id, 0 as external_id, 'd' as typefield  " +
						" FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id  WHERE t.dtype=? " +  
						" and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR g.u_path LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%') and t.date >= ? and t.date <= ? " + (filterTrabsactions.filterAccountsAll ? " " : "and t.account_id in (" + filterTrabsactions.getAccountsListSql() + ") ") + (filterTrabsactions.filterGroupsCostsAll ? " " : "and t.group_id in (" + filterTrabsactions.getGroupsListSqlCosts() + ") ") + (filterTrabsactions.filterCurrenciesAll ? " " : "and t.currency in (" + filterTrabsactions.getCurrencysListSql() + ") ") +  
						(money_for_all > 0 ? " and ( t.budgetcosts_id is null or t.budgetcosts_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) " : " ") +
						(budget_for_all > 0 ? " and ( t.unplannedbudget_id is null or t.unplannedbudget_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) " : " ") +
						" GROUP BY strftime('%Y-%m-%d', t.date)  " + 
		 
						" UNION ALL SELECT t._id, t.name as name, t.currency as currency, t.sum as sum, t.date as date, a.name as account, g.path as [group], g.name as group_name, t.transfer_id, t.external_id, 's' as typefield  " +
						" FROM " + "transactiontab" + " t LEFT JOIN  " + "account" + " a ON t.account_id=a._id  LEFT JOIN  " + "grouptab" + " g ON t.group_id=g._id  WHERE t.dtype=? " +  
						" and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR g.u_path LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%') and t.date >= ? and t.date <= ? " + (filterTrabsactions.filterAccountsAll ? " " : "and t.account_id in (" + filterTrabsactions.getAccountsListSql() + ") ") + (filterTrabsactions.filterGroupsCostsAll ? " " : "and t.group_id in (" + filterTrabsactions.getGroupsListSqlCosts() + ") ") + (filterTrabsactions.filterCurrenciesAll ? " " : "and t.currency in (" + filterTrabsactions.getCurrencysListSql() + ") ") + 
						(money_for_all > 0 ? " and ( t.budgetcosts_id is null or t.budgetcosts_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) " : " ") +
						(budget_for_all > 0 ? " and ( t.unplannedbudget_id is null or t.unplannedbudget_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) " : " ") + 
						" ORDER BY t.date DESC, t._id DESC, typefield ASC",
				new String[] { "Costs", searchText.toUpperCase(), searchText.toUpperCase(), searchText.toUpperCase(), searchText, searchText, endText, startText, "Costs", searchText.toUpperCase(), searchText.toUpperCase(), searchText.toUpperCase(), searchText, searchText, endText, startText });
	}
	
	
	/**
	 * Cost rows whose external_id was never set.
	 */
	public Cursor selectAllNullExternal() {
		 
		
		return db
				.query("transactiontab", null, "dtype=? and external_id is null", new String[] { "Costs" }, null, null, null);
	}

	
	/**
	 * Totals per account and currency within one group. The account name comes from a correlated
	 * subquery. For example, costs of 10 and 5 in USD and 3 in EUR on the same account give two
	 * rows: 15 USD and 3 EUR.
	 */
	public Cursor selectAllSum(long groupId) {
  
		return db.rawQuery(
				"SELECT SUM(t.sum) as sum, t.currency as currency, (SELECT name FROM account WHERE _id=t.account_id) as account FROM transactiontab t WHERE t.dtype=? and t.group_id=? GROUP BY t.account_id, t.currency",
				new String[] { "Costs", String.valueOf(groupId)
						});

	}
	/**
	 * Totals per account and currency for a spliced list of group ids, limited by the filter's
	 * dates, accounts and currencies. Transfer rows are not excluded here.
	 */
	public Cursor selectAllSum(String groupIds, FilterTransactions filterTrabsactions) {
		  
						
		String startText = filterTrabsactions.getDateStartTextSql();
		String endText = filterTrabsactions.getDateEndTextSql();
		return db.rawQuery(
				"SELECT SUM(t.sum) as sum, t.currency as currency, (SELECT name FROM account WHERE _id=t.account_id) as account FROM transactiontab t WHERE t.dtype=? and group_id in (" + groupIds + ")  and t.date >= ? and t.date <= ? " + (filterTrabsactions.filterAccountsAll ? " " : "and t.account_id in (" + filterTrabsactions.getAccountsListSql() + ") ") + (filterTrabsactions.filterCurrenciesAll ? " " : "and t.currency in (" + filterTrabsactions.getCurrencysListSql() + ") ") + 
				"GROUP BY t.account_id, t.currency",
				new String[] { "Costs", endText, startText
						});

	}	
	/**
	 * Delegates with isWithSentCosts false, so rows linked to a transfer are left out of the
	 * totals.
	 */
	public Cursor selectAllSum(FilterTransactions filterTrabsactions) {
		 
		 
		return selectAllSum(filterTrabsactions, false);
	}
	
	/**
	 * When isWithSentCosts is false, only rows whose transfer_id is NULL, '' or negative are kept.
	 * For example, a row with transfer_id 5 is left out, and one with -1 is counted. The group IN
	 * clause is added only when the filter does not cover all cost groups.
	 */
	public Cursor selectAllSum(FilterTransactions filterTrabsactions, boolean isWithSentCosts) {
		 
						
		String startText = filterTrabsactions.getDateStartTextSql();
		String endText = filterTrabsactions.getDateEndTextSql();
		return db.rawQuery(
				"SELECT SUM(t.sum) as sum, t.currency as currency, (SELECT name FROM account WHERE _id=t.account_id) as account FROM transactiontab t WHERE t.dtype=? " + (!isWithSentCosts ? " and (t.transfer_id is null OR t.transfer_id='' OR t.transfer_id<0) " : "") + " and t.date >= ? and t.date <= ? " + (filterTrabsactions.filterAccountsAll ? " " : "and t.account_id in (" + filterTrabsactions.getAccountsListSql() + ") ") + (filterTrabsactions.filterGroupsCostsAll ? " " : "and t.group_id in (" + filterTrabsactions.getGroupsListSqlCosts() + ") ") + (filterTrabsactions.filterCurrenciesAll ? " " : "and t.currency in (" + filterTrabsactions.getCurrencysListSql() + ") ") + 
				"GROUP BY t.account_id, t.currency",
				new String[] { "Costs", endText, startText
						});

	}	
	/**
	 * Per-account, per-currency totals of the search hits within one group. The search matches the
	 * account name, not the group path.
	 */
	public Cursor selectAllSumSearch(String searchText, long groupId) {
		 
				if(searchText == null)
					searchText = "";
				
		return db
				.rawQuery(
						"SELECT SUM(t.sum) as sum, t.currency as currency, (SELECT name FROM account WHERE _id=t.account_id) as account FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  WHERE t.dtype=? and t.group_id=? and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%') GROUP BY t.account_id, t.currency",
						new String[] { "Costs", String.valueOf(groupId), searchText.toUpperCase(), searchText.toUpperCase(), searchText.toUpperCase(), searchText, searchText });
	}

	
	/**
	 * The date bounds are read from the filter inside the argument array, in the same order as the
	 * other filtered queries.
	 */
	public Cursor selectAllSumSearch(String searchText, String groupIds, FilterTransactions filterTrabsactions) {
		 
				if(searchText == null)
					searchText = "";
				
		return db
				.rawQuery(
						"SELECT SUM(t.sum) as sum, t.currency as currency, (SELECT name FROM account WHERE _id=t.account_id) as account FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  WHERE t.dtype=? and group_id in (" + groupIds + ") and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%')  and t.date >= ? and t.date <= ? " + (filterTrabsactions.filterAccountsAll ? " " : "and t.account_id in (" + filterTrabsactions.getAccountsListSql() + ") ") + (filterTrabsactions.filterCurrenciesAll ? " " : "and t.currency in (" + filterTrabsactions.getCurrencysListSql() + ") ") + " GROUP BY t.account_id, t.currency",
						new String[] { "Costs", searchText.toUpperCase(), searchText.toUpperCase(), searchText.toUpperCase(), searchText, searchText, filterTrabsactions.getDateEndTextSql(), filterTrabsactions.getDateStartTextSql() });
	}

	/**
	 * The only sum search that matches both the group path and the account name. That is why four
	 * uppercased arguments come before the two raw ones. Transfer rows are always left out, just
	 * as in selectAllSum with isWithSentCosts false.
	 */
	public Cursor selectAllSumSearch(String searchText, FilterTransactions filterTrabsactions) {
		 
		if(searchText == null)
			searchText = "";
		
		String startText = filterTrabsactions.getDateStartTextSql();
		String endText = filterTrabsactions.getDateEndTextSql();
		
		return db
				.rawQuery(
						"SELECT SUM(t.sum) as sum, t.currency as currency, (SELECT name FROM account WHERE _id=t.account_id) as account FROM transactiontab t LEFT JOIN  account a ON t.account_id=a._id  LEFT JOIN  grouptab g ON t.group_id=g._id  WHERE (t.transfer_id is null OR t.transfer_id='' OR t.transfer_id<0) and t.dtype=? and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR g.u_path LIKE '%'||?||'%' OR a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%')  and t.date >= ? and t.date <= ? " + (filterTrabsactions.filterAccountsAll ? " " : "and t.account_id in (" + filterTrabsactions.getAccountsListSql() + ") ") + (filterTrabsactions.filterGroupsCostsAll ? " " : "and t.group_id in (" + filterTrabsactions.getGroupsListSqlCosts() + ") ") + (filterTrabsactions.filterCurrenciesAll ? " " : "and t.currency in (" + filterTrabsactions.getCurrencysListSql() + ") ") + " GROUP BY t.account_id, t.currency",
						new String[] { "Costs", searchText.toUpperCase(), searchText.toUpperCase(), searchText.toUpperCase(), searchText.toUpperCase(), searchText, searchText, endText, startText });
	}
	
	/**
	 * Up to five distinct descriptions containing the text, most frequent first. The limit comes
	 * from GROUP BY description, the count ordering and the "5" row limit.
	 */
	public Cursor selectDescription(String searchText) {
		 
				if(searchText == null)
					searchText = "";
		
		return db.query("transactiontab", null,
				"dtype=? and u_description LIKE '%'||?||'%'", new String[] { "Costs", searchText.toUpperCase()}, "description", null, "count(description) DESC", "5");

	}
	/**
	 * Returns a cursor already on the first row with this external_id, or null after closing it
	 * when none exists. There is no dtype filter, and the caller must close a returned cursor.
	 */
	public Cursor selectExternal(long id) {
		 
		Cursor c = db
				.query("transactiontab", null, "external_id=?", new String[] { String.valueOf(id)
						}, null, null, null);
		if (c.moveToNext())
			return c;
		c.close();
		return null;
	}

	
	/**
	 * Up to five distinct names containing the text, ordered by how often each name occurs.
	 */
	public Cursor selectName(String searchText) {
		 
				if(searchText == null)
					searchText = "";
		
		return db.query("transactiontab", null,
				"dtype=? and u_name LIKE '%'||?||'%'", new String[] { "Costs", searchText.toUpperCase()}, "name", null, "count(name) DESC", "5");

	}
	 
	/**
	 * Every cost row. dtype is written literally into the SQL here instead of being bound.
	 */
	public Cursor selectNoSynch() {
		 
		
		return db.query("transactiontab", null, "dtype='Costs'", null, null, null, null);
	}
	
	/**
	 * Returns a cursor already on the row with this _id, so callers read columns without moving it
	 * first. Returns null, after closing the cursor, when the _id does not exist. Callers close
	 * any cursor returned.
	 */
	public Cursor selectOneField(long id) {
		 
		Cursor c = db.query("transactiontab", null, "_id=?", new String[] { String.valueOf(id)
				}, null, null, null);
		if (c.moveToNext()) {
			return c;
		}
		else
		{
			c.close();
			return null;
		}
	}
	 
	/**
	 * Totals per currency for one calendar day. An unparsable dateText yields no rows, as in
	 * selectAllList(String).
	 */
	public Cursor selectSumOnCurrencyDate(String dateText) {
		 
		
		return db
				.rawQuery(
						"SELECT MAX(t._id), t.currency as currency, SUM(t.sum) as [sum]  FROM transactiontab t WHERE t.dtype=? and strftime('%Y-%m-%d', t.date)=strftime('%Y-%m-%d', datetime(?)) GROUP BY t.currency",
						new String[] { "Costs", dateText });
	}

	/**
	 * Cost rows that have an external_id and a datecreate at or after the given time. Inserts and
	 * the full edit overloads set datecreate to the current time, so these rows were added or
	 * fully edited since then. The string comparison is valid only because both sides use the same
	 * fixed-width format.
	 */
	public Cursor selectToUpdate(Date datecreate) {
		 
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		return db.query("transactiontab", null, "datecreate>=? and dtype=? and external_id is not null", new String[] {
				String.valueOf(simpleDate.format(datecreate)), "Costs" }, null, null, null);
	}
	
	/**
	 * Same test for the single row with this _id. Returns a cursor already on the row, or null
	 * after closing it when the row does not qualify.
	 */
	public Cursor selectToUpdate(Date datecreate, long id) {
		 
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Cursor c = db.query("transactiontab", null, "datecreate>=? and dtype=? and external_id is not null and _id=?", new String[] {
				String.valueOf(simpleDate.format(datecreate)), "Costs", String.valueOf(id) }, null, null, null);
		if (c.moveToNext())
			return c;
		c.close();
		return null;
	}

}
