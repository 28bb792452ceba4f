/*
 * Binds budget rows straight from a cursor, filling each row with its name, a closed label, and
 * planned and actual totals per currency read through two more Budget queries. The fragment
 * supplies the label strings through its activity and opens the details screen when a row's button
 * is tapped. The cursor must carry name, _id and isclose columns.
 */
package org.zalbezo.android.budget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.math.BigDecimal;

import org.zalbezo.android.Currency;
import org.zalbezo.android.R;

public class BudgetListCursorAdapter  extends SimpleCursorAdapter implements Filterable  {
	/**
	 * Kept as given; bindView uses the cursor passed to it, which the superclass has positioned on
	 * the row being bound.
	 */
	private Cursor cursor;
	private BudgetFragment budgetFragment;
	private Budget budget;
	
	public BudgetListCursorAdapter(Context context, int layout, Cursor c,
		String[] from, int[] to, BudgetFragment budget_fragment, Budget budgetDB) {
		// from and to reach the superclass, but bindView below does not call super.bindView, so
		// that mapping is never applied and all row content is set here.
		super(context, layout, c, from, to);
		cursor = c;
		budgetFragment = budget_fragment;
		budget = budgetDB;
	}
	
    @Override
    public void bindView(View row, Context context, Cursor cursor1) {
    	final String budget_name = cursor1.getString(cursor1.getColumnIndex("name"));
    	final long budgetId = cursor1.getLong(cursor1.getColumnIndex("_id"));
    	final String budget_is_close = cursor1.getString(cursor1.getColumnIndex("isclose"));
    	
    	TextView textName = (TextView) row.findViewById(R.id.budget_name);
      	TextView plan_title_sum = (TextView) row.findViewById(R.id.plan_title_sum);
      	TextView plan_total_sum = (TextView) row.findViewById(R.id.plan_total_sum);
      	TextView fact_title_sum = (TextView) row.findViewById(R.id.fact_title_sum);
      	TextView fact_total_sum = (TextView) row.findViewById(R.id.fact_total_sum);
      	TextView isClosedText = (TextView) row.findViewById(R.id.closed_text);
      	
      	// "1" shows the closed label and anything else hides it, which also resets recycled rows.
      	if(budget_is_close.equalsIgnoreCase("1")) {
      		isClosedText.setVisibility(View.VISIBLE);
      	} else {
      		isClosedText.setVisibility(View.GONE);
      	}
    	
    	StringBuilder plan_title_summ_text = new StringBuilder("");
    	StringBuilder plan_total_summ_text = new StringBuilder("");
    	
    	// One query per bound row for planned totals, giving one row per currency.
    	Cursor cursor_section_planned = budget.selectBudgetGroupCurrencyPlanned(budgetId);
    	
    	if(cursor_section_planned != null) {
	    	while(cursor_section_planned.moveToNext()){
	    		Currency uCurrency = Currency.valueOf(cursor_section_planned.getString(cursor_section_planned.getColumnIndex("currency")));
	    		String sum_test2 = cursor_section_planned.getString(cursor_section_planned.getColumnIndex("sum"));
	    		BigDecimal sum_test1 = new BigDecimal(0);
	    		
	    		// A null planned sum is shown as zero rather than dropped.
	    		if(sum_test2 != null) {
	    			sum_test1 = new BigDecimal(cursor_section_planned.getDouble(cursor_section_planned.getColumnIndex("sum")));
	    		}
	    		
	    		// Both builders get a newline together, which keeps labels and amounts aligned
	    		// line by line: with two currencies, each TextView holds two lines.
	    		if(plan_total_summ_text.length() > 0) {
	    			plan_total_summ_text.append("\n");
	    		}
	    		
    			if(plan_title_summ_text.length() > 0) {
    				plan_title_summ_text.append("\n");
    			}
	    		
	    		// The fragment's activity must be non-null while binding, since the label string
	    		// comes from it.
	    		plan_title_summ_text.append(budgetFragment.getActivity().getString(R.string.scheduled_balance) + "(" + uCurrency.getCode() + ")");
	    		plan_total_summ_text.append(uCurrency.format(sum_test1));
	    	}
	    	
	    	cursor_section_planned.close();
    	}
    	
    	plan_title_sum.setText(plan_title_summ_text.toString());
    	plan_total_sum.setText(plan_total_summ_text.toString());
    	

    	StringBuilder fact_title_summ_text = new StringBuilder("");
    	StringBuilder fact_total_summ_text = new StringBuilder("");
    	
    	Cursor cursor_section_fact = budget.selectBudgetGroupCurrencyFact(budgetId);
    	
    	if(cursor_section_fact != null) {
	    	while (cursor_section_fact.moveToNext()) {
	    		// Actual rows with a null sum are skipped, so a currency with no actual amount
	    		// gets no line here.
	    		if(cursor_section_fact.getString(cursor_section_fact.getColumnIndex("sum")) != null) {
	    			
		    		Currency uCurrency = Currency.valueOf(cursor_section_fact.getString(cursor_section_fact.getColumnIndex("currency")));
		    		BigDecimal sum_test1 = new BigDecimal(cursor_section_fact.getDouble(cursor_section_fact.getColumnIndex("sum")));
		    		
	    			if(fact_total_summ_text.length() > 0) {
	    				fact_total_summ_text.append("\n");
	    			}
	    			
	    			if(fact_title_summ_text.length() > 0) {
	    				fact_title_summ_text.append("\n");
	    			}
	    			
		    		fact_total_summ_text.append(uCurrency.format(sum_test1));
		    		fact_title_summ_text.append(budgetFragment.getActivity().getString(R.string.actual_balance) + "(" + uCurrency.getCode() + ")");
	    		}
	    	}
	    	
	    	cursor_section_fact.close();
    	}
    	
    	fact_title_sum.setText(fact_title_summ_text.toString());
    	fact_total_sum.setText(fact_total_summ_text.toString());

    	
    	ImageButton buttodDetails = (ImageButton)row.findViewById(R.id.details_button);
    	
    	// The listener captures this row's budgetId and is set again on each bind, so a recycled
    	// row opens the right budget.
    	buttodDetails.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			budgetFragment.showDetaisBudget(budgetId);
    		}
    	});
    	
    	textName.setText(budget_name);
    }
}
