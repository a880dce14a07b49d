/*
 * Reads popup configuration from XML files and builds Popup objects from it. getConfFilePath names
 * a master file; PopupUtils.parseConfFile is given that file, a tag name and a callback, and the
 * callback receives file paths whose elements fill one of five static caches: popup elements, view
 * models, object types, table views and columns. Each cache is loaded on its first lookup.
 * getPopup ties the pieces together: it fetches the named popup's element, creates a Popup through
 * an overridable factory method, and links this handler's single PopupDataHandler into it before
 * init.
 */
package com.calvodex.ads.fw.common.popup;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ADSPopupHandler {

    /**
     * These static caches are filled lazily on first lookup and never reloaded. They are plain
     * HashMaps, read and filled while holding the ADSPopupHandler class lock.
     */
    private static HashMap<String/*View Model Name*/ , HashMap<String, String>> popupViewDetails;

    private static HashMap<String/*Object Type Name*/ , HashMap<String, String>> popupObjectTypeDetails;

    private static HashMap<String/*Column Name Id*/ , HashMap<String, Object>> columnDetails;

    private static HashMap<String/*Table View Name*/ , HashMap<String, Object>> tableViewDetails;

    /**
     * Created on first access and then reused, so options that ADSPopupApi sets on it before
     * getPopup are seen by the popup built from it.
     */
    private PopupDataHandler popupDataHandler;

    /**
     * The data handler is pointed back at this handler and attached to the popup before init runs,
     * so both links exist during init.
     */
    public Popup getPopup(String popupName) throws Exception {
        Element element = getPopupElement(popupName);
        Popup popup = getPopupInstance();
        PopupDataHandler popupDataHandler = getPopupDataHandler();
        popupDataHandler.setPopupHandler(this);
        popup.setPopupDataHandler(popupDataHandler);
        popup.init(popupName, element);
        return popup;
    }

    public PopupDataHandler getPopupDataHandler() {
        if(popupDataHandler == null) {
            popupDataHandler = new PopupDataHandler();
        }
        return popupDataHandler;
    }

    /**
     * Subclasses may override this to return a Popup subclass; getPopup calls it once for each
     * popup it builds.
     */
    protected Popup getPopupInstance() {
        return new Popup();
    }

    /**
     * Maps POPUP_NAME to the serialized XML of its ADSPopup element. Because the field is static,
     * every handler subclass shares the one map, filled by whichever instance loads it first, even
     * when subclasses return different configuration paths.
     */
    protected static HashMap<String, String> popupCache = null;

    protected Element getPopupElement(String popupName) throws Exception {
        // The map is filled in a local variable and assigned only after parsing succeeds, so a
        // failure leaves popupCache null and the next call parses again; this check runs without
        // the class lock.
        if(popupCache == null) {
            String confFilePath = getConfFilePath();
            HashMap<String, String> fieldValueMap = new HashMap<>();
            PopupUtils.parseConfFile(confFilePath, "PopupFile", (popupObjectTypesFilePath) -> parseConfigurationFile(popupObjectTypesFilePath, fieldValueMap));
            popupCache = fieldValueMap;
        }
        // Elements are kept as strings and rebuilt on every call; an unknown popupName passes null
        // to deserializeElement.
        Element element = PopupUtils.deserializeElement(popupCache.get(popupName));
        return element;
    }

    /**
     * Subclasses may return a different master file; all five caches take their file lists from
     * this path.
     */
    protected String getConfFilePath() {
        String confFilePath = "/WEB-INF/conf/adsf/popup-fw-files.xml";
        return confFilePath;
    }

    /**
     * Every ADSPopup element is stored under its POPUP_NAME, and a repeated name overwrites the
     * earlier entry, even across files. An element without the attribute is stored under the empty
     * string, because DOM getAttribute returns that for absent attributes. Checked exceptions are
     * wrapped in RuntimeException so the method can serve as the parse callback.
     */
    protected void parseConfigurationFile(String popupFilePath, HashMap<String, String> fieldValueMap) {
        try {
            Document popupObjectTypesDoc = PopupUtils.parseXmlDocument(popupFilePath);
            NodeList nodeList = popupObjectTypesDoc.getElementsByTagName("ADSPopup");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    fieldValueMap.put(element.getAttribute("POPUP_NAME"), PopupUtils.serializeElement(element));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the three stored attributes of the ADSPopupView whose VIEW_MODEL_NAME matches, or
     * null when none does. The check, the load and the read all hold the class lock, so concurrent
     * callers wait for a single load.
     */
    public HashMap<String, String> getViewModelInfo(String viewName) throws Exception {
        synchronized (ADSPopupHandler.class) {
            if(popupViewDetails == null) {
                String confFilePath = getConfFilePath();
                // Unlike popupCache, this map is assigned before parsing. If parsing fails, the map
                // is reset to null so the next call parses again.
                popupViewDetails = new HashMap<>();
                try {
                    PopupUtils.parseConfFile(confFilePath, "PopupViewFile", (popupObjectTypesFilePath) -> getViewModelData(popupObjectTypesFilePath, popupViewDetails));
                } catch (Exception e) {
                    popupViewDetails = null;
                    throw e;
                }
            }

            return popupViewDetails.get(viewName);
        }
    }

    /**
     * An attribute missing from the XML is stored as an empty string, so callers find the key with
     * an empty value rather than no key.
     */
    private static void getViewModelData(String popupViewFilePath, HashMap<String, HashMap<String, String>> popupViewDetails) {
        try {
            Document popupObjectTypesDoc = PopupUtils.parseXmlDocument(popupViewFilePath);
            NodeList nodeList = popupObjectTypesDoc.getElementsByTagName("ADSPopupView");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    HashMap<String, String> viewDetail = new HashMap<>();
                    viewDetail.put("POPUP_PARAMS_HANDLER_CLASS", element.getAttribute("POPUP_PARAMS_HANDLER_CLASS"));
                    viewDetail.put("DATA_MODEL_CLASS_NAME", element.getAttribute("DATA_MODEL_CLASS_NAME"));
                    viewDetail.put("EMBER_COMPONENT", element.getAttribute("EMBER_COMPONENT"));
                    popupViewDetails.put(element.getAttribute("VIEW_MODEL_NAME"), viewDetail);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The argument is matched against OBJECT_TYPE_NAME; the result is a one-entry map holding
     * DATA_SOURCE_CLASS_NAME, or null if the name is not configured.
     */
    public HashMap<String, String> getObjectTypeInfo(String viewName) throws Exception {
        synchronized (ADSPopupHandler.class) {
            if(popupObjectTypeDetails == null) {
                // Assigned before parsing. A failure resets it to null so the next call
                // retries.
                popupObjectTypeDetails = new HashMap<>();
                String confFilePath = getConfFilePath();
                try {
                    PopupUtils.parseConfFile(confFilePath, "PopupObjectTypesFile", (popupObjectTypesFilePath) -> getObjectTypeDetails(popupObjectTypesFilePath, popupObjectTypeDetails));
                } catch (Exception e) {
                    popupObjectTypeDetails = null;
                    throw e;
                }
            }
            return popupObjectTypeDetails.get(viewName);
        }
    }

    /**
     * A later ADSPopupObjectType with the same OBJECT_TYPE_NAME replaces an earlier one.
     */
    private static void getObjectTypeDetails(String popupObjectTypesFilePath, HashMap<String, HashMap<String, String>> popupObjectTypeDetails) {
        try {
            Document popupObjectTypesDoc = PopupUtils.parseXmlDocument(popupObjectTypesFilePath);
            NodeList nodeList = popupObjectTypesDoc.getElementsByTagName("ADSPopupObjectType");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    HashMap<String, String> viewDetail = new HashMap<>();
                    viewDetail.put("DATA_SOURCE_CLASS_NAME", element.getAttribute("DATA_SOURCE_CLASS_NAME"));
                    popupObjectTypeDetails.put(element.getAttribute("OBJECT_TYPE_NAME"), viewDetail);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Entries are keyed by TABLE_VIEW_NAME and hold UNIQUE_COLUMN_NAME_ID, DISPLAY_COLUMN_NAME_ID
     * and RANGE_LIST as strings; ColumnConfiguration reads the first two for every column list it
     * builds.
     */
    public HashMap<String, Object> getTableViewInfo(String tableViewName) throws Exception{
        synchronized (ADSPopupHandler.class) {
            if(tableViewDetails == null) {
                tableViewDetails = new HashMap<>();
                try {
                    // The callback writes straight into the static tableViewDetails field, so the
                    // map has to be assigned before this call, as the line above does.
                    PopupUtils.parseConfFile(this.getConfFilePath(), "PopupTableViewDetailsFile", this::updateTableViewDetails);
                } catch (Exception e) {
                    tableViewDetails = null;
                    throw e;
                }
            }
            return tableViewDetails.get(tableViewName);
        }
    }

    /**
     * Returns the cached map itself, not a copy, so a caller that changes it changes it for every
     * later caller; an unknown id returns null.
     */
    public HashMap<String, Object> getColumnInfo(String columnNameId) throws Exception{
        synchronized (ADSPopupHandler.class) {
            if(columnDetails == null) {
                columnDetails = new HashMap<>();
                try {
                    PopupUtils.parseConfFile(this.getConfFilePath(), "PopupColumnDefinitionFile", this::updateColumnDetails);
                } catch (Exception e) {
                    columnDetails = null;
                    throw e;
                }
            }
            return columnDetails.get(columnNameId);
        }
    }

    /**
     * The local map named columnDetails hides the static field of the same name, so entries built
     * here go only into tableViewDetails, keyed by TABLE_VIEW_NAME.
     */
    private void updateTableViewDetails(String columnDetailsFilePath) {
        try {
            Document columnDetailsDoc = PopupUtils.parseXmlDocument(columnDetailsFilePath);
            NodeList nodeList = columnDetailsDoc.getElementsByTagName("ADSPopupTableViewDetails");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    HashMap<String, Object> columnDetails = new HashMap<>();
                    columnDetails.put("UNIQUE_COLUMN_NAME_ID", element.getAttribute("UNIQUE_COLUMN_NAME_ID"));
                    columnDetails.put("DISPLAY_COLUMN_NAME_ID", element.getAttribute("DISPLAY_COLUMN_NAME_ID"));
                    columnDetails.put("RANGE_LIST", element.getAttribute("RANGE_LIST"));
                    tableViewDetails.put(element.getAttribute("TABLE_VIEW_NAME"), columnDetails);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Receives the paths listed under PopupColumnDefinitionFile and fills the static columnDetails
     * map with ADSPopupTableColumn entries keyed by COLUMN_NAME_ID.
     */
    private void updateColumnDetails(String tableViewDetailsFilePath) {
        try {
            Document tableViewDetailsDoc = PopupUtils.parseXmlDocument(tableViewDetailsFilePath);
            NodeList nodeList = tableViewDetailsDoc.getElementsByTagName("ADSPopupTableColumn");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    HashMap<String, Object> columnInfo = new HashMap<>();
                    columnInfo.put("COLUMN_NAME", element.getAttribute("COLUMN_NAME"));
                    columnInfo.put("TABLE_NAME", element.getAttribute("TABLE_NAME"));
                    columnInfo.put("DISPLAY_NAME", element.getAttribute("DISPLAY_NAME"));
                    columnInfo.put("EMBER_COMPONENT", element.getAttribute("EMBER_COMPONENT"));

                    // Both flags default to true: an absent attribute reads as empty and counts as
                    // true, and only a value other than "true" in any case turns a flag off. For
                    // example, IS_SORTABLE="no" gives false and IS_SORTABLE="TRUE" gives true.
                    boolean isSearchable = element.getAttribute("IS_SEARCHABLE").isEmpty() || element.getAttribute("IS_SEARCHABLE").equalsIgnoreCase("true");
                    boolean isSortable = element.getAttribute("IS_SORTABLE").isEmpty() || element.getAttribute("IS_SORTABLE").equalsIgnoreCase("true");

                    columnInfo.put("IS_SEARCHABLE", isSearchable);
                    columnInfo.put("IS_SORTABLE", isSortable);
                    columnDetails.put(element.getAttribute("COLUMN_NAME_ID"), columnInfo);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
