/*
 * Base class that returns a list of domain name strings for a request and login, with a default
 * name.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public abstract class LayoutDataProvider {
		
	public String defaultDomainName="";
	public abstract ArrayList<String> getAuthorizedDomainList(HttpServletRequest request,Long loginId);
}
