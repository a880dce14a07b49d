/*
 * Tracks the HTTP sessions each user holds so that one sign-out can end all of them and also call
 * log-out on every integrated product. addUserSession builds a user hash with
 * TicketHandler.getUserHash from login name, domain, client host and browser, records the ticket
 * on the session, and files the session under that hash in a static map. logoutIntegratedProducts
 * builds a hash from the same kinds of inputs, sends a SINGLE_SIGNOUT call to each integrated
 * product on a thread pool, waits up to 30 seconds, then clears that hash's sessions on another
 * thread. The map is read and written only through the class-locked add, remove and getSession.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class SSOutHandler {
	
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Maps a user hash to that user's registered sessions; a hash with no entry returns null from
	 * getSession.
	 */
	private static Map<String, ArrayList<HttpSession>> userSessions = new HashMap<String, ArrayList<HttpSession>>();

	/**
	 * Set on every addUserSession call and read by getDomainName; it stays null until the first
	 * registration.
	 */
	private static String domainConfigTable = null;

	public static boolean saveSSOut(String settingsName,String settingsValue) {
		return CommonUtil.setCentralizedSettings(settingsName, settingsValue);
	}

	public static boolean isSSOutEnabled() throws Exception {
		// Any value other than a case-insensitive "true", including null, counts as disabled.
		boolean isSingleSignOut = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_SIGNOUT"));
		return isSingleSignOut;
	}
	
	/**
	 * Returns false at the first integrated product whose status ERROR_CODE is not "00000000";
	 * entries without IS_INTEGRATED are skipped.
	 */
	public static boolean isIntegratedProductsAlive(){
		JSONObject integratedProducts = JumpToHandler.getProductSettingsWOPC();
		try {
			Iterator it = integratedProducts.keys();
			while(it.hasNext()) {
				String key = (String)it.next();
				JSONObject settings = integratedProducts.getJSONObject(key);
				boolean isIntegrated = settings.has("IS_INTEGRATED") ? settings.getBoolean("IS_INTEGRATED") : false;
				if(isIntegrated) {
					Long productId = settings.getLong("PRODUCT_ID");					
					JSONObject obj = JumpToHandler.getProductStatus(CommonUtil.getProductName(productId.toString()));
					String value = (String)obj.get("ERROR_CODE");
					if(!value.equals("00000000")){
						return false;
					}
				} 
			}
			return true;
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in SSOutHandler: isIntegratedProductsAlive() "+e.getMessage());
			return true;
		}
	}

	public void logoutIntegratedProducts(HttpServletRequest request)  throws Exception {
		final long waitTime = 30*1000;
		try{
			// A cached pool starts a thread for each queued SignOut task, so all products are
			// called in parallel.
			ExecutorService executor = Executors.newCachedThreadPool();					
			HttpSession session = request.getSession();
			// The hash is computed once on the request thread, before any task runs, and shared
			// with every task.
			final String userHashValue = getUserHashFromRequest(request);			
			JSONObject integratedProducts = JumpToHandler.getProductSettingsWOPC();
			Iterator it = integratedProducts.keys();
			while(it.hasNext()) {
				String key = (String)it.next();
				JSONObject settings = integratedProducts.getJSONObject(key);
				boolean isIntegrated = settings.has("IS_INTEGRATED") ? settings.getBoolean("IS_INTEGRATED") : false;
				if(isIntegrated) {
					Properties params = new Properties();
					Long productId = settings.getLong("PRODUCT_ID");		
					try{
						// The hash goes into the API parameters URL-encoded as UTF-8.
						params.put("USER_HASH_VALUE",URLEncoder.encode(userHashValue, "UTF-8"));
						Runnable signOutObj = new SignOut(productId,"SINGLE_SIGNOUT",params);
						executor.execute(signOutObj);						
					}catch(Exception e){
						// A failure for one product is logged and the loop goes on with the rest.
						out.log(Level.INFO, "Unable to logout - "+settings.optString("PRODUCT_NAME", null));
					}
				} 
			}
			// shutdown accepts no new tasks; awaitTermination then blocks for at most 30000 ms,
			// after which this method moves on even if calls are still running.
			executor.shutdown();
			executor.awaitTermination(waitTime, TimeUnit.MILLISECONDS);
			// The current session is passed in so removeUserSession invalidates the user's other
			// sessions but not the one serving this request.
			Thread t = new Thread ( new Runnable()
			{
				public void run()
				{
					removeUserSession(userHashValue,session);
				}
			});
			t.start();
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in SSOutHandler() :logoutIntegratedProducts()", e.getMessage());
		}
	}

	/**
	 * Login and domain names come from the current credential or, with none, from the login record
	 * for SESSION_LOGIN_ID; the *_WITHOUT_PATTERN session attributes then override either source.
	 */
	public static String getUserHashFromRequest(HttpServletRequest request){
		Credential cred = AuthUtil.getUserCredential();
		HttpSession session = request.getSession();
		String loginName = null;
		String domainName = null;
		if(cred != null) {
			loginName = cred.getLoginName();
			domainName = cred.getDomainName();
		} else {
			Long loginId = (Long)session.getAttribute("SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getLoginProperties(loginId, "LOGIN_ID");
			loginName = prop.getProperty("NAME");
			domainName = prop.getProperty("DOMAINNAME");
		}

		if(session.getAttribute("DOMAIN_NAME_WITHOUT_PATTERN") != null) {
			domainName = (String)session.getAttribute("DOMAIN_NAME_WITHOUT_PATTERN");  
		}
		if(session.getAttribute("LOGIN_NAME_WITHOUT_PATTERN") != null) {
			loginName = (String)session.getAttribute("LOGIN_NAME_WITHOUT_PATTERN");  
		}

		String hostName = getHostName(request);
		String browserName = CommonUtil.getBrowserName(request);
		TicketHandler ticketHandler = TicketHandler.init();
		return ticketHandler.getUserHash(loginName,domainName,hostName,browserName);
	}

	/**
	 * With a null session to keep, every registered session that has a ticket list is invalidated.
	 */
	public static void removeUserSession(String userHashValue) {
		removeUserSession(userHashValue, null);
	}

	public static void removeUserSession(String userHashValue,HttpSession sessionId) {
		try {
			TicketHandler ticketHandler = TicketHandler.init();
			ArrayList<HttpSession> sessionList;
			// The list is copied under the class lock so tickets are removed and sessions
			// invalidated outside the lock, while other threads may still change the stored list.
			synchronized (SSOutHandler.class) {
				sessionList = SSOutHandler.getSession(userHashValue);
				sessionList = sessionList == null ? null : new ArrayList<HttpSession>(sessionList);
			}
			Iterator it;
			ArrayList<String> ticketObj = null;
			if(sessionList!=null) {
				it = sessionList.iterator();
				while (it.hasNext()) {
					HttpSession session = (HttpSession) it.next();
					try {
						ticketObj = (ArrayList<String>) session.getAttribute("TICKET_LIST_FROM_CACHE");
						// Sessions with no TICKET_LIST_FROM_CACHE keep their tickets and are not
						// invalidated.
						if(ticketObj != null){
							Iterator itr = ticketObj.iterator();
							while(itr.hasNext()){
								String ticket = (String)itr.next();
								ticketHandler.removeTicketFromCache(ticket);
							}
							// Sessions are compared by id, so the session to keep survives even
							// when a different object stands for it.
							if(sessionId == null || !session.getId().equals(sessionId.getId())){
								session.invalidate();
							}
						}
					}catch(Exception e) {
						out.log(Level.INFO, "Could not invalidate the session", e.getMessage());
					}
				}
				// The whole entry for the hash is dropped once all its sessions are handled.
				SSOutHandler.remove(userHashValue);
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in SSOutHandler() :destroy()", e.getMessage());
		}
	}

	/**
	 * Returns true only when the ticket and the session were both recorded; any exception is
	 * logged and gives false.
	 */
	public static boolean addUserSession(HttpServletRequest request, HttpSession sessionObj, Ticket ticketObj,String tableName) {
		boolean result = false;
		try {
			domainConfigTable = tableName;
			String loginName = ticketObj.loginName;
			JSONObject additionalTicketProperties = ticketObj.properties;
			String domainName = CommonUtil.getDomainName(ticketObj.domainName, !ticketObj.isDomainAuthentication, additionalTicketProperties);
			String hostName = getHostName(request);
			String browserName = CommonUtil.getBrowserName(request);
			TicketHandler ticketHandler = TicketHandler.init();
			String userHashValue = ticketHandler.getUserHash(loginName,domainName,hostName,browserName);
			ArrayList<String> ticketList;
			if(sessionObj.getAttribute("TICKET_LIST_FROM_CACHE")==null){
				ticketList = new ArrayList<String>();
				ticketList.add(ticketObj.ticket);
			}else{ 
				ticketList = (ArrayList<String>)sessionObj.getAttribute("TICKET_LIST_FROM_CACHE");
				// Removing before adding keeps each ticket once and moves it to the end: adding a
				// to [a, b] gives [b, a].
				if (ticketList.contains(ticketObj.ticket)) {
					ticketList.remove(ticketObj.ticket);
				}
				ticketList.add(ticketObj.ticket);
			}
			sessionObj.setAttribute("TICKET_LIST_FROM_CACHE",ticketList);
			// TICKET_FROM_CACHE always holds the most recent ticket, while the list holds all of
			// them.
			sessionObj.setAttribute("TICKET_FROM_CACHE",ticketObj.ticket);

			// The null check and the put share one lock so two logins with the same hash cannot
			// each create a separate list and lose one.
			synchronized (SSOutHandler.class) {
			if (SSOutHandler.getSession(userHashValue)==null) {
				ArrayList<HttpSession> sessionList = new ArrayList<HttpSession>();
				sessionList.add(sessionObj);
				SSOutHandler.add(userHashValue,sessionList);
			} else {
				ArrayList<HttpSession> sessionList = SSOutHandler.getSession(userHashValue);
				// As with tickets, a session already present is moved to the end rather than
				// listed twice.
				if (sessionList.contains(sessionObj)) {
					sessionList.remove(sessionObj);
				}
				sessionList.add(sessionObj);
				SSOutHandler.add(userHashValue,sessionList);
			}
			}
			result = true;
		} catch (Exception e1) {
			out.log(Level.INFO, "Exception in SSOutHandler() :addUserSession()", e1.getMessage());
		}
		return result;
	}

	/**
	 * A row matches if any of four name columns equals the given value, and the DNS name of the
	 * first matching row is returned; any exception is logged and gives null.
	 */
	public static String resolveDomainName(String tableName, String defaultNamingContext) {
		String domainName = null;
		try {
			Criteria crit = new Criteria(Column.getColumn(tableName, "DEFAULT_NAMING_CONTEXT"),defaultNamingContext,0); 
			crit = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"),defaultNamingContext,0));
			crit = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"),defaultNamingContext,0));
			crit = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),defaultNamingContext,0));
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);
			Row r = dataObject.getFirstRow(tableName);
			domainName = (String) r.get("DOMAIN_DNS_NAME");
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in SSOutHandler() :resolveDomainName()"+e.getMessage());
		}
		return domainName;
	}

	/**
	 * A loopback client resolves to this server's own host name; only the text before the first
	 * dot is kept, lowercased, so "ws12.sales.local" becomes "ws12".
	 */
	public static String getHostName(HttpServletRequest request) {
		String hostname = "";
		try {
			InetAddress inetAddr = InetAddress.getByName(ProxyUtil.getClientIpAddress(request));
			if(inetAddr.isLoopbackAddress()){
				hostname = InetAddress.getLocalHost().getHostName();
			}else{
				hostname = inetAddr.getHostName();
			}
			StringTokenizer st = new StringTokenizer(hostname);
			hostname = st.nextToken(".");
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in SSOutHandler() :getHostName", e.getMessage());
		}
		return hostname.toLowerCase();
	}

	/**
	 * An empty name or the application's own domain maps to "ADSProductDomain"; other names are
	 * looked up in the table from the last addUserSession and lowercased, falling back to the
	 * given name lowercased.
	 */
	public static String getDomainName(String domainName) {
		String domainNameFromTable = null;
		String appDN = CommonUtil.getApplicationDomainName();
		if (domainName.equals("") || domainName.equals(appDN)) {
			return "ADSProductDomain";
		}
		else {
			domainNameFromTable = resolveDomainName(domainConfigTable,domainName);
			if (!(null==domainNameFromTable)) {
				return domainNameFromTable.toLowerCase();
			}
		}
		return domainName.toLowerCase();
	}

	/**
	 * Returns the MD5 digest as lowercase hex, 32 characters, from the bytes of the platform
	 * default charset, or null on failure.
	 */
	public static String getHashValue(String inputText) {
		String returnString = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(inputText.getBytes());
			byte byteData[] = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i=0;i<byteData.length;i++) {
				String hex=Integer.toHexString(0xff & byteData[i]);
				// Single-digit bytes are zero-padded so each byte gives two characters: 0x0a
				// becomes "0a", not "a".
				if(hex.length()==1) {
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
	 * Replaces any list already stored under the key; access to the shared map is synchronized on the class.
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
	 * An inner, non-static class, so each SignOut needs an SSOutHandler instance, as in
	 * logoutIntegratedProducts.
	 */
	public class SignOut implements Runnable
	{
		private Long productID;
		private Properties properties;
		private String apiName;

		public SignOut() {

		}
		public SignOut(Long productID, String apiName, Properties properties)
		{
			this.productID=productID;
			this.apiName=apiName;
			this.properties=properties;
		}

		/**
		 * The response text is logged only when one is available; errors are logged and never
		 * rethrown, so one product's failure does not affect other tasks.
		 */
		public void run()
		{

			try {
				RestAPI api = new RestAPI();
				api.execute(productID,apiName, properties);                    
				if (api.isResponseAvailable())
				{                       
					String result = api.getResponseText();
					out.log(Level.INFO, "Logout Status for product "+productID+" : "+result);
				}
			}catch(Exception e) {
				out.log(Level.INFO, "Exception in SSOutHandler() : SignOut "+e.getMessage());    	  
			}                                         
		}
	}
}
