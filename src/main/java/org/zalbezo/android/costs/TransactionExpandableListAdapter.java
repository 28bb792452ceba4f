/*
 * Feeds an expandable list in which each group is one day of transactions and each child is either
 * an ordinary transaction row or a day-total row. Group views show the day's date, replaced by the
 * localized "today" or "yesterday" text when it matches. Child views inflate one of two layouts,
 * chosen by the transaction type. A total row gets one bold, right-aligned line per currency,
 * styled by the "theme_app" preference. An ordinary row fills its text fields and chooses transfer
 * and site-sync icons, looking up a sync record through SynchDb.
 */
package org.zalbezo.android.costs;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.zalbezo.android.Currency;
import org.zalbezo.android.R;
import org.zalbezo.android.sync.SynchDb;

public class TransactionExpandableListAdapter extends
		BaseExpandableListAdapter {

	// используется для получения данных по groupPosition
	private List<DayTransaction> transactionsList;
	/**
	 * The initial pattern is never used: getGroupView replaces this field with a "dd.MM.yyyy"
	 * formatter on every call before formatting anything.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	//Context
	private Context context; 

	private static final String TAG = "TransactionExpListAdapter";

	/**
	 * Leaves context and transactionsList null, so the data methods and view builders throw
	 * NullPointerException until an instance made with the other constructor is used.
	 */
	public TransactionExpandableListAdapter(){};

	public TransactionExpandableListAdapter(Context context, List<DayTransaction> transactionsList) {
		this.context = context; 
		this.transactionsList = transactionsList;
	}

	// Overriden method
	public Object getChild(int groupPosition, int childPosition) {
		// Both positions must be in range, otherwise List.get throws IndexOutOfBoundsException.
		List<Transaction> transactionList = ((DayTransaction) transactionsList.get(groupPosition)).getTransactions();

		return transactionList.get(childPosition);
	}

	// Overriden method
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is the transaction's own _ID, so it does not depend on which day group
		// holds the row.
		return ((Transaction) (((DayTransaction) transactionsList
				.get(groupPosition)).getTransactions()).get(childPosition))
				.get_ID();
	}
	


	// Overriden method
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View v;

		Transaction ag = ((DayTransaction) transactionsList.get(groupPosition))
				.getTransactions().get(childPosition);

		// convertView is ignored and a new view is inflated on every call, because a recycled view
		// could carry the other layout and, for a total row, the currency lines already added to
		// it.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (ag.getTypeTransaction() == TypeTransaction.TOTAL_DAY){
			v = inflater.inflate(R.layout.transaction_list_sum, null);
		}else{
			v = inflater.inflate(R.layout.transaction_list_item, null);
		}
		
		if (ag.getTypeTransaction() == TypeTransaction.TOTAL_DAY){
			
			if (ag.getTotalDay() != null){
				LinearLayout lay = (LinearLayout) v.findViewById(R.id.total_day_layout);
				
				
				// Adds one TextView per currency key in the order the map's key set yields them,
				// e.g. totals for RUR and USD give two stacked lines in total_day_layout.
				for (Currency key: ag.getTotalDay().keySet()){
					TextView sum_cur = new TextView(context);
		
					sum_cur.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					sum_cur.setGravity(5);//right
					
					sum_cur.setTextSize(2, 15f); //sp
					
					// Preferences are read for each currency line; any theme value other than
					// exactly "Light", including a missing one that falls back to "Light", picks
					// the corresponding style.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					String theme = prefs.getString("theme_app","Light");
					
					sum_cur.setTextAppearance(context, theme.equals("Light") ? R.style.Widget_TextColor_Light_Sum : R.style.Widget_TextColor_Sum );
					sum_cur.setTypeface(null, Typeface.BOLD);
					
					if (key == null)
						Log.d(TAG, "currency == null");
					
					if (ag == null)
						Log.d(TAG, "transaction == null");
					
					if (ag.getTotalDay().get(key) == null)
						Log.d(TAG, "transaction.getTotalDay().get(currency) == null");
					
					// When the currency or its amount is null the TextView is still added, only
					// left without text.
					if (ag != null 	&& key != null 	&& ag.getTotalDay().get(key) != null) {
	
						sum_cur.setText(key.format(ag.getTotalDay().get(key)));
					}
	
					lay.addView(sum_cur);
				}
				
				
			}
			
		}else{
		
			// Starts as the row's own external id; a qualifying transfer replaces it below, and
			// the result decides which site icon branch runs.
			Long external_id = ag.getEXTERNAL_ID(); 
			
			TextView name = (TextView) v.findViewById(R.id.costs_name);
			TextView date = (TextView) v.findViewById(R.id.costs_date);
			TextView account = (TextView) v.findViewById(R.id.costs_account);
			TextView sum = (TextView) v.findViewById(R.id.costs_sum);
			TextView group = (TextView) v.findViewById(R.id.costs_group);
			
			ImageView ico_transfer = (ImageView) v.findViewById(R.id.ico_transfer);
			ImageView ico_site = (ImageView) v.findViewById(R.id.ico_site);
							
							
			if (name != null)
				name.setText(	ag.getNAME());
	
			if (account != null)
				account.setText( ag.getACCOUNT());
	
			// The amount is formatted by the row's own currency and is set only when both currency
			// and amount are present; otherwise the layout's default text stays.
			if (sum != null && ag != null 	&& ag.getCURRENCY() != null && ag.getSUM() != null ) {
	
				sum.setText(ag.getCURRENCY().format(ag.getSUM()));
			}
	
			if (group != null)
				group.setText( ag.getGROUP_NAME());
			
			if (ico_transfer != null){
				// The transfer icon is hidden by default and made visible only when the transfer
				// id is positive and the transfer also has a positive external id.
				ico_transfer.setVisibility(View.GONE);
				
					if (	ag.getTRANSFER_ID() > 0 &&
							ag.getTRANSFER_EXTERNAL_ID() != null &&
							ag.getTRANSFER_EXTERNAL_ID() > 0){  
						
							external_id = ag.getTRANSFER_EXTERNAL_ID();
						
							ico_transfer.setVisibility(View.VISIBLE);
					}
			}
			
			if (ico_site != null){
				
				// A positive external id means the row is known to the site; the icon then depends
				// on whether SynchDb still holds a dispatcher record for it.
				if (external_id > 0){
					
					SynchDb synch = new SynchDb(context);
	
					Cursor dispatchersynchOne ;
						
					// Transfers are looked up by their transfer id under "transfer", all other
					// rows by their own _ID under "transactiontab".
					if (ico_transfer != null && ag.getTRANSFER_ID() > 0) 
						dispatchersynchOne = synch.selectDispatchersynchOne(ag.getTRANSFER_ID(), "transfer");
					else
						dispatchersynchOne = synch.selectDispatchersynchOne(ag.get_ID(), "transactiontab");
					
					// A non-null cursor selects the save-to-site icon and a null one the
					// saved-in-site icon; the cursor is closed at once since only its presence
					// matters.
					if (dispatchersynchOne != null){
						dispatchersynchOne.close();
						ico_site.setImageDrawable(context.getResources().getDrawable( R.drawable.ico_bd_save_to_site )); 
					}
					else{
						ico_site.setImageDrawable(context.getResources().getDrawable( R.drawable.ico_bd_saved_in_site )); 
					}
					// A SynchDb is opened and closed for each such row drawn.
					synch.close();
					
					ico_site.setVisibility(View.VISIBLE);
				}else{ 
					
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					
					Boolean is_sync = prefs.getBoolean(context.getString(R.string.pr_is_sync), false);
					
					//если есть учетная запись сайта, покажем, что запись еще не сохранена.
					if (is_sync){
						ico_site.setImageDrawable(context.getResources().getDrawable( R.drawable.ico_bd_save_to_site ));
						ico_site.setVisibility(View.VISIBLE);
					}
					else
						ico_site.setVisibility(View.GONE); 
				}
				
				
			}
		}

		return v;
	}

	// Overriden method
	public int getChildrenCount(int groupPosition) {
		return (((DayTransaction) transactionsList.get(groupPosition))
				.getTransactions().size());
	}

	// Overriden method
	public Object getGroup(int groupPosition) {
		return (Object) ((DayTransaction) transactionsList.get(groupPosition));
	}

	// Overriden method
	public int getGroupCount() {
		return transactionsList.size();
	}

	/**
	 * Every group reports id 0, so group ids cannot tell days apart; hasStableIds below returns
	 * false.
	 */
	public long getGroupId(int groupPosition) {
		return 0;
	};

	// Overriden method
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// Unlike child views, group views are reused because every group uses the same
		// transaction_list_day layout.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.transaction_list_day, null);
		}
		
		Date date = ((DayTransaction) (transactionsList.get(groupPosition)))
				.getDate();
		

		Date todayDate = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(todayDate);
		
		// Subtracting one DAY_OF_YEAR lets Calendar roll across month and year boundaries, e.g.
		// January 1 gives December 31 of the previous year.
		cal.add(Calendar.DAY_OF_YEAR, -1);
		
		Date yesterdayDate = cal.getTime();
		
		// Comparing formatted day strings ignores the time of day, e.g. a record at 23:10 and the
		// current moment at 08:00 on the same date both format to the same string and show
		// "today".
		dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		
		String todayString = dateFormat.format(todayDate);
		String dateString = dateFormat.format(date);
		String yesterdayString = dateFormat.format(yesterdayDate);
		
		if (dateString.equals(todayString))
			dateString = context.getResources().getText(R.string.today).toString();
		else if (dateString.equals(yesterdayString))
			dateString = context.getResources().getText(R.string.yesterday).toString();

		TextView dateText = (TextView) convertView
				.findViewById(R.id.date_field_item);
		if (dateText != null)
			dateText.setText(dateString);
		
		return convertView;
	}

	// Overriden method
	public boolean hasStableIds() {
		return false;
	}

	// Overriden method
	public boolean isChildSelectable(int arg0, int arg1) {
		// Every child, including day-total rows, is reported as selectable.
		return true;
	}

}
