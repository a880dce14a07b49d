/*
 * Struts dispatch action for the apps pane. The default method builds the top and bottom product
 * lists and the default product URLs for the page, while the other two write a URL-encoded
 * security token or a token validation status as plain response text.
 */
package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppsPaneAction extends DispatchAction {

	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Forwards to "homePage" by default. RELOAD=true forwards to "appsPane" when single console is
	 * enabled and uses a null forward otherwise. Any exception is printed and the forward chosen
	 * so far is kept.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String forward = "homePage";
		String redirect = null;
		try {
			HttpSession session = request.getSession();
			Boolean isSingleConsoleEnabled = AppsPaneHandler.isSingleConsoleEnabled();
			redirect = (String)request.getAttribute("redirect_url");
			String completeURL = (String)session.getAttribute("completeURL");
			String redirectURL = (String)session.getAttribute("redirectURL");
			String homeURL = (String)session.getAttribute("homeURL");
			// homeURL must be in the session, or the exception skips every attribute below. A
			// leading slash is dropped, so "/home.do" becomes "home.do".
			homeURL = homeURL.startsWith("/") ? homeURL.substring(1) : homeURL;
			
			AppsPaneProvider appsPaneImpl = ADSObjectBuilder.getInstance().getAppsPaneProvider();
			
			JSONArray topPaneProducts = appsPaneImpl.getTopPaneProducts(request);
			JSONArray bottomPaneProducts = appsPaneImpl.getBottomPaneProducts(request);
			
			if(request.getParameter("RELOAD") != null && request.getParameter("RELOAD").equals("true")) { //No I18N
				if(isSingleConsoleEnabled) {
					request.setAttribute("AppsPaneReload", "true"); //No I18N
					forward = "appsPane";
				}
				else {
					forward = null;
				}
			} else {
				for(int i=0;i<topPaneProducts.length();i++) {
					JSONObject settings = topPaneProducts.getJSONObject(i);
					String productName = settings.getString("PRODUCT_NAME");
					String urlString = settings.getString("URL");
					if(productName.equals(CommonUtil.getProductName())) {
						
						urlString = request.getRequestURL().toString();
						urlString = urlString.replace(request.getRequestURI(), "");
						urlString = urlString + redirect;
						settings.put("URL", urlString);
						settings.put("IS_INTEGRATED", true);
						
						// A completeURL already in the session wins over the rebuilt URL, and
						// redirectURL falls back to completeURL when it is null or empty.
						completeURL = completeURL == null? urlString: completeURL;
						redirectURL = (redirectURL == null || redirectURL.isEmpty())? completeURL: redirectURL;
						
						request.setAttribute("DEFAULT_PRODUCT_URL", completeURL); //No I18N
						request.setAttribute("DEFAULT_REDIRECT_URL", redirectURL); //No I18N
						request.setAttribute("DEFAULT_PRODUCT_NAME", productName); //No I18N
						request.setAttribute("HOME_URL", homeURL); //No I18N
						request.setAttribute("PARENT_APP", AppsPaneHandler.getParentApp()); //No I18N
					}
				}
			}
			request.setAttribute("TOP_PANE_PRODUCTS", topPaneProducts);
			request.setAttribute("BOTTOM_PANE_PRODUCTS", bottomPaneProducts);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(forward);
	}	
	
	public ActionForward getSecurityToken(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String securityToken = null;
		try {
			securityToken = AppsPaneHandler.getSecurityToken(request);
			// The one-argument encode uses the platform default charset. If fetching fails, null
			// is written as the response.
			securityToken = URLEncoder.encode(securityToken);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e); //No I18N
		}
		CommonUtil.setResponseText(response, securityToken);
		return null;
	}
	
	public ActionForward securityTokenValidator(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Stays "failed" if validation throws.
		String status = "failed"; //No I18N
		try {
			String securityToken = request.getParameter("ADS_SECURITY_TOKEN"); //No I18N
			status = AppsPaneHandler.validateSecurityToken(securityToken);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e); //No I18N
		}
		CommonUtil.setResponseText(response, status);
		return mapping.findForward(null);
	}
}
