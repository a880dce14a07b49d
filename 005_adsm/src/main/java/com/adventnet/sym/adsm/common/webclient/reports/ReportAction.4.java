package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.reports.SummaryViewHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.gpomgmt.GPOParser;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportAction extends DispatchAction 
{
    public void getDataReportResult (HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String domainName = request.getParameter("selectedDomainName");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            
            JSONObject reportResult = new JSONObject();
            if(reportId.equals(517)) {
                // only an authorized user who generated the report may read its result
                boolean error = false;
                if(!ClientAuthorizationUtil.isAuthorized(request, domainName, reportId)){
                    error = true;
                }else{
                    Long currentLoginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
                    Long reportLoginId = (Long) AdvancedReportsUtil.getDataFromGenerationId(generationId, "LOGIN_ID");
                    if(!currentLoginId.equals(reportLoginId)){
                        error = true;
                    }
                }
                if(error){
                    JSONObject data = new JSONObject();
                    data.put("error", rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied"));
                    reportResult.put("data", data);
                }else{
                    reportResult = GPOParser.getReportResult(request, rb);
                }
            }
            else if(reportId.equals(525)){
                System.getProperty("product.home");
                String searchText = request.getParameter("searchText");
                HttpSession session = request.getSession();
                GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean");
                String filePath = gpoMgmtBean.getFilePath(request.getParameter("generationId"));
                AdventNetResourceBundle reportRb = gpoMgmtBean.getGPOReportRb(generationId);
                if(reportRb == null){
                    reportRb = rb;
                }
                reportResult = GPOReportResultUtil.compareGPOSettings(filePath, domainName, reportRb, searchText);
            }
            ClientUtil.writeJSONResponse(response, reportResult);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getReportResultLayout (HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();

            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Long[] actionIds = authObject.getActionArray();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            String action = "";
            if(request.getParameter("action")!= null){
            	action = request.getParameter("action");
            }
            String isDataReport="false";
            if(request.getParameter("isDataReport") != null) {
                isDataReport = request.getParameter("isDataReport");
            }
            Row reportDetailsRow = ReportHandler.getReportDetailsRow(reportId);
            String className = (String) reportDetailsRow.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            AbstractListener listener = (AbstractListener) (classToInvoke.newInstance());
            listener.init(request, reportDetailsRow);

            JSONObject reportResult = new JSONObject();
            String outPutFilterDisplayName = null;
            String generationTime = null;
            JSONArray outputFiltersJSON = new JSONArray();
            
            if(generationId.compareTo(-1L) != 0) {
                Row r = ReportHandler.getGeneratedReportDetails(generationId, loginId);
                Long time = (Long) r.get("CREATION_TIME");
                generationTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time));
                ArrayList<Hashtable<String, ArrayList<Hashtable<String, Object> >>> cvcInputList = ReportResultInputUtil.getCVCSelectedInputList(reportId, generationId, Integer.valueOf(-1), null);
                ArrayList<Hashtable<String, Object>> outputFiltersList = listener.getReportInputParam(cvcInputList);
                outPutFilterDisplayName = StrUtil.getOutputFiltersDisplayValue(outputFiltersList, RVCConstants.RVC_OP_FILTERS_LIST_TRIM_SIZE,"objectName");
                outputFiltersJSON = FcJSONUtility.listToJSONArray(outputFiltersList);
            }

            if(isDataReport.equals("true")) { // no i18n
                if(reportId.equals(517) || reportId.equals(521) || reportId.equals(526) ) {
                    GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean"); // no i18n
                    String filePath = gpoMgmtBean.getFilePath(String.valueOf(generationId));
                    AdventNetResourceBundle reportRb = gpoMgmtBean.getGPOReportRb(generationId);
                    if (reportRb == null) {
                        reportRb = rb;
                    }
                    JSONObject polSettings = null;
                    JSONObject finalData = new JSONObject(); 
                    if(reportId.equals(517)) {
                        polSettings = GPOParser.parseGpoReport(filePath, request.getParameter("domainName"), reportRb, reportId);
                        JSONArray polSettingsTableData = GPOParser.getTableData(polSettings, reportRb);
                        finalData.put("tableView", polSettingsTableData);
                        finalData.put("domainName", request.getParameter("domainName"));
                    }
                    else {
                        polSettings = GPOParser.parseRSOPGPOReport(filePath, rb, loginId, request.getParameter("domainName"));
                    }
                    finalData.put("accordionView", polSettings);
                    reportResult.put("data", finalData);
                    reportResult.put("generationTime", generationTime);
                    ClientUtil.writeJSONResponse(response, reportResult);
                    return;
                }else if(reportId.equals(518)){
                    StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(generationId);
                    JSONObject finalData = new JSONObject();
                    if(dynamicUpdator != null){         
                        finalData = dynamicUpdator.getJSONObject(rb);
                        reportResult.put("isCompleted",dynamicUpdator.isCompleted());
                    }else{          
                        reportResult.put("isCompleted",true);
                    }
                    reportResult.put("data", finalData.getJSONObject("data"));
                    reportResult.put("generationTime", generationTime);
                    
                    ClientUtil.writeJSONResponse(response, reportResult);
                    return;
                }else if(reportId.equals(525)) {
                    GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean");
                    String filePath = gpoMgmtBean.getFilePath(String.valueOf(generationId));
                    AdventNetResourceBundle reportRb = gpoMgmtBean.getGPOReportRb(generationId);
                    if (reportRb == null) {
                        reportRb = rb;
                    }
                    reportResult.put("data", GPOReportResultUtil.compareGPOSettings(filePath, request.getParameter("domainName"), reportRb, null));
                    reportResult.put("generationTime", generationTime);
                    ClientUtil.writeJSONResponse(response, reportResult);
                    return;
                }
            }
            JSONArray attributeIds = new JSONArray(); 
            JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId, rb, attributeIds);
            JSONObject reportResultFilter = new JSONObject();
            reportResultFilter.put("outPutFilterDisplayName", outPutFilterDisplayName);
            reportResultFilter.put("isRVOutputFilterAvailable", listener.isResultViewOutputFilterAvailable());
            reportResultFilter.put("filterDivLabelText", rb.getString(listener.getOutputFilterLabelText()));
            reportResultFilter.put("outputFiltersList", outputFiltersJSON);
            reportResult.put("outputCheckboxFiltersList", listener.outputCheckboxFiltersList());
            reportResult.put("generationTime", generationTime);
            reportResult.put("columns", columns);
            reportResult.put("hasPermissionColumn", listener.isPermissionColumnIncluded());
            reportResult.put("hasViewACESColumn", listener.isViewAceColumnIncluded());
            reportResult.put("attributeIds", attributeIds);
        	reportResult.put("pageNavigation", ReportClientUtil.getDefaultNavigationConfig(loginId));
            if (action.equalsIgnoreCase("showlist")) {
            	reportResult.put("mgmtAction", getReportToMgmtActions(reportId, loginId, actionIds, request));
            }else{
            	JSONObject mgmtAction = new JSONObject();
            	mgmtAction.put("reportActions", new JSONArray());
            	mgmtAction.put("menus", new JSONArray());
            	mgmtAction.put("workFlowMenus", new JSONArray());
            	reportResult.put("mgmtAction", mgmtAction);
            }
            reportResult.put("reportResultFilter", reportResultFilter);
            
            boolean isAddCustomAttributeLinkAuthorized = false;
            String baseTableName = (String)reportDetailsRow.get("BASE_TABLE_NAME");
            String customAttributTables[] ={"ADSMUserGeneralDetails","ADSMGroupGeneralDetails","ADSMComputerGeneralDetails","ADSMMRGeneralDetails"};
            if( ClientUtil.checkAuthorization(request, DelegationUtil.ADMINTAB.LDAP_ATTRIBUTES.getValue()) &&  Arrays.asList(customAttributTables).contains(baseTableName)  ){
                isAddCustomAttributeLinkAuthorized = true;
            }
            reportResult.put("isAddCustomAttributeLinkAuthorized", isAddCustomAttributeLinkAuthorized);
            
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(reportResult.toString());
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getReportResultLayoutWithTab (HttpServletRequest request, HttpServletResponse response) {
        try {
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                Long generationId = Long.parseLong(request.getParameter("generationId"));
                Row reportDetailsRow = ReportHandler.getReportDetailsRow(reportId);
                String className = (String) reportDetailsRow.get("CLASS_NAME");
                Class classToInvoke = Class.forName(className.trim());
                AbstractListener listener = (AbstractListener) (classToInvoke.newInstance());
                listener.init(request, reportDetailsRow);
                
                
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                
                JSONObject columnsJSON = new JSONObject();
                JSONObject tabViewTypesJSON = new JSONObject();
                ArrayList tabListArr = ReportInputUtil.getReportTabList(reportId, rb);
                JSONObject tabviewVspageNavigationData = new JSONObject();
            	JSONObject pageNavigationData;
            	
            	if (Arrays.asList(ReportsUtil.SECURITYACES_SYNC_REPORTS).contains(reportId)) {
            		pageNavigationData = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "SecurityReportResult");
            	} else if (Arrays.asList(ReportsUtil.GROUPBY_VIEW_SUPPORTED_REPORTIDS).contains(reportId)) {
            		pageNavigationData = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "NTFSReportResult");
            	} else {
            		pageNavigationData = ReportClientUtil.getDefaultNavigationConfig(loginId);
            	}
                
                JSONArray reportViewTypes = ReportResultUtil.getReportViewTypes(reportId, rb);
                JSONArray viewFilterList = ReportResultUtil.getReportFilters(reportId, rb);
                for(int i=0;i<tabListArr.size();i++){
                    Hashtable tabHash = (Hashtable) tabListArr.get(i);
                    Integer tabId = (Integer) tabHash.get("TAB_ID");
                    String objectClass = (String) tabHash.get("OBJECT_CLASS");
                    JSONObject viewVsColumns = new JSONObject();
                    JSONObject viewVsPageNavigationData = new JSONObject();

                    JSONArray viewTypesJSON = new JSONArray();
                    for(int j=0;j<reportViewTypes.length();j++){
                        JSONObject viewTypeJSON = reportViewTypes.getJSONObject(j);
                        String viewType = viewTypeJSON.getString("VIEW_TYPE");
                        if(viewType.equalsIgnoreCase("summary")){
                            continue;
                        }
                        Long viewId = viewTypeJSON.getLong("VIEW_ID");
                        String navigationText = viewTypeJSON.getString("NAVIGATION_TEXT");

                        JSONObject groupViewConfig = ReportResultUtil.getReportGroupViewConfig(tabId, viewId, rb);
                        groupViewConfig.put("NAVIGATION_TEXT", navigationText);
                        JSONArray attributeIds = new JSONArray();
                        if(reportId.intValue() == 953){
                            objectClass = null;
                        }
                        JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(reportId, objectClass, loginId, rb, attributeIds);
                        groupViewConfig.put("attributeIds", attributeIds);
                        viewVsColumns.put(viewId.toString(), columns);
                        viewVsPageNavigationData.put(viewId.toString(), pageNavigationData);
                        viewTypesJSON.put(groupViewConfig);
                    }
                    tabViewTypesJSON.put(tabId.toString(), viewTypesJSON);
                    tabviewVspageNavigationData.put(tabId.toString(), viewVsPageNavigationData);
                    columnsJSON.put(tabId.toString(), viewVsColumns);
                }
                
                JSONObject reportResult = new JSONObject();
                if(generationId.compareTo(-1L) != 0) {
                    Row r = ReportHandler.getGeneratedReportDetails(generationId, loginId);
                    Long time = (Long) r.get("CREATION_TIME");
                    String generationTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time));
                    ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                    Long[] actionIds = authObject.getActionArray();
                    ArrayList<Hashtable<String, ArrayList<Hashtable<String, Object> >>> cvcInputList = ReportResultInputUtil.getCVCSelectedInputList(reportId, generationId, Integer.valueOf(-1), null);
                    ArrayList<Hashtable<String, Object>> list = listener.getReportInputParam(cvcInputList);
                    String outPutFilterDisplayName = StrUtil.getOutputFiltersDisplayValue(list, RVCConstants.RVC_OP_FILTERS_LIST_TRIM_SIZE, "objectName");
                    JSONArray cvcInputJSON = ReportResultInputUtil.getCVCSelectedInputJSONArray(reportId, generationId, Integer.valueOf(-1), null);
                    JSONArray outputFiltersJSON = listener.getReportInputParam(cvcInputJSON);
                    JSONObject reportResultFilter = new JSONObject();
                    reportResultFilter.put("outPutFilterDisplayName", outPutFilterDisplayName);
                    reportResultFilter.put("isRVOutputFilterAvailable", listener.isResultViewOutputFilterAvailable());
                    reportResultFilter.put("filterDivLabelText", rb.getString(listener.getOutputFilterLabelText()));
                    reportResultFilter.put("outputFiltersList", outputFiltersJSON);
                    reportResult.put("generationTime", generationTime);
                    reportResult.put("exportDescription", (String)r.get("DESCRIPTION"));
                    reportResult.put("mgmtAction", getReportToMgmtActions(reportId, loginId, actionIds, request));
                    reportResult.put("reportResultFilter", reportResultFilter);
                }
                

                reportResult.put("columns", columnsJSON);
                reportResult.put("tabVsViews", tabViewTypesJSON);
                reportResult.put("pageNavigation", tabviewVspageNavigationData);
                reportResult.put("summaryFilters", SummaryViewHandler.getSummaryFilters(reportId, rb));
                JSONArray tabList = FcJSONUtility.listToJSONArray(tabListArr);
                reportResult.put("tabs", tabList);
                reportResult.put("viewList", reportViewTypes);
                reportResult.put("viewFilterList", viewFilterList);
                response.setContentType("application/json");
                response.getWriter().write(reportResult.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getDynamicUpdateLayout (HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long.parseLong(request.getParameter("generationId"));
            AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();

            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONArray attributeIds = new JSONArray();
            JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId, rb, attributeIds);

            responseObj.put("columns", columns);
            responseObj.put("hasPermissionColumn", listener.isPermissionColumnIncluded());
            responseObj.put("hasViewACESColumn", listener.isViewAceColumnIncluded());
            responseObj.put("attributeIds", attributeIds);
        	responseObj.put("pageNavigation", ReportClientUtil.getDefaultNavigationConfig(loginId)); 
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void generateDataReport (HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject generationDetails = new JSONObject();
            AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
            
            Boolean isFreeEdition = LicenseMgr.getInstance().isFreeEdition();
            if(isFreeEdition) {
                generationDetails.put("error", rb.getString("admp.reports.professional_license_restriction"));
            }else {
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                Row row = ReportHandler.getReportDetailsRow(reportId);
                String className = (String) row.get("CLASS_NAME"); // no i18n
                Class classToInvoke = Class.forName(className.trim());
                AbstractListener listener = (AbstractListener) (classToInvoke.newInstance());
                
                listener.init(request, row);
                
                boolean isReportRunning = true;
                String dynamicHandlerClassName = "com.adventnet.sym.adsm.common.webclient.statusupdater.ReportStatusUpdater";
                StatusUpdater statusUpdater = (StatusUpdater)Class.forName(dynamicHandlerClassName).newInstance();
                
                listener.errorMessage = null;
                listener.setStatusController(statusUpdater);
                Long generationId = ReportController.getInstance().generateReport(reportId,request, response, listener);
                generationDetails.put("generationId", generationId);
                generationDetails.put("isReportRunning", isReportRunning);
                
            }
            
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(generationDetails.toString());
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
