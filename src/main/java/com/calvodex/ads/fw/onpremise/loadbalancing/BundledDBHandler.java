/*
 * Manages the bundled PostgreSQL database for a cluster. It builds the connection properties that
 * secondaries use to reach the primary's database. It adds and removes host-based access entries
 * for node addresses and edits or deletes the extended Postgres conf file. Granting resolves a
 * host to every address it has and writes one entry per address, plus an entry for the name
 * itself; revoking mirrors this. cleanUpHostAccess keeps these entries in step with the saved node
 * host names. Grant and revoke failures are logged, not thrown.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.adapter.postgres.ADSPostgresConfUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.conn.util.InetAddressUtils;

public class BundledDBHandler {
	
	/**
	 * Taken from a cluster param, with a fixed fallback, and read once when the class loads.
	 */
	private static final String ADS_POSTGRES_EXT_CONF_FILENAME = ClusterUtil.getClusterParam(ClusterConstants.PG_CONF_FILE_NAME, "01adsframework_ext.conf");
	private static final String POSTGRES_CONF_FILENAME = "postgresql.conf";
	private static Logger logger = Logger.getLogger("ADSLogger");
	
    /**
     * To prepare properties for the private DB used for Clustering.
     *
     * @return the properties which containing details of the primary node.
     * @throws ClusterException
     * @throws Exception
     */
    public static Properties prepareConfig() throws ClusterException, Exception {
        Map<String, Object> primaryNodeDetails = new HashMap<String, Object>();
        Properties primaryDBProps = null;

        // Starts from the DB params conf file and then rewrites only the URL's host and port,
        // using the running adapter's values.
        primaryDBProps = PersistenceInitializer.getDBProps(ClusterUtil.getDBParamsConfPath());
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
		// String.valueOf turns an absent Port into the text "null".
		String primaryDBPort = String.valueOf(RelationalAPI.getInstance().getDBAdapter().getDBProps().get("Port"));
		primaryDBProps.put("ds_name", "default");
        primaryDBProps.put("url", ClusterUtil.getUpdatedDBConnUrl(primaryDBProps.getProperty("url"), primaryDBHost, primaryDBPort));
        return primaryDBProps;
    }
    
    public static void grantPostgresAccessForHosts(List<String> hosts ) {
    	
    	// A null list grants nothing; a failure for one host is logged and the loop goes on to the
    	// next host.
    	if(hosts != null) {
    		for (int i=0;i<hosts.size();i++) {
    			String hostName = hosts.get(i);
    			try {
					grantAccessToBoundIPs(hostName);
				} catch (IOException e) {
					logger.log(Level.INFO, "Error while granting access to host", e);
				}
    		}
    	}
    }
    
    public static void removeAccessToDB(Map<String,Object> nodeDetails) {
    	if(nodeDetails == null) {
    		throw new IllegalArgumentException("Node details cannot be null");
    	}
    	String hostName = (String)nodeDetails.get("NODE_IP");
    	try {
			// UnknownHostException is an IOException, so a host that cannot be resolved is only
			// logged here.
			revokeAccessToBoundIps(hostName);
		} catch (IOException e) {
			logger.log(Level.INFO, "Error while revoking access to db", e);
		}
    }
    
    private static void grantAccessToBoundIPs(String host) throws IOException {
    	InetAddress[] inetAddresses = InetAddress.getAllByName(host);
    	String authMode = ADSPostgresConfUtil.getAuthMode();
    	for(int i=0;i<inetAddresses.length;i++) {
    		InetAddress address = inetAddresses[i];
    		if(address instanceof Inet4Address) {
    			PostgresConfUtil.grantAccessForHost(address.getHostAddress()+"/32", "all", "all", authMode, "host", false);
    		}
    		if(address instanceof Inet6Address) {
    			PostgresConfUtil.grantAccessForHost(address.getHostAddress()+"/128", "all", "all", authMode, "host", false);
    		}
    	}
	   	// A host given as a name, not a literal, also gets an entry under that name, alongside its
	   	// per-address entries.
	   	if(!InetAddressUtils.isIPv4Address(host) && !InetAddressUtils.isIPv6Address(host)) {
       	 	PostgresConfUtil.grantAccessForHost(host, "all", "all", authMode, "host", false);
        }	
    }
    
    private static void revokeAccessToBoundIps(String host) throws IOException {
    	InetAddress[] inetAddresses = InetAddress.getAllByName(host);
    	for(int i=0;i<inetAddresses.length;i++) {
    		InetAddress address = inetAddresses[i];
       		if(address instanceof Inet4Address) {
       			PostgresConfUtil.revokeAccessForHost(address.getHostAddress()+"/32", "all", false);
       		}
       		if(address instanceof Inet6Address) {
       			PostgresConfUtil.revokeAccessForHost(address.getHostAddress()+"/128", "all", false);
       		}
    	}
    	// The raw host string is revoked unconditionally, matching the name entry that
    	// grantAccessToBoundIPs adds.
    	PostgresConfUtil.revokeAccessForHost(host, "all", false);
    }
    
	public static void setPostgresConfValue(String key,String value) throws Exception {
		FileWriter writer = null;
		FileReader fileReader = null;
		StringBuilder builder= new StringBuilder();
		String extConfDir = System.getProperty("db.home") + File.separator + "ext_conf" + File.separator;
		File adsFrameworkConf = new File(System.getProperty("db.home") + File.separator + "data" + File.separator + POSTGRES_CONF_FILENAME);
		// When the ext_conf directory exists, the value goes into the extended conf file, created
		// empty if missing; otherwise data/postgresql.conf is edited directly.
		if (new File(extConfDir).exists()) {
			adsFrameworkConf = new File(extConfDir + ADS_POSTGRES_EXT_CONF_FILENAME);
			adsFrameworkConf.getAbsoluteFile().createNewFile();
		}
		fileReader = new FileReader(adsFrameworkConf);
		BufferedReader reader = new BufferedReader(fileReader);
		String line = null;
		boolean isFound = false;
		try {
			while((line = reader.readLine()) != null ) {
				// Every line beginning with the key text is rewritten, e.g. listen_addresses =
				// 'localhost' becomes listen_addresses = '*'; lines starting with # do not match.
				if(line.startsWith(key)) {
					line = key + " = " + value;
					isFound = true;
				}
				builder.append(line).append(System.lineSeparator());
			}
			// If no line matched, the setting is appended at the end.
			if(!isFound) {
				builder.append(key).append(" = ").append(value).append(System.lineSeparator());
			}
			// The whole file is rewritten from the buffer only after reading has finished.
			writer = new FileWriter(adsFrameworkConf);
			writer.write(builder.toString());
			writer.close();
		}
		finally {
			CommonUtil.closeSilently(reader);	
			CommonUtil.closeSilently(writer);	
		}
	}

	public static void purgePGSQLExtConfig(){
		try {
			File adsPostgresConf = new File(System.getProperty("db.home") + File.separator + "ext_conf" + File.separator
					+ ADS_POSTGRES_EXT_CONF_FILENAME);
			// Only the extended conf file is removed; the result of delete is ignored.
			if (adsPostgresConf.exists()) {
				adsPostgresConf.delete();
			}
		}
		catch (Exception ex){
			logger.log(Level.INFO, "Error in purgePGSQLExtConfig", ex);
		}

	}


	public static void cleanUpHostAccess() {
		try {
			logger.log(Level.INFO, "Inside cleanup pghba");
			// Does nothing unless clustering is enabled.
			if( !ClusterUtil.isClusteringEnabled()) {
				return;
			}
			List<Properties> props = ADSPostgresConfUtil.getExistingConfFileRecords();
			List<String> hostNames = ClusterUtil.getAllNodeHostNames();
			for(int i=0;i<props.size();i++) {
				Properties prop = props.get(i);
				String addr = (String)prop.get(ADSPostgresConfUtil.HBAFields.ADDRESS);
				if(!hostNames.contains(addr) && !"127.0.0.1/32".equals(addr)) {
					PostgresConfUtil.revokeAccessForHost(addr, "all", false);
				}
			}
			grantPostgresAccessForHosts(hostNames);
		}
		catch (Exception e) {
			logger.log(Level.INFO, "",e);
		}
	}

	
}
