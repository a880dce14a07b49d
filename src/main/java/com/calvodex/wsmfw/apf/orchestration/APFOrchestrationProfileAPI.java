/*
 * Servlet-facing entry points for orchestration profiles: listing, fetching one, saving, enabling
 * or disabling, deleting, and listing actions. Each method reads request parameters, parses them
 * into numbers or org.json values and delegates to APFOrchestrationProfileHandler. The handler's
 * JSON is written through CommonUtil.setResponseJSON. The response is written in every case: when
 * parsing or the handler throws, the exception is logged and the client receives an empty JSON
 * object rather than an error status. A single shared instance is handed out by getInstance.
 */
package com.calvodex.wsmfw.apf.orchestration;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFOrchestrationProfileAPI {
    private static final Logger LOGGER = Logger.getLogger("APFLogger");
    private static APFOrchestrationProfileAPI instance;

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized APFOrchestrationProfileAPI getInstance() {
        if (instance == null) {
            instance = new APFOrchestrationProfileAPI();
        }
        return instance;
    }

    public void getOrchestrationProfiles(HttpServletRequest request, HttpServletResponse response) {
        // Starts empty so that a failure anywhere in the try block still sends {} as the response.
        JSONObject responseObj = new JSONObject();
        try {
            // All four parameters are required. A missing or malformed searchData, sortData,
            // startIndex or range throws before the handler is called, and the paging values are
            // passed on unchanged.
            JSONArray searchData = new JSONArray(request.getParameter("searchData"));
            JSONObject sortData = new JSONObject(request.getParameter("sortData"));
            int startIndex = Integer.parseInt(request.getParameter("startIndex"));
            int range = Integer.parseInt(request.getParameter("range"));
            responseObj = APFOrchestrationProfileHandler.getProfileList(searchData, sortData, startIndex, range);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred in getting the list of orchestration profiles :: " + e.getMessage(), e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void getOrchestrationProfile(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            // A missing or empty profileId falls back to 0, which is passed to the handler like
            // any other ID; a non-numeric value throws and yields an empty response.
            Long profileId = 0L;
            String profileIdParam = request.getParameter("profileId");
            if(profileIdParam != null && !profileIdParam.isEmpty()) {
                profileId = Long.parseLong(profileIdParam);
            }
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            responseObj = APFOrchestrationProfileHandler.getProfile(profileId, rb);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred when editing the orchestration profile:: " + e.getMessage(), e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void saveOrchestrationProfile(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            // All four JSON parameters must be present and well-formed. The handler receives the
            // profile fields, the saved criteria and the action and notification lists, and its
            // returned status object becomes the body.
            JSONObject profileDetails = new JSONObject(request.getParameter("profileDetails"));
            JSONObject savedCriteriaObject = new JSONObject(request.getParameter("savedCriteria"));
            JSONArray actionArray = new JSONArray(request.getParameter("actionList"));
            JSONArray notificationArray = new JSONArray(request.getParameter("notificationList"));
            responseObj = APFOrchestrationProfileHandler.saveProfile(profileDetails, savedCriteriaObject, actionArray, notificationArray, rb);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred when saving the orchestration profile :: " + e.getMessage(), e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void enableDisableOrchestrationProfile(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            // Unlike getOrchestrationProfile, there is no default ID here: a missing profileId
            // makes parseLong throw, and the client gets an empty object.
            Long profileId = Long.parseLong(request.getParameter("profileId"));
            // Boolean.valueOf yields true only for the text true in any letter case; a missing or
            // other value means disable.
            Boolean enable = Boolean.valueOf(request.getParameter("enable"));
            responseObj = APFOrchestrationProfileHandler.enableDisableProfile(profileId, enable, rb);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred while enabling/disabling the orchestration profile with profileId : "
                    + request.getParameter("profileId") + " " + e.getMessage(), e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void deleteOrchestrationProfile(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            Long profileId = Long.parseLong(request.getParameter("profileId"));
            responseObj = APFOrchestrationProfileHandler.deleteProfile(profileId, rb);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred while deleting the orchestration profile with profileId: " + request.getParameter("profileId") + " " + e.getMessage(), e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Static, unlike the other endpoints, so it is called without getInstance. The handler's
     * result is wrapped under the actionList key instead of becoming the whole body.
     */
    public static void getActionList(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            Long profileId = Long.valueOf(request.getParameter("profileId"));
            String actionToBePerformed = request.getParameter("actionToBePerformed");
            responseObj.put("actionList", APFOrchestrationProfileHandler.getActionList(profileId, actionToBePerformed));
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "APFOrchestration :: Exception occurred while getting the action list for profile Id: "
                    + request.getParameter("profileId") + " " + e.getMessage(), e);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
}
