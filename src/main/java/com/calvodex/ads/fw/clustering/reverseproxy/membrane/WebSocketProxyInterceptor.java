package com.calvodex.ads.fw.clustering.reverseproxy.membrane;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.interceptor.Outcome;
import com.predic8.membrane.core.interceptor.tunnel.WebSocketInterceptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets WebSocket upgrade requests through the reverse proxy to the same target as other requests
 * (no url of its own, so the connection is tunnelled transparently). In context-based mode only
 * requests under a configured product context are upgraded; the routing itself is left to the
 * interceptors that follow.
 */
public class WebSocketProxyInterceptor extends WebSocketInterceptor {

    /** Set once a context-based reverse proxy with WebSocket support has been started. */
    public static boolean isWebSocketProxyInterceptorEnabled = false;

    /** Public context ("/adssp") to product URL; empty in port-based mode. */
    private Map<String, String> contextVsProduct = new HashMap<>();

    public void setContext(HashMap<String, String> contextProductMap) {
        // The map is copied, so later changes to the caller's map do not reach this interceptor.
        this.contextVsProduct = new HashMap<>(contextProductMap);
    }

    @Override
    public Outcome handleRequest(Exchange exc) throws Exception {
        // With no contexts configured (port-based mode) every request goes to the upgrade
        // handling. With contexts, requests outside a known context pass on untouched.
        if (!contextVsProduct.isEmpty() && !isUnderKnownContext(exc.getRequest().getUri())) {
            return Outcome.CONTINUE;
        }
        return super.handleRequest(exc);
    }

    private boolean isUnderKnownContext(String requestURI) {
        if (requestURI == null) {
            return false;
        }
        for (String context : contextVsProduct.keySet()) {
            // Matching stops at a boundary, so "/adssp", "/adssp/ws" and "/adssp?x=1" match but
            // "/adsspx" does not.
            if (requestURI.equals(context) || requestURI.startsWith(context + "/") || requestURI.startsWith(context + "?")) {
                return true;
            }
        }
        return false;
    }
}
