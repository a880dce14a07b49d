package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.AdvReportsListener;
import com.adventnet.sym.adsm.common.server.reports.ReportConstants;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInterface;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for report listeners: most report, export and management hooks are no-ops or return empty
 * lists or null, so subclasses override only what they need.
 */
public abstract class AbstractListener implements NativeListener,ReportTask, RiskReportInterface
{

    protected static Logger reportLogger = Logger.getLogger("ReportLogger");
    protected static Logger adSyncLogger = Logger.getLogger("ADSyncLogger");

    protected Integer reportId = null;
    protected Long generationId = null;

    protected Long loginId = 1L;
    protected boolean continueSyncAction = true; 

    protected StatusUpdater statusController = null;
    protected ADSyncStatusObject syncStatusObject = null;
    public String onClickText = null;

    protected String baseTableName = null;
    protected String resultTableName = null;
    protected Boolean useTempTable = Boolean.FALSE;
    protected Boolean hasNonSyncSupportedAttribute = Boolean.FALSE;
    protected Boolean containsUniqueIdOnly = Boolean.FALSE;
    protected Boolean isBulkModification = Boolean.FALSE;
    public String domainName = null;


    protected Boolean isScheduler = false;
    protected String tableKey = "OBJECT_GUID";



    protected Long mgmtGenerationId = null;
    protected String mgmtResultTableName = null;


    protected Boolean isDomainStatusUpdate = Boolean.FALSE;

    protected int exportCount = 0;
    protected String exportFileName = "";
    protected String exportFileLocation = "-";

    Long exportAuditId = 0l;
    protected Hashtable errorList = null;
    protected boolean returnData = false;
    protected Hashtable delegatedDomainOUMap = null;
    protected ReportFilterConfig reportFilterConfig;
    protected String moduleName = "";

    public SelectQuery getIntersectSubquery(ReportReqParams reqParams, String tableName, Long regId, String distinctCol)
    {
        JSONArray rvcFiltersArray = reqParams.getRvcFilters();
        String inputId;
        SelectQuery outerSubQuery = null;
        try 
        {
            String columnName = "INPUT_ID";
            // rvcFiltersArray.length() is read before the null check below, so a null array throws
            // here and the method returns null.
            String[] inputFiltervalues = new String[rvcFiltersArray.length()];   
            if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) 
            {
                for (int index = 0; index < rvcFiltersArray.length(); index++)
                {
                    JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
                    Iterator iterator = rvcFilterObject.keys();
                    while (iterator.hasNext())
                    {
                        // If a filter object has several keys, the last key the iterator returns
                        // wins for that index.
                        inputId = (String)iterator.next();
                        inputFiltervalues[index] = inputId;
                    }
                }
            }

            Table table = Table.getTable(tableName, tableName+"0");
            SelectQuery sq = new SelectQueryImpl(table);
            sq.addSelectColumn(Column.getColumn(tableName+"0",distinctCol));
            sq.addSelectColumn(Column.getColumn(tableName+"0","INPUT_ID"));
            sq.addSelectColumn(Column.getColumn(tableName+"0","REPORT_GENERATION_ID"));

            ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
            groupByColumnsList.add(Column.getColumn(tableName+"0",distinctCol));
            GroupByClause groupByClause = new GroupByClause(groupByColumnsList);

            // The third Criteria argument 0 is used for every comparison in this method, so each
            // derived table keeps only rows of this generation id with one input id.
            Criteria resultTableCriteria = new Criteria(Column.getColumn(tableName+"0","REPORT_GENERATION_ID"),regId,0);
            // Only the first input filter is used here; rvcFiltersArray must hold at least one
            // entry, or reading index 0 throws and the method returns null.
            Criteria crit = new Criteria(Column.getColumn(tableName+"0", columnName), inputFiltervalues[0], 0);
            crit = crit.and(resultTableCriteria);
             sq.setCriteria(crit);

            DerivedTable baseDerivedTable = new DerivedTable(tableName+"0", sq);

            // Each further input filter is joined to the previous result on the distinct column
            for (int i = 1; i < inputFiltervalues.length; i++)
            {
                table = Table.getTable(tableName,tableName+i);
                SelectQuery selectQuery = new SelectQueryImpl(table);
                selectQuery.addSelectColumn(Column.getColumn(tableName+i,distinctCol));
                selectQuery.addSelectColumn(Column.getColumn(tableName+i,"INPUT_ID"));
                selectQuery.addSelectColumn(Column.getColumn(tableName+i,"REPORT_GENERATION_ID"));

                groupByColumnsList = new ArrayList<Column>();
                groupByColumnsList.add(Column.getColumn(tableName+i,distinctCol));
                groupByClause = new GroupByClause(groupByColumnsList);


                resultTableCriteria = new Criteria(Column.getColumn(tableName+i,"REPORT_GENERATION_ID"),regId,0);

                Criteria criteria = new Criteria(Column.getColumn(tableName+i,columnName), inputFiltervalues[i], 0);
                criteria = criteria.and(resultTableCriteria);

                selectQuery.setCriteria(criteria);
                DerivedTable derivedTable = new DerivedTable(tableName+i,selectQuery);

                // Each round wraps the running derived table in a new outer query joined to the
                // next filter's table on distinctCol, so only values present for every input id
                // survive. With three filters the result is ((t0 join t1) join t2).
                outerSubQuery = new SelectQueryImpl(baseDerivedTable);
                outerSubQuery.addSelectColumn(Column.getColumn(baseDerivedTable.getTableAlias(),distinctCol));
                outerSubQuery.addSelectColumn(Column.getColumn(baseDerivedTable.getTableAlias(),"INPUT_ID"));
                outerSubQuery.addSelectColumn(Column.getColumn(baseDerivedTable.getTableAlias(),"REPORT_GENERATION_ID"));
                outerSubQuery.addJoin(new Join(baseDerivedTable, derivedTable, new String[]{distinctCol}, new String[]{distinctCol}, 2));
                // The alias includes the loop index, so nested derived tables never share a name.
                baseDerivedTable = new DerivedTable(tableName+ "joined"+i,outerSubQuery);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // With a single input filter the loop never runs and this returns null, not the query on
        // the first filter. On any exception it also returns null.
        return outerSubQuery;
    }

    public void createExportTempTable() {
    }

    public void dropExportTempTable() {
    }

    public ArrayList getExportAttributesList() {
        return new ArrayList();
    }

    public ArrayList getExportData(ArrayList dataList, ArrayList attributeList, ArrayList subReportList) {
        return new ArrayList();
    }

    public ArrayList getGroupRowsExportData(Hashtable inputValues, ArrayList attributeList, Boolean formatData, ArrayList<Properties> subReportDetails) {
        return new ArrayList();
    }

    public SelectQuery getSelectQuery(ArrayList attrList, String attributesString, String aseType) {
        // Placeholder query on a table with an empty name; subclasses are expected to override
        // this.
        SelectQuery sq = new SelectQueryImpl(new Table(new String()));
        return sq;
    }

    public ArrayList getSubreportDetails() {
        return (new ArrayList());
    }

    public ArrayList getSubReportAttributes(String subReportId) {
        return new ArrayList();
    }

    public ArrayList getSubReportAttributes(String subReportId, Boolean isGriddingOrExport) {
        return new ArrayList();
    }

    public void addPermissions() {
    }

    public void start(AdvReportsListener listener, ArrayList domainList, DataObject dataObject, Long noOFDomains) {
    }

    public String getInputFilterDisplayName(String name) {
        return name;
    }

    public Hashtable getErrorList() {
        return this.errorList;
    }

    public void setErrorList(Hashtable errorList) {
        this.errorList = errorList;
    }

    public Integer getReportId() 
    {
        return this.reportId;
    }

    public void setMgmtGenerationId(Long mgmtGenerationId) {
        this.mgmtGenerationId = mgmtGenerationId;
    }

    public Long getMgmtGenerationId() {
        return this.mgmtGenerationId;
    }

    public void setMgmtResultTableName(String mgmtResultTableName) {
        this.mgmtResultTableName = mgmtResultTableName;
    }

    public String getMgmtResultTableName() {
        return this.mgmtResultTableName;
    }

    public void setExportRowCount(int count) {
        this.exportCount = count;
    }

    public int getExportRowCount() {
        return this.exportCount;
    }

    public void setExportFileName(String fileName) {
        this.exportFileName = fileName;
    }

    public String getExportFileName() {
        return this.exportFileName;
    }

    public void setExportFileLocation(String exportFileLocation) {
        this.exportFileLocation = exportFileLocation;
    }

    public String getExportFileLocation() {
        return this.exportFileLocation;
    }

    public void setExportAuditID(Long exportAuditId) {
        System.out.println("Setting export auditId..." + exportAuditId);
        this.exportAuditId = exportAuditId;
    }

    public void setBaseTableName(String tableName) {
        this.baseTableName = tableName;
    }

    public Long getExportAuditID() {
        return this.exportAuditId;
    }

    @Override
    public void setOnClickText(String onClickText) {
        this.onClickText = onClickText;
    }

    public void fillSelectedInputsForDashboard(HashMap a_map, String s) {
    }

    public void fillSelectedInputsForDashboard(HashMap a_map, HashMap hashMap) {
    }

    public void exportReport(Row row, String exportType, Map hashMap, HttpServletRequest request, HttpServletResponse response, AbstractListener listener) {
    }

    public JSONArray getRows(JSONObject reqParams, HttpServletRequest request) {
        return null;
    }

    public JSONArray getMgmtActionRows(JSONObject reqParams, HttpServletRequest request) {
        return null;
    }

    public void refreshObjects(JSONObject reqParams, HttpServletRequest request) {
    }

    public JSONObject performMgmtAction(JSONObject reqParams, HttpServletRequest request) {
        return null;
    }

    public JSONObject getDynamicUpdateDetails(JSONObject reqParams, HttpServletRequest request) {
        return null;
    }

    public void fillReportOptions(JSONObject obj) throws Exception {
    }

    public JSONObject importCSV(JSONObject reqParams, HttpServletRequest request) {
        return null;
    }

    public JSONObject getCSVResultRows(JSONObject reqParams, HttpServletRequest request) {
        return null;
    }

    /**
     * Filling domain details is left to ListenerUtil.fillDomainDetails.
     */
    public void fillReportInputs(Long regId, ArrayList addDomainsList) {
        ListenerUtil.fillDomainDetails(regId, addDomainsList);
    }

    public void exportReslut(HttpServletRequest request, HttpServletResponse response) {
    }

    public void setReturnData(boolean returnData) {
        this.returnData = returnData;
    }

    public boolean isReturnData() {
        return this.returnData;
    }

    public boolean isDuplicateResultRow(Properties rowProperties) {
        return false;
    }

    @Override
    public void setDelegatedDomainOUMap(Hashtable delegatedDomainOUMap) {
        this.delegatedDomainOUMap = delegatedDomainOUMap;
    }

    @Override
    public void setIsScheduler(Boolean isScheduler) {
        this.isScheduler = isScheduler;
    }

    public Boolean getIsScheduler() {
        return isScheduler;
    }




    @Override
    public void setReportFilterConfig(ReportFilterConfig reportFilterConfig)
    {
        this.reportFilterConfig = reportFilterConfig;
    }


    public void setDomainStatusUpdate(Boolean bool)
    {
        isDomainStatusUpdate = bool;
    }


    /**
     * Widens both lists in place so that linked attributes are synced together. member and
     * primaryGroupID always travel as a pair, memberOf is replaced by that pair, and
     * directReports, manager_dn or manager_email pull in manager.
     */
    private void addRangedAttributes(ArrayList viewAttrList,ArrayList attributesList){
       if(attributesList != null)
       {
           if(attributesList.contains("member") && !(attributesList.contains("primaryGroupID"))){
               attributesList.add("primaryGroupID");
           }
           if(attributesList.contains("primaryGroupID") && !(attributesList.contains("member"))){
               attributesList.add("member");
           }
           if(attributesList.contains("memberOf")) {
               if(!(attributesList.contains("primaryGroupID")))attributesList.add("primaryGroupID");
               if(!(attributesList.contains("member")))attributesList.add("member");
               // memberOf is removed after member and primaryGroupID are added, so it is never
               // requested from the sync itself.
               attributesList.remove("memberOf");
           }
           if((attributesList.contains("directReports") || attributesList.contains("manager_dn") || attributesList.contains("manager_email")) && !attributesList.contains("manager")){
              attributesList.add("manager");
           }
       }
       if(viewAttrList != null)
       {
           if(viewAttrList.contains("member") && !(viewAttrList.contains("primaryGroupID"))){
               viewAttrList.add("primaryGroupID");
           }
           if(viewAttrList.contains("primaryGroupID") && !(viewAttrList.contains("member"))){
               viewAttrList.add("member");
           }
           if(viewAttrList.contains("memberOf")) {
               if(!(viewAttrList.contains("primaryGroupID")))viewAttrList.add("primaryGroupID");
               if(!(viewAttrList.contains("member")))viewAttrList.add("member");
               viewAttrList.remove("memberOf");
           }
           if((viewAttrList.contains("directReports") || viewAttrList.contains("manager_dn") || viewAttrList.contains("manager_email")) && !viewAttrList.contains("manager")){
              viewAttrList.add("manager");
           }
       }
    }

    /**
     * Fetches the view attribute list for this report and login, then delegates to the overload
     * below.
     */
    public ArrayList initiateSync(ArrayList domains, ArrayList attributeList, Boolean isGriddingOrExport) {
        ArrayList<String>viewAttrList=getViewAttributeList(reportId,loginId);
            return initiateSync(domains, attributeList,viewAttrList, isGriddingOrExport);
        }
    
    /**
     * Returns the attribute list the caller should use next. When the sync path runs, this is the
     * GUID attribute list, not the list passed in. When no sync branch changes it, the input list
     * is returned as modified here, and on an exception the method still returns whatever value
     * attributeList holds at that point.
     */
    public ArrayList initiateSync(ArrayList domains, ArrayList attributeList, ArrayList<String>viewAttrList, Boolean isGriddingOrExport)
    {
        try
        {
            adSyncLogger.info("InitiateSync for reportId " + reportId + " with regId :: " + generationId );
            if(useTempTable && isSyncSupportedReport())
            {
                reportLogger.log(Level.FINE,"Initaite Sync for the generationId : "+generationId);
                ArrayList domainList = new ArrayList();
                ArrayList domainListProp = new ArrayList();
                // Duplicate domain names are skipped. A domain whose details cannot be loaded is
                // left out of domainListProp but stays in domainList.
                for(int index=0;index<domains.size();index++)
                {
                    String domName = (String)domains.get(index);
                    if(!domainList.contains(domName))
                    {
                        domainList.add(domName);
                        try
                        {
                            Properties domainProp = ADHandler.getDomainDetails(domName,CommonUtil.ADMIN_LOGIN_ID);
                            domainListProp.add(domainProp);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                
                // For gridding or export only the view attributes are synced.
                if(isGriddingOrExport)
                {
                    attributeList = null;
                }
                
                // For report ids above 1000 the attributes are synced through the view attribute list
                if(reportId > 1000){
                    
                   // The extra attributes are moved into viewAttrList and attributeList is
                   // cleared, so everything is synced as view attributes.
                   if(attributeList!=null)viewAttrList.addAll(attributeList);
                   attributeList=null;
                }
                // Ranged attributes: memberOf is replaced by member and primaryGroupID, which are always added together
                addRangedAttributes(viewAttrList,attributeList);
                
                if(reportId.equals(22))
                {
                    ArrayList attrList = new ArrayList();
                    attrList.add(ADSyncConstants.CONTACT_SYNC_ATTR);
                    attrList.add("manager");
                    // This sync runs and waits before the load-balanced sync below. It is passed
                    // attributeList, not attrList.
                    ADSyncUtil.runSyncAndWaitForCompletion(domainList,"CONTACT_REPORTS",attributeList,Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
                }
                if(reportId.equals(ReportConstants.BITLOCKER_ENABLED_COMPUTERS_REPORT_ID) || reportId.equals(ReportConstants.BITLOCKER_DISABLED_COMPUTERS_REPORT_ID)) {
                    if(!viewAttrList.contains("msFVE-RecoveryGuid")) {
                        viewAttrList.add("msFVE-RecoveryGuid");
                    }
                    if(!viewAttrList.contains("msFVE-RecoveryPassword")){
                        viewAttrList.add("msFVE-RecoveryPassword");
                    }
                }
                adSyncLogger.info("InitiateSync for reportId " + reportId + " with regId ::: " + generationId );
                // The sync is only started when at least one domain's details were loaded.
                // Otherwise syncStatusObject keeps its earlier value.
                if(domainListProp!=null&&!domainListProp.isEmpty()){
                    syncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(viewAttrList,attributeList,domainListProp,getSyncReportType(),loginId,Boolean.FALSE,new Hashtable(), 2, generationId,Boolean.FALSE);
                }
                continueSyncAction = Boolean.TRUE;
                // After the sync, callers join the result table with the base table on the GUID
                // attributes, not on the requested attributes.
                attributeList = getGuidAttributeList(); // use primary key to join result table with base table
                // resultTableName must be set before this call; a null name throws here.
                if (resultTableName.equals("ADSMUserSyncReportResult")) {
                    containsUniqueIdOnly = Boolean.TRUE;
                }
                
                if(statusController != null && syncStatusObject != null)
                {
                    statusController.setSyncStatusObject(syncStatusObject);
                }
                
                // In bulk modification the join key stays at its current value, which is
                // OBJECT_GUID unless it was changed earlier.
                if(!isBulkModification){
                    tableKey = "UNIQUE_ID"; // use primary key to join result table with base table
                }
            }
            else if (useTempTable)
            {
                reportLogger.log(Level.FINE, "Sync not supported for the generationId  : " + generationId);
                continueSyncAction = Boolean.TRUE;  // Sync not supported for this report
                if(resultTableName.equals("ADSMUserSyncReportResult")) {
                    containsUniqueIdOnly = Boolean.TRUE;
                }
                if(!isBulkModification){
                    tableKey = "UNIQUE_ID";
                }
                // The return value is discarded; only the call's side effects, if any, matter
                // here.
                getSyncReportType();
                hasNonSyncSupportedAttribute = Boolean.TRUE;
            } else {
                reportLogger.log(Level.FINE, "Sync not supported for the generationId  : " + generationId);
                hasNonSyncSupportedAttribute = Boolean.TRUE;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return attributeList;
    }    
      
    /**
     * Collects the distinct domains of the given containers. Containers with no mapped domain are
     * skipped, and a failure on one entry does not stop the loop.
     */
    protected ArrayList runSchedulerSync(ReportFilterConfig reportFilterConfig, Hashtable dnDomainNameMap, ArrayList containerList) throws Exception {
        ArrayList domains = new ArrayList();
        for (int i = 0; i < containerList.size(); i++) {
            try {
                String dn = (String) containerList.get(i);
                String domainName = (String) dnDomainNameMap.get(dn);
                if (domainName != null && !domains.contains(domainName)) {
                    domains.add(domainName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // useTempTable must be decided before getAttributeList and initiateSync, since both depend
        // on it.
        useTempTable = ReportHandler.useTableName(resultTableName);
        
        ArrayList attributeList = getAttributeList(reportFilterConfig,useTempTable);
        checkAttributeList(attributeList);
        System.out.println("runSchedulerSync ::: "+attributeList.toString());
        // The same list is passed as both attribute and view list, so changes made for one also
        // show in the other. isSyncSupportedReport is passed as isGriddingOrExport; when it is
        // true, the requested attributes are synced only as view attributes.
        attributeList = initiateSync(domains, attributeList,attributeList,isSyncSupportedReport());
        return attributeList;
    }
    
    protected void initAutomationSync(ArrayList attributeList, Hashtable dnDomainNameMap) throws Exception {
        
        useTempTable = ReportHandler.useTableName(resultTableName);
    }
    
    protected ArrayList<String> getSyncReportType() {
        ArrayList reportTypes = ReportsUtil.getReportTypes(baseTableName);
        return reportTypes;
    }
    
    /**
     * Defaults to true, so the sync path in initiateSync is taken whenever useTempTable is set,
     * unless a subclass overrides this.
     */
    protected boolean isSyncSupportedReport() {
        return Boolean.TRUE;
    }
    
    public void updateInputObjectCount(ArrayList inputList,ArrayList<Properties> subReportsList){}
    
    @Override
    public void setAdmpInput(ArrayList<AdmpInput> admpInputList){}

    public String getFilterString(String domains, String errorFilterSelected,String refreshInterval) {
        return "";
    }

    public void setReportModuleName(String module)
    {
        moduleName = module;
    }
}
