/*
 * Tracks which apps each enrolled device has and their install status in ADSMPMDeviceVsApp, joined
 * to the app catalog in ADSMPMApplications and the devices in ADSMPMEnrolledDevices. addAppLink
 * creates Queued links, updateAppStatus records statuses reported per bundle ID, and removeAppLink
 * deletes a link. syncAll and syncAppsToDomain either queue SYNC tasks and push through
 * PushManager and DeviceHandler, or go to an external MDM server, depending on
 * IOSProfileConfigHandler. Most methods catch their exceptions, log the stack trace at WARNING and
 * return a fallback value (-1, 0 or an empty or partial JSON object). addAppLink and syncAll's
 * cleanup instead let exceptions reach the caller.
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

	public class ApplicationHandler
	{
		private static Logger out = Logger.getLogger(ApplicationHandler.class.getName());
		public static boolean syncFlag = false;

		/**
		 * A null query counts every ADSMPMApplications row; otherwise the query is run and only
		 * the ADSMPMApplications rows in its result are counted. -1 on failure tells an error
		 * apart from an empty catalog.
		 */
		public static int getAppCount(SelectQuery sqApps)
		{
			try
			{
				DataObject deviceDObj;
				if (sqApps == null)
				{
					deviceDObj = CommonUtil.getPersistence().get("ADSMPMApplications", (Criteria) null);
					return (deviceDObj.size("ADSMPMApplications"));
				}
				else
				{
					deviceDObj = CommonUtil.getPersistence().get(sqApps);
					return (deviceDObj.size("ADSMPMApplications"));
				}
			}
			catch (Exception ex)
			{
				out.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
				return -1;
			}
		}

		/**
		 * Update the status of each app that are installed in a device
		 * @param apps - JsonObject consists of the app bundle id and status
		 * @param installationID - installation ID of the enrolled device
		 * @throws Exception
		 */
		public static void updateAppStatus(JSONObject apps, String installationID) throws Exception
		{
			try
			{
				String appid = "";
				String status = "";
				String deviceid = "";
				Iterator<?> appIdIterator, appDOIterator;
				Criteria c;
				Row r;
				DataObject dObj;
				// Each key of apps is a bundle ID and its value is the status to store; statuses
				// are stored as given.
				for (appIdIterator = apps.keys(); appIdIterator.hasNext();)
				{
					String key = (String) appIdIterator.next();
					status = (String) apps.optString(key, null);
					c = new Criteria(Column.getColumn("ADSMPMApplications", "BUNDLE_ID"), key, 0);
					dObj = CommonUtil.getPersistence().get("ADSMPMApplications", c);
					appDOIterator = dObj.getRows("ADSMPMApplications", c);
					// If no app matches, this key is skipped.
					if (appDOIterator.hasNext())
					{
						r = (Row) appDOIterator.next();
						appid = r.get("APP_ID").toString();
					}
					else
					{
						continue;
					}

					// The device lookup runs again for every key even though installationID does
					// not change. If no device matches, deviceid keeps its earlier value, which is
					// "" for the first key.
					c = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID, 0);
					dObj = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", c);
					appDOIterator = dObj.getRows("ADSMPMEnrolledDevices", c);
					if (appDOIterator.hasNext())
					{
						r = (Row) appDOIterator.next();
						deviceid = r.get("DEVICE_ID").toString();
					}

					Criteria criteria = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "APP_ID"), appid, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), deviceid, 0));

					dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", criteria);
					appDOIterator = dObj.getRows("ADSMPMDeviceVsApp");
					// Only an existing device-app link is updated; no link is created for a status
					// the device reports on its own.
					if (appDOIterator.hasNext())
					{
						Row statusRow = (Row) appDOIterator.next();
						String prevStatus = (String) statusRow.get("STATUS");
						String prevInstallationTime = statusRow.get("LAST_MODIFIED_TIME").toString();
						r = dObj.getFirstRow("ADSMPMDeviceVsApp");
						r.set("STATUS", status);
						// The modified time changes only when the status becomes Managed from
						// something else. Example: Queued to Managed stores the current time;
						// Managed to Managed keeps the stored time.
						r.set("LAST_MODIFIED_TIME", (status.equals("Managed") && !prevStatus.equals("Managed")) ? System.currentTimeMillis() : Long.valueOf(prevInstallationTime));
						r.set("LAST_SYNCED_TIME", System.currentTimeMillis());
						dObj.updateRow(r);
						CommonUtil.getPersistence().update(dObj);
					}
					CommonUtil.getPersistence().update(dObj);
				}
			}
			catch (Exception ex)
			{
				out.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
			}
		}

		/**
		 * apps and users are comma-separated ID lists, and users are stored as DEVICE_ID values.
		 * Every missing app-device pair gets a Queued row. The method returns "false" if any
		 * existing pair is already Managed or AppAlreadyInstalled. Example: apps "5,6" and device
		 * "9", with (5,9) Managed, return "false", while a missing (6,9) row is still created.
		 * Exceptions propagate to the caller.
		 */
		public static String addAppLink(String apps, String users) throws Exception
		{
			String pushApp = "true";
			// This full-table load is replaced for each pair by the filtered query inside the
			// loop.
			DataObject dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", (Criteria) null);
			String[] appsArray = apps.split(",");
			String[] usersArray = users.split(",");
			for (int i = 0; i < appsArray.length; i++)
			{
				for (int j = 0; j < usersArray.length; j++)
				{
					Criteria criteria = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "APP_ID"), appsArray[i], 0);
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), usersArray[j], 0));
					dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", criteria);
					Iterator<?> it = dObj.getRows("ADSMPMDeviceVsApp");
					if (!it.hasNext())
					{
						Row r = new Row("ADSMPMDeviceVsApp");
						r.set("APP_ID", appsArray[i]);
						r.set("DEVICE_ID", usersArray[j]);
						r.set("STATUS", "Queued");
						r.set("LAST_SYNCED_TIME", System.currentTimeMillis());
						// 0 marks "never installed"; updateAppStatus replaces it with the current
						// time when the status first becomes Managed.
						r.set("LAST_MODIFIED_TIME", 0L);
						dObj.addRow(r);
					}
					else {
						Row r = (Row) it.next();
						String status = (String) r.get("STATUS");
						// An existing link's status and times are left unchanged here; only the
						// return value is affected.
						if (status.equals("Managed") || status.equals("AppAlreadyInstalled"))
						{
							pushApp = "false";
						}
					}
					CommonUtil.getPersistence().update(dObj);
				}
			}
			return pushApp;
		}

		/**
		 * Removes a device and app link in case the app push fails
		 * @param appID - App ID
		 * @param deviceID - Device ID
		 */
		public static void removeAppLink(String appID, String deviceID)
		{
			try
			{
				Criteria crit = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "APP_ID"), appID, 0, false);
				crit = crit.and(new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), deviceID, 0, false));
				DataObject dObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", crit);
				dObj.deleteRow(dObj.getFirstRow("ADSMPMDeviceVsApp"));
				CommonUtil.getPersistence().update(dObj);
			}
			catch (Exception ex)
			{
				out.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
			}
		}

		/**
		 * Returns app details like app ID, app store id, app name and bundle ID for a particular app
		 * @param uniqueID - App store ID/ App ID of the required app
		 * @return Details of an app
		 */
		public static JSONObject getAppDetails(String uniqueID)
		{
			// uniqueID may be either an app-store ID or an internal app ID, and only the first
			// matching row is used. A non-numeric ID throws during parsing and yields an empty
			// object.
			JSONObject retValues = new JSONObject();
			try
			{
				Criteria appCrit = new Criteria(Column.getColumn("ADSMPMApplications", "APP_STORE_ID"), Long.parseLong(uniqueID), 0);
				appCrit = appCrit.or(new Criteria(Column.getColumn("ADSMPMApplications", "APP_ID"), Long.parseLong(uniqueID), 0));
				DataObject dObj = CommonUtil.getPersistence().get("ADSMPMApplications", appCrit);
				Iterator<?> it = dObj.getRows("ADSMPMApplications");
				if (it.hasNext())
				{
					Row r = (Row) it.next();
					retValues.put("APP_ID", ((Long) r.get("APP_ID")).toString());
					retValues.put("APP_NAME", (String) r.get("APP_NAME"));
					retValues.put("APP_STORE_ID", ((Long) r.get("APP_STORE_ID")).toString());
					retValues.put("BUNDLE_ID", (String) r.get("BUNDLE_ID"));
					retValues.put("PLATFORM", (String) r.get("PLATFORM"));
				}
			}
			catch (Exception ex)
			{
				out.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
			}
			return retValues;
		}

		/**
		 * Without an external server, every device that has at least one app link gets a SYNC task
		 * queued and is then pushed. If there are no such devices, the method returns wSTATUS at
		 * once. With an external server, the sync covers every enrolled device, and the reply is
		 * reduced to an sSTATUS or eSTATUS resource key.
		 */
		public static JSONObject syncAll() throws Exception
		{
			JSONObject status = new JSONObject();
			Connection connection = null;
			DataSet dataSet = null;
			try
			{
				boolean isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
				if ( !isExternalMDMServer )
				{
					SelectQuery sqDevices = new SelectQueryImpl(Table.getTable("ADSMPMDeviceVsApp"));
					sqDevices.addSelectColumn(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"));
					// Distinct makes a device with several apps appear only once in the push list.
					sqDevices.setDistinct(true);
					ArrayList<String> deviceIDList = new ArrayList<String>();
					RelationalAPI relAPI = RelationalAPI.getInstance();
					connection = relAPI.getConnection();
					dataSet = relAPI.executeQuery(sqDevices, connection);
					while (dataSet.next())
					{
						String deviceId = ((Long) dataSet.getValue("DEVICE_ID")).toString();
						deviceIDList.add(deviceId);
					}
					dataSet.close();
					if (deviceIDList.size() == 0)
					{
						status.put("wSTATUS", "ads.configuration.mdm.push.no_devices");
						return status;
					}
					String[] deviceIDS = deviceIDList.toArray(new String[deviceIDList.size()]);

					// This is the same pending-app call pushApp uses, here given a one-element app
					// list and the SYNC task type for all listed devices.
					PushManager.addPendingApps(new JSONArray().put("1"), deviceIDS, "SYNC");
					status = DeviceHandler.pushApps(deviceIDS);

				}
				else
				{
					ArrayList<String> deviceIDList = new ArrayList<String>();
					DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", (Criteria) null);
					if(!dataObject.isEmpty())
					{
						Iterator<?> it = dataObject.getRows("ADSMPMEnrolledDevices");
						while (it.hasNext())
						{
							deviceIDList.add(((Long) ((Row) it.next()).get("DEVICE_ID")).toString());
						}
					}
					String[] deviceIDS = deviceIDList.toArray(new String[deviceIDList.size()]);
					JSONObject response = PushManager.syncAppStatusExternalMDM(deviceIDS, null);
					if(response.has("sSTATUS"))
					{
						status.put("sSTATUS","ads.installation.mdm.pushmanager_settings.app_status_update.success");
					}
					else
					{
						status.put("eSTATUS","ads.installation.mdm.pushmanager_settings.app_status_update.error");
					}
				}
			}
			catch (Exception ex)
			{
				// Any failure in either branch reports a single generic error key.
				status.put("eSTATUS", "ads.configuration.mdm.push.uid_error");
				out.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
			}
			finally
			{
				// The finally block also runs on the early return when there are no devices, so
				// the connection is released on that path too.
				if (dataSet != null)
				{
					dataSet.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			}
			return status;
		}

		/**
		 * Push all apps to new additions of users
		 * @param userNames - Selected Domain users
		 * @return Callback from MDM server
		 */
		public static JSONObject syncAppsToDomain(String[] userNames, String domainName)
		{
			// Device IDs are resolved from the user names within the given domain. On the
			// external-server path only the installation status is updated, so an empty status
			// object is returned.
			JSONObject status = new JSONObject();
			try
			{
				boolean isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
				String[] deviceIds = DeviceHandler.getDeviceIds(userNames, domainName);
				if ( !isExternalMDMServer )
				{
					PushManager.addPendingApps(new JSONArray().put("1"), deviceIds, "SYNC");
					status = DeviceHandler.pushApps(deviceIds);
				}
				else
				{
					String selectedUserTokens = DeviceHandler.getInstallationIDs(deviceIds);
					PushManager.updateExternalInstallationStatus(selectedUserTokens);
				}
			}
			catch (Exception ex)
			{
				out.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
			}
			return status;
		}

		/**
		 * Get the status of app installation in i18N strings
		 * @param rb - Resource bundle
		 * @param jSTATUS - Callback from MDM server
		 * @return JsonObject consists of status in bundle-id:<status> format
		 */
		public static JSONObject getI18NStatus(ADSResourceBundle rb, JSONObject jSTATUS)
		{
			// Only the first key the iterator yields is translated. An empty input returns an
			// empty object.
			JSONObject i18nStatus = new JSONObject();
			try
			{
				Iterator<?> it = jSTATUS.keys();
				if (it.hasNext())
				{
					String key = (String) it.next();
					String status = rb.getString(jSTATUS.optString(key, null));
					i18nStatus.put(key, status);
				}
			}
			catch (Exception ex)
			{
				out.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
			}
			return i18nStatus;
		}

		/**
		 * Returns number of app installations across all devices
		 * @return Number of apps installed
		 */
		public static int getAppInstalledCount()
		{
			try
			{
				Criteria ct = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "STATUS"), new String[]
				{ "Managed", "AppAlreadyInstalled", "PromptingForUpdate", "PromptingForManagement", "Updating" }, 8);
				DataObject appDObj = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", ct);
				return (appDObj.size("ADSMPMDeviceVsApp"));
			}
			catch (Exception ex)
			{
				out.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
				return 0;
			}
		}

		/**
		 * Get number of audits done
		 * @return Number of audits done
		 */
		public static int getTotalAudits()
		{
			try
			{
				DataObject appDObj = CommonUtil.getPersistence().get("ADSMPMTaskAuditing", (Criteria) null);
				return (appDObj.size("ADSMPMTaskAuditing"));
			}
			catch (Exception ex)
			{
				out.log(Level.WARNING, Arrays.toString(ex.getStackTrace()));
				return 0;
			}
		}

	}
