/*
 * Hooks product startup and shutdown into the service lifecycle. On a cold start only, start
 * records the host name, publishes sync data, sets the backup admin status, empties ../temp and
 * stores the session expiry. On every start it then launches usage tracking on its own thread,
 * schedules a log upload after a failed upgrade, restricts the HTTPS cipher suites and starts the
 * jump-to listener, reverse proxies and SAML certificates. stop shuts tracking down.
 */
package com.calvodex.ads.server.service;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.server.metrack.METrackHandler;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ADSService implements Service {

	/**
	 * Helps to log corresponding items in log files.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");

	public ADSService() {
	}

	public void create(DataObject dataObject) {
	}

	/**
	 * Every step runs inside one try, so an exception skips all later steps and is only printed.
	 */
	public void start() {
		try {
			if (PersistenceInitializer.isColdStart()) {
				this.updateProductHost();

				DBSyncModulesContainer.publishExistingData();
				out.log(Level.INFO, "ADSProductIntegration pre-populated data has been updated in the logs ...");
				AutoBackupHandler.setBackupAdminStatus(3);
				// The nested try keeps a failed temp cleanup from skipping the session-expiry
				// update and the rest of startup.
				try {
					out.log(Level.INFO, "Cleaning temp directory");
					FileUtils.cleanDirectory(new File("../temp"));
				} catch (Exception e) {
					out.log(Level.INFO, "Unable to clean temp directory");
				}
				this.updateSessionExpiry();
			}
			out.log(Level.INFO, "METrack started");
			String serverHome = new File(System.getProperty("server.home")).getAbsolutePath();
			// The regex matches a backslash, "bin", a backslash and any two characters. Example:
			// "C:\App\bin\.." gives confDir "C:\App\conf" and homeDir "C:\App". A path without
			// such a segment is left unchanged.
			String confDir = serverHome.replaceFirst("\\\\bin\\\\..", "\\\\conf");
			String homeDir = serverHome.replaceFirst("\\\\bin\\\\..", "");
			METrack me = new METrack(confDir, homeDir, "mickeylite", null, null, true,
					METrackHandler.getProxySettings());
			// Running the tracker on its own thread lets start continue without waiting for it.
			Thread metrack = new Thread(me);
			metrack.start();

			String productName = CommonUtil.getProductName();
			// The upload is scheduled only when the previous upgrade failed, a BUILD_NO is
			// recorded, and logs for that build are not yet uploaded.
			if (RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
				JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
				if (failedDetails.has("BUILD_NO")) {
					if (!BonitasUpload.isLogsUploaded(failedDetails.getLong("BUILD_NO"))) {
						METrack.ZCScheduler(METrackHandler.getProxySettings());
					}
				}
			}

			this.setCipherSuites();
			JumpToHandler.initProductStatusListener();
			ReverseProxyHandler.startAllEnabledServers();

			SSOSAMLHandler.generateSAMLCertificates();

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
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSProductDetails");
			updateQuery.setUpdateColumn("HOST", InetAddress.getLocalHost().getHostName());
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e) {
			out.log(Level.INFO, "Problem in ADSService:updateProductHost:" + e.getMessage());
		}
	}

	private void setCipherSuites() {
		try {
			// Starting as null lets the first kept suite go in without a leading comma. If no
			// suite is kept, the toString call below throws, and the catch logs it without setting
			// the property.
			StringBuilder cipherSuites = null;
			SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
			String[] defaultCiphers = ssf.getDefaultCipherSuites();
			for (String cipher : defaultCiphers) {
				// Suites whose names contain "_DHE_" are removed from the defaults; ECDHE suites
				// are kept.
				if (!cipher.contains("_DHE_")) {
					if (cipherSuites == null) {
						cipherSuites = new StringBuilder(cipher);
					} else {
						cipherSuites.append(",");
						cipherSuites.append(cipher);
					}
				}
			}
			// JSSE reads https.cipherSuites to choose the suites HttpsURLConnection enables.
			System.setProperty("https.cipherSuites", cipherSuites.toString());
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in ADSService:setCipherSuites:" + e.getMessage());
		}
	}

	private void updateSessionExpiry() {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSProductSettings");
			// The value read from web.xml must parse as a Long; otherwise the exception is logged
			// and the setting stays unchanged.
			updateQuery.setUpdateColumn("SESSION_EXPIRY_TIME", Long.valueOf(new XMLHandler("web.xml").getSessionSettings()));
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in ADSService:updateSessionExpiry:" + e.getMessage());
		}
	}
}
