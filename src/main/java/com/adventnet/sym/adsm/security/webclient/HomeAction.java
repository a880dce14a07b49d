/*
 * Serves the home page after login as a Struts action. An "encryptPassword" request rewrites the
 * browser's password cookies and returns no forward, and domain users are sent to the self-service
 * view. For everyone else, any domain operation is applied first, using the login id and auth
 * object stored in the session. The configured domain list and the current domain name are then
 * put on the request, and a client route is picked from the first tab's URL before forwarding to
 * "success".
 */
package com.adventnet.sym.adsm.security.webclient;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HomeAction extends Action{

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response){
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		String operation = request.getParameter("operation");
		// Returning null means Struts renders no page, so the response carries only the cookies
		// re-added in the loop.
		if(operation != null && operation.equalsIgnoreCase("encryptPassword")){
			Cookie[] cookies = request.getCookies();
			String protocol = System.getProperty("connect.protocol");
			for(int i=0;cookies != null && i<cookies.length;i++){
				if(cookies[i].getName().equalsIgnoreCase("password")){
					cookies[i].setValue(AuthUtil.encryptString(cookies[i].getValue()));
					// 365 * 24 * 60 * 60 = 31,536,000 seconds, so the rewritten cookie lasts one
					// 365-day year.
					cookies[i].setMaxAge(365 * 24 * 60 * 60);
					// The secure flag is set only when the connect.protocol system property is
					// https, compared case-insensitively.
					if("https".equalsIgnoreCase(protocol)){
						cookies[i].setSecure(true);
					}
					// The path is reset to "/" on the response cookie because the browser does not
					// send back the path it was stored under.
					cookies[i].setPath("/");
					response.addCookie(cookies[i]);
				}
				// The encryptedPass cookie is forced to "true" so later requests can tell that the
				// password cookie now holds encrypted text.
				if(cookies[i].getName().equalsIgnoreCase("encryptedPass")){
					cookies[i].setValue("true");
					cookies[i].setMaxAge(365 * 24 * 60 * 60);
					if("https".equalsIgnoreCase(protocol)){
						cookies[i].setSecure(true);
					}
					cookies[i].setPath("/");
					response.addCookie(cookies[i]);
				}
			}
			return null;
		}
		// The role check runs before the session is read, so domain users never reach the domain
		// operations below.
		Credential cred = AuthUtil.getUserCredential();
		if(cred.getRoles().contains("DomainUser")){
			return mapping.findForward("selfService");
		}
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
        // Only the first tab's url drives the route; an empty list leaves url as "", which matches
        // no contains check and falls to the last else.
        ArrayList<Properties> tabList = authObject.getTabList();
        String url = "";
        if(!tabList.isEmpty())
        {
        	Hashtable tabs = tabList.get(0);
        	url = (String) tabs.get("url");
        }
		String domainName = request.getParameter("domainName");
        if(operation != null){
			if(operation.equals("connect")){
				try{
					// On failure the stack trace is printed and no message attribute is set.
					DomainUtil.setDefaultDomain(domainName);
					request.setAttribute("message", MessageFormat.format(rb.getString("admp.home.change_default_domain_message"), domainName));
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(operation.equals("change")){
				request.setAttribute("selectedDomain", domainName);
			}else if(operation.equals("updateDomainData")){
				String[] selectedUpdates = request.getParameterValues("updates");
				String message = rb.getString("client.DomainAction.refresh_request_is_being_processed_the_data_will_be_updated_in_a_few_moments");
				try{
					// If the refresh throws, its exception message replaces the default "being
					// processed" text.
					DomainHandler.updateDomain(domainName, loginId, selectedUpdates);
				}catch(Exception e){
					message = e.getMessage();
				}
				request.setAttribute("message",message);
			}
        }
        // The domainName request parameter is discarded here, so the page shows the session's
        // domain, not the one just acted on.
        domainName = (String)session.getAttribute("DOMAIN_NAME");
		ArrayList list = new ArrayList();		
		try{
			list = HDTDomainHandler.getConfiguredList(loginId);
		}catch(Exception e){
			e.printStackTrace();
		}
		request.setAttribute("list",list);
		// With no session domain, or the built-in authentication label, the domain saved for this
		// login is used if it has a DOMAIN_NAME.
		if(domainName == null || domainName.equals("ADManager Plus Authentication")){
			Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
			String domain = selectedDomain.getProperty("DOMAIN_NAME");
			if(domain != null){
				domainName = domain;
			}
		}
		request.setAttribute("domainName",domainName);
		// Any accessUrl parameter forwards at once without a customRoute.
		if(request.getParameter("accessUrl")!=null)
		{
			return mapping.findForward("success");
		}
		else if(url.contains("/#/mgmt"))
		{
			// Checks run in order and the first match wins; a url containing both "/#/reports" and
			// "home.do" gets "reports".
			request.setAttribute("customRoute", "mgmt");
			return mapping.findForward("success");
		}
		else if(url.contains("/#/reports"))
		{
			request.setAttribute("customRoute", "reports");
			return mapping.findForward("success");
		}
		else if(url.contains("/#/delegation"))
		{
			request.setAttribute("customRoute", "delegation");
			return mapping.findForward("success");
		}
		else if(url.contains("/#/o365"))
		{
			request.setAttribute("customRoute", "o365");
			return mapping.findForward("success");
		}
		else if(url.contains("rmptab.do") || url.contains("/#/rmp"))
		{
			request.setAttribute("customRoute", "rmp");
			return mapping.findForward("success");
		}
		else if(url.contains("/#/workflow"))
		{
			request.setAttribute("customRoute", "workflow");
			return mapping.findForward("success");
		}
		else if(url.contains("/#/automation"))
		{
			request.setAttribute("customRoute", "automation");
			return mapping.findForward("success");
		}
		else if(url.contains("/#/admin"))
		{
			request.setAttribute("customRoute", "admin");
			return mapping.findForward("success");
		}
		else if(url.contains("/#/support"))
		{
			request.setAttribute("customRoute", "support");
			return mapping.findForward("success");
		}
		else if(url.contains("home.do"))
		{
			// The domain settings route is chosen only when the auth object lists no domains;
			// otherwise no customRoute is set.
			if(authObject.getDomainNameList().isEmpty())
			{
				request.setAttribute("customRoute", "home.domainsettings");
			}
			return mapping.findForward("success");
		}
		else
		{
			// Users passing the authorization check for 6000 get the adexplorer route; others get
			// domain settings.
			if(ClientUtil.checkAuthorization(request, 6000L))
			{
				request.setAttribute("customRoute", "adexplorer");
			}
			else
			{
				request.setAttribute("customRoute", "home.domainsettings");
			}
			return mapping.findForward("success");
		}

	}

}
