package org.zalbezo.android.income;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Plain list of income rows: binds the columns in from to the views in to.
 */
public class IncomeListCursorAdapter extends SimpleCursorAdapter {

	public IncomeListCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
