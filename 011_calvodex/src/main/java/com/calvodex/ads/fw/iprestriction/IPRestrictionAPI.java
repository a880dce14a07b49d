/*
 * Serves the IP restriction settings screen over HTTP. Each endpoint writes its JSON result
 * straight into the servlet response and returns null. The read endpoints pass through what
 * IPRestrictionHandler reports. saveSettings parses the submitted ipDetails and asks the handler
 * whether the change should be skipped for the caller's address. Otherwise it saves through the
 * handler, writes the returned status and records an audit entry. The audit implementation is
 * fetched from ADSObjectBuilder on the first save and then kept in a static field for later saves.
 */
package com.calvodex.ads.fw.iprestriction;

import com.calvodex.ads.fw.common.audit.CommonAuditInterface;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IPRestrictionAPI {

    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Created lazily by getInstance with double-checked locking; volatile makes a fully built
     * instance visible to threads that skip the synchronized block.
     */
    private static volatile IPRestrictionAPI instance = null;
    /**
     * Null until the first save reaches auditing, then reused by every later save.
     */
    private static CommonAuditInterface auditInterface = null;

    public static IPRestrictionAPI getInstance() {
        if (instance == null) {
            synchronized (IPRestrictionAPI.class) {
                if (instance == null) {
                    instance = new IPRestrictionAPI();
                }
            }
        }
        return instance;
    }

    private IPRestrictionAPI() {
    }

//  get the current settings
    public String getAllSettings(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        result.put("IS_PARENT_PRODUCT",CommonUtil.isParentProduct());
        result.put("PRODUCT_LIST_DETAILS",IPRestrictionHandler.getIntegProductSettings());
        CommonUtil.setResponseJSON(response, result.toString());
        // The body has already been written to the response, so the return value carries nothing.
        return null;
    }
    public String getSettings(HttpServletRequest request, HttpServletResponse response) {
        CommonUtil.setResponseJSON(response, IPRestrictionHandler.getSettings().toString());
        return null;
    }

//  update the list of allowed ip addresses and the client status
    public String saveSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A missing ipDetails parameter becomes an empty JSON object, so the parse below does not
        // fail on null.
        JSONObject ipDetails = new JSONObject(request.getParameter("ipDetails") != null ? request.getParameter("ipDetails") : new JSONObject().toString());
        try {
            // When the handler reports the same client IP, nothing is saved, audited or written to
            // the response.
            if (!IPRestrictionHandler.isSameClientIp(request.getRemoteAddr(), ipDetails)) {
                if (ipDetails.has("CHECK_USERIP")) {
                    // CHECK_USERIP is used only for the check above and is removed before the
                    // details go to the handler.
                    ipDetails.remove("CHECK_USERIP");
                }
                JSONObject responseStatus = IPRestrictionHandler.saveSettings(ipDetails);
                CommonUtil.setResponseJSON(response, responseStatus.toString());
                if (auditInterface == null) {
                    auditInterface = ADSObjectBuilder.getInstance().getAuditImpl();
                }
                ResourceBundle rb = I18N.getInstance().getBundle();
                String message = "ads.admin.logonsettings.ip_restriction.updated";
                // A payload with IS_ENABLED but no IS_ALLOWED_IPS is audited as a plain toggle:
                // {"IS_ENABLED":false} picks the disabled message. Any payload carrying
                // IS_ALLOWED_IPS is audited as an update.
                if (!ipDetails.has("IS_ALLOWED_IPS") && ipDetails.has("IS_ENABLED")) {
                    message = ipDetails.getBoolean("IS_ENABLED") ? "ads.admin.logonsettings.ip_restriction.enabled" : "ads.admin.logonsettings.ip_restriction.disabled";
                }
                JSONObject auditDetails = new JSONObject();
                auditDetails.put("AUDIT_NAME", "SaveIpRestrictionSetting");
                auditDetails.put("AUDIT_MESSAGE", rb.getString(message));
                auditDetails.put("STATUS", responseStatus);
                auditInterface.updateAuditDetails("IP_RESTRICTION", request, auditDetails);
            }
        } catch (Exception e) {
            // Any failure in parsing, saving or auditing is reported to the client as eSTATUS with
            // the exception message.
            JSONObject result = new JSONObject();
            result.put("eSTATUS", e.getMessage());
            CommonUtil.setResponseJSON(response, result.toString());
        }
        return null;
    }
}
