/*
 * Provides the Java side of a native line library: every method is native, and the public fields
 * hold line data that other classes read, such as the station arrays and service times that
 * LineResultAdapter formats.
 */
package com.melreto.map;

public class Line {
	static {
		System.loadLibrary("shjtmap");
	}

	public String[] name_arr = new String[0];
	public int[] type_arr = new int[0];
	public int up_early_hour = 0;
	public int up_early_minute = 0;
	public int up_late_hour = 0;
	public int up_late_minute = 0;
	public int down_early_hour = 0;
	public int down_early_minute = 0;
	public int down_late_hour = 0;
	public int down_late_minute = 0;
	public String[] up_station = new String[0];
	public String[] down_station = new String[0];

	public native boolean search(String keyword);

	public native void cancel();

	public native boolean fetch(int item);

	public native void show(int item, boolean selected);
	
	public native void center(int item, boolean up, int station);

	public native void showAroundStation(int item);
	
	public native boolean aroundSearch(float lng, float lat, float r);
}
