/*
 * Keeps the device-to-app link table in step with app installs: it counts and looks up application
 * rows, records per-device install status reported by bundle ID, adds and removes app-device
 * links, and starts app syncs for all devices or for a domain's users. Each sync path branches on
 * whether an external MDM server is configured. Without one, a pending "SYNC" entry is queued for
 * the device list and apps are pushed. With one, an external status update is requested. Status
 * results are JSON objects whose values are resource-bundle keys, which getI18NStatus turns into
 * localized text, and most failures are logged as warnings and turned into fallback returns.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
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

	/**
	 * Shared by all the static methods; each warning logs only the stack trace array, not the
	 * exception message.
	 */
	private static Logger out = Logger.getLogger(ApplicationHandler.class.getName());

	public static boolean syncFlag = false;

	/**
	 * A null query counts every application row; otherwise it counts the application rows the
	 * given query fetches. Any exception returns -1, which differs from the 0 of an empty table.
	 */
	public static int getAppCount(SelectQuery sqApps) {
		try {
			if (sqApps == null) {
				DataObject deviceDObj = CommonUtil.getPersistence().get("ADSMPMApplications", (Criteria) null);
				return deviceDObj.size("ADSMPMApplications");
			} else {
				DataObject deviceDObj = CommonUtil.getPersistence().get(sqApps);
				return deviceDObj.size("ADSMPMApplications");
			}
		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return -1;
	}

	/**
	 * Each entry of apps maps a bundle ID to a status text. For each entry, the bundle ID is
	 * resolved to an app ID and installationID to a device ID, and the matching device-app link
	 * row gets the new status. Any exception ends the loop and is only logged, so the entries
	 * after it are not processed.
	 */
	public static void updateAppStatus(JSONObject apps, String installationID) throws Exception {
		try {
			String appid = "", status = "", deviceid = "";
			for (Iterator<?> appJSONIterator = apps.keys(); appJSONIterator.hasNext();) {
				String key =  (String)appJSONIterator.next();
				status = apps.optString(key, null);
				Criteria c = new Criteria(Column.getColumn("ADSMPMApplications", "BUNDLE_ID"), key,
						QueryConstants.EQUAL);
				DataObject dObj = CommonUtil.getPersistence().get("ADSMPMApplications", c);
				Iterator<?> appDOIterator = dObj.getRows("ADSMPMApplications", c);
				if (appDOIterator.hasNext()) {
					Row r = (Row) appDOIterator.next();
					appid = r.get("APP_ID").toString();
				} else {
					continue;
				}

				// The device lookup runs again for every app key, although installationID is the
				// same throughout the call.
				c = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID,
						QueryConstants.EQUAL);
				dObj = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", c);
				appDOIterator = dObj.getRows("ADSMPMEnrolledDevices", c);
				if (appDOIterator.hasNext()) {
					Row r = (Row) appDOIterator.next();
					deviceid = r.get("DEVICE_ID").toString();
				}

				// A bundle ID with no matching row is skipped above. deviceid is declared outside
				// the loop, so an installation ID with no matching row leaves it "" in this lookup.
				Criteria criteria = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "APP_ID"), appid,
						QueryConstants.EQUAL);
				criteria = criteria
						.and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), deviceid, QueryConstants.EQUAL));
				dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", criteria);
				appDOIterator = dObj.getRows("ADSMPMDeviceVsApp");
				// Only the first matching link row is changed; when none exists, no link row is
				// created here.
				if (appDOIterator.hasNext()) {
					Row statusRow = (Row) appDOIterator.next();
					String prevStatus = (String) statusRow.get("STATUS");
					String prevInstallationTime = statusRow.get("LAST_MODIFIED_TIME").toString();
					Row r = dObj.getFirstRow("ADSMPMDeviceVsApp");
					r.set("STATUS", status);
					// The modified time becomes now only when the status moves into "Managed". For
					// example, "Queued" to "Managed" stores the current millis, while "Managed" to
					// "Managed" keeps the stored time.
					r.set("LAST_MODIFIED_TIME",
							(status.equals("Managed") && !prevStatus.equals("Managed")) ? System.currentTimeMillis()
									: Long.valueOf(prevInstallationTime));
					// The synced time is refreshed for every reported status, unlike the modified
					// time.
					r.set("LAST_SYNCED_TIME", System.currentTimeMillis());
					dObj.updateRow(r);
					CommonUtil.getPersistence().update(dObj);
				}
				CommonUtil.getPersistence().update(dObj);
			}
		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));

		}

	}

	/**
	 * Takes comma-separated app IDs and device IDs and makes sure a link row exists for every
	 * pair, creating each missing one as "Queued" with a modified time of 0. Returns "true" unless
	 * some existing pair is already "Managed" or "AppAlreadyInstalled". For example, apps "5,6"
	 * and device "9", with 6-9 Managed, returns "false" even though 5-9 was just created.
	 * Exceptions reach the caller.
	 */
	public static String addAppLink(String apps, String users) throws Exception {
		String pushApp = "true";
		DataObject dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", (Criteria) null);
		String[] appsArray = apps.split(",");
		String[] usersArray = users.split(",");
		for (int i = 0; i < appsArray.length; i++) {
			for (int j = 0; j < usersArray.length; j++) {
				Criteria criteria = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "APP_ID"), appsArray[i],
						QueryConstants.EQUAL);
				criteria = criteria.and(
						new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), usersArray[j], QueryConstants.EQUAL));
				dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", criteria);
				Iterator<?> it = dObj.getRows("ADSMPMDeviceVsApp");
				if (!it.hasNext()) {
					Row r = new Row("ADSMPMDeviceVsApp");
					r.set("APP_ID", appsArray[i]);
					r.set("DEVICE_ID", usersArray[j]);
					r.set("STATUS", "Queued");
					r.set("LAST_SYNCED_TIME", System.currentTimeMillis());
					r.set("LAST_MODIFIED_TIME", 0L);
					dObj.addRow(r);
				} else {
					Row r = (Row) it.next();
					String status = (String) r.get("STATUS");
					// A single installed pair is enough to set the result to "false" for the whole
					// call; later pairs cannot set it back.
					if (status.equals("Managed") || status.equals("AppAlreadyInstalled")) {
						pushApp = "false";
					}

				}
				// Each pair is saved before the next one, so rows added for earlier pairs stay
				// saved if a later pair throws.
				CommonUtil.getPersistence().update(dObj);
			}
		}
		return pushApp;
	}

	/**
	 * Deletes the first link row that matches both IDs. Any exception is logged, not thrown.
	 */
	public static void removeAppLink(String appID, String deviceID) {

		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "APP_ID"), appID, QueryConstants.EQUAL,
					false);
			crit = crit.and(
					new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), deviceID, QueryConstants.EQUAL, false));
			DataObject dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", crit);
			dObj.deleteRow(dObj.getFirstRow("ADSMPMDeviceVsApp"));
			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));

		}
	}

	/**
	 * Finds an application whose app store ID or app ID equals the numeric uniqueID and copies
	 * five of its fields into the result as strings. A non-numeric uniqueID throws in
	 * Long.parseLong, and the empty object is returned. If the two columns match different rows,
	 * the result comes from whichever row the iterator yields first.
	 */
	public static JSONObject getAppDetails(String uniqueID) {
		JSONObject retValues = new JSONObject();
		try {
			Criteria appCrit = new Criteria(Column.getColumn("ADSMPMApplications", "APP_STORE_ID"),
					Long.parseLong(uniqueID), QueryConstants.EQUAL);
			appCrit = appCrit.or(new Criteria(Column.getColumn("ADSMPMApplications", "APP_ID"),
					Long.parseLong(uniqueID), QueryConstants.EQUAL));
			DataObject dObj = CommonUtil.getPersistence().get("ADSMPMApplications", appCrit);
			Iterator<?> it = dObj.getRows("ADSMPMApplications");
			if (it.hasNext()) {
				Row r = (Row) it.next();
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
	 * Syncs every device and returns a status object whose key (sSTATUS, eSTATUS or wSTATUS) names
	 * a resource-bundle message. Any exception becomes eSTATUS uid_error, and the finally block
	 * closes the data set and the connection.
	 */
	public static JSONObject syncAll() throws Exception {
		JSONObject status = new JSONObject();
		java.sql.Connection connection = null;
		DataSet dataSet = null;
		try {
			boolean isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
			if (!isExternalMDMServer) {
				// Without an external server, the device list is the distinct device IDs found in
				// the link table.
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

				// The early return still runs the finally block, so the connection is closed.
				if (deviceIDList.size() == 0) {
					status.put("wSTATUS", "ads.configuration.mdm.push.no_devices");
					return status;
				}

				String[] deviceIDS = deviceIDList.toArray(new String[deviceIDList.size()]);
				// Queues a "SYNC" pending entry with the app list ["1"] for every device before
				// pushing. The result of pushApps becomes the returned status.
				PushManager.addPendingApps(new JSONArray().put("1"), deviceIDS, "SYNC");
				status = DeviceHandler.pushApps(deviceIDS);
			} else {
				ArrayList<String> deviceIDList = new ArrayList<String>();
				// With an external server, the device list is every enrolled device instead of the
				// linked ones. With no enrolled devices, an empty array is passed on.
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", (Criteria) null);
				if(!dataObject.isEmpty()){
					Iterator it = dataObject.getRows("ADSMPMEnrolledDevices");
					while(it.hasNext()){
						deviceIDList.add(((Long) ((Row) it.next()).get("DEVICE_ID")).toString());
					}
				}
				String[] deviceIDS = deviceIDList.toArray(new String[deviceIDList.size()]);
				JSONObject response = PushManager.syncAppStatusExternalMDM(deviceIDS, null);
				// Success depends only on whether the response has an sSTATUS key; its value is
				// not read.
				if(response.has("sSTATUS")){
					status.put("sSTATUS", "ads.installation.mdm.pushmanager_settings.app_status_update.success");
				}else{
					status.put("eSTATUS", "ads.installation.mdm.pushmanager_settings.app_status_update.error");
				}
			}
		} catch (Exception e) {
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
	 * Uses the same branching as syncAll but only for the devices of the given users in the
	 * domain. The external branch resolves installation IDs and returns an empty status object.
	 * Any exception is logged, and whatever status was built so far is returned.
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
	 * Only the first key the iterator yields is translated; its value is looked up in the bundle.
	 * For example, {"eSTATUS": "ads.configuration.mdm.push.uid_error"} becomes {"eSTATUS":
	 * localized text}. Exceptions are logged and leave the object empty.
	 */
	public static JSONObject getI18NStatus(ADSResourceBundle rb, JSONObject jSTATUS) {
		JSONObject i18nStatus = new JSONObject();
		try {
			Iterator<?> it = jSTATUS.keys();
			if (it.hasNext()) {
				String key = (String) it.next();
				String status = rb.getString(jSTATUS.optString(key, null));
				i18nStatus.put(key, status);
			}
		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));

		}
		return i18nStatus;
	}

	/**
	 * Counts the link rows whose status is one of five values for installed apps or installs in
	 * progress. Returns 0 on any exception, the same as an empty result.
	 */
	public static int getAppInstalledCount() {
		try {
			Criteria ct = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "STATUS"),
					new String[] { "Managed", "AppAlreadyInstalled", "PromptingForUpdate", "PromptingForManagement",
							"Updating" },
					QueryConstants.IN);
			DataObject appDObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", ct);
			return appDObj.size("ADSMPMDeviceVsApp");
		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
			return 0;
		}
	}

	/**
	 * Counts every task audit row, and returns 0 on any exception.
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

}
