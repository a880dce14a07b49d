/*
 * Static facade that sends locale and date-time-format lookups to one RequestDataAdapter, obtained
 * once at class load from ObjectFactory under the key "REQUEST_DATA_IMPL" and shared by every
 * caller.
 */
package com.calvodex.ads.fw.common.table.request.handler.data;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RequestDataHandler {

    private static final RequestDataAdapter REQUEST_DATA_ADAPTER;

    static{
        RequestDataAdapter requestDataAdapter = null;
        try{
            requestDataAdapter = (RequestDataAdapter) ObjectFactory.getInstance().getImpl("REQUEST_DATA_IMPL");
        }
        catch(Exception exp){
            exp.printStackTrace();
        }
        finally {
            // Assigning in finally gives the final field exactly one value on both paths; if the
            // lookup threw, that value is null and both delegating methods below dereference it.
            REQUEST_DATA_ADAPTER = requestDataAdapter;
        }
    }

    public static RequestDataAdapter getRequestDataAdapter(){
        return REQUEST_DATA_ADAPTER;
    }

    public static Locale getLocale(HttpServletRequest request){
       return REQUEST_DATA_ADAPTER.getLocale(request);
    }

    /**
     * Returns nothing, so the call's whole effect is whatever the adapter does with the given user
     * ID, request, conversionData and component.
     */
    public static void getDateTimeFormat(Long userID, HttpServletRequest request, JSONObject conversionData,String component){
        REQUEST_DATA_ADAPTER.getDateTimeFormat(userID, request, conversionData,component);
    }
}
