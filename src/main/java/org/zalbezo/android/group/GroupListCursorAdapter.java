/*
 * Binds one category cursor row to a list item by reading the name, count, id and path columns and
 * writing them into whichever of four text views the layout has; views absent from the layout are
 * skipped.
 */
package org.zalbezo.android.group;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Filterable;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.zalbezo.android.R;

public class GroupListCursorAdapter extends SimpleCursorAdapter implements Filterable {

	public GroupListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
        String name = cursor.getString(cursor.getColumnIndex(GroupItem.NAME));
        String count  = cursor.getString(cursor.getColumnIndex(GroupItem.COUNT));
        String _id  = cursor.getString(cursor.getColumnIndex(GroupItem._ID));
        String path  = cursor.getString(cursor.getColumnIndex(GroupItem.PATH));
        
        TextView item = (TextView) view.findViewById(R.id.item);
        TextView item_id = (TextView) view.findViewById(R.id.item_id);
        TextView item_path = (TextView) view.findViewById(R.id.item_path);
        TextView item_count = (TextView) view.findViewById(R.id.item_count);
        // The main item view gets the path, not the name, so search results show each category's
        // place in the hierarchy. The name read above is not displayed.
        if(item!=null)item.setText(path);
        // The hidden id view is what the list fragment's click handlers parse, so it must be bound
        // in every layout used with this adapter.
        if(item_id!=null)item_id.setText(_id);
        if(item_path!=null)item_path.setText(path);
        if(item_count!=null)item_count.setText(count);
	}

}
