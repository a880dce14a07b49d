/*
 * Base for report listeners: it collects directory objects into report tables, streams progress to
 * a waiting browser page, and runs bulk management actions on earlier results. A run starts in
 * start, executeTask or generateReportForAPI, which register with the queue and result-data
 * processors, may start a sync through initiateSync, and start a ReportThread. Each object then
 * passes through addRow(Properties), which checks the license, builds delimited row strings and
 * feeds the queue, the result processor and the page. completedAction waits for sync, posts the
 * data, records the generation and starts temp-table cleanup. Threads share isCompleted,
 * continueAction, out and updatedCount.
 */
package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DBQueue;
import com.adventnet.sym.adsm.common.server.automation.AutoRequestInterface;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.ResultProcessor;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInterface;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import java.util.List;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.reports.AdvReportsListener;
import java.util.Arrays;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import org.apache.struts.validator.DynaValidatorForm;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import java.util.Collections;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import com.adventnet.ds.query.Column;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.Iterator;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import java.util.Set;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import java.util.LinkedHashMap;
import java.util.Map;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import java.util.HashSet;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.server.reports.RowUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import java.sql.Connection;
import com.adventnet.ds.query.DataSet;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.reports.ReportConstants;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;

/**
 * This is listener class used to build the query and retrieve data based on user / report configuration
 */

public abstract class AbstractListener implements com.adventnet.sym.adsm.common.server.model.NativeListener,ReportTask,RiskReportInterface{

    /**
     * Static, so every listener instance shares one bundle. Each init overload that takes a locale
     * or request, and setRb, replaces it, so the latest caller's locale applies to all reports.
     * The Row-only init loads the default bundle only while this is still null.
     */
    public static AdventNetResourceBundle rb = null;
    private Locale locale = null;
    /**
     * Class-wide loggers: report progress goes to reportLogger, sync start messages to
     * adSyncLogger, and orchestration start messages to sIMFLogger.
     */
    protected static Logger reportLogger = Logger.getLogger("ReportLogger");
    protected static Logger adSyncLogger = Logger.getLogger("ADSyncLogger");
    protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    String className = AbstractListener.class.getName();
    Logger outLog = Logger.getLogger(className);
    /**
     * Set from the REPORT_ID column by each init overload, or directly by generateReportForAPI.
     * Most lookups of tables, attributes and view columns are keyed by it, and addRow stops the
     * whole action when it is still null.
     */
    protected Integer reportId = null;
    /**
     * Identifies one run of the report. It is set by setGenerationId,
     * getGenerationId(HttpServletRequest), start, executeTask or generateReportForAPI's caller,
     * and is written into result strings and completion records.
     */
    protected Long generationId = null;
    /**
     * Defaults to 1 until a session, a filter config or a caller replaces it. It selects view
     * columns, delegation data and export passwords.
     */
    protected Long loginId = 1L;
    protected Long actionId = null;
    /**
     * Writer to the waiting browser page, null whenever no page is attached. updateUI and
     * ModifyAction buffer script snippets while it is null, and the buffered snippets are written
     * once controlUI attaches a writer again.
     */
    protected PrintWriter out = null;
    private static PrintWriter printWriter;
    /**
     * True while no run is active. start and both mgmtAction methods refuse a new run unless it is
     * true and then set it false; completedAction sets it back. stop, controlUI and executeTask
     * poll it.
     */
    protected boolean isCompleted = true;
    /**
     * Cleared by stop and by the license check in addRow. controlUI and the management loops end
     * when it is false, and isCompleted() returns its negation.
     */
    protected boolean continueAction = true;
    /**
     * Keeps syncCompleted waiting. stop clears it; initiateSync sets it again on the temp-table
     * paths.
     */
    protected boolean continueSyncAction = true;
    /**
     * controlUI sleeps 700 ms on its first pass and then switches this field to 200, so only the
     * first wait of the instance's life is the longer one.
     */
    protected long sleepMillis = 700;
    /**
     * Script snippets held back while out is null. updateOutList writes at most the first 24 of
     * them and then clears the whole list.
     */
    protected ArrayList updateList = null;
    protected StatusUpdater statusController = null;
    public ADSyncStatusObject multiSyncObject = null;
    /**
     * Taken once in the constructor. completedAction deregisters the generation from it for
     * non-data reports, and the management threads register each row's table properties through
     * it.
     */
    protected DBQueue queue = null;
    /**
     * Handle from QueueHandler.registerForUpdate, needed before any table rows are queued. It is
     * released by deRegister or endTableUpdateQueue.
     */
    protected Long queueRegID = null;
    protected Long multiSyncRegId = null;
    private static boolean isPasswordPresent = false;
    protected String indexPattern = null;
    protected ADSyncStatusObject syncStatusObject = null;

    /**
     * Handle from the result-data processor. The per-run result table is named "RDH_" plus this
     * value, which updateUIfromDB, deriveData, completedAction and executeTask rely on.
     */
    protected Long resultRegID = null;
    /**
     * Filled by getObjIdList from the base table name. addRow and the row builders read it, so
     * getObjIdList has to run before the first row arrives.
     */
    protected ObjectClass objClass = null;
    public String onClickText = null;
    protected String baseTableName = null;
    public String getTableKey() {
        return tableKey;
    }

    public void setTableKey(String tableKey) {
        this.tableKey = tableKey;
    }
    public String getBaseTableName() {
        return baseTableName;
    }
    protected String objectId = null;



    /**
     * Column that links result rows to object rows. initiateSync switches it to UNIQUE_ID on the
     * temp-table paths unless this is a bulk modification, and the getRows overloads pass it on.
     */
    protected String tableKey = "OBJECT_GUID";





    protected String resultTableName = null; //Table name created for result generation

    /**
     * Set from ReportHandler.useTableName(resultTableName). When true, addRow sends only an id
     * string to the result processor and builds table rows only when hasNonSyncSupportedAttribute
     * is set.
     */
    protected Boolean useTempTable = Boolean.FALSE;
    /**
     * Set by initiateSync whenever no sync is started. In temp-table mode it makes addRow also
     * build and queue the object's table rows.
     */
    protected Boolean hasNonSyncSupportedAttribute = Boolean.FALSE;
    /**
     * Set only when the result table is ADSMUserSyncReportResult; addRow then sends just the
     * unique id to the result processor.
     */
    protected Boolean containsUniqueIdOnly = Boolean.FALSE;
    protected Boolean isBulkModification = Boolean.FALSE;
    protected boolean isExcludeChildOU=false;
    public String domainName = null;
    protected String dcName = null;
    protected boolean isDashboardRefresh = false;

    /**
     * Created only by setIsDashboardRefresh(true). The setNativeError overloads write to it only
     * in that mode, so it stays null otherwise.
     */
    protected HashMap<String,HashMap<String, String>> domainVsErrorData=null;
    /**
     * Keys whose rows updateUIfromDB reloads. In temp-table mode addRow adds unique ids while
     * updatedCount is below 100; otherwise it adds each new guid.
     */
    public ArrayList guidList = null;
    /**
     * Ids whose rows updateUIfromDB has already sent, so each row reaches the page once.
     */
    public ArrayList uiGuidList = null;
    private static OutputStream outputStream;

    protected String desc = "";
    /**
     * Resource keys for the count line; getCountDisplayMessage returns the first.
     */
    protected String noOfObjectsMessage = "admp.reports.common.stat_msg.no_of_objects";
    protected String noOfObjectsWithoutFilterMessage = "admp.reports.common.stat_msg.no_of_objects_without_applying_report_filter";
    protected boolean updateDetails = true;
    /**
     * Licensed object count read once in the constructor. It is either the text "unlimited" or a
     * number parsed by addRow; when null, addRow stops the report at its first object.
     */
    protected String noOfObjects = null;
    /**
     * Extra values passed with every result key to ResultDataUtil.getDBString. The constructor
     * assigns a fresh table again.
     */
    protected Hashtable addlResultIps = new Hashtable();
    protected int dcIndex = -1;
    protected ResultProcessor resultObject = null;
    protected boolean updateResult = true;
    protected Boolean isBitlocker = false;
    protected Hashtable ouSelectedDomains = new Hashtable();
    protected Boolean isScheduler = false;

    protected Boolean useTempPK = false;
    protected  ArrayList toBeExecutedAttributeList = null;

    protected String title = "";

    public void setIsDataReport(boolean isDataReport) {
        this.isDataReport = isDataReport;
    }

    public boolean isDataReport() {
        return isDataReport;
    }

    public void getDescription() {
        desc = rb.getString("client.reports.AbstractListener.report_generated_for_the_domains") + " ";
    }

    public void getDescription(Object[] args) {
        desc = MessageFormat.format(rb.getString("admp.reports.common.text.report_generated_for_the_domains"), args);
    }

    public StatusUpdater getStatusController() {
        return statusController;
    }

    public void setStatusController(StatusUpdater statusController) {
        this.statusController = statusController;
    }

    public boolean isMultiDC() {
        return multiDC;
    }

    public void setMultiDC(boolean multiDC) {
        this.multiDC = multiDC;
    }

    public Long getMultiSyncRegId() {
        return multiSyncRegId;
    }

    public HashMap getPolicyStatusMap() {
        return guidVsPolicyStatusMap;
    }

    public void setPolicyStatusMap(HashMap<String, HashMap> policyStatusMap) {
        this.guidVsPolicyStatusMap = policyStatusMap;
    }

    protected Long categoryId = new Long(1003L);

    protected String tempTableKey="OBJECT_GUID";
    protected String tempTableName=null;


    protected String attrKey = "objectGUID";

    /**
     * Attribute ids handed to the management actions. The code reads a row's DN value under index
     * 0, uses index 1 as the id of the added SID_STRING column, and reads the domain name under
     * index 2.
     */
    protected int mgmtIds[]={1004, 1144, 1143, 1023, 1006, 1145, 1149};
    protected Long mgmtGenerationId=null;
    protected String mgmtResultTableName = null;
    protected Boolean isDomainStatusUpdate = false;
    /**
     * Starts at -1, so the first updateUI raises it to 0. It decides how often UI scripts are
     * written and, in addRow and updateUIfromDB, whether full rows or counts are sent.
     * completedAction and initializeActionVariables reset it to 0.
     */
    protected int updatedCount = -1;
    /**
     * The next updatedCount at which temp-table mode reloads UI rows from the database.
     * updateUIfromDB raises it by 100 when a reload returns fewer than 24 rows after at least 25
     * updates.
     */
    protected int uiUpdateCount=100;
    /**
     * Objects accepted by addRow in this run. It is compared with the licensed count and passed to
     * the status controller with each count update.
     */
    protected int totalCount=0;
    protected int exportCount = 0;
    /**
     * Becomes true once a database reload returns 24 or more rows. After that, addRow sends counts
     * only.
     */
    protected Boolean isUIRowpdated = Boolean.FALSE;
    protected  String exportFileName ="";
    protected String exportFileLocation = "-";
    Long exportAuditId = 0L;

    protected String errorMessageKeys = null;
    protected String errorMessage = null;
    protected Hashtable errorList = null;
    protected boolean isSyncEnabled = false;
    protected String cks[] = null;
    protected boolean processMultiDCAttribs = false;
    /**
     * When true, row building and column registration drop multi-DC attributes through MultiDCUtil
     * and skip the sync-table check.
     */
    protected boolean multiDC=false;
    protected ArrayList multiDCAttribProps;
    protected ArrayList viewAttributeList;
    protected boolean resultUseTempFlag = true;
    /**
     * Set when addRow reaches the license limit outside multi-DC mode, right after posting the
     * data once. postNativeData then does nothing, so completedAction does not post a second time.
     */
    protected boolean licenseExceed = false;
    /**
     * Set by the getAttributeList overloads when a photo or logo column is in the report. start
     * then creates a thumbnail folder for each domain.
     */
    protected boolean isPhotoAttribPresent=false;
    protected boolean returnData = false;
    protected Hashtable delegatedDomainOUMap=null;

    //Policy status per object GUID
    protected HashMap<String, HashMap> guidVsPolicyStatusMap = new HashMap<String, HashMap>();
    /**
     * Cache of table definitions by name for createRows, so later rows skip the metadata lookup.
     * It lives as long as the listener.
     */
    Hashtable<String, TableDefinition> tableDefHash = new Hashtable<String, TableDefinition>();
    protected ReportFilterConfig reportFilterConfig;
    /**
     * Tables that have at least one column, set by getTableColumns. addRow uses this list instead
     * of asking ReportAttributeHandler, and resetScheduleAttrMap clears it.
     */
    protected ArrayList tableNames;
    protected boolean isDataReport =false;
    protected String moduleName = "";
    public ADMPAuthObject authObject = null;
    /**
     * Set by initDelegationDetails only when neither an OU map for the action nor a group OU map
     * restricts the login.
     */
    protected boolean isAllOUDelegated = false;
    protected HashMap ouAndExcludeMapForAction = null;
    protected boolean isAppendGroup = true;
    protected boolean isOUDelegation = true;
    protected Hashtable includeExcludeGroupOUMap = new Hashtable();
    ArrayList includeGroupOUList = new ArrayList();
    ArrayList excludeGroupOUList = new ArrayList();

    public AbstractListener() {

        // Each listener starts with empty per-run lists. The licensed count is read here only, so
        // a later license change reaches new listeners only.
        updateList = new ArrayList();
        guidList = new ArrayList();
        uiGuidList = new ArrayList();
        errorList = new Hashtable();
        noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports","NumberOfObjects");
        queue = DBQueue.getInstance();
        addlResultIps = new Hashtable();
    }


    public void setLoginId(Long loginId){
        this.loginId = loginId;
    }
    @Override
    public ArrayList getTrusteesList(){
        return null;
    }
      /*to get ou-exclude map*/

    public void initDelegationDetails(ADMPAuthObject authObject) {

        // Needs reportId, domainName and loginId set first. The action id comes from the report,
        // and the OU and exclude map for that action is resolved for the given auth object.
        actionId = ReportsUtil.getActionId(reportId);
        ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId,authObject);
        isAppendGroup = HelpdeskUtil.appendGroups(loginId);

        isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        // With OU-based delegation on and a real action id, the group OU map is built for that
        // action. Otherwise it is built for the login and domain only. Either list below is null
        // when the map lacks its key.
        if ((isOUDelegation&& actionId != null && actionId != 0)) {
                              includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, actionId,isOUDelegation,authObject);
            excludeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            includeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
        }
        else {
                     includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName);
            excludeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            includeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
        }
        // A null or empty action map together with an empty group map counts as no restriction.
        if (((ouAndExcludeMapForAction == null || ouAndExcludeMapForAction.isEmpty())) && includeExcludeGroupOUMap.isEmpty() ) {
            isAllOUDelegated = true;
        }
    }

    public void checkBoxes(HttpServletRequest request, ReportBean bean) {
        // A browser leaves unticked checkboxes out of the request. So each name in cks without a
        // filter(name) parameter is stored as "false" in the bean's filter map, overwriting an
        // earlier value. With cks null, the loop does nothing.
        HashMap props = (HashMap) bean.get("filter");
        for (int i = 0; cks != null && i < cks.length; i++) {
            if (request.getParameter("filter(" + cks[i] + ")") == null) {
                props.put(cks[i], "false");
            }
        }
    }

    public boolean isResultViewOutputFilterAvailable()
    {
        return false;
    }

    public boolean isPermissionColumnIncluded(){
        return false;
    }
    public boolean isViewAceColumnIncluded(){
        return false;
    }

    public ArrayList getReportInputParam(ArrayList<Hashtable<String, ArrayList<Hashtable<String,Object>>>> cvcInputList) {
        // Scans every entry and keeps the trusteesList of the last entry that has one. When none
        // has one, an empty list is returned.
        ArrayList<Hashtable<String,Object>> list = new ArrayList<Hashtable<String,Object>>();
        for(Hashtable<String, ArrayList<Hashtable<String,Object>>> hash : cvcInputList ){
            
            if(hash.containsKey("trusteesList")){
             list =  hash.get("trusteesList");
            }
        }
        return list;
    }

    public JSONArray getReportInputParam(JSONArray cvcInputList) {
        // Same rule for JSON input: the last element with a trusteesList wins. A JSON error ends
        // the scan and returns whatever was found before it.
        JSONArray list = new JSONArray();
        try{
        for(int i = 0; i < cvcInputList.length(); i++ ){
            JSONObject json = cvcInputList.getJSONObject(i);
            if(json.has("trusteesList")){
                list =  json.getJSONArray("trusteesList");
            }
        }
        }catch(JSONException ex ) {
            ex.printStackTrace(); 
        }
        return list;
    }

    public JSONArray outputCheckboxFiltersList() {
        return new JSONArray();
    }

    public String getOutputFilterLabelText() {
        return "";
    }

    public Long getCategoryId() {
        // Only the restore-deleted-groups report id switches to category 1016; the value is stored
        // in the field, so later calls return it too. Other reports keep the 1003 default.
        if ( reportId!=null && reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS) ){
            categoryId= new Long(1016L);
        }
        return categoryId;
    }
    public ADSyncStatusObject getMultiSyncObject() {
        return multiSyncObject;
    }

    protected void updateOutList()
    {
          // Called only while out is non-null. It flushes after each write and then clears the
          // whole list, so with 30 buffered snippets only the first 24 reach the page.
          if(updateList.size()>0 )
        {
            reportLogger.log(Level.INFO, "REPORT UPDATE COUNTS : " + updateList.size());
            for(int i=0;i<updateList.size() && i<24;i++)
            {
                out.write((String)updateList.get(i));
                out.flush();
            }
            updateList.clear();
        }
    }

    public void updateUI(Properties uiValues,String objectClass,String guid,String str){
        // Gives the row values to the status controller when one is set, then takes the script
        // path of updateUI(String), which also raises updatedCount.
        if(statusController !=null){
            statusController.updateStatus(uiValues,objectClass,guid);
        }
        updateUI(str);
    }


    public void updateUIfromDB(){
        // Loads view values through ReportResultUtil for the keys in guidList, using the base
        // table and this registration's "RDH_" table. It then builds one quoted script array per
        // row in viewAttributeList order.
        Hashtable<Long, Properties> listUIValues = ReportResultUtil.getUIReportResultRows(baseTableName,"RDH_"+resultRegID,viewAttributeList,guidList);
        Enumeration<Long> enumerator = listUIValues.keys();
        while(enumerator.hasMoreElements()){
            Long uvhId = enumerator.nextElement();
            Properties uiValue = listUIValues.get(uvhId);
            if(uiValue != null){
                StringBuffer b = new StringBuffer();
                b.append("[");
                for(int i=0;i<viewAttributeList.size();i++){
                    Integer attributeId=(Integer)viewAttributeList.get(i);
                    b.append("'");
                    String s = (String)uiValue.get(attributeId);
                    // Blank and null values are shown as "-". Other values are mapped through
                    // ListenerUtil and the resource bundle, HTML-escaped and JavaScript-encoded before
                    // they are put in quotes, so a quote in the text cannot break the script array.
                    if(s != null && !s.trim().equalsIgnoreCase("")){
                        s=ListenerUtil.getDynamicUpdateValues(attributeId,s);
                        b.append(ADMPEncoder.encodeForJavaScript(ClientUtil.htmlEscape(rb.getString(s))));
                    } else
                        b.append("-");
                    b.append("'");
                    if(i != (viewAttributeList.size()-1))
                        b.append(",");
                }
                b.append("]");
                // Rows already sent by an earlier reload are skipped, while guidList keeps their
                // keys.
                if(!uiGuidList.contains(uvhId)){
                    updateUI(uiValue,null,uvhId.toString(),b.toString());
                    uiGuidList.add(uvhId);
                }
            }
        }
        // A reload of 24 or more rows marks the UI as filled. A smaller reload after at least 25
        // updates moves the next reload 100 updates further; for example, uiUpdateCount 100
        // becomes 200.
        if(listUIValues.size()>=24){
            isUIRowpdated = Boolean.TRUE;
         }
        else if(updatedCount>=25){
            uiUpdateCount =uiUpdateCount+100;
        }

    }

    public void updateUICount(Properties uiValues,String objectClass,String guid){
        // Count-only path: passes totalCount to the status controller and raises updatedCount
        // without writing any script.
        if(statusController !=null){
            statusController.updateStatus(uiValues,objectClass,guid,totalCount);
        }
        updatedCount++;
    }

    protected void updateUI(String str){
        // The increment comes first, so the first call after construction sees 0 and the first
        // call after a reset sees 1.
        updatedCount++;
        // With a page attached, buffered snippets go out first to keep their order. Row scripts
        // are written only while updatedCount is at most 25. The count script goes out on every
        // call below 5000 and afterwards only on multiples of 100, for example 5100 but not 5101.
        // A call that writes no count script also skips the flush.
        if(out!=null){
            updateOutList();
            boolean flush = true;
        if(updatedCount <= 25 && str!=null){
            out.write("<script>if(this.load) updateUI("+str+")</script>");
        }
        if(updatedCount < 5000){
            out.write("<script>updateCount("+updatedCount+")</script>");
        }else if(updatedCount % 100 == 0){
            out.write("<script>updateCount("+updatedCount+")</script>");
        }else{
            flush = false;
        }
        if(flush){
            out.flush();
            }
        }
        else{
            // Without a page, only row scripts are buffered; count scripts are not kept.
            if(str != null){
                updateList.add("<script>updateUI("+str+")</script>");
            }
        }

    }


   /**
      * Performs the report's action.
      */
    protected abstract void doAction(String resultTableName1,Long loginId1,String categoryName,ArrayList delegatedAllDoamins,NativeListener out1)throws Exception;
    /**
     * Hook run on the fetch attribute list before each run. includeMandatoryAttributes and every
     * start path call it, and an implementation may change the list in place.
     */
    protected abstract void checkAttributeList(ArrayList attributeList);
    /**
     * Empty by default. start and executeTask call it just before the ReportThread is created, so
     * an override can still change the containers or exclusions it receives.
     */
    protected void checkContainerAndExcludeHash(ArrayList containerList, Hashtable excludeContainerHash){
    }

    public void includeMandatoryAttributes(ArrayList attributeList){
        checkAttributeList(attributeList);
    }

    public ArrayList getGUIDListFromCsv(ArrayList<Hashtable> attributeList,ArrayList<Hashtable> userDetailsList,boolean isADGuid,String csvADColumn,String csvO365Column,ScheduledRequest robo, Hashtable errorInfo){
        return null;
    }
    public ArrayList getGUIDListFromModifyUserCsv(ArrayList<Hashtable> attributeList,ArrayList<Hashtable> userDetailsList,ArrayList<String> validSelectedValues, Hashtable errorInfo){
        return null;
    }
    public void init(AutoRequestInterface robo, Long loginId,Integer subCategoryId, String domainName){
    }

    @Override
    public void init(com.adventnet.persistence.Row r){
        // Copies the report metadata from the report row. Unlike the other init overloads, it sets
        // no generation id.
        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        actionId = (Long)r.get("ACTION_ID");
        onClickText = (String)r.get("ONCLICK_TEXT");
        // Loads the default bundle only if no listener has set one yet, so a bundle set earlier
        // for another locale stays in use.
        if( rb == null)
        {
            rb = ResourceBundleMgr.getInstance().getBundle();
        }
        title = (String)r.get("REPORT_NAME");
        setESIndexPattern();
    }
    public void shutDownQueue(){
    }
    public void init(HttpServletRequest request, com.adventnet.persistence.Row r)
    {
        reportLogger.log(Level.INFO,"REPORT QUEUE INITIALIZATION... ");
                HttpSession session = request.getSession();
        Locale locale = request.getLocale();
        // Replaces the shared bundle with one for the request locale, which affects every listener
        // that reads rb.
        rb = ResourceBundleMgr.getInstance().getBundle(locale);

        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        actionId = (Long)r.get("ACTION_ID");
        onClickText = (String)r.get("ONCLICK_TEXT");
        title = (String)r.get("REPORT_NAME");
        // Reads the login from the session, then either parses the generationId parameter or looks
        // up the most recent generation.
        setGenerationId(request);
        setESIndexPattern();

    }

    public void setGenerationId(HttpServletRequest request) {
        // The session login is stored first, because the fallback lookup needs it.
        HttpSession session = request.getSession();
        loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String generationIdStr = request.getParameter("generationId");
        // A missing parameter or the text "null" means the latest generation of this report for
        // the login. A value that does not parse as a long leaves generationId null rather than
        // falling back.
        if (generationIdStr != null && !"null".equalsIgnoreCase(generationIdStr)) {
            reportLogger.log(Level.INFO, "Generation Id Str for report : " + reportId + " is " + generationIdStr);
            try {
                generationId = Long.parseLong(generationIdStr);
            } catch (Exception e) {
                e.printStackTrace();
                generationId = null;
                reportLogger.log(Level.INFO, "Generation Id set to null : " + generationIdStr);
            }
        } else {
            generationId = ReportHandler.getRecentlyGeneratedReports(reportId, loginId);
            reportLogger.log(Level.INFO, "Recently Generated Id : " + generationId);
        }
    }

    public void init(Locale locale, com.adventnet.persistence.Row r, Long loginId)    {
        reportLogger.log(Level.INFO,"REPORT QUEUE INITIALIZATION... ");
        // The loginId argument is used only for the generation lookup below; the loginId field
        // keeps its previous value.
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        actionId = (Long)r.get("ACTION_ID");
        onClickText = (String)r.get("ONCLICK_TEXT");
        title = (String)r.get("REPORT_NAME");
        generationId = ReportHandler.getRecentlyGeneratedReports(reportId,loginId);
        reportLogger.log(Level.INFO,"Recently Generated Id : "+generationId);
        setESIndexPattern();
    }
  
    /**
     * To get the generation Id for the report
     * @return Long generationId of the Report
     */
    @Override
    public Long getGenerationId() {
        return generationId;
    }

    /**
     * To set the generation Id for the report.
     * @param id generation Id of the report
     */
    @Override
    public void setGenerationId(Long id) {
        generationId = id;
    }

    public void setESIndexPattern(){
        // The default pattern is empty. Every init overload calls this last, so an override can
        // rely on the report fields already being set.
        indexPattern = "";
    }

    public void setDashboardInputParams(Long schedulerValueMapping, HttpServletRequest request,ReportBean bean){ }

    public void setWriter(PrintWriter o){
        out=o;
    }
    /**
     * Returns the error message, if any.
     * @return the error message
     */
    @Override
    public String getErrorMessage(){
        return errorMessage;
    }


    /**
     * Creates a new report generation entry for the session's login and returns its id.
     */
    public Long getGenerationId(HttpServletRequest request){
        HttpSession session = request.getSession();
		// Uses desc as it stands, so the description must be built first if the entry should name
		// the domains. Each call creates a new entry and overwrites generationId.
		loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		this.generationId = ReportHandler.addReportGenerationDetails(this.reportId, desc, loginId);

        reportLogger.log(Level.INFO,"Newly Generated Id : "+this.generationId);

        return this.generationId;
    }

    @Override
    public String getResultTableName(){
        return this.resultTableName;
    }

    /**
     * For advanced results the rows may be in a table for each generation. If none is recorded
     * for generationId, resultTableName is returned, so a null table name never reaches Column.
     */
    protected String getFilterTableName() {
        if(ReportHandler.useTableName(resultTableName)){
            String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
            if(tempTableName != null){
                return tempTableName;
            }
        }
        return resultTableName;
    }

    public String getTitle() {
        return this.title;
    }

    public void setSyncEnabled() {
        // The no-argument form always turns sync off.
        this.setSyncEnabled(false);
    }

    public void setSyncEnabled(boolean isSyncEnabled) {
        this.isSyncEnabled = isSyncEnabled;
    }

    public boolean isSyncEnabled() {
        return this.isSyncEnabled;
    }

    protected  boolean isOUAuthorised(Properties prop, Integer reportId) {
        // Accepts every object by default. When an override returns false, addRow drops the object
        // before counting it.
        return true;
    }

    /**
     * Stores the rows of every report table for the given object in tableRowMap, keyed by table name.
     */
     public void addRow(Properties prop,String guid,Hashtable tableRowMap,Hashtable relationalTableRowMap,Properties uiValues)
     {
    	 // Delegates with a null stringRowMap.
    	 addRow(prop, guid, tableRowMap, relationalTableRowMap, uiValues,null);
     }

     public void addRow(Properties prop,String guid,Hashtable tableRowMap,Hashtable relationalTableRowMap,Properties uiValues, Hashtable stringRowMap)
     {
    	 // relationalTableRowMap and stringRowMap are not passed on. Rows are keyed by guid
    	 // because uniqueId is null.
    	 addRow(prop,guid,tableRowMap,uiValues,(String)null);
     }

    public void addRow(Properties prop,String guid,Hashtable tableRowMap,Properties uiValues,String uniqueId)
    {
    	try
    	{
    		
    		// Builds one entry per report table in tableRowMap. The attribute list of each table
    		// depends on the mode: multi-DC drops multi-DC attributes, and a scheduled run with a
    		// filter config uses its scheduled attributes.
    		ArrayList multiValueTables=objClass.getMultiValueTables();
    		ArrayList tableNames = null;
    		
    		if(this.tableNames != null){
    			tableNames =this.tableNames;
    		}else{
    			tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);			
    		}
    		
    		// The base table is moved to the front so its row is built first. When this.tableNames
    		// is used, that list is reordered in place. An index of 0 or -1 leaves the order as it
    		// is.
    		int basetableindex=tableNames.indexOf(baseTableName);
    		if(basetableindex>0)
    		{
    			tableNames.remove(basetableindex);
    			tableNames.add(0,baseTableName);
    		}
    		for(int i=0;i<tableNames.size();i++)
    		{
    			String tableName = (String)tableNames.get(i);
    			ArrayList attributeList = new ArrayList();

    			if(multiDC){
    				if((isScheduler) && (reportFilterConfig != null)){
    					attributeList = MultiDCUtil.getNonMultiDCAttribs(ReportAttributeHandler.getInstance().getScheduleAttributes(tableName,reportId,reportFilterConfig));
    				}
    				else{
    					attributeList = MultiDCUtil.getNonMultiDCAttribs(ReportAttributeHandler.getInstance().getAttributes(tableName,reportId));
    				}
    			}else{

    				// Sync tables are skipped while sync is on. The multi-DC branch makes no such
    				// check.
    				if(isSyncEnabled && ADSyncUtil.isSyncTable(tableName)){
    					continue;
    				}

    				// ADSMGPODetails always uses the plain attribute list, even in scheduled runs.
    				if((isScheduler) && (reportFilterConfig != null) && !tableName.equalsIgnoreCase("ADSMGPODetails")) {
    					attributeList=ReportAttributeHandler.getInstance().getScheduleAttributes(tableName,reportId,reportFilterConfig,this );
    				}
    				else{
    					attributeList=ReportAttributeHandler.getInstance().getAttributes(tableName,reportId);
    				}

    			}

    			// Tables that the object class marks as multi-valued get one delimited string per
    			// value; the others get a single string.
    			if(multiValueTables.contains(tableName))
    			{
    				createMultiValueRows(tableName,attributeList,tableRowMap,prop,uiValues,guid,uniqueId);
    			}
    			else
    			{
    				createRows(tableName,attributeList,tableRowMap,prop,uiValues,guid,uniqueId);
    			}


    		}

    	}catch(Exception e)
    	{
    		// Any failure is printed and the remaining tables are skipped, so tableRowMap may hold
    		// only part of the object.
    		e.printStackTrace();
    	}

    }

    /**
     * Adds all the rows of the related multi valued table to a list and puts it in tableRowMap.
     */


    private void createMultiValueRows(String tableName, ArrayList attributeList,Hashtable tableRowMap,Properties prop,Properties uiValues,String guid, String uniqueId) throws Exception
    {
        ArrayList dbValues = new ArrayList();
    	try
    	{

    		// Only the first attribute of the table drives the rows. For each value of that
    		// attribute, every column of the table definition is appended, column by column, into
    		// one builder per value.
    		Properties p = (Properties)attributeList.get(0);
    		String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
    		ArrayList values=(ArrayList)prop.get(ldapName);
    		Integer attribId = (Integer) p.get("ATTRIB_ID");
    		Integer relational_type  = (Integer)p.get("RELATIONAL_TYPE");

    		Boolean isCMA = false;
    		if(objClass.getCustomAttribStartRange() != null) {
    			// An attribute counts as custom multi-valued when its id lies strictly between the
    			// class's custom start and end range and its relational type is 1. If the range
    			// were 5000 to 6000, id 5001 would qualify and 5000 would not. The flag is put
    			// into prop, which is passed to getDBCustomizedValues.
    			isCMA = attribId > objClass.getCustomAttribStartRange() && attribId < objClass.getEndRange() && relational_type == 1;
    		}
    		prop.put("isCMA", isCMA);

    		ArrayList multipleTableRowList=new ArrayList();
    		
    		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
    		List<ColumnDefinition> columns = tableDef.getColumnList();
    		StringBuffer buf = new StringBuffer();
    		for(ColumnDefinition colDef : columns){
    			String columnName = colDef.getColumnName();

    			dbValues = this.getDBCustomizedValues(columnName, ldapName, prop);

    			// With no values, the table's entry is an empty list under the object's key, so
    			// the object still has an entry for this table. The entry is rewritten for each
    			// column with the same result.
    			if(values==null || values.size()==0){
    				Hashtable hash = new Hashtable();
    				if(uniqueId != null) {
    					hash.put(uniqueId,new ArrayList());
    				} else {
    					hash.put(guid,new ArrayList());
    				}
    				tableRowMap.put(tableName,hash);
    			}
    			else
    			{
    				// Builder k collects row k: the first column creates it, and each later column
    				// adds the delimiter and then its value.
    				for(int k=0;k<values.size();k++){
    					StringBuilder sb = null;
    					if(multipleTableRowList.size()>k){
    						sb =(StringBuilder)multipleTableRowList.get(k);
    					}else {
    						sb = new StringBuilder();
    						multipleTableRowList.add(k,sb);
    					}

    					if(!"".equals(sb.toString()))
    					{
    						sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
    					}


    					// A column with a unique value generator gets a freshly generated value
    					// for each row. If the generator returns null, nothing follows the
    					// delimiter.
    					if(colDef.getUniqueValueGeneration() != null){
    						String uniqueId_value = DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(),tableDef);
    						if(uniqueId_value != null) {
    							sb.append(EscapeUtil.getEscapedQuotedString(uniqueId_value));
    						}
    						continue;
    					}

    					// Columns that reference the base table, and the key columns of a custom
    					// multi-valued attribute, carry the object's identity. UNIQUE_ID gets
    					// uniqueId or an empty quoted string, and any other such column gets the
    					// guid.
    					if(colDef.isChildOf(baseTableName) || (isCMA && (columnName.equalsIgnoreCase("OBJECT_GUID") || columnName.equalsIgnoreCase("UNIQUE_ID")))){
    						if(columnName.equalsIgnoreCase("UNIQUE_ID")){
    							if(uniqueId == null) {
    								sb.append(EscapeUtil.getEscapedQuotedString(""));
    							}else{
    								sb.append(EscapeUtil.getEscapedQuotedString(uniqueId));
    							}
    						}else{

    							sb.append(EscapeUtil.getEscapedQuotedString(guid));
    						}
    					}
    					else
    					{
    						// Other columns take the k-th customized value, and buf gathers the
    						// values comma-joined for the UI. An empty value list gives an empty
    						// quoted string.
    						if(dbValues!=null && !dbValues.isEmpty()){
    							String value = (String) dbValues.get(k);
    							sb.append(EscapeUtil.getEscapedQuotedString(value));
    							buf.append(value);
    							if(k != dbValues.size()-1){
    								buf.append(",");
    							}
    						} else {                                            
    							sb.append(EscapeUtil.getEscapedQuotedString(""));
    						}
    					}
    				}
    			}

    			for(int i=0;i<attributeList.size();i++){
    				Properties attribProp = (Properties) attributeList.get(0);
    				Integer attributeId = (Integer) attribProp.get("ATTRIB_ID");
    				// The comma-joined text in buf becomes the UI value when the attribute is a
    				// view column.
    				if(viewAttributeList.contains(attributeId)) {
    					uiValues.put(attributeId,buf.toString());
    				}
    			}

    		}
    		// Builders are replaced in place by their strings. tableRowMap then holds a list of
    		// finished rows under uniqueId or guid, replacing any empty entry put there earlier.
    		if(multipleTableRowList.size()>0){
    			for(int i=0;i<multipleTableRowList.size();i++)
    			{
    				StringBuilder sb=(StringBuilder)multipleTableRowList.remove(i);
    				multipleTableRowList.add(i,sb.toString());
    			}
    			Hashtable hash = new Hashtable();
    			if(uniqueId != null) {
    				hash.put(uniqueId, multipleTableRowList);
    			}else{
    				hash.put(guid, multipleTableRowList);
    			}
    			tableRowMap.put(tableName,hash);
    		}

    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}

    }

    /**
     * Builds the single row of the related single valued table and puts it in tableRowMap.
     */


    private void createRows(String tableName, ArrayList attributeList,Hashtable tableRowMap,Properties prop,Properties uiValues,String guid, String uniqueId) throws Exception
    {

        // The row starts with the object's key, uniqueId when given and otherwise the guid. Then
        // comes one delimited, escaped value per attribute in list order.
        StringBuilder  tableString = new StringBuilder();
        if(uniqueId != null) {
        	EscapeUtil.appendEscapedQuotedString(uniqueId, tableString);
        }else{
        	EscapeUtil.appendEscapedQuotedString(guid, tableString);
        }
        
        TableDefinition tableDef = null;
        
        // Definitions are cached per listener, so only the first row of a table reads the
        // metadata.
        if(tableDefHash.containsKey(tableName)){
        	tableDef = tableDefHash.get(tableName);
        }
        else{
            tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            tableDefHash.put(tableName, tableDef);
        }
        

        for(int j=0;j<attributeList.size();j++)
        {
            Properties p = (Properties)attributeList.get(j);
            String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
            String columnName = (String)p.get("ATTRIB_COLUMN_NAME");

            Integer attributeId = (Integer) p.get("ATTRIB_ID");

            // When toBeExecutedAttributeList is set, attributes outside it are left out of the
            // row. The key column is skipped, because it already leads the row, unless this is a
            // bulk modification of a report without sync support.
            if(toBeExecutedAttributeList != null && !toBeExecutedAttributeList.contains(ldapName)){
            	continue;
            }else if(tableKey.equalsIgnoreCase(columnName) && (!isBulkModification || isSyncSupportedReport())){
            	continue;
            }
            
            ArrayList values=this.getDBCustomizedValues(columnName,ldapName,prop);
            
            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);

            // Tables whose name ends in CustomDetails map values through the custom-field
            // handling. BOOLEAN columns then go through the boolean mapping, both using the shared
            // bundle.
            if(tableName.endsWith("CustomDetails")) {
            	values = getCustomFieldValues(values, colDef, rb);
            } 

            if(colDef.getDataType().equals("BOOLEAN")) {
            	values = getBooleanFieldValues(values,rb);
            }

            // Only the first value is kept, and no value gives "-". For example, values [a, b] put
            // a in the row.
            String value = null;
            if(values!=null&&!values.isEmpty())
            {
                value = values.get(0).toString();
            }
            else {
            	value = "-";
            }



            tableString.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);

            EscapeUtil.appendEscapedQuotedString(value, tableString);

            // The same text becomes the UI value when the attribute is a view column.
            if(viewAttributeList.contains(attributeId)) {
                uiValues.put(attributeId, value);
            }

      }
      Hashtable hash = new Hashtable();

      if(uniqueId != null) {
    	  hash.put(uniqueId,tableString.toString());
      }else{
    	  hash.put(guid,tableString.toString());
      }

      // The table's entry is replaced, so each call leaves exactly one row per table for this key.
      tableRowMap.put(tableName,hash);

    }

    protected String getGuid(Properties prop){
        // Reads the first value of the attribute named by attrKey, objectGUID by default. It
        // returns null when the value is absent or empty, and addRow then skips the object.
        ArrayList guids=(ArrayList)prop.get(attrKey);

        if(guids != null && !guids.isEmpty()) {
	        String guid=(String)guids.get(0);
	        return guid;
       }

        return null;
    }

    /**
 	 * Keeps only the multi-DC attributes plus objectSID and objectGUID from prop.
 	 */
 	protected Properties getMultiDCProps(Properties prop)
 	{
 		// objectSID and objectGUID are added after the multi-DC names. A name missing from prop is
 		// left out, because Properties does not accept null values.
 		ArrayList l = ReportAttributesUtil.getAttributeListFromProps(
 				multiDCAttribProps);
 		l.add("objectSID");
 		l.add("objectGUID");
 		Properties ret = new Properties();
 		for(int i=0;i<l.size();i++)
 		{
 			String ldap = (String)l.get(i);
 			if(prop.get(ldap)!=null)
 			{
 				ret.put(ldap,prop.get(ldap));
 			}
 		}

 		return ret;
 	}

 	/**
 	 * Adds one object to the report unless the licensed object count has been reached.
 	 */
 	@Override
 	public void addRow(Properties prop)
    {
        // A missing license count or report id stops the whole action, not just this object.
        if(noOfObjects == null || reportId == null) {
        	continueAction = false;
			System.out.println("Number Of Objects exceeded beyond the License Limit");
			return;
        }

		// Only the exact text "unlimited", in any case, skips the check. The limit applies when
		// the report id is below 100, or for any report when the licensed count is exactly 100.
		// Licensed 100 with totalCount 100 stops; licensed 500 with report id 150 never stops.
		if(!noOfObjects.equalsIgnoreCase("unlimited")){

			try {
				int licensedCount = Integer.parseInt(noOfObjects);

				if(((reportId < 100) && (totalCount >= licensedCount)) || (totalCount >= licensedCount && licensedCount==100)){

					// Outside multi-DC mode, the data collected so far is posted once, and
					// licenseExceed blocks a second post in completedAction.
					if(!multiDC) {
						this.postNativeData();
						licenseExceed = true;
					}

					continueAction = false;
					System.out.println("Number Of Objects exceeded beyond the License Limit");
					return;
				}

			} catch (Exception e) {

				// A count that is not a number is printed, and the object is still added.
				e.printStackTrace();
			}
		}



		try
		{
			String guid = getGuid(prop);

			// An object without a guid is skipped before it is counted.
			if(guid == null){
				reportLogger.log(Level.INFO,"SID is NULL for the Properties : "+prop);
				return;
			}

			// An object rejected by the OU check is also dropped uncounted.
			if(!isOUAuthorised(prop, reportId)){
			  return;
			}


			//Count of objects added to the report
			totalCount++;

			//table name to row list
    		Hashtable tableRowMap=new Hashtable();

    		//for dynamic update of UI values
    		Properties uiValues = new Properties();

    		// The view columns are loaded while updatedCount is below 1, that is before the first
    		// UI update of a run.
    		if(updatedCount<1){
    		  viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributesList(reportId, loginId);
    		}

    		// In temp-table mode the unique id comes from ObjectUVHCache. The result processor
    		// then gets the bare id, a guid-based string with the generation id for a bulk
    		// modification, or an id string without the generation id.
    		if(useTempTable)
            {

            	//Fetch GUID and UniqueId
            	String uniqueId = ObjectUVHCache.getUniqueIdForGuid(guid, objClass.getId(), domainName);

                if(containsUniqueIdOnly)
                {
                    //Only the unique id goes to the result data
                    ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,uniqueId.toString());
                }
                else if(isBulkModification){

 	 				ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,ResultDataUtil.getDBString(resultTableName, generationId, guid, addlResultIps, useTempPK));
                }
                else
                {
                    ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,ResultDataUtil.getDBString(resultTableName,null,uniqueId.toString(), addlResultIps, useTempPK));
                }


                // if hasNonSyncSupportedAttribute true, only then fire update to queue
                if(hasNonSyncSupportedAttribute)
                {
                    // Table rows are built and queued only when initiateSync found that some
                    // attribute is not covered by sync.
                    this.addRow(prop,guid,tableRowMap,uiValues,uniqueId);
                    QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID, tableRowMap);
                }
                // Only ids gathered while updatedCount is below 100 are reloaded into the UI.
                if(updatedCount < 100) {
                    guidList.add(uniqueId);
                }
                // The database reload runs for the first 25 updates and again whenever
                // updatedCount reaches uiUpdateCount, until a reload fills the UI. Other objects
                // only raise the count.
                if(!isUIRowpdated && (updatedCount < 25 || updatedCount >=uiUpdateCount)) {
                	updateUIfromDB();
                }
                else{
                	updateUICount(uiValues,null, guid);
                }
            }
            else
            {
           	 	if(updatedCount<1){
            	   viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributesList(reportId, loginId);
            	  }

            	// Without a temp table, rows are always built and queued, and the result string
            	// carries the generation id.
            	this.addRow(prop,guid,tableRowMap,uiValues,(String)null);

                QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID, tableRowMap);
                ResultDataHandler.getInstance().getProcessor().updateData(resultRegID,ResultDataUtil.getDBString(resultTableName,generationId,guid, addlResultIps));

                // A guid already in the list is not added again.
                if(!guidList.contains(guid)){
                	guidList.add(guid);
                }

                // For the first 25 updates, the visible values are sent as a quoted array, one
                // entry per view attribute in list order. For example, two attributes where only
                // the first has a value give ['x','-']. Non-empty values are mapped, localized,
                // HTML-escaped and JavaScript-encoded.
                if(updatedCount <=25){


                	StringBuffer b = new StringBuffer();
			    	b.append("[");
			    	for(int i=0;i<viewAttributeList.size();i++)
			    	{
			    		Integer attributeId = (Integer) viewAttributeList.get(i);
			    		b.append("'");
			    		String s=(String)uiValues.get(attributeId);
			    		if(s != null && !s.trim().equalsIgnoreCase("")) {
			    			s= ListenerUtil.getDynamicUpdateValues (attributeId, s);
			    			b.append(ADMPEncoder.encodeForJavaScript(ClientUtil.htmlEscape(rb.getString(s))));
			    		}
			    		else {
			    			b.append("-");
			    		}
			    		b.append("'");
			    		if(i!=viewAttributeList.size()-1) {
			    			b.append(",");
			    		}
			    	}
			    	b.append("]");

            		// updateUI raises updatedCount and writes the row script only while the new
            		// count is at most 25.
            		updateUI(uiValues,null,guid, b.toString());
            	}else {
            		// Later objects only update the count through the status controller.
            		updateUICount(uiValues, null, guid);
            	}
            }


    	}catch(Exception e)
		{
    		// Any failure is printed; by then the object is already counted in totalCount.
    		e.printStackTrace();
		}

    }

    protected String getDescription(String []domainlist,Hashtable dnDomainNameMap)
    {
    	// Extends the desc field with the mapped domain names and returns it. The empty local
    	// string is returned only when the list is null. An empty entry still adds its separator,
    	// so ["dc=a", ""] appends the mapped name of dc=a followed by ", ".
    	String description="";
    	if(domainlist == null){
    		return description;
    	}

    	for(int i=0;i<domainlist.length;i++)
    	{
    		if(i!=0) {
    			desc=desc+", ";
    		}
    		String val=domainlist[i];
    		if(!val.equalsIgnoreCase("")) {
    			desc=desc+dnDomainNameMap.get(val);
    		}
    	}
    	return desc;

    }

    public void start(AdvReportsListener advReportsListener, Long genId, DataObject cvcDO, StatusUpdater statusupdater,Long loginId)
	{
    	try
    	{
			// Sets the status controller and generation id and marks the run active. It then calls
			// start(AdvReportsListener, ArrayList, DataObject, Long), which does nothing unless
			// overridden.
			setStatusController(statusupdater);
			this.generationId=genId;
			isCompleted=false;

			ArrayList attributeList=getAttributeList();
			reportLogger.log(Level.INFO,"Manual report generation for the reportID : "+reportId);

			start(advReportsListener, attributeList, cvcDO,loginId);

        } catch(Exception ex) {
            ex.printStackTrace();
        }

	}

    public ArrayList getAttributeList(){
    	return this.getAttributeList(reportId);
    }

	public ArrayList getAttributeList(ReportFilterConfig reportFilterConfig){
		return getAttributeList(reportFilterConfig, false);
	}

	public ArrayList getAttributeList(ReportFilterConfig reportFilterConfig, boolean useTempTable){
		// The names come from the filter config when a temp table is used, or for scheduled runs
		// whose base table is not one of the two excluded tables. Otherwise the report's own list
		// is used.
		ArrayList attributeList = new ArrayList();
		String[] excludeTables = { "ADSMGPODetails", "LinkedObjectToGPOs" };
		if (useTempTable || (isScheduler && !Arrays.asList(excludeTables).contains(baseTableName))){
			ArrayList<Properties> attributePropList = reportFilterConfig.getTotalAttributeList();
			for(Properties prop : attributePropList ){
				if(!attributeList.contains(prop.get("ATTRIB_LDAP_NAME"))){
					attributeList.add(prop.get("ATTRIB_LDAP_NAME"));
				}
				String columnName=prop.get("ATTRIB_COLUMN_NAME").toString();
				if(columnName.equalsIgnoreCase("PHOTO_FILE")||columnName.equalsIgnoreCase("THUMBNAIL_LOGO")||
						columnName.equalsIgnoreCase("JPEG_PHOTO") || columnName.equalsIgnoreCase("PHOTO_ATTR")){
					isPhotoAttribPresent = true;
				}
			}
			if(useTempTable){
				// In temp-table mode an empty filter list is replaced by the report's view columns
				// for the current login.
				if(attributeList.size() == 0){
					ArrayList<String> viewAttrList = getViewAttributeList(reportId, loginId);
					for(String viewAttrib : viewAttrList){
						if(!attributeList.contains(viewAttrib)){
							attributeList.add(viewAttrib);
						}
					}
				}
			}
			// objectSID, objectGUID, objectClass and distinguishedName are always added when
			// missing, and primaryGroupID is added whenever memberOf is requested.
			if(!attributeList.contains("objectSID")){
				attributeList.add("objectSID");
			}
			if(!attributeList.contains("objectGUID")){
				attributeList.add("objectGUID");
			}
			if(!attributeList.contains("objectClass")){
				attributeList.add("objectClass");
			}
			if(!attributeList.contains("distinguishedName")){
				attributeList.add("distinguishedName");
			}
			if(attributeList.contains("memberOf")){
				if(!attributeList.contains("primaryGroupID")){
					attributeList.add("primaryGroupID");
				}
			}
		}else{
			attributeList = getAttributeList();
		}
		
		return attributeList;
	}

	public ArrayList getAttributeList(Integer reportId){

		// Collects distinct LDAP names over all report tables in table order and flags photo
		// columns. It then adds objectSID and objectGUID when missing; unlike the filter-config
		// form, it adds neither objectClass nor distinguishedName.
		ArrayList attributeList = new ArrayList();
		ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);

		for(int i=0; i < tableNames.size();i++){
			ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String) tableNames.get(i),reportId);
			for(int j=0; j < l.size();j++){
				Properties p = (Properties)l.get(j);
				if(!attributeList.contains(p.get("ATTRIB_LDAP_NAME"))){
					attributeList.add(p.get("ATTRIB_LDAP_NAME"));
				}
				String columnName=p.get("ATTRIB_COLUMN_NAME").toString();
				if(columnName.equalsIgnoreCase("PHOTO_FILE")||columnName.equalsIgnoreCase("THUMBNAIL_LOGO")||
						columnName.equalsIgnoreCase("JPEG_PHOTO") || columnName.equalsIgnoreCase("PHOTO_ATTR")){
					isPhotoAttribPresent = true;
				}
			}
		}
		if(!attributeList.contains("objectSID")){
			attributeList.add("objectSID");
		}
		if(!attributeList.contains("objectGUID")){
			attributeList.add("objectGUID");
		}

		return attributeList;
	}

	public ArrayList getGuidAttributeList(){
		// initiateSync returns this after starting a sync, so the fetch then needs only the key
		// attribute.
		ArrayList attributeList = new ArrayList();
		attributeList.add("objectGUID");
		return attributeList;
	}

	public void updateQueue() {}

	/** Hook for updating the object count of the view; does nothing by default. */
	public void updateADObjectsCount() {}

	/** Passes sync errors to the status controller. */
	public void updateErrorStatus(Hashtable errors){
		if(statusController != null){
			statusController.updateErrorStatus(errors);
		}
	}

	/** Waits until the view sync is completed or the sync action is stopped. */
	public void syncCompleted() {

		// The loop ends at once when no sync object exists. It polls every 100 ms. While waiting,
		// it reloads UI rows only when updatedCount equals uiUpdateCount exactly.
		while(syncStatusObject != null && !syncStatusObject.isViewSyncCompleted && continueSyncAction){
			if(statusController != null){
				statusController.setWaitingForSync();
			}
			if(!isUIRowpdated && updatedCount == uiUpdateCount){
				updateUIfromDB();
			}
			try{Thread.sleep(100);}catch(Exception e){e.printStackTrace();}			
		}
	}

	/** This method is called when the report generation is completed. */
	public void completedAction() {
		reportLogger.log(Level.INFO,"Waiting for sync completion : " + generationId);
		// Sync is awaited before updateQueue and endQueue post the data, and the generation is
		// marked complete only after that.
		syncCompleted();
		reportLogger.log(Level.INFO,"Receiving Completed Action " + generationId);
		updateQueue();
		reportLogger.log(Level.INFO,"Updating Completed Action " + generationId);
		endQueue();
		// Temp-table runs first write ObjectUVHCache for the current domain. They record the RDH_
		// table with the generation unless this is a bulk modification.
		if(useTempTable){
			ObjectUVHCache.getInstance().updateDB(domainName);
			if(isBulkModification){
				ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId,null);
			}else{
				ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId,
						"RDH_"+resultRegID);
			}
		}else{
			ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId,null);
		}
		isCompleted = true;
		// Only non-data reports deregister the generation from the DBQueue.
		if(!isDataReport()){
			queue.deRegister(generationId);
		}
		if(statusController != null){
			statusController.setIsCompleted(isCompleted);
		}
		reportLogger.log(Level.FINE,"Completion registered for  : " + generationId);
		// Counters are reset so a reused listener starts again from zero. Scheduled runs also
		// reset the cached schedule attribute maps.
		totalCount = 0;
		updatedCount = 0;
		updateADObjectsCount();
		if(isScheduler){
			resetScheduleAttrMap();
		}
		reportLogger.log(Level.FINE,"CleanupTable starts for reportID  : " + reportId);
		// Cleanup runs on its own thread, so completion does not wait for the temp tables to be
		// dropped.
		new CleanUpResultTempTable().start(); 
	}

	/** Posts the queued and result data to the database and deregisters. */
	public void endQueue() {
		// Data reports skip both posting and deregistering.
		if(!isDataReport()) {
			postNativeData();
			deRegister();
		}
	}

	/** Internal method to post data to all tables.*/
	private void postNativeData() {
		// Nothing is posted once the license limit was hit, because addRow already posted then.
		// Bulk modifications post results with fixed flags; other runs pass resultUseTempFlag and
		// useTempPK.
		if(!licenseExceed){
			QueueHandler.getInstance().postNativeData(queueRegID);
			if(isBulkModification){
				ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID,false,false,true);
			}else{
				ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID, resultUseTempFlag,useTempPK);
			}
		}
	}

	/** Internal method to deregister from queue. */
	private void deRegister() {
		QueueHandler.getInstance().deRegister(queueRegID);
		ResultDataHandler.getInstance().getProcessor().deRegister(resultRegID);
	}

	/** Posts the data to the database and deregisters the queue. */
	public void endTableUpdateQueue() {
		QueueHandler.getInstance().postNativeData(queueRegID);
		QueueHandler.getInstance().deRegister(queueRegID);
		// The handle is cleared so it is not used again after deregistering.
		queueRegID = null;
	}

	/** The method to be called when the user requests to stop the report. */
	public void stop(HttpServletRequest request) {
		reportLogger.log(Level.INFO,"Receiving Stop Action");
		// Both flags are cleared first so controlUI and syncCompleted stop waiting. The request
		// thread then polls every 100 ms until completedAction sets isCompleted.
		continueAction = false;
		continueSyncAction = false;
		while(!isCompleted)	{
			try{Thread.sleep(100);}catch(Exception e){e.printStackTrace();}
		}
	}

	/** Common method to find the report is completed or not. */
	@Override
	public boolean isCompleted() {
		// Reads continueAction rather than the isCompleted field, so it turns true as soon as a
		// stop is requested or the license limit is hit, before completedAction has run.
		return !continueAction;
	}

	/** Returns true if child OU's are excluded and only the
	parent OU is to be used in the report generation. */
	public boolean isExcludeChildOU() {
		return isExcludeChildOU;
	}

	/** The sequence to be used to set the various types of buttons at client side. */
	protected void setClientButtons(boolean flag){
		if(out != null){
			out.write("<script> setClientButtons("+flag+"); </script>");
			out.flush();
		}
	}

	/** Method to maintain the status of the active report at the client side
	* as long as the user is waiting to see the result. */
	public void controlUI( PrintWriter o){
		// Attaches the page writer and holds the request until the run completes or is stopped,
		// enabling the client buttons once.
		if(isCompleted) return;
		out = o;
		boolean actionSet = false;
		while(!isCompleted && continueAction)
		{
			try{
				if(continueAction && !actionSet){
					setClientButtons(true);
					actionSet = true;
				}
				Thread.sleep(sleepMillis);
				// Only the first wait of the instance is 700 ms; every later one is 200 ms.
				if(sleepMillis == 700){
					sleepMillis = 200;
				}
			}catch(Exception e){
				e.printStackTrace();
				// A failed wait writes the localized error text to the page and keeps looping.
				out.write(MessageFormat.format(rb.getString("admp.reports.common.statmsg.error_occurred_message"),e.getMessage()));
			}
		}
		boolean check = true;
		try{
			// Buttons are disabled and leftover snippets written only when the run really
			// completed and the writer shows no error. A stopped but unfinished run leaves the
			// page as it is.
			if(out == null || out.checkError() || !isCompleted){
				check = false;
			}
		}catch(Exception e){
			check = false;
			e.printStackTrace();
		}
		if(check){
			try{
				setClientButtons(false);
				updateOutList();
				if(out != null){
					out.flush();
				}
			}catch(Exception ex){ex.printStackTrace();}
		}
		// Detaching the writer makes later updates buffer instead of writing to a closed response.
		out = null;
	}

	public Criteria getReportFilterCriteria(Criteria crit, ReportReqParams reqParams, ArrayList tableNames) {
		// Returns the criteria unchanged by default; overrides narrow the result query.
		return crit;
	}

	public Criteria getMultiDCReportFilterCriteria(Criteria crit, Long generationId) {
		return getMultiDCReportFilterCriteria(crit, generationId, null);
	}

	public Criteria getMultiDCReportFilterCriteria(Criteria crit, Long generationId,ReportFilterConfig reportFilterConfig) {
		return crit;
	}

	public Criteria getReportResultFilterCriteria(ReportReqParams reqParams, Criteria crit) {		
		return crit;
	}

	public JSONArray getRvcFiltersArray(JSONObject reqParams) {		
		JSONArray filters=new JSONArray();
		return filters;
	}

	public Criteria getReportResultFilterCriteria(Criteria crit,ReportReqParams reqParams, ArrayList tableNames) {
		return crit;
	}

	public Criteria getOutputfilterCriteria(Long inputId,ReportReqParams reqParams, Criteria crit) {
		return crit;
	}

	public Criteria getReportResultFilterCriteria(HttpServletRequest request,DynaValidatorForm bean, Criteria crit, String inputId) {
		return crit;
	}

	/** Criteria for scheduled reports; returns the given criteria unchanged
	unless overridden. */
	@Override
	public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig,ArrayList tableNames) {		
		return crit;
	}

	//Common method to get ScheduledReportFilter COndition
	public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig,ArrayList tableNames,String inputId) {		
		return crit;
	}

	/** The method which can be overriden if multivalue crit has to be added
	to the filter condition for the individual reports. */
	public Criteria getMultiValueCrit(HttpServletRequest request,String resultTableName, DynaValidatorForm bean,ReportReqParams reqParams) {
		// Null means no extra multi-value criteria.
		return null;
	}

	protected String getReportDomains(String[] domainList, Hashtable dnDomainNameMap){
		// Joins mapped names with ", ". An empty entry still adds its separator, and a DN missing
		// from the map is written as "null". For example, ["x", "", "y"] gives name(x), then ", ,
		// ", then name(y).
		String reportDomains = "";
		if(domainList == null) return reportDomains;
		for(int i=0; i<domainList.length;i++){
			if(i!=0){
				reportDomains = reportDomains + ", ";
			}
			String val = domainList[i];
			if(!val.equalsIgnoreCase("")){
				reportDomains = reportDomains + dnDomainNameMap.get(val);
			}
		}
		return reportDomains;
	}

	protected String getReportDomains(ArrayList domainList){
		// Same joining over the entries' text without any mapping. start uses it for the
		// description.
		String reportDomains = "";
		if(domainList == null) return reportDomains;
		for(int i=0; i<domainList.size();i++){
			if(i!=0){
				reportDomains = reportDomains + ", ";
			}
			String val = domainList.get(i).toString();
			if(!val.equalsIgnoreCase("")){
				reportDomains = reportDomains + val;
			}
		}
		return reportDomains;
	}

	public Long generateReportForAPI(Long loginId, ADMPAuthObject authObject, Integer reportId, String domain, Hashtable<String,String> requestParams){
		// Runs a report without a browser page. The containers are the login's authorised OUs in
		// the domain, or the domain itself when there are none. It returns whatever generationId
		// already holds, as it sets none itself.
		try {
			this.loginId = loginId;
			this.reportId = reportId;
			String domainName = DomainUtil.getDomainName(domain);			
			Hashtable domains = authObject.getDomainAndOUs();
			Hashtable dnDomainNameMap = (Hashtable) domains.get("dnDomainNameMap");
			ArrayList attributeList = getAttributeList();
			ArrayList containerList = new ArrayList();
			ArrayList ous = ClientAuthorizationUtil.getAuthorizedOUList(authObject, domainName);
			if(ous != null && ous.size() > 0){
				containerList.addAll(ous);
			}else{
				containerList.add(domain);
			}
			ArrayList objectIds = getObjIdList();
			// getObjIdList runs first and sets objClass, which addRow needs.
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			useTempTable=ReportHandler.useTableName(resultTableName);
			ArrayList domainList = new ArrayList<>(Collections.singletonList(domainName));
			attributeList = initiateSync(domainList, attributeList, false);
			checkAttributeList(attributeList);
			// The thread gets no exclusion map.
			ReportThread action = new ReportThread(rb, loginId, containerList, attributeList, this, null);
			action.start();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return generationId;
	}

	public ArrayList getContainerList (HttpServletRequest request, HashMap hash){
    	return ListenerUtil.getContainerList(request, hash);
	}

	public static Criteria getReportFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
		return crit;
	}

	public Criteria getReportResultFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
		return crit;
	}

	public HashMap updateAttributeList(Long generationId, Integer reportId, HttpServletRequest request, JSONArray attributeList) {
		return null;
	}

	public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request) {
		// By default a multi-valued input is not filled; a warning names the key and the request's
		// reportId.
		reportLogger.log(Level.WARNING,"Exception / Error ::"
				+ " Multiple Input value '"
				+ key + "' is skipped for reportId:"
				+ request.getParameter("reportId"));
	}

	public String getReportDomains(ArrayList domainList,Hashtable dnDomainNameMap){
		// List form of the mapped join; the entries must be strings.
		String reportDomains = "";
		if(domainList == null) return reportDomains;
		for(int i=0; i<domainList.size();i++){
			if(i!=0){
				reportDomains = reportDomains + ", ";
			}
			String val = (String)domainList.get(i);
			if(!val.equalsIgnoreCase("")){
				reportDomains = reportDomains + dnDomainNameMap.get(val);
			}
		}
		return reportDomains;
	}

	public void start(Integer reportId, HttpServletRequest request, HttpServletResponse response){
		try{
			HttpSession session = request.getSession();
			// The login is read before the active check, so even a refused call updates it.
			loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// Returns at once while another run is active.
			if(!isCompleted) return;
			isCompleted = false;
			licenseExceed = false;
			continueAction = true;
			// statusController must already be set, as it is used without a null check.
			statusController.setIsCompleted(isCompleted);
			reportLogger.log(Level.INFO,"Manual report generation for the reportID : " + reportId);
			// Creates a manual generation entry, using desc as it stands at this point.
			generationId = ReportHandler.addReportGenerationDetails(reportId,desc,loginId,ReportHandler.MANUAL_GENERATION);
			reportLogger.log(Level.INFO,"Generation ID " + generationId + " generated for the reportID : " + reportId);
			reportLogger.log(Level.FINE,"Fill Input Values for the reportID : " + reportId);
			ListenerUtil.fillInputValues(this, reportId, request);
			ArrayList attributeList = null;
			// Data reports pass a null attribute list on to initiateSync and start.
			if(!isDataReport()) {
				reportLogger.log(Level.FINE,"Get attribute List for the generationId : " + generationId);
				attributeList = getAttributeList();
			}
			// The request must carry containerDetails. When it lists domains, their names are
			// stored on the generation as a JSON array.
			HashMap containerDetails=(HashMap)request.getAttribute("containerDetails");
			ArrayList domains = (ArrayList)containerDetails.get("domains");
			if(domains != null){
				JSONArray domainNamesArray = new JSONArray();
				for(int i =0; i<domains.size();i++){
					domainNamesArray.put(domains.get(i));
				}
				ReportHandler.updateReportGenerationDetailsWithDomainNames(generationId, domainNamesArray.toString());
			}
			useTempTable = ReportHandler.useTableName(resultTableName);
			attributeList = initiateSync(domains,attributeList,false);
			start(attributeList, request, response);			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

    public void start(ArrayList attributeList,HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            HttpSession session = request.getSession();
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // The hook runs before registration, so the ReportThread receives the adjusted list.
            checkAttributeList(attributeList);
            HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
            Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
            ArrayList containerList = (ArrayList) containerDetails.get("containerList");
            ArrayList domains = (ArrayList) containerDetails.get("domains");
            // The description lists the domain names as they appear in containerDetails.
            String reportDomains = getReportDomains(domains);                //No I18N
            getDescription(new Object[]{reportDomains});
            ArrayList objectIds = getObjIdList();
            reportLogger.log(Level.FINE,"Registering queues for the generation ID : "+generationId);
            // getObjIdList also sets objClass, which addRow needs.
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
            if(isPhotoAttribPresent)
            {
                // For photo columns, a thumbnail folder is created for each domain under
                // product.home, or under server.home when product.home is unset. mkdirs leaves
                // existing folders alone.
                String productHome = System.getProperty("product.home");
                if(productHome == null)
                {
                    productHome = System.getProperty("server.home");    
                }    
                for(int index =0; index < domains.size();index++)
                {
                    String domainDN = (String) domains.get(index);
                    String path = "webapps"+File.separator+"adsm"+File.separator+
                                    "temp"+File.separator+"userPhotos"+File.separator+"thumbnailPhoto"+File.separator + domainDN;  //No I18N   
                    File file = new File(productHome + File.separator + path);
                    file.mkdirs(); 
                }    
            }
            checkContainerAndExcludeHash(containerList, excludeContainerHash);
            ReportThread action = new ReportThread(rb, loginId,
            		containerList , attributeList,
            		this, excludeContainerHash);
            action.start();
            reportLogger.log(Level.FINE,"Started report Thread for generation ID : "+generationId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getViewAttributeList(Integer reportId,Long loginId)
    {
        // Distinct LDAP names of the login's view columns. A LOCK_OUT_STATUS column also pulls in
        // lockoutTime and msDS-ResultantPSO, placed before its own LDAP name.
        ArrayList<String> viewAttrList = new ArrayList<String>();
        ArrayList<Properties> viewPropList = ReportAttributeHandler.getInstance().getViewColumn(reportId,loginId);
        for(Properties prop :viewPropList)
        {
            String ldapName = (String) prop.get("ATTRIB_LDAP_NAME");
            String columnName = (String) prop.get("ATTRIB_COLUMN_NAME");
			if(columnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
				if(!viewAttrList.contains("lockoutTime")) {
					viewAttrList.add("lockoutTime");
				}
				if(!viewAttrList.contains("msDS-ResultantPSO")) {
					viewAttrList.add("msDS-ResultantPSO");
				}
			}
            if(!viewAttrList.contains(ldapName))
            {
                viewAttrList.add(ldapName);
            }
        }   
        return viewAttrList;
        
    }

    // Maps each container DN to whether its child OUs are to be excluded, adding delegated
    // child OUs where needed, and replaces the content of containerList with the mapped DNs.
    public Hashtable constructExcludeContainerHash(ArrayList containerList, Hashtable domainVsExcludeChildOU, Hashtable excludedOUHash, HashMap delegatedOUAndExcludedMap)
    {
		Hashtable excludeContainerHash = new Hashtable();
		for (int i =0;i<containerList.size();i++)
		{
			String dn = (String) containerList.get(i);
			String domainName = DomainUtil.getDomainNamefromDN(dn);
			Boolean isExcludeChildOU = Boolean.FALSE;             
			// A domain-wide exclude-child setting wins; containers of such a domain map to true
			// without further checks.
			if (domainVsExcludeChildOU!=null && domainName!=null && domainVsExcludeChildOU.containsKey(domainName))
			{
				isExcludeChildOU = (Boolean)domainVsExcludeChildOU.get(domainName);
			}
			if(!isExcludeChildOU) // a container that is the parent of an excluded OU excludes its child OUs
			{
				Boolean isParentOfExcludedOU = Boolean.FALSE;
				ArrayList excludedOUList = new ArrayList();
				if (excludedOUHash!=null && domainName!=null && excludedOUHash.containsKey(domainName))
				{
							excludedOUList	=(ArrayList) excludedOUHash.get(domainName);
				}
				for(int counter=0;counter < excludedOUList.size(); counter++)
				{
					String excludedOUDN = (String) excludedOUList.get(counter);

					// A container whose DN is a suffix of an excluded OU's DN counts as its
					// parent. For example, OU=a,DC=x ends with DC=x, so DC=x maps to true.
					if(excludedOUDN.endsWith(dn))
					{
						isParentOfExcludedOU = Boolean.TRUE;
						break;
					}
				}
				if(!isParentOfExcludedOU) 
				{
					// Otherwise the delegation map decides. When it marks this container true,
					// delegated OUs that the OU table returns for the two DN criteria are added
					// with their own delegation flags.
					if(delegatedOUAndExcludedMap != null && delegatedOUAndExcludedMap.get(dn) != null)
					{
						isParentOfExcludedOU = (Boolean) delegatedOUAndExcludedMap.get(dn);
						if(isParentOfExcludedOU)
						{
							ArrayList delegatedOUList = new ArrayList(delegatedOUAndExcludedMap.keySet());
							if( delegatedOUAndExcludedMap.get(dn) != null && (Boolean)delegatedOUAndExcludedMap.get(dn))
							{
								Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 11);
								criteria = criteria.and(new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 1));
								ArrayList ouList = OUUtil.getOUList(domainName, criteria);
								ouList.retainAll(delegatedOUList);
								for(Object ouDN : ouList)
								{
									excludeContainerHash.put(ouDN, delegatedOUAndExcludedMap.get(ouDN));
								}		
							}
						}
					}
				}
				excludeContainerHash.put(dn,isParentOfExcludedOU);
			}
			else
			{
				excludeContainerHash.put(dn,isExcludeChildOU);
			}
		}
		// Keys come from a Hashtable, so the new container order is not the input order. Delegated
		// OUs added above now appear as containers too.
		ArrayList newContainerList = new ArrayList(excludeContainerHash.keySet());
		containerList.clear();
		containerList.addAll(newContainerList);
		return excludeContainerHash;
    }

    public void deleteResult(String tableName,long time) {
        // Deletes, from this generation's result rows, the objects whose LAST_LOGON_TIME in
        // tableName matches time under the given comparator. The objects are found by joining on
        // OBJECT_GUID. Nothing is deleted when no guid matches.
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            Criteria crit = new Criteria(new Column(tableName,"LAST_LOGON_TIME"),Long.valueOf(time),5);
            crit = crit.and(new Criteria(new Column(resultTableName,"REPORT_GENERATION_ID"),generationId,0));
            sq.setCriteria(crit);
            Join join = new Join(new Table(tableName),new Table(resultTableName),new String[] { "OBJECT_GUID" },new String[] { "OBJECT_GUID" },2);
            sq.addJoin(join);
            sq.addSelectColumn(new Column(tableName,"OBJECT_GUID"));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            ArrayList l = new ArrayList();
            Iterator it = dataObj.getRows(tableName);
            while(it.hasNext()) {
                Row r = (Row)it.next();
                l.add(r.get("OBJECT_GUID"));
            }
            if(l.size()>0){
                String[] guids = new String[l.size()];
                for(int i =0;i<l.size();i++)
                    guids[i] = (String) l.get(i);
                Criteria c = new Criteria(new Column(resultTableName,"OBJECT_GUID"),guids,8);
                c = c.and(new Criteria(new Column(resultTableName,"REPORT_GENERATION_ID"),generationId,0));
                CommonUtil.getPersistence().delete(c);
            }
        }
        catch(Exception e) {e.printStackTrace();}
    }

    protected ArrayList getObjIdList()
    {
        // Side effect: sets objClass from the base table. The returned list holds exactly one id.
        objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
        ArrayList objectIds = new ArrayList();
        objectIds.add(objClass.getId());
        return objectIds;
    }

    @Override
    public void setRb(AdventNetResourceBundle rb) {
        // Writes the static field, so every listener gets this bundle.
        AbstractListener.rb = rb;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig)
    {
    	// Runs without excluded OUs or exclude-child settings.
    	executeTask(containerList, dnDomainNameMap, null,null,reportFilterConfig);
    }

    /*
     * Runs the report for the given containers and waits until the report thread has completed.
     * dnDomainNameMap is used to describe the selected domains of the report.
     */
    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig)
    {
        try
        {
			reportLogger.log(Level.INFO, "Execute Task Started ");  //No I18N
            // Runs on the calling thread. The login comes from the filter config and the
            // description from the scheduler domains, and a generation entry of the config's type
            // is created before registering.
            loginId = reportFilterConfig.getLoginId();
            isCompleted = false;
			String schedulerDomains = getSchedulerDomains(containerList,dnDomainNameMap);
			getDescription(new Object[]{schedulerDomains});
            generationId = ReportHandler.addReportGenerationDetails(reportId,desc, loginId,reportFilterConfig.getGenerationType());
            ArrayList objectIds = getObjIdList();
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
            HashMap delegatedOUMap = null;
            // The delegated OU maps of all domains are merged into one map. A later domain's entry
            // for the same OU replaces the earlier one.
            if(delegatedDomainOUMap != null) {
                Set<String> keySet = delegatedDomainOUMap.keySet();
                for(String domain: keySet) { 
                	if(delegatedOUMap == null) {
                    	delegatedOUMap = new HashMap();
                		
                	}
                	if(delegatedDomainOUMap.get(domain) != null) {
                		delegatedOUMap.putAll((HashMap) delegatedDomainOUMap.get(domain));
                	}
                }
            }
			// This rewrites containerList in place, so the sync and the thread below see the
			// mapped containers.
			Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList,delegatedOUMap);
            ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap, containerList);
            checkAttributeList(attrList);
            checkContainerAndExcludeHash(containerList, excludeContainerHash);
			ReportThread action = new ReportThread(rb, loginId, containerList, attrList,this,excludeContainerHash);
            action.start();
            // Blocks, polling every 200 ms, until completedAction sets isCompleted, and then
            // records completion with the RDH_ table.
            while(!isCompleted)
            {
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            ReportHandler.updateReportGenerationDetails(generationId, 1,desc, loginId,"RDH_"+resultRegID);
			reportLogger.log(Level.INFO, "Execute Task Completed ");  //No I18N
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	protected void resetScheduleAttrMap() {
		// Needs reportFilterConfig set. Clearing tableNames makes the next run rebuild its table
		// list.
		ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
        for(int i=0;i<tableNames.size();i++) {           
            String tableName = (String) tableNames.get(i);
            ReportAttributeHandler.getInstance().resetScheduleTableAttriburesMap(tableName,reportId,reportFilterConfig.getSchedulerValuesMapping());
        }
		this.tableNames = null;
	}

    public Integer getResultCount()
    {
        // -1 means the run ended with an error message.
        if(errorMessage != null)
        {
            return new Integer(-1);
        }    
        return ReportHandler.getSIDReportCount(generationId,resultTableName);
    }

    public void mgmtAction(HttpServletRequest request,ReportBean bean)
    {
        // Runs a management action on the rows of an earlier generation. It fetches every row of
        // the management result table for mgmtGenerationId, stores the count and rows as request
        // attributes, and starts a ModifyAction thread.
        HttpSession session = request.getSession();
        loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");//No I18N
        String hostId = request.getRemoteHost();
        try
        {
            // Returns quietly while another run is active.
            if(!isCompleted)
            {
                return;
            }    
            isCompleted = false;
            continueAction = true;
            DataObject obj = ReportHandler.getReportDetails((Integer)bean.get("mgmtReportId"));  //No I18N
            Row r = obj.getFirstRow("ADSMReports");     //No I18N
            mgmtResultTableName = (String) r.get("RESULT_TABLE_NAME");
            ArrayList list = null;
			Properties p = new Properties();
			p.put("TABLE_NAME" , mgmtResultTableName);//No i18N
			p.put("ATTRIB_COLUMN_NAME" , "OBJECT_GUID");//No i18N
            ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns((Integer)bean.get("mgmtReportId"));//No I18N
            Long menuId = (Long)bean.get("menuId");  //No I18N
			ArrayList objectIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(mgmtResultTableName);
            // Menu ids below 22 also fetch the SID column of the base table.
            if(menuId < 22L)
            {
                Properties sidProps = new Properties();
                sidProps.put("ATTRIB_ID",mgmtIds[1]);
                sidProps.put("ATTRIB_COLUMN_NAME","SID_STRING");        //No i18N
                sidProps.put("TABLE_NAME", baseTableName);
                sidProps.put("RELATIONAL_TYPE", new Integer(0));
                attributeList.add(sidProps);
            }
            Criteria crit = null;
			Criteria resultTableCriteria = null;
			Criteria columnSearchCriteria = null;
			Hashtable multipleValuesSids = new Hashtable();
		    list = ReportResultUtil.getRows(this, mgmtGenerationId, mgmtResultTableName,attributeList, p,true,-1,-1, multipleValuesSids,resultTableCriteria,columnSearchCriteria,tableKey,new ArrayList<String>());
            ArrayList tableNames = new ArrayList();
            Integer count = ReportHandler.getSIDReportCount(mgmtGenerationId,tableNames,crit,mgmtResultTableName);
            request.setAttribute("recordsCount", count);
			request.setAttribute("multipleValuesSids", multipleValuesSids);
            request.setAttribute("result", list);
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");  //No I18N
            ModifyAction action = new ModifyAction(hostId,authObject,bean,list,getReportAttributeList(),mgmtIds);
            action.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected class ModifyAction extends Thread {

        /**
         * Applies the action to each row in order, writes a status message per object and fills
         * one audit data object. It stops between rows once continueAction is false.
         */
        private ArrayList list = null;
        ReportBean bean = null;
        private ArrayList attributeList = null;
        private ArrayList messageList = null;
        private int modifyCount = 0;
        private ADMPAuthObject authObject = null;
        private String hostId = "";
        private int[] mgmtIds = null;
        private Integer objectId = null;
        private Integer reportIdForNotification = null;

        public ModifyAction(String hostId, ADMPAuthObject authObject, ReportBean b, ArrayList list, ArrayList attrib, int[] mgmtIds) {
            this.bean = b;
            this.list = list;
            this.messageList = new ArrayList();
            this.attributeList = attrib;
            this.modifyCount = 0;
            this.hostId = hostId;
            this.authObject = authObject;
            this.mgmtIds = mgmtIds;
        }

        private void updatePreviousList() {
            // Replays buffered snippets in order once a page is attached; requires out to be
            // non-null.
            if (this.messageList.size() > 0) {
                for (int i = 0; i < this.messageList.size(); i++) {
                    out.write((String) messageList.get(i));
                    out.flush();
                }
                messageList.clear();
            }
        }

        private void updateMessage(String guid, String message) {
            // The guid and message are encoded for JavaScript before they go into the script.
            // Without a page both scripts are buffered. The message is stored in the management
            // result table either way.
            modifyCount++;
            String s = "<script>if(this.load) updateMessage('" + ADMPEncoder.encodeForJavaScript(guid) + "','" + ADMPEncoder.encodeForJavaScript(message) + "')</script>";
            String s1 = "<script>if(this.load) updateCount('" + modifyCount + "')</script>";
            reportLogger.log(Level.INFO, "To Be updated Message.. " + s + " and the count : " + s1);
            if (out != null) {
                updatePreviousList();
                out.write(s);
                out.flush();
                out.write(s1);
                out.flush();
            } else {
                this.messageList.add(s);
                this.messageList.add(s1);
            }
            ReportHandler.updateSIDMessage(mgmtResultTableName, mgmtGenerationId, guid, message);
        }

        public void run() {
            // Loads the management report's listener class by name. For each row it then records
            // an audit object, registers the row's table properties with DBQueue and calls
            // ReportMgmtHandler.mgmtAction.
            Long menuId = (Long) this.bean.get("menuId");
            AdmpInput admpInput = (AdmpInput) this.bean.get("mgmtActionInput");
            Hashtable tableProps = new Hashtable();
            tableProps.put("baseTableName", baseTableName);
            tableProps.put("resultTableName", mgmtResultTableName);
            tableProps.put("generationId", mgmtGenerationId);
            tableProps.put("resultHandling", "addOrUpdate");
            List actionIdList = null;
            try {
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, (Integer) this.bean.get("mgmtReportId"), auditDataObj, rb);
                DataObject obj = ReportHandler.getReportDetails((Integer) this.bean.get("mgmtReportId"));
                Row r = obj.getFirstRow("ADSMReports");
                String className = (String) r.get("CLASS_NAME");
                Class classToInvoke = Class.forName(className.trim());
                ModifyUserListener listener = (ModifyUserListener) classToInvoke.newInstance();
                // updateResult stays false while rows are processed and becomes true again after
                // completedAction.
                updateResult = false;
                Hashtable resultList = new Hashtable();
                ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
                ArrayList<String> objectOUList = new ArrayList<String>();
                LinkedHashMap<String,String> guidOUName = new LinkedHashMap();
                for (int i = 0; (i < list.size() && continueAction); i++) {
                    statusController.setProgressTask(7);
                    Hashtable result = (Hashtable) list.get(i);
                    reportLogger.log(Level.INFO, "domain id : " + mgmtIds[2] + " : domain name : " + result.get(mgmtIds[2]));
                    domainName = (String) result.get(mgmtIds[2]);
                    tableProps.put("domainName", domainName);
                    Properties customData = null;
                    Hashtable audit_info = new Hashtable();
                    String objectName = listener.getObjectName(result);
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectName, domainName, auditDataObj);
                    audit_info.put("object_id", object_id);
                    queue.registerForUpdation(baseTableName, generationId, tableProps);
                    reportLogger.log(Level.INFO, "The result Values is : " + result);
                    String guid = (String) result.get("OBJECT_GUID");
                    String dnValue = (String) result.get(mgmtIds[0]);
                    String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
                    if (!objectOUList.contains(ouName)) {
                        objectOUList.add(ouName);
                    }
                    String message = ReportMgmtHandler.mgmtAction(menuId, this.authObject, result, attributeList, domainName, loginId, bean.getListener(), mgmtIds, audit_info, auditDataObj, rb, admpInput, guidVsPolicyStatusMap, customData);

                    StringBuilder auditMessage = new StringBuilder();
                    auditMessage.append(message);
                    Map<String, String> policyStatusMap = guidVsPolicyStatusMap.get(guid);
                    if (policyStatusMap != null) {
                        auditMessage.append(policyStatusMap.get("auditMessage"));
                    }
                    updateMessage(guid, message);
                    // Success is detected when the localized success text appears in the message,
                    // ignoring case. Only such objects go on to orchestration and notification.
                    if (message.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successfully_updated").toLowerCase())) {
                        auditObjectIdList.add(object_id);
                        guidOUName.put(guid,ouName);
                    }
                    audit_info.put("error_msg", auditMessage.toString());

                    // The first row fixes both ids for the whole batch, using 1 when its audit
                    // info lacks them.
                    if (objectId == null) {
                        objectId = (audit_info.get("objectIdForNotification") != null) ? ((Integer) audit_info.get("objectIdForNotification")) : 1; // defaults to 1 when no notification object id is given
                    }
                    if (reportIdForNotification == null) {
                        reportIdForNotification = (audit_info.get("reportIdForNotification") != null) ? ((Integer) audit_info.get("reportIdForNotification")) : 1; // defaults to 1 when no notification report id is given
                    }
                    if (audit_info.containsKey("actionIdList")) {
                        actionIdList = (List) audit_info.get("actionIdList");
                    }
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                }
                // completedAction posts the queued data and releases the registrations before the
                // audit data object is saved.
                completedAction();
                updateResult = true;
                this.messageList.clear();
                CommonUtil.getPersistence().update(auditDataObj);

                // Follow-up triggers start only when at least one object succeeded. The
                // notification form depends on whether an action id list was returned.
                if (auditObjectIdList.size() > 0) {
                    sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: " + reportId + " :: 1014 ::" + reportId);
                    OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditDataObj, auditObjectIdList,guidOUName, objectId, resultList, loginId, reportId, domainName, rb);
                    orchestrationTrigger.start();
                    MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                    if (actionIdList != null) {
                        notifyListener.triggerNotification(auditDataObj, auditObjectIdList, objectId, resultList, loginId, reportIdForNotification, actionIdList, domainName, rb, null, null, objectOUList,null);
                    } else {
                        notifyListener.triggerNotification(auditDataObj, auditObjectIdList, objectId, resultList, loginId, reportIdForNotification, domainName, rb, null, objectOUList);
                    }
                    /*Trigger Custom Actions*/
                    CustomActionTrigger customActionTrigger = new CustomActionTrigger(auditObjectIdList, objectId, null, loginId, reportIdForNotification, domainName, rb, objectOUList);
                    customActionTrigger.start();
                }

            } catch (Exception ex) {                
                ex.printStackTrace();
            }
        }
    }

    public class CleanUpResultTempTable extends Thread {
         /**
          * Selects generation records by TABLENAME against the RDH_ prefix and by generation type,
          * sorted by creation time, and drops each named temp table.
          */
         public void run(){
             try {
                 String tableName = "ADSMObjectGenerationDetails";
                 String colName = "TABLENAME";
                Criteria criteria = new Criteria(Column.getColumn(tableName, colName), null, 1);
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, colName), "RDH_", 10));
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "REPORT_GENERATION_TYPE"), ReportHandler.RISK_ASSESSMENT_GENERATION, 1));
                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                query.addSelectColumn(Column.getColumn(tableName, "*"));
                query.addSortColumn(new SortColumn(tableName,"CREATION_TIME", Boolean.FALSE));
                query.setCriteria(criteria);
                query.setRange(new Range(1000, 0));
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                // A second DataObject holding the whole table receives the changed rows and is
                // written back in one update.
                DataObject updateDataObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
                Iterator itr = dataObj.getRows(tableName);
                while(itr.hasNext()) {
                    Row r = (Row)itr.next();
                    try {
                        // A failed drop is printed, and the record's TABLENAME is still cleared,
                        // so it is not picked again.
                        QueueUtil.dropTempTable((String)r.get(colName));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    r.set("TABLENAME", null);
                    updateDataObj.updateRow(r);
                }
                CommonUtil.getPersistence().update(updateDataObj);
            } catch(Exception e) {
                e.printStackTrace();
            }
    }

}

public void mgmtAction(HttpServletRequest request, Hashtable params) {
        // Variant of mgmtAction driven by a parameter table. It adds the login's DN-to-domain map
        // to params, reads menuId from the request, applies database-level filters from params to
        // the row query, and starts a NewModifyAction thread.
        HttpSession session = request.getSession();
        this.loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String hostId = request.getRemoteHost();
        try {
            // The domain map is fetched and stored before the active check, so this happens even
            // when the call returns early.
            Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
            Hashtable dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");
            params.put("dnDomainNameMap", dnDomainNameMap);
            if (!isCompleted) {
                return;
            }
            isCompleted = false;
            continueAction = true;
            this.statusController.setIsCompleted(false);
            Integer mgmtReportId = (Integer) params.get("mgmtReportId");
            DataObject obj = ReportHandler.getReportDetails(mgmtReportId);
            Row r = obj.getFirstRow("ADSMReports");
            this.mgmtResultTableName = (String) r.get("RESULT_TABLE_NAME");

            ArrayList list = null;
            Properties p = new Properties();
            p.put("TABLE_NAME", mgmtResultTableName);
            p.put("ATTRIB_COLUMN_NAME", "OBJECT_GUID");
            ArrayList attributeList = getModifiedColumns(mgmtReportId);

            Long menuId = Long.parseLong(request.getParameter("menuId"));
            ArrayList objectIds = getObjIdList();
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(mgmtResultTableName);
            // As in the other variant, menu ids below 22 also fetch the SID column of the base
            // table.
            if (menuId < 22) {
                Properties sidProps = new Properties();
                sidProps.put("ATTRIB_ID", this.mgmtIds[1]);
                sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
                sidProps.put("TABLE_NAME", baseTableName);
                sidProps.put("RELATIONAL_TYPE", new Integer(0));
                attributeList.add(sidProps);
            }
            Criteria crit = null;
            Criteria resultTableCriteria = null;
            Criteria columnSearchCriteria = null;
            Hashtable multipleValuesSids = new Hashtable();
            ArrayList tableName = new ArrayList();
            tableName = (ArrayList) params.get("tableNames");
            String isMemberOfOrMembers = "";
            JSONObject dbFilterDetails = null;
            if(params.get("dbFilterDetails") != null) {
                dbFilterDetails = (JSONObject)params.get("dbFilterDetails");
            }
            JSONArray dbFilters = dbFilterDetails == null ? null : dbFilterDetails.getJSONArray("filters");
            Criteria dbFilterCriteria = null;
            HashMap memberBasedCriteriaMap = new HashMap();
            // crit is still null here, so it takes the database filter criteria directly. The
            // member-based flags are passed on to the row query.
            if(dbFilters != null && !dbFilters.isEmpty()) {
                //Get Db level filter criteria
                HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableName, rb);
                dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                isMemberOfOrMembers = (String) dbCriteriaMap.get("isMemberOfOrMembers");
                if(crit != null) {
                    if(dbFilterCriteria != null) {
                        crit = crit.and(dbFilterCriteria);
                    }
                } else {
                    crit = dbFilterCriteria;
                }
                memberBasedCriteriaMap.put("isMembersBasedListPresent", dbCriteriaMap.get("isMembersBasedListPresent"));
                memberBasedCriteriaMap.put("memberbasedCritList", dbCriteriaMap.get("memberbasedCritList"));
            }
            list = ReportResultUtil.getRows(this, mgmtGenerationId, mgmtResultTableName, attributeList, p, true, -1, -1, multipleValuesSids, resultTableCriteria, columnSearchCriteria, dbFilterCriteria, tableName, tableKey, new ArrayList<String>(), null, "", false, false,null, isMemberOfOrMembers, memberBasedCriteriaMap, "default");
            ArrayList tableNames = new ArrayList();
            ReportHandler.getSIDReportCount(mgmtGenerationId, tableNames, crit, mgmtResultTableName);

            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            NewModifyAction action = new NewModifyAction(hostId, authObject, params, list, getReportAttributeList(), this.mgmtIds, mgmtReportId);
            action.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCountDisplayMessage() {
        return noOfObjectsMessage;
    }

    public Long searchGroup(HttpServletRequest request, String domainName, String searchString, Long loginId) {
        return 0L;
    }

    public void manageGroup(Long loginId, String hostId, ADMPAuthObject authObj, String[] objectGuids,
            String[] domainNamingContext, FcExecuteFormBean object, String moduleName, String authTokenUsed) {}

	protected class NewModifyAction extends Thread{
		/**
		 * Thread variant that reports each status through the status controller instead of page
		 * scripts. It supports the GPO menus and the post-action sync, and collects orchestration
		 * action names per row.
		 */
		private ArrayList list = null;
		Hashtable params = null;
		private ArrayList attributeList = null;
		private ArrayList messageList = null;
		private int modifyCount = 0;
		private ADMPAuthObject authObject = null;
		private String hostId = "";
		private int[] mgmtIds = null;
		private Integer objectId = null;
		private Integer reportIdForNotification = null;
		private Integer mgmtReportId = null;
		private List<String> actionList = new ArrayList<>();
		
		public NewModifyAction(String hostId, ADMPAuthObject authObject, Hashtable params, ArrayList list, ArrayList attrib, int[] mgmtIds, Integer mgmtReportId){
			this.params = params;
			this.list = list;
			
			this.messageList = new ArrayList();
			this.attributeList = attrib;
			this.modifyCount = 0;
			this.hostId = hostId;
			this.authObject = authObject;
			this.mgmtIds = mgmtIds;
			this.mgmtReportId = mgmtReportId;
		}

		private void updatePreviousList(){
			if(messageList.size()>0){
				for(int i=0;i<messageList.size();i++){
					out.write((String)messageList.get(i));
					out.flush();
				}
				messageList.clear();
			}
		}

		private void updateMessage(String guid, String message){
			// Sends the message as a status update keyed by guid and stores it in the management
			// result table; it does not use out or messageList.
			Properties mgmtStatus = new Properties();
			mgmtStatus.put("message", message);
			
			statusController.updateStatus(mgmtStatus, "", guid);
			ReportHandler.updateSIDMessage(mgmtResultTableName, mgmtGenerationId, guid, message);
		}
		
		public void updateCompletionInStatusUpdator(){
		}
		public void run(){ 
			Hashtable dnDomainNameMap = (Hashtable)params.get("dnDomainNameMap");
			Long menuId = (Long)params.get("menuId");
			AdmpInput admpInput = (AdmpInput) params.get("mgmtActionInput");
			Hashtable tableProps = new Hashtable();
			tableProps.put("baseTableName", baseTableName);
			tableProps.put("resultTableName", mgmtResultTableName);
			tableProps.put("generationId", mgmtGenerationId);
			tableProps.put("resultHandling", "addOrUpdate");
			ArrayList<String> objectOUList = new ArrayList<>();
			List<String> actionIdList = null;
			try{
				DataObject auditDataObj		= CommonUtil.getPersistence().constructDataObject();
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,(Integer)params.get("mgmtReportId"), auditDataObj, rb);
				DataObject obj = ReportHandler.getReportDetails((Integer)params.get("mgmtReportId")); 
				Row r = obj.getFirstRow("ADSMReports");
				String className = (String)r.get("CLASS_NAME");
				Class classToInvoke = Class.forName(className.trim());
				ModifyUserListener listener = (ModifyUserListener)classToInvoke.newInstance();
				listener.init(r);
				updateResult = false;
				Hashtable resultList = new Hashtable<>();
				ArrayList guidList = new ArrayList<>();
				ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
				LinkedHashMap<String, String> guidOUName = new LinkedHashMap<>();
				Properties customData = new Properties();
				// GPO management actions: collect the delegated GPOs of each domain
				if((int)(long)menuId >= 23 && (int)(long)menuId <= 27){
					Properties domainVsDelegatedGPOs = new  Properties();
					Properties domainVsGPOs = new Properties();
					Hashtable menuProps = CategoryHandler.getMenuProps(menuId);
					Long actionId = (Long)menuProps.get("ACTION_ID");
					HashSet uniqueDomains = new HashSet();
					for(int i=0; i<list.size() && continueAction; i++){
						Hashtable result = (Hashtable)list.get(i);
						String curDomainName = (String)result.get(mgmtIds[2]);
						uniqueDomains.add(curDomainName);
						ArrayList<String> gpoList = (ArrayList<String>)domainVsGPOs.get(curDomainName);
						if(gpoList == null){
							gpoList = new ArrayList<>();
							domainVsGPOs.put(curDomainName, gpoList);
						}
						gpoList.add(((String)result.get("OBJECT_GUID")));
					}
					Iterator iter = uniqueDomains.iterator();
					while(iter.hasNext()){
						String curDomainName = (String)iter.next();
						ArrayList<String> ouList = HelpdeskUtil.getOUList(curDomainName, loginId);
						if(ouList != null && ouList.size() > 0){
							ArrayList<Properties> delegatedGPOs = GPOMgmtHandler.getDelegatedGPOs(curDomainName, loginId, actionId, new ArrayList(), 
									true, (ArrayList)domainVsGPOs.get(curDomainName), false, authObject, null);
							ArrayList delegatedGPOsList = new ArrayList();
							for (Properties p : delegatedGPOs) {
								delegatedGPOsList.add(p.get("OBJECT_GUID"));
							}
							domainVsDelegatedGPOs.put(curDomainName, delegatedGPOsList);
						}
					
					}
					customData.put("domainVsDelegatedGPOs", domainVsDelegatedGPOs);
				}
				
				// For the ACE removal menu, the listener from params checks the selected rows
				// before any action runs.
				if(ReportMgmtHandler.REMOVE_ACE_MENU_ID.equals(menuId)) {
					GPOPermissionsListener l = (GPOPermissionsListener) params.get("listener");
					l.checkSelectedObjs(list);
				}
				ArrayList domainList = new ArrayList();
				for(int i=0;i<list.size();i++){
					Hashtable result = (Hashtable)list.get(i);
					String guid = (String)result.get("OBJECT_GUID");
					guidList.add(guid);
				}
				// The first four entries of the skip list are dropped. Menus in the remaining part
				// get an empty manager map instead of a lookup.
				List gpoMgmtActions = ReportMgmtHandler.SKIP_POST_SYNC_ACTIONS_LIST;
				gpoMgmtActions = gpoMgmtActions.subList(4,gpoMgmtActions.size());
				Hashtable managerHash = gpoMgmtActions.contains(menuId) ? new Hashtable() : WFAssigneeMacroUtil.getGuidVsManagerDN(guidList, baseTableName); // check to avoid unnecessary manager querying for GPO management actions.
				
				for(int i=0;i<list.size() && continueAction ;i++){

					Hashtable result = (Hashtable)list.get(i);
					reportLogger.log(Level.INFO,"domain id : "+mgmtIds[2]+" : domain name : "+result.get(Integer.valueOf(mgmtIds[2])));
					domainName = (String)result.get(mgmtIds[2]);
					String dnValue = (String)result.get(mgmtIds[0]);
					//In case of report which doesn't have domainName in it, we are fetching domainName using the objectDN  
					if(StringUtils.isEmpty(domainName)){
						domainName =  DomainUtil.getDomainNamefromDN(dnValue);
					}
					tableProps.put("domainName", domainName);
					if(!domainList.contains(domainName)){
						domainList.add(domainName);
					}
					// audit details of the object
					Hashtable audit_info = new Hashtable();
					String objectName = listener.getObjectName(result);
					Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectName, (String)result.getOrDefault("OBJECT_GUID", null), domainName,auditDataObj, objClass.getObjectClass());
					audit_info.put("object_id", object_id);
					queue.registerForUpdation(baseTableName, generationId, tableProps);
					reportLogger.log(Level.INFO,"The result Values is : "+result);
					// The guid is read under tableKey, so it is the UNIQUE_ID after a temp-table
					// sync; a missing key gives an empty string.
					String key = tableKey;
					String guid = result.getOrDefault(key, "").toString();
					String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
					String manager = (String)managerHash.get(guid);
					if(manager != null){
						audit_info.put("manager",manager);
						resultList.put(objectName, audit_info);
					}
					String ouNameForOrchestration = ouName;
					// Orchestration uses the row's value under key 1149 as the OU name when
					// present.
					if(result.containsKey(1149)) {
						ouNameForOrchestration = (String) result.get(1149);
					}
					if(!objectOUList.contains(ouName)){
						objectOUList.add(ouName);
					}
					String message = ReportMgmtHandler.mgmtAction(menuId, authObject, result, attributeList, domainName, loginId, (NativeListener)params.get("listener"), mgmtIds,audit_info,auditDataObj, rb, admpInput, guidVsPolicyStatusMap, customData);
					// below method is used to add a List<String> for the orchestration which is based on ACTION ID
					addActionsList(menuId);
					StringBuilder auditMessage = new StringBuilder();
					auditMessage.append(message);
					Map<String, String> policyStatusMap = guidVsPolicyStatusMap.get(guid);
					if(policyStatusMap != null ){ 		// To add the each Policy Status into the message
						auditMessage.append(policyStatusMap.get("auditMessage")); 
					}
					// Objects whose action produced a password are kept in resultList for the
					// notifications.
					if(audit_info.get("password") != null) {
						resultList.put(objectName, audit_info);
					}
					updateMessage(guid, auditMessage.toString()); // HDT UI Messages
					message = message.trim();
					// Success is detected when any of several localized success phrases occurs in
					// the trimmed message, with matching case.
					if( message.contains(rb.getString("admp.mgmt.common.statmsg.successfully_disabled")) 
						|| message.contains(rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.successfully_deleted_user"))
						|| message.contains(rb.getString("admp.mgmt.common.statmsg.successfully_enabled"))
						|| message.contains(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_success"))	// Add users to group
						|| message.contains(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_success"))	// Remove users from group
						|| message.contains(rb.getString("admp.mgmt.user_mgmt.mod_grp_attribs.statmsg.remove_partial_successful_object_not_belong_to_specified_group"))	// Remove users from group
						|| message.contains(rb.getString("admp.mgmt.common.statmsg.successfully_modified"))
						|| message.contains(rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.successfully_restored_user"))
						|| message.contains(rb.getString("admp.mgmt.common.statmsg.successfully_deleted"))
						) { 
						auditObjectIdList.add(object_id);
						guidOUName.put(guid, ouNameForOrchestration);
					}
					audit_info.put("error_msg", auditMessage.toString());
					if(objectId == null) {
						objectId = audit_info.get("objectIdForNotification") != null ? (Integer) audit_info.get("objectIdForNotification") : 1;
					}
					if(reportIdForNotification == null) {
						reportIdForNotification = audit_info.get("reportIdForNotification") != null ? (Integer) audit_info.get("reportIdForNotification") : 1;
					} 
					if(audit_info.containsKey("actionIdList")) {
						actionIdList = (List<String>) audit_info.get("actionIdList");
					}
					HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
				}
				// Menu 31 and the ACE removal menu finish with a batch update from customData.
				if(menuId.equals(31L)){
					GPOMgmtHandler.updateDeleledLinks(customData);
				}
				else if(ReportMgmtHandler.REMOVE_ACE_MENU_ID.equals(menuId)) {
					GPOPermissionsListener l = (GPOPermissionsListener) params.get("listener");
					l.updateDeletedACEs(customData);
				}
				// With post-action sync on, restoring users refreshes the user data of the last
				// row's domain. Other menus sync the touched domains for the modified columns.
				if(ReportMgmtHandler.IS_POST_MGMT_ACTION_SYNC_NEEDED){
					if(menuId.equals(ReportMgmtHandler.RESTORE_USER_MENU_ID)){
						DomainHandler.updateDomainDatas(domainName, loginId, new String[] {"User"});
					} else {
						initiateSync(domainList, attributeList, getModifiedMgmtAttributeList(mgmtReportId), Boolean.TRUE);
					}
				}
				completedAction();
				
				updateResult = true;
				messageList.clear();
				CommonUtil.getPersistence().update(auditDataObj);		// To update Audit Details
				if(auditObjectIdList.size()>0){
					sIMFLogger.log(Level.INFO,"Orchestration check starts for report Id :: "+mgmtReportId+" :: 1015 ");
					OrchestrationTrigger orchestrationTrigger = null;
					// Orchestration gets the collected action names when any were gathered.
					if(actionList.isEmpty()) {
						orchestrationTrigger = new OrchestrationTrigger(auditDataObj,auditObjectIdList,guidOUName, objectId, resultList, loginId,(Integer) params.get("mgmtReportId"), domainName, rb);
					} else {
						orchestrationTrigger = new OrchestrationTrigger(auditDataObj,auditObjectIdList,guidOUName, objectId, resultList, loginId,(Integer) params.get("mgmtReportId"), actionList, domainName, rb);
					}
					orchestrationTrigger.start();
					MgmtNotificationListener notifyListener = new MgmtNotificationListener();
					if(actionIdList != null){
						notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,resultList,loginId,reportIdForNotification,actionIdList,domainName,rb,null,null,objectOUList, null);
					}else{
						notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,resultList,loginId,reportIdForNotification, domainName,rb,null,objectOUList);
					} 
				} 
			}
			catch (Exception ex) {
				ex.printStackTrace();
			} 
		}	
		public void addActionsList(Long menuId){
			// Adds one action name per row for menus 2, 3, 5, 6 and 7, so a batch of n rows adds n
			// identical entries. Other menus add nothing.
			switch ((int)(long)menuId) {
			case 2:
				actionList.add("Enable_1208");						// Enable Actions
				break;
			case 3:
				actionList.add("Disable_1208");						// Disable Actions
				break;
			case 5:
				actionList.add(DelegationUtil.PASSWORD_NEVER_EXPIRES_ACTION_ID.toString());		// Password Settings
				break;
			case 6:
				actionList.add(DelegationUtil.USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID.toString());		// Password Settings
				break;
			case 7:
				actionList.add(DelegationUtil.ACCOUNT_EXPIRES_USER_ACTION_ID.toString());			// Account Expires
				break;
			default:
				break;
			}
		}
	} 

	public ArrayList getReportAttributeList(){
		// Distinct LDAP names over all report tables, without the extra key attributes that
		// getAttributeList adds.
		ArrayList attributeList = new ArrayList();
		ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
		for(int i=0;i<tableNames.size();i++){
			ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i), reportId);
			for(int j=0;j<l.size();j++){
				Properties p = (Properties)l.get(j);
				String ldap =(String)p.get("ATTRIB_LDAP_NAME");
				if(!attributeList.contains(ldap)){
					attributeList.add(ldap);
				}
			}
		}
		return attributeList;
		
	}

	public ArrayList getModifiedColumns(Integer reportId){
		return ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
	}	

	public ArrayList getModifiedReportAttributeList(){
		ArrayList attributeList = new ArrayList();
		// Distinct LDAP names of the report's modified columns, in the order returned.
		ArrayList l = ReportAttributeHandler.getInstance().getModifiedColumns(reportId, new String[]{"ATTRIB_LDAP_NAME"}, null);
		for(int j=0;j<l.size();j++){
			Properties p = (Properties)l.get(j);
			String ldap =(String)p.get("ATTRIB_LDAP_NAME");
			if(!attributeList.contains(ldap)){
				attributeList.add(ldap);
			}
		}
		return attributeList;
	}

	/**
	 * Return the columns list which are modified in ReportMgmt 
	 * @param <b>mgmtReportId</b> ReportManagementId of the report. <b>Eg:</b> ADAMID
	 * @return <b>ArrayList</b> Columns List which are modified in ReportMgmt. <b>Eg:</b>Selected Columns 
	 */
	public ArrayList getModifiedMgmtAttributeList(Integer mgmtReportId){
	
		ArrayList attributeList =new ArrayList();
		JSONArray modifiedList = ReportAttributeHandler.getInstance().getModifiedColumns(mgmtReportId,new JSONArray());
		for(int j=0;j<modifiedList.length();j++){
			JSONObject p = modifiedList.getJSONObject(j);
			String ldap = (String) p.get("ATTRIB_LDAP_NAME");
			if(!attributeList.contains(ldap)){
				attributeList.add(ldap);
			}
		}
		return attributeList;
	}

	public void removeInputParams(ReportBean bean) {
	    return;
	}

	/**
	 * Return the rows object using ReportResultUtil.getRows() method
	 * @param <b>attributeList</b> Columns List of the report. <b>Eg:</b> Array list of Name of the object, Domain of the object etc.
	 * @param <b>attributeProp</b> Columns types list of the report. <b>Eg:</b> Array list of Type of the name column, Type of the domain name column etc.
	 * @param <b>ascending</b> sorted order of result.<b>Eg:</b>true - Ascending and false - Descending 
	 * @param <b>startIndex</b>   start index of the result needed in the result list. <b>Eg:</b> 1, 5, 10 etc.
	 * @param <b>numOfObjects</b>   number of results needed in the result list. <b>Eg:</b> 10, 50, 100 etc.
	 * @param <b>multipleValuesSids</b> Name of the columns which as multiple values
	 * @param <b>reportFilterCriteria</b> Filtering needed for the result.
	 * @param <b>columnSearchCriteria</b> Searching needed of the result.
	 * @param <b>reportFilterTableNames</b> tables used by the report filter.
	 * @param <b>viewOf</b> view of the report.
	 * @return returns the rows object using ReportResultUtil.getRows()
	 * @see ReportResultUtil
	 */
	 
	public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames,String viewOf) {
		// Reads rows of this generation, using this listener's table key and filter config.
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria,  columnSearchCriteria, this.tableKey, reportFilterTableNames,this.reportFilterConfig,viewOf);
    }

	 public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria,Criteria dbFilterCriteria,ArrayList tableNames, ArrayList reportFilterTableNames, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap ,String viewOf) {
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, dbFilterCriteria, tableNames, this.tableKey, reportFilterTableNames,this.reportFilterConfig, isMemberOfOrMembers, memberBasedCriteriaMap,viewOf);
	 }

	public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames) {
		// The cast selects the filter-config overload; a bare null would also match the overload
		// that ends with a String view name.
		return this.getRows(attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, reportFilterTableNames, (ReportFilterConfig)null);
	}

	@Override
    public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames, ReportFilterConfig reportFilterConfig) {
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria,  columnSearchCriteria, tableKey, reportFilterTableNames, reportFilterConfig);
    }

	 public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames,boolean isScheduledReport) {
		 // Delegates without a filter config.
		 return getRows( attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, reportFilterTableNames, isScheduledReport, null);
	 }

	 public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames,boolean isScheduledReport, ReportFilterConfig reportFilterConfig) {
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria,  columnSearchCriteria, tableKey, reportFilterTableNames, null, null, isScheduledReport, reportFilterConfig);
    }

    public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria,Criteria dbFilterCriteria,ArrayList reportFilterTableNames,boolean isScheduledReport,boolean isDistinct,String isMemberOfOrMembers, HashMap memberBasedCritMap,String viewOf) {
		// An empty table list and a null filter config are passed on to ReportResultUtil.
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, dbFilterCriteria, new ArrayList(), this.tableKey, reportFilterTableNames, null, null, isScheduledReport, isDistinct, (ReportFilterConfig)null, isMemberOfOrMembers, memberBasedCritMap,viewOf);
	}

	public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex,int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria,Criteria dbFilterCriteria,ArrayList reportFilterTableNames, String isMemberOfOrMembers, HashMap memberBasedCritMap,String viewOf) {
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, dbFilterCriteria, new ArrayList(), this.tableKey, reportFilterTableNames, null, null, false, false, (ReportFilterConfig)null, isMemberOfOrMembers, memberBasedCritMap,viewOf);
	}

	public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames ,boolean isScheduledReport,boolean isDistinct) {
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria,  columnSearchCriteria, tableKey, reportFilterTableNames, null, null, isScheduledReport, isDistinct);
	}

	public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames ,ReportReqParams reqParams,String intersect, boolean isScheduledReport , boolean isDistinct) {
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria,  columnSearchCriteria, tableKey, reportFilterTableNames, reqParams, intersect, isScheduledReport, isDistinct);
	}

	/**
	 * Set the report rows object and render the same in respective columns portion
	 * @param <b>request</b> HttpServletRequest for UI based request
	 * @param <b>bean</b> Report Bean
	 * @param <b>generationId</b> GeneraionId value
	 * @param <b>attributelist</b> Columns List of the  report. <b>Eg:</b> Array list of Name of the object, Domain of the object etc.
	 * @param <b>reqParams</b> ReportReqParams object includes various request parameters from UI based request. 
	 * @see ReportResultUtil
	 */
	 
	public void setReportRows(HttpServletRequest request, ReportBean bean, Long generationId, ArrayList attributelist,ReportReqParams reqParams) {
		ReportResultUtil.setReportRows(request, bean, generationId, attributelist, reqParams);
		
	}

	public void setReportRows(HttpServletRequest request, ReportBean bean, Long generationId, ArrayList attributelist, String action) {
		return;
	}

	public void fillObjectType(JSONArray list) {
		return;
	}	

	public ArrayList getSubReportACERows(String subReportId, int startIndex, int endIndex, Hashtable multipleValuesSids, Criteria crit){
		return null;
	}

	public ArrayList getACERows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int endIndex, Hashtable multipleValuesSids, Criteria crit){
	
		return ReportResultUtil.getACERows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, endIndex, multipleValuesSids, crit,tableKey);
	}

	public ArrayList getACERows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int endIndex, Hashtable multipleValuesSids, Criteria crit, String subReportId){
		return getACERows(attributeList, attributeProp, ascending, startIndex, endIndex, multipleValuesSids, crit, subReportId, null);
	}

	public ArrayList getACERows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int endIndex, Hashtable multipleValuesSids, Criteria crit, String subReportId, Long inputId){
		// subReportId and inputId are not used, so the rows match the basic form.
		return ReportResultUtil.getACERows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, endIndex, multipleValuesSids, crit,tableKey);
	}

	public void exportReport(int reportId, Long loginId, Long generationId, ReportTask listener, boolean zip, Long schedule_id, String storagePath, Integer count, ReportFilterConfig rfConfig) {
		this.exportReport(reportId, loginId, generationId, listener, zip, schedule_id, storagePath, count, rfConfig, null, null);
	}

	public void exportReport(int reportId, Long loginId, Long generationId, ReportTask listener, boolean zip, Long schedule_id, String storagePath, Integer count, ReportFilterConfig rfConfig, String description, ArrayList fileList) {
		// The generation id is listed under the result table in
		// ResultDataUtil.resultTableUsageHash while the export runs. The list for a table is
		// created on first use.
		ArrayList generatioIdList = ResultDataUtil.resultTableUsageHash.get(listener.getResultTableName());
		if (generatioIdList == null) {
			generatioIdList = new ArrayList();
			ResultDataUtil.resultTableUsageHash.put(listener.getResultTableName(), generatioIdList);
		}
		generatioIdList.add(generationId);
		try {
            ReportExportUtil.exportReport(reportId, loginId, generationId, listener, zip, schedule_id, storagePath, count,rfConfig, description, fileList);
        } catch(Exception e){
            e.printStackTrace();
        }
        finally {
                // Removed in finally, so a failed export also releases its entry.
                generatioIdList.remove(generationId);
        }
    }

    public void exportReport(Row reportDetails, String reportType, ArrayList attributelist, Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList,AbstractListener listener,ArrayList trusteesList,ReportReqParams reqParams)
    {
		AdventNetResourceBundle  rb = ResourceBundleMgr.getInstance().getBundle(request);
		// isPasswordPresent is static, so it reflects the most recent export of any listener.
		String password =PasswordUtil.getExportFilePassword(this.loginId);
		isPasswordPresent = password != null && !password.isEmpty(); 
		// Mail is sent when the request's send-mail parameters are non-empty. Then the template,
		// report id, login, bundle and comma-joined domain list of the generation are put into
		// inputParams.
		Boolean isSendMail = reqParams.getSendMailParams().length() > 0 ? true : false;
		inputParams.put("sendmail",isSendMail);
		Integer reportId =Integer.parseInt(request.getParameter("reportId"));
        String reportName = (String)reportDetails.get("REPORT_NAME");
        inputParams.put("reportList",reportList);
        inputParams.put("reportName",reportName);
		inputParams.put("trusteesList",trusteesList);
		if(isSendMail)
		{
			if(reqParams.getSendMailParams().has("templateName")) {
			inputParams.put("templateName", reqParams.getSendMailParams().get("templateName"));
			}
			inputParams.put("REPORT_ID",reportId);
			ArrayList domainList= ListenerUtil.getDomainList(reqParams.getGenerationId());
			String domainStr ="";

			for(int i=0; i < domainList.size(); i++) {
				if(i == 0){
					domainStr = (String)domainList.get(i);
				}else{
					domainStr += ","+(String)domainList.get(i);
				}
			}	
			inputParams.put("loginId",this.loginId);
			inputParams.put("rb",rb);
			inputParams.put("DOMAIN_NAME",domainStr);
		}
		ExportDataSource exportDS = new ExportDataSource(inputParams, attributelist, listener,reqParams);
		exportDS.handleRequestAndResponseParameters(request, response, reportType,isSendMail);
		ADMPExportFactory aef = new ADMPExportFactory();
		// An unknown report type gives no exporter and the export is skipped, but the mail
		// parameters are still set.
		ADMPExport exportObj = aef.createExportInstance(reportType);
		if(exportObj != null){
			exportObj.startMultiInputReportExport(exportDS);
		}
		ReportExportUtil.setMailParams(inputParams, isSendMail, password, reqParams, exportDS);	
    }

	public void exportReport(Row reportDetails, String reportType, ArrayList attributelist, Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList, AbstractListener listener, ArrayList trusteesList, ReportReqParams reqParams, String intersect) {
		String reportName = (String)reportDetails.get("REPORT_NAME");
		// Intersect exports fix the report list to "intersect" and do no mail handling.
		inputParams.put("reportList","intersect");
		inputParams.put("reportName",reportName);
		inputParams.put("trusteesList",trusteesList);
		ExportDataSource exportDS = new ExportDataSource(inputParams, attributelist, listener,reqParams);
		exportDS.handleRequestAndResponseParameters(request, response, reportType);
		ADMPExportFactory aef = new ADMPExportFactory();
		ADMPExport exportObj = aef.createExportInstance(reportType);
		if(exportObj != null){
			exportObj.startExport(exportDS);
		}
	}

	public void exportReport(Row reportDetails, String reportType, ArrayList attributelist, Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList,AbstractListener listener,ReportReqParams reqParams) {
			// Same flow as the trustee variant, minus the trustee list; the bundle is loaded only
			// when mail is sent.
			Boolean isSendMail = reqParams.getSendMailParams().length() > 0 ? true : false;
			inputParams.put("sendmail",isSendMail);
			String password =PasswordUtil.getExportFilePassword(this.loginId);
			isPasswordPresent = password != null && !password.isEmpty();
			String reportName = (String)reportDetails.get("REPORT_NAME");
			inputParams.put("reportList",reportList);
			inputParams.put("reportName",reportName);
			if(isSendMail){
				AdventNetResourceBundle  rb = ResourceBundleMgr.getInstance().getBundle(request);
				if(reqParams.getSendMailParams().has("templateName")) {
				inputParams.put("templateName", reqParams.getSendMailParams().get("templateName"));
				}
				Integer reportId =Integer.parseInt(request.getParameter("reportId"));
				inputParams.put("REPORT_ID",reportId);
				ArrayList domainList= ListenerUtil.getDomainList(reqParams.getGenerationId());
				String domainStr ="";

				for(int i=0; i < domainList.size(); i++) {
					if(i == 0){
						domainStr = (String)domainList.get(i);
					}else{
						domainStr += ","+(String)domainList.get(i);
					}
				}	
				inputParams.put("loginId",this.loginId);
				inputParams.put("DOMAIN_NAME",domainStr);
				inputParams.put("rb",rb);
			}
			ExportDataSource exportDS = new ExportDataSource(inputParams, attributelist, listener,reqParams);
			exportDS.handleRequestAndResponseParameters(request, response, reportType,isSendMail);
			ADMPExportFactory aef = new ADMPExportFactory();
			ADMPExport exportObj = aef.createExportInstance(reportType);
			if(exportObj != null){
				exportObj.startExport(exportDS);
			}
			ReportExportUtil.setMailParams(inputParams, isSendMail, password, reqParams, exportDS);	
		}

	/**
	 * Returns the containers list based on Container tags and UI based Container tree 
	 * @param <b>request</b> HttpServletRequest for UI based request
	 * @param <b>bean</b> Report Bean
	 * @return containerList <b>ArrayList</b> container list
	 * @see ListenerUtil
	 */
	public ArrayList getContainerList(HttpServletRequest request, ReportBean bean) {
		return ListenerUtil.getContainerList(request, bean, ouSelectedDomains);
	}

	public ArrayList getContainerList(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludeOUList, Hashtable domainVsExcludeChildOU) {
		return ListenerUtil.getContainerList(containerList,dnDomainNameMap,excludeOUList,domainVsExcludeChildOU);
	}

	/**
	 *<b>Returns the queue properties of this listener</b>
	 *
	 * @return <b>userProps</b> queue properties built by ListenerUtil.getQueueProps()
	 */
	public Hashtable getQueueProps() {
		return ListenerUtil.getQueueProps(this);
	}

	public ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop){
		// Passes this listener's domain and the shared bundle along with the column, attribute and
		// object values.
		return ListenerUtil.getDBCustomizedValues(this.domainName,columnName,ldapName,prop, this.rb);
	}

	public ArrayList getCustomFieldValues(ArrayList boolVal, ColumnDefinition cd, AdventNetResourceBundle rb) {
		return RowUtil.getCustomFieldValues(boolVal, cd, rb);
	}

	/**
	 *<b> Get the boolean values of Custom field columns </b>
	 *
	 * @param <b>boolVal</b> ArrayList boolean values. <b>Eg:</b> True, False
	 * @param <b>rb</b> resource bundle
	 * @return returns the boolean values of Custom field columns 
	 */
	public ArrayList getBooleanFieldValues(ArrayList boolVal, AdventNetResourceBundle rb) {
		return RowUtil.getBooleanFieldValues(boolVal, rb);
	}    

	public SelectQuery getCountSQ(Criteria subQueryCritreia, ArrayList reportFilterTableNames) {
		return ReportResultUtil.getCountSQ(subQueryCritreia, generationId, resultTableName, reportFilterTableNames, tableKey, null,Boolean.FALSE,"");
	}

	@Override
	public SelectQuery getCountSQ(Criteria subQueryCritreia, ArrayList reportFilterTableNames, ReportFilterConfig reportFilterConfig) {
		return ReportResultUtil.getCountSQ(subQueryCritreia, generationId, resultTableName, reportFilterTableNames, tableKey, reportFilterConfig);
	}   

	/**
	 *<b> Fills the customized single values of the given columns</b>
	 *
	 * @param <b>attributeList</b> columns list of the report
	 * @param <b>resultList</b> result list to fill with the customized single values 
	 * @param <b>loginId</b> login id
	 * @param <b>rb</b> resource bundle
	 */
	@Override
	public void getCustomizedSingleValues(ArrayList attributeList, ArrayList resultList, Long loginId, AdventNetResourceBundle rb) {
	    ListenerUtil.getCustomizedSingleValues(attributeList, resultList, loginId, rb);
	}

	/**
	 * This method will reset the Error Message and Guidlist.
	 */
	public void initializeActionVariables() {
		// updatedCount becomes 0 here, while a new listener starts at -1.
		this.errorMessage = null;
		this.guidList = new ArrayList();
		this.updatedCount=0;
	}

	public void updateAttributeList(ReportBean reportBean, ArrayList attributelist) {
		return;
	}

	public ArrayList updateAttributeList(ArrayList<Properties> processedColProps) {
		// To be overridden in Listeners
		return processedColProps;
	}

	/**
	 * Sets the error message.
	 */
	public void setErrorMessage(String message) {
	    this.errorMessage = message;
	}

	/**
	 * Sets the Error Message Keys.
	 */

	public void setErrorMessageKeys(String keys) {
	    this.errorMessageKeys = keys;
	}	

    public String getErrorMessageKeys() {
        return errorMessageKeys;
    }

    public void updateNativeErrorMessage(ReportReqParams reqParams) {

        // Builds errorMessage from errorList for each input id named in the result-view filters.
        // Distinct messages are joined with commas in filter order, so ids a and b with the same
        // message give it once. With no filters, errorMessage keeps its old value.
        JSONArray rvcFiltersArray = reqParams.getRvcFilters();

        try {
            if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {

                String[] inputFiltervalues = new String[rvcFiltersArray.length()];
                JSONObject rvcFilterObject = null;
                int index = 0;
                ArrayList<String> errorMessageList = new ArrayList();
                errorMessage = null;
                for (index = 0; index < rvcFiltersArray.length(); index++) {
                    rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
                    Iterator iterator = rvcFilterObject.keys();
                    while (iterator.hasNext()) {
                        String inputId = (String) iterator.next();
                        Hashtable errorValues = (Hashtable) errorList.get(inputId);
                        if (errorValues != null && !errorMessageList.contains(errorValues.get("ERROR_MESSAGE"))) {
                            if (errorMessage == null) {
                                errorMessage = (String) errorValues.get("ERROR_MESSAGE");
                            } else {
                                errorMessage = errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
                            }
                            errorMessageList.add((String) errorValues.get("ERROR_MESSAGE"));

                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    @Override
    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
        // A null argument leaves the current setting unchanged.
        if (isExcludeChildOU != null) {
            this.isExcludeChildOU = isExcludeChildOU;
        }
    }

    public void setIsDashboardRefresh(Boolean isDashboardRefresh) {
        this.isDashboardRefresh = isDashboardRefresh;
        // Turning refresh on starts a fresh error map; turning it off keeps the old one.
        if (isDashboardRefresh) {
            domainVsErrorData = new HashMap<>();
        }
    }

    public HashMap<String, HashMap<String, String>> getDashboardErrors() {
        return domainVsErrorData;
    }

    public void setNativeError(String domainName, Hashtable errorHash) {
        // Stores the code and message per domain, replacing any earlier entry for that domain.
        if (isDashboardRefresh && errorHash != null) {
            HashMap<String, String> errorData = new HashMap<>();
            errorData.put("ERROR_CODE", (String) errorHash.get("ERROR_CODE"));
            errorData.put("ERROR_MESSAGE", (String) errorHash.get("ERROR_MESSAGE"));
            domainVsErrorData.put(domainName, errorData);
        }
    }

    public void setNativeError(String domainName, String dCName, Hashtable errorHash) {
        try {
            // Appends this DC's error to a JSON array kept as text under
            // MULTI_DC_ERROR_JSON_ARRAY, so errors from several DCs of one domain accumulate. The
            // domain's entry is replaced by a map holding only that array, which drops any
            // single-DC code and message.
            if (isDashboardRefresh && errorHash != null) {
                JSONObject dCError = new JSONObject();
                dCError.put("DC_NAME", dCName);
                dCError.put("DOMAIN_NAME", domainName);
                dCError.put("ERROR_CODE", errorHash.get("ERROR_CODE"));
                dCError.put("ERROR_MESSAGE", errorHash.get("ERROR_MESSAGE"));
                JSONArray dCErrorArray = null;
                if (domainVsErrorData.get(domainName) != null) {
                    HashMap<String, String> errorData = domainVsErrorData.get(domainName);
                    if (errorData.get("MULTI_DC_ERROR_JSON_ARRAY") != null) {
                        dCErrorArray = new JSONArray(errorData.get("MULTI_DC_ERROR_JSON_ARRAY"));
                    }
                }

                if (dCErrorArray == null) {
                    dCErrorArray = new JSONArray();
                }

                dCErrorArray.put(dCError);
                HashMap<String, String> multiDCError = new HashMap<>();
                multiDCError.put("MULTI_DC_ERROR_JSON_ARRAY", dCErrorArray.toString());
                domainVsErrorData.put(domainName, multiDCError);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Hashtable getProperties() {
        // Hashtable does not accept null values, so baseTableName, resultTableName, title and
        // tableKey must be set. The management table is added only when it is present.
        Hashtable hash = new Hashtable();
        hash.put("baseTableName", this.baseTableName);
        hash.put("resultTableName", this.resultTableName);
        hash.put("title", this.title);
        if (this.mgmtResultTableName != null) {
            hash.put("mgmtResultTableName", this.mgmtResultTableName);
        }
        hash.put("tableKey", this.tableKey);
        return hash;
    }

    public String getSchedulerDomains(ArrayList containerList, Hashtable dnDomainNameMap) {
        return ListenerUtil.getSchedulerDomains(containerList, dnDomainNameMap);
    }

    protected Hashtable getTableColumns() {
        // Maps each report table to its column list with the key column first, leaving out columns
        // named password and tables with no columns. It also refreshes useTempTable and stores the
        // kept table names for addRow.
        Hashtable hash = new Hashtable();
        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
        useTempTable = ReportHandler.useTableName(resultTableName);
        int baseTableIndex = tableNames.indexOf(baseTableName);
        if (baseTableIndex > 0) {
            tableNames.remove(baseTableIndex);
            tableNames.add(0, baseTableName);
        }
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = (String) tableNames.get(i);
            ArrayList attributeList = new ArrayList();
            if (multiDC) {
                if (isScheduler && reportFilterConfig != null) {
                    attributeList = MultiDCUtil.getNonMultiDCAttribs(ReportAttributeHandler.getInstance().getScheduleAttributes(tableName, this.reportId, reportFilterConfig));
                } else {
                    attributeList = MultiDCUtil.getNonMultiDCAttribs(ReportAttributeHandler.getInstance().getAttributes(tableName, this.reportId));
                }
            } else {
                if (this.isSyncEnabled && ADSyncUtil.isSyncTable(tableName)) {
                    continue;
                }
                if (isScheduler && reportFilterConfig != null && !tableName.equalsIgnoreCase("ADSMGPODetails")) {
                    attributeList = ReportAttributeHandler.getInstance().getScheduleAttributes(tableName, this.reportId, reportFilterConfig, this);
                } else {
                    attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, this.reportId);
                }
            }
            ArrayList columns = new ArrayList();
            for (int j = 0; j < attributeList.size(); j++) {
                Properties p = (Properties) attributeList.get(j);
                String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                if (!columnName.equalsIgnoreCase("password")) {
                    columns.add(columnName);
                }
            }
            // The key column leads: UNIQUE_ID in temp-table mode, tableKey otherwise. For example,
            // [NAME, OBJECT_GUID] with key OBJECT_GUID becomes [OBJECT_GUID, NAME], and a missing
            // key is added.
            if (this.useTempTable && !columns.isEmpty()) {
                columns.remove("UNIQUE_ID");
                columns.add(0, "UNIQUE_ID");
                hash.put(tableName, columns);
            } else if (!columns.isEmpty()) {
                columns.remove(this.tableKey);
                columns.add(0, this.tableKey);
                hash.put(tableName, columns);
            }
        }
        // Hashtable key order does not keep the base-first order built above. addRow moves the
        // base table to the front again.
        this.tableNames = new ArrayList(hash.keySet());
        return hash;
    }

    protected ArrayList getMultiDCAttributes() {
        // processMultiDCAttribs is set when any multi-DC attribute exists, and it is never cleared
        // here.
        multiDCAttribProps = MultiDCUtil.getMultiDCAttributes(reportId);
        if (multiDCAttribProps.size() > 0) {
            processMultiDCAttribs = true;
        }
        return multiDCAttribProps;
    }

    protected ArrayList getBitLockerAttributes() {
        ArrayList attribute = new ArrayList();
        attribute.add("objectGUID");
        attribute.add("objectSID");
        attribute.add("bitlockerstatus");
        return attribute;
    }

    // Keeps only the result rows whose attribute value occurs more than once in the domain.
    protected void deriveData(String domainName, String attrbName, String tableName) {
        ArrayList res = new ArrayList();
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection connection = null;
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(attrbName);
            String dataType = colDef.getDataType();
            // The default value used to filter rows depends on the column type: "-" for CHAR,
            // otherwise the type's conversion of "0". Fixed fallbacks apply when that conversion
            // fails.
            String selctAttrbCol_defaultValue = "-";
            if (!dataType.equals("CHAR")) {
                try {
                    selctAttrbCol_defaultValue = MetaDataUtil.convert("0", dataType).toString();
                } catch (MetaDataException me) {
                    if (dataType.equals("INTEGER")) {
                        selctAttrbCol_defaultValue = "0";
                    } else if (dataType.equals("BIGINT")) {
                        selctAttrbCol_defaultValue = "0";
                    } else if (dataType.equals("BOOLEAN")) {
                        selctAttrbCol_defaultValue = "false";
                    }
                    me.printStackTrace();
                }
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addSelectColumn(Column.getColumn(tableName, attrbName));
            query.addSelectColumn(Column.getColumn(baseTableName, "DOMAIN_NAME"));
            // Only objects already in this generation's RDH_ result table are considered.
            query.addJoin(new Join(Table.getTable(baseTableName), Table.getTable("RDH_" + resultRegID), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn(tableName, attrbName), selctAttrbCol_defaultValue, 1);
            criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, 0));
            query.setCriteria(criteria);
            List<GroupByColumn> gbcList = new ArrayList<>();
            gbcList.add(new GroupByColumn(new Column(tableName, attrbName), true));
            gbcList.add(new GroupByColumn(new Column(baseTableName, "DOMAIN_NAME"), true));
            GroupByClause gbcl = new GroupByClause(gbcList, new Criteria(Column.getColumn(tableName, attrbName).count(), Integer.valueOf(1), 5));
            query.setGroupByClause(gbcl);
            if (!tableName.equalsIgnoreCase(baseTableName)) {
                query.addJoin(new Join(Table.getTable(baseTableName), Table.getTable(tableName), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 2));
            }
            // getResult returns the grouped values of the attribute.
            res = getResult(query, attrbName);
            ArrayList subList = new ArrayList();
            if (res.size() > 0) {
                // A second query finds the UNIQUE_IDs of result objects that hold any of those
                // values.
                SelectQuery subquery = new SelectQueryImpl(new Table(tableName));
                subquery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
                subquery.addSelectColumn(Column.getColumn("RDH_" + resultRegID, "UNIQUE_ID"));
                subquery.addSelectColumn(Column.getColumn(tableName, attrbName));
                Join subQueryjoin = new Join(Table.getTable(tableName), Table.getTable("RDH_" + resultRegID), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 2);
                subquery.addJoin(subQueryjoin);
                Object[] attrbVals = new Object[res.size()];
                for (int i = 0; i < res.size(); i++) {
                    attrbVals[i] = res.get(i);
                }
                Criteria crit = new Criteria(Column.getColumn(tableName, attrbName), attrbVals, 8);
                subquery.setCriteria(crit);
                DataObject subDataObj = CommonUtil.getPersistence().get(subquery);
                Iterator iter = subDataObj.getRows(tableName);
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    subList.add(r.get("UNIQUE_ID").toString());
                }
            }
            // The RDH_ table is emptied through the key criteria and then refilled only with the
            // matching ids. With no match it stays empty.
            if (subList.size() > 0) {
                Criteria crit = new Criteria(Column.getColumn("RDH_" + resultRegID, "UNIQUE_ID"), null, 1);
                CommonUtil.getPersistence().delete(crit);
                ReportHandler.addSIDReportResult(null, "RDH_" + resultRegID, subList);
            } else {
                Criteria crit = new Criteria(Column.getColumn("RDH_" + resultRegID, "UNIQUE_ID"), null, 1);
                CommonUtil.getPersistence().delete(crit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static ArrayList getResult(SelectQuery query, String column) {
        // Reads one column from a raw query. The data set and connection are closed in finally,
        // and a failure returns whatever was read so far.
        ArrayList result = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                result.add(dataSet.getValue(column));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }

    public int getIntersectCountSQ(Criteria crit, AbstractListener listener, Long generationId, ArrayList tableNames, ReportReqParams reqParams) {
        // Counts the distinct keys of the listener's result table that also appear in the
        // intersect subquery; crit and tableNames are not used.
        SelectQuery sq = null;
        int count = 0;
        try {
            Table resultTable = new Table(listener.resultTableName, "ResultTable");
            sq = new SelectQueryImpl(resultTable);
            Column column = Column.getColumn("ResultTable", listener.tableKey);
            Column countColumn = column.distinct();

            sq.addSelectColumn(countColumn.count());
            SelectQuery subInnerQuery = getIntersectSubquery(reqParams, listener.resultTableName, generationId, listener.tableKey);
            DerivedTable derivedTable = new DerivedTable("SubInnerQuerytable", subInnerQuery);
            sq.addJoin(new Join(resultTable, derivedTable, new String[]{listener.tableKey}, new String[]{listener.tableKey}, 2));

        } catch (Exception e) {
            e.printStackTrace();
        }
        count = DBUtil.getCount(sq);
        return count;
    }

    public DerivedTable getIntersectSubqueryTable(ReportReqParams reqParams, String resultTableName, Long generationId, String tableKey) {
        SelectQuery sq = getIntersectSubquery(reqParams, resultTableName, generationId, tableKey);
        DerivedTable derivedTable = new DerivedTable(resultTableName, sq);
        return derivedTable;
    }

    public SelectQuery getIntersectSubquery(ReportReqParams reqParams, String tableName, Long regId, String distinctCol)
    {
        // Builds one derived table per result-view filter input id, each selecting this
        // generation's rows for that input. Each later one is joined to the running result on the
        // distinct column, so inputs A, B and C give ((A join B) join C). With a single input, no
        // join is built and null is returned.
        JSONArray rvcFiltersArray = reqParams.getRvcFilters();
        String inputId;
        SelectQuery outerSubQuery = null;
        try 
        {
            String columnName = "INPUT_ID";
            String[] inputFiltervalues = new String[rvcFiltersArray.length()];   
            if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) 
            {
                for (int index = 0; index < rvcFiltersArray.length(); index++)
                {
                    JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
                    Iterator iterator = rvcFilterObject.keys();
                    while (iterator.hasNext())
                    {
                        inputId = (String)iterator.next();
                        // Each filter object is expected to hold one key; with several keys, the
                        // last one read wins.
                        inputFiltervalues[index] = inputId;
                    }
                }
            }

            // The aliases tableName0, tableName1 and so on let the same table appear once per
            // input.
            Table table = Table.getTable(tableName, tableName+"0");
            SelectQuery sq = new SelectQueryImpl(table);
            sq.addSelectColumn(Column.getColumn(tableName+"0",distinctCol));
            sq.addSelectColumn(Column.getColumn(tableName+"0","INPUT_ID"));
            sq.addSelectColumn(Column.getColumn(tableName+"0","REPORT_GENERATION_ID"));

            ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
            groupByColumnsList.add(Column.getColumn(tableName+"0",distinctCol));
            GroupByClause groupByClause = new GroupByClause(groupByColumnsList);

            Criteria resultTableCriteria = new Criteria(Column.getColumn(tableName+"0","REPORT_GENERATION_ID"),regId,0);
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

                outerSubQuery = new SelectQueryImpl(baseDerivedTable);
                outerSubQuery.addSelectColumn(Column.getColumn(baseDerivedTable.getTableAlias(),distinctCol));
                outerSubQuery.addSelectColumn(Column.getColumn(baseDerivedTable.getTableAlias(),"INPUT_ID"));
                outerSubQuery.addSelectColumn(Column.getColumn(baseDerivedTable.getTableAlias(),"REPORT_GENERATION_ID"));
                outerSubQuery.addJoin(new Join(baseDerivedTable, derivedTable, new String[]{distinctCol}, new String[]{distinctCol}, 2));
                baseDerivedTable = new DerivedTable(tableName+ "joined"+i,outerSubQuery);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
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
        // The default query is over a table with an empty name; subclasses provide the real query.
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

    private void addRangedAttributes(ArrayList viewAttrList,ArrayList attributesList){
       // Applied to both lists: member and primaryGroupID are kept in pairs, memberOf is replaced
       // by the pair, and any manager-derived attribute brings in manager. For example, [memberOf,
       // mail] becomes [mail, primaryGroupID, member].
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

    public ArrayList initiateSync(ArrayList domains, ArrayList attributeList, Boolean isGriddingOrExport) {
        // Uses the login's view columns as the view list.
        ArrayList<String>viewAttrList=getViewAttributeList(reportId,loginId);
            return initiateSync(domains, attributeList,viewAttrList, isGriddingOrExport);
        }

    public ArrayList initiateSync(ArrayList domains, ArrayList attributeList, ArrayList<String>viewAttrList, Boolean isGriddingOrExport)
    {
        try
        {
            adSyncLogger.info("InitiateSync for reportId " + reportId + " with regId :: " + generationId );
            // Sync runs only for temp-table reports whose listener supports it. Domains are
            // deduplicated and their details loaded with the admin login; a domain that fails to
            // load is printed and skipped.
            if(useTempTable && isSyncSupportedReport())
            {
                reportLogger.log(Level.FINE,"Initaite Sync for the generationId : "+generationId);
                ArrayList domainList = new ArrayList();
                ArrayList domainListProp = new ArrayList();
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
                
                // When isGriddingOrExport is true, no fetch attributes are passed, so the sync
                // works from view attributes alone.
                if(isGriddingOrExport)
                {
                    attributeList = null;
                }
                
                // For report ids above 1000 the attributes are synced through the view attribute list
                if(reportId > 1000){
                    
                   // Fetch attributes are merged into the view list, so both reach the sync as
                   // view attributes.
                   if(attributeList!=null)viewAttrList.addAll(attributeList);
                   attributeList=null;
                }
                // Ranged attributes: memberOf is replaced by member and primaryGroupID, which are always added together
                addRangedAttributes(viewAttrList,attributeList);
                
                // Report 22 first runs a contact sync and waits for it to finish.
                if(reportId.equals(22))
                {
                    ArrayList attrList = new ArrayList();
                    attrList.add(ADSyncConstants.CONTACT_SYNC_ATTR);
                    attrList.add("manager");
                    ADSyncUtil.runSyncAndWaitForCompletion(domainList,"CONTACT_REPORTS",attributeList,Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
                }
                // The two report ids named by these constants add the recovery GUID and password
                // attributes to the view list.
                if(reportId.equals(ReportConstants.BITLOCKER_ENABLED_COMPUTERS_REPORT_ID) || reportId.equals(ReportConstants.BITLOCKER_DISABLED_COMPUTERS_REPORT_ID)) {
                    if(!viewAttrList.contains("msFVE-RecoveryGuid")) {
                        viewAttrList.add("msFVE-RecoveryGuid");
                    }
                    if(!viewAttrList.contains("msFVE-RecoveryPassword")){
                        viewAttrList.add("msFVE-RecoveryPassword");
                    }
                }
                adSyncLogger.info("InitiateSync for reportId " + reportId + " with regId ::: " + generationId );
                // The sync starts only when some domain's details loaded. Otherwise
                // syncStatusObject keeps its previous value.
                if(domainListProp!=null&&!domainListProp.isEmpty()){
                    syncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(viewAttrList,attributeList,domainListProp,getSyncReportType(),loginId,Boolean.FALSE,new Hashtable(), 2, generationId,Boolean.FALSE);
                }
                // continueSyncAction is set again so syncCompleted waits for this sync.
                continueSyncAction = Boolean.TRUE;
                attributeList = getGuidAttributeList(); // use primary key to join result table with base table
                if (resultTableName.equals("ADSMUserSyncReportResult")) {
                    containsUniqueIdOnly = Boolean.TRUE;
                }
                
                // The status controller gets the sync object so it can follow its progress.
                if(statusController != null && syncStatusObject != null)
                {
                    statusController.setSyncStatusObject(syncStatusObject);
                }
                
                if(!isBulkModification){
                    tableKey = "UNIQUE_ID"; // use primary key to join result table with base table
                }
            }
            else if (useTempTable)
            {
                // Without sync support the temp table is still used: the key becomes UNIQUE_ID and
                // rows are built from the fetched attributes.
                reportLogger.log(Level.FINE, "Sync not supported for the generationId  : " + generationId);
                continueSyncAction = Boolean.TRUE;  // Sync not supported for this report
                if(resultTableName.equals("ADSMUserSyncReportResult")) {
                    containsUniqueIdOnly = Boolean.TRUE;
                }
                if(!isBulkModification){
                    tableKey = "UNIQUE_ID";
                }
                getSyncReportType();
                hasNonSyncSupportedAttribute = Boolean.TRUE;
            } else {
                // Without a temp table, addRow always builds rows, so this flag only changes
                // temp-table mode.
                reportLogger.log(Level.FINE, "Sync not supported for the generationId  : " + generationId);
                hasNonSyncSupportedAttribute = Boolean.TRUE;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // After a sync starts, this is the key-only list; the other branches return the list
        // unchanged.
        return attributeList;
    }    

    protected ArrayList runSchedulerSync(ReportFilterConfig reportFilterConfig, Hashtable dnDomainNameMap, ArrayList containerList) throws Exception {
        // Collects the distinct domain names mapped from the containers, refreshes useTempTable
        // and builds the attribute list from the filter config. That list is passed as both the
        // fetch and the view list. The sync-support flag fills the isGriddingOrExport slot, so
        // supported reports drop fetch attributes.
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
        
        useTempTable = ReportHandler.useTableName(resultTableName);
        
        ArrayList attributeList = getAttributeList(reportFilterConfig,useTempTable);
        checkAttributeList(attributeList);
        System.out.println("runSchedulerSync ::: "+attributeList.toString());
        attributeList = initiateSync(domains, attributeList,attributeList,isSyncSupportedReport());
        return attributeList;
    }

    protected void initAutomationSync(ArrayList attributeList, Hashtable dnDomainNameMap) throws Exception {
        
        // Only refreshes useTempTable; both arguments are unused.
        useTempTable = ReportHandler.useTableName(resultTableName);
    }

    protected ArrayList<String> getSyncReportType() {
        // Report types for the sync are looked up from the base table.
        ArrayList reportTypes = ReportsUtil.getReportTypes(baseTableName);
        return reportTypes;
    }

    protected boolean isSyncSupportedReport() {
        // True by default. An override returning false makes initiateSync skip syncing, and keeps
        // the key column in createRows rows for bulk modifications.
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
