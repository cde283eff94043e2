/*
 * Holds the current real-time bus query as static state shared by the layouts and RealStation: the
 * data source, the line's names, its loaded detail and stop lists, the latest arrival data, and
 * the chosen direction and stop. clear starts a new query, the getters derive request parameters
 * from these fields, and a single StationChanged listener is told when another stop is picked.
 */
package com.melreto.map;

import android.util.Log;

public class RealResult {
	public static String realName = null;
	public static String lineName = null;
	public static LineDetail lineDetail = null;
	public static LineInfoDetail lineInfoDetail = null;
	public static LineTerminal lineTerminal = null;
	public static LineVehicle lineVehicle = null;
	public static boolean net_error = false;

	public static boolean lineUp = true;
	/**
	 * -1 means no stop is chosen; it must be a valid index into the current direction's list
	 * before getStopId is called.
	 */
	public static int lineStop = -1;
	
	public static Source source = Source.PuXi;
	
	public enum Source {
		PuXi,
		PuDong,
	}
	
	public interface StationChanged {
		public void onStationChanged(int station);
	}
	/**
	 * Only one listener is held: setStationChanged replaces it, and notifyStationChanged does
	 * nothing while it is null.
	 */
	private static StationChanged onStationChanged = null;
	
	public static void clear(Source src, String name, String line) {
		source = src;
		realName = name;
		lineName = line;
		lineUp = true;
		lineStop = -1;
		lineDetail = null;
		lineInfoDetail = null;
		lineTerminal = null;
	}
	
	public static String getName() {
		return realName;
	}
	
	public static String getLineName() {
		return lineName;
	}
	
	public static String getLineId() {
		return lineDetail.line_id;
	}
	
	public static String getStopId() {
		Log.i("shjtmap", "up: "+lineUp+", lineStop: "+lineStop+", list_up size: "+lineInfoDetail.list_up.size()+", list_down size: "+lineInfoDetail.list_down.size());
		return (lineUp ? lineInfoDetail.list_up.get(lineStop).id : lineInfoDetail.list_down.get(lineStop).id);
	}
	
	public static boolean getUp() {
		return lineUp;
	}
	
	public static String getDirection() {
		return (lineUp ? "true" : "false");
	}
	
	public static void setStationChanged(StationChanged changed) {
		onStationChanged = changed;
	}
	
	public static void notifyStationChanged(int station) {
		if (onStationChanged != null) {
			onStationChanged.onStationChanged(station);
		}
	}
}
