package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutFieldGroup;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTabGroup;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.RSAKeyPairGenerator;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the plugins of the integrated products. Each product has its own key pair in
 * ADMPIntegrationSecurityKey (saved with the product's referrer): the plugin encrypts sensitive
 * values with the public key and they are decrypted here with the private key.
 */
public class ADMPPluginUtil {

    private static Logger out = Logger.getLogger("ADMangLogger");

    /**
     * Null when the product has no saved key pair, so callers can answer without touching a key.
     */
    private static Row getSecurityKeyRow(String productName) throws Exception {
        DataObject obj = CommonUtil.getPersistence().get("ADMPIntegrationSecurityKey", new Criteria(Column.getColumn("ADMPIntegrationSecurityKey", "PRODUCT_NAME"), productName, QueryConstants.EQUAL));
        if (obj.isEmpty()) {
            return null;
        }
        return obj.getRow("ADMPIntegrationSecurityKey");
    }

    /**
     * The public key of the product named in PRODUCT_NAME, as {"PUBLIC_KEY": ...}; a product
     * without a saved key gets {"status": "SEVERE"}.
     */
    public static String getPublicKey(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        try {
            Row row = getSecurityKeyRow(request.getParameter("PRODUCT_NAME"));
            if (row != null) {
                json.put("PUBLIC_KEY", row.get("PUBLIC_KEY"));
            } else {
                json.put("status", "SEVERE");
            }
        } catch (Exception e) {
            // A lookup failure gives the same SEVERE answer as a missing key; only the log tells
            // them apart.
            out.log(Level.INFO, "Error in getting public key", e);
            json.put("status", "SEVERE");
        }
        return json.toString();
    }

    /**
     * Decrypts a value sent by the plugin of the product named in PRODUCT_NAME; "" when it
     * cannot be decrypted.
     */
    public static String getDecryptedData(HttpServletRequest request, String encryptedData) {
        try {
            Row row = getSecurityKeyRow(request.getParameter("PRODUCT_NAME"));
            // An empty string covers both a missing key and a failed decryption, so callers cannot
            // tell the two apart.
            if (row == null) {
                out.log(Level.INFO, "No key pair saved for the product " + request.getParameter("PRODUCT_NAME"));
                return "";
            }
            // Only the decrypted text is returned; the private key stays in this method.
            return RSAKeyPairGenerator.getInstance().decryptWithPrivateKey((String) row.get("PRIVATE_KEY"), encryptedData);
        } catch (Exception e) {
            out.log(Level.INFO, "Error in decrypting the data", e);
        }
        return "";
    }

    /**
     * The fields of the user creation form of the template "templateId" (hidden ones left out),
     * in form order, as {"FIELDS": [...]}; each field as the layout describes it.
     */
    public static String getUserCreationFormFields(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // A missing or non-numeric templateId throws here and ends in the SEVERE answer.
            Long layoutId = Long.parseLong(request.getParameter("templateId"));
            String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
            FcLayout layout = new FcLayout(layoutId, rb, domainName);
            JSONArray fields = new JSONArray();
            // Tabs, sub tab groups, sub tabs, field groups and then the ordered fields are walked
            // in turn, so the list keeps the form's display order.
            for (FcLayoutTab tab : layout.getFcLayoutTabList()) {
                for (FcLayoutSubTabGroup subTabGroup : tab.getFcLayoutSubTabGroupList()) {
                    for (FcLayoutSubTab subTab : subTabGroup.getFcLayoutSubTabList()) {
                        for (FcLayoutFieldGroup fieldGroup : subTab.getFcLayoutFieldGroupsList()) {
                            for (FcLayoutField field : fieldGroup.getOrderedFcLayoutFieldsList()) {
                                // A null hidden flag counts as visible.
                                if (!Boolean.TRUE.equals(field.getIsHidden())) {
                                    fields.put(field.serializeToJsonObject());
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when the whole walk succeeded; on failure the answer carries only
            // status, with no partial field list.
            json.put("TEMPLATE_ID", layoutId);
            json.put("FIELDS", fields);
        } catch (Exception e) {
            out.log(Level.INFO, "Error in getting the user creation form fields", e);
            json.put("status", "SEVERE");
        }
        return json.toString();
    }

    /**
     * The user creation templates the technician may use in the domain, as a JSON list of
     * template name and id.
     */
    public static String getUserTemplates(HttpServletRequest request) {
        // Unlike the other helpers, this one does not catch failures, so they reach the caller.
        Long loginId = ADMPAPIUtil.getLoginId(request);
        String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
        ArrayList<Properties> templates = FcLayoutViewHandler.getUserTemplates(loginId, domainName, null);
        return ADMPAPIUtil.getJSONString(templates);
    }
}
