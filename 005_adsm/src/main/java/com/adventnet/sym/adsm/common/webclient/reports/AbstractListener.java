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

/**
 * This is listener class used to build the query and retrieve data based on user / report configuration
 */

public abstract class AbstractListener implements com.adventnet.sym.adsm.common.server.model.NativeListener,ReportTask,RiskReportInterface{

    public static AdventNetResourceBundle rb = null;
    private Locale locale = null;
    protected static Logger reportLogger = Logger.getLogger("ReportLogger");
    protected static Logger adSyncLogger = Logger.getLogger("ADSyncLogger");
    protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    String className = AbstractListener.class.getName();
    Logger outLog = Logger.getLogger(className);
    protected Integer reportId = null;
    protected Long generationId = null;
    protected Long loginId = 1L;
    protected Long actionId = null;
    protected PrintWriter out = null;
    private static PrintWriter printWriter;
    protected boolean isCompleted = true;
    protected boolean continueAction = true;
    protected boolean continueSyncAction = true;
    protected long sleepMillis = 700;
    protected ArrayList updateList = null;
    protected StatusUpdater statusController = null;
    public ADSyncStatusObject multiSyncObject = null;
    protected DBQueue queue = null;
    protected Long queueRegID = null;
    protected Long multiSyncRegId = null;
    private static boolean isPasswordPresent = false;
    protected String indexPattern = null;
    protected ADSyncStatusObject syncStatusObject = null;

    protected Long resultRegID = null;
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
     * Key column used to match result rows to objects; it defaults to the object GUID.
     */
    protected String tableKey = "OBJECT_GUID";





    protected String resultTableName = null; //Table name created for result generation

    protected Boolean useTempTable = Boolean.FALSE;
    protected Boolean hasNonSyncSupportedAttribute = Boolean.FALSE;
    protected Boolean containsUniqueIdOnly = Boolean.FALSE;
    protected Boolean isBulkModification = Boolean.FALSE;
    protected boolean isExcludeChildOU=false;
    public String domainName = null;
    protected String dcName = null;
    protected boolean isDashboardRefresh = false;

    protected HashMap<String,HashMap<String, String>> domainVsErrorData=null;
    public ArrayList guidList = null;
    public ArrayList uiGuidList = null;
    private static OutputStream outputStream;

    protected String desc = "";
    protected String noOfObjectsMessage = "admp.reports.common.stat_msg.no_of_objects";
    protected String noOfObjectsWithoutFilterMessage = "admp.reports.common.stat_msg.no_of_objects_without_applying_report_filter";
    protected boolean updateDetails = true;
    protected String noOfObjects = null;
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

    protected int mgmtIds[]={1004, 1144, 1143, 1023, 1006, 1145, 1149};
    protected Long mgmtGenerationId=null;
    protected String mgmtResultTableName = null;
    protected Boolean isDomainStatusUpdate = false;
    protected int updatedCount = -1;
    protected int uiUpdateCount=100;
    protected int totalCount=0;
    protected int exportCount = 0;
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
    protected boolean multiDC=false;
    protected ArrayList multiDCAttribProps;
    protected ArrayList viewAttributeList;
    protected boolean resultUseTempFlag = true;
    protected boolean licenseExceed = false;
    protected boolean isPhotoAttribPresent=false;
    protected boolean returnData = false;
    protected Hashtable delegatedDomainOUMap=null;

    //Policy status per object GUID
    protected HashMap<String, HashMap> guidVsPolicyStatusMap = new HashMap<String, HashMap>();
    Hashtable<String, TableDefinition> tableDefHash = new Hashtable<String, TableDefinition>();
    protected ReportFilterConfig reportFilterConfig;
    protected ArrayList tableNames;
    protected boolean isDataReport =false;
    protected String moduleName = "";
    public ADMPAuthObject authObject = null;
    protected boolean isAllOUDelegated = false;
    protected HashMap ouAndExcludeMapForAction = null;
    protected boolean isAppendGroup = true;
    protected boolean isOUDelegation = true;
    protected Hashtable includeExcludeGroupOUMap = new Hashtable();
    ArrayList includeGroupOUList = new ArrayList();
    ArrayList excludeGroupOUList = new ArrayList();

    public AbstractListener() {

        updateList = new ArrayList();
        guidList = new ArrayList();
        uiGuidList = new ArrayList();
        errorList = new Hashtable();
        // The licensed object count is read once, when the listener is built.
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

        // Needs reportId, domainName and loginId to be set first; actionId is read again here from
        // reportId.
        actionId = ReportsUtil.getActionId(reportId);
        ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId,authObject);
        isAppendGroup = HelpdeskUtil.appendGroups(loginId);

        isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        // With OU-based delegation and a real action, the include and exclude group/OU map is
        // scoped to that action. Otherwise the login's map for the whole domain is used.
        if ((isOUDelegation&& actionId != null && actionId != 0)) {
                              includeExcludeGroupOUMap = (Hashtable) HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, actionId,isOUDelegation,authObject);
            // These keys may be missing from the map, which leaves the lists null.
            excludeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            includeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
        }
        else {
                     includeExcludeGroupOUMap = (Hashtable) HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName);
            excludeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            includeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
        }
        // Delegation counts as covering all OUs only when there are no action OU or exclude
        // entries and the group/OU map is empty.
        if (((ouAndExcludeMapForAction == null || ouAndExcludeMapForAction.isEmpty())) && includeExcludeGroupOUMap.isEmpty() ) {
            isAllOUDelegated = true;
        }
    }

    public void checkBoxes(HttpServletRequest request, ReportBean bean) {
        HashMap props = (HashMap) bean.get("filter");
        // Unchecked HTML checkboxes are not sent with the request, so each filter whose parameter
        // is missing is set to "false" in the bean's filter map.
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
        ArrayList<Hashtable<String,Object>> list = new ArrayList<Hashtable<String,Object>>();
        // When more than one entry holds "trusteesList", the last one wins. An empty list is
        // returned when none has it.
        for(Hashtable<String, ArrayList<Hashtable<String,Object>>> hash : cvcInputList ){
            
            if(hash.containsKey("trusteesList")){
             list =  hash.get("trusteesList");
            }
        }
        return list;
    }

    public JSONArray getReportInputParam(JSONArray cvcInputList) {
        JSONArray list = new JSONArray();
        try{
        // A JSON error stops the scan and returns whatever list was found so far, or an empty
        // array.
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
        // The restore-deleted-groups report uses category 1016 instead of the default 1003. Once
        // set, the field keeps 1016.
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
          if(updateList.size()>0 )
        {
            reportLogger.log(Level.INFO, "REPORT UPDATE COUNTS : " + updateList.size());
            // Sends at most 24 buffered scripts, yet clears the whole list afterwards, so any
            // entries past the 24th are never written.
            for(int i=0;i<updateList.size() && i<24;i++)
            {
                out.write((String)updateList.get(i));
                out.flush();
            }
            updateList.clear();
        }
    }

    /**
     * The status controller is updated first, when there is one, and then the row is pushed to the
     * page.
     */
    public void updateUI(Properties uiValues,String objectClass,String guid,String str){
        if(statusController !=null){
            statusController.updateStatus(uiValues,objectClass,guid);
        }
        updateUI(str);
    }


    public void updateUIfromDB(){
        // Reads the stored result rows for this registration from the table "RDH_" plus
        // resultRegID and sends any rows not yet shown to the page.
        Hashtable<Long, Properties> listUIValues = ReportResultUtil.getUIReportResultRows(baseTableName,"RDH_"+resultRegID,viewAttributeList,guidList);
        Enumeration<Long> enumerator = listUIValues.keys();
        while(enumerator.hasMoreElements()){
            Long uvhId = enumerator.nextElement();
            Properties uiValue = listUIValues.get(uvhId);
            if(uiValue != null){
                StringBuffer b = new StringBuffer();
                b.append("[");
                // Builds a script array literal with one quoted entry per view attribute, in
                // viewAttributeList order, e.g. ['a','-','c'].
                for(int i=0;i<viewAttributeList.size();i++){
                    Integer attributeId=(Integer)viewAttributeList.get(i);
                    b.append("'");
                    String s = (String)uiValue.get(attributeId);
                    // Blank and null values are shown as "-". Other values are mapped through
                    // ListenerUtil and the resource bundle and HTML-escaped before they are put in
                    // quotes, so a quote in the text cannot break the script array.
                    if(s != null && !s.trim().equalsIgnoreCase("")){
                        s=ListenerUtil.getDynamicUpdateValues(attributeId,s);
                        b.append(ClientUtil.htmlEscape(rb.getString(s)));
                    } else
                        b.append("-");
                    b.append("'");
                    if(i != (viewAttributeList.size()-1))
                        b.append(",");
                }
                b.append("]");
                // Rows already sent to the page are skipped, so reading the same result rows again
                // does not add them twice. uiGuidList holds the row ids as Long keys.
                if(!uiGuidList.contains(uvhId)){
                    updateUI(uiValue,null,uvhId.toString(),b.toString());
                    uiGuidList.add(uvhId);
                }
            }
        }
        // A batch of 24 or more rows marks the UI rows as updated. A smaller batch after more than
        // 25 updates raises uiUpdateCount by 100.
        if(listUIValues.size()>=24){
            isUIRowpdated = Boolean.TRUE;
         }
        else if(updatedCount>=25){
            uiUpdateCount =uiUpdateCount+100;
        }

    }

    /**
     * Counts the update without writing to the page, and passes totalCount to the status
     * controller.
     */
    public void updateUICount(Properties uiValues,String objectClass,String guid){
        if(statusController !=null){
            statusController.updateStatus(uiValues,objectClass,guid,totalCount);
        }
        updatedCount++;
    }

    protected void updateUI(String str){
        // The counter goes up even when no writer is attached, so the 25-row and 5000-update
        // thresholds count every update, not just the ones shown.
        updatedCount++;
        if(out!=null){
            updateOutList();
            boolean flush = true;
        // Only the first 25 updates carry row data to the page; after that only the running count
        // is written, so the browser is not flooded on large reports.
        if(updatedCount <= 25 && str!=null){
            out.write("<script>if(this.load) updateUI("+str+")</script>");
        }
        // The count is written on every update below 5000 and on every hundredth update after
        // that, e.g. 5100 and 5200 are written but 5150 is not. When nothing is written the flush
        // is skipped to save the cost.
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
            // With no writer attached, row scripts are held in updateList. The next updateUI call
            // that has a writer sends them through updateOutList.
            if(str != null){
                updateList.add("<script>updateUI("+str+")</script>");
            }
        }

    }


   /**
      * Performs the report's action.
      */
    protected abstract void doAction(String resultTableName1,Long loginId1,String categoryName,ArrayList delegatedAllDoamins,NativeListener out1)throws Exception;
    protected abstract void checkAttributeList(ArrayList attributeList);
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
        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        actionId = (Long)r.get("ACTION_ID");
        onClickText = (String)r.get("ONCLICK_TEXT");
        // The bundle is static and shared by every listener, so it is loaded only once here. The
        // request and locale init methods below replace it for all instances.
        if( rb == null)
        {
            rb = ResourceBundleMgr.getInstance().getBundle();
        }
        title = (String)r.get("REPORT_NAME");
        // Subclasses can override this to set their own index pattern; the base version leaves it
        // empty.
        setESIndexPattern();
    }
    public void shutDownQueue(){
    }
    public void init(HttpServletRequest request, com.adventnet.persistence.Row r)
    {
        reportLogger.log(Level.INFO,"REPORT QUEUE INITIALIZATION... ");
                HttpSession session = request.getSession();
        // The request locale picks the bundle, and since rb is static, this replaces the bundle
        // for every listener.
        Locale locale = request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);

        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        actionId = (Long)r.get("ACTION_ID");
        onClickText = (String)r.get("ONCLICK_TEXT");
        title = (String)r.get("REPORT_NAME");
        setGenerationId(request);
        setESIndexPattern();

    }

    public void setGenerationId(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // loginId is replaced by the session value here and may become null if the session does
        // not hold it.
        loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String generationIdStr = request.getParameter("generationId");
        // The literal text "null" is treated as a missing parameter. In that case the most recent
        // generation for this report and login is looked up instead.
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

}
