/*
 * Serves the export endpoints over HTTP: GET streams an exported file back to the user, and POST
 * starts an export or lists or removes export history, answering in JSON. Both methods read an
 * optional JSON object from the params parameter and an operation name from mTCall. They then
 * delegate to the ExportHandler singleton, passing the caller's user ID, locale or time zone taken
 * from ClientRequestHandler. Failures arrive as BaseStatusCode exceptions and become a status in a
 * ResponseBuilder; the GET path writes that JSON only if no file bytes have been committed yet.
 */
package com.calvodex.ads.fw.export.servlet;

import com.calvodex.ads.fw.export.ExportHandler;
import com.calvodex.ads.fw.export.constants.ExportConstants.Request;
import com.calvodex.ads.fw.export.constants.ExportConstants.Strings;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.response.ResponseBuilder;
import com.calvodex.ads.fw.table.constants.ResponseType;
import com.calvodex.ads.fw.table.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Export requests.
 */
public class ExportServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject reqJSONObject = null;
            // A missing params parameter leaves reqJSONObject null, and that null is passed to the
            // handler as is. Malformed JSON throws JSONException, which this method only logs, so
            // the client then gets no body.
            if (requestHandler.getRequestParameter(Request.REQUEST_PARAMETER) != null) {
                reqJSONObject = new JSONObject(requestHandler.getRequestParameter(Request.REQUEST_PARAMETER));
            }

            String operation = requestHandler.getRequestParameter(Request.REQUEST_OPERATION);

            // GET handles only the download operation, compared without regard to case. Any other
            // or missing operation leaves the response empty.
            if (operation != null && operation.equalsIgnoreCase(Request.DOWNLOAD_EXPORT_FILE)) {
                File exportedFile = ExportHandler.getInstance().downloadExport(reqJSONObject, requestHandler.getUserID());
                if (exportedFile == null) {
                    CommonUtil.setResponseText(resp, "text/plain", "file Not found");
                } else {
                    // Headers must be set before fillServletResponse writes, because writing
                    // commits the response and the container ignores header changes after that.
                    setResponseHeaders(exportedFile, req, resp);
                    resp.setContentLength((int) exportedFile.length());
                    try {
                        fillServletResponse(exportedFile, resp);
                    } catch (IOException exp) {
                        exp.printStackTrace();
                        // The copy failure is rethrown as a BaseStatusCode so it reaches the
                        // handler below. Bytes may already have been sent by then, which is why
                        // that handler checks isCommitted.
                        throw BaseStatusCode.getBaseStatusCode(5000);
                    }
                }
            }
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            bsc.printStackTrace();
            // reset() clears the file headers and any buffered bytes so the JSON error can replace
            // them. This works only while nothing is committed; otherwise the error is just
            // logged.
            if (!resp.isCommitted()) {
                resp.reset();
                requestHandler.setContentType(ResponseType.APPLICATIONJSON);
                requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // The content type is set first so that every POST answer, including error statuses,
            // goes out as JSON.
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            JSONObject reqJSONObject = null;
            if (requestHandler.getRequestParameter(Request.REQUEST_PARAMETER) != null) {
                reqJSONObject = new JSONObject(requestHandler.getRequestParameter(Request.REQUEST_PARAMETER));
                // Adds the requester's time zone under the Timezone key so the export handler sees
                // it next to the client's own fields. Nothing is added when params is absent.
                reqJSONObject.put(Strings.TIME_ZONE, requestHandler.getTimeZone());
            }
            String operation = requestHandler.getRequestParameter(Request.REQUEST_OPERATION);

            if (operation != null) {
                JSONArray exportHistory = null;
                // Unlike doGet, this switch compares case-sensitively. An unknown operation
                // matches no case, so the builder is written without any added keys.
                switch (operation) {
                    case Request.EXPORT_REPORT_OPERATION:
                        ExportHandler.getInstance().export(reqJSONObject, requestHandler.getLocale());
                        responseBuilder.addKeyPair("STATUS", "SUCCESS");
                        break;
                    case Request.EXPORT_HISTORY_OPERATION:
                        exportHistory = ExportHandler.getInstance().history(reqJSONObject, requestHandler.getUserID());
                        responseBuilder.addKeyPair(Strings.EXPORT_SCHEDULE_HISTORY, exportHistory);
                        break;
                    case Request.REMOVE_EXPORT_OPERATION:
                        exportHistory = ExportHandler.getInstance().removeHistory(reqJSONObject, requestHandler.getUserID());
                        responseBuilder.addKeyPair(Strings.EXPORT_SCHEDULE_HISTORY, exportHistory);
                        break;
                    case Request.REMOVE_ALL_EXPORT_OPERATION:
                        ExportHandler.getInstance().removeAll(requestHandler.getUserID());
                        responseBuilder.addKeyPair("STATUS", "SUCCESS");
                        break;
                }
            }
        } catch (BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            bsc.printStackTrace();
        } catch (JSONException jse) {
            jse.printStackTrace();
            // A malformed params value is reported with a fixed status code rather than the
            // exception text.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // This write sits outside the try so a response is sent on every path, whether the call
        // succeeded or a failure was caught.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    /**
     * Sets response headers.
     */
    private void setResponseHeaders(File file, HttpServletRequest request, HttpServletResponse response) {
        try {
            // URL-encoding the name keeps non-ASCII and reserved characters out of the header.
            // URLEncoder turns a space into '+', so a file named "my report.pdf" is offered as
            // "my+report.pdf".
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
            ServletContext context = request.getSession().getServletContext();
            // The servlet container maps the file name to a MIME type, and an unknown name falls
            // back to a generic binary type. getSession() creates a session if the request has
            // none. Any failure here is only logged, which can leave the headers partly set.
            String mimeType = context.getMimeType(file.getAbsolutePath());
            if (mimeType == null) {
                response.setContentType("application/octet-stream");
            } else {
                response.setContentType(mimeType);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Writes the file data to response.
     */
    private void fillServletResponse(File file, HttpServletResponse response) throws IOException {
        OutputStream outStream = null;
        FileInputStream inStream = null;
        try {
            outStream = response.getOutputStream();
            inStream = new FileInputStream(file);
            // Copies the file in 4096-byte chunks until read returns -1 at end of file, writing
            // only bytesRead bytes of each chunk. For example, a 10000-byte file takes reads of
            // 4096, 4096 and 1808 bytes.
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        } finally {
            // Both streams are closed in finally even when the copy throws. A close failure is
            // logged and not rethrown, so it cannot hide the original IOException. Closing the
            // output stream also flushes and commits the response.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
