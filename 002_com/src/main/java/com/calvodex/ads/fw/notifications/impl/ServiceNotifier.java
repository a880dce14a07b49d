package com.calvodex.ads.fw.notifications.impl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.WrapperUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service Notifier is used to install the product as an windows service
 * via service wrapper. This works if the application is not installed as
 * an windows service before.
 */
public class ServiceNotifier implements NotificationInterface, NotificationConstants {

    private final static String SERVICE_INSTALLATION = "0";
    private final static String SERVICE_CREDENTIAL_ID = "SERVICE_CREDENTIAL_ID";
    private static String notificationName = "SERVICE_NOTIFIER";
    /**
     * Shared by all instances; only the key "0" is ever written.
     */
    private static JSONObject notification = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Here the actual checks are made and enables the required
     * notification.
     *
     * @param userId
     * @return
     * @throws Exception
     */
    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        JSONObject obj = new JSONObject();
        if (WrapperUtil.isInstalledAsService() != true) {
            obj.put("ICON", Icon.CRITICAL);
            obj.put("MESSAGE", "ads.notification_center.service_installation");
            obj.put("ACTION_TEXT", "ads.notification_center.install");
            obj.put("ACTION", "ServiceInstallation");
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt(SERVICE_INSTALLATION));
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);
            notification.put(SERVICE_INSTALLATION, obj);
            return true;
        }
        return false;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        // optJSONObject yields null until isNotificationAvailable has stored the entry.
        JSONObject entry = notification.optJSONObject(SERVICE_INSTALLATION);
        if (entry != null && entry.optBoolean("IS_ENABLED")) {
            arr.put(entry);
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // Always throws; entries are set only by isNotificationAvailable.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * This method does the Service Installation
     * 
     * @param params
     * @return ads.notification_center.service_intallation_success on
     * success, or ads.notification_center.service_installation.failure
     * when unable to install service.
     * @throws Exception
     */
    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        // Credentials are stored only after the install succeeds. params must carry DOMAIN,
        // ACCOUNT_NAME and PASSWORD for that step.
        if (WrapperUtil.installServiceWithCredentials(params)) {
            // Failures while storing are logged inside storeCredentials, so the success status is
            // returned regardless.
            storeCredentials(params);
            // Both statuses are message keys, not text resolved from the resource bundle.
            return new JSONObject().put("sSTATUS", "ads.notification_center.service_intallation_success");
        } else {
            return new JSONObject().put("eSTATUS", "ads.notification_center.service_installation.failure");
        }
    }

    public String getNotificationName() {
        return ServiceNotifier.notificationName;
    }

    /**
     * Stores the credential used for installing the service and records
     * its credential ID as a product parameter.
     */
    private void storeCredentials(JSONObject cred) {
        try {
            String credentialTable = "ADSCredentials";
            Row r = new Row(credentialTable);
            r.set("DOMAIN_NAME", cred.getString("DOMAIN"));
            r.set("USER_NAME", cred.getString("ACCOUNT_NAME"));
            r.set("PASSWORD", cred.getString("PASSWORD"));
            DataObject dObj = CommonUtil.getPersistence().get(credentialTable, (Criteria) null);
            dObj.addRow(r);
            CommonUtil.getPersistence().update(dObj);
            // The old parameter is removed first so that only one credential id is kept.
            // CREDENTIAL_ID is read from the row after update has persisted it.
            CommonUtil.removeProductParam(CommonUtil.getProductId(), SERVICE_CREDENTIAL_ID);
            CommonUtil.setProductParamValue(Long.toString(CommonUtil.getProductId()), SERVICE_CREDENTIAL_ID, r.get("CREDENTIAL_ID").toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while storing service installation credentials:", e.getMessage());
        }
    }
}
