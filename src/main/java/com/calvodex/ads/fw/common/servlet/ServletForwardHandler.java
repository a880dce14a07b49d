/*
 * Maps request URLs to named forward paths read from an XML file located at server.home joined
 * with the SERVLET_FORWARD_XML product parameter. Each request element's url attribute becomes a
 * key, and its value is a JSON object mapping the name attribute of each nested forward element to
 * its path attribute. The map is built on the first lookup of an instance and then reused.
 * getforwardURL returns null when the URL or the name is not in the map.
 */
package com.calvodex.ads.fw.common.servlet;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServletForwardHandler implements ServletForwardInterface
{
	private static final Logger LOGGER = Logger.getLogger(ServletForwardHandler.class.getName());

	/**
	 * Built lazily without synchronization, so concurrent first calls on one instance may each
	 * parse the file.
	 */
	private JSONObject servletForwards;

	private JSONObject getSetServletForwards()
	{
		if(servletForwards == null)
		{
			setServletForwards();
		}
		return servletForwards;
	}
	
	private void setServletForwards()
	{
		try
		{
			// Assigned before parsing, so a failure leaves an empty or partly filled map that
			// stays in use; this instance never reads the file again.
			servletForwards = new JSONObject();
			String filePath = System.getProperty("server.home") + File.separator + CommonUtil.getProductParamValue("SERVLET_FORWARD_XML");
			File file = new File(filePath);
			DocumentBuilder db = SecurityUtil.createDocumentBuilder(true, false, null);
			Document doc = db.parse(file);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("request");
			for(int itr = 0; itr < nodeList.getLength(); itr++)
			{
				Node node = nodeList.item(itr);
				if(node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element eElement = (Element) node;
					String requestURL = eElement.getAttribute("url");
					// getElementsByTagName searches all descendants, not only direct children.
					NodeList forwards = eElement.getElementsByTagName("forward");
					JSONObject forwardList = new JSONObject();
					for(int i = 0; i< forwards.getLength(); i++)
					{
						Node forwardNode = forwards.item(i);
						Element forward = (Element) forwardNode;
						if(forward.getAttribute("name") != null)
						{
							forwardList.put(forward.getAttribute("name"), forward.getAttribute("path"));
						}
					}
					// JSONObject.put replaces an earlier entry, so when two request elements share
					// a url, the later one wins.
					servletForwards.put(requestURL, forwardList);
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error in getting redirect urls : ",e);
		}
	}

	@Override
	public String getforwardURL(String requestURL, String name)
	{
		String forwardUrl = null;
		try
		{
			if(getSetServletForwards().has(requestURL))
			{
				// The null default makes an unknown name return null, the same as an unknown URL.
				forwardUrl = getSetServletForwards().getJSONObject(requestURL).optString(name, null);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting forwarded URL", e);
		}
		return forwardUrl;
	}
}
