package com.calvodex.adap.dataengine.xnode.connector.global.transport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request received from a controller: the JSON message with its "request_id", its "action"
 * and the action's parameters.
 */
public class TransportRequest {

    public static final String REQUEST_ID_KEY = "request_id";
    public static final String ACTION_KEY = "action";

    private final JSONObject request;

    public TransportRequest(JSONObject request) {
        this.request = request;
    }

    public JSONObject getRequest() {
        return request;
    }

    /**
     * -1 when the message carries no request id.
     */
    public long requestId() {
        // A request_id that is present but not a number also gives -1, so -1 cannot be told apart
        // from a missing id.
        return request.optLong(REQUEST_ID_KEY, -1L);
    }

    public String actionType() {
        // Null when "action" is missing; a non-string value comes back as its text.
        return request.optString(ACTION_KEY, null);
    }

    public boolean hasMandatoryParams() {
        // Checks presence only: a null or non-numeric request_id still passes, and requestId()
        // then gives -1.
        return request.has(REQUEST_ID_KEY) && request.has(ACTION_KEY);
    }

    public boolean has(String key) {
        return request.has(key);
    }

    /**
     * The get* accessors throw JSONException when the key is missing or has the wrong type; the
     * opt* ones fall back to the default instead.
     */
    public String getString(String key) throws JSONException {
        return request.getString(key);
    }

    public int getInt(String key) throws JSONException {
        return request.getInt(key);
    }

    public long getLong(String key) throws JSONException {
        return request.getLong(key);
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        return request.getJSONArray(key);
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        return request.getJSONObject(key);
    }

    public String optString(String key, String defaultValue) {
        return request.optString(key, defaultValue);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return request.optBoolean(key, defaultValue);
    }

    public int optInt(String key, int defaultValue) {
        return request.optInt(key, defaultValue);
    }

    public long optLong(String key, long defaultValue) {
        return request.optLong(key, defaultValue);
    }

    @Override
    public String toString() {
        return request.toString();
    }
}
