/*
 * Steps through the stations of the chosen line in one direction while the map follows. The
 * position is ShJtMap.station, an index into up_station or down_station as chosen by
 * ShJtMap.line_up. show resets it to 0, and the prev and next buttons or a pick from the station
 * list move it. Each move calls selectStation to update the label and center the map. Tapping the
 * station label toggles the list, hiding the arrow buttons and setting ShJtMap.touchMap false
 * while the list is open.
 */
package com.melreto.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class LineStationLayout extends LayoutView {
	
	public LineStationLayout(Context context) {
		super(context, LayoutType.LineStation, true, true);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.line_station, this, true);
		
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		findViewById(R.id.station).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = findViewById(R.id.list_layout);
				if (view.getVisibility() == View.GONE) {
					// A new adapter is built each time the list opens.
					insertStation();
					view.setVisibility(View.VISIBLE);
					hideDirection();
					ShJtMap.touchMap = false;
					
					ListView list = findViewById(R.id.list);
					// Puts the station before the current one at the top, so the current one shows
					// just below it. For station 4, row 3 is at the top; station 0 stays at row 0.
					list.setSelectionFromTop(ShJtMap.station > 0? ShJtMap.station - 1: ShJtMap.station, 0);
				} else {
					view.setVisibility(View.GONE);
					showDirection();
					ShJtMap.touchMap = true;
				}
			}
		});
		
		findViewById(R.id.btn_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] stations = ShJtMap.line_up? ShJtMap.line.up_station: ShJtMap.line.down_station;
				// Stops at the last index: with 10 stations, next does nothing at station 9.
				if (ShJtMap.station < stations.length - 1) {
					ShJtMap.station++;
					selectStation();
				}
			}
		});
		
		findViewById(R.id.btn_prev).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ShJtMap.station > 0) {
					ShJtMap.station--;
					selectStation();
				}
			}
		});
		
	}
	
	@Override
	public void show(LayoutType preType) {
		super.show(preType);
		
		ShJtMap.station = 0;
		
		TextView dir = findViewById(R.id.dir);
		TextView station = findViewById(R.id.station);

		String[] stations = ShJtMap.line_up? ShJtMap.line.up_station: ShJtMap.line.down_station;
		// The heading reads "first → last" for the chosen direction.
		dir.setText(new StringBuilder(String.valueOf(stations[0])).append(" → ").append(stations[stations.length - 1]).toString());
		station.setText(stations[0]);
		
		showDirection();
		findViewById(R.id.list_layout).setVisibility(View.GONE);
		
		// Draws the chosen direction of the line on the map before the refresh.
		ShJtMap.line.show(ShJtMap.id, ShJtMap.line_up);
		ShJtMap.refreshView();
	}
	
	private void insertStation()  {
		ListView list = findViewById(R.id.list);
		StationAdapter adapter = new StationAdapter(getContext());
		list.setAdapter(adapter);
		adapter.setOnItemClick(new OnItemClick() {
			@Override
			public void onClick(int item) {
				ShJtMap.station = item;
				// Closing the list by a pick restores touchMap and the arrows, as a second tap on
				// the label does; the arrows come back through selectStation's showDirection.
				ShJtMap.touchMap = true;
				findViewById(R.id.list_layout).setVisibility(View.GONE);
				selectStation();
			}
		});
	}
	
	private void selectStation() {
		String[] stations = ShJtMap.line_up? ShJtMap.line.up_station: ShJtMap.line.down_station;
		TextView station = findViewById(R.id.station);
		station.setText(stations[ShJtMap.station]);
		showDirection();
		
		ShJtMap.line.center(ShJtMap.id, ShJtMap.line_up, ShJtMap.station);
		ShJtMap.refreshView();
	}
	
	private void hideDirection() {
		findViewById(R.id.btn_prev).setVisibility(View.INVISIBLE);
		findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
	}
	
	private void showDirection() {
		String[] stations = ShJtMap.line_up? ShJtMap.line.up_station: ShJtMap.line.down_station;
		// Prev shows when station > 0, next when station < length - 1; with a single station both
		// are hidden.
		findViewById(R.id.btn_prev).setVisibility(ShJtMap.station > 0? View.VISIBLE: View.INVISIBLE);
		findViewById(R.id.btn_next).setVisibility(ShJtMap.station >= stations.length - 1? View.INVISIBLE: View.VISIBLE);
	}
}
