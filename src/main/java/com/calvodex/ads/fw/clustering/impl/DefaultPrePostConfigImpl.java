/*
 * Supplies the hooks run around load-balancer and cluster configuration changes, most of which do
 * nothing. After cluster creation it resets tamper-detection monitoring, stores the keystore
 * password under a separate product parameter for each node, and copies cluster files to the other
 * nodes. postRemoveCluster later restores the password from the primary node's copy. Removing a
 * node refreshes tamper-detection caches across the cluster. Configuring a secondary node that
 * uses the built-in database records that database's port.
 */
package com.calvodex.ads.fw.clustering.impl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.LoadBalancerPrePostConfig;
import com.calvodex.ads.fw.clustering.file.FileWatcher;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.filetamperdetection.FileTamperDetectionHandler;
import com.calvodex.ads.fw.onpremise.filetamperdetection.FileTamperDetectionUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultPrePostConfigImpl implements LoadBalancerPrePostConfig 
{
		private static Logger logger = Logger.getLogger("ADSLogger");
		@Override
		public void postReverseProxyConfig() {
			
		}

		@Override
		public void postModifyDeploymentMode(boolean deleteReverseProxy) {
			
		}

		@Override
		public void postUpdateReverseProxyConfig(boolean isServingNodeUpdated) 
		{
			
		}

		@Override
		public void servingNodeUpdated(String servingNodeName) {
			
		}

		@Override
		public void onWatchFileChangesApplied(ArrayList<File> fileArray) {
			
		}

		@Override
		public void postPromoteAsPrimaryAction(JSONObject nodeDetails) {
			
		}
		
		@Override
		public void postCreateCluster() 
		{
			//Clear the monitored files only if the file tamper detection feature is enabled, before copying the cluster files
			if(FeatureUtil.isFeatureEnabled("PRODUCT_FILE_TAMPER_DETECTION")){
				FileTamperDetectionUtil.clearMonitoredFilesTable();
				FileTamperDetectionHandler.setFileTamperDetectionParams("SCAN_SCHEDULE_RESTRICT_ACCESS", String.valueOf(false));
			}
			
			// Each node, the current one included, gets its own copy under KEYSTORE_PASS_<node>,
			// so a node named N2 gets KEYSTORE_PASS_N2. Nothing is written when no password is
			// set.
			String keystorePass = CommonUtil.getProductParamValue("KEYSTORE_PASS");
			if (keystorePass != null) {
				for(String node : ClusterUtil.getAllNodeNames()){
					CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "KEYSTORE_PASS" + "_"+ node, keystorePass);
				}
			}
			
			// Files go to every node except the current one. postAddNewNodes checks the same
			// parameter, with true passed as its default.
			if (ClusterHandler.getClusterParam("COPY_CLUSTER_FILES_ON_CLUSTER_CREATION", true)) 
			{
				FileWatcher.copyFiles(ClusterUtil.getAllNodeNamesExceptCurrentNode(), false, true);
			}
		}

		@Override
		public void postAddNewNodes(JSONArray newNodes) 
		{
			if (ClusterHandler.getClusterParam("COPY_CLUSTER_FILES_ON_CLUSTER_CREATION", true)) 
			{
				// Only the newly added nodes receive files; their names come from the NODE_NAME
				// field of each element of newNodes.
				FileWatcher.copyFiles(ClusterHandler.getValues(newNodes, "NODE_NAME"), false, true);
			}
		}

		@Override
		public void postRemoveCluster(String primaryNodeName) 
		{
			// Reads the per-node copy that postCreateCluster stored for the primary and makes it
			// the plain KEYSTORE_PASS again. If that copy is absent, the current value stays.
			String keystorePass = CommonUtil.getProductParamValue("KEYSTORE_PASS" + "_"+ primaryNodeName);
				if (keystorePass != null) {
					CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "KEYSTORE_PASS", keystorePass);
				}
		}

		@Override
		public void postRemoveNode(String removedNode) {
			if(FeatureUtil.isFeatureEnabled("PRODUCT_FILE_TAMPER_DETECTION"))
			{
				try
				{
					// Local cleanup and the local cache refresh come first. The broadcast then
					// tells every node to refresh its own cache. Any exception ends this sequence
					// without being logged.
					FileTamperDetectionUtil.clearRemovedNodesCustomFiles();
					FileTamperDetectionUtil.refreshLocalCache();
					ClusterUtil.getClusterInstance().castMessageToAllNodes("REFRESH_FILE_TAMPER_DETECTION_CACHE",null);
				}
				catch (Exception e) {
				}
			}
		}

		@Override
		public void postClusterConfigInSecondary(JSONObject params)
		{
			try
			{
				if(DBUtil.isBuiltInDB())
				{
					// The URL is a template whose $host, $port and $dbName placeholders are filled
					// from the same properties. Host falls back to localhost, so that substitution
					// always runs.
					final Properties props1 = PersistenceInitializer.getDBProps("");
					String url = props1.getProperty("url");
					String propValue = props1.getProperty("host", "localhost");
					if (propValue != null) {
						url = url.replaceAll("\\$host", propValue);
					}

					propValue = props1.getProperty("port");
					if (propValue != null) {
						url = url.replaceAll("\\$port", propValue);
					}

					propValue = props1.getProperty("schemaname");
					if (propValue != null) {
						url = url.replaceAll("\\$dbName", propValue);
					}

					// The database adapter splits the resolved URL back into parts so the port can
					// be read as an Integer. If there is no Port entry, the toString call throws
					// and the catch below logs it.
					final Map urlProperties = RelationalAPI.getInstance().getDBAdapter().splitConnectionURL(url);
					Integer port = (Integer) urlProperties.get("Port");

					StartupUtil.setProductDetails("BUNDLED_DB_PORT", port.toString());
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while setting bundled DB port in secondary node post cluster config: ", e);
			}
		}

}
