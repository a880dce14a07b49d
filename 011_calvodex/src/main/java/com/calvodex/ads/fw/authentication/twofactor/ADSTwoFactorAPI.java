package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSBackupVerificationCode;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSDuoWebAuthenticator;
import com.calvodex.ads.fw.authorization.ModuleAuthProvider;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.sso.cookie.TicketHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.security.Principal;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSTwoFactorAPI {

	/**
	 * Shared by every action; failures are logged at INFO level, mostly with the stack trace
	 * attached.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
	 * object to other threads.
	 */
	private static volatile ADSTwoFactorAPI instance  = null;
	
	/**
	 * Lazy singleton: the outer null check skips locking once the instance exists, and the inner
	 * check stops two threads that both passed the outer check from each constructing one.
	 */
	public static ADSTwoFactorAPI getInstance() {
		if(instance == null) {
			synchronized (ADSTwoFactorAPI.class) {
				if(instance == null) {
					instance = new ADSTwoFactorAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Private so getInstance is the only way to obtain the object; there is no state to set up.
	 */
	private ADSTwoFactorAPI(){
		
	}
	
	/**
	 * Returns a view name rather than writing to the response: a request with an authenticated
	 * principal goes to homePage, any other to tfaLoginPage.
	 */
	public String unspecified(HttpServletRequest request, HttpServletResponse response)
	{
		Principal principal = request.getUserPrincipal();
		if(principal != null)
		{
			return("homePage");
		}
		else
		{
			return("tfaLoginPage");
		}
	}
	
	/**
	 * Builds the admin view of the whole two-factor setup and, unless called as a pre-save
	 * snapshot, audits it and writes it out; the JSON text is also returned to the caller.
	 */
	public String getTwoFactorAuthConfig(HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession();
		// The session's login id is turned into NAME and DOMAINNAME through
		// CommonUtil.getUserDetails; the same lookup opens most actions here.
		Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		
		JSONObject auditDetails = new JSONObject();
		JSONObject tfaConfig = new JSONObject();
		
		try
		{
			auditDetails.put("AUDIT_NAME", "GetTwoFactorAuthConfig");
			tfaConfig.put("PRODUCT_DISPLAY_NAME", CommonUtil.getProductDisplayName());
			// IS_ENABLED is computed for the calling admin's own login and domain, not for the
			// system as a whole.
			tfaConfig.put("IS_ENABLED", ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName,domainName));
			tfaConfig.put("TFA_INTEGRATED_PRODUCTS", ADSTwoFactorHandler.getTwoFactorIntegratedProductStatus());
			tfaConfig.put("TFA_CONFIG_LIST",ADSTwoFactorHandler.getTwoFactorAuthConfig(request));
			// An empty JSONObject is passed as the navigation input, so the navigation is built
			// from defaults.
			tfaConfig.put("USER_ENROLLMENT_NAVIGATION", ADSTwoFactorHandler.getUserEnrollmentNavigation(new JSONObject()));
			tfaConfig.put("MODE_OPTIONS", ADSTwoFactorHandler.getUserEnrolledModeOptions(request));
			auditDetails.put("RESPONSE", tfaConfig);		
			
			// saveTwoFactorModeConfig sets PRE_AUDIT_REQUEST to true before calling here; in that
			// case neither audit nor response text is produced, so the save's own result stays the
			// only response body. Absent or false means a normal request.
			if(request.getAttribute("PRE_AUDIT_REQUEST") == null || !(Boolean) request.getAttribute("PRE_AUDIT_REQUEST")) {
				ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
				CommonUtil.setResponseText(response,tfaConfig.toString());
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in getTwoFactorAuthConfig :",e);
		}
		// Returned even after an exception, holding whatever keys were put before the failure;
		// this string is what the save action stores as its pre-update snapshot.
		return tfaConfig.toString();
	}
	
	/**
	 * Returns one mode's configuration, named by the TFA_MODE_NAME parameter, when the module auth
	 * provider grants READ access.
	 */
	public String getTwoFactorModeConfig(HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		
		JSONObject auditDetails = new JSONObject();
		
		try
		{
			auditDetails.put("AUDIT_NAME", "GetTwoFactorModeConfig");
			JSONObject tfaConfig = new JSONObject();
			String modeName = request.getParameter("TFA_MODE_NAME");
			ModuleAuthProvider authProvider = ADSObjectBuilder.getInstance().getModuleAuthProviderImpl();
			// The READ check decides between the mode config and an auth-failed eSTATUS key plus
			// HTTP 401; either way the result is audited and written afterwards.
			if(authProvider.isTFAModeAllowed(request,"READ"))
			{
				tfaConfig.put("TFA_MODE_CONFIG", ADSTwoFactorHandler.getTwoFactorModeConfig(modeName,request));
			}
			else
			{
				tfaConfig.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.auth.failed");
				response.sendError(401);
			}
			// The audit always carries the response body, so a denied read is recorded with its
			// eSTATUS.
			auditDetails.put("RESPONSE", tfaConfig);
			ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
			CommonUtil.setResponseText(response,tfaConfig.toString());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in getTwoFactorAuthConfig :",e);
		}
		return null;
	}
	
	/**
	 * Passes the request, converted to JSON, to the skip-TFA implementation supplied by
	 * ADSObjectBuilder and writes its answer as JSON.
	 */
	public String getTechniciansConfig(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			
			ADSSkipTwoFactorConfigInterface adsSkipTwoFactorConfigInterface = ADSObjectBuilder.getInstance().getSkipTFAImpl();
			// With no skip-TFA implementation registered nothing is written and no audit is made.
			if(adsSkipTwoFactorConfigInterface != null) {
				JSONObject tfaConfig = adsSkipTwoFactorConfigInterface.getTechniciansConfig(requestDetails);
				CommonUtil.setResponseJSON(response, tfaConfig.toString());
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in getTechniciansConfigConfig :",e);
		}
		return null;
	}
	
	/**
	 * Lists enrolled users together with their total count; both calls receive the same JSON built
	 * from the request parameters, so the count follows the same request details as the list.
	 */
	public String getUserEnrollmentConfig(HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		
		JSONObject auditDetails = new JSONObject();
		
		try
		{
			auditDetails.put("AUDIT_NAME", "GetUserEnrollmentConfig");
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			
			JSONObject tfaConfig = new JSONObject();
			tfaConfig.put("TFA_ENROLLED_USERS", ADSTwoFactorHandler.getUserEnrollmentDetails(requestDetails));
			tfaConfig.put("TFA_ENROLLED_USERS_COUNT", ADSTwoFactorHandler.getNumberOfEnrolledUsers(requestDetails));
			auditDetails.put("RESPONSE", tfaConfig);
			ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
			CommonUtil.setResponseText(response,tfaConfig.toString());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in getUserEnrollmentDetails :",e);
		}
		return null;
	}
	
	/**
	 * Deletes the enrollments of the given user ids and reports whether the calling admin is still
	 * enrolled afterwards.
	 */
	public String deleteEnrolledUsers(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		
		JSONObject auditDetails = new JSONObject();
		// These puts sit outside the try, so a JSONException here leaves the method through its
		// throws clause.
		auditDetails.put("AUDIT_NAME", "DeleteEnrolledUsers");
		JSONObject result = new JSONObject();
		try
		{
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			// DELETE_USER_IDS is read as JSON array text; when absent the default "[]" parses to
			// an empty array, which is still passed to deleteUserEnrollment.
			JSONArray userIds = new JSONArray(requestDetails.optString("DELETE_USER_IDS",new JSONArray().toString()));
			auditDetails.put("DELETE_USER_IDS", userIds);
			
			ADSTwoFactorHandler.deleteUserEnrollment(userIds);
			
			auditDetails.put("STATUS","ads.admin.logon_settings.tfa_settings.user_details_deleted_successfully");
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.user_details_deleted_successfully");
			
			// Enrollment is read after the delete, so IS_USER_ENROLLED turns false when the
			// admin's own id was among those removed.
			boolean isUserEnrolled = false;
			JSONObject enrollmentDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			if(enrollmentDetails.optBoolean("IS_ENROLLED")) {
				isUserEnrolled = true;
			}
			result.put("IS_USER_ENROLLED",isUserEnrolled);
		}
		catch(Exception e)
		{
			auditDetails.put("STATUS","ads.admin.logon_settings.tfa_settings.failed_to_delete_user_details");
			logger.log(Level.INFO, "Exception in deleteTFAEnrolledUsers :",e);
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.failed_to_delete_user_details");
		}
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Multipart entry point: pulls the form fields and the RSA_SD_CONF_PATH upload out of the
	 * request, then hands both to the four-argument overload.
	 */
	public String saveTwoFactorModeConfig(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject requestParams = null;
		JSONObject fileJson = null;
		try {
			try {
				List requestItem = null;
				// When parsing yields REQUEST_ITEMS the file is taken from those parsed items;
				// otherwise it is read straight from the request.
				requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
				if(requestParams.has("REQUEST_ITEMS")) {
					requestItem = (List) requestParams.get("REQUEST_ITEMS");
					fileJson = FileUtil.getFileFromMultipartRequest(requestItem, "RSA_SD_CONF_PATH");
				}else {
					fileJson = FileUtil.getFileFromRequest(request, "RSA_SD_CONF_PATH");
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			// Form fields travel under REQUEST_PARAMS; fileJson may be null if no file was found
			// or reading it failed.
			return saveTwoFactorModeConfig(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), fileJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Saves one mode's configuration when WRITE access is granted, with mode-specific handling for
	 * RSA, custom TOTP and DUO, and audits both the before-state and the outcome.
	 */
	public String saveTwoFactorModeConfig(HttpServletRequest request, HttpServletResponse response,JSONObject requestParams, JSONObject recFileJson) throws JSONException
	{
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		
		JSONObject result = new JSONObject();
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "SaveTwoFactorConfig");
		// Must precede the getTwoFactorAuthConfig call: with the attribute set that call only
		// returns its JSON and does not audit or write the response. The attribute stays true for
		// the rest of this request.
		request.setAttribute("PRE_AUDIT_REQUEST", true);
		// Captures the configuration as it was before the save so the audit record holds both the
		// old state and the requested change.
		auditDetails.put("PRE_UPDATE_TFA_AUTH_CONFIG", getTwoFactorAuthConfig(request, response));
		
		try
		{
			ModuleAuthProvider authProvider = ADSObjectBuilder.getInstance().getModuleAuthProviderImpl();
			// Without WRITE permission the result gets an auth-failed eSTATUS and HTTP 401, and
			// nothing is saved.
			if(authProvider.isTFAModeAllowed(request,"WRITE"))
			{
				ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
				// modeName is null when TFA_MODE_NAME is absent.
				String modeName = requestParams.optString("TFA_MODE_NAME",null);
				// TFA_MODE_CONFIG arrives as JSON text; when absent the default "{}" yields an
				// empty config.
				JSONObject config = new JSONObject(requestParams.optString("TFA_MODE_CONFIG",new JSONObject().toString()));
				auditDetails.put("MODE_NAME", modeName);
				// getBoolean throws a JSONException when IS_ENABLED is missing; the catch below
				// then puts that exception's message into eSTATUS.
				auditDetails.put("IS_ENABLED", config.getBoolean("IS_ENABLED"));
				
				// For RSA the integration type defaults to SDK when PARAMS or INTEGRATION_TYPE is
				// missing, and only SDK attaches the uploaded conf file. Example: PARAMS
				// {"INTEGRATION_TYPE":"API"} leaves RSA_SD_CONF_PATH out of the config.
				if("TFA_RSA_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
					JSONObject params = (config.has("PARAMS"))?(config.getJSONObject("PARAMS")):(new JSONObject());
					String integType = (params.has("INTEGRATION_TYPE"))?(params.optString("INTEGRATION_TYPE")):("SDK");
					if("SDK".equals(integType)) {
						config.put("RSA_SD_CONF_PATH", recFileJson);
					}
				}
				
				// For the custom TOTP mode the logo is read from the request under
				// CUSTOM_TOTP_LOGO_PATH and added to the config only when the returned JSON is
				// non-empty.
				if(modeName.equalsIgnoreCase("TFA_CUSTOM_TOTP_AUTHENTICATOR"))
				{
					JSONObject imageFile = FileUtil.getFileFromRequest(request, "CUSTOM_TOTP_LOGO_PATH");
					if(!imageFile.isEmpty())
					{
						config.put("CUSTOM_TOTP_LOGO_PATH",imageFile);
					}
				}
				if(modeName.equalsIgnoreCase("TFA_DUO_AUTHENTICATOR")) {
					Integer duoWebSDKVersion = config.optJSONObject("PARAMS").optInt("WEB_SDK_VERSION",2);
					String productAccessUrl = "";
					if(duoWebSDKVersion == 4) {
						productAccessUrl = ProxyUtil.getRequestURL(request).toString();
						if(!productAccessUrl.startsWith("https")) {
							throw new Exception("ads.admin.logon_settings.tfa_settings.duo.https_not_enabled_api_config_error_text");
						}
					}
				}
				// The resource bundle goes along so the handler can use localized text while
				// saving.
				ADSTwoFactorHandler.saveTwoFactorModeConfig(modeName,config,resourceBundle);
				// After the save, if two-factor is no longer enabled for this admin and MFA is not
				// enabled either, the result carries a DISABLE_TFA warning asking for at least one
				// mode instead of a success sSTATUS.
				if(!ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName, domainName) && !MFAMigrationHandler.isMFAEnabled()) {
					auditDetails.put("STATUS", "ads.admin.logon_settings.tfa_settings.settings_saved_alert_enable_atleast_one_mode");
					result.put("DISABLE_TFA", "ads.admin.logon_settings.tfa_settings.settings_saved_alert_enable_atleast_one_mode");
				}
				else {
					auditDetails.put("STATUS","ads.admin.logon_settings.tfa_settings.settings_saved_successfully");
					result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.settings_saved_successfully");
				}
			}
			else
			{
				result.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.auth.failed");
				response.sendError(401);
			}
		}
		catch(Exception e)
		{
			auditDetails.put("STATUS", e.getMessage());
			result.put("eSTATUS", e.getMessage());
			// Only the message is logged here, without the stack trace.
			logger.log(Level.INFO, "Exception in saveTwoFactorModeConfig :" +e.getMessage());
		}
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}
	
	/**
	 * Stores the list of products integrated with two-factor authentication and audits the list
	 * that was sent.
	 */
	public String setTwoFactorIntegratedProducts(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "SetTwoFactorIntegrateProducts");
		JSONObject result = new JSONObject();
		try
		{
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			String productsList = requestDetails.optString("ENABLED_PRODUCTS_LIST",null);
			// ENABLED_PRODUCTS_LIST is JSON array text; when absent an empty array is stored in
			// its place.
			JSONArray enabledProductList = (productsList != null)?(new JSONArray(productsList)):(new JSONArray());
			auditDetails.put("ENABLE_PRODUCT_LIST", enabledProductList);
			
			ADSTwoFactorHandler.setTwoFactorIntegratedProductStatus(enabledProductList);
			
			auditDetails.put("STATUS","ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_success");
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_success");
		}
		catch(Exception e) {
			auditDetails.put("STATUS","ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_failed");
			logger.log(Level.INFO, "Exception in setTwoFactorIntegratedProducts :",e);
			result.put("eSTATUS","ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_failed");
		}
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}
	
	/**
	 * Turns two-factor authentication on or off as a whole, applies the same flag to the secondary
	 * mode, and reports whether the caller is enrolled.
	 */
	public String enableDisableTwoFactorAuthConfig(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		
		JSONObject result = new JSONObject();
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "EnableDisableTwoFactorConfig");
		
		try
		{
			JSONObject data = JSONUtil.convertRequestToJSON(request);
			
			// A missing or non-boolean IS_ENABLED throws here and ends in the disable_failed
			// status even when enabling was intended.
			Boolean isEnabled = data.getBoolean("IS_ENABLED");
			boolean isUserEnrolled = false;
			// Both the global status and the secondary-mode setting are written before any check,
			// so the flag is stored even when the enable branch below only warns.
			ADSTwoFactorHandler.setTwoFactorConfigStatus(isEnabled);
			
			ADSTwoFactorHandler.disableTwoFactorSecondaryMode(isEnabled);
			auditDetails.put("IS_ENABLE", isEnabled);
			
			if(isEnabled)
			{
				// Enabling counts as a success only when at least one mode is in effect for this
				// admin; otherwise the stored flag stays on and the result carries a wSTATUS
				// warning.
				if(ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName, domainName))
				{
					auditDetails.put("STATUS","ads.admin.logon_settings.tfa_settings.enable_success");
					result.put("sSTATUS","ads.admin.logon_settings.tfa_settings.enable_success");
					JSONObject enrollmentDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName);
					if(enrollmentDetails.optBoolean("IS_ENROLLED")) {
						isUserEnrolled = true;
					}
				}
				else
				{
					auditDetails.put("STATUS","ads.admin.logon_settings.tfa_settings.enable_atleast_one_config");
					result.put("wSTATUS","ads.admin.logon_settings.tfa_settings.enable_atleast_one_config");
				}
			}
			else
			{
				auditDetails.put("STATUS","ads.admin.logon_settings.tfa_settings.disable_success");
				result.put("sSTATUS","ads.admin.logon_settings.tfa_settings.disable_success");
			}
			// IS_USER_ENROLLED stays false when disabling or when no mode is in effect, since the
			// enrollment lookup runs only on the successful enable path.
			result.put("IS_USER_ENROLLED",isUserEnrolled);
		}
		catch(Exception e)
		{
			auditDetails.put("STATUS","ads.admin.logon_settings.tfa_settings.disable_failed");
			result.put("eSTATUS","ads.admin.logon_settings.tfa_settings.disable_failed");
			logger.log(Level.INFO, "Exception in enableDisableTwoFactorAuthConfig :",e);
		}
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}
	
	/**
	 * Pre-login enrollment step: gives the client the chosen mode's enrollment details for a user
	 * who has passed the first factor but is not yet logged in.
	 */
	public String getEnrollmentDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		JSONObject result = new JSONObject();
		JSONObject auditDetails = new JSONObject();
		String loginName = null;
		String domainName = null;
		auditDetails.put("AUDIT_NAME", "GetEnrollmentDetails");
		try
		{
			HttpSession session = request.getSession();
			// Runs only for a half-authenticated session: no ADS_SESSION_LOGIN_ID yet, but
			// TFA_LOGIN_NAME and TFA_DOMAIN_NAME set. Any other session gets
			// REDIRECT_TO_LOGIN_PAGE.
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") == null && session.getAttribute("TFA_LOGIN_NAME") != null && session.getAttribute("TFA_DOMAIN_NAME") != null) 
			{
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
				// AUTH_RULE names the mode whose authenticator is used below.
				String providerName = request.getParameter("AUTH_RULE");
				JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
				boolean isEnrolled = false;
				if(userDetails.optBoolean("IS_ENROLLED")) {
					isEnrolled = true;
				}
				
				// An enrolled user is refused before any mode lookup; this path writes the
				// response and returns at once, so no audit is recorded.
				if(isEnrolled) {
					result.put("eSTATUS", "User has already been enrolled");
					CommonUtil.setResponseText(response,result.toString());
					return null;
				}
				
				// && binds tighter than ||, so the test reads (two-factor off AND no MFA module
				// configured) OR the requested mode not enabled for this user. Example: two-factor
				// off, MFA configured and the mode enabled gives false || false, so enrollment
				// goes ahead.
				if(!ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName,domainName) && !MFAMigrationHandler.isMFAConfiguredForAnyModule(loginName, domainName) || !ADSTwoFactorHandler.isTFAModeEnabled(loginName, domainName, providerName))
				{
					auditDetails.put("STATUS", "REDIRECT_TO_LOGIN_PAGE");
					result.put("eSTATUS", "REDIRECT_TO_LOGIN_PAGE");
				}
				else
				{
					// The authenticator class is looked up by mode name and instantiated
					// reflectively on each request; a class that is not an
					// ADSTwoFactorAuthenticator fails the cast and ends in the failed status.
					String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
					ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator)CommonUtil.createClassInstance(className);
					JSONObject enrollmentDetails = authenticator.getEnrollmentDetails(request);
					result.put("MODE_DETAILS", enrollmentDetails);
					auditDetails.put("ENROLLMENT_DETAILS", enrollmentDetails);
					result.put("sSTATUS", "success");
					auditDetails.put("STATUS","success");
				}
			}
			else
			{
				auditDetails.put("STATUS", "REDIRECT_TO_LOGIN_PAGE");
				result.put("eSTATUS", "REDIRECT_TO_LOGIN_PAGE");
			}
		}
		catch(Exception e)
		{
			auditDetails.put("STATUS", "failed");
			logger.log(Level.INFO, "Exception in getTwoFactorEnrollmentDetails :",e);
			result.put("eSTATUS", "failed");
		}
		// When the session check fails, loginName and domainName are still null and the audit is
		// written with those nulls.
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}
	
	/**
	 * Pre-login step that asks the chosen mode's authenticator to send a secret code, passing
	 * through the ENROLLMENT_KEY parameter.
	 */
	public String sendSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject result = new JSONObject();
		JSONObject auditDetails = new JSONObject();
		String loginName = null;
		String domainName = null;
		// The bundle is fetched before the try because the catch block needs it for the localized
		// error text.
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		auditDetails.put("AUDIT_NAME", "SendSecretCode");
		try
		{
			HttpSession session = request.getSession();
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") == null && session.getAttribute("TFA_LOGIN_NAME") != null && session.getAttribute("TFA_DOMAIN_NAME") != null) 
			{
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
				String providerName = request.getParameter("AUTH_RULE");
				String enrollmentKey = request.getParameter("ENROLLMENT_KEY");
				// Same gate as getEnrollmentDetails: redirect when neither two-factor nor any MFA
				// module applies to the user, or when the requested mode is not enabled.
				if(!ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName,domainName) && !MFAMigrationHandler.isMFAConfiguredForAnyModule(loginName, domainName) || !ADSTwoFactorHandler.isTFAModeEnabled(loginName, domainName, providerName))
				{
					auditDetails.put("STATUS", "REDIRECT_TO_LOGIN_PAGE");
					result.put("eSTATUS","REDIRECT_TO_LOGIN_PAGE");
				}
				else
				{
					String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
					ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator)CommonUtil.createClassInstance(className);
					// The authenticator's JSON replaces the result object, so this branch sets no
					// audit STATUS; the whole result is recorded under RESULT instead.
					result = authenticator.sendSecretCode(request,response,enrollmentKey);
					// A result without IS_SUCCESS counts as success; with IS_SUCCESS false,
					// ERROR_MESSAGE takes the authenticator's MESSAGE or else the localized
					// send-failure text.
					if(result.has("IS_SUCCESS") && !result.getBoolean("IS_SUCCESS"))
					{
						result.put("ERROR_MESSAGE",result.optString("MESSAGE",rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code")));
					}
				}
			}
			else
			{
				auditDetails.put("STATUS", "REDIRECT_TO_LOGIN_PAGE");
				result.put("eSTATUS", "REDIRECT_TO_LOGIN_PAGE");
			}
		}
		catch(Exception e)
		{
			auditDetails.put("STATUS", "ads.login.twofactor.alert_unable_to_send_secret_code");
			logger.log(Level.INFO, "Exception in sendTwoFactorSecretCode : ", e);
			result.put("ERROR_MESSAGE",rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
		}
		auditDetails.put("RESULT",result);
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}
	
	/**
	 * Pre-login step that validates the code or response a half-authenticated user submits for a
	 * mode.
	 */
	public String verifySecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject auditDetails = new JSONObject();
		String loginName = null;
		String domainName = null;
		JSONObject result = new JSONObject();
		auditDetails.put("AUDIT_NAME", "VerifySecretCode");
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try
		{
			HttpSession session = request.getSession();
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") == null && session.getAttribute("TFA_LOGIN_NAME") != null && session.getAttribute("TFA_DOMAIN_NAME") != null) 
			{
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
				// VERIFY_AUTH is JSON text holding AUTH_RULE and the mode's own fields; the whole
				// object is handed to validate.
				JSONObject data = new JSONObject(request.getParameter("VERIFY_AUTH"));
				String providerName = data.optString("AUTH_RULE",null);
				// On this gate and on the session check, only eSTATUS is set; no audit STATUS is
				// added.
				if(!ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName,domainName) && !MFAMigrationHandler.isMFAConfiguredForAnyModule(loginName, domainName) || !ADSTwoFactorHandler.isTFAModeEnabled(loginName, domainName, providerName))
				{
					result.put("eSTATUS","REDIRECT_TO_LOGIN_PAGE");
				}
				else
				{
					String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
					ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator)CommonUtil.createClassInstance(className);
					// The authenticator's validation result becomes the response body unchanged.
					result = authenticator.validate(request,response,data);
				}
			}
			else
			{
				result.put("eSTATUS", "REDIRECT_TO_LOGIN_PAGE");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in verifyTwoFactorSecretCode : ", e);
			// The exception message is used as a bundle key, so authenticators report verification
			// errors by throwing with an i18n key as the message.
			result.put("ERROR_MESSAGE",rb.getString(e.getMessage()));
		}
		auditDetails.put("RESULT",result);
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}
	
	/**
	 * Logs the user out of this flow: the SSO ticket is removed first, then the session is
	 * invalidated. request.getSession() creates a session if none exists, which is then
	 * invalidated at once. Nothing is written to the response and no audit is made.
	 */
	public String sessionInvalidate(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			TicketHandler ticketHandler = TicketHandler.init();
			ticketHandler.removeTicket(request,response);
			request.getSession().invalidate();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in sessionInvalidate : ",e);
		}
		return null;
	}
	
	/**
	 * Gathers what the self-enrollment page needs for the logged-in user: current enrollment,
	 * enabled modes, trusted-browser navigation, cookie validity and backup-code settings.
	 */
	public String getSelfEnrollmentConfiguration(HttpServletRequest request, HttpServletResponse response)
	{
		Long loginId = null;
		String loginName = null;
		String domainName = null;
		JSONObject auditDetails = new JSONObject();
		JSONObject result = new JSONObject();
		try
		{
			auditDetails.put("AUDIT_NAME", "GetSelfEnrollmentConfiguration");
			// The user lookup sits inside the try, so any failure is logged and the audit and
			// response below still go out with whatever keys were put before it.
			loginId = (Long)request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			loginName = prop.getProperty("NAME");
			domainName = prop.getProperty("DOMAINNAME");
			JSONArray tfaArray = ADSTwoFactorHandler.getEnabledTwoFactorAuthConfig(loginName,domainName);
			JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			// For the three TOTP-style modes ATTRIBUTE_VALUE is stripped from the user details
			// before they reach the browser.
			if(tfaUserDetails.optString("MODE_NAME").equalsIgnoreCase("TFA_CUSTOM_TOTP_AUTHENTICATOR") || tfaUserDetails.optString("MODE_NAME").equalsIgnoreCase("TFA_GOOGLE_AUTHENTICATOR") || tfaUserDetails.optString("MODE_NAME").equalsIgnoreCase("TFA_MS_AUTHENTICATOR")) {
				tfaUserDetails.remove("ATTRIBUTE_VALUE");
			}
			// The mode name gets a _SELF suffix, e.g. TFA_GOOGLE_AUTHENTICATOR becomes
			// TFA_GOOGLE_AUTHENTICATOR_SELF; the self-enrollment actions below strip "_SELF" from
			// AUTH_RULE to get back the real mode name.
			if(tfaUserDetails.has("MODE_NAME")) {
				tfaUserDetails.put("MODE_NAME",tfaUserDetails.get("MODE_NAME")+"_"+"SELF");
			}
			// Self-enrollment counts as enabled when either two-factor authentication or an MFA
			// module applies to this user.
			result.put("IS_ENABLED", ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName, domainName) ||  MFAMigrationHandler.isMFAConfiguredForAnyModule(loginName, domainName));	
			result.put("TFA_USER_DETAILS",tfaUserDetails);
			result.put("CONFIGURED_TFA_ARRAY",tfaArray);
			result.put("TRUSTED_BROWSERS_NAVIGATION",ADSTwoFactorHandler.getTrustedBrowsersNavigation(loginName, domainName, new JSONObject()));
			result.put("TFA_COOKIE_VALIDITY", ADSTwoFactorAuthenticatorUtil.getCookieValidity());
			result.put("IS_TFA_COOKIE_VALIDITY_IN_HOURS", CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "TFA_COOKIE_VALIDITY_IN_HOURS"));
			result.put("IS_TFA_TRUST_ENABLED", ADSTwoFactorHandler.getDefaultTrustState());
			result.put("IS_BACKUP_VERIFICATION_CODE_ENABLED", ADSTwoFactorHandler.isBackupVerificationCodeEnabled(loginName,domainName));	
			result.put("BVC_NO_OF_CODES", ADSTwoFactorAuthenticatorUtil.getBVCNoOfCodes());	
			// True when the user's domain differs from the application's own domain name.
			result.put("IS_DOMAIN_AUTHENTICATION", !domainName.equals(CommonUtil.getApplicationDomainName()));
			// These are static fields on ADSBackupVerificationCode, shared by every request, and
			// reloaded from current settings each time this action runs.
			ADSBackupVerificationCode.maxBVCCodes = ADSTwoFactorAuthenticatorUtil.getBVCNoOfCodes();
			ADSBackupVerificationCode.maxBVCLength = ADSTwoFactorAuthenticatorUtil.getBVCCodeLength();
			auditDetails.put("RESPONSE", result);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in getSelfEnrollmentConfiguration :",e);
		}
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}

	/**
	 * Logged-in counterpart of getEnrollmentDetails: the user comes from ADS_SESSION_LOGIN_ID, and
	 * an already enrolled user is not turned away.
	 */
	public String getSelfEnrollmentDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		
		JSONObject auditDetails = new JSONObject();
		JSONObject result = new JSONObject();
		auditDetails.put("AUDIT_NAME", "GetSelfEnrollmentDetails");
		
		try
		{
			String providerName = request.getParameter("AUTH_RULE");
			// replace removes every "_SELF", so TFA_GOOGLE_AUTHENTICATOR_SELF goes back to
			// TFA_GOOGLE_AUTHENTICATOR before the mode checks.
			providerName = providerName.replace("_SELF", "");
			// Same enablement gate as the pre-login actions, but a refusal is reported as "failed"
			// rather than as a login redirect.
			if(!ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName,domainName) && !MFAMigrationHandler.isMFAConfiguredForAnyModule(loginName, domainName) || !ADSTwoFactorHandler.isTFAModeEnabled(loginName, domainName, providerName))
			{
				auditDetails.put("STATUS", "failed");
				result.put("eSTATUS", "failed");
			}
			else
			{
				String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
				ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator)CommonUtil.createClassInstance(className);
				JSONObject enrollmentDetails = authenticator.getEnrollmentDetails(request);
				auditDetails.put("ENROLLMENT_DETAILS", enrollmentDetails);
				result.put("MODE_DETAILS", enrollmentDetails);
				auditDetails.put("STATUS","success");		
				result.put("sSTATUS","success");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in getEnrollmentDetails :",e);
			auditDetails.put("STATUS","failed");		
			result.put("eSTATUS","failed");
		}
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}
	
	/**
	 * Validates a code submitted during self-enrollment by a logged-in user, using the VERIFY_AUTH
	 * JSON just as verifySecretCode does.
	 */
	public String verifySelfEnrollmentSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "verifySelfEnrollmentSecretCode");
		JSONObject result = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try
		{
			JSONObject data = new JSONObject(request.getParameter("VERIFY_AUTH"));
			String providerName = data.optString("AUTH_RULE",null);
			// The _SELF suffix added by getSelfEnrollmentConfiguration is removed so the mode
			// checks and class lookup use the real mode name.
			providerName = providerName.replace("_SELF", "");
			if(!ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName,domainName) && !MFAMigrationHandler.isMFAConfiguredForAnyModule(loginName, domainName) || !ADSTwoFactorHandler.isTFAModeEnabled(loginName, domainName, providerName))
			{
				// A refused mode yields the localized verify-failure text under ERROR_MESSAGE.
				result.put("ERROR_MESSAGE",rb.getString("ads.login.twofactor.alert_unable_to_verify_secret_code"));
			}
			else
			{
				String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
				ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator)CommonUtil.createClassInstance(className);
				result = authenticator.validate(request,response,data);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in verifySecretCode : ", e);
			// As in verifySecretCode, the exception message is resolved as a bundle key.
			result.put("ERROR_MESSAGE",rb.getString(e.getMessage()));
		}
		auditDetails.put("RESULT",result);
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}
	
	/**
	 * DUO self-enrollment check: the mode is fixed to TFA_DUO_AUTHENTICATOR, no enablement gate
	 * runs, and validate receives an empty data object, so it has only the request and response to
	 * work from.
	 */
	public String verifySelfEnrollmentDUOAuth(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");

		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "VerifySelfEnrollmentDUOAuth");
		JSONObject result = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try
		{
			String className = ADSTwoFactorHandler.getTwoFactorAuthClassName("TFA_DUO_AUTHENTICATOR");
			ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator)CommonUtil.createClassInstance(className);
			result = authenticator.validate(request,response,new JSONObject());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in verifyDUOWebAuthenticator : ", e);
			result.put("ERROR_MESSAGE",rb.getString(e.getMessage()));
		}
		auditDetails.put("RESULT",result);
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}
	
	/**
	 * Logged-in counterpart of sendSecretCode for self-enrollment.
	 */
	public String sendSelfEnrollmentSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject result = new JSONObject();
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "SendSelfEnrollmentSecretCode");
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try
		{
			String providerName = request.getParameter("AUTH_RULE");
			providerName = providerName.replace("_SELF", "");
			String enrollmentKey = request.getParameter("ENROLLMENT_KEY");
			if(!ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName,domainName) && !MFAMigrationHandler.isMFAConfiguredForAnyModule(loginName, domainName) || !ADSTwoFactorHandler.isTFAModeEnabled(loginName, domainName, providerName))
			{
				result.put("ERROR_MESSAGE",rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
			}
			else
			{
				String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
				ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator)CommonUtil.createClassInstance(className);
				// The MODULE_NAME attribute marks this send as part of enrollment for the
				// authenticator; the pre-login sendSecretCode does not set it.
				request.setAttribute("MODULE_NAME","ENROLLMENT");
				result = authenticator.sendSecretCode(request,response,enrollmentKey);
				// Same IS_SUCCESS handling as sendSecretCode: ERROR_MESSAGE is the authenticator's
				// MESSAGE or else the localized fallback.
				if(result.has("IS_SUCCESS") && !result.getBoolean("IS_SUCCESS"))
				{
					result.put("ERROR_MESSAGE",result.optString("MESSAGE",rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code")));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in sendSecretCode : ",e);
			result.put("ERROR_MESSAGE",rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
		}
		auditDetails.put("RESULT",result);
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}

	/**
	 * Lists the logged-in user's trusted browsers and their count, with the request details passed
	 * to both calls.
	 */
	public String getUserTrustedBrowsers(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// Everything runs inside the try, so on a failure no audit is recorded and nothing is
			// written to the response.
			JSONObject auditDetails = new JSONObject();
			auditDetails.put("AUDIT_NAME","GetUserTrustedBrowsers");
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			JSONObject tfaConfig = new JSONObject();
			Long loginId = (Long)request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			String loginName = prop.getProperty("NAME");
			String domainName = prop.getProperty("DOMAINNAME");
			tfaConfig.put("TRUSTED_BROWSERS",ADSTwoFactorHandler.getUserTrustedBrowsers(request, loginName, domainName, requestDetails));
			tfaConfig.put("TRUSTED_BROWSERS_COUNT", ADSTwoFactorHandler.getNumberOfTrustedBrowsers(loginName, domainName, requestDetails));
			auditDetails.put("RESPONSE", tfaConfig);
			ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
			CommonUtil.setResponseText(response,tfaConfig.toString());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in getUserTrustedBrowsers :",e);
		}
		return null;
	}
	
	/**
	 * Deletes trusted-browser entries by id, limited to the logged-in user's own login and domain.
	 */
	public String deleteUserTrustedBrowser(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		JSONObject result = new JSONObject();
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "DeleteUserTrustedBrowser");
		try
		{
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			// DELETE_BROWSER_IDS is JSON array text; when absent the default "[]" yields an empty
			// array.
			JSONArray browserIds = new JSONArray(requestDetails.optString("DELETE_BROWSER_IDS",new JSONArray().toString()));
			auditDetails.put("DELETE_BROWSER_IDS",browserIds);
			
			ADSTwoFactorHandler.deleteTrustedBrowsers(browserIds, loginName, domainName);
			
			result.put("sSTATUS","ads.admin.logon_settings.tfa_settings.settings_saved_successfully");
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in deleteUserTrustedBrowser :",e);
			// Both outcomes use the sSTATUS key; only its value tells success from failure.
			result.put("sSTATUS","ads.admin.logon_settings.tfa_settings.failed_to_save");
		}
		auditDetails.put("RESULT",result);
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,result.toString());
		return null;
	}
	
	/**
	 * Returns the backup verification code details and whether mail is configured; when backup
	 * codes are off the response is an empty JSON object.
	 */
	public String getBackupVerificationCode(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject tfaConfig = new JSONObject();
		Long loginId = null;
		String loginName = null;
		String domainName = null;
		
		JSONObject auditDetails = new JSONObject();
		try
		{
			auditDetails.put("AUDIT_NAME", "GetBackupVerificationCode");
			loginId = (Long)request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			loginName = prop.getProperty("NAME");
			domainName = prop.getProperty("DOMAINNAME");
			
			if(ADSTwoFactorHandler.isBackupVerificationCodeEnabled(loginName, domainName))
			{
				tfaConfig.put("TFA_BACKUP_VERIFICATION_CODE",ADSBackupVerificationCode.getEnrollmentDetails(request, loginName, domainName));
				tfaConfig.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
			}
			auditDetails.put("RESPONSE", tfaConfig);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in getBackupVerificationCode :",e);
		}
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,tfaConfig.toString());
		return null;
	}
	
	/**
	 * Produces a new set of backup verification code details when backup codes are enabled,
	 * otherwise writes an empty JSON object.
	 */
	public String generateBackupVerificationCode(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject tfaConfig = new JSONObject();
		Long loginId = null;
		String loginName = null;
		String domainName = null;
		
		JSONObject auditDetails = new JSONObject();
		try
		{
			auditDetails.put("AUDIT_NAME", "GenerateBackupVerificationCode");
			loginId = (Long)request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			loginName = prop.getProperty("NAME");
			domainName = prop.getProperty("DOMAINNAME");
			
			if(ADSTwoFactorHandler.isBackupVerificationCodeEnabled(loginName, domainName))
			{
				tfaConfig.put("TFA_BACKUP_VERIFICATION_CODE",ADSBackupVerificationCode.generateBackupVerificationCodeDetails(request, loginName, domainName));
			}
			auditDetails.put("RESPONSE", tfaConfig);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in generateBackupVerificationCode:",e);
		}
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response,tfaConfig.toString());
		return null;
	}
	
	/**
	 * Exports the backup codes; the response is handed to the export call, and this method writes
	 * nothing else to it.
	 */
	public String exportBackupVerificationCode(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject auditDetails = new JSONObject();
			auditDetails.put("AUDIT_NAME", "ExportBackupVerificationCode");
			
			Long loginId = (Long)request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			String loginName = prop.getProperty("NAME");
			String domainName = prop.getProperty("DOMAINNAME");
			
			if(ADSTwoFactorHandler.isBackupVerificationCodeEnabled(loginName,domainName))
			{
				// The audit runs before the export, so an export that throws is still audited;
				// printBackupVerificationCode audits after printing instead.
				ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
				ADSTwoFactorHandler.exportBackupVerificationCode(request, response, loginName, domainName);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in exportBackupVerificationCode:",e);
		}
		return null;
	}
	
	/**
	 * Emails the backup codes using the request details; when backup codes are disabled the
	 * response is an empty JSON object.
	 */
	public String emailBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject result = new JSONObject();
		I18N.getInstance().getBundle(request);
		Long loginId = null;
		String loginName = null;
		String domainName = null;
		
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "EmailBackupVerificationCode");
		
		try
		{
			loginId = (Long)request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			loginName = prop.getProperty("NAME");
			domainName = prop.getProperty("DOMAINNAME");
			
			if(ADSTwoFactorHandler.isBackupVerificationCodeEnabled(loginName,domainName))
			{
				JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
				result = ADSTwoFactorHandler.emailBackupVerificationCode(request, loginName, domainName, requestDetails);
			}
		}
		catch(Exception e)
		{
			// Unlike sendSecretCode, this ERROR_MESSAGE holds the bundle key, not localized text.
			result.put("ERROR_MESSAGE","ads.login.twofactor.unable_to_send_mail");
			logger.log(Level.INFO, "Exception in emailBackupVerificationCode :",e);
		}
		auditDetails.put("RESPONSE", result);
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Prints the backup codes through the handler, which receives the response.
	 */
	public String printBackupVerificationCode(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject auditDetails = new JSONObject();
			auditDetails.put("AUDIT_NAME", "PrintBackupVerificationCode");
			
			Long loginId = (Long)request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			String loginName = prop.getProperty("NAME");
			String domainName = prop.getProperty("DOMAINNAME");
			
			if(ADSTwoFactorHandler.isBackupVerificationCodeEnabled(loginName,domainName))
			{
				ADSTwoFactorHandler.printBackupVerificationCode(request, response, loginName, domainName);
				// Recorded only after a successful print, so a print that throws leaves no audit
				// record.
				ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in printBackupVerificationCode:",e);
		}
		return null;
	}
	
	/**
	 * Returns the advanced settings as JSON; if the handler throws, the initial empty object is
	 * what gets audited and written.
	 */
	public String getTwoFactorAdvancedConfig(HttpServletRequest request, HttpServletResponse response){
		
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");

		JSONObject auditDetails = new JSONObject();
		JSONObject advancedConfig = new JSONObject();

		try {
			auditDetails.put("AUDIT_NAME", "getTwoFactorAdvancedConfig");
			advancedConfig = ADSTwoFactorHandler.getTwoFactorAdvancedConfig();
			auditDetails.put("RESPONSE", advancedConfig);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getTwoFactorAuthConfig :", e);
		}
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request, loginName, domainName, auditDetails);
		CommonUtil.setResponseJSON(response,advancedConfig.toString());
		return null;
	}
	
	/**
	 * Saves browser-trust validity and, when present, the skip-TFA settings.
	 */
	public String saveTwoFactorAdvancedConfig(HttpServletRequest request, HttpServletResponse response){
		
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
		Properties prop = CommonUtil.getUserDetails(loginId);
		String loginName = prop.getProperty("NAME");
		String domainName = prop.getProperty("DOMAINNAME");
		
		JSONObject result = new JSONObject();
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "SaveTwoFactorAdvancedConfig");
		try {
			JSONObject data = JSONUtil.convertRequestToJSON(request);
			// IS_TRUST_BROWSER_ENABLED is required; without it getBoolean throws and the save
			// fails.
			Boolean isTrustBrowser = data.getBoolean("IS_TRUST_BROWSER_ENABLED");
			// With trust off the stored validity is forced to "0" whatever TRUST_DAYS says.
			String trustDays = "0";
			if(isTrustBrowser) {
				// With trust on and TRUST_DAYS missing, trustDays is null and parseInt throws a
				// NumberFormatException, ending in save_failed.
				trustDays = data.optString("TRUST_DAYS",null);
			}
			Integer trustValue = Integer.parseInt(trustDays);
			// Accepts 0 up to the allowed maximum, both inclusive; e.g. TRUST_DAYS "-1" fails the
			// lower bound and nothing is stored.
			if(trustValue >= 0 && trustValue <= ADSTwoFactorAuthenticatorUtil.getMaxAllowedCookieValidity()) {
				// The value is stored as text in the product parameter TFA_COOKIE_VALIDITY under
				// the current product id, then passed with the trust flag to MFAMigrationHandler.
				CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "TFA_COOKIE_VALIDITY", trustValue.toString());
				MFAMigrationHandler.handleTFABrowserTrustConfig(isTrustBrowser,trustValue);
				auditDetails.put("IS_ENABLE", isTrustBrowser);
				auditDetails.put("TRUST_DAYS", trustDays);
				auditDetails.put("STATUS","ads.admin.logon_settings.saved_succesfully");
				result.put("sSTATUS","ads.admin.logon_settings.saved_succesfully");
			}
			else {
				auditDetails.put("STATUS","ads.admin.logon_settings.save_failed");
				result.put("eSTATUS","ads.admin.logon_settings.save_failed");
			}
			//skip tfa code
			ADSSkipTwoFactorConfigInterface adsSkipTwoFactorConfigInterface = ADSObjectBuilder.getInstance().getSkipTFAImpl();
			// Skip-TFA settings are saved even when the trust range check failed, as long as
			// IS_SKIP_TFA_ENABLED is present and an implementation exists; the whole request JSON
			// is passed on.
			if(data.has("IS_SKIP_TFA_ENABLED") && adsSkipTwoFactorConfigInterface != null) {
				adsSkipTwoFactorConfigInterface.saveSkipTFAConfig(data);
			}
		} catch (Exception e) {
			auditDetails.put("STATUS","ads.admin.logon_settings.save_failed");
			result.put("eSTATUS","ads.admin.logon_settings.save_failed");
			logger.log(Level.INFO, "Exception in saveTwoFactorAdvancedConfig :",e);
		}
		ADSTwoFactorAuthenticator.updateTwoFactorConfigAudit(request,loginName,domainName,auditDetails);
		CommonUtil.setResponseJSON(response,result.toString());
		return null;
	}	
	
	/**
	 * A new DUO authenticator fills duoV4Status in place, and that object is written as JSON;
	 * exceptions go to the caller because nothing here catches them.
	 */
	public String checkDuoV4Status(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject duoV4Status = new JSONObject();
		ADSDuoWebAuthenticator duoWebAuthenticator = new ADSDuoWebAuthenticator();
		duoWebAuthenticator.checkDuoV4Status(request, duoV4Status);
		CommonUtil.setResponseJSON(response, duoV4Status.toString());
		return null;
	}
	
	/**
	 * Writes {"STATUS":"Success"} when the DUO state is cleared and "{}" otherwise; the declared
	 * JSONObject return value is always null, so callers only get the response body.
	 */
	public JSONObject clearDuoV4State(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		ADSDuoWebAuthenticator duoWebAuthenticator = new ADSDuoWebAuthenticator();
		 if(duoWebAuthenticator.clearDuoV4State(request)) {
			 result.put("STATUS","Success");
		 }
		 CommonUtil.setResponseJSON(response, result.toString());
		 return null;
	}
}
