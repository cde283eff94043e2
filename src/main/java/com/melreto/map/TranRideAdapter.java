/*
 * Lists the rides of one transfer scheme, using the scheme index given at construction to pick an
 * entry of ShJtMap.transfer.schema_arr. Each row shows the line name, a transfer flag, the station
 * count and the first and last station. The array is read on every call, so Transfer.build must
 * have filled it first.
 */
package com.melreto.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class TranRideAdapter extends BaseAdapter
{
	private LayoutInflater inflater = null;
	
	/**
	 * Index into ShJtMap.transfer.schema_arr; it must be within that array's length.
	 */
	private int scheme = 0;
	
	public TranRideAdapter(Context context, int scheme)
	{
		inflater = LayoutInflater.from(context);
	
		this.scheme = scheme;
	}
	
	@Override
	public int getCount()
	{
		// Each ride of the chosen scheme is one row.
		return ShJtMap.transfer.schema_arr[scheme].ride_arr.length;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tran_ride_item, null);
		}
		
		// The row id mirrors the position, and is reset on each call because rows are recycled.
		convertView.setId(position);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		Transfer.Ride ride = ShJtMap.transfer.schema_arr[scheme].ride_arr[position];
		
		TextView textView = convertView.findViewById(R.id.line_name);
		textView.setText(ride.name);
		
		// Every ride after the first is a transfer; a recycled row has its flag cleared.
		textView = convertView.findViewById(R.id.ride_flag);
		if (position > 0) {
			textView.setText(R.string.change);
		} else {
			textView.setText("");
		}
		
		// Assumes each ride has at least one station. For example, 5 stations show a count of 5
		// and take the end station from index 4.
		int nStation = ride.station_arr.length;

		textView = convertView.findViewById(R.id.station_num);
		textView.setText(Integer.toString(nStation));
		
		textView = convertView.findViewById(R.id.first_staion);
		textView.setText(ride.station_arr[0]);
		
		textView = convertView.findViewById(R.id.end_staion);
		textView.setText(ride.station_arr[nStation - 1]);
		
		return convertView;
	}
}
