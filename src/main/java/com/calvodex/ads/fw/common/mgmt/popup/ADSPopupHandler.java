/*
 * Loads popup definitions and related metadata from XML files named in a configuration file, and
 * caches them in static maps shared by every instance and subclass. Each lookup fills its cache on
 * first use: PopupUtils.parseConfFile gets the path from getConfFilePath, an entry name such as
 * "PopupFile", and a callback that parses one listed file for one element tag. Popups are cached
 * as serialized element text and deserialized on each request. The other caches map a name
 * attribute to a map of that element's attributes. The table view and column caches are built
 * under a class-wide lock and reset to null if loading fails.
 */
package com.calvodex.ads.fw.common.mgmt.popup;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ADSPopupHandler {
    /**
     * A null value means not loaded yet; because these maps are static, whichever handler loads
     * one first decides its contents for all handlers.
     */
    protected static HashMap<String, HashMap<String, String>> popupViewDetails = null;
    protected static HashMap<String, HashMap<String, String>> popupObjectTypeDetails = null;
    protected static HashMap<String, HashMap<String, Object>> columnDetails = null;
    protected static HashMap<String, HashMap<String, Object>> tableViewDetails = null;
    /**
     * Created on first use and then reused, so options that ADSPopupApi sets on it reach the popup
     * built next from this handler.
     */
    protected PopupDataHandler popupDataHandler;

    /**
     * The data handler is linked back to this handler and attached to the popup before init runs,
     * so init receives a popup that is already wired.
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

    public PopupDataHandler getPopupDataHandler () {
        if (popupDataHandler == null) {
            popupDataHandler = new PopupDataHandler();
        }
        return popupDataHandler;
    }

    /**
     * Subclasses override this factory to return their own Popup type, which getPopup then
     * initializes.
     */
    protected Popup getPopupInstance() {
        return new Popup();
    }

    /**
     * Maps each POPUP_NAME to the serialized XML of its ADSPopup element.
     */
    protected static HashMap<String, String> popupCache = null;
    protected Element getPopupElement(String popupName) throws Exception {
        // The map is filled locally and assigned only after every file has been parsed, so a
        // failure leaves the cache null and the next call parses again.
        if (popupCache == null) {
            String confFilePath = getConfFilePath();
            HashMap<String, String> fieldValueMap = new HashMap<>();
            PopupUtils.parseConfFile(confFilePath, "PopupFile", (popupObjectTypesFilePath) -> parseConfigurationFile(popupObjectTypesFilePath, fieldValueMap));
            popupCache = fieldValueMap;
        }
        // Deserializing the cached text on each call gives every caller its own Element tree, so
        // changes made to it never reach the cache.
        Element element = PopupUtils.deserializeElement(popupCache.get(popupName));
        return element;
    }

    /**
     * Subclasses may override this path, and every cache loads from it.
     */
    protected String getConfFilePath() {
        String confFilePath = "/WEB-INF/conf/adsf/popup-fw-files.xml";
        return confFilePath;
    }

    /**
     * An ADSPopup element whose POPUP_NAME repeats an earlier one overwrites it, and any failure
     * is rethrown unchecked so it escapes parseConfFile and stops the load.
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


    public HashMap<String, String> getViewModelInfo(String viewName) throws Exception {
        if (popupViewDetails == null) {
            String confFilePath = getConfFilePath();
            // Filled into a local map and published only once parsing ends, so a failed parse
            // leaves the map null and is retried.
            HashMap<String, HashMap<String, String>> viewDetails = new HashMap<>();
            PopupUtils.parseConfFile(confFilePath, "PopupViewFile", (popupObjectTypesFilePath) -> getViewModelData(popupObjectTypesFilePath, viewDetails));
            popupViewDetails = viewDetails;
        }
        return popupViewDetails.get(viewName);
    }

    /**
     * Each ADSPopupView becomes a map of three attributes keyed by VIEW_MODEL_NAME; DOM
     * getAttribute returns "" for an absent attribute, so missing values are stored as empty
     * strings, not nulls.
     */
    protected static void getViewModelData(String popupViewFilePath, HashMap<String, HashMap<String, String>> popupViewDetails) {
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
     * The argument is matched against OBJECT_TYPE_NAME values collected from the object type
     * files.
     */
    public HashMap<String, String> getObjectTypeInfo(String viewName) throws Exception {
        if (popupObjectTypeDetails == null) {
            // Published only once parsing ends, like the view details, so a failure is retried.
            HashMap<String, HashMap<String, String>> objectTypeDetails = new HashMap<>();
            String confFilePath = getConfFilePath();
            PopupUtils.parseConfFile(confFilePath, "PopupObjectTypesFile", (popupObjectTypesFilePath) -> getObjectTypeDetails(popupObjectTypesFilePath, objectTypeDetails));
            popupObjectTypeDetails = objectTypeDetails;
        }
        return popupObjectTypeDetails.get(viewName);
    }

    /**
     * Keeps only DATA_SOURCE_CLASS_NAME for each ADSPopupObjectType, keyed by OBJECT_TYPE_NAME.
     */
    protected static void getObjectTypeDetails(String popupObjectTypesFilePath, HashMap<String, HashMap<String, String>> popupObjectTypeDetails) {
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
     * The callback writes straight into the static map, so the map has to exist before parsing
     * begins; on failure it is set back to null so a later call parses again instead of serving a
     * partial map, and the class lock keeps other threads from reading it half-built.
     */
    public HashMap<String, Object> getTableViewInfo(String tableViewName) throws Exception {
        synchronized (ADSPopupHandler.class) {
            if (tableViewDetails == null) {
                tableViewDetails = new HashMap<>();
                try {
                    PopupUtils.parseConfFile(getConfFilePath(), "PopupTableViewDetailsFile", this::updateTableViewDetails);
                } catch (Exception e) {
                    tableViewDetails = null;
                    throw e;
                }
            }
            return tableViewDetails.get(tableViewName);
        }
    }

    /**
     * Uses the same lock-and-reset scheme as getTableViewInfo, for the column definition files.
     */
    public HashMap<String, Object> getColumnInfo(String columnNameId) throws Exception {
        synchronized (ADSPopupHandler.class) {
            if (columnDetails == null) {
                columnDetails = new HashMap<>();
                try {
                    PopupUtils.parseConfFile(getConfFilePath(), "PopupColumnDefinitionFile", this::updateColumnDetails);
                } catch (Exception e) {
                    columnDetails = null;
                    throw e;
                }
            }
            return columnDetails.get(columnNameId);
        }
    }

    /**
     * The local map named columnDetails shadows the static field; each entry goes into
     * tableViewDetails under TABLE_VIEW_NAME, and RANGE_LIST stays unparsed text.
     */
    protected void updateTableViewDetails(String columnDetailsFilePath) {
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
     * map.
     */
    protected void updateColumnDetails(String tableViewDetailsFilePath) {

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
                    // Missing flags default to true: an absent or empty IS_SEARCHABLE gives true,
                    // and so do "true" or "TRUE", while "false" or "no" gives false; IS_SORTABLE
                    // works the same way.
                    boolean isSearchable = element.getAttribute("IS_SEARCHABLE").isEmpty() || element.getAttribute("IS_SEARCHABLE").equalsIgnoreCase("true");
                    boolean isSortable = element.getAttribute("IS_SORTABLE").isEmpty() || element.getAttribute("IS_SORTABLE").equalsIgnoreCase("true");
                    columnInfo.put("IS_SEARCHABLE", isSearchable);
                    columnInfo.put("IS_SORTABLE", isSortable);
                    // Keyed by COLUMN_NAME_ID, which is the id that ColumnConfiguration rows use.
                    columnDetails.put(element.getAttribute("COLUMN_NAME_ID"), columnInfo);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
