/*
 * SimpleAdapter over the chart's DataDiagram maps. Its drop-down rows also set the percent and
 * group name straight from each diagram's fields, computing the percent against the total passed
 * to the constructor, while ordinary rows are bound by the inherited SimpleAdapter behaviour.
 */
package org.zalbezo.android.graphic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;

import org.zalbezo.android.R;

public class GraphicListAdapter extends SimpleAdapter implements Filterable {

	private List<DrawCanvansRoundView.DataDiagram> data;
	private Context context;

	int counter = 0;

	private float sumAll;

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		View view = super.getDropDownView(position, convertView, parent);
		TextView percent = (TextView) view.findViewById(R.id.percent);
		TextView group_name = (TextView) view.findViewById(R.id.group_name);

		float tempSum = data.get(position).sum;

		NumberFormat df = NumberFormat.getInstance();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
		
		// The percent is recomputed rather than read from the map, e.g. a sum of 30 with sumAll
		// 120 shows "25.00%", so sumAll must equal the total the chart used.
		if (percent != null)
			percent.setText(df.format(tempSum * 100 / sumAll)+"%");

		if (group_name != null)
			group_name.setText(data.get(position).name);

		return view;
	}

	public GraphicListAdapter(Context context,
			List<DrawCanvansRoundView.DataDiagram> data, int layout, String[] from, int[] to, float sumAll) {

		super(context,data, layout, from, to);
		
		this.sumAll = sumAll;
		this.data = data;
		this.context = context;

	}

}
