/*
 * Runs server startup and shutdown work as a framework service. start does first-run setup only on
 * a cold start, then initializes ESAPI, launches METrack on its own thread, and may schedule an
 * upload after a failed upgrade. It then starts proxy, SAML, cleanup and security advisory work,
 * and finally hands startup timing and domain controller priority updates to a background thread.
 * stop shuts METrack down, while create and destroy do nothing.
 */
package com.calvodex.ads.server.service;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.domain.DomainControllerPriorityHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPUtil;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityAdvisoryHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.server.clustering.AD360ClusterNewNodeJoinedListener;
import com.calvodex.ads.server.metrack.METrackHandler;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.reference.DefaultSecurityConfiguration;

public class ADSService implements Service {
	private static Logger out = Logger.getLogger("ADSLogger");

	public void create(DataObject cfgDObj) {

	}

	@Override
	public void start() {
		try {
			// The host name update, existing-data publish, backup status, temp cleanup and session
			// expiry run only on a cold start.
			if (PersistenceInitializer.isColdStart()) {
				updateProductHost();
				DBSyncModulesContainer.publishExistingData();
				out.log(Level.INFO,"ADSProductIntegration pre-populated data has been updated in the logs ...");
				AutoBackupHandler.setBackupAdminStatus(3);
				// The temp cleanup has its own catch, so a missing or locked ../temp directory
				// doesn't skip updateSessionExpiry.
				try {
					out.log(Level.INFO, "Cleaning temp directory");
					FileUtils.cleanDirectory(new File("../temp"));
				}catch(Exception e) {
					out.log(Level.INFO, "Unable to clean temp directory");
				}
				updateSessionExpiry();
			}
			// initialize esapi properties.
			try {
				initESAPIProperties();
				out.log(Level.INFO, "ESAPI.properties Initialized Successfully");
			} catch (Exception e) {
				out.log(Level.INFO, "ESAPI.properties Initialization failed");
			}
			out.log(Level.INFO, "METrack started");
			String serverHome = new File(System.getProperty("server.home")).getAbsolutePath();
			// Example: a server.home of C:\App\bin\.. keeps its \bin\.. after getAbsolutePath, so
			// confDir becomes C:\App\conf and homeDir becomes C:\App. The pattern needs
			// backslashes, so a path without such a segment leaves both equal to serverHome.
			String confDir = serverHome.replaceFirst("\\\\bin\\\\..", "\\\\conf");
			String homeDir = serverHome.replaceFirst("\\\\bin\\\\..", "");
			METrack me = new METrack(confDir, homeDir, "mickeylite", null, null, true,
					METrackHandler.getProxySettings());
			// METrack runs on its own thread, so start does not wait for it.
			Thread metrack = new Thread(me);
			metrack.start();

			String productName = CommonUtil.getProductName();
			// An extra METrack upload is scheduled only when three things hold: the previous
			// upgrade failed, its details carry BUILD_NO, and logs for that build are not yet
			// uploaded.
			if (RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
			    JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
			    if (failedDetails.has("BUILD_NO")) {
			    	if (!BonitasUpload.isLogsUploaded(failedDetails.getLong("BUILD_NO"))) {
			    		METrack.ZCScheduler(METrackHandler.getProxySettings());
			    	}
			    }
			}
			// From here on nothing is caught locally. An exception in any call jumps to the outer
			// catch, which prints the stack trace and skips every later step, including the
			// cluster listener and the background thread.
			JumpToHandler.initProductStatusListener();
			ReverseProxyHandler.startAllEnabledServers();

			// Initializing SAML certificates.
			SAMLIDPUtil.generateSAMLCertificates();

			//Generate SP encryption certificate.
			SAMLIDPUtil.generateSPEncCertificate();

			deleteAD360PatchTemp();

			RoboUpdateUtil.removePreLaunchEntriesInWrapper(false);

			addSecurityAdvisoryProps();

			SAMLIDPAuthHandler.clearConsumedSAMLAssertion();

			// The new-node listener is subscribed only when clustering is enabled.
			if(ClusterUtil.isClusteringEnabled()) {
				Messenger.subscribe("CLUSTER_NEW_NODES_JOINED", new AD360ClusterNewNodeJoinedListener(),true,null);
			}

			// Startup timing and DC priority updates run on a separate thread, so start returns
			// without waiting for them.
			Thread serviceThread = new Thread(new Runnable() {
				@Override
				public void run() {
					asynchronousServiceOperations();
				}
			});
			serviceThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void stop() {
		out.log(Level.INFO, "METrack stopped");
		METrack.shutdown(METrackHandler.getProxySettings());
	}

	public void destroy() {

	}

	private void updateProductHost() {
		try {
			// The update sets no criteria, so it is not limited to a single row of
			// ADSProductDetails.
			com.adventnet.ds.query.UpdateQuery updateQuery = new com.adventnet.ds.query.UpdateQueryImpl("ADSProductDetails");
			updateQuery.setUpdateColumn("HOST", InetAddress.getLocalHost().getHostName());
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e) {
			out.log(Level.INFO, "Problem in ADSService:updateProductHost:" + e.getMessage());
		}
	}

	private void updateSessionExpiry(){
		try{
			com.adventnet.ds.query.UpdateQuery updateQuery = new com.adventnet.ds.query.UpdateQueryImpl("ADSProductSettings");
			// The web.xml session setting is converted with Long.valueOf; a non-numeric value
			// throws and is only logged.
			updateQuery.setUpdateColumn("SESSION_EXPIRY_TIME", Long.valueOf(new XMLHandler("web.xml").getSessionSettings()));
			CommonUtil.getPersistenceLite().update(updateQuery);
		}catch (Exception e){
			out.log(Level.INFO, "Exception in ADSService:updateSessionExpiry: "+e.getMessage());
		}
	}

	private void deleteAD360PatchTemp() {
		// Deletion runs on its own thread, so start does not wait for it, and failures are only
		// logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					out.log(Level.INFO, "Going to delete ad360_tmp");
					// Resolves to <server.home>/Patch/ad360_tmp.
					String ad360TmpDir = System.getProperty("server.home") + File.separator + "Patch"
							+ File.separator + "ad360_tmp";
					FileUtil.deleteDir(new File(ad360TmpDir));
				} catch (Exception e) {
					out.log(Level.INFO, "Unable to delete ad360 tmp", e.getMessage());
				}
			}
		}).start();
	}

	public void asynchronousServiceOperations()
	{
		// Reads the cold-start status again on this thread and passes it to the startup-time
		// calculation.
		boolean isColdStart = PersistenceInitializer.isColdStart();
		METrackHandler.calculateProductStartupTime(isColdStart);
		DomainControllerPriorityHandler.getInstance().updateAllDomainDCPriority();
	}

	private void initESAPIProperties() throws Exception{
		String systemPropertyKey = "org.owasp.esapi.SecurityConfiguration";

		String defaultEsapiConfigImpl = DefaultSecurityConfiguration.class.getName();

		// The system property is set before ESAPI.initialize, so ESAPI resolves the same default
		// configuration class that is passed in.
		System.setProperty(systemPropertyKey, defaultEsapiConfigImpl);
		ESAPI.initialize(defaultEsapiConfigImpl);
	}

	private void addSecurityAdvisoryProps() {
		OutputStream file = null;
		try {
			String configFile = System.getProperty("server.home")+File.separator+"conf"+File.separator+"secalt.properties";
			// Defaults are written only when the file is missing, so an existing file is never
			// overwritten here. When it exists, the build info update runs on a background thread
			// instead.
			if (!new File(configFile).exists()) {
				file = new FileOutputStream(configFile);
				Properties prop = new Properties();
				prop.setProperty("email_verification_max_period", "7");
				prop.setProperty("update_required", "false");
				prop.setProperty("data_handler", "com.calvodex.ads.fw.onpremise.securityhardening.SecurityAdvisoryImpl");
				prop.store(file, null);
			} else {
				Thread updateBuildInfoThread = new Thread(new Runnable() {
					@Override
					public void run() {
						SecurityAdvisoryHandler.updateBuildInfo();
					}
				});
				updateBuildInfoThread.start();
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception during security advisory props initialize: ", e);
		} finally {
			// file is still null unless the properties file was created above.
			CommonUtil.closeSilently(file);
		}
	}
}
