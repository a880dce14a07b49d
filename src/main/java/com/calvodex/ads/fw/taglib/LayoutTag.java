/*
 * Provides a JSP tag that emits a script which loads a layout on the client. The tag keeps its
 * attributes in a map that is filled from defaults in the bundled layout.tld, for the tag element
 * whose type matches layoutType, and from its setters. doStartTag fetches the layout and gives the
 * tag a numeric id. The id is reused for tags whose attribute maps print the same, and a copy of
 * the map is stored in static maps under that id so getLayoutTag can rebuild an equivalent tag
 * later. The tag instance is also stored in the session under "layoutTag".
 */
package com.calvodex.ads.fw.taglib;

import com.calvodex.ads.fw.layout.LayoutBean;

import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LayoutTag extends TagSupport {

    /**
     * Passed to LayoutBean.getLayout and written into the client params.
     */
    private Long userId = null;

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Static counter shared by all tags and guarded by the class lock that getUniqueLayoutTagId
     * takes.
     */
    private static Long lastGeneratedUniqueId = 0L;

    /**
     * Stays null until setParams runs; doStartTag creates an empty object when it is null and then
     * adds userId, layoutTagId and layoutName to it.
     */
    private JSONObject params = null;

    private String layoutName = null;

    /**
     * Chooses which <tag> element of layout.tld supplies default attribute values.
     */
    private String layoutType = "normal";

    /*
     * Along with these attributes, each tag might have a few more attributes
     * apart from layoutId. Since we instantiate LayoutTag in each tag,
     * attributes should be loaded either from Map or from a file
     */
    private HashMap attributesValue = new HashMap();

    /**
     * Written only by setLayoutId. doStartTag puts the layout's LAYOUT_ID into the attribute map,
     * not into this field.
     */
    private Long layoutId = 0L;

    private Long layoutTagId = 1L;

    /**
     * Maps each issued id to a copy of the attribute map taken when the id was issued;
     * getLayoutTag reads from it.
     */
    private static HashMap<Long, HashMap> attributeMap = new HashMap<Long, HashMap>();

    /**
     * Maps a tag's toString text to its id, so two tags with equal attribute maps share one id.
     */
    private static HashMap<String, Long> attributeIdMap = new HashMap<String, Long>();

    public LayoutTag() {
    }

    /**
     * Used only by getLayoutTag. It keeps the given map itself, so every tag rebuilt for one id
     * shares the stored copy.
     */
    private LayoutTag(HashMap attributesValue) {
        super();
        this.attributesValue = attributesValue;
    }

    @Override
    public int doStartTag() throws JspException {
        try {
            if(params == null) {
                params = new JSONObject();
            }
            // LAYOUT_ID is put into the map before the id is issued, so it becomes part of the key
            // that decides whether an id is reused.
            JSONObject layoutDataModel = new LayoutBean((HttpServletRequest) this.pageContext.getRequest()).getLayout(this.userId, this.layoutName);
            attributesValue.put("layoutId", layoutDataModel.getString("LAYOUT_ID"));
            layoutTagId = getUniqueLayoutTagId();
            params.put("userId", userId);
            params.put("layoutTagId", layoutTagId);
            params.put("layoutName", layoutName);
            // params is serialized into a single-quoted JavaScript string literal, so backslashes
            // and quotes are escaped first.
            this.pageContext.getOut().print("<script>adsjQuery(document).ready(function(){LayoutUtil.triggerFunction('LoadLayout', '" + params.toString().replace("\\", "\\\\").replace("'", "\\'") + "')});</script>");
            // Each new tag in the same session replaces the instance stored earlier.
            this.pageContext.getSession().setAttribute("layoutTag", (Object) this);
            return SKIP_BODY;
        } catch (Exception ex) {
            throw new JspTagException("LayoutTag: " + ex.getMessage());
        }
    }

    public void setLayoutName(String layoutName) {
        this.layoutName = layoutName;
    }

    public Long getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(Long layoutId) {
        this.layoutId = layoutId;
        this.attributesValue.put("layoutId", this.layoutId);
    }

    /**
     * The forced reload writes the defaults for the new type over any keys the matching tag lists,
     * so values set earlier for those keys are lost; call order matters.
     */
    public void setLayoutType(String type) {
        this.layoutType = type;
        this.attributesValue.put("layoutType", this.layoutType);
        this.loadConfiguration(true);
    }

    public void setUserId(Long userId) {
        // Loads the defaults while the map may still be empty; once any setter has put a value,
        // the plain loadConfiguration call no longer loads them.
        this.loadConfiguration(); // loads configuration if not loaded already
        this.userId = userId;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public void setCustomizationOptions(String customizationOptions) {
        this.attributesValue.put("customizationOptions", customizationOptions);
    }

    public void setResourceBundleBaseName(String resourceBundleBaseName) {
        this.attributesValue.put("resourceBundleBaseName", resourceBundleBaseName);
    }

    public void setDisableRHS(String disableRHS) {
        this.attributesValue.put("disableRHS", disableRHS);
    }

    public void setDisableLayoutHeader(String disableLayoutHeader) {
        this.attributesValue.put("disableLayoutHeader", disableLayoutHeader);
    }

    public void setHideContainerOptions(String hideContainerOptions) {
        this.attributesValue.put("hideContainerOptions", hideContainerOptions);
    }

    public void setIsCustomizable(String isCustomizable) {
        this.attributesValue.put("isCustomizable", isCustomizable);
    }

    public void setLhsSrc(String sourceUrl) {
        this.attributesValue.put("lhsSrc", sourceUrl);
    }

    public void setRhsSrc(String sourceUrl) {
        this.attributesValue.put("rhsSrc", sourceUrl);
    }

    public void setTabsSrc(String sourceUrl) {
        this.attributesValue.put("tabsSrc", sourceUrl);
    }

    public void setTabsRHSSrc(String sourceUrl) {
        this.attributesValue.put("tabsRHSSrc", sourceUrl);
    }

    public void setLhsContainersSrc(String sourceUrl) {
        this.attributesValue.put("lhsContainersSrc", sourceUrl);
    }

    public void setContainerSrc(String sourceUrl) {
        this.attributesValue.put("containerSrc", sourceUrl);
    }

    public void setContainerMenusSrc(String sourceUrl) {
        this.attributesValue.put("containerMenusSrc", sourceUrl);
    }

    public void setContainerOptionsSrc(String sourceUrl) {
        this.attributesValue.put("containerOptionsSrc", sourceUrl);
    }

    public void setContainerComponentsSrc(String sourceUrl) {
        this.attributesValue.put("containerComponentsSrc", sourceUrl);
    }

    public void setLhsHeaderSrc(String sourceUrl) {
        this.attributesValue.put("lhsHeaderSrc", sourceUrl);
    }

    public void setCustomWidgetOptionsSrc(String sourceUrl) {
        this.attributesValue.put("customWidgetOptionsSrc", sourceUrl);
    }

    public void setLhsFooterSrc(String sourceUrl) {
        this.attributesValue.put("lhsFooterSrc", sourceUrl);
    }

    public void setRhsHeaderSrc(String sourceUrl) {
        this.attributesValue.put("rhsHeaderSrc", sourceUrl);
    }

    public void setRhsFooterSrc(String sourceUrl) {
        this.attributesValue.put("rhsFooterSrc", sourceUrl);
    }

    /**
     * Boolean.parseBoolean gives false for null or any text other than "true" in any letter case.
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
        return this.params;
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
        this.loadConfiguration(); // loads configuration if not loaded already
        // Values are cast to String; defaults and setter values are Strings, and a missing key
        // returns null.
        return (String) this.attributesValue.get(attribute);
    }

    public void loadConfiguration(boolean... forceClean) {
        try {
            // An empty map is the only sign that defaults have not been loaded, unless the caller
            // passes true.
            if(this.attributesValue.isEmpty() || (forceClean.length >= 1 && forceClean[0])) {
                InputStream is = this.getClass().getClassLoader().getResourceAsStream( "com/calvodex/ads/fw/taglib/layout.tld");
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(is);
                Element ele = doc.getDocumentElement();
                NodeList layoutList = ele.getElementsByTagName("tag");
                Element attribs = null;
                // The loop does not stop at a match, so when several <tag> elements share the
                // type, the last one wins.
                for (int i = 0; i < layoutList.getLength(); i++) {
                    Element layoutElements = (Element) layoutList.item(i);
                    if(layoutElements.getAttribute("type").equals(this.layoutType)) {
                        attribs = layoutElements;
                    }
                }
                // With no matching tag, attribs is null. The call throws and the catch logs the
                // error at INFO, leaving the map as it was.
                NodeList attributes = attribs.getElementsByTagName("attribute");
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node attribute = attributes.item(i);
                    NodeList nameNode = ((Element) attribute).getElementsByTagName("name");
                    NodeList defValNode = ((Element) attribute).getElementsByTagName("default-value");
                    String name = nameNode.getLength() > 0 ? nameNode.item(0).getFirstChild().getNodeValue() : null;
                    // An attribute with no default-value element is still stored, with a null
                    // value.
                    String defaultVal = defValNode.getLength() > 0 ? defValNode.item(0).getFirstChild().getNodeValue(): null;
                    if(name != null) {
                        this.attributesValue.put(name, defaultVal);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    public int doEndTag() {
        return EVAL_PAGE; // process remaining page after the end of tag is encountered
    }

    /**
     * As a static synchronized method it holds the same class lock that getUniqueLayoutTagId
     * takes, so it never reads the maps while an id is being issued.
     */
    public static synchronized LayoutTag getLayoutTag(Long layoutUniqueId) {
        return new LayoutTag(LayoutTag.attributeMap.get(layoutUniqueId));
    }

    public Long getUniqueLayoutTagId() {
        synchronized (LayoutTag.class) {
            // The key is the printed attribute map, so any change to the map gives a different
            // key.
            String key = this.toString();
            if(LayoutTag.attributeIdMap.containsKey(key)) {
                return LayoutTag.attributeIdMap.get(key);
            }
            // Ids count up from 1 across all tags: the first new key gets 1, the next gets 2.
            LayoutTag.lastGeneratedUniqueId++;
            LayoutTag.attributeIdMap.put(key, LayoutTag.lastGeneratedUniqueId);
            // Stores a copy, so later setter calls on this instance do not change the map kept for
            // this id.
            LayoutTag.attributeMap.put(LayoutTag.lastGeneratedUniqueId, new HashMap(this.attributesValue));
            return LayoutTag.lastGeneratedUniqueId;
        }
    }

    @Override
    public String toString() {
        // getUniqueLayoutTagId uses this text as a map key, so changing its format changes which
        // tags share an id.
        return "LayoutTag [attributesValue=" + attributesValue + "]";
    }

    public Long getLayoutTagId() {
        return layoutTagId;
    }

    public void setLayoutTagId(Long layoutTagId) {
        this.layoutTagId = layoutTagId;
    }
}
