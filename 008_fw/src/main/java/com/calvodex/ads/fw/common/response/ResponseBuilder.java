/*
 * Assembles one JSON reply: a builder wraps a single JSONObject, setters and addKeyPair methods
 * write keys into it, and getResponse serialises it. Status keys come from BaseStatusCode.
 * STATUS_MSG first holds a resource-bundle key that resolveStatusMsg swaps for localised text, so
 * callers set the status before resolving and resolve before serialising.
 */
package com.calvodex.ads.fw.common.response;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBuilder {

    /**
     * Replaced outright by reset and setCustomResponse, so a JSONObject obtained earlier from
     * getResponseJson no longer reflects later writes.
     */
    private JSONObject result = new JSONObject();

    public ResponseBuilder() {
        setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.SUCCESS));
    }

    /**
     * Drops the success status too; afterwards STATUS_CODE is absent, optString yields an empty
     * string and isSuccess returns false until setStatus runs again.
     */
    public void reset() {
        result = new JSONObject();
    }

    /**
     * Copies every current key into the caller's object, overwriting any same-named key it already
     * had, then adopts that object; the caller's instance is mutated and is the one later writes
     * go to.
     */
    public void setCustomResponse(JSONObject response) throws JSONException {
        Iterator<String> keys = this.result.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            response.put(key, result.get(key));
        }
        this.result = response;
    }

    public void setResponse(Object response) throws JSONException {
        result.put("response", response); // No I18N
    }

    public void setTotalCount(Long count) throws JSONException {
        result.put("totalCount", count); // No I18N
    }

    public void setCustomTotalCount(Long count) throws JSONException {
        result.put("custom_totalCount", count); // No I18N
    }

    /**
     * STATUS_MSG receives the untranslated key here, and STATUS_CODE is the hex or decimal string
     * from getStatusCode. A thrown exception is only printed, leaving any keys already written.
     */
    public void setStatus(BaseStatusCode status) {
        try {
            result.put("STATUS_CODE", status.getStatusCode()); // No I18N
            result.put("STATUS_MSG", status.getDisplayTextKey()); // No I18N
            result.put("TB_SHOOTING_LINK", status.getTbShootingLink()); // No I18N
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void setStatus(JSONObject status) {
        try {
            result.put("CUSTOM_STATUS", status); // No I18N
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void setCustomStatusMsg(String msg) throws JSONException {
        if(msg == null) {
            result.put("STATUS_MSG", BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNDEFINED).getDisplayText()); // No I18N
        } else {
            result.put("STATUS_MSG", msg); // No I18N
        }
    }

    public void safeSetCustomStatusMsg(String msg) {
        JSONUtil.safePut(result, "STATUS_MSG", msg != null ? msg : BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNDEFINED).getDisplayText()); // No I18N
    }

    /**
     * Looks STATUS_MSG up as a bundle key for the locale; a missing key or bundle is printed and
     * the message is left as it was. Call it once, since a second call would look up the already
     * translated text as a key.
     */
    public ResponseBuilder resolveStatusMsg(Locale locale) {
        try {
            if(!result.isNull("STATUS_MSG")) { // No I18N
                result.put("STATUS_MSG", I18N.getInstance().getBundle(locale).getString(result.optString("STATUS_MSG", null))); // No I18N
            }
        } catch (final Exception exp) {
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
        return !result.isNull(key);
    }

    /**
     * An existing key must hold a JSONArray, else getJSONArray throws; its elements are appended
     * in place. An absent key stores the given array itself, so later appends change the caller's
     * array.
     */
    public void appendValue(String key, JSONArray value) throws JSONException {
        if (result.has(key)) {
            final int len = value.length();
            final JSONArray org1 = result.getJSONArray(key);
            for (int index = 0; index < len; index++) {
                org1.put(value.get(index));
            }
        } else {
            result.put(key, value);
        }
    }

    public void addKeyPair(String key, Object value) throws JSONException {
        result.put(key, value);
    }

    /**
     * An empty list adds nothing and leaves any previous value under the key in place.
     */
    public void addKeyPair(String key, ArrayList<?> arrayList) throws JSONException {
        if(arrayList.size() > 0) {
            result.put(key, new JSONArray(arrayList));
        }
    }

    public void safeAddKeyPair(String key, Object value) {
        JSONUtil.safePut(result, key, value);
    }

    /**
     * A fresh builder stores SUCCESS, rendered as "0", so this returns true until another status
     * replaces it.
     */
    public boolean isSuccess() {
        return "0".equals(result.optString("STATUS_CODE")); // No I18N
    }

    @Override
    public String toString() {
        return getResponse();
    }
}
