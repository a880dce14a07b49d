/*
 * Verifies Zendesk credentials with one HTTPS call to the account's subdomain. With CLIENT_ID
 * present, it requests a client-credentials OAuth token and stores it in the static accessToken.
 * Otherwise, it reads the users list with Basic authentication and keeps the last parsed user id.
 * The subdomain is cut out of HOST_NAME and also completes a bare user name into an email. Success
 * returns true; each failure records an error code under eSTATUS and ends in a ZendeskException
 * carrying it.
 */
package com.calvodex.ads.fw.iamapps.cloud.zendesk;

import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.ning.http.util.Base64;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZendeskAuthentication implements AuthenticationInterface{
      private static Logger logger = Logger.getLogger(ZendeskAuthentication.class.getName());
    private JSONObject host;    
    private JSONObject status;
    URL url;
    HttpURLConnection huc;
    private String domain;
    private String email;
    private String domainName;
    private String stringUrl;
    private String clientId;
    private String clientSecret;
    public static String authMode = "FormVerification"; 
    public static String accessToken;
    boolean userPassGrantType = true;
    int start;
    int end;
    int userId;

    public ZendeskAuthentication(){
        host=null;        
        status = new JSONObject();
    }

    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        logger.log(Level.INFO, "entering zendesk auth handler");
        try {
            host = details;            
            domain = (String) host.get("HOST_NAME");
            email = (String) host.get("USER_NAME");
            String admin_pass = (String) host.get("PASSWORD");
            if (domain.startsWith("https")) {
                start = 8;
            } else {
                start = 0;
            }
            if (domain.endsWith("zendesk.com")) {
                end = domain.indexOf(".zendesk");
            } else {
                end = domain.length();
            }
            domainName = domain.substring(start, end);
            email = getUserName(email, domainName);
            stringUrl = "https://" + domainName + ".zendesk.com/api/v2/users.json";
            // Client credentials replace the users URL with the token endpoint and select the
            // token-reading branch below.
            if (details.has("CLIENT_ID")) {
                userPassGrantType = false;
                clientId = (String) details.get("CLIENT_ID");
                clientSecret = (String) details.get("CLIENT_SECRET");
                stringUrl = "https://" + domainName + ".zendesk.com/oauth/tokens?client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8") + "&scope=read&grant_type=client_credentials";
            }
            url = new URL(stringUrl);
            HttpURLConnection uc = (HttpURLConnection) url.openConnection();
            String userpass = email + ":" + admin_pass;
            String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes()));            
            // For client credentials, the URL-encoded id and secret travel in the query string and no
            // Authorization header is sent.
            if (!userPassGrantType/*client_credentials*/) {
                uc.setRequestMethod("POST");               
            } else/*user:pass*/ {           
                    uc.setRequestProperty("Authorization", basicAuth);
                }        
           
            BufferedReader in;           
                in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            String inputLine = "";
            if (!userPassGrantType) {
                String inputline;
                    // The token reply is joined into one string before it is parsed as JSON for
                    // access_token.
                    while ((inputline = in.readLine()) != null) {
                        inputLine += inputline;
                    }                
                accessToken = new JSONObject(inputLine).getString("access_token");
            } else {                
                    // Takes the number after the first "id" on each line: in
                    // {"users":[{"id":35,"url"..., "id" is followed by a quote and a colon, so the
                    // value starts 4 past it and ends at the next comma, giving 35; a non-numeric
                    // slice throws NumberFormatException, reported as 00007.
                    while ((inputLine = in.readLine()) != null) {
                        int s = inputLine.indexOf("id");
                        int e = inputLine.indexOf(",", s + 4);
                        String uId = inputLine.substring(s + 4, e);
                        userId = Integer.parseInt(uId);
                    }
                }
           
            in.close();            
            return true;           
        } catch (MalformedURLException ex) {
            Logger.getLogger(ZendeskAuthentication.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException fe) {
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00006"));
        } catch (NumberFormatException nf) {
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00007"));
        } catch (IOException ie) {
            // Recovers the status from a message like "Server returned HTTP response code: 401 for
            // URL: ...": adding 15 skips "response code:" and its space, and the space before "for
            // URL" is dropped, leaving "401". A message without these markers makes substring
            // throw, which records 00009.
            String error = ie.getMessage();
            int st;
            int end;
            String response = "";
            // Any message mentioning a proxy is treated as status 405.
            if (error.contains("proxy")) {
                response = "405";
            } else {
                st = error.indexOf("response code:");
                st += 15;
                end = error.indexOf("for URL");
                end--;
                try {
                    response = error.substring(st, end);
                } catch (Exception e) {
                    status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
                }
            }
            if (response.equalsIgnoreCase("401")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00007"));
            } else if (response.equalsIgnoreCase("403")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00008"));
            } else if (response.equalsIgnoreCase("405")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00005"));
            } 
        } catch (Exception e) { 
            logger.log(Level.INFO, "Problem while connecting zendesk domain. [" + e.getMessage() + "]");
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
           
        }
        throw new ZendeskException((String)status.get("eSTATUS"));

    }

    /**
     * Appends "@" and the given domain when mail fails the email check, e.g. "admin" with "acme"
     * gives "admin@acme"; a valid address is returned unchanged.
     */
    public String getUserName(String mail, String domain) {
        boolean validEmail = StrUtil.isValidEmailID(mail);
        if (!validEmail) {
            mail = mail + "@" + domain;
        }
        return mail;
    }
   
}
