/*
 * Handles the web requests behind the product's update feature: checking for a newer build,
 * downloading and installing it, saving update schedules, showing update history and driving the
 * update popup. Each public method takes the servlet request and response and either returns a
 * view name or writes JSON or text itself and returns null. State is shared through HttpSession
 * attributes: savePatchSession, checkPopupNotifier and getPopupNotifierDetails record
 * IS_PATCH_AVAILABLE, PATCH_DETAILS and PATCH_LIST. unspecified, getRoboupdateDetails and
 * getPatchDetails read those attributes back to build status messages, and download reads
 * PATCH_LIST. Process-wide upgrade state is kept in
 * CentralizedRoboUpdateUtil.isParentProductUpgrading, which download and upgradeNow set before a
 * restart.
 */
package com.calvodex.ads.fw.roboupdate;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields, so the single shared instance carries no per-user data; per-user state
 * lives in the session.
 */
public class RoboUpdateAPI {
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * volatile is required for the double-checked locking below, so that another thread never sees
	 * a reference to a partly built instance.
	 */
	private static volatile RoboUpdateAPI instance = null;

	private RoboUpdateAPI() {

	}

	/**
	 * The first null check skips the lock once the instance exists. The second check, made inside
	 * the lock, stops two threads that both passed the first check from each creating an instance.
	 */
	public static RoboUpdateAPI getInstance() {
		if (instance == null) {
			synchronized (RoboUpdateAPI.class) {
				if (instance == null) {
					instance = new RoboUpdateAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Fills request attributes for the "roboupdate" view. PATCH_STATUS is set only when the
	 * session already holds IS_PATCH_AVAILABLE. When that flag is true, PATCH_DETAILS must also be
	 * in the session, because its BUILD_NO is formatted into the message.
	 */
	public String unspecified(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
		JSONObject schedulerSettings = RoboUpdateHandler.getSchedulerSettings();
		JSONObject calendarSettings = RoboUpdateHandler.getCalendarSettings();
		JSONObject proxySetting = ProxyHandler.getProxySettings();
		HttpSession session = request.getSession();
		if (session.getAttribute("IS_PATCH_AVAILABLE") != null) {
			// The cast unboxes the attribute, so it must have been stored as a Boolean, as every
			// setter in this class does.
			if ((boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
				Properties patchDetails = (Properties) session.getAttribute("PATCH_DETAILS");
				String statusMessage = MessageFormat.format(
						i18n.getString("ads.support.roboupdate.latest_version_available"),
						(String) patchDetails.get("BUILD_NO"));
				request.setAttribute("PATCH_STATUS", statusMessage);
			} else if (!(boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
				request.setAttribute("PATCH_STATUS", i18n.getString("ads.support.roboupdate.in_latest_version"));
			}
		}
		request.setAttribute("ROBOUPDATE_SCHEDULER_SETTINGS", schedulerSettings);
		request.setAttribute("ROBOUPDATE_CALENDAR_SETTINGS", calendarSettings);
		request.setAttribute("PROXY_SETTINGS", proxySetting);
		return "roboupdate";
	}

	/**
	 * Starts the CheckUpdateStatus thread before the patch lookup so that both run at the same
	 * time. The thread is joined only when this product is a parent with the centralized feature
	 * enabled; otherwise the response is sent without waiting for it.
	 */
	public String checkVersion(HttpServletRequest request, HttpServletResponse response) {
		JSONObject patchStatus = null;
		try {
			CentralizedRoboUpdateUtil.CheckUpdateStatus updateStatus = new CentralizedRoboUpdateUtil.CheckUpdateStatus();
			updateStatus.start();
			try {
				patchStatus = RoboUpdateUtil.getPatchStatus(request);
			} catch (Exception ex) {
				patchStatus = new JSONObject();
				patchStatus.put("CURRENT_BUILD_NO", CommonUtil.getBuildNumber());
			}
			if (CommonUtil.isParentProduct() && CentralizedRoboUpdateUtil
					.isCentralizedRUFeatureEnabled(String.valueOf(CommonUtil.getProductId()))) {
				// join() must come before the getters so that the thread's results are complete
				// when they are read.
				updateStatus.join();
				patchStatus.put("IS_ANY_UPDATE_IN_PROGRESS", updateStatus.getUpdateRunningStatus());
				patchStatus.put("IS_ANY_CHILD_SUPPORTS_CENTRALIZED_RU", updateStatus.isChildProductAvailable());
			}
			patchStatus.put("IS_UPDATE_AUDIT_AVAILABLE", RoboUpdateHandler.isRUMAuditAvailable());
			CommonUtil.setResponseText(response, patchStatus.toString());
		} catch (Exception e) {
			CommonUtil.setResponseText(response, patchStatus.toString());
			logger.log(Level.INFO, "Error in checking for new patch from action class : " + e.getMessage());
		}
		return null;
	}

	/**
	 * Downloads the patches stored in the session and can restart into them.
	 * isParentProductUpgrading stays true only when a restart follows. The no-install path and the
	 * exception path both reset it to false. When the upgrade is not allowed, the flag is left
	 * untouched.
	 */
	public String download(HttpServletRequest request, HttpServletResponse response) {
		JSONObject downloadStatus = null;
		try {
			if (CentralizedRoboUpdateUtil.isUpgradeProcessAllowed()) {
				CentralizedRoboUpdateUtil.isParentProductUpgrading.set(true);
				JSONObject queryParams = JSONUtil.convertRequestToJSON(request);
				HttpSession session = request.getSession(true);
				// PATCH_LIST is put in the session by savePatchSession or by the popup methods
				// once a patch has been found.
				List<Properties> patchList = (List<Properties>) session.getAttribute("PATCH_LIST");
				downloadStatus = RoboUpdateUtil.downloadPPM(patchList);
				downloadStatus.put("CURRENT_BUILD_NO", CommonUtil.getBuildNumber());
				// Stored in the session so that getPatchDetails later reports the downloaded state
				// instead of the "new version available" message.
				session.setAttribute("IS_DOWNLOAD_DONE", downloadStatus.getBoolean("IS_DOWNLOAD_DONE"));
				// The response is written before any restart is triggered.
				CommonUtil.setResponseText(response, downloadStatus.toString());
				// Example: if the download completed and INSTALL_UPDATE=true, the server restarts.
				// If INSTALL_UPDATE is absent or false, or the download did not complete, the flag
				// is cleared and no restart happens.
				if (downloadStatus.getBoolean("IS_DOWNLOAD_DONE") && queryParams.has("INSTALL_UPDATE")
						&& queryParams.getBoolean("INSTALL_UPDATE")) {
					RoboUpdateUtil.restartServer();
				} else {
					CentralizedRoboUpdateUtil.isParentProductUpgrading.set(false);
				}
			} else {
				CommonUtil.setResponseText(response,
						new JSONObject().put("UPDATE_STATUS_FLAG", 1024L).toString());
			}
		} catch (Exception e) {
			// Keeps whatever downloadPPM returned, if anything, and forces IS_DOWNLOAD_DONE to
			// false so the client never sees a success after an exception.
			try {
				if (downloadStatus == null) {
					downloadStatus = new JSONObject();
				}
				downloadStatus.put("IS_DOWNLOAD_DONE", false);
				CommonUtil.setResponseText(response, downloadStatus.toString());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			CentralizedRoboUpdateUtil.isParentProductUpgrading.set(false);
			logger.log(Level.INFO, " ", e);
		}
		return null;
	}

	/**
	 * The handler reads the settings from the request itself; its JSON array result is written
	 * back unchanged.
	 */
	public String saveSchedulerSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONArray saveSchedulerStatus = RoboUpdateHandler.setSchedulerSettings(request);
		CommonUtil.setResponseText(response, saveSchedulerStatus.toString());
		return null;
	}

	/**
	 * The schedulerSettings parameter arrives in key=value form. Every "=" is turned into ":" so
	 * it parses as JSON, including any "=" inside values. For example, {hour=5,enabled=true}
	 * becomes {hour:5,enabled:true}. If the parameter is missing, the exception is logged and
	 * nothing is written to the response.
	 */
	public String saveUpdateScheduler(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject schedulerDetails = new JSONObject(
					request.getParameter("schedulerSettings").replaceAll("=", ":"));
			Properties schedulerSettings = new Properties();
			Iterator iterator = schedulerDetails.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				// Properties holds strings, so each value is converted to text: 5 becomes "5" and
				// true becomes "true".
				schedulerSettings.put(key, String.valueOf(schedulerDetails.get(key)));

			}
			String saveSchedulerStatus = RoboUpdateHandler.setUpdateSchedulerSettings(schedulerSettings);
			// The handler's status string is written as plain text/html, not as JSON.
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println(saveSchedulerStatus);
			out.flush();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception during update", e);
		}
		return null;
	}

	/**
	 * By default the history JSON is also written directly to the response.
	 */
	public String getUpdateDetails(HttpServletRequest request, HttpServletResponse response) {
		return getUpdateDetails(request, response, false);
	}

	/**
	 * Dates in the history are shaped by the user's personalized date-time format. When
	 * mappingResult is true the direct write is skipped. The history is always stored in the
	 * RESPONSE attribute for the "result" view.
	 */
	public String getUpdateDetails(HttpServletRequest request, HttpServletResponse response,
			boolean mappingResult) {
		JSONObject dateFormat = PersonalizeHandler.getDateTimeFormat(request);
		JSONArray history = RoboUpdateHandler.getUpdateHistoryList(dateFormat);
		if (!mappingResult) {
			CommonUtil.setResponseText(response, history.toString());
		}
		request.setAttribute("RESPONSE", history.toString());
		return "result";
	}

	public String getUpdateHistory(HttpServletRequest request, HttpServletResponse response) {
		JSONArray updateHistory = RoboUpdateHandler.getAllUpdateHistory(request);
		request.setAttribute("UPDATE_HISTORY", updateHistory);
		// The mere presence of IS_EMBER, whatever its value, also writes the JSON directly, while
		// the view name is still returned.
		if(request.getParameter("IS_EMBER")!=null) {
			CommonUtil.setResponseText(response, updateHistory.toString());
		}

		return "updatehistory";
	}

	/**
	 * Parses the patch data the client sends in patchString against the creator URL and records
	 * the outcome in the session, which later requests read. When no patch is available and the
	 * download count was exceeded, the blocked build number is kept under
	 * DOWNLOAD_COUNT_EXCEEDED_BUILD_NO. getRoboupdateDetails and getPatchDetails then show the
	 * "update manually" message with the service pack link.
	 */
	public String savePatchSession(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			String patchString = request.getParameter("patchString");
			String creatorURL = RoboUpdateUtil.getRUMParam();
			Properties patchDetails = null;
			CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
			checkPatchVersion.updatePatchDetail(creatorURL, patchString);
			patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
			List<Properties> patchList = checkPatchVersion.getPatchList();
			JSONObject patchStatus = new JSONObject();
			String statusMessage = null;
			if (patchDetails != null) {
				session.setAttribute("IS_PATCH_AVAILABLE", true);
				session.setAttribute("PATCH_DETAILS", patchDetails);
				session.setAttribute("PATCH_LIST", patchList);
				statusMessage = MessageFormat.format(i18n.getString("ads.support.roboupdate.latest_version_available"), (String) patchDetails.get("BUILD_NO"));   
				request.setAttribute("PATCH_STATUS", statusMessage);
				patchStatus.put("IS_PATCH_AVAILABLE", true);
				patchStatus.put("PATCH_STATUS", statusMessage);
				// Unlike the other branches, the current build number here comes from the patch
				// details' EXISTING_BUILD_NO.
				patchStatus.put("CURRENT_BUILD_NO", patchDetails.get("EXISTING_BUILD_NO"));
				patchStatus.put("BUILD_NO", patchDetails.get("BUILD_NO"));
				patchStatus.put("BASE_BUILD", patchDetails.get("BASE_BUILD"));
			} else {
				session.setAttribute("IS_PATCH_AVAILABLE", false);
				patchStatus.put("IS_PATCH_AVAILABLE", false);
				patchStatus.put("CURRENT_BUILD_NO", CommonUtil.getBuildNumber());
				if (checkPatchVersion.isDownloadCountExceeded()) {
					session.setAttribute("DOWNLOAD_COUNT_EXCEEDED_BUILD_NO",checkPatchVersion.downloadCountExceededBuildNo);
					patchStatus.put("IS_DOWNLOAD_COUNT_EXCEEDED", true);
					patchStatus.put("PATCH_STATUS",MessageFormat.format(i18n.getString("ads.support.roboupdate.update_manually"),checkPatchVersion.downloadCountExceededBuildNo,i18n.getString("ads.common.link.service_pack_link")));
				} else {
					patchStatus.put("PATCH_STATUS", i18n.getString("ads.support.roboupdate.in_latest_version"));
				}
			}
			CommonUtil.setResponseText(response, patchStatus.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
			logger.log(Level.INFO, "Error while saving patch details in session");
		}
		return null;
	}

	/**
	 * Returns "popupNotifier" to show the popup, or null to show nothing. The network lookup runs
	 * only while the session has no IS_PATCH_AVAILABLE, so it happens at most once per session
	 * unless that attribute is removed. The popup is hidden once closed, for non-Admin users, when
	 * HA is enabled, or when FAILOVER_LB_RP is configured.
	 */
	public String checkPopupNotifier(HttpServletRequest request, HttpServletResponse response) {

		String forwardPage = "popupNotifier";
		HttpSession session = request.getSession();
		Properties patchDetails = null;
		try {
			I18N.getInstance().getBundle(request);
			CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
			boolean patchAvailable = false;
			if (session.getAttribute("IS_PATCH_AVAILABLE") == null) {
				patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());
				RoboUpdateUtil.updateIsPatchAvailable(CommonUtil.getProductName(), patchAvailable);
			}
			JSONObject isPatchAvaiableOrConnectionFailed = RoboUpdateUtil
					.isPatchAvaiableOrConnectionFailed(CommonUtil.getProductName());
			boolean isAdminUser = request.isUserInRole("Admin");
			boolean hidePopupNotifier = (session.getAttribute("HIDE_POPUP_NOTIFIER") != null) || !isAdminUser
					|| HAHandler.isHAEnabled() || FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP");
			// A patch already recorded in the session shows the popup right away, as long as the
			// status says a patch is available or the connection failed.
			if (session.getAttribute("IS_PATCH_AVAILABLE") != null
					&& ((boolean) session.getAttribute("IS_PATCH_AVAILABLE")) && !hidePopupNotifier
					&& (((boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE"))
							|| ((boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED")))) {
				return forwardPage;
			}
			if (!hidePopupNotifier && (((boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE"))
					|| ((boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED")))) {
				JSONObject proxySettings = ProxyHandler.getProxySettings();
				checkPatchVersion.setProxy(proxySettings);
				try {
					// patchAvailable can be true only when the lookup ran during this request. A
					// session already holding false goes on to the getLatestPatchDetails(true)
					// check.
					if (patchAvailable) {
						patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
						session.setAttribute("IS_PATCH_AVAILABLE", true);
						session.setAttribute("PATCH_DETAILS", patchDetails);
						session.setAttribute("PATCH_LIST", checkPatchVersion.getPatchList());
					} else if (checkPatchVersion.getLatestPatchDetails(true) != null) {
						session.setAttribute("IS_DOWNLOAD_DONE", true);
					} else {
						// No patch at all caches false and returns null, so the popup is not
						// shown.
						session.setAttribute("IS_PATCH_AVAILABLE", false);
						forwardPage = null;
					}
				} catch (Exception e) {
					// A failed fetch still returns the popup view, with a flag asking the page to
					// try a client-side proxy.
					request.setAttribute("ENABLE_CLIENT_SIDE_PROXY", true);
					logger.log(Level.INFO, " ", e);
				}
			} else {
				forwardPage = null;
			}
		} catch (Exception e) {
			// Caching false means later requests in this session skip the lookup, because it runs
			// only while the attribute is null.
			session.setAttribute("IS_PATCH_AVAILABLE", false);
			logger.log(Level.INFO, "Exception in checkPopupNotifier :" + e.getMessage());
		}
		return forwardPage;
	}

	public String closePopupNotifier(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		// Both popup methods test only whether this attribute is present, so any value hides the
		// popup for the rest of the session.
		session.setAttribute("HIDE_POPUP_NOTIFIER", true);
		return null;
	}

	/**
	 * Answers with flag 32 and then restarts the server when the upgrade is allowed. Refusal or an
	 * exception gives flag 1024.
	 */
	public String upgradeNow(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObject = new JSONObject();
		try {
			if (CentralizedRoboUpdateUtil.isUpgradeProcessAllowed()) {
				CentralizedRoboUpdateUtil.isParentProductUpgrading.set(true);
				responseObject.put("UPDATE_STATUS_FLAG", 32L);
				CommonUtil.setResponseJSON(response, responseObject);
				RoboUpdateUtil.restartServer();
			} else {
				responseObject.put("UPDATE_STATUS_FLAG", 1024L);
			}
		}catch(Exception ex) {
			logger.log(java.util.logging.Level.INFO,"Exception in upgradeNow :"+ex.getMessage());
			responseObject.put("UPDATE_STATUS_FLAG", 1024L);
		}
		CommonUtil.setResponseJSON(response, responseObject);
		return null;
	}

	public String checkClientProxy(HttpServletRequest request, HttpServletResponse response) {
		return "clientsideproxy";
	}

	/**
	 * A JSON counterpart of unspecified that also reports mail configuration. The status branches
	 * are checked in this order: patch available, download count exceeded with a non-empty build
	 * number, already up to date.
	 */
	public String getRoboupdateDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
		JSONObject schedulerSettings = RoboUpdateHandler.getSchedulerSettings();
		JSONObject calendarSettings = RoboUpdateHandler.getCalendarSettings();
		JSONObject proxySetting = ProxyHandler.getProxySettings();
		HttpSession session = request.getSession();
		JSONObject updateDetails = new JSONObject();
		if (session.getAttribute("IS_PATCH_AVAILABLE") != null) {
			if ((boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
				Properties patchDetails = (Properties) session.getAttribute("PATCH_DETAILS");
				String statusMessage = MessageFormat.format(
						i18n.getString("ads.support.roboupdate.latest_version_available"),
						(String) patchDetails.get("BUILD_NO"));   
				updateDetails.put("PATCH_STATUS", statusMessage);
			} 
			else if (!(boolean) session.getAttribute("IS_PATCH_AVAILABLE")
					&& session.getAttribute("DOWNLOAD_COUNT_EXCEEDED_BUILD_NO") != null
					&& !String.valueOf(session.getAttribute("DOWNLOAD_COUNT_EXCEEDED_BUILD_NO")).isEmpty()) {
				String statusMessage = MessageFormat.format(i18n.getString("ads.support.roboupdate.update_manually"),String.valueOf(session.getAttribute("DOWNLOAD_COUNT_EXCEEDED_BUILD_NO")),i18n.getString("ads.common.link.service_pack_link"));
				updateDetails.put("PATCH_STATUS", statusMessage);
				updateDetails.put("IS_DOWNLOAD_COUNT_EXCEEDED", true);
				updateDetails.put("CURRENT_BUILD_NO", CommonUtil.getBuildNumber());
			}else if (!(boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
				updateDetails.put("PATCH_STATUS", i18n.getString("ads.support.roboupdate.in_latest_version"));
			}
		}
		updateDetails.put("SCHEDULER_SETTINGS", schedulerSettings);
		updateDetails.put("CALENDAR_SETTINGS", calendarSettings);
		updateDetails.put("PROXY_SETTINGS", proxySetting);
		updateDetails.put("MAIL_CONFIG", MailHandler.isMailConfigured());
		CommonUtil.setResponseText(response, updateDetails.toString());
		return null;
	}

	/**
	 * Builds the combined status for the update page. Database support is checked first, then HA
	 * and audit flags are added. For a parent product with the centralized feature, child status
	 * is gathered synchronously here, unlike the background thread in checkVersion.
	 */
	public String getPatchDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
		HttpSession session = request.getSession();
		JSONObject result = new JSONObject();
		checkDBSupported(result);
		Boolean isHAEnabled = HAHandler.isHAEnabled();
		result.put("IS_UPDATE_AUDIT_AVAILABLE", RoboUpdateHandler.isRUMAuditAvailable());
		result.put("IS_HA_ENABLED", isHAEnabled);
		result.put("CREATOR_URL", RoboUpdateUtil.getRUMParam());
		if (CommonUtil.isParentProduct() && CentralizedRoboUpdateUtil
				.isCentralizedRUFeatureEnabled(String.valueOf(CommonUtil.getProductId()))) {
			JSONObject childProductStatus = new JSONObject();
			new CentralizedRoboUpdateUtil.CheckUpdateStatus().updateRunningStatus(childProductStatus);
			result.put("IS_ANY_UPDATE_IN_PROGRESS", childProductStatus.optBoolean("IS_ANY_UPDATE_IN_PROGRESS"));
			result.put("IS_ANY_CHILD_SUPPORTS_CENTRALIZED_RU",childProductStatus.optBoolean("IS_ANY_CHILD_SUPPORTS_CENTRALIZED_RU"));
		}
		if (session.getAttribute("IS_PATCH_AVAILABLE") != null) {
			if ((boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
				Boolean isDownloadDone = (Boolean) session.getAttribute("IS_DOWNLOAD_DONE");
				// Once a download is done, only IS_DOWNLOAD_DONE is reported, without build
				// numbers; the 32-bit check below still runs.
				if (isDownloadDone != null && isDownloadDone) {
					result.put("IS_DOWNLOAD_DONE", isDownloadDone);
				} else {
					Properties patchDetails = (Properties) session.getAttribute("PATCH_DETAILS");
					String statusMessage = MessageFormat.format(
							i18n.getString("ads.support.roboupdate.latest_version_available"),
							(String) patchDetails.get("BUILD_NO"));   
					result.put("PATCH_STATUS", statusMessage);
					result.put("IS_PATCH_AVAILABLE", true);
					result.put("BUILD_NO", patchDetails.get("BUILD_NO"));
					result.put("BASE_BUILD", patchDetails.get("BASE_BUILD"));
					result.put("CURRENT_BUILD_NO", CommonUtil.getBuildNumber());
				}
				String buildArchitecture = CommonUtil.getBuildArchitecture();
				// The warning needs the architecture to be exactly "32" and the
				// SHOW_32_BIT_WARNING parameter to equal "true", ignoring case.
				boolean is32bitBuild = (buildArchitecture != null) && (buildArchitecture.equals("32"));
				if (is32bitBuild && ("true"
						.equalsIgnoreCase(RoboUpdateFileUtil.getRUMParamValue("SHOW_32_BIT_WARNING")))) {
					result.put("SHOW_32_BIT_WARNING", true);
					result.put("PRODUCT_DISPLAY_NAME", CommonUtil.getProductDisplayName());
				}
			} else if (!(boolean) session.getAttribute("IS_PATCH_AVAILABLE")
					&& session.getAttribute("DOWNLOAD_COUNT_EXCEEDED_BUILD_NO") != null
					&& !String.valueOf(session.getAttribute("DOWNLOAD_COUNT_EXCEEDED_BUILD_NO")).isEmpty()) {
				String statusMessage = MessageFormat.format(
						i18n.getString("ads.support.roboupdate.update_manually"),
						String.valueOf(session.getAttribute("DOWNLOAD_COUNT_EXCEEDED_BUILD_NO")),
						i18n.getString("ads.common.link.service_pack_link"));
				result.put("PATCH_STATUS", statusMessage);
				result.put("CURRENT_BUILD_NO", CommonUtil.getBuildNumber());
				result.put("IS_DOWNLOAD_COUNT_EXCEEDED", true);
			}else if (!(boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
				request.setAttribute("PATCH_STATUS", i18n.getString("ads.support.roboupdate.in_latest_version"));
				result.put("IS_PATCH_AVAILABLE", false);
				result.put("PATCH_STATUS", i18n.getString("ads.support.roboupdate.in_latest_version"));
			}
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}

	/**
	 * A JSON counterpart of checkPopupNotifier. It fills result flags instead of choosing a view,
	 * and its hide rule omits the FAILOVER_LB_RP check. It also marks IS_RU_TRIED when an update
	 * is pending for the current build. Database support is appended only if nothing earlier threw
	 * an exception.
	 */
	public String getPopupNotifierDetails(HttpServletRequest request, HttpServletResponse response)
			throws JSONException {
		HttpSession session = request.getSession();
		JSONObject result = new JSONObject();
		Properties patchDetails = null;
		try {
			I18N.getInstance().getBundle(request);
			result.put("CREATOR_URL", RoboUpdateUtil.getRUMParam());
			CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
			boolean patchAvailable = false;
			if (session.getAttribute("IS_PATCH_AVAILABLE") == null) {
				patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());
				RoboUpdateUtil.updateIsPatchAvailable(CommonUtil.getProductName(), patchAvailable);
			}
			JSONObject isPatchAvaiableOrConnectionFailed = RoboUpdateUtil
					.isPatchAvaiableOrConnectionFailed(CommonUtil.getProductName());
			boolean isAdminUser = request.isUserInRole("Admin");
			boolean hidePopupNotifier = (session.getAttribute("HIDE_POPUP_NOTIFIER") != null) || !isAdminUser
					|| HAHandler.isHAEnabled();
			if (session.getAttribute("IS_PATCH_AVAILABLE") != null
					&& ((boolean) session.getAttribute("IS_PATCH_AVAILABLE"))) {
				// With the popup hidden, IS_PATCH_AVAILABLE is left out of the result even when
				// the session says a patch exists.
				if (!hidePopupNotifier) {
					if (((boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE"))
							|| ((boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED"))) {
						result.put("IS_PATCH_AVAILABLE", true);
					}
				}
			} else if (!hidePopupNotifier) {
				if (((boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE"))
						|| ((boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED"))) {
					JSONObject proxySettings = ProxyHandler.getProxySettings();
					checkPatchVersion.setProxy(proxySettings);
					try {
						if (patchAvailable) {
							patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
							session.setAttribute("IS_PATCH_AVAILABLE", true);
							session.setAttribute("PATCH_DETAILS", patchDetails);
							session.setAttribute("PATCH_LIST", checkPatchVersion.getPatchList());
							result.put("IS_PATCH_AVAILABLE", true);
						} else if (checkPatchVersion.getLatestPatchDetails(true) != null) {
							// Records in the session that an update for the running build is still
							// pending, alongside the download-done flag.
							if (checkPatchVersion.isUpdatePending(Long.valueOf(CommonUtil.getBuildNumber()))) {
								session.setAttribute("IS_RU_TRIED", true);
							}
							session.setAttribute("IS_DOWNLOAD_DONE", true);
						} else {
							session.setAttribute("IS_PATCH_AVAILABLE", false);
							result.put("IS_PATCH_AVAILABLE", false);
						}
					} catch (Exception e) {
						result.put("ENABLE_CLIENT_SIDE_PROXY", true);
						logger.log(Level.INFO, " ", e);
					}
				}
			}
			checkDBSupported(result);
		} catch (Exception e) {
			session.setAttribute("IS_PATCH_AVAILABLE", false);
			result.put("IS_PATCH_AVAILABLE", false);
			logger.log(Level.INFO, "Exception in checkPopupNotifier :" + e.getMessage());
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}

	/**
	 * Adds IS_DB_SUPPORTED, and when the database is not supported, an i18n key under eSTATUS. The
	 * version-specific key is chosen only when the backup error key is exactly the "db version not
	 * supported" key; any other error key gives the generic message.
	 */
	private static void checkDBSupported(JSONObject result) throws Exception {
		boolean isDBSupported = BackupDBUtil.isDBSupported();
		result.put("IS_DB_SUPPORTED", isDBSupported);
		if (!isDBSupported) {
			if (BackupDBUtil.getErrorKey().equals("ads.admin.autobackup.savesettings.dbversionnotsupported")) {
				result.put("eSTATUS", "ads.roboupdate.external_database.version_unsupported_message");
			} else {
				result.put("eSTATUS", "ads.roboupdate.external_database.unsupported_message");
			}
		}
	}

	/**
	 * Chooses one of three modes from query flags; optBoolean treats a missing flag as false.
	 * GET_UPGRADE_AUDIT wins over GET_PRODUCT_RUNNING_STATUS, and the default mode lists patch
	 * details. On an exception, the error is only logged and no response is written.
	 */
	public String getIntegratedProductsPatchDetails(HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
		JSONObject queryParams = JSONUtil.convertRequestToJSON(request);
		try {
			ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
			if (queryParams.optBoolean("GET_UPGRADE_AUDIT")) {
				result = CentralizedRoboUpdateUtil.getUpgradeAudit(queryParams);
			} else if (queryParams.optBoolean("GET_PRODUCT_RUNNING_STATUS")) {
				result.put("CURRENT_BUILD_NO", CommonUtil.getBuildNumber());
				result.put("CENTRALIZED_ROBO_UPDATE_SUPPORTED", CentralizedRoboUpdateUtil.isCentralizedRUSupported());
				if (!CentralizedRoboUpdateUtil.patchDetailsCache.isEmpty()) {
					// Flag 16 is set whenever patchDetailsCache holds any entry.
					result.put("UPDATE_STATUS_FLAG", 16L);
				}
			} else {
				JSONArray patch = null;

				// A parent gathers patch details for its integrated products and reports whether
				// any update is running. A child returns its own details for this request.
				if (CommonUtil.isParentProduct()) {
					patch = CentralizedRoboUpdateUtil.getIntegratedProductsPatchDetails(i18n);
					result.put("IS_ANY_UPDATE_IN_PROGRESS",
							CentralizedRoboUpdateUtil.checkPatchDetails(patch));
				} else {
					patch = CentralizedRoboUpdateUtil.getChildPatchDetails(request, queryParams, i18n);
				}
				result.put("AVAILABLE_PATCH_DETAILS", patch);
			}
			CommonUtil.setResponseJSON(response, result);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception Occured ", ex);
		}
		return null;
	}

	/**
	 * A parent product only asks for the upgrade status, while a child carries out the update. A
	 * restart happens only after the result has been written and only when it carries
	 * RESTART_SERVER=true.
	 */
	public String performRoboUpdate(HttpServletRequest request, HttpServletResponse response) {
		JSONObject queryParams = JSONUtil.convertRequestToJSON(request);
		JSONObject result = null;
		try {
			if (CommonUtil.isParentProduct()) {
				result = CentralizedRoboUpdateUtil.getUpgradeStatus(queryParams);
			} else {
				result = CentralizedRoboUpdateUtil.performRoboUpdate(queryParams);
			}
			CommonUtil.setResponseJSON(response, result);
			if (result.optBoolean("RESTART_SERVER")) {
				RoboUpdateUtil.restartServer();
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occured ", ex);
		}
		return null;
	}
}
