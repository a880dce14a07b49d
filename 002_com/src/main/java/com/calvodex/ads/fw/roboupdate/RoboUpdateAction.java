/*
 * Serves the software-update screens as Struts dispatch actions, each chosen per request by the
 * dispatch parameter. Some actions render JSP forwards, and the rest write JSON or plain text
 * straight into the response and return null. The actions share state through HTTP session
 * attributes: IS_PATCH_AVAILABLE, PATCH_DETAILS and PATCH_LIST are filled by checkVersion,
 * savePatchSession and the two popup checks. The status and download actions then read them back.
 * download must come after one of the fillers, because it iterates PATCH_LIST, and
 * IS_DOWNLOAD_DONE and HIDE_POPUP_NOTIFIER are further per-session flags read by later calls.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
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

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class RoboUpdateAction extends DispatchAction {

    /**
     * Logger.getLogger returns the same named logger instance on every call, so every action
     * instance writes to the shared ADSLogger output.
     */
    private Logger logger = Logger.getLogger("ADSLogger");

    @SuppressWarnings("unchecked")
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Renders the main update page from session state alone, without any network check. If
        // IS_PATCH_AVAILABLE is true, PATCH_DETAILS must also be in the session, or the get calls
        // on it throw.
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject schedulerSettings = RoboUpdateHandler.getSchedulerSettings();
        JSONObject calendarSettings = RoboUpdateHandler.getCalendarSettings();
        JSONObject proxySetting = ProxyHandler.getProxySettings();
        HttpSession session = request.getSession();
        if (session.getAttribute("IS_PATCH_AVAILABLE") != null) {
            if ((Boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
                Properties patchDetails = (Properties) session.getAttribute("PATCH_DETAILS");
                // The four Properties values fill placeholders 0 to 3 of the localized message in
                // this order: current version, current build, new version, new build.
                String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"),
                        (String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"), (String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));
                request.setAttribute("PATCH_STATUS", statusMessage);
            } else if (!(Boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
                request.setAttribute("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
            }
        }
        // These three request attributes are what the roboupdate forward reads, and they are set
        // whether or not any patch state exists in the session.
        request.setAttribute("ROBOUPDATE_SCHEDULER_SETTINGS", schedulerSettings);
        request.setAttribute("ROBOUPDATE_CALENDAR_SETTINGS", calendarSettings);
        request.setAttribute("PROXY_SETTINGS", proxySetting);
        return mapping.findForward("roboupdate");
    }

    @SuppressWarnings("unchecked")
    public ActionForward checkVersion(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Checks for a newer build on demand and answers with a JSON object. It also stores the
        // result in the session so that later calls to unspecified, getPatchDetails and download
        // can reuse it without checking again.
        HttpSession session = request.getSession();
        JSONObject proxySettings = ProxyHandler.getProxySettings();
        CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
        checkPatchVersion.setProxy(proxySettings);
        Properties patchDetails = null;
        String productName = CommonUtil.getProductName();
        JSONObject patchStatus = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            try {
                // When the stored record shows a failed earlier upgrade, the version check is
                // skipped and only the failed build number is reported, so a new download is never
                // offered on top of a failed upgrade.
                if (!RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
                    boolean patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());
                    if (patchAvailable) { //checks for new version available & check download status also
                        patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
                        List<Properties> patchList = checkPatchVersion.getPatchList();
                        // PATCH_LIST saved here is the exact list that download later iterates;
                        // PATCH_DETAILS feeds the status text built by the other actions.
                        session.setAttribute("IS_PATCH_AVAILABLE", true);
                        session.setAttribute("PATCH_DETAILS", patchDetails);
                        session.setAttribute("PATCH_LIST", patchList);
                        patchStatus.put("IS_PATCH_AVAILABLE", true);
                        String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"),
                                (String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"), (String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));
                        patchStatus.put("PATCH_STATUS", statusMessage);
                        patchStatus.put("EXISTING_BUILD_NO", patchDetails.get("EXISTING_BUILD_NO"));
                        patchStatus.put("BUILD_NO", patchDetails.get("BUILD_NO"));
                        response.getWriter().write(patchStatus.toString());
                    } else {
                        // No downloadable patch but latest details present is treated as a patch
                        // already fetched, so the client is told IS_DOWNLOAD_DONE rather than up
                        // to date.
                        if (checkPatchVersion.getLatestPatchDetails() != null) {
                            //Already downloaded 
                            patchStatus.put("IS_DOWNLOAD_DONE", true);
                            session.setAttribute("IS_DOWNLOAD_DONE", true);
                            response.getWriter().write(patchStatus.toString());
                        } else {
                            session.setAttribute("IS_PATCH_AVAILABLE", false);
                            patchStatus.put("IS_PATCH_AVAILABLE", false);
                            patchStatus.put("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
                            response.getWriter().write(patchStatus.toString());
                        }
                    }
                } else {
                    patchStatus.put("IS_PREVIOUS_UPGRADE_FAILED", true);
                    JSONObject failedUpdateDetail = RoboUpdateUtil.getFailedUpdateDetails(productName);
                    // getString throws if BUILD_NO is absent from the failed-update record, and
                    // the inner catch then sends the proxy error marker instead.
                    patchStatus.put("buildNo", failedUpdateDetail.getString("BUILD_NO"));
                    response.getWriter().write(patchStatus.toString());
                }
            } catch (Exception e) {
                // A plain-text marker is written instead of JSON, so the client must test for this
                // exact string before parsing. Any failure in the check lands here, including one
                // that happens after part of the JSON was already written.
                response.getWriter().write("ENABLE_CLIENT_SIDE_PROXY_ERROR");
                logger.log(Level.INFO, "Error in checking for new patch from action class : " + e.getMessage());
            }
        } catch (Exception e) {
            // Reached only if the resource bundle lookup or writing the marker itself fails, and
            // then nothing is written to the response.
            logger.log(Level.INFO, " ", e);
        }
        return mapping.findForward(null);
    }

    public ActionForward download(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Downloads every patch in the session's PATCH_LIST in parallel and reports one combined
        // IS_DOWNLOAD_DONE flag as JSON.
        JSONObject downloadStatus = new JSONObject();
        try {
            JSONObject proxySettings = ProxyHandler.getProxySettings();
            HttpSession session = request.getSession(true);
            // If no earlier check stored PATCH_LIST, this is null, the loop throws, and the catch
            // below answers IS_DOWNLOAD_DONE false.
            List<Properties> patchList = (List<Properties>) session.getAttribute("PATCH_LIST");
            List<DownloadPatch> downloadPatchList = new ArrayList<>();
            // All downloads are started before any is joined, so they run side by side, and the
            // total wait is roughly the slowest patch rather than the sum of all.
            for (Properties patch : patchList) {
                DownloadPatch downloadPatch = new DownloadPatch(patch);
                downloadPatch.setProxy(proxySettings);
                downloadPatch.start();
                downloadPatchList.add(downloadPatch);
            }
            boolean allPatchesDownloaded = true;
            for (DownloadPatch downloadPatch : downloadPatchList) {
                // join blocks until that download finishes; the status is read only afterwards, so
                // it is final.
                downloadPatch.join();
                if (!downloadPatch.getDownloadStatus()) {
                    allPatchesDownloaded = false;
                }
            }
            // Patches are recorded with addToDB only when every download succeeded. With three
            // patches where the second fails, the flag becomes false, none of the three is
            // recorded, and both the session and the response get false. An empty list leaves the
            // flag true and reports success.
            if (allPatchesDownloaded) {
                for (Properties patch : patchList) {
                    RoboUpdateUtil.addToDB(patch);
                }
                downloadStatus.put("IS_DOWNLOAD_DONE", true);
                session.setAttribute("IS_DOWNLOAD_DONE", true);
            } else {
                downloadStatus.put("IS_DOWNLOAD_DONE", false);
                session.setAttribute("IS_DOWNLOAD_DONE", false);
            }
            response.getWriter().write(downloadStatus.toString());
        } catch (Exception e) {
            try {
                // Gives the client a false answer even on failure, so it never waits on an empty
                // body; a failure while writing is only printed.
                downloadStatus.put("IS_DOWNLOAD_DONE", false);
                response.getWriter().write(downloadStatus.toString());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    public ActionForward saveSchedulerSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // The handler reads the request itself; its JSONArray result is sent back as the response
        // text without changes.
        JSONArray saveSchedulerStatus = RoboUpdateHandler.setSchedulerSettings(request);
        CommonUtil.setResponseText(response, saveSchedulerStatus.toString());
        return null;
    }

    public ActionForward saveUpdateScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Turns the posted schedulerSettings JSON into Properties, storing each value as text:
            // {"hour":5} becomes the entry hour=5. A missing or malformed parameter throws, is
            // logged, and leaves the response body empty.
            JSONObject schedulerDetails = new JSONObject(request.getParameter("schedulerSettings"));
            Properties schedulerSettings = new Properties();
            Iterator iterator = schedulerDetails.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                schedulerSettings.put(key, String.valueOf(schedulerDetails.get(key)));
            }
            String saveSchedulerStatus = RoboUpdateHandler.setUpdateSchedulerSettings(schedulerSettings);
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            // The handler's status string is sent as text/html, followed by a line break from
            // println.
            out.println(saveSchedulerStatus);
            out.flush();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception during update", e);
        }
        return null;
    }

    public ActionForward getUpdateDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Returns the update history in one of two ways. When no result forward is configured, the
        // JSON is written to the body directly. The request attribute is set in both cases for a
        // forward to use.
        JSONArray history = RoboUpdateHandler.getUpdateHistoryList();
        if (mapping.findForward("result") == null) {
            CommonUtil.setResponseText(response, history.toString());
        }
        request.setAttribute("RESPONSE", history.toString());
        return mapping.findForward("result");
    }

    public ActionForward getUpdateHistory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The list is always stored for the updatehistory page. When the IS_EMBER parameter is
        // present at all, whatever its value, the same JSON is also written into the body before
        // the forward is returned.
        JSONArray updateHistory = RoboUpdateHandler.getAllUpdateHistory(request);
        request.setAttribute("UPDATE_HISTORY", updateHistory);
        if (request.getParameter("IS_EMBER") != null) {
            CommonUtil.setResponseText(response, updateHistory.toString());
        }
        return mapping.findForward("updatehistory");
    }

    /**
     * Takes patch details that the client fetched itself, passed as patchString, and feeds them
     * through CheckPatchVersion. This fills the same session attributes as checkVersion without
     * the server contacting the update site.
     */
    public ActionForward savePatchSession(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            String patchString = request.getParameter("patchString");
            // A separate CheckPatchVersion instance is used only to look up the creator URL; the
            // details are parsed by the second instance.
            String creatorURL = new CheckPatchVersion().getCreatorURL(CommonUtil.getProductName());
            Properties patchDetails = null;
            CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
            checkPatchVersion.updatePatchDetail(creatorURL, patchString);
            patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
            List<Properties> patchList = checkPatchVersion.getPatchList();
            JSONObject patchStatus = new JSONObject();
            String statusMessage = null;
            // A null latest detail means patchString held nothing newer, so the session is marked
            // up to date. PATCH_DETAILS and PATCH_LIST keep whatever an earlier call stored.
            if (patchDetails != null) {
                session.setAttribute("IS_PATCH_AVAILABLE", true);
                session.setAttribute("PATCH_DETAILS", patchDetails);
                session.setAttribute("PATCH_LIST", patchList);
                statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"), (String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"), (String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));
                request.setAttribute("PATCH_STATUS", statusMessage);
                patchStatus.put("IS_PATCH_AVAILABLE", true);
                patchStatus.put("PATCH_STATUS", statusMessage);
                patchStatus.put("EXISTING_BUILD_NO", patchDetails.get("EXISTING_BUILD_NO"));
                patchStatus.put("BUILD_NO", patchDetails.get("BUILD_NO"));
            } else {
                session.setAttribute("IS_PATCH_AVAILABLE", false);
                patchStatus.put("IS_PATCH_AVAILABLE", false);
                patchStatus.put("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
            }
            response.getWriter().write(patchStatus.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            logger.log(Level.INFO, "Error while saving patch details in session");
        }
        return mapping.findForward(null);
    }

    /**
     * Decides whether to show the update popup, returning the popupNotifier forward to show it or
     * a null-named forward to show nothing. The remote check runs at most once per session,
     * because IS_PATCH_AVAILABLE is not null afterwards.
     */
    public ActionForward checkPopupNotifier(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String forwardPage = "popupNotifier";
        HttpSession session = request.getSession();
        Properties patchDetails = null;
        try {
            I18N.getInstance().getBundle(request);
            CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
            boolean patchAvailable = false;
            if (session.getAttribute("IS_PATCH_AVAILABLE") == null) {
                // IS_PATCH_AVAILABLE is not read in the current session. Hence check patch availability and update IS_PATCH_AVAILABLE property.
                patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());
                // Records the fresh check result so that isPatchAvaiableOrConnectionFailed below
                // reads an up-to-date value.
                RoboUpdateUtil.updateIsPatchAvailable(CommonUtil.getProductName(), patchAvailable);
            }
            // Both IS_PATCH_AVAILABLE and IS_CONNECTION_FAILED must be present as Booleans in this
            // object. A missing key makes the casts below throw, and the outer catch then handles
            // it.
            JSONObject isPatchAvaiableOrConnectionFailed = RoboUpdateUtil.isPatchAvaiableOrConnectionFailed(CommonUtil.getProductName());
            boolean isAdminUser = request.isUserInRole("Admin");
            // The popup is suppressed when the user closed it this session, when the user lacks
            // the Admin role, or when HA is enabled; any one of them is enough.
            boolean hidePopupNotifier = session.getAttribute("HIDE_POPUP_NOTIFIER") != null || !isAdminUser || HAHandler.isHAEnabled();
            // Fast path for a session that already knows a patch exists: the popup is shown
            // without fetching any details again.
            if (session.getAttribute("IS_PATCH_AVAILABLE") != null && (Boolean) session.getAttribute("IS_PATCH_AVAILABLE") && !hidePopupNotifier && ((Boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE") || (Boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED"))) {
                return mapping.findForward(forwardPage);
            } else if (!hidePopupNotifier && ((Boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE") || (Boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED"))) {
                JSONObject proxySettings = ProxyHandler.getProxySettings();
                checkPatchVersion.setProxy(proxySettings);
                try {
                    // patchAvailable is only true when the check ran during this call, so a
                    // session already marked false always falls through to the downloaded-or-none
                    // test.
                    if (patchAvailable) { //checks for new version available & check download status also
                        patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
                        session.setAttribute("IS_PATCH_AVAILABLE", true);
                        session.setAttribute("PATCH_DETAILS", patchDetails);
                        session.setAttribute("PATCH_LIST", checkPatchVersion.getPatchList());
                    } else if (checkPatchVersion.getLatestPatchDetails() != null) {
                        //Already downloaded 
                        session.setAttribute("IS_DOWNLOAD_DONE", true);
                    } else {
                        session.setAttribute("IS_PATCH_AVAILABLE", false);
                        forwardPage = null;
                    }
                } catch (Exception e) {
                    // A fetch failure keeps the popup forward but flags the page to retry through
                    // a client-side proxy.
                    request.setAttribute("ENABLE_CLIENT_SIDE_PROXY", true);
                    logger.log(Level.INFO, " ", e);
                }
            } else {
                forwardPage = null;
            }

        } catch (Exception e) {
            // Marking the session false stops later calls from repeating the remote check after an
            // error.
            session.setAttribute("IS_PATCH_AVAILABLE", false);
            logger.log(Level.INFO, "Exception in checkPopupNotifier :" + e.getMessage());
        }
        return mapping.findForward(forwardPage);
    }

    public ActionForward closePopupNotifier(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        // Any non-null value hides the popup, because the checks only test for presence; it lasts
        // for the rest of this session.
        session.setAttribute("HIDE_POPUP_NOTIFIER", true);
        return null;
    }

    public ActionForward upgradeNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO, "Restarting Server...");
        // The property is set in this JVM before the wrapper is asked to restart. restartAndReturn
        // returns at once, so the request finishes while the restart proceeds.
        System.setProperty("isRoboUpdateRunning", "true");
        WrapperManager.restartAndReturn();
        return null;
    }

    public ActionForward checkClientProxy(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return mapping.findForward("clientsideproxy");
    }

    @SuppressWarnings("unchecked")
    public ActionForward getRoboupdateDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject schedulerSettings = RoboUpdateHandler.getSchedulerSettings();
        JSONObject calendarSettings = RoboUpdateHandler.getCalendarSettings();
        JSONObject proxySetting = ProxyHandler.getProxySettings();
        HttpSession session = request.getSession();
        JSONObject updateDetails = new JSONObject();
        if (session.getAttribute("IS_PATCH_AVAILABLE") != null) {
            if ((Boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
                Properties patchDetails = (Properties) session.getAttribute("PATCH_DETAILS");
                String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"),
                        (String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"), (String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));
                updateDetails.put("PATCH_STATUS", statusMessage);
            } else if (!(Boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
                updateDetails.put("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
            }
        }
        updateDetails.put("SCHEDULER_SETTINGS", schedulerSettings);
        updateDetails.put("CALENDAR_SETTINGS", calendarSettings);
        updateDetails.put("PROXY_SETTINGS", proxySetting);
        updateDetails.put("MAIL_CONFIG", MailHandler.getMailSettings().has("SERVER_NAME"));
        response.getWriter().write(updateDetails.toString());
        return null;
    }

    @SuppressWarnings("unchecked")
    public ActionForward getPatchDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        HttpSession session = request.getSession();
        JSONObject result = new JSONObject();
        // The configured DBName is matched against postgres ignoring case; for example, PostgreSQL
        // does not match but POSTGRES does. A null value would throw here.
        String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
        if (bundledDBName.equalsIgnoreCase("postgres")) {
            result.put("IS_BUNDLED_DB", true);
        } else {
            result.put("IS_BUNDLED_DB", false);
        }

        Boolean isHAEnabled = HAHandler.isHAEnabled();
        result.put("IS_HA_ENABLED", isHAEnabled);
        // CREATOR_URL is sent on every call, including when the session holds no patch state, so
        // that only these two flags and the URL are returned.
        result.put("CREATOR_URL", RoboUpdateUtil.getRUMParam(CommonUtil.getProductName()));
        if (session.getAttribute("IS_PATCH_AVAILABLE") != null) {
            if ((Boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
                Boolean isDownloadDone = (Boolean) session.getAttribute("IS_DOWNLOAD_DONE");
                // A finished download takes precedence. The response then carries IS_DOWNLOAD_DONE
                // only and omits IS_PATCH_AVAILABLE and the status text.
                if (isDownloadDone != null && isDownloadDone) {
                    result.put("IS_DOWNLOAD_DONE", isDownloadDone);
                } else {
                    Properties patchDetails = (Properties) session.getAttribute("PATCH_DETAILS");
                    String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"),
                            (String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"), (String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));
                    result.put("PATCH_STATUS", statusMessage);
                    result.put("IS_PATCH_AVAILABLE", true);
                    result.put("EXISTING_BUILD_NO", patchDetails.get("EXISTING_BUILD_NO"));
                    result.put("BUILD_NO", patchDetails.get("BUILD_NO"));
                }
            } else if (!(Boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
                // This request attribute has no effect on the output, since the method writes the
                // JSON itself and returns no forward.
                request.setAttribute("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
                result.put("IS_PATCH_AVAILABLE", false);
                result.put("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
            }
        }
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }

    @SuppressWarnings("unchecked")
    public ActionForward getPopupNotifierDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        JSONObject result = new JSONObject();
        Properties patchDetails = null;
        try {
            I18N.getInstance().getBundle(request);
            // The creator URL is added first, so it is still in the response if a later step
            // throws.
            result.put("CREATOR_URL", RoboUpdateUtil.getRUMParam(CommonUtil.getProductName()));
            CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
            boolean patchAvailable = false;
            if (session.getAttribute("IS_PATCH_AVAILABLE") == null) {
                // IS_PATCH_AVAILABLE is not read in the current session. Hence check patch availability and update IS_PATCH_AVAILABLE property.
                patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());
                RoboUpdateUtil.updateIsPatchAvailable(CommonUtil.getProductName(), patchAvailable);
            }
            JSONObject isPatchAvaiableOrConnectionFailed = RoboUpdateUtil.isPatchAvaiableOrConnectionFailed(CommonUtil.getProductName());
            boolean isAdminUser = request.isUserInRole("Admin");
            boolean hidePopupNotifier = session.getAttribute("HIDE_POPUP_NOTIFIER") != null || !isAdminUser || HAHandler.isHAEnabled();
            // Passing these checks sets IS_PATCH_AVAILABLE to true in the result without loading
            // any details, because the session already holds them.
            if (session.getAttribute("IS_PATCH_AVAILABLE") != null && (Boolean) session.getAttribute("IS_PATCH_AVAILABLE") && !hidePopupNotifier && ((Boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE") || (Boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED"))) {
                result.put("IS_PATCH_AVAILABLE", true);
            } else if (!hidePopupNotifier && ((Boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE") || (Boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED"))) {
                JSONObject proxySettings = ProxyHandler.getProxySettings();
                checkPatchVersion.setProxy(proxySettings);
                try {
                    if (patchAvailable) { //checks for new version available & check download status also
                        patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
                        session.setAttribute("IS_PATCH_AVAILABLE", true);
                        session.setAttribute("PATCH_DETAILS", patchDetails);
                        session.setAttribute("PATCH_LIST", checkPatchVersion.getPatchList());
                        result.put("IS_PATCH_AVAILABLE", true);
                    } else if (checkPatchVersion.getLatestPatchDetails() != null) {
                        //Already downloaded 
                        session.setAttribute("IS_DOWNLOAD_DONE", true);
                    } else {
                        session.setAttribute("IS_PATCH_AVAILABLE", false);
                        result.put("IS_PATCH_AVAILABLE", false);
                    }
                } catch (Exception e) {
                    // ENABLE_CLIENT_SIDE_PROXY tells the page to try the check itself and post the
                    // result back, for example through savePatchSession.
                    result.put("ENABLE_CLIENT_SIDE_PROXY", true);
                    logger.log(Level.INFO, " ", e);
                }
            }
            String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
            // DB_NAME is added only for the bundled postgres database; for any other database the
            // key is left out entirely.
            if (bundledDBName.equalsIgnoreCase("postgres")) {
                result.put("DB_NAME", "postgres");
            }
        } catch (Exception e) {
            // Overwrites any IS_PATCH_AVAILABLE set earlier in this call with false, while keys
            // already added, such as CREATOR_URL, stay in the result.
            session.setAttribute("IS_PATCH_AVAILABLE", false);
            result.put("IS_PATCH_AVAILABLE", false);
            logger.log(Level.INFO, "Exception in checkPopupNotifier :" + e.getMessage());
        }
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }
}
