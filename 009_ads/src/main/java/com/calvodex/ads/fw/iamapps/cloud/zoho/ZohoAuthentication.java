/*
 * Checks a Zoho auth token by calling fetchUsers(0, 1) on a ZohoAPIAction and counting the Atom
 * entry elements in the returned document. The action object is created lazily from the first
 * details supplied and cached on the instance. A ZohoException passes through unchanged, and any
 * other failure becomes a ZohoException with error 00009; in both cases the message is also kept
 * under eSTATUS.
 */
package com.calvodex.ads.fw.iamapps.cloud.zoho;

import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ZohoAuthentication implements AuthenticationInterface {

    private static final Logger LOGGER = Logger.getLogger(ZohoAuthentication.class.getName());
    private JSONObject status;
    private ZohoAPIAction zApiAction = null;

    public ZohoAuthentication() {
        status = new JSONObject();
    }

    @Override
    public boolean authenticate(JSONObject details) throws Exception{

        try {
           LOGGER.log(Level.FINE, "Gonna fetch user to validate the AuthToken in Zoho.");
           Document document = getZohoAPIInstance(details).fetchUsers(0, 1);
           NodeList nl = document.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "entry");
           LOGGER.log(Level.FINE, "User details fetched to validate AuthToken. No of Users received was : {0}", nl.getLength());
           // A reply with no entries returns false rather than throwing.
           return nl.getLength() > 0;

        } catch (ZohoException zex) {
            status.put("eSTATUS", zex.getMessage());     
            throw zex;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
        } 
        status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
        throw new ZohoException(ADSErrorHandler.getFormattedError("00009"));
    }
    
    /**
     * Once zApiAction exists, later calls reuse it and ignore their own details. The token is
     * looked up first at the top level and then under PARAMS. When neither holds it, getJSONObject
     * throws, the generic catch logs it and 00009 follows; an empty token gives API106 instead.
     */
    private ZohoAPIAction getZohoAPIInstance(JSONObject details) throws JSONException, ZohoException {
        try {
            if(zApiAction == null) {
                String domain = details.optString("HOST_NAME", null);
                String authToken = details.optString("AUTH_TOKEN", null);
                if(authToken == null) {
                    authToken = details.getJSONObject("PARAMS").optString("AUTH_TOKEN", null);
                }
                if(authToken == null || authToken.length() < 1) {
                    throw new ZohoException(ZohoException.ErrorCode.API106);//throw exception if authtoken is null or empty
                }
                // Only the token's length is logged, never its value.
                LOGGER.log(Level.FINE, "Creating instance of ZBAction for Domain : {0}, Auth Token length : {1}", new Object[]{domain, authToken.length()});
                zApiAction = new ZohoAPIAction(domain, authToken);            
            }
            return zApiAction;
        } catch (ZohoException zex) {
            status.put("eSTATUS", zex.getMessage());     
            throw zex;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
        } 
        status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
        throw new ZohoException(ADSErrorHandler.getFormattedError("00009"));
    }

}
