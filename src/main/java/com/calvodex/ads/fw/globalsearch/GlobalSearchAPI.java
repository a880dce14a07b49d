/*
 * Serves the two global-search requests through a lazily created shared instance.
 * getGlobalSearchData writes either the user's favourite lists or the product's search tree as
 * JSON, and updateFavourites records a clicked result through GlobalSearchHandler. Both parse the
 * params request parameter as JSON, write the response first, and only then report usage to the
 * GLOBAL_SEARCH tracker module. Any exception is logged at SEVERE, and a failure before the write
 * leaves no response written by these methods.
 */
package com.calvodex.ads.fw.globalsearch;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.metrack.METrackerAdapter;
import com.calvodex.ads.fw.common.metrack.METrackerUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchAPI {

    private static final Logger LOGGER = Logger.getLogger(GlobalSearchAPI.class.getName());
    /**
     * volatile lets the double-checked locking in getInstance hand a fully built instance to other
     * threads.
     */
    private volatile static GlobalSearchAPI instance = null;

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static GlobalSearchAPI getInstance() {
        if (instance == null) {
            synchronized (GlobalSearchAPI.class) {
                if (instance == null) {
                    instance = new GlobalSearchAPI();
                }
            }
        }
        return instance;
    }

    public void getGlobalSearchData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            ResourceBundle rb = I18N.getInstance().getBundle(request);
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            JSONObject reqParams = new JSONObject(request.getParameter("params"));
            long productId = CommonUtil.getProductId();
            // When isFreqSearch is true, the favourites go out under favouriteList and the method
            // returns without tracking. A false or missing flag sends the product tree under
            // treeList.
            if (reqParams.optBoolean("isFreqSearch")) {
                Long userId = UserHandler.getUserId();
                GlobalSearchHandler gs = new GlobalSearchHandler();
                JSONObject favouriteList = gs.getFavoriteSearches(rb, userId, productId);
                responseBuilder.addKeyPair("favouriteList", favouriteList);
                requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
                return;
            } else {
                GlobalSearchHandler gs = new GlobalSearchHandler();
                JSONArray arr = gs.getGlobalSearchData(request);
                responseBuilder.addKeyPair("treeList", arr);
                requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
                // Usage is tracked only after the response is written, so a tracker failure is
                // logged but cannot change the reply.
                JSONObject details = new JSONObject(requestHandler.getRequestParameter("params"));
                trackGlobalSearchUsage(details);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting Global Search data", e);
        }
    }

    public void updateFavourites(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            JSONObject reqParams = new JSONObject(request.getParameter("params"));
            Long userId = UserHandler.getUserId();
            GlobalSearchHandler globalSearchHandler = new GlobalSearchHandler();
            globalSearchHandler.updateFavoritesSearch(reqParams, userId);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            JSONObject details = new JSONObject(requestHandler.getRequestParameter("params"));
            // EVENT_TYPE ONCLICK_RESULT marks this tracked record as a clicked result, unlike the
            // untagged details sent after tree requests.
            details.put("EVENT_TYPE", "ONCLICK_RESULT");
            trackGlobalSearchUsage(details);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in updating favourites data for Global Search", e);
        }
    }

    public void trackGlobalSearchUsage(JSONObject details) {
        METrackerUtil.updateDetailsInMETracker(METrackerAdapter.Modules.GLOBAL_SEARCH, details);
    }

}
