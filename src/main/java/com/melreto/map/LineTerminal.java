/*
 * Parses an XML reply into Terminal entries sorted by time, smallest first. parse takes the first
 * result element, the first cars element inside it and every car inside that. A car is kept only
 * if Terminal.put can read all its fields and its stopdis fits lineStop. Each call empties
 * list_terminal first, and parse returns whether any car was kept.
 */
package com.melreto.map;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

public class LineTerminal {
	
	public List<Terminal> list_terminal = new ArrayList<Terminal>();
	
	/**
	 * lineStop is passed on to each Terminal.put as the bound for stopdis.
	 */
	public boolean parse(byte[] result, int lineStop) {
		Element element = null;
		list_terminal.clear();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// refuse DTDs and external entities where the parser supports it
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		factory.setExpandEntityReferences(false);
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(result));
			NodeList nl_result = doc.getElementsByTagName("result");
			if (nl_result.getLength() > 0) {
				element = (Element)nl_result.item(0);
				NodeList nl_cars = element.getElementsByTagName("cars");
				if (nl_cars.getLength() > 0) {
					element = (Element)nl_cars.item(0);
					nl_cars = element.getElementsByTagName("car");
					for (int i = 0; i < nl_cars.getLength(); i++) {
						element = (Element)nl_cars.item(i);
						Terminal terminal = new Terminal();
						if (terminal.put(element, lineStop)) {
							list_terminal.add(terminal);
						}
					}
					// Sorting happens only when a cars element exists; ObjComparator orders by
					// time ascending.
					Collections.sort(list_terminal, new ObjComparator());
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Also false when the bytes could not be parsed, since the list was emptied before
		// parsing.
		return list_terminal.size() > 0;
	}
	
	public class Terminal {
		
		public String terminal = null;
		/**
		 * -1 marks a value not yet read; put overwrites these only when all four fields are
		 * present and time is non-empty.
		 */
		public int stopdis = -1;
		public int distance = -1;
		public int time = -1;
		
		/**
		 * terminal, stopdis and distance must be non-empty, and time must be non-empty too.
		 * distance may have a fraction and is truncated: "812.7" becomes 812.
		 */
		public boolean put(Element element, int lineStop) {
			terminal = parse(element, "terminal");
			String str_stopdis = parse(element, "stopdis");
			String str_distance = parse(element, "distance");
			String str_time = parse(element, "time");
			
			if (terminal != null && terminal.length() > 0 &&
				str_stopdis != null && str_stopdis.length() > 0 &&
				str_distance != null && str_distance.length() > 0&&
				str_time != null) {
				int length = str_time.length();
				try {
					if (length > 0) {
						stopdis = Integer.parseInt(str_stopdis);
						distance = (int)Double.parseDouble(str_distance);
						if (isNumber(str_time)) {
							time = Integer.parseInt(str_time);
						} else {
							// When time is not numeric it is derived from distance: 1000 / 3.89 is
							// about 257.07, and adding 0.5 before the cast rounds that to 257.
							time = (int)(distance / 3.89f + 0.5f);
						}
						// Kept only when stopdis is positive and at most lineStop + 1. With
						// lineStop 5, stopdis 6 passes (5 - 6 + 1 = 0) and 7 fails.
						if (stopdis > 0 && lineStop - stopdis + 1 >= 0) {
							return true;
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}					
			}
			return false;
		}
		
		private boolean isNumber(String str) {
			boolean result = false;
			if (str != null && str.length() > 0) {
				try {
					Double.parseDouble(str);
					result = true;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		/**
		 * Returns the text of the first child of the first matching descendant. It returns null
		 * when the tag is missing or empty, or when that first child is an element, since an
		 * element's node value is null.
		 */
		private String parse(Element parentNode, String tagName){
			Node node;
			String tagText;
			NodeList nodeList = parentNode.getElementsByTagName(tagName);
			if (nodeList.getLength()>0) {
				node = nodeList.item(0);
				NodeList nodeList2 = node.getChildNodes();
				if (nodeList2.getLength()>0) {
					tagText = nodeList2.item(0).getNodeValue();
					if (tagText!=null) {
						// "\\s*" matches any run of whitespace, so every whitespace character is
						// removed, including those inside the text: "a b" becomes "ab".
						Pattern p = Pattern.compile("\\s*|\t|\r|\n");
				        Matcher m = p.matcher(tagText);
				        tagText = m.replaceAll("");
				        return tagText.trim();
					}
				}
			}
			return null;
		}
	}
	
	private class ObjComparator implements Comparator<Object>{

	    @Override
	    public int compare(Object arg0, Object arg1) {
	        Terminal m0 = (Terminal)arg0;
	        Terminal m1= (Terminal)arg1;
	        return m0.time - m1.time;
	    }

	}
}
