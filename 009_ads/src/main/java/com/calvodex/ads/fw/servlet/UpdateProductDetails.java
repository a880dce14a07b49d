/*
 * Handles POST requests that add, update or remove the connection details of an integrated
 * product. doPost loads the product and its details row by name, authenticates the caller through
 * isUserAuthenticated, which uses isForwardedRequest for callers that send no user name, and
 * clears the product's auth tokens. It then either deletes the details rows or writes the
 * connection fields from the request parameters, stores parent-app settings and subscription
 * details, and starts ExistingDataPublisher on its own thread. An optional
 * IntegrationChangeListener, loaded by class name, is told after a remove or an update. The
 * response text is "Success", "Failed" or an authentication error code.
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
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.filter.SecurityFilter;
import com.calvodex.ads.fw.integration.IntegrationChangeListener;
import com.calvodex.ads.fw.integration.ProductActivationHandler;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * The servlet is responsible for updating the integrated product details.
 * 
 * Request Parameters
 * INTEGRATED_PRODUCT_NAME - The name of the integrated product
 * HOST - The host of the product
 * PORT - The port of the product
 * PROTOCOL - The http type of the product. http/https
 * CONTEXT - The context of the product
 * PRODUCT_VERSION - The version of the product
 * UPDATE_TYPE - The update type of product details    add/remove 
 * IS_REMOTELY_HOSTED - true/false
 * USERNAME - user name with super admin privileges
 * PASSWORD - Password for the username
 */
public class UpdateProductDetails extends HttpServlet implements RestAPIConstants {

    /**
     * Shared by doPost and the background publisher thread.
     */
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Invokes the servlet request
     *
     * @param request The HttpServletRequest object
     * @param response The HttpServletResponse object
     * @throws ServletException for any runtime exception
     * @throws IOException for any IO exceptions
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Becomes "Success" only at the end of the full flow, or an error code when authentication
        // fails; an unknown product name leaves "Failed" because the query comes back empty.
        String responseText = "Failed";

        // Loaded again on every request; if the parameter is absent or loading fails, it stays
        // null and the update still proceeds without the post hooks.
        IntegrationChangeListener integChangeLis = null;
        try{
            String className = CommonUtil.getProductParamValue("INTEGRATION_CHANGE_LISTENER_IMPL");  
            if(className != null) { 
                Class cc= Class.forName(className);
                integChangeLis = (IntegrationChangeListener) cc.newInstance();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        try {
            String productName        = request.getParameter("INTEGRATED_PRODUCT_NAME");
            String updateType         = request.getParameter("UPDATE_TYPE");
            // Selects the product row by PRODUCT_NAME; the details table is joined onto it below.
            Criteria c                = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
            List tableList            = new ArrayList();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            // Both tables are left joined, so a product with no details row still returns its
            // ADSProducts row, and the add branch can then create a new details row.
            boolean[] isLeftJoins                       = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins,true);
            DataObject dO             = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
            Row row                   = null;

            // Authentication runs only after the product is found, so an unknown name skips it.
            if (!dO.isEmpty()) {
                row       = dO.getRow("ADSProducts");

                Long productId = (Long) row.get("PRODUCT_ID");
                try {
                    // The exception message is a JSON error object; its ERROR_CODE becomes the
                    // response, and the rethrow skips all updates and ends in the outer catch.
                    isUserAuthenticated(request);
                } catch (Exception ex) {
                    responseText = new JSONObject(ex.getMessage()).optString("ERROR_CODE", null);
                    throw ex;
                }
                // Runs before the branch, so both add and remove drop the product's existing
                // tokens; a null UPDATE_TYPE then throws on the next line and the response is
                // "Failed".
                ADSAuthTokenHandler.removeAllTokens(productId, null);
                if (updateType.equalsIgnoreCase("remove")) {
                    // Matches rows keyed either by the product id or by the integrated product
                    // name, so details stored under either key are deleted.
                    Criteria cri = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);
                    cri = cri.or(new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), productName, 0));
                    CommonUtil.getPersistence().delete(cri);
                    StartupUtil.removeParentProduct(CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
                    
                    if(integChangeLis != null){
                        integChangeLis.postRemove();
                    }
                    
                } else {
                    String protocol = request.getParameter("PROTOCOL");
                    String host     = request.getParameter("HOST");
                    // A missing or non-numeric PORT throws here, before activation details or
                    // product details are written, and the response is "Failed".
                    int port        = Integer.parseInt(request.getParameter("PORT"));
                    String context  = request.getParameter("CONTEXT");
                    if(request.getParameter("PRODUCT_ACTIVATION_DETAILS") != null){
                        JSONArray productActivationDetails = new JSONArray(request.getParameter("PRODUCT_ACTIVATION_DETAILS"));
                        ProductActivationHandler.updateProductActivationDetails(productActivationDetails);
                    }
                    // When HOST_NAMES holds a JSON array, the host becomes whichever one
                    // HostVerifier reports reachable; any failure keeps the HOST parameter.
                    try {
                        String hostNames = request.getParameter("HOST_NAMES");
                        if(hostNames != null){
                            host = HostVerifier.getReachableHostName(protocol, host, port, context, new org.json.JSONArray(hostNames));
                        }
                    } catch (Exception e) {
                        out.log(Level.INFO, "Unable to get reachable host name from HOST_NAMES", e.getMessage());
                    }
                    // Trusts the URL built from the final host, so that URL is trusted before the
                    // details are saved.
                    TrustStoreUtil.trustProductURL(CommonUtil.constructURL(protocol, host, port, context).toString());
                    // Reuses the joined details row when present, otherwise starts a new one.
                    row = !dO.containsTable("ADSProductDetails") ? new Row("ADSProductDetails") : dO.getRow("ADSProductDetails") ;
                    row.set("PRODUCT_ID", productId);
                    // Copies each request parameter whose name matches a column, converted to that
                    // column's type, for example PORT "8443" to its numeric type; USERNAME and
                    // PASSWORD are skipped so credentials are not written to the row.
                    List<String> columns = row.getColumns();
                    Iterator<String> itr = columns.iterator();
                    while (itr.hasNext()) {
                        String col = itr.next();
                        if (request.getParameter(col) != null && !col.equalsIgnoreCase("USERNAME") && !col.equalsIgnoreCase("PASSWORD")) {
                            row.set(col, MetaDataUtil.convert(request.getParameter(col), row.getColumnType(col)));
                        }
                    }
                    // Set after the copy loop so the resolved host overrides the raw HOST
                    // parameter.
                    row.set("HOST", host);
                    // Derived from the host, so any IS_REMOTELY_HOSTED request parameter is
                    // overwritten.
                    row.set("IS_REMOTELY_HOSTED", !CommonUtil.isSameHost(host));
                    // The row is added or updated in the same DataObject, and the whole object is
                    // then persisted in one update call.
                    if (!dO.containsTable("ADSProductDetails")) {
                        dO.addRow(row);
                    } else {
                        dO.updateRow(row);
                    }
                    CommonUtil.getPersistence().update(dO);
                    request.getSession().getServletContext().setAttribute("IS_PRODUCT_INTEGRATED", Boolean.TRUE);
                    // Any value of RESET_DB_SYNC_LOG, even "false", prevents the reset; only its
                    // absence resets the log.
                    String canResetLogs = request.getParameter("RESET_DB_SYNC_LOG"); // No I18N
                    if(canResetLogs == null ){
                        DBSyncLogHandler.resetLog();
                    }
                    // Export the existing events information
                    new ExistingDataPublisher().start();
                    // Parent settings are stored under this server's own product id, not the
                    // integrated product's id; the parent product id is then looked up from the
                    // PARENT_APP name.
                    if (request.getParameter("PARENT_APP") != null) {
                        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_JUMPTO_URL", request.getParameter("PARENT_JUMPTO_URL"));
                        if(request.getParameter("PARENT_ACTIVATION_URL") != null){
                            CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_ACTIVATION_URL", request.getParameter("PARENT_ACTIVATION_URL"));
                        }
                        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_APP", request.getParameter("PARENT_APP"));
                        String parentAppName = request.getParameter("PARENT_APP");
                        CommonUtil.setParentProductId(CommonUtil.getProductId(parentAppName));
                    }
                    if(request.getParameter("PARENT_APP_SEQNO") != null) {
                        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_APP_SEQNO", request.getParameter("PARENT_APP_SEQNO"));
                    }
                    if(request.getParameter("PARENT_APP_LOCALE") != null) {
                        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PARENT_APP_LOCALE", request.getParameter("PARENT_APP_LOCALE"));
                    }
                    String eventIndex = request.getParameter("EVENT_INDEX");
                    // Without EVENT_INDEX the subscription is stored with index "0".
                    DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(), (eventIndex==null) ? "0": eventIndex);
                    // Adds the parent tag for this product; the remove branch calls
                    // removeParentProduct with the same tag.
                    StartupUtil.addParentProduct(CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
                    
                    if(integChangeLis != null){
                        integChangeLis.postUpdate();
                    }
                }
                // Runs for both add and remove, so allowed domains and stored product details
                // reflect the change before "Success" is set.
                SecurityFilter.resetAllowedDomainValues();
                CommonUtil.storeProductDetails();   
                responseText    = "Success";
            }
        } catch (Exception e) {
            // Any failure, including a rethrown authentication error, is only logged; responseText
            // keeps whatever value it had reached.
            out.log(Level.INFO, "Exception in UpdateProductDetails:", e);
        }
        // Written on every path, including unknown products and failures.
        CommonUtil.setResponseText(response, responseText);
    }

    /**
     * Authenticates the user with Super Administrator privileges
     *
     * @param request
     *
     */
    private static void isUserAuthenticated(HttpServletRequest request) throws Exception {
        // Two modes: with no user name the caller must be local, and with a user name the
        // credentials must belong to a product super admin.
        String userName = request.getParameter("USERNAME");
        String host = request.getParameter("HOST");
        String clientHost = request.getRemoteAddr();
        if (userName == null || userName.equalsIgnoreCase("")) {
           // Rejects an empty user name unless both the HOST parameter and the remote address are
           // the same host and no forwarding header is present.
           if( (!CommonUtil.isSameHost(host) || !CommonUtil.isSameHost(clientHost)) || isForwardedRequest(request)){
            throw new Exception(ADSErrorHandler.getErrorObject("00007").toString());
           }
        } else {
            String password = request.getParameter("PASSWORD");
            // A PRODUCT_AUTHENTICATION_CLASS product parameter replaces the default authenticator;
            // it must extend ADSProductAuthenticator or the cast throws.
            String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
			ADSProductAuthenticator authenticator = authenticatorClass == null ?  new ADSProductAuthenticator() : (ADSProductAuthenticator)Class.forName(authenticatorClass).newInstance();
            
            // Failing credentials raise a JSON error object that doPost turns into the response
            // code.
            if(!authenticator.isProductSuperAdmin(userName, password)){
                throw new Exception(ADSErrorHandler.getErrorObject("00004000").toString());
            }
        }

    }

    /**
     * Started once per successful add or update; it runs after the response is written and cannot
     * change it, and its errors are only logged.
     */
    private static class ExistingDataPublisher extends Thread {

        @Override
        public void run() {
            out.log(Level.INFO, "Started publishing existing events");
            try {
                DBSyncModulesContainer.publishExistingData();
            } catch (Exception e) {
                out.log(Level.INFO, "Problem in UpdateProductDetails:ExistingDataPublisher:run():"+e.getMessage());
            }
            out.log(Level.INFO, "Completed publishing existing data");
        }
    }
    
     /**
      * Returns true when any of the listed proxy headers is present, plus the header named by the
      * adsf.remoteIpHeader system property when that property is set.
      */
     private static boolean isForwardedRequest(HttpServletRequest request) {
        boolean isForwardedRequest = request.getHeader("X-Forwarded-For") != null
                || request.getHeader("Proxy-Client-IP") != null
                || request.getHeader("WL-Proxy-Client-IP") != null
                || request.getHeader("HTTP_X_FORWARDED_FOR") != null
                || request.getHeader("HTTP_X_FORWARDED") != null
                || request.getHeader("HTTP_X_CLUSTER_CLIENT_IP") != null
                || request.getHeader("HTTP_CLIENT_IP") != null
                || request.getHeader("HTTP_FORWARDED_FOR") != null
                || request.getHeader("HTTP_FORWARDED") != null
                || request.getHeader("HTTP_VIA") != null
                || request.getHeader("REMOTE_ADDR") != null;
        
        String remoteHostHeader = System.getProperty("adsf.remoteIpHeader");
        if(remoteHostHeader != null){
            isForwardedRequest = isForwardedRequest || request.getHeader(remoteHostHeader) != null;
        }
        return isForwardedRequest;
    }
}
