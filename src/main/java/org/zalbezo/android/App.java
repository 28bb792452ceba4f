package org.zalbezo.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.WorkManager;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.zalbezo.android.sqlite.DataSQLHelper;

/**
 * Application object: holds the app context for code that has none at hand, the shared
 * database and the state shared between screens (filters, last chosen date, sync counters).
 */
public class App extends Application {

    private static final String TAG = "App";

    private static Context myAppContext;

    // Filter of the main screen and the separate one of the pie chart; created on first use.
    private FilterTransactions filter = null;
    private FilterTransactions filterGraphic = null;
    // Date last chosen in a transaction dialog; the next dialog starts on it. Until the user
    // chooses one, each dialog starts on the current date and time.
    private Date selectDate = null;
    private volatile boolean runSync = false;
    private int countError = 0;
    private int countErrorConnectToZalbezo = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        myAppContext = getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The sync sends this id with every request; it is made once and then kept.
        String deviceId = prefs.getString(getString(R.string.pr_device_id), "");
        if (deviceId == null || deviceId.trim().equals("")) {
            prefs.edit().putString(getString(R.string.pr_device_id), UUID.randomUUID().toString()).commit();
        }

        // PreferencesActivity changes the language only for itself and asks for a restart, so
        // the chosen language is applied here at every start.
        Locale locale = getLocale(prefs.getString(getString(R.string.pr_language), null));
        if (locale != null) {
            Locale.setDefault(locale);
            Configuration conf = new Configuration(getResources().getConfiguration());
            conf.locale = locale;
            getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        }

        // The libraries' manifests are not merged, so nothing else initialises WorkManager.
        try {
            WorkManager.initialize(this, new androidx.work.Configuration.Builder().build());
        } catch (IllegalStateException e) {
            Log.w(TAG, "WorkManager is already initialized", e);
        }
    }

    /**
     * Same names as the language list of PreferencesActivity; null for an unknown or unset one.
     */
    private static Locale getLocale(String language) {
        if (language == null) {
            return null;
        } else if (language.equals("Русский")) {
            return new Locale("ru");
        } else if (language.equals("English")) {
            return new Locale("en");
        } else if (language.equals("Español")) {
            return new Locale("es");
        } else if (language.equals("中文")) {
            return new Locale("zh");
        } else if (language.equals("Italiano")) {
            return new Locale("it");
        }
        return null;
    }

    public static Context getMyAppContext() {
        return myAppContext;
    }

    /**
     * The shared writable database. The handle stays open for the life of the process.
     */
    public SQLiteDatabase getDb() {
        return DataSQLHelper.getInstance(this).getWritableDatabase();
    }

    /**
     * Theme from the preference "theme_app": "Light" (the default) or the dark one.
     */
    public int getThemeApp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = prefs.getString("theme_app", "Light");
        return "Light".equals(theme) ? R.style.Theme_Zalbezo_Sherlock_Light : R.style.Theme_Zalbezo_Sherlock;
    }

    public FilterTransactions getFilter() {
        return filter;
    }

    public void setFilter(FilterTransactions filter) {
        this.filter = filter;
    }

    public FilterTransactions getFilterGraphic() {
        return filterGraphic;
    }

    public void setFilterGraphic(FilterTransactions filterGraphic) {
        this.filterGraphic = filterGraphic;
    }

    public Date getSelectDate() {
        return selectDate == null ? new Date() : selectDate;
    }

    public void setSelectDate(Date selectDate) {
        this.selectDate = selectDate;
    }

    public boolean isRunSync() {
        return runSync;
    }

    public void setRunSync(boolean runSync) {
        this.runSync = runSync;
    }

    public int getCountError() {
        return countError;
    }

    public void setCountError(int countError) {
        this.countError = countError;
    }

    public int getCountErrorConnectToZalbezo() {
        return countErrorConnectToZalbezo;
    }

    public void setCountErrorConnectToZalbezo(int countErrorConnectToZalbezo) {
        this.countErrorConnectToZalbezo = countErrorConnectToZalbezo;
    }
}
