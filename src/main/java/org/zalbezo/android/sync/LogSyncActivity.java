/*
 * Screen that lists the sync log newest first and opens an editor for the record a tapped row
 * refers to. onResume closes any old SynchDb, opens a new one and rebinds the list, so the rows
 * are reloaded each time the screen returns; onDestroy closes it. A tap reads the type and table
 * id back from the row's own TextViews. The type picks the model class that checks the record
 * still exists, and then either an edit dialog opens or a toast says the item is gone. The model
 * classes are given the SynchDb's SQLiteDatabase.
 */
package org.zalbezo.android.sync;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.zalbezo.android.App;
import org.zalbezo.android.R;
import org.zalbezo.android.account.Account;
import org.zalbezo.android.account.AccountEditFragment;
import org.zalbezo.android.costs.Costs;
import org.zalbezo.android.costs.TransactionEditFragment;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.group.GroupEditFragment;
import org.zalbezo.android.income.Income;

public class LogSyncActivity extends AppCompatActivity {
	private ListView lv;
	/**
	 * Replaced in every onResume; it stays null until the first onResume runs.
	 */
	private SynchDb synchDb;

    /**
     * Binds the whole log to the list. startManagingCursor ties the cursor to the activity
     * lifecycle. The empty from/to arrays leave all binding to LogSynchCursorAdapter.bindView.
     */
    private void showlist(){
        Cursor cursor= synchDb.selectDispatchersynchAllDESC();
        startManagingCursor(cursor);
        LogSynchCursorAdapter myDbHelper = new LogSynchCursorAdapter(LogSyncActivity.this, R.layout.log_synch_item, cursor,new String[]{}, new int[]{});
        lv.setAdapter(myDbHelper);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView for it to apply to this
		// activity's views.
		setTheme((((App)getApplication()).getThemeApp()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_synch);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lv = (ListView) findViewById(R.id.list_log_synch);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row is identified by the text the adapter wrote into these views, not by the
                // cursor. The adapter's view ids and the text it writes must therefore stay in
                // step with this code.
                TextView typesynchTV=(TextView)view.findViewById(R.id.type_log_synch);
                TextView tableIdTV=(TextView)view.findViewById(R.id.table_id_log_synch);
                String typesynch= typesynchTV.getText().toString();
                // -1 remains when the text is empty or not a number. For example, "" fails to
                // parse, so tableId stays -1 and the check below returns; an id of 0 is ignored
                // the same way.
                long tableId=-1;
                try {
                    tableId= Long.parseLong(tableIdTV.getText().toString());
                }catch (Exception e){
                }
                if(typesynch==null||tableId<=0)
                    return;
                // Each branch treats a non-null cursor as "record found" and closes it at once,
                // since only existence matters before the dialog opens.
                if(typesynch.trim().equals("ADD_ACCOUNT")||typesynch.trim().equals("EDIT_ACCOUNT")){
                    Account account=new Account(LogSyncActivity.this, synchDb.getSQLiteDatabase());
                    Cursor cursor=account.selectOneField(tableId);
                    if(cursor!=null) {
                        cursor.close();
                        new AccountEditFragment(tableId).show(getSupportFragmentManager(), "accountEditFragment");
                    }else {
                        Toast.makeText(LogSyncActivity.this,
                                getResources().getText(R.string.item_not_in_the_database),
                                Toast.LENGTH_LONG).show();
                    }
                }else if(typesynch.trim().equals("ADD_COSTS")||typesynch.trim().equals("EDIT_COSTS")){
                    Costs costs=new Costs(LogSyncActivity.this,synchDb.getSQLiteDatabase());
                    Cursor cursor=costs.selectOneField(tableId);
                    if(cursor!=null) {
                        cursor.close();
                        new TransactionEditFragment(tableId, TransactionEditFragment.COSTS_EDIT_FRAGMENT).show(getSupportFragmentManager(), "costsEditFragment");
                    }else {
                        Toast.makeText(LogSyncActivity.this,
                                getResources().getText(R.string.item_not_in_the_database),
                                Toast.LENGTH_LONG).show();
                    }
                }else if(typesynch.trim().equals("ADD_INCOME")||typesynch.trim().equals("EDIT_INCOME")){
                    Income income=new Income(LogSyncActivity.this,synchDb.getSQLiteDatabase());
                    Cursor cursor=income.selectOneField(tableId);
                    if(cursor!=null) {
                        cursor.close();
                        new TransactionEditFragment(tableId, TransactionEditFragment.INCOME_EDIT_FRAGMENT).show(getSupportFragmentManager(), "incomeEditFragment");
                    }else {
                        Toast.makeText(LogSyncActivity.this,
                                getResources().getText(R.string.item_not_in_the_database),
                                Toast.LENGTH_LONG).show();
                    }

                }else if(typesynch.trim().equals("ADD_GROUP_COSTS")||typesynch.trim().equals("EDIT_GROUP_COSTS")
                        ||typesynch.trim().equals("ADD_GROUP_INCOME")||typesynch.trim().equals("EDIT_GROUP_INCOME")){
                    Group group=new Group(LogSyncActivity.this,synchDb.getSQLiteDatabase());
                    Cursor cursor=group.selectOneField(tableId);
                    if(cursor!=null) {
                        // Only the group branch reads a column before closing. dtype "Costs"
                        // passes 1000753L and any other value passes 1000754L.
                        String dtype=cursor.getString(cursor.getColumnIndex("dtype"));
                        cursor.close();
                        new GroupEditFragment(dtype.equals("Costs")?1000753L:1000754L, tableId).show(getSupportFragmentManager(), "groupEditFragment");
                    }else {
                        Toast.makeText(LogSyncActivity.this,
                                getResources().getText(R.string.item_not_in_the_database),
                                Toast.LENGTH_LONG).show();
                    }
                }else if(typesynch.trim().equals("ADD_TRANSFER")||typesynch.trim().equals("EDIT_TRANSFER")){
                    Account account=new Account(LogSyncActivity.this, synchDb.getSQLiteDatabase());
                    // Transfers are looked up through Account.selectOneTransfer, and their edit
                    // dialog uses the transfer mode of TransactionEditFragment.
                    Cursor cursor=account.selectOneTransfer(tableId);
                    if(cursor!=null) {
                        cursor.close();
                        new TransactionEditFragment(tableId,TransactionEditFragment.TRANSFER_EDIT_FRAGMENT).show(getSupportFragmentManager(), "transferEditFragment");
                    }else {
                        Toast.makeText(LogSyncActivity.this,
                                getResources().getText(R.string.item_not_in_the_database),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from close is swallowed, including the case where onResume never ran and
		// synchDb is still null.
		try {
            synchDb.close();
        }catch (Exception e){}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow, enabled in onCreate, simply finishes this activity.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
        // Closes the previous SynchDb before opening a fresh one, so the old connection is not
        // left open when the screen returns.
        if(synchDb!=null)
            try {
                synchDb.close();
            }catch (Exception e){}
		synchDb=new SynchDb(this);
        // showlist needs the new synchDb, so it has to run after the line above.
        showlist();
		super.onResume();
	}
}
