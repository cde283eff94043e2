/*
 * Parses a line's stop lists from XML into list_up and list_down. Up to two sections, lineResults0
 * and lineResults1, are read. Each section's direction value, "true" or "false" in any case,
 * selects the list its stops fill. A section is all or nothing: any stop without an id or name
 * empties its list and fails the whole parse.
 */
package com.melreto.map;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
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

public class LineInfoDetail {
	/**
	 * A stop counts only with a non-empty id and name; modifyStation turns an empty name into
	 * null, so that fails too.
	 */
	public class Stop {
		String id;
		String name;

		public boolean valid() {
			return (id != null) && (id.length() > 0) && (name != null)
					&& (name.length() > 0);
		}
	}

	public List<Stop> list_up = new ArrayList<Stop>();
	public List<Stop> list_down = new ArrayList<Stop>();

	/**
	 * Returns true only if every present section parses and at least one list ends up non-empty.
	 */
	public boolean parse(byte[] datas) {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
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
			NodeList root_nodes = doc.getElementsByTagName("lineInfoDetails");
			if (root_nodes.getLength() > 0) {
				boolean bResult0 = true;
				boolean bResult1 = true;
				Element parentNode = (Element) root_nodes.item(0);
				NodeList lineResults0 = parentNode
						.getElementsByTagName("lineResults0");
				NodeList lineResults1 = parentNode
						.getElementsByTagName("lineResults1");

				// A missing section leaves its flag true, so it counts as success.
				if (lineResults0.getLength() > 0) {
					bResult0 = parse((Element) lineResults0.item(0));
				}

				// The second section is parsed only if the first succeeded.
				if (bResult0 && lineResults1.getLength() > 0) {
					bResult1 = parse((Element) lineResults1.item(0));
				}
				
				if (bResult0 && bResult1) {
					return list_up.size() > 0 || list_down.size() > 0;
				}
			}

		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Any direction other than "true" or "false", or a missing one, fails the section without
	 * touching either list.
	 */
	private boolean parse(Element element) {
		boolean result = false;
		String direction = parse(element, "direction");
		if (direction != null) {
			if (direction.compareToIgnoreCase("true") == 0) {
				result = parseStop(element, list_up);
			} else if (direction.compareToIgnoreCase("false") == 0) {
				result = parseStop(element, list_down);
			}
		}
		return result;
	}

	/**
	 * Clears the list first, so a second section with the same direction replaces the first. Zero
	 * stops return true with an empty list.
	 */
	private boolean parseStop(Element element, List<Stop> list) {
		list.clear();
		NodeList stopNodes = element.getElementsByTagName("stop");
		int stop_count = stopNodes.getLength();
		for (int i = 0; i < stop_count; i++) {
			Element stopNode = (Element) stopNodes.item(i);
			Stop stop = new Stop();
			stop.id = parse(stopNode, "id");
			stop.name = modifyStation(parse(stopNode, "zdmc"));
			if (!stop.valid()) {
				list.clear();
				break;
			}
			list.add(stop);
		}
		// Equal only if every stop was valid, since an invalid one empties the list.
		return (list.size() == stop_count);
	}
	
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
	 * Same lookup as LineDetail's: first matching descendant, first child's text with all
	 * whitespace removed; null when absent or empty.
	 */
	private String parse(Element parentNode, String id) {
		String result = null;
		NodeList childNode = parentNode.getElementsByTagName(id);
		if (childNode.getLength() > 0) {
			Node node = childNode.item(0);
			NodeList nodelist = node.getChildNodes();
			if (nodelist.getLength() > 0) {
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
		}
		return result;
	}
}
