/*
 * Collects mail, SMS, proxy and notification settings into one JSON for the server settings page
 * and answers CTM sync queries on ADSCTMSupportedVersions. The SMS settings are an empty object
 * and setSMSSettings has no body. Per-product update flags are kept in a static map.
 */
package com.calvodex.ads.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ServerHandler
{
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * updateRemoteProductCTMUpdateStatus only ever stores true for a product id.
	 */
	private static HashMap<Long,Boolean> remoteProductUpdateStatus = new HashMap<Long,Boolean>();
    
	public static JSONObject getSMSSettings(){
		JSONObject smsSettings = new JSONObject();
		return smsSettings;
	}
	public static void setSMSSettings(HttpServletRequest request){
	}

	/**
	 * Each part is fetched by its own handler first; a failing put leaves the later keys missing.
	 */
	public static JSONObject getSettings(){
		JSONObject mailSettings = MailHandler.getMailSettings();
    	JSONObject smsSettings = getSMSSettings();
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		JSONObject notificationSettings = NotificationSettingsHandler.getNotificationSettings();
		
		JSONObject settings = new JSONObject();
		try{
			settings.put("MAIL_SETTINGS",mailSettings);
			settings.put("SMS_SETTINGS",smsSettings);
			settings.put("PROXY_SETTINGS",proxySettings);
			settings.put("NOTIFICATION_SETTINGS",notificationSettings);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return settings;
	}
    
    private static Map<Long, Boolean> threadOccupiedCTMSyncProducts = new ConcurrentHashMap<Long, Boolean>();
	
	public static void updateRemoteProductCTMUpdateStatus(Long productId)
	{
		remoteProductUpdateStatus.put(productId, true);
	}
	
	/**
	 * True only when some ADSCTMSupportedVersions row for the product has IS_SYNC_UPDATED true; no
	 * such row or any query error gives false.
	 */
	public static boolean isCTMSyncUpdated(Long productId) {
	    try {
            Long[] productIds = new Long[] { productId };
            DataObject dO = ServerHandler.getCTMSupportedVersionsDO(productIds, true);
            if(dO.isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "", e);
            return false;
        }
	    return true;
	}
	
	/**
	 * Matches rows whose PRODUCT_ID is in productIds and whose IS_SYNC_UPDATED equals syncStatus.
	 */
	public static DataObject getCTMSupportedVersionsDO(Object[] productIds, boolean syncStatus) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSCTMSupportedVersions", "PRODUCT_ID"),productIds, QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSCTMSupportedVersions", "IS_SYNC_UPDATED"), syncStatus, QueryConstants.EQUAL));
        return CommonUtil.getPersistence().get("ADSCTMSupportedVersions",criteria);
    }
}
