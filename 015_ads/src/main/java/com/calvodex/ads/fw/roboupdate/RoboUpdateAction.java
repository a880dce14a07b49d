/*
 * Serves the product-update screens and their AJAX calls through a Struts dispatch action. It
 * checks a remote source for a newer build, downloads the listed patches in parallel, records
 * them, and restarts the service. The HTTP session carries the shared state. checkVersion,
 * savePatchSession and checkPopupNotifier store IS_PATCH_AVAILABLE, PATCH_DETAILS and PATCH_LIST.
 * unspecified reads the flag to build its status text, and download reads PATCH_LIST, so a
 * download only works after a successful check or save in the same session. Most handlers write
 * their result straight into the response and return no page.
 */
package com.calvodex.ads.fw.roboupdate;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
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
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class RoboUpdateAction extends DispatchAction {

    private Logger            logger = Logger.getLogger("ADSLogger"); // NO I18N

    /**
     * Default handler, used when the request names no dispatch method. PATCH_STATUS is set only if
     * an earlier check in this session stored IS_PATCH_AVAILABLE; otherwise the page gets no
     * status text, only the three settings objects.
     */
    public ActionForward unspecified(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ADSResourceBundle rb = I18N.getInstance().getBundle("ads/ApplicationResources", request);
        JSONObject schedulerSettings = RoboUpdateHandler.getSchedulerSettings();
        JSONObject calendarSettings = RoboUpdateHandler.getCalendarSettings();
        JSONObject proxySetting = ProxyHandler.getProxySettings();
        HttpSession session = request.getSession();
        if (session.getAttribute("IS_PATCH_AVAILABLE") != null) {
            if ((Boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
                Properties patchDetails = (Properties) session.getAttribute("PATCH_DETAILS");
                // The existing build number fills the first placeholder and the new build the
                // second; with EXISTING_BUILD_NO "5100" and BUILD_NO "5200", the text names 5100
                // as current and 5200 as available.
                String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"),
                        (String) patchDetails.get("EXISTING_BUILD_NO"), (String) patchDetails.get("BUILD_NO"));
                request.setAttribute("PATCH_STATUS", statusMessage);
            } else if (!(Boolean) session.getAttribute("IS_PATCH_AVAILABLE")) {
                request.setAttribute("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
            }
        }
        request.setAttribute("SCHEDULER_SETTINGS", schedulerSettings);
        request.setAttribute("CALENDAR_SETTINGS", calendarSettings);
        request.setAttribute("PROXY_SETTINGS", proxySetting);
        return actionmapping.findForward("roboupdate");
    }

    /**
     * Queries the update source through the saved proxy settings and answers with JSON holding
     * IS_PATCH_AVAILABLE and PATCH_STATUS. If the query throws, it writes the bare text
     * ENABLE_CLIENT_SIDE_PROXY_ERROR instead, so the caller must tell that marker apart from JSON.
     */
    public ActionForward checkVersion(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        HttpSession session = request.getSession();
        JSONObject proxySettings = ProxyHandler.getProxySettings();
        CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
        checkPatchVersion.setProxy(proxySettings);
        Properties patchDetails = null;
        JSONObject patchStatus = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle("ads/ApplicationResources", request);
            try {
                // Details and the patch list are read from this same CheckPatchVersion instance
                // only after isPatchAvailable has run.
                boolean patchAvailable = checkPatchVersion.isPatchAvailable(CommonUtil.getProductName());
                if (patchAvailable) {
                    patchDetails = checkPatchVersion.getPPMURLs();
                    List<Properties> patchList = checkPatchVersion.getPatchList();
                    session.setAttribute("IS_PATCH_AVAILABLE", true);
                    session.setAttribute("PATCH_DETAILS", patchDetails);
                    session.setAttribute("PATCH_LIST", patchList);
                    patchStatus.put("IS_PATCH_AVAILABLE", true);
                    String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"),
                            (String) patchDetails.get("EXISTING_BUILD_NO"), (String) patchDetails.get("BUILD_NO"));
                    patchStatus.put("PATCH_STATUS", statusMessage);// NO I18N
                    response.getWriter().write(patchStatus.toString());
                } else {
                    // Only the flag is reset; PATCH_DETAILS and PATCH_LIST from an earlier
                    // positive check stay in the session.
                    session.setAttribute("IS_PATCH_AVAILABLE", false);
                    patchStatus.put("IS_PATCH_AVAILABLE", false);
                    patchStatus.put("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));// NO I18N
                    response.getWriter().write(patchStatus.toString());
                }
            } catch (Exception e) {
                // The outer try guards only the bundle lookup; every failure of the query itself
                // ends here.
                response.getWriter().write("ENABLE_CLIENT_SIDE_PROXY_ERROR");
                logger.log(Level.INFO, "Error in checking for new patch from action class"); // NO I18N
                e.printStackTrace();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Starts one DownloadPatch thread per entry in PATCH_LIST, then waits for all of them, so the
     * request blocks until every download has finished. The patches are recorded through addToDB
     * only if every download succeeded; a single failure records none of them.
     */
    public ActionForward download(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject downloadStatus = new JSONObject();
        try {
            JSONObject proxySettings = ProxyHandler.getProxySettings();
            HttpSession session = request.getSession(true);
            // If no check or save ran in this session, this is null, the loop below throws, and
            // the catch block reports IS_DOWNLOAD_DONE false.
            List<Properties> patchList = (List<Properties>) session.getAttribute("PATCH_LIST");
            List<DownloadPatch> downloadPatchList = new ArrayList<DownloadPatch>();
            // All threads are started before any join so the downloads overlap; joining inside
            // this loop would run them one after another.
            for (Properties patch : patchList) {
                DownloadPatch downloadPatch = new DownloadPatch(patch);
                downloadPatch.setProxy(proxySettings);
                downloadPatch.start();
                downloadPatchList.add(downloadPatch);
            }
            // With three patches where the second fails, this turns false at the second join, and
            // no patch reaches addToDB.
            boolean allPatchesDownloaded = true;
            for (DownloadPatch downloadPatch : downloadPatchList) {
                downloadPatch.join();
                if (!downloadPatch.getDownloadStatus()) {
                    allPatchesDownloaded = false;
                }
            }
            if (allPatchesDownloaded) {
                for (Properties patch : patchList) {
                    RoboUpdateUtil.addToDB(patch);
                }
                downloadStatus.put("IS_DOWNLOAD_DONE", true);// NO I18N
                session.setAttribute("IS_DOWNLOAD_DONE", true);
            } else {
                downloadStatus.put("IS_DOWNLOAD_DONE", false);// NO I18N
                session.setAttribute("IS_DOWNLOAD_DONE", false);
            }
            response.getWriter().write(downloadStatus.toString());
        }
        catch (Exception e) {
            // Even on failure the client still gets JSON with IS_DOWNLOAD_DONE false rather than
            // an empty body.
            try {
                downloadStatus.put("IS_DOWNLOAD_DONE", false);// NO I18N
                response.getWriter().write(downloadStatus.toString());
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        return null;
    }

    /**
     * RoboUpdateHandler reads the settings from the request; no response body is written here.
     */
    public ActionForward saveSchedulerSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        RoboUpdateHandler.setSchedulerSettings(request);
        return null;
    }

    /**
     * save the patch details in the session.
     */
    public ActionForward savePatchSession(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Unlike checkVersion, the patch information comes in the patchString request parameter
        // and is applied with updatePatchDetail against the creator URL. IS_PATCH_AVAILABLE is
        // then set to true without any further check.
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle("ads/ApplicationResources", request);
            HttpSession session = request.getSession();
            String patchString = request.getParameter("patchString"); // NO I18N
            // This lookup uses a separate CheckPatchVersion instance, and no proxy is set on
            // either instance in this method.
            String creatorURL = new CheckPatchVersion().getCreatorURL(CommonUtil.getProductName());
            Properties patchDetails = null;
            CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
            checkPatchVersion.updatePatchDetail(creatorURL, patchString);
            patchDetails = checkPatchVersion.getPPMURLs();
            List<Properties> patchList = checkPatchVersion.getPatchList();
            session.setAttribute("IS_PATCH_AVAILABLE", true);
            session.setAttribute("PATCH_DETAILS", patchDetails);
            session.setAttribute("PATCH_LIST", patchList);
            String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"), (String) patchDetails
                    .get("EXISTING_BUILD_NO"), (String) patchDetails.get("BUILD_NO"));
            request.setAttribute("PATCH_STATUS", statusMessage);
            JSONObject patchStatus = new JSONObject();
            patchStatus.put("IS_PATCH_AVAILABLE", true);
            patchStatus.put("PATCH_STATUS", statusMessage);// NO I18N
            response.getWriter().write(patchStatus.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Error while saving patch details in session"); // NO I18N
        }
        return mapping.findForward(null);

    }

    public ActionForward checkPopupNotifier(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String forwardPage = "popupNotifier";// NO I18N
        HttpSession session = request.getSession();
        JSONObject isPatchAvaiableOrConnectionFailed = RoboUpdateUtil.isPatchAvaiableOrConnectionFailed(CommonUtil.getProductName());
        Properties patchDetails = null;
        try {
            I18N.getInstance().getBundle("ads/ApplicationResources", request);
            boolean hidePopupNotifier = session.getAttribute("HIDE_POPUP_NOTIFIER") != null;
            /*
             * If patch details is already available in the session. So that we can directly forward.
             */
            if (session.getAttribute("IS_PATCH_AVAILABLE") != null && (Boolean) session.getAttribute("IS_PATCH_AVAILABLE") && !hidePopupNotifier
                    && ((Boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE") || (Boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED"))) {
                // The session already holds a positive result, so the page is shown without
                // querying the update source again.
                return mapping.findForward(forwardPage);// NO I18N
            } else if (!hidePopupNotifier
                    && ((Boolean) isPatchAvaiableOrConnectionFailed.get("IS_PATCH_AVAILABLE") || (Boolean) isPatchAvaiableOrConnectionFailed.get("IS_CONNECTION_FAILED"))) {
                // No cached positive result, so query now; a negative answer clears forwardPage
                // and no popup is rendered.
                JSONObject proxySettings = ProxyHandler.getProxySettings();
                CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
                checkPatchVersion.setProxy(proxySettings);
                try {
                    boolean patchAvailable = checkPatchVersion.isPatchAvailable(CommonUtil.getProductName());
                    if (patchAvailable) {
                        patchDetails = checkPatchVersion.getPPMURLs();
                        session.setAttribute("IS_PATCH_AVAILABLE", true);
                        session.setAttribute("PATCH_DETAILS", patchDetails);
                        session.setAttribute("PATCH_LIST", checkPatchVersion.getPatchList());
                    } else {
                        session.setAttribute("IS_PATCH_AVAILABLE", false);
                        forwardPage = null;
                    }
                } catch (Exception e) {
                    // On a failed query, forwardPage stays "popupNotifier" and this attribute
                    // tells the page to offer the client-side proxy route.
                    request.setAttribute("ENABLE_CLIENT_SIDE_PROXY", true); // NO I18N
                    e.printStackTrace();
                }
            } else {
                forwardPage = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(forwardPage);
    }

    /**
     * checkPopupNotifier tests only whether HIDE_POPUP_NOTIFIER is present, so setting it hides
     * the popup for the rest of the session.
     */
    public ActionForward closePopupNotifier(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        session.setAttribute("HIDE_POPUP_NOTIFIER", true);
        return null;
    }

    /**
     * Loads the update history for the current product name and renders it on the updatehistory
     * page.
     */
    public ActionForward getUpdateHistory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        List updateHistory = RoboUpdateUtil.getUpdateHistory(CommonUtil.getProductName());
        request.setAttribute("UPDATE_HISTORY", updateHistory);
        logger.log(Level.INFO, "getting the history completed"); // NO I18N
        return mapping.findForward("updatehistory");// NO I18N

    }
    
    public ActionForward upgradeNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        
        logger.log(Level.INFO,"Restarting Server...");// NO I18N
        // restartAndReturn asks the Tanuki wrapper to restart the JVM without waiting, so this
        // method still returns and the request completes first.
        WrapperManager.restartAndReturn();
        return null;
    }

}
