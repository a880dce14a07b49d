/*
 * Serves export requests: start an export, list, remove or cancel past exports, read or save
 * export settings, and stream a finished export file back to the client. Every public handler
 * follows one pattern: wrap the request in a ClientRequestHandler, optionally stop early in demo
 * mode, call the pre-audit hook, run the ExportHandler or adapter call, then turn any failure into
 * a status on a ResponseBuilder. Next it calls the post-audit hook with the outcome and the
 * pre-audit result, and writes the JSON response. ExportServlet routes calls here through the
 * shared singleton, and only the download handler can write raw file bytes instead of JSON.
 */
package com.calvodex.ads.fw.common.export.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportAuditAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state, so one shared instance can serve concurrent requests; only the
 * static audit flag and the singleton reference are shared.
 */
public class ExportAPI {

    private static final Logger LOGGER = Logger.getLogger(ExportAPI.class.getName());
    /**
     * Marked volatile so the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile ExportAPI instance = null;
    /**
     * Read once at class load and fixed for the life of the class; later changes to the service
     * property have no effect until the class is reloaded.
     */
    private static final boolean IS_EXPORT_AUDIT_REQUIRED;
    
    static{
        boolean isAuditRequired = false;
        try{
            // The factory is obtained before the property is read; if either step throws, the flag
            // keeps its default of false and auditing stays off.
            ObjectFactory.getInstance();
            isAuditRequired = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.export.is_audit_required","false"));
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while initialising audit required field :: ",e);
        }
        IS_EXPORT_AUDIT_REQUIRED = isAuditRequired;
    }

    /**
     * Private so instances come only from getInstance.
     */
    private ExportAPI(){

    }

    public static ExportAPI getInstance(){
        // The first null check skips locking on the common path, and the second check inside the
        // lock stops two racing threads from each creating an instance.
        if(instance == null){
            synchronized(ExportAPI.class){
                if(instance == null){
                    instance = new ExportAPI();
                }
            }
        }
        return instance;
    }

    /**
     * checks for demo mode and sets status code
     */
    private static boolean canContinueForDemo(ResponseBuilder responseBuilder) throws JSONException{
        // On a demo setup this fills the builder with status 7426 and a message key and returns
        // false, so callers skip both the work and the audit hooks but still write that status as
        // the response.
        if(CommonUtil.isDemo()){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            responseBuilder.setCustomStatusMsg("ads.common.error.demo_mode");
            return false;
        }
        return true;
    }

    public String exportData(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;
        // Checked before the try block so a demo refusal is not overwritten by the catch branches.
        boolean canProcessRequest = canContinueForDemo(responseBuilder);
        try{
            if(canProcessRequest){
                auditParams = preAuditExportOperation(requestHandler,"EXPORT_DATA");
                JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
                // The session id is added to the request JSON as UNIQUE_ID; getSession() creates a
                // session if the request has none.
                reqJSONObject.put("UNIQUE_ID", request.getSession().getId());
                int status = ExportHandler.getInstance().export(requestHandler.getUserID(), requestHandler.getLocale(), reqJSONObject).getInt("STATUS");
                // Only a handler STATUS of exactly 1 counts as success for auditing; any other
                // value is still sent to the client unchanged.
                operationStatus = status == 1;
                responseBuilder.addKeyPair("STATUS", status);
            }
        }
        catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",bsc);
        }
        catch(Exception e){
            // Status 65535 is the catch-all for any failure that is not already a BaseStatusCode,
            // such as a missing or malformed params value.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",e);
        }
        // Post-audit runs only if pre-audit had a chance to run, so each audit pair stays matched.
        if(canProcessRequest){
            postAuditExportOperation(requestHandler,"EXPORT_DATA",operationStatus,auditParams);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Unlike the data-changing handlers, this read path has no demo check, so it runs and is
     * audited in demo mode too.
     */
    public String exportHistory(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;
        try{
            auditParams = preAuditExportOperation(requestHandler,"EXPORT_HISTORY");
            JSONArray exportHistory;
            JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
            // optString returns an empty string when operationType is absent, so requests without
            // it take the unpaged branch below.
            if(reqJSONObject.optString("operationType").equalsIgnoreCase("GET_PAGED_HISTORY")) {
                // limit defaults to 5 and exportStatus to ALL, but startFrom is required: if it is
                // missing, getLong throws and the request ends with status 65535.
                JSONObject exportHistoryObj = ExportHandler.getInstance().history(reqJSONObject.optLong("limit", 5), reqJSONObject.getLong("startFrom"), reqJSONObject.optString("exportStatus", "ALL"), requestHandler.getUserID());
                exportHistory = exportHistoryObj.getJSONArray("EXPORT_HISTORY");
                responseBuilder.addKeyPair("totalCount", exportHistoryObj.getLong("totalCount"));
            } else {
                // The unpaged form returns only the array, so no totalCount is added to the
                // response in this branch.
                exportHistory = ExportHandler.getInstance().history(reqJSONObject.optLong("limit", 5), requestHandler.getUserID());
            }
            responseBuilder.addKeyPair("EXPORT_HISTORY", exportHistory);
        }
        catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",bsc);
        }
        catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",e);
        }
        postAuditExportOperation(requestHandler,"EXPORT_HISTORY",operationStatus,auditParams);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String removeExport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;
        boolean canProcessRequest = canContinueForDemo(responseBuilder);
        try{
            if(canProcessRequest){
                auditParams = preAuditExportOperation(requestHandler,"REMOVE_EXPORT");
                JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
                // The handler takes the whole params object, and its returned history array is
                // sent back as EXPORT_HISTORY.
                JSONArray exportHistory = ExportHandler.getInstance().removeHistory(reqJSONObject,requestHandler.getUserID());
                responseBuilder.addKeyPair("EXPORT_HISTORY", exportHistory);
            }
        }
        catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",bsc);
        }
        catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",e);
        }
        if(canProcessRequest){
            postAuditExportOperation(requestHandler,"REMOVE_EXPORT",operationStatus,auditParams);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String removeAllExport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;
        boolean canProcessRequest = canContinueForDemo(responseBuilder);
        try{
            if(canProcessRequest){
                auditParams = preAuditExportOperation(requestHandler,"REMOVE_ALL_EXPORT");
                boolean isAllDeleted = ExportHandler.getInstance().removeAll(requestHandler.getUserID());
                // The boolean result drives both the audit outcome and the SUCCESS or FAILED text,
                // so a false return is reported as a failure even though no exception was thrown.
                operationStatus = isAllDeleted;
                responseBuilder.addKeyPair("STATUS", isAllDeleted ? "SUCCESS" : "FAILED");
            }
        }
        catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",bsc);
        }
        catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",e);
        }
        if(canProcessRequest){
            postAuditExportOperation(requestHandler,"REMOVE_ALL_EXPORT",operationStatus,auditParams);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String cancelExport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;
        boolean canProcessRequest = canContinueForDemo(responseBuilder);
        try{
            if(canProcessRequest){
                auditParams = preAuditExportOperation(requestHandler,"CANCEL_EXPORT");
                JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
                ExportHandler.getInstance().cancelExport(reqJSONObject);
                // SUCCESS is reported whenever cancelExport returns without throwing.
                responseBuilder.addKeyPair("STATUS", "SUCCESS");
            }
        }
        catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",bsc);
        }
        catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",e);
        }
        if(canProcessRequest){
            postAuditExportOperation(requestHandler,"CANCEL_EXPORT",operationStatus,auditParams);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Another read path with no demo check, so demo users can still load settings.
     */
    public String getExportSettings(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;
        try{
            auditParams = preAuditExportOperation(requestHandler,"GET_EXPORT_SETTINGS");
            JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
            // EXPORT_ENTITY_ID defaults to -1 when absent; how -1 is handled is left to
            // ExportHandler.
            JSONObject exportSetting = ExportHandler.getExportSetting(reqJSONObject.optLong("EXPORT_ENTITY_ID",-1),requestHandler.getUserID());
            responseBuilder.addKeyPair("EXPORT_SETTING", exportSetting);
            responseBuilder.addKeyPair("STATUS", "SUCCESS");
        }
        catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",bsc);
        }
        catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",e);
        }
        postAuditExportOperation(requestHandler,"GET_EXPORT_SETTINGS",operationStatus,auditParams);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String saveExportSettings(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;
        boolean canProcessRequest = canContinueForDemo(responseBuilder);
        try{
            if(canProcessRequest){
                auditParams = preAuditExportOperation(requestHandler,"SAVE_EXPORT_SETTING");
                JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
                // Settings are saved for the calling user only, as given by the request handler.
                ExportHandler.addUpdateExportSetting(reqJSONObject,requestHandler.getUserID());
                responseBuilder.addKeyPair("STATUS", "SUCCESS");
            }
        }
        catch(BaseStatusCode bsc){
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",bsc);
        }
        catch(Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE,"Exception occurred",e);
        }
        if(canProcessRequest){
            postAuditExportOperation(requestHandler,"SAVE_EXPORT_SETTING",operationStatus,auditParams);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String downloadExport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request,response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String outputFileName = null;
        // Pre-audit runs before the try block; it already catches its own exceptions and returns
        // null on failure.
        JSONObject auditParams = preAuditExportOperation(requestHandler,"DOWNLOAD_EXPORT");
        boolean operationStatus = true;
        try{
            // EXPORT_ID wins over params when both are present; a non-numeric EXPORT_ID fails in
            // Long.valueOf outside the inner try and ends with status 65535 rather than 5000.
            if(requestHandler.getRequestParameter("EXPORT_ID") != null){
                Long exportId = Long.valueOf(requestHandler.getRequestParameter("EXPORT_ID"));
                try {
                    outputFileName = ObjectFactory.getInstance().getExportAdapter().getFileName(exportId, false);
                }
                catch (Exception e){
                    LOGGER.log(Level.SEVERE,"Exception occurred getting stream",e);
                    // Any adapter error is logged here, then replaced by status 5000.
                    throw BaseStatusCode.getBaseStatusCode(5000);
                }
            }
            else if(requestHandler.getRequestParameter("params") != null){
                JSONObject reqJSONObject;
                try{
                    reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
                    Long historyID = reqJSONObject.getLong("SCHEDULE_HISTORY_ID");
                    // When SCHEDULE_HISTORY_ID is zero or negative, outputFileName stays null, so
                    // nothing is streamed, no JSON body is written, and the operation is audited
                    // as a success.
                    if(historyID != null && historyID > 0){
                        outputFileName = ObjectFactory.getInstance().getExportAdapter().getFileName(historyID, true);
                    }
                }
                catch (Exception e){
                    LOGGER.log(Level.SEVERE,"Exception occurred getting stream",e);
                    throw BaseStatusCode.getBaseStatusCode(5000);
                }
            }
            else{
                // Status 7427 is used when neither EXPORT_ID nor params is supplied.
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            if(outputFileName != null){
                String contentType = requestHandler.getRequestParameter("CONTENT_TYPE");
                String exportMode = requestHandler.getRequestParameter("EXPORT_MODE");
                if(exportMode == null){
                    exportMode = "attachment";
                }
                try{
                    // The text after the last dot is taken as the format, e.g. report.final.csv
                    // splits into three parts and gives csv; a name with no dot yields the whole
                    // name.
                    int splitLength = outputFileName.split("[.]").length;
                    String format = outputFileName.split("[.]")[splitLength - 1];
                    // A missing CONTENT_TYPE gives application/ plus the format, e.g.
                    // application/csv, while any supplied CONTENT_TYPE value, whatever it is,
                    // becomes text/html.
                    contentType = (contentType == null) ? "application/" + format : "text/html";
                    // Stored content shown as HTML is sandboxed, so scripts in it do not run.
                    if("text/html".equals(contentType)){
                        response.addHeader("Content-Security-Policy", "sandbox");
                    }
                    // EXPORT_MODE defaults to attachment, which asks the browser to save the file;
                    // the shown name comes from formReadableFileName, while the stored name is
                    // exposed in DOWNLOADED_FILE_NAME.
                    response.addHeader("Content-Disposition",  exportMode + "; filename=" + ExportHandler.formReadableFileName(outputFileName));
                    response.addHeader("DOWNLOADED_FILE_NAME", outputFileName);
                    InputStream inputStream = ObjectFactory.getInstance().getFileAdapter().readUserFile(outputFileName);
                    // Headers are added before fillResponse writes the body, because headers
                    // cannot change once the body starts being sent.
                    fillResponse(contentType,response,inputStream,outputFileName);
                }
                catch (Exception e){
                    LOGGER.log(Level.SEVERE,"Exception occurred getting stream",e);
                    throw BaseStatusCode.getBaseStatusCode(5000);
                }
            }
        }
        catch(BaseStatusCode bsc){
            operationStatus = false;
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE,"Exception occurred",bsc);
        }
        catch(Exception e){
            operationStatus = false;
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE,"Exception occurred",e);
        }
        postAuditExportOperation(requestHandler,"DOWNLOAD_EXPORT",operationStatus,auditParams);
        // JSON is written only on failure and only if nothing has been sent yet; once streaming
        // has begun, the status and headers are already on the wire and cannot be replaced.
        if(!operationStatus && !response.isCommitted()){
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        }
        return null;
    }

    /**
     * Copies the stream to the response in 32 KiB chunks (32 * 1024 = 32768 bytes), stopping when
     * read returns -1 at end of stream.
     */
    protected void fillResponse(String contentType, HttpServletResponse response, InputStream inputStream, String outputFileName) throws IOException {
        response.setContentType(contentType);
        // Try-with-resources closes both streams even on error, which also flushes the buffered
        // output and closes the response output stream.
        try (BufferedInputStream bin = new BufferedInputStream(inputStream);
             BufferedOutputStream bout = new BufferedOutputStream(response.getOutputStream())) {
            int len;
            final byte[] buff = new byte[32 * 1024];
            while ((len = bin.read(buff)) > 0) {
                bout.write(buff, 0, len);
            }
        }
    }

    /**
     * Returns null when auditing is off or the adapter call fails, and callers pass that null
     * unchanged to postAuditExportOperation.
     */
    private JSONObject preAuditExportOperation(ClientRequestHandler requestObj, String operationName){
        JSONObject auditParams = null;
        if(IS_EXPORT_AUDIT_REQUIRED){
            try{
                // The adapter is looked up by name on every call, and any lookup, cast or hook
                // failure is only logged, so audit problems never change the export result.
                ExportAuditAdapter auditAdapter = (ExportAuditAdapter)ObjectFactory.getInstance().getImpl("EXPORT_AUDIT_IMPL_CLASS");
                auditParams = auditAdapter.preAuditExportOperation(requestObj,operationName);
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE,"Exception occurred",e);
            }
        }
        return auditParams;
    }

    /**
     * Uses the same swallow-and-log rule as the pre-audit hook, so a failing audit still lets the
     * response be written.
     */
    private void postAuditExportOperation(ClientRequestHandler requestObj, String operationName, boolean operationStatus,JSONObject auditParams){
        if(IS_EXPORT_AUDIT_REQUIRED){
            try{
                ExportAuditAdapter auditAdapter = (ExportAuditAdapter)ObjectFactory.getInstance().getImpl("EXPORT_AUDIT_IMPL_CLASS");
                auditAdapter.postAuditExportOperation(requestObj,operationName,operationStatus,auditParams);
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE,"Exception occurred",e);
            }
        }
    }
}
