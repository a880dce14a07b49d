/*
 * Builds one JSON response object step by step. It starts with the SUCCESS status fields, then
 * callers add the payload, counts, arrays and keys. resolveStatusMsg must run after the status has
 * been set, because it replaces the stored key with its localized text. getResponse or toString
 * serializes the result.
 */
package com.calvodex.ads.fw.common.response;

import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class ResponseBuilder {

    /**
     * Replaced as a whole by setCustomResponse, so earlier references from getResponseJson stop
     * tracking changes after that call.
     */
    private JSONObject result = null;

    public ResponseBuilder() {
        result = new JSONObject();
        // Looks up SUCCESS through the cache, or the database on a miss.
        setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.SUCCESS));
    }

    /**
     * Copies every current key into the caller's object, overwriting any key it shares, then
     * adopts that object, so status fields set earlier survive.
     */
    public void setCustomResponse(JSONObject response) throws JSONException {

        Iterator<String> keys = result.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            response.put(key, result.get(key));
        }

        result = response;
    }

    public void setResponse(Object response) throws JSONException {
        result.put("response", response);
    }

    public void setTotalCount(Long count) throws JSONException {
        result.put("totalCount", count);
    }

    public void setCustomTotalCount(Long count) throws JSONException {
        result.put("custom_totalCount", count);
    }

    /**
     * The result set returned back to the client will contains two mandatory value.
     * 	response code
     * 	response message.
     * 
     * Both will be set here, along with the troubleshooting link.
     */

    public void setStatus(BaseStatusCode status) {
        try {
            // Stored as a hex string such as "1d02", unlike the numeric code in
            // getStatusJsonResponse.
            result.put("STATUS_CODE", status.getStatusCode());
            // Stores the unresolved key, and resolveStatusMsg translates it later. A null link
            // makes org.json drop the TB_SHOOTING_LINK key.
            result.put("STATUS_MSG", status.getDisplayTextKey());
            result.put("TB_SHOOTING_LINK", status.getTbShootingLink());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStatus(JSONObject status) {
        try {
            result.put("CUSTOM_STATUS", status);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCustomStatusMsg(String msg) throws JSONException {

        if (msg == null) {
            // A null message falls back to the UNDEFINED code's display text.
            result.put("STATUS_MSG", BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNDEFINED).getDisplayText());
        } else {
            result.put("STATUS_MSG", msg);
        }
    }

    public ResponseBuilder resolveStatusMsg(Locale locale) {
        try {
            // isNull skips both a missing key and JSON null. A key that is not in the bundle
            // throws, and the message is left as stored.
            if (!result.isNull("STATUS_MSG")) {
                result.put("STATUS_MSG", I18N.getInstance().getBundle(locale).getString(result.getString("STATUS_MSG")));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return this;
    }

    public String getResponse() {
        return result.toString();
    }

    public JSONObject getResponseJson() {
        return result;
    }

    public boolean hasKey(String key) {
        // False both for an absent key and for one holding JSON null.
        return !result.isNull(key);
    }

    public void appendValue(String key, JSONArray value) throws JSONException {

        // Extends the existing array in place. getJSONArray throws if the key holds a value that
        // is not an array.
        if (result.has(key)) {
            int len = value.length();
            JSONArray org1 = result.getJSONArray(key);
            for(int index = 0; index < len; index++) {
                org1.put(value.get(index));
            }
        } else {
            result.put(key, value);
        }
    }

    public void addKeyPair(String key, Object value) throws JSONException {
        result.put(key, value);
    }

    public void addKeyPair(String key, ArrayList<?> arrayList) throws JSONException {
        // An empty list adds nothing, so the key stays absent.
        if (arrayList.size() > 0 ) {
            result.put(key, new JSONArray(arrayList));
        }
    }

    @Override
    public String toString() {
        return getResponse();
    }
}
