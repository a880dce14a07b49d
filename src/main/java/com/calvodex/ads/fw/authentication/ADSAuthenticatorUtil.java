/*
 * Supports the login flow in five areas: mapping domain names to the names used for login
 * accounts, loading and walking an ordered multi-factor authentication state, counting bad logins
 * per user for captcha display and account blocking, checking stored account rows, and resolving a
 * typed credential to a directory account. For multi-factor login, getAuthDOList loads and caches
 * the configured authenticators by execution order. getMultiFactorConfig turns them into a
 * per-login status map. Callers then move through that map with getCurrentAuthFactor,
 * setCurrentAuthFactorStatus and getNextFactorAuth. The bad-login methods share the
 * ADSUsersBadLoginStatus row keyed by login and domain name, which isUserBlocked reads against
 * ADSBlockUserConfig. Many methods log and swallow exceptions, returning null, false or an empty
 * result.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.fw.util.StrUtil;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSAuthenticatorUtil {

    private static Logger out = Logger.getLogger("ADSLogger");

	public static final String AUTHDO_LIST = "AUTHDO_LIST";
	
	public static final String IS_AUTHENTICATED = "IS_AUTHENTICATED";

	public static final String MULTI_FACTOR_SERVICE = "MULTI_FACTOR_AUTH";
	
	public static final Long FIRST_FACTOR_AUTH = 1l;
	
	public static final Long SECOND_FACTOR_AUTH = 2l;
	
	/**
	 * Authenticators grouped by execution order, filled once by getAuthDOList and never cleared in
	 * this class, so later configuration changes are not reflected here.
	 */
	private static TreeMap<Long, List<ADSAuthDO>> multiFactorAuthDOs = null;

	/**
	 * Key read from the domain details to get the mapped login domain; set once in the static
	 * block below.
	 */
	private static String domainDetailsVsAAALoginMappingParam = null;

	/**
	 * Memo of domain name to mapped login domain, filled lazily by getAAAMappingDomainName and
	 * never evicted.
	 */
	private static Map<String, String> domainDetailsVsAAALoginDomainMap = null;

	/**
	 * Read once at class load; unblockAdminAccount uses it as the domain of the built-in admin
	 * row.
	 */
	public static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();

	static {
		domainDetailsVsAAALoginDomainMap = new HashMap();

		// With no product parameter the key falls back to DOMAIN_NAME, so by default the mapping
		// returns the DOMAIN_NAME value from the domain details.
		if(CommonUtil.getProductParamValue("AAALOGIN_VS_DOMAINDETAILS_MAPPING_PARAM") != null) {

			domainDetailsVsAAALoginMappingParam = CommonUtil.getProductParamValue("AAALOGIN_VS_DOMAINDETAILS_MAPPING_PARAM");
		} else {
			domainDetailsVsAAALoginMappingParam = "DOMAIN_NAME";
		}
	}

	/**
	 * Gets the domain name for AAALogin instance mapped for the domain name.
	 * @param domainName name of the domain
	 * @return Domain name used in AAALogin instance
	 */
	public static String getAAAMappingDomainName(String domainName) {

		ProductDataProvider dataProvider = null;

		String domainMapValue = null;

		try {

			dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();

			// Resolution order: application domains map to themselves, cached entries come next,
			// and only then are domain details read. A result is cached only when it is non-null,
			// so a domain with no mapped value is looked up again on every call.
			if(dataProvider.isApplicationDomain(domainName)) { //Application Domain

				domainMapValue = domainName;
			} else if(domainDetailsVsAAALoginDomainMap.containsKey(domainName)) { //Lookup in Map

				domainMapValue = domainDetailsVsAAALoginDomainMap.get(domainName);
			} else { //Get from AD Domain Details

				domainMapValue = ADSDomainHandler.getDomainDetails(domainName).optString(domainDetailsVsAAALoginMappingParam, null);

				if(domainMapValue != null) {

					domainDetailsVsAAALoginDomainMap.put(domainName, domainMapValue);
				}
			}
		} catch(Exception e) {
            // Any failure is logged and the method returns the value assigned so far, normally
            // null.
            out.log(Level.INFO, "", e);
		}
		return domainMapValue;
	}

	/**
	 * Initializes and returns the multi-factor configuration.
	 * @return TreeMap<Long, JSONObject> multi factor configuration
	 */
	public static TreeMap<Long, JSONObject> getMultiFactorConfig() {

		// A fresh map is built on each call, so each login gets its own status, while the
		// authenticator lists come from the shared cache. Example: cache {1:[A], 2:[B, C]} gives
		// {1:{AUTHDO_LIST:[A], IS_AUTHENTICATED:false}, 2:{AUTHDO_LIST:[B, C],
		// IS_AUTHENTICATED:false}}, iterated in ascending order.
		TreeMap<Long, JSONObject> multiFactorConfig = new TreeMap<Long, org.json.JSONObject>();

		try {
			TreeMap<Long, List<ADSAuthDO>> authDOs = getAuthDOList();

			for(Long execOrder : authDOs.keySet()) {

				JSONObject details = new JSONObject();
	        	List<ADSAuthDO> authDo= authDOs.get(execOrder);

				details.putOpt(AUTHDO_LIST, authDo);
				details.put(IS_AUTHENTICATED, Boolean.FALSE);
				multiFactorConfig.put(execOrder, details);
			}
		} catch(Exception e) {
            // On failure the entries built so far are returned, possibly an empty map.
            out.log(Level.INFO,"Exception in getMultiFactorConfig", e);
		}
		return multiFactorConfig;
	}

	/**
	 * Synchronized lazy loader. The first query lists the configuration rows of the multi-factor
	 * service, sorted by EXECORDER. A second query, reused for each row with new criteria, fetches
	 * the module, its options and the service rows for one PAMMODULE_ID. Each result is wrapped in
	 * an ADSAuthDO and grouped under its execution order.
	 */
	public static synchronized TreeMap<Long, List<ADSAuthDO>> getAuthDOList() {

		if(multiFactorAuthDOs == null) {

			TreeMap<Long, List<ADSAuthDO>> authDOMap = new TreeMap<Long, List<ADSAuthDO>>();

			try {

        		Table aaaService = Table.getTable("AaaService");

				Table pamConfTable = Table.getTable("AaaPamConf");

				Table pamTable = Table.getTable("AaaPamModule");

				Table pamOptionsTable = Table.getTable("AaaPamModuleOption");

				SelectQuery pamConfQuery = new SelectQueryImpl(pamConfTable);

				pamConfQuery.addSelectColumn(Column.getColumn(null, "*"));

				// The join links configuration rows to the service table so the criteria below can
				// filter on the service NAME.
				pamConfQuery.addJoin(new Join(pamConfTable, aaaService, new String[] {"SERVICE_ID"}, new String[] {"SERVICE_ID"}, 2));

				Criteria serCri = new Criteria(Column.getColumn("AaaService", "NAME"), MULTI_FACTOR_SERVICE, 0);

				pamConfQuery.setCriteria(serCri);

				pamConfQuery.addSortColumn(new SortColumn(Column.getColumn("AaaPamConf", "EXECORDER"), true));

				DataObject multiFactor = CommonUtil.getPersistence().get(pamConfQuery);

				// With no configured rows the loop is skipped and an empty map is still cached
				// below, so an empty configuration stays empty for later calls.
				if(!multiFactor.isEmpty()) {

					Iterator it = multiFactor.getRows("AaaPamConf");

					SelectQuery pamDetailsQuery = new SelectQueryImpl(pamConfTable);

					pamDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));

					pamDetailsQuery.addJoin(new Join(pamConfTable, pamTable,
							new String[]{"PAMMODULE_ID"}, new String[]{"PAMMODULE_ID"}, 2));

					pamDetailsQuery.addJoin(new Join(pamConfTable, pamOptionsTable,
							new String[]{"PAMMODULE_ID"}, new String[]{"PAMMODULE_ID"}, 2));

		 			pamDetailsQuery.addJoin(new Join(pamConfTable, aaaService,
							new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, 2));

					while(it.hasNext()) {

						Row pamConfRow = (Row) it.next();

						Long pamModuleId = (Long) pamConfRow.get("PAMMODULE_ID");

						// EXECORDER is read as an Integer and widened so that map keys are Longs
						// like the factor ids used elsewhere. Any other column type makes the cast
						// throw, which the catch below handles.
						Long execOrder = Long.valueOf((Integer) pamConfRow.get("EXECORDER"));

						// The full criteria is rebuilt for each row because setCriteria replaces
						// the previous one; the module id limits the result to this row's module.
						Criteria criteria = new Criteria(Column.getColumn("AaaService", "NAME"), MULTI_FACTOR_SERVICE, 0);

						criteria = criteria.and(new Criteria(Column.getColumn("AaaPamModule", "PAMMODULE_ID"), pamModuleId, 0));

						pamDetailsQuery.setCriteria(criteria);

						DataObject pamObj = CommonUtil.getPersistence().get(pamDetailsQuery);

						List<ADSAuthDO> authDOList = new ArrayList<ADSAuthDO>();

						// Modules that share an execution order become alternatives in one list.
						// Example: rows (order 1, module 10), (order 2, module 11), (order 2,
						// module 12) give {1:[DO(10)], 2:[DO(11), DO(12)]}.
						if(authDOMap.containsKey(execOrder)) {
							authDOList = authDOMap.get(execOrder);
						}
                        authDOList.add(new ADSAuthDO(pamObj));
                        authDOMap.put(execOrder, authDOList);
                    }
                }
                // The cache is assigned only after every row has loaded.
                multiFactorAuthDOs = authDOMap;
            } catch (Exception e) {
                out.log(Level.INFO,"Exception in getAuthDOList", e);
                // On failure the partial map is returned but not cached, so the next call queries
                // again.
                return authDOMap;
            }
        }
        return multiFactorAuthDOs;
    }

	/**
	 * Returns the execution order given after the '~' in the auth factor exception message.
	 * @param authFactorException auth factor exception message
	 * @return Long execution order of the auth factor
	 */
   	public static Long getCurrentAuthFactor(String authFactorException) {

		try {
			// The factor id is the second "~" segment. Example: "msg~2" splits to ["msg", "2"] and
			// gives 2, and "a~3~x" gives 3. Input with no "~" or a non-numeric segment throws, and
			// the method returns null.
			String[] factor = authFactorException.split("~");
			return Long.valueOf(factor[1]);
		} catch(Exception e) {
            out.log(Level.INFO,"Exception in getCurrentAuthFactor "+ e.getMessage());
		}
		return null;
	}

	public static void setCurrentAuthFactorStatus(TreeMap<Long, JSONObject> mulitFactorStatus, Long currentFactor, Boolean status) {
		try {
	        // An id missing from the map gives null here; the resulting exception is logged and
	        // the map is left unchanged.
	        JSONObject factorDetails = mulitFactorStatus.get(currentFactor);
			factorDetails.put(IS_AUTHENTICATED, status);
		    mulitFactorStatus.put(currentFactor, factorDetails);
		} catch(Exception e) {
            out.log(Level.INFO,"Exception in setCurrentAuthFactorStatus "+ e.getMessage());
		}
	}

	public static Long getCurrentAuthFactor(TreeMap<Long, JSONObject> mulitFactorStatus) {

		try {
			// Keys iterate in ascending order, so the first factor not yet authenticated is
			// returned. Example: {1:true, 2:false, 3:false} gives 2. The result is null when every
			// factor is done, when the map is empty, or when an entry has no boolean flag.
			for(Long factorId : mulitFactorStatus.keySet()) {

				JSONObject factorDetails = mulitFactorStatus.get(factorId);

				if(!factorDetails.getBoolean(IS_AUTHENTICATED)) {

					return factorId;
				}
			}
		} catch(Exception e) {
            out.log(Level.INFO,"Exception in getCurrentAuthFactor "+ e.getMessage());
		}
		return null;
	}

	public static Long getNextFactorAuth(TreeMap<Long, JSONObject> multiFactorStatus, Long currentAuthFactor, String userName, String domainName) {

		try {
			// higherEntry gives the smallest factor id strictly greater than the current one; a
			// null current id makes it throw, and the method returns null.
			Map.Entry<Long, JSONObject> nextFactor = multiFactorStatus.higherEntry(currentAuthFactor);

			if(nextFactor == null) {
				return null;
			}

			JSONObject factorDetails = nextFactor.getValue();

			// A later factor already marked done ends the search with null; it is not skipped
			// over.
			if(factorDetails.getBoolean(IS_AUTHENTICATED)) { //Next factor already authenticated
				return null;
			}

			Long factorId = nextFactor.getKey();

			List<ADSAuthDO> authDOs = (List<ADSAuthDO>) factorDetails.get(AUTHDO_LIST);

			// The implementation class named by the product parameter is loaded and instantiated
			// on every call. It narrows the configured authenticators to those that apply to this
			// user and domain, and the migration handler receives the same narrowed list.
			String className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");

			Class classToInvoke = Class.forName(className);

			ADSAuthInterface authInterface = (ADSAuthInterface) classToInvoke.newInstance();

			authDOs = authInterface.getAuthenticatorsList(factorId, authDOs, userName, domainName);

			MFAMigrationHandler.handleTFAGetNextFactorAuth(factorId, userName, domainName, authDOs);

			// A non-empty list makes this factor the next step, and the narrowed list replaces the
			// configured one in the status map.
			if(authDOs.size() > 0) {

				factorDetails.putOpt(AUTHDO_LIST, authDOs);

				multiFactorStatus.put(factorId, factorDetails);
				return factorId;
			} else {
				// A factor with no applicable authenticator is marked done with an empty list, and
				// the search continues from it. Example: keys 1, 2, 3 with current 1; if factor 2
				// narrows to empty and factor 3 to [X], the result is 3.
				factorDetails.put(IS_AUTHENTICATED, true);

				factorDetails.putOpt(AUTHDO_LIST, new ArrayList<ADSAuthDO>());

				multiFactorStatus.put(factorId, factorDetails);

				return getNextFactorAuth(multiFactorStatus, factorId, userName, domainName);
			}
		} catch(Exception e) {
            // Failures, such as a missing implementation class, are logged and give null, the same
            // as "no further factor".
            out.log(Level.INFO,"Exception in getNextFactorAuth "+ e.getMessage());
		}
		return null;
	}

	public static boolean isValidAuthRule(List<ADSAuthDO> authDOs, String authRule) {

		try {
			// A rule is accepted if it matches an authenticator name in the list, ignoring case.
			// Otherwise it is accepted if the database lists it as an enabled non-primary provider
			// mode. A null rule throws and gives false.
			for (int i = 0; i < authDOs.size(); i++) {

                ADSAuthDO auth = authDOs.get(i);

                if(authRule.equalsIgnoreCase(auth.getName())) {
                    return true;
                }
            }

            if(isValidSecondaryAuthRule(authRule)) {
                return true;
            }

            return false;
		} catch(Exception e) {
            out.log(Level.INFO,"Exception in isValidAuthRule", e);
		}
		return false;
	}

    public static boolean isValidSecondaryAuthRule(String authRule) {
        try {
            // The criteria combine ENABLED with TRUE, IS_PRIMARY with FALSE and MODE_NAME with the
            // rule, and any returned row makes the rule valid. A query failure gives false.
            Criteria criteria = new Criteria(Column.getColumn("ADSTFAProviderModes", "ENABLED"), Boolean.TRUE, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTFAProviderModes", "IS_PRIMARY"), Boolean.FALSE, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), authRule, 0));

            DataObject dobj = CommonUtil.getPersistence().get("ADSTFAProviderModes", criteria);

            if (dobj.isEmpty()) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            out.log(Level.INFO, "", ex);
        }
        return false;
    }
    
    
    public static void updateLoginStatusWithoutCaptcha(String loginName, String domainName,  String loginStatus){
    	try { 
    		// Bad-login counting without captcha. A success resets the count to 0 and keeps the
    		// last bad time, and only when a row exists. A failure stamps the current time and
    		// either continues the count or restarts at 1.
    		JSONObject userBadLoginStatus = getUserBadLoginStatus(loginName, domainName);

    		DataObject dO = CommonUtil.getPersistence().get("ADSBlockUserConfig", (Criteria) null);
    		JSONObject blockParams = JSONUtil.getTableFirstRowAsJSON(dO, "ADSBlockUserConfig");
    		if(loginStatus.equalsIgnoreCase("success")){
    			if(userBadLoginStatus.length() !=0){
    				setUserBadLoginStatus(loginName, domainName, 0, (Timestamp)userBadLoginStatus.get("LAST_BAD_LOGIN_TIME"));
    			}
    		}
    		else {
    			int attempts = 1;
    			Date date = new Date();
    			Timestamp timeStamp = new Timestamp(date.getTime());
    			// The count continues only when a row exists and blocking is enabled. Example:
    			// stored count 2 gives 3 with blocking on and 1 with it off. Restarting at 1 also
    			// sets a new FIRST_BAD_LOGIN_TIME in setUserBadLoginStatus.
    			if(userBadLoginStatus.length() !=0 && blockParams.optBoolean("IS_ENABLED")){
    				attempts = userBadLoginStatus.getInt("BAD_LOGIN_COUNT")+1;
    			}
    			setUserBadLoginStatus(loginName, domainName, attempts, timeStamp);
    		}
    	}
    	catch (Exception e) {
    		out.log(Level.INFO, "Exception while updating login status without captcha : "+e);
    	}
    }

    public static void updateLoginStatus(String loginName, String domainName, HttpServletRequest request, String loginStatus){
        // The session and captcha settings are read before the try, so failures there reach the
        // caller; later failures are logged.
        HttpSession session = request.getSession();
        JSONObject logonCaptchaSettings = CaptchaUtil.getLogonCaptchaSettings();
        String showCap = CaptchaUtil.getCaptchaParam("SHOW_LOGIN_CAPTCHA");
        boolean isCapEnabled = true;
        try{
        	String excludeCaptcha = (String) session.getAttribute("EXCLUDE_CAPTCHA");
        	boolean chkCaptcha = excludeCaptcha != null && "true".equalsIgnoreCase(excludeCaptcha);
        	// A session flagged with EXCLUDE_CAPTCHA "true" skips all bad-login tracking.
        	if(chkCaptcha) {
        		return;
        	}
        	DataObject dO = CommonUtil.getPersistence().get("ADSBlockUserConfig", (Criteria) null);
        	JSONObject blockParams = JSONUtil.getTableFirstRowAsJSON(dO, "ADSBlockUserConfig");
            // Captcha counts as off when the parameter is missing or "false", or when the logon
            // settings disable it. In that case any showCaptcha flag is cleared. Counting then
            // goes on only if blocking is enabled, and the captcha flag is no longer touched.
            if(showCap == null || showCap.equals("false") || !logonCaptchaSettings.getBoolean("IS_ENABLED")){
                if(session.getAttribute("showCaptcha") != null) {
                    session.removeAttribute("showCaptcha");
                }
                if(!blockParams.optBoolean("IS_ENABLED")) {
                      return;
                }
                isCapEnabled = false;
            }

            JSONObject userBadLoginStatus = getUserBadLoginStatus(loginName, domainName);
            // A success resets the stored count to 0 and keeps the last bad time; with captcha on
            // it also clears the session flag.
            if(loginStatus.equalsIgnoreCase("success")){
                if(userBadLoginStatus.length() !=0){
                    setUserBadLoginStatus(loginName, domainName, 0, (Timestamp)userBadLoginStatus.get("LAST_BAD_LOGIN_TIME"));
                }
                if(isCapEnabled){
                    session.setAttribute("showCaptcha", "false");
                }
            }
            else {
                int attempts = 1;
                // The existing flag is read only when captcha is on, so an earlier "true" keeps
                // the captcha shown on later failures in the same session.
                String showCaptcha =  isCapEnabled ? (String) session.getAttribute("showCaptcha") : null;
                Date date = new Date();
                Timestamp timeStamp = new Timestamp(date.getTime());
                // By operator precedence this reads as (row exists and now is within TIME_TO_RESET
                // minutes of the last bad login) or (row exists and blocking is enabled). Example:
                // TIME_TO_RESET 30 and a stored count of 2 give 3 when the last bad login was 10
                // minutes ago. When it was 40 minutes ago and blocking is off, the count restarts
                // at 1.
                if(userBadLoginStatus.length() !=0 && timeStamp.getTime() < (((Timestamp)userBadLoginStatus.get("LAST_BAD_LOGIN_TIME")).getTime() + logonCaptchaSettings.getInt("TIME_TO_RESET")*60*1000) || (userBadLoginStatus.length() !=0 && blockParams.optBoolean("IS_ENABLED")) ) {
                    attempts = userBadLoginStatus.getInt("BAD_LOGIN_COUNT")+1;
                }
                setUserBadLoginStatus(loginName, domainName, attempts, timeStamp);
                // Example: with MAX_INVALID_LOGIN 3, the third counted failure sets showCaptcha to
                // "true"; fewer failures set it to "false" unless it was already "true".
                if(isCapEnabled && (attempts >= logonCaptchaSettings.getInt("MAX_INVALID_LOGIN") || (showCaptcha != null && showCaptcha.equals("true")))){
                    session.setAttribute("showCaptcha", "true");
                }
                else if(isCapEnabled){
                    session.setAttribute("showCaptcha", "false");
               }
            }
        }
        catch (Exception e) {
        	// Any failure, including missing captcha setting keys, is logged with this fixed
        	// message and leaves the stored count as it was at that point.
        	out.log(Level.INFO,"Exception while updating login status:: Captcha might not be configured");
        }
    }

    public static JSONObject getUserBadLoginStatus(String loginName, String domainName){
        // Callers treat a non-empty result as "a row exists". The object holds BAD_LOGIN_COUNT and
        // LAST_BAD_LOGIN_TIME, and it is empty when there is no row or the query fails.
        JSONObject loginData = new JSONObject();
        String tableName = "ADSUsersBadLoginStatus";
        try{
            Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME"), (Object) loginName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), (Object) domainName, 0));
            DataObject statusDO = CommonUtil.getPersistence().get(tableName, criteria);
            if(!statusDO.isEmpty()){
                Row r = statusDO.getRow(tableName);
                loginData.put("BAD_LOGIN_COUNT", r.get("BAD_LOGIN_COUNT"));
                loginData.put("LAST_BAD_LOGIN_TIME", r.get("LAST_BAD_LOGIN_TIME"));
            }
        }
        catch (Exception e) {
        	out.log(Level.INFO, "Exception while getting user bad login status");
        }

        return loginData;
    }

    /**
     * Inserts or updates the row for one login and domain. FIRST_BAD_LOGIN_TIME is written only
     * when attempts is 1, which marks the start of the window that isUserBlocked measures
     * RESET_TIME from. Success paths pass 0 with the old last time, so they leave that start time
     * alone. Failures are printed and not rethrown.
     */
    private static void  setUserBadLoginStatus(String loginName, String domainName, int attempts, Timestamp time){
        String tableName = "ADSUsersBadLoginStatus";
        try{
            Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME"), (Object) loginName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), (Object) domainName, 0));
            DataObject statsDO = CommonUtil.getPersistence().get(tableName, criteria);
            if(statsDO.isEmpty()) {
                Row r = new Row(tableName);
                r.set("LOGIN_NAME", loginName);
                r.set("DOMAIN_NAME", domainName);
                r.set("BAD_LOGIN_COUNT", attempts);
                r.set("LAST_BAD_LOGIN_TIME", time);
                if(attempts == 1) {
                	r.set("FIRST_BAD_LOGIN_TIME", time);
                }
                DataObject dO = CommonUtil.getPersistence().constructDataObject();
                dO.addRow(r);
                CommonUtil.getPersistence().add(dO);
            }
            else{
                Row r = statsDO.getFirstRow(tableName);
                r.set("BAD_LOGIN_COUNT", attempts);
                r.set("LAST_BAD_LOGIN_TIME", time);
                if(attempts == 1) {
                	r.set("FIRST_BAD_LOGIN_TIME", time);
                }
                statsDO.updateRow(r);
                CommonUtil.getPersistence().update(statsDO);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static boolean isUserBlocked(String loginName, String domainName){
        try {
    		DataObject dO = CommonUtil.getPersistence().get("ADSBlockUserConfig", (Criteria) null);
    		JSONObject blockParams = JSONUtil.getTableFirstRowAsJSON(dO, "ADSBlockUserConfig");
            // A missing configuration, a missing flag or a disabled flag means no user is ever
            // blocked.
            if(blockParams == null || !blockParams.has("IS_ENABLED") || !blockParams.getBoolean("IS_ENABLED")){
                    return false;
            }
            String tableName = "ADSUsersBadLoginStatus";
            Criteria cr = new Criteria(Column.getColumn(tableName, "LOGIN_NAME"), (Object) loginName, 0);
            Criteria c = cr.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), (Object) domainName, 0));
            DataObject statsDO = CommonUtil.getPersistence().get(tableName, c);
            if(statsDO.isEmpty()){
                    return false;
            }
            JSONObject userStats = JSONUtil.getTableFirstRowAsJSON(statsDO, tableName);
            Long curTime = System.currentTimeMillis(); //in milliseconds
            // Both limits are in minutes, converted to milliseconds. blockTime counts from the
            // last bad login and resetTime from the first one in the current window.
            Long blockTime = (((Timestamp)userStats.get("LAST_BAD_LOGIN_TIME")).getTime() + blockParams.getLong("BLOCKING_DURATION")*60*1000); //in milliseconds
            Long resetTime = (((Timestamp)userStats.get("FIRST_BAD_LOGIN_TIME")).getTime()+ blockParams.getLong("RESET_TIME")*60*1000); //in milliseconds
            Long bStatus = userStats.getLong("BLOCKING_STATUS");
            Long maxAtt = blockParams.getLong("MAX_ATTEMPTS");
            int curAtt = userStats.getInt("BAD_LOGIN_COUNT");
            // Blocked users stay blocked until blockTime passes. After that, the count and the
            // status are cleared and the user may log in again.
            if(bStatus == 1) {
                    if(curTime > blockTime) {
                            Row r = statsDO.getFirstRow(tableName);
                            r.set("BAD_LOGIN_COUNT", 0);
                            r.set("BLOCKING_STATUS", 0);
                            statsDO.updateRow(r);
                            CommonUtil.getPersistence().update(statsDO);
                    }
                    else{
                            return true;
                    }
            }
            else{
                    // Reaching MAX_ATTEMPTS within the blocking duration sets the block. Example:
                    // MAX_ATTEMPTS 5 and BLOCKING_DURATION 30, with 5 bad logins and the last 10
                    // minutes ago, blocks the user for 20 more minutes.
                    if(curAtt >= maxAtt && curTime < blockTime) {
                            Row r = statsDO.getFirstRow(tableName);
                            r.set("BLOCKING_STATUS", 1);
                            statsDO.updateRow(r);
                            CommonUtil.getPersistence().update(statsDO);
                            return true;
                    }
                    else if(resetTime < curTime) {
                            Row r = statsDO.getFirstRow(tableName);
                            r.set("BAD_LOGIN_COUNT", 0);
                            statsDO.updateRow(r);
                            CommonUtil.getPersistence().update(statsDO);
                    }
            }
            return false;
        }
        catch(Exception e) {
        	// Any failure, such as a missing time column, is logged and reported as not blocked.
        	out.log(Level.INFO,"Exception while checking block status: ", e);
            return false;
        }
  }
    
  public static void unblockAdminAccount() throws Exception {
	  try {
	        // Clears the count and blocking status of the built-in admin in the application
	        // domain; if there is no row, nothing changes. Unlike the other bad-login methods,
	        // failures are wrapped and rethrown.
	        String loginName = "admin";
	        String domainName = ADS_AUTHENTICATION;
	        String tableName = "ADSUsersBadLoginStatus";
	        Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME"), (Object) loginName, 0);
	        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), (Object) domainName, 0));
	        DataObject statsDO = CommonUtil.getPersistence().get(tableName, criteria);
	        if(!statsDO.isEmpty()) {
	            Row r = statsDO.getFirstRow(tableName);
	            r.set("BAD_LOGIN_COUNT", 0);
	            r.set("BLOCKING_STATUS", 0);
	            statsDO.updateRow(r);
	            CommonUtil.getPersistence().update(statsDO);
	        }
	  }
	  catch(Exception e) {
		  throw new Exception(e);
	  }
  }
  
    /**
     * To check the account is valid or not
     * @param accountDO
     * @return boolean
     * @throws LoginException
     */
    public static boolean isValidAccount(DataObject accountDO) throws LoginException {

        try {
        	// The checks run in order and the first failure throws: required tables present, user
        	// status not DISABLED (ignoring case), account status not DEACTIVATED or LOCKED (exact
        	// case), then the password algorithm.
        	if(accountDO == null){
                throw new LoginException("ads.login.authentication_error_account_DO_fetched_is_null");
            }

            if (!accountDO.containsTable("AaaAccount")) {
                throw new LoginException("ads.login.authentication_error_no_such_account_configured_for_the_user");
            }
            if (!accountDO.containsTable("AaaUserStatus")) {
                throw new LoginException("ads.login.authentication_error_no_such_user_is_configured");
            }

            if (!accountDO.containsTable("AaaAccountStatus")) {
                throw new LoginException("ads.login.authentication_error_no_such_accnt_configured");
            }

            Row userStatusRow = accountDO.getRow("AaaUserStatus");
            String userStatus = (String) userStatusRow.get("STATUS");

            if ("DISABLED".equalsIgnoreCase(userStatus)) {
                throw new LoginException("ads.login.authentication_error_user_is_disabled");
            }

            Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
            String accountStatus = (String) accountStatusRow.get("STATUS");

            Row passwordStatusRow = accountDO.getFirstRow("AaaPasswordStatus");
            String passwordStatus = (String) passwordStatusRow.get("STATUS");

            if ("DEACTIVATED".equals(accountStatus)) {
                throw new LoginException("ads.login.authentication_error_user_acc_is_deactivated");
            }

            if ("LOCKED".equals(accountStatus)) {
                throw new LoginException("ads.login.authentication_error_user_acc_is_locked");
            }

            Row passwordRow = accountDO.getFirstRow("AaaPassword");
            String algorithm = (String) passwordRow.get("ALGORITHM");
            // Only these three exact algorithm names are accepted, and a missing algorithm also
            // fails.
            if (algorithm == null || (!algorithm.equals("MD5") && !algorithm.equals("bcrypt") && !algorithm.equals("PBKDF2WithHmacSHA512"))) {
                throw new LoginException("ads.login.authentication_error_unknown_algorithm_only_MD5_and_bcrypt_is_supported");
            }

        } catch (DataAccessException dae) {
            dae.printStackTrace();
            throw new LoginException("ads.login.common.error.invalid_login");
        }
        return true;
    }

    /**
	 * Checks whether the user is disabled or not
	 * @param accountDO
	 * @return boolean
	 * @throws LoginException
	 */
	public static boolean isUserDisabled(DataObject accountDO) throws LoginException{
		Row userStatusRow = null;

		// Either throws a LoginException for a disabled, deactivated or locked account, or returns
		// false. Other failures, such as a null accountDO or a missing row, are logged and also
		// give false.
		try {
			userStatusRow = accountDO.getRow("AaaUserStatus");
			String userStatus = (String) userStatusRow.get("STATUS");

			if("DISABLED".equalsIgnoreCase(userStatus)){
				throw new LoginException("ads.login.authentication_error_user_is_disabled");
			}

			Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
			String accountStatus = (String) accountStatusRow.get("STATUS");

			if ("DEACTIVATED".equals(accountStatus)) {
				throw new LoginException("ads.login.authentication_error_user_acc_is_deactivated");
			}

			if ("LOCKED".equals(accountStatus)) {
				throw new LoginException("ads.login.authentication_error_user_acc_is_locked");
			}

		} catch(LoginException e){
			out.log(Level.INFO, "Error Occured in Getting UserStatus : "+e.getMessage());
			throw  new LoginException(e.getMessage()) ;
		} catch(Exception ex){
	    	out.log(Level.INFO, "Error Occured in Getting UserStatus : "+ex.getMessage());
		}

		return false;
	}

	/**
	 * To derive the AD login name and domain name from the user credential
	 * @param loginName
	 * @param domainName
	 * @param serviceName
	 * @return JSONObject
	 * @throws LoginException , Exception
	 */
	public static JSONObject isValidADAccount(String loginName, String domainName, String serviceName) throws LoginException, Exception {

		String domainFlatName = null;
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		// The typed credential is split into login and domain parts. An unknown domain becomes
		// null and the login is kept as typed; a known domain replaces the login with the parsed
		// one.
		JSONObject userLoginDetails = StrUtil.parseUserCredential(domainName, loginName);
		domainName = userLoginDetails.optString("domainName", "");

		if(!ADSDomainHandler.checkDomainExists(domainName)){
			domainName = null;
		}
		else{
			loginName = userLoginDetails.optString("loginName", null);
		}
		// A credential parsed as "sam" type must name a known domain.
		if(userLoginDetails.optString("domainType", "").equals("sam") && domainName == null) {
			throw new LoginException(MessageFormat.format(rb.getString("ads_admin_no_domain_configured"), CommonUtil.getProductDisplayName()));
		}

		String ldapQuery = "";
       JSONArray domainList =  new JSONArray();

		// A known domain is searched by sAMAccountName only. Otherwise the configured login
		// attributes are searched across every configured domain.
		if(domainName != null){
			ldapQuery = ADSNativeHandler.createUserSearchQuery(loginName, new ArrayList<String>(Arrays.asList("samAccountName")));
			domainList.put(new JSONObject().put("DOMAIN_NAME", domainName)) ;
		}

		else{
		    if(CommonUtil.getLoginAttributes() == null) {
                   throw new LoginException(MessageFormat.format(rb.getString("ads_admin_no_domain_configured"), CommonUtil.getProductDisplayName()));
		    }
			ldapQuery = ADSNativeHandler.createUserSearchQuery(loginName, CommonUtil.getLoginAttributes());
			domainList = ADSDomainHandler.getAllDomainDetails();
		}
		boolean isUserExist = false;
		ArrayList<String> attributeList = new ArrayList<String>(Arrays.asList(new String[] {"sAMAccountName", "pwdLastSet", "logonHours", "lockoutTime", "lockoutDuration", "accountExpires", "userAccountControl", "msDS-ResultantPSO"}));
		List userDetails = new ArrayList();

		// Every domain in the list is searched. A search failure is logged and treated as no
		// match. Two matches in one domain, or matches in two domains, throw
		// multiple_account_matched.
		for(int i=0; i<domainList.length(); i++){
			String domain = domainList.getJSONObject(i).optString("DOMAIN_NAME", null);
			userDetails = null;
			if(domain != null){
				Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domain);
		        try{
		        	userDetails = ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, ldapQuery);
		        }catch(Exception e){
		        	out.log(Level.SEVERE, "Error in getting User Details : "+e.getMessage());
		        }
			}
			if(userDetails == null || userDetails.size() == 0) {
				continue;
			} else if(userDetails.size() > 1 || isUserExist){
				throw new LoginException("ads_admin_multiple_account_matched");
			}
			
			Properties p = (Properties) userDetails.get(0);
			// The directory's sAMAccountName replaces the typed name, so later lookups use the
			// stored form. The found domain becomes the result domain.
			loginName = (String) ((ArrayList)p.get("sAMAccountName")).get(0);
			domainName = domain;
			UserUtil.isValidUserAccount(p, domainName);

			isUserExist = true;
		}
		// A null domain here means none was given and no domain matched, so this message comes
		// before the not-found message. A known domain with no match fails at the check that
		// follows instead.
		if(domainName == null){
		   throw new LoginException(MessageFormat.format(rb.getString("ads_admin_no_domain_configured"),  CommonUtil.getProductDisplayName()));
		}
		if(!isUserExist) {
			throw new LoginException("ads.login.authentication_error_no_such_account_configured_for_the_user");
		}
		DataObject accountDobj = null;
		try {
			accountDobj = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
			if(accountDobj.isEmpty()){
				// With no account under the domain name, the flat name is tried. domainName
				// switches to the flat name whenever DOMAIN_FLAT_NAME is present, even if that
				// lookup also finds nothing.
				JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
				if(domainDetails.has("DOMAIN_FLAT_NAME")){
					domainFlatName = domainDetails.optString("DOMAIN_FLAT_NAME");
					accountDobj = AuthDBUtil.getAccountDO(loginName, serviceName, domainFlatName);
					domainName = domainFlatName;
				}
			}
		} catch(Exception e) {
            out.log(Level.SEVERE, "Error in getting Account DataObject : "+e.getMessage());
		}
		String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
		// The authenticator comes from the product parameter, or the default class when none is
		// set. It decides whether users without a stored account may log in.
		ADSProductAuthenticator authenticator = (authenticatorClass == null) ? new ADSProductAuthenticator() : (ADSProductAuthenticator) Class.forName(authenticatorClass).newInstance();
		if ( (accountDobj.isEmpty()) && (!authenticator.isUnconfiguredUserLoginAllowed())) {
			throw new LoginException("ads.login.authentication_error_no_such_account_configured_for_the_user");
		}
		// Existing accounts are checked by isUserDisabled, which throws for a disabled,
		// deactivated or locked account.
		if(accountDobj != null && (!accountDobj.isEmpty())){
		       isUserDisabled(accountDobj);
		}
		// Returns the stored login name and the resolved domain, which may be the flat name.
		return new JSONObject().put("LOGIN_NAME", loginName).put("DOMAIN_NAME", domainName);
	}
}
