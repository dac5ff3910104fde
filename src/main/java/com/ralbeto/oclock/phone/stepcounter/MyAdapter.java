/*
 * Supplies the three rows of the step counter list, each holding one graph view. For positions 0,
 * 1 and 2, getView inflates the same row layout and adds a today, week or month graph to its graph
 * container, then sets the percent label from the stored value. Any other position keeps the row
 * that SimpleAdapter builds.
 */
package com.ralbeto.oclock.phone.stepcounter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MyAdapter extends SimpleAdapter {
	public static String TAG="YCC_Phone_MyAdapter";
    private LayoutInflater mInflater;
    private Context mContext;
    private int mStepCounterPercent = 0;
    
	public MyAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
	}
	
	public void setStepCounterPercent(int value) {
		mStepCounterPercent = value;
	}
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// Passing null instead of convertView makes the superclass build a fresh row, and
		// positions 0 to 2 then replace it with their inflated layout.
		View view = super.getView(position, null, parent);
	    mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    switch (position) {
	    case 0:
		    // A new graph view is created on every getView call, so each redraw of the row runs
		    // that view's constructor again.
		    view = mInflater.inflate(R.layout.stepcounter_s_view_layout, parent, false);
		    setTodayLayout(view);
		    Log.v(TAG, " get view 0");
		    break;
	    case 1:
		    view = mInflater.inflate(R.layout.stepcounter_s_view_layout, parent, false);
		    Log.v(TAG, " get view 1");
		    setWeekLayout(view);
		    break;
	    case 2:
		    view = mInflater.inflate(R.layout.stepcounter_s_view_layout, parent, false);
		    Log.v(TAG, " get view 2");
		    setMonthLayout(view);
		    break;		    
	    }	    		
	    return view;
	}
	
	private void setWeekLayout(View view) {
	    TextView tv = (TextView) view.findViewById(R.id.stepcounter_percent);
		// GraphWeekView also holds the TextView and overwrites this percent with its own weekly
		// average when it is measured.
		GraphWeekView gv = new GraphWeekView(mContext, tv);
	    LinearLayout graphLayout = (LinearLayout) view.findViewById(R.id.linearlayout_graph);
		graphLayout.addView(gv); 
	    tv.setText(mStepCounterPercent + "%");		
	}
	
	private void setTodayLayout(View view) {
	    TextView tv = (TextView) view.findViewById(R.id.stepcounter_percent);
		GraphTodayView gv = new GraphTodayView(mContext, tv);
	    LinearLayout graphLayout = (LinearLayout) view.findViewById(R.id.linearlayout_graph);
		graphLayout.addView(gv); 
	    tv.setText(mStepCounterPercent + "%");		
	}
	
	private void setMonthLayout(View view) {
	    TextView tv = (TextView) view.findViewById(R.id.stepcounter_percent);
		GraphMonthView gv = new GraphMonthView(mContext, tv);
	    LinearLayout graphLayout = (LinearLayout) view.findViewById(R.id.linearlayout_graph);
		graphLayout.addView(gv);
	    tv.setText(mStepCounterPercent + "%");
	}
	/**
	 * The step argument is not stored; notifying the list makes it call getView again, which
	 * rebuilds each graph.
	 */
	public void dataChange(int current_step) {
		Log.v(TAG, " notifyDataSetChanged ");
		notifyDataSetChanged();
	}
}
