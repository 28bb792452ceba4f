/*
 * Setup screen for a 1x2 widget. The user picks one account from a spinner or ticks all accounts,
 * chooses rounding and a black or blue style. Save checks the choice, writes it to
 * ZalbezoPrefsFile under "_1x2_" keys for the widget id, and then calls Widget1x2.updateTheWidget.
 * The result starts cancelled and becomes RESULT_OK with the widget id only after a valid save.
 * The account cursor opened in onCreate feeds the spinner and is closed with the Account in
 * onDestroy.
 */
package org.zalbezo.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;

public class Widget1x2Config extends Activity implements View.OnClickListener {

    /**
     * Read from the launching intent's extras only when Save is pressed. The value becomes part of
     * every preference key written.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Account account;
    private Spinner list_accounts;
    private RadioButton radioButtonBlack, radioButtonBlue;
    private Cursor cursor;
    /**
     * Starts as "black", the same default the widget uses when no style key is stored.
     */
    private String style="black";
    private CheckBox all_accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cancelled result is set first, so leaving without Save makes the host drop the new
        // widget.
        super.onCreate(savedInstanceState);

        //по умолчанию должна возвращаться отмена
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_add_costs_config);

        account = new Account(this);

        list_accounts = (Spinner)findViewById(R.id.list_accounts);

        radioButtonBlack = (RadioButton)findViewById(R.id.radioButtonBlack);
        radioButtonBlue = (RadioButton)findViewById(R.id.radioButtonBlue);

        LinearLayout lo_styleBlack1x2 = (LinearLayout)findViewById(R.id.styleBlack1x2);
        LinearLayout lo_styleBlack2x1 = (LinearLayout)findViewById(R.id.styleBlack2x1);

        LinearLayout lo_styleBlue1x2 = (LinearLayout)findViewById(R.id.styleBlue1x2);
        LinearLayout lo_styleBlue2x1 = (LinearLayout)findViewById(R.id.styleBlue2x1);

        // The layout holds previews for both widget sizes. Only the 1x2 ones are shown here.
        lo_styleBlack1x2.setVisibility(View.VISIBLE);
        lo_styleBlack2x1.setVisibility(View.GONE);
        lo_styleBlue1x2.setVisibility(View.VISIBLE);
        lo_styleBlue2x1.setVisibility(View.GONE);

        // SimpleCursorAdapter uses the cursor's _id column as item ids, so getSelectedItemId later
        // yields the account row id that gets saved. startManagingCursor ties the cursor to the
        // activity lifecycle.
        cursor = account.selectAll();
        startManagingCursor(cursor);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item_spiner, cursor, new String[]{"name"}, new int[]{R.id.item});
        list_accounts.setAdapter(adapter);

        all_accounts = (CheckBox)findViewById(R.id.all_accounts);
        all_accounts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While all accounts is ticked, the spinner is disabled and its selection is
                // ignored on save.
                if(all_accounts.isChecked())    list_accounts.setEnabled(false);
                else list_accounts.setEnabled(true);
            }
        });

        radioButtonBlack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The radio buttons are not grouped. Each listener unchecks the other and records
                // style, so style holds whichever button was checked last.
                if(isChecked){
                    radioButtonBlue.setChecked(false);
                    style="black";
                }
            }
        });

        radioButtonBlue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if(isChecked){
                    radioButtonBlack.setChecked(false);
                    style="blue";
                }
            }
        });

        Button saveButton = (Button) findViewById(R.id.save_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        try{
            // Each close sits in its own try, so a failure on the cursor does not stop the Account
            // from closing or super.onDestroy from running.
            cursor.close();
        }catch (Exception e) {
        }
        try{
            account.close();
        }catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.save_button:
            //определяем id аккаунта для которого нужно разместить виджет
            CheckBox pr_all_account = (CheckBox)findViewById(R.id.all_accounts);
            CheckBox round_sum = (CheckBox)findViewById(R.id.round_sum);
            // A positive row id is required only when all accounts is unticked. An empty spinner
            // yields a non-positive id, which shows a toast and keeps the screen open.
            if(!pr_all_account.isChecked()){
                if(list_accounts.getSelectedItemId()<=0){
                    Toast.makeText(this, getResources().getText(R.string.account_required), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            //кладем в память для использования
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            //получаем доступ к хранилищу настроек приложения
            SharedPreferences preferences = getSharedPreferences("ZalbezoPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("pr_widget_show_sum_all_account_1x2_"+mAppWidgetId, pr_all_account.isChecked());
            // -1 is written for all accounts rather than leaving the key absent. Widget1x2 treats
            // a missing id key (default -5) as unconfigured and skips that widget.
            if(pr_all_account.isChecked()) editor.putLong("pr_widget_show_sum_id_account_1x2_"+mAppWidgetId, -1);
            else editor.putLong("pr_widget_show_sum_id_account_1x2_"+mAppWidgetId, list_accounts.getSelectedItemId());
            if(round_sum.isChecked())editor.putBoolean("pr_widget_round_sum_1x2_"+mAppWidgetId, true);
            else editor.putBoolean("pr_widget_round_sum_1x2_"+mAppWidgetId, false);
            editor.putString("pr_widget_style_1x2_"+mAppWidgetId, style);
            // commit writes synchronously, so updateTheWidget on the next line reads the new
            // values.
            editor.commit();

            Widget1x2.updateTheWidget();

            //результат настройки виджета - положительная
            Intent resultValue = new Intent();
            // Returning the widget id with RESULT_OK tells the host to keep the widget.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
            break;
        case R.id.cancel_button:
            //ничего не делаем, просто закрываем эту форму
            finish();
            break;
        }
    }
}
