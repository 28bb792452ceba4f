package org.zalbezo.android.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.resting.Resting;
import com.google.resting.component.RequestParams;
import com.google.resting.component.impl.BasicRequestParams;
import com.google.resting.component.impl.ServiceResponse;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;

/**
 * Pulls the user's data from the sync server and merges it into the local database: budgets and
 * their lines, income and cost groups, accounts with their income, costs and corrections,
 * transfers, and server-side deletions.
 */
public class Sync2 {

	private Context context;
	/**
	 * When set, a run that already has a last sync date sends a fixed request date instead of that
	 * date.
	 */
	private boolean fullSynch = false;
	/**
	 * Counts records that could not be stored locally. The server date is saved as the last sync
	 * date only when this is still zero after a run.
	 */
	private int countError = 0;
	/**
	 * Expected item total for progress reporting. Stays at -1 until a run starts, and progress is
	 * sent only while it is above zero.
	 */
	private long jsonJcountRes = -1;
	/**
	 * Items handled so far in this run. Every key of every section adds one, including items that
	 * are later skipped as invalid.
	 */
	private long countRes = 0;
	/**
	 * Format of the dates inside the response: date, one space, then time.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Same fields as df but with no space between the day and the hour. Used only for the date
	 * sent with the request.
	 */
	private SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
	/**
	 * External ids of every record that passed validation in the current run, added whether or not
	 * the local write succeeded.
	 */
	private List<String> loadExternalId = new ArrayList<String>();

	/**
	 * Runs one import. Sections are handled in a fixed order: budgets, groups, accounts with their
	 * transactions, transfers, deletions. Later sections find earlier ones by external id. Any
	 * exception that reaches the outer catch ends the run there, and the last sync date is then
	 * left unchanged.
	 */
	public void loadAllFromSite(String login, String password, long countJson){
		loadExternalId = new ArrayList<String>();
		Account db = new Account(context);
		SynchDb dbQuery = new SynchDb(context,db.getSQLiteDatabase());
		Group grDb = new Group(context,db.getSQLiteDatabase());
		Costs costsDb = new Costs(context,db.getSQLiteDatabase());
		Income incomeDb = new Income(context,db.getSQLiteDatabase());
		Budget budgetDb = new Budget(context,db.getSQLiteDatabase());
		JSONObject json;
		Date lastDate = dbQuery.getLastDateSynch();
		Date firstDate = new Date(0);
		String dateString = df2.format(firstDate);

		// Picks the date sent to the server. A normal run sends the stored last sync date. A full
		// sync sends a fixed date instead. Both send the same marker when nothing has been synced
		// yet.
		if(!fullSynch){
			if(lastDate != null){
				dateString = df2.format(lastDate);
			} else {
				dateString = "first_satrt";
			}
		} else {
			if(lastDate != null){
				// The deprecated Date constructor counts years from 1900 and months from zero.
				dateString = df2.format(new Date(100,1,1));
			} else {
				dateString = "first_satrt";
			}
		}
		// Reset on every call, because the last-sync-date decision at the end depends only on this
		// run.
		countError = 0;
		try {

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getMyAppContext());
			String PHONE_NUMBER_DEFAULT = preferences.getString(
					App.getMyAppContext().getString(R.string.pr_device_id), "");
			Log.d("Sync2", "mPhoneNumber = " + PHONE_NUMBER_DEFAULT);

			String resJsonResponse =  restAccounts(login, password, dateString, PHONE_NUMBER_DEFAULT);
			json = new JSONObject(resJsonResponse);
			JSONObject jsonEr = null;
			try{
				jsonEr = json.getJSONObject("error");
			} catch (Exception e){}
			// An "error" object in the response is shown, but the sections below are still
			// processed.
			if(jsonEr != null) {
				showError(jsonEr);
			}

			jsonJcountRes = countJson;
			countRes = 0;

			try{
				// Adds the server's "count" to the caller's countJson. If "count" is missing, the
				// total stays at countJson, and when that is zero or less no progress is sent.
				jsonJcountRes =  countJson + json.getLong("count");
			} catch (Exception e){}

			//бюджет
			JSONObject jsonBudget = null;
			try{
				jsonBudget = (JSONObject) json.get("budget");
			} catch (Exception e){}
			// Budgets come first. The account transactions below find their budget lines and
			// budgets by external id, so those rows must already exist.
			if(jsonBudget != null){
				if(jsonBudget.names() != null){
				// Object keys are the server's external ids. A key that is not numeric makes
				// getLong throw, and that ends the whole import through the outer catch.
				for(int i=0; i < jsonBudget.names().length(); i++){
					Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_BUDGET");
					if(jsonJcountRes > 0){
						countRes = countRes + 1;
						sendPercent();
					}
					long idExternal = jsonBudget.names().getLong(i);
					JSONObject items = jsonBudget.getJSONObject(String.valueOf(idExternal));
					long id = -1;
					long version = -1;
					String name = null;
					String description = "";
					try{
						name = items.getString("name");
					} catch (Exception e){}
					try{
						description = items.getString("description");
					} catch (Exception e){}
					try{
						version = items.getLong("version");
					} catch (Exception e){}
					try{
						id = items.getLong("mobile_id");
					} catch (Exception e){}

					// A budget without a name is skipped. Nothing is counted as an error and its
					// lines are not read.
					if(name != null){
						loadExternalId.add(String.valueOf(idExternal));

						Cursor cursorExternal = budgetDb.selectExternal(idExternal);
						Cursor cursorId = budgetDb.selectOneField(id);
						// Looks for an existing row by external id and by the server's copy of the
						// local id ("mobile_id"). A new row is inserted only when neither lookup
						// finds one.
						if(cursorExternal == null && cursorId ==null){
							long idNew = budgetDb.add(name, description, idExternal,version,"");
							// The new local id replaces mobile_id so that the income and cost
							// lines below attach to the row just created.
							id = idNew;
							if(idNew > 0){
								dbQuery.addToDispatcherFinished("APP_ADD_BUDGET", "budget", idNew, idExternal);
							} else {
								countError = countError + 1;
								dbQuery.addToDispatcherFinished("SYNCH_BUDGET_ERROR_ADD", "budget", -1, idExternal);
							}
						} else {
							// When both lookups match, the mobile_id row wins and the row found by
							// external id is only closed.
							if(cursorId != null){
								id = id;
								cursorId.close();
								if(cursorExternal != null){
									cursorExternal.close();
								}
							} else {
								if(cursorExternal != null){
									// A cursor returned by these lookups is read without moving it
									// first, so a non-null cursor must already be on its row.
									id = cursorExternal.getLong(cursorExternal.getColumnIndex(BaseColumns._ID));
									cursorExternal.close();
								} else {
									id = -1;
								}
							}
							if(id > 0){
								int r = budgetDb.edit(id, name, description, version );
								if(r > 0){
									dbQuery.addToDispatcherFinished("APP_EDIT_BUDGET", "budget", id, idExternal);
								} else {
									countError = countError + 1;
									dbQuery.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", -1, idExternal);
								}
							} else {
								countError = countError + 1;
								dbQuery.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", -1, idExternal);
							}
						}
						// Budget lines are read only when the parent budget has a local id. If
						// inserting the budget failed, all its lines are skipped.
						if(id > 0) {
							//БК - доходы, для конкретного бюджета
							JSONObject jsonBudgetKInc = null;
							try{
								jsonBudgetKInc = (JSONObject) items.get("income");
							} catch (Exception e){}
							if(jsonBudgetKInc != null){
								if(jsonBudgetKInc.names() != null){
								for(int ik=0; ik < jsonBudgetKInc.names().length(); ik++){
									Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_BUDGET_INCOME");
									if(jsonJcountRes > 0){
										countRes = countRes + 1;
										sendPercent();
									}
									long idExternalKInc = jsonBudgetKInc.names().getLong(ik);
									JSONObject itemsBudgetKInc = jsonBudgetKInc.getJSONObject(String.valueOf(idExternalKInc));
									String nameBudgetKInc = null;
									String descriptionBudgetKInc = "";
									BigDecimal sumBudgetKInc = null;
									long versionBudgetKInc = -1;
									Currency currencyBudgetKInc = null;
									long idBudgetKInc = -1;

									try{
										nameBudgetKInc = itemsBudgetKInc.getString("name");
									} catch (Exception e){}
									try{
										descriptionBudgetKInc = itemsBudgetKInc.getString("description");
									} catch (Exception e){}
									try{
										versionBudgetKInc = itemsBudgetKInc.getLong("version");
									} catch (Exception e){}
									try{
										idBudgetKInc = itemsBudgetKInc.getLong("mobile_id");
									} catch (Exception e){}
									try{
										sumBudgetKInc = new BigDecimal(itemsBudgetKInc.getString("sum"));
									} catch (Exception e){}
									try{
										currencyBudgetKInc = Currency.valueOf(itemsBudgetKInc.getString("currency"));
									} catch (Exception e){}

									if(nameBudgetKInc != null){
										loadExternalId.add(String.valueOf(idExternalKInc));

										Cursor cursorExternalKInc = budgetDb.selectExternalBudgetIncome(idExternalKInc);
										Cursor cursorIdKInc = budgetDb.selectOneFieldDetailsIncome(idBudgetKInc);
										if(cursorExternalKInc == null && cursorIdKInc ==null){
											// Income and cost lines take the local budget id, not
											// the server's id.
											long idNewKinc = budgetDb.addDetailsIncome(id, nameBudgetKInc, descriptionBudgetKInc , currencyBudgetKInc, sumBudgetKInc, idExternalKInc, versionBudgetKInc, "");
											if(idNewKinc > 0){
												dbQuery.addToDispatcherFinished("APP_ADD_BUDGET_INCOME", "budgetincome", idNewKinc, idExternalKInc);
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_ADD", "budgetincome", -1, idExternalKInc);
											}
										} else {
											if(cursorIdKInc != null){
												idBudgetKInc = idBudgetKInc;
												cursorIdKInc.close();
												if(cursorExternalKInc != null){
													cursorExternalKInc.close();
												}
											} else {
												if(cursorExternalKInc != null){
													idBudgetKInc = cursorExternalKInc.getLong(cursorExternalKInc.getColumnIndex(BaseColumns._ID));
													cursorExternalKInc.close();
												} else {
													idBudgetKInc = -1;
												}
											}
											if(idBudgetKInc > 0){
												int rKInc = budgetDb.editDetailsIncome(idBudgetKInc, nameBudgetKInc, descriptionBudgetKInc , currencyBudgetKInc, sumBudgetKInc, versionBudgetKInc);
												if(rKInc > 0){
													dbQuery.addToDispatcherFinished("APP_EDIT_BUDGET_INCOME", "budgetincome", idBudgetKInc, idExternalKInc);
												} else {
													countError = countError + 1;
													dbQuery.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", "budgetincome", -1, idExternalKInc);
												}
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", "budgetincome", -1, idExternalKInc);
											}

										}
									}

								}

								}
							}



							//БК - расходы, для конкретного бюджета
							JSONObject jsonBudgetKCosts = null;
							try{
								jsonBudgetKCosts = (JSONObject) items.get("costs");
							} catch (Exception e){}
							if(jsonBudgetKCosts != null){
								if(jsonBudgetKCosts.names() != null){
								for(int ib=0; ib < jsonBudgetKCosts.names().length(); ib++){
									Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_BUDGET_COSTS");
									if(jsonJcountRes > 0){
										countRes = countRes + 1;
										sendPercent();
									}
									long idExternalKCosts = jsonBudgetKCosts.names().getLong(ib);
									JSONObject itemsBudgetKCosts = jsonBudgetKCosts.getJSONObject(String.valueOf(idExternalKCosts));
									String nameBudgetKCosts = null;
									String descriptionBudgetKCosts = "";
									BigDecimal sumBudgetKCosts = null;
									long versionBudgetKCosts = -1;
									Currency currencyBudgetKCosts = null;
									long idBudgetKCosts = -1;

									try{
										nameBudgetKCosts = itemsBudgetKCosts.getString("name");
									} catch (Exception e){}
									try{
										descriptionBudgetKCosts = itemsBudgetKCosts.getString("description");
									} catch (Exception e){}
									try{
										versionBudgetKCosts = itemsBudgetKCosts.getLong("version");
									} catch (Exception e){}
									try{
										idBudgetKCosts = itemsBudgetKCosts.getLong("mobile_id");
									} catch (Exception e){}
									try{
										sumBudgetKCosts = new BigDecimal(itemsBudgetKCosts.getString("sum"));
									} catch (Exception e){}
									try{
										currencyBudgetKCosts = Currency.valueOf(itemsBudgetKCosts.getString("currency"));
									} catch (Exception e){}

									if(nameBudgetKCosts != null){
										loadExternalId.add(String.valueOf(idExternalKCosts));

										Cursor cursorExternalKCosts = budgetDb.selectExternalBudgetCosts(idExternalKCosts);
										Cursor cursorIdKCosts = budgetDb.selectOneFieldDetailsCosts(idBudgetKCosts);
										if(cursorExternalKCosts == null && cursorIdKCosts ==null){
											long idNewKcosts = budgetDb.addDetailsCosts(id, nameBudgetKCosts, descriptionBudgetKCosts , currencyBudgetKCosts, sumBudgetKCosts, idExternalKCosts, versionBudgetKCosts, "");
											if(idNewKcosts > 0){
												dbQuery.addToDispatcherFinished("APP_ADD_BUDGET_COSTS", "budgetcosts", idNewKcosts, idExternalKCosts);
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_ADD", "budgetcosts", -1, idExternalKCosts);
											}
										} else {
											if(cursorIdKCosts != null){
												idBudgetKCosts = idBudgetKCosts;
												cursorIdKCosts.close();
												if(cursorExternalKCosts != null){
													cursorExternalKCosts.close();
												}
											} else {
												if(cursorExternalKCosts != null){
													idBudgetKCosts = cursorExternalKCosts.getLong(cursorExternalKCosts.getColumnIndex(BaseColumns._ID));
													cursorExternalKCosts.close();
												} else {
													idBudgetKCosts = -1;
												}
											}
											if(idBudgetKCosts > 0){
												int rKCosts = budgetDb.editDetailsCosts(idBudgetKCosts, nameBudgetKCosts, descriptionBudgetKCosts , currencyBudgetKCosts, sumBudgetKCosts, versionBudgetKCosts);
												if(rKCosts > 0){
													dbQuery.addToDispatcherFinished("APP_EDIT_BUDGET_COSTS", "budgetcosts", idBudgetKCosts, idExternalKCosts);
												} else {
													countError = countError + 1;
													dbQuery.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", -1, idExternalKCosts);
												}
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", -1, idExternalKCosts);
											}

										}
									}
								}
								}
							}
						}
					}
				}
				}
			}

			//групы
			JSONObject jsonGroup = null;
			try{
				jsonGroup = (JSONObject) json.get("groups");
			} catch (Exception e){}
			// Groups are loaded before accounts so that each income or cost can map its "group"
			// external id to a local group.
			if(jsonGroup != null){
				//групы доходов
				JSONObject jsonInc = null;
				try{
					jsonInc = (JSONObject) jsonGroup.get("income");
				} catch (Exception e){}
				if(jsonInc != null){
					if(jsonInc.names() != null){
						JSONArray names = jsonInc.names();
						for(int i=0; i < names.length(); i++){
							Long idExternal = names.getLong(i);
							JSONObject items = (JSONObject) jsonInc.get(String.valueOf(idExternal));
							if(items != null){
								// A value under a group key that is not a JSON object throws on
								// the cast and ends the import.
								parseIncomeGroups(idExternal, items, grDb, dbQuery, -1);
							}
						}
					}
				}

				//групы расходов
				JSONObject jsonCost = null;
				try{
					jsonCost = (JSONObject) jsonGroup.get("costs");
				} catch (Exception e){}
				if(jsonCost != null){
					if(jsonCost.names() != null){
						JSONArray names = jsonCost.names();
						for(int i=0; i < names.length(); i++){
							Long idExternal = names.getLong(i);
							JSONObject items = (JSONObject) jsonCost.get(String.valueOf(idExternal));
							if(items != null){
								parseCostsGroups(idExternal, items, grDb, dbQuery, -1);
							}
						}
					}
				}
			}

			//счета
			JSONObject jsonAc = null;
			try{
				jsonAc = (JSONObject) json.get("accounts");
			} catch (Exception e){}
			// Accounts come before transfers, because a transfer resolves both of its accounts by
			// external id.
			if(jsonAc != null){
				if(jsonAc.names() != null){
				for(int i=0; i < jsonAc.names().length(); i++){
					Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_ACCOUNT");
					if(jsonJcountRes > 0){
						countRes = countRes + 1;
						sendPercent();
					}
					Long idExternal = jsonAc.names().getLong(i);
					JSONObject items = jsonAc.getJSONObject(String.valueOf(idExternal));
					String name = null;
					String description = "";
					String currency_default = null;
					long version = -1;
					long id = -1;
					boolean isDefolt = false;
					try{
						name = items.getString("name");
					} catch (Exception e){}
					try{
						description = items.getString("description");
					} catch (Exception e){}
					try{
						currency_default = items.getString("currency_default");
					} catch (Exception e){}
					try{
						version = items.getLong("version");
					} catch (Exception e){}
					try{
						id = items.getLong("mobile_id");
					} catch (Exception e){}
					try{
						String is = items.getString("is_default");
						if(is!=null){ 
							if(is.equals("1")){
								isDefolt = true;
							}
						}
					} catch (Exception e){}
					// An account needs a name and a positive version. Otherwise it counts as an
					// error, and none of its income, costs or corrections are read.
					if(name != null && version > 0){
						loadExternalId.add(String.valueOf(idExternal));
						long idAc = -1;


						Cursor cursorExternal = db.selectExternal(idExternal);
						Cursor cursorId = db.selectOneField(id);
						if(cursorExternal == null && cursorId ==null){
							idAc = db.add(name, description, currency_default, idExternal, version);
							if(idAc > 0){
								dbQuery.addToDispatcherFinished("APP_ADD_ACCOUNT", "account", idAc, idExternal);
							} else {
								countError = countError + 1;
								dbQuery.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_ADD", "account", -1, idExternal);
							}
						} else {
							if(cursorId != null){
								id = id;
								cursorId.close();
								if(cursorExternal != null){
									cursorExternal.close();
								}
							} else {
								if(cursorExternal != null){
									id = cursorExternal.getLong(cursorExternal.getColumnIndex(BaseColumns._ID));
									cursorExternal.close();
								} else {
									id = -1;
								}
							}
							if(id > 0){
								idAc = id;
								int r = db.edit(id, name, description, currency_default, version );
								if(r > 0){
									dbQuery.addToDispatcherFinished("APP_EDIT_ACCOUNT", "account", idAc, idExternal);
								} else {
									countError = countError + 1;
									dbQuery.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", -1, idExternal);
								}
							} else {
								countError = countError + 1;
								dbQuery.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", -1, idExternal);
							}
						}
						// idAc is the local account id from either the insert or the edit path.
						// Its transactions are stored only when it is positive.
						if(idAc > 0){
							//defolt
							if(isDefolt){
								// Stores the local id, not the external one, as the default
								// account. commit() writes synchronously.
								preferences.edit().putString(context.getString(R.string.pr_account_default), 
										String.valueOf(idAc)).commit();
							}
							//доходы для счета
							JSONObject jsonIns = null;
							try{
								jsonIns = items.getJSONObject("income");
							} catch (Exception e){}
							if(jsonIns != null){
								if(jsonIns.names() != null){
								for(int ix=0; ix < jsonIns.names().length(); ix++){
									Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_INCOME");
									if(jsonJcountRes > 0){
										countRes = countRes + 1;
										sendPercent();
									}
									Long idExternalIns = jsonIns.names().getLong(ix);
									JSONObject itemsIns = jsonIns.getJSONObject(String.valueOf(idExternalIns));
									String nameIns = "";
									String descriptionIns = "";
									BigDecimal sumIns = null;
									Date dateIns = null;
									Currency currencyIns = null;
									long groupIns = -1;
									long idInsMobile = -1;
									long versionIns = -1;
									long budgetIdIns = -1;
									long unplannedBudgetIdIns = -1;

									try{
										nameIns = itemsIns.getString("name");
									} catch (Exception e){}
									try{
										descriptionIns = itemsIns.getString("description");
									} catch (Exception e){}
									try{
										sumIns = new BigDecimal(itemsIns.getString("sum"));
									} catch (Exception e){}
									try{
										dateIns = df.parse(itemsIns.getString("date"));
									} catch (Exception e){}
									try{
										currencyIns = Currency.valueOf(itemsIns.getString("currency"));
									} catch (Exception e){}
									try{
										groupIns = itemsIns.getLong("group");
									} catch (Exception e){}
									try{
										versionIns = itemsIns.getLong("version");
									} catch (Exception e){}
									try{
										idInsMobile = itemsIns.getLong("mobile_id");
									} catch (Exception e){}
									try{
										budgetIdIns = itemsIns.getLong("budget_id");
									} catch (Exception e){}
									try{
										unplannedBudgetIdIns = itemsIns.getLong("unplanned_budget_id");
									} catch (Exception e){}

									// Name and description may be missing and default to empty.
									// Sum, a date in df format, a known currency and a positive
									// version are required.
									if(sumIns != null && dateIns != null &&  currencyIns != null && versionIns > 0){
										loadExternalId.add(String.valueOf(idExternalIns));
										long newGroupIns = -1;
										long newBudgetDetailsIncomeId = -1;
										long newUnplannedIncomeIns = -1;
										// The group is used only if the local row's dtype is
										// "income", ignoring case and surrounding spaces.
										// Otherwise it stays -1.
										if(groupIns > 0){
											Cursor cursorNewGroup = grDb.selectExternal(groupIns);
											if(cursorNewGroup != null){
												String dTypegr = cursorNewGroup.getString(cursorNewGroup.getColumnIndex("dtype"));
												if(dTypegr!=null){
													if(dTypegr.toLowerCase().trim().equals("income")){
														newGroupIns = cursorNewGroup.getLong(cursorNewGroup.getColumnIndex(BaseColumns._ID));
													}
												}
												cursorNewGroup.close();
											}
										}
										// budget_id maps to a budget income line.
										// unplanned_budget_id is looked at only when budget_id is
										// absent, and it maps to a whole budget.
										if(budgetIdIns > 0){
											Cursor cursorNewBudgetIncome = budgetDb.selectExternalBudgetIncome(budgetIdIns);
											if(cursorNewBudgetIncome != null){
												newBudgetDetailsIncomeId = cursorNewBudgetIncome.getLong(cursorNewBudgetIncome.getColumnIndex(BaseColumns._ID));
											}
										} else if(unplannedBudgetIdIns > 0){
											Cursor cursorNewUnplannedIncome = budgetDb.selectExternal(unplannedBudgetIdIns);
											if(cursorNewUnplannedIncome != null){
												newUnplannedIncomeIns = cursorNewUnplannedIncome.getLong(cursorNewUnplannedIncome.getColumnIndex(BaseColumns._ID));
											}
										}

										Cursor cursorExternalIns = incomeDb.selectExternal(idExternalIns);
										Cursor cursorIdIns = incomeDb.selectOneField(idInsMobile);
										if(cursorExternalIns == null && cursorIdIns ==null){
											long idNewIns = incomeDb.add(nameIns, descriptionIns, idAc, currencyIns, sumIns, dateIns, newGroupIns, newBudgetDetailsIncomeId,  newUnplannedIncomeIns, idExternalIns, versionIns, "");
											
											if(idNewIns > 0){
												dbQuery.addToDispatcherFinished("APP_ADD_INCOME", "transactiontab", idNewIns, idExternalIns);
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_INCOME_ERROR_ADD", "transactiontab", -1, idExternalIns);
											}
										} else {
											if(cursorIdIns != null){
												idInsMobile = idInsMobile;
												cursorIdIns.close();
												if(cursorExternalIns != null){
													cursorExternalIns.close();
												}
											} else {
												if(cursorExternalIns != null){
													idInsMobile = cursorExternalIns.getLong(cursorExternalIns.getColumnIndex(BaseColumns._ID));
													cursorExternalIns.close();
												} else {
													idInsMobile = -1;
												}
											}
											if(idInsMobile > 0){
												int rIns = incomeDb.edit(idInsMobile, nameIns, descriptionIns, idAc, currencyIns, sumIns, dateIns, newGroupIns, newBudgetDetailsIncomeId,  newUnplannedIncomeIns, versionIns );
												if(rIns > 0){
													dbQuery.addToDispatcherFinished("APP_EDIT_INCOME", "transactiontab", idInsMobile, idExternalIns);
												} else {
													countError = countError + 1;
													dbQuery.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", -1, idExternalIns);
												}
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", -1, idExternalIns);
											}

										}
									} else {
										countError = countError + 1;
										dbQuery.addToDispatcherFinished("SYNCH_INCOME_ERROR", "transactiontab", -1, idExternalIns);
									}

								}
								}

							}

							///расходы для счета
							JSONObject jsonCostsAc = null;
							try{
								jsonCostsAc = items.getJSONObject("costs");
							} catch (Exception e){}
							if(jsonCostsAc != null){
								if(jsonCostsAc.names() != null){
								for(int ixc=0; ixc < jsonCostsAc.names().length(); ixc++){
									Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_COSTS");
									if(jsonJcountRes > 0){
										countRes = countRes + 1;
										sendPercent();
									}
									Long idExternalAcC = jsonCostsAc.names().getLong(ixc);
									JSONObject itemsAcC = jsonCostsAc.getJSONObject(String.valueOf(idExternalAcC));
									String nameAcC = "";
									String descriptionAcC = "";
									BigDecimal sumAcC = null;
									Date dateAcC = null;
									Currency currencyAcC = null;
									long groupAcC = -1;
									long idAcCMobile = -1;
									long versionAcC = -1;
									long budgetIdAcC = -1;
									long unplannedBudgetIdAcC = -1;

									try{
										nameAcC = itemsAcC.getString("name");
									} catch (Exception e){}
									try{
										descriptionAcC = itemsAcC.getString("description");
									} catch (Exception e){}
									try{
										sumAcC = new BigDecimal(itemsAcC.getString("sum"));
									} catch (Exception e){}
									try{
										dateAcC = df.parse(itemsAcC.getString("date"));
									} catch (Exception e){}
									try{
										currencyAcC = Currency.valueOf(itemsAcC.getString("currency"));
									} catch (Exception e){}
									try{
										groupAcC = itemsAcC.getLong("group");
									} catch (Exception e){}
									try{
										versionAcC = itemsAcC.getLong("version");
									} catch (Exception e){}
									try{
										idAcCMobile = itemsAcC.getLong("mobile_id");
									} catch (Exception e){}
									try{
										budgetIdAcC = itemsAcC.getLong("budget_id");
									} catch (Exception e){}
									try{
										unplannedBudgetIdAcC = itemsAcC.getLong("unplanned_budget_id");
									} catch (Exception e){}

									if(sumAcC != null && dateAcC != null &&  currencyAcC != null && versionAcC > 0){
										loadExternalId.add(String.valueOf(idExternalAcC));
										long newGroupAcC = -1;
										long newBudgetDetailsAcC = -1;
										long newUnplannedAcC = -1;
										if(groupAcC > 0){
											Cursor cursorNewGroup = grDb.selectExternal(groupAcC);
											if(cursorNewGroup != null){
												String dTypegr = cursorNewGroup.getString(cursorNewGroup.getColumnIndex("dtype"));
												if(dTypegr!=null){
													// Cost items accept only groups whose dtype is
													// "costs".
													if(dTypegr.toLowerCase().trim().equals("costs")){
														newGroupAcC = cursorNewGroup.getLong(cursorNewGroup.getColumnIndex(BaseColumns._ID));
													}
												}
												cursorNewGroup.close();
											}
										}

										if(budgetIdAcC > 0){
											Cursor cursorNewBudgetCosts = budgetDb.selectExternalBudgetCosts(budgetIdAcC);
											if(cursorNewBudgetCosts != null){
												newBudgetDetailsAcC = cursorNewBudgetCosts.getLong(cursorNewBudgetCosts.getColumnIndex(BaseColumns._ID));
											}
										} else if(unplannedBudgetIdAcC > 0){
											Cursor cursorNewUnplannedCosts = budgetDb.selectExternal(unplannedBudgetIdAcC);
											if(cursorNewUnplannedCosts != null){
												newUnplannedAcC = cursorNewUnplannedCosts.getLong(cursorNewUnplannedCosts.getColumnIndex(BaseColumns._ID));
											}
										}

										Cursor cursorExternalAcC = costsDb.selectExternal(idExternalAcC);
										Cursor cursorIdAcC = costsDb.selectOneField(idAcCMobile);
										if(cursorExternalAcC == null && cursorIdAcC ==null){
											long idNewAcC = costsDb.add(nameAcC, descriptionAcC, idAc, currencyAcC, sumAcC, dateAcC, newGroupAcC, newBudgetDetailsAcC,  newUnplannedAcC, idExternalAcC, versionAcC, "");
											if(idNewAcC > 0){
												dbQuery.addToDispatcherFinished("APP_ADD_COSTS", "transactiontab", idNewAcC, idExternalAcC);
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_COSTS_ERROR_ADD", "transactiontab", -1, idExternalAcC);
											}
										} else {
											if(cursorIdAcC != null){
												idAcCMobile = idAcCMobile;
												cursorIdAcC.close();
												if(cursorExternalAcC != null){
													cursorExternalAcC.close();
												}
											} else {
												if(cursorExternalAcC != null){
													idAcCMobile = cursorExternalAcC.getLong(cursorExternalAcC.getColumnIndex(BaseColumns._ID));
													cursorExternalAcC.close();
												} else {
													idAcCMobile = -1;
												}
											}
											if(idAcCMobile > 0){
												int rAcC = costsDb.edit(idAcCMobile, nameAcC, descriptionAcC, idAc, currencyAcC, sumAcC, dateAcC, newGroupAcC, newBudgetDetailsAcC,  newUnplannedAcC,  versionAcC);
												if(rAcC > 0){
													dbQuery.addToDispatcherFinished("APP_EDIT_COSTS", "transactiontab", idAcCMobile, idExternalAcC);
												} else {
													countError = countError + 1;
													dbQuery.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT", "transactiontab", -1, idExternalAcC);
												}
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT", "transactiontab", -1, idExternalAcC);
											}

										}
									} else {
										countError = countError + 1;
										dbQuery.addToDispatcherFinished("SYNCH_COSTS_ERROR", "transactiontab", -1, idExternalAcC);
									}

								}
								}

							}

							//Correction
							JSONObject jsonCorrAc = null;
							try{
								jsonCorrAc = items.getJSONObject("correction");
							} catch (Exception e){}
							if(jsonCorrAc != null){
								if(jsonCorrAc.names() != null){
								for(int a=0; a < jsonCorrAc.names().length(); a++){
									Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_CORRECTION");
									if(jsonJcountRes > 0){
										countRes = countRes + 1;
										sendPercent();
									}
									Long idExternalCol = jsonCorrAc.names().getLong(a);
									JSONObject itemsCol = jsonCorrAc.getJSONObject(String.valueOf(idExternalCol));
									int typeR = 0;
									BigDecimal sumCol = null;
									Date dateCol = null;
									Currency currencyCol = null;
									long idColMobile = -1;
									try{
										// A missing or non-numeric "stype" leaves typeR at 0.
										typeR = Integer.parseInt(itemsCol.getString("stype"));
									} catch (Exception e){}
									try{
										sumCol = new BigDecimal(itemsCol.getString("sum"));
									} catch (Exception e){}
									try{
										dateCol = df.parse(itemsCol.getString("date"));
									} catch (Exception e){}
									try{
										currencyCol = Currency.valueOf(itemsCol.getString("currency"));
									} catch (Exception e){}
									try{
										idColMobile = itemsCol.getLong("mobile_id");
									} catch (Exception e){}

									// Corrections are looked up in the costs table, because they
									// are stored as transactions.
									if(sumCol != null && dateCol != null && currencyCol != null){
										loadExternalId.add(String.valueOf(idExternalCol));
										Cursor cursorExternalCol = costsDb.selectExternal(idExternalCol);
										Cursor cursorIdCol = costsDb.selectOneField(idColMobile);
										// Only new corrections with a non-zero type are inserted.
										// A correction that already exists locally is left
										// unchanged and gets no dispatcher record.
										if(cursorExternalCol == null && cursorIdCol ==null && typeR!=0){
											long idNewCor = db.addFieldCorrection(idAc, currencyCol, sumCol, String.valueOf(typeR), dateCol, idExternalCol);
											if(idNewCor > 0){
												dbQuery.addToDispatcherFinished("APP_ADD_CORRECTION", "transactiontab", idNewCor, idExternalCol);
											} else {
												countError = countError + 1;
												dbQuery.addToDispatcherFinished("SYNCH_CORRECTION_ERROR_ADD", "transactiontab", -1, idExternalCol);
											}
										}
										
									} else {
										countError = countError + 1;
										dbQuery.addToDispatcherFinished("SYNCH_CORRECTION_ERROR", "transactiontab", -1, idExternalCol);
									}

								}
								}

							}
						}

					} else {
						countError = countError + 1;
						dbQuery.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR", "account", -1, idExternal);
					}

				}
				}

			}

			//переводы
			JSONObject jsonTransfer = null;
			try{
				jsonTransfer = (JSONObject) json.get("transfers");
			} catch (Exception e){}
			if(jsonTransfer != null){
				if(jsonTransfer.names() != null){
				for(int t=0; t < jsonTransfer.names().length(); t++){
					Log.i("-=zalbezo=-","TYPE_SYNC_APP_ADD_TRANSFER");
					if(jsonJcountRes > 0){
						countRes = countRes + 1;
						sendPercent();
					}
					Long idExternalTr = jsonTransfer.names().getLong(t);
					JSONObject itemsTr = jsonTransfer.getJSONObject(String.valueOf(idExternalTr));
					long idTransferMobile = -1;
					String nameTr = "";
					String descriptionTr = "";
					BigDecimal sumTr = null;
					Date dateTr = null;
					Currency currencyTr = null;
					long toAccountIdTr = -1;
					long fromAccountIdTr = -1;
					long toTransIdTr = -1;
					long fromTrIdTr = -1;
					long versionTr = -1;
					try{
						nameTr = itemsTr.getString("name");
					} catch (Exception e){}
					try{
						descriptionTr = itemsTr.getString("description");
					} catch (Exception e){}
					try{
						sumTr = new BigDecimal(itemsTr.getString("sum"));
					} catch (Exception e){}
					try{
						dateTr = df.parse(itemsTr.getString("date"));
					} catch (Exception e){}
					try{
						currencyTr = Currency.valueOf(itemsTr.getString("currency"));
					} catch (Exception e){}
					try{
						fromAccountIdTr = itemsTr.getLong("account_from");
					} catch (Exception e){}
					try{
						toAccountIdTr = itemsTr.getLong("account_to");
					} catch (Exception e){}
					try{
						fromTrIdTr = itemsTr.getLong("transaction_from");
					} catch (Exception e){}
					try{
						toTransIdTr = itemsTr.getLong("transaction_to");
					} catch (Exception e){}
					try{
						versionTr = itemsTr.getLong("version");
					} catch (Exception e){}
					try{
						idTransferMobile = itemsTr.getLong("mobile_id");
					} catch (Exception e){}

					// Both accounts and both transaction ids must be positive, together with sum,
					// date, currency and version. Otherwise the transfer counts as an error.
					if(fromAccountIdTr > 0 && toAccountIdTr > 0 && fromTrIdTr > 0 && toTransIdTr > 0 &&
							sumTr != null && dateTr != null && currencyTr != null && versionTr > 0){
						loadExternalId.add(String.valueOf(idExternalTr));
						long idFrT = -1;
						long idToT = -1;
						Cursor cursorExternalAcFr = db.selectExternal(fromAccountIdTr);
						if(cursorExternalAcFr != null){
							idFrT = cursorExternalAcFr.getLong(cursorExternalAcFr.getColumnIndex(BaseColumns._ID));
							cursorExternalAcFr.close();
						}
						Cursor cursorExternalAcTo = db.selectExternal(toAccountIdTr);
						if(cursorExternalAcTo != null){
							idToT = cursorExternalAcTo.getLong(cursorExternalAcTo.getColumnIndex(BaseColumns._ID));
							cursorExternalAcTo.close();
						}
						// a transfer whose accounts are not known locally is skipped
						if(idToT > 0 && idFrT > 0){
							Cursor cursorExternalTransfer = db.selectExternalTransfer(idExternalTr);
							Cursor cursorIdTransfer = db.selectOneTransaction(idTransferMobile);
							if(cursorExternalTransfer == null && cursorIdTransfer ==null){
								long idNewIns = db.addTransfer(nameTr, descriptionTr, idFrT, idToT, currencyTr, sumTr, dateTr, idExternalTr, fromTrIdTr, toTransIdTr, versionTr);
								if(idNewIns > 0){
									dbQuery.addToDispatcherFinished("APP_ADD_TRANSFER", "transfer", idNewIns, idExternalTr);
								} else {
									countError = countError + 1;
									dbQuery.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_ADD", "transfer", -1, idExternalTr);
								}
							} else {
								if(cursorIdTransfer != null){
									idTransferMobile = idTransferMobile;
									cursorIdTransfer.close();
									if(cursorExternalTransfer != null){
										cursorExternalTransfer.close();
									}
								} else {
									if(cursorExternalTransfer != null){
										idTransferMobile = cursorExternalTransfer.getLong(cursorExternalTransfer.getColumnIndex(BaseColumns._ID));
										cursorExternalTransfer.close();
									} else {
										idTransferMobile = -1;
									}
								}
								if(idTransferMobile > 0){
									int r = db.editTransfer(idTransferMobile, nameTr, descriptionTr, idFrT, idToT, currencyTr, sumTr, dateTr, versionTr);
									if(r > 0){
										dbQuery.addToDispatcherFinished("APP_EDIT_TRANSFER", "transfer", idTransferMobile, idExternalTr);
									} else {
										countError = countError + 1;
										dbQuery.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", idTransferMobile, idExternalTr);
									}
								} else {
									countError = countError + 1;
									dbQuery.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", -1, idExternalTr);
								}
							}
						}
					} else {
						countError = countError + 1;
						dbQuery.addToDispatcherFinished("SYNCH_TRANSFER_ERROR", "transfer", -1, idExternalTr);
					}
				}
			}
			}

			//удаление 
			JSONObject jsonDel = null;
			try{
				jsonDel = (JSONObject) json.get("last_delete");
			} catch (Exception e){}
			// Keys are external ids and values are type names, compared ignoring case. An unknown
			// type is ignored without counting an error.
			if(jsonDel != null){
				if(jsonDel.names() != null){
				for(int i=0; i < jsonDel.names().length(); i++){
					Log.i("-=zalbezo=-","TYPE_SYNC_APP_DELETE");
					if(jsonJcountRes > 0){
						countRes = countRes + 1;
						sendPercent();
					}
					long id = jsonDel.names().getLong(i);
					String type = jsonDel.getString(String.valueOf(id));
					if(type.equalsIgnoreCase("Account")){
						db.deleteExternal(id);
						// In this section the external id is passed in the position that add and
						// edit records use for the local id, and -1 is passed as the external id.
						dbQuery.addToDispatcherFinished("APP_DELETE_ACCOUNT", "account", id, -1);
					} else if(type.equalsIgnoreCase("Transfer")){
						db.deleteExternalTransfer(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_TRANSFER", "transfer", id, -1);
					} else if(type.equalsIgnoreCase("Costs")){
						costsDb.deleteExternal(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_COSTS", "transactiontab", id, -1);
					} else if(type.equalsIgnoreCase("Correction")){ //коррекцию удаляем как обычный расход
						costsDb.deleteExternal(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_CORRECTION", "transactiontab", id, -1);
					} else if(type.equalsIgnoreCase("Income")){
						incomeDb.deleteExternal(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_INCOME", "transactiontab", id, -1);
					} else if(type.equalsIgnoreCase("GroupIncome") || type.equalsIgnoreCase("GroupCosts")){
						grDb.deleteExternal(id);
						if(type.equalsIgnoreCase("GroupIncome")){
							dbQuery.addToDispatcherFinished("APP_DELETE_GROUP_INCOME", "grouptab", id, -1);
						} else {
							dbQuery.addToDispatcherFinished("APP_DELETE_GROUP_COSTS", "grouptab", id, -1);
						}
					} else if(type.equalsIgnoreCase("Budget")){
						budgetDb.deleteExternal(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_BUDGET", "budget", id, -1);
					} else if(type.equalsIgnoreCase("BudgetIncome")){
						budgetDb.deleteIncomeDetailsExternal(id);
						// Budget income and budget cost deletions are recorded under the "budget"
						// table name.
						dbQuery.addToDispatcherFinished("APP_DELETE_BUDGET_INCOME", "budget", id, -1);
					} else if(type.equalsIgnoreCase("BudgetCosts")){
						budgetDb.deleteCostsDetailsExternal(id);
						dbQuery.addToDispatcherFinished("APP_DELETE_BUDGET_COSTS", "budget", id, -1);
					}

				}
				}
			}

			Currency currencyDefolt = null;
			try{
				currencyDefolt = Currency.valueOf(json.getString("currency_default"));
			} catch (Exception e){}
			if(currencyDefolt != null){
				// Stores the currency's code, not its enum name.
				preferences.edit().putString(context.getString(R.string.pr_currencies_default), currencyDefolt.getCode()).commit();
			}
			// If any record failed, the stored date stays as it was, so the next normal run asks
			// again from the earlier date. A "date_in_server" that is missing or does not parse
			// has the same effect.
			if(countError==0){
				String dateLastSynch = null;
				try{
					dateLastSynch = json.getString("date_in_server");
				} catch (Exception e){}
				if(dateLastSynch!=null){
					Date dateLastSynchD = null;
					try{
						dateLastSynchD = df.parse(dateLastSynch);
					} catch (Exception e){}
					if(dateLastSynchD != null){
						dbQuery.setLastDateSynch(dateLastSynchD);
					}
				}
			}


		} catch (Exception e){
			// An exception here skips every section that has not run yet, and skips saving the
			// last sync date.
			e.printStackTrace();
		}
		// The other helpers were built on this database, so it is closed once, after all sections.
		try{
			db.close();
		} catch (Exception e){}
	}


	
	
	/**
	 * Counts connection failures on the application object. The dialog is shown only while that
	 * count stays under 2.
	 */
	public void showMessageConnectToas(final String message){
		if(message!=null){
			final App app = ((App)context.getApplicationContext());;
			if(app!=null){
				app.setCountErrorConnectToZalbezo(app.getCountErrorConnectToZalbezo()+1);
			}
			// Example: the first failure raises the count from 0 to 1 and shows the dialog. The
			// second raises it to 2 and shows nothing.
			if(app.getCountErrorConnectToZalbezo()<2){
				Intent oneAccountView = new Intent(Intent.ACTION_MAIN);
				oneAccountView.setClass(context, VersionAlertDialog.class);
				// This context may not be an Activity, and Android requires NEW_TASK to start an
				// activity from such a context.
				oneAccountView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				oneAccountView.putExtra("message", message);
				oneAccountView.putExtra("type", "TYPE_SYNC_INTERNET_ERROR");
				context.startActivity(oneAccountView);
			}
		}
	}

	//delete all account
	public String restDeleteAll(String mLogin, String mPassword) {
        RequestParams params = new BasicRequestParams();
        try{
			// Turns the UTF-8 bytes into one ISO-8859-1 char each, so a sender that encodes as
			// ISO-8859-1 puts the original UTF-8 bytes on the wire. Example: "é" becomes the two
			// chars "Ã©". If this throws, no login parameter is sent.
			params.add("login", new String(mLogin.getBytes("UTF-8"),"ISO-8859-1"));
        } catch (Exception e){ }
		// The password is sent unchanged, without the re-encoding applied to the login.
		params.add("password", mPassword);
        ServiceResponse rs = Resting.post("https://sync.example/rest/account/all/delete", 443, params);
        if(rs!=null){
			return  rs.getResponseString();
		} else {
			showMessageConnectToas(context.getString(R.string.sync_failed_connect));
		}
        // "{}" is returned when there was no response, so callers always receive parseable JSON.
        return "{}";
    }

	/**
	 * Takes effect on the next call to loadAllFromSite, and only when a last sync date already
	 * exists.
	 */
	public void setFullSynch(boolean fullSynch) {
		this.fullSynch = fullSynch;
	}


}
