/*
 * Lets one proxy host serve several backends, each under its own path prefix (context).
 * setContextVSProduct fills the context list and the context-to-backend map. handleRequest uses
 * them to pick a backend by URI prefix, strip the prefix, point the exchange destination at that
 * backend, and rewrite encoded hosts and the Referer and Destination headers. handleResponse works
 * in the other direction: it re-prefixes same-host 302/303 redirects with the context, and
 * replaceBody swaps backend host strings in text bodies for the proxy's host plus context, using
 * both contextVSProduct and urlVSContext. Both setters must run before responses are handled,
 * since replaceBody iterates both maps.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.Outcome;
import com.predic8.membrane.core.ws.relocator.Relocator;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContextBasedInterceptor extends ReverseProxyInterceptor {

	private static final String HOST = "HOST";
	private static final String PORT = "PORT";
	private static final String SCHEME = "SCHEME";
	private static final String ACCESSURL = "ACCESSURL";
	private static final String HOST_PORT = "HOST_PORT";

	private Map<String, String> urlVSContext;
	/**
	 * Maps a context to a backend base URL. The caller's map itself is stored, and
	 * setContextVSProduct adds a "" key to it that copies the "/" entry, so lookups with an empty
	 * matchingContext succeed.
	 */
	private Map<String, String> contextVSProduct;
	/**
	 * Holds the non-root contexts in the map's key order. handleRequest takes the first prefix
	 * match, so with nested contexts such as /a and /a/b, order decides which one gets /a/b/x.
	 */
	private ArrayList<String> contexts = new ArrayList<String>();
	/**
	 * True when the map has a "/" key; unmatched requests then fall back to the root backend
	 * instead of getting a 400.
	 */
	private Boolean hasEmptyContext = false;

	/**
	 * Set the mapping between context and url
	 *
	 * @param productMap
	 */
	public void setContextVSProduct(Map<String, String> productMap) {
		String emptyContextURL = null;
		this.contextVSProduct = productMap;
		// Cleared and rebuilt on each call so contexts from an earlier map don't linger.
		contexts.clear();
		hasEmptyContext = false;
		for (String key : productMap.keySet()) {
			if (key.equals("/")) {
				hasEmptyContext = true;
				emptyContextURL = productMap.get(key);
			} else {
				contexts.add(key);
			}
		}
		if (hasEmptyContext) {
			// The put happens after the loop; adding a key while iterating keySet would break the
			// iteration.
			productMap.put("", emptyContextURL);
		}
	}

	/**
	 * Remove the context
	 *
	 * @param context
	 *            context to be removed. Eg: /context1
	 */
	public void removeContext(String context) {
		// Removes the context from both the map and the list so request routing and body rewriting
		// agree. Removing "/" leaves hasEmptyContext and the "" key as they were.
		contextVSProduct.remove(context);
		contexts.remove(context);
	}

	/**
	 * Update the context with the url provided
	 *
	 * @param context
	 *            Eg: /context1
	 * @param url
	 *            Eg: http://hostname:port
	 */
	public void updateContext(String context, String url) {
		// Only the map changes, not the contexts list. An existing context gets the new URL at
		// once, but a new context is matched by handleRequest only after setContextVSProduct runs
		// again.
		contextVSProduct.put(context, url);
	}

	/**
	 * Set the mapping between url and context
	 *
	 * @param urlContextMap
	 */
	public void setURLVSContext(Map<String, String> urlContextMap) {
		// Stored as given; replaceBody reads it on every response.
		this.urlVSContext = urlContextMap;
	}

	/**
	 * Constructor for CBIC
	 */
	public ContextBasedInterceptor() {
		// name is inherited; so is initSSLContext, whose sslContext handleRequest attaches to
		// https exchanges.
		this.name = "ContextBasedInterceptor";
		initSSLContext();
	}

	@Override
	public Outcome handleRequest(Exchange exc) throws Exception {
		try {
			// Without a request there is nothing to route.
			if (exc.getRequest() == null) {
				return Outcome.CONTINUE;
			}

			handleRequestCookie(exc);
			// Marks the forwarded request; ReverseProxyAction.checkIsRequestFromReverseProxy
			// refuses admin calls that carry this header.
			exc.getRequest().getHeader().setValue("ReverseProxy", "true");

			String referer = exc.getRequest().getHeader().getFirstValue("Referer");
			String targetString = exc.getDestinations().get(0);
			// Computed from the original destination here, then recomputed from the chosen backend
			// further down.
			HashMap<String, String> targetURLDetails = getURLDetails(targetString);

			int localPort = exc.getHandler().getLocalPort();
			String refererScheme = getProtocol(exc);
			// The port is left out on 80 and 443: Host h on port 8443 gives "h:8443", and on 443
			// just "h".
			String refererHost = (localPort == 80 || localPort == 443) ? exc.getOriginalHostHeaderHost()
					: (exc.getOriginalHostHeaderHost() + ":" + localPort);
			String fullRefererHost = refererScheme + "://" + refererHost;
			String requestURI = exc.getRequest().getUri();

			/* Finding the product context from request uri */

			boolean isContextMatchExists = false;
			String matchingContext = "";
			for (String context : contexts) {
				// Matches the context as a whole path segment. For context /crm, the URIs /crm,
				// /crm/x and /crm?a=1 match, but /crmx does not.
				if (requestURI.startsWith(context + "/") || requestURI.startsWith(context + "?") || (requestURI.equals(context))) {
					isContextMatchExists = true;
					matchingContext = context;
					break;
				}
			}

			// An unmatched URI is first tried against the Referer, unless it contains
			// ignoreReferer or ADS_SECURITY_TOKEN. After that the root backend takes it, or the
			// client gets 400 when there is no "/" context.
			if (!isContextMatchExists) {
				// No context match is found
				if (!(requestURI.contains("ignoreReferer") || requestURI.contains("ADS_SECURITY_TOKEN"))) {
					// Compare with referrer, in case the context is not available (Like src, static files etc...)
					for (String context : contexts) {
						String refererWithContext = fullRefererHost + context;
						if (!isContextMatchExists && referer != null && (referer.equals(refererWithContext) || referer.startsWith(refererWithContext + "/") || referer.startsWith(refererWithContext + "?"))) {
							exc.setResponse(Response.redirect(context + requestURI, false).build());
							return Outcome.RETURN;
						}
					}
				}
				
				if (!hasEmptyContext) {
					exc.setResponse(Response.badRequest().build());
					return Outcome.RETURN;
				} else {
					// The empty context selects the "" key that setContextVSProduct added for "/".
					matchingContext = "";
				}
			}
			// Strips the prefix, so /crm/list?x=1 becomes /list?x=1; the empty context leaves the
			// URI unchanged. replaceFirst treats the context as a regex.
			requestURI = requestURI.replaceFirst(matchingContext, "");

			// A bare /crm becomes "" and then "/"; /crm?a=1 becomes "?a=1" and then "/?a=1".
			if (!requestURI.startsWith("/")) {
				requestURI = "/" + requestURI;
			}

			// Carries the context with the request so handleResponse can re-prefix redirects; the
			// value is empty for the root backend.
			exc.getRequest().getHeader().setValue("ProductContext", matchingContext);
			exc.getRequest().setUri(requestURI);
			exc.setOriginalRequestUri(requestURI);

			// Get the destination context and modify the current destination accordingly
			String productTarget = contextVSProduct.get(matchingContext).toLowerCase();
			targetString = productTarget + requestURI;
			targetURLDetails = getURLDetails(targetString);
			exc.getDestinations().set(0, targetString);

			// Replace the host or so with original context based referrer
			String encodedHost = URLEncoder.encode((refererHost + "/"), "utf-8");
			String fullEncodedHost = URLEncoder.encode(fullRefererHost, "utf-8");
			String replaceString = targetURLDetails.get(HOST);
			String fullReplaceString = targetURLDetails.get(ACCESSURL);

			// Only when the encoded proxy host appears in the URI are the encoded proxy URL and
			// host swapped for the backend's, and the context is then removed from both the
			// encoded and plain paths.
			if (requestURI.contains(encodedHost)) {
				// Replacing All Occurrences Ignoring Case
				String replacedRequestURI = requestURI.replaceAll("(?i)" + fullEncodedHost, URLEncoder.encode(fullReplaceString, "utf-8"));
				replacedRequestURI = replacedRequestURI.replaceAll("(?i)" + encodedHost, URLEncoder.encode((replaceString + "/"), "utf-8"));
				replacedRequestURI = replacedRequestURI.replace(URLEncoder.encode((matchingContext + "/"),"utf-8"), URLEncoder.encode("/","utf-8"));
				replacedRequestURI = replacedRequestURI.replace((matchingContext + "/"), "/");
				replacedRequestURI = replacedRequestURI.replace(URLEncoder.encode((matchingContext + "?"),"utf-8"), URLEncoder.encode("?","utf-8"));
				replacedRequestURI = replacedRequestURI.replace((matchingContext + "?"), "?");

				// Splices the rewritten URI into targetString, so the backend base built above is
				// kept.
				targetString = targetString.replace(requestURI, replacedRequestURI);
				exc.getDestinations().set(0, targetString);
			}

			// Set or explicitly cleared on each request according to the chosen backend's scheme.
			if (targetString.toLowerCase().startsWith("https")) {
				exc.setProperty("SSL_CONTEXT", sslContext);
			} else {
				exc.setProperty("SSL_CONTEXT", null);
			}

            if (referer != null) {
                // This will replace referrer uri, https, host name / context in the request.
				referer = referer.replace(fullRefererHost, fullReplaceString);
				referer = referer.replace(refererHost, replaceString);
				referer = referer.replace(matchingContext + "/", "/");
				referer = referer.replace(matchingContext + "?", "?");

				exc.getRequest().getHeader().setValue("Referer", referer);
			}

			// A Destination header, as sent by WebDAV COPY and MOVE, is rewritten only when it is
			// an absolute URL pointing at the proxy itself.
			String destination = exc.getRequest().getHeader().getFirstValue("Destination");
			if (destination == null) {
				return Outcome.CONTINUE;
			}
			// Fall through
			if (!destination.contains("://")) { // destination is absolute path
				return Outcome.CONTINUE;
			}
			// Fall through
			if (!isSameSchemeHostAndPort(getProtocol(exc) + "://" + exc.getRequest().getHeader().getHost(), destination)) {
				// destination on another host
				return Outcome.CONTINUE;
			}
			// Fall through
			if (!exc.getDestinations().isEmpty()) {
				// Points it at the chosen backend's scheme, host and port; PORT is -1 when the
				// backend URL has no explicit port.
				exc.getRequest().getHeader().setValue("Destination", Relocator.getNewLocation(destination, targetURLDetails.get(SCHEME), targetURLDetails.get(HOST), Integer.parseInt(targetURLDetails.get(PORT)), ""));
				return Outcome.CONTINUE;
			} else {
				exc.getRequest().getHeader().setValue("Destination", new URL(destination).getFile());
			}
		} catch (Exception e) {
			// The trace is printed and the exception rethrown, so the exchange still fails with
			// the original exception.
			e.printStackTrace();
			throw e;
		}
		return Outcome.CONTINUE;
	}

	@Override
	public Outcome handleResponse(Exchange exc) throws Exception {

		if (exc.getResponse() == null) {
			return Outcome.CONTINUE;
		}

		int responseCode = exc.getResponse().getStatusCode();

		// Backend redirects to the backend's own host are re-prefixed with the product context,
		// and ignoreReferer is added so the next request skips the referer redirect; redirects
		// to another host are left as they are.
		if (responseCode == 302 || responseCode == 303) {

			String contextPath = getContextPath(exc.getDestinations().get(0));
			String productContext = exc.getRequest().getHeader().getFirstValue("ProductContext");
			String redirectLocation = exc.getResponse().getHeader().getFirstValue("Location");

			boolean isExternalRedirect = false;
			// An absolute Location on the backend's host is cut to its path and query so it can be
			// re-prefixed. A different host marks it external and leaves it unchanged.
			if (redirectLocation.toLowerCase().startsWith("http")) {
				URL redirectURL = new URL(redirectLocation);
				isExternalRedirect = !redirectURL.getHost().equalsIgnoreCase(new URL(exc.getDestinations().get(0)).getHost());
				if (!isExternalRedirect) {
					redirectLocation = redirectURL.getFile();
				}
			}

			// A relative location such as next.do that does not mention the backend's first
			// segment gets that segment appended to the context; for example, /crm becomes
			// /crm/app.
			if (!redirectLocation.startsWith("/") && !redirectLocation.contains(contextPath)) {
				productContext += contextPath;
			}

			// Example: Location /list with context /crm is not external and lacks /crm, so it
			// becomes /crm/list?ignoreReferer=true.
			if (productContext != null && !isExternalRedirect && (!redirectLocation.contains(productContext) || productContext.equals(""))) {
				if (redirectLocation.startsWith("/")) {
					redirectLocation = productContext + redirectLocation;
				} else {
					redirectLocation = productContext + "/" + redirectLocation;
				}

				if (!redirectLocation.contains("ignoreReferer")) {
					// Joined with & when a query already exists, and added only once.
					redirectLocation += (redirectLocation.contains("?") ? "&" : "?") + "ignoreReferer=true";
				}

				exc.getResponse().getHeader().setValue("Location", redirectLocation);
			}
		}

		handleResponseCookie(exc);

		replaceBody(exc);

		// Any remaining absolute Location on the backend's own scheme, host and port is cut to its
		// path only when no original Host header was recorded.
		String location = exc.getResponse().getHeader().getFirstValue("Location");
		if (location == null) {
			return Outcome.CONTINUE;
		}
		// Fall through
		if (!location.contains("://")) { // destination is absolute path
			return Outcome.CONTINUE;
		}
		// Fall through
		if (!isSameSchemeHostAndPort(location, exc.getDestinations().get(0))) {
			// destination on another host
			return Outcome.CONTINUE;
		}
		// Fall through
		if (exc.getOriginalHostHeaderHost() != null) {
			return Outcome.CONTINUE;
		} else {
			exc.getResponse().getHeader().setValue("Location", new URL(location).getFile());
		}

		return Outcome.CONTINUE;
	}

	/**
	 * Rewrites backend host URLs in the response body to the proxy's host and context.
	 * 
	 * @param exc
	 * @throws IOException
	 * @throws Exception
	 */
	private void replaceBody(Exchange exc) throws IOException, Exception {
		// Passes through untouched: images, attachment or inline dispositions, and paths with an
		// extension other than .do. So /style.css is skipped, while /list.do and /list are
		// rewritten.
		if (exc.getResponse().isImage()) {
			return;
		}
		String contentDisposition = exc.getResponse().getHeader().getFirstValue("content-disposition");
		contentDisposition = contentDisposition != null ? contentDisposition.toLowerCase() : "";

		if (contentDisposition.contains("attachment") || contentDisposition.contains("inline")) {
			return;
		}

		String requestURI = exc.getRequestURI();
		String requestPath = requestURI.split("\\?")[0];

		if (requestPath.contains(".") && !requestPath.contains(".do")) {
			return;
		}

		Message res = exc.getResponse();

		// Unlike refererHost in handleRequest, the port is always included here, for example
		// h:443.
		String replaceString = exc.getOriginalHostHeaderHost() + ":" + exc.getHandler().getLocalPort();
		String fullReplaceString = getProtocol(exc) + "://" + replaceString;

		// The body is read with its content encoding undone, which is why Content-Encoding is
		// removed after the plain text is written back.
		String responseString = res.getBodyAsStringDecoded();

		for (String productContext : contextVSProduct.keySet()) {
			String fullHost = contextVSProduct.get(productContext);
			// Values must contain "://", or hostSplit[1] throws.
			String[] hostSplit = fullHost.split("://");
			String hostScheme = hostSplit[0];
			String host = hostSplit[1];

			// Replacing All Occurrences Ignoring Case
			responseString = responseString.replaceAll("(?i)" + fullHost, fullReplaceString + productContext);
			responseString = responseString.replaceAll("(?i)" + host, replaceString + productContext);

			if (host.endsWith(":443") || host.endsWith(":80")) {
				String hostPart = host.split(":")[0];
				responseString = responseString.replaceAll(hostScheme + "://" + hostPart + "/", fullReplaceString + "/");
			}
		}
		// Applies the same three replacements driven by urlVSContext, running on text already
		// rewritten by the pass above.
		for (String fullHost : urlVSContext.keySet()) {
			String productContext = urlVSContext.get(fullHost);
			String[] hostSplit = fullHost.split("://");
			String hostScheme = hostSplit[0];
			String host = hostSplit[1];

			// Replacing All Occurrences Ignoring Case
			responseString = responseString.replaceAll("(?i)" + fullHost, fullReplaceString + productContext);
			responseString = responseString.replaceAll("(?i)" + host, replaceString + productContext);

			if (host.endsWith(":443") || host.endsWith(":80")) {
				String hostPart = host.split(":")[0];
				responseString = responseString.replaceAll(hostScheme + "://" + hostPart + "/", fullReplaceString + "/");
			}
		}

		// Modify meta refresh
		responseString = replaceMetaRefresh(responseString);

		// Encoded back using the response's charset.
		res.setBodyContent(responseString.getBytes(res.getCharset()));
		res.getHeader().removeFields("Content-Encoding");
	}

	private String getContextPath(String urlString) {
		String result = "";
		try {
			URL url = new URL(urlString);
			String path = url.getPath();

			// Searches for a slash from index 1: /app/x gives /app, while /app or / gives "". A
			// malformed URL prints its trace and gives "".
			int contextIndex = path.indexOf("/", 1);
			if (contextIndex > 0) {
				result = path.substring(0, contextIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private HashMap<String, String> getURLDetails(String urlString) {
		HashMap<String, String> result = new HashMap<String, String>();

		try {
			URL url = new URL(urlString);
			result.put(HOST, url.getHost().toLowerCase());
			result.put(PORT, "" + url.getPort());
			result.put(SCHEME, url.getProtocol());

			String accessURL = result.get(SCHEME) + "://" + result.get(HOST);
			String hostPort = result.get(HOST);

			if (url.getPort() != -1 && url.getPort() != url.getDefaultPort()) {
				accessURL += ":" + result.get(PORT);
				hostPort += ":" + result.get(PORT);
			}

			result.put(ACCESSURL, accessURL);
			result.put(HOST_PORT, hostPort);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
