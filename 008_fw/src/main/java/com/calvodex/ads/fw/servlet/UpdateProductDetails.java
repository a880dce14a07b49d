/*
 * Handles a POST that either removes an integrated product or records its connection details,
 * after checking that the caller is a super admin or a local request that was not forwarded.
 * doPost loads the product row, calls isUserAuthenticated and clears the product's auth tokens. It
 * then calls removeProductIntegration, or updates the ADSProductDetails row using the host from
 * getReachableHostName. After an update it starts an ExistingDataPublisher thread so the data push
 * runs in the background. The reply is "Success" only when every step finishes; otherwise it is
 * "Failed" or the error code from a failed authentication.
 */
package com.calvodex.ads.fw.servlet;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIConstants;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.integration.IntegrationChangeListener;
import com.calvodex.ads.fw.integration.ProductActivationHandler;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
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

    protected static Logger out = Logger.getLogger("ADSLogger");

    /** 
     * Handles the HTTP <code>POST</code> method.
     * Updates or removes the details of an integrated product.
     * @param request servlet request
     * @param response servlet response
    */
    @Override
    @SuppressWarnings({"unchecked" , "rawtypes" })
    public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {

            // The reply stays "Failed" when the product is not found or when any later step throws
            // outside the authentication check.
            String responseText="Failed";
            IntegrationChangeListener integChangeLis = null;
            // A failure to load the listener is only printed and the request goes on with a null
            // listener, so every listener hook below is skipped.
            try{
                	String className = CommonUtil.getProductParamValue("INTEGRATION_CHANGE_LISTENER_IMPL");
	               	if(className != null){
    	            	Class cc = Class.forName(className);
                		integChangeLis = (IntegrationChangeListener) cc.newInstance();
    	           	}
          	}catch(Exception e){
                	e.printStackTrace();
            	}
            try {
                    String productName= request.getParameter("INTEGRATED_PRODUCT_NAME");
                    String updateType = request.getParameter("UPDATE_TYPE");
                    Criteria c  = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
                    List tableList = new ArrayList();
                    tableList.add("ADSProducts");
                    tableList.add("ADSProductDetails");
                    // Both tables are left-joined, so a product with no ADSProductDetails row
                    // still comes back; the add-or-update choices further down depend on this.
                    boolean[] isLeftJoins = new boolean[tableList.size()];
                    Arrays.fill(isLeftJoins, true);
                    DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
                    // For an unknown product name nothing is checked or changed, and the reply
                    // stays "Failed".
                    if( !dO.isEmpty() ){
                        Row row = dO.getRow("ADSProducts");
                        Long productId = (Long)row.get("PRODUCT_ID");
                        try {
                            isUserAuthenticated(request);
                        }
                        catch (Exception ex) {
                            // The exception message is expected to be the JSON text of an error
                            // object. Its ERROR_CODE becomes the reply, and rethrowing skips all
                            // remaining work. If the message is not JSON, the JSONObject
                            // constructor throws instead and the reply stays "Failed".
                            JSONObject error = new JSONObject(ex.getMessage());
                            responseText = error.optString("ERROR_CODE",null);
                            throw ex;
                        }
                        // Tokens are cleared before the branch, so they are removed for both a
                        // removal and an update.
                        ADSAuthTokenHandler.removeAllTokens(productId, null);
                        // Any UPDATE_TYPE other than "remove" is treated as an update; a missing
                        // UPDATE_TYPE throws here and the reply stays "Failed".
                        if( updateType.equalsIgnoreCase("remove") ){       
                                removeProductIntegration( productName );
                                if(integChangeLis !=null) integChangeLis.postRemove();
                        }
                        else {
                                if(integChangeLis !=null) integChangeLis.preUpdate();
                                String protocol  = request.getParameter("PROTOCOL");
                                String host      = getReachableHostName(request);
                                // preUpdate has already run, so a non-numeric PORT aborts the
                                // update after the listener was notified.
                                int    port      = Integer.parseInt(request.getParameter("PORT"));
                                String context   = request.getParameter("CONTEXT");

                                if (request.getParameter("PRODUCT_ACTIVATION_DETAILS") != null) {
                                    JSONArray productActivationDetails = new JSONArray(request.getParameter("PRODUCT_ACTIVATION_DETAILS"));
                                    ProductActivationHandler.updateProductActivationDetails(productActivationDetails);
                                }

                                //Auto-accept URL
                                TrustStoreUtil.trustProductURL( CommonUtil.constructURL(protocol,host,port,context).toString());
                                // Reuses the joined details row when one exists, or starts a new
                                // one for a product that had no details yet.
                                if( !dO.containsTable("ADSProductDetails") ){
                                        row = new Row("ADSProductDetails");
                                }
                                else {
                                        row = dO.getRow("ADSProductDetails");
                                }
                                row.set("PRODUCT_ID", productId);
                                List<String> columns = row.getColumns();
                                // Copies every request parameter whose name matches a column,
                                // converted to that column's type. USERNAME and PASSWORD are
                                // skipped, so the credentials used for the check above are not
                                // stored.
                                for( String col : columns){
                                        if(request.getParameter(col) != null && !col.equalsIgnoreCase("USERNAME") && !col.equalsIgnoreCase("PASSWORD")) {
                                            row.set( col, MetaDataUtil.convert(request.getParameter(col),row.getColumnType(col)));
                                        }
                                }
                                // Set after the loop so that the reachable host overrides a raw
                                // HOST parameter copied in the loop.
                                row.set("HOST", host);
                                row.set("IS_REMOTELY_HOSTED", !CommonUtil.isSameHost(host));

                                // Repeats the earlier check because a newly created row must be
                                // added rather than updated.
                                if( !dO.containsTable("ADSProductDetails") ){
                                        dO.addRow(row);
                                }
                                else {
                                        dO.updateRow(row);
                                }
                                CommonUtil.getPersistence().update( dO );

                                request.getSession().getServletContext().setAttribute("IS_PRODUCT_INTEGRATED", true);
                                String canResetLogs = request.getParameter("RESET_DB_SYNC_LOG");
                                // The log is reset only when RESET_DB_SYNC_LOG is absent; any
                                // value, even "false", keeps it.
                                if(canResetLogs == null) {
                                    DBSyncLogHandler.resetLog();
                                }
                                // The reply does not wait for this thread, so a publishing failure
                                // only shows in the log.
                                new ExistingDataPublisher(productId).start();
                                // Parent settings are stored under this application's own product
                                // id, not under the integrated productId.
                                if(request.getParameter("PARENT_APP") != null){
                                    CommonUtil.setProductParamValue( String.valueOf(CommonUtil.getProductId()), "PARENT_JUMPTO_URL", request.getParameter("PARENT_JUMPTO_URL"));

                                    if (request.getParameter("PARENT_ACTIVATION_URL") != null) {
                                        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()),
                                                "PARENT_ACTIVATION_URL", request.getParameter("PARENT_ACTIVATION_URL"));
                                    }

                                    CommonUtil.setProductParamValue( String.valueOf(CommonUtil.getProductId()), "PARENT_APP", request.getParameter("PARENT_APP"));
                                    String parentAppName = request.getParameter("PARENT_APP");
                                    CommonUtil.setParentProductId(CommonUtil.getProductId(parentAppName));
                                }
                                if(request.getParameter("PARENT_APP_SEQNO") != null){
                                    CommonUtil.setProductParamValue( String.valueOf(CommonUtil.getProductId()), "PARENT_APP_SEQNO", request.getParameter("PARENT_APP_SEQNO"));
                                }
                                if(request.getParameter("PARENT_APP_LOCALE") != null){
                                    CommonUtil.setProductParamValue( String.valueOf(CommonUtil.getProductId()), "PARENT_APP_LOCALE", request.getParameter("PARENT_APP_LOCALE"));
                                }
                                String eventIndex = request.getParameter("EVENT_INDEX");
                                // A missing EVENT_INDEX is stored as "0".
                                DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(), eventIndex == null ? "0" : eventIndex);
                                StartupUtil.addParentProduct(CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
                                if(integChangeLis !=null) integChangeLis.postUpdate();
                        }
                        // Runs after both removal and update, so the allowed domain values reflect
                        // the changed integration.
                        com.calvodex.ads.fw.security.SecurityManager.resetAllowedDomainValues();
                        CommonUtil.storeProductDetails();
                        responseText="Success";
                    }
            } catch (Exception e) {
                // Logged at INFO only; the reply is still written below with whatever text was
                // set.
                out.log(Level.INFO,  "Exception in UpdateProductDetails:", e);
            }
            CommonUtil.setResponseText(response,responseText); 
    }

    /**
     * Throws an exception whose message is an error JSON when the caller is not allowed. With a
     * non-empty USERNAME, the password must belong to a super admin. Without one, HOST and the
     * client address must both be this host and the request must not be forwarded. An optional
     * lower-case "userName" is then checked without a password, and if it is absent the local
     * request passes.
     */
    private static void isUserAuthenticated(HttpServletRequest request) throws Exception {
        String userName = request.getParameter("USERNAME");
        String domainName = CommonUtil.getApplicationDomainName();
        // The domain is taken from the request only when isProductUser is present and parses to
        // false.
        if(request.getParameter("isProductUser") != null && !Boolean.parseBoolean(request.getParameter("isProductUser"))) {
            domainName = request.getParameter("domainName");
        }
        String host = request.getParameter("HOST");
        String clientHost = request.getRemoteAddr();
        String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
        // The authenticator can be replaced by naming a subclass in the
        // PRODUCT_AUTHENTICATION_CLASS product parameter.
        ADSProductAuthenticator authenticator = authenticatorClass == null ? new ADSProductAuthenticator() : (ADSProductAuthenticator)Class.forName(authenticatorClass).newInstance();
        if(userName != null && !userName.equalsIgnoreCase("")) {
            String password = request.getParameter("PASSWORD");
            if( !authenticator.isSuperAdmin(userName, password, domainName, false) ) {
                throw new Exception(ADSErrorHandler.getErrorObject("00004000").toString());
            }
        }
        else if(!CommonUtil.isSameHost(host) || !CommonUtil.isSameHost(clientHost) || ProxyUtil.isForwardedRequest(request)){
            // Rejects a call that has no credentials and is not a direct local request.
            throw new Exception(ADSErrorHandler.getErrorObject("00007").toString());
        }
        else {
            // This parameter is separate from USERNAME and is only consulted on the local,
            // unauthenticated path.
            userName = request.getParameter("userName");
            if(userName != null) {
                try {
                    if( !authenticator.isSuperAdmin(userName, null, domainName, true) ) {
                        throw new Exception(ADSErrorHandler.getErrorObject("00004000").toString());
                    }
                }
                catch (Exception ex) {
                    // Any failure here, including the rejection thrown just above, is reported
                    // with the same 00007 code as a non-local request.
                    throw new Exception(ADSErrorHandler.getErrorObject("00007").toString());
                }
            }
        }
    }

    /**
     * Publishes the existing data to the newly integrated product.
     */
    private static class ExistingDataPublisher extends Thread {

        private Long productId;

        public ExistingDataPublisher( Long productId ) {
            this.productId = productId;
        }

        @Override
        public void run() {

            out.log(Level.INFO, "Started publishing existing events");
            try {
                // The empty array is passed as the last argument; any exception ends the thread
                // after logging its message, and completion is logged either way.
                DBSyncModulesContainer.publishExistingData(productId, true, new String[]{});
            }
            catch (Exception e) {
                out.log(Level.INFO, "Problem in UpdateProductDetails:ExistingDataPublisher:run():"+e.getMessage());
            }

            out.log(Level.INFO, "Completed publishing existing data");
        }
    }

    /**
     * Resets subscription and distribution for all detail IDs tied to the name, then deletes
     * details rows that match either the product's id or its name as INTEGRATED_PRODUCT_NAME.
     */
    public void removeProductIntegration(String productName) throws DataAccessException {

        Long productId = CommonUtil.getProductId(productName);
        ArrayList<Long> productIds = CommonUtil.getIntegratedProductDetailsID(productName);
        DBSyncModulesContainer.resetSubscription( productIds );
        DBSyncModulesContainer.resetDistribution( productIds );
        Criteria cri = new Criteria( Column.getColumn( "ADSProductDetails" , "PRODUCT_ID" ) , productId , 0 );
        cri = cri.or( new Criteria( Column.getColumn( "ADSProductDetails" , "INTEGRATED_PRODUCT_NAME" ) , productName , 0 ) );
        CommonUtil.getPersistence().delete( cri );
        StartupUtil.removeParentProduct(CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
    }

    /**
     * Returns HOST when HOST_NAMES is absent or when checking the listed names fails. PORT is
     * parsed outside the try, so a bad PORT still propagates to the caller.
     */
    public String getReachableHostName(HttpServletRequest request) throws Exception {
        String protocol = request.getParameter("PROTOCOL");
        String host     = request.getParameter("HOST");
        int    port     = Integer.parseInt(request.getParameter("PORT"));
        String context  = request.getParameter("CONTEXT");
        try {
            String hostNames = request.getParameter("HOST_NAMES");
            if(hostNames == null) {
                return host;
            }
            // HOST_NAMES must be a JSON array text; a parse error falls through to the catch and
            // yields HOST.
            return HostVerifier.getReachableHostName(protocol, host, port, context, new JSONArray(hostNames));
        }
        catch (Exception ex){
            out.log( Level.INFO,"Unable to get reachable host name from HOST_NAMES",ex.getMessage());
            return host;
        }
    }
}
