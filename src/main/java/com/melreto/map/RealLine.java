/*
 * Keeps two sets of bus line names, pd and px, in the private "rline" SharedPreferences and
 * mirrors them into the static lists. Initialize copies the bundled rline/pd.xml and rline/px.xml
 * assets into the preferences when an asset's version attribute is higher than the stored one.
 * Read then parses the stored strings into list_pd, list_px and list_px_actual. IsUpdate and
 * Update compare the stored versions with pd_new_version and px_new_version and, when newer, fetch
 * XML from pd_data_url or px_data_url and overwrite the preferences. Updates touch only the
 * preferences, so Read must run again before the lists show new data.
 */
package com.melreto.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RealLine {
	/**
	 * Names parsed from the stored pd_line string, in document order; filled by Read and emptied
	 * at its start.
	 */
	public static List<String> list_pd = new ArrayList<String>();
	/**
	 * list_px and list_px_actual are parallel: index i in both comes from the name and actual
	 * attributes of the i-th line element.
	 */
	public static List<String> list_px = new ArrayList<String>();
	public static List<String> list_px_actual = new ArrayList<String>();
	
	/**
	 * Stored versions loaded by Read; 0 means nothing was stored for that set, which also stops
	 * IsUpdate and Update from fetching it.
	 */
	public static int pd_version = 0;
	public static int px_version = 0;
	
	/**
	 * Versions and download URLs that IsUpdate and Update compare against and fetch from; this
	 * class only reads them, so they need values before those calls.
	 */
	public static int pd_new_version = 0;
	public static int px_new_version = 0;
	public static String pd_data_url = "";
	public static String px_data_url = "";

	public static String pd_get_line_info_by_name = "http://203.0.113.10:8000/palmbus_service/PalmBusJgj/getLineInfoByName.do";
	public static String px_get_line_info_by_name = "http://203.0.113.20:8014/Project/Ver1/getLineInfoByName.ashx";

	public static String pd_get_line = "http://203.0.113.10:8000/palmbus_service/PalmBusJgj/getLine.do";
	public static String px_get_line = "http://203.0.113.20:8014/Project/Ver1/getLine.ashx";

	public static String pd_car_monitor = "http://203.0.113.10:8000/palmbus_service/PalmBusJgj/carMonitor.do";
	public static String px_car_monitor = "http://203.0.113.20:8014/Project/Ver1/carMonitor.ashx";
	
	public static String px_get_dispatch_screen = "http://203.0.113.20:8014/Project/Ver1/getdispatchScreen.ashx";

	/**
	 * Without this, an empty preference file leaves both stored versions at 0 and Update skips
	 * both sets.
	 */
	public static void Initialize(Context context) {
		write(context);
	}
	
	public static void Read(Context context) {
		read(context);
	}

	/**
	 * Uses the same test as Update, so true means Update will attempt at least one download.
	 */
	public static boolean IsUpdate() {
		if ((pd_version != 0 && pd_version < pd_new_version) || 
			(px_version != 0 && px_version < px_new_version)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Both flags start as true, so a set that needs no update doesn't fail the result; the two
	 * fetches are separate statements, so a failed pd download still lets the px download run.
	 */
	public static boolean Update(Context context) {
		boolean pd = true, px = true;
		if (pd_version != 0 && pd_version < pd_new_version) {
			pd = update_pd(context);
		}
		if (px_version != 0 && px_version < px_new_version) {
			px = update_px(context);
		}
		
		return pd && px;
	}
	
	/**
	 * Downloads the px XML and stores it under "px_line" as name|actual pairs, e.g. line elements
	 * A/X and B/Y give "A|X|B|Y". Returns true only once a "lines" element was found and its
	 * version parsed; a non-200 status, timeout, parse error or missing element returns false and
	 * leaves the preferences unchanged.
	 */
	private static boolean update_px(Context context) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(px_data_url).openConnection();
	        // Connect and read are each capped at 8 seconds, so a slow server blocks the calling
	        // thread for up to that long per phase.
	        conn.setConnectTimeout(8000);
	        conn.setReadTimeout(8000);
	        conn.setRequestMethod("GET");
	        
	        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();       
	        	try {
	    			DocumentBuilder builder = factory.newDocumentBuilder(); 
	    			// ignore external entities in data loaded from the network
	    			builder.setEntityResolver(new EntityResolver() {
	    				public InputSource resolveEntity(String publicId, String systemId) {
	    					return new InputSource(new StringReader(""));
	    				}
	    			});
	    			InputStream is = conn.getInputStream();
	    			Document doc = builder.parse(is);
	    			org.w3c.dom.NodeList items = doc.getElementsByTagName("lines");
	    			if (items.getLength() > 0) {
	    				Element ele = (Element) items.item(0);
	    				// getAttribute returns an empty string for a missing attribute, so a file
	    				// without a version throws NumberFormatException here and counts as a
	    				// failed update.
	    				int version = Integer.parseInt(ele.getAttribute("version"));
	    				items = doc.getElementsByTagName("line");
	    				String list = new String();
	    				for (int i = 0; i < items.getLength(); i++) {
	    					ele = (Element) items.item(i);
	    					String name = ele.getAttribute("name");
	    					String actual = ele.getAttribute("actual");
	    					if (i != 0) list += "|";
	    					list += name;
	    					list += "|";
	    					list += actual;
	    				}
	    				
	    				SharedPreferences sp = context.getSharedPreferences("rline", Activity.MODE_PRIVATE);
	    				SharedPreferences.Editor editor = sp.edit();
	    				editor.putInt("px_version", version);
	    				editor.putString("px_line", list);
	    				// commit writes synchronously, so the new data is saved before true is
	    				// returned.
	    				editor.commit();
	    				return true;
	    			}
	    		} catch (ParserConfigurationException e) {
	    			e.printStackTrace();
	    		} catch (SAXException e) {
	    			e.printStackTrace();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		} catch (NumberFormatException e) {
	    			e.printStackTrace();
	    		}
	        }
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Disconnecting in finally releases the connection on every path, including the early
			// return.
			if (conn != null)
				conn.disconnect();
		}
		
		return false;
	}

	/**
	 * Same flow as update_px, but keeps only the name attribute, joined by '|', under "pd_line".
	 */
	private static boolean update_pd(Context context) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(pd_data_url).openConnection();
	        conn.setConnectTimeout(8000);
	        conn.setReadTimeout(8000);
	        conn.setRequestMethod("GET");
	        
	        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();       
	        	try {
	    			DocumentBuilder builder = factory.newDocumentBuilder(); 
	    			// ignore external entities in data loaded from the network
	    			builder.setEntityResolver(new EntityResolver() {
	    				public InputSource resolveEntity(String publicId, String systemId) {
	    					return new InputSource(new StringReader(""));
	    				}
	    			});
	    			InputStream is = conn.getInputStream();
	    			Document doc = builder.parse(is);
	    			org.w3c.dom.NodeList items = doc.getElementsByTagName("lines");
	    			if (items.getLength() > 0) {
	    				Element ele = (Element) items.item(0);
	    				int version = Integer.parseInt(ele.getAttribute("version"));
	    				items = doc.getElementsByTagName("line");
	    				String list = new String();
	    				for (int i = 0; i < items.getLength(); i++) {
	    					ele = (Element) items.item(i);
	    					String name = ele.getAttribute("name");
	    					if (i != 0) list += "|";
	    					list += name;
	    				}
	    				
	    				SharedPreferences sp = context.getSharedPreferences("rline", Activity.MODE_PRIVATE);
	    				SharedPreferences.Editor editor = sp.edit();
	    				editor.putInt("pd_version", version);
	    				editor.putString("pd_line", list);
	    				editor.commit();
	    				return true;
	    			}
	    		} catch (ParserConfigurationException e) {
	    			e.printStackTrace();
	    		} catch (SAXException e) {
	    			e.printStackTrace();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		} catch (NumberFormatException e) {
	    			e.printStackTrace();
	    		}
	        }
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		
		return false;
	}
	
	private static void write(Context context) {
		write_pd(context);
		write_px(context);	
	}
	
	/**
	 * Clearing first stops repeated calls from appending duplicates; the lists are rebuilt from
	 * the preferences, not from the last download.
	 */
	private static void read(Context context) {
		list_pd.clear();
		list_px.clear();
		list_px_actual.clear();

		read_pd(context);
		read_px(context);
	}
	
	private static void read_pd(Context context) {
		SharedPreferences sp = context.getSharedPreferences("rline", Activity.MODE_PRIVATE);
		pd_version = sp.getInt("pd_version", 0);
		// With version 0 any stored string is ignored and list_pd stays empty.
		if (pd_version > 0) {
			String list = sp.getString("pd_line", "");
			if (list.length() > 0) {
				String[] items = list.split("\\|");
				for (int i = 0; i < items.length; i++) {
					list_pd.add(items[i]);
				}
			}
		}
	}
	
	private static void read_px(Context context) {
		SharedPreferences sp = context.getSharedPreferences("rline", Activity.MODE_PRIVATE);
		px_version = sp.getInt("px_version", 0);
		if (px_version > 0) {
			String list = sp.getString("px_line", "");
			if (list.length() > 0) {
				// keep trailing empty fields so name/actual pairs stay complete
				String[] items = list.split("\\|", -1);
				// Steps two fields at a time: "A|X|B|" split with -1 gives A, X, B and an empty
				// actual, so list_px becomes [A, B] and list_px_actual [X, ""].
				for (int i = 0; i < items.length; i+=2) {
					list_px.add(items[i]);
					list_px_actual.add(items[i+1]);
				}
			}
		}
	}
	
	/**
	 * Copies the bundled px asset into the preferences only when its version is higher than the
	 * stored one, so data saved by a newer network update is not replaced by the older asset.
	 */
	private static void write_px(Context context) {
		SharedPreferences sp = context.getSharedPreferences("rline", Activity.MODE_PRIVATE);
		int version = sp.getInt("px_version", 0);

		byte[] data = read_assits(context, "rline/px.xml");
		if (data != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();        
	        try {
				DocumentBuilder builder = factory.newDocumentBuilder(); 
				InputStream is = new ByteArrayInputStream(data);
				Document doc = builder.parse(is);
				org.w3c.dom.NodeList items = doc.getElementsByTagName("lines");
				if (items.getLength() > 0) {
					Element ele = (Element) items.item(0);
					int xml_version = Integer.parseInt(ele.getAttribute("version"));
					if (xml_version > version) {
						items = doc.getElementsByTagName("line");
						String list = new String();
						for (int i = 0; i < items.getLength(); i++) {
							ele = (Element) items.item(i);
							String name = ele.getAttribute("name");
							String actual = ele.getAttribute("actual");
							if (i != 0) list += "|";
							list += name;
							list += "|";
							list += actual;
						}
						SharedPreferences.Editor editor = sp.edit();
						editor.putInt("px_version", xml_version);
						editor.putString("px_line", list);
						editor.commit();
					}
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * pd counterpart of write_px; the asset's name attributes are joined by '|' into "pd_line".
	 */
	private static void write_pd(Context context) {

		SharedPreferences sp = context.getSharedPreferences("rline", Activity.MODE_PRIVATE);
		int version = sp.getInt("pd_version", 0);
				
		byte[] data = read_assits(context, "rline/pd.xml");
		if (data != null) {	
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();        
			try {
				DocumentBuilder builder = factory.newDocumentBuilder(); 
				InputStream is = new ByteArrayInputStream(data);
				Document doc = builder.parse(is);
				org.w3c.dom.NodeList items = doc.getElementsByTagName("lines");
				if (items.getLength() > 0) {
					Element ele = (Element) items.item(0);
					int xml_version = Integer.parseInt(ele.getAttribute("version"));
					if (xml_version > version) {
						items = doc.getElementsByTagName("line");
						String list = new String();
						for (int i = 0; i < items.getLength(); i++) {
							ele = (Element) items.item(i);
							String name = ele.getAttribute("name");
							if (i != 0) list += "|";
							list += name;
						}
						SharedPreferences.Editor editor = sp.edit();
						editor.putInt("pd_version", xml_version);
						editor.putString("pd_line", list);
						editor.commit();
					}
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the whole asset through a 10240-byte buffer; a missing asset, a read error or an empty
	 * file all give null, which the write methods treat as nothing to load.
	 */
	private static byte[] read_assits(Context context, String fileName) {
		int len = 0;
		int size = 0;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
		byte[] buffer = new byte[10240];
		try {
			InputStream stream = context.getAssets().open(fileName);
			try {
				while ((len = stream.read(buffer)) != -1) {
					size += len;
					outStream.write(buffer, 0, len);  
				}
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			size = 0;
			e.printStackTrace();
		}
		
		if (size > 0) return outStream.toByteArray();
		else return null;
	}
}
