/*
 * Loads a license XML file into a DOM once and answers queries against that in-memory document. It
 * lists component and product names, finds a component's license element, serialises elements or
 * the whole document back to XML text, and reads attributes such as expiry date, category, type,
 * version and license type. Most component lookups go through getComponentNode, which searches
 * license elements by name and falls back to the Product element at the same index. Failures
 * surface as exceptions whose message is a JSON error object, or the attribute readers swallow
 * them and return defaults such as "Unknown", "0", "never" or null.
 */
package com.calvodex.ads.fw.license;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseXMLParser implements LicenseConstants {

	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Parsed once by the constructor and never replaced. removeComponentLicense edits it in place,
	 * so later calls, getLicense included, see the change.
	 */
	private Document doc = null;

	/**
	 * Parses with SecurityUtil's document builder. Any parse or I/O failure is logged and rethrown
	 * with the JSON text of the invalid-license error object as its message, which callers can
	 * parse back into JSON.
	 */
	public LicenseXMLParser(String licenseFile) throws Exception {
		try {
			DocumentBuilder docB = SecurityUtil.getDocumentBuilder();
			doc = docB.parse(new File(licenseFile));
		}
		catch (Exception e) {
			out.log(Level.SEVERE, "Failed to parse license xml. Try with some other file.", e);
			throw new Exception(getErrorObject(LicenseConstants.INVALID_LICENSE_FILE, null).toString());
		}
	}

	/**
	 * True when getComponentNode finds a match; a null name gives false. The rethrow keeps only
	 * the message, so the JSON error text survives but the cause and stack trace do not.
	 */
	public boolean isComponentPresent(String componentName) throws Exception {
		try {
			if (getComponentNode(componentName) == null) {
				return false;
			}
			return true;
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Collects the name attribute of each element of the first tag getComponentNode tries, in
	 * document order. It never looks at License elements, so for a file that uses only those it
	 * returns an empty array. A missing name attribute makes getNamedItem return null, and that
	 * exception becomes the invalid-file error.
	 */
	public JSONArray getAllComponentNames() throws Exception {
		JSONArray components = new JSONArray();
		try {
			NodeList nodeList = doc.getElementsByTagName("AdventNetLicense");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				components.put(node.getAttributes().getNamedItem("name").getNodeValue());
			}
			return components;
		}
		catch (Exception e) {
			out.log(Level.SEVERE, "Failed to parse license xml. Try with some other file.", e);
			throw new Exception(getErrorObject(LicenseConstants.INVALID_LICENSE_FILE, null).toString());
		}
	}

	/**
	 * Finds the license element for a component. A null name returns null before any search, and
	 * the first match in document order wins.
	 */
	private Node getComponentNode(String componentName) throws Exception {
		Node componentNode = null;
		if (componentName == null) {
			return null;
		}
		try {
			NodeList componentNameNode = doc.getElementsByTagName("AdventNetLicense");
			// License elements are used only when no elements of the first tag exist; the two tags
			// are never mixed in one search.
			if(componentNameNode.getLength() == 0) {
				componentNameNode = doc.getElementsByTagName("License");
			}
			// Product elements are gathered from the whole document and paired with license
			// elements by index. That assumes one Product per license element, in the same order.
			// If fewer Products exist, item returns null and the resulting exception is reported
			// as an invalid file.
			NodeList productNameNode = doc.getElementsByTagName("Product");
			String cn;
			for (int i = 0; i < componentNameNode.getLength(); i++) {
				componentNode = componentNameNode.item(i);
				Element componentElement = ((Element) componentNode);

				// A "name" attribute on the license element is matched exactly
				if (componentElement.hasAttribute("name")) {
					cn = componentNode.getAttributes().getNamedItem("name").getNodeValue();
					if (cn.equals(componentName)) {
						return componentNode;
					}
				}
				else {
					// Otherwise fall back to the matching Product element's "Name"
					Node productNode = productNameNode.item(i);
					cn = productNode.getAttributes().getNamedItem("Name").getNodeValue();
					// Substring match in either direction, so "O365 Manager Plus" matches
					// "Office365 Manager Plus"? No: only when one name contains the other, e.g.
					// "AD360" within "CalvoDex AD360".
					if (cn.contains(componentName) || componentName.contains(cn)) {
						return componentNode;
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure during the search, including a null attribute lookup, surfaces as the
			// invalid-file error rather than as a not-found result.
			out.log(Level.SEVERE, "Invalid File!", e);
			throw new Exception(getErrorObject(LicenseConstants.INVALID_LICENSE_FILE, null).toString());
		}
		return null;
	}

	/**
	 * Serialises the matched element to XML text without a declaration. On no match, the thrown
	 * message is a COMPONENT_NOT_FOUND object whose PARAMS carry AVAILABLE_COMPONENTS from
	 * getAllComponentNames. The outer catch re-wraps that exception and keeps only its message.
	 */
	public String getComponentLicense(String componentName) throws Exception {
		try {
			Node componentNode = getComponentNode(componentName);
			if (componentNode == null) {
				out.log(Level.SEVERE, "Component not found!");
				JSONObject params = new JSONObject();
				params.put("AVAILABLE_COMPONENTS", getAllComponentNames());
				throw new Exception(getErrorObject(LicenseConstants.COMPONENT_NOT_FOUND, params).toString());
			}
			return convertNodeToString(componentNode);
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Collects the Name of each Product element in document order. getProductLicense reports this
	 * list as AVAILABLE_PRODUCTS.
	 */
	public JSONArray getAllProductNames() throws Exception {
		JSONArray components = new JSONArray();
		try {
			NodeList nodeList = doc.getElementsByTagName("Product");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				components.put(node.getAttributes().getNamedItem("Name").getNodeValue());
			}
			return components;
		}
		catch (Exception e) {
			out.log(Level.SEVERE, "Invalid File", e);
			throw new Exception(getErrorObject(LicenseConstants.INVALID_LICENSE_FILE, null).toString());
		}
	}

	/**
	 * Works like getComponentLicense, but matches Product names exactly and on failure reports
	 * PRODUCT_NOT_FOUND with AVAILABLE_PRODUCTS.
	 */
	public String getProductLicense(String productName) throws Exception {
		try {
			Node licenseNode = getProductLicenseNode(productName);
			if (licenseNode == null) {
				out.log(Level.SEVERE, "Product not found!");
				JSONObject params = new JSONObject();
				params.put("AVAILABLE_PRODUCTS", getAllProductNames());
				throw new Exception(getErrorObject(LicenseConstants.PRODUCT_NOT_FOUND, params).toString());
			}
			return convertNodeToString(licenseNode);
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Returns the element two levels above the Product whose Name equals productName exactly.
	 * Unlike getComponentNode, any error here is logged and yields null, which getProductLicense
	 * then reports as product not found.
	 */
	private Node getProductLicenseNode(String productName) throws Exception {
		try {
			Node node = null;
			NodeList nodeList = doc.getElementsByTagName("Product");
			String cn;
			for (int i = 0; i < nodeList.getLength(); i++) {
				node = nodeList.item(i);

				cn = node.getAttributes().getNamedItem("Name").getNodeValue();
				if (cn.equals(productName)) {
					return node.getParentNode().getParentNode();
				}
			}
			return null;
		}
		catch (Exception e) {
			out.log(Level.SEVERE, "", e);
			return null;
		}
	}

	/**
	 * A null node returns null. The default Transformer omits the XML declaration, and any
	 * transform failure becomes the invalid-file error.
	 */
	private String convertNodeToString(Node node) throws Exception {
		if (node != null) {
			try {
				StreamResult xmlOutput = new StreamResult(new StringWriter());
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.transform(new DOMSource(node), xmlOutput);
				return xmlOutput.getWriter().toString();
			}
			catch (Exception e) {
				throw new Exception(getErrorObject(LicenseConstants.INVALID_LICENSE_FILE, null).toString());
			}
		}
		return null;
	}

	/**
	 * Looks up elements named after the parent app's product tag plus "License" and Base64-decodes
	 * the license attribute of the last one found. The decoded bytes become text in the platform
	 * default charset. The result is null when no such element exists or anything fails; the
	 * exception is only printed.
	 */
	public String getParentAppLicense() {
		String parentAppLicense = null;
		try {
			byte[] license = null;
			String parentApp = CommonUtil.getProductTagName(CommonUtil.getProductId(CommonUtil.getParentAppName()));
			NodeList nList = doc.getElementsByTagName(parentApp+"License");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE && nNode.getNodeName().equals(parentApp+"License")) {
					Element eElement = (Element) nNode;
					license = (eElement.getAttribute("license")).getBytes();
				}
			}
			if(license != null) {
				license = Base64.decodeBase64(license);
				parentAppLicense = new String(license);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return parentAppLicense;
	}

	/**
	 * Maps each known code to a severe severity key and its own message key. An unknown code
	 * returns null, and a null errorCode throws inside the try and also returns null.
	 */
	public static JSONObject getErrorObject(String errorCode, JSONObject params) {
		try {
			if (errorCode.equals(LicenseConstants.INVALID_LICENSE_FILE)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.license.invalid_license", errorCode, params);
			}
			else if (errorCode.equals(LicenseConstants.PRODUCT_NOT_FOUND)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.license.product_not_found", errorCode, params);
			}
			else if (errorCode.equals(LicenseConstants.COMPONENT_NOT_FOUND)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.license.component_not_found", errorCode, params);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * org.json drops a key whose value is null, so PARAMS is absent when params is null, as it is
	 * for the invalid-file errors built in this class.
	 */
	private static JSONObject getFormattedStatus(String severity, String message, String errorCode, JSONObject params) {
		JSONObject formattedMsg = new JSONObject();
		try {
			formattedMsg.put("SEVERITY", severity);
			formattedMsg.put("ERROR_CODE", errorCode);
			formattedMsg.put("STATUS_MESSAGE", message);
			formattedMsg.put("PARAMS", params);
		}
		catch (Exception e) {
			out.log(Level.FINE, "", e);
		}
		return formattedMsg;
	}

	/**
	 * Reads ExpiryDate from every UserInfo element in the whole document, and with several the
	 * last one wins. A missing or empty attribute gives "never"; an exception leaves the result
	 * null.
	 */
	public String getLicenseExpiryDate() {
		String expiryDate = null;
		try {
			NodeList nList = doc.getElementsByTagName("UserInfo");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeName().equals("UserInfo")) {
					Element eElement = (Element) nNode;
					expiryDate = eElement.getAttribute("ExpiryDate");
				}
			}
			if (expiryDate == null || expiryDate.equals("")) {
				expiryDate = "never";
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return expiryDate;
	}

	/**
	 * Collects Name/Value pairs from each Properties element inside Component elements named
	 * LicenseDetails within the matched license element. A repeated Name overwrites the earlier
	 * value. An unknown component leaves productNode null, and the NullPointerException is logged,
	 * so the result is an empty object.
	 */
	public JSONObject getLicenseDetails(String componentName) {
		JSONObject licenseDetails = new JSONObject();
		try {
			Node productNode = getComponentNode(componentName);
			NodeList nodes = ((Element) productNode).getElementsByTagName("Component");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node currentComponent = nodes.item(i);
				if (currentComponent.getAttributes().getNamedItem("Name").getNodeValue().equals("LicenseDetails")) {
					NodeList licenseProperties = ((Element) currentComponent).getElementsByTagName("Properties");
					for (int j = 0; j < licenseProperties.getLength(); j++) {
						Node propertyNode = licenseProperties.item(j);
						licenseDetails.put(propertyNode.getAttributes().getNamedItem("Name").getNodeValue(), propertyNode.getAttributes().getNamedItem("Value").getNodeValue());
					}
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return licenseDetails;
	}

	/**
	 * Returns the Category of the first Product under the matched component. An unknown component
	 * or a Product lacking Category throws inside the try and gives "Unknown"; so does a component
	 * with no Product elements.
	 */
	public String getProductCategory(String componentName) {
		Node productNode = null;
		try {
			productNode = getComponentNode(componentName);
			NodeList nodes = ((Element) productNode).getElementsByTagName("Product");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node product = nodes.item(i);
				if (product.getAttributes().getNamedItem("Category").getNodeValue() != null) {
					return product.getAttributes().getNamedItem("Category").getNodeValue();
				}
			}
			return "Unknown";
		}
		catch (Exception e) {
			out.log(Level.INFO, "Could not get poduct category for the component : " + componentName, e);
			return "Unknown";
		}
	}
	
	/**
	 * Same lookup as getProductCategory, reading the Type attribute instead, with "Unknown" for
	 * the same cases.
	 */
	public String getProductType(String componentName) {
		Node productNode = null;
		try {
			productNode = getComponentNode(componentName);
			NodeList nodes = ((Element) productNode).getElementsByTagName("Product");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node product = nodes.item(i);
				if (product.getAttributes().getNamedItem("Type").getNodeValue() != null) {
					return product.getAttributes().getNamedItem("Type").getNodeValue();
				}
			}
			return "Unknown";
		}
		catch (Exception e) {
			out.log(Level.INFO, "Could not get product type for the component : " + componentName, e);
			return "Unknown";
		}
	}

	/**
	 * Returns LicenseType from the first UserInfo under the matched component. The result is null
	 * when there is no UserInfo, when the component is unknown, or on any error.
	 */
	public String getLicenseType(String componentName) {
		try {
			Node productNode = getComponentNode(componentName);
			NodeList nodes = ((Element) productNode).getElementsByTagName("UserInfo");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node userInfo = nodes.item(i);
				if (userInfo.getAttributes().getNamedItem("LicenseType").getNodeValue() != null) {
					return userInfo.getAttributes().getNamedItem("LicenseType").getNodeValue();
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "Could not get license Type for the component : " + componentName, e);
			return null;
		}
		return null;
	}

	/**
	 * Serialises the whole current document, removals included. The factory's external DTD and
	 * stylesheet access attributes are set to empty. On failure the message is a plain message
	 * key, not a JSON error object.
	 */
	public String getLicense() throws Exception {
		try {
			StreamResult xmlOutput = new StreamResult(new StringWriter());
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(doc), xmlOutput);
			return xmlOutput.getWriter().toString();
		}
		catch (Exception e) {
			out.log(Level.SEVERE, "License available but invalid info!", e);
			throw new Exception("ads.header.tab_component.license.invalid_license");
		}
	}

	/**
	 * Like the no-argument version, but limited to UserInfo elements inside the matched component.
	 * An unknown component throws before any assignment, so the result is null rather than
	 * "never".
	 */
	public String getLicenseExpiryDate(String componentName) {
		String expiryDate = null;
		try {
			Node productNode = getComponentNode(componentName);
			NodeList nList = ((Element) productNode).getElementsByTagName("UserInfo");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeName().equals("UserInfo")) {
					Element eElement = (Element) nNode;
					expiryDate = eElement.getAttribute("ExpiryDate");
				}
			}
			if (expiryDate == null || expiryDate.equals("")) {
				expiryDate = "never";
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return expiryDate;
	}
	
	/**
	 * Detaches the matched element from its parent in the in-memory document only; this method
	 * writes nothing back to the file. A null or unknown name changes nothing, while lookup errors
	 * propagate to the caller.
	 */
	public void removeComponentLicense(String componentName) throws Exception {
		Node componentNode = getComponentNode(componentName);
		if(componentNode != null) {
			componentNode.getParentNode().removeChild(componentNode);
		}
		return;
	}

	/**
	 * Returns the Version of the first Product under the matched component, or "0" when the
	 * component is unknown, the attribute is missing, or any error occurs.
	 */
	public String getVersion(String componentName) {
		Node productNode = null;
		try {
			productNode = getComponentNode(componentName);
			NodeList nodes = ((Element) productNode).getElementsByTagName("Product");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node product = nodes.item(i);
				if (product.getAttributes().getNamedItem("Version").getNodeValue() != null) {
					return product.getAttributes().getNamedItem("Version").getNodeValue();
				}
			}
			return "0";
		}
		catch (Exception e) {
			out.log(Level.INFO, "Could not get version for the component : " + componentName, e);
			return "0";
		}
	}
}
