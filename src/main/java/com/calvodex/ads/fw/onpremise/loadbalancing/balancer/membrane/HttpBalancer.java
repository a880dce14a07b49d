package com.calvodex.ads.fw.onpremise.loadbalancing.balancer.membrane;

import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.balancer.Balancer;
import com.calvodex.ads.fw.onpremise.loadbalancing.balancer.BalancerHandler;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.predic8.membrane.core.HttpRouter;
import com.predic8.membrane.core.RuleManager;
import com.predic8.membrane.core.config.Path;
import com.predic8.membrane.core.config.security.KeyStore;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.config.security.TrustStore;
import com.predic8.membrane.core.interceptor.balancer.Cluster;
import com.predic8.membrane.core.interceptor.balancer.LoadBalancingInterceptor;
import com.predic8.membrane.core.interceptor.balancer.Node;
import com.predic8.membrane.core.rules.ServiceProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The built-in http load balancer: a Membrane router listening on the configured balancer port,
 * spreading the requests over the cluster nodes and keeping a session on its node through the
 * sticky cookie (ADSJSESSIONIDExtractor). Config and nodes are read when the router is built, so
 * reload and restart pick up changes.
 */
public class HttpBalancer implements Balancer
{
	private static Logger logger = Logger.getLogger("LBLogger");

	private HttpRouter router = null;

	@Override
	public synchronized void init() throws Exception
	{
		final JSONObject config = BalancerHandler.getConfig();
		// Any protocol other than "https", in any case, means plain http. The default port follows
		// it, 443 or 80.
		final boolean isSSLEnabled = "https".equalsIgnoreCase(config.optString("PROTOCOL", "http"));
		final int port = config.optInt("PORT", isSSLEnabled ? 443 : 80);

		final ServiceProxy sp = new ServiceProxy();
		sp.setHost("*");
		sp.setMethod("*");
		sp.setPort(port);
		sp.setPath(new Path(true, ".*"));
		// Read even without inbound SSL, since https nodes are trusted through this same keystore
		// below.
		final String[] keystore = getKeystoreDetails();
		if (isSSLEnabled)
		{
			sp.setSslInboundParser(getServerSslParser(keystore));
		}

		final List<Node> nodes = new ArrayList<Node>();
		boolean hasSecureNode = false;
		final List<Map<String, Object>> allNodes = ClusterUtil.getAllNodeDetails();
		for (final Map<String, Object> nodeDetails : allNodes)
		{
			// NODE_PORT may be any Number type. A missing port throws a NullPointerException and
			// aborts init.
			nodes.add(new Node((String) nodeDetails.get("NODE_IP"), ((Number) nodeDetails.get("NODE_PORT")).intValue()));
			// One https node is enough to set the outbound trust store for every node.
			hasSecureNode = hasSecureNode || "https".equalsIgnoreCase((String) nodeDetails.get("NODE_PROTOCOL"));
		}
		if (hasSecureNode)
		{
			// The nodes present the certificate of the product's own keystore.
			final SSLParser outbound = new SSLParser();
			final TrustStore trustStore = new TrustStore();
			trustStore.setLocation(keystore[0]);
			trustStore.setPassword(keystore[1]);
			// A null type leaves the library's default keystore type.
			if (keystore[2] != null)
			{
				trustStore.setType(keystore[2]);
			}
			outbound.setTrustStore(trustStore);
			sp.getTarget().setSslParser(outbound);
		}

		final Cluster cluster = new Cluster();
		cluster.setNodes(nodes);
		final List<Cluster> clusters = new ArrayList<Cluster>();
		clusters.add(cluster);
		final com.predic8.membrane.core.interceptor.balancer.Balancer membraneBalancer = new com.predic8.membrane.core.interceptor.balancer.Balancer();
		membraneBalancer.setClusters(clusters);
		final List<com.predic8.membrane.core.interceptor.balancer.Balancer> balancers = new ArrayList<com.predic8.membrane.core.interceptor.balancer.Balancer>();
		balancers.add(membraneBalancer);

		final LoadBalancingInterceptor balancingInterceptor = new LoadBalancingInterceptor();
		balancingInterceptor.setClustersFromSpring(balancers);
		balancingInterceptor.setSessionIdExtractor(new ADSJSESSIONIDExtractor());
		// With failover on, a request can go to another node when its node fails.
		balancingInterceptor.setFailOver(true);
		sp.getInterceptors().add(balancingInterceptor);

		router = new HttpRouter();
		router.getRuleManager().addProxy(sp, RuleManager.RuleDefinitionSource.MANUAL);
		router.setHotDeploy(false);
		logger.log(Level.INFO, "HttpBalancer initialised on port {0} for {1} node(s)", new Object[]{port, nodes.size()});
	}

	@Override
	public synchronized void start() throws Exception
	{
		// Starting an already running balancer does nothing. After stop() the router is null, so
		// init rebuilds it from the current config and nodes.
		if (isRunning())
		{
			return;
		}
		if (router == null)
		{
			init();
		}
		router.start();
		// The status is updated only if the router started without throwing.
		BalancerHandler.updateStatus();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		if (router != null)
		{
			if (router.isRunning())
			{
				router.stop();
			}
			// Dropping the router forces the next start to rebuild it with fresh config.
			router = null;
		}
		BalancerHandler.updateStatus();
	}

	@Override
	public synchronized void reload() throws Exception
	{
		// A stopped balancer stays stopped on reload, but picks up new config at its next start.
		final boolean wasRunning = isRunning();
		stop();
		if (wasRunning)
		{
			start();
		}
	}

	@Override
	public synchronized void restart() throws Exception
	{
		// Unlike reload, this always leaves the balancer running.
		stop();
		start();
	}

	@Override
	public boolean isRunning()
	{
		return router != null && router.isRunning();
	}

	/**
	 * The keystore of the web server when its SSL is enabled, else the default product keystore,
	 * as the reverse proxy takes it: location, password and type.
	 */
	private static String[] getKeystoreDetails() throws Exception
	{
		final SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
		if (sslImpl != null && sslImpl.isSSLEnabled())
		{
			// The keystore file path is relative to the server.home property. The type may be
			// null.
			return new String[]{System.getProperty("server.home") + File.separator + sslImpl.getKeystoreFile(), sslImpl.getKeystorePass(), sslImpl.getKeystoreType()};
		}
		// Falls back to conf/server.keystore under server.home, with no type, so the library
		// default applies.
		return new String[]{System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.keystore", "adventnet", null};
	}

	private static SSLParser getServerSslParser(final String[] keystore)
	{
		final SSLParser sslParser = new SSLParser();
		sslParser.setKeyStore(new KeyStore());
		sslParser.getKeyStore().setLocation(keystore[0]);
		sslParser.getKeyStore().setKeyPassword(keystore[1]);
		if (keystore[2] != null)
		{
			sslParser.getKeyStore().setType(keystore[2]);
		}
		return sslParser;
	}
}
