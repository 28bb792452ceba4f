package org.zalbezo.android.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;

/**
 * Pushes local edits of incomes, transfers and settings to the site and records failures through
 * SynchDb. Each edit first fetches the site's version of the record, and a newer site version
 * makes the user choose instead of overwriting.
 */
public class Sync2 {
	
	private Context context;
	private long jsonJcountRes=-1;
	private long countRes=0;
	private List<String> loadExternalId= new ArrayList<String>();

	/**
	 * Returns the site id on success, -1 when the site accepted the edit but the local row could
	 * not be updated, and 0 in every other case, including when the conflict dialog is opened.
	 */
	public long editIncome(Income income, long id, String welKey, String welSecret){
		Cursor c = income.selectOneField(id);
		if(c!=null){
			SynchDb sd = new SynchDb(context, income.getSQLiteDatabase());
			String message = null;
			try{
				JSONObject jsonObject = null;
				String name=c.getString(c.getColumnIndex("name"));
				String description=c.getString(c.getColumnIndex("description"));
				double sum=c.getDouble(c.getColumnIndex("sum"));
				String currency=c.getString(c.getColumnIndex("currency"));
				long groupId=c.getLong(c.getColumnIndex("group_id"));
				long accId=c.getLong(c.getColumnIndex("account_id"));
				Currency cur = Currency.valueOf(currency);
				String date=c.getString(c.getColumnIndex("date"));
				String externalId = c.getString(c.getColumnIndex("external_id"));
				// A blank external id is treated as null so that it reaches the REST calls as
				// absent rather than as spaces.
				if(externalId!=null)
					if(externalId.trim().equalsIgnoreCase("")) externalId=null;
				String budgetIdS = c.getString(c.getColumnIndex("budgetincome_id"));
				String unplannedBudgetIdS = c.getString(c.getColumnIndex("unplannedbudget_id"));
				Long version = c.getLong(c.getColumnIndex("version"));
				c.close();
				long budgetIncomeId=-1;
				String budgetIncomeExternalId=null;
				long unplannedBudgetId=-1;
				String unplannedBudgetExternalId=null;
				
				// A null or non-numeric budget id leaves the value at -1, which skips the budget
				// lookup below.
				try{ budgetIncomeId=Long.parseLong(budgetIdS);} catch (Exception e) {}
				try{ unplannedBudgetId=Long.parseLong(unplannedBudgetIdS);} catch (Exception e) {}

				// Only one budget link is sent: a planned income budget takes precedence over an
				// unplanned budget.
				if(budgetIncomeId>0){//1 budgetIcome
					Budget budget = new Budget(context, income.getSQLiteDatabase());
					Cursor bc = budget.selectOneFieldDetailsIncome(budgetIncomeId);
					if(bc!=null){
						budgetIncomeExternalId=bc.getString(bc.getColumnIndex("external_id"));
						bc.close();
					}
				}else if(unplannedBudgetId>0){ //2 unplannedBudget
					Budget budget = new Budget(context, income.getSQLiteDatabase());
					Cursor bc = budget.selectOneField(unplannedBudgetId);
					if(bc!=null){
						unplannedBudgetExternalId=bc.getString(bc.getColumnIndex("external_id"));
						bc.close();
					}
				}
				
				String groupExternalId="";
				String groupName="";//for show version
				if(groupId>0){
					Group group = new Group(context, income.getSQLiteDatabase());
					Cursor gc= group.selectOneField(groupId);
					if(gc!=null){
						groupExternalId=gc.getString(gc.getColumnIndex("external_id"));
						groupName=gc.getString(gc.getColumnIndex("name"));
						gc.close();
					}
				}
				Account account = new Account(context, income.getSQLiteDatabase());
				Cursor ac = account.selectOneField(accId);
				String accountExternalId=null;
				String accountName="";//for show version
				if(ac!=null){
					accountExternalId=ac.getString(ac.getColumnIndex("external_id"));
					accountName=ac.getString(ac.getColumnIndex("name"));//for show version
					ac.close();
				}

				// Without the account's external id the site cannot resolve the account, so
				// nothing is sent and 0 is returned.
				if(accountExternalId==null) return 0;
				
				String jsonString = restIncomeGet(id+"", welKey, welSecret, name, externalId);
				JSONObject json = new JSONObject(jsonString);
				//start proverka versii
				JSONObject jsonVerOk=null;
				try{ jsonVerOk = json.getJSONObject("version_ok");}catch (Exception e) { }
				if(jsonVerOk!=null && jsonVerOk.names()!=null && jsonVerOk.names().length()>0){
					// Only the first key of version_ok is read. The key must be numeric, because a
					// non-numeric key throws and ends in the outer catch.
					JSONObject jsonVerObject = jsonVerOk.getJSONObject( 
							Long.valueOf(jsonVerOk.names().getLong(0)).toString() );
					long verS = jsonVerObject.getLong("version");
					
					// Equal versions count as no conflict, so the local copy overwrites the site.
					if(verS<=version){
						// sum+"" uses Double.toString, so 1500 is sent as "1500.0" and 10000000 as
						// "1.0E7".
						jsonString = restIncomeEdit(id+"", welKey, welSecret, name, description, sum+"", cur.getCode(), 
								date,
								groupExternalId, accountExternalId, 
								budgetIncomeExternalId, unplannedBudgetExternalId,
								externalId );
						json = new JSONObject(jsonString);
						jsonObject=null;
						try{ jsonObject = json.getJSONObject("edit_income_ok");} catch (Exception e) { }
						if(jsonObject!=null){
							long idJson = jsonObject.getLong("site_id");
							long verOnSite = jsonObject.getLong("version");
							if(income.edit(id, idJson, verOnSite)>0){
								return idJson;
							}else{//ne mojem vnesti povtoren 
								// Long.valueOf throws on a null or non-numeric external id. The
								// outer catch then records the error with -1 instead.
								sd.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", id, Long.valueOf(externalId));
								return -1;
							}
						}else{
							sd.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", id, Long.valueOf(externalId));
							jsonObject=null;
							try{
								jsonObject = json.getJSONObject("error");
							}catch (Exception e) { }
							if(jsonObject!=null)
								showError(jsonObject);
							sd.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", id, Long.valueOf(externalId));
							
							try{
								message = json.getString("message");
							}catch (Exception e) { }
							showMessage(message);
							return 0;
						}
							
					}else{
						// the site holds a newer version: let the user choose which one to keep
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setClass(context, VersionAlertDialog.class);
						// This flag is required when an activity is started from a Context that is
						// not an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						StringBuffer message_version=new StringBuffer();
						message_version.append( "<b>"+context.getString(R.string.version_on_the_site)+":</b><br/>");
						String dd = null;
						try{ dd = jsonVerObject.getString("account_name"); } catch(Exception e) {}
						if(dd!=null) message_version.append(
																	context.getString(R.string.account) +": "+ dd);
						dd = null;
						try{ dd = jsonVerObject.getString("name"); } catch(Exception e) {}
						if(dd!=null) message_version.append("<br/>"+ 
																	context.getString(R.string.name) +": "+ dd);
						dd = null;
						try{ dd = jsonVerObject.getString("description"); } catch(Exception e) {}
						if(dd!=null) message_version.append("<br/>"+ 
																	context.getString(R.string.description) +": "+ dd);
						dd = null;
						try{ dd = jsonVerObject.getString("group_name"); } catch(Exception e) {}
						if(dd!=null) message_version.append("<br/>"+ 
																	context.getString(R.string.group) +": "+ dd);
						
						Currency cur2 = null;
						BigDecimal bd = null;
						try{ cur2 = Currency.valueOf(jsonVerObject.getString("currency")); } catch(Exception e) {}
						try{ bd = new BigDecimal( jsonVerObject.getString("sum") ); } catch(Exception e) {}
						if(cur2!=null && bd!=null) message_version.append("<br/>"+ 
																	context.getString(R.string.sum) +": "+ cur2.format(bd));
						
						// The local side uses the names read above. A missing group shows as an
						// empty string.
						message_version.append("<br/><b>"+context.getString(R.string.version_of_the_app) + ":</b><br/>"+	
										context.getString(R.string.account) + ": "+accountName+
										"<br/>"+context.getString(R.string.name) + ": "+name+
										"<br/>"+context.getString(R.string.description) + ": "+description+ //description
										"<br/>"+context.getString(R.string.group) + ": "+groupName+ //group
										"<br/>"+context.getString(R.string.sum) + ": "+cur.format(new BigDecimal(sum))
													);
						
						intent.putExtra("message", message_version.toString());
						intent.putExtra("type", "EDIT_INCOME");
						intent.putExtra("_id", id);
						intent.putExtra("version", verS);
						// The dialog gets the site version and its JSON so that the user's choice
						// can be applied without another fetch.
						intent.putExtra("external_id",	Long.valueOf(externalId));
						intent.putExtra("json", jsonVerObject.toString());
						
						context.startActivity(intent);
						
					}
				}else{
					sd.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", id, Long.valueOf(externalId));
				}
				//end proverka versii
			}catch (Exception e) {
				// Any failure, including malformed JSON or a missing column, is recorded with -1
				// as the external id.
				sd.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", id, -1L);
			}
		}
		return 0;
	}
	
	/**
	 * Sends the default currency and the default account's external id. Returns "OK" only when the
	 * site answers edit_settings_ok, otherwise "NO".
	 */
	public String editSettings (Account account, String welKey, String welSecret){

		SynchDb sd = new SynchDb(context, account.getSQLiteDatabase());
		try{
			JSONObject jsonObject = null;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// "-1" is the value when no default account is set. A non-numeric stored value throws
			// and lands in the catch below.
			String defaultAccount = pref.getString(context.getString(R.string.pr_account_default), "-1");
			// "RUR" is sent when no default currency is set.
			String cur = pref.getString(context.getString(R.string.pr_currencies_default), "RUR");
			Cursor accC = account.selectOneField(Long.parseLong(defaultAccount));
			// The account id stays an empty string when the default account row is not found.
			String account_id = "";
			if (accC != null) {
				account_id = accC.getString(accC.getColumnIndex("external_id"));
			}
			String jsonString = restSettingsEdit(welKey, welSecret, cur, account_id);
			JSONObject json = new JSONObject(jsonString);
			jsonObject=null;
			try{
				jsonObject = json.getJSONObject("edit_settings_ok");
			} catch (Exception e) { }
			if(jsonObject!=null) return "OK";
			else{
				sd.addToDispatcherFinished("SYNCH_SETTINGS_ERROR_EDIT", "", -1L, -1L);
				jsonObject=null;
				try{
					jsonObject = json.getJSONObject("error");
				}catch (Exception e) { }
				if(jsonObject!=null)
					showError(jsonObject);
				String message = null;
				try{
					message = json.getString("message");
				}catch (Exception e) { }
				showMessage(message);
			}
		}catch (Exception e) {
			e.printStackTrace();
			sd.addToDispatcherFinished("SYNCH_SETTINGS_ERROR_EDIT", "", -1L, -1L);
		}
		return "NO";
	}

	/**
	 * Same protocol as editIncome, with the same return codes. The record is a transfer between
	 * two local accounts.
	 */
	public long editTransfer(Account account, long _id, String welKey, String welSecret){
		Cursor c = account.selectOneTransfer(_id);
		if(c!=null){
			SynchDb sd = new SynchDb(context, account.getSQLiteDatabase());
			String message = null;
			try{
				JSONObject jsonObject = null;
				String name=c.getString(c.getColumnIndex("name"));
				String description=c.getString(c.getColumnIndex("description"));
				String currency=c.getString(c.getColumnIndex("currency"));
				double sum=c.getDouble(c.getColumnIndex("sum"));
				long toId=c.getLong(c.getColumnIndex("to_account_id"));
				long fromId=c.getLong(c.getColumnIndex("from_account_id"));
				Currency cur = Currency.valueOf(currency);
				String date=c.getString(c.getColumnIndex("date"));
				String externalId = c.getString(c.getColumnIndex("external_id"));
				if(externalId!=null)
					if(externalId.trim().equalsIgnoreCase("")) externalId=null;
				Long version = c.getLong(c.getColumnIndex("version"));
				c.close();
				String fromIdExternalId=null;
				String toIdExternalId=null;
				
				String fromIdName=null;
				String toIdName=null;

					Cursor bc = account.selectOneField(toId);
					if(bc!=null){
						toIdExternalId=bc.getString(bc.getColumnIndex("external_id"));
						//for show version
						toIdName=bc.getString(bc.getColumnIndex("name"));
						bc.close();
					}
					Cursor bc2 = account.selectOneField(fromId);
					if(bc2!=null){
						fromIdExternalId=bc2.getString(bc2.getColumnIndex("external_id"));
						//for show version
						fromIdName=bc2.getString(bc2.getColumnIndex("name"));
						bc2.close();
					}

				// Both ends of the transfer must already exist on the site, otherwise nothing is
				// sent.
				if(fromIdExternalId==null || toIdExternalId==null) return 0;
				Log.i("-=zalbezo=-", externalId);
				String jsonString = restTransferGet(_id+"", welKey, welSecret, name, externalId);
				JSONObject json = new JSONObject(jsonString);
				//start proverka versii
				JSONObject jsonVerOk=null;
				try{ jsonVerOk = json.getJSONObject("version_ok");}catch (Exception e) { }
				if(jsonVerOk!=null && jsonVerOk.names()!=null && jsonVerOk.names().length()>0){
					JSONObject jsonVerObject = jsonVerOk.getJSONObject( 
							Long.valueOf(jsonVerOk.names().getLong(0)).toString() );
					long verS = jsonVerObject.getLong("version");
					
					// Equal versions count as no conflict, so the local copy overwrites the site.
					if(verS<=version){
						jsonString = restTransferEdit(_id+"", welKey, welSecret, name, description, 
								sum+"", cur.getCode(), date, 
								fromIdExternalId, toIdExternalId,
								externalId );
						json = new JSONObject(jsonString);
						jsonObject=null;
						try{ jsonObject = json.getJSONObject("edit_transfer_ok");} catch (Exception e) { }
						if(jsonObject!=null){
							long idJson = jsonObject.getLong("site_id");
							long verOnSite = jsonObject.getLong("version");
							if(account.editTransfer(_id, idJson, verOnSite)>0){
								return idJson;
							}else{//ne mojem vnesti povtoren 
								Log.i("-=zalbezo=-", "3");
								sd.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", _id, Long.valueOf(externalId));
								return -1;
							}
						}else{
							sd.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", _id, Long.valueOf(externalId));
							jsonObject=null;
							try{
								jsonObject = json.getJSONObject("error");
							}catch (Exception e) { }
							if(jsonObject!=null)
								showError(jsonObject);
							Log.i("-=zalbezo=-", "2");
							
							try{
								message = json.getString("message");
							}catch (Exception e) { }
							showMessage(message);
							return 0;
						}
							
					}else{//not version ok
						
						//pokazyvaem ekran vibora
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setClass(context, VersionAlertDialog.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						StringBuffer message_version=new StringBuffer();
						message_version.append( "<b>"+context.getString(R.string.version_on_the_site)+":</b><br/>");
						String dd = null;
						try{ dd = jsonVerObject.getString("transaction_from_name"); } catch(Exception e) {} 
						if(dd!=null) message_version.append(
								context.getString(R.string.from_account)+": "+ dd);//from
						dd = null;
						try{ dd = jsonVerObject.getString("transaction_to_name"); } catch(Exception e) {}
						if(dd!=null) message_version.append("<br/>"+
								context.getString(R.string.to_account) +": "+ dd);//to
						dd = null;
						try{ dd = jsonVerObject.getString("name"); } catch(Exception e) {}
						if(dd!=null) message_version.append("<br/>"+ 
								context.getString(R.string.name) +": "+ dd);
						dd = null;
						try{ dd = jsonVerObject.getString("description"); } catch(Exception e) {}
						if(dd!=null) message_version.append("<br/>"+ 
								context.getString(R.string.description) +": "+ dd);
						Currency cur2 = null;
						BigDecimal bd = null;
						try{ cur2 = Currency.valueOf(jsonVerObject.getString("currency")); } catch(Exception e) {}
						try{ bd = new BigDecimal( jsonVerObject.getString("sum") ); } catch(Exception e) {}
						if(cur2!=null && bd!=null) message_version.append("<br/>"+ 
								context.getString(R.string.sum) +": "+ cur2.format(bd));
						
						// The local side uses the account names read above. They are null if an
						// account row was missing.
						message_version.append("<br/><b>"+context.getString(R.string.version_of_the_app)+":</b><br/>"+
								context.getString(R.string.from_account)+": "+fromIdName+//from
										"<br/>"+context.getString(R.string.to_account)+": "+toIdName+//to
										"<br/>"+context.getString(R.string.name)+": "+name+//name
										"<br/>"+context.getString(R.string.description)+": "+description+ //description
										"<br/>"+context.getString(R.string.sum)+": "+cur.format(new BigDecimal(sum))
													);
						
						
						intent.putExtra("message", message_version.toString());
						intent.putExtra("type", "EDIT_TRANSFER");
						intent.putExtra("_id", _id);
						intent.putExtra("version", verS);
						intent.putExtra("external_id",	Long.valueOf(externalId));
						intent.putExtra("json", jsonVerObject.toString());
						
						context.startActivity(intent);
						
					}
				}else{
					// When version_ok is absent, the server's error object, if present, is shown
					// before the failure is recorded.
					try{
						jsonObject = json.getJSONObject("error");
					}catch (Exception e) { }
					if(jsonObject!=null)
						showError(jsonObject);
					sd.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", _id, Long.valueOf(externalId));
				}
			}catch (Exception e) {
				sd.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", _id, -1L);
			}
		}
		return 0;
	}

	public long getCountRes() {
		return countRes;
	}


	public long getJsonJcountRes() {
		return jsonJcountRes;
	}

	/**
	 * Returns the field's own list, so changes made by the caller are visible here.
	 */
	public List<String> getLoadExternalId() {
		return loadExternalId;
	}

}
