/*
 * Serves as the HTTP POST endpoint through which HA cluster peers and integrated products query
 * and change this server's high-availability setup. doPost first decides whether the caller is
 * allowed. Super-admin credentials or the stored HA_AUTH_KEY admit any call. For restart and
 * removal-type calls, the scoped keys saved earlier through storeHARestartAuthKey and
 * storeHARemovalAuthKey also admit the caller. doPost then dispatches on the MTCALL parameter to
 * one helper. Each helper builds a JSONObject, mostly with STATUS "success" or "error", and doPost
 * writes it back as the JSON body. Helpers catch and log their own exceptions, so a failing step
 * usually shows up as STATUS "error" or an incomplete object, not as an HTTP error.
 */
package com.calvodex.ads.fw.ha;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.WrapperUtil;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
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

public class HAClusterServlet extends HttpServlet
{

    private static final long serialVersionUID = 1089560829163955389L;

    static{
        // Runs once when the class loads and sets a JVM-wide system property, not one scoped to
        // this servlet. The JDK networking code reads it only when it first initialises, so it has
        // no effect if sockets were already used before this class loaded.
        System.setProperty("java.net.preferIPv4Stack", "true");
    }

    /**
     * Shared by every helper below; most helpers log only e.getMessage(), so stack traces reach
     * the log only from doPost, checkForNativeClient, checkDBConnection, getDomainDetails and
     * restartServer.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Works in three phases. It authorizes the caller from the credential or haAuthKey parameters,
     * runs the single operation named by MTCALL, then writes the resulting JSON. Only an exception
     * outside the helpers, such as a malformed CLUSTER_SETTINGS, reaches the catch at the end, and
     * in that case no body is written.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String server = null;
        JSONObject clusterSettings = null;
        JSONObject status = new JSONObject();
        JSONObject credentialObj = null;
        boolean isAllowed = false;
        JSONObject authStatus = null;

        try
        {
            // MTCALL is matched with equalsIgnoreCase for most operations, but getDBProps,
            // storeHARestartAuthKey and storeHARemovalAuthKey use equals, so those three must be
            // sent with exact case.
            String mTCall = request.getParameter("MTCALL");

            // The credential parameter is Base64-decoded and then parsed as JSON below. If it is
            // absent it becomes "", which skips credential authentication and falls through to the
            // haAuthKey check.
            String credential = (request.getParameter("credential") != null) ? HAClusterUtil.decodeBase64Param(request.getParameter("credential")) : "";
            String haAuthKey = ((request.getParameter("haAuthKey") != null) ? request.getParameter("haAuthKey") : "");

            // productName picks whose product parameters hold the HA keys compared below; it is
            // Base64-decoded when sent and otherwise defaults to this product.
            String productName = (request.getParameter("productName") != null) ? HAClusterUtil.decodeBase64Param(request.getParameter("productName")) : CommonUtil.getProductName();

            if (credential != null && !credential.equals("") && credential.length() != 0)
            {
                credentialObj = new JSONObject(credential);
            }

            // Credentials take precedence. When a non-empty credential object is sent, HA_AUTH_KEY
            // is not consulted, although the restart and removal key fallbacks below may still
            // admit the call.
            if (credentialObj != null && credentialObj.length() != 0)
            {
                // org.json's get throws when the key is missing, so a credential object without
                // TECHNICIAN_NAME or TECHNICIAN_PASSWORD ends in the outer catch and no response
                // is written.
                String adminUserName = credentialObj.get("TECHNICIAN_NAME") != null ? (String) credentialObj.get("TECHNICIAN_NAME") : "";
                String adminPassword = credentialObj.get("TECHNICIAN_PASSWORD") != null ? (String) credentialObj.get("TECHNICIAN_PASSWORD") : "";
                String domainName = credentialObj.has("DOMAIN") ? (String) credentialObj.get("DOMAIN") : CommonUtil.getApplicationDomainName();
                authStatus = authenticate(adminUserName, adminPassword, domainName);
                // Only an exact "success" from authenticate admits the caller; authenticate
                // presets "error" and keeps it on any exception.
                isAllowed = ((String) authStatus.get("STATUS")).equals("success");
                // AUTH_ERROR is added whatever the outcome, but authStatus is sent back only when
                // access is denied. That lets the caller tell a credential failure apart from a
                // key failure.
                authStatus.put("AUTH_ERROR", true);
            }
            else if (haAuthKey != null && !haAuthKey.equals(""))
            {
                Long productId = CommonUtil.getProductId(productName);
                String uniqueKey = CommonUtil.getProductParamValue(productId, "HA_AUTH_KEY");
                // A product with no stored HA_AUTH_KEY yields null here, so no haAuthKey value can
                // match and the caller stays denied.
                if (uniqueKey != null && haAuthKey.equals(uniqueKey))
                {
                    isAllowed = true;
                }
            }

            // These fallback keys are scoped to particular operations. For example, MTCALL=restart
            // with haAuthKey equal to the stored HA_RESTART_AUTH_KEY but not HA_AUTH_KEY is
            // admitted, while the same key sent with MTCALL=update stays denied.
            if (!isAllowed)
            {
                if (mTCall.equalsIgnoreCase("restart"))
                {
                    Long productId = CommonUtil.getProductId(productName);
                    String uniqueKey = CommonUtil.getProductParamValue(productId, "HA_RESTART_AUTH_KEY");
                    if (uniqueKey != null && haAuthKey.equals(uniqueKey))
                    {
                        isAllowed = true;
                    }
                }
                // A single removal key covers deleteCluster, notify and remove. removeHASettings
                // deletes HA_REMOVAL_AUTH_KEY after a removal, so a later removal-scoped call
                // needs a newly stored key.
                if (mTCall.equalsIgnoreCase("deleteCluster") || mTCall.equalsIgnoreCase("notify") || mTCall.equalsIgnoreCase("remove"))
                {
                    Long productId = CommonUtil.getProductId(productName);
                    String uniqueKey = CommonUtil.getProductParamValue(productId, "HA_REMOVAL_AUTH_KEY");
                    if (uniqueKey != null && haAuthKey.equals(uniqueKey))
                    {
                        isAllowed = true;
                    }
                }
            }
            // The first matching branch wins. An MTCALL that matches none leaves status as the
            // empty object created at the top, so the caller receives "{}".
            if (isAllowed)
            {
                if (mTCall.equalsIgnoreCase("exists"))
                {
                    status = isClusterExists();
                }

                else if (mTCall.equalsIgnoreCase("samehost"))
                {
                    // HOST_NAME arrives Base64-encoded and is decoded before the host comparison.
                    String hostName = HAClusterUtil.decodeBase64Param(request.getParameter("HOST_NAME"));
                    status = isSameHost(hostName);
                }
                else if (mTCall.equalsIgnoreCase("ipRange"))
                {
                    // Here and in the other branches, CLUSTER_SETTINGS is parsed as plain JSON
                    // text, not Base64. A missing or malformed value throws into the outer catch,
                    // so nothing is written.
                    clusterSettings = new JSONObject(request.getParameter("CLUSTER_SETTINGS"));
                    status = isSameNetwork(clusterSettings);
                }

                else if (mTCall.equalsIgnoreCase("authenticate"))
                {
                    // USER_NAME is used as sent, while PASSWORD and the optional DOMAIN are
                    // Base64-decoded; a missing DOMAIN falls back to the application domain.
                    String userName = request.getParameter("USER_NAME");
                    String password = HAClusterUtil.decodeBase64Param(request.getParameter("PASSWORD"));
                    String domainName = (request.getParameter("DOMAIN") != null) ? HAClusterUtil.decodeBase64Param(request.getParameter("DOMAIN")) : CommonUtil
                        .getApplicationDomainName();
                    status = authenticate(userName, password, domainName);
                }
                else if (mTCall.equalsIgnoreCase("installService"))
                {
                    status = installService(request);
                }
                else if (mTCall.equalsIgnoreCase("updateServiceCredentials"))
                {
                    status = updateServiceCredentials(request);
                }
                else if (mTCall.equalsIgnoreCase("createCluster"))
                {
                    server = request.getParameter("SERVER");
                    clusterSettings = new JSONObject(request.getParameter("CLUSTER_SETTINGS"));
                    status = HAClusterUtil.createCluster(server, clusterSettings);
                }
                else if (mTCall.equalsIgnoreCase("deleteCluster"))
                {
                    server = request.getParameter("SERVER");
                    clusterSettings = new JSONObject(request.getParameter("CLUSTER_SETTINGS"));
                    status = HAClusterUtil.deleteCluster(server, clusterSettings);
                }
                else if (mTCall.equalsIgnoreCase("notify"))
                {
                    String message = request.getParameter("MESSAGE");
                    clusterSettings = new JSONObject(request.getParameter("CLUSTER_SETTINGS"));
                    // The request is passed on so notifyChildProducts can use its context path in
                    // the host details it sends to each child product.
                    status = notifyChildProducts(message, clusterSettings, request);
                }
                else if (mTCall.equalsIgnoreCase("update"))
                {
                    clusterSettings = new JSONObject(request.getParameter("CLUSTER_SETTINGS"));
                    status = updateHASettings(clusterSettings);
                }
                else if (mTCall.equalsIgnoreCase("remove"))
                {
                    clusterSettings = new JSONObject(request.getParameter("CLUSTER_SETTINGS"));
                    status = removeHASettings(clusterSettings);
                }
                else if (mTCall.equalsIgnoreCase("restart"))
                {
                    clusterSettings = new JSONObject(request.getParameter("CLUSTER_SETTINGS"));
                    String hsKey = request.getParameter("HS_KEY");
                    // status is not reassigned here, so the caller always receives "{}" whether or
                    // not a restart was triggered. restartAndReturn does not block, so this
                    // response is still written.
                    restartServer(clusterSettings, hsKey, haAuthKey);
                }
                else if (mTCall.equalsIgnoreCase("setHandshakeKey"))
                {
                    String hsKey = request.getParameter("HS_KEY");
                    status = setHandshakeKey(hsKey);
                }
                else if (mTCall.equalsIgnoreCase("getHandshakeKey"))
                {
                    String handshake = request.getParameter("HANDSHAKE");
                    // Boolean.valueOf yields true only for "true" in any case; a missing or other
                    // value gives false, so the key is returned without deletion.
                    status = getHandshakeKey(Boolean.valueOf(handshake));
                }
                else if (mTCall.equalsIgnoreCase("getDomain"))
                {

                    // Only the presence of a SERVER parameter matters, not its value. A caller
                    // that omits it is treated as the older HA flow and gets STATUS "error" from
                    // getDomainDetails.
                    boolean isSecureHA = false;
                    if (request.getParameterMap().containsKey("SERVER"))
                    {
                        isSecureHA = true;
                        status = getDomainDetails(isSecureHA);
                    }
                    else
                    {
                        status = getDomainDetails(isSecureHA);
                    }
                }
                else if (mTCall.equalsIgnoreCase("checkDBConnection"))
                {
                    clusterSettings = new JSONObject(request.getParameter("CLUSTER_SETTINGS"));
                    status = checkDBConnection(clusterSettings);
                }
                else if (mTCall.equalsIgnoreCase("nativeClient"))
                {
                    status = checkForNativeClient();
                }
                else if (mTCall.equalsIgnoreCase("notifyParentProduct"))
                {
                    status = notifyParentProduct(request.getParameter("PRODUCT_NAME"), request.getParameter("STATUS"));
                }
                else if (mTCall.equalsIgnoreCase("getWrapperProperties"))
                {
                    status = getWrapperProperties();
                }
                else if (mTCall.equalsIgnoreCase("isBindAddressConfigured"))
                {
                    status = isBindAddressConfigured();
                }
                else if (mTCall.equals("getDBProps"))
                {
                    status = getDBProps();
                }
                else if (mTCall.equals("storeHARestartAuthKey"))
                {
                    // The haAuthKey sent with this call becomes the stored restart key. So the
                    // caller must already have been admitted by credentials or by HA_AUTH_KEY,
                    // because the restart key fallback covers only MTCALL restart.
                    Long productId = CommonUtil.getProductId(productName);
                    status = storeHARestartAuthKey(productId, haAuthKey);
                }
                else if (mTCall.equals("storeHARemovalAuthKey"))
                {
                    Long productId = CommonUtil.getProductId(productName);
                    status = storeHARemovalAuthKey(productId, haAuthKey);
                }
            }
            else
            {
                // authStatus is still null when the key path was used, so a denied key caller gets
                // just {"STATUS":"error"}, with no AUTH_ERROR flag.
                if (authStatus == null)
                {
                    authStatus = new JSONObject();
                }
                authStatus.put("STATUS", "error");
                status = authStatus;
            }

            // The body is written once, after dispatch; any exception thrown before this point
            // leaves the response without a body.
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(status);
            out.flush();
        }
        catch (Exception e)
        {
            // Logged at INFO with a blank message; the caller sees only the missing body.
            logger.log(Level.INFO, " ", e);
        }
    }

    private JSONObject checkForNativeClient()
    {
        JSONObject status = new JSONObject();
        try
        {
            // If the check itself throws, STATUS is never set and the caller gets an empty object
            // rather than "error".
            status.put("STATUS", HAClusterUtil.isMSSQLNativeClientInstalled() ? "success" : "error");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "HAClusterServlet.checkForNativeClient() -> ", e);
        }
        return status;
    }

    /**
     * Tests whether the database described in settings.DB_PROP accepts a login. It builds the JDBC
     * URL from the url object and driver name, loads the driver class, then opens and immediately
     * closes one connection.
     */
    private JSONObject checkDBConnection(JSONObject settings)
    {
        JSONObject status = new JSONObject();
        Connection conn = null;
        try
        {
            JSONObject dbProp = settings.getJSONObject("DB_PROP");
            String dbUrl = HAClusterUtil.contructDBurl(dbProp.optJSONObject("url"), dbProp.optString("drivername"));

            // Class.forName loads the driver class so that DriverManager can find it. A missing
            // drivername passes null, which throws into the outer catch and returns an object with
            // no STATUS.
            Class.forName(dbProp.optString("drivername", null));
            String productName = settings.optString("HA_PRODUCT", CommonUtil.getProductName());

            String userName = null;
            String password = null;
            Long productId = CommonUtil.getProductId(productName);

            // With ENABLE_SECURE_HA on for the product, the caller sends the database username and
            // password Base64-encoded; otherwise they arrive as plain text.
            if (FeatureUtil.isFeatureEnabled(productId, "ENABLE_SECURE_HA"))
            {
                userName = HAClusterUtil.decodeBase64Param(dbProp.optString("username", null));
                password = HAClusterUtil.decodeBase64Param(dbProp.optString("password", null));
            }
            else
            {
                userName = dbProp.optString("username", null);
                password = dbProp.optString("password", null);
            }
            try
            {
                // Absent credentials are replaced by empty strings. The connection serves only as
                // a probe and is closed in the finally block.
                conn = DriverManager.getConnection(dbUrl, (userName != null ? userName : ""), (password != null ? password : ""));
                status.put("STATUS", "success");
            }
            catch (Exception e)
            {
                // A failed login or an unreachable database is reported as "error" without being
                // logged, unlike failures in the setup above.
                status.put("STATUS", "error");
            }
            finally
            {
                if (conn != null && !conn.isClosed())
                {
                    conn.close();
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "HAClusterServlet.checkDBConnection() - > ", e);
        }
        return status;
    }

    private JSONObject getDomainDetails(boolean isParentNewFlow)
    {
        JSONObject status = new JSONObject();
        // Callers that did not send SERVER are treated as the older flow and refused, because the
        // details below are only produced for the newer flow.
        if (!isParentNewFlow)
        {
            status.put("STATUS", "error");
            logger.log(Level.SEVERE, "HAClusterServlet.getDomainDetails() -> High Availability configuration is not possible due to point product is updated to new HA flow and parent product in old");
            return status;
        }
        try
        {
            // STATUS is preset to "error" so that an exception from the native call leaves a
            // definite failure. setHandshakeKey, getHandshakeKey, updateHASettings,
            // removeHASettings and authenticate follow the same preset-then-overwrite pattern.
            status.put("STATUS", "error");
            JSONObject domainDetails = new JSONObject();
            Properties systemDetails = ADSNativeHandler.GetSystemDetails();
            domainDetails.put("DOMAIN_NAME", systemDetails.getProperty("DOMAIN_FLAT_NAME"));
            domainDetails.put("MACHINE_NAME", systemDetails.getProperty("MACHINE_NAME"));
            domainDetails.put("USER_NAME", System.getProperty("user.name"));
            status.put("STATUS", "success");
            status.put("DOMAIN_DETAILS", domainDetails);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "HAClusterServlet.getDomainDetails() -> ", e);
        }
        return status;
    }

    /**
     * Restarts this server through the service wrapper, and only if HA is enabled locally. When
     * secure HA is off, it first asks the master server for its handshake key and requires that
     * key to match hsKey. When secure HA is on, it relies on the auth key check already made in
     * doPost.
     */
    private void restartServer(JSONObject clusterSettings, String hsKey, String haAuthKey)
    {
        try
        {
            String productName = clusterSettings.optString("HA_PRODUCT", CommonUtil.getProductName());
            Long productId = CommonUtil.getProductId(productName);
            if (!FeatureUtil.isFeatureEnabled(productId, "ENABLE_SECURE_HA"))
            {
                String mTCall = "getHandshakeKey";
                String url = HAClusterHandler.constructURL("MASTER_SERVER_URL", clusterSettings);
                String params = HAClusterHandler.constructParam(clusterSettings);

                // The "&" separator is added only when constructParam produced something, so the
                // query never starts with a stray "&".
                if (!params.equals(""))
                {
                    params += "&";
                }
                params += "MTCALL=" + mTCall;

                // Only the presence of RESTART_SLAVE matters. It sends HANDSHAKE=true, so the
                // master's getHandshakeKey branch asks HAClusterUtil.getHandshakeKey with
                // returnAndDelete true, and it forwards haAuthKey so the master admits the call. A
                // resulting query looks like
                // "...&MTCALL=getHandshakeKey&HANDSHAKE=true&haAuthKey=K".
                if (clusterSettings.has("RESTART_SLAVE"))
                {
                    params += "&HANDSHAKE=true&haAuthKey=" + haAuthKey;
                }
                else
                {
                    params += "&HANDSHAKE=false";
                }
                JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));

                JSONObject status = isClusterExists();

                // Both conditions must hold. The comparison ignores case, and a response without
                // HS_KEY yields "" from optString, which cannot match a non-empty hsKey.
                if (status.optString("STATUS").equalsIgnoreCase("success") && response.optString("HS_KEY").equalsIgnoreCase(hsKey))
                {
                    //Special handling for PostgreSQL DB: stop the DB before restarting.
                    if (clusterSettings.has("COMMON_DB_NAME") && "Postgres".equalsIgnoreCase(clusterSettings.optString("COMMON_DB_NAME", null)))
                    {
                        PersistenceInitializer.stopDB();
                    }
                    // restartAndReturn asks the wrapper to restart and returns at once, which lets
                    // doPost still send its response.
                    WrapperManager.restartAndReturn();
                }
            }
            else
            {
                JSONObject status = isClusterExists();
                if (status.optString("STATUS").equalsIgnoreCase("success"))
                {
                    //Special handling for PostgreSQL DB: stop the DB before restarting.
                    if (clusterSettings.has("COMMON_DB_NAME") && "Postgres".equalsIgnoreCase(clusterSettings.optString("COMMON_DB_NAME", null)))
                    {
                        PersistenceInitializer.stopDB();
                    }
                    WrapperManager.restartAndReturn();
                }
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "HAClusterServlet.restartServer() - > ", e);
        }

    }

    private JSONObject setHandshakeKey(String hsKey)
    {
        JSONObject status = new JSONObject();
        try
        {
            status.put("STATUS", "error");
            // Stores the key through HAClusterUtil; restartServer later compares the value the
            // master returns from getHandshakeKey with the HS_KEY that arrives with a restart
            // call.
            HAClusterUtil.setHandshakeKey(hsKey);
            status.put("STATUS", "success");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.setHandshakeKey() - > " + e.getMessage());
        }
        return status;
    }

    private JSONObject getHandshakeKey(boolean returnAndDelete)
    {
        // status = "success" ; "error"
        JSONObject status = new JSONObject();
        try
        {
            status.put("STATUS", "error");
            // With returnAndDelete true, the key is requested on a return-and-delete basis, as
            // happens when restartServer sends HANDSHAKE=true for a RESTART_SLAVE restart.
            String hsKey = HAClusterUtil.getHandshakeKey(returnAndDelete);
            status.put("STATUS", "success");
            status.put("HS_KEY", hsKey);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.getHandshakeKey() - > " + e.getMessage());
        }
        return status;
    }

    private JSONObject updateHASettings(JSONObject settings)
    {
        JSONObject status = new JSONObject();
        try
        {
            status.put("STATUS", "error");
            // Encoded fields are decoded in place first, so HAHandler receives plain values.
            HAHandler.updateHASettings(decodeEncodedParams(settings));
            status.put("STATUS", "success");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.updateHASettings() -> " + e.getMessage());
        }
        return status;
    }

    /**
     * Decodes, in place, only the fields listed by HAClusterHandler.getClusterUpdateEncodeParams
     * that are present, and returns the same object it was given. getString throws on a non-string
     * value, and updateHASettings then reports "error".
     */
    private JSONObject decodeEncodedParams(JSONObject settings)
    {
        String[] decodeParams = HAClusterHandler.getClusterUpdateEncodeParams();

        for (int i = 0; i < decodeParams.length; i++)
        {
            if (settings.has(decodeParams[i]))
            {
                settings.put(decodeParams[i], HAClusterUtil.decodeBase64Param(settings.getString(decodeParams[i])));
            }
        }
        return settings;
    }

    private JSONObject removeHASettings(JSONObject settings)
    {
        JSONObject status = new JSONObject();
        try
        {
            status.put("STATUS", "error");
            // A missing HA_PRODUCT passes null to HAHandler, while the key cleanup below defaults
            // to this product's name.
            HAHandler.removeHASettings(settings.optString("HA_PRODUCT", null));
            // STATUS becomes "success" before the key cleanup, so a failure while removing
            // HA_REMOVAL_AUTH_KEY is only logged and the caller still sees success.
            status.put("STATUS", "success");
            String productName = settings.optString("HA_PRODUCT", CommonUtil.getProductName());
            Long productId = CommonUtil.getProductId(productName);
            // Deleting the removal key after use means a later deleteCluster, notify or remove
            // call admitted only by that key needs a newly stored key.
            CommonUtil.removeProductParam(productId, "HA_REMOVAL_AUTH_KEY");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.removeHASettings() -> " + e.getMessage());
        }
        return status;
    }

    private JSONObject isSameHost(String hostName)
    {
        JSONObject status = new JSONObject();
        try
        {
            status.put("STATUS", CommonUtil.isSameHost(hostName) ? "success" : "error");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.isSameHost() -> " + e.getMessage());
        }
        return status;
    }

    private JSONObject isClusterExists()
    {
        JSONObject status = new JSONObject();
        try
        {
            // Also used by restartServer as the precondition for any restart. If the HAHandler
            // check throws, the object stays empty and restartServer does not restart.
            status.put("STATUS", HAHandler.isHAEnabled() ? "success" : "error");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.isClusterExists() -> " + e.getMessage());
        }
        return status;
    }

    private JSONObject isSameNetwork(JSONObject settings)
    {
        JSONObject status = new JSONObject();
        try
        {
            // Success depends only on getValidLocalIp returning a LOCAL_IP entry; the whole
            // returned object is then passed back under LOCAL_IP_DETAILS.
            JSONObject localIp = HAClusterUtil.getValidLocalIp(settings);
            if (localIp.has("LOCAL_IP"))
            {
                status.put("STATUS", "success");
                status.put("LOCAL_IP_DETAILS", localIp);
            }
            else
            {
                status.put("STATUS", "error");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.isSameNetwork(publicIp) -> " + e.getMessage());
        }
        return status;
    }

    /**
     * Checks the account with isSuperAdmin. The authenticator class can be overridden by the
     * PRODUCT_AUTHENTICATION_CLASS product parameter; it must be an ADSProductAuthenticator with a
     * public no-argument constructor. A class that fails to load or cast is caught and reported as
     * "error", so despite the throws clause this method returns normally.
     */
    private JSONObject authenticate(String userName, String password, String domainName) throws Exception
    {
        JSONObject status = new JSONObject();
        try
        {
            status.put("STATUS", "error");
            String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
            ADSProductAuthenticator authenticator = authenticatorClass == null ? new ADSProductAuthenticator() : (ADSProductAuthenticator) Class.forName(authenticatorClass)
                .newInstance();
            if (authenticator.isSuperAdmin(userName, password, domainName, false))
            {
                status.put("STATUS", "success");
            }
        }
        catch (Exception e)
        {
            status.put("STATUS", "error");
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.authenticate() -> " + e.getMessage());
        }
        return status;
    }

    private JSONObject installService(HttpServletRequest request)
    {
        JSONObject status = new JSONObject();
        try
        {
            status.put("STATUS", "error");
            // The presence of DOMAIN selects installing the service under the given account.
            // USER_NAME and PASSWORD are Base64-decoded and DOMAIN is used as sent; without
            // DOMAIN, the default service install is used.
            if (request.getParameter("DOMAIN") != null)
            {
                JSONObject cred = new JSONObject();
                cred.put("ACCOUNT_NAME", HAClusterUtil.decodeBase64Param(request.getParameter("USER_NAME")));
                cred.put("PASSWORD", HAClusterUtil.decodeBase64Param(request.getParameter("PASSWORD")));
                cred.put("DOMAIN", request.getParameter("DOMAIN"));
                // STATUS is set to success only when WrapperUtil reports true; a false result
                // leaves the preset "error".
                if (WrapperUtil.installServiceWithCredentials(cred))
                {
                    status.put("STATUS", "success");
                }
            }
            else
            {
                WrapperUtil.installAsService();
                status.put("STATUS", "success");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.installService() - > " + e.getMessage());
        }
        return status;
    }

    private JSONObject updateServiceCredentials(HttpServletRequest request)
    {
        JSONObject status = new JSONObject();
        try
        {
            status.put("STATUS", "error");
            // Without a DOMAIN parameter nothing is changed and the preset "error" is returned.
            if (request.getParameter("DOMAIN") != null)
            {
                JSONObject cred = new JSONObject();
                cred.put("ACCOUNT_NAME", HAClusterUtil.decodeBase64Param(request.getParameter("USER_NAME")));
                cred.put("PASSWORD", HAClusterUtil.decodeBase64Param(request.getParameter("PASSWORD")));
                cred.put("DOMAIN", request.getParameter("DOMAIN"));
                if (WrapperUtil.updateServiceCredentials(cred))
                {
                    status.put("STATUS", "success");
                }
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.updateServiceCredentials() - > " + e.getMessage());
        }
        return status;
    }

    /**
     * Tells every integrated child product which host name now serves this product. Each child is
     * reached either through the older UpdateProductDetails servlet or, when registered, through
     * the HA_UPDATE_HOST_CHILD_PRODUCT REST API. STATUS starts as success and turns to error if
     * any child fails, but the loop continues so the remaining children are still notified.
     */
    public static JSONObject notifyChildProducts(String message, JSONObject settings, HttpServletRequest request) throws JSONException
    {
        JSONObject status = new JSONObject();
        try
        {
            status.put("STATUS", "success");
            String hostName = null;

            if (message.equalsIgnoreCase("ads_admin_product_settings_ha_disabled"))
            {
                hostName = settings.optString("MASTER_SERVER_NAME", null);
            }
            else
            {
                hostName = settings.optString("PUBLIC_IP", null);
                if (settings.has("VIRTUAL_HOST_NAME") && !settings.optString("VIRTUAL_HOST_NAME").equals(""))
                {
                    hostName = settings.optString("VIRTUAL_HOST_NAME", null);
                }
            }

            JSONArray childProducts = HAHandler.getIntegratedProducts();
            for (int i = 0; i < childProducts.length(); i++)
            {
                JSONObject product = childProducts.getJSONObject(i);
                try
                {
                    String responseText = null;
                    // Children that have not registered the REST API take the older path: a
                    // form-style POST built by hand with protocol, host, port, context and the
                    // latest DB sync event index.
                    if (!RestAPIUtil.checkApiExists(product.getLong("PRODUCT_ID"), "HA_UPDATE_HOST_CHILD_PRODUCT"))
                    {
                        String url = CommonUtil.constructURL(product) + "/servlet/UpdateProductDetails";
                        StringBuilder params = new StringBuilder();

                        params.append("INTEGRATED_PRODUCT_NAME=" + CommonUtil.getProductName());

                        params.append("&PROTOCOL=" + settings.optString("MASTER_SERVER_PROTOCOL").toUpperCase());
                        params.append("&SERVER_NAME=" + hostName);
                        params.append("&PORT=" + settings.optString("MASTER_SERVER_PORT", null));
                        params.append("&CONTEXT=" + request.getContextPath());
                        params.append("&UPDATE_TYPE=update");
                        params.append("&EVENT_INDEX=" + DBSyncLogHandler.getLatestIndex());
                        // The port string is parsed as an int; a missing or non-numeric
                        // MASTER_SERVER_PORT throws and is caught below, marking only this child
                        // as failed.
                        params.append("&HOST="
                            + HostVerifier.getValidHostName(settings.optString("MASTER_SERVER_PROTOCOL", null), hostName, Integer
                                .parseInt(settings.optString("MASTER_SERVER_PORT", null)), request.getContextPath()));
                        params.append("&RESET_DB_SYNC_LOG=false");
                        params.append("&UPDATE_HA_VIRTUAL_HOST=true");
                        responseText = RestAPIUtil.getConnectionResult(url, params.toString());
                    }
                    else
                    {
                        RestAPI restAPI = new RestAPI();
                        Properties params = new Properties();
                        params.put("HOST", hostName);
                        restAPI.execute(product.getLong("PRODUCT_ID"), "HA_UPDATE_HOST_CHILD_PRODUCT", params);
                        responseText = restAPI.getResponseText();
                    }
                    // A child counts as updated only when its reply is "success" in any case. A
                    // null reply throws here and is caught below as a failure for that child.
                    if (!responseText.equalsIgnoreCase("success"))
                    {
                        status.put("STATUS", "error");
                    }
                }
                catch (Exception e)
                {
                    status.put("STATUS", "error");
                    logger.log(Level.SEVERE, "Exception in HAClusterServlet.notifyChildProducts() -> " + "Exception : " + e.getMessage());
                }
            }
        }
        catch (Exception e)
        {
            status.put("STATUS", "error");
            logger.log(Level.SEVERE, "Exception in HAClusterServlet.notifyChildProducts() -> " + e.getMessage());
        }
        return status;
    }

    public static JSONObject notifyParentProduct(String productName, String enableStatus) throws JSONException
    {
        JSONObject status = new JSONObject();
        try
        {
            RestAPI api = new RestAPI();
            Properties params = new Properties();
            params.put("HA_PRODUCT", productName);
            // The current settings for productName travel Base64-encoded, and enableStatus "true"
            // (any case) selects update; any other value selects remove.
            params.put("CLUSTER_SETTINGS", HAClusterUtil.encodeBase64Param(HAHandler.getSettings(productName).toString()));
            params.put("ACTION", enableStatus.equalsIgnoreCase("true") ? "update" : "remove");
            api.execute(CommonUtil.getProductId(CommonUtil.getParentAppName()), "HA_UPDATE_PRODUCT_DETAILS", params);
            // The parent's response JSON is returned as-is, so its STATUS format is whatever that
            // API returns. A null enableStatus throws above and yields "error".
            status = api.getResponseJSON();
        }
        catch (Exception e)
        {
            status.put("STATUS", "error");
            logger.log(Level.SEVERE, "Exception while notifying Parent Product() - > " + e.getMessage());
            e.printStackTrace();
        }
        return status;
    }

    public static JSONObject getWrapperProperties()
    {
        JSONObject wrapperDetails = new JSONObject();
        try
        {
            Properties props = StartupUtil.getProperties(HAConstants.getFilePath(HAConstants.HA_WRAPPER));
            // Only the maximum memory setting is returned, and no STATUS key is added. If the
            // property is absent, org.json's put drops the key and the caller gets an empty
            // object.
            wrapperDetails.put("wrapper.java.maxmemory", props.getProperty("wrapper.java.maxmemory"));
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getWrapperProperties() - > " + e.getMessage());
        }
        return wrapperDetails;
    }

    public static JSONObject isBindAddressConfigured()
    {
        JSONObject status = new JSONObject();
        try
        {
            // Any non-empty bind address counts as configured; a null or empty address gives
            // "error", and an exception leaves the object empty.
            String bindAddress = ServerHandler.getWebServerAddress(null);
            if (bindAddress != null && !bindAddress.isEmpty())
            {
                status.put("STATUS", "success");
            }
            else
            {
                status.put("STATUS", "error");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in isBindAddressConfigured() - > " + e.getMessage());
        }
        return status;
    }

    public static JSONObject getDBProps()
    {
        JSONObject dbProps = new JSONObject();
        try
        {
            // The HA database parameters file is read into JSON and then passed to
            // HAClusterUtil.splitDBUrl. No STATUS key is set, so a failure while reading leaves
            // the caller with an empty object.
            dbProps = JSONUtil.getJSONObject(PersistenceInitializer.getDBProps(HAConstants.getFilePath(HAConstants.HA_DB_PARAMS)));
            HAClusterUtil.splitDBUrl(dbProps);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getDBProps() - > " + e.getMessage());
        }
        return dbProps;
    }

    public static JSONObject storeHARestartAuthKey(Long productId, String haAuthKey)
    {
        JSONObject status = new JSONObject();
        try
        {
            // This stored value is what doPost later compares with haAuthKey when it lets a
            // restart call through without HA_AUTH_KEY.
            CommonUtil.setProductParamValue(String.valueOf(productId), "HA_RESTART_AUTH_KEY", haAuthKey);
            status.put("STATUS", "success");
        }
        catch (Exception e)
        {
            status.put("STATUS", "error");
            logger.log(Level.SEVERE, "Exception in storeAuthKey - > " + e.getMessage());
            e.printStackTrace();
        }
        return status;
    }

    public static JSONObject storeHARemovalAuthKey(Long productId, String haAuthKey)
    {
        JSONObject status = new JSONObject();
        try
        {
            // This stored value admits deleteCluster, notify and remove calls in doPost, and
            // removeHASettings deletes it after a removal.
            CommonUtil.setProductParamValue(String.valueOf(productId), "HA_REMOVAL_AUTH_KEY", haAuthKey);
            status.put("STATUS", "success");
        }
        catch (Exception e)
        {
            status.put("STATUS", "error");
            logger.log(Level.SEVERE, "Exception in storeHARemovalAuthKey - > " + e.getMessage());
            e.printStackTrace();
        }
        return status;
    }
}
