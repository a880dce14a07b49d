// Stand-in for the host framework's patch installer: reads a patch's inf.xml. The stand-in reads
// this layout: a root element with attributes productVersion and displayName; PreInstall and
// PostInstall elements with attributes class, context, type and order; Context elements (attribute
// name) holding FileGroup elements that hold File elements (attribute name).
package com.adventnet.tools.update;

import com.adventnet.iam.security.SecurityUtil;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlParser {

    private final XmlData xmlData = new XmlData();

    /** Reads the file; an unreadable or malformed file is an IllegalArgumentException. */
    public XmlParser(String infXmlPath) {
        Document doc;
        try {
            doc = SecurityUtil.getDocumentBuilder().parse(new File(infXmlPath));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read patch description " + infXmlPath, e);
        }
        Element root = doc.getDocumentElement();
        xmlData.productVersion = root.getAttribute("productVersion");
        xmlData.displayName = root.getAttribute("displayName");
        addSteps(root.getElementsByTagName("PreInstall"), xmlData.preInstallClasses);
        addSteps(root.getElementsByTagName("PostInstall"), xmlData.postInstallClasses);
        NodeList contexts = root.getElementsByTagName("Context");
        for (int i = 0; i < contexts.getLength(); i++) {
            Element context = (Element) contexts.item(i);
            UpdateData data = new UpdateData();
            NodeList groups = context.getElementsByTagName("FileGroup");
            for (int j = 0; j < groups.getLength(); j++) {
                FileGroup group = new FileGroup();
                NodeList files = ((Element) groups.item(j)).getElementsByTagName("File");
                for (int k = 0; k < files.getLength(); k++) {
                    group.getFileNameVector().add(((Element) files.item(k)).getAttribute("name"));
                }
                data.getContextVector().add(group);
            }
            xmlData.contextTable.put(context.getAttribute("name"), data);
        }
    }

    private static void addSteps(NodeList steps, java.util.List<String> into) {
        for (int i = 0; i < steps.getLength(); i++) {
            Element e = (Element) steps.item(i);
            into.add(e.getAttribute("class"));
            into.add(e.getAttribute("context"));
            into.add(e.getAttribute("type"));
            into.add(e.getAttribute("order"));
        }
    }

    public XmlData getXmlData() {
        return xmlData;
    }
}
