/*
 * Stores and reads mobile device management data for users and their enrolled devices:
 * notification records (ADSMPMNotifiedUsers), enrolled devices (ADSMPMEnrolledDevices), per-device
 * app status (ADSMPMDeviceVsApp), audit rows and profile counts. The web-facing entry points work
 * in sequence. getSearchParams turns request parameters into a Hashtable. getConfiguredDevices or
 * getAllUserDetails pass that Hashtable to the query builders, which add filters, paging and
 * sorting, and then turn the rows into JSON pages. Pushing the app goes either through
 * PushManager's push path or, when an external MDM server is configured, through installation-id
 * lists and a background sync. The sync's results come back through handleStatusResponse. Two
 * static fields are shared: a flag that tells whether the sync thread is running, and a lazily
 * created MDMDataSource that supplies domain and user queries.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileInstallationHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles Devices related operations.
 */
public class DeviceHandler {

	private static Logger out = Logger.getLogger(DeviceHandler.class.getName());

	/**
	 * Set to true by ExternalMDMStatusThread.run once the thread starts, and set back to false in
	 * its finally block. getConfiguredDevices reads it so that it does not start an inline status
	 * sync while a background sync is running.
	 */
	public static boolean isStatusUpdateThreadRunning = false;
	
	/**
	 * Created on first use by getMDMDSInstance from the class named in the MDM_DATA_SOURCE_IMPL
	 * product parameter. It stays null if loading fails. Callers that use it then fail inside
	 * their own try blocks and fall back to their error results.
	 */
	private static MDMDataSource mdmDataSource = null;
	
	/*
	 * To return total number of records
	 */

	public static int getRecordCount(SelectQuery sqUsers, String tableName) {

		// Counts rows in one of two ways. With no query, it loads every row of tableName and
		// returns the DataObject's size for that table. With a query, it runs the query over a
		// JDBC connection from RelationalAPI and counts the DataSet rows one by one. Any exception
		// is logged and becomes -1, so a caller gets -1 rather than an error.
		java.sql.Connection connection = null;

		DataSet ds = null;
		try {

			if (sqUsers == null) {

				DataObject deviceDObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
				return deviceDObj.size(tableName);

			} else {
				// Overwrites the range on the caller's SelectQuery object with Range(1, 0).
				// getConfiguredDevices calls this only after it has read its own paged DataSet, so
				// the page already shown is unaffected, but the query object keeps this range
				// afterwards.
				sqUsers.setRange(new Range(1, 0));
				RelationalAPI relAPI = RelationalAPI.getInstance();
				connection = relAPI.getConnection();
				ds = relAPI.executeQuery(sqUsers, connection);
				int count = 0;
				while (ds.next()) {
					count = count + 1;
				}
				ds.close();

				return count;

			}

		} catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));

			return -1;

		} finally {

			try {
				// The success path may already have closed the DataSet, so it is closed here only
				// if it is still open. The connection is released here on every path, including
				// when the query threw.
				if ((ds != null) && !ds.isClosed())
					ds.close();

				if (connection != null)
					connection.close();
			} catch (Exception e) {

				out.log(Level.WARNING, e.toString());
				out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
			}
		}
	}

	/**
	 * 
	 * adds the list of users notified to the database
	 * 
	 * @param usrGuids, selected user guids
	 * 
	 * @throws Exception, raised if any error occurs
	 */
	public static void addNotifiedUsers(JSONArray usrArr, String domainName, String[] usrGuids) throws Exception {
		// Delegates with a null sendMailError. A user whose JSON carries no STATUS_MESSAGE
		// therefore gets a null status. The target catches and logs every exception, so the
		// declared Exception is not thrown in practice.
		addNotifiedUsers(usrArr, domainName, usrGuids, null);
	}

	/**
	 * 
	 * adds the list of users notified to the database
	 * 
	 * @param usrGuids, selected user guids
	 * @param sendMailError, status message used when a user has none
	 */
	public static void addNotifiedUsers(JSONArray usrArr, String domainName, String[] usrGuids, String sendMailError) {

		// Works in two passes. First, rows that already exist for any of usrGuids get one shared
		// NOTIFIED_TIME and are saved together. Second, each user in usrArr whose GUID was not
		// found gets a new row, and each user that was found has its STATUS_MESSAGE refreshed by
		// its own read and write. New rows are inserted with a single add at the end, so a failure
		// partway through keeps the first pass saved but inserts nothing.
		try {

			// Only this IN lookup decides between update and insert. usrGuids must therefore cover
			// the GUIDs in usrArr, or users that are already stored are inserted again as new
			// rows.
			Criteria crit = new Criteria(Column.getColumn("ADSMPMNotifiedUsers", "OBJECT_GUID"), usrGuids, QueryConstants.IN);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", crit);

			// One timestamp for the whole batch, so every row touched by this call, whether
			// updated or inserted, shares the same NOTIFIED_TIME.
			Long curTime = System.currentTimeMillis();
			Iterator<?> notifiedItr = dObj.getRows("ADSMPMNotifiedUsers");
			Row r = null;
			ArrayList<String> usrGuidList = new ArrayList<String>();
			while (notifiedItr.hasNext()) {
				r = (Row) notifiedItr.next();
				r.set("NOTIFIED_TIME", curTime);
				// Records which GUIDs already have a row. The second pass uses this to choose
				// between inserting a row and refreshing the status.
				usrGuidList.add((String) r.get("OBJECT_GUID"));
				dObj.updateRow(r);
			}
			CommonUtil.getPersistence().update(dObj);

			// Reuses dObj as an empty container for rows to insert. The rows fetched above were
			// already stored by the update on the previous line.
			dObj = CommonUtil.getPersistence().constructDataObject();
			JSONObject usrObj = null;
			for (int i = 0; i < usrArr.length(); i++) {
				usrObj = usrArr.getJSONObject(i);

				// optString with a null default means a user object without OBJECT_GUID is treated
				// as not yet stored, and it gets a new row with a null GUID.
				if (!usrGuidList.contains(usrObj.optString("OBJECT_GUID", null))) {
					r = new Row("ADSMPMNotifiedUsers");
					r.set("USER_NAME", usrObj.optString("USER_NAME", null));
					r.set("DOMAIN_NAME", domainName);
					r.set("OBJECT_GUID", usrObj.optString("OBJECT_GUID", null));
					// A non-null STATUS_MESSAGE in the user's JSON takes precedence. Otherwise the
					// call's sendMailError is stored, and that may be null.
					if (usrObj.has("STATUS_MESSAGE") && (usrObj.optString("STATUS_MESSAGE", null) != null)) {
						r.set("STATUS_MESSAGE", usrObj.optString("STATUS_MESSAGE", null));
					}
					else {
						r.set("STATUS_MESSAGE", sendMailError);
					}
					r.set("NOTIFIED_TIME", curTime);
					dObj.addRow(r);
				}
				else {
					// For an existing user, its row is reloaded by GUID and the new status is
					// saved on its own. This branch therefore costs one extra read and one extra
					// write per user, on top of the batch update above.
					Criteria cri = new Criteria(new Column("ADSMPMNotifiedUsers", "OBJECT_GUID"), usrObj.optString("OBJECT_GUID", null),
															QueryConstants.EQUAL);
					DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);
					// If the row disappeared between the first lookup and this one, the user's
					// status is not written.
					if (!dataObject.isEmpty()) {
						Row row = dataObject.getFirstRow("ADSMPMNotifiedUsers");
						if (usrObj.has("STATUS_MESSAGE") && (usrObj.optString("STATUS_MESSAGE", null) != null)) {
							row.set("STATUS_MESSAGE", usrObj.optString("STATUS_MESSAGE", null));
						}
						else {
							row.set("STATUS_MESSAGE", sendMailError);
						}
						dataObject.updateRow(row);
						CommonUtil.getPersistence().update(dataObject);
					}
				}	
			}
			// All rows built in the loop are inserted in one call. If usrArr held only users that
			// were already stored, the DataObject is empty here.
			CommonUtil.getPersistence().add(dObj);
		} catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * Delegates with a null sendMailError, so users without their own STATUS_MESSAGE get a null
	 * status.
	 */
	public static void addExternalNotifiedUsers(JSONArray usrArr, String mpmUserListStr, String domainName, String[] usrGuids,
			JSONObject guidUserKeyMappingObj) {
		addExternalNotifiedUsers(usrArr, mpmUserListStr, domainName, usrGuids, guidUserKeyMappingObj, null);
	}
	
	/**
	 * Does the same as addNotifiedUsers, and also stores EXTERNAL_USER_TOKEN. mpmUserListStr is
	 * JSON text whose MPM_USER_LIST object maps user keys to objects holding MPM_USER_TOKEN.
	 * guidUserKeyMappingObj maps each GUID to one of those keys, in the same GUID-to-key shape
	 * that getUserTokens returns under GUID_USERKEY_MAP.
	 */
	public static void addExternalNotifiedUsers(JSONArray usrArr, String mpmUserListStr, String domainName, String[] usrGuids,
			JSONObject guidUserKeyMappingObj, String sendMailError) {

		JSONObject mpmUserList = null;
		try {

			// With no list, tokens are left unchanged and only times and statuses are written.
			if (mpmUserListStr != null) {
				mpmUserList = new JSONObject(mpmUserListStr);
				mpmUserList = (JSONObject) mpmUserList.get("MPM_USER_LIST");
			}

			Criteria crit = new Criteria(Column.getColumn("ADSMPMNotifiedUsers", "OBJECT_GUID"), usrGuids, QueryConstants.IN);

			DataObject dObj = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", crit);

			Long curTime = System.currentTimeMillis();
			Iterator<?> notifiedItr = dObj.getRows("ADSMPMNotifiedUsers");
			Row r = null;
			ArrayList<String> usrGuidList = new ArrayList<String>();
			while (notifiedItr.hasNext()) {
				r = (Row) notifiedItr.next();
				String objGuid = (String) r.get("OBJECT_GUID");

				// The lookups use get rather than opt. A GUID with no mapped key, or a key missing
				// from MPM_USER_LIST, throws here. The outer catch then abandons the call before
				// anything in this pass is saved.
				if (mpmUserList != null) {
					String userKey = (String) guidUserKeyMappingObj.get(objGuid);
					JSONObject mpmUser = (JSONObject) mpmUserList.get(userKey);
					String token = (String) mpmUser.get("MPM_USER_TOKEN");
					r.set("EXTERNAL_USER_TOKEN", token);
				}

				r.set("NOTIFIED_TIME", curTime);
				usrGuidList.add(objGuid);
				dObj.updateRow(r); 
			}
			CommonUtil.getPersistence().update(dObj);

			dObj = CommonUtil.getPersistence().constructDataObject();
			JSONObject usrObj = null;
			for (int i = 0; i < usrArr.length(); i++) {
				usrObj = usrArr.getJSONObject(i);
				if (!usrGuidList.contains(usrObj.optString("OBJECT_GUID", null))) {

					String guid = usrObj.optString("OBJECT_GUID", null);

					r = new Row("ADSMPMNotifiedUsers");
					r.set("USER_NAME", usrObj.optString("USER_NAME", null));
					r.set("DOMAIN_NAME", domainName);
					r.set("OBJECT_GUID", guid);
					r.set("NOTIFIED_TIME", curTime);

					// The same token lookup for new users. A failure here comes after the
					// timestamp pass was saved but before any new row is inserted.
					if (mpmUserList != null) {
						String userKey = (String) guidUserKeyMappingObj.get(guid);
						JSONObject mpmUser = (JSONObject) mpmUserList.get(userKey);
						String userToken = (String) mpmUser.get("MPM_USER_TOKEN");
						r.set("EXTERNAL_USER_TOKEN", userToken);
					}
					if (usrObj.has("STATUS_MESSAGE") && (usrObj.optString("STATUS_MESSAGE", null) != null)) {
						r.set("STATUS_MESSAGE", usrObj.optString("STATUS_MESSAGE", null));
					}
					else {
						r.set("STATUS_MESSAGE", sendMailError);
					}
					dObj.addRow(r);
				}
				else {
					// The token for an existing row was already set in the first pass, so only the
					// status is written here.
					Criteria cri = new Criteria(new Column("ADSMPMNotifiedUsers", "OBJECT_GUID"), usrObj.optString("OBJECT_GUID", null),
															QueryConstants.EQUAL);
					DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);
					if (!dataObject.isEmpty()) {
						Row row = dataObject.getFirstRow("ADSMPMNotifiedUsers");
						if (usrObj.has("STATUS_MESSAGE") && (usrObj.optString("STATUS_MESSAGE", null) != null)) {
							row.set("STATUS_MESSAGE", usrObj.optString("STATUS_MESSAGE", null));
						}
						else {
							row.set("STATUS_MESSAGE", sendMailError);
						}
						dataObject.updateRow(row);
						CommonUtil.getPersistence().update(dataObject);
					}
				}
			}
			CommonUtil.getPersistence().add(dObj);
		} catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * checks whether the given user has an enrolled device
	 * 
	 * @param domainName, domain of the user
	 * @param userName, login name of the user
	 * @return 0 if a device is enrolled, 1 otherwise
	 */

	public static int isEnrolledDevice(String domainName, String userName) {

		// Uses an inverted convention: 0 means at least one enrolled device exists and 1 means
		// none. Errors also return 1, so a caller cannot tell a failed lookup from a user with no
		// device.
		try {

			// The inner join on LOGIN_ID = USER_ID means only logins that have at least one
			// ADSMPMEnrolledDevices row produce device rows. The size check below relies on that.
			SelectQuery sqUsers = new SelectQueryImpl(Table.getTable("AaaLogin"));
			sqUsers.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			sqUsers.addSelectColumn(Column.getColumn("ADSMPMEnrolledDevices", "*"));
			sqUsers.addJoin(new Join("AaaLogin", "ADSMPMEnrolledDevices", new String[] { "LOGIN_ID" }, new String[] { "USER_ID" },
									Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL, false);
			crit = crit.and(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);
			sqUsers.setCriteria(crit);
			DataObject usersDObj = CommonUtil.getPersistence().get(sqUsers);

			boolean is_enrolled = usersDObj.size("ADSMPMEnrolledDevices") > 0 ? true : false;

			if (is_enrolled) {
				return 0;
			}

			return 1;

		} catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}

		return 1;
	}

	/**
	 * 
	 * @param loginId,
	 *            current user's loginId
	 * @return domain names for the current user
	 */
	public static JSONArray getDomainDetails(Long loginId) {
		// Delegates to the data source. If the data source is missing or its call fails, an empty
		// array is returned instead.
		JSONArray domainDetails = new JSONArray();
		try {

			return getMDMDSInstance().getDomainList(loginId);

		}

		catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}

		return domainDetails;
	}

	/**
	 * adds the device to the DB
	 * 
	 * @param command,
	 *            token and pushMagic of the device to be added
	 * @param installationID,
	 *            installation id of the device
	 * @throws Exception,
	 *             raised if any error occurs
	 */
	public static void addDeviceToDb(JSONObject command, String installationID) throws Exception {
		// Completes an enrollment for an installation id. It reads the pending "user-@-domain"
		// entry from IOSProfileInstallationHandler.iIDUSERMAPING and looks the user up in the
		// domain's user table to get a display name. It then inserts or updates the device row,
		// matched by device token, and finally queues and pushes the app. Errors are logged, not
		// thrown.
		try {
			out.log(Level.INFO, "addDevicetoDB is being called");
			String token = command.optString("Token", null);
			String pushMagic = command.optString("PushMagic", null);
			JSONObject iIDUSERMAPING = IOSProfileInstallationHandler.iIDUSERMAPING;
			Criteria c = null;
			String userDomainName = iIDUSERMAPING.optString(installationID);
			// For example, "jdoe-@-corp.example.com" splits into "jdoe" and "corp.example.com". If
			// the mapping has no entry, optString gives "", the split yields one element, and
			// reading index 1 throws. The catch then logs it and nothing is stored.
			String[] userName_domainName_split = userDomainName.split("-@-");
			String userName = userName_domainName_split[0];
			String domainName = userName_domainName_split[1];
			// Turns the domain into its user table name, dots and hyphens becoming underscores; for
			// example "corp.example.com" becomes "CORP_EXAMPLE_COM_Users".
			String domainUserTable = getDomainUserTableName(domainName);
			c = new Criteria(Column.getColumn(domainUserTable, "SAM_ACCOUNT_NAME"), userName, QueryConstants.EQUAL);
			DataObject dObj1 = CommonUtil.getPersistence().get(domainUserTable, c);
			// The display name falls back to the account name when the domain table has no
			// DISPLAY_NAME. That name is stored as DEVICE_NAME.
			String displayName = userName;
			CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
			Iterator<?> it1 = dObj1.getRows(domainUserTable, c);

			// Nothing is stored or pushed unless the account exists in the domain's user table.
			// Otherwise the method returns without any effect.
			if (it1.hasNext()) {
				Row r1 = (Row) it1.next();
				if (r1.get("DISPLAY_NAME") == null)
					displayName = userName;
				else {
					displayName = r1.get("DISPLAY_NAME").toString();
				}
				c = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
				DataObject dObj2 = CommonUtil.getPersistence().get("AaaLogin", c);
				// Matching by DEVICE_TOKEN means a device that enrolls again under a new
				// installation id updates its existing row instead of adding a second one.
				Criteria devCrit = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "DEVICE_TOKEN"), token, QueryConstants.EQUAL);
				DataObject deviceDObj = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", devCrit);
				Iterator<?> it2 = dObj2.getRows("AaaLogin", c);
				Row r3;
				Row r2;

				// If no AaaLogin row exists, no device row is written and the mapping entry stays.
				// The push below still runs with whatever getDeviceDetails finds for this
				// installation id.
				if (it2.hasNext()) {
					r3 = (Row) it2.next();
					r2 = new Row("ADSMPMEnrolledDevices");
					r2.set("USER_ID", r3.get("LOGIN_ID"));
					r2.set("PUSH_MAGIC", pushMagic);
					r2.set("DEVICE_NAME", displayName);
					r2.set("DEVICE_TOKEN", token);
					r2.set("INSTALLATION_ID", installationID);
					if (deviceDObj.isEmpty()) {
						r2.set("ENROLLED_TIME", Long.valueOf(System.currentTimeMillis()));
						deviceDObj.addRow(r2);
						CommonUtil.getPersistence().add(deviceDObj);
					}
					else {
						// Keeps the existing DEVICE_ID and ENROLLED_TIME, so the row is replaced
						// in place and the original enrollment time is kept.
						Row row = deviceDObj.getFirstRow("ADSMPMEnrolledDevices");
						r2.set("DEVICE_ID", row.get("DEVICE_ID"));
						r2.set("ENROLLED_TIME", row.get("ENROLLED_TIME"));
						deviceDObj.updateRow(r2);
						CommonUtil.getPersistence().update(deviceDObj);
					}
					// The pending mapping entry is removed only after the row has been stored, so
					// an exception above leaves it in place.
					iIDUSERMAPING.remove(installationID);
				}

				// start: Push applications
				String deviceID = getDeviceDetails(installationID).optString("DEVICE_ID", null);
				out.log(Level.INFO, "Installing ADSelfServicePlus app on device - " + deviceID);
				// Both pending entries for app "1", DEVICEINFO and install, are queued before
				// pushApps sends the push for this single device.
				PushManager.addPendingApps(new JSONArray().put("1"), new String[] { deviceID }, "DEVICEINFO");
				PushManager.addPendingApps(new JSONArray().put("1"), new String[] { deviceID }, "install");
				pushApps(new String[] { deviceID });

			}

		} catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * updateDeviceName
	 * 
	 * @param installationID,
	 *            installation id of the device
	 * @param deviceName,
	 *            new name of the device
	 */

	public static void updateDeviceName(String installationID, String deviceName) {
		try {
			// If no device has this installation id, the failure is caught and logged, and the
			// call has no effect.
			Criteria c = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", c);
			Row updateRow = dObj.getFirstRow("ADSMPMEnrolledDevices");
			updateRow.set("DEVICE_NAME", deviceName);
			dObj.updateRow(updateRow);
			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}

	}

	/**
	 * removeDeviceFromDB
	 * 
	 * @param installationID,
	 *            installation id of the device to be removed
	 * @throws Exception,
	 *             raised if any error occurs
	 */
	public static JSONObject removeDeviceFromDB(JSONObject command, String installationID) throws Exception {
		// Deletes the ADSMPMEnrolledDevices rows that match the installation id, using a criteria
		// delete, and always returns an empty JSONObject. The command argument is not read. All
		// errors are logged here, so the declared Exception is never thrown.
		JSONObject jstatus = new JSONObject();
		try {
			String userid = "";
			Criteria c = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", c);
			Iterator<?> it = dObj.getRows("ADSMPMEnrolledDevices", c);
			if (it.hasNext()) {
				Row r = (Row) it.next();
				userid = r.get("USER_ID").toString();
			}
			CommonUtil.getPersistence().delete(c);

		} catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return jstatus;
	}

	/**
	 * getConfiguredUsers
	 * 
	 * @param domainName,
	 *            domain whose users with enrolled devices are returned
	 * @return login names of the users with enrolled devices
	 */
	private static ArrayList<String> getConfiguredUsers(String domainName) {
		// Returns the login names in domainName that have at least one enrolled device, found
		// through the inner join. On error the list is empty, and callers treat that as "no
		// configured users".
		ArrayList<String> jArr = new ArrayList<String>();
		try {
			Row r;
			SelectQuery sqLink = new SelectQueryImpl(Table.getTable("AaaLogin"));
			sqLink.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
			sqLink.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			sqLink.addJoin(new Join("AaaLogin", "ADSMPMEnrolledDevices", new String[] { "LOGIN_ID" }, new String[] { "USER_ID" },
									Join.INNER_JOIN));
			DataObject userDO = CommonUtil.getPersistence().get(sqLink);
			Iterator<Row> it = userDO.getRows("AaaLogin");
			while (it.hasNext()) {
				r = it.next();
				jArr.add(r.get("NAME").toString());

			}

		} catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}

		return jArr;
	}

	/**
	 * pushes the application to the devices of the given users
	 * 
	 * @param userNames, login names of the users
	 * @param domainName, domain of the users
	 */
	public static void pushAppsToDomain(String[] userNames, String domainName) {
		try {
			// With an external MDM server, the devices are turned into a comma-separated
			// installation-id list for PushManager.pushAppExternalMDM. Otherwise app "1" is queued
			// as install and DEVICEINFO and pushed directly.
			boolean isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
			// A null userNames would select every enrolled device in the domain, as getDeviceIds
			// shows.
			String[] devArr = getDeviceIds(userNames, domainName);
			if (isExternalMDMServer) {
				String selectedUserTokens = getInstallationIDs(devArr);
				PushManager.pushAppExternalMDM(new JSONArray().put("1"), selectedUserTokens);
			}
			else {
				PushManager.addPendingApps(new JSONArray().put("1"), devArr, "install");
				PushManager.addPendingApps(new JSONArray().put("1"), devArr, "DEVICEINFO");
				pushApps(devArr);
			}
		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * pushApps Retrieves device information from device_ids and push the
	 * applications to the devices.
	 * 
	 * @param selectedUsersArray
	 *            , device ids or installation ids of the devices
	 * @jSTATUS, status returned by the push
	 * @throws Exception
	 */
	public static JSONObject pushApps(String[] selectedUsersArray) throws Exception {
		// The entries may be device ids or installation ids. getDeviceDetails picks the column by
		// whether each entry parses as a Long. An entry that matches nothing adds an empty object,
		// because putting a null value into a JSONObject stores no key.
		JSONObject jSTATUS = new JSONObject();
		JSONArray mobdetails = new JSONArray();
		JSONObject mobapp = new JSONObject();
		try {

			for (Integer i = 0; i < selectedUsersArray.length; i++) {
				mobapp = new JSONObject();
				JSONObject appDetails = getDeviceDetails(selectedUsersArray[i]);
				mobapp.put("PUSH_MAGIC", appDetails.optString("PUSH_MAGIC", null));
				mobapp.put("DEVICE_TOKEN", appDetails.optString("DEVICE_TOKEN", null));
				mobapp.put("INSTALL_ID", appDetails.optString("INSTALLATION_ID", null));
				mobdetails.put(mobapp);
			}

			// All devices go to PushManager in one call, and its result is returned. If building
			// the list fails, an empty JSONObject is returned instead.
			jSTATUS = PushManager.pushApplication(mobdetails);
		} catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return jSTATUS;

	}

	/**
	 * 
	 *
	 * @param installationID udid, platform device details, the task which is
	 * executed
	 */
	public static void addTaskAudit(String installationID, String platform, String task) {

		// Writes one audit row for the user and device found by installation id, always with
		// STATUS_MESSAGE "success". If the id matches no enrolled device that has a login, nothing
		// is written.
		try {
			SelectQuery joinQuery = new SelectQueryImpl(Table.getTable("ADSMPMEnrolledDevices"));
			joinQuery.addSelectColumn(Column.getColumn("ADSMPMEnrolledDevices", "*"));
			joinQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			joinQuery.addJoin(new Join("ADSMPMEnrolledDevices", "AaaLogin", new String[] { "USER_ID" }, new String[] { "LOGIN_ID" },
									Join.INNER_JOIN));
			joinQuery.setCriteria(new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID, QueryConstants.EQUAL,
										false));
			DataObject tempDObj = CommonUtil.getPersistence().get(joinQuery);
			Iterator<?> userIt = tempDObj.getRows("AaaLogin");
			Iterator<?> deviceIt = tempDObj.getRows("ADSMPMEnrolledDevices");

			if (userIt.hasNext() && deviceIt.hasNext()) {
				Row userRow = (Row) userIt.next();
				Row deviceRow = (Row) deviceIt.next();
				String userName = userRow.get("NAME").toString();
				String domainName = userRow.get("DOMAINNAME").toString();
				String deviceName = deviceRow.get("DEVICE_NAME").toString();

				// The full ADSMPMTaskAuditing table is read only to get a DataObject to add the
				// new row to. The update call then stores that added row.
				DataObject auditObj = CommonUtil.getPersistence().get("ADSMPMTaskAuditing", (Criteria) null);

				Row auditRecord = new Row("ADSMPMTaskAuditing");
				auditRecord.set("USER_NAME", userName);
				auditRecord.set("DOMAIN_NAME", domainName);
				auditRecord.set("DEVICE_NAME", deviceName);
				auditRecord.set("PLATFORM", platform);
				auditRecord.set("TASK", task);
				auditRecord.set("STATUS_MESSAGE", "success");
				auditObj.addRow(auditRecord);

				CommonUtil.getPersistence().update(auditObj);
			}
		} catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * getDeviceDetails Retrieves device details.
	 * 
	 * @param uniqueID device id or installation id of the device for which details to be fetched
	 * @jObj, containing device details
	 * @throws Exception
	 */
	public static JSONObject getDeviceDetails(String uniqueID) throws Exception {
		Row r;
		JSONObject jObj = new JSONObject();
		try {
			DataObject dObj = null;
			Criteria criteria;
			try {
				// Parsing only chooses the column, and the parsed value is discarded. A string
				// such as "42" is matched against DEVICE_ID, while "abc-123" is matched against
				// INSTALLATION_ID. An installation id made only of digits is therefore searched as
				// a device id.
				new Long(uniqueID);
				criteria = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "DEVICE_ID"), uniqueID, QueryConstants.EQUAL);
			} catch (NumberFormatException numE) {
				criteria = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"), uniqueID, QueryConstants.EQUAL);
			}
			dObj = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", criteria);
			// Only the first match is used. With no match the returned JSONObject is empty, and
			// callers reading it with optString get null.
			Iterator<?> it = dObj.getRows("ADSMPMEnrolledDevices", criteria);
			if (it.hasNext()) {
				r = (Row) it.next();
				jObj.put("PUSH_MAGIC", (String) r.get("PUSH_MAGIC"));
				jObj.put("INSTALLATION_ID", (String) r.get("INSTALLATION_ID"));
				jObj.put("DEVICE_TOKEN", (Object) r.get("DEVICE_TOKEN"));
				jObj.put("DEVICE_ID", (Object) r.get("DEVICE_ID"));
			}
		} catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return jObj;
	}

	/**
	 * getConfiguredDevices Retrieves devices that are configured
	 * 
	 * @param searchProps List of search parameters
	 * @param request    , object containing request object
	 * @jObj, containing devices that are configured
	 * @throws Exception
	 */
	public static JSONObject getConfiguredDevices(Hashtable<String, Object> searchProps, HttpServletRequest request) throws Exception {
		
		// Builds one page of the device list. It reads filters from the DEVICE_LIST_FILTERS
		// request parameter into searchProps and may start an external MDM status sync. It then
		// runs the paged query from getSelectQueryForDevices. For each device it picks the first
		// ADSMPMDeviceVsApp row that fits the TYPE filter to fill in app status and times.
		// Exceptions are printed, and whatever jObj holds at that point is returned.
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject jObj = new JSONObject();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			request.getSession();
			Credential cred = AuthUtil.getUserCredential();
			Long loginId = Long.valueOf((cred != null) ? cred.getLoginId().longValue() : 1L);
			// Every device-to-app link is loaded once. The per-device loop below filters this
			// DataObject in memory instead of running a query for each device.
			SelectQuery sqLink = new SelectQueryImpl(Table.getTable("ADSMPMDeviceVsApp"));
			sqLink.addSelectColumn(Column.getColumn("ADSMPMDeviceVsApp", "*"));
			sqLink.setCriteria((Criteria) null);

			JSONObject deviceListProps = (!StrUtil.isEmpty(request.getParameter("DEVICE_LIST_FILTERS"))) ? new JSONObject(
								request.getParameter("DEVICE_LIST_FILTERS"))
					: new JSONObject();

			// optString without a default gives "" when the key is absent, which StrUtil.isEmpty
			// treats as no username filter.
			String searchUserName = deviceListProps.optString("USER_NAME");
			Long startDateEnrolled = Long.valueOf(deviceListProps.optLong("START_DATE_ENROLLED", 0L));
			Long endDateEnrolled = Long.valueOf(deviceListProps.optLong("END_DATE_ENROLLED", 0L));
			Long startDateInstalled = Long.valueOf(deviceListProps.optLong("START_DATE_INSTALLED", 0L));
			Long endDateInstalled = Long.valueOf(deviceListProps.optLong("END_DATE_INSTALLED", 0L));
			// TYPE defaults to "all". Any other value that none of the branches below name adds no
			// status filter when link rows are matched.
			String type = ((deviceListProps.opt("TYPE") != null) ? deviceListProps.optString("TYPE", null) : "all");
			// Used only to pick devices for the external sync. The device query itself takes the
			// domain from searchProps.
			String domainName = (!StrUtil.isEmpty(request.getParameter("DOMAIN_NAME"))) ? request.getParameter("DOMAIN_NAME") : "";
			Row r = null;
			String platform = rb.getString("ads.configuration.mdm.devices.platform.ios");
			boolean isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();

			boolean isFilterApplied = false;
			if (!StrUtil.isEmpty(searchUserName)) {
				searchProps.put("SEARCH_USERNAME", searchUserName);
				isFilterApplied = true;
			}
			// A date range applies only when both ends are positive, so a start date given without
			// an end date is ignored.
			if (startDateEnrolled.longValue() > 0L && endDateEnrolled.longValue() > 0L) {
				searchProps.put("START_DATE_ENROLLED", startDateEnrolled);
				searchProps.put("END_DATE_ENROLLED", endDateEnrolled);
				isFilterApplied = true;
			}
			if (startDateInstalled.longValue() > 0L && endDateInstalled.longValue() > 0L) {
				searchProps.put("START_DATE_INSTALLED", startDateInstalled);
				searchProps.put("END_DATE_INSTALLED", endDateInstalled);
				isFilterApplied = true;
			}
			if (isExternalMDMServer) {
				int nSyncOnLoad;
				String[] deviceIds = getDeviceIds(null, domainName);
				// At most 25 devices are synced during the page load. With 60 devices, for
				// example, the first 25 installation ids are synced now and the remaining 35 go to
				// a background thread.
				nSyncOnLoad = 25;
				
				// Any row in ADSMPMRestrictedDevices forces a sync, even with filters applied or a
				// thread running. handleStatusResponse empties that table when a response carries
				// DISENROLLMENT_STATUS true.
				boolean isDisenrollmentNeeded = !(CommonUtil.getPersistence().get("ADSMPMRestrictedDevices", (Criteria) null).isEmpty());
				
				// Without that, a sync happens only for the unfiltered "all" view, when no sync
				// thread is running, at least one device exists and the request has no CLEAR
				// parameter.
				boolean isStatusRequestNeeded = (!isFilterApplied && type.equalsIgnoreCase("all") && !isStatusUpdateThreadRunning
									&& deviceIds.length > 0 && request.getParameter("CLEAR") == null)
						|| isDisenrollmentNeeded;

				if (isStatusRequestNeeded) {
					String installationIds = new String();
					boolean isThreadStartNeeded = false;
					if (deviceIds.length > nSyncOnLoad) {
						installationIds = getInstallationIDs(Arrays.copyOfRange(deviceIds, 0, nSyncOnLoad));
						deviceIds = Arrays.copyOfRange(deviceIds, nSyncOnLoad, deviceIds.length);
						isThreadStartNeeded = true;
					} else {
						installationIds = getInstallationIDs(deviceIds);
					}
					out.log(Level.INFO, "Syncing device and app data from the MDM Server ...");
					PushManager.updateExternalInstallationStatus(installationIds);
					if (isThreadStartNeeded) {
						out.log(Level.INFO, "Going to start MDM datasync thread ...");
						// An instance is created because ExternalMDMStatusThread is an inner
						// class, and startStatusThread is an instance method that constructs it.
						new DeviceHandler().startStatusThread(getInstallationIDs(deviceIds));
					}
				}
			}
			
			// searchProps now holds the filters added above, so those puts must stay before this
			// call.
			SelectQuery sqDevices = getSelectQueryForDevices(searchProps);
			DataObject deviceLinkDObj = CommonUtil.getPersistence().get(sqLink);
			DataObject appDObj = CommonUtil.getPersistence().get("ADSMPMApplications", (Criteria) null);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sqDevices, connection);
			JSONArray deviceDetails = new JSONArray();
			int numofRecords = 0;
			while (dataSet.next()) {
				String deviceName = dataSet.getValue("DEVICE_NAME").toString();
				String deviceid = dataSet.getValue("DEVICE_ID").toString();
				String userName = dataSet.getValue("NAME").toString();
				Long enrolledTime = (Long) dataSet.getValue("ENROLLED_TIME");
				JSONObject oneRecord = new JSONObject();
				
				// Narrows the in-memory links to this device. installed and not_installed use the
				// same seven statuses with IN and NOT_IN, so every status falls into exactly one
				// of those two views.
				Criteria linkCriteria = new Criteria(Column.getColumn("ADSMPMDeviceVsApp", "DEVICE_ID"), deviceid, QueryConstants.EQUAL);
				if (type.equalsIgnoreCase("installed")) {
					linkCriteria = linkCriteria.and(new Criteria(new Column("ADSMPMDeviceVsApp", "STATUS"), new String[] { "Managed",
										"AppAlreadyInstalled", "PromptingForUpdate", "PromptingForUpdateLogin", "PromptingForManagement",
										"Updating", "UserInstalledApp" }, QueryConstants.IN));
				} else if (type.equalsIgnoreCase("not_installed")) {
					linkCriteria = linkCriteria.and(new Criteria(new Column("ADSMPMDeviceVsApp", "STATUS"), new String[] { "Managed",
										"AppAlreadyInstalled", "PromptingForUpdate", "PromptingForUpdateLogin", "PromptingForManagement",
										"Updating", "UserInstalledApp" }, QueryConstants.NOT_IN));
				} else if (type.equalsIgnoreCase("uninstalled")) {
					linkCriteria = linkCriteria.and(new Criteria(new Column("ADSMPMDeviceVsApp", "STATUS"),
										new String[] { "ManagedButUninstalled" }, QueryConstants.IN));
				} else if (type.equalsIgnoreCase("queued")) {
					linkCriteria = linkCriteria.and(new Criteria(new Column("ADSMPMDeviceVsApp", "STATUS"), new String[] { "Prompting", "PromptingForLogin", "Installing", "Queued" }, QueryConstants.IN));
				} else if (type.equalsIgnoreCase("cancelled")) {
					linkCriteria = linkCriteria.and(new Criteria(new Column("ADSMPMDeviceVsApp", "STATUS"), new String[] { "ManagementRejected", "UpdateRejected", "UserRejected" }, QueryConstants.IN));
				} else if (type.equalsIgnoreCase("failure")) {
					linkCriteria = linkCriteria.and(new Criteria(new Column("ADSMPMDeviceVsApp", "STATUS"), new String[] { "Unknown", "Failed" }, QueryConstants.IN));
				}
				// Only the first matching link row is used, so a device with several link rows
				// shows a single app status.
				Iterator<?> deviceLinkIterator = deviceLinkDObj.getRows("ADSMPMDeviceVsApp", linkCriteria);
				// Devices with a matching link get full app details. A device without one is
				// listed, without app fields, only in the "all" view and is skipped otherwise.
				// numofRecords can therefore be smaller than the page size.
				if (deviceLinkIterator.hasNext()) {
					oneRecord.put("USER_NAME", userName);
					oneRecord.put("DEVICE_ID", deviceid);
					oneRecord.put("PLATFORM", platform);
					oneRecord.put("DEVICE_NAME", deviceName);
					r = (Row) deviceLinkIterator.next();
					String appid = r.get("APP_ID").toString();
					Criteria appsCrit = new Criteria(Column.getColumn("ADSMPMApplications", "APP_ID"), appid, QueryConstants.EQUAL);
					Iterator<?> appsIterator = appDObj.getRows("ADSMPMApplications", appsCrit);
					if (appsIterator.hasNext()) {
						Row appsRow = (Row) appsIterator.next();
						oneRecord.put("APP_ICON_URL", appsRow.get("APP_ICON_URL").toString());
						oneRecord.put("APP_NAME", "CalvoDex ADSelfServicePlus");
					}

					// APP_STATUS is a resource key, not translated text. For example, a STATUS of
					// "Managed" becomes
					// "ads.configuration.mdm.devices.installation_status.managed".
					String i18nstr = "ads.configuration.mdm.devices.installation_status." + r.get("STATUS").toString().toLowerCase();
					String lastSyncedTime = r.get("LAST_MODIFIED_TIME").toString();
					oneRecord.put("APP_STATUS", i18nstr);
					oneRecord.put("SYNCED_TIME", rb.getString("ads.configuration.mdm.devices.last_synced") + " " + getTimeinCustomFormat(Long.valueOf(r.get("LAST_SYNCED_TIME").toString()), request));
					// lastSyncedTime holds LAST_MODIFIED_TIME here. A stored "0" is passed through
					// as "0" rather than formatted as a date.
					oneRecord.put("INSTALLATION_TIME", lastSyncedTime.equals("0") ? "0" : getTimeinCustomFormat(Long.valueOf(lastSyncedTime), request));
					oneRecord.put("ENROLLED_TIME", (enrolledTime != null) ? getTimeinCustomFormat(enrolledTime, request) : "-");
					deviceDetails.put(oneRecord);
					numofRecords++;
				} else if (type.equalsIgnoreCase("all")) {
					oneRecord.put("DEVICE_ID", deviceid);
					oneRecord.put("PLATFORM", platform);
					oneRecord.put("DEVICE_NAME", deviceName);
					oneRecord.put("USER_NAME", userName);
					oneRecord.put("ENROLLED_TIME", (enrolledTime != null) ? getTimeinCustomFormat(enrolledTime, request) : "-");
					deviceDetails.put(oneRecord);
					numofRecords++;
				}
			}
			jObj.put("DEVICE_LIST", deviceDetails);
			// The total is computed from the same query object after its page has been read.
			// getRecordCount replaces that query's range, and it returns -1 on failure.
			int totalRecords = getRecordCount(sqDevices, "ADSMPMEnrolledDevices");
			setRequestAttributes(searchProps, numofRecords, totalRecords, jObj);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {

				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return jObj;
	}

	/**
	 * getSelectQueryForDevices Retrieves SelectQuery which will retrieve all the
	 * configured devices
	 * 
	 * @param searchCriteria List of search parameters
	 * @SelectQuery, containing the select query for retrieving the devices which
	 *               are configured
	 */
	private static SelectQuery getSelectQueryForDevices(Hashtable<?, ?> searchCriteria) {
		// Builds the paged device query from searchCriteria. Any exception returns null, for
		// example a domain name that getDomainTableName rejects or a missing START_INDEX.
		try {

			String domainUserTable = getDomainUserTableName((String) searchCriteria.get("DOMAIN_NAME"));
			SelectQuery sqUsers = null;
			// START_INDEX and NUM_OF_OBJECTS are required here. getSearchParams fills both unless
			// parsing them failed.
			int startIndex = Integer.parseInt(searchCriteria.get("START_INDEX").toString());
			int numOfObjects = Integer.parseInt(searchCriteria.get("NUM_OF_OBJECTS").toString());

			String[] samNames = new String[0];
			boolean isOUFilterApplied = false;

			// An OU or group selection is turned into a list of SAM account names from the data
			// source, and devices are later restricted to logins with those names.
			if (searchCriteria.get("OU_LIST") != null || searchCriteria.get("GROUP_LIST") != null) {
				isOUFilterApplied = true;
				Hashtable queryData = new Hashtable();
				queryData.put("DOMAIN_NAME", (String) searchCriteria.get("DOMAIN_NAME"));
				if (searchCriteria.get("OU_LIST") != null) {
					queryData.put("OU_LIST", (ArrayList) searchCriteria.get("OU_LIST"));
				}
				if (searchCriteria.get("GROUP_LIST") != null) {
					queryData.put("GROUP_GUID_LIST", (ArrayList) searchCriteria.get("GROUP_LIST"));
				}
				// The data source is given -1 for both paging values. Paging is applied to the
				// device query itself further down.
				queryData.put("START_INDEX", Integer.valueOf(-1));
				queryData.put("NUM_OF_OBJECTS", Integer.valueOf(-1));

				ArrayList<Properties> userList = getMDMDSInstance().getUsersList(queryData);
				if (userList != null && userList.size() > 0) {
					samNames = new String[userList.size()];

					int i = 0;
					for (Properties p : userList) {
						String samName = p.getProperty("SAM_ACCOUNT_NAME");
						samNames[i++] = samName;
					}
				}
			}

			sqUsers = new SelectQueryImpl(Table.getTable("ADSMPMEnrolledDevices"));

			sqUsers.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			sqUsers.addSelectColumn(Column.getColumn("ADSMPMEnrolledDevices", "*"));

			// The left joins keep devices that have no login or app link row. The inner join to
			// the domain user table keeps only logins whose NAME matches a SAM_ACCOUNT_NAME in
			// that domain's table.
			sqUsers.addJoin(new Join("ADSMPMEnrolledDevices", "AaaLogin", new String[] { "USER_ID" }, new String[] { "LOGIN_ID" },
									Join.LEFT_JOIN));

			sqUsers.addJoin(new Join("ADSMPMEnrolledDevices", "ADSMPMDeviceVsApp", new String[] { "DEVICE_ID" }, new String[] { "DEVICE_ID" },
									Join.LEFT_JOIN));

			sqUsers.addJoin(new Join("AaaLogin", domainUserTable, new String[] { "NAME" }, new String[] { "SAM_ACCOUNT_NAME" },
									Join.INNER_JOIN));
			// setCriteria here replaces any earlier criteria with the domain match. Every later
			// filter is ANDed onto it.
			sqUsers.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),
								(searchCriteria.get("DOMAIN_NAME").toString()), QueryConstants.EQUAL, false));
			if (isOUFilterApplied) {
				sqUsers.setCriteria(sqUsers.getCriteria()
						.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), samNames, QueryConstants.IN, false)));
			}
			if (searchCriteria.containsKey("SEARCH_STRING")) {
				// The search term is wrapped in asterisks for the LIKE match, so "ipad" becomes
				// "*ipad*".
				sqUsers.setCriteria(sqUsers.getCriteria().and(new Criteria(
						Column.getColumn("ADSMPMEnrolledDevices", "DEVICE_NAME"), "*" + searchCriteria.get("SEARCH_STRING").toString() + "*",
						QueryConstants.LIKE, false)));
			}
			if (searchCriteria.containsKey("SEARCH_USERNAME")) {
				sqUsers.setCriteria(sqUsers.getCriteria().and(new Criteria(Column.getColumn("AaaLogin", "NAME"),
									"*" + searchCriteria.get("SEARCH_USERNAME").toString() + "*", QueryConstants.LIKE, false)));
			}
			if (searchCriteria.containsKey("START_DATE_ENROLLED") && searchCriteria.containsKey("END_DATE_ENROLLED")) {
				// Enrollment bounds go through convertUTCToLocal before the BETWEEN comparison on
				// ENROLLED_TIME.
				Long startTime = convertUTCToLocal((Long) searchCriteria.get("START_DATE_ENROLLED")); 
				Long endTime = convertUTCToLocal((Long) searchCriteria.get("END_DATE_ENROLLED"));
				sqUsers.setCriteria(sqUsers.getCriteria().and(
									new Criteria(new Column("ADSMPMEnrolledDevices", "ENROLLED_TIME"), new Long[] { startTime, endTime },
											QueryConstants.BETWEEN)));
			}
			if (searchCriteria.containsKey("START_DATE_INSTALLED") && searchCriteria.containsKey("END_DATE_INSTALLED")) {
				Long startTime = convertUTCToLocal((Long) searchCriteria.get("START_DATE_INSTALLED"));
				Long endTime = convertUTCToLocal((Long) searchCriteria.get("END_DATE_INSTALLED")); 
				// The installed-date range filters on LAST_MODIFIED_TIME of the app link table,
				// the same value getConfiguredDevices shows as INSTALLATION_TIME.
				sqUsers.setCriteria(sqUsers.getCriteria().and(
									new Criteria(new Column("ADSMPMDeviceVsApp", "LAST_MODIFIED_TIME"), new Long[] { startTime, endTime },
											QueryConstants.BETWEEN)));
			}
			if (searchCriteria.containsKey("SORT_COLUMN")) {
				String SortCol = searchCriteria.get("SORT_COLUMN").toString();
				boolean isAsc = true;
				if (searchCriteria.containsKey("ASCENDING")) {
					String strIsAsc = searchCriteria.get("ASCENDING").toString();
					isAsc = strIsAsc.equalsIgnoreCase("true") ? true : false;
				}
				// A sort column is used only if it consists of letters, digits and underscores.
				// "DEVICE_NAME" sorts on ADSMPMEnrolledDevices, "SAM_ACCOUNT_NAME" sorts on the
				// domain user table, and any other valid name sorts on AaaLogin. A value such as
				// "NAME desc" is silently ignored.
				if (isIdentifier(SortCol)) {
					sqUsers.addSortColumn(new SortColumn(SortCol.equalsIgnoreCase("device_name") ? "ADSMPMEnrolledDevices" : SortCol
										.equalsIgnoreCase("SAM_ACCOUNT_NAME") ? domainUserTable : "AaaLogin", SortCol, isAsc));
				}
			}
			// The DEVICE_ID ascending sort is added after any requested sort, so it only orders
			// rows that tie on the requested column.
			sqUsers.setRange(new Range(startIndex, numOfObjects));
			sqUsers.addSortColumn(new SortColumn("ADSMPMEnrolledDevices", "DEVICE_ID", true));

			return sqUsers;
		}

		catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));

			return null;
		}
	}

	/**
	 * getDomainGroupTableName Retrieves the domain group table name with the given
	 * domain name
	 * 
	 * @param domainName domain name string
	 * @String, domain group table name
	 */
	public static String getDomainGroupTableName(String domainName) throws Exception {
		// For example, "corp.example.com" gives "CORP_EXAMPLE_COM_Groups".
		return getDomainTableName(domainName) + "_Groups";
	}

	/**
	 * getDomainTableName Retrieves the domain table name with the given domain name
	 * 
	 * @param domainName domain name string
	 * @String, domain table name
	 */
	public static String getDomainTableName(String domainName) throws Exception {
		// Upper-cases the domain and turns each '-' or '.' into '_', so "my-corp.local" becomes
		// "MY_CORP_LOCAL". A null domain name throws NullPointerException here.
		String sidTableName = domainName.toUpperCase();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < sidTableName.length(); i++) {
			if (sidTableName.charAt(i) == '-' || sidTableName.charAt(i) == '.') {
				buf.append("_");
			} else {
				buf.append(sidTableName.charAt(i));
			}
		}
		String tableName = buf.toString();
		// The result is used as a table name in queries, so any remaining character other than a
		// letter, digit or underscore is rejected. "corp example" with a space, for instance,
		// throws IllegalArgumentException.
		if (!isIdentifier(tableName)) {
			throw new IllegalArgumentException("Invalid domain name: " + domainName);
		}
		return tableName;
	}

	/**
	 * Character.isLetterOrDigit also accepts non-ASCII letters and digits. An empty string passes,
	 * because the loop has nothing to reject.
	 */
	private static boolean isIdentifier(String name) {
		if (name == null) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (!Character.isLetterOrDigit(ch) && ch != '_') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * getDomainUserTableName Retrieves the domain user table name with the given domain name
	 * 
	 * @param domainName domain name string
	 * @String, domain user table name
	 */
	public static String getDomainUserTableName(String domainName) throws Exception {
		// For example, "corp.example.com" gives "CORP_EXAMPLE_COM_Users".
		return getDomainTableName(domainName) + "_Users";
	}

	/**
	 * Updates the paging details and the total records count in the response
	 * 
	 * @param searchProps list of search parameters
	 * @param actualCount number of records returned
	 * @param totalRecords total number of records
	 * @param responseObj response to be updated
	 */
	private static void setRequestAttributes(Hashtable searchProps, int actualCount, int totalRecords, JSONObject responseObj) {

		// Derives the displayed index range. A START_INDEX of 51 with 20 records returned gives
		// FROM_INDEX 51 and TO_INDEX 70. An empty first page, with START_INDEX 1 and 0 records,
		// computes 0, which the clamp keeps at 0. START_INDEX must be stored as an Integer for the
		// cast to succeed.
		try {
			int fromIndex = 0;
			int toIndex = 0;

			fromIndex = (Integer) searchProps.get("START_INDEX");
			toIndex = fromIndex - 1 + actualCount;
			if (toIndex < 0) {
				toIndex = 0;
			}

			responseObj.put("TOTAL_RECORDS", totalRecords);
			responseObj.put("RECORDS_PER_PAGE", searchProps.get("NUM_OF_OBJECTS"));
			responseObj.put("FROM_INDEX", fromIndex);
			responseObj.put("TO_INDEX", toIndex);

		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}

	public static JSONObject getAllUserDetails(Hashtable searchProps, HttpServletRequest request) {
		// Builds one page of the user list. getSQForMPMUsers makes the filtered user query, two
		// ADSMPMNotifiedUsers columns are appended, populateUserDetails turns the rows into JSON,
		// and getOuAndGroupsUsersCount supplies TOTAL_RECORDS. If the query cannot be built, an
		// empty object without USER_LIST is returned, and the finally block still releases the
		// connection.
		JSONObject tobeReturned = new JSONObject();

		Connection connection = null;
		DataSet dataSet = null;

		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			request.getSession();
			Credential cred = AuthUtil.getUserCredential();
			Long loginId = Long.valueOf((cred != null) ? cred.getLoginId().longValue() : 1L);
			JSONObject userListProps = (!StrUtil.isEmpty(request.getParameter("USER_LIST_FILTERS"))) ? new JSONObject(
								request.getParameter("USER_LIST_FILTERS"))
					: new JSONObject();

			SelectQuery sq = getSQForMPMUsers(searchProps, userListProps);
			if (sq == null) {
				return tobeReturned;
			}
			// populateUserDetails reads values by position: the account name, e-mail and GUID
			// first, then these two columns as positions 4 and 5. These columns must keep that
			// order after the data source's own select columns.
			sq.addSelectColumn(Column.getColumn("ADSMPMNotifiedUsers", "NOTIFIED_TIME", "NOTIFIED_TIME"));
			sq.addSelectColumn(Column.getColumn("ADSMPMNotifiedUsers", "STATUS_MESSAGE", "STATUS_MESSAGE"));
			dataSet = relAPI.executeQuery(sq, connection);

			JSONArray usersArray = new JSONArray();
			int userCount = populateUserDetails(usersArray, dataSet, (String) searchProps.get("DOMAIN_NAME"), request,
												userListProps.optString("USERS_TYPE"));

			// Runs after the page query because it puts IS_COUNT_QUERY into the shared
			// searchProps, and that entry stays there for anything built from the table later.
			int totalRecords = getOuAndGroupsUsersCount(searchProps, userListProps);

			setRequestAttributes(searchProps, userCount, totalRecords, tobeReturned);

			tobeReturned.put("USER_LIST", usersArray);
		} catch (Exception e) {

			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		} finally {
			try {

				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e2) {
				out.log(Level.WARNING, e2.toString());
				out.log(Level.WARNING, Arrays.toString(e2.getStackTrace()));
			}
		}

		return tobeReturned;
	}

	/**
	 * getSQForMPMUsers Retrieves SelectQuery which will retrieve the users of
	 * the domain along with their notification details
	 * 
	 * @param searchProps   List of search parameters
	 * @param userListProps filters such as USERS_TYPE (all, configured), TYPE
	 *                      (all, notified, not_notified, ...), EMAIL_ID and the
	 *                      notified date range
	 * @SelectQuery, containing the select query to get users from the AD
	 */
	private static SelectQuery getSQForMPMUsers(Hashtable searchProps, JSONObject userListProps) {
		try {
			String domainName = (String) searchProps.get("DOMAIN_NAME");
			String domainUserTable = getDomainUserTableName(domainName);
			SelectQuery sq = null;
			
			// searchProps is changed in place. The group GUIDs are copied under GROUP_GUID_LIST so
			// that getSQForUsers receives them under that key as well.
			if (searchProps.get("GROUP_LIST") != null) {
				searchProps.put("GROUP_GUID_LIST", searchProps.get("GROUP_LIST"));
			}
			// If the data source returns no query, a later call on sq throws, and the catch makes
			// this method return null.
			sq = getSQForUsers(searchProps);
			setConfiguredDevicesFilter(domainName, userListProps.optString("USERS_TYPE"), sq);
			// The left join on OBJECT_GUID keeps users who were never notified, with null
			// notification columns. The not_notified filter relies on those nulls.
			Join join = new Join(Table.getTable(domainUserTable), Table.getTable("ADSMPMNotifiedUsers"), new String[] { "OBJECT_GUID" },
								new String[] { "OBJECT_GUID" }, Join.LEFT_JOIN);

			sq.addJoin(join);
			Criteria notifyCri = null;
			String type = (userListProps.opt("TYPE") != null) ? userListProps.optString("TYPE", null) : "all";
			// notified matches the three status keys listed, and failure uses NOT_IN on the same
			// keys. Under SQL rules a null STATUS_MESSAGE satisfies neither IN nor NOT IN, so
			// users who were never notified appear in neither of those views.
			if (type.equalsIgnoreCase("notified")) {
				notifyCri = new Criteria(new Column("ADSMPMNotifiedUsers", "STATUS_MESSAGE"),
									new String[] { "ads.configuration.mdm.users.notified", "ads.configuration.mdm.users.otp_expired",
											"ads.configuration.mdm.users.max_limit_reached" }, QueryConstants.IN);
			} else if (type.equalsIgnoreCase("not_notified")) {
				// Compares the joined OBJECT_GUID with null to pick users that have no
				// notification row.
				notifyCri = new Criteria(new Column("ADSMPMNotifiedUsers", "OBJECT_GUID"), null, QueryConstants.EQUAL);
			} else if (type.equalsIgnoreCase("failure")) {
				notifyCri = new Criteria(new Column("ADSMPMNotifiedUsers", "STATUS_MESSAGE"),
									new String[] { "ads.configuration.mdm.users.notified", "ads.configuration.mdm.users.otp_expired",
											"ads.configuration.mdm.users.max_limit_reached" }, QueryConstants.NOT_IN);
			} else if (type.equalsIgnoreCase("otp_expired")) {
				notifyCri = new Criteria(new Column("ADSMPMNotifiedUsers", "STATUS_MESSAGE"), "ads.configuration.mdm.users.otp_expired",
									QueryConstants.EQUAL);
			} else if (type.equalsIgnoreCase("max_limit_reached")) {
				notifyCri = new Criteria(new Column("ADSMPMNotifiedUsers", "STATUS_MESSAGE"), "ads.configuration.mdm.users.max_limit_reached",
									QueryConstants.EQUAL);
			}
			if (notifyCri != null) {
				sq.setCriteria(sq.getCriteria() == null ? notifyCri : sq.getCriteria().and(notifyCri));
			}

			Criteria emailCriteria = null;
			String emailId = userListProps.optString("EMAIL_ID");
			if (!StrUtil.isEmpty(emailId)) {
				emailCriteria = new Criteria(new Column(domainUserTable, "E_MAIL"), "*" + emailId + "*", QueryConstants.CONTAINS, false);
			}
			if (emailCriteria != null) {
				sq.setCriteria(sq.getCriteria() == null ? emailCriteria : sq.getCriteria().and(emailCriteria));
			}

			// convertUTCToLocal maps a missing or non-positive date to 0, and the filter is added
			// only when both ends are positive.
			Long startTime = convertUTCToLocal(userListProps.optLong("START_DATE", 0L));
			Long endTime = convertUTCToLocal(userListProps.optLong("END_DATE", 0L));
			Criteria dateBetweenCriteria = null;

			if (startTime > 0L && endTime > 0L) {
				dateBetweenCriteria = new Criteria(new Column("ADSMPMNotifiedUsers", "NOTIFIED_TIME"), new Long[] { startTime, endTime },
									QueryConstants.BETWEEN);
			}

			if (dateBetweenCriteria != null) {
				sq.setCriteria(sq.getCriteria() == null ? dateBetweenCriteria : sq.getCriteria().and(dateBetweenCriteria));
			}

			return sq;
		}

		catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return null;
	}

	/**
	 * 
	 * @param Long, time in millis
	 * @param HttpServletRequest, contains request instance
	 * @return String, time in custom format for the given long value in millis, "-" if any error occurs
	 */

	public static String getTimeinCustomFormat(Long time, HttpServletRequest request) {
		// Delegates formatting to the data source. It returns "-" when the data source is missing
		// or its call fails.
		try {
			return getMDMDSInstance().getTimeinCustomFormat(time, request);
		} catch (Exception e) {

			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return "-";

	}

	/**
	 * getSQForUsers Retrieves SelectQuery which will retrieve the users of a
	 * particular domain from the MDM data source
	 * 
	 * @param searchProps
	 *            List of search parameters
	 * @SelectQuery selectQuerytoFetchUsers
	 */
	private static SelectQuery getSQForUsers(Hashtable searchProps) {
		try {
			// Delegates to the data source and returns null on failure. getSQForMPMUsers then
			// fails and also returns null.
			return getMDMDSInstance().getSQForUsers(searchProps);
		} catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return null;
	}

	/**
	 * setConfiguredDevicesFilter Adds a criteria which restricts the users to the
	 * configured (or not configured) ones
	 * 
	 * @param domainName
	 *            Name of the domain
	 * @param type
	 *            all, configured or any other value for not configured users
	 * @param sq
	 *            SelectQuery for getting user details
	 * @return void
	 */
	public static void setConfiguredDevicesFilter(String domainName, String type, SelectQuery sq) throws Exception {

		// A null type or "all" leaves the query unchanged. "configured" keeps only users with an
		// enrolled device. Any other value, such as "not_configured", keeps the users without one.
		if ((type == null) || (type.equalsIgnoreCase("all"))) {
			return;
		}

		// The configured users are AaaLogin names matched against the domain table's
		// SAM_ACCOUNT_NAME column.
		ArrayList<String> configuredUsers = getConfiguredUsers(domainName);
		String[] configuredUsersArr = new String[configuredUsers.size()];
		configuredUsers.toArray(configuredUsersArr);
		Criteria crit = new Criteria(Column.getColumn(getDomainUserTableName(domainName), "SAM_ACCOUNT_NAME"), configuredUsersArr,
							QueryConstants.NOT_IN);

		if (type.equalsIgnoreCase("configured")) {

			crit = new Criteria(Column.getColumn(getDomainUserTableName(domainName), "SAM_ACCOUNT_NAME"), configuredUsersArr,
								QueryConstants.IN);

		}

		sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(crit) : crit);

	}

	/**
	 * populateUserDetails Formats JSONArray containing user details retrieved by
	 * the sq's dataset and returns number of records
	 * 
	 * @param usersArray
	 * @param dataSet
	 * @param domainName
	 * @param request
	 * @param usersType tells us whether we are dealing with configured users or all users
	 * @return Integer
	 */
	private static int populateUserDetails(JSONArray usersArray, DataSet dataSet, String domainName, HttpServletRequest request,
						String usersType) {

		int userCount = 0;

		// When the NOTIFY_SECONDARY product parameter is "true", every address is kept. Otherwise
		// only the address chosen by DeviceEnrollHandler.getFirstValidMailID is shown.
		Boolean notifyAll = "true".equals(CommonUtil.getProductParamValue("NOTIFY_SECONDARY"));

		try {

			usersType = !StrUtil.isEmpty(usersType) ? usersType : "all";
			ArrayList<String> configuredUsers = null;

			// The configured list is fetched only for the "all" view. In the filtered views every
			// row already belongs to the chosen side, so the status is taken from usersType.
			if (usersType.equalsIgnoreCase("all")) {
				configuredUsers = getConfiguredUsers(domainName);
			}

			while (dataSet.next()) {

				JSONObject returnJSON = new JSONObject();

				// Values are read by column position: 1 is the account name, 2 the e-mail, 3 the
				// GUID, and 4 and 5 are the notification columns appended by getAllUserDetails.
				String samAccName = (String) dataSet.getValue(1);

				returnJSON.put("OBJECT_GUID", (String) dataSet.getValue(3));
				returnJSON.put("USER_NAME", samAccName);

				String email = (dataSet.getValue(2) == null) ? "-" : (String) dataSet.getValue(2);

				String[] mailIds = email.split(",");
				if (!notifyAll) { 
					email = DeviceEnrollHandler.getFirstValidMailID(mailIds);
					mailIds = email.split(","); 
				} 

				// Removes repeated addresses and keeps their first-seen order, so "a@x,b@x,a@x"
				// becomes "a@x,b@x".
				Set<String> emailSet = new LinkedHashSet<String>();
				for (String s : mailIds) {
					emailSet.add(s);
				}
				email = "";
				for (String s : emailSet) {
					if (!email.equals("")) {
						email += ",";
					}
					email += s;
				}
				returnJSON.put("E_MAIL", email);
				returnJSON.put("DOMAIN_NAME", domainName);

				String configStatus = "ads.configuration.mdm.users.not_configured";
				// For "all" with at least one configured user, the status comes from membership in
				// that list. If the list is empty, or the view is filtered, only "configured"
				// marks rows as configured.
				if (configuredUsers != null && configuredUsers.size() > 0) {
					configStatus = configuredUsers.contains(samAccName) ? "ads.configuration.mdm.users.configured" : configStatus;

				} else {

					configStatus = usersType.equalsIgnoreCase("configured") ? "ads.configuration.mdm.users.configured" : configStatus;
				}

				returnJSON.put("USER_CONFIG_STATUS", configStatus);
				// A bad notification value only blanks STATUS and LAST_NOTIFIED for this user and
				// does not stop the loop.
				try {
					// A null NOTIFIED_TIME means the left join found no notification row, so both
					// fields show "-".
					if (dataSet.getValue(4) != null) {
						returnJSON.put("STATUS", (Object) dataSet.getValue(5));
						returnJSON.put("LAST_NOTIFIED", getTimeinCustomFormat(Long.valueOf(dataSet.getValue(4).toString()), request));
					} else {
						returnJSON.put("STATUS", "-");
						returnJSON.put("LAST_NOTIFIED", "-");
					}
				} catch (Exception e) {
					returnJSON.put("STATUS", "-");
					returnJSON.put("LAST_NOTIFIED", "-");

				}

				usersArray.put(returnJSON);
				userCount++;

			}

		} catch (Exception e) {

			// An error in the loop stops it. Users already added stay in usersArray, and their
			// count is returned.
			out.log(Level.INFO, "Exception occured while populating user details " + e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}

		return userCount;

	}

	/**
	 * 
	 * getOuAndGroupsUsersCount Gets the ou and group users count
	 *
	 * @param searchProps hashtable containing search props
	 *
	 * @return int, number of users
	 */
	private static int getOuAndGroupsUsersCount(Hashtable searchProps, JSONObject userListProps) {

		// Puts IS_COUNT_QUERY=true into the shared searchProps, builds the same filtered user
		// query, and takes the first column of the last row read as the total. Any failure leaves
		// the result at 0.
		int result = 0;

		java.sql.Connection connection = null;

		DataSet dataSet = null;

		RelationalAPI relAPI = RelationalAPI.getInstance();

		try {

			connection = relAPI.getConnection();
			getDomainUserTableName((String) searchProps.get("DOMAIN_NAME"));
			searchProps.put("IS_COUNT_QUERY", true);
			SelectQuery sq = null;
			sq = getSQForMPMUsers(searchProps, userListProps);
			dataSet = relAPI.executeQuery(sq, connection);

			while (dataSet.next()) {
				result = Integer.valueOf(((dataSet.getValue(1).toString())));
			}

		} catch (Exception e) {
			out.log(Level.INFO, "Exception occured at getOuandGroupUsersCount " + e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				out.log(Level.INFO, "SQLException occured at getOuandGroupUsersCount " + e.toString());

				out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
			}
		}

		return result;
	}

	/**
	 * getSearchParams Retrieves search parameters from the request as a hashtable
	 * and returns it to the caller.
	 *
	 * @param request
	 *            object containing the servlet request object
	 * @return Hashtable List of search parameters (Key - ParameterName, Value -
	 *         ParameterValue)
	 */
	public static Hashtable<String, Object> getSearchParams(HttpServletRequest request) {
		Hashtable<String, Object> searchParams = new Hashtable<String, Object>();
		try {
			request.getSession();

			String domainName = request.getParameter("DOMAIN_NAME");
			if ((domainName == null) || domainName.length() == 0) {
				// With no DOMAIN_NAME in the request, the data source's default domain is used.
				domainName = getMDMDSInstance().getDefaultDomainName();
			}

			searchParams.put("DOMAIN_NAME", domainName);

			// Selected OUs and groups are added to the searchParams
			String selectedElements = request.getParameter("SELECTED_OBJECTS");
			if (!StrUtil.isEmpty(selectedElements)) {
				JSONObject storeSelElem = new JSONObject(selectedElements);
				JSONArray ouArray = storeSelElem.optJSONArray("SELECTED_OUS");
				JSONArray grpArray = storeSelElem.optJSONArray("SELECTED_GROUPS");
				boolean wholeDomainSelected = false;
				if (ouArray != null) {
					ArrayList<String> ouDNs = new ArrayList<String>();
					for (int i = 0; i < ouArray.length(); i++) {
						String ou = ouArray.optString(i, null);
						// Escapes what URLDecoder would otherwise alter. A '%' not followed by two
						// hex digits becomes "%25", and '+' becomes "%2B". So "OU=Sales 100%,DC=x"
						// decodes back to itself, and "A+B" keeps its plus instead of getting a
						// space.
						ou = ou.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replaceAll("\\+", "%2B");
						String ouDN = URLDecoder.decode(ou, "UTF-8");
						if (ouDN != null) {
							ouDNs.add(ouDN);
						}
					}
					searchParams.put("OU_LIST", ouDNs);
					// Groups are added below only when the OU selection was not reduced to the
					// whole domain.
					if (ouArray.length() > 0 && ouDNs.size() == 0) {
						wholeDomainSelected = true;
					}
				}
				if (!wholeDomainSelected && grpArray != null) {
					ArrayList<String> grpGuids = new ArrayList<String>();
					for (int i = 0; i < grpArray.length(); i++) {
						String grpGuid = grpArray.optString(i, null);
						if (grpGuid != null) {
							grpGuids.add(URLDecoder.decode(grpGuid, "UTF-8"));
						}
					}
					searchParams.put("GROUP_LIST", grpGuids);
				}
			}

			if (!StrUtil.isEmpty(request.getParameter("SEARCH_STRING"))) {
				searchParams.put("SEARCH_STRING", request.getParameter("SEARCH_STRING"));
			}

			if (!StrUtil.isEmpty(request.getParameter("SORT_COLUMN"))) {
				searchParams.put("SORT_COLUMN", request.getParameter("SORT_COLUMN"));
			}

			// true is default so no need to handle
			if (!StrUtil.isEmpty(request.getParameter("IS_ASCENDING")) && !Boolean.parseBoolean(request.getParameter("IS_ASCENDING"))) {
				searchParams.put("ASCENDING", false);
			}

			// start index defaults to 1 and range to 50
			searchParams.put("START_INDEX",
								!StrUtil.isEmpty(request.getParameter("FROM_INDEX")) ? Integer.parseInt(request.getParameter("FROM_INDEX"))
										: 1);
			// A non-numeric FROM_INDEX throws before START_INDEX is stored. A non-numeric RANGE
			// throws before NUM_OF_OBJECTS is stored. Either way the catch returns the table
			// without the keys that follow, and the query builders then fail on the missing
			// values.
			searchParams.put("NUM_OF_OBJECTS", !StrUtil.isEmpty(request.getParameter("RANGE"))
									? Integer.parseInt(request.getParameter("RANGE")) : 50);

			// select columns and distinct column which should be returned
			searchParams.put("SELECT_COLUMNS", new String[] { "E_MAIL", "OBJECT_GUID" });
			// These two keys are not read in this class. They travel in the table to the data
			// source's getSQForUsers.
			searchParams.put("DISTINCT_COLUMN", "SAM_ACCOUNT_NAME");

		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}

		return searchParams;
	}

	/**
	 * 
	 * Retrieves user details such as username, domainname, guid from the userGuid.
	 * 
	 * @param userGuids, Array of object guids of users
	 * @param domainName, domain of the users
	 * @return JSONArray
	 */
	public static JSONArray getUserDetails(String[] userGuids, String domainName) {
		// Users whose E_MAIL is empty are left out completely, so the array can be shorter than
		// userGuids. Repeated addresses are removed in their original order, and every remaining
		// address is kept.
		JSONArray usrArr = new JSONArray();
		try {

			CommonUtil.getProductParamValue("NOTIFY_SECONDARY");

			String domainTableName = getDomainUserTableName(domainName);
			SelectQuery sq = new SelectQueryImpl(Table.getTable(domainTableName));
			sq.addSelectColumn(Column.getColumn(domainTableName, "*"));
			sq.setCriteria(new Criteria(Column.getColumn(domainTableName, "OBJECT_GUID"), userGuids, QueryConstants.IN));
			DataObject usersDO = CommonUtil.getPersistence().get(sq);
			Iterator usrIterator = usersDO.getRows(domainTableName);
			Row usrRow;
			while (usrIterator.hasNext()) {
				usrRow = (Row) usrIterator.next();
				String samAccountName = (String) usrRow.get("SAM_ACCOUNT_NAME");
				String email = (String) usrRow.get("E_MAIL");
				if (!StrUtil.isEmpty(email)) {
					String[] emailArray = email.split(",");
					Set<String> emailSet = new LinkedHashSet<String>();
					for (String s : emailArray) {
						emailSet.add(s);
					}
					email = "";
					for (String s : emailSet) {
						if (!email.equals("")) {
							email += ",";
						}
						email += s;
					}
					JSONObject usrObj = new JSONObject();
					usrObj.put("USER_NAME", samAccountName);
					usrObj.put("OBJECT_GUID", (String) usrRow.get("OBJECT_GUID"));
					usrObj.put("DOMAIN_NAME", domainName);
					usrObj.put("E_MAIL", email);
					usrArr.put(usrObj);
				}
			}
		} catch (Exception e) {

			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}

		return usrArr;
	}

	/**
	 * Check whether the user is notified or not
	 * 
	 * @param loginName
	 * @return
	 */
	public static boolean isUserNotified(String loginName, String domainName, HttpServletRequest request) {

		// True only when the first matching row's status is exactly the "notified" key. Statuses
		// such as otp_expired give false, and a null status fails on equals and also gives false.
		boolean userNotified = false;
		try {

			I18N.getInstance().getBundle(request);

			Criteria cri = new Criteria(new Column("ADSMPMNotifiedUsers", "USER_NAME"), loginName, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(new Column("ADSMPMNotifiedUsers", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMPMNotifiedUsers");
				String status = (String) row.get("STATUS_MESSAGE");
				if (status.equals("ads.configuration.mdm.users.notified")) {
					userNotified = true;
				}
			}
		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return userNotified;
	}

	public static String getExternalMDMToken(String loginName, String domainName) {
		// Returns the EXTERNAL_USER_TOKEN of the first notification row for this user and domain.
		// It is null when no row exists or the lookup fails.
		String mdmUserToken = null;
		try {
			Criteria cri = new Criteria(new Column("ADSMPMNotifiedUsers", "USER_NAME"), loginName, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(new Column("ADSMPMNotifiedUsers", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMPMNotifiedUsers");
				mdmUserToken = (String) row.get("EXTERNAL_USER_TOKEN");
			}
		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return mdmUserToken;
	}

	/**
	 * 
	 * getting the UserToken from the user Guids
	 * 
	 * 
	 * @param mpmUserList
	 * @param userGuids
	 * @return JSONObject
	 */
	public static JSONObject getUserTokens(String[] userGuids, JSONObject mpmUserList) {
		// Pairs each GUID in the input's MDM_USER_LIST with its stored token, or "" if none, under
		// a fresh random key. For example, g1 with stored token t1 yields {USER_GUID: k1,
		// USER_TOKEN: "t1"} and the map entry g1 -> k1. Keys are new on every call, so a map pairs
		// only with lists from the same call. The method returns null if MDM_USER_LIST is missing.
		try {
			JSONObject tokenMapping = new JSONObject();

			Criteria cri = new Criteria(Column.getColumn("ADSMPMNotifiedUsers", "OBJECT_GUID"), userGuids, QueryConstants.IN);

			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);

			if (!dataObject.isEmpty()) {

				Iterator it = dataObject.getRows("ADSMPMNotifiedUsers");

				while (it.hasNext()) {

					Row row = (Row) it.next();
					String usrGuid = (String) row.get("OBJECT_GUID");
					String extToken = (String) row.get("EXTERNAL_USER_TOKEN");

					tokenMapping.put(usrGuid, extToken);
				}
			}

			JSONArray mdmUserList = (JSONArray) mpmUserList.get("MDM_USER_LIST");
			JSONArray userList = new JSONArray();
			JSONObject guidUserKeyMapping = new JSONObject();

			for (int i = 0; i < mdmUserList.length(); i++) {

				String guid = (String) mdmUserList.get(i);
				// A null EXTERNAL_USER_TOKEN was never stored in tokenMapping, because put with
				// null stores nothing. opt therefore returns null, which becomes "".
				String token = (String) tokenMapping.opt(guid);
				token = token != null ? token : "";
				String newUserKey = UUID.randomUUID().toString();
				guidUserKeyMapping.put(guid, newUserKey);
				JSONObject currentUser = new JSONObject();
				currentUser.put("USER_GUID", newUserKey);
				currentUser.put("USER_TOKEN", token);
				userList.put(currentUser);

			}

			JSONObject mpmList = new JSONObject();
			mpmList.put("MDM_USER_LIST", userList);
			mpmList.put("GUID_USERKEY_MAP", guidUserKeyMapping);
			return mpmList;
		}

		catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
			return null;

		}
	}

	/**
	 * check whether the device is already enrolled or not
	 * 
	 */
	public static boolean isEnrolledDevice(String installationID) {
		// True when any row has this installation id. On error the stack trace is printed and
		// false is returned.
		boolean isDeviceEnrolled = false;
		try {

			Criteria cri = new Criteria(new Column("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", cri);
			if (!dataObject.isEmpty()) {
				isDeviceEnrolled = true;
			}
			out.log(Level.INFO, "Device enroll status - " + isDeviceEnrolled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDeviceEnrolled;

	}

	/**
	 * Resolves an external user token to a notification row, then to an AaaLogin row. It then
	 * updates or inserts the device row found by INSTALLATION_ID and returns the login id. If no
	 * login is found, no row is written and null is returned.
	 */
	public static Long addExternalEnrolledUsers(JSONObject userProps) {

		Long loginId = null;
		try {

			String deviceName = (String) userProps.get("DEVICE_NAME");
			String installationID = (String) userProps.get("INSTALLATION_ID");
			String userToken = (String) userProps.get("USER_TOKEN");
			// LAST_ENROLLED_TIME must be a Long in the JSON. A value parsed as another number type
			// throws ClassCastException, and the call returns null without writing anything.
			Long enrolledTime = (Long) userProps.get("LAST_ENROLLED_TIME");

			Criteria cri = new Criteria(new Column("ADSMPMNotifiedUsers", "EXTERNAL_USER_TOKEN"), userToken, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);
			String userName = null;
			String domainName = null;
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMPMNotifiedUsers");
				userName = (String) row.get("USER_NAME");
				domainName = (String) row.get("DOMAIN_NAME");
			}

			cri = new Criteria(new Column("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
			dataObject = CommonUtil.getPersistence().get("AaaLogin", cri);
			
			if (!dataObject.isEmpty()) {

				Row row = dataObject.getFirstRow("AaaLogin");

				loginId = (Long) row.get("LOGIN_ID");

				Criteria devCrit = new Criteria(Column.getColumn("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID,
									QueryConstants.EQUAL);
				DataObject deviceDObj = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", devCrit);
				Iterator<?> it2 = deviceDObj.getRows("ADSMPMEnrolledDevices");
				// An existing row keeps its USER_ID and push fields, and only its name,
				// installation id and enrollment time change. A single update below stores either
				// the changed row or the new one.
				if (it2.hasNext()) {
					Row updateRow = deviceDObj.getFirstRow("ADSMPMEnrolledDevices");
					updateRow.set("DEVICE_NAME", deviceName);
					updateRow.set("INSTALLATION_ID", installationID);
					updateRow.set("ENROLLED_TIME", enrolledTime);
					deviceDObj.updateRow(updateRow);
				} else {
					row = new Row("ADSMPMEnrolledDevices");
					row.set("USER_ID", loginId);
					row.set("DEVICE_NAME", deviceName);
					row.set("INSTALLATION_ID", installationID);
					row.set("PUSH_MAGIC", "Dummy");
					row.set("DEVICE_TOKEN", "Dummy");
					row.set("ENROLLED_TIME", enrolledTime);
					deviceDObj.addRow(row);
				}
				CommonUtil.getPersistence().update(deviceDObj);
			}
		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return loginId;
	}

	/**
	 * Reads the installation id from USER_TOKEN, finds the device, and upserts its app status row.
	 * An existing first row keeps its APP_ID. A device with no row gets APP_ID 1. Returns the
	 * device id, or null when the device is not found or the update fails.
	 */
	public static Long addExternalInstallationStatus(JSONObject user) {

		Long deviceId = null;
		try {

			String installationID = (String) user.get("USER_TOKEN");
			Criteria cri = new Criteria(new Column("ADSMPMEnrolledDevices", "INSTALLATION_ID"), installationID, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", cri);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMPMEnrolledDevices");
				deviceId = (Long) row.get("DEVICE_ID");
			}

			cri = new Criteria(new Column("ADSMPMDeviceVsApp", "DEVICE_ID"), deviceId, QueryConstants.EQUAL);
			dataObject = CommonUtil.getPersistence().get("ADSMPMDeviceVsApp", cri);
			Row row = new Row("ADSMPMDeviceVsApp");
			row.set("STATUS", (String) user.get("STATUS_MESSAGE"));
			row.set("DEVICE_ID", deviceId);
			// LAST_SYNCED_TIME is the local time of this sync, while LAST_MODIFIED_TIME is the
			// server's LAST_INSTALL_TIME. getConfiguredDevices shows these two values as the
			// synced time and the installation time.
			row.set("LAST_SYNCED_TIME", Long.valueOf(System.currentTimeMillis()));
			row.set("LAST_MODIFIED_TIME", (Long) user.get("LAST_INSTALL_TIME"));
			if (!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow("ADSMPMDeviceVsApp");
				row.set("APP_ID", r.get("APP_ID"));
				dataObject.updateRow(row);
			} else {

				row.set("APP_ID", Long.valueOf(1L));
				dataObject.addRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);

		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}

		return deviceId;
	}

	public static void updateProfileCount(Long usedProfileCount, Long maxProfileCount) {
		try {

			// Only the first existing row is updated. When ADSMPMProperties is empty, the counts
			// are not stored anywhere.
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMPMProperties");
				row.set("PROFILES_INSTALLED", usedProfileCount);
				row.set("MAX_PROFILE_COUNT", maxProfileCount);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}

		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}

	public static JSONObject getExternalMDMUsageCount() {

		JSONObject profileCountDetails = new JSONObject();
		try {
			// Missing columns default to 0 profiles used and a maximum of 10. An empty table
			// returns an empty object.
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMPMProperties");
				Long usedProfileCount = (row.get("PROFILES_INSTALLED") != null) ? (Long) row.get("PROFILES_INSTALLED") : 0L;
				Long maxProfileCount = (row.get("MAX_PROFILE_COUNT") != null) ? (Long) row.get("MAX_PROFILE_COUNT") : 10L;

				profileCountDetails.put("PROFILES_INSTALLED", usedProfileCount);
				profileCountDetails.put("MAX_PROFILE_COUNT", maxProfileCount);
			}
		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return profileCountDetails;
	}

	/**
	 * Profile usage of the external MDM organization, as getExternalMDMUsageCount reads it.
	 */
	public static JSONObject getProfilesCount() {
		return getExternalMDMUsageCount();
	}

	/**
	 * Builds a comma-terminated list of installation ids. Devices with ids "a" and "b" give
	 * "a,b,". No matches give "" and an error gives null.
	 */
	public static String getInstallationIDs(String[] deviceIDs) {
		String installationIds = null;
		try {

			StringBuilder sb = new StringBuilder();
			Criteria cri = new Criteria(new Column("ADSMPMEnrolledDevices", "DEVICE_ID"), deviceIDs, QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMEnrolledDevices", cri);
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("ADSMPMEnrolledDevices");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String instID = (String) row.get("INSTALLATION_ID");
					sb.append(instID);
					sb.append(",");
				}

			}
			installationIds = sb.toString();
		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return installationIds;
	}

	/**
	 * With userNames null, every enrolled device in the domain is returned. DEVICE_ID values are
	 * converted to strings. On error the array is empty.
	 */
	public static String[] getDeviceIds(String[] userNames, String domainName) {
		String[] deviceIds = new String[0];
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			sq.addSelectColumn(Column.getColumn("ADSMPMEnrolledDevices", "*"));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
			if(userNames != null) {
				crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), userNames, QueryConstants.IN));
			}
			sq.setCriteria(crit);
			sq.addJoin(new Join("AaaLogin", "ADSMPMEnrolledDevices", new String[] { "LOGIN_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
			DataObject linkObj = CommonUtil.getPersistence().get(sq);
			Row r;
			Iterator it = linkObj.getRows("ADSMPMEnrolledDevices");
			ArrayList<String> arrList = new ArrayList<String>();
			while (it.hasNext()) {
				r = (Row) it.next();
				arrList.add(((Long) r.get("DEVICE_ID")).toString());
			}
			deviceIds = new String[arrList.size()];
			arrList.toArray(deviceIds);

		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return deviceIds;
	}

	public static void addNotificationAudit(JSONObject notifRes, String mdmUserToken) {

		// Both status and reason must be present, since get throws otherwise and nothing is
		// updated. Only reason is written, as STATUS_MESSAGE, on the first row with this token.
		try {
			String status = (String) notifRes.get("status");
			String reason = (String) notifRes.get("reason");
			Criteria cri = new Criteria(new Column("ADSMPMNotifiedUsers", "EXTERNAL_USER_TOKEN"), mdmUserToken, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMNotifiedUsers", cri);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMPMNotifiedUsers");
				row.set("STATUS_MESSAGE", reason);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * Synchronized on the class, so responses are applied one at a time. The sections run in a
	 * fixed order: disenrolled devices removed, enrollments upserted, installation statuses
	 * upserted, profile counts stored, and restricted devices cleared. Each section is optional.
	 * An exception in one section skips all the sections after it.
	 */
	public static synchronized void handleStatusResponse(JSONObject mpmServerResponse) {
		try {

			JSONArray disnerolledUsers = (JSONArray) mpmServerResponse.opt("DISENROLLED_USERS");
			if (disnerolledUsers != null) {

				String[] disenrollIds = new String[disnerolledUsers.length()];
				for (int i = 0; i < disnerolledUsers.length(); i++) {
					String installationId = (String) disnerolledUsers.get(i);
					removeDeviceFromDB(new JSONObject(), installationId);
					disenrollIds[i] = installationId;
				}

			}

			// Enrollments are applied before installation statuses, so a device added in this
			// response already has its row when its status is looked up by installation id.
			JSONObject enrollmentStatus = (JSONObject) mpmServerResponse.opt("ENROLLMENT_STATUS");
			if (enrollmentStatus != null) {
				JSONArray orgEnrollmentStatus = (JSONArray) enrollmentStatus.opt("ORG_ENROLLMENT_STATUS");
				Long[] addedUsers = new Long[1];
				if (orgEnrollmentStatus != null) {
					addedUsers = new Long[orgEnrollmentStatus.length()];
					for (int i = 0; i < orgEnrollmentStatus.length(); i++) {
						JSONObject user = orgEnrollmentStatus.getJSONObject(i);
						Long loginId = addExternalEnrolledUsers(user);
						addedUsers[i] = loginId;
					}
				}

			}

			JSONObject installationStatus = (JSONObject) mpmServerResponse.opt("INSTALLATION_STATUS");
			if (installationStatus != null) {
				JSONArray orgInstallationStatus = (JSONArray) installationStatus.opt("ORG_INSTALLATION_STATUS");
				if (orgInstallationStatus != null) {
					for (int i = 0; i < orgInstallationStatus.length(); i++) {
						JSONObject user = orgInstallationStatus.getJSONObject(i);
						addExternalInstallationStatus(user);
					}
				}
			}

			JSONObject orgProfileCount = (JSONObject) mpmServerResponse.opt("ORG_PROFILE_COUNT");
			if (orgProfileCount != null) {
				// Parsing through toString accepts the counts either as JSON numbers or as
				// strings. A missing key throws, which skips only the final disenrollment step.
				Long usedProfileCount = Long.parseLong(orgProfileCount.opt("USED_PROFILE_COUNT").toString());
				Long maxProfileCount = Long.parseLong(orgProfileCount.opt("MAX_PROFILE_COUNT").toString());
				updateProfileCount(usedProfileCount, maxProfileCount);
			}

			Boolean disenrollmentStatus = (Boolean) mpmServerResponse.opt("DISENROLLMENT_STATUS");
			if (disenrollmentStatus != null && disenrollmentStatus) {
				// Deletes every ADSMPMRestrictedDevices row, which stops getConfiguredDevices from
				// forcing syncs.
				DeleteQuery deleteQuery = new DeleteQueryImpl("ADSMPMRestrictedDevices");
				CommonUtil.getPersistenceLite().delete(deleteQuery);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a comma-terminated list of installation ids such as "a,b,". Unlike
	 * getInstallationIDs, it returns null rather than "" when the table is empty.
	 */
	public static String getRestrictedDevices() {
		String installationIds = null;

		try {
			StringBuilder sb = new StringBuilder();
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMPMRestrictedDevices", (Criteria) null);
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("ADSMPMRestrictedDevices");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String instID = (String) row.get("INSTALLATION_ID");
					sb.append(instID);
					sb.append(",");
				}

				installationIds = sb.toString();
			}

		} catch (Exception e) {
			out.log(Level.WARNING, e.toString());
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}

		return installationIds;
	}

	/**
	 * Non-positive input returns 0, which callers read as "no date". The string from
	 * TimeUtil.convertToTimeZone must match the pattern MMM dd,yyyy hh:mm:ss a, or parse throws to
	 * the caller. It is parsed in the JVM's default time zone and locale, and milliseconds are
	 * lost because the pattern ends at seconds.
	 */
	private static Long convertUTCToLocal(Long time) throws Exception {
		if (time <= 0L) {
			return 0L;
		}
		String dateFormat = "MMM dd,yyyy hh:mm:ss a";
		String localTime = TimeUtil.convertToTimeZone("UTC", new Date(time));
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.parse(localTime).getTime();
	}

	/**
	 * Starts a new thread on each call, without waiting for it or keeping a reference.
	 */
	public void startStatusThread(String installationIds) {

		try {
			ExternalMDMStatusThread thread = new ExternalMDMStatusThread(installationIds);
			Thread t = new Thread(thread);
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class ExternalMDMStatusThread implements Runnable {

		/**
		 * The comma-separated installation ids to sync, given once at construction.
		 */
		private String selectedInstallationIds;

		public ExternalMDMStatusThread(String installationIds) {
			selectedInstallationIds = installationIds;
		}

		@Override
		public void run() {
			try {
				synchronized (this) {
					out.log(Level.INFO, "ExternalStatusUpdateThread - started");
					// The flag becomes true only when run begins. Between start() and this point,
					// getConfiguredDevices can still read false.
					isStatusUpdateThreadRunning = true;
				}
				PushManager.updateExternalInstallationStatus(selectedInstallationIds);
			}

			catch (Exception e) {
				e.printStackTrace();
			} finally {
				synchronized (this) {
					// Reset in finally so that a failed sync does not block later inline syncs.
					isStatusUpdateThreadRunning = false;
					out.log(Level.INFO, "ExternalStatusUpdateThread - finished executing");
				}

			}
		}
	}
	/**
	 * Creates the data source once, by double-checked locking on DeviceEnrollHandler.class.
	 * Reflective failures are logged and null is returned, and the field stays null, so the next
	 * call tries again. Unchecked exceptions, such as a ClassCastException or a null class name,
	 * reach the caller.
	 */
	public static MDMDataSource getMDMDSInstance(){
		
		
		if(mdmDataSource == null)
		{
			synchronized(DeviceEnrollHandler.class)
			{
				if(mdmDataSource == null)
				{
					Class classObj = null;
					try {
						String className = CommonUtil.getProductParamValue("MDM_DATA_SOURCE_IMPL");
						classObj = Class.forName(className);
						mdmDataSource = (MDMDataSource)classObj.newInstance();
					} catch (InstantiationException e) {
						out.log(Level.INFO, "Exception occured at getMDMDSInstance "+e.getMessage());
					} catch (IllegalAccessException e) {
						out.log(Level.INFO, "Exception occured at getMDMDSInstance "+e.getMessage());
					} catch (ClassNotFoundException e) {
						out.log(Level.INFO, "Exception occured at getMDMDSInstance "+e.getMessage());
					} 
				}
			}
		}

		return mdmDataSource;
	}
}
