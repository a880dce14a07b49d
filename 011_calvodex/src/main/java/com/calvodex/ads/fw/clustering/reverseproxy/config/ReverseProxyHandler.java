package com.calvodex.ads.fw.clustering.reverseproxy.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.LoadBalancerPreCheck;
import com.calvodex.ads.fw.clustering.reverseproxy.StrategyDetails;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyProvider;
import com.calvodex.ads.fw.security.AES256BlockCipher;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.CertificateUtil;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.SchedulerUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Primary-side bookkeeping for Access Gateway Cluster nodes: the shared installation token,
 * per-node access and encryption keys, sync pushes to each gateway and teardown. All state lives
 * in ADSStandaloneReverseProxyDetails (one row) and ADSStandaloneReverseProxyNodes (one row per
 * gateway), plus the cluster params <PROXY_NODE_ID>_CERTIFICATE_CHECKSUM and
 * <PROXY_NODE_ID>_DOWNTIME_NOTIFIED.
 */
public class ReverseProxyHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");
    private static ReverseProxyErrorHandler errorHandler = new ReverseProxyErrorHandler();

    /**
     * Provides the authentication token of ADSStandaloneReverseProxyDetails table.
     * If the token is not present, method will create and store the new token then return that new token to caller.
     * If the token is present, it will return that token to caller.
     *
     * @return the auth token.
     */
    public static String getAuthToken() {
        String token = null;
        try {
            token = (String) DBUtil.getColumnValue("ADSStandaloneReverseProxyDetails", "INSTALLATION_KEY", null, false);
            // A null return means both the read and the generation failed. Callers such as
            // isInstallationKeyAuthenticated then compute the HMAC with a null key.
            if (token == null) {
                token = generateAndStoreNewToken();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getAuthToken()", e);
        }
        return token;
    }

    /**
     * Method for generating and storing the new authentication token into ADSStandaloneReverseProxyDetails table.
     * If the table is present, it will just update the existing records.
     * Then it calls the method for invalidating the access and encryption keys of ADSStandaloneReverseProxyNodes table.
     *
     * @return the new auth token
     */
    protected static synchronized String generateAndStoreNewToken() {
        String token = null;
        try {

            token = createToken();
            // ADSStandaloneReverseProxyDetails holds a single row. Its key is updated in place so
            // that PROXY_ID is kept.
            Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyDetails", null);
            if (row == null) {
                JSONObject rowJsonObject = new JSONObject();
                rowJsonObject.put("INSTALLATION_KEY", token);
                DBUtil.addRow("ADSStandaloneReverseProxyDetails", rowJsonObject);
            } else {
                DBUtil.updateColumn("ADSStandaloneReverseProxyDetails", null, "INSTALLATION_KEY", token);
            }

            logger.log(Level.INFO, "New Auth token for Access Gateway Cluster generated and stored successfully.");
            // Must run after the new token is stored. Every node then has null keys, and
            // isAccessKeyAuthenticated rejects a row whose keys are null until the node registers
            // again and receives fresh keys.
            invalidateAccessAndEncryptionKey();

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in generateAndStoreNewToken()", e);
        }
        return token;
    }

    /**
     * Method for invalidating the current access and encryption keys of each proxy node.
     * This should be executed inside the token regeneration process.
     */
    private static synchronized void invalidateAccessAndEncryptionKey() {
        try {
            DBUtil.updateRows("ADSStandaloneReverseProxyNodes", null, "ACCESS_KEY", null);
            DBUtil.updateRows("ADSStandaloneReverseProxyNodes", null, "ENCRYPTION_KEY", null);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in invalidateAccessAndEncryptionKey()", e);
        }
    }

    /**
     * Method for checking all the pre-checks and conditions for additional Access Gateway Cluster Nodes.
     * Here is the list of pre-checks that this method will perform.
     * <ul>
     * <li> Gateway License Check.
     * <li> When no node is configured yet, the HA and load balancer pre-checks.
     * <li> When nodes are configured and the request is for creating: already configured products, exceeding of
     * Access Gateway Cluster Nodes and versioning compatibility.
     * <li> When nodes are configured: the access URL compatibility (skipped on forced update and on updating with
     * fewer than two nodes).
     * <li> Checking whether the node is configured or not (This will be only checked for updating only).
     * </ul>
     *
     * @param proxyConfig JSON object containing proxy details.
     * @param isUpdate    flag indicates the request is for creating or updating the Access Gateway Cluster.
     * @return the response JSON.
     */
    protected static JSONObject preCheck(JSONObject proxyConfig, boolean isUpdate) {
        JSONObject responseJSON = new JSONObject();
        try {

            if (!isProxyLicenseAvailable()) {
                return errorHandler.getErrorResponse("RP002");
            }

            // A null count from a failed read is handled as "no nodes yet", which runs the HA and
            // load balancer pre-checks.
            Long nodeCount = getNodeCount();
            if (nodeCount != null && nodeCount != 0) {
                if (!isUpdate) {
                    if (isProductAlreadyConfigured(proxyConfig)) {
                        return errorHandler.getErrorResponse("RP013");
                    }

                    // A host already registered under any of its three names re-registers by
                    // replacing its row in addStandaloneProxyDetails, so it is not counted against
                    // the limit.
                    if (!isFromConfiguredProxy(proxyConfig)) {
                        int maxNodeLimit = Integer.parseInt(ObjectFactory.getServiceProperty("ads.cluster.access_gateway_cluster.max_node_limit", "2"));
                        // The Long is unboxed and compared numerically with the int limit, which
                        // defaults to 2.
                        if (nodeCount == maxNodeLimit) {
                            return errorHandler.getErrorResponse("RP003");
                        }
                    }

                    if (!isCompatibleVersion(proxyConfig)) {
                        return errorHandler.getErrorResponse("RP004");
                    }
                }

                // Without force_update, a new node's access URL must match the first configured
                // node's host, port and protocol.
                if (!proxyConfig.optBoolean("force_update", false) && (!isUpdate || nodeCount >= 2)) {   // Access URL match is not checked while updating with fewer than two nodes.
                    if (ClusterHandler.getClusterParam("USE_SINGLE_RP_ACCESS_URL", true)) {
                        if (!isAccessUrlMatched(proxyConfig, null)) {
                            return errorHandler.getErrorResponse("RP005");
                        }
                    }
                }
            } else {
                if (HAHandler.isHAEnabled()) {
                    return errorHandler.getErrorResponse("RP015");
                }
                // The load balancer pre-check may throw. An exception message starting with
                // "ads.cluster.smartcard.precheck" is reported as RP017 below, and is not logged.
                LoadBalancerPreCheck lbPreCheckInterface = ClusterHandler.getLBPrecheckInterface();
                lbPreCheckInterface.configureAccessGatewayPreCheck();
            }

            // Checked last, and for updates only, so every earlier failure code takes precedence
            // over RP006.
            if (isUpdate && !isNodeConfigured(proxyConfig)) {
                return errorHandler.getErrorResponse("RP006");
            }

            responseJSON.put("sSTATUS", "ads.common.text.success");

        } catch (Exception e) {
            //smartcard api response
            if (e.getMessage() != null && e.getMessage().startsWith("ads.cluster.smartcard.precheck")) {
                responseJSON = errorHandler.getErrorResponse("RP017");
            } else {
                responseJSON = errorHandler.getErrorResponse("RP007");
                logger.log(Level.INFO, "Exception in preCheck()", e);
            }
        }
        return responseJSON;
    }

    /**
     * Method for checking auth token.
     *
     * @param authToken the hash received from the client.
     * @param hashDate  the time in milliseconds used for the hash.
     * @param reqMethod the request method used for the hash.
     * @throws Exception if the token is not valid.
     */
    protected static void isInstallationKeyAuthenticated(String authToken, String hashDate, String reqMethod) throws Exception {

        if (StringUtil.isNullOrEmpty(authToken) || StringUtil.isNullOrEmpty(hashDate) || StringUtil.isNullOrEmpty(reqMethod)) {   // No I18N
            throw new LoginException("RP001");
        }

        String token = getAuthToken();

        // The window is symmetric: with a current time of 1,000,000 ms, any hashDate from 700,000
        // to 1,300,000 passes this check and 699,999 fails. A non-numeric hashDate makes parseLong
        // throw NumberFormatException, which reaches the caller instead of a LoginException.
        long timeDelay = Math.abs(System.currentTimeMillis() - Long.parseLong(hashDate)); // No I18N

        if (timeDelay > 5 * 60 * 1000) {
            throw new LoginException("RP001");
        } else {
            StringBuilder hashData = new StringBuilder();
            hashData.append(hashDate);
            hashData.append(reqMethod);
            // The expected value is an HMAC-SHA256 over hashDate followed by reqMethod, with the
            // installation token as the key, so the client must join the same two strings in the
            // same order.
            token = CipherUtil.getHmacSHA256Hash(hashData.toString(), token);
            if (!authToken.equals(token)) {
                throw new LoginException("RP001");
            }
        }
    }

    /**
     * Create the token dynamically.
     *
     * @return the token.
     */
    private static String createToken() {
        String token = null;
        try {
            SecureRandom secureRandom = new SecureRandom();
            // 24 random bytes encode to exactly 32 Base64 characters with no padding, because 24
            // is a multiple of 3.
            byte[] randomBytes = new byte[24];
            secureRandom.nextBytes(randomBytes);
            token = Base64.encodeBase64String(randomBytes);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in createToken()", e);
        }
        return token;
    }

    /**
     * Method for removing the configuration for one node.
     *
     * @param proxyId the id of the proxy.
     * @return Response JSON.
     */
    protected static synchronized JSONObject removeProxyConfig(String proxyId) {
        JSONObject responseJSON = new JSONObject();
        try {

            Long nodeCount = getNodeCount();
            // With clustering enabled, the last node cannot be removed. A null count skips this
            // guard.
            if (ClusterUtil.isClusteringEnabled() && (nodeCount != null && nodeCount == 1)) {
                responseJSON = errorHandler.getErrorResponse("RP014");
                return responseJSON;
            }

            DBUtil.deleteRow("ADSStandaloneReverseProxyNodes", new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId, QueryConstants.EQUAL));
            ClusterUtil.removeClusterParam(proxyId + "_CERTIFICATE_CHECKSUM");
            ClusterUtil.removeClusterParam(proxyId + "_DOWNTIME_NOTIFIED");

            nodeCount = getNodeCount();

            // Check is last context of this proxy
            if (nodeCount == null || nodeCount < 1) {
                removeProxyConfig();
            }
            responseJSON.put("sSTATUS", "ads.common.text.success");

        } catch (Exception e) {
            responseJSON = errorHandler.getErrorResponse("RP009");
            logger.log(Level.INFO, "Exception in removeProxyConfig()", e);
        }
        return responseJSON;
    }

    /**
     * Method for removing the overall proxy configuration when we are removing the last proxy node.
     */
    public static void removeProxyConfig() {
        try {
            Long scheduleID = SchedulerUtil.getScheduleID("ReverseProxyScheduler");
            try {
                // A scheduler failure is rethrown and caught by the outer handler. The access mode
                // and the details row are then left in place.
                com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.changeStatus(scheduleID, "0"); //No I18N
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (!ClusterUtil.isClusteringEnabled()) {
                ClusterUtil.removeClusterConfigVsAccessMode();
            }
            DBUtil.deleteRow("ADSStandaloneReverseProxyDetails", null);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in removeProxyConfig()", e);
        }
    }

    /**
     * Method for adding the details of proxy of an instance.
     *
     * @param proxyServerConfig the proxy instance config provided by client.
     */
    protected static void addStandaloneProxyDetails(JSONObject proxyServerConfig) {
        try {
            JSONObject rowData = new JSONObject();
            rowData.put("PROXY_NODE_ID", proxyServerConfig.optString("proxy_id"));
            rowData.put("PROXY_ID", getProxyId());
            // The stored server name is the first one that answers, which is then the address
            // sync() posts to.
            rowData.put("PROXY_SERVER_IP", getReachableHostName(proxyServerConfig.optString("actual_host"), proxyServerConfig.optString("actual_cn_host"), proxyServerConfig.optString("actual_ip")));
            rowData.put("STATUS", "Running");
            rowData.put("ACCESS_HOST", proxyServerConfig.optString("proxy_host"));
            rowData.put("PROXY_PORT", proxyServerConfig.optString("proxy_port"));
            rowData.put("PROXY_PROTOCOL", proxyServerConfig.optString("proxy_protocol"));
            rowData.put("BUILD_NUMBER", proxyServerConfig.optLong("build_number"));
            rowData.put("LAST_SYNC_TIME", String.valueOf(System.currentTimeMillis()));
            // Fresh access and encryption keys are issued on every registration, including
            // re-registration.
            rowData.put("ACCESS_KEY", createToken());
            rowData.put("ENCRYPTION_KEY", createToken());

            if (isFromConfiguredProxy(proxyServerConfig)) {
                // The row to replace is found by the same three-name match as
                // isFromConfiguredProxy. Its node id, server name and keys are all overwritten.
                Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_SERVER_IP"), proxyServerConfig.optString("actual_host"), QueryConstants.EQUAL);
                criteria = criteria.or(new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_SERVER_IP"), proxyServerConfig.optString("actual_cn_host"), QueryConstants.EQUAL));
                criteria = criteria.or(new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_SERVER_IP"), proxyServerConfig.optString("actual_ip"), QueryConstants.EQUAL));
                DBUtil.updateRow("ADSStandaloneReverseProxyNodes", criteria, rowData);
            } else {
                DBUtil.addRow("ADSStandaloneReverseProxyNodes", rowData);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in addStandaloneProxyDetails()", e);
        }
    }

    /**
     * Updates already configured Reverse proxy details.
     *
     * @param proxyDetails   the proxy details.
     * @param regenerateKeys the flag to indicate whether the access and encryption keys should be regenerated.
     */
    protected static void updateReverseProxyDetails(JSONObject proxyDetails, boolean regenerateKeys) {
        try {
            String proxyId = proxyDetails.optString("proxy_id");
            Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId, QueryConstants.EQUAL);
            JSONObject nodeData = new JSONObject();
            nodeData.put("STATUS", "Running");
            nodeData.put("ACCESS_HOST", proxyDetails.optString("proxy_host"));
            nodeData.put("PROXY_PORT", proxyDetails.optString("proxy_port"));
            nodeData.put("PROXY_PROTOCOL", proxyDetails.optString("proxy_protocol"));
            nodeData.put("BUILD_NUMBER", proxyDetails.optLong("build_number"));
            nodeData.put("LAST_SYNC_TIME", String.valueOf(System.currentTimeMillis()));
            if (regenerateKeys) {
                nodeData.put("ACCESS_KEY", createToken());
                nodeData.put("ENCRYPTION_KEY", createToken());
            }
            DBUtil.updateRow("ADSStandaloneReverseProxyNodes", criteria, nodeData);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updateReverseProxyDetails()", e);
        }
    }

    /**
     * Method for retrieving the reachable host name.
     *
     * @param hostName          the first choice host name.
     * @param canonicalHostName the second choice host name.
     * @param ip                the last host name option.
     * @return the reachable host name i.e., it will try to ping with each options display above until it is reachable server and returns that host name.
     */
    private static String getReachableHostName(String hostName, String canonicalHostName, String ip) {

        try {
            try {
                // Order of attempts: hostName by isReachable, hostName by pingIP,
                // canonicalHostName by isReachable, ip by pingIP. Each isReachable waits up to
                // 5000 ms. If none answers, canonicalHostName is returned.
                if (InetAddress.getByName(hostName).isReachable(5000) == true) {
                    return hostName;
                }
            } catch (IOException e) {
                logger.log(Level.INFO, "", e);
            }

            if (ClusterUtil.pingIP(hostName) == true) {
                return hostName;
            }

            try {
                if (InetAddress.getByName(canonicalHostName).isReachable(5000) == true) {
                    return canonicalHostName;
                }
            } catch (IOException e) {
                logger.log(Level.INFO, "", e);
            }

            if (ClusterUtil.pingIP(ip) == true) {
                return ip;
            }

            return canonicalHostName;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getReachableHostName()", e);
        }
        return canonicalHostName;
    }

    /**
     * Gets the proxy id of this instance.
     *
     * @return the proxy id.
     */
    public static Long getProxyId() {
        Long proxyId = null;
        try {
            Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyDetails", (Criteria) null);
            if (row != null) {
                proxyId = (Long) row.get("PROXY_ID");
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getProxyId()", e);
        }
        return proxyId;
    }

    /**
     * Gets the node count of this instance.
     *
     * @return node count.
     */
    public static Long getNodeCount() {
        Long nodeCount = null;
        try {
            nodeCount = com.calvodex.ads.fw.db.util.DBUtil.getCount("ADSStandaloneReverseProxyNodes", (Criteria) null);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in nodeCount()", e);
        }
        return nodeCount;
    }

    /**
     * Method to check whether the gateway license available or not.
     *
     * @return true if available else false.
     * @throws Exception if the license state cannot be read.
     */
    public static boolean isProxyLicenseAvailable() throws Exception {
        if (ClusterHandler.getClusterParam("IS_GATEWAY_LICENSE_REQUIRED", true)) {
            return ObjectFactory.getInstance().getLicenseAdapter().isModuleLicensed("CLUSTERED_PROXY");
        }
        return true;
    }

    /**
     * Method for checking whether the current version of access gateway is compatible with the all the configured nodes.
     *
     * @param config the configuration of the reverse proxy to be configured.
     * @return the status of the versioning mismatch and return true if not mismatched else false.
     */
    private static boolean isCompatibleVersion(JSONObject config) {
        boolean status = true;
        try {
            Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyNodes", (Criteria) null);
            if (row != null) {
                Long buildNumber = (Long) row.get("BUILD_NUMBER"); // No I18N
                // Only the first node's build number is compared. A missing build_number reads as
                // 0, and a null BUILD_NUMBER fails on unboxing, which the catch block turns into
                // "compatible".
                if (config.optLong("build_number") != buildNumber) {
                    status = false;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in isCompatibleVersion()", e);
        }
        return status;
    }

    /**
     * Method for checking whether any of the configured proxy ids sent by the client is already present among the configured nodes.
     *
     * @param config the configuration of the new reverse proxy node that to be configured.
     * @return true if already configured product is present in the configured nodes else false.
     */
    private static boolean isProductAlreadyConfigured(JSONObject config) {
        try {

            // configured_proxy_id is a JSON array serialised as a string. Its entries are matched
            // case-insensitively against PROXY_NODE_ID.
            if (!config.has("configured_proxy_id") || config.getString("configured_proxy_id").isEmpty()) {
                return false;
            }

            JSONArray configuredProxyId = new JSONArray(config.getString("configured_proxy_id"));
            Row row = null;
            Iterator rows = DBUtil.getRows("ADSStandaloneReverseProxyNodes", (Criteria) null);

            if (rows != null) {
                while (rows.hasNext()) {
                    row = (Row) rows.next();
                    String nodeId = (String) row.get("PROXY_NODE_ID");

                    for (int i = 0; i < configuredProxyId.length(); i++) {
                        if (nodeId.equalsIgnoreCase(configuredProxyId.getString(i))) {
                            return true;
                        }
                    }
                }
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in isProductAlreadyConfigured()", e);

        }
        return false;
    }

    /**
     * Method for checking whether the request is from already configured proxy instance or not.
     * Use for updating the node.
     *
     * @param config the configuration of the reverse proxy config.
     * @return true if already configured, else false.
     */
    static boolean isFromConfiguredProxy(JSONObject config) {
        try {
            Row row = null;
            Iterator rows = DBUtil.getRows("ADSStandaloneReverseProxyNodes", (Criteria) null);

            if (rows != null) {
                while (rows.hasNext()) {
                    row = (Row) rows.next();
                    String actualHost = (String) row.get("PROXY_SERVER_IP");
                    // Any of the client's three names (host, canonical host, IP) may match the
                    // stored PROXY_SERVER_IP, ignoring case.
                    if (config.optString("actual_host").equalsIgnoreCase(actualHost) || config.optString("actual_cn_host").equalsIgnoreCase(actualHost) || config.optString("actual_ip").equalsIgnoreCase(actualHost)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in isFromConfiguredProxy()", e);
        }
        return false;
    }

    /**
     * Method for checking whether the access url is matched or not with the configured nodes.
     * <br>For example,
     * <li>If the host is matched but port is not matched, then we will consider it as not matched.</li>
     * <li>If only protocol is not matched, then we will consider it as not matched.</li>
     *
     * @param config   the config provided by client.
     * @param criteria the criteria to get the access url of specific node, if null, then it will retrieve the first node url.
     * @return true if matched else false.
     */
    public static boolean isAccessUrlMatched(JSONObject config, Criteria criteria) {
        boolean status = false;
        try {
            Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyNodes", criteria);
            if (row != null) {
                String accessHost = (String) row.get("ACCESS_HOST");
                Integer proxyPort = (Integer) row.get("PROXY_PORT");
                String proxyProtocol = (String) row.get("PROXY_PROTOCOL");
                // A missing proxy_port reads as 0. A null PROXY_PORT fails on unboxing and ends as
                // false through the catch block.
                if (config.optString("proxy_host").equalsIgnoreCase(accessHost) && config.optLong("proxy_port") == proxyPort && config.optString("proxy_protocol").equalsIgnoreCase(proxyProtocol)) {
                    status = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in isAccessUrlMatched()", e);
        }
        return status;
    }

    /**
     * Method to get access host name based proxy node id.
     *
     * @param proxyId the node id.
     * @return the access host name.
     */
    protected static String getAccessHost(String proxyId) {
        String accessHost = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId, QueryConstants.EQUAL);
            Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyNodes", criteria);
            if (row != null) {
                accessHost = (String) row.get("ACCESS_HOST");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getAccessHost()", e);
        }
        return accessHost;
    }

    /**
     * Method to check node is configured or not.
     *
     * @param config the configuration of the new node.
     * @return true if configured else false.
     */
    private static boolean isNodeConfigured(JSONObject config) {
        boolean status = false;
        try {
            String proxyId = config.optString("proxy_id");
            Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId, QueryConstants.EQUAL);
            Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyNodes", criteria);
            if (row != null) {
                status = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in isNodeConfigured()", e);
        }
        return status;
    }

    /**
     * Method to get the sync details.
     *
     * @param accessHost the access host name.
     * @param proxyId    the node id.
     * @return the JSON object containing the sync details.
     */
    protected static JSONObject getConfig(String accessHost, String proxyId) {
        JSONObject config = new JSONObject();

        try {
            config = getReverseProxySyncDetails(proxyId);
            config.put("sticky_cookie", "proxycookie_" + CommonUtil.getProductTagName());
            config.put("custom_strategy", ClusterHandler.getClusterCustomDispatchStrategyListenerImpl().getClass().getName());
            config.put("strategy_details", ClusterHandler.getLBPostAction().getStrategyDetails());

            SSLInterface sslHandler = ADSObjectBuilder.getInstance().getSSLImpl();
            if (sslHandler.isSSLEnabled()) {

                // Certificates are sent only when no checksum is stored for this node or the
                // keystore file's SHA2 sum has changed. getCertificates stores the checksum, and
                // sync() clears it on failure so the next sync sends them again.
                if (ClusterHandler.getClusterParam(proxyId + "_CERTIFICATE_CHECKSUM") == null) {
                    config = JSONUtil.mergeJSONObject(config, getCertificates(sslHandler, accessHost, proxyId));
                } else {
                    File keyStoreFile = new File(System.getProperty("server.home") + File.separator + sslHandler.getKeystoreFile());
                    if (!ClusterHandler.getClusterParam(proxyId + "_CERTIFICATE_CHECKSUM").equals(CipherUtil.getSHA2Sum(keyStoreFile))) {
                        config = JSONUtil.mergeJSONObject(config, getCertificates(sslHandler, accessHost, proxyId));
                    }
                }
            }

            config.put("product_name", CommonUtil.getProductName());

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getConfig()", e);
        }
        return config;
    }

    /**
     * Method to get the reverse proxy sync details.
     *
     * @param proxyId the node id.
     * @return the JSON Object Containing Sync details.
     * @throws Exception if the details cannot be read or encrypted.
     */
    public static JSONObject getReverseProxySyncDetails(String proxyId) throws Exception {
        JSONObject proxyDetails = new JSONObject();
        JSONArray arr = new JSONArray();
        Criteria c = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId, QueryConstants.EQUAL);
        String encryptionKey = (String) DBUtil.getColumnValue("ADSStandaloneReverseProxyNodes", "ENCRYPTION_KEY", c);
        List<Map<String, Object>> allNode = ClusterUtil.getAllNodeDetails();
        StrategyDetails strategyDetails = ClusterHandler.getClusterDispatchStrategyDetails();

        for (Map<String, Object> node : allNode) {
            JSONObject nod = new JSONObject();
            nod.put("status", node.get("STATUS"));
            nod.put("is_primary", node.get("IS_PRIMARY"));
            nod.put("port", node.get("NODE_PORT"));
            nod.put("host", node.get("NODE_IP"));
            nod.put("protocol", node.get("NODE_PROTOCOL"));
            try {
                // A failed name lookup only omits "ip" for that node. The rest of its entry is
                // still sent.
                nod.put("ip", InetAddress.getByName((String) node.get("NODE_IP")).getHostAddress());
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception in getReverseProxySyncDetails()", e);
            }
            nod.put("additional_node_details", strategyDetails.getConfigDetailsForNodes(proxyId, String.valueOf(node.get("NODE_ID"))));
            nod.put("is_ssl", node.get("NODE_PROTOCOL").equals("https"));
            arr.put(nod);
        }

        // With a single cluster node, an empty plain JSONArray is sent instead of encrypted text.
        // sync() only re-encodes "nodes" when it is a String, so the array goes through unchanged.
        if (arr.length() > 1) {
            proxyDetails.put("nodes", encrypt(arr.toString(), encryptionKey));
        } else {
            proxyDetails.put("nodes", new JSONArray());
        }

        proxyDetails.put("dispatch_strategy_details", strategyDetails.getCommonConfigDetails(proxyId));
        proxyDetails.put("strategy_name", strategyDetails.getStrategyName(proxyId));
        proxyDetails.put("can_fallback_to_default_strategy", strategyDetails.canFallbackToDefaultStrategy(proxyId));

        JSONArray configArray = com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler.getAllConfig(null, null);
        JSONArray portBasedConfig = new JSONArray();
        JSONObject contextBasedConfig = new JSONObject();
        JSONObject connectionDetails = new JSONObject();
        for (int i = 0; i < configArray.length(); i++) {
            JSONObject config = configArray.getJSONObject(i);
            // Port-based entries whose first product is this product are left out. Only the last
            // enabled context-based entry is kept, because each match overwrites the previous one.
            if (config.getBoolean("IS_ENABLED") && !config.getBoolean("IS_CONTEXT_BASED") && !config.getJSONArray("PRODUCT_CONFIG").getJSONObject(0).getString("PRODUCT_NAME").equals(CommonUtil.getProductName())) {
                portBasedConfig.put(config);
            } else if (config.getBoolean("IS_ENABLED") && config.getBoolean("IS_CONTEXT_BASED")) {
                contextBasedConfig = config;
            }
        }

        // Connection details are fetched only when some config will be sent. Otherwise an empty
        // object is still encrypted and sent.
        if (portBasedConfig.length() > 0 || contextBasedConfig.length() > 0) {
            connectionDetails = getConnectionDetails();
        }

        proxyDetails.put("is_parent_product", CommonUtil.isParentProduct());
        proxyDetails.put("port_based_config", encrypt(portBasedConfig.toString(), encryptionKey));
        proxyDetails.put("context_based_config", encrypt(contextBasedConfig.toString(), encryptionKey));
        proxyDetails.put("connection_details", encrypt(connectionDetails.toString(), encryptionKey));
        return proxyDetails;
    }

    /**
     * Method to get the connection details.
     *
     * @return the JSON Object containing the connection details.
     * @throws Exception if the connection details cannot be read.
     */
    public static JSONObject getConnectionDetails() throws Exception {
        JSONObject connectionDetails = ReverseProxyProvider.getConnectionDetails();
        connectionDetails.put("track_client_ip_via_api", CommonUtil.isParentProduct());
        connectionDetails.put("setReverseProxyTagSetHeader", false);
        return connectionDetails;
    }

    /**
     * Get the shared cookies Value.
     *
     * @return the value.
     */
    private static String getSharedCookies() {
        Criteria c = new Criteria(new Column("ADSProductParams", "PARAM_NAME"), "SHARED_COOKIES", QueryConstants.EQUAL);
        Row r = DBUtil.getFirstRow("ADSProductParams", c);
        // Returns an empty string when no SHARED_COOKIES row exists.
        return r != null ? (String) r.get("PARAM_VALUE") : "";
    }

    /**
     * Method to format certificate chain as JSON Array.
     *
     * @param certificates the certificates.
     * @return the JSON Array containing the formatted certificate chain.
     */
    private static JSONArray formatCertificateChain(Certificate[] certificates) {
        JSONArray certs = new JSONArray();
        try {
            // A failure stops encoding and returns the certificates encoded so far. The encoding
            // is URL-safe Base64 without padding.
            for (int i = 0; i < certificates.length; i++) {
                Certificate certificate = certificates[i];
                certs.put(new String(Base64.encodeBase64URLSafeString(certificate.getEncoded())));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in formatCertificateChain()", e);
        }
        return certs;
    }

    /**
     * Method to get the configured certificates.
     *
     * @param sslHandler the SSLInterface.
     * @param accessHost the access host name.
     * @param proxyId    the node id.
     * @return the JSON Object Containing configured certificates.
     */
    protected static JSONObject getCertificates(SSLInterface sslHandler, String accessHost, String proxyId) {

        JSONObject certificateDetails = new JSONObject();
        Certificate[] chain = null;
        JSONObject allCerts = new JSONObject();
        FileInputStream fis = null;
        String encryptionKey = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId, QueryConstants.EQUAL);
            encryptionKey = (String) DBUtil.getColumnValue("ADSStandaloneReverseProxyNodes", "ENCRYPTION_KEY", c);
            File keyStoreFile = new File(System.getProperty("server.home") + File.separator + sslHandler.getKeystoreFile());
            char[] keystorePassword = sslHandler.getKeystorePass().toCharArray();

            fis = new FileInputStream(keyStoreFile);
            KeyStore keystore = KeyStore.getInstance(sslHandler.getKeystoreType());
            keystore.load(fis, keystorePassword);

            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Every key entry whose CN or SAN covers the access host has its private key added
                // under its alias. Only the chain of the last matching alias is kept.
                if (keystore.isKeyEntry(alias)) {
                    Certificate primaryCert = keystore.getCertificate(alias);
                    if (primaryCert instanceof X509Certificate) {
                        X509Certificate x509Certificate = (X509Certificate) primaryCert;
                        String cnName = CertificateUtil.getCNFromCertificate(x509Certificate);
                        JSONArray sanNames = CertificateUtil.getSubjectAlternativeNames(x509Certificate);

                        boolean isAccessHostMatched = false;

                        // The CN is tried first. SAN entries are checked only when the CN gave no
                        // match, exactly or by wildcard.
                        if (cnName != null) {
                            if (accessHost.equalsIgnoreCase(cnName)) {
                                isAccessHostMatched = true;
                            } else if (cnName.contains("*") && validateWildcardHostname(cnName, accessHost)) {
                                isAccessHostMatched = true;
                            }
                        }

                        if (!isAccessHostMatched) {
                            for (int i = 0; i < sanNames.length(); i++) {
                                String sanName = sanNames.getString(i);
                                if (accessHost.equalsIgnoreCase(sanName)) {
                                    isAccessHostMatched = true;
                                    break;
                                } else if (sanName.contains("*") && validateWildcardHostname(sanName, accessHost)) {
                                    isAccessHostMatched = true;
                                    break;
                                }
                            }
                        }

                        if (isAccessHostMatched) {
                            Key key = keystore.getKey(alias, keystorePassword);
                            // The private key is URL-safe Base64 encoded here, and the whole map
                            // is then encrypted with this node's encryption key.
                            allCerts.put(alias, Base64.encodeBase64URLSafeString(key.getEncoded()));
                            chain = keystore.getCertificateChain(alias);
                        }
                    }
                }
            }

            if (!allCerts.isEmpty()) {
                // The checksum is recorded only when at least one key matched the access host. If
                // none matched, every later sync tries again.
                ClusterHandler.setClusterParam(proxyId + "_CERTIFICATE_CHECKSUM", CipherUtil.getSHA2Sum(keyStoreFile));
                certificateDetails.put("certificate_modified", true);
                certificateDetails.put("certificates", encrypt(allCerts.toString(), encryptionKey));
                logger.log(Level.INFO, "Certificates are fetched successfully during Access Gateway sync.");

                if (chain != null) {
                    certificateDetails.put("certificate_chain", encrypt(formatCertificateChain(chain).toString(), encryptionKey));
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getCertificates()", e);
        } finally {
            // The keystore stream is closed even when loading or key extraction fails.
            CommonUtil.closeSilently(fis);
        }
        return certificateDetails;
    }

    /**
     * Method to validate the wildcard hostname.
     *
     * @param wildcardHostname the wildcard host name obtained from the hostname provided in certificate.
     * @param accessHostname   the access host name.
     * @return true if matched else false.
     */
    private static boolean validateWildcardHostname(String wildcardHostname, String accessHostname) {
        // "*.example.com" becomes "^[^.]*\.example\.com$". The wildcard never crosses a dot, so
        // "a.example.com" matches and "a.b.example.com" does not. Other regex metacharacters are
        // not escaped.
        String regex = wildcardHostname.replace(".", "\\.").replace("*", "[^.]*"); // Replace . with \. and convert * to [^.]*
        regex = "^" + regex + "$"; // Anchor the regex
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(accessHostname);
        return matcher.matches();
    }

    /**
     * Method to get proxy node id based on proxy server ip.
     *
     * @param proxyServerIp the proxy server ip.
     * @return the proxy node id.
     */
    public static String getProxyNodeId(String proxyServerIp) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_SERVER_IP"), proxyServerIp, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSStandaloneReverseProxyNodes", criteria);
            // If several rows share the address, the first row's node id is returned.
            if (dataObject.isEmpty()) return null;
            Row row = dataObject.getFirstRow("ADSStandaloneReverseProxyNodes");
            return (String) row.get("PROXY_NODE_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getProxyNodeId", e);
        }
        return null;
    }

    /**
     * Method to get reverse proxy details based on the id.
     *
     * @param id the proxy node id.
     * @return the JSON object containing the reverse proxy details.
     */
    private static JSONObject reverseProxyDetails(String id) {
        JSONObject node = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "ID"), id, QueryConstants.EQUAL);
            // An unknown ID leaves an empty object, because getJSONObject(0) throws on an empty
            // array. sync() detects this through the missing PROXY_SERVER_IP.
            node = ClusterHandler.getReverseProxyDetails(criteria).getJSONObject(0);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in reverseProxyDetails", e);
        }
        return node;
    }

    /**
     * Method to Enable/Disable the sync.
     *
     * @param reqJson the request JSON.
     * @return the response JSON.
     */
    public static JSONObject toggleSync(JSONObject reqJson) {
        ADSResourceBundle rb = (ADSResourceBundle) reqJson.get("RESOURCE_BUNDLE");
        JSONObject syncResponse = new JSONObject();
        try {
            String balancer = reqJson.optString("accessGateway", null);
            // A request carrying accessGateway is refused as well as one made on a non-primary
            // node.
            if (balancer != null || !ClusterUtil.isPrimaryNode()) {
                syncResponse.put("eSTATUS", rb.getString("ads.cluster.precheck.cluster_modify_only_primary"));
                return syncResponse;
            }
            if (ClusterUtil.getAccessMode() == null || !(ClusterUtil.getAccessMode().equalsIgnoreCase("REVERSE_PROXY"))) {
                syncResponse.put("eSTATUS", rb.getString("ads.cluster.client.reverseproxy.removed_already"));
                return syncResponse;
            }
            // The request carries the current state, so the stored flag is its inverse. A true
            // value disables sync on every node, not only one.
            boolean isEnabled = reqJson.optBoolean("REVERSE_PROXY_SYNC_DETAILS");
            DBUtil.updateRows("ADSStandaloneReverseProxyNodes", null, "IS_SYNC_ENABLED", String.valueOf(!isEnabled));
            if (isEnabled) {
                syncResponse.put("sSTATUS", rb.getString("ads.cluster.status.disable_health_check"));
                logger.log(Level.INFO, "Access Gateway Cluster Sync is disabled");
            } else {
                syncResponse.put("sSTATUS", rb.getString("ads.cluster.status.enable_health_check"));
                logger.log(Level.INFO, "Access Gateway Cluster Sync is enabled");
            }
        } catch (Exception e) {
            syncResponse.put("eSTATUS", rb.getString("ads.cluster.sync.failed"));
        }
        return syncResponse;
    }

    /**
     * Method for synchronizing all the nodes.
     *
     * @return the list of access hosts of the nodes whose sync failed.
     */
    public static List<String> syncAllNodes() {
        List<String> syncFailedGatewayServers = new ArrayList<>();
        try {
            JSONArray revProxyDetails = ClusterHandler.getReverseProxyDetails(null);
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            for (int i = 0; i < revProxyDetails.length(); i++) {
                JSONObject node = revProxyDetails.getJSONObject(i);
                JSONObject config = new JSONObject();
                JSONObject id = new JSONObject();
                // The wrapper {"CONFIG": {"ID": "<id>"}} is the shape that sync() reads. The ID is
                // turned into a String because sync() casts it.
                id.put("ID", node.get("ID").toString());
                config.put("CONFIG", id);
                JSONObject resultJSON = sync(config, rb);
                if (resultJSON.has("eSTATUS")) {
                    syncFailedGatewayServers.add(node.getString("ACCESS_HOST"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in syncAllNodes()", e);
        }
        return syncFailedGatewayServers;
    }

    /**
     * Method for synchronizing the node which is clicked by the user.
     *
     * @param reqJson the request JSON.
     * @param rb      the ADS Resource Bundle object.
     * @return the response JSON.
     */
    public static JSONObject sync(JSONObject reqJson, ADSResourceBundle rb) {
        JSONObject syncResponse = new JSONObject();
        if (ClusterUtil.getAccessMode() != null && (ClusterUtil.getAccessMode() == null || ClusterUtil.getAccessMode().equalsIgnoreCase("REVERSE_PROXY"))) {
            boolean isCertModified = false;
            String proxyNodeId = null;
            boolean isCommunicationFailed = false;
            boolean isInvalidAuthToken = false;
            JSONObject config = new JSONObject(reqJson.optString("CONFIG", new JSONObject().toString()));
            // The ID must be a String: syncAllNodes passes it through toString(), and a numeric ID
            // would fail this cast.
            String id = (String) config.get("ID");
            JSONObject node = reverseProxyDetails(id);
            if (!node.has("PROXY_SERVER_IP")) {
                syncResponse.put("eSTATUS", rb.getString("ads.cluster.client.reverseproxy.server_removed_already"));
                return syncResponse;
            }
            // A row without IS_SYNC_ENABLED reads as false and is treated as disabled.
            if (node.optBoolean("IS_SYNC_ENABLED")) {
                try {
                    proxyNodeId = node.getString("PROXY_NODE_ID");
                    HttpPost postRequest = new HttpPost(node.getString("PROXY_PROTOCOL") + "://" + node.getString("PROXY_SERVER_IP") + ":" + node.getInt("PROXY_PORT") + "/AccessGatewayCluster/sync");
                    HttpClient httpClient = HttpClientBuilder.create().setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).useSystemProperties().build();
                    List<BasicNameValuePair> params = new ArrayList<>(3);
                    params.add(new BasicNameValuePair("access_key", getAccessKey(proxyNodeId)));
                    params.add(new BasicNameValuePair("proxy_id", proxyNodeId));
                    JSONObject proxyConfig = ReverseProxyHandler.getConfig(node.optString("ACCESS_HOST"), proxyNodeId);
                    if(proxyConfig.optBoolean("certificate_modified")) {
                        logger.log(Level.INFO, "Certificate is modified while syncing");
                        isCertModified = true;
                    }

                    if(proxyConfig.has("nodes")) {
                        Object nodes = proxyConfig.get("nodes");
                        if (nodes instanceof String) {
                            // Each encrypted value is re-encoded as URL-safe Base64 of its UTF-8
                            // bytes before the form post. Non-String values, such as an empty
                            // nodes array, are sent as they are.
                            proxyConfig.put("nodes", Base64.encodeBase64URLSafeString(((String) nodes).getBytes(StandardCharsets.UTF_8)));
                        }
                    }

                    if(proxyConfig.has("certificates")) {
                        Object certificates = proxyConfig.get("certificates");
                        if (certificates instanceof String) {
                            proxyConfig.put("certificates", Base64.encodeBase64URLSafeString(((String) certificates).getBytes(StandardCharsets.UTF_8)));
                        }
                    }

                    if(proxyConfig.has("certificate_chain")) {
                        Object certificateChain = proxyConfig.get("certificate_chain");
                        if (certificateChain instanceof String) {
                            proxyConfig.put("certificate_chain", Base64.encodeBase64URLSafeString(((String) certificateChain).getBytes(StandardCharsets.UTF_8)));
                        }
                    }

                    if (proxyConfig.has("port_based_config")) {
                        Object portBasedConfig = proxyConfig.get("port_based_config");
                        if (portBasedConfig instanceof String) {
                            proxyConfig.put("port_based_config", Base64.encodeBase64URLSafeString(((String) portBasedConfig).getBytes(StandardCharsets.UTF_8)));
                        }
                    }

                    if (proxyConfig.has("context_based_config")) {
                        Object contextBasedConfig = proxyConfig.get("context_based_config");
                        if (contextBasedConfig instanceof String) {
                            proxyConfig.put("context_based_config", Base64.encodeBase64URLSafeString(((String) contextBasedConfig).getBytes(StandardCharsets.UTF_8)));
                        }
                    }

                    if (proxyConfig.has("connection_details")) {
                        Object connectionDetails = proxyConfig.get("connection_details");
                        if (connectionDetails instanceof String) {
                            proxyConfig.put("connection_details", Base64.encodeBase64URLSafeString(((String) connectionDetails).getBytes(StandardCharsets.UTF_8)));
                        }
                    }

                    params.add(new BasicNameValuePair("proxy_details", proxyConfig.toString()));
                    postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    HttpResponse httpResponse = httpClient.execute(postRequest); 
                    // Only a 200 status whose JSON body has neither ERROR nor eSTATUS counts as a
                    // successful sync. Any other status, or an unparsable body, lands in the
                    // communication-failure path.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        JSONObject resp = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
                        if (!resp.has("ERROR") && !resp.has("eSTATUS")) {
                            logger.log(Level.INFO, "Access Gateway Cluster Sync is successful for node: " + (String) (node.getString("PROXY_SERVER_IP")));
                            // The gateway's reply must carry proxy_id, since the row is updated by
                            // PROXY_NODE_ID. Keys are not regenerated, so the access key just used
                            // stays valid.
                            updateReverseProxyDetails(resp, false);
                            Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "ID"), id, QueryConstants.NOT_EQUAL);
                            JSONArray reverseProxyDetails = ClusterHandler.getReverseProxyDetails(criteria);
                            long higherBuildNumber = 0;
                            for (int i = 0; i < reverseProxyDetails.length(); i++) {
                                JSONObject clusteredProxyNodeDetails = reverseProxyDetails.getJSONObject(i);
                                long buildNumber = clusteredProxyNodeDetails.getLong("BUILD_NUMBER");
                                if (higherBuildNumber < buildNumber) {
                                    higherBuildNumber = buildNumber;
                                }
                            }
                            // A node with a lower build number than any other node still synced
                            // successfully, and its downtime flag is reset. Only the message
                            // reports the mismatch.
                            if (higherBuildNumber > node.getLong("BUILD_NUMBER")) {
                                syncResponse.put("eSTATUS", MessageFormat.format(rb.getString("ads.cluster.sync.build_number_lower"), String.valueOf(higherBuildNumber)));
                            } else {
                                syncResponse.put("sSTATUS", rb.getString("ads.cluster.sync.success"));
                            }
                            // Resetting the flag lets the next failure send a downtime mail again.
                            ClusterHandler.setClusterParam(proxyNodeId + "_DOWNTIME_NOTIFIED", "false");

                        } else if (resp.has("ERROR") && resp.optString("ERROR").equals("RP001")) {
                            // The Access Gateway node rejected the auth token
                            logger.log(Level.INFO, "Invalid Auth Token while syncing for node: " + (String) (node.getString("PROXY_SERVER_IP")));
                            syncResponse.put("eSTATUS", rb.getString(resp.optString("ERROR_DESCRIPTION")));
                            isInvalidAuthToken = true;
                        } else {
                            syncResponse.put("eSTATUS", MessageFormat.format(rb.getString("ads.cluster.sync.communication_failure"), (String) (node.getString("PROXY_SERVER_IP"))));
                            isCommunicationFailed = true;
                        }
                    } else {
                        isCommunicationFailed = true;
                        syncResponse.put("eSTATUS", MessageFormat.format(rb.getString("ads.cluster.sync.communication_failure"), (String) (node.getString("PROXY_SERVER_IP"))));
                    }
                } catch (Exception e) {
                    isCommunicationFailed = true;
                    logger.log(Level.SEVERE, "Exception in sync() from UI", e);
                    syncResponse.put("eSTATUS", MessageFormat.format(rb.getString("ads.cluster.sync.communication_failure"), (String) (node.getString("PROXY_SERVER_IP"))));
                }
                // An auth-token rejection marks the node Down just as a communication failure
                // does, but only a communication failure sends the downtime mail.
                if (isCommunicationFailed || isInvalidAuthToken) {

                    // Clearing the checksum makes getConfig send the certificates again on the
                    // next sync, because this push may not have reached the gateway.
                    if (isCertModified) {
                        ClusterHandler.setClusterParam(proxyNodeId + "_CERTIFICATE_CHECKSUM", null);
                    }

                    Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), node.getString("PROXY_NODE_ID"), QueryConstants.EQUAL);
                    DBUtil.updateColumn("ADSStandaloneReverseProxyNodes", criteria, "STATUS", "Down");
                    DBUtil.updateColumn("ADSStandaloneReverseProxyNodes", criteria, "LAST_SYNC_TIME", String.valueOf(System.currentTimeMillis()));

                    if (isCommunicationFailed) {
                        logger.log(Level.INFO, "Access Gateway Cluster Sync failed for node: " + (String) (node.getString("PROXY_SERVER_IP")));
                        String accessURL = (String) (node.getString("PROXY_PROTOCOL")) + "://" + (String) (node.getString("ACCESS_HOST")) + ":" + node.getInt("PROXY_PORT");
                        sendDownTimeMail(node.getString("PROXY_SERVER_IP"), CommonUtil.getProductName(), accessURL, proxyNodeId);
                    }
                }
            } else {
                logger.log(Level.FINE, "Access Gateway Cluster Sync is disabled for node: " + node.getString("PROXY_SERVER_IP"));
                syncResponse.put("eSTATUS", rb.getString("ads.cluster.sync.disabled_warn"));
            }
        } else {
            syncResponse.put("eSTATUS", rb.getString("ads.cluster.client.reverseproxy.removed_already"));
        }
        return syncResponse;
    }

    /**
     * Method for force removing the configuration of a reverse proxy.
     *
     * @param reqJson the request JSON.
     * @return the reponse JSON.
     */
    public static JSONObject forceRemoveReverseProxyNode(JSONObject reqJson) {
        ADSResourceBundle rb = (ADSResourceBundle) reqJson.get("RESOURCE_BUNDLE");
        JSONObject response = new JSONObject();
        try {
            String balancer = reqJson.optString("accessGateway", null);
            if (balancer != null || !ClusterUtil.isPrimaryNode()) {
                response.put("eSTATUS", rb.getString("ads.cluster.precheck.cluster_modify_only_primary"));
                return response;
            }
            if (ClusterUtil.getAccessMode() == null || !(ClusterUtil.getAccessMode().equalsIgnoreCase("REVERSE_PROXY"))) {
                response.put("eSTATUS", rb.getString("ads.cluster.client.reverseproxy.removed_already"));
                return response;
            }
            JSONObject config = new JSONObject(reqJson.optString("CONFIG", new JSONObject().toString()));
            // The ID is read as a long here, while sync() reads it as a String.
            Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "ID"), config.getLong("ID"), QueryConstants.EQUAL);
            Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyNodes", criteria);
            String proxyServerIp = "";
            if (row != null) {
                proxyServerIp = (String) row.get("PROXY_SERVER_IP");
            }
            // Only the local row is deleted: the gateway is not contacted, its
            // _CERTIFICATE_CHECKSUM and _DOWNTIME_NOTIFIED params stay, and the overall config
            // remains even if this was the last node.
            DBUtil.deleteRow("ADSStandaloneReverseProxyNodes", criteria);
            response.put("sSTATUS", rb.getString("ads.cluster.client.status.success.reverse_proxy_removed"));
            logger.log(Level.INFO, "Access Gateway Cluster configuration force removed for : " + proxyServerIp); // No I18N
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in forceRemoveReverseProxyNode()", e);
            response.put("eSTATUS", rb.getString("ads.cluster.client.status.failure.forced_remove_failed"));
        }
        return response;
    }

    /**
     * Method to send the down time mail to admin user.
     *
     * @param proxyServerHost the proxy server host name.
     * @param productName     the current product name.
     * @param accessURL       the access url.
     * @param proxyNodeId     the proxy node id.
     */
    private static void sendDownTimeMail(String proxyServerHost, String productName, String accessURL, String proxyNodeId) {
        try {
            if (!MailHandler.isMailConfigured()) {
                return;
            }
            // The mail goes out once per outage. The flag is set only after sendMail returns and
            // is reset by the next successful sync.
            if (isDownTimeNotified(proxyNodeId)) {
                return;
            }
            String toAddress = null;
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject mailSettings = MailHandler.getMailSettings();
            if (mailSettings.has("ADMIN_MAIL_ID")) {
                toAddress = mailSettings.optString("ADMIN_MAIL_ID", null);
            }
            // Without an ADMIN_MAIL_ID nothing is sent and the flag stays unset, so later failures
            // try again.
            if (toAddress != null) {
                JSONObject settings = new JSONObject();
                settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
                settings.put("TO_ADDRESSES", toAddress);

                settings.put("SUBJECT", rb.getString("ads.cluster.proxy_downtime.subject"));
                settings.put("MESSAGE", MessageFormat.format(rb.getString("ads.cluster.proxy_downtime.body"), proxyServerHost, productName, accessURL));
                MailAction.sendMail(settings);
                // The flag is written only after the mail call returns without an exception.
                ClusterHandler.setClusterParam(proxyNodeId + "_DOWNTIME_NOTIFIED", "true");
                logger.log(Level.INFO, "Down time mail sent successfully for Access Gateway Cluster : " + proxyServerHost); // No I18N
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in sendDownTimeMail()", e);
        }
    }

    /**
     * Method to check whether the down time of the node is already notified, from the Cluster Params.
     *
     * @param proxyId the node id.
     * @return true if proxy down time is already notified.
     */
    private static boolean isDownTimeNotified(String proxyId) {
        boolean status = false;
        try {
            String isSkipMail = ClusterHandler.getClusterParam(proxyId + "_DOWNTIME_NOTIFIED");
            if (isSkipMail != null && isSkipMail.equalsIgnoreCase("true")) {
                status = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in isDownTimeNotified()", e);
        }
        return status;
    }

    /**
     * Method for removing the Access Gateway Nodes.
     * Overloading with the method specified below.
     *
     * @param rb the ADS Resource Bundle Object.
     * @return the response JSON.
     */
    public static JSONObject removeStandAloneReverseProxy(ADSResourceBundle rb) {
        return removeStandAloneReverseProxy(rb, false);
    }

    /**
     * Method for removing the Access Gateway Nodes.
     *
     * @param rb                    the ADS Resource Bundle Object.
     * @param skipRemoveAccessMode  the flag to indicate whether to skip removing the overall proxy configuration.
     * @return the response JSON.
     */
    public static JSONObject removeStandAloneReverseProxy(ADSResourceBundle rb, boolean skipRemoveAccessMode) {
        JSONObject syncResponse = new JSONObject();
        try {
            int successCount = 0;
            JSONArray revProxyDetails = ClusterHandler.getReverseProxyDetails(null);
            for (int i = 0; i < revProxyDetails.length(); i++) {
                JSONObject node = revProxyDetails.getJSONObject(i);
                String proxyNodeId = getProxyNodeId((String) node.getString("PROXY_SERVER_IP"));
                logger.log(Level.INFO, "Removing Access Gateway Cluster Node : " + node.getString("PROXY_SERVER_IP")); // No I18N
                // Nodes that fail the connection test are not contacted, and they count as
                // failures.
                if (JumpToHandler.testConnection(node.getString("PROXY_PROTOCOL") + "://" + node.getString("PROXY_SERVER_IP") + ":" + node.getInt("PROXY_PORT"))) {
                    HttpPost postRequest = new HttpPost(node.getString("PROXY_PROTOCOL") + "://" + node.getString("PROXY_SERVER_IP") + ":" + node.getInt("PROXY_PORT") + "/AccessGatewayCluster/removeReverseProxyConfig");
                    HttpClient httpClient = HttpClientBuilder.create().setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).useSystemProperties().build();
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(2);
                    params.add(new BasicNameValuePair("access_key", getAccessKey(proxyNodeId)));
                    params.add(new BasicNameValuePair("proxy_id", proxyNodeId));
                    postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); // No I18N
                    HttpResponse httpResponse = httpClient.execute(postRequest); 
                    String resp = EntityUtils.toString(httpResponse.getEntity());  
                    Criteria deleteCriteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), node.getString("PROXY_NODE_ID"), QueryConstants.EQUAL);
                    // The reply is checked only for the substring "sSTATUS". The node row and its
                    // cluster params are removed only in that case.
                    if (resp != null && resp.contains("sSTATUS")) {
                        logger.log(Level.INFO, "Access Gateway Cluster Removed successfully."); // No I18N
                        ClusterUtil.removeClusterParam(node.getString("PROXY_NODE_ID") + "_CERTIFICATE_CHECKSUM");
                        ClusterUtil.removeClusterParam(node.getString("PROXY_NODE_ID") + "_DOWNTIME_NOTIFIED");
                        DBUtil.deleteRow("ADSStandaloneReverseProxyNodes", deleteCriteria);
                        successCount = successCount + 1;
                    }
                }
            }
            // With no configured nodes, 0 equals 0 and the success branch runs, including
            // removeProxyConfig() unless it is skipped.
            if (successCount == revProxyDetails.length()) {
                syncResponse.put("sSTATUS", rb.getString("ads.cluster.client.status.success.reverse_proxy_removed"));
                // removeAllReverseProxyConfig passes true here because it performs its own
                // teardown afterwards.
                if (!skipRemoveAccessMode) {
                    removeProxyConfig();
                }
            } else {
                JSONObject rowData = new JSONObject();
                rowData.put("STATUS", "Down");
                // A null criteria marks every remaining row Down, including nodes that were
                // reachable but answered without sSTATUS.
                DBUtil.updateRow("ADSStandaloneReverseProxyNodes", (Criteria) null, rowData);
                syncResponse.put("eSTATUS", rb.getString("ads.cluster.sync.communication_failure_in_nodes"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in removeStandAloneReverseProxy() from UI", e);
            syncResponse.put("eSTATUS", rb.getString("ads.cluster.sync.communication_failure_in_nodes"));
        }
        return syncResponse;
    }

    /**
     * Method for removing the Access Gateway Cluster Node Configurations.
     *
     * @param rb the ADS Resource Bundle Object.
     */
    public static void removeAllReverseProxyConfig(ADSResourceBundle rb) {
        try {
            // The result is ignored. The scheduler is disabled and the details row deleted even
            // when some nodes could not be removed. Unlike removeProxyConfig(), the cluster access
            // mode is not cleared here.
            removeStandAloneReverseProxy(rb, true);
            Long scheduleID = SchedulerUtil.getScheduleID("ReverseProxyScheduler");
            com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.changeStatus(scheduleID, "0");
            DBUtil.deleteRow("ADSStandaloneReverseProxyDetails", null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in removeAllReverseProxyConfig()", e);
        }
    }

    /**
     * @return trust managers that accept every certificate.
     */
    public static TrustManager[] getADSTrustManager() {
        // Every check method is empty, so no certificate chain is rejected, and getAcceptedIssuers
        // returns null.
        TrustManager[] trustAllCerts = new TrustManager[]{new X509ExtendedTrustManager() {
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket) throws CertificateException {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType, Socket socket) throws CertificateException {
            }
        }};
        return trustAllCerts;
    }

    /**
     * Method for retrieving secure tokens from database.
     *
     * @param proxyId the node id.
     * @return the JSON Object containing secure tokens.
     */
    protected static synchronized JSONObject retrieveSecureTokens(String proxyId) {
        JSONObject secureToken = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId, QueryConstants.EQUAL);
            Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyNodes", criteria);
            if (row != null) {
                // Keys that are null, for example after invalidation, are left out of the result,
                // because org.json drops a null value on put. An unknown node gives an empty
                // object.
                secureToken.put("access_key", (String) row.get("ACCESS_KEY"));
                secureToken.put("encryption_key", (String) row.get("ENCRYPTION_KEY"));
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in retrieveSecureTokens()", e);
        }
        return secureToken;
    }

    /**
     * Method for checking the access key.
     * The received access key is decrypted with the stored encryption key and compared with the stored access key.
     *
     * @param accessKey the access key.
     * @param proxyId   the node id.
     * @throws Exception if the access key is not valid.
     */
    protected static void isAccessKeyAuthenticated(String accessKey, String proxyId) throws Exception {
        if (accessKey == null || accessKey.equalsIgnoreCase("")) {
            throw new LoginException("RP001");
        }
        Criteria c = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId, QueryConstants.EQUAL);
        Iterator rows = DBUtil.getRows("ADSStandaloneReverseProxyNodes", c);
        if (rows != null) {
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String token, encryptionKey = (String) row.get("ENCRYPTION_KEY"), accessKeyInDB = (String) row.get("ACCESS_KEY");
                boolean inValidAccessKey = true;
                // A row with a null key is always rejected, which is the state left by
                // invalidateAccessAndEncryptionKey. A decrypt failure propagates to the caller.
                if (encryptionKey != null && accessKeyInDB != null) {
                    token = decrypt(accessKey, encryptionKey);
                    inValidAccessKey = !(token.equals(accessKeyInDB));
                }
                if (inValidAccessKey) {
                    throw new LoginException("RP001");
                }
            }
        } else {
            throw new LoginException("RP001");
        }
    }

    /**
     * Method for getting the stored access key, for sending to proxy nodes for verification.
     *
     * @param proxyNodeId the node id.
     * @return the encrypted access key.
     */
    public static synchronized String getAccessKey(String proxyNodeId) {
        String encryptedAccessKey = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyNodeId, QueryConstants.EQUAL);
            Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyNodes", c);
            if (row != null) {
                String accessKey = (String) row.get("ACCESS_KEY");
                String encryptionKey = (String) row.get("ENCRYPTION_KEY");
                // The access key travels encrypted with the node's own encryption key.
                // isAccessKeyAuthenticated reverses this by decrypting with the stored key.
                encryptedAccessKey = encrypt(accessKey, encryptionKey);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getAccessKey()", e);
        }
        return encryptedAccessKey;
    }

    /**
     * Decrypt the given Cipher Text.
     *
     * @param cipherText the cipher text.
     * @param salt       the salt text.
     * @return the decrypted text output.
     * @throws Exception if decryption fails.
     */
    public static String decrypt(String cipherText, String salt) throws Exception {
        // Callers pass the node's ENCRYPTION_KEY as the salt. A new cipher instance is created for
        // every call.
        AES256BlockCipher aes256BlockCipher = new AES256BlockCipher();
        return aes256BlockCipher.decrypt(cipherText, salt);
    }

    /**
     * Encrypt the given plain text.
     *
     * @param plainText the plain text.
     * @param salt      salt
     * @return the encrypted text output.
     * @throws Exception if encryption fails.
     */
    public static String encrypt(String plainText, String salt) throws Exception {
        AES256BlockCipher aes256BlockCipher = new AES256BlockCipher();
        return aes256BlockCipher.encrypt(plainText, salt);
    }

    /**
     * Method to check whether the proxy node is already configured or not from the database.
     *
     * @param proxyNodeId the node id.
     * @return true if configured else false.
     */
    public static boolean isProxyNodeConfigured(String proxyNodeId) {
        // The lookup is not wrapped in a try block, so any exception reaches the caller.
        Criteria c = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyNodeId, QueryConstants.EQUAL);
        Iterator rows = DBUtil.getRows("ADSStandaloneReverseProxyNodes", c);
        return rows.hasNext();
    }

    /**
     * Disables all context and port based reverse proxies when no Access Gateway node is running.
     *
     * @throws DataAccessException
     */
    public static void disableContextAndPortBasedReverseProxies() throws DataAccessException {
        try {
            Criteria c = new Criteria(new Column("ADSStandaloneReverseProxyNodes", "STATUS"), "Running", QueryConstants.EQUAL);
            DataObject d = DataAccess.get("ADSStandaloneReverseProxyNodes", c);
            Iterator it = d.getRows("ADSStandaloneReverseProxyNodes");
            // Any node still Running leaves the reverse proxies enabled. Failures are logged, not
            // thrown, despite the throws clause.
            if (it.hasNext()) {
                return;
            }
            com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler.disableAllReverseProxies();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updateContextAndPortBasedReverseProxies()", e);
        }
    }

}
