/*
 * Static helpers over the app tables. ADSMPMApplications is the app catalog, ADSMPMEnrolledDevices
 * holds devices, and ADSMPMDeviceVsApp has one link row per app and device carrying STATUS and two
 * timestamps. addAppLink creates links as Queued, updateAppStatus rewrites their status from a
 * device's report, removeAppLink deletes them, and the count methods read the same tables. syncAll
 * and syncAppsToDomain either queue apps through PushManager and DeviceHandler or ask the external
 * MDM server, depending on IOSProfileConfigHandler. Results are JSON objects whose values are
 * resource-bundle keys that getI18NStatus turns into text.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationHandler {

    private static Logger out = Logger.getLogger(ApplicationHandler.class.getName());
    public static boolean syncFlag = false;

    /**
     * Returns the number of applications
     *
     * @param sqApps The SelectQuery to count applications with, or null to count all
     * @return Application count, -1 on error
     */
    public static int getAppCount(SelectQuery sqApps) {
        try {
            // A null query counts every catalog row; for a given query, only ADSMPMApplications
            // rows in its result are counted.
            if (sqApps == null) {
                DataObject deviceDObj = CommonUtil.getPersistence().get("ADSMPMApplications", (Criteria) null);
                return deviceDObj.size("ADSMPMApplications");
            }
            DataObject deviceDObj = CommonUtil.getPersistence().get(sqApps);
            return deviceDObj.size("ADSMPMApplications");
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            return -1;
        }
    }

    /**
     * Updates the installed status of applications
     *
     * @param apps			Response sent by device with installation status
     * @param installationID Installation id of device
     * @throws Exception Error
     */
    public static void updateAppStatus(JSONObject apps, String installationID) throws Exception {
        try {

            String appid = "";
            String status = "";
            String deviceid = "";

            // Keys of apps are bundle IDs and values are status strings, e.g. {"com.x.mail":
            // "Managed"}. One try wraps the whole loop, so an exception on one key stops every key
            // after it.
            for (Iterator<?> appJSONIterator = apps.keys(); appJSONIterator.hasNext();) {
                //Look up APP_ID by bundle id
                String key = (String) appJSONIterator.next();
                status = apps.getString(key);
                Criteria c = new Criteria(Column.getColumn("ADSMPMApplications", "BUNDLE_ID"), key, 0);
                DataObject dObj = CommonUtil.getPersistence().get("ADSMPMApplications", c);
                Row r;
                Iterator<?> appDOIterator = dObj.getRows("ADSMPMApplications", c);
                if (appDOIterator.hasNext()) {
                    r = (Row) appDOIterator.next();
                    appid = r.get("APP_ID").toString();
                } else {
                    // Bundle IDs not in the catalog are skipped without touching any link row.
                    continue;
                }

                //Look up DEVICE_ID by installation id

                c = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID, 0);
                // If no enrolled device has this installation ID, deviceid keeps its value from an
                // earlier key, which starts empty.
                dObj = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", c);

                appDOIterator = dObj.getRows("ADSMPMEnrolledDevices", c);
                if (appDOIterator.hasNext()) {
                    r = (Row) appDOIterator.next();
                    deviceid = r.get("DEVICE_ID").toString();
                }


                Criteria criteria = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "APP_ID"), appid, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), deviceid, 0));
                dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", criteria);
                appDOIterator = dObj.getRows("ADSMPMDeviceVsApp");
                // Only an existing link is updated; a status for an app never linked to this
                // device is not recorded.
                if (appDOIterator.hasNext()) {
                    Row statusRow = (Row) appDOIterator.next();
                    String prevStatus = (String) statusRow.get("STATUS");
                    String prevInstallationTime = statusRow.get("LAST_MODIFIED_TIME").toString();
                    Row r1 = dObj.getFirstRow("ADSMPMDeviceVsApp");
                    r1.set("STATUS", status);
                    //set the current time as the installation time in the following scenarios:
                    //  1. The app is installed on a device for the first time
                    //  2. The app is uninstalled from a device and installed again
                    r1.set("LAST_MODIFIED_TIME", (status.equals("Managed") && !prevStatus.equals("Managed")) ? System.currentTimeMillis() : Long.valueOf(prevInstallationTime));
                    r1.set("LAST_SYNCED_TIME", System.currentTimeMillis());
                    dObj.updateRow(r1);
                    CommonUtil.getPersistence().update(dObj);
                }
                CommonUtil.getPersistence().update(dObj);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Creates the Device vs App relation
     *
     * @param apps  The apps to be linked in csv format
     * @param users The devices to be linked in csv format
     * @return "false" if an app is already installed on a targeted device, else "true"
     * @throws Exception Error
     */
    public static String addAppLink(String apps, String users) throws Exception {
        // Stays "true" unless some pair already has a Managed or AppAlreadyInstalled link; every
        // other pair is still processed.
        String queued_status = "true";
        DataObject dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", (Criteria) null);
        // Both inputs are comma-separated IDs, and the users values are stored as DEVICE_ID. An
        // empty string splits into one empty ID. Exceptions are not caught here and reach the
        // caller.
        String appsArray[] = apps.split(",");
        String usersArray[] = users.split(",");

        //Apps already installed on a targeted device are reported back as "false"

        for (int i = 0; i < appsArray.length; i++) {
            // Each app is checked against each device, so apps "5,7" and users "10" give the pairs
            // (5,10) and (7,10).
            for (int j = 0; j < usersArray.length; j++) {

                Criteria criteria = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "APP_ID"), appsArray[i], 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), usersArray[j], 0));
                dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", criteria);


                Row r;
                Iterator<?> it = dObj.getRows("ADSMPMDeviceVsApp");
                if (!it.hasNext()) {
                    r = new Row("ADSMPMDeviceVsApp");
                    r.set("APP_ID", appsArray[i]);
                    r.set("DEVICE_ID", usersArray[j]);
                    r.set("STATUS", "Queued");
                    r.set("LAST_SYNCED_TIME", System.currentTimeMillis());
                    // A zero modification time with status Queued means updateAppStatus stamps the
                    // current time when the device first reports Managed.
                    r.set("LAST_MODIFIED_TIME", 0L);
                    dObj.addRow(r);
                } else {

                    r = (Row) it.next();
                    String status = (String) r.get("STATUS");

                    // An existing link is left unchanged whatever its status; only these two
                    // statuses affect the return value.
                    if (status.equals("Managed") || status.equals("AppAlreadyInstalled")) {
                        queued_status = "false";
                    }
                }
                CommonUtil.getPersistence().update(dObj);
            }
        }

        return queued_status;
    }

    /**
     * Removes the Device vs App relation
     *
     * @param appID    The App to be removed
     * @param deviceID The Devices from which it is to be removed
     */
    public static void removeAppLink(String appID, String deviceID) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "APP_ID"), appID, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), deviceID, 0, false));
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", crit);
            // Only the first matching row is deleted. Any failure is logged and not rethrown, so
            // callers cannot tell whether a link was removed.
            dObj.deleteRow(dObj.getFirstRow("ADSMPMDeviceVsApp"));
            CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Returns the app Details
     *
     * @param uniqueID Can be APP_STORE_ID OR APP_ID
     * @return Returns as JSONObject
     */
    public static JSONObject getAppDetails(String uniqueID) {
        JSONObject retValues = new JSONObject();
        try {
            // The one number is tested against both APP_STORE_ID and APP_ID. A non-numeric
            // uniqueID throws here, and the method returns an empty object.
            Criteria appCrit = new Criteria(Column.getColumn("ADSMPMApplications", "APP_STORE_ID"), Long.parseLong(uniqueID), 0);
            appCrit = appCrit.or(new Criteria(Column.getColumn("ADSMPMApplications", "APP_ID"), Long.parseLong(uniqueID), 0));
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMApplications", appCrit);
            Row r;
            Iterator<?> it = dObj.getRows("ADSMPMApplications");
            // If the two columns match different apps, only the first row returned is reported;
            // with no match, the object stays empty.
            if (it.hasNext()) {
                r = (Row) it.next();
                retValues.put("APP_ID", ((Long) r.get("APP_ID")).toString());
                retValues.put("APP_NAME", (String) r.get("APP_NAME"));
                retValues.put("APP_STORE_ID", ((Long) r.get("APP_STORE_ID")).toString());
                retValues.put("BUNDLE_ID", (String) r.get("BUNDLE_ID"));
                retValues.put("PLATFORM", (String) r.get("PLATFORM"));
            }
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return retValues;
    }

    /**
     * Syncs the app status of all devices, either by pushing apps or through the external MDM server
     *
     * @return Status with the i18n key of the result
     * @throws Exception Error
     */
    public static JSONObject syncAll() throws Exception {

        JSONObject status = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        boolean isExternalMDMServer;
        try {
            isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();

            // Without an external MDM server, only devices with at least one link in
            // ADSMPMDeviceVsApp are synced. Their distinct IDs are read over a raw connection that
            // the finally block closes.
            if (!isExternalMDMServer) {

                SelectQuery sqDevices = new SelectQueryImpl(Table.getTable("ADSMPMDeviceVsApp"));
                sqDevices.addSelectColumn(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"));
                sqDevices.setDistinct(true);
                ArrayList<String> deviceIDList = new ArrayList<String>();
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                dataSet = relAPI.executeQuery(sqDevices, connection);

                while (dataSet.next()) {
                    String deviceId = ((Long) dataSet.getValue("DEVICE_ID")).toString();
                    deviceIDList.add(deviceId);
                }
                dataSet.close();
                if (deviceIDList.size() == 0) {
                    //No devices so return
                    status.put("wSTATUS", "ads.configuration.mdm.push.no_devices");
                    return status;
                }
                String[] deviceIDS = deviceIDList.toArray(new String[deviceIDList.size()]);
                PushManager.addPendingApps(new JSONArray().put("1"), deviceIDS, "SYNC");//Syncing all apps so use 1 in the array.
                // The push result replaces the status object, so the caller receives whatever keys
                // DeviceHandler.pushApps returns.
                status = DeviceHandler.pushApps(deviceIDS);
            } else {

                ArrayList<String> deviceIDList = new ArrayList<String>();
                // With an external MDM server, every enrolled device is included, linked or not;
                // an empty table still sends an empty array.
                DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", (Criteria) null);
                if (!dataObject.isEmpty()) {
                    Iterator it = dataObject.getRows("ADSMPMEnrolledDevices");
                    while (it.hasNext()) {
                        deviceIDList.add(((Long) ((Row) it.next()).get("DEVICE_ID")).toString());
                    }
                }

                String[] selectedUserdeviceIDS = deviceIDList.toArray(new String[deviceIDList.size()]);
                JSONObject response = PushManager.syncAppStatusExternalMDM(selectedUserdeviceIDS, null);

                // Success is judged only by the presence of an sSTATUS key in the server response,
                // not by its value.
                if (response.has("sSTATUS")) {
                    status.put("sSTATUS", "ads.installation.mdm.pushmanager_settings.app_status_update.success");
                } else {
                    status.put("eSTATUS", "ads.installation.mdm.pushmanager_settings.app_status_update.error");
                }

            }
        } catch (Exception e) {
            // Any exception in either branch adds the uid_error key; the data set and connection
            // are still closed below.
            status.put("eSTATUS", "ads.configuration.mdm.push.uid_error");
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        return status;
    }

    /**
     * Resolves devices for the given user names in one domain and syncs them as syncAll does, but
     * uses installation IDs in the external case. That branch, like any exception, leaves the
     * returned object empty.
     */
    public static JSONObject syncAppsToDomain(String[] userNames, String domainName) {
        JSONObject status = new JSONObject();
        try {
            boolean isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
            String[] deviceIds = DeviceHandler.getDeviceIds(userNames, domainName);
            if (!isExternalMDMServer) {
                PushManager.addPendingApps(new JSONArray().put("1"), deviceIds, "SYNC");
                status = DeviceHandler.pushApps(deviceIds);
            } else {
                String selectedUserTokens = DeviceHandler.getInstallationIDs(deviceIds);
                PushManager.updateExternalInstallationStatus(selectedUserTokens);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return status;
    }

    /**
     * Translates a status object such as syncAll's into display text, keeping the key. For
     * example, {"wSTATUS": "ads.configuration.mdm.push.no_devices"} maps wSTATUS to that bundle
     * text. Only the first key the iterator yields is translated, so any other keys are dropped,
     * and any failure returns an empty object.
     */
    public static JSONObject getI18NStatus(ADSResourceBundle rb, JSONObject jSTATUS) {
        JSONObject i18nStatus = new JSONObject();
        try {
            Iterator<?> it = jSTATUS.keys();
            if (it.hasNext()) {
                String key = (String) it.next();
                String status = rb.getString(jSTATUS.getString(key));
                i18nStatus.put(key, status);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
        }
        return i18nStatus;
    }

    /**
     * Returns the number of device vs app links in an installed state
     *
     * @return App installed count
     */
    public static int getAppInstalledCount() {

        try {
            // These five statuses count as installed; a link in any other status, such as Queued,
            // is not counted.
            Criteria ct = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "STATUS"), new String[]{"Managed", "AppAlreadyInstalled", "PromptingForUpdate", "PromptingForManagement", "Updating"}, 8);
            DataObject appDObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", ct);
            return appDObj.size("ADSMPMDeviceVsApp");
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            // Unlike getAppCount, an error yields 0 rather than -1, so a failure looks like no
            // installed apps.
            return 0;
        }
    }

    /**
     * Counts every row of ADSMPMTaskAuditing and returns 0 on any error.
     */
    public static int getTotalAudits() {
        try {
            DataObject appDObj = CommonUtil.getPersistence().get("ADSMPMTaskAuditing", (Criteria) null);
            return appDObj.size("ADSMPMTaskAuditing");
        } catch (Exception e) {
            out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            return 0;
        }
    }
} // END OF CLASS
