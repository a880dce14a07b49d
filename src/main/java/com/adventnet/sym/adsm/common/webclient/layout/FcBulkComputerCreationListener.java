/*
 * Creates computer accounts in bulk on a background thread and reports each row's result.
 * doBulkAction (from a web request) or doBulkActionForWorkFlow (from a workflow) copies the run
 * settings into fields, resets the stop and isCompleted flags and starts an Action thread. That
 * thread pages through stored object details 100 at a time, calls the inherited createComputer for
 * each valid row and records per-row status, audit entries and OU names. When the pages run out or
 * stop is set, it refreshes domain data, raises management or automation notifications and then
 * sets isCompleted, which stop() waits for. The worker keeps each row in inherited fields such as
 * fromClientData and objectIndexId and clears them with reInit, so two runs on one instance would
 * share these fields.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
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
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkComputerCreationListener extends FcComputerCreationListener {

    JSONArray objectDetailsArray = new JSONArray();
    /**
     * Set to true by the worker thread at the end of a run, including a run that ends in an
     * exception. stop() polls this flag.
     */
    boolean isCompleted = false;
    /**
     * Set by stop() and checked by the worker before each object and after each page; both entry
     * points reset it to false before starting the thread.
     */
    boolean stop = false;
    /**
     * Remote host of the request that started a web-driven run; the workflow entry point leaves it
     * unchanged.
     */
    String hostId = "";

    /**
     * LDAP names of fields that hideFieldsFromEditing marks hidden, compared case-insensitively.
     */
    String[] hiddenFields = {"OUName"};

    /**
     * This method is used to hide the fields from the edit page
     */
    @Override
    public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
    	//Get all the fields from the FcTabFields and loop it one by one
        Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
        // Each field is judged only by the LDAP name of the first entry in its attribute list, so
        // every field needs at least one attribute or get(0) throws.
        while (e.hasMoreElements()) {
            //get individual field 
        	FcLayoutField fcLayoutField = e.nextElement();
            //get the fcAttributeList
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            //get the above attributes ldap name
            String ldapName = fcAttributesList.get(0).getAttribLdapName();
            // if the field is found in the list then set the isHidden value to true
            for (int i = 0; i < hiddenFields.length; i++) {
                // Because the match ignores case, a field named "ouname" is hidden as well.
                if (hiddenFields[i].equalsIgnoreCase(ldapName)) {
                    fcLayoutField.setIsHidden(true);
                }
            }
        }
    }

    /**
     * Asks the worker to stop and blocks the caller, polling every 100 ms, until the worker sets
     * isCompleted. The worker checks the flag only before each object, so the row in progress and
     * the next page fetch still finish first.
     */
    @Override
    public void stop() {
        stop = true;
        while (!isCompleted) {
            try {
                // An interrupted sleep is printed and polling simply continues.
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Template category of the current run, handed to the superclass through
     * getTemplateCategoryId.
     */
    private Long templateCategoryId = null;
    /**
     * Bulk-management action id passed to getObjectDetails and fillAuthorizedFields; the workflow
     * path reads it from the template's BULK_MGMT_ACTION_ID property.
     */
    private Long parentActionId = null;
    /**
     * False in workflow mode in both entry points; passed on to every getObjectDetails call.
     */
    private boolean checkAuthorization = true;
    private Hashtable dpValues = null;
    /**
     * Default layout id from the form bean; doBulkActionForWorkFlow never sets it, so a workflow
     * run uses whatever value the field already holds.
     */
    private Long layoutId = null;

    /**
     * Runs on the request thread and copies everything the worker needs out of the request and
     * form bean, because the worker thread has no request of its own.
     */
    @Override
    public void doBulkAction(HttpServletRequest request, Object formBean, Object iamApps, Long loginId) {
        super.init(request);

        isBulkMgmt = true;
        hostId = request.getRemoteHost();
        FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) formBean;
        fcIamApps = (FcIamApps) iamApps;
        creationId = fcBulkExecuteFormBean.getObjectCreationId();
        domainName = fcBulkExecuteFormBean.getDomainName();
        this.loginId = loginId;
        commonContainerName = fcBulkExecuteFormBean.getCommonContainerName();
        templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
        parentActionId = fcBulkExecuteFormBean.getActionId();
        dpValues = fcBulkExecuteFormBean.getDPValues();
        layoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
        // Authorization checks are turned off when the form runs in workflow mode.
        checkAuthorization = !fcBulkExecuteFormBean.getIsWorkFlowMode();

        Action action = new Action(this);
        // The session's auth object is captured here, before the thread starts; the worker later
        // passes it to getObjectDetails and fillAuthorizedFields.
        action.setAuthObject(request);
        // Flags are reset before start(), so a stop() call made after this point waits for this
        // run instead of returning on an earlier run's completion.
        stop = false;
        isCompleted = false;
        action.start();
        // Runs on the calling thread while the worker may already be processing rows.
        clearIdentifiedOUs();
    }

    /**
     * Workflow entry point: takes its inputs as arguments and derives the action id and DP values
     * itself instead of reading a form bean. No auth object is set on the thread, so the worker
     * passes null to getObjectDetails.
     */
    @Override
    public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId,
            Long creationId, String domainName, FcIamApps fcIamApps, Long loginId) {
        this.rb = rb;
        isBulkMgmt = true;

        this.creationId = creationId;
        this.domainName=domainName;
        this.loginId=loginId;
        // An empty container name keeps whatever container name the field already holds.
        if (!commonContainerName.equals("")) {
            this.commonContainerName = commonContainerName;
        }
        this.templateCategoryId = templateCategoryId;

        Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
        this.parentActionId = (Long)templateActionDetails.get("BULK_MGMT_ACTION_ID");
        // DP values are looked up for this login and domain, while the web path takes them from
        // the form bean.
        this.dpValues = FcLayoutUtil.getDPValues(this.loginId, this.domainName,rb);
        this.checkAuthorization = false;
        this.fcIamApps = fcIamApps;

        Action action = new Action(this);
        stop = false;
        isCompleted = false;
        action.start();
        clearIdentifiedOUs();
    }

    @Override
    protected Long getTemplateCategoryId() {
        return templateCategoryId;
    }

    /**
     * Worker thread for one bulk run. Both call sites pass the enclosing instance, so
     * fcBulkUserCreationListener and FcBulkComputerCreationListener.this name the same object.
     */
    private class Action extends Thread {

        private FcBulkComputerCreationListener fcBulkUserCreationListener = null;
        private ADMPAuthObject authObject = null;

        public Action(FcBulkComputerCreationListener fcBulkUserCreationListener) {

            this.fcBulkUserCreationListener = fcBulkUserCreationListener;

        }

        /**
         * Reads ADMP_AUTH_OBJECT from the session; it must be called on the request thread before
         * start(), because run() has no access to the request.
         */
        public void setAuthObject(HttpServletRequest request) {

            HttpSession session = request.getSession();
            authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

        }

        /**
         * Processes every page of stored rows, then notifies, and always tries to set isCompleted,
         * including when an exception escapes.
         */
        @Override
        public void run() {
            try {
               StringBuffer searchStringBuffer = null;
                boolean shouldUpdate = false;
                // Pages are requested by a one-based start index: with range 100 the calls use 1,
                // 101, 201 and so on, ordered by OBJECT_INDEX_ID, until an empty page comes back.
                int startIndex = 1;
                int range = 100;
                JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null,layoutId, fcBulkUserCreationListener.creationId, templateCategoryId,domainName,loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject,parentActionId,checkAuthorization,dpValues);
                ArrayList<Long> auditIdList = new ArrayList<Long>();
                ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
                Hashtable nameVsDetails = new Hashtable();
                ArrayList<String> objectOUList = new ArrayList<String>();
                String validationStatusMsg = "";
                HashSet<String> validationStatusMsgs = new HashSet<String>();
                // Ensures updateAuditEntriesForAutoNotification runs at most once per run, on the
                // first row that failed validation.
                boolean auditDataEmpty = true;
                // Becomes true on the first row whose creation status is SEVERE and is never
                // cleared.
                boolean errOccured = false;
                // Caches layout names so each distinct layoutId is looked up only once per run.
                HashMap<Long, String> layoutIdVsName = new HashMap<Long, String>();

                do {

                    for (int index = 0; index < objectDetailsArray.length(); index++) {
                        // A stop request ends the current page; the rest of the page is not
                        // processed.
                        if (stop) {
                            break;
                        }

                        try{

                        JSONObject jsonObj = objectDetailsArray.getJSONObject(index);
                        Long objectIndexId = jsonObj.getLong("objectIndexId");

                        //Check before going to add the objects that any validation status msg is there
                        //If it is there then update the status as failure and move to next object
                        validationStatusMsg = jsonObj.getString("validationStatusMsg");

                        // Rows that already failed validation are marked SEVERE with their message
                        // and never reach createComputer.
                        if (validationStatusMsg != null && !validationStatusMsg.equals("")) {
                            validationStatusMsgs.add(validationStatusMsg);
                            if (auditDataEmpty) {
                                fcBulkUserCreationListener.updateAuditEntriesForAutoNotification();
                                auditDataEmpty = false;
                            }
                            FcLayoutUpdateHandler.updateBulkMgmtStatus(objectIndexId, "SEVERE", validationStatusMsg,new JSONArray());
                            // continue also skips the reInit call at the end of the loop body.
                            continue;
                        }

                        FcFormDataContainer fcFormDataContainer = (FcFormDataContainer) jsonObj.get("objectDetails");
                        // createComputer and the audit and status calls read the current row from
                        // these shared listener fields.
                        fcBulkUserCreationListener.fromClientData = fcFormDataContainer;

                        fcBulkUserCreationListener.objectIndexId = objectIndexId;

                        String ouName = FcLayoutUtil.getOUNameFromContainer(fcBulkUserCreationListener.fromClientData);
                        // A non-empty common container overrides the OU taken from the row's own
                        // form data.
                        if (fcBulkUserCreationListener.commonContainerName != null && !fcBulkUserCreationListener.commonContainerName.equals("")) {
                            ouName = fcBulkUserCreationListener.commonContainerName;
                        }
                        // Collects each distinct OU once, for the notification sent after all
                        // pages.
                        if (!objectOUList.contains(ouName)) {
                            objectOUList.add(ouName);
                        }

                        // With OU-based delegation on, outside workflow execution, fields the
                        // technician may not set in this OU are recorded before creation.
                        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && !FcBulkComputerCreationListener.this.isWorkflowExcution()) {
                            fcBulkUserCreationListener.setUnAuthorizedFields(FcExecuteFormFlow.fillAuthorizedFields(authObject, fcBulkUserCreationListener.fromClientData, templateCategoryId,domainName,parentActionId, null, ouName,false, Boolean.valueOf(false)));
                        }

                        FcBulkComputerCreationListener.this.createComputer();
                        String CREATION_STATUS = FcBulkComputerCreationListener.this.nativeStatusProps.getProperty("CREATION_STATUS");
                        // One row that is not SEVERE is enough to trigger the domain refresh and
                        // notifications after the loop.
                        if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                            shouldUpdate = true;
                        } else {
                            errOccured = true;
                        }

                        Long layoutid = jsonObj.getLong("layoutId");
                        Properties toAudit = new Properties();
                        String layoutName = null;
                        if (!layoutIdVsName.containsKey(layoutid)) {
                            layoutName = FcLayoutViewHandler.getLayoutName(layoutid, rb);
                            layoutIdVsName.put(layoutid, layoutName);
                        }
                        toAudit.setProperty("TEMPLATE_NAME", layoutIdVsName.get(layoutid));

                        // Each row's audit id is kept for triggerNotification; updateAuditEntries
                        // also adds to auditObjectIdList.
                        auditIdList.add(fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList, toAudit));
                        // Stores the OU actually used for the row, giving the common container
                        // priority just as the ouName override above does.
                        if (fcBulkUserCreationListener.commonContainerName != null && !fcBulkUserCreationListener.commonContainerName.equals("")) {
                           FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.computerCreationTemplateCategoryId, "OU_NAME", fcBulkUserCreationListener.commonContainerName);
                        } else {
                             FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.computerCreationTemplateCategoryId, "OU_NAME", ouName);
                        }
                        Properties prop = new Properties();
                        // A missing computer name is replaced by "-", which then becomes the
                        // full-name value and the nameVsDetails key.
                        if(userName != null)
                        {prop.put(FcExecuteActionConstants.COMPUTER_NAME_COLUMN_ID, userName);}else{userName = "-";}
                        if(computerLogonName != null){
                            prop.put(FcExecuteActionConstants.SAM_ACCOUNT_NAME_COLUMN_ID, computerLogonName);
                        }
                        // Builds the row message from nativeStatusProps. For WARNING it starts
                        // from STATUS_MESSAGE and for SEVERE from an empty string, then appends
                        // for each CREATION_MESSAGE entry an optional error-code prefix, the
                        // localized ERROR_MESSAGE, a space and the localized NATIVE_ERROR_MESSAGE.
                        // If that list is empty, the message stays the status word itself.
                        String creationStatus = "";
                        try {
                            creationStatus = (String) FcBulkComputerCreationListener.this.nativeStatusProps.get("CREATION_STATUS");
                            if (creationStatus.equalsIgnoreCase("SEVERE") || creationStatus.equalsIgnoreCase("WARNING")) {
                                ArrayList creationMsg = (ArrayList) FcBulkComputerCreationListener.this.nativeStatusProps.get("CREATION_MESSAGE");
                                if(creationMsg != null && !creationMsg.isEmpty()) {
                                    if (creationStatus.equalsIgnoreCase("WARNING")) {
                                        creationStatus = (String) nativeStatusProps.get("STATUS_MESSAGE");
                                    } else {
                                        creationStatus = "";
                                    }
                                    for (int i = 0; i < creationMsg.size(); i++) {
                                        Hashtable creationMessage = (Hashtable) creationMsg.get(i);
                                        String errorCode = (String) creationMessage.get("ERROR_CODE");
                                        // An error code of null or "0" adds no prefix; a code such
                                        // as "5" adds the localized error-code label followed by "
                                        // - 5 : ".
                                        if (errorCode == null || errorCode.equalsIgnoreCase("0")) {
                                            errorCode = "";
                                        } else {
                                            errorCode = rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " - " + errorCode + " : ";
                                        }
                                        creationStatus += errorCode + rb.getString((String) creationMessage.get("ERROR_MESSAGE")) + " " + rb.getString((String) creationMessage.get("NATIVE_ERROR_MESSAGE"));
                                    }
                                }
                            }else {
                                // On success CREATION_MESSAGE is a single resource key rather than
                                // a list, so it is localized directly.
                                String creationMsg = FcBulkComputerCreationListener.this.nativeStatusProps.getProperty("CREATION_MESSAGE");
                                if(creationMsg != null && !creationMsg.isEmpty())
                                    creationStatus = rb.getString(creationMsg);
                            }
                            // Rows that were not SEVERE but queued delayed tasks get the
                            // delayed-task note appended.
                            if (!((String) nativeStatusProps.get("CREATION_STATUS")).equalsIgnoreCase("SEVERE")) {
                                if (!(delayedTaskDO == null || delayedTaskDO.isEmpty())) {
                                    creationStatus += rb.getString("admp.mgmt.delayed_task.audit_msg");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            creationStatus = (String) nativeStatusProps.get("CREATION_MESSAGE");
                        }
                        prop.put(FcExecuteActionConstants.CREATION_MESSAGE_COLUMN_ID, creationStatus);
                        prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID, objectIndexId);
                        JSONArray jsonArr = new JSONArray();
			JSONObject userNameJsonObject = new JSONObject();
			userNameJsonObject.put("columnId", FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
			userNameJsonObject.put("value", userName);
			jsonArr.put(userNameJsonObject);
                        // Persists the row status and, outside workflows, pushes it to the live
                        // status updater.
                        FcBulkComputerCreationListener.this.addRow(prop, fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_STATUS"), creationStatus,jsonArr);
                        Hashtable<String, String> managerAndPwd = new Hashtable<String, String>();
                        String manager = "";
                        // The managed-by field is optional; when present, its DN is kept only if
                        // both the manager's user name and a non-empty DN are set, otherwise the
                        // manager is recorded as "".
                        FcLayoutField field = fcFormDataContainer.get(FcExecuteActionConstants.COMPUTER_CREATION_MANAGED_BY_FIELD_ID);
                        if (field != null) {
                           FcManager fcManager = (FcManager) field.getIComponent();
                           manager = (fcManager.getUserName() == null || fcManager.getDn() == null || fcManager.getDn().equals("")) ? "" : fcManager.getDn();
                        }
                       managerAndPwd.put("manager", manager);
                       // Keyed by computer name, so two rows with the same name keep only the
                       // later manager.
                       nameVsDetails.put(userName, managerAndPwd); // Format of manager will be in DN
                        }                        
                        catch(Exception ee)
                        {
                            ee.printStackTrace();
                        }
                        // Clears the per-row state before the next row; it runs after rows that
                        // were created or that threw, but not after validation failures or a stop.
                        fcBulkUserCreationListener.reInit();
                    }
                    // Because errOccured is cumulative, setMgmtResult(false) is called after each
                    // page only while no row so far has ended SEVERE; validation failures do not
                    // count.
                    if (!errOccured) {
                        FcBulkComputerCreationListener.this.setMgmtResult(false);
                    }
                    startIndex += range;
                    objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null,layoutId, fcBulkUserCreationListener.creationId, templateCategoryId,domainName,loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject,parentActionId,checkAuthorization,dpValues);
                } while (objectDetailsArray.length() != 0 && !stop);

                // Domain data and the management notification follow only if at least one row was
                // created without a SEVERE status.
                if (shouldUpdate) {
                    boolean isSingleNotifySync = false;
                    // isSingleNotifySync is true only in a workflow whose notification macro
                    // belongs to an automation that uses single notification; it is handed to
                    // updateDomainDatas.
                    if (isWorkflowExcution()) {
                        NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
                        if (macro != null) {

                            Hashtable ids = macro.getIds();
                            if (ids.containsKey("automationId") && AutomationSingleNotify.isAutomationWithSingleNotify((Long) macro.getIds().get("automationId"))) {
                                isSingleNotifySync = true;
                            }
                        }
                    }
                    DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"Computer"}, isSingleNotifySync);
                    if (!isWorkflowExcution()) {
                        MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                        // Object type id passed to triggerNotification; the automation path below
                        // stores the same value as objectId.
                        Integer userObjectId = 3;

                        // Creating attribList
                        ArrayList columnList = new ArrayList();

                        // The three column descriptors (name, description, managedBy) define the
                        // columns of the notification report.
                        Hashtable attributeProp1 = new Hashtable();
                        attributeProp1.put("ATTRIB_ID", 9001);
                        attributeProp1.put("ATTRIB_LDAP_NAME", "name");
                        attributeProp1.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.name"));
                        attributeProp1.put("TABLE_NAME", "EMPTY");
                        attributeProp1.put("ATTRIB_COLUMN_NAME", "NAME");
                        columnList.add(attributeProp1);

                        Hashtable attributeProp2 = new Hashtable();
                        attributeProp2.put("ATTRIB_ID", 9002);
                        attributeProp2.put("ATTRIB_LDAP_NAME", "description");
                        attributeProp2.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.desc"));
                        attributeProp2.put("TABLE_NAME", "EMPTY");
                        attributeProp2.put("ATTRIB_COLUMN_NAME", "DESCRIPTION");
                        columnList.add(attributeProp2);

                        Hashtable attributeProp3 = new Hashtable();
                        attributeProp3.put("ATTRIB_ID", 9003);
                        attributeProp3.put("ATTRIB_LDAP_NAME", "managedBy");
                        attributeProp3.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.managed_by"));
                        attributeProp3.put("TABLE_NAME", "EMPTY");
                        attributeProp3.put("ATTRIB_COLUMN_NAME", "MANAGED_BY");
                        columnList.add(attributeProp3);

                        // With a common container every row used it, so the notification lists
                        // only that OU instead of the collected ones.
                        if (fcBulkUserCreationListener.commonContainerName != null && !fcBulkUserCreationListener.commonContainerName.equals("")) {
                            objectOUList = new ArrayList<String>();
                            objectOUList.add(fcBulkUserCreationListener.commonContainerName);
                        }

                        notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_COMPUTER_CREATION_REPORT_ID, domainName, rb, columnList, objectOUList);
                    }
                }
                // The automation notification runs whether or not any row succeeded, as long as
                // the macro exists and its automation has notifications enabled.
                if (isWorkflowExcution()) {
                    NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
                    if (macro != null && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))) {
                        // Notification files are stored under audit-data instead of bin
                        String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
                        // replaceFirst takes a regular expression matching a backslash, "bin", a
                        // backslash and any two characters. For a home of C:\srv\bin\.. the result
                        // is C:\srv\audit-data, and \Notification is then appended. Paths without
                        // that backslash sequence are left unchanged.
                        filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
                        filePath = filePath + File.separator + "Notification";
                        // Each technician gets a separate storage folder, named Technician_
                        // followed by the login id.
                        String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
                        NotificationMacro notificationMacro = new AutomationNotificationMacro();
                        Hashtable auditDO = new Hashtable();
                        auditDO.put("auditDO", auditDataObject);
                        auditDO.put("objectId", 3);
                        auditDO.put("auditObjectIdList", auditObjectIdList);
                        auditDO.put("list", nameVsDetails);
                        auditDO.put("storageDir", storageDir);
                        auditDO.put("reportId", ReportsUtil.BULK_COMPUTER_CREATION_REPORT_ID);
                        auditDO.put("automationId", macro.getIds().get("automationId"));
                        auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
                        auditDO.put("requestId", macro.getIds().get("requestId"));
                        auditDO.put("reqTaskId", reqTaskId);
                        // validationStatusMsgs holds distinct messages in no set order; toString
                        // gives text like "[A, B]", and the substring drops the brackets, so the
                        // stored message is the localized prefix followed by "A, B". With no
                        // validation failures the macro's own errorMessage is used.
                        String errorString = validationStatusMsgs.toString();
                        if (errorString != null && !validationStatusMsgs.isEmpty()) {
                            errorString = rb.getString("admp.workflow.viewrequest.statmsg.execute_success_but_some_object_error") + errorString.substring(1, errorString.length() - 1);
                        } else {
                            errorString = (String) macro.getIds().get("errorMessage");
                        }
                        auditDO.put("errorMessage", errorString);
                        notificationMacro.init(auditDO);

                        // Loads every notification template selected for the automation and hands
                        // them to the trigger.
                        ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long) macro.getIds().get("automationId"));
                        ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
                        for (Long notificationTemplateId : templateList) {
                            JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                            NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                            associatedTemplates.add(notificationTemplate);
                        }
                        String automationName = AutomationUtil.getAutomationNameFromAutomationId((Long) auditDO.get("automationId"));
                        NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId, notificationMacro, "Automation", automationName);
                        trigger.setNotificationTemplates(associatedTemplates);
                        // The trigger is started and not waited for, so the run can finish while
                        // the notification is still being sent.
                        trigger.start();
                    }
                }
                // isCompleted is set before the status updater is marked complete, so stop() may
                // return before the updater shows completion. Workflow runs skip the updater.
                fcBulkUserCreationListener.isCompleted = true;
                if (!fcBulkUserCreationListener.isWorkflowExcution) {
                    FcBulkComputerCreationListener.this.updatCompletionInStatusUpdator();
                }
            } catch (Exception e) {
                e.printStackTrace();
                fcBulkUserCreationListener.isCompleted = true;
            }
        }
    }

    /**
     * Stores the row's status and message under the OBJECT_INDEX_ID taken from prop, which must
     * hold a Long. Outside workflows it also forwards prop to the live status updater.
     */
    public void addRow(Properties prop, String creationStatus, String creationMessage,JSONArray jsonArr){
        FcLayoutUpdateHandler.updateBulkMgmtStatus((Long) prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID), creationStatus, creationMessage,jsonArr);
        if (!isWorkflowExcution) {
            updateStatusUpdator(prop);
        }
    }

    /**
     * Marks the run complete on the StatusUpdater registered for this creationId in the bulk
     * layout controller.
     */
    public void updatCompletionInStatusUpdator(){
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.setIsCompleted(true);
    }

    /**
     * Pushes one row's properties to the StatusUpdater for this creationId without any further
     * arguments.
     */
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
        return isCompleted;
    }

    @Override
    public boolean getIsBulkMgmt() {
        return isBulkMgmt;
    }
}
