/*
 * Serves employee search requests by forwarding them to the product REST API through RestAPI and
 * writing its reply to the servlet response, either as JSON text through
 * CommonUtil.setResponseText or as raw HTML through the response writer. The search box path first
 * checks that the product is integrated and that a matching ADSProductAPIs row exists; the search
 * result path calls the API without that check and forwards every request parameter URL-encoded.
 * Both read AUTH_OBJECT from the session and resolve a locale before the call. On failure, JSON
 * callers get an i18n error key. unspecified only copies paging parameters into a request
 * attribute and names a view.
 */
package com.calvodex.ads.client.common.adsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class EmployeeSearchAPI
{
	private Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Volatile is what makes the double-checked locking in getInstance publish a fully built
	 * instance to threads that read it outside the lock.
	 */
	private static volatile EmployeeSearchAPI instance = null;

	private EmployeeSearchAPI()
	{

	}

	/**
	 * The outer test skips the lock once the instance exists; the inner test stops two threads
	 * that both passed the outer test from each creating one.
	 */
	public static EmployeeSearchAPI getInstance()
	{
		if (instance == null)
		{
			synchronized (EmployeeSearchAPI.class)
			{
				if (instance == null)
				{
					instance = new EmployeeSearchAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Needs AUTH_OBJECT in the session: it is read outside the try, so a missing one throws
	 * NullPointerException to the caller instead of reaching the error branch. Every path returns
	 * null, and any output is written straight to the response.
	 */
	public String fetchEmployeeSearchBox(HttpServletRequest request,
			HttpServletResponse response)
	{
		HttpSession session = request.getSession();
		String isLoggedOn = request.getParameter("ISLOGGED");
		// Defaulting to an empty string keeps the later equals("JSON") checks from failing when
		// the parameter is absent.
		String reqType = request.getParameter("REQUEST_TYPE") != null ? request
				.getParameter("REQUEST_TYPE") : "";
		PrintWriter out = null;
		AuthObject authObject = (AuthObject) session
				.getAttribute("AUTH_OBJECT");
		Long userId = authObject.getUserId();
		Long localeId = I18NUtil.getLocaleId(userId);
		String userName = authObject.getUserName();
		String domainName = authObject.getDomainName();
		try
		{
			String locale = I18NUtil.getLocale(request).toString();
			// The request's locale is the default; a stored locale id for the user overrides it.
			if(localeId != null){
				locale = I18NUtil.getLocale(localeId, request.getLocale()).toString();			    
			}
			// True only when the user's domain equals the application's own domain.
			Boolean isProductAuth = domainName.equals(CommonUtil.getApplicationDomainName()) ? true
					: false;
			I18N.getInstance().getBundle(request);
			RestAPI api = new RestAPI();
			// The same product id drives the integration check, the ADSProductAPIs lookup and the
			// call.
			Long productId = new Long(4);
			Properties params = new Properties();
			params.put("ISLOGGED", isLoggedOn);
			params.put("LOCALE", locale);
			params.put("IS_PRODUCT_USER", isProductAuth);
			params.put("REQUEST_TYPE", reqType);
			params.put("USER_NAME", userName);
			params.put("DOMAIN_NAME", domainName);
			
			Boolean isIntegrated = CommonUtil.isProductIntegrated(productId);
			// The database lookup runs only when the product is integrated, because &&
			// short-circuits.
			if (isIntegrated && isAPIExists(productId, "GET_EMPLOYEE_SEARCH_BOX"))
			{
				api.execute(productId, "GET_EMPLOYEE_SEARCH_BOX", params);
				if (reqType.equals("JSON"))
				{
					CommonUtil.setResponseText(response, api.getResponseText());
					return null;
				}
				response.setContentType("text/html");
				out = response.getWriter();
				String responseText = api.getResponseText();
				out.print(responseText);
				return null;
				
			}
			else{
				try
				{
					JSONObject errorMessage = new JSONObject();
					// Non-JSON callers get nothing written here; only JSON callers receive the
					// not-integrated key.
					if (!reqType.equals("JSON"))
					{
						return null;
					}
					errorMessage.put("ERROR_MESSAGE","ads.home.employee_search.component_notintegrated");
					CommonUtil.setResponseText(response,errorMessage.toString());
					return null;
				}
				catch (Exception exception)
				{
					logger.log(Level.FINE ,"",exception);
					return null;
				}
			}
		}
		catch (Exception e)
		{
			// Failures from the API call or from getWriter land here; JSON callers get the
			// service_unavailable key and others get an empty response.
			logger.log(Level.FINE ," ",e);
			JSONObject errorMessage = new JSONObject();
			try
			{	
				if (!reqType.equals("JSON"))
				{
					return null;
				}
				errorMessage.put("ERROR_MESSAGE","ads.restapi.error.service_unavailable");
				CommonUtil.setResponseText(response,errorMessage.toString());
				return null;
			}
			catch (Exception exception)
			{
				logger.log(Level.FINE ,"",exception);
				return null;
			}
			
		}
	}

	
	/**
	 * Absent parameters come back null, and org.json's put with a null value removes the key, so
	 * only the parameters actually sent end up in the "params" attribute. A failure is logged and
	 * the view name is still returned.
	 */
	public String unspecified(HttpServletRequest request,HttpServletResponse response){
		JSONObject params = new JSONObject();
		try
		{
			params.put("genID", request.getParameter("genID"));
			params.put("PAGE_NUMBER", request.getParameter("PAGE_NUMBER"));
			params.put("FROM_INDEX", request.getParameter("FROM_INDEX"));
			params.put("TO_INDEX", request.getParameter("TO_INDEX"));
			params.put("RANGE", request.getParameter("RANGE"));
			params.put("navigate", request.getParameter("navigate"));
		}
		catch (Exception e)
		{
			logger.log(Level.INFO ," ",e.getMessage());
		}
		request.setAttribute("params",params);
		return "employeeSearchResult";
	}

	
	/**
	 * Has the same AUTH_OBJECT precondition as the search box. On failure, non-JSON callers get
	 * the view name employeeSearchUnavailable instead of null.
	 */
	public String fetchEmployeeSearchResult(HttpServletRequest request,
			HttpServletResponse response)
	{
		Logger logger = Logger.getLogger("ADSLogger");
		HttpSession session = request.getSession();
		PrintWriter out = null;
		AuthObject authObject = (AuthObject) session
				.getAttribute("AUTH_OBJECT");
		Long userId = authObject.getUserId();
		Long localeId = I18NUtil.getLocaleId(userId);
		String reqType = request.getParameter("REQUEST_TYPE") != null ? request
				.getParameter("REQUEST_TYPE") : "";
		try
		{
			String locale = I18NUtil.getLocale(request).toString();
			if(localeId != null){
				locale = I18NUtil.getLocale(localeId, request.getLocale()).toString();			    
			}
			I18N.getInstance().getBundle(request);
			RestAPI api = new RestAPI();
			Long productId = new Long(4);
			Properties params = new Properties();
			// The empty REQUEST_TYPE set for non-JSON callers is overwritten by the loop below
			// whenever the caller sent REQUEST_TYPE itself.
			if (reqType.equals("JSON"))
			{
				params.put("locale", locale);
			}
			else
			{
				params.put("REQUEST_TYPE", "");
			}
			Enumeration en1 = request.getParameterNames();
			while (en1.hasMoreElements())
			{
				Object objOri = en1.nextElement();
				String param = (String) objOri;
				// Each value is URL-encoded as UTF-8, so "John Smith" is forwarded as
				// "John+Smith".
				String value = URLEncoder.encode(request.getParameter(param),
						"UTF-8");
				if (value != null)
				{
					params.put(param, value);
				}
			}
			// These fixed settings are put after the loop, so they override any request parameters
			// with the same names.
			params.put("ENABLE_OU_CHART", "0");
			params.put("IS_PRODUCT_USER", true);
			params.put("HIDE_DU_HELP", false);
			params.put("HIDE_MA_HELP", true);
			params.put("HELP_PATH","/admin/employee-search.html");
			api.execute(productId, "GET_EMPLOYEE_SEARCH_RESULT", params);
			if (reqType.equals("JSON"))
			{
				String responseResult = api.getResponseText();
				// JSON callers get the markup without the client button script
				responseResult=responseResult.replace("<script> setClientButtons(true); </script>" , "");
				CommonUtil.setResponseText(response, responseResult);
				return null;
			}
			response.setContentType("text/html");
			out = response.getWriter();
			String responseText = api.getResponseText();
			out.print(responseText);
			return null;
		}
		catch (Exception e)
		{
			logger.log(Level.INFO ," ",e);
			JSONObject errorMessage = new JSONObject();
			try
			{	
			if (!reqType.equals("JSON"))
				{
					return "employeeSearchUnavailable";
				}
				errorMessage.put("ERROR_MESSAGE","ads.restapi.error.service_unavailable");
				CommonUtil.setResponseText(response,errorMessage.toString());
				return null;
			}
			catch (Exception exception)
			{
				logger.log(Level.FINE ,"",exception);
				// If the JSON error cannot be built or written, the request falls back to the
				// unavailable view.
				return "employeeSearchUnavailable";
			}
			
		}
	}

	/**
	 * Builds a criteria on both product id and API name and returns true when the fetched
	 * DataObject is not empty. Any exception is logged at FINE and reported as false, so a failing
	 * lookup looks the same as a missing API.
	 */
	private static boolean isAPIExists(Long productId,String apiName){
		Logger logger  = Logger.getLogger("ADSLogger");
		try
		{	
			Criteria criteria = new Criteria(Column
					.getColumn("ADSProductAPIs",
							"PRODUCT_ID"), productId,
					0);
			criteria = criteria.and(Column
					.getColumn("ADSProductAPIs",
							"API_NAME"), apiName,
					0);
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0])
					.get("ADSProductAPIs", criteria);
			return !dataObject.isEmpty();
		}
		catch (Exception e)
		{
			
			logger.log(Level.FINE ,"",e);
			return false;
		}
	}
		
	
}
