/*
 * Static helpers for a shared console and for SSO security tokens. isSingleConsoleEnabled is true
 * when this product is the parent app; otherwise it reads the centralized SINGLE_CONSOLE setting,
 * which saveSingleConsole writes. getSecurityToken packs three SSO cookies into JSON and encrypts
 * it with CipherUtil. validateSecurityToken does no decryption: it parses a plain JSON string and
 * accepts it when its ticket is found valid in the TicketHandler cache.
 */
package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.ads.fw.sso.cookie.TicketHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AppsPaneHandler {
    private static Logger out = Logger.getLogger("ADSLogger");
    public static final String ADS_SECURITY_TOKEN = "ADS_SECURITY_TOKEN";
    public static String getParentApp() {
        return CommonUtil.getParentAppName();
    }

    public static boolean isSingleConsoleEnabled() {
        if (CommonUtil.getProductName().equals(getParentApp())) {
            return true;
        }
        // Comparing from the literal gives false for a null setting or any value other than "true"
        // in any case.
        boolean isSingleConsoleEnabled = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_CONSOLE"));
        return isSingleConsoleEnabled;
    }

    public static boolean saveSingleConsole(String isSingleConsoleEnabled) {
        boolean status = false;
        try {
            // An exception is logged and reported as false, so a failure looks the same as a false
            // result from the setter.
            status = CommonUtil.setCentralizedSettings("SINGLE_CONSOLE", isSingleConsoleEnabled);
        } catch (Exception e) {
            out.log(Level.INFO,"Exception in AppsPaneHandler: saveSingleConsole " + e.getMessage());
        }
        return status;
    }

    public static String getSecurityToken(HttpServletRequest request) {
        String result = null;
        try {
            JSONObject securityToken = new JSONObject();
            securityToken.put("CUSTOM_SSO_APP_NAME",CommonUtil.getCookie(request, "CUSTOM_SSO_APP_NAME"));
            securityToken.put("CUSTOM_SSO_TICKET",CommonUtil.getCookie(request, "CUSTOM_SSO_TICKET"));
            securityToken.put("CUSTOM_SSO_APP_TAG_NAME",CommonUtil.getCookie(request, "CUSTOM_SSO_APP_TAG_NAME"));
            // org.json's put with a null value removes the key, so the length is zero only when
            // none of the three cookies was put with a non-null value; then null is returned.
            if(securityToken.length()>0)
                result = CipherUtil.encrypt(securityToken.toString(), ADS_SECURITY_TOKEN);
        } catch (Exception e) {
            out.log(Level.INFO," ", e);
        }
        return result;
    }

    public static String validateSecurityToken(String securityToken) {
        String result = null;
        try {
            // Malformed JSON throws and yields null, as does a missing ticket key, so "success"
            // means only a cached ticket whose isValidTicket flag is set.
            JSONObject params = new JSONObject(securityToken);
            if(params.has("CUSTOM_SSO_TICKET")) {
                TicketHandler ticketHandler = TicketHandler.init();
                Ticket ticketObj = ticketHandler.getTicketFrmCache(params.getString("CUSTOM_SSO_TICKET"));
                if(ticketObj != null && ticketObj.isValidTicket)
                    result = "success";
            }
        } catch (Exception e) {
            out.log(Level.INFO," ", e);
        }
        return result;
    }

}
