/*
 * Runs bulk shared mailbox creation for a batch of staged objects on a background thread, building
 * on the single-object shared mailbox listener it extends. doBulkAction (from an HTTP request) or
 * doBulkActionForWorkFlow (from an automation) copies the batch settings into inherited and local
 * fields, then starts an Action thread that pages through the staged objects ten at a time. For
 * each object the thread loads its form data into this same listener, calls the inherited
 * createSharedMailbox and runs the listeners of the other selected IAM apps. It then writes
 * per-object status, audit and OU entries, and sends notifications once the batch ends. The stop
 * and isCompleted flags are shared between the worker and callers: stop asks the worker to finish
 * early, and stop() waits until isCompleted is set.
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
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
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
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkSharedMailboxCreationListener extends FcSharedMailboxCreationListener 
{
    JSONArray objectDetailsArray = new JSONArray();
    /**
     * Set true by the worker when its run ends, on the normal path and again in the finally block,
     * and reset to false just before each worker starts; stop() polls it.
     */
    boolean isCompleted = false;
    /**
     * Read by the worker before each object and after each page; once true, the remaining objects
     * are passed over and no further page is fetched.
     */
    boolean stop = false;
    String hostId = "";
	/**
	 * LDAP attribute names whose fields hideFieldsFromEditing marks hidden; the match ignores
	 * case.
	 */
	String []hiddenFields = {"OUName"};
	
	//Hiding fields
	@Override
	public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
		// Walks every field in the container and flags a field hidden when the LDAP name of its
		// first attribute matches an entry of hiddenFields; fields are changed in place and
		// nothing is returned.
		Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
		while (e.hasMoreElements()) {
			FcLayoutField fcLayoutField = e.nextElement();
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField
					.getFcAttributeList();
			// attribute name of the field
			String ldapName = fcAttributesList.get(0)
					.getAttribLdapName();
			
			for(int i=0;i<hiddenFields.length;i++)
			{
				if (hiddenFields[i].equalsIgnoreCase(ldapName)) {
					fcLayoutField.setIsHidden(true);
				}
			}
		}
	}
    /**
     * Sets stop and then blocks the caller until the worker reports completion, polling every 100
     * ms. It returns only once isCompleted becomes true, so it should follow a doBulkAction or
     * doBulkActionForWorkFlow call.
     */
    public void stop()
    {
        stop = true;
        while(isCompleted==false)
        {
            try
            {
                // An interruption is printed and the loop goes on, so the wait ends only through
                // isCompleted.
                Thread.sleep(100);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    private Long templateCategoryId = null;
    private Long parentActionId = null;
    /**
     * True for request-driven runs unless the form is in workflow mode; the workflow entry point
     * sets it false. It is passed to getObjectDetails for every page.
     */
    private boolean checkAuthorization = true;
    /**
     * Passed unchanged to each getObjectDetails call; taken from the form bean, or built by
     * FcLayoutUtil.getDPValues in workflow mode.
     */
    private Hashtable dpValues = null;
    /**
     * Used only as the layout argument of getObjectDetails; the workflow entry point does not
     * assign it.
     */
    private Long layoutId = null;
    public void doBulkAction(HttpServletRequest request,Object object,Object object2,Long loginId)
    {
        // Runs the inherited request setup first; the assignments below then fill in the batch
        // settings the worker thread reads.
        super.init(request);
        isBulkMgmt = true;
        hostId = request.getRemoteHost();
        // object and object2 must be an FcBulkExecuteFormBean and an FcIamApps; any other type
        // fails with a ClassCastException here or on the next line.
        FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean)object;
        fcIamApps = (FcIamApps)object2;
        Locale locale = request.getLocale();
        // Messages for the whole batch are resolved in the locale of the request that started it.
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        creationId = fcBulkExecuteFormBean.getObjectCreationId();
        domainName = fcBulkExecuteFormBean.getDomainName();
        this.loginId = loginId;
        this.commonContainerName = fcBulkExecuteFormBean.getCommonContainerName();
        this.templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
        this.parentActionId = fcBulkExecuteFormBean.getActionId();
        this.dpValues = fcBulkExecuteFormBean.getDPValues();
        this.layoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
        // Workflow-mode submissions skip the per-object authorization check in getObjectDetails.
        this.checkAuthorization = !(fcBulkExecuteFormBean.getIsWorkFlowMode());
        // The worker receives this same listener, so per-object state it sets is visible both
        // through its field and through the inherited fields it reads directly.
        Action action = new Action(this);
        // Reads the auth object from the session on the request thread, before the worker starts,
        // and keeps it on the worker for the page queries and OU delegation checks.
        action.setAuthObject(request);
        // Both flags are reset before start, so a later stop() waits for this run rather than
        // returning on the previous run's completion.
        stop = false;
        isCompleted = false;
        action.start();
    }
    //For workflow mode
    @Override
        public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId){
            this.rb=rb;
            this.isBulkMgmt = true;
            this.creationId=creationId;
            this.domainName=domainName;
            this.loginId=loginId;
            // commonContainerName must be non-null; an empty string keeps the container name the
            // listener already holds.
            if(!commonContainerName.equals("")){
                this.commonContainerName=commonContainerName;
            }
            this.templateCategoryId=templateCategoryId;

            // The parent action id comes from the template's BULK_MGMT_ACTION_ID entry instead of
            // a form bean.
            Properties templateActionDetails=FcLayoutViewHandler.getTemplateActionDetails(this.templateCategoryId);
            this.parentActionId=(Long)templateActionDetails.get("BULK_MGMT_ACTION_ID");
            this.dpValues = FcLayoutUtil.getDPValues(this.loginId,this.domainName,this.rb);
            // Automation runs never check per-object authorization.
            this.checkAuthorization= false ;
            this.fcIamApps= fcIamApps;
            // No setAuthObject call is made here, so this worker passes a null auth object to
            // getObjectDetails.
            Action action = new Action(this);
            stop = false;
            isCompleted = false;
            action.start();
        }
    /**
     * Lets inherited code read the category id of the running batch.
     */
    protected Long getTemplateCategoryId() {
        return this.templateCategoryId;
    }
    /**
     * Worker thread that performs the batch; as an inner class it reads and writes the enclosing
     * listener's fields directly as well as through fcBulkUserCreationListener.
     */
    private class Action extends Thread
    {
        /**
         * In both entry points this is the enclosing listener itself.
         */
        private FcBulkSharedMailboxCreationListener fcBulkUserCreationListener = null;
        private ADMPAuthObject authObject = null;
        public Action(FcBulkSharedMailboxCreationListener fcBulkUserCreationListener)
        {
            this.fcBulkUserCreationListener = fcBulkUserCreationListener;
        }
        
        public void setAuthObject(HttpServletRequest request)
        {
            HttpSession session = request.getSession();
            // Null when the session holds no ADMP_AUTH_OBJECT attribute; getObjectDetails and
            // fillAuthorizedFields then receive null.
            authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            // Stores the same remote host that doBulkAction already put in hostId.
            hostId = request.getRemoteHost();
        }
        
        public void run()
        {
            try
            {
                StringBuffer searchStringBuffer = null;
                // Becomes true once any object's creation status is not SEVERE and is never reset;
                // it gates the domain refresh and notifications after all pages.
                boolean shouldUpdate = false;
                // Pages are requested by start index and size, ordered by OBJECT_INDEX_ID: the
                // first call asks for objects 1 to 10, the next for 11 to 20, and so on until a
                // page comes back empty.
                int startIndex = 1;
                int range = 10;
                // Set true after a non-SEVERE creation and false again when an app failure follows
                // a NO_AD result; checked after each page to call setMgmtResult(false).
                boolean noError = false;
                JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null,layoutId,creationId, templateCategoryId, domainName, loginId, rb,startIndex,range,"OBJECT_INDEX_ID",authObject,parentActionId,checkAuthorization, dpValues);
                // auditIdList collects the ids returned by updateAuditEntries, and
                // auditObjectIdList is filled inside that call; both feed the final notifications.
                ArrayList<Long> auditIdList = new ArrayList<Long>();
                ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
                // Maps each user name to a table holding its manager DN; a repeated name,
                // including the "-" placeholder, replaces the earlier entry.
                Hashtable nameVsDetails = new Hashtable();
                // Distinct OU names of the processed objects, in first-seen order, handed to the
                // notifications.
                ArrayList<String> objectOUList = new ArrayList<String>();
                String validationStatusMsg = "";
                // Distinct validation messages, used only to build the error text of the workflow
                // notification.
                HashSet<String> validationStatusMsgs=new HashSet<>();
                do
                {                
                    for(int index = 0 ;index < objectDetailsArray.length() ;index++)
                    {
                        // Objects after a stop request are passed over without work, and the page
                        // loop then ends at its condition.
                        if(stop==false)
                        {
                            try
                            {
                                JSONObject jsonObj = objectDetailsArray.getJSONObject(index);
                                Long objectIndexId = jsonObj.getLong("objectIndexId");
                                // objects that failed validation are marked as failed and skipped
                                validationStatusMsg=jsonObj.getString("validationStatusMsg");
                                // A non-empty validationStatusMsg means the object failed
                                // validation when it was staged: it is stored as SEVERE with that
                                // message and nothing is created for it.
                                if(validationStatusMsg != null && !validationStatusMsg.equals("")){
                                    validationStatusMsgs.add(validationStatusMsg);
                                    
                                    FcLayoutUpdateHandler.updateBulkMgmtStatus(objectIndexId,"SEVERE",validationStatusMsg,new JSONArray());
                                    // continue leaves the iteration before reInit, so reInit does
                                    // not run for this object.
                                    continue;
                                }
                                FcFormDataContainer fcFormDataContainer = (FcFormDataContainer)jsonObj.get("objectDetails");
                                // The staged form data and index id are put on the listener, since
                                // the inherited createSharedMailbox and the later steps read them
                                // from there.
                                fcBulkUserCreationListener.fromClientData = fcFormDataContainer;
                                this.fcBulkUserCreationListener.objectIndexId = objectIndexId;
                                // The AD and Office 365 flags are recomputed for every object from
                                // the apps selected for it, so a value from the previous object
                                // never carries over.
                                ArrayList<Integer> selectedIamAppidList = FcLayoutBulkViewHandler.getSelectedIamAppIdForObjectIndexId(objectIndexId);
                                if(!selectedIamAppidList.contains(FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue()))
                                {
                                    fcBulkUserCreationListener.setisADSelected(false);
                                }
                                else
                                {
                                    fcBulkUserCreationListener.setisADSelected(true);
                                }
                                if(selectedIamAppidList.contains(FcLayoutConstants.OFFICE_365_APPID.intValue()))
                                {
                                    fcBulkUserCreationListener.setIsO365(true);
                                }else{
                                    fcBulkUserCreationListener.setIsO365(false);
                                }
                                // The OU comes from the object's own container field unless the
                                // batch has a common container, which then overrides it for every
                                // object.
                                String ouName = FcLayoutUtil.getOUNameFromContainer(fcBulkUserCreationListener.fromClientData);
                                if(fcBulkUserCreationListener.commonContainerName!=null && !fcBulkUserCreationListener.commonContainerName.equals(""))
                                {
                                    ouName = fcBulkUserCreationListener.commonContainerName;
                                }
                                if(!objectOUList.contains(ouName))
                                {
                                    objectOUList.add(ouName);
                                }
                                // With OU-based delegation enabled and outside workflow execution,
                                // the result of fillAuthorizedFields for this OU is stored on the
                                // listener as its unauthorized fields before creation.
                                if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && !isWorkflowExcution())
                                {
                                    fcBulkUserCreationListener.setUnAuthorizedFields(FcExecuteFormFlow.fillAuthorizedFields(authObject, fcBulkUserCreationListener.fromClientData, templateCategoryId,domainName, parentActionId, null, ouName, false, false));
                                }
                                // createSharedMailbox reports its result through
                                // nativeStatusProps; CREATION_STATUS must be present or the next
                                // line throws, which the catch below prints.
                                createSharedMailbox();
                                String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
                                // Any status other than SEVERE, including NO_AD, counts as a
                                // success for shouldUpdate and noError.
                                if(CREATION_STATUS.equalsIgnoreCase("SEVERE"))
                                {
                                }
                                else
                                {
                                    shouldUpdate = true;
                                    noError = true;
                                }
                                // SEVERE never equals NO_AD, so this test reduces to status
                                // SEVERE; the app loop therefore runs after a success and after
                                // NO_AD. Example: status "NO_AD" makes the first part false, so
                                // the else branch runs the apps.
                                if(CREATION_STATUS.equalsIgnoreCase("SEVERE") && !CREATION_STATUS.equalsIgnoreCase("NO_AD"))
                                {
                                }
                                else
                                {
                                    for(int k=0;k<selectedIamAppidList.size();k++)
                                    {
                                        FcIamApp fcIamApp = fcIamApps.getIamApp(selectedIamAppidList.get(k));
                                        // AD creation was already handled by createSharedMailbox,
                                        // so only the other selected apps run here.
                                        if(fcIamApp.getIamAppId().intValue() != FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue())
                                        {
                                            IMgmtListener iamAppListener = fcIamApp.getIMgmtListener();
                                            if(iamAppListener!=null)
                                            {
                                                    // Each app listener taken from fcIamApps is set up
                                                    // with this batch's login, bundle, AD flag,
                                                    // container and source action before doAction is
                                                    // called.
                                                    iamAppListener.setLoginId(loginId);
                                                    iamAppListener.setRb(rb);
                                                iamAppListener.setisADSelected(fcBulkUserCreationListener.getisADSelected());
                                                iamAppListener.setCommonContainerName(fcBulkUserCreationListener.getCommonContainerName());
                                                iamAppListener.setSourceAction(fcBulkUserCreationListener.getSourceAction());
                                                iamAppListener.doAction(creationId, domainName, null, fcBulkUserCreationListener.fromClientData, null, null,fcIamApps,loginId);
                                                Properties resultProps = iamAppListener.getNativeStatusProps();
                                                // A null result or a blank message leaves this
                                                // object's status untouched by this app.
                                                if(resultProps!=null)
                                                {
                                                    String appsResult = (String)resultProps.get("message");
                                                    if(appsResult!=null && appsResult.trim().length()>0)
                                                    {
                                                        // When a message is present, isSuccess must hold a
                                                        // Boolean; a missing value throws and ends this
                                                        // object's processing through the catch.
                                                        boolean isAppsCreationSuccess = (Boolean)resultProps.get("isSuccess");
                                                        if(isAppsCreationSuccess)
                                                        {
                                                            // Success messages are localized and joined with ",
                                                            // ": an existing "A" plus a key that resolves to "B"
                                                            // gives "A, B".
                                                            if(fcBulkUserCreationListener.getRusMessage()!=null && !"".equals(fcBulkUserCreationListener.getRusMessage()))
                                                            {
                                                                fcBulkUserCreationListener.setRusMessage(fcBulkUserCreationListener.getRusMessage()+", "+rb.getString(appsResult));                                            
                                                            }
                                                            else
                                                            {
                                                                fcBulkUserCreationListener.setRusMessage(fcBulkUserCreationListener.getRusMessage()+""+rb.getString(appsResult));
                                                            }
                                                        }
                                                        else 
                                                        {
                                                            // In bulk mode the localized failure is appended to
                                                            // CREATION_MESSAGE after a space, so it reaches the
                                                            // status row written below; outside bulk mode it
                                                            // becomes the single-user error.
                                                            if(!fcBulkUserCreationListener.getIsBulkMgmt())
                                                            {
                                                                fcBulkUserCreationListener.setSingleUserErrorMessage(rb.getString(appsResult));
                                                            }
                                                            else
                                                            {
                                                                fcBulkUserCreationListener.getNativeStatusProps().setProperty("CREATION_MESSAGE",fcBulkUserCreationListener.getNativeStatusProps().getProperty("CREATION_MESSAGE") +" "+rb.getString(appsResult));
                                                            }
                                                            // After a NO_AD result, an app failure turns the
                                                            // object SEVERE in nativeStatusProps, clears noError
                                                            // and stops running further apps for it; the status
                                                            // row below reads that SEVERE value.
                                                            if(CREATION_STATUS.equalsIgnoreCase("NO_AD"))
                                                            {
                                                                fcBulkUserCreationListener.getNativeStatusProps().setProperty("CREATION_STATUS","SEVERE");
                                                                noError = false;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // The audit template name is taken from this object's own
                                // layoutId, not from the batch layoutId field.
                                Long layoutid = jsonObj.getLong("layoutId");
                                Properties toAudit = new Properties();
                                toAudit.setProperty("TEMPLATE_NAME",FcLayoutViewHandler.getLayoutName(layoutid,rb));
                                // updateAuditEntries fills auditObjectIdList itself and returns
                                // the audit id collected here.
                                auditIdList.add(fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList,toAudit));
                                // The stored OU_NAME is the common container when AD was selected,
                                // "-" when it was not, and the object's own OU when no common
                                // container is set.
                                if(fcBulkUserCreationListener.commonContainerName!=null && !fcBulkUserCreationListener.commonContainerName.equals(""))
                                {
                                    if(fcBulkUserCreationListener.getisADSelected())
                                    {
                                        FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, "OU_NAME",fcBulkUserCreationListener.commonContainerName);
                                    }
                                    else
                                    {
                                        FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, "OU_NAME","-");
                                    }
                                }
                                else
                                {
                                    FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, "OU_NAME",ouName);
                                }
                                Properties prop = new Properties();
                                // userName is an inherited field set during creation; when it is
                                // null the name columns are left out of the row and "-" becomes
                                // the display value and the nameVsDetails key.
                                if(userName!=null)
                                {
                                    prop.put(FcExecuteActionConstants.FULL_NAME_COLUMN_ID,userName);
                                    prop.put(FcExecuteActionConstants.NAME_COLUMN_ID,userName);
                                }
                                else
                                {
                                    userName = "-";
                                }
                                String creationStatus = (String)nativeStatusProps.get("CREATION_MESSAGE");
                                prop.put(FcExecuteActionConstants.CREATION_MESSAGE_COLUMN_ID, creationStatus);
                                prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID,objectIndexId);
                                JSONArray jsonArr = new JSONArray();
                                // The result columns come from the BSMC_LAYOUT custom view of the
                                // admin login; only columns from the four bulk tables below
                                // advance i.
                                ArrayList columnList = ColumnConfiguration.getColumnList(ColumnConfiguration.getCVId("BSMC_LAYOUT",CommonUtil.ADMIN_LOGIN_ID), 2);
                                HashMap list = new HashMap();
                                int i = 0;
                                for(Iterator it = columnList.iterator() ; it.hasNext() ; )
                                {
                                    HashMap propList = (HashMap)it.next();
                                    if(((String)propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSingleVals") || ((String)propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkObjectIndexDetails")  || ((String)propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSelectContainerVals") || ((String)propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkExchOnlineSingleVals"))
                                    {
                                        Properties valueList = (Properties)list.get(i);
                                        Integer colId = (Integer)propList.get("COLUMN_ID");
                                        if(valueList!=null)
                                        {
                                            if(colId == FcExecuteActionConstants.OU_NAME_COLUMN_ID && fcBulkUserCreationListener.commonContainerName!=null && !fcBulkUserCreationListener.commonContainerName.equals(""))
                                            {
                                                prop.put(colId,fcBulkUserCreationListener.commonContainerName);
                                            }
                                            else
                                            {
                                                Set keys = valueList.keySet();
                                                String displayName = (String)keys.iterator().next();
                                                prop.put(colId,valueList.getProperty(displayName));
                                            }
                                        }
                                        i++;
                                    }
                                }
                                // The JSON array passed with the status row carries only the
                                // full-name column.
                                JSONObject userNameJsonObject = new JSONObject();
                                userNameJsonObject.put("columnId",FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
                                userNameJsonObject.put("value",userName);
                                jsonArr.put(userNameJsonObject);
                                // addRow reads CREATION_STATUS from nativeStatusProps, so a SEVERE
                                // set by the app loop is what gets stored.
                                addRow(prop,fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_STATUS"),creationStatus,jsonArr);
                                Hashtable<String, String> managerAndPwd = new Hashtable<String, String>();
                                String manager="";
                                // The manager DN is recorded only when the manager component has
                                // both a user name and a non-empty DN; otherwise an empty string
                                // is stored, and an absent field also leaves it empty.
                                FcLayoutField field = fcFormDataContainer.get(FcExecuteActionConstants.SHARED_MAILBOX_CREATION_MANAGER_FIELD_ID);
                                if(field!=null)
                                {
                                	// The manager field's component must be an FcManager; another
                                	// type throws and is caught below.
                                	FcManager fcManager=(FcManager)field.getIComponent();
			                        if(fcManager.getUserName() != null && fcManager.getDn()!=null && !fcManager.getDn().equals(""))
			                        {
			                            manager=fcManager.getDn();
			                        }
			                        else
			                        {
			                            manager="";
                                	}
                                }
                                managerAndPwd.put("manager",manager);
                                nameVsDetails.put(userName, managerAndPwd);
                            }
                            catch(Exception ee)
                            {
                                // A failure for one object is printed and the loop moves on;
                                // reInit still runs for it.
                                ee.printStackTrace();
                            }
                            // Clears the listener's per-object state before the next object reuses
                            // it.
                            fcBulkUserCreationListener.reInit();
                        }
                    }
                    // Called after each page while noError is true, that is once some object has
                    // succeeded and no later NO_AD failure has cleared the flag.
                    if(noError)
                    {
                        setMgmtResult(false);
                    }
                    // With range 10, startIndex goes 1, 11, 21 and so on; the loop ends when a
                    // page comes back empty or stop is set.
                    startIndex += range;
                   
                    objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null,layoutId,creationId, templateCategoryId, domainName, loginId, rb,startIndex,range,"OBJECT_INDEX_ID",authObject,parentActionId,checkAuthorization, dpValues);
                }
                while(objectDetailsArray.length()!=0 && stop==false);
                // Post-processing runs only if at least one object ended its creation without
                // SEVERE.
                if(shouldUpdate)
                {
                    // Refreshes the domain's User data once per batch rather than once per object.
                    DomainHandler.updateDomainDatas(domainName,loginId,new String[]{"User"},false);
                    if(!isWorkflowExcution())
                    {
                        MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                        Integer userObjectId = 10;
                        ArrayList viewColumnList = ColumnConfiguration.getColumnList(ColumnConfiguration.getCVId("BSMC_LAYOUT",CommonUtil.ADMIN_LOGIN_ID), 2);
                        // With a common container, notifications receive just that OU instead of
                        // the per-object list.
                        if(fcBulkUserCreationListener.commonContainerName!=null && !fcBulkUserCreationListener.commonContainerName.equals(""))
                        {
                            objectOUList = new ArrayList<String>();
                            objectOUList.add(fcBulkUserCreationListener.commonContainerName);
                        }
                        // The notification and the custom actions both receive the audit ids, the
                        // name-to-manager map and the OU list built above, tagged with the bulk
                        // shared mailbox report id.
                        notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_SMB_CREATION_REPORT_ID, domainName, rb, viewColumnList,objectOUList );
                        new CustomActionTrigger(auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_SMB_CREATION_REPORT_ID, domainName, rb,objectOUList).start();
                    }
                }
                
                //Workflow notification 
                if(isWorkflowExcution())
                    {
                        // The workflow notification is sent only when a macro is registered for
                        // wfRequestId and its automation has notification enabled.
                        NotificationMacro macro= (NotificationMacro)NotificationTemplateHandler.macroMap.get(wfRequestId);
                        if(macro!=null && AutomationUtil.isNotifyEnabledAutomation((Long)macro.getIds().get("automationId"))){
                            String filePath=new File(System.getProperty("server.home")).getAbsolutePath();
                            // The regex matches a backslash, "bin", a backslash and any two
                            // characters, so a home such as C:\srv\bin\.. becomes
                            // C:\srv\audit-data; a path without that backslash segment is kept as
                            // it is.
                            filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
                            filePath=filePath+File.separator+"Notification";
                            // A directory named Technician_ plus the login id is created under the
                            // Notification folder to hold this notification's data.
                            String storageDir=  NotificationProfileHandler.createNotificationDirectory("Technician_"+loginId, filePath);
                            NotificationMacro notificationMacro=new AutomationNotificationMacro();
                            Hashtable auditDO=new Hashtable();
                            auditDO.put("objectId",4);
                            auditDO.put("auditObjectIdList",auditObjectIdList);
                            auditDO.put("list",nameVsDetails);
                            auditDO.put("storageDir",storageDir);
                            auditDO.put("reportId",ReportsUtil.BULK_SMB_CREATION_REPORT_ID);
                            auditDO.put("automationId", macro.getIds().get("automationId"));
                            auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
                            auditDO.put("requestId", macro.getIds().get("requestId"));
                            // Example: messages {"x", "y"} print as "[x, y]"; the brackets are
                            // stripped and the localized prefix is added in front of "x, y".
                            // Without validation failures the macro's own errorMessage is used.
                            String errorString=validationStatusMsgs.toString();
                            if(errorString!=null && !validationStatusMsgs.isEmpty()){
                                errorString=rb.getString("admp.workflow.viewrequest.statmsg.execute_success_but_some_object_error")+errorString.substring(1, errorString.length()-1);//removing '[' and  ']' characters in the string 
                            }else{
                                errorString = (String)macro.getIds().get("errorMessage");
                            }
                            auditDO.put("errorMessage",errorString);
                            notificationMacro.init(auditDO);
                            // Every template selected for the automation is loaded and attached to
                            // the trigger.
                            ArrayList<Long> templateList= ScheduledMgmtUtil.getSelectedTemplateList((Long)macro.getIds().get("automationId"));
                            ArrayList<NotificationTemplate> associatedTemplates= new ArrayList<NotificationTemplate>();
                            for ( Long notificationTemplateId : templateList) {
                                JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                                NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId,jsonObject);
                                associatedTemplates.add(notificationTemplate);
                                }
                            String automationName=AutomationUtil.getAutomationNameFromAutomationId((Long)auditDO.get("automationId"));
                            NotificationTrigger trigger =new NotificationTrigger(domainName,rb,loginId,notificationMacro,"Automation"  ,automationName);
                            trigger.setNotificationTemplates(associatedTemplates);
                          trigger.start();
                        }
                    }
                // Marked complete before the status updater is told, so a waiting stop() can
                // return.
                fcBulkUserCreationListener.isCompleted = true;
                if(isWorkflowExcution==false)
                {
                    // Only request-driven runs close the status updater; workflow runs never write
                    // to it.
                    updatCompletionInStatusUpdator();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Ensures stop() stops waiting even when the run throws.
                fcBulkUserCreationListener.isCompleted = true;
            }
        }
    }
    
    /**
     * Stores the object's status and message under the OBJECT_INDEX_ID entry of prop, and in
     * request-driven runs also pushes the row to the live status updater; prop must hold a Long
     * under OBJECT_INDEX_ID_COLUMN_ID.
     */
    public void addRow(Properties prop,String creationStatus,String creationMessage,JSONArray jsonArr)
    {
        FcLayoutUpdateHandler.updateBulkMgmtStatus((Long)prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID),creationStatus,creationMessage, jsonArr);
        if(isWorkflowExcution==false)
        {
            updateStatusUpdator(prop);
        }
    }
    
    /**
     * Looks up the batch's status updater by creationId and marks it complete; relies on the
     * controller holding an updater for that id.
     */
    public void updatCompletionInStatusUpdator()
    {
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.setIsCompleted(true);
    }
    
    /**
     * Pushes one result row to the updater registered for creationId.
     */
    public void updateStatusUpdator(Properties prop)
    {
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.updateStatus(prop,null,null);
    }
    
    /**
     * Lets other code mark the run complete, which also releases a waiting stop().
     */
    public void setIsCompleted(boolean isCompleted)
    {
        this.isCompleted = isCompleted;
    }
    
    public boolean getIsCompleted()
    {
        return isCompleted;
    }
    
    /**
     * Both bulk entry points set this true before the worker starts, which routes app failures
     * into CREATION_MESSAGE instead of the single-user error.
     */
    public boolean getIsBulkMgmt()
    {
        return isBulkMgmt;
    }
}
