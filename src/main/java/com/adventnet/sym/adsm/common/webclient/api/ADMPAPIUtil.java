/*
 * Static helpers for the REST and mobile API layer. They turn request parameters into login ids,
 * domain names and user GUIDs through the persistence layer, and they work out which client or
 * integrated product is calling from the PRODUCT_NAME or source parameters and the user-agent
 * header. Other helpers check auth-token parameters, start two-factor authentication and build the
 * ticket response; generateAuthTicket issues a ticket only when checkAuthtokenParams returns an
 * empty Properties. Each integrated product's referrer and RSA key pair live in one table, written
 * by saveReferrer and read by getReferrer. Many lookups catch their exceptions and return null,
 * false or an empty result instead of throwing.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticatorForMobile;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.admin.authentication.APIAuthenticationProcessor;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.RestAPIAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.notifications.ADMPNotificationUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.refresh.RefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.mobilesso.Ticket;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;
import com.adventnet.sym.adsm.security.server.RSAKeyPairGenerator;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPAPIUtil {
	/**
	 * Shared by every method here, so all API diagnostics go to the one named logger.
	 */
	private static Logger out = Logger.getLogger("APILogger");
	public static final String ADSMTRUSTEDPRODUCTS = "ADSMTrustedProducts";

	/**
	 * Values that getAppName compares against the resolved module text. SDP holds a resource key,
	 * while the others hold literal product display names. The class is an inner class, but it has
	 * only compile-time constants, so code reads them through the class name without an instance.
	 */
	public class ExtenalAPPContants {
		public static final String SDP = "admp.home.text.sd_plus";
		public static final String SDPCLOUD = "CalvoDex ServiceDesk Plus Cloud";
		public static final String SERVICENOW = "ServiceNow";
		public static final String ZENDESK = "Zendesk";
		public static final String ADSSP = "CalvoDex ADSelfService Plus";
		public static final String PAM360 = "CalvoDex PAM360";
		public static final String JIRA = "Jira Service Desk";
		public static final String FRESHSERVICE = "Freshservice";
		public static final String ELA = "CalvoDex EventLog Analyzer";
	}

	/**
	 * Delegates to JSONUtil, so the output format is whatever that utility produces for a list.
	 */
	public static String getJSONString(ArrayList arr) {
		return JSONUtil.getJSONString(arr);
	}

	public static String getJSONString(Properties props) {
		return JSONUtil.getJSONString(props);
	}

	public static String getXMLString(ArrayList arr) {
		String xmlString = "";
		return xmlString;
	}

	/**
	 * @return loginId corresponding to the loginName if the user is present, otherwise null
	 */
	public static Long getLoginId(String loginName, String domainFlatName) {
		// Matches on both login name and domain flat name, so the same name in two domains gives
		// separate ids. getRow then takes the single AaaLogin row. An error is logged and turned
		// into null, so callers cannot tell a failed query from a missing user.
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false);
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainFlatName, 0, false));
			DataObject obj = CommonUtil.getPersistence().get("AaaLogin", crit);
			if (obj.isEmpty()) {
				return null;
			}
			Row r = obj.getRow("AaaLogin");
			return (Long) r.get("LOGIN_ID");
		}
		catch (Exception e) {
			out.log(Level.INFO, "User Account is not found! Error occured while checking user account status");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Authenticates the userName, domainName and password request parameters. The password arrives
	 * encrypted and is decrypted with AuthUtil first. Failed authentication returns false. A
	 * successful login returns true only for login id 1; any other account is rejected by
	 * throwing, and the catch logs the exception and rethrows it to the caller.
	 */
	public static Boolean isAuthorizedSuperAdmin(HttpServletRequest request) throws Exception {
		Boolean isAuthorizedSuperAdmin = false;
		try {
			String domainName = getDomainName(request.getParameter("domainName"));
			String userName = request.getParameter("userName");
			String password = request.getParameter("password");
			String serviceName = "System";
			password = AuthUtil.decryptString(password);
			ADMPADAuthenticatorForMobile authenticator = new ADMPADAuthenticatorForMobile();
			authenticator.init(request, userName, domainName, password, serviceName);
			authenticator.authenticateUser();
			if (authenticator.getAuthenticationSuccess()) {
				Long loginId = authenticator.getLoginId();
				// The login id is compared by value after unboxing, so only the account with id 1
				// gets through; all other authenticated users end in the thrown exception.
				if (loginId != 1) {
					throw new Exception("00001110");
				}
				// Puts the verified id on the request so that later steps in the same request can
				// read it without authenticating again.
				request.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
				return true;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		return isAuthorizedSuperAdmin;
	}

	/*
	 * API method to get LoginId.
	 */
	public static Long getLoginId(HttpServletRequest request) {
		// When isProductUser is "true" (in any letter case), the application's own domain name
		// replaces the AD domain. Otherwise the domain is turned into its flat name when
		// DomainHandler knows it, and left as given when it does not. The overload then matches
		// that value against the DOMAINNAME column. Any exception gives null.
		try {
			String userName = request.getParameter("userName");
			String domainName = getDomainName(request.getParameter("domainName"));
			String isProductUser = request.getParameter("isProductUser");
			if ((isProductUser != null) && (isProductUser.equalsIgnoreCase("true"))) {
				domainName = com.calvodex.ads.fw.util.CommonUtil.getApplicationDomainName();
			}
			else {
				JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);

				if ((domainDetails != null) && (domainDetails.length() > 0)) {
					domainName = domainDetails.getString("DOMAIN_FLAT_NAME");
				}
			}
			return getLoginId(userName, domainName);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Resolves the user's object GUID in two stages: first from the stored user table, then, if
	 * that finds nothing, by refreshing that one user from the directory and reading the GUID
	 * again. It returns null if both stages fail.
	 */
	public static String getGUID(HttpServletRequest request) {
		String objectGUID = null;
		String userName = request.getParameter("userName");
		String domainName = getDomainName(request.getParameter("domainName"));
		try {
			JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
			if ((domainDetails != null) && (domainDetails.length() > 0)) {
				// The stored user table is keyed by the full DOMAIN_NAME, not the flat name, so
				// the domain is converted here when details are found.
				domainName = domainDetails.getString("DOMAIN_NAME");
			}
			String tableName = "ADSMUserGeneralDetails";
			Criteria crit = new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), userName, 0);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			// The IS_DELETED condition is part of the match, so rows with any other value in that
			// column are not returned.
			crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), "1", 0));
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if (!obj.isEmpty()) {
				// If several rows match, the GUID comes from the first row.
				Row r = obj.getFirstRow(tableName);
				objectGUID = (String) r.get("OBJECT_GUID");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// This fallback runs when the lookup found no row or threw. It uses the admin login id and
		// refreshes only the named user by samAccountName. It keeps whatever domainName held when
		// the first stage stopped, which is the full name only if the details lookup succeeded.
		if (objectGUID == null) {
			try {
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				getLoginId(request);
				RefreshListener li = null;

				li = new RefreshListener(CommonUtil.ADMIN_LOGIN_ID, domainName, "user", rb);
				li.refresh(userName, "samAccountName");

				objectGUID = CommonUtil.getObjectGUId(domainName, "SAM_ACCOUNT_NAME", userName);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return objectGUID;
	}

	/**
	 * A login counts as active either as a requester that is also enabled, or as a SelfService
	 * Plus technician whatever its requester state.
	 */
	public static boolean isWFRequesterAccountActive(Long loginId) {
		if ((HelpdeskUtil.isRequester(loginId) && RequesterHandler.isEnabledRequester(loginId)) || HelpdeskUtil.isSelfServicePlusTechnician(loginId)) {
			return true;
		}
		return false;
	}

	public static boolean isUserAccountActive(Long loginId) {
		return HelpdeskUtil.isUserAccountActive(loginId);
	}

	/**
	 * Reads the FEED_URL column for the named product. It returns null both when no row matches
	 * and when the query throws.
	 */
	public static String getFeedURL(String productName) {
		try {
			Criteria crit = new Criteria(Column.getColumn("FEED_URL", "FEED_NAME"), productName, 0);
			DataObject obj = CommonUtil.getPersistence().get("FEED_URL", crit);
			if (obj.isEmpty()) {
				return null;
			}
			Row r = obj.getRow("FEED_URL");
			return (String) r.get("FEED_URL");
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Does nothing for a null connection, so callers can pass a connection that was never opened.
	 */
	public static void closeConnection(HttpURLConnection connection) {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	/**
	 * Maps a workflow action name to its numeric id through two parallel arrays: position i in
	 * actionNames pairs with position i in wfActionIds. Both arrays hold 37 entries, and the line
	 * breaks in the id array do not line up with those in the name array, so count positions. For
	 * example, RESET_PASSWORD is at index 2 and gives 6, and MOVE_FOLDER is at index 13 and gives
	 * 15. An unknown name gives -1. A new action needs an entry at the same index in both arrays.
	 */
	public static Long getWfActionId(String actionName) {

		String actionNames[] = { "CREATE_BULK_USER", "MODIFY_USER", "RESET_PASSWORD", "UNLOCK_USER", "DISABLE_USER", "ENABLE_USER", "DELETE_USER",
				"CUSTOM_SCRIPT", "MOVE_USER", "ADD_USERS_TO_GROUP", "REMOVE_USERS_FROM_GROUP", "DISABLE_DELETE_MAILBOX", "HIDE_EXCHANGE_ADDR_LIST",
				"MOVE_FOLDER", "DELETE_FOLDER", "CREATE_MAILBOX", "DISABLE_LYNC", "ENABLE_AUTO_REPLY", "REMOVE_O365_LICENSES", "CREATE_BULK_GROUP",
				"DELETE_GROUP", "MOVE_GROUP", "ADD_GROUPS_TO_GROUP", "REMOVE_GROUPS_FROM_GROUP", "CREATE_BULK_CONTACT", "DELETE_CONTACT", "MOVE_CONTACT",
				"ADD_CONTACTS_TO_GROUP", "REMOVE_CONTACTS_FROM_GROUP", "DISABLE_COMPUTER", "ENABLE_COMPUTER", "DELETE_COMPUTER", "MOVE_COMPUTER",
				"ADD_COMPUTERS_TO_GROUP", "REMOVE_COMPUTERS_FROM_GROUP", "COMPUTER_CUSTOM_SCRIPT", "ADD_FOLDER_PERMISSION" };

		Long wfActionIds[] = { 22L, 24L, 6L, 5L, 1L, 2L, 3L,
				10L, 4L, 8L, 9L, 11L, 12L, 15L,
				16L, 13L, 17L, 18L, 19L, 43L, 41L,
				42L, 44L, 45L, 52L, 51L, 53L, 54L,
				55L, 31L, 32L, 33L, 34L, 35L,
				36L, 37L, 5001L };

		for (int i = 0; i < actionNames.length; i++) {

			// The comparison ignores case, so "reset_password" also resolves. A null actionName
			// throws here.
			if (actionName.equalsIgnoreCase(actionNames[i])) {
				return wfActionIds[i];
			}
		}
		return -1L;
	}
	
	/**
	 * Only the four bulk-create and modify actions have a template category. Every other name
	 * keeps -1. The match is case-sensitive, unlike getWfActionId, and a null name makes the
	 * switch throw.
	 */
	public static Long getTemplateCategoryId(String actionName) {
		Long templateCategoryId = -1L;

		switch (actionName) {
			case "CREATE_BULK_USER":
				templateCategoryId = FcExecuteActionConstants.userCreationTemplateCategoryId;
				break;
			case "MODIFY_USER":
				templateCategoryId = FcExecuteActionConstants.userModificationTemplateCategoryId;
				break;
			case "CREATE_BULK_GROUP":
				templateCategoryId = FcExecuteActionConstants.groupCreationTemplateCategoryId;
				break;
			case "CREATE_BULK_CONTACT":
				templateCategoryId = FcExecuteActionConstants.contactCreationTemplateCategoryId;
				break;
		}
		return templateCategoryId;
	}

	public static String getDomainName(String name) {
		return ADMPAuthUtil.getDomainName(name);
	}

	/**
	 * Returns true when the user-agent is exactly "ADMPAndroid" or contains the lowercase text
	 * "admp". The exact check is needed because "ADMPAndroid" has no lowercase "admp" in it. A
	 * missing or empty header gives false.
	 */
	public static boolean isMobileAuthentication(HttpServletRequest request) {

		boolean module = false;
		String userAgent = request.getHeader("user-agent");
		String source = request.getParameter("PRODUCT_NAME") != null ? request.getParameter("PRODUCT_NAME") : request.getParameter("source");

		if ((userAgent != null) && !userAgent.isEmpty()) {
			if (userAgent.equals("ADMPAndroid")) {
				module = true;
			}
			else {
				if (userAgent.contains("admp")) {
					module = true;
				}
			}
		}
		return module;
	}

	/**
	 * Adds the wildcard origin value to the response, so the browser allows a cross-origin read
	 * from any page.
	 */
	public static void setAllowCORSHeader(HttpServletRequest request, HttpServletResponse response) {

		response.addHeader("Access-Control-Allow-Origin", "*");
	}

	/**
	 * Passing null for the type means the lookup filters on the app name alone.
	 */
	public static boolean isAppIntegrationEnabled(String appName) {
		return isAppIntegrationEnabled(appName, null);
	}

	/**
	 * SPLUNK and SYSLOG, matched without regard to case, read IS_ENABLED from their own settings
	 * objects. Every other name is looked up in ADSMExternalApps. Any exception, such as a
	 * settings object without IS_ENABLED, leaves the result false.
	 */
	public static boolean isAppIntegrationEnabled(String appName, Integer appTypeID) {

		Hashtable<String, Long> authInfo = new Hashtable<String, Long>();

		boolean isEnabled = false;
		try {
			if (appName.equalsIgnoreCase("SPLUNK")) {
				JSONObject splunkJSON = CommonUtil.getSplunkSettings();
				if (splunkJSON != null) {
					isEnabled = splunkJSON.getBoolean("IS_ENABLED");
				}
			}
			else if (appName.equalsIgnoreCase("SYSLOG")) {
				JSONObject syslogProfile = CommonUtil.getSyslogSettings();
				if (syslogProfile != null) {
					isEnabled = syslogProfile.getBoolean("IS_ENABLED");
				}
			}
			else {
				Criteria selectCriteria = new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), appName, 0);
				// Without a type id any APP_TYPE matches, and the first row returned decides the
				// answer.
				if (appTypeID != null) {
					selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), appTypeID, 0));
				}
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", selectCriteria);
				if (!dataObject.isEmpty()) {
					Row r = dataObject.getFirstRow("ADSMExternalApps");
					isEnabled = (Boolean) r.get("IS_ENABLED");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return isEnabled;
	}

	/**
	 * Gets the module name from the request source parameter or, failing that, from the user agent.
	 */
	public static String getModuleName(HttpServletRequest request) {

		// This is the default resource key, returned when no parameter is given and the user-agent
		// matches none of the cases below.
		String module = "admp.admin.custom_settgs.common.text.rest_api";
		String userAgent = request.getHeader("user-agent");
		// PRODUCT_NAME takes priority over source. A non-empty value from either is returned as it
		// stands, before the user-agent is looked at, so a caller can set its own module name.
		String source = request.getParameter("PRODUCT_NAME") != null ? request.getParameter("PRODUCT_NAME") : request.getParameter("source");
		if ((source != null) && !source.isEmpty()) {
			return source;
		}
		if ((userAgent != null) && !userAgent.isEmpty()) {
			if (userAgent.equals("ADMPAndroid")) {
				module = "admp.mobile.android.androidapp";
			}
			else {
				if (userAgent.contains("admp")) {
					module = "admp.mobile.android.iphoneapp";
				}
				else {
					// Only this check lowercases the agent first. For example, "Java-http-client"
					// maps to the ServiceDesk Plus key, while the "admp" check above is
					// case-sensitive.
					if (userAgent.toLowerCase().contains("java")) {
						module = "admp.home.text.sd_plus";
					}
				}
			}
		}
		return module;
	}

	/**
	 * Resolves the module key from getModuleName through the request's resource bundle into
	 * display text, then reduces that text to a short app code. The order of the branches matters:
	 * the cloud name contains "servicedesk", so it must be caught by the exact match first or it
	 * would become SDP. Text that contains "sd_plus" or "servicedesk" gives SDP, and text that
	 * contains "selfservice" gives ADSSP.
	 */
	public static String getAppName(HttpServletRequest request) {

		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String appName = rb.getString(ADMPAPIUtil.getModuleName(request));
		String module = appName.toLowerCase();
		
		if(module.equalsIgnoreCase(ExtenalAPPContants.SDPCLOUD)){
			appName = "SDPCLOUD";
		}
		else if(module.contains("sd_plus") || module.contains("servicedesk")){
			appName = "SDP";
		} else if (module.contains("selfservice")){
			appName = "ADSSP";
		} else {
			// These cases compare the original display text exactly and with case, unlike the
			// lowercased checks above. Any text that is not listed falls to REST_API. EventLog
			// Analyzer keeps its full display name instead of a short code.
			switch (appName) {
				case ExtenalAPPContants.SERVICENOW:
					appName = "SERVICENOW";
					break;
				case ExtenalAPPContants.ZENDESK:
					appName = "ZENDESK";
					break;
				case ExtenalAPPContants.FRESHSERVICE:
					appName = "FRESHSERVICE";
					break;
				case ExtenalAPPContants.JIRA:
					appName = "JIRA";
					break;
				case ExtenalAPPContants.PAM360:
					appName = "PAM360";
					break;
				case ExtenalAPPContants.ELA:
					appName = "CalvoDex EventLog Analyzer";
					break;
				default:
					appName = "REST_API";
					break;
			}
		}	
		return appName;
	}

	/**
	 * Reads the stored REFERRER for a product from the integration security key table. It returns
	 * null when there is no row or the query throws.
	 */
	public static String getReferrer(String product) {
		DataObject obj;
		String referrer = null;
		try {
			obj =
			CommonUtil.getPersistence()
					.get("ADMPIntegrationSecurityKey", new Criteria(Column.getColumn("ADMPIntegrationSecurityKey", "PRODUCT_NAME"), product, 0));

			if (!obj.isEmpty()) {
				Row r = obj.getRow("ADMPIntegrationSecurityKey");
				referrer = (String) r.get("REFERRER");
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "Error in getting referrer");
			e.printStackTrace();
		}
		return referrer;
	}

	/**
	 * Stores or updates a product's referrer together with an RSA key pair, and returns a success
	 * resource key or "errorOccured". Both getString calls run before the try block, so a missing
	 * productName or REFERRER key throws to the caller instead of producing "errorOccured".
	 */
	public static String saveReferrer(JSONObject addOns, HttpServletRequest request) {
		String productName = addOns.getString("productName");
		String referrer = addOns.getString("REFERRER");
		if (referrer != null) {
			referrer = referrer.replaceAll("(^(http://www\\.|https://www\\.|http://|https://|www\\.))|(/+$)", "");
		}
		String message = "";
		try {
			DataObject obj =
			CommonUtil.getPersistence()
					.get("ADMPIntegrationSecurityKey", new Criteria(Column.getColumn("ADMPIntegrationSecurityKey", "PRODUCT_NAME"), productName, 0));
			if (!obj.isEmpty()) {
				Row r = obj.getRow("ADMPIntegrationSecurityKey");
				String referrerStored = (String) r.get("REFERRER");
				// A new key pair is made only when the normalized referrer differs from the stored
				// one. Saving the same referrer again keeps the existing keys and still reports
				// success.
				if (!referrerStored.equals(referrer)) {
					// The encoded key is wrapped in PEM header and footer markers with no line
					// breaks in between.
					String publickey = "-----BEGIN PUBLIC KEY-----" + RSAKeyPairGenerator.getInstance().getEncodedPublicKey() + "-----END PUBLIC KEY-----";
					String privatekey = RSAKeyPairGenerator.getInstance().getPrivateKey();

					r.set("PUBLIC_KEY", publickey);
					r.set("PRIVATE_KEY", privatekey);
					r.set("REFERRER", referrer);
					obj.updateRow(r);
					CommonUtil.getPersistence().update(obj);
				}
				message = "admp.admin.sd_plus_od.sdp_od_successful";
			}
			else {
				// A product that has no row yet gets a new row with fresh keys in a single add
				// call.
				DataObject addDo = CommonUtil.getPersistence().constructDataObject();
				String publickey = "-----BEGIN PUBLIC KEY-----" + RSAKeyPairGenerator.getInstance().getEncodedPublicKey() + "-----END PUBLIC KEY-----";
				String privatekey = RSAKeyPairGenerator.getInstance().getPrivateKey();
				Row row = new Row("ADMPIntegrationSecurityKey");
				row.set("PUBLIC_KEY", publickey);
				row.set("PRIVATE_KEY", privatekey);
				row.set("PRODUCT_NAME", productName);
				row.set("REFERRER", referrer);
				addDo.addRow(row);
				CommonUtil.getPersistence().add(addDo);
				message = "admp.admin.sd_plus_od.sdp_od_successful";
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "Error in getting public key");
			e.printStackTrace();
			message = "errorOccured";
		}
		return message;
	}

	/**
	 * Deletes the security key rows for the product. "Success" means only that the delete call did
	 * not throw, whether or not any row matched.
	 */
	public static JSONObject removeReferrerSettings(String productName) {
		JSONObject responseObj = new JSONObject();
		try {
			Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPIntegrationSecurityKey", "PRODUCT_NAME"), productName, 0);

			CommonUtil.getPersistence().delete(deleteCriteria);
			responseObj.put("Status", "Success");
		}
		catch (Exception e) {
			out.log(Level.INFO, "Error");
			e.printStackTrace();
			responseObj.put("Status", "Failed");
		}
		return responseObj;
	}

	/**
	 * Stops at the first action the login is authorized for. An empty action array gives false.
	 */
	public static boolean hasMgmtRole(Long loginId, Long[] mgmtActionList) {
		for (Long actionId : mgmtActionList) {
			if (HelpdeskUtil.isAuthorizedAction(loginId, actionId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns, as Properties, the attribute rows whose ids lie within the object class's attribute
	 * range and also appear among the search profile's columns. Any error returns whatever list
	 * has been built so far, which may be empty.
	 */
	public static List<Properties> getSearchAttributeProperties(Long searchProfileId, String objectClass) {

		List<Properties> attribList = new ArrayList<Properties>();

		try {

			ObjectClass userObjectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
			int startRange = userObjectClass.getStartRange();
			int endRange = userObjectClass.getEndRange();

			String tableName = "ADSMAttributeDetails";
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "ATTRIB_ID"), startRange, 4);
			criteria = criteria.and(Column.getColumn(tableName, "ATTRIB_ID"), endRange, 6);

			// Sets the OBJECT_ID used to filter the search profile's columns: organizationalUnit
			// gives 5, computer gives 3, and every other class gives 1.
			int objectID = 1;
			if (objectClass.equalsIgnoreCase("organizationalUnit")) {
				objectID = 5;
			}
			else if (objectClass.equalsIgnoreCase("computer")) {
				objectID = 3;
			}

			int[] searchAttribIds = getSearchAttribs(searchProfileId, objectID);

			criteria = criteria.and(Column.getColumn(tableName, "ATTRIB_ID"), searchAttribIds, 8);

			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(tableName, "ATTRIB_LDAP_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "TABLE_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "ATTRIB_COLUMN_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "ATTRIB_DISP_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "ATTRIB_ID"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if (dataObject.isEmpty()) {
				return attribList;
			}

			Row r = null;
			for (Iterator rows = dataObject.getRows(tableName, (Criteria) null); rows.hasNext();) {
				r = (Row) rows.next();
				Properties prop = new Properties();
				prop.put("ATTRIB_COLUMN_NAME", r.get("ATTRIB_COLUMN_NAME"));
				prop.put("ATTRIB_DISP_NAME", r.get("ATTRIB_DISP_NAME"));
				prop.put("ATTRIB_LDAP_NAME", r.get("ATTRIB_LDAP_NAME"));
				prop.put("TABLE_NAME", r.get("TABLE_NAME"));
				prop.put("ATTRIB_ID", r.get("ATTRIB_ID"));
				attribList.add(prop);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return attribList;

	}

	/**
	 * Collects the ATTRIB_ID values that ADSMSPSearchColumns stores for the profile and object id.
	 * No rows gives an empty array. An error during iteration returns the ids collected up to that
	 * point.
	 */
	private static int[] getSearchAttribs(Long searchProfileId, int objectID) {
		List<Integer> attribIds = new ArrayList<Integer>();
		try {
			String tableName = "ADSMSPSearchColumns";
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SEARCH_PROFILE_ID"), searchProfileId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectID, 0));

			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (dataObject.isEmpty()) {
				return new int[0];
			}

			Row row;
			for (Iterator rows = dataObject.getRows(tableName, (Criteria) null); rows.hasNext();) {
				row = (Row) rows.next();
				attribIds.add((Integer) row.get("ATTRIB_ID"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return attribIds.stream().mapToInt((i) -> i).toArray();
	}

	/**
	 * Merges the LDAP names from both lists into a set, so duplicates collapse and the original
	 * order is not kept. For example, select [cn, mail], search [mail, sn] and a filter mentioning
	 * accountStatus give cn, mail, sn and userAccountControl.
	 */
	public static ArrayList<String> getAttributeListToUpdate(ArrayList<Properties> selectAttribList, List<Properties> searchAttributeProperties, String filterText) {
		Set<String> attribsToUpdate = Stream.of(selectAttribList, searchAttributeProperties).flatMap(Collection::stream).map(attrib -> (String) attrib.get("ATTRIB_LDAP_NAME")).collect(Collectors.toSet());
		if ((filterText != null) && !filterText.trim().equals("") && filterText.contains("accountStatus")) {
			attribsToUpdate.add("userAccountControl");
		}
		return new ArrayList<String>(attribsToUpdate);
	}

	/**
	 * Validates the name, expiry and scope inputs in stages. Each stage runs only while prop is
	 * still empty, so at most one error is reported, and an empty result means the input passed.
	 * Each value is read from the request parameter first, then from the request attribute of the
	 * same name, and an input that is absent skips its check. An unexpected exception is logged
	 * and prop is returned as it stands.
	 */
	public static Properties checkAuthtokenParams(HttpServletRequest request) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Properties prop = new Properties();
		try {
			String authTokenName = request.getParameter("authTokenName") != null ? request.getParameter("authTokenName") : (String) request.getAttribute("authTokenName");
			if (authTokenName != null) {
				// A name is rejected when AuthTokenUtil does not accept it, which the message
				// reports as a name already in use, or when it is longer than 100 characters.
				Boolean isValidAuthTokenName = AuthTokenUtil.isValidAuthTokenName(authTokenName);
				if (!isValidAuthTokenName) {
					prop.setProperty("STATUS_MESSAGE", rb.getString("admp.auth_token.status_message.authtoken_name_already_exists"));
					prop.setProperty("SEVERITY", "SEVERE");
				}
				else if (authTokenName.length() > 100) {
					prop.setProperty("STATUS_MESSAGE", rb.getString("admp.auth_token.status_message.authtoken_name_greater_than_100_chars"));
					prop.setProperty("SEVERITY", "SEVERE");
				}
			}
			if (prop.isEmpty()) {

				String expirationTime = request.getParameter("expirationTime") != null ? request.getParameter("expirationTime") : (String) request.getAttribute("expirationTime");
				if ((expirationTime != null) && !expirationTime.isEmpty()) {

					// Digits alone can still overflow. For example, "12a" fails the pattern, and a
					// twenty-digit value passes the pattern but fails Long.parseLong, which gives
					// the range message. A value that parses must be later than the current time
					// in epoch milliseconds.
					String regex = "[0-9]+";
					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(expirationTime);
					Boolean match = m.matches();
					if (!match) {
						prop.setProperty("STATUS_MESSAGE", rb.getString("admp.auth_token.status_message.expiration_time_can_only_contain_numbers"));
						prop.setProperty("SEVERITY", "SEVERE");
					}
					else {
						try {
							Long expiryTime = Long.parseLong(expirationTime);
							if (expiryTime <= System.currentTimeMillis()) {
								prop.setProperty("STATUS_MESSAGE", rb.getString("admp.auth_token.status_message.expiration_time_should_be_in_future"));
								prop.setProperty("SEVERITY", "SEVERE");
							}
						}
						catch (NumberFormatException e) {
							prop.setProperty("STATUS_MESSAGE", rb.getString("admp.auth_token_api.status_message.expiration_time_long_range_exceed"));
							prop.setProperty("SEVERITY", "SEVERE");
						}
					}
				}
			}
			if (prop.isEmpty()) {
				String scopes = request.getParameter("scope") != null ? request.getParameter("scope") : (String) request.getAttribute("scope");
				if (scopes != null) {
					// Each comma-separated scope is trimmed, so "a, b" checks "a" and "b". The
					// method returns at the first unknown scope.
					String[] scopeList = scopes.split(",");
					JSONArray scopeDetails = AuthTokenUtil.getAvailableScopeList();
					ArrayList<String> availableScopes = new ArrayList<String>();
					for (int i = 0; i < scopeDetails.length(); i++) {
						JSONObject obj = scopeDetails.getJSONObject(i);
						String scopeName = obj.getString("scopeName");
						// Scope names containing "ALL" are left out of the allowed list, so such
						// scopes cannot be requested by name.
						if (!scopeName.contains("ALL")) {
							availableScopes.add(obj.getString("scopeName"));
						}

					}
					for (String scope : scopeList) {
						scope = scope.trim();
						if (!availableScopes.contains(scope)) {
							prop.setProperty("STATUS_MESSAGE", rb.getString("admp.api.authtoken.invalid_scope"));
							prop.setProperty("SEVERITY", "SEVERE");
							return prop;
						}
					}
					return prop;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Picks the two-factor mode for this login and gathers what the client needs to verify it.
	 * With more than one enabled mode, the user's enrollment chooses the mode. With exactly one,
	 * that mode is used directly. An empty mode list makes get(0) throw, and the exception is
	 * logged and rethrown.
	 */
	public static JSONObject initTFA(APIAuthenticationProcessor authUtil, HttpServletRequest request) throws Exception {
		JSONObject verifyAuthDetails = new JSONObject();
		try {
			String loginName = authUtil.getLoginName();
			String domainName = authUtil.getDomainName();
			List<Long> tFAEnabledModes = ADMPAuthUtil.getEnabledTFAModes();
			Long nextTFAModeId = 0L;
			if (tFAEnabledModes.size() > 1) {
				verifyAuthDetails.put("tFAEnabledModes", tFAEnabledModes);
				JSONObject enrolledTFA = authUtil.getEnrollmentStatus(tFAEnabledModes);
				if ((enrolledTFA != null) && enrolledTFA.getBoolean("isEnrolled")) {
					nextTFAModeId = enrolledTFA.getLong("modeId");
				}
				else {
					// Without an enrollment, nextTFAModeId stays 0, so the steps below are skipped
					// and the client receives the enabled modes with isEnrolled false.
					verifyAuthDetails.put("isEnrolled", "false");
				}

			}
			else {
				nextTFAModeId = tFAEnabledModes.get(0);
			}
			if (nextTFAModeId != 0) {
				String providerName = ADMPAuthUtil.getTFAProviderName(nextTFAModeId);
				verifyAuthDetails.put("TFA_MODE_ID", nextTFAModeId);
				verifyAuthDetails.put("AUTH_RULE", providerName);
				JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, providerName);
				if (userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED")) {
					String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
					// The login and domain names go into the session before getEnrollmentDetails
					// runs with the same request, so they are already present during that call.
					HttpSession session = request.getSession();
					session.setAttribute("TFA_LOGIN_NAME", authUtil.getLoginName());
					session.setAttribute("TFA_DOMAIN_NAME", authUtil.getDomainName());
					ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
					JSONObject enrollmentDetails = authenticator.getEnrollmentDetails(request);
					verifyAuthDetails.put("isEnrolled", "true");
					verifyAuthDetails.put("IS_SKIPPED", false);
					verifyAuthDetails.put("TRUSTED_BROWSER", false);
					// DUO details for mobile clients
					if (ADMPAuthUtil.isMobileAuthentication(request) && providerName.equals("TFA_DUO_AUTHENTICATOR")) {
						verifyAuthDetails.put("duoProps", enrollmentDetails);
						// The Duo SDK version defaults to 2 when the details omit it. Only version
						// 4 also returns the session object stored under the provider name.
						int sdkVersion = enrollmentDetails.has("WEBSDK_VERSION") ? enrollmentDetails.getInt("WEBSDK_VERSION") : 2;
						if (sdkVersion == 4) {
							JSONObject duoV4SessionProps = (JSONObject) request.getSession().getAttribute("TFA_DUO_AUTHENTICATOR");
							verifyAuthDetails.put("duoV4SessionProps", duoV4SessionProps);
						}
					}
				}
				else {
					verifyAuthDetails.put("isEnrolled", "false");
				}
			}
		}
		catch (Exception e) {
			out.log(Level.SEVERE, "Error occurred while initiating two-factor authentication", e);
			throw e;
		}
		return verifyAuthDetails;
	}

	/**
	 * Runs checkAuthtokenParams first. Any validation message is returned alone, with no ticket
	 * made. On success it issues a ticket through the handler, builds the REST auth object for the
	 * login, and adds the ticket, its validity date, the token name, the login details and the
	 * serialized auth object to the same Properties.
	 */
	public static Properties generateAuthTicket(HttpServletRequest request, APIAuthenticationProcessor authUtil, TicketHandler ticketHandler) {
		String authObjectString = "";
		Long loginId = 0L;
		String loginNameFromUserProp = "";
		Properties prop = checkAuthtokenParams(request);
		if (prop.isEmpty()) {
			Ticket ticket = ticketHandler.setTicket(request, null/* authObj */, authUtil);

			ADMPAuthObject admpAuthObject = new RestAPIAuthObject(authUtil.getLoginId(), request);
			authObjectString = admpAuthObject.toJSONStringForMobile();
			loginId = admpAuthObject.getLoginId();
			loginNameFromUserProp = admpAuthObject.getLoginName();

			prop.setProperty("LoginStatus", Boolean.valueOf(authUtil.isAuthenticationSuccess()).toString());
			prop.setProperty("AuthTicket", ticket.getTicket());
			prop.setProperty("LoginStatusMessage", authUtil.getLoginStatusMessage());
			prop.setProperty("ValidDate", ticket.getValidDate().toString());
			prop.setProperty("AuthTokenName", ticket.getAuthTokenName());
			prop.setProperty("AdmpAuthObject", authObjectString);
			prop.setProperty("LoginName", loginNameFromUserProp);
			prop.setProperty("LoginId", loginId.toString());
		}
		return prop;
	}

	/**
	 * Bundles the login identity, the two-factor state and the token input with an expiry produced
	 * by DateTimeUtil for ADD_MINUTES and the given minutes, so that a later step can finish token
	 * creation.
	 */
	public static JSONObject getAuthData(APIAuthenticationProcessor authUtil, JSONObject verifyAuthTFA, JSONObject authTokenInput, Integer expiryTime) {
		JSONObject authData = new JSONObject();
		authData.put("loginName", authUtil.getLoginName());
		authData.put("loginId", authUtil.getLoginId());
		authData.put("domainName", authUtil.getDomainName());
		authData.put("verifyAuth", verifyAuthTFA);
		authData.put("authTokenInput", authTokenInput);
		authData.put("expiryTime", DateTimeUtil.getCustomTimeInMilliSec("ADD_MINUTES", expiryTime));
		return authData;
	}

	public static boolean canSkipTFA(APIAuthenticationProcessor authUtil) {
		JSONObject modeDetails = new JSONObject();
		// Skipping is offered unless the product parameter DISABLE_SKIP_TFA is "true" in any
		// letter case. The final decision, which also weighs whether the login is an admin, is
		// made by ADSTwoFactorAuthenticator.
		modeDetails.put("IS_SKIPPED", !("true".equalsIgnoreCase(com.calvodex.ads.fw.common.util.CommonUtil.getProductParamValue("DISABLE_SKIP_TFA"))));
		return ADSTwoFactorAuthenticator.isSkipped(authUtil.getLoginName(), authUtil.getDomainName(), modeDetails, authUtil.isAdmin());
	}

	/**
	 * Reads only request parameters, with no fallback to attributes as checkAuthtokenParams has.
	 * org.json drops a key whose value is null, so missing parameters are simply absent from the
	 * result.
	 */
	public static JSONObject getAuthtokenInputParams(HttpServletRequest request) {
		JSONObject authTokenInput = new JSONObject();
		authTokenInput.put("scope", request.getParameter("scope"));
		authTokenInput.put("expirationTime", request.getParameter("expirationTime"));
		authTokenInput.put("authTokenName", request.getParameter("authTokenName"));
		return authTokenInput;
	}

	// Check whether the app is trusted or not
	public static boolean isTrustedAppCheck(String appName, String requestURI) {
		// Only EventLog Analyzer requests outside the APIAuthToken path need the trusted product
		// check. Every other app, and EventLog Analyzer calls to APIAuthToken, returns true.
		if (appName.equalsIgnoreCase(ExtenalAPPContants.ELA) && !requestURI.contains("APIAuthToken")) {
			return AdminHandler.isTrustedProduct(ExtenalAPPContants.ELA);
		}
		else {
			return true;
		}
	}

	public static void checkMobileAppAccessRestrictions(HttpServletRequest request, APIAuthenticationProcessor authUtil) throws LocalizedException {

		// A name missing from the type map gives a null type id, which makes the enabled check
		// match on the app name alone.
		String appName = getAppName(request);
		Integer appTypeId = AutomationConstants.EXTERNAL_APPS_INTEGRATION_TYPE.get(appName.toUpperCase());
		boolean isAppIntegrationEnabled = isAppIntegrationEnabled(appName, appTypeId);

		// Mobile access is checked before the integration flag, so when both fail the mobile
		// denial is the one reported. Each failure marks authUtil as failed and sets its status
		// message before throwing the same resource key.
		if(!ADMPAuthUtil.isMobileAccessAllowed(request)){
			authUtil.setIsAuthenticationSuccess(false);
			authUtil.setLoginStatusMessage("admp.delegation.mobile.access_denied");
			throw new LocalizedException("admp.delegation.mobile.access_denied");
		}

		if(!isAppIntegrationEnabled){
			authUtil.setIsAuthenticationSuccess(false);
			authUtil.setLoginStatusMessage("admp.delegation.mobile.restapi_disabled");
			throw new LocalizedException("admp.delegation.mobile.restapi_disabled");
		}
	}
	
	public static void sendAuthtokenAPIDeprecationMail(HttpServletRequest request) {

		// Sends the deprecation notice to the admin login and, when the named login exists in the
		// domain, to that login as well. Any exception is logged and the method returns without
		// sending further mail.
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			ArrayList<Long> loginIds = new ArrayList<Long>();
			String module = "admp.tab.admin";
			String source = "admp.admin.custom_settgs.common.text.rest_api";
			String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
			String domainFlatName = domainName;
			JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
			// The flat name is needed for the AaaLogin lookup below. When the domain details are
			// empty, the given name is used as it is.
			if (domainDetails.length() != 0) {
				domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
			}
			String loginName = request.getParameter("loginName");
			String HDTName = loginName;
			loginIds.add(CommonUtil.ADMIN_LOGIN_ID);
			String subject = rb.getString("admp.admin.authtoken_api.deprecation_mail_subject");
			Long loginID = getLoginId(loginName, domainFlatName);
			if (loginID != null) {
				loginIds.add(loginID);
				Properties hdtProp = HelpdeskUtil.getHDTProp(loginID, rb);
				// The recipient name starts as the raw loginName and is replaced by the stored
				// full name only when the login is found.
				HDTName = hdtProp.getProperty("FULL_NAME");
			}
			Hashtable<Long, String> loginIdVsEmailId = HelpdeskUtil.getEmailIdsOfTechnicians(new ArrayList<Long>(loginIds));
			out.log(Level.INFO, "Generate Authtoken API deprecation notification to be triggered for the loginIds : " + loginIds);
			for (int ite = 0; ite < loginIds.size(); ite++) {
				Long loginId = loginIds.get(ite);
				String mailId = loginIdVsEmailId.get(loginId);
				// A blank email, or one that is just "-", counts as having no address. The miss is
				// recorded in the notification audit and that recipient is skipped.
				if ((mailId == null) || mailId.trim().isEmpty() || mailId.trim().equals("-")) {
					NotificationHistoryAuditUtil.auditNotificationNotTriggered("admp.admin.authtoken_api.deprecation_mail_notification.template_name", NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL, module,
							CommonUtil.ADMIN_LOGIN_ID.longValue(), DomainUtil.getDomainNameFromFlatName(domainName), source);
					continue;
				}
				String name = loginId == CommonUtil.ADMIN_LOGIN_ID ? rb.getString("admp.common.online_demo.administrator") : HDTName;
				String domain = loginId == CommonUtil.ADMIN_LOGIN_ID ? rb.getString("admp.login.domain_name_admp_authentication") : domainName;
				// Placeholder 0 receives the recipient's display name and placeholder 1 receives
				// the named login's full name, so the admin's copy names the user whose call
				// caused the notice.
				String message = MessageFormat.format(rb.getString("admp.admin.authtoken_api.deprecation_mail_message_body"), name, HDTName);
				ADMPNotificationUtil.sendNotificationMail(domain, "admp.admin.authtoken_api.deprecation_mail_notification.template_name", subject, message, mailId, module, source, rb);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
