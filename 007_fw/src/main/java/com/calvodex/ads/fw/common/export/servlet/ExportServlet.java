/*
 * Serves export downloads and export management requests. GET looks up the stored file name for
 * EXPORT_ID and takes the content type from its extension and the download name from its last path
 * segment. It then streams the file through the file adapter. POST parses the optional params JSON
 * and sends the mTCall operation to ExportHandler as key pairs on a ResponseBuilder, which is
 * written back as the response. Errors surface as BaseStatusCode values whose status is resolved
 * against the request locale before it is written.
 */
package com.calvodex.ads.fw.common.export.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.export.ExportHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportServlet extends HttpServlet 
{
    private static final Logger LOGGER = Logger.getLogger(ExportServlet.class.getName());

    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException 
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try
        {
            // A missing EXPORT_ID throws status 7427, which is written by the outer catch below.
            if (requestHandler.getRequestParameter("EXPORT_ID") == null)
            {
                throw BaseStatusCode.getBaseStatusCode(7427);
            } 
            Long exportId = Long.valueOf(requestHandler.getRequestParameter("EXPORT_ID"));
            String exportMode = requestHandler.getRequestParameter("EXPORT_MODE");
            // Only inline or attachment, in any case, is kept, with its casing unchanged, so
            // INLINE is sent as written. An absent or other value falls back to attachment.
            if (exportMode == null || !("inline".equalsIgnoreCase(exportMode) || "attachment".equalsIgnoreCase(exportMode)))
                exportMode = "attachment";
            try
            {
                String outputFileName = ObjectFactory.getInstance().getExportAdapter().getFileName(exportId);
                // This is the text after the first dot: sales.pdf gives pdf. A name with no dot
                // throws an index exception, which the catch below turns into status 5000.
                String format = outputFileName.split("[.]")[1];
                // The header filename is the last slash-separated segment: exports/9/sales.pdf
                // gives sales.pdf.
                resp.addHeader("Content-Disposition", (exportMode + "; filename=" + outputFileName.split("/")[(outputFileName.split("/")).length - 1]));
                InputStream inputStream = ObjectFactory.getInstance().getFileAdapter().readUserFile(outputFileName);
                this.fillResponse("application/" + format, resp, inputStream);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception occurred getting stream", e);
                throw BaseStatusCode.getBaseStatusCode(5000);
            }
        }
        catch (BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE, "Exception occurred", bsc);
            // Failure to write the error response is only logged, since nothing further can be
            // sent.
            try
            {
                requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception occurred writing response", e);
            }
        }                
    }

    @Override
    protected void doPost ( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException 
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject reqJSONObject;
        try 
        {
            // params is optional, so operations receive a null JSON object when it is absent.
            reqJSONObject = null;
            if (requestHandler.getRequestParameter("params") != null) 
            {
                reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
            }
            // An absent or unknown mTCall adds no key pairs, but a response is still written
            // below.
            String operation = requestHandler.getRequestParameter("mTCall");
            if (operation != null) 
            {
                JSONArray exportHistory;
                switch (operation) {
                    case "EXPORT_DATA":
                        boolean exportScheduled = ExportHandler.getInstance().export(requestHandler.getUserID(), reqJSONObject);
                        responseBuilder.addKeyPair("STATUS", exportScheduled ? "SUCCESS" : "FAILED");
                        break;
                    case "EXPORT_HISTORY":
                        // LIMIT defaults to 5 entries when the params omit it.
                        exportHistory = ExportHandler.getInstance().history(reqJSONObject.optLong("LIMIT", 5), requestHandler.getUserID());
                        responseBuilder.addKeyPair("EXPORT_HISTORY", exportHistory);
                        break;
                    case "REMOVE_EXPORT":
                        exportHistory = ExportHandler.getInstance().removeHistory(reqJSONObject, requestHandler.getUserID());
                        responseBuilder.addKeyPair("EXPORT_HISTORY", exportHistory);
                        break;
                    case "REMOVE_ALL_EXPORT":
                        boolean isAllDeleted = ExportHandler.getInstance().removeAll(requestHandler.getUserID());
                        responseBuilder.addKeyPair("STATUS", isAllDeleted ? "SUCCESS" : "FAILED");
                        break;
                    case "CANCEL_EXPORT":
                        // SUCCESS is reported whenever cancelExport returns without throwing.
                        ExportHandler.getInstance().cancelExport(reqJSONObject);
                        responseBuilder.addKeyPair("STATUS", "SUCCESS");
                        break;
                }
            }
        } catch (BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
            LOGGER.log(Level.SEVERE, "Exception occurred", bsc);
        } catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    /**
     * Sets the content type before any body bytes are written, then copies the stream in 32 KB
     * chunks. The try-with-resources closes both the supplied input stream and the servlet output
     * stream, which flushes the buffered tail. read returns -1 at end of stream, which ends the
     * loop.
     */
    private void fillResponse ( String contentType, HttpServletResponse response, InputStream inputStream ) throws IOException 
    {                
        response.setContentType(contentType);
        try (BufferedInputStream bin = new BufferedInputStream(inputStream);
            BufferedOutputStream bout = new BufferedOutputStream(response.getOutputStream())) 
        {
            byte[] buff = new byte[32768];
            int len;
            while ((len = bin.read(buff)) > 0) 
            {
                bout.write(buff, 0, len);
            }
        }
    }
    
}
