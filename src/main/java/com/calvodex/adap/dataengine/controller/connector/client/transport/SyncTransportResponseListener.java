package com.calvodex.adap.dataengine.controller.connector.client.transport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Lets the sending thread wait for the outcome of one request: get() blocks until onSuccess or
 * onFailure is called, or the timeout in milliseconds runs out. Only the first outcome counts.
 */
public class SyncTransportResponseListener implements TransportResponseListener {

    private final long timeout;
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile JSONObject response;
    private volatile Exception exception;

    public SyncTransportResponseListener(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public synchronized void onSuccess(JSONObject response) {
        // The synchronized check-and-count lets only the first outcome win. A later onSuccess or
        // onFailure is ignored, so response and exception are never both set.
        if (latch.getCount() > 0) {
            this.response = response;
            latch.countDown();
        }
    }

    @Override
    public synchronized void onFailure(Exception exception) {
        if (latch.getCount() > 0) {
            this.exception = exception;
            latch.countDown();
        }
    }

    @Override
    public JSONObject get() throws Exception {
        // A zero or negative timeout fails at once unless the outcome is already in. If the
        // outcome arrives after a timeout, a later get() call still returns it.
        if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
            throw new Exception("listener timeout after waiting for [" + timeout + "] ms");
        }
        // The stored failure is rethrown as it is, not wrapped.
        if (exception != null) {
            throw exception;
        }
        return response;
    }
}
