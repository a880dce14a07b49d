package com.calvodex.ads.fw.common.mgmt.popup;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * XML helpers for the popup configuration: the conf file lists the popup, view, object type,
 * table view and column files, each as an element whose FILE_PATH attribute (or text) is the path.
 */
public class PopupUtils {

    /**
     * Calls the consumer with the resolved path of every file that the conf file lists under the
     * given tag, in the order they are listed.
     */
    public static void parseConfFile(String confFilePath, String tagName, Consumer<String> fileConsumer) throws Exception {
        Document confDoc = parseXmlDocument(confFilePath);
        NodeList nodeList = confDoc.getElementsByTagName(tagName);
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                String filePath = element.getAttribute("FILE_PATH");
                if (filePath.isEmpty()) {
                    filePath = element.getTextContent().trim();
                }
                if (!filePath.isEmpty()) {
                    fileConsumer.accept(resolvePath(filePath).getPath());
                }
            }
        }
    }

    /**
     * A path as given when it exists, else taken under the web application folder
     * (server.home/webapps/docbase), as the "/WEB-INF/..." paths are.
     */
    private static File resolvePath(String filePath) {
        File file = new File(filePath);
        if (file.isFile()) {
            return file;
        }
        String docBase = CommonUtil.getProductParamValue("PRODUCT_DEFAULT_DOCBASE_VALUE", File.separator + "ads");
        String webAppDir = System.getProperty("server.home") + File.separator + "webapps" + docBase;
        return new File(webAppDir, filePath);
    }

    public static Document parseXmlDocument(String filePath) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(resolvePath(filePath));
        document.getDocumentElement().normalize();
        return document;
    }

    /** The direct child elements with the given tag name, in document order. */
    public static ArrayList<Element> getChildElements(Element element, String tagName) {
        ArrayList<Element> children = new ArrayList<>();
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /**
     * The ADSPopupMenu children of an element, keyed by MENU_NAME, each with all its attributes
     * as a JSON object.
     */
    public static JSONObject parseMenuItems(Element element) {
        JSONObject menuItems = new JSONObject();
        ArrayList<Element> menuElements = getChildElements(element, "ADSPopupMenu");
        for (Element menuElement : menuElements) {
            JSONObject menuObject = new JSONObject();
            NamedNodeMap attributes = menuElement.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                menuObject.put(attribute.getNodeName(), attribute.getNodeValue());
            }
            menuItems.put(menuElement.getAttribute("MENU_NAME"), menuObject);
        }
        return menuItems;
    }

    public static String serializeElement(Element element) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }

    /** The element back from serializeElement; null for null. */
    public static Element deserializeElement(String serializedElement) throws Exception {
        if (serializedElement == null) {
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(serializedElement)));
        return document.getDocumentElement();
    }
}
