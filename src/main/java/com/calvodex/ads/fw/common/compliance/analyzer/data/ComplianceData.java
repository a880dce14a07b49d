/*
 * Loads one compliance policy's data object when constructed and keeps its layout id, its
 * security-posture flag and a map from criteria name to each category-criteria row's parsed JSON.
 * Both constructors run init, which fetches the data object through ComplianceDBUtil, reads the
 * policy row, creates the map, then fills it in setSelectedSourceData. The other methods read that
 * map or those fields and turn the map into JSON for callers.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.data;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerTableNameConstants.FWCOMPLIANCEPOLICY;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceData
{
	Long complianceId;
	Long executerId;
	Long layoutId;
	Boolean isSecurityPosturePolicy;
	DataObject dataObject;
	boolean isCustomCompliance=false;
	boolean isSourceFilterAvailable=true;
	ArrayList<String> selectedSourceFilterList;
	HashMap<String, JSONObject> sourceCriteriaMap;
	JSONArray selectedSourceFilter=null;
	public void setSelectedSourceFilter(JSONArray selectedSourceFilter) {
		this.selectedSourceFilter = selectedSourceFilter;
	}
	public JSONArray getSelectedSourceFilter() {
		return selectedSourceFilter;
	}
	public ComplianceData( Long complianceId) throws DataAccessException
	{
		// The custom flag is the negation of ComplianceUtil.isPredefinedCompliance, so a
		// predefined policy loads with isCustomCompliance false.
		this(complianceId,!ComplianceUtil.isPredefinedCompliance(complianceId));
	}
	public ComplianceData(Long complianceId,boolean isCustomCompliance) throws DataAccessException
	{
		this.complianceId=complianceId;
		this.isCustomCompliance = isCustomCompliance;
		// Loading happens inside the constructor, so a DataAccessException from the fetch aborts
		// construction.
		init();
	}
	public DataObject getDataObject()
	{
		return dataObject;
	}
	public void init() throws DataAccessException
	{

		dataObject= ComplianceDBUtil.getComplianceAnalyzerDataObject(complianceId, isCustomCompliance);
		Row policyRow = dataObject.getRow(FWCOMPLIANCEPOLICY.TABLE, (Criteria) null);
		layoutId=(Long) policyRow.get(FWCOMPLIANCEPOLICY.LAYOUT_ID);
		isSecurityPosturePolicy=(Boolean) policyRow.get("IS_SECURITY_POSTURE");
		// The map must exist before setSelectedSourceData runs, because that method only adds to
		// it; calling init again replaces it with a fresh map.
		sourceCriteriaMap=new HashMap<String, JSONObject>();	
		selectedSourceFilterList=new ArrayList<String>();
		setSelectedSourceData(dataObject);
	}

	private static final Logger LOGGER = Logger
			.getLogger(ComplianceData.class.getName());



	public Long getComplianceId() {
		return complianceId;
	}
	public Long getLayoutId() {
		return layoutId;
	}
	public Long getExecuterId() {
		return executerId;
	}



	/**
	 * Each ComplianceCategoryCriteria row's REPORT_CRITERIA string is parsed and keyed by its
	 * CRITERIA_NAME, so a duplicate name overwrites the earlier entry. Any exception is logged and
	 * ends the loop, keeping the entries already added.
	 */
	public void setSelectedSourceData(DataObject dataObject)
	{
		try {
			Iterator iterator = dataObject.getRows("ComplianceCategoryCriteria");
			while (iterator.hasNext()) 
			{
				Row categoryCriteriaRow = (Row) iterator.next();
				JSONObject sourceData = new JSONObject((String) categoryCriteriaRow.get("REPORT_CRITERIA"));
				sourceCriteriaMap.put(sourceData.getString("CRITERIA_NAME"), sourceData);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, String.format("Exception while getting selected domain list | complianceId : %s",complianceId), e);		
		}
	}


	public JSONObject getSelectedSourceDataForClient() 
	{
		JSONObject sourceData=new JSONObject();
		Iterator iterator=sourceCriteriaMap.keySet().iterator();
		while (iterator.hasNext()) 
		{
			String criteriaName = (String) iterator.next();
			// Each pass overwrites the same two keys, so the result holds only the last criteria
			// in the map's iteration order. An empty map gives an empty object.
			sourceData.put("CRITERIA", criteriaName);
			sourceData.put("SOURCE_DATA",sourceCriteriaMap.get(criteriaName).getJSONArray("GROUP_DATA"));
		}
		return sourceData;
	}
	public JSONArray getSelectedSourceDataForClient(List<String> criteriaName) 
	{
		JSONArray sourceDataList=new JSONArray();
		Iterator iterator=sourceCriteriaMap.keySet().iterator();
		while (iterator.hasNext()) 
		{
			String criteria = (String) iterator.next();
			// The result follows the map's iteration order, not the list's order, and names
			// missing from the map are skipped.
			if(criteriaName.contains(criteria))
			{
				JSONObject sourceData=new JSONObject();
				sourceData.put("CRITERIA", criteria);
				sourceData.put("SOURCE_DATA",sourceCriteriaMap.get(criteria).getJSONArray("GROUP_DATA"));
				sourceDataList.put(sourceData);
			}
		}
		return sourceDataList;
	}
	public JSONArray getSelectedElements()
	{
		JSONArray sourceDataList=new JSONArray();
		for(String criteria:sourceCriteriaMap.keySet())
		{
			JSONObject sourceData=new JSONObject();
			sourceData.put("CRITERIA", criteria);
			sourceData.put("SELECTED_ELEMENTS",sourceCriteriaMap.get(criteria).getJSONArray("SELECTED_ELEMENTS"));
			sourceDataList.put(sourceData);
		}
		return sourceDataList;
	}

	public JSONObject getSelectedSourceData( String criteriaName) 
	{
		// This returns null for a name with no parsed row.
		return sourceCriteriaMap.get(criteriaName);	
	}	

	public HashMap<String, JSONObject> getSelectedSourceData()
	{
		// This returns the live map, so changes a caller makes show up in every later call.
		return sourceCriteriaMap;
	}
	public boolean isSourceFilterAvailable()
	{
		// Both flags must be true; because isSourceFilterAvailable starts true, the result equals
		// the policy flag until the setter clears it.
		return isSecurityPosturePolicy && isSourceFilterAvailable;
	}
	public void setSourceFilterAvailable(boolean isSourceFilterAvailable)
	{
		this.isSourceFilterAvailable = isSourceFilterAvailable;
	}
	public boolean isSourceSelected()  
	{
		return sourceCriteriaMap.size()!=0;
	}
	public boolean isSecurityPosturePolicy() {
		return isSecurityPosturePolicy;
	}

}
