/*
 * Grants every module check: reverse proxy configuration and TFA mode are both allowed for any
 * request and scope, and neither method throws.
 */
package com.calvodex.ads.fw.authorization;

import javax.servlet.http.HttpServletRequest;

public class DefaultModuleAuthProvider implements ModuleAuthProvider {
  
    public DefaultModuleAuthProvider()
    {

    }
    
    @Override
    public boolean isReverseProxyConfigAllowed(HttpServletRequest request, String scope) throws Exception 
    {
		return true;
	 }

    @Override
    public boolean isTFAModeAllowed(HttpServletRequest request, String scope) throws Exception 
    {
		return true;
    }
    
}
