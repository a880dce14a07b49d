/*
 * Recomputes dashboard result counts for reports by replaying the objects of an earlier report
 * generation under a new generation id. It narrows them to the OUs or containers that a technician
 * or a dashboard mapping may see. The updateTechDashboards entry points choose technicians and old
 * generation ids, the updateReportCount variants and updateReportCountForUsers do the batch work,
 * and getObjectGuids supplies the old generation's identifiers. Each count run creates its new
 * generation record first, reads the old identifiers, queries the base table in chunks of at most
 * 1000, then stores the count through DashboardReportUtil or in ADSMHomeProps. Most methods catch,
 * print and swallow exceptions, so a failure shows only as a stack trace, or as an errorMessage
 * entry where a count map was passed in.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.DashboardReportUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateReportsCountUtil {
    /**
     * Receives the count log lines of the dashboard paths; updateReportCountForUsers prints its
     * count to standard output instead.
     */
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    /**
     * Refreshes one report's count on the mappings of every dashboard-enabled technician,
     * replaying generation oldGenerationId; a null or non-positive id leaves nothing to replay, so
     * it returns at once. Technicians with no OU restriction in a domain share one count: the
     * first of them met computes it and it is written for the whole set. Others are counted one by
     * one. updateDefaultTabOnly is passed to getReportMappings to choose which mappings are
     * loaded.
     */
    public static void updateTechDashboards(Integer reportId, Long oldGenerationId, boolean updateDefaultTabOnly, HashMap<String, HashMap<String, String>> domainVsErrorData) {
        if (oldGenerationId == null || oldGenerationId <= 0) {
            return;
        }
        Row r = ReportHandler.getReportDetailsRow(reportId);
        String baseTableName = (String) r.get("BASE_TABLE_NAME");
        String resultTableName = (String) r.get("RESULT_TABLE_NAME");
        ArrayList enabledHDTs = DashboardReportUtil.getDashboardEnabledHDTs(true);
        // Maps each domain to the enabled technicians who have no OU restriction there; used below
        // to share one count among them.
        HashMap<String, HashSet<Long>> domainVsHDTsWithoutOURestriction = HelpdeskUtil.getHDTsWithoutOURestriction(enabledHDTs);

        ArrayList<String> domainNameList = DomainUtil.getConfiguredDomainNamesList();
        // Tracks, per configured domain, which technicians already received a shared count, so
        // their later mappings are skipped. A mapping whose domain is not configured has no entry
        // here and falls to the per-user path.
        HashMap<String, HashSet<Long>> domainVsUpdatedHDTs = new HashMap<>();
        for (String domainName : domainNameList) {
            domainVsUpdatedHDTs.put(domainName, new HashSet<>());
        }
        ArrayList dashboardReportMappings = null;
        for (int h = 0; h < enabledHDTs.size(); h++) {
            Long loginId = (Long) enabledHDTs.get(h);
            dashboardReportMappings = DashboardReportUtil.getReportMappings(loginId, reportId, updateDefaultTabOnly);
            for (int i = 0; i < dashboardReportMappings.size(); i++) {
                HashMap reportMapping = (HashMap) dashboardReportMappings.get(i);
                Long dashboardReportMapping = (Long) reportMapping.get("dashboardReportMapping");
                String domainName = (String)reportMapping.get("domainName");
                // Error data narrowed to this mapping's domain, used when the count is stored for
                // that domain.
                HashMap<String, HashMap<String, String>> filteredDomainVsErrorData = DashboardReportUtil.filterDomainVsErrorData(domainVsErrorData, domainName);
                HashSet<Long> updatedHDTs = domainVsUpdatedHDTs.get(domainName);
                HashSet<Long> hDTsWithoutOURestriction = domainVsHDTsWithoutOURestriction.get(domainName);
                // Shared path: the domain is configured, this technician is not yet covered, and
                // is unrestricted there. Example: if technicians 5 and 9 are unrestricted in
                // domain D, the mapping met first computes the count with its own login id and
                // writes it for both; the later mapping of the other one is then skipped by the
                // else-if below.
                if (updatedHDTs != null && !updatedHDTs.contains(loginId) && hDTsWithoutOURestriction != null && hDTsWithoutOURestriction.contains(loginId)) {
                    HashMap reportCountData = new HashMap();
                    updateReportCount(oldGenerationId, loginId, reportId, baseTableName, resultTableName, domainName, dashboardReportMapping, reportCountData, null);
                    // errorMessage is set only when updateReportCount caught an exception; then
                    // nothing is written and the set is not marked, so the next unrestricted
                    // technician of the domain tries again.
                    if (reportCountData.get("errorMessage") == null) {
                        reportLogger.log(Level.INFO, "ReportId : " + reportId + " LoginId : " + loginId + " Count : " + reportCountData.get("count") + " domainName : " + domainName + " updatedHDTs : " + hDTsWithoutOURestriction);
                        // Writes one count and generation id for every unrestricted technician of
                        // the domain, not only for this login.
                        DashboardReportUtil.updateResultCount(reportId, domainName, hDTsWithoutOURestriction, (Integer) reportCountData.get("count"),(Long) reportCountData.get("generationId"), filteredDomainVsErrorData);
                        updatedHDTs.addAll(hDTsWithoutOURestriction);
                    }
                } else if(updatedHDTs == null || !updatedHDTs.contains(loginId)) {
                    // Reached for restricted technicians and for mappings whose domain has no
                    // entry in the updated map. A mapping with a domain is counted for that domain
                    // against this user's OUs; one without a domain goes to the variant that reads
                    // the mapping's own domains and containers.
                    if (domainName != null) {
                        updateReportCount(oldGenerationId, loginId, reportId, baseTableName, resultTableName, domainName, dashboardReportMapping, null, filteredDomainVsErrorData);
                    } else {
                        updateReportCount(oldGenerationId, loginId, reportId, baseTableName, resultTableName, dashboardReportMapping, domainVsErrorData);
                    }
                }
            }

        }
    }

    /**
     * Refreshes one report for each technician of a domain who has a dashboard mapping for it in
     * that domain; technicians without a mapping are skipped.
     */
    public static void updateTechDashboards(Integer reportId, String domainName, Long oldGenerationId) {
        ArrayList users = HDTDomainHandler.getDomainTechinicians(domainName);
        for (int i = 0; i < users.size(); i++) {
            Hashtable userProps = (Hashtable) users.get(i);
            Long loginId = (Long) userProps.get("LOGIN_ID");
            Long dashboardReportMapping = DashboardReportUtil.getReportMappingId(loginId, reportId, domainName);
            if (dashboardReportMapping != null) {
                updateTechDashboards(reportId, domainName, loginId, oldGenerationId, dashboardReportMapping);
            }
        }

    }

    /**
     * Loads the report's base and result table names and counts for one technician; with no old
     * generation id there is nothing to replay, so it does nothing. Exceptions are printed and
     * swallowed.
     */
    public static void updateTechDashboards(Integer reportId, String domainName, Long loginId, Long oldgenerationId, Long dashboardReportMapping) {
        try {
            Row r = ReportHandler.getReportDetailsRow(reportId);
            String baseTableName = (String) r.get("BASE_TABLE_NAME");
            String resultTableName = (String) r.get("RESULT_TABLE_NAME");
            if (oldgenerationId != null) {
                updateReportCount(oldgenerationId, loginId, reportId, baseTableName, resultTableName, domainName, dashboardReportMapping);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Form that stores the count directly on the mapping through DashboardReportUtil, with no
     * error data.
     */
    public static void updateReportCount(Long oldGenerationId, Long loginId, Integer reportId, String baseTableName, String resultTableName, String domainName, Long dashboardReportMapping) {
        updateReportCount(oldGenerationId, loginId, reportId, baseTableName, resultTableName, domainName, dashboardReportMapping, null, null);
    }
    
    /**
     * Counts the objects of generation oldGenerationId that are still found for this technician,
     * under a fresh generation id. With a reportCountData map, the count and new generation id are
     * put into it for the caller to store; with null, the count is written to the mapping
     * directly. GPO details match on OBJECT_GUID and copy rows into the result table; other tables
     * match on UNIQUE_ID and feed a ResultDataHandler registration.
     */
    public static void updateReportCount(Long oldGenerationId, Long loginId, Integer reportId, String baseTableName, String resultTableName, String domainName, Long dashboardReportMapping, HashMap reportCountData, HashMap<String, HashMap<String, String>> domainVsErrorData) {
        int count = 0;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        try {

            // The new generation record is created before any read, so it exists even when the
            // count later fails.
            Long generationId = ReportHandler.addReportGenerationDetails(reportId, rb.getString("admp.reports.common.reportdesc.report_generated"), loginId);
            String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            // Escaped OU DNs the technician may see in this domain; in the non-GPO branch an empty
            // list falls back to the domain's default naming context.
            ArrayList ou_for_user = HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
            int i = 0;
            Criteria crit = null;
            if(baseTableName.equalsIgnoreCase("ADSMGPODetails")) {
                // Reads the OBJECT_GUID values stored under the old generation id in the result
                // table itself.
                ArrayList object_guids = getObjectGuids(oldGenerationId, resultTableName, Boolean.TRUE);
                // Object GUIDs are processed in batches of at most 1000
                while (i < object_guids.size()) {
                    // Batch size is the smaller of 1000 and what remains. Example: 2500
                    // identifiers give batches of 1000, 1000 and 500, with i ending at 2500.
                    int size = (object_guids.size() - i) < 1000 ? (object_guids.size() - i) : 1000;
                    String[] objectGuids = new String[size];
                    int j = 0;
                    while (j < size && i < object_guids.size()) {
                        objectGuids[j] = (String) object_guids.get(i++);
                        ++j;
                    }
                    Criteria crit1 = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), objectGuids, 8);
                    if (crit != null) {
                        crit1 = crit1.and(crit);
                    }
                    // Only base rows that still exist come back, so objects gone since the old
                    // generation drop out of the count.
                    DataObject dob = CommonUtil.getPersistence().get(baseTableName, crit1);
                    Iterator it = dob.getRows(baseTableName);
                    DataObject dobj = CommonUtil.getPersistence().constructDataObject();
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        String object_guid = (String) r.get("OBJECT_GUID");
                        // Each surviving object becomes a result row under the new generation id;
                        // a batch's rows are written together by the update below.
                        Row row = new Row(resultTableName);
                        row.set("REPORT_GENERATION_ID", generationId);
                        row.set("OBJECT_GUID", object_guid);
                        dobj.addRow(row);
                        ++count;
                    }
                    CommonUtil.getPersistence().update(dobj);
                }
                if (reportCountData == null) {
                    reportLogger.log(Level.INFO, "ReportId: " + reportId + ", LoginId:" + loginId + ", Count: " + count);
                    DashboardReportUtil.updateResultCount(dashboardReportMapping, count, generationId, domainVsErrorData);
                } else {
                    reportCountData.put("count", count);
                    reportCountData.put("generationId", generationId);
                }
            } else {
                // Opens an update registration on the result table; it is posted and released only
                // at the end of this branch, after the generation record has been given its RDH_
                // name.
                Long resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
                String[] queryStrings;
                // Each visible OU becomes one DISTINGUISHED_NAME criterion, all ORed; with no OUs
                // the default naming context is the single criterion, so crit is set before the
                // batches run.
                if (ou_for_user.size() > 0) {
                    queryStrings = new String[ou_for_user.size()];
                    for (int j = 0; j < ou_for_user.size(); j++) {
                        queryStrings[j] = (String) ou_for_user.get(j);
                    }
                } else {
                    queryStrings = new String[1];
                    queryStrings[0] = defaultNamingContext;
                }
                int j;
                for (j = 0; j < queryStrings.length; j++) {
                    if (crit == null) {
                        crit = new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"), queryStrings[j], 11);
                    } else {
                        crit = crit.or(new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"), queryStrings[j], 11));
                    }
                }
                // This overload returns UNIQUE_ID values from whichever result table ReportHandler
                // records for the old generation, matching the UNIQUE_ID filter below.
                ArrayList object_guids = getObjectGuids(oldGenerationId, resultTableName);
                while (i < object_guids.size()) {

                    int size = (object_guids.size() - i) < 1000 ? (object_guids.size() - i) : 1000;
                    String[] objectGuids = new String[size];
                    // j counts the slots filled and i walks the whole list; both reach their
                    // limits together at size.
                    for (j = 0; j < size && i < object_guids.size(); ++i) {
                        objectGuids[j++] = (String) object_guids.get(i);
                    }
                    ReportTask listener = null;
                    // The report's ReportTask class is loaded and instantiated by reflection for
                    // every batch; it needs a no-argument constructor and must implement
                    // ReportTask, or the exception abandons the whole count.
                    DataObject obj = ReportHandler.getReportDetails(reportId);
                    Row r = obj.getFirstRow("ADSMReports");
                    String className = (String) r.get("CLASS_NAME");
                    Class classToInvoke = Class.forName(className.trim());
                    listener = (ReportTask)classToInvoke.newInstance();
                    Criteria crit1 = new Criteria(Column.getColumn(baseTableName, "UNIQUE_ID"), objectGuids, 8);
                    if(listener != null){
                    	// The task's getMultiDCReportFilterCriteria for the old generation is
                    	// ANDed into the batch filter when it returns non-null.
                    	Criteria crit2 = listener.getMultiDCReportFilterCriteria((Criteria) null, oldGenerationId);
                    	if(crit2 != null){
                    		crit1 = crit1.and(crit2);
                    	}
                    }
                    DataObject dob = CommonUtil.getPersistence().get(baseTableName, crit1);
                    Iterator it = null;
                    // The OU criteria are applied to the fetched rows in memory rather than in the
                    // query.
                    if (crit != null) {
                        it = dob.getRows(baseTableName, crit);
                    } else {
                        it = dob.getRows(baseTableName);
                    }
                    while (it.hasNext()) {
                        Row r1 = (Row) it.next();
                        String unique_id = ((Long) r1.get("UNIQUE_ID")).toString();
                        // Each matching UNIQUE_ID is handed to the registration rather than
                        // written as a row here.
                        ResultDataHandler.getInstance().getProcessor().updateData(resultRegID, unique_id);
                        ++count;
                    }
                }
                if (reportCountData == null) {
                    reportLogger.log(Level.INFO, "ReportId: " + reportId + ", LoginId:" + loginId + ", Count: " + count);
                    DashboardReportUtil.updateResultCount(dashboardReportMapping, count, generationId, domainVsErrorData);
                } else {
                    reportCountData.put("count", count);
                    reportCountData.put("generationId", generationId);
                }
                // Stores 1, an empty string and RDH_ plus the registration id on the new
                // generation record, then posts the registered data; deRegister comes last so the
                // id stays valid for postNativeData.
                ReportHandler.updateReportGenerationDetails(generationId, 1, "", loginId, "RDH_" + resultRegID);
                ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID, true);
                ResultDataHandler.getInstance().getProcessor().deRegister(resultRegID);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only a caller that passed a count map sees the failure. A failure after the count
            // was put leaves count, generationId and errorMessage all in the map, and the caller
            // then skips it.
            if (reportCountData != null) {
                reportCountData.put("errorMessage", e.toString());
            }
        }
    }

    /**
     * Counts for a dashboard mapping with no single domain: it gathers the mapping's own domains
     * and their chosen containers, ORs them into one OU filter, and writes result rows under a new
     * generation id. For GPO details the filter stays null and every base row found for the old
     * identifiers counts. Error data is narrowed to the mapping's domains before the count is
     * stored.
     */
    public static void updateReportCount(Long oldGenerationId, Long loginId, Integer reportId, String baseTableName, String resultTableName, Long dashboardReportMapping, HashMap<String, HashMap<String, String>> domainVsErrorData) {
        int count = 0;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        try {
            Long generationId = ReportHandler.addReportGenerationDetails(reportId, rb.getString("admp.reports.common.reportdesc.report_generated"), loginId);
            ArrayList object_guids = getObjectGuids(oldGenerationId, resultTableName);
            int i = 0;
            DataObject dbObj = null;
            Criteria oUFilterCrit = null;
            ArrayList domains = DashboardReportUtil.getReportDomains(dashboardReportMapping);
            if(!baseTableName.equalsIgnoreCase("ADSMGPODetails")) {
                for(int k = 0; k < domains.size(); k++){
                    String domainName = (String) domains.get(k);
                    ArrayList dashContainers = DashboardReportUtil.getReportContainers(dashboardReportMapping, domainName);
                    // A domain with no chosen containers is treated as its whole default naming
                    // context.
                    if (dashContainers.size() == 0) {
                        dashContainers.add(DomainUtil.getDefaultNamingContext(domainName));
                    }
                    // With child containers excluded, rows are matched on OU_DN_NAME against the
                    // whole container list at once; otherwise each container's escaped DN gets its
                    // own DISTINGUISHED_NAME criterion. Criteria of all domains are ORed, so an
                    // object in any domain's containers counts.
                    if(DashboardReportUtil.getReportExcludeChildContainers(dashboardReportMapping, domainName)) {
                        Criteria newCrit = new Criteria(Column.getColumn(baseTableName, "OU_DN_NAME"), dashContainers.toArray(new String[0]), 8);
                        oUFilterCrit = oUFilterCrit != null ? oUFilterCrit.or(newCrit) : newCrit;
                    } else {
                        for(int oui = 0; oui < dashContainers.size(); oui++){
                            Criteria newCrit = new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"), EscapeUtil.getEscapedOuDN((String)dashContainers.get(oui)), 11);
                            oUFilterCrit = oUFilterCrit != null ? oUFilterCrit.or(newCrit) : newCrit;
                        }
                    }
                }
            }
            while (i < object_guids.size()) {
                int size = (object_guids.size() - i) < 1000 ? (object_guids.size() - i) : 1000;
                String[] objectGuids = new String[size];
                int j = 0;
                while (j < size && i < object_guids.size()) {
                    objectGuids[j] = (String) object_guids.get(i++);
                    ++j;
                }
                Criteria crit1 = new Criteria(Column.getColumn(baseTableName, "UNIQUE_ID"), objectGuids, 8);
                // For report ids 4, 6, 7, 25, 26, 30 and 37 the base rows are read through a join
                // to ADSMUserAccountDetails on OBJECT_GUID; the selected columns include
                // OBJECT_GUID, which is copied out, and DISTINGUISHED_NAME and OU_DN_NAME, which
                // oUFilterCrit tests. Other reports read whole base rows.
                if(reportId != 4 && reportId != 6 && reportId != 7 && reportId != 30 && reportId != 37 && reportId != 25 && reportId != 26) {
                    dbObj = CommonUtil.getPersistence().get(baseTableName, crit1);
                } else {
                    SelectQuery fsq = new SelectQueryImpl(Table.getTable(baseTableName));
                    fsq.addSelectColumn(Column.getColumn(baseTableName, "OBJECT_GUID"));
                    fsq.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID"));
                    fsq.addSelectColumn(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"));
                    fsq.addSelectColumn(Column.getColumn(baseTableName, "OU_DN_NAME"));
                    fsq.addJoin(new Join(baseTableName, "ADSMUserAccountDetails", new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2));
                    fsq.setCriteria(crit1);
                    dbObj = CommonUtil.getPersistence().get(fsq);
                }
                Iterator it = null;
                // The OU filter is applied to the fetched rows in memory; with no filter every
                // fetched row counts.
                if (oUFilterCrit != null) {
                    it = dbObj.getRows(baseTableName, oUFilterCrit);
                } else {
                    it = dbObj.getRows(baseTableName);
                }
                DataObject dobj = CommonUtil.getPersistence().constructDataObject();
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String object_guid = (String) r.get("OBJECT_GUID");
                    Row row = new Row(resultTableName);
                    row.set("REPORT_GENERATION_ID", generationId);
                    row.set("OBJECT_GUID", object_guid);
                    dobj.addRow(row);
                    ++count;
                }
                CommonUtil.getPersistence().update(dobj);
            }
            reportLogger.log(Level.INFO, "Report ID: " + reportId + ", LoginId:" + loginId + ", count: " + count );
            DashboardReportUtil.updateResultCount(dashboardReportMapping, count, generationId, DashboardReportUtil.filterDomainVsErrorData(domainVsErrorData,domains));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recounts the given reports for each technician of a domain, with each report's old
     * generation taken from ADSMHomeProps.
     */
    public static void updateTechDashboards(int[] reportIds, String domainName) {
        ArrayList users = HDTDomainHandler.getDomainTechinicians(domainName);
        for (int i = 0; i < users.size(); i++) {
            Hashtable userProps = (Hashtable) users.get(i);
            Long loginId = (Long) userProps.get("LOGIN_ID");
            updateTechDashboards(reportIds, domainName, loginId, null);
        }
    }

    /**
     * Recounts each report for one technician from the given generation or, when oldgenerationId
     * is null, from the generation stored in the ADSMHomeProps row for the report name, login id 1
     * and this domain. A non-null loginId without the permission that isDashBoardAvailable checks
     * skips all reports; a null loginId skips the check. A report with no stored generation is
     * skipped.
     */
    public static void updateTechDashboards(int[] reportIds, String domainName, Long loginId, Long oldgenerationId) {
        try {
            if (loginId != null && !isDashBoardAvailable(loginId)) {
                return;
            }
            for (int i = 0; i < reportIds.length; i++) {
                DataObject obj = ReportHandler.getReportDetails(reportIds[i]);
                Row r = obj.getFirstRow("ADSMReports");
                String reportName = (String) r.get("REPORT_NAME");
                Integer reportId = reportIds[i];
                Long generationId = null;
                if (oldgenerationId == null) {
                    Criteria c = new Criteria(Column.getColumn("ADSMHomeProps", "PROPERTY_NAME"), reportName, 0);
                    c = c.and(new Criteria(Column.getColumn("ADSMHomeProps", "LOGIN_ID"), Long.valueOf(1L), 0));
                    c = c.and(new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), domainName, 0));
                    DataObject dob = CommonUtil.getPersistence().get("ADSMHomeProps", c);
                    if (!dob.isEmpty()) {
                        Row r1 = dob.getFirstRow("ADSMHomeProps");
                        generationId = (Long) r1.get("REPORT_GENERATION_ID");
                    }
                } else {
                    generationId = oldgenerationId;
                }
                String baseTableName = (String) r.get("BASE_TABLE_NAME");
                String resultTableName = (String) r.get("RESULT_TABLE_NAME");
                if (generationId != null) {
                    updateReportCountForUsers(generationId, loginId, reportId, reportName, baseTableName, resultTableName, domainName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts one report's old objects under the technician's OUs, writes them under a new
     * generation id, and upserts count and generation id into the ADSMHomeProps row keyed by login
     * id, report name and domain. Here the OU list comes from getOUList, and the OU criteria are
     * ANDed into each batch query rather than applied to fetched rows.
     */
    public static void updateReportCountForUsers(Long oldggenerationId, Long loginId, Integer reportId, String reportName, String baseTableName, String resultTableName, String domain_Name) {
        int count = 0;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        try {
            Long generationId = ReportHandler.addReportGenerationDetails(reportId, rb.getString("admp.reports.common.reportdesc.report_generated"), loginId);
            ArrayList object_guids = getObjectGuids(oldggenerationId, resultTableName);
            String defaultNamingContext = DomainUtil.getDefaultNamingContext(domain_Name);
            ArrayList ou_for_user = HelpdeskUtil.getOUList(domain_Name, loginId);
            int i = 0;
            Criteria crit = null;
            // GPO details get no OU criteria, so crit stays null and only the UNIQUE_ID batch
            // filter applies.
            if(!baseTableName.equalsIgnoreCase("ADSMGPODetails")) {
                String[] queryStrings;
                if (ou_for_user.size() > 0) {
                    queryStrings = new String[ou_for_user.size()];
                    for (int j = 0; j < ou_for_user.size(); j++) {
                        queryStrings[j] = (String) ou_for_user.get(j);
                    }
                } else {
                    queryStrings = new String[1];
                    queryStrings[0] = defaultNamingContext;
                }
                for (int j = 0; j < queryStrings.length; j++) {
                    if (crit == null) {
                        crit = new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"), queryStrings[j], 11);
                    } else {
                        crit = crit.or(new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"), queryStrings[j], 11));
                    }
                }
            }
            while (i < object_guids.size()) {
                int size = (object_guids.size() - i) < 1000 ? (object_guids.size() - i) : 1000;
                String[] objectGuids = new String[size];
                int j = 0;
                while (j < size && i < object_guids.size()) {
                    objectGuids[j] = (String) object_guids.get(i++);
                    ++j;
                }
                Criteria crit1 = new Criteria(Column.getColumn(baseTableName, "UNIQUE_ID"), objectGuids, 8);
                if (crit != null) {
                    crit1 = crit1.and(crit);
                }
                // Only base rows that still exist and lie in the technician's OUs come back for
                // counting.
                DataObject dob = CommonUtil.getPersistence().get(baseTableName, crit1);
                Iterator it = dob.getRows(baseTableName);
                DataObject dobj = CommonUtil.getPersistence().constructDataObject();
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String object_guid = (String) r.get("OBJECT_GUID");
                    ++count;
                    Row row = new Row(resultTableName);
                    row.set("REPORT_GENERATION_ID", generationId);
                    row.set("OBJECT_GUID", object_guid);
                    dobj.addRow(row);
                }
                CommonUtil.getPersistence().update(dobj);
            }
            System.out.println("count : " + count + ": report_generation_id :" + "  :" + generationId + "; reportName :" + reportName);
            // Looks up the technician's existing row so the count is updated in place, or added as
            // a new row when none exists.
            Criteria c = new Criteria(Column.getColumn("ADSMHomeProps", "LOGIN_ID"), loginId, 0);
            c = c.and(new Criteria(Column.getColumn("ADSMHomeProps", "PROPERTY_NAME"), reportName, 0));
            c = c.and(new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), domain_Name, 0));
            DataObject obj = CommonUtil.getPersistence().get("ADSMHomeProps", c);
            Row r = new Row("ADSMHomeProps");
            r.set("LOGIN_ID", loginId);
            r.set("DOMAIN_NAME", domain_Name);
            r.set("PROPERTY_NAME", reportName);
            r.set("RESULT_COUNT", Integer.valueOf(count));
            if (generationId != null) {
                r.set("REPORT_GENERATION_ID", generationId);
            }
            if (!obj.isEmpty()) {
                obj.updateRow(r);
                CommonUtil.getPersistence().update(obj);
            } else {
                obj.addRow(r);
                CommonUtil.getPersistence().add(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns as strings the UNIQUE_ID values of every row in the result table that ReportHandler
     * records for the generation; the resultTableName argument is replaced by that lookup, and the
     * table is read with no generation filter. On an exception the stack trace is printed and the
     * values collected so far, which may be none, are returned.
     */
    public static ArrayList getObjectGuids(Long generationId, String resultTableName) {
        resultTableName = ReportHandler.getResultAvailableForGenerationId(generationId);
        ArrayList list = new ArrayList();
        try {
            DataObject dbObj = CommonUtil.getPersistence().get(resultTableName, (Criteria) null);
            for (Iterator it = dbObj.getRows(resultTableName); it.hasNext();) {
                Row r = (Row) it.next();
                String guid = ((Long) r.get("UNIQUE_ID")).toString();
                list.add(guid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the OBJECT_GUID values of the rows in resultTableName stored under this generation
     * id; on an exception the values collected so far are returned.
     */
    public static ArrayList getObjectGuids(Long generationId, String resultTableName, Boolean isOldResult) {
        ArrayList list = new ArrayList();
        try {
            Criteria c = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
            DataObject dbObj = CommonUtil.getPersistence().get(resultTableName, c);
            for (Iterator it = dbObj.getRows(resultTableName); it.hasNext();) {
                Row r = (Row) it.next();
                String guid = (String) r.get("OBJECT_GUID");
                list.add(guid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns a copy of the list in which any entry that ends with another entry, ignoring case,
     * is dropped, so for DN strings only the outermost of nested OUs remain; the argument itself
     * is left unchanged. Example: [OU=A,DC=x, DC=x]: at i=0, ou=a,dc=x ends with dc=x, so index 0
     * is removed and i steps back; the scan restarts at 0 and returns [DC=x]. Equal entries match
     * the first test, so one copy is kept.
     */
    public static ArrayList getParentOUs(ArrayList l) {
        ArrayList list = (ArrayList) l.clone();
        for (int i = 0; i < list.size(); i++) {
            String s1 = ((String)list.get(i)).toLowerCase();
            for (int j = i + 1; j < list.size(); j++) {
                String s2 = ((String)list.get(j)).toLowerCase();
                // After either removal i is stepped back, so the same position is checked again
                // against the shortened list; the break stops the inner loop from using the
                // shifted indexes.
                if (s1.endsWith(s2)) {
                    list.remove(i);
                    i--;
                    break;
                } else if (s2.endsWith(s1)) {
                    list.remove(j);
                    i--;
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Returns true when a role mapped to the login with TYPE_OF_DATA equal to
     * DelegationUtil.RESULT_DATA grants action id 1, found by joining role permissions to the
     * user's role mappings on ADMP_ROLE_ID. No such row, or any exception, gives false.
     */
    public static Boolean isDashBoardAvailable(Long loginId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPRolePermissions"));
            query.addSelectColumn(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"));
            query.addSelectColumn(Column.getColumn("ADMPRolePermissions", "ACTION_ID"));
            query.addJoin(new Join(Table.getTable("ADMPRolePermissions"), Table.getTable("ADMPUsersRoleMapping"), new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, 2));
            Criteria criteria = new Criteria(Column.getColumn("ADMPRolePermissions", "ACTION_ID"), (Object) Long.valueOf(1L), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object) loginId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), (Object) DelegationUtil.RESULT_DATA, 0));
            query.setCriteria(criteria);
            final DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(dataObject.getRow("ADMPRolePermissions") != null) {
                return true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
