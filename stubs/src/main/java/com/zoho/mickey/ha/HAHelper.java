// Stand-in for the maker's high-availability module: which kind of HA is configured, read from
// the "HA" entry of <server.home>/conf/Persistence/module-startstop-processors.xml (the type its
// CLASSNAME, an HA implementation, reports).
package com.zoho.mickey.ha;

import java.io.File;
import java.nio.file.Paths;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class HAHelper {

    private HAHelper() {
    }

    public static boolean isDataBaseHAEnabled() throws Exception {
        return "DataBaseHA".equals(getType("HA"));
    }

    public static boolean isHAEnabled() throws Exception {
        return "HA".equals(getType("HA"));
    }

    static String getType(String processorName) throws Exception {
        File file = Paths.get(System.getProperty("server.home", "."), "conf", "Persistence", "module-startstop-processors.xml").toFile();
        if (!file.exists()) {
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList list = factory.newDocumentBuilder().parse(file).getDocumentElement().getElementsByTagName("ModuleStartStopProcessor");
        for (int i = 0; i < list.getLength(); i++) {
            Element el = (Element) list.item(i);
            if (el.getAttribute("PROCESSOR_NAME").equals(processorName)) {
                HA ha = (HA) Class.forName(el.getAttribute("CLASSNAME")).getDeclaredConstructor().newInstance();
                return ha.getType();
            }
        }
        return null;
    }
}
