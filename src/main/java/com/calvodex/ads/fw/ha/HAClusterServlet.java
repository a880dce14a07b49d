/*
 * Serves the HTTP calls that HA cluster peers and integrated products make to each other: doPost
 * reads the MTCALL parameter, runs one operation, and writes the JSON status that operation
 * returns as the response body. Most operations take a base64-encoded JSON CLUSTER_SETTINGS
 * parameter, hand the work to HAClusterUtil, HAHandler, WrapperUtil or native helpers, and report
 * success or error under STATUS. notifyChildProducts and notifyParentProduct go the other way and
 * post to other servers; the parent call targets HA_CLUSTER_API with MTCALL update or remove, the
 * same operations doPost dispatches to updateHASettings and removeHASettings.
 */
package com.calvodex.ads.fw.ha;

import com.adventnet.mfw.StopDB;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.db.changedb.ChangeDBHandler;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.WrapperUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class HAClusterServlet extends HttpServlet{
    
    static {
        // Set in a static initializer so it runs when the class loads; the JDK reads this property
        // once, when its networking first initializes, so it only takes effect if nothing in the
        // JVM has used sockets before.
        System.setProperty("java.net.preferIPv4Stack", "true");
    }
    private static final long serialVersionUID = 1089560829163955389L;
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Operation names are matched case-insensitively in a fixed order. An unknown MTCALL passes
     * every branch and writes the empty status {}, while a missing MTCALL makes equalsIgnoreCase
     * throw, which the catch logs at INFO with no body written. HOST_NAME, PASSWORD and
     * CLUSTER_SETTINGS are base64-decoded, while USER_NAME for authenticate, MESSAGE and SERVER
     * are read as sent.
     */
    @Override
    public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
        String mTCall=null;
        JSONObject clusterSettings=null;
        JSONObject status=new JSONObject();
        String server = null;
        try {
            mTCall=request.getParameter("MTCALL");
            if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_EXISTS)){
                status=isClusterExists();
            }else if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_SAME_HOST)){
                String hostName=HAClusterUtil.decodeBase64Param(request.getParameter("HOST_NAME"));
                status=isSameHost(hostName);
            }else if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_IP_RANGE)){
                clusterSettings=new JSONObject(HAClusterUtil.decodeBase64Param(request.getParameter("CLUSTER_SETTINGS")));
                status=isSameNetwork(clusterSettings);
            }else if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_AUTHENTICATE)){
                String userName=request.getParameter("USER_NAME");
                String password=HAClusterUtil.decodeBase64Param(request.getParameter("PASSWORD"));
                status=authenticate(userName, password);
            } else if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_SERVICE_INSTALL)){
                status=installService(request);
            } else if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_CREATE)){
                server = request.getParameter("SERVER");
                clusterSettings=new JSONObject(HAClusterUtil.decodeBase64Param(request.getParameter("CLUSTER_SETTINGS")));
                status=HAClusterUtil.createCluster(server , clusterSettings);
            } else if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_DELETE)){
                server = request.getParameter("SERVER");
                clusterSettings=new JSONObject(HAClusterUtil.decodeBase64Param(request.getParameter("CLUSTER_SETTINGS")));
                status=HAClusterUtil.deleteCluster(server , clusterSettings);
            }else if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_NOTIFY)){
                String message= request.getParameter("MESSAGE");
                clusterSettings=new JSONObject(HAClusterUtil.decodeBase64Param(request.getParameter("CLUSTER_SETTINGS")));
                status=notifyChildProducts(message , clusterSettings , request);
            } else if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_UPDATE)){
                clusterSettings=new JSONObject(HAClusterUtil.decodeBase64Param(request.getParameter("CLUSTER_SETTINGS")));
                status=updateHASettings(clusterSettings);
            } else if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_REMOVE)){
                clusterSettings=new JSONObject(HAClusterUtil.decodeBase64Param(request.getParameter("CLUSTER_SETTINGS")));
                status=removeHASettings(clusterSettings);
            } else if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_RESTART)){
                clusterSettings=new JSONObject(HAClusterUtil.decodeBase64Param(request.getParameter("CLUSTER_SETTINGS")));
                // restartServer returns nothing, so the response to this call is the initial empty
                // status {}.
                restartServer(clusterSettings);
            } else if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_DOMAIN_DETAILS)){
                status = getDomainDetails();
            } else if(mTCall.equalsIgnoreCase(HAConstants.HA_CLUSTER_MSSQL_NATIVE_CLIENT)){
                String bcpExe=request.getParameter("BCP_EXE");
                String bcpRll=request.getParameter("BCP_RLL");
                // Both files are written into bin before the check runs, so the check sees the
                // binaries this request just supplied.
                ChangeDBHandler.writeBinaryFile("bcp.exe", bcpExe, "bin");
                ChangeDBHandler.writeBinaryFile("bcp.rll", bcpRll, "bin");
                status = checkForNativeClient();
            }else if(mTCall.equalsIgnoreCase(HAConstants.HA_PARENT_NOTIFY))
            {
            	String productName=request.getParameter("PRODUCT_NAME");
            	String status_flag=request.getParameter("STATUS");
                 status = notifyParentProduct(productName,status_flag);
            }else if(mTCall.equalsIgnoreCase(HAConstants.HA_FOS_NODE_STATUS))
             {
             	// SETTINGS is parsed as plain JSON, without the base64 decoding applied to
             	// CLUSTER_SETTINGS.
             	JSONObject fosSettings=new JSONObject(request.getParameter("SETTINGS"));
                 status = HAClusterHandler.getFOSNodeDetails(fosSettings);
             }
            // Writing happens inside the try, so an exception in any branch skips the response
            // body; the JSON text goes out under a text/html content type.
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println(status);
            out.flush();
        }
        catch(Exception e) {
            logger.log(Level.INFO, " ", e);
        }  
    }

    /**
     * Reports success only when HAClusterUtil finds the native client installed; if that check
     * throws, the object has no STATUS key at all.
     */
    private JSONObject checkForNativeClient(){
        JSONObject status = new JSONObject();
        try {
            status.put("STATUS", HAClusterUtil.isMSSQLNativeClientInstalled()?"success":"error");
        } catch (Exception e) {
           logger.log(Level.SEVERE, "HAClusterServlet.checkForNativeClient() -> ",e);
        }
        return status;
    }
    
    private JSONObject getDomainDetails() {
        JSONObject status = new JSONObject();
        try {
            // STATUS starts as error and is overwritten only after every lookup succeeds, so any
            // exception leaves error and no DOMAIN_DETAILS.
            status.put("STATUS", "error");
            JSONObject domainDetails = new JSONObject();
            Properties systemDetails = ADSNativeHandler.GetSystemDetails();
            // A missing native property leaves its key out, since org.json's put with a null value
            // removes the key.
            domainDetails.put("DOMAIN_NAME", systemDetails.getProperty("DOMAIN_FLAT_NAME"));
            domainDetails.put("MACHINE_NAME", systemDetails.getProperty("MACHINE_NAME"));
            // This is the account the server JVM runs under, not the caller's.
            domainDetails.put("USER_NAME", System.getProperty("user.name"));
            status.put("STATUS", "success");
            status.put("DOMAIN_DETAILS", domainDetails);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HAClusterServlet.getDomainDetails() -> ", e);
        }
        return status;
    }

    /**
     * Restarts only when HA is enabled here; if isClusterExists caught an error its object has no
     * STATUS, getString throws, and the catch skips the restart.
     */
    private void restartServer(JSONObject clusterSettings) {
        try {
            JSONObject status = isClusterExists();
            if (status.getString("STATUS").equalsIgnoreCase("success")) {
                // The database server is stopped through StopDB first only when COMMON_DB_NAME is
                // Postgres in any letter case; with another database or no such key only the
                // restart runs.
                if (clusterSettings.has("COMMON_DB_NAME") && HAConstants.HA_DB_POSTGRES.equalsIgnoreCase(clusterSettings.getString("COMMON_DB_NAME"))) {
                    StopDB.stopDBServer();
                }
                // restartAndReturn asks the wrapper to restart the JVM and returns at once, so
                // doPost still writes its response.
                WrapperManager.restartAndReturn();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HAClusterServlet.restartServer() -> ",e);
        }
    }
    
    /**
     * STATUS is preset to error and becomes success only when HAHandler returns without throwing;
     * only the exception message is logged, not the stack trace.
     */
    private JSONObject updateHASettings(JSONObject settings){
        JSONObject status = new JSONObject();
        try{
            status.put("STATUS", "error");
            HAHandler.updateHASettings(settings);
            status.put("STATUS", "success");
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.updateHASettings() -> "+e.getMessage());
        }
        return status;
    }

    private JSONObject removeHASettings(JSONObject settings){
        JSONObject status = new JSONObject();
        try{
            status.put("STATUS", "error");
            // The product to remove is read from the HA_PRODUCT key inside the decoded settings; a
            // missing key throws and leaves error.
            HAHandler.removeHASettings(settings.getString("HA_PRODUCT"));
            status.put("STATUS", "success");
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.removeHASettings() -> "+e.getMessage());
        }
        return status;
    }
    private JSONObject isSameHost(String hostName){
        JSONObject status = new JSONObject();
        try{
            // An exception here leaves the object with no STATUS key.
            status.put("STATUS", CommonUtil.isSameHost(hostName)?"success":"error");
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.isSameHost() -> "+e.getMessage());
        }
        return status;
    }
    
    private JSONObject isClusterExists(){
        JSONObject status = new JSONObject();
        try{
            // Also serves as the guard in restartServer.
            status.put("STATUS", HAHandler.isHAEnabled()?"success":"error");
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.isClusterExists() -> "+e.getMessage());
        }
        return status;
    }
    
    private JSONObject isSameNetwork(JSONObject settings){
        JSONObject status = new JSONObject();
        try{
            JSONObject localIp=HAClusterUtil.getValidLocalIp(settings);
            // Success only when getValidLocalIp returns an object holding LOCAL_IP, and that whole
            // object is returned under LOCAL_IP_DETAILS; an exception leaves no STATUS.
            if(localIp.has("LOCAL_IP")){
                status.put("STATUS", "success");
                status.put("LOCAL_IP_DETAILS", localIp);
            }
            else{
                status.put("STATUS", "error");
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.isSameNetwork(publicIp) -> "+e.getMessage());
        }
        return status;
    }

    private JSONObject authenticate(String userName,String password) throws Exception{
        JSONObject status = new JSONObject();
        try{
            status.put("STATUS", "error");
            String authenticatorClass=CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
            // With no PRODUCT_AUTHENTICATION_CLASS value the default ADSProductAuthenticator is
            // used; a configured class needs an accessible no-argument constructor and must extend
            // ADSProductAuthenticator, otherwise reflection or the cast throws and STATUS stays
            // error.
            ADSProductAuthenticator authenticator=authenticatorClass==null?new ADSProductAuthenticator():(ADSProductAuthenticator)Class.forName(authenticatorClass).newInstance();
            // Only a product super admin counts, so valid credentials without that role still give
            // error.
            if(authenticator.isProductSuperAdmin(userName, password)){
                status.put("STATUS", "success");
            }
        }
        catch(Exception e){
            status.put("STATUS", "error");
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.authenticate() -> "+e.getMessage());
        }
        return status;
    }

    private JSONObject installService(HttpServletRequest request) {
        JSONObject status = new JSONObject();
        try{
            status.put("STATUS", "error");
            // DOMAIN decides the install: with it the service is installed under the decoded
            // USER_NAME and PASSWORD in that domain and success follows the returned boolean;
            // without it the default install counts as success whenever it does not throw.
            if(request.getParameter("DOMAIN")!=null){
                JSONObject cred=new JSONObject();
                cred.put("ACCOUNT_NAME", HAClusterUtil.decodeBase64Param(request.getParameter("USER_NAME")));
                cred.put("PASSWORD", HAClusterUtil.decodeBase64Param(request.getParameter("PASSWORD")));
                cred.put("DOMAIN", request.getParameter("DOMAIN"));
                if(WrapperUtil.installServiceWithCredentials(cred)){
                    status.put("STATUS", "success");
                }
            }
            else{
                WrapperUtil.installAsService();
                status.put("STATUS", "success");
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.installService() - > "+e.getMessage());
        }
        return status;
    }

    /**
     * STATUS starts as success, and any single product that fails flips it to error while the loop
     * goes on to the remaining products.
     */
    public static JSONObject notifyChildProducts(String message,JSONObject settings ,HttpServletRequest request) throws JSONException{
        JSONObject status=new JSONObject();
        try{
            status.put("STATUS", "success");
            JSONArray childProducts=null;
            JSONObject product=null;
            String hostName = null;
            if(message.equalsIgnoreCase(HAConstants.HA_DISABLED)){
                hostName = settings.getString("MASTER_SERVER_NAME");
            } else {
                hostName = settings.getString("PUBLIC_IP");
                if (settings.has("VIRTUAL_HOST_NAME") && !settings.getString("VIRTUAL_HOST_NAME").equals("")) {
                    hostName = settings.getString("VIRTUAL_HOST_NAME");
                }
            }
            childProducts=HAHandler.getIntegratedProducts();
            String url=null;
            for(int i=0;i<childProducts.length();i++){
                product=childProducts.getJSONObject(i);
                // Each product's URL is built from its own record plus the UpdateProductDetails
                // servlet path.
                url=CommonUtil.constructURL(product)+"/servlet/UpdateProductDetails";
                StringBuilder params = new StringBuilder();
                params.append("INTEGRATED_PRODUCT_NAME=" + CommonUtil.getProductName());
                params.append("&PROTOCOL=" + settings.getString("MASTER_SERVER_PROTOCOL").toUpperCase());
                params.append("&SERVER_NAME=" + hostName);
                params.append("&PORT=" + settings.getString("MASTER_SERVER_PORT"));
                params.append("&CONTEXT=" + request.getContextPath());
                params.append("&UPDATE_TYPE=update");
                params.append("&EVENT_INDEX=" + DBSyncLogHandler.getLatestIndex());
                // MASTER_SERVER_PORT is parsed here, outside the inner try, so a non-numeric port
                // throws to the outer catch, which ends the loop and leaves later products
                // unnotified.
                params.append("&HOST=" + HostVerifier.getValidHostName(settings.getString("MASTER_SERVER_PROTOCOL"), hostName, Integer.parseInt(settings.getString("MASTER_SERVER_PORT")), request.getContextPath()));
                params.append("&RESET_DB_SYNC_LOG=false");
                try{
                    String responseText=RestAPIUtil.getConnectionResult(url, params.toString());
                    // Any reply other than the text success, in any case, counts as failure for
                    // this product; a null reply throws and is handled the same way.
                    if(!responseText.equalsIgnoreCase("success")){
                        status.put("STATUS","error" );
                    }
                }
                catch(Exception e){
                    status.put("STATUS","error" );
                    logger.log(Level.SEVERE, "Exception in HAClusterServlet.notifyChildProducts() -> "+ url +" Exception : "+e.getMessage());
                }
            }
        }
        catch(Exception ex){
            status.put("STATUS","error" );
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.notifyChildProducts() -> "+ex.getMessage());
        }
        return status;
    }
    /**
     * STATUS true in any case maps to update, and any other value to remove. The parent's JSON
     * reply replaces the local status as it is, so the caller sees the parent's STATUS; a failed
     * call, a reply that is not JSON or a null enableStatus gives error.
     */
    public static JSONObject notifyParentProduct(String productName,String enableStatus) throws JSONException{
        JSONObject status=new JSONObject();
        try{
        	String url=CommonUtil.getProductURL(CommonUtil.getParentAppName()) + HAConstants.HA_CLUSTER_API;
        	String params =  "MTCALL="+ (enableStatus.equalsIgnoreCase("true") ? HAConstants.HA_CLUSTER_UPDATE : HAConstants.HA_CLUSTER_REMOVE); //No I18N
        	params += "&HA_PRODUCT=" + productName ;
        	// The settings are base64-encoded to match the decodeBase64Param call that the
        	// receiving doPost applies to CLUSTER_SETTINGS.
        	params += "&CLUSTER_SETTINGS=" +HAClusterUtil.encodeBase64Param(HAHandler.getSettings(productName).toString()); 
        	String resultString = RestAPIUtil.getConnectionResult(url, params);  
        	status = new JSONObject(resultString);
        }catch(Exception ex){
        	status.put("STATUS","error" );
        	logger.log(Level.SEVERE, "Exception while notifying Parent Product() - > "+ex.getMessage());
        }
         return status;
    }
    
}
