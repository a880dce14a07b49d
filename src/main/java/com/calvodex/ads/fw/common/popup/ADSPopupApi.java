/*
 * Servlet-facing popup operations. Each method reads its input from request parameters, gets the
 * ADSPopupHandler that the subclass supplies, delegates the work and writes a JSON body to the
 * response. Popup configuration comes from ADSPopupHandler.getPopup, data and validation go
 * through PopupAction, and column choices are saved for the current user through
 * ColumnConfiguration. Parse errors and handler failures are not caught here and propagate to the
 * caller.
 */
package com.calvodex.ads.fw.common.popup;

import com.calvodex.ads.fw.common.user.UserHandler;

import java.io.PrintWriter;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ADSPopupApi {

    /**
     * Called once in each request method; whether a fresh or a shared handler comes back is
     * decided by the subclass.
     */
    public abstract ADSPopupHandler getPopupHandler();

    public void getPopupConfig(HttpServletRequest request, HttpServletResponse response) throws Exception{
        ADSPopupHandler popupHandler = this.getPopupHandler();
        if(request.getParameter("OPTIONS") != null) {
            JSONObject popupOptions = new JSONObject(request.getParameter("OPTIONS"));
            // The options are stored on the handler's PopupDataHandler before getPopup runs, and
            // getPopup reuses that same lazily created instance, so the options are in place when
            // the popup is initialised.
            popupHandler.getPopupDataHandler().popupOptions = popupOptions;
        }
        Popup popup = popupHandler.getPopup(request.getParameter("POPUP_NAME"));
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.println(popup.toJSON());
        out.flush();
    }

    public void getPopupData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // PARAMS arrives HTML-escaped and must be unescaped before it can be parsed as JSON;
        // POPUP_VALUE below is handled the same way.
        JSONObject requestParams = new JSONObject(StringEscapeUtils.unescapeHtml4(request.getParameter("PARAMS")));
        ADSPopupHandler popupHandler = this.getPopupHandler();
        JSONObject result = PopupAction.getPopupData(popupHandler, requestParams);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.println(result.toString());
        out.flush();
    }

    public void validatePopupValue(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject popupValue = new JSONObject(StringEscapeUtils.unescapeHtml4(request.getParameter("POPUP_VALUE")));
        String popupName = request.getParameter("POPUP_NAME");
        ADSPopupHandler popupHandler = this.getPopupHandler();
        JSONObject result = PopupAction.validatePopupValue(popupHandler, popupValue, popupName);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.println(result);
        out.flush();
    }

    public void saveViewColumns(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray cols = new JSONArray(request.getParameter("columns"));
        // Collecting the ids into a set drops duplicates; the set names the columns to mark
        // visible when the configuration is saved.
        HashSet<String> columnNameIds = new HashSet<>();
        for(int i=0; i<cols.length(); i++) {
            columnNameIds.add(cols.getString(i));
        }
        Long userId = UserHandler.getUserId();
        ColumnConfiguration columnConfiguration = new ColumnConfiguration(request.getParameter("tableViewName"), userId, this.getPopupHandler());
        // Replaces the user's stored rows for this table view with a copy of the configuration
        // loaded by the constructor.
        columnConfiguration.saveColumns(columnNameIds, userId);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.println(new JSONObject().put("status", "success").toString());
        out.flush();
    }

}
