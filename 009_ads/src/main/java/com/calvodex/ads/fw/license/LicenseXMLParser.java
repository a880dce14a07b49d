/*
 * Parses a license XML file once, in the constructor, and answers queries against the resulting
 * DOM. It finds a license block by component name or by product name, serializes a block or the
 * whole document back to XML text, and reads attributes such as expiry date, license type,
 * category and a Base64-encoded parent application license. Component lookups go through
 * getComponentNode, which the detail getters build on; product lookups go through
 * getProductLicenseNode. Many failures become exceptions whose message is the text of a JSON
 * status object from getErrorObject, so the message carries an error code and a message key. The
 * parsed document is the only instance state, and it is only read after construction.
 */
package com.calvodex.ads.fw.license;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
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

public class LicenseXMLParser implements LicenseConstants
{
  private static Logger out = Logger.getLogger("ADSLogger");
  /**
   * Assigned only by the constructor, which throws rather than leave it null, so every method can
   * dereference it directly.
   */
  private Document doc = null;

  /**
   * Any parse failure, such as a missing file or malformed XML, is logged and rethrown as the
   * 00000101 invalid-license status JSON; the original cause is not attached.
   */
  public LicenseXMLParser(String licenseFile) throws Exception {
    try {
      DocumentBuilder docB = SecurityUtil.getDocumentBuilder();
      this.doc = docB.parse(new File(licenseFile));
    } catch (Exception e) {
      out.log(Level.SEVERE, "Failed to parse license xml. Try with some other file.", e);
      throw new Exception(getErrorObject("00000101", null).toString());
    }
  }

  /**
   * A null name yields false, because getComponentNode returns null for it without touching the
   * document; rethrowing with only the message keeps the JSON status text but drops the original
   * stack.
   */
  public boolean isComponentPresent(String componentName)
    throws Exception
  {
    try
    {
      if (getComponentNode(componentName) == null) {
        return false;
      }
      return true;
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
  }

  /**
   * Names come only from elements with the primary license tag, in document order, not from the
   * fallback License tag that getComponentNode also accepts. An element without a name attribute
   * makes getNamedItem return null, and the resulting exception is reported as 00000101.
   */
  public JSONArray getAllComponentNames()
    throws Exception
  {
    JSONArray components = new JSONArray();
    try {
      NodeList nodeList = this.doc.getElementsByTagName("AdventNetLicense");
      for (int i = 0; i < nodeList.getLength(); ++i) {
        Node node = nodeList.item(i);
        components.put(node.getAttributes().getNamedItem("name").getNodeValue());
      }
    }
    catch (Exception e) {
      out.log(Level.SEVERE, "Failed to parse license xml. Try with some other file.", e);

      throw new Exception(getErrorObject("00000101", null).toString());
    }

    return components;
  }

  /**
   * Supports two layouts. If any element with the primary tag exists, only those are scanned;
   * otherwise License elements are scanned. A block with a name attribute must match exactly. A
   * block without one is compared with a Product Name by substring in either direction, so "Foo"
   * and "Foo Pro" match whichever is passed. The first match wins, and null is returned when
   * nothing matches.
   */
  private Node getComponentNode(String componentName)
    throws Exception
  {
    if (componentName != null) try
      {
        NodeList componentNameNode = this.doc.getElementsByTagName("AdventNetLicense");
        if (componentNameNode.getLength() == 0) {
          componentNameNode = this.doc.getElementsByTagName("License");
        }
        NodeList productNameNode = this.doc.getElementsByTagName("Product");
        for (int i = 0; i < componentNameNode.getLength(); ++i) {
          Node componentNode = componentNameNode.item(i);
          Element componentElement = (Element)componentNode;
          if (componentElement.hasAttribute("name")) {
            String cn = componentNode.getAttributes().getNamedItem("name").getNodeValue();
            if (cn.equals(componentName)) {
              return componentNode;
            }
          }
          else {
            // Pairs the i-th license block with the i-th Product element of the whole document, so
            // both lists must line up in order and count; a missing item gives null, and the
            // resulting exception becomes 00000101.
            Node productNode = productNameNode.item(i);
            String cn = productNode.getAttributes().getNamedItem("Name").getNodeValue();
            if ((cn.contains(componentName)) || (componentName.contains(cn))) {
              return componentNode;
            }
          }

        }

      }
      catch (Exception e)
      {
        out.log(Level.SEVERE, "Invalid File!", e);
        throw new Exception(getErrorObject("00000101", null).toString());
      }

    return null;
  }

  /**
   * Returns the matched block as XML text. When no block matches, it throws status 00000103, whose
   * PARAMS lists getAllComponentNames under AVAILABLE_COMPONENTS; the outer catch keeps that JSON
   * text as the message.
   */
  public String getComponentLicense(String componentName) throws Exception {
    try {
      Node componentNode = getComponentNode(componentName);
      if (componentNode == null) {
        out.log(Level.SEVERE, "Component not found!");
        JSONObject params = new JSONObject();
        params.put("AVAILABLE_COMPONENTS", getAllComponentNames());
        throw new Exception(getErrorObject("00000103", params).toString());
      }
      return convertNodeToString(componentNode);
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
  }

  /**
   * Reads the Name attribute of every Product element in document order; a Product without Name
   * fails as 00000101.
   */
  public JSONArray getAllProductNames()
    throws Exception
  {
    JSONArray components = new JSONArray();
    try {
      NodeList nodeList = this.doc.getElementsByTagName("Product");
      for (int i = 0; i < nodeList.getLength(); ++i) {
        Node node = nodeList.item(i);
        components.put(node.getAttributes().getNamedItem("Name").getNodeValue());
      }
    } catch (Exception e) {
      out.log(Level.SEVERE, "Invalid File", e);
      throw new Exception(getErrorObject("00000101", null).toString());
    }

    return components;
  }

  /**
   * Counterpart of getComponentLicense keyed on an exact Product Name; a miss throws 00000102 with
   * AVAILABLE_PRODUCTS listing every product name.
   */
  public String getProductLicense(String productName) throws Exception {
    try {
      Node licenseNode = getProductLicenseNode(productName);
      if (licenseNode == null) {
        out.log(Level.SEVERE, "Product not found!");
        JSONObject params = new JSONObject();
        params.put("AVAILABLE_PRODUCTS", getAllProductNames());
        throw new Exception(getErrorObject("00000102", params).toString());
      }
      return convertNodeToString(licenseNode);
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
  }

  /**
   * The first Product whose Name equals productName decides the result: the element two levels
   * above it is returned as its license block. Errors are only logged and give null, which
   * getProductLicense reports as product-not-found.
   */
  private Node getProductLicenseNode(String productName) throws Exception
  {
    try {
      NodeList nodeList = this.doc.getElementsByTagName("Product");
      for (int i = 0; i < nodeList.getLength(); ++i) {
        Node node = nodeList.item(i);
        String cn = node.getAttributes().getNamedItem("Name").getNodeValue();
        if (cn.equals(productName)) {
          return node.getParentNode().getParentNode();
        }
      }
    } catch (Exception e) {
      out.log(Level.SEVERE, "", e);
    }
    return null;
  }

  /**
   * Uses an identity transform with no XML declaration, so the text starts at the node's own tag;
   * a null node gives null, and a transform failure gives 00000101.
   */
  private String convertNodeToString(Node node) throws Exception {
    if (node != null) {
      try { StreamResult xmlOutput = new StreamResult(new StringWriter());
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty("omit-xml-declaration", "yes");
        transformer.transform(new DOMSource(node), xmlOutput);

        return xmlOutput.getWriter().toString();
      } catch (Exception e) {
        throw new Exception(getErrorObject("00000101", null).toString());
      }
    }
    return null;
  }

  /**
   * The tag is the parent application's product tag name followed by "License". When several such
   * elements exist, the last one's license attribute wins. It is Base64-decoded and turned into a
   * String with the platform default charset. No element or any exception gives null; a missing
   * attribute reads as an empty string, so it gives an empty String.
   */
  public String getParentAppLicense()
  {
    String parentAppLicense = null;
    try {
      byte[] license = null;
      String parentApp = CommonUtil.getProductTagName(CommonUtil.getProductId(CommonUtil.getParentAppName()));

      NodeList nList = this.doc.getElementsByTagName(parentApp + "License");

      for (int temp = 0; temp < nList.getLength(); ++temp) {
        Node nNode = nList.item(temp);


        // Node type 1 is the DOM element node type.
        if ((nNode.getNodeType() == 1) && (nNode.getNodeName().equals(parentApp + "License"))) {
          Element eElement = (Element)nNode;
          license = eElement.getAttribute("license").getBytes();
        }

      }

      if (license != null) {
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
   * Each of the three known codes maps to a severe status with its own message key; any other code
   * gives null, and a null code fails inside the try and also gives null.
   */
  public static JSONObject getErrorObject(String errorCode, JSONObject params) {
    try {
      if (errorCode.equals("00000101")) {
        return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.license.invalid_license", errorCode, params);
      }if (errorCode.equals("00000102")) {
        return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.license.product_not_found", errorCode, params);
      }if (errorCode.equals("00000103")) {
        return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.license.component_not_found", errorCode, params);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * org.json drops a key whose value is null, so PARAMS is absent when params is null.
   */
  private static JSONObject getFormattedStatus(String severity, String message, String errorCode, JSONObject params)
  {
    JSONObject formattedMsg = new JSONObject();
    try
    {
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
   * Reads ExpiryDate from every UserInfo in the whole document, and the last one wins. A missing
   * attribute reads as "", so it and a document with no UserInfo both give "never".
   */
  public String getLicenseExpiryDate()
  {
    String expiryDate = null;
    try {
      NodeList nList = this.doc.getElementsByTagName("UserInfo");

      for (int temp = 0; temp < nList.getLength(); ++temp) {
        Node nNode = nList.item(temp);


        if (nNode.getNodeName().equals("UserInfo")) {
          Element eElement = (Element)nNode;
          expiryDate = eElement.getAttribute("ExpiryDate");
        }

      }

      if ((expiryDate == null) || (expiryDate.equals("")))
        expiryDate = "never";
    }
    catch (Exception e)
    {
      out.log(Level.INFO, "", e);
    }
    return expiryDate;
  }

  /**
   * Inside the component's block, it copies the Name/Value pair of every Properties element under
   * each Component named LicenseDetails; a repeated Name keeps the later value. An unknown
   * component leaves productNode null, and the resulting exception is caught, so the object comes
   * back empty or partly filled.
   */
  public JSONObject getLicenseDetails(String componentName)
  {
    JSONObject licenseDetails = new JSONObject();
    try {
      Node productNode = getComponentNode(componentName);
      NodeList nodes = ((Element)productNode).getElementsByTagName("Component");
      for (int i = 0; i < nodes.getLength(); ++i) {
        Node currentComponent = nodes.item(i);
        if (currentComponent.getAttributes().getNamedItem("Name").getNodeValue().equals("LicenseDetails"))
        {
          NodeList licenseProperties = ((Element)currentComponent).getElementsByTagName("Properties");
          for (int j = 0; j < licenseProperties.getLength(); ++j) {
            Node propertyNode = licenseProperties.item(j);
            licenseDetails.put(propertyNode.getAttributes().getNamedItem("Name").getNodeValue(), propertyNode.getAttributes().getNamedItem("Value").getNodeValue());
          }
        }
      }
    }
    catch (Exception e)
    {
      out.log(Level.INFO, "", e);
    }
    return licenseDetails;
  }

  /**
   * Returns the Category of the first Product under the component's block. A Product without
   * Category, an unknown component or no Product at all all end in "Unknown".
   */
  public String getProductCategory(String componentName) {
    Node productNode = null;
    try {
      productNode = getComponentNode(componentName);
      NodeList nodes = ((Element)productNode).getElementsByTagName("Product");
      for (int i = 0; i < nodes.getLength(); ++i) {
        Node categoryNode = nodes.item(i);
        if (categoryNode.getAttributes().getNamedItem("Category").getNodeValue() != null) {
          return categoryNode.getAttributes().getNamedItem("Category").getNodeValue();
        }
      }
      return "Unknown";
    } catch (Exception e) {
      out.log(Level.INFO, "Could not get poduct category for the component : " + componentName, e);
      return "Unknown";
    }
  }

  /**
   * Same pattern for LicenseType on UserInfo elements under the component's block; null when none
   * is found or on any error.
   */
  public String getLicenseType(String componentName)
  {
    try {
      Node productNode = getComponentNode(componentName);
      NodeList nodes = ((Element)productNode).getElementsByTagName("UserInfo");
      for (int i = 0; i < nodes.getLength(); ++i) {
        Node licenseTypeNode = nodes.item(i);
        if (licenseTypeNode.getAttributes().getNamedItem("LicenseType").getNodeValue() != null) {
          return licenseTypeNode.getAttributes().getNamedItem("LicenseType").getNodeValue();
        }
      }
      return null;
    } catch (Exception e) {
      out.log(Level.INFO, "Could not get license Type for the component : " + componentName, e);
    }
    return null;
  }

  /**
   * Serializes the entire document without a declaration; unlike the other methods, a failure
   * throws a plain i18n key, not a JSON status.
   */
  public String getLicense() throws Exception
  {
    try {
      StreamResult xmlOutput = new StreamResult(new StringWriter());
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty("omit-xml-declaration", "yes");
      transformer.transform(new DOMSource(this.doc), xmlOutput);

      return xmlOutput.getWriter().toString();
    } catch (Exception e) {
      out.log(Level.SEVERE, "License available but invalid info!", e);
      throw new Exception("ads.header.tab_component.license.invalid_license");
    }
  }

  /**
   * Component-scoped version of getLicenseExpiryDate: only UserInfo elements inside the
   * component's block count. An unknown component throws before the "never" default is applied, so
   * the method returns null.
   */
  public String getLicenseExpiryDate(String componentName)
  {
    String expiryDate = null;
    try {
      Node productNode = getComponentNode(componentName);
      NodeList nList = ((Element)productNode).getElementsByTagName("UserInfo");

      for (int temp = 0; temp < nList.getLength(); ++temp) {
        Node nNode = nList.item(temp);


        if (nNode.getNodeName().equals("UserInfo")) {
          Element eElement = (Element)nNode;
          expiryDate = eElement.getAttribute("ExpiryDate");
        }

      }

      if ((expiryDate == null) || (expiryDate.equals("")))
        expiryDate = "never";
    }
    catch (Exception e)
    {
      out.log(Level.INFO, "", e);
    }
    return expiryDate;
  }
}
