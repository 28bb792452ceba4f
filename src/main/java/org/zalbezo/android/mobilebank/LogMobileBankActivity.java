/*
 * Shows the mobile-bank operation log as a scrollable list. On creation it applies the app theme,
 * inflates the layout and enables the Up arrow. It then asks MobileBankDB for every logged row and
 * hands that cursor to LogMobileBankCursorAdapter, which fills each row view.
 */
package org.zalbezo.android.mobilebank;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.zalbezo.android.App;
import org.zalbezo.android.R;

public class LogMobileBankActivity extends AppCompatActivity {

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the inflated views
        // would use the default theme.
        setTheme(((App) getApplication()).getThemeApp());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_mobile_bank);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.log_list);

        MobileBankDB mobileBankDB=new MobileBankDB(this);
        Cursor c=mobileBankDB.selectAll();
        // The activity deactivates, requeries and closes this cursor along with its own lifecycle,
        // so it is not closed here.
        startManagingCursor(c);

        // The from and to arrays are empty because LogMobileBankCursorAdapter.bindView fills every
        // field itself.
        LogMobileBankCursorAdapter logMobileBankCursorAdapter=new LogMobileBankCursorAdapter(
                this,
                R.layout.log_mobile_bank_item, c, new String[]{}, new int[]{});
        listView.setAdapter(logMobileBankCursorAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow in the action bar just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
