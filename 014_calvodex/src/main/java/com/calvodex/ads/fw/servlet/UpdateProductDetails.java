/*
 * Handles a POST that registers, updates or removes the connection details of an integrated
 * product, answering the client with "Success", an error code or "Failed". doPost finds the
 * product by INTEGRATED_PRODUCT_NAME and checks the caller with isUserAuthenticated. For removal
 * it deletes the detail rows and drops the parent-product tag. Otherwise it copies request
 * parameters into the ADSProductDetails row, saves it, resets and republishes sync data, records
 * parent-app settings and starts an EventExecutor thread for any EVENTS. An optional listener,
 * created from a class name held in a product parameter, is notified after either branch.
 */
package com.calvodex.ads.fw.servlet;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIConstants;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.integration.IntegrationChangeListener;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateProductDetails extends HttpServlet implements RestAPIConstants {
    private static Logger out = Logger.getLogger("ADSLogger");

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Stays "Failed" unless the flow finishes or authentication swaps in an error code; an
        // unknown product name also leaves it "Failed", because nothing throws and the success
        // assignment is skipped.
        String responseText = "Failed";
        IntegrationChangeListener integChangeLis = null;
        try {
            // Kept in its own try so that a missing or unloadable class only leaves the listener
            // null; the update still runs, just without postRemove or postUpdate callbacks.
            String className = CommonUtil.getProductParamValue("INTEGRATION_CHANGE_LISTENER_IMPL");
            if (className != null) {
                Class<?> cc = Class.forName(className);
                integChangeLis = (IntegrationChangeListener) cc.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String productName = request.getParameter("INTEGRATED_PRODUCT_NAME");
            String updateType = request.getParameter("UPDATE_TYPE");
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            // One join flag per table, all true, so the ADSProducts row comes back even before any
            // ADSProductDetails row exists, letting a first registration create the details row
            // later.
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dO = CommonUtil.getPersistence()
                    .get(QueryConstructor.get(tableList, isLeftJoins, c));
            if (!dO.isEmpty()) {
                Row row = dO.getRow("ADSProducts");
                Long productId = (Long) row.get("PRODUCT_ID");
                try {
                    // Runs only once the product is known. A failure message is the JSON built by
                    // ADSErrorHandler, and its ERROR_CODE becomes the response; rethrowing skips
                    // all changes, and the outer catch only logs, so that code is what gets sent.
                    isUserAuthenticated(request);
                } catch (Exception ex) {
                    responseText = new JSONObject(ex.getMessage()).getString("ERROR_CODE");
                    throw ex;
                }
                // A missing UPDATE_TYPE throws a NullPointerException here, which the outer catch
                // logs, so the reply is "Failed".
                if (updateType.equalsIgnoreCase("remove")) {
                    Criteria cri = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"),
                            productId, 0);
                    // Rows tied to the product either by id or by integrated name are deleted
                    // together.
                    cri = cri.or(new Criteria(
                            Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"),
                            productName, 0));
                    CommonUtil.getPersistence().delete(cri);
                    StartupUtil.removeParentProduct(CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
                    if (integChangeLis != null) {
                        integChangeLis.postRemove();
                    }
                } else {
                    String protocol = request.getParameter("PROTOCOL");
                    String host = request.getParameter("HOST");
                    // A missing or non-numeric PORT throws before anything is saved, so the reply
                    // is "Failed".
                    int port = Integer.parseInt(request.getParameter("PORT"));
                    String context = request.getParameter("CONTEXT");
                    try {
                        // HOST_NAMES is optional and must be a JSON array; when it is present,
                        // HostVerifier picks the host to use. Any error is only logged and the
                        // plain HOST parameter is kept.
                        String hostNames = request.getParameter("HOST_NAMES");
                        if (hostNames != null) {
                            host = HostVerifier.getReachableHostName(protocol, host, port, context,
                                    new JSONArray(hostNames));
                        }
                    } catch (Exception e) {
                        out.log(Level.INFO, "Unable to get reachable host name from HOST_NAMES", e.getMessage());
                    }
                    // Builds the URL from the host finally chosen, so a host picked from
                    // HOST_NAMES is the one trusted.
                    TrustStoreUtil.trustProductURL(CommonUtil.constructURL(protocol, host, port, context).toString());
                    row = !dO.containsTable("ADSProductDetails") ? new Row("ADSProductDetails")
                            : dO.getRow("ADSProductDetails");
                    row.set("PRODUCT_ID", productId);
                    List<String> columns = row.getColumns();
                    // Every column of the row that has a same-named request parameter is converted
                    // to that column's type. USERNAME and PASSWORD are skipped, so the login
                    // values are not written into the row.
                    for (String col : columns) {
                        if (request.getParameter(col) != null && !col.equalsIgnoreCase("USERNAME") && !col.equalsIgnoreCase("PASSWORD")) {
                            row.set(col, MetaDataUtil.convert(request.getParameter(col), row.getColumnType(col)));
                        }
                    }
                    // Set after the loop so the resolved host replaces the raw HOST value the loop
                    // copied.
                    row.set("HOST", host);
                    // Stored as the negation of isSameHost; for example, a host that resolves to
                    // this machine gives false.
                    row.set("IS_REMOTELY_HOSTED", Boolean.valueOf(!CommonUtil.isSameHost(host).booleanValue()));
                    // Mirrors how the row was obtained: a new row is added, an existing one is
                    // updated.
                    if (!dO.containsTable("ADSProductDetails")) {
                        dO.addRow(row);
                    } else {
                        dO.updateRow(row);
                    }
                    CommonUtil.getPersistence().update(dO);
                    request.getSession().getServletContext().setAttribute("IS_PRODUCT_INTEGRATED", true);
                    String canResetLogs = request.getParameter("RESET_DB_SYNC_LOG");
                    // Any value for RESET_DB_SYNC_LOG, even "false", skips the reset; only its
                    // absence clears the log.
                    if (canResetLogs == null) {
                        DBSyncLogHandler.resetLog();
                    }
                    DBSyncModulesContainer.publishExistingData();
                    if (request.getParameter("PARENT_APP") != null) {
                        // Saved under this product's own id (getProductId with no argument), while
                        // the parent id below is looked up by the PARENT_APP name.
                        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_JUMPTO_URL",
                                request.getParameter("PARENT_JUMPTO_URL"));
                        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_APP",
                                request.getParameter("PARENT_APP"));
                        String parentAppName = request.getParameter("PARENT_APP");
                        CommonUtil.setParentProductId(CommonUtil.getProductId(parentAppName));
                    }
                    if (request.getParameter("PARENT_APP_SEQNO") != null) {
                        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_APP_SEQNO",
                                request.getParameter("PARENT_APP_SEQNO"));
                    }
                    String eventsToExecute = request.getParameter("EVENTS");
                    try {
                        if (eventsToExecute != null) {
                            // Events run on a separate thread so the response is not held up; a
                            // malformed EVENTS value is logged and does not fail the request.
                            new EventExecutor(new JSONArray(eventsToExecute)).start();
                        }
                    } catch (Exception e) {
                        out.log(Level.INFO, " ", e);
                    }
                    String eventIndex = request.getParameter("EVENT_INDEX");
                    DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(),
                            eventIndex == null ? "0" : eventIndex);
                    StartupUtil.addParentProduct(CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
                    if (integChangeLis != null) {
                        integChangeLis.postUpdate();
                    }
                }
                // Reached by both the remove and the update branch before "Success" is set.
                CommonUtil.storeProductDetails();
                responseText = "Success";
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in UpdateProductDetails:", e);
        }

        CommonUtil.setResponseText(response, responseText);
    }

    /**
     * Either checks USERNAME and PASSWORD against the super-admin test of the authenticator named
     * by PRODUCT_AUTHENTICATION_CLASS (or the default one), or, with no username, requires a local
     * caller. That means a same-host remote address, no X-Forwarded-For header, and a same-host
     * HOST unless UPDATE_HA_VIRTUAL_HOST is "true". It returns true or throws, and doPost ignores
     * the return value.
     */
    private static Boolean isUserAuthenticated(HttpServletRequest request) throws Exception {
        String userName = request.getParameter("USERNAME");
        String host = request.getParameter("HOST");
        // Any value other than "true" (case-insensitive), or no value, keeps the HOST check in
        // force.
        boolean updateHAVirtualHost = request.getParameter("UPDATE_HA_VIRTUAL_HOST") != null ? Boolean.parseBoolean(request.getParameter("UPDATE_HA_VIRTUAL_HOST")) : false;
        if (userName != null && !userName.equalsIgnoreCase("")) {
            String password = request.getParameter("PASSWORD");
            String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
            ADSProductAuthenticator authenticator = authenticatorClass == null ? new ADSProductAuthenticator() : (ADSProductAuthenticator) Class.forName(authenticatorClass).newInstance();
            if (!authenticator.isProductSuperAdmin(userName, password)) {
                throw new Exception(ADSErrorHandler.getErrorObject("00004000").toString());
            }
        } else if ((!updateHAVirtualHost && !CommonUtil.isSameHost(host)) || !CommonUtil.isSameHost(request.getRemoteAddr()) || request.getHeader("X-Forwarded-For") != null) {
            throw new Exception(ADSErrorHandler.getErrorObject("00007").toString());
        }
        return true;
    }

    /**
     * Holds the parsed EVENTS array and executes it off the request thread; as an inner class it
     * uses the servlet's shared logger.
     */
    private class EventExecutor extends Thread {
        JSONArray events = null;

        EventExecutor(JSONArray events) {
            this.events = events;
        }

        @Override
        public void run() {
            out.log(Level.INFO, "Started Executing Events : ");
            try {
                DBSyncModulesContainer.executeEvents(events);
            } catch (Exception e) {
                // Only the message is logged, and the completion line below still prints after a
                // failure.
                out.log(Level.INFO, "Problem in UpdateProductDetails:EventExecutor:run():" + e.getMessage());
            }
            out.log(Level.INFO, "Completed Executing Events : ");
        }
    }
}
