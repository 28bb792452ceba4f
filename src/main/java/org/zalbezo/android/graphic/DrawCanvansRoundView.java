/*
 * Draws a pie chart of sums grouped by parent group and builds the matching list data. show()
 * reads per-group sums through Group, adds each sum to its parent node's row or to an "other" row
 * when there is no group, and sorts the rows. It keeps up to 29 named slices plus one merged
 * remainder, then builds one ArcShape per slice with an angle proportional to its share of the
 * total. onDraw only paints those shapes, so show() must have run first, since shapes is assigned
 * only there. The slice whose id equals selectEl is pushed outward along its middle angle.
 */
package org.zalbezo.android.graphic;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.DisplayMetrics;
import android.view.View;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.zalbezo.android.Currency;
import org.zalbezo.android.FilterTransactions;
import org.zalbezo.android.R;
import org.zalbezo.android.group.Group;
import org.zalbezo.android.group.GroupTree;

public class DrawCanvansRoundView extends View {
	/**
	 * Id of the slice to offset; show() compares it against each DataDiagram.id, so set it before
	 * calling show().
	 */
	private long selectEl=-1;
	private Context context;
	/**
	 * Float total of every group sum read in show(), used as the denominator for percentages and
	 * angles.
	 */
	private float sumAll;
	private String sumAllFormat;
	/**
	 * Passed unchanged to the Group queries to choose which sums they return.
	 */
	private String dType;
	private List<DataDiagram> listData;
	private List<GroupTree> tree;
	
	/**
	 * Mirrors its fields as string map entries (group_name, sum, id, _id, color, and percent once
	 * setPercent runs) so a SimpleAdapter can bind them by key.
	 */
	public class DataDiagram extends HashMap<String, String>{
		private static final long serialVersionUID = 1L;
		
		public float percent;
		public long id;
		public float sum;
		public String name;
		public int color;
		
		public DataDiagram(long id,float sum, String name,int color, String sFormat) {
			super();
			this.id = id;
			this.sum = sum;
			this.name = name;
			this.color = color;
			super.put("group_name",name);
			super.put("sum",sFormat);
			super.put("id",String.valueOf(id));
			super.put("_id",String.valueOf(id));
			super.put("color",String.valueOf(color));
			
		}
		
		
		public float getPercent() {
			return percent;
		}
		/**
		 * Stores the percent with exactly two fraction digits in the default locale, e.g. 12.5
		 * becomes "12.50%" or "12,50%".
		 */
		public void setPercent(float percent) {
			NumberFormat df = NumberFormat.getInstance();
	        df.setMaximumFractionDigits(2);
	        df.setMinimumFractionDigits(2);
	        
			super.put("percent",df.format(percent)+"%");
			this.percent = percent;
		}
		
		
		
	}
	// Палитра секторов диаграммы
	public int[] colors ={	Color.YELLOW,
			Color.parseColor("#73b573"),
			Color.BLUE,
			Color.parseColor("#b9b9dd"),
			Color.CYAN,
			Color.parseColor("#830083"),
			Color.GRAY,
			Color.parseColor("#e4ff00"),
			Color.GREEN,
			Color.parseColor("#943737"),
			Color.RED,
			Color.parseColor("#f0d9d9"),
			Color.WHITE,
			Color.parseColor("#b49db4"),
			Color.DKGRAY,
			Color.parseColor("#0e7b0e"),
			Color.LTGRAY,
			Color.parseColor("#00f0ff"),
			Color.parseColor("#ff00ff"),
			Color.parseColor("#636334"),
			Color.parseColor("#dcffdc"),
			Color.parseColor("#f5e5f5"),
			Color.parseColor("#830e83"),
			Color.parseColor("#5cbdc1"),
			Color.parseColor("#5c97c1"),
			Color.parseColor("#7fc15c"),
			Color.parseColor("#c1bd5c"),
			Color.parseColor("#ad1f4a"),
			Color.parseColor("#791fad"),
			Color.parseColor("#1fad43") 
				};
	
	/**
	 * One shape per listData entry, in the same order.
	 */
	private ShapeDrawable shapes[];
	@Override
	protected void onDraw(Canvas canvas) {
		for (int n = 0; n < shapes.length; n++) {
			shapes[n].draw(canvas);
            
		}

    }
	public DrawCanvansRoundView(Context context, String dType) {
        super(context);
        this.setFocusable(true);
        
        this.context = context;
        
        this.dType = dType;
    }
	public List<DataDiagram> getListData() {
		return listData;
	}
	public long getSelectEl() {
		return selectEl;
	}
	public float getSumAll() {
		return sumAll;
	}
	public String getSumAllFormat() {
		return sumAllFormat;
	}
	public void setSelectEl(long selectEl) {
		this.selectEl = selectEl;
	}

	public void setTree(List<GroupTree> tree) {
		this.tree = tree;
	}
	
	
	public void show(FilterTransactions filter) {

        sumAll = 0;
        // Ends as the currency of the last row read, and every amount in the chart is formatted
        // with it; RUR is used only when no row is read.
        Currency currencyList = Currency.RUR;
        
		listData = new ArrayList<DataDiagram>();
		
		Group filterGroup = new Group(context);
		
		Cursor cursorSumGroup = filterGroup.selectSumGroup(dType,filter);
		
		HashMap<Long, GroupTree> groupSum = new HashMap<Long, GroupTree>();
		
		while (cursorSumGroup.moveToNext()) {
			Cursor parentNode;
			
			double sum = cursorSumGroup.getDouble(cursorSumGroup.getColumnIndex("sum"));
			Long group_id = cursorSumGroup.getLong(cursorSumGroup.getColumnIndex("group_id"));
			// Currency.valueOf throws IllegalArgumentException if the stored string names no
			// Currency constant.
			currencyList = Currency.valueOf(cursorSumGroup.getString(cursorSumGroup.getColumnIndex("currency")));
			
			// A positive group id is rolled up into its parent node; if selectParentNode returns
			// null the sum is dropped.
			if (group_id != null && group_id > 0){
				
				parentNode = filterGroup.selectParentNode(group_id,null, dType); 
				if (parentNode != null){
		
					Long parent_id = parentNode.getLong(parentNode.getColumnIndex("_id"));
					String parent_name = parentNode.getString(parentNode.getColumnIndex("name"));
					
					parentNode.close();
					
					
					// Sums accumulate per parent, e.g. two child groups of parent 7 with 100 and
					// 50 leave one row for 7 holding 150.
					if (groupSum.containsKey(parent_id)){
						GroupTree row = groupSum.get(parent_id);
						row.setSum(row.getSum().add(new BigDecimal(sum))) ;
						
						groupSum.put(parent_id, row);
					}else{
						GroupTree row = new GroupTree();
						row.set_id(parent_id);
						row.setName(parent_name);
						row.setSum(new BigDecimal(sum));
						groupSum.put(parent_id, row);
					}
				}
			}else{
					// без группы — суммируем в «Прочее»
					if (groupSum.containsKey(-1L)){
						GroupTree row = groupSum.get(-1L);
						row.setSum(row.getSum().add(new BigDecimal(sum))) ;
						
						groupSum.put(-1L, row);
					}else{
						GroupTree row = new GroupTree();
						row.set_id(-1L);
						row.setName(context.getString(R.string.other));
						row.setSum(new BigDecimal(sum));
						groupSum.put(-1L, row);
					}
				
				
			}
		}
		
		// When everything fell under one parent and the filter limits income or cost groups, the
		// query is re-run and each group is resolved with the filter instead of null; this pass
		// sends no rows to the "other" bucket.
		if (groupSum.size() == 1 &&//одна группа в суммировании 
				(!filter.filterGroupsIncomeAll ||
				 !filter.filterGroupsCostsAll)){

    		cursorSumGroup.close();
    		cursorSumGroup = filterGroup.selectSumGroup(dType,filter);
    		
    		groupSum = new HashMap<Long, GroupTree>();
    		
    		while (cursorSumGroup.moveToNext()) {
    			Cursor parentNode;
    			
    			double sum = cursorSumGroup.getDouble(cursorSumGroup.getColumnIndex("sum"));
    			Long group_id = cursorSumGroup.getLong(cursorSumGroup.getColumnIndex("group_id"));
    			currencyList = Currency.valueOf(cursorSumGroup.getString(cursorSumGroup.getColumnIndex("currency")));
    				
    				parentNode = filterGroup.selectParentNode(group_id, filter, dType);
    				if (parentNode != null){
    		
	    				Long parent_id = parentNode.getLong(parentNode.getColumnIndex("_id"));
	    				String parent_name = parentNode.getString(parentNode.getColumnIndex("name"));
	    				
	    				parentNode.close();
	    				
	    				
	    				if (groupSum.containsKey(parent_id)){
	    					GroupTree row = groupSum.get(parent_id);
	    					row.setSum(row.getSum().add(new BigDecimal(sum))) ;
	    					
	    					groupSum.put(parent_id, row);
	    				}else{
	    					GroupTree row = new GroupTree();
	    					row.set_id(parent_id);
	    					row.setName(parent_name);
	    					row.setSum(new BigDecimal(sum)); 
	    					groupSum.put(parent_id, row);
	    				}
    				}
    		}
    		cursorSumGroup.close();
		}
		
		
		List<GroupTree> listGroupTree = new ArrayList<GroupTree>(groupSum.values());
		
		Collections.sort(listGroupTree,new SortSumGraphicComparator());
		
		int n =0;
		int max_group = 30;
		int colorCounter = 0;
		
		float sumOther = 0;
		for(GroupTree temp_group : listGroupTree){
    		
			n++;
			
			sumAll += temp_group.getSum().floatValue(); 
			
			// The 30th and later groups are merged, e.g. with 32 groups items 1 to 29 get their
			// own slices and items 30 to 32 become one "other" slice, added when n reaches 32.
			if (n >= max_group){
    			
    			sumOther+= temp_group.getSum().floatValue(); 
    			// The merged slice takes the id of the last group in sorted order and the next
    			// unused palette color.
    			if (listGroupTree.size() == n)
    				listData.add( new DataDiagram(temp_group.get_id(),sumOther, context.getString(R.string.other), colors[colorCounter],currencyList.format(new BigDecimal(sumOther))));
    			
    			continue;
    		}
			
			
			listData.add( new DataDiagram(temp_group.get_id(),temp_group.getSum().floatValue(), temp_group.getName(), colors[colorCounter],currencyList.format(temp_group.getSum())));
				
				// The color index advances only for named slices and wraps after the 30-color
				// palette.
				colorCounter++;
				
				//вернем начальный элемент цвета
				if (colorCounter >= colors.length)
					colorCounter = 0;
				
				
			
    	} 
		
		sumAllFormat = currencyList.format(new BigDecimal(sumAll));

		
		shapes = new ShapeDrawable[listData.size()];
		
		cursorSumGroup.close();
			// Any exception thrown while closing the Group helper is ignored.
			try {
				filterGroup.close();
			} catch (Exception e) {
			}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float inc = 0;

		for (int n1 = 0; n1 < listData.size(); n1++) {
			DataDiagram diagram = listData.get(n1);

			diagram.setPercent(diagram.sum *100 / sumAll);
			
			// The sweep angle is the slice's share of 360 degrees, e.g. 25 out of 100 gives 90;
			// inc accumulates so each slice starts where the previous one ended.
			float u = diagram.sum * 100 / sumAll * 360 / 100;
			
			shapes[n1] = new ShapeDrawable(new ArcShape(
					inc, u));
			
			// Each shape is a 150 dp square converted to pixels with rounding, e.g. density 2
			// gives 300 px.
			shapes[n1].setIntrinsicHeight((int) (150* metrics.density+0.5f));
			shapes[n1].setIntrinsicWidth((int) (150* metrics.density+0.5f));
			shapes[n1].getPaint().setColor(diagram.color);
			
			shapes[n1].getPaint().setAntiAlias(true);
			
			// The offset is about 10 dp along the slice's middle angle on top of the normal 10 dp
			// margin, e.g. a middle angle of 0 gives a 20 dp left and 10 dp top margin, and 90
			// gives 10 dp left and 20 dp top.
			if (selectEl == diagram.id){
				
				//вычислим смещение выбранного сектора по его серединному углу
				float x = (float) Math.cos(((u / 2 + inc ) * (float) (Math.PI/180)));
				float y = (float) Math.sin(((u / 2 + inc ) * (float) (Math.PI/180)));
				
				
				shapes[n1].setBounds(
						(int)( ( Math.round(x * 10) + 10) * metrics.density+0.5f), 
						(int)( ( Math.round(y * 10) + 10) * metrics.density+0.5f), 
						
						(int) (( Math.round(x * 10) + 10) * metrics.density+0.5f)+shapes[n1].getIntrinsicWidth(), 
						(int) (( Math.round(y * 10) + 10) * metrics.density+0.5f)+shapes[n1].getIntrinsicHeight());
				
			}else{
				
				shapes[n1].setBounds(
						(int) (10* metrics.density+0.5f),
						(int) (10* metrics.density+0.5f), 
						
						(int) (10* metrics.density+0.5f)+shapes[n1].getIntrinsicWidth(), 
						(int) (10* metrics.density+0.5f)+shapes[n1].getIntrinsicHeight());
				
			}
			inc += u;
		}
		// Requests a redraw so onDraw paints the new shapes.
		invalidate();
	}
}
