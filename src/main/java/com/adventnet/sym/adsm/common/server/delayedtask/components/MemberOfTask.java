/*
 * Runs a queued background task that adds one directory object to groups, removes it from groups,
 * or both, and then records the outcome. The constructor loads the task input once: the object's
 * identity, the pending add and remove group lists, and the workflow, schedule and report
 * settings. It then resolves the object in the directory and, for a remove-all request, expands
 * the object's current memberships into the remove list. run applies removals and then additions
 * group by group, writing per-group results in chunks through updateProcess, which can also stop
 * the loop when the task is paused. postRunAction always runs afterwards; it sets the final status
 * and result, updates the workflow, audit, report and request-monitor records, and deletes the
 * input rows that succeeded.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delayedtask.AbstractDelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Its counters and group lists are filled by fillInputDetails, changed while run works, and read
 * by postRunAction. An instance therefore holds the state of one execution of one queued task.
 */
public class MemberOfTask extends AbstractDelayedTask{

	/**
	 * Set by any exception caught in loading, in the group loops or in run; postRunAction then
	 * marks the task failed even if no single group failed.
	 */
	protected boolean hasException = Boolean.FALSE;
	protected boolean isRemoveAll = Boolean.FALSE;
	/**
	 * Counts every group row read from the input, including rows already marked SUCCESS and the
	 * rows added by a remove-all expansion; it is the divisor of the completion percentage.
	 */
	protected int totalObjects = 0;
	protected int failedObjects = 0;
	/**
	 * Counts groups changed in this run plus rows already marked SUCCESS when the input was
	 * loaded, so a resumed task keeps the progress it had made before.
	 */
	protected int updatedObjects = 0;
	protected int dataLevel = 0;
	/**
	 * TASK_INPUT_ID of the parent input rows that hold the add and remove lists; 0 means that list
	 * has no parent row yet.
	 */
	protected long addInputId = 0l;
	protected long removeInputId = 0l;
	protected String objectSID, objectDN, samAccountName, displayName,guid;
	/**
	 * Only DNs still pending go into these lists; DNs whose stored result is already SUCCESS go
	 * straight into the ADDED_GROUPS or REMOVED_GROUPS lists in resultDetails.
	 */
	protected ArrayList<String> addGroups = new ArrayList<String>();
	protected ArrayList<String> removeGroups = new ArrayList<String>();
	/**
	 * Set to true by the constructor after the first load, so the fillInputDetails call in run
	 * returns at once and does not count the input rows a second time.
	 */
	protected boolean isInputFilled = Boolean.FALSE;
        /**
         * Used by updateWFDetails to reschedule the schedule: duration is either a "yyyy/MM/dd
         * HH:mm:ss" date or a whole number whose unit durationType names.
         */
        protected String duration = "", durationType = "";
        protected Long taskSetId = 0L, reqMonitorTaskId = 0L, scheduleId = 0L;
        protected Integer reportId, groupType=0;
        /**
         * After this many groups the loops write their results and check whether the task has been
         * paused; for 250 groups the writes happen after 100, after 200, and once more for the
         * last 50.
         */
        protected final int CHUNK_SIZE = 100;
        public static final String SUCCESS = "SUCCESS";
        /**
         * Report IDs for which updateAuditEntries writes added groups into the bulk layout tables
         * instead of the audit property rows.
         */
        private Integer[] creationIds = {6001, 6002, 2006, 3001, 5004};
	
	/**
	 * Input is loaded here, before the scheduler asks isConditionSatisfied, because that check
	 * reads requestId and hasWFSuccessiveTask and needs the object's audit record.
	 */
	public MemberOfTask(DataObject dObj) throws Exception{
		super(dObj);
		fillInputDetails();
		isInputFilled = Boolean.TRUE;
	}

	/**
	 * When a successive workflow task is flagged with a nonzero request, the task waits until that
	 * request has executed. In every case it also waits for the object's audit details, which
	 * updateAuditEntries reads later. A false result from the parent check wins over both.
	 */
	@Override
	public boolean isConditionSatisfied(){
		boolean isSatisfied = Boolean.FALSE;
		if(!super.isConditionSatisfied()){
			return false;
		}
		if(hasWFSuccessiveTask && !requestId.equals(0L)){
			isSatisfied = DelayedTaskUtil.isRequestExecuted(requestId);
		}else{
			isSatisfied = Boolean.TRUE;
		}
		if(isSatisfied){
			// A null or empty map means the audit object is missing, so the task is held back
			// rather than run with no audit record to update.
			HashMap details = HDTAuditUtil.getAuditObjDetails(objectId);
			if( details == null || details.isEmpty() ){
				isSatisfied = Boolean.FALSE;
			}
		}
		return isSatisfied;
	}
	
	/**
	 * Any exception is caught and recorded in hasException, and the finally block makes
	 * postRunAction run on every path, so the task always gets a final status.
	 */
	@Override
	public void run() {
		logg.log(Level.INFO,"background task "+delayedTaskId+" started.");
		try {
			startTime = System.currentTimeMillis();
			// Returns at once when the constructor has already loaded the input.
			fillInputDetails();
			// With an empty DN there is nothing to change, so every pending group on both lists
			// counts as failed and postRunAction marks the task failed.
			if(objectDN.isEmpty()) {
				failedObjects = removeGroups.size()+addGroups.size();
			}else {
				// Removals run before additions, and each list is processed only when it has
				// pending DNs.
				if(removeGroups.size() > 0) {
					removeFromGroups();
				}
				if(addGroups.size() > 0) {
					addToGroups();
				}
			}
		} catch (Exception e) {
			hasException = true;
			e.printStackTrace();
		} finally {
			postRunAction();
		}
		logg.log(Level.INFO,"background task "+delayedTaskId+" completed.");
	}
	
	/**
	 * Reads every input row of this task, fills the fields from the single-value rows, splits the
	 * multi-value rows into done and pending groups, and builds an LDAP AND filter from the
	 * identity attributes. It then looks the object up in the default naming context of the
	 * domain. Any exception is printed and sets hasException, and loading stops at that point.
	 */
	@Override
	protected void fillInputDetails(){
		if(isInputFilled) {
			return;
		}
		try{
			DataObject inputDO = DelayedTaskUtil.getInputDetails(delayedTaskId);
			if(inputDO != null && !inputDO.isEmpty()){
				Iterator inputItr = inputDO.getRows("BackgroundTaskInputDetails");
				// The filter opens with "(&" and is closed after the loop. For a sAMAccountName of
				// jdoe with a DN, it becomes
				// "(&(|(sAMAccountName=jdoe)(sAMAccountName=jdoe$))(distinguishedName=...))".
				String searchString = "(&";
				while(inputItr.hasNext()){
					Row inputRow = (Row)inputItr.next();
					String name=(String)inputRow.get("ATTRIB_NAME");
					String value=(String)inputRow.get("VALUE");
					boolean isMultiValue = (Boolean)inputRow.get("IS_MULTIPLE_VALUE");
					if(name.equalsIgnoreCase("sAMAccountName")){
						samAccountName = value;
						searchString+="(|";
						searchString+="(sAMAccountName="+CommonUtil.escapeSpecialCharacters(samAccountName)+")";
						// The "$" variant lets the same filter also match an account stored with a
						// trailing "$". A value that already ends in "$", such as pc01$, adds only
						// the one clause.
						if(!value.endsWith("$")){
							searchString+="(sAMAccountName="+CommonUtil.escapeSpecialCharacters(samAccountName)+"$)";
						}
						searchString+=")";
					}
					if(name.equalsIgnoreCase("cn")){
						searchString+="(cn="+CommonUtil.escapeSpecialCharacters(value)+")";
					}
					if(name.equalsIgnoreCase("displayName")){
						displayName = value;
						searchString+="(displayName="+CommonUtil.escapeSpecialCharacters(displayName)+")";
					}
					if(name.equalsIgnoreCase("distinguishedName")){
						objectDN = value;
						searchString+="(distinguishedName="+CommonUtil.escapeSpecialCharacters(objectDN)+")";
					}
					// The remove-all flag is only recorded here; the expansion waits until the
					// directory lookup has supplied the object's GUID.
					if(name.equalsIgnoreCase("isRemoveAll")){
						if(value.equalsIgnoreCase("true")){
							isRemoveAll = Boolean.TRUE;
						}
					}
					if(name.equalsIgnoreCase("REQUEST_ID")){
						requestId=Long.parseLong(value);
					}
					if(name.equalsIgnoreCase("HAS_SUCCESSIVE_TASK")){
						if(value.equalsIgnoreCase("true")){
							hasWFSuccessiveTask = Boolean.TRUE;
						}
					}
					// The value is a comma-separated list of task IDs; each ID is parsed and added
					// once, so repeated IDs, here or in earlier rows, are skipped.
					if (name.equalsIgnoreCase("dependent_task_id")) {
                                                String[] idsArray = value.split(",");
                                                for(String id : idsArray) {
                                                        Long delayId = Long.parseLong(id);
                                                        if(!dependentTasks.contains(delayId)) {
                                                                dependentTasks.add(delayId);
                                                        }
                                                }
                                        }
					if(name.equalsIgnoreCase("REQ_MON_TASK_SET_ID")){
					    taskSetId=Long.parseLong(value);
					}
					if(name.equalsIgnoreCase("SCHEDULE_ID")){
					    scheduleId=Long.parseLong(value);
					}
					if(name.equalsIgnoreCase("duration")) {
					    duration=value;
					}
					if(name.equalsIgnoreCase("duration_type")) {
					    durationType=value;
					}
					if(name.equalsIgnoreCase("REPORT_ID")) {
					    reportId = Integer.parseInt(value);
					}
					if(name.equalsIgnoreCase("REQ_MONITOR_TASK_ID")) {
					    reqMonitorTaskId = Long.parseLong(value);
					}
					// Each multi-value row is the parent of the list rows stored in
					// BackgroundTaskMultiInputDetails under its TASK_INPUT_ID. Only ADD_GROUPS
					// fills the add list; any other multi-value name, not only REMOVE_GROUPS,
					// feeds the remove list.
					if(isMultiValue) {
						Long inputId = (Long) inputRow.get("TASK_INPUT_ID");
						boolean isAddList = false;
						if(name.equalsIgnoreCase("ADD_GROUPS")) {
							addInputId = inputId;
							isAddList = true;
						}else if(name.equalsIgnoreCase("REMOVE_GROUPS")){
							removeInputId = inputId;
						}
						Criteria crit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"),inputId,QueryConstants.EQUAL);
						Iterator multiItr = inputDO.getRows("BackgroundTaskMultiInputDetails",crit);
						ArrayList<String> processedList = new ArrayList<String>();
						while(multiItr.hasNext()) {
							Row multiInputRow =(Row) multiItr.next();
							String dn = (String) multiInputRow.get("VALUE");
							Object errorMsgStr = multiInputRow.get("ERROR_MESSAGE");
							// A row whose ERROR_MESSAGE is SUCCESS, in any letter case, counts as
							// done. Rows with no message or an error message are queued again,
							// which lets a failed or paused task retry only what is left.
							totalObjects++;
							if(errorMsgStr != null && ((String)errorMsgStr).equalsIgnoreCase(SUCCESS)) {
								updatedObjects++;
								processedList.add(dn);
							}else {
								if(isAddList) {
									addGroups.add(dn);
								}else {
									removeGroups.add(dn);
								}
							}
						}
						// This replaces any earlier list under the same key, and the group loops
						// later append to that same list object.
						if(isAddList) {
							resultDetails.put("ADDED_GROUPS", processedList);
						}else {
							resultDetails.put("REMOVED_GROUPS", processedList);
						}
					}
				}
				searchString+=")";
				ArrayList attributeList = new ArrayList();
				attributeList.add("objectSID");
				attributeList.add("objectGUID");
				attributeList.add("distinguishedName");
				attributeList.add("sAMAccountName");
				attributeList.add("displayName");
				attributeList.add("groupType");
				// The search runs against the domain's configured connection details, starting at
				// its DEFAULT_NAMING_CONTEXT, and asks for the six attributes listed above.
				Properties domainDetail = HDTDomainHandler.getConfiguredValues(domainName, loginId);
				ArrayList propsList = ADHandler.getObjectsWithOutListener(domainDetail, domainDetail.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
				// Identity is taken only from a single match. With no match or several matches,
				// objectSID and guid stay unset and objectDN keeps the value from the input, if
				// any.
				if(propsList != null && propsList.size() == 1){
					Properties objectProps = (Properties) propsList.get(0);
					Iterator propItr = objectProps.keySet().iterator();
					while(propItr.hasNext()){
						String propKey = (String)propItr.next();
						ArrayList temp = (ArrayList)objectProps.get(propKey);
						if(propKey.equalsIgnoreCase("objectSID")){
							objectSID = (String) temp.get(0);
						}else if(propKey.equalsIgnoreCase("distinguishedName")){
							objectDN = (String) temp.get(0);
						}else if(propKey.equalsIgnoreCase("objectGUID")){
							guid = (String) temp.get(0);
						}else if(displayName == null && propKey.equalsIgnoreCase("displayName")){
							displayName = (String) temp.get(0);
						}else if(samAccountName == null && propKey.equalsIgnoreCase("sAMAccountName")){
							samAccountName = (String) temp.get(0);
						}else if(propKey.equalsIgnoreCase("groupType")){
							String grpTypeObj = (String) temp.get(0);
							groupType = Integer.parseInt(grpTypeObj);
						}
					}
					// Objects without a SID fall back to their DN, so later steps that need
					// objectSID, such as updateObject, still get a value.
					if(objectSID == null || objectSID.isEmpty()){
						objectSID = objectDN;
					}
					// Expansion needs guid from the match above, which is why it runs only inside
					// this branch.
					if(isRemoveAll) {
						fillRemoveAllGroups();
					}
				}
				else if(propsList != null && propsList.size() > 1){
					logg.log(Level.INFO,"Search criteria matches more than one object.");
				}
			}
		}catch (Exception e) {
			hasException = true;
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the remove list from the object's current memberOf values, stores it as input rows
	 * under the remove parent row, and then deletes the isRemoveAll input row. Because of that, a
	 * later reload of this task sees an ordinary remove list and does not expand it again.
	 */
	protected void fillRemoveAllGroups() throws Exception{
		DataObject dObj = new WritableDataObject();
		// An existing remove parent row keeps its ID, but its child rows are deleted so the
		// expanded list replaces them in the store.
		if(removeInputId != 0l) {
			Criteria delCrit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"),removeInputId,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(delCrit);
		}else {
			Row r = new Row("BackgroundTaskInputDetails");
			r.set("ATTRIB_NAME","REMOVE_GROUPS");
			r.set("VALUE","");
			r.set("IS_MULTIPLE_VALUE", true);
			r.set("TASK_QUEUE_ID",delayedTaskId);
			dObj.addRow(r);
			DataAccess.fillGeneratedValues(dObj);
			removeInputId = (Long) r.get("TASK_INPUT_ID");
		}
		// Trusted domains are passed on so that memberOf values from other domains can be resolved
		// too.
		ArrayList<Properties> domainList = DomainUtil.getTrustedDomainList(domainName, loginId, dataLevel);
		ArrayList ldapNamesArray = new ArrayList();
		ldapNamesArray.add("memberOf");
		// A braced GUID is reduced to its inside, so "{abc}" gives the bind string "<GUID=abc>";
		// an unbraced GUID is used as it is.
		String guidStr = guid;
		if(guid.startsWith("{")){
			guidStr = guid.substring(guid.indexOf("{")+1, guid.indexOf("}"));
		}
		String bindString = "<GUID="+guidStr+">";
		Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName,loginId,bindString,ldapNamesArray,true,domainList);
		ArrayList grpList = (ArrayList)valuesProp.get("memberOf");
		if(grpList != null && !grpList.isEmpty()){
			Hashtable authorizedGroupList = GroupHandler.getGroupsPropFromDN(domainName, loginId, grpList, "cross-forest");
			Iterator iter = authorizedGroupList.keySet().iterator();
			while(iter.hasNext()){
				String key = (String)iter.next();
				Properties properties = (Properties)authorizedGroupList.get(key);
				String grpDomain = properties.getProperty("DOMAIN_NAME");
				String grpDN = properties.getProperty("DISTINGUISHED_NAME");
				Row r = new Row("BackgroundTaskMultiInputDetails");
				r.set("VALUE",grpDN);
				r.set("TASK_INPUT_ID",removeInputId);
				// When dataLevel is 0, groups in every domain are queued. Otherwise only groups
				// whose DOMAIN_NAME differs from the task's domain are queued, and groups of the
				// task's own domain are skipped.
				if(dataLevel == 0 && domainName.equalsIgnoreCase(grpDomain)){
					removeGroups.add(grpDN);
					totalObjects++;
					dObj.addRow(r);
				}
				else if(!domainName.equalsIgnoreCase(grpDomain)){
					removeGroups.add(grpDN);
					totalObjects++;
					dObj.addRow(r);
				}
			}
			// The new parent row and the child rows are saved together; this save and the removal
			// of the isRemoveAll row run only when memberOf returned at least one group.
			CommonUtil.getPersistence().update(dObj);
			Criteria delCrit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"),delayedTaskId,QueryConstants.EQUAL);
			delCrit = delCrit.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), "isRemoveAll",QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(delCrit);
		}
	}
	
	/**
	 * Removes the object from each pending group and records per-group outcomes in chunks. Any
	 * exception outside a single group's change is printed and sets hasException, so the task ends
	 * as failed, and the groups left unprocessed keep an empty status.
	 */
	protected void removeFromGroups() {
		try {
			String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
			// Groups are resolved against the group list for this login in the default naming
			// context; a pending DN missing from it gets no SID and is reported as not authorized.
			ArrayList groupList = UserMgmtUtil.getGroupList(loginId, defaultNamingContext);
			boolean isPaused = Boolean.FALSE;
			// This one-entry modification list names the object's DN as the value of the member
			// attribute; its control code is the one value that differs from the otherwise
			// identical list in addToGroups.
			ArrayList list = new ArrayList();
			Properties p = new Properties();
			p.put("ATTRIB_VALUE", objectDN);
			p.put("ATTRIB_VALUE_COUNT", new Long(1));
			p.put("DATA_HANDLER_TYPE", new Long(3));
			p.put("ATTRIB_LDAP_NAME", "member");
			p.put("DW_CONTROL_CODE",new Long(4));
			list.add(p);
			Properties errorDetails = new Properties();
			ArrayList<String> removedGroups = (ArrayList<String>) resultDetails.get("REMOVED_GROUPS");
			if(removedGroups == null) {
				removedGroups = new ArrayList<String>();
				resultDetails.put("REMOVED_GROUPS", removedGroups);
			}
			int count = 0;
			for(String groupDN : removeGroups) {
				Properties prop = UserMgmtUtil.getPropertiesfromDN(groupDN, groupList);
				String groupSid = null;
				if(prop != null) {
					groupSid = UserMgmtUtil.getGroupSIDfromRID((String)prop.get("objectRID"), groupList);
				}
				// count grows for every group, failed ones included, so a chunk is always
				// CHUNK_SIZE processed groups.
				count++;
				if(groupSid != null) {
					try {
						ADHandlerForMgmt.modifyGroup(domainName, loginId, groupSid, objectDN, list, null);
						updatedObjects++;
						removedGroups.add(groupDN);
					}catch(LocalizedException le) {
						failedObjects++;
						errorDetails.put(groupDN,le.getMessage(rb));
					}catch(Exception e) {
						e.printStackTrace();
						failedObjects++;
						errorDetails.put(groupDN,e.getMessage());
					}
				}else {
					// The resource key is stored as the row's error text instead of a localized
					// message, and the group counts as failed.
					errorDetails.put(groupDN,"groupmanagement.messages.not_authorized_group");
					failedObjects++;
				}
				// errorDetails is reset after each chunk but removedGroups keeps growing. Later
				// writes can therefore match already-written DNs, though the SUCCESS filter in
				// updateProcess leaves those rows untouched.
				if(count >= CHUNK_SIZE) {
					isPaused = updateProcess(errorDetails,removedGroups,removeInputId);
					count = 0;
					errorDetails = new Properties();
				}
				// A pause found at a chunk write stops the loop; the remaining groups keep no
				// status and stay pending for a later run.
				if(isPaused) {
					break;
				}
			}
			// Writes the last partial chunk. After a full chunk or a pause count is 0, so the same
			// results are not written twice.
			if(count > 0) {
				updateProcess(errorDetails,removedGroups,removeInputId);
			}
		}catch(Exception e) {
			e.printStackTrace();
			hasException = true;
		}
	}
	
	/**
	 * Adds the object to each pending add group, following the same steps as removeFromGroups but
	 * with the add control code, the add list and the add parent row ID. Its result list and chunk
	 * writes feed the same progress counters.
	 */
	protected void addToGroups() {
		try {
			
			String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
			ArrayList groupList = UserMgmtUtil.getGroupList(loginId, defaultNamingContext);
			ArrayList list = new ArrayList();
			Properties p = new Properties();
			p.put("ATTRIB_VALUE", objectDN);
			p.put("ATTRIB_VALUE_COUNT", new Long(1));
			p.put("DATA_HANDLER_TYPE", new Long(3));
			p.put("ATTRIB_LDAP_NAME", "member");
			// The control code is the only difference between this modification list and the one
			// built by removeFromGroups.
			p.put("DW_CONTROL_CODE",new Long(3));
			list.add(p);
			ArrayList<String> addedGroups = (ArrayList<String>) resultDetails.get("ADDED_GROUPS");
			boolean isPaused = Boolean.FALSE;
			if(addedGroups == null) {
				addedGroups = new ArrayList<String>();
				resultDetails.put("ADDED_GROUPS", addedGroups);
			}
			int count = 0;
			Properties errorDetails = new Properties();
			for(String groupDN : addGroups) {
				Properties prop = UserMgmtUtil.getPropertiesfromDN(groupDN, groupList);
				String groupSid = null;
				if(prop != null) {
					groupSid = UserMgmtUtil.getGroupSIDfromRID((String)prop.get("objectRID"), groupList);
				}
				count++;
				if(groupSid != null) {
					try {
						ADHandlerForMgmt.modifyGroup(domainName, loginId, groupSid, objectDN, list, null);
						updatedObjects++;
						addedGroups.add(groupDN);
					}catch(LocalizedException le) {
						failedObjects++;
						errorDetails.put(groupDN,le.getMessage(rb));
					}catch(Exception e) {
						e.printStackTrace();
						failedObjects++;
						errorDetails.put(groupDN,e.getMessage());
					}
				}else {
					errorDetails.put(groupDN,"groupmanagement.messages.not_authorized_group");
					failedObjects++;
				}
				// As in removeFromGroups, errorDetails starts over after each chunk while
				// addedGroups keeps every success, and updateProcess's SUCCESS filter keeps
				// earlier rows from being written again.
				if(count >= CHUNK_SIZE) {
					isPaused = updateProcess(errorDetails,addedGroups,addInputId);
					count = 0;
					errorDetails = new Properties();
				}
				if(isPaused) {
					break;
				}
			}
			// Writes the last partial chunk; after a full chunk count is already 0, so nothing is
			// written twice.
			if(count > 0) {
				updateProcess(errorDetails,addedGroups,addInputId);
			}
		}catch(Exception e) {
			e.printStackTrace();
			hasException = true;
		}
	}
	
	/**
	 * Writes outcomes into the group rows of one input list not yet marked SUCCESS, then updates
	 * the completion percentage. It returns true when the task status is no longer 1, which the
	 * callers treat as a pause.
	 */
	protected boolean updateProcess(Properties errorDetails,ArrayList<String> processedGroups,long inputId){
		boolean isPaused = Boolean.FALSE;
		try {
			// The lookup list is a copy, so adding the error DNs to it leaves the caller's success
			// list unchanged.
			ArrayList tempList = (ArrayList)processedGroups.clone();
			HashSet processedSet = new HashSet<String>(processedGroups);
			tempList.addAll(errorDetails.keySet());
			Criteria crit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"),inputId,QueryConstants.EQUAL);
			// Only DNs handled so far and rows not yet marked SUCCESS are fetched, so rows that
			// already succeeded are never overwritten.
			crit = crit.and(Column.getColumn("BackgroundTaskMultiInputDetails", "VALUE"),tempList.toArray(),QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "ERROR_MESSAGE"),null,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "ERROR_MESSAGE"),SUCCESS,QueryConstants.NOT_EQUAL)));
			DataObject dObj = CommonUtil.getPersistence().get("BackgroundTaskMultiInputDetails",crit);
			if(dObj != null && !dObj.isEmpty()) {
				Iterator itr = dObj.getRows("BackgroundTaskMultiInputDetails");
				while(itr.hasNext()) {
					Row r = (Row) itr.next();
					String dn = (String) r.get("VALUE");
					// Success is checked first, so a DN that both succeeded and has an error entry
					// is stored as SUCCESS.
					if(processedSet.contains(dn)) {
						r.set("ERROR_MESSAGE", SUCCESS);
					}else if(errorDetails.containsKey(dn)){
						r.set("ERROR_MESSAGE", errorDetails.getProperty(dn));
					}
					dObj.updateRow(r);
				}
				CommonUtil.getPersistence().update(dObj);
				// The percentage is stored only after the rows are saved, and the task status is
				// read again so a pause made from outside is seen at each chunk.
				calculateCompletionPercent();
				DelayedTaskUtil.updateCompletionStatus(delayedTaskId, completedPrecent);
				int taskStatus = DelayedTaskUtil.getTaskStatus(delayedTaskId);
				// Any status other than 1 counts as a pause, so the group loops stop.
				if(1 != taskStatus) {
					isPaused = Boolean.TRUE;
				}
			}else{
				logg.log(Level.SEVERE, "DataObject empty for background task"+delayedTaskId);
			}
		}catch(Exception e) {
			logg.log(Level.SEVERE, "Exception while updating status"+delayedTaskId);
			e.printStackTrace();
		}
		return isPaused;
	}
	
	/**
	 * Integer percent of done groups over all groups read; 30 updated out of 120 gives 3000 / 120
	 * = 25.
	 */
	@Override
	protected void calculateCompletionPercent() {
		completedPrecent = (updatedObjects*100)/(totalObjects);
	}
	
	/**
	 * Always returns true; any exception is printed and the remaining steps are skipped. The order
	 * matters: the ERROR_MESSAGE set here makes updateAuditEntries skip the orchestration trigger,
	 * updateAuditEntries may reassign reportId before the updateObject check, and the successful
	 * input rows are deleted last.
	 */
	@Override
	public boolean  postRunAction(){
		try{
			calculateCompletionPercent();
			// Status 4 is used for a task with any failed group or any caught exception; otherwise
			// status 0 marks success.
			if(failedObjects > 0 || hasException){
				resultDetails.put("ERROR_MESSAGE", "admp.mgmt.delayed_task.task_failed");
				resultDetails.put("FAILED_COUNT", failedObjects);
				status = 4;
			}else{
				status = 0;
			}
			endTime = System.currentTimeMillis();
			Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"),delayedTaskId,QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue",crit);
			if(dObj!=null && !dObj.isEmpty()){
				Row r = dObj.getFirstRow("ADSMBackgroundTaskQueue");
				r.set("STATUS", status);
				r.set("COMPLETED_PERCENT", completedPrecent);
				// Every run adds one to the retry count. A failed run also gets a new queue time,
				// so it is queued again from now.
				r.set("RETRY_COUNT",++retryCount);
				if(status == 4) {
					r.set("QUEUED_TIME",System.currentTimeMillis());
				}
				dObj.updateRow(r);
				
				// One result row per run keeps the start and end times and the error key;
				// RESULT_MESSAGE is null on success because ERROR_MESSAGE is only set on failure.
				r = new Row("BackgroundTaskResult");
				r.set("TASK_QUEUE_ID",delayedTaskId);
				r.set("START_TIME", startTime);
				r.set("END_TIME", endTime);
				r.set("RESULT_MESSAGE", resultDetails.get("ERROR_MESSAGE"));
				dObj.addRow(r);
				CommonUtil.getPersistence().update(dObj);
			}
			// Only a fully successful run closes the workflow request.
			if (status==0) {
			    WorkFlow.updateWFStatus(requestId, WFRuleConstants.WORKFLOW_REQUEST_STAUS_CLOSED);
			}
			updateAuditEntries();
			// reportId can be the input value or the value updateAuditEntries read from the audit
			// details, and objectSID stays null when the directory lookup found no single match.
			if(reportId != null && objectSID != null) {
			    updateObject();
			}
			if(hasWFSuccessiveTask){
				updateWFDetails();
			}
			if(!reqMonitorTaskId.equals(0L)) {
				updateReqMonitorTaskResultTable();
			}
			// Only rows marked SUCCESS under either parent row are deleted, so a later run of a
			// failed task reloads just the groups that are still pending.
			deleteSuccessEntries();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
        /**
         * Copies the groups added here into the RemoveFromGroup input of the request-monitor task
         * set, then moves the related schedule to the revert time given by duration and
         * durationType. Exceptions are passed to postRunAction.
         */
        protected void updateWFDetails() throws Exception {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
                sq.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputDetails", new String[] {"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("ReqMonitorTaskInputDetails", "ReqMonitorTaskMultiInput", new String[] {"TASK_SINGLE_INPUT_ID"}, new String[] {"TASK_SINGLE_INPUT_ID"}, Join.INNER_JOIN));
                // The query selects every multi-value input row of the task set's RemoveFromGroup
                // variable through the two inner joins.
                Criteria reqCrit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), taskSetId, QueryConstants.EQUAL);
                reqCrit = reqCrit.and(new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "VARIABLE_NAME"),"RemoveFromGroup", QueryConstants.EQUAL));
                sq.setCriteria(reqCrit);
                sq.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dObj = CommonUtil.getPersistence().get(sq);
                ArrayList<String> existingGrp = new ArrayList<String>();
                Long reqInputId = 0l;
                if(dObj != null && !dObj.isEmpty()) {
                        Iterator itr =  dObj.getRows("ReqMonitorTaskMultiInput");
                        while(itr.hasNext()){
                                Row r =(Row) itr.next();
                                String grpSid = (String) r.get("SERVER_VALUE");
                                // reqInputId ends as the parent ID of the last row read; new group
                                // rows are attached to that parent.
                                reqInputId = (Long) r.get("TASK_SINGLE_INPUT_ID");
                                if(!existingGrp.contains(grpSid)) {
                                        existingGrp.add(grpSid);
                                }
                        }
                        // addedGrpList is null when no add list was recorded; in that case the
                        // lookup below decides what groups, if any, are appended.
                        ArrayList<String> addedGrpList = resultDetails.containsKey("ADDED_GROUPS")?(ArrayList<String>)resultDetails.get("ADDED_GROUPS"):null;
                        Hashtable groupProps =  GroupHandler.getGroupsPropFromDN(domainName, loginId, addedGrpList, "cross-forest");
                        if(groupProps != null && !groupProps.isEmpty()){
                                Enumeration e = groupProps.elements();
                                while(e.hasMoreElements()) {
                                        Properties props = (Properties) e.nextElement();
                                        String grpSid = props.getProperty("SID_STRING");
                                        // Groups are compared by SID, so a group already in the
                                        // RemoveFromGroup input is not added a second time.
                                        if(!existingGrp.contains(grpSid)) {
                                                String grpName = props.getProperty("GROUP_NAME");
                                                Row r = new Row("ReqMonitorTaskMultiInput");
                                                r.set("TASK_SINGLE_INPUT_ID", reqInputId);
                                                r.set("CLIENT_VALUE", grpName);
                                                r.set("SERVER_VALUE", grpSid);
                                                dObj.addRow(r);
                                        }
                                }
                                CommonUtil.getPersistence().update(dObj);
                        }
                }
                // Rescheduling runs only when both values are non-empty. Either type date uses the
                // parsed time, or the whole number is added to now: duration "2" with type "hours"
                // gives now plus two hours. An unknown type leaves the time at now.
                if(!duration.isEmpty() && !durationType.isEmpty()){
                        CalendarRowConfig calRowConf = new CalendarRowConfig();
                        calRowConf.setScheduleType("None");
                        Calendar cal = Calendar.getInstance();
                        if(durationType.equalsIgnoreCase("date")) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                Date date = sdf.parse(duration);
                                long millis = date.getTime();
                                cal.setTimeInMillis(millis);
                        }else {
                                Integer revertTime = Integer.parseInt(duration);
                                cal.setTimeInMillis(System.currentTimeMillis());
                                if(durationType.equalsIgnoreCase("minutes")) {
                                        cal.add(Calendar.MINUTE, revertTime);
                                }else if(durationType.equalsIgnoreCase("hours")) {
                                        cal.add(Calendar.HOUR, revertTime);
                                }else if(durationType.equalsIgnoreCase("days") || durationType.equalsIgnoreCase("ndays")) {
                                        cal.add(Calendar.DATE, revertTime);
                                }
                        }
                        // The computed moment becomes a one-time calendar entry: execution time
                        // from hour, minute and second, start date from day, month and year.
                        calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                        calRowConf.setStartDate(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                        // The schedule row is loaded through the Schedule_Pers personality, its
                        // calendar is replaced, and the schedule node is updated with the new
                        // data.
                        Criteria schCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),this.scheduleId,QueryConstants.EQUAL);
                DataObject        schDO        =  CommonUtil.getPersistence().getForPersonality("Schedule_Pers",schCrit);
                SchedulerHandler.createCalendarScheduler(schDO, calRowConf);
                SchedulerUtil.updateScheduleInScheduleNode(schDO);
                                CalendarRowConfig.Date1 date=  new CalendarRowConfig.Date1(cal.get(Calendar.DATE),cal.get(Calendar.MONTH),cal.get(Calendar.YEAR));
                                CalendarRowConfig.Time1 time=new CalendarRowConfig.Time1(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
                                // The time-based automation row of the same schedule gets a new
                                // creation time and a summary built from the same date and time
                                // objects.
                                Criteria timeBasedCrit = new Criteria(Column.getColumn("ADSMTimeBasedAutomation", "SCHEDULE_ID"), this.scheduleId, QueryConstants.EQUAL);
                            DataObject timeBasedDO = CommonUtil.getPersistence().get("ADSMTimeBasedAutomation", timeBasedCrit);
                            if(timeBasedDO != null && !timeBasedDO.isEmpty()){
                            Row timeBasedAutoRow = timeBasedDO.getFirstRow("ADSMTimeBasedAutomation");
                            timeBasedAutoRow.set("CREATION_TIME", System.currentTimeMillis());
                            timeBasedAutoRow.set("TIME_SUMMARY", date.toString()+" "+time.toString());
                            timeBasedDO.updateRow(timeBasedAutoRow);
                            }
                            CommonUtil.getPersistence().update(timeBasedDO);
                            // The scheduler task is looked up from the schedule ID and enabled or
                            // disabled with mode 3.
                            Long taskId=SchedulerUtil.getTaskIDFromSchedulerID(this.scheduleId);
                        SchedulerHandler.enableDisableScheduler(this.scheduleId, taskId, 3);
                }
        }

        /**
         * Writes a message on this object's result row of the request-monitor task, found by task
         * ID and object GUID. Exceptions are printed and not passed on.
         */
        protected void updateReqMonitorTaskResultTable() {
                try {
                    Object errMsg = resultDetails.get("ERROR_MESSAGE");
                    Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guid, QueryConstants.EQUAL));
                    DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", criteria);
                    Row row = dataObject.getRow("ReqMonitorTaskResultDetails");
                    // On failure the raw error resource key is stored; on success the localized
                    // revoked-success text is used.
                    row.set("MESSAGE", ((errMsg != null)? errMsg : rb.getString("admp.workflow.certification_status_revoked_success")));
                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);
                } catch(Exception e) {
                    e.printStackTrace();
                }
        }

        /**
         * Adds the groups of auditList that the stored bulk layout record of the user index does
         * not already hold. The layout class is loaded by reflection, so it must be on the
         * classpath at runtime or the call fails and the exception is only printed.
         */
        protected void updateLayoutAuditEntries(Long userIndex, Long templateCategoryId, ArrayList<String> auditList) {
                try {
                        Class klass = Class.forName("com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow");
                        Object fcExecFormFlowObj = klass.newInstance();
                        Method getDetailsMethod = klass.getDeclaredMethod("getSingleObjectDetailsFromDB", Long.class, Integer.class, Long.class);
                        DataObject dObj = (DataObject) getDetailsMethod.invoke(fcExecFormFlowObj, userIndex, FcExecuteActionConstants.resultDataId, templateCategoryId);
                        if(dObj != null && !dObj.isEmpty()) {
                                String memberOfTable = "FcBulkUserMemberOfVals";
                                String singleValsTable = "FcBulkUserSingleVals";
                                // The primary group DN from the single-value row joins auditList
                                // when it is set and not already listed. auditList is the caller's
                                // list, so in updateAuditEntries the primary group also lands in
                                // the ADDED_GROUPS list of resultDetails.
                                Row singleValRow = dObj.getFirstRow(singleValsTable);
                                Object pgDNObj = singleValRow.get("PRIMARY_GROUP_ID");
                                if(pgDNObj != null) {
                                        String pgDN = (String) pgDNObj;
                                        if(!pgDN.isEmpty()) {
                                                if(!auditList.contains(pgDN)) {
                                                        auditList.add(pgDN);
                                                }
                                        }
                                }
                                // Groups already in the layout's member-of rows are collected so
                                // that they are not inserted twice.
                                ArrayList<String> existingList = new ArrayList<>();
                                Iterator itr = dObj.getRows(memberOfTable);
                                while(itr.hasNext()) {
                                        Row existingRow = (Row) itr.next();
                                        String dn = (String) existingRow.get("MEMBER_OF");
                                        existingList.add(dn);
                                }
                                Hashtable groupProps =  GroupHandler.getGroupsPropFromDN(domainName, loginId, auditList, "cross-forest");
                                if(groupProps != null && !groupProps.isEmpty()){
                                        Enumeration keyEnum = groupProps.keys();
                                        while(keyEnum.hasMoreElements()) {
                                                String key = (String) keyEnum.nextElement();
                                                Properties prop = (Properties)groupProps.get(key);
                                                String groupDN = prop.getProperty("DISTINGUISHED_NAME");
                                                // New rows copy the group's DN, GROUPTYPE and
                                                // OBJECT_GUID from the resolved properties, under
                                                // the same index ID and index type.
                                                if(!existingList.contains(groupDN)) {
                                                        Row r = new Row(memberOfTable);
                                                        r.set("OBJECT_INDEX_ID", userIndex);
                                                        r.set("OBJECT_INDEX_TYPE", FcExecuteActionConstants.resultDataId);
                                                        r.set("MEMBER_OF", groupDN);
                                                        r.set("GROUPTYPE", prop.getProperty("GROUPTYPE"));
                                                        r.set("OBJECT_GUID", prop.getProperty("OBJECT_GUID"));
                                                        dObj.addRow(r);
                                                }
                                        }
                                        CommonUtil.getPersistence().update(dObj);
                                }
                        }
                } catch(Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * Merges the DNs of auditGroupList into one audit property of this object, stored as a
         * "[dn], [dn]" string under ldapName. Existing DNs are kept in their order and new ones
         * are appended.
         */
        protected void updateCreationAuditEntries(ArrayList<String> auditGroupList, String ldapName) {
                // picks each DN out of a "[dn1], [dn2]" list
                Pattern regexPattern = Pattern.compile("(?<=\\[)(.*?)(?=],\\s|(?=]$))");
                try {
                        ArrayList<String> existingList = new ArrayList<>();
                        StringBuffer valueStr = new StringBuffer();
                        // At most one property row per object and ldapName is used; the first row
                        // found is read and then updated.
                        Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjProps", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
                        crit =  crit.and(new Criteria(Column.getColumn("ADSMAuditObjProps", "PROP_LDAP_NAME"), ldapName, QueryConstants.EQUAL));
                        DataObject dObj = CommonUtil.getPersistence().get("ADSMAuditObjProps",crit);
                        Row memberOfRow = null;
                        if(dObj!=null && !dObj.isEmpty()){
                                memberOfRow = dObj.getFirstRow("ADSMAuditObjProps");
                                String value = (String) memberOfRow.get("PROP_VALUE");
                                value = EscapeUtil.deEscapeNewLineChars(value);
                                Matcher match = regexPattern.matcher(value);
                                while(match.find()) {
                                        String dn = match.group();
                                        // Each existing DN is written back in the same bracket
                                        // form, followed by ", ".
                                        valueStr.append("[" + dn + "], ");
                                        existingList.add(dn);
                                }
                        }
                        Hashtable groupProps =  GroupHandler.getGroupsPropFromDN(domainName, loginId, auditGroupList, "cross-forest");
                        if(groupProps != null && !groupProps.isEmpty()){
                                Enumeration keyEnum = groupProps.keys();
                                while(keyEnum.hasMoreElements()) {
                                        String key = (String) keyEnum.nextElement();
                                        Properties prop = (Properties)groupProps.get(key);
                                        String groupDN = prop.getProperty("DISTINGUISHED_NAME");
                                        // Resolved DNs are compared with the parsed ones, so a
                                        // group already listed is not appended again.
                                        if(!existingList.contains(groupDN)) {
                                                valueStr.append("[" + groupDN + "], ");
                                        }
                                }
                                if(memberOfRow==null){
                                        memberOfRow = new Row("ADSMAuditObjProps");
                                        memberOfRow.set("OBJECT_ID",objectId);
                                        memberOfRow.set("PROP_LDAP_NAME",ldapName);
                                }
                                // The trailing ", " is cut off before saving, so "[a], [b], " is
                                // saved as "[a], [b]". Newline characters are escaped in the
                                // stored value.
                                if(valueStr.length() > 0){
                                        memberOfRow.set("PROP_VALUE", EscapeUtil.escapeNewLineChars(valueStr.substring(0, valueStr.length()-2)));
                                        if(dObj.findRow(memberOfRow) != null){
                                                dObj.updateRow(memberOfRow);
                                        }else{
                                                dObj.addRow(memberOfRow);
                                        }
                                        CommonUtil.getPersistence().update(dObj);
                                }
                        }
                }catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * Rewrites the STATUS of the object's audit record once the task is done. For a status
         * with several dot-separated parts, the last part is dropped and, on failure, a
         * failed-task message with this task's ID is appended. A status that is only the
         * delayed-task message is replaced by the failure message on failure, or leaves STATUS as
         * it is and sets STATUS_CODE to success.
         */
        protected void removeDelayTaskMsg() {
                // keeps every dot-terminated segment of the status except the last one
                Pattern regex = Pattern.compile("(?<=^|\\.)(.*?)(?=\\..)");
                try{
                        HashMap auditObj = HDTAuditUtil.getAuditObjDetails(objectId) ;
                        // A null audit map would throw here; the exception is caught and printed
                        // like any other.
                        if(!auditObj.isEmpty()){
                                StringBuffer updatedValue = new StringBuffer();
                                String status = (String) auditObj.get("STATUS");
                                Matcher match = regex.matcher(status);
                                while(match.find()) {
                                        updatedValue.append(match.group()+".");
                                }
                                // For example "Created.Pending" keeps "Created." and, when status
                                // is 4, the failure message follows it.
                                if(updatedValue.length() > 0){
                                        if(this.status == 4){
                                                updatedValue.append(MessageFormat.format(rb.getString("admp.mgmt.delayed_task.audit_failed_task_msg"), delayedTaskId.toString()));
                                        }
                                        Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"),objectId,QueryConstants.EQUAL);
                                        UpdateQuery uq = new UpdateQueryImpl("ADSMAuditObjs");
                                        uq.setCriteria(crit);
                                        uq.setUpdateColumn("STATUS", EscapeUtil.escapeNewLineChars(updatedValue.toString()));
                                        CommonUtil.getPersistence().update(uq);
                                }else if (status.equalsIgnoreCase(rb.getString("admp.mgmt.delayed_task.audit_msg"))){
                                        if(this.status == 4){
                                                updatedValue.append(MessageFormat.format(rb.getString("admp.mgmt.delayed_task.audit_failed_task_msg"), delayedTaskId.toString()));
                                                Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"),objectId,QueryConstants.EQUAL);
                                                UpdateQuery uq = new UpdateQueryImpl("ADSMAuditObjs");
                                                uq.setCriteria(crit);
                                                uq.setUpdateColumn("STATUS", EscapeUtil.escapeNewLineChars(updatedValue.toString()));
                                                CommonUtil.getPersistence().update(uq);
                                        }else{
                                                Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"),objectId,QueryConstants.EQUAL);
                                                UpdateQuery uq = new UpdateQueryImpl("ADSMAuditObjs");
                                                uq.setCriteria(crit);
                                                uq.setUpdateColumn("STATUS_CODE", HDTAuditUtil.SUCCESS);
                                                CommonUtil.getPersistence().update(uq);
                                        }
                                }else{
                                        logg.log(Level.WARNING, "Unable to update status for task: "+delayedTaskId);
                                }
                        }else{
                                logg.log(Level.WARNING, "Unable to update status for task audit obj empty: "+delayedTaskId);
                        }
                }catch (Exception e) {
                        e.printStackTrace();
                }
        }
	
	/**
	 * The numeric status is put first and then replaced under the same localized key by a status
	 * text. That text is "successfully modified", or the localized ERROR_MESSAGE key when one is
	 * set.
	 */
	protected void fillSyslogDetails(JSONObject syslogMessage){
			try{
				syslogMessage.put("ACTION", rb.getString(actionName));
				syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), rb.getString("admp.common.delayed.background_task"));
				// The object name is the sAMAccountName when one is set; otherwise the displayName
				// is used.
				syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), (samAccountName!= null && !samAccountName.isEmpty())?samAccountName:displayName);
				syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"), domainName);
				syslogMessage.put(rb.getString("admp.common.text.status"), this.status);
				Properties hdtProp = HelpdeskUtil.getHDTProp(loginId, rb);
				String hdtName = hdtProp.getProperty("FULL_NAME");
				if(hdtName != null ){
					syslogMessage.put("TechnicianName", hdtName);
				}else{
					syslogMessage.put("TechnicianName", "");
				}
				String status = rb.getString("admp.mgmt.common.text.successfully_modified");
				if(resultDetails.containsKey("ERROR_MESSAGE")  && !((String)resultDetails.get("ERROR_MESSAGE")).isEmpty()){
					status = rb.getString((String) resultDetails.get("ERROR_MESSAGE"));
				}
				syslogMessage.put(rb.getString("admp.common.text.status"), status);
			}catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Builds and sends the syslog message, writes the added and removed groups into the audit
	 * records, and starts orchestration on success. It ends with removeDelayTaskMsg. Exceptions
	 * are printed, and removeDelayTaskMsg is then skipped.
	 */
	protected void updateAuditEntries(){
			try{
				JSONObject syslogMessage = new JSONObject();
				fillSyslogDetails(syslogMessage);
				// ADDED_GROUPS and REMOVED_GROUPS exist whenever the input held the matching list,
				// even if they are empty, so each branch below can run with an empty list.
				ArrayList<String> auditGroupList = resultDetails.containsKey("ADDED_GROUPS")? (ArrayList<String>)resultDetails.get("ADDED_GROUPS"):null;
				List<String> actionList = new ArrayList<String>();
				ArrayList<Long> auditList = new ArrayList<Long>();
                                ArrayList<Long> auditObjectIdList = new ArrayList<>();
                                Integer userObjectId = 0;

				if(auditGroupList != null) {
									
									HashMap auditDetails = HDTAuditUtil.getAuditObjDetails(objectId);
	                                // reportId is overwritten from the audit record and becomes 0
	                                // when the record has none; postRunAction later uses this
	                                // value for updateObject.
	                                reportId =  auditDetails.containsKey("REPORT_ID")? ((Integer)auditDetails.get("REPORT_ID")).intValue():0;
                                    Long userIndex = auditDetails.containsKey("USER_INDEX")? Long.parseLong((String)auditDetails.get("USER_INDEX")):0l;
                                    Long templateCategoryId = auditDetails.containsKey("TEMPLATE_CATEGORY_ID")? Long.parseLong((String)auditDetails.get("TEMPLATE_CATEGORY_ID")):0l;
                                    // The layout path is used only for the report IDs in
                                    // creationIds; for any other report the user index is cleared,
                                    // and one of the audit-property paths below is taken.
                                    if(!Arrays.asList(creationIds).contains(reportId)) {
                                        userIndex = 0l;
									}
									if(!userIndex.equals(0l)) {
                                     updateLayoutAuditEntries(userIndex,templateCategoryId,auditGroupList);
									} 
									else if(FcExecuteActionConstants.contactCreationTemplateCategoryId.equals(templateCategoryId) || FcExecuteActionConstants.computerCreationTemplateCategoryId.equals(templateCategoryId) || FcExecuteActionConstants.groupCreationTemplateCategoryId.equals(templateCategoryId)) {
									 updateCreationAuditEntries(auditGroupList,"memberOf");
									}
									else {
                                        updateCreationAuditEntries(auditGroupList,"admp.mgmt.delayed_task.add_groups");
									}
									syslogMessage.put(rb.getString("admp.mgmt.delayed_task.add_groups"),auditGroupList.toString());
									// The object type defaults to user. User and group types each
									// set their own object type number and action codes; any other
									// type adds none.
									String objectType =  auditDetails.containsKey("OBJECT_TYPE")? (String)auditDetails.get("OBJECT_TYPE"):"user";
									if(objectType.equalsIgnoreCase("user")){
	                                    userObjectId = 1;
                    			        actionList.add(DelegationUtil.ADD_TO_GROUP.toString());
                                        actionList.add("1019");
                                    }else if(objectType.equalsIgnoreCase("group")) {
                                        userObjectId = 2;
                                        actionList.add("1097");
                                    }
									// The audit and object IDs come from the audit record as
									// strings and default to 0 when missing; the same IDs are
									// added again if the remove branch runs.
									Long auditId =  auditDetails.containsKey("AUDIT_ID")? Long.parseLong((String)auditDetails.get("AUDIT_ID")):0l;
									Long auditObject =  auditDetails.containsKey("OBJECT_ID")? Long.parseLong((String)auditDetails.get("OBJECT_ID")):0l;
									auditList.add(auditId);
									auditObjectIdList.add(auditObject);
				}
				// The remove branch always writes through updateCreationAuditEntries under the
				// removed-groups key and reads the audit record again for its type, report and
				// IDs.
				auditGroupList = resultDetails.containsKey("REMOVED_GROUPS")? (ArrayList<String>)resultDetails.get("REMOVED_GROUPS") : null;
				if(auditGroupList != null) {
									updateCreationAuditEntries(auditGroupList,"admp.mgmt.delayed_task.removed_groups");
									syslogMessage.put(rb.getString("admp.mgmt.delayed_task.removed_groups"),auditGroupList.toString());
									HashMap auditDetails = HDTAuditUtil.getAuditObjDetails(objectId);
									String objectType =  auditDetails.containsKey("OBJECT_TYPE")? (String)auditDetails.get("OBJECT_TYPE"):"user";
	                    		    reportId =  auditDetails.containsKey("REPORT_ID")? ((Integer)auditDetails.get("REPORT_ID")).intValue():0;
	                                if(objectType.equalsIgnoreCase("user")){
	                                    userObjectId = 1;
		                                actionList.add("1234");
	                                    actionList.add("1019");
	                                
	                                }else if(objectType.equalsIgnoreCase("group")){
	                                    userObjectId = 2;
	                                    actionList.add("1099");
	                                }
	                                Long auditId =  auditDetails.containsKey("AUDIT_ID")? Long.parseLong((String)auditDetails.get("AUDIT_ID")):0l;
	                                Long auditObject =  auditDetails.containsKey("OBJECT_ID")? Long.parseLong((String)auditDetails.get("OBJECT_ID")):0l;
									auditList.add(auditId);
									auditObjectIdList.add(auditObject);
				}
				// Orchestration starts only when no empty-string key exists and ERROR_MESSAGE is
				// missing or empty; since postRunAction sets ERROR_MESSAGE on failure, only
				// successful runs trigger it. The OU name comes from the object's DN and is keyed
				// by its GUID.
				if(!resultDetails.containsKey("") && (!resultDetails.containsKey("ERROR_MESSAGE") || (resultDetails.containsKey("ERROR_MESSAGE") && ((String) resultDetails.get("ERROR_MESSAGE")).isEmpty()))) {
                    String OUName = DirectoryObjectUtil.getOUNameFromDN(objectDN);
                    LinkedHashMap<String,String> guidOUNameMap  =  new  LinkedHashMap<String,String>();
                    guidOUNameMap.put(guid, OUName);
                    OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditList, auditObjectIdList, guidOUNameMap, userObjectId, new Hashtable(), loginId, reportId, actionList, domainName, rb);
					orchestrationTrigger.start();
				}

				// The syslog message is sent whether or not orchestration ran, before the audit
				// status is rewritten.
				LogForwarderAPI.getInstance().sendMessage(syslogMessage);
				removeDelayTaskMsg();

			}catch (Exception e) {
				e.printStackTrace();
			}
	}

        /**
         * Runs the report's modify listener for this object in the background, using the report
         * row for reportId. The listener class is created by reflection and returns the object
         * class and attribute list to apply.
         */
        protected void updateObject() {
                try {
                        Criteria reportCrit = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                        DataObject dObj = CommonUtil.getPersistence().get("ADSMReports", reportCrit);
                        if(dObj != null && !dObj.isEmpty()) {
                                Row r = dObj.getFirstRow("ADSMReports");
                                Class klass = Class.forName("com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener");
                                Object listener = klass.getDeclaredConstructor().newInstance();
                                Method initMethod = klass.getDeclaredMethod("initForBGTask", Row.class, String.class, Long.class, AdventNetResourceBundle.class);
                                HashMap initProps = (HashMap) initMethod.invoke(listener,r, domainName, loginId, rb);
                                String objectClass = (String)initProps.get("objectClass");
                                ArrayList attributeList = (ArrayList) initProps.get("attrList");
                                // An object class other than the four listed here matches no case,
                                // and nothing is updated.
                                switch(objectClass) {
                                        case "user" : ADHandlerForMgmt.updateUser(domainName, loginId, objectSID, objectDN, attributeList, (NativeListener)listener);
                                                                       break;
                                        // Groups go through updateUser with the same arguments as
                                        // users.
                                        case "group" : ADHandlerForMgmt.updateUser(domainName, loginId, objectSID, objectDN, attributeList, (NativeListener)listener);
                                                                       break;
                                        case "computer" : ADHandler.updateComputer(domainName, loginId, objectSID, objectDN, attributeList, (NativeListener)listener);
                                                                       break;
                                        // Contacts are addressed by GUID where the other types use
                                        // objectSID.
                                        case "contact" : ADHandler.updateContact(domainName, loginId, guid, objectDN, attributeList, (NativeListener)listener);
                                                                       break;
                                }
                        }
                }catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * Deletes the SUCCESS rows under both parent IDs. A parent ID of 0 matches only rows whose
         * TASK_INPUT_ID is 0, and exceptions are printed without being passed on.
         */
        protected void deleteSuccessEntries() {
                try {
                        Criteria crit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"),removeInputId,QueryConstants.EQUAL);
                        crit = crit.or(new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"),addInputId,QueryConstants.EQUAL));
                        // The OR of the two parent IDs is joined to the SUCCESS condition with
                        // AND, so unfinished rows stay for a later retry.
                        crit = crit.and(new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "ERROR_MESSAGE"), SUCCESS,QueryConstants.EQUAL));
                        CommonUtil.getPersistence().delete(crit);
                }catch(Exception e) {
                        e.printStackTrace();
                }
        }
        
}
