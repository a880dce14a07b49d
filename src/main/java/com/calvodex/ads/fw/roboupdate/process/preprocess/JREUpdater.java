package com.calvodex.ads.fw.roboupdate.process.preprocess;

import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.roboupdate.process.ProcessorInterface;
import com.calvodex.ads.fw.roboupdate.process.RoboUpdateInfoParser;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Update step that stages the JRE shipped with a patch into jre_new and hooks ADSChangeJRE.bat
 * into the wrapper, so that the next start switches to it.
 */
public class JREUpdater implements ProcessorInterface {

	private static Logger logger = Logger.getLogger("ADSLogger");

	private static String getHomeDir() {
		return System.getProperty("server.home") != null ? System.getProperty("server.home") : System.getProperty("product.home");
	}

	/**
	 * Clears what an earlier run left behind: the jre_new folder and the prelaunch hooks.
	 */
	public Properties preInstall(String version, String buildNo, String ppmLocation) {
		logger.log(Level.INFO, "JREUpdater preInstall : " + version + " : " + buildNo + " : " + ppmLocation);
		Properties prop = new Properties();
		try {
			FileUtils.deleteDirectory(new File(getHomeDir(), "jre_new"));
			RoboUpdateUtil.removePreLaunchEntriesInWrapper(true);
			prop.put("STATUS_MESSAGE", "Pre Install sucess");
			prop.put("STATUS", "true");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in JREUpdater preInstall", e);
			prop.put("STATUS_MESSAGE", "Pre Install failed");
			prop.put("STATUS", "false");
		}
		return prop;
	}

	/**
	 * Unpacks the patch JRE into jre_new when it is newer than the running one, and then adds the
	 * prelaunch hook to conf/wrapper.conf.
	 */
	public Properties install(JSONObject patchDetails, RoboUpdateInfoParser parser) {
		Properties prop = new Properties();
		try {
			Properties jreProps = new Properties();
			String[] keys = { com.calvodex.ads.fw.patchupdate.JREUpdater.EXPECTED_VERSION, com.calvodex.ads.fw.patchupdate.JREUpdater.ZIP_PATH_64,
					com.calvodex.ads.fw.patchupdate.JREUpdater.ZIP_PATH_32, com.calvodex.ads.fw.patchupdate.JREUpdater.COPY_SMARTCARD_CACERTS };
			for (String key : keys) {
				if (parser.getProperty(key) != null) {
					jreProps.setProperty(key, parser.getProperty(key));
				}
			}
			com.calvodex.ads.fw.patchupdate.JREUpdater.migrateJRE(jreProps);
			File jreNew = new File(getHomeDir(), "jre_new");
			if (jreNew.exists()) {
				File wrapperFile = new File(getHomeDir() + File.separator + "conf" + File.separator + "wrapper.conf");
				StringBuilder contents = new StringBuilder(FileUtils.readFileToString(wrapperFile, (String) null));
				FileUtils.writeStringToFile(wrapperFile, com.calvodex.ads.fw.patchupdate.JREUpdater.updateWrapper(contents).toString(), (String) null);
				prop.put("STATUS_MESSAGE", "JRE UPDATED");
			} else {
				prop.put("STATUS_MESSAGE", "JRE NOT CHANGED");
			}
			prop.put("STATUS", "true");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in JREUpdater install", e);
			prop.put("STATUS_MESSAGE", "JRE UPDATE FAILED");
			prop.put("STATUS", "false");
		}
		return prop;
	}

	/**
	 * Drops the staged jre_new folder and the prelaunch hooks, so the installed JRE stays in use.
	 */
	public Properties revert(JSONObject patchDetails, RoboUpdateInfoParser parser, Long revertStatus) {
		Properties prop = new Properties();
		try {
			RoboUpdateUtil.removePreLaunchEntriesInWrapper(true);
			FileUtils.deleteDirectory(new File(getHomeDir(), "jre_new"));
			prop.put("STATUS_MESSAGE", "Revert Pre Install Success");
			prop.put("STATUS", "true");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in JREUpdater revert", e);
			prop.put("STATUS_MESSAGE", "Revert Pre Install failed");
			prop.put("STATUS", "false");
		}
		return prop;
	}

	/**
	 * Only logs the call; the JRE is switched by the prelaunch hook on the next start.
	 */
	public Properties postInstall(String version, String buildNo, String ppmLocation, boolean processStatus) {
		logger.log(Level.INFO, "JREUpdater postInstall : " + version + " : " + buildNo + " : " + ppmLocation + " : " + processStatus);
		return new Properties();
	}
}
