/*
 * Checks Zendesk credentials with one HTTPS request and reports success as true, or failure as a
 * ZendeskException. authenticate takes the subdomain from HOST_NAME and completes USER_NAME into
 * an email address through getUserName. It then either requests an OAuth token with CLIENT_ID and
 * CLIENT_SECRET, or calls the users endpoint with Basic auth. Connection and HTTP failures are
 * turned into formatted error codes, kept in the instance's status object, and then thrown.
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

public class ZendeskAuthentication implements AuthenticationInterface {

    private static Logger logger = Logger.getLogger(ZendeskAuthentication.class.getName());
    private JSONObject host = null;
    private JSONObject status = new JSONObject();
    URL url;
    HttpURLConnection huc;
    private String domain,email ,domainName,stringUrl,clientId,clientSecret;
    /**
     * accessToken is static, so the token from the latest client-credentials call is shared by
     * every instance of this class.
     */
    public static String authMode="FormVerification",accessToken;
    boolean userPassGrantType=true;
    int start;
    int end;
    long userId;
    public ZendeskAuthentication() {
    }

    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        logger.log(Level.INFO, "entering zendesk auth handler");
        try
        {
            host=details;
            domain=(String) host.get("HOST_NAME");
            email=(String) host.get("USER_NAME");
            String admin_pass=(String) host.get("PASSWORD");
            if(domain.startsWith("https"))
                start=8;
            else
                start=0;
            if(domain.endsWith("zendesk.com"))
                end=domain.indexOf(".zendesk");
            else
                end=domain.length();
            domainName=domain.substring(start,end);
            // A user name that is not already a valid email gets the subdomain appended, so
            // "admin" becomes "admin@acme".
            email=getUserName(email,domainName);
            stringUrl="https://"+domainName+".zendesk.com/api/v2/users.json";
            if(details.has("CLIENT_ID"))
            {
                userPassGrantType=false;
                clientId=(String) details.get("CLIENT_ID");
                clientSecret=(String) details.get("CLIENT_SECRET");
                // With a client id the request switches to the client-credentials token endpoint,
                // and the URL-encoded credentials travel in the query string.
                stringUrl="https://"+domainName+".zendesk.com/oauth/tokens?client_id="+URLEncoder.encode(clientId,"UTF-8")+"&client_secret="+URLEncoder.encode(clientSecret,"UTF-8")+"&scope=read&grant_type=client_credentials";
            }
            url = new URL(stringUrl);
            HttpURLConnection uc = (HttpURLConnection)url.openConnection();
            String userpass = email+":"+admin_pass;
            // The Basic header is always built, but it is sent only on the user/password path; the
            // client-credentials request carries its secrets in the query string instead.
            String basicAuth = "Basic "+new String(Base64.encode(userpass.getBytes()));
            if(!userPassGrantType)
                uc.setRequestMethod("POST");
            else
                uc.setRequestProperty ("Authorization", basicAuth);
            BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            String inputLine="",inputline;  
            // The token response is joined across all lines before parsing, so a JSON body split
            // over several lines still yields access_token.
            if(!userPassGrantType)
            {
                while ((inputline = in.readLine()) != null)
                    inputLine = inputLine + inputline;
                accessToken =new JSONObject(inputLine).getString("access_token");
            }
            else
            {
                // the user id is read from the text following the "id" key
                while ((inputLine = in.readLine()) != null)  
                {
                    // s+4 steps over the four characters id": so that, for a line such as
                    // {"users":[{"id":123,..., the slice up to the next comma is "123". Each line
                    // read overwrites userId, so the last line decides. A non-numeric slice raises
                    // NumberFormatException, which is reported as invalid credentials.
                    int s=inputLine.indexOf("id");
                    int e=inputLine.indexOf(",", s+4);
                    String uId=inputLine.substring(s+4, e);
                    userId=Long.parseLong(uId);
                } 
            }
            in.close();
            return true;//success

        }catch (MalformedURLException ex) {
            Logger.getLogger(ZendeskAuthentication.class.getName()).log(Level.SEVERE, null, ex);
        }catch (FileNotFoundException fe)
        {
            // HttpURLConnection signals a not-found response from getInputStream with this
            // exception, so it gets its own error code.
            status.put("eSTATUS",ADSErrorHandler.getFormattedError("00006"));
        }catch(NumberFormatException nf)
        {
            status.put("eSTATUS",ADSErrorHandler.getFormattedError("00007"));//Invalid credentials wrong password or username
        }catch(IOException ie)
        {
            String error= ie.getMessage();
            String response="";
            // An I/O message that mentions a proxy is treated as response 405.
            if(error.contains("proxy"))
                response="405";
            else
            {
                // The JDK message reads "Server returned HTTP response code: 401 for URL: ...".
                // Adding 15 skips "response code:" and its trailing space, and end-1 drops the
                // space before "for URL", which leaves "401". If either marker is missing,
                // substring fails and 00009 is recorded.
                int st=error.indexOf("response code:");
                st=st+15;
                int end=error.indexOf("for URL");
                end=end-1;
                try{
                    response=error.substring(st, end);
                }catch(Exception e)
                {
                    status.put("eSTATUS",ADSErrorHandler.getFormattedError("00009"));//failed to connect
                }
            }
            // Only 401, 403 and 405 set a status here; any other parsed code leaves status as it
            // was.
            if(response.equalsIgnoreCase("401"))
                status.put("eSTATUS",ADSErrorHandler.getFormattedError("00007"));//Invalid credentials wrong password or username
            else if(response.equalsIgnoreCase("403"))
                status.put("eSTATUS",ADSErrorHandler.getFormattedError("00008"));//permission error
            else if(response.equalsIgnoreCase("405"))
                status.put("eSTATUS",ADSErrorHandler.getFormattedError("00005"));
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Problem while connecting zendesk domain. [" + e.getMessage() + "]");
            status.put("eSTATUS",ADSErrorHandler.getFormattedError("00009"));//failed to connect
        }
        // This is reached only when the try block did not return, and the stored eSTATUS becomes
        // the exception message. status is an instance field, so a value written by an earlier
        // failed call on the same object is still present.
        throw new ZendeskException((String) status.get("eSTATUS"));//return failure
    }
    public String getUserName(String mail,String domain)
    {
        boolean validEmail=StrUtil.isValidEmailID(mail);
        if(!validEmail)
            mail=mail+"@"+domain;
        return mail;
    }
}
