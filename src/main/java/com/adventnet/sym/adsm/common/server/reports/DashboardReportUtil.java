/*
 * Static helpers for the per-login dashboard. They find the chart points (report mappings) placed
 * on a login's tabs and run the underlying reports to refresh each point's COUNT, MESSAGE and
 * REPORT_GENERATION_ID. They also read each point's stored inputs, domains and OU scope. A login's
 * ADMPDashboard row supplies its layout and default tab, and joins from tab to container, chart,
 * series and point turn that into lists of maps holding reportId, dashboardReportMapping and
 * domainName, which runDashboardReports consumes. setDashboardCheck keeps an in-memory snapshot of
 * each login's permissions and rewrites the dashboard row's STATUS when they change; many methods
 * catch their own exceptions and return null, empty or default values instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardReportUtil {

    /**
     * Named logger used for missing input values, missing dashboards, report counts and filter
     * strings; other failures in this class go to printStackTrace instead.
     */
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    /**
     * Cache of the last permissions seen per login id, filled by setDashboardCheck under the keys
     * domainNameList, domainOUMap, domainActionMap and workflowRAE. Being static, it is shared by
     * every caller, and entries leave it only through removeLimitedTechnicians.
     */
    private static HashMap<Long, HashMap> loginVsPermissions = new HashMap<Long, HashMap>();

    /**
     * Column names used in criteria and row lookups; POINT_ID of ADMPChartPoints is the value
     * passed around elsewhere as dashboardReportMapping.
     */
    public static final String LOGIN_ID = "LOGIN_ID";
    public static final String ACTION_ID = "ACTION_ID";
    public static final String REPORT_ID = "REPORT_ID";
    public static final String CHART_ID = "CHART_ID";
    public static final String SERIES_ID = "SERIES_ID";
    public static final String POINT_ID = "POINT_ID";

    /**
     * Table names; DASHBOARD_REPORT_MAPPING is the column in the DashboardReport* tables that
     * holds a chart point's POINT_ID, which is why the domain and OU lookups below take that id.
     */
    public static final String ADMPDASHBOARD = "ADMPDashboard";
    public static final String ADMPCHARTCOMPONENT = "ADMPChartComponent";
    public static final String ADMPCHARTSERIES = "ADMPChartSeries";
    public static final String ADMPCHARTPOINTS = "ADMPChartPoints";
    public static final String DASHBOARDREPORTINPUTVALS = "DashboardReportInputVals";
    public static final String DASHBOARDREPORTINPUTMULTIVALS = "DashboardReportInputMultiVals";
    public static final String DASHBOARD_REPORT_MAPPING = "DASHBOARD_REPORT_MAPPING";

    /**
     * Reads the VALUE of the first DashboardReportInputVals row for the point; getLDAPTime parses
     * it as a day count. Any failure, including no matching row, is logged as a WARNING and yields
     * null, so callers fall back to their own default.
     */
    public static String getReportInputValue(Long dashboardReportMapping) {
        String val = null;
        try {
            Criteria crit  = new Criteria(Column.getColumn(DASHBOARDREPORTINPUTVALS, DASHBOARD_REPORT_MAPPING), dashboardReportMapping, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(DASHBOARDREPORTINPUTVALS, crit);
            val = (String)dataObj.getFirstRow(DASHBOARDREPORTINPUTVALS).get("VALUE");
        } catch (Exception e) {
            reportLogger.log(Level.WARNING, "Input value is not available for dashboardReportMapping: " + dashboardReportMapping + " . Using default Values.");
        }
        return val;
    }
    
    /**
     * Returns the login's ADMPDashboard row, whose STATUS, LAYOUT_ID and DEFAULT_TAB_ID the other
     * methods read; null when the login has no dashboard or the lookup fails.
     */
    public static Row getStatusRow(Long loginId){
        Row statusRow =null;
        try{
            Criteria statusCri = new Criteria(Column.getColumn(ADMPDASHBOARD, LOGIN_ID), loginId ,QueryConstants.EQUAL);
            DataObject statusDO = CommonUtil.getPersistence().get(ADMPDASHBOARD, statusCri);
            if (!statusDO.isEmpty()) {
                statusRow = statusDO.getFirstRow(ADMPDASHBOARD);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return statusRow;
    }

    /**
     * Compares the login's current permissions with the cached snapshot and, on a change, rewrites
     * STATUS so the dashboard knows what to recheck. Two flags are kept: check for domain, action
     * or OU changes, and workflowCheck for a change in whether the login reviews, approves or
     * commits. A login not yet cached counts as changed on both.
     */
    public static void setDashboardCheck(Long loginId, ADMPAuthObject authObject) {
        try {
            boolean check = false,workflowCheck = false;
            // One combined flag, so gaining or losing any of the three workflow roles flips it,
            // while swapping one role for another does not.
            boolean newWorkflowRAE = authObject.isReviewer() || authObject.isApprover() || authObject.isCommitter();
            // Fetched before the comparison because it is both compared with the cached map and
            // stored as the new snapshot.
            HashMap<String, ArrayList<String>> newDomainOUMap = HelpdeskUtil.getOUGUIDList(loginId);

            if (loginVsPermissions.get(loginId) != null) {
                HashMap permissions = loginVsPermissions.get(loginId);
                boolean oldWorkflowRAE = (Boolean) permissions.get("workflowRAE");
                ArrayList<String> oldDomainNameList = (ArrayList) permissions.get("domainNameList");
                Hashtable<String, HashSet<Long>> oldDomainActionMap = (Hashtable) permissions.get("domainActionMap");
                HashMap<String, ArrayList<String>> oldDomainOUMap = (HashMap) permissions.get("domainOUMap");

                ArrayList<String> newDomainNameList = authObject.getDomainNameList();
                Hashtable<String, HashSet<Long>> newDomainActionMap = authObject.getDomainActionMap();
                // ArrayList.equals is order-sensitive, so the same domains in a different order
                // count as a change and skip the per-domain comparison.
                if (newDomainNameList.equals(oldDomainNameList)) {
                    for (int i = 0; i < newDomainNameList.size(); i++) {
                        String newDomainName = newDomainNameList.get(i);
                        // For each domain the action-id set is compared first, then the OU list;
                        // the first difference ends the loop, since one difference is enough to
                        // set check.
                        HashSet<Long> oldDomainActionList = oldDomainActionMap.get(newDomainName);
                        HashSet<Long> newDomainActionList = newDomainActionMap.get(newDomainName);
                        if (!newDomainActionList.equals(oldDomainActionList)) {
                            check = true;
                            break;
                        }
                        ArrayList<String> oldDomainOUList = oldDomainOUMap.get(newDomainName);
                        ArrayList<String> newDomainOUList = newDomainOUMap.get(newDomainName);
                        // Also compared with equals, so a reordered OU list counts as changed.
                        if (!(newDomainOUList.equals(oldDomainOUList))) {
                            check = true;
                            break;
                        }
                    }
                } else {
                    check = true;
                }

                if (newWorkflowRAE != oldWorkflowRAE) {
                    workflowCheck = true;
                }
            } else {
                // No snapshot yet for this login, so everything is treated as changed.
                check = true;
                workflowCheck = true;
            }
            
            // The snapshot is replaced before the database update, so even if the update below
            // fails the new permissions stay cached and the next call sees no change.
            HashMap permissions = new HashMap();
            permissions.put("domainNameList", authObject.getDomainNameList());
            permissions.put("domainOUMap",newDomainOUMap);
            permissions.put("domainActionMap", authObject.getDomainActionMap());
            permissions.put("workflowRAE", newWorkflowRAE);
            loginVsPermissions.put(loginId, permissions);

            if(check || workflowCheck){
                Criteria statusCri = new Criteria(Column.getColumn(ADMPDASHBOARD, LOGIN_ID), loginId ,QueryConstants.EQUAL);
                DataObject statusDO = CommonUtil.getPersistence().get(ADMPDASHBOARD, statusCri);
                if (!statusDO.isEmpty()) {
                    Row statusRow = statusDO.getFirstRow(ADMPDASHBOARD);
                    // True for any login whose role list lacks the super admin role id; only such
                    // logins turn a domain-only change into a full permission check.
                    boolean fullCheck = !authObject.getRoleList().contains(CommonUtil.SUPER_ADMIN_ROLE_ID);
                    // A STATUS of reset, in any letter case, is left as it is, though the row is
                    // still written back below.
                    if(!"reset".equalsIgnoreCase((String)statusRow.get("STATUS"))){
                        String status=null;
                        // Both flags give checkPermission; only check gives checkPermission, or
                        // checkDomain for a super admin; only workflowCheck gives checkWorkflow.
                        if(check && workflowCheck){
                            status = "checkPermission";
                        }else if(check){
                            status = fullCheck ? "checkPermission" : "checkDomain";
                        }else if(workflowCheck){
                            status = "checkWorkflow";
                        }
                        statusRow.set("STATUS", status);
                    }
                    statusDO.updateRow(statusRow);
                    CommonUtil.getPersistence().update(statusDO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops cached snapshots so the next setDashboardCheck for those logins treats them as new.
     * Each id goes through Long.parseLong, so a non-numeric string throws NumberFormatException
     * out of this method and stops removal at that id.
     */
    public static void removeLimitedTechnicians(ArrayList<String> loginIds) {
        for (String loginId : loginIds) {
            loginVsPermissions.remove((Long.parseLong(loginId)));
        }
    }

    /**
     * Finds the chart point for one report and domain on the login's default tab by following
     * ADSTabVsContainer to ADMPChartComponent, ADMPChartSeries and ADMPChartPoints. Returns the
     * first matching POINT_ID, or null when the login has no dashboard, nothing matches or the
     * query fails.
     */
    public static Long getReportMappingId(Long loginId, Integer reportId, String domainName) {
        Long  dashboardReportMapping = null;
        try {
            Row statusRow = getStatusRow(loginId);
            if(statusRow==null){
                reportLogger.log(Level.INFO, "No dashbord available for loginId :" + loginId);
                return null;
            }

            // Only the default tab is searched, so a point for the same report on another tab is
            // not found here.
            Long defaultTabId = (Long) statusRow.get("DEFAULT_TAB_ID");

            SelectQuery chartQuery = new SelectQueryImpl(Table.getTable("ADSTabVsContainer"));
            chartQuery.addJoin(new Join("ADSTabVsContainer", "ADMPChartComponent", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, 1));
            chartQuery.addJoin(new Join("ADMPChartComponent", "ADMPChartSeries", new String[]{"CHART_ID"}, new String[]{"CHART_ID"}, 1));
            chartQuery.addJoin(new Join("ADMPChartSeries", "ADMPChartPoints", new String[]{"SERIES_ID"}, new String[]{"SERIES_ID"}, 1));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartComponent", "CONTAINER_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartComponent", "CHART_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartSeries", "CHART_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartSeries", "SERIES_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "POINT_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "REPORT_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "DOMAIN_NAME"));
            // The query is ordered by series and then report id; the first ADMPChartPoints row
            // read back from the result is the one returned.
            chartQuery.addSortColumn(new SortColumn("ADMPChartSeries", "SERIES_ID", true));
            chartQuery.addSortColumn(new SortColumn("ADMPChartPoints", "REPORT_ID", true));
            Criteria cri = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), defaultTabId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("ADMPChartPoints", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("ADMPChartPoints", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            chartQuery.setCriteria(cri);
            DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);
            if (!chartDO.isEmpty()) {
                dashboardReportMapping = (Long)chartDO.getFirstRow(ADMPCHARTPOINTS).get(POINT_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dashboardReportMapping;
    }
    
    /**
     * Default-tab shortcut. When the login has no dashboard row, getStatusRow returns null, the
     * get call throws into the catch, and the empty list comes back; a null DEFAULT_TAB_ID also
     * gives the empty list.
     */
    public static ArrayList getReportMappingsInDefaultTab(Long loginId){
        ArrayList reportMappings = new ArrayList<HashMap>();
        try {
            Long defaultTabId = (Long)getStatusRow(loginId).get("DEFAULT_TAB_ID");
            if (defaultTabId != null) {
                reportMappings = getReportMappingsInTab(defaultTabId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportMappings;
    }
    
    /**
     * Single-tab form with no report filter.
     */
    public static ArrayList getReportMappingsInTab(Long tabId){
        return getReportMappingsInTab(new Long[]{tabId}, null);
    }

    /**
     * Collects every chart point placed on any of the given tabs, optionally for one report. Each
     * point becomes a map with reportId as an Integer, dashboardReportMapping as the POINT_ID and
     * domainName, the shape runDashboardReports expects. On failure the points gathered so far are
     * returned.
     */
    public static ArrayList getReportMappingsInTab(Long[] tabIds, Integer reportId) {
        ArrayList reportMappings = new ArrayList<HashMap>();
        try {

            SelectQuery chartQuery = new SelectQueryImpl(Table.getTable("ADSTabVsContainer"));
            chartQuery.addJoin(new Join("ADSTabVsContainer", "ADMPChartComponent", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, 1));
            chartQuery.addJoin(new Join("ADMPChartComponent", "ADMPChartSeries", new String[]{"CHART_ID"}, new String[]{"CHART_ID"}, 1));
            chartQuery.addJoin(new Join("ADMPChartSeries", "ADMPChartPoints", new String[]{"SERIES_ID"}, new String[]{"SERIES_ID"}, 1));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartComponent", "CONTAINER_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartComponent", "CHART_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartSeries", "CHART_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartSeries", "SERIES_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "POINT_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "REPORT_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "DOMAIN_NAME"));
            chartQuery.addSortColumn(new SortColumn("ADMPChartSeries", "SERIES_ID", true));
            chartQuery.addSortColumn(new SortColumn("ADMPChartPoints", "REPORT_ID", true));
            // IN over the tab array lets one query cover several tabs; a null reportId leaves
            // every report in.
            Criteria cri = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabIds, QueryConstants.IN);
            if(reportId!=null){
                cri = cri.and(new Criteria(Column.getColumn("ADMPChartPoints", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            }
            chartQuery.setCriteria(cri);
            DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);
            Iterator pointItr = chartDO.getRows(ADMPCHARTPOINTS);
            while (pointItr.hasNext()) {
                Row pointRow = (Row) pointItr.next();
                HashMap hash = new HashMap();
                // runDashboardReports casts reportId to Integer, so the stored Long is narrowed
                // here.
                hash.put("reportId", ((Long) pointRow.get("REPORT_ID")).intValue());
                hash.put("dashboardReportMapping", (Long)pointRow.get(POINT_ID));
                hash.put("domainName", (String)pointRow.get("DOMAIN_NAME"));
                reportMappings.add(hash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportMappings;
    }

    /**
     * Lists the containers to refresh for every tab in the login's layout. Containers on the
     * default tab are repeated once per domain the login can see, each with containerId and
     * domainName; containers on other tabs appear once with containerId only. Example: two
     * containers on the default tab and three domains give six entries, plus one entry per
     * container on the other tabs.
     */
    public static ArrayList getContainersForLayoutRefresh(Long loginId){
        ArrayList containersHashList = new ArrayList<HashMap>();
        try{
            Row statusRow = getStatusRow(loginId);
            Long layoutId = (Long)statusRow.get("LAYOUT_ID");
            Long defaultTabId = (Long)statusRow.get("DEFAULT_TAB_ID");
            Criteria tabCri = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            DataObject tabDO = CommonUtil.getPersistence().get("ADSLayoutLHS", tabCri);
            Iterator tabItr = tabDO.getRows("ADSLayoutLHS");
            while(tabItr.hasNext()){
                Row tabRow = (Row) tabItr.next();
                Long tabId = (Long)tabRow.get("TAB_ID");
                Criteria contCri = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL);
                DataObject contDO = CommonUtil.getPersistence().get("ADSTabVsContainer", contCri);
                Iterator contItr = contDO.getRows("ADSTabVsContainer");
                // compareTo is used because both are boxed Longs, and == would compare references
                // rather than values.
                if(tabId.compareTo(defaultTabId) == 0){
                    while(contItr.hasNext()){
                        Row contRow = (Row) contItr.next();
                        Long contId = (Long)contRow.get("CONTAINER_ID");
                        // Fetched inside the container loop, so the domain list is read again for
                        // each container on the default tab.
                        ArrayList domainList = HDTDomainHandler.getDomainNamesList(loginId);
                        for(int i=0; i<domainList.size(); i++){
                            HashMap container = new HashMap();
                            container.put("containerId", contId);
                            container.put("domainName", (String)domainList.get(i));
                            containersHashList.add(container);
                        }
                    }
                }else{
                    while(contItr.hasNext()){
                        Row contRow = (Row) contItr.next();
                        Long contId = (Long)contRow.get("CONTAINER_ID");
                        HashMap container = new HashMap();
                        container.put("containerId", contId);
                        containersHashList.add(container);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return containersHashList;
    }


    /**
     * Chooses the scope of the lookup: defaultTabOnly follows the tab joins from the login's
     * default tab, otherwise points are matched on their own LOGIN_ID. Without a dashboard row or
     * default tab the result is an empty list. Maps from the default-tab path carry no objectId,
     * so the custom-report branch of runDashboardReports resolves it through the map's index entry
     * instead.
     */
    public static ArrayList getReportMappings(Long loginId,Integer reportId,boolean defaultTabOnly){
        if(defaultTabOnly){
            Row statusRow = getStatusRow(loginId);
            if(statusRow!=null){
                Long defaultTabId = (Long) statusRow.get("DEFAULT_TAB_ID");
                if(defaultTabId!=null){
                    return getReportMappingsInTab(new Long[]{defaultTabId}, reportId);
                }
            }
            return new ArrayList<HashMap>();
        }else{
            return getReportMappings(loginId, reportId);
        }
    }
    
    /**
     * Returns every chart point owned by the login, matched on ADMPChartPoints.LOGIN_ID rather
     * than through tabs, so points on any tab are included. The dashboard row is read only to
     * confirm the login has one; without it the list is empty.
     */
    public static ArrayList getReportMappings(Long loginId,Integer reportId) {
        ArrayList reportMappings = new ArrayList<HashMap>();
        try {
            Row statusRow = getStatusRow(loginId);
            if(statusRow==null){
                return reportMappings;
            }
            SelectQuery chartQuery = new SelectQueryImpl(Table.getTable("ADMPChartPoints"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "POINT_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "REPORT_ID"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "DOMAIN_NAME"));
            
            Criteria cri = new Criteria(Column.getColumn("ADMPChartPoints", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            if(reportId!=null){
                cri = cri.and(new Criteria(Column.getColumn("ADMPChartPoints", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            }
            chartQuery.setCriteria(cri);
            DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);
            Iterator pointItr = chartDO.getRows(ADMPCHARTPOINTS);
            while (pointItr.hasNext()) {
                Row pointRow = (Row) pointItr.next();
                HashMap hash = new HashMap();
                hash.put("reportId", ((Long) pointRow.get("REPORT_ID")).intValue());
                hash.put("dashboardReportMapping", (Long)pointRow.get(POINT_ID));
                hash.put("domainName", (String)pointRow.get("DOMAIN_NAME"));
                // OBJECT_ID is optional and the key is added only when it is set, so readers must
                // treat a missing objectId key as absent.
                if(pointRow.get("OBJECT_ID")!=null){
                    hash.put("objectId", (Integer)pointRow.get("OBJECT_ID"));
                }
                reportMappings.add(hash);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportMappings;
    }
    
    /**
     * Current time passed through DateTimeUtil.getFileTime, the same conversion getLDAPTime
     * applies when isTimeStamp is set.
     */
    public static long getCurrentLDAPTimeStamp() {
        return DateTimeUtil.getFileTime(System.currentTimeMillis());
    }

    /**
     * Four wrappers over getLDAPTime: the Last forms subtract the stored day count from now, the
     * Next forms add it, and the TimeStamp forms return the getFileTime value instead of the
     * formatted string.
     */
    public static String getLastLDAPTime(Long dashboardReportMapping) {
        return getLDAPTime(dashboardReportMapping, true, false);
    }

    public static String getNextLDAPTime(Long dashboardReportMapping) {
        return getLDAPTime(dashboardReportMapping, false, false);
    }

    public static String getLastLDAPTimeStamp(Long dashboardReportMapping) {
        return getLDAPTime(dashboardReportMapping, true, true);
    }

    public static String getNextLDAPTimeStamp(Long dashboardReportMapping) {
        return getLDAPTime(dashboardReportMapping, false, true);
    }

    /**
     * Shifts the current time by the point's stored day count, or by 30 days when none is stored.
     * Example: a stored value of "7" gives 7 * 86,400,000 = 604,800,000 ms, subtracted for isLast
     * and added otherwise. The string form is yyyyMMddHHmmss in GMT followed by ".0Z".
     */
    public static String getLDAPTime(Long dashboardReportMapping, boolean isLast, boolean isTimeStamp) {
        String valStr = getReportInputValue(dashboardReportMapping);
        Long valLong = 30l;
        if (valStr != null) {
            // A stored value that is not a whole number throws NumberFormatException out of this
            // method, since getReportInputValue's catch does not cover this parse.
            valLong = Long.parseLong(valStr);
        }
        // valLong is unboxed, so the product is computed as a long and large day counts do not
        // overflow int.
        long val = valLong * 24 * 60 * 60 * 1000;
        long t1 = System.currentTimeMillis();
        if (isLast) {
            t1 -= val;
        } else {
            t1 += val;
        }
        // The timestamp form ignores the formatter entirely and returns the getFileTime value as
        // text.
        if (isTimeStamp) {
            return DateTimeUtil.getFileTime(t1).toString();
        }
        Date d = new Date(t1);
        // A new formatter is built per call; the GMT zone fixes the hour fields whatever the
        // server's zone is, matching the trailing Z.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(d) + ".0Z";
    }

    /**
     * End of today in the JVM's default time zone, rendered in GMT. Example: on a server at
     * UTC+05:30, 23:59:59 local is written as 18:29:59 of the same date, while at UTC-05:00 it
     * becomes 04:59:59 of the next date.
     */
    public static String getEODLDAPTime() {
        long t1 = System.currentTimeMillis();
        Date d = new Date(t1);
        // The clone gives an independent Calendar; setTime then places it on today before the time
        // fields are overwritten.
        Calendar endOftheDay = (Calendar) (Calendar.getInstance().clone());
        endOftheDay.setTime(d);
        endOftheDay.set(Calendar.HOUR_OF_DAY, 23);
        endOftheDay.set(Calendar.MINUTE, 59);
        endOftheDay.set(Calendar.SECOND, 59);
        // Milliseconds are zeroed, so the instant is exactly 23:59:59.000 local time.
        endOftheDay.set(Calendar.MILLISECOND, 00);
        Date endOftheDayDate = new Date(endOftheDay.getTimeInMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(endOftheDayDate) + ".0Z";
    }

    /**
     * These three delegate to DashboardReportHandler: the selected-mappings update goes through
     * its singleton, the daily run through the singleton's runDailyReportCount, and the
     * significant-reports run through its static runDailyReport, both passing true.
     */
    public static void updateSelectedReportCount(Long loginId, ArrayList reportMappings) {
        DashboardReportHandler.getInstance().updateSelectedReport(loginId, reportMappings);
    }

    public static void runDailyReport() {
        DashboardReportHandler.getInstance().runDailyReportCount(true);
    }

    public static void runSignificantReports() {
        DashboardReportHandler.runDailyReport(true);
    }

    /**
     * Overload without error data; constructPointErrorMessage then returns null, so MESSAGE is
     * written as null.
     */
    public static void updateResultCount(Long dashboardReportMapping, Integer count, Long generationId) {
        updateResultCount(dashboardReportMapping, count, generationId, null);
    }

    /**
     * Writes one point's result by POINT_ID. COUNT changes only when count is non-null, while
     * REPORT_GENERATION_ID and MESSAGE are set on every call, so passing null for them writes
     * null.
     */
    public static void updateResultCount(Long dashboardReportMapping, Integer count, Long generationId, HashMap<String, HashMap<String, String>> domainVsErrorData) {
        try {
            UpdateQueryImpl updateCount = new UpdateQueryImpl("ADMPChartPoints");
            updateCount.setCriteria(new Criteria(Column.getColumn("ADMPChartPoints", "POINT_ID"), dashboardReportMapping, QueryConstants.EQUAL));
            if (count != null) {
                updateCount.setUpdateColumn("COUNT", count);
            }
            updateCount.setUpdateColumn("REPORT_GENERATION_ID",generationId);
            updateCount.setUpdateColumn("MESSAGE", constructPointErrorMessage(domainVsErrorData));
            CommonUtil.getPersistence().update(updateCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the login ids, among the helpdesk technicians from HelpdeskUtil.getAllHDTs, that
     * hold a role whose ADMPRolePermissions include ACTION_ID 1. The ids are checked in chunks of
     * 100 so no IN list holds more than 100 ids, and each chunk opens and closes its own
     * connection. With no technicians the result is empty.
     */
    public static ArrayList getDashboardEnabledHDTs(boolean onlyEnabledHDTs) {
        ArrayList allEnabledHDTs = HelpdeskUtil.getAllHDTs(onlyEnabledHDTs);
        ArrayList enabledHDTs = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ADMPRolePermissions"));
            subQuery.addSelectColumn(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("ADMPRolePermissions", "ACTION_ID"), 1L, QueryConstants.EQUAL));
            // The role ids with ACTION_ID 1 are embedded as a subquery, so the role test runs
            // inside each chunk's query instead of as a separate lookup.
            DerivedColumn column = new DerivedColumn("ADMPRolePermissions", subQuery);

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"));
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), column, QueryConstants.IN);
            if (allEnabledHDTs != null && !allEnabledHDTs.isEmpty()) {
                int chunk = 100;
                Long[] enabledHDTsListArray = (Long[]) allEnabledHDTs.toArray(new Long[allEnabledHDTs.size()]);
                Long[] chunkArray = null;
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                // Example: 250 ids give chunks [0,100), [100,200) and [200,250); Math.min keeps
                // the last chunk from running past the array.
                for (int i = 0; i < enabledHDTsListArray.length; i += chunk) {
                    chunkArray = Arrays.copyOfRange(enabledHDTsListArray, i, Math.min(enabledHDTsListArray.length, i + chunk));
                    // each chunk is queried with the role criteria and only its own login ids
                    query.setCriteria(crit.and((new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), chunkArray, QueryConstants.IN))));
                    connection = relationalAPI.getConnection();
                    dataSet = relationalAPI.executeQuery(query, connection);
                    while (dataSet.next()) {
                        Long loginID = (Long) dataSet.getValue("LOGIN_ID");
                        // A login id can come back once per matching role; the contains check
                        // keeps each id once, in first-seen order.
                        if (!enabledHDTs.contains(loginID)) {
                            enabledHDTs.add(loginID);
                        }
                    }
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return enabledHDTs;
    }

    /**
     * Turns per-domain error data into the JSON text stored in MESSAGE. Each domain becomes an
     * object with DOMAIN_NAME and either ERROR_CODE and ERROR_MESSAGE or, when
     * MULTI_DC_ERROR_JSON_ARRAY is present, that string parsed into MULTI_DC_ERROR. Returns null
     * for null input or when no domain entry remains.
     */
    private static String constructPointErrorMessage(HashMap<String, HashMap<String, String>> domainVsErrorData) {
        String ret = null;
        try {
            if (domainVsErrorData != null) {
                JSONArray errorArray = new JSONArray();
                Iterator<String> domainItr = domainVsErrorData.keySet().iterator();
                while (domainItr.hasNext()) {
                    String domainName = domainItr.next();
                    // The summary keys HAS_ERROR and HAS_ERROR_FOR_ALL are skipped. Example: d1
                    // with ERROR_CODE E1 and ERROR_MESSAGE m plus a HAS_ERROR entry gives
                    // [{"DOMAIN_NAME":"d1","ERROR_CODE":"E1","ERROR_MESSAGE":"m"}].
                    if (!domainName.equals("HAS_ERROR") && !domainName.equals("HAS_ERROR_FOR_ALL")) {
                        HashMap errorData = domainVsErrorData.get(domainName);
                        JSONObject domainError = new JSONObject().put("DOMAIN_NAME", domainName);
                        if (errorData.get("MULTI_DC_ERROR_JSON_ARRAY") == null) {
                            domainError.put("ERROR_CODE", errorData.get("ERROR_CODE"));
                            domainError.put("ERROR_MESSAGE", errorData.get("ERROR_MESSAGE"));
                        } else {
                            // A string that does not parse is reported on standard output and the
                            // domain is still added, carrying only DOMAIN_NAME.
                            try {
                                domainError.put("MULTI_DC_ERROR", new JSONArray((String) errorData.get("MULTI_DC_ERROR_JSON_ARRAY")));
                            } catch (Exception e) {
                                System.out.println("Error Converting MULTI_DC_ERROR_JSON_ARRAY");
                            }
                        }
                        errorArray.put(domainError);
                    }
                }
                // An input holding only summary keys yields an empty array, which is returned as
                // null rather than "[]".
                if (errorArray.length() > 0) {
                    ret = errorArray.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Single-domain form that wraps the name in a one-element list.
     */
    public static HashMap<String, HashMap<String, String>> filterDomainVsErrorData(HashMap<String, HashMap<String, String>> domainVsErrorData, String domainName) {
        ArrayList<String> domainNames = new ArrayList<String>();
        domainNames.add(domainName);
        return filterDomainVsErrorData(domainVsErrorData, domainNames);
    }
    
    /**
     * Keeps only the entries for the listed domains. Returns null when the input is null or none
     * of the domains has an entry, so callers get null rather than an empty map. The HAS_ERROR
     * keys survive only if they are themselves listed.
     */
    public static HashMap<String, HashMap<String, String>> filterDomainVsErrorData(HashMap<String, HashMap<String, String>> domainVsErrorData, ArrayList<String> domainNames) {
        HashMap<String, HashMap<String, String>> filteredDomainVsErrorData = null;
        if (domainVsErrorData != null) {
            filteredDomainVsErrorData = new HashMap();
            boolean filled = false;
            for(String domainName : domainNames){
                if (domainVsErrorData.get(domainName) != null) {
                    filteredDomainVsErrorData.put(domainName, domainVsErrorData.get(domainName));
                    filled = true;
                }
            }
            if(filled==false){
                filteredDomainVsErrorData = null;
            }
        }
        return filteredDomainVsErrorData;
    }

    /**
     * Bulk form keyed by report, domain and a set of logins instead of one POINT_ID: every
     * matching point gets the same COUNT, MESSAGE and REPORT_GENERATION_ID. Unlike the
     * single-point form, COUNT is written even when count is null.
     */
    public static void updateResultCount(Integer reportId, String dashboardDomain, HashSet<Long> loginIds, Integer count, Long generationId, HashMap<String, HashMap<String, String>> domainVsErrorData) {
        try {
            UpdateQueryImpl updateCount = new UpdateQueryImpl("ADMPChartPoints");
            Criteria crit = new Criteria(Column.getColumn(ADMPCHARTPOINTS, REPORT_ID), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(ADMPCHARTPOINTS, "DOMAIN_NAME"), dashboardDomain, QueryConstants.EQUAL));
            // The set is copied into a Long array for the IN clause.
            crit = crit.and(new Criteria(Column.getColumn(ADMPCHARTPOINTS, "LOGIN_ID"), loginIds.toArray(new Long[0]), QueryConstants.IN));
            updateCount.setCriteria(crit);
            updateCount.setUpdateColumn("COUNT", count);
            updateCount.setUpdateColumn("MESSAGE", constructPointErrorMessage(domainVsErrorData));
            updateCount.setUpdateColumn("REPORT_GENERATION_ID",generationId);
            CommonUtil.getPersistence().update(updateCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records one failure for a login under a key, creating the inner map and list on first use.
     * Each call appends, so repeated failures accumulate and checkDomainRunError reads the list
     * length. A null outer map makes the call do nothing. checkDomainDCRunError looks up composite
     * keys, so entries meant for it must be stored under that same string.
     */
    public static void fillDomainVsFailedLoginIds(HashMap<String, HashMap<Long, ArrayList<HashMap<String, String>>>> domainVsFailedLoginIds,String domainName, Long loginId, HashMap<String, String> errorData) {
        if (domainVsFailedLoginIds != null) {
            HashMap<Long, ArrayList<HashMap<String, String>>> loginIdVsErrorCodeList = domainVsFailedLoginIds.get(domainName);
            if(loginIdVsErrorCodeList == null){
                domainVsFailedLoginIds.put(domainName, new HashMap<Long, ArrayList<HashMap<String, String>>>());
            }
            ArrayList<HashMap<String, String>> errorDataList = domainVsFailedLoginIds.get(domainName).get(loginId);
            if (errorDataList == null) {
                errorDataList = new ArrayList();
                domainVsFailedLoginIds.get(domainName).put(loginId, errorDataList);
            }
            errorDataList.add(errorData);
        }
    }

    /**
     * Returns true, meaning the domain may still be run for this login, while fewer than four
     * failures are recorded. Example: three recorded errors give true, a fourth gives false. A
     * null map gives true, and a domain absent from the map throws into the catch and also gives
     * true.
     */
    public static boolean checkDomainRunError(HashMap<String, HashMap<Long, ArrayList<HashMap<String, String>>>> domainVsFailedLoginIds, String domainName, Long loginId) {
        boolean ret = true;
        try {
            if (domainVsFailedLoginIds != null) {
                ArrayList<HashMap<String, String>> errorCodeList = domainVsFailedLoginIds.get(domainName).get(loginId);
                ret = (errorCodeList == null || errorCodeList.size()<4) ? true : false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Per domain controller check under the key "DOMAIN_" + domain + "DC_" + DC, so domain corp
     * and DC dc1 give DOMAIN_corpDC_dc1. Any recorded failure returns false and copies the first
     * failure's ERROR_CODE and ERROR_MESSAGE into dCErrorData. No entry for the key or login, or a
     * null map, returns true.
     */
    public static boolean checkDomainDCRunError(HashMap<String, HashMap<Long, ArrayList<HashMap<String, String>>>> domainVsFailedLoginIds, String domainName, String dCName, Long loginId, HashMap<String, String> dCErrorData) {
        boolean ret = true;
        try {
            if (domainVsFailedLoginIds != null) {
                String domainAndDC = "DOMAIN_" + domainName + "DC_" + dCName;
                HashMap<Long, ArrayList<HashMap<String, String>>> loginIdVsErrorCodeList = domainVsFailedLoginIds.get(domainAndDC);
                if(loginIdVsErrorCodeList != null){
                    ArrayList<HashMap<String, String>> errorCodeList = loginIdVsErrorCodeList.get(loginId);
                    if(errorCodeList != null && errorCodeList.size()!=0){
                        ret = false;
                        HashMap<String, String> errorCode = errorCodeList.get(0);
                        dCErrorData.put("ERROR_CODE", errorCode.get("ERROR_CODE"));
                        dCErrorData.put("ERROR_MESSAGE", errorCode.get("ERROR_MESSAGE"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Domains chosen for a chart point in DashboardReportDomainMapping. With none, it falls back
     * to the point's own DOMAIN_NAME, and gives an empty list when the point is missing too.
     */
    public static ArrayList getSelectedReportDomains(Long uniqueId) {
        ArrayList domainNames = new ArrayList();
        try{
            String tableName = "DashboardReportDomainMapping";
            Column col = Column.getColumn(tableName, DASHBOARD_REPORT_MAPPING);
            Criteria crit = new Criteria(col, uniqueId, QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get(tableName, crit);
            if (!dob.isEmpty()) {
                Iterator it = dob.getRows(tableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    domainNames.add((String) row.get("DOMAIN_NAME"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Also reached when the first lookup failed, since its catch leaves the list empty.
        if(domainNames.size()==0){
            try {
                SelectQuery chartQuery = new SelectQueryImpl(Table.getTable("ADMPChartPoints"));
                chartQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "DOMAIN_NAME"));
                chartQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "POINT_ID"));    
                Criteria cri = new Criteria(Column.getColumn("ADMPChartPoints", "POINT_ID"), uniqueId, QueryConstants.EQUAL);
                chartQuery.setCriteria(cri);
                DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);
                if (!chartDO.isEmpty()) {
                    domainNames.add((String)chartDO.getFirstRow("ADMPChartPoints").get("DOMAIN_NAME"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return domainNames;
    }
    
    /**
     * Finds the point last written with this generation id. Returns 0L, not null, when nothing
     * matches or the query fails.
     */
    public static Long getDashboardMappingFromGenerationId(Long generationId){
        Long dashboardReportMapping = 0L;
        try {
            SelectQuery chartQuery = new SelectQueryImpl(Table.getTable("ADMPChartPoints"));
            chartQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "POINT_ID"));                
            Criteria cri = new Criteria(Column.getColumn("ADMPChartPoints", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
            chartQuery.setCriteria(cri);
            DataObject chartDO = CommonUtil.getPersistence().get(chartQuery);
            if (!chartDO.isEmpty()) {
                dashboardReportMapping = (Long)chartDO.getFirstRow("ADMPChartPoints").get("POINT_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dashboardReportMapping;
    }

    /**
     * Same lookup as getSelectedReportDomains without the fallback, returning null rather than an
     * empty list; runDashboardReports checks for that null before trying its other domain sources.
     */
    public static ArrayList getReportDomains(Long uniqueId) {
        ArrayList domainNames = new ArrayList();
        try {
            String tableName = "DashboardReportDomainMapping";
            Column col = Column.getColumn(tableName, DASHBOARD_REPORT_MAPPING);
            Criteria crit = new Criteria(col, uniqueId, QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get(tableName, crit);
            if (!dob.isEmpty()) {
                Iterator it = dob.getRows(tableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    domainNames.add((String) row.get("DOMAIN_NAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (domainNames.size() == 0) {
            return null;
        }
        return domainNames;
    }

    /**
     * Unescaped form.
     */
    public static ArrayList getReportContainers(Long uniqueId, String domainName) {
        return getReportContainers(uniqueId, domainName, false);
    }

    /**
     * OU names configured for a point in one domain in DashboardReportOUMapping, with duplicates
     * dropped. With requireEscaped each name passes through EscapeUtil.getEscapedOuDN first, so
     * duplicates are judged after escaping. An empty list means no OUs are set, which
     * runDashboardReports answers by using the login's containers.
     */
    public static ArrayList getReportContainers(Long uniqueId, String domainName, boolean requireEscaped) {
        ArrayList containerList = new ArrayList();
        try {
            String tableName = "DashboardReportOUMapping";
            Column column = Column.getColumn(tableName, DASHBOARD_REPORT_MAPPING);
            Criteria criteria = new Criteria(column, uniqueId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
            Iterator iterator = dataObject.getRows(tableName);
            if(requireEscaped){
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    String ouName = EscapeUtil.getEscapedOuDN((String) r.get("OU_NAME"));
                    if (containerList.contains(ouName) == false) {
                        containerList.add(ouName);
                    }
                }
            }else{
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    String ouName = (String) r.get("OU_NAME");
                    if (containerList.contains(ouName) == false) {
                        containerList.add(ouName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return containerList;
    }
    
    /**
     * Excluded OU names for a point and domain, in the order the rows come back and without
     * de-duplication; empty when there are none or the lookup fails.
     */
    public static ArrayList getReportExcludedContainers(Long uniqueId, String domainName) {
        ArrayList containerList = new ArrayList();
        try {
            String tableName = "DashboardReportExcludeOUMapping";
            Column column = Column.getColumn(tableName, DASHBOARD_REPORT_MAPPING);
            Criteria criteria = new Criteria(column, uniqueId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            DataObject datobject = CommonUtil.getPersistence().get(tableName, criteria);
            Iterator iterator = datobject.getRows(tableName);
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                containerList.add((String) r.get("OU_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return containerList;
    }
    
    /**
     * Whether child OUs are excluded for a point and domain, taken from the first matching row;
     * false when no row exists or the lookup fails.
     */
    public static Boolean getReportExcludeChildContainers(Long uniqueId, String domainName) {
        Boolean isExcludeChildOU = false;
    try {
            String tableName = "DashboardReportExclChildMapping";
            Column column = Column.getColumn(tableName, DASHBOARD_REPORT_MAPPING);
            Criteria criteria = new Criteria(column, uniqueId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            DataObject datobject = CommonUtil.getPersistence().get(tableName, criteria);
            Iterator iterator = datobject.getRows(tableName);
            if (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                // A row whose IS_EXCLUDE_CHILD_OU is null makes the result null, not false.
                isExcludeChildOU = (Boolean) r.get("IS_EXCLUDE_CHILD_OU");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExcludeChildOU;
    }

    /**
     * Overload with no fallback domain.
     */
    public static void runDashboardReports(Long loginId, ArrayList reportMappings) {
        runDashboardReports(loginId, reportMappings, null);
    }

    /**
     * Regenerates each listed report and stores its filtered result count on its chart point. For
     * each mapping it resolves domains and container scope, loads the report class named in
     * ADSMReports, and then takes either the custom-report branch through ReportListener or the
     * standard branch through ReportTask. Only the standard branch's generation has its own try;
     * any other failure reaches the outer catch and stops the remaining mappings.
     */
    public static void runDashboardReports(Long loginId, ArrayList reportMappings, String dashboardDomain) {
        try {
           
            // The resource bundle and the login's domain maps are read once and shared by all
            // mappings.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);

            Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
            Hashtable dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");

            for(int i=0; i<reportMappings.size(); i++){
                    HashMap reportMapping = (HashMap)reportMappings.get(i);
                    Integer reportId = (Integer)reportMapping.get("reportId");

                    Long dashboardReportMapping = (Long)reportMapping.get("dashboardReportMapping");
                    // Mappings with reportId 0 are skipped without any query.
                    if(reportId!=0){
                        ArrayList containerList = new ArrayList();
                        Hashtable domainOUList = new Hashtable();
                        Hashtable excludedOUList = new Hashtable();
                        Hashtable domainVsExcludeChildOU = new Hashtable();

                        DataObject obj = ReportHandler.getReportDetails(reportId);
                        Row r = obj.getFirstRow("ADSMReports");
                        String className = (String)r.get("CLASS_NAME");
                        String reportName = (String)r.get("REPORT_NAME");
                        // The report class is loaded by its stored name, trimmed; newInstance
                        // below needs it to have a no-argument constructor.
                        Class classToInvoke = Class.forName(className.trim());

                        // Domain sources in order: DashboardReportDomainMapping for the point,
                        // then the dashboardDomain argument, then the mapping's own domainName. If
                        // all are absent, domains stays null and no containers are collected.
                        ArrayList domains = getReportDomains(dashboardReportMapping);
                        if (domains == null) {
                            if (dashboardDomain != null) {
                                domains = new ArrayList(); 
                                domains.add(dashboardDomain);
                            } else if (reportMapping.get("domainName") != null) {
                                domains = new ArrayList(); 
                                domains.add((String) reportMapping.get("domainName"));
                            }
                        }
                        // For custom reports the custom report management action replaces the
                        // report's own action when the delegated OU map is fetched.
                        Long actionId = ReportsUtil.getActionId(reportId);

                        if(CustomReportUtil.isCustomReport(reportId)){
                            actionId = DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID;
                        }
                        Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(loginId, actionId);

                        if(domains != null) {
                            for(int k=0; k<domains.size(); k++){
                                String domainName = (String)domains.get(k);
                                HashMap delegatedOUMap = null;
                                if (delegatedDomainOUMap != null) {
                                    delegatedOUMap = (HashMap) delegatedDomainOUMap.get(domainName);
                                }
                                ArrayList  dashContainers = getReportContainers(dashboardReportMapping, domainName);
                                // Custom reports and AD searches keep an empty container list;
                                // other reports fall back to the login's containers for the
                                // domain, using the delegated-OU overload when OU_BASED_DELEGATION
                                // is true.
                                if (!CustomReportUtil.isCustomReport(reportId) && !CustomReportUtil.isADSearch(reportId)) {
                                    if (dashContainers.size() == 0) { // containers not specified for dashboard
                                        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                                            dashContainers = ReportHandler.getContainerList(domainName, loginId, delegatedOUMap); // for ou based delegation
                                        } else {
                                            dashContainers = ReportHandler.getContainerList(domainName, loginId);
                                        }
                                    }
                                }
                                // containerList merges all domains' containers for the standard
                                // branch, while domainOUList keeps them per domain for the custom
                                // branch.
                                containerList.addAll(dashContainers);
                                domainOUList.put(domainName, dashContainers);
                                excludedOUList.put(domainName, getReportExcludedContainers(dashboardReportMapping, domainName));
                                domainVsExcludeChildOU.put(domainName, getReportExcludeChildContainers(dashboardReportMapping, domainName));
                            }
                        }
                        // Defaults used if neither branch sets them; the filter table list is
                        // filled by the criteria builders below.
                        Long generationId = 0L;
                        Integer count = 0;
                        Criteria reportFilterCrit = null;
                        ArrayList reportFilterTableNames = new ArrayList();
                        
                        if(CustomReportUtil.isCustomReport(reportId)){
                            ReportListener listener = null;
                            listener = (ReportListener) classToInvoke.newInstance();
                            listener.init(reportId, loginId);
                            listener.setDelegatedDomainOUMap(delegatedDomainOUMap);
                            listener.setIsDashboardRefresh(true);
                            
                            // The custom listener gets the per-domain maps rather than the merged
                            // container list.
                            listener.executeTask(domains, domainOUList, domainVsExcludeChildOU, excludedOUList, dnDomainNameMap);
                            generationId = listener.getGenerationId();
                            // The point's OBJECT_ID picks the object type; without it the
                            // listener's object id at the mapping's index entry is used.
                            Integer objectId=(Integer) reportMapping.get("objectId");
                            if(objectId==null){
                                ArrayList objectIds = listener.getObjectIds();
                                objectId = (Integer)objectIds.get((Integer) reportMapping.get("index"));
                            }
                            // Starts the filter criteria from the generation id and object; the
                            // object class's base table is then the table the later filters are
                            // built against.
                            reportFilterCrit =CustomReportUtil.getMultiDCReportFilterCriteria(reportFilterCrit, generationId, reportId, objectId, rb);
                            reportFilterTableNames.add(DirectoryObjectAPI.getInstance().getObjectClass(objectId).getBaseTable());
                            //adds the filter option
                            JSONObject reportTabFilterDetails = CustomReportUtil.getReportDetailsUpdatedTabList(reportId, loginId, new JSONArray(), domains, rb);
                            JSONArray dbUpdatedFilters = reportTabFilterDetails.getJSONArray("dbFilterDetails");
                            JSONObject dbFilterDetails = new JSONObject();
                            Boolean isReportDBFiltersAvail = false;
                            // Picks the filter block whose objectId matches; the Integer objectId
                            // is unboxed for this comparison.
                            for (int j = 0; j < dbUpdatedFilters.length(); j++) {
                                JSONObject filterDetails = dbUpdatedFilters.getJSONObject(j);
                                if (objectId == filterDetails.getInt("objectId")) {
                                    dbFilterDetails = dbUpdatedFilters.getJSONObject(j);
                                    break;
                                }
                            }
                            JSONArray dbFilters = dbFilterDetails.getJSONArray("filters");
                            JSONArray reportDBFilters = new JSONArray();
                            JSONArray tempdbFilters = new JSONArray();
                            // Filters with filterLevel 1 are split out as report-level filters;
                            // when any exist, dbFilters is narrowed to the rest so no filter is
                            // applied twice.
                            for (int j = 0; j < dbFilters.length();j++){
                                if(dbFilters.getJSONObject(j).getInt("filterLevel") == 1){
                                    reportDBFilters.put(dbFilters.getJSONObject(j));
                                }
                                else{
                                    tempdbFilters.put(dbFilters.getJSONObject(j));
                                }
                            }
                            if(!reportDBFilters.isEmpty()){
                                isReportDBFiltersAvail = true;
                                dbFilters = tempdbFilters;
                            }                            
                            String isMemberOfOrMembers ="";
                            HashMap memberBasedCriteriaMap = new HashMap();
                            ArrayList memberbasedCritList = new ArrayList();
                            Boolean isMembersBasedListPresent = false;
                            HashMap dbCriteriaMap= CustomReportUtil.getDBlevelFilterCriteria(dbFilters, reportFilterTableNames,rb);
                            Criteria dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                            isMemberOfOrMembers = (String) dbCriteriaMap.get("isMemberOfOrMembers");
                            //adds the db level filter to the criteria built so far
                            if(reportFilterCrit != null){
                                reportFilterCrit = reportFilterCrit.and(dbFilterCriteria);
                            }
                            else{
                                reportFilterCrit = dbFilterCriteria;
                            }
                            memberbasedCritList = (ArrayList)dbCriteriaMap.get("memberbasedCritList");
                            isMembersBasedListPresent = (Boolean)dbCriteriaMap.get("isMembersBasedListPresent");
                            //combines the report level filters, if available, using their match criteria
                            if (isReportDBFiltersAvail) {
                                HashMap dbCriteriaMap1 = CustomReportUtil.getDBlevelFilterCriteria(reportDBFilters, reportFilterTableNames, rb);
                                Criteria reportDBFilterCriteria = (Criteria) dbCriteriaMap1.get("dbFilterCriteria");
                                // The db-level member-of mode wins; the report-level one is used
                                // only when the first was empty.
                                if(isMemberOfOrMembers.equalsIgnoreCase("")){
                                    isMemberOfOrMembers = (String) dbCriteriaMap1.get("isMemberOfOrMembers");
                                }
                                if (reportFilterCrit != null) {
                                    // The first report-level filter's processMatchCriteria decides
                                    // for the whole group: AND narrows the criteria built so far,
                                    // any other value ORs the report-level criteria in.
                                    if (reportDBFilters.getJSONObject(0).getString("processMatchCriteria").equalsIgnoreCase("AND")) {
                                        reportFilterCrit = reportFilterCrit.and(reportDBFilterCriteria);
                                    } else {
                                        reportFilterCrit = reportFilterCrit.or(reportDBFilterCriteria);
                                    }
                                } else {
                                    reportFilterCrit = reportDBFilterCriteria;
                                }
                                // Member-based conditions from both groups are merged, and the
                                // presence flag stays true once either group sets it.
                                memberbasedCritList.addAll((ArrayList) dbCriteriaMap1.get("memberbasedCritList"));
                                if (!isMembersBasedListPresent) {
                                    isMembersBasedListPresent = (Boolean) dbCriteriaMap1.get("isMembersBasedListPresent");
                                }
                            }
                            memberBasedCriteriaMap.put("isMembersBasedListPresent", isMembersBasedListPresent);
                            memberBasedCriteriaMap.put("memberbasedCritList", memberbasedCritList);
                            // The count is taken from the report's result table under the combined
                            // criteria and member-based conditions.
                            count = ReportHandler.getSIDReportCount(generationId, reportFilterTableNames, reportFilterCrit, (String) r.get("RESULT_TABLE_NAME"), isMemberOfOrMembers, memberBasedCriteriaMap);
                            
                            reportLogger.log(Level.INFO, "Report ID: " +reportId+" Report COUNT: "+count);
                            updateResultCount(dashboardReportMapping, count, generationId, listener.getDashboardErrors()); 
                            // The custom branch has written its result, so the standard branch
                            // below is skipped.
                            continue;
                        }
                        // Standard branch: a ReportTask is set up from the ADSMReports row and run
                        // over the merged container list.
                        ReportTask listener = null;
                        listener = (ReportTask) classToInvoke.newInstance();
                        listener.setRb(rb);
                        
                        listener.init(r);
                        listener.setIsDashboardRefresh(true);
                        
                        try {                        
                            ReportFilterConfig rfConfig = new ReportFilterConfig();
                            rfConfig.setRb(rb);
                            // The filter configuration is initialised with the report, login and
                            // point id, and is then passed both to executeTask and to the criteria
                            // builders below.
                            rfConfig.initForDashboard(reportId, loginId,dashboardReportMapping);
                            reportLogger.log(Level.INFO,"Generating the Report for the ID :"+reportId+", containers: "+containerList);
                            listener.setDelegatedDomainOUMap(delegatedDomainOUMap);
                            
                            listener.executeTask(containerList, dnDomainNameMap, excludedOUList, domainVsExcludeChildOU, rfConfig);
                            generationId = listener.getGenerationId();
                            // Report inputs are recorded against the new generation id before the
                            // count is taken.
                            listener.fillReportInputs(generationId,domains);
                            
                            Criteria reportColumnCrit = null;
                            reportFilterCrit = listener.getScheduledReportFilterCriteria(reportFilterCrit, rfConfig, reportFilterTableNames);
                            reportColumnCrit = rfConfig.getColumnFilterCriteria(reportFilterTableNames, "",loginId,reportId,r,generationId,rb);
                            // Column criteria are ANDed onto the scheduled-report criteria; either
                            // may be null, and the result stays null only when both are.
                            if (reportFilterCrit == null) {
                                reportFilterCrit = reportColumnCrit != null ? reportColumnCrit : null;
                            }else {
                               reportFilterCrit = reportColumnCrit != null ? reportFilterCrit.and(reportColumnCrit) : reportFilterCrit;                                
                            }
                            // Counts rows in the listener's result table for this generation under
                            // the combined criteria.
                            count = ReportHandler.getSIDReportCount(generationId, reportFilterTableNames, reportFilterCrit, listener.getResultTableName());
                            
                            reportLogger.log(Level.INFO, "Report ID: " +reportId+" Report COUNT: "+count);
                            updateResultCount(dashboardReportMapping, count, generationId, listener.getDashboardErrors()); 
                            
                        }catch(Exception ex) {
                            ex.printStackTrace();
                        }
                        // Called after the try and catch, so the listener's queue is shut down
                        // whether generation succeeded or threw an Exception.
                        listener.shutDownQueue();
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Variant with the dashboard domain first; it becomes the fallback domain in
     * runDashboardReports.
     */
    public static void runSelectedReport(String dashboardDomain, Long loginId, ArrayList reportMappings) {
        runDashboardReports(loginId, reportMappings, dashboardDomain);
    }

    /**
     * Variant without a fallback domain.
     */
    public static void runSelectedReport(Long loginId, ArrayList reportMappings) {
        try {
            runDashboardReports(loginId, reportMappings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a map from property to list of values for a point's inputs. Single-valued inputs give
     * a one-element list holding VALUE; multi-valued ones give one map with clientValue and
     * serverValue per joined DashboardReportInputMultiVals row. A repeated PROPERTY keeps the last
     * row's list. On failure the warning is logged and what was gathered so far is returned.
     */
    public static HashMap getReportInputValueMap(Long dashboardReportMapping) {
        HashMap val = new HashMap();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(DASHBOARDREPORTINPUTVALS));
            query.addJoin(new Join(DASHBOARDREPORTINPUTVALS, DASHBOARDREPORTINPUTMULTIVALS, new String[]{"INPUT_ID"}, new String[]{"INPUT_ID"}, 1));
            // All columns of both tables are selected so the multi-value rows come back in the
            // same DataObject.
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn(DASHBOARDREPORTINPUTVALS, DASHBOARD_REPORT_MAPPING), dashboardReportMapping, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows(DASHBOARDREPORTINPUTVALS);
            while(it.hasNext()){
                Row inputRow = (Row)it.next();
                Long inputId = (Long)inputRow.get("INPUT_ID");
                String property = (String) inputRow.get("PROPERTY");
                String value = (String) inputRow.get("VALUE");
                Boolean isMultiValue = (Boolean) inputRow.get("IS_MULTIPLE");
                
                ArrayList valueList = new ArrayList();
                if(isMultiValue == true){
                    // Multi values are picked from the already fetched join result by INPUT_ID, so
                    // no further query runs per input.
                    Criteria mCri = new Criteria(Column.getColumn(DASHBOARDREPORTINPUTMULTIVALS, "INPUT_ID"), inputId, QueryConstants.EQUAL);
                    Iterator mIt = dataObj.getRows(DASHBOARDREPORTINPUTMULTIVALS, mCri);
                    while (mIt.hasNext()) {
                        Row mIRow = (Row) mIt.next();
                        String clientValue = (String) mIRow.get("CLIENT_VALUE");
                        String serverValue = (String) mIRow.get("SERVER_VALUE");
                        HashMap mVals = new HashMap();
                        mVals.put("clientValue", clientValue);
                        mVals.put("serverValue", serverValue);
                        valueList.add(mVals);
                    }
                }else{
                    valueList.add(value);
                }
                val.put(property,valueList);
            }
        } catch (Exception e) {
            reportLogger.log(Level.WARNING, "Input value is not available for dashboardReportMapping: " + dashboardReportMapping + " . Using default Values.");
        }
        return val;
    }

    /**
     * Works out the date range for a point's report and asks the report's ReportTask for its
     * filter text. Date settings come from the multiple-valued inputs whose INPUT_PROPERTIES
     * option names startDate, endDate, dateLable, ndaysval or dateCriteriaId. Returns an empty
     * string on any failure.
     */
    public static String getFilterStringForDashBoard(Long defaultValue, Integer reportId, Long dashboardReportMapping, Long loginId) {
        String filterString = "";
        try {
            ReportFilterConfig reportFilterConfig = new ReportFilterConfig();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            reportFilterConfig.setRb(rb);
            reportFilterConfig.initForDashboard(reportId, loginId,dashboardReportMapping);

            String startDateVal = null;
            String endDateVal = null;
            String dateLableText = null;
            Integer nDaysVal = 0;
            Integer dateCriteriaId = 0;

            for(AdmpInput admpInput : reportFilterConfig.getInputList()){
                if(admpInput.getIsMultiple()){
                    String label = null;
                    String value = null;
                    // Each multiple input pairs an INPUT_PROPERTIES option naming the property
                    // with an INPUT_VALUE option holding its value; a later option with the same
                    // label overwrites an earlier one.
                    for(FcOption fcOption : admpInput.getMultipleInput()){
                        if(fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")){
                            label = fcOption.getValue();
                        }else if(fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")){
                            value = fcOption.getValue();
                        }
                    }
                    if(label.equalsIgnoreCase("startDate")){
                        startDateVal = value;
                    }
                    if(label.equalsIgnoreCase("endDate")){
                        endDateVal = value;
                    }
                    if(label.equalsIgnoreCase("dateLable")){
                        dateLableText = value;
                    }
                    // ndaysval is parsed only when non-empty, keeping 0 otherwise, while
                    // dateCriteriaId is parsed whenever its label appears.
                    if(label.equalsIgnoreCase("ndaysval") && value != null && !value.isEmpty()){
                        nDaysVal = Integer.valueOf(value);
                    }
                    if(label.equalsIgnoreCase("dateCriteriaId")){
                        dateCriteriaId = Integer.valueOf(value);
                    }
                }
            }
            // With no stored inputs the range covers the last defaultValue milliseconds up to now.
            // Example: 604,800,000 gives a start seven days before today, both dates written as
            // dd-MMM-yyyy in the server's zone and labelled as the last N days.
            if(reportFilterConfig.getInputList().isEmpty()){
                SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                Date days = new Date(System.currentTimeMillis() - defaultValue);
                startDateVal = formatter1.format(days);
                days = new Date(System.currentTimeMillis());
                endDateVal = formatter1.format(days);
                dateLableText = "admp.common.matching_criteria.last_N_days";
            }else{
                // Otherwise the stored values go to DateRangePickerHandler, whose first two slots
                // hold the start and end dates.
                String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
                startDateVal = dates[0];
                endDateVal = dates[1];
            }
            Row row = ReportHandler.getReportDetailsRow(reportId);
            // A fresh instance of the report's class supplies the filter text, so the class must
            // be assignable to ReportTask.
            Class listnerClass  = Class.forName(row.getString("CLASS_NAME"));
            ReportTask listener= (ReportTask) listnerClass.newInstance();  
            filterString = listener.getFilterString(startDateVal, endDateVal, dateLableText);
            reportLogger.log(Level.FINE, "filter string for Dashboard reportId : " +reportId+ " is - "+ filterString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filterString;
    }
    

    /***
     * Returns the admin dashboard's count for the report, summed over the
     * distinct domains it is shown for.
     */
    public static Integer getDashBoardReportsCount(Long reportId){
        // The join chain runs from the point up to ADMPDashboard so that only points in the admin
        // login's graphical view tab are counted.
        Integer reportCounts = 0;
        try{            
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADMPChartPoints"));
            selectQuery.addJoin(new Join("ADMPChartPoints", "ADMPChartSeries", new String[]{"SERIES_ID"}, new String[]{"SERIES_ID"}, 2));
            selectQuery.addJoin(new Join("ADMPChartSeries", "ADMPChartComponent", new String[]{"CHART_ID"}, new String[]{"CHART_ID"}, 2));
            selectQuery.addJoin(new Join("ADMPChartComponent", "ADSTabVsContainer", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, 2));
            selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSLayoutTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 2));
            selectQuery.addJoin(new Join("ADSLayoutTabs", "ADMPDashboard", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "POINT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "DOMAIN_NAME"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPChartPoints","REPORT_ID"), reportId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPDashboard","LOGIN_ID"), CommonUtil.ADMIN_LOGIN_ID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSLayoutTabs","TAB_NAME"), "ads.home.layout.dashboard.graphical_view", QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("ADMPChartPoints");
            List<String> domainNames = new ArrayList<String>();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String domainName = row.getString("DOMAIN_NAME");
                // The first row seen for a domain supplies its COUNT; later rows for the same
                // domain and rows without a domain add nothing. Example: rows (d1, 5), (d1, 7) and
                // (d2, 3) give 8.
                if(domainName != null && !domainNames.contains(domainName)){
                    domainNames.add(domainName);
                    reportCounts += row.getInt("COUNT");
                }
            }
        }catch(Exception e){
            // Failures are logged at INFO and the running total is kept, so a partial sum can be
            // returned.
            reportLogger.log(Level.INFO,"Error in getting the report count for the reportId : "+reportId+" "+e.getMessage());
        }
        return reportCounts;
    }
}
