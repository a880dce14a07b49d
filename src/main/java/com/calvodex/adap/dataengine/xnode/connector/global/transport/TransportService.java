package com.calvodex.adap.dataengine.xnode.connector.global.transport;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each request action (for example "dr:/dr_sync") to the handler that processes it.
 */
public class TransportService {

    /**
     * Processes one request and returns its reply.
     */
    public interface TransportRequestHandler {
        TransportResponse processRequest(TransportRequest request) throws Exception;
    }

    /**
     * Concurrent so handlers can be registered while requests are looked up; registering an action
     * a second time replaces the earlier handler.
     */
    private final ConcurrentHashMap<String, TransportRequestHandler> requestHandlers = new ConcurrentHashMap<>();

    public void registerRequestHandler(String actionType, TransportRequestHandler handler) {
        requestHandlers.put(actionType, handler);
    }

    public TransportRequestHandler getTransportRequestHandler(String actionType) throws Exception {
        // ConcurrentHashMap rejects a null key, so a request without an action is checked first
        // and gets the same "no handler" exception as an unknown one.
        TransportRequestHandler handler = actionType == null ? null : requestHandlers.get(actionType);
        if (handler == null) {
            throw new Exception("No request handler found for action '" + actionType + "'!");
        }
        return handler;
    }
}
