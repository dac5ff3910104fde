/*
 * Shows heart-rate records in a list: onCreate calls getData, which queries the provider's
 * MainTable URI and turns each row into a map of start time, stop time, average and maximum, then
 * hands the list to mainAdapter, which binds one recycled row view per record. The list is read
 * once at creation, so it shows the provider's data only as of that moment.
 */
package com.ralbeto.phone.heartratecounter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists heart-rate records read from the MainTable path of the com.ralbeto.phone.heartratecounter
 * provider.
 */
public class HeartRateCounter extends Activity {
	private static final String TAG = "HeartRateCounter";
	private static final String AUTHORITY = "com.ralbeto.phone.heartratecounter";
	private TextView data ;
	private ListView mainListView;
	public static final Uri CONTENT_URI = Uri.parse("content://" +
					 AUTHORITY + "/" + "MainTable");
	List<HashMap<String, Object>> showlist = new ArrayList<HashMap<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heart_rate_count);
		showlist=getData();
		// textView_data is cleared only when records exist, so its layout text stays when the list
		// is empty.
		if(showlist.size()!=0)
		{
			data=(TextView)findViewById(R.id.textView_data);
			data.setText("");
		}
		mainListView = (ListView)findViewById(R.id.heartrateList); 	     
		mainListView.setAdapter(new mainAdapter(HeartRateCounter.this , showlist));
				
	}   	
	
    private List<HashMap<String , Object>> getData() { 
    	List<HashMap<String , Object>> allList=new ArrayList<HashMap<String , Object>>();
    	ContentResolver cv = getContentResolver();
    	// A null cursor, as when no provider answers, leaves the list empty.
    	Cursor cursor = cv.query(CONTENT_URI, null, null, null, null);   
    	if ( cursor != null ) { 

    		Log.d(TAG ,"listivew_getdata" + cursor.getCount() );
    		cursor.moveToFirst(); 
    		for ( int i = 0; i < cursor.getCount(); i++ ) {
    			HashMap<String,Object> item = new HashMap<String,Object>();
    			// Columns are read by position with column 0 skipped, so the provider must return
    			// start and stop times as strings in columns 1 and 2 and average and maximum as
    			// integers in 3 and 4.
    			item.put("start_time",cursor.getString(1));
    			item.put("stop_time",cursor.getString(2));
    			item.put("item_avg", cursor.getInt(3));
    			item.put("item_max", cursor.getInt(4));
    			allList.add(item);   			     			
    			cursor.moveToNext(); 
    		} 
    		cursor.close();
    	} 
    	return allList; 
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.heart_rate_count, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without further action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	public class mainAdapter extends BaseAdapter {
		List<HashMap<String , Object>> eventlist = null;
		private LayoutInflater myInflater;
		private Context mContext;
		ViewHolder holder=null;
		private int size;
		public mainAdapter(Context context , List<HashMap <String , Object>> list) {

			myInflater = LayoutInflater.from(context);
			mContext = context;
			eventlist = list;
			// The count is fixed here, so later changes to the list don't change how many rows the
			// view shows.
			size = eventlist.size();
		}
		@Override
		public int getCount() {
			return size;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A recycled view already carries its ViewHolder as a tag, so the four view lookups
			// run only for newly inflated rows.
			if ( convertView == null ) {
				convertView = myInflater.inflate(R.layout.single_item_layout,parent, false);
				holder= new ViewHolder();
				holder.starttv=(TextView)convertView.findViewById(R.id.start_tv);
				holder.stoptv=(TextView)convertView.findViewById(R.id.stop_tv);
				holder.avgtv=(TextView)convertView.findViewById(R.id.avg_tv);
				holder.maxtv=(TextView)convertView.findViewById(R.id.max_tv);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			holder.starttv.setText(eventlist.get(position).get("start_time").toString());
			holder.stoptv.setText(eventlist.get(position).get("stop_time").toString());
			// An item_avg of 72 shows as AVG: 72 bpm.
			holder.avgtv.setText("AVG: "+eventlist.get(position).get("item_avg").toString()+" bpm");
			holder.maxtv.setText("MAX: "+eventlist.get(position).get("item_max").toString()+" bpm");
			
			return convertView;
		}
		class ViewHolder{
			TextView starttv;
			TextView stoptv;
			TextView avgtv;
			TextView maxtv;
			
		}
	}
}
