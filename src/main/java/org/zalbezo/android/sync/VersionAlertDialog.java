/*
 * Shows a sync conflict or sync error passed in the launching intent and applies the user's
 * choice. onCreate copies the message, JSON, type and record ids from the extras into fields,
 * because the button listeners run later and read them from there. When the type and all three ids
 * are positive, a dialog is built per record type. Its positive button writes the intent's version
 * onto the local record and starts SyncService. Its negative button parses the JSON, rewrites the
 * local record through helpers that share the SynchDb database, then marks the sync item finished
 * or logs an error action. Without those ids, the type chooses an error dialog or a toast.
 */
package org.zalbezo.android.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.budget.Budget;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.income.Income;

public class VersionAlertDialog extends Activity {
	/* Тип исключительной ситуации */
	private String type = null;
	/* Объект со строкой в формате JSON */
	private String json = null;
	/* ID записи */
	private long _id = -1;
	/* Номер версии записи */
	private long version = -1;
	/* Уникальный идентификатор */
	private long external_id = -1;
	/* Формат даты */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	
	/**
	 * Послать интент обновления окон
	 */
	private void sendUpdate() {
		// Broadcasts the LOAD_SYNC action with update=true. It is called only after a local record
		// has been rewritten from the server's JSON, so listening windows reload lists that have
		// just changed.
		Intent i = new Intent("org.zalbezo.android.sync.LOAD_SYNC");
		i.putExtra("update", true);
		sendBroadcast(i);
	}
	
	/**
	 * Событие вызова окна выбора действия
	 */
	public void onCreate(Bundle savedInstanceState) {
	      // Fields are reset before reading the extras, so a missing extra leaves the -1 or null
	      // default that the conflict check below tests for.
	      super.onCreate(savedInstanceState);
		  
	      // The extras are read without a null check, so the launching intent is expected to carry
	      // a bundle.
	      Bundle extras = getIntent().getExtras();
	      
	      type = null; /* Тип исключительной ситуации */
	      _id = -1; /* ID записи */
	      version = -1; /* Номер версии записи */
	      json = null; /* Объект со строкой в формате JSON */
	      external_id = -1; /* Уникальный идентификатор */
	      
	      // The WebView renders the message as HTML and becomes the body of every conflict dialog.
	      // The error branch at the end shows the same message as plain text instead.
	      WebView wView = new WebView(this);
	      
	      String message = "";
	      
	      // Type, JSON and ids are read only when a message is present. Without a message they
	      // keep their defaults, which sends control to the error branch below.
	      if(extras.getString("message") != null) {
	    	  /* Сообщение об ошибке */
		      message = extras.getString("message");
		      /* Вывести сообщение об ошибке */
		      wView.loadData(message,  "text/html; charset=UTF-8", "utf-8");
		      // The default text encoding is set to match the UTF-8 charset named in the mime type
		      // given to loadData.
		      wView.getSettings().setDefaultTextEncodingName("UTF8");
		      /* Получить JSON объект */
			  json = extras.getString("json");
			  /* Получить тип исключительной ситуации */
			  type = extras.getString("type");
			  /* Получить ID записи */
			  _id = extras.getLong("_id", -1);
			  /* Получить версию записи */
			  version = extras.getLong("version", -1);
			  /* Получить уникальный идентификатор записи */
			  external_id = extras.getLong("external_id", -1);
	      }
	      
	      // A conflict dialog needs a type and three positive ids. Example: type EDIT_ACCOUNT, _id
	      // 5, version 3, external_id 12 opens the account dialog. If version is missing it reads
	      // as -1, so the error-type branch runs instead.
	      if(type != null && _id > 0 && version > 0 && external_id > 0) {
	    	  
	    	  
	    	  // Income group conflict. Site choice stamps the version and starts sync. App choice
	    	  // overwrites the group name from the JSON.
	    	  if(type.equals("EDIT_GROUP_INCOME")) {
				  new AlertDialog.Builder(VersionAlertDialog.this)
				  .setTitle(R.string.version_control)
				  .setView(wView)
				  .setPositiveButton(R.string.update_on_site, new OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // This Group is opened with the context alone, not with a SynchDb
						  // connection, and is closed right after the version is written.
						  Group group = new Group(VersionAlertDialog.this);
						  /* Обновить версию записи */
						  group.editVersion(_id, version);
						  group.close();
						  /* Запустить сервис для обновления на сайте */
						  startService(new Intent(VersionAlertDialog.this, SyncService.class));
						  /* Завершить процедуру */
						  VersionAlertDialog.this.finish();
					  }
				  })
				  .setNegativeButton(R.string.update_on_app, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // synch_db owns the database connection used by this handler and is
						  // closed once the JSON has been applied or the failure has been logged.
						  SynchDb synch_db = new SynchDb(VersionAlertDialog.this);
						  // Group is built on synch_db's database, so the edit and the finished
						  // mark use the same connection.
						  Group group = new Group(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  /* Если строка с JSON */
						  if(json != null) {
							/* JSON объект */
							JSONObject jsono;
							try {
								/* Получить объект JSON */
							    jsono = new JSONObject(json);
							    // name is required here. getString throws when it is absent, and
							    // the catch below logs SYNCH_GROUP_INCOME_ERROR_EDIT instead of
							    // editing.
							    String name = jsono.getString("name");
							    /* Обновить запись */
	    						group.edit(_id, external_id, name, version);
							    /* Установить статус - обработано на сайте и в приложении */
							    synch_db.finished(_id, "grouptab", external_id);
							    /* Послать интент обновления окон */
								sendUpdate();
	    	    			} catch (Exception e) {
	    	    				/* Добавить экшн для лога */
	    	    				synch_db.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_EDIT", "grouptab", _id, external_id);
	    	    			}
						  } else {
							  /* Добавить экшн для лога */
							  synch_db.addToDispatcherFinished("SYNCH_GROUP_INCOME_ERROR_EDIT", "grouptab", _id, external_id); 
						  }
						  /* Закрыть соединение с БД */ 
						  synch_db.close();
						  /* Завершить процедуру */
						  VersionAlertDialog.this.finish();
					  }
				  }).create().show();
			  } else if(type.equals("EDIT_GROUP_COSTS")) {
				  // Costs group conflict. It follows the income group case line for line,
				  // including the grouptab table. Only the error action name written to the
				  // dispatcher differs.
				  new AlertDialog.Builder(VersionAlertDialog.this)
				  .setTitle(R.string.version_control)
				  .setView(wView)
				  .setPositiveButton(R.string.update_on_site, new OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // The version from the intent is written onto the local group row before
						  // SyncService starts.
						  Group group = new Group(VersionAlertDialog.this);
						  /* Обновить версию записи */
						  group.editVersion(_id, version);
						  group.close();
						  /* Запустить сервис для обновления на сайте */
						  startService(new Intent(VersionAlertDialog.this, SyncService.class));
						  /* Завершить процедуру */
						  VersionAlertDialog.this.finish();
					  }
				  })
				  .setNegativeButton(R.string.update_on_app, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // The connection and helper are set up the same way as in the income
						  // group handler.
						  SynchDb synch_db = new SynchDb(VersionAlertDialog.this);
						  Group group = new Group(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  /* Если строка с JSON */
						  if(json != null) {
						    /* JSON объект */	  
							JSONObject jsono;
							try {
								// A JSON parse failure or a missing name both land in the catch
								// and log SYNCH_GROUP_COSTS_ERROR_EDIT.
								jsono = new JSONObject(json);
							    String name = jsono.getString("name");
							    /* Обновить запись */
	    						group.edit(_id, external_id, name, version);
							    /* Установить статус - обработано на сайте и в приложении */
							    synch_db.finished(_id, "grouptab", external_id);
							    /* Послать интент обновления окон */
								sendUpdate();
							} catch (Exception e) {
								/* Добавить экшн для лога */
	    	    				synch_db.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_EDIT", "grouptab", _id, external_id);
							}
						  } else {
							  /* Добавить экшн для лога */
							  synch_db.addToDispatcherFinished("SYNCH_GROUP_COSTS_ERROR_EDIT", "grouptab", _id, external_id); 
						  }
						  /* Закрыть соединение с БД */ 
						  synch_db.close();
						  /* Завершить процедуру */
						  VersionAlertDialog.this.finish();
					  }
				  }).create().show();
			  } else if(type.equals("EDIT_ACCOUNT")) {
				  // Account conflict. The site choice uses Account.editVersion. The app choice
				  // rewrites name, description and default currency from the JSON.
				  new AlertDialog.Builder(VersionAlertDialog.this)
				  .setTitle(R.string.version_control)
				  .setView(wView)
				  .setPositiveButton(R.string.update_on_site, new OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // The account helper is closed after editVersion and before SyncService
						  // is started.
						  Account account = new Account(VersionAlertDialog.this);
						  /* Обновить версию записи */
						  account.editVersion(_id, version);
						  account.close();
						  /* Запустить сервис для обновления на сайте */
						  startService(new Intent(VersionAlertDialog.this, SyncService.class));
						  /* Завершить процедуру */
						  VersionAlertDialog.this.finish();
					  }
				  })
				  .setNegativeButton(R.string.update_on_app, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  SynchDb synch_db = new SynchDb(VersionAlertDialog.this);
						  // Account shares synch_db's database so the edit and the finished mark
						  // go through one connection.
						  Account account = new Account(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  
						  if(json != null) {
							/* JSON объект */  
							JSONObject jsono;
							try {
								jsono = new JSONObject(json);
							    // name is the only required key. Without it, the outer catch logs
							    // SYNCH_ACCOUNT_ERROR_EDIT.
							    String name = jsono.getString("name");
							    String description = "";
							    try {
							    	// description is optional. When absent it becomes an empty
							    	// string, not null.
							    	description = jsono.getString("description");
							    } catch (Exception e) {
							    	description = "";
							    }
							    String currency_default = null;
							    // Попытка получения id валюты
							    try {
							    	// currency_default is optional and stays null when absent.
							    	// That null is passed to account.edit as is.
							    	currency_default = jsono.getString("currency_default");
							    } catch (Exception e) {
							    	currency_default = null;
							    }
							    // The version passed here is the field read from the intent. This
							    // case does not read a version from the JSON.
							    account.edit(_id,name,description,currency_default,version);
							    // Установить статус - обработано на сайте и в приложении
							    synch_db.finished(_id, "account", external_id);
							    // The broadcast is sent only after the edit and the finished mark
							    // have both returned without throwing.
							    sendUpdate();
	    	    			} catch (Exception e) {
	    	    				// Добавить экшн для лога
	    	    				synch_db.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", _id, external_id);
	    	    			}
						  } else {
							  // Without JSON there is nothing to apply, so only the error action
							  // is recorded against _id and external_id.
							  synch_db.addToDispatcherFinished("SYNCH_ACCOUNT_ERROR_EDIT", "account", _id, external_id); 
						  }
						  synch_db.close();
						  // The activity finishes whichever branch ran, so the dialog is shown
						  // only once per launch.
						  VersionAlertDialog.this.finish();
					  }
				  }).create().show();
			  } else if(type.equals("EDIT_COSTS")) {
				  // Expense transaction conflict. The negative handler maps server ids in the JSON
				  // to local row ids before editing.
				  new AlertDialog.Builder(VersionAlertDialog.this)
				  .setTitle(R.string.version_control)
				  .setView(wView)
				  .setPositiveButton(R.string.update_on_site, new OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // Costs is opened on the context alone for the version update and closed
						  // before the service starts.
						  Costs costs = new Costs(VersionAlertDialog.this);
						  // Обновить версию записи
						  costs.editVersion(_id, version);
						  costs.close();
						  // Запустить сервис для обновления на сайте
						  startService(new Intent(VersionAlertDialog.this, SyncService.class));
						  // Завершить процедуру
						  VersionAlertDialog.this.finish();
					  }
				  })
				  .setNegativeButton(R.string.update_on_app, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // Four helpers are built on synch_db's one database: the transaction,
						  // the account and group lookups, and, further down, the budget lookup.
						  SynchDb synch_db = new SynchDb(VersionAlertDialog.this);
						  Costs extCost = new Costs(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  Account account = new Account(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  Group group = new Group(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  
						  // Every id below starts at -1, meaning unknown. Any value that is not
						  // positive fails the later checks.
						  if(json != null) {
							JSONObject jsono;
							String name = "";
							String description = "";
							BigDecimal sum = null;
							Date date = null;
							Currency localCurrency = null;
							// version_local is the version inside the JSON. This case passes it to
							// the edit, not the intent's version field.
							long mobile_id = -1, version_local = -1, coste_group_id = -1;
							long account_external_id = -1, account_id = -1;
							long budget_id = -1, budget = -1;
							try {
								jsono = new JSONObject(json);
							    try {
							    	// Each optional key has its own try, so one missing key does
							    	// not drop the others. name and description fall back to empty
							    	// strings.
							    	name = jsono.getString("name");
							    } catch (Exception e) {
							    	name = "";
							    }
							    try {
							    	description = jsono.getString("description");
							    } catch (Exception e) {
							    	description = "";
							    }
							    try {
							    	// sum is parsed from the string form. For example "12.50"
							    	// gives 12.50, while a missing or non-numeric value leaves sum
							    	// null, which blocks the edit.
							    	sum = new BigDecimal(jsono.getString("sum"));
							    } catch (Exception e) {
							    	sum = null;
							    }
							    try {
							    	// date must match the df pattern of year-month-day and
							    	// hours:minutes:seconds. Any other form leaves it null and
							    	// blocks the edit.
							    	date = df.parse(jsono.getString("date"));
							    } catch (Exception e) {
							    	date = null;
							    }
							    try {
							    	// An unrecognised or missing currency leaves localCurrency
							    	// null, which blocks the edit below.
							    	localCurrency = Currency.valueOf(jsono.getString("currency"));
							    } catch (Exception e) {  }
							    // Получить id уникальный идентификатор группы
							    try {
							    	// group holds the server id of the group. It is mapped to a
							    	// local id only after the required fields pass.
							    	coste_group_id = jsono.getLong("group");
							    } catch (Exception e) { coste_group_id = -1; }
							    // Получить номер версии
							    try {
							    	version_local = jsono.getLong("version");
							    } catch (Exception e) { version_local = -1; }
							    // Получить уникальный идентификатор на мобильном
							    try {
							    	// mobile_id is the local row id the server reports for this
							    	// transaction. It is checked against local rows further down.
							    	mobile_id = jsono.getLong("mobile_id");
							    } catch (Exception e) { mobile_id = -1; }
							    // Получить id уникальный идентификатор счета
							    try {
							    	account_external_id = jsono.getLong("account_external_id");
							    } catch (Exception e) { account_external_id = -1; }
							    // Получить id уникальный идентификатор бюджета
							    try {
							    	// budget_id is read first, then unplanned_budget_id overwrites
							    	// it when present. When the second key is absent, the empty
							    	// catch keeps the first value.
							    	budget_id = jsono.getLong("budget_id");
							    } catch (Exception e) { budget_id = -1; }
							    // Получить id уникальный идентификатор плана бюджета
							    try {
							    	budget_id = jsono.getLong("unplanned_budget_id");
							    } catch (Exception e) { }
							    // Получение локального счета
							    Cursor c = account.selectExternal(account_external_id);
							    // Заполнить локальный id счета
							    if(c != null) {
							    	// The code reads _id without moving the cursor, so a non-null
							    	// cursor from selectExternal must already sit on the matching
							    	// account row.
							    	account_id = c.getLong(c.getColumnIndex("_id"));
							    	c.close();
							    }
							    // Изменить транзакцию
							    if(sum != null && date != null && localCurrency != null && version_local > 0 && account_id > 0) {
								    // Получение локальной группы
								    if(coste_group_id > 0) {
								    	// The server group id is translated to a local group row,
								    	// but only if that group's dtype is costs.
								    	Cursor gC = group.selectExternal(coste_group_id);
								    	if(gC != null) {
								    		// dtype is compared after lowercasing and trimming, so
								    		// " Costs " matches. An income group resets the id to
								    		// -1, and the transaction is saved with -1 as its
								    		// group.
								    		if(gC.getString(gC.getColumnIndex("dtype")) != null && gC.getString(gC.getColumnIndex("dtype")).toLowerCase().trim().equals("costs")) {
								    			coste_group_id = gC.getLong(gC.getColumnIndex("_id"));
								    		} else {
								    			coste_group_id = -1;
								    		}
								    		gC.close();
								    	} else {
								    		coste_group_id = -1;
								    	}
								    } else {
								    	coste_group_id = -1;
								    }
								    /* Поиск транзакции */
								    Cursor c1 = extCost.selectExternal(external_id);
								    // The transaction is looked up two ways, by the server's
								    // external id and by the mobile_id from the JSON.
								    Cursor c2 = extCost.selectOneField(mobile_id);
								    /* Если транзакция найдена */
								    if(c1 != null || c2 != null) {
								    	// A match on mobile_id wins and keeps the JSON value as
								    	// the row to edit. Otherwise the external-id match
								    	// supplies the local _id. Example: mobile_id 7 exists, so
								    	// row 7 is edited. mobile_id is -1 and external_id 12 maps
								    	// to row 40, so row 40 is edited.
								    	if(c2 != null) { 
								    		/* Закрыть курсор */
								    		c2.close();
								    		if(c1 != null)
								    			c1.close();
								        } else if(c1 != null) {
								        	/* Обновляем запись */
								        	mobile_id = c1.getLong(c1.getColumnIndex("_id"));
								        	/* Закрыть курсор */
								        	c1.close();
								        } else {
								        	mobile_id = -1;
								        }
								    	/* Если есть бюджет */
								    	if(budget_id > 0) { 
								        	// The budget link is resolved through
								        	// selectExternalBudgetCosts. budget stays -1 when
								        	// there is no budget_id or no local match.
								        	Budget b = new Budget(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
								        	Cursor c4 = b.selectExternalBudgetCosts(budget_id);
								        	/* Если не нашли экземпляр с external_id, то присвоить ему -1 */
								        	if(c4 != null) {
								        		// The local budget row id replaces the server id, so
								        		// the edit stores a local reference.
								        		budget = c4.getLong(c4.getColumnIndex("_id"));
								        		c4.close();
								        	} else {
								        		budget = -1;
								        	}
								        }
								        /* Если нашли экземпляр, то заполнить поля */
								        if(mobile_id > 0) {
								        	// edit returns a count and only a positive one counts
								        	// as success. Success marks the item finished,
								        	// broadcasts the update and logs APP_EDIT_COSTS with
								        	// the local row id.
								        	if(extCost.edit(mobile_id, name, description, account_id, localCurrency, sum, date, coste_group_id, budget, -1, version_local) > 0) {
								        		/* Зафиксировать результат выполнения */
								        		synch_db.finished(_id, "transactiontab", external_id);
								        		/* Послать сообщение обновления списков */
							        			sendUpdate();
								        		/* Добавить в экшн */
								        		synch_db.addToDispatcherFinished("APP_EDIT_COSTS", "transactiontab", mobile_id, external_id);
								        	} else {
								        		// The edit changed no row, so the error is logged
								        		// with -1 in place of a local id.
								        		synch_db.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT", "transactiontab", -1, external_id);
								        	}
								        } else {
								        	// No local row was resolved, so the error is logged
								        	// with -1 as the local id.
								        	synch_db.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT", "transactiontab", -1, external_id);
								        }
								    }
					    	    } else {
					    	    	// Reached when sum, date, currency, JSON version or local
					    	    	// account is missing or not positive.
					    	    	synch_db.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT", "transactiontab", _id, external_id);
					    	    }
					    	} catch (Exception e) {
					    		// Thrown errors from parsing or database calls are logged here
					    		// rather than reaching the activity.
					    		synch_db.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT", "transactiontab", _id, external_id);
					    	}
						  } else {
							  // With no JSON, only the error action is recorded.
							  synch_db.addToDispatcherFinished("SYNCH_COSTS_ERROR_EDIT", "transactiontab", _id, external_id); 
						  }
						  // synch_db is closed after the branches above, then the activity
						  // finishes.
						  synch_db.close();
						  VersionAlertDialog.this.finish();
					  }
				  }).create().show();
			  } else if(type.equals("EDIT_INCOME")) {
				  // Income transaction conflict. It follows the expense case with the Income
				  // helper, dtype income, selectExternalBudgetIncome and income action names.
				  new AlertDialog.Builder(VersionAlertDialog.this)
				  .setTitle(R.string.version_control)
				  .setView(wView)
				  .setPositiveButton(R.string.update_on_site, new OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // Income version update for the site choice. The helper is closed before
						  // the service starts.
						  Income income = new Income(VersionAlertDialog.this);
						  // Обновить версию записи
						  income.editVersion(_id, version);
						  income.close();
						  // Запустить сервис для обновления на сайте
						  startService(new Intent(VersionAlertDialog.this, SyncService.class));
					      // Завершить процедуру
						  VersionAlertDialog.this.finish();
					  }
				  })
				  .setNegativeButton(R.string.update_on_app, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  SynchDb synch_db = new SynchDb(VersionAlertDialog.this);
						  // The income, account and group helpers share synch_db's database, as in
						  // the expense case.
						  Income extIncome = new Income(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  Account account = new Account(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  Group group = new Group(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  
						  if(json != null) {
							JSONObject jsono;
							// All ids start at -1, and any that are not positive fail the checks
							// below.
							String name = "";
							String description = "";
							BigDecimal sum = null;
							Date date = null;
							Currency localCurrency = null;
							long mobile_id = -1, version_local = -1, incom_group_id = -1;
							long account_external_id = -1, account_id = -1;
							long budget_id = -1, budget = -1;
							try {
								jsono = new JSONObject(json);
							    try {
							    	// name and description fall back to empty strings when absent.
							    	name = jsono.getString("name");
							    } catch (Exception e) {
							    	name = "";
							    }
							    try {
							    	description = jsono.getString("description");
							    } catch (Exception e) {
							    	description = "";
							    }
							    try {
							    	// A missing or non-numeric sum stays null and stops the edit.
							    	sum = new BigDecimal(jsono.getString("sum"));
							    } catch (Exception e) {
							    	sum = null;
							    }
							    try {
							    	// The date uses the same df pattern. A parse failure leaves it
							    	// null and stops the edit.
							    	date = df.parse(jsono.getString("date"));
							    } catch (Exception e) {
							    	date = null;
							    }
							    try {
							    	// A missing or unknown currency leaves localCurrency null.
							    	localCurrency = Currency.valueOf(jsono.getString("currency"));
							    } catch (Exception e) {  }
							    // Получить id уникальный идентификатор группы
							    try {
							    	incom_group_id = jsono.getLong("group");
							    } catch (Exception e) { incom_group_id = -1; }
							    // Получить номер версии
							    try {
							    	// The JSON's own version is what the edit stores for this
							    	// record.
							    	version_local = jsono.getLong("version");
							    } catch (Exception e) { version_local = -1; }
							    // Получить уникальный идентификатор на мобильном
							    try {
							    	mobile_id = jsono.getLong("mobile_id");
							    } catch (Exception e) { mobile_id = -1; }
							    // Получить id уникальный идентификатор счета
							    try {
							    	account_external_id = jsono.getLong("account_external_id");
							    } catch (Exception e) { account_external_id = -1; }
							    // Получить id уникальный идентификатор бюджета
							    try {
							    	budget_id = jsono.getLong("budget_id");
							    } catch (Exception e) { budget_id = -1; }
							    // Получить id уникальный идентификатор плана бюджета
							    try {
							    	// unplanned_budget_id overrides budget_id when present.
							    	budget_id = jsono.getLong("unplanned_budget_id");
							    } catch (Exception e) { }
							    // Получение локального счета
							    Cursor c = account.selectExternal(account_external_id);
							    // Заполнить локальный id счета
							    if(c != null) {
							    	// The cursor is read in place, so a non-null result must
							    	// already be on the account row.
							    	account_id = c.getLong(c.getColumnIndex("_id"));
							    	c.close();
							    }
							    // Изменить транзакцию
							    if(sum != null && date != null && localCurrency != null && version_local > 0 && account_id > 0) {
								    // Получение локальной группы
								    if(incom_group_id > 0) {
								    	// The group is accepted only if its dtype, lowercased and
								    	// trimmed, is income. Otherwise it becomes -1.
								    	Cursor gC = group.selectExternal(incom_group_id);
								    	if(gC != null) {
								    		if(gC.getString(gC.getColumnIndex("dtype")) != null && gC.getString(gC.getColumnIndex("dtype")).toLowerCase().trim().equals("income")) {
								    			incom_group_id = gC.getLong(gC.getColumnIndex("_id"));
								    		} else {
								    			incom_group_id = -1;
								    		}
								    		gC.close();
								    	} else {
								    		incom_group_id = -1;
								    	}
								    } else {
								    	incom_group_id = -1;
								    }
								    // Поиск транзакции
								    Cursor c1 = extIncome.selectExternal(external_id);
								    // As in the expense case, the mobile_id match takes priority
								    // over the external-id match.
								    Cursor c2 = extIncome.selectOneField(mobile_id);
								    // Если транзакция найдена
								    if(c1 != null || c2 != null) {
								    	if(c2 != null) { 
								    		// Закрыть курсор
								    		c2.close();
								    		if(c1 != null)
								    			c1.close();
								        } else if(c1 != null) {
								        	// Обновляем запись
								        	mobile_id = c1.getLong(c1.getColumnIndex("_id"));
								        	// Закрыть курсор
								        	c1.close();
								        } else {
								        	mobile_id = -1;
								        }
								    	// Если есть бюджет
								    	if(budget_id > 0) {
								        	Budget b = new Budget(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
								        	// Income budget rows are looked up with the income
								        	// variant of the budget query.
								        	Cursor c4 = b.selectExternalBudgetIncome(budget_id);
								        	// Если не нашли экземпляр с external_id, то присвоить ему -1
								        	if(c4 != null) {
								        		budget = c4.getLong(c4.getColumnIndex("_id"));
								        		c4.close();
								        	} else {
								        		budget = -1;
								        	}
								        }
								        // Если нашли экземпляр, то заполнить поля
								        if(mobile_id > 0) {
								        	// A positive count returned by edit is treated as
								        	// success. It leads to the finished mark, the
								        	// broadcast and APP_EDIT_INCOME.
								        	if(extIncome.edit(mobile_id, name, description, account_id, localCurrency, sum, date, incom_group_id, budget, -1, version_local) > 0) {
								        		// Зафиксировать результат выполнения
								        		synch_db.finished(_id, "transactiontab", external_id);
								        		// Послать сообщение обновления списков
								        		sendUpdate();
								        		// Добавить в экшн
								        		synch_db.addToDispatcherFinished("APP_EDIT_INCOME", "transactiontab", mobile_id, external_id);
								        	} else {
								        		// No row was updated, so the error is logged against
								        		// local id -1.
								        		synch_db.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", -1, external_id);
								        	}
								        } else {
								        	synch_db.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", -1, external_id);
								        }
								    }
					    	    } else {
					    	    	// Required fields failed validation.
					    	    	synch_db.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", _id, external_id);
					    	    }
					    	} catch (Exception e) {
					    		// Parse or database exceptions are logged as an income edit error.
					    		synch_db.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", _id, external_id);
					    	}
						  } else {
							  // No JSON was supplied.
							  synch_db.addToDispatcherFinished("SYNCH_INCOME_ERROR_EDIT", "transactiontab", _id, external_id); 
						  }
						  // The shared connection is closed before the activity finishes.
						  synch_db.close();
						  VersionAlertDialog.this.finish();
					  }
				  }).create().show();
			  } else if(type.equals("EDIT_BUDGET")) {
				  // Budget conflict. The app choice rewrites name and description, with no money
				  // fields.
				  new AlertDialog.Builder(VersionAlertDialog.this)
				  .setTitle(R.string.version_control)
				  .setView(wView)
				  .setPositiveButton(R.string.update_on_site, new OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // On the site choice, this Budget helper writes the intent's version and
						  // the service starts. Unlike the helpers in the other site handlers, it
						  // is not closed here.
						  Budget budget = new Budget(VersionAlertDialog.this);
						  // Обновить версию записи
						  budget.editVersion(_id, version);
						  // Запустить сервис для обновления на сайте
						  startService(new Intent(VersionAlertDialog.this, SyncService.class));
					      // Завершить процедуру
						  VersionAlertDialog.this.finish();
					  }
				  })
				  .setNegativeButton(R.string.update_on_app, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  SynchDb synch_db = new SynchDb(VersionAlertDialog.this);
						  // The budget helper uses synch_db's database.
						  Budget budget = new Budget(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  if(json != null) {
							JSONObject jsono;
							try {
								jsono = new JSONObject(json);
								// This local version shadows the field, so budget.edit receives
								// the JSON's version, or -1 when the key is missing, not the
								// intent's value.
								long version = -1;
								String name = null;
								String description = "";
								// mobile_id is a boxed Long here. It is compared with > 0 and
								// passed on after unboxing.
								Long mobile_id = -1L;
								try {
							    	// name is the one required value. Its absence leads to
							    	// SYNCH_BUDGET_ERROR_EDIT with _id.
							    	name = jsono.getString("name");
							    } catch (Exception e) {
							    	name = null;
							    }
								try {
							    	description = jsono.getString("description");
							    } catch (Exception e) {
							    	description = "";
							    }
								try {
							    	version = jsono.getLong("version");
							    } catch (Exception e) {
							    	version = -1;
							    }
								try {
							    	mobile_id = jsono.getLong("mobile_id");
							    } catch (Exception e) {
							    	mobile_id = -1L;
							    }
								// Only name is validated. A missing version is passed to the edit
								// as -1.
								if(name != null) {
									Cursor c1 = budget.selectExternal(external_id);
								    // A lookup by the JSON's mobile_id takes priority over the
								    // external id, as in the transaction cases.
								    Cursor c2 = budget.selectOneField(mobile_id);
								    // Если бюджет найден
								    if(c1 != null || c2 != null) {
								    	if(c2 != null) { 
								    		// Закрыть курсор
								    		c2.close();
								    		if(c1 != null)
								    			c1.close();
								        } else if(c1 != null) {
								        	// Обновляем запись
								        	mobile_id = c1.getLong(c1.getColumnIndex("_id"));
								        	// Закрыть курсор
								        	c1.close();
								        } else {
								        	mobile_id = -1L;
								        }
								    	// Если нашли экземпляр, то заполнить поля
								        if(mobile_id > 0) {
								        	// A positive result marks the budget item finished,
								        	// broadcasts and logs APP_EDIT_BUDGET with the local
								        	// row.
								        	if(budget.edit(mobile_id, name, description, version) > 0) {
								        		// Зафиксировать результат выполнения
								        		synch_db.finished(_id, "budget", external_id);
								        		// Послать сообщение обновления списков
								        		sendUpdate();
								        		// Добавить в экшн
								        		synch_db.addToDispatcherFinished("APP_EDIT_BUDGET", "budget", mobile_id, external_id);
								        	} else {
								        		// No row was changed, so the error is logged with
								        		// -1L as the local id.
								        		synch_db.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", -1L, external_id);
								        	}
								        } else {
								        	// No local budget row was resolved.
								        	synch_db.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", -1L, external_id);
								        }
								    }
								} else {
									// Logged when the JSON has no name.
									synch_db.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", _id, external_id);
								}
					    	} catch (Exception e) {
					    		// JSON or database exceptions end up here.
					    		synch_db.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", _id, external_id);
					    	}
						  } else {
							  // No JSON was supplied.
							  synch_db.addToDispatcherFinished("SYNCH_BUDGET_ERROR_EDIT", "budget", _id, external_id);
						  }
						  // The connection is closed, then the activity finishes.
						  synch_db.close();
						  // Завершить процедуру
						  VersionAlertDialog.this.finish();
					  }
				  }).create().show();
			  } else if(type.equals("EDIT_BUDGET_COSTS")) {
				  // Expense budget line conflict. It works on the budgetcosts table through the
				  // DetailsCosts methods of Budget.
				  new AlertDialog.Builder(VersionAlertDialog.this)
				  .setTitle(R.string.version_control)
				  .setView(wView)
				  .setPositiveButton(R.string.update_on_site, new OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // The site choice writes the intent's version with
						  // editDetailsCostsVersion before starting the service.
						  Budget budget = new Budget(VersionAlertDialog.this);
						  // Обновить версию записи
						  budget.editDetailsCostsVersion(_id, version);
						  // Запустить сервис для обновления на сайте
					      startService(new Intent(VersionAlertDialog.this, SyncService.class));
					      // Завершить процедуру
						  VersionAlertDialog.this.finish();
					  }
				  })
				  .setNegativeButton(R.string.update_on_app, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  SynchDb synch_db = new SynchDb(VersionAlertDialog.this);
						  // The helper shares synch_db's database.
						  Budget budget = new Budget(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  if(json != null) {
							JSONObject jsono;
							try {
								jsono = new JSONObject(json);
								// This local version shadows the field, so the JSON version is
								// what gets stored.
								long version = -1;
								Currency currency = null;
								String name = null;
								String description = "";
								Long mobile_id = -1L;
								BigDecimal sum = null;
								try {
							    	// Only name is required. Its absence skips the edit without
							    	// logging an action.
							    	name = jsono.getString("name");
							    } catch (Exception e) {
							    	name = null;
							    }
								try {
							    	// description defaults to an empty string.
							    	description = jsono.getString("description");
							    } catch (Exception e) {
							    	description = "";
							    }
								try {
							    	version = jsono.getLong("version");
							    } catch (Exception e) {
							    	version = -1;
							    }
								try {
							    	// mobile_id is -1L when absent, which makes the external-id
							    	// lookup decide the row.
							    	mobile_id = jsono.getLong("mobile_id");
							    } catch (Exception e) {
							    	mobile_id = -1L;
							    }
								try {
							    	// Unlike the transaction cases, a null sum does not block the
							    	// edit. It is passed to editDetailsCosts as null.
							    	sum = new BigDecimal(jsono.getString("sum"));
							    } catch (Exception e) {
							    	sum = null;
							    }
								try {
							    	// currency may also be null when it reaches editDetailsCosts.
							    	currency = Currency.valueOf(jsono.getString("currency"));
							    } catch (Exception e) {
							    	currency = null;
							    }
								// A non-null name is the only condition for trying the update.
								if(name != null) {
									Cursor c1 = budget.selectExternalBudgetCosts(external_id);
								    // Lines are found by mobile_id through
								    // selectOneFieldDetailsCosts, or by external id through
								    // selectExternalBudgetCosts.
								    Cursor c2 = budget.selectOneFieldDetailsCosts(mobile_id);
								    // Если запись бюджета найдена
								    if(c1 != null || c2 != null) {
								    	// The mobile_id match keeps the JSON value. Otherwise the
								    	// external match's _id is used.
								    	if(c2 != null) { 
								    		// Закрыть курсор
								    		c2.close();
								    		if(c1 != null)
								    			c1.close();
								        } else if(c1 != null) {
								        	// Обновляем запись
								        	mobile_id = c1.getLong(c1.getColumnIndex("_id"));
								        	// Закрыть курсор
								        	c1.close();
								        } else {
								        	mobile_id = -1L;
								        }
								    	// Если нашли экземпляр, то заполнить поля
								        if(mobile_id > 0) {
								        	// The edit passes name, description, currency, sum and
								        	// the JSON version. A positive count marks budgetcosts
								        	// finished and logs APP_EDIT_BUDGET_COSTS.
								        	if(budget.editDetailsCosts(mobile_id, name, description, currency, sum, version) > 0) {
								        		// Зафиксировать результат выполнения
								        		synch_db.finished(_id, "budgetcosts", external_id);
								        		// Послать сообщение обновления списков
								        		sendUpdate();
								        		// Добавить в экшн
								        		synch_db.addToDispatcherFinished("APP_EDIT_BUDGET_COSTS", "budgetcosts", mobile_id, external_id);
								        	} else {
								        		// The edit changed no row, so the error is logged
								        		// with -1L.
								        		synch_db.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", -1L, external_id);
								        	}
								        } else {
								        	// No local line was resolved.
								        	synch_db.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", -1L, external_id);
								        }
								    }
								}
					    	} catch (Exception e) {
					    		// Parse or database exceptions are logged with _id and
					    		// external_id.
					    		synch_db.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", _id, external_id);
					    	}
						  } else {
							  // No JSON was supplied.
							  synch_db.addToDispatcherFinished("SYNCH_BUDGET_COSTS_ERROR_EDIT", "budgetcosts", _id, external_id);
						  }
						  // The connection is closed, then the activity finishes.
						  synch_db.close();
						  // Завершить процедуру
						  VersionAlertDialog.this.finish();
					  }
				  }).create().show();
			  } else if(type.equals("EDIT_BUDGET_INCOME")) {
				  // Income budget line conflict. It mirrors the expense line case with the
				  // DetailsIncome methods and the budgetincome table.
				  new AlertDialog.Builder(VersionAlertDialog.this)
				  .setTitle(R.string.version_control)
				  .setView(wView)
				  .setPositiveButton(R.string.update_on_site, new OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // The site choice stamps the version with editDetailsIncomeVersion.
						  Budget budget = new Budget(VersionAlertDialog.this);
						  // Обновить версию записи
						  budget.editDetailsIncomeVersion(_id, version);
						  // Запустить сервис для обновления на сайте
					      startService(new Intent(VersionAlertDialog.this, SyncService.class));
					      // Завершить процедуру
						  VersionAlertDialog.this.finish();
					  }
				  })
				  .setNegativeButton(R.string.update_on_app, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  SynchDb synch_db = new SynchDb(VersionAlertDialog.this);
						  // The helper shares synch_db's database.
						  Budget budget = new Budget(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  if(json != null) {
							JSONObject jsono;
							try {
								jsono = new JSONObject(json);
								// This local version shadows the field. The stored version comes
								// from the JSON, or is -1 if the key is absent.
								long version = -1;
								Currency currency = null;
								String name = null;
								String description = "";
								Long mobile_id = -1L;
								BigDecimal sum = null;
								try {
							    	// name is required for the update.
							    	name = jsono.getString("name");
							    } catch (Exception e) {
							    	name = null;
							    }
								try {
							    	// description defaults to an empty string.
							    	description = jsono.getString("description");
							    } catch (Exception e) {
							    	description = "";
							    }
								try {
							    	// version is read from the JSON for the edit.
							    	version = jsono.getLong("version");
							    } catch (Exception e) {
							    	version = -1;
							    }
								try {
							    	// mobile_id is -1L when absent.
							    	mobile_id = jsono.getLong("mobile_id");
							    } catch (Exception e) {
							    	mobile_id = -1L;
							    }
								try {
							    	// A null sum is passed through to editDetailsIncome.
							    	sum = new BigDecimal(jsono.getString("sum"));
							    } catch (Exception e) {
							    	sum = null;
							    }
								try {
							    	// A null currency is passed through as well.
							    	currency = Currency.valueOf(jsono.getString("currency"));
							    } catch (Exception e) {
							    	currency = null;
							    }
								// Only name gates the update.
								if(name != null) {
									Cursor c1 = budget.selectExternalBudgetIncome(external_id);
								    // Lookups go by mobile_id and by external id in the income
								    // detail rows.
								    Cursor c2 = budget.selectOneFieldDetailsIncome(mobile_id);
								    // Если запись бюджета найдена
								    if(c1 != null || c2 != null) {
								    	// A mobile_id match wins over an external-id match.
								    	if(c2 != null) { 
								    		// Закрыть курсор
								    		c2.close();
								    		if(c1 != null)
								    			c1.close();
								        } else if(c1 != null) {
								        	// Обновляем запись
								        	mobile_id = c1.getLong(c1.getColumnIndex("_id"));
								        	// Закрыть курсор
								        	c1.close();
								        } else {
								        	mobile_id = -1L;
								        }
								    	// Если нашли экземпляр, то заполнить поля
								        if(mobile_id > 0) {
								        	// A positive count marks budgetincome finished,
								        	// broadcasts and logs APP_EDIT_BUDGET_INCOME.
								        	if(budget.editDetailsIncome(mobile_id, name, description, currency, sum, version) > 0) {
								        		// Зафиксировать результат выполнения
								        		synch_db.finished(_id, "budgetincome", external_id);
								        		// Послать сообщение обновления списков
								        		sendUpdate();
								        		// Добавить в экшн
								        		synch_db.addToDispatcherFinished("APP_EDIT_BUDGET_INCOME", "budgetincome", mobile_id, external_id);
								        	} else {
								        		// No row was changed, so the error is logged against
								        		// local id -1L.
								        		synch_db.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", "budgetincome", -1L, external_id);
								        	}
								        } else {
								        	// No local income line was resolved.
								        	synch_db.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", "budgetincome", -1L, external_id);
								        }
								    }
								}
					    	} catch (Exception e) {
					    		// Exceptions are logged as an income budget edit error.
					    		synch_db.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", "budgetincome", _id, external_id);
					    	}
						  } else {
							  // No JSON was supplied.
							  synch_db.addToDispatcherFinished("SYNCH_BUDGET_INCOME_ERROR_EDIT", "budgetincome", _id, external_id);
						  }
						  // The connection is closed before finishing.
						  synch_db.close();
						  // Завершить процедуру
						  VersionAlertDialog.this.finish();
					  }
				  }).create().show();
			  } else if(type.equals("EDIT_TRANSFER")) {
				  // Transfer conflict. It needs both accounts resolved locally before the transfer
				  // row is edited.
				  new AlertDialog.Builder(VersionAlertDialog.this)
				  .setTitle(R.string.version_control)
				  .setView(wView)
				  .setPositiveButton(R.string.update_on_site, new OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // The site choice writes the version with editTransferVersion and closes
						  // the helper before starting the service.
						  Account account = new Account(VersionAlertDialog.this);
						  account.editTransferVersion(_id, version);
						  account.close();
						  // Запустить сервис для обновления на сайте
					      startService(new Intent(VersionAlertDialog.this, SyncService.class));
					      // Завершить процедуру
						  VersionAlertDialog.this.finish();
					  }
				  })
				  .setNegativeButton(R.string.update_on_app, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  SynchDb synch_db = new SynchDb(VersionAlertDialog.this);
						  // One Account helper on synch_db's database does both the account
						  // lookups and the transfer edit.
						  Account account = new Account(VersionAlertDialog.this,synch_db.getSQLiteDatabase());
						  if(json != null) {
							JSONObject jsono;
							try {
								jsono = new JSONObject(json);
								// This local version shadows the field, so the JSON version is
								// validated and stored.
								long version = -1;
								Currency currency = null;
								String name = "";
								String description = "";
								Long mobile_id = -1L;
								BigDecimal sum = null;
								Date date = null;
								long acc_from = -1;
								long acc_to = -1;
								try {
							    	// name and description default to empty strings.
							    	name = jsono.getString("name");
							    } catch (Exception e) {
							    	name = "";
							    }
								try {
							    	description = jsono.getString("description");
							    } catch (Exception e) {
							    	description = "";
							    }
								try {
							    	// version must end up positive, or the transfer is not edited.
							    	version = jsono.getLong("version");
							    } catch (Exception e) {
							    	version = -1;
							    }
								try {
							    	mobile_id = jsono.getLong("mobile_id");
							    } catch (Exception e) {
							    	mobile_id = -1L;
							    }
								try {
							    	// sum, currency and date are all required by the check below.
							    	sum = new BigDecimal(jsono.getString("sum"));
							    } catch (Exception e) {
							    	sum = null;
							    }
								try {
							    	currency = Currency.valueOf(jsono.getString("currency"));
							    } catch (Exception e) {
							    	currency = null;
							    }
								try {
							    	// The date uses the df pattern. A failure leaves it null and
							    	// logs an error.
							    	date = df.parse(jsono.getString("date"));
							    } catch (Exception e) {
							    	date = null;
							    }
								try {
							    	// account_to and account_from default to -1 when absent.
							    	acc_to = jsono.getLong("account_to");
							    } catch (Exception e) {
							    	acc_to = -1;
							    }
								try {
							    	acc_from = jsono.getLong("account_from");
							    } catch (Exception e) {
							    	acc_from = -1;
							    }
								// The account ids are checked through selectOneField and replaced
								// by the found row's _id. A miss sets them to -1, which fails the
								// check.
								Cursor ac1 = account.selectOneField(acc_to);
								if(ac1 != null) {
									acc_to = ac1.getLong(ac1.getColumnIndex("_id"));
									ac1.close();
								} else {
									acc_to = -1;
								}
								// The cursor variable is reused for the source account after the
								// first one has been closed.
								ac1 = account.selectOneField(acc_from);
								if(ac1 != null) {
									acc_from = ac1.getLong(ac1.getColumnIndex("_id"));
									ac1.close();
								} else {
									acc_from = -1;
								}
								// Example: sum 100, a parsed date, a known currency, version 2 and
								// both accounts found lets the edit proceed. A missing
								// account_from alone logs SYNCH_TRANSFER_ERROR_EDIT.
								if(sum != null && date != null && currency != null && version > 0 && acc_from > 0 && acc_to > 0) {
									Cursor c1 = account.selectExternalTransfer(external_id);
								    // The transfer is found by mobile_id or by external id, and
								    // the mobile_id match takes priority.
								    Cursor c2 = account.selectOneTransfer(mobile_id);
								    // Если перевод найден
								    if(c1 != null || c2 != null) {
								    	if(c2 != null) { 
								    		// Закрыть курсор
								    		c2.close();
								    		if(c1 != null)
								    			c1.close();
								        } else if(c1 != null) {
								        	// Обновляем запись
								        	mobile_id = c1.getLong(c1.getColumnIndex("_id"));
								        	// Закрыть курсор
								        	c1.close();
								        } else {
								        	mobile_id = -1L;
								        }
								    	// Если нашли экземпляр, то заполнить поля
								        if(mobile_id > 0) {
								        	// A positive count from editTransfer marks the
								        	// transfer finished, broadcasts and logs
								        	// APP_EDIT_TRANSFER.
								        	if(account.editTransfer(mobile_id, name, description, acc_from, acc_to, currency, sum, date, version) > 0) {
								        		// Зафиксировать результат выполнения
								        		synch_db.finished(_id, "transfer", external_id);
								        		// Послать сообщение обновления списков
								        		sendUpdate();
								        		// Добавить в экшн
								        		synch_db.addToDispatcherFinished("APP_EDIT_TRANSFER", "transfer", mobile_id, external_id);
								        	} else {
								        		// No row was changed, so the error is logged with
								        		// -1L.
								        		synch_db.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", -1L, external_id);
								        	}
								        } else {
								        	// No local transfer row was resolved.
								        	synch_db.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", -1L, external_id);
								        }
								    }
					    	    } else {
					    	    	// Required transfer fields or accounts were missing.
					    	    	synch_db.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", _id, external_id);
					    	    }
					    	} catch (Exception e) {
					    		// Exceptions are logged as a transfer edit error.
					    		synch_db.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", _id, external_id);
					    	}
						  } else {
							  // No JSON was supplied.
							  synch_db.addToDispatcherFinished("SYNCH_TRANSFER_ERROR_EDIT", "transfer", _id, external_id);
						  }
						  // The connection is closed, then the activity finishes.
						  synch_db.close();
						  // Завершить процедуру
						  VersionAlertDialog.this.finish();
					  }
				  }).create().show();
			  } 
		  } else {
			  // Without conflict ids, the type chooses how the message is shown: a login failure
			  // gets a dialog, a network failure a toast.
			  if(type.equals("SYNCH_ACCESS_DENIED_LOGIN_FAILED")) {
				  // The login error shows the message as plain text with one close button that
				  // finishes the activity.
				  new AlertDialog.Builder(VersionAlertDialog.this)
					  .setTitle(R.string.error_title)
					  .setMessage(message)
					  .setPositiveButton(R.string.close, new OnClickListener() {
						  public void onClick(DialogInterface dialog, int which) {
							  // Finishing from the button keeps the dialog on screen until the
							  // user dismisses it.
							  VersionAlertDialog.this.finish();
						  }
					  }).create().show();
			  } else if(type.equals("TYPE_SYNC_INTERNET_ERROR")) {
				  // Показать сообщение
				  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				  // Завершить процедуру
				  VersionAlertDialog.this.finish();
			  }
		  }
      }
}
