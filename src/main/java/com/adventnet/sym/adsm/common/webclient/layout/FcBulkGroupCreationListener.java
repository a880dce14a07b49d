/*
 * Creates directory groups in bulk on a background thread. Either entry point copies request or
 * workflow settings into the inherited listener state, resets the stop and completion flags and
 * starts an inner Action thread. That thread pages through stored object rows 100 at a time and
 * creates each valid group through the inherited createGroup. For every row it records a status,
 * an audit entry and a progress row. After the last page it passes the distinguished names of
 * created groups to a TriggerPostOperation thread, which refreshes domain data, starts
 * orchestration and sends notifications, while stop() sets a flag the worker checks between rows.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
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
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reuses the per-object state of the single-group listener (fromClientData, objectIndexId,
 * nativeStatusProps, groupName), so one instance handles rows strictly one after another and calls
 * reInit between them.
 */
public class FcBulkGroupCreationListener extends FcGroupCreationListener {

    JSONArray objectDetailsArray = new JSONArray();
    /**
     * Written by the Action thread and read in a spin loop by whichever thread calls stop();
     * volatile makes the worker's write visible to that loop.
     */
    volatile boolean isCompleted = false;
    /**
     * Set by stop() and read before every row and again after each page, so a stop takes effect at
     * the next row boundary.
     */
    volatile boolean stop = false;
    /**
     * Remote host of the triggering request; Action.setAuthObject assigns it again from the same
     * request.
     */
    String hostId = "";
    /**
     * LDAP attribute names compared case-insensitively in hideFieldsFromEditing.
     */
    String[] hiddenFields = {"OUName"};


    /**
     * Hides each field whose first attribute has an LDAP name listed in hiddenFields, ignoring
     * case, so a field whose first attribute is "ouname" is hidden. Only the first attribute of
     * each field is checked, and a field with an empty attribute list makes get(0) throw.
     */
    public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
        Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
        while (e.hasMoreElements()) {
            FcLayoutField fcLayoutField = e.nextElement();
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            String ldapName = fcAttributesList.get(0).getAttribLdapName();
            for (int i = 0; i < hiddenFields.length; i++) {
                if (hiddenFields[i].equalsIgnoreCase(ldapName)) {
                    fcLayoutField.setIsHidden(true);
                }
            }
        }
    }

    /**
     * Asks the worker to quit after its current row, then blocks the calling thread until the
     * worker marks completion.
     */
    public void stop() {
        stop = true;
        // Busy-waits in 100 ms steps until the Action thread sets isCompleted; this never returns
        // if no Action was started after the flag was last reset to false.
        while (isCompleted == false) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These fields are filled by doBulkAction or doBulkActionForWorkFlow before the worker starts,
     * and Action.run reads them on every page fetch.
     */
    private Long templateCategoryId = null;
    private Long parentActionId = null;
    /**
     * Passed to getObjectDetails; false in workflow mode, so rows are fetched without the
     * authorization check.
     */
    private boolean checkAuthorization = true;
    private Hashtable dpValues = null;
    private Long layoutId = null;

    /**
     * Entry point for a web request. It casts object to the form bean and object2 to the IAM apps,
     * so wrong types throw ClassCastException before any thread starts, and it returns as soon as
     * the worker is started.
     */
    public void doBulkAction(HttpServletRequest request, Object object, Object object2, Long loginId) {
        super.init(request);
        isBulkMgmt = true;
        hostId = request.getRemoteHost();
        FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) object;
        fcIamApps = (FcIamApps) object2;
        Locale locale = request.getLocale();
        // Bundle for the request's locale, used later for row messages, layout names and the
        // success-text check.
        rb = ResourceBundleMgr.getInstance().getBundle(locale);

        creationId = fcBulkExecuteFormBean.getObjectCreationId();
        domainName = fcBulkExecuteFormBean.getDomainName();
        this.loginId = loginId;
        commonContainerName = fcBulkExecuteFormBean.getCommonContainerName();

        templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
        parentActionId = fcBulkExecuteFormBean.getActionId();
        dpValues = fcBulkExecuteFormBean.getDPValues();
        layoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
        // Workflow mode in the bean turns authorization checking off for the page fetches.
        checkAuthorization = !fcBulkExecuteFormBean.getIsWorkFlowMode();

        Action action = new Action(this);
        // Replaces the auth object the constructor copied from the listener with the
        // ADMP_AUTH_OBJECT held in the HTTP session.
        action.setAuthObject(request);

        // Both flags are reset before start, so a stop() that follows waits for this run rather
        // than returning on a true left over from an earlier run.
        stop = false;
        isCompleted = false;
        action.start();
        clearIdentifiedOUs();
    }

    /**
     * Entry point for workflows, with no request involved. The parent action id comes from the
     * template's BULK_MGMT_ACTION_ID and DP values are computed for this login and domain.
     * Authorization is always off, and the worker keeps the auth object copied from the listener.
     */
    public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId) {
        this.rb = rb;
        this.isBulkMgmt = true;
        this.creationId = creationId;
        this.domainName = domainName;
        this.loginId = loginId;
        // An empty name leaves any earlier commonContainerName in place; a null argument throws at
        // equals.
        if (!commonContainerName.equals("")) {
            this.commonContainerName = commonContainerName;
        }
        this.templateCategoryId = templateCategoryId;
        Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
        this.parentActionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
        this.dpValues = FcLayoutUtil.getDPValues(this.loginId, this.domainName, this.rb);
        this.checkAuthorization = false;
        this.fcIamApps = fcIamApps;

        Action action = new Action(this);

        this.stop = false;
        this.isCompleted = false;
        action.start();
        clearIdentifiedOUs();
    }

    /**
     * Returns the category stored by the last entry point, or null before either has run.
     */
    protected Long getTemplateCategoryId(){
        return templateCategoryId;
    }

    /**
     * Worker thread. As an inner class it reads and writes outer fields directly (reportId,
     * groupName, nativeStatusProps through createGroup), and reaches others through
     * fcBulkUserCreationListener, which both entry points set to this same instance.
     */
    private class Action extends Thread {

        private FcBulkGroupCreationListener fcBulkUserCreationListener;
        private ADMPAuthObject authObject = null;

        public Action(FcBulkGroupCreationListener fcBulkUserCreationListener) {
            this.fcBulkUserCreationListener = fcBulkUserCreationListener;
            // Copies the listener's inherited auth object; doBulkAction later replaces it through
            // setAuthObject.
            authObject = fcBulkUserCreationListener.authObject;
        }

        public void setAuthObject(HttpServletRequest request) {
            HttpSession session = request.getSession();
            // Assigns the outer listener's hostId, not a field of the thread.
            hostId = request.getRemoteHost();
            authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        }

        public void run() {
            try {

                reportId = ReportsUtil.BULK_GROUP_CREATION_REPORT_ID;
                StringBuffer searchStringBuffer = null;
                JSONArray objectDetailsArray = null;
                boolean shouldUpdate = false;

                // Pages are 1-based: the first fetch covers rows 1 to 100, the next starts at 101,
                // and so on until a fetch returns nothing or stop is set.
                int startIndex = 1;
                int range = 100;

                boolean noError = false;
                objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues);
                // Fetched once for the whole run. Lookups below use the loop index, which starts
                // again at 0 on every page.
                Hashtable objectsErrorTable = FcBulkExecuteFormFlow.getObjectsErrorTable(creationId);
                ArrayList<Long> auditIdList = new ArrayList();
                ArrayList<Long> auditObjectIdList = new ArrayList();
                Properties toAudit = null;
                Hashtable nameVsDetails = new Hashtable();
                ArrayList<String> objectOUList = new ArrayList();
                ArrayList<String> groupDNNames = new ArrayList<>();

                String validationStatusMsg = "";
                HashSet<String> validationStatusMsgs = new HashSet();
                HashMap<Long, String> layoutIdVsName = new HashMap<>();
                do {
                    for (int index = 0; index < objectDetailsArray.length(); index++) {
                        // Once stop is set, the remaining rows of the page are passed over, and
                        // the loop condition then ends the paging.
                        if (stop == false) {

                            try {
                                JSONObject jsonObj = objectDetailsArray.getJSONObject(index);
                                Long objectIndexId = jsonObj.getLong("objectIndexId");
                                validationStatusMsg = jsonObj.getString("validationStatusMsg");
                                // An empty validation message marks a row that passed validation
                                // and can be created.
                                if (validationStatusMsg == null || validationStatusMsg.equals("")) {

                                    FcFormDataContainer fcFormDataContainer = (FcFormDataContainer) jsonObj.get("objectDetails");
                                    // createGroup and updateAuditEntries read the current row from
                                    // these listener fields, so they must be set before those
                                    // calls.
                                    fcBulkUserCreationListener.fromClientData = fcFormDataContainer;
                                    fcBulkUserCreationListener.objectIndexId = objectIndexId;
                                    String ouName = FcLayoutUtil.getOUNameFromContainer(fcBulkUserCreationListener.fromClientData);

                                    // A non-empty common container overrides the OU taken from the
                                    // row itself.
                                    if (fcBulkUserCreationListener.commonContainerName != null && !fcBulkUserCreationListener.commonContainerName.equals("")) { //No i18n
                                        ouName = fcBulkUserCreationListener.commonContainerName;
                                    }
                                    // Keeps each distinct OU once, in first-seen order, for the
                                    // triggers run after the loop.
                                    if (objectOUList.contains(ouName) == false) {
                                        objectOUList.add(ouName);
                                    }

                                    // With OU-based delegation enabled outside workflow execution,
                                    // fields the auth object may not set in this OU are marked
                                    // unauthorized before creation.
                                    if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && !isWorkflowExcution()) { //No i18n
                                        fcBulkUserCreationListener.setUnAuthorizedFields(FcExecuteFormFlow.fillAuthorizedFields(authObject, fcBulkUserCreationListener.fromClientData, templateCategoryId, domainName, parentActionId, null, ouName, false, false));
                                    }
                                    // createGroup fills nativeStatusProps and groupName; a
                                    // CREATION_STATUS of SEVERE means the group was not created.
                                    createGroup();
                                    String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
                                    // Any status other than SEVERE counts as created, and
                                    // shouldUpdate and noError stay true for the rest of the run.
                                    // For example, group "Team A" in "OU=Groups,DC=x" yields the
                                    // DN "CN=Team A,OU=Groups,DC=x", with the name escaped first.
                                    if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                                        shouldUpdate = true;
                                        noError = true;
                                        String escapedGroupName = CommonUtil.escapeString(groupName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
                                        String distinguishedName = "CN=" + escapedGroupName + "," + ouName;
                                        groupDNNames.add(distinguishedName);
                                    }

                                    // The custom message is looked up by the page-relative index,
                                    // not by objectIndexId.
                                    boolean isCustomErrorMessageAvailable = objectsErrorTable != null && objectsErrorTable.containsKey(index);
                                    String customErrorMsg = isCustomErrorMessageAvailable ? (String) objectsErrorTable.get(index) : "";

                                    Long layoutid = (Long) jsonObj.getLong("layoutId");
                                    toAudit = new Properties();
                                    String layoutName = null;
                                    // Caches layout names, so getLayoutName runs once for each
                                    // distinct layout id.
                                    if (!layoutIdVsName.containsKey(layoutid)) {
                                        layoutName = FcLayoutViewHandler.getLayoutName(layoutid, rb);
                                        layoutIdVsName.put(layoutid, layoutName);
                                    }
                                    toAudit.setProperty("TEMPLATE_NAME", layoutIdVsName.get(layoutid));
                                    // Collects one audit id per row; auditObjectIdList is passed
                                    // on to updateAuditEntries together with it.
                                    if (isCustomErrorMessageAvailable) {
                                        auditIdList.add(fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList, toAudit, customErrorMsg));
                                    } else {
                                        auditIdList.add(fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList, toAudit));
                                    }
                                    // Stores the OU actually used for the row, the common
                                    // container when present, under OU_NAME.
                                    if (fcBulkUserCreationListener.commonContainerName != null && !fcBulkUserCreationListener.commonContainerName.equals("")) { //No i18n
                                        FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.groupCreationTemplateCategoryId, "OU_NAME", fcBulkUserCreationListener.commonContainerName);
                                    } else {
                                        FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.groupCreationTemplateCategoryId, "OU_NAME", ouName);
                                    }
                                    // Progress row for the status updater; addRow expects the
                                    // object index id stored in it as a Long.
                                    Properties prop = new Properties();
                                    if (groupName != null) {
                                        prop.put(FcExecuteActionConstants.FULL_NAME_COLUMN_ID, groupName);
                                        prop.put(FcExecuteActionConstants.NAME_COLUMN_ID, groupName);
                                    }

                                    Properties ldapProps = fcBulkUserCreationListener.ldapVsValuePropsForAudit;
                                    prop.put(FcExecuteActionConstants.CREATION_MESSAGE_COLUMN_ID, nativeStatusProps.getProperty("CREATION_MESSAGE"));
                                    // The OU in the progress row comes from the audit LDAP values
                                    // that createGroup left behind, not from ouName.
                                    prop.put(FcExecuteActionConstants.OU_NAME_COLUMN_ID, ldapProps.getProperty("OUName"));
                                    if (ldapProps.containsKey("description")) { //No i18n
                                        prop.put(FcExecuteActionConstants.DESCRIPTION_COLUMN_ID, ldapProps.getProperty("description"));
                                    }
                                    prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID, objectIndexId);

                                    JSONArray jsonArr = new JSONArray();
                                    JSONObject userNameJsonObject = new JSONObject();
                                    userNameJsonObject.put("columnId", FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
                                    userNameJsonObject.put("value", groupName);
                                    jsonArr.put(userNameJsonObject);

                                    String creationMessage = fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_MESSAGE");
                                    // The custom message is appended only when the creation
                                    // message contains the localized success text, so failures
                                    // keep their own message.
                                    if (isCustomErrorMessageAvailable && creationMessage.contains(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_sucessfully_created_group"))) {
                                        creationMessage = creationMessage + " " + customErrorMsg; //No i18n
                                    }
                                    addRow(prop, fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_STATUS"), creationMessage, jsonArr);
                                    Hashtable<String, String> managerAndPwd = new Hashtable<String, String>();

                                    String manager = "";
                                    // A manager DN is recorded only when the managed-by field has
                                    // both a user name and a non-empty DN; otherwise an empty
                                    // string is stored.
                                    FcLayoutField field = fcFormDataContainer.get(FcExecuteActionConstants.GROUP_CREATION_MANAGED_BY_FIELD_ID);
                                    if (field != null) {
                                        FcManager fcManager = (FcManager) field.getIComponent();
                                        if ((fcManager.getUserName() != null) && (fcManager.getDn() != null) && !fcManager.getDn().equals("")) {

                                            manager = fcManager.getDn();
                                        }
                                    }
                                    managerAndPwd.put("manager", manager);
                                    // Keyed by group name, so a repeated name overwrites the
                                    // earlier entry; a null groupName makes Hashtable.put throw,
                                    // which the catch below handles.
                                    nameVsDetails.put(groupName, managerAndPwd);

                                } else {
                                    validationStatusMsgs.add(validationStatusMsg);
                                    FcLayoutUpdateHandler.updateBulkMgmtStatus(objectIndexId, "SEVERE", validationStatusMsg, new JSONArray());
                                    // invalid rows are skipped without re-initialising the listener
                                    continue;
                                }
                            } catch (Exception ee) {
                                // A failing row is only logged; the loop goes on, and reInit below
                                // still runs for that row.
                                ee.printStackTrace();
                            }
                            // Clears the per-object listener state before the next valid row is
                            // processed.
                            fcBulkUserCreationListener.reInit();
                        }
                    }
                    // Runs after every page once any group has been created, including pages that
                    // follow.
                    if (noError == true) {
                        setMgmtResult(false);
                    }
                    startIndex += range;
                    // Fetches the next 100 rows; an empty result ends the do-while.
                    objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues);
                } while (objectDetailsArray.length() != 0 && !stop);

                // A set workflow request id marks the run as automation, which sends notifications
                // even when no group was created.
                Boolean isAutomation = Boolean.FALSE;
                if (wfRequestId != null) {
                    isAutomation = Boolean.TRUE;
                }

                // Adds one more OU after the loop: the common container, or the OU of
                // fromClientData as the last row left it.
                if (fcBulkUserCreationListener.commonContainerName != null && !fcBulkUserCreationListener.commonContainerName.equals("")) { //No i18n
                    objectOUList.add(fcBulkUserCreationListener.commonContainerName);
                } else {
                    objectOUList.add(FcLayoutUtil.getOUNameFromContainer(fromClientData));
                }
                Integer userObjectId = new Integer(2);
                // For a non-zero workFlowType, created groups start the post-operation thread and
                // the custom action trigger, while an automation run with no created groups only
                // sends notifications. A zero workFlowType is handled after completion below, with
                // no custom action trigger.
                if ((shouldUpdate || isAutomation) && fcBulkUserCreationListener.workFlowType != 0) {
                    if (shouldUpdate) {
                        TriggerPostOperation triggerPostOperation = new TriggerPostOperation(groupDNNames, auditIdList, auditObjectIdList, userObjectId, objectOUList, nameVsDetails, fcBulkUserCreationListener);
                        triggerPostOperation.start();
                        new CustomActionTrigger(auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_GROUP_CREATION_REPORT_ID, domainName, rb, objectOUList).start();
                    } else {
                        MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                        ArrayList viewColumnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BCC_LAYOUT_VIEW_ID, 2);
                        notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, fcBulkUserCreationListener.wfRequestId, objectOUList, null, null, fcBulkUserCreationListener.reqTaskId);
                    }
                }
                // Completion is marked before the status updater and the zero-workflow post
                // operation run, so a waiting stop() can return before those steps.
                fcBulkUserCreationListener.isCompleted = true;

                // Only runs outside workflow execution, marking the live progress view complete.
                if (!fcBulkUserCreationListener.isWorkflowExcution) {
                    updatCompletionInStatusUpdator();
                }
                if (fcBulkUserCreationListener.workFlowType == 0) {
                    if (shouldUpdate) {
                        TriggerPostOperation triggerPostOperation = new TriggerPostOperation(groupDNNames, auditIdList, auditObjectIdList, userObjectId, objectOUList, nameVsDetails, fcBulkUserCreationListener);
                        triggerPostOperation.start();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after an exception, so stop() always gets its completion signal once
                // the worker ends.
                fcBulkUserCreationListener.isCompleted = true;
            }
            System.out.println("$$ FcBulkGroupCreationListener action ends");
        }

    }

    /**
     * Saves the row's status and message under its object index id, and outside workflow execution
     * also pushes the row to the live progress view.
     */
    public void addRow(Properties prop, String creationStatus, String creationMessage, JSONArray jsonArr) {
        FcLayoutUpdateHandler.updateBulkMgmtStatus((Long) prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID), creationStatus, creationMessage, jsonArr);
        if (!isWorkflowExcution) {
            updateStatusUpdator(prop);
        }
    }

    public void updatCompletionInStatusUpdator() {
        // Looks up the live progress view for this creationId through the controller singleton.
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.setIsCompleted(true);
    }

    public void updateStatusUpdator(Properties prop) {
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.updateStatus(prop, null, null);
    }

    /**
     * Setting true releases any thread waiting in stop().
     */
    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public boolean getIsCompleted() {
        return isCompleted;
    }

    public boolean getIsBulkMgmt() {
        return isBulkMgmt;
    }

    /**
     * Runs the post-creation work on its own thread. It keeps references to the lists built by
     * Action.run rather than copies, and the worker no longer changes them after this point.
     */
    public class TriggerPostOperation extends Thread {

        private final List<String> groupDNNames;
        private final ArrayList<Long> auditIdList;
        private final ArrayList<Long> auditObjectIdList;
        private final Integer userObjectId;
        private final ArrayList<String> objectOUList;
        private final Hashtable nameVsDetails;
        private final FcBulkGroupCreationListener fcBulkGroupCreationListener;

        public TriggerPostOperation(List<String> groupDNNames, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, Integer userObjectId, ArrayList<String> objectOUList, Hashtable nameVsDetails, FcBulkGroupCreationListener fcBulkUserCreationListener) {
            this.groupDNNames = groupDNNames;
            this.auditIdList = auditIdList;
            this.auditObjectIdList = auditObjectIdList;
            this.userObjectId = userObjectId;
            this.objectOUList = objectOUList;
            this.nameVsDetails = nameVsDetails;
            this.fcBulkGroupCreationListener = fcBulkUserCreationListener;
        }

        @Override
        public void run() {
            // Refreshes the domain's group data before the GUID lookup below resolves the newly
            // created DNs.
            DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"Group"}, true);
            sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: " + reportId + " :: 1000");

            // Maps each created group's GUID to its OU, keeping the order of groupDNNames.
            LinkedHashMap<String, String> guidOUName = GroupHandler.getOrderedGUIDOUName(groupDNNames);
            OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, auditObjectIdList, guidOUName, userObjectId, nameVsDetails, loginId, reportId, domainName, rb);
            // Orchestration runs on its own thread, so a notification failure caught below does
            // not affect it.
            orchestrationTrigger.start();

            try {
                MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                ArrayList viewColumnList = null;
                viewColumnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BCC_LAYOUT_VIEW_ID, 2);
                notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, reportId, domainName, rb, viewColumnList, fcBulkGroupCreationListener.wfRequestId, objectOUList, null, null, fcBulkGroupCreationListener.reqTaskId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
