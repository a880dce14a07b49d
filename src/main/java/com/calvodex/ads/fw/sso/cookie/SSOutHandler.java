/*
 * Tracks the HTTP sessions that received an SSO ticket, grouped per user, and tears them down on
 * single sign-out. addUserSession builds an MD5 key from login name, resolved domain, client host
 * and browser. It records the ticket on the session and appends the session to the static map
 * under that key. logoutIntegratedProducts rebuilds the same key for the current user and calls
 * each integrated product's sign-out API in parallel, waiting up to 30 seconds. It then runs
 * removeUserSession on another thread, which evicts cached tickets and invalidates the user's
 * other sessions. Domain names are resolved against the table last passed to addUserSession.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 *
 * Logout the user from all the applications
 */
public class SSOutHandler {

	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Maps a user hash to every HTTP session that user opened from one host and browser; access
	 * to it is guarded by the class lock.
	 */
	private static Map<String, ArrayList<HttpSession>> userSessions = new HashMap<String, ArrayList<HttpSession>>();
	/**
	 * Table read by getDomainName; each addUserSession call overwrites it, and it stays null until
	 * the first call.
	 */
	private static String domainConfigTable = null;

	/**
	 * Returns whatever the centralized settings store reports for the write.
	 */
	public static boolean saveSSOut(String settingsName, String settingsValue) {
		return CommonUtil.setCentralizedSettings(settingsName, settingsValue);
	}

	public static boolean isSSOutEnabled() throws Exception {
		boolean isSingleSignOut;
		// Only the text "true", in any letter case, enables sign-out; a missing setting compares
		// false and reads as disabled.
		isSingleSignOut = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_SIGNOUT"));
		return isSingleSignOut;
	}

	/**
	 * Check whether all the products to be signed out are up and running
	 * @return true if all are alive, return false if one of them is stopped or down
	 */
	public static boolean isIntegratedProductsAlive(){

		JSONObject integratedProducts = JumpToHandler.getProductSettingsWOPC();

		try{

			Iterator it = integratedProducts.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				// Products with no IS_INTEGRATED key, or with it false, are skipped.
				JSONObject settings = integratedProducts.getJSONObject(key);
				boolean isIntegrated = (settings.has("IS_INTEGRATED")) ? settings.getBoolean("IS_INTEGRATED"): false;

				if(isIntegrated){
					Long productId = settings.getLong("PRODUCT_ID");

					JSONObject obj = JumpToHandler.getProductStatus(CommonUtil.getProductName(productId.toString()));

					String value = (String)obj.get("ERROR_CODE");

					// The first integrated product reporting any code other than 00000000 ends the
					// check with false.
					if(!value.equals("00000000")){
						return false;
					}

				}
			}
		}
		catch(Exception e){
			// A status object without ERROR_CODE also lands here through the JSON exception, so
			// the method answers true.
			out.log(Level.INFO, "Exception in SSOutHandler: isIntegratedProductsAlive() "+e.getMessage());

			return true; // Assumed as product is running
		}

		return true;
	}

	/**
	 * Make request to log out all products using WB API
	 * @param request
	 * @throws Exception
	 */
	public void logoutIntegratedProducts(HttpServletRequest request) throws Exception{

		long waitTime = 30000; // 30 seconds

		try{
			// A fresh cached pool per call gives each product's sign-out its own thread.
			ExecutorService executor = Executors.newCachedThreadPool();
			Credential cred = AuthUtil.getUserCredential();
			HttpSession session = request.getSession();
			String loginName,domainName;

			// The credential of the current auth context is preferred; without one, the login is
			// looked up from the SESSION_LOGIN_ID session attribute.
			if(cred != null){
				 loginName = cred.getLoginName();
				 domainName = getDomainName(cred.getDomainName());
			}
			else{
				 Long loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
				 Properties prop = CommonUtil.getLoginProperties(loginId, "LOGIN_ID");

				 loginName = prop.getProperty("NAME");
				 domainName = prop.getProperty("DOMAINNAME");
				 domainName = getDomainName(domainName);
			}

	  		// Session overrides for domain and login win over both sources above.
	  		if(session.getAttribute("DOMAIN_NAME_WITHOUT_PATTERN") != null){
	  			domainName = (String) session.getAttribute("DOMAIN_NAME_WITHOUT_PATTERN");
	  		}

	  		if(session.getAttribute("LOGIN_NAME_WITHOUT_PATTERN") != null){
	  			loginName = (String) session.getAttribute("LOGIN_NAME_WITHOUT_PATTERN");
	  		}

			// Login, domain, host and browser must be combined exactly as in addUserSession, or
			// the hash will not find the sessions registered there.
			String hostName = getHostName(request);
			String browserName = CommonUtil.getBrowserName(request);

			// Hash identifying the user on this host and browser
	  		final String userHashValue = getHashValue(loginName+domainName+hostName+browserName);

	  		JSONObject integratedProducts = JumpToHandler.getProductSettingsWOPC();

			Iterator it = integratedProducts.keys();
			while (it.hasNext()) {

				String key = (String) it.next();
				JSONObject settings = integratedProducts.getJSONObject(key);
				boolean isIntegrated = (settings.has("IS_INTEGRATED")) ? settings.getBoolean("IS_INTEGRATED"): false;

				if(isIntegrated){
					Properties params = new Properties();
					Long productId = settings.getLong("PRODUCT_ID");

					// add executor to run in parallel
					try{
						params.put("USER_HASH_VALUE", URLEncoder.encode(userHashValue, "UTF-8"));
						Runnable signOutObj = new SignOut(productId, "SINGLE_SIGNOUT", params);
		  				// A failure to build or submit one product's task is logged and the loop
		  				// moves on to the next product.
		  				executor.execute(signOutObj);
					}
					catch(Exception e){
						out.log(Level.INFO, "Unable to logout - "+settings.optString("PRODUCT_NAME", null));
					}
				}
			}

			// shutdown lets submitted tasks finish; the request then blocks up to 30000 ms, and
			// tasks still running after that are left to run while the method continues.
			executor.shutdown();
			executor.awaitTermination(waitTime, TimeUnit.MILLISECONDS);

			final HttpSession threadSession = session;
			// Session cleanup runs on its own thread, so the request does not wait for
			// invalidation; passing the current session keeps it alive.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					removeUserSession(userHashValue,threadSession);
				}
			});

			t.start();
		}
		catch(Exception e){

				out.log(Level.INFO, "Exception in SSOutHandler() :logoutIntegratedProducts()", e.getMessage());
		}
	}

	/**
	 * With no session to keep, every registered session that holds a ticket list is invalidated.
	 */
	public static void removeUserSession(String userHashValue){
		removeUserSession(userHashValue, null);
	}
	public static void removeUserSession(String userHashValue, HttpSession sessionId){
		try{
			TicketHandler ticketHandler = TicketHandler.init();

			ArrayList<HttpSession> sessionList;
			// Reading and removing in one locked block hands each list to a single caller; a
			// concurrent second call gets null.
			synchronized (SSOutHandler.class) {
				sessionList = getSession(userHashValue);
				remove(userHashValue);
			}
			ArrayList<String> ticketObj = null;

			// Invalidate session
			if(sessionList!=null){

				Iterator it = sessionList.iterator();
				while(it.hasNext()){

					HttpSession session = (HttpSession)it.next();

					try{
						ticketObj = (ArrayList<String>)session.getAttribute("TICKET_LIST_FROM_CACHE");
						// A session without TICKET_LIST_FROM_CACHE is neither cleaned nor
						// invalidated, since both steps sit inside this check.
						if(ticketObj != null){

							Iterator itr = ticketObj.iterator();
							while(itr.hasNext()){
								String ticket = (String) itr.next();
								ticketHandler.removeTicketFromCache(ticket);
							}

							// Should not invalidate the current session
							if(sessionId != null && session.getId().equals(sessionId.getId())){
								continue;
							}
							session.invalidate();
						}
					}
					catch(Exception e){
						// A failure on one session, such as one already invalidated, is logged and
						// the remaining sessions are still processed.
						out.log(Level.INFO, "Could not invalidate the session", e.getMessage());
					}
				}
			}
		}
		catch(Exception e){
			out.log(Level.INFO, "Exception in SSOutHandler() :destroy()", e.getMessage());
		}
	}

	public static boolean addUserSession(HttpServletRequest request, HttpSession sessionObj, Ticket ticketObj, String tableName) {

		boolean result = false;

		try{
			// Overwrites the shared table that later getDomainName calls use, including those made
			// from logoutIntegratedProducts.
			domainConfigTable = tableName;
			String loginName = ticketObj.loginName;
			// Non-domain logins use the application domain, which getDomainName maps to
			// ADSProductDomain.
			String domainName = (ticketObj.isDomainAuthentication) ? ticketObj.domainName : CommonUtil.getApplicationDomainName();

			domainName = getDomainName(domainName);

			String hostName = getHostName(request);
			String browserName = CommonUtil .getBrowserName(request);

			final String userHashValue = getHashValue(loginName	+ domainName + hostName	+ browserName);

			ArrayList<String> ticketList;
			// The ticket is moved to the end if already present, so each ticket appears once with
			// the newest last.
			if (sessionObj.getAttribute("TICKET_LIST_FROM_CACHE") == null) {
				ticketList = new ArrayList<String>();
				ticketList.add(ticketObj.ticket);
			} else {
				ticketList = (ArrayList<String>) sessionObj.getAttribute("TICKET_LIST_FROM_CACHE");
				if(ticketList.contains(ticketObj.ticket)){
					ticketList.remove(ticketObj.ticket);
				}
				ticketList.add(ticketObj.ticket);
			}

			sessionObj.setAttribute("TICKET_LIST_FROM_CACHE", ticketList);
			sessionObj.setAttribute("TICKET_FROM_CACHE", ticketObj.ticket);

			// Sessions are de-duplicated the same way under the class lock, so one session is
			// listed once per user hash.
			synchronized (SSOutHandler.class) {
			if (getSession(userHashValue) == null) {
				ArrayList<HttpSession> sessionList = new ArrayList<HttpSession>();
				sessionList.add(sessionObj);
				add(userHashValue, sessionList);
			}
			else{
				ArrayList<HttpSession> sessionList = getSession(userHashValue);
				if(sessionList.contains(sessionObj)){
					sessionList.remove(sessionObj);
				}
				sessionList.add(sessionObj);
				add(userHashValue, sessionList);
			}
			}
			// Reached only when no step threw.
			result  = true;
		}
		catch(Exception e){
			out.log(Level.INFO, "Exception in SSOutHandler() :addUserSession()", e.getMessage());
		}
		return result;
	}

	/**
	 * Looks up a domain in the given table by naming context, DNS name, flat name or domain name
	 * @param tableName
	 * @param defaultNamingContext
	 * @return DNS name of the matching domain, or null if none is found
	 */
	public static String resolveDomainName(String tableName, String defaultNamingContext){

		String domainName = null;
		try{
			// The one value is matched against four columns joined by OR, so a naming context, DNS
			// name, flat name or plain name all find the same row.
			Criteria crit = new Criteria(Column.getColumn(tableName, "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, QueryConstants.EQUAL);
			crit = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), defaultNamingContext, QueryConstants.EQUAL ));
			crit = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), defaultNamingContext, QueryConstants.EQUAL ));
			crit = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), defaultNamingContext, QueryConstants.EQUAL ));

			DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);
			Row r = dataObject.getFirstRow(tableName);
			// Only the first matching row's DNS name is returned; any failure leaves null.
			domainName = (String)r.get("DOMAIN_DNS_NAME");
		}
		catch(Exception e){
			out.log(Level.INFO, "Exception in SSOutHandler() :resolveDomainName()"+e.getMessage());
		}

		return domainName;
	}

	/**
	 * Retrieves the logged in host name.
	 * @param request
	 * @return hostname
	 */
	public static String getHostName(HttpServletRequest request) {
		String hostname = "";
		try {

			// The proxy-aware client IP is used, so requests forwarded by a trusted proxy resolve to
			// the real client rather than the proxy.
			InetAddress inetAddr = InetAddress.getByName(ProxyUtil.getClientIpAddress(request));

			// A loopback client is on the server machine, so the server's own host name is used.
			if (inetAddr.isLoopbackAddress()) {

				hostname = InetAddress.getLocalHost().getHostName();
			}
			else {

				hostname = inetAddr.getHostName();
			}

			// Only the first label is kept: "ws01.corp.local" becomes "ws01".
			StringTokenizer st = new StringTokenizer(hostname);
			hostname = st.nextToken(".");
		}
		catch (Exception e) {

			out.log(Level.INFO, "Exception in SSOutHandler() :getHostName", e.getMessage());
		}

		// On failure this is the empty string, or the value reached before the error.
		return hostname.toLowerCase();
	}

	/**
	 * domainName must not be null. An empty name or the application domain gives ADSProductDomain;
	 * otherwise the table's DNS name is used if found, else the input, both lowercased. For
	 * example, "CORP" with DNS name "corp.local" gives "corp.local".
	 */
	public static String getDomainName(String domainName){

		String domainNameFromTable = null;
		String appDN = CommonUtil.getApplicationDomainName();

		if(!domainName.equals("") && !domainName.equals(appDN)){
			domainNameFromTable = resolveDomainName(domainConfigTable, domainName);
			if(domainNameFromTable != null){
				return domainNameFromTable.toLowerCase();
			}
			return domainName.toLowerCase();
		}
		return "ADSProductDomain";
	}

	/**
	 * MD5 over the platform default charset bytes, giving 32 lowercase hex characters; null if the
	 * digest fails.
	 */
	public static String getHashValue(String inputText) {

		String returnString = null;
		try {

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(inputText.getBytes());

			byte byteData[] = md.digest();
			// convert the byte to hex format
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				String hex = Integer.toHexString(0xff & byteData[i]);
				// Pads single-digit bytes: 0x0a gives "a", written as "0a".
				if (hex.length() == 1) {
					hexString.append('0');
				}
				hexString.append(hex);
			}
			returnString = hexString.toString();
		} catch (Exception e) {

			out.log(Level.INFO, "Exception in SSOutHandler() :getHashValue", e.getMessage());
		}

		return returnString;
	}

	/**
	 * Static synchronized methods take the class lock, the same one the synchronized blocks above
	 * use.
	 */
	public static synchronized void add(String key, ArrayList<HttpSession> sessionObj) {

		userSessions.put(key, sessionObj);
	}

	public static synchronized void remove(String key) {

		userSessions.remove(key);
	}

	public static synchronized ArrayList<HttpSession> getSession(String key) {

		return userSessions.get(key);
	}

	/**
	 * Calls the sign-out API of one product
	 *
	 */
	public class SignOut implements Runnable {

		private Long productID;
		private Properties properties;
		private String apiName;

		public SignOut(){
		}

		public SignOut(Long productID, String apiName, Properties properties){

			this.productID = productID;
			this.apiName = apiName;
			this.properties = properties;
		}

		@Override
		public void run(){

			try {

				// Each task uses its own RestAPI; the reply is only logged, and errors are caught
				// so the pool thread ends normally.
				RestAPI api = new RestAPI();
				api.execute(productID,apiName,properties);

				if(api.isResponseAvailable()){

					String result = api.getResponseText();
					out.log(Level.INFO, "Logout Status for product "+productID+" : "+result);
				}
			}
			catch (Exception e) {

				out.log(Level.INFO, "Exception in SSOutHandler() : SignOut " + e.getMessage());
			}
		}
	}
}
