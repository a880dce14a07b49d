/*
 * Manages which hosts may connect to the bundled PostgreSQL database when nodes join or leave a
 * cluster. prepareConfig builds the primary database's connection properties with a host that
 * other machines can reach. The grant and revoke helpers resolve a host to every address it has
 * and add or remove one single-address entry for each address, plus an entry for the name itself.
 * cleanUpHostAccess compares the existing entries with the current node host names and then grants
 * access again. purgePGSQLExtConfig deletes the extension config file, whose name is cached in a
 * static field.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.adapter.postgres.ADSPostgresConfUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.conn.util.InetAddressUtils;

public class BundledDBHandler {

	/**
	 * Stays null until getAdsPostgresExtConfFilename first runs. After that the cached name is
	 * reused, so later changes to the cluster param are not seen.
	 */
	private static String ADS_POSTGRES_EXT_CONF_FILENAME = null;
	private static final String POSTGRES_CONF_FILENAME = "postgresql.conf";
	private static Logger logger = Logger.getLogger("ADSLogger");

	private static String getAdsPostgresExtConfFilename() {
		if (ADS_POSTGRES_EXT_CONF_FILENAME == null) {
			// The second argument is the fallback name used when PG_CONF_FILE_NAME is not set as a
			// cluster param.
			ADS_POSTGRES_EXT_CONF_FILENAME = ClusterHandler.getClusterParam(ClusterConstants.PG_CONF_FILE_NAME, "01adsframework_ext.conf");
		}
		return ADS_POSTGRES_EXT_CONF_FILENAME;
	}

	/**
	 * Reads the primary DB properties from the DB params conf. It then rewrites their url with the
	 * host and port of the adapter in use, so a loopback host is replaced by this machine's name.
	 */
	public static Properties prepareConfig() throws Exception {

		Properties primaryDBProps = PersistenceInitializer.getDBProps(ClusterUtil.getDBParamsConfPath());

		// The product HOST setting wins. Only when it is unset is the OS host name used, and a
		// lookup failure becomes a ClusterException with the network-config key.
		String hostName = StartupUtil.getProductDetails("HOST", null);
		if (hostName == null) {
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				throw new ClusterException("ads.cluster.problem_in_network_config", e);
			}
		}

		String primaryDBHost = RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("host");
		if ("localhost".equals(primaryDBHost) || CommonUtil.isLoopbackAddress(primaryDBHost)) {
			primaryDBHost = hostName;
		}

		// String.valueOf turns a missing Port entry into the text "null" rather than throwing.
		String primaryDBPort = String.valueOf(RelationalAPI.getInstance().getDBAdapter().getDBProps().get("Port"));

		primaryDBProps.put("ds_name", "default");
		primaryDBProps.put("url", ClusterUtil.getUpdatedDBConnUrl(primaryDBProps.getProperty("url"), primaryDBHost, primaryDBPort));

		return primaryDBProps;
	}

	/**
	 * A null list is ignored. Each host is handled on its own, so one that fails (for example, one
	 * that cannot be resolved) is logged and the loop moves on to the next.
	 */
	public static void grantPostgresAccessForHosts(List<String> hosts) {

		if (hosts != null) {
			String hostName;
			for (int i = 0; i < hosts.size(); i++) {
				hostName = hosts.get(i);

				try {
					grantAccessToBoundIPs(hostName);
				} catch (IOException e) {
					logger.log(Level.INFO, "Error while granting access to host", e);
				}
			}
		}
	}

	/**
	 * Only NODE_IP decides what is revoked; NODE_PORT is only logged. A null map throws, but
	 * revoke failures are only logged.
	 */
	public static void removeAccessToDB(Map<String, Object> nodeDetails) {
		if (nodeDetails == null) {
			logger.log(Level.SEVERE, "nodeDetails is NULL in removeAccessToDB");
			throw new IllegalArgumentException("Node details cannot be null");
		}

		logger.log(Level.INFO, "Removing Nodes : {0}: {1}", new Object[] { nodeDetails.get("NODE_IP"), nodeDetails.get("NODE_PORT") });
		String hostName = (String) nodeDetails.get("NODE_IP");
		try {
			revokeAccessToBoundIps(hostName);
		} catch (IOException e) {
			logger.log(Level.INFO, "Error while revoking access to db", e);
		}
	}

	private static void grantAccessToBoundIPs(String host) throws IOException {

		// getAllByName throws UnknownHostException, which is an IOException, for an unresolvable
		// name, so nothing is granted for that host.
		InetAddress[] inetAddresses = InetAddress.getAllByName(host);
		String authMode = ADSPostgresConfUtil.getAuthMode();
		InetAddress address;

		for (int i = 0; i < inetAddresses.length; i++) {
			address = inetAddresses[i];
			if (address instanceof Inet4Address) {
				logger.log(Level.INFO, "Granting DB Access for Host (/32) : {0}", address.getHostAddress());
				PostgresConfUtil.grantAccessForHost(address.getHostAddress() + "/32", "all", "all", authMode, "host", false);
			}
			if (address instanceof Inet6Address) {
				logger.log(Level.INFO, "Granting DB Access for Host (/128): {0}", address.getHostAddress());
				PostgresConfUtil.grantAccessForHost(address.getHostAddress() + "/128", "all", "all", authMode, "host", false);
			}
		}

		// grant access to the hostname (which is not an IP Address)
		if (!InetAddressUtils.isIPv4Address(host) && !InetAddressUtils.isIPv6Address(host)) {
			logger.log(Level.INFO, "Granting DB Access for Host name: {0}", host);
			PostgresConfUtil.grantAccessForHost(host.toLowerCase(), "all", "all", authMode, "host", false);
		}
	}

	/**
	 * Mirrors the grant helper, but revokes the lowercased host text in every case, even when the
	 * host is an IP literal.
	 */
	private static void revokeAccessToBoundIps(String host) throws IOException {
		InetAddress[] inetAddresses = InetAddress.getAllByName(host);
		InetAddress address;

		for (int i = 0; i < inetAddresses.length; i++) {
			address = inetAddresses[i];
			if (address instanceof Inet4Address) {
				logger.log(Level.INFO, "Revoking DB Access for Host (/32) : {0}", address.getHostAddress());
				PostgresConfUtil.revokeAccessForHost(address.getHostAddress() + "/32", "all", false);
			}
			if (address instanceof Inet6Address) {
				logger.log(Level.INFO, "Revoking DB Access for Host (/128): {0}", address.getHostAddress());
				PostgresConfUtil.revokeAccessForHost(address.getHostAddress() + "/128", "all", false);
			}
		}

		logger.log(Level.INFO, "Revoking DB Access for Host name: {0}", host);
		PostgresConfUtil.revokeAccessForHost(host.toLowerCase(), "all", false);
	}

	public static void purgePGSQLExtConfig() {
		try {
			// Builds the path db.home/ext_conf/<cached name>. Any exception, including one from
			// the cluster param lookup, is logged and not rethrown.
			File adsPostgresConf = new File(System.getProperty("db.home") + File.separator + "ext_conf" + File.separator + getAdsPostgresExtConfFilename());
			if (adsPostgresConf.exists()) {
				adsPostgresConf.delete();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in purgePGSQLExtConfig", e);
		}
	}

	public static void cleanUpHostAccess() {
		try {
			logger.log(Level.INFO, "Inside cleanup pghba");

			if (!ClusterUtil.isClusteringEnabled()) {
				return;
			}
			String addr;
			List<Properties> props = ADSPostgresConfUtil.getExistingConfFileRecords();
			List<String> hostNames = ClusterUtil.getAllNodeHostNames();

			for (int i = 0; i < props.size(); i++) {
				addr = (String) props.get(i).get(ADSPostgresConfUtil.HBAFields.ADDRESS);
				if (!hostNames.contains(addr) && !"127.0.0.1/32".equals(addr)) {
					logger.log(Level.INFO, "revoking for addr:{0}", addr);
					PostgresConfUtil.revokeAccessForHost(addr, "all", false);
				}
			}
			grantPostgresAccessForHosts(hostNames);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
	}
}
