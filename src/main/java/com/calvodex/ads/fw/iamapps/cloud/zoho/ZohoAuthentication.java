/*
 * Checks a Zoho auth token by asking the user feed for its first user; success means at least one
 * Atom entry came back. A ZohoAPIAction is built from HOST_NAME and the token on first use and
 * cached on this instance. Errors are stored under eSTATUS and rethrown as ZohoException, with
 * unexpected ones mapped to 00009.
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

public class ZohoAuthentication implements AuthenticationInterface{

    private static final Logger LOGGER = Logger.getLogger(ZohoAuthentication.class.getName());
    private JSONObject status;
    private ZohoAPIAction zApiAction = null;

    public ZohoAuthentication(){
        status = new JSONObject();
    }
    
    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        try{
            LOGGER.log(Level.FINE, "Gonna fetch user to validate the AuthToken in Zoho.");
            // fetchUsers returns null when no usable reply arrives; the lookup below then throws
            // NullPointerException, which the generic catch reports as 00009.
            Document document = getZohoAPIInstance(details).fetchUsers(0, 1);
            NodeList nl = document.getElementsByTagNameNS(ZohoAPIAction.ATOM_NAMESPACE, ZohoAPIAction.ATOM_FEED_ENTRY_TAGNAME);
            LOGGER.log(Level.FINE, "User details fetched to validate AuthToken. No of Users received was : {0}", nl.getLength());
            return nl.getLength() > 0;
        } catch(ZohoException zex) {
            status.put("eSTATUS", zex.getMessage());
            throw zex;
        } catch(Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
            throw new ZohoException(ADSErrorHandler.getFormattedError("00009"));
        }
    }
    
    /**
     * After the first call, the cached instance is returned and later details are ignored. The
     * token comes from AUTH_TOKEN, or from PARAMS.AUTH_TOKEN when that key is absent. An empty
     * token raises API106; a missing one raises a JSONException that becomes 00009.
     */
    private ZohoAPIAction getZohoAPIInstance(JSONObject details) throws JSONException, ZohoException {
        try {
            if (zApiAction == null) {
                //Get the domain and Auth Key here
                String domain = details.getString("HOST_NAME");
                String authToken = details.has("AUTH_TOKEN") ? details.getString("AUTH_TOKEN") : details.getJSONObject("PARAMS").getString("AUTH_TOKEN");
                if(authToken == null || authToken.length() < 1) {
                    throw new ZohoException(ZohoException.ErrorCode.API106);
                }
                LOGGER.log(Level.FINE, "Creating instance of ZBAction for Domain : {0}, Auth Token length : {1}", new Object[]{domain, authToken.length()});
                zApiAction = new ZohoAPIAction(domain, authToken);
            }
            return zApiAction;
        } catch(ZohoException zex) {
            status.put("eSTATUS", zex.getMessage());
            throw zex;
        } catch(Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
            throw new ZohoException(ADSErrorHandler.getFormattedError("00009"));
        }
    }
}
