/*
 * Lists up to two direction rows for the line held in ShJtMap.line, up first and then down. Each
 * row shows the first and last stations and the first and last departure times. A row is added
 * only when its station array is non-empty. Tapping a row reports that row's direction to the
 * registered OnLineDirClick.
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

public class LineResultAdapter extends BaseAdapter {
	private OnLineDirClick click = null;
	private LayoutInflater inflater = null;
	private List<LineDesc> descs = new ArrayList<LineDesc>();

	public LineResultAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// For up_station {"A","B","C"} and an early time of 5:0, the row reads "A → C" with first
		// time "05:00".
		if (ShJtMap.line.up_station.length > 0) {
			LineDesc desc = new LineDesc();
			desc.up = true;
			desc.fisrtTime = String.format("%02d:%02d", ShJtMap.line.up_early_hour, ShJtMap.line.up_early_minute);
			desc.lastTime = String.format("%02d:%02d", ShJtMap.line.up_late_hour, ShJtMap.line.up_late_minute);
			desc.dirString = ShJtMap.line.up_station[0] + " → " + ShJtMap.line.up_station[ShJtMap.line.up_station.length - 1];
			descs.add(desc);
		}
		if (ShJtMap.line.down_station.length > 0) {
			LineDesc desc = new LineDesc();
			desc.up = false;
			desc.fisrtTime = String.format("%02d:%02d", ShJtMap.line.down_early_hour, ShJtMap.line.down_early_minute);
			desc.lastTime = String.format("%02d:%02d", ShJtMap.line.down_late_hour, ShJtMap.line.down_late_minute);
			desc.dirString = ShJtMap.line.down_station[0] + " → " + ShJtMap.line.down_station[ShJtMap.line.down_station.length - 1];
			descs.add(desc);
		}
	}

	public void setOnLineDirClick(OnLineDirClick pClick) {
		click = pClick;
	}
	
	public int getCount() {
		return descs.size();
	}

	/**
	 * Rows are looked up by position instead, so callers must not rely on this value.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.line_detail_item, null);
		}
		// The view id holds the row position so the shared listener can find its entry; id and
		// listener are set on every bind, so recycled views point to the right row.
		convertView.setId(position);
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (click != null) {
					click.onClick(descs.get(v.getId()).up);
				}
			}
		});

		TextView dirDescView = convertView.findViewById(R.id.dir_desc);
		dirDescView.setText(descs.get(position).dirString);
		TextView firstTimeView = convertView.findViewById(R.id.first_time);
		firstTimeView.setText(descs.get(position).fisrtTime);
		TextView lastTimeView = convertView.findViewById(R.id.last_time);
		lastTimeView.setText(descs.get(position).lastTime);

		return convertView;
	}

	private class LineDesc {
		public boolean up;
		public String fisrtTime;
		public String lastTime;
		public String dirString = new String();
	}
}
