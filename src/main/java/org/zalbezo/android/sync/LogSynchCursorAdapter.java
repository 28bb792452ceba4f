/*
 * Cursor adapter that fills each sync log row by hand from named columns. It sets the date, type,
 * table name and table id as text, shows the external id with a prefix, colours rows whose type
 * contains ERROR, and picks an icon from the finished flag. LogSyncActivity reads the type and
 * table id views back when a row is tapped.
 */
package org.zalbezo.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.zalbezo.android.R;

public class LogSynchCursorAdapter extends SimpleCursorAdapter implements Filterable {

	public LogSynchCursorAdapter(Context context, int layout, Cursor c, String[] from,int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// setBackgroundColor below replaces this background, so the resource is never visible.
		view.setBackgroundResource(R.color.abs__background_holo_light);
		
		String date=cursor.getString(cursor.getColumnIndex( "date"));
		String typesynch=cursor.getString(cursor.getColumnIndex( "typesynch"));
		String count_error=cursor.getString(cursor.getColumnIndex( "count_error"));
		String nametable=cursor.getString(cursor.getColumnIndex( "nametable"));
		String table_id=cursor.getString(cursor.getColumnIndex( "table_id"));
        String external_id=cursor.getString(cursor.getColumnIndex( "external_id"));
		// Any text other than "0", such as "1", counts as finished.
		Boolean finished=cursor.getString(cursor.getColumnIndex( "finished")).equals("0")?false:true;

		TextView date_log_synch=(TextView)view.findViewById(R.id.date_log_synch);
		TextView typesynch_log_synch=(TextView)view.findViewById(R.id.type_log_synch);
		TextView table_id_log_synch=(TextView)view.findViewById(R.id.table_id_log_synch);
		TextView nametable_log_synch=(TextView)view.findViewById(R.id.nametable_log_synch);
		TextView external_id_log_synch=(TextView)view.findViewById(R.id.external_id_log_synch);
        ImageView ico_site=(ImageView)view.findViewById(R.id.ico_site);

        // The check is indexOf >= 0, so "ERROR" may appear anywhere. A type that starts with
        // "ERROR" gets index 0 and is shown in red.
        if(typesynch.indexOf("ERROR")>=0)
            view.setBackgroundColor(Color.RED);
        else
		    view.setBackgroundColor(Color.TRANSPARENT);
		date_log_synch.setText(date);
		typesynch_log_synch.setText(typesynch);
		table_id_log_synch.setText(table_id);
		nametable_log_synch.setText(nametable);
        // A null external id shows as "ID in site:null" through string concatenation. Only the
        // type and table id views are read back by the activity.
        external_id_log_synch.setText("ID in site:"+ external_id);
        // finished is never null here because it comes from the ternary above. It chooses between
        // the saved-in-site and save-to-site icons.
        if(finished)
            ico_site.setImageResource(R.drawable.ico_bd_saved_in_site);
        else
            ico_site.setImageResource(R.drawable.ico_bd_save_to_site);
	}
}
