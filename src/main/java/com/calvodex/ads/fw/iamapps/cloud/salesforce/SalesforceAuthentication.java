/*
 * Authenticates against Salesforce with the OAuth2 password grant. authenticate turns the caller's
 * JSON into a host object, openConnection posts the credentials to the token endpoint through
 * RestAPI, and getTokenInfo reads fields from the JSON reply. The access token and instance URL go
 * into public static fields, so each successful call overwrites them for every instance. Failures
 * end as a SalesForceException carrying the formatted error stored under eSTATUS.
 */
package com.calvodex.ads.fw.iamapps.cloud.salesforce;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesforceAuthentication implements AuthenticationInterface {

    private final RestAPI apiHandler = new RestAPI();    
    private static Logger logger = Logger.getLogger(SalesforceAuthentication.class.getName());
    public static String authMode = "OTPVerification"; 
    public static String accessToken;
    public static String instanceURL;
    private JSONObject host=null;
    private JSONObject status = new JSONObject();
    
    /**
     * Expects CLIENT_ID, CLIENT_SECRET, USER_NAME, PASSWORD and SECURITY_KEY in host; a missing
     * key makes the JSON getter throw, and the outer catch turns that into error 00029.
     */
    void openConnection(JSONObject host) throws Exception {
        try {
            this.host = host;
            String response = "";
            String clientId = (String) host.get("CLIENT_ID");
            String clientSecret = (String) host.get("CLIENT_SECRET");
            String email = (String) host.get("USER_NAME");
            // The password sent is PASSWORD with SECURITY_KEY appended, e.g. "pw" and "XYZ" give
            // "pwXYZ".
            String password = (String) host.get("PASSWORD") + host.getString("SECURITY_KEY");//+ security token
            String endPoint = "https://login.salesforce.com/services/oauth2/token";
            // This is a JVM-wide system property, so it affects the whole process and not only
            // this request.
            System.setProperty("https.protocols", "TLSv1.2");
            Properties sForceDetails = new Properties();
            sForceDetails.put("url", endPoint);
            sForceDetails.put("method", "post");
            sForceDetails.put("grant_type", "password");
            sForceDetails.put("client_id", clientId);
            sForceDetails.put("client_secret", clientSecret);
            sForceDetails.put("username", email);
            sForceDetails.put("password", password);
            sForceDetails.put("IS_EXTERNAL_API", true);
            try {
                apiHandler.execute(new StringBuilder(endPoint), sForceDetails);
                response = apiHandler.getResponseText();
                logger.log(Level.INFO, "Response received from Salesforce API");
            } catch (ServletException e) {
                e.printStackTrace();
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00029"));
            }
            // These checks only record 00029 and do not stop the method; a reply without
            // access_token then makes getTokenInfo throw.
            if (response.contains("invalid") || response.contains("expired")) {
                logger.log(Level.INFO, "Invalid grant (or) token");
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00029"));
            } else if (!(response.contains("access_token"))) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00029"));
            }
            accessToken = getTokenInfo(response, "access_token");
            instanceURL = getTokenInfo(response, "instance_url");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00029"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            throw new SalesForceException((String) status.get("eSTATUS"));
        }
    }

    /**
     * With PARAMS present, each PARAMS entry is copied after USER_NAME and PASSWORD, so a
     * same-named key replaces them, and SECURITY_KEY, CLIENT_ID and CLIENT_SECRET must then come
     * from PARAMS; values are cast to String.
     */
    private JSONObject getHostInfo(JSONObject details) throws Exception {
        host = new JSONObject();
        host.put("USER_NAME", (String) details.get("USER_NAME"));
        host.put("PASSWORD", (String) details.get("PASSWORD"));
        if (details.has("PARAMS")) {
            JSONObject parameter = details.getJSONObject("PARAMS");
            Iterator it = parameter.keys();
            while (it.hasNext()) {
                String pName = it.next().toString();
                host.put(pName, (String) parameter.get(pName));
            }
        } else {
            host.put("SECURITY_KEY", (String) details.get("SECURITY_KEY"));
            host.put("CLIENT_ID", (String) details.get("CLIENT_ID"));
            host.put("CLIENT_SECRET", (String) details.get("CLIENT_SECRET"));
        }
        return host;
    }
    @Override    
    public boolean authenticate(JSONObject details) throws SalesForceException, JSONException {
        try {
            openConnection(getHostInfo(details));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SalesForceException((String) status.get("eSTATUS"));
        }
    }

    /**
     * Parses the whole reply as JSON; an empty or non-JSON reply, or a missing field, throws
     * JSONException.
     */
    String getTokenInfo(String response, String info) throws JSONException {
        JSONObject httpResponse = new JSONObject(response);
        return httpResponse.getString(info);
    }
}
