/*
 * Creates organizational units in bulk on a background thread. doBulkAction, for a web request, or
 * doBulkActionForWorkFlow fills this listener's fields and then starts an Action thread. That
 * thread fetches pending rows ten at a time. For each row it loads the form data into this
 * listener, creates the OU, records an audit id, and writes the row's status and OU name. Unless
 * this is a workflow run, it also pushes the status to the live StatusUpdater. After the last
 * page, if any row ended with a status other than SEVERE, it refreshes the domain's OU data and
 * fires notifications and custom actions. stop() sets a flag and blocks until the thread marks
 * itself completed.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcBulkLayoutController;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.layout.component.FcSingleLine;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings	("unchecked")
public class FcBulkOUCreationListener extends FcOUCreationListener{
	
	JSONArray objectDetailsArray = new JSONArray();
	// Set by the worker thread at the end of a run, or when the run throws; stop() spins on it
	// until then.
	boolean isCompleted=false;
	// Checked before each row and after each page: once set, the remaining rows are skipped and no
	// further page is fetched.
	boolean stop = false;
	// Remote host of the triggering request, passed to setAuditdetails for every row; the workflow
	// path never sets it, so it stays empty there.
	String hostId = ""; 
	// LDAP attribute names whose fields are hidden in the edit form, matched case-insensitively.
	String hiddenFields[] = {"OUName"};
	
	@Override
	public void hideFieldsFromEditing(FcFormDataContainer  fcLayoutTabFields){
		Enumeration<FcLayoutField>  e = fcLayoutTabFields.elements();
		while( e.hasMoreElements() ){
			FcLayoutField fcLayoutField = e.nextElement();
			ArrayList<FcAttributes> fcAttributesList  = fcLayoutField.getFcAttributeList();
			String ldapName = fcAttributesList.get(0).getAttribLdapName();
			for( int i = 0 ; i < hiddenFields.length ; i++ ){
				if( hiddenFields[i].equalsIgnoreCase(ldapName)){
					fcLayoutField.setIsHidden(true);
				}
			}
		}
	}
	
	@Override
	public void stop(){
		this.stop = true;
		while(!isCompleted){
			try{
				Thread.sleep(100);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private Long templateCategoryId = null;
	private Long parentActionId = null;
	// Passed to getObjectDetails on every page fetch; it is false in workflow mode on both entry
	// paths.
	private boolean checkAuthorization = true;
	private Hashtable dpValues = null;
	private Long layoutId = null;
	
	@Override
	public void doBulkAction(HttpServletRequest request, Object object, Object object2 , Long loginId){

		super.init(request);
		this.isBulkMgmt = true;
		this.hostId = request.getRemoteHost();
		FcBulkExecuteFormBean form = (FcBulkExecuteFormBean)object;
		this.fcIamApps = (FcIamApps)object2;
		Locale locale = request.getLocale();
		this.rb = ResourceBundleMgr.getInstance().getBundle(locale);
		this.creationId = form.getObjectCreationId();
		this.domainName = form.getDomainName();
		this.loginId = loginId;
		this.commonContainerName = form.getCommonContainerName();
	
		//Variables from HttpRequest
		this.templateCategoryId = form.getTemplateCategoryId();
		this.parentActionId = form.getActionId();
		this.dpValues = form.getDPValues();
		this.layoutId = form.getDefaultLayoutId();
		// Authorization is checked only when the form is not in workflow mode.
		this.checkAuthorization = !(form.getIsWorkFlowMode());
		
		Action action = new Action(this);
		// Must run before start() so the thread has the session's auth object when it fetches
		// rows.
		action.setAuthObject(request);
		// Both flags are reset just before start, so leftover values from a previous run cannot
		// end this loop early or let stop() return too soon.
		this.stop = false;
		this.isCompleted = false;
		action.start();
		
	}
	
	@Override
	public void doBulkActionForWorkFlow(AdventNetResourceBundle rb,String commonContainerName,Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps , Long loginId){
		this.rb = rb; 
		this.isBulkMgmt = true;
		this.creationId = creationId;
		this.domainName = domainName;
		this.loginId = loginId;
		// An empty name keeps whatever container name was already set; a null argument would throw
		// here.
		if(!commonContainerName.equals("")){
			this.commonContainerName = commonContainerName;
		}
		this.templateCategoryId = templateCategoryId;
		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
		// The parent action comes from the template's BULK_MGMT_ACTION_ID entry instead of a
		// request form.
		this.parentActionId = (Long)templateActionDetails.get("BULK_MGMT_ACTION_ID");
		this.dpValues = FcLayoutUtil.getDPValues(this.loginId,this.domainName,this.rb);
		this.checkAuthorization = false;
		this.fcIamApps = fcIamApps;
		Action action = new Action(this);
		this.stop = false;
		this.isCompleted = false;
		action.start();
	}
	
	// Shares state by reading and writing the outer listener's fields directly, so only one run at
	// a time per listener instance is coherent.
	private class Action extends Thread{
		private FcBulkOUCreationListener fcBulkUserCreationListener;
		private ADMPAuthObject authObject = null;
		public Action(FcBulkOUCreationListener fcBulkUserCreationListener){
			this.fcBulkUserCreationListener = fcBulkUserCreationListener;
		}
		
		public void setAuthObject(HttpServletRequest request){
			HttpSession session = request.getSession();
			// Falls back to the request attribute when the session has no auth object.
			authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			if(authObject == null){
				authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
			} 
		}
		
		@Override
		public void run(){
			try{
				StringBuffer searchStringBuffer = null;
				boolean shouldUpdate = false;
				// Paging: rows 1–10 are fetched first, then startIndex becomes 11, 21, and so on
				// until a page comes back empty.
				int startIndex = 1;
				int range = 10;
				JSONArray objectDetailsArray =  FcBulkExecuteFormFlow.getObjectDetails(null,layoutId, creationId, templateCategoryId, domainName, loginId, rb, startIndex, range,"OBJECT_INDEX_ID",authObject,parentActionId,checkAuthorization,dpValues);
				ArrayList<Long> auditIdList = new ArrayList<Long>();
				ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
				Hashtable nameVsDetails = new Hashtable();
				ArrayList<String> objectOUList = new ArrayList<String>();
				do{
					for(int i=0;i<objectDetailsArray.length();i++){
						if(!stop){
							try{
								JSONObject jsonObj = objectDetailsArray.getJSONObject(i);
								Long objectIndexId = jsonObj.getLong("objectIndexId");
								FcFormDataContainer fcFormDataContainer = (FcFormDataContainer)jsonObj.get("objectDetails");
								// Loads this row into the listener so that createOU, auditing and
								// the status updates below act on it.
								fcBulkUserCreationListener.fromClientData = fcFormDataContainer;
								fcBulkUserCreationListener.objectIndexId = objectIndexId;
								//Audit
								Properties toAudit = new Properties();
								toAudit.setProperty("TEMPLATE_NAME", FcLayoutViewHandler.getLayoutName(layoutId, rb));
								//Set unauthorized fields for OU
								String ouName = FcLayoutUtil.getOUNameFromContainer(fcBulkUserCreationListener.fromClientData);
								// A non-empty common container name overrides every row's own OU
								// name.
								if((fcBulkUserCreationListener.commonContainerName != null) && !(fcBulkUserCreationListener.commonContainerName.equals(""))){ 
									ouName = fcBulkUserCreationListener.commonContainerName;				
								}
								// Keeps distinct OU names in first-seen order for the
								// notification; for example, rows in OUs A, B, A give [A, B].
								if(!objectOUList.contains(ouName)){
									objectOUList.add(ouName);
								}
								// Delegation-based field restrictions apply only when the
								// OU_BASED_DELEGATION parameter parses as true.
								if(Boolean.parseBoolean( ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION") ) ){	
									fcBulkUserCreationListener.setUnAuthorizedFields(FcExecuteFormFlow.fillAuthorizedFields(authObject,fcBulkUserCreationListener.fromClientData,templateCategoryId,domainName,parentActionId,null,ouName,false,false));
								}
								createOU(); 	
								String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
								// A single non-SEVERE row is enough to trigger the notifications
								// after the loop; a missing status throws here and is caught for
								// this row only.
								if(!CREATION_STATUS.equalsIgnoreCase("SEVERE")){
									shouldUpdate = true;
								}	
								//Audit
								auditIdList.add(fcBulkUserCreationListener.setAuditdetails(hostId, auditObjectIdList, toAudit));
								if((fcBulkUserCreationListener.commonContainerName != null) && !(fcBulkUserCreationListener.commonContainerName.equals(""))){ 
									FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.userCreationTemplateCategoryId, "OU_NAME", fcBulkUserCreationListener.commonContainerName);				
								}else{	
									FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.userCreationTemplateCategoryId, "OU_NAME", ouName);			
								}
								Properties prop=new Properties();	
								if(userName!=null){
									prop.put(FcExecuteActionConstants.FULL_NAME_COLUMN_ID,userName);
									prop.put(FcExecuteActionConstants.NAME_COLUMN_ID,userName);
								}
								prop.put(FcExecuteActionConstants.CREATION_MESSAGE_COLUMN_ID,nativeStatusProps.getProperty("CREATION_MESSAGE"));
								prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID,objectIndexId); 	
								JSONArray jsonArr = new JSONArray();
								JSONObject userNameJsonObject = new JSONObject();
								userNameJsonObject.put("columnId",FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
								userNameJsonObject.put("value",CommonUtil.deEscapeString(userName,UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS));
								jsonArr.put(userNameJsonObject);
								addRow(prop,nativeStatusProps.getProperty("CREATION_STATUS"),nativeStatusProps.getProperty("CREATION_MESSAGE"),jsonArr);	
								Hashtable managerAndPwd = new Hashtable();
								String manager ="";	
								FcLayoutField field = fcFormDataContainer.get(FcExecuteActionConstants.OU_CREATION_MANAGED_BY_FIELD_ID);
								// managedBy is kept only when the manager has a user name and a
								// non-empty DN; otherwise an empty string is stored.
								if(field!=null){
									FcManager fcManager = ((FcManager)field.getIComponent() );
									if((	fcManager.getUserName() != null) && 
											(fcManager.getDn() != null) && 
											!(fcManager.getDn().equals(""))){
										manager = fcManager.getDn()!=null?fcManager.getDn():"";
									}	
								}
								managerAndPwd.put("manager", manager);	
								// Keyed by userName, so two rows with the same name keep only the
								// later details, and a null name throws, which the row-level catch
								// absorbs.
								nameVsDetails.put(userName, managerAndPwd);		
								if(manager!=null){
									prop.put(FcExecuteActionConstants.MANAGED_BY_COLUMN_ID,manager);
								}
								field = fcFormDataContainer.get(9005L);
								String desc=null;
								// desc stays null when the field is absent, so no description
								// column is added; a present field with no value gives an empty
								// string.
								if(field!=null){
									FcSingleLine fcDesc = ((FcSingleLine)field.getIComponent() );
									desc = fcDesc.getValue()!=null?fcDesc.getValue():"";
								}
								if(desc!=null){
									prop.put(FcExecuteActionConstants.DESCRIPTION_COLUMN_ID,desc);
								}	
							}catch(Exception ee){
								ee.printStackTrace();
							}
							// Runs after every processed row, even one that threw, so state from
							// one row does not leak into the next.
							fcBulkUserCreationListener.reInit();
						}
					}
					startIndex += range;
					objectDetailsArray =  FcBulkExecuteFormFlow.getObjectDetails(null,layoutId, creationId, templateCategoryId, domainName, loginId, rb, startIndex, range,"OBJECT_INDEX_ID",authObject,parentActionId,checkAuthorization,dpValues);
				}while(!(objectDetailsArray.length() == 0) && !stop);
				// The domain refresh, notification and custom actions all run only when at least
				// one row was not SEVERE.
				if(shouldUpdate){
					//Notification
					DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"OU"}, false);
					MgmtNotificationListener notifyListener = new MgmtNotificationListener();
					Integer userObjectId = 5;
					// Column descriptors for the notification report: name, description and
					// managedBy, each with a localized display name.
					ArrayList columnList = new ArrayList();
					Hashtable attributeProp = new Hashtable();
					attributeProp.put("ATTRIB_ID", 9001);
					attributeProp.put("ATTRIB_LDAP_NAME", "name");
					attributeProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.name"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "NAME");
					columnList.add(attributeProp);
					attributeProp = new Hashtable();
					attributeProp.put("ATTRIB_ID", 9002);
					attributeProp.put("ATTRIB_LDAP_NAME", "description");
					attributeProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.desc"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "DESCRIPTION");
					columnList.add(attributeProp);
					attributeProp = new Hashtable();
					attributeProp.put("ATTRIB_ID", 9003);
					attributeProp.put("ATTRIB_LDAP_NAME", "managedBy");
					attributeProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.managed_by"));
					attributeProp.put("TABLE_NAME", "EMPTY");
					attributeProp.put("ATTRIB_COLUMN_NAME", "MANAGED_BY");
					columnList.add(attributeProp);
					// With a common container, the notification lists that single OU and not the
					// per-row names.
					if((fcBulkUserCreationListener.commonContainerName != null) && !(fcBulkUserCreationListener.commonContainerName.equals(""))){ 
						objectOUList = new ArrayList<String>();
						objectOUList.add(fcBulkUserCreationListener.commonContainerName);
					}
					notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_OU_CREATION_REPORT_ID, domainName, rb, columnList,objectOUList);
					//CustomAction
					CustomActionTrigger customActionTrigger = new CustomActionTrigger(auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_OU_CREATION_REPORT_ID, domainName, rb,objectOUList);
					// Custom actions run on their own thread, so this worker does not wait for
					// them.
					customActionTrigger.start();
				}
				// Set before the status updater is told, so stop() can return; the catch below
				// sets it as well, so a failed run never leaves stop() spinning.
				fcBulkUserCreationListener.isCompleted = true;
				if(!(fcBulkUserCreationListener.isWorkflowExcution)){
					updatCompletionInStatusUpdator();
				}
			}catch(Exception e){
				fcBulkUserCreationListener.isCompleted = true;
				e.printStackTrace();
			}
		}
	}
	
	// Always persists the row status, but updates the live StatusUpdater only outside workflow
	// execution.
	public void addRow(Properties prop,String creationStatus,String creationMessage,JSONArray jsonArr){
		FcLayoutUpdateHandler.updateBulkMgmtStatus( (Long)prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID), creationStatus, creationMessage,jsonArr );
		if(!(isWorkflowExcution)){
			updateStatusUpdator(prop);
		}
	}
	
	public void updatCompletionInStatusUpdator(){
		// Assumes a StatusUpdater is registered under creationId; if none is registered the next
		// call throws.
		StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
		dynamicUpdator.setIsCompleted(true);
	}
	
	
	public void updateStatusUpdator(Properties prop){
		StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
		dynamicUpdator.updateStatus(prop,null,null);
	}
	
	@Override
	public void setIsCompleted(boolean isCompleted){
		this.isCompleted = isCompleted;
	}
	@Override
	public boolean getIsCompleted(){
		return  this.isCompleted;
	}
	
	@Override
	public boolean getIsBulkMgmt(){
		return isBulkMgmt;
	}
}
