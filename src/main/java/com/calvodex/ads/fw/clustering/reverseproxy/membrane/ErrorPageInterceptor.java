/*
 * Blocks requests while the static isRestrictRouting flag is on: every URI except the two cluster
 * endpoints gets an HTML error page, built from the shared resource bundle, with status 500, and
 * the exchange is aborted. Otherwise the request goes on to the base handler.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.membrane;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Request;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Outcome;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorPageInterceptor extends AbstractInterceptor {
	private static Logger logger = Logger.getLogger("LBLogger");
	public static ADSResourceBundle rb = null;
	public static boolean isRestrictRouting = false;
	private static final String HEALTH_CHECK_API = "/AccessGatewayCluster/sync";
	private static final String REMOVE_REVERSE_PROXY_CONFIG_API = "/AccessGatewayCluster/removeReverseProxyConfig";
	
	@Override
	public Outcome handleRequest(Exchange exc) throws Exception {
		try{
			if(isRestrictRouting){
				Request request = exc.getRequest();
				String requestURI = request.getUri();
				// This is an exact string match, so either endpoint with a query string appended
				// is blocked too.
				if(!requestURI.equals(HEALTH_CHECK_API) && !requestURI.equals(REMOVE_REVERSE_PROXY_CONFIG_API)) {
					exc.setResponse(Response.ResponseBuilder.newInstance()
							.contentType("text/html;charset=UTF-8")
							.body("<!DOCTYPE html>\n" + rb.getString("ads.reverseproxy.error_page.html.auth_failed"))
							.build());
					exc.getResponse().setStatusCode(500);
					return Outcome.ABORT;
				}
			}
		} catch(Exception e) {
			// If building the page fails, for instance while rb is still null, the error is only
			// logged and the request falls through unblocked.
			logger.log(Level.INFO, "", e);
		}
		return super.handleRequest(exc);
	}
}
