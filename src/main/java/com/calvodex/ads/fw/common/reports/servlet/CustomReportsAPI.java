/*
 * Exposes custom report operations as methods of a lazily created singleton, each taking the raw
 * servlet request and response. Every public method builds an anonymous
 * CustomReportsRequestHandler whose execute forwards the parsed request JSON to one
 * CustomReportsHandler call and records its integer status. getResult then runs execute, maps the
 * status or any exception to a BaseStatusCode, writes the localized JSON response straight to the
 * servlet response and returns null. Parsing happens in the constructor, before getResult, because
 * execute reads the fields it sets.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.handler.CustomReportsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomReportsAPI {
    /**
     * volatile lets the double-checked locking below publish the instance: a thread that reads a
     * non-null value sees it fully constructed.
     */
    private static volatile CustomReportsAPI instance=null;
    private static final Logger LOGGER = Logger.getLogger(CustomReportsAPI.class.getName());
    public static CustomReportsAPI getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (CustomReportsAPI.class) {
                if (instance == null) {
                    instance = new CustomReportsAPI();
                }
            }
        }
        return instance;
    }

    public String getCustomReportsDefaults(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new CustomReportsRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Assigning the inherited status field is how each operation reports its outcome
                // to getResult.
                status = CustomReportsHandler.getCustomReportsDefault(reqJSONObject, responseBuilder);
            }
        }.getResult();
    }

    public String getCustomReportsGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new CustomReportsRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = CustomReportsHandler.getCustomReportGroups(reqJSONObject, responseBuilder);
            }
        }.getResult();
    }


    public String addCustomReport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new CustomReportsRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = CustomReportsHandler.addCustomReport(reqJSONObject, responseBuilder);
            }
        }.getResult();
    }

    public String editCustomReport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new CustomReportsRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = CustomReportsHandler.editCustomReport(reqJSONObject, responseBuilder);
            }
        }.getResult();
    }

    public String updateCustomReport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new CustomReportsRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = CustomReportsHandler.updateCustomReport(reqJSONObject, responseBuilder);
            }
        }.getResult();
    }

    public String deleteCustomReport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new CustomReportsRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Delete, enable and disable pass no builder, so their response carries only the
                // status.
                status = CustomReportsHandler.deleteCustomReport(reqJSONObject);
            }
        }.getResult();
    }

    public String enableCustomReport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new CustomReportsRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = CustomReportsHandler.enableCustomReport(reqJSONObject);
            }
        }.getResult();
    }

    public String disableCustomReport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new CustomReportsRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = CustomReportsHandler.disableCustomReport(reqJSONObject);
            }
        }.getResult();
    }

    public String shareCustomReport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new CustomReportsRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = CustomReportsHandler.shareCustomReport(reqJSONObject, responseBuilder);
            }
        }.getResult();
    }

    public String getPreviewData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new CustomReportsRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Preview is the only operation that also receives the ClientRequestHandler.
                status = CustomReportsHandler.getPreviewData(reqJSONObject, requestHandler, responseBuilder);
            }
        }.getResult();
    }

    public String getCustomReportCreators(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new CustomReportsRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Creators are listed without reading the request JSON at all.
                status = CustomReportsHandler.getCustomReportCreators(responseBuilder);
            }
        }.getResult();
    }


    /**
     * Each anonymous subclass serves one request: it is constructed, then getResult is called once
     * to run execute and write the response.
     */
    abstract class CustomReportsRequestHandler  {

        ClientRequestHandler requestHandler;
        ResponseBuilder responseBuilder;
        /**
         * Starts at 65535, which getResult reports if execute returns without assigning a status.
         */
        int status = 65535;
        /**
         * Defaults to an empty object, so when the request parameter is absent execute still runs
         * and receives {}.
         */
        JSONObject reqJSONObject = new JSONObject();

        CustomReportsRequestHandler(HttpServletRequest req, HttpServletResponse res) {
            requestHandler = new ClientRequestHandler(req, res);
            responseBuilder = new ResponseBuilder();
            String request = requestHandler.getRequestParameter("request");
            if (request != null) {
                // org.json throws an unchecked JSONException here for malformed text; this is
                // outside getResult's try, so it reaches the public method's caller instead of
                // becoming 7427.
                reqJSONObject = new JSONObject(request);
            }
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        }

        abstract void execute() throws Exception;

        public String getResult() throws IOException {
            if (reqJSONObject != null) {
                try {
                    execute();
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
                    // Status 2000 keeps its code, but its message is replaced with the bundle's
                    // duplicate-entry text.
                    if (status == 2000) {
                        responseBuilder.setCustomStatusMsg(I18N.getInstance().getBundle().getString("ads.statuscode.displaytext.duplicateentry"));
                    }
                } catch (BaseStatusCode e) {
                    // A status code thrown by the handler is passed through unchanged and, unlike
                    // the other exception types, is not logged.
                    responseBuilder.setStatus(e);
                }catch (JSONException e) {
                    LOGGER.log(Level.SEVERE,"Exception occurred executing CustomReportsAPI", e);
                    // JSON errors during execute get 7427, data access errors 7429 and anything
                    // else 65535.
                    responseBuilder .setStatus(BaseStatusCode.getBaseStatusCode(7427));
                } catch (DataAccessException e) {
                    LOGGER.log(Level.SEVERE,"Exception occurred executing CustomReportsAPI", e);
                    responseBuilder .setStatus(BaseStatusCode.getBaseStatusCode(7429));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,"Exception occurred executing CustomReportsAPI", e);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                }
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
            // The body is written to the servlet response here, which is why getResult returns
            // null rather than the JSON text.
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            return null;
        }
    }

}
