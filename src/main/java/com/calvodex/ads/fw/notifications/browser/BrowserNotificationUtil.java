/*
 * Static helpers that read and update browser-notification data in four tables: notification
 * centers, notification types, notifications and a per-user audit. Every method builds a
 * persistence Criteria from TableNameConstants names and runs one lookup, row scan or column
 * update through DBUtil or CommonUtil. Each method catches any Exception, logs it at INFO and
 * returns a default: null, false, an empty JSON object or map, or an empty or partly filled list,
 * so callers cannot tell "not found" from "query failed". Callers chain the lookups: a
 * notification id gives a type id, which gives the type's flags and time window, and a center name
 * gives a center id, which gives that center's notifications for a user. The audit table is keyed
 * by user and notification together and holds shown, clicked, shown-count and available-time
 * state.
 */
package com.calvodex.ads.fw.notifications.browser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserNotificationUtil implements BrowserNotificationConstants {
	/**
	 * Shared "ADSLogger" logger; every caught failure goes here at INFO level, not as an error.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Returns the TYPE_ID of the notification row whose NOTIFICATION_ID equals the argument, or
	 * null if DBUtil yields nothing or throws. The overload below resolves a type name instead.
	 */
	public static Long getNotificationTypeId(long notificaitonId) {
		Long notificationTypeId = null;
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATION.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATION.NOTIFICATION_ID), notificaitonId, QueryConstants.EQUAL);
			notificationTypeId = (Long) DBUtil.getColumnValue(tableName, TableNameConstants.ADSBROWSERNOTIFICATION.TYPE_ID, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getNotificationTypeId() ", e);
		}
		return notificationTypeId;
	}
	
	/**
	 * Resolves a type name to its TYPE_ID with an exact EQUAL match in the types table, giving
	 * null on any failure.
	 */
	public static Long getNotificationTypeId(String notificationType) {
		Long notificationTypeId = null;
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.NOTIFICATION_TYPE), notificationType, QueryConstants.EQUAL);
			notificationTypeId = (Long) DBUtil.getColumnValue(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.TYPE_ID, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getNotificationTypeId() ", e);
		}
		return notificationTypeId;
	}

	/**
	 * True when the audit table has a row matching both the user and the notification. Any
	 * exception gives false as well, the same answer as "no audit row".
	 */
	public static boolean isAuditAvailable(long userId, long notificationId) {
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.USER_ID), userId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.NOTIFICATION_ID), notificationId, QueryConstants.EQUAL));
			// Only whether the fetched DataObject is empty matters; the row contents are not read.
			DataObject dO = CommonUtil.getPersistence().get(tableName, c);
			if (dO.isEmpty()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in isAuditAvailable() ", e);
			return false;
		}
	}
	
	/**
	 * Sets one caller-named column on the audit rows that match both ids. The parameter order is
	 * (notificationId, userId), the reverse of isAuditAvailable, so swapped arguments compile
	 * silently. The value is passed as a String, and DBUtil.updateColumn handles any conversion to
	 * the column type.
	 */
	public static void updateBrowserNotificationAudit(long notificationId, long userId, String columnName, String value) {
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.NOTIFICATION_ID), notificationId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.USER_ID), userId, QueryConstants.EQUAL));
			DBUtil.updateColumn(tableName, c, columnName, value);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in updateBrowserNotificationAudit ", e);
		}
	}
	
	/**
	 * Same single-column update as above, but on the notification table and keyed only by
	 * NOTIFICATION_ID.
	 */
	public static void updateBrowserNotification(long notificationId, String columnName, String value) {
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATION.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATION.NOTIFICATION_ID), notificationId, QueryConstants.EQUAL);
			DBUtil.updateColumn(tableName, c, columnName, value);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in updateBrowserNotification() ", e);
		}
	}

	/**
	 * Copies every column of the first type row with this TYPE_ID into a JSON object keyed by
	 * column name. It returns an empty object when no row exists, and a partly filled one if a put
	 * throws midway.
	 */
	public static JSONObject getBrowserNotificationTypeDetails(long typeId) {
		JSONObject browserNotificationTypeDetails = new JSONObject();
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.TYPE_ID), typeId, QueryConstants.EQUAL);
			Row row = DBUtil.getFirstRow(tableName, c);
			if(row != null){
				List<String> columns = row.getColumns();
				for (String col : columns) {
					browserNotificationTypeDetails.put(col, row.get(col));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getBrowserNotificationTypeDetails()", e);
		}
		return browserNotificationTypeDetails;
	}
	
	/**
	 * Reads AVAILABLE_TIME for one user and notification pair, or null. The argument order is
	 * (notificationId, userId). getAvailableNotificationIdList compares this column with
	 * TimeUtil.getcurrentTimeInMilliSec.
	 */
	public static Long getNextAvailableTime(long notificationId, long userId) {
		Long nextAvailableTime = null;
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.USER_ID), userId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.NOTIFICATION_ID), notificationId, QueryConstants.EQUAL));
			nextAvailableTime = (Long) DBUtil.getColumnValue(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.AVAILABLE_TIME, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getNextAvailableTime() ", e);
		}
		return nextAvailableTime;
	}
	
	/**
	 * Reads the type's IS_SILENT flag. If the value is null, unboxing it into the boolean throws,
	 * and the catch leaves the result false.
	 */
	public static boolean isNotificationSilent(Long notificationTypeId) {
		boolean isSilent = false;
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.TYPE_ID), notificationTypeId, QueryConstants.EQUAL);
			isSilent = (Boolean) DBUtil.getColumnValue(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.IS_SILENT, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in isNotificationSilent() ", e);
		}
		return isSilent;
	}

	/**
	 * Matches the given id against the center table's NOTIFICATION_ID column and returns that
	 * row's NOTIFICATION_NAME, or null.
	 */
	public static String getBrowserNotificationCenterName(Long notificationTypeId) {
		String notificationCenterName = null;
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.NOTIFICATION_ID), notificationTypeId, QueryConstants.EQUAL);
			notificationCenterName = (String) DBUtil.getColumnValue(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.NOTIFICATION_NAME, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getBrowserNotificationCenterName() ", e);
		}
		return notificationCenterName;
	}

	/**
	 * Reverse of the method above: maps a center name to its NOTIFICATION_ID.
	 * getBrowserNotificationIds(String, Long) uses it to filter notifications.
	 */
	public static Long getBrowserNotificationCenterId(String notificationName) {
		Long notificationCenterId = null;
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.NOTIFICATION_NAME), notificationName, QueryConstants.EQUAL);
			notificationCenterId = (Long) DBUtil.getColumnValue(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.NOTIFICATION_ID, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getBrowserNotificationCenterId() ", e);
		}
		return notificationCenterId;
	}
	
	/**
	 * Reads SHOWN_COUNT for the pair. Null means the value is empty or the lookup failed; the
	 * caller must check for null before unboxing.
	 */
	public static Long getShownCount(long notificationId, long userId) {
		Long shownCount = null;
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.USER_ID), userId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.NOTIFICATION_ID), notificationId, QueryConstants.EQUAL));
			shownCount = (Long) DBUtil.getColumnValue(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.SHOWN_COUNT, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getShownCount() ", e);
		}
		return shownCount;
	}

	/**
	 * Returns NOTIFICATION_START_TIME as the stored String without parsing it; the end-time method
	 * below works the same way.
	 */
	public static String getNotificationStartTime(Long notificationTypeId) {
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.TABLE;
		String startTime = null;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.TYPE_ID), notificationTypeId, QueryConstants.EQUAL);
			startTime = (String) DBUtil.getColumnValue(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.NOTIFICATION_START_TIME, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getNotificationStartTime() ", e);
		}
		return startTime;
	}

	public static String getNotificationEndTime(Long notificationTypeId) {
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.TABLE;
		String endTime = null;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.TYPE_ID), notificationTypeId, QueryConstants.EQUAL);
			endTime = (String) DBUtil.getColumnValue(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.NOTIFICATION_END_TIME, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getNotificationEndTime() ", e);
		}
		return endTime;
	}

	/**
	 * Runs the same query as getBrowserNotificationCenterId; only the log message differs.
	 */
	public static Long getNotificationId(String notificationName) {
		Long notificationId = null;
		try {
			Criteria c = new Criteria(Column.getColumn(TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.TABLE, TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.NOTIFICATION_NAME), notificationName, QueryConstants.EQUAL);
			notificationId = (Long) DBUtil.getColumnValue(TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.TABLE, TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.NOTIFICATION_ID, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error occurred while getting Notification ID", e);
		}
		return notificationId;
	}

	/**
	 * Scans every notification row, passing a null Criteria as the filter, and maps
	 * NOTIFICATION_ID to its parsed EXTRA_PARAMS. Rows whose EXTRA_PARAMS is null are left out of
	 * the map.
	 */
	public static HashMap<Long,JSONObject> getBrowserNotificationExtraParams() {
		HashMap<Long, JSONObject> extraParams = new HashMap<Long, JSONObject>();
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATION.TABLE;
		try {
			Iterator it = DBUtil.getRows(tableName, (Criteria) null);
			while (it != null && it.hasNext()) {
				JSONObject params = new JSONObject();
				Row row = (Row) it.next();
				String extraParam = (String) row.get(TableNameConstants.ADSBROWSERNOTIFICATION.EXTRA_PARAMS);
				// If a stored string is not valid JSON, the JSONObject constructor throws and the
				// scan stops. The map is still returned, holding only the rows added before the
				// bad one.
				if (extraParam != null) {
					extraParams.put((Long) row.get(TableNameConstants.ADSBROWSERNOTIFICATION.NOTIFICATION_ID), new JSONObject(extraParam));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getBrowserNotificationExtraParams()", e);
		}
		return extraParams;
	}
	
	/**
	 * Parses the EXTRA_PARAMS of a single notification. It returns an empty object when the column
	 * is null, the row is absent or parsing fails.
	 */
	public static JSONObject getBrowserNotificationExtraParams(long notificationId) {
		JSONObject extraParams = new JSONObject();
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATION.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATION.NOTIFICATION_ID), notificationId, QueryConstants.EQUAL);
			String extraParamsStr = (String) DBUtil.getColumnValue(tableName, TableNameConstants.ADSBROWSERNOTIFICATION.EXTRA_PARAMS, c);
			if (extraParamsStr != null) {
				extraParams = new JSONObject(extraParamsStr);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getBrowserNotificationExtraParams()", e);
		}
		return extraParams;
	}
	
	/**
	 * Copies all columns of the first notification row with this id into a JSON object, built the
	 * same way as getBrowserNotificationTypeDetails.
	 */
	public static JSONObject getBrowserNotificationDetails(long notificationId) {
		JSONObject params = new JSONObject();
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATION.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATION.NOTIFICATION_ID), notificationId, QueryConstants.EQUAL);
			Row row = DBUtil.getFirstRow(tableName, c);
			if(row != null){
				List<String> columns = row.getColumns();
				for (String col : columns) {
					params.put(col, row.get(col));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getBrowserNotificationDetails()", e);
		}
		return params;
	}
	
	/**
	 * Collects the ids of notifications aimed at any role in roleList, at the role "ALL" or
	 * directly at userId. All conditions are joined with OR into one query.
	 */
	public static JSONArray getBrowserNotificationIds(JSONArray roleList, Long userId) {
		JSONArray roleIds = new JSONArray();
		try {
			String tableName = TableNameConstants.ADSBROWSERNOTIFICATION.TABLE;
			Criteria c = null;
			for (int i = 0; i < roleList.length(); i++) {
				// A non-String entry fails this cast before any query runs, so the method returns
				// an empty array.
				String role = (String) roleList.get(i);
				// The first role also adds the "ALL" and USER_ID clauses. For example,
				// ["Admin","Op"] gives USER_ROLE=Admin OR USER_ROLE=ALL OR USER_ID=userId OR
				// USER_ROLE=Op. An empty roleList leaves c null, and that null is passed to
				// getRows as is.
				if(c == null){
					c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATION.USER_ROLE), roleList.get(i), QueryConstants.EQUAL);
					c = c.or(new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATION.USER_ROLE), "ALL", QueryConstants.EQUAL));
					c = c.or(new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATION.USER_ID), userId, QueryConstants.EQUAL));
				}else{
					c = c.or(new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATION.USER_ROLE), roleList.get(i), QueryConstants.EQUAL));
				}
			}
			Iterator it = DBUtil.getRows(tableName, c);
			while (it != null && it.hasNext()) {
				Row row = (Row) it.next();
				roleIds.put((Long) row.get(TableNameConstants.ADSBROWSERNOTIFICATION.NOTIFICATION_ID));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getBrowserNotificationIds()", e);
		}
		return roleIds;
	}
	
	/**
	 * Returns the ids of the user's audit rows that are due: those with AVAILABLE_TIME at or
	 * before now that are either not yet shown, or shown but not clicked. For example, with
	 * now=1500, a row with IS_SHOWN=true, IS_CLICKED=false and AVAILABLE_TIME=1000 is included,
	 * but the same row with IS_CLICKED=true is not.
	 */
	public static List getAvailableNotificationIdList(Long userId){
		List<Long> notificationIds = new ArrayList<>();
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.TABLE;
		try {
			Criteria c1 = new Criteria(
					Column.getColumn(tableName,TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.IS_SHOWN),
					false,  QueryConstants.EQUAL);
			c1 = c1.and(new Criteria(Column.getColumn(tableName,TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.USER_ID),userId,QueryConstants.EQUAL));
			// The current time is read once for c1 and again for c2, so the two upper bounds can
			// differ by the time between the calls.
			c1 = c1.and(new Criteria(
					Column.getColumn(tableName,TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.AVAILABLE_TIME),
					TimeUtil.getcurrentTimeInMilliSec(), QueryConstants.LESS_EQUAL));
			
			Criteria c2 = new Criteria(
					Column.getColumn(tableName,TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.IS_SHOWN),
					true,  QueryConstants.EQUAL);
			c2 = c2.and(new Criteria(
					Column.getColumn(tableName,TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.IS_CLICKED),
					false,  QueryConstants.EQUAL));
			c2 = c2.and(new Criteria(Column.getColumn(tableName,TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.USER_ID),userId,QueryConstants.EQUAL));
			c2 = c2.and(new Criteria(
					Column.getColumn(tableName,TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.AVAILABLE_TIME),
					TimeUtil.getcurrentTimeInMilliSec(), QueryConstants.LESS_EQUAL));
			
			// DBUtil.orCriteria joins the two branches, so a row qualifies if it matches either
			// branch.
			Criteria criteria = DBUtil.orCriteria(c1,c2);
			Iterator it = DBUtil.getRows(tableName, criteria);
			while(it!=null && it.hasNext()){
				Row row = (Row)it.next();
				notificationIds.add((Long)row.get(TableNameConstants.ADSBROWSERNOTIFICATIONAUDIT.NOTIFICATION_ID));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getAvailableNotificationIdList() ", e);
		}
		return notificationIds ;
	}

	/**
	 * Returns the ids of the named center's notifications that are addressed to this user id.
	 * Unlike the JSONArray overload, role matches are not included.
	 */
	public static List getBrowserNotificationIds(String notificationName, Long userId) {
		List<Long> notificationIds = new ArrayList<>();
		try {
			String tableName = TableNameConstants.ADSBROWSERNOTIFICATION.TABLE;
			// The center id is looked up first. If the name is unknown, that lookup returns null
			// and null becomes the comparison value.
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATION.NOTIFICATION_CENTER_ID), getBrowserNotificationCenterId(notificationName), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATION.USER_ID), userId, QueryConstants.EQUAL));
			Iterator it = DBUtil.getRows(tableName, c);
			while (it != null && it.hasNext()) {
				Row row = (Row) it.next();
				notificationIds.add((Long) row.get(TableNameConstants.ADSBROWSERNOTIFICATION.NOTIFICATION_ID));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getBrowserNotificationIds()", e);
		}
		return notificationIds;
	}
	
	/**
	 * Reads the type's IS_REPEATABLE flag through an unboxing cast, so a null value or any lookup
	 * failure gives false.
	 */
	public static boolean isRepeatableEnabled(Long notificationTypeId) {
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.TABLE;
		boolean isEnable = false ;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.TYPE_ID), notificationTypeId, QueryConstants.EQUAL);
			 isEnable = (boolean) DBUtil.getColumnValue(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONTYPES.IS_REPEATABLE, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in isRepeatableEnabled() ", e);
		}
		return isEnable;
	}
	
	/**
	 * Reads IS_ENABLED from the center row with this id, defaulting to false on null or any
	 * failure.
	 */
	public static boolean isNotificationEnabled(Long notificationCenterId) {
		String tableName = TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.TABLE;
		boolean isEnable = false ;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.NOTIFICATION_ID), notificationCenterId, QueryConstants.EQUAL);
			isEnable = (boolean) DBUtil.getColumnValue(tableName, TableNameConstants.ADSBROWSERNOTIFICATIONCENTER.IS_ENABLED, c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in isNotificationEnabled() ", e);
		}
		return isEnable;
	}
		
}
