/*
 * Builds signed HTTP GET requests for the two real-time bus sources and parses the replies into
 * line, stop and arrival objects. Each public method stamps the request with a minute-resolution
 * time string and an MD5 of a per-source key joined to that string. It then picks the PuXi or
 * PuDong endpoint and parameter format and hands the URL to getRequest. getRequest returns the raw
 * body or null, and the caller's parser decides whether a result object is returned. Monitor
 * carries arrival data back together with a flag for a failed download.
 */
package com.melreto.map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class RealStation {
	
	public static LineDetail getLineInfoByName(RealResult.Source source, String name) {
		
		String strDate = getDateString();
		String strRet = "";
		String url = "";
		try {
			if (source == RealResult.Source.PuXi) {
				// The signature is the MD5 of the PuXi key followed by strDate, and the same
				// strDate is sent as t, so both come from one getDateString call.
				strRet = getMD5String(ShJtMap.getPXMD5String()+strDate);
				
				url = RealLine.px_get_line_info_by_name + "?name=";
				// PuXi names and ids are appended as given, while the PuDong branches URL-encode
				// them as UTF-8.
				url += name;
				url += ("&my=" + strRet);
				url += ("&t=" + strDate);
			}
			else
			if (source == RealResult.Source.PuDong) {
				strRet = getMD5String(ShJtMap.getPDMD5String()+strDate);
				
				url = RealLine.pd_get_line_info_by_name + "?linename=";
				url += URLEncoder.encode(name, "utf-8");
				url += ("&my=" + strRet);
				url += ("&t=" + strDate);
			}
			
			// A null from getRequest and a failed parse both end in a null return, so callers
			// cannot tell them apart.
			byte[] bytes = getRequest(url);
			if (bytes != null) {
				LineDetail detail = new LineDetail();
				if (detail.parse(bytes))
					return detail;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static LineInfoDetail getLine(RealResult.Source source, String id) {
		
		String strDate = getDateString();
		String strRet = "";
		String url = "";
		try {
			if (source == RealResult.Source.PuXi) {
				strRet = getMD5String(ShJtMap.getPXMD5String()+strDate);
				
				url = RealLine.px_get_line + "?lineid=";
				url += id;
				url += ("&my=" + strRet);
				url += ("&t=" + strDate);
			}
			else
			if (source == RealResult.Source.PuDong) {
				strRet = getMD5String(ShJtMap.getPDMD5String()+strDate);
				
				url = RealLine.pd_get_line + "?lineid=";
				url += URLEncoder.encode(id, "utf-8");
				url += ("&my=" + strRet);
				url += ("&t=" + strDate);
			}
			
			byte[] bytes = getRequest(url);
			if (bytes != null) {
				LineInfoDetail detail = new LineInfoDetail();
				if (detail.parse(bytes))
					return detail;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static Monitor carMonitor(RealResult.Source source, String line_id, String stop_id, int lineStop, boolean up) {
		
		Monitor info = new Monitor();
		
		String strDate = getDateString();
		String strRet = "";
		String url = "";
		try {
			if (source == RealResult.Source.PuXi) {
				strRet = getMD5String(ShJtMap.getPXMD5String()+strDate);
				
				url = RealLine.px_car_monitor + "?lineid=";
				url += line_id;
				url += "&stopid=";
				url += stop_id;
				// Direction is sent to PuXi as true/false, but to PuDong as 0 for up and 1 for
				// down.
				url += ("&direction=" + (up ? "true" : "false"));
				url += ("&my=" + strRet);
				url += ("&t=" + strDate);
			}
			else {
				strRet = getMD5String(ShJtMap.getPDMD5String()+strDate);
				
				url = RealLine.pd_car_monitor + "?lineid=";
				url += URLEncoder.encode(line_id, "utf-8");
				url += "&stopid=";
				url += URLEncoder.encode(stop_id, "utf-8");
				url += ("&direction=" + (up ? "0" : "1"));
				url += ("&my=" + strRet);
				url += ("&t=" + strDate);
			}
			
			byte[] bytes = getRequest(url);
			if (bytes != null) {
				LineTerminal lineTerminal = new LineTerminal();
				// The stop index is passed to the parser along with the reply.
				if (lineTerminal.parse(bytes, lineStop))
					info.lineTerminal = lineTerminal;
			}
			else
				info.net_error = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	/**
	 * PuXi-only query that parses the reply as LineVehicle instead of LineTerminal; the station
	 * layout calls it when carMonitor yields no terminal data.
	 */
	public static Monitor getDispatchScreen(String line_id, String stop_id, int lineStop, boolean up) {
		
		Monitor info = new Monitor();
		
		String strDate = getDateString();
		String strRet = getMD5String(ShJtMap.getPXMD5String()+strDate);
		
		String url = RealLine.px_get_dispatch_screen + "?lineid=";
		url += line_id;
		url += "&stopid=";
		url += stop_id;
		url += ("&direction=" + (up ? "true" : "false"));
		url += ("&my=" + strRet);
		url += ("&t=" + strDate);
		
		byte[] bytes = getRequest(url);
		if (bytes != null) {
			LineVehicle lineVehicle = new LineVehicle();
			if (lineVehicle.parse(bytes))
				info.lineVehicle = lineVehicle;
		}
		else
			info.net_error = true;
		
		return info;
	}
	
	private static byte[] getRequest(String url) {
		
		byte[] bytes = null;
		HttpClient httpClient = null;
		try{
			HttpGet httpRequest = new HttpGet(url);  
			httpClient = new DefaultHttpClient();  
			// Both the connect and the read timeouts are 8000 ms.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000); 
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000); 
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Any status other than 200 leaves bytes null.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream inputStream = httpResponse.getEntity().getContent();
				if (inputStream != null) 
					bytes = readStream(inputStream);
			}  
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// A new client is made for each call, and its connection manager is shut down here
			// whether the request succeeded or threw.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		
		return bytes;
	}
	
	private static byte[] readStream(InputStream inputStream) {
		
		// 20 KB read buffer; the body is gathered in outputStream whatever its length.
		byte[] bytes = new byte[20*1024];
		
		int len = 0;
		int total = 0;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		try {
			while ((len = inputStream.read(bytes)) > 0) {
				total += len;
				outputStream.write(bytes, 0, len);
			}
		} 
		catch (IOException e) {
			// A read or close failure zeroes total, so partial data is discarded and null is
			// returned.
			total = 0;
			e.printStackTrace();
		}
		finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				total = 0;
				e.printStackTrace();
			}
		}
		
		// An empty body also yields null, since total stays 0.
		return (total > 0 ? outputStream.toByteArray() : null);
	}
	
	private static String getDateString() {
		Calendar c = Calendar.getInstance();
		// Produces year-month-day joined by dashes, then hour and minute with no separator between
		// day and hour; Calendar months start at 0, hence the +1.
		String s = String.format("%04d-%02d-%02d%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		return s;
	}
	
	private static String getMD5String(String value) {
		String str = MD5Util.MD5(value);
		return str;
	}
	
	/**
	 * Result of an arrival query: the methods here set at most one of the two data fields, and
	 * net_error marks a missing response.
	 */
	public static class Monitor {
		public LineTerminal lineTerminal = null;
		public boolean net_error = false;
		public LineVehicle lineVehicle = null;
	}
}
