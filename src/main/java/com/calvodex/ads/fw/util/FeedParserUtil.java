/*
 * Downloads an RSS feed and turns each item element into a JSON object with title, link,
 * publishedDate and author, kept in document order. Parsing first fetches the URL directly. Only
 * when that attempt fails with ConnectException does it fetch again through ADSURLConnection's
 * proxy-aware connection. Any other failure is logged and the items gathered so far are returned,
 * so an unreachable or malformed feed gives an empty array.
 */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.ssl.ADSURLConnection;

import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs from the feed
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = null;
            try {
                doc = dBuilder.parse(feedURL);
            } catch (ConnectException ce) {
                doc = dBuilder.parse(ADSURLConnection.openURLConnectionWithProxy(new URL(feedURL)).getInputStream());
            }
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("item");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    JSONObject obj = new JSONObject();
                    Element eElement = (Element) nNode;
                    // Each item must contain title, link, pubDate and dc:creator. If one is
                    // missing, item(0) is null, the resulting exception ends the loop, and later
                    // items are not read.
                    obj.put("title", eElement.getElementsByTagName("title").item(0).getTextContent());
                    obj.put("link", eElement.getElementsByTagName("link").item(0).getTextContent());
                    obj.put("publishedDate", eElement.getElementsByTagName("pubDate").item(0).getTextContent());
                    // The factory is not namespace-aware by default, so dc:creator is matched by
                    // its literal prefixed tag name.
                    obj.put("author", eElement.getElementsByTagName("dc:creator").item(0).getTextContent());
                    feeds.put(obj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception occured in parsing RSS Feeds "+e.getMessage());
            e.printStackTrace();
        }
        return feeds;
    }
}
