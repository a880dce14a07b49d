/*
 * Tomcat valve that screens each request before the rest of the pipeline. GET requests whose URI
 * contains j_security_check are sent to the CSRF error page. When security.restrict_access_by_ip
 * is true, requests addressed by IP address are sent to /ForbiddenErrorPage. Each rejection
 * returns without invoking the next valve.
 */
package com.calvodex.ads.server.common.valve;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.ConnectionUtil;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class CustomResponseHeaderValve extends ValveBase{

	@Override
	public void invoke(Request request,Response response) throws IOException,
			ServletException {
		String uri=request.getRequestURI();
		if(uri.contains("j_security_check") ){
			if(request.getMethod().equalsIgnoreCase("GET")){
				response.setStatus(403);
				response.sendRedirect("/adsf/jsp/common/CSRFError.jsp");
				return;
			}
		}
		// The property defaults to false. Excluding /ForbiddenErrorPage keeps the redirect target
		// itself from being redirected again.
		if (Boolean.parseBoolean(ObjectFactory.getServiceProperty("security.restrict_access_by_ip", "false"))
    			&& !uri.equals("/ForbiddenErrorPage") && request.getServerName()!=null 
    			&& ConnectionUtil.isValidIP(request.getServerName())) {
    		
    		response.setStatus(403);			
			response.sendRedirect("/ForbiddenErrorPage");
			return;
    	}
		// Only requests that pass both checks reach the next valve.
		getNext().invoke(request, response);
	}

	
}
