package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcPassword;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request handlers for saving and deleting single objects, bulk deletion, error
 * object validation, search criteria changes and cancelling an object session.
 */
public class FcBulkExecuteFormAction extends DispatchAction {
    private Logger log = Logger.getLogger("FcLogger");

    /**
     * Saves one edited object of a bulk session. The submitted layout JSON is merged into the
     * session bean's user data, a password is filled in if one is needed, sub-tab selections are
     * applied, and the object is persisted. A JSON success or error message is written back. Any
     * exception is only printed, and the client then gets an empty response.
     */
    public void saveSingleObjectDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            log.log(Level.INFO, " Saving single object details starts");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long loginId = ClientUtil.getSessionLoginId(request);
            Properties auditProp = null;
            JSONObject parameters = new JSONObject(request.getParameter("params"));
            String jsonString = parameters.getString("FcExecuteLayout");
            Long objectIndexId = parameters.getLong("objectIndexId");
            Long layoutId = parameters.getLong("layoutId");
            Boolean isWorkFlowPage = false;
            if (parameters.has("isWorkFlowPage")) {
                isWorkFlowPage = parameters.getBoolean("isWorkFlowPage");
            }
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            // An objectIndexId of -1 marks an object that has no stored row yet. Workflow audit
            // properties are built only for existing rows, and only then is the request's modified
            // time touched. Otherwise auditProp stays null.
            if (isWorkFlowPage && objectIndexId != -1L) {
                // On workflow pages, requestId and taskDetailsId are required; getLong throws if
                // either is missing.
                Long requestId = parameters.getLong("requestId");
                Long taskDetailsId = parameters.getLong("taskDetailsId");
                auditProp = new Properties();
                auditProp.put("requestId", requestId);
                auditProp.put("taskDetailsId", taskDetailsId);
                auditProp.put("loginId", loginId);
                auditProp.put("layoutId", layoutId);
                auditProp.put("authObj", ClientUtil.getAuthObject(request));
                auditProp.put("parentactionId", fcBulkExecuteFormBean.getActionId());
                auditProp.put("dpValue", fcBulkExecuteFormBean.getDPValues());
                WorkFlow.updateWFModifiedTime(requestId);
            }
            long l = System.currentTimeMillis();
            JSONObject fcLayoutJsonObj = new JSONObject();
            fcLayoutJsonObj = new JSONObject(jsonString);
            FcLayout executeFormLayout = new FcLayout();
            executeFormLayout.init(fcLayoutJsonObj);
            FcFormDataContainer fromClientData = new FcFormDataContainer();
            fromClientData.init(executeFormLayout, true);
            Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
            Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            FcFormDataContainer userData = fcExecuteFormBean.getUserData();
            // updateUserData returns the fields dropped during the merge. Fields removed for
            // unselected sub-tabs are added to the same list later, so the save receives both
            // sets.
            ArrayList<FcLayoutField> removedFields = FcExecuteFormFlow.updateUserData(templateCategoryId, fromClientData, fcExecuteFormBean.getToClientData(), userData);
            if (userData.containsKey(FcExecuteActionConstants.PASSWORD_COMPONENT_ID)) {
                // The password field is looked up in fromClientData, not userData. A layout whose
                // user data has the password component but whose submitted data lacks it would
                // fail with a null field here.
                FcLayoutField fcLayoutField = (FcLayoutField) fromClientData.get(FcExecuteActionConstants.PASSWORD_COMPONENT_ID);
                FcPassword fcPassword = (FcPassword) fcLayoutField.getIComponent();
                // Generate a password from the policy when generation is requested and none was entered
                if (fcPassword.getGeneratePassword().intValue() == 2 && fcPassword.getPasswordString().equals("")) {
                    PasswordPolicy pwdPolicy = new PasswordPolicy();
                    // The policy details are loaded before generation, so the generated password
                    // follows the configured policy.
                    pwdPolicy.setPolicyDetails();
                    String passwordStr = PasswordGenerator.generatePassword(pwdPolicy, rb);
                    fcPassword.setPasswordString(passwordStr);
                    // The generated password is copied back into userData; without this step the
                    // save would persist the empty value.
                    fromClientData.updatePwdString(userData);
                }
            }
            ArrayList<String> selectedSubTabs = FcBulkExecuteFormFlow.getSelectedSubTabs(executeFormLayout);
            l = System.currentTimeMillis();
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            // Field attributes are updated first and then field values are pushed into them; the
            // sub-tab details read next depend on both.
            iMgmtHandler.updateFieldsAttributes(fromClientData);
            iMgmtHandler.updateFieldValuesToAttributes(fromClientData);
            Properties prop = new Properties();
            prop.put("domainName", fcBulkExecuteFormBean.getDomainName());
            JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fromClientData, prop);
            // Sub-tab selection is worked out here from the layout with the flag false, while the
            // set passed to the save comes from fromClientData with the domain name. The two serve
            // different purposes and are not interchangeable.
            removedFields.addAll(iMgmtHandler.removeUnSelectedSubTabFields(userData, iMgmtHandler.getSelectedSubTabDetails(executeFormLayout, false)));
            JSONArray selectedIamAppsJsonArray = executeFormLayout.getSelectedIamAppsJsonArray();
            boolean isSuccess = FcBulkExecuteFormFlow.saveSingleObjectDetails(objectCreationId, objectIndexId, layoutId, userData, fromClientData, templateCategoryId, rb, fcBulkExecuteFormBean.getDomainName(), removedFields, selectedSubTabDetails, selectedSubTabs, selectedIamAppsJsonArray, fcExecuteFormBean.getIamApps(), auditProp, fcBulkExecuteFormBean);
            JSONObject responseObj = new JSONObject();
            responseObj.put("isSuccess", isSuccess);
            if (isSuccess) {
                responseObj.put("message", rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_saved"));
                responseObj.put("status", "success");
            }
            else {
                responseObj.put("message", rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred_while_saving_values"));
                responseObj.put("status", "error");
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one row, selected by objectIndexId, from the bulk session held in the
     * "FcBulkExecuteFormBean" session attribute. In workflow mode with "commonDetails", the row's
     * current values are first captured into a task audit entry, so the audit must run before the
     * delete. A failure in the audit block is printed and does not stop the deletion.
     */
    public void deleteSingleObject(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) request.getSession().getAttribute("FcBulkExecuteFormBean");
            JSONObject params = new JSONObject(request.getParameter("params"));
            Long loginId = ClientUtil.getSessionLoginId(request);
            Long objectIndexId = params.getLong("objectIndexId");
            boolean isWorkflowMode = false;
            if (params.has("isWorkFlowMode")) {
                isWorkflowMode = params.getBoolean("isWorkFlowMode");
            }
            // In workflow mode the removal is recorded as a task audit activity
            if (isWorkflowMode && params.has("commonDetails")) {
                try {
                    String commonDetailsString = params.getString("commonDetails");
                    JSONObject commonDetailsJson = new JSONObject(commonDetailsString);
                    Long taskDetailsId = commonDetailsJson.getLong("taskDetailsId");
                    Long requestId = commonDetailsJson.getLong("requestId");
                    String comments = commonDetailsJson.getString("comments");
                    WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, taskDetailsId, loginId);
                    auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
                    auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_REMOVED);
                    auditActivities.updateBoardId();
                    auditActivities.updateIsCSVImportActionType();
                    auditActivities.setComments(comments);
                    // The -1, -1 arguments are passed so details are fetched for this single
                    // objectIndexId rather than for a page of rows.
                    JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, (Long) null, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), objectIndexId, fcBulkExecuteFormBean.getDomainName(), loginId, rb, -1, -1, null, ClientUtil.getAuthObject(request), fcBulkExecuteFormBean.getActionId(), false, fcBulkExecuteFormBean.getDPValues());
                    JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();
                    FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
                    JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
                    // The audit records the object's values as they are just before deletion; the
                    // empty JSON object and array stand for no new values.
                    auditActivities.updateAuditActivities(new JSONObject(), objectIndexId, objectsList, new JSONArray());
                    WorkFlow.updateWFModifiedTime(requestId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            boolean isSuccess = FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), objectIndexId, fcBulkExecuteFormBean.getTemplateCategoryId());
            JSONObject responseObj = new JSONObject();
            responseObj.put("isSuccess", isSuccess);
            if (isSuccess) {
                responseObj.put("message", rb.getString("admp.mgmt.fc_layout_text.row_successfully_deleted"));
                responseObj.put("status", "success");
            }
            else {
                responseObj.put("message", rb.getString("admp.mgmt.fc_layout_text.cant_delete_row"));
                responseObj.put("status", "error");
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the bean's template category to a resource-bundle key for the bulk action's display
     * name. Categories are compared by value with compareTo, so distinct Long instances still
     * match. Any category not listed yields an empty string, not null, so callers must handle ""
     * as "no known action".
     */
    public static String getActionName(FcBulkExecuteFormBean fcBulkExecuteFormBean) {
        String actionText = "";
        if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            actionText = "admp.mgmt.user_mgmt.cre_bulk_user.image_text.create_bulk_users";
        } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) {
            actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_ou";
        } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) {
            actionText = "admp.mgmt.contact_mgmt.cre_bulk_contact.image_text.create_bulk_contact";
        } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) {
            actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_groups";
        } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) {
            actionText = "admp.mgmt.computer_mgmt.cre_bulk_computer.image_text.create_bulk_computer";
        } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
            actionText = "jsp.UserManagement.UserAdmin.modify_bulk_users_using_templates";
        } else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0) {
            actionText = "jsp.UserManagement.UserAdmin.create_bulk_sh_mailbox";
        }
        return actionText;
    }

    /**
     * Deletes rows of the current bulk session in one of three modes. With an explicit list, only
     * those indexes are deleted. With select-all plus a deselected list, everything except those
     * indexes is deleted. With select-all alone, every row is deleted. If isAllSelected is false
     * and no list is sent, nothing is deleted and success is still reported.
     */
    public ActionForward deleteBulkObjects(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            boolean isAllSelected = Boolean.valueOf(request.getParameter("isAllSelected"));
            boolean isSuccess = true;
            ArrayList<Long> selectedObjectsist = new ArrayList();
            if (!isAllSelected && request.getParameter("selectedObjectsList") != null) {
                String selectedObjectsStr = request.getParameter("selectedObjectsList");
                JSONArray jsonArray = new JSONArray(selectedObjectsStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Indexes arrive as strings inside the JSON array; new Long throws
                    // NumberFormatException on a non-numeric entry, and the whole request then
                    // ends in the catch with no response body.
                    selectedObjectsist.add(new Long(jsonArray.getString(i)));
                }
                isSuccess = FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), selectedObjectsist, fcBulkExecuteFormBean.getTemplateCategoryId());
            } else if (isAllSelected && request.getParameter("deSelectedObjectsList") != null) {
                // Everything except the deselected objects is deleted
                String selectedObjectsStr = request.getParameter("deSelectedObjectsList");
                JSONArray jsonArray = new JSONArray(selectedObjectsStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    selectedObjectsist.add(new Long(jsonArray.getString(i)));
                }
                // The trailing false selects the overload that treats the list as indexes to keep
                // rather than indexes to delete.
                isSuccess = FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), selectedObjectsist, fcBulkExecuteFormBean.getTemplateCategoryId(), false);
            } else if (isAllSelected) {
                // An index of -1 stands for all objects
                isSuccess = FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), Long.valueOf(-1L), fcBulkExecuteFormBean.getTemplateCategoryId());
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            JSONObject jsonObj = new JSONObject();
            // This response uses "status" as a boolean and "statusMsg" for the text, unlike the
            // single-object handlers, which send "isSuccess", "message" and a string "status".
            jsonObj.put("status", isSuccess);
            if (isSuccess) {
                jsonObj.put("statusMsg", rb.getString("admp.mgmt.fc_layout_text.row_successfully_deleted"));
            }
            else {
                jsonObj.put("statusMsg", rb.getString("admp.mgmt.fc_layout_text.cant_delete_row"));
            }
            writer.print(jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reports whether the current selection includes any error row, using the same three selection
     * modes as deleteBulkObjects. The final flag is true when the list names the selected rows and
     * false when it names the rows to exclude. A list holding only -1 stands for all rows. With no
     * selection at all, the answer stays true.
     */
    public ActionForward validateErrorObjectSelection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            boolean isAllSelected = Boolean.valueOf(request.getParameter("isAllSelected"));
            boolean isErrorObjectSelected = true;
            ArrayList<Long> selectedObjectsist = new ArrayList();
            if (!isAllSelected && request.getParameter("selectedObjectsList") != null) {
                String selectedObjectsStr = request.getParameter("selectedObjectsList");
                JSONArray jsonArray = new JSONArray(selectedObjectsStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    selectedObjectsist.add(Long.parseLong(jsonArray.getString(i)));
                }
                isErrorObjectSelected = FcExecuteFormFlow.isErrorObjectSelected(fcBulkExecuteFormBean.getObjectCreationId(), selectedObjectsist, fcBulkExecuteFormBean.getTemplateCategoryId(), true);
            } else if (isAllSelected && request.getParameter("deSelectedObjectsList") != null) {
                String selectedObjectsStr = request.getParameter("deSelectedObjectsList");
                JSONArray jsonArray = new JSONArray(selectedObjectsStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    selectedObjectsist.add(Long.parseLong(jsonArray.getString(i)));
                }
                isErrorObjectSelected = FcExecuteFormFlow.isErrorObjectSelected(fcBulkExecuteFormBean.getObjectCreationId(), selectedObjectsist, fcBulkExecuteFormBean.getTemplateCategoryId(), false);
            } else if (isAllSelected) {
                ArrayList<Long> selectedObjectsIndexList = new ArrayList<Long>();
                selectedObjectsIndexList.add(-1L);
                isErrorObjectSelected = FcExecuteFormFlow.isErrorObjectSelected(fcBulkExecuteFormBean.getObjectCreationId(), selectedObjectsIndexList, fcBulkExecuteFormBean.getTemplateCategoryId(), true);
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("isErrorObjectSelected", isErrorObjectSelected);
            writer.print(jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the search-criteria attributes with the LDAP names sent in "attribIds", then
     * re-imports the CSV data for modification. The outcome is written into the bean's current CSV
     * status object, not into the response, and the method always returns null.
     */
    public ActionForward changeSearchCriteria(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            Long loginId = ClientUtil.getSessionLoginId(request);
            ArrayList searchCritLdapNames = new ArrayList();
            String selectedAttributes = request.getParameter("attribIds");
            JSONArray jsonArray = new JSONArray(selectedAttributes);
            for (int i = 0; i < jsonArray.length(); i++) {
                searchCritLdapNames.add(jsonArray.getString(i));
            }
            fcBulkExecuteFormBean.setSearchCritLdapNames(searchCritLdapNames);
            JSONObject errorDetailsObj = new JSONObject();
            boolean status = FcBulkExecuteFormFlow.reImportDataForModification(fcBulkExecuteFormBean, request, loginId, errorDetailsObj, rb);
            JSONObject currentCSVStatusObj = fcBulkExecuteFormBean.getCurrentCSVStatusObj();
            if (!status) {
                // On failure the status object receives the messages from errorDetailsObj, which
                // the re-import is expected to fill with an "errorMsg" array. getJSONArray throws
                // if that key is missing.
                FcBulkExecuteFormFlow.setCsvImportErrroMsg(currentCSVStatusObj, errorDetailsObj.getJSONArray("errorMsg"), "");
                return null;
            } else {
                currentCSVStatusObj.put("status", true);
                currentCSVStatusObj.put("errorMsg", new JSONArray().put("Success"));
                if (errorDetailsObj.has("duplicateRowErrorMsg"))
                {
                    currentCSVStatusObj.put("duplicateRowErrorMsg", errorDetailsObj.getString("duplicateRowErrorMsg"));
                }
                else {
                    // A duplicate-row message left over from an earlier import is removed, so a
                    // successful run never shows a stale warning.
                    currentCSVStatusObj.remove("duplicateRowErrorMsg");
                }
                // Paging restarts at index 1 because the re-imported row set replaces the previous
                // one.
                fcBulkExecuteFormBean.setStartIndex(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Drops the cached bean for one object session, identified by the "uid" parameter, from the
     * session-level "objIdVsBeans" map. When the last entry goes, the whole attribute is removed
     * so an empty map is not left in the session. Without a "uid" parameter nothing changes.
     */
    public ActionForward onCancel(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            if (request.getParameter("uid") != null) {
                String uid = request.getParameter("uid");
                HttpSession session = request.getSession();
                // The session must already hold "objIdVsBeans" when a uid is sent; if it is absent
                // this is null, the has call throws, and the catch below swallows it.
                JSONObject objIdVsBeans = (JSONObject) session.getAttribute("objIdVsBeans");
                if (objIdVsBeans.has(uid)) {
                    objIdVsBeans.remove(uid);
                }
                if (objIdVsBeans.isEmpty()) {
                    session.removeAttribute("objIdVsBeans");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
