/*
 * Reads a sync response, from a file or a string, with a Jackson streaming parser and applies each
 * top-level section to the local database and preferences. parse walks the top-level object one
 * field at a time. Record sections become lists of string maps for the Account, Group, Budget and
 * Template helpers, for SynchDb or for BillingController. Deletions and settings are applied
 * record by record. Progress is broadcast from two counters kept in fields: "count" sets the
 * expected total and sendProcent advances the processed count. The transaction, transfer, save_ok
 * and delete sections run inside database transactions that are ended without being marked
 * successful when an exception occurs.
 */
package org.zalbezo.android.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.billing.BillingController;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.template.Template;

public class ParseJsonV4 {
	private final String TAG = "ParseJsonV4";   
	/**
	 * Each constructor sets only one of file and jsonString; parse reads the file when it is
	 * non-null and the string otherwise.
	 */
	private File file = null;
    private String jsonString = null;
    private Context context = null;
    /**
     * Unboxed in startSendPercent, so the progress display is requested only when this is true.
     */
    private final Boolean fullSynch;
    /**
     * Passed unchanged to BillingController.saveTicketBilling along with the billing tickets.
     */
    private String login; 
    /**
     * Total announced by the "count" field. It stays 0 until that field is read, which stops
     * sendProcent from broadcasting and from dividing by zero.
     */
    private int countItems = 0;
    /**
     * Items processed so far in the current parse, advanced only by sendProcent.
     */
    private int numberItems = 0;
	
    @SuppressWarnings("unchecked")
	public ParseJsonV4(File file, Context context,Boolean fullSynch,String login) {
    	this.file = file;
    	this.context = context;
    	this.fullSynch=fullSynch;
    	this.login=login;
    }
    
    @SuppressWarnings("unchecked")
	public ParseJsonV4(String jsonString, Context context,Boolean fullSynch, String login) {
    	this.jsonString = jsonString;
    	this.context = context;
    	this.fullSynch=fullSynch;
    	this.login=login;
    }
    
    /**
     * Streams the top-level object once and dispatches each field name to its section handler.
     * Fields may come in any order, but progress broadcasts start only after "count" has been
     * read. Errors inside the transactional sections are caught per section. An I/O or syntax
     * error ends the whole walk, and the parser is closed in every case.
     */
    public void parse(){
    	JsonParser jp = null;
    	try {   
    		// Reset here so that calling parse again on the same instance starts progress from
    		// zero.
    		countItems=0;
    		numberItems=0;
    		
    		JsonFactory f = new JsonFactory();

            //проверим версию sqlite 3.7.11
            int countRowInsert=1;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);			
			SynchDb synchDb=new SynchDb(context);  
	        String sqliteVersion=synchDb.versionSqlite();//3.7.11	     
	        if(sqliteVersion!=null){
		        // Example: "3.8.2" splits into 3, 8 and 2, and because 8 > 7 the test below yields
		        // 20; "3.7.10" fails every branch and keeps 1.
		        String[] arrVersion=sqliteVersion.split("\\.");
		        		        
		        Log.e(TAG, "sqliteVersion:"+sqliteVersion+" arrVersion.length:"+arrVersion.length);
		        
		        if(arrVersion.length==3){
			        int v1=0;
			        int v2=0;
			        int v3=0;
			        // A part that is not a number stops parsing at that part and leaves it and the
			        // later parts at 0, so "3.7.x" is treated as 3.7.0 and keeps 1.
			        try{
			        	v1=Integer.parseInt(arrVersion[0]);
			        	v2=Integer.parseInt(arrVersion[1]);
			        	v3=Integer.parseInt(arrVersion[2]);
			        }catch(Exception e){
			        	
			        }
			        if(v1>3 
			        		|| (v1==3 && v2>7)
			        		|| (v1==3 && v2==7 && v3>=11) ){//3.7.11 - поддержка multi-row insert
			        	
			        	countRowInsert=20;	    		        	
			        }
		        }
		        Log.e(TAG, "sqliteVersion:"+sqliteVersion+" countRowInsert:"+countRowInsert);
	        }
	        
	        
	          
			// The helpers are created once and shared by every section. ac's database also carries
			// the transactions for the transaction, transfer and delete sections.
			Account ac=new Account(context);
			Group group=new Group(context);        
			Budget budget=new Budget(context);
			Template template=new Template(context);
			     
			// When both sources are set, the file is used.
			if(file!=null){
				jp = f.createJsonParser(file);
			}else if(jsonString!=null){
				jp = f.createJsonParser(jsonString);
			}
            
            // Consumes the opening brace of the top-level object. The loop then alternates between
            // a field name and its value until the matching closing brace.
            jp.nextToken();	//{    		
            String str=null;
            while ( jp.nextToken() != JsonToken.END_OBJECT) {
	            String fieldname = jp.getCurrentName();
	            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
	            // Items processed before this field arrives still advance numberItems but trigger
	            // no broadcast, so percentages only appear when count comes first.
	            if("count".equals(fieldname)){	            	
	            	countItems=jp.getIntValue();
	            	startSendPercent();
	            	Log.e(TAG, "countItems:"+countItems);
	            }else if ("save_ok".equals(fieldname)) {
	            	// The acknowledgements and the settings closure share one transaction on
	            	// SynchDb's database. An exception skips setTransactionSuccessful, so nothing
	            	// done in this block is committed.
	            	synchDb.getSQLiteDatabase().beginTransaction();
	            	try{
	            		List<String> listSaveOk=new ArrayList<String>();	            	
	            		// nextTextValue yields each string element in turn and returns null at the
	            		// closing bracket, which ends the collection.
	            		while ((str=jp.nextTextValue())!=null) {
	            			listSaveOk.add(str);
	            			sendProcent();
	            		}
	            		// Sent settings are closed only on an answer, not on the "{}" of a failed request.
	            		synchDb.finishedSettings();
	            		// finished receives all collected ids in one call, and its count is only
	            		// logged.
	            		int count=synchDb.finished(listSaveOk);
		                Log.e(TAG, "SAVE-OK:"+count+":"+listSaveOk.size());
		                synchDb.getSQLiteDatabase().setTransactionSuccessful();
	            	}catch (Exception e) {
	            		Log.e(TAG, "ERROR save-ok :"+e.getMessage());
					}finally {
	            		synchDb.getSQLiteDatabase().endTransaction();
	            	}
	            	
	            }else if ("group".equals(fieldname)) {
	            	// Like every record section below, group is an object whose member names are
	            	// ignored and whose values are flat records. Nested objects and arrays inside
	            	// a record are skipped. Every scalar, including numbers, booleans and JSON
	            	// null, is kept as its text, so null becomes "null".
	            	List<Map<String, String>> listGroup=new ArrayList<Map<String,String>>();
	            	 while ( jp.nextToken() != JsonToken.END_OBJECT) {
	            		 Map<String, String> map=new HashMap<String, String>();
	            			// Steps from the member name onto the record's opening brace.
	            			jp.nextToken();	//{    		
	                        while ( jp.nextToken() != JsonToken.END_OBJECT) {	
	                        	fieldname = jp.getCurrentName();
	                            JsonToken tok=jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY                                                     
	                            if (tok == JsonToken.START_OBJECT) {                            	                            	
	                                jp.skipChildren();
	                            } else if (tok == JsonToken.START_ARRAY) {
	                               jp.skipChildren();
	                            } else {
	                            	str=jp.getText(); 	                            	                            	
	                            	map.put(fieldname, str);
	                            }
	                        }	            			
	                    // Each parsed group record advances progress before any group is saved.
	                    sendProcent();
	                    listGroup.add(map);
	                 }
	            	 // The same list is submitted twice, first with this parser and then with null
	            	 // as the second argument; each result is only logged.
	            	 Log.e(TAG, "GROUPS:"+group.insertOrUpdateGroup(listGroup,this,countRowInsert));
	            	 Log.e(TAG, "GROUPS:"+group.insertOrUpdateGroup(listGroup,null,countRowInsert));	                 
	            }else if ("budget".equals(fieldname)) {
	            	// Budgets use the same record layout as groups, are saved in one call once the
	            	// whole section is read, and advance no progress here.
	            	List<Map<String, String>> listBudget=new ArrayList<Map<String,String>>();
	            	 while ( jp.nextToken() != JsonToken.END_OBJECT) {
	            		 Map<String, String> map=new HashMap<String, String>();
	            			jp.nextToken();	//{    		
	                        while ( jp.nextToken() != JsonToken.END_OBJECT) {	
	                        	fieldname = jp.getCurrentName();
	                            JsonToken tok=jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY                                                     
	                            if (tok == JsonToken.START_OBJECT) {                            	                            	
	                                jp.skipChildren();
	                            } else if (tok == JsonToken.START_ARRAY) {
	                               jp.skipChildren();
	                            } else {
	                            	str=jp.getText(); 	                            	                            	
	                            	map.put(fieldname, str);
	                            }
	                        }	            			
	                    listBudget.add(map);
	                 }
	            	 Log.e(TAG, "BUDGETS:"+budget.insertOrUpdateBudget(listBudget,this,countRowInsert));	  
	            }else if ("budget_cost".equals(fieldname)) {
	            	// Cost and income details both go to insertOrUpdateBudgetDetails, told apart
	            	// only by the table name passed with them.
	            	List<Map<String, String>> listBudgetCost=new ArrayList<Map<String,String>>();
	            	 while ( jp.nextToken() != JsonToken.END_OBJECT) {
	            		 Map<String, String> map=new HashMap<String, String>();
	            			jp.nextToken();	//{    		
	                        while ( jp.nextToken() != JsonToken.END_OBJECT) {	
	                        	fieldname = jp.getCurrentName();
	                            JsonToken tok=jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY                                                     
	                            if (tok == JsonToken.START_OBJECT) {                            	                            	
	                                jp.skipChildren();
	                            } else if (tok == JsonToken.START_ARRAY) {
	                               jp.skipChildren();
	                            } else {
	                            	str=jp.getText(); 	                            	                            	
	                            	map.put(fieldname, str);
	                            }
	                        }	            			
	                    listBudgetCost.add(map);
	                 }
	            	 Log.e(TAG, "BUDGETS COSTS:"+budget.insertOrUpdateBudgetDetails(listBudgetCost,"budgetcosts",this,countRowInsert));
	            }else if ("budget_income".equals(fieldname)) {
	            	List<Map<String, String>> listBudgetIncome=new ArrayList<Map<String,String>>();
	            	 while ( jp.nextToken() != JsonToken.END_OBJECT) {
	            		 Map<String, String> map=new HashMap<String, String>();
	            			jp.nextToken();	//{    		
	                        while ( jp.nextToken() != JsonToken.END_OBJECT) {	
	                        	fieldname = jp.getCurrentName();
	                            JsonToken tok=jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY                                                     
	                            if (tok == JsonToken.START_OBJECT) {                            	                            	
	                                jp.skipChildren();
	                            } else if (tok == JsonToken.START_ARRAY) {
	                               jp.skipChildren();
	                            } else {
	                            	str=jp.getText(); 	                            	                            	
	                            	map.put(fieldname, str);
	                            }
	                        }	            			
	                    listBudgetIncome.add(map);
	                 }
	            	 Log.e(TAG, "BUDGETS INCOME:"+budget.insertOrUpdateBudgetDetails(listBudgetIncome,"budgetincome",this,countRowInsert));
	            }else if ("account".equals(fieldname)) {
	            	// Accounts are collected in full and saved in a single call after the section
	            	// ends.
	            	List<Map<String, String>> listAccount=new ArrayList<Map<String,String>>();
	            	 while ( jp.nextToken() != JsonToken.END_OBJECT) {
	            		 Map<String, String> map=new HashMap<String, String>();
	            			jp.nextToken();	//{    		
	                        while ( jp.nextToken() != JsonToken.END_OBJECT) {	
	                        	fieldname = jp.getCurrentName();
	                            JsonToken tok=jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY                                                     
	                            if (tok == JsonToken.START_OBJECT) {                            	                            	
	                                jp.skipChildren();
	                            } else if (tok == JsonToken.START_ARRAY) {
	                               jp.skipChildren();
	                            } else {
	                            	str=jp.getText(); 	                            	                            	
	                            	map.put(fieldname, str);
	                            }
	                        }	            			
	                    listAccount.add(map);
	                 }
	            	 Log.e(TAG, "ACCOUNTS:"+ac.insertOrUpdateAccount(listAccount,this,countRowInsert));
	            }else if ("transaction".equals(fieldname)) {
	            	// One transaction spans every batch in this section, so a failure in any batch
	            	// leaves all of them uncommitted.
	            	ac.getSQLiteDatabase().beginTransaction();
	                 try{
	                	List<Map<String, String>> listTransaction=new ArrayList<Map<String,String>>();
	                	// Counts the records collected since the last flush; it is reset to 0
	                	// after each batch of 1000.
	                	int i=0;
		                while ( jp.nextToken() != JsonToken.END_OBJECT) {
		                	 Map<String, String> map=new HashMap<String, String>();
		                		jp.nextToken();	//{    		
		                         while ( jp.nextToken() != JsonToken.END_OBJECT) {	
		                             String fName = jp.getCurrentName();
		                             JsonToken tok=jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY                                                     
		                             if (tok == JsonToken.START_OBJECT) {                            	                            	
		                                 jp.skipChildren();
		                             } else if (tok == JsonToken.START_ARRAY) {
		                                jp.skipChildren();
		                             } else {
		                             	 str=jp.getText(); 	     
		                             	 map.put(fName, str);
		                             }		                        
		                         }	            			
		                     listTransaction.add(map);
		                     //сохраним
		                     i++;
		                     // Example: with 2500 records, batches are flushed at 1000 and 2000
		                     // and the last 500 are saved after the loop. With exactly 2000
		                     // records, that final call receives an empty list.
		                     if(i==1000){
		                    	 Log.e(TAG, "TRANSACTIONS:"+ac.insertOrUpdateTransactions(listTransaction,this,countRowInsert));
		                    	 //сохраняем через 1000 записей
		                    	 listTransaction=new ArrayList<Map<String,String>>();
		                    	 i=0;
		                     }
		                 }
		                // Saves whatever is left of the last partial batch.
		                Log.e(TAG, "TRANSACTIONS:"+ac.insertOrUpdateTransactions(listTransaction,this,countRowInsert));
	                	 ac.getSQLiteDatabase().setTransactionSuccessful();
	                 }catch (Exception e) {
	                	 // The exception is logged and the transaction ends without being marked
	                	 // successful in the finally block.
	                	 Log.e(TAG, "ERROR"+e.getMessage());
	                	 e.printStackTrace();
					}finally{
						ac.getSQLiteDatabase().endTransaction();
					}	                 
	            }else if ("transfer".equals(fieldname)) {
	            	// Transfers are handled like transactions: one database transaction covers the
	            	// section and records are flushed every 1000.
	            	ac.getSQLiteDatabase().beginTransaction();
	                 try{
	                	List<Map<String, String>> listTransfer=new ArrayList<Map<String,String>>();
	                	int i=0;
	                	 while ( jp.nextToken() != JsonToken.END_OBJECT) {
	                		 Map<String, String> map=new HashMap<String, String>();
	                			jp.nextToken();	//{    		
	                            while ( jp.nextToken() != JsonToken.END_OBJECT) {	
	                                String fName = jp.getCurrentName();
	                                JsonToken tok=jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY                                                     
	                                if (tok == JsonToken.START_OBJECT) {                            	                            	
	                                    jp.skipChildren();
	                                } else if (tok == JsonToken.START_ARRAY) {
	                                   jp.skipChildren();
	                                } else {
	                                	str=jp.getText(); 	
	                                	map.put(fName, str);
	                                }		                                
	                            }	            			
	                        listTransfer.add(map);
	                      //сохраним
		                     i++;
		                     if(i==1000){
		                    	 Log.e(TAG, "TRANSFER:"+ac.insertOrUpdateTransfer(listTransfer,this,countRowInsert));
		                    	 //сохраняем через 1000 записей
		                    	 listTransfer=new ArrayList<Map<String,String>>();
		                    	 i=0;
		                     }
	                     }
	                	 Log.e(TAG, "TRANSFER:"+ac.insertOrUpdateTransfer(listTransfer,this,countRowInsert));	                  
	                	 ac.getSQLiteDatabase().setTransactionSuccessful();
	                 }catch (Exception e) {
	                	 Log.e(TAG, "ERROR"+e.getMessage());
	                	 e.printStackTrace();
					}finally{
						ac.getSQLiteDatabase().endTransaction();
					}
	            }else if ("template".equals(fieldname)) {
	            	// Templates are collected in full and saved in one call, with no transaction
	            	// opened here.
	            	List<Map<String, String>> listTemplate=new ArrayList<Map<String,String>>();
	            	 while ( jp.nextToken() != JsonToken.END_OBJECT) {
	            		 Map<String, String> map=new HashMap<String, String>();
	                 	jp.nextToken();	//{    		
	                     while ( jp.nextToken() != JsonToken.END_OBJECT) {	
	                         String fName = jp.getCurrentName();
	                         JsonToken tok=jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY                                                     
	                         if (tok == JsonToken.START_OBJECT) {                            	                            	
	                             jp.skipChildren();
	                         } else if (tok == JsonToken.START_ARRAY) {
	                            jp.skipChildren();
	                         } else {
	                         	str=jp.getText(); 		                            	                            	
	                         	map.put(fName, str);
	                         }		                            
	                     }	            			
	                 	listTemplate.add(map);
	                 }
	            	 Log.e(TAG, "TEMPLATE:"+template.insertOrUpdateTemplate(listTemplate,this,countRowInsert));  
	            }else if ("delete".equals(fieldname)) {	
	            	// All deletions in this section share one transaction on ac's database. Each
	            	// deletion is also registered through SynchDb with an event code, a table
	            	// name, -1 and the public id.
	            	ac.getSQLiteDatabase().beginTransaction();
	            	int countDelete=0;//счетчик
            		 try{        
            			 while ( jp.nextToken() != JsonToken.END_OBJECT) {
		            		 Map<String, String> map=new HashMap<String, String>();
		                 	jp.nextToken();	//{    		
		                     while ( jp.nextToken() != JsonToken.END_OBJECT) {		                         
		                         String fName = jp.getCurrentName();
		                         JsonToken tok=jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY                                                     
		                         if (tok == JsonToken.START_OBJECT) {                            	                            	
		                             jp.skipChildren();
		                         } else if (tok == JsonToken.START_ARRAY) {
		                            jp.skipChildren();
		                         } else {
		                         	str=jp.getText(); 		                            	                            	
		                         	map.put(fName, str);
		                         }		                            
		                     }	            			
		                     // A record needs both the public id e_pid and the entity type ne. A
		                     // record missing either one is skipped and does not advance progress.
		                     String ePid=map.get("e_pid");
		                     String ne=map.get("ne");
		                     if(ePid!=null && ne!=null){
			                     // ne is matched ignoring case. Costs, Correction and Income all
			                     // go through deleteTransactionPublicId and differ only in the
			                     // event code they register.
			                     if(ne.equalsIgnoreCase("Account")){
			                    	 //удалим записи
			                    	 countDelete+=ac.deletePublicId(ePid);
			                    	 //счетчик последнего времени изменени
			                    	 synchDb.addToDispatcherFinishedPublic("APP_DELETE_ACCOUNT","account",-1L,ePid);
			                     }else if(ne.equalsIgnoreCase("Transfer")
			                    		 ){
			                    	 countDelete+=ac.deleteTransferPublicId(ePid);
			                    	 //счетчик последнего времени изменени
			                    	 synchDb.addToDispatcherFinishedPublic("APP_DELETE_TRANSFER","transfer",-1L,ePid);
			                     }else if(ne.equalsIgnoreCase("Costs") || 
			                    		 ne.equalsIgnoreCase("Correction") ||
			                    		 ne.equalsIgnoreCase("Income")){
			                    	 countDelete+=ac.deleteTransactionPublicId(ePid);
			                    	 //счетчик последнего времени изменени
			                    	 if(ne.equalsIgnoreCase("Income")){
			                    		 synchDb.addToDispatcherFinishedPublic("APP_DELETE_INCOME","transactiontab",-1L,ePid);
			                    	 }else if(ne.equalsIgnoreCase("Correction")){
			                    		 synchDb.addToDispatcherFinishedPublic("APP_DELETE_CORRECTION","transactiontab",-1L,ePid);
			                    	 }else if(ne.equalsIgnoreCase("Costs")){
			                    		 synchDb.addToDispatcherFinishedPublic("APP_DELETE_COSTS","transactiontab",-1L,ePid);
			                    	 }
			                     }else if(ne.equalsIgnoreCase("GroupIncome")||ne.equalsIgnoreCase("GroupCosts")){
			                    	 // Both group kinds delete through group.deletePublicId and
			                    	 // differ only in the registered event code.
			                    	 countDelete+=group.deletePublicId(ePid);
			                    	 //счетчик последнего времени изменени
			                    	 if(ne.equalsIgnoreCase("GroupIncome")){
			                    		 synchDb.addToDispatcherFinishedPublic("APP_DELETE_GROUP_INCOME","grouptab",-1L,ePid);
			                    	 }else{
			                    		 synchDb.addToDispatcherFinishedPublic("APP_DELETE_GROUP_COSTS","grouptab",-1L,ePid);
			                    	 }			                    	 
			                     }else if(ne.equalsIgnoreCase("Budget")){
			                    	 countDelete+=budget.deletePublicId(ePid);
			                    	 synchDb.addToDispatcherFinishedPublic("APP_DELETE_BUDGET","budget",-1L,ePid);
			                     }else if(ne.equalsIgnoreCase("BudgetIncome")){
			                    	 // Budget detail deletions are registered against the budget
			                    	 // table, just like whole budgets.
			                    	 countDelete+=budget.deleteIncomeDetailsPublicId(ePid);
			                    	 synchDb.addToDispatcherFinishedPublic("APP_DELETE_BUDGET_INCOME","budget",-1L,ePid);
			                     }else if(ne.equalsIgnoreCase("BudgetCosts")){
			                    	 countDelete+=budget.deleteCostsDetailsPublicId(ePid);
			                    	 synchDb.addToDispatcherFinishedPublic("APP_DELETE_BUDGET_COSTS","budget",-1L,ePid);
			                     }else if(ne.equalsIgnoreCase("Template")){
			                    	 countDelete+=template.deletePublicId(ePid);
			                    	 synchDb.addToDispatcherFinishedPublic("APP_DELETE_TEMPLATE","templatetab",-1L,ePid);
			                     }else{
			                    	 // At this point the parser is on the record's closing brace,
			                    	 // so skipChildren leaves it where it is and a record of
			                    	 // unknown type is ignored.
			                    	 jp.skipChildren();
			                     }
			                     // Progress advances for every record that has both fields,
			                     // whether or not its type is recognised.
			                     sendProcent();
		                     }	            			
		                 }
		            	 Log.e(TAG, "DELETE:"+countDelete);
		            	 ac.getSQLiteDatabase().setTransactionSuccessful();
            		 }catch (Exception e) {
            			 Log.e(TAG, "ERROR delete :"+e.getMessage());
            		 }finally{
            			 ac.getSQLiteDatabase().endTransaction();
            		 }
            		
	            }else if ("setting".equals(fieldname)) {
	            	// setting is one flat object rather than a set of records, so its scalars are
	            	// read straight into a single map.
	            	Map<String, String> mapSetting=new HashMap<String, String>();
	                    while ( jp.nextToken() != JsonToken.END_OBJECT) {
	                        String fName = jp.getCurrentName();
	                        JsonToken tok=jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY                                                     
	                        if (tok == JsonToken.START_OBJECT) {                            	                            	
	                            jp.skipChildren();
	                        } else if (tok == JsonToken.START_ARRAY) {
	                           jp.skipChildren();
	                        } else {
	                        	str=jp.getText(); 	                            	                            	
	                        	mapSetting.put(fName, str);
	                        }		                            
	                    }	            			

	                    String account=null;
	                    String currency=null;
	                    try{
	                    	account=mapSetting.get("ACCOUNT_DEFAULT");
	                    }catch (Exception e) {}
	                    try{
	                    	currency=mapSetting.get("CURRENCY_DEFAULT");
	                    }catch (Exception e) {}
	                    
	                    // ACCOUNT_DEFAULT holds the account's public id. It is translated to the
	                    // local _id, which commit then writes to preferences synchronously before
	                    // parsing continues.
	                    if(account!=null){
		                    //получим _id account
		                    Cursor cursor=ac.selectPublicId(account);
		                    // Stays -1 when selectPublicId returns no cursor, and that -1 is then
		                    // stored as the default account.
		                    Long _id=-1L;
		                    if(cursor!=null){
		                    	_id=cursor.getLong(cursor.getColumnIndex("_id"));
		                    	cursor.close();
		                    }
		                    
		                    //установим изменения
		                    sharedPreferences.edit().putString(context.getString(R.string.pr_account_default),String.valueOf(_id)).commit();
		                    
		                    sendProcent();
	                    }
	                    // If Currency.valueOf throws for the given name, curr stays null and the
	                    // stored default currency is left unchanged. The raw value is still logged
	                    // and progress still advances.
	                    if(currency!=null){
	                    	Currency curr=null;		                    
	                    	try{
	                    		curr=Currency.valueOf(currency);
	                    	}catch (Exception e) {
								curr=null;
							}
	                    	//установим изменения
	                    	if(curr!=null){
	                    		// The preference stores the code from getCode, not the name
	                    		// received in the response.
	                    		sharedPreferences.edit().putString(context.getString(R.string.pr_currencies_default),curr.getCode()).commit();
	                    	}
		                    
		                    Log.e(TAG, "CURRENCY_DEFAULT:"+currency);
		                    sendProcent();
	                    }
	            }else if ("billingticket".equals(fieldname)) {
	            	// Ticket records are collected in full and passed, together with login, to
	            	// BillingController in one call.
	            	List<Map<String, String>> listBillingTicket=new ArrayList<Map<String,String>>();
	            	 while ( jp.nextToken() != JsonToken.END_OBJECT) {
	            		 Map<String, String> map=new HashMap<String, String>();
	            			jp.nextToken();	//{    		
	                        while ( jp.nextToken() != JsonToken.END_OBJECT) {	
	                        	fieldname = jp.getCurrentName();
	                            JsonToken tok=jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY                                                     
	                            if (tok == JsonToken.START_OBJECT) {                            	                            	
	                                jp.skipChildren();
	                            } else if (tok == JsonToken.START_ARRAY) {
	                               jp.skipChildren();
	                            } else {
	                            	str=jp.getText(); 	                            	                            	
	                            	map.put(fieldname, str);
	                            }
	                        }	            			
	                    listBillingTicket.add(map);
	                 }
	            	 //сохраняем
	            	 BillingController.saveTicketBilling(context, listBillingTicket,login);
	            }else if ("date_in_server".equals(fieldname)) {
	            	 // The value is a scalar, and the parser is already on it after the field's
	            	 // value token was reached.
	            	 str=jp.getText();            	 	            	 
	            	 // A value that does not match the pattern below leaves date null, so the last
	            	 // sync date is not touched. Parsing uses the device's default time zone.
	            	 Date date=null;
	            	 //записываем последнюю синхронизацию с сервером
	            	 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            	 try{
		            	 date=sdf.parse(str);
	            	 }catch (Exception e) {}
            		 if(date!=null) synchDb.setLastDateSynch(date);            		 
	            	 // Progress advances whether or not the date parsed.
	            	 sendProcent();
	            	 Log.e(TAG, "date_in_server:"+str);
	            }else {
	                // Unknown fields are dropped: skipChildren passes over an object or array
	                // value and does nothing for a scalar, which has already been consumed.
	                jp.skipChildren();
	            }       
            }
            
    	} catch (IOException e) {
    		 // Jackson's JsonParseException extends IOException, so malformed JSON also ends up
    		 // here and stops the walk. Sections that were already committed stay committed.
    		 Log.e(TAG, "ERROR"+e.getMessage());
    		 e.printStackTrace();    		 
        } finally {
        	// jp is null when parser creation threw, so it is only closed if it exists.
        	if(jp!=null){
        		try{
        			jp.close();
        		}catch (IOException e) {}
        	}
        }
    }

    /**
     * Counts one processed item and sometimes broadcasts the progress on a scale where 10000 means
     * all countItems are done. Example: with countItems=200, the 51st item gives 51*10000/200 =
     * 2550. Nothing is sent while countItems is 0.
     */
    public void sendProcent(){
    	numberItems++;
    		// The remainder test picks items 1, 6, 11 and every fifth after, so the first
    		// processed item always triggers a broadcast once a count is known.
    		if(numberItems%5==1){
	    		if(countItems>0 && numberItems>0){	
	    			// Integer division truncates the result: the 6th of 700 items gives 60000/700
	    			// = 85.
	    			int procent=(numberItems*10000)/countItems;
	    			// Listeners receive the value as the int extra "percent" on this action.
	    			Intent intent = new Intent("org.zalbezo.android.sync.LOAD_SYNC");
			  		intent.putExtra("percent", procent);
			  		context.sendBroadcast(intent);
	    		}
    		}
    }
    
    
    /**
     * Asks listeners to show the progress display, but only during a full sync with a positive
     * count. It is called once, when the count field is read.
     */
    public void startSendPercent(){
    	if(countItems>0 && fullSynch){
    		Intent intent = new Intent("org.zalbezo.android.sync.LOAD_SYNC");
	  		// The flag is sent as the string "1", not as a boolean extra.
	  		intent.putExtra("show_percent", "1");
	  		context.sendBroadcast(intent);
    	}
    }
}
