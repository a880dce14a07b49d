package com.adventnet.sym.adsm.common.webclient.workflow;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflow;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowAction extends DispatchAction {

    public void getUserDetails(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        Long loginId = ClientUtil.getSessionLoginId(request);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            JSONObject responseObj = new JSONObject();
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            Long requestId = requestParams.getLong("requestId");
            Long taskDetailsId = requestParams.getLong("taskDetailsId");
            BusinessWorkflow businessWF = new BusinessWorkflow(requestId, loginId);
            WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
            wfViewRequest.updateWFTaskDetails();
            WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
            HashMap resultMap = wfTask.getRequestUserCreationDetails();
            Long userCreationID = wfTask.getUserCreationId();
            JSONObject pageNavigation;
            if (requestParams.has("pageNavigation")) {
                pageNavigation = requestParams.getJSONObject("pageNavigation");
            } else {
                pageNavigation = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "BulkModification");
            }
            int fromIndex = pageNavigation.getInt("startIndex");
            int range = pageNavigation.getInt("range");
            responseObj.put("layoutView", "tableView");
            if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
                ArrayList<Hashtable> attributeList = wfTask.getUserDetailsAttribList();
                responseObj.put("attribSize", attributeList.size());
                responseObj.put("userDetailsList",
                        AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList));
                Hashtable customAttributes = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
                responseObj.put("customAttributes", customAttributes);
                ArrayList customAttributeList = new ArrayList<>();
                if (!customAttributes.isEmpty()) {
                    Enumeration enumeration = customAttributes.keys();
                    while (enumeration.hasMoreElements()) {
                        Object key = enumeration.nextElement();
                        Hashtable nameVsValues = (Hashtable) customAttributes.get(key);
                        if (!nameVsValues.isEmpty()) {
                            Enumeration innerEnumeration = nameVsValues.keys();
                            while (innerEnumeration.hasMoreElements()) {
                                Object attributeName = innerEnumeration.nextElement();
                                if (!customAttributeList.contains(attributeName)) {
                                    customAttributeList.add(attributeName);
                                }
                            }
                        }
                    }
                }
                responseObj.put("customAttributeList", customAttributeList);
                String[] resultAttributeArray = wfTask.getUserDetailsResultAttribList();
                ArrayList<Hashtable> attribList = AddUserHandler.getInstance()
                        .getAttributeTableMap(resultAttributeArray);
                Hashtable hash1 = new Hashtable<>();
                hash1.put("RELATIONAL_TYPE", new Integer(0));
                hash1.put("ATTRIB_COLUMN_NAME", "CREATION_STATUS");
                hash1.put("ATTRIB_LDAP_NAME", "Creation Status");
                hash1.put("ATTRIB_DISP_NAME", "Creation Status");
                attribList.add(hash1);
                Hashtable hash2 = new Hashtable<>();
                hash2.put("RELATIONAL_TYPE", new Integer(0));
                hash2.put("ATTRIB_COLUMN_NAME", "CREATION_MESSAGE");
                hash2.put("ATTRIB_LDAP_NAME", "Status");
                hash2.put("ATTRIB_DISP_NAME", "admp.mgmt.common.text.status");
                attribList.add(hash2);
                ArrayList creationStatusList = AddUserHandler.getInstance()
                        .getCreationStatus(userCreationID, attribList);
                if (creationStatusList != null && !creationStatusList.isEmpty()) {
                    ArrayList<Hashtable> resultAttributeList = ReportAttributesUtil.getAttributeProps(resultAttributeArray,
                            "ATTRIB_COLUMN_NAME", "User");
                    responseObj.put("resultAttributeList", resultAttributeList);
                    responseObj.put("creationStatusList", creationStatusList);
                }
                responseObj.put("layoutView", "tableView");
            } else {
                try {
                    Long templateCategoryId = null;
                    for (AdmpInput admpInput : wfTask.getInputList()) {
                        if (admpInput.getName().equalsIgnoreCase("templateCategoryId")) {
                            templateCategoryId = new Long(admpInput.getValue());
                            break;
                        }
                    }
                    FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
                    String domainName = (String) resultMap.get("DOMAIN_NAME");
                    String containerName = (String) resultMap.get("CONTAINER_NAME");
                    String templateName = (String) resultMap.get("TEMPLATE_NAME");
                    Long layoutId = (Long) resultMap.get("LAYOUT_ID");
                    if (templateName != null && templateName.equals("") && layoutId.longValue() == -1L) {
                        layoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
                    }
                    if (businessWF.getNextWorkflowStatus().compareTo(Integer.valueOf(0)) == 0
                            && (businessWF.getCurrentWorkFlowStatus().intValue()
                            != WorkFlowUtil.WORKFLOW_STATUS_REJECTED
                            || wfViewRequest.getRequestStatus().intValue() != WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN)) {
                        if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) != 0
                                && wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) != 0) {
                            JSONArray columns = new JSONArray();
                            ArrayList columnList = new ArrayList<>();
                            if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0) {
                                columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BGC_LAYOUT_VIEW_ID,
                                        2);
                            } else if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0) {
                                columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BCC_LAYOUT_VIEW_ID,
                                        2);
                            } else if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
                                columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,
                                        2);
                            } else if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)
                                    == 0) {
                                columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID,
                                        2);
                            } else if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0) {
                                columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BGC_LAYOUT_VIEW_ID,
                                        2);
                            }
                            int i = 0;
                            for (int k = 0; k < columnList.size(); k++) {
                                HashMap map = (HashMap) columnList.get(k);
                                JSONObject column = new JSONObject();
                                column.put("ATTRIB_DISP_NAME", rb.getString(map.get("COLUMN_NAME").toString()));
                                column.put("TABLE_NAME", map.get("TABLE_NAME"));
                                column.put("ATTRIB_COLUMN_NAME", map.get("COL_NAME"));
                                column.put("SHOW_SEARCH", false);
                                column.put("ATTRIB_ID", map.get("COL_NAME"));
                                column.put("RELATIONAL_TYPE", 0);
                                columns.put(column);
                                i++;
                            }
                            ArrayList objectStatusList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(userCreationID);
                            responseObj.put("objectsList", objectStatusList);
                            pageNavigation.put("totalCount", objectStatusList.size());
                            responseObj.put("totalCount", objectStatusList.size());
                            responseObj.put("pageNavigation", pageNavigation);
                            responseObj.put("sortedColumnsList", columns);
                        } else {
                            ArrayList objectStatusList;
                            if (pageNavigation.has("totalCount")) {
                                objectStatusList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,
                                        userCreationID, null, null, false, fromIndex, range);
                            } else {
                                objectStatusList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,
                                        userCreationID, null, null, false);
                            }
                            ArrayList columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,
                                    2);
                            JSONArray columns = new JSONArray();
                            for (int k = 0; k < columnList.size(); k++) {
                                HashMap map = (HashMap) columnList.get(k);
                                JSONObject column = new JSONObject();
                                column.put("ATTRIB_DISP_NAME", rb.getString(map.get("COLUMN_NAME").toString()));
                                column.put("TABLE_NAME", map.get("TABLE_NAME"));
                                column.put("ATTRIB_COLUMN_NAME", map.get("COL_NAME"));
                                column.put("SHOW_SEARCH", false);
                                column.put("ATTRIB_ID", map.get("COL_NAME"));
                                column.put("RELATIONAL_TYPE", 0);
                                columns.put(column);
                            }
                            if (pageNavigation.has("totalCount")) {
                                responseObj.put("objectsList", objectStatusList);
                                responseObj.put("totalCount", (Object) pageNavigation.get("totalCount"));
                            } else {
                                responseObj.put("objectsList", objectStatusList);
                                pageNavigation.put("totalCount", objectStatusList.size());
                                responseObj.put("totalCount", objectStatusList.size());
                            }
                            responseObj.put("pageNavigation", pageNavigation);
                            responseObj.put("sortedColumnsList", columns);
                        }
                        fcBulkExecuteFormBean.setTemplateCategoryId(templateCategoryId.toString());
                        responseObj.put("templateCategoryId", templateCategoryId);
                        responseObj.put("CONTAINER_NAME", "");
                    } else {
                        Hashtable fcBulkExecuteParams = new Hashtable<>();
                        fcBulkExecuteParams.put("templateCategoryId", templateCategoryId);
                        fcBulkExecuteParams.put("userCreationID", userCreationID);
                        fcBulkExecuteParams.put("layoutId", layoutId);
                        fcBulkExecuteParams.put("domainName", domainName);
                        fcBulkExecuteParams.put("pageNavigation", pageNavigation);
                        fcBulkExecuteFormBean.initBean(request, templateCategoryId.toString(), userCreationID, layoutId,
                                domainName);
                        WorkFlowClientUtil.getUserDetailsRows(request, fcBulkExecuteParams, resultMap, rb,
                                businessWF.getCurrentWorkFlowStatus(), taskDetailsId, responseObj, requestId);
                        responseObj.put("CONTAINER_NAME", containerName);
                        responseObj.put("templateCategoryId", templateCategoryId);
                        fcBulkExecuteFormBean.setWorkflowPage(true);
                        if (responseObj.has("layoutView") && responseObj.getString("layoutView").equals("layoutView")) {
                            JSONArray objectsList = responseObj.getJSONArray("objectsList");
                            JSONObject json = objectsList.getJSONObject(0);
                            responseObj.put("objectIndexId", json.getLong("objectIndexId"));
                        }
                    }
                    responseObj.put("HAS_ACTIONS", businessWF.isAllowToModifyRequestData(wfTask.isExecuted()));
                    HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
                    Long ruleId = (Long) requestDetails.get("ruleId");
                    Integer wFstatusId = (Integer) requestDetails.get("WFStatus");
                    Long wFCount = (Long) requestDetails.get("WFCount");
                    int currentWorkFlow = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId)
                            .getNextElement(wFstatusId, wFCount);
                    Boolean isAuthorizedToManage = WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,
                            wFstatusId, new Long("" + currentWorkFlow), loginId);
                    boolean isAuthorizedToEditFooter = isAuthorizedToManage
                            || WorkFlowUserHandler.isRequesterAuthorizedToEdit(loginId, wfViewRequest.getRequester(),
                            wFstatusId);
                    responseObj.put("isAuthorizedToEditFooter", isAuthorizedToEditFooter);
                    String beanId = UUID.randomUUID().toString();
                    JSONObject objIdVsBeans = (JSONObject) session.getAttribute("objIdVsBeans");
                    JSONObject beans = new JSONObject();
                    if (objIdVsBeans == null) {
                        objIdVsBeans = new JSONObject();
                    }
                    beans.put("FcBulkExecuteFormBean", fcBulkExecuteFormBean);
                    objIdVsBeans.put(beanId, beans);
                    session.setAttribute("objIdVsBeans", objIdVsBeans);
                    responseObj.put("uid", beanId);
                    responseObj.put("DOMAIN_NAME", domainName);
                    responseObj.put("TEMPLATE_NAME", rb.getString(templateName));
                    responseObj.put("LAYOUT_ID", layoutId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ActionForward getModifyUserDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        long loginId = ClientUtil.getSessionLoginId(request);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        String forwardPage = "userDetails";
        try {
            JSONObject responseObj = new JSONObject();
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            Long requestId = requestParams.getLong("requestId");
            Long taskDetailsId = requestParams.getLong("taskDetailsId");
            BusinessWorkflow businessWF = new BusinessWorkflow(requestId, loginId);
            WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
            wfViewRequest.updateWFTaskDetails();
            WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
            request.setAttribute("WORKFLOW_STATUS", businessWF.getCurrentWorkFlowStatus());
            request.setAttribute("BusinessWorkflow", businessWF);
            request.setAttribute("requestId", requestId);
            request.setAttribute("taskDetailsId", taskDetailsId);
            ArrayList<AdmpInput> taskInputDetails = wfTask.getUserDetailsInputs(rb);
            request.setAttribute("taskInputDetails", taskInputDetails);
            request.setAttribute("requestActionId", wfTask.getRequestActionId());
            request.setAttribute("requestId", requestId);
            Long userCreationID = wfTask.getUserCreationId();
            responseObj.put("layoutView", "tableView");
            if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0
                    || wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                boolean isLdapName = false;
                ArrayList<Hashtable> attributeList = wfTask.getUserDetailsAttribList();
                ArrayList<Hashtable> userDetailsList = null;
                if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                    userDetailsList = AddUserHandler.getInstance()
                            .getUserDetailsListWithCSV(userCreationID, attributeList);
                    isLdapName = true;
                    request.setAttribute("isBulkCSV", true);
                } else {
                    userDetailsList = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList);
                    request.setAttribute("isBulkCSV", false);
                }
                int attribSize = 0;
                attribSize = attributeList.size();
                request.setAttribute("attribSize", attribSize);
                request.setAttribute("userDetailsList", userDetailsList);
                Hashtable customAttributes = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
                request.setAttribute("customAttributes", customAttributes);
                ArrayList customAttributeList = new ArrayList<>();
                if (!customAttributes.isEmpty()) {
                    Enumeration enumeration = customAttributes.keys();
                    while (enumeration.hasMoreElements()) {
                        Object key = enumeration.nextElement();
                        Hashtable nameVsValues = (Hashtable) customAttributes.get(key);
                        if (!nameVsValues.isEmpty()) {
                            Enumeration innerEnumeration = nameVsValues.keys();
                            while (innerEnumeration.hasMoreElements()) {
                                Object attributeName = innerEnumeration.nextElement();
                                if (!customAttributeList.contains(attributeName)) {
                                    customAttributeList.add(attributeName);
                                }
                            }
                        }
                    }
                }
                request.setAttribute("customAttributeList", customAttributeList);
                String[] resultAttributeArray = wfTask.getUserDetailsResultAttribList();
                ArrayList<String> resultAttributeListModified = new ArrayList<>(Arrays.asList(resultAttributeArray));
                resultAttributeListModified.removeAll(customAttributeList);
                String[] resultAttributeArrayModified = resultAttributeListModified.toArray(new String[0]);
                ArrayList<Hashtable> attribList = AddUserHandler.getInstance()
                        .getAttributeTableMap(resultAttributeArrayModified, Boolean.valueOf(isLdapName));
                Hashtable hash1 = new Hashtable<>();
                hash1.put("RELATIONAL_TYPE", new Integer(0));
                hash1.put("ATTRIB_COLUMN_NAME", "CREATION_STATUS");
                hash1.put("ATTRIB_LDAP_NAME", "Creation Status");
                hash1.put("ATTRIB_DISP_NAME", "Creation Status");
                attribList.add(hash1);
                Hashtable hash2 = new Hashtable<>();
                hash2.put("RELATIONAL_TYPE", new Integer(0));
                hash2.put("ATTRIB_COLUMN_NAME", "CREATION_MESSAGE");
                hash2.put("ATTRIB_LDAP_NAME", "Status");
                hash2.put("ATTRIB_DISP_NAME", "admp.mgmt.common.text.status");
                attribList.add(hash2);
                ArrayList creationStatusList;
                if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
                    creationStatusList = AddUserHandler.getInstance().getCreationStatus(userCreationID, attribList);
                } else {
                    creationStatusList = AddUserHandler.getInstance()
                            .getUserDetailsListWithCSV(userCreationID, attribList);
                }
                if (creationStatusList != null && !creationStatusList.isEmpty()) {
                    ArrayList<Hashtable> resultAttributeList = ReportAttributesUtil.getAttributeProps(resultAttributeArray,
                            "ATTRIB_COLUMN_NAME", "User");
                    request.setAttribute("resultAttributeList", resultAttributeList);
                    request.setAttribute("creationStatusList", creationStatusList);
                }
                forwardPage = "modifyUserDetails";
                responseObj.put("layoutView", "tableView");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(forwardPage);
    }
}
