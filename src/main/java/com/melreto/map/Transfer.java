/*
 * Java side of a transit search done in the native library shjtmap. search, cancel and getResult
 * run in native code. build then copies the schemes found, and their rides and stations, into
 * plain Java arrays, which the adapters and layouts read. The int constants are the result codes
 * that TranLayout compares with getResult.
 */
package com.melreto.map;

public class Transfer
{
	public static final int kSuccess = 0;
	public static final int kNothing = 1;
	public static final int kTooShort = 2;
	public static final int kException = 3;
	
	public class Ride
	{
		public String name;
		/**
		 * Empty arrays rather than null, so code that reads them before build sees length zero.
		 */
		public String[] station_arr = new String[0];
	}
	
	public class Scheme
	{
		public Ride[] ride_arr = new Ride[0];
	}
	
	public Scheme[] schema_arr = new Scheme[0];
	
	public int result = kNothing;
	
	/**
	 * TranLayout calls this on a worker thread while cancel comes from the UI thread, so the
	 * native side receives calls from two threads.
	 */
	public native boolean search(float x_from, float y_from, float x_to, float y_to, int hour, int minute);
	
	public native int getResult();

	public native void cancel();
	
	public native int getSchemeCount();
	
	public native int getRideCount(int scheme);
	
	public native String getRideName(int scheme, int ride);
	
	public native String[] getRideStation(int scheme, int ride);
	
	public native void showScheme(int scheme, int ride);
	
	/**
	 * Replaces schema_arr with a new array. It queries the native side for the scheme count, each
	 * scheme's ride count, and each ride's name and stations.
	 */
	public void build()
	{
		int nScheme = getSchemeCount();
		schema_arr = new Scheme[nScheme];
		
		for (int i = 0; i < nScheme; ++i) {
			Scheme scheme = new Scheme();
			schema_arr[i] = scheme;
			
			int nRide = getRideCount(i);
			scheme.ride_arr = new Ride[nRide];
			
			for (int j = 0; j < nRide; ++j) {
				Ride ride = new Ride();
				scheme.ride_arr[j] = ride;
				
				ride.name = getRideName(i, j);
				ride.station_arr = getRideStation(i, j);
			}
		}
	}
	
	static {
		// Loaded when the class is initialised, before any native method can be called.
		System.loadLibrary("shjtmap");
	}
}
