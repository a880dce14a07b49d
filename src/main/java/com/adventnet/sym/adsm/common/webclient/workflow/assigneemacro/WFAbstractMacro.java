/*
 * Tracks how many approvals each object of one workflow task has, using the task's rows of the
 * macro table cached in macroConfDataObj. init() loads those rows first, and then
 * initRequestDetails() reads the request's workflow process count, status and rule. From these it
 * derives the direct validation count, the current board status and the total number of
 * validations required. The fill methods attach managers, manager-group members or multiple
 * managers to the rows and persist them. approve() and reject() set VALIDATION_STATUS on a
 * technician's pending rows, and the count methods turn those statuses into per-object and overall
 * counts, where -1 marks a rejection.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacro;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Abstract class to populate a new task using macro
 * flow for task population
 * 1.Populate ::- need to override populate()
 * 	 2.fillManagerDetails
 * 3.Update ::- need to override updateValue(Object)
 */
public abstract class  WFAbstractMacro implements WFAssigneeMacro{
    private String macro;
    private String tableName;
    private Long requestId;
    private Long reqMonitorTaskId;
    /**
     * Validations counted outside this macro's rows: WORKFLOW_PROCESS_COUNT minus the macro count
     * at init, or -1 if the macro was already rejected. It seeds every object's count in
     * getValidatedCountHash(Boolean.FALSE).
     */
    private Integer directValidationCount;
    /**
     * Set to TRUE by init() only when the macro table already holds rows for this task.
     */
    private Boolean isDataPopulated = Boolean.FALSE;
    private String parentTableName;
    /**
     * Cached rows of the macro table for this task, loaded by init() and shared by every fill,
     * count, approve and reject method. Those methods edit these rows in place and then persist
     * the whole object, so init() must run before any of them.
     */
    public DataObject macroConfDataObj;
    /**
     * Current workflow element from the rule. getBoardTechnicians() uses it as the BOARD_ID when
     * filtering technicians.
     */
    private Integer wfStatus;
    private BusinessWorkflowRule businessWorkflowRule;
    /**
     * Number of validations an object needs. It stays null if the rule returns no element count.
     */
    private Integer totalValidationCount;
    private boolean isTaskBasedMgmt = false;

    /**
     * WFAbstractMacro constructor
     * @param requestId        - Request ID
     * @param reqMonitorTaskId - Request Monitor Task ID
     * @param macro            - Macro
     * @param tableName        - TableName
     * @param parentTableName  - Parent TableName
     */
    public WFAbstractMacro(Long requestId,Long reqMonitorTaskId,String macro,String tableName,String parentTableName) {
        // Only stores identifiers. No data is loaded until init() is called.
        super();
        this.requestId=requestId;
        this.reqMonitorTaskId = reqMonitorTaskId;
        this.macro=macro;
        this.tableName=tableName;
        this.parentTableName = parentTableName;
    }

    /**
     * To set the sMacro Name of the abstract Macro
     * @param sMacro
     */
    public void setMacro(String sMacro) {
        this.macro = sMacro;
    }
    /**
     * To get the Macro Name of this Abstract macro
     * @return
     */

    public String getMacro() {
        return macro;
    }

    /**
     * To get the Table name of this Abstract macro
     * @return tableName
     */

    public String getTableName() {
        return this.tableName;
    }

    /**
     * To get the parent Table Name
     * If the parent table is the physical dynamic form's
     * table, then parentTablename is urequest.request_id.dynamic_form_name
     * @return parentTableName
     */

    public String getParentTableName() {
        return this.parentTableName;
    }
    /**
     * To get the requestID of this Abstract macro
     * @return requestId
     */
    public Long getRequestId() {
        return this.requestId;
    }

    /**
     * To get requstMonitortaskID
     * @return reqMonitorTaskId
     */
    public Long getReqMonitorTaskId(){
        return this.reqMonitorTaskId;
    }

    /**
     *  to set the fag of  populatedData
     */
    public void setIsDataPopulated(Boolean isDataPopulated){
        this.isDataPopulated = isDataPopulated;
    }

    /**
     * To know whether the macro table has rows for this task
     * @return isDataPopulated
     */
    public Boolean isDataPopulated(){
        return isDataPopulated ;
    }


    /**
     * @param totalValidationCount
     * Set the total Validation Count to the Macro
     */

    private void setTotalValidationCount(Integer totalValidationCount) {
        this.totalValidationCount = totalValidationCount;
    }

    /**
     * @return the totalValidationCount
     * Return the total Validation Count
     */

    public Integer getTotalValidationCount() {
        return totalValidationCount;
    }

    /**
     * @param directValidationCount
     * Set the direct Validation count to the Abstract Macro
     */
    private void setDirectValidationCount(Integer directValidationCount) {
        this.directValidationCount = directValidationCount;
    }

    /**
     * @return
     * Return the Direct Validation count of the
     * macro, if an Assignee of the macro is also an assignee of the another assignee that directly able
     * to do the task on the output
     */

    protected Integer getDirectValidationCount() {
        return directValidationCount;
    }

    /**
     * Return the sum of Macro Validation Count and Direct Validation Count,
     * or -1 if rejected
     * @return
     */

    public Integer getValidatedCount() {
        // Example: process count 5 and macro count 2 at init give a direct count of 3. After one
        // more approval raises the macro count to 3, this returns 3 + 3 = 6.
        Integer macroValidationCount = getMacroValidatedCount();

        // A rejection wins over any approvals, so the direct count is not added to -1.
        if(macroValidationCount.equals(-1)){
            return macroValidationCount;
        }
        else{
            return getDirectValidationCount() + macroValidationCount ;
        }
    }

    /**
     * @param wfStatus
     */
    public void setWfStatus(Integer wfStatus) {
        this.wfStatus = wfStatus;
    }

    /**
     * @return the wfStatus
     */
    public Integer getWfStatus() {
        return wfStatus;
    }

    /**
     * Setting the business WotklwoRule
     * @param businessWorkflowRule
     */

    public void setBusinessWorkflowRule(BusinessWorkflowRule businessWorkflowRule) {
        this.businessWorkflowRule = businessWorkflowRule;
    }

    /**
     * Getting the BusinessWorkflowRule
     * @return BusinessWorkflowRule
     */

    public BusinessWorkflowRule getBusinessWorkflowRule() {
        return businessWorkflowRule;
    }

    /**
     * Task based Management macros
     * @param taskBasedMgmt
     */
    public void setIsTaskBasedMgmt(boolean taskBasedMgmt){
        this.isTaskBasedMgmt = taskBasedMgmt;
    }
    /**
     * To check it is task based management macro
     * @return boolean
     */
    public boolean getIsTaskBasedMgmt(){
        return this.isTaskBasedMgmt;
    }

    /**
     * Initialize the request details like
     * Workflow Process Count, Total TechnicianCount
     * And setting it to object level variables
     *
     */

    protected void initRequestDetails() {
        try {

            // Loads the request row. Its process count, status and rule id drive all the derived
            // fields set below.
            Criteria crit = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), getRequestId(), 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequests", crit);
            Row row = dataObject.getRow("ADSMRequests");
            Long count = (Long) row.get("WORKFLOW_PROCESS_COUNT");
            // Reads the cached macro rows, which is why init() loads macroConfDataObj before
            // calling this method.
            Integer macroValidationCount = getMacroValidatedCount();
            if (macroValidationCount.equals(-1)){
                setDirectValidationCount(macroValidationCount);
            }
            else {
                // Subtracts the approvals already recorded in the macro rows so they are not
                // counted twice. Example: count 5 and macro count 2 give 3.
                setDirectValidationCount(count.intValue()-macroValidationCount);
            }
            Integer status = (Integer) row.get("WORKFLOW_STATUS");
            Long ruleId = (Long) row.get("RULE_ID");
            BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
            setBusinessWorkflowRule(businessWorkflowRule);
            // The rule picks the current element from the stored status and process count. That
            // element then gives the required total below.
            Integer currentWorkflowStatus = businessWorkflowRule.getNextElement(status, count);
            setWfStatus(currentWorkflowStatus);
            Long actualWFPrcessCount = businessWorkflowRule.getWFElementCount(currentWorkflowStatus);
            if (actualWFPrcessCount != null) {
                setTotalValidationCount(actualWFPrcessCount.intValue());
            }

        } catch (Exception e) {
            // Any failure is only printed, which leaves the remaining fields unset or at their
            // earlier values.
            e.printStackTrace();
        }
    }

    /**
     * initialization for corresponding abstractMacro
     */
    public void init(){
        try{
            // Loads only this task's rows, selected by REQ_MONITOR_TASK_ID, into the shared cache.
            macroConfDataObj=CommonUtil.getPersistence().get(this.getTableName(),new Criteria(Column.getColumn(this.getTableName(),"REQ_MONITOR_TASK_ID"),this.getReqMonitorTaskId(),0));
            if((macroConfDataObj.size(this.getTableName())>0)){
                this.setIsDataPopulated(Boolean.TRUE);
            }
        } catch(Exception e){
            // A load failure is printed, and request details are still initialised afterwards.
            e.printStackTrace();
        }

        /**
         * initialize the requestDetails
         * available in the corresponding request
         */

        initRequestDetails();
    }
    /**
     * To populate the ManagerDetails
     * args hashtable with objectName as Key and ManagerDN as Value.
     */

    public void fillManagerDetails(Hashtable objectVsManagerDN){
        try{
            // Copies the DN values so duplicates can be removed before the single batch lookup of
            // manager details.
            ArrayList<String> managerDNList = new ArrayList(objectVsManagerDN.values());
            //Removing the duplicate ManagerDN's
            Set<String> set=new HashSet<String>(managerDNList);
            managerDNList.clear();
            managerDNList.addAll(set);
            Hashtable managerDetailsHash = WFAssigneeMacroUtil.getManagerDetails(managerDNList);
            Iterator it = macroConfDataObj.getRows(getTableName());
            ArrayList groupGuidList = new ArrayList();
            while (it.hasNext()) {
                Row row =(Row) it.next();
                // The row's object-column value is the key into objectVsManagerDN. Rows with no or
                // empty manager DN are left untouched.
                Object object = row.get(getObjectColumn());
                String managerDN = (String)objectVsManagerDN.get(object);
                if(managerDN != null && !managerDN.equals(""))
                {
					Hashtable managerDetails = (Hashtable) managerDetailsHash.get(managerDN);
					row.set("MANAGER_DISTINGUISHED_NAME", managerDN);
					// If no details were found, only the DN is stored on the row.
					if (managerDetails != null) {
						if (((String) managerDetails.get("OBJECT_CLASS")).equalsIgnoreCase("USER")) {
							row.set("MANAGER_GUID", (String) managerDetails.get("OBJECT_GUID"));
							row.set("LOGIN_ID", (Long) managerDetails.get("LOGIN_ID"));
						} else if (((String) managerDetails.get("OBJECT_CLASS")).equalsIgnoreCase("GROUP")) {
							row.set("MANAGER_GROUP_GUID", (String) managerDetails.get("OBJECT_GUID"));
							String groupGuid = (String) managerDetails.get("OBJECT_GUID");
							if (!groupGuidList.contains(groupGuid)) {
								groupGuidList.add(groupGuid);
							}
						}
					}
					macroConfDataObj.updateRow(row);
                }

            }
            // Persists the manager fields before group expansion, because
            // fillManagerGroupMembers() selects rows by the MANAGER_GROUP_GUID values set above.
            CommonUtil.getPersistence().update(macroConfDataObj);
            if (groupGuidList.size() > 0) {
                this.fillManagerGroupMembers(groupGuidList);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * To fill the manager group members
     * @param groupGuidList->contains the listGuid of the groups to which it needs to fill the technician details
     */
    public void fillManagerGroupMembers(ArrayList groupGuidList) {
        try {
            Hashtable<String, ArrayList<Long>> guidvsLoginIdArray = WFAssigneeMacroUtil.getManagerGroupMemberTech(groupGuidList);
            ArrayList<Row>memberRowList=new ArrayList<>();
            // Picks only the cached rows whose MANAGER_GROUP_GUID is among the given groups. Rows
            // with a user manager are skipped.
            Criteria crit = new Criteria(Column.getColumn(getTableName(), "MANAGER_GROUP_GUID"), groupGuidList.toArray(), 8);
            Iterator it = macroConfDataObj.getRows(getTableName(),crit);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String groupGuid = (String) row.get("MANAGER_GROUP_GUID");
                ArrayList<Long> loginIdArray = guidvsLoginIdArray.get(groupGuid);
                if (loginIdArray != null) {
                    // One copy per member. Example: a group row whose group has 3 members yields 3
                    // new rows with those logins, and the original group row stays as it is.
                    for (Long loginId : loginIdArray) {
                        Row memberRow=new Row(this.getTableName());
                        List<String> columnList=row.getColumns();
                        for(String column:columnList){
                            // UNIQUE_ID is not copied, so each copy does not carry the source
                            // row's id.
                            if(!column.equalsIgnoreCase("UNIQUE_ID")){
                                memberRow.set(column,row.get(column));
                            }
                        }
                        memberRow.set("LOGIN_ID",loginId);
                        memberRowList.add(memberRow);
                    }
                }
            }
            // New rows are collected first and added after the iteration, so the DataObject is not
            // changed while it is being iterated.
            for(Row row:memberRowList){
                macroConfDataObj.addRow(row);
            }
            // Writes to the database only when at least one member row was created.
            if (memberRowList.size() > 0) {
                CommonUtil.getPersistence().update(macroConfDataObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To fill Multimanagers details in Abstract macro
     * @param objectVsMultiManagersDetails is  a ArraList<HashMap> object of Object(objectName):HashMap<UserDetail<Key,UserDetailValue>>
     * @param isResourceOwner -> rows are matched by SERVER_VALUE instead of OBJECT_GUID
     */
    @SuppressWarnings("rawtypes")
    public void fillMultiManagersDetails(Hashtable<Object,ArrayList<HashMap<String,String>>> objectVsMultiManagersDetails,Boolean isResourceOwner){
        try{
            // Manager details are turned into login ids through this GUID-to-login mapping.
            // Managers without a mapping are dropped.
            Hashtable<String, Long> guidVsLoginId = HelpdeskUtil.getGuidVsLoginIdMapping();
            Hashtable<String, HashMap<Long,HashMap<String,String>>> guidvsManagerDetail = new Hashtable<String, HashMap<Long,HashMap<String, String>>>();
            Set<Object>guidSet = objectVsMultiManagersDetails.keySet();
            String guid = null;
            for (Object guidTmp : guidSet) {
                // Each key is cast to String, so keys must be GUID or server-value strings. Any
                // other type throws, and the whole method aborts into the catch block.
                guid = (String)guidTmp;
                ArrayList<HashMap<String, String>> managerDetails = objectVsMultiManagersDetails.get(guid);
                HashMap<Long, HashMap<String, String>> managerLoginIdVsDetail = new HashMap<Long, HashMap<String, String>>();
                HashMap<String, String> managerDetail = null;
                for (int j=0;j<managerDetails.size();j++) {
                    managerDetail = managerDetails.get(j);
                    String managerGuid = managerDetail.get("OBJECT_GUID");
                    Long loginId = guidVsLoginId.get(managerGuid);
                    // The first detail seen for each login is kept, so a manager listed twice
                    // yields one row.
                    if(loginId != null && !managerLoginIdVsDetail.containsKey(loginId)){
                        managerLoginIdVsDetail.put(loginId, managerDetail);
                    }
                }
                guidvsManagerDetail.put(guid, managerLoginIdVsDetail);
            }

            Iterator it = macroConfDataObj.getRows(getTableName());
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            while (it.hasNext()) {
                Row row =(Row) it.next();
                Object object = null;
                Long uniqueId = null;
                // Resource-owner rows are matched on SERVER_VALUE and keyed by their
                // multiple-input id. Other rows are matched on OBJECT_GUID and keyed by their
                // result id.
                if(isResourceOwner){
                    object = row.get("SERVER_VALUE");
                    uniqueId = row.getLong("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID");
                }
                else{
                    object = row.get("OBJECT_GUID");
                    uniqueId = row.getLong("REQ_MONITOR_TASK_RESULT_ID");
                }
                String objectGuid = row.getString("OBJECT_GUID");
                HashMap<Long,HashMap<String,String>> managerLoginIdVsDetail = guidvsManagerDetail.get(object);
                if(managerLoginIdVsDetail!=null){
                    int managerCount = managerLoginIdVsDetail.size();
                    // Key order comes from the HashMap, so which manager lands on the existing row
                    // is not the order of the input list.
                    Long[] managerLoginIds = managerLoginIdVsDetail.keySet().toArray(new Long[0]);
                    for (int i=0; i<managerCount; i++) {
                        Long loginId = managerLoginIds[i];
                        HashMap<String,String> managerDetail = managerLoginIdVsDetail.get(loginId);
                        // The first manager overwrites the existing row, and each further manager
                        // gets a new row. Example: three mapped managers give one updated row plus
                        // two new rows.
                        if (i==0) {
                            row.set("MANAGER_DISTINGUISHED_NAME",managerDetail.get("DISTINGUISHED_NAME"));
                            row.set("MANAGER_GUID",(String)managerDetail.get("OBJECT_GUID"));
                            row.set("LOGIN_ID",loginId);
                            macroConfDataObj.updateRow(row);
                        }
                        else{
                            // New rows carry only the task id, the matching id column,
                            // SERVER_VALUE for resource owners, OBJECT_GUID and the manager
                            // fields.
                            Row memberRow=new Row(this.getTableName());
                            memberRow.set("REQ_MONITOR_TASK_ID",this.getReqMonitorTaskId());
                            memberRow.set(isResourceOwner ? "REQ_MONITOR_TASK_MULTIPLE_INPUT_ID" : "REQ_MONITOR_TASK_RESULT_ID",uniqueId);
                            if(isResourceOwner){
                                memberRow.set("SERVER_VALUE",object);
                            }
                            memberRow.set("OBJECT_GUID",objectGuid);
                            memberRow.set("MANAGER_DISTINGUISHED_NAME",managerDetail.get("DISTINGUISHED_NAME"));
                            memberRow.set("MANAGER_GUID",(String)managerDetail.get("OBJECT_GUID"));
                            memberRow.set("LOGIN_ID",loginId);
                            dataObject.addRow(memberRow);
                        }
                    }
                }
            }
            // Extra rows live in a separate DataObject while the cache is iterated, and are merged
            // in afterwards before persisting.
            macroConfDataObj.merge(dataObject);
            CommonUtil.getPersistence().update(macroConfDataObj);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resets every row's status to null and persists it, so all macro counts restart at zero.
     * Returns FALSE if anything fails.
     */
    public Boolean clearStatusColumn(){
        Boolean flag= Boolean.TRUE;
        try {
            Iterator it = macroConfDataObj.getRows(getTableName());
            while (it.hasNext()) {
                Row row = (Row) it.next();
                row.set("VALIDATION_STATUS",null);
                macroConfDataObj.updateRow(row);
            }
            CommonUtil.getPersistence().update(macroConfDataObj);
        } catch (Exception e) {
            flag=Boolean.FALSE;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Deletes the cached rows selected by the UNIQUE_ID criteria and persists the deletion.
     * Returns false on failure.
     */
    public Boolean clearTask(){
        boolean success=true;
        try {
            this.macroConfDataObj.deleteRows(this.getTableName(), new Criteria(Column.getColumn(this.getTableName(), "UNIQUE_ID"), null, 1));
            CommonUtil.getPersistence().update(macroConfDataObj);
        } catch (Exception e) {
            success=false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Counts approvals from this macro's rows only, with each object starting at 0.
     */
    public Hashtable<Object, Integer> getMacroValidatedCountHash() {
        return getValidatedCountHash(Boolean.TRUE);
    }

    /**
     * Counts that also include the direct validation count as each object's starting value.
     */
    public Hashtable<Object, Integer> getValidatedCountHash(){
        return getValidatedCountHash(Boolean.FALSE);
    }


    /**
     * Args→Object	objectName, Integer count.
     * Explanation of what it does →This method will give you the no of validation done(by a technician) for each object.
     * A rejected object gets -1.
     */
    public Hashtable<Object, Integer> getValidatedCountHash(Boolean isMacro){
        // Example with isMacro TRUE: object A with rows TRUE, TRUE, null gets 2. With isMacro
        // FALSE and a direct count of 3 it gets 5.
        Hashtable<Object, Integer> validatedCountHash = new Hashtable<Object, Integer>();

        try {
            Iterator it = macroConfDataObj.getRows(getTableName());
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Object object = row.get(this.getObjectColumn());
                Boolean status = (Boolean) row.get("VALIDATION_STATUS");
                Integer validatedCount = validatedCountHash.get(object);
                // The first row for an object registers it, so an object whose rows all have a
                // null status still appears with its starting count.
                if (validatedCount == null) {
                    if(isMacro){
                        validatedCount = 0;
                    }else{
                        validatedCount = ((WFAbstractMacro)this).getDirectValidationCount();
                    }
                    validatedCountHash.put(object, validatedCount);
                }
                // Once an object is -1, later approvals cannot raise it again, so a rejection is
                // final for that object. A negative starting value behaves the same way.
                if (status!=null && status && !validatedCount.equals(-1)) {
                    validatedCount++;
                    validatedCountHash.put(object, validatedCount);
                } else if(status!=null && !status) {
                    // Rejected
                    validatedCountHash.put(object, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return validatedCountHash;
    }

    /**
     * Returns the smallest count among the objects that are not rejected. Example: {A:2, B:-1,
     * C:1} gives 1.
     */
    public Integer getMacroValidatedCount() {
        Integer minValidatedCount = 0;
        Boolean isFirstValue = Boolean.TRUE;
        Boolean isRejected = Boolean.TRUE;

        Hashtable validatedCountHash = getMacroValidatedCountHash();
        Set<Object> keys = validatedCountHash.keySet();
        Iterator<Object> itr = keys.iterator();

        while (itr.hasNext()) {
            Object object = itr.next();
            Integer count = (Integer) validatedCountHash.get(object);
            if (isRejected && !count.equals(-1)) {
                isRejected = Boolean.FALSE;
            }
            if (!count.equals(-1) && (isFirstValue || (count < minValidatedCount))) {
                minValidatedCount = count;
                isFirstValue = Boolean.FALSE;
            }
        }

        // Returns -1 only when every object is rejected. An empty table gives 0.
        if (isRejected && (validatedCountHash.size()>0))
            minValidatedCount  = -1;

        return minValidatedCount;
    }

    /**
     * Collects the distinct logins on rows selected by the LOGIN_ID and VALIDATION_STATUS criteria
     * whose object still needs validation. It then narrows them to members of the current board.
     */
    public ArrayList<Long> getYetToValidateTechnicians() {
        ArrayList yetToValidateTechnicians = new ArrayList();
        try {
            ArrayList<Object> objectList = getYetToValidateObjects();
            Criteria crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), null, 1);
            crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, 0));
            Iterator it = macroConfDataObj.getRows(getTableName(), crit);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Object object = row.get(getObjectColumn());
                if (objectList.contains(object)) {
                    Long loginId = (Long) row.get("LOGIN_ID");
                    if (!yetToValidateTechnicians.contains(loginId)) {
                        yetToValidateTechnicians.add(loginId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getBoardTechnicians(yetToValidateTechnicians);
    }

    /**
     * Fetches the Technicians who are already taken action for the current Assignee
     * @return
     */

    public ArrayList<Long> getValidatedTechncians() {
        // Collects the distinct logins on rows selected by the LOGIN_ID and VALIDATION_STATUS
        // criteria, for every object, and narrows them to board members.
        ArrayList validatedTechnicians = new ArrayList();
        try {
            Criteria crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), null, 1);
            crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, 1));
            Iterator it = macroConfDataObj.getRows(getTableName(), crit);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long loginId = (Long) row.get("LOGIN_ID");
                if (!validatedTechnicians.contains(loginId)) {
                    validatedTechnicians.add(loginId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getBoardTechnicians(validatedTechnicians);
    }

    /**
     * Returns the objects which are neither rejected nor have reached
     * the total validation count.
     */
    public ArrayList<Object> getYetToValidateObjects() {
        // Uses counts that include the direct validation count. Example: with a total of 3, a
        // direct count of 1 and one approval, the object is at 2 and is still pending.
        ArrayList<Object> idList = new ArrayList<Object>();

        Hashtable validatedCountHash = this.getValidatedCountHash();
        Set<Object> keys = validatedCountHash.keySet();
        Iterator<Object> itr = keys.iterator();

        while (itr.hasNext()) {
            Object object = itr.next();
            Integer count = (Integer) validatedCountHash.get(object);
            if (!count.equals(-1) && (count < getTotalValidationCount())) {
                idList.add(object);
            }
        }

        return idList;
    }
    /**
     * Update the DB and returns the no of Validation done
     */
    public Integer approve(Long loginId) {
        // Pending objects are fixed before any update, so rows for objects that are already
        // complete or rejected stay unchanged.
        ArrayList<Object> objectList = getYetToValidateObjects();
        try {
            Criteria crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, 0);
            crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, 0));
            Iterator it = macroConfDataObj.getRows(getTableName(), crit);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Object object = row.get(getObjectColumn());
                // Marks only this technician's rows that have no status yet. The other
                // technicians' rows for the same object are left for them.
                if (objectList.contains(object)) {
                    row.set("VALIDATION_STATUS",Boolean.valueOf(true));
                    macroConfDataObj.updateRow(row);
                }
            }
            CommonUtil.getPersistence().update(macroConfDataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The returned count reflects the change just saved, through getValidatedCount().
        return getValidatedCount();
    }

    /**
     * Update the DB and returns the no of Validation done
     */
    public Integer reject(Long loginId) {
        // Uses the same selection as approve(), but stores FALSE, which turns each affected
        // object's count into -1.
        ArrayList<Object> objectList = getYetToValidateObjects();
        try {
            Criteria crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, 0);
            crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, 0));
            Iterator it = macroConfDataObj.getRows(getTableName(), crit);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Object object = row.get(getObjectColumn());
                if (objectList.contains(object)) {
                    row.set("VALIDATION_STATUS",Boolean.valueOf(false));
                    macroConfDataObj.updateRow(row);
                }
            }
            CommonUtil.getPersistence().update(macroConfDataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is -1 only if every object is now rejected. Otherwise it is the sum built
        // from the objects that are not rejected.
        return getValidatedCount();
    }

    /**
     * Keeps only logins that have a member row for the board equal to wfStatus. An empty input
     * returns an empty list without any query.
     */
    public ArrayList getBoardTechnicians(ArrayList tehnicianList){
        ArrayList list=new ArrayList();
        try{
            if(tehnicianList.size()>0){
                Integer status = getWfStatus();
                Iterator<?> it = CommonUtil.getPersistence().get(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"), status, 0).and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "LOGIN_ID"), tehnicianList.toArray(), 8)).getRows(WorkFlowUserHandler.ADSM_BOARD_MEMBERS);
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    Long loginId = (Long)row.get("LOGIN_ID");
                    list.add(loginId);
                }

                // The admin login is kept whenever it is in the input, whether or not it is a
                // board member.
                if(tehnicianList.contains(CommonUtil.ADMIN_LOGIN_ID)) {
                    list.add(CommonUtil.ADMIN_LOGIN_ID);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return list;
    }

    //If this macro does not change the object attribute,the implementation of this method will be empty.
    public void updateValue(Object uniqueObjectId){

    }


    /**
     * Builds the macro's rows for the task. Callers get the result as a raw list.
     */
    public abstract ArrayList populate();


    /**
     * Defaults to FALSE. Subclasses that track object history override it.
     */
    public Boolean isObjectHistoryAvailable(){
        return Boolean.FALSE;
    };

    /**
     * Names the column whose value identifies an object. Counting, approval and manager filling
     * all group rows by this value.
     */
    public abstract String getObjectColumn();

    public abstract Criteria getCriteriaForTechnician(Long loginId);

    public abstract Hashtable getObjectsForTechnician(Long loginId);

    public abstract  Boolean removeRejectedObjects();

    public abstract Hashtable<Long,ArrayList> getRejectedObjects();

    public abstract Boolean isObjectStatusAvailable();

    public abstract Boolean isInputStatusAvailable();

    /**
     * To get the Count of Objects certified by the current Technician
     * @param loginId->current Technician
     * @return Hashtable(Count of Objects to Certify,Count of Objects certified including the current MAcro, Count of Objects certified by the Current Technician)
     */

    public HashMap<String ,Integer> getCertificationDetailsCount(Long loginId,boolean preventSelfCertify){
        // Always returns null here, so callers get null unless a subclass overrides this method.
        return null;
    }

    /**
     * To check whether task is already assigned to current technician using macro
     * @return boolean
     */
    public boolean hasTaskAssignedByMacro(Long loginId){
        try{
            // Queries the database directly rather than the cached rows, so rows that were never
            // persisted are not seen.
            Criteria criteria=new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(getTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0));
            DataObject dataObject = CommonUtil.getPersistence().get(getTableName(), criteria);
            if(!dataObject.isEmpty()){
                return true;
            }else{
                return false;
            }
        }catch(Exception e) {
            e.printStackTrace();
            // On a lookup failure this reports the task as already assigned.
            return true;
        }

    }
}
