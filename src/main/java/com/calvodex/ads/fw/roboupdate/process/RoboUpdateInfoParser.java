/*
 * Loads an XML description of update processes from below server.home into a map from process name
 * to classpath entries and a static set of root attributes. The constructor uses the given file
 * only if it exists under server.home, otherwise the default conf file. It parses the file with
 * external entities disabled and then fills both stores, which the getters only read afterwards.
 * Because updateProperties is static, attributes from every parsed file accumulate across
 * instances, and later files overwrite equal names.
 */
package com.calvodex.ads.fw.roboupdate.process;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RoboUpdateInfoParser {

	private static final String PROCESS = "Process";
	private static final String CLASSPATH = "classpath";
	private static String defaultFile = "/conf/RoboupdaterInfo.xml";

	DocumentBuilder dBuild = null;
	Document doc = null;

	private HashMap<String, List<String>> classpathInfo = new HashMap<String, List<String>>();

	private static Properties updateProperties = new Properties();

	public RoboUpdateInfoParser(String fileName) throws Exception {
		String homeDir = System.getProperty("server.home");
		// A null or nonexistent fileName falls back to defaultFile, resolved against the same home
		// directory.
		if ((fileName != null) && (new File(homeDir, fileName).exists())) {
		}else {
			
			fileName = defaultFile;
		}
		DocumentBuilderFactory dBuildFac = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dBuildFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dBuildFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dBuildFac.setExpandEntityReferences(false);
		dBuild = dBuildFac.newDocumentBuilder();
		doc = dBuild.parse(new File(homeDir, fileName));

		Node rootNode = doc.getDocumentElement();

		updateClasspathInfo(rootNode);
		setUpdateProperties(rootNode);
	}

	private void updateClasspathInfo(Node rootNode) {
		// getElementsByTagName searches all descendants, so Process elements at any depth are
		// read, not only children of the root.
		NodeList processes = ((Element) rootNode).getElementsByTagName(PROCESS);

		for (int i = 0; i < processes.getLength(); i++) {
			Element process = (Element) processes.item(i);
			String processName = process.getAttribute("name");

			// Classpath elements are collected from anywhere below this process, including inside
			// a Process nested in it.
			NodeList classpathElements = process.getElementsByTagName(CLASSPATH);
		
			List<String> classpathList = new ArrayList<String>();
			for (int j = 0; j < classpathElements.getLength(); j++) {
				Element classpathElement = (Element) classpathElements.item(j);
				NodeList elementNodes = classpathElement.getChildNodes();
				// Only the first child's value is taken, which is the text of a plain
				// <classpath>dir</classpath>. An element with no children makes item(0) return
				// null, and the resulting exception leaves the constructor.
				classpathList.add(elementNodes.item(0).getNodeValue());
			}

			// When two Process elements share a name, the later one's list replaces the earlier.
			classpathInfo.put(processName, classpathList);
		}
	}

	/**
	 * Copies each root attribute. For example, a root with version="2" makes
	 * getProperty("version") return "2".
	 */
	private void setUpdateProperties(Node rootNode) {
		NamedNodeMap attributes = rootNode.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				updateProperties.setProperty(attribute.getNodeName(), attribute.getNodeValue());
			}
		}
	}

	public List<String> getClasspathForProcess(String processName) {
		return classpathInfo.get(processName);
	}

	/**
	 * Value of the given attribute of the Process element with the given name, or null when there
	 * is no such process or attribute.
	 */
	public String getProcessInfo(String processName, String attributeName) {
		// This walks the DOM again rather than the map, so for duplicate names the first matching
		// Process answers, whereas classpathInfo keeps the last.
		NodeList processes = doc.getDocumentElement().getElementsByTagName(PROCESS);
		for (int i = 0; i < processes.getLength(); i++) {
			Element process = (Element) processes.item(i);
			if (processName.equals(process.getAttribute("name"))) {
				return process.hasAttribute(attributeName) ? process.getAttribute(attributeName) : null;
			}
		}
		return null;
	}

	public String getProperty(String name) {
		return updateProperties.getProperty(name);
	}
}
