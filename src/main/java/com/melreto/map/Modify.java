/*
 * Downloads an XML config with 5-second connect and read timeouts. It copies service URLs and
 * version numbers from the XML into static fields of RealLine, Bulletin, MetroUpdate and
 * DataUpdate. Only the first element of each known tag is read; a missing tag leaves the earlier
 * value, and a missing attribute gives an empty string. Every exception is printed and swallowed,
 * and an opened connection is disconnected in finally. Because it blocks on network I/O, Android
 * requires it to run off the main thread.
 */
package com.melreto.map;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Modify 
{
	public static void GetModify()
	{
		HttpURLConnection conn = null;
		try 
		{
			URL url = new URL("http://map-config.example/trafficWeb/lbs/modify.xml");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			// Any status other than 200 leaves every field unchanged.
			if (conn.getResponseCode() == 200)
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				// never load external entities from the downloaded document
				builder.setEntityResolver(new EntityResolver()
				{
					@Override
					public InputSource resolveEntity(String publicId, String systemId)
					{
						return new InputSource(new StringReader(""));
					}
				});
				Document doc = builder.parse(conn.getInputStream());
				// The pd_ and px_ tags fill matching pd_ and px_ fields of RealLine; the px_ group
				// also has a dispatch-screen entry.
				NodeList nodes = doc.getElementsByTagName("pd_get_line_info_by_name");
				if(nodes.getLength() > 0)
					RealLine.pd_get_line_info_by_name = ((Element)nodes.item(0)).getAttribute("url");
				nodes = doc.getElementsByTagName("pd_get_line");
				if(nodes.getLength() > 0)
					RealLine.pd_get_line = ((Element)nodes.item(0)).getAttribute("url");
				nodes = doc.getElementsByTagName("pd_car_monitor");
				if(nodes.getLength() > 0)
					RealLine.pd_car_monitor = ((Element)nodes.item(0)).getAttribute("url");
				nodes = doc.getElementsByTagName("pd_line");
				if(nodes.getLength() > 0)
				{
					Element node = ((Element)nodes.item(0));
					String strVer = node.getAttribute("version");
					RealLine.pd_data_url = node.getAttribute("url");
					// This parse has no local catch. A non-numeric version jumps to the outer
					// handler and skips every later tag, though pd_data_url has already been set.
					RealLine.pd_new_version = Integer.parseInt(strVer);
				}
				
				
				nodes = doc.getElementsByTagName("px_get_line_info_by_name");
				if(nodes.getLength() > 0)
					RealLine.px_get_line_info_by_name = ((Element)nodes.item(0)).getAttribute("url");
				nodes = doc.getElementsByTagName("px_get_line");
				if(nodes.getLength() > 0)
					RealLine.px_get_line = ((Element)nodes.item(0)).getAttribute("url");
				nodes = doc.getElementsByTagName("px_car_monitor");
				if(nodes.getLength() > 0)
					RealLine.px_car_monitor = ((Element)nodes.item(0)).getAttribute("url");
				nodes = doc.getElementsByTagName("px_get_dispatch_screen");
				if(nodes.getLength() > 0)
					RealLine.px_get_dispatch_screen = ((Element)nodes.item(0)).getAttribute("url");				
				nodes = doc.getElementsByTagName("px_line");
				if(nodes.getLength() > 0)
				{
					Element node = ((Element)nodes.item(0));
					String strVer = node.getAttribute("version");
					RealLine.px_data_url = node.getAttribute("url");
					// As with pd_line, a non-numeric version here skips the bulletin, metro and
					// data tags.
					RealLine.px_new_version = Integer.parseInt(strVer);
				}
				
				nodes = doc.getElementsByTagName("bulletin");
				if(nodes.getLength() > 0)
				{
					Element node = ((Element)nodes.item(0));
					String strVer = node.getAttribute("version");
					try
					{
						// version is parsed before url is set, so a non-numeric version leaves
						// both fields unchanged and parsing goes on to the next tag; e.g.
						// version="3" sets new_version to 3. The metro and data blocks below
						// follow the same rule.
						Bulletin.new_version = Integer.parseInt(strVer);
						Bulletin.url = node.getAttribute("url");
					}
					catch (NumberFormatException e) { e.printStackTrace(); }
				}
				
				nodes = doc.getElementsByTagName("metro");
				if(nodes.getLength() > 0)
				{
					Element node = ((Element)nodes.item(0));
					String strVer = node.getAttribute("version");
					try
					{
						MetroUpdate.new_version = Integer.parseInt(strVer);
						MetroUpdate.url = node.getAttribute("url");
					}
					catch (NumberFormatException e) { e.printStackTrace(); }
				}
				
				nodes = doc.getElementsByTagName("data");
				if(nodes.getLength() > 0)
				{
					Element node = ((Element)nodes.item(0));
					String strVer = node.getAttribute("version");
					try
					{
						DataUpdate.new_version = Integer.parseInt(strVer);
						DataUpdate.url = node.getAttribute("url");
					}
					catch (NumberFormatException e) { e.printStackTrace(); }
				}
			}
		}
		catch (ParserConfigurationException e) { e.printStackTrace(); } 
		catch (SAXException e) { e.printStackTrace(); } 
		catch (IOException e) { e.printStackTrace(); } 
		catch (NumberFormatException e) { e.printStackTrace(); } 
		catch (Exception e) { e.printStackTrace(); }
		finally { if (conn != null) conn.disconnect(); }
	}
}
