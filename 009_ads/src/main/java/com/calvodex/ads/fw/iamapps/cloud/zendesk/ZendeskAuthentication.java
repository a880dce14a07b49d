/*
 * Checks Zendesk credentials in one of two modes, chosen by whether the details carry CLIENT_ID.
 * Without it, a GET with basic auth goes to the subdomain's users endpoint and a numeric user id
 * is cut out of the reply. With it, a client-credentials form is POSTed to the OAuth token
 * endpoint and the access_token is kept in a static field. Failures are mapped to formatted error
 * codes stored under eSTATUS and end in a ZendeskException carrying that message.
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZendeskAuthentication implements AuthenticationInterface {

    private static Logger logger = Logger.getLogger(ZendeskAuthentication.class.getName());
    private JSONObject host = null;
    private JSONObject status = new JSONObject();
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
    long userId;

    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        logger.log(Level.INFO, "entering zendesk auth handler");
        try {

            host = details;
            domain = (String) host.get("HOST_NAME");
            email = (String) host.get("USER_NAME");
            String admin_pass = (String) host.get("PASSWORD");
            if (domain.startsWith("https")) {
                start = "https://".length();
            } else {
                start = 0;
            }
            if (domain.endsWith("zendesk.com")) {
                end = domain.indexOf(".zendesk");
            } else {
                end = domain.length();
            }
            domainName = domain.substring(start, end);
            // A user name that is not a valid email gets "@" plus the subdomain appended, so
            // "admin" becomes "admin@acme".
            email = getUserName(email, domainName);
            stringUrl = "https://" + domainName + ".zendesk.com/api/v2/users.json";
            String tokenRequest = null;
            // CLIENT_ID switches to the OAuth client_credentials mode, and CLIENT_SECRET must then
            // be present too. Both values are URL-encoded so characters such as & or = cannot
            // break the form body.
            if(details.has("CLIENT_ID")){
                userPassGrantType = false;
                clientId = (String)details.get("CLIENT_ID");
                clientSecret = (String)details.get("CLIENT_SECRET");
                stringUrl = "https://"+domainName+".zendesk.com/oauth/tokens";
                tokenRequest = "client_id=" + URLEncoder.encode(clientId, "UTF-8")
                        + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8")
                        + "&scope=read&grant_type=client_credentials";
            }

            url = new URL(stringUrl);
            // Makes the request go only to <domainName>.zendesk.com; a domainName containing
            // characters such as "/" or "@" parses to a different host and is rejected.
            if (!url.getHost().equalsIgnoreCase(domainName + ".zendesk.com")) {
                throw new MalformedURLException("Invalid Zendesk domain : " + domainName);
            }
            HttpURLConnection uc = (HttpURLConnection) url.openConnection();

            String userpass = email + ":" + admin_pass;
            // The header is built in both modes but sent only in the user/password branch;
            // getBytes uses the platform default charset.
            String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes()));
            if(!userPassGrantType){
                uc.setRequestMethod("POST");
                uc.setDoOutput(true);
                uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body has to be written before getInputStream, because the request is sent
                // and the reply read at that point.
                OutputStream os = uc.getOutputStream();
                try {
                    os.write(tokenRequest.getBytes("UTF-8"));
                } finally {
                    os.close();
                }
            }else{
                uc.setRequestProperty("Authorization", basicAuth);
            }
            // For HTTP error statuses getInputStream throws an IOException (FileNotFoundException
            // for 404), which the handlers below turn into error codes.
            BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            String inputLine = "";
            if(!userPassGrantType){
                String line;
                while ((line = in.readLine()) != null) {
                    inputLine += line;
                }
                accessToken = new JSONObject(inputLine).optString("access_token", null);
            }else{
                // Only the value from the last line is kept. For a line like
                // {"users":[{"id":123,"url":...}, s points at id, s+4 skips the id": part, and the
                // text up to the next comma gives 123. A non-numeric slice raises
                // NumberFormatException, which is mapped to 00007.
                while ((inputLine = in.readLine()) != null) {
                    int s = inputLine.indexOf("id");
                    int e = inputLine.indexOf(",", s + 4);
                    String uId = inputLine.substring(s + 4, e);
                    userId = Long.parseLong(uId);
                }
            }            
            in.close();
            return true;

        } catch (MalformedURLException ex) {
            // This path stores no eSTATUS, so the status.get at the end throws JSONException
            // rather than ZendeskException.
            Logger.getLogger(ZendeskAuthentication.class.getName()).log(Level.SEVERE, null, ex);
        }  catch (FileNotFoundException fe){
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00006"));            
        }catch (NumberFormatException nf) {
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00007"));                    
        } catch (IOException ie) {
            // Pulls the status code out of the exception message: from "Server returned HTTP
            // response code: 401 for URL: ..." st lands after "response code: " and end on the
            // space before "for URL", giving "401". A message containing "proxy" is treated as
            // 405.
            String error = ie.getMessage();
            String response= "";
            if (error.contains("proxy")) {
             response = "405";
             } else {
                 int st = error.indexOf("response code:");
                 st += "response code: ".length();
                 int end = error.indexOf("for URL");
                 end--;
                 try{
                 response = error.substring(st, end);
                 }catch(Exception e){                     
                      status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
                 }
            }
            // A code other than 401, 403 or 405 stores nothing here.
            if (response.equalsIgnoreCase("401")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00007"));            } 
            else if (response.equalsIgnoreCase("403")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00008"));
            }
            else if (response.equalsIgnoreCase("405")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00005"));
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Problem while connecting zendesk domain. [" + e.getMessage() + "]");
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
           
        }
        // Reached only from the catch blocks; the message is whatever eSTATUS the handler that ran
        // stored.
        throw new ZendeskException((String)status.get("eSTATUS"));
    }

    public String getUserName(String mail, String domain) {
        boolean validEmail = StrUtil.isValidEmailID(mail);
        if (!validEmail) {
            mail = mail + "@" + domain;
        }
        return mail;
    }
}
