/*
 * Produces the users-not-in-group report, for both interactive web requests and scheduled runs.
 * Both start and executeTask gather the selected groups as input rows, each carrying an INPUT_ID,
 * a name and a distinguished name. They hand these rows to the inner Action thread, which calls
 * ADHandler.getUsersNotInGroup once for every pairing of a group with a container and tags that
 * pair's queue work with the group's INPUT_ID. The scheduled path waits for the thread to finish;
 * the web path does not. The getReportResultFilterCriteria and getOutputfilterCriteria overloads
 * then narrow stored results by INPUT_ID, while updateUI streams progress scripts to the browser.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupNotUsersListener extends GroupUsersListener {
    
    public ArrayList objectGuidList = new ArrayList();
    
    
    /**
     * Fills the inherited desc field from the resource text; params supplies the group names and
     * then the domain, in the order that start and executeTask pass them.
     */
    public void getDescription(Object[] params){
        desc = MessageFormat.format(rb.getString("admp.reports.grp_reports.users_not_in_group.text.users_not_in_group_of"),params);
    }
    
    public String getCountDisplayMessage(){
        return this.noOfObjectsWithoutFilterMessage;
    }
    
    /**
     * Turns on the result-view output filter for this report; the label method below returns a
     * resource key, not display text.
     */
    public boolean isResultViewOutputFilterAvailable() {
        return true;
    }
    
    public String getOutputFilterLabelText(){
        return "admp.reports.group_report.text.showing_group_of";
    }
    
    /**
     * Called by the Action thread once per group and container pair, with dn as the container
     * searched and group as the group's distinguished name.
     */
    public void doAction(String domainName, Long loginId, String dn, String group, ArrayList attributeList, NativeListener listener) throws Exception{
        ADHandler.getUsersNotInGroup(domainName, loginId, dn, group, attributeList, listener);
    }
    
    /**
     * Passes totalCount, not updatedCount, to the status controller, and counts the row even when
     * no controller is set.
     */
    public void updateUICount(Properties uiValues, String objectClass,String guid){
        if(statusController!=null){
            statusController.updateStatus(uiValues, objectClass, guid, totalCount);
        }
        updatedCount++;
    }
    
    /**
     * Builds an INPUT_ID filter on the filter table from the request's rvc filters and also
     * gathers the stored error text of each selected input into errorMessage. Each filter object
     * contributes its key as an input id; if an object has several keys, the last one read fills
     * its slot. JSON or other failures are printed, and crit is returned as it stood at that
     * point.
     */
    public Criteria getReportResultFilterCriteria(ReportReqParams reqParams, Criteria crit) {
        JSONArray rvcFiltersArray = reqParams.getRvcFilters();
        try {
           String tempTableName = getFilterTableName();
            String columnName = "INPUT_ID";  
            if ((rvcFiltersArray != null) && (rvcFiltersArray.length() > 0)) {
                String[] inputFiltervalues = new String[rvcFiltersArray.length()];
                for (int index = 0; index < rvcFiltersArray.length(); index++) {
                    JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
                    Iterator iterator = rvcFilterObject.keys();
                    while (iterator.hasNext()) {
                        String inputId = (String) iterator.next();
                        inputFiltervalues[index] = inputId;
                        // errorList maps input ids to tables holding ERROR_MESSAGE; only inputs
                        // with a recorded error add text.
                        Hashtable errorValues = (Hashtable) this.errorList.get(inputId);
                        if (errorValues != null) {
                            if (errorMessage == null) {
                                errorMessage = (String) errorValues.get("ERROR_MESSAGE");
                            } 
                            else {
                                // The duplicate check is a substring test, so a message contained
                                // in an earlier one is also skipped. Example: with errorMessage
                                // "A,B", a new "B" is dropped and "C" gives "A,B,C".
                                if (!errorMessage.contains((String) errorValues.get("ERROR_MESSAGE"))) {
                                    errorMessage = errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
                                }
                            }
                        }
                    }
                    // This step sits inside the outer loop, so a criterion over inputFiltervalues
                    // is created and ANDed once per filter entry, each time with the slots filled
                    // so far.
                    if(crit == null){
                        crit = new Criteria(new Column(tempTableName, columnName),inputFiltervalues,8);
                    }
                    else{
                        crit = crit.and(new Criteria(new Column(tempTableName, columnName),inputFiltervalues,8));
                    }
                }
            }
        }
        catch(JSONException jsonEx){
            jsonEx.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return crit;
    }
    
    /**
     * Restricts results to one input. When the form lists selected input objects and inputId is
     * not among them, the criterion asks for INPUT_ID 0 instead; with an empty list, inputId is
     * used directly. Example: inputObjects ["4","7"] with inputId "9" gives INPUT_ID 0, while
     * inputId "7" gives "7". A missing inputObjects entry throws, is printed, and leaves crit
     * unchanged.
     */
    public Criteria getReportResultFilterCriteria(HttpServletRequest request, DynaValidatorForm bean, Criteria crit, String inputId) {
        try{
            String columnName = "INPUT_ID";  
            ArrayList inputObjects = (ArrayList)bean.get("inputObjects");
            if(!inputObjects.contains(inputId) && inputObjects.size() != 0){
                if(crit == null){
                    crit = new Criteria(new Column(resultTableName, columnName),0L,0);
                }
                else{
                    crit = crit.and(new Criteria(new Column(resultTableName, columnName),0L,0));
                }
            } 
            else{
                if(crit == null){
                    crit = new Criteria(new Column(resultTableName, columnName),inputId,0);
                }
                else{
                    crit = crit.and(new Criteria(new Column(resultTableName, columnName),inputId,0));
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return crit;
    }
    
    /**
     * Scheduler entry without exclusion tables; it delegates with both set to null.
     */
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig) {
        this.executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }
    
    /**
     * Runs a scheduled generation synchronously: records a new generation, turns each multi-valued
     * input into a group input row, starts the Action worker, and waits for completion before
     * marking the generation with status 1. excludedOUList and domainVsExcludeChildOU are not
     * used, and the worker receives null for its exclusion table, so every container is searched
     * with isExcludeChildOU false.
     */
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU,  ReportFilterConfig reportFilterConfig) {
        try {
            loginId = reportFilterConfig.getLoginId();
            this.isCompleted = false;
            String sidStr = "";
            String groupName = "";
            String groupNames="";
            ArrayList inputList = new ArrayList();
            Long scheduleId = reportFilterConfig.getScheduleId();
            String inputTableName = "ADSMReportObjectDNDetails";
            // Holds the input rows already stored for this report and schedule; matched by
            // SID_STRING, they let an input keep the INPUT_ID it had in earlier runs.
            DataObject destinationDO = ListenerUtil.getInputIdForSchedulerReportResult(reportId,scheduleId,inputTableName);
            // The domain comes from the first container only; an empty containerList throws here,
            // so the run is abandoned before any generation is recorded.
            domainName = (String) dnDomainNameMap.get(containerList.get(0));
            generationId = ReportHandler.addReportGenerationDetails(reportId,desc,loginId,reportFilterConfig.getGenerationType());
         // To find input id  
            Long inputId=0L;
            // sidStr and groupName are not reset between inputs, so an input lacking one of these
            // options keeps the previous input's value. Inputs that are not multi-valued are
            // skipped.
            for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
                if (admpInput.getIsMultiple()) {
                    for (FcOption fcOption : admpInput.getMultipleInput()) {
                        if (fcOption.getLabel().equalsIgnoreCase("SID_STRING")) {
                            sidStr = fcOption.getValue();
                        }
                        else if (fcOption.getLabel().equalsIgnoreCase("NAME")) {
                            groupName = fcOption.getValue();
                        }
                    }
                    // Resolves the group's distinguished name from its SID; a null result becomes
                    // an empty string because Hashtable.put rejects null values.
                    String groupDN = UserHandler.getUserDN(this.domainName, sidStr, loginId);
                    if (groupDN == null) {
                        groupDN = "";
                    }
                    // Joins names with semicolons for the description; for example, Sales then HR
                    // gives "Sales;HR".
                    if (groupNames.equals("")) {
                        groupNames = groupName;
                    }
                    else {
                        groupNames = groupNames + ";" + groupName;
                    }
                    Hashtable inputHash = new Hashtable();
                    inputHash.put("INPUT_NAME", groupName);
                    inputHash.put("DISTINGUISHED_NAME", groupDN);
                    inputHash.put("REPORT_GENERATION_ID", generationId);
                    Row inputRow = destinationDO.getRow(inputTableName, new Criteria(Column.getColumn(inputTableName,"SID_STRING"),sidStr,0));
                    // New inputs take ids from a counter starting at 0, while known inputs reuse
                    // UNIQUE_VALUE_MAPPING. Example: with no stored rows, three groups get 0, 1
                    // and 2.
                    if(inputRow == null){
                        inputHash.put("INPUT_ID",inputId++);
                    }
                    else{
                        inputHash.put("INPUT_ID",inputRow.get("UNIQUE_VALUE_MAPPING"));
                    }
                    inputList.add(inputHash);          
                }
            }
            // When the first container has no domain mapping, no worker is started and the
            // generation is never updated here.
            if (this.domainName != null) {
                String schedulerDomains = this.getSchedulerDomains(containerList, dnDomainNameMap);
                desc = MessageFormat.format(rb.getString("admp.reports.grp_reports.users_not_in_group.text.users_not_in_group_of"), new Object[] { groupNames,schedulerDomains });
                Map reportInputParams = new HashMap();
                reportInputParams.put("trusteesList", inputList);
                ArrayList attrList = this.runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);
                GroupNotUsersListener.Action action = new GroupNotUsersListener.Action(this.loginId, containerList, reportInputParams, attrList, this, dnDomainNameMap, null);
                action.start();
                // Polls in 200 ms steps until isCompleted becomes true, so executeTask returns
                // only after the worker has finished, and the generation update below follows the
                // search.
                while (!this.isCompleted) {
                    try {
                        Thread.sleep(200L);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Worker thread shared by the web and scheduler paths. It reads and writes the enclosing
     * listener's fields (domainName, generationId, errorMessage, the queue and the counters), so
     * two Actions on one listener would share that state.
     */
    public class Action extends Thread
    {
        private ArrayList containerList = null;
        private Map inputParams = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private Hashtable dnDomainNameMap = null;
        private Hashtable excludeContainerHash = null;
        private Long loginId = null;
        
        /**
         * excludeContainerHash maps a container DN to a Boolean; null means no container excludes
         * its child OUs.
         */
        public Action(final Long loginId, final ArrayList containerList, final Map inputParams, final ArrayList attributeList, final NativeListener li, final Hashtable map, final Hashtable excludeContainerHash) {
            this.loginId = loginId;
            this.containerList = containerList;
            this.inputParams = inputParams;
            this.attributeList = attributeList;
            this.listener = li;
            this.dnDomainNameMap = map;
            this.excludeContainerHash = excludeContainerHash;
        }
        
        @Override
        public void run() {
            // Resets guidList and registers with the queue and result-data handlers, keeping the
            // returned ids in queueRegID and resultRegID for the rest of the run.
            guidList = new ArrayList();
            Hashtable tableProps = getQueueProps();
            ArrayList objIdList = getObjIdList();
            queueRegID = QueueHandler.getInstance().registerForUpdate(objIdList, getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
            ArrayList inputsList = (ArrayList)inputParams.get("trusteesList");
            // Visits every group for every container: 2 groups and 3 containers give 6 doAction
            // calls, each followed by updateQueue.
            for(int i=0; i<inputsList.size(); i++){
                Hashtable inputValues = (Hashtable)inputsList.get(i);
                for (int j = 0; j < containerList.size(); ++j) {
                    try {
                        final String dn = (String) containerList.get(j);
                        Boolean isExcludeChildOU = Boolean.FALSE;
                        if (excludeContainerHash != null && excludeContainerHash.containsKey(dn)) {
                            isExcludeChildOU = (Boolean) excludeContainerHash.get(dn);
                        }
                        listener.setIsExcludeChildOU(isExcludeChildOU);
                        domainName = (String) dnDomainNameMap.get(dn);
                        setDomainName(domainName);
                        // Both tableProps and addlResultIps get the group's INPUT_ID before the
                        // queue is registered for this pair; the filter criteria in this class
                        // select on an INPUT_ID column.
                        tableProps.put("inputId", (Long)inputValues.get("INPUT_ID"));
                        addlResultIps.put("INPUT_ID", (Long)inputValues.get("INPUT_ID"));
                        queue.registerForUpdation(baseTableName, generationId, tableProps);
                        doAction(domainName,loginId,dn,(String)inputValues.get("DISTINGUISHED_NAME"),attributeList,listener);
                        updateQueue();
                    }
                    catch (LocalizedException e) {
                        e.printStackTrace();
                        errorMessage=e.getMessage(AbstractListener.rb);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        errorMessage=e.getMessage();
                    }
                }
            }
            // Counters are reset and completedAction is called even when every pair failed.
            updatedCount = 0;
            totalCount = 0;
            completedAction();
        }
    }

    /**
     * Looks up a group's name and distinguished name by GUID within one domain, using the first
     * matching row. No match or any failure yields an empty Properties. A null column value makes
     * Properties.put throw, which is caught and can leave only GROUP_NAME set.
     */
    public static Properties getGroupProp(String guid, String domainName){
        Properties prop = new Properties();
        try{
            String tableName = "ADSMGroupGeneralDetails";
            Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guid, 0);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(tableName, crit);
            if(!obj.isEmpty()){
                Row r = obj.getFirstRow(tableName);
                prop.put("GROUP_NAME" , (String)r.get("GROUP_NAME"));
                prop.put("DISTINGUISHED_NAME", (String)r.get("DISTINGUISHED_NAME"));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return prop;
    }
    
    /**
     * When the writer out is set, progress goes to the browser; otherwise the row script is
     * buffered in updateList, without any count update. Row scripts are sent for the first 25
     * updates only. Count updates go out for every update below 5000 and then for every hundredth.
     * Example: 4999 and 5000 are sent; 5001 to 5099 are not and skip the flush; 5100 is sent.
     */
    public void updateUI(String str){
        updatedCount++;
        if (out != null) {
            updateOutList();
            boolean flush = true;
            if (updatedCount <= 25 && str != null) {
                out.write("<script>if(this.load) updateUI(" + str + ")</script>");
            }
            if (updatedCount < 5000) {
                out.write("<script>updateCount(" + updatedCount + ")</script>");
            }
            else if (updatedCount % 100 == 0) {
                out.write("<script>updateCount(" + updatedCount + ")</script>");
            }
            else {
                flush = false;
            }
            if (flush) {
                out.flush();
            }
        }
        else if (str != null) {
            this.updateList.add("<script>updateUI(" + str + ")</script>"); 
        }
    }
    
    /**
     * Turns the selected objects under key, a JSON map of object id to name, into input tables
     * holding the name, the id, the DN from GroupHandler.getDN and the current generationId. Each
     * table goes to ListenerUtil.fillValues, and the list is stored as a request attribute named
     * key. start reads the attribute trusteesList, so that key feeds the worker. If any step
     * throws, the attribute is not set.
     */
    public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request){
        try{ 
            final Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            final String domain = params.getString("selectedDomain");
            final JSONObject selectedObjects = params.getJSONObject(key);
            final ArrayList valuesList = new ArrayList();
            final Iterator<String> idIter = selectedObjects.keys(); 
            while(idIter.hasNext()){
                final String id = idIter.next();
                final String inputName = selectedObjects.getString(id);
                final Hashtable inputs = new Hashtable();
                inputs.put("INPUT_NAME", inputName);
                inputs.put("INPUT_OBJECT_ID", id);
                inputs.put("DISTINGUISHED_NAME",GroupHandler.getDN(id,domain));
                inputs.put("REPORT_GENERATION_ID",this.generationId);
                ListenerUtil.fillValues(inputTable,this.reportId,inputs,this.generationId);
                valuesList.add(inputs);
            }
            request.setAttribute(key, valuesList);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Returns rvcFilter.trusteeList from the request JSON, or an empty array when either level is
     * missing.
     */
    public JSONArray getRvcFiltersArray(JSONObject reqParams){
        JSONArray rvcFiltersArray = new JSONArray();
        try{
            JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
            rvcFiltersArray = trusteeList.getJSONArray("trusteeList"); 
        }
        catch(JSONException jsonEx){
            jsonEx.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return rvcFiltersArray;
    }
    
    /**
     * Like the other variant, this one goes back to resultTableName when no table exists for
     * generationId. It also ANDs the IN criterion once, after every
     * filter has been read. Repeated error texts are not removed.
     */
    public Criteria getReportResultFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
        try{
           String tempTableName = getFilterTableName();
           // A missing rvcFilter or trusteeList throws JSONException, which is printed, and crit
           // is returned unchanged.
           JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
           JSONArray rvcFiltersArray = trusteeList.getJSONArray("trusteeList"); 
            String columnName = "INPUT_ID";  
            if ((rvcFiltersArray != null) && (rvcFiltersArray.length() > 0)) {
                String[] inputFiltervalues = new String[rvcFiltersArray.length()];
                for (int index = 0; index < rvcFiltersArray.length(); index++) {
                    JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
                    Iterator iterator = rvcFilterObject.keys();
                    while (iterator.hasNext()) {
                        String inputId = (String) iterator.next();
                        inputFiltervalues[index] = inputId;
                        Hashtable errorValues = (Hashtable) this.errorList.get(inputId);
                        if (errorValues != null) {
                            if (errorMessage == null) {
                                errorMessage = (String) errorValues.get("ERROR_MESSAGE");
                            } 
                            else {
                                errorMessage = errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
                            }
                        }
                    }
                }
                // Example: filters for ids "3" and "5" add one criterion over the array {"3","5"}
                // on the filter table's INPUT_ID.
                if(crit == null){
                    crit = new Criteria(Column.getColumn(tempTableName, columnName),inputFiltervalues,8);
                }
                else{
                    crit = crit.and(new Criteria(Column.getColumn(tempTableName, columnName),inputFiltervalues,8));
                }
            }
        }
        catch(JSONException jsonEx){
            jsonEx.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return crit;
    }
    
    /**
     * Web path: builds the input map from the request attribute trusteesList and the prepared
     * container details, and sets the description from gnameStr and the first domain. It then
     * starts the Action thread without waiting, so the response is not held until the search ends.
     * Unlike the scheduled path, the worker gets the exclusion table, and it uses
     * getAttributeList() after checkAttributeList has processed the argument.
     */
    @Override
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
       try{
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            checkAttributeList(attributeList);
            JSONObject params = new JSONObject(request.getParameter("params"));
            final Map inputParams = new HashMap();
            inputParams.put("trusteesList",request.getAttribute("trusteesList"));
            HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
            Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
            final ArrayList containerList = (ArrayList)containerDetails.get("containerList");
            ArrayList domains = (ArrayList)containerDetails.get("domains");
            String groupName = params.getString("gnameStr");
            String domainName = (String)domains.get(0);
            this.getDescription(new Object[] { groupName, domainName });
            GroupNotUsersListener.Action action=new GroupNotUsersListener.Action(loginId,containerList,inputParams,getAttributeList(),this, dnDomainNameMap, excludeContainerHash);
            action.start();
        }
       catch(Exception e){
           e.printStackTrace();
       }
    }
    
    /**
     * Adds an INPUT_ID equality test on the result table, ANDed with any existing criterion, so
     * the view shows the rows of one group input.
     */
    public Criteria getOutputfilterCriteria(Long inputId,ReportReqParams reqParams, Criteria crit){
        try{
            String columnName = "INPUT_ID";  
            if(crit == null){
                crit = new Criteria(Column.getColumn(resultTableName, columnName),inputId,0);
            }
            else{
                crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName),inputId,0));
            }      
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return crit;
    }
}
