/*
 * Adds Duo Web two-factor authentication. It builds signed requests for the Duo enrollment page,
 * verifies the sig_response returned at login and records the outcome. getTFAEnrollmentJSON
 * creates a 40-character application key, or reuses a still-valid one, and checks the integration
 * key, secret and host with a signed call to the Duo check endpoint. It then signs a request and
 * stores the key with putKey. The three-argument validate skips Duo when a cookie login or skip
 * applies; otherwise it checks logout and lockout, then calls the four-argument validate. That
 * overload verifies through verifyDuoConfirmationCode, marks the user verified, sets a cookie and
 * calls the optional logon audit class.
 */
package com.calvodex.ads.fw.authentication.tfa;

import com.duosecurity.duoweb.Base64;
import com.duosecurity.duoweb.DuoWeb;
import com.duosecurity.duoweb.DuoWebException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSDuoWebAuthenticator extends TFABaseAuthenticator {

    /**
     * Application key length; the error string matched in getDuoWebSignedRequest shows the Duo
     * library rejects application keys shorter than 40 characters.
     */
    public static final int TFA_DUOWEB_AKEY_LEN = 40;
    
    /**
     * Read once when the instance is built; when the parameter is null, both validate overloads
     * skip the audit call.
     */
    String logonAuditClass = CommonUtil.getProductParamValue("LOGON_AUDIT_CLASS");
    

    /**
     * Returns true without contacting Duo when the cookie or skip check passes, after recording
     * the logon through the audit class. Returns false on logout, on lockout after redirecting
     * with the locked-out message, and when verification fails.
     */
    public boolean validate(final Long userId, final HttpServletRequest request,final HttpServletResponse response) throws Exception {
        JSONObject prop = new JSONObject();
        if (!loginWithCookie(userId, request)&& !isSkipped(userId, request)) {
            if (isLogOut(request, response)) {
                return Boolean.FALSE;
            }
            if (isTFALockedOut(userId, request)) {

                ADSResourceBundle rb =  I18N.getInstance().getBundle(request);
                redirect(request, response, rb.getString("ads.login.authentication_error.accnt_locked_out"), userId,"TFA_DUO_AUTHENTICATOR");

                return Boolean.FALSE;
            }
            
            Boolean isValidCode = Boolean.FALSE;
            try{
              // Failures come back as an ERROR_MESSAGE entry, which triggers a redirect here,
              // while IS_VALID still decides the return value.
              JSONObject json = validate(userId, request, response, Boolean.FALSE);
              if (json.has("ERROR_MESSAGE")){
                redirect(request, response, json.getString("ERROR_MESSAGE"),userId,"TFA_DUO_AUTHENTICATOR");
              }
              isValidCode = (Boolean) json.get("IS_VALID");
            }
            catch(Exception e){
              // Any exception here, including one from the redirect, leaves isValidCode false, so
              // the user is not let in.
              e.printStackTrace();
            }
            return isValidCode;
        }
        else {
            if(logonAuditClass != null){
                // The audit class is loaded by name on every call; it needs a public no-argument
                // constructor and must implement ADSLogonAuditInterface. Reflection errors
                // propagate, because this branch has no catch.
                Class classToInvoke = Class.forName(logonAuditClass.trim());
                ADSLogonAuditInterface logonClass = (ADSLogonAuditInterface) classToInvoke.newInstance();
                prop.put("authenticationMethod", "admp.login.domain_name_duo_authentication");
                prop.put("request", request);
                prop.put("userId", userId);
                Properties p = CommonUtil.getLoginProperties(userId, "USER_ID");
                prop.put("userId", userId);
                prop.put("name", p.getProperty("NAME"));
                prop.put("domainName", p.getProperty("DOMAINNAME"));
                logonClass.updateLogonDetails(prop);
            }
            return Boolean.TRUE; 
        }
    }

    /**
     * IS_VALID is always present in the result except on the skipped early return, which also sets
     * it. ERROR_MESSAGE is added only when verification fails or throws.
     */
    public JSONObject validate(final Long userId,
            final HttpServletRequest request,
            final HttpServletResponse response, Boolean isSelfUpdate) throws Exception  {
    JSONObject json = new JSONObject();
    JSONObject jsonProp = new JSONObject();
    
    Boolean isValidCode = Boolean.FALSE;
    ADSResourceBundle rb =  I18N.getInstance().getBundle(request);
        try{
                JSONObject tfaUserJson = ADSTFAHandler.getTFAUserDetails(userId);
                Properties prop = CommonUtil.getLoginProperties(userId, "USER_ID");
                String loginName = prop.getProperty("NAME");
                String domainName = prop.getProperty("DOMAINNAME");

                String confirmationCode=request.getParameter("confirmation_code");
                // A request carrying confirmation_code=skipped, in any case, for a user not yet
                // verified returns IS_VALID false with no ERROR_MESSAGE, so the caller does not
                // redirect.
                if (confirmationCode != null && confirmationCode.equalsIgnoreCase("skipped")&&!tfaUserJson.getBoolean("IS_VERIFIED")){
                  json.put("IS_VALID", isValidCode);
                  return json;
                }  
                String sig_reponse = request.getParameter("sig_response");
                
                // Validate the sig_response string from the request.
                isValidCode = verifyDuoConfirmationCode(userId,sig_reponse);
                // On success, a first-time user is enrolled in the Duo mode before the verified
                // flag is set, and then a cookie keyed on login name and domain is added.
                if (isValidCode.booleanValue()){
                        if(!tfaUserJson.getBoolean("IS_VERIFIED"))
                        {
                            ADSTFAHandler.enrollUser(userId,ADSTFAHandler.getTFAModeID("TFA_DUO_AUTHENTICATOR").toString(),"");
                        }
                        // Set the isVerified flag to true.
                        ADSTFAHandler.setIsVerified(userId, Boolean.TRUE, "TFA_DUO_AUTHENTICATOR");
                        
                        addCookie(request,response,loginName,domainName);
                        if(logonAuditClass != null){
                            Class classToInvoke = Class.forName(logonAuditClass.trim());
                            ADSLogonAuditInterface logonClass = (ADSLogonAuditInterface) classToInvoke.newInstance();
                            jsonProp.put("authenticationMethod", "admp.login.domain_name_duo_authentication");
                            jsonProp.put("request", request);
                            jsonProp.put("userId", userId);
                            jsonProp.put("name", prop.getProperty("NAME"));
                            jsonProp.put("domainName", prop.getProperty("DOMAINNAME"));
                            logonClass.updateLogonDetails(jsonProp);
                        }
                }
                else
                {
                    json.put("ERROR_MESSAGE", rb.getString("ads.authentication.tfa.invalid_code"));
                }
                
        } catch(LoginException le){
            // LoginException comes from verifyDuoConfirmationCode and maps to the localized
            // invalid-code text; other exceptions surface their raw message instead.
            json.put("ERROR_MESSAGE", rb.getString("ads.authentication.tfa.invalid_code"));
        }catch(Exception ex){
            json.put("ERROR_MESSAGE", ex.getMessage());
            ex.printStackTrace();
        }
    
        json.put("IS_VALID", isValidCode);
       return json;
    }
        
        /**
         * Builds the enrollment payload: USER_ID, MODE_JSON holding the signed request, any
         * signing error key and the API host, plus the defaults from fillDefaultJSONDetails.
         * Exceptions are only printed, so a partly filled object can be returned.
         */
        public JSONObject getTFAEnrollmentJSON(HttpServletRequest request) throws Exception {
          JSONObject json = new JSONObject();
          try {
            String modeId = request.getParameter("modeId");
            String errorcode = request.getParameter("errorcode");
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("SESSION_LOGIN_ID");

            Properties prop = CommonUtil.getUserDetails(loginId);

            Long userId = (Long) prop.get("USER_ID");
            json.put("USER_ID", userId);
            JSONObject tfaProp = ADSTFAHandler.getTFAProperties("TFA_DUO_AUTHENTICATOR");
            Properties userJson = CommonUtil.getUserDetails(loginId);
            String loginName = (String)userJson.get("NAME");           
            String domainName = (String)userJson.get("DOMAINNAME");
            String iKey = (String) tfaProp.get("I_KEY");
            String sKey = (String) tfaProp.get("S_KEY");
            String apiHostName = (String) tfaProp.get("API_HOST_NAME");
            // A fresh key is generated but replaced by any still-valid key already stored for this
            // user and mode, so repeated page loads keep signing with the same key.
            String key = generateUniqueCode(TFA_DUOWEB_AKEY_LEN,I18N.getInstance().getBundle(request), userId);

            
            String oldValidKey = getExistingValidKey(userId,"TFA_DUO_AUTHENTICATOR"); 
            if(!oldValidKey.equalsIgnoreCase("")){
              key = oldValidKey;
            }
            
            //Duo web provided method for the creation of token
            String signRequest = "";
            String signErr = "";
            try{
              // Credentials are checked against the service before signing; any failure leaves
              // signRequest empty and SIGN_ERROR set to the generic invalid-configuration key.
              isValidDuoWebKey(iKey,sKey,apiHostName);
              signRequest = getDuoWebSignedRequest(iKey, sKey, key, loginName, domainName);
            }
            catch(Exception e){
              e.printStackTrace();
              signErr = e.getMessage();
              signErr = "ads.login.tfa.duoweb_invalid_config";
            }
            JSONObject duoProp = new JSONObject();
            duoProp.put("SIGN_REQEUST", signRequest);
            duoProp.put("SIGN_ERROR", signErr);
            duoProp.put("API_HOST_NAME", apiHostName);
            
            json.put("MODE_JSON", duoProp);            
                        
            // Only users not yet verified are enrolled in the mode here.
            if(!ADSTFAHandler.getTFAUser(loginId).getBoolean("IS_VERIFIED"))
            {
              ADSTFAHandler.enrollTFAMode(userId, "TFA_DUO_AUTHENTICATOR");
            }
          
          
            // Persists the key for this user and mode; verifyDuoConfirmationCode later reads a key
            // through getKey and checks it with isValidKey before verifying.
            TFABaseAuthenticator.putKey(userId, key, new String(), "TFA_DUO_AUTHENTICATOR");
            
            ADSTFAHandler.fillDefaultJSONDetails(json,modeId,"TFA_DUO_AUTHENTICATOR",loginId,errorcode);
            
          }catch(Exception e){
            e.printStackTrace();
          }
          return json;
        }
        public JSONObject getSelfUpdateEnrollmentJSON(HttpServletRequest request)
        throws Exception {

           return getTFAEnrollmentJSON(request);
        }
        
   /**
    * First signs a dummy request with a random key, so badly formed integration or secret keys
    * fail through getDuoWebSignedRequest's exceptions. Then it sends an HMAC-signed GET to
    * /auth/v2/check. The caller relies on the thrown message keys, not on the returned boolean,
    * which is true only when the response code read is 0.
    */
   public static boolean isValidDuoWebKey(String ikey, String skey, String apiHostName) throws Exception{
     String akey = StrUtil.generateUniqueCode(TFA_DUOWEB_AKEY_LEN);
     getDuoWebSignedRequest(ikey, skey, akey, "abcd","abcd");
     
     boolean result = false;
     int responseCode = 0;
     try{
       String uri = "/auth/v2/check";
       String url = "https://"+apiHostName+uri;
       URL obj = new URL(url);
       HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
       con.setRequestMethod("GET");
       
       // add request header
       con.setRequestProperty("Host", apiHostName);
       // US locale keeps day and month names in English, giving the form "EEE, dd MMM yyyy
       // HH:mm:ss Z" that the signed Date header uses.
       SimpleDateFormat RFC_2822_DATE_FORMAT = new SimpleDateFormat( "EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);
       String date = RFC_2822_DATE_FORMAT.format(new Date());
       con.setRequestProperty("Date", date);
       // Canonical string is date, method, lowercased host and path, each followed by a newline;
       // the final newline leaves an empty parameter line, since the request sends no parameters.
       String canonRequest = date+"\nGET\n"+apiHostName.toLowerCase()+"\n"+uri+"\n";
       
       String sig = signHMAC(skey,canonRequest);
       // Basic credentials are the integration key and the hex HMAC, joined by a colon and then
       // Base64-encoded.
       String auth = ikey+":"+sig;
       String header = "Basic " + Base64.encodeBytes(auth.getBytes());
       con.setRequestProperty("Authorization", header);

       con.setRequestProperty("Content-Length","35");
       con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
       
       // The status is captured before reading the body; for a 401 the later getInputStream throws
       // IOException, and the generic catch turns it into the invalid-key message because
       // responseCode is already set.
       responseCode = con.getResponseCode();

       if(responseCode==0){
         result = true;
       }

       BufferedReader in = new BufferedReader(new InputStreamReader(
               con.getInputStream()));
       String inputLine;
       StringBuffer response = new StringBuffer();

       while ((inputLine = in.readLine()) != null) {
               response.append(inputLine);
       }
       in.close();
     }
     catch (ConnectException ce) {
       // ConnectException and UnknownHostException are caught before the generic handler, so each
       // maps to its own message key.
       ce.printStackTrace();
       throw new Exception("ads.login.tfa.duoweb_connection_timed_out");
     }
     catch (UnknownHostException ce) {
       ce.printStackTrace();
       throw new Exception("ads.login.tfa.duoweb_akey_error");
     }
     catch(Exception e){
       e.printStackTrace();
       if(responseCode==401){
         throw new Exception("ads.login.tfa.duoweb_invalid_key");
       }
       
       throw e;
     }
     
     return result;
   }
   public static String getDuoWebSignedRequest(String ikey, String skey, String akey,
       String loginName, String domainName) throws Exception {
     String signRequest = "";
     String signErr = "";
     String domainDNSName = domainName;
     signRequest = DuoWeb.signRequest(ikey, skey, akey,
         domainDNSName + "\\" + loginName);
     if ("ERR|The username passed to sign_request() is invalid.".equals(signRequest)) {
         signErr = "ads.login.tfa.tfa_not_configured";
     }
     else if ("ERR|The Duo integration key passed to sign_request() is invalid.".equals(signRequest)) {
         signErr = "ads.login.tfa.duoweb_ikey_error";
     }
     else if ("ERR|The Duo secret key passed to sign_request() is invalid.".equals(signRequest)) {
         signErr = "ads.login.tfa.duoweb_skey_error";
     }
     else if ("ERR|The application secret key passed to sign_request() must be at least 40 characters.".equals(signRequest)) {
         signErr = "ads.login.tfa.duoweb_akey_error";
     }
     else if ("ERR|An unknown error has occurred.".equals(signRequest)) {
         signErr = "ads.login.tfa.duoweb_unknown_error";
     }
     if (!"".equals(signErr)) {
         throw new Exception(signErr);
     }
     return signRequest;
   }
   
   /**
    * Returns the HMAC-SHA1 of msg as lowercase hex, 40 characters for the 20-byte MAC, or an empty
    * string on any failure. Both strings use the platform default charset.
    */
   public static String signHMAC(String skey, String msg) {
       String sig = "";
       try {
           byte[] sig_bytes = hmacSha1(skey.getBytes(), msg.getBytes());
           sig = bytes_to_hex(sig_bytes);
       } catch (Exception e) {
           sig = "";
       }
       return sig;
   }
   public static byte[] hmacSha1(byte[] key_bytes, byte[] text_bytes)
   throws java.security.NoSuchAlgorithmException,
   java.security.InvalidKeyException
   {
   // Try HmacSHA1, otherwise fall back to the HMAC-SHA-1 algorithm name
   Mac hmacSha1;
   try {
   // Tries the standard JCE name first and falls back to the alternate name if the provider lacks
   // it.
   hmacSha1 = Mac.getInstance("HmacSHA1");
   } catch (java.security.NoSuchAlgorithmException nsae) {
   hmacSha1 = Mac.getInstance("HMAC-SHA-1");
   }
   SecretKeySpec macKey = new SecretKeySpec(key_bytes, "RAW");
   hmacSha1.init(macKey);
   return hmacSha1.doFinal(text_bytes);
   }
   public static String bytes_to_hex(byte[] b)
   {
   // String Buffer can be used instead
   String result = "";
   for (int i = 0; i < b.length; i++) {
   // Adding 0x100 forces three hex digits, so substring(1) keeps two with any leading zero. Byte
   // 0x0a gives 266, "10a", "0a"; byte -1 gives 255 + 256 = 511, "1ff", "ff".
   result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
   }
   return result;
   }
   public static String generateUniqueCode(int len, ADSResourceBundle rb,Long userId) throws Exception {
     // The alphabet comes from the request's resource bundle, so it can differ by locale.
     String chars = rb.getString("ads.common.unique.code");
     String code = generateUniqueCode(len, chars);   
     return code;
   }
   /**
    * Each position independently picks a character from the trimmed alphabet via
    * SecureRandom.nextInt. An empty alphabet makes nextInt(0) throw IllegalArgumentException; len
    * 0 yields an empty string.
    */
   public static String generateUniqueCode(int len, String chars) {
     SecureRandom r = new SecureRandom();

     chars= chars.trim();
     char[] buf = new char[len];
     for (int i = 0; i < buf.length; i++) {
         buf[i] = chars.charAt(r.nextInt(chars.length()));
     }

     return new String(buf);
   }
   /**
    * Loads the integration and secret keys and the user's stored key. It returns false without
    * calling Duo when isValidKey rejects that key. Success means verifyResponse did not throw.
    * Every failure, including the inner LoginExceptions caught again by the outer handler, ends as
    * a LoginException carrying the original message.
    */
   public static Boolean verifyDuoConfirmationCode(Long userId,
       String sig_reponse) throws LoginException {
     Boolean isValidCode = Boolean.FALSE;
     try {
       JSONObject duoAuthProp = ADSTFAHandler.getTFAProperties("TFA_DUO_AUTHENTICATOR");
       String iKey = (String) duoAuthProp.get("I_KEY");
       String sKey = (String) duoAuthProp.get("S_KEY");
       JSONObject aKeyJSON = getKey(userId);
       String aKey = (String) aKeyJSON.get("KEY");
       
    
       if (isValidKey(userId, aKey)) {
         try {
           DuoWeb.verifyResponse(iKey, sKey, aKey, sig_reponse);
           isValidCode = Boolean.TRUE;
         } catch (DuoWebException dwe) {
           
           throw new LoginException(dwe.getMessage());
         } catch (NoSuchAlgorithmException nsae) {
           throw new LoginException(nsae.getMessage());
         } catch (InvalidKeyException ike) {
           throw new LoginException(ike.getMessage());
         } catch (IOException ioe) {
           throw new LoginException(ioe.getMessage());
         }
       }
     } catch (Exception le) {
         le.printStackTrace();       
         throw new LoginException(le.getMessage());
     }
     return isValidCode;
   }
   
  
}
