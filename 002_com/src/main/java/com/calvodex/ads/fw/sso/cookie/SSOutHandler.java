/*
 * Tracks which HTTP sessions belong to one user on one client so that a logout can end them all
 * and reach integrated products. addUserSession hashes the login name, normalized domain, client
 * host and browser into a key, records the ticket on the session and appends the session under
 * that key in a static map. removeUserSession later takes the list for a key, drops each session's
 * cached tickets and invalidates the sessions. logoutIntegratedProducts sends the same hash to
 * each integrated product through parallel REST calls, then removes the local sessions on a
 * separate thread. getDomainName reads domainConfigTable, which is set only by addUserSession, so
 * domain resolution uses the table passed by the most recent registration.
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

public class SSOutHandler {

	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Maps a user hash (login, domain, client host and browser) to that user's sessions. The map
	 * is static and shared across threads; access to it is guarded by the class lock.
	 */
	private static Map<String, ArrayList<HttpSession>> userSessions = new HashMap<String,ArrayList<HttpSession>>();
	/**
	 * Set from the table name passed to addUserSession and shared by all callers; it is null until
	 * the first registration.
	 */
	private static String domainConfigTable = null;
	
	public static boolean saveSSOut(String settingsName,  String settingsValue)
	{
		return CommonUtil.setCentralizedSettings(settingsName, settingsValue);
	}

	public static boolean isSSOutEnabled() throws Exception
	{
		// Only a stored value of "true", in any letter case, turns single sign-out on; null or any
		// other value means off.
		boolean isSingleSignOut = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_SIGNOUT"));
		return isSingleSignOut;	
	}

	/**
	 * Returns false as soon as one integrated product reports an ERROR_CODE other than the one
	 * expected value; products without IS_INTEGRATED are skipped. Any exception, including a
	 * missing ERROR_CODE, yields true.
	 */
	public static boolean isIntegratedProductsAlive()
	{
		JSONObject integratedProducts =  JumpToHandler.getProductSettingsWOPC();
		
		try
		{
			Iterator it = integratedProducts.keys();
			
			while(it.hasNext())
			{
				String key = (String) it.next();
				JSONObject settings = integratedProducts.getJSONObject(key);	
				boolean isIntegrated = settings.has("IS_INTEGRATED")? settings.getBoolean("IS_INTEGRATED") : false;
				
				if(isIntegrated)
				{
					Long productId = settings.getLong("PRODUCT_ID");
					JSONObject obj = JumpToHandler.getProductStatus(CommonUtil.getProductName(productId.toString()));
					String value = (String) obj.get("ERROR_CODE");
					
					if(! value.equals("00000000"))
					{
						return false;
					}	
				}		
			}	
		}
		
		catch (Exception e){
			out.log(Level.INFO,"Exception in SSOutHandler: isIntegratedProductsAlive() "+e.getMessage());
			return true;
		}
	 return true;	
	}
	
	/**
	 * Needs an instance because SignOut is an inner class. The user hash must be built exactly as
	 * in addUserSession, since removeUserSession looks up the map with it.
	 */
	public void logoutIntegratedProducts(final HttpServletRequest request) throws Exception
	{
		long waitTime = 30 * 1000 ; //30 seconds
		
		try
		{
			ExecutorService executor = Executors.newCachedThreadPool();
			String loginName;
			String domainName;
			Credential cred = AuthUtil.getUserCredential();
			
			// Prefers the current credential; without one, the login id stored in the session is
			// looked up for the name and domain.
			if (cred != null) 
			{
				loginName = cred.getLoginName();
				domainName = getDomainName(cred.getDomainName());
			}
			else 
			{
				HttpSession session = request.getSession();
				Long loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getLoginProperties(loginId, "LOGIN_ID");

				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				domainName = getDomainName(domainName);		
			}
				
			final String hostName = getHostName(request);
			String browserName = CommonUtil.getBrowserName(request);
			// The parts are joined without separators, e.g. "bob" + "corp.local" + "pc1" +
			// "chrome", and the result is hashed to 32 hex digits.
			final String userHashValue = getHashValue(loginName + domainName + hostName + browserName);
			JSONObject integratedProducts = JumpToHandler.getProductSettingsWOPC();
			Iterator it = integratedProducts.keys();
			
			while(it.hasNext())
			{
				String key = (String) it.next();
				JSONObject settings = integratedProducts.getJSONObject(key);
				boolean isIntegrated = settings.has("IS_INTEGRATED")? settings.getBoolean("IS_INTEGRATED") : false;
				
				if(isIntegrated)
				{
					Properties params = new Properties();
					Long productId = settings.getLong("PRODUCT_ID");

					try
					{
						// The hash is URL-encoded for the REST parameters; a hex string passes
						// through unchanged.
						params.put("USER_HASH_VALUE", URLEncoder.encode(userHashValue, "UTF-8"));
						Runnable signOutObj = new SignOut(productId,"SINGLE_SIGNOUT",params);
						executor.execute(signOutObj);				
					}

					catch(Exception e)
					{
						out.log(Level.INFO,"Unable to logout - "+settings.getString("PRODUCT_NAME"));
					}	
				}		
			}	
			// Waits at most 30 seconds for the sign-out calls; shutdown does not cancel calls
			// still running after that, so they keep going.
			executor.shutdown();
			executor.awaitTermination(waitTime, TimeUnit.MILLISECONDS);
			// The current session is passed as the one to keep, so removeUserSession clears its
			// tickets but does not invalidate it.
			final HttpSession session = request.getSession();

			// Local cleanup runs on its own thread so this request does not wait for it.
			Thread t = new Thread(new Runnable()
			{
				   public void run()
				   {
					   removeUserSession(userHashValue, session);
				   }
			}
			);
			t.start();	
		}
					
		catch(Exception e)
		{
			out.log(Level.INFO,"Exception in SSOutHandler() :logoutIntegratedProducts()" ,e.getMessage());
		}
	}

	public static void removeUserSession(String userHashValue){
		removeUserSession(userHashValue, null);
	}
	
	/**
	 * A null sessionId means every listed session that has a ticket list is invalidated; the
	 * sessions themselves are handled outside the lock.
	 */
	public static void removeUserSession(String userHashValue, HttpSession sessionId)
	{
		try{
			TicketHandler ticketHandler = TicketHandler.init();
			ArrayList<HttpSession> sessionList;
			// getSession and remove are each synchronized, but holding the class lock across both
			// makes the read and removal one step. A concurrent addUserSession therefore either
			// lands before and is cleaned up, or starts a new list afterward.
			synchronized (SSOutHandler.class) {
				sessionList = getSession(userHashValue);
				remove(userHashValue);
			}
			ArrayList<String> ticketObj = null;

			if(sessionList != null)
			{
				for (HttpSession session : sessionList) {
					try {
						// Removes from the cache the tickets from every product this session
						// registered, not only the latest one.
						ticketObj = (ArrayList<String>) session.getAttribute("TICKET_LIST_FROM_CACHE");
						if(ticketObj != null)
						{
							for (String ticket : ticketObj) {
								ticketHandler.removeTicketFromCache(ticket);
							}
							if(sessionId != null && session.getId().equals(sessionId.getId()))
								continue;
							// Sessions with no ticket list are kept valid, yet the whole key is
							// still removed.
							session.invalidate();
						}
					}catch(Exception e){
						out.log(Level.INFO,"Could not invalidate the session",e.getMessage());
					}
				}
				
			}
		}catch(Exception e)
		{
			out.log(Level.INFO,"Exception in SSOutHandler() :destroy()" ,e.getMessage());
		}
	}

	/**
	 * Returns true once the session is listed; any exception is logged and gives false.
	 */
	public static boolean addUserSession(HttpServletRequest request,HttpSession sessionObj, Ticket ticketObj, String tableName)
	{
		boolean result = false;	
		try
		{
			// Overwrites the shared table name before getDomainName reads it below.
			domainConfigTable = tableName;
			String loginName=  ticketObj.loginName;
			String domainName = !ticketObj.isDomainAuthentication ? CommonUtil.getApplicationDomainName() : ticketObj.domainName;
			domainName = getDomainName(domainName);
			String hostName = getHostName(request);
			String browserName = CommonUtil.getBrowserName(request);
			String userHashValue = getHashValue(loginName + domainName + hostName + browserName);
			ArrayList<String> ticketList;
			
			//Add TICKET_LIST_FROM_CACHE in the HTTPSession
			if(sessionObj.getAttribute("TICKET_LIST_FROM_CACHE") == null)
			{
				ticketList = new ArrayList<String>();
				ticketList.add(ticketObj.ticket);
			}

			else
			{
				// Moving an existing ticket to the end keeps the list free of duplicates with the
				// newest ticket last, e.g. [t1, t2] plus t1 becomes [t2, t1].
				ticketList = (ArrayList<String>) sessionObj.getAttribute("TICKET_LIST_FROM_CACHE");
				if(ticketList.contains(ticketObj.ticket))
				ticketList.remove(ticketObj.ticket);
				ticketList.add(ticketObj.ticket);
			}

			sessionObj.setAttribute("TICKET_LIST_FROM_CACHE",ticketList);
			// CookieSSOImpl compares against this value to avoid registering the same ticket
			// twice.
			sessionObj.setAttribute("TICKET_FROM_CACHE", ticketObj.ticket);
			
			// The check and the insert run under one class lock, so two requests for the same user
			// cannot each create a list and lose one.
			synchronized (SSOutHandler.class) {
			if(getSession(userHashValue) == null)
			{
				ArrayList<HttpSession> sessionList = new ArrayList<HttpSession>();
				sessionList.add(sessionObj);
				add(userHashValue,sessionList);
			}

			else
			{
				ArrayList<HttpSession> sessionList =  getSession(userHashValue);

				// A session appears at most once per key; adding it again moves it to the end.
				if(sessionList.contains(sessionObj)){
					sessionList.remove(sessionObj);
				}
				sessionList.add(sessionObj);
				add(userHashValue,sessionList);
			}
			}
			result = true;
		}
		
		catch (Exception e)
		{
			out.log(Level.INFO,"Exception in SSOutHandler() :addUserSession()" ,e.getMessage());
		}
		return result;
	} 

	/**
	 * Finds a row whose naming context, DNS name, flat name or domain name equals the input, and
	 * returns that row's DNS name. No match or any error gives null.
	 */
	public static String resolveDomainName(String tableName, String defaultNamingContext)
	{
		String domainName = null;
		
		try
		{
			Criteria crit = new Criteria(Column.getColumn(tableName, "DEFAULT_NAMING_CONTEXT"), defaultNamingContext,0);
			crit = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), defaultNamingContext,0));
			crit = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), defaultNamingContext,0));
			crit = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), defaultNamingContext,0));
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);
			Row r = dataObject.getFirstRow(tableName);
			domainName = (String) r.get("DOMAIN_DNS_NAME");
		}
		catch (Exception e)
		{
			out.log(Level.INFO,"Exception in SSOutHandler() :resolveDomainName()"+e.getMessage());
		}
		return domainName;
	}

	public static String getHostName(HttpServletRequest request)
	{
		String hostname="";
		
		try
		{
			InetAddress inetAddr = InetAddress.getByName(request.getRemoteAddr());
			if (inetAddr.isLoopbackAddress())
			{
				hostname = InetAddress.getLocalHost().getHostName();
			}
			
			else 
			{
				hostname = inetAddr.getHostName();
			}

			StringTokenizer st = new StringTokenizer(hostname);
			hostname = st.nextToken(".");			
		}
		
		catch (Exception e)
		{
			out.log(Level.INFO,"Exception in SSOutHandler() :getHostName" ,e.getMessage());
		}
		
		return hostname.toLowerCase();
	}

	/**
	 * An empty name or the application's own domain maps to the fixed label ADSProductDomain, so
	 * all such users share one domain part in the hash. Other names are resolved to their DNS name
	 * through domainConfigTable when a row matches, then lower-cased. A null argument throws at
	 * equals.
	 */
	public static String getDomainName(String domainName)
	{	
		String domainNameFromTable = null;
		String appDN=CommonUtil.getApplicationDomainName();
		
		if(!domainName.equals("") && !domainName.equals(appDN))
		{
			domainNameFromTable = resolveDomainName(domainConfigTable,domainName);
			
			if(domainNameFromTable != null)
			{
				return domainNameFromTable.toLowerCase();
			}

			else
			{
				return domainName.toLowerCase();
			}	
		}	
		
		else
		{
			return "ADSProductDomain";
		}
	}

	/**
	 * Hex-encodes the MD5 digest of the input's bytes in the platform default charset. Each byte
	 * is masked to 0-255 and padded to two digits, e.g. 0x0a becomes "0a", giving 32 characters.
	 * Any failure, including null input, returns null.
	 */
	public static String getHashValue(String inputText) 
	{
		String returnString = null;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(inputText.getBytes());
			byte byteData[] = md.digest();
			StringBuffer hexString = new StringBuffer();

			for (int i=0;i<byteData.length;i++) 
			{
				String hex=Integer.toHexString(0xff & byteData[i]);
				if(hex.length()==1) hexString.append('0');
				hexString.append(hex);
			}

			returnString = hexString.toString();
		}

		catch(Exception e)
		{
			out.log(Level.INFO,"Exception in SSOutHandler() :getHashValue" ,e.getMessage());
		}

		return returnString;
	}

	/**
	 * These accessors lock the class, the same lock the synchronized blocks above use, so they
	 * combine safely with those blocks.
	 */
	public static synchronized void add(String key, ArrayList<HttpSession> sessionObj)
	{
		userSessions.put(key, sessionObj);
	}
	
	public static synchronized void remove(String key)
	{
		userSessions.remove(key);
	}
	
	public static synchronized ArrayList<HttpSession> getSession(String key)
	{
		return userSessions.get(key);
	}
 
	/**
	 * Makes one REST call to one product and only logs the outcome; failures are logged and never
	 * reach the caller.
	 */
	public class SignOut implements Runnable
	{
		private Long productID;
		private Properties properties;
		private String apiName;

		public SignOut()
		{	
		}

		public SignOut(Long productID, String apiName, Properties properties)
		{
			this.productID = productID;
			this.apiName = apiName;
			this.properties = properties;
		}

		public void run()
		{
			RestAPI api;
			try
			{
				api = new RestAPI();
				api.execute(productID, apiName, properties);
				
				if (api.isResponseAvailable())
				{
					String result = api.getResponseText();
					out.log(Level.INFO,"Logout Status for product " + productID + " : " + result);
				}		
			}
			
			catch(Exception e)
			{
				out.log(Level.INFO,"Exception in SSOutHandler() : SignOut "+e.getMessage());
			}	
		}	
	}	
}
