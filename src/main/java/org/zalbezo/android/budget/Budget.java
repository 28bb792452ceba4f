/*
 * Stores and changes budgets and their planned cost and income lines in SQLite, and links them to
 * transactions. Each write is a single insert, update or delete against the shared database.
 * Deletes and copies that the user starts also queue a dispatcher entry keyed by the row's public
 * id. When anything was queued and the sync preference is on, they start SyncService4. Batch
 * imports from ParseJsonV4 upsert rows by public id inside one transaction. The export, search,
 * summary and lookup queries hand back cursors that the caller must close.
 */
package org.zalbezo.android.budget;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.sync.ParseJsonV4;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;

/**
 * Data access for the budget, budgetcosts and budgetincome tables. It holds no state of its own
 * beyond the database and context handles, so several instances can work on the same tables side
 * by side.
 */
public class Budget {

	/**
	 * Handle that every query and write in this class goes through. It is passed on to SynchDb in
	 * the delete methods, so their queue entries land in the same database.
	 */
	private SQLiteDatabase db;
	/**
	 * Used to build SynchDb instances, read the sync preference and start SyncService4.
	 */
	private Context context;

	/**
	 * Takes the database from the App application object, so the context's application must be an
	 * App instance or the cast fails.
	 */
	public Budget(Context context) {
		db = ((App) context.getApplicationContext()).getDb();
		this.context = context;
	}

	/**
	 * Uses the given database instead of the App one, so every read and write of this instance,
	 * and the dispatcher entries queued by the delete methods, go to that handle.
	 */
	public Budget(Context context, SQLiteDatabase db) {
		this.db = db;
		this.context = context;
	}

	/**
	 * Inserts an open budget with sort 0 and returns the new row id, or -1 if the insert fails.
	 */
	public long add(String name, String description, long external_id,
			long version, String pid) {

		return add(name, description, external_id, version, false, 0, pid);
	}

	/**
	 * Full budget insert. Only values that are present get a column, so null text, an id or
	 * version of 0 or less, and a blank pid leave those columns to the table defaults. Returns the
	 * row id from SQLiteDatabase.insert, which is -1 on failure.
	 */
	public long add(String name, String description, long external_id,
			long version, boolean isclose, Integer sort, String pid) {

		ContentValues content = new ContentValues();

		if (name != null)
			content.put("name", name);

		if (description != null)
			content.put("description", description);

		// The upper-case copies back the case-insensitive searches, which match u_name and
		// u_description against an upper-cased search text.
		if (name != null)
			content.put("u_name", name.toUpperCase());
		if (description != null)
			content.put("u_description", description.toUpperCase());

		if (external_id > 0)
			content.put("external_id", external_id);
	
		if (version > 0)
			content.put("version", version);

		// Closed state is stored as the text "1" or "0"; selectAll(true) filters on isclose=0.
		content.put("isclose", isclose ? "1" : "0");

		// Put even when null, so a null sort is stored as NULL rather than left to the default.
		content.put("sort", sort);

		if (pid != null && !pid.trim().equals(""))
			content.put("publicid", pid);

		return db.insert("budget", null, content);
	}

	/**
	 * Gives the new budget a sort one above the current row count, so it comes first in
	 * selectAll's "sort DESC" order. For example, with 3 budgets it gets sort 4. With an empty
	 * table the count is 0 and the sort is 1.
	 */
	public long add(String name, String description, String pid) {

		// The cursor is used only for its count and is closed at once. The count includes closed
		// budgets.
		Cursor cursor = selectAll();
		int sort = 0;
		if (cursor != null) {
			sort = cursor.getCount() + 1;
			cursor.close();
		}
		return add(name, description, -1, -1, false, sort, pid);
	}

	/**
	 * Same as the three-argument add, but it also sets the closed flag.
	 */
	public long add(String name, String description, boolean isclose, String pid) {

		Cursor cursor = selectAll();
		int sort = 0;
		if (cursor != null) {
			sort = cursor.getCount() + 1;
			cursor.close();
		}

		return add(name, description, -1, -1, isclose, sort, pid);
	}

	/**
	 * Inserts a planned cost line under budget_id and returns its row id or -1. Sum is stored as
	 * BigDecimal text, for example "12.50", and currency as its code. As for budgets, missing
	 * values get no column.
	 */
	public long addDetailsCosts(long budget_id, String name,
			String description, Currency currency, BigDecimal sum,
			long external_id, long version, Integer sort, String pid) {

		ContentValues content = new ContentValues();

		// budget_id is always written. Nothing here checks that the budget exists.
		content.put("budget_id", budget_id);

		if (name != null)
			content.put("name", name);

		if (description != null)
			content.put("description", description);

		if (name != null)
			content.put("u_name", name.toUpperCase());
		if (description != null)
			content.put("u_description", description.toUpperCase());

		if (currency != null)
			content.put("currency", currency.getCode());

		if (sum != null)
			content.put("sum", sum.toString());

		if (external_id > 0)
			content.put("external_id", external_id);
		
		if (version > 0)
			content.put("version", version);

		// As in add, a null sort is written as NULL.
		content.put("sort", sort);

		if (pid != null && !pid.trim().equals(""))
			content.put("publicid", pid);

		return db.insert("budgetcosts", null, content);

	}

	/**
	 * Cost line with sort 0, keeping the given external id and version.
	 */
	public long addDetailsCosts(long budget_id, String name,
			String description, Currency currency, BigDecimal sum,
			long external_id, long version, String pid) {

		return addDetailsCosts(budget_id, name, description, currency, sum,
				external_id, version, 0, pid);
	}

	/**
	 * Cost line with no external id or version (-1 skips both columns) and sort 0. copy uses this
	 * one, so copied lines all get sort 0 and keep their order only through _id.
	 */
	public long addDetailsCosts(long budget_id, String name,
			String description, Currency currency, BigDecimal sum, String pid) {

		return addDetailsCosts(budget_id, name, description, currency, sum,
				-1, -1, 0, pid);
	}

	/**
	 * Income twin of addDetailsCosts: the same rules, written to budgetincome.
	 */
	public long addDetailsIncome(long budget_id, String name,
			String description, Currency currency, BigDecimal sum,
			long external_id, long version, Integer sort, String pid) {

		ContentValues content = new ContentValues();

		content.put("budget_id", budget_id);

		if (name != null)
			content.put("name", name);

		if (description != null)
			content.put("description", description);

		if (name != null)
			content.put("u_name", name.toUpperCase());
		if (description != null)
			content.put("u_description", description.toUpperCase());

		if (currency != null)
			content.put("currency", currency.getCode());

		if (sum != null)
			content.put("sum", sum.toString());

		if (external_id > 0)
			content.put("external_id", external_id);
		if (version > 0)
			content.put("version", version);
		content.put("sort", sort);

		if (pid != null && !pid.trim().equals(""))
			content.put("publicid", pid);

		return db.insert("budgetincome", null, content);
	}

	/**
	 * Income line with sort 0 and the given external id and version.
	 */
	public long addDetailsIncome(long budget_id, String name,
			String description, Currency currency, BigDecimal sum,
			long external_id, long version, String pid) {

		return addDetailsIncome(budget_id, name, description, currency, sum,
				external_id, version, 0, pid);
	}

	/**
	 * Income line with no external id or version and sort 0.
	 */
	public long addDetailsIncome(long budget_id, String name,
			String description, Currency currency, BigDecimal sum, String pid) {

		return addDetailsIncome(budget_id, name, description, currency, sum,
				-1, -1, 0, pid);
	}

	/**
	 * Duplicates budget id under the new name and description with fresh upper-case UUID public
	 * ids. Each cost and income line is copied with its name, description, currency and sum. Every
	 * new row is queued for sync. Nothing happens if the source id is not found.
	 */
	public void copy(long id, String name, String description) {

		Cursor cursor_select_one = db.query("budget", null,
				"_id=?", new String[] { String.valueOf(id) }, null, null, null);
		// Only whether the source row exists is used; the new budget takes its name and
		// description from the arguments.
		if (cursor_select_one.moveToNext()) {

			String PublicId = UUID.randomUUID().toString().toUpperCase();
			// Goes through add(name, description, pid), so the copy gets sort count+1 and lands at
			// the top of the list.
			long new_id = add(name, description, PublicId);
			cursor_select_one.close();

			int count = 0;
			// When the insert fails (-1), nothing is queued and no lines are copied.
			if (new_id > 0) {

				SynchDb sch = new SynchDb(context);
				// count tallies queue entries that returned a positive reference. It decides at
				// the end whether the sync service starts.
				long ref = sch.addToDispatcherPublic(
						"ADD_BUDGET",
						"budget", new_id, PublicId);
				if (ref > 0)
					count++;

				// Lines are read from the source budget id and inserted under new_id. Each
				// insert's row id goes straight into the dispatcher call.
				cursor_select_one = selectBudgetCosts(id);
				while (cursor_select_one.moveToNext()) {
					// A new public id per line, used both as the line's publicid column and as the
					// dispatcher key.
					PublicId = UUID.randomUUID().toString().toUpperCase();
					ref = sch.addToDispatcherPublic(
							"ADD_BUDGET_COSTS",
							"budgetcosts", addDetailsCosts(
									new_id,
									cursor_select_one
											.getString(cursor_select_one
													.getColumnIndex("name")),
									cursor_select_one
											.getString(cursor_select_one
													.getColumnIndex("description")),
									Currency.valueOf(cursor_select_one
											.getString(cursor_select_one
													.getColumnIndex("currency"))),
									new BigDecimal(
											cursor_select_one
													.getString(cursor_select_one
															.getColumnIndex("sum"))),
									PublicId), PublicId);
					if (ref > 0)
						count++;
				}
				cursor_select_one.close();

				// Income lines follow the same path with the ADD_BUDGET_INCOME action.
				cursor_select_one = selectBudgetIncome(id);
				while (cursor_select_one.moveToNext()) {
					PublicId = UUID.randomUUID().toString().toUpperCase();
					ref = sch
							.addToDispatcherPublic(
									"ADD_BUDGET_INCOME",
									"budgetincome",
									addDetailsIncome(new_id,
											cursor_select_one
													.getString(cursor_select_one
															.getColumnIndex("name")),
											cursor_select_one
													.getString(cursor_select_one
															.getColumnIndex("description")),
											Currency.valueOf(cursor_select_one
													.getString(cursor_select_one
															.getColumnIndex("currency"))),
											new BigDecimal(
													cursor_select_one
															.getString(cursor_select_one
																	.getColumnIndex("sum"))),
											PublicId), PublicId);

					if (ref > 0)
						count++;
				}
				cursor_select_one.close();
				// The service starts once for the whole copy, only if at least one entry was
				// queued and the pr_is_sync preference is true; the default is false.
				if (count > 0)
					if (PreferenceManager.getDefaultSharedPreferences(context)
							.getBoolean(
									context.getString(R.string.pr_is_sync),
									false))
						context.startService(new Intent(
								context,
								SyncService4.class));

			}

		} else {
			// The query cursor is non-null here, so this check always passes and the cursor is
			// closed.
			if (cursor_select_one != null)
				cursor_select_one.close();
		}

	}

	/**
	 * Deletes budget id with all its cost and income lines, detaches linked transactions and
	 * queues DELETE_BUDGET. The return value sums updated transaction rows and deleted rows of all
	 * three tables, so it is not a count of budgets. For example, 2 linked transactions, 3 cost
	 * lines, 1 income line and the budget give 7.
	 */
	public int delete(long id) {

		int count = 0;

		// All three link columns are put in one value set. A transaction matched by any of the
		// three updates gets all three links set to 0, not just the one that matched.
		ContentValues noplane = new ContentValues();
		noplane.put("budgetcosts_id", 0);
		noplane.put("budgetincome_id", 0);
		noplane.put("unplannedbudget_id", 0);
		// Runs before the line deletes because the subqueries find transactions through the lines'
		// budget_id. Once the lines are gone those links no longer match.
		count += db
				.update("transactiontab",
						noplane,
						"budgetcosts_id in (SELECT _id FROM budgetcosts WHERE budget_id=?)",
						new String[] { String.valueOf(id) });

		count += db
				.update("transactiontab",
						noplane,
						"budgetincome_id in (SELECT _id FROM budgetincome WHERE budget_id=?)",
						new String[] { String.valueOf(id) });

		// Transactions tied directly to the budget through unplannedbudget_id.
		count += db.update("transactiontab", noplane,
				"unplannedbudget_id=?", new String[] { String.valueOf(id) });

		count += db.delete("budgetincome", "budget_id=?",
				new String[] { String.valueOf(id) });

		count += db.delete("budgetcosts", "budget_id=?",
				new String[] { String.valueOf(id) });

		// The public id must be read before the budget row is deleted. If the row doesn't exist,
		// pid stays null and nothing is queued.
		Cursor cursor_select_one = selectOneField(id);
		String pid = null;
		if (cursor_select_one != null) {

			pid = cursor_select_one.getString(cursor_select_one
					.getColumnIndex("publicid"));

			cursor_select_one.close();
		}

		count += db.delete("budget", "_id=?",
				new String[] { String.valueOf(id) });

		if (pid != null) {

			SynchDb sch = new SynchDb(context, db);
			// Queued with row id -1, since the row no longer exists; the upper-cased public id
			// identifies it.
			long ref = sch
					.addToDispatcherPublic(
							"DELETE_BUDGET",
							"budget",
							-1, pid.toUpperCase());
			if (ref > 0) {

				// The sync service starts only if the entry was queued and pr_is_sync is on.
				if (PreferenceManager.getDefaultSharedPreferences(context)
						.getBoolean(
								context.getString(R.string.pr_is_sync),
								false)) {
					context.startService(new Intent(
							context,
							SyncService4.class));
				}
			}

		}

		return count;
	}

	/**
	 * Deletes one cost line, sets budgetcosts_id to 0 on its transactions and queues
	 * DELETE_BUDGET_COSTS by public id. Returns updated transactions plus deleted rows.
	 */
	public int deleteCostsDetails(long id) {

		int count = 0;
		ContentValues noplane = new ContentValues();
		noplane.put("budgetcosts_id", 0);
		count += db.update("transactiontab", noplane,
				"budgetcosts_id=?", new String[] { String.valueOf(id) });

		// The public id is read before the delete, because afterwards the row is gone. A missing
		// row leaves pid null, so nothing is queued.
		Cursor cursor_select_one = selectOneFieldDetailsCosts(id);
		String pid = null;
		if (cursor_select_one != null) {

			pid = cursor_select_one.getString(cursor_select_one
					.getColumnIndex("publicid"));
			cursor_select_one.close();

		}
		count += db.delete("budgetcosts", "_id=?",
				new String[] { String.valueOf(id) });

		if (pid != null) {
			SynchDb sch = new SynchDb(context, db);
			long ref = sch.addToDispatcherPublic(
					"DELETE_BUDGET_COSTS",
					"budgetcosts", -1, pid.toUpperCase());
			if (ref > 0) {

				if (PreferenceManager.getDefaultSharedPreferences(context)
						.getBoolean(
								context.getString(R.string.pr_is_sync),
								false)) {
					context.startService(new Intent(
							context,
							SyncService4.class));

				}
			}

		}

		return count;
	}

	/**
	 * Deletes cost lines by external id only. Transactions are not touched and nothing is queued.
	 */
	public int deleteCostsDetailsExternal(long external_id) {

		int count = 0;

		count = db.delete("budgetcosts", "external_id=?",
				new String[] { String.valueOf(external_id) });

		return count;
	}

	/**
	 * Deletes the cost line with this public id and queues nothing. Its transactions get
	 * budgetcosts_id -1 here, not the 0 used by deleteCostsDetails. Returns 0 when no line
	 * matches.
	 */
	public int deleteCostsDetailsPublicId(String PublicId) {

		int count = 0;

		// Returns a cursor already on its row, or null. The id is taken and the cursor closed
		// before any write.
		Cursor cursor_select_one = selectBudgetCostsPublicId(PublicId);
		if (cursor_select_one != null) {

			long id = cursor_select_one.getLong(cursor_select_one
					.getColumnIndex("_id"));
			cursor_select_one.close();

			ContentValues noplane = new ContentValues();

			noplane.put("budgetcosts_id", -1);
			count += db.update("transactiontab", noplane,
					"budgetcosts_id=?", new String[] { String.valueOf(id) });

			count += db.delete("budgetcosts", "_id=?",
					new String[] { String.valueOf(id) });

		}

		return count;
	}

	/**
	 * Deletes budgets by external id. Their lines and transaction links are not touched.
	 */
	public int deleteExternal(long external_id) {
		return db.delete("budget", "external_id=?",
				new String[] { String.valueOf(external_id) });
	}

	/**
	 * Deletes one income line, sets budgetincome_id to -1 on its transactions and queues
	 * DELETE_BUDGET_INCOME by public id. Returns updated transactions plus deleted rows.
	 */
	public int deleteIncomeDetails(long id) {

		int count = 0;

		ContentValues noplane = new ContentValues();
		noplane.put("budgetincome_id", -1);

		count += db.update("transactiontab", noplane,
				"budgetincome_id=?", new String[] { String.valueOf(id) });

		Cursor cursor_select_one = selectOneFieldDetailsIncome(id);
		String pid = null;
		if (cursor_select_one != null) {

			pid = cursor_select_one.getString(cursor_select_one
					.getColumnIndex("publicid"));

			cursor_select_one.close();

		}
		count += db.delete("budgetincome", "_id=?",
				new String[] { String.valueOf(id) });

		if (pid != null) {

			SynchDb sch = new SynchDb(context, db);
			long ref = sch.addToDispatcherPublic(
					"DELETE_BUDGET_INCOME",
					"budgetincome", -1, pid.toUpperCase());
			if (ref > 0) {

				if (PreferenceManager.getDefaultSharedPreferences(context)
						.getBoolean(
								context.getString(R.string.pr_is_sync),
								false)) {
					context.startService(new Intent(
							context,
							SyncService4.class));
				}
			}

		}

		return count;
	}

	/**
	 * Deletes income lines by external id only, with no transaction update and no queue entry.
	 */
	public int deleteIncomeDetailsExternal(long external_id) {

		int count = 0;

		count = db.delete("budgetincome", "external_id=?",
				new String[] { String.valueOf(external_id) });

		return count;
	}

	/**
	 * Deletes the income line with this public id, setting budgetincome_id to -1 on its
	 * transactions. Nothing is queued. Returns 0 when no line matches.
	 */
	public int deleteIncomeDetailsPublicId(String PublicId) {

		int count = 0;

		Cursor cursor_select_one = selectBudgetIncomePublicId(PublicId);
		if (cursor_select_one != null) {

			long id = cursor_select_one.getLong(cursor_select_one
					.getColumnIndex("_id"));
			cursor_select_one.close();
			ContentValues noplane = new ContentValues();
			noplane.put("budgetincome_id", -1);
			count += db.update("transactiontab", noplane,
					"budgetincome_id=?", new String[] { String.valueOf(id) });
			count += db.delete("budgetincome", "_id=?",
					new String[] { String.valueOf(id) });

		}

		return count;
	}

	/**
	 * Deletes the budget with this public id in the same order as delete: detach transactions,
	 * delete lines, then the budget. It queues no dispatcher entry and starts no service. Returns
	 * 0 when no budget matches.
	 */
	public int deletePublicId(String PublicId) {

		int count = 0;

		Cursor cursor_select_one = selectPublicId(PublicId);
		if (cursor_select_one != null) {

			long id = cursor_select_one.getLong(cursor_select_one
					.getColumnIndex("_id"));
			cursor_select_one.close();

			// As in delete, every matched transaction gets all three links set to 0.
			ContentValues noplane = new ContentValues();
			noplane.put("budgetcosts_id", 0);
			noplane.put("budgetincome_id", 0);
			noplane.put("unplannedbudget_id", 0);
			count += db
					.update("transactiontab",
							noplane,
							"budgetcosts_id in (SELECT _id FROM budgetcosts WHERE budget_id=?)",
							new String[] { String.valueOf(id) });

			count += db
					.update("transactiontab",
							noplane,
							"budgetincome_id in (SELECT _id FROM budgetincome WHERE budget_id=?)",
							new String[] { String.valueOf(id) });

			count += db.update("transactiontab", noplane,
					"unplannedbudget_id=?", new String[] { String.valueOf(id) });

			count += db.delete("budgetincome", "budget_id=?",
					new String[] { String.valueOf(id) });

			count += db.delete("budgetcosts", "budget_id=?",
					new String[] { String.valueOf(id) });
			count += db.delete("budget", "_id=?",
					new String[] { String.valueOf(id) });

		}

		return count;

	}

	/**
	 * Sets only the external id; the -1 values and null leave every other column as it is.
	 */
	public int edit(long id, long external_id) {

		return edit(id, null, null, external_id, -1, null, -1);
	}

	public int edit(long id, long external_id, long version) {

		return edit(id, null, null, external_id, version, null, -1);
	}

	public int edit(long id, String name, String description) {

		return edit(id, name, description, -1, -1, null, -1);
	}

	public int edit(long id, String name, String description, long version) {

		return edit(id, name, description, -1, version, null, -1);
	}

	/**
	 * Partial update of one budget. Null text, an external id or version of 0 or less, and a sort
	 * below 0 are each left unchanged. Returns the number of rows updated, 0 for an unknown id.
	 */
	public int edit(long id, String name, String description,
			long external_id, long version, Boolean isclose, Integer sort) {

		ContentValues content = new ContentValues();

		if (name != null)
			content.put("name", name);
		if (description != null)
			content.put("description", description);

		if (name != null)
			content.put("u_name", name.toUpperCase());
		if (description != null)
			content.put("u_description", description.toUpperCase());

		if (external_id > 0)
			content.put("external_id", external_id);
		if (version > 0)
			content.put("version", version);
		// A null isclose keeps the stored value; the overloads without an isclose parameter pass
		// null, so a version or external id update leaves a closed budget closed.
		if (isclose != null)
			content.put("isclose", isclose ? "1" : "0");

		// Sort -1 means leave the stored sort. The sort is unboxed here, so it must not be null.
		if (sort >= 0)
			content.put("sort", sort);

		return db.update("budget", content, "_id=?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Update with an explicit closed flag and sort; the external id stays as it is.
	 */
	public int edit(long id, String name, String description, long version,
			boolean isclose, Integer sort) {
		return edit(id, name, description, -1, version, isclose, sort);
	}

	/**
	 * The -1 sort leaves the stored order as it is.
	 */
	public int edit(long id, String name, String description, boolean isclose) {
		return edit(id, name, description, -1, -1, isclose, -1);
	}

	/**
	 * Sets the line's external id and also its sort to 0, because the full method always writes
	 * sort.
	 */
	public int editDetailsCosts(long id, long external_id) {
		return editDetailsCosts(id, null, null, null, null, external_id, -1, 0);
	}

	public int editDetailsCosts(long id, long external_id, long version) {
		return editDetailsCosts(id, null, null, null, null, external_id,
				version, 0);
	}

	public int editDetailsCosts(long id, String name, String description,
			Currency currency, BigDecimal sum) {
		return editDetailsCosts(id, name, description, currency, sum, -1, -1, 0);
	}

	public int editDetailsCosts(long id, String name, String description,
			Currency currency, BigDecimal sum, long version) {
		return editDetailsCosts(id, name, description, currency, sum, -1,
				version, 0);
	}

	/**
	 * Partial update of one cost line. Text, currency and sum are skipped when null, and the
	 * external id and version when 0 or less. Unlike edit, sort is always written. Returns the
	 * number of rows updated.
	 */
	public int editDetailsCosts(long id, String name, String description,
			Currency currency, BigDecimal sum, long external_id, long version,
			Integer sort) {

		ContentValues content = new ContentValues();

		if (name != null)
			content.put("name", name);

		if (description != null)
			content.put("description", description);

		if (currency != null)
			content.put("currency", currency.getCode());

		if (name != null)
			content.put("u_name", name.toUpperCase());
		if (description != null)
			content.put("u_description", description.toUpperCase());

		if (sum != null)
			content.put("sum", sum.toString());

		if (external_id > 0)
			content.put("external_id", external_id);
		if (version > 0)
			content.put("version", version);

		content.put("sort", sort);

		return db.update("budgetcosts", content, "_id=?",
				new String[] { String.valueOf(id) });
	}

	public int editDetailsCosts(long id, String name, String description,
			Currency currency, BigDecimal sum, long version, Integer sort) {

		return editDetailsCosts(id, name, description, currency, sum, -1,
				version, sort);
	}

	/**
	 * Sets the version and also resets sort to 0.
	 */
	public int editDetailsCostsVersion(long id, long version) {

		return editDetailsCosts(id, null, null, null, null, -1, version, 0);
	}

	/**
	 * Income counterpart of editDetailsCosts(id, external_id); it also sets sort to 0.
	 */
	public int editDetailsIncome(long id, long external_id) {
		return editDetailsIncome(id, null, null, null, null, external_id, -1, 0);
	}

	public int editDetailsIncome(long id, long external_id, long version) {
		return editDetailsIncome(id, null, null, null, null, external_id,
				version, 0);
	}

	public int editDetailsIncome(long id, String name, String description,
			Currency currency, BigDecimal sum) {

		return editDetailsIncome(id, name, description, currency, sum, -1, -1,
				0);
	}

	public int editDetailsIncome(long id, String name, String description,
			Currency currency, BigDecimal sum, long version) {

		return editDetailsIncome(id, name, description, currency, sum, -1,
				version, 0);
	}

	public int editDetailsIncome(long id, String name, String description,
			Currency currency, BigDecimal sum, long external_id, long version) {

		return editDetailsIncome(id, name, description, currency, sum,
				external_id, version, 0);
	}

	/**
	 * Income twin of the full editDetailsCosts; it writes sort unconditionally in the same way.
	 */
	public int editDetailsIncome(long id, String name, String description,
			Currency currency, BigDecimal sum, long external_id, long version,
			Integer sort) {

		ContentValues content = new ContentValues();

		if (name != null)
			content.put("name", name);

		if (description != null)
			content.put("description", description);

		if (name != null)
			content.put("u_name", name.toUpperCase());
		if (description != null)
			content.put("u_description", description.toUpperCase());

		if (currency != null)
			content.put("currency", currency.getCode());

		if (sum != null)
			content.put("sum", sum.toString());

		if (external_id > 0)
			content.put("external_id", external_id);
		if (version > 0)
			content.put("version", version);

		content.put("sort", sort);

		return db.update("budgetincome", content, "_id=?",
				new String[] { String.valueOf(id) });
	}

	public int editDetailsIncome(long id, String name, String description,
			Currency currency, BigDecimal sum, long version, Integer sort) {

		return editDetailsIncome(id, name, description, currency, sum, -1,
				version, sort);
	}

	/**
	 * Sets the version and also resets sort to 0.
	 */
	public int editDetailsIncomeVersion(long id, long version) {

		return editDetailsIncome(id, null, null, null, null, -1, version, 0);
	}

	/**
	 * Version-only update. Unlike the line-level versions, it keeps the stored sort, because edit
	 * skips sort -1.
	 */
	public int editVersion(long id, long version) {

		return edit(id, null, null, -1, version, null, -1);
	}

	/**
	 * Exposes the same handle this instance writes through.
	 */
	public SQLiteDatabase getSQLiteDatabase() {
		return db;
	}

	/*
	 * Групповая вставка или обновление
	 */
	public int insertOrUpdateBudget(List<Map<String, String>> listImportUnit,
			ParseJsonV4 jParser, int BASE_DATA_OPERATION) {

		// Upserts budgets from parsed import maps with keys pid, n, d, v, s, c and eid, in batches
		// of BASE_DATA_OPERATION rows per statement, all in one transaction. Returns 0 for a null
		// or empty list, the index of the last unit processed on success and -1 after any
		// exception.
		if (listImportUnit == null
				|| (listImportUnit != null && listImportUnit.size() == 0)) {
			return 0;
		}

		StringBuffer querySQL = null;
		int _status = 0;
		try {

			// One transaction covers every batch. Any exception skips setTransactionSuccessful, so
			// endTransaction rolls back all batches, including those already run.
			db.beginTransaction();

			// Worked example: 120 units with a batch size of 50 run three statements, covering
			// 0–49, 50–99 and 100–119.
			for (int b_pos = 0; b_pos < listImportUnit.size(); b_pos += BASE_DATA_OPERATION) {

				Map<String, String> importUnit;
				querySQL = new StringBuffer();

				// INSERT OR REPLACE deletes any conflicting row and inserts a new one. Columns not
				// in this list take their defaults on the replaced row.
				querySQL.append("insert or replace into budget (_id, name, description, u_name, u_description, "
						+ "version, sort, isclose, publicid, external_id) values ");

				String __prefix__ = "";
				List<Object> qparams = new LinkedList<Object>();

				for (int pos = b_pos; pos < b_pos + BASE_DATA_OPERATION
						&& pos < listImportUnit.size(); pos++) {

					importUnit = listImportUnit.get(pos);

					querySQL.append(__prefix__);
					__prefix__ = ", ";

					// The first value looks up the existing _id by public id, so a known budget is
					// replaced in place. When no row has that public id, the subquery yields NULL.
					querySQL.append("((select _id from budget where publicid = ?), "
							+ "COALESCE(?, ''), ?, ?, ?, ?, ?, ?, ?, ? )");

					// A missing or non-numeric v or s becomes 0 instead of failing the import.
					int version;
					try {
						version = Integer.parseInt(importUnit.get("v"));
					} catch (Exception e) {
						version = 0;
					}
					int sort;
					try {
						sort = Integer.parseInt(importUnit.get("s"));
					} catch (Exception e) {
						sort = 0;
					}
					String sIsClose = importUnit.get("c");
					int isClose = 0;
					// Unlike v and s, this parse is not guarded. A missing or non-numeric eid
					// throws and aborts the whole import with -1.
					Long external_id = Long
							.parseLong((String) importUnit.get("eid"));

					// Only the text "true", in any letter case, closes the budget. Anything else,
					// null included, stores 0.
					if (sIsClose != null && sIsClose.equalsIgnoreCase("true"))
						isClose = 1;

					// There are ten parameters per row, in the order of the placeholders. The
					// upper-cased pid is used twice: once for the _id lookup and once as the
					// publicid value.
					qparams.add(((String) importUnit.get("pid")).toUpperCase()); // pid
					qparams.add(importUnit.get("n")); // name
					qparams.add(importUnit.get("d")); // desc
					qparams.add(((String) importUnit.get("n")).toUpperCase()); // U_NAME
					qparams.add(((String) importUnit.get("d")).toUpperCase()); // U_DESCRIPTION

					qparams.add(version); // version
					qparams.add(sort);
					qparams.add(isClose);
					qparams.add(((String) importUnit.get("pid")).toUpperCase());
					qparams.add(external_id);

					// Holds the index of the unit just added, not a count. For example, 120 units
					// end at 119.
					_status = pos;

					// Called once per unit, before that batch's statement runs.
					jParser.sendProcent();

				}

				// Runs one multi-row statement per batch with the collected parameters bound in
				// order.
				db.execSQL(querySQL.toString(), qparams.toArray());

			}

			db.setTransactionSuccessful();

		} catch (Exception e) {
			// Only the message is logged. The caller sees just -1.
			Log.e("-=zalbezo=-", "ERROR insertOrUpdateBudget :"
					+ e.getMessage());
			_status = -1;
		} finally {
			db.endTransaction();
		}

		return _status;
	}

	/*
	 * Групповая вставка или обновление для DETAILS
	 */
	public int insertOrUpdateBudgetDetails(
			List<Map<String, String>> listImportUnit, String TABLE_NAME,
			ParseJsonV4 jParser, int BASE_DATA_OPERATION) {

		// Same batch upsert as insertOrUpdateBudget for budgetcosts or budgetincome, chosen by
		// TABLE_NAME. Each unit also carries sum, a currency code in c and the parent budget's
		// public id in b_pid.
		if (listImportUnit == null
				|| (listImportUnit != null && listImportUnit.size() == 0)) {
			return 0;
		}

		StringBuffer querySQL = null;
		int _status = 0;
		try {

			db.beginTransaction();

			for (int b_pos = 0; b_pos < listImportUnit.size(); b_pos += BASE_DATA_OPERATION) {

				Map<String, String> importUnit;
				querySQL = new StringBuffer();

				// TABLE_NAME is placed in the SQL as given.
				querySQL.append("insert or replace into " + TABLE_NAME
						+ " (_id, name, description, u_name, u_description, sum, currency, "
						+ "budget_id, version, sort, publicid, external_id) values ");

				String __prefix__ = "";
				List<Object> qparams = new LinkedList<Object>();

				for (int pos = b_pos; pos < b_pos + BASE_DATA_OPERATION
						&& pos < listImportUnit.size(); pos++) {

					importUnit = listImportUnit.get(pos);

					querySQL.append(__prefix__);
					__prefix__ = ", ";

					// budget_id is resolved from b_pid by subquery. If no budget has that public
					// id, it becomes NULL.
					querySQL.append("((select _id from " + TABLE_NAME
							+ " where publicid = ?), COALESCE(?, ''), ?, ?, ?, ?, ?, "
							+ "(select b._id from budget b where b.publicid = ?), ?, ?, ?, ? )");

					int version;
					try {
						version = Integer.parseInt(importUnit.get("v"));
					} catch (Exception e) {
						version = 0;
					}
					int sort;
					try {
						sort = Integer.parseInt(importUnit.get("s"));
					} catch (Exception e) {
						sort = 0;
					}

					// A missing or non-numeric sum keeps the "0" default rather than failing.
					String sSUM = importUnit.get("sum");
					BigDecimal sum = new BigDecimal("0");

					try {
						sum = new BigDecimal(sSUM);
					} catch (Exception e) {
					}

					// Not guarded: a bad eid aborts all batches with -1.
					Long external_id = Long
							.parseLong((String) importUnit.get("eid"));

					qparams.add(((String) importUnit.get("pid")).toUpperCase()); // pid
					qparams.add(importUnit.get("n")); // name
					qparams.add(importUnit.get("d")); // desc
					qparams.add(((String) importUnit.get("n")).toUpperCase()); // U_NAME
					qparams.add(((String) importUnit.get("d")).toUpperCase()); // U_DESCRIPTION
					qparams.add(sum.toString()); // sum
					qparams.add(importUnit.get("c")); // currency
					// There are twelve parameters per row. The upper-cased b_pid fills the budget
					// lookup, and pid appears twice, as in the budget import.
					qparams.add(((String) importUnit.get("b_pid")).toUpperCase());

					qparams.add(version); // version
					qparams.add(sort);
					qparams.add(((String) importUnit.get("pid")).toUpperCase());
					qparams.add(external_id);
					_status = pos;
					jParser.sendProcent();

				}

				// All batches share the transaction begun above and commit together.
				db.execSQL(querySQL.toString(), qparams.toArray());

			}

			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e("-=zalbezo=-", "ERROR insertOrUpdateBudgetDrtails :"
					+ e.getMessage());
			// The log text names the details import; only -1 reaches the caller.
			_status = -1;
		} finally {
			db.endTransaction();
		}

		return _status;
	}

	/**
	 * All budgets, newest sort first, then by _id and external_id descending.
	 */
	public Cursor selectAll() {
		return db.query("budget", null, null, null, null, null,
				"sort DESC, _id DESC, external_id DESC");
	}

	/**
	 * With only_open true, closed budgets (isclose=0 fails) are left out.
	 */
	public Cursor selectAll(boolean only_open) {
		return db.query("budget", null,
				only_open ? "isclose=0" : null, null, null, null,
				"sort DESC, _id DESC, external_id DESC");
	}

	/**
	 * Case-insensitive substring match: the search is upper-cased and compared with the stored
	 * upper-case copies. For example, "food" finds a name "Weekly Food". A null search throws.
	 */
	public Cursor selectAllSearch(String search) {

		Cursor cursorJ = db
				.query("budget",
						null,
						"u_name" + " LIKE '%'||?||'%' or u_description"
								+ " LIKE '%'||?||'%' ",
						new String[] { search.toUpperCase(),
								search.toUpperCase() }, null, null,
						"sort DESC, _id DESC, external_id DESC");
		return cursorJ;

	}

	/**
	 * The parentheses keep the OR together, so the isclose filter applies to both matches.
	 */
	public Cursor selectAllSearch(String search, boolean only_open) {

		Cursor cursorJ = db.query("budget",
				null,
				"(u_name" + " LIKE '%'||?||'%' or u_description"
						+ " LIKE '%'||?||'%') " + (only_open ? " and isclose=0" : ""),
				new String[] { search.toUpperCase(), search.toUpperCase() },
				null, null, "sort DESC, _id DESC, external_id DESC");
		return cursorJ;

	}

	/**
	 * Lines of one budget in sort order; copy reads these.
	 */
	public Cursor selectBudgetCosts(long budget_id) {
		return db.query("budgetcosts", null, "budget_id=?",
				new String[] { String.valueOf(budget_id) }, null, null, "sort DESC,_id DESC");
	}

	/**
	 * Search within one budget's cost lines. This one is ordered by _id only, not by sort.
	 */
	public Cursor selectBudgetCosts(long budget_id, String search) {

		return db.query("budgetcosts", null,

				"budget_id=? and (u_name LIKE '%'||?||'%' or "
						+ "u_description LIKE '%'||?||'%')",
				new String[] { String.valueOf(budget_id),
						search.toUpperCase(), search.toUpperCase() }, null,
				null, "_id DESC");

	}

	/**
	 * Returns a cursor already on the first match or null; the caller must close a non-null
	 * cursor. The argument is upper-cased, so only upper-case stored ids can match.
	 */
	public Cursor selectBudgetCostsPublicId(String PublicId) {
		Cursor cursor = db.query("budgetcosts", null,
				"publicid=?",
				new String[] { PublicId.toUpperCase() }, null, null, null);
		if (cursor.moveToNext())
			return cursor;
		else
			cursor.close();

		return null;
	}

	/**
	 * Actual totals per currency: each linked transaction adds sum*stype. A transaction counts if
	 * its unplannedbudget_id is this budget or it links to one of the budget's cost or income
	 * lines. A row matching several conditions is still counted once.
	 */
	public Cursor selectBudgetGroupCurrencyFact(long budget_id) {

		return db
				.rawQuery(
						"SELECT t1.currency as currency"
								+ ", sum(t1.sum*t1.stype) as sum"
								+ "  FROM transactiontab t1"
								+ "  WHERE t1.unplannedbudget_id=?"
								+ "  or t1.budgetcosts_id in (SELECT _id FROM budgetcosts WHERE budget_id=?)"
								+ "  or t1.budgetincome_id in (SELECT _id FROM budgetincome WHERE budget_id=?)"
								+ "  GROUP BY "
								+ "  t1.currency ",
						new String[] { String.valueOf(budget_id),
								String.valueOf(budget_id),
								String.valueOf(budget_id) });

	}

	/**
	 * Planned balance per currency: costs count negative and income positive. The two sides are
	 * joined with UNION ALL and summed again per currency. For example, USD costs 300 and income
	 * 1000 give 700, and EUR costs 50 with no income give -50.
	 */
	public Cursor selectBudgetGroupCurrencyPlanned(long budget_id) {

		return db
				.rawQuery(
						"SELECT  currency as currency,  sum(sum) as sum FROM "
								+ "(SELECT c.currency as currency, sum(sum*-1) as sum  FROM "
								+ "budgetcosts"
								+ " c   WHERE c.budget_id=? GROUP BY  currency "
								+ " UNION ALL "
								+ " SELECT i.currency as currency, sum(sum) as sum  FROM "
								+ "budgetincome"
								+ " i  WHERE i.budget_id=?  GROUP BY  currency"
								+ ")"
								+ " GROUP BY  currency",
						new String[] { String.valueOf(budget_id),
								String.valueOf(budget_id) });

	}

	/**
	 * Income lines of one budget in sort order.
	 */
	public Cursor selectBudgetIncome(long budget_id) {
		return db.query("budgetincome", null, "budget_id=?",
				new String[] { String.valueOf(budget_id) }, null,
				null, "sort DESC, _id DESC");
	}

	/**
	 * Search within one budget's income lines, ordered by _id only.
	 */
	public Cursor selectBudgetIncome(long budget_id, String search) {

		return db.query("budgetincome",
				null,
				"budget_id=? and (u_name LIKE '%'||?||'%' or "
						+ "u_description LIKE '%'||?||'%')",
				new String[] { String.valueOf(budget_id),
						search.toUpperCase(), search.toUpperCase() }, null,
				null, "_id DESC");

	}

	/**
	 * Same contract as selectBudgetCostsPublicId, for income lines.
	 */
	public Cursor selectBudgetIncomePublicId(String PublicId) {
		Cursor cursor = db.query("budgetincome", null,
				"publicid=?",
				new String[] { PublicId.toUpperCase() }, null, null, null);
		if (cursor.moveToNext())
			return cursor;
		else {

			if (cursor != null)
				cursor.close();

		}

		return null;
	}

	/**
	 * lb is a comma-separated id list placed into the IN clause as is, for example "1,4,9". A null
	 * lb exports every budget.
	 */
	public Cursor selectExportListBudget(String lb) {

		String where = null;
		if (lb != null)
			where = "_id in (" + lb + ")";
		return db.query("budget", null, where, null, null,
				null, null);
	}

	/**
	 * The columns have to be read by position, since name, description, external_id, version, sort
	 * and publicid occur for both the line (bd) and the budget (b). The LEFT JOIN keeps lines
	 * whose budget is gone, with the b columns NULL.
	 */
	public Cursor selectExportListBudgetDetails(String TABLE_NAME, String lb) {

		String where = "";
		if (lb != null)
			where = " where bd._id in (" + lb + ") ";
		return db
				.rawQuery(
						"select "
								+ "bd._id,"
								+ "bd.name,"
								+ "bd.description,"
								+ "bd.sum,"
								+ "bd.currency,"
								+ "bd.external_id,"
								+ "bd.version,"
								+ "bd.budget_id,"
								+ "b.name,"
								+ "b.description,"
								+ "b.external_id,"
								+ "b.version,"
								+ "bd.sort,"
								+ "b.isclose,"
								+ "b.sort,"
								+ "bd.publicid,"
								+ "b.publicid "
								+ "from "
								+ TABLE_NAME
								+ " bd "
								+ "LEFT JOIN  budget b ON bd.budget_id=b._id "
								+ where, new String[] {});
	}

	/**
	 * Returns a cursor on the first budget with this external id, or null. A non-null result must
	 * be closed by the caller.
	 */
	public Cursor selectExternal(long external_id) {
		Cursor cursor = db.query("budget", null,
				"external_id=?",
				new String[] { String.valueOf(external_id) }, null, null, null);
		if (cursor.moveToNext())
			return cursor;
		else {
			if (cursor != null)
				cursor.close();

		}

		return null;
	}

	/**
	 * Cost line by external id; returns a cursor on the first match, or null.
	 */
	public Cursor selectExternalBudgetCosts(long external_id) {
		Cursor cursor = db.query("budgetcosts", null,
				"external_id=?",
				new String[] { String.valueOf(external_id) }, null, null, null);
		if (cursor.moveToNext())
			return cursor;
		else
			cursor.close();

		return null;
	}

	/**
	 * Income line by external id, under the same contract.
	 */
	public Cursor selectExternalBudgetIncome(long external_id) {
		Cursor cursor = db.query("budgetincome", null,
				"external_id=?",
				new String[] { String.valueOf(external_id) }, null, null, null);
		if (cursor.moveToNext())
			return cursor;
		else {
			if (cursor != null)
				cursor.close();

		}

		return null;
	}

	/**
	 * Returns every budget row, with no filter and no order.
	 */
	public Cursor selectNoSynch() {

		Cursor cursorJ = db.query("budget", null, null, null,
				null, null, null);
		return cursorJ;

	}

	public Cursor selectNoSynchCosts() {

		Cursor cursorJ = db.query("budgetcosts", null, null, null,
				null, null, null);
		return cursorJ;

	}

	public Cursor selectNoSynchIncome() {

		Cursor cursorJ = db.query("budgetincome", null, null, null,
				null, null, null);
		return cursorJ;

	}

	/**
	 * Returns a cursor already on the budget with this _id, or null if there is none. delete and
	 * deleteCostsDetails rely on that null to skip queuing.
	 */
	public Cursor selectOneField(long id) {
		Cursor cursor = db.query("budget", null, "_id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		if (cursor.moveToNext())
			return cursor;
		else {
			if (cursor != null)
				cursor.close();

		}

		return null;
	}

	/**
	 * Single cost line by _id, with the same positioned-cursor-or-null contract.
	 */
	public Cursor selectOneFieldDetailsCosts(long id) {
		Cursor cursor = db.query("budgetcosts", null, "_id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		if (cursor.moveToNext())
			return cursor;
		else {
			if (cursor != null)
				cursor.close();

		}

		return null;
	}

	/**
	 * Single income line by _id, with the same contract.
	 */
	public Cursor selectOneFieldDetailsIncome(long id) {
		Cursor cursor = db.query("budgetincome", null, "_id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		if (cursor.moveToNext())
			return cursor;
		else {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

	/**
	 * Budget by public id; the argument is upper-cased before matching. Returns a cursor on the
	 * row, or null.
	 */
	public Cursor selectPublicId(String PublicId) {
		Cursor cursor = db.query("budget", null, "publicid=?",
				new String[] { PublicId.toUpperCase() }, null, null, null);
		if (cursor.moveToNext())
			return cursor;
		else {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

	/**
	 * caseTxt is the body of a SQL CASE, for example "when _id=3 then 1 when _id=7 then 2". It is
	 * applied to every budget row, so unless caseTxt has an ELSE, unmatched rows get a NULL sort.
	 */
	public void updateSort(String caseTxt) {
		db.execSQL("update budget set sort = (case "
				+ caseTxt + " end)");
	}

	/**
	 * The same CASE rewrite for budgetcosts or budgetincome, with TABLE_NAME placed in the SQL as
	 * given.
	 */
	public void updateSortBudgetDetails(String caseTxt, String TABLE_NAME) {
		db.execSQL("update " + TABLE_NAME + " set sort = (case " + caseTxt
				+ " end)");
	}

}
