/*
 * Parses one line's XML description into string fields and turns its first and last service times
 * into comparable integers. parse reads the first linedetail element and pulls each field through
 * the private parse helper. Station names pass through modifyStation and times through parseTime.
 * The get*Time methods expect the "HH:MM" strings that parseTime produces.
 */
package com.melreto.map;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LineDetail {
	public String line_id = null;
	public String line_name = null;
	public String start_stop = null;
	public String end_stop = null;
	public String start_earlytime = null;
	public String start_latetime = null;
	public String end_earlytime = null;
	public String end_latetime = null;
	
	/**
	 * Encodes "HH:MM" as HHMM, for example "05:30" gives 530; a null or non-numeric field throws.
	 */
	public int getStartEarlyTime() {
		String []times = start_earlytime.split(":");
		return Integer.parseInt(times[0]) * 100 + Integer.parseInt(times[1]);
	}
	
	public int getStartLateTime() {
		String []times = start_latetime.split(":");
		int earlytime = getStartEarlyTime();
		int latetime = Integer.parseInt(times[0]) * 100 + Integer.parseInt(times[1]);
		// A last time at or before the first rolls into the next day: first "05:30" and last
		// "00:30" give 30 + 10000 = 10030, which sorts after 530.
		if (latetime <= earlytime) latetime += 10000;
		return latetime;
	}
	
	public int getEndEarlyTime() {
		String []times = end_earlytime.split(":");
		return Integer.parseInt(times[0]) * 100 + Integer.parseInt(times[1]);
	}
	
	public int getEndLateTime() {
		String []times = end_latetime.split(":");
		int earlytime = getEndEarlyTime();
		int latetime = Integer.parseInt(times[0]) * 100 + Integer.parseInt(times[1]);
		if (latetime <= earlytime) latetime += 10000;
		return latetime;
	}

	public boolean parse(byte[] datas) {
		boolean result = false;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// Rejects documents with a DOCTYPE; if the parser lacks this feature, the exception is
			// ignored and parsing goes on.
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support this feature
		}
		DocumentBuilder docBuilder = null;
		Document doc = null;
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
			InputStream input = new ByteArrayInputStream(datas);
			doc = docBuilder.parse(input);
			// Only the first linedetail element is read; without one, the fields keep their
			// previous values.
			NodeList root_nodes = doc.getElementsByTagName("linedetail");
			if (root_nodes.getLength() > 0) {
				Element parentNode = (Element) root_nodes.item(0);
				line_id = parse(parentNode, "line_id");
				line_name = parse(parentNode, "line_name");
				start_stop = modifyStation(parse(parentNode, "start_stop"));
				end_stop = modifyStation(parse(parentNode, "end_stop"));
				start_earlytime = parseTime(parse(parentNode, "start_earlytime"));
				start_latetime = parseTime(parse(parentNode, "start_latetime"));
				end_earlytime = parseTime(parse(parentNode, "end_earlytime"));
				end_latetime = parseTime(parse(parentNode, "end_latetime"));
			}

		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Success needs id, name, both stops and both start-direction times; the end-direction
		// times may be null.
		result = (line_id != null) && (line_name != null) && (start_stop != null)
			&& (end_stop != null) && (start_earlytime != null) && (start_latetime != null)
			&& (start_stop.length() > 0) && (end_stop.length() > 0) && (line_id.length() > 0);
		return result;
	}
	
	/**
	 * Turns ASCII and full-width parentheses into 【】, so "A(B)" becomes "A【B】"; null or empty
	 * becomes null, which makes validation fail.
	 */
	private String modifyStation(String name) {
		if (name != null && name.length() > 0) {
			name = name.replace("(", "【");
			name = name.replace("（", "【");
			name = name.replace(")", "】");
			name = name.replace("）", "】");
		} else {
			name = null;
		}
		return name;
	}
	
	/**
	 * Pads to two digits: "7:5" gives "07:05", parts after the second are ignored, and "123:4"
	 * gives null.
	 */
	private String parseTime(String time) {
		String newTime = null;
		if (time != null) {
			String times[] = time.split(":");
			if (times.length >= 2) {
				String hour = times[0];
				String minute = times[1];
				if (hour.length() == 1) hour = "0" + hour;
				if (minute.length() == 1) minute = "0" + minute;
				if (hour.length() == 2 && minute.length() == 2) {
					newTime = hour + ":" + minute;
				}
			}
		}
		return newTime;
	}
	
	/**
	 * Takes the first matching descendant anywhere under parentNode and reads only its first child
	 * node. All whitespace is removed, including inner spaces, so " 12 3 " gives "123"; a missing
	 * or empty element gives null.
	 */
	private String parse(Element parentNode, String id) {
		String result = null;
		NodeList childNode = parentNode.getElementsByTagName(id);
		if (childNode.getLength() > 0) {
			Node node = childNode.item(0);
			Node childN = node.getFirstChild();
			if (childN != null) {
				String value = childN.getNodeValue();
				if (value != null) {
					Pattern p = Pattern.compile("\\s*|\t|\r|\n");
					Matcher m = p.matcher(value);
					value = m.replaceAll("");
					value = value.trim();
					result = value;
				}
			}
		}
		return result;
	}
}
