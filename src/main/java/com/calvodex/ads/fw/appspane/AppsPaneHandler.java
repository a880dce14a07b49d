/*
 * Holds the static helpers behind the apps pane. They cover which product is the parent app, the
 * single console switch kept in centralized settings, the security token exchanged between
 * products, and the order of products in the pane, stored in the ADSAppspanePriority table.
 * AppsPaneFilter and AppsPaneAction call these. Methods that reach settings, the cipher, the
 * ticket cache or the database catch their own exceptions and log them, returning false, null or
 * an empty list instead.
 */
package com.calvodex.ads.fw.appspane;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.ads.fw.sso.cookie.TicketHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import com.calvodex.ads.fw.db.util.DBUtil;

/**
 * @AppsPaneHandler.java <br><br>
 * 
 * Handler Class for AppsPane
 */
public class AppsPaneHandler {
	private static Logger out = Logger.getLogger("ADSLogger");
	public static final String ADS_SECURITY_TOKEN = "ADS_SECURITY_TOKEN";
	
	public static String getParentApp() {
		return CommonUtil.getParentAppName();
	}
	
	
	public static boolean isSingleConsoleEnabled() {
		//The parent app always has single console enabled.
		if(CommonUtil.getProductName().equals(getParentApp())){
			return true;
		}
		
		// On other products the switch is the centralized SINGLE_CONSOLE value, compared ignoring
		// case, so a missing or other value counts as off.
		boolean isSingleConsoleEnabled = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_CONSOLE"));
		return isSingleConsoleEnabled;
	}
	
	public static boolean saveSingleConsole(String isSingleConsoleEnabled) {
		boolean status = false;
		try {
			status = CommonUtil.setCentralizedSettings("SINGLE_CONSOLE", isSingleConsoleEnabled);
		} catch(Exception e) {
			out.log(Level.INFO, "Exception in AppsPaneHandler: saveSingleConsole "+e.getMessage());			
		}
		return status;
	}	
	
	public static String getSecurityToken(HttpServletRequest request) {
		String result = null;
		try {
			JSONObject securityToken = new JSONObject();
			securityToken.put("CUSTOM_SSO_APP_NAME", CommonUtil.getCookie(request,  "CUSTOM_SSO_APP_NAME"));
			securityToken.put("CUSTOM_SSO_TICKET", CommonUtil.getCookie(request,  "CUSTOM_SSO_TICKET"));
			// org.json drops a key put with a null value, so when neither SSO cookie is present
			// the object is empty and null is returned.
			if(securityToken.length()>0){
				result = CipherUtil.encrypt(securityToken.toString(), ADS_SECURITY_TOKEN); 
			}
		} catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return result;
	}
	
	
	public static  String validateSecurityToken(String securityToken){
		String result = null; 
		try {
			// The token is read as JSON and only CUSTOM_SSO_TICKET is used: it must name a ticket
			// in TicketHandler's cache that is marked valid. Any other case, including text that
			// is not JSON, yields null.
			JSONObject params = new JSONObject(securityToken);		
			if(params.has("CUSTOM_SSO_TICKET")) {
				TicketHandler ticketHandler = TicketHandler.init();
				Ticket ticketObj = ticketHandler.getTicketFrmCache(params.getString("CUSTOM_SSO_TICKET"));
				if(ticketObj != null && ticketObj.isValidTicket) {
					result = "success";
				}
			}
		} catch(Exception e) {
			out.log(Level.INFO," ",e);
		}	
		return result;
	}	

	public static ArrayList<Long> getAppsPanePriority()
	{
		ArrayList<Long> list = new ArrayList<Long>();
		try
		{
			// Product IDs come back in the order sorted on PRIORITY_ID, which is the order the
			// pane uses; no rows or an error give an empty list.
			DataObject dataObject = DBUtilHandler.sortRows(Arrays.asList("ADSAppspanePriority"), null, "ADSAppspanePriority", "PRIORITY_ID", true);
			if(!dataObject.isEmpty())
			{
				Iterator it = dataObject.getRows("ADSAppspanePriority");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					list.add((Long) row.get("PRODUCT_ID"));
				}
			}
		}
		catch(Exception e)
		{
			out.log(Level.FINE, " ", e);
		}
		return list;
	}

    public static void addAppspanePriority(long productId)
    {
        try
        {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            // The new product gets one above the current highest PRIORITY_ID, e.g. 4 when the
            // maximum is 3; if anything fails the error is logged and no row is stored.
            Long highestPriority = DBUtil.getMaxValue("ADSAppspanePriority", "PRIORITY_ID", null);
            Row row = new Row("ADSAppspanePriority");
            row.set("PRODUCT_ID", productId);
            row.set("PRIORITY_ID", highestPriority + 1);
            dataObject.addRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }
        catch(Exception e)
        {
            out.log(Level.FINE," ",e.getMessage());
        }
    }
}
