/*
 * A settings screen built from an XML preference layout. Checkboxes switch their dependent
 * settings on and off, the backup options schedule or cancel periodic BackupTask work through
 * WorkManager, and the default-account list is filled from a database cursor. Default account and
 * currency changes queue a sync record and may start SyncService4, a language choice updates the
 * locale, and a PIN is set through two dialogs. onCreate wires every listener, and both backup
 * controls lead into the static changeBackupPeriodic, which compares against the static
 * strCurrentPeriod that onCreate seeds. The PIN flow builds the entry dialog and then the
 * confirmation dialog, which share pinCode1 and startPinCod.
 */
package org.zalbezo.android.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.zalbezo.android.App;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.sync.SyncService4;
import org.zalbezo.android.sync.SynchDb;
import org.zalbezo.android.task.BackupTask;
import org.zalbezo.android.utils.MD5;
import org.zalbezo.android.widget.Widget1x2;
import org.zalbezo.android.widget.Widget2x1;

public class PreferencesActivity extends PreferenceActivity {

    /**
     * Name of the separate SharedPreferences file that receives the PIN value; the screen's own
     * preferences are not stored through this name.
     */
    public static final String PREFS_NAME = "ZalbezoPrefsFile";
    private static final String TAG = "PreferencesActivity";
    /**
     * Static, so it is shared by every instance and outlives the activity while the process lives.
     * It starts as "", which changeBackupPeriodic treats as "no known period", so the first call
     * never counts as a change.
     */
    private static String strCurrentPeriod = "";
    public static final String dbAccessToken = "YOUR_DROPBOX_ACCESS_TOKEN";

    /**
     * Dialog ids passed to showDialog and matched by the switch in onCreateDialog: 501 builds the
     * first-entry dialog and 502 builds the confirmation dialog.
     */
    final int ENTER_PIN_CODE_1 = 501; // используется для идентификации
    final int ENTER_PIN_CODE_2 = 502; // используется для идентификации
    /**
     * pinCode1 holds the first entry until the confirmation dialog compares pinCode2 against it.
     */
    private String pinCode1, pinCode2;

    private PreferenceScreen pr_pin_code;
    private CheckBoxPreference pr_auth_is, pr_show_widget_acc;

    private static final int REQUEST_LINK_TO_DBX = 0;

    /**
     * True only while a PIN dialog was opened by ticking the authorization checkbox; a cancel in
     * that state unticks authorization again.
     */
    private boolean startPinCod = false;

    /**
     * Decides whether to reschedule from two facts: whether the unique work "backup_task" is
     * running or enqueued, and whether period differs from the remembered one. It then cancels all
     * work and enqueues a new periodic request for "day" (1 day), "week" (7 days), "month" (28
     * days) or "15min" (15 minutes), matched case-insensitively. For "cancel" or any other string
     * nothing new is enqueued, but the string is still remembered.
     */
    public static void changeBackupPeriodic(final Context applicationContext, String period) {
        Log.i(TAG, "currentPeriod of Backup = " + strCurrentPeriod);
        WorkManager workManager = WorkManager.getInstance(applicationContext);
        // getWorkInfosForUniqueWork returns a future, and get() below makes the caller wait for
        // the result.
        ListenableFuture<List<WorkInfo>> workInfosByTag = workManager.getWorkInfosForUniqueWork("backup_task");
        boolean running = false;
        try {
            List<WorkInfo> workInfos = workInfosByTag.get();
            // running is overwritten on every pass, so it ends up reflecting only the last
            // WorkInfo in the list. An empty list leaves it false.
            for (WorkInfo workInfo : workInfos) {
                WorkInfo.State state = workInfo.getState();
                running = state == WorkInfo.State.RUNNING | state == WorkInfo.State.ENQUEUED;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
            running = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            running = false;
        }

        // This is a change only when a non-null, non-empty period is remembered and differs from
        // the new one. For example, remembered "week" and new "day" gives true, while remembered
        // "" and new "day" gives false.
        boolean isPeriodChanged = strCurrentPeriod != null && strCurrentPeriod.compareTo("") != 0 && strCurrentPeriod.compareTo(period) != 0;
        Log.d(TAG, "oldPeriod = " + strCurrentPeriod + "; new period = " + period);
        Log.d(TAG, "running = " + running + "; isPeriodChanged = " + isPeriodChanged);

        // Example: running work with remembered "day" and new "day" goes to the else branch. If
        // nothing is running, the work is rebuilt even when the period is unchanged.
        if (!running || (running && isPeriodChanged)) {
            // This cancels every WorkManager job of the app, not only the backup job, before the
            // new request is enqueued.
            workManager.cancelAllWork();
            Log.d(TAG, "cancel all works");
            if (period.equalsIgnoreCase("day")) {

                PeriodicWorkRequest backupWorkRequest = new PeriodicWorkRequest.Builder(BackupTask.class, 1, TimeUnit.DAYS)
                        .setConstraints(Constraints.NONE)
                        .build();
                // Because the earlier work was just cancelled, it is no longer pending, so the
                // KEEP policy does not stop this new request from being enqueued.
                workManager.enqueueUniquePeriodicWork("backup_task", ExistingPeriodicWorkPolicy.KEEP, backupWorkRequest);
                Log.d(TAG, "changeBackupPeriodic; period = " + period);

            } else if (period.equalsIgnoreCase("week")) {

                PeriodicWorkRequest backupWorkRequest = new PeriodicWorkRequest.Builder(BackupTask.class,
                        7, TimeUnit.DAYS)
                        .setConstraints(Constraints.NONE)
                        .build();
                workManager.enqueueUniquePeriodicWork("backup_task", ExistingPeriodicWorkPolicy.KEEP, backupWorkRequest);
                Log.d(TAG, "changeBackupPeriodic; period = " + period);

            } else if (period.equalsIgnoreCase("month")) {

                PeriodicWorkRequest backupWorkRequest = new PeriodicWorkRequest.Builder(BackupTask.class,
                        28, TimeUnit.DAYS)
                        .setConstraints(Constraints.NONE)
                        .build();
                workManager.enqueueUniquePeriodicWork("backup_task", ExistingPeriodicWorkPolicy.KEEP, backupWorkRequest);

                Log.d(TAG, "changeBackupPeriodic; period = " + period);

            } else if (period.equalsIgnoreCase("15min")) {

                PeriodicWorkRequest backupWorkRequest = new PeriodicWorkRequest.Builder(BackupTask.class,
                        15, TimeUnit.MINUTES)
                        .setConstraints(Constraints.NONE)
                        .build();
                workManager.enqueueUniquePeriodicWork("backup_task", ExistingPeriodicWorkPolicy.KEEP, backupWorkRequest);

                Log.d(TAG, "changeBackupPeriodic; period = " + period);

            } else if (period.equalsIgnoreCase("cancel")) {

                workManager.cancelAllWork();
                Log.d(TAG, "cancel of work is selected");

            }
            // remember the period now in effect so that later changes are compared against it
            strCurrentPeriod = period;
        } else {
            Log.d(TAG, "changeBackupPeriodic; period = " + period + " is already running");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 identifies the Dropbox link result. Only the outcome is logged; other
        // codes go to the superclass.
        if (requestCode == REQUEST_LINK_TO_DBX) {
            if (resultCode == RESULT_OK) {
                Log.e("-=ZALBEZO=-", "Link to Dropbox complited.");
            } else {
                Log.e("-=ZALBEZO=-", "Link to Dropbox failed or was cancelled.");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme is applied before super.onCreate so that it is in place before any views are
    	// built. It comes from the App instance.
    	setTheme(((App)getApplication()).getThemeApp());
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preferences);

        final CheckBoxPreference pr_sync_is = (CheckBoxPreference) findPreference(getText(R.string.pr_is_sync));
        final EditTextPreference pr_sync_login = (EditTextPreference) findPreference(getText(R.string.pr_sync_login));
        final EditTextPreference pr_sync_password = (EditTextPreference) findPreference(getText(R.string.pr_sync_password));
        final CheckBoxPreference pr_sync_wifi = (CheckBoxPreference) findPreference(getText(R.string.pr_sync_wifi));
        final Preference pr_sync_button_full_synch = (Preference) findPreference(getText(R.string.pr_sync_button_full_synch));
        final ListPreference pr_account_default = (ListPreference) findPreference(getText(R.string.pr_account_default));
        final ListPreference pr_currencies_default = (ListPreference) findPreference(getText(R.string.pr_currencies_default));
        pr_auth_is = (CheckBoxPreference) findPreference(getText(R.string.pr_is_auth));
        pr_pin_code = (PreferenceScreen) findPreference(getText(R.string.pr_pin_code));
        pr_show_widget_acc = (CheckBoxPreference) findPreference(getText(R.string.pr_show_widget_acc));
        final ListPreference pr_language = (ListPreference) findPreference(getText(R.string.pr_language));
        final CheckBoxPreference pr_show_budget = (CheckBoxPreference) findPreference("show_budget");
        final ListPreference pr_theme_app = (ListPreference) findPreference("theme_app");

        final CheckBoxPreference pr_backup_database_auto = (CheckBoxPreference) findPreference("pr_backup_database_auto");
        final CheckBoxPreference pr_backup_database_in_dropbox = (CheckBoxPreference) findPreference("pr_backup_database_in_dropbox");
        final ListPreference pr_backup_database_period_list = (ListPreference) findPreference("pr_backup_database_period_list");
        final EditTextPreference pr_backup_database_count_copies = (EditTextPreference) findPreference("pr_backup_database_count_copies");
        // Seeds the static period from the saved list value, so that a later change on this screen
        // is compared with what is already stored.
        strCurrentPeriod = pr_backup_database_period_list.getValue();
        Log.i(TAG, "onCreate currentPeriod of Backup = " + strCurrentPeriod);

        // The initial enabled states must be set here because the click listeners below only react
        // to later toggles.
        if (pr_sync_is.isChecked()) {
            pr_sync_login.setEnabled(true);
            pr_sync_password.setEnabled(true);
            pr_sync_wifi.setEnabled(true);
            pr_sync_button_full_synch.setEnabled(true);
        } else {
            pr_sync_login.setEnabled(false);
            pr_sync_password.setEnabled(false);
            pr_sync_wifi.setEnabled(false);
            pr_sync_button_full_synch.setEnabled(false);
        }

        // Starts SyncService4 with the "synchsitefull" extra set to true, then closes this screen.
        pr_sync_button_full_synch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intentS1 = new Intent(getApplicationContext(), SyncService4.class);
                intentS1.putExtra("synchsitefull", true);
                startService(intentS1);
                finish();
                return true;
            }
        });

        if (pr_backup_database_auto.isChecked()) {
            pr_backup_database_period_list.setEnabled(true);
            pr_backup_database_count_copies.setEnabled(true);
        } else {
            pr_backup_database_period_list.setEnabled(false);
            pr_backup_database_count_copies.setEnabled(false);
        }

        pr_backup_database_auto.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // For a CheckBoxPreference the framework toggles the value before this listener
                // runs, so isChecked() already gives the new state. Unticking schedules "cancel",
                // which cancels all work.
                if (pr_backup_database_auto.isChecked()) {
                    pr_backup_database_period_list.setEnabled(true);
                    pr_backup_database_count_copies.setEnabled(true);
                    String period = pr_backup_database_period_list.getValue();
                    changeBackupPeriodic(PreferencesActivity.this, period);
                } else {
                    pr_backup_database_period_list.setEnabled(false);
                    pr_backup_database_count_copies.setEnabled(false);
                    changeBackupPeriodic(PreferencesActivity.this, "cancel");
                }
                return true;
            }
        });

        pr_backup_database_period_list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the entry value selected in the list. Returning true lets the list
                // save it.
                String currentPeriod = (String) newValue;
                Log.d(TAG, "pr_backup_database_period_list = " + currentPeriod);
                changeBackupPeriodic(PreferencesActivity.this, currentPeriod);
                return true;
            }
        });

        //Если авторизация включена
        if (pr_auth_is.isChecked()) {
            pr_pin_code.setEnabled(true);
            pr_show_widget_acc.setEnabled(true);
        } else {
            pr_pin_code.setEnabled(false);
            pr_show_widget_acc.setEnabled(false);
        }

        pr_sync_is.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (pr_sync_is.isChecked()) {
                    pr_sync_login.setEnabled(true);
                    pr_sync_password.setEnabled(true);
                    pr_sync_wifi.setEnabled(true);
                    pr_sync_button_full_synch.setEnabled(true);
                } else {
                    pr_sync_login.setEnabled(false);
                    pr_sync_password.setEnabled(false);
                    pr_sync_wifi.setEnabled(false);
                    pr_sync_button_full_synch.setEnabled(false);
                }
                return true;
            }
        });

        //Событие клика по кнопке установки Пин-кода
        pr_pin_code.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDialog(ENTER_PIN_CODE_1);
                // Returning false leaves the click unhandled, so the PreferenceScreen's own click
                // handling still runs after the dialog is requested.
                return false;
            }
        });
        //Событие по клику на авторизацию
        pr_auth_is.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (pr_auth_is.isChecked()) {
                    pr_pin_code.setEnabled(true);
                    pr_show_widget_acc.setEnabled(true);
                    // This marks the dialog as started by enabling authorization, so cancelling it
                    // unticks the checkbox again (see the cancel handler in onCreateDialog).
                    startPinCod = true;
                    showDialog(ENTER_PIN_CODE_1);
                } else {
                    startPinCod = false;
                    pr_pin_code.setEnabled(false);
                    pr_show_widget_acc.setEnabled(false);
                }
                // The widgets are refreshed in both branches so that they follow the new
                // authorization state.
                Widget1x2.updateTheWidget();
                Widget2x1.updateTheWidget();
                return true;
            }
        });
        //Событие на клик показать сумму
        pr_show_widget_acc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                pr_show_widget_acc.setChecked((Boolean) newValue); // the widgets read the saved value
                Widget1x2.updateTheWidget();
                Widget2x1.updateTheWidget();
                return true;
            }
        });
        // Установить список счетов
        Account acc = new Account(this);
        // Column 0 of each row becomes the saved entry value and column 1 the shown label, in
        // cursor order. With no rows, both arrays are empty.
        Cursor cursor = acc.selectAll();
        CharSequence[] ca = new CharSequence[cursor.getCount()];
        CharSequence[] cav = new CharSequence[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            ca[i] = cursor.getString(1);
            cav[i] = cursor.getString(0);
            i++;
        }
        // The cursor is released from activity management before it is closed, so the activity
        // does not try to manage a closed cursor.
        stopManagingCursor(cursor);
        cursor.close();
        acc.close();
        pr_account_default.setEntryValues(cav);
        pr_account_default.setEntries(ca);

        pr_account_default.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SynchDb sn = new SynchDb(PreferencesActivity.this);
                // The sync service is started only when the record was added with a positive
                // result and synchronization is ticked. The new default is saved either way.
                long ii = sn.addToDispatcherPublic("EDIT_DEFAULT_ACCOUNT", "", -1, null);
                if (ii > 0 && pr_sync_is.isChecked()) {
                    Intent intentS1 = new Intent(PreferencesActivity.this, SyncService4.class);
                    startService(intentS1);
                }
                return true;
            }
        });

        pr_currencies_default.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SynchDb sn = new SynchDb(PreferencesActivity.this);
                long ii = sn.addToDispatcherPublic("EDIT_DEFAULT_CURRENCY", "", -1, null);
                if (ii > 0 && pr_sync_is.isChecked()) {
                    Intent intentS1 = new Intent(PreferencesActivity.this,
                            SyncService4.class);
                    startService(intentS1);
                }
                return true;
            }
        });
        
        pr_language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
		        Locale locale = null;
		        // Display names map to language codes ru, en, es, zh and it. Any other value
		        // leaves locale null, so the value is saved but the configuration is left
		        // unchanged.
		        if(newValue.equals("Русский")){
		        	locale = new Locale("ru");
		        }else{
		        	if(newValue.equals("English")){
			        	locale = new Locale("en");
			        }else{
			        	if(newValue.equals("Español")){
				        	locale = new Locale("es");
				        }else{
				        	if(newValue.equals("中文")){
					        	locale = new Locale("zh");
					        }else{
					        	if(newValue.equals("Italiano")){
						        	locale = new Locale("it");
						        }else{
						        	locale = null;
						        }
					        }
				        }
			        }
		        }
		        if(locale!=null){
	        		Locale.setDefault(locale);
		            getResources();
		            Configuration conf = new Configuration();
		            conf.locale = locale;
		            // This updates the base context's resources in place without recreating the
		            // activity, and the toast then tells the user about the language change.
		            getBaseContext().getResources().updateConfiguration(conf,
		                            getBaseContext().getResources().getDisplayMetrics());
		            Toast.makeText(PreferencesActivity.this, R.string.change_language_message, Toast.LENGTH_LONG).show()
		            ;
		        }
				return true;
			}
		});
        
        pr_show_budget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// These options only show the preferences-changed message; the new value is saved
				// by the preference itself.
				Toast.makeText(PreferencesActivity.this, R.string.change_preferences_message, Toast.LENGTH_LONG).show();
				return true;
			}
		});
        
        pr_theme_app.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Toast.makeText(PreferencesActivity.this, R.string.change_preferences_message, Toast.LENGTH_LONG).show();
				return true;
			}
		});

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id gets a fresh Dialog from the pin_code layout. This method also calls show() on
        // the dialog itself before returning it.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.pin_code);
        Button pin_code_save_button = (Button) dialog.findViewById(R.id.pin_code_save_button);
        Button pin_code_cancel_button = (Button) dialog.findViewById(R.id.pin_code_cancel_button);
        final EditText text_pin_code = (EditText) dialog.findViewById(R.id.text_pin_code);
        pin_code_cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Cancel is shared by both dialogs. If the flow started from the authorization
                // checkbox, it unticks authorization and disables its dependent settings so that
                // the checkbox is not left on without a PIN.
                if (startPinCod) {
                    pr_auth_is.setChecked(false);
                    pr_pin_code.setEnabled(false);
                    pr_show_widget_acc.setEnabled(false);
                    startPinCod = false;
                }
                dialog.dismiss();
            }
        });
        switch (id) {
            case ENTER_PIN_CODE_1:
                pin_code_save_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        // Input that is empty or only whitespace is rejected with the "required"
                        // toast. Otherwise the text is kept as typed, including any surrounding
                        // spaces.
                        if (!text_pin_code.getText().toString().trim().equals("")) {
                            pinCode1 = text_pin_code.getText().toString();
                            showDialog(ENTER_PIN_CODE_2);
                            dialog.dismiss();
                            // removeDialog drops the cached instance, so the next showDialog call
                            // for this id runs onCreateDialog again with an empty field.
                            removeDialog(ENTER_PIN_CODE_1);
                        } else {
                            Toast.makeText(PreferencesActivity.this, getResources().getText(R.string.required), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.setTitle(R.string.pin_code_summary);
                dialog.show();
                break;
            case ENTER_PIN_CODE_2:
                pin_code_save_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        if (!text_pin_code.getText().toString().trim().equals("")) {
                            pinCode2 = text_pin_code.getText().toString();
                            // On a mismatch only a toast is shown, and the confirmation dialog
                            // stays open for another try. pinCode1 is kept, so only the second
                            // entry needs to be retyped.
                            if (pinCode2.equals(pinCode1)) {
                                dialog.dismiss();
                                removeDialog(ENTER_PIN_CODE_2);
                                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                // The value stored under the pr_md5_pin_code key comes from
                                // MD5.crypt applied to the confirmed PIN. commit() writes it
                                // synchronously before the success toast is shown and the widgets
                                // are refreshed.
                                editor.putString(getText(R.string.pr_md5_pin_code).toString(),
                                        MD5.crypt(pinCode2));
                                editor.commit();
                                Toast.makeText(PreferencesActivity.this, getResources().getText(R.string.pin_code_successfully), Toast.LENGTH_SHORT).show();
                                // Clearing the flag means a later cancel no longer unticks
                                // authorization once a PIN has been saved.
                                startPinCod = false;
                                Widget1x2.updateTheWidget();
                                Widget2x1.updateTheWidget();
                            } else {
                                Toast.makeText(PreferencesActivity.this, getResources().getText(R.string.pin_code_no_confirm), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(PreferencesActivity.this, getResources().getText(R.string.required), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.setTitle(R.string.pin_code_summary_confirm);
                dialog.show();
                break;
        }
        return dialog;
    }
}
