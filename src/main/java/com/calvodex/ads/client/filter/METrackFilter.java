/*
 * A servlet filter that hands each request to the shared Tracker before passing it down the chain,
 * and destroys the tracker when the filter is destroyed.
 */
package com.calvodex.ads.client.filter;

import com.calvodex.ads.server.metrack.Tracker;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class METrackFilter implements Filter
{
 
    /**
     * Static and set only in init, so every instance shares one tracker, and doFilter relies on
     * init having run first.
     */
    private static Tracker tracker;    
    
    public void init(FilterConfig filterConfig) throws ServletException
    {
     tracker = Tracker.getInstance();
    }
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws ServletException, IOException
    {
    	// The cast assumes HTTP requests. Tracking happens before the chain, so a request is
    	// tracked even if later processing fails.
    	tracker.track((HttpServletRequest)req);
    	chain.doFilter(req, resp);
    }
    
    @Override
    public void destroy()
    {
    	tracker.destroy();    	
    }
    
}
