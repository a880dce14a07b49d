/*
 * Routes each request to a backend node, asking a custom dispatch strategy first and falling back
 * to cookie-session stickiness and the inherited dispatching strategy. Before dispatch,
 * handleRequest rejects CONNECT, rewrites gateway, forwarding and previous-node headers, and
 * records the previous node as an exchange property that the dispatch and failover steps read. The
 * chosen node becomes the first destination, and when failover is on the remaining nodes follow
 * it. On the response, a client without a sticky cookie gets one and a session bound to the node,
 * and the custom strategy then sees the exchange. handleAbort swaps certain 500/502 bodies for
 * localized error pages.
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
	 * One logger named "LBLogger", shared by every instance.
	 */
	protected static Logger logger = Logger.getLogger("LBLogger");
	/**
	 * Source of error page text; while it is null, handleRequest uses a fixed English page
	 * instead.
	 */
	private ADSResourceBundle rb = null;
	protected boolean isSSLEnabled;
	/**
	 * Consulted before stickiness on every request; setCustomStrategy can replace it.
	 */
	protected ADSCustomDispatchStrategy customStrategy = new ADSCustomDispatchStrategy();
	protected ADSJSESSIONIDExtractor extractor = null;
	/**
	 * Written into the accessGateway header of every request; stays null until set.
	 */
	protected String balancerHeaderValue = null;
	/**
	 * When true, new sessions are not passed to ADSClusterStickySessionHandler.
	 */
	protected boolean persistStickeySession;

	/**
	 * Installs a NodeOnlineChecker with the same SSL flag and a 10-second retry time;
	 * setSSLEnabled reapplies the same settings.
	 */
	public ADSLoadBalancingInterceptor(boolean isSSLEnabled) {
		NodeOnlineChecker checker = new NodeOnlineChecker();
		checker.setSSLEnabled(isSSLEnabled);
		checker.setRetryTimeInSeconds(10);

		super.setNodeOnlineChecker(checker);
		this.isSSLEnabled =isSSLEnabled;
	}

	@Override
	public Outcome handleRequest(Exchange exc) throws Exception {

		if ("websocket".equalsIgnoreCase(exc.getRequest().getHeader().getFirstValue("Upgrade"))) {
			exc.setProperty("use-websocket", Boolean.TRUE);
		}

		// CONNECT is answered with 403 before any header is touched or any node is chosen.
		if (exc.getRequest().isCONNECTRequest()) {
			exc.setResponse(Response.forbidden("Unsupported Request").build());
			return Outcome.ABORT;
		}

		// Must run before dispatch, because it sets the prevDispatchedNode property that the
		// custom dispatch and setFailOverNodes read.
		addBalancerHeaders(exc);

		// The constructor installs a checker, so normally every request is flagged for node
		// tracking and restores nodes before a node is chosen.
		if (super.getNodeOnlineChecker() != null ) {
			exc.setProperty("TRACK_NODE_STATUS", true);
			super.getNodeOnlineChecker().putNodesBackUp();
		}
		Node dispatchedNode;
		try {
			dispatchedNode = getDispatchedNode(exc);
			// The custom strategy returns null when it picks nothing or picks a node that is down,
			// or when it throws; only then does dispatch fall back to session stickiness and the
			// base strategy.
			if (dispatchedNode == null) {
				dispatchedNode = getDispatchedNode(exc.getRequest(), exc);
			}
		} catch (EmptyNodeListException e) {
			logger.log(Level.SEVERE, "No Node found.");
			if (rb != null) {
				exc.setResponse(Response.ResponseBuilder.newInstance().contentType("text/html;charset=UTF-8")
						.body("<!DOCTYPE html>\n" + rb.getString("ads.reverseproxy.error_page.html.connection_failed"))
						.build());
			} else {
					exc.setResponse(Response.ResponseBuilder.newInstance().contentType("text/html;charset=UTF-8")
					.body("<!DOCTYPE html>\nConnection failed. Please contact your administrator.").build());

			}
			return Outcome.ABORT;
		}
		dispatchedNode.incCounter();
		dispatchedNode.addThread();
		// handleResponse reads the node back from this property.
		exc.setProperty("dispatchedNode", dispatchedNode);

		exc.setOriginalRequestUri(dispatchedNode.getDestinationURL(exc));
		// Clearing first makes the chosen node the sole, and thus first, destination before
		// failover entries are appended.
		exc.getDestinations().clear();
		exc.getDestinations().add(dispatchedNode.getDestinationURL(exc));

		setFailOverNodes(exc, dispatchedNode);

		// Stores a copy, so later changes to the live destination list do not alter this snapshot.
		exc.setProperty("DESTINATIONS", new ArrayList<>(exc.getDestinations()));
		return Outcome.CONTINUE;
	}


	@Override
	public Outcome handleResponse(Exchange exc) throws Exception {
		Response response = exc.getResponse();
		Request request = exc.getRequest();
		// The extractor has to be set before any response is handled, since it is used here
		// without a check; the cookie is read from the request.
		String adsLBSessionId = request.getHeader().getFirstCookie(extractor.getStickyCookieName());
		Node dispatchedNode = (Node)(exc.getProperty("dispatchedNode"));
		if (adsLBSessionId == null) {
			// A UUID with its four dashes removed gives a 32-character hex id.
			adsLBSessionId = UUID.randomUUID().toString().replace("-", "");
			// The secure flag is added only when SSL is enabled and the extractor allows secure
			// cookies; with both true the cookie ends "HttpOnly; secure;".
			response.getHeader().add("Set-Cookie", extractor.getStickyCookieName()+"="+adsLBSessionId + ";path=/;HttpOnly" + ((isSSLEnabled && extractor.isSecureCookieEnabled()) ? "; secure;"  : "" ));
			getClusterManager().addSession2Cluster(adsLBSessionId,
					BalancerUtil.getSingleClusterNameOrDefault(getClusterManager()), dispatchedNode);
			if(!persistStickeySession) {
				ADSClusterStickySessionHandler.storeClusterStickeySession(adsLBSessionId,dispatchedNode.getHost(),dispatchedNode.getPort());
			}
		}

		customStrategy.handleResponse(this, exc);
		// Stays empty when the original URI cannot be parsed, so the log line still prints.
		String url = "";
		try {
			url = new URL(exc.getOriginalRequestUri()).getPath();
		} catch (Exception e) {
			logger.log(Level.INFO,"Error parsing url");
		}
		logger.log(Level.INFO,"Request dispatched to node : {0} Req URI : {1}} IP Address : {2}", new Object[] {dispatchedNode.toString(),url, exc.getRemoteAddrIp()});
		return super.handleResponse(exc);
	}
	
	/**
	 * Without a session id, the base strategy picks freely. Otherwise, a missing session or one
	 * whose node is down gets a freshly dispatched node bound to that id, and the session is then
	 * marked used and its node returned.
	 */
	private Node getDispatchedNode(Message msg, Exchange exc) throws Exception {
		Node node;
		String sessionId = getSessionId(msg);

		if (sessionId == null) {
			logger.log(Level.FINE, "no session id found.");
			node = super.getDispatchingStrategy().dispatch(this, exc);
			return node;
		}

		Session s = getSession(sessionId);
		if(s == null) {
			logger.log(Level.FINE, "no session found for id {0}", sessionId);
		}
	

		if (s == null || s.getNode().isDown()) {

			String mssg = "assigning new node for session id " + sessionId
					+ ((s != null) ? (" (old node was " + s.getNode() + ")") : "");
			logger.log(Level.FINE, "{0}", mssg);

			addSession2Cluster(sessionId, super.getDispatchingStrategy().dispatch(this, exc));
		}

		// Read again, because the session may just have been created or rebound above.
		s = getSession(sessionId);
		s.used();

		return s.getNode();
	}

	private Session getSession(String sessionId) {
		return getClusterManager().getSessions(BalancerUtil.getSingleClusterNameOrDefault(getClusterManager()))
				.get(sessionId);
	}

	/**
	 * Returns null when no session id extractor is configured, which disables stickiness.
	 */
	private String getSessionId(Message msg) throws Exception {
		if (super.getSessionIdExtractor() == null) {
			return null;
		}

		return super.getSessionIdExtractor().getSessionId(msg);
	}

	/**
	 * Returns null if the custom strategy picks nothing or a down node. If dispatch itself throws,
	 * the exception is logged and null is returned; an exception after a node was chosen still
	 * returns that node.
	 */
	private Node getDispatchedNode(Exchange exc) throws Exception {
		Node dispatchedNode = null;
		try {
			Message msg = exc.getRequest();
			dispatchedNode = customStrategy.dispatch(this, exc);
			if(dispatchedNode == null || dispatchedNode.isDown()) {
				return null;
			}
			Node prevNode = (Node) exc.getProperty("prevDispatchedNode");
			// A match means setPrevDispatchedNodeInHeaders found a session for this request, so it
			// is refreshed; any other node marks the exchange as redirected.
			if(dispatchedNode.equals(prevNode)) {
				Session s = getSession(getSessionId(msg));
				s.used();
			}else {
				exc.setProperty("redirected", true);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Error forwording to node ",e);
		}
		
		return dispatchedNode;
	}

	/**
	 * Order is: the chosen node, then the previous node if it differs, then every other endpoint
	 * once. Example: endpoints A, B, C, chosen B, previous A give destinations B, A, C.
	 */
	private void setFailOverNodes(Exchange exc, Node dispatchedNode) {
		if (!super.isFailOver()) {
			return;
		}
		Node prevNode = (Node) exc.getProperty("prevDispatchedNode");
		if (prevNode != null && !prevNode.equals(dispatchedNode)) {
			exc.getDestinations().add(prevNode.getDestinationURL(exc));
		}
		for (Node ep : getEndpoints()) {
			if (!ep.equals(dispatchedNode) && !ep.equals(prevNode)) {
				exc.getDestinations().add(ep.getDestinationURL(exc));
			}
		}
	}
	

	/**
	 * Existing values are removed first, so only the values set here reach the backend.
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
		// Reset first, so a value from earlier handling of this exchange cannot survive a request
		// that has no session.
		exc.setProperty("prevDispatchedNode", null);
		Header header = exc.getRequest().getHeader();
		String sessionId = getSessionId(msg);
		Session s = null;

		if (sessionId != null) {
			s = getSession(sessionId);
		}

		// Without a session, both headers are sent as empty strings rather than left out.
		if (s == null) {
			header.add(new HeaderField("LB_prevNode_Host", ""));
			header.add(new HeaderField("LB_prevNode_Port", ""));
			return;
		}

		Node node = s.getNode();
		header.add(new HeaderField("LB_prevNode_Host", node.getHost()));
		header.add(new HeaderField("LB_prevNode_Port", String.valueOf(node.getPort())));
		exc.setProperty("prevDispatchedNode", node);
	}

	public void addSession2Cluster(String sessionId, Node node) {
		super.getClusterManager().addSession2Cluster(sessionId,
				BalancerUtil.getSingleClusterNameOrDefault(getClusterManager()), node);
	}
	
	private String isForwarded(Exchange exc) {
		String val = "false";
		try {
			String headerVal = exc.getRequest().getHeader().getXForwardedFor();
			if(headerVal == null) {
				// X-Forwarded-For takes precedence; the configured custom remote-IP header is only
				// a fallback.
				headerVal = exc.getRequest().getHeader().getFirstValue(ProxyUtil.getCustomRemoteIpHeader());
			}
			if (headerVal == null || headerVal.equalsIgnoreCase(exc.getRemoteAddrIp())) {
				val = "true";
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"");
		}
		return val;
	}
	public ADSCustomDispatchStrategy getCustomStrategy() {
		return customStrategy;
	}

	public void setCustomStrategy(ADSCustomDispatchStrategy strategy) {
		customStrategy = strategy;
	}

	public void setResourceBundle(ADSResourceBundle resourceBundle) {
		rb = resourceBundle;
	}

	public void setADSJsessionExtractor(ADSJSESSIONIDExtractor extractor) {
		this.extractor = extractor;
	
	}

	public void setBalancerHeaderValue(String balancerHeaderValue) {
		this.balancerHeaderValue = balancerHeaderValue;
	}

	public void persistStickeySession(boolean val) {
		persistStickeySession = val;
	}

	public void updateCustomStrategyValues() {
		customStrategy.updateValues();
	}

	/**
	 * Looks the node up in the single cluster, or in the default cluster.
	 */
	public Node getNode(String nodeHost, int nodePort) {
		return getClusterManager().getNode(BalancerUtil.getSingleClusterNameOrDefault(getClusterManager()),nodeHost,nodePort);
	}

	/**
	 * Reconfigures the checker already installed, which must be a NodeOnlineChecker for the cast
	 * to succeed.
	 */
	public void setSSLEnabled(boolean isSSLEnabled) {
		NodeOnlineChecker checker = (NodeOnlineChecker)super.getNodeOnlineChecker();
		checker.setSSLEnabled(isSSLEnabled);
		checker.setRetryTimeInSeconds(10);
		super.setNodeOnlineChecker(checker);
		this.isSSLEnabled =isSSLEnabled;	
	}

	
	@Override
	public void handleAbort(Exchange exc) {
		super.handleAbort(exc);
		try {
			if(exc.getResponse().getStatusCode() == 502 || exc.getResponse().getStatusCode() == 500) {
				String response = exc.getResponse().getBodyAsStringDecoded();
				if(isReverseProxyErrorResponse(response)) {
					exc.setResponse(Response.ResponseBuilder.newInstance().contentType("text/html;charset=UTF-8")
							.body("<!DOCTYPE html>\n" + rb.getString("ads.reverseproxy.error_page.html.connection_failed"))
							.build());
				}else if (response.contains("SSL_HANDSHAKE_EXCEPTION")) {
						// The SSL handshake page is written and flushed directly to the client
						// connection, and the send time and statistics are recorded here.
						exc.setResponse(Response.ResponseBuilder.newInstance().contentType("text/html;charset=UTF-8")
								.body("<!DOCTYPE html>\n" + rb.getString("ads.reverseproxy.error_page.html.ssl_handshake_failure"))
								.build());
						
						// Write the error page straight to the client connection
						HttpServerHandler serverHandler = (HttpServerHandler)exc.getHandler();
						exc.getResponse().write(serverHandler.getSrcOut(), false);
						serverHandler.getSrcOut().flush();
						exc.setTimeResSent(System.currentTimeMillis());

						exc.collectStatistics();
				}					
			}
			
		} catch (Exception e) {			
			logger.log(Level.SEVERE, "Exception in ADSLoadBalancingInterceptor.handleAbort()", e);
		}
	}

	/**
	 * Matches the texts of the unreachable-target and unresolved-host error messages.
	 */
	private static boolean isReverseProxyErrorResponse(String response) {
		return (response.contains("Target") && response.contains("is not reachable")) || 
				(response.contains("Target host") && response.contains("is unknown. DNS was unable to resolve host name."));
	}
}
