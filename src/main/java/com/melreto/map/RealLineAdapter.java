/*
 * Feeds a horizontal strip of alternating road and station columns for one bus line: setStation
 * supplies the station names, setTerminal places bus markers and setCurrent highlights one
 * station. getCount returns twice the station count plus one; even positions are road segments and
 * odd positions stations, with station index (position - 1) / 2. Every row gets the height
 * computed from the longest name, and station clicks reach the OnItemClick listener as a station
 * index.
 */
package com.melreto.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealLineAdapter extends BaseAdapter {
    /**
     * Station names with one character per line, built by tranList for vertical text.
     */
    private List<String> listItems = new ArrayList<String>();
    /**
     * Adapter positions where a bus is drawn; duplicates count as several buses at the same spot.
     */
    private List<Integer> listTerminals = new ArrayList<Integer>();
    private LayoutInflater inflater = null;
    private OnItemClick click = null;
    /**
     * Index of the highlighted station, -1 when none; reset by setStation.
     */
    private int current = -1;
    private int width = 0;
    private int height = 0;
    private Context context = null;
    
    public RealLineAdapter(Context context, List<String> listItems, int width) {
        inflater = LayoutInflater.from(context);
        current = -1;
        this.context = context;
        
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // Converts the width from dp to pixels, rounding to nearest; e.g. 40 dp at density 2.0
        // gives 80.
        this.width = (int) (width * dm.density + 0.5f);
        tranList(listItems);
    }
    
    public int getWidth() {
    	return width;
    }
    
    public int getHeight() {
    	return height;
    }
    
    /**
     * Maps each value v to position (RealResult.lineStop - (v - 1)) * 2, e.g. lineStop 10 and v 3
     * give 16, the road column between stations 7 and 8; the result is always even.
     */
    public void setTerminal(List<Integer> listItems) {
    	listTerminals.clear();
    	for (int i = 0; i < listItems.size(); i++) {
    		int stopdis = listItems.get(i) - 1;
    		int car = RealResult.lineStop - stopdis;
    		car *= 2;
    		listTerminals.add(car);
    	}
    }
    
    public void setStation(List<String> listItems) {
    	current = -1;
        tranList(listItems);
    }
    
    public void setCurrent(int current) {
    	this.current = current;
    	this.notifyDataSetInvalidated();
    }
    
    public void setOnItemClick(OnItemClick click) {
    	this.click = click;
    }
    
    /**
     * E.g. a 1080 px screen with 120 px columns gives item_count 8, and item 5 scrolls to (12 + 1
     * - 8 + 1) * 120 = 720; negative offsets near the start are clamped to 0.
     */
    public void scrollTo(HorizontalScrollView view, int item) {
    	DisplayMetrics dm = new DisplayMetrics();
        ((Activity) view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
    	int item_count = dm.widthPixels / width - 1;
    	int x = ((item + 1) * 2 + 1 - item_count + 1) * width;
    	if (x < 0) x = 0;
    	
		view.scrollTo(x, 0);
    	view.invalidate();
    }
    
	@Override
	public int getCount() {
        return listItems.size() * 2 + 1;
    }

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {              
            convertView = inflater.inflate(R.layout.real_line_item, null);  
		}

		TextView textView = convertView.findViewById(R.id.main_des);
		ImageView busImg = convertView.findViewById(R.id.bus_img);
		ImageView roadImg = convertView.findViewById(R.id.road_img);
		ImageView stationImg = convertView.findViewById(R.id.station_img);
		ImageView busNumImg = convertView.findViewById(R.id.bus_num);

		View changedView = convertView.findViewById(R.id.changed);
		
		if (position % 2 == 0) {
			convertView.setEnabled(false);
			// Counts buses on this road column: one shows the bus icon alone, two adds the
			// real_bus_2 badge, three or more the real_bus_3 badge.
			int bus_num = Collections.frequency(listTerminals, position);
			busImg.setVisibility(bus_num > 0 ? View.VISIBLE : View.INVISIBLE);
			
			if (bus_num == 2)
				busNumImg.setImageResource(R.drawable.real_bus_2);
			else if (bus_num > 2)
				busNumImg.setImageResource(R.drawable.real_bus_3);
			busNumImg.setVisibility(bus_num > 1 ? View.VISIBLE : View.INVISIBLE); 
			
			textView.setVisibility(View.GONE);
			roadImg.setImageResource(R.drawable.real_road_bg);
			stationImg.setVisibility(View.GONE);
			// A recycled station view must not keep reporting its old station.
			changedView.setOnClickListener(null);
		}
		else {
			int item = (position - 1) / 2;

			convertView.setEnabled(true);
			// The station index is stored as the view id so the click listener below can read it
			// back.
			convertView.setId(item);
			
			busImg.setVisibility(listTerminals.contains(position) ? View.VISIBLE : View.INVISIBLE);
			busNumImg.setVisibility(View.INVISIBLE);

			roadImg.setImageResource(R.drawable.real_station_bg);
			
			// Earlier stations get no marker, the current one is bold red with its marker and
			// later ones get the pass marker; with current at -1 every station takes the last
			// branch.
			if (item < current) {
				textView.getPaint().setFakeBoldText(false);
				textView.setTextColor(Color.rgb(0x00, 0x00, 0x00));
				stationImg.setVisibility(View.GONE);
			} else if (item == current) {
				textView.getPaint().setFakeBoldText(true);
				textView.setTextColor(Color.rgb(0xFF, 0x00, 0x00));
				stationImg.setImageResource(R.drawable.real_curr_station);
				stationImg.setVisibility(View.VISIBLE);
			} else {
				textView.getPaint().setFakeBoldText(false);
				textView.setTextColor(Color.rgb(0x00, 0x00, 0x00));
				stationImg.setImageResource(R.drawable.real_can_pass_station);
				stationImg.setVisibility(View.VISIBLE);
			}
			
			textView.setVisibility(View.VISIBLE);
			textView.setText(listItems.get(item));
		
			changedView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		    		if (click != null) {
		    			// Reads the id from the clicked view's grandparent, so this relies on that
		    			// ancestor being the row whose id was set above.
		    			View parent = (View) v.getParent().getParent();
		    			click.onClick(parent.getId());
		    		}
				}
			});
		}
		
		DisplayMetrics dm = new DisplayMetrics();
        ((Activity) parent.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(
        			AbsListView.LayoutParams.WRAP_CONTENT, this.height);
        convertView.setLayoutParams(param);          
        	
		return convertView;
	}
	
	// 构造布局项要展示的数据列表  
    private void tranList(List<String> list) {
    	String str;
    	listItems.clear();
    	
    	// Each name becomes one character per line, with 【 and 】 swapped for their vertical forms
    	// ︻ and ︼; the row height is (longest name length * 16 + 60) dp, e.g. 5 characters give
    	// 140 dp.
    	int max_char = 0;
        for (int i = 0; i < list.size(); i++) {
        	str = list.get(i);
        	if (max_char < str.length()) max_char = str.length();
        	
        	StringBuffer buf = new StringBuffer();
        	for (int j = 0; j < str.length(); j++) {
        		if (str.charAt(j) == '【') buf.append('︻');
        		else if (str.charAt(j) == '】') buf.append('︼');
        		else buf.append(str.charAt(j));
        		
        		buf.append('\n');
        	}
            listItems.add(buf.toString());
        }

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        height = (int) ((max_char * 16 + 60) * dm.density + 1.0f);

    }
}
