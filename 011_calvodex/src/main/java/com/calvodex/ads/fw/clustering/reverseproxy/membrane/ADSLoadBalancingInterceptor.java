/*
 * Routes each proxied request to a cluster node and keeps clients on the same node through a
 * cookie-based sticky session. On the request path it flags websocket upgrades, rejects CONNECT,
 * rewrites the balancer headers (recording the session's previous node), and asks the custom
 * strategy for a node. When that yields nothing and failover is on, it falls back to the inherited
 * session-aware dispatch. It then fills the destination list in failover order. On the response
 * path it issues a new sticky cookie when the request carried none, registers the session, and
 * optionally stores it in the database. handleAbort swaps some 500/502 bodies for localized error
 * pages.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.membrane;

import com.calvodex.ads.fw.clustering.reverseproxy.membrane.strategy.ADSCustomDispatchStrategy;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Header;
import com.predic8.membrane.core.http.HeaderField;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.http.Request;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.Outcome;
import com.predic8.membrane.core.interceptor.balancer.BalancerUtil;
import com.predic8.membrane.core.interceptor.balancer.EmptyNodeListException;
import com.predic8.membrane.core.interceptor.balancer.LoadBalancingInterceptor;
import com.predic8.membrane.core.interceptor.balancer.Node;
import com.predic8.membrane.core.interceptor.balancer.Session;
import com.predic8.membrane.core.transport.http.HttpServerHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSLoadBalancingInterceptor extends LoadBalancingInterceptor {
    /**
     * The logger name "LBLogger" is shared with the sticky-session handler and the cookie
     * extractor, so all balancer messages land in one log.
     */
    protected static Logger logger = Logger.getLogger("LBLogger");
    private ADSResourceBundle rb = null; 
    protected boolean isSSLEnabled;
    protected ADSCustomDispatchStrategy customStrategy=new ADSCustomDispatchStrategy();
    protected ADSJSESSIONIDExtractor extractor = null;
    protected String balancerHeaderValue = null;
    protected boolean persistStickeySession;
    
    /**
     * The checker is installed before anything else, so handleRequest always finds a non-null
     * checker and turns on node status tracking; setSSLEnabled later relies on this being a
     * NodeOnlineChecker.
     */
    public ADSLoadBalancingInterceptor(boolean isSSLEnabled) {
        NodeOnlineChecker nodeOnlineChecker = new NodeOnlineChecker();
        nodeOnlineChecker.setSSLEnabled(isSSLEnabled);
        nodeOnlineChecker.setRetryTimeInSeconds(10);
        super.setNodeOnlineChecker(nodeOnlineChecker);
        this.isSSLEnabled = isSSLEnabled;
    }

    @Override
    public Outcome handleRequest(Exchange exc) throws Exception {

        //for ws or wss protocol, set "use-websocket" to true
        if ("websocket".equalsIgnoreCase(exc.getRequest().getHeader().getFirstValue("Upgrade"))) {
            exc.setProperty("use-websocket", Boolean.TRUE);
        }
        
        // CONNECT tunnels are refused with a 403, and ABORT stops the interceptor chain before any
        // node is picked.
        if (exc.getRequest().isCONNECTRequest()) {
            exc.setResponse(Response.forbidden("Unsupported Request").build());
            return Outcome.ABORT;
        }

        // This must run before dispatch: it sets the "prevDispatchedNode" property that
        // getDispatchedNode(Exchange) and setFailOverNodes read.
        addBalancerHeaders(exc);
        
        if (super.getNodeOnlineChecker() != null) {
            exc.setProperty("TRACK_NODE_STATUS", true);
            super.getNodeOnlineChecker().putNodesBackUp();
        }

        Node dispatchedNode;
        try {
            // The custom strategy is tried first. The inherited sticky-session dispatch is used
            // only when that gives null and failover is enabled; otherwise a null falls through to
            // the error page.
            dispatchedNode = getDispatchedNode(exc);

            if((dispatchedNode == null) && super.isFailOver()) {
                dispatchedNode = getDispatchedNode(exc.getRequest(), exc);
            }
            if (dispatchedNode == null) {
                throw new EmptyNodeListException();
            }
        } catch (EmptyNodeListException e) {
            logger.log(Level.SEVERE, "No Node found.");
            if(rb != null) {
                // The error page uses the localized text when a resource bundle has been set,
                // otherwise a fixed English message.
                exc.setResponse(Response.ResponseBuilder.newInstance().contentType("text/html;charset=UTF-8").body("<!DOCTYPE html>\n" + rb.getString("ads.reverseproxy.error_page.html.connection_failed")).build());
            } else {
                exc.setResponse(Response.ResponseBuilder.newInstance().contentType("text/html;charset=UTF-8").body("<!DOCTYPE html>\n" + "Connection failed. Please contact your administrator.").build());
            }
            return Outcome.ABORT;
        }

        dispatchedNode.incCounter();
        dispatchedNode.addThread();
        exc.setProperty("dispatchedNode", dispatchedNode);
        // The chosen node's URL becomes both the original request URI (whose path handleResponse
        // later logs) and the first destination.
        exc.setOriginalRequestUri(dispatchedNode.getDestinationURL(exc));

        exc.getDestinations().clear();
        exc.getDestinations().add(dispatchedNode.getDestinationURL(exc));
        setFailOverNodes(exc,dispatchedNode);

        // A new list is stored, so later edits to the exchange's destinations do not change this
        // snapshot.
        exc.setProperty("DESTINATIONS", new ArrayList<>(exc.getDestinations()));

        return Outcome.CONTINUE;
    }

    @Override
    public Outcome handleResponse(Exchange exc) throws Exception {
        Response response = exc.getResponse();

        Request request = exc.getRequest();
        // The extractor must be set before responses flow; its cookie name is used both to read
        // and to issue the sticky cookie.
        String adsLBSessionId = request.getHeader().getFirstCookie(extractor.getStickyCookieName());

        Node dispatchedNode = (Node) exc.getProperty("dispatchedNode");

        // With no sticky cookie, a 32-character hex id (a UUID with dashes removed) is issued. The
        // cookie is scoped to path / and HttpOnly, and is marked secure only when both SSL and the
        // extractor's secure flag are on. The id is bound to the dispatched node so the next
        // request sticks to it.
        if(adsLBSessionId == null) {
            adsLBSessionId = UUID.randomUUID().toString().replace("-","");
            response.getHeader().add("Set-Cookie", extractor.getStickyCookieName() + "=" + adsLBSessionId + ";path=/;HttpOnly" + (isSSLEnabled && extractor.isSecureCookieEnabled() ? "; secure;" : ""));
            getClusterManager().addSession2Cluster(adsLBSessionId, BalancerUtil.getSingleClusterNameOrDefault(getClusterManager()), dispatchedNode);

            // The database copy is written only when persistStickeySession is false.
            if(!persistStickeySession) {
                ADSClusterStickySessionHandler.storeClusterStickeySession(adsLBSessionId, dispatchedNode.getHost(), dispatchedNode.getPort());
            }
        }

        customStrategy.handleResponse(this, exc);

        String url = "";
        try {
            // Only the path is logged. If the URI cannot be parsed, url stays "" and the log line
            // shows an empty path.
            url = new URL(exc.getOriginalRequestUri()).getPath();
        } catch (Exception e) {
            logger.log(Level.INFO,"Error parsing url");
        }
        logger.log(Level.INFO,"Request dispatched to node : {0} Req URI : {1} IP Address : {2}", new Object[]{dispatchedNode.toString(), url, exc.getRemoteAddrIp()});

        return super.handleResponse(exc);
    }

    /**
     * Inherited sticky dispatch: with no session id the inherited strategy picks any node. An
     * unknown id, or one whose node is down, is rebound to a freshly dispatched node. For example,
     * a session on a down node A is moved to the node the strategy returns. The session is then
     * re-read, marked used, and its node returned.
     */
    private Node getDispatchedNode(Message msg, Exchange exc) throws Exception {

        String sessionId = getSessionId(msg);
        if(sessionId == null) {
            logger.log(Level.FINE, "no session id found.");
            return super.getDispatchingStrategy().dispatch(this, exc);
        }

        Session s = getSession(sessionId);

        if(s == null) {
            logger.log(Level.FINE, "no session found for id {0}", sessionId);
        }

        if((s == null) || s.getNode().isDown()) {
            String mssg = "assigning new node for session id " + sessionId + (s != null ? " (old node was " + s.getNode() + ")" : "");
            logger.log(Level.FINE,"{0}", mssg);

            addSession2Cluster(sessionId, super.getDispatchingStrategy().dispatch(this, exc));
        }

        s = getSession(sessionId);
        s.used();

        return s.getNode();
    }

    /**
     * Looks up the session in the single configured cluster (or the default one); returns null for
     * an unknown id.
     */
    private Session getSession(String sessionId) {
        return getClusterManager().getSessions(BalancerUtil.getSingleClusterNameOrDefault(getClusterManager())).get(sessionId);
    }

    /**
     * Uses the superclass's session id extractor, which is separate from the extractor field;
     * returns null when none is configured.
     */
    private String getSessionId(Message msg) throws Exception {
        if (super.getSessionIdExtractor() == null) {
            return null;
        }
        return super.getSessionIdExtractor().getSessionId(msg);
    }

    /**
     * Custom-strategy dispatch: returns null when the strategy gives no node or a node that is
     * down. Every exception is caught and logged, so an exception raised after a node was chosen
     * still returns that node.
     */
    private Node getDispatchedNode(Exchange exc) throws Exception {

        Node dispatchedNode = null;
        try {
            Message msg = exc.getRequest();

            dispatchedNode = customStrategy.dispatch(this, exc);

            if (dispatchedNode == null || dispatchedNode.isDown()) {
                return null;
            }

            Node prevNode = (Node) exc.getProperty("prevDispatchedNode");

            // Staying on the previous node marks its session used. Any other node, including the
            // case where there was no previous session (prevNode null), sets "redirected". For
            // example, previous A and chosen B gives redirected = true.
            if (dispatchedNode.equals(prevNode)) {
                Session s = getSession(getSessionId(msg));
                s.used();
            } else {
                exc.setProperty("redirected", true);
            }
        } catch (EmptyNodeListException ex) {
            logger.log(Level.INFO,"EmptyNodeListException: All target nodes are down/Inactive");
        } catch (Exception e) {
            logger.log(Level.INFO,"Error forwarding to node ", e);
        }
        return dispatchedNode;
    }

    /**
     * Destination order with failover on: the dispatched node, then the previous node if it
     * differs, then each remaining endpoint. For example, endpoints A, B, C with dispatched B and
     * previous A give B, A, C.
     */
    private void setFailOverNodes(Exchange exc,Node dispatchedNode) {

        if (! super.isFailOver()) {
            return;
        }
        Node prevNode = (Node) exc.getProperty("prevDispatchedNode");
        if(prevNode != null && !prevNode.equals(dispatchedNode) ) {
            exc.getDestinations().add(prevNode.getDestinationURL(exc));
        }
        for (Node ep : getEndpoints()) {
            if (!ep.equals(dispatchedNode) && !ep.equals(prevNode)) {
                exc.getDestinations().add(ep.getDestinationURL(exc));
            }
        }

    }

    /**
     * Removing each field first leaves exactly one value per field, set by the balancer rather
     * than by the incoming request.
     */
    private void addBalancerHeaders(Exchange exc) throws Exception {
        Header header = exc.getRequest().getHeader();
        header.removeFields("accessGateway");
        header.removeFields("LB_DIRECT");
        header.removeFields("LB_prevNode_Host");
        header.removeFields("LB_prevNode_Port");
        header.add(new HeaderField("accessGateway", balancerHeaderValue));
        header.add("LB_DIRECT", isForwarded(exc));
        setPrevDispatchedNodeInHeaders(exc);
    }

    private void setPrevDispatchedNodeInHeaders(Exchange exc) throws Exception {

        Message msg = exc.getRequest();

        // Reset first, so a value from earlier on this exchange never survives when the session is
        // gone.
        exc.setProperty("prevDispatchedNode",null);

        Header header = exc.getRequest().getHeader();
        String sessionId = getSessionId(msg);
        Session s = null;
        if (sessionId != null) {
            s = getSession(sessionId);
        }

        // With no session, both fields are still sent, with empty values.
        if (s == null) {
            header.add(new HeaderField("LB_prevNode_Host", ""));
            header.add(new HeaderField("LB_prevNode_Port", ""));
            return;
        }

        Node node = s.getNode();

        header.add(new HeaderField("LB_prevNode_Host",node.getHost()));
        header.add(new HeaderField("LB_prevNode_Port",String.valueOf(node.getPort())));

        exc.setProperty("prevDispatchedNode",node);
    }

    public void addSession2Cluster(String sessionId, Node node) {
        super.getClusterManager().addSession2Cluster(sessionId, BalancerUtil.getSingleClusterNameOrDefault(getClusterManager()), node);
    }

    private String isForwarded(Exchange exc) {

        String val = "false";
        try {
            String headerVal = exc.getRequest().getHeader().getXForwardedFor();

            if(headerVal == null) {
                headerVal = exc.getRequest().getHeader().getFirstValue(ProxyUtil.getCustomRemoteIpHeader());
            }

            if(headerVal == null || headerVal.equalsIgnoreCase(exc.getRemoteAddrIp())) {
                val = "true";
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO,"");
        }
        return val;
    }

    public ADSCustomDispatchStrategy getCustomStrategy() {
        return customStrategy;
    }

    public void setCustomStrategy(ADSCustomDispatchStrategy strategy) {
        this.customStrategy = strategy;
    }
    
    public void setResourceBundle(ADSResourceBundle resourceBundle){
        this.rb = resourceBundle;
    }
    
     public void setADSJsessionExtractor(ADSJSESSIONIDExtractor extractor){
        this.extractor = extractor;
    }
    
    public void setBalancerHeaderValue(String balancerHeaderValue){
        this.balancerHeaderValue = balancerHeaderValue;
    }

    public void persistStickeySession(boolean val){
        this.persistStickeySession = val;
    }
    
    public void updateCustomStrategyValues() {
        this.customStrategy.updateValues();
    }
    
    /**
     * Node lookup by host and port in the same single/default cluster used for sessions.
     */
    public Node getNode(String nodeHost, int nodePort) {
        return getClusterManager().getNode(BalancerUtil.getSingleClusterNameOrDefault(getClusterManager()), nodeHost, nodePort);
    }

    /**
     * Reuses the checker installed by the constructor; the cast needs that checker to still be a
     * NodeOnlineChecker.
     */
    public void setSSLEnabled(boolean isSSLEnabled) {
        NodeOnlineChecker nodeOnlineChecker = (NodeOnlineChecker) super.getNodeOnlineChecker();
        nodeOnlineChecker.setSSLEnabled(isSSLEnabled);
        nodeOnlineChecker.setRetryTimeInSeconds(10);
        super.setNodeOnlineChecker(nodeOnlineChecker);
        this.isSSLEnabled = isSSLEnabled;
    }

    /**
     * After the inherited abort handling, 500/502 responses are inspected. Reachability and DNS
     * failures get the connection-failed page. An SSL handshake marker gets its own page, which is
     * written and flushed to the client here, with send time and statistics recorded. Any
     * exception, such as when no resource bundle is set, is logged rather than thrown.
     */
    @Override
    public void handleAbort(Exchange exc) {
        super.handleAbort(exc);
        try{
            if (exc.getResponse().getStatusCode() == 502 || exc.getResponse().getStatusCode() == 500) {
                String response = exc.getResponse().getBodyAsStringDecoded();
                if (isReverseProxyErrorResponse(response)) {
                    exc.setResponse(Response.ResponseBuilder.newInstance().contentType("text/html;charset=UTF-8").body("<!DOCTYPE html>\n" + rb.getString("ads.reverseproxy.error_page.html.connection_failed")).build());
                } else if (response.contains("SSL_HANDSHAKE_EXCEPTION")) {
                    // write the error page straight to the client connection
                    exc.setResponse(Response.ResponseBuilder.newInstance().contentType("text/html;charset=UTF-8").body("<!DOCTYPE html>\n" + rb.getString("ads.reverseproxy.error_page.html.ssl_handshake_failure")).build());
                    HttpServerHandler serverHandler = (HttpServerHandler) exc.getHandler();
                    exc.getResponse().write(serverHandler.getSrcOut(), false);
                    serverHandler.getSrcOut().flush();
                    exc.setTimeResSent(System.currentTimeMillis());
                    exc.collectStatistics();
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception in ADSLoadBalancingInterceptor.handleAbort()",e);
        }
    }
    
    /**
     * Matches the body text of an unreachable target or an unresolvable host name, checking both
     * phrases of each message.
     */
    private static boolean isReverseProxyErrorResponse(String response) {
        return (response.contains("Target") && response.contains("is not reachable")) || (response.contains("Target host") && response.contains("is unknown. DNS was unable to resolve host name."));
    }
}
