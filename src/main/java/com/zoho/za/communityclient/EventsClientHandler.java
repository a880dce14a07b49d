/*
 * Fetches promotion or event content from the community server for a product key. The key is first
 * mapped through CommunityUtil.getIntegratedProductsKey. It is then sent in the encrypted params
 * query, and the raw reply is returned with an error flag.
 */
package com.zoho.za.communityclient;

import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EventsClientHandler {

    private static Logger logger = Logger.getLogger(EventsClientHandler.class.getName());

    /**
     * The reply is stored unparsed as the "promotion" string. error is 0 on success and 1 on
     * failure. If the key mapping itself throws, the log shows the unmapped key.
     */
    public static JSONObject getPromotionData(String key) {
        JSONObject responseJson = new JSONObject();
        String result="";
        try {
            logger.log(Level.FINE," Going to get promotion data for "+key);
            JSONObject params = new JSONObject();
            key = CommunityUtil.getIntegratedProductsKey(key);
            params.put("requestURL", "/api/events");
            params.put("key",key);
            String url = CommunityUtil.getCommunityAPIUrl()+ "?params="+EncryptionUtil.getEncryptedString(params.toString());
            result = CSURLConnection.getConnectionResult(url);
            responseJson.put("promotion", result);
            responseJson.put("error", 0);
        } catch (Exception e) {
            logger.log(Level.SEVERE," Exception while getting promotion data for {0} :: {1}",new Object[] {key,e});
            responseJson.put("error", 1);
        }
        return responseJson;
    }
}
