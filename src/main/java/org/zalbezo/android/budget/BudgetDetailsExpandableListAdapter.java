/*
 * Shows budget groups and their transactions in an expandable list, using the groups in treeList
 * and each group's getTransactions list as its children. Group rows compare a planned sum (getSum)
 * with an actual sum (getSumDetails), and child rows compare each transaction with its group's
 * planned sum; both use a percent label and a two-part weighted bar. Group rows for unplanned
 * budgets and child rows under them show only a name and a sum. A tap on any row, except a total
 * row, goes to the owning BudgetDetailsListFragment, which also supplies dType for the bar colors.
 * Rows reuse convertView, so each branch sets the visibility of every layout it depends on,
 * because a recycled row may still hold the other branch's state.
 */
package org.zalbezo.android.budget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.zalbezo.android.App;
import org.zalbezo.android.R;

public class BudgetDetailsExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Used to get the inflater and, through its application context, the App theme that picks
     * group row backgrounds.
     */
    private Context context;
    /**
     * Groups in display order; a group's position here is its group position, and the index in its
     * getTransactions list is the child position.
     */
    private List<BudgetDetails> treeList;
    /**
     * Receives row tap callbacks, and its dType field selects the color rule for percent bars.
     */
    private BudgetDetailsListFragment budgetDetailsListFragment;

    /**
     * Leaves context, treeList and the fragment null, so the count and view methods need the
     * three-argument constructor.
     */
    public BudgetDetailsExpandableListAdapter() {
        super();
    }

    public BudgetDetailsExpandableListAdapter(Context applicationContext,
                                              List<BudgetDetails> treeList, BudgetDetailsListFragment budgetDetailsListFragment) {
        context = applicationContext;
        this.treeList = treeList;
        this.budgetDetailsListFragment = budgetDetailsListFragment;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the transaction's own id, read from the same list that getChildView
        // uses.
        return ((BudgetDetailsTransactions) treeList.get(groupPosition).getTransactions().get(childPosition))
                .getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final View rowView;
        rowView = convertView;
        // A new row is inflated only when the list gives no recycled view; otherwise the recycled
        // one is filled again.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.budget_details_list_transacton_item, null);
        }

        final BudgetDetailsTransactions bdt = (BudgetDetailsTransactions) treeList
                .get(groupPosition).getTransactions().get(childPosition);

        LinearLayout itemDataLayout = (LinearLayout) convertView.findViewById(R.id.item_data);
        LinearLayout totalLayout = (LinearLayout) convertView.findViewById(R.id.item_total);
        LinearLayout textLayout = (LinearLayout) convertView.findViewById(R.id.text_layout);
        LinearLayout unplannetTextLayout = (LinearLayout) convertView.findViewById(R.id.unplannet_text_layout);

        // A total row hides the transaction layout and shows only the sum, formatted with the
        // parent group's currency rather than the transaction's own.
        if (bdt.isTotal()) {
            itemDataLayout.setVisibility(View.GONE);
            totalLayout.setVisibility(View.VISIBLE);

            TextView totalSum = (TextView) convertView.findViewById(R.id.total_sum);
            totalSum.setText(bdt.getBudgetDetails().getCurrency().format(bdt.getSum()));
        } else {
            itemDataLayout.setVisibility(View.VISIBLE);
            totalLayout.setVisibility(View.GONE);

            LinearLayout budgetDetailsLayout = (LinearLayout) convertView.findViewById(R.id.budget_details_layout);
            // Returning false leaves the touch event unconsumed, so the click listener below still
            // fires.
            budgetDetailsLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    return false;
                }
            });
            budgetDetailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Passes the transaction id and the tapped view to the fragment, which shows
                    // the child menu.
                    budgetDetailsListFragment.showMenuChild(bdt.getId(), arg0);
                }
            });

            // Children of planned groups get a name, a sum and a percent bar; children of
            // unplanned groups get a plain name and sum, and the bar is hidden.
            if (!bdt.getBudgetDetails().isUnplanned()) {
                TextView sumDetails = (TextView) convertView.findViewById(R.id.budget_details_sum);
                TextView nameDetails = (TextView) convertView.findViewById(R.id.budget_details_name);
                nameDetails.setText(bdt.getName());
                textLayout.setVisibility(View.VISIBLE);
                unplannetTextLayout.setVisibility(View.GONE);

                TextView percentText = (TextView) convertView.findViewById(R.id.percent_text);
                RelativeLayout percentLayout = (RelativeLayout) convertView.findViewById(R.id.prcent);
                sumDetails.setText(bdt.getCurrency().format(bdt.getSum()));

                LinearLayout percent1Layout = (LinearLayout) convertView.findViewById(R.id.percent_1);
                LinearLayout percent2Layout = (LinearLayout) convertView.findViewById(R.id.percent_2);
                // Percent of the group's planned sum. It stays 0 when the plan is null or zero, so
                // there is no division by zero. Two decimals: sum 1 against plan 3 gives 33.33.
                BigDecimal percent = new BigDecimal(0.00);
                BigDecimal plannedSum = bdt.getBudgetDetails().getSum();
                if (plannedSum != null && plannedSum.doubleValue() != 0) {
                    percent = bdt
                            .getSum()
                            .multiply(new BigDecimal(100))
                            .divide(plannedSum, 2,
                                    RoundingMode.HALF_UP);
                }

                // For "Costs" (matched ignoring case) a percent above 100 gets the #ac0000 color
                // and up to 100 gets #029302; for any other type, 100 or more gets #029302 and
                // below 100 gets #ac0000. So 100.00 is #029302 either way, while 99.99 differs
                // between the two rules.
                if (budgetDetailsListFragment.dType.equalsIgnoreCase("Costs")) {
                    if (percent.doubleValue() > 100) {
                        percent1Layout.setBackgroundColor(Color
                                .parseColor("#ac0000"));
                    } else {
                        percent1Layout.setBackgroundColor(Color
                                .parseColor("#029302"));
                    }
                } else {
                    if (percent.doubleValue() >= 100) {
                        percent1Layout.setBackgroundColor(Color
                                .parseColor("#029302"));
                    } else {
                        percent1Layout.setBackgroundColor(Color
                                .parseColor("#ac0000"));
                    }

                }
                percentText.setText(percent + "%");
                // The weight is the percent as a fraction, capped at 1. Example: 45.50% gives
                // weight 0.455, so percent_1 gets 0.545 and percent_2 gets 0.455; 150% gives 0 and
                // 1.
                float weight = percent.floatValue() / 100;
                if (weight > 1) {
                    weight = 1;
                }
                // percent_1, the colored part, takes 1 - weight and percent_2 takes weight, so the
                // two parts always share weight 1 between them.
                percent1Layout
                        .setLayoutParams(new LinearLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                1 - weight));
                percent2Layout
                        .setLayoutParams(new LinearLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                weight));
                percentLayout.setVisibility(View.VISIBLE);
            } else {
                TextView sumDetails = (TextView) convertView.findViewById(R.id.budget_details_unplannet_sum);
                TextView nameDetails = (TextView) convertView.findViewById(R.id.budget_details_unplannet_name);
                nameDetails.setText(bdt.getName());

                textLayout.setVisibility(View.GONE);
                unplannetTextLayout.setVisibility(View.VISIBLE);
                sumDetails.setText(bdt.getCurrency().format(bdt.getSum()));

                RelativeLayout percentLayout = (RelativeLayout) convertView.findViewById(R.id.prcent);
                percentLayout.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with a null transaction list counts as having no children instead of throwing.
        if (treeList.get(groupPosition).getTransactions() != null) {
            return treeList.get(groupPosition).getTransactions().size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return treeList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return treeList.get(groupPosition).getId();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final View rowView;
        rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.budget_details_list_item,
                    null);
        }

        // The final local lets the click listener below use this row's group after getGroupView
        // returns.
        final BudgetDetails bd = treeList.get(groupPosition);

        LinearLayout budgetDetailsLayout = (LinearLayout) convertView.findViewById(R.id.budget_details_layout);
        budgetDetailsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return false;
            }
        });
        // Sends the group id, the tapped view and the group's currency to the fragment's group
        // menu.
        budgetDetailsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                budgetDetailsListFragment.showMenuGroup(bd.getId(), arg0, bd.getCurrency());
            }
        });

        LinearLayout unplannetLayout = (LinearLayout) convertView.findViewById(R.id.unplanned_layout);

        // Planned groups get a background chosen by the app theme, the percent bar and the
        // planned-layout text; unplanned groups use the other layout.
        if (!bd.isUnplanned()) {
            // Only Theme_Zalbezo_Sherlock_Light gets #e8e8e8; every other theme value gets
            // #000000.
            int th = ((App) context.getApplicationContext()).getThemeApp();
            if (th == R.style.Theme_Zalbezo_Sherlock_Light) {
                convertView.setBackgroundColor(Color
                        .parseColor("#e8e8e8"));
            } else {
                convertView.setBackgroundColor(Color
                        .parseColor("#000000"));
            }

            TextView sumDetails = (TextView) convertView
                    .findViewById(R.id.budget_details_sum);
            TextView nameDetails = (TextView) convertView
                    .findViewById(R.id.budget_details_name);
            nameDetails.setText(bd.getName());
            TextView percentText = (TextView) convertView
                    .findViewById(R.id.percent_text);
            sumDetails.setText(bd.getCurrency().format(bd.getSum()));
            LinearLayout percent1Layout = (LinearLayout) convertView
                    .findViewById(R.id.percent_1);
            LinearLayout percent2Layout = (LinearLayout) convertView
                    .findViewById(R.id.percent_2);

            BigDecimal percent = new BigDecimal(0.00);

            // Here the percent is the actual sum (getSumDetails) over the planned sum (getSum),
            // with two decimals and HALF_UP rounding. It stays 0 when the plan is null or zero.
            // Example: actual 250 against plan 200 gives 125.00%, which is capped to a full bar
            // below.
            if (bd.getSum() != null && bd.getSum().doubleValue() != 0) {
                percent = bd.getSumDetails()
                        .multiply(new BigDecimal(100))
                        .divide(bd.getSum(), 2, RoundingMode.HALF_UP);

            }

            if (budgetDetailsListFragment.dType.equalsIgnoreCase("Costs")) {
                if (percent.doubleValue() > 100) {
                    percent1Layout.setBackgroundColor(Color
                            .parseColor("#ac0000"));
                } else {
                    percent1Layout.setBackgroundColor(Color
                            .parseColor("#029302"));
                }
            } else {
                if (percent.doubleValue() >= 100) {
                    percent1Layout.setBackgroundColor(Color
                            .parseColor("#029302"));
                } else {
                    percent1Layout.setBackgroundColor(Color
                            .parseColor("#ac0000"));
                }

            }

            percentText.setText(percent + "%");

            float weight = percent.floatValue() / 100;
            if (weight > 1) {
                weight = 1;
            }
            percent1Layout
                    .setLayoutParams(new LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.FILL_PARENT,
                            android.view.ViewGroup.LayoutParams.FILL_PARENT,
                            1 - weight));
            percent2Layout
                    .setLayoutParams(new LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.FILL_PARENT,
                            android.view.ViewGroup.LayoutParams.FILL_PARENT,
                            weight));

            budgetDetailsLayout.setVisibility(View.VISIBLE);
            unplannetLayout.setVisibility(View.GONE);
        } else {
            // Unplanned groups have no plan, so they show the actual sum (getSumDetails) on a
            // fixed #fdbdce background, with the name set to black.
            convertView.setBackgroundColor(Color
                    .parseColor("#fdbdce"));

            TextView sumDetails = (TextView) convertView
                    .findViewById(R.id.budget_details_unplanned_sum);
            TextView nameDetails = (TextView) convertView
                    .findViewById(R.id.budget_details_unplanned_name);
            nameDetails.setTextColor(context.getResources().getColor(R.color.black));
            nameDetails.setText(bd.getName());
            sumDetails.setText(bd.getCurrency().format(bd.getSumDetails()));

            budgetDetailsLayout.setVisibility(View.GONE);
            unplannetLayout.setVisibility(View.VISIBLE);

        }

        return convertView;

    }

    @Override
    public boolean hasStableIds() {
        // Ids are declared unstable, so the list does not treat group or child ids as stable when
        // the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as selectable; taps on them are handled by the click listeners set in
        // getChildView.
        return true;
    }

}
