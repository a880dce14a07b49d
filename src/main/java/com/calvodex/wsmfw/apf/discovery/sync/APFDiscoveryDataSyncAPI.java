/*
 * A lazily created singleton serves the servlet requests for the sync screens. Each method reads
 * request parameters, calls the sync handler or utility, and writes one JSON object to the
 * response. Every method catches and logs any exception and still writes whatever result it has
 * built. A failure therefore sends an empty JSON object, and so does a syncNow call without
 * selectedObjects.
 */
package com.calvodex.wsmfw.apf.discovery.sync;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFDiscoveryDataSyncAPI {

    private static final Logger LOGGER = Logger.getLogger(APFDiscoveryDataSyncAPI.class.getName());

    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly constructed instance.
     */
    private static volatile APFDiscoveryDataSyncAPI instance = null;

    private APFDiscoveryDataSyncAPI() {
    }

    public static APFDiscoveryDataSyncAPI getInstance() {
        if (instance == null) {
            synchronized (APFDiscoveryDataSyncAPI.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from creating two instances.
                if (instance == null) {
                    instance = new APFDiscoveryDataSyncAPI();
                }
            }
        }
        return instance;
    }


    public void syncNow(HttpServletRequest request, HttpServletResponse response) {

        JSONObject resultObj = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            // A missing or non-numeric appConfigId makes Long.valueOf throw NumberFormatException.
            // The catch below handles it, and the response is an empty object.
            Long appConfigId = Long.valueOf(request.getParameter("appConfigId"));
            if (appConfigId != null &&
                    request.getParameter("selectedObjects") != null) {
                JSONArray selectedObjects = new JSONArray(request.getParameter("selectedObjects"));
                // The LinkedHashSet drops duplicate ids and keeps first-seen order, so [5, 3, 5]
                // becomes [5, 3].
                Set<Long> mergedSet = new LinkedHashSet<>();
                mergedSet.addAll(JSONUtil.toLongList(selectedObjects));
                List<Long> mergedList = new ArrayList<>(mergedSet);

                APFObjectSyncHandler.initiateAzureSyncObjects(appConfigId, mergedList);
                resultObj.put("STATUS", rb.getString("apf.discovery.status.object_sync_started"));
                // STATUS and STATUS_CODE "0" are set only after the sync call returns without
                // throwing.
                resultObj.put("STATUS_CODE", "0");
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while syncNow :: " + e);
        }

        CommonUtil.setResponseJSON(response, resultObj.toString());
    }

    public void getSyncObjects(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultObj = new JSONObject();
        try {
            Long appConfigId = Long.valueOf(request.getParameter("appConfigId"));
            // The app id is resolved from the configuration id before profile details are listed.
            Long appId = APFDiscoveryDataSyncUtil.getAppId(appConfigId);
            resultObj.put("result", APFDiscoveryDataSyncHandler.getDiscProfileDetails(appId,appConfigId));

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getSyncObjects :: " + e);
        }
        CommonUtil.setResponseJSON(response, resultObj.toString());
    }

    public void getSyncHistoryDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultObj = new JSONObject();
        try {
            Long appConfigId = Long.valueOf(request.getParameter("appConfigId"));
            Long discHistoryId = Long.valueOf(request.getParameter("discHistoryId"));
            resultObj.put("result", APFDiscoveryDataSyncHandler.getObjectsStatus(appConfigId, discHistoryId));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getSyncHistoryDetails :: " + e);
        }
        CommonUtil.setResponseJSON(response, resultObj.toString());
    }
}
