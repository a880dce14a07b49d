/*
 * Struts DispatchAction for technician sessions: signing out sessions chosen in the
 * active-sessions grid, signing out the caller's own sessions and reporting the caller's
 * active-session count. Each method writes a JSON object to the response. Session keys arrive
 * encrypted in the "params" JSON, are decrypted with AuthUtil and parsed to Long, and
 * HelpdeskUtil.signOutTechnicians does the sign-out. The two sign-out methods differ in whether
 * they check a delegation right and in the two Boolean flags they pass. A lazily created singleton
 * is also offered.
 */
package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Action class to handle technician session related actions.
 */
public class ADMPSessionAction extends DispatchAction {

    /**
     * Volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to threads that read it without the lock.
     */
    private static volatile ADMPSessionAction instance = null;
    
    public static ADMPSessionAction getInstance() {
        if (instance == null) {
            synchronized (ADMPSessionAction.class) {
                if (instance == null) {
                    instance = new ADMPSessionAction();
                }
            }
        }
        return instance;
    }

    /**
     * Method to sign out the selected technician sessions from active sessions grid
     */
    public void signOutActiveSessions(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject responseObj = new JSONObject();
        try {
            // Demo mode answers with an error status and touches no sessions.
            if (CommonUtil.isDemo()) {
                responseObj.put("status", "error");
                responseObj.put("message", "ads.common.error.demo_mode");
            } else {
                // Unauthorized callers get {"isAuthorized":false} and return before params is
                // parsed; every other path reaches the shared writer below.
                if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.HDT_LOGON_REPORT_ACTION_ID)) {
                    response.setContentType("application/json");
                    ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                    return;
                }

                JSONArray selectedIds = new JSONArray();
                // params must be JSON holding a selectedSessionKeys array of encrypted strings;
                // any parse, decrypt or number failure ends in the catch, which prints the trace
                // and writes no response.
                JSONObject requestObj = new JSONObject(request.getParameter("params"));
                selectedIds = requestObj.getJSONArray("selectedSessionKeys");

                // The key array matches the selection size, so an empty selection passes an empty
                // array through.
                Long[] sessionKeys = new Long[selectedIds.length()];

                for (int i = 0; i < selectedIds.length(); i++) {
                    sessionKeys[i] = Long.parseLong(AuthUtil.decryptString(selectedIds.getString(i)));
                }
                // Both flags are FALSE here, whereas signOutMyActiveSessions passes its
                // isSignOutOtherSessions value and TRUE in these two positions.
                responseObj = HelpdeskUtil.signOutTechnicians(request, sessionKeys, Boolean.FALSE, Boolean.FALSE);
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Method to sign out technician from his/her active sessions.
     */
    public void signOutMyActiveSessions(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject responseObj = new JSONObject();
        try {
            if (CommonUtil.isDemo()) {
                responseObj.put("status", "error");
                responseObj.put("message", "ads.common.error.demo_mode");
            } else {
                // It stays empty when isSignOutOtherSessions is true, so the sign-out call then
                // receives a zero-length key array together with that flag.
                JSONArray selectedIds = new JSONArray();

                JSONObject requestObj = new JSONObject(request.getParameter("params"));
                boolean isSignOutOtherSessions = requestObj.getBoolean("isSignOutOtherSessions");

                if (!isSignOutOtherSessions) {
                    selectedIds = requestObj.getJSONArray("selectedSessionKeys");
                }


                Long[] sessionKeys = new Long[selectedIds.length()];

                for (int i = 0; i < selectedIds.length(); i++) {
                    sessionKeys[i] = Long.parseLong(AuthUtil.decryptString(selectedIds.getString(i)));
                }

                responseObj = HelpdeskUtil.signOutTechnicians(request, sessionKeys, isSignOutOtherSessions, Boolean.TRUE);
            }

            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports how many active sessions the login stored in the session attribute
     * ADMP_SESSION_LOGIN_ID has. getSession creates a session if none exists, in which case the
     * attribute is null and null is passed on.
     */
    public void getSessionCount(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            responseObj.put("sessionCount", HelpdeskUtil.getCountOfActiveSessions(loginId, true));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
