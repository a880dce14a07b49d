package com.calvodex.ads.fw.clustering.reverseproxy.membrane;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.HeaderField;
import com.predic8.membrane.core.http.HeaderName;
import com.predic8.membrane.core.rules.AbstractServiceProxy;
import com.predic8.membrane.core.rules.Rule;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Keeps the IP of each client that reaches the product through the reverse proxy. Every client
 * gets a CLIENT_UNIQUE_ID (cookie, or request header towards the product) that the product uses to
 * ask for the client's real IP.
 */
public class ClientIpManager {

    private static final String CLIENT_UNIQUE_ID = "CLIENT_UNIQUE_ID";

    /**
     * A single instance shared by every caller, so init changes the flags for all of them.
     */
    private static final ClientIpManager INSTANCE = new ClientIpManager();

    /**
     * volatile because init may run on one thread while request threads read the flags.
     */
    private volatile boolean contextOrPortBasedProxyEnabled = false;

    private volatile boolean trackClientIPViaAPI = false;

    private ClientIpManager() {
    }

    public static ClientIpManager getInstance() {
        return INSTANCE;
    }

    /**
     * Takes context_based_proxy_enabled / port_based_proxy_enabled and track_client_ip_via_api;
     * absent keys leave the flag off.
     */
    public void init(JSONObject details) {
        // Either proxy mode sets this one flag.
        contextOrPortBasedProxyEnabled = details.optBoolean("context_based_proxy_enabled", false)
                || details.optBoolean("port_based_proxy_enabled", false);
        trackClientIPViaAPI = details.optBoolean("track_client_ip_via_api", false);
    }

    public boolean isContextOrPortBasedProxyEnabled() {
        return contextOrPortBasedProxyEnabled;
    }

    public boolean trackClientIPViaAPI() {
        return trackClientIPViaAPI;
    }

    /**
     * Records the remote IP of a new client under a fresh unique id, sent on to the product as the
     * CLIENT_UNIQUE_ID request header. A known client keeps its id; a child product first asks the
     * parent product's reverse proxy for the IP of the id it was given.
     */
    public void setClientRemoteIP(Exchange exc) {
        String clientUUIDCookie = exc.getRequest().getHeader().getFirstCookie(CLIENT_UNIQUE_ID);
        String clientUUIDHeader = exc.getRequest().getHeader().getFirstValue(CLIENT_UNIQUE_ID);
        // A header set by a proxy in front takes precedence over the client's own cookie.
        String clientUUID = clientUUIDHeader != null ? clientUUIDHeader : clientUUIDCookie;
        // Only an id not yet mapped here is looked up from the parent. When an IP is found it is
        // recorded under that id, and no new id is made.
        if (clientUUID != null && CommonUtil.isParentProductIntegrated() && !ReverseProxyHandler.rpClientIPMap.containsKey(clientUUID)) {
            String rpClientIp = ReverseProxyHandler.getRPClientIP(clientUUID);
            if (!StringUtil.isNullOrEmpty(rpClientIp)) {
                ReverseProxyHandler.setRPClientIP(clientUUID, rpClientIp);
                return;
            }
        }
        // A client whose cookie id is already mapped keeps it, and no header is added.
        if (clientUUIDCookie != null && ReverseProxyHandler.rpClientIPMap.containsKey(clientUUIDCookie)) {
            return;
        }
        // In every other case the client gets a new id, even when the parent had no IP for the old
        // one. The header replaces any CLIENT_UNIQUE_ID header the request carried.
        String newClientUUID = UUID.randomUUID().toString();
        exc.getRequest().getHeader().setValue(CLIENT_UNIQUE_ID, newClientUUID);
        ReverseProxyHandler.setRPClientIP(newClientUUID, exc.getRemoteAddrIp());
    }

    /**
     * Gives a client without a known CLIENT_UNIQUE_ID cookie a new one in the response (Secure on
     * https) and records its remote IP under it.
     */
    public void setClientUUIDCookie(Exchange exc) {
        String clientUUID = exc.getRequest().getHeader().getFirstCookie(CLIENT_UNIQUE_ID);
        // Only a cookie id that is in the map is kept. Any other id is replaced by a new cookie.
        if (clientUUID != null && ReverseProxyHandler.rpClientIPMap.containsKey(clientUUID)) {
            return;
        }
        clientUUID = UUID.randomUUID().toString();
        // HttpOnly and SameSite=Strict are always set. Secure is set only when the client came in
        // over SSL, since browsers do not send a Secure cookie back over plain http.
        String cookie = CLIENT_UNIQUE_ID + "=" + clientUUID + "; Path=/; SameSite=Strict; " + (isHttps(exc) ? "Secure; " : "") + "HttpOnly";
        exc.getResponse().getHeader().add(new HeaderField(new HeaderName("Set-Cookie"), cookie));
        ReverseProxyHandler.setRPClientIP(clientUUID, exc.getRemoteAddrIp());
    }

    private static boolean isHttps(Exchange exc) {
        Rule rule = exc.getRule();
        // https only for a service proxy rule with an inbound SSL context. Any other rule counts
        // as http.
        return rule instanceof AbstractServiceProxy && ((AbstractServiceProxy) rule).getSslInboundContext() != null;
    }
}
