package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutoRequestInterface;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ReportHandler {
    private static Logger reportLogger;
    static {
        ReportHandler.reportLogger = Logger.getLogger("ReportLogger");
    }
    
    /**
     * Same as the full overload with zipping of result files turned on.
     */
    public static ArrayList runDailyReport(final Long loginId, final ArrayList reportIds, final Long schedule_id, final Hashtable containers, final Boolean export, final String storagePath, final ArrayList emptyReports, final Locale locale, final Hashtable excludedOUList, final Hashtable domainVsExcludeChildOU, final List exportAuditIds, final ArrayList schReportDomainNames, final String description, final Hashtable delegatedDomainOUMap) {
        return runDailyReport(loginId, reportIds, schedule_id, containers, export, Boolean.valueOf(true), storagePath, emptyReports, locale, excludedOUList, domainVsExcludeChildOU, exportAuditIds, schReportDomainNames, description, delegatedDomainOUMap);
    }
    
    /**
     * Runs each scheduled report in order, counts its rows, records empty ones in emptyReports
     * and, when exporting, adds audit ids to exportAuditIds. Returns the exported files; any outer
     * failure stops the loop and returns what was collected so far.
     */
    public static ArrayList runDailyReport(final Long loginId, final ArrayList reportIds, final Long schedule_id, final Hashtable containers, final Boolean export, final Boolean zipResultFiles, final String storagePath, final ArrayList emptyReports, final Locale locale, final Hashtable excludedOUList, final Hashtable domainVsExcludeChildOU, final List exportAuditIds, final ArrayList schReportDomainNames, final String description, final Hashtable delegatedDomainOUMap) {
        boolean isEmpty = true;
        final ArrayList fileList = new ArrayList();
        try {
            final ArrayList containerList = new ArrayList();
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            // All containers from every domain are flattened into one list, so each report runs
            // over the same combined set.
            for (Enumeration e = containers.keys(); e.hasMoreElements(); ) {
                final String dn = (String)e.nextElement();
                containerList.addAll((ArrayList)containers.get(dn));
            }
            final HashSet totalActionList = HelpdeskUtil.getTotalActionList(loginId);
            for (int i = 0; i < reportIds.size(); ++i) {
                final Hashtable inputs = (Hashtable)reportIds.get(i);
                final Integer reportId = (Integer)inputs.get("report_id");
                final Long unique_id = (Long)inputs.get("unique_id");
                // An id of zero marks an entry with no report to run. The entry's unique_id is
                // read but not used here.
                if (reportId != 0) {
                    Long generationId = 0L;
                    Integer count = 0;
                    ReportTask listener = null;
                    final DataObject obj = getReportDetails(reportId);
                    final Row r = obj.getFirstRow("ADSMReports");
                    final String className = (String)r.get("CLASS_NAME");
                    final String reportName = (String)r.get("REPORT_NAME");
                    final Long actionId = (Long)r.get("ACTION_ID");
                    // Reports whose action the login cannot use are skipped silently: not run, not
                    // exported and not listed as empty.
                    if (totalActionList.contains(actionId)) {
                        final Class classToInvoke = Class.forName(className.trim());
                        listener = (ReportTask)classToInvoke.newInstance();
                        listener.setRb(rb);
                        listener.init(r);
                        listener.setOnClickText("");
                        listener.setIsScheduler(true);
                        listener.setDelegatedDomainOUMap(delegatedDomainOUMap);
                        final ReportFilterConfig rfConfig = new ReportFilterConfig();
                        rfConfig.setRb(rb);
                        rfConfig.init(reportId, schedule_id, loginId);
                        listener.setReportFilterConfig(rfConfig);
                        try {
                            
                            final Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
                            final Hashtable dnDomainNameMap = (Hashtable)domainsAndOUs.get("dnDomainNameMap");
                           
                            ReportHandler.reportLogger.log(Level.INFO, "Generating the Report for the ID :" + reportId + ", containers: " + containerList);
                            
                            listener.executeTask(containerList, dnDomainNameMap, excludedOUList, domainVsExcludeChildOU, rfConfig);
                            generationId = listener.getGenerationId();
                            ESQueryBuilder colFilterQueryBuilder = null;
                            Criteria reportFilterCrit = null;
                            Criteria reportColumnCrit = null;
                            final ArrayList reportFilterTableNames = new ArrayList();
                            reportFilterCrit = listener.getScheduledReportFilterCriteria(reportFilterCrit, rfConfig, reportFilterTableNames);
                            // reports 957 and 951 filter their columns through a query builder instead of criteria
                            if(reportId != 957 && reportId != 951){
                            	// The column filter uses only the first scheduled domain name, so
                            	// schReportDomainNames must hold at least one entry or this throws
                            	// and the count stays zero.
                            	reportColumnCrit = rfConfig.getColumnFilterCriteria(reportFilterTableNames, (String)schReportDomainNames.get(0), loginId, reportId,r,generationId,rb);
                            }else{
                            	colFilterQueryBuilder = rfConfig.getColFilterQueryBuilder( (String)schReportDomainNames.get(0), loginId, rb);
                            }
                            // Merge the report filter and the column filter: either may be null,
                            // and when both exist they are combined with AND.
                            if (reportFilterCrit == null) {
                                reportFilterCrit = ((reportColumnCrit != null) ? reportColumnCrit : null);
                            }
                            else {
                                reportFilterCrit = ((reportColumnCrit != null) ? reportFilterCrit.and(reportColumnCrit) : reportFilterCrit);
                            }
                            // Both the filter criteria and the optional column query builder go
                            // into the count; for reports 957 and 951 the column criteria stay
                            // null, so only the filter criteria and builder apply.
                            count = getSIDReportCount(generationId, reportFilterTableNames, reportFilterCrit, listener.getResultTableName(), rfConfig, colFilterQueryBuilder,"",null);
                            ReportHandler.reportLogger.log(Level.INFO, "Schedule Report COUNT :: " + count);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // The listener's queue is shut down even when generation failed, before
                        // the count decides empty or not.
                        listener.shutDownQueue();
                        // isEmpty starts true and only turns false, so once any report has rows
                        // the later zip check stays satisfied.
                        if (count > 0) {
                            isEmpty = false;
                        }
                        else {
                            // Empty reports are reported by their localized name, not by id.
                            emptyReports.add(rb.getString(reportName));
                        }
                        if (export) {
                            boolean zip = false;
                            // Zip only on the last report of the list, and only if at least one
                            // report so far had rows; with a single empty report nothing is
                            // zipped.
                            if (zipResultFiles && Integer.valueOf(reportIds.size() - 1).equals(i) && !isEmpty) {
                                zip = true;
                            }
                            listener.setLocale(locale);
                            listener.exportReport(reportId, loginId, generationId, listener, zip, schedule_id, storagePath, count, rfConfig, description, fileList);
                            exportAuditIds.add(listener.getExportAuditID());
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }
    
    public static void deleteReportCounts(final String[] loginId) {
        try {
            // Operator 8 matches rows whose LOGIN_ID is any of the given ids, removing all their
            // stored report counts at once.
            final Criteria criteria = new Criteria(Column.getColumn("ADSMHomeProps", "LOGIN_ID"), (Object)loginId, 8);
            CommonUtil.getPersistence().delete(criteria);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes every stored report count row for a single login.
     */
    public static void deleteReportCounts(final Long loginId) {
        try {
            final Criteria c = new Criteria(Column.getColumn("ADSMHomeProps", "LOGIN_ID"), (Object)loginId, 0);
            CommonUtil.getPersistence().delete(c);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the generation id stored under the property name, or null when no row exists or the
     * lookup fails.
     */
    public static Long getGenerationId(final String propertyName) {
        Long ret = null;
        try {
            final Criteria c = new Criteria(Column.getColumn("ADSMHomeProps", "PROPERTY_NAME"), (Object)propertyName, 0);
            final DataObject obj = CommonUtil.getPersistence().get("ADSMHomeProps", c);
            if (!obj.isEmpty()) {
                final Row r = obj.getFirstRow("ADSMHomeProps");
                ret = (Long)r.get("REPORT_GENERATION_ID");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Builds a comma separated list of display names for attributes with status 1; an empty table
     * gives "".
     */
    public static String getEmptyAttributeListString() {
        String s = "";
        try {
            final DataObject obj = getEmptyAttributeList("1");
            final Iterator it = obj.getRows("ADSMEmptyAttributeList");
            while (it.hasNext()) {
                final Row r = (Row)it.next();
                if (!s.equals("")) {
                    s += ", ";
                }
                final String elt = (String)r.get("ATTRIB_DISP_NAME");
                s += elt;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }
    
    /**
     * A null status returns every row; otherwise status must parse as an integer, or null is
     * returned after the exception is printed.
     */
    public static DataObject getEmptyAttributeList(final String status) {
        DataObject obj = null;
        try {
            if (status != null) {
                final Criteria c = new Criteria(Column.getColumn("ADSMEmptyAttributeList", "STATUS"), (Object)Integer.valueOf(status), 0);
                obj = CommonUtil.getPersistence().get("ADSMEmptyAttributeList", c);
            }
            else {
                obj = CommonUtil.getPersistence().get("ADSMEmptyAttributeList", (Row)null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
    
    /**
     * Every attribute whose id is a key in the JSON object gets status 1, all others 0; the rows
     * with status 1 are then read back and returned.
     */
    public static DataObject getUpdatedEmptyAttributeList(final JSONObject emptyAttributeList) {
        DataObject obj = null;
        try {
            obj = CommonUtil.getPersistence().get("ADSMEmptyAttributeList", (Criteria)null);
            if (!obj.isEmpty()) {
                final Iterator it = obj.getRows("ADSMEmptyAttributeList");
                while (it.hasNext()) {
                    final Row r = (Row)it.next();
                    final Integer attribId = (Integer)r.get("EMPTY_ATTRIB_ID");
                    if (emptyAttributeList.has(attribId.toString())) {
                        r.set("STATUS", (Object)1);
                    }
                    else {
                        r.set("STATUS", (Object)0);
                    }
                    obj.updateRow(r);
                }
                CommonUtil.getPersistence().update(obj);
            }
            final Criteria c = new Criteria(Column.getColumn("ADSMEmptyAttributeList", "STATUS"), (Object)1, 0);
            obj = CommonUtil.getPersistence().get("ADSMEmptyAttributeList", c);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
    
    /**
     * Maps each selected attribute id (compared as a string) to its localized display name;
     * unknown ids are ignored.
     */
    public static JSONObject getEmptyAttributesJSONObject(final ArrayList emptyAttributeList, final AdventNetResourceBundle rb) throws Exception {
        final JSONObject jsonObj = new JSONObject();
        try {
            final DataObject obj = CommonUtil.getPersistence().get("ADSMEmptyAttributeList", (Criteria)null);
            if (!obj.isEmpty()) {
                final Iterator it = obj.getRows("ADSMEmptyAttributeList");
                while (it.hasNext()) {
                    final Row r = (Row)it.next();
                    final Integer attribId = (Integer)r.get("EMPTY_ATTRIB_ID");
                    if (emptyAttributeList.contains(attribId.toString())) {
                        jsonObj.put(attribId.toString(), rb.getString((String)r.get("ATTRIB_DISP_NAME")));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
    
    /**
     * A null search pattern lists all attributes; a startIndex of -1 turns off paging. Rows are
     * sorted by display name.
     */
    public static ArrayList getEmptyAttributeList(final String searchPattern, final int startIndex, final int numOfObjects) {
        final ArrayList totalList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSMEmptyAttributeList"));
            Criteria criteria = null;
            Column column = null;
            if (searchPattern != null) {
                criteria = new Criteria(Column.getColumn("ADSMEmptyAttributeList", "ATTRIB_DISP_NAME"), (Object)searchPattern, 2);
            }
            selectQuery.setCriteria(criteria);
            column = Column.getColumn("ADSMEmptyAttributeList", "EMPTY_ATTRIB_ID");
            final boolean isAscending = true;
            final SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMEmptyAttributeList", "ATTRIB_DISP_NAME"), isAscending);
            selectQuery.addSelectColumn(column);
            column = Column.getColumn("ADSMEmptyAttributeList", "ATTRIB_DISP_NAME");
            selectQuery.addSelectColumn(column);
            selectQuery.addSortColumn(sortColumn);
            if (startIndex != -1) {
                selectQuery.setRange(new Range(startIndex, numOfObjects));
            }
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                final Properties reportprop = new Properties();
                reportprop.put("EMPTY_ATTRIB_ID", dataSet.getValue(1));
                reportprop.put("ATTRIB_DISP_NAME", dataSet.getValue(2));
                totalList.add(reportprop);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The data set and connection are closed even when the query fails.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return totalList;
    }
    
    /**
     * Only attributes with status 1, returned as string id and name pairs for input lists.
     */
    public static ArrayList getEmptyAttributeListAsInput() {
        final ArrayList totalList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSMEmptyAttributeList"));
            Criteria criteria = null;
            Column column = null;
            criteria = new Criteria(Column.getColumn("ADSMEmptyAttributeList", "STATUS"), (Object)1, 0);
            selectQuery.setCriteria(criteria);
            column = Column.getColumn("ADSMEmptyAttributeList", "EMPTY_ATTRIB_ID");
            final boolean isAscending = true;
            final SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMEmptyAttributeList", "ATTRIB_DISP_NAME"), isAscending);
            selectQuery.addSelectColumn(column);
            column = Column.getColumn("ADSMEmptyAttributeList", "ATTRIB_DISP_NAME");
            selectQuery.addSelectColumn(column);
            selectQuery.addSortColumn(sortColumn);
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                final Properties reportprop = new Properties();
                reportprop.put("INPUT_OBJECT_ID", dataSet.getValue(1).toString());
                reportprop.put("INPUT_NAME", dataSet.getValue(2).toString());
                totalList.add(reportprop);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return totalList;
    }
    
    /**
     * Each stored value for the scheduler entry becomes its own table under the key "values";
     * reportId is not used.
     */
    public static ArrayList getInputParams(final int reportId, final Long unique_id) {
        final ArrayList ret = new ArrayList();
        try {
            final Criteria criteria = new Criteria(Column.getColumn("ADSMSchedulerValues", "REPORT_VALUE_ID"), (Object)unique_id, 0);
            final DataObject obj = CommonUtil.getPersistence().get("ADSMSchedulerValues", criteria);
            if (!obj.isEmpty()) {
                final Iterator it = obj.getRows("ADSMSchedulerValues");
                while (it.hasNext()) {
                    final Row r = (Row)it.next();
                    final String values = (String)r.get("VALUE");
                    final Hashtable inputs = new Hashtable();
                    inputs.put("values", values);
                    ret.add(inputs);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    
    public static String getmessage(final ArrayList guids, final Long generationId, final Boolean check) {
        String message = null;
        try {
            String guid = null;
            // Only the last guid in the list is kept and used below; an empty list leaves guid
            // null.
            for (int i = 0; i < guids.size(); ++i) {
                guid = (String)guids.get(i);
            }
            final String tableName = "ADSMModifyUserResult";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "REPORT_GENERATION_ID"), (Object)generationId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), (Object)guid, 0));
            final DataObject dob = CommonUtil.getPersistence().get(tableName, criteria);
            // With check set, the stored message is cleared and null returned; otherwise the
            // stored message is returned.
            if (check) {
                if (!dob.isEmpty()) {
                    final Row r = dob.getFirstRow(tableName);
                    r.set("MESSAGE", (Object)null);
                    dob.updateRow(r);
                    CommonUtil.getPersistence().update(dob);
                }
            }
            else if (!dob.isEmpty()) {
                final Row r = dob.getFirstRow(tableName);
                message = (String)r.get("MESSAGE");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }
    
    
    
    public static ArrayList runScheduledMgmtReports(final AutoRequestInterface robo, final boolean isADGuid) {
        ArrayList guidList = null;
        try {
            final String dn = DomainUtil.getDefaultNamingContext(robo.getDomainName());
            final Hashtable domains = new Hashtable();
            domains.put(dn, robo.getDomainName());
            Hashtable containerList = new Hashtable();
            // With no containers given, the containers come from OU delegation when that setting
            // is on, or else from the domain as a whole.
            if (robo.getContainerList().size() == 0) {
                if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                    final ADMPAuthObject authObject = new ADMPAuthObject(robo.getCreatedBy());
                    final HashMap delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(robo.getDomainName(), AutomationConstants.MGMT_AUTOMATION_ACTION_ID, authObject);
                    containerList.put(dn, getContainerList(robo.getDomainName(), robo.getCreatedBy(), delegatedOUMap));
                }
                else {
                    containerList = getContainerList(domains, robo.getCreatedBy());
                }
            }
            else {
                containerList.put(dn, robo.getContainerList());
            }
            // Excluded OUs and excluded child OUs are keyed by the domain name, while the
            // containers are keyed by its naming context DN.
            final Hashtable excludedOUList = new Hashtable();
            excludedOUList.put(robo.getDomainName(), SchedulerUtil.getSchedulerExcludedContainers(robo.getSchedulerId(), robo.getDomainName()));
            final Hashtable domainVsExcludeChildOU = new Hashtable();
            domainVsExcludeChildOU.put(robo.getDomainName(), SchedulerUtil.getSchedulerExcludeChildContainers(robo.getSchedulerId(), robo.getDomainName()));
            guidList = runMgmtReport(robo, containerList, excludedOUList, domainVsExcludeChildOU, isADGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Null when anything above throws.
        return guidList;
    }
}
