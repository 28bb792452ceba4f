/*
 * Stores and queries accounts, balance corrections and transfers between accounts in the SQLite
 * tables account, transactiontab and transfer, and builds per-currency balances and day-grouped
 * transaction lists for display. A balance is always computed as SUM(sum*stype), so every money
 * row carries a positive amount and a sign of 1 or -1 in stype. A transfer is three linked rows:
 * an income leg on the destination account, a costs leg on the source account, and a transfer row
 * pointing at both, with each leg pointing back through transfer_id. Local edits and deletions
 * queue entries in the SynchDb dispatcher and can start SyncService4. The insertOrUpdate methods
 * apply batches of records from ParseJsonV4, resolving foreign keys by publicid subqueries, so
 * accounts and transactions must be imported before transfers.
 */
package org.zalbezo.android.account;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.FilterTransactions;
import org.zalbezo.android.R;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.costs.DayTransaction;
import org.zalbezo.android.costs.Transaction;
import org.zalbezo.android.costs.TypeTransaction;
import org.zalbezo.android.income.Income;
import org.zalbezo.android.sync.ParseJsonV4;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;
import org.zalbezo.android.widget.Widget1x2;
import org.zalbezo.android.widget.Widget2x1;

/**
 * Ведение счетов по различным валютам
 */
public class Account{
	/**
	 * Handle that every query and write in this class goes through; transfer creation wraps its
	 * writes in a transaction on it, and Income, Costs and SynchDb are handed the same handle so
	 * their writes join that transaction.
	 */
	private SQLiteDatabase db;
	private Context context;
	private final String TAG = "Account";

	/**
	 * Takes the handle from the App application object, so every Account built this way shares the
	 * application's single database connection.
	 */
	public Account(Context context){
		db = ((App)context.getApplicationContext()).getDb();
		this.context = context;
	}

	/**
	 * Lets a caller pass its own handle, for example one already inside a transaction, so this
	 * object's writes become part of it.
	 */
	public Account(Context context, SQLiteDatabase db){
		this.db = db;
		this.context = context;
	}
	


	/**
	 * Does nothing; the handle is not closed here, which matters because the first constructor
	 * takes the application's shared connection.
	 */
	public void close() {
	}

    /**
     * Возвращает ограничитель для select
     *
     * @param TypeTransaction - тип селекта
     * @param filterTransaction - фильтр по валюте и счету
     * @param ids - id категории
     * @param mbudget_costs - id бюджета
     * @param mbudget_planned - id бюджета
     * @return String - Строка
     */
    private String buildWhereString(String TypeTransaction, FilterTransactions filterTransaction, String ids, long mbudget_costs, long mbudget_planned){
    	// Any type other than "Income" (compared without case) selects budgetcosts_id, so the
    	// initial value only matters for the Income branch.
    	String strBudget = "budgetincome_id";

    	if(TypeTransaction.equalsIgnoreCase("Income")){
    		strBudget = "budgetincome_id";
    	}else{
    		strBudget = "budgetcosts_id";
    	}


        // Every part starts with " and" or is a single space, because the result is appended after
        // a WHERE clause that already has conditions. Values are concatenated, not bound, so ids
        // and the filter lists must already be comma-separated SQL lists. Trace: ids "3,5", all
        // accounts, type "Costs" with all cost groups, all currencies and both budget ids 0 gives
        // " and t.group_id in (3,5) " followed by five single spaces. A positive budget id drops
        // rows already tied to that kind of budget and every transfer leg.
        return (ids != null && !ids.trim().equals("")? " and t.group_id in (" +ids+") ": " ")
                +(!filterTransaction.filterAccountsAll ? " and t.account_id in (" +filterTransaction.getAccountsListSql()+") ": " ")
                +(TypeTransaction.equalsIgnoreCase("Costs") ? ((filterTransaction.filterGroupsCostsAll ? " ": " and t.group_id in (" +filterTransaction.getGroupsListSqlCosts()+") "))
        			: (filterTransaction.filterGroupsIncomeAll ? " ": " and t.group_id in (" +filterTransaction.getGroupsListSqlIncome()+") ") )
                +(!filterTransaction.filterCurrenciesAll ? " and t.currency in (" +filterTransaction.getCurrencysListSql()+") ": " ")
                +(mbudget_costs >0 ? " and ( t."+strBudget+" is null or t."+strBudget+"<=0) and (t.transfer_id is null or t.transfer_id <= 0) ": " ")
                +(mbudget_planned >0 ? " and ( t.unplannedbudget_id is null or t.unplannedbudget_id<=0) and (t.transfer_id is null or t.transfer_id <= 0) ": " ");
    };
    
    /**
     * Turns a missing map value into an empty string so the bound SQL argument is '' instead of
     * NULL; the sync imports use it for optional names, descriptions and references.
     */
    private Object notNull(Object value){
    	return value == null? "" : value;
    };

    /**
     * Добавление счета
     */
    public long add (String name, String description, String currency_default, 
    		long external_id, long version) {
    	// Delegates with the account open, icon "EMPTY" and sort 0.
    	return add(name, description, currency_default, 
        		external_id, version, false, "EMPTY", 0);
    }

    /**
     * Добавление счета
     */
    public long add (String name, String description, String currency_default,
    		long external_id, long version, boolean isclose, String icon, Integer sort) {


    	ContentValues cV = new ContentValues();
    	cV.put("name", name);
        cV.put("description", description);
        // The upper-case copies are what the LIKE searches in this class compare against, after
        // upper-casing the search text too.
        cV.put("u_name", (name != null? name.toUpperCase():""));
        cV.put("u_description", (description != null? description.toUpperCase():""));
        // When currency_default is null the column is left out, so the row gets the table's
        // default instead of an explicit NULL.
        if(currency_default != null) cV.put("currencydefault", currency_default);
        cV.put("version", version);
        // The local-time text format has fixed width, so plain string comparison on datecreate, as
        // in selectToUpdate, orders rows chronologically.
        cV.put("datecreate", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(System.currentTimeMillis())));
        cV.put("external_id", external_id);
        cV.put("icon", icon);
        // Stored as "1" or "0"; selectAll and the day lists filter on isclose=0.
        cV.put("isclose", isclose? "1": "0");
        cV.put("sort", sort);

        // Returns the new row id, or -1 if the insert failed.
        return db.insert("account", null, cV);
    };

    /**
     * Добавление счета
     */
    public long add(String name, String description, String currency_default, boolean mobile_bank_enabled, String mobile_bank_card_number, String mobile_bank_serv_number, boolean isclose, String icon, String publicId) {
    	// The new account's sort is one more than the number of open accounts, because selectAll
    	// skips closed ones; with three open and two closed accounts it gets 4. Lists are ordered
    	// by sort descending, so a new account tends to appear first.
    	int sort = 0;
    	Cursor cursor = selectAll();
    	if (cursor != null){
    		sort = cursor.getCount() + 1;
    		cursor.close();
    	}
    	
    	ContentValues cV = new ContentValues();
    	cV.put("name", name);
        cV.put("description", description);
        cV.put("currencydefault", currency_default);
        cV.put("u_name", (name != null? name.toUpperCase():""));
        cV.put("u_description", (description != null? description.toUpperCase():""));
        cV.put("datecreate", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(System.currentTimeMillis())));
        // A boolean in ContentValues is bound as 1 or 0, which is what selectSearchMobileBank
        // compares with "1".
        cV.put("mobile_bank_enabled", mobile_bank_enabled);
        cV.put("mobile_bank_card_number", mobile_bank_card_number);
        cV.put("mobile_bank_serv_number", mobile_bank_serv_number);
        cV.put("icon", icon);
        cV.put("isclose", isclose? "1": "0");
        cV.put("sort", sort);
    	// publicid is the cross-device key that the sync methods and the publicid lookups match
    	// on.
    	cV.put("publicid", publicId);
    	
        return db.insert("account", null, cV);
    };
    
    /**
     * Добавление коррекции
     */
    public long addCorrection(long account_id, Currency currency, BigDecimal sum, String publicId) {
    	// Uses the current moment as the correction date and passes -1 as external_id, so no
    	// external_id column is written.
    	return addCorrection(account_id, currency, sum, new Date(System.currentTimeMillis()), -1, publicId);
    };
    
    /**
     * Добавление коррекции
     */
    public long addCorrection(long account_id, Currency currency, BigDecimal sum, Date date,  long external_id, String publicId) {
    	//Если счет найден
    	final Cursor cursor = selectOneCurrencySum(account_id, currency);
    	
    	// selectOneCurrencySum runs an aggregate without GROUP BY, which always yields exactly one
    	// row, so the cursor is non-null whenever the query runs; the sum column is NULL when the
    	// account has no rows in that currency up to now.
    	if (cursor != null){
    		final ContentValues cV = new ContentValues();
    		BigDecimal sumDatabase = new BigDecimal(0);
    		try {
    			// On a NULL sum getString returns null, the BigDecimal constructor throws, and the
    			// empty catch leaves the balance at zero.
    			sumDatabase = new BigDecimal(cursor.getString(cursor.getColumnIndex("sum")));
    		}catch (Exception e){}
    		cursor.close();
    		
    		//Если суммы равны ни чего не делаем
    		if (sumDatabase.compareTo(sum) == 0) return -1;

    		// Writes only the difference, with its sign in stype, so that the account's
    		// SUM(sum*stype) lands on the requested target. Balance 100 and target 80 give stype
    		// -1 and sum 20, since 100 + 20*-1 = 80; target 130 gives stype 1 and sum 30. Equal
    		// amounts returned -1 above without inserting.
    		if (sum.compareTo(sumDatabase) > 0){
    			cV.put("stype", "1");
    			cV.put("sum", sum.subtract(sumDatabase).toString());
    		}else{
    			cV.put("stype", "-1");
    			cV.put("sum", sumDatabase.subtract(sum).toString());
    		}
    		cV.put("currency", currency.getCode());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            cV.put("datecreate", sdf.format(new Date(System.currentTimeMillis())));
            // date is the effective date and datecreate the moment of writing; balance queries
            // only count rows with date up to now, so a future-dated correction only moves the
            // balance once that date passes.
            cV.put("date", sdf.format(date));
            cV.put("dtype", "Correction");
            cV.put("account_id", String.valueOf(account_id));
            cV.put("publicid", publicId);
            
            // Only a positive external id is stored; the short overload passes -1 and so leaves
            // the column unset.
            if (external_id > 0)
            	cV.put("external_id", external_id);
            
    		// Returns the new correction's row id, or -1 if the insert failed.
    		return db.insert("transactiontab", null, cV);
    		
    	}
    	// Reached only when selectOneCurrencySum returns no cursor.
    	return -1;
    };
    
    /**
     * Добавление коррекции
     */
    public long addFieldCorrection(long account_id, Currency currency, BigDecimal sum, String stype, Date date,  long external_id) {
    	//Если счет найден
    	final Cursor cursor = selectOneCurrencySum(account_id, currency);
    	
    	// The balance cursor serves only as a check that the query ran; unlike addCorrection the
    	// sum and stype are stored exactly as passed, without comparing to the current balance.
    	// Balance queries multiply sum by stype, so the caller supplies the sign there.
    	if (cursor != null){
    		final ContentValues cV = new ContentValues();
    			
    		
    		cursor.close();
    		cV.put("stype", stype);
    		
    		cV.put("sum", sum.toString());
    		cV.put("currency", currency.getCode());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            cV.put("datecreate", sdf.format(new Date(System.currentTimeMillis())));
            cV.put("date", sdf.format(date));
            cV.put("dtype", "Correction");
            cV.put("account_id", String.valueOf(account_id));
            
            if (external_id > 0)
            	cV.put("external_id", external_id);
            
    		// Returns the new row id; no publicid is written by this method.
    		return db.insert("transactiontab", null, cV);
    		
    	}
    	return -1;
    };
    
    /**
     * Добавление перевода
     */
    public long addTransfer(String name, String description, long account_id_from, long account_id_to,  
    						Currency currency, BigDecimal sum, Date date, long external_id,
    		long version_from, long version_to, long version) {
    	
    	long id_return = -1;
    	// Every write below shares one transaction: it is marked successful only when all inserts
    	// and both back-link updates report success, and endTransaction in the finally block rolls
    	// everything back otherwise, including when an exception escapes.
    	this.db.beginTransaction();
    	try{
	    	
	    	Income income = new Income(context, this.db);
	    	
	    	// Each leg gets a fresh upper-case UUID as its public id; this overload stores
	    	// external_id and version on the transfer row instead of a transfer public id.
	    	String t_to_p_id = UUID.randomUUID().toString().toUpperCase();
	    	// The income leg credits the destination account and the costs leg debits the source
	    	// account with the same amount and date.
	    	long t_to_id = income.add(name, description, account_id_to, currency, sum, date, -1, version_to, t_to_p_id);
	    	
	    	Costs costs = new Costs(context, this.db);
	    	
	    	String t_from_p_id = UUID.randomUUID().toString().toUpperCase();
	    	long t_from_id = costs.add(name, description, account_id_from, currency, sum, date, -1, version_from, t_from_p_id);
	    	
	    	// SynchDb is given the same handle, so the two dispatcher entries commit or roll back
	    	// together with the transfer.
	    	SynchDb synchDb = new SynchDb(context, this.db);
			
			// Queues ADD_COSTS and ADD_INCOME entries for the legs under their new public ids.
			synchDb.addToDispatcherPublic("ADD_COSTS", "transactiontab", t_from_id, t_from_p_id);
			synchDb.addToDispatcherPublic("ADD_INCOME", "transactiontab", t_to_id, t_to_p_id);
	                
	        final ContentValues cV = new ContentValues();
	        cV.put("name", name);
	        cV.put("description", description);
	        cV.put("u_name", (name != null? name.toUpperCase():""));
	        cV.put("u_description", (description != null? description.toUpperCase():""));
	        cV.put("currency", currency.getCode());
	        cV.put("sum", sum.toString());
	        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        cV.put("datecreate", sdf.format(new Date(System.currentTimeMillis())));
	        cV.put("date", sdf.format(date));
	        // The transfer row stores both leg ids and both account ids; editTransfer and
	        // deleteTransfer find the legs through these columns or through the legs' transfer_id.
	        cV.put("to_transaction_id", String.valueOf(t_to_id));
	        cV.put("from_transaction_id", String.valueOf(t_from_id));
	        cV.put("to_account_id", String.valueOf(account_id_to));
	        cV.put("from_account_id", String.valueOf(account_id_from));
	        cV.put("external_id", external_id);
	        cV.put("version", version);
	        
	        // id_return holds the new transfer id, or -1 if the insert failed.
	        id_return = db.insert("transfer", null, cV);
	        
	        final ContentValues cV2 = new ContentValues();
	        // Back-link from each leg to the transfer; selectListTransactions uses it to mark rows
	        // as TRANSFER, and buildWhereString uses it to drop transfers from budget views.
	        cV2.put("transfer_id", String.valueOf(id_return));
	        int update_income = db.update("transactiontab", cV2, "_id=?", new String [] {String.valueOf(t_to_id)});
	        int update_costs= db.update("transactiontab", cV2, "_id=?", new String [] {String.valueOf(t_from_id)});
	            
	        // If any id is not positive or either update touched no row, the transaction is not
	        // marked successful and endTransaction discards all the writes.
	        if(t_to_id > 0 && t_from_id > 0 && id_return > 0 && update_income > 0 && update_costs > 0)
	        	this.db.setTransactionSuccessful();
        }finally{
        	this.db.endTransaction();
        }
    	
        // Returns the value the transfer insert produced.
        return id_return;
    };
    
    /**
     * Добавление перевода
     */
    public long addTransfer(String name, String description, long account_id_from, long account_id_to,  
			Currency currency, BigDecimal sum, Date date, String publicId) {
	
		// Same three-row flow as the overload above, except that the given publicId is stored on
		// the transfer row and no external_id or version is written.
		long id_return = -1;
		this.db.beginTransaction();
		try{
	    	
	    	Income income = new Income(context, this.db);
	    	
	    	String t_to_p_id = UUID.randomUUID().toString().toUpperCase();
	    	// The legs are created through the Income and Costs overloads that take no version
	    	// argument.
	    	long t_to_id = income.add(name, description, account_id_to, currency, sum, date, -1, t_to_p_id);
	    	
	    	Costs costs = new Costs(context, this.db);
	    	String t_from_p_id = UUID.randomUUID().toString().toUpperCase();
	    	long t_from_id = costs.add(name, description, account_id_from, currency, sum, date, -1, t_from_p_id);
	    	
	    	SynchDb synchDb = new SynchDb(context, this.db);
			
			synchDb.addToDispatcherPublic("ADD_COSTS", "transactiontab", t_from_id, t_from_p_id);
			synchDb.addToDispatcherPublic("ADD_INCOME", "transactiontab", t_to_id, t_to_p_id);
	    	
	      	final ContentValues cV = new ContentValues();
	        cV.put("name", name);
	        cV.put("description", description);
	        cV.put("u_name", (name != null? name.toUpperCase():""));
	        cV.put("u_description", (description != null? description.toUpperCase():""));
	        cV.put("currency", currency.getCode());
	        cV.put("sum", sum.toString());
	        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        cV.put("datecreate", sdf.format(new Date(System.currentTimeMillis())));
	        cV.put("date", sdf.format(date));
	        cV.put("to_transaction_id", String.valueOf(t_to_id));
	        cV.put("from_transaction_id", String.valueOf(t_from_id));
	        cV.put("to_account_id", String.valueOf(account_id_to));
	        cV.put("from_account_id", String.valueOf(account_id_from));
			// The caller's public id identifies the transfer row itself, while the legs get the
			// UUIDs generated above.
			cV.put("publicid", publicId);
			
	        
	        
	        id_return = db.insert("transfer", null, cV);
	        
	        final ContentValues cV2 = new ContentValues();
	        cV2.put("transfer_id", String.valueOf(id_return));
	        int update_income = db.update("transactiontab", cV2, "_id=?", new String [] {String.valueOf(t_to_id)});
	        int update_costs= db.update("transactiontab", cV2, "_id=?", new String [] {String.valueOf(t_from_id)});
	            
	        
	        if(t_to_id > 0 && t_from_id > 0 && id_return > 0 && update_income > 0 && update_costs > 0)
	        	this.db.setTransactionSuccessful();
        }finally{
        	this.db.endTransaction();
        }
    	
		return id_return;
	};

    /**
     * Удаление счета
     */
    public int delete (long id) {
    	// Order matters: the account's own transactions go first, including its transfer legs, so
    	// the later cleanup only touches legs on the other side of each transfer.
    	int id_return = db.delete("transactiontab", "account_id=?",
				new String[] { String.valueOf(id) });

		// Finds every transfer that touches the account from either side.
		final Cursor cursor = db.query("transfer", null, "to_account_id=? OR from_account_id=?",
				new String[] { String.valueOf(id), String.valueOf(id) }, null, null, null);
		while (cursor.moveToNext()) {
			long id_to = cursor.getLong(cursor.getColumnIndex("to_transaction_id"));
			long id_from = cursor.getLong(cursor.getColumnIndex("from_transaction_id"));

			final ContentValues cV = new ContentValues();
			cV.put("transfer_id", -1);
			// Sets transfer_id to -1 on both legs; the leg on this account was already deleted, so
			// the surviving leg on the other account becomes an ordinary income or cost row.
			db.update("transactiontab", cV, "_id=? OR _id=?",
					new String[] { String.valueOf(id_to),
							String.valueOf(id_from) });
		}
		cursor.close();

		// The result adds up deleted transactions, deleted transfers and the deleted account row;
		// the leg updates are not counted.
		id_return = id_return
				+ db.delete("transfer", "to_account_id=? OR from_account_id=?",
						new String[] { String.valueOf(id), String.valueOf(id) });
    	
    	
    	String publicId= null;
    	// The public id is read before the account row is deleted, because the dispatcher entry
    	// needs it and the row will be gone afterwards.
    	final Cursor cursor2 = selectOneField(id);
    	
    	if (cursor2 != null){
    		publicId = cursor2.getString(cursor2.getColumnIndex("publicid"));
    		cursor2.close();
    	}
    	
    	id_return = id_return + db.delete("account", "_id=?", new String[] { String.valueOf(id) });
    	
    	if (publicId != null){
    		SynchDb synchDb = new SynchDb(context, this.db);
    		// Queues DELETE_ACCOUNT with table id -1 and the public id; the sync service starts
    		// only if the entry was stored and the pr_is_sync preference is on, which defaults to
    		// off.
    		long mIdDS = synchDb.addToDispatcherPublic("DELETE_ACCOUNT", "account", -1, publicId);
    		if (mIdDS > 0 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pr_is_sync), false))
    			context.startService(new Intent(context, SyncService4.class));
    	}
    
    	return id_return;
    };
    
    /**
     * Reads the row's public id first, deletes the row by _id without checking its dtype, queues
     * DELETE_CORRECTION when a public id existed, and then refreshes both home-screen widgets
     * because balances changed.
     */
    public int deleteCorrection (long id) {
    	String publicId= null;
    	final Cursor cursor2 = selectOneFieldCorrection(id);
    	
    	if (cursor2 != null){
    		publicId = cursor2.getString(cursor2.getColumnIndex("publicid"));
    		cursor2.close();
    	}
    	
    	int res = db.delete("transactiontab", "_id=?", new String[] { String.valueOf(id) });
    	
    	if (publicId != null){
    		SynchDb synchDb = new SynchDb(context, this.db);
    		long mIdDS = synchDb.addToDispatcherPublic("DELETE_CORRECTION", "transactiontab", -1, publicId);
    		if (mIdDS > 0 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pr_is_sync), false))
    			context.startService(new Intent(context, SyncService4.class));
    	}
    	
    	
    	// Called whether or not a row was deleted.
    	Widget1x2.updateTheWidget();
    	Widget2x1.updateTheWidget();
    	
    	return res;
    };
    
    /**
     * Removes the account with this external id together with its transactions; no dispatcher
     * entry is queued here, unlike delete.
     */
    public int deleteExternal (long external_id) {
    	//Перед удалением удаляем транзакции
    	final Cursor cursor = selectExternal(external_id);
    	
    	if (cursor != null){
    		// The cursor is positioned on the first matching account, so only that account's
    		// transactions are removed, while the final delete removes every account with this
    		// external id.
    		long id = cursor.getLong(cursor.getColumnIndex("_id"));
    		db.delete("transactiontab", "account_id=?", new String[] { String.valueOf(id) });
    		cursor.close();
    	}    	
    	
    	return db.delete("account", "external_id=?", new String[] { String.valueOf(external_id) });
    };
    
    /**
     * Unlike delete, the legs of the transfer are deleted outright rather than unlinked. Returns
     * the number of legs plus transfer rows removed, or -1 when no transfer has this external id.
     */
    public int deleteExternalTransfer (long external_id) {
    	//Перед удалением удаляем транзакции
    	final Cursor cursor = selectExternalTransfer(external_id);
    	
    	if (cursor != null){
    		long id = cursor.getLong(cursor.getColumnIndex("_id"));
    		int res = db.delete("transactiontab", "transfer_id=?", new String[] { String.valueOf(id) });
    		res += db.delete("transfer", "_id=?", new String[] { String.valueOf(id) });
    		cursor.close();
    		return res;
    	}    	
    	
    	return (-1);
    };
    
    /**
     * The public id is upper-cased for both the lookup and the delete, so it must not be null. No
     * dispatcher entry is queued.
     */
    public int deletePublicId (String publicId) {
    	final Cursor cursor = selectPublicId(publicId);
    	
    	if (cursor != null){
    		long id = cursor.getLong(cursor.getColumnIndex("_id"));
    		db.delete("transactiontab", "account_id=?", new String[] { String.valueOf(id) });
    		cursor.close();
    	}    	
    	
    	return db.delete("account", "publicid=?", new String[] { publicId.toUpperCase() });
    };
    
    public int deleteTransactionPublicId (String publicId) {
    	// Matches the upper-cased public id; no dispatcher entry is queued.
    	return db.delete("transactiontab", "publicid=?", new String[] { publicId.toUpperCase() });
    }
    
    /**
     * Deletes both legs through their transfer_id and then the transfer row, and queues
     * DELETE_TRANSFER when the row had a public id. The return value counts only transfer rows, so
     * it is 0 or 1 and ignores the legs.
     */
    public int deleteTransfer(long id) {
    	String publicId = null;
    	final Cursor cursor = selectOneTransfer(id);
    	
    	if (cursor != null){
    		publicId = cursor.getString(cursor.getColumnIndex("publicid")); 
    	}
    	
    	if (cursor != null) cursor.close();
    	db.delete("transactiontab", "transfer_id=?", new String[] { String.valueOf(id) });
    	
    	int res = db.delete("transfer", "_id=?", new String[] { String.valueOf(id) });
    	
    	if (publicId != null){
    		SynchDb synchDb = new SynchDb(context, this.db);
    		long mIdDS = synchDb.addToDispatcherPublic("DELETE_TRANSFER", "transfer", -1, publicId);
    		if (mIdDS > 0 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pr_is_sync), false))
    			context.startService(new Intent(context, SyncService4.class));
    	}
    	
    	return res;
    }
    
    /**
     * The sync counterpart of deleteTransfer: it queues nothing and returns the number of legs
     * plus transfer rows removed, or 0 when the public id matches no transfer.
     */
    public int deleteTransferPublicId(String publicId) {
    	int res = 0;
    	final Cursor cursor = selectTransferPublic(publicId);
    	
    	if (cursor != null){
    		long id = cursor.getLong(cursor.getColumnIndex("_id"));
    		
        	res = db.delete("transactiontab", "transfer_id=?", new String[] { String.valueOf(id) });
        	
        	res += db.delete("transfer", "_id=?", new String[] { String.valueOf(id) });
        	cursor.close();        	
    	}
    	
    	return res;
    }
    
    /**
     *Редактирование счета
     */
    public int edit (long id, long external_id) {
    	final ContentValues cV = new ContentValues();
        cV.put("external_id", external_id);

        // Changes only the external id link and leaves datecreate untouched.
        return db.update("account", cV, "_id=?",
                new String[] {String.valueOf(id)});
    };
    
    /**
     *Редактирование счета
     */
    public int edit (long id, long external_id, long version) {
    	final ContentValues cV = new ContentValues();
        cV.put("external_id", external_id);
        cV.put("version", version);
        return db.update("account", cV, "_id=?",
                new String[] {String.valueOf(id)});
    };

    /**
     *Редактирование счета
     */
    public int edit (long id, String name, String description, String currency_default) {
    	final ContentValues cV = new ContentValues();
    	cV.put("name", name);
        cV.put("description", description);
        cV.put("currencydefault", currency_default);
        cV.put("u_name", (name != null? name.toUpperCase():""));
        cV.put("u_description", (description != null? description.toUpperCase():""));
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // datecreate is rewritten to now on every edit, so it acts as a last-changed stamp that
        // selectToUpdate compares against.
        cV.put("datecreate", sdf.format(new Date(System.currentTimeMillis())));


        int res = db.update("account", cV, "_id=?",
                new String[] {String.valueOf(id)});
        
        // EDIT_ACCOUNT is queued under the local id only when a row actually changed.
        if (res > 0){
        	SynchDb synchDb = new SynchDb(context, this.db);
        	long mIdDS = synchDb.addToDispatcherPublic("EDIT_ACCOUNT", "account", id);
    		if (mIdDS > 0 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pr_is_sync), false))
    			context.startService(new Intent(context, SyncService4.class));
        }

        return res;
    };

    /**
     *Редактирование счета
     */
    public int edit (long id, String name, String description,
    		String currency_default, long version) {
    	// Passing the defaults means the existing row's icon becomes "EMPTY", isclose becomes open
    	// and sort becomes 0.
    	return edit(id, name, description, currency_default, version, false, "EMPTY", 0);
    };

    /**
     *Редактирование счета
     */
    public int edit (long id, String name, String description,
    		String currency_default, long version,
    		boolean isclose, String icon, Integer sort) {
    	// Unlike the four-argument edit, this overload queues nothing in the dispatcher.
    	final ContentValues cV = new ContentValues();
    	cV.put("name", name);
        cV.put("description", description);
        cV.put("u_name", (name != null? name.toUpperCase():""));
        cV.put("u_description", (description != null? description.toUpperCase():""));
        // A null currency leaves the stored default currency unchanged instead of clearing it.
        if(currency_default != null) cV.put("currencydefault", currency_default);
        cV.put("version", version);
        cV.put("icon", icon);
        cV.put("isclose", isclose? "1": "0");
        cV.put("sort", sort);
        
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cV.put("datecreate", sdf.format(new Date(System.currentTimeMillis())));

        return db.update("account", cV, "_id=?",
                new String[] {String.valueOf(id)});
    };

    /**
     *Редактирование счета
     */
    public int edit (long id, String name, String description, String currency_default,
			boolean mobile_bank_enabled, String mobile_bank_card_number, String mobile_bank_serv_number, boolean isclose, String icon) {
    	// Updates the mobile-bank fields used by selectSearchMobileBank but leaves sort alone; a
    	// successful update queues EDIT_ACCOUNT like the four-argument edit.
    	final ContentValues cV = new ContentValues();
        cV.put("name", name);
        cV.put("description", description);
        cV.put("currencydefault", currency_default);
        cV.put("u_name", (name != null? name.toUpperCase():""));
        cV.put("u_description", (description != null? description.toUpperCase():""));
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cV.put("datecreate", sdf.format(new Date(System.currentTimeMillis())));
        cV.put("mobile_bank_enabled", mobile_bank_enabled);
        cV.put("mobile_bank_card_number", mobile_bank_card_number);
        cV.put("mobile_bank_serv_number", mobile_bank_serv_number);
        cV.put("icon", icon);
        cV.put("isclose", isclose? "1": "0");

        int res = db.update("account", cV, "_id=?",
                new String[] {String.valueOf(id)});
        
        if (res > 0){
        	SynchDb synchDb = new SynchDb(context, this.db);
        	long mIdDS = synchDb.addToDispatcherPublic("EDIT_ACCOUNT", "account", id);
    		if (mIdDS > 0 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pr_is_sync), false))
    			context.startService(new Intent(context, SyncService4.class));
        }

        return res;
    }
    
    /**
     * Records the server-side id of a correction row.
     */
    public int editCorrection (long id, long external_id) {
    	final ContentValues cV = new ContentValues();
        cV.put("external_id", external_id);

        return db.update("transactiontab", cV, "_id=?",
                new String[] {String.valueOf(id)});
    };
    
    /*
     * Редактируем счет по внешнему ключу
     * */
    public int editExternal(long external_id , String name, String description) {
    	// Updates every account carrying this external id; datecreate is not refreshed, so the
    	// change does not show up in selectToUpdate.
    	final ContentValues cV = new ContentValues();
    	cV.put("name", name);
        cV.put("description", description);
        cV.put("u_name", (name != null? name.toUpperCase():""));
        cV.put("u_description", (description != null? description.toUpperCase():""));

        return db.update("account", cV, "external_id=?", new String[] {String.valueOf(external_id)});
    };
    
    public int editExternal(long external_id , String name, String description, long version) {
    	final ContentValues cV = new ContentValues();
    	cV.put("name", name);
        cV.put("description", description);
        cV.put("u_name", (name != null? name.toUpperCase():""));
        cV.put("u_description", (description != null? description.toUpperCase():""));
        cV.put("version", version);

        return db.update("account", cV, "external_id=?", new String[] {String.valueOf(external_id)});
    };
    
    /**
     * Records the server-side id of a transfer row.
     */
    public int editTransfer(long transfer_id, long external_id) {
    	final ContentValues cV = new ContentValues();
        cV.put("external_id", external_id);

        return db.update("transfer", cV, "_id=?",
                new String[] {String.valueOf(transfer_id)});
    };
    
    /*
     * Редактируем внешний ключ и версию перевода
     * */
    public int editTransfer(long transfer_id, long external_id, long version) {
    	final ContentValues cV = new ContentValues();
        cV.put("external_id", external_id);
        cV.put("version", version);

        return db.update("transfer", cV, "_id=?",
                new String[] {String.valueOf(transfer_id)});
    };
    
    /*
     * Редактируем перевод
     * */
    public int editTransfer(long transfer_id, String name, String description, 
    		long account_id_from, long account_id_to,  
			Currency currency, BigDecimal sum, Date date) {
    	
    	//Получаем идентификаторы транзакции
    	long t_to_id = -1;
    	long t_from_id = -1;
    	
    	// selectOneTransfer returns null for an unknown transfer id, so the transfer must exist
    	// before this call; the cursor is already on its single row.
    	final Cursor curT_id = selectOneTransfer(transfer_id);
    	t_from_id = curT_id.getLong(curT_id.getColumnIndex("from_transaction_id"));
    	t_to_id = curT_id.getLong(curT_id.getColumnIndex("to_transaction_id"));
    	curT_id.close();
    	
    	int res_edit = 0;    	
    	Income income = new Income(context, this.db);
    	// Both legs are rewritten with the new accounts, currency, amount and date, so changing a
    	// transfer's accounts also moves its legs.
    	res_edit += income.edit(t_to_id, name, description, account_id_to, currency, sum, date, -1);
    	Costs costs = new Costs(context, this.db);
    	res_edit += costs.edit(t_from_id, name, description, account_id_from, currency, sum, date, -1);
    	
    	SynchDb synchDb = null;
		synchDb = new SynchDb(context, this.db);
		
		// Queues edits for the two legs under their local ids; the transfer row itself gets no
		// dispatcher entry.
		synchDb.addToDispatcherPublic("EDIT_COSTS", "transactiontab", t_from_id);
		synchDb.addToDispatcherPublic("EDIT_INCOME", "transactiontab", t_to_id);
    	
      	// The leg ids read above are written back unchanged; datecreate becomes now.
      	final ContentValues cV = new ContentValues();
        cV.put("name", name);
        cV.put("description", description);
        cV.put("u_name", (name != null? name.toUpperCase():""));
        cV.put("u_description", (description != null? description.toUpperCase():""));
        cV.put("currency", currency.getCode());
        cV.put("sum", sum.toString());
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cV.put("datecreate", sdf.format(new Date(System.currentTimeMillis())));
        cV.put("date", sdf.format(date));
        cV.put("to_transaction_id", String.valueOf(t_to_id));
        cV.put("from_transaction_id", String.valueOf(t_from_id));
        cV.put("to_account_id", String.valueOf(account_id_to));
        cV.put("from_account_id", String.valueOf(account_id_from));


        int res = db.update("transfer", cV, "_id=?",
                new String[] {String.valueOf(transfer_id)});      

        // Adds the row counts of the two leg edits and the transfer update; a full success on one
        // transfer gives 3.
        return (res_edit + res);
    };
    
    /*
     * Редактируем перевод
     * */
    public int editTransfer(long transfer_id, String name, String description, 
    		long account_id_from, long account_id_to,  
			Currency currency, BigDecimal sum, Date date, long version) {
    	//Получаем идентификаторы транзакции
    	long t_to_id = -1;
    	long t_from_id = -1;
    	
    	// Same flow as the overload above, with the given version also stored on the transfer row.
    	final Cursor curT_id = selectOneTransfer(transfer_id);
    	t_from_id = curT_id.getLong(curT_id.getColumnIndex("from_transaction_id"));
    	t_to_id = curT_id.getLong(curT_id.getColumnIndex("to_transaction_id"));
    	curT_id.close();
    	
    	int res_edit = 0;    	
    	Income income = new Income(context, this.db);
    	res_edit += income.edit(t_to_id, name, description, account_id_to, currency, sum, date, -1);
    	Costs costs = new Costs(context, this.db);
    	res_edit += costs.edit(t_from_id, name, description, account_id_from, currency, sum, date, -1);
    	
    	SynchDb synchDb = null;
		synchDb = new SynchDb(context, this.db);
		synchDb.addToDispatcherPublic("EDIT_COSTS", "transactiontab", t_from_id);
		synchDb.addToDispatcherPublic("EDIT_INCOME", "transactiontab", t_to_id);
		
    	
      	final ContentValues cV = new ContentValues();
        cV.put("name", name);
        cV.put("description", description);
        cV.put("u_name", (name != null? name.toUpperCase():""));
        cV.put("u_description", (description != null? description.toUpperCase():""));
        cV.put("currency", currency.getCode());
        cV.put("sum", sum.toString());
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cV.put("datecreate", sdf.format(new Date(System.currentTimeMillis())));
        cV.put("date", sdf.format(date));
        cV.put("to_transaction_id", String.valueOf(t_to_id));
        cV.put("from_transaction_id", String.valueOf(t_from_id));
        cV.put("to_account_id", String.valueOf(account_id_to));
        cV.put("from_account_id", String.valueOf(account_id_from));
        // The version is the only column this overload writes that the other one does not.
        cV.put("version", version);

        int res = db.update("transfer", cV, "_id=?",
                new String[] {String.valueOf(transfer_id)});      

        return (res_edit + res);
    };
    
    public int editTransferVersion(long id, long version) {
    	final ContentValues cV = new ContentValues();
    	cV.put("version", version);
        return db.update("transfer", cV, "_id=?",
                new String[] {String.valueOf(id)});
    }
    
    public int editVersion(long id, long version) {
    	final ContentValues cV = new ContentValues();
    	cV.put("version", version);
        return db.update("account", cV, "_id=?",
                new String[] {String.valueOf(id)});
    }

    /**
     * Возвращаем дескриптор базы данных
     *
     * @return SQLiteDatabase
     */
    public SQLiteDatabase getSQLiteDatabase(){
    	// Exposes the shared handle so callers can run their own queries or transactions on the
    	// same connection.
    	return db;
    };


    public int insertOrUpdateAccount(List<Map<String, String>> list, ParseJsonV4 parser, int size_array){
    	// A null or empty list writes nothing and returns 0.
    	if(list == null) return 0;
		else
			if(list !=null && list.size()==0)
				return 0;
    	
    	int id_return = 0;
        
        try {
        	// The whole import runs in one transaction, so a failure in any chunk discards every
        	// chunk.
        	this.db.beginTransaction();

			StringBuffer query;

			// Records are written in chunks of size_array, one multi-row statement per chunk; 250
			// records with size_array 100 give statements of 100, 100 and 50 rows. size_array must
			// be positive, since j advances by it, and 17 bound values per row times size_array
			// must stay within SQLite's limit on parameters per statement.
			for(int j=0; j<list.size();j+=size_array){
				query=new StringBuffer("insert or replace into account (_id, name, description, u_name, u_description, datecreate, currencydefault, version, isclose, icon, sort, publicid, external_id, own, mobile_bank_enabled, mobile_bank_card_number, mobile_bank_serv_number) values ");
				LinkedList<Object> params = new LinkedList<Object>();
				String sep="";
				for (int i=j;i<j+size_array;i++){
					if(i>=list.size()) break;
					
					final Map<String,String> value=list.get(i);
					
					query.append(sep);
					sep=", ";

					// _id comes from a publicid subquery, so an existing account is replaced in
					// place under its local id, while an unknown public id yields NULL and SQLite
					// assigns a new rowid. datecreate keeps the stored value or falls back to
					// CURRENT_TIMESTAMP, and the three mobile-bank columns keep their local values
					// or defaults because the incoming map is never read for them.
					query.append("((select _id from account where publicid = ?), COALESCE(?, ''), ?, ?, ?, COALESCE((select datecreate from account where publicid = ?), CURRENT_TIMESTAMP), ?, ?, ?, ?, ?, ?, ?, ?, COALESCE((select mobile_bank_enabled from account where publicid = ?), 0), COALESCE((select mobile_bank_card_number from account where publicid = ?), ''), COALESCE((select mobile_bank_serv_number from account where publicid = ?), ''))");
					
					int version, sort;
					
					// Version and sort fall back to 0 when missing or not numeric.
					try{version= Integer.parseInt(value.get("v"));}catch(final Exception e){version=0;}
					try{sort= Integer.parseInt(value.get("s"));}catch(final Exception e){sort=0;}
					
					// Only the text "true", in any case, marks the account closed; anything else,
					// including a missing value, leaves it open.
					String strIsClose = value.get("c");
					boolean isClose = false;
					if (strIsClose != null && strIsClose.equalsIgnoreCase("true"))
						isClose = true;
					
					String strOwn = value.get("own");
					boolean own = false;
					if (strOwn != null && strOwn.equalsIgnoreCase("true"))
						own = true;
					
					// eid is parsed strictly, so a missing or non-numeric value throws, the catch
					// below returns -1 and the whole import rolls back.
					final long external_id = Long.parseLong(value.get("eid"));
					
					// The order must match the 17 placeholders of the row tuple; the public id
					// fills five of them. The "n", "d" and "pid" values are upper-cased, so they
					// must not be null.
					params.add(value.get("pid").toUpperCase());
					params.add(value.get("n"));
					params.add(value.get("d"));
					params.add(value.get("n").toUpperCase());
					params.add(value.get("d").toUpperCase());
					params.add(value.get("pid").toUpperCase());
					params.add(value.get("cd"));
					params.add(version);
					params.add(isClose? 1 : 0);
					params.add(value.get("i"));
					params.add(sort);
					params.add(value.get("pid").toUpperCase());
					params.add(external_id);
					params.add(own? 1: 0);
					params.add(value.get("pid").toUpperCase());
					params.add(value.get("pid").toUpperCase());
					params.add(value.get("pid").toUpperCase());
					
					// Reports progress once per record; id_return ends as the index of the last
					// record handled, so 250 records return 249.
					parser.sendProcent();
					//Индекс последней обработанной записи
					id_return = i;
				}
				
				// params is a flat list spanning every tuple of the chunk, bound positionally.
				this.db.execSQL(query.toString(), params.toArray());
	
			}

			// Reached only when no statement threw, so the commit covers every chunk.
			this.db.setTransactionSuccessful();

        }catch(final Exception e){
        	Log.e("-=zalbezo=-", "ERROR insertOrUpdateAccount :"+e.getMessage());
            // Any failure is logged and reported as -1.
            id_return=-1;
        }finally{
        	this.db.endTransaction();
        }
        
        return id_return;
    }
    
    public int insertOrUpdateTransfer(List<Map<String, String>> list, ParseJsonV4 parser, int size_array){
    	// A null or empty list writes nothing and returns 0.
    	if(list == null) return 0;
		else if(list != null && list.size() == 0) return 0;
    	
    	int id_return = 0;
        try {
        	// Row template for rewriting a transfer leg in transactiontab: every column is copied
        	// from the existing row with the leg's public id, except transfer_id, which is looked
        	// up from the transfer's public id. If no transaction has that public id, every
        	// subquery yields NULL and only the trailing publicid value is set.
        	StringBuffer query_t_to_insert  = new StringBuffer(""
        			+ "( "
        				+ "(select _id from transactiontab where publicid = ?), "
        				+ "(select dtype from transactiontab where publicid = ?), "
        				+ "(select stype from transactiontab where publicid = ?), "
        				+ "(select name from transactiontab where publicid = ?), "
        				+ "(select description from transactiontab where publicid = ?), "
        				+ "(select u_name from transactiontab where publicid = ?), "
        				+ "(select u_description from transactiontab where publicid = ?), "
        				+ "(select currency from transactiontab where publicid = ?), "
        				+ "(select sum from transactiontab where publicid = ?), "
        				+ "(select date from transactiontab where publicid = ?), "
        				+ "(select datecreate from transactiontab where publicid = ?), "
        				+ "(select group_id from transactiontab where publicid = ?), "
        				+ "(select account_id from transactiontab where publicid = ?), "
        				+ "(select _id from transfer where publicid = ?), "
        				+ "(select budgetcosts_id from transactiontab where publicid = ?), "
        				+ "(select budgetincome_id from transactiontab where publicid = ?), "
        				+ "(select unplannedbudget_id from transactiontab where publicid = ?), "
        				+ "(select version from transactiontab where publicid = ?), "
        				+ "(select external_id from transactiontab where publicid = ?), "
        				+ "? "
        			+ ") ");
        	
        	// Identical template for the other leg; each template has 20 placeholders, filled from
        	// params_t_to_in and params_t_from_in.
        	StringBuffer query_t_from_insert  = new StringBuffer(" "
        			+ "( "
    				+ "(select _id from transactiontab where publicid = ?), "
    				+ "(select dtype from transactiontab where publicid = ?), "
    				+ "(select stype from transactiontab where publicid = ?), "
    				+ "(select name from transactiontab where publicid = ?), "
    				+ "(select description from transactiontab where publicid = ?), "
    				+ "(select u_name from transactiontab where publicid = ?), "
    				+ "(select u_description from transactiontab where publicid = ?), "
    				+ "(select currency from transactiontab where publicid = ?), "
    				+ "(select sum from transactiontab where publicid = ?), "
    				+ "(select date from transactiontab where publicid = ?), "
    				+ "(select datecreate from transactiontab where publicid = ?), "
    				+ "(select group_id from transactiontab where publicid = ?), "
    				+ "(select account_id from transactiontab where publicid = ?), "
    				+ "(select _id from transfer where publicid = ?), "
    				+ "(select budgetcosts_id from transactiontab where publicid = ?), "
    				+ "(select budgetincome_id from transactiontab where publicid = ?), "
    				+ "(select unplannedbudget_id from transactiontab where publicid = ?), "
    				+ "(select version from transactiontab where publicid = ?), "
    				+ "(select external_id from transactiontab where publicid = ?), "
    				+ "? "
    			+ ") ");
        	
			// No transaction is opened in this method, so chunks already executed stay written
			// when a later one fails, unless the caller holds a transaction on the handle.
			String sep="";
			int i=0;
			
			for(int j=0; j<list.size();j+=size_array){
				// Each chunk builds three statements: one for transfer rows and one for each leg.
				StringBuffer query_t_to  = new StringBuffer("replace into transactiontab "
						+ "(_id, dtype, stype, name, description, u_name, u_description, currency, sum, date, datecreate, group_id, account_id, transfer_id, budgetcosts_id, budgetincome_id, unplannedbudget_id, version, external_id, publicid) values ");
				StringBuffer query_t_from  = new StringBuffer("replace into transactiontab "
						+ "(_id, dtype, stype, name, description, u_name, u_description, currency, sum, date, datecreate, group_id, account_id, transfer_id, budgetcosts_id, budgetincome_id, unplannedbudget_id, version, external_id, publicid) values ");
	        	StringBuffer query  = new StringBuffer("insert or replace into transfer "
						+ "(_id, name, description, u_name, u_description, currency, sum, date, datecreate, to_account_id, from_account_id, to_transaction_id, from_transaction_id, version, publicid, external_id) values ");
	        	
	        	LinkedList<Object> params = new LinkedList<Object>();
	        	LinkedList<Object> params_t_to_in = new LinkedList<Object>();
	        	LinkedList<Object> params_t_from_in = new LinkedList<Object>();
	        	
				// The separator is reset for each chunk, so the first tuple of every statement has
				// no leading comma.
				sep="";
				
				for (i=j;i<j+size_array;i++){
					if(i>=list.size()) break;
					
					final Map<String,String> value=list.get(i);
					
					// Records missing any of the four account or leg public ids, null or empty,
					// are skipped entirely: no tuple, no parameters and no progress call, so
					// id_return is not advanced for them.
					if(value.get("afrom_pid")==null || value.get("ato_pid")==null  || value.get("tto_pid")==null  || value.get("tfrom_pid")==null ) continue;
					if(value.get("afrom_pid").equals("") || value.get("ato_pid").equals("")  || value.get("tto_pid").equals("") || value.get("tfrom_pid").equals("") ) continue;
					
					
					query_t_to.append(sep);
					query_t_from.append(sep);
					query.append(sep);
					sep=", ";

					
					// Sixteen placeholders: the transfer's _id and datecreate come from its
					// existing row, and both accounts and both legs are resolved from their public
					// ids to local ids, so those rows must already exist locally or the columns
					// become NULL.
					query.append("((select _id from transfer where publicid = ?), ?, ?, ?, ?, ?, ?, ?, COALESCE((select datecreate from transfer where publicid = ?), CURRENT_TIMESTAMP), (select _id from account where publicid = ?), (select _id from account where publicid = ?), (select _id from transactiontab where publicid = ?), (select _id from transactiontab where publicid = ?), ?, ?, ? ) ");
					
					query_t_to.append(query_t_to_insert.toString());
					query_t_from.append(query_t_from_insert.toString());
					
					int version;
					
					try{version= Integer.parseInt(value.get("v"));}catch(final Exception e){version=0;}
					
					// A missing or non-numeric eid throws, which ends the import with -1 after any
					// chunks already executed.
					final long external_id = Long.parseLong(value.get("eid"));
					BigDecimal sum = new BigDecimal("0");
		        	// A malformed or missing amount leaves the sum at zero.
		        	try{sum= new BigDecimal(value.get("s"));}catch(final Exception e){}
		        	
		        	params.add(value.get("pid").toUpperCase());
		        	params.add(notNull(value.get("n")));
		        	params.add(notNull(value.get("d")));
		        	params.add(notNull(value.get("n") == null ? null : value.get("n").toUpperCase()));
		        	params.add(notNull(value.get("d") == null ? null : value.get("d").toUpperCase()));
		        	params.add(value.get("c"));
		        	params.add(sum.toString());
		        	params.add(value.get("dt"));
		        	params.add(value.get("pid").toUpperCase());
		        	params.add(notNull(value.get("ato_pid").toUpperCase()));
		        	params.add(notNull(value.get("afrom_pid").toUpperCase()));
		        	params.add(notNull(value.get("tto_pid").toUpperCase()));
		        	params.add(notNull(value.get("tfrom_pid").toUpperCase()));		        	
		        	params.add(version);	
		        	params.add(value.get("pid").toUpperCase());
		        	params.add(external_id);
		        	
		        	// publicId_from_t_value holds the "tto_pid" leg id and feeds the template for
		        	// params_t_to_in, while publicId_to_t_value holds "tfrom_pid" and feeds
		        	// params_t_from_in.
		        	String publicId_t_value = value.get("pid").toUpperCase();
		        	String publicId_from_t_value = value.get("tto_pid").toUpperCase();
		        	String publicId_to_t_value = value.get("tfrom_pid").toUpperCase();
		        	
		        	//Транзакция к кому переводим
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	// The fourteenth value fills the transfer subquery of the template, so the
		        	// leg's transfer_id points at the transfer written in this chunk; every other
		        	// slot repeats the leg's own public id.
		        	params_t_to_in.add(publicId_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	params_t_to_in.add(publicId_from_t_value);
		        	
		        	//Транзакция от кого переводим
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	// Same layout for the other leg: position fourteen is the transfer's public
		        	// id.
		        	params_t_from_in.add(publicId_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	params_t_from_in.add(publicId_to_t_value);
		        	
		        	parser.sendProcent();
		        	//Индекс последней обработанной записи
		        	id_return = i;
				}
				
				// If every record in a chunk was skipped the statements would end in "values "
				// with no tuple, so nothing runs for that chunk.
				if (params.size() > 0){
					// The transfer row is written before the legs so that the legs' transfer
					// subquery finds it; the legs copy their columns from existing rows, so the
					// transactions must have been imported earlier.
					this.db.execSQL(query.toString(), params.toArray());
					this.db.execSQL(query_t_to.toString(), params_t_to_in.toArray());
					this.db.execSQL(query_t_from.toString(), params_t_from_in.toArray());
				}
				
	
			}

        }catch(final Exception e){
        	Log.e("-=zalbezo=-", "ERROR insertOrUpdateTransfer :"+e.getMessage());
            id_return=-1;
        }
        
        return id_return;
    }
    
    public int insertOrUpdateTransactions(List<Map<String, String>> list, ParseJsonV4 parser, int size_array){
    	// A null or empty list writes nothing and returns 0.
    	if(list == null) return 0;
		else
			if(list !=null && list.size()==0)
				return 0;
    	
    	
    	int id_return = 0;
        // No transaction is opened here either, so each chunk statement commits on its own unless
        // the caller holds one.
        try {
			StringBuffer query;

			for(int j=0; j<list.size();j+=size_array){
				query=new StringBuffer("insert or replace into transactiontab (_id, dtype, stype, name, description, u_name, u_description, currency, sum, date, datecreate, group_id, account_id, transfer_id, budgetcosts_id, budgetincome_id, unplannedbudget_id, version, publicid, external_id) values ");
				LinkedList<Object> params = new LinkedList<Object>();
				String sep="";
				for (int i=j;i<j+size_array;i++){
					if(i>=list.size()) break;
					
					final Map<String,String> value=list.get(i);
					
					query.append(sep);
					sep=", ";
					
					// Twenty placeholders: _id and datecreate come from the existing row with this
					// public id, and the group, account, transfer and three budget references are
					// resolved from public ids to local ids, becoming NULL when no such row
					// exists.
					query.append("((select _id from transactiontab where publicid = ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, COALESCE((select datecreate from transactiontab where publicid = ?), CURRENT_TIMESTAMP), (select _id from grouptab where publicid = ?), (select _id from account where publicid = ?), (select _id from transfer where publicid = ?), (select _id from budgetcosts where publicid = ?), (select _id from budgetincome where publicid = ?), (select _id from budget where publicid = ?), ?, ?, ? )");
					
					int type, version;
					
					// The sign code "stp" and the version fall back to 0 when missing or not
					// numeric; balance queries multiply by stype, so a 0 keeps the row out of
					// every balance.
					try{type= Integer.parseInt(value.get("stp"));}catch(final Exception e){type=0;}
					try{version= Integer.parseInt(value.get("v"));}catch(final Exception e){version=0;}
					
					// A missing or non-numeric eid throws and makes the method return -1, with
					// earlier chunks already written.
					final long external_id = Long.parseLong(value.get("eid"));
					BigDecimal sum = new BigDecimal("0");
		        	try{sum= new BigDecimal(value.get("s"));}catch(final Exception e){}
		        	
		        	params.add(value.get("pid").toUpperCase());
		        	params.add(value.get("dtp"));
		        	params.add(type);
		        	params.add(notNull(value.get("n")));
		        	params.add(notNull(value.get("d")));
		        	params.add(notNull(value.get("n") == null ? null : value.get("n").toUpperCase()));
		        	params.add(notNull(value.get("d") == null ? null : value.get("d").toUpperCase()));
		        	params.add(value.get("c"));
		        	params.add(sum.toString());
		        	params.add(value.get("dt"));
		        	params.add(value.get("pid").toUpperCase());
		        	// Each absent reference is bound as an empty string instead of NULL before its
		        	// public id subquery runs.
		        	params.add(notNull(value.get("g_p_id") == null ? null : value.get("g_p_id").toUpperCase()));
		        	params.add(notNull(value.get("a_p_id") == null ? null : value.get("a_p_id").toUpperCase()));
		        	params.add(notNull(value.get("t_p_id") == null ? null : value.get("t_p_id").toUpperCase()));
		        	params.add(notNull(value.get("bc_p_id") == null ? null : value.get("bc_p_id").toUpperCase()));
		        	params.add(notNull(value.get("bi_p_id") == null ? null : value.get("bi_p_id").toUpperCase()));		        	
		        	params.add(notNull(value.get("ub_p_id") == null ? null : value.get("ub_p_id").toUpperCase()));
		        	params.add(version);	
		        	params.add(value.get("pid").toUpperCase());
		        	params.add(external_id);
		        	
		        	// Progress is reported per record, and id_return ends as the index of the last
		        	// record handled.
		        	parser.sendProcent();
		        	//Индекс последней обработанной записи
		        	id_return = i;
				}
				
				this.db.execSQL(query.toString(), params.toArray());	
			}
			
       

        }catch(final Exception e){
        	Log.e("-=zalbezo=-", "ERROR insertOrUpdateTransactions :"+e.getMessage());
            id_return=-1;
        }
        
        return id_return;
    }
    
    /**
     * Возвращаем список scheets
     *
     * @return Cursor
     * */
    public Cursor select(String [] columns, String selection, String [] selectionArgs, String groupBy, String having, String orderBy){
    	// Thin pass-through to a query on the account table with the caller's clauses.
    	return db.query("account", columns, selection, selectionArgs, groupBy, having, orderBy);
    }
    
    /**
     * Возвращаем список scheets
     *
     * @return Cursor
     * */
    public Cursor selectAll(){
    	// Open accounts only, highest sort value first.
    	return db.query("account", null, "isclose=0", null, null, null, "sort desc");
    }

    /**
     * Возвращаем список scheets
     *
     * @param hideClosed - скрывать закрытые
     * @return Cursor
     * */
    public Cursor selectAll(boolean hideClosed){
    	// With hideClosed false every account is returned, in the same sort order.
    	return db.query("account", null, hideClosed? "isclose=0": null, null, null, null, "sort desc");
    }

    /**
     * Возвращаем список валют счета
     *
     * @return Cursor
     * */
    public Cursor selectAllCurrencyAccount(long account_id){
    	// One row per distinct currency that appears in the account's transactions.
    	return db.rawQuery("SELECT t.currency as currency "+
    			" FROM transactiontab t "+
    			" WHERE t.account_id=?"+
    			" GROUP BY t.currency",
    			new String [] {String.valueOf(account_id)} );
    }
    
    public Cursor selectAllNullExternal(){
    	return db.query("account", null, "external_id is null" , null, null, null, null);
    }
    
    public Cursor selectAllNullExternalTransfer(){
    	return db.query("transfer", null, "external_id is null" , null, null, null, null);
    }
    
    public Cursor selectAllTransactions(long account_id, String currency_account){
    	// Unions one header row per calendar day, typefield 'd', with one row per transaction,
    	// typefield 's'. A header carries the day's largest id and latest date, so under the
    	// ordering by date and id descending it lands level with that day's newest transaction,
    	// and 'd' sorting before 's' puts it first. total is the running balance after each row:
    	// SUM(sum*stype) over same-account, same-currency rows with an earlier date, or the same
    	// date and an id not above this one. With +100 on day 1 and stype -1, sum 30 on day 2, the
    	// day-2 row shows 70.
    	return db.rawQuery("SELECT max(t._id) as _id, '' as name, 'RUR' as currency, 0 as sum, max(t.date) as date, '' as stype, '' as dtype, 0 as total, 'd' as typefield, 0 as transfer_id" +
				" FROM transactiontab t"+
				" WHERE t.account_id=? and t.currency=?"+
				" GROUP BY strftime('%Y-%m-%d', t.date)"+
				" UNION ALL "+
				" SELECT t._id, t.name as name, t.currency as currency, t.sum as sum, t.date as date, t.stype as stype, t.dtype as dtype,"+
				" (SELECT SUM(t2.sum*t2.stype) FROM transactiontab t2 WHERE ((t2.date<>t.date and t2.date<=t.date)"+
				" or (t2.date=t.date and t2._id<=t._id))"+
				" and t2.currency=t.currency"+
				" and t2.account_id=t.account_id) as total, 's' as typefield, t.transfer_id"+
			" FROM transactiontab t"+
			" WHERE t.account_id=? and t.currency=?"+
			" ORDER BY t.date DESC, t._id DESC, typefield ASC ",
			new String [] {String.valueOf(account_id), currency_account,
										String.valueOf(account_id), currency_account});
    }

    /**
     * Выборка сумм по валютам
     *
     * @return Cursor
     * */
    public Cursor selectCurrencySum(){
    	// Net balance per currency over all accounts, counting only rows dated up to now in local
    	// time; text comparison works because dates are stored in the same yyyy-MM-dd HH:mm:ss
    	// form that datetime() produces.
    	return db.query("transactiontab", new String [] {"currency", "SUM(sum*stype) as sum"},
    			"date  <= datetime('now', 'localtime')", new String [] {}, "currency", null, null);
    }
    
    /**
     * Выборка сумм по валютам для конкретного счета
     *
     * @return Cursor
     * */
    public Cursor selectCurrencySum(long account_id){
    	// Same per-currency balance limited to one account.
    	return db.query("transactiontab", new String [] {"currency", "SUM(sum*stype) as sum"},
    			"account_id=? and date  <= datetime('now', 'localtime')", new String [] {String.valueOf(account_id)}, "currency", null, null);
    }

    /**
     * Выборка сумм по валютам для открытых счетов
     *
     * @return Cursor
     * */
    public Cursor selectCurrencySum(boolean hideClosed){
        // The isclose test sits in the WHERE clause of a LEFT JOIN, so when hideClosed is true
        // rows with no matching account are dropped along with those of closed accounts.
        return db.rawQuery("SELECT " +
                " t.currency,  SUM(t.sum*t.stype) as sum" +
                " FROM transactiontab t " +
                " LEFT JOIN  account a ON t.account_id=a._id " +
                " WHERE  t.date  <= datetime('now', 'localtime') " +
                (hideClosed ? " and a.isclose=0" : " ") +
                " GROUP BY currency ORDER BY currency",
    			new String [] {});
    }
    
    public Cursor selectDispatchersynchDelete(Boolean isFinished){    	
    	// Lists dispatcher entries of the delete kinds in insertion order. When isFinished is true
    	// only entries with finished=0 are returned; when false every such entry is.
    	String query = "select _id, table_id, external_id, typesynch, nametable, publicid "+
				" from dispatchersynch"+
				" where "+
				(isFinished ? " finished=0 and ": "")+
				" typesynch in ('DELETE_ACCOUNT', 'DELETE_GROUP_INCOME', 'DELETE_GROUP_COSTS', 'DELETE_COSTS', 'DELETE_CORRECTION', "+
						"'DELETE_INCOME', 'DELETE_BUDGET', 'DELETE_BUDGET_COSTS', 'DELETE_BUDGET_INCOME', 'DELETE_TRANSFER', 'DELETE_TEMPLATE') "+
				" order by _id ASC ";
    	return db.rawQuery(query, new String [] {});
    }
    
    public Cursor selectExportListAccount(String _ids){
        // _ids is spliced into the SQL and must be a comma-separated list of ids; null exports
        // every account.
        return db.query("account", null, (_ids != null? "_id in (" + _ids + ")" : null), null, null, null, null);
    }
    
    public Cursor selectExportListTransactions(String _ids){
    	// Several selected columns share a name, such as _id, name and external_id, without
    	// aliases, so callers have to read by column index and the order of this list is the
    	// contract. A null _ids exports every transaction.
    	String query = "select "
				+ " t._id,"
				+ " t.name,"
				+ " t.description,"
				+ " t.currency,"
				+ " t.sum,"
				+ " t.date,"
				+ " t.transfer_id,"
				+ " t.external_id,"
				+ " t.budgetcosts_id,"
				+ " t.budgetincome_id,"
				+ " t.unplannedbudget_id,"
				+ " t.version,"
				
				+ " a._id,"
				+ " a.name,"
				+ " a.description,"
				+ " a.currencydefault,"
				+ " a.external_id,"
				+ " a.version,"
				
				+ " b.external_id,"
				+ " bs.external_id,"
				+ " bi.external_id,"
				+ " g._id,"
				+ " g.external_id,"
				+ " t.stype,"
				+ " a.isclose,"
				+ " a.icon,"
				+ " a.sort,"
				+ " t.dtype,"
				+ " t.publicid,"
				+ " a.publicid,"
				+ " b.publicid,"
				+ " bs.publicid,"
				+ " bi.publicid,"
				+ " g.publicid,"
				+ " tr.publicid"
				+ " FROM transactiontab t"
				+ " LEFT JOIN  account a ON t.account_id=a._id "
				+ " LEFT OUTER JOIN  budget b ON t.unplannedbudget_id=b._id "
				+ " LEFT OUTER JOIN  budgetcosts bs ON t.budgetcosts_id=bs._id "
				+ " LEFT OUTER JOIN  budgetincome bi ON t.budgetincome_id=bi._id "
				+ " LEFT OUTER JOIN  grouptab g ON t.group_id=g._id "
				+ " LEFT OUTER JOIN  transfer tr ON t.transfer_id=tr._id "
				+  (_ids != null? " WHERE t._id in (" + _ids + ") " : "");
    	return db.rawQuery(query, new String [] {});
    }
    
    public Cursor selectExportListTransfer(String _ids){
    	// Same index-based contract: the transfer's own columns come first, then the destination
    	// and source accounts, and the two leg public ids last.
    	String query = "select "
				+ " t._id,"
				+ " t.name,"
				+ " t.description,"
				+ " t.currency,"
				+ " t.sum,"
				+ " t.date,"
				+ " t.external_id,"
				+ " t.version,"
				
				+ " ato._id,"
				+ " ato.name,"
				+ " ato.description,"
				+ " ato.currencydefault,"
				+ " ato.external_id,"
				+ " ato.version,"
	
				+ " afrom._id,"
				+ " afrom.name,"
				+ " afrom.description,"
				+ " afrom.currencydefault,"
				+ " afrom.external_id,"
				+ " afrom.version,"
				+ " afrom.isclose,"
				+ " afrom.icon,"
				+ " ato.isclose,"
				+ " ato.icon,"
				+ " afrom.sort,"
				+ " ato.sort,"
				+ " t.publicid,"
				+ " ato.publicid,"
				+ " afrom.publicid,"
				+ " tto.publicid,"
				+ " tfrom.publicid"
				+ " from transfer t"
				+ " LEFT JOIN  account ato ON t.to_account_id=ato._id" 
				+ " LEFT JOIN  account afrom ON t.from_account_id=afrom._id   "
				+ " LEFT JOIN  transactiontab tto ON t.to_transaction_id=tto._id"
				+ " LEFT JOIN  transactiontab tfrom ON t.from_transaction_id=tfrom._id   "
				+  (_ids != null? " WHERE t._id in (" + _ids + ") " : "");
    	return db.rawQuery(query, new String [] {});
    }
    
    public Cursor selectExternal(long external_id){
    	// Returns a cursor already positioned on the first match, or null when there is none; the
    	// caller closes it.
    	final Cursor cursor = db.query("account", null, "external_id=?",
    			new String[] { String.valueOf(external_id) }, null, null, null);
    	if (cursor.moveToNext()) {
    		return cursor;
    	}
    	cursor.close();
    	return null;
    }
    
    public Cursor selectExternalTransfer(long external_id){
    	final Cursor cursor = db.query("transfer", null, "external_id=?",
    			new String[] { String.valueOf(external_id) }, null, null, null);
    	if (cursor.moveToNext()) {
    		return cursor;
    	}
    	cursor.close();
    	return null;
    }
    
    
    /**
     * Builds one page of days with their transactions: the first query finds the page's distinct
     * days, then selectListTransactions loads each day's rows with the same filters.
     */
    public List<DayTransaction> selectListDayTransactions(String TypeTransaction
			, int current_page, int count_page, String text, FilterTransactions mFilterTransaction, 
			String ids, long mbudget_costs, long mbudget_planned, int mIsClosed ) {
		final List<DayTransaction> listTransactions = new ArrayList<DayTransaction>();
				
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String whereSql = buildWhereString(TypeTransaction, mFilterTransaction, ids, mbudget_costs, mbudget_planned);
		String date_start_sql = mFilterTransaction.getDateStartTextSql();
		String date_end_sql = mFilterTransaction.getDateEndTextSql();
		// Arguments are bound in placeholder order: the type, then the value of getDateEndTextSql
		// for "t.date >= ?" and getDateStartTextSql for "t.date <= ?".
		String [] args = new String [] {TypeTransaction, date_end_sql, date_start_sql};
		
		// A non-blank search text adds five copies of the upper-cased text, one each for the
		// transaction name, description, account name, amount and the date in dd.mm.yyyy form.
		if(text != null && !text.trim().equals("")){
			args = new String [] {TypeTransaction, date_end_sql, date_start_sql,
					text.toUpperCase(), text.toUpperCase(), text.toUpperCase(), text.toUpperCase(), text.toUpperCase()};
		}
		Log.i("Account", "selectListDayTransactions, mIsClosed = " + mIsClosed);
		// mIsClosed is concatenated into the SQL and compared with a.isclose, so 0 lists
		// transactions of open accounts. Paging is "LIMIT offset, count" with offset =
		// current_page*count_page; page 2 with 20 per page gives LIMIT 40, 20, which is days 41 to
		// 60.
		final Cursor cursor = db.rawQuery(
                "SELECT t.date as date, "
                + "count(t._id) as cont "
                + "                                     "
                + "FROM transactiontab t "
                + "                                     "
                + "LEFT JOIN  grouptab g ON t.group_id=g._id "
                + " "
                + "LEFT JOIN  account a ON t.account_id=a._id "
                + "                                    "
                + "WHERE a.isclose=" +  mIsClosed + " and t.dtype=? and t.date >= ? and t.date <= ? "
                + (text == null || text.trim().equals("")? " ": " and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%')")
                + whereSql
                + "                                   "
                + "GROUP BY DATE(t.date) "
                + "                                    "
                + "ORDER BY t.date DESC "
                + " LIMIT " + (current_page*count_page) +", "+ count_page+"",
                
                args);
		
		Log.i("Account", "selectListDayTransactions count = " + cursor.getCount());

		while (cursor.moveToNext()) {
			final String s_date = cursor.getString(cursor.getColumnIndex("date"));
			Date date=null;

			try {
				// A day whose date string does not parse with the full date-time pattern is left
				// out of the list.
				date = sdf.parse(s_date);
			} catch (ParseException e) {}

			if(date!=null)
				listTransactions.add(new DayTransaction(date, new ArrayList<Transaction>()));
		}
		cursor.close();

	 	for(final DayTransaction item: listTransactions){
	 		// One extra query per day, with that day's date as the extra argument.
	 		item.setTransactions(selectListTransactions(TypeTransaction, item.getDate(), text, mFilterTransaction, ids, mbudget_costs, mbudget_planned, mIsClosed));
	 	}
	 	return listTransactions;
	}
    
	/**
	 * Возвращаем список транзакций за день
	 * 
	 * @return List<Transaction>
	 * */
	public List<Transaction> selectListTransactions(String type_transaction,
			Date date_sel,
			String text,
			FilterTransactions mFilterTransaction, String ids, long mbudget_costs, long mbudget_planned, int mIsClosed) {
		
		Log.i("Account", "selectListTransactions, mIsClosed = " + mIsClosed);
		final List<Transaction> listTransactions = new ArrayList<Transaction>();
		TypeTransaction t_type=null;
		
		// Any type other than Costs or Income leaves t_type null, so non-transfer rows get a null
		// type.
		if(type_transaction.equalsIgnoreCase("Costs")){
			t_type = TypeTransaction.COSTS;
		}else if(type_transaction.equalsIgnoreCase("Income")){
			t_type = TypeTransaction.INCOME;
		}

		final SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
		String whereSql = buildWhereString(type_transaction, mFilterTransaction, ids, mbudget_costs, mbudget_planned);
		
		String date_start_sql = mFilterTransaction.getDateStartTextSql();
		String date_end_sql = mFilterTransaction.getDateEndTextSql();
		// The day argument is formatted as yyyy-MM-dd to match DATE(t.date); the range arguments
		// follow in the same order as in selectListDayTransactions.
		String [] args = new String [] {type_transaction, sdf_date.format(date_sel), date_end_sql, date_start_sql};
		if(text != null && !text.trim().equals("")){
			args = new String [] {type_transaction, sdf_date.format(date_sel), date_end_sql, date_start_sql,
					text.toUpperCase(), text.toUpperCase(), text.toUpperCase(), text.toUpperCase(), text.toUpperCase()};
		}
		
		final Cursor cursor= db.rawQuery(
	            "SELECT "
	            + " t._id as _id, "
	            + " t.name as name, "
	            + " t.currency as currency, "
	            + " t.sum as sum, "
	            + " t.external_id as external_id, "
	            + " a.name as account, "
	            + " g.path as [group], "
	            + " tr._id as transfer_id, "
	            + " tr.external_id as transfer_external_id, "
	            + " g.name as group_name"
	            + " "
	            + "  "
	            + "FROM transactiontab t "
	            + "   "
	            + "LEFT JOIN  account a ON t.account_id=a._id "
	            + "   "
	            + "LEFT JOIN  grouptab g ON t.group_id=g._id "
	            + "   "
	            + " LEFT JOIN  transfer tr ON t.transfer_id=tr._id "
	            + "    "
	            + "WHERE a.isclose=" + mIsClosed + " and t.dtype=? and DATE(t.date)=? and t.date >= ? and t.date <= ? "
	            + (text == null || text.trim().equals("")? " ": " and (t.u_name LIKE '%'||?||'%' OR t.u_description LIKE '%'||?||'%' OR a.u_name LIKE '%'||?||'%' OR t.sum LIKE '%'||?||'%' OR strftime('%d.%m.%Y', t.date) LIKE '%'||?||'%')")
	            + whereSql
	            + " "
	            + "ORDER BY t.date DESC, t._id DESC ",
	            
	            args);

		// Per-currency total of the day's non-transfer rows.
		final HashMap<Currency, BigDecimal> total = new HashMap<Currency, BigDecimal>();

		while (cursor.moveToNext()) {			
			final Long id = cursor.getLong(cursor.getColumnIndex("_id"));
			String t_name = cursor.getString(cursor.getColumnIndex("name"));
			String currency_s = cursor.getString(cursor.getColumnIndex("currency"));
			double sum_a = cursor.getDouble(cursor.getColumnIndex("sum"));
			final Long external_id = cursor.getLong(cursor.getColumnIndex("external_id"));
			final String account_name = cursor.getString(cursor.getColumnIndex("account"));
			String group = cursor.getString(cursor.getColumnIndex("group"));
			String group_name = cursor.getString(cursor.getColumnIndex("group_name"));
			Long transfer_id = cursor.getLong(cursor.getColumnIndex("transfer_id"));
			final Long transfer_external_id = cursor.getLong(cursor.getColumnIndex("transfer_external_id"));
					
			// Falls back to the group's plain name when its path is empty or missing.
			group = (group == null || group.trim().equals("")? group_name: group);
			Currency currency = null;
			try{
				// An unknown currency code leaves currency null; HashMap accepts a null key, so
				// such rows are still totalled under it.
				currency = Currency.valueOf(currency_s);
			}catch(final Exception e){}
			
			TypeTransaction row_type = t_type;
			// Only a positive transfer id marks a row as a transfer; rows without a linked
			// transfer keep the list's type and count toward the day total.
			if(transfer_id>0){
				row_type = TypeTransaction.TRANSFER;
			}else{

				if (total.containsKey(currency)){
					total.put(currency, total.get(currency).add(new BigDecimal(sum_a)));
				}else{
					total.put(currency, new BigDecimal(sum_a));
				}
			}

			listTransactions.add(new Transaction(id, t_name, new BigDecimal(sum_a),
					account_name, currency, external_id, group, transfer_id, transfer_external_id, row_type));
		}
		cursor.close();
		
		// A TOTAL_DAY row is appended only when the day has at least two rows and at least one of
		// them is not a transfer; two incomes of 500 and 300 in one currency give a total of 800,
		// while a single row gets no total.
		if(listTransactions.size()>1 && total.size()>0){
			listTransactions.add(new Transaction(TypeTransaction.TOTAL_DAY, total));
		}
		return listTransactions;
	
	}
    
    public Cursor selectNoSynch(){
    	// Returns every account, whatever its sync state.
    	return db.query("account", null, null, null, null, null, null);
    }
    
    public Cursor selectNoSynchCorrection(){
    	// Returns every correction row.
    	return db.query("transactiontab", null, "dtype='Correction'", null, null, null, null);
    }
    
    public Cursor selectNoSynchTransfer(){
    	return db.query("transfer", null, null, null, null, null, null);
    }
    
    /**
     * Выборка сумм по валютам для конкретного счета
     *
     * @return Cursor
     * */
    public Cursor selectOneCurrencySum(long account_id, Currency currency){
    	// The aggregate always yields one row, so this returns a cursor in practice; its sum
    	// column is NULL when nothing matches, which addCorrection treats as zero.
    	final Cursor cursor = db.query("transactiontab", new String [] {"SUM(sum*stype) as sum"},
    			"account_id=? and currency=? and date  <= datetime('now', 'localtime')", new String [] {String.valueOf(account_id), currency.getCode()}, null, null, null);
    	if (cursor.moveToNext()) {
    		return cursor;
    	}
    	cursor.close();
    	return null;
    }
    
    public Cursor selectOneField(long id){
    	// Returns the account positioned on its row, or null when the id is unknown; the caller
    	// closes it.
    	final Cursor cursor = db.query("account", null, "_id=?",
    			new String[] { String.valueOf(id) }, null, null, null);
    	if (cursor.moveToNext()) {
    		return cursor;
    	}
    	cursor.close();
    	return null;
    }
    
    public Cursor selectOneFieldCorrection(long id){
    	// Looks up any transaction row by id; no dtype filter is applied.
    	final Cursor cursor = db.query("transactiontab", null, "_id=?",
    			new String[] { String.valueOf(id) }, null, null, null);
    	if (cursor.moveToNext()) {
    		return cursor;
    	}
    	cursor.close();
    	return null;
    }
    
    public Cursor selectOneTransaction(long id){
    	final Cursor cursor = db.query("transactiontab", null, "_id=?",
    			new String[] { String.valueOf(id) }, null, null, null);
    	if (cursor.moveToNext()) {
    		return cursor;
    	}
    	cursor.close();
    	return null;
    }
    
    public Cursor selectOneTransfer(long t_id_transfer){
    	// editTransfer reads this cursor without a null check, so it relies on the transfer
    	// existing.
    	final Cursor cursor = db.query("transfer", null, "_id=?",
    			new String[] { String.valueOf(t_id_transfer) }, null, null, null);
    	if (cursor.moveToNext()) {
    		return cursor;
    	}
    	cursor.close();
    	return null;
    }
    
    public Cursor selectPublicId(String publicId){
    	// Matches the upper-cased public id, so a null publicId throws.
    	final Cursor cursor = db.query("account", null, "publicid=?",
    			new String[] { publicId.toUpperCase() }, null, null, null);
    	if (cursor.moveToNext()) {
    		return cursor;
    	}
    	cursor.close();
    	return null;
    }

	/**
	 * Поиск счета по привязанным данным мобильного банка
	 * @param cardNumber - номер карты 4 последние цифры
	 * @param servNumber - номер с которого приходят смс
	 * @return Cursor
	 */
	public Cursor selectSearchMobileBank(String cardNumber, String servNumber){
		// Nulls are turned into empty strings so the bound arguments are never null.
		if(cardNumber == null) cardNumber = "";
		if(servNumber == null) servNumber = "";
		// Matches enabled accounts whose card and service number both match, or whose card matches
		// and whose stored service number is blank, so such an account accepts messages from any
		// sender. The cursor is returned even when empty, and the caller closes it.
		final Cursor cursor = db.query("account", null,
				"mobile_bank_enabled=? AND ((mobile_bank_card_number=? AND mobile_bank_serv_number=?) OR (mobile_bank_card_number=? AND trim(mobile_bank_serv_number)=''))",
				new String[] { "1", cardNumber, servNumber, cardNumber }, null, null, null);

		return cursor;

    }
    
    public Cursor selectToUpdate(Date date){
    	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	// Accounts with an external id whose datecreate, which edits refresh, is at or after the
    	// given moment; the text comparison relies on the shared yyyy-MM-dd HH:mm:ss format.
    	final Cursor cursor = db.query("account", null, "datecreate>=? and external_id is not null",
    			new String[] { sdf.format(date) }, null, null, null);
    	return cursor;
    }
    
    public Cursor selectToUpdateTransfer(Date date){
    	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	// Same test for transfers.
    	final Cursor cursor = db.query("transfer", null, "datecreate>=? and external_id is not null",
    			new String[] { sdf.format(date) }, null, null, null);
    	return cursor;
    }
    
    public Cursor selectTransferDescription(String text){
    	String where = "u_description LIKE '%'||?||'%'";
    	String [] args = new String [] {(text!=null? text : "").toUpperCase()};
    	// Suggests up to five transfer descriptions containing the text, most frequent first; one
    	// row per distinct description.
    	return db.query("transfer", null, where, args, "description", null, "count(description) DESC", "5");
    }
    
    public Cursor selectTransferName(String text){
    	String where = "u_name LIKE '%'||?||'%'";
    	String [] args = new String [] {(text!=null? text : "").toUpperCase()};
    	// Suggests up to five transfer names containing the text, most frequent first.
    	return db.query("transfer", null, where, args, "name", null, "count(name) DESC", "5");
    }
    
    public Cursor selectTransferPublic(String publicId){
    	final Cursor cursor = db.query("transfer", null, "publicid=?",
    			new String[] { publicId.toUpperCase() }, null, null, null);
    	if (cursor.moveToNext()) {
    		return cursor;
    	}
    	cursor.close();
    	return null;
    }

	public void updateSort(String s) {
		// s is spliced in as the WHEN ... THEN branches of a CASE with no ELSE, so every account
		// matched by no branch gets a NULL sort; the caller must cover all accounts.
		db.execSQL("update account set sort = (case " + s + " end)");
	}
}
