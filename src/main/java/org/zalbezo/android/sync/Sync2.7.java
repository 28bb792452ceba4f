package org.zalbezo.android.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.math.BigDecimal;
import org.json.JSONObject;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.Group;

/**
 * Each method pushes one locally edited record to the server. Before sending, it checks the server
 * version, and when the server copy is newer it opens a comparison dialog instead of sending.
 */
public class Sync2 {
	
	private Context context;

    /**
     * Отправляем изменения дохода бюджета на сервер.
     * 
     * @param _id Identity long.
     * @param authToken Авторизационный токен.
     * @param deviceId Уникальный номер устройства.
     */
    public long editBudgetIncome(Budget budget, long _id, String authToken, String deviceId){
    	// This returns the server site_id when the edit is sent and saved locally. It returns -1
    	// when the server accepted the edit but the local row was not updated, and 0 in every
    	// other case, including when the conflict dialog is shown.
    	Log.i("-=zalbezo=-", "TYPE_SYNC_EDIT_BUDGET_INCOME");
       	Cursor cursor  = budget.selectOneFieldDetailsIncome(_id);
       	
       	if(cursor != null){
           	SynchDb synchDb = new SynchDb(context, budget.getSQLiteDatabase());
           	String name = null;
           	Long version = null;
           	String external_id = null;
       		
           	try
    		{
	           	name = cursor.getString(cursor.getColumnIndex("name"));
	           	String description = cursor.getString(cursor.getColumnIndex("description"));
	           	double sum = cursor.getDouble(cursor.getColumnIndex("sum"));
	           	Currency currency = Currency.valueOf(cursor.getString(cursor.getColumnIndex("currency")));
	           	external_id = cursor.getString(cursor.getColumnIndex("external_id"));
	        	version = cursor.getLong(cursor.getColumnIndex("version"));
	        	
	           	// A blank or whitespace-only external_id is treated the same as a missing one.
	           	if (external_id != null && external_id.trim().equalsIgnoreCase("")) external_id = null;

	           	// Every needed column is read before the cursor is closed. Nothing after this line
	           	// may touch the cursor.
	           	cursor.close();

	           	String result = restBudgetIncomeGet(String.valueOf(_id), authToken, 
	           			deviceId, name, external_id);
	           	
				JSONObject jsonObjectResult = new JSONObject(result);
				JSONObject jsonObjectResultVersionOk = null;
				
	           	try
	    		{
					jsonObjectResultVersionOk = jsonObjectResult.getJSONObject("version_ok");
	    		}
	           	catch(Exception e){}
	    		
	           	if(jsonObjectResultVersionOk != null){//сервис вернул версию
						if (jsonObjectResultVersionOk.names() != null && jsonObjectResultVersionOk.names().length() > 0){
							// The version_ok object is keyed by record id, and only its first key
							// is used. That name is read as a long and turned back into a string,
							// so a key that is not numeric throws into the outer catch.
							String id = Long.valueOf(jsonObjectResultVersionOk.names().getLong(0)).toString();
		    				JSONObject jsonObjectResultVersionOkItem = jsonObjectResultVersionOk.getJSONObject(id);
		    				
		    				// The server copy wins only when its version is strictly greater. When
		    				// the versions are equal or the local one is higher, the local edit is
		    				// sent.
		    				long version_site = jsonObjectResultVersionOkItem.getLong("version");
		    				Log.i("-=zalbezo=-", "TYPE_SYNC_EDIT_BUDGET_INCOME --:" + version_site + ":" + version);
		    				//проверка версий
		    				if(version_site > version){
		    					//версия на сайте новее
		    					
		    					//вывод диалога
		    					Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		    					mainIntent.setClass(context, VersionAlertDialog.class);
		    					// Starting an activity from a Context that is not an Activity
		    					// needs FLAG_ACTIVITY_NEW_TASK.
		    					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    					StringBuffer message = new StringBuffer();
		    					message.append("<b>" + context.getString(R.string.version_on_the_site) + ":</b><br/>");

		    					String colloborator_name = null;
		    					// Each server field is optional. A missing or unparseable value
		    					// stays null and its line is left out of the message.
		    					try{ colloborator_name = jsonObjectResultVersionOkItem.getString("name"); }catch(Exception e){}
		    					String colloborator_description = null;
		    					try{ colloborator_description = jsonObjectResultVersionOkItem.getString("description"); }catch(Exception e){}
		    					Currency colloborator_currency = null;
		    					try{ colloborator_currency = Currency.valueOf(jsonObjectResultVersionOkItem.getString("currency")); }catch(Exception e){}
		    					BigDecimal colloborator_sum = null;
		    					try{ colloborator_sum = new BigDecimal(jsonObjectResultVersionOkItem.getString("sum")); }catch(Exception e){}
		    					
		    					if(colloborator_name != null){
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.name));
		    						message.append(": ");
		    						message.append(colloborator_name);
		    					}
		    					if(colloborator_description != null){ 
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.description));
		    						message.append(": ");
		    						message.append(colloborator_description);
		    					}
		    					// The sum is shown only when both the currency code and the amount
		    					// parse.
		    					if(colloborator_currency != null && colloborator_sum != null){
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.sum));
		    						message.append(": ");
		    						message.append(colloborator_currency.format(colloborator_sum));
		    					}
		    					
		    					//Данные
		    					message.append("<br/><b>" + context.getString(R.string.version_of_the_app) + ":</b><br/>");
		    					// The local block always lists every field, while the server block
		    					// lists only the fields it received.
		    					message.append(context.getString(R.string.name)).append(": ").append(name)
			 					.append("<br/>").append(context.getString(R.string.description)).append(": ").append(description)
			 					.append("<br/>").append(context.getString(R.string.sum)).append(": ").append(currency.format(new BigDecimal(sum)));
		    					
		    					mainIntent.putExtra("message", message.toString());
		    					mainIntent.putExtra("type", "EDIT_BUDGET_INCOME");
		    					mainIntent.putExtra("_id", _id);
		    					// This passes the server's version, not the local one, so the
		    					// dialog gets the version it would accept.
		    					mainIntent.putExtra("version", version_site);
		    					// The external_id must hold a number here. A null or non-numeric
		    					// value throws NumberFormatException, and the outer catch then
		    					// records the error with -1 in place of the id.
		    					mainIntent.putExtra("external_id", Long.valueOf(external_id));
		    					// The whole server item goes along as JSON, so the dialog has the
		    					// site's values at hand.
		    					mainIntent.putExtra("json", jsonObjectResultVersionOkItem.toString());
		    					
		    					context.startActivity(mainIntent);
		    				}
		    				else{
		                       	//версия на сайте не новее, отправляем изменения
		    	            	String resultService = restBudgetIncomeEdit(String.valueOf(_id), authToken, deviceId,
		    	            			name, description, String.valueOf(sum), currency.getCode(), external_id);
		    	            	
		    	    			JSONObject jsonObjectResultService = new JSONObject(resultService);
		    	    			JSONObject jsonObjectResultServiceOk = null;

		    	    			//в ответ пришло, что все ОК
		    					try{
		    		            	jsonObjectResultServiceOk = jsonObjectResultService.getJSONObject("edit_budget_income_ok");
		    		    		}
		    		           	catch(Exception e){}
		    					if(jsonObjectResultServiceOk != null){
		    						long site_id = jsonObjectResultServiceOk.getLong("site_id");
		    						long site_version = jsonObjectResultServiceOk.getLong("version");
		    						
		    						// A return value above zero means the local row took the new
		    						// site_id and version.
		    						if (budget.editDetailsIncome(_id, site_id, site_version) > 0){
		    							return site_id;//ОК
		    						}
		    						else{
		    							synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", 
		    									"budgetincome", _id, Long.valueOf(external_id));
		    						}
		    						return -1;
		    					}
		    					else{
		    						synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", 
		    								"budgetincome", _id, Long.valueOf(external_id));
		    					}

		    					// This point is reached only when the edit response had no
		    					// edit_budget_income_ok.
		    					JSONObject jsonObjectResultServiceError = null;
		    					try{
		    		            	jsonObjectResultServiceError = jsonObjectResultService.getJSONObject("error");
		    		    		}
		    		           	catch(Exception e){}
		    					if(jsonObjectResultServiceError != null){
		    						showError(jsonObjectResultServiceError);
		    					}
		    					synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", 
		    							"budgetincome", _id, Long.valueOf(external_id));

		    					String message = null;
		    					try{ message = jsonObjectResultService.getString("message"); }catch(Exception e){}
		    					showMessage(message);
		    				}
		    			}
		    			else{
							synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", 
									"budgetincome", _id, Long.valueOf(external_id));
		    			}
	           	}
	           	else{
	           		//ответ без version_ok, фиксируем ошибку
	           		synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", 
	           				"budgetincome", _id, Long.valueOf(external_id));
	   	        	// A response without version_ok returns 0, the same result as a failed read.
	   	        	return 0;
	           	}
    		}
    		catch (Exception e)
    		{
   				// The external_id may never have been read or parsed here, so -1 stands in its
   				// place.
   				synchDb.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", 
   						"budgetincome", _id, Long.valueOf(-1));
    		}
       	}
       	return 0;
    }
    
    /**
     * Отправляем изменения расхода на сервер.
     * 
     * @param _id Identity long.
     * @param authToken Авторизационный токен.
     * @param deviceId Уникальный номер устройства.
     */
    public long editCosts(Costs costs, long _id, String authToken, String deviceId){
       	Cursor cursor  = costs.selectOneField(_id);
       	
       	if(cursor != null){
           	SynchDb synchDb = new SynchDb(context, costs.getSQLiteDatabase());
           	String name = null;
           	Long version = null;
           	String external_id = null;

           	try
    		{
	           	name = cursor.getString(cursor.getColumnIndex("name"));
	        	String description = cursor.getString(cursor.getColumnIndex("description"));
	        	double sum = cursor.getDouble(cursor.getColumnIndex("sum"));
	        	String currency_str = cursor.getString(cursor.getColumnIndex("currency"));
	        	long group_id = cursor.getLong(cursor.getColumnIndex("group_id"));
	        	long account_id = cursor.getLong(cursor.getColumnIndex("account_id"));
	        	Currency currency = Currency.valueOf(currency_str);
	           	String date = cursor.getString(cursor.getColumnIndex("date"));
	        	external_id = cursor.getString(cursor.getColumnIndex("external_id"));

	        	String budgetcosts_id_str = cursor.getString(cursor.getColumnIndex("budgetcosts_id"));
		        String unplannedbudget_id_str = cursor.getString(cursor.getColumnIndex("unplannedbudget_id"));
	        	version = cursor.getLong(cursor.getColumnIndex("version"));
	           	
	           	if (external_id != null && external_id.trim().equalsIgnoreCase("")) external_id = null;

	           	cursor.close();

	           	// A value of -1 means the link is absent or did not parse. Only values above zero
	           	// are looked up.
	           	long budgetcosts_id = -1;
		        try{ budgetcosts_id = Long.parseLong(budgetcosts_id_str); }catch(Exception e){}
		        long unplannedbudget_id = -1;
		        try{ unplannedbudget_id = Long.parseLong(unplannedbudget_id_str); }catch(Exception e){}
		        
		        String budgetcosts_external_id = null;
		        String unplannedbudget_external_id = null;
		        // The planned budget item takes precedence. When both are set, only
		        // budgetcosts_external_id is filled and the unplanned one stays null.
		        if(budgetcosts_id > 0){
					Cursor cursor_budgetcosts = new Budget(context, costs.getSQLiteDatabase())
						.selectOneFieldDetailsCosts(budgetcosts_id);
					if (cursor_budgetcosts != null){
						budgetcosts_external_id = cursor_budgetcosts.getString(cursor_budgetcosts.getColumnIndex("external_id")); 
						cursor_budgetcosts.close();						
					}
		        }
		        else if(unplannedbudget_id > 0){
					Cursor cursor_unplannedbudget = new Budget(context, costs.getSQLiteDatabase())
						.selectOneField(unplannedbudget_id);
					if (cursor_unplannedbudget != null){
						unplannedbudget_external_id = cursor_unplannedbudget.getString(cursor_unplannedbudget.getColumnIndex("external_id")); 
						cursor_unplannedbudget.close();						
					}
		        }
		        
		        // The group fields default to an empty string, so a cost with no group is sent
		        // with an empty group id rather than null.
		        String group_external_id = "";
		        String group_name = "";
		        if(group_id > 0){
					Cursor cursor_group = new Group(context, costs.getSQLiteDatabase()).selectOneField(group_id);
					if (cursor_group != null){
						group_external_id = cursor_group.getString(cursor_group.getColumnIndex("external_id"));
						group_name = cursor_group.getString(cursor_group.getColumnIndex("name"));
						cursor_group.close();
					}
		        }
		        
				// The account is looked up even when account_id is 0. Only a found external_id
				// lets the sync go on.
				Cursor cursor_account = new Account(context, costs.getSQLiteDatabase()).selectOneField(account_id);
				String account_external_id = null;
				String account_name = "";
				if (cursor_account != null){
					account_external_id = cursor_account.getString(cursor_account.getColumnIndex("external_id"));
					account_name = cursor_account.getString(cursor_account.getColumnIndex("name"));
					cursor_account.close();
				}
				// This returns before any server call and records nothing in the dispatcher.
				if(account_external_id == null){
					//счет еще не синхронизировали, код сайта не известен
					return 0;
				}

	           	//запрашиваем версию на сервисе
				String result = restCostsGet(String.valueOf(_id), 
						authToken, deviceId, name, external_id);
				
				JSONObject jsonObjectResult = new JSONObject(result);
				JSONObject jsonObjectResultVersionOk = null;
	           	try
	    		{
					jsonObjectResultVersionOk = jsonObjectResult.getJSONObject("version_ok");
	    		}
	           	catch(Exception e){}
	    		
	           	if(jsonObjectResultVersionOk != null){//сервис вернул версию
						if (jsonObjectResultVersionOk.names() != null && jsonObjectResultVersionOk.names().length() > 0){
							// As in the income case, only the first key of version_ok is read, and
							// it must be numeric.
							String id = Long.valueOf(jsonObjectResultVersionOk.names().getLong(0)).toString();
		    				JSONObject jsonObjectResultVersionOkItem = jsonObjectResultVersionOk.getJSONObject(id);
		    				
		    				long version_site = jsonObjectResultVersionOkItem.getLong("version");
		    				//проверка версий
		    				if(version_site > version){
		    					//версия на сайте новее
		    					
		    					//вывод диалога
		    					Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		    					mainIntent.setClass(context, VersionAlertDialog.class);
		    					// The flag is needed because the context may not be an Activity.
		    					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    					StringBuffer message = new StringBuffer();
		    					message.append("<b>" + context.getString(R.string.version_on_the_site) + ":</b><br/>");
		    					
		    					String colloborator_account_name = null;
		    					try{ colloborator_account_name = jsonObjectResultVersionOkItem.getString("account_name"); }catch(Exception e){}
		    					String colloborator_name = null;
		    					try{ colloborator_name = jsonObjectResultVersionOkItem.getString("name"); }catch(Exception e){}
		    					String colloborator_description = null;
		    					try{ colloborator_description = jsonObjectResultVersionOkItem.getString("description"); }catch(Exception e){}
		    					String colloborator_group_name = null;
		    					try{ colloborator_group_name = jsonObjectResultVersionOkItem.getString("group_name"); }catch(Exception e){}
		    					Currency colloborator_currency = null;
		    					try{ colloborator_currency = Currency.valueOf(jsonObjectResultVersionOkItem.getString("currency")); }catch(Exception e){}
		    					BigDecimal colloborator_sum = null;
		    					try{ colloborator_sum = new BigDecimal(jsonObjectResultVersionOkItem.getString("sum")); }catch(Exception e){}

		    					// The account line has no leading break because it comes first,
		    					// right after the heading.
		    					if(colloborator_account_name != null){
		    						message.append(context.getString(R.string.account));
		    						message.append(": ");
		    						message.append(colloborator_account_name);
		    					}
		    					if(colloborator_name != null){
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.name));
		    						message.append(": ");
		    						message.append(colloborator_name);
		    					}
		    					if(colloborator_description != null){ 
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.description));
		    						message.append(": ");
		    						message.append(colloborator_description);
		    					}
		    					if(colloborator_group_name != null){
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.group));
		    						message.append(": ");
		    						message.append(colloborator_group_name);
		    					}
		    					if(colloborator_currency != null && colloborator_sum != null){
		    						message.append("<br/>");
		    						message.append(context.getString(R.string.sum));
		    						message.append(": ");
		    						message.append(colloborator_currency.format(colloborator_sum));
		    					}

		    					//Данные
		    					message.append("<br/><b>" + context.getString(R.string.version_of_the_app) + ":</b><br/>");
		    					// The local block always shows account, name, description, group
		    					// and sum, whatever the server sent.
		    					message.append(context.getString(R.string.account)).append(": ").append(account_name)
			 					.append("<br/>").append(context.getString(R.string.name)).append(": ").append(name)
			 					.append("<br/>").append(context.getString(R.string.description)).append(": ").append(description)
			 					.append("<br/>").append(context.getString(R.string.group)).append(": ").append(group_name)
			 					.append("<br/>").append(context.getString(R.string.sum)).append(": ").append(currency.format(new BigDecimal(sum)));

			 					mainIntent.putExtra("message", message.toString());
		    					mainIntent.putExtra("type", "EDIT_COSTS");
		    					mainIntent.putExtra("_id", _id);
		    					mainIntent.putExtra("version", version_site);
		    					// As with income, the external_id must be numeric here, or the
		    					// outer catch handles the exception.
		    					mainIntent.putExtra("external_id", Long.valueOf(external_id));
		    					mainIntent.putExtra("json", jsonObjectResultVersionOkItem.toString());

		    					context.startActivity(mainIntent);
		    				}
		    				else{
		                       	//версия на сайте не новее, отправляем изменения
		    	            	String resultService = restCostsEdit(String.valueOf(_id), 
		    	            			authToken, deviceId,
		    	            			name, description,
		    	            			String.valueOf(sum), currency.getCode(), date, 
		    	            			group_external_id, account_external_id, 
		    	            			budgetcosts_external_id, unplannedbudget_external_id, 
		    	            			external_id);
		    	    			JSONObject jsonObjectResultService = new JSONObject(resultService);
		    	    			JSONObject jsonObjectResultServiceOk = null;
		    					try{
		    		            	jsonObjectResultServiceOk = jsonObjectResultService.getJSONObject("edit_costs_ok");
		    		    		}
		    		           	catch(Exception e){}
		    					if(jsonObjectResultServiceOk != null){
		    						long site_id = jsonObjectResultServiceOk.getLong("site_id");
		    						long site_version = jsonObjectResultServiceOk.getLong("version");
		    						
		    						// Success stores the server id and version locally and returns
		    						// the site_id. A failed local update returns -1.
		    						if (costs.edit(_id, site_id, site_version) > 0){
		    							return site_id;//ОК
		    						}
		    						else{ 
		    							synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT",
		    									"transactiontab", _id, Long.valueOf(external_id));
		    						}
		    						return -1;
		    					}
		    					else{
	    							synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT",
	    									"transactiontab", _id, Long.valueOf(external_id));
	    						}
		    					
		    					// This point is reached only when the response had no
		    					// edit_costs_ok.
		    					JSONObject jsonObjectResultServiceError = null;
		    					try{
		    		            	jsonObjectResultServiceError = jsonObjectResultService.getJSONObject("error");
		    		    		}
		    		           	catch(Exception e){}
		    					if(jsonObjectResultServiceError != null){
		    						showError(jsonObjectResultServiceError);
		    					}
		    					synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT",
										"transactiontab", _id, Long.valueOf(external_id));

		    					String message = null;
								try{message = jsonObjectResultService.getString("message");}catch(Exception e){}
								showMessage(message);
		    				}
		    			}
		    			else{
	    					synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT",
									"transactiontab", _id, Long.valueOf(external_id));
		    			}
	           	}
	           	else{
	           		//ответ без version_ok, фиксируем ошибку
	           		synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT",
	   						"transactiontab", _id, Long.valueOf(external_id));
	   	        	// A reply without version_ok returns 0, so the caller cannot tell it apart
	   	        	// from a skipped record.
	   	        	return 0;
	           	}
    		}
    		catch (Exception e)
    		{
   				// The external_id may not have been read yet, so -1 is recorded in its place.
   				synchDb.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT",
   						"transactiontab", _id, Long.valueOf(-1));
    		}
        }
       	return 0;
    }
}
