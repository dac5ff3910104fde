/*
 * Shows the step counter screen. It reads the target, gender and weight extras from the launching
 * intent, then fills a list with three placeholder rows that MyAdapter turns into the today, week
 * and month graphs.
 */
package com.ralbeto.oclock.phone.stepcounter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class StepCounterActivity extends Activity {
    public static String TAG="YCC_Phone_StepCounterActivity";
    private TextView mTextView;	
    ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
    MyAdapter mAdapter;
    private ImageView mSettings;
    /**
     * This must match the three positions MyAdapter.getView handles, or extra rows fall back to
     * the plain SimpleAdapter row.
     */
    public static int NUM_GRAPH_VIEW = 3;
    int mStep = 0;
    private String mTarget = "";
    private String mGender = "";
    private String mWeight = "";
    
    @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stepcounter_main);
		Intent i = this.getIntent();
		// getStringExtra returns null for a missing extra; these values are only logged in this
		// class.
		mTarget = i.getStringExtra("target_select");
		mGender = i.getStringExtra("gender_select");
		mWeight = i.getStringExtra("weight");
		Log.v(TAG," mTarget = " + mTarget + " mGender " + mGender + "  mWeight = " + mWeight);
		mTextView = (TextView) findViewById(R.id.CaltextView1);
		setListView();
	}
    private void setListView(){		
		ListView mListView = (ListView) findViewById(R.id.appList);
        // The maps stay empty, because the row content comes from the graph views that MyAdapter
        // adds and not from the from/to binding.
        for (int i = 0; i < NUM_GRAPH_VIEW ; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            mList.add(item);
        }         
        mAdapter = new MyAdapter(
                         this, 
                         mList, 
                         R.layout.weather_layout,
                         new String[] {"waether"}, 
                         new int[] {R.id.textView_weatherInfo});

		mListView.setAdapter(mAdapter);
    }  
    @Override
    protected void onPause() {
      super.onPause();
    }
    @Override
	protected void onResume() {
		super.onResume();
    }
}
