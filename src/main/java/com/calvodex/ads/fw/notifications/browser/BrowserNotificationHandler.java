/*
 * Holds the static helpers that dispatch, filter and audit browser notifications for each user.
 * For dispatch, a notification name resolves to an id, then to the IMPL_CLASS stored in
 * ADSBrowserNotificationCenter, and that class's method is called through the notification
 * adapter. For auditing, one audit row is created per visible notification, and later calls change
 * single audit columns. getAvailableNotifications reads rows that have not expired and filters
 * them by shown count, repeatability and the daily time window. Apart from
 * updateNotificationShownCount and isNotificationTime, each helper logs and swallows exceptions
 * and returns an empty or null default.
 */
package com.calvodex.ads.fw.notifications.browser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserNotificationHandler implements BrowserNotificationConstants
{
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Returns an empty object only when an exception escapes, such as a failed cast. If
	 * executeMethod itself fails, it yields null, so the caller may receive null.
	 */
	public static JSONObject onWebClientMessage(String name, JSONObject messageData)
	{
		JSONObject status = new JSONObject();
		try
		{
			Long notificationId = BrowserNotificationUtil.getNotificationId(name);
			return (JSONObject) BrowserNotificationHandler.executeMethod(BrowserNotificationHandler.getClassName(notificationId), BrowserNotificationConstants.NOTIFICATION_ONCLIENT_MESSAGE_METHOD, messageData);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error executing notification action", e);
		}
		return status;
	}

	/**
	 * Returns null when the lookup or Class.forName fails, and that null is then passed on to the
	 * adapter.
	 */
	public static Class<?> getClassName(Long notificationId)
	{
		Class<?> className = null;
		try
		{

			Criteria c = new Criteria(Column.getColumn("ADSBrowserNotificationCenter", "NOTIFICATION_ID"), (Object) notificationId, 0);
			className = Class.forName((String) DBUtil.getColumnValue("ADSBrowserNotificationCenter", "IMPL_CLASS", c));
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error getting class name", e);
		}
		return className;
	}

	/**
	 * Returns null on any exception, so a failure looks the same to callers as a method that
	 * returned null.
	 */
	public static Object executeMethod(Class<?> implClass, String mTCall, Object params)
	{
		try
		{
			return ObjectFactory.getInstance().getNotificationAdapter().executeMethod(implClass, mTCall, params);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error executing method", e);
			return null;
		}
	}

	/**
	 * Notification ids come from the user's delegated role names plus the user id.
	 * isAuditAvailable skips pairs that already have an audit row, so repeated calls add no
	 * duplicates. For example, with three visible ids and one already audited, two rows are saved
	 * in a single update.
	 */
	public static void insertBrowserNotificationAudit(long userId, long status, long shownCount, boolean isShown, boolean isClicked, long availableTime)
	{

		try
		{
			JSONObject roleObj = TechnicianHandler.getDelegatedAuthorizedRoles(userId);
			JSONArray notificationIds = BrowserNotificationUtil.getBrowserNotificationIds((JSONArray) roleObj.get("ROLE_NAMES"), Long.valueOf(userId));
			WritableDataObject dO = new WritableDataObject();
			for (int i = 0; i < notificationIds.length(); i++)
			{
				long notificationId = notificationIds.getLong(i);
				if (!BrowserNotificationUtil.isAuditAvailable(userId,notificationId))
				{

					Row row = new Row("ADSBrowserNotificationAudit");
					row.set(USER_ID, userId);
					row.set(STATUS, status);
					row.set(IS_SHOWN, isShown);
					row.set(IS_CLICKED, isClicked);
					row.set(NOTIFICATION_ID, notificationId);
					row.set(SHOWN_COUNT, shownCount);
					row.set(AVAILABLE_TIME, availableTime);
					dO.addRow(row);
				}
			}
			DBHandler.getPersistenceObject().update(dO);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO , "Exception in insertBrowserNotificationAudit() " , e);
		}
	}

	/**
	 * Ids arrive as strings under NOTIFICATION_ID and are parsed here. A non-numeric entry ends
	 * the loop, and the entries before it keep their updates.
	 */
	public static void updateBrowserNotificationAuditList(JSONArray notificationList, long userId, String columnName, String value)
	{
		try
		{
			for (int i = 0; i < notificationList.length(); i++)
			{
				long notificationId = Long.parseLong(notificationList.getJSONObject(i).optString(NOTIFICATION_ID));

				BrowserNotificationUtil.updateBrowserNotificationAudit(notificationId, userId, columnName, value);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in updateBrowserNotificationAuditList()",e);
		}
	}

	public static void updateNotificationNextAvailableTime(JSONArray notificationList, long userId)
	{
		try
		{
			for (int i = 0; i < notificationList.length(); i++)
			{
				long notificationId = Long.parseLong(notificationList.getJSONObject(i).optString(NOTIFICATION_ID));
				updateNotificationNextAvailableTime(notificationId, userId);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in updateBrowserNotificationAuditList()",e);
		}
	}



	/**
	 * Only repeatable types that define BUFFER_TIME get a new AVAILABLE_TIME, computed as now plus
	 * the buffer; for example, 1,000,000 plus 60,000 gives 1,060,000. A missing IS_REPEATABLE
	 * throws on the cast and is logged.
	 */
	public static void updateNotificationNextAvailableTime(long notificationId, long userId)
	{
		try
		{
			long notificationTypeId = BrowserNotificationUtil.getNotificationTypeId(notificationId);
			JSONObject browserNotificationTypeDetails = BrowserNotificationUtil.getBrowserNotificationTypeDetails(notificationTypeId);

			if ((boolean) browserNotificationTypeDetails.get(IS_REPEATABLE))
			{

				if (browserNotificationTypeDetails.has(BUFFER_TIME))
				{
					long bufferTime = (long) browserNotificationTypeDetails.get(BUFFER_TIME);
					long currentTime = TimeUtil.getcurrentTimeInMilliSec();
					long nextAvailableTime= currentTime + bufferTime;
					BrowserNotificationUtil.updateBrowserNotificationAudit(notificationId, userId, AVAILABLE_TIME, String.valueOf(nextAvailableTime));
				}

			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in updateNotificationNextAvailableTime()",e);
		}
	}

	/**
	 * Read-increment-write: a stored count of 2 becomes 3. Unlike its siblings, this method does
	 * not catch exceptions, so they reach the caller.
	 */
	public static void updateNotificationShownCount(long notificationId, long userId)
	{
		Long shownCount = BrowserNotificationUtil.getShownCount(notificationId, userId);
		shownCount = shownCount+1L;
		BrowserNotificationUtil.updateBrowserNotificationAudit(notificationId, userId, SHOWN_COUNT, String.valueOf(shownCount));
	}

	public static void updateBrowserNotification(JSONArray notificationList, String columnName , String value)
	{
		try
		{
			for (int i = 0; i < notificationList.length(); i++)
			{
				long notificationId = Long.parseLong(notificationList.getJSONObject(i).optString(NOTIFICATION_ID));

				BrowserNotificationUtil.updateBrowserNotification(notificationId, columnName, value);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Browser Notification updateBrowserNotification()",e);
		}
	}

	/**
	 * Deletes the first row found for each id. An exception on one id stops the deletion of the
	 * ids after it.
	 */
	public static void removeBrowserNotification(List<Long> notificationIds)
	{
		try
		{
			String tableName = "ADSBrowserNotification";
			for(Long Id : notificationIds) {
				Criteria criteria = new Criteria(Column.getColumn(tableName, BrowserNotificationConstants.NOTIFICATION_ID),(Object)Id, 0);
				Row row = DBUtil.getFirstRow(tableName,criteria);
				CommonUtil.getPersistence().delete(row);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Browser Notification updateBrowserNotification()",e);
		}
	}

	/**
	 * For each candidate id, a row is kept only if its EXPIRY_DATE is -1 (never expires) or passes
	 * a comparison against the current time.
	 */
	public static JSONArray getAvailableNotifications(Long userId,String userTimeZone)
	{
		JSONArray availableNotifications = new JSONArray();
		try
		{
			List<Long> notificationIds = BrowserNotificationUtil.getAvailableNotificationIdList(userId);

			String tableName = "ADSBrowserNotification";
			for(Long Id : notificationIds){
				Criteria criteria1 = new Criteria(Column.getColumn(tableName, NOTIFICATION_ID),(Object)Id, 0);
				Criteria criteria2 = new Criteria(Column.getColumn(tableName,BrowserNotificationConstants.EXPIRY_DATE),(Object) Long.valueOf(-1L), 0);
				criteria2 = criteria2.or(new Criteria(Column.getColumn(tableName,BrowserNotificationConstants.EXPIRY_DATE),(Object)TimeUtil.getcurrentTimeInMilliSec(), 5));
				Criteria c = DBUtil.andCriteria(criteria1,criteria2);

				Row row = DBUtil.getFirstRow(tableName,c);	
				if(row!=null)
				{
					JSONObject params = new JSONObject();
					List<String> columns = row.getColumns();
					for(String col : columns)
					{
						// ICON_ID is replaced by a resolved ICON_URL. Every other column is turned
						// into a string, so numbers arrive as text and a null column becomes
						// "null".
						if(col.equalsIgnoreCase(ICON_ID))
						{
							String notificationIconURL = NotificationHandler.getNotificationIconURL((Long) row.get(col));
							params.put(ICON_URL, notificationIconURL);
						}
						else
						{
							params.put(col, (String.valueOf(row.get(col))));
						}
					}

					Long typeId = Long.valueOf(params.optString(TYPE_ID));
					String notificationStartTime = BrowserNotificationUtil.getNotificationStartTime(typeId);
					String notificationEndTime = BrowserNotificationUtil.getNotificationEndTime(typeId);

					// A notification is included if this user has never been shown it or its type
					// is repeatable, and only when the current time falls inside the type's
					// window. IS_SILENT is added only to notifications that are included.
					if((BrowserNotificationUtil.getShownCount(Id,userId) == 0L) || BrowserNotificationUtil.isRepeatableEnabled(typeId))
					{
						if(isNotificationTime(userTimeZone,notificationStartTime,notificationEndTime))
						{
							params.put(IS_SILENT, BrowserNotificationUtil.isNotificationSilent(typeId));
							availableNotifications.put(params);
						}

					}

				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO , "Exception in getAvailableNotifications() " , e);
		}
		return availableNotifications;
	}


	/**
	 * Parses "H[:M[:S]]" strings, with missing parts defaulting to 0, so "9" becomes 9:00:00 and
	 * "9:30" becomes 9:30:00. Any null argument, or a part beyond 24, 60 or 60, leaves the window
	 * open and returns true. A non-numeric part throws NumberFormatException to the caller. An
	 * unknown zone id falls back to GMT in TimeZone.getTimeZone.
	 */
	public static boolean isNotificationTime(String userTimeZone,String notificationStartTime,String endnotificationEndTimeTime)
	{
		int startTimeHour;
		int startTimeMin;
		int startTimeSecond;
		int endTimeHour;
		int endTimeMin;
		int endTimeSecond;

		if(notificationStartTime!=null && endnotificationEndTimeTime!=null && userTimeZone!=null)
		{
			String[] startTimearr = notificationStartTime.split(":");
			String[] endTimearr = endnotificationEndTimeTime.split(":");

			startTimeHour = Integer.valueOf(!startTimearr[0].isEmpty() ? startTimearr[0] : "0");

			startTimeMin = Integer.valueOf(startTimearr.length > 1 ? startTimearr[1] : "0");

			startTimeSecond = Integer.valueOf(startTimearr.length > 2 ? startTimearr[2] : "0");

			endTimeHour = Integer.valueOf(!endTimearr[0].isEmpty() ? endTimearr[0] : "0");

			endTimeMin = Integer.valueOf(endTimearr.length > 1 ? endTimearr[1] : "0");

			endTimeSecond = Integer.valueOf(endTimearr.length > 2 ? endTimearr[2] : "0");

			if(startTimeHour > 24 || startTimeMin > 60 || startTimeSecond > 60)
			{
				return true;
			}
			if(endTimeHour > 24 || endTimeMin > 60 || endTimeSecond > 60)
			{
				return true;
			}
			Calendar calendar = new GregorianCalendar();
			TimeZone timeZone = TimeZone.getTimeZone(userTimeZone);
			calendar.setTimeZone(timeZone);
			return TimeUtil.isGreaterThanLocalTime(calendar, startTimeHour, startTimeMin, startTimeSecond) && TimeUtil.isLesserThanLocalTime(calendar, endTimeHour, endTimeMin, endTimeSecond);
		}
		return true;
	}

}
