/*
 * Controls how clients reach the cluster: it binds and unbinds a virtual IP on a local adapter,
 * stores the access settings in the ADSClusterVirtualAccessConfig table, and starts, restarts or
 * stops a reverse-proxy balancer. updateAccessModeDetails is the central path. It checks the
 * balancer port, writes the config row and registers the product access URL. It then either drives
 * the local balancer or messages the serving node. Work that belongs to the serving node
 * (unbinding, stopping the balancer) runs locally there, or is sent as an OPERATION message whose
 * reply carries a RESPONSE_DATA boolean. The balancer instance and the header value are static
 * state shared by every caller.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import com.calvodex.ads.fw.clustering.reverseproxy.ReverseProxyServer;
import com.calvodex.ads.fw.clustering.reverseproxy.ReverseProxyServerImpl;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.ADSClusterStickySessionHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;

import org.jgroups.Message;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccessModeHandler 
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Single balancer shared by all callers, created lazily by getLoadBalancerInstance; it stays
	 * null if the configured class cannot be instantiated.
	 */
	private static volatile ReverseProxyServer balancer = null;
	/**
	 * Cached copy of the BALANCER_HEADER_VALUE cluster param; null means not yet read, and an
	 * empty string read from the default is cached like any other value.
	 */
	private static String balancerHeaderValue = null;
	
	/**
	 * Built once from the server.home system property when the class loads, so that property must
	 * be set before first use; the trailing separator lets tool names be appended directly.
	 */
	private static String fosToolsPath = System.getProperty("server.home") + File.separator + "tools"+File.separator + "fos"+ File.separator +"bin" + File.separator ;
	
	/**
	 * Instantiates the class named by the REVERSE_PROXY_CLASS cluster param (default
	 * ReverseProxyServerImpl) through its no-arg constructor. Being synchronized, concurrent first
	 * calls create one instance. On failure the exception is logged, null is returned, and the
	 * next call tries again.
	 */
	public static synchronized ReverseProxyServer getLoadBalancerInstance()
	{
		if ( balancer == null )  {
			String className = ClusterHandler.getClusterParam("REVERSE_PROXY_CLASS", ReverseProxyServerImpl.class.getName());
			try {
				balancer = (ReverseProxyServer) Class.forName(className).newInstance();
			} catch (Exception e) {
				logger.log(Level.INFO, "", e);
	  		}
		}
		return balancer;
	}
	
	public static JSONObject getValidLocalIp(JSONObject ipDetails) throws Exception 
	{
		JSONObject localIp = new JSONObject();
		Properties nicDetails = ADSNativeHandler.GetNicDetails();
		String publicIp = ipDetails.optString("VIRTUAL_IP", null);
		for (Enumeration ipList = nicDetails.keys(); ipList.hasMoreElements();) 
		{
			String ip = (String)ipList.nextElement();
			InetAddress ipAddress = InetAddress.getByName(ip);
			if ( ipAddress.isAnyLocalAddress() || ipAddress.isLoopbackAddress() ){
				continue;
			}
		
			Properties nicCard = (Properties)nicDetails.get(ip);
			if ( CommonUtil.isSameNetwork(ip, publicIp, nicCard.getProperty("IP_MASK")) ){
				localIp.put("LOCAL_IP", ip);
				localIp.put("LOCAL_IP_MASK", nicCard.getProperty("IP_MASK"));
				localIp.put("LOCAL_IP_ADAPTER_NAME", nicCard.getProperty("ADAPTER_NAME"));
				break;
			}
		}
		return localIp;
	}
	
	/**
	 * True when the address answers a ping, which callers treat as the address already being held
	 * by some host.
	 */
	public static boolean isVirtualIpUsed(String virtualIP)
	{
		return ADSNativeHandler.pingIP(virtualIP);
	}
	
	/**
	 * The interface is checked before the ping, so an empty adapter name (no matching local
	 * network) fails with the interface message even if the address is also in use.
	 */
	public static void validateVirtualIp(String virtualIp, String ifName) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle();	
		if ( ifName.isEmpty() || !isInterfaceUp(ifName) ){
			throw new ClusterException(rb.getString("ads.cluster.network_interface_card_not_working"));
		}
		else if ( isVirtualIpUsed(virtualIp) ) {
			throw new ClusterException(rb.getString("ads.cluster.network.virtual_ip_used"));							
		}
	}
	
	/**
	 * Finds the local adapter on the virtual IP's network, validates it, and adds the address,
	 * throwing a ClusterException with a localized message at the first failing step; on success
	 * the address is recorded by addVirtualIpAddress.
	 */
	public static void bindVirtualIp(JSONObject details) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		String publicIp = details.optString("VIRTUAL_IP", null);
		JSONObject ipDetails = getValidLocalIp(details);
		
		validateVirtualIp(publicIp, ipDetails.optString("LOCAL_IP_ADAPTER_NAME"));

		if ( !ipDetails.has("LOCAL_IP") ) {
			throw new ClusterException(rb.getString("ads.cluster.network.unable_to_fetch_ip"));	
		}
		else if ( !addVirtualIpAddress(ipDetails, details) ) {
			throw new ClusterException(rb.getString("ads.cluster.network.unable_to_add_vip"));							
		}
		logger.log(Level.INFO, "Virtual IP binded successfully in current node");
	}
	
	/**
	 * Runs ifcheck.exe with the adapter name up to 4 times, treating exit code 0 as up. Failed
	 * attempts are one second apart, so a down interface costs about four seconds before false is
	 * returned.
	 */
	private static boolean isInterfaceUp(String ifName) throws Exception
	{
		for(int i=0 ; i<4; i++){
			String params = ifName;
			HashMap output = ProcessUtil.executeAndGetOutputAndExitCode(false, fosToolsPath + "ifcheck.exe", params);
	 		int errorCode = (int)output.get("exitCode");
	 		if (errorCode == 0){
				return true;
			}
			Thread.sleep(1000*1);
		}
		return false;
	}

	/**
	 * On the serving node this unbinds locally and returns true whatever unBindVirtualIP reports.
	 * Elsewhere it sends UNBIND_IP to the serving node with a 10000 ms timeout and returns the
	 * boolean from the reply. Any exception, including a missing or non-boolean reply, yields
	 * false.
	 */
	public static boolean unBindIpInNode()
	{
		if ( ClusterUtil.isServingNode() ) {
			logger.log(Level.INFO, "Going to Unbinding Virtual Ip in Current Node");
			unBindVirtualIP();
			return true;
		}
		try {
			HashMap<String, Object>	data = new HashMap<String, Object>();
			data.put("OPERATION", "UNBIND_IP");
			String servingNode = (String) ClusterUtil.getServingNodeDetails().get("NODE_NAME");
			Message msg = ClusterUtil.getClusterInstance().sendMessage(data, ClusterUtil.getClusterInstance().getAddress(servingNode), 10000);
			logger.log(Level.INFO, "UNBIND_IP invoked successfully for: "+servingNode);
			return (boolean)SerializationUtil.deserailize(msg.getBuffer()).get("RESPONSE_DATA");
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in AccessModeHandler.unBindIpInNode", e);
			return false;
		}
	}
	
	/**
	 * Reads the VIRTUAL_IP product detail and removes that address with ipdel.exe. Returns false
	 * when nothing is recorded, the address is not on a local interface, the tool exits nonzero,
	 * or an exception occurs.
	 */
	public static boolean unBindVirtualIP()
	{
		try {
			String virtualIP = StartupUtil.getProductDetails("VIRTUAL_IP");
			// Checking local presence first makes repeat calls harmless: after a successful unbind
			// the address is gone and the tool is not run again.
			if (virtualIP == null || !isIPPresent(virtualIP)) {
				return false;
			}
			HashMap<?,?> output = ProcessUtil.executeAndGetOutputAndExitCode(true, new File(fosToolsPath).getAbsolutePath()+File.separator + "ipdel.exe", virtualIP);
			Integer errorCode = (Integer)output.get("exitCode");
			if (errorCode != 0){
				logger.log(Level.FINE,"Unable to unBinding Virtual Ip. Error code : "+errorCode);
				logger.log(Level.FINE,"Message : "+output.get("messages"));
				logger.log(Level.FINE,"Error Message : "+output.get("errorMessage"));
				return false;
			}
			logger.log(Level.INFO,"Virtual Ip unbinded successfully in current node");
			// Cleared only after exit code 0, so a failed removal keeps the record and a later
			// call can retry.
			StartupUtil.removeProductDetails("VIRTUAL_IP");
			return true;
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Error in unBinding Virtual Ip",e);
		}			
		return false;
	}
	
	/**
	 * Compares getHostAddress strings exactly, so the caller must pass the same textual form; a
	 * differently written IPv6 address will not match.
	 */
	public static boolean isIPPresent(String ipAddr) throws Exception
	{
		List<InetAddress> inetAddress = ConnectionUtil.getAllLocalIPAddress();
		for (InetAddress ip : inetAddress ){
			if (ip.getHostAddress() != null && ip.getHostAddress().equals(ipAddr) ){
				return true;
			}
		}
		return false;
	}
	
	private static boolean addVirtualIpAddress(JSONObject ipDetails, JSONObject details) throws Exception
	{
		String virtualIp = details.optString("VIRTUAL_IP");
		String netMask = ipDetails.optString("LOCAL_IP_MASK");
		String ifName = ipDetails.optString("LOCAL_IP_ADAPTER_NAME");

		if (isVirtualIpUsed(virtualIp)) {
			return false;			
		}

		String params = virtualIp+" -if "+ifName+" -mask "+netMask;
  		HashMap output = ProcessUtil.executeAndGetOutputAndExitCode(true, fosToolsPath + "ipadd.exe", params);
  		int errorCode = (int)output.get("exitCode");
  		if (errorCode == 0) {			
			logger.log(Level.FINEST,"Virtual Ip bind with master successfully...");
			StartupUtil.setProductDetails("VIRTUAL_IP", virtualIp);
			return true;
  		}
  		return false;
	}

	/**
	 * PORT defaults to 80 when absent. With the balancer enabled, a request for the port already
	 * stored in the virtual access config counts as available without probing, since the running
	 * balancer holds it. For example, 8443 requested with 8443 stored gives true. Only the
	 * disabled branch catches exceptions, leaving false.
	 */
	public static boolean isBalancerPortAvailable(JSONObject config, boolean isBalancerEnabled ) 
	{
		boolean isPortAvailable = false;
		int port = config.optInt("PORT", 80);
		if ( isBalancerEnabled )  {
			if ( port == ClusterHandler.getVirtualAccessConfig().optInt("PORT") ) {
				isPortAvailable = true;
				return isPortAvailable;
			}
			isPortAvailable = PersistenceUtil.isPortFree(port);
		}
		else {
			try {
				isPortAvailable = PersistenceUtil.isPortFree(port);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in isBalancerPortAvailable()");
			}
		}
		return isPortAvailable;
	}
	
	/**
	 * Copies the stored virtual access config and adds proxy_* keys, TLS settings for https,
	 * cookie and failover flags, the header value, the custom strategy and one entry per node.
	 * NODE_IP, PORT, PROTOCOL and NODE_PROTOCOL must be present, because getString and getInt
	 * throw when a key is missing.
	 */
	public static JSONObject getConfigForLoadBalancer()
	{
		boolean denyFailOver = ClusterHandler.getClusterParam("DENY_FAIL_OVER", Boolean.FALSE);
		boolean isSecureCookieEnabled = CommonUtil.isSecureCookieEnabled();
		String stickyCookieName = ClusterHandler.getClusterParam("BALANCER_STICKY_COOKIE_NAME", "ADSLBCOOKIE_"+CommonUtil.getProductTagName());  
		String balancerHeader = AccessModeHandler.getBalancerHeaderValue();
		
		JSONObject proxyDetails = ClusterHandler.getVirtualAccessConfig();
		SSLInterface ssl = null;
		try {
			ssl = ADSObjectBuilder.getInstance().getSSLImpl() ;
		} catch (Exception e) {
			logger.log(Level.INFO,"Error in getting ads ssl implementation" ,e);
		}
		JSONArray stickyDetailsArr = new JSONArray();
		JSONArray clusterStickySessionDetails = ADSClusterStickySessionHandler.getClusterStickySessionDetails();
		// sticky_session_details is added only when there is at least one sticky session, so
		// consumers must treat the key as optional.
		if (!clusterStickySessionDetails.isEmpty()) {
			for (int i=0; i < clusterStickySessionDetails.length(); i++) {
				JSONObject stickyDetails = new JSONObject();
				JSONObject clusterStickySession = clusterStickySessionDetails.getJSONObject(i);
				stickyDetails.put("cluster_session_id", clusterStickySession.optString("CLUSTER_SESSION_ID"));
				stickyDetails.put("host_name", clusterStickySession.optString("HOST_NAME"));
				stickyDetails.put("cluster_port", clusterStickySession.optInt("PORT"));
				stickyDetailsArr.put(stickyDetails);
			}
			proxyDetails.put("sticky_session_details", stickyDetailsArr);
		}
		proxyDetails.put("proxy_host", proxyDetails.getString("NODE_IP"));
		proxyDetails.put("proxy_port", proxyDetails.getInt("PORT"));
		proxyDetails.put("proxy_protocol", proxyDetails.getString("PROTOCOL"));
		proxyDetails.put("target_protocol", proxyDetails.getString("NODE_PROTOCOL"));

		// The protocol test ignores case. The keystore path is resolved under server.home, and
		// cipher and protocol settings come from server.xml.
		if(proxyDetails.getString("proxy_protocol").equalsIgnoreCase("https")){
			proxyDetails.put("keystore_file",System.getProperty("server.home") + File.separator + ssl.getKeystoreFile());
			proxyDetails.put("keystore_pass",ssl.getKeystorePass());
			getCipherDetails(proxyDetails);
		}

		proxyDetails.put("sticky_cookie", stickyCookieName);
		proxyDetails.put("is_secure_cookie_enabled", isSecureCookieEnabled);
		proxyDetails.put("deny_fail_over", denyFailOver);
		proxyDetails.put("balancer_header", balancerHeader);
		
		try {
			proxyDetails.put("custom_strategy", ClusterHandler.getClusterCustomDispatchStrategyListenerImpl());
		} catch (Exception e) {
			logger.log(Level.INFO,"Error in getting config details for balancer" ,e);
		}
		
		JSONArray arr = new JSONArray();
		List<Map<String, Object>> allNode = ClusterUtil.getAllNodeDetails();
		for( Map<String, Object> node : allNode ){
			JSONObject nod = new JSONObject();
			// Per-node status is left out in REVERSE_PROXY mode and included in every other access
			// mode.
			if ( ! ClusterUtil.getAccessMode().equals("REVERSE_PROXY") ){
				nod.put("status", node.get("STATUS"));
			}
			nod.put("is_primary", node.get("IS_PRIMARY"));
			nod.put("port", node.get("NODE_PORT"));
			nod.put("host", node.get("NODE_IP"));
			nod.put("protocol", node.get("NODE_PROTOCOL"));
			// Unlike the proxy protocol test above, this comparison is case-sensitive, so "HTTPS"
			// gives is_ssl false.
			nod.put("is_ssl", node.get("NODE_PROTOCOL").equals("https"));
			arr.put(nod);
		}
		proxyDetails.put("loadbalancing_nodes", arr);

		// Optional tuning value; a non-numeric value makes parseInt throw NumberFormatException
		// out of this method.
		String throttleInterceptorMaxThreads = ClusterHandler.getClusterParam("THROTTLE_INTERCEPTOR_MAX_THREADS");
		if (throttleInterceptorMaxThreads != null) {
			proxyDetails.put("throttle_interceptor_max_threads", Integer.parseInt(throttleInterceptorMaxThreads));
		}
		return proxyDetails;		
	}

	/**
	 * Reads the SSL connector's protocol, enabled protocols and ciphers from server.xml and copies
	 * only those present. Ciphers are kept only if the JVM's default SSLServerSocketFactory
	 * supports them. For example, "A,B,C" with B unsupported gives "A,C". If none survive,
	 * allowed_ciphers is not set. Exceptions are logged, and keys put before the failure remain.
	 */
	private static void getCipherDetails(JSONObject proxyDetails){
		try
		{
			XMLHandler serverXML = new XMLHandler("server.xml");
			String	protocol = serverXML.getConnectionSettings("name","SSL", "sslProtocol");
			String	enabledProtocols = serverXML.getConnectionSettings("name","SSL", "sslEnabledProtocols");
			String	connectorCiphers = serverXML.getConnectionSettings("name","SSL", "ciphers");

			String allowedCiphers = null;
			if (connectorCiphers != null) {
				SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
				List<String> cipherList = Arrays.asList(ssf.getSupportedCipherSuites());
				// Entries are not trimmed, so a cipher written with surrounding spaces never
				// matches and is logged as unsupported.
				for (String cipher : connectorCiphers.split(",")) {
					if (cipherList.contains(cipher)) {
						allowedCiphers = allowedCiphers == null ? cipher : allowedCiphers + "," + cipher;
					} else {
						logger.log(Level.INFO,"getCipherDetails unsupported Cipher : {0}",cipher);
					}
				}
				if (allowedCiphers != null) {
					proxyDetails.put("allowed_ciphers",allowedCiphers);
				}
			}
			if (protocol != null){
				proxyDetails.put("ssl_protocol",protocol);
			}
			if (enabledProtocols != null){
				proxyDetails.put("enabled_protocols",enabledProtocols);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in getCipherDetails()" ,e);
		}
	}

	/**
	 * True when any config row has IS_ENABLED set; updateAccessModeDetails writes it false outside
	 * LOAD_BALANCING, so failover setups report no balancer.
	 */
	public static boolean isBalancerEnabled() {
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterVirtualAccessConfig", "IS_ENABLED"), Boolean.TRUE, 0);
		Row row = DBUtil.getFirstRow("ADSClusterVirtualAccessConfig", criteria);
		return row != null;
	}

	/**
	 * Probes the product access URL and records Running if it responds, otherwise Down; errors are
	 * logged and the status is left unchanged.
	 */
	public static void updateLoadBalancerStatus() {
		try{
			String status = "Down";
			if (JumpToHandler.testConnection(CommonUtil.getAccessUrlAsString())) {
				status = "Running";
			}
			updateLoadBalancerStatus(status);
		}
		catch(Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Updates STATUS on the first config row only; with no row nothing is written, and failures
	 * are logged, not thrown.
	 */
	private static void updateLoadBalancerStatus(String status)
	{
		try
		{
			DataObject balancerDO = CommonUtil.getPersistence().get("ADSClusterVirtualAccessConfig", (Criteria)null);
			if(!(balancerDO.isEmpty()))
			{
				Row row = balancerDO.getFirstRow("ADSClusterVirtualAccessConfig");
				row.set("STATUS", status);
				balancerDO.updateRow(row);
				CommonUtil.getPersistence().update(balancerDO);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getLocalizedMessage(), e );
		}
	}
	
	/**
	 * Same as the three-argument form with the port check kept.
	 */
	public static synchronized void updateAccessModeDetails(JSONObject config, boolean startBalancer) throws Exception	
	{
		updateAccessModeDetails(config, startBalancer, false);
	}
	
	/**
	 * Both overloads lock the class, as getLoadBalancerInstance does, so config writes and
	 * balancer start or restart do not interleave.
	 */
	public static synchronized void updateAccessModeDetails(JSONObject config, boolean startBalancer, boolean skipPortCheck) throws Exception	
	{
		JSONObject accessConfig = config.getJSONObject("ACCESS_CONFIG");
		if ( ClusterUtil.getClusteringType().equals("LOAD_BALANCING") ) {
			// The port is checked only for LOAD_BALANCING when a start is requested and the caller
			// has not asked to skip the check.
			if ( !skipPortCheck && startBalancer ){
				if ( !isBalancerPortAvailable(accessConfig, isBalancerEnabled()) ) {
					throw new ClusterException("ads.cluster.balancer.port_occupied");
				}
			}
		}
		int servingNodePort = ClusterUtil.getServingNodeDetails() != null ? (int)ClusterUtil.getServingNodeDetails().get("NODE_PORT") : 0;
		String servingNodeProtocol = (String)ClusterUtil.getServingNodeDetails().get("NODE_PROTOCOL");
		JSONObject rowAsJson = new JSONObject();
		rowAsJson.put("ACCESS_MODE_MAPPING_ID", ClusterHandler.getClusterConfigMappingId());
		rowAsJson.put("VIRTUAL_HOST_NAME", accessConfig.optString("VIRTUAL_HOST_NAME"));
		rowAsJson.put("PROTOCOL", servingNodeProtocol);
		if ( ClusterUtil.getAccessMode().equals("SAME_SUBNET") ){
			rowAsJson.put("VIRTUAL_IP", accessConfig.optString("VIRTUAL_IP"));
		}
		int port;
		// LOAD_BALANCING takes the port from the request and enables the balancer. Other types
		// reuse the serving node's port and disable it, which makes the balancer branch below a
		// no-op.
		if ( ClusterUtil.getClusteringType().equals("LOAD_BALANCING") ) {
			port = accessConfig.getInt("PORT");
			rowAsJson.put("IS_ENABLED", true);
			rowAsJson.put("PORT", port);
		}
		else {
			port = servingNodePort;
			rowAsJson.put("PORT", port);
			rowAsJson.put("IS_ENABLED", false);
		}
		// The table is used as a single row: insert when empty, otherwise update with a null
		// criteria.
		Row row = DBUtil.getFirstRow("ADSClusterVirtualAccessConfig", null);
		if ( row  == null ) {
			DBUtil.addRow("ADSClusterVirtualAccessConfig", rowAsJson);
		}
		else {
			DBUtil.updateRow("ADSClusterVirtualAccessConfig", null, rowAsJson);
		}
		logger.log(Level.FINE, "Access mode details updated successfully");
		if ( accessConfig.optString("VIRTUAL_HOST_NAME", null) == null || accessConfig.optString("VIRTUAL_HOST_NAME", null).isEmpty() ){ 
			CommonUtil.addProductAccessUrl(servingNodeProtocol, accessConfig.optString("VIRTUAL_IP"), port);
		}
		else {
			CommonUtil.addProductAccessUrl(servingNodeProtocol, accessConfig.optString("VIRTUAL_HOST_NAME"), port);
		}
		ClusterHandler.updateParentProduct();
		
		// On the serving node a running balancer is restarted and a stopped one is initialized
		// with fresh config, then its reachability is recorded. BALANCER_PORT is saved even when
		// startBalancer is false.
		if ( ClusterUtil.isServingNode() && isBalancerEnabled() ) {
			if ( startBalancer ) {
				if ( balancer == null ){
					getLoadBalancerInstance();
				}
				// Dereferences the field directly, so it relies on getLoadBalancerInstance having
				// succeeded.
				if ( balancer.isRunning() ) {
					balancer.restart( getConfigForLoadBalancer() );
					logger.log(Level.INFO, "Balancer is running, so restarted with new configuration");
				}
				else {
					balancer.init( getConfigForLoadBalancer() );
					logger.log(Level.INFO, "Balancer started successfully");
				}
				updateLoadBalancerStatus();
			}
			StartupUtil.setProductDetails("BALANCER_PORT", String.valueOf(port));
		}
		else if ( startBalancer && isBalancerEnabled() ) {
			try {
				HashMap<String, Object>	data = new HashMap<String, Object>();
				data.put("OPERATION", "RESTART_BALANCER_IN_NODE");
				ClusterUtil.getClusterInstance().sendMessage(data, ClusterUtil.getClusterInstance().getAddress((String) ClusterUtil.getServingNodeDetails().get("NODE_NAME")), 10000);
				logger.log(Level.INFO, "RESTART_BALANCER_IN_NODE invoked successfully");
			}
			catch (Exception e) {
				logger.log(Level.INFO, "Exception in sending message via jgroups ", e);
			}
		}
	}
	
	/**
	 * Rebuilds an access config from the serving node's PORT and the stored virtual settings
	 * chosen by access mode, then reapplies it without starting the balancer. Any failure,
	 * including a missing stored key, is logged rather than thrown.
	 */
	public static void updateVirtualAccessConfig()
	{
		JSONObject config = new JSONObject();
		Map<String, Object> servingNode = ClusterUtil.getServingNodeDetails();
		try {
			JSONObject balancerNode = new JSONObject();
			balancerNode.put("PORT", servingNode.get("PORT"));
			JSONObject balancer = ClusterHandler.getVirtualAccessConfig();
			if ( ClusterUtil.getAccessMode().equals("SAME_SUBNET") ){
				balancerNode.put("VIRTUAL_IP", balancer.get("VIRTUAL_IP"));
				balancerNode.put("VIRTUAL_HOST_NAME", balancer.get("VIRTUAL_HOST_NAME"));
			}
			else if ( ClusterUtil.getAccessMode().equals("DIFFERENT_SUBNET") ){
				balancerNode.put("VIRTUAL_HOST_NAME", balancer.get("VIRTUAL_HOST_NAME"));
			}
			config.put("ACCESS_CONFIG", balancerNode);
			updateAccessModeDetails(config, false);
		}
		catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Reads the cluster param once and then serves the cache until it is reset or replaced.
	 */
	public static String getBalancerHeaderValue() 
	{
		if ( balancerHeaderValue == null ) {
			balancerHeaderValue  = ClusterHandler.getClusterParam("BALANCER_HEADER_VALUE", "");
		}
		return balancerHeaderValue;
	}
	
	/**
	 * Generates a new random UUID and stores it in the cache and the cluster param;
	 * getConfigForLoadBalancer picks it up on its next call.
	 */
	public static void setBalancerHeaderValue() 
	{
		balancerHeaderValue = UUID.randomUUID().toString();
		ClusterHandler.setClusterParam("BALANCER_HEADER_VALUE", balancerHeaderValue);
	}
	
	/**
	 * Clears both the cache and the cluster param.
	 */
	public static void removeBalancerHeaderValue() 
	{
		balancerHeaderValue = null;
		ClusterHandler.setClusterParam("BALANCER_HEADER_VALUE", balancerHeaderValue);
	}

	/**
	 * Clears only the cache, so the next getBalancerHeaderValue rereads the cluster param.
	 */
	public static void resetBalancerHeaderValue()
	{
		balancerHeaderValue = null;
	}
	
	/**
	 * Stops the local balancer when it is enabled and this node serves. Otherwise it sends
	 * STOP_BALANCER_IN_NODE to the serving node and returns the reply's RESPONSE_DATA. This
	 * includes a serving node whose balancer is disabled. A send or reply failure returns false.
	 */
	public static boolean stopBalancerInNode() throws Exception
	{
		if ( isBalancerEnabled() && ClusterUtil.isServingNode() ) {
			getLoadBalancerInstance().stop();
			logger.log(Level.INFO, "Balancer stopped successfully");
			return true;
		}
		try {
			HashMap<String, Object>	data = new HashMap<String, Object>();
			data.put("OPERATION", "STOP_BALANCER_IN_NODE");
			String servingNode = (String) ClusterUtil.getServingNodeDetails().get("NODE_NAME");
			Message msg = ClusterUtil.getClusterInstance().sendMessage(data, ClusterUtil.getClusterInstance().getAddress(servingNode), 10000);
			logger.log(Level.INFO, "STOP_BALANCER_IN_NODE invoked successfully for: "+servingNode);
			return (boolean)SerializationUtil.deserailize(msg.getBuffer()).get("RESPONSE_DATA");
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in sending message via jgroups ", e);
		}
		return false;
	}
}
