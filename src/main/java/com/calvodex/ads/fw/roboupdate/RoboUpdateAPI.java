/*
 * Serves the web actions behind the automatic update feature: checking for a newer patch,
 * downloading it, saving schedules, listing update history and deciding whether an update popup is
 * shown. The actions share state through the HTTP session. checkVersion, savePatchSession,
 * checkPopupNotifier and getPopupNotifierDetails write IS_PATCH_AVAILABLE, PATCH_DETAILS and
 * PATCH_LIST, and unspecified, getRoboupdateDetails, getPatchDetails and download read them back,
 * so a check has to run earlier in the same session. Each action either returns a view name to
 * forward to, or writes a JSON or text body itself and returns null.
 */
package com.calvodex.ads.fw.roboupdate;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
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
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Holds no instance state, so the single shared object from getInstance can serve concurrent
 * requests; all per-user state lives in the session or request.
 */
public class RoboUpdateAPI {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Declared volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object, not a partly initialised one.
     */
    private static volatile RoboUpdateAPI instance = null;

    private RoboUpdateAPI() {
    }

    /**
     * Lazy double-checked locking: the unsynchronised first test keeps the common path lock-free,
     * and the second test inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static RoboUpdateAPI getInstance() {
        if(instance == null) {
            synchronized(RoboUpdateAPI.class) {
                if(instance == null) {
                    instance = new RoboUpdateAPI();
                }
            }
        }

        return instance;
    }

    /**
     * Fills request attributes for the settings page and returns the "roboupdate" view name;
     * unlike the JSON actions it writes nothing to the response itself.
     */
    public String unspecified(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject schedulerSettings = RoboUpdateHandler.getSchedulerSettings();
        JSONObject calendarSettings = RoboUpdateHandler.getCalendarSettings();
        JSONObject proxySetting = ProxyHandler.getProxySettings();
        HttpSession session = request.getSession();

        // PATCH_STATUS is set only when an earlier check in this session stored a result; before
        // any check the page gets no status text.
        if (session.getAttribute("IS_PATCH_AVAILABLE") != null) {
            if ((boolean)session.getAttribute("IS_PATCH_AVAILABLE")) {
                Properties patchDetails = (Properties)session.getAttribute("PATCH_DETAILS");

                // The four arguments fill message placeholders 0 to 3 in order: installed version,
                // installed build, new version, new build. For example installed 6.1 build 6100
                // and new 6.2 build 6200 give the bundle text with those four values substituted.
                String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"),(String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"),(String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));

                request.setAttribute("PATCH_STATUS", statusMessage);
            } else if (!(boolean)session.getAttribute("IS_PATCH_AVAILABLE")) {
                request.setAttribute("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
            }
        }
        request.setAttribute("ROBOUPDATE_SCHEDULER_SETTINGS", schedulerSettings);
        request.setAttribute("ROBOUPDATE_CALENDAR_SETTINGS", calendarSettings);
        request.setAttribute("PROXY_SETTINGS", proxySetting);

        return "roboupdate";
    }

    /**
     * Writes one of four JSON replies: a patch is downloadable, a patch is already downloaded,
     * already up to date, or the previous upgrade failed. It returns null because the body has
     * already been written.
     */
    public String checkVersion(HttpServletRequest request, HttpServletResponse response) {

        HttpSession session = request.getSession();
        JSONObject proxySettings = ProxyHandler.getProxySettings();
        CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
        // The proxy is set before any of the network calls below so that every one of them uses
        // it.
        checkPatchVersion.setProxy(proxySettings);
        Properties patchDetails = null;
        String productName = CommonUtil.getProductName();
        JSONObject patchStatus = new JSONObject();

        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            try {

                //isPreviousUpgradeFailed - Checking for upgrade failure in previous upgrade
                if (!RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {

                    // When this is false, the else branch below tells apart an already downloaded
                    // patch from no patch at all.
                    boolean patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());

                    if (patchAvailable) {
                        patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
                        List<Properties> patchList = checkPatchVersion.getPatchList();
                        // These session entries are what download and getPatchDetails read later,
                        // so a download in this session depends on this branch having run first.
                        session.setAttribute("IS_PATCH_AVAILABLE", true);
                        session.setAttribute("PATCH_DETAILS", patchDetails);
                        session.setAttribute("PATCH_LIST", patchList);

                        patchStatus.put("IS_PATCH_AVAILABLE", true);
                        String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"),(String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"),(String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));

                        patchStatus.put("PATCH_STATUS", statusMessage);
                        patchStatus.put("EXISTING_BUILD_NO", patchDetails.get("EXISTING_BUILD_NO"));
                        patchStatus.put("BUILD_NO", patchDetails.get("BUILD_NO"));
                        // BASE_BUILD is sent along with the build numbers so the client can show
                        // or compare it without another request.
                        patchStatus.put("BASE_BUILD", patchDetails.get("BASE_BUILD"));

                        CommonUtil.setResponseText(response, patchStatus.toString());

                    } else {

                        // A non-null result here, with nothing left to download, is treated as a
                        // patch already fetched, so the reply reports IS_DOWNLOAD_DONE instead of
                        // offering a new download.
                        if (checkPatchVersion.getLatestPatchDetails(true) != null) {

                            // The current build number is parsed as a Long; a non-numeric value
                            // throws NumberFormatException, which the inner catch turns into the
                            // error marker reply.
                            if (checkPatchVersion.isUpdatePending(Long.valueOf(CommonUtil.getBuildNumber()))) {
                                // IS_RU_TRIED is added only when isUpdatePending returns true, so
                                // the client can tell a pending update apart from a plain finished
                                // download.
                                patchStatus.put("IS_RU_TRIED", true);
                                session.setAttribute("IS_RU_TRIED", true);
                            }

                            patchStatus.put("IS_DOWNLOAD_DONE", true);
                            session.setAttribute("IS_DOWNLOAD_DONE", true);

                            CommonUtil.setResponseText(response, patchStatus.toString());

                        } else {
                            // Storing an explicit false, rather than leaving the attribute unset,
                            // makes later page loads in this session show the "in latest version"
                            // text without checking again.
                            session.setAttribute("IS_PATCH_AVAILABLE", false);
                            patchStatus.put("IS_PATCH_AVAILABLE", false);
                            patchStatus.put("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
                            CommonUtil.setResponseText(response, patchStatus.toString());
                        }
                    }
                } else {
                    // When RoboUpdateUtil.isPreviousUpgradeFailed returns true, no new check is
                    // made and the reply carries only the failure flag and the failed build
                    // number.
                    patchStatus.put("IS_PREVIOUS_UPGRADE_FAILED", true);

                    JSONObject failedUpdateDetail = RoboUpdateUtil.getFailedUpdateDetails(productName);
                    // optString returns null when BUILD_NO is absent, and org.json's put with a
                    // null value removes the key, so buildNo is then left out of the reply.
                    patchStatus.put("buildNo", failedUpdateDetail.optString("BUILD_NO", null));

                    CommonUtil.setResponseText(response, patchStatus.toString());
                }
            } catch (Exception e) {
                // Any failure in the check, such as a network or parse error, replaces the JSON
                // with this fixed text marker; only the exception message is logged, not the stack
                // trace.
                CommonUtil.setResponseText(response, "ENABLE_CLIENT_SIDE_PROXY_ERROR");
                logger.log(Level.INFO, "Error in checking for new patch from action class : "+ e.getMessage());
            }
        } catch (Exception e) {
            // Reached only when the bundle lookup fails or writing the error marker itself fails;
            // the client then gets no body from this method.
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Downloads every patch from the session's PATCH_LIST in parallel, one DownloadPatch thread
     * each, and records them only if all of them succeed.
     */
    public String download(HttpServletRequest request, HttpServletResponse response) {

        JSONObject downloadStatus = new JSONObject();

        try {
            JSONObject proxySettings = ProxyHandler.getProxySettings();
            HttpSession session = request.getSession(true);
            // PATCH_LIST is put in the session by checkVersion, savePatchSession or the popup
            // checks; this action depends on one of them having run first in the session.
            List<Properties> patchList = (List<Properties>) session.getAttribute("PATCH_LIST");
            List<DownloadPatch> downloadPatchList = new ArrayList<>();

            for (Properties patch : patchList) {
                DownloadPatch downloadPatch = new DownloadPatch(patch);
                downloadPatch.setProxy(proxySettings);
                // Every thread is started before any is joined, so the downloads overlap instead
                // of running one after another.
                downloadPatch.start();
                downloadPatchList.add(downloadPatch);
            }

            boolean allPatchesDownloaded = true;

            for (DownloadPatch downloadPatch : downloadPatchList) {
                // join blocks until that thread ends, so getDownloadStatus is read only once the
                // download result is final; the request thread waits for the slowest download.
                downloadPatch.join();
                if (!downloadPatch.getDownloadStatus()) {
                    allPatchesDownloaded = false;
                }
            }
            // Database records are added only when every download succeeded. For example, with
            // three patches of which one fails, none of the three is recorded and the reply says
            // IS_DOWNLOAD_DONE false.
            if (allPatchesDownloaded) {
                for (Properties patch : patchList) {
                    RoboUpdateUtil.addToDB(patch);
                }
                downloadStatus.put("IS_DOWNLOAD_DONE", true);
                session.setAttribute("IS_DOWNLOAD_DONE", true);
                // Set as a JVM-wide system property, so it is seen by code outside this session
                // and request.
                System.setProperty("isRUPatchDownloaded", "true");
            } else {
                downloadStatus.put("IS_DOWNLOAD_DONE", false);
                session.setAttribute("IS_DOWNLOAD_DONE", false);
            }
            CommonUtil.setResponseText(response, downloadStatus.toString());
        } catch (Exception e) {
            // Even on an exception the client still gets a JSON reply with IS_DOWNLOAD_DONE false;
            // the nested catch covers a failure to write that reply.
            try {
                downloadStatus.put("IS_DOWNLOAD_DONE", false);
                CommonUtil.setResponseText(response, downloadStatus.toString());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Parsing and saving of the request parameters are left to RoboUpdateHandler; this method only
     * writes back the status array it returns.
     */
    public String saveSchedulerSettings(HttpServletRequest request, HttpServletResponse response) {

        JSONArray saveSchedulerStatus = RoboUpdateHandler.setSchedulerSettings(request);
        CommonUtil.setResponseText(response, saveSchedulerStatus.toString());
        return null;
    }


    public String saveUpdateScheduler(HttpServletRequest request, HttpServletResponse response) {

        try {
            // Every '=' is turned into ':' so text in map form parses as a JSON object. For
            // example "{enabled=true, hour=2}" becomes "{enabled:true, hour:2}", which org.json
            // accepts with unquoted keys.
            JSONObject schedulerDetails = new JSONObject((request.getParameter("schedulerSettings").replaceAll("=", ":")));
            Properties schedulerSettings = new Properties();
            for (Iterator iterator = schedulerDetails.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();
                // Each value is stored as a string because the handler takes a Properties object;
                // for example a boolean true becomes "true" and the number 2 becomes "2".
                schedulerSettings.put(key, String.valueOf(schedulerDetails.get(key)));
            }
            String saveSchedulerStatus = RoboUpdateHandler.setUpdateSchedulerSettings(schedulerSettings);
            // Writes the returned status string as text/html through its own writer instead of
            // CommonUtil.setResponseText.
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println(saveSchedulerStatus);
            out.flush();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception during update", e);
        }
        return null;
    }

    public String getUpdateDetails(HttpServletRequest request, HttpServletResponse response) {
        // The two-argument form always writes the history JSON to the response.
        return getUpdateDetails(request, response, false);
    }

    /**
     * With mappingResult true, nothing is written to the response and the caller forwards to the
     * "result" view. In both cases the JSON is also kept in the RESPONSE request attribute.
     */
    public String getUpdateDetails(HttpServletRequest request, HttpServletResponse response, boolean mappingResult) {

        JSONObject dateFormat = PersonalizeHandler.getDateTimeFormat(request);
        // The user's personalised date and time format is passed in so the history dates come back
        // already formatted for that user.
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
        // Any value of IS_EMBER, even an empty one, makes the method also write the JSON body; the
        // view name is returned either way.
        if (request.getParameter("IS_EMBER") != null) {
            CommonUtil.setResponseText(response, updateHistory.toString());
        }
        return "updatehistory";
    }

    /**
     * Builds session patch state from patch data sent by the client in patchString, instead of
     * fetching it itself, and replies with the same JSON shape as checkVersion's patch-available
     * and up-to-date cases.
     */
    public String savePatchSession(HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            String patchString = request.getParameter("patchString");
            // This first CheckPatchVersion is used only to look up the creator URL; a separate
            // instance below parses the patch data and answers the queries.
            CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
            String creatorURL = checkPatchVersion.getCreatorURL(CommonUtil.getProductName());
            Properties patchDetails = null;
            CheckPatchVersion checkPatchVer = new CheckPatchVersion();
            // updatePatchDetail has to run before the getters below, since they read what it
            // loaded into checkPatchVer.
            checkPatchVer.updatePatchDetail(creatorURL, patchString);
            patchDetails = checkPatchVer.getLatestPatchDetailsForDownload();
            List<Properties> patchList = checkPatchVer.getPatchList();
            JSONObject patchStatus = new JSONObject();
            String statusMessage = null;

            // Null details mean the submitted data held no downloadable patch, so the session is
            // marked false and the up-to-date text is sent.
            if (patchDetails != null) {
                session.setAttribute("IS_PATCH_AVAILABLE", true);
                session.setAttribute("PATCH_DETAILS", patchDetails);
                session.setAttribute("PATCH_LIST", patchList);
                statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"),(String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"),(String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));
                request.setAttribute("PATCH_STATUS", statusMessage);
                patchStatus.put("IS_PATCH_AVAILABLE", true);
                patchStatus.put("PATCH_STATUS", statusMessage);
                patchStatus.put("EXISTING_BUILD_NO", patchDetails.get("EXISTING_BUILD_NO"));
                patchStatus.put("BUILD_NO", patchDetails.get("BUILD_NO"));
                patchStatus.put("BASE_BUILD", patchDetails.get("BASE_BUILD"));
            } else {
                session.setAttribute("IS_PATCH_AVAILABLE", false);
                patchStatus.put("IS_PATCH_AVAILABLE", false);
                patchStatus.put("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
            }
            CommonUtil.setResponseText(response, patchStatus.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            logger.log(Level.INFO, "Error while saving patch details in session");
        }
        return null;
    }

    /**
     * Returns the "popupNotifier" view when the update popup should be shown and null when it
     * should not.
     */
    public String checkPopupNotifier(HttpServletRequest request, HttpServletResponse response) {

        String forwardPage = "popupNotifier";
        HttpSession session = request.getSession();
        Properties patchDetails = null;

        try {
            I18N.getInstance().getBundle(request);
            CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
            boolean patchAvailable = false;

            // The update server is contacted only on the first call in a session; afterwards
            // patchAvailable stays false and the stored flags decide the outcome.
            if (session.getAttribute("IS_PATCH_AVAILABLE") == null) {

                patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());
                // The result is stored per product and read straight back with the
                // connection-failure flag, so the decision below uses the stored flags and not
                // just this request's check.
                RoboUpdateUtil.updateIsPatchAvailable(CommonUtil.getProductName(), patchAvailable);
            }

            JSONObject isPatchAvaiableOrConnectionFailed = RoboUpdateUtil.isPatchAvaiableOrConnectionFailed(CommonUtil.getProductName());
            boolean isAdminUser = request.isUserInRole("Admin");

            // The popup stays hidden once the user has dismissed it in this session, for anyone
            // outside the Admin role, and when HA or clustering is enabled.
            boolean hidePopupNotifier = session.getAttribute("HIDE_POPUP_NOTIFIER") != null || !isAdminUser || HAHandler.isHAEnabled()||ClusterUtil.isClusteringEnabled();

            // Fast path: the session already says a patch is available and the stored flags agree
            // (patch or connection failure), so the popup is shown without any further network
            // call.
            if ((session.getAttribute("IS_PATCH_AVAILABLE") != null && (boolean) session.getAttribute("IS_PATCH_AVAILABLE")) && !hidePopupNotifier && ((boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE") || (boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED"))) {
                return forwardPage;

            } else if (!hidePopupNotifier && ((boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE") || (boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED"))) {

                // Reached when the session has no true flag yet. For example, an admin's first
                // request with a patch found sets patchAvailable, fetches the details into the
                // session and still returns "popupNotifier".
                JSONObject proxySettings = ProxyHandler.getProxySettings();
                checkPatchVersion.setProxy(proxySettings);
                try {
                    if (patchAvailable) {
                        patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
                        session.setAttribute("IS_PATCH_AVAILABLE", true);
                        session.setAttribute("PATCH_DETAILS", patchDetails);
                        session.setAttribute("PATCH_LIST", checkPatchVersion.getPatchList());
                    } else {

                        // When nothing is left to download but latest details exist, the download
                        // is marked done and the popup is still shown.
                        if (checkPatchVersion.getLatestPatchDetails(true) != null) {
                            session.setAttribute("IS_DOWNLOAD_DONE", true);

                        } else {
                            session.setAttribute("IS_PATCH_AVAILABLE", false);
                            // No patch at all, so the session is marked false and no popup view is
                            // returned.
                            forwardPage = null;
                        }
                    }
                } catch (Exception e) {
                    // A fetch failure keeps the popup view and flags the request so the page can
                    // offer the client-side proxy path.
                    request.setAttribute("ENABLE_CLIENT_SIDE_PROXY", true);
                    logger.log(Level.INFO, " ", e);
                }
            } else {
                // Hidden, or neither a patch nor a connection failure is recorded, so there is no
                // popup.
                forwardPage = null;
            }
        } catch (Exception e) {
            // Any other failure marks the session false, which also stops the first-call check
            // from running again in this session.
            session.setAttribute("IS_PATCH_AVAILABLE", false);

            logger.log(Level.INFO, "Exception in checkPopupNotifier :" + e.getMessage());
        }
        return forwardPage;
    }

    public String closePopupNotifier(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        // Any non-null value hides the popup; both notifier methods test only that the attribute
        // is present, so it lasts for the rest of the session.
        session.setAttribute("HIDE_POPUP_NOTIFIER", true);
        return null;
    }

    public String upgradeNow(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO, "Restarting Server...");
        // The property is set before the restart request, so it is already in place when the
        // restart begins.
        System.setProperty("isRoboUpdateRunning", "true");
        // restartAndReturn asks the service wrapper to restart the JVM and returns at once instead
        // of blocking, so the request can finish.
        WrapperManager.restartAndReturn();
        return null;
    }

    public String checkClientProxy(HttpServletRequest request, HttpServletResponse response) {

        return "clientsideproxy";
    }

    /**
     * JSON form of unspecified: the same patch status and settings, plus MAIL_CONFIG, written to
     * the response instead of request attributes.
     */
    public String getRoboupdateDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject schedulerSettings = RoboUpdateHandler.getSchedulerSettings();
        JSONObject calendarSettings = RoboUpdateHandler.getCalendarSettings();
        JSONObject proxySetting = ProxyHandler.getProxySettings();
        HttpSession session = request.getSession();
        JSONObject updateDetails = new JSONObject();
        if (session.getAttribute("IS_PATCH_AVAILABLE") != null) {
            if ((boolean)session.getAttribute("IS_PATCH_AVAILABLE")) {
                Properties patchDetails = (Properties)session.getAttribute("PATCH_DETAILS");
                String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"),(String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"),(String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));
                updateDetails.put("PATCH_STATUS", statusMessage);
            } else if (!(boolean)session.getAttribute("IS_PATCH_AVAILABLE")) {
                updateDetails.put("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
            }
        }
        updateDetails.put("SCHEDULER_SETTINGS", schedulerSettings);
        updateDetails.put("CALENDAR_SETTINGS", calendarSettings);
        updateDetails.put("PROXY_SETTINGS", proxySetting);
        // MAIL_CONFIG is true only when the stored mail settings contain a SERVER_NAME key,
        // meaning a mail server has been set up.
        updateDetails.put("MAIL_CONFIG", MailHandler.getMailSettings().has("SERVER_NAME"));
        CommonUtil.setResponseText(response, updateDetails.toString());
        return null;
    }

    /**
     * Reports database support, HA state and the creator parameter, then patch state from the
     * session; exceptions from checkDBSupported propagate to the caller.
     */
    public String getPatchDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        HttpSession session = request.getSession();
        JSONObject result = new JSONObject();
        checkDBSupported(result);
        Boolean isHAEnabled=HAHandler.isHAEnabled();
        result.put("IS_HA_ENABLED", isHAEnabled);
        result.put("CREATOR_URL", RoboUpdateUtil.getRUMParam(CommonUtil.getProductName()));

        if (session.getAttribute("IS_PATCH_AVAILABLE") != null) {

            if ((boolean)session.getAttribute("IS_PATCH_AVAILABLE")) {
                // Once the download is done, the reply carries only IS_DOWNLOAD_DONE and leaves
                // out the patch status and build numbers.
                Boolean isDownloadDone = (Boolean) session.getAttribute("IS_DOWNLOAD_DONE");
                if (null != isDownloadDone && isDownloadDone.booleanValue()) {
                    result.put("IS_DOWNLOAD_DONE", isDownloadDone);
                } else {
                    Properties patchDetails = (Properties)session.getAttribute("PATCH_DETAILS");
                    String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"),(String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"),(String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));
                    result.put("PATCH_STATUS", statusMessage);
                    result.put("IS_PATCH_AVAILABLE", true);
                    result.put("EXISTING_BUILD_NO", patchDetails.get("EXISTING_BUILD_NO"));
                    result.put("BUILD_NO", patchDetails.get("BUILD_NO"));
                    result.put("BASE_BUILD", patchDetails.get("BASE_BUILD"));
                }
            } else if (!(boolean)session.getAttribute("IS_PATCH_AVAILABLE")) {
                // Also set as a request attribute, although the reply is written directly as JSON.
                request.setAttribute("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
                result.put("IS_PATCH_AVAILABLE", false);
                result.put("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));

            }
        }
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }

    /**
     * JSON form of checkPopupNotifier. It uses the same first-call check and branches, but reports
     * the outcome through IS_PATCH_AVAILABLE and ENABLE_CLIENT_SIDE_PROXY instead of a view name,
     * and its hide test does not include clustering.
     */
    public String getPopupNotifierDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {

        HttpSession session = request.getSession();
        JSONObject result = new JSONObject();
        Properties patchDetails = null;

        try {
            I18N.getInstance().getBundle(request);
            result.put("CREATOR_URL", RoboUpdateUtil.getRUMParam(CommonUtil.getProductName()));
            CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
            boolean patchAvailable = false;

            if (session.getAttribute("IS_PATCH_AVAILABLE") == null) {
                patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());
                RoboUpdateUtil.updateIsPatchAvailable(CommonUtil.getProductName(), patchAvailable);
            }

            JSONObject isPatchAvaiableOrConnectionFailed = RoboUpdateUtil.isPatchAvaiableOrConnectionFailed(CommonUtil.getProductName());
            boolean isAdminUser = request.isUserInRole("Admin");

            boolean hidePopupNotifier = session.getAttribute("HIDE_POPUP_NOTIFIER") != null || !isAdminUser || HAHandler.isHAEnabled();

            if ((session.getAttribute("IS_PATCH_AVAILABLE") != null && (boolean) session.getAttribute("IS_PATCH_AVAILABLE")) && !hidePopupNotifier && ((boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE") || (boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED"))) {
                // Fast path as in checkPopupNotifier: the session and stored flags already agree,
                // so no network call is made.
                result.put("IS_PATCH_AVAILABLE", true);

            } else if (!hidePopupNotifier && ((boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE") || (boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED"))) {

                JSONObject proxySettings = ProxyHandler.getProxySettings();
                checkPatchVersion.setProxy(proxySettings);
                try {
                    if (patchAvailable) {
                        patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
                        session.setAttribute("IS_PATCH_AVAILABLE", true);
                        session.setAttribute("PATCH_DETAILS", patchDetails);
                        session.setAttribute("PATCH_LIST", checkPatchVersion.getPatchList());
                        result.put("IS_PATCH_AVAILABLE", true);

                    } else {

                        if (checkPatchVersion.getLatestPatchDetails(true) != null) {

                            // As in checkVersion, IS_RU_TRIED is recorded only when
                            // isUpdatePending returns true for the current build.
                            if (checkPatchVersion.isUpdatePending(Long.valueOf(CommonUtil.getBuildNumber()))) {
                                session.setAttribute("IS_RU_TRIED", true);

                            }

                            session.setAttribute("IS_DOWNLOAD_DONE", true);
                        } else {
                            session.setAttribute("IS_PATCH_AVAILABLE", false);
                            result.put("IS_PATCH_AVAILABLE", false);
                        }
                    }
                } catch (Exception e) {
                    // A fetch failure still produces a normal JSON reply, with this flag so the
                    // client can try the client-side proxy path.
                    result.put("ENABLE_CLIENT_SIDE_PROXY", true);
                    logger.log(Level.INFO, " ", e);
                }
            }
            // Runs only when nothing above threw; on the error path the reply has no
            // IS_DB_SUPPORTED key.
            checkDBSupported(result);
        } catch (Exception e) {
            // On failure the reply and session both say no patch, and the reply is still written
            // below, so the client always gets JSON.
            session.setAttribute("IS_PATCH_AVAILABLE", false);
            result.put("IS_PATCH_AVAILABLE", false);
            logger.log(Level.INFO, "Exception in checkPopupNotifier :" + e.getMessage());
        }
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }

    /**
     * Adds IS_DB_SUPPORTED and, when unsupported, an eSTATUS message key chosen by
     * AutoBackupHandler's error key: the version-unsupported error key gives the version message,
     * and any other key gives the general one.
     */
    private static void checkDBSupported(JSONObject result) throws Exception {
        boolean isDBSupported = AutoBackupHandler.isDBSupported();
        result.put("IS_DB_SUPPORTED", isDBSupported);
        if (!isDBSupported) {
            if (AutoBackupHandler.getErrorKey().equals("ads.admin.autobackup.savesettings.dbversionnotsupported")) {
                result.put("eSTATUS", "ads.roboupdate.external_database.version_unsupported_message");
            } else {
                result.put("eSTATUS", "ads.roboupdate.external_database.unsupported_message");
            }
        }
    }
}
