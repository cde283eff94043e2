/*
 * Lists station names numbered from 1, with one optional "current" row shown in red bold text. A
 * row click reports its position through OnItemClick.
 */
package com.melreto.map;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class RealLineStationAdapter extends BaseAdapter {

	public RealLineStationAdapter(Context context, List<String> list) {
		this.inflater = LayoutInflater.from(context);
		this.listItems = list;
	}

	private List<String> listItems = null;
	private LayoutInflater inflater = null;
	private OnItemClick click = null;

	/**
	 * -1 matches no position, so by default no row is highlighted.
	 */
	private int current = -1;

	public void setCurrent(int current) {
		this.current = current;
		notifyDataSetChanged();
	}

	public void setOnItemClick(OnItemClick click) {
		this.click = click;
	}

	@Override
	public int getCount() {
		return listItems.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.real_line_station_item, null);
		}
		// The view id holds the row position so the click listener can read it back. Recycled
		// views get their id reassigned on each bind.
		convertView.setId(position);
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (click != null) {
					click.onClick(v.getId());
				}
			}
		});

		TextView textView = convertView.findViewById(R.id.main_des);
		int color = Color.rgb(255, 0, 0);
		if (position != current) {
			color = Color.rgb(0, 0, 0);
		}
		textView.setTextColor(color);
		textView.getPaint().setFakeBoldText(position == current);
		textView.setText(listItems.get(position));

		TextView orderView = convertView.findViewById(R.id.order);
		orderView.setTextColor(color);
		orderView.getPaint().setFakeBoldText(position == current);
		// Evaluated left to right, so the numbers are added before the "." is appended: position 0
		// shows "1.", not "01.".
		orderView.setText(position + 1 + ".");

		return convertView;
	}
}
