/*
 * Serves the HTTP calls behind the advanced reports screens. Each public method reads request
 * parameters and the session attributes ADMP_SESSION_LOGIN_ID and ADMP_AUTH_OBJECT, calls the
 * report, CVC and result-view helpers, and writes a JSON body to the response.
 * saveReportConfiguration saves a report's inputs as CVC data and starts a run that returns a
 * generationId. That generationId and the cvcDataModelId are then passed back by the client to
 * getDynamicUpdateDetails, getReportRunStatus, getReportResultLayout, getReportResultRows and
 * exportReport, which read the run's StatusUpdater and stored results. importCSV and getCSVResult
 * share a userCreationID that names a batch of imported objects, and moveFromReportMoreActions and
 * mgmtAction copy selected result rows into a management action's result table under a new
 * generation. Every method catches Exception; apart from importCSV, which writes its result in a
 * finally block, a failure leaves only what was written before it.
 */
package com.adventnet.sym.adsm.common.webclient.reports.advanced;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.csv.ImportCSV;
import com.adventnet.sym.adsm.common.server.csv.ImportCSVUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportController;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.ColumnCustomizationHandler;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.IDataModel;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.resultview.TreeDataSource;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultInputUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.resultview.RVCAction;
import com.adventnet.sym.adsm.common.webclient.statusupdater.RVMgmtResultStatusUpdater;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedReportsAction extends DispatchAction {

    private OutputStream outputStream;
    private Logger logger = Logger.getLogger(AdvancedReportsAction.class.getName());
    private static boolean isPasswordPresent;
    /**
     * Volatile, so that a thread which sees a non-null value in the unsynchronized first check of
     * getInstance also sees a fully constructed object.
     */
    private static volatile AdvancedReportsAction instance = null;
    
    /**
     * Creates the shared instance at most once by double-checked locking: the outer null test
     * skips the class lock once the instance exists, and the inner test under the lock stops two
     * threads that both saw null from each building one.
     */
    public static AdvancedReportsAction getInstance(){
		if(instance==null){
			synchronized (AdvancedReportsAction.class) {
				if(instance==null){
					instance=new AdvancedReportsAction();
					return instance;
				}
			}
		}
		return instance;
		
	}

    /**
     * Describes a report's input form as JSON. The reportId parameter must parse as an integer,
     * otherwise the NumberFormatException is caught and nothing is written. Authorization is
     * checked against the action id mapped to the report before any report data is read, and an
     * unauthorized caller receives only {"isAuthorized":false}, without a JSON content type.
     */
    public void getReportInputs(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long actionId = ClientUtil.getActionId(reportId);
            if(!ClientAuthorizationUtil.isAuthorized(request, actionId))
            {
                response.getWriter().write("{\"isAuthorized\":false}");
                return;
            }
            JSONObject reportInputs = new JSONObject().put("isAuthorized", true);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            authObject.getActionArray();
            Row row = ReportHandler.getReportDetailsRow(reportId);
            // REPORT_NAME and DESCRIPTION hold resource bundle keys, so the names reach the client
            // in the language of the request's bundle.
            reportInputs.put("reportName", rb.getString((String) row.get("REPORT_NAME")));
            reportInputs.put("description", rb.getString((String) row.get("DESCRIPTION")));
            // The domain list is narrowed by the caller's auth object and by the ACTION_ID stored
            // on the report row, not by the actionId computed above.
            reportInputs.put("domains", ReportInputUtil.getDomainListJSON(authObject,((Long)row.get("ACTION_ID"))));
            reportInputs.put("helpLink", (String) row.get("HELP_LINK"));
            // fillReportInputs receives the JSON object that is being built, so whatever it adds
            // is part of the response written at the end.
            ReportInputUtil.fillReportInputs(reportId, reportInputs);
            // Looks up this login's most recent generation of the report so the client can show
            // the previous result.
            Long generationId = ReportHandler.getRecentlyGeneratedReportId(reportId,loginId);
            // A null or 0 generation id means this login has no earlier run, so the generationId
            // key is left out of the response entirely.
            if(generationId != null && generationId != 0) // to handle for new reports
            reportInputs.put("generationId", generationId);
            // The default result-view details supply viewType and rvId; both are cast to Integer,
            // so the Hashtable must hold Integer values under these keys.
            Hashtable rvDetails = ResultViewDataHandler.getDefaultRVDetails(reportId);
            reportInputs.put("viewType", (Integer) rvDetails.get("viewType"));
            reportInputs.put("rvId", (Integer) rvDetails.get("rvId"));
            reportInputs.put("actionId", actionId);
            AdvancedReportsUtil.getCVCDataId(reportId,loginId,null);
            reportInputs.put("cvcDataModelId", (Integer) rvDetails.get("rvId"));
           
            response.setContentType("application/json");
            response.getWriter().write(reportInputs.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Imports a CSV of user, group and computer rows and returns which attributes were found for
     * each object type. The file comes from a server path in csvLocation or, when that parameter
     * is absent, from the first upload in the multipart field csvFile. The JSON result is written
     * in the finally block, so the client gets a body even when the import fails, holding whatever
     * fields were set before the failure.
     */
    public void importCSV(HttpServletRequest request, HttpServletResponse response) throws IOException 
      {
    	JSONObject result = new JSONObject();
    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try 
         {
             HttpSession session = request.getSession();
             Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
             String csvLocation = null;
             File f = null;
             csvLocation = request.getParameter("csvLocation");
             String fileName = null;
             // A path that exists but is a directory or lacks the .csv suffix is rejected with a
             // localized message. A path that does not exist passes this test and then fails at
             // the FileInputStream below, also as a FileNotFoundException.
             if (csvLocation != null) {
                 f = new File(csvLocation);
                 if (f.exists() && (!f.isFile() || !csvLocation.endsWith(".csv"))) {
                     throw new FileNotFoundException(rb.getString("admp.auto.create_auto.text.csv_files_does_not_exist_in_directory"));
                 }
                 fileName = f.getName();
             } else {
                 // The cast needs the request to be a SecurityRequestWrapper. An empty upload list
                 // makes get(0) throw, which the generic handler catches, so the reply then has no
                 // status field.
                 ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) ((SecurityRequestWrapper) request).getMultipartParameters("csvFile");
                 UploadedFileItem uploadedFileItem = filesList.get(0);
                 f = uploadedFileItem.getUploadedFile();
                 fileName = uploadedFileItem.getFileName();
             }

             InputStream stream = new FileInputStream(f);
             // UTF-8 is used unless the client names another encoding in the encoding parameter.
             String encoding = "UTF-8";
             if ( request.getParameter("encoding") != null ) {
                 encoding = request.getParameter("encoding");
             }
             // Fields are split on commas and quoted with double quotes; the remaining flags and
             // the resource bundle are passed to the reader as they stand.
             CSVReader csvReader = new CSVReader(stream, ',','"', false, true, true, encoding, rb);
             // User, group and computer object classes are the only types the importer is given,
             // so rows of any other type are not among the imported objects.
             ArrayList<ObjectClass> objTypes = new ArrayList<ObjectClass>();
             objTypes.add(DirectoryObjectAPI.getInstance().getObjectClass("user"));
             objTypes.add(DirectoryObjectAPI.getInstance().getObjectClass("group"));
             objTypes.add(DirectoryObjectAPI.getInstance().getObjectClass("computer"));
             ImportCSV csvObj = new ImportCSV(csvReader, objTypes, rb);
             // Custom attributes are accepted, while multi-valued and multi-DC attributes are
             // ignored by the import.
             csvObj.setCustomAttributeHandling(ImportCSVUtil.ALLOW);
             csvObj.setMultiValueAttributeHandling(ImportCSVUtil.IGNORE);
             csvObj.setMultiDCAttributeHandling(ImportCSVUtil.IGNORE);
             // Report id 54 is also the id that getReportRunStatus and moveFromReportMoreActions
             // give their own handling.
             csvObj.setReportId(54);
             csvObj.doImport();
             // Stays 0 when the import fails or when the file came from csvLocation, and is
             // returned to the client in either case.
             Long userCreationID = 0L;
             boolean isSuccess = csvObj.isSuccess();
             result.put("status", isSuccess);

             if (isSuccess) {
                 ArrayList<Hashtable> userDetailsList = csvObj.getUserDetailsList();
                 ArrayList customList = csvObj.getCustomAttributesList();
                 Hashtable<Integer, ArrayList<String>> importAttribList = csvObj.getImportedAttributes();
                 ArrayList<Hashtable> importedAttribDetailsList = csvObj.getImportedAttribList();
                 String sessionID = session.getId();
                 // selectedDomainName takes precedence; domainName is read only when the first
                 // parameter is missing.
                 String domainName = request.getParameter("selectedDomainName");
                 if (domainName == null) {
                     domainName = request.getParameter("domainName");
                 }
                 logger.log(Level.INFO, "userDetailsList:;" + userDetailsList);
                 logger.log(Level.INFO, "customList:;" + customList);

                 // The container is the Users container under the value given as domain name, so
                 // "DC=corp,DC=local" becomes "CN=Users,DC=corp,DC=local".
                 String containerName = "CN=Users," + domainName;
                 if (csvLocation == null) //Don't import if its atuo creation csv
                 {
                     // addNewUserList creates the batch keyed by the session id and returns the
                     // userCreationID that getCSVResult later needs to page through the imported
                     // rows.
                     userCreationID = AddUserHandler.getInstance().addNewUserList(sessionID, domainName, containerName, null, loginId);
                     logger.log(Level.INFO, "userCreationID:;" + userCreationID);
                     // When user detail rows exist they are stored with the imported attribute
                     // details and the custom attributes; otherwise only the custom attribute list
                     // is stored under the batch.
                     if (!userDetailsList.isEmpty()) {
                         AddUserHandler.getInstance().addObjectsDetailList(userCreationID, userDetailsList, importedAttribDetailsList, customList);
                     } else {
                         AddUserHandler.getInstance().addObjectsDetailList(userCreationID, customList);
                     }

                 }
                 // Imported attributes per object type, returned to the client
                 JSONArray arr = new JSONArray();

                 // Entries 1, 2 and 3 of the imported-attributes table are sent as objectID "1",
                 // "2" and "3"; getCSVResult treats objectID 3 as computers.
                 JSONObject objVSAttr = new JSONObject();
                 objVSAttr.put("objectID", "1");
                 // The user attributes are passed to selectCriteria with false, while the group
                 // and computer lists below use true.
                 objVSAttr.put("attribs", AdvancedReportsUtil.selectCriteria(importAttribList.get(1), false));
                 arr.put(objVSAttr);

                 ArrayList grpAttribList = (ArrayList) importAttribList.get(2);
                 objVSAttr = new JSONObject();
                 objVSAttr.put("objectID", "2");
                 objVSAttr.put("attribs", AdvancedReportsUtil.selectCriteria(grpAttribList, true));
                 arr.put(objVSAttr);

                 ArrayList compAttribList = (ArrayList) importAttribList.get(3);
                 objVSAttr = new JSONObject();
                 objVSAttr.put("objectID", "3");
                 objVSAttr.put("attribs", AdvancedReportsUtil.selectCriteria(compAttribList, true));
                 arr.put(objVSAttr);

                 result.put("attributes", arr);
                 logger.log(Level.FINE, "imported attribs::" + importAttribList);
                 // The import is audited only when export auditing is enabled; the record carries
                 // the login, its user name, the remote address, the file name and the number of
                 // user detail rows.
                 if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
                     DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId,
                             HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(),
                             "admp.reports.common.title.reports", "admp.deleg.hdt_deleg.cre_role.action_name.report_from_csv",
                             3053, "-", true, fileName, "csv", "-", userDetailsList.size());
                 }
             } else {
                 // Only the first error's ERROR and SOLUTION are returned, as errorMsg and
                 // extraInfo; an empty error list makes get(0) throw into the generic handler.
                 ArrayList<Hashtable> errors = csvObj.getErrorList();
                 JSONArray statusJsonArray = new JSONArray();
                 statusJsonArray.put(errors.get(0).get("ERROR"));
                 result.put("errorMsg", statusJsonArray);
                 result.put("extraInfo", errors.get(0).get("SOLUTION"));
             }
             
             result.put("userCreationID", userCreationID);
         } catch(FileNotFoundException ex) {
             result.put("importErrorMessage", rb.getString(ex.getMessage()));
         } catch (Exception e) {
             logger.log(Level.SEVERE, "Exception occured while importing CSVs. Error message: " + e.getMessage());
             e.printStackTrace();
         } finally {
             response.setContentType("application/json");
             response.getWriter().print(result);
         }

    }

    /**
     * Saves the submitted inputs as CVC data and starts generating the report, replying with the
     * new generationId, the data model and view ids, and isReportRunning. The params parameter
     * must be a JSON object and reportId an integer, otherwise the exception is caught and nothing
     * is written.
     */
    public void saveReportConfiguration(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject jsonObject = new JSONObject(request.getParameter("params"));
            // A plain selectedDomain is rewritten into the DOMAIN_SELECTION_COMPONENT form,
            // holding the domain's default naming context and an empty OUS array, and the original
            // key is removed so only the component form is saved.
            if(jsonObject.has("selectedDomain")) {
                String  domainDN = DomainUtil.getDefaultNamingContext(jsonObject.getString("selectedDomain"));
                jsonObject.put("DOMAIN_SELECTION_COMPONENT", new JSONObject().put("DEFAULT_NAMING_CONTEXT", domainDN).put("OUS", new JSONArray()));
                jsonObject.remove("selectedDomain");
            }
            // CVC_DATA_ID of the saved data becomes the data model id that is handed to the status
            // updater, linked to the session and returned as cvcDataModelId.
            DataObject cvcDataDO = CVCDataUtil.saveCVCData(jsonObject);
            Row cvcDataRow = cvcDataDO.getFirstRow("CVConfigurationData");
            Long dataModelId = (Long) cvcDataRow.get("CVC_DATA_ID");
			
            // The domain check runs only when the saved data contains a CVCDomainSelectData table;
            // when it fails the notAuthorized body is written and no report run is started.
            if(cvcDataDO.containsTable("CVCDomainSelectData"))
            {
                String domainName = CVCDataUtil.getCVCSelectedDomain(cvcDataDO);
                if(!ClientAuthorizationUtil.isAuthorized(request, domainName, reportId)){
                response.getWriter().write("{error:\"notAuthorized\"}");
                return;
                }
            }
            
            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, cvcDataDO);
            Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            Integer rvcId = (Integer) rvcDataRow.get("RVC_ID");
            String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
            // The status updater class is named in the CLASS_NAME column and created by
            // reflection, after trimming surrounding whitespace from the stored name. It needs a
            // public no-argument constructor and must implement StatusUpdater, otherwise the
            // exception is caught and no response is written.
            StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
            // init has to run before generateReport, because the report controller receives this
            // updater and reports the run's progress through it.
            statusUpdater.init(rvcDataObject, dataModelId);
            Long generationId = ReportController.getInstance().generateReport(reportId, loginId, cvcDataDO, statusUpdater, rb, false, authObject);
            // Links the session, login, report, data model and generation so later calls can find
            // which inputs produced this run.
            CVCUtil.saveDataModelId(session.getId(), loginId, reportId, dataModelId, generationId);
            // Creates the view column rows for this login and report from the CVC and RVC data
            // before any result page is requested.
            ColumnCustomizationHandler.insertViewColumns(cvcDataDO, rvcDataObject, loginId, Long.valueOf(reportId.toString()), false, false);
            Row reportToViewMappingrow = rvcDataObject.getRow("ADSMReportToRVCDataMapping");
            Integer rvcDataId = (Integer) reportToViewMappingrow.get("RVC_ID");
            JSONObject rvcJsonObject = new JSONObject();
            rvcJsonObject.put("generationId", generationId);
            if(rvcDataId.equals(RVCConstants.O365_INACTIVE_USERS_RVC_ID)){
                JSONObject includeADIAUsersObj = CVCDataUtil.getCheckBoxData(dataModelId);
                boolean isIncludeADIAUsers = includeADIAUsersObj.has("isIncludeADInactiveUsers")?includeADIAUsersObj.getBoolean("isIncludeADInactiveUsers"):false;
                rvcJsonObject.put("isMultiDC", false);
            }else{
                rvcJsonObject.put("isMultiDC", false);
            }
            rvcJsonObject.put("cvcDataModelId", dataModelId);
            rvcJsonObject.put("rvcId", rvcId);
            // The run has only been started at this point, so the client is told it is still
            // running and is expected to poll for progress.
            rvcJsonObject.put("isReportRunning", true);
            Hashtable rvDetails = ResultViewDataHandler.getDefaultRVDetails(reportId);
            rvcJsonObject.put("viewType", (Integer) rvDetails.get("viewType"));
            rvcJsonObject.put("rvId", (Integer) rvDetails.get("rvId"));
            response.setContentType("application/json");
            response.getWriter().write(rvcJsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Describes the result screen: tabs, page navigation and columns per tab, an output-filter
     * summary and permission flags. With a non-zero reportId the view configuration comes from the
     * saved CVC data named by cvcDataModelId; with reportId 0 it is looked up by the rvId
     * parameter, which must then be present. cvcDataModelId is parsed on both paths, so it is
     * always required.
     */
    public void getReportResultLayout(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            JSONObject jsonObject = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long cvcDataModelId = Long.parseLong(request.getParameter("cvcDataModelId"));
            DataObject cvcDataDO = null;
            DataObject rvcDataObject = null;
            JSONObject reportResultFilter = new JSONObject();
            boolean isAddCustomAttributeLinkAuthorized = false;
            JSONObject moreData = new JSONObject();
            if(!reportId.equals(0)) {
                    cvcDataDO=CVCDataUtil.getCVCDataDO(cvcDataModelId, CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));
                JSONArray outputFiltersList = CVCDataUtil.getOutputFilterDetails(cvcDataDO);
                reportResultFilter.put("filterDivLabelText", rb.getString("admp.reports.adv_group_report.text.showing_members_of"));
                if (outputFiltersList.length() > 0)
                    reportResultFilter.put("isRVOutputFilterAvailable", true);
                String outPutFilterDisplayName = "";
                // Names are joined with ", " and cut to 15 characters plus "..." after each
                // append, so later names are added to already cut text. For "Marketing Team" then
                // "Sales", "Marketing Team, Sales" has 21 characters and becomes "Marketing
                // Team,..."; a third name "HR" gives "Marketing Team,..., HR", which is cut back
                // to "Marketing Team,...".
                for (int i = 0; i < outputFiltersList.length(); i++) {
                    JSONObject outputFilter = (JSONObject) outputFiltersList.get(i);
                    if (i == 0)
                        outPutFilterDisplayName = outputFilter.getString("objectName");
                    else
                        outPutFilterDisplayName = outPutFilterDisplayName + ", " + outputFilter.getString("objectName");
                    if (outPutFilterDisplayName.length() > 15)
                        outPutFilterDisplayName = outPutFilterDisplayName.substring(0, 15) + "...";
                }
                reportResultFilter.put("outPutFilterDisplayName", outPutFilterDisplayName);
                reportResultFilter.put("outputFiltersList", outputFiltersList);
                rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, cvcDataDO);
                jsonObject.put("resultViewList", ResultViewDataHandler.getResultViewList(rvcDataObject, rb, loginId));
                Row row = ReportHandler.getReportDetailsRow(reportId);
                ArrayList domainsList = InputsUtil.getDomainList(cvcDataDO);
                // The delete-related flags and the result table name are filled in only when the
                // CVC data holds a domain, and only the first domain in the list is used.
                if(domainsList != null && domainsList.size() > 0) {
                    String selectedDomainName = DomainUtil.getDomainName((String) domainsList.get(0));
                    boolean deleteProp = DeprovisionUtil.checkDeleteProp(selectedDomainName);
                    boolean isFirstDelete = false;
                    // isFirstDelete is read only when the caller holds action 5000 in that domain;
                    // otherwise it is reported as false.
                    if(ClientUtil.checkAuthorization(request,selectedDomainName,5000L)) {
                        isFirstDelete = AdminUtil.getRefValue("IS_FIRST_DELETE");
                    }
                    moreData.put("deleteProp", deleteProp);
                    moreData.put("isFirstDelete", isFirstDelete);
                    moreData.put("resultTable", (String) row.get("RESULT_TABLE_NAME"));
                    moreData.put("hasBusinessWFPerms",ClientUtil.checkAuthorization(request, new long[]{8000L}));
                }
                // The add-custom-attribute link is allowed only when the caller has the LDAP
                // attributes admin permission and the report's base table is one of the four
                // general-details tables listed.
                String baseTableName = (String)(Object) row.get("BASE_TABLE_NAME");
                String[] customAttributTables = {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails","ADSMComputerGeneralDetails","ADSMMRGeneralDetails"};
                if(ClientUtil.checkAuthorization(request, DelegationUtil.ADMINTAB.LDAP_ATTRIBUTES.getValue()) && java.util.Arrays.asList(customAttributTables).contains(baseTableName))
                    isAddCustomAttributeLinkAuthorized = true;
            }else{
                Integer rvcDataId=Integer.parseInt(request.getParameter("rvId"));
                Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), rvcDataId, 0);
                logger.log(Level.FINE,"Other than reportmodule fult multiview "+criteria);
                rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
            }

            // An empty view configuration ends the call without writing any response body.
            if (rvcDataObject.isEmpty()) {
                return;
            }
            Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            Integer rvcId = (Integer) rvcDataRow.get("RVC_ID");

            // An explicit rvId parameter overrides the default view defined in the RVC data.
            Integer rvId = 0;

            if (request.getParameter("rvId") != null) {
                rvId = Integer.parseInt(request.getParameter("rvId"));
            } else {
                rvId = ResultViewDataHandler.getDefaultRVId(rvcDataObject);
            }
            // cvcDataDO is still null when reportId is 0, so the tab list is built without CVC
            // data in that case.
            JSONArray tabList = ResultViewDataHandler.getTabList(rvcDataObject, rvId,cvcDataDO , request, moreData);
            JSONObject columnList = new JSONObject();

            jsonObject.put("tabs", tabList);
            jsonObject.put("sortAttributeId", "-1");
            jsonObject.put("sortingOrder", true);

            JSONObject pageNavigation = new JSONObject();
            ArrayList filterIds=new ArrayList();
            // For each tab only the first entry of its filterList is used; its filterId drives the
            // page navigation and the columns, and is also collected for the object filter list
            // below.
            for (int i = 0; i < tabList.length(); i++) {
                JSONObject tab = (JSONObject) tabList.get(i);
                Integer tabId = (Integer) tab.get("TAB_ID");

                JSONArray filterList = (JSONArray) tab.get("filterList");
                JSONObject filter = (JSONObject) filterList.get(0);
                filterIds.add(filter.get("filterId"));
                pageNavigation.put(tabId.toString(), ResultViewDataHandler.getNavigateComponentDetails(rvcDataObject, (Integer) filter.get("filterId"), loginId));
                // Report 40 takes its columns from the column-customization view list by filter
                // id; every other report uses the per-login, per-report list from RVColumnUtil.
                if(reportId.equals(40)){
                    columnList.put(tabId.toString(), ColumnCustomizationHandler.getViewColumnList((Integer) filter.get("filterId"), loginId, rb));
                }else{
                    columnList.put(tabId.toString(), FcJSONUtility.listToJSONArray(RVColumnUtil.getViewColumnList(loginId, reportId, ((Integer) filter.get("filterId")))));
                }
            }
            // For view ids 3 and 9 the generation time and object filter list are added; these
            // views need the generationId parameter, and a missing one throws into the catch so
            // nothing is written.
            if(rvId ==3 || rvId ==9) {
                Long genId = Long.parseLong(request.getParameter("generationId").toString());
                Row row =  AdvancedReportsUtil.getGenerationProps(genId);
                Long time = (Long) row.get("CREATION_TIME");
                // The generation's CREATION_TIME is a millisecond timestamp, formatted with the
                // date format configured for this login.
                SimpleDateFormat format = DateTimeUtil.getDateFormat(loginId);
                String genTime = format.format(new Date(time.longValue()));
                jsonObject.put("genTime", genTime);
                jsonObject.put("objectFilterList", ResultViewDataHandler.getFilterList(filterIds,rb));
            }
            jsonObject.put("pageNavigation", pageNavigation);
            jsonObject.put("columns", columnList);
            jsonObject.put("isAddCustomAttributeLinkAuthorized", isAddCustomAttributeLinkAuthorized);
            // reportActions, menus and mgmtMenuActions are always sent empty from this method.
            jsonObject.put("reportActions", new JSONArray());
            jsonObject.put("menus", new JSONArray());
            jsonObject.put("mgmtMenuActions", new JSONObject());
            jsonObject.put("reportResultFilter", reportResultFilter);
            jsonObject.put("rvcId", rvcId);

            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(jsonObject.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns one page of result rows for a view. The params JSON becomes an RVReqParams. For the
     * O365 view ids listed below, or when OU restriction applies to the tenant, authorized OU data
     * is added to that JSON and the RVReqParams is rebuilt from it, so the row query only sees the
     * delegated OUs.
     */
    public void getReportResultRows(HttpServletRequest request,
            HttpServletResponse response) {
        JSONObject jsonObject=null;
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            jsonObject = new JSONObject(request.getParameter("params"));
            DataObject rvcDataObject = null;
            RVReqParams reqParams = new RVReqParams(jsonObject);
            Long actionId = ReportsUtil.getActionId(reqParams.getReportId());
            JSONObject tempJson = new JSONObject();
            String waadTenantId = "";
            ArrayList delegatedO365Domains = new ArrayList();
            boolean applyOURestriction = false;
            reqParams.SetIsEmber(true);
            try{
                // The tenant comes from waadAccountId in the custom params when any are given. A
                // custom params string without that key makes get throw a JSONException, which is
                // logged at FINE below and leaves the tenant empty.
                if(!reqParams.getCustomParams().equals("")){
                    tempJson = new JSONObject(reqParams.getCustomParams());
                     waadTenantId =(String) tempJson.get("waadAccountId");
                }else {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersWAADAccountMapping"));
                    Criteria criteria = new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping", "LOGIN_ID"), loginId, 0);
                    query.setCriteria(criteria);
                    query.addSelectColumn(Column.getColumn("ADMPUsersWAADAccountMapping", "*"));
                    DataObject dataObj = CommonUtil.getPersistence().get(query);
                    if (!dataObj.isEmpty()){
                       // With several mapping rows for the login, the last row read decides the
                       // tenant id.
                       for  (Iterator it = dataObj.getRows("ADMPUsersWAADAccountMapping"); it.hasNext();) {
                         Row row = (Row) it.next();
                       waadTenantId =(String) row.get("WAAD_TENANT_ID");
                      }
                    // "All Accounts" is turned into an empty tenant id, so no tenant-specific
                    // delegation is applied.
                    if (waadTenantId.equalsIgnoreCase("All Accounts")) {
                            waadTenantId = "";
                            }
                    }
                }
                if(waadTenantId != null && !waadTenantId.equals("")){
                    int[] iamAppIds = {3, 2};
                    Hashtable iamAppAccountDetails  = authObj.getAuthorizedIamAppAccountDetails(waadTenantId,iamAppIds);
                    delegatedO365Domains = authObj.getDelegatedIamAppDomains(waadTenantId,iamAppIds);
                    // OU restriction is looked up only when the authorized app id for the tenant
                    // is 3; an object id list whose first entry is 7 uses the tenant's group
                    // setting and any other uses the user setting.
                    int iamAppId = (int) iamAppAccountDetails.get("iamAppId");
                    if(iamAppId == 3){
                        ArrayList objectIdList = CVCUtil.getObjectIdList(reqParams.getCvcDataId());
                        if(objectIdList.size() > 0 && (int)objectIdList.get(0) == 7 ){
                            applyOURestriction = authObj.getApplyOURestriction(waadTenantId, "group");
                        }else {
                            applyOURestriction = authObj.getApplyOURestriction(waadTenantId, "user");
                        }
                    }
                }
            }catch(JSONException ex){
                 logger.log(Level.FINE,"json exception occured getresultviewui");
            }
            if(reqParams.getRvcId() == RVCConstants.O365_CRT_USER_RVC_ID || reqParams.getRvcId() == RVCConstants.O365_LIC_MGMT_RVC_ID || reqParams.getRvcId() == RVCConstants.O365_REMOTE_USER_RVC_ID 
                    || reqParams.getRvcId() == RVCConstants.O365_LIC_MGMT_RVC_ID || reqParams.getRvcId() == RVCConstants.O365_LIT_HOLD_RVC_ID
                    || reqParams.getRvcId() == RVCConstants.O365_PROXY_ADDRESSES_RVC_ID || reqParams.getRvcId() == RVCConstants.O365_IN_PLACE_ARCHIVE_RVC_ID || applyOURestriction){
                 // With adDomain in the custom params only that one domain is considered. When the
                 // OU_BASED_DELEGATION system parameter is true and the report has a non-zero
                 // action id, an OU map with exclusions is sent; otherwise the plain OU list held
                 // by the auth object for that domain is sent.
                 if (tempJson.has("adDomain")) {
                    ArrayList authOUList = (ArrayList) (ArrayList) authObj.getDomainOUsMap().get(tempJson.getString("adDomain"));
                    if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId != 0) {
                        HashMap ouAndExcludeMap = O365DelegationUtil.getAuthorizedOUMap(loginId,actionId,tempJson.getString("adDomain"),authObj);
                        jsonObject.putOpt("authOUMap", ouAndExcludeMap);
                    } else {
                        JSONArray authArray = new JSONArray(authOUList);
                        jsonObject.put("authOUList", authArray);
                    }
                    // RVReqParams reads its settings when it is built, so it is rebuilt for the
                    // authOUMap or authOUList just added to the JSON to take effect.
                    reqParams = new RVReqParams(jsonObject);
                } else {
                    if((tempJson.has("domainList") || applyOURestriction)) {
                        JSONArray domainList = new JSONArray();
                        // An explicit domainList wins; otherwise the AD domains linked to the
                        // tenant are used and applyOURestriction is written into the params as
                        // true.
                        if(tempJson.has("domainList")) {
                            domainList = tempJson.getJSONArray("domainList");
                        } else {
                            domainList = O365DelegationUtil.getLinkedADDomains(authObj,waadTenantId);
                            jsonObject.put("applyOURestriction",true);
                        }
                        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId != 0) {
                             HashMap ouMap = new HashMap();
                             for (int i = 0; i<domainList.length(); i++) {
                             HashMap ouAndExcludeMap = O365DelegationUtil.getAuthorizedOUMap(loginId,actionId,domainList.getString(i),authObj);
                             // The per-domain OU maps are merged with putAll, so a key present for
                             // two domains keeps the value from the later domain.
                             ouMap.putAll(ouAndExcludeMap);
                             }
                             jsonObject.putOpt("authOUMap", ouMap);
                        } else {
                            JSONArray authArray = new JSONArray(O365DelegationUtil.getAuthorizedOUList(authObj,domainList));
                            jsonObject.put("authOUList", authArray);
                        }
                        reqParams = new RVReqParams(jsonObject);
                    }  
                }
            }
            // The bundle is taken for the login rather than from the request, so the row text
            // follows the login's language setting.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            reqParams.setLoginId(loginId);
            reqParams.setRb(rb);
            reqParams.setDelegatedO365Domains(delegatedO365Domains);
            // Reports other than id 0 read their view configuration from their CVC data, while
            // management views and the FSM permission preview look it up by RVC id.
            if (reqParams.getReportId() != 0 && !(Integer.valueOf(reqParams.getRvcId())).equals(RVCConstants.FSM_PERMISSION_PREVIEW_RVC_ID)) {
                logger.log(Level.FINE,"getResultViewUI getReportId " + reqParams.getReportId());
                Integer reportId = reqParams.getReportId();
                Long dataModelId = reqParams.getCvcDataId();
                DataObject cvcDataDO = CVCDataUtil.getCVCDataDO(dataModelId,CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));
                rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, cvcDataDO);
            } else {
                Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), Integer.valueOf(reqParams.getRvcId()), 0);
                rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
            }
            // The requested page range is applied only for a fresh query; page navigation requests
            // leave the stored range alone.
            if(!reqParams.getIsNavigate()){
                ResultViewDataHandler.setRangeForModule(rvcDataObject, reqParams.getFilterId(), reqParams.getRange(), loginId);
            }
            boolean isForExport = false;
            JSONObject reportresultObj = RVHandler.getDataModelObject(rb, reqParams, rvcDataObject, isForExport,false);
            Boolean showObjClass = false;
            // When more than one object type is requested, the object class is shown so that mixed
            // rows can be told apart.
            if(reqParams.getObjectIdList().length() > 1) {
                showObjClass = true;
            }
            reportresultObj.put("resultRows",ReportResultUtil.getUICustomizedData(new Integer(reqParams.getReportId()), reportresultObj.getJSONArray("columns"),reportresultObj.getJSONArray("resultRows"),reportresultObj.getJSONObject("multipleValuesSids"),reqParams.getLoginId(), reportresultObj.getString("tableKey"), false,false, false, showObjClass));
            if(reportresultObj.has("iDataModel") ){
                IDataModel iDataModel = (IDataModel) reportresultObj.get("iDataModel");
                reportresultObj.remove("dataModel");
                ArrayList o365LicenseList = RVCAction.getO365Licenses(reqParams,iDataModel,authObj);
                if(o365LicenseList!=null) {
                    // Friendly names are produced on a clone, so o365LicenseList keeps the raw
                    // license values and both lists are sent side by side.
                    ArrayList o365LicenseListFriendlyNames = (ArrayList) o365LicenseList.clone();
                    O365MgmtHandler.getUserFriendlyValues(o365LicenseListFriendlyNames,"LICENSES",rb);
                    reportresultObj.put("o365LicenseList", FcJSONUtility.listsToJSONObjArray(o365LicenseList,o365LicenseListFriendlyNames));
                    // Report id 0 marks a management view, so the license list is tagged "Mgmt";
                    // any other id is tagged "Report".
                    if(reqParams.getReportId() == 0){
                        reportresultObj.put("o365LicenseFor", new String("Mgmt"));
                    }else{
                        reportresultObj.put("o365LicenseFor", new String("Report"));
                    }

                }
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(reportresultObj.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a running report. The status updater is marked as interrupted before the controller
     * stops the run, so status reads made afterwards see the interruption. If no updater is
     * registered for the generation, the null reference throws, the run is not stopped and nothing
     * is written.
     */
    public void stopReport(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            StatusUpdater dynamicUpdator = ReportController.getInstance().getStatus(generationId);
            dynamicUpdator.setProgressTask(StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue());
            ReportController.getInstance().stopReport(generationId);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println("");
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the saved CVC inputs for this login and report. The CVC id comes from the first
     * ADMPReportsCVC row for the report, so a report without such a row throws and nothing is
     * written.
     */
    public void getCVCDataModel(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long cvcId = 0L;
            Criteria crit = new Criteria(Column.getColumn("ADMPReportsCVC", "REPORT_ID"), reportId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPReportsCVC", crit);
            Row r = dataObj.getFirstRow("ADMPReportsCVC");
            cvcId = (Long) r.get("CVC_ID");
            Long cvcDataId = AdvancedReportsUtil.getCVCDataId(reportId,loginId,null);
            JSONObject jsonObject = CVCDataUtil.getCVCData(cvcDataId, reportId, cvcId);
            jsonObject.put("cvcDataModelId", cvcDataId);
           
            response.getWriter().write(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether a generation produced any result and, when it did not, why. The message
     * starts as the localized "no matching data" text. With a status updater, SEVERE native task
     * errors replace it, input errors replace that in turn, and if the result is an empty string a
     * report-specific default is used. Any task errors are also sent per object, and the run's
     * listener is then removed.
     */
    public void getReportRunStatus(HttpServletRequest request,
            HttpServletResponse response) {
       boolean isResultAvailable=false;
       JSONObject jsonObject=null;
       AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
       HttpSession session = request.getSession();
       Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
       String statusErrorMessage = rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input");
        try {
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            // A missing generationId or reportId parameter makes parsing throw before this point,
            // and since the exception is only printed, no body is written.
            isResultAvailable=AdvancedReportsUtil.isResultAvailableForGenerationId(generationId,reportId);
            jsonObject = new JSONObject();
            jsonObject.put("isResultAvailable", true);
            Row row =  AdvancedReportsUtil.getGenerationProps(generationId);
            Long time = (Long) row.get("CREATION_TIME");
            SimpleDateFormat format = DateTimeUtil.getDateFormat(loginId);
            String genTime = format.format(new Date(time.longValue()));
            jsonObject.put("genTime", genTime);
            // A null updater means no listener is registered for the generation; the reply then
            // carries only the availability flag, the generation time and the default message.
            StatusUpdater dynamicUpdator = ReportController.getInstance().getStatus(generationId);
            if(!isResultAvailable){
                jsonObject.put("isResultAvailable", false);
                if(dynamicUpdator != null){
                	LocalizedException ex;
                	// Native error entries of every failed object are gathered into one list so a
                	// single SEVERE summary can be built from all of them.
                	Hashtable errors = dynamicUpdator.getTaskErrors(rb);
                	ArrayList errorsList = new ArrayList();
                	if(errors != null){
                		for (java.util.Enumeration e = errors.keys(); e.hasMoreElements();) {
                			String objectName = (String)e.nextElement();
                			ex = (LocalizedException)errors.get(objectName);
                			
                			ArrayList nativeErrorMsgList = ex.getErrorMsgList();
                    		if(nativeErrorMsgList != null && !nativeErrorMsgList.isEmpty()){
                        		for(int count = 0;count < nativeErrorMsgList.size();count++){
                        			errorsList.add((Hashtable)nativeErrorMsgList.get(count));
                        		}
                    		}
                        }
                		
                	   statusErrorMessage = getSevereErrorMessage(errorsList,rb);
                	}
                	ArrayList<Hashtable> errorList = dynamicUpdator.getErrorList();
                	 if(errorList != null && errorList.size()>0){
          				// Input errors are joined as INPUT_NAME:message. with no separator between
          				// entries; errors for OU and Group with texts "Not found" and "Empty" give
          				// "OU:Not found.Group:Empty.".
          				StringBuilder errMsg= new StringBuilder();
          				for( Hashtable errs:errorList){
          					errMsg.append((String)errs.get("INPUT_NAME"));
          					errMsg.append(":");
          					errMsg.append(rb.getString((String)errs.get("ERROR_MESSAGE")));
          					errMsg.append(".");
          				}
          				statusErrorMessage = errMsg.toString();
          			}
                	// The message can only be empty here when task errors existed but none
                	// produced SEVERE text and there were no input errors; a null task error table
                	// leaves the initial default in place.
                	if(statusErrorMessage.equals("")){
                		logger.log(Level.FINE,"Statsupdator native error message was emtpy... so set default error message ");
                        // Report 54 builds its default message from the saved CVC inputs of this
                        // session; other reports ask the updater for its default status message.
                        if(reportId.intValue() == 54 ){
                        	Long cvcDataModelId = AdvancedReportsUtil.getCVCDataId(reportId,loginId,session.getId());
                            DataObject cvcDataDO=CVCDataUtil.getCVCDataDO(cvcDataModelId, CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));
				            ArrayList msgInputList = ReportsUtil.getEmptyMsgInputList(cvcDataDO,rb,reportId);
				            statusErrorMessage = ReportsUtil.getDefaultErrorMessage(reportId,rb,msgInputList);
                        }else{
                        	 statusErrorMessage = dynamicUpdator.getDefaultStatusMessage(rb);
                        }
                	} 
                	logger.log(Level.INFO,"Server error occurred while report running for the reportId"+reportId+" is : "+statusErrorMessage);
                }
            }
            if(dynamicUpdator != null){
            	// Maps each object name to its SEVERE error text; input errors are added
            	// afterwards, so an input with the same name replaces the task error text.
            	Hashtable<String,String> errorsDetails = new Hashtable<String,String>();
            	Hashtable objectVsException = dynamicUpdator.getTaskErrors(rb);
            	if(objectVsException != null){
            		for (java.util.Enumeration objectNames = objectVsException.keys(); objectNames.hasMoreElements();) {
            			String objectName = (String)objectNames.nextElement();
            			LocalizedException exception = (LocalizedException)objectVsException.get(objectName);
            			ArrayList errorsList = new ArrayList();
            			ArrayList nativeErrorMsgList = exception.getErrorMsgList();
            			if(nativeErrorMsgList != null && !nativeErrorMsgList.isEmpty()){
            				for(int count = 0;count < nativeErrorMsgList.size();count++){
            					errorsList.add((Hashtable)nativeErrorMsgList.get(count));
            				}
            			}
                		String errorMessage = getSevereErrorMessage(errorsList,rb);
                		errorsDetails.put(objectName, errorMessage);
                	}
                }
                ArrayList<Hashtable> errorList = dynamicUpdator.getErrorList();
                if(errorList != null && errorList.size()>0){
                	for(Hashtable errors : errorList){
                		String objectName = (String)errors.get("INPUT_NAME");
                		String errorMessage = rb.getString((String)errors.get("ERROR_MESSAGE"));
                		errorsDetails.put(objectName, errorMessage);
                	}
                }
                if(errorsDetails.size() > 0){
                	JSONObject errorJsonObj = new JSONObject(errorsDetails);
                	logger.log(Level.INFO,"Native ErrorsList for the generationId "+generationId+" is :: "+errorsDetails);
                	// The map is sent as a JSON string under errorsList rather than as a nested
                	// object, so the client has to parse it again.
                	jsonObject.put("errorsList", errorJsonObj.toString());
                }
                // The listener is removed once its errors have been collected for this reply.
                ReportController.getInstance().removeReportListener(generationId);
            }
            jsonObject.put("errorMessage", statusErrorMessage);
            response.setContentType("application/json");
            response.getWriter().write(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns progress for a running generation. Without a registered updater the run is reported
     * as completed; otherwise the updater builds the JSON from the request params with isEmber set
     * to true. isReportRunning is the inverse of isCompleted, so a reply without isCompleted
     * counts as still running.
     */
    public void getDynamicUpdateDetails(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            JSONObject jsonObject = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject reqJsonObject = new JSONObject(request.getParameter("params"));
            Long generationId = reqJsonObject.getLong("generationId");
            StatusUpdater dynamicUpdator = ReportController.getInstance().getStatus(generationId);
            if(dynamicUpdator == null) {
                jsonObject = new JSONObject();
                jsonObject.put("isCompleted", true);
            }
            else{
				reqJsonObject.put("isEmber",true);
				jsonObject = dynamicUpdator.getJSONObject(reqJsonObject,rb);
				jsonObject.put("isReportRunning", !jsonObject.optBoolean("isCompleted", false));
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(jsonObject.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a page of imported CSV rows for a userCreationID with the attribute columns the
     * client chose per object type. attribs must be a JSON array of objects holding objectID and
     * attribs, and userCreationID must be numeric.
     */
    public void getCSVResult(HttpServletRequest request,
            HttpServletResponse response) {
        try {

            JSONArray attrs = new JSONArray(request.getParameter("attribs"));
            Long userCreationID = Long.parseLong(request.getParameter("userCreationID"));
            ArrayList prevLDAP = new ArrayList();
            ArrayList attributeList = new ArrayList();

            for (int i = 0; i < attrs.length(); i++) {
                ArrayList attrLDAP = new ArrayList();
                JSONObject objAttr = (JSONObject) attrs.get(i);
                Integer objectId = Integer.parseInt(objAttr.optString("objectID"));
                JSONArray attribs = (JSONArray) objAttr.get("attribs");

                // An LDAP name already taken for an earlier object type is skipped, so each
                // attribute is looked up once, under the first type that lists it.
                for (int j = 0; j < attribs.length(); j++) {
                    String ldap = (String) attribs.get(j);
                    if (!prevLDAP.contains(ldap)) {
                        attrLDAP.add(ldap);
                        prevLDAP.add(ldap);
                    }
                }

                // AddUserHandler is used unless objectID is 3, where ComputerMgmtHandler is used;
                // the cast below succeeds only if that handler is an AddUserHandler, otherwise the
                // ClassCastException ends the call without a response.
                Object instance = AddUserHandler.getInstance();

                if (objectId == 3) {
                    instance = ComputerMgmtHandler.getInstance();
                }
                String[] attArr = new String[attrLDAP.size()];

                for (int j = 0; j < attrLDAP.size(); j++) {
                    Hashtable hash = ((AddUserHandler) instance).getAttributeDetails("ATTRIB_LDAP_NAME", attrLDAP.get(j));


                    // An empty table means the LDAP name is unknown and it is dropped; custom
                    // attributes are left out here because their values come from the custom
                    // attribute table below.
                    if (!hash.isEmpty()) {
                        if (!((AddUserHandler) instance).isCustomAttribute((Integer) hash.get("ATTRIB_ID"))) {
                            attributeList.add(hash);
                        }
                    }

                }

            }
            String nav = request.getParameter("navJson");
            // Without navJson, start -1 and range 0 are passed to getUserDetailsList as they are.
            int start = -1;
            int range = 0;
            if (nav != null) {
                JSONObject navJson = new JSONObject(nav);
                start = navJson.getInt("start");
                range = navJson.getInt("range");
            }
            ArrayList userDetailsList = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList, start, range, null, Integer.valueOf(0));
            ArrayList<Long> indexList = new ArrayList<Long>();
            Hashtable userAttributeDetails = new Hashtable();
            // The USER_INDEX values of the fetched rows are gathered first so the custom
            // attributes of the whole page can be read in one call.
            for (int i = 0; i < userDetailsList.size(); i++) {
                userAttributeDetails = (Hashtable) userDetailsList.get(i);
                Long id = (Long) userAttributeDetails.get("USER_INDEX");
                indexList.add(id);
            }
            Hashtable<Long, Properties> customTable = ImportCSVUtil.getCustomAttributes(indexList);

            String columnName, displayObject;
            // Headers are kept in a HashSet, so each column name appears once but their order in
            // the reply is not fixed.
            Set<String> headers = new HashSet<>();
            Hashtable valuesTable = new Hashtable();

            for (int i = 0; i < userDetailsList.size(); i++) {
                Hashtable userDetails = (Hashtable) userDetailsList.get(i);
                Long index = (Long) userDetails.get("USER_INDEX");
                Properties properties = (Properties) valuesTable.get(index);
                if (properties == null) {
                    properties = new Properties();
                    valuesTable.put(index, properties);
                }
                ArrayList<Hashtable> list = (ArrayList<Hashtable>) userDetails.get("USER_VALUES");
                for (Hashtable hashtable : list) {
                    columnName = (String) hashtable.get("ATTRIB_LDAP_NAME");
                    Object value = hashtable.get("ATTRIB_VALUE");
                    // Missing values are shown as "-" and every other value is HTML-escaped before
                    // it is stored.
                    displayObject = (value == null) ? "-" : ClientUtil.htmlEscape(value.toString());
                    properties.setProperty(columnName, displayObject);
                    headers.add(columnName);
                }
                Properties prop = customTable.get(index);
                if (prop != null && !prop.isEmpty()) {
                    for (java.util.Enumeration e = prop.keys(); e.hasMoreElements();) {
                        headers.add((String) e.nextElement());
                    }
                    // Custom attribute values are merged into the same row, and a custom name
                    // equal to a standard column replaces that value.
                    properties.putAll(prop);
                }
            }
            // The count covers every object in the batch, not just the rows of this page, so the
            // client can page through the rest.
            Long count = new Long(AddUserHandler.getInstance().getCount(userCreationID).intValue());
            JSONObject ret = new JSONObject();
            JSONArray headersArray = new JSONArray();
            for (String x : headers) {
                headersArray.put(x);
            }
            ret.put("headers", headersArray);
            ret.put("valuesTable", FcJSONUtility.mapToJSONObject(valuesTable));
            ret.put("count", count);
            // The list's text form, such as "[12, 15]", is valid JSON array text, so it is parsed
            // straight into a JSONArray.
            ret.put("indexList", new JSONArray(indexList.toString()));
            response.getWriter().write(ret.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds one text from SEVERE native errors, using each distinct NATIVE_ERROR_MESSAGE once. An
     * entry whose ERROR_CODE is missing or "0" still marks its message as seen but adds no text.
     * Each remaining entry adds its localized ERROR_MESSAGE, " - " and the localized native
     * message when present, then " - ", the localized error-code label, " : " and the code; an
     * entry with message "Access denied", native text "Insufficient rights" and code 5 adds
     * "Access denied - Insufficient rights - <label> : 5". Entries follow each other with no
     * separator, and a null or empty list returns an empty string.
     */
    private String getSevereErrorMessage(ArrayList<Hashtable> errorMessageList,AdventNetResourceBundle rb){
		StringBuilder statusMessage = new StringBuilder("");
		String message, errorCode, errorSeverity; 
		ArrayList<String> messageList = new ArrayList<String>();
		int counter = 0;

		if(errorMessageList != null && !errorMessageList.isEmpty()){
			for (Hashtable hashtable : errorMessageList){
				message = (String)hashtable.get("NATIVE_ERROR_MESSAGE");
				errorSeverity = (String)hashtable.get("ERROR_SEVERITY");
				if(!messageList.contains(message) && errorSeverity.equals("SEVERE"))
				{
					messageList.add(message);
					if (hashtable.get("ERROR_CODE") == null || hashtable.get("ERROR_CODE").equals("0")) {
						continue;
					}

					errorCode = (String)hashtable.get("ERROR_CODE");
					statusMessage.append(rb.getString((String)hashtable.get("ERROR_MESSAGE")));

					if (message != null && message.length() != 0)
					{
						statusMessage.append(" - "); 
						statusMessage.append(rb.getString(message));
					}						

					if(hashtable.get("ERROR_CODE") != null && hashtable.get("ERROR_CODE").toString().length()!=0)
					{
						statusMessage.append(" - "); 
						statusMessage.append(rb.getString("admp.common.native.error_text.error_code"));
						statusMessage.append(" : ");
						statusMessage.append((String)hashtable.get("ERROR_CODE"));
					}						
				}
			}
		}
		return statusMessage.toString();
	}

    public void getSummaryFilterCount(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
       JSONObject jsonObject = null;
       try{
           HttpSession session = request.getSession();
           Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
           AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
           jsonObject = new JSONObject(request.getParameter("params"));
           // The login id is put into the request params so getSummaryDashBoardDetails receives it
           // along with cvcDataId, reportId, rvId and generationId.
           jsonObject.put("loginId", loginId);
           DataObject cvcDataDO=CVCDataUtil.getCVCDataDO(jsonObject.getLong("cvcDataId"), CVCDataUtil.getComponentsList(CVCUtil.getCVCId(jsonObject.getInt("reportId"))));
           DataObject rvcDataObject =ResultViewDataHandler.getRVCDataObject(jsonObject.getInt("reportId"),cvcDataDO);
           Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
           Integer rvcId = (Integer) rvcDataRow.get("RVC_ID");
           JSONObject json = new JSONObject();
           json.put("filterDetails",RVHandler.getSummaryDashBoardDetails(jsonObject,rvcDataObject));
           // rvId is cast straight to Integer, so it must arrive as a JSON number rather than a
           // string.
           JSONArray tabList = ResultViewDataHandler.getTabList(rvcDataObject, (Integer)jsonObject.get("rvId"),cvcDataDO,request, new JSONObject());
           JSONObject columnList = new JSONObject();
           json.put("tabList",tabList);
           json.put("sortAttributeId", "-1");
           json.put("sortingOrder", true);
           JSONObject pageNavigation = new JSONObject();
           // As in getReportResultLayout, only the first filter of each tab is used, but columns
           // here always come from the column-customization view list.
           for (int i = 0; i < tabList.length(); i++) {
               JSONObject tab = (JSONObject) tabList.get(i);
               Integer tabId = (Integer) tab.get("TAB_ID");
               JSONArray filterList = (JSONArray) tab.get("filterList");
               JSONObject filter = (JSONObject) filterList.get(0);
               pageNavigation.put(tabId.toString(), ResultViewDataHandler.getNavigateComponentDetails(rvcDataObject, (Integer) filter.get("filterId"), loginId));
               columnList.put(tabId.toString(),  ColumnCustomizationHandler.getViewColumnList((Integer) filter.get("filterId"), loginId,rb));
           }
           json.put("pageNavigation",pageNavigation);
           json.put("columns", columnList);
           boolean isAddCustomAttributeLinkAuthorized = false;
           Row r = ReportHandler.getReportDetailsRow(jsonObject.getInt("reportId"));
           String baseTableName = (String)(Object) r.get("BASE_TABLE_NAME");
           String[] customAttributTables = {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails","ADSMComputerGeneralDetails","ADSMMRGeneralDetails"};
           if(ClientUtil.checkAuthorization(request, DelegationUtil.ADMINTAB.LDAP_ATTRIBUTES.getValue()) && java.util.Arrays.asList(customAttributTables).contains(baseTableName))
               isAddCustomAttributeLinkAuthorized = true;
           json.put("isAddCustomAttributeLinkAuthorized", isAddCustomAttributeLinkAuthorized);
           Row row =  AdvancedReportsUtil.getGenerationProps(jsonObject.getLong("generationId"));
           Long time = (Long) row.get("CREATION_TIME");
           SimpleDateFormat format = DateTimeUtil.getDateFormat(loginId);
           String genTime = format.format(new Date(time.longValue()));
           json.put("genTime", genTime);
           json.put("rvcId", rvcId);
           response.getWriter().write(json.toString());
       }catch ( Exception e) {
           e.printStackTrace();
       }
    }

    /**
     * Saves the visible columns of a view for the login. cols is a comma-separated list of column
     * ids, so "3,7,12" becomes [3, 7, 12]; an empty or non-numeric entry throws and nothing is
     * saved or written.
     */
    public void saveColumn(HttpServletRequest request,
            HttpServletResponse response) {

        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String substring = request.getParameter("cols");
            Integer uniqueId =  Integer.parseInt(request.getParameter("uniqueId"));
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            String[] columnIdsArray = substring.split(",");
            Integer[] visibleColumns = new Integer[columnIdsArray.length];
            for (int i = 0; i < columnIdsArray.length; i++) {
                visibleColumns[i] = new Integer(columnIdsArray[i]);
            }
            ColumnCustomizationHandler.updateColumnList(visibleColumns, uniqueId, loginId);
            ArrayList objectIdList = RVUtil.getObjectIdsList(uniqueId);
            // The report-level column list is updated as well only when the view covers exactly
            // one object type, which is then passed as its object id.
            if(objectIdList.size() == 1){
                ColumnCustomizationHandler.updateReportsColumnList(visibleColumns, reportId, loginId, (Integer)objectIdList.get(0));
            }
            response.getWriter().write(new JSONObject().toString());
        } catch (Exception e) {
            e.printStackTrace();
         }
    }

    /**
     * Saves which columns are totalled for one object type in a report. The previous total list is
     * read before saving, so newAttribs holds only ids that are newly added: a previous list of
     * [1, 2] and a substring of "2,5" give newAttribs [5], and only those are passed to
     * checkViewColumns.
     */
    public void saveTotalColumn(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String substring = request.getParameter("substring");
            Integer objectID = Integer.parseInt(request.getParameter("objectID"));
            ArrayList objectsList = new ArrayList();
            objectsList.add(objectID);
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            String columnIdsArray[] = substring.split(",");
            ArrayList visibleColumns = new ArrayList(columnIdsArray.length);
            for (int i = 0; i < columnIdsArray.length; i++) {
                visibleColumns.add(new Integer(columnIdsArray[i]));
            }
            ArrayList prevTotalList =  RVColumnUtil.getAttributeIds(RVColumnUtil.getViewColumnList("ADSMTotalReports",loginId,reportId,objectsList,null));
            ArrayList<Integer> newAttribs = new ArrayList<>();
            for(int i=0;i < visibleColumns.size();i++){
            	if( !prevTotalList.contains(visibleColumns.get(i)) ){
            		newAttribs.add((Integer) visibleColumns.get(i));
            	}
            }            
            RVColumnUtil.saveTotalColumns(loginId, reportId, objectID, visibleColumns, true);
            RVColumnUtil.checkViewColumns(loginId,reportId,objectID,newAttribs, true);
            
            response.getWriter().write(new JSONObject().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports a generated report in the format named by exportType, or mails it when
     * sendMailParams is non-empty. cvcDataId, reportId, generationId and sortAttributeId must be
     * numeric. Request settings go into RVReqParams for the row query and into inputParams for the
     * exporter, and both are wrapped in an ExportDataSource that the exporter reads.
     */
    public void exportReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            HttpSession session = request.getSession();
            Long cvcDataId = Long.parseLong(request.getParameter("cvcDataId"));
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            String exportType = request.getParameter("exportType");
            String opFilter = request.getParameter("outputFilter");
            if (opFilter != null && !opFilter.isEmpty()) {
            // The output filter arrives URL-encoded and is decoded as UTF-8 before it is parsed as
            // a JSON array.
            opFilter = URLDecoder.decode(opFilter, "UTF-8");
            }
            Integer sortAttrId = Integer.parseInt(request.getParameter("sortAttributeId"));
            Boolean sortOrder = Boolean.parseBoolean(request.getParameter("sortOrder")) ;
            Locale locale = I18NUtil.getDefaultLocale(request);
            String exportView =  request.getParameter("exportView");
            String searchText = request.getParameter("searchText");
            String searchCriteriaType = request.getParameter("searchCriteriaType");
            String sendMailParams = request.getParameter("sendMailParams");
            String mgmtReportIdStr = request.getParameter("mgmtReportId");
            // Missing or empty search parameters become "{}" so the JSONObject constructors below
            // always receive valid text.
            if(searchText == null || searchText.length() == 0){
                searchText = "{}";
            }
            if(searchCriteriaType == null || searchCriteriaType.length() == 0){
                searchCriteriaType = "{}";
            }
            JSONObject searchTextJSON = new JSONObject(searchText);
            JSONObject searchCriteriaJSON = new JSONObject(searchCriteriaType);
            JSONObject sendMailParamsJSON = new JSONObject();
            if (sendMailParams != null) {
                sendMailParamsJSON = new JSONObject(sendMailParams);
            }
            String matchCriteria = request.getParameter("matchingCriteria");
            String customParams = request.getParameter("customParams");
            // The custom params get isCsvMgmt false and, when a management report id is present,
            // onTheFlyMgmtReportId true before being passed on.
            if(customParams != null) {
                JSONObject customJson = new JSONObject(customParams);
                customJson.put("isCsvMgmt", false);
                if(mgmtReportIdStr != null)
                customJson.put("onTheFlyMgmtReportId", true);
                customParams = customJson.toString();
            }
            ArrayList<Hashtable<String, Object>> exportViewsList = new ArrayList<Hashtable<String, Object>>();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            ArrayList<Hashtable<String, Object>> cvcOutputFilters = null;

            // With an output filter only the chosen filters are exported; otherwise every input
            // selected in the CVC data is used.
            if(opFilter != null) {
            cvcOutputFilters = CVCUtil.getCVCOutputFilterList(cvcDataId, new JSONArray(opFilter));
            } else {
            cvcOutputFilters = CVCUtil.getCVCSelectedInputList(cvcDataId);
            }
            boolean exportCurrentView = false;
            if(request.getParameter("exportCurrentView") != null) {
            exportCurrentView = request.getParameter("exportCurrentView").equalsIgnoreCase("true");
            }
            Integer viewId = 0;
            if (request.getParameter("viewId") != null) {
            viewId = Integer.parseInt(request.getParameter("viewId"));
            }
            DataObject cvcDataDO = CVCDataUtil.getCVCDataDO(cvcDataId, CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));
            DataObject rvcDataObject = null;
            // A single view is exported only when exportCurrentView is true and a non-zero viewId
            // is given; otherwise the report's full view configuration is used.
            if(exportCurrentView && !viewId.equals(0)) {
                rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, cvcDataDO, viewId);
            } else {
                rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, cvcDataDO);
            }

        HashMap jrParameterMap = new HashMap();
        DataObject reportDO = ReportHandler.getReportDetails(reportId);
        Row row = reportDO.getFirstRow("ADSMReports");
        jrParameterMap.put("admp.reports.dashboard.report_name", rb.getString((String) row.get("REPORT_NAME")));
        jrParameterMap.put("admp.common.attrib_disp_name.dn_domain_name", CVCDataUtil.getCVCSelectedDomain(cvcDataDO));
        String DOMAIN_NAME = CVCDataUtil.getCVCSelectedDomain(cvcDataDO);
        // An empty filter list gets one entry named after the report, so the export always has at
        // least one entry.
        if(cvcOutputFilters.isEmpty()) {
            Hashtable<String,Object> hash = new Hashtable();
            hash.put("objectName", rb.getString((String)row.get("REPORT_NAME")));
            cvcOutputFilters.add(hash);
        }
        Row r = ReportHandler.getGeneratedReportDetails(generationId,loginId);
        Long time = (Long) r.get("CREATION_TIME");
        // The parameter key is itself localized, so the generation time label follows the
        // request's language.
        jrParameterMap.put(rb.getString("admp.reports.common.reportresult.generated_date_time"), DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue())));
        
        RVReqParams reqParams = new RVReqParams();
        reqParams.setReportId(reportId);
        reqParams.setCvcDataId(cvcDataId);
        reqParams.setGenerationId(generationId);
        reqParams.setLoginId(loginId);
        reqParams.setRb(rb);
        reqParams.setLocale(locale);
        reqParams.setSearchStringJson(searchTextJSON);
        reqParams.setSearchCriteriaTypeJson(searchCriteriaJSON);
        reqParams.setMatchCriteria(matchCriteria);
        reqParams.setCustomParams(customParams);
        reqParams.setSortAttribId(sortAttrId);
        reqParams.setSortOrder(sortOrder);
        if(request.getParameter("tabParams") != null) {
            JSONArray tabParams = new JSONArray(request.getParameter("tabParams"));
            JSONObject tabIdVsParams = new JSONObject();
            JSONArray selectedIDs = new JSONArray();
            // Tab settings are keyed by tabId, and the selected ids of all tabs are merged into
            // one list that is set only when at least one object was selected.
            for(int i=0; i<tabParams.length(); i++) {
                JSONObject obj = (JSONObject) tabParams.get(i);
                tabIdVsParams.put(String.valueOf(obj.getInt("tabId")), obj);
                JSONArray currentSelectedIDs = (JSONArray) ((JSONObject) obj.get("selectedObjs")).get("selectedSids");
                for(int j=0; j<currentSelectedIDs.length(); j++) {
                    selectedIDs.put(currentSelectedIDs.get(j)); 
                }
            }
            if(selectedIDs.length() > 0) {
                reqParams.setSelectedObjectIds(selectedIDs);
            }
            reqParams.setTabParams(tabIdVsParams);
        }

        // The stored export settings supply description, fileName, showLogo, showSerialNumber,
        // showHyphen and EXPORT_DATA_VIEW for this login, report and generation.
        HashMap<String,Object> exportSettings = ReportHandler.getExportSettings(loginId,reportId,generationId, false);
        String description = exportSettings.get("description").toString();
        String fileName = exportSettings.get("fileName").toString();
        reqParams.setShowLogo((Boolean) exportSettings.get("showLogo"));
        reqParams.setShowSerialNumber((boolean) exportSettings.get("showSerialNumber"));
        // A non-empty configured file name replaces the report name in the request params.
        if(fileName != null && !fileName.equals("")) {
            reqParams.setReportName(fileName);
        }
        boolean isMgmtResultView = false;
        if(request.getParameter("mgmtReportId") != null) {
            isMgmtResultView = true;
        } 

        // The description parameter is set only for ordinary reports; a saved description wins
        // over the report's default description.
        if(!isMgmtResultView) {
            if(description != null && !description.equals("") ){
                jrParameterMap.put("admp.common.attrib_disp_name.desc", description);
            }else{
                jrParameterMap.put("admp.common.attrib_disp_name.desc", rb.getString((String)row.get("DESCRIPTION")));
            }
        }
 
        if(opFilter != null) {
            reqParams.setOutputFiltersList(new JSONObject().put("outputFilter", new JSONArray(opFilter)));
        }

        JSONObject tempJson = null;
        String waadTenantId = "";
        ArrayList delegatedO365Domains = new ArrayList();
        boolean applyOURestriction = false;
        reqParams.SetIsEmber(true);
        try{
            // Unlike getReportResultRows, the tenant is read only from waadAccountId in the custom
            // params, and the OU data is set directly on the request params, only when the
            // authorized app id is 3.
            if(reqParams.getCustomParams() != null){
                tempJson = new JSONObject(reqParams.getCustomParams());
                if(tempJson.has("waadAccountId")){
                    waadTenantId =(String) tempJson.get("waadAccountId");
                    int[] iamAppIds = {3, 2};
                    Hashtable iamAppAccountDetails  = authObj.getAuthorizedIamAppAccountDetails(waadTenantId,iamAppIds);
                    delegatedO365Domains = authObj.getDelegatedIamAppDomains(waadTenantId,iamAppIds);
                    int iamAppId = (int) iamAppAccountDetails.get("iamAppId");
                    if(iamAppId == 3){
                    ArrayList objectIdList = CVCUtil.getObjectIdList(reqParams.getCvcDataId());

                    if(objectIdList.size() > 0 && (int)objectIdList.get(0) == 7 ){
                        applyOURestriction = authObj.getApplyOURestriction(waadTenantId, "group");
                    }else {
                        applyOURestriction = authObj.getApplyOURestriction(waadTenantId, "user");
                    }
                    JSONArray domainList =O365DelegationUtil.getLinkedADDomains(authObj,waadTenantId);
                    // The action id is looked up again for each domain; with OU-based delegation
                    // on, the per-domain maps are merged and a later domain replaces a key shared
                    // with an earlier one.
                    if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && ClientUtil.getActionId(reportId) != 0) {
                        HashMap ouMap = new HashMap();
                        for (int i = 0; i<domainList.length(); i++) {
                            HashMap ouAndExcludeMap = O365DelegationUtil.getAuthorizedOUMap(loginId,ClientUtil.getActionId(reportId),domainList.getString(i),authObj);
                                ouMap.putAll(ouAndExcludeMap);
                        }
                        reqParams.setAuthOUMap(ouMap);
                    } else {
                        ArrayList authArray = O365DelegationUtil.getAuthorizedOUList(authObj,domainList);
                        reqParams.setAuthOUList(authArray);
                    }

                    reqParams.setApplyOURestriction(applyOURestriction);
                    reqParams.setDelegatedO365Domains(delegatedO365Domains);
                    }
                }
            }
        }catch(JSONException ex){
            logger.log(Level.FINE,"json exception occured getresultviewui");
        }

        Map inputParams = new HashMap();
    
        // For a management result view the heading uses the menu's MENU_NAME when menuId is given,
        // otherwise the management report's name, both as bundle keys inserted into the export
        // title text.
        if(isMgmtResultView) {
            JSONObject mgmtDetailsJsonObject = new JSONObject();
            Integer mgmtReportId = Integer.parseInt(request.getParameter("mgmtReportId"));
            
            DataObject mgmtActionDataObject = ReportHandler.getReportDetails(mgmtReportId);
            Row mgmtActionRow = mgmtActionDataObject.getFirstRow("ADSMReports");

            mgmtDetailsJsonObject.put("mgmtReportId",mgmtReportId);
            Long menuId = null;
            String descMgmtActionName = (String)mgmtActionRow.get("REPORT_NAME");
            if(request.getParameter("menuId") != null) {
                menuId = Long.parseLong(request.getParameter("menuId")); 
                if(menuId != null) {
                    Hashtable menuProps = CategoryHandler.getMenuProps(menuId);
                    descMgmtActionName = (String) menuProps.get("MENU_NAME");
                }
            }

            String exportHeading = MessageFormat.format(rb.getString("admp.reports.mgmt_result.common.export_title_band_text"), rb.getString(descMgmtActionName));
            mgmtDetailsJsonObject.put("generationId",generationId);
            mgmtDetailsJsonObject.put("exportHeading", exportHeading);
            
            System.out.println("setting mgmt details::"+mgmtDetailsJsonObject);
            
            reqParams.setMgmtDetailsJson(mgmtDetailsJsonObject);
            inputParams.put("isMgmtResultView", true);
        }
        // Files go to temp/export/<loginId> under the server.home system property, so login 301
        // writes to "<server.home>/temp/export/301"; the directory is created when missing.
        String storageDir = System.getProperty("server.home") + File.separator + "temp" + File.separator + "export"+ File.separator + loginId ;
        File dir = new File(storageDir);
        if(!dir.exists())
            dir.mkdirs();
        response.setHeader("Cache-Control", "public");
        boolean isIntersect = false;
        // The intersect view list is taken when exportView is "intersect"; other values pass the
        // flag that shows whether this is a management view.
        if( exportView != null && exportView.equals("intersect") ) {
            isIntersect = true;
             exportViewsList = RVHandler.getViewsListForExport(rvcDataObject, rb, true);
        } else {
             exportViewsList = RVHandler.getViewsListForExport(rvcDataObject, rb, false, !isMgmtResultView);
        }

        // exportResult is shared through inputParams, so the count the audit reads after the
        // export is whatever the exporter stored there, starting from 0.
        Map exportResult = new HashMap();
        exportResult.put("exportCount",0);
        // Used only as the file name in the audit record; the name of the downloaded file is set
        // by setResponseHeader from the export settings.
        String exportFileName = "ADMPReports." + exportType;
        Boolean isSendMail = sendMailParamsJSON.length()>0;

        inputParams.put("EXPORT_SETTINGS", exportSettings);
        inputParams.put("STORAGE_PATH", storageDir);
        inputParams.put("IS_INTERSECT", isIntersect);
        inputParams.put("EXPORT_VIEWS_LIST", exportViewsList);
        inputParams.put("CVC_OUTPUT_FILTERS",cvcOutputFilters);
        inputParams.put("REPORT_ID", reportId);
        inputParams.put("CUSTOM_PARAMS", customParams);
        inputParams.put("RVC_DATA_OBJECT", rvcDataObject);
        inputParams.put("EXPORT_RESULT", exportResult);
        inputParams.put("PARAMETER_MAP", jrParameterMap);
        inputParams.put("VIEW_ID", viewId);
        inputParams.put("rb", rb);
        inputParams.put("EXPORT_VIEW", exportView);
        inputParams.put("showHyphen",(Boolean) exportSettings.get("showHyphen"));

        if(isSendMail) {
            inputParams.put("sendmail", isSendMail);
            inputParams.put("loginId", loginId);
            inputParams.put("reportName", rb.getString((String)row.get("REPORT_NAME")));
            inputParams.put("sendMailParamsJSON", sendMailParamsJSON.toMap());
            inputParams.put("templateName", sendMailParamsJSON.get("templateName"));
            inputParams.put("REPORT_ID", reportId);
            inputParams.put("exportCount", exportResult.get("exportCount"));
            inputParams.put("DOMAIN_NAME",DOMAIN_NAME);
            inputParams.put("GENERATED_TIME", DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue())));
            inputParams.put("EXPORT_DATA_VIEW", (String)exportSettings.get("EXPORT_DATA_VIEW"));
        }

        // The per-login export password is passed both to the response header setup and to
        // setMailParams.
        String password = PasswordUtil.getExportFilePassword(loginId);
        ExportDataSource eds = new ExportDataSource(inputParams,reqParams);
        // Without mail the headers use the EXPORT_DATA_VIEW setting; for mail the views list and
        // the full inputParams are passed instead.
        if(!isSendMail) {
            eds.setResponseHeader(response,password,exportType,(String)exportSettings.get("EXPORT_DATA_VIEW"),fileName,reportId);
        } else {
            eds.setResponseHeader(response,password,exportType,exportViewsList,fileName,reportId,inputParams);
        }
        ADMPExportFactory aef = new ADMPExportFactory();
        // The factory picks the exporter for exportType, which then writes the export from the
        // data source.
        ADMPExport exportObj = aef.createExportInstance(exportType);
        exportObj.startAdvReportExport(eds);

        if(PrivacyHandler.getInstance().isExportAuditEnabled()) {
        DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports", (String)row.get("REPORT_NAME"), reportId, "-", false, exportFileName, exportType.toLowerCase(), "-", (Integer) exportResult.get("exportCount"));
        }
        // Called after the export whether or not mail was requested, with isSendMail telling it
        // which case applies.
        ReportExportUtil.setMailParams(inputParams,isSendMail,password,null,eds);
      }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one slice of the inputs selected for a report, with the total count, for the
     * output-filter picker. A search text is wrapped in "*" on both sides, so "sales" becomes
     * "*sales*", and fromIndex defaults to -1. The FSM permission preview counts and lists
     * selected folders; every other view uses the selected inputs.
     */
    public void getOutputFiltersList(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            JSONObject jsonObject = new JSONObject();
            Long cvcDataId = Long.parseLong(request.getParameter("cvcDataId"));
            Integer.valueOf(Integer.parseInt(request.getParameter("reportId")));
            Integer rvcId = Integer.parseInt(request.getParameter("rvcId"));
            Integer fromIndex = -1;
            if(request.getParameter("fromIndex") != null ){
                fromIndex = Integer.parseInt(request.getParameter("fromIndex"));
            }
            String searchText = null;
            if(request.getParameter("searchText") != null ){
                searchText = request.getParameter("searchText");
                searchText = "*"+searchText+"*";
            }
            Integer totalFiltersCount =0;
            ArrayList outputFiltersList = null;
            if(rvcId.equals(RVCConstants.FSM_PERMISSION_PREVIEW_RVC_ID)){
                totalFiltersCount = CVCDataUtil.getCVCSelectedFoldersCount(cvcDataId,searchText);
                outputFiltersList = CVCDataUtil.getCVCSelectedFoldersList(cvcDataId, fromIndex,searchText);
            }else{
                totalFiltersCount = CVCDataUtil.getCVCSelectedInputsCount(cvcDataId,searchText);
                outputFiltersList = CVCDataUtil.getCVCSelectedInputList(cvcDataId, fromIndex,searchText);
            }
            jsonObject.put("filtersCount", totalFiltersCount);
            jsonObject.put("filtersList", FcJSONUtility.listToJSONArray(outputFiltersList));
            jsonObject.put("scriptConfigId", ReportsUtil.RESULTVIEW_FROM_RVCFLOW_OUTPUTFILTER_SCRIPTCONFIG_ID);
            response.setContentType("application/json");
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(jsonObject.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the rows selected in a report's result into the result table of a management report
     * and returns the new generationId. The source report comes from oldReportId and
     * oldGenerationId, the target from reportId. When the source has no result for that
     * generation, no copy is made and the old generationId is returned; errorMessage is "Success"
     * either way.
     */
    public void moveFromReportMoreActions(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        boolean isResultAvailable = false;
        JSONObject jsonObject = null;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            jsonObject = new JSONObject();
            HttpSession session = request.getSession();
            Integer reportId = Integer.parseInt(request.getParameter("oldReportId"));
            Long generationId = Long.parseLong(request.getParameter("oldGenerationId"));
            Integer mgmtReportId = Integer.parseInt(request.getParameter("reportId"));
            DataObject reportDO = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDO.getFirstRow("ADSMReports");
            String resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
            String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
            JSONObject selectedSids = new JSONObject(request.getParameter("selectedSids"));
            // Prepares the report selection for a management action

                if(reportId.intValue() == 54){
                    // For target 12099 the selected and deselected GUIDs are turned into ids from
                    // ObjectUVHCache and returned as selectedIds, while selectedSids itself keeps
                    // the GUIDs for the copy below.
                    if(mgmtReportId.intValue() == 12099){
                        JSONArray selectedGuids = selectedSids.getJSONArray("selectedSids");
                        JSONArray deSelectedGuids = selectedSids.getJSONArray("deSelectedSids");
                        JSONArray selectedUVHIds = new JSONArray();
                        JSONArray deSelectedUVHIds = new JSONArray();

                        for (int i=0; i < selectedGuids.length(); i++){
                                Long uvhId = ObjectUVHCache.getInstance().getUniqueId(selectedGuids.getString(i));
                                selectedUVHIds.put(uvhId);
                        }
                        for (int i=0; i < deSelectedGuids.length(); i++){
                                Long uvhId = ObjectUVHCache.getInstance().getUniqueId(deSelectedGuids.getString(i));
                                deSelectedUVHIds.put(uvhId);
                        }
                        JSONObject selectedIds = new JSONObject(request.getParameter("selectedSids"));
                        selectedIds.put("selectedSids", selectedUVHIds);
                        selectedIds.put("deSelectedSids", deSelectedUVHIds);
                        jsonObject.put("selectedIds", selectedIds);
                    }
                    // With checkAllUsers set, the source rows are fetched again through the data
                    // model using the client's customParams, with the custom params string
                    // replaced by "setRangeNull", and their OBJECT_GUID values become an explicit
                    // selection with nothing deselected.
                    if( selectedSids.getBoolean("checkAllUsers")) {

                    // All rows selected: collect the GUIDs of every result object
                    JSONObject CSVReportParams = new JSONObject(request.getParameter("customParams"));
                    DataObject rvcDataObject = null;
                    RVReqParams reqParams = new RVReqParams(CSVReportParams);
                    reqParams.SetIsEmber(true);
                    reqParams.setLoginId((Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"));
                    reqParams.setRb(rb);
                    reqParams.setDelegatedO365Domains(new ArrayList());
                    reqParams.setCustomParams("setRangeNull");
                    Long dataModelId = reqParams.getCvcDataId();
                    DataObject cvcDataDO = CVCDataUtil.getCVCDataDO(dataModelId,CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));
                    rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, cvcDataDO);
                    JSONObject reportresultObj = RVHandler.getDataModelObject(rb, reqParams, rvcDataObject, false,false);
                    JSONArray resultRows=reportresultObj.getJSONArray("resultRows");
                    JSONArray csvSelectedSids = new JSONArray();
                    for (int i = 0; i < resultRows.length(); i++) {
                            JSONObject resultRow = (JSONObject) resultRows.get(i);
                            csvSelectedSids.put(resultRow.get("OBJECT_GUID"));
                    }
                    selectedSids.put("checkAllUsers", false);
                    selectedSids.put("selectedSids", csvSelectedSids);
                    selectedSids.put("deSelectedSids", new JSONArray());
                   }
                  }

            Integer mgmtReportID = Integer.parseInt(request.getParameter("reportId"));
            reportDO = ReportHandler.getReportDetails(mgmtReportID);
            Row mgmtReoprtRow = reportDO.getFirstRow("ADSMReports");
            String mgmtResultTable = (String) mgmtReoprtRow.get("RESULT_TABLE_NAME");
            // Availability is checked in the source report's result table, which is also the table
            // the selected rows are read from.
            isResultAvailable=AdvancedReportsUtil.isResultAvailableForGenerationId(resultTableName,generationId,reportId);
            jsonObject.put("isResultAvailable", true);
                if(isResultAvailable) {
                    ArrayList selectedSidList = ReportResultInputUtil.getSelectedSids(selectedSids, resultTableName, generationId, baseTableName, null);
                    Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                    String description = "Reports to mgmt action by Moreaction from report :" + reportId + " to mgmtAction : ";
                    // copyUserResult writes the selected rows under the management report's result
                    // table and returns the id of that new generation.
                    generationId = ReportClientUtil.copyUserResult(selectedSidList, reportId, mgmtResultTable, loginId, description);
                }
                jsonObject.put("generationId", generationId);
                jsonObject.put("errorMessage", "Success");
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.println(jsonObject.toString());
                out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Starts a management action on rows selected in a report result. The rows are copied into the
     * management report's result table under a new generation, the controller runs the action with
     * an RVMgmtResultStatusUpdater, and the reply is the report's RVC configuration with the new
     * generationId. cvcDataId and menuId must be numeric.
     */
    public void mgmtAction(HttpServletRequest request,HttpServletResponse response) {
        PrintWriter writer = null;
    	try {
    		HttpSession session=request.getSession();
    		AdventNetResourceBundle rb= ResourceBundleMgr.getInstance().getBundle(request);
    		Long loginId=(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    		Integer reportId=Integer.parseInt(request.getParameter("reportId"));
    		Integer mgmtReportId=Integer.parseInt(request.getParameter("mgmtReportId"));
    		Long oldGenerationId = Long.parseLong(request.getParameter("oldGenerationId"));
    		DataObject reportDO = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDO.getFirstRow("ADSMReports");
            String resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
            JSONObject selectedSids = new JSONObject(request.getParameter("selectedSids"));
    		DataObject obj=ReportHandler.getReportDetails(mgmtReportId);
    		Row r=obj.getFirstRow("ADSMReports");
    		String mgmtResultTableName=(String) r.get("RESULT_TABLE_NAME");
    		String baseTableName=(String) r.get("BASE_TABLE_NAME");
            ArrayList selectedSidList = ReportResultInputUtil.getSelectedSids(selectedSids, resultTableName, oldGenerationId, baseTableName, null);
            String description = "Reports to On the fly management from report : "+reportId+" to mgmtAction : "+mgmtReportId;
    		Long generationId = ReportClientUtil.copyUserResult(selectedSidList,mgmtReportId,mgmtResultTableName, loginId,description);
    		Long cvcDataModelId = Long.parseLong(request.getParameter("cvcDataId"));
    		Long menuId = Long.parseLong(request.getParameter("menuId"));
                AdmpInput admpInput = null;                
                // An actionInput JSON describes the action input; without it the input is named
                // mgmtmenuID and carries the raw menuId text.
                if (request.getParameter("actionInput") != null)
                    admpInput = new AdmpInput(new JSONObject(request.getParameter("actionInput")));
                else
                {
                    admpInput = new AdmpInput();
                    admpInput.setName("mgmtmenuID");
                    admpInput.setValue(request.getParameter("menuId"));
                }
    		String domainName = request.getParameter("domainName");
    		DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId);
    		Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
    		StatusUpdater statusUpdater = new RVMgmtResultStatusUpdater();
    		// The updater is initialized before mgmtAction so the controller can report the
    		// action's progress through it.
    		statusUpdater.init(rvcDataObject);
                String hostId = request.getRemoteHost();
                ReportController.getInstance().mgmtAction(mgmtReportId, reportId, loginId, generationId, admpInput, domainName, statusUpdater, hostId, rb);
                Row reportToViewMappingrow = rvcDataObject.getRow("ADSMReportToRVCDataMapping");
                Integer rvcDataId = (Integer) reportToViewMappingrow.get("RVC_ID");
        JSONObject rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(reportId, rvcDataId, cvcDataModelId, rvcDataObject, rb, loginId);
        rvcJsonObject.put("generationId", generationId );
        rvcJsonObject.put("isMultiDC", false);
        rvcJsonObject.put("mgmtAction",true);
        rvcJsonObject.put("isReportRunning", true);
        // Delete-user and disable-user menus switch the client to view 5; every other management
        // menu uses view 6.
        if(menuId.equals(RVCConstants.RV_MGMT_DELETEUSER_ID) || menuId.equals(RVCConstants.RV_MGMT_DISABLEUSER_ID))
            rvcJsonObject.put("rvId", 5);
        else
            rvcJsonObject.put("rvId", 6);
                response.setContentType("application/json");
        writer = response.getWriter();

        writer.print(rvcJsonObject.toString());
        writer.close();
		
    	} catch (Exception e) {
            e.printStackTrace();
            // The writer is closed here as well, so a response started before the failure is
            // ended.
            if(writer != null) {
                writer.close();
        }
    }
    }
   
    /**
     * Stops a running management action through the same controller call as stopReport, but takes
     * the id from the generationID parameter and neither marks the updater as interrupted nor
     * writes a response body.
     */
    public void stopMgmtAction(HttpServletRequest request, HttpServletResponse response)
    {
    	 try {
    	Long generationID = Long.parseLong(request.getParameter("generationID"));
    	ReportController.getInstance().stopReport(generationID);
    	 }
    	 catch(Exception e) {e.printStackTrace();}
    	 
    }
	/**
	 * Returns the root node of a group tree view. The params JSON must hold uniqID, filterId,
	 * generationId, cvcDataId, objectTypeIds, rvId and an outputFilter key, since get and the getX
	 * calls throw when they are missing. reportId defaults to 0 and decides the authorization
	 * check, and an unauthorized caller receives only isAuthorized false.
	 */
	public void getGroupTreeView(HttpServletRequest request, HttpServletResponse response) {
        try {
        	AdventNetResourceBundle rb= ResourceBundleMgr.getInstance().getBundle(request);
                JSONObject resultJsonObject = new JSONObject();
                JSONObject params = new JSONObject(request.getParameter("params")); // root and child details

                Integer reportId = params.optInt("reportId");
                Long actionId = ReportsUtil.getActionId(reportId);
                if(!ClientAuthorizationUtil.isAuthorized(request, actionId))
                {
                    resultJsonObject.put("isAuthorized", false);
                    response.setContentType("application/json");
                    PrintWriter outout = response.getWriter();
                    outout.println(resultJsonObject.toString());
                    outout.flush();
                    return;
                }

                JSONObject customParams = new JSONObject();
                // rootIds, hideDuplicate, which defaults to false, and the clicked node id reach
                // the tree data source through the custom params string.
                customParams.put("rootIds", params.optJSONArray("rootIds"));
                customParams.put("hideDuplicate", params.optBoolean("hideDuplicate", false));
                customParams.put("nodeClicked", params.getString("uniqID"));

                 
                RVReqParams  reqParams = new RVReqParams();
                reqParams.setReportId(reportId);
                reqParams.setFilterId(params.getInt("filterId"));
                reqParams.setGenerationId(params.getLong("generationId"));
                reqParams.setCvcDataId(params.getLong("cvcDataId"));
                reqParams.setObjectIdList(params.getJSONArray("objectTypeIds"));
                if(params.get("outputFilter") != null) {
               // outputFilter holds JSON text; its filter array is copied into an outputFilter key
               // of the same object before that object is set on the request params.
               JSONObject jsonObject = new JSONObject(params.getString("outputFilter"));
               reqParams.setOutputFiltersList(jsonObject.put("outputFilter", jsonObject.getJSONArray("filter")));
                }
                reqParams.setCustomParams(customParams.toString());
             
                 DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(Integer.valueOf(reqParams.getReportId()));
                String className =RVUtil.getClassNameForRVId(rvcDataObject, params.getInt("rvId"));

                // The tree data source class is taken from the view configuration for the given
                // rvId and built by reflection, so it needs a public no-argument constructor and
                // must be a TreeDataSource.
                TreeDataSource rvTS = (TreeDataSource) Class.forName(className.trim()).newInstance();

               DataObject rvDataObject = ResultViewDataHandler.getRVQueryFilterObject(reqParams);
                rvTS.initTreeDataSource(reqParams, rvDataObject, rb);
                     
                resultJsonObject.put("isRootAuthorized", true);
                resultJsonObject.put("openNodes", new JSONArray());
                resultJsonObject.put("rootNode", rvTS.getRootNode());
                resultJsonObject.put("showRootNode", true);

                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.println(resultJsonObject.toString());
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                }
    }
	
	public void getResultTreeViewRows(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject reportresultObj = new JSONObject();
            // The bundle is fetched without the request, so the text here does not follow the
            // request's language.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            JSONObject params = new JSONObject(request.getParameter("params") .toString() );
            // outputFilter must be present, because get throws otherwise; its JSON text is
            // replaced by its filter array so that RVReqParams reads a plain list.
            if(params.get("outputFilter") != null) {
                JSONObject jsonObject = new JSONObject(params.getString("outputFilter"));
                params.put("outputFilter", jsonObject.getJSONArray("filter"));
            }else{
                params.put("outputFilter", new JSONArray());
            }
            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            RVReqParams  reqParams = new RVReqParams(params);
            Long actionId = ReportsUtil.getActionId(reqParams.getReportId());
            if(!ClientAuthorizationUtil.isAuthorized(request, actionId))
            {
                reportresultObj.put("isAuthorized", false);
                response.setContentType("application/json");
                PrintWriter outout = response.getWriter();
                outout.println(reportresultObj.toString());
                outout.flush();
                return;
            }
            DataObject rvDataObject = ResultViewDataHandler.getRVQueryFilterObject(reqParams);
            String className = RVUtil.getClassNameForViewModelId(reqParams.getViewModelId());
            // The data source class comes from the view model id and is used as a TableDataSource,
            // so a class that is not one throws and no response is written.
            DataSource rvTS = (DataSource) Class.forName(className.trim()).newInstance();
            boolean isForExport = false;
            boolean isForSheduler = false;
            Integer reportId = reqParams.getReportId();
            rvTS.initDataSource( rb, reqParams, rvDataObject, isForExport,isForSheduler);
             TableDataSource dataSource = ((TableDataSource) rvTS);  

             JSONArray tableData = FcJSONUtility.getJSONArray((ArrayList<HashMap>) dataSource.getTableData() );
             JSONArray columnList = FcJSONUtility.getJSONArray(dataSource.getColumnList() );
             
              JSONArray columnListObj = new JSONArray();
            for (int index = 0; index < columnList.length(); index++) {
               columnListObj.put(new JSONObject((HashMap)columnList.get(index)));
            }
            
            dataSource.getTotalResultCount();
           
            // Rows are matched by UNIQUE_ID, and the object class is always shown, since tree rows
            // can hold several object types.
            reportresultObj.put("resultRows",ReportResultUtil.getUICustomizedData(reportId, columnListObj,tableData,new JSONObject(dataSource.getMulitpleValuesSids()),loginId, "UNIQUE_ID",false,false, false, true));
            reportresultObj.put("columns", columnList);
            reportresultObj.put("totalCount", dataSource.getTotalResultCount());
            reportresultObj.put("sortAttribId", reqParams.getSortAttribId());
            reportresultObj.put("sortingOrder", reqParams.isSortOrder());
            ClientUtil.writeJSONResponse(response, reportresultObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
