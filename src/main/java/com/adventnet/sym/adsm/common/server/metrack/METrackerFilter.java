/*
 * Servlet filter that counts a click for each request it sees, keyed by the request URI joined
 * with its query string, through the shared UrlFeatureCountsHandler instance. Any exception from
 * counting is printed and swallowed before the request is passed down the chain.
 */
package com.adventnet.sym.adsm.common.server.metrack;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class METrackerFilter  implements Filter{
	 private javax.servlet.RequestDispatcher root = null;
	 private javax.servlet.FilterConfig config = null;
	 private String forward = null;
	 
	@Override
	public void destroy() {
		root = null;

	}

	@Override
	public void init(FilterConfig filterConfig) {
		this.config = filterConfig;
		forward = filterConfig.getInitParameter("forward");
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		// Record the click for this URL; tracking failures must not block the request
		try{
			UrlFeatureCountsHandler pobj = UrlFeatureCountsHandler.getInstance();
		
			// A request without a query string yields a key ending in "?null", since
			// getQueryString returns null; "/reports" with "id=5" gives "/reports?id=5".
			pobj.updateClicks(((HttpServletRequest)req).getRequestURI()+"?"+((HttpServletRequest)req).getQueryString(), (HttpServletRequest)req);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Runs after counting, so each click is recorded before downstream filters or the servlet
		// handle the request.
		chain.doFilter(req, resp);
	}

}
