/*
 * Shows one real-time bus line's stop list and lets the user pick a direction and a stop, storing
 * both in RealResult's static fields. show fills the header from RealResult.lineDetail and then
 * calls changeDir(true), which records the direction, marks the chosen tab and rebuilds the
 * station list from lineInfoDetail. Tapping a stop goes through fetchRealStation, which stores the
 * stop index, queries arrival data inside a WaitDialog2 task and then switches to the RealLine
 * layout. RealResult.lineDetail and lineInfoDetail must be loaded before show runs.
 */
package com.melreto.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RealLineStationLayout extends LayoutView {
	
	public RealLineStationLayout(Context context) {
		super(context, LayoutType.RealLineStation, false, true);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.real_line_station, this, true);
		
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
		
		// The up and down header rows act as direction tabs, and each tap rebuilds the station
		// list for that direction.
		findViewById(R.id.up_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeDir(true);
			}
		});
		
		findViewById(R.id.down_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeDir(false);
			}
		});
	}
	
	private void changeDir(boolean up) {
		
		// Stored first because getStopId and getUp read lineUp when a stop from this list is
		// fetched later.
		RealResult.lineUp = up;
		if (up) {
			findViewById(R.id.up_flag).setVisibility(View.VISIBLE);
			findViewById(R.id.down_flag).setVisibility(View.INVISIBLE);
		}
		else {
			findViewById(R.id.up_flag).setVisibility(View.INVISIBLE);
			findViewById(R.id.down_flag).setVisibility(View.VISIBLE);
		}
		
		// The list is built from the same stop list that getStopId indexes, so adapter positions
		// match stop indexes.
		List<LineInfoDetail.Stop> listStop = (up ? RealResult.lineInfoDetail.list_up : RealResult.lineInfoDetail.list_down);
		
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < listStop.size(); i++) {
			list.add(listStop.get(i).name);
		}
		ListView listView = findViewById(R.id.station_list);
		RealLineStationAdapter adapter = new RealLineStationAdapter(getContext(), list);
		listView.setAdapter(adapter);
		adapter.setOnItemClick(new OnItemClick() {
			public void onClick(int item) {
				// With no network the stop is not stored and no request starts; only a toast is
				// shown.
				if (NetworkDetector.check(getContext())) {
					fetchRealStation(item);
				}
				else {
					showToast(R.string.no_network);
				}
			}
		});
		
		// A direction with no stops hides the whole list section instead of showing an empty list.
		findViewById(R.id.station_list_layout).setVisibility((list.size() > 0 ? View.VISIBLE : View.GONE));
	}
	
	private void fetchRealStation(int item) {
		// Must be set before the task runs, because getStopId indexes the current direction's stop
		// list with this value.
		RealResult.lineStop = item;
		
		ListView listView = findViewById(R.id.station_list);
		RealLineStationAdapter adapter = (RealLineStationAdapter)listView.getAdapter();
		// Highlights the tapped row in the list already on screen, reusing the adapter that
		// changeDir set.
		adapter.setCurrent(item);
		
		WaitDialog2 dialog = new WaitDialog2(getContext(), new WaitDialog2.OnTask() {
			
			public boolean onBegin() {
				Counter.count();
				
				// Source, line id, stop id and direction are all read from RealResult, so they
				// reflect the stop and direction stored above.
				RealStation.Monitor monitor = RealStation.carMonitor(RealResult.source, RealResult.getLineId(), RealResult.getStopId(), RealResult.lineStop, RealResult.getUp());
				// Puxi lines without terminal data fall back to the dispatch screen
				if (monitor.lineTerminal == null && RealResult.source == RealResult.Source.PuXi) {
					monitor = RealStation.getDispatchScreen(RealResult.getLineId(), RealResult.getStopId(), RealResult.lineStop, RealResult.getUp());
				}
				// The fallback result replaces the first one entirely, so net_error comes from
				// whichever request ran last, and at most one of lineTerminal and lineVehicle ends
				// up non-null.
				RealResult.lineVehicle = monitor.lineVehicle;
				RealResult.lineTerminal = monitor.lineTerminal;
				RealResult.net_error = monitor.net_error;
				
				// Counts as success when either kind of arrival data came back.
				return (RealResult.lineTerminal != null || RealResult.lineVehicle != null);
			}
			
			public void onFinish(boolean succeed) {
				// The succeed flag is not consulted: the RealLine layout is shown in both cases,
				// and the context must be a MainActivity for this cast.
				MainActivity activity = (MainActivity)getContext();
				activity.show(selfType, LayoutType.RealLine);
			}
		});
		dialog.start();
	}
	
	public void show(LayoutType preType) {
		
		super.show(preType);
		
		TextView titleView = findViewById(R.id.title);
		titleView.setText(RealResult.getName());
		
		TextView upDescView = findViewById(R.id.up_desc);
		// The up row reads start stop → end stop; the down row below reverses the pair.
		upDescView.setText(RealResult.lineDetail.start_stop + " \u2192 " + RealResult.lineDetail.end_stop);
		TextView upFirstTimeView = findViewById(R.id.up_first_time);
		upFirstTimeView.setText(RealResult.lineDetail.start_earlytime);
		TextView upLastTimeView = findViewById(R.id.up_last_time);
		upLastTimeView.setText(RealResult.lineDetail.start_latetime);
		
		// The return direction is shown only when both its first and last times are present;
		// otherwise its row and tab are removed from the layout.
		if (RealResult.lineDetail.end_earlytime != null && RealResult.lineDetail.end_latetime != null) {
			findViewById(R.id.down_view).setVisibility(View.VISIBLE);
			findViewById(R.id.down_layout).setVisibility(View.VISIBLE);
			
			TextView downDescView = findViewById(R.id.down_desc);
			downDescView.setText(RealResult.lineDetail.end_stop + " \u2192 " + RealResult.lineDetail.start_stop);
			TextView downFirstTimeView = findViewById(R.id.down_first_time);
			downFirstTimeView.setText(RealResult.lineDetail.end_earlytime);
			TextView downLastTimeView = findViewById(R.id.down_last_time);
			downLastTimeView.setText(RealResult.lineDetail.end_latetime);
		}
		else {
			findViewById(R.id.down_view).setVisibility(View.GONE);
			findViewById(R.id.down_layout).setVisibility(View.GONE);
		}
		
		// Every show starts on the up direction, whatever was chosen before.
		changeDir(true);
	}
}
