/*
 * Reads an XML startup configuration from the directory named by the server.home system property.
 * It exposes each process's classpath entries and the root element's attributes. Both are filled
 * once in the constructor. Classpaths are stored per instance, but the attributes go into a static
 * Properties shared by every instance, so a later parse adds to earlier values and overwrites any
 * with the same name.
 */
package com.calvodex.ads.startup.util;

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

public class ConfigInfoParser {

    private static final String PROCESS = "Process";
    private static final String CLASSPATH = "classpath";

    DocumentBuilder dBuild = null;
    Document doc = null;
    private HashMap<String, List<String>> classpathInfo = new HashMap<String, List<String>>();
    private static Properties updateProperties = new Properties();

    public ConfigInfoParser(String fileName) throws Exception {
        String homeDir = System.getProperty("server.home");
        DocumentBuilderFactory dBuildFac = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs
        dBuildFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dBuildFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dBuildFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dBuild = dBuildFac.newDocumentBuilder();
        // If server.home is not set, the parent is null and File resolves fileName on its own,
        // relative to the working directory.
        doc = dBuild.parse(new File(homeDir, fileName));
        Node rootNode = doc.getDocumentElement();
        updateClasspathInfo(rootNode);
        setUpdateProperties(rootNode);
    }

    private void updateClasspathInfo(Node rootNode) {
        // getElementsByTagName searches all descendants, so Process elements at any depth are
        // collected. A nested process's classpath entries are also gathered by its enclosing
        // Process.
        NodeList processes = ((Element) rootNode).getElementsByTagName(PROCESS);
        for (int i = 0; i < processes.getLength(); i++) {
            Element process = (Element) processes.item(i);
            String processName = process.getAttribute("name");
            NodeList classpathElements = process.getElementsByTagName(CLASSPATH);
            List<String> classpathList = new ArrayList<String>();
            for (int j = 0; j < classpathElements.getLength(); j++) {
                Element classpathElement = (Element) classpathElements.item(j);
                NodeList elementNodes = classpathElement.getChildNodes();
                // Only the first child's value is taken, which is the element's text; for example,
                // <classpath>lib/a.jar</classpath> adds "lib/a.jar".
                classpathList.add(elementNodes.item(0).getNodeValue());
            }
            // A repeated process name replaces the earlier list.
            this.classpathInfo.put(processName, classpathList);
        }
    }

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
        // Returns null for a name that no Process element declared.
        return this.classpathInfo.get(processName);
    }

    public String getProperty(String name) {
        // Reads the static attributes, so it sees values from every parser built so far.
        return updateProperties.getProperty(name);
    }
}
