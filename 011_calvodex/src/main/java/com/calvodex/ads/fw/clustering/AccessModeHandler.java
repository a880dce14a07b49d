/*
 * Controls how clients reach the cluster. It binds or unbinds a virtual IP on a local network
 * adapter, keeps the single access-configuration row in the ADSClusterVirtualAccessConfig table,
 * and starts, restarts or stops a reverse-proxy balancer. A node that is not the serving node
 * forwards unbind and balancer work to the serving node as cluster messages with a 10000 timeout.
 * A successful bind records the IP in product details and adds Tomcat connectors listening on it.
 * Those connectors are tracked in a static map so that unbinding can stop and remove exactly them.
 * The balancer instance, the balancer header value and the Tomcat service are cached in static
 * fields after their first lookup.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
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
import java.lang.management.ManagementFactory;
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

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the fields below are shared by every caller in the JVM.
 */
public class AccessModeHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Stays null until getLoadBalancerInstance creates it, and stays null if that reflective
     * creation fails.
     */
    private static volatile ReverseProxyServer balancer = null;
    /**
     * Null means not yet loaded, and the next getBalancerHeaderValue call reads it from the
     * cluster parameter.
     */
    private static String balancerHeaderValue = null;
    /**
     * Holds ifcheck.exe, ipadd.exe and ipdel.exe for Windows, built from the server.home system
     * property with a trailing separator so that file names can be appended directly.
     */
    private static String fosToolsPath = System.getProperty("server.home") + File.separator + "tools"+File.separator+"fos"+File.separator+"bin"+File.separator;
	/**
	 * Holds ifCheck.sh, which isInterfaceUp runs on systems other than Windows.
	 */
	private static String adsfBinPath = System.getProperty("server.home") + File.separator + "bin" + File.separator + "adsf" + File.separator;
	/**
	 * Set by getTomcatService only once a Catalina service is found, so the lookup repeats on each
	 * call until then.
	 */
	private static Service tomcatService = null;
	/**
	 * Maps a virtual IP to its pair of connectors, plain first and SSL second; either slot may be
	 * null when creation was skipped.
	 */
	private static final Map<String, Connector[]> VIRTUAL_IP_CONNECTORS = new HashMap<>();

    /**
     * Synchronized so that concurrent first calls create only one instance. The class named by
     * REVERSE_PROXY_CLASS (default ReverseProxyServerImpl) needs a public no-argument constructor.
     * On failure the error is logged, null is returned and the next call tries again.
     */
    public static synchronized ReverseProxyServer getLoadBalancerInstance() {
        if (balancer == null) {
        	 String className = ClusterHandler.getClusterParam("REVERSE_PROXY_CLASS", ReverseProxyServerImpl.class.getName());
            try {
                balancer = (ReverseProxyServer) Class.forName(className).newInstance();
            } catch (Exception e) {
                logger.log(Level.INFO, "", e);
            }
        }
        return balancer;
    }
    
    /**
     * Walks the NIC table, which is keyed by address string with Properties values holding IP_MASK
     * and ADAPTER_NAME, and skips wildcard and loopback addresses. The first address that
     * CommonUtil.isSameNetwork puts in the same network as VIRTUAL_IP under that adapter's mask is
     * returned. The table is a Hashtable, so the order of candidates is not fixed. With no match
     * the returned object is empty.
     */
    public static JSONObject getValidLocalIp(JSONObject ipDetails) throws Exception {
        JSONObject localIp = new JSONObject();
        Properties nicDetails = CommonUtil.isWindows()?ADSNativeHandler.GetNicDetails():ClusterUtil.getNicDetails();
        String publicIp = ipDetails.optString("VIRTUAL_IP",null);
        Enumeration ipList = nicDetails.keys();
        while ( ipList.hasMoreElements() ) {
            String ip =(String)ipList.nextElement();
            // The keys are literal addresses, so this parses them into InetAddress objects for the
            // wildcard and loopback tests.
            InetAddress ipAddress = InetAddress.getByName(ip);
            if(ipAddress.isAnyLocalAddress() || ipAddress.isLoopbackAddress()) {
                continue;
            }
            Properties nicCard=(Properties)nicDetails.get(ip);
            if(CommonUtil.isSameNetwork(ip,publicIp,nicCard.getProperty("IP_MASK"))){
                localIp.put("LOCAL_IP",ip );
                localIp.put("LOCAL_IP_MASK",nicCard.getProperty("IP_MASK"));
                localIp.put("LOCAL_IP_ADAPTER_NAME",nicCard.getProperty("ADAPTER_NAME"));
                break;
            }
        }
        return localIp;
    }
    
    /**
     * True when pingIP gets an answer from the address, which means some host already holds it.
     */
    public static boolean isVirtualIpUsed(String virtualIP) {
        return ClusterUtil.pingIP(virtualIP);
    }
    
    /**
     * The adapter is checked before the ping. An empty name is rejected at once, and it is empty
     * whenever getValidLocalIp found no matching adapter.
     */
    public static void validateVirtualIp(String virtualIp,String ifName) throws Exception{
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        if(ifName.isEmpty() || !isInterfaceUp(ifName)){
            throw new ClusterException(rb.getString("ads.cluster.network_interface_card_not_working"));
        }
        if(isVirtualIpUsed(virtualIp)){
            throw new ClusterException(rb.getString("ads.cluster.network.virtual_ip_used"));
        }
    }
    
    /**
     * Runs in this order: find the matching local adapter, confirm that the adapter is up and the
     * virtual IP is free, then add the address. Because an unmatched lookup yields an empty
     * adapter name, validateVirtualIp already throws the interface message in that case. Every
     * failure surfaces as a ClusterException carrying a localized message.
     */
    public static void bindVirtualIp(JSONObject details)throws Exception{
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        String publicIp = details.optString("VIRTUAL_IP",null);
        JSONObject ipDetails = getValidLocalIp(details);
        validateVirtualIp(publicIp,ipDetails.optString("LOCAL_IP_ADAPTER_NAME"));
        if(ipDetails.has("LOCAL_IP")){
            if(!addVirtualIpAddress(ipDetails,details)){
                throw new ClusterException(rb.getString("ads.cluster.network.unable_to_add_vip"));
            }
            logger.log(Level.INFO,"Virtual IP binded successfully in current node");
        }else{
            throw new ClusterException(rb.getString("ads.cluster.network.unable_to_fetch_ip"));
        }
    }
    
    /**
     * Runs the platform check script with the interface name up to four times and treats exit code
     * 0 as up. It sleeps one second after each failure, including the last one, so a down
     * interface costs about four seconds. The unboxing cast throws if the result has no exitCode.
     */
    private static boolean isInterfaceUp(String ifName) throws Exception{
		final int MAX_ATTEMPTS = 4;
		for (int i = 0; i < MAX_ATTEMPTS; i++) {
			String params = ifName;
			HashMap output = ProcessUtil.executeAndGetOutputAndExitCode(false,(CommonUtil.isWindows()?
			(fosToolsPath + "ifcheck.exe"):(adsfBinPath + "ifCheck.sh")),params);
			int errorCode = (int) output.get("exitCode");
			if(errorCode == 0){
				return true;
			}
			Thread.sleep(1000);
		}
        return false;
    }
    
    /**
     * Only the serving node holds the virtual IP, so other nodes send UNBIND_IP to it. Send errors
     * are logged and not rethrown.
     */
    public static void unBindIpInNode() {
        if(ClusterUtil.isServingNode()){
        	logger.log(Level.INFO,"Going to Unbinding Virtual Ip in Current Node");
            unBindVirtualIP();
        } else{
            try{
				HashMap data = new HashMap();
                data.put("OPERATION", "UNBIND_IP");
                String servingNode = (String) ClusterUtil.getServingNodeDetails().get("NODE_NAME");
    			ClusterUtil.getClusterInstance().sendMessage(data,ClusterUtil.getClusterInstance().getAddress(servingNode),10000);
    			logger.log(Level.INFO,"UNBIND_IP invoked successfully for: "+servingNode);
            }catch(Exception e){
            	logger.log(Level.INFO,"Exception in AccessModeHandler.unBindIpInNode",e);
            }
        }
    }
    
	/**
	 * Reads the address that addVirtualIpAddress stored and acts only if it is still assigned
	 * locally. Windows runs ipdel.exe. Linux runs "sudo ip addr del ip/prefix dev iface" using the
	 * matched interface, and does nothing when no interface matches. Only exit code 0 clears the
	 * stored address and removes the connectors. Other outcomes are logged at FINE, and every
	 * exception is swallowed.
	 */
	public static void unBindVirtualIP() {
		try {
			String virtualIP = StartupUtil.getProductDetails("VIRTUAL_IP");
			if(virtualIP != null && isIPPresent(virtualIP)) {
				HashMap output = null;
				if (CommonUtil.isWindows()) {
					output = ProcessUtil.executeAndGetOutputAndExitCode(false,
							new File(fosToolsPath).getAbsolutePath() + File.separator + "ipdel.exe", virtualIP);
				} else {
					JSONObject matchedInterface = ClusterUtil.getMatchedInterfaceForLinux(virtualIP, false);
					if (!matchedInterface.isEmpty()) {
						output = ProcessUtil.executeAndGetOutputAndExitCode("sudo", "ip", "addr", "del",
								virtualIP + "/" + matchedInterface.getInt("prefixLength"), "dev",
								matchedInterface.getString("iface"));
					}
				}
				if(output != null) {
					Integer errorCode = (Integer) output.get("exitCode");
					if(errorCode == 0) {
						logger.log(Level.INFO, "Virtual Ip unbinded successfully in current node");
						StartupUtil.removeProductDetails("VIRTUAL_IP");
						removeVirtualIPConnector(virtualIP);
					} else {
						logger.log(Level.FINE, "Unable to unBinding Virtual Ip. Error code : " + errorCode);
						logger.log(Level.FINE, "Message : " + output.get("messages"));
						logger.log(Level.FINE, "Error Message : " + output.get("errorMessage"));
					}
				}

			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in unBinding Virtual Ip", e);
		}
	}
    
    /**
     * Compares host address strings exactly, so the textual forms must match character for
     * character.
     */
    public static boolean isIPPresent(String ipAddr) throws Exception{
		List<InetAddress> inetAddress = ConnectionUtil.getAllLocalIPAddress();
		for(InetAddress ip : inetAddress)
		{
			if(ip.getHostAddress() != null && ip.getHostAddress().equals(ipAddr))
			{
				return true;
			}
		}
		return false;
	}
    
    private static boolean addVirtualIpAddress(JSONObject ipDetails,JSONObject details) throws Exception{
        String virtualIp = details.optString("VIRTUAL_IP");
        if(isVirtualIpUsed(virtualIp)){
            return false;
        }
        HashMap output = null;
        if(CommonUtil.isWindows()){
           String netMask = ipDetails.optString("LOCAL_IP_MASK");
           String ifName = ipDetails.optString("LOCAL_IP_ADAPTER_NAME");
           String params = (virtualIp+" -if "+ifName+ " -mask "+netMask);
           output = ProcessUtil.executeAndGetOutputAndExitCode(true,fosToolsPath + "ipadd.exe",params);
        }else{
        	JSONObject matchedInterface = ClusterUtil.getMatchedInterfaceForLinux(virtualIp, true);
			if(! matchedInterface.isEmpty()){
				output = ProcessUtil.executeAndGetOutputAndExitCode("sudo", "ip", "addr", "add",
				virtualIp+"/"+matchedInterface.getInt("prefixLength"),"dev",matchedInterface.getString("iface"));
			}
		}
        if(output != null && (int)output.get("exitCode")==0) {
            logger.log(Level.FINEST,"Virtual Ip bind with master successfully...");
            StartupUtil.setProductDetails("VIRTUAL_IP",virtualIp);
			addVirtualIPConnector(virtualIp);
            return true;
        }else{
            return false;
        }
    }

    /**
     * The port defaults to 80. With the balancer enabled, a port equal to the stored
     * configuration's PORT counts as available without probing. Only the disabled branch catches
     * exceptions from isPortFree, and there a failure logs and returns false.
     */
    public static boolean isBalancerPortAvailable(JSONObject config, boolean isBalancerEnabled) {
        boolean isPortAvailable = false;
        int port = config.optInt("PORT",80);
        if (isBalancerEnabled) {
            if(port == ClusterHandler.getVirtualAccessConfig().optInt("PORT")){
                isPortAvailable = true;
            }else{
                isPortAvailable = PersistenceUtil.isPortFree(port);
            }
        } else {
            try {
                isPortAvailable = PersistenceUtil.isPortFree(port);
            } catch (Exception e) {
            	logger.log(Level.SEVERE,"Exception in isBalancerPortAvailable()");
            }
        }
        return isPortAvailable;
    }
    
    /**
     * Builds the map handed to the balancer's init or restart. It starts from the stored access
     * configuration and adds lowercase keys to it. The getString and getInt calls on NODE_IP,
     * PORT, PROTOCOL and NODE_PROTOCOL throw if those keys are absent.
     */
    public static JSONObject getConfigForLoadBalancer() {
        boolean denyFailOver = ClusterHandler.getClusterParam("DENY_FAIL_OVER", Boolean.FALSE);
        boolean isSecureCookieEnabled = CommonUtil.isSecureCookieEnabled();
        String stickyCookieName = ClusterHandler.getClusterParam("BALANCER_STICKY_COOKIE_NAME", "ADSLBCOOKIE_"+CommonUtil.getProductTagName());
        String balancerHeader = getBalancerHeaderValue();
        JSONObject proxyDetails = ClusterHandler.getVirtualAccessConfig();
        SSLInterface ssl = null;
        try {
            ssl = ADSObjectBuilder.getInstance().getSSLImpl();
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in getting ads ssl implementation", e);
        }
        JSONArray stickyDetailsArr = new JSONArray();
        JSONArray clusterStickySessionDetails = ADSClusterStickySessionHandler.getClusterStickySessionDetails();
        // Each sticky session is copied under lowercase keys. The sticky_session_details key
        // appears only when at least one session exists.
        if(!clusterStickySessionDetails.isEmpty()) {
			for(int i=0; i<clusterStickySessionDetails.length(); i++) {
				JSONObject stickyDetails = new JSONObject();
				JSONObject clusterStickySession = clusterStickySessionDetails.getJSONObject(i);
				stickyDetails.put("cluster_session_id", clusterStickySession.optString("CLUSTER_SESSION_ID"));
				stickyDetails.put("host_name", clusterStickySession.optString("HOST_NAME"));
				stickyDetails.put("cluster_port", clusterStickySession.optInt("PORT"));
				stickyDetailsArr.put(stickyDetails);
			}

			proxyDetails.put("sticky_session_details", stickyDetailsArr);
		}
        proxyDetails.put("proxy_host",proxyDetails.getString("NODE_IP"));
        proxyDetails.put("proxy_port", proxyDetails.getInt("PORT"));
        proxyDetails.put("proxy_protocol", proxyDetails.getString("PROTOCOL"));
        proxyDetails.put("target_protocol",proxyDetails.getString("NODE_PROTOCOL"));
        // For https the keystore path is resolved under server.home, and the cipher and protocol
        // settings are copied from server.xml.
        if (proxyDetails.getString("proxy_protocol").equalsIgnoreCase("https")) {
            proxyDetails.put("keystore_file",System.getProperty("server.home") + File.separator + ssl.getKeystoreFile());
            proxyDetails.put("keystore_pass",ssl.getKeystorePass());
            getCipherDetails(proxyDetails);
        }
        proxyDetails.put("sticky_cookie",stickyCookieName);
        proxyDetails.put("is_secure_cookie_enabled",isSecureCookieEnabled);
        proxyDetails.put("deny_fail_over",denyFailOver);
        proxyDetails.put("balancer_header", balancerHeader);
        try{
            // If looking up the dispatch listener throws, custom_strategy is left out and the
            // build continues.
            proxyDetails.put("custom_strategy", ClusterHandler.getClusterCustomDispatchStrategyListenerImpl().getClass().getName());
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error in getting config details for balancer", ex);
        }
        JSONArray arr = new JSONArray();
        List<Map<String, Object>> allNode = ClusterUtil.getAllNodeDetails();
        for (Map<String, Object>node : allNode) {
            JSONObject nod = new JSONObject();
            // Node status is sent only when the access mode is not REVERSE_PROXY.
            if (!ClusterUtil.getAccessMode().equals("REVERSE_PROXY")) {
            nod.put("status", node.get("STATUS"));
            }
            nod.put("is_primary", node.get("IS_PRIMARY"));
            nod.put("port", node.get("NODE_PORT"));
            nod.put("host",node.get("NODE_IP"));
            nod.put("protocol", node.get("NODE_PROTOCOL"));
            // The match is case-sensitive on "https", and the call throws if NODE_PROTOCOL is
            // null.
            nod.put("is_ssl", node.get("NODE_PROTOCOL").equals("https"));
            arr.put(nod);
        }
        proxyDetails.put("nodes", arr);
		// A value that is not an integer throws NumberFormatException out of this method.
		String throttleInterceptorMaxThreads = ClusterHandler.getClusterParam("THROTTLE_INTERCEPTOR_MAX_THREADS");
		if (throttleInterceptorMaxThreads != null) {
			proxyDetails.put("throttle_interceptor_max_threads", Integer.parseInt(throttleInterceptorMaxThreads));
		}
        return proxyDetails;
    }
    
    /**
     * Reads the connector named SSL from server.xml and keeps only the ciphers that the JVM's
     * default SSLServerSocketFactory supports, in their original order. For example, "A,B,C" with
     * B unsupported gives "A,C" and logs B. Entries are matched exactly as split, so a space after
     * a comma stops that entry from matching. Keys are added only when their values are non-null,
     * and any error is logged and swallowed.
     */
    private static void getCipherDetails(JSONObject proxyDetails){
        try{
            XMLHandler serverXML = new XMLHandler("server.xml");
            String protocol = serverXML.getConnectionSettings("name","SSL","sslProtocol");
            String enabledProtocols = serverXML.getConnectionSettings("name","SSL","sslEnabledProtocols");
            String connectorCiphers = serverXML.getConnectionSettings("name","SSL","ciphers");
            String allowedCiphers = null;
            if(connectorCiphers != null){
                SSLServerSocketFactory ssf = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
                List<String> cipherList = Arrays.asList(ssf.getSupportedCipherSuites());
                for (String cipher : connectorCiphers.split(",")){
                    if(cipherList.contains(cipher)){
                        allowedCiphers = allowedCiphers == null ? cipher : (allowedCiphers+","+cipher);
                    }else{
                        logger.log(Level.INFO, "getCipherDetails unsupported Cipher : {0}", cipher);
                    }
                }
                if(allowedCiphers != null){
                    proxyDetails.put("allowed_ciphers", allowedCiphers);
                }
            }
            if(protocol != null){
                proxyDetails.put("ssl_protocol", protocol);
            }
            if(enabledProtocols != null){
                proxyDetails.put("enabled_protocols", enabledProtocols);
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Exception in getCipherDetails()", e);
        }
    }

    /**
     * True when at least one row has IS_ENABLED set to true.
     */
    public static boolean isBalancerEnabled() {
       Criteria criteria = new Criteria(Column.getColumn("ADSClusterVirtualAccessConfig", "IS_ENABLED"), true, 0);
       Row row = DBUtil.getFirstRow("ADSClusterVirtualAccessConfig", criteria);
       return row != null ? true : false;
    }

	/**
	 * Probes the product access URL and records "Running" if it connects, otherwise "Down".
	 */
	public static void updateLoadBalancerStatus() {
		try {
			String status = "Down";
			if (JumpToHandler.testConnection(CommonUtil.getAccessUrlAsString())) {
				status = "Running";
			}
			updateLoadBalancerStatus(status);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Updates STATUS on the first row only. It does nothing when the table is empty, and errors
	 * are logged.
	 */
	private static void updateLoadBalancerStatus(String status) {
		try {
			DataObject balancerDO = CommonUtil.getPersistence().get("ADSClusterVirtualAccessConfig",
					(Criteria) null);
			if (!balancerDO.isEmpty()) {
				Row row = balancerDO.getFirstRow("ADSClusterVirtualAccessConfig");
				row.set("STATUS", status);
				balancerDO.updateRow(row);
				CommonUtil.getPersistence().update(balancerDO);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}
    
    /**
     * Same as the three-argument form with the port check enabled.
     */
    public static synchronized void updateAccessModeDetails(JSONObject config, boolean startBalancer) throws Exception{
        updateAccessModeDetails(config, startBalancer, false);
    }

    /**
     * Writes the single access-configuration row, refreshes the access URL and parent product,
     * then starts or restarts the balancer. The port check runs only for LOAD_BALANCING when
     * startBalancer is true and skipPortCheck is false. In LOAD_BALANCING an ACCESS_CONFIG PORT of
     * 9090 gives a row with PORT 9090 and IS_ENABLED true. Other clustering types ignore that
     * value: a serving node port of 8080 gives PORT 8080 and IS_ENABLED false.
     */
    public static synchronized void updateAccessModeDetails(JSONObject config, boolean startBalancer, boolean skipPortCheck) throws Exception{
        JSONObject accessConfig = config.getJSONObject("ACCESS_CONFIG");
        if(ClusterUtil.getClusteringType().equals("LOAD_BALANCING") && !skipPortCheck){
            if(startBalancer && !isBalancerPortAvailable(accessConfig,isBalancerEnabled())) {
                // The message key is passed as it stands, without going through the resource
                // bundle.
                throw new ClusterException("ads.cluster.balancer.port_occupied");
            }
        }
        int servingNodePort = ClusterUtil.getServingNodeDetails() != null ? (int)ClusterUtil.getServingNodeDetails().get("NODE_PORT") : 0;
        String servingNodeProtocol = (String)ClusterUtil.getServingNodeDetails().get("NODE_PROTOCOL");
        int port;
        JSONObject rowAsJson = new JSONObject();
        rowAsJson.put("ACCESS_MODE_MAPPING_ID",ClusterHandler.getClusterConfigMappingId());
        rowAsJson.put("VIRTUAL_HOST_NAME", accessConfig.optString("VIRTUAL_HOST_NAME"));
        rowAsJson.put("PROTOCOL", servingNodeProtocol);
        // Only SAME_SUBNET rows carry a VIRTUAL_IP value.
        if(ClusterUtil.getAccessMode().equals("SAME_SUBNET")) {
            rowAsJson.put("VIRTUAL_IP",accessConfig.optString("VIRTUAL_IP"));
        }
        if(ClusterUtil.getClusteringType().equals("LOAD_BALANCING")){
            port = accessConfig.getInt("PORT");
            rowAsJson.put("IS_ENABLED", true);
            rowAsJson.put("PORT", port);
        }else{
            port = servingNodePort;
            rowAsJson.put("PORT", port);
            rowAsJson.put("IS_ENABLED", false);
        }
        // The table holds one row, so the first row decides between inserting and updating with no
        // criteria.
        Row row = DBUtil.getFirstRow("ADSClusterVirtualAccessConfig", null);
        if (row == null) {
            DBUtil.addRow("ADSClusterVirtualAccessConfig", rowAsJson);
        }else{
            DBUtil.updateRow("ADSClusterVirtualAccessConfig", null, rowAsJson);
        }
        logger.log(Level.FINE,"Access mode details updated successfully");
        // An empty host name falls back to VIRTUAL_IP for the access URL.
        String vhostName = accessConfig.optString("VIRTUAL_HOST_NAME", null);
        if (vhostName != null && !vhostName.isEmpty()) {
            CommonUtil.addProductAccessUrl(servingNodeProtocol, accessConfig.optString("VIRTUAL_HOST_NAME"), port);
        }else{
            CommonUtil.addProductAccessUrl(servingNodeProtocol, accessConfig.optString("VIRTUAL_IP"), port);
        }
        ClusterHandler.updateParentProduct();
        // isBalancerEnabled reads the row written above, so IS_ENABLED here reflects this call's
        // clustering type.
        if(ClusterUtil.isServingNode() && isBalancerEnabled()){
            if(startBalancer) {
                if (balancer == null) {
                    getLoadBalancerInstance();
                }
                // A running balancer is restarted with the fresh configuration, otherwise it is
                // initialized. The status probe then runs after either path.
                if (balancer.isRunning()) {
                    balancer.restart(getConfigForLoadBalancer());
                    logger.log(Level.INFO,"Balancer is running, so restarted with new configuration");
                } else {
                    balancer.init(getConfigForLoadBalancer());
                    logger.log(Level.INFO,"Balancer started successfully");
                }
                updateLoadBalancerStatus();
            }
            // BALANCER_PORT is recorded on the serving node even when startBalancer is false.
            StartupUtil.setProductDetails("BALANCER_PORT",String.valueOf(port));
        }else if(startBalancer && isBalancerEnabled()){
            try{
				HashMap data = new HashMap();
                data.put("OPERATION", "RESTART_BALANCER_IN_NODE");
                ClusterUtil.getClusterInstance().sendMessage(data,ClusterUtil.getClusterInstance().getAddress((String) ClusterUtil.getServingNodeDetails().get("NODE_NAME")),10000);
                logger.log(Level.INFO,"RESTART_BALANCER_IN_NODE invoked successfully");
            }catch(Exception e){
            	logger.log(Level.INFO,"Exception in sending message via jgroups ",e);
            }
        }
    }


    /**
     * Stores the third-party host, protocol and port with IS_ENABLED false, so isBalancerEnabled
     * returns false afterwards and no balancer is started. TP_PORT is required here because getInt
     * throws when it is absent, while the access URL reads it with optInt.
     */
    public static synchronized void updateAccessModeDetailsForThirdParty(JSONObject accessConfig) throws Exception{
        JSONObject rowAsJson = new JSONObject();
        rowAsJson.put("ACCESS_MODE_MAPPING_ID",ClusterHandler.getClusterConfigMappingId());
        rowAsJson.put("VIRTUAL_HOST_NAME", accessConfig.optString("TP_HOST_NAME"));
        rowAsJson.put("PROTOCOL", accessConfig.optString("TP_PROTOCOL"));
        rowAsJson.put("PORT", accessConfig.getInt("TP_PORT"));
        rowAsJson.put("IS_ENABLED", false);
        Row row = DBUtil.getFirstRow("ADSClusterVirtualAccessConfig", null);
        if (row == null) {
            DBUtil.addRow("ADSClusterVirtualAccessConfig", rowAsJson);
        }else{
            DBUtil.updateRow("ADSClusterVirtualAccessConfig", null, rowAsJson);
        }
        logger.log(Level.INFO,"Third Party Access mode details updated successfully");
        CommonUtil.addProductAccessUrl(accessConfig.optString("TP_PROTOCOL"), accessConfig.optString("TP_HOST_NAME"), accessConfig.optInt("TP_PORT"));
        ClusterHandler.updateParentProduct();
    }
    
    /**
     * Rebuilds ACCESS_CONFIG from the serving node's PORT and the stored host and IP, then
     * reapplies it without starting the balancer, which also skips the port check. Putting a null
     * value leaves that key out, so a missing port makes a LOAD_BALANCING update throw. That
     * exception is caught and logged here.
     */
    public static void updateVirtualAccessConfig() {
        JSONObject config = new JSONObject();
        Map<String, Object> servingNode = ClusterUtil.getServingNodeDetails();
        try {
            JSONObject balancerNode = new JSONObject();
            balancerNode.put("PORT", servingNode.get("PORT"));
            // This local variable shadows the static balancer field.
            JSONObject balancer = ClusterHandler.getVirtualAccessConfig();
            if(ClusterUtil.getAccessMode().equals("SAME_SUBNET")){
                balancerNode.put("VIRTUAL_IP", balancer.get("VIRTUAL_IP"));
                balancerNode.put("VIRTUAL_HOST_NAME", balancer.get("VIRTUAL_HOST_NAME"));
            }else if(ClusterUtil.getAccessMode().equals("DIFFERENT_SUBNET")){
                balancerNode.put("VIRTUAL_HOST_NAME", balancer.get("VIRTUAL_HOST_NAME"));
            }
            config.put("ACCESS_CONFIG", balancerNode);
            updateAccessModeDetails(config, false);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * The default is an empty string when the parameter is unset. That value is cached as well,
     * since only null triggers a reload.
     */
    public static String getBalancerHeaderValue(){
        if (balancerHeaderValue == null) {
            balancerHeaderValue= ClusterHandler.getClusterParam("BALANCER_HEADER_VALUE", "");
        }
        return balancerHeaderValue;
    }
    
    /**
     * Generates a random UUID and stores it in both the cache and the cluster parameter.
     * getConfigForLoadBalancer sends it as balancer_header.
     */
    public static void setBalancerHeaderValue(){
        balancerHeaderValue = UUID.randomUUID().toString();
        ClusterHandler.setClusterParam("BALANCER_HEADER_VALUE", balancerHeaderValue);
    }
    
    /**
     * Clears both the cache and the parameter, so the next get reads the parameter again.
     */
    public static void removeBalancerHeaderValue() {
        balancerHeaderValue = null;
        ClusterHandler.setClusterParam("BALANCER_HEADER_VALUE", balancerHeaderValue);
    }
    
    /**
     * Stops the balancer locally only when it is enabled and this node is serving. In every other
     * case STOP_BALANCER_IN_NODE is sent to the serving node, even when this node is the serving
     * node.
     */
    public static void stopBalancerInNode() throws Exception{
        if(isBalancerEnabled() && ClusterUtil.isServingNode()){
            // This may create a new instance just in order to stop it.
            getLoadBalancerInstance().stop();
            logger.log(Level.INFO,"Balancer stopped successfully");
        }else{
            try{
				HashMap data = new HashMap();
                data.put("OPERATION", "STOP_BALANCER_IN_NODE");
                String servingNode = (String) ClusterUtil.getServingNodeDetails().get("NODE_NAME");
                ClusterUtil.getClusterInstance().sendMessage(data,ClusterUtil.getClusterInstance().getAddress(servingNode),10000);
                logger.log(Level.INFO,"STOP_BALANCER_IN_NODE invoked successfully for: "+servingNode);
            }catch(Exception e){
            	logger.log(Level.INFO,"Exception in sending message via jgroups ",e);
            }
        }
    }

	/**
	 * Looks for Catalina MBeans in the platform MBean server first. If none are there, it scans
	 * every registered MBeanServer and the last one that matches wins. It then takes the first
	 * service of the managed Catalina Server, or null if that server has no services.
	 */
	private static Service getTomcatService() throws Exception {
		if(tomcatService == null){
			ObjectName catalinaPattern = new ObjectName("Catalina:*");
			MBeanServer mBeanServer =  ManagementFactory.getPlatformMBeanServer();
			if(mBeanServer.queryNames(catalinaPattern, null).isEmpty()){
				List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
				for(MBeanServer server : servers){
					if(!server.queryNames(catalinaPattern, null).isEmpty()){
						mBeanServer = server;
					}
				}
			}
			if(!mBeanServer.queryNames(catalinaPattern, null).isEmpty()){
				Server server = (Server) mBeanServer.getAttribute(new ObjectName("Catalina:type=Server"), "managedResource");
				Service[] services = server.findServices();
				tomcatService = services.length > 0 ? services[0] : null;
			}
		}
		return tomcatService;
	}

	/**
	 * Runs at most once per IP, because any existing map entry returns early. The entry is
	 * recorded even when both connectors are null, so creation is not retried until the entry is
	 * removed.
	 */
	public static void addVirtualIPConnector(String virtualIP) throws Exception {
		if(VIRTUAL_IP_CONNECTORS.containsKey(virtualIP)){
			return;
		}
		XMLHandler xmlHandler = new XMLHandler("server.xml");
		VIRTUAL_IP_CONNECTORS.put(virtualIP, new Connector[]{
				createAndAddTomcatConnector(xmlHandler, false, virtualIP),
				createAndAddTomcatConnector(xmlHandler, true, virtualIP)
		});

		logger.log(Level.INFO, "Virtual IP Connector created for " + virtualIP);
	}

	/**
	 * Clones the server.xml connector for the given SSL mode onto the given IP. It returns null if
	 * no such connector exists, if that connector has no address attribute, or if no Catalina
	 * service is found. The port, scheme and secure flag come from the original connector. Known
	 * attributes use typed setters and all others use setProperty.
	 */
	private static Connector createAndAddTomcatConnector(XMLHandler xmlHandler, boolean isSSLEnabled, String ip) throws Exception {
		JSONObject connectorAttributes = xmlHandler.getConnectorAttributes(isSSLEnabled);
		if(connectorAttributes == null || connectorAttributes.isEmpty()) {
			logger.log(Level.WARNING,"No existing connector found to create Virtual IP Connector for SSL Mode: " + isSSLEnabled);
			return null;
		}
		else if(!connectorAttributes.has("address")) {
			logger.log(Level.INFO, "BindAddress is not configured for the existing connector. Skipping creation of Virtual IP Connector.");
			return null;
		}

		Service service = getTomcatService();

		if(service == null){
			logger.log(Level.WARNING, "No Catalina Service found. Cannot create Virtual IP Connector.");
			return null;
		}

		int port = connectorAttributes.optInt("port");

		// Address, port, scheme and secure are set here, which is why the copy loop below skips
		// them.
		Connector connector = new Connector();
		connector.setProperty("address", ip);
		connector.setPort(port);
		connector.setScheme(isSSLEnabled ? "https" : "http");
		connector.setSecure(isSSLEnabled);

		// Copy the remaining attributes of the existing connector onto the new one
		for (String attributeName : connectorAttributes.keySet()) {
			if(attributeName.equals("address") || attributeName.equals("port")
					|| attributeName.equals("scheme") || attributeName.equals("secure")) {
				continue;
			}
			switch (attributeName) {
				case "xpoweredBy": connector.setXpoweredBy(connectorAttributes.optBoolean("xpoweredBy")); break;
				case "maxParameterCount": connector.setMaxParameterCount(connectorAttributes.optInt("maxParameterCount")); break;
				case "maxSavePostSize": connector.setMaxSavePostSize(connectorAttributes.optInt("maxSavePostSize")); break;
				case "maxPostSize": connector.setMaxPostSize(connectorAttributes.optInt("maxPostSize")); break;
				case "useBodyEncodingForURI": connector.setUseBodyEncodingForURI(connectorAttributes.optBoolean("useBodyEncodingForURI")); break;
				case "parseBodyMethods":connector.setParseBodyMethods(connectorAttributes.optString("parseBodyMethods")); break;
				case "proxyName": connector.setProxyName(connectorAttributes.optString("proxyName")); break;
				case "proxyPort": connector.setProxyPort(connectorAttributes.optInt("proxyPort")); break;
				case "redirectPort":connector.setRedirectPort(connectorAttributes.optInt("redirectPort")); break;
				case "enableLookups": connector.setEnableLookups(connectorAttributes.optBoolean("enableLookups")); break;
				case "allowTrace":connector.setAllowTrace(connectorAttributes.optBoolean("allowTrace")); break;
				case "useIPVHosts":	connector.setUseIPVHosts(connectorAttributes.optBoolean("useIPVHosts")); break;
				default:
					String attributeValue = connectorAttributes.optString(attributeName);
					if(attributeName.equals("name")){
						attributeValue = attributeValue + "_" + ip + "_" + port;
					} else if(attributeName.equals("keystorePass")){
						attributeValue = ADSObjectBuilder.getInstance().getSSLImpl().getKeystorePass();
					}
					connector.setProperty(attributeName, attributeValue);
			}
		}

		// Adding the connector to the Tomcat service lets it serve on the virtual IP, and it is
		// handed back to be stored in VIRTUAL_IP_CONNECTORS.
		service.addConnector(connector);

		return connector;
	}


	/**
	 * Does nothing if the IP has no entry. When the service cannot be found the entry is kept.
	 */
	private static void removeVirtualIPConnector(String virtualIP) throws Exception {
		Connector[] connectors = VIRTUAL_IP_CONNECTORS.get(virtualIP);
		if(connectors != null) {
			Service service = getTomcatService();
			if(service == null){
				logger.log(Level.WARNING, "No Catalina Service found. Cannot remove Virtual IP Connector.");
				return;
			}
            // Each connector is stopped, removed from the service and then destroyed, in that
            // order, and null slots are skipped.
            for (Connector connector : connectors) {
                if (connector != null) {
                    connector.stop();
                    service.removeConnector(connector);
                    connector.destroy();
                }
            }
			// The entry is dropped only after every connector has been handled, so a later bind of
			// the same IP creates new connectors.
			VIRTUAL_IP_CONNECTORS.remove(virtualIP);
			logger.log(Level.INFO, "Virtual IP Connector removed for " + virtualIP);
		}
	}
}
