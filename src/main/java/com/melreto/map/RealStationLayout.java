/*
 * Shows the stop list for the direction stored in RealResult, highlights the currently chosen stop
 * and scrolls it near the top. Tapping a stop goes back to the previous layout, highlights the
 * tapped row and reports its index through RealResult.notifyStationChanged. RealResult.lineStop
 * itself is not changed here.
 */
package com.melreto.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class RealStationLayout extends LayoutView {

	public RealStationLayout(Context context) {
		super(context, LayoutType.RealStation, false, true);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.real_station, this, true);
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
	}
	
	private void changeStation(int item) {
		ListView listView = findViewById(R.id.station_list);
		RealLineStationAdapter adapter = (RealLineStationAdapter)listView.getAdapter();
		adapter.setCurrent(item);
		
		RealResult.notifyStationChanged(item);
	}
	
	public void show(LayoutType preType) {
		
		super.show(preType);
		
		List<LineInfoDetail.Stop> listStop = (RealResult.getUp() ? RealResult.lineInfoDetail.list_up : RealResult.lineInfoDetail.list_down);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < listStop.size(); i++) {
			list.add(listStop.get(i).name);
		}
		ListView listView = findViewById(R.id.station_list);
		RealLineStationAdapter adapter = new RealLineStationAdapter(getContext(), list);
		listView.setAdapter(adapter);
		adapter.setOnItemClick(new OnItemClick() {
			public void onClick(int item) {
				back();
				changeStation(item);
			}
		});
		adapter.setCurrent(RealResult.lineStop);
		
		// Puts the row before the current stop at the top so one earlier stop stays visible:
		// lineStop 5 puts row 4 at the top, while stop 0 is shown from row 0.
		listView.setSelectionFromTop((RealResult.lineStop > 0 ? RealResult.lineStop-1 : RealResult.lineStop), 0);
	}
}
