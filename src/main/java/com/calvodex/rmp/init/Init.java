/*
 * Serves the browser client's start-up data as JSON from one servlet that picks its work by exact
 * request URI. GET returns the signed-in user's profile, the actions and tab lists, the JavaScript
 * message bundle, domain details or a deprecated-tabs flag, and any other URI gets an empty
 * object. getUserInfo reads session attributes whose names depend on the mode: standalone,
 * integrated to ADMP, or integrated to ADAP. It merges license, dashboard, date-format and
 * security values into one object. A POST to the storage-notification URI clears each node's
 * notified flag and then re-runs the cluster notification check.
 */
package com.calvodex.rmp.init;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.rmp.admin.ServerSettings;
import com.calvodex.rmp.admin.authentication.ADSAuthHandler;
import com.calvodex.rmp.admin.authentication.RMPADAuthentication;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.rmp.common.DidHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.LoginAction;
import com.calvodex.rmp.common.RMPTabHandler;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.db.dbhelper.GetAttributeData;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterHealthCheck;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.JSONObjectMapConversionUtil;
import com.calvodex.rmp.util.Reflector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class Init extends HttpServlet{
	/**
	 * Holds the default-admin result of the latest getUserInfo call from any request, and is false
	 * until the first call; isDefaultAdminAccount exposes it to other classes.
	 */
	private static boolean defaultAdminAccount = false;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		// Any exception is only printed, so a failure before the print below leaves the response
		// without a JSON body.
		try{
			JSONObject json = new JSONObject();
			HttpSession session = request.getSession();
			// URIs are matched exactly, so a trailing slash or query-free variant of another path
			// falls through and gets "{}".
			if(request.getRequestURI().equals("/application/getUserInfo")){
				if(GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP()){
					// In both integrated modes this call through Reflector runs before getUserInfo
					// builds the profile.
					Reflector.licenseMgr.invoke(Reflector.getInstance);
				}
				json.put("userInfo", getUserInfo(session,request));
			}
			else if(request.getRequestURI().equals("/application/GetTabs")){
				JSONObject actions = RMPTechnicianHandler.getActions(session,request,response);
				json.put("actions", actions);
				JSONObject tabs = RMPTabHandler.getMainTabs(session);
				JSONArray mainTabs = tabs.getJSONArray("mainTabs");
				JSONObject subTabs = tabs.getJSONObject("subTabs");
				if(GeneralUtil.displayDeprecatedTabs()){
					// Removes only the first tab whose TAB_NAME matches VIRTUAL_ENVIRONMENT,
					// ignoring case; the break matters because remove shifts later entries down
					// one index.
					for(int i=0; i<mainTabs.length(); i++){
						if(mainTabs.getJSONObject(i).getString("TAB_NAME").equalsIgnoreCase("VIRTUAL_ENVIRONMENT")){
							mainTabs.remove(i);
							break;
						}
					}
				}
				// Both tab values are put as strings, so the client receives JSON text nested
				// inside the JSON reply and must parse it again.
				json.put("mainTabs", mainTabs.toString());
				json.put("subTabs", subTabs.toString());
			}
			else if(request.getRequestURI().equals("/application/getJSBundle")){
				JsMessage jsResourceBundle;
				if(GeneralUtil.isRMPIntegratedToADAP()) { // Translation for ADAP Addon product
					jsResourceBundle = getJSBundleForADAPAddon(request);
				} else {
					jsResourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
				}
				json.put("jsRb", jsResourceBundle.getJsonObject().toString());
			}
			else if(request.getRequestURI().equals("/application/getDomainDetails")){
				json.put("domainDetails", DomainSettings.get(request));
			}
			else if(request.getRequestURI().equals("/application/getIsTabsDeprecated")){
				json.put("isTabsDisplayed", GeneralUtil.displayDeprecatedTabs());
			}
			// Set for every GET, including unmatched URIs, which print "{}".
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().print(json);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		// Any other POST URI does nothing and leaves the response empty.
		if(request.getRequestURI().equals("/application/setESNotifications")){

			try{
				JSONObject allNodes = ESClusterDetails.getESRepositories(false,false);
				Iterator nodeKeys = allNodes.keys();
				int storageLowNodes = 0;
				int nodesToBeNotified = 0;
				// Each node's NOTIFIED_FOR_STORAGE is set to "false" before setNotifications runs,
				// so that check sees no node as already notified.
				while(nodeKeys.hasNext()){
					JSONObject nodeObj = allNodes.getJSONObject(nodeKeys.next().toString());
					String nodeName = nodeObj.getString("NODE_NAME");
					NodeConfiguration.updateColoumnByNodeName(nodeName , "NOTIFIED_FOR_STORAGE", "false");
				}
				ESClusterHealthCheck.setNotifications();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the profile in three steps: resolve login name and id from the mode's session
	 * attributes, decide default-admin status, then add license, layout, format and security
	 * fields. A missing login id makes compareTo throw, and doGet then writes no body.
	 */
	private JSONObject getUserInfo(HttpSession session,HttpServletRequest request) throws Exception{
		JSONObject userInfo = new JSONObject();
		String loginName;
		Long loginId;
		if(GeneralUtil.isRMPIntegratedToADMP()){
			LicenseUtil.setLicenseData();
			loginName = (String)session.getAttribute("username");
			// Integrated modes fall back to the container's user principal when the session has no
			// "username".
			if(loginName == null) {
				loginName = request.getUserPrincipal().getName();
			}
			loginId = (Long)session.getAttribute("SESSION_LOGIN_ID");
		}
		else if(GeneralUtil.isRMPIntegratedToADAP()){
			LicenseUtil.setLicenseData();
			loginName = (String)session.getAttribute("username");
			if(loginName == null) {
				loginName = request.getUserPrincipal().getName();
			}
			loginId = (Long)session.getAttribute("ADAP_SESSION_LOGIN_ID");
		}
		else{
			loginName = (String)session.getAttribute("LOGIN_NAME");
			loginId = (Long)session.getAttribute("LOGIN_ID");
		}

		// Only login id 1 with the name "admin" in any case counts; id 1 with "Admin" gives true,
		// id 1 with another name gives false.
		boolean isDefaultAdmin = (loginId.compareTo(Long.valueOf(1))==0) && loginName.equalsIgnoreCase("admin");
		if(isDefaultAdmin) {
			// A static field shared by every request and session. A concurrent getUserInfo call
			// for another user can overwrite it, so this method reads its own local flag further
			// down.
			defaultAdminAccount=true;
			userInfo.put("isDefaultAdmin",true);
		} else {
			defaultAdminAccount=false;
		}

		String subscriptionType = Integer.toString(LicenseUtil.getSubscriptionType());

		String links = (String) session.getAttribute("links");
		// Licensing links are computed once per session in integrated modes and cached under
		// "links"; standalone puts whatever the session holds, and org.json drops the key when
		// that is null.
		if((GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP()) && links == null){
			Locale locale = GeneralUtil.getUserLocale(GeneralUtil.getLoginIdFromSession(session));
			links = LicenseUtil.getLicensingLinks(locale).toString();
			session.setAttribute("links", links);
		}

		// Always reported as false.
		userInfo.put("IS_INTERNET_CONNECTED", false);
		boolean isMailServerConfigured = false;
		// Only standalone checks the mailer settings; both integrated modes report false.
		if(!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()){
		isMailServerConfigured = ServerSettings.getMailerSettings(null).has("ADMIN_MAIL_ID");
		}
		ArrayList<Long> loginIds = new ArrayList<Long>();
		loginIds.add(loginId);
		// One login id goes in, so the first entry of the returned list is that login's user id.
		Long userId = RMPTechnicianHandler.getUserIdsWithLoginIds(loginIds).get(0);
		String layoutName;
		// The default admin always gets the fixed layout name; others get a per-user layout from
		// customization when standalone, or from the dashboard helper when integrated.
		if(isDefaultAdmin) {
			layoutName="rmp_default_layout";
		} else if(!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()) {
			layoutName = CustomizationHandler.getLayoutName(userId);
		} else {
			layoutName = DashboardUtil.getADSDashboardLayoutName(userId,"rmp_",Integer.valueOf(10));
		}
		// Tab ids come from the dashboard layout for every user, including the default admin whose
		// layout name is fixed above.
		HashMap<String,Integer> tabIdsMap = DashboardUtil.getTabsVsIds(DashboardUtil.getLayoutId(userId,"rmp_",10));
		JSONObject tabsVsTabIds=JSONObjectMapConversionUtil.convertMapToJSONObject(tabIdsMap);
		userInfo.put("USER_ID", userId);
		userInfo.put("DASHBOARD_LAYOUT_NAME",layoutName);
		userInfo.put("DASHBOARD_TABS", tabsVsTabIds);
		if(!GeneralUtil.isRMPIntegratedToADAP()){
			userInfo.put("AD_AZURE_ATTRIBUTE_DATA", GetAttributeData.getADAzureAttributeDetails());
		}
		userInfo.put("IS_MAILSERVER_CONFIGURED", isMailServerConfigured);
		userInfo.put("IS_DEMO", LicenseUtil.isDemo());
		userInfo.put("IS_PPM_BUILD", GeneralUtil.displayDeprecatedTabs());
		userInfo.put("FIRST_INSTALLED_VERSION", GeneralUtil.firstInstalledVersion());
		userInfo.put("SUBSCRIPTION_TYPE", subscriptionType );
		userInfo.put("IS_ADMP_BACKUP_ADDON", ProductSubscriptionInfo.isADMPBackupAddon);
		userInfo.put("IS_ADAP_BACKUP_ADDON", ProductSubscriptionInfo.isADAPBackupAddon);
		userInfo.put("DOMAIN_VS_ROLES", (JSONObject)session.getAttribute("domainVsRoles"));
		userInfo.put("LOGON_USER", loginName);
		userInfo.put("IS_DOMAIN_USER", (Boolean)session.getAttribute("isDomainUser"));
		userInfo.put("IS_O365_USER", (Boolean)session.getAttribute("isO365User"));
		userInfo.put("ALL_DOMAINS_DELEGATED", (Boolean)session.getAttribute("allDomainsDelegated"));
		if(!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()){
		userInfo.put("NOTIFICATION", LicenseUtil.getNotification().toString());
		}
		userInfo.put("LINKS", links );
		userInfo.put("RMP_DID",DidHandler.rmpDid);
		JSONObject productSettingsServerXml=new XMLHandler("server.xml").getConnectionSettings();
		// HTTP_PORT is added only when server.xml has an HTTP entry.
		if(productSettingsServerXml.has("HTTP"))
		{
		userInfo.put("HTTP_PORT", (String)productSettingsServerXml.get("HTTP"));

		}
		userInfo.put("CURRENTLY_TRACKING", LicenseUtil.getEnableUserCount());
		JSONObject licenseDetails=LicenseManager.getLicenseDetails();
		// -1 is sent when the license details carry no DAYS_TO_EXPIRE.
		userInfo.put("DAYS_TO_EXPIRE",licenseDetails.has("DAYS_TO_EXPIRE")?licenseDetails.getInt("DAYS_TO_EXPIRE"):-1);
		userInfo.put("MULTI_VALUE", GetAttributeData.getMultiValueDetails());
		userInfo.put("GPO_DETAILS", GetAttributeData.getGpoData());
		userInfo.put("CUSTOM_GPO", GetAttributeData.getCustomGpo());
		userInfo.put("ATTRIBUTE_DATA", GetAttributeData.getAttributeDetails());
		userInfo.put("VERSION_NUMBER", GeneralUtil.getBuildProperty("product.version"));
		userInfo.put("BUILD_NUMBER", GeneralUtil.getBuildProperty("product.build_number"));
		userInfo.put("PROCESSOR_ARCHITECTURE", GeneralUtil.getBuildProperty("product.processor_architecture"));
		userInfo.put("PRODUCT_HOME", System.getProperty("server.dir"));
		userInfo.put("IS_GDPR_ENABLED", GeneralUtil.isGDPREnabled());
		userInfo.put("IS_REMOTE", GeneralUtil.isRemoteRequest(request));
		userInfo.put("IS_RMP_INTEGRATED_TO_ADMP",GeneralUtil.isRMPIntegratedToADMP());
		userInfo.put("IS_RMP_INTEGRATED_TO_ADAP",GeneralUtil.isRMPIntegratedToADAP());	
		userInfo.put("IS_RMP_INTEGRATED_AS_ADDON",GeneralUtil.isRMPIntegratedToADMP()||GeneralUtil.isRMPIntegratedToADAP());
		userInfo.put("IS_DAILY_FULLBACKUP_ENABLED", Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_DAILY_FULLBACKUP_ENABLED")));
		userInfo.put("IS_OMP_LICENSE_USED",LicenseUtil.getProductName().equalsIgnoreCase("CalvoDex Office365 Manager Plus"));

		String timeZone = DateTimeUtil.getTimeZone();
		userInfo.put("TIME_ZONE", timeZone);
		userInfo.put("TIME_ZONE_OFFSET", DateTimeUtil.getTimeZoneOffset(timeZone));
		// Order of the replacements matters: "EEE, dd MMM yyyy" becomes "EEE, DD MMM yyyy", then
		// "EEE, DD MMM YYYY", then "ddd, DD MMM YYYY"; doing E to d first would let those new d's
		// turn into D.
		userInfo.put("DATE_TIME_FORMAT", DateTimeUtil.getDateTimeFormat().replace('d','D').replace('y','Y').replace('E','d'));
		userInfo.put("DATE_FORMAT", DateTimeUtil.getDateFormat().replace('d','D').replace('y','Y').replace('E','d'));
		userInfo.put("TIME_FORMAT", DateTimeUtil.getTimeFormat());

		userInfo.put("LOCALHOST_NODE_NAME", ESConstants.LOCALHOST_NODE_NAME);

		// Filled with the context root's real path only when absent, so a value already on the
		// request is kept, and it is set before the two CSRF lookups.
		if(request.getAttribute("ZSEC_CONTEXT_PATH") == null) {
			request.setAttribute("ZSEC_CONTEXT_PATH", request.getServletContext().getRealPath(""));
		}
		userInfo.put("csrfParam",SecurityUtil.getCSRFParamName(request));
		userInfo.put("csrfCookieName",SecurityUtil.getCSRFCookieName(request));
		boolean isTwoFactorConfigured = false;
		// Not checked in ADAP mode; optBoolean makes a missing IS_ENROLLED count as not enrolled.
		if(!GeneralUtil.isRMPIntegratedToADAP() && ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
			String domainName = (String) session.getAttribute("DOMAIN_NAME");
			JSONObject enrollmentDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			if(enrollmentDetails.optBoolean("IS_ENROLLED")) {
				isTwoFactorConfigured = true;
			}
		}
		userInfo.put("IS_TFA_CONFIGURED",isTwoFactorConfigured);
		
		int subscriptionTypeInt  = -1;
		// Standalone reads the cached subscription type field, while integrated modes ask
		// LicenseUtil again.
		if(!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()) {
			subscriptionTypeInt = ProductSubscriptionInfo.subscriptionType;
		} else {
			subscriptionTypeInt = LicenseUtil.getSubscriptionType();
		}
		if((!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()) && isDefaultAdmin){
			RMPADAuthentication rmpadAuthentication=new RMPADAuthentication();
			// ifLogin is read before setIfLogin runs, so the reply reports the state prior to this
			// call.
			userInfo.put("ifLogin", rmpadAuthentication.isIfLogin());
			rmpadAuthentication.setIfLogin();
			// Uses optString, so a server.xml without an HTTPS entry yields null here for the
			// default admin in standalone mode.
			String httpsport=productSettingsServerXml.optString("HTTPS", null);
			// HTTPS_PORT is sent only when the subscription type is 2.
			if(subscriptionTypeInt == 2){
				userInfo.put("HTTPS_PORT", httpsport);
			}
			userInfo.put("isDefaultCredentials", LoginAction.checkIsDefaultPassword());
		}else{
			// Everyone but the standalone default admin gets the string "false" here, not a
			// boolean.
			userInfo.put("isDefaultCredentials","false");
		}
		userInfo.put("SHOW_PUSH_NOTIFICATION", showPushNotification(session));
		return userInfo;
	}

	/**
	 * Always false in integrated modes; standalone is true when all domains are delegated or the
	 * user's roles authorize a PUSH_NOTIFICATION action.
	 */
	private static boolean showPushNotification(HttpSession session){

		boolean showPushNotification = false;
		ArrayList<Long> userRoles = (ArrayList<Long>)session.getAttribute("userRoles");

		if(!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()){
			try{
				DataObject dataObject = ADSAuthHandler.getAuthorizedActionsDO(userRoles);
				Row row = dataObject.getRow("adsactions",new Criteria(Column.getColumn("adsactions","ACTION_NAME"),"PUSH_NOTIFICATION",0)); //NO I18N
				// Delegation is tested first and short-circuits the row check; a missing
				// allDomainsDelegated attribute fails to unbox, and the catch leaves the result
				// false.
				showPushNotification = (Boolean)session.getAttribute("allDomainsDelegated") || (row != null);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return showPushNotification;
	}

	/**
	 * Picks the ADAP user's JS bundle from their stored locale id, and on any failure logs the
	 * message and uses the default locale.
	 */
	public static JsMessage getJSBundleForADAPAddon(HttpServletRequest request) {
		Long localeId = -1L;
		JsMessage jsResourceBundle;
		try {
			localeId = I18NUtil.getLocaleId((Long)request.getSession().getAttribute("ADAP_SESSION_LOGIN_ID"));
			// A locale id of 0 or -1 means no stored preference, so the browser's request locale
			// is used. Any stored id uses the user's stored locale.
			if(localeId == 0 || localeId == -1) {
				Locale locale = request.getLocale();
				jsResourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(locale);
			} else {
				jsResourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getLocale(localeId));
			}
		} catch(Exception ex) {
			LogWriter.general.info("Exception caught at ADAP locale handling " + ex.getMessage());
			jsResourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
		}
		return jsResourceBundle;
	}

	/**
	 * Reflects whichever user's getUserInfo ran last, not necessarily the caller's session.
	 */
	public static boolean isDefaultAdminAccount() {
		return defaultAdminAccount;
	}
	
}
