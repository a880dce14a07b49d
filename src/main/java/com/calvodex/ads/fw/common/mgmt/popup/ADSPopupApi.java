/*
 * Request endpoints that read request parameters, pass them to the ADSPopupHandler returned by the
 * subclass's getPopupHandler, and print a JSON body to the response. Popup config is built from
 * POPUP_NAME, after the optional OPTIONS JSON has been placed on the handler's data handler. Data
 * and validation requests carry HTML-escaped JSON, which is unescaped and then handed to
 * PopupAction. Column saving records the current user's chosen visible columns for one table view
 * through ColumnConfiguration.
 */
package com.calvodex.ads.fw.common.mgmt.popup;

import com.calvodex.ads.fw.common.user.UserHandler;

import java.io.PrintWriter;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ADSPopupApi {
    public abstract ADSPopupHandler getPopupHandler();

    public void getPopupConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
        //Fetch popup
        ADSPopupHandler popupHandler = getPopupHandler();
        // OPTIONS has to be stored before getPopup, because with the base ADSPopupHandler getPopup
        // attaches that same cached data handler to the new popup; setting it afterwards would
        // miss this popup.
        if (request.getParameter("OPTIONS") != null) {
            JSONObject popupOptions = new JSONObject(request.getParameter("OPTIONS"));
            popupHandler.getPopupDataHandler().popupOptions = popupOptions;
        }
        Popup popup = popupHandler.getPopup(request.getParameter("POPUP_NAME"));

        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.println(popup.toJSON());
        out.flush();

    }

    public void getPopupData(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // PARAMS arrives HTML-escaped, so entities such as &quot; are turned back into characters
        // before the text is parsed as JSON.
        JSONObject requestParams = new JSONObject(StringEscapeUtils.unescapeHtml4(request.getParameter("PARAMS")));
        ADSPopupHandler popupHandler = getPopupHandler();
        JSONObject result = PopupAction.getPopupData(popupHandler, requestParams);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.println(result.toString());
        out.flush();
    }

    public void validatePopupValue(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Unescaped for the same reason as PARAMS, while POPUP_NAME is used as sent.
        JSONObject popupValue = new JSONObject(StringEscapeUtils.unescapeHtml4(request.getParameter("POPUP_VALUE")));

        String popupName = request.getParameter("POPUP_NAME");

        ADSPopupHandler popupHandler = getPopupHandler();
        JSONObject result = PopupAction.validatePopupValue(popupHandler, popupValue, popupName);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.println(result);
        out.flush();
    }
    public void saveViewColumns(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // columns is a JSON array of column name IDs; the set drops duplicates, and every listed
        // ID is saved as visible while other toggleable columns are saved hidden.
        JSONArray cols = new JSONArray(request.getParameter("columns"));
        HashSet<String> columnNameIds = new HashSet<>();
        for (int i = 0; i < cols.length(); i++) {
            columnNameIds.add(cols.getString(i));
        }
        Long userId = UserHandler.getUserId();
        // The constructor loads the view's current rows, and saveColumns uses them as the template
        // for the user's new copy.
        ColumnConfiguration columnConfiguration = new ColumnConfiguration(request.getParameter("tableViewName"), userId, getPopupHandler());
        columnConfiguration.saveColumns(columnNameIds, userId);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.println(new JSONObject().put("status", "success").toString());
        out.flush();

    }
}
