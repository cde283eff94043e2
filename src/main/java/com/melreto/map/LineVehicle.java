/*
 * Parses an XML reply into Vehicle entries, each holding a vehicle string and a time string. parse
 * takes the first result element, the first cars element inside it and each car inside that,
 * keeping the cars whose put succeeds. list_vehicle is emptied at the start of each call, and
 * parse returns whether it holds anything. No field is read as a number and no sorting is done, so
 * entries keep document order.
 */
package com.melreto.map;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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

public class LineVehicle {
	
	public List<Vehicle> list_vehicle = new ArrayList<Vehicle>();
	
	public boolean parse(byte[] result) {
		Element element = null;
		list_vehicle.clear();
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
						Vehicle vehicle = new Vehicle();
						if (vehicle.put(element)) {
							list_vehicle.add(vehicle);
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A parse, SAX or IO error is printed and leaves the list empty, giving false.
		return list_vehicle.size() > 0? true: false;
	}
	
	public class Vehicle {
		
		public String vehicle = null;
		public String time = null;
		
		public Vehicle() {
			vehicle = null;
			time = null;
		}
		
		/**
		 * A car is kept only when both fields are non-empty and neither is the text "null" in any
		 * letter case, so "NULL" is rejected. On rejection both fields stay null.
		 */
		public boolean put(Element element) {
			boolean result = false;
			String str_vehicle = parse(element, "vehicle");
			String str_time = parse(element, "time");
			if (str_vehicle != null && str_vehicle.length() > 0 &&
				str_time != null && str_time.length() > 0 && 
				str_vehicle.compareToIgnoreCase("null") != 0 && str_time.compareToIgnoreCase("null") != 0) {
				vehicle = str_vehicle;
				time = str_time;
				result = true;
			}
			return result;
		}
		
		private String parse(Element parentNode, String tagName){
			Node node;
			String tagText;
			// getElementsByTagName searches all descendants, so a nested element with the same tag
			// counts if it comes first.
			NodeList nodeList = parentNode.getElementsByTagName(tagName);
			if (nodeList.getLength()>0) {
				node = nodeList.item(0);
				NodeList nodeList2 = node.getChildNodes();
				if (nodeList2.getLength()>0) {
					tagText = nodeList2.item(0).getNodeValue();
					if (tagText!=null) {
						// Every whitespace character is removed, not just those at the ends, so
						// "12 min" becomes "12min".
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
}
