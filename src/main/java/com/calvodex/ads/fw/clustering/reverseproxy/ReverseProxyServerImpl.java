/*
 * Runs an HTTP reverse proxy on a Membrane router and keeps its single balancing cluster in step
 * with a JSON config. init builds a catch-all service proxy and a chain of interceptors: access
 * logging, optional error page, load balancing, optional throttle and an optional caller-supplied
 * interceptor. It then starts the router. reload later adds, re-enables or removes nodes on the
 * running router without rebuilding it. The router and the interceptors are static, so every
 * instance of this class shares them. init, start, stop, reload and restart are synchronized on
 * the instance, not on the class.
 */
package com.calvodex.ads.fw.clustering.reverseproxy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.clustering.reverseproxy.config.ReverseProxyHandler;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.ADSClusterStickySessionHandler;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.ADSJSESSIONIDExtractor;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.ADSLoadBalancingInterceptor;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.ErrorPageInterceptor;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.strategy.ADSCustomDispatchStrategy;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.predic8.membrane.core.HttpRouter;
import com.predic8.membrane.core.RuleManager;
import com.predic8.membrane.core.config.Path;
import com.predic8.membrane.core.config.security.KeyStore;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Request;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Outcome;
import com.predic8.membrane.core.interceptor.ThrottleInterceptor;
import com.predic8.membrane.core.interceptor.balancer.Balancer;
import com.predic8.membrane.core.interceptor.balancer.BalancerUtil;
import com.predic8.membrane.core.interceptor.balancer.Cluster;
import com.predic8.membrane.core.interceptor.balancer.Node;
import com.predic8.membrane.core.interceptor.balancer.Session;
import com.predic8.membrane.core.rules.ServiceProxy;
import com.predic8.membrane.core.rules.ServiceProxyKey;
import com.predic8.membrane.core.transport.ssl.StaticSSLContext;

import java.io.File;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReverseProxyServerImpl implements ReverseProxyServer {

	/**
	 * Shared by every instance, so isRunning, stop and reload act on whichever router init last
	 * created; stop leaves the reference in place, and isRunning then reports false.
	 */
	private static volatile HttpRouter router = null;

	/**
	 * Client-side context that requests to https targets carry as the SSL_CONTEXT exchange
	 * property; it is created lazily by initSSLContext.
	 */
	protected StaticSSLContext sslContext;

	protected ServiceProxyKey key;

	protected ServiceProxy sp;

	/**
	 * Held statically so that reload, which has no config from init, can change the strategy,
	 * nodes and SSL flag of the interceptor already in the router's chain.
	 */
	private static ADSLoadBalancingInterceptor balancingInterceptor = null;
	private static ErrorPageInterceptor errorPageInterceptor = null;
	private static ADSJSESSIONIDExtractor extractor = null;

	protected SSLParser sslParser;

	private static Logger logger = Logger.getLogger("LBLogger");

	private static Logger reverseProxyAccessLogger = Logger.getLogger("ReverseProxyAccessLog");

	/**
	 * Initializes and starts the router (Membrane instance) with a proxy rule
	 * and the interceptors described by the given config.
	 */
	@Override
	public synchronized void init(JSONObject config) throws Exception {
		// A second init while the router runs is a no-op, so a changed config only takes effect
		// through restart or reload.
		if (isRunning()) {
			logger.log(Level.INFO, "Router started already..");
			return;
		}
		String proxyProtocol = config.optString("proxy_protocol", "http");
		int proxyPort = config.getInt("proxy_port");
		boolean isSSLEnabled = proxyProtocol.equalsIgnoreCase("https");
		sp = new ServiceProxy();
		// Wildcard host and method with the path pattern .* make this proxy accept every request
		// on proxy_port.
		sp.setHost("*");
		sp.setMethod("*");
		sp.setPort(proxyPort);
		sp.setPath(new Path(true, ".*"));
		if (isSSLEnabled) {
			sslParser = getSslParser(config);
			initSSLContext();
			sp.setSslInboundParser(sslParser);
		}
		// Interceptors run in the order they are added, so each request is access-logged before
		// any error page, balancing or throttling can act on it.
		sp.getInterceptors().add(new AbstractInterceptor() {

			@Override
			public Outcome handleRequest(Exchange exc) throws Exception {

				doAccessLogging(exc);
				if ("https".equalsIgnoreCase(config.getString("target_protocol"))) {
					exc.setProperty("SSL_CONTEXT", sslContext);
				}

				return super.handleRequest(exc);
			}

		});
		// Only the presence of the key matters here, so isRestrictRouting set to false still
		// installs the error page interceptor; the flag itself lives in static fields of
		// ErrorPageInterceptor.
		if (config.has("isRestrictRouting")) {
			errorPageInterceptor = new ErrorPageInterceptor();
			ErrorPageInterceptor.isRestrictRouting = config.optBoolean("isRestrictRouting");
			ErrorPageInterceptor.rb = (ADSResourceBundle) config.get("resource_bundle");
			sp.getInterceptors().add(errorPageInterceptor);
		}
		balancingInterceptor = new ADSLoadBalancingInterceptor(
				"https".equalsIgnoreCase(config.optString("target_protocol")));
		if (config.has("proxy_id")) {
			balancingInterceptor.persistStickeySession(true);
		}
		Balancer balancer = new Balancer();
		Cluster cluster = new Cluster();

		extractor = new ADSJSESSIONIDExtractor(config.getString("sticky_cookie"),
				config.optBoolean("is_secure_cookie_enabled"));

		balancingInterceptor.setADSJsessionExtractor(extractor);

		JSONArray all_nodes = new JSONArray();

		// Node source precedence: a non-empty loadbalancing_nodes list wins, then a non-empty
		// failover_nodes list, and otherwise a single ACTIVE node is built from target_host and
		// target_port.
		if (config.has("loadbalancing_nodes") && config.getJSONArray("loadbalancing_nodes").length() != 0) {
			all_nodes = config.getJSONArray("loadbalancing_nodes");
		} else if (config.has("failover_nodes") && config.getJSONArray("failover_nodes").length() != 0) {
			all_nodes = config.getJSONArray("failover_nodes");
		} else { // for routing nodes
			JSONObject reverseProxyNode = new JSONObject();
			reverseProxyNode.put("host", config.getString("target_host"));
			reverseProxyNode.put("port", config.getInt("target_port"));
			reverseProxyNode.put("status", "ACTIVE");
			all_nodes.put(reverseProxyNode);
		}

		List<Node> nodes = new ArrayList<Node>();
		List<Cluster> clusters = new ArrayList<>();
		List<Balancer> balancers = new ArrayList<>();

		for (int i = 0; i < all_nodes.length(); i++) {

			JSONObject jsonObject = all_nodes.getJSONObject(i);
			// A node with no status key is kept; a node is skipped only when a status is present
			// and differs from ACTIVE, such as BLOCKED.
			if (jsonObject.has("status") && !jsonObject.optString("status").equals("ACTIVE")) { // if disabled node
				continue;
			}
			String nodeHost = jsonObject.getString("host");
			int nodePort = jsonObject.getInt("port");
			Node node = new Node(nodeHost, nodePort);
			nodes.add(node);
		}

		cluster.setNodes(nodes);
		clusters.add(cluster);

		balancer.setClusters(clusters);
		balancers.add(balancer);

		balancingInterceptor.setClustersFromSpring(balancers);
		balancingInterceptor.setSessionIdExtractor(extractor);

		if (config.has("custom_strategy") && config.get("custom_strategy") != null) {
			ADSCustomDispatchStrategy strategy = (ADSCustomDispatchStrategy) config.get("custom_strategy");
			balancingInterceptor.setCustomStrategy(strategy);
		}

		if (config.has("resource_bundle") && (config.get("resource_bundle") != null)) {
			balancingInterceptor.setResourceBundle((ADSResourceBundle) config.get("resource_bundle"));
		}

		balancingInterceptor.setBalancerHeaderValue(config.getString("balancer_header"));
		balancingInterceptor.updateCustomStrategyValues();
		balancingInterceptor.setFailOver(!config.optBoolean("deny_fail_over"));

		// Restores persisted sticky sessions. Each row is matched against the cluster nodes by
		// host name only, so a host listed on two ports binds the same session id once per
		// matching node.
		if (config.has("sticky_session_details") && config.getJSONArray("sticky_session_details").length() != 0) {
			JSONArray stickyDetails = config.getJSONArray("sticky_session_details");

			for (int i = 0; i < stickyDetails.length(); i++) {
				JSONObject jsonObject = stickyDetails.getJSONObject(i);

				for (Node node : cluster.getNodes()) {
					if (node.getHost().equals(jsonObject.getString("host_name"))) {
						String lbSessionId = jsonObject.getString("cluster_session_id");
						balancingInterceptor.addSession2Cluster(lbSessionId, node);

					}

				}
			}
		}

		sp.getInterceptors().add(balancingInterceptor);

		// Throttling is added after balancing, so it sits later in the chain than the balancer.
		if (config.has("throttle_interceptor_max_threads")) {
			int maxThreads = config.getInt("throttle_interceptor_max_threads");
			ThrottleInterceptor throttleInterceptor = new ThrottleInterceptor();
			throttleInterceptor.setMaxThreads(maxThreads);
			sp.getInterceptors().add(throttleInterceptor);
		}

		if (config.has("custom_interceptor")) {
			sp.getInterceptors().add((AbstractInterceptor) config.get("custom_interceptor"));
		}

		router = new HttpRouter();
		router.getTransport().setForceSocketCloseOnHotDeployAfter(100);

		// Failures from adding the rule or starting the router are logged at INFO and swallowed,
		// so init returns normally even when no port is bound; callers must check isRunning.
		try {
			router.getRuleManager().addProxy(sp, RuleManager.RuleDefinitionSource.MANUAL);
			router.setHotDeploy(false);
			start();
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in starting balancer ReverseProxyServerImpl.init ..", e);
		}
	}

	/**
	 * Exceptions from router.start are logged and not rethrown, despite the throws clause.
	 */
	@Override
	public synchronized void start() throws Exception {
		try {
			if (isRunning()) {
				return;
			}
			router.start();
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in starting balancer ReverseProxyServerImpl.start ..", e);
		}
	}

	/**
	 * Nulls the balancing interceptor and the extractor but not errorPageInterceptor, so reload
	 * sees the old error page interceptor until the next init replaces it.
	 */
	@Override
	public synchronized void stop() {
		if (router != null && router.isRunning()) {
			router.stop();
			balancingInterceptor = null;
			extractor = null;
		}
	}
	
	@Override
	public synchronized void reload(JSONObject config) {

		try {
			boolean isSSLEnabled = false;
			// Reload only patches a running router; a stopped or never-built router is left alone.
			if (router == null || (router != null && !router.isRunning())) {
				return;
			}
			List<Cluster> clusters = BalancerUtil.collectClusters(router);
			// init always registers exactly one balancer with one cluster, so the first collected
			// cluster is the one to update.
			Cluster cluster = clusters.get(0);
			List<String> configuredNodes = new ArrayList<String>();
			if (errorPageInterceptor != null) {
				ErrorPageInterceptor.isRestrictRouting = config.optBoolean("isRestrictRouting");
			}

			JSONArray all_nodes = new JSONArray();
			if (config.has("loadbalancing_nodes") && config.getJSONArray("loadbalancing_nodes") != null
					&& !config.getJSONArray("loadbalancing_nodes").isEmpty()) {
				all_nodes = config.getJSONArray("loadbalancing_nodes");
			} else if (config.has("failover_nodes") && config.getJSONArray("failover_nodes") != null
					&& !config.getJSONArray("failover_nodes").isEmpty()) {
				all_nodes = config.getJSONArray("failover_nodes");
			} else {
				return;
			}

			if (config.has("custom_strategy") && config.get("custom_strategy") != null) {
				ADSCustomDispatchStrategy strategy = (ADSCustomDispatchStrategy) config.get("custom_strategy");
				balancingInterceptor.setCustomStrategy(strategy);
			} else {
				// A config without custom_strategy resets the interceptor to a default strategy
				// instead of keeping the previous one.
				balancingInterceptor.setCustomStrategy(new ADSCustomDispatchStrategy());
			}
			
			if (all_nodes.length() > 0) {
				for (int i = 0; i < all_nodes.length(); i++) {
					JSONObject jsonObject = all_nodes.getJSONObject(i);
					// is_primary is read leniently but protocol is required for a primary node.
					// One https primary is enough to turn SSL on for the balancer.
					if (jsonObject.optBoolean("is_primary") && jsonObject.getString("protocol").equalsIgnoreCase("https")) {
						isSSLEnabled = true;
					}
					int nodePort = jsonObject.getInt("port");
					String host = jsonObject.getString("host");
					Node node = new Node(host, nodePort);
					// Node equality is decided by the library's Node class; new entries are
					// appended and existing ones keep their state.
					if (!cluster.getNodes().contains(node)) {
						cluster.getNodes().add(node);
					}

					if (jsonObject.has("status") && !jsonObject.getString("status").equals("ACTIVE")) {
						// ignoring blocked status nodes
					} else {
						// Non-ACTIVE nodes stay in the cluster but are not marked up. Their host
						// is still recorded, so the removal pass below keeps them.
						cluster.nodeUp(node);
					}
					configuredNodes.add(host);
				}
			}
			List<Node> allAvailableNodes = cluster.getAllNodes(-1);
			List<Node> nodesToBeRemoved = new ArrayList<Node>();
			if (allAvailableNodes != null) {
				for (Node node : allAvailableNodes) {
					// Removal compares host names only. For example, if a.example:8080 is running
					// and the config lists a.example:9090, both remain, because host a.example is
					// configured.
					if (!configuredNodes.contains(node.getHost())) {
						nodesToBeRemoved.add(node);
					}
				}
			}
			for (Node node : nodesToBeRemoved) {
				cluster.removeNode(node);
				// Sessions pinned to a removed node are dropped as well, so later requests with
				// those sticky ids are balanced afresh.
				List<Session> sessionsByNode = cluster.getSessionsByNode(node);
				if (sessionsByNode != null) {
					for (Session session : sessionsByNode) {
						cluster.getSessions().remove(session);
					}
				}
			}
			balancingInterceptor.setSSLEnabled(isSSLEnabled);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in ReverseProxyServerImpl refresh nodes..", e);
		}
	}

	@Override
	public boolean isRunning() {
		return router != null && router.isRunning();
	}

	@Override
	public synchronized void restart(JSONObject config) throws Exception {
		// stop runs first so that init's running check does not turn the restart into a no-op;
		// init then creates a new router and new static interceptors.
		if (isRunning()) {
			stop();
		}
		init(config);
	}

	/**
	 * Also stores the parser in the sslParser field, which init sets again from the return value.
	 */
	private SSLParser getSslParser(JSONObject config) {
		sslParser = new SSLParser();
		sslParser.setKeyStore(new KeyStore());
		// The keystore comes from config only when both file and password are given; otherwise
		// conf/server.keystore under the server.home system property is used with a fixed
		// password.
		if (config.has("keystore_file") && config.has("keystore_pass")) {
			sslParser.getKeyStore().setLocation(config.getString("keystore_file"));
			sslParser.getKeyStore().setKeyPassword(config.getString("keystore_pass"));

		} else {
			sslParser.getKeyStore().setLocation(System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.keystore");
			sslParser.getKeyStore().setKeyPassword("adventnet");
		}

		if ((config.has("allowed_ciphers")) && config.getString("allowed_ciphers") != null) {
			sslParser.setCiphers(config.getString("allowed_ciphers"));
		}
		if ((config.has("enabled_protocols")) && config.getString("enabled_protocols") != null) {
			sslParser.setProtocols(config.getString("enabled_protocols"));
		}
		if ((config.has("ssl_protocol")) && config.getString("ssl_protocol") != null) {
			sslParser.setProtocol(config.getString("ssl_protocol"));
		}
		return sslParser;
	}

	/**
	 * Initialize SSL context for secure proxy.
	 */
	private void initSSLContext() {
		// Built once per instance; later inits on the same object reuse the existing context.
		if (sslContext == null) {
			SSLContext sc = trustAllCertificates();
			// A fresh parser with SSL exception display off is used for the outbound context,
			// separate from the inbound parser built from the keystore.
			SSLParser sslParser = new SSLParser();
			sslParser.setShowSSLExceptions(false);
			sslContext = new StaticSSLContext(sslParser, sc);
		}
	}
	/**
	 * This method is used to initialize SSL Context for https proxy
	 *
	 */
	private static SSLContext trustAllCertificates() {
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("SSL");
			// No key managers are given, so the context presents no client certificate. Server
			// certificates are judged by the trust managers from ReverseProxyHandler.
			sc.init(null, ReverseProxyHandler.getADSTrustManager(), new SecureRandom());
		} catch (Exception e) {
			// On any exception this logs and returns what sc holds, which is null if getInstance
			// itself failed.
			logger.log(Level.INFO, "", e);
		}
		return sc;
	}

	private void doAccessLogging(Exchange exc) {
		try {
			if (exc == null || exc.getRequest() == null) {
				reverseProxyAccessLogger.log(Level.INFO, "", exc);
				return;
			}
			Request request = exc.getRequest();
			// URI.getPath drops the query string. A typical line reads "/app/login HTTP/1.1 GET
			// Remote Addr ... Remote IP : ... Host Header : ... User Agent :...".
			StringBuilder logInfo = new StringBuilder().append(new URI(request.getUri()).getPath()).append(" HTTP/")
					.append(request.getVersion()).append(" ").append(request.getMethod()).append(" Remote Addr ")
					.append(exc.getRemoteAddr()).append(" Remote IP : ").append(exc.getRemoteAddrIp())
					.append(" Host Header : ").append(exc.getOriginalHostHeader()).append(" User Agent :")
					.append(request.getHeader().getUserAgent());
			reverseProxyAccessLogger.log(Level.INFO, logInfo.toString());
		} catch (Exception e) {
			// Any failure, such as a URI that cannot be parsed, is logged and swallowed, so
			// logging never stops the request from going on down the chain.
			reverseProxyAccessLogger.log(Level.INFO, "Error in access logging ", e.getMessage());
		}
	}
	
	@Override
	public void deleteExpiredClusterStickySessions() {
	
		try {
			if(router != null) {
				// Reads the sessions of the balancer and cluster both named Default from the
				// running router.
				Map<String,Session> clusterStickySessionDetails = BalancerUtil.getSessions(router, "Default", "Default");
				Long sessionExpiryTime = ADSClusterStickySessionHandler.getSessionExpiryTime();
				Long currentTime = System.currentTimeMillis();
				if(clusterStickySessionDetails.size() != 0) {
					for (Map.Entry<String, Session> clusterStickySession : clusterStickySessionDetails.entrySet()) {
						String sessionId = clusterStickySession.getKey();
						Session session = clusterStickySessionDetails.get(sessionId);
						Long lastAccessedTime = session.getLastUsed();
						// Idle time is compared in milliseconds, and equality counts as expired.
						// For example, with an expiry of 1800000, a lastUsed of 1000 and a current
						// time of 1801000, the gap is 1800000 and the session's row is deleted.
						if((currentTime - lastAccessedTime) >= sessionExpiryTime) {
							Criteria criteria = new Criteria(Column.getColumn("ADSClusterStickySessionDetails", "CLUSTER_SESSION_ID"), sessionId, 0);
							// Only the persisted row keyed by CLUSTER_SESSION_ID is deleted here;
							// the in-memory session in the router is left as it is.
							DBUtil.deleteRow("ADSClusterStickySessionDetails", criteria);
						}
					}
				}
			}
			
		} catch(Exception e) {
			logger.log(Level.INFO, "Error in ReverseProxyServerImpl.deleteExpiredClusterStickySessions()", e);
		}
		
	}

}
