/*
 * Callback contract for the outcome of a request, with get returning the response and possibly
 * throwing.
 */
package com.calvodex.dataengine.controller.connector.client.transport;

import org.json.JSONObject;

public interface TransportResponseListener {

    void onSuccess(JSONObject response);
    void onFailure(Exception exception);
    JSONObject get() throws Exception;
}
