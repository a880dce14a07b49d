/*
 * Decides whether a REST request may proceed by checking the user named by the userName,
 * domainName and isProductUser parameters against permissions chosen from the request URI. A
 * denial is signalled by throwing an Exception whose message is an error code, and success returns
 * true. isAuthorized first resolves the domain, then routes by URI to helpers that find the user's
 * login, reject disabled accounts, combine role actions across the login's domains and check
 * license limits. It then runs a series of path checks through ClientAuthorizationUtil.
 * getADMPAPIDetails is a separate lookup of the API table row matching a URL and parameters.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.calvodex.ads.fw.api.RestAPIAuthorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADMPAPIAuthorization implements RestAPIAuthorization
{
	private Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Applied through setMaxInactiveInterval, which takes seconds, so a session touched by this
	 * check expires after two minutes without requests.
	 */
	public static final Integer TIMEOUT = 120; //in seconds
	 
	/**
	 * Public, mutable and static, so clearing it anywhere stops every later call on every instance
	 * from overriding the session timeout.
	 */
	public static boolean setTimeOut = true;
	
	/**
	 * Values of the mTCall parameter that require action 5277 on /RestAPI/WC/TwoFactorAction; any
	 * other operation on that path skips the check. Matching is case-sensitive because
	 * List.contains uses equals.
	 */
	private static final String[] TFA_AUTH_ACTIONS= { "enableDisableTwoFactorAuthConfig", "saveTwoFactorModeConfig", "setTwoFactorIntegratedProducts", "deleteEnrolledUsers", "getTwoFactorAuthConfig", "getTwoFactorModeConfig",
            "getUserEnrollmentConfig", "getTechniciansConfig", "saveTwoFactorAdvancedConfig" };
	
	 /**
	  * Checks add up rather than pick one: the dashboard/workflow chain and the later else-if
	  * chain each run at most one branch, and then every standalone if below still runs. A request
	  * passes only if nothing throws. A helper's return value is never read, so only its
	  * exceptions matter.
	  */
	 @Override
	    public boolean isAuthorized(HttpServletRequest request) throws Exception{
	      
	        String requestAPI = request.getRequestURI();
	        String userName = request.getParameter("userName");
	        String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
	        String domainFlatName = null;
	        String isProductUser = request.getParameter("isProductUser");
	      
	        if(setTimeOut) {
	        	 	// getSession() creates a session when the request has none, so the timeout is
	        	 	// set even on a first call.
	        	 	HttpSession session = request.getSession();
	        	 	session.setMaxInactiveInterval(TIMEOUT);
	        }
	        		 
	        // Product users skip the directory lookup. Both names take the fixed string that the
	        // helpers compare against to skip the flat-name resolution.
	        if("true".equalsIgnoreCase(isProductUser))
	        {
	        	domainName = "ADManager Plus Authentication";
	        	domainFlatName = domainName;
	        }
			else
			{
				JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
				// An empty result means the domain is unknown: domainName keeps the normalized
				// input and domainFlatName stays null.
				if(domainDetails.length() != 0)
				{
					domainName = domainDetails.getString("DOMAIN_NAME");
					domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
				}
			}
	        
	        logger.log(Level.INFO, "Inside ADMPAPIAuthorization - isAuthorized method");
	        
	        logger.log(Level.INFO, "requestAPI " + requestAPI);
	        logger.log(Level.INFO, "userName " + userName);
	        logger.log(Level.INFO, "domainName " + domainName);
	        // contains matches anywhere in the URI, so any path with this fragment in it takes
	        // this branch.
	        if(requestAPI.contains("GetDashboard"))
	        {
			  if(request.getParameter("params") == null){
				throw new Exception("00000009");
			  }
			  // The params parameter must be JSON text with a domainName key. A missing parameter
			  // or key throws "00000009" before any user lookup.
			  JSONObject params = new JSONObject(request.getParameter("params"));
			  logger.log(Level.INFO, "params = " + params);
			  if(!params.has("domainName")){
				throw new Exception("00000009");
			  }
			  // The requested domain becomes its canonical DOMAIN_NAME when known, otherwise it is
			  // used as given. The helper then rejects it unless it is a configured domain.
			  String requestedDomain = params.getString("domainName");
			  JSONObject domainDetails = DomainHandler.getDomainDetails(requestedDomain);
			  if(domainDetails.length() != 0)
				{
					requestedDomain = domainDetails.getString("DOMAIN_NAME");
				}
			  logger.log(Level.INFO, "requestedDomain = " + requestedDomain);
			        isUserAuthorized(userName.trim(), domainName.trim(), requestedDomain.trim());
	        }
	        else if(requestAPI.contains("WorkflowAPI")) {
	        	isWorkflowUserAuthorized(request.getParameter("PRODUCT_NAME"),userName, domainName, domainFlatName);
	        }
            // This starts a new chain, so a URI that matched the dashboard or workflow branch can
            // still match one below. Boolean.parseBoolean gives false for null or any text but
            // "true", so a missing isResource demands action 3000. The check is skipped only when
            // isResource is true and url is not index.html.
            if(requestAPI.contains("GetURIResponse"))   {
                Boolean isResource = Boolean.parseBoolean(request.getParameter("isResource"));
                String url = request.getParameter("url");
                if((url != null && url.equalsIgnoreCase("index.html")) || isResource == false )
                    isUserAuthorized(userName.trim(), domainName.trim(), Long.valueOf(3000L));
            }
			else if(requestAPI.contains("RestAPI/SSLAction"))	{
				isUserAuthorized(userName.trim(), domainName.trim(), Long.valueOf(5268L));
			}
			else if(requestAPI.contains("CentralisedTechnician"))	{
				isUserAuthorized(userName.trim(), domainName.trim(), DelegationUtil.TECHNICIAN_ACTION_ID);
			}
			else if(requestAPI.contains("RestAPI/SmartCard"))	{
				isUserAuthorized(userName.trim(), domainName.trim(), Long.valueOf(5276L));
			}
			else if(requestAPI.contains("RestAPI/IPRestriction"))	{
				isUserAuthorized(userName.trim(), domainName.trim(), Long.valueOf(5291L));
			}
			else if(requestAPI.contains("RestAPI/LogForwardConfig"))	{
				isUserAuthorized(userName.trim(), domainName.trim(), Long.valueOf(5279L));
			}
			else if(requestAPI.contains("RestAPI/GetBackupDetails") || requestAPI.contains("RestAPI/BackUp") || requestAPI.contains("RestAPI/SaveBackupScheduler"))	{
				isUserAuthorized(userName.trim(), domainName.trim(), Long.valueOf(5343L));
			}
			else if(requestAPI.contains("RestAPI/LicenseMgr") || requestAPI.contains("RestAPI/UpgradeLicense") || requestAPI.contains("RestAPI/UpgradeBundledLicense")) {
				isUserAuthorized(userName.trim(), domainName.trim(), Long.valueOf(5000L));
			}
			
			if(requestAPI.contains("/RestAPI/WC/SecurityHardening") && !ClientAuthorizationUtil.isSuperAdmin(request)){
				throw new Exception("00000009");
			}
			
			if(requestAPI.contains("/RestAPI/WC/RoboUpdateAction") && !ClientAuthorizationUtil.isSuperAdmin(request)){
				throw new Exception("00000009");
			}

			if(requestAPI.contains("/RestAPI/WC/Clustering") && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LOAD_BALANCING_ACTION_ID)){
				throw new Exception("00001001");
			}
			
			if(requestAPI.contains("/RestAPI/WC/AutoBackupAction") && !ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5343L))){
				throw new Exception("00001001");
			}
			
			if(requestAPI.contains("/RestAPI/WC/MailSettings") && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.MAIL_SETTINGS_ACTION_ID)){
				throw new Exception("00001001");
			}
			
			// For method getTenants or getConfigurationStatus, either action 40000 or 5273 is
			// enough. For any other method value, including none, only 5273 is. Example:
			// method=getTenants with only 40000 passes, while method=save with only 40000 throws
			// "00001001".
			if(requestAPI.equalsIgnoreCase("/TenantSettings") || requestAPI.equalsIgnoreCase("/AADAuthCode.do")){
				String[] getMethods = {"getTenants", "getConfigurationStatus"};
				boolean isM365GetMethod = Arrays.asList(getMethods).contains(request.getParameter("method"));
				boolean isM365Action = ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(40000L));
				boolean isM365Setting = ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5273L));
				boolean isAuthorized = isM365GetMethod ? isM365Action || isM365Setting : isM365Setting;
				if(!isAuthorized){
					throw new Exception("00001001");
				}
			}
			// Passes if the user has 40000 or 3123. Otherwise it passes only on the exact
			// attachInlineImages path, and only with 40021 or 31511. Note that startsWith is
			// case-sensitive while the path comparison ignores case.
			if(requestAPI.startsWith("/RestAPI/WC/NotificationTemplate")
					&& !ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(40000L))
					&& !ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(3123L))
					&& (!requestAPI.equalsIgnoreCase("/RestAPI/WC/NotificationTemplate/attachInlineImages")
					|| (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(40021L))
					&& !ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(31511L))))){
				throw new Exception("00001001");
			}
			if((requestAPI.equalsIgnoreCase("/RestAPI/WC/SAMLSettings") || requestAPI.equalsIgnoreCase("/RestAPI/WC/NTLMSSOSettings")) && !ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5285L))){
				throw new Exception("00001001");
			}
			if(requestAPI.equalsIgnoreCase("/RestAPI/WC/SSLAction") && !ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5268L))){
				throw new Exception("00001001");
			}
			if(requestAPI.equalsIgnoreCase("/RestAPI/WC/CaptchaConfig") && !ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5300L))){
				throw new Exception("00001001");
			}
			if(requestAPI.equalsIgnoreCase("/RestAPI/WC/SmartCard") && !ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5276L))){
				throw new Exception("00001001");
			}
			
			if(requestAPI.equalsIgnoreCase("/RestAPI/WC/TwoFactorAction"))
			{
				String operation = request.getParameter("mTCall");
				if(operation!=null && Arrays.asList(TFA_AUTH_ACTIONS).contains(operation))
				{
					if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5277L)))
					{
						throw new Exception("00001001");
					}
					// IS_SKIP_TFA_ENABLED is tested only for presence, so any value, even empty,
					// also requires super admin for this operation.
					if(operation.equalsIgnoreCase("saveTwoFactorAdvancedConfig") && request.getParameter("IS_SKIP_TFA_ENABLED")!=null && !ClientAuthorizationUtil.isSuperAdmin(request))
					{
						throw new Exception("00001001");
					}
				}
			}			
			if(requestAPI.equalsIgnoreCase("/HASettings.do") && !ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5275L))){
				throw new Exception("00001001");
			}
			if(requestAPI.equalsIgnoreCase("/RestAPI/WC/IPRestriction") && !ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5291L))){
				throw new Exception("00001001");
			}
			if(requestAPI.equalsIgnoreCase("/adBackup.do") && !ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(100030L))){
				throw new Exception("00001001");
			}
			if(requestAPI.equalsIgnoreCase("/dashboard/activedirectory/objInfo") && !ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(100010L))){
				throw new Exception("00001001");
			}
			// The remaining paths are refused outright with "00000017". The two license paths are
			// refused only for the named operation value, and the others whatever the parameters.
			String operation = request.getParameter("operation");
			if(requestAPI.equalsIgnoreCase("/RestAPI/WC/ManageLicense") && operation.equalsIgnoreCase("manageCSVUsers")){
				throw new Exception("00000017");
			}
			if(requestAPI.equalsIgnoreCase("/RestAPI/WC/License") && operation.equalsIgnoreCase("upgrade")){
				throw new Exception("00000017");
			}
			if(requestAPI.equalsIgnoreCase("/RestAPI/WC/Personalize")){
				throw new Exception("00000017");
			}
			if(requestAPI.equalsIgnoreCase("/RestAPI/WC/PasswordExpiryNotification")){
				throw new Exception("00000017");
			}
			if(requestAPI.equalsIgnoreCase("/ChangeDBAPI.do")){
				throw new Exception("00000017");
			}
	        return true;
	    }
	    /**
	     * Gate for dashboard requests. The requested domain must be configured ("00000010"), the
	     * user must exist ("00000004") and not be disabled ("00000013"). The domain must be among
	     * the login's own domains, and the license limits must hold ("00000008"). It then
	     * delegates to the action check with action 1. The local flag is never changed, so the
	     * result comes from that call.
	     */
	    private boolean isUserAuthorized(String userName, String domainName, String requestedDomain) throws Exception {
		boolean isUserAuthorized = true;
	    logger.log(Level.INFO, "Inside ADMPAPIAuthorization - isUserAuthorized method");
	    // Keeps the caller's name because domainName is overwritten with the flat name below, and
	    // the action overload does its own resolution from the original.
	    String domain = domainName;
	    try {
			ArrayList allConfiguredDomainList = DomainInfoCache.getInstance().getconfiguredDomainList();
			if(!allConfiguredDomainList.contains(requestedDomain))
			{
				throw new Exception("00000010");
			}
			if (!domainName.equals("ADManager Plus Authentication")) {
				Properties domainProperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
				domainName = domainProperties.getProperty("DOMAIN_FLAT_NAME");
			} 
			// Any failure of the user lookup becomes "00000004", and the original cause is
			// dropped.
			try {
				AuthUtil.getUserId(userName, domainName);
			}catch(Exception ex) {
				throw new Exception("00000004");
			}
			Long loginId = ADMPAPIUtil.getLoginId(userName, domainName);
			boolean isDisabled = HelpdeskUtil.isDisabledHDT(loginId);
			if (isDisabled) {
				throw new Exception("00000013");
			}
			List<String> domainList = HDTDomainHandler.getDomainNamesList(loginId);
			// Fails when the requested domain is not among the login's domains. It also fails when
			// the login is not the admin and neither the helpdesk license nor the limited license
			// applies. Under the limited license, it fails when the user count minus one exceeds
			// the technician count. Example: a limit of 2 with 4 users gives 3 > 2 and throws,
			// while 3 users give 2 > 2 and pass.
			if (!domainList.contains(requestedDomain) || (!loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID) && !LicenseMgr.getInstance().isHelpdeskLicenced()
					&& !CommonUtil.isLog360LimitedLicense()) || (CommonUtil.isLog360LimitedLicense() && (HelpdeskUtil.getADMPUsersCount()-1) > CommonUtil.getLog360LimitedLicenseTechniciansCount())) {
				throw new Exception("00000008");
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw new Exception("00000008");
		}
	    logger.log(Level.INFO, "isUserAuthorized = "+isUserAuthorized);
	    return isUserAuthorized(userName,domain,Long.valueOf(1L));
        }

	/**
	 * Collects the roles the login holds in each of its domains, then the union of those roles'
	 * actions. actionId must be in that union, compared by value since HashSet uses equals. The
	 * same license rule as the dashboard check follows.
	 */
	@SuppressWarnings("unchecked")
        private boolean isUserAuthorized(String userName, String domainName, Long actionId) throws Exception
	{
		boolean isUserAuthorized = true;
	    logger.log(Level.INFO, "Inside ADMPAPIAuthorization - isUserAuthorized method");
	    try {
			if (!domainName.equals("ADManager Plus Authentication")) 
			{
				Properties domainProperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
				domainName = domainProperties.getProperty("DOMAIN_FLAT_NAME");
			} 
			try {
				AuthUtil.getUserId(userName, domainName);
			}catch(Exception ex) {
				throw new Exception("00000004");
			}
			Long loginId = ADMPAPIUtil.getLoginId(userName, domainName);
			boolean isDisabled = HelpdeskUtil.isDisabledHDT(loginId);
			if (isDisabled) {
				throw new Exception("00000013");
			}
			HashSet<Long> actionList = new HashSet<>();
			HashSet<Long> roleList = new HashSet<>();
			ArrayList<String> domainNameList = HDTDomainHandler.getDomainNamesList(loginId);
			for(String tempDomainName : domainNameList)
			{
				HashSet<Long> domainRoleList = HelpdeskUtil.getRoleList(tempDomainName, loginId);
				roleList.addAll(domainRoleList);
			}
			if(loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID) && !roleList.contains(ADMPAuthUtil.ADMIN_ROLE_ID)){
				roleList.add(ADMPAuthUtil.ADMIN_ROLE_ID); //the admin login always carries the admin role
			}
			// Reads actions only after the admin role may have been added, so the admin login
			// always gets that role's actions.
			for(Long tempRoleId : roleList)
			{
				actionList.addAll(HelpDeskRoleUtil.getRoleActions(tempRoleId));
			}
			if (!actionList.contains(actionId)) {
				throw new Exception("00000008");
			}

			if((!loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID) && !LicenseMgr.getInstance().isHelpdeskLicenced()
					&& !CommonUtil.isLog360LimitedLicense()) || (CommonUtil.isLog360LimitedLicense() && (HelpdeskUtil.getADMPUsersCount()-1) > CommonUtil.getLog360LimitedLicenseTechniciansCount())) {
				throw new Exception("00000008");
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw new Exception("00000008");
		}
	    logger.log(Level.INFO, "isUserAuthorized = "+isUserAuthorized);
	    return isUserAuthorized;
    }
	
    /**
     * Checks run in this order: the Workflow module license ("00001003"), the product name
     * ignoring case ("00001002"), and a configured domain unless it is the product-authentication
     * string ("00000010"). It then finds the login by flat name and requires an active requester
     * account ("00001001"). It returns false even on success, so callers rely only on exceptions.
     */
    private boolean isWorkflowUserAuthorized(String productName, String userName, String domainName, String domainFlatName) throws Exception 
    {
    	boolean isAuthorized = false;
    	if(!LicenseMgr.getInstance().isModuleLicensed("Workflow")) {
    		throw new Exception("00001003");
    	}
    	else if(!productName.equalsIgnoreCase("CalvoDex ADSelfService Plus")) {
    		throw new Exception("00001002");
    	}
    	if(!domainName.equalsIgnoreCase("ADManager Plus Authentication"))
    	{
    		// domainName here is the canonical DOMAIN_NAME when the caller resolved it, so it is
    		// compared against the configured list in that form.
    		ArrayList allConfiguredDomainList = DomainInfoCache.getInstance().getconfiguredDomainList();
    		if(!allConfiguredDomainList.contains(domainName)) {
    			throw new Exception("00000010");
    		}
    	}

    	Long loginId =  ADMPAPIUtil.getLoginId(userName, domainFlatName);
    	// When the login is unknown, one attempt is made to add the user. A failure there is only
    	// logged, and the second lookup decides the outcome.
    	if(loginId==null) {
			try{
				ADMPUserHandler.checkAndAddSelfServiceUser(userName, domainName);
			}catch(Exception e){
				logger.log(Level.INFO,"",e);
			}
			loginId =  ADMPAPIUtil.getLoginId(userName, domainFlatName);
		}
    	if(loginId==null || !ADMPAPIUtil.isWFRequesterAccountActive(loginId)) {
    		throw new Exception("00001001");
    	}
		return isAuthorized;
	}

	/**
	 * Loads the rows whose API_URL equals requestURL. A row with a null MTCALL_NAME matches any
	 * params. Otherwise the params value under that name must equal MTCALL_VALUE. The first
	 * matching row has all its columns copied into the result. With no rows or no match it returns
	 * null. Example: rows (method, list) and (method, add) with params method=add return the
	 * second row.
	 */
	public static JSONObject getADMPAPIDetails(String requestURL, Properties params) throws Exception {
        JSONObject apiData = null;
        Criteria crit = new Criteria(Column.getColumn("ADMPProductAPIs", "API_URL"), requestURL, 0);
        DataObject dO = CommonUtil.getCachedPersistence().get("ADMPProductAPIs", crit);
        if (dO.isEmpty()) {
            return null;
        }
        Iterator<Row> it = dO.getRows("ADMPProductAPIs");
        while (it.hasNext()) {
            Row apiRow = it.next();
            String mtCallName = (String)apiRow.get("MTCALL_NAME");
            String mtCallValue = (String)apiRow.get("MTCALL_VALUE");
            if (mtCallName != null && !mtCallValue.equals(params.getProperty(mtCallName))) {
                continue;
            }
            apiData = new JSONObject();
            List<String> columns = apiRow.getColumns();
            for (String column : columns) {
                apiData.put(column, apiRow.get(column));
            }
            break;
        }
        return apiData;
    }
    
    /**
     * Nothing is held between isAuthorized and the response, so there is nothing to release.
     */
    @Override
    public void cleanupTask(HttpServletRequest request, HttpServletResponse response) {
    }
}
