/*
 * Runs bulk user creation on a background thread, one object after another, and records each
 * result for live status views, audits and notifications. A web call (doBulkAction) or a workflow
 * call (doBulkActionForWorkFlow) copies the run settings into fields and starts an Action thread.
 * That thread pages through the stored objects 100 at a time, creates each user through the
 * inherited createUser, runs the other selected identity apps, and writes status rows through
 * addRow. After the last page it may run a manager sync. It then starts a TriggerPostOperation
 * thread for the domain refresh, orchestration and notifications, and sets isCompleted, which
 * stop() polls for.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.GAppsUtil;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcBulkLayoutController;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApp;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkUserCreationListener extends FcUserCreationListener {

	/**
	 * Written by the worker thread and read by stop() on another thread, so it is volatile to make
	 * the polling loop see the change.
	 */
	volatile boolean isCompleted = false;
	boolean isSyncCompleted = false;
	/**
	 * Checked by the worker between objects and between pages; once true, the current page and the
	 * page loop both end early.
	 */
	volatile boolean stop = false;

	String[] hiddenFields ={"OUName"};

	/**
	 * Marks a field hidden when the LDAP name of its first attribute matches an entry in
	 * hiddenFields, ignoring case, so "ouname" hides the same field as "OUName". Every field needs
	 * at least one attribute, because get(0) throws on an empty list.
	 */
	public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
		Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
		while(e.hasMoreElements()){
			FcLayoutField fcLayoutField = e.nextElement();
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			String ldapName= fcAttributesList.get(0).getAttribLdapName();
			for(int i=0;i < hiddenFields.length;i++){
				if(hiddenFields[i].equalsIgnoreCase(ldapName)){
					fcLayoutField.setIsHidden(true);
				}
			}
		}
	}
	/**
	 * Blocks, polling every 100 ms, until the worker thread sets isCompleted. The worker sets it
	 * when the run ends, whether or not the run fails.
	 */
	public void stop() {
		// Set before waiting so the worker leaves its loops after the current object instead of
		// processing every remaining page.
		stop = true;
		while(!isCompleted){
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Per-run settings copied from the form bean or workflow arguments; the Action thread reads
	 * them when it fetches each page of objects.
	 */
	private Long templateCategoryId = null;
	private Long parentActionId = null;
	private boolean checkAuthorization = true;
	private Hashtable dpValues = null;
	private Long layoutId =null;
	/**
	 * Defaults to a non-workflow, non-layout bulk run by passing false to the full overload.
	 */
	public void doBulkAction(HttpServletRequest request, Object object, Object object2,  Long loginId) {
		doBulkAction(request, object , object2,  loginId, false);
	}

	public void doBulkAction(HttpServletRequest request, Object object, Object object2,  Long loginId, Boolean isSDPCreation) {
		doBulkAction(request, object , object2,  loginId, isSDPCreation,false);
	}

	public void doBulkAction(HttpServletRequest request, Object object, Object object2,  Long loginId, Boolean isSDPCreation, Boolean isBLMgmt) {
		// Initialises the inherited request state before the fields below are overwritten for this
		// run.
		super.init(request);
		isBulkMgmt =true;
		isBulkLayoutMgmt = isBLMgmt;
		FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) object;
		fcIamApps = (FcIamApps) object2;

		this.creationId = fcBulkExecuteFormBean.getObjectCreationId();
		this.domainName = fcBulkExecuteFormBean.getDomainName();
		this.loginId = loginId;
		this.commonContainerName =fcBulkExecuteFormBean.getCommonContainerName();
		this.templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
		this.parentActionId = fcBulkExecuteFormBean.getActionId();
		this.dpValues = fcBulkExecuteFormBean.getDPValues();
		this.layoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
		// Authorization checks on fetched objects are skipped in workflow mode and applied
		// otherwise.
		this.checkAuthorization = !fcBulkExecuteFormBean.getIsWorkFlowMode();

		Action action = new Action(this);
		action.setAuthObject(request);
		// The flags are reset before the thread starts, so that a listener reused for a second run
		// has stop() wait for the new run and not return at once on the old completed flag.
		this.stop = false;
		this.isCompleted = false;
		this.isSyncCompleted = false;
		this.setIsSUCWorkflowMode(isSDPCreation);
		action.start();
		// Runs on the calling thread after start(), so it runs alongside the worker's first steps,
		// not before them.
		clearIdentifiedOUs();
	}

	@Override
	protected Long getTemplateCategoryId() {
		return templateCategoryId;
	}

	/**
	 * Workflow entry point: works without a servlet request by taking the resource bundle and
	 * login id directly, then starts the same Action thread as doBulkAction.
	 */
	public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName,
			Long templateCategoryId,Long creationId, String domainName,FcIamApps fcIamApps, Long loginId) {

		this.rb = rb;
		isBulkMgmt =true;
		this.creationId = creationId;
		this.domainName = domainName;
		this.loginId = loginId;
		// An empty name keeps any container name already held, and a non-empty one replaces it; a
		// null argument throws NullPointerException here.
		if(!commonContainerName.equals("")){
			this.commonContainerName = commonContainerName;
		}
		this.templateCategoryId = templateCategoryId;
		Properties templateActionDetails  = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
		// The parent action id comes from the template's stored BULK_MGMT_ACTION_ID, not from a
		// form bean.
		this.parentActionId = (Long)templateActionDetails.get("BULK_MGMT_ACTION_ID");
		this.dpValues = FcLayoutUtil.getDPValues(this.loginId, this.domainName, rb);
		// Workflow runs never check authorization while fetching objects.
		this.checkAuthorization = false;
		this.fcIamApps = fcIamApps;
		Action action = new Action(this);
		action.setAuthObject(loginId);
		this.stop = false;
		this.isCompleted = false;
		this.isSyncCompleted = false;
		action.start();
		clearIdentifiedOUs();

	}

	/**
	 * Worker thread that performs the whole bulk run. It writes the outer listener's state through
	 * the reference it holds, so that state should not be used for another run until isCompleted
	 * is true.
	 */
	private class Action extends Thread{

		private FcBulkUserCreationListener fcBulkUserCreationListener;
		private ADMPAuthObject authObject = null;

		public Action(FcBulkUserCreationListener fcBulkUserCreationListener){
			this.fcBulkUserCreationListener  = fcBulkUserCreationListener;
		}

		/**
		 * Web runs take the caller's identity from the request.
		 */
		public void setAuthObject(HttpServletRequest request){
			authObject = ClientUtil.getAuthObject(request);
		}
		/**
		 * Workflow runs have no request, so the identity is built from the login id alone.
		 */
		public void setAuthObject(Long loginId){
			authObject = new ADMPAuthObject(loginId);
		}

		public void run(){
			reportId = ReportsUtil.BULK_USER_CREATION_REPORT_ID;
			try {
				String CREATION_STATUS = "";
				boolean shouldUpdate = false;
				boolean syncTriggered = false;
				int startIndex = 1;
				int range = 100;
				boolean noError =true;

				// Recreated for each run so Google Apps ids from an earlier run are not refreshed
				// again.
				sAMAccVsGAppsId =new HashMap<>();

				// Fetches the first page, objects ordered by OBJECT_INDEX_ID starting at index 1,
				// at most 100 of them; each later page starts 100 further on.
				JSONArray objectDetailsArray =FcBulkExecuteFormFlow.getObjectDetails(null, layoutId,creationId, templateCategoryId,domainName, loginId,rb,startIndex,range,"OBJECT_INDEX_ID",authObject,parentActionId,checkAuthorization ,dpValues);
				// Custom error messages looked up below by the loop's position within the current
				// page, not by objectIndexId.
				Hashtable<Integer,String> objectsErrorTable = FcBulkExecuteFormFlow.getObjectsErrorTable(creationId);
				ArrayList<Long> auditIdList=new ArrayList<Long>();
				ArrayList<Long> auditObjectIdList=new ArrayList<Long>();
				// Maps each created sAMAccountName to its manager DN and password for
				// notifications and orchestration; a repeated name replaces the earlier entry.
				Hashtable nameVsDetails = new Hashtable();
				ArrayList<String> objectOUList = new ArrayList<String>();
				ArrayList<String> managerList = new ArrayList<String>();
				String validationStatusMsg = "";
				boolean auditDataEmpty = true;
				HashSet<String> validationStatusMsgs = new HashSet<String> ();
				HashMap<Long,String> layoutIdVsName = new HashMap<Long,String>();
				List<String> sAMAccountNames=new ArrayList<String>();
				do{
					int size = objectDetailsArray.length();
					for(int index = 0; index <size && !stop;index++){
						try{
							JSONObject jsonObj =objectDetailsArray.getJSONObject(index);
							Long layoutid =jsonObj.getLong("layoutId");

							// Caches layout names so each distinct layout id is looked up in the
							// bundle only once per run.
							if(!layoutIdVsName.containsKey(layoutid)){
								templateName = FcLayoutViewHandler.getLayoutName(layoutid,rb);
								layoutIdVsName.put(layoutid,templateName);
							}

							templateName = layoutIdVsName.get(layoutid);

							Long objectIndexId=jsonObj.getLong("objectIndexId");
							validationStatusMsg=jsonObj.getString("validationStatusMsg");
							// Objects that already failed validation are marked SEVERE and skipped
							// without any creation attempt. The message is also kept for the
							// workflow error summary.
							if(validationStatusMsg!=null && !validationStatusMsg.equals("")){
								validationStatusMsgs.add(validationStatusMsg);
								
								// The auto-notification audit entries are written only once, on
								// the first failed object of the run.
								if(auditDataEmpty)
								{
									updateAuditEntriesForAutoNotification();
									auditDataEmpty = false;
								}
								FcLayoutUpdateHandler.updateBulkMgmtStatus(objectIndexId, "SEVERE",validationStatusMsg, new JSONArray() );
								// This also skips reInit at the end of the loop body, so the
								// listener state is not reset after a skipped object.
								continue;
							}
							else{
							FcFormDataContainer fcFormDataContainer = (FcFormDataContainer)jsonObj.get("objectDetails");
							// The inherited createUser reads the object's data from
							// fromClientData, so it must be set before that call.
							fromClientData = fcFormDataContainer ; 
							String ouName = FcLayoutUtil.getOUNameFromContainer(fromClientData );
							// A common container, when given, overrides the OU from each object's
							// own data.
							if( commonContainerName != null &&  !commonContainerName.equals("")){
								ouName = commonContainerName;
							}
							if(!objectOUList.contains(ouName)){
								objectOUList.add(ouName);
							}
							fcBulkUserCreationListener.objectIndexId =objectIndexId;
							ArrayList<Integer> selectedIamAppidList = FcLayoutBulkViewHandler.getSelectedIamAppIdForObjectIndexId(objectIndexId);
							// Records whether Active Directory was chosen for this object, which
							// decides the OU written back and is passed on to the other app
							// listeners.
							if(!selectedIamAppidList.contains(FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue())){
								setisADSelected(false);
							}
							else
							{
								setisADSelected(true);
							}
							if(selectedIamAppidList.contains(FcLayoutConstants.OFFICE_365_APPID.intValue())){
								fcBulkUserCreationListener.setIsO365(true);
							}
							else
							{
								fcBulkUserCreationListener.setIsO365(false);
							}
							if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
								boolean checkAuth = false;
								// Automation workflows (type 1) check authorization with the
								// listener's own auth object after tagging the fields with the
								// automation action id.
								if(workFlowType.longValue() == 1L)
								{
									checkAuth = true;
									authObject = fcBulkUserCreationListener.authObject;
									FcLayoutUtil.setActionIDsForFields(fromClientData,templateCategoryId,AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
								}
								// The authorized-field filter is skipped entirely during workflow
								// execution.
								if(!isWorkflowExcution()) {
									setUnAuthorizedFields(FcExecuteFormFlow.fillAuthorizedFields(authObject, fromClientData, templateCategoryId, domainName, parentActionId, null, ouName, false, checkAuth));
								}
							}
							createUser();
							// createUser reports its outcome in nativeStatusProps; a SEVERE status
							// records an error for the page and skips the other apps.
							CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");

							if(CREATION_STATUS.equalsIgnoreCase("SEVERE") && !CREATION_STATUS.equalsIgnoreCase("NO_AD"))
							{
								noError =false;
							}
							else
							{

								// Each selected app other than Active Directory gets its own
								// listener call with the same form data. Only Google Apps also
								// receives the custom fields container.
								for(int k=0;k< selectedIamAppidList.size();k++)
								{

									FcIamApp fcIamApp = fcIamApps.getIamApp(selectedIamAppidList.get(k));
									if(fcIamApp.getIamAppId().intValue() != FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue()){
										IMgmtListener iamAppListener = fcIamApp.getIMgmtListener();
										if(iamAppListener != null){

											iamAppListener.setLoginId(loginId);
											iamAppListener.setRb(rb);
											iamAppListener.setisADSelected(getisADSelected());
											iamAppListener.setCommonContainerName(getCommonContainerName());
											iamAppListener.setSourceAction(getSourceAction());

											if(fcIamApp.getIamAppId().intValue() == FcLayoutConstants.GOOGLE_APPS_APPID.intValue()){
												iamAppListener.doAction(creationId,domainName,null, fromClientData,customFieldsContainer,null,null,fcIamApps,loginId);
											}else{
												iamAppListener.doAction(creationId,domainName,null, fromClientData,null,null,fcIamApps,loginId);
											}
											Properties resultProps = iamAppListener.getNativeStatusProps();
											if(resultProps != null)
											{
												String appsResult = (String)resultProps.get("message");
												// Only a non-empty result message is acted on, so a
												// listener that returns no message leaves the status
												// unchanged.
												if(appsResult !=null &&(appsResult.trim().length() >0))
												{
													boolean isAppsCreationSuccess = (Boolean)resultProps.get("isSuccess");
													if(isAppsCreationSuccess)
													{
														if(iamAppListener.getIsGApps()){
															setIsGApps(true);
															sAMAccVsGAppsId.putAll(iamAppListener.getSAMAccVsGAppsId(samAccountName));
														}
														// Builds a comma-separated success list: an empty
														// message plus "X" gives "X", then "X" plus "Y"
														// gives "X, Y".
														if(getRusMessage()!=null && !"".equals(getRusMessage())){
															setRusMessage(getRusMessage()+", "+rb.getString(appsResult));
														}else{
															setRusMessage(getRusMessage()+""+rb.getString(appsResult));
														}
													}
													else
													{
														if(!getIsBulkMgmt())
															setSingleUserErrorMessage(rb.getString(appsResult));
														else
														getNativeStatusProps().setProperty("CREATION_MESSAGE",getNativeStatusProps().getProperty("CREATION_MESSAGE")+" "+rb.getString(appsResult));

														//if AD is also not created
														if(CREATION_STATUS.equalsIgnoreCase("NO_AD")){
															getNativeStatusProps().setProperty("CREATION_STATUS", "SEVERE");
															noError =false;
															break;
														}
													}
												}
											}
										}else{
											System.out.println(" Please specify listener class name for user  creation listener for IamApp");
										}
									}
								}
							}

								// A custom error for this position is passed into the audit entry
								// and later appended to a success message.
								boolean isCustomErrorMessageAvailable = objectsErrorTable != null && objectsErrorTable.containsKey(index);
								String customErrorMsg = isCustomErrorMessageAvailable ? objectsErrorTable.get(index) : "";
								Properties toAudit = new Properties();
								toAudit.setProperty("TEMPLATE_NAME",templateName);
								if(isCustomErrorMessageAvailable)
									auditIdList.add(fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList,toAudit, customErrorMsg));
								else
									auditIdList.add(fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList,toAudit));

								// With a common container, the stored OU is that container when
								// Active Directory was selected and empty otherwise; without one,
								// the object's own OU is stored.
								if( commonContainerName != null && !commonContainerName.equals("")){ 
									if(getisADSelected())
									{
									FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId,FcExecuteActionConstants.userCreationTemplateCategoryId,"OU_NAME",commonContainerName);
									}else
									{
										FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId,FcExecuteActionConstants.userCreationTemplateCategoryId,"OU_NAME","");
									}
								}else{
									FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId,FcExecuteActionConstants.userCreationTemplateCategoryId,"OU_NAME",ouName);
								}
								// Read again because an app failure above can turn a NO_AD status
								// into SEVERE. Any non-SEVERE object is added to the list used for
								// orchestration and notification.
								CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
								if(!CREATION_STATUS.equalsIgnoreCase("SEVERE"))
								{
									if(!shouldUpdate)
										shouldUpdate = true;
									
									sAMAccountNames.add(samAccountName);
								}
								Properties prop = new Properties();
								JSONArray jsonArr = new JSONArray();
								ArrayList columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID, 2);
								HashMap list = ldapToDisplayMapping();
								int i=0;
								// Only columns from the three bulk tables are filled. i counts
								// those columns alone, so it stays aligned with the entries
								// returned by ldapToDisplayMapping.
								for(Iterator it=columnList.iterator();it.hasNext();){
									HashMap propList = (HashMap) it.next();
									if(((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSingleVals") || ((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkObjectIndexDetails") || ((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSelectContainerVals")){
										Properties valueList = (Properties) list.get(i);
										Integer colId=(Integer)propList.get("COLUMN_ID");
										if(valueList !=null){
											// Column 614 takes the common container name when one
											// is set, in place of the mapped value.
											if(colId.intValue() == 614 && commonContainerName != null && !commonContainerName.equals("")){
												prop.put(colId, commonContainerName);
											}else{
												Set displayNames =valueList.keySet();
												Iterator iterator = displayNames.iterator();
												String displayName = (String) iterator.next();
												prop.put(colId,valueList.getProperty(displayName));
											}
										}else{
											String dynamicMessage = nativeStatusProps.getProperty("CREATION_MESSAGE");
											if(dynamicMessage.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"))){
												dynamicMessage = dynamicMessage.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"), rb.getString("admp.mgmt.o365.exchange_online_later"));
											}
										prop.put(colId,dynamicMessage);
										}
										i++;
									}
								}
								prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID,objectIndexId);
								JSONObject userNameJsonObject = new JSONObject();
								userNameJsonObject.put("columnId", FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
								// The name shown is the user name if present, else the display
								// name, else "-", with escape characters removed.
								String userNameForJson = "-";
								if(userName !=null && userName.length() > 0 ){
									
									userNameForJson = CommonUtil.deEscapeString(userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
								}else if(displayName !=null){
									userNameForJson = CommonUtil.deEscapeString(displayName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
								}
								userNameJsonObject.put("value", userNameForJson);
								jsonArr.put(userNameJsonObject);
								JSONObject samAccountNameJsonObject = new JSONObject();
								samAccountNameJsonObject.put("columnId", FcExecuteActionConstants.SAM_ACCOUNT_NAME_COLUMN_ID);
								samAccountNameJsonObject.put("value", samAccountName);
								jsonArr.put(samAccountNameJsonObject);
								String creationMessage =nativeStatusProps.getProperty("CREATION_MESSAGE");
								// A custom error is appended only when the message contains the
								// successful-creation text; failure messages are left as they are.
								if(isCustomErrorMessageAvailable){
									if(creationMessage.contains(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_sucessfully_created_user"))){
										creationMessage = creationMessage+" "+customErrorMsg;
									}
								}
								addRow(prop,nativeStatusProps.getProperty("CREATION_STATUS"),creationMessage, jsonArr);
								//hashTable to collect the manager DN and password of the user
								Hashtable<String,String> managerAndPwd = new Hashtable<String,String>();
								String manager = "";
								// The manager DN is recorded only when the manager component has a
								// user name and a non-empty DN; otherwise an empty string is
								// stored.
								FcLayoutField field = fcFormDataContainer.get(FcExecuteActionConstants.USER_CREATION_MANAGER_FIELD_ID);
								if(field != null){
									FcManager fcManager = (FcManager)field.getIComponent();
									if(fcManager.getUserName() != null && fcManager.getDn() != null && !fcManager.getDn().equals(""))
										manager = fcManager.getDn();
								}
								managerAndPwd.put("manager", manager);
								managerAndPwd.put("password", password);
								// An entry is added for every object that reaches this point, even
								// when its manager is empty, so the sync below runs whenever at
								// least one object was processed.
								managerList.add(manager); // a non-empty list triggers the manager sync once
								nameVsDetails.put(samAccountName, managerAndPwd);
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}
						// Clears per-object listener state before the next object is processed.
						reInit();
					}
					// noError is never set back to true, so once any object fails, this and every
					// later page report an error result.
					if(noError)
						setMgmtResult(false);
					else
						setMgmtResult(true);

					// Advances the window, for example from start 1 to start 101 after the first
					// 100 objects; the loop ends on an empty page or a stop request.
					startIndex = startIndex +range;
					objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId,creationId, templateCategoryId,domainName, loginId,rb,startIndex,range,"OBJECT_INDEX_ID",authObject,parentActionId,checkAuthorization ,dpValues);

				}while(objectDetailsArray.length() !=0 && !stop);

				boolean needNotification=false;
				Integer userObjectId = 1;
				// Syncs users with the manager attribute and waits for it, so manager links exist
				// before the post operations read the directory.
				if(managerList != null && !managerList.isEmpty()){
					String taskSyncDomainName = domainName;
					String syncType ="USER_REPORTS";
					ArrayList viewIdList = StrUtil.getList(ADSyncConstants.USER_SYNC_WITH_MANAGER_ATTR);
					ADSyncUtil.runSyncAndWaitForCompletion(taskSyncDomainName, syncType, viewIdList);
				}
				if(!isWorkflowExcution() && shouldUpdate){

					MgmtNotificationListener notifyListener = new MgmtNotificationListener();
					ArrayList viewColumnList = null;
					// Outside workflows, only workflow types other than 0 and 1 start the
					// post-creation thread, and that thread sends notifications.
					if(workFlowType.longValue() != 0L  && workFlowType.longValue() != 1L)
					{
						Long cvId = ColumnConfiguration.getCVId("BUC_NOTIFICATION",DelegationUtil.ADMIN_LOGIN_ID);
						viewColumnList = ColumnConfiguration.getColumnList(cvId, 2);
						if(commonContainerName != null && !commonContainerName.equals(""))
						{
							objectOUList = new ArrayList<String>();
							objectOUList.add(commonContainerName);
						}
						needNotification=true;
						TriggerPostOperation triggerPostOperation = new TriggerPostOperation(fcBulkUserCreationListener,sAMAccountNames,auditIdList,auditObjectIdList,userObjectId,objectOUList,notifyListener,nameVsDetails,viewColumnList,fcBulkUserCreationListener,needNotification);
						triggerPostOperation.start();
					}

				}
				else if(isWorkflowExcution()){
					// The workflow's notification macro is looked up by request id; without a
					// macro or a notify-enabled automation, no notification is built here.
					NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
					if(macro !=null && AutomationUtil.isNotifyEnabledAutomation((Long)macro.getIds().get("automationId"))){

						File content = new File(System.getProperty("server.home"));
						String filePath = content.getAbsolutePath();
						// Turns the server home into the audit data folder, for example
						// "C:\app\bin\.." into "C:\app\audit-data", before "Notification" is
						// appended.
						filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
						filePath = filePath + File.separator + "Notification";
						String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_"+loginId, filePath);

						NotificationMacro notificationMacro = new AutomationNotificationMacro();
						Hashtable auditDO=new Hashtable();
						auditDO.put("auditDO",auditDataObject);
						auditDO.put("objectId",1);
						auditDO.put("auditObjectIdList",auditObjectIdList);
						auditDO.put("list",nameVsDetails);
						auditDO.put("storageDir",storageDir);
						auditDO.put("reportId",ReportsUtil.BULK_USER_CREATION_REPORT_ID);
						auditDO.put("automationId",macro.getIds().get("automationId"));
						auditDO.put("autoRaisedId",macro.getIds().get("autoRaisedId"));
						auditDO.put("requestId",macro.getIds().get("requestId"));
						auditDO.put("reqTaskId",reqTaskId);
						//string conversion of the validation message set
						String errorString = validationStatusMsgs.toString();
						if(errorString == null  || validationStatusMsgs.isEmpty())
						{
							errorString = (String) macro.getIds().get("errorMessage");
						}
						else{
							errorString = rb.getString("admp.workflow.viewrequest.statmsg.execute_success_but_some_object_error")+errorString.substring(1, errorString.length()-1);
						}
						
						auditDO.put("errorMessage",errorString);

						//Audit_info
						ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(creationId);
						HashMap audit_info = FcLayoutViewHandler.getObjectIndexDetails(objectIndexIds);
						if(audit_info !=null ){
							auditDO.put("audit_info", audit_info);
						}
						notificationMacro.init(auditDO);

						ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long)macro.getIds().get("automationId"));

						boolean isSingleNotification = AutomationSingleNotify.isAutomationWithSingleNotify((Long)macro.getIds().get("automationId"));

						// Single-notification automations refresh domain data now, so the
						// notification sees the new users; syncTriggered then keeps the
						// post-operation thread from refreshing again.
						if(isSingleNotification && shouldUpdate){
							DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"User"}, true);

							//update GAppsObjectGUID
							if(fcBulkUserCreationListener.getIsGApps()){
								GAppsUtil.updateObjectId(fcBulkUserCreationListener.getSAMAccVsGAppsId(null),domainName);
							}
							//refresh the Office 365 objects
							if(fcBulkUserCreationListener.getIsO365()){
								O365CommandExecutor.updateO365Objects(domainName,loginId);
							}
							syncTriggered = true;
						}

						ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
						for(Long notificationTemplateId : templateList){
							JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
							NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
							associatedTemplates.add(notificationTemplate);
						}

						String automationName = AutomationUtil.getAutomationNameFromAutomationId((Long)auditDO.get("automationId"));
						NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId, notificationMacro, "Automation", automationName);
						trigger.setNotificationTemplates(associatedTemplates);
						trigger.start();



					}
					if(shouldUpdate){
						// In this branch needNotification is still false, so the post thread runs
						// orchestration only and sends no notification.
						TriggerPostOperation triggerPostOperation = new TriggerPostOperation(fcBulkUserCreationListener,fcBulkUserCreationListener,sAMAccountNames,auditIdList,auditObjectIdList,userObjectId,nameVsDetails,objectOUList,needNotification,syncTriggered );
						triggerPostOperation.start();
					}
				}
				// copy the bulk user data into a temporary table when passwords are not saved
				boolean savePassword = PasswordUtil.getSavePasswordValue();
				// When passwords are not saved, layout-based runs first copy the bulk user data
				// into a temporary table named by the handler; an empty or null name skips the
				// copy.
				if(isBulkLayoutMgmt && !savePassword){
					String tempTable = FcLayoutUpdateHandler.createBulkUserLayoutTempTable(creationId);
					if(tempTable != null && !tempTable.equals(""))
						FcLayoutUpdateHandler.copyIntoBulkUserLayoutTempTable(creationId,tempTable);
				}
				// Then, for layout-based runs or automation workflows, the password update runs on
				// every object of this creation.
				if(!savePassword && (isBulkLayoutMgmt || workFlowType.longValue() == 1L))
				{
					ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(creationId);
					FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexIds, null);
				}
				// Set when the run ends. If an exception escapes, the finally block below sets
				// isCompleted, so stop() still returns.
				fcBulkUserCreationListener.isCompleted = true;
				// Only non-workflow runs have a status updater to mark complete.
				if (!fcBulkUserCreationListener.isWorkflowExcution){
					updatCompletionInStatusUpdator();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				fcBulkUserCreationListener.isCompleted = true;
			}
		}
	}


	/**
	 * Stores the object's final status and the columns for its row; outside workflow execution it
	 * also pushes the row to the live status updater.
	 */
	public void addRow(Properties prop, String creationStatus,String creationMessage,
			JSONArray jsonArr){
		FcLayoutUpdateHandler.updateBulkMgmtStatus((Long)prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID), creationStatus,creationMessage, jsonArr);
		if(!this.isWorkflowExcution)
			updateStatusUpdator(prop);
	}

	/**
	 * Marks the status updater for this creation id as finished so the live view can stop waiting
	 * for more rows.
	 */
	public void updatCompletionInStatusUpdator(){
		StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(this.creationId);
		dynamicUpdator.setIsCompleted(true);
	}

	public void updateStatusUpdator(Properties prop){
		StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(this.creationId);
		dynamicUpdator.updateStatus(prop, null, null);
	}

	public void setIsCompleted(boolean isCompleted){
		this.isCompleted = isCompleted;
	}

	public boolean getIsCompleted(){
		return isCompleted;
	}

	public void setIsSyncCompleted(boolean isSyncCompleted){
		this.isSyncCompleted = isSyncCompleted;
	}

	public boolean getIsSyncCompleted(){
		return isSyncCompleted;
	}

	public boolean getIsBulkMgmt(){
		return isBulkMgmt;
	}

	public void setIsSUCWorkflowMode(boolean isSUCWorkflowMode){
		this.isSUCWorkflowMode = isSUCWorkflowMode;
	} 

	/**
	 * Runs the slow post-creation steps off the worker thread: domain refresh, Google Apps and
	 * Office 365 updates, orchestration, and optionally notifications and custom actions.
	 */
	private class TriggerPostOperation extends Thread{
		private final FcMgmtListener fcMgmtListener;
		private final List<String> sAMAccountNames;
		private final ArrayList<Long> auditIdList;
		private final ArrayList<Long> auditObjectIdList;
		private final Integer userObjectId;
		private final ArrayList<String> objectOUList;
		private MgmtNotificationListener notifyListener = null;
		private Hashtable nameVsDetails = null;
		private ArrayList viewColumnList = null;
		private FcBulkUserCreationListener fcBulkUserCreationListener = null;
		private final boolean needNotification;
		private boolean isSyncTriggered = false;

		/**
		 * Non-workflow form: carries the notification listener and view columns; the
		 * sync-triggered flag stays false, so run() always refreshes domain data.
		 */
		public TriggerPostOperation(FcMgmtListener fcMgmtListener,List<String> sAMAccountNames,
				ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList,Integer userObjectId, ArrayList<String> objectOUList,
				MgmtNotificationListener notifyListener, Hashtable nameVsDetails,  ArrayList viewColumnList, 
				FcBulkUserCreationListener fcBulkUserCreationListener,boolean needNotification){
			this.fcMgmtListener = fcMgmtListener;
			this.sAMAccountNames = sAMAccountNames;
			this.auditIdList = auditIdList;
			this.auditObjectIdList = auditObjectIdList;
			this.userObjectId = userObjectId;
			this.objectOUList = objectOUList;
			this.notifyListener = notifyListener;
			this.nameVsDetails = nameVsDetails;
			this.viewColumnList = viewColumnList ;
			this.fcBulkUserCreationListener = fcBulkUserCreationListener;
			this.needNotification = needNotification;
		}

		/**
		 * Workflow form: no notification listener or view columns; syncTriggered tells run()
		 * whether the worker already refreshed domain data.
		 */
		public TriggerPostOperation(FcMgmtListener fcMgmtListener,FcBulkUserCreationListener fcBulkUserCreationListener,List<String> sAMAccountNames,
				ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList,Integer userObjectId, Hashtable nameVsDetails, ArrayList<String> objectOUList, boolean needNotification,boolean syncTriggered){
			this.fcMgmtListener = fcMgmtListener;
			this.fcBulkUserCreationListener = fcBulkUserCreationListener;
			this.sAMAccountNames = sAMAccountNames;
			this.auditIdList = auditIdList;
			this.auditObjectIdList = auditObjectIdList;
			this.userObjectId = userObjectId;
			this.nameVsDetails = nameVsDetails;
			this.objectOUList = objectOUList;
			this.needNotification = needNotification;
			this.isSyncTriggered = syncTriggered;
		}

		public void run(){
			// Refreshes user data for the domain unless the worker already did, then reports the
			// sync done before the Google Apps and Office 365 updates.
			if(!isSyncTriggered){
				DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"User"}, true);
				fcBulkUserCreationListener.setIsSyncCompleted(true);
				//update GAppsObjectGUID
				if(fcMgmtListener.getIsGApps()){
					GAppsUtil.updateObjectId(fcMgmtListener.getSAMAccVsGAppsId(null),fcMgmtListener.domainName);
				}
				//refresh the Office 365 objects
				if(fcMgmtListener.getIsO365()){
					O365CommandExecutor.updateO365Objects(domainName,loginId);
				}				
			}

			//Orchestration
			FcADMgmtListener.sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: "+reportId+" :: 1008");
			// Resolves the created accounts to GUID and OU pairs, in list order, for the
			// orchestration trigger.
			LinkedHashMap<String,String> userGUIDOUName=UserHandler.getOrderedGUIDOUName(domainName,sAMAccountNames,"SAM_ACCOUNT_NAME");
			OrchestrationTrigger orchestrationTrigger=new OrchestrationTrigger(auditIdList,auditObjectIdList,
					userGUIDOUName,userObjectId,nameVsDetails,loginId,reportId,domainName,rb);
			orchestrationTrigger.start();
			// Notifications and custom actions run only for the non-workflow form, the only one
			// that holds a notification listener.
			if(needNotification){
				notifyListener.triggerNotification(auditIdList,auditObjectIdList,userObjectId,nameVsDetails,loginId,ReportsUtil.BULK_USER_CREATION_REPORT_ID,domainName,rb,viewColumnList,fcBulkUserCreationListener.wfRequestId,objectOUList,notifExchProps);
				new CustomActionTrigger(auditObjectIdList,userObjectId,nameVsDetails,loginId,ReportsUtil.BULK_USER_CREATION_REPORT_ID,domainName,rb,objectOUList).start();
			}
		}
	}

}
