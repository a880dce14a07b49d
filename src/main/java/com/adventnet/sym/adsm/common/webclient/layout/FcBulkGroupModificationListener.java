/*
 * Runs a bulk modification of directory groups on a background thread, working through stored
 * object rows page by page and applying each row's form data. doBulkActionForWorkFlow copies its
 * inputs into the listener's shared fields, starts the inner Action thread, and then loads the
 * included and excluded group OU lists. For each row, Action.run merges the data through
 * updateObjectData, calls modifyGroup only when validation passed, writes audit entries and a
 * status row through addRow, and calls reInit before the next row. After the last page it may
 * refresh domain data, fire automation notifications and start TriggerPostOperation. stop() sets a
 * flag that the loop checks, then waits on isCompleted, which run sets when it ends.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcBulkLayoutController;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcConfigMemberOfWithPG;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener that performs AD bulk group modification.
 */
public class FcBulkGroupModificationListener extends FcGroupModificationListener {
	JSONArray objectDetailsArray = new JSONArray();
	/**
	 * Set to true by Action.run when it finishes normally and also in its outer catch; stop()
	 * polls this flag to know the worker has ended.
	 */
	boolean isCompleted = false;
	/**
	 * Checked before each object and after each page, so a stop request ends the run at the next
	 * object boundary rather than mid-object.
	 */
	boolean stop = false;
	/**
	 * Filled with the client's remote host by Action.setAuthObject.
	 */
	String hostId = "";
    private boolean csvImportAndValidate = false;
    private ArrayList searchStringList = null;
    private ArrayList importedObjectsPropsList = null;

    private ArrayList searchCritLdapNames = null;
    
    /**
     * Compared case-insensitively against each field's first LDAP name in hideFieldsFromEditing;
     * while the array is empty, no field gets hidden by that method.
     */
    String []hiddenFields = new String[]{ };

    /**
     * Fields hidden on the workflow page.
     */
    static String []wfHiddenFields = new String[]{ "OUName" };

    /**
     * sets the field visibility to disable the fields to be modified.
     */
    public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
        // Only the first attribute's LDAP name decides a match, and a field that matches nothing
        // keeps whatever hidden state it already had, because the loop only ever sets hidden to
        // true.
        Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
        while(e.hasMoreElements()) {
            FcLayoutField fcLayoutField = e.nextElement();
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            String ldapName = fcAttributesList.get(0).getAttribLdapName();
            for(int i=0;i<hiddenFields.length;i++) {
                if(hiddenFields[i].equalsIgnoreCase(ldapName)) {
                    fcLayoutField.setIsHidden(true);
                }
            }
        }
    }

    /**
     * Checks if the field has to be hidden on the Workflow screen.
     * 
     * @param fcLayoutField - the field to be hidden or not.
     * @return - true if the field has to be hidden. 
     */
    public static boolean hideFieldFromWFPage(FcLayoutField fcLayoutField) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // A field with a null or empty attribute list is never hidden. Otherwise the first LDAP
        // name is matched against wfHiddenFields ignoring case, so "ouname" matches "OUName" and
        // returns true.
        if(fcAttributesList != null && fcAttributesList.size() > 0) {
            String ldapName = fcAttributesList.get(0).getAttribLdapName();
            for(int i=0;i<wfHiddenFields.length;i++) {
                if(wfHiddenFields[i].equalsIgnoreCase(ldapName)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Blocks the calling thread until the worker reports completion, checking every 100 ms. An
     * interrupted sleep is printed and the wait goes on, so this returns only once isCompleted
     * becomes true.
     */
    public void stop(){
    	stop = true;
    	while(!isCompleted){
    		try{
    			Thread.sleep(100);
    		}catch(Exception e){
                e.printStackTrace();
    		}
    	}
    }
	/**
	 * Set from the workflow call and passed to every getObjectDetails page fetch and to the
	 * template and mandatory-field lookups.
	 */
	private Long templateCategoryId = null;
	/**
	 * Read from the template action details under BULK_MGMT_ACTION_ID and passed to
	 * getObjectDetails as the parent action.
	 */
	private Long parentActionId = null;
	/**
	 * Cleared by doBulkActionForWorkFlow, so page fetches in the workflow path ask
	 * getObjectDetails not to check authorization.
	 */
	private boolean checkAuthorization = true;
	/**
	 * Loaded once per bulk run and reused for every page fetch and for the domain-specific field
	 * values in updateObjectData.
	 */
	private Hashtable dpValues = null;
	/**
	 * Starts as the workflow's layout and is then overwritten with each row's layoutId in run, so
	 * later page fetches and audits use the last row's layout.
	 */
	private Long layoutId = null;

	//this method is redefined here from base class
	//this is called from workflow to execute bulk action
	public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId, Long layoutId) {
		// Every assignment here fills a listener field that the Action thread and updateObjectData
		// read later, so these must come before action.start().
		this.rb = rb;
		this.isBulkMgmt = true;
		this.creationId = creationId;
		this.domainName = domainName;
		this.loginId = loginId;
		this.layoutId = layoutId;
		
		// A null or empty container name leaves any earlier commonContainerName in place.
		if(commonContainerName != null && !commonContainerName.equals("")){
		    this.commonContainerName = commonContainerName;
		}
		this.templateCategoryId = templateCategoryId;
		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
		parentActionId = (Long)templateActionDetails.get("BULK_MGMT_ACTION_ID");
		//dpValues will be populated only once. Not for every getObjectDetails invocation.
		dpValues = FcLayoutUtil.getDPValues(this.loginId, this.domainName, this.rb);
		// Only this workflow path turns the check off; the field starts as true.
		checkAuthorization = false;
		this.fcIamApps = fcIamApps;
		Action action = new Action(this);
		// Both flags are reset before start so a reused listener runs again and a later stop()
		// waits for this run rather than seeing the old completion.
		this.stop = false;
		this.isCompleted = false;
        // start() returns at once; all per-object work then runs on the Action thread while this
        // method goes on to load the OU lists.
        action.start();

        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing or other
        // value selects the per-login, per-domain lookup.
        boolean isOUDelegation =
            Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) ;
        Hashtable includeExcludeGroupOUMap;
        // With OU-based delegation the map is narrowed to the modify-single-group action for this
        // login.
        if(isOUDelegation){
            includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, DelegationUtil.MODIFY_SINGLE_GROUP_ACTION_ID, true, authObject);
        }else{
            includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,
                domainName);
        }
        // The map's INCLUDED_GROUPOU and EXCLUDED_GROUPOU entries become the listener's include
        // and exclude lists.
        this.setIncludeGroupOuList((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));
        this.setExcludeGroupOuList((ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"));
	}

    /**
     * Worker thread that runs the whole bulk loop against the listener passed in, using an
     * optional auth object for page fetches.
     */
    private class Action extends Thread {
    	private FcBulkGroupModificationListener FcBulkGroupCreationListener = null;
        private ADMPAuthObject authObject = null;

        public Action(FcBulkGroupModificationListener FcBulkGroupCreationListener) {
            this.FcBulkGroupCreationListener = FcBulkGroupCreationListener;
        }
        
        /**
         * Takes the auth object from the session attribute ADMP_AUTH_OBJECT and falls back to the
         * request attribute of the same name. request.getSession() creates a session if none
         * exists.
         */
        public void setAuthObject(HttpServletRequest request) {
    		hostId = request.getRemoteHost();
            HttpSession session = request.getSession();  
            authObject = (ADMPAuthObject)
                                session.getAttribute("ADMP_AUTH_OBJECT");  
            if (authObject == null) {
                authObject = (ADMPAuthObject)
                                request.getAttribute("ADMP_AUTH_OBJECT");  
            }
		}
        public void run() {
        	try{

	        	ArrayList<Long> auditIdList = null;
	        	ArrayList<Long> auditObjectIdList = null;
	    		ArrayList<String> objectOUList = null;
	    		List<String> distinguishedNames = null ;

	        	StringBuffer searchStringBuffer = null;
	        	boolean shouldUpdate = false;
	        	// Pages are fetched with 1-based start indexes: the first call covers rows 1 to
	        	// 10, and then startIndex becomes 11, 21 and so on.
	        	int startIndex = 1;
	        	int range = 10;
	        	// One flag shared across all objects and pages, so after each page it holds
	        	// whatever the last object that touched it set.
	        	boolean noError = false;
                ArrayList csvLdapNames = null;
                // The CSV column names are forwarded only when configProps exists; otherwise null
                // goes to every page fetch.
                if(configProps != null) {
                   csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
                }	        	
                auditIdList = new ArrayList<Long>();
                auditObjectIdList = new ArrayList<Long>();
                objectOUList = new ArrayList<String>();
                distinguishedNames = new ArrayList<String>();
	            // The first page is fetched before the do-while, so the loop body runs at least
	            // once even when this page is empty.
	            JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, null,domainName, loginId, rb, startIndex,range,"OBJECT_INDEX_ID", authObject,parentActionId,checkAuthorization,dpValues, csvLdapNames);
				do{
				 for(int index=0;index<objectDetailsArray.length();index++){
					 if(!stop){
							try{
                                JSONObject jsonObj = objectDetailsArray.getJSONObject(index);
                                String validationStatusMsg = jsonObj.getString("validationStatusMsg") ;
                                // The shared guid field is set before updateObjectData, which
                                // fails with an object-not-exist message when it is null or empty,
                                // and before updateAuditEntries.
                                guid = jsonObj.getString("objectGuid");

                                //the data object is not found. hence skipping this object
                                if(validationStatusMsg != null && validationStatusMsg.equalsIgnoreCase(rb.getString("admp.ad_mgmt.modify_user.user_not_found"))) {
                                    continue;
                                }
                                Long objectIndexId = jsonObj.getLong("objectIndexId");
                                // The row's own layout replaces the listener's layoutId, so
                                // updateObjectData and the audit template name use it for this
                                // object.
                                layoutId = jsonObj.getLong("layoutId");
                                Properties prop1 = new Properties();
                                //Adding domainName, domaindnsName properties to be added
                                prop1.put("domainName",domainName);
                                // prop1 starts with the domain name and DNS name; updateObjectData
                                // also adds objectGuid to it.
                                prop1.put("domainDNSName", DomainHandler.getDomainDNSName(domainName));
                                try {
                                    boolean validationStatus = true;
                                    // An empty string means the merge and validation passed; any
                                    // other text is the error to report.
                                    String validationErrorMsg = updateObjectData(objectIndexId, (FcFormDataContainer)jsonObj.get("userDataContainer"), prop1, configProps);
                                    if(!validationErrorMsg.equals("")) {
                                        validationStatus = false;
                                        // If no full name was found, keyLdapValue is used instead,
                                        // so the status row still names the object.
                                        if("".equals(fullName)) {
                                            fullName = keyLdapValue;
                                        }
                                        //if error msg > 1000 then error message cut to length less than 1000 
                                        if(validationErrorMsg.length() > 1000){
                                            validationErrorMsg = validationErrorMsg.substring(0, 995) + "...";
                                        }
                                    }
                                    (FcBulkGroupCreationListener).objectIndexId = objectIndexId;
                                    if(validationStatus) {
                                        modifyGroup();
                                    } else {
                                        (FcBulkGroupCreationListener).nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                                        (FcBulkGroupCreationListener).nativeStatusProps.setProperty("CREATION_MESSAGE", validationErrorMsg);
                                    }
                                    String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
                                    // Any status other than SEVERE counts as applied: it enables
                                    // the domain refresh and post operations and adds the DN for
                                    // orchestration.
                                    if((!CREATION_STATUS.equalsIgnoreCase("SEVERE"))) {
                                        shouldUpdate = true;
                                        noError = true;
                                        distinguishedNames.add(distinguishedName);
    		        		}
    		        		// The audit gets the current layout's template name, plus the
    		        		// container name when the OU was changed from the workflow. The
    		        		// returned id goes to auditIdList, with auditObjectIdList passed
    		        		// along.
    		        		Properties toAudit = new Properties();
                                    toAudit.setProperty("TEMPLATE_NAME",FcLayoutViewHandler.getLayoutName(layoutId, rb));
                                    if(isOUModifiedfromWF){
    		        				toAudit.setProperty("OU_NAME", commonContainerName);
    		        			}
                                    auditIdList.add((updateAuditEntries(auditObjectIdList,toAudit,guid)));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    (FcBulkGroupCreationListener).nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                                    (FcBulkGroupCreationListener).nativeStatusProps.setProperty("CREATION_MESSAGE", ex.getMessage());
                                }
    				  
                                Properties prop = new Properties();
                                if(fullName != null){
                                    prop.put(FcExecuteActionConstants.FULL_NAME_COLUMN_ID, fullName);
                                }
                                JSONArray jsonArr = new JSONArray();
                                if(fullName != null){
                                    JSONObject userNameJsonObject = new JSONObject();
                                    userNameJsonObject.put("columnId", FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
                                    // The name shown in the status row prefers modifiedFullName
                                    // when set, while prop keeps the original fullName.
                                    userNameJsonObject.put("value", modifiedFullName != null ? modifiedFullName : fullName);
                                    jsonArr.put(userNameJsonObject);
                                }

                                String creationStatus = (String)nativeStatusProps.get("CREATION_STATUS");
                                String statusMessage = "";
                                // A failed status whose CREATION_MESSAGE is a list of Hashtables
                                // is built entry by entry. A non-"0" ERROR_CODE adds a prefix, so
                                // code 5 gives "<error code label> - 5 : " followed by the
                                // localized ERROR_MESSAGE and NATIVE_ERROR_MESSAGE.
                                if((!creationStatus.equalsIgnoreCase("SUCCESS"))&&(nativeStatusProps.get("CREATION_MESSAGE").getClass().equals(ArrayList.class))){
                                    ArrayList creationMsg = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
                                    if(creationMsg != null && !creationMsg.isEmpty()) {
                                        for(int i=0;i<creationMsg.size();i++){
                                            Hashtable creationMessage = (Hashtable) creationMsg.get(i);
                                            String errorCode = (String) creationMessage.get("ERROR_CODE");
                                            if(errorCode != null && !errorCode.equalsIgnoreCase("0")) {
                                                //If there in any error code then need to append before creation message.
                                                statusMessage = statusMessage + rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code")+ " - "+errorCode + " : ";
                                            }
                                            statusMessage = statusMessage + rb.getString((String)creationMessage.get("ERROR_MESSAGE")) + " "+ rb.getString((String)creationMessage.get("NATIVE_ERROR_MESSAGE"));
                                        }
    		                }
                                } else {
                                    // On success, or when CREATION_MESSAGE is plain text, the base
                                    // is STATUS_MESSAGE. A non-empty CREATION_MESSAGE is looked up
                                    // in the bundle and appended, and it clears noError.
                                    noError = true;
                                    statusMessage = (FcBulkGroupCreationListener).nativeStatusProps.getProperty("STATUS_MESSAGE");
                                    String creationMsg = (FcBulkGroupCreationListener).nativeStatusProps.getProperty("CREATION_MESSAGE");
                                    if(creationMsg != null && !creationMsg.isEmpty()) {
                                        if(statusMessage != null) {
                                            statusMessage = statusMessage + rb.getString(creationMsg);
                                        } else {
                                            statusMessage = rb.getString(creationMsg);
                                        }
                                        noError = false;
                                    }
                                }


                                prop.put(FcExecuteActionConstants.CREATION_MESSAGE_COLUMN_ID, statusMessage);
                                prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID, objectIndexId);
                                //For updating Status Updator and Bulk Mgmt tables in DB
                                addRow(prop, (FcBulkGroupCreationListener).nativeStatusProps.getProperty("CREATION_STATUS"),statusMessage,jsonArr);
    			}catch(Exception ee){
    				ee.printStackTrace();
    			}
    			// The OU of the object's DN is recorded for every object that was not skipped,
    			// including failed ones. reInit then runs before the next row reuses the listener.
    			objectOUList.add(DirectoryObjectUtil.getOUNameFromDN(FcBulkGroupCreationListener.distinguishedName));
				FcBulkGroupCreationListener.reInit();
	        	}
				 }
				 // Evaluated once per page, after its objects are done.
				 if(noError){
					 setMgmtResult(false);
				 }
	        	 startIndex = startIndex+range;
	 			 objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, null,domainName, loginId, rb, startIndex,range,"OBJECT_INDEX_ID", authObject,parentActionId,checkAuthorization,dpValues, csvLdapNames);
				}while(objectDetailsArray.length() != 0 && !stop);
				          boolean needNotification = false;
			        	  // -----------------------------Trigger point --------------------------- START 
	        		Integer userObjectId = 2;

		        	  // The domain's group data is refreshed once, with the false flag, only if at
		        	  // least one object ended in a status other than SEVERE.
		        	  if(shouldUpdate){
		            DomainHandler.updateDomainDatas(domainName, loginId, new String[]{ "Group" }, false);
		        		}
		        		
		        		// Automation notification is sent only in workflow runs that have a macro
		        		// stored for wfRequestId and whose automation has notification enabled.
		        		if(isWorkflowExcution()){
		        			NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
		        			if(macro != null){
		        				if(AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))){
                               
                                File baseDir = new File(System.getProperty("server.home"));
		                        String filePath = baseDir.getAbsolutePath();
		                        // The first "\bin\.." in the server home path becomes
		                        // "\audit-data" and "Notification" is appended. D:\srv\bin\..
		                        // gives D:\srv\audit-data\Notification.
		                        filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
		                        filePath = filePath + File.separator + "Notification";
		                        // A per-technician subdirectory named "Technician_" plus loginId
		                        // is created under that path, and its path is handed to the macro
		                        // as storageDir.
		                        String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician" +"_"+loginId,filePath);

		                        NotificationMacro notificationMacro = new AutomationNotificationMacro();
		                        // The Hashtable passed to the automation macro's init holds the
		                        // audit data object, the audit object ids, the storage dir, report
		                        // id 6006 and the automation, raise and request ids copied from
		                        // the workflow macro.
		                        Hashtable auditDO = new Hashtable();
		                        auditDO.put("auditDO", auditDataObject);
		                        auditDO.put("objectId", 1);
		                        auditDO.put("auditObjectIdList" , auditObjectIdList);
		                        auditDO.put("list", new Hashtable());
		                        auditDO.put("storageDir", storageDir);
		                        auditDO.put("reportId", 6006);
		                        auditDO.put("automationId", macro.getIds().get("automationId"));
		                        auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
		                        auditDO.put("requestId", macro.getIds().get("requestId"));
		                        auditDO.put("errorMessage",macro.getIds().get("errorMessage"));
		                        // The SAM and password details for all object index ids of this
		                        // creation are attached only when the lookup returns a map.
		                        ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(creationId);
		                        HashMap audit_info = FcLayoutViewHandler.getSamVsPwdDetails(objectIndexIds);
		                        if(audit_info != null){
		                            auditDO.put("audit_info",audit_info);
		                        }
		                        notificationMacro.init(auditDO);

		                        // Each template selected for the automation is loaded with its
		                        // details and wrapped, and the notification trigger sends with
		                        // these templates.
		                        ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long)macro.getIds().get("automationId"));
		                        ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
		                        for (Long notificationTemplateId : templateList) {
		                            JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
		                            NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
		                            associatedTemplates.add(notificationTemplate);
		                        }
						String automationName = AutomationUtil.getAutomationNameFromAutomationId((Long)auditDO.get("automationId"));				        				
                                NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId, notificationMacro, "Automation", automationName);
		                        trigger.setNotificationTemplates(associatedTemplates);
		                        trigger.start();
		        			}
		        		}
		        		
					// Post operations start only when some object ended in a status other than
					// SEVERE. needNotification is false, so the six-argument constructor leaves
					// notifyListener unset and the notification branch in its run is skipped.
					if(shouldUpdate){
						needNotification = false;
						TriggerPostOperation  triggerPostOperation = new TriggerPostOperation(distinguishedNames,
							                                                                  auditIdList,
						                                                                  auditObjectIdList,
							                                                                  userObjectId,
						                                                                  objectOUList,
                                                                                                                  needNotification);
						triggerPostOperation.start();
					}
		        	// -----------------------------Trigger point --------------------------- END
		        	  }
		        	// Completion is flagged only after the triggers have been started, not after
		        	// they finish, so stop() can return while those threads still run.
		        	FcBulkGroupCreationListener.isCompleted = true;

        	}catch(Exception e){
    			FcADMgmtListener.mgmtLog.log(Level.INFO, "Exception occured in bulk user modification, changing isCompleted to true");
    			FcBulkGroupCreationListener.setIsCompleted(true);
                e.printStackTrace();
    		}
	}
	}
	/**
	 * Builds the final form data for one object and returns "" when it is valid or the error text
	 * otherwise. Default-template fields, directory values, the user's data, naming formats,
	 * management rules and custom fields are merged in that order. The result is saved to
	 * persistence, exceptions are turned into their messages, and adData and fromClientData are
	 * left on the listener for the caller.
	 */
	public String updateObjectData(Long objectIndexId, FcFormDataContainer userDataContainer, Properties domainDetProp, Properties configProps) {
        String status = "";
        //Now do a validation, Apply template and then update the result into Data object
        try{
             FcLayout resultLayout = new FcLayout(layoutId, rb, domainName);
             FcFormDataContainer resultDataContainer = new FcFormDataContainer();
             resultDataContainer.init(resultLayout);
             //if selected layout domainName is "" then domain specific fields will not be fetched from AD in getappdetails thats why we set domain based fields from non domain basefields.
             if(FcLayoutViewHandler.isDomainNameEmpty(layoutId)){
                 FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, resultDataContainer, domainName, rb, loginId,templateCategoryId);
             }
             FcFormDataContainer defaultTemplateData = new FcFormDataContainer();
             // The all-fields system default template for the category supplies any field the
             // chosen layout lacks.
             Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
             FcLayout defaultLayout = new FcLayout(defaultLayoutId, rb, domainName);
             defaultTemplateData.init(defaultLayout);
             //set domain specific fields values
             FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, defaultTemplateData, domainName, rb, loginId,templateCategoryId);
             ArrayList<Long> addedFields= new ArrayList();
             // templateData is a snapshot taken before directory and user values are merged, and
             // management rules receive it as the template state.
             FcFormDataContainer templateData = resultDataContainer.clone();
             FcFormDataContainer adData = new FcFormDataContainer();
             // Naming-format fields are captured from the layout before any merge, then applied
             // after the LDAP-vs-value map is built.
             ArrayList<Long> namingFormatFields = FcExecuteFormFlow.getNamingFormatFields(resultDataContainer);
             if(guid == null || guid.isEmpty()){
                 throw new Exception(rb.getString("admp.workflow.robo_requester.history.object_not_exist"));
             }
             Enumeration<FcLayoutField> enumerateResultField = defaultTemplateData.elements();
             // Fields taken from the default template when the layout lacks them
             Long displayColumnFields[] = {3110L, 3108L, 3104L, 3128L};
             for(Long fieldId : displayColumnFields){
                 FcLayoutField resultField = resultDataContainer.get(fieldId);
                 FcLayoutField defaultTemplateField = defaultTemplateData.get(fieldId);
                 if(resultField == null && defaultTemplateField != null){
                     addedFields.add(fieldId);
                     resultDataContainer.put(defaultTemplateField.getFieldId(), defaultTemplateField.clone());
                 }
             }
             Properties basicFieldsvaluesList = new Properties();
             IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
             iMgmtHandler.updateFieldsAttributes(resultDataContainer);
             ArrayList fieldLdapNamesArray;
             // The names to read from the directory come from mandatory fields, rule conditions
             // and results, macros, naming-format and template-mandatory fields, the user's
             // fields, and in bulk mode non-empty multi-value fields, plus four fixed names.
             fieldLdapNamesArray = getMandatoryFields();
             ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, true);
             ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, false, resultDataContainer, fieldLdapNamesArray);
             fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));
             fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));
             fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(resultDataContainer));
             FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer,fieldLdapNamesArray);
             FcExecuteFormFlow.addTemplateMandatoryLdapNames(resultDataContainer, fieldLdapNamesArray);
    
             fieldLdapNamesArray.addAll(FcExecuteFormFlow.getLDAPNames(templateCategoryId, userDataContainer));
             fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(userDataContainer));
             if(isMgmtBulkModification){
                 fieldLdapNamesArray.addAll(FcExecuteFormFlow.addNonEmptyMultiValueAttributes(resultDataContainer,FcExecuteFormFlow.multiValueComponentsList));
            }
    
             fieldLdapNamesArray.add("manager");
             fieldLdapNamesArray.add("OUName");
             fieldLdapNamesArray.add("description");
             fieldLdapNamesArray.add("displayName");
             // Passing the list through a HashSet removes duplicates but also loses the order of
             // the names.
             Set<String> set = new HashSet<String>(fieldLdapNamesArray);
             fieldLdapNamesArray.clear();
             fieldLdapNamesArray.addAll(set);
    
             if(!fieldLdapNamesArray.isEmpty()){
                 //Getting all the existing values for all mandatory field present in mgmrt rules for data object of selected guid
                 basicFieldsvaluesList = FcExecuteFormFlow.getObjectProperties(guid, resultLayout.getDomainName(), loginId, fieldLdapNamesArray,resultDataContainer);
             }
             fillMandatoryFields(basicFieldsvaluesList);
             // adData receives this object's directory values, which the multi-value merges and
             // the management rules use later.
             fillADValues(resultDataContainer, adData, basicFieldsvaluesList, loginId, true, configProps);
    
             //Placing default template and user entered value
             FcExecuteFormFlow.applyTemplate(resultDataContainer, userDataContainer);
             // set the config field specific values appropariately.
    
             if(!isMgmtBulkModification){
                 // Outside bulk modification, field 3111 is merged with its directory values only
                 // in non-workflow runs or workflow type 1, and only when both containers hold the
                 // field.
                 if( (!isWorkflowExcution || workFlowType.equals(1L))
                    && resultDataContainer.get(3111L) != null
                    && userDataContainer.get(3111L) != null
                    && resultDataContainer.get(3111L) != null
                    && userDataContainer.get(3111L) != null
                   ){
        
                     FcConfigMemberOfWithPG fcConfigMemberPG = (FcConfigMemberOfWithPG) (resultDataContainer.get(3111L).getIComponent());
        
                     if(adData.get(3111L) != null){
                         fcConfigMemberPG.mergeADValues(adData.get(3111L));
                    }
    
                 }
             }
             else{//for bulk mgmt
                 // In bulk mode every multi-value field present in both the user's data and the
                 // directory data merges them, with configProps passed to the component's merge.
                 Enumeration<FcLayoutField> e1 = resultDataContainer.elements();
                 while(e1.hasMoreElements()){
                     FcLayoutField fcLayoutField = e1.nextElement();
                     if(userDataContainer.get(fcLayoutField.getFieldId()) != null
                         && adData.get(fcLayoutField.getFieldId()) != null
                         && (FcExecuteFormFlow.multiValueComponentsList).contains(fcLayoutField.getComponentId())
                    ){
                         fcLayoutField.getIComponent().mergeADValues(adData.get(fcLayoutField.getFieldId()), userDataContainer.get(fcLayoutField.getFieldId()), configProps);
                    }
                 }
            }
             // Field values are written into their attributes before the temporary
             // default-template fields are dropped, so the ids added above are not part of
             // ldapVsValueProps.
             iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
             for(int k=0;k<addedFields.size();k++){
                 resultDataContainer.remove(addedFields.get(k)); //Removing the fields added from the default template
             }
             
            Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(resultDataContainer, domainDetProp);// to get all the ldapname vs value of attributes which are to be execute actions.

             FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, namingFormatFields, resultDataContainer, userDataContainer);
             //Applying mgmt rules


             MgmtRuleFlow.applyMgmtRulesInLayout(layoutId, resultDataContainer, rb, templateData, userDataContainer, adData);
             
    
             // Custom fields present in the user's data but not in the layout are added, so
             // attributes and values are refreshed again afterwards.
             ArrayList<FcLayoutField> addedCustomFields = FcLayoutUtil.addAdditionalCustomFields(resultLayout, userDataContainer);
             resultDataContainer.put(addedCustomFields);
             iMgmtHandler.updateFieldsAttributes(resultDataContainer);
             iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
             domainDetProp.put("objectGuid", guid);
             // When the container lacks the fields that decide the Exchange sub-tab, the choice is
             // derived from the directory values read above.
             if (!FcBulkExecuteFormFlow.isExchSubTabDecidingFieldsPresent(resultDataContainer)){
                 FcBulkExecuteFormFlow.setExchSelectedSubtabBasedOnADData(domainDetProp,basicFieldsvaluesList);
             }    
             JSONObject resultSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer, domainDetProp);
             // noMail selects sub-tab 0 and mailEnabled selects 1; when neither flag is true the
             // template's selection stays unchanged.
             if(resultSelectedSubTabDetails.has("noMail") && resultSelectedSubTabDetails.getBoolean("noMail")) {
                 setTemplateSelectedSubTab(0);
             } else if(resultSelectedSubTabDetails.has("mailEnabled") && resultSelectedSubTabDetails.getBoolean("mailEnabled")) {
                 setTemplateSelectedSubTab(1);
             }
             iMgmtHandler.removeUnSelectedSubTabFields(resultDataContainer, resultSelectedSubTabDetails);
             // This object's directory and merged data are placed in the listener's shared fields,
             // which are replaced again for the next object.
             this.adData = adData;
             this.fromClientData = resultDataContainer;
             
             // The saved copy is a separate clone with its own attribute refresh and sub-tab
             // pruning, so changes to it do not touch fromClientData.
             FcFormDataContainer toBeUpdatedResultContainer = resultDataContainer.clone();
             iMgmtHandler.updateFieldsAttributes(toBeUpdatedResultContainer);
             iMgmtHandler.updateFieldValuesToAttributes(toBeUpdatedResultContainer);
             resultSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(toBeUpdatedResultContainer, domainDetProp);
             iMgmtHandler.removeUnSelectedSubTabFields(toBeUpdatedResultContainer, resultSelectedSubTabDetails);

             DataObject resultDataObj = CommonUtil.getPersistence().constructDataObject();
             // Old result rows for this object index are deleted before the new data object is
             // added, so a rerun leaves one result set.
             FcBulkExecuteFormFlow.deleteObjectIndexDetails(new Long []{objectIndexId}, new Integer[]{FcExecuteActionConstants.resultDataId}, templateCategoryId);
             FcBulkExecuteFormFlow.fillDataObject(resultDataObj, objectIndexId, FcExecuteActionConstants.resultDataId, toBeUpdatedResultContainer,templateCategoryId);
             CommonUtil.getPersistence().add(resultDataObj);
             // Validation uses the mandatory fields of the layout's selected IAM apps together
             // with fcIamApps. A non-empty message is also saved on the object index and returned.
             ArrayList<Long> mandatoryList = FcValidation.getConsolidatedMandatoryList(
                 resultLayout.getSelectedIamAppsJsonArray(), fcIamApps);
             String errorMsg = FcValidation.getValidationStatusMsg(templateCategoryId, resultDataContainer, rb, mandatoryList, fcIamApps);
             if(!errorMsg.equals("")) {
                 status = errorMsg;
                 FcLayoutUpdateHandler.updateValidationStatusMsg(objectIndexId, errorMsg);
             }
         } catch(LocalizedException le) {
             le.printStackTrace();
             // Localized exceptions are rendered with the run's resource bundle; other exceptions
             // return their raw message.
             status = le.getMessage(rb);
         } catch(Exception e) {
             e.printStackTrace();
             status = e.getMessage();
         }
         return status;
    
    
    
    }
/**
 * Always updates the bulk status table for the object index in prop; the live status updater is
 * updated only for non-workflow runs.
 */
public void addRow(Properties prop, String creationStatus, String creationMessage, JSONArray jsonArr){
	// Updating the bulk management status of the object
	FcLayoutUpdateHandler.updateBulkMgmtStatus( (Long) prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID), creationStatus,creationMessage, jsonArr);
	// Updating the status updator
	if(!isWorkflowExcution){
		updateStatusUpdator(prop);
	}
}

/**
 * Marks the status updater registered for this creationId as complete.
 */
public void updatCompletionInStatusUpdator() {
	StatusUpdater dynamicUpdator =
	    FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
	dynamicUpdator.setIsCompleted(true);
}   

/**
 * Sends one object's status properties to the status updater registered for this creationId.
 */
public void updateStatusUpdator(Properties prop) {

	StatusUpdater dynamicUpdator =  FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
	dynamicUpdator.updateStatus(prop,null,null);
}

public void setIsCompleted(boolean isCompleted){
	 this.isCompleted = isCompleted;
}

public boolean getIsCompleted(){
	return isCompleted;
}
public boolean getIsBulkMgmt(){
	return isBulkMgmt;
}


    /**
     * Thread that runs the follow-up work after a bulk run: a second domain data refresh,
     * orchestration, and optionally notifications and custom actions.
     */
    private class TriggerPostOperation extends Thread {
        
        private final List<String> distinguishedNames;
        private final ArrayList<Long> auditIdList;
        private final ArrayList<Long> auditObjectIdList;
        private final Integer userObjectId;
        private final ArrayList<String> objectOUList;
        private MgmtNotificationListener notifyListener = null;
        /**
         * Never assigned in this class, so notifications and custom actions receive it as null.
         */
        private Hashtable nameVsPwd = null;
        private final boolean needNotification;

        public TriggerPostOperation (List<String> distinguishedNames, 
                                     ArrayList<Long> auditIdList, 
                                     ArrayList<Long> auditObjectIdList, 
                                     Integer userObjectId, 
                                     ArrayList<String> objectOUList, 
                                     MgmtNotificationListener notifyListener,
                                     boolean needNotification) {
            this.distinguishedNames = distinguishedNames;
            this.auditIdList        = auditIdList;
            this.auditObjectIdList  = auditObjectIdList; 
            this.userObjectId       = userObjectId; 
            this.objectOUList       = objectOUList;
            this.notifyListener     = notifyListener; 
            this.needNotification   = needNotification;
        }       

        /**
         * Leaves notifyListener null, so it is only usable with needNotification false, as in
         * run's only call.
         */
        public TriggerPostOperation (List<String> distinguishedNames, 
                                     ArrayList<Long> auditIdList, 
                                     ArrayList<Long> auditObjectIdList, 
                                     Integer userObjectId, 
                                     ArrayList<String> objectOUList, 
                                     boolean needNotification) {
            this.distinguishedNames = distinguishedNames;
            this.auditIdList        = auditIdList;
            this.auditObjectIdList  = auditObjectIdList; 
            this.userObjectId       = userObjectId; 
            this.objectOUList       = objectOUList;
            this.needNotification   = needNotification;
        }       
        
        /**
         * Refreshes the domain's group data with the true flag, then starts orchestration with a
         * GUID-to-OU map built from the applied DNs. The notification and custom-action triggers
         * run only when needNotification is true.
         */
        public void run() {

	        // -----------------------------Trigger point --------------------------
	        // Trigger Domain Data Update
	        DomainHandler.updateDomainDatas(domainName, loginId, 
	                    new String[]{ "Group" }, true);
	
	        // Orchestration Actions
	        FcADMgmtListener.sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: " + reportId + " :: " + "1009");
	        LinkedHashMap<String,String> groupGUIDOUName = GroupHandler
	            .getOrderedGUIDOUName(distinguishedNames);
	        OrchestrationTrigger orchestrationTrigger =new OrchestrationTrigger(auditIdList,
	                                auditObjectIdList,
	                                groupGUIDOUName, userObjectId, new Hashtable(),
	                                loginId, reportId, domainName, rb);
	        orchestrationTrigger.start();
	        if(needNotification){
	            notifyListener.triggerNotification(
	                            auditIdList,
	                            auditObjectIdList, 
	                            userObjectId,
	                            nameVsPwd,loginId,
	                            reportId,domainName,rb,
	                            null,
	                            null,
	                            objectOUList,
	                            null);
	            new CustomActionTrigger(auditObjectIdList, userObjectId, nameVsPwd, loginId, reportId, domainName, rb, objectOUList).start();
	        }
        }
    }
}
