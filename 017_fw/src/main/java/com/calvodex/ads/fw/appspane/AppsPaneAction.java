/*
 * Serves the apps pane pages through Struts dispatch. The default dispatch builds the list of
 * integrated products for the pane. It rewrites the current product's entry to point at this
 * server and picks the URL the pane opens first, preferring the completeURL that AppsPaneFilter
 * stores in the session before redirecting. The other two dispatches write a plain-text reply and
 * forward nowhere. One returns a URL-encoded token that AppsPaneHandler builds from the SSO
 * cookies, and the other checks a token sent back in the ADS_SECURITY_TOKEN parameter.
 */
package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * @AppsPaneAction.java <br><br>
 * 
 * Dispatch action class for AppsPane
 */
public class AppsPaneAction extends DispatchAction {
	
	private static Logger out = Logger.getLogger("ADSLogger");
	
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String forward = "homePage";
		String redirect = null;
		try {
			HttpSession session = request.getSession();
			Boolean isSingleConsoleEnabled = AppsPaneHandler.isSingleConsoleEnabled();
			redirect = (String)request.getAttribute("redirect_url"); 
			String completeURL = (String)session.getAttribute("completeURL");
			JSONObject integratedProducts = JumpToHandler.getProductSettingsWPC(request);
			// A reload renders the pane itself only under single console; otherwise forward stays
			// null and findForward receives null.
			if(request.getParameter("RELOAD") != null && request.getParameter("RELOAD").equals("true")) {
				if(isSingleConsoleEnabled) {
					request.setAttribute("AppsPaneReload", "true");
					forward = "appsPane";
				} else {
					forward = null;
				}
			} else {
				 Iterator it = integratedProducts.keys();
				 while(it.hasNext()) {	
					String key = (String) it.next();
					JSONObject settings = integratedProducts.getJSONObject(key);
					String productName = settings.getString("PRODUCT_NAME");
					String urlString = settings.getString("URL");
					if(productName.equals(CommonUtil.getProductName())) {
						urlString = request.getRequestURL().toString();						
						urlString = urlString.replace(request.getRequestURI(), "");
						urlString = urlString + redirect;
						settings.put("URL", urlString);
						settings.put("IS_INTEGRATED", true);
						if(completeURL == null) {
							completeURL = urlString;
						}
						// The session's completeURL, saved by AppsPaneFilter, wins over the
						// rewritten URL so the pane reopens the page first asked for.
						request.setAttribute("DEFAULT_PRODUCT_URL", completeURL);
						request.setAttribute("DEFAULT_PRODUCT_NAME", productName);
						request.setAttribute("PARENT_APP", AppsPaneHandler.getParentApp());
					}
				 }
			}
			// Set on both paths, but skipped if anything above throws, while the chosen forward is
			// still returned.
			request.setAttribute("INTEGRATED_PRODUCTS", integratedProducts);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(forward); 
	}
	
	
	public ActionForward getSecurityToken(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String securityToken = null;
		try {
			securityToken = AppsPaneHandler.getSecurityToken(request);
			securityToken = URLEncoder.encode(securityToken);
		} catch(Exception e) {
			out.log(Level.INFO, "", e);
		}
		CommonUtil.setResponseText(response, securityToken);
		return null;
	}
	
	
	/**
	 * The status ends as "success" or null from validateSecurityToken; "failed" stays only if an
	 * exception is thrown before that assignment.
	 */
	public ActionForward securityTokenValidator(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		String status = "failed";
		try {
			String securityToken = request.getParameter(AppsPaneHandler.ADS_SECURITY_TOKEN);
			status = AppsPaneHandler.validateSecurityToken(securityToken);
		} catch(Exception e) {
			out.log(Level.INFO, "", e);
		}
		CommonUtil.setResponseText(response, status);
		return mapping.findForward(null);
	}	
}
