/*
 * Fetches an RSS feed and turns each item element into a JSON object with its title, link,
 * publication date and author. The feed is parsed directly first and is retried through the proxy
 * connection only on a ConnectException. Any other failure is logged, and the items collected so
 * far are returned, possibly none.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.ssl.ADSURLConnection;

import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedParserUtil {
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public static JSONArray getRSSAsJSON(String feedURL) {
		JSONArray feeds = new JSONArray();
		URLConnection urlConnection = null;
		try {
			DocumentBuilder dBuilder = SecurityUtil.getDocumentBuilder();
			Document doc = null;
			try {
				doc = dBuilder.parse(feedURL);
			} catch(ConnectException ce) {
				// Direct connection failed, retry through the configured proxy
				doc = dBuilder.parse(ADSURLConnection.openURLConnectionWithProxy(new URL(feedURL)).getInputStream());
			}
			// Normalizing merges adjacent text nodes, so getTextContent returns each field in one
			// piece.
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("item");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					JSONObject obj = new JSONObject();
					Element eElement = (Element) nNode;
					// Each field comes from the first matching descendant. An item missing any of
					// the four tags throws into the catch, which ends the loop but keeps the
					// earlier items.
					obj.put("title", eElement.getElementsByTagName("title").item(0).getTextContent());
					obj.put("link", eElement.getElementsByTagName("link").item(0).getTextContent());
					obj.put("publishedDate", eElement.getElementsByTagName("pubDate").item(0).getTextContent());
					obj.put("author", eElement.getElementsByTagName("dc:creator").item(0).getTextContent());
					feeds.put(obj);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured in parsing RSS Feeds "+e.getMessage());
			e.printStackTrace();
		}
		return feeds;
	}
}
