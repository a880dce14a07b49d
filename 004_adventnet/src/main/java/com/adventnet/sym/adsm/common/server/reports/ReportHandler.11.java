package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler
{
    private static Logger reportLogger = Logger.getLogger("ReportLogger");  
    public static final Integer ADEXPLORER_OBJECT_GENERATION = 4;
    private static Hashtable securityMitigationHash = null;
    /**
     * Adds one {id: "INPUT_ID"} object to the array for each multiple-valued input. The id comes
     * from the UNIQUE_VALUE_MAPPING of the stored row with the matching SID_STRING, or else from a
     * counter starting at 0. ListenerUtil is loaded by reflection, so a missing class or method
     * ends up in the catch with nothing added.
     */
    public static void getrvcFiltersArray(ReportFilterConfig reportFilterConfig,JSONArray rvcFiltersArray){
        try
        {
            String sidStr = "";
            Long inputId = 0L;
            Long scheduleId = reportFilterConfig.getScheduleId();
            String inputTableName = "ADSMReportObjectDNDetails";

            Class listenerUtilClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil");
            Method listenerUtilMethod   = listenerUtilClassName.getMethod("getInputIdForSchedulerReportResult", new Class[]{Integer.class,Long.class,String.class});
            DataObject dataObject  = (DataObject)listenerUtilMethod.invoke(null,new Object[]{reportFilterConfig.getReportId(),scheduleId,inputTableName});
            for (AdmpInput admpInput : reportFilterConfig.getInputList())
            {
                // sidStr is not reset between inputs, so an input with no SID_STRING option reuses
                // the previous input's SID.
                if (admpInput.getIsMultiple())
                {
                    for(FcOption fcOption :admpInput.getMultipleInput())
                    {
                        if(fcOption.getLabel().equalsIgnoreCase("SID_STRING"))
                        {
                            sidStr = fcOption.getValue();
                        }
                    }
                    JSONObject inputs = new JSONObject();
                    Row row = dataObject.getRow(inputTableName, new Criteria(Column.getColumn(inputTableName, "SID_STRING"),sidStr,0));
                    if(row == null){
                        // The id is stored as the JSON key and "INPUT_ID" as the value; inputs
                        // with no stored row get 0, 1, 2 and so on in turn.
                        inputs.put(String.valueOf(inputId++),"INPUT_ID");
                    }
                    else{
                        inputs.put(String.valueOf(row.get("UNIQUE_VALUE_MAPPING")),"INPUT_ID");
                    }
                    rvcFiltersArray.put(inputs);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the REPORT_GENERATION_ID of the newest generation matching the report, type, login
     * and domain, and also the status when statusValue is not null. Returns -1 when nothing
     * matches or the query fails.
     */
    public static Long getRecentlyGeneratedId(Integer reportId,Long loginId, String domainName, Integer reportGenerationType, Long statusValue) {
        Long generationId = -1L;

        String objectTable = "ADSMObjectGenerationDetails";
        String domainTable = "ADSMReportDomainDetails";  
        try {
                
            SelectQuery sq = new SelectQueryImpl(Table.getTable(objectTable));
            sq.addJoin(new Join(Table.getTable(objectTable), Table.getTable(domainTable), new String[] { "REPORT_GENERATION_ID" }, new String[] { "REPORT_GENERATION_ID" }, 1));
            Criteria crit = new Criteria(Column.getColumn(objectTable, "REPORT_ID"), reportId, 0);
            crit = crit.and(new Criteria(Column.getColumn(objectTable, "REPORT_GENERATION_TYPE"), reportGenerationType, 0));
            crit = crit.and(new Criteria(Column.getColumn(objectTable, "LOGIN_ID"), loginId, 0));
            crit = crit.and(new Criteria(Column.getColumn(domainTable, "DOMAIN_NAME"), domainName, 0));
            if(statusValue != null) {
                crit = crit.and(new Criteria(Column.getColumn(objectTable, "STATUS"), statusValue, 0));
            }
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(objectTable, "*"));
            sq.addSelectColumn(Column.getColumn(domainTable, "*"));
            // Descending CREATION_TIME puts the most recent generation first, so getFirstRow picks
            // it.
            sq.addSortColumn(new SortColumn(Column.getColumn(objectTable, "CREATION_TIME"), Boolean.FALSE.booleanValue()));
            
            DataObject dObj  = CommonUtil.getPersistence().get(sq);
            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow(objectTable);
                generationId = (Long)r.get("REPORT_GENERATION_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return generationId;
        
    }
    
    /**
     * Deletes AD-explorer generations of the folder-permission and accessible-by-accounts reports
     * whose STATUS is 0. A null domainName deletes them across all domains; otherwise only rows
     * joined to that domain are deleted.
     */
    public static void deleteFSMReportGenerationDetails(String domainName) {
        
        try {
            
            String objectGenerationTable = "ADSMObjectGenerationDetails";
            String reportDomainDetailsTable = "ADSMReportDomainDetails";
            
            Criteria crit = new Criteria(Column.getColumn(objectGenerationTable, "REPORT_ID"), new String[] {String.valueOf(ReportsUtil.PERMISSION_FOR_FOLDER_REPORT_ID), String.valueOf(ReportsUtil.AD_OBJECTS_ACCESSIBLE_BY_ACCOUNTS_REPORT_ID)}, 8);
            crit = crit.and(new Criteria(Column.getColumn(objectGenerationTable, "REPORT_GENERATION_TYPE"), ADEXPLORER_OBJECT_GENERATION, 0));
            crit = crit.and(new Criteria(Column.getColumn(objectGenerationTable, "STATUS"), new Long[] {Long.valueOf(0L)}, 8));
            
            DeleteQuery query = new DeleteQueryImpl(objectGenerationTable);
            if(domainName != null) {
                query.addJoin(new Join(Table.getTable(objectGenerationTable), Table.getTable(reportDomainDetailsTable), new String[] { "REPORT_GENERATION_ID" }, new String[] { "REPORT_GENERATION_ID" }, 1));
                crit = crit.and(new Criteria(Column.getColumn(reportDomainDetailsTable, "DOMAIN_NAME"), domainName, 0));
            }
            query.setCriteria(crit);
            DataAccess.delete(query);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Generates the campaign's report through the class named in ADSMReports, then returns the
     * result rows limited to the campaign's object type, its selected objects and the creator's
     * delegated OUs. On any failure it returns the rows gathered so far, possibly none.
     */
    public static ArrayList<Map<String, Object>> runACCReports (Long loginId, Integer reportID, Long schedule_id, String domainName, ArrayList<AdmpInput> inputList, ACCObject accObject) {
        ArrayList <Map<String, Object>> resultRows = new ArrayList <Map<String, Object>> ();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            ArrayList<String> containerList =  new ArrayList<String>();
            containerList.add(DomainUtil.getDefaultNamingContext(domainName));

            Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(accObject.getCreatedBy(),ACCConstants.ACC_ACTION_ID);

            DataObject obj = getReportDetails(reportID);
        
            Row r = obj.getFirstRow("ADSMReports");
            String className = (String)r.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            ReportTask listener = (ReportTask)classToInvoke.newInstance(); 
            listener.setRb(rb);
            listener.init(r);
            listener.setOnClickText("");// for scheduler
            listener.setIsScheduler(true);
            listener.setDelegatedDomainOUMap(delegatedDomainOUMap);

            ReportFilterConfig rfConfig=new ReportFilterConfig();
            rfConfig.setRb(rb);
            rfConfig.initForACC(reportID, schedule_id, loginId, inputList);
            listener.setReportFilterConfig(rfConfig);
            
            // The details table is chosen by comparing with LinkedAttributesUtil.USER_TYPE_ID, but
            // the object class is chosen by comparing with ACCConstants.USER_OBJECT; both must
            // agree for the OU filter and the search to cover the same kind of object.
            String generalDetailsTable = accObject.getObjectType().equals(LinkedAttributesUtil.USER_TYPE_ID) ? "ADSMUserGeneralDetails" : "ADSMGroupGeneralDetails";
            String campaignObjectType =  accObject.getObjectType().equals(ACCConstants.USER_OBJECT) ? "User" : "Group";
            try {
                Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
                Hashtable dnDomainNameMap = (Hashtable)domainsAndOUs.get("dnDomainNameMap");
                reportLogger.log(Level.INFO, "Generating the Report for the Access Certification Campaign ID :" + accObject.getCampaignId() + " Report Id  : " + reportID);
                listener.executeTask(containerList,dnDomainNameMap,rfConfig);
                Long generationId = listener.getGenerationId();
                ESQueryBuilder colFilterQueryBuilder= null;
                Criteria reportFilterCrit=null, reportColumnCrit=null;
                ArrayList reportFilterTableNames = new ArrayList (); 
                reportFilterCrit=listener.getScheduledReportFilterCriteria(reportFilterCrit, rfConfig, reportFilterTableNames );
                colFilterQueryBuilder=rfConfig.getColFilterQueryBuilder(domainName, loginId, rb);

                // reportColumnCrit is never set here and stays null, so this block leaves
                // reportFilterCrit as returned by getScheduledReportFilterCriteria.
                if (reportFilterCrit == null) {
                    reportFilterCrit = (reportColumnCrit != null) ? reportColumnCrit : null;
                } else {
                    reportFilterCrit = (reportColumnCrit != null) ? reportFilterCrit.and(reportColumnCrit) : reportFilterCrit;
                }
            
                // The OBJECT_CLASS term is always ANDed in, so the count and the fetch cover only
                // users or only groups, matching the campaign's object type.
                if (colFilterQueryBuilder != null) {
                    colFilterQueryBuilder =  ESQueryBuilder.getESQueryBuilder(colFilterQueryBuilder, new ESQueryBuilder("OBJECT_CLASS", campaignObjectType, 0), "AND");
                } else {
                    colFilterQueryBuilder =  new ESQueryBuilder("OBJECT_CLASS", campaignObjectType, 0) ;
                }

                Integer count = getSIDReportCount(generationId, reportFilterTableNames, reportFilterCrit, listener.getResultTableName(), rfConfig,colFilterQueryBuilder,"",null);
                reportLogger.log(Level.INFO, "Generated Report Total Count :: " + count);

                Criteria ouCriteria = null;
                // The admin login skips delegation, so ouCriteria stays null and no OU filtering
                // is applied.
                if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                    ADMPAuthObject authObject = new ADMPAuthObject(loginId);
                    HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, ACCConstants.ACC_ACTION_ID, authObject);
                    HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, ACCConstants.ACC_ACTION_ID, true, authObject);
                    ouCriteria = OUUtil.getOUCriteriaForExludedOus(generalDetailsTable, ouAndExcludeMap, ACCConstants.ACC_ACTION_ID, true);
                }

                ArrayList <String> preselectedGuids = accObject.getSelectedGuids();
                // A single unpaged fetch is used only when there is no OU restriction and every
                // object is selected, because no per-row filtering is needed. Otherwise the rows
                // are read in pages so each page's GUIDs can be filtered.
                if (ouCriteria == null && accObject.getObjectSelectionType().equals(ACCConstants.ALL_OBJECT_SELECTION)) {
                    ESSearchRetriever esSearchRetriever = new ESSearchRetriever("ntfspermissions");
                    ESQueryBuilder queryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, 0);
                    if (colFilterQueryBuilder != null) {
                        queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, colFilterQueryBuilder, "AND");
                    }
                    esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
                    JSONObject scrollProps = new JSONObject();
                    scrollProps.put("count", count);
                    esSearchRetriever.setRange(0, count); 
                    esSearchRetriever.setSearchAfterObjs(scrollProps);
                    resultRows = esSearchRetriever.searchAndRetrieveAsList();

                } else {                    
                    // Pages of 1500 rows keep each GUID IN-list sent to filterOUAuthorisedGUIDS
                    // bounded. For example, a count of 4000 gives reads at offsets 0, 1500 and
                    // 3000.
                    int chunkSize = 1500;
                    for (int i = 0; i < count; i += chunkSize) {
                        
                        ESSearchRetriever esSearchRetriever = new ESSearchRetriever("ntfspermissions");
                        ESQueryBuilder queryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, 0);
                        if (colFilterQueryBuilder != null) {
                            queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, colFilterQueryBuilder, "AND");
                        }

                        esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
                        JSONObject scrollProps = new JSONObject();
                        scrollProps.put("count", count);
                        esSearchRetriever.setRange(i, chunkSize);
                        esSearchRetriever.setSearchAfterObjs(scrollProps);
                        ArrayList<Map<String, Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
                        
                        ArrayList <String> selectedGUIds = new ArrayList<String> ();
                        for (Map<String, Object> resultMap : resultList) {
                            selectedGUIds.add((String)resultMap.get("OBJECT_GUID"));
                        }
                    
                        // For a hand-picked selection, only GUIDs that are both in this page and
                        // in the campaign's preselected list are kept.
                        if (!accObject.getObjectSelectionType().equals(ACCConstants.ALL_OBJECT_SELECTION)) {
                            selectedGUIds.retainAll(preselectedGuids);
                        }

                        boolean isOURestricted = ouCriteria != null;
                        if (isOURestricted) {
                            selectedGUIds = filterOUAuthorisedGUIDS (selectedGUIds, generalDetailsTable, ouCriteria);
                        }

                        // Rows are added in search order, and only when their GUID survived both
                        // the selection filter and the OU filter.
                        for (Map<String, Object> resultMap : resultList) {
                            String objectGuid = (String)resultMap.get("OBJECT_GUID");
                            if (!selectedGUIds.contains(objectGuid)) {
                                continue;
                            }
                            resultRows.add(resultMap);
                        }
                    }
                }

                reportLogger.log(Level.INFO, "ACC NTFS Report Completed for campaign Id :: " + accObject.getCampaignId() + "  Filtered Result count :: "+resultRows.size());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
           // The listener's queue is shut down even when report generation throws, because the
           // inner catch absorbs the error first.
           listener.shutDownQueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultRows;
    }

    /**
     * Returns those of the given GUIDs whose rows in the details table also match ouCriteria. On a
     * query error it returns an empty list, which drops every row of that page.
     */
    public static ArrayList<String> filterOUAuthorisedGUIDS (ArrayList<String> availableGUIDs, String detailsTableName, Criteria ouCriteria) {
        ArrayList<String> resultGuids = new ArrayList <String> ();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTableName));
            selectQuery.addSelectColumn(Column.getColumn(detailsTableName, "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(detailsTableName, "OBJECT_GUID"));
     
            Criteria criteria = new Criteria(Column.getColumn(detailsTableName, "OBJECT_GUID"), availableGUIDs.toArray(), 8);
            criteria = criteria.and(ouCriteria);
            selectQuery.setCriteria(criteria);

            DataObject dataObject  = CommonUtil.getPersistence().get(selectQuery);
            Iterator <Row> iterator = dataObject.getRows(detailsTableName);

            while (iterator.hasNext()) {
                Row row = iterator.next();
                resultGuids.add((String)row.get("OBJECT_GUID"));
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
        return resultGuids;
    }

    /**
     * True only when the generation id exists and belongs to this login; any error counts as not
     * authorised.
     */
    public static boolean isAuthorizedGenerationId(Long generationId, Long loginId) {
        
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0);
            criteria = criteria.and((new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID"), loginId, 0)));

            DataObject dataObj = CommonUtil.getPersistence().get("ADSMObjectGenerationDetails", criteria);

            Row row = dataObj.getRow("ADSMObjectGenerationDetails", criteria);
            if (row == null) {
                return false;
            } 
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void fillSecurityMitigationHash() {
 
        try {
            String ADSMSecurityRiskMitigationDetails = "ADSMSecurityRiskMitigationDetails";
            String ADSMSecurityRiskRemediationDetails = "ADSMSecurityRiskRemediationDetails";

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ADSMSecurityRiskMitigationDetails));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            selectQuery.addJoin(new Join(ADSMSecurityRiskMitigationDetails, ADSMSecurityRiskRemediationDetails,
                new String[] {"UNIQUE_ID"}, new String[] {"REMEDIATION_ID"},1));
            // Sorting by PRIORITY_ID ascending fixes the order in which steps are later added to
            // each per-type list, so the lists come out in priority order.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(ADSMSecurityRiskRemediationDetails, "PRIORITY_ID"), true));

            DataObject dataObject  = CommonUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty())
            {
                Iterator itr = dataObject.getRows(ADSMSecurityRiskMitigationDetails);
                Properties securityMitigationProps = null;
                while (itr.hasNext()) {
                    Row row = (Row)itr.next();
                    Long uniqueId = (Long)row.get("UNIQUE_ID");
                    Integer reportId = (Integer)row.get("REPORT_ID");
                    securityMitigationProps = new Properties();
                    securityMitigationProps.put("RECOMMENDATION_DETAILS", row.get("RECOMMENDATION_DETAILS"));
                    securityMitigationProps.put("COMPROMISE_DETAILS", row.get("COMPROMISE_DETAILS"));
                    // Picks this mitigation's remediation rows out of the joined result already in
                    // memory; no further database call is made.
                    Iterator remediationStepItr = dataObject.getRows(ADSMSecurityRiskRemediationDetails, new Criteria(Column.getColumn(ADSMSecurityRiskRemediationDetails, "REMEDIATION_ID"), uniqueId, 0));
                    securityMitigationProps.put("REMEDIATION_STEPS", fillSecurityRemediationSteps(remediationStepItr));
                    // Keyed by REPORT_ID: if two mitigation rows share a report id, the later row
                    // replaces the earlier one.
                    securityMitigationHash.put(reportId, securityMitigationProps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static HashMap<String, ArrayList<String>> fillSecurityRemediationSteps(Iterator remediationStepItr) {
        HashMap<String, ArrayList<String>> remediationMap = new HashMap<String, ArrayList<String>>();
        String key = null;
        Integer type = null;
        String remediationStep = null;
        ArrayList<String> list = null;
        while(remediationStepItr.hasNext()) {
            Row row = (Row)remediationStepItr.next();
            type = (Integer)row.get("TYPE");
            key = getType(type);
            remediationStep = (String)row.get("STEP");
            list = new ArrayList<String>();
            // Reuses the existing list for this type so steps of the same type build up in one
            // list; the fresh list made just above is thrown away in that case.
            if(remediationMap.containsKey(key)) {
                list = remediationMap.get(key);                
            } 
            list.add(remediationStep);
            remediationMap.put(key, list);
        }
        return remediationMap;
    }
    /**
     * Maps a remediation TYPE to its group key: 1 and 2 have their own keys, and any other value,
     * including 0 or an unknown code, falls into "USECASE_IMG". A null type throws
     * NullPointerException when the switch unboxes it.
     */
    private static String getType(Integer type) {

        switch (type) {
            case 1:
                return "POWERSHELL_CMDS";
            case 2:
                return "ADMP_SUGGESTIONS";
            default:
                return "USECASE_IMG";
        }
    }
    /**
     * Returns the cached mitigation properties for the report, or null when there are none.
     */
    public static Properties getSecurityMitigationDetails(Integer reportId) {
        Properties securityMitigationProps = null;
        try {
            // The cache is built lazily on first use and then reused for the life of the process,
            // so later edits to the mitigation tables are not seen. The hash is assigned before it
            // is filled, so a second thread arriving mid-fill can see a partial map, and a failed
            // fill leaves it empty for good.
            if(securityMitigationHash == null) {
                securityMitigationHash = new Hashtable<Integer, Properties>();
                fillSecurityMitigationHash();
            }
            if(securityMitigationHash.containsKey(reportId)) {
                securityMitigationProps =  (Properties)securityMitigationHash.get(reportId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return securityMitigationProps;
    }
}
