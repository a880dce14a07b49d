/*
 * Handles each export-related HTTP call by delegating to ExportHandler or the export adapters and
 * reporting the outcome: starting an export, listing, removing and cancelling exports, reading
 * details and settings, saving settings, and downloading a file. Each JSON handler follows one
 * pattern. It builds a ClientRequestHandler and ResponseBuilder, may apply the demo-mode gate,
 * calls the pre-audit hook, usually parses the "params" request parameter, delegates, maps thrown
 * status codes into the builder, calls the post-audit hook, and writes the builder as JSON. The
 * single shared instance has no fields, and the two static flags are read once at class load from
 * service properties. downloadExport differs by streaming file bytes instead of a JSON body.
 */
package com.calvodex.ads.fw.common.export.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportAuditAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportAPI
{
    private static final Logger LOGGER = Logger.getLogger(ExportAPI.class.getName());
    /**
     * Lazily created by getInstance. It is volatile so that a thread seeing a non-null value in
     * the unsynchronized first check also sees a fully constructed object.
     */
    private static volatile ExportAPI instance = null;
    /**
     * True only when the service property ads.export.is_audit_required reads as true. It gates
     * both audit hooks, and it stays false if reading the property throws.
     */
    private static final boolean IS_EXPORT_AUDIT_REQUIRED;
    /**
     * Initialised before the static block below, since static initialisers run in text order. When
     * true, canContinueForDemo lets the gated operations through even in demo mode.
     */
    private static final boolean IGNORE_DEMO_CHECK = Boolean.parseBoolean(ObjectFactory.getServiceProperty("ads.export.ignore_demo_check", "false"));
    static
    {
        boolean isAuditRequired = false;
        try
        {
            // Called before the property is read, so a failure here also lands in the catch below
            // and leaves the flag false.
            ObjectFactory.getInstance();
            // Boolean.valueOf gives true only for the text "true" in any letter case; anything
            // else, including the "false" default, gives false.
            isAuditRequired = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.export.is_audit_required", "false"));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while initialising audit required field :: ", e);
        }
        // Assigned once, after the try, because a blank static final must be definitely assigned
        // exactly once on every path.
        IS_EXPORT_AUDIT_REQUIRED = isAuditRequired;
    }

    private ExportAPI()
    {
    }

    /**
     * Double-checked locking: the outer check skips the lock after the first call, and the inner
     * check stops two threads that both saw null from each creating an instance.
     */
    public static ExportAPI getInstance()
    {
        if (instance == null)
        {
            synchronized (ExportAPI.class)
            {
                if (instance == null)
                {
                    instance = new ExportAPI();
                }
            }
        }

        return instance;
    }

    /**
     * Demo-mode gate. In demo mode with the override flag off, it puts status 7426 and the demo
     * message key into the builder and returns false. The write handlers then skip the work and
     * both audit hooks but still send that builder as the reply.
     */
    private static boolean canContinueForDemo(ResponseBuilder responseBuilder) throws JSONException
    {
        if (!IGNORE_DEMO_CHECK && CommonUtil.isDemo())
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            responseBuilder.setCustomStatusMsg("ads.common.error.demo_mode");
            return false;
        }
        return true;
    }

    /**
     * Starts an export from the JSON in "params" and replies with the handler's STATUS and
     * optional STATUS_MSG. It returns null on every path; the reply goes out through
     * requestHandler instead.
     */
    public String exportData(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;
        // Evaluated outside the try, so a JSONException from the gate propagates to the caller
        // instead of becoming status 65535.
        boolean canProcessRequest = canContinueForDemo(responseBuilder);

        try
        {
            if (canProcessRequest)
            {
                // Pre-audit runs first, so its result reaches the post-audit call even if a later
                // step throws. That result is null when auditing is off or the hook failed.
                auditParams = preAuditExportOperation(requestHandler, "EXPORT_DATA");
                // A malformed "params" value makes the JSONObject constructor throw, which ends in
                // the generic catch with status 65535.
                JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
                // Tags the request with the HTTP session id; getSession() creates a session when
                // the request has none.
                reqJSONObject.put("UNIQUE_ID", request.getSession().getId());
                JSONObject result = ExportHandler.getInstance().export(requestHandler.getUserID(), requestHandler.getLocale(), reqJSONObject);
                int status = result.optInt("STATUS");
                // Only a STATUS of exactly 1 counts as success for the audit, and optInt gives 0
                // for a missing key. For example, STATUS 2 is passed to the client unchanged but
                // audited as failed.
                operationStatus = status == 1 ? true : false;
                responseBuilder.addKeyPair("STATUS", status);

                // A null default means statusMsg is null only when the key is absent or JSON null,
                // so the builder's own message is kept unless the handler supplied one.
                String statusMsg = result.optString("STATUS_MSG", null);
                if (statusMsg != null)
                {
                    responseBuilder.setCustomStatusMsg(statusMsg);
                }
            }
        }
        catch (BaseStatusCode bsc)
        {
            // A BaseStatusCode thrown while working becomes the reply status unchanged. Any other
            // exception is mapped to the fallback code 65535 in the next catch; both mark the
            // operation failed for the audit.
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }

        // Post-audit is skipped exactly when pre-audit was, keeping the two hooks paired. In demo
        // mode neither runs.
        if (canProcessRequest)
        {
            postAuditExportOperation(requestHandler, "EXPORT_DATA", operationStatus, auditParams);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        // resolveStatusMsg is applied with the request locale only here, after every status and
        // custom message has been set.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Lists the caller's export history. It is not demo-gated, so it always works and always
     * audits. Only operationType GET_PAGED_HISTORY selects the paged call, which also returns
     * totalCount.
     */
    public String exportHistory(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;

        try
        {
            auditParams = preAuditExportOperation(requestHandler, "EXPORT_HISTORY");
            JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
            JSONArray exportHistory;
            // Compared ignoring case, so "get_paged_history" also selects the paged branch.
            if (reqJSONObject.optString("operationType") != null && reqJSONObject.optString("operationType").equalsIgnoreCase("GET_PAGED_HISTORY"))
            {
                // limit defaults to 5 and exportStatus to "ALL", but startFrom uses getLong, so
                // omitting it throws JSONException and gives status 65535. Example:
                // {"operationType":"GET_PAGED_HISTORY","startFrom":10} calls history(5, 10, "ALL",
                // userId).
                JSONObject exportHistoryObj = ExportHandler.getInstance().history(reqJSONObject.optLong("limit", 5), reqJSONObject.getLong("startFrom"), reqJSONObject.optString("exportStatus", "ALL"), requestHandler.getUserID());
                exportHistory = exportHistoryObj.getJSONArray("EXPORT_HISTORY");
                responseBuilder.addKeyPair("totalCount", exportHistoryObj.getLong("totalCount"));
            }
            else
                {
                // Only the limit and the user id are passed here, and no totalCount is added to
                // the reply.
                exportHistory = ExportHandler.getInstance().history(reqJSONObject.optLong("limit", 5), requestHandler.getUserID());

            }

            responseBuilder.addKeyPair("EXPORT_HISTORY", exportHistory);
        }
        catch (BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }

        postAuditExportOperation(requestHandler, "EXPORT_HISTORY", operationStatus, auditParams);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Removes the export history entries described by "params" for the user, then replies with the
     * array that removeHistory returns.
     */
    public String removeExport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;
        boolean canProcessRequest = canContinueForDemo(responseBuilder);

        try
        {
            if (canProcessRequest)
            {
                auditParams = preAuditExportOperation(requestHandler, "REMOVE_EXPORT");
                JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
                JSONArray exportHistory = ExportHandler.getInstance().removeHistory(reqJSONObject, requestHandler.getUserID());
                responseBuilder.addKeyPair("EXPORT_HISTORY", exportHistory);
            }
        }
        catch (BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }

        if (canProcessRequest)
        {
            postAuditExportOperation(requestHandler, "REMOVE_EXPORT", operationStatus, auditParams);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Removes all of the user's exports without reading "params". The boolean from removeAll
     * drives both the audit outcome and the reply: false gives STATUS "FAILED" and a failed audit,
     * while the builder's status is left untouched.
     */
    public String removeAllExport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;
        boolean canProcessRequest = canContinueForDemo(responseBuilder);

        try
        {
            if (canProcessRequest)
            {
                auditParams = preAuditExportOperation(requestHandler, "REMOVE_ALL_EXPORT");
                boolean isAllDeleted = ExportHandler.getInstance().removeAll(requestHandler.getUserID());
                operationStatus = isAllDeleted;
                responseBuilder.addKeyPair("STATUS", isAllDeleted ? "SUCCESS" : "FAILED");
            }
        }
        catch (BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }

        if (canProcessRequest)
        {
            postAuditExportOperation(requestHandler, "REMOVE_ALL_EXPORT", operationStatus, auditParams);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Cancels the export described by "params". The reply says SUCCESS whenever cancelExport
     * returns; a failure shows only as a thrown exception mapped by the catches.
     */
    public String cancelExport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;
        boolean canProcessRequest = canContinueForDemo(responseBuilder);

        try
        {
            if (canProcessRequest)
            {
                auditParams = preAuditExportOperation(requestHandler, "CANCEL_EXPORT");
                JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
                ExportHandler.getInstance().cancelExport(reqJSONObject, requestHandler.getUserID());
                responseBuilder.addKeyPair("STATUS", "SUCCESS");
            }
        }
        catch (BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }

        if (canProcessRequest)
        {
            postAuditExportOperation(requestHandler, "CANCEL_EXPORT", operationStatus, auditParams);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns export details through a static call that takes no request data or user id. It is
     * not demo-gated, so it audits on every call.
     */
    public String getExportDetails(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;

        try
        {
            auditParams = preAuditExportOperation(requestHandler, "GET_EXPORT_DETAILS");
            JSONObject exportDetails = ExportHandler.getExportDetails();
            responseBuilder.addKeyPair("EXPORT_DETAILS", exportDetails);
            responseBuilder.addKeyPair("STATUS", "SUCCESS");
        }
        catch (BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }

        postAuditExportOperation(requestHandler, "GET_EXPORT_DETAILS", operationStatus, auditParams);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String getExportSettings(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;

        try
        {
            auditParams = preAuditExportOperation(requestHandler, "GET_EXPORT_SETTINGS");
            JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
            // EXPORT_ENTITY_ID defaults to -1 when absent, and that value is passed on together
            // with the user id.
            JSONObject exportSetting = ExportHandler.getExportSetting(reqJSONObject.optLong("EXPORT_ENTITY_ID", -1), requestHandler.getUserID());
            responseBuilder.addKeyPair("EXPORT_SETTING", exportSetting);
            responseBuilder.addKeyPair("STATUS", "SUCCESS");
        }
        catch (BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }

        postAuditExportOperation(requestHandler, "GET_EXPORT_SETTINGS", operationStatus, auditParams);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Saves or updates the export setting in "params" for the user. It is demo-gated, and it
     * replies SUCCESS unless addUpdateExportSetting throws.
     */
    public String saveExportSettings(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject auditParams = null;
        boolean operationStatus = true;
        boolean canProcessRequest = canContinueForDemo(responseBuilder);

        try
        {
            if (canProcessRequest)
            {
                auditParams = preAuditExportOperation(requestHandler, "SAVE_EXPORT_SETTING");
                JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
                ExportHandler.addUpdateExportSetting(reqJSONObject, requestHandler.getUserID());
                responseBuilder.addKeyPair("STATUS", "SUCCESS");
            }
        }
        catch (BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            operationStatus = false;
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }

        if (canProcessRequest)
        {
            postAuditExportOperation(requestHandler, "SAVE_EXPORT_SETTING", operationStatus, auditParams);
        }

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Streams a stored export file to the client, found by EXPORT_ID or else by
     * SCHEDULE_HISTORY_ID inside "params". It never calls writeResponse, so on failure the status
     * set on the builder reaches only the log and the audit.
     */
    public String downloadExport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // Pre-audit runs before the demo gate here, unlike the other gated handlers, so demo-mode
        // downloads are audited on both sides as failures.
        JSONObject auditParams = preAuditExportOperation(requestHandler, "DOWNLOAD_EXPORT");
        boolean operationStatus = true;

        boolean canProcessRequest = canContinueForDemo(responseBuilder);

        try
        {
            if (!canProcessRequest)
            {
                // The gate has already put 7426 and its message on the builder. Throwing the same
                // code routes control to the BaseStatusCode catch, which marks the operation
                // failed.
                throw (BaseStatusCode.getBaseStatusCode(7426));
            }

            JSONObject fileInfo = null;
            // EXPORT_ID takes precedence when both parameters are sent; with neither, status 7427
            // is thrown.
            if (requestHandler.getRequestParameter("EXPORT_ID") != null)
            {
                // This line is outside the inner try, so a non-numeric EXPORT_ID raises
                // NumberFormatException into the outer generic catch (65535), not status 5000.
                Long exportId = Long.valueOf(requestHandler.getRequestParameter("EXPORT_ID"));
                try
                {
                    // The second argument is false for an export id and true for a schedule
                    // history id below. Any failure here is logged and rethrown as status 5000.
                    fileInfo = ObjectFactory.getInstance().getExportAdapter().getFileInfo(exportId, false);
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Exception occurred getting stream", e);
                    throw (BaseStatusCode.getBaseStatusCode(5000));
                }
            }
            else if (requestHandler.getRequestParameter("params") != null)
            {
                JSONObject reqJSONObject = null;
                try
                {
                    reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
                    // getLong throws when SCHEDULE_HISTORY_ID is missing or not numeric, and the
                    // inner catch turns that into status 5000.
                    Long historyID = reqJSONObject.getLong("SCHEDULE_HISTORY_ID");
                    if (historyID != null && historyID > 0)
                    {
                        fileInfo = ObjectFactory.getInstance().getExportAdapter().getFileInfo(historyID, true);
                    }
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Exception occurred getting stream", e);
                    throw (BaseStatusCode.getBaseStatusCode(5000));
                }
            }
            else
            {
                throw (BaseStatusCode.getBaseStatusCode(7427));
            }

            InputStream inputStream = null;

            // The file is read under the export's USER_ID from fileInfo, not the requesting user's
            // id; whether that is allowed is decided by isExportDownloadAllowed.
            Long exportUserId = fileInfo.optLong("USER_ID");
            String outputFileName = fileInfo.optString("FILE_NAME");
            // When download is not allowed, nothing is written and nothing is thrown, so the audit
            // still records success.
            if (ObjectFactory.getInstance().getExportAdapter().isExportDownloadAllowed(fileInfo) && outputFileName != null)
            {
                String contentType = requestHandler.getRequestParameter("CONTENT_TYPE");
                String exportMode = requestHandler.getRequestParameter("EXPORT_MODE");
                // EXPORT_MODE becomes the Content-Disposition type, and "attachment" is used when
                // it is absent.
                if (exportMode == null)
                {
                    exportMode = "attachment";
                }

                try
                {
                    // The format is the text after the last dot. Example: "sales.q1.csv" splits
                    // into 3 parts, so format is "csv" and the type becomes "application/csv". A
                    // name with no dot yields the whole name.
                    int splitLength = outputFileName.split("[.]").length;
                    String format = outputFileName.split("[.]")[splitLength - 1];

                    // Any CONTENT_TYPE value switches the type to text/html; the value itself is
                    // never used.
                    contentType = contentType != null ? "text/html" : "application/" + format;
                    // Stored content shown as HTML is sandboxed, so scripts in it do not run.
                    if ("text/html".equals(contentType))
                    {
                        response.addHeader("Content-Security-Policy", "sandbox");
                    }
                    // Headers are added before the body is streamed, since a servlet response
                    // ignores header changes once committed. The shown name comes from
                    // formReadableFileName, URL-encoded as UTF-8, so a space becomes "+".
                    response.addHeader("Content-Disposition", exportMode + "; filename=" + URLEncoder.encode(ExportHandler.formReadableFileName(outputFileName), "UTF-8"));
                    // The stored file name is also sent, unencoded, in this custom header.
                    response.addHeader("DOWNLOADED_FILE_NAME", outputFileName);
                    // Opening the stream and copying it share this try, so a read failure after
                    // the headers are set still becomes status 5000.
                    inputStream = ObjectFactory.getInstance().getFileAdapter().readUserFile(exportUserId, outputFileName);
                    fillResponse(contentType, response, inputStream, outputFileName);
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Exception occurred getting stream", e);
                    throw (BaseStatusCode.getBaseStatusCode(5000));
                }
            }
        }
        catch (BaseStatusCode bsc)
        {
            operationStatus = false;
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE, "Exception occurred", bsc);
        }
        catch (Exception e)
        {
            operationStatus = false;
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }

        // Runs on every path, matching the unconditional pre-audit above.
        postAuditExportOperation(requestHandler, "DOWNLOAD_EXPORT", operationStatus, auditParams);
        return null;
    }

    /**
     * Sets the content type, then copies the whole stream into the response body in chunks of up
     * to 32768 bytes.
     */
    protected void fillResponse(String contentType, HttpServletResponse response, InputStream inputStream, String outputFileName) throws IOException
    {
        response.setContentType(contentType);
        // Closing these wrappers closes the given input stream and the response output stream, and
        // it flushes any bytes still buffered in bout.
        try (BufferedInputStream bin = new BufferedInputStream(inputStream); BufferedOutputStream bout = new BufferedOutputStream(response.getOutputStream()))
        {
            int len;
            byte[] buff = new byte[32768];
            // read returns -1 at the end of the stream and never 0 for this non-empty buffer, so
            // the loop stops only at the end.
            while ((len = bin.read(buff)) > 0)
            {
                bout.write(buff, 0, len);
            }
        }
    }

    /**
     * Runs the configured audit hook before an operation and returns its parameters for the
     * matching post call. It returns null when auditing is off or when the lookup or hook throws,
     * so audit failures never stop the operation.
     */
    private JSONObject preAuditExportOperation(ClientRequestHandler requestObj, String operationName)
    {
        JSONObject auditParams = null;
        if (IS_EXPORT_AUDIT_REQUIRED)
        {
            try
            {
                // The implementation is fetched from ObjectFactory under the key
                // EXPORT_AUDIT_IMPL_CLASS on every call. An object of the wrong type fails the
                // cast and is caught below.
                ExportAuditAdapter auditAdapter = (ExportAuditAdapter) ObjectFactory.getInstance().getImpl("EXPORT_AUDIT_IMPL_CLASS");
                auditParams = auditAdapter.preAuditExportOperation(requestObj, operationName);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception occurred", e);
            }
        }
        return auditParams;
    }

    /**
     * Passes the outcome, together with the parameters from the pre-audit call (possibly null), to
     * the audit hook. Exceptions are logged and swallowed, so they never change the reply.
     */
    private void postAuditExportOperation(ClientRequestHandler requestObj, String operationName, boolean operationStatus, JSONObject auditParams)
    {
        if (IS_EXPORT_AUDIT_REQUIRED)
        {
            try
            {
                ExportAuditAdapter auditAdapter = (ExportAuditAdapter) ObjectFactory.getInstance().getImpl("EXPORT_AUDIT_IMPL_CLASS");
                auditAdapter.postAuditExportOperation(requestObj, operationName, operationStatus, auditParams);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception occurred", e);
            }
        }
    }
}
