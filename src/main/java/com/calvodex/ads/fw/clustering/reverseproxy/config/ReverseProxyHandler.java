/*
 * Manages the reverse-proxy gateway nodes registered with this server. It keeps one shared details
 * row (installation token, public access URL, sync flag) and one row per proxy node with its own
 * access and encryption keys. preCheck validates a registration before addStandaloneProxyDetails
 * stores it. sync and syncAllNodes build each node's payload (cluster node list plus matching
 * keystore keys, encrypted with that node's encryption key), post it to the node and record the
 * result. Per-node cluster params "<id>_CERTIFICATE_CHECKSUM" and "<id>_DOWNTIME_NOTIFIED" decide
 * whether certificates are resent and whether a downtime mail goes out. Most methods catch and log
 * exceptions and return null, false or an empty object.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.LoadBalancerPreCheck;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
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
 * All members are static. The methods marked synchronized share the class lock, so token
 * generation, key invalidation, key reads and single-node removal do not interleave with each
 * other.
 */
public class ReverseProxyHandler {

	private static Logger logger 						= Logger.getLogger("ADSLogger");
	/**
	 * Shared by preCheck and removeProxyConfig(String) to turn RP codes into error response
	 * objects.
	 */
	private static ReverseProxyErrorHandler errorHandler 	= new ReverseProxyErrorHandler();

	/**
	 * Retrieves the auth token for Access Gateway Cluster.
	 *
	 * @return String - Auth token
	 */
	public static String getAuthToken() {
		// Stays null if the read throws, so callers may receive null.
		String token = null;
		try {
			// Reads INSTALLATION_KEY from the single details row; no criteria is given, so the
			// table is treated as holding one row.
			token = (String) DBUtil.getColumnValue("ADSStandaloneReverseProxyDetails", "INSTALLATION_KEY", null, false);

			// A missing token is created on first use, and creating one also clears every node's
			// access and encryption keys.
			if (token == null) {
				token = generateAndStoreNewToken();
			}

		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getAuthToken()", ex);
		}

		return token;
	}

	/**
	 * Determines whether synchronization is enabled for Access Gateway Cluster
	 *
	 * @return boolean - synchronization status
	 */
	public static boolean isSyncEnabled() {
		boolean isSyncEnabled = false;
		try {
			// A null column value fails the cast-and-unbox to boolean; the exception is caught, so
			// the method then returns false.
			isSyncEnabled = (Boolean) DBUtil.getColumnValue("ADSStandaloneReverseProxyDetails", "IS_SYNC_ENABLED", null);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in isSyncEnabled()", ex);
		}

		return isSyncEnabled;
	}
	
	/**
	 * Generates a new auth token for Access Gateway Cluster and updates it in the database.
	 *
	 * @return String - the newly generated auth token
	 */
	protected synchronized static String generateAndStoreNewToken() {
		// Synchronized so that two first-time callers of getAuthToken do not both write different
		// tokens.
		String token = null;
		try {
			token = createToken();
			// Inserts the details row when none exists and otherwise overwrites only
			// INSTALLATION_KEY, keeping the access URL and sync flag.
			Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyDetails",null);
			if (row == null) {
				JSONObject rowJsonObject = new JSONObject();
				rowJsonObject.put("INSTALLATION_KEY", token);
				DBUtil.addRow("ADSStandaloneReverseProxyDetails", rowJsonObject);
			} else {
				DBUtil.updateColumn("ADSStandaloneReverseProxyDetails",null, "INSTALLATION_KEY", token);
			}
			logger.log(Level.INFO, "New Auth token for Access Gateway Cluster generated and stored successfully." );
			// Runs after the new token is stored. Old node keys then fail
			// isAccessKeyAuthenticated, which rejects any row whose keys are null.
			invalidateAccessAndEncryptionKey();
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in generateAndStoreNewToken()", ex);
		}

		return token;
	}

	private synchronized static void invalidateAccessAndEncryptionKey(){
		try {
			//Existing access and encryption key are invalidated for all the registered reverse proxies
			DBUtil.updateRows("ADSStandaloneReverseProxyNodes", null, "ACCESS_KEY", null);
			DBUtil.updateRows("ADSStandaloneReverseProxyNodes", null, "ENCRYPTION_KEY", null);
		}catch (Exception ex) {
			logger.log(Level.INFO, "Exception in invalidateAccessAndEncryptionKey()", ex);
		}
	}

	/**
	 * Validates configuration requests for Access Gateway Cluster before a node is added or updated.
	 *
	 * @param proxyConfig Proxy configuration details
	 * @param isUpdate Indicates whether the request is for an update (sync) or generating proxy config file
	 * @return JSONObject - Result of the validation
	 */
	protected static JSONObject preCheck(JSONObject proxyConfig, boolean isUpdate) {
		// Checks run in a fixed order and the first failure returns its RP code. Missing license
		// gives RP002. With no nodes, HA gives RP015. For a new registration, a node id already
		// stored gives RP013, a new host at the node limit gives RP003 and a build mismatch gives
		// RP004. An access URL mismatch gives RP005, and an update for an unknown node gives
		// RP006.
		JSONObject responseJSON = new JSONObject();
		try {
			if (!isProxyLicenseAvailable()) {
				return errorHandler.getErrorResponse("RP002");
			}
			Long nodeCount = getNodeCount();
			// A null count, returned when counting fails, is handled like an empty node table.
			if (nodeCount == null || nodeCount == 0) {

				if (HAHandler.isHAEnabled()) {
					return errorHandler.getErrorResponse("RP015");
				}

				LoadBalancerPreCheck lbPreCheckInterface = ClusterHandler.getLBPrecheckInterface();
				// May throw an exception whose message starts with
				// "ads.cluster.smartcard.precheck"; the catch block turns that into RP017 instead
				// of RP007.
				lbPreCheckInterface.configureAccessGatewayPreCheck();
			} else {
				// The limit and version checks apply only to new registrations, not to updates
				// from nodes already added.
				if (!isUpdate) {
					if (isProductAlreadyConfigured(proxyConfig)) {
						return errorHandler.getErrorResponse("RP013");
					}
					// A host that is already stored is re-registering and replaces its own row, so
					// it does not count against the node limit.
					if (!isFromConfiguredProxy(proxyConfig)) {
						int maxNodeLimit = Integer.parseInt(ObjectFactory.getServiceProperty("ads.cluster.access_gateway_cluster.max_node_limit", "2"));
						// Exact equality after unboxing: with the default limit "2" and two stored
						// nodes, a third host is refused.
						if (nodeCount == maxNodeLimit) {
							return errorHandler.getErrorResponse("RP003");
						}
					}

					if (!isCompatibleVersion(proxyConfig)) {
						return errorHandler.getErrorResponse("RP004");
					}
				}
				// force_update skips the URL check. For an update it is enforced only when two or
				// more nodes exist, so a lone node may report a new access URL; every new
				// registration must match.
				if (!proxyConfig.optBoolean("force_update", false) && (!isUpdate || nodeCount >= 2 ) && !isAccessUrlMatched(proxyConfig)) {
					return errorHandler.getErrorResponse("RP005");
				}
			}
			// Also reached when no nodes exist: an update then finds no row and fails with RP006.
			if (isUpdate && !isNodeConfigured(proxyConfig)) {
				return errorHandler.getErrorResponse("RP006");
			}
			responseJSON.put("sSTATUS", "ads.common.text.success");
		} catch (Exception ex) {
			if(ex.getMessage() != null && ex.getMessage().startsWith("ads.cluster.smartcard.precheck"))
			{
				responseJSON = errorHandler.getErrorResponse("RP017");
			}
			else {
				responseJSON = errorHandler.getErrorResponse("RP007");
				logger.log(Level.INFO, "Exception in preCheck()", ex);
			}
		}

		return responseJSON;
	}

	/**
	 * Validates the Installation Key for Access Gateway Cluster during synchronization.
	 *
	 * @param authToken Auth token for authentication
	 * @param hashDate Request time in milliseconds, part of the hashed data
	 * @param reqMethod Request method for authentication
	 * @throws Exception if the request is not authenticated
	 */
	protected static void isInstallationKeyAuthenticated(String authToken, String hashDate, String reqMethod) throws Exception {
		// Returns normally when authenticated and otherwise throws LoginException("RP001"). A
		// non-numeric hashDate throws NumberFormatException from Long.parseLong instead.
		if (StringUtil.isNullOrEmpty(authToken) || StringUtil.isNullOrEmpty(hashDate) || StringUtil.isNullOrEmpty(reqMethod)) {
			throw new LoginException("RP001");
		}
		// If no token is stored yet, this call generates one and clears all node keys.
		String token = getAuthToken();
		// The absolute difference accepts request times up to 300000 ms before or after this
		// server's clock.
		long timeDelay = Math.abs(System.currentTimeMillis() - Long.parseLong(hashDate));
		if (timeDelay > 300000) {//Reject requests if delayed more than 5 mins
			throw new LoginException("RP001");
		} else {
			StringBuilder hashData = new StringBuilder();
			hashData.append(hashDate);
			hashData.append(reqMethod);
			// The expected value is an HMAC-SHA256 of hashDate followed by reqMethod, keyed with
			// the installation token; for hashDate "1000" and reqMethod "POST", the hashed text is
			// "1000POST".
			token = CipherUtil.getHmacSHA256Hash(hashData.toString(), token);
			if (authToken.equals(token)) {
				return;
			}
		}
		throw new LoginException("RP001");
	}

	/**
	 * Produces the installation token and each node's access and encryption keys: 24 random bytes
	 * give a 32-character Base64 string without padding. Returns null if generation fails.
	 */
	private static String createToken() {
		String token = null;
		try {
			SecureRandom secureRandom = new SecureRandom();
			byte[] randomBytes = new byte[24];
			secureRandom.nextBytes(randomBytes);
			token = Base64.encodeBase64String(randomBytes);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in createToken()", ex);
		}

		return token;
	}

	/**
	 * Removes configuration details of a particular Access Gateway Cluster from ADS.
	 *
	 * @param proxyId - proxyId from the table being removed
	 */
	protected synchronized static JSONObject removeProxyConfig(String proxyId) {
		// Removing the only node is refused with RP014 while clustering is enabled. Otherwise the
		// node row and its two cluster params are dropped. When no nodes remain, the shared
		// configuration is torn down as well, and any failure is reported as RP009.
		JSONObject responseJSON = new JSONObject();
		try {
			Long nodeCount = getNodeCount();
			if(ClusterUtil.isClusteringEnabled() && (nodeCount!=null && nodeCount==1)){
				responseJSON  = errorHandler.getErrorResponse("RP014");
				return responseJSON;
			}
			DBUtil.deleteRow("ADSStandaloneReverseProxyNodes", new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId, QueryConstants.EQUAL));
			ClusterUtil.removeClusterParam(proxyId + "_CERTIFICATE_CHECKSUM");
			ClusterUtil.removeClusterParam(proxyId + "_DOWNTIME_NOTIFIED");

			// removing the details from other table
			nodeCount = getNodeCount();
			// The recount happens after the delete, so removing the last node leads to
			// removeProxyConfig().
			if (nodeCount == null || nodeCount < 1) {
				removeProxyConfig();
			}

			responseJSON.put("sSTATUS", "ads.common.text.success");
		} catch (Exception ex) {
			responseJSON = errorHandler.getErrorResponse("RP009");
			logger.log(Level.INFO, "Exception in removeProxyConfig()", ex);
		}

		return responseJSON;
	}

	/**
	 * Tears down the shared setup: disables the ReverseProxyScheduler schedule, clears the access
	 * mode when clustering is off, and deletes the details row.
	 */
	public static void removeProxyConfig() {
		try {
			Long scheduleID = SchedulerUtil.getScheduleID("ReverseProxyScheduler");
			try {
				// A failure here is rethrown and caught by the outer block, so the access mode and
				// details row are then left unchanged.
				com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.changeStatus(scheduleID, "0");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			if(!ClusterUtil.isClusteringEnabled()){
				ClusterUtil.removeClusterConfigVsAccessMode();
			}

			DBUtil.deleteRow("ADSStandaloneReverseProxyDetails", null);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in removeProxyConfig()", ex);
		}
	}

	/**
	 * Stores proxy server details in the ADS database during the addition of an Access Gateway Cluster.
	 *
	 * @param proxyServerConfig proxyServerConfig Configuration details of the Access Gateway Cluster to be stored in the database
	 */
	protected static void addStandaloneProxyDetails(JSONObject proxyServerConfig) {
		// Writes the access URL only for the first node. Every later node must match it, as
		// enforced in preCheck, so it is not rewritten here.
		try {
			Long nodeCount = getNodeCount();
			if(nodeCount==null || nodeCount < 1) {
				JSONObject rowData = new JSONObject();
				rowData.put("ACCESS_HOST", proxyServerConfig.optString("proxy_host"));
				rowData.put("PROXY_PORT", proxyServerConfig.optString("proxy_port"));
				rowData.put("PROXY_PROTOCOL", proxyServerConfig.optString("proxy_protocol"));
				// Updates the details row created with the installation token; the null criteria
				// applies the update to every details row.
				DBUtil.updateRow("ADSStandaloneReverseProxyDetails", (Criteria) null, rowData);
			}

			JSONObject rowData = new JSONObject();
			rowData.put("PROXY_NODE_ID", proxyServerConfig.optString("proxy_id"));
			rowData.put("PROXY_ID", getProxyId());
			// Stores whichever of host, canonical host or IP answered first, falling back to the
			// canonical host name.
			rowData.put("PROXY_SERVER_IP", getReachableHostName(proxyServerConfig.optString("actual_host"),proxyServerConfig.optString("actual_cn_host"),proxyServerConfig.optString("actual_ip")));//To get the reachable hostname
			rowData.put("STATUS", "Running");
			rowData.put("BUILD_NUMBER", proxyServerConfig.optLong("build_number"));
			rowData.put("LAST_SYNC_TIME", String.valueOf(System.currentTimeMillis()));
			// Each registration issues fresh keys, replacing any keys the node held before.
			rowData.put("ACCESS_KEY", createToken());
			rowData.put("ENCRYPTION_KEY", createToken());
			// Re-registration from a known host updates the row whose PROXY_SERVER_IP equals any
			// of the three host forms, instead of inserting a duplicate.
			if (isFromConfiguredProxy(proxyServerConfig)) {
				Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_SERVER_IP"), proxyServerConfig.optString("actual_host"), QueryConstants.EQUAL);
				criteria = criteria.or(new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_SERVER_IP"), proxyServerConfig.optString("actual_cn_host"), QueryConstants.EQUAL));
				criteria = criteria.or(new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_SERVER_IP"), proxyServerConfig.optString("actual_ip"), QueryConstants.EQUAL));
				DBUtil.updateRow("ADSStandaloneReverseProxyNodes", criteria, rowData);
			} else {
				DBUtil.addRow("ADSStandaloneReverseProxyNodes", rowData);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in addStandaloneProxyDetails()", ex);
		}

	}

	/**
	 * Updates the proxy details in the database based on the retrieved proxy data during Access Gateway Cluster sync.
	 *
	 * @param proxyDetails JSONObject containing the proxy details to be updated
	 * @param regenerateKeys whether new access and encryption keys are generated for the node
	 */
	protected static void updateReverseProxyDetails(JSONObject proxyDetails, boolean regenerateKeys) {
		// Called from sync with the proxy's response. It overwrites the shared access URL with the
		// values the proxy reports, then marks the node Running with its new build number and sync
		// time.
		try {
			String proxyId = proxyDetails.optString("proxy_id");

			JSONObject rowData = new JSONObject();
			rowData.put("ACCESS_HOST", proxyDetails.optString("proxy_host"));
			rowData.put("PROXY_PORT", proxyDetails.optString("proxy_port"));
			rowData.put("PROXY_PROTOCOL", proxyDetails.optString("proxy_protocol"));
			DBUtil.updateRow("ADSStandaloneReverseProxyDetails", (Criteria) null, rowData);

			Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId, QueryConstants.EQUAL);
			JSONObject nodeData = new JSONObject();
			nodeData.put("STATUS", "Running");
			nodeData.put("BUILD_NUMBER", proxyDetails.optLong("build_number"));
			nodeData.put("LAST_SYNC_TIME", String.valueOf(System.currentTimeMillis()));
			// sync passes false, so the node keeps the keys it already holds and its next request
			// still authenticates.
			if(regenerateKeys) {
				nodeData.put("ACCESS_KEY", createToken());
				nodeData.put("ENCRYPTION_KEY", createToken());
			}
			DBUtil.updateRow("ADSStandaloneReverseProxyNodes", criteria, nodeData);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in updateReverseProxyDetails()", ex);
		}
	}


	/**
	 * Finds the reachable hostname from the provided hostnames and IP address
	 * Lists all the host names and IP tries to ping them and returns the reachable one
	 * If none is reachable then returns the canonical host name
	 *
	 * @param hostName Hostname as received
	 * @param canonicalHostName Canonical hostname 
	 * @param ip IP address of the host
	 * @return The reachable hostname, or the canonical hostname if none are reachable
	 */
	private static String getReachableHostName(String hostName,String canonicalHostName, String ip)
	{
		// Candidates are tried in order: hostName by InetAddress reachability (5 s), hostName by
		// native ping, canonicalHostName by reachability (5 s), then ip by native ping. The two
		// reachability probes alone can take up to 10 seconds.
		try {
			try {
				if (InetAddress.getByName(hostName).isReachable(5000)) {
					return hostName;
				}
			}catch (IOException e) {
				logger.log(Level.INFO, "", e);
			}
			if (ADSNativeHandler.pingIP(hostName)) {
				return hostName;
			}
			try {
				if (InetAddress.getByName(canonicalHostName).isReachable(5000)){
					return canonicalHostName;
				}
			}catch (IOException e) {
				logger.log(Level.INFO, "", e);
			}
			if (ADSNativeHandler.pingIP(ip)) {
				return ip;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getReachableHostName()", e);
		}
		return canonicalHostName;
	}

	/**
	 * Retrieves the unique Proxy ID from the  [ADSStandaloneReverseProxyDetails] table.
	 * Each proxy has a unique Proxy ID for identification within ADS.
	 *
	 * @return Long - Unique Proxy ID
	 */
	public static Long getProxyId() {

		Long proxyId = null;

		try {
			Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyDetails", (Criteria) null);

			if (row != null) {
				// PROXY_ID comes from the shared details row, so every node row added gets the
				// same value.
				proxyId = (Long) row.get("PROXY_ID");
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getProxyId()", ex);
		}

		return proxyId;
	}

	/**
	 *
	 * @return number of Access Gateway nodes
	 */
	public static Long getNodeCount() {
		Long nodeCount = null;

		try {
			// Counts all node rows. Callers treat the null returned on failure the same as zero.
			nodeCount = com.calvodex.ads.fw.db.util.DBUtil.getCount("ADSStandaloneReverseProxyNodes",(Criteria) null);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in nodeCount()", ex);
		}
		return nodeCount;
	}

	public static boolean isProxyLicenseAvailable() throws Exception {
		// Exceptions propagate; preCheck catches them and reports RP007.
		return ObjectFactory.getInstance().getLicenseAdapter().isModuleLicensed("CLUSTERED_PROXY");
	}

	/**
	 * Compares the requester's build_number with the first stored node only; a missing
	 * build_number reads as 0. A null stored BUILD_NUMBER fails the unboxing, which is caught, so
	 * the result stays true.
	 */
	private static boolean isCompatibleVersion(JSONObject config) {
		boolean status = true;
		try {
			Row row = null;
			Criteria criteria = (Criteria) null;
			row = DBUtil.getFirstRow("ADSStandaloneReverseProxyNodes", criteria);
			if (row != null) {
				Long buildNumber = (Long) row.get("BUILD_NUMBER");
				if (config.optLong("build_number") != buildNumber) {
					status = false;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in isCompatibleVersion()", ex);
		}
		return status;
	}

	/**
	 * configured_proxy_id is JSON array text of node ids. A case-insensitive match with any stored
	 * PROXY_NODE_ID returns true; for example ["a1","b2"] against a stored "A1" does. Any parse or
	 * read failure gives false.
	 */
	private static boolean isProductAlreadyConfigured(JSONObject config) {

		try {
			if(config.has("configured_proxy_id") && !config.getString("configured_proxy_id").isEmpty()) {

				JSONArray configuredProxyId = new JSONArray(config.getString("configured_proxy_id"));
				Criteria criteria = (Criteria) null;
				Iterator rows = DBUtil.getRows("ADSStandaloneReverseProxyNodes", criteria);
				if (rows != null) {
					while (rows.hasNext()) {
						Row row = (Row) rows.next();
						String nodeId = (String) row.get("PROXY_NODE_ID");
						for (int i = 0; i < configuredProxyId.length(); i++) {
							if (nodeId.equalsIgnoreCase(configuredProxyId.getString(i))) {
								return true;
							}
						}
					}
				}

			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in isProductAlreadyConfigured()", ex);
		}
		return false;
	}

	/**
	 * Matches when host, canonical host or IP equals any stored PROXY_SERVER_IP, ignoring case.
	 * addStandaloneProxyDetails uses the same three forms to choose the row it updates.
	 */
	static boolean isFromConfiguredProxy(JSONObject config) {

		try {
			Criteria criteria = (Criteria) null;
			Iterator rows = DBUtil.getRows("ADSStandaloneReverseProxyNodes", criteria);
			if (rows != null) {

				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					String actualHost = (String) row.get("PROXY_SERVER_IP");

					if (config.optString("actual_host").equalsIgnoreCase(actualHost) || config.optString("actual_cn_host").equalsIgnoreCase(actualHost) || config.optString("actual_ip").equalsIgnoreCase(actualHost)) {
						return true;
					}
				}
			}
		}catch (Exception ex) {
			logger.log(Level.INFO, "Exception in isFromConfiguredProxy()", ex);
		}
		return false;
	}

	/**
	 * Host and protocol are compared ignoring case and the port numerically. With no details row,
	 * or if the stored port is null and the unboxing throws, the result is false.
	 */
	private static boolean isAccessUrlMatched(JSONObject config) {

		boolean status = false;
		try {
			Row row = null;
			Criteria criteria = (Criteria) null;
			row = DBUtil.getFirstRow("ADSStandaloneReverseProxyDetails", criteria);
			if (row != null) {
				String accessHost = (String) row.get("ACCESS_HOST");
				Integer proxyPort = (Integer) row.get("PROXY_PORT");
				String proxyProtocol = (String) row.get("PROXY_PROTOCOL");
				if (config.optString("proxy_host").equalsIgnoreCase(accessHost) && config.optLong("proxy_port") == proxyPort && config.optString("proxy_protocol").equalsIgnoreCase(proxyProtocol)) {
					status = true;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in isAccessUrlMatched()", ex);

		}
		return status;
	}

	protected static String getAccessHost() {
		String accessHost = null;

		try {
			Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyDetails", (Criteria) null);

			if (row != null) {
				accessHost = (String) row.get("ACCESS_HOST");
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getAccessHost()", ex);
		}

		return accessHost;
	}

	/**
	 * A request without proxy_id searches for an empty id.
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
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in isNodeConfigured()", ex);
		}
		return status;
	}

	/**
	 * The payload always holds the node lists, the sticky cookie name and the product name.
	 * Keystore keys are added only when SSL is on and this node has no stored checksum or the
	 * keystore file's SHA-2 sum has changed since the last send.
	 */
	protected static JSONObject getConfig(String accessHost, String proxyId) {
		JSONObject config = new JSONObject();
		try {
			config = getReverseProxySyncDetails(proxyId);
			// The sticky cookie name is derived from the product tag.
			config.put("sticky_cookie", "proxycookie_" + CommonUtil.getProductTagName());
			SSLInterface sslHandler = ADSObjectBuilder.getInstance().getSSLImpl();
			if(sslHandler.isSSLEnabled()) {
				if (ClusterHandler.getClusterParam(proxyId + "_CERTIFICATE_CHECKSUM") == null) {
					// getCertificates stores a checksum only when some key matches the access
					// host. With no match, the keystore is scanned again on every sync.
					config = JSONUtil.mergeJSONObject(config, getCertificates(sslHandler, accessHost, proxyId));
				} else {
					File keyStoreFile = new File(System.getProperty("server.home") + File.separator + sslHandler.getKeystoreFile());
					if (!ClusterHandler.getClusterParam(proxyId + "_CERTIFICATE_CHECKSUM").equals(CipherUtil.getSHA2Sum(keyStoreFile))) {
						config = JSONUtil.mergeJSONObject(config, getCertificates(sslHandler, accessHost, proxyId));
					}
				}
			}
			config.put("product_name", CommonUtil.getProductName());
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getConfig()", ex);
		}
		// If an exception occurs partway, the fields added so far are returned.
		return config;
	}


	/**
	 * Lists every cluster node and encrypts the list with this proxy node's ENCRYPTION_KEY. Both
	 * list keys are always present: the one for the clustering type holds the encrypted string and
	 * the other an empty array. For example, LOAD_BALANCING with three nodes gives an encrypted
	 * loadbalancing_nodes and an empty failover_nodes.
	 */
	public static JSONObject getReverseProxySyncDetails(String proxyId) throws Exception {

		JSONObject proxyDetails = new JSONObject();
		JSONArray arr = new JSONArray();
		Criteria c = new Criteria(
				Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId,
				QueryConstants.EQUAL);
		String encryptionKey = (String) DBUtil.getColumnValue("ADSStandaloneReverseProxyNodes", "ENCRYPTION_KEY",c);
		List<Map<String, Object>> allNode = ClusterUtil.getAllNodeDetails();
		Iterator it = allNode.iterator();
		while (it.hasNext()) {
			Map<String, Object> node = (Map<String, Object>) it.next();
			JSONObject nod = new JSONObject();
			nod.put("status", node.get("STATUS"));
			nod.put("is_primary", node.get("IS_PRIMARY"));
			nod.put("port", node.get("NODE_PORT"));
			nod.put("host", node.get("NODE_IP"));
			nod.put("protocol", node.get("NODE_PROTOCOL"));
			try {
				// A name that cannot be resolved just leaves "ip" out for that node.
				nod.put("ip", InetAddress.getByName((String) node.get("NODE_IP")).getHostAddress());
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception in getNodeDetailsForReverseProxy()", e);
			}
			// Exact, case-sensitive comparison with "https".
			nod.put("is_ssl", node.get("NODE_PROTOCOL").equals("https"));
			arr.put(nod);
		}

		// A single cluster node, or any type other than these two, sends two empty arrays.
		if (ClusterUtil.getClusteringType().equals("LOAD_BALANCING") && arr.length()>1){
			proxyDetails.put("loadbalancing_nodes",encrypt(arr.toString(), encryptionKey));
			proxyDetails.put("failover_nodes", new JSONArray());
		} else if (ClusterUtil.getClusteringType().equals("FAILOVER") && arr.length()> 1){
			proxyDetails.put("failover_nodes", encrypt(arr.toString(), encryptionKey));
			proxyDetails.put("loadbalancing_nodes", new JSONArray()) ;
		} else {
			proxyDetails.put("failover_nodes", new JSONArray());
			proxyDetails.put("loadbalancing_nodes", new JSONArray()) ;
		}
		return proxyDetails;
	}

	/**
	 * Each certificate becomes its DER encoding in URL-safe Base64, kept in chain order. A failure
	 * returns the entries converted so far.
	 */
	private static JSONArray formatCertificateChain(Certificate[] certificates) {
		JSONArray certs = new JSONArray();
		try {
			for(int i = 0 ; i < certificates.length ; i++) {
				Certificate certificate = certificates[i];
				certs.put((new String(Base64.encodeBase64URLSafeString(certificate.getEncoded()))));
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in formatCertificateChain()", ex);
		}
		return certs;
	}

	/**
	 * Retrieves certificate details from the given SSL handler.
	 *
	 * This method reads the keystore of the provided SSL handler and collects the
	 * keys and certificate chain of the entries whose CN or SANs match the access host.
	 * When any are found, the keystore checksum is stored and the details are returned encrypted.
	 *
	 * @param sslHandler The SSL interface handler containing SSL parameters and required certificate details.
	 * @return JSONObject containing certificate details.
	 */
	protected static JSONObject getCertificates(SSLInterface sslHandler, String accessHost, String proxyId) {

		// Only key entries whose certificate is X.509 are considered. An entry matches when its CN
		// or one of its SANs equals the access host ignoring case, or matches it as a wildcard
		// pattern. Each match adds that alias's private key to the result.
		JSONObject certificateDetails = new JSONObject();
		Certificate[] chain = null;
		JSONObject allCerts = new JSONObject();
		FileInputStream fis = null;
		String encryptionKey = null;
		try {
			Criteria c = new Criteria(
					Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId,
					QueryConstants.EQUAL);
			encryptionKey = (String) DBUtil.getColumnValue("ADSStandaloneReverseProxyNodes", "ENCRYPTION_KEY",c);

			File keyStoreFile = new File(System.getProperty("server.home") + File.separator + sslHandler.getKeystoreFile());
			// The same keystore password is used to open the store and to read each private key.
			char[] keystorePassword = sslHandler.getKeystorePass().toCharArray();
			fis = new FileInputStream(keyStoreFile);
			KeyStore keystore = KeyStore.getInstance(sslHandler.getKeystoreType());
			keystore.load(fis, keystorePassword);

			Enumeration<String> aliases = keystore.aliases();

			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keystore.isKeyEntry(alias)) {
					Certificate primaryCert = keystore.getCertificate(alias);
					if(primaryCert instanceof X509Certificate) {
						X509Certificate x509Certificate = (X509Certificate) primaryCert;
						String cnName = CertificateUtil.getCNFromCertificate(x509Certificate);
						JSONArray sanNames = CertificateUtil.getSubjectAlternativeNames(x509Certificate);
						boolean isAccessHostMatched = false;

						// Check if access host matches the Common Name (CN)
						if (cnName != null) {
							if (accessHost.equalsIgnoreCase(cnName)) {
								isAccessHostMatched = true;
							} else if (cnName.contains("*") && validateWildcardHostname(cnName, accessHost)) {
								isAccessHostMatched = true;
							}
						}

						// Check if the access host matches one of the Subject Alternative Names (SANs)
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

						// If access host is matched either in CN or SANs
						if (isAccessHostMatched) {
							Key key = keystore.getKey(alias, keystorePassword);
							// Keys are stored under their alias, so several matching aliases each
							// contribute one entry.
							allCerts.put(alias, Base64.encodeBase64URLSafeString(key.getEncoded()));
							// Overwritten on each match, so only the chain of the last matching
							// alias in enumeration order is sent.
							chain = keystore.getCertificateChain(alias);
						}
					}
				}
			}

			// With no match, nothing is stored and the result stays empty, so getConfig adds no
			// certificate fields.
			if (!allCerts.isEmpty()) {
				// Recording the checksum lets getConfig skip this scan until the keystore file
				// changes; sync clears it again if the send fails.
				ClusterHandler.setClusterParam(proxyId + "_CERTIFICATE_CHECKSUM", CipherUtil.getSHA2Sum(keyStoreFile));
				certificateDetails.put("certificate_modified", true);
				certificateDetails.put("certificates", encrypt(allCerts.toString(), encryptionKey));
				logger.log(Level.INFO, "Certificates are fetched successfully during Access Gateway sync.");
				if(chain != null) {
					certificateDetails.put("certificate_chain", encrypt(formatCertificateChain(chain).toString(), encryptionKey));
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getCertificates()", ex);
		} finally {
			CommonUtil.closeSilently(fis);
		}
		return certificateDetails;
	}

	/**
	 * "*.example.com" becomes ^[^.]*\.example\.com$, which matches "a.example.com" but not
	 * "a.b.example.com" and, because the star may be empty, also matches ".example.com". The match
	 * is case-sensitive.
	 */
	private static boolean validateWildcardHostname(String wildcardHostname, String accessHostname) {
		// Convert the wildcard hostname to a regular expression pattern
		String regex = wildcardHostname.replace(".", "\\.").replace("*", "[^.]*");
		regex = "^" + regex + "$"; // Ensure the entire string is matched

		// Compile the regex pattern
		Pattern pattern = Pattern.compile(regex);

		// Match the access hostname against the regex pattern
		Matcher matcher = pattern.matcher(accessHostname);

		// Return true if the access hostname matches the wildcard pattern
		return matcher.matches();
	}

	/**
	 * Looks a node up by exact PROXY_SERVER_IP and returns the first row's node id, or null when
	 * none is found or the lookup fails.
	 */
	public static String getProxyNodeId(String proxyServerIp){
		try {
			Criteria criteria = new Criteria(
					Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_SERVER_IP"), proxyServerIp, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSStandaloneReverseProxyNodes",criteria);
			if(dataObject.isEmpty()) {
				return null;
			}
			Row row = dataObject.getFirstRow("ADSStandaloneReverseProxyNodes");
			return (String) row.get("PROXY_NODE_ID");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getProxyNodeId", e);
		}
		return null;
	}

	/**
	 * Looks a node up by its row ID. When nothing matches, getJSONObject(0) throws and the empty
	 * object is returned, which sync reports as a removed server.
	 */
	private static JSONObject reverseProxyDetails(String id) {
		JSONObject node = new JSONObject();
		try {
			Criteria criteria = new Criteria(
					Column.getColumn("ADSStandaloneReverseProxyNodes", "ID"), id,
					QueryConstants.EQUAL);
			node = ClusterHandler.getReverseProxyDetails(criteria).getJSONObject(0);

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in reverseProxyDetails", e);
		}
	return node;
	}

	/**
	 * Allowed only on the primary node and when the request carries no accessGateway value, and
	 * only while the access mode is REVERSE_PROXY. REVERSE_PROXY_SYNC_DETAILS carries the current
	 * state, so true stores IS_SYNC_ENABLED false and replies with the disable message.
	 */
	public static JSONObject toggleSync(JSONObject reqJson) {

		ADSResourceBundle rb = (ADSResourceBundle) reqJson.get("RESOURCE_BUNDLE");
		JSONObject syncResponse = new JSONObject();
		try {
			String balancer = reqJson.optString("accessGateway",null);
			if(balancer != null ||ClusterUtil.isPrimaryNode() == false){
				syncResponse.put("eSTATUS", rb.getString("ads.cluster.precheck.cluster_modify_only_primary"));
			}else if(ClusterUtil.getAccessMode()==null || !ClusterUtil.getAccessMode().equalsIgnoreCase("REVERSE_PROXY")) {
				syncResponse.put("eSTATUS", rb.getString("ads.cluster.client.reverseproxy.removed_already"));
			} else {
				boolean isEnabled = reqJson.optBoolean("REVERSE_PROXY_SYNC_DETAILS");
				JSONObject rowData = new JSONObject();
				rowData.put("IS_SYNC_ENABLED", !isEnabled);
				DBUtil.updateRow("ADSStandaloneReverseProxyDetails", (Criteria) null, rowData);

				if (isEnabled) {
					syncResponse.put("sSTATUS", rb.getString("ads.cluster.status.disable_health_check"));
					logger.log(Level.INFO, "Access Gateway Cluster Sync is disabled");
				} else {
					syncResponse.put("sSTATUS", rb.getString("ads.cluster.status.enable_health_check"));
					logger.log(Level.INFO, "Access Gateway Cluster Sync is enabled");
				}
			}
		} catch (Exception e) {
			syncResponse.put("eSTATUS", rb.getString("ads.cluster.sync.failed"));
		}

		return syncResponse;
	}


	/** Syncs every node; returns the access hosts of those whose sync failed. */
	public static List<String> syncAllNodes() {
		List<String> syncFailedGatewayServers = new ArrayList<>();
		try {
			if (isSyncEnabled()) {
				JSONArray revProxyDetails = ClusterHandler.getReverseProxyDetails(null);
				ADSResourceBundle rb = I18N.getInstance().getBundle();

				for (int i = 0; i < revProxyDetails.length(); i++) {
					JSONObject node = revProxyDetails.getJSONObject(i);
					JSONObject config = new JSONObject();
					JSONObject id = new JSONObject();
					// sync casts the ID to String, so the value is converted here.
					id.put("ID", node.get("ID").toString());
					config.put("CONFIG", id);
					// Any eSTATUS counts as failure, including the lower-build warning that sync
					// returns after a successful exchange.
					if (sync(config, rb).has("eSTATUS")) {
						syncFailedGatewayServers.add(node.getString("ACCESS_HOST"));
					}
				}
			}else {
				logger.log(Level.FINE, "Access Gateway Sync is disabled");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in syncAllNodes()", e);
		}
		return syncFailedGatewayServers;
	}
	/**
	 * Posts this node's configuration to its /AccessGatewayCluster/sync endpoint and reports
	 * sSTATUS or eSTATUS. Communication and auth failures both mark the node Down; only
	 * communication failures may send a downtime mail.
	 */
	public static JSONObject sync(JSONObject reqJson, ADSResourceBundle rb) {
		JSONObject syncResponse = new JSONObject();

		// In effect this requires the access mode to be non-null and equal to REVERSE_PROXY,
		// ignoring case.
		if(ClusterUtil.getAccessMode()!=null && (ClusterUtil.getAccessMode()==null || ClusterUtil.getAccessMode().equalsIgnoreCase("REVERSE_PROXY"))) {
			if (isSyncEnabled()) {
				JSONObject node = new JSONObject(), config;
				boolean isCertModified = false;
				String proxyNodeId = null;
				boolean isCommunicationFailed = false;
				boolean isInvalidAuthToken = false;
				try {
					config = new JSONObject(reqJson.optString("CONFIG", new JSONObject().toString()));
					String id = (String) config.get("ID");

					node = reverseProxyDetails(id);
					proxyNodeId = node.optString("PROXY_NODE_ID", null);
					// A row without PROXY_SERVER_IP, including the empty object returned for an
					// unknown ID, is reported as already removed.
					if(!node.has("PROXY_SERVER_IP")) {
						syncResponse.put("eSTATUS", rb.getString("ads.cluster.client.reverseproxy.server_removed_already"));
						return syncResponse;
					}
					HttpPost postRequest = new HttpPost(node.getString("PROXY_PROTOCOL") + "://" + node.getString("PROXY_SERVER_IP") +":" + node.getInt("PROXY_PORT")+ "/AccessGatewayCluster/sync");
					HttpClient httpClient = HttpClientBuilder.create().setSSLContext(new SSLContextBuilder().loadTrustMaterial((KeyStore) null, TrustAllStrategy.INSTANCE).build()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).useSystemProperties().build();
					List<BasicNameValuePair> params = new ArrayList<>(3);
					// The access key is sent encrypted with the node's own encryption key.
					params.add(new BasicNameValuePair("access_key", getAccessKey(proxyNodeId)));
					params.add(new BasicNameValuePair("proxy_id", proxyNodeId));
					JSONObject proxyConfig = getConfig(node.optString("ACCESS_HOST"),proxyNodeId);
					// Remembered so that a failed send can clear the checksum and the certificates
					// are sent again on the next sync.
					if (proxyConfig.optBoolean("certificate_modified")) {
						logger.log(Level.INFO, "Certificate is modified while syncing");
						isCertModified = true;
					}
					// Fields that are encrypted strings are additionally sent as URL-safe Base64
					// of their UTF-8 bytes; empty arrays are left as arrays.
					if(proxyConfig.has("failover_nodes") || proxyConfig.has("loadbalancing_nodes")) {
						Object failover = proxyConfig.get("failover_nodes");
						if (failover instanceof String) {
							proxyConfig.put("failover_nodes", Base64.encodeBase64URLSafeString(((String) failover).getBytes(StandardCharsets.UTF_8)));
						}
						Object loadBalancingNodes = proxyConfig.get("loadbalancing_nodes");
						if (loadBalancingNodes instanceof String) {
							proxyConfig.put("loadbalancing_nodes", Base64.encodeBase64URLSafeString(((String) loadBalancingNodes).getBytes(StandardCharsets.UTF_8)));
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
					params.add(new BasicNameValuePair("proxy_details", proxyConfig.toString()));
					postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					HttpResponse httpResponse = httpClient.execute(postRequest);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						JSONObject resp = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
						// A 200 reply can still carry ERROR or eSTATUS; only a reply with neither
						// counts as success.
						if (!resp.has("ERROR") && !resp.has("eSTATUS")) {
							logger.log(Level.INFO, "Access Gateway Cluster Sync is successful for node: " + node.getString("PROXY_SERVER_IP"));
							updateReverseProxyDetails(resp, false);
							// The build comparison looks only at the other nodes, excluding this
							// row ID.
							Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "ID"), id, QueryConstants.NOT_EQUAL);
							JSONArray reverseProxyDetails = ClusterHandler.getReverseProxyDetails(criteria);
							Iterator<Object> it = reverseProxyDetails.iterator();
							long higherBuildNumber = 0;
							while (it.hasNext()) {
								JSONObject clusteredProxyNodeDetails = (JSONObject) it.next();
								long buildNumber = clusteredProxyNodeDetails.getLong("BUILD_NUMBER");
								if (higherBuildNumber < buildNumber) {
									higherBuildNumber = buildNumber;
								}
							}
							// node was read before updateReverseProxyDetails, so the node's
							// previous build is compared. For example, other nodes at 120 and 125
							// with this node at 118 gives the lower-build message naming 125.
							if (higherBuildNumber > node.getLong("BUILD_NUMBER")) {
								syncResponse.put("eSTATUS", MessageFormat.format(rb.getString("ads.cluster.sync.build_number_lower"), String.valueOf(higherBuildNumber)));
							} else {
								syncResponse.put("sSTATUS", rb.getString("ads.cluster.sync.success"));
							}
							// Resetting the flag lets a later communication failure send a new
							// downtime mail.
							ClusterHandler.setClusterParam(proxyNodeId + "_DOWNTIME_NOTIFIED", "false");
						}else {
							// RP001 means the node rejected the credentials, and ERROR_DESCRIPTION
							// is used as a resource key for the message.
							if(resp.has("ERROR") && resp.optString("ERROR").equals("RP001")){
								logger.log(Level.INFO, "Invalid Auth Token while syncing for node: " + node.getString("PROXY_SERVER_IP"));
								syncResponse.put("eSTATUS", rb.getString(resp.optString("ERROR_DESCRIPTION")));
								isInvalidAuthToken = true;
							} else {
								syncResponse.put("eSTATUS", MessageFormat.format(rb.getString("ads.cluster.sync.communication_failure"), node.getString("PROXY_SERVER_IP")));
								isCommunicationFailed = true;
							}
						}
					} else {
						isCommunicationFailed = true;
						syncResponse.put("eSTATUS", MessageFormat.format(rb.getString("ads.cluster.sync.communication_failure"), node.getString("PROXY_SERVER_IP")));
					}
				} catch (Exception e) {
					isCommunicationFailed = true;
					logger.log(Level.SEVERE, "Exception in sync() from UI", e);
					syncResponse.put("eSTATUS", MessageFormat.format(rb.getString("ads.cluster.sync.communication_failure"), node.optString("PROXY_SERVER_IP")));
				}
				// With no proxyNodeId, because the row lookup failed, no status is recorded.
				if ((isCommunicationFailed || isInvalidAuthToken) && proxyNodeId != null) {
					if (isCertModified) {
						ClusterHandler.setClusterParam(proxyNodeId + "_CERTIFICATE_CHECKSUM", null);
					}
					Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyNodeId, QueryConstants.EQUAL);
					DBUtil.updateColumn("ADSStandaloneReverseProxyNodes", criteria, "STATUS", "Down");
					DBUtil.updateColumn("ADSStandaloneReverseProxyNodes", criteria, "LAST_SYNC_TIME", String.valueOf(System.currentTimeMillis()));
					// Auth failures mark the node Down but send no mail.
					if (isCommunicationFailed) {
						logger.log(Level.INFO, "Access Gateway Cluster Sync failed for node: " + node.getString("PROXY_SERVER_IP"));
						String accessURL = node.getString("PROXY_PROTOCOL") + "://" + node.getString("ACCESS_HOST") + ":" + node.getInt("PROXY_PORT");
						sendDownTimeMail(node.getString("PROXY_SERVER_IP"), CommonUtil.getProductName(), accessURL, proxyNodeId);
					}
				}
			} else {
				syncResponse.put("eSTATUS", rb.getString("ads.cluster.sync.disabled_warn"));
			}
		}else {
			syncResponse.put("eSTATUS", rb.getString("ads.cluster.client.reverseproxy.removed_already"));
		}
		return syncResponse;
	}

	/**
	 * Same primary-node and access-mode gate as toggleSync. It deletes the node row by ID without
	 * contacting the proxy and leaves the node's cluster params and the shared details row in
	 * place. An ID with no row still reports success.
	 */
	public static JSONObject forceRemoveReverseProxyNode(JSONObject reqJson) {

		ADSResourceBundle rb = (ADSResourceBundle) reqJson.get("RESOURCE_BUNDLE");
		JSONObject response = new JSONObject();
		try {
			String balancer = reqJson.optString("accessGateway",null);
			if(balancer != null ||ClusterUtil.isPrimaryNode() == false){
				response.put("eSTATUS", rb.getString("ads.cluster.precheck.cluster_modify_only_primary"));
			}else if(ClusterUtil.getAccessMode()==null || !ClusterUtil.getAccessMode().equalsIgnoreCase("REVERSE_PROXY")) {
				response.put("eSTATUS", rb.getString("ads.cluster.client.reverseproxy.removed_already"));
			} else {
				JSONObject config = new JSONObject(reqJson.optString("CONFIG", new JSONObject().toString()));
				Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "ID"), config.getLong("ID"), QueryConstants.EQUAL);
				Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyNodes",criteria);
				String proxyServerIp = "";
				if (row != null) {
					proxyServerIp = (String) row.get("PROXY_SERVER_IP");
				}
				DBUtil.deleteRow("ADSStandaloneReverseProxyNodes", criteria);
				response.put("sSTATUS", rb.getString("ads.cluster.client.status.success.reverse_proxy_removed"));
				logger.log(Level.INFO, "Access Gateway Cluster configuration force removed for : " + proxyServerIp);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in forceRemoveReverseProxyNode()", ex);
			response.put("eSTATUS", rb.getString("ads.cluster.client.status.failure.forced_remove_failed"));
		}
		return response;
	}


	/**
	 * A mail is sent only when mail is configured, this node is not already flagged, and an admin
	 * address exists. Setting the flag afterwards limits repeated failed syncs to one mail until a
	 * successful sync resets it.
	 */
	private static void sendDownTimeMail(String proxyServerHost, String productName, String accessURL, String proxyNodeId) {
		try {
			if (MailHandler.isMailConfigured()) {
				if (!isDownTimeNotified(proxyNodeId)) {
					String toAddress = null;
					ADSResourceBundle rb = I18N.getInstance().getBundle();
					JSONObject mailSettings = MailHandler.getMailSettings();
					if (mailSettings.has("ADMIN_MAIL_ID")) {
						toAddress = mailSettings.optString("ADMIN_MAIL_ID", null);
					}
					if (toAddress != null) {
						JSONObject settings = new JSONObject();
						settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
						settings.put("TO_ADDRESSES", toAddress);
						settings.put("SUBJECT", rb.getString("ads.cluster.proxy_downtime.subject"));
						// The body template receives the proxy server host, the product name and
						// the public access URL, in that order.
						settings.put("MESSAGE", MessageFormat.format(rb.getString("ads.cluster.proxy_downtime.body"), proxyServerHost, productName, accessURL));
						MailAction.sendMail(settings);
						ClusterHandler.setClusterParam(proxyNodeId + "_DOWNTIME_NOTIFIED", "true");
						logger.log(Level.INFO, "Down time mail sent successfully for Access Gateway Cluster : " + proxyServerHost);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in sendDownTimeMail()", e);
		}
	}

	private static boolean isDownTimeNotified(String proxyId) {
		boolean status = false;
		try {
			String isSkipMail = ClusterHandler.getClusterParam(proxyId + "_DOWNTIME_NOTIFIED");
			// Any value other than "true", ignoring case, including a missing param, counts as not
			// yet notified.
			if (isSkipMail != null && isSkipMail.equalsIgnoreCase("true")) {
				status = true;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in isDownTimeNotified()", e);
		}
		return status;
	}

	public static JSONObject removeStandAloneReverseProxy(ADSResourceBundle rb) {
		// Also removes the shared configuration when every node is removed.
		return removeStandAloneReverseProxy(rb, false);
	}

	/**
	 * Asks every reachable node to drop its configuration and deletes the row of each node that
	 * confirms. Only when all nodes confirm, including when none are registered, does it report
	 * success. It then tears down the shared configuration unless skipRemoveAccessMode is set.
	 */
	public static JSONObject removeStandAloneReverseProxy(ADSResourceBundle rb, boolean skipRemoveAccessMode) {

		JSONObject syncResponse = new JSONObject();

		try {
			int successCount = 0;
			JSONArray revProxyDetails = ClusterHandler.getReverseProxyDetails(null);

			for (int i = 0; i < revProxyDetails.length(); i++) {
				JSONObject node = revProxyDetails.getJSONObject(i);
				// The node id sent to the proxy is looked up by server IP, while the delete below
				// uses the row's own PROXY_NODE_ID.
				String proxyNodeId = getProxyNodeId(node.getString("PROXY_SERVER_IP"));
				logger.log(Level.INFO, "Removing Access Gateway Cluster Node : " + node.getString("PROXY_SERVER_IP"));

				// Unreachable nodes are skipped, so they stay stored and prevent the success
				// branch.
				if (JumpToHandler.testConnection(node.getString("PROXY_PROTOCOL") + "://" + node.getString("PROXY_SERVER_IP") + ":" + node.getInt("PROXY_PORT"))) {
					HttpPost postRequest = new HttpPost(node.getString("PROXY_PROTOCOL") + "://" + node.getString("PROXY_SERVER_IP") + ":" + node.getInt("PROXY_PORT") + "/AccessGatewayCluster/removeReverseProxyConfig");
					HttpClient httpClient = HttpClientBuilder.create().setSSLContext(new SSLContextBuilder().loadTrustMaterial((KeyStore) null, TrustAllStrategy.INSTANCE).build()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).useSystemProperties().build();
					List<BasicNameValuePair> params = new ArrayList<>(2);
					params.add(new BasicNameValuePair("access_key", getAccessKey(proxyNodeId)));
					params.add(new BasicNameValuePair("proxy_id", proxyNodeId));
					postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					HttpResponse httpResponse = httpClient.execute(postRequest);
					String resp = EntityUtils.toString(httpResponse.getEntity());
					Criteria deleteCriteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), node.getString("PROXY_NODE_ID"), QueryConstants.EQUAL);
					// The status code is not read; a body containing the text "sSTATUS" anywhere
					// counts as confirmation.
					if (resp != null && resp.contains("sSTATUS")) {
						logger.log(Level.INFO, "Access Gateway Cluster Removed successfully.");
						ClusterUtil.removeClusterParam(node.getString("PROXY_NODE_ID") + "_CERTIFICATE_CHECKSUM");
						ClusterUtil.removeClusterParam(node.getString("PROXY_NODE_ID") + "_DOWNTIME_NOTIFIED");
						DBUtil.deleteRow("ADSStandaloneReverseProxyNodes", deleteCriteria);
						successCount++;
					}

				}
			}
			if (successCount == revProxyDetails.length()) {
				syncResponse.put("sSTATUS", rb.getString("ads.cluster.client.status.success.reverse_proxy_removed"));
				if (!skipRemoveAccessMode) {
					removeProxyConfig();
				}
			} else {
				JSONObject rowData = new JSONObject();
				rowData.put("STATUS", "Down");
				// Confirmed rows are already deleted, so this marks only the remaining nodes Down.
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
	 * Removes the nodes with the skip flag set, then disables the scheduler and deletes the
	 * details row whatever the node results were; the access mode is left unchanged. A scheduler
	 * failure skips the delete.
	 */
	public static void removeAllReverseProxyConfig(ADSResourceBundle rb){
		try {
			removeStandAloneReverseProxy(rb,true);
			Long scheduleID = SchedulerUtil.getScheduleID("ReverseProxyScheduler");
			com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.changeStatus(scheduleID, "0");
			DBUtil.deleteRow("ADSStandaloneReverseProxyDetails", null);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in removeAllReverseProxyConfig()", e);
		}
	}


	public static TrustManager[] getADSTrustManager(){

		TrustManager[] trustAllCerts = new TrustManager[] {new X509ExtendedTrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {}
		}};
		return trustAllCerts;
	}

	/**
	 * Returns the node's stored keys in plain form, or an empty object for an unknown node id.
	 */
	protected synchronized static JSONObject retrieveSecureTokens(String proxyId) {
		JSONObject secureToken = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId, QueryConstants.EQUAL);
			Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyNodes", criteria);

			if (row != null) {
				secureToken.put("access_key", (String) row.get("ACCESS_KEY"));
				secureToken.put("encryption_key", (String) row.get("ENCRYPTION_KEY"));
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in retrieveSecureTokens()", ex);
		}
		return secureToken;
	}

	/**
	 * accessKey is expected in the form produced by getAccessKey. It is decrypted with the node's
	 * stored encryption key and must equal the stored access key. A null or empty accessKey, or a
	 * row whose keys are cleared, throws LoginException("RP001").
	 */
	protected static void isAccessKeyAuthenticated(String accessKey, String proxyId) throws Exception {
		if(accessKey!=null && !accessKey.equalsIgnoreCase("")) {
			Criteria c = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyId, QueryConstants.EQUAL);
			Iterator rows = DBUtil.getRows("ADSStandaloneReverseProxyNodes", c);
			if (rows != null) {
				while (rows.hasNext()) {
					Row row = (Row) rows.next();

					String encryptionKey = (String) row.get("ENCRYPTION_KEY");
					String accessKeyInDB = (String) row.get("ACCESS_KEY");

					boolean inValidAccessKey = true;

					if (encryptionKey != null && accessKeyInDB != null) {
						String token = ReverseProxyHandler.decrypt(accessKey, encryptionKey);
						// A decryption failure propagates as an exception rather than RP001.
						inValidAccessKey = !token.equals(accessKeyInDB);
					}

					if (inValidAccessKey) {
						throw new LoginException("RP001");
					}
				}
				return;
			}
		}
		throw new LoginException("RP001");
	}

	/**
	 * Encrypts the node's stored access key with its own encryption key, the form that
	 * isAccessKeyAuthenticated decrypts. Returns null for an unknown node or when encryption
	 * fails.
	 */
	public static synchronized String getAccessKey(String proxyNodeId) {
		String encryptedAccessKey = null;
		try {
			Criteria c = new Criteria(
					Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), proxyNodeId,
					QueryConstants.EQUAL);
			Row row = DBUtil.getFirstRow("ADSStandaloneReverseProxyNodes", c);
			if (row != null) {
				String accessKey = (String) row.get("ACCESS_KEY");
				String encryptionKey = (String) row.get("ENCRYPTION_KEY");
				encryptedAccessKey = encrypt(accessKey, encryptionKey);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getAccessKey()", ex);
		}
		return encryptedAccessKey;
	}

	/**
	 * In this class the salt argument is always a node's ENCRYPTION_KEY; a new cipher object is
	 * created per call.
	 */
	public static String decrypt(String cipherText, String salt) throws Exception {
		AES256BlockCipher aes256BlockCipher = new AES256BlockCipher();
		return aes256BlockCipher.decrypt(cipherText, salt);
	}

	public static String encrypt(String plainText, String salt) throws Exception {
		AES256BlockCipher aes256BlockCipher = new AES256BlockCipher();
		return aes256BlockCipher.encrypt(plainText, salt);
	}


}
