/*
 * Loads one compliance policy's stored data when constructed and indexes its per-category source
 * selections by criteria name, so that rule data can look up which sources each rule should
 * analyze. The constructor runs init, which fetches the DataObject, derives the layout and posture
 * flag, and fills sourceCriteriaMap from the ComplianceCategoryCriteria rows. An explicit filter
 * array can be set separately, and ComplianceRuleData prefers it over the map when it is
 * non-empty.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.data;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceData
{

    private static final Logger LOGGER = Logger.getLogger(ComplianceData.class.getName());

    Long complianceId;
    Long executerId;
    Long layoutId;

    Boolean isSecurityPosturePolicy;
    DataObject dataObject;
    boolean isCustomCompliance = false;
    boolean isSourceFilterAvailable = true;
    ArrayList<String> selectedSourceFilterList;
    /**
     * Keyed by each criteria row's CRITERIA_NAME; a later row with the same name replaces the
     * earlier one.
     */
    HashMap<String, JSONObject> sourceCriteriaMap;

    /**
     * Stays null unless a caller sets it; ComplianceRuleData falls back to sourceCriteriaMap when
     * it is null or empty.
     */
    JSONArray selectedSourceFilter = null;

    public void setSelectedSourceFilter(JSONArray selectedSourceFilter)
    {
        this.selectedSourceFilter = selectedSourceFilter;
    }

    public JSONArray getSelectedSourceFilter()
    {
        return selectedSourceFilter;
    }

    /**
     * Treats any compliance that ComplianceUtil does not report as predefined as custom, which
     * decides how init loads its data.
     */
    public ComplianceData(Long complianceId) throws DataAccessException
    {
        this(complianceId, !ComplianceUtil.isPredefinedCompliance(complianceId));
    }

    public ComplianceData(Long complianceId, boolean isCustomCompliance) throws DataAccessException
    {
        this.complianceId = complianceId;
        this.isCustomCompliance = isCustomCompliance;
        init();
    }

    
    public DataObject getDataObject()
    {
        return dataObject;
    }

    /**
     * Replaces the DataObject and both collections, so calling it again discards earlier source
     * selections rather than adding to them.
     */
    public void init() throws DataAccessException
    {
        dataObject = ComplianceDBUtil.getComplianceAnalyzerDataObject(complianceId, isCustomCompliance);

        // Reads LAYOUT_ID from the CompliancePolicy row returned for a null criteria.
        layoutId = (Long) dataObject.getRow("CompliancePolicy", (Criteria) null).get("LAYOUT_ID");

        // A policy with no layout id is marked as a security posture policy.
        isSecurityPosturePolicy = layoutId == null;

        sourceCriteriaMap = new HashMap<>();

        selectedSourceFilterList = new ArrayList<>();

        setSelectedSourceData(dataObject);
    }

    public Long getComplianceId()
    {
        return complianceId;
    }

    public Long getExecuterId()
    {
        return executerId;
    }

    /**
     * Each REPORT_CRITERIA value must be JSON text with a CRITERIA_NAME string; any failure is
     * logged and stops the loop, leaving the map with only the rows parsed so far.
     */
    public void setSelectedSourceData(DataObject dataObject)
    {
        try
        {

            Iterator<Row> iterator = dataObject.getRows("ComplianceCategoryCriteria");

            while(iterator.hasNext())
            {
                Row categoryCriteriaRow = iterator.next();

                JSONObject sourceData = new JSONObject((String) categoryCriteriaRow.get("REPORT_CRITERIA"));

                sourceCriteriaMap.put(sourceData.getString("CRITERIA_NAME"), sourceData);
            }

        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting selected domain list | complianceId : {0}", complianceId);
            LOGGER.log(Level.SEVERE, "Exception ", e);
        }
    }

    
    /**
     * Builds a CRITERIA and SOURCE_DATA pair from the map's GROUP_DATA arrays; an empty map yields
     * an empty object.
     */
    public JSONObject getSelectedSourceDataForClient()
    {
        JSONObject sourceData = new JSONObject();

        for(String criteriaName : sourceCriteriaMap.keySet())
        {
            sourceData.put("CRITERIA", criteriaName);
            sourceData.put("SOURCE_DATA", sourceCriteriaMap.get(criteriaName).getJSONArray("GROUP_DATA"));
        }

        return sourceData;
    }

    public JSONObject getSelectedSourceData(String criteria)
    {
        return sourceCriteriaMap.get(criteria);
    }

    public boolean isSourceFilterAvailable()
    {
        return isSourceFilterAvailable;
    }

    /**
     * True once at least one criteria row was parsed in init.
     */
    public boolean isSourceSelected()
    {
        return (sourceCriteriaMap.size() != 0);
    }
}
