/*
 * Runs bulk contact creation on a background thread. It reads queued objects in pages of 100 and
 * creates each contact through the inherited createContact. If that step did not fail, it then
 * runs the listener of each other selected identity app. Each object's form data, index id and app
 * flags are loaded into this listener's own fields before creation and cleared by reInit
 * afterwards, so objects are handled strictly one after another. Results go to the bulk status
 * table, audit entries and, outside workflow runs, the live status updater. After the last page,
 * domain data is refreshed and notifications, custom actions or automation notifications are
 * fired. One of the two entry methods must set up the state before the thread starts, and stop()
 * blocks until the thread reports completion.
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
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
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

/**
 * Bulk variant of the contact creation listener. The same instance is both the caller-facing
 * listener and the per-object state that the Action thread rewrites for every row.
 */
public class FcBulkContactCreationListener extends FcContactCreationListener {

    JSONArray objectDetailsArray = new JSONArray();
    /**
     * Set by the worker thread when it ends, whether it finished normally or not. stop() polls it,
     * and both entry methods reset it to false before starting a new run.
     */
    boolean isCompleted = false;
    /**
     * Once true, the worker skips the remaining rows of the current page and leaves the paging
     * loop instead of processing another page.
     */
    boolean stop = false;
    /**
     * Remote host of the request that started the run, assigned in doBulkAction and again by
     * Action.setAuthObject.
     */
    String hostId = "";
    @Override
    public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
        Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
        while (e.hasMoreElements()) {
            FcLayoutField fcLayoutField = e.nextElement();
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            String ldapName = fcAttributesList.get(0).getAttribLdapName();
            for(int i = 0; i<hiddenFields.length;i++){

            if( hiddenFields[i].equalsIgnoreCase(ldapName)){
                fcLayoutField.setIsHidden(true);
          }
        }
    }
}
    /**
     * Names compared case-insensitively against each field's first attribute LDAP name in
     * hideFieldsFromEditing.
     */
    String hiddenFields[] = {"OUName"};

@Override
public void stop() {
    // Sets the stop flag, then blocks the caller and polls every 100 ms until the worker sets
    // isCompleted. The worker's finally block sets it, so this also returns when the run ends with
    // an exception.
    stop =true;
    while (!isCompleted) {
        try {
            Thread.sleep(100);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
}
    /**
     * These values come from the form bean or the workflow arguments. The worker passes them to
     * every getObjectDetails page request.
     */
    private Long templateCategoryId = null;
    private Long parentActionId = null;
    /**
     * Passed as the authorization-check flag to getObjectDetails. It is false for workflow runs
     * and for workflow-mode form beans.
     */
    private boolean checkAuthorization = true;
    private Hashtable dpValues = null;
    private Long layoutId = null;

    @Override
    public void doBulkAction(HttpServletRequest request, Object object, Object object2, Long loginId) {
        super.init(request);
        isBulkMgmt = true;
        hostId = request.getRemoteHost();
        FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) object;
        fcIamApps = (FcIamApps) object2;
        Locale locale = request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        creationId = fcBulkExecuteFormBean.getObjectCreationId();
        domainName = fcBulkExecuteFormBean.getDomainName();
        this.loginId = loginId;
        commonContainerName = fcBulkExecuteFormBean.getCommonContainerName();
        templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
        parentActionId = fcBulkExecuteFormBean.getActionId();
        dpValues = fcBulkExecuteFormBean.getDPValues();
        this.layoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
        checkAuthorization = !fcBulkExecuteFormBean.getIsWorkFlowMode();
        Action action = new Action(this);
        // Captures the session's auth object while the request is at hand. The worker later passes
        // it to getObjectDetails and fillAuthorizedFields.
        action.setAuthObject(request);
        // Both flags are reset before start, so a stop or completion left over from an earlier run
        // does not end the new run at once.
        stop = false;
        isCompleted = false;
        action.start();
        clearIdentifiedOUs();
    }

    @Override
    public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId) {
        this.rb = rb;
        isBulkMgmt = true;
        this.creationId = creationId;
        this.domainName = domainName;
        this.loginId = loginId;
        if (!commonContainerName.equals("")) {
            this.commonContainerName = commonContainerName;
        }
        this.templateCategoryId = templateCategoryId;
        Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
        // The bulk action id is looked up from the template's action details under
        // BULK_MGMT_ACTION_ID rather than passed in.
        this.parentActionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
        this.dpValues = FcLayoutUtil.getDPValues(this.loginId, this.domainName, this.rb);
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
     * Worker thread for one run. Both entry points construct it with this, so
     * fcBulkUserCreationListener and FcBulkContactCreationListener.this refer to the same object.
     */
    private class Action extends Thread {
        private FcBulkContactCreationListener fcBulkUserCreationListener;
        private ADMPAuthObject authObject = null;

        public Action(FcBulkContactCreationListener fcBulkUserCreationListener) {
            this.fcBulkUserCreationListener = fcBulkUserCreationListener;
        }

        /**
         * Reads the auth object stored in the session under ADMP_AUTH_OBJECT. getSession creates a
         * session when none exists, and then the attribute is null.
         */
        public void setAuthObject(HttpServletRequest request) {
            HttpSession session = request.getSession();
            this.authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            hostId = request.getRemoteHost();
        }

        @Override
        public void run() {
            try {
                boolean shouldUpdate = false;
                // Pages start at index 1 and advance by range, so they begin at 1, 101, 201 and so
                // on until an empty page comes back.
                int startIndex = 1;
                int range = 100;
                // Set true by any row created without SEVERE status. It goes back to false when a
                // NO_AD row fails in another app, and it is not reset between pages.
                boolean noError = false;

                JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues);
                ArrayList<Long> auditIdList = new ArrayList<Long>();
                ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
                // Maps each created contact's userName to a table holding its manager DN. It goes
                // to notifications and custom actions, and a repeated name overwrites the earlier
                // entry.
                Hashtable nameVsDetails = new Hashtable();
                // Distinct OUs touched by the run, in first-seen order, handed to notifications
                // and custom actions.
                ArrayList<String> objectOUList = new ArrayList<String>();
                String validationStatusMsg = "";
                // A set, so the same validation message from many rows is reported only once in
                // the workflow error summary.
                HashSet<String> validationStatusMsgs=new HashSet<String>();
                // Caches layout names by layout id, so getLayoutName runs once per distinct layout
                // rather than once per row.
                HashMap<Long,String> layoutIdVsName=new HashMap<Long, String>();
                ArrayList columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BCC_LAYOUT_VIEW_ID, 2);
                // Ensures updateAuditEntriesForAutoNotification runs only for the first row in the
                // whole run that fails validation.
                boolean auditDataEmpty=true;
                do {
                    for (int index = 0; index < objectDetailsArray.length(); index++) {
                        // After a stop, the remaining rows of this page are skipped without
                        // creation, audit or reInit.
                        if (stop) {
                            continue;
                        }
                        try {
                            JSONObject jsonObj;

                            jsonObj = objectDetailsArray.getJSONObject(index);
                            Long objectIndexId = jsonObj.getLong("objectIndexId");
                            validationStatusMsg = jsonObj.getString("validationStatusMsg");
                            // A row that failed validation is marked SEVERE with its message and
                            // never reaches createContact. The continue also skips reInit, which
                            // is harmless because no per-object state has been set yet.
                            if(validationStatusMsg!=null && !validationStatusMsg.equals("")){
                                validationStatusMsgs.add(validationStatusMsg);                                
                                if(auditDataEmpty){
                                fcBulkUserCreationListener.updateAuditEntriesForAutoNotification();
                                auditDataEmpty=false;
                                }
                                FcLayoutUpdateHandler.updateBulkMgmtStatus(objectIndexId, "SEVERE", validationStatusMsg, new JSONArray());                                
                                continue;
                            }
                            FcFormDataContainer fcFormDataContainer = (FcFormDataContainer) jsonObj.get("objectDetails");
                            // Loads this row into the shared listener state used by the creation
                            // code and by the app listeners below. reInit clears it after the row.
                            fcBulkUserCreationListener.fromClientData = fcFormDataContainer;
                            fcBulkUserCreationListener.objectIndexId = objectIndexId;
                            // The AD and Office 365 flags follow whether those app ids are among
                            // the apps selected for this row.
                            ArrayList<Integer> selectedIamAppidList = FcLayoutBulkViewHandler.getSelectedIamAppIdForObjectIndexId(objectIndexId);
                            if (!selectedIamAppidList.contains(FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue())) {
                                fcBulkUserCreationListener.setisADSelected(false);
                            } else {
                                fcBulkUserCreationListener.setisADSelected(true);
                            }
                            if (selectedIamAppidList.contains(FcLayoutConstants.OFFICE_365_APPID.intValue())) {
                                fcBulkUserCreationListener.setIsO365(true);
                            } else {
                                fcBulkUserCreationListener.setIsO365(false);
                            }
                            // A non-empty common container replaces the OU taken from the row's
                            // own data.
                            String ouName = FcLayoutUtil.getOUNameFromContainer(fcBulkUserCreationListener.fromClientData);
                            if ((fcBulkUserCreationListener.commonContainerName != null) && (!fcBulkUserCreationListener.commonContainerName.equals(""))) {
                                ouName = fcBulkUserCreationListener.commonContainerName;
                            }
                            if (!objectOUList.contains(ouName)) {
                                objectOUList.add(ouName);
                            }
                            // With OU-based delegation switched on and outside workflow runs, the
                            // result of fillAuthorizedFields for this OU is stored as the
                            // unauthorized fields before the contact is created.
                            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && !isWorkflowExcution()) {
                                fcBulkUserCreationListener.setUnAuthorizedFields(FcExecuteFormFlow.fillAuthorizedFields(this.authObject, fcBulkUserCreationListener.fromClientData, templateCategoryId, domainName, parentActionId, null, ouName, false, false));
                            }
                            FcBulkContactCreationListener.this.createContact();
                            // createContact reports its outcome through nativeStatusProps. A
                            // SEVERE status marks the row as failed, and any other status counts
                            // as success for both flags.
                            String CREATION_STATUS = FcBulkContactCreationListener.this.nativeStatusProps.getProperty("CREATION_STATUS");
                            if (!(CREATION_STATUS.equalsIgnoreCase("SEVERE"))) {
                                shouldUpdate = true;
                                noError = true;
                            }
                            // Other apps run only when the contact step did not end SEVERE, which
                            // includes the NO_AD status.
                            if (!(CREATION_STATUS.equalsIgnoreCase("SEVERE")) || CREATION_STATUS.equalsIgnoreCase("NO_AD")) {
                                for (int k = 0; k < selectedIamAppidList.size(); k++) {
                                    FcIamApp fcIamApp = FcBulkContactCreationListener.this.fcIamApps.getIamApp(selectedIamAppidList.get(k));
                                    // The AD app is excluded from this loop, and apps that expose
                                    // no listener are skipped.
                                    if (fcIamApp.getIamAppId().intValue() != FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue()) {
                                        IMgmtListener iamAppListener = fcIamApp.getIMgmtListener();
                                        if (iamAppListener == null) {
                                            continue;
                                        }
                                        // Each app listener is configured from this listener's
                                        // login, bundle, AD flag, common container and source
                                        // action before doAction. Its outcome is then read from
                                        // getNativeStatusProps.
                                        iamAppListener.setLoginId(loginId);
                                        iamAppListener.setRb(rb);
                                        iamAppListener.setisADSelected(fcBulkUserCreationListener.getisADSelected());
                                        iamAppListener.setCommonContainerName(fcBulkUserCreationListener.getCommonContainerName());
                                        iamAppListener.setSourceAction(fcBulkUserCreationListener.getSourceAction());
                                        iamAppListener.doAction(FcBulkContactCreationListener.this.creationId, domainName, null, fcBulkUserCreationListener.fromClientData, null, null, fcIamApps, loginId);
                                        Properties resultProps = iamAppListener.getNativeStatusProps();
                                        if (resultProps != null) {
                                            String appsResult = (String) resultProps.get("message");
                                            // Only a non-blank message is acted on. isSuccess is
                                            // then unboxed, so the result must contain it whenever
                                            // a message is present.
                                            if (appsResult != null && appsResult.trim().length() > 0) {
                                                boolean isAppsCreationSuccess = (Boolean) resultProps.get("isSuccess");
                                                if (isAppsCreationSuccess) {
                                                    // Success texts are collected into the summary
                                                    // message, joined with a comma once that message
                                                    // already has text.
                                                    if ((fcBulkUserCreationListener.getRusMessage() != null) && (!"".equals(fcBulkUserCreationListener.getRusMessage()))) {
                                                        fcBulkUserCreationListener.setRusMessage(fcBulkUserCreationListener.getRusMessage() + ", " + rb.getString(appsResult));
                                                    } else {
                                                        fcBulkUserCreationListener.setRusMessage(fcBulkUserCreationListener.getRusMessage() + "" + rb.getString(appsResult));
                                                    }
                                                } else {
                                                    // Outside bulk mode, failure text becomes the
                                                    // single-user error. In bulk mode it is appended to
                                                    // this row's CREATION_MESSAGE after a space.
                                                    if (!fcBulkUserCreationListener.getIsBulkMgmt()) {
                                                        fcBulkUserCreationListener.setSingleUserErrorMessage(rb.getString(appsResult));
                                                    } else {
                                                        fcBulkUserCreationListener.getNativeStatusProps().setProperty("CREATION_MESSAGE", fcBulkUserCreationListener.getNativeStatusProps().getProperty("CREATION_MESSAGE") + " " + rb.getString(appsResult));
                                                    }
                                                    // When the row had no AD part, a failing app turns
                                                    // the whole row SEVERE, clears noError and stops the
                                                    // remaining apps for this row.
                                                    if (CREATION_STATUS.equalsIgnoreCase("NO_AD")) {
                                                        fcBulkUserCreationListener.getNativeStatusProps().setProperty("CREATION_STATUS", "SEVERE");
                                                        noError = false;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Save Audit Data
                            Long layoutid = (Long) jsonObj.getLong("layoutId");
                            // The row's layout name is stored as TEMPLATE_NAME, and the audit id
                            // returned is kept for the notifications sent after all pages.
                            // auditObjectIdList is passed along with it.
                            Properties toAudit = new Properties();
                            
                            if(!layoutIdVsName.containsKey(layoutid))
                            {
                               String layoutName = FcLayoutViewHandler.getLayoutName(layoutid, rb);
                               layoutIdVsName.put(layoutid, layoutName);
                            }
                            toAudit.setProperty("TEMPLATE_NAME", layoutIdVsName.get(layoutid));                            
                            auditIdList.add(fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList, toAudit));
                            
                            // OU_NAME gets the common container when one is set and AD is
                            // selected, "-" when one is set but AD is not, and the row's own OU
                            // when none is set.
                            if ((fcBulkUserCreationListener.commonContainerName != null) && (!fcBulkUserCreationListener.commonContainerName.equals(""))) {
                                if(fcBulkUserCreationListener.getisADSelected()){
                                FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.contactCreationTemplateCategoryId, "OU_NAME", fcBulkUserCreationListener.commonContainerName);        
                                }else{
                                    FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.contactCreationTemplateCategoryId, "OU_NAME", "-");        
                                }
                            } else {
                                FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.contactCreationTemplateCategoryId, "OU_NAME", ouName);
                            }
                            // prop is keyed by column id and feeds both the status row and the
                            // live status updater.
                            Properties prop = new Properties();
                            if (userName != null) {
                                prop.put(FcExecuteActionConstants.FULL_NAME_COLUMN_ID, userName);
                                prop.put(FcExecuteActionConstants.NAME_COLUMN_ID, userName);
                            }
                            prop.put(FcExecuteActionConstants.CREATION_MESSAGE_COLUMN_ID, nativeStatusProps.getProperty("CREATION_MESSAGE"));
                            prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID, objectIndexId);
                            JSONArray jsonArr = new JSONArray();
                            // i counts only columns from the four bulk tables, so the n-th such
                            // column reads entry n of list. For example, if the first two columns
                            // come from another table and the third from FcBulkUserSingleVals,
                            // that third column reads entry 0.
                            int i = 0;
                            HashMap list = ldapToDisplayMapping(columnList);
                            Iterator it = columnList.iterator();
                            while (it.hasNext()) {
                                HashMap propList = (HashMap) it.next();
                                if (((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSingleVals") || ((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkObjectIndexDetails") || ((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSelectContainerVals") || ((String) propList.get("TABLE_NAME")).equalsIgnoreCase("FcBulkExchOnlineSingleVals")) {
                                    // Each entry maps a display name to a value, and the value
                                    // under the first key its key set yields is stored for the
                                    // column. A missing entry leaves the column out of prop while
                                    // i still advances.
                                    Properties VALUE = (Properties) list.get(i);
                                    Integer colId = (Integer) propList.get("COLUMN_ID");
                                    if (VALUE != null) {
                                        // Column 614 holds the container; the common container overrides it
                                        if ((colId.intValue() == 614) && (fcBulkUserCreationListener.commonContainerName != null) && (!fcBulkUserCreationListener.commonContainerName.equals(""))) {
                                            prop.put(colId, fcBulkUserCreationListener.commonContainerName);
                                        } else {
                                            Set str = VALUE.keySet();
                                            String displayName = (String) str.iterator().next();
                                            prop.put(colId, VALUE.getProperty(displayName));
                                        }
                                    }
                                    i++;
                                }
                            }
                            // Only the full name goes into the JSON array that accompanies the
                            // status row.
                            JSONObject userNameJsonObject = new JSONObject();
                            userNameJsonObject.put("columnId",FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
                            userNameJsonObject.put("value", userName);
                            jsonArr.put(userNameJsonObject);
                            addRow(prop, fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_STATUS"), fcBulkUserCreationListener.nativeStatusProps.getProperty("CREATION_MESSAGE"), jsonArr);
                            Hashtable<String, String> managerAndPwd = new Hashtable<String, String>();
                            String manager = "";
                            // The manager DN is recorded only when the manager component has a
                            // user name and a non-empty DN; otherwise an empty string is stored.
                            FcLayoutField field = fcFormDataContainer.get(FcExecuteActionConstants.CONTACT_CREATION_MANAGER_FIELD_ID);
                            if (field != null) {
                                FcManager fcManager = (FcManager) field.getIComponent();
                                manager = (fcManager.getUserName() != null && fcManager.getDn()!=null && !fcManager.getDn().equals("")) ? fcManager.getDn() : "";
                            }
                             managerAndPwd.put("manager", manager);
                             // Hashtable rejects null keys, so a null userName throws here and the
                             // catch below only logs it.
                             nameVsDetails.put(userName, managerAndPwd);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        // reInit runs after every row that reached processing, including one that
                        // threw, so one contact's state does not carry into the next.
                        fcBulkUserCreationListener.reInit();
                    }
                    
                    // setMgmtResult(false) is called after each page once noError is true.
                    if (noError) {
                        FcBulkContactCreationListener.this.setMgmtResult(false);
                    }
                    
                    startIndex += range;
                    // The next page is fetched before the stop flag is checked, so one more
                    // getObjectDetails call happens after a stop.
                    objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues);
                } while ((objectDetailsArray.length() != 0) && (!stop));
                // Post-run work happens only if at least one row was created without SEVERE
                // status.
                if (shouldUpdate) {
                    boolean isSingleNotifyEnabled=false;
                    // In workflow runs, single notify is enabled when the macro registered for
                    // this request carries an automation id whose automation uses single
                    // notification.
                    if (isWorkflowExcution()) {
                        NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
                        if (macro != null) {
                            Hashtable ids = macro.getIds();
                            if (ids.containsKey("automationId")) {
                                isSingleNotifyEnabled = AutomationSingleNotify.isAutomationWithSingleNotify((Long) macro.getIds().get("automationId"));
                            }
                        }
                    }
                    // Refreshes the domain's contact data and passes the single-notify flag along.
                    DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"CONTACT"},isSingleNotifyEnabled);
                    if (!(isWorkflowExcution())) {
                        // Interactive runs notify at once with object type 4 and start custom
                        // actions on their own thread. When a common container is set, the OU list
                        // is narrowed to that container alone.
                        MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                        Integer userObjectId = 4;
                        ArrayList viewColumnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BCC_LAYOUT_VIEW_ID, 2);
                        if ((fcBulkUserCreationListener.commonContainerName != null) && (!fcBulkUserCreationListener.commonContainerName.equals(""))) {
                            objectOUList = new ArrayList<String>();
                            objectOUList.add(fcBulkUserCreationListener.commonContainerName);
                        }
                        notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_CONTACT_CREATION_REPORT_ID, domainName, rb, viewColumnList, objectOUList);
                        CustomActionTrigger actionTrigger = new CustomActionTrigger(auditObjectIdList, userObjectId, nameVsDetails, loginId, ReportsUtil.BULK_CONTACT_CREATION_REPORT_ID, domainName, rb, objectOUList);
                        actionTrigger.start();
                    }
                }
                // For a workflow run whose automation has notification enabled, an automation
                // macro is built from this run's audit data. It is then sent through the
                // automation's selected templates on a separate trigger thread.
                if (isWorkflowExcution()) {
                    NotificationMacro macro
                            = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
                    if (macro != null && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))) {
                        // The notification folder sits under the server home. The first
                        // backslash-bin-backslash segment and the two characters after it are
                        // replaced by audit-data, so C:\srv\bin\.. becomes C:\srv\audit-data.
                        // Notification and a per-technician folder are then added.
                        String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
                        filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
                        filePath = filePath + File.separator + "Notification";
                        String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
                        NotificationMacro notificationMacro = new AutomationNotificationMacro();
                        Hashtable auditDO = new Hashtable();
                        auditDO.put("auditDO", auditDataObject);
                        auditDO.put("objectId", 4);
                        auditDO.put("auditObjectIdList", auditObjectIdList);
                        auditDO.put("list", nameVsDetails);
                        auditDO.put("storageDir", storageDir);
                        auditDO.put("reportId", ReportsUtil.BULK_CONTACT_CREATION_REPORT_ID);
                        auditDO.put("automationId", macro.getIds().get("automationId"));
                        auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
                        auditDO.put("requestId", macro.getIds().get("requestId"));
                        auditDO.put("reqTaskId", FcBulkContactCreationListener.this.reqTaskId);
                        // HashSet.toString gives a bracketed list, so messages a and b become "[a,
                        // b]", trimmed to "a, b" and appended to the partial-success text. With no
                        // validation failures, the macro's own errorMessage is used instead.
                        String errorString=validationStatusMsgs.toString();
                        if(errorString!=null && !validationStatusMsgs.isEmpty()){
                            errorString=FcBulkContactCreationListener.this.rb.getString("admp.workflow.viewrequest.statmsg.execute_success_but_some_object_error")+errorString.substring(1, errorString.length()-1);
                        }else{
                            errorString = (String) macro.getIds().get("errorMessage");   
                        }
                        auditDO.put("errorMessage", errorString);
                        notificationMacro.init(auditDO);
                        // Each notification template selected for the automation is loaded and
                        // wrapped before the trigger starts.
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
                        trigger.start();
                    }
                }
                // Marked complete before the completion update so stop() can return. The finally
                // block repeats this for runs that throw.
                fcBulkUserCreationListener.isCompleted = true;
                if (!fcBulkUserCreationListener.isWorkflowExcution) {
                    // The status updater is told that the run finished only outside workflow runs.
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
     * Writes the row's status to the bulk table by its object index id. Outside workflow runs it
     * also pushes prop to the live status updater. prop must hold that id as a Long, or the cast
     * throws.
     */
    public void addRow(Properties prop, String creationStatus, String creationMessage, JSONArray jsonArr) {
        FcLayoutUpdateHandler.updateBulkMgmtStatus((Long) prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID),creationStatus, creationMessage, jsonArr);
        if (!isWorkflowExcution) {
            updateStatusUpdator(prop);
        }
    }

    /**
     * Looks up the status updater registered for this run's creationId and marks it finished.
     */
    public void updatCompletionInStatusUpdator() {
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.setIsCompleted(true);
    }

    /**
     * Pushes one row's column values to the status updater registered for this creationId.
     */
    public void updateStatusUpdator(Properties prop) {
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.updateStatus(prop, null, null);
    }
    @Override
    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    @Override
    public boolean getIsCompleted() {
        return this.isCompleted;
    }

    @Override
    public boolean getIsBulkMgmt() {
        return isBulkMgmt;
    }
}
