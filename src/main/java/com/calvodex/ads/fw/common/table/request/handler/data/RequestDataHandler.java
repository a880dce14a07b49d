/*
 * Looks up a RequestDataAdapter once, at class load, and forwards locale and date-time format
 * calls to it through static methods. If the lookup throws, the error is logged and the adapter
 * stays null for the life of the class.
 */
package com.calvodex.ads.fw.common.table.request.handler.data;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RequestDataHandler {

    private static final RequestDataAdapter REQUEST_DATA_ADAPTER;
    private static final Logger LOGGER = Logger.getLogger(RequestDataHandler.class.getName());

    static {
        RequestDataAdapter requestDataAdapter = null;
        try {
            requestDataAdapter = (RequestDataAdapter) ObjectFactory.getInstance().getImpl("REQUEST_DATA_IMPL");
        } catch(Exception exp) {

            LOGGER.log(Level.SEVERE, "Exception while getting request data impl", exp);

        } finally {

            // Assigning the field in finally gives the final field exactly one assignment, whether
            // the lookup succeeds or fails.
            REQUEST_DATA_ADAPTER = requestDataAdapter;
        }
    }

    public static RequestDataAdapter getRequestDataAdapter() {

        return REQUEST_DATA_ADAPTER;
    }

    public static Locale getLocale(HttpServletRequest request) {

        return REQUEST_DATA_ADAPTER.getLocale(request);
    }

    /**
     * Returns nothing, so any output has to come back through the arguments the adapter receives.
     */
    public static void getDateTimeFormat(Long userId, HttpServletRequest request, JSONObject userTimeZoneJson, String clientName) {

        REQUEST_DATA_ADAPTER.getDateTimeFormat(userId, request, userTimeZoneJson, clientName);
    }
}
