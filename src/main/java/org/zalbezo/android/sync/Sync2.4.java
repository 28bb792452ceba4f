package org.zalbezo.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import org.json.JSONObject;
import org.zalbezo.android.Currency;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;

/**
 * Pushes locally created records to the remote side one at a time. Each add method reads the local
 * row, resolves the external ids of linked records, calls the matching rest method, and on success
 * stores the returned site id and version back on the local row. Failures are recorded through
 * SynchDb.addToDispatcherFinished.
 */
public class Sync2 {
    private Context context;

	/**
	 * Returns the new site id on success, or -1 when the server accepted the record but the local
	 * row could not be updated. Every other outcome returns 0: a null cursor, no account external
	 * id, a server error or any exception.
	 */
	public long addIncome(Income income, long income_id, String login, String password) {
		
		long site_id = 0L;
		Cursor income_cursor = income.selectOneField(income_id);
		if (income_cursor != null) {
			try {
				String name= 			income_cursor.getString(	income_cursor.getColumnIndex("name"));
				String description = 	income_cursor.getString(	income_cursor.getColumnIndex("description"));
				double sum = 			income_cursor.getDouble(	income_cursor.getColumnIndex("sum"));
				String currency_text = 	income_cursor.getString(	income_cursor.getColumnIndex("currency"));
				long group_id = 		income_cursor.getLong(		income_cursor.getColumnIndex("group_id"));
				long account_id = 		income_cursor.getLong(		income_cursor.getColumnIndex("account_id"));

				Currency currency = Currency.valueOf(currency_text);
				String date = 			income_cursor.getString(	income_cursor.getColumnIndex("date"));
				String external_id = 	income_cursor.getString(	income_cursor.getColumnIndex("external_id"));
				String budgetincome_id = 	income_cursor.getString(	income_cursor.getColumnIndex("budgetincome_id"));
				String unplannedbudget_id = 	income_cursor.getString(	income_cursor.getColumnIndex("unplannedbudget_id"));
				
				// A blank external id is sent as null, so the server cannot tell blank from
				// missing.
				if ( external_id != null)
					if (external_id.trim().equalsIgnoreCase("") )
						external_id = null;
				
				// Every field is copied out before the other cursors are opened, so this cursor
				// can be closed first.
				income_cursor.close();

				// A null or non-numeric link stays -1, and the budget lookup below is then
				// skipped.
				long budgetincome_id_long = -1L;
				try{ budgetincome_id_long = Long.parseLong(budgetincome_id);} catch (Exception e){}
				long unplannedbudget_id_long = -1L;
				try{ unplannedbudget_id_long = Long.parseLong(unplannedbudget_id);} catch (Exception e){}
				
				


				String budget_external_id = null;
				String unplannedbudget_external_id = null;
				// A planned budget line takes precedence. The unplanned budget is resolved only
				// when no planned line id is set.
				if (budgetincome_id_long>0){
					Budget budget = new Budget(context, 
							income.getSQLiteDatabase());
					Cursor budget_cursor = budget.selectOneFieldDetailsIncome(budgetincome_id_long );
					if (budget_cursor != null) {
						budget_external_id = budget_cursor.getString(	budget_cursor.getColumnIndex("external_id"));
						budget_cursor.close();
					}
				} else if (unplannedbudget_id_long>0){
					Budget budget = new Budget(context, 
							income.getSQLiteDatabase());
					Cursor budget_cursor = budget.selectOneField(unplannedbudget_id_long);
					if (budget_cursor != null) {
						unplannedbudget_external_id = budget_cursor.getString(	budget_cursor.getColumnIndex("external_id"));
						budget_cursor.close();
					}
				}
				
				

				// A missing group is sent as an empty string, not null as the budget ids are.
				String group_external_id ="";
				if (group_id>0){
					Group group = new Group(context, 
							income.getSQLiteDatabase());
					Cursor group_cursor = group.selectOneField(group_id);
					if (group_cursor != null) {
						group_external_id = group_cursor.getString(	group_cursor.getColumnIndex("external_id"));
						group_cursor.close();
					}
				}

				Account acount = new Account(context, 
						income.getSQLiteDatabase());
				String account_external_id =null;
				Cursor acount_cursor = acount.selectOneField(account_id);
				if (acount_cursor != null) {
					account_external_id = acount_cursor.getString(
									acount_cursor.getColumnIndex("external_id"));
					acount_cursor.close();
				}
				

				// Without an account external id nothing is sent and nothing is recorded for the
				// dispatcher.
				if (account_external_id != null) {
					String answer = restIncomeAdd(
							String.valueOf(income_id), login, password, 
							name, description, String.valueOf(sum), currency.getCode(), date,
							group_external_id, account_external_id,
							budget_external_id,unplannedbudget_external_id, external_id
							);
					// An answer that is not JSON throws here and ends in the outer catch, so the
					// method returns 0.
					JSONObject jo = new JSONObject(answer);
					JSONObject jo2 = null;
					try {
						// A missing success key means failure. The exception is swallowed so the
						// error branch can run.
						jo2 = jo.getJSONObject("add_income_ok");
					} catch (Exception e) {}

					SynchDb synchdb = new SynchDb(this.context, income.getSQLiteDatabase());
					if (jo2!=null) {
						site_id = jo2.getLong("site_id");
						long version = jo2.getLong("version");

						// Both values must be positive. A site_id of 0 counts as a rejected add
						// even though the success key was present.
						if (site_id > 0 && version > 0) {
							// If edit reports no changed rows, the server holds the record but the
							// local row does not know its site id. Returning -1 lets the caller
							// tell this case apart from 0.
							int i = income.edit(income_id, site_id, version);
							if (i > 0) {
								return site_id;
							} else {
								synchdb.addToDispatcherFinished(
										"SYNCH_INCOME_ERROR_ADD",
										"transactiontab", income_id, site_id);
								return -1;
							}
						} else {
							// This path falls through to the message and ends with 0.
							synchdb.addToDispatcherFinished(
									"SYNCH_INCOME_ERROR_ADD",
									"transactiontab", income_id, site_id);
						}
					} else {
						JSONObject errorObj = null;
						try {
							errorObj = jo.getJSONObject("error");
						} catch (Exception e) {
						}
						if (errorObj != null)
							showError(errorObj);
						// -1L stands in for the site id, because none was issued.
						synchdb.addToDispatcherFinished(
								"SYNCH_INCOME_ERROR_ADD",
								"transactiontab", income_id, -1L);
					}// << error

					// The message is shown on every path that did not return early, and is null
					// when the answer has none.
					String message=null;
					try{
						message = jo.getString("message");
					}catch (Exception e){
					}

					showMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	
	/**
	 * Follows the same flow and return values as addIncome. Here external_id is the local row key
	 * used for selectOneField and edit. The stored external_id column is field_external_id.
	 */
	public long addCosts(Costs costs, long external_id, String login,
			String password) {
		
		long site_id = 0L;
		Cursor costs_cursor = costs.selectOneField(external_id);
		if (costs_cursor != null) {
			try {
				String name = costs_cursor.getString(costs_cursor.getColumnIndex("name"));
				String description = costs_cursor.getString(costs_cursor.getColumnIndex("description"));
				double sum = costs_cursor.getDouble(costs_cursor.getColumnIndex("sum"));
				String currency_text = costs_cursor.getString(	costs_cursor.getColumnIndex("currency"));
				long group_id = costs_cursor.getLong(
								costs_cursor.getColumnIndex("group_id"));
				long account_id = costs_cursor.getLong(costs_cursor
						.getColumnIndex("account_id"));

				Currency currency = Currency.valueOf(currency_text);
				String date = costs_cursor.getString(
						costs_cursor.getColumnIndex("date"));
				String field_external_id = costs_cursor.getString(
						costs_cursor.getColumnIndex("external_id"));
				String budgetcosts_id = costs_cursor.getString(
						costs_cursor.getColumnIndex("budgetcosts_id"));
				String unplannedbudget_id = costs_cursor.getString(
						costs_cursor.getColumnIndex("unplannedbudget_id"));
				
				if ( field_external_id != null)
					if (field_external_id.trim().equalsIgnoreCase("") )
						field_external_id = null;
				
				costs_cursor.close();
				
				long budgetincome_id_long = -1L;
				try{ budgetincome_id_long = Long.parseLong(budgetcosts_id);} catch (Exception e){}
				long unplannedbudget_id_long = -1L;
				try{ unplannedbudget_id_long = Long.parseLong(unplannedbudget_id);} catch (Exception e){}

				String budget_external_id = null;
				String unplannedbudget_external_id = null;
				if (budgetincome_id_long>0){
					Budget budget = new Budget(context, 
							costs.getSQLiteDatabase());
					// Costs look up their planned line through the costs details table, not the
					// income one.
					Cursor budget_cursor = budget.selectOneFieldDetailsCosts(budgetincome_id_long );
					if (budget_cursor != null) {
						budget_external_id = budget_cursor.getString(	budget_cursor.getColumnIndex("external_id"));
						budget_cursor.close();
					}
				} else if (unplannedbudget_id_long>0){
					Budget budget = new Budget(context, 
							costs.getSQLiteDatabase());
					Cursor budget_cursor = budget.selectOneField(unplannedbudget_id_long);
					if (budget_cursor != null) {
						unplannedbudget_external_id = budget_cursor.getString(	budget_cursor.getColumnIndex("external_id"));
						budget_cursor.close();
					}
				}


				String group_external_id = "";
				if (group_id > 0) {
					Group group = new Group(context, costs
							.getSQLiteDatabase());
					Cursor group_cursor = group.selectOneField(group_id);
					if (group_cursor != null) {
						group_external_id = group_cursor.getString(
								group_cursor.getColumnIndex("external_id"));
						group_cursor.close();
					}
				}

				Account acount = new Account(context, costs
						.getSQLiteDatabase());
				String account_external_id = null;
				Cursor acount_cursor = acount.selectOneField(account_id);
				if (acount_cursor != null) {
					account_external_id = acount_cursor.getString(
								acount_cursor.getColumnIndex("external_id"));
					acount_cursor.close();
				}

				if (account_external_id != null) {
					String answer = restCostsAdd(String.valueOf(external_id),
							login, password, name, description, String
									.valueOf(sum), currency.getCode(), date,
							group_external_id, account_external_id, budget_external_id,unplannedbudget_external_id,field_external_id);
					JSONObject jo = new JSONObject(answer);
					JSONObject jo2 = null;
					try {
						jo2 = jo.getJSONObject("add_costs_ok");
					} catch (Exception e) {
					}

					SynchDb synchdb = new SynchDb(this.context, costs.getSQLiteDatabase());
					if (jo2 != null) {
						site_id = jo2.getLong("site_id");
						long version = jo2.getLong("version");
						if (site_id > 0 && version > 0) {
							int i = costs.edit(external_id, site_id, version);
							if (i > 0) {
								return site_id;
							} else {
								synchdb.addToDispatcherFinished(
										"SYNCH_COSTS_ERROR_ADD",
										"transactiontab", external_id, site_id);
								return -1;
							}
						} else {
							synchdb.addToDispatcherFinished(
									"SYNCH_COSTS_ERROR_ADD",
									"transactiontab", external_id, site_id);
						}
					} else {
						JSONObject errorObj = null;
						try {
							errorObj = jo.getJSONObject("error");
						} catch (Exception e) {
						}
						if (errorObj != null)
							showError(errorObj);
						synchdb.addToDispatcherFinished(
								"SYNCH_COSTS_ERROR_ADD",
								"transactiontab", external_id, -1L);
					}// << error
					
					String message=null;
					try{
						message = jo.getString("message");
					}catch (Exception e){
					}

					showMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	
	/**
	 * Same flow as addIncome, but the server answer carries no version. Only site_id is checked
	 * and stored.
	 */
	public long addCorrection(Account account, long external_id, String login,
			String password) {
		
		long site_id = 0L;
		Cursor account_cursor = account.selectOneFieldCorrection(external_id);
		if (account_cursor != null) {
			try {
				double sum = account_cursor.getDouble(
						account_cursor.getColumnIndex("sum"));

				// The stype column is sent as the correction type.
				int type = account_cursor
						.getInt(account_cursor.getColumnIndex("stype"));
				
				String currencystring = account_cursor
						.getString(account_cursor.getColumnIndex("currency"));
				
				long account_id = account_cursor
						.getLong(account_cursor.getColumnIndex("account_id"));

				Currency currency = Currency.valueOf(currencystring);
				
				String date = account_cursor.getString(
						account_cursor.getColumnIndex("date"));
				
				String field_external_id = account_cursor.getString(
						account_cursor.getColumnIndex("external_id"));
				

				if ( field_external_id != null)
					if (field_external_id.trim().equalsIgnoreCase("") )
						field_external_id = null;
				
				account_cursor.close();

				String account_external_id =null;
				// The owning account is read through the same Account object that supplied the
				// correction row.
				Cursor acount_cursor = account.selectOneField(account_id);
				if (acount_cursor != null) {
					account_external_id = acount_cursor.getString(
									acount_cursor.getColumnIndex("external_id"));
					acount_cursor.close();
				}
				

				if (account_external_id != null) {
					String answer = restCorrectionAdd(
							String.valueOf(external_id), login, password, 
							String.valueOf(sum), String.valueOf(type),currency.getCode(), date,
							account_external_id, field_external_id);

					JSONObject jo = new JSONObject(answer);
					JSONObject jo2 = null;
					try {
						jo2 = jo.getJSONObject("add_correction_ok");
					} catch (Exception e) {}

					SynchDb synchdb = new SynchDb(this.context, account.getSQLiteDatabase());
					if (jo2!=null) {
						site_id = jo2.getLong("site_id");

						if (site_id > 0) {
							int i = account.editCorrection(external_id, site_id);
							if (i > 0) {
								return site_id;
							} else {
								synchdb.addToDispatcherFinished(
										"SYNCH_CORRECTION_ERROR_ADD",
										"transactiontab", external_id, site_id);
								return -1;
							}
						} else {
							synchdb.addToDispatcherFinished(
									"SYNCH_CORRECTION_ERROR_ADD",
									"transactiontab", external_id, site_id);
						}
					} else {
						JSONObject errorObj = null;
						try {
							errorObj = jo.getJSONObject("error");
						} catch (Exception e) {
						}
						if (errorObj != null)
							showError(errorObj);
						synchdb.addToDispatcherFinished(
								"SYNCH_CORRECTION_ERROR_ADD",
								"transactiontab", external_id, -1L);
					}// << error

					String message=null;
					try{
						message = jo.getString("message");
					}catch (Exception e){
					}

					showMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return 0;
	}

	
	/**
	 * Returns site_id, -1 or 0 under the same rules as addIncome. Dispatcher entries use the
	 * budgetincome table name.
	 */
	public long addBudgetIncome(Budget budget, long external_id, String login,
			String password) {
		Log.i("-=zalbezo=-", "TYPE_SYNC_ADD_BUDGET_INCOME");
		
		long site_id =0L;
		Cursor budget_cursor = budget.selectOneFieldDetailsIncome(external_id);
		if (budget_cursor != null) {
			try {
				String name= budget_cursor.getString(budget_cursor.getColumnIndex("name"));
				String description = budget_cursor.getString(budget_cursor.getColumnIndex("description"));
				double sum = budget_cursor.getDouble(budget_cursor.getColumnIndex("sum"));
				String currency_text = budget_cursor.getString(budget_cursor.getColumnIndex("currency"));
				// The budget_id column is the owning budget's key. It is kept in account_id and
				// resolved below.
				long account_id = budget_cursor.getLong(budget_cursor.getColumnIndex("budget_id"));

				Currency currency = Currency.valueOf(currency_text);
				String external_id_field = budget_cursor.getString(budget_cursor.getColumnIndex("external_id"));				
				
				if ( external_id_field != null)
					if (external_id_field.trim().equalsIgnoreCase("") )
						external_id_field = null;
				
				budget_cursor.close();

				String budget_external_id =null;
				Cursor budgetfield_cursor = budget.selectOneField(account_id);
				if (budgetfield_cursor != null) {
					budget_external_id = budgetfield_cursor.getString(
							budgetfield_cursor.getColumnIndex("external_id"));
					budgetfield_cursor.close();
				}
				
				// The line is sent only after the owning budget has an external id.
				if (budget_external_id != null) {
					String answer = restBudgetIncomeAdd(
							String.valueOf(external_id), login, password, 
							name, description, String.valueOf(sum), currency.getCode(), budget_external_id,
                            external_id_field
							);
					JSONObject jo = new JSONObject(answer);
					JSONObject jo2 = null;
					try {
						jo2 = jo.getJSONObject("add_budget_income_ok");
					} catch (Exception e) {}

					SynchDb synchdb = new SynchDb(this.context, budget.getSQLiteDatabase());
					if (jo2!=null) {
						site_id = jo2.getLong("site_id");
						long version = jo2.getLong("version");

						if (site_id > 0 && version > 0) {
							int i = budget.editDetailsIncome(external_id, site_id, version);
							if (i > 0) {
								return site_id;
							} else {
								synchdb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_ADD",
										"budgetincome", external_id, site_id);
								return -1;
							}
						} else {
							synchdb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_ADD",
									"budgetincome", external_id, site_id);
						}
					} else {
						JSONObject errorObj = null;
						try {
							errorObj = jo.getJSONObject("error");
						} catch (Exception e) {
						}
						if (errorObj != null)
							showError(errorObj);
						synchdb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_ADD",
								"budgetincome", external_id, -1L);
					}// << error

					String message=null;
					try{ message = jo.getString("message");}catch (Exception e){}

					showMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/* local -> remote */
	public long addGroupIncome(Group group, long external_id, String login,
			String password) {
		/* add to remote */
		long site_id = 0L;

		Cursor cursor = group.selectOneField(external_id);
		// Created before the try so that the catch can record a failure.
		SynchDb synchdb = new SynchDb(this.context, group.getSQLiteDatabase());
		if (cursor != null) {
			try {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				Long parent_id = cursor.getLong(
						cursor.getColumnIndex("parent_id"));
				
				String field_external_id = cursor.getString(
						cursor.getColumnIndex("external_id"));
				
				if ( field_external_id != null)
					if (field_external_id.trim().equalsIgnoreCase("") )
						field_external_id = null;
				
				
				cursor.close();
				
				String parent_external_id = null;
				Cursor parent_cursor = group.selectOneField(parent_id);
				if (parent_cursor != null) {
					parent_external_id = parent_cursor.getString(	parent_cursor.getColumnIndex("external_id"));
					
					// A blank parent external id is sent as null.
					if ( parent_external_id != null)
						if (parent_external_id.trim().equalsIgnoreCase("") )
							parent_external_id = null;

				}


				// A group with an empty or null name is skipped. The method returns 0 and nothing
				// is recorded.
				if ((name != null) && (name.length() > 0)) {
					String answer = restGroupIncomeAdd(
							String.valueOf(external_id), login, password, name, parent_external_id, field_external_id);
					JSONObject jo = new JSONObject(answer);
					JSONObject jo2 =null;
					
					try {
						jo2 = jo.getJSONObject("add_group_income_ok");
					} catch (Exception e){}
					
					if (jo2!= null) {
						site_id = jo2.getLong("site_id");
						long version = jo2.getLong("version");
						// There is no site_id or version check here, and site_id is returned
						// whatever edit reports.
						group.edit(external_id, site_id, version);
						return site_id;
						
					}// << ok
					else synchdb.addToDispatcherFinished(
									"SYNCH_GROUP_INCOME_ERROR_ADD",
									"grouptab", external_id,
									Long.valueOf(field_external_id));

				}// << name

			} catch (Exception e) {
				// This is also reached when Long.valueOf fails on a null or non-numeric
				// field_external_id in the failure branch. Such a failure is then recorded with -1
				// as the site id.
				e.printStackTrace();
				synchdb.addToDispatcherFinished(
						"SYNCH_GROUP_INCOME_ERROR_ADD",
						"grouptab", external_id, -1L);

			}
		}
		return 0;
	}// << addGroupIncome
	
	
	/* local -> remote */
	public long addGroupCosts(Group group, long external_id, String login,
			String password) {
		/* add to remote */
		long site_id = 0L;

		// Mirrors addGroupIncome. Only the REST call, the success key and the dispatcher code
		// differ.
		Cursor cursor = group.selectOneField(external_id);
		SynchDb synchdb = new SynchDb(this.context, group.getSQLiteDatabase());
		if (cursor != null) {
			try {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				Long parent_id = cursor.getLong(cursor.getColumnIndex("parent_id"));
				
				String field_external_id = cursor.getString(cursor.getColumnIndex("external_id"));

				if ( field_external_id != null)
					if (field_external_id.trim().equalsIgnoreCase("") )
						field_external_id = null;
				
				
				cursor.close();
				
				String parent_external_id = null;
				Cursor parent_cursor = group.selectOneField(parent_id);
				if (parent_cursor != null) {
					parent_external_id = parent_cursor.getString(	parent_cursor.getColumnIndex("external_id"));
					
					if ( parent_external_id != null)
						if (parent_external_id.trim().equalsIgnoreCase("") )
							parent_external_id = null;

				}


				if ((name != null) && (name.length() > 0)) {
					String answer = restGroupCostsAdd(String.valueOf(external_id), login, password, name, parent_external_id, field_external_id);
					JSONObject jo = new JSONObject(answer);
					JSONObject jo2 =null;
					
					try {
						jo2 = jo.getJSONObject("add_group_costs_ok");
					} catch (Exception e){}
					
					if (jo2!= null) {
						site_id = jo2.getLong("site_id");
						long version = jo2.getLong("version");
						// As in addGroupIncome, the result of edit does not affect the returned
						// site_id.
						group.edit(external_id, site_id, version);
						return site_id;
						
					}// << ok
					else synchdb.addToDispatcherFinished(
									"SYNCH_GROUP_COSTS_ERROR_ADD",
									"grouptab", external_id,
									Long.valueOf(field_external_id));

				}// << name

			} catch (Exception e) {
				// Any exception, including a failed Long.valueOf on field_external_id, is recorded
				// with -1.
				e.printStackTrace();
				synchdb.addToDispatcherFinished(
						"SYNCH_GROUP_COSTS_ERROR_ADD",
						"grouptab", external_id, -1L);

			}
		}
		return 0;
	}

}
