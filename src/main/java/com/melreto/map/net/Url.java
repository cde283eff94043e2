/*
 * Builds the request URLs for three servers: line lookups and transfers, real-time bus data, and
 * app service endpoints such as comments, feedback and version. Free-text parameters are
 * URL-encoded first, while numeric parameters are appended as plain text. Nothing is sent here;
 * callers pass the returned string to their own requests.
 */
package com.melreto.map.net;

import com.melreto.map.data.transfer.BusTransfer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Url {
	private static final String BusServerHost = "http://transit.example:8088/";
	private static final String OtherServerHost = "http://transit.example:8081/";
	private static final String RealBusServerHost = "http://transit.example:8082/";
	
	public static String linePrompt(String key) {
		try {
			// UTF-8 encoding turns spaces into '+' and non-ASCII characters into percent escapes.
			// If the charset were rejected, the key would go out unencoded, because the
			// reassignment never happens.
			key = URLEncoder.encode(key, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return BusServerHost + "linePrompt?key=" + key;
	}
	
	public static String lineSearch(String key) {
		try {
			key = URLEncoder.encode(key, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return BusServerHost + "lineSearch?key=" + key;
	}
	
	public static String lineInfo(String name) {
		try {
			name = URLEncoder.encode(name, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return BusServerHost + "lineInfo?name=" + name;
	}
	
	public static String lineDetail(String name, boolean up) {
		try {
			name = URLEncoder.encode(name, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The path is lineDetail2, and the direction is sent as the literal text true or false.
		return BusServerHost + "lineDetail2?name=" + name + "&up=" + (up ? "true" : "false");
	}
	
	public static String aroundLine(float longitude, float latitude, float radius) {
		// Floats use Java's default text form, so 113.25f appears as 113.25; no encoding is
		// applied to these values.
		return BusServerHost + "aroundSearch?x=" + longitude + "&y=" + latitude + "&radius=" + radius;
	}
	
	public static String busTransfer(float longitudeStart, float latitudeStart, float longitudeEnd, float latitudeEnd, BusTransfer.Type type, int hour, int minute, boolean rideMetro) {
		// The route type is sent as its enum ordinal, so reordering the BusTransfer.Type constants
		// changes the request. The time is not zero-padded: hour 9 and minute 5 give "9:5". The
		// metro flag is inverted: 0 when rideMetro is true and 1 when it is false.
		return BusServerHost + "transfer?sx=" + longitudeStart + "&sy=" + latitudeStart + "&ex=" + longitudeEnd + "&ey=" + latitudeEnd +
		"&type=" + type.ordinal() + "&time=" + hour + ":" + minute + "&metro=" + (rideMetro ? 0 : 1);
	}
	
	public static String rlsVersion() {
		return RealBusServerHost + "app/rls/version";
	}
	
	public static String rlsNames() {
		return RealBusServerHost + "app/rls/names";
	}
	
	public static String carMonitor() {
		return RealBusServerHost + "app/rls/monitor";
	}
	
	public static String comments() {
		return OtherServerHost + "app/srv/comments";
	}
	
	public static String feedback() {
		return OtherServerHost + "app/srv/feedback";
	}
	
	public static String version() {
		return OtherServerHost + "app/srv/version";
	}
	
	public static String announcement() {
		return OtherServerHost + "app/srv/announcement";
	}
	
	public static String android() {
		return OtherServerHost + "app/srv/android";
	}
}
