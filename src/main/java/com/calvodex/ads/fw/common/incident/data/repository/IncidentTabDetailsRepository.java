/*
 * Loads the rows of ADSIncidentUITabDetails, sorted ascending by PRIORITY, into three static
 * caches. The caches are a JSON array of tab descriptors, a tab-name-to-UI-component object and a
 * tab-name-to-handler map. The singleton's constructor fills them, and each getter reloads all
 * three whenever its own cache is null or empty. Handler classes are created through a
 * whitelist-checked reflection helper.
 */
package com.calvodex.ads.fw.common.incident.data.repository;

import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.adapter.IncidentTabDataAdapter;
import com.calvodex.ads.fw.common.incident.constants.IncidentTableNameConstants;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentTabDetailsRepository {

    private static final Logger LOGGER = Logger.getLogger(IncidentTabDetailsRepository.class.getName());

    private static final IncidentTabDetailsRepository INCIDENT_TAB_DETAILS_REPOSITORY = new IncidentTabDetailsRepository();

    /**
     * These three static fields are shared by every caller, and each call to populateTableData
     * replaces all of them together.
     */
    private static JSONArray tabDetailsJsonArray;
    private static JSONObject tabVsUIComponentObject;
    private static HashMap<String, IncidentTabDataAdapter> tabNameVsAdapterMap;

    public static IncidentTabDetailsRepository getInstance() {
        return INCIDENT_TAB_DETAILS_REPOSITORY;
    }

    private IncidentTabDetailsRepository() {
        populateTableData();
    }

    private void populateTableData() {

        DataObject tabDataObject = null;
        try {

            tabDataObject = IncidentDBUtil.getEntireTableDO("ADSIncidentUITabDetails", null,
                    new SortColumn("ADSIncidentUITabDetails", "PRIORITY", true));
            // The fields are reassigned only after the query returns, so a DataAccessException
            // leaves the previous caches, or nulls, in place.
            Iterator<Row> tabDataIterator = tabDataObject.getRows("ADSIncidentUITabDetails");
            tabDetailsJsonArray = new JSONArray();
            tabVsUIComponentObject = new JSONObject();
            tabNameVsAdapterMap = new HashMap<>();

            while (tabDataIterator.hasNext()) {

                Row tabDataRow = tabDataIterator.next();
                JSONObject tabObject = new JSONObject();
                tabObject.put("id", tabDataRow.get("TAB_ID"));
                tabObject.put("title", tabDataRow.get("DISPLAY_NAME"));
                String tabName = (String) tabDataRow.get("TAB_NAME");
                String className = (String) tabDataRow.get("TAB_DATA_HANDLER_CLASS");

                // Rows with a null or empty handler class get no adapter, so getTabDataAdapter
                // returns null for those tabs.
                if (!StringUtil.isNullOrEmpty(className)) {

                    // Handler classes are only loaded if they pass the whitelist check
                    try {
                        // A class that fails to load or instantiate is only logged, and its tab
                        // still goes into the array and the UI component object.
                        tabNameVsAdapterMap.put(tabName,
                                (IncidentTabDataAdapter) new WhitelistedReflectionHandler().forName(IncidentTableNameConstants.ADSIncidentTabSecurityConstants.ALLOWED_TAB_HANDLER_CLASS,
                                        IncidentTableNameConstants.ADSIncidentTabSecurityConstants.ALLOWED_TAB_HANDLER_INTERFACE, className).newInstance());
                    } catch (ClassNotFoundException | IllegalAccessException | java.lang.InstantiationException e) {
                        LOGGER.log(Level.SEVERE, "Exception while loading tab data handler class : " + className, e);
                    }
                }
                tabObject.put("TAB_NAME", tabName);
                // If two rows share a TAB_NAME, the later row overwrites the earlier entry here
                // and in the adapter map, while the array keeps both.
                tabVsUIComponentObject.put(tabName, tabDataRow.get("UI_COMPONENT_TYPE"));
                Integer priority = (Integer) tabDataRow.get("PRIORITY");
                tabObject.put("PRIORITY", priority);
                tabDetailsJsonArray.put(tabObject);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting incident tab details : ", e);
        }
    }
    
    public JSONArray getTabDetailsJsonArray() {
        // An empty table leaves the array empty, so every call queries the database again.
        if (tabDetailsJsonArray == null || tabDetailsJsonArray.length() == 0) {
            populateTableData();
        }
        if (tabDetailsJsonArray == null) {
            return new JSONArray();
        }
        // Serialising and re-parsing hands out a deep copy, so callers cannot alter the cached
        // array.
        return new JSONArray(tabDetailsJsonArray.toString());
    }

    public JSONObject getTabVsUIComponentObject() {
        if (tabVsUIComponentObject == null || tabVsUIComponentObject.length() == 0) {
            populateTableData();
        }
        // Unlike the array getter, this returns the shared object itself, and it is still null if
        // loading failed.
        return tabVsUIComponentObject;
    }
    
    public IncidentTabDataAdapter getTabDataAdapter(String tabName) {
        // When no tab has a handler the map stays empty, so each lookup reloads the whole table.
        if (tabNameVsAdapterMap == null || tabNameVsAdapterMap.size() == 0) {
            populateTableData();
        }
        if (tabNameVsAdapterMap == null) {
            return null;
        }
        return tabNameVsAdapterMap.get(tabName);
    }
}
