/*
 * Shows each scheme in ShJtMap.transfer.schema_arr as a numbered row with an HTML itinerary. The
 * itinerary covers boarding, each transfer, the intermediate stop counts and a final walk to
 * ShJtMap.str_to. Taps on a row are passed to an OnItemClick registered by the owner.
 */
package com.melreto.map;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class TranSchemeAdapter extends BaseAdapter
{
	private LayoutInflater inflater = null;
	/**
	 * Optional; taps are ignored while it is null.
	 */
	private OnItemClick click = null;
	
	public TranSchemeAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
	}
	
	public void setOnItemClick(OnItemClick c)
	{
		click = c;
	}
	
	@Override
	public int getCount()
	{
		return ShJtMap.transfer.schema_arr.length;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tran_sheme_item, null);
		}
		
		// The position is stored as the view id so the click listener can recover the tapped
		// scheme through v.getId(). It is reset because rows are recycled.
		convertView.setId(position);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (click != null) {
					click.onClick(v.getId());
				}
			}
		});

		TextView textView = convertView.findViewById(R.id.order);
		// Numbering is 1-based: position 0 shows "1".
		textView.setText(Integer.toString(position + 1));

		Transfer.Scheme scheme = ShJtMap.transfer.schema_arr[position];

		Transfer.Ride[] ride_arr = scheme.ride_arr;
		// Assumes every scheme has at least one ride, which supplies the boarding step.
		Transfer.Ride ride = ride_arr[0];
		
		// The stop count excludes the boarding station: a ride with 6 stations reports 5.
		String desc = "<font color=\"#0080FF\">→</font> 在<font color=\"#AA0000\">" + ride.station_arr[0] +
					"</font>站乘坐<font color=\"#FF0000\">" + ride.name + "</font>,"
					+ "途经" + (ride.station_arr.length - 1) + "站,在<font color=\"#AA0000\">" + ride.station_arr[ride.station_arr.length - 1] 
					+ "</font>站下车";
		
		// Each later ride is appended after a line break as a transfer step, using the same
		// station and stop-count pattern.
		for (int i = 1; i < ride_arr.length; ++i) {
			ride = ride_arr[i];
			
			desc += ";<br><font color=\"#0080FF\">→</font> 在<font color=\"#AA0000\">" + ride.station_arr[0]
				+ "</font>" + "站换乘" + "<font color=\"#FF0000\">" + ride.name + "</font>" + ",途经"
				+ (ride.station_arr.length - 1) + "站" + ",在"
				+ "<font color=\"#AA0000\">" + ride.station_arr[ride.station_arr.length - 1] + "</font>"
				+ "站下车";
		}

		desc += ",步行到达" + ShJtMap.str_to + ";";
		
		textView = convertView.findViewById(R.id.desc);
		// Html.fromHtml turns the font tags and line breaks into styled text.
		textView.setText(Html.fromHtml(desc));
		
		return convertView;
	}
}
