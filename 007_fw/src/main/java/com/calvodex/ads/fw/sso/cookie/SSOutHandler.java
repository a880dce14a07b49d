/*
 * Tracks the HTTP sessions and cached tickets of each user on each client machine, and sends
 * sign-out calls to integrated products. addUserSession builds a key by hashing the login name,
 * resolved domain, short client host name and browser name, and appends the session to a static
 * map under that key. It also records the login ticket on the session. logoutIntegratedProducts
 * rebuilds that key for the current user, sends it to every integrated product through parallel
 * SignOut tasks, and then calls removeUserSession on another thread. removeUserSession clears the
 * tickets of each listed session, invalidates the sessions and drops the map entry. getDomainName
 * reads domainConfigTable, which only addUserSession sets, so table lookups depend on
 * addUserSession having run first.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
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

public class SSOutHandler{

	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Maps each user hash to the sessions opened with it; shared by all requests and read or
	 * replaced only through the synchronized static methods below.
	 */
	private static Map<String,ArrayList<HttpSession>> userSessions = new HashMap<>();

	/**
	 * Holds the table name from the latest addUserSession call; getDomainName passes it to
	 * resolveDomainName.
	 */
	private static String domainConfigTable = null;

	public static boolean saveSSOut(String settingsName,String settingsValue) 
	{
		return CommonUtil.setCentralizedSettings(settingsName,settingsValue);
	}
	
	/**
	 * Returns true only when the central SINGLE_SIGNOUT setting equals "true" in any letter case;
	 * a missing or different value gives false.
	 */
	public static boolean isSSOutEnabled() throws Exception 
	{
		boolean isSingleSignOut = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_SIGNOUT"));
		return isSingleSignOut;
	}
	
	/**
	 * Returns false at the first integrated product whose status ERROR_CODE differs from the exact
	 * code string checked below. Products without IS_INTEGRATED, or with it false, are skipped,
	 * and an empty product set gives true. Any exception, such as a missing PRODUCT_ID or
	 * ERROR_CODE, is logged and also yields true.
	 */
	public static boolean isIntegratedProductsAlive()
	{	
		JSONObject integratedProducts =  JumpToHandler.getProductSettingsWOPC();

		try {

			Iterator it = integratedProducts.keys();
			while(it.hasNext()) 
			{
				String key = (String)it.next();
				JSONObject settings = integratedProducts.getJSONObject(key);

				boolean isIntegrated = settings.has("IS_INTEGRATED")?settings.getBoolean("IS_INTEGRATED"):false;

				if(isIntegrated) 
				{	
					Long productId = settings.getLong("PRODUCT_ID");
					
					JSONObject obj =  JumpToHandler.getProductStatus(CommonUtil.getProductName(productId.toString()));
					
					String value = (String)obj.get("ERROR_CODE");
					
					if(!(value.equals("00000000"))){
						return false;
					}
				}
			}
		}catch(Exception e) {
			out.log(Level.INFO,"Exception in SSOutHandler: isIntegratedProductsAlive() "+e.getMessage());
			return true;
		}
		return true;
	}

	/**
	 * Instance method because SignOut is an inner class and needs an enclosing SSOutHandler; every
	 * exception is logged and never reaches the caller.
	 */
	public void logoutIntegratedProducts(HttpServletRequest request) throws Exception
	{
		// Upper bound in milliseconds on how long this request waits for all sign-out tasks.
		long waitTime = 30000;

		try {
			
			// A fresh pool per call, so each product's sign-out can run on its own thread at the
			// same time.
			ExecutorService executor = Executors.newCachedThreadPool();

			Credential cred = AuthUtil.getUserCredential();
			String loginName,domainName;
			final HttpSession session = request.getSession();

			// Without a credential in the current context, the login is looked up from the
			// SESSION_LOGIN_ID session attribute instead.
			if(cred!=null) {
				loginName = cred.getLoginName();
				domainName = getDomainName(cred.getDomainName());
			}else{
				Long loginId =  (Long) session.getAttribute("SESSION_LOGIN_ID");	
				Properties prop = CommonUtil.getLoginProperties(loginId,"LOGIN_ID");
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				domainName = getDomainName(domainName);
			}

			// Prefer the domain and login names stored without pattern, if present.
			if(session.getAttribute("DOMAIN_NAME_WITHOUT_PATTERN")!=null) {
				domainName =  (String) session.getAttribute("DOMAIN_NAME_WITHOUT_PATTERN");
			}
			if(session.getAttribute("LOGIN_NAME_WITHOUT_PATTERN")!=null) {
				loginName =  (String) session.getAttribute("LOGIN_NAME_WITHOUT_PATTERN");
			}
			
			final String hostName = getHostName(request);
			final String browserName = CommonUtil.getBrowserName(request);

			// Must combine the same four parts in the same order as addUserSession, otherwise the
			// key differs and the user's tracked sessions are not found.
			final String userHashValue = getHashValue(loginName+domainName+hostName+browserName);

			//get all products information && logout from each products.
			JSONObject integratedProducts =  JumpToHandler.getProductSettingsWOPC();

			Iterator it = integratedProducts.keys();
			while(it.hasNext()) 
			{
				String key = (String)it.next();
				JSONObject settings = integratedProducts.getJSONObject(key);

				boolean isIntegrated = settings.has("IS_INTEGRATED")?settings.getBoolean("IS_INTEGRATED"):false;

				if(isIntegrated) 
				{	
					Properties params = new Properties();
					Long productId = settings.getLong("PRODUCT_ID");
					
					try {
						
						// URL-encoded as a request parameter; SSOutAPI.logout decodes
						// USER_HASH_VALUE with the same charset.
						params.put("USER_HASH_VALUE",URLEncoder.encode(userHashValue, "UTF-8"));

						Runnable signOutObj = new SignOut(productId,"SINGLE_SIGNOUT", params);

						// run the sign-out on the executor
						executor.execute(signOutObj);
					}catch(Exception e) {
						// A failure to schedule one product is logged and the loop goes on with
						// the rest.
						out.log(Level.INFO,"Unable to logout - "+settings.getString("PRODUCT_NAME"));
					}
				}
			}// end while

			// shutdown accepts no new tasks, and awaitTermination blocks up to waitTime; tasks
			// still running after that are not cancelled.
			executor.shutdown();
			executor.awaitTermination(waitTime, TimeUnit.MILLISECONDS);

			// Cleanup runs on its own thread so this request does not wait for it; passing the
			// current session keeps that one from being invalidated.
			Thread t = new Thread(new Runnable() {
				public void run()
				{
					removeUserSession(userHashValue,session);
				}
			});
			t.start();

		}catch(Exception e) {
			out.log(Level.INFO,"Exception in SSOutHandler() :logoutIntegratedProducts()",e.getMessage());
		}
	}

	/**
	 * Passing no session means no tracked session is exempt from invalidation.
	 */
	public static void removeUserSession(String userHashValue)
	{
		removeUserSession(userHashValue,null);
	}

	/**
	 * For each session tracked under the hash, removes every ticket in its TICKET_LIST_FROM_CACHE
	 * from the ticket cache, then invalidates it unless its id equals sessionId's. Sessions
	 * without a ticket list are left untouched. An unknown hash does nothing. Being synchronized
	 * on the class, it cannot interleave with addUserSession.
	 */
	public static synchronized void removeUserSession(String userHashValue, HttpSession sessionId)
	{
		try {

			TicketHandler ticketHandler = TicketHandler.init();

			ArrayList<HttpSession> sessionList = getSession(userHashValue);
			ArrayList<String> ticketObj = null;

			if(sessionList!=null) {
				for(Iterator it = sessionList.iterator();it.hasNext();) 
				{
					HttpSession session = (HttpSession) it.next();
					// Per-session try, so one session that is already invalid and throws does not
					// stop the others from being processed.
					try {
						ticketObj =  (ArrayList<String>) session.getAttribute("TICKET_LIST_FROM_CACHE");
						if(ticketObj!=null) {
							for(Iterator itr = ticketObj.iterator();itr.hasNext();) {
								String ticket = (String)itr.next();
								ticketHandler.removeTicketFromCache(ticket);
							}
							if(sessionId==null || !(session.getId().equals(sessionId.getId()))) {
								session.invalidate();
							}
						}
					}catch(Exception e) {
						out.log(Level.INFO,"Could not invalidate the session",e.getMessage());
					}
				}
				// The map entry is dropped even if some sessions failed above.
				remove(userHashValue);
			}
		}catch(Exception e) {
			out.log(Level.INFO,"Exception in SSOutHandler() :destroy()",e.getMessage());
		}
	}

	/**
	 * Create and add unique set of session for the same user and host.
	 */
	public static synchronized boolean addUserSession(HttpServletRequest request,HttpSession sessionObj,Ticket ticketObj,String tableName)
	{	
		boolean result = false;

		try {
			
			// Stored for later getDomainName calls, including those from logoutIntegratedProducts.
			domainConfigTable = tableName;

			String loginName = ticketObj.loginName;
			// Logins without domain authentication use the application domain, which getDomainName
			// maps to "ADSProductDomain".
			String domainName = !ticketObj.isDomainAuthentication?CommonUtil.getApplicationDomainName():ticketObj.domainName;
			domainName = getDomainName(domainName);

			String hostName = getHostName(request);
			String browserName = CommonUtil.getBrowserName(request);

			String userHashValue = getHashValue(loginName+domainName+hostName+browserName);

			ArrayList<String> ticketList;

			// The ticket list keeps each ticket once, with the newest last: adding A to [A,B]
			// gives [B,A].
			if(sessionObj.getAttribute("TICKET_LIST_FROM_CACHE")==null) {
				ticketList = new ArrayList<>();
				ticketList.add(ticketObj.ticket);
			}else{
				ticketList = (ArrayList<String>) sessionObj.getAttribute("TICKET_LIST_FROM_CACHE");
				if(ticketList.contains(ticketObj.ticket)) 
				{
					ticketList.remove(ticketObj.ticket);
				}
				ticketList.add(ticketObj.ticket);
			}
			
			sessionObj.setAttribute("TICKET_LIST_FROM_CACHE",ticketList);
			// Holds only the most recent ticket, separate from the full list above.
			sessionObj.setAttribute("TICKET_FROM_CACHE",ticketObj.ticket);

			ArrayList<HttpSession> sessionList;

			//check session is already created or not , if not create new sessions for user.
			if(getSession(userHashValue)==null) {
				sessionList = new ArrayList<>();
				sessionList.add(sessionObj);
				add(userHashValue,sessionList);
			}else{
				sessionList = getSession(userHashValue);

				if(sessionList.contains(sessionObj)) 
				{
					sessionList.remove(sessionObj);
				}

				sessionList.add(sessionObj);
				add(userHashValue,sessionList);
			}

			result = true;
		}catch(Exception e) {
			out.log(Level.INFO,"Exception in SSOutHandler() :addUserSession()",e.getMessage());
		}
		return result;
	}

	/*
	 * To resolve the DnsName for given NetBIOSName
	 */
	public static String resolveDomainName(String tableName,String defaultNamingContext){

		String domainName = null;

		try {

			Criteria crit = new Criteria(Column.getColumn(tableName, "DEFAULT_NAMING_CONTEXT"), defaultNamingContext, 0);
			crit = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), defaultNamingContext, 0));
			crit = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), defaultNamingContext, 0));
			crit = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), defaultNamingContext, 0));

			DataObject dataObject =  CommonUtil.getPersistence().get(tableName, crit);
			Row r = dataObject.getFirstRow(tableName);

			domainName = (String) r.get("DOMAIN_DNS_NAME");
		}catch(Exception e) {
			out.log(Level.INFO,"Exception in SSOutHandler() :resolveDomainName()"+e.getMessage());
		}
		return domainName;
	}

	public static String getHostName(HttpServletRequest request)
	{
		String hostname = "";

		try {

			InetAddress inetAddr = InetAddress.getByName(request.getRemoteAddr());

			if(inetAddr.isLoopbackAddress())
			{
				hostname = InetAddress.getLocalHost().getHostName();
			}else{
				hostname = inetAddr.getHostName();
			}

			StringTokenizer st = new StringTokenizer(hostname);
			hostname = st.nextToken(".");
		}catch(Exception e) {
			out.log(Level.INFO,"Exception in SSOutHandler() :getHostName",e.getMessage());
		}

		return hostname.toLowerCase();
	}

	/**
	 * Empty input or the application domain maps to the fixed "ADSProductDomain", which is not
	 * lowercased. Otherwise the DNS name from the table, or else the input itself, is returned in
	 * lowercase. A null input throws a NullPointerException from equals.
	 */
	public static String getDomainName(String domainName){

		String domainNameFromTable = null;

		String appDN = CommonUtil.getApplicationDomainName();		
		if(domainName.equals("") || domainName.equals(appDN))
		{
			return "ADSProductDomain";
		}else{

			domainNameFromTable = SSOutHandler.resolveDomainName(domainConfigTable,domainName);
			if(domainNameFromTable!=null) {
				return domainNameFromTable.toLowerCase();
			}else{
				return domainName.toLowerCase();
			}
		}
	}

	/**
	 * MD5 digest of the text's bytes in the platform default charset, rendered as 32 lowercase hex
	 * digits. Masking with 0xff stops sign extension, so byte -1 becomes "ff", and single digits
	 * are zero-padded, so 0x0a becomes "0a". Any failure, including null input, returns null.
	 */
	public static String getHashValue(String inputText)
	{
		String returnString = null;

		try {

			MessageDigest  md = MessageDigest.getInstance("MD5");
			md.update(inputText.getBytes());

			byte byteData[] = md.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i=0;i<byteData.length;i++) {
				String hex=Integer.toHexString(0xff & byteData[i]);
				if(hex.length()==1)
					hexString.append('0');
				hexString.append(hex);
			}

			returnString = hexString.toString();
		}catch(Exception e) {
			out.log(Level.INFO,"Exception in SSOutHandler() :getHashValue",e.getMessage());
		}

		return returnString;
	}

	/**
	 * Replaces any list already stored under the key.
	 */
	public static synchronized void add(String key,ArrayList<HttpSession> sessionObj) {
		userSessions.put(key, sessionObj);
	}

	public static synchronized void remove(String key) {
		userSessions.remove(key);
	}

	public static synchronized ArrayList<HttpSession> getSession(String key) {
		return userSessions.get(key);
	}

	/**
	 * Runnable that calls the named REST API of one product with the given parameters and logs any
	 * response text; exceptions are logged inside run, so nothing escapes to the pool thread.
	 */
	public class SignOut implements Runnable {
		private Long productID;
		private Properties properties;
		private String apiName;

		public SignOut(){

		}

		public SignOut(Long productID,String apiName,Properties properties)
		{
			this.productID = productID;
			this.apiName = apiName;
			this.properties = properties;
		}

		public void run() {
			try {
				RestAPI api = new RestAPI();
				api.execute(productID,apiName,properties);
				if(api.isResponseAvailable()){
					String result = api.getResponseText();
					out.log(Level.INFO,"Logout Status for product "+productID+" : "+result);
				}
			} catch(Exception e) {
				out.log(Level.INFO,"Exception in SSOutHandler() : SignOut "+e.getMessage());
			}
		}
	}
}
