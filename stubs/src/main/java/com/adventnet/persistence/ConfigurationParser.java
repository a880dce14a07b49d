// Stand-in for the host's persistence layer: reads and writes the persistence configuration files
// (conf/Persistence/persistence-configurations.xml, conf/customer-config.xml) made of
// <configuration name="..." value="..."/> entries and of <configuration name="..."> entries
// holding <property name="..." value="..."/> lines.
package com.adventnet.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {

    private final HashMap<String, String> values = new HashMap<>();
    private final HashMap<String, Properties> props = new HashMap<>();

    /** Reads the file; a missing file gives no configurations. */
    public ConfigurationParser(String fileName) throws Exception {
        File f = new File(fileName);
        if (!f.isFile()) {
            return;
        }
        Document doc = builder().parse(f);
        NodeList list = doc.getElementsByTagName("configuration");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            String name = e.getAttribute("name");
            NodeList properties = e.getElementsByTagName("property");
            if (properties.getLength() > 0) {
                Properties p = new Properties();
                for (int j = 0; j < properties.getLength(); j++) {
                    Element pe = (Element) properties.item(j);
                    p.setProperty(pe.getAttribute("name"), pe.getAttribute("value"));
                }
                props.put(name, p);
            } else {
                values.put(name, e.getAttribute("value"));
            }
        }
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder();
    }

    public String getConfigurationValue(String name) {
        return values.get(name);
    }

    public HashMap<String, String> getConfigurationValues() {
        return values;
    }

    public Properties getConfigurationProps(String name) {
        return props.get(name);
    }

    public HashMap<String, Properties> getConfigurationProps() {
        return props;
    }

    /** conf/customer-config.xml: the configurations of this install, over the shipped ones. */
    static File extendedConfFile() {
        return new File(PersistenceInitializer.getConfDir(), "customer-config.xml");
    }

    /**
     * Writes values and property sets into conf/customer-config.xml, keeping its other entries;
     * the names in the two remove lists are taken out.
     */
    public static void writeExtendedPersistenceConfFile(Map<String, String> nameVsValue,
            Map<String, Properties> nameVsProps, List<String> valuesToRemove, List<String> propsToRemove)
            throws Exception {
        File file = extendedConfFile();
        ConfigurationParser old = new ConfigurationParser(file.getPath());
        Map<String, String> allValues = new HashMap<>(old.values);
        Map<String, Properties> allProps = new HashMap<>(old.props);
        if (nameVsValue != null) {
            allValues.putAll(nameVsValue);
        }
        if (nameVsProps != null) {
            for (Map.Entry<String, Properties> e : nameVsProps.entrySet()) {
                Properties p = allProps.computeIfAbsent(e.getKey(), k -> new Properties());
                p.putAll(e.getValue());
            }
        }
        if (valuesToRemove != null) {
            valuesToRemove.forEach(allValues::remove);
        }
        if (propsToRemove != null) {
            propsToRemove.forEach(allProps::remove);
        }
        Document doc = builder().newDocument();
        Element root = doc.createElement("extended-configurations");
        doc.appendChild(root);
        for (Map.Entry<String, String> e : allValues.entrySet()) {
            Element c = doc.createElement("configuration");
            c.setAttribute("name", e.getKey());
            c.setAttribute("value", e.getValue());
            root.appendChild(c);
        }
        for (Map.Entry<String, Properties> e : allProps.entrySet()) {
            Element c = doc.createElement("configuration");
            c.setAttribute("name", e.getKey());
            for (String k : e.getValue().stringPropertyNames()) {
                Element p = doc.createElement("property");
                p.setAttribute("name", k);
                p.setAttribute("value", e.getValue().getProperty(k));
                c.appendChild(p);
            }
            root.appendChild(c);
        }
        file.getParentFile().mkdirs();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(file));
        PersistenceInitializer.loadPersistenceConfigurations();
    }
}
