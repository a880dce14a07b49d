/*
 * A JSP layout tag that keeps its settings as name-to-string entries in attributesValue: setters
 * write entries, and getters read them through getAttribute, which first fills the map from
 * layout.tld defaults when it is empty. The defaults come from the tld "tag" element whose type
 * attribute equals layoutType. getUniqueLayoutTagId registers the map in class-wide maps under a
 * numeric id, and getLayoutTag later builds a tag around that same map. setLayoutType reloads the
 * defaults, replacing any earlier value of an attribute the tld lists, so it must be called before
 * the other setters.
 */
package com.calvodex.ads.fw.common.taglib;

import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LayoutTag extends TagSupport {

	protected Long						userId								= null;

	private static Logger			out										= Logger.getLogger(LayoutTag.class.getName());

	/**
	 * Class-wide id counter, read and changed only while holding the class lock in
	 * getUniqueLayoutTagId.
	 */
	private static Long				lastGeneratedUniqueId	= 0L;

	protected JSONObject			params								= null;

	protected String					layoutName						= null;

	private String						layoutType						= "normal";

	/**
	 * An empty map is the signal for getAttribute and setUserId to load the tld defaults.
	 */
	protected HashMap					attributesValue				= new HashMap();

	private Long							layoutId							= 0L;

	protected Long						layoutTagId						= 1L;

	/**
	 * Maps each issued id to the attributesValue map itself, not a copy, so later puts on the
	 * tag's map show up here too.
	 */
	protected static HashMap<Long, HashMap>	attributeMap			= new HashMap<Long, HashMap>();

	/**
	 * Keyed by toString text, so two tags whose attribute maps print the same get the same id.
	 */
	private static HashMap<String, Long>	attributeIdMap		= new HashMap<String, Long>();

	/**
	 * Used by getLayoutTag, so the new tag shares the registered map with the tag it came from.
	 */
	protected LayoutTag(HashMap attributesValue) {
		this.attributesValue = attributesValue;
	}

	public LayoutTag() {

	}

	public void setLayoutName(String layoutName) {

		this.layoutName = layoutName;
	}

	public Long getLayoutId() {

		return layoutId;
	}

	/**
	 * Also stored in the map so the id is part of the toString key and reaches tags rebuilt by
	 * getLayoutTag.
	 */
	public void setLayoutId(Long layoutId) {

		this.layoutId = layoutId;
		attributesValue.put("layoutId", layoutId);
	}

	public void setLayoutType(String layoutType) {

		this.layoutType = layoutType;
		attributesValue.put("layoutType", layoutType);
		// Forces a reload even when the map is not empty, because defaults differ per layout type.
		loadConfiguration(true);
	}

	public void setUserId(Long userId) {

		// userId is not kept in the map, so only this field carries it.
		loadConfiguration();
		this.userId = userId;
	}

	public void setParams(JSONObject params) {

		this.params = params;
	}

	public void setCustomizationOptions(String options) {

		attributesValue.put("customizationOptions", options);
	}

	public void setResourceBundleBaseName(String baseName) {

		attributesValue.put("resourceBundleBaseName", baseName);
	}

	public void setDisableRHS(String flag) {

		attributesValue.put("disableRHS", flag);
	}

	public void setDisableLayoutHeader(String flag) {

		attributesValue.put("disableLayoutHeader", flag);
	}

	public void setHideContainerOptions(String flag) {

		attributesValue.put("hideContainerOptions", flag);
	}

	public void setIsCustomizable(String flag) {

		attributesValue.put("isCustomizable", flag);
	}

	public void setLhsSrc(String src) {

		attributesValue.put("lhsSrc", src);
	}

	public void setRhsSrc(String src) {

		attributesValue.put("rhsSrc", src);
	}

	public void setTabsSrc(String src) {

		attributesValue.put("tabsSrc", src);
	}

	public void setTabsRHSSrc(String src) {

		attributesValue.put("tabsRHSSrc", src);
	}

	public void setLhsContainersSrc(String src) {

		attributesValue.put("lhsContainersSrc", src);
	}

	public void setContainerSrc(String src) {

		attributesValue.put("containerSrc", src);
	}

	public void setContainerMenusSrc(String src) {

		attributesValue.put("containerMenusSrc", src);
	}

	public void setContainerOptionsSrc(String src) {

		attributesValue.put("containerOptionsSrc", src);
	}

	public void setContainerComponentsSrc(String src) {

		attributesValue.put("containerComponentsSrc", src);
	}

	public void setLhsHeaderSrc(String src) {

		attributesValue.put("lhsHeaderSrc", src);
	}

	public void setCustomWidgetOptionsSrc(String src) {

		attributesValue.put("customWidgetOptionsSrc", src);
	}

	public void setLhsFooterSrc(String src) {

		attributesValue.put("lhsFooterSrc", src);
	}

	public void setRhsHeaderSrc(String src) {

		attributesValue.put("rhsHeaderSrc", src);
	}

	public void setRhsFooterSrc(String src) {

		attributesValue.put("rhsFooterSrc", src);
	}

	/**
	 * parseBoolean yields false for null or any text other than "true" in any case, so a missing
	 * entry reads as false.
	 */
	public boolean isRHSDisabled() {

		return Boolean.parseBoolean(getAttribute("disableRHS"));
	}

	public boolean isLayoutHeaderDisabled() {

		return Boolean.parseBoolean(getAttribute("disableLayoutHeader"));
	}

	public boolean isLayoutCustomizable() {

		return Boolean.parseBoolean(getAttribute("isCustomizable"));
	}

	public boolean isContainerOptionsHidden() {

		return Boolean.parseBoolean(getAttribute("hideContainerOptions"));
	}

	public Long getUserId() {

		return userId;
	}

	public JSONObject getParams() {

		return params;
	}

	public String getResourceBundleBaseName() {

		return getAttribute("resourceBundleBaseName");
	}

	public String getLhsSrc() {

		return getAttribute("lhsSrc");
	}

	public String getRhsSrc() {

		return getAttribute("rhsSrc");
	}

	public String getTabsSrc() {

		return getAttribute("tabsSrc");
	}

	public String getTabsRHSSrc() {

		return getAttribute("tabsRHSSrc");
	}

	public String getLayoutType() {

		return getAttribute("layoutType");
	}

	public String getLhsContainersSrc() {

		return getAttribute("lhsContainersSrc");
	}

	public String getContainerSrc() {

		return getAttribute("containerSrc");
	}

	public String getContainerMenusSrc() {

		return getAttribute("containerMenusSrc");
	}

	public String getContainerOptionsSrc() {

		return getAttribute("containerOptionsSrc");
	}

	public String getContainerComponentsSrc() {

		return getAttribute("containerComponentsSrc");
	}

	public String getLhsHeaderSrc() {

		return getAttribute("lhsHeaderSrc");
	}

	public String getLhsFooterSrc() {

		return getAttribute("lhsFooterSrc");
	}

	public String getRhsHeaderSrc() {

		return getAttribute("rhsHeaderSrc");
	}

	public String getRhsFooterSrc() {

		return getAttribute("rhsFooterSrc");
	}

	public String getCustomizationOptions() {

		return getAttribute("customizationOptions");
	}

	public String getCustomWidgetOptionsSrc() {

		return getAttribute("customWidgetOptionsSrc");
	}

	private String getAttribute(String attribute) {

		// Costs nothing after the first load, because loading runs only while the map is empty
		// unless forced.
		loadConfiguration();
		return (String)attributesValue.get(attribute);
	}

	public void loadConfiguration(boolean... flags) {

		try {
			// The varargs flag lets callers force a reload with true, while the no-argument form
			// only loads into an empty map.
			if (attributesValue.isEmpty() || ((flags.length >= 1) && flags[0])) {
				InputStream is = getClass().getClassLoader().getResourceAsStream("com/calvodex/ads/fw/common/taglib/layout.tld");
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				Element ele = docFactory.newDocumentBuilder().parse(is).getDocumentElement();
				NodeList layoutList = ele.getElementsByTagName("tag");
				Element attribs = null;
				// No break, so if several tags share the type, the last one wins; if none matches,
				// attribs stays null and the next line's exception is caught and logged below.
				for (int i = 0; i < layoutList.getLength(); i++) {
					Element layoutElements = (Element)layoutList.item(i);
					if (layoutElements.getAttribute("type").equals(layoutType)) {
						attribs = layoutElements;
					}
				}
				NodeList attributes = attribs.getElementsByTagName("attribute");
				for (int i = 0; i < attributes.getLength(); i++) {
					Node attribute = attributes.item(i);
					NodeList nameNode = ((Element)attribute).getElementsByTagName("name");
					NodeList defValNode = ((Element)attribute).getElementsByTagName("default-value");
					// Takes the text of the first child node; a name element with no child makes
					// this throw, ending the load for the remaining attributes.
					String name = (nameNode.getLength() > 0) ? nameNode.item(0).getFirstChild().getNodeValue() : null;
					String defaultVal = (defValNode.getLength() > 0) ? defValNode.item(0).getFirstChild().getNodeValue() : null;
					if (name != null) {
						// A default may be null, which still adds the key.
						attributesValue.put(name, defaultVal);
					}
				}

			}
		}
		catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	public int doEndTag() {

		// EVAL_PAGE tells the container to keep evaluating the rest of the page.
		return EVAL_PAGE;
	}

	public static LayoutTag getLayoutTag(Long layoutUniqueId) {

		return new LayoutTag(attributeMap.get(layoutUniqueId));
	}

	/**
	 * Synchronized on the class, so all instances update the static maps one at a time.
	 */
	public Long getUniqueLayoutTagId() {

		// Example: the first unseen key gets 1 and the next gets 2, while a repeat of the first
		// key returns 1 again without adding an entry.
		synchronized (LayoutTag.class) {
			String key = this.toString();
			if (attributeIdMap.containsKey(key)) {
				return attributeIdMap.get(key);
			}
			else {
				lastGeneratedUniqueId++;
				attributeIdMap.put(key, lastGeneratedUniqueId);
				attributeMap.put(lastGeneratedUniqueId, attributesValue);
				return lastGeneratedUniqueId;
			}
		}
	}

	@Override
	public String toString() {

		// Used as the key in getUniqueLayoutTagId, so any change to attributesValue changes the
		// key.
		return "LayoutTag [attributesValue=" + attributesValue + "]";
	}

	public Long getLayoutTagId() {

		return layoutTagId;
	}

	public void setLayoutTagId(Long layoutTagId) {

		this.layoutTagId = layoutTagId;
	}

}
