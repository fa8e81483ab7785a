/*
 * Builds a vertical list of bar-chart rows, each comparing a previous count with a current count,
 * and ends it with a legend row whose labels are filled in later. setListBean inflates one row per
 * StatItem, appends the legend, and keeps the legend's two text views in fields. setTextView then
 * writes period names into those fields, so it only has an effect after setListBean has run with a
 * non-empty list.
 */
package edu.zenveza.learningmachineandroidapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppUtils;

import edu.zenveza.learningmachineandroidapp.word.R;

import app.update.bean.StatItem;

import java.util.List;

public class HistogramLayout extends LinearLayout {
	
	public Context context;
	
	public TextView  columnar1;
	public TextView  columnar2;

	public HistogramLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}
	
	public final void setContext(Context context){
		this.context=context;
	}
	
	/**
	 * Each call appends rows after any existing children. A null or empty list adds nothing, not
	 * even the legend, and leaves columnar1 and columnar2 as they were.
	 */
	public void setListBean(List<StatItem> list){
		if(list!=null&&list.size()>0){
			for (int i = 0; i < list.size(); i++) {
				View view=LayoutInflater.from(context).inflate(R.layout.histogram, null,false);
				StatItem statisticBean=list.get(i);
				LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(context, 60));
				((TextView) (view.findViewById(R.id.number1))).setText(statisticBean.previousCount+"");
				((TextView) (view.findViewById(edu.zenveza.learningmachineandroidapp.mine.R.id.content))).setText(statisticBean.content);
				((TextView) (view.findViewById(R.id.number2))).setText(statisticBean.currentCount+"");
				
				View columnar_left=view.findViewById(R.id.columnar_left);
				View columnar_right=view.findViewById(R.id.columnar_right);
				// Bar width grows linearly with the count. A previousCount of 30 passes 60 to
				// AppUtils.dp, and a count of 0 gives a zero-width bar.
				columnar_left.getLayoutParams().width=AppUtils.dp(context, statisticBean.previousCount * 2);
				columnar_right.getLayoutParams().width=AppUtils.dp(context, statisticBean.currentCount * 2);
				view.setLayoutParams(params);
				addView(view);
			}
			View view=LayoutInflater.from(context).inflate(R.layout.explain, null,false);
			columnar1=(TextView) view.findViewById(R.id.columnar_left);
			columnar2=(TextView) view.findViewById(R.id.columnar_right);
			addView(view);
		}
		invalidate();
	}
	
	/**
	 * Any type other than "day" or "week", null included, gets the month labels.
	 */
	public void setTextView(String type){
		if(columnar1!=null){
			if("day".equals(type)) {//day week month
				columnar1.setText("昨天");
			}else if("week".equals(type)){
				columnar1.setText("上周");
			}else{
				columnar1.setText("上月");
			}
		}
		if(columnar2!=null){
			if("day".equals(type)) {//day week month
				columnar2.setText("今天");
			}else if("week".equals(type)){
				columnar2.setText("本周");
			}else{
				columnar2.setText("本月");
			}
		}
	}

}
