package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.integration.CSVDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.io.File;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction
{
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    public void getAutomationDetailsForConfigId(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {
        JSONObject responseObj = new JSONObject();

        if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }

        //get login id
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

        //get adventnet resource bundle
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

        //get the params and prepare the json
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);

        responseObj = ADMPExternalDSHistoryReportUtil.getAutomationDetailsForConfigId(requestObj, loginId, rb);

        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void exportReport(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {

        JSONObject responseObj = new JSONObject();

        if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }

        //get login id
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

        //get adventnet resource bundle
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        //get the report id and format from request
        Long reportId = Long.valueOf(request.getParameter("reportId"));
        String format = request.getParameter("format");

        //create obj of ExportExternalDSHistoryReport class and handover request control to it
        ExportExternalDSHistoryReport reportClass = new ExportExternalDSHistoryReport();
        reportClass.exportDataSourceHistoryReport(reportId, format, loginId, response, request, rb);

    }

    public void deleteExistingSearchAndDisplayColumns(String tableName, int objectId, AdventNetResourceBundle rb)
            throws Exception
    {
        try {
            sIMFLogger.log(Level.INFO, "Deleting existing values in - ", tableName);
            DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SEARCH_PROFILE_ID"), SearchProfileConstants.REST_API_SEARCH_PROFILE_ID, 0);
            criteria = criteria.and(Column.getColumn(tableName, "OBJECT_ID"), objectId, 0);
            deleteQuery.setCriteria(criteria);
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
        }
    }

    public void getAttributeDetails(JSONObject attribIdVsAttribLdapName, JSONObject attribIdVsAttribDispName, JSONArray columns)
    {
        try {
            String[] attribIds = FcJSONUtility.getStringArray(columns);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ReportsUtil.ADSM_ATTRIBUTE_DETAILS));
            selectQuery.addSelectColumn(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "ATTRIB_LDAP_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "ATTRIB_DISP_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "ATTRIB_ID"));
            Criteria criteria = new Criteria(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "ATTRIB_ID"), attribIds, 8);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if (dataObject == null || dataObject.isEmpty()) {
                return;
            }
            Iterator it = dataObject.getRows(ReportsUtil.ADSM_ATTRIBUTE_DETAILS);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String attribId = String.valueOf(row.get("ATTRIB_ID"));
                attribIdVsAttribLdapName.put(attribId, (String) row.get("ATTRIB_LDAP_NAME"));
                attribIdVsAttribDispName.put(attribId, (String) row.get("ATTRIB_DISP_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addNewSearchAndDisplayColumns(String tableName, int objectId, JSONArray columns, AdventNetResourceBundle rb)
            throws Exception
    {
        try {
            sIMFLogger.log(Level.INFO, "Adding new configuration values for rest api in table - ", tableName);
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            JSONObject attribIdVsAttribLdapName = new JSONObject();
            JSONObject attribIdVsAttribDispName = new JSONObject();
            getAttributeDetails(attribIdVsAttribLdapName, attribIdVsAttribDispName, columns);
            for (int i = 0; i < columns.length(); i++) {
                Row row = new Row(tableName);
                row.set("SEARCH_PROFILE_ID", 8);
                row.set("OBJECT_ID", objectId);
                row.set("ATTRIB_ID", columns.get(i));
                row.set("ATTRIB_LDAP_NAME", attribIdVsAttribLdapName.get(columns.getString(i)));
                row.set("ATTRIB_DISP_NAME", attribIdVsAttribDispName.get(columns.getString(i)));
                if (tableName.equalsIgnoreCase("ADSMSPSearchColumns")) {
                    String ldapCriteria = "(" + attribIdVsAttribLdapName.getString(columns.getString(i)) + "=%searchString%)";
                    row.set("LDAP_CRITERIA", ldapCriteria);
                }
                row.set("PRIORITY", i + 1);
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
        }
    }

    public JSONObject saveConfiguraion(int objectId, JSONArray searchColumns, JSONArray displayColumns, AdventNetResourceBundle rb)
    {
        JSONObject message = new JSONObject();
        try {
            sIMFLogger.log(Level.INFO, "saving configuration of rest api for object id - ", objectId);
            deleteExistingSearchAndDisplayColumns("ADSMSPSearchColumns", objectId, rb);
            deleteExistingSearchAndDisplayColumns("ADSMSPDisplayColumns", objectId, rb);
            addNewSearchAndDisplayColumns("ADSMSPSearchColumns", objectId, searchColumns, rb);
            addNewSearchAndDisplayColumns("ADSMSPDisplayColumns", objectId, displayColumns, rb);
            message.put("status", "success");
            message.put("statusMessage", rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_saved"));
        } catch (Exception e) {
            message.put("status", "error");
            message.put("statusMessage", e.getMessage());
        }
        return message;
    }

    public void saveRestApiConfiguration(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject responseObj = new JSONObject();
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        int objectId = requestObj.getInt("objectId");
        JSONArray searchColumns = requestObj.getJSONArray("searchColumns");
        JSONArray displayColumns = requestObj.getJSONArray("displayColumns");
        responseObj = saveConfiguraion(objectId, searchColumns, displayColumns, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void isValidDateTimeFormat(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {

        JSONObject responseObj = new JSONObject();

        if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }

        String dateTimeFormat = request.getParameter("dateTimeFormat");
        responseObj.put("isValidFormat", DateTimeUtil.isValidDateTimeFormat(dateTimeFormat));
        ClientUtil.writeJSONResponse(response, responseObj);

    }
    
    public void getCustomAuthWebhookData(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject responseObj = new JSONObject();

        String appId = request.getParameter("appId");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        
        responseObj.put("isEnvVarActionAuthorized", true);
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }

        Hashtable customConfigDetails = ADMPExternalHCMUtil.getCustomHRAccountDetails(new JSONObject().put("appid", appId),rb,false,true);
        
        responseObj.put("customConfigDetails", FcJSONUtility.mapToJSONObject(customConfigDetails));

        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void getCSVDetails(HttpServletRequest request,
            HttpServletResponse response)
        throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try {
            Long actionId = 5361L;
            if (!ClientAuthorizationUtil.isAuthorized(request, actionId)) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            
            Long appID = ADMPExternalHCMUtil.getAppIdForHCM("integratedCSV");
            Long instanceID = ADMPExternalHCMUtil.getInstanceId(appID);
            
            LinkedHashMap<Long,String> webhookIdVsURL = ADMPExternalHCMUtil.getAvailableWebhookDetails(appID);
            JSONArray settingsList = new JSONArray();
            if(!webhookIdVsURL.isEmpty()) {
                String missingFile = "";
                int index = 1;
                for(Long webhookID : webhookIdVsURL.keySet()){
                    JSONObject detail = new JSONObject();
                    String csvPath = webhookIdVsURL.get(webhookID);
                    String identifier = "CSV "+index++;
                    detail.put("identifier", identifier);
                    detail.put("webhookID",webhookID);
                    detail.put("path",csvPath);
                    detail.put("oldPath", csvPath);
                    settingsList.put(detail);

                    File file = new File(csvPath);

                    if(!file.exists()) {
                        if(missingFile.isEmpty()) {
                            missingFile += identifier;
                        } else {
                            missingFile += ", "+identifier;
                        }
                    }
                }
                if(!missingFile.isEmpty()){
                    responseObj.put("fileStatus", "warning");
                    responseObj.put("fileStatusMessage", ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.admin.integraton.csv.csv_files_missing"),missingFile)));
                }
            }
            
            
             Boolean isMgmtAutomationActionAuthorized = ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
             
            JSONArray inputConfigs = 
                    ADMPExternalHCMUtil.getInputConfigs(instanceID, ADMPExternalHCMUtil.getExternalAppName(appID), rb, isMgmtAutomationActionAuthorized);
            
            boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("integratedCSV");
            Boolean csvConfigured = !settingsList.isEmpty();
            
            JSONObject ldapAttrList = DBDataSourceUtil.getLdapAttrList();
            responseObj.put("ldapAttrList", ldapAttrList);
            responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
            responseObj.put("APP_ID", appID);
            responseObj.put("APP_INSTANCE_ID", instanceID);
            responseObj.put("inputConfigs", inputConfigs);
            responseObj.put("CSV_CONFIGURED", csvConfigured);
            if(csvConfigured){
            responseObj.put("settingsList", settingsList);
            }
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveCSVDetails(HttpServletRequest request,
            HttpServletResponse response)
        throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try {
            Boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L));
            
            if(!isAuthorized) {
                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);          
            String operation = request.getParameter("operation");
                       
            Long appID = Long.parseLong(request.getParameter("appID"));
            Long appInstanceID = Long.parseLong(request.getParameter("appInstanceID"));
            JSONObject settings = new JSONObject(request.getParameter("settings"));
            String path = settings.getString("path");
            path = path.trim();
            if ( !CommonUtil.isValidStoragePath(path)) {
                responseObj = new JSONObject();
                responseObj.put("status","error" );
                responseObj.put("statusMessage", rb.getString("admp.reports.special_char_validation"));
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            if(operation.equalsIgnoreCase("save")){
                path = path.replace("/", File.separator);
                if(path.matches("^[A-Za-z]:$"))
                {
                    path = path + File.separator;
                }
                Long webhookID = settings.getLong("webhookID");
                if(!ADMPExternalHCMUtil.isDuplicateURL(path)) {
                    Hashtable csvColumnDeails = CSVDataSourceUtil.validateCSVAndGetColumns(path,rb);
                    if(((String)csvColumnDeails.get("statusMessage")).equalsIgnoreCase("success")) {
                        
                        if(webhookID != null && webhookID == -1) {
                            webhookID = CSVDataSourceUtil.addCSVAsWebhook(appID,path);
                            if(webhookID != 0){
                                JSONObject columnNameVsDataTypeDetails = (JSONObject) csvColumnDeails.get("columnVSDataType");
                                CSVDataSourceUtil.saveColumnDetails(appInstanceID, webhookID, columnNameVsDataTypeDetails);
                                responseObj.put("status","success" );
                                responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.saved_successfully"));
                            }else{
                                responseObj.put("status", "error");
                                responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.saved_failed"));
                            }
                        }else{
                            responseObj.put("status", "error");
                            responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.saved_failed"));
                        }
                    }else {
                        String errorMessage = (String) csvColumnDeails.get("statusMessage");
                        if(errorMessage.equalsIgnoreCase("admp.orchestration.provide_valid_folder_path") && path.startsWith("\\\\")){
                            errorMessage = "admp.workflow.robo_requester.history.file_not_found";
                        }
                        responseObj.put("statusMessage", rb.getString(errorMessage));
                        responseObj.put("status", "error");
                    }
                }else{
                    responseObj.put("status", "error");
                    responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.duplicate_csv_path"));
                }
            }else if(operation.equalsIgnoreCase("update")){
                path = path.replace("/", File.separator);
                if(path.matches("^[A-Za-z]:$"))
                {
                    path = path + File.separator;
                }
                try {
                    CSVDataSourceUtil.getCSVFiles(path);
                } catch (Exception ex) {
                    responseObj = new JSONObject();
                    responseObj.put("status", "error");
                    String errorMessage = ex.getMessage();
                    if(errorMessage.equalsIgnoreCase("admp.orchestration.provide_valid_folder_path") && path.startsWith("\\\\")){
                        errorMessage = "admp.workflow.robo_requester.history.file_not_found";
                    }
                    responseObj.put("statusMessage", rb.getString(errorMessage));
                    ClientUtil.writeJSONResponse(response, responseObj);
                    return;
                } 
                Long webhookID = settings.getLong("webhookID");
                DataObject dataObject = CommonUtil.getPersistence().get("ADSMWebHooks", new Criteria(Column.getColumn("ADSMWebHooks", "URL"), path, 0));
                if (!dataObject.isEmpty()) {                
                    Row webhookRow = dataObject.getFirstRow("ADSMWebHooks");
                    Long id = webhookRow.getLong("WEBHOOK_ID");            
                    if (!id.equals(webhookID)) {
                        responseObj = new JSONObject();
                        responseObj.put("status", "error");
                        responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.duplicate_csv_path"));
                        ClientUtil.writeJSONResponse(response, responseObj);
                        return;
                    }            
                }
                
                responseObj = CSVDataSourceUtil.canProceedToUpdateCSV(path,webhookID,rb);
                if(((String)responseObj.get("status")).equalsIgnoreCase("success")){
                    responseObj = CSVDataSourceUtil.checkAndUpdateCSVColumns(webhookID,appInstanceID,path,rb);
                    if(((String)responseObj.get("status")).equalsIgnoreCase("success")){
                        ADMPExternalHCMUtil.updateWebhookURL(webhookID,path);
                        responseObj = new JSONObject();
                        responseObj.put("status", "success");
                        responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.update_success"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }

}
