/*
 * Passes each response or exception straight to its SyncTransportResponseListener; requireNonNull
 * makes construction fail with NullPointerException when no listener is given.
 */
package com.calvodex.adap.dataengine.controller.connector.client.transport;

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
