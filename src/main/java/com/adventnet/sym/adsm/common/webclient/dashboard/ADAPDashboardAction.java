/*
 * Struts dispatch actions serve a dashboard whose data comes from another integrated product.
 * Every entry point first checks that an integration product is present and that the session user
 * holds the super-admin role, and forwards to /404Error.do if not. The main page gets the domain,
 * domain list and product status as request attributes. Container and component loads forward the
 * client's params to the product's REST API and write its response text directly. When an API id
 * is not found, getAPIId can trigger a database sync and then retry the lookup once.
 */
package com.adventnet.sym.adsm.common.webclient.dashboard;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.HashSet;
import java.util.Properties;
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
 * 
 * ADAPDashboardAction.java, This class contains the action methods for 
 * the ADAudit Plus dashboard.
 */
public class ADAPDashboardAction extends DispatchAction
{
	Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Used both to resolve the product id for REST calls and to query the product's server status.
	 */
	private static final String PRODUCT_NAME = "CalvoDex ADAudit Plus";

	/**
	 * Default dispatch target: shows the main page for the requested domain.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		if(!isUserAuthorized(request))
		{
			return new ActionForward("/404Error.do");
		}
		
		String forwardPage = "mainPage";
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String domainName = request.getParameter("domainName");

			Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);

			// Without a domainName parameter, the domain currently selected for this login is
			// shown.
			if(domainName == null){
				domainName = selectedDomain.getProperty("DOMAIN_NAME");
			}

			JSONObject productStatus = JumpToHandler.getProductStatus(PRODUCT_NAME);
			request.setAttribute("PRODUCT_SERVER_STATUS", productStatus);
			request.setAttribute("domainName", domainName);
			request.setAttribute("list",HDTDomainHandler.getConfiguredList(loginId));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mapping.findForward(forwardPage);
	}

	/**
	 * The loadContainers method is used to load the dashboard containers
	 * from ADAudit Plus.
	 */
	public ActionForward loadContainers(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		if(!isUserAuthorized(request))
		{
			return new ActionForward("/404Error.do");
		}
		// Stays null on success because the body is written directly; it is only set to the error
		// page when the REST call fails.
		String forwardPage = null;
		try {
			Long productId = CommonUtil.getProductId(PRODUCT_NAME);
			
			Long apiId = getAPIId(productId, "LOAD_DASHBOARD_CONTAINERS");
			Properties params = new Properties();
			// The client's params string is forwarded unparsed as the single REST parameter.
			params.put("params", request.getParameter("params"));
			RestAPI api = new RestAPI();
			api.execute(apiId, params);
			CommonUtil.setResponseText(response, api.getResponseText());
		} catch (Exception e) {
			e.printStackTrace();
			forwardPage = "lhsPage";
			// The exception message is turned into a status object for the error page; see
			// constructServerStatus.
			request.setAttribute("ERROR_STATUS", constructServerStatus(e.getMessage()));
			try {
				// Echoes the requested domain back to the error page. It is an empty string when
				// params has no domainName, and the attribute is left unset when params is not
				// valid JSON.
				JSONObject temp = new JSONObject(request.getParameter("params"));
				request.setAttribute("requestedDomain", (temp.has("domainName") ? temp.getString("domainName") : ""));	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return mapping.findForward(forwardPage);
	}

	public ActionForward loadComponent(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		if(!isUserAuthorized(request))
		{
			return new ActionForward("/404Error.do");
		}
		try {

			JSONObject layoutParams = new JSONObject(request.getParameter("params"));
			Long productId = CommonUtil.getProductId(PRODUCT_NAME);
			Properties params = new Properties();
			// The params are first parsed to reject non-JSON input, then copied so the isRefreshed
			// flag can be added before forwarding.
			JSONObject js = new JSONObject(layoutParams.toString());
			js.put("isRefreshed", true);
			params.put("params", js.toString());
			RestAPI api = new RestAPI();
			// Calls the API by product id and name instead of going through getAPIId, so no
			// sync-and-retry happens here.
			api.execute(productId, "LOAD_DASHBOARD_COMPONENT", params);
			CommonUtil.setResponseText(response, api.getResponseText());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Tries three sources in order: the message parsed as JSON, the error object registered for
	 * the message used as a code, and finally the error object for "00000100".
	 */
	private  JSONObject constructServerStatus(String errorMessage)
	{
		JSONObject serverStatus = null;
		try {
			serverStatus = new JSONObject(errorMessage);
		} catch (Exception e) {
			serverStatus = ADSErrorHandler.getErrorObject(errorMessage);
			if (serverStatus == null) {
				serverStatus = ADSErrorHandler.getErrorObject("00000100");
			}
		}
		return serverStatus;
	}
	
	/**
	 * Both conditions must hold: the integration product must be present, and the session's role
	 * list must contain the super-admin role id.
	 */
	private boolean isUserAuthorized(HttpServletRequest request)
	{
		if(!CommonUtil.isProductIntegrated("CalvoDex AD360"))
		{
			logger.log(Level.FINE,"AD360 is not integrated forwarding to 404ErrorPage");
			return false;
		}
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		HashSet<Long> roleList = authObject.getRoleList();
		if(!roleList.contains(com.adventnet.sym.adsm.common.server.util.CommonUtil.SUPER_ADMIN_ROLE_ID))
		{
			logger.log(Level.FINE,"User is not authorized to view ADAP dashboard forwarding to 404ErrorPage");
			return false;
		}
		return true;
	}
	
	/**
	 * Only an error whose message is "00000006" leads to a retry. The retry runs only when the
	 * integration product's status ERROR_CODE is "00000000", and it happens after a database sync.
	 * Any other failure, including a failure of the retry itself, is thrown to the caller.
	 */
	private Long getAPIId(Long productId, String apiName) throws Exception{
		Long apiId = null;
		try {
			apiId = RestAPIUtil.getAPIId(productId, apiName);
		} catch (Exception e) {
			if(e.getMessage().equals("00000006")){
				JSONObject status = JumpToHandler.getProductStatus("CalvoDex AD360");
				
				if(status.get("ERROR_CODE").toString().equals("00000000")){
					DBSynchronizer dbsync = new DBSynchronizer();
					dbsync.synchronize(new boolean[] {true});
					logger.log(Level.FINE, "Product is synced with AD360 to get API details");
					apiId = RestAPIUtil.getAPIId(productId, apiName);
				} else{
					throw e;
				}
			} else {
				throw e;
			}
		}
		return apiId;
	}
	
}
