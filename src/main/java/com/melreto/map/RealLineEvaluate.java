/*
 * Holds an evaluation form in static fields; submit passes company, lineName, starLevel, contact
 * and context to the native submit2 from the library loaded at class initialization, and returns
 * its result.
 */
package com.melreto.map;

public class RealLineEvaluate {
	public static int company = 0;
	public static String lineName = new String();
	public static int starLevel = 0;
	public static String contact = new String();
	public static String context = new String();
	
	static {
        System.loadLibrary("shjtmap");
    }

	public static boolean submit() {
		return submit2(company, lineName, starLevel, contact, context);
	}
	
	public static native void cancel();
	private static native boolean submit(String device_id, int route, String contact, String comment);
	private static native boolean submit2(int company_id, String route, int evaluate, String contact, String comment);
}
