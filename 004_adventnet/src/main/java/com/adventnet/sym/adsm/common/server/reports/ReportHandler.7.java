package com.adventnet.sym.adsm.common.server.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.automation.AutoRequestInterface;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.AddUserRequestHandler;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportHandler {

     private static Logger reportLogger = Logger.getLogger("ReportLogger");

    public static ArrayList runScheduledO365Reports(AutoRequestInterface robo, boolean isADGuid) {

        ArrayList guidList = new ArrayList();
        // These stay null unless this is user automation matched against AD, and they are passed
        // on as null to the CSV guid lookup.
        String csvADColumn = null;
        String csvO365Column = null;

        // user automation matched against AD needs the AD/O365 mapping columns for the CSV lookup
        if (robo.getCategory().equals(AutomationUtil.USER_AUTOMATION_CATEGORY) && isADGuid) {
            Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(robo.getDomainName());
            csvADColumn = (String) keyProps.get("ATTRIB_LDAP_NAME");
            csvO365Column = "DecodedImmutableId";
        }

        Long generationId = 0L;

        try {
            AdvancedReportsInterface listener = null;
            ArrayList reportIds = robo.getReportIDS();

            for (int i = 0; i < reportIds.size(); i++) {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(robo.getCreatedBy());
                Hashtable reportProps = (Hashtable) reportIds.get(i);
                Integer reportId = (Integer) reportProps.get("report_id");

                // A report id of 0 is skipped.
                if (reportId.intValue() != 0) {
                    DataObject obj = getReportDetails(reportId);
                    Row r = obj.getFirstRow("ADSMReports");
                    String className = (String) r.get("CLASS_NAME");
                    Long loginId = robo.getCreatedBy();

                    ReportFilterConfig reportFilterConfig = new ReportFilterConfig();
                    reportFilterConfig.setRb(rb);
                    reportFilterConfig.init(reportId, robo.getSubCategory(), robo.getSchedulerId());

                    // A generation record is created before the report class is built, so the
                    // listener and the later updates share one generationId.
                    generationId = addReportGenerationDetails(reportId, "", loginId);
                    // The report class is loaded by name from the report row and must have a
                    // public constructor taking (Integer, Long, AdventNetResourceBundle).
                    listener = (AdvancedReportsInterface) Class.forName(className.trim())
                            .getConstructor(Integer.class, Long.class, AdventNetResourceBundle.class)
                            .newInstance(reportId, loginId, rb);
                    listener.setGenerationId(generationId);

                    DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, listener.getObjectIds());
                    Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
                    String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
                    // The status updater class named in the result-view config must have a public
                    // no-argument constructor.
                    StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();

                    String distinguishedName = DomainUtil.getDomainProperties(robo.getDomainName()).getProperty("DEFAULT_NAMING_CONTEXT");
                    listener.start(reportFilterConfig, robo.getDomainName(), distinguishedName, statusUpdater);

                    HashMap errorMap = new HashMap();
                    errorMap.put("reportMsg", listener.getErrorMessageKeys());
                    // The listener's error keys are stored under "reportMsg" for the empty-result
                    // code. This only sets the value; the code itself is added later, and only
                    // when nothing matched.
                    robo.setErrorCodeValues(AutomationConstants.EMPTY_REPORT_RESULT, errorMap);

                    ArrayList tableNames = new ArrayList();
                    Criteria columnFilterCriteria = reportFilterConfig.getColumnFilterCriteria(tableNames, robo.getDomainName(),
                            robo.getCreatedBy(), reportId, r, generationId, rb);

                    // O365 guids go to the O365 update, with group reports handled apart; AD guids
                    // go to the AD management update.
                    if (!isADGuid) {
                        if (Arrays.asList(ReportsUtil.o365GroupReports).contains(reportId)) {
                            updateO365MgmtReportForGroup(robo, reportId, robo.getDomainName(), r, guidList, generationId,
                                    columnFilterCriteria, tableNames, reportFilterConfig);
                        } else {
                            updateO365MgmtReport(robo, reportId, robo.getDomainName(), r, guidList, generationId,
                                    columnFilterCriteria, tableNames, reportFilterConfig);
                        }
                    } else {
                        updateMgmtReport(robo.getCreatedBy(), reportId, robo.getDomainName(), r, guidList, generationId,
                                columnFilterCriteria, tableNames, isADGuid, reportFilterConfig);
                    }
                }
            }

            ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
            ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
            ArrayList customAttributesList = new ArrayList();

            // A CSV is used only when a non-empty path is set. With a CSV present, an empty report
            // result is not flagged here.
            if (robo.getCsvFileLocation() != null && !robo.getCsvFileLocation().equals("")) {
                reportLogger.log(Level.FINE, "CSV File available.. so import csv and get user details");
                boolean isAppendedData_csv = robo.isAppendedData_csv();
                Long loginId = robo.getCreatedBy();

                AddUserRequestHandler.importCSVs(robo.getCsvFileLocation(), robo.getSchedulerId(), attributeList,
                        userDetailsList, customAttributesList, null, null, loginId, robo.getDomainName(), null,
                        isAppendedData_csv, FcExecuteActionConstants.groupCreationTemplateCategoryId,
                        robo.getScheduledRequest());
                reportLogger.log(Level.FINE, "Automation csv import, filtered user details list: " + userDetailsList);
                reportLogger.log(Level.FINE, "Automation csv import, filtered custom objects list: " + customAttributesList);

                ReportTask csvListener = RequestExecutionFlow.getCSVImportListener(robo, robo.getCreatedBy(),
                        robo.getSubCategory(), robo.getDomainName());
                ArrayList guidListCSV = csvListener.getGUIDListFromCsv(attributeList, userDetailsList, isADGuid,
                        csvADColumn, csvO365Column, robo.getScheduledRequest(), new Hashtable());
                reportLogger.log(Level.FINE, "Automation getGUIDListFromCsv, guid list: " + guidListCSV);

                // The CSV had user rows but none of them gave a guid, so the details were not
                // enough to resolve users.
                if (!userDetailsList.isEmpty() && (guidListCSV == null || guidListCSV.isEmpty())) {
                    robo.addErrorCode(AutomationConstants.INSUFFICIENT_DETAILS_FOR_GUID);
                }

                // merge the CSV guids into the report guids without duplicates
                if (guidListCSV != null && !guidListCSV.isEmpty()) {
                    // When the report list is empty the CSV guids are added in one step; otherwise
                    // each one is checked with contains, which is linear per guid.
                    if (!guidList.isEmpty()) {
                        for (int index = 0; index < guidListCSV.size(); index++) {
                            String guid = (String) guidListCSV.get(index);
                            if (!guidList.contains(guid)) {
                                guidList.add(guid);
                            }
                        }
                    } else {
                        guidList.addAll(guidListCSV);
                    }
                }
            } else if (guidList.isEmpty()) {
                robo.addErrorCode(AutomationConstants.EMPTY_REPORT_RESULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guidList;

    }

    public static ArrayList importAllSrcDataWithO365Reports(AutoRequestInterface robo, boolean isADGuid) {

        ArrayList guidList = new ArrayList();

        try {
            // Source data is imported first; the O365 report runs only when that gives guids, so
            // the result holds only guids found in both.
            guidList = RequestExecutionFlow.importAllSourceData(robo, isADGuid);
            if (!guidList.isEmpty()) {
                guidList = runO365AllUsersReports(robo, guidList);
            }
            // EMPTY_REPORT_RESULT is added only when no other error code is recorded, so a more
            // specific error is not hidden.
            if (guidList.isEmpty() && robo.getErrorCodeList().isEmpty()) {
                robo.addErrorCode(AutomationConstants.EMPTY_REPORT_RESULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guidList;

    }

    public static ArrayList runScheduledO365ReportsWithADReports(AutoRequestInterface robo, boolean isADGuid) {

        ArrayList guidList = new ArrayList();

        try {
            guidList = runScheduledO365Reports(robo, isADGuid);
            // The AD report runs only on a non-empty O365 result, narrowing it to users found in
            // both.
            if (!guidList.isEmpty()) {
                guidList = runADAllUsersReports(robo, guidList);
            }
            // As above, the empty-result code is added only when no earlier error code exists.
            if (guidList.isEmpty() && robo.getErrorCodeList().isEmpty()) {
                robo.addErrorCode(AutomationConstants.EMPTY_REPORT_RESULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guidList;

    }

    /**
     * This runs one AD report over the automation's OUs, then keeps only the AD rows whose mapping
     * column matches one of the O365 guids. It returns a new list; o365GuidList is not changed.
     */
    public static ArrayList runADAllUsersReports(AutoRequestInterface robo, ArrayList o365GuidList) {

        ArrayList guidList = new ArrayList();

        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(robo.getCreatedBy());
            Long generationId = 0L;
            Integer reportId = 15;

            // some selected reports switch the AD report that is run
            ArrayList reportIds = robo.getReportIDS();
            for (int i = 0; i < reportIds.size(); i++) {
                Hashtable reportProps = (Hashtable) reportIds.get(i);
                Integer selectedReport = (Integer) reportProps.get("report_id");
                // Selected report ids 53 or 78 switch the AD report from 15 to 1. The loop does
                // not stop early, so any matching entry in the list decides the switch.
                if (selectedReport.intValue() == 53 || selectedReport.intValue() == 78) {
                    reportId = 1;
                }
            }

            ReportTask listener = null;
            DataObject obj = getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String className = (String) r.get("CLASS_NAME");
            String tableName = (String) r.get("BASE_TABLE_NAME");

            Class classToInvoke = Class.forName(className.trim());
            listener = (ReportTask) classToInvoke.newInstance();
            listener.init(r);
            Criteria reportFilterCriteria = null;
            ArrayList<String> tableNames = new ArrayList<String>();

            try {
                String dn = DomainUtil.getDefaultNamingContext(robo.getDomainName());
                Hashtable dnDomainNameMap = new Hashtable();
                Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(robo.getCreatedBy());
                dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");

                ReportFilterConfig reportFilterConfig = new ReportFilterConfig();
                reportFilterConfig.setRb(rb);

                reportLogger.log(Level.INFO, "Automation Generating the Report for the ID :" + reportId + ", Domain: " + robo.getDomainName() + ", Domain :" + dn);

                Hashtable domains = new Hashtable();
                domains.put(dn, robo.getDomainName());
                String domainName = robo.getDomainName();
                Hashtable containerList = new Hashtable();

                // An empty container list on the automation means "all allowed OUs": under OU
                // based delegation only the creator's delegated OUs for the automation action are
                // used, otherwise the containers of the domain.
                if (robo.getContainerList().size() == 0) {
                    if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                        Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(robo.getCreatedBy(), AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
                        listener.setDelegatedDomainOUMap(delegatedDomainOUMap);
                        ADMPAuthObject authObject = new ADMPAuthObject(robo.getCreatedBy());
                        HashMap delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(robo.getDomainName(),
                                AutomationConstants.MGMT_AUTOMATION_ACTION_ID, authObject);
                        containerList.put(dn, getContainerList(robo.getDomainName(), robo.getCreatedBy(), delegatedOUMap));
                    } else {
                        containerList = getContainerList(domains, robo.getCreatedBy());
                    }
                } else {
                    containerList.put(dn, robo.getContainerList());
                }

                // Only the containers stored under the default naming context are used, so every
                // branch above must key its list by dn.
                ArrayList containers = (ArrayList) containerList.get(dn);

                Hashtable excludedOUListHash = new Hashtable();
                excludedOUListHash.put(robo.getDomainName(), SchedulerUtil.getSchedulerExcludedContainers(robo.getSchedulerId(), robo.getDomainName()));

                Hashtable domainVsExcludeChildOU = new Hashtable();
                domainVsExcludeChildOU.put(robo.getDomainName(), SchedulerUtil.getSchedulerExcludeChildContainers(robo.getSchedulerId(), robo.getDomainName()));

                Boolean excludeChildOU = (Boolean) (domainVsExcludeChildOU.get(domainName));
                ArrayList<String> excludedOUList = new ArrayList<String>();

                Set<String> keys = excludedOUListHash.keySet();
                Iterator<String> itr = keys.iterator();

                // The exclude map holds just the automation's own domain, so this loop flattens
                // that single domain's excluded containers into one list.
                while (itr.hasNext()) {
                    String UnSelectedOUDNKey = itr.next();
                    ArrayList UnSelectedOUDNList = (ArrayList) excludedOUListHash.get(UnSelectedOUDNKey);
                    excludedOUList.addAll(UnSelectedOUDNList);
                }

                ArrayList selectedOUs = new ArrayList();
                // When child OUs are excluded, the containers are used as they are; otherwise they
                // are reduced to parent OUs, leaving out the excluded ones when the exclude list
                // is not empty.
                if (excludeChildOU != null && excludeChildOU) {
                    selectedOUs.addAll(containers);
                } else if (excludedOUList != null && !excludedOUList.isEmpty()) {
                    selectedOUs.addAll(DirectoryObjectUtil.getParentOUsWithExcluded(containers, excludedOUList));
                } else {
                    selectedOUs.addAll(DirectoryObjectUtil.getParentOUs(containers));
                }

                listener.executeTask(selectedOUs, dnDomainNameMap, excludedOUListHash, domainVsExcludeChildOU, reportFilterConfig);
                generationId = listener.getGenerationId();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // This runs even when report generation above threw, because that inner exception is
            // caught; it fails only if the listener was never built, and that error goes to the
            // outer catch.
            listener.shutDownQueue();

            Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(robo.getDomainName());

            // match the O365 guids against the AD mapping column in chunks
            int chunk = 500;
            // Each pass takes at most 500 guids, so 1200 guids run as three passes of 500, 500 and
            // 200; the last chunk is cut short by Math.min so subList never runs past the end.
            for (int i = 0; i < o365GuidList.size(); i += chunk) {
                List<String> chunkList = o365GuidList.subList(i, Math.min(o365GuidList.size(), i + chunk));
                String[] chunkArray = chunkList.toArray(new String[chunkList.size()]);
                // The chunk becomes an array criteria on the mapping column of the report's base
                // table, and a second criteria on the same column is ANDed in, so each pass
                // narrows the AD rows to this chunk only.
                reportFilterCriteria = new Criteria(Column.getColumn(tableName, (String) keyProps.get("ATTRIB_COLUMN_NAME")), chunkArray, 8);
                reportFilterCriteria = reportFilterCriteria.and(new Criteria(Column.getColumn(tableName, (String) keyProps.get("ATTRIB_COLUMN_NAME")), "-", 1));
                // Every chunk adds into the same guidList, so matches from all passes build up in
                // one list instead of replacing each other.
                updateMgmtReport(robo.getCreatedBy(), reportId, robo.getDomainName(), r, guidList, generationId,
                        reportFilterCriteria, tableNames, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guidList;

    }

    /**
     * This runs the fixed O365 report 46, then keeps only the rows whose immutable id matches one
     * of the AD guids. It returns a new list.
     */
    public static ArrayList runO365AllUsersReports(AutoRequestInterface robo, ArrayList adGuidList) {

        ArrayList guidList = new ArrayList();
        AdvancedReportsInterface listener = null;
        Long generationId = 0L;

        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(robo.getCreatedBy());
            Integer reportId = 46;
            DataObject obj = getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String className = (String) r.get("CLASS_NAME");
            Long loginId = robo.getCreatedBy();

            ReportFilterConfig reportFilterConfig = new ReportFilterConfig();
            reportFilterConfig.setRb(rb);
            reportFilterConfig.init(reportId, robo.getSubCategory(), robo.getSchedulerId());

            generationId = addReportGenerationDetails(reportId, "", loginId);
            listener = (AdvancedReportsInterface) Class.forName(className.trim())
                    .getConstructor(Integer.class, Long.class, AdventNetResourceBundle.class)
                    .newInstance(reportId, loginId, rb);
            listener.setGenerationId(generationId);

            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, listener.getObjectIds());
            Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
            StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();

            String distinguishedName = DomainUtil.getDomainProperties(robo.getDomainName()).getProperty("DEFAULT_NAMING_CONTEXT");
            listener.start(reportFilterConfig, robo.getDomainName(), distinguishedName, statusUpdater);

            String tableName = (String) r.get("BASE_TABLE_NAME");
            int chunk = 500;
            ArrayList tableNames = new ArrayList();
            Criteria columnFilterCriteria = reportFilterConfig.getColumnFilterCriteria(tableNames, robo.getDomainName(),
                    robo.getCreatedBy(), reportId, r, generationId, rb);

            // match the AD guids against the immutable ids in chunks
            for (int i = 0; i < adGuidList.size(); i += chunk) {
                List<String> chunkList = adGuidList.subList(i, Math.min(adGuidList.size(), i + chunk));
                String[] chunkArray = chunkList.toArray(new String[chunkList.size()]);
                Criteria crit = new Criteria(Column.getColumn(tableName, "IMMUTABLE_ID"), chunkArray, 8);
                crit = crit.and(Column.getColumn(tableName, "IMMUTABLE_ID"), "-", 1);
                // The report's column filter is ANDed in only when one exists, so a report without
                // column filters still matches on the immutable id alone.
                crit = columnFilterCriteria != null ? crit.and(columnFilterCriteria) : crit;
                updateMgmtReport(robo.getCreatedBy(), reportId, robo.getDomainName(), r, guidList, generationId, crit,
                        tableNames, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guidList;

    }

/**
 * This runs every selected report in order, sending custom reports to their own handler.
 */
public static ArrayList runMgmtReport(AutoRequestInterface robo, Hashtable containerList, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, boolean isADGuid) {

    ArrayList guidList = new ArrayList();

    try {
        ResourceBundleMgr.getInstance().getBundle(robo.getCreatedBy());

        // Each report overwrites guidList, so only the guids of the last report in the list are
        // returned.
        for(int i=0; i<robo.getReportIDS().size(); i++) {

            Hashtable inputs = (Hashtable) robo.getReportIDS().get(i);
            Integer reportId = (Integer)inputs.get("report_id");
            ReportFilterConfig reportFilterConfig = null;
            
            // A report entry may carry its own filter config; when it has none, null is passed on.
            if(inputs.get("report_filter_config")!=null){
                reportFilterConfig = (ReportFilterConfig)inputs.get("report_filter_config");
            }
            

            // Custom reports take their own path and do not use the filter config.
            if (CustomReportUtil.isCustomReport(reportId)) {               
                guidList = runMgmtCustomReport(robo, reportId, containerList, excludedOUList, domainVsExcludeChildOU, isADGuid);
            } else {
                guidList = runMgmtReport(robo, reportId, containerList, excludedOUList, domainVsExcludeChildOU, isADGuid, reportFilterConfig);
            }

            
        }
    } catch (Exception e) {
        e.printStackTrace();
    }

    return guidList;

}

    /**
     * This runs one custom report for the automation's domain and records its rows. A report id of
     * 0 returns an empty list.
     */
    public static ArrayList runMgmtCustomReport(AutoRequestInterface robo, Integer reportId, Hashtable containerList, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, boolean isADGuid) {

        ArrayList guidList = new ArrayList();

        try {
            ResourceBundleMgr.getInstance().getBundle(robo.getCreatedBy());
            Long generationId = 0L;

            if (reportId.intValue() != 0) {
                ReportListener listener = null;
                DataObject obj = getReportDetails(reportId);
                Row r = obj.getFirstRow("ADSMReports");
                String className = (String) r.get("CLASS_NAME");

                Class classToInvoke = Class.forName(className.trim());
                listener = (ReportListener) classToInvoke.newInstance();
                listener.init(reportId, robo.getCreatedBy());

                try {
                    String dn = DomainUtil.getDefaultNamingContext(robo.getDomainName());
                    Hashtable dnDomainNameMap = new Hashtable();
                    Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(robo.getCreatedBy());
                    dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");

                    reportLogger.log(Level.INFO, "Generating the Report for the ID :" + reportId + ", Domain: " + robo.getDomainName() + ", Domain :" + dn);

                    // This looks up the containers under the domain's default naming context.
                    ArrayList containers = (ArrayList) containerList.get(dn);

                    listener.executeTask(robo.getDomainName(), dnDomainNameMap);
                    generationId = listener.getGenerationId();

                    String error = listener.getErrorMessageKeys();
                    if (error != null) {
                        HashMap errorMap = new HashMap();
                        errorMap.put("reportMsg", error);
                        // A non-null error key marks the run as an empty result and attaches the
                        // message under "reportMsg".
                        robo.addErrorCode(AutomationConstants.EMPTY_REPORT_RESULT);
                        robo.setErrorCodeValues(AutomationConstants.EMPTY_REPORT_RESULT, errorMap);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // scheduled automations keep a sub category offset by 10
                Integer subCategory = robo.getAutomationId().equals(Long.valueOf(0L)) ? robo.getSubCategory().intValue()
                        : robo.getSubCategory().intValue() - 10;
                // This still runs when report execution failed, because that error is caught
                // inside; generationId then stays 0.
                updateMgmtCustomReport(robo.getCreatedBy(), subCategory, reportId, robo.getDomainName(), r, guidList,
                        generationId, isADGuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guidList;

    }

}
