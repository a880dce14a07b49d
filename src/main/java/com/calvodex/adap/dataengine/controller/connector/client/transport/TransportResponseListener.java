package com.calvodex.adap.dataengine.controller.connector.client.transport;

import org.json.JSONObject;

/**
 * Callback for one request's outcome; get returns the result or throws once an outcome is
 * recorded.
 */
public interface TransportResponseListener  {
    /**
     * Handles a successful request, receiving the object that has been returned.
     */
    void onSuccess(JSONObject response);

    /**
     * Handles an unsuccessful request, receiving the exception that caused the failure.
     */
    void onFailure(Exception e);

    JSONObject get() throws Exception;
}
