/*
 * Reads and writes rows of templatetab and turns a stored template into a real cost, income or
 * transfer. The add overloads chain down to one insert. The shortest overload derives a sort
 * value, and the middle one passes external_id 0, which leaves that column out.
 * createTemplateCopyTransaction copies an existing transaction or transfer into a template through
 * add. createTransaction reads a template through selectOne, creates the record through Costs,
 * Income or Account, queues it in SynchDb, and may start SyncService4 and refresh the widgets.
 * insertOrUpdateTemplate merges synced maps in one database transaction, resolving public ids to
 * local ids with subqueries.
 */
package org.zalbezo.android.template;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.income.Income;
import org.zalbezo.android.sync.ParseJsonV4;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;
import org.zalbezo.android.widget.Widget1x2;
import org.zalbezo.android.widget.Widget2x1;

public class Template {
	private static final String TAG = "Template";
	private SQLiteDatabase db;
	private Context context;

	/**
	 * The handle is taken from the application object, so the context's application must be App.
	 */
	public Template(Context context) {
		this.db = ((App) context.getApplicationContext()).getDb();
		this.context = context;
	}

	/**
	 * Uses the caller's handle, so this object shares any transaction already open on it.
	 */
	public Template(Context context, SQLiteDatabase db) {
		this.db = db;
		this.context = context;
	}
	
	/**
	 * Turns null into an empty string and returns any other value unchanged.
	 */
	private Object notNull(Object str){
		if(str == null) return "";
		return str;
	}
	/**
	 * This overload is picked when the argument is statically a String, so its result can be
	 * upper-cased directly.
	 */
	private String notNull(String str){
		if(str == null) return "";
		return str;
	}

	/**
	 * A positive accountId marks an income or cost template and keeps the caller's dtype and
	 * stype. Any other value stores a Transfer with stype 0 and the to and from account ids. The
	 * external_id and group_id columns are written only when positive, and publicid only when it
	 * is not blank. Returns the row id from insert, which is -1 if the insert fails.
	 */
	public long add(String nameTemplate, String name, String description,
			long accountId, long toAccountId, long fromAccountId,
			String currency, String sum, long groupId, String dtype, int stype,
			int sort, long external_id, String publicId) {
		
		ContentValues values = new ContentValues();
		values.put("name_template", nameTemplate);
		values.put("name", name);
		values.put("description", description);
		// Upper-cased copies of name and description are stored beside the originals, and a null
		// value becomes an empty string.
		values.put("u_name", name!=null?name.toUpperCase():"");
		values.put("u_description", description!=null?description.toUpperCase():"");
		values.put("currency", currency);
		values.put("sum", sum);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// datecreate is set from the device clock in the default time zone.
		values.put("datecreate", sdf.format(new Date(System.currentTimeMillis())));

		if (accountId > 0) {
			values.put("dtype", dtype);
			values.put("stype", stype);
			Log.d(TAG, "add Template, stype = " + stype);
			values.put("account_id", String.valueOf(accountId));
		} else {
			// transfer
			values.put("dtype", "Transfer");
			values.put("stype", 0);
			Log.d(TAG, "add Template, stype = " + 0);
			values.put("to_account_id", String.valueOf(toAccountId));
			values.put("from_account_id", String.valueOf(fromAccountId));
		}
		values.put("sort", sort);

		if (external_id > 0) {
			values.put("external_id", external_id);
		}

		if(groupId>0) {
			values.put("group_id", String.valueOf(groupId));
		}

		if (publicId != null && !publicId.trim().equals(""))
			values.put("publicid", publicId);

		long rowId = db.insert("templatetab", null, values);

		Log.d(TAG, "add Template, publicId = " + publicId + "; name = " + name + "; sum = " + sum + "; res= " + rowId);

		return rowId;
	}

	public long add(String nameTemplate, String name, String description,
			long accountId, long toAccountId, long fromAccountId,
			String currency, String sum, long groupId, String dtype, int stype,
			int sort, String publicId) {
		// Passing external_id 0 means the full overload leaves the external_id column unset.
		return add(nameTemplate, name, description, accountId, toAccountId, fromAccountId, currency, sum, groupId, dtype, stype, sort, 0, publicId);
	}

	public long add(String nameTemplate, String name, String description,
			long accountId, long toAccountId, long fromAccountId,
			String currency, String sum, long groupId, String dtype,
			int stype, String publicId) {
		// The new sort value is the current template count plus one. For example, 4 rows give 5,
		// which lists the new template first under selectAll's sort DESC as long as existing sort
		// values do not exceed the row count. A null cursor leaves sort at 0.
		Cursor c = selectAll();
		int sort = 0;
		if (c != null) {
			sort = c.getCount() + 1;
			c.close();
		}
		return add(nameTemplate, name, description, accountId,
				toAccountId, fromAccountId, currency, sum, groupId,
				dtype, stype, sort, publicId);

	}

	/**
	 * Does nothing; the database handle stays open for its owner.
	 */
	public void close() {
	}
	
	/**
	 * "Costs" and "Income" read transactiontab, and any other value reads the transfer table. For
	 * "Transfer", accountId is passed as -1 so that add takes the transfer branch, and group -1 is
	 * left out. Returns the new template id, or -1 when no source row exists.
	 */
	public long createTemplateCopyTransaction(String nameTemplate, long id, String oprChar, String publicId) {
		Cursor c = null;
		if(oprChar.equals("Costs") || oprChar.equals("Income")){
			c = db.query("transactiontab", null, "_id=?",
					 new String[] {String.valueOf(id)}, null, null, null);
		} else {
			// transfer
			c = db.query("transfer", null, "_id=?",
					new String[] {String.valueOf(id)}, null, null, null);
		}
		// moveToNext positions the cursor on the first and only row matched by _id.
		if (c != null && c.moveToNext()) {
			long res = add(nameTemplate,
						c.getString(c.getColumnIndex("name")),
						c.getString(c.getColumnIndex("description")),
						oprChar.equals("Transfer")?-1:c.getLong(c.getColumnIndex("account_id")),
						oprChar.equals("Transfer") ? c.getLong(c.getColumnIndex("to_account_id")) : -1,
						oprChar.equals("Transfer") ? c.getLong(c.getColumnIndex("from_account_id")): -1,
						c.getString(c.getColumnIndex("currency")),
						c.getString(c.getColumnIndex("sum")),
						oprChar.equals("Transfer")?-1:c.getLong(c.getColumnIndex("group_id")),
						oprChar.equals("Transfer")?"":c.getString(c.getColumnIndex("dtype")),
						oprChar.equals("Transfer")?0:c.getInt(c.getColumnIndex("stype")),
						publicId);
			c.close();
			return res;
		} else {
			if (c != null) c.close();
			return -1;
		}
	}

	/**
	 * 
	 * @param id - template id
	 * @return id - transaction id
	 */
	public long createTransaction(long id) {
		// selectOne returns a cursor already on the row, or null for an unknown id, in which case
		// -1 is returned. Every column is read before the cursor is closed. A dtype matching none
		// of the three kinds, compared without case, leaves resId at -1.
		Cursor c = selectOne(id);
		long resId = -1;
		if (c != null) {
			String dtype = c.getString(c.getColumnIndex("dtype"));
			String name = c.getString(c.getColumnIndex("name"));
			String description = c.getString(c.getColumnIndex("description"));

			Long accountId = c.getLong(c.getColumnIndex("account_id"));

			Long toAccountId = c.getLong(c.getColumnIndex("to_account_id"));

			Long fromAccountId = c.getLong(c.getColumnIndex("from_account_id"));

			String currencyStr = c.getString(c.getColumnIndex("currency"));
			String sumStr = c.getString(c.getColumnIndex("sum"));
			Long groupId = c.getLong(c.getColumnIndex("group_id"));
			c.close();

			// A sum that cannot be parsed becomes 0, so the record is still created with a zero
			// amount.
			BigDecimal sum = new BigDecimal(0);
			Currency currency = Currency.valueOf(currencyStr);
			try {
				sum = new BigDecimal(sumStr);
			} catch (Exception e) {
				sum = new BigDecimal(0);
			}
			boolean saveAsTransaction = false;
			SynchDb sdb = new SynchDb(context, db);
			if(dtype.equalsIgnoreCase("Costs")) {
				Costs costs = new Costs(context, db);
				// Each created record gets a new upper-cased random UUID as its public id. The
				// same id is passed to the dispatcher so that the sync side can match the record.
				String publicId = UUID.randomUUID().toString().toUpperCase();
				resId = costs.add(name, description, accountId.longValue(), currency, sum, new Date(System.currentTimeMillis()), groupId.longValue(), publicId);
				// saveAsTransaction is true only when the dispatcher reports a positive result for
				// the queued entry.
				saveAsTransaction = sdb.addToDispatcherPublic("ADD_COSTS", "transactiontab", resId, publicId) > 0;
				Log.i(TAG, "addCosts, random publicId = " + publicId);
			} else if(dtype.equalsIgnoreCase("Income")){
				Income income = new Income(context, db);
				String publicId = UUID.randomUUID().toString().toUpperCase();
				resId = income.add(name, description, accountId.longValue(), currency, sum, new Date(System.currentTimeMillis()), groupId.longValue(), publicId);
				saveAsTransaction = sdb.addToDispatcherPublic("ADD_INCOME", "transactiontab", resId, publicId) > 0;
			} else if(dtype.equalsIgnoreCase("Transfer")){
				// transfer
				Account acc = new Account(context, db);
				String publicId = UUID.randomUUID().toString().toUpperCase();
				resId = acc.addTransfer(name, description,
						fromAccountId.longValue(), toAccountId.longValue(),
						currency, sum, new Date(System.currentTimeMillis()), publicId);
				saveAsTransaction = sdb.addToDispatcherPublic("ADD_TRANSFER", "transfer", resId, publicId) > 0;
			}

			// The widgets are refreshed only when a record was created. SyncService4 starts only
			// if the dispatcher entry was saved and the pr_is_sync preference is true.
			if (resId > 0) {
				if (saveAsTransaction) {
					boolean isSync = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pr_is_sync), false);
					if (isSync) {
						Log.i(TAG, "starting SyncService");
						context.startService(new Intent(context, SyncService4.class));
					}
				}
				Widget1x2.updateTheWidget();
				Widget2x1.updateTheWidget();
			}
		}
		return resId;
	}

	public int delete(long id) {
		// Returns the number of rows removed, which is 0 for an unknown id.
		return db.delete("templatetab", "_id=?", new String[] { String.valueOf(id) });
	}

	public int deleteExternal(long id) {
		// Can remove several rows if more than one template shares the external id.
		return db.delete("templatetab", "external_id=?", new String[] { String.valueOf(id) });
	}

	public int deletePublicId(String publicId) {
		// The id is upper-cased to match the form insertOrUpdateTemplate stores. A null publicId
		// throws a NullPointerException here.
		return db.delete("templatetab", "publicid=?", new String[] { publicId.toUpperCase() });
	}

	public int edit(long id, String nameTemplate, String name,
			String description, long accountId, long toAccountId,
			long fromAccountId, String currency, String sum,
			long groupId, String dtype, int stype) {
		
		// This overload always resets sort to 0.
		return edit(id, nameTemplate, name, description, accountId, toAccountId, fromAccountId, currency, sum, groupId, dtype, stype, 0);
	}

	/**
	 * Mirrors add but sets the other kind's id columns to -1, so a template switched between
	 * account and transfer keeps no earlier ids. group_id is written even when it is not positive,
	 * and datecreate is overwritten with the current time. Returns the number of rows updated.
	 */
	public int edit(long id, String nameTemplate, String name,
			String description, long accountId, long toAccountId,
			long fromAccountId, String currency, String sum,
			long groupId, String dtype, int stype, int sort) {

		ContentValues values = new ContentValues();
		values.put("name_template", nameTemplate);
		values.put("name", name);
		values.put("description", description);
		values.put("u_name", name!=null?name.toUpperCase():"");
		values.put("u_description", description!=null?description.toUpperCase():"");
		values.put("currency", currency);
		values.put("sum", sum);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		values.put("datecreate", sdf.format(new Date(System.currentTimeMillis())));

		if(accountId>0) {
			values.put("dtype", dtype);
            values.put("stype", stype);
            Log.d(TAG, "edit Template, stype = " + stype);
            values.put("account_id", String.valueOf(accountId));
            values.put("to_account_id", -1);
            values.put("from_account_id", -1);
		} else {
            // transfer
            values.put("dtype", "Transfer");
            values.put("stype", 0);
            Log.d(TAG, "edit Template, stype = " + 0);
            values.put("account_id", -1);
            values.put("to_account_id", String.valueOf(toAccountId));
            values.put("from_account_id", String.valueOf(fromAccountId));
		}
		values.put("sort", sort);
		values.put("group_id", String.valueOf(groupId));

		int res =  db.update("templatetab", values, "_id=?", new String[] { String.valueOf(id) });

		Log.d(TAG, "edit Template,; name = "  + name + "; sum = " + sum + "; res = " + res);

		return res;
	}

	/**
	 * Returns the same handle this object writes through.
	 */
	public SQLiteDatabase getSQLiteDatabase(){
		return db;
	}

	/**
	 * Splits the list into blocks of blockSize items, each sent as one multi-row INSERT OR
	 * REPLACE, all inside a single transaction. blockSize must be positive because counter
	 * advances by it. The result is the index of the last item with a pid rather than a tally. For
	 * example, three accepted items return 2, a null or empty list returns 0, and any exception
	 * returns -1 after everything is rolled back.
	 */
	public int insertOrUpdateTemplate(List<Map<String, String>> list, ParseJsonV4 parseJson, int blockSize) {
		int counter = 0;
		int count = 0;
		if(list == null || (list != null && list.size() == 0)) return count;
		
		try {
			db.beginTransaction();
			int lengh = list.size();
			
			while(counter<lengh) {
				StringBuffer sql = new StringBuffer("insert or replace into templatetab (_id, dtype, stype, name_template, name, description, u_name, u_description, currency, sum, date, datecreate, group_id, account_id, to_account_id, from_account_id, transfer_id, budgetcosts_id, budgetincome_id, unplannedbudget_id, sort, version, publicid, external_id) values ");
				String cm = "";
				LinkedList<Object> vals = new LinkedList<Object>();
				// The loop stops at the block end or the list end, whichever comes first. For
				// example, 5 items with blockSize 2 give blocks 0-1, 2-3 and 4.
				for(int i =counter; i<counter+blockSize && i < list.size(); i++){
					Map<String, String> item = list.get(i);
					
					// Items without a pid are skipped and add no tuple to the statement.
					if(item.get("pid") != null) {
						// _id is looked up by publicid, so an existing template is replaced under
						// its own id. datecreate and transfer_id are carried over from that row,
						// with datecreate falling back to CURRENT_TIMESTAMP. Referenced ids
						// resolve from other tables by publicid and become NULL when unknown. The
						// 24 placeholders bind the vals entries by position, so any change must
						// keep both lists in the same order.
						sql.append(cm).append("((select _id from templatetab where publicid = ?), ?, ?, COALESCE(?, ''), COALESCE(?, ''), ?, ?, ?, ?, ?, ?, COALESCE((select datecreate from templatetab where publicid = ?), CURRENT_TIMESTAMP), (select _id from grouptab where publicid = ?), (select _id from account where publicid = ?), (select _id from account where publicid = ?), (select _id from account where publicid = ?), (select transfer_id from templatetab where publicid = ?), (select _id from budgetcosts where publicid = ?), (select _id from budgetincome where publicid = ?), (select _id from budget where publicid = ?), ?, ?, ?, ? )");
						// Missing or malformed numbers fall back to defaults: stp, v and sort
						// become 0, eid becomes -1, and s becomes 0.
						int stp = 0;
						try {
							stp = Integer.parseInt(item.get("stp"));
						} catch (Exception e) {}
						int version = 0;
						try {
							version = Integer.parseInt(item.get("v"));
						} catch (Exception e) {}
						Long externalId = -1l;
						try {
							externalId = Long.parseLong(item.get("eid"));
						} catch (Exception e) {}
						BigDecimal sum = new BigDecimal("0");
						try {
							sum = new BigDecimal(item.get("s"));
						} catch (Exception e) {}
						int sort = 0;
						try {
							sort = Integer.parseInt(item.get("sort"));
						} catch (Exception e) {}

						// publicid
						vals.add(item.get("pid").toUpperCase());
						// dtype
						vals.add(item.get("dtp"));
						// stype
						vals.add(stp);
						// name_template
						vals.add(notNull((String)item.get("nt")));
						// name
						vals.add(notNull((String)item.get("n")));
						// description
						vals.add(notNull(item.get("d")));
						// u_name
						vals.add(notNull(item.get("n")).toUpperCase());
						// u_description
						vals.add(notNull(item.get("d")).toUpperCase());
						// currency
						vals.add(item.get("c"));
						// sum
						vals.add(sum.toString());
						// date
						vals.add(item.get("dt"));
						// datecreate
						vals.add(item.get("pid").toUpperCase());
						// grouptab
						vals.add(notNull(item.get("g_pid")).toUpperCase());
						// account_id
						vals.add(notNull(item.get("a_p_id")).toUpperCase());
						// to_account_id
						vals.add(notNull(item.get("t_a_pid")).toUpperCase());
						// from_account_id
						vals.add(notNull(item.get("f_a_pid")).toUpperCase());
						// transfer_id
						vals.add(notNull(item.get("pid")).toUpperCase());
						// budgetcosts_id
						vals.add(notNull(item.get("bc_p_id")).toUpperCase());
						// budgetincome_id
						vals.add(notNull(item.get("bi_p_id")).toUpperCase());
						// unplannedbudget_id
						vals.add(notNull(item.get("ub_p_id")).toUpperCase());
						// sort
						vals.add(sort);
						// version
						vals.add(version);
						// publicid
						vals.add(item.get("pid").toUpperCase());
						// external_id
						vals.add(externalId);

						// Tuples after the first in the block are joined with a comma.
						cm = ", ";
						// Progress is reported once for each accepted item.
						parseJson.sendProcent();
						count = i;
					}
				}		

				// A block with no accepted item is skipped, since its statement would end at
				// "values " with no tuples.
				if (!vals.isEmpty()) db.execSQL(sql.toString(), vals.toArray());
				counter += blockSize;
			}
			
			// This line is reached only after every block runs. The finally block then commits, or
			// rolls back if an exception skipped this line.
			db.setTransactionSuccessful();
		} catch(Exception e){
			count = -1;
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			Log.e("-=zalbezo=-",  "ERROR insertOrUpdateTemplate :" + errors.toString());
		} finally {
			db.endTransaction();
		}
		return count;
	}

	public Cursor selectAll() {
		// Returns every template, highest sort first; the caller must close the cursor.
		Cursor c = db.query("templatetab", null, null, null, null, null, "sort DESC");
		return c;
	}

	/**
	 * idList is pasted into the SQL as a comma list, so "3,7" becomes WHERE t._id in (3,7), and
	 * null selects every template. Several column names repeat across the joined tables, so
	 * columns should be read by position. For example, 0 is the template _id, 8 is the account
	 * _id, 22 is dtype and 25 is the template publicid. The left joins give nulls where a
	 * reference is missing.
	 */
	public Cursor selectExportListTemplate(String idList){
		String condition = "";
		String liste = idList;
		String output;

		if(liste != null)
			condition=" WHERE t._id in (" + liste + ") ";

		output="select " +
				"   t._id, " +
				"   t.name_template, " +
				"   t.name, " +
				"   t.description, " +
				"   t.currency, " +
				"   t.sum, " +
				"   t.external_id, " +
				"   t.version, " +
				"   a._id, " +
				"   a.external_id, " +
				"   ato._id, " +
				"   ato.external_id, " +
				"   afrom._id, " +
				"   afrom.external_id, " +
				"   b._id, " +
				"   b.external_id, " +
				"   bs._id, " +
				"   bs.external_id, " +
				"   bi._id, " +
				"   bi.external_id, " +
				"   g._id, " +
				"   g.external_id, " +
				"   t.dtype, " +
				"   t.stype, " +
				"   t.sort, " +
				"   t.publicid, " +
				"   a.publicid, " +
				"   ato.publicid, " +
				"   afrom.publicid, " +
				"   b.publicid, " +
				"   bs.publicid, " +
				"   bi.publicid, " +
				"   g.publicid " +
				" from templatetab t " +
				" LEFT OUTER JOIN " +
				" account a ON t.account_id=a._id " +
				" LEFT OUTER JOIN " +
				" account ato ON t.to_account_id=ato._id " +
				" LEFT OUTER JOIN " +
				" account afrom ON t.from_account_id=afrom._id " +
				" LEFT OUTER JOIN " +
				" budget b ON t.unplannedbudget_id=b._id " +
				" LEFT OUTER JOIN " +
				" budgetcosts bs ON t.budgetcosts_id=bs._id " +
				" LEFT OUTER JOIN " +
				" budgetincome bi ON t.budgetincome_id=bi._id " +
				" LEFT OUTER JOIN " +
				" grouptab g ON t.group_id=g._id " +
				" " + condition;
		Cursor c = db.rawQuery(output, new String[] {});
		return c;
	}
	
	public Cursor selectExternal(long external_id) {
		// Returns a cursor already on the first match, or null after closing it when nothing
		// matches. Calling moveToNext again before reading would skip that row, and the caller
		// must close the cursor.
		Cursor c = db.query("templatetab", null, "external_id=?",
				 new String[] {String.valueOf(external_id)}, null, null, null);
		if (c.moveToNext()) {
			return c;
		} else {
			c.close();
			return null;
		}
	}

	public Cursor selectOne(long id) {
		// Follows the same contract as selectExternal: the cursor is on the row or null is
		// returned, and the caller closes it.
		Cursor c = db.query("templatetab", null, "_id=?",
				 new String[] {String.valueOf(id)}, null, null, null);
		if (c.moveToNext()) {
			return c;
		} else {
			c.close();
			return null;
		}
	}

	/**
	 * sql must hold the WHEN branches of a CASE, for example "when _id=3 then 1 when _id=5 then
	 * 2". There is no WHERE, so every row is updated, and rows matching no branch get a NULL sort.
	 */
	public void updateSort(String sql) {
		db.execSQL("update templatetab set sort = (case " + sql + " end)");
	}
}
