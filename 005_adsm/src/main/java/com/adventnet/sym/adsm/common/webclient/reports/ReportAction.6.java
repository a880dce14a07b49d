package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.statusupdater.RVMgmtResultStatusUpdater;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportAction extends DispatchAction {

    /**
     * This method return the progress of the given generation Id
     * @param request
     * @param response
     */
    public void getReportRunStatus(HttpServletRequest request, HttpServletResponse response) {
    
        try {
            JSONObject runStatus = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId =  Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            String isDataReport = "false";
            if(request.getParameter("isDataReport") != null) {
              isDataReport = request.getParameter("isDataReport");
            }
            if(isDataReport.equals("false")){
                runStatus.put("isResultAvailable", true);
                boolean isResultAvailable = false;
                if((reportId.intValue() == 954) || (reportId.intValue() == 958)) {
                    isResultAvailable = true;
                }
                else if(Arrays.asList(ReportsUtil.SECURITYACES_SYNC_REPORTS).contains(reportId)){
                    isResultAvailable = AdvancedReportsUtil.isResultAvailableForGenerationId(generationId,reportId,loginId);
                }
                else if(Arrays.asList(ReportsUtil.GROUPBY_VIEW_SUPPORTED_REPORTIDS).contains(reportId)){
                    isResultAvailable = ReportESUtil.isResultAvailableForGenerationId(generationId);
                }
                else if(Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId)){
                    isResultAvailable = AdvancedReportsUtil.isResultAvailableForGenerationId(generationId);
                }
                else {
                    isResultAvailable = AdvancedReportsUtil.isResultAvailableForGenerationId(generationId,reportId,loginId);
                }
                if(!isResultAvailable){
                    runStatus.put("isResultAvailable", false);
                    String statusErrorMessage = rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input");

                    DataObject errorDetails = CommonUtil.getPersistence().get("ReportResultErrorDetails", new Criteria(Column.getColumn("ReportResultErrorDetails", "REPORT_GENERATION_ID"), generationId, 0).and(new Criteria(Column.getColumn("ReportResultErrorDetails", "INPUT_NAME"), "__overallstatusmsg__", 0)));
                    if (!errorDetails.isEmpty()) {
                        statusErrorMessage = (String) errorDetails.getFirstRow("ReportResultErrorDetails").get("ERROR_MESSAGE");
                    }
                    runStatus.put("errorMessage", statusErrorMessage);
                }
            }
            else {
                if(session.getAttribute("GPOMgmtBean") == null) {
                    session.setAttribute("GPOMgmtBean", new GPOMgmtBean());
                }
                GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean");
                if(reportId.equals(517) || reportId.equals(525) || reportId.equals(521) || reportId.equals(526)){
                    if(gpoMgmtBean.getFilePath(String.valueOf(generationId)) != null) {
                        runStatus.put("isResultAvailable", true);
                    }
                    else {
                        runStatus.put("isResultAvailable", false);
                    }
                }
                else if(reportId.equals(518)) {
                    StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(generationId);
                    if((dynamicUpdator != null) && dynamicUpdator.getJSONObject(rb).getBoolean("isCompleted")){
                        runStatus.put("isResultAvailable", true);
                    }
                    else {
                        runStatus.put("isResultAvailable", false);
                    }
                }
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(runStatus.toString());
            out.flush();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method returns the result rows of the given generation Id
     * @param request
     * @param response
     */
    public void getReportResultRows(HttpServletRequest request, HttpServletResponse response) {

        try {
            JSONObject resultRows = new JSONObject();
            
            // Authorization for the reports tab before proceeding further
            if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.REPORT_TAB_ACTION_ID)){
                resultRows.put("isAuthorized", false);
            }
            else {
                String viewOf = "Default";
                JSONObject getparams = new JSONObject(request.getParameter("params"));
                if(getparams.has("viewOf") && getparams.get("viewOf") != null) {
                    viewOf = (String) getparams.get("viewOf");
                }

                HttpSession session = request.getSession();
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                Long actionId = ClientUtil.getActionId(reportId);
                AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
                Long generationId = Long.parseLong(request.getParameter("generationId"));
                
                //Authorization based on domain
                if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
                    if (!checkDomainBasedAuthorization(generationId, request, actionId)) {
                        resultRows.put("isAuthorized", false);
                        response.setContentType("application/json");
                        PrintWriter out = response.getWriter();
                        out.println(resultRows.toString());
                        out.flush();
                        return;
                    }
                }
                JSONObject params = new JSONObject(request.getParameter("params"));
                JSONObject pageNavigateData = params.getJSONObject("pageNavigateData");
                boolean isNavigate = pageNavigateData.getBoolean("isNavigate");
                if(isNavigate) {
                    NavigateRangeUtil.setDefaultRange("ReportResult", pageNavigateData.getInt("range"), loginId);
                }
                JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(reportId, null, loginId, rb,new JSONArray(), viewOf);
                params.put("columns", columns);
                resultRows = ReportResultUtil.getReportResultRows(loginId, reportId, generationId, params, request);
                resultRows.put("resultrows", ReportResultUtil.getUICustomizedData(columns,  resultRows.getJSONArray("resultRows"), resultRows.getJSONObject("multipleValuesSids"), loginId, listener, resultRows.getString("uniqueColumn"), false, false, viewOf));
                resultRows.put("columns", columns);
                
                JSONArray resultrowsTemp = resultRows.optJSONArray("resultrows");
                if(resultrowsTemp != null && resultrowsTemp.length() != 0) {
                    if(listener.isMultiDC()){
                        // Multi-DC audit rows are registered under the generation id plus 1000
                        Criteria crit = new Criteria(Column.getColumn("ADSADSyncMultiDCResultsAudit", "REG_ID"), generationId + 1000L, 0);
                        crit = crit.and(new Criteria(Column.getColumn("ADSADSyncMultiDCResultsAudit", "IS_SUCCESS"), false, 0));
                        DataObject dataObj = CommonUtil.getPersistence().get("ADSADSyncMultiDCResultsAudit", crit);
                        if(!dataObj.isEmpty()) {
                            int count = 0;
                            Iterator it = dataObj.getRows("ADSADSyncMultiDCResultsAudit");
                            
                            JSONArray errJSONArray = new JSONArray();
                            while(it.hasNext()) {
                                Row r = (Row)it.next();
                                String dcName = (String)r.get("DC_NAME");
                                String errMsg = (String)r.get("STATUS_MESSAGE");
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("INPUT_NAME", dcName);                                                      
                                jsonObject.put("ERROR_MESSAGE", rb.getString(errMsg));
                                errJSONArray.put(jsonObject);
                                count++;
                            }
                            resultRows.put("errMsg", errJSONArray);
                        }
                    }
                    else {                    
                        DataObject errorDetails = CommonUtil.getPersistence().get("ReportResultErrorDetails", new Criteria(Column.getColumn("ReportResultErrorDetails", "REPORT_GENERATION_ID"), generationId, 0).and(new Criteria(Column.getColumn("ReportResultErrorDetails", "INPUT_NAME"), "__overallstatusmsg__", 1)));
                        if (!errorDetails.isEmpty()) {
                            JSONArray errMsg = new JSONArray();
                            Iterator iter = errorDetails.getRows("ReportResultErrorDetails");
                            while(iter.hasNext()) {
                                Row r = (Row) iter.next();
                                JSONObject errJson = new JSONObject();
                                errJson.put("INPUT_NAME", (String) r.get("INPUT_NAME"));
                                errJson.put("ERROR_MESSAGE", (String) r.get("ERROR_MESSAGE"));
                                errMsg.put(errJson);
                            }
                            resultRows.put("errMsg", errMsg);
                        }
                    }
                }
                resultRows.put("pageNavigateData", pageNavigateData);
                resultRows.put("hasPermissionColumn", listener.isPermissionColumnIncluded());
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(resultRows.toString());
            out.flush();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Method to check domain based authorization
     * @param generationId
     * @param request
     * @param actionId
     * @return result
     */
    private boolean checkDomainBasedAuthorization(Long generationId, HttpServletRequest request, Long actionId) {
        boolean result = true;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0));
            query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
            query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "DOMAINS"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if ((dataObject != null) && (dataObject != null)) {
                Row row = dataObject.getFirstRow("ADSMObjectGenerationDetails");
                if(row.get("DOMAINS") != null){
                    JSONArray domainArray = new JSONArray((String)row.get("DOMAINS"));
                    for(int i =0 ; i < domainArray.length();i++){
                        if(!ClientAuthorizationUtil.isAuthorized(request, domainArray.getString(i), actionId)){
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This method returns the grouped result rows of the given generation Id
     * @param request
     * @param response
     */
    public void getReportGroupResultRows(HttpServletRequest request, HttpServletResponse response) {

        try {
            JSONObject resultRows = new JSONObject();
            HttpSession session = request.getSession();
            // Authorization for the reports tab before proceeding further
            if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.REPORT_TAB_ACTION_ID)){
                resultRows.put("isAuthorized", false);
            }
            else {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                Long generationId = Long.parseLong(request.getParameter("generationId"));
                JSONObject params = new JSONObject(request.getParameter("params"));
                JSONObject pageNavigateData = params.getJSONObject("pageNavigateData");
                boolean isNavigate = pageNavigateData.getBoolean("isNavigate");
                if(isNavigate) {
                    if(Arrays.asList(ReportsUtil.SECURITYACES_SYNC_REPORTS).contains(reportId)){
                        NavigateRangeUtil.setDefaultRange("SecurityReportResult", pageNavigateData.getInt("range"), loginId);
                    }
                    else if(Arrays.asList(ReportsUtil.GROUPBY_VIEW_SUPPORTED_REPORTIDS).contains(reportId)){
                        NavigateRangeUtil.setDefaultRange("NTFSReportResult", pageNavigateData.getInt("range"), loginId);
                    }
                }
                Integer objectId = params.getInt("tabId");
                String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId).getObjectClass();
                if(objectClass.equalsIgnoreCase("Security")) {
                    objectClass = null;
                }
                JSONArray columns = ReportAttributeHandler.getInstance().getViewIndexFieldColumns(reportId, objectClass, loginId, rb,new JSONArray());
                params.put("columns", columns);
                if(Arrays.asList(ReportsUtil.SECURITYACES_SYNC_REPORTS).contains(reportId)){
                    resultRows = ReportESUtil.getSecurityReportGroupResultRows(loginId, reportId, generationId, params, request);
                }
                else if(Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId)){
                    resultRows = ReportESUtil.getSecurityRiskReportGroupResultRows(loginId, reportId, generationId, params, request);
                }
                else if(Arrays.asList(ReportsUtil.GROUPBY_VIEW_SUPPORTED_REPORTIDS).contains(reportId)) {
                    resultRows = ReportESUtil.getReportGroupResultRows(loginId, reportId, generationId, params, request);
                }
                else{
                    resultRows = ReportResultUtil.getReportGroupResultRows(loginId, reportId, generationId, params, request);
                }
                resultRows.put("columns", params.getJSONArray("columns"));
                resultRows.put("sortAttribId", params.optInt("sortAttribId",-1));                
                DataObject errorDetails = CommonUtil.getPersistence().get("ReportResultErrorDetails", new Criteria(Column.getColumn("ReportResultErrorDetails", "REPORT_GENERATION_ID"), generationId, 0).and(new Criteria(Column.getColumn("ReportResultErrorDetails", "INPUT_NAME"), "__overallstatusmsg__", 1)));
                if(!errorDetails.isEmpty()) {
                    JSONArray errMsg = new JSONArray();
                    Iterator iter = errorDetails.getRows("ReportResultErrorDetails");
                    while(iter.hasNext()) {
                        Row r = (Row) iter.next();
                        JSONObject errJson = new JSONObject();
                        errJson.put("INPUT_NAME", (String) r.get("INPUT_NAME"));
                        errJson.put("ERROR_MESSAGE", (String) r.get("ERROR_MESSAGE"));
                        errMsg.put(errJson);
                    }
                    resultRows.put("errMsg", errMsg);
                }
                Boolean isFilterApplied = Boolean.FALSE;
                if(params.has("filterText") && !params.getString("filterText").isEmpty()){
                    resultRows.put("filterText", params.getString("filterText"));
                    isFilterApplied = Boolean.TRUE;
                }
                if (params.has("isChartFilter") && !isFilterApplied) {
                    boolean filter = params.getBoolean("isChartFilter");
                    String filterText = ReplicationUtil.getChartFilterText(params.getJSONObject("searchText"), rb);
                    resultRows.put("filterText", filterText);
                }
                if (params.has("currentFilterStatus") && !params.getString("currentFilterStatus").isEmpty()) {
                    resultRows.put("lastFilterStatus", params.getString("currentFilterStatus"));
                }
                resultRows.put("sortAttribId", params.optInt("sortAttribId",-1));
                response.setContentType("application/json");
                response.getWriter().write(resultRows.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * This method will process the apply mgmt Action
     * @param request
     * @param response
     */
    public void mgmtAction(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Hashtable params = new Hashtable();
            JSONObject responseObj = new JSONObject();
            ResourceBundleMgr.getInstance().getBundle(request);
            String action = request.getParameter("action");
            if(action.equalsIgnoreCase("Apply")) {
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                Long generationId = Long.parseLong(request.getParameter("generationId"));
                String domainStringList = request.getParameter("domainName");
                AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
                params.put("listener",listener);
                String srcTableName = null;
                Long menuId = null;
                if(request.getParameter("menuId") != null){
                    menuId = Long.parseLong(request.getParameter("menuId"));
                    params.put("menuId",menuId);
                }
                if(request.getParameter("mgmtReportId") != null) {
                    
                    Integer mgmtReportId = Integer.parseInt(request.getParameter("mgmtReportId"));
                    params.put("mgmtReportId", mgmtReportId);
                    DataObject obj = ReportHandler.getReportDetails(mgmtReportId);
                    Row r = obj.getFirstRow("ADSMReports");
                    if(ReplicationUtil.isReplicationReport(reportId)){
        	                listener.mgmtResultTableName = "ADSMReplMgmtResult";
        	            }
        	            else{
        		     listener.mgmtResultTableName = (String) r.get("RESULT_TABLE_NAME");
        	            }
                    srcTableName = (String) r.get("BASE_TABLE_NAME");
                    
                }
                 if(request.getParameter("actionInput") != null) {
                    AdmpInput admpInput = new AdmpInput(new JSONObject(request.getParameter("actionInput")));
                    params.put("mgmtActionInput", admpInput);
                }                
                Integer mgmtReportId = Integer.parseInt(request.getParameter("mgmtReportId"));
                JSONObject selectedSidsJson = new JSONObject(request.getParameter("selectedSids"));
                
                JSONObject paramJSON = null;
                if(selectedSidsJson.getBoolean("checkAllUsers")){
                    if(request.getParameter("dbFilterDetails") != null) {
                        String dbFilterDetailStr = request.getParameter("dbFilterDetails");
                        JSONObject dbFilterDetails = new JSONObject(dbFilterDetailStr);
                        params.put("dbFilterDetails", dbFilterDetails);
                    }
                    if(request.getParameter("param") != null) {                  
                        String paramStr = request.getParameter("param");                        
                        paramJSON = new JSONObject(paramStr);
                    }
                    Integer objectId = selectedSidsJson.getInt("objectId");
                    params.put("objectId", objectId);
                    params.put("oldReportId",reportId);
                }
                ArrayList selectedSidList = ReportResultInputUtil.getSelectedSids(selectedSidsJson, null, paramJSON, listener.resultTableName, generationId, srcTableName,null,null,listener,params,null);
                String description = "Reports to On the fly management from report : "+reportId+" to mgmtAction : "+mgmtReportId;
                listener.mgmtGenerationId = ReportClientUtil.copyUserResult(selectedSidList, mgmtReportId, listener.mgmtResultTableName, loginId, description);
                StatusUpdater statusUpdater = new RVMgmtResultStatusUpdater();
                statusUpdater.init(null,null);
                listener.setStatusController(statusUpdater);
                listener.setGenerationId(request);
                listener.isBulkModification = Boolean.TRUE;
                
                ArrayList tableNames = new ArrayList();
                if(listener != null){
                	tableNames.add(listener.baseTableName);
                }
                params.put("tableNames",tableNames);   
                ReportController.getInstance().mgmtAction(listener.mgmtGenerationId, request, params, listener );
                request.setAttribute("listener : ", listener);
                responseObj.put("mgmtGenerationId",listener.mgmtGenerationId);
                responseObj.put("mgmtReportId", mgmtReportId);
                responseObj.put("menuId", menuId);
                
            }
            else if(action.equalsIgnoreCase("Stop")){
                Long mgmtGenerationId = Long.parseLong(request.getParameter("mgmtGenerationId"));
                StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(mgmtGenerationId);
                dynamicUpdator.setProgressTask(StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue());
                AbstractListener listener = ReportController.getInstance().getListener(mgmtGenerationId);
                listener.stop(request);
            }
            else if(action.equalsIgnoreCase("showModifyUserResult")){ 
            }
            responseObj.put("moreText", "admp.reports.common.reporttablinks.more");
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
