/*
 * Draws each placed 2x1 home-screen widget straight into RemoteViews: currency totals for one
 * account or all accounts, the account name or "all", and buttons opening the cost and income
 * entry screens. Per-widget settings come from ZalbezoPrefsFile keys ending in "_2x1_" plus the
 * widget id. updateTheWidget walks every widget of this provider, calls getAllSum for the text,
 * and hands the views to AppWidgetManager. onUpdate calls it only for ids whose account key
 * exists, so unconfigured widgets stay untouched.
 */
package org.zalbezo.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.math.BigDecimal;

import org.zalbezo.android.App;
import org.zalbezo.android.Currency;
import org.zalbezo.android.ZalbezoActivity;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.costs.CostsAddActivity;
import org.zalbezo.android.income.IncomeAddActivity;

/**
 * Implementation of App Widget functionality.
 */
public class Widget2x1 extends AppWidgetProvider {

    private static final String TAG = "Widget2x1";

    /**
     * Set as the actions of the two add-button intents built in updateTheWidget.
     */
    public static String ACTION_WIDGET_ADD_INCOME = "AddIncome";
    public static String ACTION_WIDGET_ADD_COSTS = "AddCosts";

    /**
     * Gets sums of the selected account or of all accounts by currencies
     * @param context - instance of application
     * @param appWidgetId - widget id, created by user
     * @param round_sums - {@code true} round sum or {@code false} do not round the sum
     * @return a string with one sum per currency on each line
     */
    private static String getAllSum(Context context, int appWidgetId, boolean round_sums) {
        SharedPreferences preferences = context.getSharedPreferences("ZalbezoPrefsFile", 0);
        boolean pr_widget_show_sum_all_accounts = preferences.getBoolean("pr_widget_show_sum_all_account_2x1_"+appWidgetId, false);
        // Missing keys give false and -1, which lead to the "not selected" message below.
        long pr_widget_show_sum_id_account = preferences.getLong("pr_widget_show_sum_id_account_2x1_"+appWidgetId, -1);

        // This is equivalent to "all flag off and id not positive". For instance, false with id 0
        // returns the message before any query.
        if(!pr_widget_show_sum_all_accounts && (pr_widget_show_sum_all_accounts || pr_widget_show_sum_id_account<=0))
            return context.getString(R.string.account_is_not_selected);

        Account account = new Account(context);
        StringBuilder name = new StringBuilder();
        Cursor cur = null;

        // With the all flag off, only a positive id reaches here, so this branch sums one account.
        // Otherwise the all-accounts query runs.
        if(!pr_widget_show_sum_all_accounts && pr_widget_show_sum_id_account>0){
            //Выборка для одного счета
            cur = account.selectCurrencySum(pr_widget_show_sum_id_account);
        }else{
            //Выборка для всех счетов
            cur = account.selectCurrencySum();
        }

        //1. CURRENCY
        //2. SUM
        while(cur.moveToNext()){
            // Column "currency" gives the code for Currency.valueOf, and column 1 gives the total.
            // format0 is used when rounding is on, format otherwise.
            String currency = cur.getString(cur.getColumnIndex("currency"));
            double sum = cur.getDouble(1);
            Currency cu = Currency.valueOf(currency);
            if(round_sums) name.append(cu.format0(new BigDecimal(sum)));
            else name.append(cu.format(new BigDecimal(sum)));

            name.append("\n");
        }
        // Removes the final newline. Three currencies give three lines with no trailing break, and
        // no rows give "".
        if(name.length()>0) name.deleteCharAt(name.length()-1);
        cur.close();
        account.close();
        return name.toString();
    }

    /**
     * Обновляем виджеты, микроприложения, которые висят на рабочем столе
     * Лучше это делать не через sendBroadcast, а напрямую вставлять данные в микроприложение
     */
    public static void updateTheWidget(){
        Log.d(TAG, "updateTheWidget instead of sending a new broadcast with action");
        // Uses the application context from App, so callers need no Context of their own.
        Context context = App.getMyAppContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int [] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget2x1.class));
        for (int appWidgetId: appWidgetIds){
            SharedPreferences preferences = context.getSharedPreferences("ZalbezoPrefsFile", 0);
            boolean pr_widget_show_sum_all_accounts = preferences.getBoolean("pr_widget_show_sum_all_account_2x1_"+appWidgetId, false);
            // -5 never appears as a saved value, so it signals that the widget has no stored
            // settings. The loop skips that widget.
            long pr_widget_show_sum_id_account = preferences.getLong("pr_widget_show_sum_id_account_2x1_"+appWidgetId, -5);
            Log.i(TAG, "onReceive; appWidgetId = " + appWidgetId + "; pr_widget_show_sum_id_account: "+pr_widget_show_sum_id_account + "; pr_widget_show_sum_all_account: "+pr_widget_show_sum_all_accounts);
            if(pr_widget_show_sum_id_account==-5) continue;
            // Only "blue" switches to the widget_2x1 layout. Any other stored text keeps
            // widget_2x1_2.
            String style = preferences.getString("pr_widget_style_2x1_"+appWidgetId, "black");
            boolean round_sum = preferences.getBoolean("pr_widget_round_sum_2x1_"+appWidgetId, true);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_2x1_2); //black style
            if(style.equals("blue")){
                views = new RemoteViews(context.getPackageName(), R.layout.widget_2x1); //blue style
            }
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // The account and sums are hidden only if auth is enabled, a nonblank PIN hash sits in
            // ZalbezoPrefsFile, and pr_show_widget_acc is false. Otherwise they are shown.
            boolean showWidget;

            //проверяем, показывать ли название выбранного аккаунта
            //по умолчанию показываем его
            //если пользователь указал PIN-код, то в зависимости от настроек пользователя, показываем/не показываем имя счета
            if (settings.getBoolean(context.getString(R.string.pr_is_auth), false) && !preferences.getString(context.getText(R.string.pr_md5_pin_code).toString(), "").trim().equals("")) {
                showWidget = settings.getBoolean(context.getText(R.string.pr_show_widget_acc).toString(), false);
            } else showWidget = true;

            // Built outside the branch so the add buttons always get a PendingIntent. When hidden,
            // the intents keep no action, flags or account_id.
            Intent intent_costs = new Intent(context, CostsAddActivity.class);
            Intent intent_income = new Intent(context, IncomeAddActivity.class);
            if (showWidget) {
                intent_income.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Matching ignores extras, so the add buttons' PendingIntents take the widget id as
                // their request code: FLAG_UPDATE_CURRENT then never gives one widget's account_id
                // to another.
                intent_income.setAction(ACTION_WIDGET_ADD_INCOME);

                intent_costs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent_costs.setAction(ACTION_WIDGET_ADD_COSTS);

                views.setTextViewText(R.id.sum_accounts, getAllSum(context, appWidgetId, round_sum));
                String name = context.getString(R.string.all);
                // -1L means all accounts to the add screens. It is replaced by the stored id when
                // a single account is chosen.
                intent_costs.putExtra("account_id", -1L);
                intent_income.putExtra("account_id", -1L);

                if(!pr_widget_show_sum_all_accounts && pr_widget_show_sum_id_account>0){
                    intent_costs.putExtra("account_id", pr_widget_show_sum_id_account);
                    intent_income.putExtra("account_id", pr_widget_show_sum_id_account);

                    Account account = new Account(context);
                    Cursor account_data = account.selectOneField(pr_widget_show_sum_id_account);
                    // If selectOneField returns null, the label becomes the "not selected" text.
                    if (account_data != null) {
                    	name = account_data.getString(account_data.getColumnIndex("name"));
                        account_data.close();
                    }
                    else name = context.getString(R.string.account_is_not_selected);
                    account.close();
                }
                views.setTextViewText(R.id.name_account, name);
            } else {
                views.setTextViewText(R.id.name_account, "PIN");
                views.setTextViewText(R.id.sum_accounts, "");
            }
            //обработчики событий
            views.setOnClickPendingIntent(R.id.widget_add_costs, PendingIntent.getActivity(context, appWidgetId, intent_costs, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.widget_add_income, PendingIntent.getActivity(context, appWidgetId, intent_income, PendingIntent.FLAG_UPDATE_CURRENT));
            // The main-screen intent is the same for every widget and uses request code 0, so all
            // widgets share this PendingIntent.
            views.setOnClickPendingIntent(R.id.widget_app, PendingIntent.getActivity(context, 0, new Intent(context, ZalbezoActivity.class), 0));
            views.setOnClickPendingIntent(R.id.widget_app_button, PendingIntent.getActivity(context, 0, new Intent(context, ZalbezoActivity.class), 0));

            // Sends the finished views, replacing what the widget displayed.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // if work with several widgets, then we need to repeat the operation with each
        Log.i(TAG, "onUpdate; appWidgetIds length = " + appWidgetIds.length);
        // Each id with a stored account key triggers updateTheWidget, which redraws every 2x1
        // widget rather than only that id.
        for (int appWidgetId : appWidgetIds) {
            SharedPreferences preferences = context.getSharedPreferences("ZalbezoPrefsFile", 0);
            long pr_widget_show_sum_id_account = preferences.getLong("pr_widget_show_sum_id_account_2x1_"+appWidgetId, -5);
            Log.i(TAG, "onUpdate; appWidgetId = " + appWidgetId + "; pr_widget_show_sum_id_account: "+pr_widget_show_sum_id_account);
            if(pr_widget_show_sum_id_account==-5) continue;
            updateTheWidget();
        }

    }

}
