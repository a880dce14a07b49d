/*
 * Serves the support page of the web client. `execute` forwards to the page view. Each other
 * public method answers one request by building a `JSONObject` and writing it through
 * `ClientUtil.writeJSONResponse`. The data methods check the support-tab permission with
 * `ClientAuthorizationUtil` and pass the real work to `SupportHandler`, along with the request's
 * resource bundle for localized text. The heap dump and thread dump methods refuse in demo mode
 * before they check permission. Exceptions are printed instead of thrown, so the client gets the
 * JSON built up to the failure, or no body at all for the two methods that write inside their
 * `try` block.
 */
package com.adventnet.sym.adsm.common.webclient.support;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.support.SupportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class SupportAction extends Action {
    /**
     * Marked volatile so that the double-checked `getInstance` hands other threads a fully built
     * object, not a partly constructed one.
     */
    private static volatile SupportAction instance = null;

    /**
     * Creates one shared instance on first use. The second null check inside the lock stops two
     * threads that both saw null from each building their own.
     */
    public static SupportAction getInstance() {
        if (instance == null) {
            synchronized (SupportAction.class) {
                if (instance == null) {
                    instance = new SupportAction();
                }
            }
        }
        return instance;
    }

    public ActionForward execute(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Only marks the request with the route name "support" and forwards to the mapping's
        // "supportpage" entry; no JSON is written here.
        request.setAttribute("customRoute", "support");
        return mapping.findForward("supportpage");
    }

    public void getVersionDetails(
            HttpServletRequest request, HttpServletResponse response){
        // This method writes its response inside the `try`, so an exception anywhere leaves the
        // response body unwritten and only prints the stack trace.
        try {
        JSONObject clientJSON = new JSONObject();

        // An unauthorized caller gets just `{"isAuthorized": false}`, with the content type set to
        // JSON, and none of the version data.
        if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.SUPPORT_TAB_ACTION_ID)) {
            clientJSON.put("isAuthorized", false);
            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, clientJSON);
            return;
        }
        String baseBuildLanguage = ADSMPersUtil.getSyMParameter("BASE_BUILD_LANGUAGE");
        clientJSON.put("buildNumber", CommonUtil.getBuildNumber());
        clientJSON.put("productVersion", CommonUtil.getProductVersion());
        // `baseBuild` is true only when `BASE_BUILD_LANGUAGE` equals "ja_JP" ignoring case:
        // "JA_jp" gives true and "en_US" gives false.
        clientJSON.put("baseBuild", baseBuildLanguage.equalsIgnoreCase("ja_JP"));
        // `showDemo` is the inverse of the registered-edition check, so it is true for any edition
        // that is not registered.
        clientJSON.put("showDemo", !LicenseMgr.getInstance().isRegisteredEdition());
        clientJSON.put("isAuthorized", 
                ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.SUPPORT_TAB_ACTION_ID));
        // Copies the build number and version into a second object keyed by position, "0" and "1".
        // That object and the request's bundle are stored in the session, so later requests in the
        // same session can read them.
        JSONObject commonMsgParams = new JSONObject();
        commonMsgParams.put("0", clientJSON.get("buildNumber"));
        commonMsgParams.put("1", clientJSON.get("productVersion"));
        request.getSession().setAttribute("communityParams", commonMsgParams);
        request.getSession().setAttribute("communityResourceBundle", 
                ResourceBundleMgr.getInstance().getBundle(request));
        ClientUtil.writeJSONResponse(response, clientJSON);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void getProductAndSystemInformation(
            HttpServletRequest request, HttpServletResponse response){
        // Starts empty and stays empty for unauthorized callers, who get `{}` instead of an
        // `isAuthorized` flag. As in `getVersionDetails`, the write sits inside the `try`.
        JSONObject clientJSON = new JSONObject();
        try {
            if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.SUPPORT_TAB_ACTION_ID)) {
                HttpSession session = request.getSession();
                // A missing `ADMP_SESSION_LOGIN_ID` attribute gives null, which the cast lets
                // through to `SupportHandler`.
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                clientJSON = SupportHandler.getProductAndSystemInformation(loginId, rb);
            }
            ClientUtil.writeJSONResponse(response, clientJSON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createHeapDump(
        HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject clientJSON = new JSONObject();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // Demo mode is checked before permission, so in demo mode every caller gets status
            // "error" with the localized demo message, whatever their rights.
            if(CommonUtil.isDemo()) {
                clientJSON.put("status", "error");
                clientJSON.put("message", rb.getString("ads.common.error.demo_mode"));
            } else {
                if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.SUPPORT_TAB_ACTION_ID)) {
                    clientJSON = SupportHandler.createHeapDump(rb);
                } else {
                    clientJSON.put("isAuthorized", Boolean.FALSE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Written after the `catch`, so if `getBundle` or `createHeapDump` throws, the client
        // still receives the JSON built so far, which is often `{}`.
        ClientUtil.writeJSONResponse(response, clientJSON);
    }

    public void checkDcConnectivity(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject clientJSON = new JSONObject();
        try {
            // Has no demo check. Unauthorized callers, or a failure in `checkDcConnection`, leave
            // the JSON empty, and that empty object is still written.
            if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.SUPPORT_TAB_ACTION_ID)) {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                clientJSON = SupportHandler.checkDcConnection(rb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, clientJSON);
    }

    public void createThreadDump(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject clientJSON = new JSONObject();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // Same demo, permission and error flow as `createHeapDump`, but delegates to
            // `createThreadDump`.
            if(CommonUtil.isDemo()) {
                clientJSON.put("status", "error");
                clientJSON.put("message", rb.getString("ads.common.error.demo_mode"));
            } else {
                if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.SUPPORT_TAB_ACTION_ID)) {
                    clientJSON = SupportHandler.createThreadDump(rb);
                } else {
                    clientJSON.put("isAuthorized", Boolean.FALSE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, clientJSON);
    }

    public void getBuildUpgradationDetails(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject clientJSON = new JSONObject();
        try {
            // Same login-id and bundle lookup as `getProductAndSystemInformation`, but the write
            // happens after the `catch`, so errors still produce a response.
            if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.SUPPORT_TAB_ACTION_ID)) {
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                clientJSON = SupportHandler.getBuildUpgradationDetails(loginId, rb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, clientJSON);
    }

    public void generateHealthCheckReport(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject clientJSON = new JSONObject();
        try {
            // When the limited-feature flag is set, the report is skipped for everyone and `{}` is
            // written, the same result an unauthorized user gets.
            boolean isLimited = CommonUtil.isADMPLimitedFeatureupdated();
            if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.SUPPORT_TAB_ACTION_ID) && (!isLimited)) {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                // The handler only reports success or failure. On success the link is built from a
                // fixed file location under `server.home`, not from a path the handler returns.
                boolean isSuccess = SupportHandler.generateHeathCheckReport();
                if (isSuccess) {
                    String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
                    // Backslashes become forward slashes so the path reads the same inside the
                    // JavaScript string: "C:\srv" becomes "C:/srv". It is then passed through
                    // `scriptEscape` before being placed between single quotes.
                    serverHome = serverHome.replace("\\", "/");
                    String htmlFileLink = serverHome + "/webapps/adsm/html/healthcheck.html";
                    htmlFileLink = "javascript:safeDownloadAttachment('"+ ClientUtil.scriptEscape(htmlFileLink) +"')";
                    // The anchor's `javascript:` href calls `safeDownloadAttachment` with the
                    // escaped path. The anchor is appended after a space to the localized success
                    // message, so the client must render `message` as HTML.
                    String aTag = "<a class=\"greenlinktxt\" download=\"healthCheck.html\" href=\"" + htmlFileLink + "\" id=\"link_healthcheck\">" +
                            rb.getString("admp.reports.common.reportresult.download_file")
                            + "</a>";
                    clientJSON.put("status","success");
                    clientJSON.put("message",rb.getString("admp.support.supportpage.successfullt_generated_health_check") + " " + aTag);
                } else {
                    clientJSON.put("status","error");
                    clientJSON.put("message",rb.getString("admp.support.supportpage.error_generated_health_check"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, clientJSON);
    }
}
