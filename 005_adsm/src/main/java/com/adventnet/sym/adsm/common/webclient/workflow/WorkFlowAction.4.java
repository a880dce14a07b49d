package com.adventnet.sym.adsm.common.webclient.workflow;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowCommit;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflow;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowAction extends DispatchAction {

    private static final Logger LOGGER = Logger.getLogger("WFLogger");

    public void getReqTaskResultRows(HttpServletRequest request , HttpServletResponse response) {
        try {
            JSONObject responseObj = new JSONObject();
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            Long requestId = requestParams.getLong("requestId");
            Long loginId = ClientUtil.getSessionLoginId(request);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject pageNavigation = null;
            if(requestParams.has("pageNavigation")) {
                pageNavigation= requestParams.getJSONObject("pageNavigation");
            } else if (requestParams.optBoolean("isACC", false)) {
                pageNavigation = NavigateRangeUtil.getDefaultNavigationConfig(loginId, ACCConstants.MODULE_NAME);
            } else {
                pageNavigation = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "BulkModification");
            }
            Long fromIndex = pageNavigation.getLong("startIndex");
            String rangeStr = pageNavigation.get("range").toString();
            String isNavigate = "true";
            String pageNumber = request.getParameter("PAGE_NUMBER");
            Boolean sortingOrder = requestParams.optBoolean("ascending", true);
            String searchText = null;
            if(requestParams.has("searchText")) {
                searchText = requestParams.getString("searchText");
            }
            String statusFilter = null;
            if(requestParams.has("statusFilter")) {
                statusFilter = String.valueOf(requestParams.getInt("statusFilter"));
            }
            Long taskDetailsId = requestParams.getLong("taskDetailsId");
            WFViewRequest wfViewRequest = new WFViewRequest(requestId,rb);
            wfViewRequest.updateWFTaskDetails();
            BusinessWorkflow businessWF = new BusinessWorkflow(requestId, loginId);
            WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
            wfTask.setRequestMode(wfViewRequest.getRequestMode());
            Integer range = ClientUtil.getDefaultRange(rangeStr,isNavigate, "BulkModification", loginId);
            if(pageNumber == null) {
                pageNumber = "1";
            }
            Boolean prevenSelfCert = false;
            if(wfViewRequest.getCampaignId() != null) {
                prevenSelfCert = ACCUtil.getACCSettings(wfViewRequest.getCampaignId(),"CAMPAIGN_ID").optBoolean("PREVENT_SELF_CERTIFICATION", false);
            }
            Hashtable requestProperties = new Hashtable();
            requestProperties.put("RANGE", range);
            requestProperties.put("FROM_INDEX", fromIndex);
            requestProperties.put("ascending", sortingOrder.toString());
            if(searchText != null) {
                requestProperties.put("searchText", searchText);
            }
            if(statusFilter != null) {
                requestProperties.put("statusFilter", statusFilter);
            }
            requestProperties.put("preventSelfCertification", prevenSelfCert);
            Long reqActionId = wfTask.getRequestActionId();
            LOGGER.info(String.format("Is taskId: %s executed or not? %s", taskDetailsId, wfTask.isExecuted()));
            if(reqActionId.compareTo(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID) == 0) {
                String uniqueOperationId = "";
                String photoFileNameFormat = "";
                String attribute = "";
                ArrayList<AdmpInput> inputList =  wfTask.getInputList();
                for(AdmpInput admpInput : inputList) {
                    ArrayList<FcOption> multiInputDetailsMap= admpInput.getMultipleInput();
                    for(FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if(label.equalsIgnoreCase("format")) {
                            photoFileNameFormat = fcOption.getValue();
                        } else if(label.equalsIgnoreCase("uniqueOperationId")) {
                            uniqueOperationId = fcOption.getValue();
                        } else if(label.equalsIgnoreCase("attributeName")) {
                            attribute = fcOption.getValue();
                        }
                    }
                }
                ArrayList<HashMap> columnList = WFAttributeHandler.getInstance().getCommitColumnList(requestId);
                HashMap h = columnList.get(0);
                ArrayList matchedUserObjectIdLists = WorkFlowCommit.getReqMonitorTaskGUIDResult(taskDetailsId, requestId,columnList,(String) h.get("TABLE_NAME"));
                String domainName = "";
                HashMap resultMap =  (HashMap)matchedUserObjectIdLists.get(0);
                domainName = ((String)resultMap.get(1143));
                JSONArray matchedUserObjectIdList = UserMgmtUtil.getObjectId(uniqueOperationId, matchedUserObjectIdLists);
                ArrayList attribListToUI =new ArrayList();
                attribListToUI.add("OBJECT_GUID");
                attribListToUI.add("SID_STRING");
                attribListToUI.add("DISPLAY_NAME");
                attribListToUI.add("SAM_ACCOUNT_NAME");
                JSONObject matchedSearchCrit = new JSONObject();
                matchedSearchCrit.put("OBJECT_GUID_LIST", matchedUserObjectIdList);
                JSONArray matchedUserDetails = new JSONArray();
                if(matchedUserObjectIdList.length() > 0) {
                    JSONObject result = UserMgmtUtil.getUsers(null, domainName , pageNavigation.getInt("startIndex")
                            , pageNavigation.getInt("range"), attribListToUI, null, matchedSearchCrit,null);
                    matchedUserDetails = (JSONArray)result.get("userDetails");
                }
                JSONArray unmatchedPhotoList = UserMgmtUtil.getUnmatchedPhotoList(uniqueOperationId);
                responseObj.put("totalObjectId", matchedUserObjectIdList);
                responseObj.put("uniqueOperationId", uniqueOperationId);
                responseObj.put("unmatchedPhotoList", unmatchedPhotoList);
                responseObj.put("photoFileNameFormat", photoFileNameFormat);
                responseObj.put("selectedAttribute", attribute);
                responseObj.put("resultList", matchedUserDetails);
                responseObj.put("domainName",domainName);
                pageNavigation.put("totalCount", matchedUserObjectIdList.length());
                responseObj.put("pageNavigation", pageNavigation);
            }else if(reqActionId.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0) {
                boolean removeObjectFromTask = businessWF.isAllowToModifyRequestData(wfTask.isExecuted());
                wfTask.setReportId();
                Integer reportId = wfTask.getReportId();
                ArrayList<HashMap> columnList = wfTask.getColumnList();
                Integer attributeId;
                if(requestParams.has("attributeId")) {
                    attributeId = requestParams.getInt("attributeId");
                } else {
                    attributeId = wfTask.getSortColumnId();
                }
                requestProperties.put("attributeId", attributeId);
                ArrayList resultList = wfTask.getRequestModifyPermissionResultRows(requestProperties,columnList,loginId);
                Long count = wfTask.getReqActionResultCount(loginId);
                responseObj.put("columnList", columnList);
                responseObj.put("resultList", resultList);
                responseObj.put("removeObjectFromTask", removeObjectFromTask);
                responseObj.put("totalCount", count);
                pageNavigation.put("totalCount", count);
                responseObj.put("pageNavigation", pageNavigation);
                HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
                Long ruleId = (Long)requestDetails.get("ruleId");
                Integer wFstatusId = (Integer)requestDetails.get("WFStatus");
                Long wFCount = (Long)requestDetails.get("WFCount");
                int currentWorkFlow = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement(wFstatusId, wFCount);
                Long temp=new Long(""+currentWorkFlow);
                Boolean isAuthorizedToManage = WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,wFstatusId,temp, loginId);
                request.setAttribute("actionNameList",new JSONObject());
                request.setAttribute("fromIndex",fromIndex);
                responseObj.put("attributeId",attributeId);
                responseObj.put("ascending",sortingOrder);
                request.setAttribute("RANGE", range);
                request.setAttribute("pageNumber", pageNumber);
                request.setAttribute("recordsCount",count);
                request.setAttribute("requestId",requestId);
                request.setAttribute("taskDetailsId", taskDetailsId);
                request.setAttribute("reportId", reportId);
                request.setAttribute("isAuthorizedToManage",isAuthorizedToManage);
            } else {
                boolean removeObjectFromTask = businessWF.isAllowToModifyRequestData(wfTask.isExecuted());
                wfTask.setReportId();
                Integer reportId = wfTask.getReportId();
                ArrayList<HashMap> columnList = null;
                if(!reqActionId.equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)) {
                    columnList = wfTask.getColumnList();
                } else {
                    Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
                    reportId = AutomationUtil.getReportId(automationId);
                    reportId = reportId != 0 ? reportId : 15;
                    columnList = WFAttributeHandler.getInstance().getWFRequestDisplayColumns(reportId,1L,true);
                    if(columnList.size() == 1) {
                        columnList = WFAttributeHandler.getInstance().getWFRequestDisplayColumns(15,1L,true);
                    }
                }
                Integer attributeId;
                if(requestParams.has("attributeId")) {
                    attributeId = requestParams.getInt("attributeId");
                } else {
                    attributeId = wfTask.getSortColumnId();
                }
                requestProperties.put("attributeId", attributeId);
                requestProperties.put("domainName",wfViewRequest.getDomainName());
                Hashtable multipleValuesSids = new Hashtable();
                ArrayList resultList = wfTask.getRequestResultRows(requestProperties,columnList,multipleValuesSids,loginId);
                if(reqActionId.equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)) {
                    resultList = WorkFlowClientUtil.getCustomizedSingleValues(columnList, resultList,loginId,rb);
                }
                String key = ReportsUtil.TABLE_KEY;
                if(Arrays.asList(ReportsUtil.o365reports).contains(reportId)) {
                    key = ReportsUtil.O365_TABLE_KEY;
                }
                String pwdType = null;
                if(reqActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0) {
                    ArrayList<AdmpInput> inputList =  wfTask.getInputList();
                    for(AdmpInput admpInput : inputList) {
                        if (admpInput.getIsMultiple()) {
                            ArrayList<FcOption> multiInputDetailsMap = admpInput.getMultipleInput();
                            for (FcOption fcOption : multiInputDetailsMap) {
                                String label = fcOption.getLabel();
                                if (label.equalsIgnoreCase("PasswordType")) {
                                    pwdType = fcOption.getValue();
                                    break;
                                }
                            }
                        }
                    }
                }
                boolean hidePassword = PasswordUtil.getHidePasswordValue();
                boolean hideRndPwd = PasswordUtil.getShowRandomPasswordValue();
                boolean savePassword = PasswordUtil.getSavePasswordValue();
                boolean isRndPwd = pwdType != null ? pwdType.equalsIgnoreCase("generatePassword") : false;
                WorkFlow.updateHidePasswordDetials(resultList,columnList,hidePassword,savePassword,isRndPwd,hideRndPwd);
                ArrayList subColumnList = new ArrayList();
                WFAttributeHandler.getInstance().getMultipleValues(columnList, multipleValuesSids,key,null);
                if(ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId)) {
                    WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList,multipleValuesSids, loginId);
                } else {
                    WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList,multipleValuesSids,loginId);
                }
                ReportResultUtil.getCustomizedO365Values(multipleValuesSids,rb);
                ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                HashMap<String,Integer> certificationCount = new HashMap<>();
                Long count ;
                if(wfViewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
                    certificationCount = WFRequestUtil.getCertificationDetailsCount(loginId, prevenSelfCert,searchText,wfTask);
                    count = 0L;
                    for(Map.Entry<String,Integer> entry : certificationCount.entrySet()){
                        count += entry.getValue();
                    }
                } else {
                    if(searchText != null && !searchText.equals("")) {
                        count = wfTask.getRequestResultRowsCount(requestProperties,columnList,multipleValuesSids,loginId);
                        wfTask.getReqActionResultCount(loginId,prevenSelfCert);
                    }
                    else {
                        count = wfTask.getReqActionResultCount(loginId,prevenSelfCert);
                    }
                }
                boolean showSearch = wfTask.isReqMonitorFlow() && !wfTask.isCVCRequest();
                responseObj.put("columnList", columnList);
                responseObj.put("resultList", resultList);
                responseObj.put("multipleValuesSids", multipleValuesSids);
                responseObj.put("removeObjectFromTask", removeObjectFromTask);
                responseObj.put("showSearch",showSearch);
                responseObj.put("totalCount", count);
                pageNavigation.put("totalCount", count);
                responseObj.put("pageNavigation", pageNavigation);
                HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
                Long ruleId = (Long)requestDetails.get("ruleId");
                Integer wFstatusId = (Integer)requestDetails.get("WFStatus");
                Long wFCount = (Long)requestDetails.get("WFCount");
                int currentWorkFlow = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement(wFstatusId, wFCount);
                Boolean isAuthorizedToManage = WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,wFstatusId,new Long(""+currentWorkFlow), loginId);
                request.setAttribute("actionNameList",new JSONObject());
                request.setAttribute("fromIndex",fromIndex);
                responseObj.put("attributeId", attributeId);
                responseObj.put("ascending", sortingOrder);
                if(wfViewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
                    ArrayList<String> uniqIds = new ArrayList<>();
                    for(int index = 0; index < resultList.size(); index++){
                        HashMap hashMap = (HashMap)resultList.get(index);
                        uniqIds.add((String)hashMap.get("OBJECT_GUID"));
                    }
                    responseObj.put("revokedObjDetails",WFAccessCertificationHandler.getRevokedEntitlementList(taskDetailsId,uniqIds,requestId,loginId));
                    responseObj.put("revokeObjAvailable", ACCConstants.REVOKE_POPUP_WF_ACTION_ID.contains(wfTask.getRequestActionId()));
                    responseObj.put("reqAccObjectStatusDetail",certificationCount);
                    responseObj.put("removeObjectFromTask",false);
                }
                request.setAttribute("RANGE", range);
                request.setAttribute("pageNumber", pageNumber);
                request.setAttribute("recordsCount",count);
                request.setAttribute("requestId",requestId);
                request.setAttribute("taskDetailsId", taskDetailsId);
                request.setAttribute("reportId", reportId);
                request.setAttribute("isAuthorizedToManage",isAuthorizedToManage);
            }
            ClientUtil.writeJSONResponse(response,responseObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
