package com.calvodex.ads.startup.trayicon;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Reads TrayIconInfo.xml: the attributes of the root element (ApplicationName, EnableIcon,
 * DisableIcon, ToolTipText, DefaultMenuItem, DefaultRunProcess, StartServerProcess) become
 * properties, and each MENUITEM element (Id, DisplayName, RunProcess) one Properties of the list
 * kept under "Menu".
 */
public class TrayIconInfoParser
{
	private Properties trayIconInfo = new Properties();

	public TrayIconInfoParser(String fileName) throws Exception
	{
		DocumentBuilderFactory dBuildFac = DocumentBuilderFactory.newInstance();
		// External entities and DTDs are not loaded, so parsing reads only the named file.
		dBuildFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dBuildFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dBuildFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = dBuildFac.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
		trayIconInfo.putAll(getAttributesAsProperties(root));
		ArrayList menus = new ArrayList();
		// MENUITEM elements are found at any depth, in document order.
		NodeList menuItems = root.getElementsByTagName("MENUITEM");
		for(int i = 0; i < menuItems.getLength(); i++)
		{
			menus.add(getAttributesAsProperties((Element)menuItems.item(i)));
		}
		// "Menu" holds a list, not a string: getProperty returns null for it, so read it with get.
		// A root attribute named Menu is replaced.
		trayIconInfo.put("Menu", menus);
	}

	private Properties getAttributesAsProperties(Element ele)
	{
		Properties props = new Properties();
		NamedNodeMap nnMap = ele.getAttributes();
		for(int i = 0; i < nnMap.getLength(); i++)
		{
			props.setProperty(nnMap.item(i).getNodeName(), nnMap.item(i).getNodeValue());
		}
		return props;
	}

	public Properties getTrayIconInfo()
	{
		return trayIconInfo;
	}
}
