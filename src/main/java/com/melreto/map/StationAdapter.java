/*
 * Adapts the station names of ShJtMap's current line for a list, numbering each row and
 * highlighting the row at ShJtMap.station. Names are copied once in the constructor from the up or
 * down array, so a change of direction needs a new adapter. Taps on a name are reported to the
 * OnItemClick listener with the row position.
 */
package com.melreto.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StationAdapter extends BaseAdapter {
	
	private List<String> listItems = new ArrayList<String>();
	private LayoutInflater inflater = null;
	private OnItemClick click = null;
	
	public StationAdapter(Context context) {
		
		inflater = LayoutInflater.from(context);

		String[] arr = (ShJtMap.line_up ? ShJtMap.line.up_station : ShJtMap.line.down_station);
		for (int i = 0; i < arr.length; i++)
			listItems.add(arr[i]);
	}
	
	public void setOnItemClick(OnItemClick click) {
		this.click = click;
	}

	public int getCount() {
		return listItems.size();
	}

	/**
	 * Returns null; callers work with positions only.
	 */
	public Object getItem(int index) {
		return null;
	}

	public long getItemId(int index) {
		return index;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.station_item, null);
		}
		
		// Rewritten on every bind, so a recycled row always carries its current position.
		convertView.setId(position);
		
		TextView orderView = convertView.findViewById(R.id.order);
		if (position == ShJtMap.station)
			orderView.setBackgroundResource(R.drawable.station_bk_hl);
		else
			orderView.setBackgroundResource(R.drawable.station_bk);
		// Numbers are 1-based: position 0 shows 1.
		orderView.setText(Integer.toString(position + 1));
		TextView nameView = convertView.findViewById(R.id.name);
		nameView.setText(listItems.get(position));
		nameView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (click != null) {
					// the row view carries the item position as its id
					View view = (View) v.getParent().getParent();
					click.onClick(view.getId());
				}
			}
		});
		return convertView;
	}
}
