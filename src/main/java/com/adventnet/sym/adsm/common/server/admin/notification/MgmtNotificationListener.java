/*
 * Starts notifications for audited management actions and for automation runs. The many
 * triggerNotification overloads only fill in defaults, and each ends in one of two worker methods:
 * one that looks up matching notification profiles, and one that takes an object-id-to-OU map and
 * skips that lookup. Overloads that take audit ids first turn them into a DataObject with
 * convertIdListToDataObject, and those without an action-id list derive a one-element list from
 * the report id through getActionIdFromReportId. Each worker packs the audit data into a Hashtable
 * for a notification macro, chooses automation mode when a request id is given and management mode
 * otherwise, and hands the macro with its templates or profiles to a NotificationTrigger that it
 * starts.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Has no fields, so every call works only on its own arguments and locals and builds its own macro
 * and trigger.
 */
public class MgmtNotificationListener {
	/**
	 * Passes a null requestId to the 11-argument overload, which adds null Exchange properties and
	 * parent-child actions before the report id is turned into an action id.
	 */
	public void triggerNotification(DataObject auditDataObj,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,ArrayList objectOUList) {
		triggerNotification(auditDataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList,null, objectOUList);
	}

	/**
	 * Same path as the overload above, with objectOUList also null.
	 */
	public void triggerNotification(DataObject auditDataObj,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList) {
		triggerNotification(auditDataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, null, null);
	}
	
	/**
	 * Resolves to the overload taking a JSONObject, with null Properties and null
	 * parentChildActions.
	 */
	public void triggerNotification(DataObject auditDataObj,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,Long requestId,ArrayList objectOUList) {
		this.triggerNotification(auditDataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, requestId, objectOUList, null, null);
	}

	public void triggerNotification(DataObject auditDataObj,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,Long requestId,ArrayList objectOUList,Properties exchMbxProps) {

		// Gives 0 when the report has no ADSMReports row or the lookup fails, so the list becomes
		// ["0"] in that case.
		Long actionId = this.getActionIdFromReportId(reportId);
		List<String> actionIdList = new ArrayList<>();
		actionIdList.add(actionId.toString());
		triggerNotification(auditDataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, actionIdList, domainName, rb, viewColumnList, requestId, objectOUList, exchMbxProps, null, null);
	}
	
	/**
	 * Like the overload above but passes parentChildActions through; reqTaskId is always null on
	 * this path.
	 */
	public void triggerNotification(DataObject auditDataObj,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,Long requestId,ArrayList objectOUList,Properties exchMbxProps,JSONObject parentChildActions) {
		Long actionId = this.getActionIdFromReportId(reportId);
		List<String> actionIdList = new ArrayList<>();
		actionIdList.add(actionId.toString());
		triggerNotification(auditDataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, actionIdList, domainName, rb, viewColumnList, requestId, objectOUList, exchMbxProps, parentChildActions, null);
		}

	/**
	 * For callers that already know the action id; it must be non-null because toString is called
	 * on it.
	 */
	public void triggerNotification(DataObject auditDataObj,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,Long actionId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,Long requestId,ArrayList objectOUList,Properties exchMbxProps) {
		List<String> actionIdList = new ArrayList<>();
		actionIdList.add(actionId.toString());
		triggerNotification(auditDataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, actionIdList, domainName, rb, viewColumnList, requestId, objectOUList, exchMbxProps, null, null);
	}
	
	/**
	 * Passes the caller's action-id list unchanged, with no parent-child actions and no request
	 * task id.
	 */
	public void triggerNotification(DataObject auditDataObj,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,List<String> actionIdList,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,Long requestId,ArrayList objectOUList,Properties exchMbxProps) {
		triggerNotification(auditDataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, actionIdList, domainName, rb, viewColumnList, requestId, objectOUList, exchMbxProps, null, null);
	}
	
	/**
	 * Main worker: builds the macro input, decides whether anything should be notified, and only
	 * then creates and starts a NotificationTrigger.
	 */
	public void triggerNotification(DataObject auditDataObj,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,List<String> actionIdList,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,Long requestId,ArrayList objectOUList,Properties exchMbxProps,JSONObject parentChildActions,Long reqTaskId){

		// Default macro for management actions; it is replaced below when a request id marks this
		// as an automation run.
		NotificationMacro macro = new MgmtNotificationMacro();
		String moduleName = "Management";
		this.getActionIdFromReportId(reportId);
		// Notification files go under the audit-data folder next to the server's bin folder, in a
		// subfolder created for this login id.
		String filePath = (new File(System.getProperty("server.home"))).getAbsolutePath();
		// The regex matches a backslash, "bin", a backslash and any two characters, so
		// "C:\App\bin\.." becomes "C:\App\audit-data", and then "C:\App\audit-data\Notification"
		// once the next line runs; paths with forward slashes are left unchanged.
		filePath = filePath.replaceFirst("\\\\bin\\\\..","\\\\audit-data");
		filePath = filePath + File.separator + "Notification";
		String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_"+loginId,filePath);
		// Hashtable rejects null values, which is why the optional entries below are guarded; the
		// unguarded values put here must be non-null.
		Hashtable auditDO = new Hashtable(); 
		auditDO.put("auditDO",auditDataObj);
		auditDO.put("objectId",objectId); 
		auditDO.put("domainName",domainName);
		auditDO.put("auditObjectIdList",auditObjectIdList);
		auditDO.put("list",nameVsDetails);
		auditDO.put("storageDir",storageDir);
		if(reportId!=null){
			auditDO.put("reportId",reportId);
		}
		if(viewColumnList!=null){
			auditDO.put("viewColumnList", viewColumnList);
		}
		HashMap automationDetails = new HashMap();
		boolean isNotify = false;
		// A request id means an automation run: its automation id, raised id and name are fetched
		// once and reused for the macro input, the template lookup and the trigger source.
		if(requestId!=null){
			automationDetails = AutomationUtil.getAutomationDetails(requestId,true);
			macro = new AutomationNotificationMacro();
			auditDO.put("automationId",automationDetails.get("automationId"));     //requestId will be there in auditDO and we fetch automationId and autoRaisedId from it using AutomationUtil method
			auditDO.put("autoRaisedId",automationDetails.get("autoRaisedId"));
			auditDO.put("requestId",requestId);
			auditDO.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
			if(reqTaskId!=null){
				auditDO.put("reqTaskId",reqTaskId);
			}
			// Both the branch below and the trigger depend on this label.
			moduleName = "Automation";
		}
		boolean macroInitiliazed = false;
		ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
		ArrayList<NotificationProfile> notificationProfiles = new ArrayList<>();
		if(moduleName.equalsIgnoreCase("Automation")){
			// The macro is initialised only when the automation has notification enabled, because
			// init and the template lookup are wasted work otherwise.
			isNotify = AutomationUtil.isNotifyEnabledAutomation((Long)automationDetails.get("automationId"));			// if there is no notification profile associated, then isNotify = false and we won't execute macroInitialization and further code flow,which will reduce overhead
			if(isNotify) {
				macro.init(auditDO);
				macroInitiliazed=true;
				// Templates are read by the automation id that init placed in the macro's ids,
				// each one loaded with its details from the resource bundle.
				ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long)macro.getIds().get("automationId"));
				for(Long notificationTemplateId : templateList){
					JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId,rb);
					NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
					associatedTemplates.add(notificationTemplate);
				}
				// Automation notifications are driven by the selected templates, so the trigger
				// gets no action-id filter.
				actionIdList = null;
                        	}
		}
		else if(moduleName.equalsIgnoreCase("Management")){
			// The macro is initialised before the profile lookup only if some profile filters on
			// object name, since that filter needs the macro's GUID list; otherwise an
			// uninitialised macro supplies the list.
			if(NotificationProfileHandler.isAnyProfileHasObjectNameCriteria(rb)){
				macro.init(auditDO);
				macroInitiliazed=true;
			}

			// Any matching profile is enough to notify; with none, no trigger is created and the
			// call ends here.
			notificationProfiles=NotificationProfileHandler.getProfileList(actionIdList,loginId,domainName,rb,objectOUList,parentChildActions,macro.getGuidList(new ArrayList<>()));
			if(!(notificationProfiles.isEmpty())){
				isNotify=true;
			}
		}

		if(isNotify){
			// Ensures init runs exactly once, whichever branch above did or did not run it.
			if(!macroInitiliazed){
				macro.init(auditDO);
				macroInitiliazed=true;
			}
			String module = moduleName;
			String source;
			// For management, the audit row's MODULE_NAME becomes the audit module and its
			// ACTION_NAME the source; for automation the module stays "Automation" and the
			// automation name is the source.
			if(moduleName.equals("Management")) {
				Map<String, String> actionModuleMap = getActionModuleForMgmt(auditDataObj);
			 	module = actionModuleMap.get("MODULE_NAME");
				source = actionModuleMap.get("ACTION_NAME");
			} else {
				source = (String)automationDetails.get("automationName");
			}

			// moduleName ("Management" or "Automation") selects the trigger mode, while the
			// separate audit module name set below labels the event.
			NotificationTrigger trigger = new NotificationTrigger(actionIdList,domainName,rb,loginId,macro,moduleName,source,objectOUList,macro.getGuidList(new ArrayList<>()),exchMbxProps,parentChildActions);
			if(!(associatedTemplates.isEmpty())){
				trigger.setNotificationTemplates(associatedTemplates);
			}
			// Profiles are set only when found, so an automation trigger never gets any.
			if(!(notificationProfiles.isEmpty())){
				trigger.setNotificationProfiles(notificationProfiles);
			}
			trigger.setAuditModuleName(module);
			// All sending happens inside the trigger once it is started; this method returns
			// without waiting for it.
			trigger.start();
		}
	}
	
	/**
	 * Reads ACTION_ID from the first ADSMReports row for the report; returns 0 when there is no
	 * row, and also after printing the stack trace of any failure.
	 */
	public static Long getActionIdFromReportId(Integer reportId) {
		Long actionId = 0l;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMReports", crit);
			if(!dataObj.isEmpty()) {
					Row row = dataObj.getFirstRow("ADSMReports");
					actionId = (Long)row.get("ACTION_ID");				
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return actionId;
	}

        /**
         * Audit-id variant: resolves to the overload taking requestId and Exchange properties,
         * here with requestId null and no Exchange properties.
         */
        public void triggerNotification(ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,ArrayList objectOUList) {
                triggerNotification(auditIdList,auditObjectIdList,objectId,nameVsDetails,loginId,reportId,domainName,rb,viewColumnList,null,objectOUList,null);
        }

        /**
         * Same as above, but keeps the caller's Exchange mailbox properties.
         */
        public void triggerNotification(ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,ArrayList objectOUList,Properties mbxExchProps) {
                triggerNotification(auditIdList,auditObjectIdList,objectId,nameVsDetails,loginId,reportId,domainName,rb,viewColumnList,null,objectOUList,mbxExchProps);
        }

        /**
         * Keeps the requestId so automation runs can pass audit ids, with no Exchange properties.
         */
        public void triggerNotification(ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,Long requestId,ArrayList objectOUList) {
                this.triggerNotification(auditIdList,auditObjectIdList,objectId,nameVsDetails,loginId,reportId,domainName,rb,viewColumnList,requestId,objectOUList,null);
        }

        /**
         * Adds null parentChildActions and goes on to the variant taking a JSONObject.
         */
        public void triggerNotification(ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,Long requestId,ArrayList objectOUList,Properties mbxExchProps) {
		this.triggerNotification(auditIdList, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, requestId, objectOUList, mbxExchProps,null);
        }

	/**
	 * Converts the audit ids to a DataObject, maps the report to a single action id and calls the
	 * main worker; any exception is printed, and no notification is sent.
	 */
	public void triggerNotification(ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,Long requestId,ArrayList objectOUList,Properties mbxExchProps,JSONObject parentChildActions,Long reqTaskId) {
		try {
					DataObject dataObj = convertIdListToDataObject(auditIdList);
					Long actionId = this.getActionIdFromReportId(reportId);
					ArrayList<String> actionIdList = new ArrayList<>();
					actionIdList.add(actionId.toString());
					triggerNotification(dataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, actionIdList, domainName, rb, viewColumnList, requestId, objectOUList, mbxExchProps,parentChildActions,reqTaskId);
			}catch(Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Supplies a null reqTaskId to the audit-id converter above.
	 */
	public void triggerNotification(ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,Long requestId,ArrayList objectOUList,Properties mbxExchProps,JSONObject parentChildActions) {
		this.triggerNotification(auditIdList, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, requestId, objectOUList, mbxExchProps,parentChildActions,null);
	}

	/**
	 * The caller's role action ids replace the report-based action id; unlike the other audit-id
	 * variants, exceptions are not caught here.
	 */
	public void triggerNotification(ArrayList<String> roleActionIdList,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,Long requestId,ArrayList objectOUList)
	{
		DataObject dataObj = convertIdListToDataObject(auditIdList);
		triggerNotification(dataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, roleActionIdList, domainName, rb, viewColumnList, requestId, objectOUList, null,null,null);
		
	}

	/**
	 * Entry to the second worker, which takes an object-id-to-OU map; Exchange properties and
	 * reqTaskId default to null.
	 */
	public void triggerNotification(DataObject auditDataObj,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,Long requestId,ArrayList objectOUList,HashMap<Long,String> objectIdWithOU,ArrayList viewColumnList) {
		triggerNotification(auditDataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, requestId, objectOUList, objectIdWithOU, viewColumnList,null);
	}
	/**
	 * Second worker: unlike the main one it always initialises the macro, adds objectIdWithOU and
	 * actionId to the macro input, and skips the profile lookup, so a management action always
	 * starts a trigger.
	 */
	public void triggerNotification(DataObject auditDataObj,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,Long requestId,ArrayList objectOUList,HashMap<Long,String> objectIdWithOU,ArrayList viewColumnList,Properties mbxExchProps,Long reqTaskId) {
		Long actionId = getActionIdFromReportId(reportId);
		List<String> actionIdList = new ArrayList<>();
		actionIdList.add(actionId.toString());
		NotificationMacro macro = new MgmtNotificationMacro();
		String moduleName = "Management";
		String filePath = (new File(System.getProperty("server.home"))).getAbsolutePath();
		filePath = filePath.replaceFirst("\\\\bin\\\\..","\\\\audit-data");
		filePath = filePath + File.separator + "Notification";
		String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_"+loginId,filePath);
		Hashtable auditDO = new Hashtable(); 
		auditDO.put("auditDO",auditDataObj);
		auditDO.put("objectId",objectId); 
		auditDO.put("domainName",domainName);
		auditDO.put("auditObjectIdList",auditObjectIdList);
		auditDO.put("list",nameVsDetails);
		auditDO.put("storageDir",storageDir);
		// objectIdWithOU must be non-null, because a Hashtable cannot store null.
		auditDO.put("objectIdWithOU",objectIdWithOU);
		auditDO.put("actionId",actionId);
		if(reportId!=null){
			auditDO.put("reportId",reportId);
		}
		if(viewColumnList!=null){
			auditDO.put("viewColumnList", viewColumnList);
		}
		HashMap automationDetails = new HashMap();
		// Starts true so management actions always notify; only the automation check below can
		// turn it off.
		boolean isNotify = true;
		if(requestId!=null){
			automationDetails = AutomationUtil.getAutomationDetails(requestId,true);
			macro = new AutomationNotificationMacro();
			auditDO.put("automationId",automationDetails.get("automationId"));     //requestId will be there in auditDO and we fetch automationId and autoRaisedId from it using AutomationUtil method
			auditDO.put("autoRaisedId",automationDetails.get("autoRaisedId"));
			auditDO.put("requestId",requestId);
			auditDO.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
			if(reqTaskId!=null){
				auditDO.put("reqTaskId",reqTaskId);
			}
			moduleName = "Automation";
		}
		// Init runs before the automation check because the template lookup reads the automation
		// id from the macro's ids.
		macro.init(auditDO);
		ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
		if(moduleName.equalsIgnoreCase("Automation")){
			isNotify = AutomationUtil.isNotifyEnabledAutomation((Long)automationDetails.get("automationId"));
			if(isNotify) {
				ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long)macro.getIds().get("automationId"));
				for(Long notificationTemplateId : templateList){
					JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId,rb);
					NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
					associatedTemplates.add(notificationTemplate);
				}
				// As in the main worker, automation notifications use templates, not action ids.
				actionIdList = null;
                    	}
		}
		if(isNotify){
			String module = moduleName;
			String source;
			if(moduleName.equals("Management")) {
				Map<String, String> actionModuleMap = getActionModuleForMgmt(auditDataObj);
			 	module = actionModuleMap.get("MODULE_NAME");
				source = actionModuleMap.get("ACTION_NAME");
			} else {
				source = (String)automationDetails.get("automationName");
			}
			
			
			// No profiles or parent-child actions are given to this trigger.
			NotificationTrigger trigger = new NotificationTrigger(actionIdList,domainName,rb,loginId,macro,moduleName,source,objectOUList,macro.getGuidList(new ArrayList<>()),mbxExchProps,null);
			if(!(associatedTemplates.isEmpty())){
				trigger.setNotificationTemplates(associatedTemplates);

			}
			trigger.setAuditModuleName(module);
			trigger.start();
		}
	}

	/**
	 * Adds a null reqTaskId and calls the second worker.
	 */
	public void triggerNotification(DataObject auditDataObj,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,String domainName,AdventNetResourceBundle rb,Long requestId,ArrayList objectOUList,HashMap<Long,String> objectIdWithOU,ArrayList viewColumnList,Properties mbxExchProps)
	{
		this.triggerNotification(auditDataObj,auditObjectIdList,objectId,nameVsDetails,loginId,reportId,domainName,rb,requestId,objectOUList,objectIdWithOU,viewColumnList,mbxExchProps,null);

	}

	/**
	 * Audit-id variant with an explicit action-id list; exceptions are printed, and no
	 * notification is sent.
	 */
	public void triggerNotification(ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,Integer objectId,Hashtable nameVsDetails,Long loginId,Integer reportId,List<String> actionIdList,String domainName,AdventNetResourceBundle rb,ArrayList viewColumnList,Long requestId,ArrayList objectOUList,Properties exchMbxProps) {
		try {
					DataObject dataObj = convertIdListToDataObject(auditIdList);
					triggerNotification(dataObj, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, actionIdList, domainName, rb, viewColumnList, requestId, objectOUList, exchMbxProps,null,null);
			}catch(Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Returns MODULE_NAME and ACTION_NAME from the first ADSMAuditDetails row; if reading fails,
	 * the map may lack keys and lookups on it give null.
	 */
	private Map <String,String> getActionModuleForMgmt(DataObject  auditDataObj) {
		Map <String,String> actionModuleMap = new HashMap();
		try {
			actionModuleMap.put("MODULE_NAME",(String)auditDataObj.getFirstValue("ADSMAuditDetails","MODULE_NAME"));
			actionModuleMap.put("ACTION_NAME",(String)auditDataObj.getFirstValue("ADSMAuditDetails","ACTION_NAME"));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return actionModuleMap;
	}


	/**
	 * Runs the audit query twice: first to see what kind of object the audits touched, then again
	 * with a third join chosen to match, returning null after any exception.
	 */
	public DataObject convertIdListToDataObject(ArrayList auditIdList) 
	{
			try {
					SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAuditDetails"));
					query.addSelectColumn(Column.getColumn(null,"*"));
					query.addJoin(new Join("ADSMAuditDetails","ADSMAuditObjs",new String[] {"AUDIT_ID"}, new String[] {"AUDIT_ID"}, 2));
			
					// The ids are copied into a Long array, so a raw list holding anything other
					// than Long fails here and the method returns null.
					query.setCriteria(new Criteria(Column.getColumn("ADSMAuditDetails","AUDIT_ID"),auditIdList.toArray(new Long[auditIdList.size()]),8));
					DataObject dataObj = CommonUtil.getPersistence().get(query);
					Long userIndex =null;
					Long  templateCategId = null;

					// Only the first ADSMAuditObjs row decides which table is joined, and that
					// choice applies to every audit id in the query.
					if(!(dataObj.isEmpty())){
						Row firstRow = dataObj.getFirstRow("ADSMAuditObjs");
						userIndex = (Long)firstRow.get("USER_INDEX");
						templateCategId = (Long)firstRow.get("TEMPLATE_CATEGORY_ID");
					}
					// A user index with a template category adds the FcBulkUserSingleVals join, a
					// user index alone adds the ADSMAUNamingAttributes join, and no user index
					// adds the ADSMAuditObjProps join on OBJECT_ID.
					if(userIndex!=null) {
						if(templateCategId!=null) {
							query.addJoin(new Join("ADSMAuditObjs","FcBulkUserSingleVals",new String[] {"USER_INDEX"}, new String[] {"OBJECT_INDEX_ID"}, 1));
						}
						else {
							query.addJoin(new Join("ADSMAuditObjs","ADSMAUNamingAttributes",new String[] {"USER_INDEX"}, new String[] {"USER_INDEX"}, 1));
						}
					}
					else {
						query.addJoin(new Join("ADSMAuditObjs","ADSMAuditObjProps",new String[] {"OBJECT_ID"}, new String[] {"OBJECT_ID"}, 1));
					}
					// The same query object, now with the extra join, is run again, and its result
					// replaces the first one.
					dataObj = CommonUtil.getPersistence().get(query);
					return dataObj;
			}catch(Exception e) {
					e.printStackTrace();
					return null;
			}
	 }
}
