/*
 * Answers a web client's compliance report requests: getReportData reads a JSON "request"
 * parameter, maps the first selected naming context to a domain, checks that domain against the
 * login's authorized domains, and then either starts a generation or reports the status, count and
 * rows of the login's latest generation when its domain and OU inputs match the request.
 * exportData reuses or starts a generation for each listed report and submits an Exporter task to
 * a shared pool of ten threads, grouping the futures under a client-chosen export id that is bound
 * to the first login using it. Later GET_STATUS calls poll those futures and, once none is
 * pending, zip the produced files and stream the archive back. The export maps are static, shared
 * by all requests and guarded by synchronizing on each map. Exporter waits for the generation's
 * status updater to finish and then runs the listener's export while holding the shared LOCK.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.Log360ComplianceReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the static export maps, pool and lock below, so every method is static and
 * one instance-free class serves all sessions.
 */
public class Log360ComplianceReportsHandler{
    /**
     * Input table queried with the column below to learn which domains a generation was run for;
     * callers reuse a generation only when this yields exactly one domain equal to the requested
     * one.
     */
    static String domainTable = "ADSMReportDomainDetails";
    static String[] domainTableColumns = {"DOMAIN_NAME"};
    /**
     * Fair lock held around each Exporter's listener export, so exports started from this class
     * run one at a time, in roughly the order their threads asked for the lock.
     */
    static final Lock LOCK = new ReentrantLock(true);

    /**
     * Dispatches on the JSON in the "request" parameter: GET_ADDITIONAL_CRITERIA and GET_CRITERIA
     * answer and return at once; otherwise a domain must be resolved and authorized, after which a
     * GROUP_ID request handles a REPORT_LIST and a REPORT_ID request handles one report. Every
     * path that finishes normally writes exactly one JSON body, but a JSONException only prints a
     * stack trace and writes nothing, so the client then gets an empty response.
     */
    public static void getReportData(HttpServletRequest request, HttpServletResponse response, Long userId){
        String requestJSONString = request.getParameter("request");
        JSONObject criteriaJSON = null;
        JSONObject ouList = null;
        if(requestJSONString != null){
            try{
                String domainName = null;
                JSONObject requestJSON = new JSONObject(requestJSONString);
                JSONObject responseJSON = new JSONObject();
                HttpSession session = request.getSession();
                // Login id stored in the session; it scopes the authorized domain list, the latest
                // generation lookup and the date format used for generation times.
                Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                // Returns early for this action. Only the OU_LIST criterion fills the reply; any
                // other or missing CRITERIA_COMPONENT_NAME sends an empty JSON object.
                if ("GET_ADDITIONAL_CRITERIA".equalsIgnoreCase(requestJSON.optString("ACTION", ""))) {
                    if (requestJSON.has("CRITERIA_COMPONENT_NAME")) {
                        String criteriaName = requestJSON.getString("CRITERIA_COMPONENT_NAME");
                        if ("OU_LIST".equalsIgnoreCase(criteriaName)) {
                            responseJSON = Log360ComplianceReportsUtil.fetchOUList(loginId, (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT"), session.getId(), ResourceBundleMgr.getInstance().getBundle(request), requestJSON);
                        }
                    }
                    sendResponse(responseJSON, response);
                    return;
                }
                // GET_CRITERIA answers with the configured domains; when no REPORT_CRITERIA is
                // given, an empty criteria object is passed instead of null.
                if(requestJSON.has("GET_CRITERIA")){
                    criteriaJSON = new JSONObject();
                    if(requestJSON.has("REPORT_CRITERIA")){
                        criteriaJSON = requestJSON.getJSONObject("REPORT_CRITERIA");
                    }
                    responseJSON.put("REPORT_CRITERIA",Log360ComplianceReportsUtil.getConfiguredDomains(criteriaJSON, (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT")));
                    sendResponse(responseJSON, response);
                    return;
                }
                if(requestJSON.has("REPORT_CRITERIA")){
                    criteriaJSON = requestJSON.getJSONObject("REPORT_CRITERIA");
                    // Only the first entry of SELECTED_ELEMENTS is used and is treated as a naming
                    // context that DomainUtil maps to a domain name; further entries are ignored.
                    if(criteriaJSON.has("SELECTED_ELEMENTS")){
                        JSONArray defaultNamingContextArray = criteriaJSON.optJSONArray("SELECTED_ELEMENTS");
                        if(defaultNamingContextArray != null && defaultNamingContextArray.length() > 0){
                            domainName = DomainUtil.getDomainName(defaultNamingContextArray.getString(0));
                        }
                    }
                }
                // No usable selection means no domain, so an empty object is sent and no report
                // work happens.
                if(domainName == null){
                    sendResponse(responseJSON, response);
                    return;
                }
                List<String> userAuthorizeddomainList = HDTDomainHandler.getDomainNamesList(loginId);
                // When the domain is not in the login's list, none of the report branches run and
                // the status-code 7426 reply below is sent instead.
                if(userAuthorizeddomainList.contains(domainName)){
                    // OU details come from the SELECTED_LIST criteria when present; if that yields
                    // nothing, the details for the whole domain (empty criteria) are used, so
                    // ouList is never left null past this point for an authorized domain.
                    if(criteriaJSON.has("SELECTED_LIST")){
                        ouList = Log360ComplianceReportsUtil.getOUDetails(domainName, criteriaJSON);
                    }
                    if(ouList == null || ouList.length() == 0){
                        ouList = Log360ComplianceReportsUtil.getOUDetails(domainName, new JSONObject());
                    }
                    // GROUP_ID requests carry several reports; each one's results are written into
                    // its own JSON entry and collected in RESPONSE_DATA.
                    if(requestJSON.has("GROUP_ID")){
                        if(requestJSON.has("REPORT_LIST")){
                            JSONArray details = new JSONArray();
                            JSONArray reportList = requestJSON.getJSONArray("REPORT_LIST");
                            for(int i=0; i< reportList.length();i++){
                                JSONObject report = (JSONObject) reportList.get(i);
                                String reportIdString = report.getString("PRODUCT_REPORT_NAME");
                                Integer reportId = Integer.parseInt(reportIdString);
                                // Report ids 201 and 1 pass the criteria and the shared ouList
                                // through getLastNDaysCriteria before generation or lookup;
                                // because ouList is shared, this runs again for each such report
                                // in the list.
                                if(reportId == 201 || reportId == 1) {
                                    Log360ComplianceReportsUtil.getLastNDaysCriteria(criteriaJSON, ouList);
                                }
                                // With GENERATE_NOW a new generation is started instead of reading
                                // results; STARTED means a non-zero generation id came back,
                                // FAILED covers null or zero, and IS_ON_DEMAND_REPORT_GENERATED
                                // stays false because no results exist yet.
                                if(requestJSON.optBoolean("GENERATE_NOW", false)){
                                    Long generationId = triggerReportGeneration(reportId , ouList, request, response);
                                    responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED", false);
                                    if(generationId != null && generationId != 0L){
                                        responseJSON.put("REPORT_STATUS","STARTED");
                                    }
                                    else{
                                        responseJSON.put("REPORT_STATUS","FAILED");
                                    }
                                }
                                else{
                                    // Fills COUNT, IS_REPORT_EXISTS and LAST_GENERATED_TIME on
                                    // this report entry and merges its status into the shared
                                    // REPORT_STATUS and IS_ON_DEMAND_REPORT_GENERATED.
                                    getReportCount(responseJSON, report, domainName, loginId, ouList, request, response);
                                }
                                // The first report whose status leaves REPORT_STATUS at RUNNING
                                // ends the loop; that report is not added to details, while
                                // earlier ones are. For example, with reports A, B, C where B is
                                // running, RESPONSE_DATA holds only A.
                                if("RUNNING".equalsIgnoreCase(responseJSON.optString("REPORT_STATUS"))) {
                                    break;
                                }
                                details.put(report);
                            }
                            responseJSON.put("RESPONSE_DATA",details);
                        }
                    }
                    else if(requestJSON.has("REPORT_ID")){
                        String reportIdString = requestJSON.getString("PRODUCT_REPORT_NAME");
                        Integer reportId = Integer.parseInt(reportIdString);
                        if(reportId == 201 || reportId == 1) {
                            Log360ComplianceReportsUtil.getLastNDaysCriteria(criteriaJSON, ouList);
                        }
                        if(requestJSON.optBoolean("GENERATE_NOW", false)){
                            Long generationId = triggerReportGeneration(reportId , ouList, request, response);
                            responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED", false);
                            if(generationId != null && generationId != 0L){
                                responseJSON.put("REPORT_STATUS","STARTED");
                            }
                            else{
                                responseJSON.put("REPORT_STATUS","FAILED");
                            }
                        }
                        else{
                            String reportStatus = "NOT_STARTED";
                            boolean isReportGenerated = false;
                            if(reportId != null){
                                responseJSON.put("IS_REPORT_EXISTS", true);
                                // Latest generation of this report for this login; null or 0 means
                                // there is nothing to reuse, and the status stays NOT_STARTED.
                                Long generationId =  ReportHandler.getRecentlyGeneratedReportId(reportId, loginId);
                                boolean isAdditionalCriteriaMatched = false;
                                // For ids 201 and 1 the stored generation is reused only when its
                                // ldapcriteria input equals the request's ignoring case, when the
                                // request has no ldapcriteria, or when the stored value list is
                                // null; a non-empty list with a different value or a stored empty
                                // list leaves it unmatched. Other report ids skip this check.
                                if(reportId == 201 || reportId == 1){
                                    if(generationId != null && generationId != 0L){
                                        if(ouList.has("ldapcriteria")){
                                            String ldapCriteria = ouList.getString("ldapcriteria");
                                            HashMap inputValues = ListenerUtil.getInputValues(generationId, reportId, null);
                                            if(inputValues.containsKey("ldapcriteria")){
                                                ArrayList inputList = (ArrayList) inputValues.get("ldapcriteria");
                                                if(inputList != null && inputList.size() > 0){
                                                    Hashtable inputTable = (Hashtable) inputList.get(0);
                                                    if(inputTable != null && inputTable.containsKey("INPUT_PROPERTY_VALUE")){
                                                        String inputProperty = (String) inputTable.get("INPUT_PROPERTY_VALUE");
                                                        if(ldapCriteria.equalsIgnoreCase(inputProperty)){
                                                            isAdditionalCriteriaMatched = true;
                                                        }
                                                    }
                                                }
                                                else if(inputList == null){
                                                    isAdditionalCriteriaMatched = true;
                                                }
                                            }
                                        }
                                        else {
                                            isAdditionalCriteriaMatched = true;
                                        }
                                    }
                                }
                                else{
                                    isAdditionalCriteriaMatched = true;
                                }
                                // Besides the criteria check, the generation must have been run
                                // for exactly one domain, the requested one; a generation covering
                                // two domains is not reused even if it includes this one.
                                if(generationId != null && generationId != 0L && isAdditionalCriteriaMatched){
                                    ArrayList<String> domainList = ListenerUtil.getInputDetails(domainTable,generationId,domainTableColumns);
                                    if(domainList != null && domainList.size() == 1 && domainList.contains(domainName)){
                                        // Collects the OU paths the generation was run with, read
                                        // from its containerDetails under the domain's default
                                        // naming context; an empty list means no OU restriction
                                        // was stored.
                                        ArrayList<String> generatedOuList = new ArrayList<>();
                                        String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
                                        HashMap generatedInputValues = ListenerUtil.getInputValues(generationId, reportId, request);
                                        if(generatedInputValues.containsKey("containerDetails")){
                                            HashMap containerDetails = (HashMap) generatedInputValues.get("containerDetails");
                                            if(containerDetails.containsKey("domainVsOUList")){
                                                Hashtable domainVsOUList = (Hashtable) containerDetails.get("domainVsOUList");
                                                if(domainVsOUList.containsKey(defaultNamingContext)){
                                                    ArrayList OuList = (ArrayList) domainVsOUList.get(defaultNamingContext);
                                                    generatedOuList = Log360ComplianceReportsUtil.getOUDataListFromArrayList(OuList, "ouPath");
                                                }
                                            }
                                        }
                                        // Same OU paths taken from the request's domainVsOUList,
                                        // keyed by the same naming context, so both lists can be
                                        // compared.
                                        ArrayList<String> requestOuPathList = new ArrayList<>();
                                        if(ouList.has("domainVsOUList")){
                                            JSONObject domainVsOUObject = ouList.getJSONObject("domainVsOUList");
                                            if(domainVsOUObject.has(defaultNamingContext)){
                                                JSONArray requestOUList = domainVsOUObject.getJSONArray(defaultNamingContext);
                                                requestOuPathList = Log360ComplianceReportsUtil.getOUDataListFromJsonObject(requestOUList, "ouPath");
                                            }
                                        }
                                        isReportGenerated =  AdvancedReportsUtil.isResultAvailableForGenerationId(generationId, reportId, loginId);
                                        // && binds tighter than ||, so results must exist and the
                                        // OU lists must be both empty or hold the same paths in
                                        // any order. Example: stored [OU=A, OU=B] and requested
                                        // [OU=B, OU=A] match; requested [OU=A] alone does not and
                                        // falls to NOT_STARTED below.
                                        if(isReportGenerated && (((generatedOuList.size() == 0) && (requestOuPathList.size() == 0)) || requestOuPathList.containsAll(generatedOuList) && generatedOuList.containsAll(requestOuPathList))){
                                            reportStatus = "COMPLETED";
                                            // Rows are paged from STARTFROM and LIMIT in the
                                            // request, defaulting to 1 and 25.
                                            JSONObject resultRows = getReportRows(loginId,reportId, generationId, requestJSON, request);
                                            int responseCount = resultRows.optInt("count",0);
                                            if(responseCount > 0){
                                                AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
                                                JSONArray columnArray = resultRows.getJSONArray("columns");
                                                // The UI-customized rows keep one COLUMNS entry per
                                                // column in the same order as the columns array,
                                                // which the inner loop relies on when it pairs them
                                                // by index.
                                                JSONArray transformedReportRows = ReportResultUtil.getUICustomizedData(resultRows.getJSONArray("columns"), resultRows.getJSONArray("resultRows")
                                                        ,resultRows.getJSONObject("multipleValuesSids"), loginId, listener,resultRows.getString("uniqueColumn"),Boolean.valueOf(false),Boolean.valueOf(false));
                                                JSONArray formattedReportRowsArray = new JSONArray();
                                                for(int i=0;i< transformedReportRows.length(); i++){
                                                    JSONObject formattedReportRow = new JSONObject();
                                                    JSONObject transformedRowJSON = (JSONObject)transformedReportRows.get(i);
                                                    JSONArray transformedColumnArray = transformedRowJSON.getJSONArray("COLUMNS");
                                                    for(int j=0;j<transformedColumnArray.length();j++){
                                                        JSONObject columnObject = columnArray.getJSONObject(j);
                                                        JSONObject transformedColumnObject = transformedColumnArray.getJSONObject(j);
                                                        // Each cell becomes a string keyed
                                                        // "ComplianceTableData_" plus the column's
                                                        // ATTRIB_COLUMN_NAME; for a column named NAME the
                                                        // key is ComplianceTableData_NAME.
                                                        formattedReportRow.put("ComplianceTableData_"+columnObject.getString("ATTRIB_COLUMN_NAME"), transformedColumnObject.get("VALUE").toString());
                                                    }
                                                    formattedReportRowsArray.put(formattedReportRow);
                                                }
                                                responseJSON.put("ROWS", formattedReportRowsArray);
                                            }
                                            responseJSON.put("COUNT", responseCount);
                                        }
                                        else if(!isReportGenerated) {
                                            StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(generationId);
                                            if (dynamicUpdator != null && !dynamicUpdator.isCompleted()) {
                                                reportStatus = "RUNNING";
                                            }
                                            else {
                                                reportStatus = "COMPLETED";
                                                responseJSON.put("COUNT", 0);
                                                isReportGenerated = true;
                                            }
                                        }
                                        else{
                                            isReportGenerated = false;
                                            reportStatus = "NOT_STARTED";
                                        }
                                        // Runs whenever the domain check passed, whatever status
                                        // was chosen, and formats CREATION_TIME in the login's
                                        // date format for GENERATED_TIME.
                                        Row r = ReportHandler.getGeneratedReportDetails(generationId, loginId);
                                        Long time = (Long) r.get("CREATION_TIME");
                                        String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time));
                                        responseJSON.put("GENERATED_TIME", genTime);
                                    }
                                }
                                responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED", isReportGenerated);
                                responseJSON.put("REPORT_STATUS", reportStatus);
                            }
                            else{
                                responseJSON.put("IS_REPORT_EXISTS", false);
                            }
                        }
                    }
                    sendResponse(responseJSON, response);
                    return;
                }
                // Reached only when the resolved domain is not among the login's authorized
                // domains; the client gets the builder's response for status code 7426.
                ResponseBuilder rb = new ResponseBuilder();
                rb.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                sendResponse(rb.getResponseJson(), response);
                return;
            }
            catch (JSONException jse){
                jse.printStackTrace();
            }
        }
        else{
            // A request without the "request" parameter gets an empty JSON object.
            sendResponse(new JSONObject(), response);
        }
    }

    /**
     * Export id to the futures of its report exports; entries are added per submitted task and
     * removed when GET_STATUS finds the export complete. Access is synchronized on this map.
     */
    private static HashMap<Long,ArrayList<FutureTask<String>>> exportStatusMap=new HashMap<Long,ArrayList<FutureTask<String>>>();
    /**
     * Export id to the login that first bound it; it stops other logins from adding tasks to or
     * polling someone else's export. Synchronized on this map.
     */
    private static HashMap<Long,Long> exportOwnerMap=new HashMap<Long,Long>();
    /**
     * Ten worker threads shared by all exports; further tasks wait in the pool's queue until a
     * thread is free.
     */
    private static ExecutorService exporterExecutorService=Executors.newFixedThreadPool(10);
    /**
     * Two operations on one export id: EXPORT_REPORT queues one Exporter per usable report, and
     * GET_STATUS reports progress through the EXPORT_STATUS header and streams a zip once no task
     * is pending. Any exception is printed and the response is left without a body.
     */
    public static void exportData(HttpServletRequest request, HttpServletResponse response,Long userId){
        String requestParameter=request.getParameter("request");
        Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        ADMPAuthObject authObject = (ADMPAuthObject)request.getSession().getAttribute("ADMP_AUTH_OBJECT");
        if(requestParameter!=null)
        {
            try{
                JSONObject requestJSON = new JSONObject(requestParameter);
                // Missing or unknown EXPORT_OPERATION values fall through to the export branch
                // through the default label.
                String exportOperation = requestJSON.optString("EXPORT_OPERATION", "EXPORT_REPORT");
                switch (exportOperation) {
                    case "GET_STATUS" : 
                            // A missing or zero EXPORT_ID sets no EXPORT_STATUS header at all.
                            if (requestJSON.has("EXPORT_ID")) {
                                Long exportId=requestJSON.optLong("EXPORT_ID", 0);
                                if(exportId!=0)
                                {
                                // Unknown ids and ids owned by another login both yield null and
                                // so the FAILED header; the list returned is a copy, so removals
                                // during the loop do not change the shared map.
                                ArrayList<FutureTask<String>> reportStatusUpdaters=isExportOwner(exportId, loginId) ? getExportStatusUpdater(exportId) : null;
                                if (reportStatusUpdaters != null) {

                                    boolean isOverallExportCompleted = true;
                                    ArrayList<File> filesList = null;
                                    Iterator<FutureTask<String>> statusUpdaterIterator=reportStatusUpdaters.iterator();
                                    // Finished tasks add their file when it exists on disk, tasks
                                    // that threw or returned no name are dropped, and the first
                                    // task still running stops the scan and marks the export
                                    // incomplete.
                                    while(statusUpdaterIterator.hasNext()){
                                        Future<String> future = statusUpdaterIterator.next();
                                        String fileName=null;
                                        if(future.isDone()){
                                            try{
                                                fileName=future.get();
                                            }
                                            catch(Exception exp){
                                                exp.printStackTrace();
                                                statusUpdaterIterator.remove();
                                                continue;
                                            }
                                            if(fileName==null)  //file was not created so remove it from report status updator
                                            {
                                                statusUpdaterIterator.remove();
                                                continue;
                                            }

                                            if (filesList == null) {
                                                filesList = new ArrayList<>();
                                            }

                                            // A path returned for a file that was never written is
                                            // skipped without error.
                                            File file = new File(fileName);
                                            if (fileName != null && file.exists()) {
                                                filesList.add(new File(fileName));
                                            }
                                        }
                                        else{
                                            if(future.isCancelled())
                                            {
                                                statusUpdaterIterator.remove();
                                                continue;
                                            }
                                            //at least one report export is not completed
                                            isOverallExportCompleted=false;
                                            break;
                                        }
                                    }
                                    // Status and owner entries are removed before streaming, so a
                                    // later poll with the same id gets FAILED and the id can be
                                    // bound again. When every task was dropped, filesList is null
                                    // and only the COMPLETED header is sent.
                                    if (isOverallExportCompleted) {
                                        response.setHeader("EXPORT_STATUS","COMPLETED");
                                        removeExportStatusUpdater(exportId);
                                        sendFileResponse(exportId, response, request, filesList);
                                    }
                                    else {
                                        response.setHeader("EXPORT_STATUS","NOT_COMPLETED");
                                    }
                                } 
                                else {
                                        response.setHeader("EXPORT_STATUS","FAILED");
                                }
                            }
                        }
                        break;

                    case "EXPORT_REPORT":
                    default:
                        // Both REPORT_LIST and EXPORT_ID are needed; otherwise nothing is queued
                        // and no header is set.
                        if(requestJSON!=null && requestJSON.has("REPORT_LIST") && requestJSON.has("EXPORT_ID")){
                            // Real path of the web application root, passed to each Exporter as
                            // basepath.
                            String basePath=request.getSession().getServletContext().getRealPath("/");

                            // Export files are written under the server.dir system property in
                            // temp/Log360Exports, created on first use together with missing
                            // parents.
                            String storageDir= System.getProperty("server.dir") + File.separator+"temp"+File.separator+"Log360Exports";
                            File storageLocation = new File(storageDir);
                            if (!storageLocation.exists()) {
                                storageLocation.mkdirs();
                            }
                            JSONArray reportArray=requestJSON.optJSONArray("REPORT_LIST");
                            // Lower-cased format, "pdf" by default, used both as the file
                            // extension and as the report type handed to the listener.
                            String format=requestJSON.optString("FORMAT","PDF").toLowerCase();
                            Long exportId=requestJSON.getLong("EXPORT_ID");
                            if(reportArray!=null)
                            {
                                String domainName = null;
                                Long startDate = 0L;
                                Long endDate = 0L;
                                String startDateString = "";
                                String endDateString = "";
                                // startDate and endDate are epoch milliseconds; the Calendar round
                                // trip leaves the values unchanged, and they are also formatted as
                                // dd-MMM-yyyy in the default time zone and locale, e.g. 0 in UTC
                                // gives 01-Jan-1970.
                                if(requestJSON.has("DATE")){
                                    FastDateFormat fastDateFormat=FastDateFormat.getInstance("dd-MMM-yyyy");
                                    JSONObject dateJSON = requestJSON.getJSONObject("DATE");
                                    Calendar cal = Calendar.getInstance();
                                    startDate = dateJSON.getLong("startDate");
                                    cal.setTimeInMillis(startDate);
                                    startDate = cal.getTimeInMillis();
                                    startDateString = fastDateFormat.format(cal);
                                    endDate = dateJSON.getLong("endDate");
                                    cal.setTimeInMillis(endDate);
                                    endDate = cal.getTimeInMillis();
                                    endDateString = fastDateFormat.format(cal);
                                }
                                for (int i = 0; i < reportArray.length(); i++){
                                    JSONObject reportJSON = reportArray.getJSONObject(i);
                                    // Per-report state is reset each pass so a domain or OU list
                                    // from an earlier report is never reused.
                                    domainName = null;
                                    Long generationId = null;
                                    JSONObject ouList = null;
                                    JSONObject criteriaJSON = null;
                                    String defaultNamingContext = null;
                                    if(reportJSON.has("REPORT_CRITERIA")){
                                        criteriaJSON = reportJSON.getJSONObject("REPORT_CRITERIA");
                                        if(criteriaJSON.has("SELECTED_ELEMENTS")){
                                            JSONArray defaultNamingContextArray = criteriaJSON.optJSONArray("SELECTED_ELEMENTS");
                                            if(defaultNamingContextArray != null && defaultNamingContextArray.length() > 0){
                                                defaultNamingContext = defaultNamingContextArray.getString(0);
                                                domainName = DomainUtil.getDomainName(defaultNamingContext);
                                            }
                                        }
                                        // Reports without a selected naming context are skipped,
                                        // so they produce no task and no file.
                                        if(domainName == null){
                                            continue;
                                        }
                                        if(criteriaJSON.has("SELECTED_LIST")){
                                            ouList = Log360ComplianceReportsUtil.getOUDetails(domainName, criteriaJSON);
                                        }
                                        if(ouList == null || ouList.length() == 0){
                                            ouList = Log360ComplianceReportsUtil.getOUDetails(domainName, new JSONObject());
                                        }
                                        // The date strings are non-empty only when a DATE object
                                        // was sent, so OU criteria carry startDate, endDate and an
                                        // empty dateLable only then.
                                        if(startDateString != null && !startDateString.trim().isEmpty() && endDateString != null && !endDateString.trim().isEmpty()){
                                            ouList.put("startDate", startDateString);
                                            ouList.put("endDate", endDateString);
                                            ouList.put("dateLable", "");
                                        }
                                    }
                                    if(reportJSON!=null && domainName != null){
                                        String reportIdString=reportJSON.getString("PRODUCT_REPORT_NAME");
                                        String reportName=reportJSON.getString("REPORT_NAME");
                                        // Characters from the set []\~#%&*{}/:<>?|" and the hyphen
                                        // become underscores, then the export id and
                                        // System.nanoTime() are appended to keep names distinct.
                                        // Example: "Users: Inactive" with export id 42 and format
                                        // pdf gives Users_ Inactive_42__<nanos>.pdf.
                                        String filename = reportName.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-]", "_") + "_" + exportId + "__" + System.nanoTime() + "." + format;
                                        Integer reportId=Integer.parseInt(reportIdString);
                                        if(reportId!=null && reportId!=0)
                                        {
                                            // Only positive export ids queue work; zero or
                                            // negative ids are silently ignored.
                                            if(exportId>0)
                                            {
                                                JSONArray requestOUList = new JSONArray();
                                                if(ouList.has("domainVsOUList") && defaultNamingContext != null){
                                                    JSONObject domainVsOUObject = ouList.getJSONObject("domainVsOUList");
                                                    if(domainVsOUObject.has(defaultNamingContext)){
                                                        requestOUList = domainVsOUObject.getJSONArray(defaultNamingContext);
                                                    }
                                                }
                                                // Looks for an existing generation matching domain,
                                                // report, login, start date and requested OUs; it is
                                                // discarded unless its stored domains are exactly
                                                // this one domain.
                                                generationId =  Log360ComplianceReportsUtil.getGenerationIdBasedOnCriteria(domainName, reportId, loginId, startDate, requestOUList);
                                                ArrayList<String> domainList = ListenerUtil.getInputDetails(domainTable,generationId,domainTableColumns);
                                                if(domainList == null || domainList.size() != 1 || !domainList.contains(domainName)){
                                                    generationId = null;
                                                }
                                                // With nothing reusable a new generation is started,
                                                // after ids 201 and 1 pass through
                                                // getLastNDaysCriteria as in getReportData.
                                                if(generationId == null || generationId == 0L){
                                                    if(reportId == 201 || reportId == 1) {
                                                        Log360ComplianceReportsUtil.getLastNDaysCriteria(criteriaJSON, ouList);
                                                    }
                                                    generationId = triggerReportGeneration(reportId, ouList, request, response);
                                                }
                                                JSONObject reqParamsJSON = new JSONObject();
                                                String reportList="true";
                                                // Short-circuit order matters: ownership is claimed
                                                // only when a generation exists, and bindExportOwner
                                                // returns false when another login already owns the
                                                // id, so no task is submitted for that login.
                                                if(generationId != null && generationId != 0L && bindExportOwner(exportId, loginId)){
                                                    // A fresh parameters object per task, because
                                                    // Exporter.call adds its own keys to it.
                                                    Exporter exportInitializer = new Exporter(loginId, reportId, generationId, reqParamsJSON, reportList, format, authObject, request.getRemoteAddr(), basePath, storageDir,filename);
                                                    // The cast holds because the pool from
                                                    // Executors.newFixedThreadPool wraps submitted
                                                    // callables in FutureTask.
                                                    FutureTask<String> future = (FutureTask<String>) exporterExecutorService.submit(exportInitializer);
                                                    setExportStatusUpdater(exportId, future);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }

            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }

    }

    /**
     * A null body is skipped; write failures are printed and not reported to the caller.
     */
    private static void sendResponse(JSONObject responseJSON, HttpServletResponse response){
        if(responseJSON != null){
            try {
                ClientUtil.writeJSONResponse(response, responseJSON);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Single-report check used in the GROUP_ID loop: it writes COUNT, IS_REPORT_EXISTS and
     * LAST_GENERATED_TIME into the report entry and merges status into responseJSON. Unlike the
     * REPORT_ID branch, an empty stored ldapcriteria list counts as a match, result availability
     * is checked without the login id, and a generation with no results and no status updater
     * still has its rows counted.
     */
    private static void getReportCount(JSONObject responseJSON, JSONObject report, String domainName, Long loginId, JSONObject ouList,HttpServletRequest request, HttpServletResponse response){
        try{
            String reportStatus = "NOT_STARTED";
            boolean isReportGenerated = false;
            boolean isAdditionalCriteriaMatched = false;
            String reportIdString = report.getString("PRODUCT_REPORT_NAME");
            Integer reportId = Integer.parseInt(reportIdString);
            if (reportId != null) {
                // Looked up before the criteria check; the criteria lookup below runs even when
                // this is null or 0, but the later condition then skips all result handling.
                Long generationId = ReportHandler.getRecentlyGeneratedReportId(reportId, loginId);
                if (reportId == 201 || reportId == 1) {
                    if (ouList.has("ldapcriteria")) {
                        String ldapCriteria = ouList.getString("ldapcriteria");
                        HashMap inputValues = ListenerUtil.getInputValues(generationId, reportId, null);
                        if (inputValues.containsKey("ldapcriteria")) {
                            ArrayList inputList = (ArrayList) inputValues.get("ldapcriteria");
                            if (inputList != null && inputList.size() > 0) {
                                Hashtable inputTable = (Hashtable) inputList.get(0);
                                if (inputTable != null && inputTable.containsKey("INPUT_PROPERTY_VALUE")) {
                                    String inputProperty = (String) inputTable.get("INPUT_PROPERTY_VALUE");
                                    if (ldapCriteria.equalsIgnoreCase(inputProperty)) {
                                        isAdditionalCriteriaMatched = true;
                                    }
                                }
                            } else {
                                isAdditionalCriteriaMatched = true;
                            }
                        }
                    } else {
                        isAdditionalCriteriaMatched = true;
                    }
                } else {
                    isAdditionalCriteriaMatched = true;
                }
                // Same reuse rule as getReportData: matched criteria and a generation for exactly
                // the requested domain only.
                if (generationId != null && generationId != 0L && isAdditionalCriteriaMatched) {
                    ArrayList<String> domainList = ListenerUtil.getInputDetails(domainTable, generationId, domainTableColumns);
                    if (domainList != null && domainList.size() == 1 && domainList.contains(domainName)) {
                        ArrayList<String> generatedOuList = new ArrayList<>();
                        String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
                        HashMap generatedInputValues = ListenerUtil.getInputValues(generationId, reportId, request);
                        if (generatedInputValues.containsKey("containerDetails")) {
                            HashMap containerDetails = (HashMap) generatedInputValues.get("containerDetails");
                            if (containerDetails.containsKey("domainVsOUList")) {
                                Hashtable domainVsOUList = (Hashtable) containerDetails.get("domainVsOUList");
                                if (domainVsOUList.containsKey(defaultNamingContext)) {
                                    ArrayList OuList = (ArrayList) domainVsOUList.get(defaultNamingContext);
                                    generatedOuList = Log360ComplianceReportsUtil.getOUDataListFromArrayList(OuList, "ouPath");
                                }
                            }
                        }
                        ArrayList<String> requestOuPathList = new ArrayList<>();
                        if (ouList.has("domainVsOUList")) {
                            JSONObject domainVsOUObject = ouList.getJSONObject("domainVsOUList");
                            if (domainVsOUObject.has(defaultNamingContext)) {
                                JSONArray requestOUList = domainVsOUObject.getJSONArray(defaultNamingContext);
                                requestOuPathList = Log360ComplianceReportsUtil.getOUDataListFromJsonObject(requestOUList, "ouPath");
                            }
                        }
                        isReportGenerated = AdvancedReportsUtil.isResultAvailableForGenerationId(generationId, reportId);
                        // Match needs stored results and equal OU path sets, both empty counting
                        // as equal; only then rows are fetched for COUNT.
                        if (isReportGenerated && (((generatedOuList.size() == 0) && (requestOuPathList.size() == 0)) || requestOuPathList.containsAll(generatedOuList) && generatedOuList.containsAll(requestOuPathList))) {
                            reportStatus = "COMPLETED";
                            report.put("IS_REPORT_EXISTS", true);
                            JSONObject reportRowsJSON = getReportRows(loginId, reportId, generationId, report, request);
                            int responseCount = reportRowsJSON.optInt("count", 0);
                            report.put("COUNT", responseCount);
                            // DATA_EXISTS is set once the first report with rows is seen and never
                            // set back to false, so it means at least one report in the group has
                            // data.
                            if(!responseJSON.has("DATA_EXISTS") && responseCount != 0){
                                responseJSON.put("DATA_EXISTS", true);
                            }
                        } else if (!isReportGenerated) {
                            StatusUpdater statusUpdater = ReportController.getInstance().getStatusUpdater(generationId);
                            if(statusUpdater != null && statusUpdater.isCompleted()){
                                reportStatus = "COMPLETED";
                                report.put("IS_REPORT_EXISTS", true);
                                report.put("COUNT", 0);
                            }
                            else if (statusUpdater == null) {
                                reportStatus = "COMPLETED";
                                report.put("IS_REPORT_EXISTS", true);
                                JSONObject reportRowsJSON = getReportRows(loginId, reportId, generationId, report, request);
                                int responseCount = reportRowsJSON.optInt("count", 0);
                                report.put("COUNT", responseCount);
                                if(!responseJSON.has("DATA_EXISTS") && responseCount != 0){
                                    responseJSON.put("DATA_EXISTS", true);
                                }
                            }
                            else {
                                reportStatus = "RUNNING";
                            }
                        } else {
                            isReportGenerated = false;
                            reportStatus = "NOT_STARTED";
                        }
                        // Runs for every reusable generation, whatever status was chosen above, so
                        // LAST_GENERATED_TIME is present even for a RUNNING report.
                        Row r = ReportHandler.getGeneratedReportDetails(generationId, loginId);
                        Long time = (Long) r.get("CREATION_TIME");
                        String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time));
                        report.put("LAST_GENERATED_TIME", genTime);
                    }
                }
                // Overwrites the group status when none is set yet, when the previous flag is
                // true, or when this report is not COMPLETED. Example: A completes with results
                // (true, COMPLETED), B is NOT_STARTED (false, NOT_STARTED), C completes: the flag
                // is false and C is COMPLETED, so B's status stays.
                if (!responseJSON.has("IS_ON_DEMAND_REPORT_GENERATED") || responseJSON.getBoolean("IS_ON_DEMAND_REPORT_GENERATED") || !"COMPLETED".equalsIgnoreCase(reportStatus)) {
                    responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED", isReportGenerated);
                    responseJSON.put("REPORT_STATUS", reportStatus);
                }
            } else {
                report.put("IS_REPORT_EXISTS", false);
            }
        }
        catch(JSONException jse){
            jse.printStackTrace();
        }
    }

    /**
     * Builds a default result request: ascending sort flag, sortAttribId -1, page from STARTFROM
     * and LIMIT (1 and 25 by default) and empty search and filter objects. Columns come from the
     * report's view columns, or from VIEW_FIELDS when present. Errors are printed and an empty
     * object is returned, so callers see count 0.
     */
    private static JSONObject getReportRows(Long loginId, Integer reportId, Long generationId, JSONObject requestJSON, HttpServletRequest request){
        JSONObject responseJSON = new JSONObject();
        JSONArray viewList = new JSONArray();
        try {
            JSONObject reportRequestParams = new JSONObject();
            reportRequestParams.put("sortingOrder",true);
            reportRequestParams.put("sortAttribId", -1);
            JSONObject pageNavigateData = new JSONObject();
            pageNavigateData.put("startIndex", Integer.parseInt(requestJSON.optString("STARTFROM", "1")));
            pageNavigateData.put("range",Integer.parseInt(requestJSON.optString("LIMIT", "25")));
            reportRequestParams.put("pageNavigateData",pageNavigateData);
            reportRequestParams.put("searchText",new JSONObject());
            reportRequestParams.put("searchCriteriaType",new JSONObject());
            reportRequestParams.put("rvcFilter",new JSONObject());
            reportRequestParams.put("reportResultFilter",new JSONObject());
            if (!requestJSON.has("VIEW_FIELDS")) {
                reportRequestParams.put("columns", ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId, ResourceBundleMgr.getInstance().getBundle(request), new JSONArray()));
            }
            else {
                Log360ComplianceReportsUtil.getViewFieldsData(requestJSON, reportId, viewList);
                reportRequestParams.put("columns", viewList);
            }
            responseJSON = ReportResultUtil.getReportResultRows(loginId, reportId, generationId, reportRequestParams, request);
            // When VIEW_FIELDS chose the columns, the result's columns are replaced with that same
            // list so callers pair cells with the columns that were actually requested.
            if (viewList.length() > 0) {
                responseJSON.put("columns", viewList);
            }
        }
        catch(JSONException | DataAccessException ex){
            ex.printStackTrace();
        }
        return responseJSON;
    }

    /**
     * Instantiates the listener class named by the report's CLASS_NAME column and a new status
     * updater by a fixed class name, wires them together, and asks ReportController to generate.
     * Returns the new generation id, or null when a class cannot be loaded or instantiated.
     */
    private static Long triggerReportGeneration(Integer reportId, JSONObject paramsJSON, HttpServletRequest request, HttpServletResponse response){
        Long generationId = null;
        try{
            Row row = ReportHandler.getReportDetailsRow(reportId);
            String className = (String)row.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            AbstractListener listener = (AbstractListener)classToInvoke.newInstance();
            listener.init(request, row);
            String dynamicHandlerClassName = "com.adventnet.sym.adsm.common.webclient.statusupdater.ReportStatusUpdater";
            StatusUpdater statusUpdater = (StatusUpdater)Class.forName(dynamicHandlerClassName).newInstance();
            // The error message is cleared and the status updater attached before generation
            // starts, so the listener begins each run with no leftover error.
            listener.setErrorMessage(null);
            listener.setStatusController(statusUpdater);
            // The criteria reach generateReport only through this request attribute; within one
            // request each call replaces the value set by the previous call.
            request.setAttribute("params", paramsJSON);
            generationId = ReportController.getInstance().generateReport(reportId, request, response, listener);
        }
        catch(ClassNotFoundException | IllegalAccessException | InstantiationException ex){
            ex.printStackTrace();
        }
        return generationId;
    }
    /**
     * Appends the future to the export's list, creating the list on first use; put stores the same
     * list again, which is harmless for an existing entry.
     */
    private static void setExportStatusUpdater(Long exportId, FutureTask<String> futureObject) {
        synchronized (exportStatusMap) {
            ArrayList<FutureTask<String>> exportStatusUpdaters = null;
            if (exportStatusMap.containsKey(exportId)) {
                exportStatusUpdaters = exportStatusMap.get(exportId);
            }
            else {
                exportStatusUpdaters = new ArrayList<>();
            }
            exportStatusUpdaters.add(futureObject);
            exportStatusMap.put(exportId, exportStatusUpdaters);
        }
    }

    /**
     * The first caller for an export id becomes its owner and gets true; later callers get true
     * only with the same login. Example: id 7 bound by login 3, then login 5 gets false.
     */
    private static boolean bindExportOwner(Long exportId, Long loginId){
        synchronized (exportOwnerMap) {
            if (!exportOwnerMap.containsKey(exportId)) {
                exportOwnerMap.put(exportId, loginId);
                return true;
            }
            return Objects.equals(exportOwnerMap.get(exportId), loginId);
        }
    }

    /**
     * Read-only ownership check; an id never bound returns false.
     */
    private static boolean isExportOwner(Long exportId, Long loginId){
        synchronized (exportOwnerMap) {
            return exportOwnerMap.containsKey(exportId) && Objects.equals(exportOwnerMap.get(exportId), loginId);
        }
    }

    /**
     * Returns a copy of the export's futures taken under the map lock, or null for an unknown id.
     */
    private static ArrayList<FutureTask<String>> getExportStatusUpdater(Long exportId){
        ArrayList<FutureTask<String>> reportStatusUpdaters=null;
        try{
            synchronized (exportStatusMap) {
                if(!exportStatusMap.containsKey(exportId))
                {
                    return reportStatusUpdaters;
                }
                reportStatusUpdaters=new ArrayList<>(exportStatusMap.get(exportId));
            }
            return reportStatusUpdaters;
        }
        catch(Exception ex){
            ex.printStackTrace();
            return reportStatusUpdaters;
        }
    }
    /**
     * Drops both the futures and the owner of an export; each map is locked on its own, so another
     * thread can see one entry gone before the other.
     */
    private static void removeExportStatusUpdater(Long exportId){
        try{
            synchronized (exportStatusMap) {
                if(exportStatusMap.containsKey(exportId))
                {
                    exportStatusMap.remove(exportId);
                }
            }
            synchronized (exportOwnerMap) {
                exportOwnerMap.remove(exportId);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Zips the exported files into <exportId>_REPORT_EXPORT.zip, a path relative to the process
     * working directory, deleting each source after it is added. The zip is then streamed as an
     * attachment and deleted in finally, along with any source file still on disk. If zipping
     * fails or fileLocations is null, nothing is written to the response.
     */
    private static void sendFileResponse(Long exportId,HttpServletResponse response,HttpServletRequest request,ArrayList<File> fileLocations){
        String fileLocation = null;
        if (fileLocations != null) {
            try {
                String fileName = exportId + "_REPORT_EXPORT.zip";
                ZipFile zipFileObject = new ZipFile(fileName);
                ZipParameters zipParameters = new ZipParameters();
                zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
                zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
                zipFileObject.addFiles(fileLocations, zipParameters);
                for (File file : fileLocations) {
                    FileUtil.deleteFile(file);
                }
                fileLocation = fileName;
            }
            catch (ZipException ze) {
                ze.printStackTrace();
            }
        }
        if(fileLocation!=null)
        {
             File file = new File(fileLocation);
            if(file.exists())
            {
                setResponseHeaders(file, request, response, "attachment");
                // Content length is the zip's size on disk, set before the body is copied.
                response.setContentLength((int)file.length());
                try {
                    fillServletResponse(file, response);
                } 
                catch (IOException exp) {
                    exp.printStackTrace();
                }
                finally {
                    file.delete();
                    if(fileLocations!=null && fileLocations.size()>0)
                    {
                        for(File exportedFile : fileLocations)
                        {
                            if(exportedFile.exists())
                            {
                                exportedFile.delete();
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Sets the attachment filename URL-encoded as UTF-8 (a space becomes "+"), a FILE_TYPE header
     * with the extension, e.g. "zip", and the absolute path in REPORT_FILEPATH. The MIME type
     * comes from the servlet context and falls back to application/octet-stream; errors are only
     * printed.
     */
    private static void setResponseHeaders(File file, HttpServletRequest request, HttpServletResponse response, String type) {
        try{
            response.setHeader("Content-Disposition",type+";filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
            response.setHeader("FILE_TYPE", FilenameUtils.getExtension(file.getName()));
            ServletContext context = request.getSession().getServletContext();
            String mimeType = context.getMimeType(file.getAbsolutePath());
            response.setHeader("REPORT_FILEPATH", file.getAbsolutePath());
            if (mimeType == null) {
                response.setContentType("application/octet-stream");
            } else {
                response.setContentType(mimeType);
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Copies the file to the response in 4096-byte chunks until read returns -1; both streams are
     * closed in finally even if a write fails.
     */
    private static void fillServletResponse(File file, HttpServletResponse response) throws IOException {
        OutputStream outStream = null;
        FileInputStream inStream = null;
        try {
            outStream = response.getOutputStream();
            inStream = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        } finally {
            closeOutputsStream(inStream, outStream);
        }
    }

    /**
     * Closes the output before the input, each in its own try, so a failure closing one still lets
     * the other close.
     */
    private static void closeOutputsStream(InputStream input, OutputStream outPut) 
    {
        if (outPut != null) {
            try {
                outPut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One report export run on the pool; call returns the target file path even when the export
     * fails, so GET_STATUS checks that the file exists before zipping it.
     */
    private static class Exporter implements Callable<String>
    {
        Long loginId = 0L;
        Integer reportId = 0;
        Long generationId = 0L;
        JSONObject reqParamsJSON = new JSONObject();
        String reportList = "";
        String reportType = "";
        ADMPAuthObject authObject = null;
        String remoteAddr = null;
        String basePath = null;
        /**
         * Placeholder names and values only; the constructor overwrites every field.
         */
        String filename = "ADMPReport";
        String storageDir = "";

        public Exporter(Long loginId, Integer reportId, Long generationId, JSONObject reqParamsJSON, String reportList, String reportType, ADMPAuthObject authObject, String remoteAddr, String basePath, String storageDir, String filename){
            this.loginId = loginId;
            this.reportId = reportId;
            this.generationId = generationId;
            this.reqParamsJSON = reqParamsJSON;
            this.reportList = reportList;
            this.reportType = reportType;
            this.authObject = authObject;
            this.remoteAddr = remoteAddr;
            this.basePath = basePath;
            this.filename = filename;
            this.storageDir = storageDir;
        }

        /**
         * Waits for the generation to finish, builds the export inputs (header data, sort column,
         * paging, domain and OU details), then calls the listener's export overload that fits the
         * stored inputs while holding LOCK. Every failure is printed and the target path is still
         * returned.
         */
        @Override
        public String call() throws Exception {
            String returnFileName = this.storageDir + File.separator + this.filename;
            try {
                // Polls every 200 ms while a status updater exists and is not finished; an
                // interrupt is printed and the polling continues. With no updater the export
                // starts at once.
                StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(generationId);
                while (dynamicUpdator != null && !dynamicUpdator.isCompleted()) {
                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                Map inputParams = new HashMap();
                // The login's default locale drives the listener and the resource bundle used for
                // headers and column names.
                Locale locale = I18NUtil.getDefaultLocale(this.loginId);
                AbstractListener listener = ReportClientUtil.getReportListener(this.reportId, locale, this.loginId);
                listener.setGenerationId(this.generationId);
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
                Row row = ReportHandler.getGeneratedReportDetails(this.generationId, this.loginId);
                Long time = (Long) row.get("CREATION_TIME");
                String genTime = DateTimeUtil.getDateFormat(this.loginId).format(new Date(time));
                inputParams.put("reportId", this.reportId);
                inputParams.put("generationId", this.generationId);
                inputParams.put("desc",(String)row.get("DESCRIPTION"));
                inputParams.put("date", genTime);
                inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
                JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(this.reportId, this.loginId, rb, new JSONArray());
                // Uses the report's default sort attribute, else the first column's ATTRIB_ID; an
                // empty columns array throws here and the outer catch returns the path without a
                // file.
                Integer sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(this.reportId, columns);
                if (sortAttributeId == null) {
                    JSONObject p = (JSONObject) columns.get(0);
                    sortAttributeId = (Integer) p.get("ATTRIB_ID");
                }
                this.reqParamsJSON.put("sortAttributeId", sortAttributeId);
                this.reqParamsJSON.put("matchingCriteria", "AND");
                this.reqParamsJSON.put("action", "showList");
                this.reqParamsJSON.put("searchText", new JSONObject());
                this.reqParamsJSON.put("searchCriteriaType", new JSONObject());
                this.reqParamsJSON.put("reportResultFilter", new JSONObject());
                this.reqParamsJSON.put("rvcFilter", new JSONObject());
                this.reqParamsJSON.put("sortOrder", true);
                // Fixed first page of 25 rows with navigation off.
                JSONObject pageNavigationObject = new JSONObject();
                pageNavigationObject.put("startIndex", 1);
                pageNavigationObject.put("range", 25);
                pageNavigationObject.put("toIndex", 25);
                pageNavigationObject.put("isNavigate", false);
                this.reqParamsJSON.put("pageNavigation", pageNavigationObject);
                ReportReqParams reqParams = new ReportReqParams(this.reqParamsJSON);
                reqParams.setLoginId(this.loginId);
                reqParams.setGenerationId(this.generationId);
                reqParams.setReportId(this.reportId);
                reqParams.setRb(rb);
                // The plain view columns are used unless the listener returns modified data, in
                // which case the list is rebuilt from each column's "properties" and a supplied
                // baseTableName is applied.
                ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(this.reportId, this.loginId);
                HashMap modifiedData = listener.updateAttributeList(this.generationId, this.reportId, null, columns);
                if (modifiedData != null) {
                    if (modifiedData.containsKey("baseTableName")) {
                        listener.setBaseTableName((String) modifiedData.get("baseTableName"));
                    }
                    attributelist = new ArrayList(FcJSONUtility.JSONArrayToList(columns, "properties"));
                }
                // A null type is replaced with an empty string because toLowerCase is called on it
                // for the audit entry.
                if (this.reportType == null) {
                    this.reportType = "";
                }
                DataObject obj = ReportHandler.getReportDetails(this.reportId);
                Row r = obj.getFirstRow("ADSMReports");
                ArrayList trusteesList = null;
                HashMap inputValues = ListenerUtil.getInputValues(this.generationId, this.reportId, null);
                HashMap containerDetails = getDomainDetails(this.generationId, this.reportId);
                inputParams.put("containerDetails", containerDetails);
                // Trustee inputs come from trusteesList, or from operatingSystem when that key is
                // absent; sharesList reads the stored "path" input.
                if (inputValues.containsKey("trusteesList")) {
                    trusteesList = (ArrayList) inputValues.get("trusteesList");
                } else if (inputValues.containsKey("operatingSystem")) {
                    trusteesList = (ArrayList) inputValues.get("operatingSystem");
                }
                ArrayList sharesList = (ArrayList) inputValues.get("path");
                inputParams.put("basepath", this.basePath);
                inputParams.put("loginId", this.loginId);
                inputParams.put("REPORT_FILE_NAME", returnFileName);
                inputParams.put("saveExport", true);
                try {
                    LOCK.lock();
                    // Picks the export overload: a non-empty trustee list wins; otherwise shares
                    // are passed only when the path list is non-empty and a searchPath input
                    // exists; else the plain overload runs.
                    if ((trusteesList == null) || (trusteesList.size() == 0)) {
                        if ((sharesList == null) || (sharesList.size() == 0) || (!inputValues.containsKey("searchPath"))) {
                            listener.exportReport(r, this.reportType, attributelist, inputParams, null, null, this.reportList, listener, reqParams);
                        }
                        else {
                            listener.exportReport(r, this.reportType, attributelist, inputParams, null, null, this.reportList, listener, sharesList, reqParams);
                        }
                    }
                    else {
                        listener.exportReport(r, this.reportType, attributelist, inputParams, null, null, this.reportList, listener, trusteesList, reqParams);
                    }

                    // When export auditing is on, the export is recorded with the login's user
                    // name, client address, report name, file name, lower-cased format and row
                    // count from the listener.
                    if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
                        DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), this.loginId, HelpdeskUtil.getLoginUserName(this.loginId), this.remoteAddr, "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports", (String)r.get("REPORT_NAME"), this.reportId, "-", Boolean.FALSE, listener.getExportFileName(), this.reportType.toLowerCase(), "-",listener.getExportRowCount());
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally{
                    LOCK.unlock();
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }
            // Returned whether or not a file was written.
            return returnFileName;
        }

        /**
         * Rebuilds containerDetails for a generation: for each stored domain that the login may
         * use for this report's ACTION_ID, records the domain name, its exclude-child-OU flag, its
         * OU list and its excluded OU list, the last three keyed by default naming context.
         * Missing login or auth object falls back to login 1 with a new auth object, changing this
         * task's fields. Errors are printed and the map built so far is returned.
         */
        public HashMap getDomainDetails(Long generationId, Integer reportId)
            {
                HashMap domainData = new HashMap();
                try {
                    Row reportRow = ReportHandler.getReportDetailsRow(reportId);
                    if ((this.loginId == null) || (this.authObject == null)) {
                        this.loginId = Long.valueOf(1L);
                        this.authObject = new ADMPAuthObject(this.loginId);
                    }
                    Hashtable domainOUsMap = this.authObject.getDomainOUsMap();
                    ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(this.loginId, (Long) reportRow.get("ACTION_ID"), this.authObject);

                    Map inputParams = new HashMap();
                    ArrayList domainList = new ArrayList();
                    Hashtable domainOUList = new Hashtable();
                    Hashtable excludeChildOUHash = new Hashtable();
                    Hashtable excludedOUHash = new Hashtable();

                    ArrayList list = ListenerUtil.getInputDetails("ADSMReportDomainDetails", generationId, inputParams, "domains");
                    for (int i = 0; i < list.size(); i++) {
                        Hashtable values = (Hashtable) list.get(i);
                        String domainName = (String) values.get("DOMAIN_NAME");
                        Boolean isExcludeChildOU = (Boolean) values.get("EXCLUDE_CHILD_OU");
                        // A login with no OU list for the domain counts as authorized at the
                        // domain root; any non-empty OU list turns this off, and the flag is
                        // passed to both OU lookups.
                        Boolean isRootLevelAuthorized = Boolean.valueOf(true);
                        ArrayList authorizedOUsList = (ArrayList) domainOUsMap.get(domainName);
                        if ((authorizedOUsList != null) && (!authorizedOUsList.isEmpty())) {
                            isRootLevelAuthorized = Boolean.valueOf(false);
                        }
                        Properties domainProp = getDomainProps(delegatedDomainList, domainName);
                        // Stored domains missing from the login's delegated list are skipped and
                        // appear in none of the four entries.
                        if (domainProp != null) {
                            String defaultNamingContext = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");

                            ArrayList ouList = ListenerUtil.getOUPropList(generationId, (String) values.get("DOMAIN_NAME"), isRootLevelAuthorized, defaultNamingContext, "ADSMReportOUMappingDetails", this.loginId);
                            ArrayList excludedOUList = ListenerUtil.getOUPropList(generationId, (String) values.get("DOMAIN_NAME"), isRootLevelAuthorized, defaultNamingContext,"ADSMReportExcludedOUMapping", this.loginId);
                            domainList.add(domainName);
                            domainOUList.put(defaultNamingContext, ouList);
                            excludeChildOUHash.put(defaultNamingContext, isExcludeChildOU);
                            excludedOUHash.put(defaultNamingContext, excludedOUList);
                        }
                    }
                    domainData.put("selectedDomains", domainList);
                    domainData.put("domainVsExcludeChildOU", excludeChildOUHash);
                    domainData.put("domainVsOUList", domainOUList);
                    domainData.put("domainVsExcludeOUList", excludedOUHash);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return domainData;
            }

        /**
         * Returns the first delegated domain's properties whose DOMAIN_NAME equals the name
         * ignoring case, or null when none does.
         */
        private static Properties getDomainProps(ArrayList domainList, String domainName)
            {
                for (int i = 0; i < domainList.size(); i++) {
                    Properties domainProp = (Properties) domainList.get(i);
                    String domainStr = domainProp.getProperty("DOMAIN_NAME");
                    if (domainName.equalsIgnoreCase(domainStr)) {
                        return domainProp;
                    }
                }
                return null;
            }
    }

}
