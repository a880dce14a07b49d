/*
 * Supplies layout data for directory management, limiting the selectable domains to those the
 * current user is authorized for and choosing which one is preselected.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.LayoutDataProvider;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class FcADMgmtDataProvider extends LayoutDataProvider{

  public ArrayList<String> getAuthorizedDomainList(HttpServletRequest request,Long actionId){
	  	// Resolves the auth object from the request and delegates to the overload below.
	  	return getAuthorizedDomainList(ClientUtil.getAuthObject(request), actionId);
  }
  
  /**
   * defaultDomainName becomes the configured default domain when it is authorized, otherwise the
   * first authorized domain; with no authorized domains it keeps its previous value.
   */
  public ArrayList<String> getAuthorizedDomainList(ADMPAuthObject authObject, Long actionId) {
	  ArrayList<String> domainNameList = ClientAuthorizationUtil.getAuthorizedDomainList(authObject, actionId);
		String defaultDomain = DomainUtil.getDefaultDomain();
		if(domainNameList.contains(defaultDomain)){
			defaultDomainName = defaultDomain;
		}
		else if(!domainNameList.isEmpty()){
			defaultDomainName = domainNameList.get(0);
		}
	  return domainNameList;
  }

}
