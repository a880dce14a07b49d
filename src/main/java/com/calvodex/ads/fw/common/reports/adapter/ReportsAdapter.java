/*
 * Declares the report hooks for a product: audit and usage-tracking entries, request changes,
 * module and category visibility, excluded fields, and the steps before and after report
 * management. Its default methods pass their inputs back unchanged and deny access.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.ReportsConstants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface ReportsAdapter {
	void addReportsAuditEntry(ReportsConstants.AuditConstants auditOperation, String arg) ;
	void addScheduleAuditEntry(ReportsConstants.AuditConstants auditOperation, ArrayList<String> arg);
	void addMetrackerReportEntry(long reportId);
	void addMetrackerReportScheduleEntry(JSONObject reqJSON);
	JSONObject modifyReportsRequest(JSONObject reqJSON, ClientRequestHandler requestHandler) throws Exception;
	boolean hasCategories(Long uaID, Long featureID) throws DataAccessException, QueryConstructionException, SQLException;
	List<Long> getVisibleModules(Long userID) throws DataAccessException;
	List<String> getSummaryExcludeFields() throws DataAccessException;
	List<String> getCriteriaExcludeFields() throws DataAccessException;
	void preReportsManagement(JSONObject manageReportsRequest, Long userId) throws Exception;
	void postReportsManagement(JSONObject manageReportsRequest, Long userId) throws Exception;
	/**
	 * The default keeps every given group id, so every group in the set stays deletable unless
	 * this is overridden.
	 */
	default Set<Long> filterDeletableReportGroupIds(Set<Long> reportGroupIdSet, DataObject reportsDO) throws Exception{
		return reportGroupIdSet;
	}
	boolean isMetricAggregatableField(String originalReportId, String fieldID) throws Exception;

	/**
	 * Returns the filter criteria unchanged; the fields DataObject is not read by default.
	 */
	default JSONObject addFieldTypeToReportCriteria(DataObject adsFieldsDO, JSONObject filterCriteria) throws Exception{
		return filterCriteria;
	}
	
	/**
	 * Both access checks return false by default, so access is refused unless an implementation
	 * grants it.
	 */
	default boolean hasReportManageAccess(Long reportId, Long userID) throws Exception {
		return false;
	}

	default boolean hasReportViewAccess(Long reportId, Long userID) throws Exception {
		return false;
	}
}
