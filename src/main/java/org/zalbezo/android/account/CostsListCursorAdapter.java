/*
 * Binds a cursor that mixes entry rows (typefield "s") and date-header rows (typefield "d") into
 * one list item layout, showing one of two sub-layouts per row. bindView fills the visible part
 * from the current row's columns. isEnabled reads the same typefield column by position so header
 * rows cannot be selected. The cursor given to the constructor is kept for isEnabled, which
 * repositions it.
 */
package org.zalbezo.android.account;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.zalbezo.android.Currency;
import org.zalbezo.android.R;

public class CostsListCursorAdapter extends SimpleCursorAdapter implements Filterable{
	/**
	 * Kept only so isEnabled can look up a row by position; bindView works on the cursor it is
	 * handed.
	 */
	private Cursor cursor;
	public CostsListCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		cursor = c;
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// All these columns are read for every row, header rows included, so the query must supply
		// each of them.
		String name = cursor.getString(cursor.getColumnIndex("name"));
		double sum =cursor.getDouble(cursor.getColumnIndex("sum"));
		String date = cursor.getString(cursor.getColumnIndex("date"));
		double total = cursor.getDouble(cursor.getColumnIndex("total"));
		String curr = cursor.getString(cursor.getColumnIndex("currency"));
		int stype = cursor.getInt(cursor.getColumnIndex("stype"));
		String dtype = cursor.getString(cursor.getColumnIndex("dtype"));
		String typefield = cursor.getString(cursor.getColumnIndex("typefield"));
		long transfer_id = cursor.getLong(cursor.getColumnIndex("transfer_id"));
		Currency cur = Currency.valueOf(curr);
		
		SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(today);
		// Calendar.add rolls over month and year boundaries, so yesterday is also correct on the
		// first day of a month or year.
		cal.add(Calendar.DAY_OF_YEAR, - 1);
		Date yesterday = cal.getTime();
		
		String query = "";
		String dateText = "";
		try{
			// Stored dates use "yyyy-MM-dd HH:mm:ss" and are shown as "dd.MM.yyyy". They are
			// compared as that text against today and yesterday, so the time of day plays no part.
			// Header rows get "today", "yesterday" or the plain date, and entry rows always get
			// the plain date.
			Date date_=sdf.parse(date);
			SimpleDateFormat  sdf_ = new SimpleDateFormat("dd.MM.yyyy");
			
			dateText = sdf_.format(date_);
			if(dateText.equals(sdf_.format(today))){
				query = context.getResources().getText(R.string.today).toString();
			} else if(dateText.equals(sdf_.format(yesterday))){
				query = context.getResources().getText(R.string.yesterday).toString();
			} else {
				query = dateText;
			}
		} catch(ParseException e){
			// an unparsable date leaves both texts empty
		}
		LinearLayout ldate;
		LinearLayout ldata = (LinearLayout) view.findViewById(R.id.item_data);
		ldate = (LinearLayout) view.findViewById(R.id.item_date);
		// Both visibilities are set on every bind because list views reuse item views that may
		// have been bound to the other row type. A typefield other than "s" or "d" leaves the view
		// as it was last bound.
		if(typefield.equals("s")){
			ldata.setVisibility(View.VISIBLE);
			ldate.setVisibility(View.GONE);
			
			TextView viewname = (TextView) view.findViewById(R.id.name);
			TextView viewdate = (TextView) view.findViewById(R.id.date);
			TextView viewtotal = (TextView) view.findViewById(R.id.total);
			TextView viewcosts = (TextView) view.findViewById(R.id.sum_costs);
			TextView viewincome = (TextView) view.findViewById(R.id.sum_income);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			
			if (viewname != null) {
				// Correction rows show a fixed label instead of their stored name.
				if(dtype.equalsIgnoreCase("Correction")){
					viewname.setText(context.getText(R.string.correction_balance));
				} else {
					viewname.setText(name);
				}
			}
			if (viewdate != null) {
				viewdate.setText(dateText);
			}
			if(viewtotal != null) viewtotal.setText(cur.format(new BigDecimal(total)));
			// The sum is multiplied by stype to get its sign and column. With sum 250, stype 1
			// shows 250 under income, and stype -1 shows -250 under costs. A stype of 0 also falls
			// into the costs branch and shows zero. The other column is cleared because the view
			// may be reused.
			if(stype>0){
				viewincome.setText(cur.format(new BigDecimal(sum).multiply(new BigDecimal(stype))));
				viewcosts.setText("");
				// Any row with a transfer_id above zero gets the transfer icon, on either side.
				if(transfer_id>0){
					icon.setImageResource(R.drawable.ico_transfer_2);
				} else {
					icon.setImageResource(R.drawable.ico_income);
				}
			} else {
				viewcosts.setText(cur.format(new BigDecimal(sum).multiply(new BigDecimal(stype))));
				viewincome.setText("");
				if(transfer_id>0){
					icon.setImageResource(R.drawable.ico_transfer_2);
				} else {
					icon.setImageResource(R.drawable.ico_costs);
				}
			}
			
		} else if(typefield.equals("d")){
			ldate.setVisibility(View.VISIBLE);
			ldata.setVisibility(View.GONE);
			TextView viewdate = (TextView) view.findViewById(R.id.date_field_item);
			if (viewdate != null) {
				viewdate.setText(query);
			}
		}
			
	}
	@Override
	public boolean isEnabled(int position) {
		boolean flag = true;
		// If the position cannot be reached the row stays enabled; otherwise only date-header rows
		// are disabled, so tapping a header does nothing.
		if(cursor.moveToPosition(position)){
		    int indexType = cursor.getColumnIndex("typefield");
		    String c = cursor.getString(indexType);
		    if(c.equals("d")){
		    	flag = false;
		    }
		}
		return flag;
	}

}
