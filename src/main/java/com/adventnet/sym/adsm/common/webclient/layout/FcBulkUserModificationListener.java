/*
 * Runs a bulk modification of existing directory user objects on a background thread. One of three
 * entry methods (form request, workflow, workflow with CSV inputs) copies its settings into
 * fields, builds configProps describing which attributes to apply and how, and starts the inner
 * Action thread. Action pages through staged object rows 100 at a time, merges each row with its
 * layout and the object's current values in updateObjectData, calls the inherited modifyUser for
 * rows that validate, and records per-row status through addRow. Afterwards it may run a Google
 * Apps sync, start TriggerPostOperation, and send automation notifications; stop and isCompleted
 * are shared between caller threads and Action.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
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
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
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
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.layout.gapps.ADGAppsSyncThread;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcBulkUserModificationListener extends FcUserModificationListener {

    /**
     * Action.run declares a local of the same name for each page it reads, so the loop never walks
     * this field.
     */
    JSONArray objectDetailsArray = new JSONArray();
    /**
     * Set true by Action at the end of run, on both the normal and the exception path; stop()
     * polls it until then.
     */
    boolean isCompleted = false;
    /**
     * Read before each row and after each page; once true, remaining rows are skipped and the
     * paging loop ends after the current page.
     */
    boolean stop = false;
    /**
     * Filled only by Action.setAuthObject(HttpServletRequest) with the remote host of the request
     * that started the run.
     */
    String hostId = "";
    /**
     * When true, run skips the GUID update for imported objects, and updateObjectData reads base
     * values from stored rows through fillADPropsFromDB instead of querying the directory.
     */
    private boolean csvImportAndValidate = false;
    /**
     * Passed with searchCritLdapNames and importedObjectsPropsList to
     * updateGUIDForImportedObjects, which resolves GUIDs for imported rows before the first page
     * is read.
     */
    private ArrayList searchStringList = null;
    /**
     * In the CSV workflow path each entry is a Properties with a String searchKey and a Long
     * objectIndexId.
     */
    private ArrayList importedObjectsPropsList = null;
    private ArrayList searchCritLdapNames = null;
    /**
     * Set only by doBulkActionForWorkFlowWithCSV and handed to updateAuditEntries for every row.
     */
    private boolean isCSV = false;

    /**
     * Empty unless reassigned, in which case hideFieldsFromEditing hides nothing.
     */
    String[] hiddenFields = new String[]{};
    String actionId = null;
    /**
     * Case-insensitive matches, so a field whose first attribute is named "ouname" is also hidden
     * from the workflow page.
     */
    static String[] wfHiddenFields = new String[]{"OUName"};

    //Marks the fields listed in hiddenFields as hidden on the modify user page
    @Override
    public void hideFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
        // Each field is expected to carry at least one attribute; only the first attribute's LDAP
        // name is compared, and every listed name is checked against it.
        Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
        while (e.hasMoreElements()) {
            FcLayoutField fcLayoutField = e.nextElement();
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            String ldapName =  fcAttributesList.get(0).getAttribLdapName();
            for (int i = 0; i < hiddenFields.length; i++) {
                if(hiddenFields[i].equalsIgnoreCase(ldapName)){
                    fcLayoutField.setIsHidden(true);
                }
            }
        }
    }

    //Tells whether the field is one of the fields hidden from the workflow page
    public static boolean hideFieldFromWFPage(FcLayoutField fcLayoutField) {
        // A null or empty attribute list returns false; otherwise only the first attribute's LDAP
        // name decides the result.
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        if (fcAttributesList != null && fcAttributesList.size() > 0) {
            String ldapName = fcAttributesList.get(0).getAttribLdapName();
            for (int i = 0; i < wfHiddenFields.length; i++) {
                if (wfHiddenFields[i].equalsIgnoreCase(ldapName)) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Requests a stop and blocks the caller, sleeping 100 ms between checks, until Action sets
     * isCompleted; if no Action is running to set it, this does not return.
     */
    @Override
    public void stop() {
        stop = true;
        while (!isCompleted) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Used with parentActionId and checkAuthorization by getObjectDetails to load and authorize
     * each page of staged rows.
     */
    private Long templateCategoryId = null;
    private Long parentActionId = null;
    private boolean checkAuthorization = true;
    /**
     * Domain-specific default values; applied to the result and default-template containers in
     * updateObjectData.
     */
    private Hashtable dpValues = null;
    /**
     * Starts as the default layout ID, but run overwrites it with each row's layoutId, so later
     * pages and updateObjectData use the last row's layout.
     */
    private Long layoutId = null;
    /**
     * Shared across rows; run sets TEMPLATE_NAME on it for every row before passing it to
     * updateAuditEntries.
     */
    public Properties toAudit = new Properties();

    public void setToAudit(Properties toAudit) {
        this.toAudit = toAudit;
    }

    /**
     * Form-request entry point: super.init(request) runs first, then the two objects are cast to
     * FcBulkExecuteFormBean and FcIamApps, so other types throw ClassCastException before any
     * thread starts. Authorization is checked unless the bean is in workflow mode.
     */
    @Override
    public void doBulkAction(HttpServletRequest request, Object object, Object object2, Long loginId) {
        super.init(request);
        isBulkMgmt = true;
        FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) object;
        fcIamApps = (FcIamApps) object2;
        creationId = fcBulkExecuteFormBean.getObjectCreationId();
        domainName = fcBulkExecuteFormBean.getDomainName();
        this.loginId = loginId;
        commonContainerName = fcBulkExecuteFormBean.getCommonContainerName();
        templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
        parentActionId = fcBulkExecuteFormBean.getActionId();
        dpValues = fcBulkExecuteFormBean.getDPValues();
        layoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
        checkAuthorization = !(fcBulkExecuteFormBean.getIsWorkFlowMode());
        actionId = (String)request.getAttribute("actionId");
        try {
            // Only a management modification builds configProps here; otherwise configProps keeps
            // whatever value it already had.
            if(fcBulkExecuteFormBean.getIsMgmtModification()) {
                this.isMgmtBulkModification = true;
                this.csvImportAndValidate =  fcBulkExecuteFormBean.IsImportAndValidate();
                this.searchStringList = fcBulkExecuteFormBean.getSearchStringList();
                this.importedObjectsPropsList = fcBulkExecuteFormBean.getImportedObjectsPropsList();
                this.searchCritLdapNames = fcBulkExecuteFormBean.getSearchCritLdapNames();
                // Defaults are no override, append and clear-if-empty; the request values for
                // appendValues and clearIfEmpty are read only when override is true, and a missing
                // parameter parses as false. Example: overrideTemplateConfig=true with no
                // appendValues gives appendValues false and clearIfEmpty false.
                boolean overrideTemplateConfig = false, appendValues = true, clearIfEmpty = true;
                ArrayList selectedLdapNames = new ArrayList();
                ArrayList csvLdapNames = fcBulkExecuteFormBean.getCsvLdapNames();
                FcBulkExecuteFormFlow.deleteObjectFromRequest(request, fcBulkExecuteFormBean.getObjectCreationId(),
                    fcBulkExecuteFormBean.getTemplateCategoryId());
                if (request.getParameter("overrideTemplateConfig") != null) {
                    overrideTemplateConfig = Boolean.valueOf(request.getParameter("overrideTemplateConfig"));
                   if(overrideTemplateConfig) {
                      appendValues = Boolean.valueOf(request.getParameter("appendValues"));
                      clearIfEmpty = Boolean.valueOf(request.getParameter("clearIfEmpty"));
                   }
                }
                // Names in the bean's key LDAP name list are moved to unAuthLdapNameList. Example:
                // ["mail","sAMAccountName"] with sAMAccountName in the key list gives selected
                // [mail] and unAuthLdapNames "sAMAccountName", which makes Action.run abort before
                // any row.
                List<String> unAuthLdapNameList = new ArrayList<>();
                if(request.getParameter("selectedLdapNames") != null) {
                   String ldapNamesString = request.getParameter("selectedLdapNames");
                   JSONArray jsonArray = new JSONArray(ldapNamesString);
                   for(int i = 0; i < jsonArray.length(); i++) {
                     if(fcBulkExecuteFormBean.getKeyLdapNameList().contains(jsonArray.getString(i))) {
                        unAuthLdapNameList.add(jsonArray.getString(i));
                     }
                     else {
                        selectedLdapNames.add(jsonArray.getString(i));
                     }
                   }
                }
                // appendValues and clearIfEmpty are added only when override is true, so readers
                // must treat their absence as "use the template configuration".
                configProps = new Properties();
                configProps.put("csvLdapNames",csvLdapNames);
                configProps.put("selectedLdapNames",selectedLdapNames);
                configProps.put("overrideTemplateConfig", overrideTemplateConfig);
                configProps.put("unAuthLdapNames", String.join(", ", unAuthLdapNameList));
                if(overrideTemplateConfig) {
                    configProps.put("appendValues",appendValues);
                    configProps.put("clearIfEmpty",clearIfEmpty);
                }
            }
        } catch (Exception e) {
            // Malformed selectedLdapNames JSON lands here; the error is only printed and the
            // thread still starts with whatever configProps was built so far.
            e.printStackTrace();
        }
        // The auth object is taken from the request before the thread starts; stop and isCompleted
        // are reset so a flag left from an earlier run does not end this one at once.
        Action action = new Action(this);
        action.setAuthObject(request);
        stop = false;
        isCompleted = false;
        action.start();
    }

    /**
     * Workflow entry point: no request is available, so the parent action ID and domain-specific
     * values are looked up from the template category and login. Action gets no auth object here,
     * so its authObject stays null for getObjectDetails and fillAuthorizedFields.
     */
    @Override
    public void doBulkActionForWorkFlow(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId, Long layoutId) {
        this.rb = rb;
        this.isBulkMgmt = true;
        this.isWFBulkAction = true;
        this.reportId = ReportsUtil.MODIFY_BULK_USERS_TEMPLATE_REPORT_ID;
        this.creationId = creationId;
        this.domainName = domainName;
        this.loginId = loginId;
        this.layoutId = layoutId;
        // A null or blank container name keeps the value already held by the listener.
        if (commonContainerName != null && !commonContainerName.equals("")) {
            this.commonContainerName = commonContainerName;
        }
        this.templateCategoryId = templateCategoryId;
        Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
        // Cast directly; if the template details lack BULK_MGMT_ACTION_ID, parentActionId becomes
        // null.
        parentActionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
        dpValues = FcLayoutUtil.getDPValues(this.loginId, this.domainName, this.rb);
        checkAuthorization = false; /* Need Not Check Auth for WF Bulk Operations */
        this.isWorkFlowMode = true;
        this.fcIamApps = fcIamApps;
        Action action = new Action(this);
        stop = false;
        isCompleted = false;
        action.start();
    }

    /**
     * CSV workflow entry point: settings arrive as AdmpInput name/value pairs instead of request
     * parameters. Unlike the plain workflow entry it sets neither isWFBulkAction, isWorkFlowMode
     * nor reportId, and it always treats the run as a management modification.
     */
    @Override
    public void doBulkActionForWorkFlowWithCSV(AdventNetResourceBundle rb, String commonContainerName, Long templateCategoryId, Long creationId, String domainName, FcIamApps fcIamApps, Long loginId, Long layoutId,ArrayList<AdmpInput> inputList) {
        this.rb = rb;
        this.isBulkMgmt = true;
        this.isCSV = true;
        this.creationId = creationId;
        this.domainName = domainName;
        this.loginId = loginId;
        this.layoutId = layoutId;
        if (commonContainerName != null && !commonContainerName.equals("")) {
            this.commonContainerName = commonContainerName;
        }
        this.templateCategoryId = templateCategoryId;
        Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
        parentActionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
        dpValues = FcLayoutUtil.getDPValues(this.loginId, this.domainName, this.rb);
        checkAuthorization = false; /* Need Not Check Auth for WF Bulk Operations */
        this.fcIamApps = fcIamApps;
        try {
            this.isMgmtBulkModification = true;
            boolean overrideTemplateConfig = false, appendValues = true, clearIfEmpty = true;
            ArrayList csvLdapNames = new ArrayList();
            ArrayList selectedLdapNames = new ArrayList();
            // Only single-valued inputs are read, names match case-insensitively, and unknown
            // names are ignored; a later input with the same name overwrites an earlier one.
            for(AdmpInput admpInput : inputList) {
                if (!admpInput.getIsMultiple()) {
                    if(admpInput.getName().equalsIgnoreCase("csvImportAndValidate")) {
                        this.csvImportAndValidate = Boolean.valueOf(admpInput.getValue());
                    } else if(admpInput.getName().equalsIgnoreCase("overrideTemplateConfig")) {
                        overrideTemplateConfig = Boolean.valueOf(admpInput.getValue());
                    } else if(admpInput.getName().equalsIgnoreCase("appendValues")) {
                        appendValues = Boolean.valueOf(admpInput.getValue());
                    } else if(admpInput.getName().equalsIgnoreCase("clearIfEmpty")) {
                        clearIfEmpty = Boolean.valueOf(admpInput.getValue());
                    } else if(admpInput.getName().equalsIgnoreCase("selectedLdapNames")) {
                        JSONArray jsonArray = new JSONArray(admpInput.getValue());
                        for(int i = 0; i < jsonArray.length(); i++) {
                            selectedLdapNames.add(jsonArray.getString(i));
                        }
                    } else if(admpInput.getName().equalsIgnoreCase("csvLdapNames")) {
                        JSONArray jsonArray = new JSONArray(admpInput.getValue());
                        for(int i = 0; i < jsonArray.length(); i++) {
                            csvLdapNames.add(jsonArray.getString(i));
                        }
                    } else if(admpInput.getName().equalsIgnoreCase("searchCritLdapNames")) {
                        JSONArray jsonArray = new JSONArray(admpInput.getValue());
                        searchCritLdapNames = new ArrayList<>();
                        for(int i = 0; i < jsonArray.length(); i++) {
                            searchCritLdapNames.add(jsonArray.getString(i));
                        }
                    } else if(admpInput.getName().equalsIgnoreCase("searchStringList")) {
                        JSONArray jsonArray = new JSONArray(admpInput.getValue());
                        searchStringList = new ArrayList<>();
                        for(int i = 0; i < jsonArray.length(); i++) {
                            searchStringList.add(jsonArray.getString(i));
                        }
                    } else if(admpInput.getName().equalsIgnoreCase("importedObjectsPropsList")) {
                        // Example: [{"searchKey":"jdoe","objectIndexId":"42"}] yields one
                        // Properties with searchKey "jdoe" and objectIndexId 42L; the value goes
                        // through toString, so a JSON number or string both parse.
                        JSONArray jsonArray = new JSONArray(admpInput.getValue());
                        importedObjectsPropsList = new ArrayList<>();
                        for(int i = 0; i < jsonArray.length(); i++) {
                            Properties props = new Properties();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            props.put("searchKey", jsonObject.getString("searchKey"));
                            props.put("objectIndexId", Long.valueOf(jsonObject.get("objectIndexId").toString()));
                            importedObjectsPropsList.add(props);
                        }
                    }
                }
            }
            // No unAuthLdapNames key is set on this path, so Action.run's authorization check
            // always passes.
            configProps = new Properties();
            configProps.put("csvLdapNames",csvLdapNames);
            configProps.put("selectedLdapNames",selectedLdapNames);
            configProps.put("overrideTemplateConfig", overrideTemplateConfig); 
            if(overrideTemplateConfig) {
                configProps.put("appendValues",appendValues);
                configProps.put("clearIfEmpty",clearIfEmpty);
            }
        } catch (Exception e) {
            // A bad JSON value stops reading of the remaining inputs and leaves configProps
            // unassigned by this call; the thread still starts.
            e.printStackTrace();
        }
        Action action = new Action(this);
        // Uses the listener's inherited auth object; Action's overload accepts it because Action's
        // own authObject is still null.
        action.setAuthObject(getAuthObject());
        stop = false;
        isCompleted = false;
        action.start();
    }

    /**
     * Worker thread for one bulk run. fcBulkUserCreationListener is the same enclosing instance
     * passed to the constructor, so fields read directly and through that reference are one shared
     * state.
     */
    private class Action extends Thread {

        private FcBulkUserModificationListener fcBulkUserCreationListener;
        private ADMPAuthObject authObject = null;

        public Action(FcBulkUserModificationListener fcBulkUserCreationListener) {
            this.fcBulkUserCreationListener = fcBulkUserCreationListener;
        }

        /**
         * Prefers the auth object stored in the session, falling back to a request attribute of
         * the same name.
         */
        public void setAuthObject(HttpServletRequest request) {
            hostId = request.getRemoteHost();
            HttpSession session = request.getSession();
            authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            if (authObject == null) {
                authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
            }
        }

        /**
         * Only fills an empty slot, so an auth object set from the request is never replaced.
         */
        public void setAuthObject(ADMPAuthObject authObject) {
            if (this.authObject == null) {
                this.authObject = authObject;
            }
        }

        /**
         * Pages through staged rows, processes each one, then runs post operations and marks
         * completion. The catch at the end also marks completion, so stop() can return after a
         * failure.
         */
        @Override
        public void run() {
            try {
            // Any key attribute selected by the form aborts the whole run here with a localized
            // message listing the names; no row is processed.
            if(configProps != null && configProps.get("unAuthLdapNames") != null && !((String)configProps.get("unAuthLdapNames")).isEmpty()) {
                throw new IllegalArgumentException(MessageFormat.format(rb.getString("admp.admin.tp_integ.createsingleuser.statmsg.follng_attributes_not_authorized"), (String)configProps.get("unAuthLdapNames")));
            }
                StringBuffer searchStringBuffer = null;
                boolean shouldUpdate = false;
                // Pages start at index 1 and hold 100 rows: 1, 101, 201 and so on.
                int startIndex = 1, range = 100;
                boolean noError = false;
                ArrayList csvLdapNames = null;
                if(configProps != null){
                csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
                }
                boolean flag = false;
                // flag is true for a management modification without validation, after GUIDs are
                // resolved for imported objects, and for a workflow bulk action without
                // validation; only the first getObjectDetails call receives it.
                if(isMgmtBulkModification && !csvImportAndValidate){
                   flag = true;  
                   FcBulkExecuteFormFlow.updateGUIDForImportedObjects(creationId, domainName, loginId, authObject,searchCritLdapNames,searchStringList,importedObjectsPropsList,rb,isWorkflowExcution());
                }
                
                if(!flag && isWFBulkAction && !csvImportAndValidate){
                    flag = true;
                }
                JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, null, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues,csvLdapNames,flag);
                ArrayList<Long> auditIdList = new ArrayList<Long>();
                ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
                ArrayList<String> objectOUList = new ArrayList<String>();
                ArrayList<String> managerDNList = new ArrayList<String>();
                // One handler for the template category serves every row and page.
                IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
                Hashtable nameVsDetails = new Hashtable();
                List<String> sAMAccountNames = new ArrayList<String>();
                List<String> objectGuidList = new ArrayList<String>();
                FcFormDataContainer defaultTemplateData = new FcFormDataContainer();
                // The all-fields system default layout is built once; updateObjectData gets a
                // fresh clone per row so one row's edits never reach the next.
                Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
                FcLayout defaultLayout = new FcLayout(defaultLayoutId, rb, domainName);
                defaultTemplateData.init(defaultLayout);

                // Up to three parsed layouts are kept. layoutCache counts uses per layout ID and
                // sortedLayoutCache orders by count, highest first, so lastKey is the least used
                // layout.
                HashMap<Long, FcLayout> layoutIdVsLayout = new HashMap<Long, FcLayout>();
                final TreeMap<Long, Integer> layoutCache = new TreeMap<Long, Integer>();
                TreeMap<Long, Integer> sortedLayoutCache = new TreeMap<Long, Integer>(new Comparator<Long>() {
                    @Override
                    public int compare(Long key1, Long key2) {
                        try {
                            return layoutCache.get(key2).compareTo(layoutCache.get(key1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });

                // Fetched once per run; a non-empty result together with collected email mappings
                // triggers the Google Apps sync after the loop.
                GSuiteDetails = GoogleAppMgmtHandler.getGSuiteDetailsForCache();

                do {

                    for (int index = 0; index < objectDetailsArray.length(); index++) {
                        if(!stop){
                            try {
                                // guid is written to the inherited field that updateObjectData and
                                // modifyUser read; it is added to objectGuidList even for rows
                                // later skipped or failed.
                                JSONObject jsonObj = objectDetailsArray.getJSONObject(index);
                                String validationStatusMsg = jsonObj.getString("validationStatusMsg");
                                guid = jsonObj.getString("objectGuid");
                                objectGuidList.add(guid);
                                jsonObj.remove("objectGuid");
                                 
                                boolean updateColumns = true;
         
                                // A management modification refreshes the listener's auth object
                                // and report ID for every row; other runs skip rows whose status
                                // message equals the localized "user not found" text, recording no
                                // status for them.
                                if(isMgmtBulkModification) 
                                {
                                    fcBulkUserCreationListener.setAuthObject(authObject);
                                    fcBulkUserCreationListener.setReportId(ReportsUtil.MODIFY_BULK_USERS_TEMPLATE_REPORT_ID);
                                }
                                else if (validationStatusMsg != null && validationStatusMsg.equalsIgnoreCase(rb.getString("admp.ad_mgmt.modify_user.user_not_found"))) {
                                     continue;
                                }
                              
                                Long objectIndexId = jsonObj.getLong("objectIndexId");
                                layoutId = jsonObj.getLong("layoutId");
                                FcLayout resultLayout = null;
                                // Layouts are cloned on every use so per-row changes never alter
                                // the cached copy.
                                if (layoutCache.containsKey(layoutId)) {
                                    resultLayout = layoutIdVsLayout.get(layoutId).clone();
                                    Integer count = layoutCache.get(layoutId);
                                    layoutCache.put(layoutId, (count + 1));
                                } else {
                                    // Example: counts A=5, B=2, C=1 and a fourth layout D arrives;
                                    // C is the last key and is evicted, the sorted map is cleared,
                                    // D enters with count 1, and putAll rebuilds the order.
                                    if (layoutIdVsLayout.size() == 3) {
                                        Long leastUsedLayout = sortedLayoutCache.lastKey();
                                        layoutCache.remove(leastUsedLayout);
                                        layoutIdVsLayout.remove(leastUsedLayout);
                                        sortedLayoutCache.clear();
                                    }
                                    resultLayout = new FcLayout(layoutId, rb, domainName);
                                    layoutCache.put(layoutId, 1);
                                    layoutIdVsLayout.put(layoutId, resultLayout);
                                    resultLayout = resultLayout.clone();
                                }
                                sortedLayoutCache.putAll(layoutCache);
                                // These domain properties go to getLdapVsValues and
                                // updateObjectData, which also adds objectGuid to them.
                                Properties prop1 = new Properties();
                                prop1.put("domainName", domainName);
                                prop1.put("domainDNSName", DomainHandler.getDomainDNSName(domainName));
                                try {
                                    boolean validationStatus = true;
                                    String validationErrorMsg = "";
                                    // A management row without a GUID is not modified; its error
                                    // comes from the stored status message or a localized "no
                                    // object" text, and its user data is still read to fill the
                                    // names shown in the status row.
                                    if(isMgmtBulkModification && (guid == null || guid.isEmpty() )) {
                                        if(validationStatusMsg != null && !validationStatusMsg.isEmpty()) {
                                            validationErrorMsg = validationStatusMsg;
                                        } else {
                                           validationErrorMsg = rb.getString("admp.user_mgmt.native.failure.search_no_object");
                                        }
                                        if(!csvImportAndValidate)
                                            FcLayoutUpdateHandler.updateValidationStatusMsg(objectIndexId, "");
                                        FcFormDataContainer userDataContainer = (FcFormDataContainer)jsonObj.get("userDataContainer");
                                        iMgmtHandler.updateFieldsAttributes(userDataContainer);
                                        iMgmtHandler.updateFieldValuesToAttributes(userDataContainer);
                                        Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(userDataContainer, prop1);

                                        // keyLdapValue takes the first search criterion attribute
                                        // that has a value in the row's data.
                                        for (int i = 0; i < FcBulkExecuteFormFlow.mgmtSearchCritLdapNames.length; i++) {
                                           if (ldapVsValueProps.get(FcBulkExecuteFormFlow.mgmtSearchCritLdapNames[i]) != null) {
                                               keyLdapValue = (String) ldapVsValueProps.get(FcBulkExecuteFormFlow.mgmtSearchCritLdapNames[i]);
                                               break;
                                           }
                                        }
                                        if (ldapVsValueProps.get("sAMAccountName") != null) {
                                               samAccountName =(String) ldapVsValueProps.get("sAMAccountName");
                                        }
                                        if(ldapVsValueProps.get("name") != null) {
                                            fullName =(String) ldapVsValueProps.get("name");
                                        }
                                        
                                    }
                                    else {
                                    FcFormDataContainer defaultTemplateDataClone = defaultTemplateData.clone();
                                    validationErrorMsg  = updateObjectData(objectIndexId, (FcFormDataContainer)jsonObj.get("userDataContainer"), defaultTemplateDataClone, resultLayout, prop1,configProps);
                                    }
                                    // Any non-empty message marks the row failed; blank
                                    // samAccountName and fullName then fall back to keyLdapValue
                                    // so the row can still be identified.
                                    if (!validationErrorMsg.equals("")) {
                                        validationStatus = false;
                                        if ("".equals(samAccountName)) {
                                            samAccountName = keyLdapValue ;
                                        }
                                        if("".equals(fullName)) {
                                            fullName = keyLdapValue;
                                        }
                                        // Example: a 1200-character message becomes its first 995
                                        // characters plus "...", 998 characters in all.
                                        if (validationErrorMsg.length() > 1000) {
                                            validationErrorMsg = validationErrorMsg.substring(0, 995) + "...";
                                        }
                                    }

                                    // The index ID must be set on the listener before modifyUser,
                                    // which works on the current row through the listener's
                                    // fields.
                                    fcBulkUserCreationListener.objectIndexId = objectIndexId;
                                    if (validationStatus) {
                                        modifyUser();
                                    } else {
                                        nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                                        nativeStatusProps.setProperty("CREATION_MESSAGE", validationErrorMsg);
                                    }

                                    // Anything other than SEVERE counts as success: it enables
                                    // post operations and records the account name for them;
                                    // noError is never reset, so one success on any page is
                                    // enough.
                                    String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
                                    if (CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                                        // do nothing
                                    } else {
                                        shouldUpdate = true;
                                        noError = true;
                                        sAMAccountNames.add(samAccountName);
                                    }
                                    // The template name is looked up from this row's layout;
                                    // updateAuditEntries returns an audit ID and adds to
                                    // auditObjectIdList, both later handed to
                                    // TriggerPostOperation.
                                    toAudit.setProperty("TEMPLATE_NAME", FcLayoutViewHandler.getLayoutName(layoutId, rb));

                                    auditIdList.add(fcBulkUserCreationListener.updateAuditEntries(auditObjectIdList, toAudit,Boolean.valueOf(isCSV)));
                                    // When the user's DN places it in the common container, the
                                    // row's OU_NAME entry is set to that container.
                                    String OUName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
                                    if ((commonContainerName != null) && (!commonContainerName.equals(""))) {
                                        if (commonContainerName.equals(OUName)) {
                                            FcLayoutUpdateHandler.updateBulkMgmtFieldEntry(objectIndexId, FcExecuteActionConstants.userModificationTemplateCategoryId, "OU_NAME", commonContainerName);
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Any failure while validating or modifying marks the row
                                    // SEVERE with the exception message; the row is still reported
                                    // through addRow below.
                                    ex.printStackTrace();
                                    nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                                    nativeStatusProps.setProperty("CREATION_MESSAGE", ex.getMessage());
                                }
                                // The status row carries full name, message and index ID; the JSON
                                // column prefers modifiedFullName over the original name when one
                                // was set.
                                Properties prop = new Properties();

                                if (fullName != null) {
                                    prop.put(FcExecuteActionConstants.FULL_NAME_COLUMN_ID, fullName);
                                }
                                prop.put(FcExecuteActionConstants.CREATION_MESSAGE_COLUMN_ID, nativeStatusProps.getProperty("CREATION_MESSAGE"));
                                prop.put(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID, objectIndexId);
                               
                                JSONArray jsonArr = new JSONArray();
                            
                                if (fullName != null) {
                                    JSONObject userNameJsonObject = new JSONObject();
                                    userNameJsonObject.put("columnId", FcExecuteActionConstants.FULL_NAME_COLUMN_ID);
                                    userNameJsonObject.put("value", modifiedFullName != null ? modifiedFullName : fullName);
                                    jsonArr.put(userNameJsonObject);
                                }
                                addRow(prop, nativeStatusProps.getProperty("CREATION_STATUS"), nativeStatusProps.getProperty("CREATION_MESSAGE"),jsonArr);
                            }
                            catch(Exception ee){
                                // Failures before the inner try, such as a row missing
                                // objectIndexId, are only printed; that row gets no status row,
                                // but its OU and details are still collected below.
                                ee.printStackTrace();
                            }
                            // Per-user details are keyed by account name, so two rows with the
                            // same samAccountName leave only the later entry.
                            objectOUList.add(DirectoryObjectUtil.getOUNameFromDN(distinguishedName));
                            Hashtable<String, String> userAndPwd = new Hashtable<String, String>();
                            if (password != null && !password.equals("")) {
                                userAndPwd.put("password", password);
                            }
                            // The local managerDN read from audit data shadows the inherited
                            // field, which is why the listener's value is read through
                            // fcBulkUserCreationListener. The audited manager replaces it when
                            // different and is added to managerDNList, which later widens the
                            // directory sync.
                            if ((managerDN != null) && (!managerDN.equals(""))) {
                                String managerDN = ldapVsValuePropsForAudit.getProperty("manager");
                                userAndPwd.put("manager", fcBulkUserCreationListener.managerDN);
                                if(managerDN != null && !managerDN.isEmpty() && !fcBulkUserCreationListener.managerDN.equalsIgnoreCase(managerDN)) {
                                    userAndPwd.put("manager", managerDN);
                                    managerDNList.add(managerDN);
                                }
                            }
                            nameVsDetails.put(samAccountName, userAndPwd);
                            // Called after every processed row, before the next row reads the
                            // inherited per-row fields.
                            fcBulkUserCreationListener.reInit();
                        }
                    }
                    // Runs after each page once any row has succeeded.
                    if (noError) {
                        setMgmtResult(false);
                    }
                    // The next page is read without flag and with the layoutId of the last
                    // processed row; the loop ends on an empty page or a stop request.
                    startIndex = startIndex + range;
                    objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, layoutId, creationId, templateCategoryId, null, domainName, loginId, rb, startIndex, range, "OBJECT_INDEX_ID", authObject, parentActionId, checkAuthorization, dpValues,csvLdapNames);
                } while (objectDetailsArray.length() != 0 && !stop);
              
                // Invoked with run() rather than start(), so the sync executes on the Action
                // thread and finishes before post operations begin.
                if (emailVsGuidMap.size() > 0 && !GSuiteDetails.isEmpty()) {
                    ADGAppsSyncThread gapps = new ADGAppsSyncThread(loginId, rb, emailVsGuidMap, GSuiteDetails);
                    gapps.run();
                }
    
            boolean needNotification = false;
            Integer userObjectId = 1;

            // Post operations with notification need at least one success, at least one audit
            // object ID and a workFlowType other than 0 or 1.
            if (shouldUpdate) {
                MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                if (auditObjectIdList.size() > 0 &&( fcBulkUserCreationListener.workFlowType.longValue() != 0 ) && (fcBulkUserCreationListener.workFlowType.longValue() != 1)) {
                    needNotification = true;
                    TriggerPostOperation triggerPostOperation = new TriggerPostOperation(sAMAccountNames, objectGuidList, auditIdList, auditObjectIdList, userObjectId, objectOUList, notifyListener, nameVsDetails, managerDNList,needNotification,actionIdList);
                    triggerPostOperation.start();

                }
            }
                
             // For workflow execution, the notification macro stored under wfRequestId decides
             // whether automation notifications are sent.
             if(isWorkflowExcution() && moduleUsed!="admp.common.text.orchestration") {
                NotificationMacro macro= (NotificationMacro)NotificationTemplateHandler.macroMap.get(wfRequestId);
                if(macro != null && AutomationUtil.isNotifyEnabledAutomation((Long)macro.getIds().get("automationId"))) {
                        // Example: a server home of C:\app\bin\.. becomes
                        // C:\app\audit-data\Notification; only the first "\bin\" followed by two
                        // characters is replaced.
                        String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
                        filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
                        filePath = filePath + File.separator + "Notification";
                        String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
                          
                        NotificationMacro notificationMacro = new AutomationNotificationMacro();
                        // Hashtable rejects null values, so a null audit object, macro ID or
                        // reqTaskId throws NullPointerException here and sends control to the
                        // outer catch.
                        Hashtable auditDO = new Hashtable();
                        auditDO.put("auditDO", auditDataObject);
                        auditDO.put("objectId", 1);
                        auditDO.put("auditObjectIdList", auditObjectIdList);
                        auditDO.put("list", nameVsDetails);
                        auditDO.put("storageDir", storageDir);
                        auditDO.put("reportId", 6006);
                        auditDO.put("automationId", macro.getIds().get("automationId"));
                        auditDO.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
                        auditDO.put("requestId", macro.getIds().get("requestId"));
                        auditDO.put("errorMessage", macro.getIds().get("errorMessage"));
                        auditDO.put("reqTaskId", reqTaskId);

                        // Stored account-name and password details for this creation are attached
                        // only when the lookup returns a map.
                        ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(creationId);
                        HashMap audit_info = FcLayoutViewHandler.getSamVsPwdDetails(objectIndexIds);
                        if(audit_info != null){
                            auditDO.put("audit_info", audit_info);
                        }

                        notificationMacro.init(auditDO);
                        // Every notification template selected for the automation is loaded and
                        // attached before the trigger thread starts.
                        ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long) macro.getIds().get("automationId"));
                        ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
                        for (Long notificationTemplateId : templateList) {
                            JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                            NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                            associatedTemplates.add(notificationTemplate);
                          
                        }
                        String automationName=AutomationUtil.getAutomationNameFromAutomationId((Long)auditDO.get("automationId"));
                        NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId,notificationMacro,"Automation",automationName);
                        trigger.setNotificationTemplates(associatedTemplates);
                        trigger.start();
                }
              
                // Starts a post operation without notification; when the earlier condition also
                // held, two TriggerPostOperation threads run for the same results.
                if (shouldUpdate) {
                    needNotification = false;
                    TriggerPostOperation triggerPostOperation = new TriggerPostOperation(sAMAccountNames, objectGuidList, auditIdList, auditObjectIdList, userObjectId,objectOUList, managerDNList,needNotification,actionIdList);
                    triggerPostOperation.start();
                }
              }

            // When passwords are not kept and workFlowType is 1, updatePwdInUserMgmtAction is
            // called with null for every object index ID of this creation.
            boolean savePassword = PasswordUtil.getSavePasswordValue();
            if(!savePassword){
               if(fcBulkUserCreationListener.workFlowType.longValue() == 1L){
                    ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(creationId);
                    FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexIds,null);
                }
            }
                // isCompleted is set before the status updater is told, so stop() may return while
                // the updater is still being marked; workflow runs have no updater to mark.
                fcBulkUserCreationListener.isCompleted = true;
            if(!isWorkflowExcution) {   
            updatCompletionInStatusUpdator();
            }
            } catch (Exception e) {
                // Completion is marked on failure too, so stop() and the status updater do not
                // wait forever.
                FcADMgmtListener.mgmtLog.log(Level.INFO,"Exception occured in bulk user modification, changing isCompleted to true");
                if(!isWorkflowExcution) {
                updatCompletionInStatusUpdator();
                }
                fcBulkUserCreationListener.setIsCompleted(true);
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the merged data for one row: the layout's template, the object's current values (from
     * the directory or stored rows), and the row's user data are combined, then rules and naming
     * formats are applied. The result is stored as the row's result data and validated. Returns ""
     * on success or an error message; exceptions become their message. It also leaves adData and
     * fromClientData on the listener for the modifyUser call that run makes next.
     */
    public String updateObjectData(Long objectIndexId, FcFormDataContainer userDataContainer, FcFormDataContainer defaultTemplateData, FcLayout resultLayout, Properties domainDetProp,Properties configProps) {
        String status = "";
        try {
            FcFormDataContainer resultDataContainer = new FcFormDataContainer();
            resultDataContainer.init(resultLayout);
            // The system parameter string is parsed with parseBoolean, so any value other than
            // "true" (case-insensitive) disables OU-based delegation.
            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            if(isMgmtBulkModification && isOUDelegation) {
                FcExecuteFormFlow.setTemplateDataFlags(resultDataContainer, true);
            }
            // Domain-specific values reach the result only when its layout names no domain, while
            // the default template always receives them.
            if (FcLayoutViewHandler.isDomainNameEmpty(layoutId)) {
                    FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, resultDataContainer, domainName, rb, loginId, templateCategoryId);
            }
            FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, defaultTemplateData, domainName, rb, loginId, templateCategoryId);
            ArrayList<Long> addedFields = new ArrayList<Long>();
            // Snapshot of the template before any directory or user values are merged; the
            // management rules compare against it later.
            FcFormDataContainer templateData = resultDataContainer.clone();

            FcFormDataContainer adData = new FcFormDataContainer();
            // Naming-format fields are taken before display fields are added, so added fields
            // never become naming targets.
            ArrayList<Long> namingFormatFields = FcExecuteFormFlow.getNamingFormatFields(resultDataContainer);
            
            // A missing GUID throws with a localized "object does not exist" message, which the
            // catch below returns as the row's status.
            if (guid != null && !guid.isEmpty()) {
                //do nothing
            } 
            else {
                throw new Exception(rb.getString("admp.workflow.robo_requester.history.object_not_exist"));
            }
            
            // Display column fields taken from the default template when the layout lacks them
            Long displayColumnFields[] = new Long[]{2531L, 2514L, 2509L, 2507L};
            // Fields copied from the default template are remembered in addedFields and removed
            // again after values are pushed to attributes, so they are not stored as result data.
            for (Long fieldId : displayColumnFields) {
                FcLayoutField resultField = (FcLayoutField) resultDataContainer.get(fieldId);
                FcLayoutField defaultTemplateField = (FcLayoutField) defaultTemplateData.get(fieldId);
                if (resultField == null && defaultTemplateField != null) {
                    addedFields.add(fieldId);
                    resultDataContainer.put(defaultTemplateField.getFieldId(), defaultTemplateField.clone());
                }
            }
            Properties basicFieldsvaluesList = new Properties();
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            iMgmtHandler.updateFieldsAttributes(resultDataContainer);
            FcLayoutUtil.setActionIDsForFields(resultDataContainer, templateCategoryId);
           
            // Each user field also present in the template inherits the template's clear-if-empty
            // setting. Fields dropped from the user data by updateFieldValuesToAttributes then
            // have their template value emptied so the template does not supply a value for them.
            if (isMgmtBulkModification) {
                                
                ArrayList<Long> userDataFieldIds = new ArrayList<Long>();
                Enumeration<FcLayoutField> userDataEnum = userDataContainer.elements();
                while (userDataEnum.hasMoreElements()) {
                    FcLayoutField userDataField = userDataEnum.nextElement();
                    if (resultDataContainer.get(userDataField.getFieldId()) != null) {
                        FcLayoutField resultDataField = (FcLayoutField) resultDataContainer.get(userDataField.getFieldId());
                        userDataField.setIsClearInADIfEmpty(resultDataField.getIsClearInADIfEmpty());
                        userDataFieldIds.add(userDataField.getFieldId());
                    }
                }
                // configProps here is the listener's shared set, so isUserData stays set on it for
                // later rows.
                iMgmtHandler.updateFieldsAttributes(userDataContainer);        
                configProps.put("isUserData", true) ;
                iMgmtHandler.updateFieldValuesToAttributes(userDataContainer,configProps);
                for (int i = 0; i < userDataFieldIds.size(); i++) {
                    Long fieldId = userDataFieldIds.get(i);
                    if (!userDataContainer.containsKey(fieldId)) {
                        FcLayoutField templateField = (FcLayoutField) resultDataContainer.get(fieldId);
                        IComponent iComponent = templateField.getIComponent();
                        if (!iComponent.hasEmptyValue(true)) {
                            iComponent.setEmpty();
                        }
                    }
                }
               
                 
            }
             
            // In validate mode the base values come from stored rows: the mandatory values plus
            // attributes filled at the member-of data level.
            if (isMgmtBulkModification && csvImportAndValidate) {
              
                iMgmtHandler.updateFieldsAttributes(defaultTemplateData);
                
                Properties mandatoryfieldsValuesList = FcBulkExecuteFormFlow.getMandatoryValuesFromDB(objectIndexId);
                // Field 2516's AD data level sets the member-of scope; the scope is 0 when the
                // layout lacks that field.
                int dataLevel = resultDataContainer.get(2516L) != null ? ((FcLayoutField) resultDataContainer.get(2516L)).getADDataLevel().intValue() : 0;   
                basicFieldsvaluesList = FcBulkExecuteFormFlow.fillADPropsFromDB(objectIndexId, FcExecuteActionConstants.userModificationTemplateCategoryId,defaultTemplateData, loginId, dpValues, domainName, dataLevel, rb);
                basicFieldsvaluesList.putAll(mandatoryfieldsValuesList);
                basicFieldsvaluesList.put("memberOfScope", dataLevel);
                ArrayList fieldLdapNamesArray = new ArrayList();
                fieldLdapNamesArray.addAll(FcExecuteFormFlow.getLDAPNames(templateCategoryId, userDataContainer));
                FcExecuteFormFlow.addTemplateMandatoryLdapNames(resultDataContainer, fieldLdapNamesArray);

                boolean getUserFalgs = fieldLdapNamesArray.contains("userFlags");
                fillMandatoryFields(basicFieldsvaluesList,getUserFalgs);
            } 
            else {
                // Without validation the object's current values are read from the directory, so
                // every LDAP name the template, rules, naming formats, macros and user data may
                // need is collected first.
                ArrayList fieldLdapNamesArray = getMandatoryFields();

                ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, true);
                ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, false, resultDataContainer, fieldLdapNamesArray);
                
                fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));

                fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));

                fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(resultDataContainer));

                FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer, fieldLdapNamesArray);

                FcExecuteFormFlow.addTemplateMandatoryLdapNames(resultDataContainer, fieldLdapNamesArray);
      
                fieldLdapNamesArray.addAll(FcExecuteFormFlow.getLDAPNames(templateCategoryId, userDataContainer));
                fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(userDataContainer));
        
                // Management modifications also request non-empty multi-valued attributes so their
                // directory values can be merged with the user's values.
                if(isMgmtBulkModification) {
                    fieldLdapNamesArray.addAll(FcExecuteFormFlow.addNonEmptyMultiValueAttributes(resultDataContainer,FcExecuteFormFlow.multiValueComponentsList));
                    
                }
                ArrayList ldapName = FcExecuteFormFlow.getLDAPNames(templateCategoryId, userDataContainer);          
                // Only the parameter is reassigned; from here the method uses the user data's LDAP
                // names as both CSV and selected names with no override, while the listener's
                // configProps is unchanged.
                configProps = new Properties();               
                configProps.put("csvLdapNames",ldapName);                
                configProps.put("selectedLdapNames",ldapName);
                configProps.put("overrideTemplateConfig", false);
                
                fieldLdapNamesArray.add("manager");
                fieldLdapNamesArray.add("OUName");
                fieldLdapNamesArray.add("description");
                fieldLdapNamesArray.add("displayName");
                fieldLdapNamesArray.addAll(Arrays.asList("authOrig","dLMemSubmitPerms","unauthOrig","dLMemRejectPerms"));
                fieldLdapNamesArray.add("msExchPoliciesExcluded");
                // Lync attributes are removed from the query and their values are merged
                // separately below.
                removeLyncAttributes(fieldLdapNamesArray);
                // Duplicates are removed through a HashSet, so the original order of names is
                // lost.
                Set<String> set = new HashSet<>( fieldLdapNamesArray );
                fieldLdapNamesArray.clear();
                fieldLdapNamesArray.addAll( set );
                // An empty name list skips the directory read and leaves basicFieldsvaluesList
                // empty.
                if(!fieldLdapNamesArray.isEmpty()) {
                    basicFieldsvaluesList = FcExecuteFormFlow.getObjectProperties(guid, resultLayout.getDomainName(), loginId, fieldLdapNamesArray, resultDataContainer);
                }
                boolean getUserFalgs = fieldLdapNamesArray.contains("userFlags");
                fillMandatoryFields(basicFieldsvaluesList,getUserFalgs);
                Properties lyncAttribValuesList = getLyncAttributeValues();
                if(lyncAttribValuesList != null){
                 	basicFieldsvaluesList.putAll(lyncAttribValuesList);
                }
            }

            // A remove-existing-groups choice in the user's member-of field is carried onto the
            // template's member-of field.
            if ((resultDataContainer.get(2516L) != null) && (userDataContainer.get(2516L) != null)) {
                FcConfigMemberOfWithPG userDataMemberOf = (FcConfigMemberOfWithPG) ((FcLayoutField) userDataContainer.get(2516L)).getIComponent();
                if (userDataMemberOf.getIsRemoveExistingGroup()) {
                    FcConfigMemberOfWithPG resultDataMemberOf = (FcConfigMemberOfWithPG) ((FcLayoutField) resultDataContainer.get(2516L)).getIComponent();
                    resultDataMemberOf.setIsRemoveExistingGroup(true);
                }
            }
            // Only management modifications restrict fields by the auth object, which is null on
            // the plain workflow path.
            if(isMgmtBulkModification) {
                FcExecuteFormFlow.fillAuthorizedFields(authObject, resultDataContainer, templateCategoryId, domainName, parentActionId);
            }

            // adData starts empty and receives the values loaded from basicFieldsvaluesList, for
            // the merge steps below.
            fillADValues(resultDataContainer, adData, basicFieldsvaluesList, loginId, true,configProps);
           
            // Management modifications combine template and user data; other runs apply the
            // template over the user data.
            if (isMgmtBulkModification) {
                FcBulkExecuteFormFlow.combineTemplateAndUserData(resultDataContainer, userDataContainer);
            } else {
                FcExecuteFormFlow.applyTemplate(resultDataContainer, userDataContainer);
            }
            // Outside management modifications, only member-of groups are merged with directory
            // values, and only when not in workflow execution or when workFlowType is 1.
            if(!isMgmtBulkModification) {
                if ((!isWorkflowExcution || workFlowType.equals(1L)) && resultDataContainer.get(2516L) != null && userDataContainer.get(2516L) != null) {
                    /* Merge MemberOf Groups with AD Values */
                if (resultDataContainer.get(2516L) != null && userDataContainer.get(2516L) != null) {
                    FcConfigMemberOfWithPG fcConfigMemberPG = (FcConfigMemberOfWithPG) ((FcLayoutField) resultDataContainer.get(2516L)).getIComponent();
                    if (adData.get(2516L) != null) {
                        fcConfigMemberPG.mergeADValues((FcLayoutField) adData.get(2516L));
                    }
                }
            }
            } else{
                 // For management modifications, every multi-valued field present in both the user
                 // data and the directory data is merged, with configProps deciding whether to
                 // append and whether to clear empty values.
                 Enumeration<FcLayoutField> e1 = resultDataContainer.elements();
                 while(e1.hasMoreElements()){
                   FcLayoutField fcLayoutField = e1.nextElement();
                    if (userDataContainer.get(fcLayoutField.getFieldId()) != null && adData.get(fcLayoutField.getFieldId()) != null && FcExecuteFormFlow.multiValueComponentsList.contains(fcLayoutField.getComponentId())) {            
                        fcLayoutField.getIComponent().mergeADValues((FcLayoutField) adData.get(fcLayoutField.getFieldId()),(FcLayoutField)userDataContainer.get(fcLayoutField.getFieldId()),configProps);
                    }
                }
            }
            // Values are pushed to attributes while the borrowed display fields still exist, then
            // those fields are removed.
            iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer,configProps);

            for (int k = 0; k < addedFields.size(); k++) {
                resultDataContainer.remove((Long) addedFields.get(k));
            }

            // Naming formats are applied to the computed LDAP values, and rules then run against
            // the template snapshot, user data and directory data.
            Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(resultDataContainer, domainDetProp);
            FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, namingFormatFields, resultDataContainer, userDataContainer);

            MgmtRuleFlow.applyMgmtRulesInLayout(layoutId, resultDataContainer, rb, templateData, userDataContainer, adData);

            // Custom fields present only in the user data are added so their values are kept.
            ArrayList<FcLayoutField> addedCustomFields = FcLayoutUtil.addAdditionalCustomFields(resultLayout, userDataContainer);
            resultDataContainer.put(addedCustomFields);
            
            iMgmtHandler.updateFieldsAttributes(resultDataContainer);
            iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
            
            // domainDetProp is the caller's map, so the GUID stays on it for the rest of that row.
            domainDetProp.put("objectGuid", guid);
            // When no field decides the Exchange sub-tab, the directory data chooses it.
            if (!FcBulkExecuteFormFlow.isExchSubTabDecidingFieldsPresent(resultDataContainer)) {
                FcBulkExecuteFormFlow.setExchSelectedSubtabBasedOnADData(domainDetProp, basicFieldsvaluesList);
            }
            JSONObject resultSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer, domainDetProp);
            JSONObject resultSelectedTabWithLayout = iMgmtHandler.getSelectedSubTabDetails(resultLayout, false);

            // noMail from either the data or the layout selects 0; otherwise mailEnabled selects
            // 2, then mailbox selects 1; with none set the selection is left unchanged.
            if ((resultSelectedSubTabDetails.has("noMail") && resultSelectedSubTabDetails.getBoolean("noMail")) || (resultSelectedTabWithLayout.has("noMail") && resultSelectedTabWithLayout.getBoolean("noMail"))) {
                setTemplateSelectedSubTab(0);
            } else if(resultSelectedSubTabDetails.has("mailEnabled") && resultSelectedSubTabDetails.getBoolean("mailEnabled")) {               
                    setTemplateSelectedSubTab(2);
            }else if(resultSelectedSubTabDetails.has("mailbox") && resultSelectedSubTabDetails.getBoolean("mailbox")) {              
                    setTemplateSelectedSubTab(1);
            }
    
            iMgmtHandler.removeUnSelectedSubTabFields(resultDataContainer, resultSelectedSubTabDetails);
            // modifyUser, called next by run, works from these two containers.
            this.adData = adData;
            fromClientData = resultDataContainer;
          
            // A clone is refreshed and pruned for storage so these steps do not alter
            // fromClientData.
            FcFormDataContainer toBeUpdatedResultContainer = resultDataContainer.clone();
            //setting attribute info after all the processing
            iMgmtHandler.updateFieldsAttributes(toBeUpdatedResultContainer);
            iMgmtHandler.updateFieldValuesToAttributes(toBeUpdatedResultContainer);
            JSONObject resultSelectedSubTabDetails1 = iMgmtHandler.getSelectedSubTabDetails(toBeUpdatedResultContainer, domainDetProp);
            iMgmtHandler.removeUnSelectedSubTabFields(toBeUpdatedResultContainer, resultSelectedSubTabDetails1);

           
            // Existing result rows for this object are deleted before the new ones are added, so a
            // repeated run replaces rather than duplicates them.
            DataObject resultDataObj = CommonUtil.getPersistence().constructDataObject();
            FcBulkExecuteFormFlow.deleteObjectIndexDetails(new Long[]{objectIndexId}, new Integer[]{FcExecuteActionConstants.resultDataId}, templateCategoryId);
            FcBulkExecuteFormFlow.fillDataObject(resultDataObj, objectIndexId, FcExecuteActionConstants.resultDataId, toBeUpdatedResultContainer, templateCategoryId);

            CommonUtil.getPersistence().add(resultDataObj);
            // Validation uses the mandatory fields of the layout's selected IAM apps combined with
            // the run's apps; a message is stored on the row and returned, which run treats as
            // failure.
            ArrayList<Long> mandatoryList = FcValidation.getConsolidatedMandatoryList(resultLayout.getSelectedIamAppsJsonArray(), fcIamApps);
            String errorMsg = FcValidation.getValidationStatusMsg(templateCategoryId, resultDataContainer, rb, mandatoryList, fcIamApps);
            if (!errorMsg.equals("")) {
                status = errorMsg;
                FcLayoutUpdateHandler.updateValidationStatusMsg(objectIndexId, errorMsg);
            }
        } catch (LocalizedException le) {
            // Localized exceptions are rendered with the run's resource bundle; other exceptions
            // return getMessage.
            le.printStackTrace();
            status = le.getMessage(rb);
        } catch (Exception e) {
            e.printStackTrace();
            status = e.getMessage();
        }

        return status;
    }

    /**
     * The status is always persisted for the row; the live status updater is notified only outside
     * workflow execution.
     */
    public void addRow(Properties prop, String creationStatus, String creationMessage,JSONArray jsonArr) {
        FcLayoutUpdateHandler.updateBulkMgmtStatus((Long) prop.get(FcExecuteActionConstants.OBJECT_INDEX_ID_COLUMN_ID), creationStatus, creationMessage,jsonArr);
        if(!isWorkflowExcution) {
        updateStatusUpdator(prop);
        }
    }

    /**
     * The updater is looked up by creationId and must have been registered for this creation.
     */
    public void updatCompletionInStatusUpdator() {
        StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(creationId);
        dynamicUpdator.setIsCompleted(true);
    }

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
        return isCompleted;
    }

    @Override
    public boolean getIsBulkMgmt() {
        return isBulkMgmt;
    }
    /**
     * @param actionIdList the actionIdList to set
     */
     @Override
     public void setActionIdList(ArrayList<String> actionIdList) {
        this.actionIdList = actionIdList;
     }

     /**
      * Stores the technician login ID in triggeredBy.
      */
     public void setTriggeredBy(Long TechnicianLognId) {
        this.triggeredBy = TechnicianLognId;
     }

    /**
     * Background thread run after the loop: waits for a directory sync, then starts orchestration
     * and, if requested, notifications and custom actions for the modified users.
     */
    private class TriggerPostOperation extends Thread {

        private final List<String> sAMAccountNames;
        private final List<String> objectGuidList;
        private final ArrayList<Long> auditIdList;
        private final ArrayList<Long> auditObjectIdList;
        private final Integer userObjectId;
        private final ArrayList<String> objectOUList;
        private MgmtNotificationListener notifyListener = null;
        private Hashtable nameVsPwd = null;
        private final boolean needNotification;
        private ArrayList<String> actionIdList;
        private final ArrayList<String> managerDNList;
         
        /**
         * Used when notifications are needed; notifyListener and nameVsPwd must be set for the
         * notification branch.
         */
        public TriggerPostOperation(List<String> sAMAccountNames, List<String> objectGuidList, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, Integer userObjectId, ArrayList<String> objectOUList, MgmtNotificationListener notifyListener, Hashtable nameVsPwd, ArrayList<String> managerDNList,boolean needNotification,ArrayList<String> actionIdList) {
            this.sAMAccountNames = sAMAccountNames;
            this.objectGuidList = objectGuidList;
            this.auditIdList = auditIdList;
            this.auditObjectIdList = auditObjectIdList;
            this.userObjectId = userObjectId;
            this.objectOUList = objectOUList;
            this.notifyListener = notifyListener;
            this.nameVsPwd = nameVsPwd;
            this.needNotification = needNotification;
            this.actionIdList = actionIdList;
            this.managerDNList=managerDNList;
            
        }

        /**
         * Leaves notifyListener and nameVsPwd null, so it suits needNotification false only, and
         * orchestration receives null details.
         */
        public TriggerPostOperation(List<String> sAMAccountNames, List<String> objectGuidList, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, Integer userObjectId, ArrayList<String> objectOUList,ArrayList<String> managerDNList,boolean needNotification,ArrayList<String> actionIdList) {
            this.sAMAccountNames = sAMAccountNames;
            this.objectGuidList = objectGuidList;
            this.auditIdList = auditIdList;
            this.auditObjectIdList = auditObjectIdList;
            this.userObjectId = userObjectId;
            this.objectOUList = objectOUList;
            this.needNotification = needNotification;
            this.managerDNList=managerDNList;
            this.actionIdList = actionIdList;
            
        }

        @Override
        public void run() {
            // Waits for the user sync to finish first so the later triggers see updated data; the
            // manager attribute set is used when any row changed a manager.
            if (managerDNList != null && !managerDNList.isEmpty()) {
                ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS", StrUtil.getList(ADSyncConstants.USER_SYNC_WITH_MANAGER_ATTR));
            } else {
                ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS", StrUtil.getList(ADSyncConstants.USER_SYNC_ATTR));
            }
            // Works on a copy so the listener's actionIdList is not modified; the parent action ID
            // for reportId is always appended.
            ArrayList<String> actionIdList = new ArrayList<>();  
           if(this.actionIdList != null  && !this.actionIdList.isEmpty()) {
           actionIdList.addAll(this.actionIdList);
           } 
                
             Long parentActionId = MgmtNotificationListener.getActionIdFromReportId(reportId);
            actionIdList.add(parentActionId.toString());
  
            if (getModuleUsed() != "admp.common.text.orchestration" ) {
                FcADMgmtListener.sIMFLogger.log(Level.INFO,"Orchestration check starts for report Id :: "+ reportId +" :: 1009");
                // Orchestration receives GUID-to-OU pairs in order, and the request's actionId is
                // added once when not already listed.
                LinkedHashMap<String, String> userGUIDOUName = UserHandler.getOrderedGUIDOUName(domainName, objectGuidList, "OBJECT_GUID");
                if(actionId != null && !actionIdList.contains(actionId)){
                    actionIdList.add(actionId);
                }
                OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList,auditObjectIdList,userGUIDOUName,userObjectId,nameVsPwd,loginId,reportId,actionIdList,domainName,rb);
                orchestrationTrigger.start();
            }
            // Notification and custom actions share the audit IDs, user details and OU list
            // collected during the run.
            if (needNotification) {
                notifyListener.triggerNotification(actionIdList, auditIdList, auditObjectIdList, userObjectId, nameVsPwd, loginId, reportId, domainName, rb,null,null,objectOUList);
                CustomActionTrigger customActionTrigger = new CustomActionTrigger(auditObjectIdList, userObjectId, nameVsPwd, loginId, reportId, domainName, rb,objectOUList);
                customActionTrigger.start();
            }
        }
    }
}
