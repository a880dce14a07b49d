/*
 * Relays the outcome of a transport request to a required listener: a JSON response goes to
 * onSuccess and an exception goes to onFailure, and a null listener is rejected at construction.
 */
package com.calvodex.dataengine.controller.connector.client.transport;

import java.util.Objects;

import org.json.JSONObject;

public class TransportResponseHandler {

    private final SyncTransportResponseListener listener;

    public TransportResponseHandler(SyncTransportResponseListener listener) {
        this.listener = Objects.requireNonNull(listener);
    }
    
    public void handleResponse(JSONObject response) {
        listener.onSuccess(response);
    }
    
    public void handleException(Exception e) {
        listener.onFailure(e);
    }
}
