/*
 * Declares the hooks a reports module supplies. They add audit entries for a report action or a
 * list of schedules, and add Metracker entries for a report ID or a schedule's info. They also
 * return the groups allowed for a client request, whether a report has categories for a login, and
 * the module IDs visible to a login.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.ReportsConstants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public interface ReportsAdapter {
    public void addReportsAuditEntry(ReportsConstants.AuditConstants auditAction, String resourceName);
    public void addScheduleAuditEntry(ReportsConstants.AuditConstants auditAction, ArrayList<String> scheduleList);
    public void addMetrackerReportEntry(long reportId);
    public void addMetrackerReportScheduleEntry(JSONObject info);
    public JSONObject getAllowedGroups(ClientRequestHandler clientRequestHandler) throws Exception;
    public boolean hasCategories(Long reportId, Long loginID) throws DataAccessException, QueryConstructionException, SQLException;
    public List<Long> getVisibleModules( Long loginID) throws DataAccessException;
}
