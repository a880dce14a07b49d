package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.ADMPConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON description of the advanced filter for custom HCM integrations, and reads labels
 * from the given resource bundle.
 */
public class ADMPExternalHCMUtil {
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    /**
     * The result holds three lists and is keyed under objectId "advFilter". Attribute ids 1 to 3
     * must agree across the option list, the match-criteria list and the component list.
     */
    public static JSONObject getFilterComponentDetails(AdventNetResourceBundle rb) {
        JSONObject filterObj = new JSONObject();
        JSONArray attribGroupMapList = new JSONArray();

        JSONArray arr = new JSONArray();
        JSONObject obj = new JSONObject();

        // Each option's "value" equals its ATTRIB_ID, so either key picks the same attribute.
        obj.put("label", rb.getString("admp.admin.integrations.custom_HCM.until_response"));
        obj.put("value", 1);
        obj.put("ATTRIB_ID", 1);
        obj.put("ATTRIB_COLUMN_NAME", "Until a Response");
        arr.put(obj);

        obj = new JSONObject();
        obj.put("label", rb.getString("admp.admin.integrations.custom_HCM.upto_parameter"));
        obj.put("value", 2);
        obj.put("ATTRIB_ID", 2);
        obj.put("ATTRIB_COLUMN_NAME", "Upto a Parameter Value");
        arr.put(obj);

        obj = new JSONObject();
        obj.put("label", rb.getString("admp.admin.integrations.custom_HCM.upto_ntime"));
        obj.put("value", 3);
        obj.put("ATTRIB_ID", 3);
        obj.put("ATTRIB_COLUMN_NAME", "Upto N Time");
        arr.put(obj);

        obj = new JSONObject();
        obj.put("optionList", arr);
        attribGroupMapList.put(obj);

        // Only attribute 1 gets a match-criteria list. Attributes 2 and 3 have no entry here.
        JSONArray attribVsMatchCriteriaList = new JSONArray();
        obj = new JSONObject();
        obj.put("ATTRIB_ID", 1);
        JSONArray matchingCriteriaList = new JSONArray();

        // The criteria values are ids, not positions, so the list order (1, 3, 2, 9, 6, 7) is
        // display order only. Keep each value paired with its label.
        JSONObject criObj = new JSONObject();
        criObj.put("label", rb.getString("admp.mgmt.fc_layout.component_text.is"));
        criObj.put("value", 1);
        matchingCriteriaList.put(criObj);

        criObj = new JSONObject();
        criObj.put("label", rb.getString("admp.common.matching_criteria.is_not"));
        criObj.put("value", 3);
        matchingCriteriaList.put(criObj);

        criObj = new JSONObject();
        criObj.put("label", rb.getString("admp.mgmt.fc_layout.component_text.contains"));
        criObj.put("value", 2);
        matchingCriteriaList.put(criObj);

        criObj = new JSONObject();
        criObj.put("label", rb.getString("admp.common.matching_criteria.not_contains"));
        criObj.put("value", 9);
        matchingCriteriaList.put(criObj);

        criObj = new JSONObject();
        criObj.put("label", rb.getString("admp.common.matching_criteria.starts_with"));
        criObj.put("value", 6);
        matchingCriteriaList.put(criObj);

        criObj = new JSONObject();
        criObj.put("label", rb.getString("admp.common.matching_criteria.ends_with"));
        criObj.put("value", 7);
        matchingCriteriaList.put(criObj);

        obj.put("matchingCriteriaList", matchingCriteriaList);
        attribVsMatchCriteriaList.put(obj);

        // Only the last compObj built is added to attribVsComponentList.
        JSONArray attribVsComponentList = new JSONArray();
        JSONObject compObj = new JSONObject();
        compObj.put("COMPONENT_TYPE", "TEXT_BOX");
        compObj.put("IS_DOMAIN_SPECIFIC_FIELD", false);
        compObj.put("DEFAULT_COMPONENT_ID", 1);
        compObj.put("DOMAIN_SPECIFIC_DP_CLASS", "");
        compObj.put("ATTRIB_ID", 1);

        compObj = new JSONObject();
        compObj.put("COMPONENT_TYPE", "TEXT_BOX");
        compObj.put("IS_DOMAIN_SPECIFIC_FIELD", false);
        compObj.put("DEFAULT_COMPONENT_ID", 1);
        compObj.put("DOMAIN_SPECIFIC_DP_CLASS", "");
        compObj.put("ATTRIB_ID", 2);

        compObj = new JSONObject();
        compObj.put("COMPONENT_TYPE", "TEXT_BOX");
        compObj.put("IS_DOMAIN_SPECIFIC_FIELD", false);
        compObj.put("DEFAULT_COMPONENT_ID", 1);
        compObj.put("DOMAIN_SPECIFIC_DP_CLASS", "");
        compObj.put("ATTRIB_ID", 3);
        attribVsComponentList.put(compObj);

        filterObj.put("attribGroupMapList", attribGroupMapList);
        filterObj.put("attribVsMatchCriteriaList", attribVsMatchCriteriaList);
        filterObj.put("attribVsComponentList", attribVsComponentList);
        filterObj.put("objectId", "advFilter");
        return filterObj;
    }

    /**
     * Looks up an app's id by exact name. Returns -1 when no row matches or the lookup throws, so
     * callers must treat -1 as "not found". If several rows match, only the first is used.
     */
    public static Long getAppIdForHCM(String appName) {
        Long appId = -1L;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), appName, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", c);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMExternalApps");
                appId = (Long) row.get("APP_ID");
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting app id for hcm using the app name: " + appName + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return appId;
    }

    /**
     * Returns the instance id of the first ADSMExternalAppDetails row for the app, or -1 when
     * there is none or the query fails. A -1 passed on will match no instance rows.
     */
    public static Long getAppInstanceIdForAppId(Long appid) {
        Long appInstanceId = -1L;
        try {
            Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppDetails", "APP_ID"), appid, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppDetails", cri);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSMExternalAppDetails");
                appInstanceId = (Long) r.get("APP_INSTANCE_ID");
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting app instance id for app id: " + appid + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return appInstanceId;
    }

    /**
     * Keeps a single auth header row per app instance and mirrors changes into that app's
     * webhooks. With isNoAuth the row is deleted. Otherwise it is overwritten with key/value, or
     * created when none exists. When no row exists and isNoAuth is set, nothing happens and
     * webhooks are left alone. Every exception, including a null addTo, is logged and swallowed,
     * so callers get no failure signal.
     */
    public static void saveAuthHeaderDetails(String key, String value, String addTo, Long appInstanceId, boolean isNoAuth) {
        try {
            getHeaderData(appInstanceId, false);
            Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppAuthHeaderDetail", "APP_INSTANCE_ID"), appInstanceId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppAuthHeaderDetail", cri);
            String oldKey = "";
            String oldValue = "";
            // Only the first header row is read and changed. Any further rows for the same
            // instance stay as they are.
            if (!dObj.isEmpty()) {
                if (isNoAuth) {
                    Row row = dObj.getFirstRow("ADSMExternalAppAuthHeaderDetail");
                    // The old name and value are captured before the row changes. Webhook header
                    // and parameter rows are located by these previous values, so this must happen
                    // before the update.
                    oldKey = (String) row.get("HEADER_NAME");
                    oldValue = (String) row.get("HEADER_VALUE");
                    dObj.deleteRow(row);
                    CommonUtil.getPersistence().update(dObj);
                } else {
                    Row row = dObj.getFirstRow("ADSMExternalAppAuthHeaderDetail");
                    oldKey = (String) row.get("HEADER_NAME");
                    oldValue = (String) row.get("HEADER_VALUE");
                    row.set("HEADER_NAME", key);
                    row.set("HEADER_VALUE", value);
                    dObj.updateRow(row);
                    CommonUtil.getPersistence().update(dObj);
                }
                // Propagate the changed auth header to every non-authorization webhook of the app
                Long appid = getAppIdForAppInstanceId(appInstanceId);
                Criteria cri1 = new Criteria(Column.getColumn("ADSMWebHooks", "APP_ID"), appid, 0);
                // The comparator here is 1, unlike the equality (0) used elsewhere. Together with
                // the comment above, this restricts the loop to webhooks that are not of the
                // authorization type.
                cri1 = cri1.and(new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_TYPE"), ADMPConstants.WEBHOOK_TYPE_AUTHORIZATION, 1));
                DataObject dObj1 = CommonUtil.getPersistence().get("ADSMWebHooks", cri1);
                if (!dObj1.isEmpty()) {
                    Iterator it = dObj1.getRows("ADSMWebHooks");
                    while (it.hasNext()) {
                        Row webhookRow = (Row) it.next();
                        Long webhookId = (Long) webhookRow.get("WEBHOOK_ID");
                        Criteria cri2 = new Criteria(Column.getColumn("ADSMWebHookHeaderDetails", "WEBHOOK_ID"), webhookId, 0);
                        cri2 = cri2.and(new Criteria(Column.getColumn("ADSMWebHookHeaderDetails", "HEADER_KEY"), oldKey, 0));
                        cri2 = cri2.and(new Criteria(Column.getColumn("ADSMWebHookHeaderDetails", "HEADER_VALUE"), oldValue, 0));
                        // Both lookups run before any change in this iteration. A webhook may
                        // carry the old credential as a header, as a parameter, or as both, and
                        // each case is handled below.
                        DataObject dObj2 = CommonUtil.getPersistence().get("ADSMWebHookHeaderDetails", cri2);
                        Criteria cri3 = new Criteria(Column.getColumn("ADSMWebhookParamDetails", "WEBHOOK_ID"), webhookId, 0);
                        cri3 = cri3.and(new Criteria(Column.getColumn("ADSMWebhookParamDetails", "PARAM_NAME"), oldKey, 0));
                        cri3 = cri3.and(new Criteria(Column.getColumn("ADSMWebhookParamDetails", "PARAM_VALUE"), oldValue, 0));
                        DataObject dObj3 = CommonUtil.getPersistence().get("ADSMWebhookParamDetails", cri3);
                        // In no-auth mode, the old credential is removed from the webhook's
                        // headers and parameters.
                        if (isNoAuth) {
                            if (!dObj2.isEmpty()) {
                                Row row3 = dObj2.getFirstRow("ADSMWebHookHeaderDetails");
                                dObj2.deleteRow(row3);
                                CommonUtil.getPersistence().update(dObj2);
                            }
                            if (!dObj3.isEmpty()) {
                                Row row3 = dObj3.getFirstRow("ADSMWebhookParamDetails");
                                dObj3.deleteRow(row3);
                                CommonUtil.getPersistence().update(dObj3);
                            }
                        }
                        // With addTo "parameter", a matching header is deleted and re-added as a
                        // parameter holding the new key/value, and an existing matching parameter
                        // is rewritten in place. The else branch does the mirror image for
                        // headers. For example, moving from header to parameter turns header
                        // X-Key=old into parameter X-Key=new. Only the first match per webhook is
                        // acted on.
                        if (addTo.equals("parameter")) {
                            if (!dObj2.isEmpty()) {
                                Row row3 = dObj2.getFirstRow("ADSMWebHookHeaderDetails");
                                dObj2.deleteRow(row3);
                                CommonUtil.getPersistence().update(dObj2);
                                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                                Row row2 = new Row("ADSMWebhookParamDetails");
                                row2.set("PARAM_NAME", key);
                                row2.set("PARAM_VALUE", value);
                                row2.set("WEBHOOK_ID", webhookId);
                                dataObject.addRow(row2);
                                CommonUtil.getPersistence().add(dataObject);
                            }
                            if (!dObj3.isEmpty()) {
                                Row row2 = dObj3.getFirstRow("ADSMWebhookParamDetails");
                                row2.set("PARAM_NAME", key);
                                row2.set("PARAM_VALUE", value);
                                dObj3.updateRow(row2);
                                CommonUtil.getPersistence().update(dObj3);
                            }
                        } else {
                            if (!dObj3.isEmpty()) {
                                Row row3 = dObj3.getFirstRow("ADSMWebhookParamDetails");
                                dObj3.deleteRow(row3);
                                CommonUtil.getPersistence().update(dObj3);
                                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                                Row row2 = new Row("ADSMWebHookHeaderDetails");
                                row2.set("HEADER_KEY", key);
                                row2.set("HEADER_VALUE", value);
                                row2.set("WEBHOOK_ID", webhookId);
                                dataObject.addRow(row2);
                                CommonUtil.getPersistence().add(dataObject);
                            }
                            if (!dObj2.isEmpty()) {
                                Row row2 = dObj2.getFirstRow("ADSMWebHookHeaderDetails");
                                row2.set("HEADER_KEY", key);
                                row2.set("HEADER_VALUE", value);
                                dObj2.updateRow(row2);
                                CommonUtil.getPersistence().update(dObj2);
                            }
                        }
                    }
                }
            } else {
                // A new header row is written only when auth is in use. Saving no-auth on an
                // instance without a row leaves the table unchanged.
                if (!isNoAuth) {
                    Row r = new Row("ADSMExternalAppAuthHeaderDetail");
                    r.set("HEADER_NAME", key);
                    r.set("HEADER_VALUE", value);
                    r.set("APP_INSTANCE_ID", appInstanceId);
                    dObj.addRow(r);
                    CommonUtil.getPersistence().add(dObj);
                }
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while saving auth header details for the appInstanceId: " + appInstanceId + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces all stored auth details for the app's instance, then saves the new type. "appid"
     * must be a String holding a number, otherwise the cast or parseLong throws before the try
     * block. A missing authType makes getString throw. Any unrecognised authType falls through to
     * the no-auth save.
     */
    public static JSONObject saveAuthDetails(JSONObject authObj, AdventNetResourceBundle rb) {
        String authType = (String) authObj.getString("authType");
        JSONObject authDetails = (JSONObject) authObj.get("authDetails");
        Long appid = Long.parseLong((String) authObj.get("appid"));
        Long appInstanceId = getAppInstanceIdForAppId(appid);
        JSONObject response = new JSONObject();
        try {
            // Loads the whole table and deletes the rows of this instance only. A failure here is
            // only logged, and the new details are still saved after it.
            DataObject dObj1 = CommonUtil.getPersistence().get("ADSMExternalAppAuthDetails", (Criteria) null);
            Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppAuthDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
            dObj1.deleteRows("ADSMExternalAppAuthDetails", cri1);
            CommonUtil.getPersistence().update(dObj1);
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while saving auth details for the app id: " + appid + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        switch (authType) {
            case "apiKey":
                response = saveApiKeyAuthDetails((JSONObject) authDetails.get("apiKey"), appInstanceId, rb);
                break;
            case "bearer":
                response = saveBearerAuthDetails((JSONObject) authDetails.get("bearer"), appInstanceId, rb);
                break;
            case "basicAuth":
                response = saveBasicAuthDetails((JSONObject) authDetails.get("basicAuth"), appInstanceId, rb);
                break;
            case "jwtAuth":
                response = saveJWTAuthDetails((JSONObject) authDetails.get("jwtAuth"), appInstanceId, rb);
                break;
            case "awsAuth":
                response = saveAWSAuthDetails((JSONObject) authDetails.get("awsAuth"), appInstanceId, rb);
                break;
            default:
                response = saveNoAuthDetails(appInstanceId, rb);
                break;
        }
        // Fetched with getmaskedValue false, so the response carries the full, unmasked header
        // value.
        JSONObject headerData = getHeaderData(appInstanceId, false);
        response.put("headerData", headerData);
        return response;
    }

    /**
     * Stores the AWS auth object as JSON text and sets the Authorization header to the fixed text
     * "RUN_TIME_CONSTRUCTED". The response starts as success and is switched to error only if
     * something throws.
     */
    public static JSONObject saveAWSAuthDetails(JSONObject authObj, Long appInstanceId, AdventNetResourceBundle rb) {
        JSONObject response = new JSONObject();
        response.put("status", "success");
        response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_successful"));
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSMExternalAppAuthDetails");
            row.set("APP_INSTANCE_ID", appInstanceId);
            row.set("AUTH_TYPE", "awsAuth");
            row.set("ADD_AUTH_TO", "header");
            row.set("AUTH_OBJECT", authObj.toString());
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            String encodedString = "RUN_TIME_CONSTRUCTED";
            saveAuthHeaderDetails("Authorization", encodedString, "header", appInstanceId, false);
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while saving basic auth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
            response.put("status", "error");
            response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_unsucessful"));
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Stores the JWT settings, then builds the token and saves it as the Authorization header. The
     * auth row is added before the token is built, so a failure in construction still leaves that
     * row in place while the response reports an error.
     */
    public static JSONObject saveJWTAuthDetails(JSONObject authObj, Long appInstanceId, AdventNetResourceBundle rb) {
        JSONObject response = new JSONObject();
        response.put("status", "success");
        response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_successful"));
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSMExternalAppAuthDetails");
            row.set("APP_INSTANCE_ID", appInstanceId);
            row.set("AUTH_TYPE", "jwtAuth");
            row.set("ADD_AUTH_TO", "header");
            row.set("AUTH_OBJECT", authObj.toString());
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            String encodedString = ADMPExternalHCMAuthorization.constructJWT(authObj);
            // PREFIX must be present (getString throws otherwise). An empty PREFIX sends the bare
            // token, while a non-empty one gives "PREFIX token", e.g. "Bearer eyJ...".
            if (!(authObj.getString("PREFIX")).isEmpty()) {
                encodedString = authObj.getString("PREFIX") + " " + encodedString;
            }
            saveAuthHeaderDetails("Authorization", encodedString, "header", appInstanceId, false);
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while saving basic auth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
            response.put("status", "error");
            response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_unsucessful"));
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Returns the instance's auth header as key, maskedKey, isAuthHeader and value. It returns an
     * empty object when there is no row or an error occurs. The value is masked only when
     * getmaskedValue is true.
     */
    public static JSONObject getHeaderData(Long appInstanceId, boolean getmaskedValue) {
        JSONObject obj = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppAuthHeaderDetail", "APP_INSTANCE_ID"), appInstanceId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppAuthHeaderDetail", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row firstRow = dataObject.getFirstRow("ADSMExternalAppAuthHeaderDetail");
                obj.put("key", (String) firstRow.get("HEADER_NAME"));
                String maskedKey = (String) firstRow.get("HEADER_VALUE");
                // Values longer than 10 characters keep their first and last 3 characters. For
                // example, "abcdefghijkl" (12 characters) becomes "abc******jkl". Values of 10
                // characters or fewer become all asterisks of the same length, so "secret" becomes
                // "******". A null value throws here and leaves only "key" in the result.
                if (maskedKey.length() > 10) {
                    maskedKey = maskedKey.substring(0, 3) + "******" + maskedKey.substring(maskedKey.length() - 3);
                } else {
                    String maskKey = "";
                    for (int i = 0; i < maskedKey.length(); i++) {
                        maskKey += "*";
                    }
                    maskedKey = maskKey;
                }
                obj.put("maskedKey", maskedKey);
                obj.put("isAuthHeader", true);
                if (getmaskedValue) {
                    obj.put("value", maskedKey);
                } else {
                    obj.put("value", (String) firstRow.get("HEADER_VALUE"));
                }
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting header data for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return obj;
    }
}
