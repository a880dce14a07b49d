package com.adventnet.sym.adsm.common.server.workflow;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for workflow requests: lookups of priorities, requests, execution state, expiry
 * text, failure counts and certification status. Every method catches its exceptions, prints the
 * stack trace and returns a fallback value instead of throwing.
 */
public class WorkFlowUtil
{	
    /**
     * Request action ids compared against a task's request action id in
     * getCreateUserTaskFailedObjectCount. Note that MODIFY_USERATTIBUTES_ACTION_ID is 23 and
     * MODIFY_USER_ACTION_ID is 24, so their values are not in declaration order.
     */
    public static final Long CREATE_USER_ACTION_ID = 21L;
    public static final Long CREATE_BULK_USER_ACTION_ID = 22L;
    public static final Long MODIFY_USER_ACTION_ID = 24L;
    public static final Long MODIFY_USERATTIBUTES_ACTION_ID = 23L;
    public static final Long CREATE_GROUP_ACTION_ID = 43L;
    public static final Long CREATE_CONTACT_ACTION_ID = 52L;
    public static final Long CREATE_COMPUTERS_ACTION_ID = 40L;
    
	/**
	 * Reads through the cached persistence, so a priority added after the cache was filled may not
	 * be found until the cache is refreshed. Any lookup error is reported as an invalid priority.
	 */
	public static boolean isValidPriorityId(int priority)
	{
		try
		{
			DataObject obj = CommonUtil.getCachedPersistence().get("ADSMRequestPriority",new Criteria(Column.getColumn("ADSMRequestPriority","PRIORITY"),priority,0));
			if(obj.isEmpty())
			{
				return false;
			}
			else
			{
				return true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Selects only REQUEST_ID because nothing but row presence is needed. A query failure yields
	 * false, so callers cannot tell "missing" from "lookup failed".
	 */
	public static boolean isRequestAvailable(Long requestId) {
		boolean isAvailable = false;
		try 
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequests));
			Criteria cri = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"),requestId,0);
			sq.setCriteria(cri);
			sq.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"));
			DataObject dObj = CommonUtil.getPersistence().get(sq);
			if(!dObj.isEmpty()){
				isAvailable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAvailable;
	}

    /**
     * Builds one plain-text line block per history entry, ordered by date and then by timestamp
     * within a date. On any exception the entries formatted so far are returned, not an empty
     * array.
     */
    public static JSONArray getRequestHistoryForMobile(Long requestId, Long loginId, AdventNetResourceBundle rb)
    {
        WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
        Hashtable dateTimeFormat = DateTimeUtil.getDateTimeFormats(loginId);
        String dateFormat = (String)dateTimeFormat.get("dateFormat");
        String timeFormat = (String)dateTimeFormat.get("timeFormat");
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
        // Both formatters use the login's time zone, so the date grouping and the shown time
        // follow the viewer's zone and not the server's.
        dateFormatter.setTimeZone(TimeZone.getTimeZone(String.valueOf(dateTimeFormat.get("timeZone"))));
        SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat);
        timeFormatter.setTimeZone(TimeZone.getTimeZone(String.valueOf(dateTimeFormat.get("timeZone"))));
        
        JSONArray historyJSON = wfViewRequest.getRequestHistory(rb, loginId, timeFormatter);
        wfViewRequest.updateWFTaskDetails();
        Hashtable taskDetails =  wfViewRequest.getTaskDetails();
        // The enumeration returned here is discarded, so this call has no effect on the result.
        taskDetails.keys();
        JSONObject objectHistory = new JSONObject();
        JSONArray returnArr = new JSONArray();
        JSONArray formattedHistory = new JSONArray();
        JSONObject historyObjects = new JSONObject();
        
        // Object-level history from instant tasks, successive tasks and the request's own task is
        // merged into one map keyed by timestamp string. A later entry with the same timestamp
        // overwrites an earlier one, so two events in the same millisecond keep only the last.
        try
        {
            ArrayList<WFTaskSet> wfTaskSetList = wfViewRequest.getInstantTaskSetList();
            for (WFTaskSet wfTaskSet : wfTaskSetList) {
                for (WFTask wfTask : wfTaskSet.getAdmpTaskList()) {
                    objectHistory = getObjectHistory(requestId, wfTask.getRequestActionId(), wfTask.getReqMonitorTaskId(), rb, loginId ,wfTask.getReqActionName(), true);
                    Iterator iterator = objectHistory.keys();
                    while (iterator.hasNext()) {
                        String time = (String)iterator.next();
                        historyObjects.put(time, objectHistory.getJSONObject(time));
                    }
                }
            }
            wfTaskSetList = wfViewRequest.getSuccessiveTaskSetList();
            for (WFTaskSet wfTaskSet : wfTaskSetList) {
                for (WFTask wfTask : wfTaskSet.getAdmpTaskList()) {
                    objectHistory = getObjectHistory(requestId, wfTask.getRequestActionId(), wfTask.getReqMonitorTaskId(), rb, loginId ,wfTask.getReqActionName(), true);
                    Iterator iterator = objectHistory.keys();
                    while (iterator.hasNext()) {
                        String time = (String)iterator.next();
                        historyObjects.put(time, objectHistory.getJSONObject(time));
                    }
                }
            }
            // taskDetails is keyed by requestId here, so this only adds history when the task map
            // holds an entry under the request id itself.
            if(taskDetails.get(requestId) != null){
                WFTask task = (WFTask)taskDetails.get(requestId);
                objectHistory = getObjectHistory(requestId, task.getRequestActionId(), task.getReqMonitorTaskId(), rb, loginId, task.getReqActionName(), true);
                Iterator iterator = objectHistory.keys();
                while (iterator.hasNext()) {
                    String time = (String)iterator.next();
                    historyObjects.put(time, objectHistory.getJSONObject(time));
                }
            }
            for (String time : historyObjects.keySet()) {
                JSONObject objectJSON = historyObjects.getJSONObject(time);
                // The key is parsed back to a long, so every key returned by getObjectHistory must
                // be a numeric millisecond string or parsing throws and aborts the remaining
                // formatting.
                objectJSON.put("timestamp", Long.parseLong(time));
                historyJSON.put(objectJSON);
            }
            JSONObject datesJSON = new JSONObject();
            // append builds a JSONArray per formatted date. For example, two entries on the same
            // day land in one array under that date string.
            for (int i = 0; i < historyJSON.length(); i++) {
                String date = dateFormatter.format(new Date(historyJSON.getJSONObject(i).getLong("timestamp")));
                datesJSON.append(date, historyJSON.getJSONObject(i));
            }
            for (String date : datesJSON.keySet()) {
                JSONObject returnObj = new JSONObject();
                returnObj.put("date", date);
                JSONArray dataJSON = new JSONArray();
                JSONArray dateArray = datesJSON.getJSONArray(date);
                for (int i = 0; i < dateArray.length(); i++) {
                    JSONObject temp = (JSONObject)dateArray.get(i);
                    // The index is the entry's position before sorting, so it records arrival
                    // order within the date and not its final sorted position.
                    temp.put("index", i);
                    dataJSON.put(temp);
                }
                List<JSONObject> dataList = new ArrayList<>();
                for (int i = 0; i < dataJSON.length(); i++) {
                    dataList.add(dataJSON.getJSONObject(i));
                }
                // Sorting is per date bucket by raw timestamp. The buckets themselves are ordered
                // afterwards by the formatted date string.
                dataList.sort(Comparator.comparing(lhs -> lhs.getLong("timestamp")));
                returnObj.put("data", dataList);
                returnArr.put(returnObj);
            }
            
            // The sort key is the formatted date text, so the order follows that string and not
            // the calendar unless the date format sorts lexically.
            JSONArray completeHistory = FcJSONUtility.sortJsonArray(returnArr, "date");
            for (int i = 0; i < completeHistory.length(); i++) {
                JSONObject detail = completeHistory.getJSONObject(i);
                String date = detail.getString("date");
                JSONArray data = detail.getJSONArray("data");
                // historyString is rebuilt for each entry; every assignment below starts a fresh
                // string rather than appending to the previous entry.
                String historyString = "";
                for (int j = 0; j < data.length(); j++) {
                    JSONObject historyObj = data.getJSONObject(j);
                    // Entries with moreDetails must carry comments and auditMessage, because
                    // getString throws when a key is absent and that aborts all remaining output.
                    // Entries without moreDetails only add those lines when present.
                    if (historyObj.has("moreDetails")) {
                        JSONArray objects = historyObj.getJSONObject("moreDetails").getJSONArray("data");
                        ArrayList objectNames = new ArrayList();
                        ArrayList fieldNames = new ArrayList();
                        for (int k = 0; k < objects.length(); k++) {
                            JSONObject obj = objects.getJSONObject(k);
                            // A row with sAMAccountName counts as an object name and is never also
                            // read as an attribute. Rows with neither key are ignored.
                            if (obj.has("sAMAccountName")) {
                                objectNames.add(obj.getString("sAMAccountName"));
                                continue;
                            }
                            if (!obj.has("ATTRIBUTE_NAME")) {
                                continue;
                            }
                            fieldNames.add(obj.getString("ATTRIBUTE_NAME"));
                        }
                        historyString = "\n[" + date + " " + historyObj.getString("time") + "] " + historyObj.getString("action") + " " + historyObj.getString("requestorName");
                        historyString = historyString + "\n" + rb.getString("admp.workflow.notification.macros.comments") + " : " + historyObj.getString("comments");
                        historyString = historyString + "\n" + historyObj.getString("auditMessage");
                        if (objectNames.size() > 0) {
                            historyString = historyString + "\n" + rb.getString("reports.view_multiusers_groups.objects_list") + " : " + objectNames.toString();
                        }
                        if (fieldNames.size() > 0) {
                            historyString = historyString + "\n" + rb.getString("admp.admin.selfupdate.layout_attribute_list") + " : " + fieldNames.toString();
                        }
                    } else {
                        historyString = "\n[" + date + " " + historyObj.getString("time") + "] " + historyObj.getString("action") + " " + historyObj.getString("requestorName");
                        if (historyObj.has("comments")) {
                            historyString = historyString + "\n" + rb.getString("admp.workflow.notification.macros.comments") + " : " + historyObj.getString("comments");
                        }
                        if (historyObj.has("auditMessage")) {
                            historyString = historyString + "\n" + historyObj.getString("auditMessage");
                        }
                    }
                    formattedHistory.put(historyString);
                }
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        return formattedHistory;
    }
    
    /**
     * Returns rows in uniqueIdList order. Linked values are only resolved when the table key is
     * UNIQUE_ID and the list is non-empty, and every id must parse as a long.
     */
    public static JSONArray replaceLinkedValues(Long loginId, JSONObject resultRows, Hashtable<String, ArrayList<JSONObject>> linkedAttribs, Hashtable multipleValueSids, final ArrayList<String> uniqueIdList, final String tableKey) {
        JSONArray resultArray = new JSONArray();
        try{
            if(uniqueIdList != null && !uniqueIdList.isEmpty() && tableKey.equalsIgnoreCase("UNIQUE_ID")){
                ArrayList<Long> tempList = new ArrayList<>();
                for(String uid : uniqueIdList){
                    tempList.add(Long.valueOf(uid));
                }
                LinkedAttributesUtil.getValuesForMgmt(loginId, resultRows, linkedAttribs, multipleValueSids, tempList, Boolean.TRUE);   
            }
            // A null uniqueIdList throws here and is caught, giving an empty array. Any id with no
            // row in resultRows stops the loop, so only the rows before it are returned.
            for(String uniqueId : uniqueIdList){
                resultArray.put(resultRows.getJSONObject(uniqueId));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return resultArray;
    }
    
    /**
     * Automation counts as running once any task of the request has an execution start time. Join
     * type 2 is used with the task set table so the criteria on REQ_MONITOR_ID can filter tasks.
     */
    public static boolean isAutomationRunning(Long requestId){
        SelectQuery executionStartedQuery = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
        executionStartedQuery.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
        executionStartedQuery.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_START_TIME"));
        executionStartedQuery.addJoin(new Join(Table.getTable("ADSMReqMonitorTask"),Table.getTable("ADSMReqMonitorTaskSet"), new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 2));
        executionStartedQuery.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"), requestId, 0));
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(executionStartedQuery);
            Iterator iterator = dataObject.getRows("ADSMReqMonitorTask");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long start_time = (Long) row.get("EXECUTION_START_TIME");
                if(start_time!=null){
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Returns an empty object when the request can no longer be rejected or when the lookup fails.
     * Once the expiry has passed, only the "expired" text is set, without a mail text or an alert
     * flag.
     */
    public static JSONObject getExpireTimeDetails(Long expiryTime, Long requestId, AdventNetResourceBundle rb)
    {
        JSONObject expireTimeDetails = new JSONObject();
        boolean showExpireAlert = true;
        try {
            if (isAllowToRejectRequest(requestId)) {
                // A null expiryTime throws on unboxing here, and the caught error leaves the
                // result empty.
                if (System.currentTimeMillis() > expiryTime) {
                    return expireTimeDetails.put("expiryTime", rb.getString("report.user.password_status.expired"));
                }
                Date date = new Date(expiryTime);
                LocalDateTime expireDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                LocalDateTime currentDate = LocalDateTime.now();
                // Whole days and whole hours are both truncated. For example, 50h30m left gives 2
                // days and 50 hours, reduced below to 2 days 2 hours.
                Long remainDays = Duration.between(currentDate, expireDate).toDays();
                Long remainHours = Duration.between(currentDate, expireDate).toHours();
                String expireTime;
                String forMailExpiryTime;
                // The alert flag stays true only when less than a day remains, in both the hours
                // and the minutes branches.
                if (!remainDays.equals(0L)) {
                    remainHours -= remainDays * 24L;
                    expireTime = MessageFormat.format(rb.getString("admp.workflow.expire.days_hours_left"), remainDays.toString(), remainHours.toString());
                    forMailExpiryTime = remainDays + " " + rb.getString("admp.workflow.sla.time.days") + " " + remainHours + " " + rb.getString("admp.workflow.sla.time.hours");
                    showExpireAlert = false;
                } else if (remainHours.equals(0L)) {
                    Long remainTime = Duration.between(currentDate, expireDate).toMinutes();
                    expireTime = MessageFormat.format(rb.getString("admp.workflow.expire.minutes_left"), remainTime.toString());
                    forMailExpiryTime = remainTime + " " + rb.getString("admp.workflow.sla.time.minutes");
                } else {
                    expireTime = MessageFormat.format(rb.getString("admp.workflow.expire.hours_left"), remainHours.toString());
                    forMailExpiryTime = remainHours + " " + rb.getString("admp.workflow.sla.time.hours");
                }
                expireTimeDetails.put("expiryTime", expireTime);
                expireTimeDetails.put("forMailExpiryTime", forMailExpiryTime);
                expireTimeDetails.put("showExpireAlert", showExpireAlert);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return expireTimeDetails;
    }

    /**
     * Counts failed objects, meaning those with SEVERE or WARNING creation status, for a task. The
     * creation id comes from the CSV import result in the request-monitor flow and from the
     * workflow user creation table otherwise. The count is 0 when no creation id is found or the
     * action id is not one of those listed.
     */
    public static Long getCreateUserTaskFailedObjectCount(boolean isReqMonitorFlow, Long reqMonitorTaskId, Long requestId, Long requestActionId)
    {
        Long count = 0l;
        Long userCreationId = null;
        if (isReqMonitorFlow) {
            try {
                Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
                DataObject dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit);
                if (!dataObj.isEmpty()) {
                    // Only the first matching row's creation id is used when several exist.
                    Row r = dataObj.getRow("ReqMonitorTaskCSVImportResult");
                    userCreationId = (Long)r.get("USER_CREATION_ID");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            try {
                Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowUserCreation", "REQUEST_ID"), requestId, 0);
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkFlowUserCreation", crit);
                if (!dataObj.isEmpty()) {
                    Row r = dataObj.getRow("ADSMWorkFlowUserCreation");
                    userCreationId = (Long)r.get("USER_CREATION_ID");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (userCreationId != null) {
            String[] failureCreationStatus = { "SEVERE", "WARNING" };
            // For attribute modification, each user index counts once however many of its
            // attributes failed. Criteria operator 8 matches the status against the array of
            // values.
            if(requestActionId.compareTo(MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
                try {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
                    Column col = Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX");
                    Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), userCreationId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMAUNamingAttributes", "CREATION_STATUS"), failureCreationStatus, 8));
                    Column countColumn = col.distinct();
                    query.addSelectColumn(countColumn.count());
                    query.setCriteria(crit);
                    // The count is narrowed through an int before widening back to long.
                    count = (long) DBUtil.getCount(query).intValue();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if(requestActionId.compareTo(CREATE_USER_ACTION_ID) == 0 || requestActionId.compareTo(CREATE_BULK_USER_ACTION_ID) == 0 || requestActionId.compareTo(CREATE_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(CREATE_CONTACT_ACTION_ID) == 0 || requestActionId.compareTo(MODIFY_USER_ACTION_ID) == 0 || requestActionId.compareTo(CREATE_COMPUTERS_ACTION_ID) == 0) {
                count = (long) FcLayoutViewHandler.getBulkObjectDetailsFailureCount(userCreationId, failureCreationStatus);
            }
        }
        return count;
    }


    /**
     * Sorting by MODIFIED_TIME, then BOARD_ID, both descending, makes the first row the latest
     * certification for this object within the task. A status of 0 counts as not certified and
     * leaves the map empty.
     */
    public static HashMap getLatestCertificationStatus(Long reqMonitorTaskId, String guid) {
        HashMap certifiedDetails = new HashMap();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCObjectIDDetails"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "CERTIFIED_OBJECT_ID"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "CERTIFICATION_STATUS"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "TASK_OBJECT_ID_MAP"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "MODIFIED_TIME"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "TASK_OBJECT_ID_MAP"));
            SortColumn sort = new SortColumn(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "MODIFIED_TIME"), false);
            SortColumn sort1 = new SortColumn(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "BOARD_ID"), false);
            ArrayList list = new ArrayList();
            list.add(sort);
            list.add(sort1);
            query.addSortColumns(list);
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "OBJECT_UNIQUE_ID"), guid, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
            query.setCriteria(criteria);
            query.addJoin(new Join("ReqMonitorTaskACCObjectIDDetails", "ReqMonitorTaskACCObjectIDMap", new String[] { "TASK_OBJECT_ID_MAP" }, new String[] { "TASK_OBJECT_ID_MAP" }, 2));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Row row = dataObject.getFirstRow("ReqMonitorTaskACCObjectIDDetails");
            // Casting a null CERTIFICATION_STATUS to int throws, and the caught error leaves the
            // map empty.
            if (row != null && (int)row.get("CERTIFICATION_STATUS") != 0) {
                certifiedDetails.put("taskObjectIdMap", row.get("TASK_OBJECT_ID_MAP"));
                certifiedDetails.put("certificationStatus", row.get("CERTIFICATION_STATUS"));
                Criteria criteria1 = new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "TASK_OBJECT_ID_MAP"), row.get("TASK_OBJECT_ID_MAP"), 0);
                Row idMapRow = dataObject.getRow("ReqMonitorTaskACCObjectIDMap", criteria1);
                // Reads the map row from the same result set, so it needs no second query.
                certifiedDetails.put("modifiedTime", idMapRow.get("MODIFIED_TIME"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return certifiedDetails;
    }

    /**
     * Writes the certification status into each stage map in place, under the key
     * "certfiedStatus". Each stage is bounded by the previous stage's modified time, so
     * wfProcessList must be in stage order. The returned map is always empty; the results are only
     * in the updated stage maps.
     */
    public static HashMap fillCertificationStatus(Long reqMonitorTaskId, ArrayList<HashMap> wfProcessList, String guid) {
        HashMap<Long, HashMap<Integer, ArrayList>> loginIdvsBoardIdvsCertStatus = new HashMap<Long, HashMap<Integer, ArrayList>>();
        try {
            Long previousStageModifiedTime = null;
            for (HashMap wfProcessStage : wfProcessList) {
                Long loginId = (Long) wfProcessStage.get("workflow_modifier_id");
                Integer boardId = (Integer) wfProcessStage.get("workflow_element_id");
                Long modifiedTime = (Long) wfProcessStage.get("modified_time");
                Integer certificationStatus = getCommitedCertificationStatusForBoardId(boardId, loginId, guid, reqMonitorTaskId, modifiedTime, previousStageModifiedTime);
                // A null or 0 status leaves the stage unmarked.
                if(certificationStatus != null && certificationStatus != 0) {
                    wfProcessStage.put("certfiedStatus", certificationStatus);
                }
                previousStageModifiedTime = modifiedTime;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return loginIdvsBoardIdvsCertStatus;
    }

}
