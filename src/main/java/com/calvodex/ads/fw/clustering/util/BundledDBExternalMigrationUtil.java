/*
 * Command-line tool that reconfigures a bundled or localhost PostgreSQL database so it is reached
 * through a given local host name or IP. It checks the argument, rewrites localhost in the JDBC
 * URL, and proceeds only for a PostgreSQL driver. For a bundled DB it starts the server, installs
 * it as a service, backs up customer-config.xml and turns off StartDBServer. It then backs up
 * database_params.conf, stores the rewritten URL and grants database access to the host. The
 * finally block stops the DB and exits with status 0 whatever the outcome.
 */
package com.calvodex.ads.fw.clustering.util;

import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.clustering.BundledDBHandler;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.ha.HAClusterUtil;
import com.calvodex.ads.fw.iprestriction.IPRestrictionFilter;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class BundledDBExternalMigrationUtil {

	public static void main(String[] args) {
		OutputStream file = null;
		StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
		PrintWriter out = new PrintWriter(System.out, true);
		try {
			String localIP = args.length > 0 ? args[0] : "";
			// Rejects empty input, "localhost", and addresses that are not on this machine. An
			// unresolvable name makes getByName throw, and the exception is printed by the catch
			// below.
			if (StringUtil.isNullOrEmpty(localIP) || localIP.equalsIgnoreCase("localhost") || !IPRestrictionFilter.isLocalMachineAddress(InetAddress.getByName(localIP))) {
				out.println("Usage: " + "migrateBundledDBAsExternal.bat <HOST_NAME or IP_ADDRESS>");
				out.println("HOST_NAME or IP_ADDRESS should belongs to the current host and cannot be localhost");
				out.println("Example: " + "migrateBundledDBAsExternal.bat hostname");
				return;
			}
			String serverHome = System.getProperty("server.home");
			String dbParamsConf = serverHome + File.separator + "conf" + File.separator + "database_params.conf";
			String customerConf = serverHome + File.separator + "conf" + File.separator + "customer-config.xml";
			Properties props = ObjectFactory.getProperties(dbParamsConf);
			JSONObject dbParams = JSONUtil.getJSONObject(props);
			String url = dbParams.optString("url");
			// Computed before the rewrite, because the next line removes "localhost" from the URL.
			boolean isDBConnectedToLocalHost  = url.startsWith("jdbc:postgresql://localhost");
			url = url.replaceFirst("localhost", localIP);
			dbParams.put("url", url);
			HAClusterUtil.splitDBUrl(dbParams);
			PersistenceInitializer.loadPersistenceConfigurations();
			boolean isBundledDB = PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true");
			if ((isBundledDB || isDBConnectedToLocalHost) && "org.postgresql.Driver".equals(dbParams.optString("drivername"))) {

				if (isBundledDB) {
					// After splitDBUrl, the url entry is read as a JSON object whose port becomes
					// the service port.
					JSONObject urlParams = dbParams.getJSONObject("url");
					String port = urlParams.optString("port", null);
					// The database must be running before the cache repository is initialised and
					// the service is installed.
					standAlonePersistence.startServer(); //Starts the bundled DB

					CommonUtil.intializeCacheRepository();
					String serviceName = CommonUtil.getProductName().replace(" ", "") + "Postgres";
					HAClusterUtil.installPostgresService(serviceName, port, localIP);

					// Backed up before StartDBServer is rewritten to false, so the bundled-start
					// setting is preserved in the .old copy.
					FileUtils.copyFile(new File(customerConf), new File(customerConf + ".old"));
					HashMap<String, String> confNameVsValue = new HashMap<>();
					confNameVsValue.put("StartDBServer", "false");
					ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
				}

				FileUtils.copyFile(new File(dbParamsConf), new File(dbParamsConf + ".old"));
				// The string URL, not the split JSON form, is written back; all other properties
				// keep their loaded values.
				props.setProperty("url", url);
				file = Files.newOutputStream(Paths.get(dbParamsConf));
				props.store(file, null);

				List<String> pgAccessHosts = new ArrayList<>();
				pgAccessHosts.add(localIP);
				BundledDBHandler.grantPostgresAccessForHosts(pgAccessHosts);
				out.println("DB migrated as external DB and installed as service");
			} else {
				out.println("Product is not running in bundled postgres DB");
			}
		} catch (Exception e) {
			out.println("" + e);
		} finally {
			if (file != null) {
				CommonUtil.closeSilently(file);
			}
			try {
				// Runs even after the usage message or a failure, and its errors are printed so
				// System.exit is still reached.
				standAlonePersistence.stopDB();
			} catch (Exception e) {
				out.println("" + e);
			}
			System.exit(0);
		}

	}

}
