/*
 * Serves the home page of a web console as a set of request handlers that share one lazily created
 * instance. Each handler reads the logged-in user from the "AUTH_OBJECT" session attribute,
 * gathers locale, tabs, domains, license and product settings from framework helpers, and either
 * writes a JSON string straight to the response and returns null, or sets a request attribute and
 * returns a forward name. Every handler catches any exception, prints its stack trace and still
 * returns its forward value, so a failure leaves the response empty rather than raising an error.
 */
package com.calvodex.ads.client.common;

import com.calvodex.ads.fw.appspane.AppsPaneAPI;
import com.calvodex.ads.fw.authentication.ADSRoleHandler;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.dashboard.DashboardHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.logforward.LogForwardConfigHandler;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.reports.ReportsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.server.authentication.ADSADAuthenticator;
import com.calvodex.ads.server.authentication.user.UserHandler;
import com.calvodex.ads.server.domain.DomainHandler;
import com.calvodex.ads.server.license.AD360LicenseAPI;
import com.me.tools.zcutil.ZCUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used for get some common details for HomeAPI
 */
public class HomeAPI extends AppsPaneAPI
{
	private Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Holds the single shared instance; volatile makes a fully constructed object visible to
	 * threads that read it without taking the lock.
	 */
	private static volatile HomeAPI instance = null;
	
	private HomeAPI()
	{
		
	}
	
	/**
	 * ThreadSafe Singleton instance
	 */
	public static HomeAPI getInstance()
	{
		// The first check skips locking once the instance exists; the second check inside the lock
		// stops two threads that both saw null from each creating an instance.
		if (instance == null)
		{
			synchronized (HomeAPI.class)
			{
				if (instance == null)
				{
					instance = new HomeAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Registers a user-defined application entry and always returns "homePage", even when a step
	 * fails, so the page still renders, possibly without the "INTEGRATED_PRODUCTS" attribute.
	 */
	public String addCustomApp(HttpServletRequest request, HttpServletResponse response)
	{
		String forward = "homePage";
		JSONObject requestParams = null, requestParamJson = null;
		List requestItems = null;
		boolean isServletMultipartRequest = false;
		try
    	{	
			requestParamJson = ServletRequestHandler.getMultipartRequestParamters(request);
			
			requestParams = requestParamJson.getJSONObject("REQUEST_PARAMS");
			
			// When the parsed parameters carry multipart items, the icon is taken from them;
			// otherwise it is read from the raw request under the same "APP_ICON" field.
			JSONObject iconFileJson = requestParamJson.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List)requestParamJson.get("REQUEST_ITEMS"),"APP_ICON") : FileUtil.getFileFromRequest(request, "APP_ICON");
			
			File iconFile = iconFileJson.opt("FILE")!=null ? (File)iconFileJson.opt("FILE") : null;
			
			String iconFileName = iconFileJson.optString("FILE_NAME",null);
			
			JSONObject productSettings = new JSONObject();
			productSettings.put("PRODUCT_NAME", requestParams.optString("PRODUCT_NAME",null));
			// The display name is the product name as submitted; no separate display name is read
			// from the request.
			productSettings.put("DISPLAY_NAME", requestParams.optString("PRODUCT_NAME",null));
			productSettings.put("PROTOCOL", requestParams.optString("PROTOCOL",null));
			productSettings.put("HOST", requestParams.optString("HOST",null));
			productSettings.put("PORT", requestParams.optString("PORT",null));
			productSettings.put("IS_CUSTOM_APP", true);
			
			String iconStyle = "adsCustomAppIcon";
			
			// With no uploaded file or an empty name, the default icon style is kept.
			if(iconFile != null && iconFileName != null && !iconFileName.equals(""))
			{
				String dir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "ads" + File.separator;
				String imageDir = dir + PersonalizeHandler.IMAGE_LOCATION;
				// Drops any client-side directory part by cutting after the last slash or
				// backslash, whichever comes later: "a/b\\c.gif" gives max(1, 3) + 1 = 4 and so
				// "c.gif"; a name with neither gives max(-1, -1) + 1 = 0 and is kept whole.
				iconFileName = iconFileName.substring(Math.max(iconFileName.lastIndexOf('/'), iconFileName.lastIndexOf('\\')) + 1);
				File targetFile = new File(imageDir, iconFileName);
				// Accept the name only if it is still non-empty after stripping, has an image
				// extension, and its canonical path lies strictly inside the image directory.
				// The trailing separator stops a sibling such as "imagesX" from matching the
				// prefix "images". If the check fails, the icon is silently not stored and the
				// default style is kept. A time prefix keeps stored icons from replacing existing files.
				if(!iconFileName.equals("") && iconFileName.matches("(?i).*\\.(png|jpe?g|gif|bmp|ico)") && targetFile.getCanonicalPath().startsWith(new File(imageDir).getCanonicalPath() + File.separator))
				{
					iconFileName = System.currentTimeMillis() + "_" + iconFileName;
					FileUtil.storeFile(iconFile, new String[] { iconFileName, imageDir});
					// The stored style is a path relative to the web application, the image
					// location plus the prefixed name, for example "<millis>_logo.png" appended to
					// it.
					iconStyle = PersonalizeHandler.IMAGE_LOCATION + iconFileName;
				}
			}
			
			productSettings.put("ICON_STYLE", iconStyle);
			// Settings are saved first so that the product list read next already includes the new
			// entry when it is handed to the page.
			JumpToHandler.addSettings(productSettings);
			
			JSONObject integratedProducts = JumpToHandler.getProductSettingsWPC(request);
			request.setAttribute("INTEGRATED_PRODUCTS", integratedProducts);

    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
        return forward;
	}
	
	/**
	 * Writes the user's id, name, resolved locale and permitted tabs as JSON; a missing auth
	 * object causes an exception that is caught, so nothing is written.
	 */
	public String getUserDetails(HttpServletRequest request, HttpServletResponse response)
	{
		String forward = null;
		try
    	{	
			HttpSession session = request.getSession();
			AuthObject authObject = (AuthObject)session.getAttribute("AUTH_OBJECT");
			Long userId = authObject.getUserId();
			Long localeId = I18NUtil.getLocaleId(userId);
			
			// Starts from the request's locale and switches to the user's stored locale only when
			// one is recorded, passing the request locale as the second argument.
			String locale = I18NUtil.getLocale(request).toString();
			if(localeId != null)
			{
				locale = I18NUtil.getLocale(localeId,request.getLocale()).toString();
			}
			// The bundle for the resolved locale is passed to the role lookup so tab details are
			// built in the user's language.
			ADSResourceBundle rb=I18N.getInstance().getBundle(I18NUtil.getLocale(locale));
			
			HashMap aaaDetails = ADSRoleHandler.getAAADetails(userId, rb);
			ArrayList availableTabs = (ArrayList) aaaDetails.get("AVAILABLE_TABS");
			
			JSONObject userDetails = new JSONObject();
			userDetails.put("USER_ID", userId);
			userDetails.put("NAME", authObject.getUserName());
			userDetails.put("LOCALE", locale);
			userDetails.put("TABS", JSONUtil.getJSONArrayFrmListOfHash(availableTabs));
			
			CommonUtil.setResponseText(response, userDetails.toString());
    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
        return forward;
	}
	
	/**
	 * Returns the user's id, locale, current domain, domain choices and the current integrated tab
	 * with its product name as JSON.
	 */
	public String getHomeDetails(HttpServletRequest request, HttpServletResponse response)
	{
		String forward = null;
		try
    	{	
			HttpSession session = request.getSession();
			AuthObject authObject = (AuthObject)session.getAttribute("AUTH_OBJECT");
			Long userId = authObject.getUserId();
			
			// Users authenticated by the product's own authentication have no real domain, so the
			// default domain name is reported for them.
			String domainName = authObject.getDomainName().equals(ADSADAuthenticator.ADS_AUTHENTICATION) ? DomainHandler.getDefaultDomainName() : authObject.getDomainName();
			
			Long localeId = I18NUtil.getLocaleId(userId);
			
			String locale = I18NUtil.getLocale(request).toString();

			JSONArray domainsList = DomainHandler.getAllowedDomainsList(authObject.getUserName(), null);
			
			JSONArray domainSelectionList = new JSONArray();
			// Recasts each allowed domain as a key/value pair, DOMAIN_NAME as key and
			// DOMAIN_FLAT_NAME as value, for a selection control.
			for (int i = 0; i < domainsList.length(); i++) 
	        {
	        	JSONObject domainData = domainsList.getJSONObject(i);
	            JSONObject data = new JSONObject();
	            data.put("key", domainData.optString("DOMAIN_NAME", null));
	            data.put("value", domainData.optString("DOMAIN_FLAT_NAME", null));
	            domainSelectionList.put(data);
			}
			
			if(localeId != null)
			{
				locale = I18NUtil.getLocale(localeId,request.getLocale()).toString();
			}
			
			JSONObject userDetails = new JSONObject();
			userDetails.put("USER_ID", userId);
			userDetails.put("DOMAIN_LIST", domainSelectionList);
			userDetails.put("LOCALE", locale);
			userDetails.put("DOMAIN", domainName);
			userDetails.put("CURRENT_TAB", DashboardHandler.getIntegratedTabId());
			// Uses the tab id stored just above; optLong yields 0 if that id was not stored, and
			// the lookup is then made with 0.
			userDetails.put("CURRENT_PRODUCT", DashboardHandler.getProductDetails(Long.valueOf(userDetails.optLong("CURRENT_TAB"))).optString("PRODUCT_NAME",null));
			userDetails.put("CONTEXT", request.getContextPath());
			CommonUtil.setResponseText(response, userDetails.toString());
    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
        return forward;
	}
	
	/**
	 * Merges three resource bundles into one flat JSON map of key to text. Order matters: a key
	 * present in more than one bundle keeps the value from the later bundle, so the system bundle
	 * overrides the default one and the "CLIENT" bundle overrides both.
	 */
	public String getI18nKeys(HttpServletRequest request, HttpServletResponse response)
	{
		String forward = null;
		try
    	{
			JSONObject i18nDataModel = new JSONObject();			
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			Enumeration keys = rb.getKeys();							
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				i18nDataModel.put(key, rb.getString(key));
			}
			
			rb = I18N.getSystemInstance().getSystemBundle(request);
			keys = rb.getKeys();							
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				i18nDataModel.put(key, rb.getString(key));
			}
						
			rb = I18N.getInstance().getBundle(request, "CLIENT");

			keys = rb.getKeys();							
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				i18nDataModel.put(key, rb.getString(key));
			}

			CommonUtil.setResponseText(response, i18nDataModel.toString());

    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
        return forward;
	}
	
	/**
	 * Builds the full start-up payload for the client, made of user details, general product
	 * details and help paths, as one JSON object.
	 */
	public String getGlobalDetails(HttpServletRequest request, HttpServletResponse response)
	{
		String forward = null;
		try
    	{	
			if(CommonUtil.getProductParamValue("I18N_CLEAR_CACHE") != null)
			{
				// The flag is removed only when clearing succeeds, so a failed clear is attempted
				// again on the next call.
				if(I18N.clearCache())
				{
					CommonUtil.removeProductParam(CommonUtil.getProductId(), "I18N_CLEAR_CACHE");
				}
			}
			
			HttpSession session = request.getSession();
			String logo =(String)session.getServletContext().getAttribute("logoPath");
			AuthObject authObject = (AuthObject)session.getAttribute("AUTH_OBJECT");
			Long userId = authObject.getUserId();
			Long localeId = I18NUtil.getLocaleId(userId);
			String locale = I18NUtil.getLocale(request).toString();
			Boolean isReportsEnabled = ReportsHandler.isReportsEnabled();

			if(localeId != null)
			{
				locale = I18NUtil.getLocale(localeId, request.getLocale()).toString();
			}
			String technicianHiddenModules = null;
			// Hidden modules apply only to non-admin users; for admins the value stays null and no
			// tab is filtered on it.
			if(!authObject.isAdmin())
			{
				technicianHiddenModules =  CommonUtil.getProductParamValue("TECHNICIAN_HIDDEN_MODULES");
			}
			
			ADSResourceBundle rb=I18N.getInstance().getBundle(I18NUtil.getLocale(locale));
			HashMap aaaDetails = ADSRoleHandler.getAAADetails(userId, rb);
			JSONArray aaaTabs = JSONUtil.getJSONArrayFrmListOfHash((ArrayList) aaaDetails.get("AVAILABLE_TABS"));
			
			JSONArray availableTabs = new JSONArray(); 
			for (int i = 0; i < aaaTabs.length(); i++) {
				JSONObject tab = aaaTabs.getJSONObject(i);
				if(technicianHiddenModules != null )
				{
					boolean isHiddenModule = false;
					// The setting is a comma-separated list matched case-insensitively after
					// trimming, so "Reports, Settings" hides tabs named "reports" and "SETTINGS".
					for(String module : technicianHiddenModules.split(","))
					{
						if(tab.optString("TAB_NAME").equalsIgnoreCase(module.trim()))
						{
							isHiddenModule = true;
							break;
						}
					}
					if(isHiddenModule)
					{
						continue;
					}
				}
				// A tab named "reports" in any case is kept only when reports are enabled; every
				// other surviving tab is kept.
				if(!tab.optString("TAB_NAME").equalsIgnoreCase("reports") || isReportsEnabled) {
					availableTabs.put(tab);
				}
			}
			JSONObject globalDetails = new JSONObject();
			
			JSONObject userDetails = new JSONObject();
			userDetails.put("USER_ID", userId);
			userDetails.put("NAME", authObject.getUserName());
			userDetails.put("IS_DOMAINUSER",!authObject.getDomainName().equals(ADSADAuthenticator.ADS_AUTHENTICATION));
			userDetails.put("IS_ADMIN", authObject.isAdmin());
			userDetails.put("IS_OPERATOR", authObject.isOperator());
			userDetails.put("DATE_FORMAT", PersonalizeHandler.getDateTimeFormat(request));
//			delegated actions
			JSONObject delegatedActions = UserHandler.getAllowedADSActions(authObject);
			
			// getJSONObject throws if "MENU" is absent, which aborts the whole response; entries
			// are removed from this same nested object, so the change is carried into the
			// delegated actions stored below.
			JSONObject subMenu = delegatedActions.getJSONObject("MENU");
			Properties properties = CommonUtil.getProductDetails();
			String buildRegion = properties.getProperty("product.build_region");
			// auto update menus are hidden for the US build region
			if(buildRegion != null && buildRegion.equalsIgnoreCase("US"))
			{
				subMenu.remove("AUTO_UPDATE_MENU");
				subMenu.remove("AUTO_UPDATE_MODAL");
			}
			userDetails.put("DELEGATED_ACTIONS", delegatedActions);
			if(technicianHiddenModules != null)
			{
				userDetails.put("TECHNICIAN_HIDDEN_MODULES", technicianHiddenModules);
			}
			// For users of the product's own authentication, a localized label is shown in place
			// of a domain name.
			if (authObject.getDomainName().equals(ADSADAuthenticator.ADS_AUTHENTICATION)) {
				userDetails.put("DOMAIN_NAME", rb.getString("ads.common.ads_authentication"));
			} else {
				userDetails.put("DOMAIN_NAME", authObject.getDomainName());
			}

			boolean isTwoFactorConfigured = false;
			// Reported as true only when two-factor authentication is enabled and the user's
			// enrollment details mark them enrolled; otherwise false.
			if (ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
				String loginName = authObject.getUserName();
				String domainName = authObject.getDomainName();
				JSONObject enrollmentDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
				if(enrollmentDetails.optBoolean("IS_ENROLLED")) {
					isTwoFactorConfigured = true;
				}
			}
			userDetails.put("IS_TFA_CONFIGURED", isTwoFactorConfigured);

			JSONObject generalDetails = new JSONObject();
			generalDetails.put("LOCALE", locale);
			generalDetails.put("TABS", availableTabs);
			if(logo != null)
			{
				// The logo path is made relative to the parent of the current page path by the
				// "../" prefix.
				generalDetails.put("LOGO", "../"+logo);
			}
			generalDetails.put("SESSION_TIMEOUT", new XMLHandler("web.xml").getSessionSettings());
			generalDetails.put("PRODUCT_DISPLAY_NAME", CommonUtil.getProductDisplayName());
			generalDetails.put("IS_DEMO", CommonUtil.isDemo());
			// The URL is built from the scheme, host and port of the incoming request, so it
			// points back at whichever address the client used.
			String talkBackUrl = request.getScheme() +"://"+ request.getServerName()+":"+ request.getServerPort()+"/TalkBackAction.do?status=success";
			generalDetails.put("PRODUCT_NAME", CommonUtil.getProductName());
			generalDetails.put("PRODUCT_BUILD_NO", CommonUtil.getBuildNumber());
			generalDetails.put("BUILD_TYPE", CommonUtil.getProductDetails().getProperty("product.build_type", "Standalone"));
			generalDetails.put("IP_ADDRESS", request.getRemoteAddr());
			generalDetails.put("TALKBACK_URL", talkBackUrl);
			generalDetails.put("PROD_CID", new ZCUtil().getCreatorId());
			generalDetails.put("IS_REPORTS_ENABLED", isReportsEnabled);
			generalDetails.put("SIEM_INTEGRATION_LHS", LogForwardConfigHandler.canShowSIEM());
			generalDetails.put("APPLICATION_DOMAIN_NAME", CommonUtil.getApplicationDomainName());

			// Since && binds tighter than ||, this is true when HA is enabled, or when the service
			// property is "true" and the "FAILOVER_LB_RP" feature is not configured; for example
			// HA off, property "true" and feature configured gives false.
			generalDetails.put("AD360_OLD_HA_CONFIGURED", HAHandler.isHAEnabled() || "true".equalsIgnoreCase(ObjectFactory.getServiceProperty("ad360.ha.need_old_config")) && !FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP"));
			
			JSONArray domainsList = DomainHandler.getAllowedDomainsList(authObject.getUserName(), null);
			
			JSONArray domainSelectionList = new JSONArray();
			// Unlike the home details, domains here keep their original field names instead of
			// key/value pairs.
			for (int i = 0; i < domainsList.length(); i++) 
	        {
	        	JSONObject domainData = domainsList.getJSONObject(i);
	            JSONObject data = new JSONObject();
	            data.put("DOMAIN_NAME", domainData.optString("DOMAIN_NAME", null));
	            data.put("DOMAIN_FLAT_NAME", domainData.optString("DOMAIN_FLAT_NAME", null));
	            domainSelectionList.put(data);
			}
			generalDetails.put("DOMAIN_LIST", domainSelectionList);
			
			// Enterprise licenses expose the type code, days to expiry and whether an AMS expiry
			// date exists; other licenses send only IS_CUSTOMIZED_LICENSE as false.
			if (AD360LicenseAPI.isEnterprise())
			{
				JSONObject licenseDetails = LicenseManager.getLicenseDetails();
				JSONObject requiredLicenseDetails = new JSONObject();
				requiredLicenseDetails.put("LICENSE_TYPE_CODE",licenseDetails.optString("LICENSE_TYPE_CODE"));
				requiredLicenseDetails.put("IS_AMS",licenseDetails.has("AMS_EXPIRY_DATE"));
				requiredLicenseDetails.put("DAYS_TO_EXPIRE",licenseDetails.optString("DAYS_TO_EXPIRE"));
				requiredLicenseDetails.put("IS_ENTERPRISE",true);
				requiredLicenseDetails.put("IS_CUSTOMIZED_LICENSE",true);
				generalDetails.put("LICENSE_DETAILS", requiredLicenseDetails);				
			}
			else
			{
				JSONObject requiredLicenseDetails = new JSONObject();
				requiredLicenseDetails.put("IS_CUSTOMIZED_LICENSE",false);
				generalDetails.put("LICENSE_DETAILS", requiredLicenseDetails);
			}
			globalDetails.put("userDetails", userDetails);
			globalDetails.put("generalDetails", generalDetails);
			globalDetails.put("helpPath", CommonUtil.getHelpPathDetails());
			CommonUtil.setResponseText(response, globalDetails.toString());
    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
        return forward;
	}

	/**
	 * Reports a license as purchased if this product is purchased or, failing that, if any product
	 * is licensed; the second check runs only when the first is false.
	 */
	public String getLicensePurchasedStatus(HttpServletRequest request, HttpServletResponse response)
	{
		try
    	{
			boolean isLicensePurchased = LicenseHandler.isLicensePurchased();
			if (!isLicensePurchased) {
				isLicensePurchased = LicenseHandler.isAnyProductLicensed();
			}

			CommonUtil.setResponseText(response, new JSONObject().put("IS_LICENSE_PURCHASED", isLicensePurchased).toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Returns null because the result is written directly to the response and no page forward
		// is needed.
		return null;
	}
}
