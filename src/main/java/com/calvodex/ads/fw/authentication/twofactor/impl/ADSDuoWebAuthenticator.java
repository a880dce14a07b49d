/*
 * Runs Duo Web two-factor login: it signs a request for the Duo frame, keeps a per-user
 * application key, and later checks the signed response Duo sends back. getEnrollmentDetails
 * reuses the stored key or makes a new 40-character one, builds the signed request with it and
 * saves it through putKey. validate and authenticate pass the posted sig_response to
 * verifyDuoConfirmationCode, which reloads that key and compares the verified Duo user with the
 * name built from the configured pattern. validate sets the session flag TFA_SUCCESS, which
 * authenticate consumes once. isValidDuoWebKey checks the configured keys locally and then against
 * the Duo check endpoint with an HMAC-SHA1 signed header.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.adventnet.authentication.PAM;
import com.duosecurity.duoweb.Base64;
import com.duosecurity.duoweb.DuoWeb;
import com.duosecurity.duoweb.DuoWebException;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Uses request, session, logger, loginName and domainName from its superclass.
 */
public class ADSDuoWebAuthenticator extends ADSTwoFactorAuthenticator{

	@Override
	public boolean authenticate() throws LoginException {
		logger.log(Level.FINE, "ADSDuoWebAuthenticator authenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName,domainName});
		boolean isValidCode=false;
		try
		{
			String reloadRequest = this.request.getParameter("RELOAD_DUO_REQUEST");
			// Boolean.valueOf gives true only for "true", ignoring case; any other value or a
			// missing parameter continues normally.
			if(reloadRequest != null && Boolean.valueOf(reloadRequest))
			{
				throw new LoginException("ads.login.twofactor.duoweb.reload");
			}
			boolean isTFASuccess = false;
			if(this.session.getAttribute("TFA_SUCCESS") != null)
			{
				isTFASuccess = (Boolean) this.session.getAttribute("TFA_SUCCESS");
			}
			// The flag is removed before returning, so one successful validate lets exactly one
			// authenticate call through without verifying again.
			if(isTFASuccess){
				this.session.removeAttribute("TFA_SUCCESS");
				return true;
			}
			// These locals hide the inherited fields, so verification uses the names posted in the
			// request, not the ones logged at entry.
			HttpSession session = request.getSession();
			String loginName = request.getParameter("j_username");
			String domainName = request.getParameter(PAM.DOMAINNAME);
			Boolean trustedBrowser = Boolean.valueOf(request.getParameter("enabledCookie"));
			String sig_reponse = request.getParameter("sig_response");
			isValidCode=verifyDuoConfirmationCode(loginName,domainName,sig_reponse);
			if(!isValidCode )
			{
				throw new LoginException("ads.login.twofactor.duoweb.invalid_secret_key");
			}
			else
			{
				ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_DUO_AUTHENTICATOR", true, new String());
				if(trustedBrowser)
				{
					session.setAttribute("ADSTFACookie", ADSTwoFactorAuthenticatorUtil.createADSTFACookie(request, loginName, domainName, "TFA_DUO_AUTHENTICATOR"));
				}
			}
		}
		catch (LoginException e)
		{
			// Only the reload message passes through unchanged; a LoginException from
			// verifyDuoConfirmationCode is replaced with the fixed invalid-key message.
			if("ads.login.twofactor.duoweb.reload".equalsIgnoreCase(e.getMessage()))
			{
				throw e;
			}
			else
			{
				throw new LoginException("ads.login.twofactor.duoweb.invalid_secret_key");
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "", e);
			throw new LoginException("ads.login.twofactor.duoweb.invalid_secret_key");
		}
		return isValidCode;
	}
	
	@Override
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
		JSONObject details = new JSONObject();
		try 
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			String loginName = null;
			String domainName = null;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null)
			{
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
			}
			else
			{
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			
			JSONObject tfaProp = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_DUO_AUTHENTICATOR");
			String iKey = (String) tfaProp.get("I_KEY");
			String sKey = (String) tfaProp.get("S_KEY");
			String apiHostName = (String) tfaProp.get("API_HOST_NAME");
			// Forty characters matches the minimum application key length named in the
			// sign_request error handled in getDuoWebSignedRequest.
			String key =  generateUniqueCode(40, I18N.getInstance().getBundle(request))  ;
			String oldValidKey = getExistingValidKey(loginName, domainName, "TFA_DUO_AUTHENTICATOR");
			// The code treats an empty string as no existing key; a key still valid is reused, so
			// a signed request already shown stays verifiable.
			if(!(oldValidKey.equalsIgnoreCase("")))
			{
				key = oldValidKey ;
			}
			
			String signRequest = "";
			String signErr = ""; 
			try
			{
				// Called only for its exceptions; its boolean result is ignored here.
				isValidDuoWebKey(iKey, sKey, apiHostName);
				signRequest = getDuoWebSignedRequest(iKey, sKey, key, loginName, domainName);
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, "", e);
				signErr = e.getMessage();
				// The user sees one localized configuration message; the specific cause is kept
				// only in the log.
				signErr = rb.getString("ads.login.twofactor.duoweb_invalid_config");
			}
			
			details.put("SIGN_REQUEST", signRequest);
			details.put("SIGN_ERROR", signErr);
			details.put("API_HOST_NAME", apiHostName);
			// Stored even when signing failed. verifyDuoConfirmationCode later reads this key
			// through getKey, so this must run before the response is verified.
			putKey( loginName,  domainName, key, new String(), "TFA_DUO_AUTHENTICATOR");
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
		
		return details;
	}
	
	@Override
	public JSONObject validate( HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception
	{
		JSONObject json = new JSONObject();
		Boolean isValidCode=Boolean.FALSE;
		Boolean isAdmin=Boolean.FALSE; 
		I18N.getInstance().getBundle(request);
		try
		{
			HttpSession session = request.getSession();
			String loginName = null;
			String domainName = null;
			String statusMessage=null;
			boolean isSelfEnrollment = false;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null)
			{
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}
			else
			{
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			if((request.getSession().getAttribute("isAdmin")!= null))
			{
				isAdmin=(boolean) request.getSession().getAttribute("isAdmin");
			}
			// A skipped user is marked successful and returned before any verification or audit
			// entry.
			if(isSkipped(loginName, domainName, modeDetails, isAdmin))
			{
				session.setAttribute("TFA_SUCCESS", true);
				json.put("IS_VALID", Boolean.TRUE);
				return json;
			}
			Boolean trustedBrowser = Boolean.valueOf(request.getParameter("enabledCookie"));
			String sig_reponse = request.getParameter("sig_response");
			isValidCode=verifyDuoConfirmationCode(loginName,domainName,sig_reponse);
			if(isValidCode)
			{
				statusMessage="ads.login.twofactor.success";
				if(isSelfEnrollment)
				{
					// On self-enrollment, trusted browsers already registered are removed before
					// the new registration is recorded.
					ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
				}
				session.setAttribute("TFA_SUCCESS", true);
				ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_DUO_AUTHENTICATOR", true, new String());
				if(trustedBrowser)
				{
					ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName,"TFA_DUO_AUTHENTICATOR" );
				}
			}
			else
			{
				statusMessage="ads.login.twofactor.duoweb.invalid_secret_key";
				json.put("ERROR_MESSAGE", "ads.login.twofactor.duoweb.invalid_secret_key");
			}
			// Audited for both success and failure, but not when an exception or the skip path
			// ends the method.
			updateTwoFactorAudit(request,loginName,domainName,"TFA_DUO_AUTHENTICATOR",isValidCode,statusMessage);
		}
		catch (LoginException e)
		{
			// A LoginException from verification maps to a fixed message key; any other exception
			// exposes its own message.
			json.put("ERROR_MESSAGE", "ads.login.twofactor.duoweb.invalid_secret_key");
		}
		catch (Exception e) {
			logger.log(Level.INFO, "", e);
			json.put("ERROR_MESSAGE", e.getMessage());
		}
		// Stays false if an exception happened before isValidCode was set.
		json.put("IS_VALID", isValidCode);
		return json;
	}
	
	/**
	 * Signs locally first with a throwaway key and placeholder user, so a malformed ikey or skey
	 * throws its mapped message before any network call. Failures are reported as exceptions whose
	 * messages are resource keys.
	 */
	public static boolean isValidDuoWebKey(String ikey, String skey, String apiHostName) throws Exception
	{
		String akey = StrUtil.generateUniqueCode(40);
		getDuoWebSignedRequest(ikey, skey, akey, "abcd", "abcd");
		boolean result = false;
		int responseCode = 0;
		try
		{
			String uri = "/auth/v2/check";
			String url ="https://" + apiHostName + uri;
			URL obj = new URL(url);
			HttpsURLConnection con = null;
			JSONObject proxySettings = ProxyHandler.getProxySettings();
			// A proxy needs SERVER_NAME and PORT; if USER_NAME is present, the credentials are
			// sent as a Basic Proxy-Authorization header.
			if(proxySettings != null && proxySettings.length()>0)
			{
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String)proxySettings.get("SERVER_NAME"), Integer.parseInt((String)proxySettings.get("PORT"))));
				con = (HttpsURLConnection) obj.openConnection(proxy);
				if(proxySettings.has("USER_NAME"))
				{
					String encodedUserPwd = Base64.encodeBytes(((String)proxySettings.get("USER_NAME")+":"+(String)proxySettings.get("PASSWORD")).getBytes());
					con.setRequestProperty("Proxy-Authorization", "Basic "+encodedUserPwd);
				}
			}
			else
			{
				con = (HttpsURLConnection) obj.openConnection();
			}
			con.setRequestMethod("GET");
			con.setRequestProperty("Host", apiHostName);
			// Locale.US keeps English day and month names whatever the server locale, and the same
			// date string is used in both the header and the signed text.
			SimpleDateFormat RFC_2822_DATE_FORMAT = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);
			String date = RFC_2822_DATE_FORMAT.format(new Date());
			con.setRequestProperty("Date", date);
			// Signed text is the date, method, lowercased host, path and an empty parameter line,
			// joined by newlines.
			String canonRequest = date +"\nGET\n"+apiHostName.toLowerCase() +"\n" + uri + "\n";
			String sig = signHMAC(skey, canonRequest);
			String auth = ikey + ":" +sig;
			// Basic authentication with the integration key as user name and the hex HMAC as
			// password.
			String header = "Basic "+ Base64.encodeBytes(auth.getBytes());
			con.setRequestProperty("Authorization", header);
			con.setRequestProperty("Content-Length", "35");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The status is read before getInputStream; for codes of 400 and above getInputStream
			// throws an IOException, so a 401 reaches the generic catch with responseCode already
			// set and maps to the secret-key error.
			responseCode = con.getResponseCode();
			if(responseCode == 0)
			{
				result = true;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream())); 
			String inputLine;
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) { 
				response.append(inputLine); 
			}
			in.close();
		}
		catch(ConnectException ce)
		{
			logger.log(Level.INFO, "", ce);
			throw new Exception("ads.login.twofactor.duoweb_connection_timed_out");
		}
		catch(UnknownHostException ce)
		{
			logger.log(Level.INFO, "", ce);
			throw new Exception("ads.login.twofactor.duoweb_akey_error");
		}
		catch(Exception e) 
		{
			logger.log(Level.INFO, "", e);
			if(e.getMessage().contains("Unable to tunnel through proxy"))
			{
				throw new Exception("ads.admin.logon_settings.tfa_settings.settings_failed_to_save_proxy");
			}
			else if(responseCode == 401)
			{
				throw new Exception("ads.login.twofactor.duoweb_skey_error");
			}
			else
			{
				throw e;
			}
		}
		return result;
	}
	
	/**
	 * DuoWeb.signRequest returns "ERR|..." strings instead of throwing. The five known texts are
	 * mapped to resource keys and thrown; otherwise the signed request is returned. The Duo user
	 * name comes from the optional DUO_USER_NAME pattern.
	 */
	public static String getDuoWebSignedRequest(String ikey, String skey, String akey, String loginName, String domainName) throws Exception
	{
		String signRequest ;
		String signErr = "";
		
		// Generate signed request for authentication of client.
		JSONObject tfaProp = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_DUO_AUTHENTICATOR");
		String duoUserPattern = tfaProp.optString("DUO_USER_NAME", null);
		String duoUserName = ADSTwoFactorHandler.getUserNameFromPattern(loginName, domainName, duoUserPattern);
		signRequest = DuoWeb.signRequest(ikey, skey, akey, duoUserName);

		if("ERR|The username passed to sign_request() is invalid.".equals(signRequest))
		{
			signErr = "ads.login.twofactor.duoweb_not_configured";
		}
		else if("ERR|The Duo integration key passed to sign_request() is invalid.".equals(signRequest))
		{
			signErr = "ads.login.twofactor.duoweb_ikey_error";
		}
		else if("ERR|The Duo secret key passed to sign_request() is invalid.".equals(signRequest))
		{
			signErr = "ads.login.twofactor.duoweb_skey_error";
		}
		else if("ERR|The application secret key passed to sign_request() must be at least 40 characters.".equals(signRequest))
		{
			signErr = "ads.login.twofactor.duoweb_akey_error";
		}
		else if("ERR|An unknown error has occurred.".equals(signRequest))
		{
			signErr = "ads.login.twofactor.duoweb_unknown_error";
		}
		if(!("".equals(signErr)))
		{
			throw new Exception(signErr);
		}
		return signRequest;
	}
	
	/**
	 * Returns the lowercase hex HMAC-SHA1 of msg keyed by skey, or an empty string if any step
	 * throws. Both strings use the platform default charset.
	 */
	public static String signHMAC(String skey, String msg)
	{
		try
		{
			byte[] sig_bytes = hmacSha1(skey.getBytes(), msg.getBytes());
			String sig = bytes_to_hex(sig_bytes);
			return sig;
		}
		catch(Exception e)
		{
		}
		return "";
	}

	/**
	 * Tries the standard JCE name first; if the second name also fails, NoSuchAlgorithmException
	 * propagates.
	 */
	public static byte[] hmacSha1(byte[] key_bytes, byte[] text_bytes) throws NoSuchAlgorithmException,InvalidKeyException {
		Mac hmacSha1;
		try {
		    hmacSha1 = Mac.getInstance("HmacSHA1");
		} catch (NoSuchAlgorithmException nsae) {
		    hmacSha1 = Mac.getInstance("HMAC-SHA-1");
		}
		SecretKeySpec macKey = new SecretKeySpec(key_bytes, "RAW");
		hmacSha1.init(macKey);
		return hmacSha1.doFinal(text_bytes);
	}
	
	/**
	 * Adding 0x100 forces three hex digits, so substring(1) keeps two with a leading zero: byte
	 * 0x0A gives 266, "10a", "0a"; byte -1 gives 255+256=511, "1ff", "ff". A 20-byte HMAC becomes
	 * 40 characters.
	 */
	public static String bytes_to_hex(byte[] b)
	{
		String result = "";
		for (int i=0; i < b.length; i++) {
			result +=
				Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return result;
	}
	
	/**
	 * The character set comes from the localized resource ads.common.unique.code.
	 */
	public static String generateUniqueCode(int len,ADSResourceBundle rb)throws Exception {
		String chars = rb.getString("ads.common.unique.code");
		String code = generateUniqueCode(len, chars);
		return code;
	}
	
	/**
	 * Each position is an independent SecureRandom pick from the trimmed set, so characters may
	 * repeat. len 0 gives an empty string; an empty set makes nextInt(0) throw
	 * IllegalArgumentException.
	 */
	public static String generateUniqueCode(int len, String chars) {
		SecureRandom r = new SecureRandom(); 					
		chars = chars.trim();
		char[] buf = new char[len];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = chars.charAt(r.nextInt(chars.length()));
		}
		return new String(buf);
	}
	
	/**
	 * Returns false without calling Duo when the stored key is not valid. Succeeds only when
	 * verifyResponse accepts the signature and its user name exactly equals the pattern-derived
	 * name, case included.
	 */
	public static Boolean verifyDuoConfirmationCode(String loginName, String domainName, String sig_reponse)throws LoginException{
		Boolean isValidCode = Boolean.FALSE;
		try{
			JSONObject duoAuthProp= ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_DUO_AUTHENTICATOR");
			String iKey= (String) duoAuthProp.get("I_KEY");
			String sKey= (String) duoAuthProp.get("S_KEY");
			JSONObject aKeyJSON = getKey(loginName, domainName);
			String aKey = (String) aKeyJSON.get("KEY");
			if(isValidKey(loginName, domainName, aKey))
			{
				String duoUserPattern = duoAuthProp.optString("DUO_USER_NAME", null);
				String duoUserName = ADSTwoFactorHandler.getUserNameFromPattern(loginName, domainName, duoUserPattern);
				try
				{
				String verifiedUserName = DuoWeb.verifyResponse(iKey, sKey, aKey, sig_reponse);
				if(verifiedUserName != null && verifiedUserName.equals(duoUserName))
				{
					isValidCode = Boolean.TRUE;
				}
				}
				catch(DuoWebException dwe)
				{
					// These LoginExceptions are caught by the outer catch, logged and wrapped
					// again with the same message.
					throw new LoginException(dwe.getMessage());
				}
				catch(NoSuchAlgorithmException nsae)
				{
					throw new LoginException(nsae.getMessage());
				}
				catch(InvalidKeyException ike)
				{
					throw new LoginException(ike.getMessage());
				}
				catch(IOException ioe)
				{
					throw new LoginException(ioe.getMessage());
				}
			}
		}
		catch(Exception le)
		{
			logger.log(Level.INFO, "", le);
			throw new LoginException(le.getMessage());
		}
		
		return isValidCode;
	}
}
