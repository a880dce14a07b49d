/*
 * Declares the hooks for custom reports: adding, editing, updating, deleting, sharing and managing
 * them, plus their default views and widget reports. Pre-process hooks return an int and
 * post-process hooks take the request and, in some cases, the DataObjects involved. The default
 * methods either grant access or pass their input back unchanged, so an implementation overrides
 * them only to restrict access or to reshape queries and results.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CustomReportsAdapter {

	void setDefaultView(DataObject dObj,Object viewCriteriaColumnName,long reportId) throws Exception;
	void prepareCustomReportsDOPostProcess(JSONObject reqJSON, DataObject reportsDO, Object userID, Object reportId) throws Exception;
	void prepareDOForCustomWidgetReport(JSONObject reqJSON, DataObject reportsVsUserDO, Long reportId) throws Exception;
	void addCustomReportPostProcess(Long reportId, JSONObject reqJSON) throws Exception;
	/**
	 * Each of the four access checks defaults to a config built by createAccessConfig(true)
	 * without reading the user, report or DataObject.
	 */
	default JSONObject hasCloneAccess(Long userID, Long reportId, DataObject reportsVsUserDO) throws Exception {
		return ReportsUtil.createAccessConfig(true);
	}
	default JSONObject hasEditAccess(Long userID, Long reportId, DataObject reportsVsUserDO) throws Exception {
		return ReportsUtil.createAccessConfig(true);
	}
	default JSONObject hasDeleteAccess(Long userID, Long reportId, DataObject reportsVsUserDO) throws Exception {
		return ReportsUtil.createAccessConfig(true);
	}
	default JSONObject hasShareAccess(Long userID, Long reportId, DataObject reportsVsUserDO) throws Exception {
		return ReportsUtil.createAccessConfig(true);
	}
	void getCriteriaFields(JSONObject reqJSON) throws Exception;
	void getCustomReportsGroups(JSONObject reqJSON) throws Exception;
	int addCustomReportPreProcess(JSONObject reqJSON) throws Exception;
	int editCustomReportPreProcess(JSONObject reqJSON) throws Exception;
	int updateCustomReportPreProcess(JSONObject reqJSON) throws Exception;
	JSONObject shareCustomReport(JSONObject reqJSON) throws Exception;
	void updateCustomReportsPostProcess(JSONObject reqJSON) throws Exception;
	int deleteCustomReportsPreProcess(JSONObject reqJSON, DataObject reportsVsUserDO) throws Exception;
	void deleteCustomReportsPostProcess(JSONObject reqJSON, JSONObject resJSON) throws Exception;
	JSONObject modifyEditCustomWidgetReportResponse(JSONObject reqJSON, DataObject reportsDO, JSONObject resJSON) throws Exception;
	JSONArray manageCustomReportsPostProcess(JSONArray reportsArray, DataObject reportsVsUserDO) throws Exception;
	
	/**
	 * Returns the given criteria unchanged by default; the search text and user id are ignored
	 * unless an implementation uses them.
	 */
	default Criteria modifyManageCustomReportsCriteria(Criteria manageReportsCriteria, String searchQuery, Long userId) throws Exception {
		return manageReportsCriteria;
	}
	
	default SelectQuery modifyManageCustomReportDefaultSQ(SelectQuery selectQuery, String searchQuery) throws Exception{
		return selectQuery;
	}
	
	/**
	 * The default map is new and empty on each call, so callers get no user details unless this is
	 * overridden.
	 */
	default HashMap<Long, HashMap<String, String>> getUserInfoMap() throws Exception{
		return new HashMap<Long, HashMap<String, String>>();
	}
	
	default SelectQuery modifyCustomReportCreatorsSQ(SelectQuery selectQuery) throws Exception{
		return selectQuery;
	}
	
	/**
	 * Hands back the creators array as given; reportsDO is not read by default.
	 */
	default JSONArray getCustomReportCreatorsPostProcess(DataObject reportsDO, JSONArray result) throws Exception {
		return result;
	}
	
	/**
	 * The default leaves the query untouched and does not filter it by the report id set.
	 */
	default SelectQuery modifyManageCustomReportsReportsVsUserSQ(SelectQuery selectQuery, HashSet<Long> reportIdSet) throws Exception {
		return selectQuery;
	}
}
