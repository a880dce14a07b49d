/*
 * Keeps one balancer instance and one configuration row in ADSClusterBalancerConfig, using static
 * methods that share three fields: the lazily built balancer, a cached JSON copy of that row, and
 * a resource bundle loaded once. updateConfig saves the row and may start, restart or stop the
 * balancer. Every method that writes the row clears the cache so that getConfig reloads it.
 * preCheck rejects mixed node protocols by stopping the balancer and storing a status before it
 * throws. updateBalancerDetails copies the primary node's IP and protocol into the configuration
 * and saves it without touching the running balancer.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.balancer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterException;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.balancer.membrane.HttpBalancer;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to handle the http load balancer.
 */
public class BalancerHandler
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Stays null until getBalancer succeeds.
	 */
	private static Balancer balancer = null;
	private static ADSResourceBundle adsResourceBundle;
	/**
	 * Null means the next getConfig call reads the table again.
	 */
	private static JSONObject balancerConfig=null;

	static
	{
		try
		{
			adsResourceBundle = I18N.getInstance().getBundle();
		}
		catch (final Exception e)
		{
			// If loading fails, the error is logged and adsResourceBundle stays null.
			logger.log(Level.INFO, "", e);
		}
	}

	public static synchronized Balancer getBalancer()
	{
		if (balancer == null)
		{
			// The class comes from the BALANCER_CLASS parameter, with HttpBalancer as the default.
			// newInstance needs a public no-argument constructor. On failure the balancer stays
			// null and the next call tries again.
			final String className = ClusterUtil.getClusterParam("BALANCER_CLASS", HttpBalancer.class.getName());
			try
			{
				balancer = (Balancer) Class.forName(className).newInstance();
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, "", e);
			}
		}
		return BalancerHandler.balancer;
	}

	public static synchronized JSONObject updateConfig(final JSONObject config, boolean startBalancer)
	{
		final JSONObject resp = new JSONObject();
		try
		{
			// The port is checked only when the balancer is to be started.
			if (startBalancer && !checkPort(config))
			{
				throw new ClusterException("ads.cluster.balancer.port_occupied");
			}

			// Defaults: enabled, the primary node's NODE_IP, port 80 and protocol http.
			final boolean isEnabled = config.optBoolean("IS_BUILTIN_BALANCER_ENABLED", true);
			final String primaryNodeIp = config.optString("IP",(String)ClusterUtil.getPrimaryNodeDetails().get("NODE_IP"));
			final int port = config.optInt("PORT", 80);
			final Persistence persistence = CommonUtil.getPersistence();
			final DataObject dataObject = persistence.get("ADSClusterBalancerConfig", (Criteria) null);
			// The table is treated as holding a single row: one is inserted if none exists,
			// otherwise the first row is overwritten.
			if (dataObject.isEmpty())
			{
				final Row row = new Row("ADSClusterBalancerConfig");
				row.set("IP", primaryNodeIp);
				row.set("PORT", port);
				row.set("IS_ENABLED", isEnabled);
				row.set("PROTOCOL", config.optString("PROTOCOL", "http"));

				dataObject.addRow(row);
			}
			else
			{
				final Row row = dataObject.getFirstRow("ADSClusterBalancerConfig");
				row.set("IP", primaryNodeIp);
				row.set("PORT", port);
				row.set("IS_ENABLED", isEnabled);
				row.set("PROTOCOL", config.optString("PROTOCOL", "http"));
				dataObject.updateRow(row);
			}

			persistence.update(dataObject);

			// Cleared after the write so that getConfig sees the new values.
			BalancerHandler.balancerConfig=null;
			if(startBalancer) {
				if (balancer == null)
				{
					getBalancer();
				}
				// Running and enabled means restart, running and disabled means stop, and stopped
				// and enabled means start. Stopped and disabled does nothing.
				if (balancer.isRunning())
				{
					if (isEnabled)
					{
						balancer.restart();
					}
					else
					{
						balancer.stop();
					}
				}
				else if (isEnabled)
				{
					balancer.start();
				}
			}
			// Saved even when startBalancer is false.
			StartupUtil.setProductDetails("BALANCER_PORT", String.valueOf(port));
			resp.put("sSTATUS", adsResourceBundle.getString("ads.cluster.balancer.updated_successfully"));
		}
		catch (final ClusterException e)
		{
			logger.log(Level.INFO, "Error in HttpBalancer.updateConfig ..", e);
			try
			{
				// A ClusterException's own localized message goes under eSTATUS. Any other
				// exception gets a generic message instead. Success goes under sSTATUS.
				resp.put("eSTATUS", e.getLocalizedMessage());
			}
			catch (final Exception ex)
			{
			}
		}
		catch (final Exception e)
		{
			logger.log(Level.INFO, "Error in HttpBalancer.updateConfig ..", e);
			try
			{
				resp.put("eSTATUS", adsResourceBundle.getString("ads.cluster.externaldb.error_fetching_db_config"));
			}
			catch (final JSONException e1)
			{
				logger.log(Level.INFO, "", e);
			}
		}
		return resp;
	}

	/**
	 * This is used to check if the new port is free .
	 */
	public static boolean checkPort(final JSONObject config)
	{
		final int port = config.optInt("PORT", 80);

		// The free-port probe is skipped only when the balancer is enabled, running and keeping
		// its stored port, because it already holds that port. Example: running on 80 with 80
		// requested returns true without probing, while 8080 requested probes 8080 on the given
		// IP.
		final boolean isRunning = isBalancerEnabled() && BalancerHandler.balancer != null && BalancerHandler.balancer.isRunning();
		final boolean checkPort = !isBalancerEnabled() || !isRunning || port != getConfig().optInt("PORT");
		if (checkPort && PersistenceUtil.isPortFree(port, config.optString("IP")) == false)
		{
			return false;
		}
		return true;
	}

	/**
	 * This function is used to get the balancer details.
	 */
	public static JSONObject getConfig()
	{
		try
		{
			if (balancerConfig == null)
			{
				// With no row the cached object stays empty, so isBalancerEnabled returns false.
				// If the read fails, the cache is left unset.
				final JSONObject config = new JSONObject();
				final DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterBalancerConfig", (Criteria) null);
				if (!dataObject.isEmpty())
				{
					final Row row = dataObject.getFirstRow("ADSClusterBalancerConfig");
					config.put("PORT", row.get("PORT"));
					config.put("IS_ENABLED", row.get("IS_ENABLED"));
					config.put("PROTOCOL", row.get("PROTOCOL"));
					config.put("IP", row.get("IP"));
					config.put("STATUS", row.get("STATUS"));
					// This value comes from the cluster parameters, not from the table row.
					config.put("BALANCER_ACCESS_URL", ClusterUtil.getClusterParam("BALANCER_ACCESS_URL"));
				}
				balancerConfig = config;
			}
		}
		catch (final Exception e)
		{
			logger.log(Level.INFO, "Error in HttpBalancer.getConfig ..", e);
		}
		return BalancerHandler.balancerConfig;
	}

	public static boolean isBalancerEnabled()
	{
		return getConfig().optBoolean("IS_ENABLED", false);
	}

	public static void updateStatus()
	{
		try
		{
			String status = adsResourceBundle.getString("ads.cluster.balancer.status.not_runnning");
			// Counts as running only if an instance exists and reports that it is running.
			if (balancer != null && balancer.isRunning())
			{
				status = adsResourceBundle.getString("ads.cluster.balancer.status.runnning");
			}
			updateStatus(status);
		}
		catch (final Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * The status argument is looked up in the resource bundle before it is stored. The cache is
	 * cleared even when no row exists.
	 */
	public static void updateStatus(String status)
	{
		try{
			final DataObject balancerDO = CommonUtil.getPersistence().get("ADSClusterBalancerConfig", (Criteria) null);
			if (!balancerDO.isEmpty())
			{
				final Row row = balancerDO.getFirstRow("ADSClusterBalancerConfig");
				row.set("STATUS", adsResourceBundle.getString(status));
				balancerDO.updateRow(row);
				CommonUtil.getPersistence().update(balancerDO);
			}
			BalancerHandler.balancerConfig = null;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * This function deletes the balancer config row for the configured IP and clears the cached config.
	 */
	public static void deleteConfig()
	{
		try
		{
			// Removes the rows matching the IP held in the cached configuration.
			final Criteria deleteCrit = new Criteria(new Column("ADSClusterBalancerConfig", "IP"), (Object) getConfig().optString("IP"), 0);
			CommonUtil.getPersistence().delete(deleteCrit);
			balancerConfig = null;
		}
		catch (final Exception e)
		{
			logger.log(Level.SEVERE, "Exception in BalancerHandler.deleteConfig", e);
		}
	}

	/**
	 * This function is used to check if is there is any mixed of protocols in the
	 * cluster nodes or balancer protocol also if the balancer protocol is http and
	 * one of the node is https then throw exception.
	 */
	public static void preCheck() throws Exception
	{
		final String primaryProtocol = (String) ClusterUtil.getPrimaryNodeDetails().get("NODE_PROTOCOL");
		final List<Map<String, Object>> allNodes = ClusterUtil.getAllNodeDetails();
		// Every node must use the primary's protocol, compared case-insensitively. The first node
		// that differs stops the balancer, stores the status and throws.
		for (int i = 0; i < allNodes.size(); i++)
		{
			final Map<String, Object> node = allNodes.get(i);
			if (primaryProtocol.equalsIgnoreCase((String) node.get("NODE_PROTOCOL")) == false)
			{
				getBalancer().stop();
				updateStatus("ads.cluster.balancer.mixed_protocols_found");
				throw new ClusterException("ads.cluster.balancer.mixed_protocols_found");
			}
		}

		final String balancerProtocol = getConfig().optString("PROTOCOL");
		// An http balancer in front of any https node is refused in the same way.
		for (int i = 0; i < allNodes.size(); i++)
		{
			final Map<String, Object> node = allNodes.get(i);
			final String nodeProtocol = (String) node.get("NODE_PROTOCOL");
			if (balancerProtocol.equalsIgnoreCase("http") && nodeProtocol.equalsIgnoreCase("https"))
			{
				getBalancer().stop();
				updateStatus("ads.cluster.balancer.update_protocol_to_https");
				throw new ClusterException("ads.cluster.balancer.update_protocol_to_https");
			}
		}
	}

	/**
	 * This function updates the balancer details with the primary node's IP and protocol.
	 */
	public static void updateBalancerDetails()
	{
		// This is the cached object itself, so it is changed in place before updateConfig saves it
		// and clears the cache.
		final JSONObject config = getConfig();
		final Map<String, Object> primary = ClusterUtil.getPrimaryNodeDetails();
		try
		{
			config.put("IP", primary.get("NODE_IP"));
			config.put("PROTOCOL", primary.get("NODE_PROTOCOL"));
			// Only the default port moves. For example, 80 with an https primary becomes 443,
			// while a custom 8080 is kept.
			if (config.optInt("PORT", 80) == 80 && "https".equalsIgnoreCase((String) primary.get("NODE_PROTOCOL")))
			{
				config.put("PORT",443);
			}
			// Passing false skips the port check and leaves the balancer in whatever state it is
			// in.
			BalancerHandler.updateConfig(config, false);
		}
		catch (final JSONException e)
		{
			logger.log(Level.INFO,e.getMessage(), e);
		}
	}
}
