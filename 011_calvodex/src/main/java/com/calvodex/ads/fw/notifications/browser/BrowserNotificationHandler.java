/*
 * Handles browser notifications for a user in three ways. It routes client messages to a
 * per-notification implementation class read from ADSBrowserNotificationCenter. It keeps a
 * per-user audit row (status, shown count, clicked flag, next available time) for each
 * notification. It lists the notifications a user may see right now. getAvailableNotifications
 * combines the candidate id list, an expiry filter, the shown-count and repeatable rules, and a
 * daily time window checked in the user's time zone. Most methods catch every exception and only
 * log it, so callers get an empty result, null or a silent no-op. updateNotificationShownCount is
 * the exception and lets failures reach its caller.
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

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserNotificationHandler implements BrowserNotificationConstants {
    
	private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Resolves the notification id from the name, loads that notification's implementation class
     * and invokes its onWebClientMessage with messageData. An empty object comes back only when
     * something here throws. A failure inside executeMethod returns null instead, and that null is
     * passed straight back.
     */
    public static JSONObject onWebClientMessage(String name, JSONObject messageData)
    {
    	JSONObject status= new JSONObject();
    	try
    	{
        	Long notificationId = BrowserNotificationUtil.getNotificationId(name);
        	return (JSONObject) executeMethod(getClassName(notificationId), "onWebClientMessage", messageData);
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.INFO, "Error executing notification action", e);
    	}
    	return status;
    }
    
    /**
     * Returns null when the lookup or the class loading fails, and the failure is only logged.
     */
    public static Class<?> getClassName(Long notificationId) {
    	Class<?> className = null;
    	try {
            Criteria c = new Criteria(Column.getColumn("ADSBrowserNotificationCenter", "NOTIFICATION_ID"), notificationId, 0);
            className = Class.forName((String) DBUtil.getColumnValue("ADSBrowserNotificationCenter", "IMPL_CLASS", c));
 		} catch (Exception e)
    	{
 			logger.log(Level.INFO, "Error getting class name", e);
 		}
		return className;
	}

	/**
	 * A null return here means either a failure or a method that itself returned null, and callers
	 * cannot tell the two apart.
	 */
	public static Object executeMethod(Class<?> implClass, String mTCall, Object params) {
		try {
            return ObjectFactory.getInstance().getNotificationAdapter().executeMethod(implClass, mTCall, params);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error executing method", e);
        }
		return null;
	}
	
	/**
	 * For every notification id allowed for the user's delegated roles, an audit row is built with
	 * the given values, and all new rows are written in a single update call. If fetching the
	 * roles or the ids throws, nothing is written.
	 */
	public static void insertBrowserNotificationAudit(long userId,long status,long shownCount,boolean isShown,boolean isClicked,long availableTime)
	{
		try
		{
			JSONObject roleObj= TechnicianHandler.getDelegatedAuthorizedRoles(userId);
			JSONArray notificationIds=BrowserNotificationUtil.getBrowserNotificationIds((JSONArray) roleObj.get("ROLE_NAMES"),userId);
			WritableDataObject dO = new WritableDataObject();
			for(int i=0;i<notificationIds.length();i++)
			{
				long notificationId=notificationIds.getLong(i);
				if(!BrowserNotificationUtil.isAuditAvailable(userId,notificationId)) //Create Audit only if audit isn't present
				{
					Row row = new Row("ADSBrowserNotificationAudit");
					row.set("USER_ID",userId);
					row.set("STATUS",status);
					row.set("IS_SHOWN",isShown);
					row.set("IS_CLICKED",isClicked);
					row.set("NOTIFICATION_ID",notificationId);
					row.set("SHOWN_COUNT",shownCount);
					row.set("AVAILABLE_TIME",availableTime);
					dO.addRow(row);
				}				
			}
			DBHandler.getPersistenceObject().update(dO);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in insertBrowserNotificationAudit() ",e);		
		}
	}
	
	/**
	 * Each entry needs a NOTIFICATION_ID that parses as a long. optString yields "" when the field
	 * is absent, so parseLong throws and stops the loop, while entries already processed stay
	 * updated.
	 */
	public static void updateBrowserNotificationAuditList(JSONArray notificationList,long userId,String columnName,String value)
	{
		try{
			for(int i=0;i<notificationList.length();i++)
			{
				long notificationId=Long.parseLong(notificationList.getJSONObject(i).optString("NOTIFICATION_ID"));
				BrowserNotificationUtil.updateBrowserNotificationAudit(notificationId,userId,columnName,value);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in updateBrowserNotificationAuditList()", e);
		}
	}
	/**
	 * Uses the same stop-on-first-bad-entry rule as the audit list update above.
	 */
	public static void updateNotificationNextAvailableTime(JSONArray notificationList,long userId)
	{
		try{
			for(int i=0;i<notificationList.length();i++)
			{
				long notificationId=Long.parseLong(notificationList.getJSONObject(i).optString("NOTIFICATION_ID"));
				updateNotificationNextAvailableTime(notificationId,userId);			
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in updateBrowserNotificationAuditList()", e);
		}		
	}
	
	/**
	 * Moves AVAILABLE_TIME forward only for repeatable types that define BUFFER_TIME. For example,
	 * now = 1,000,000 ms with a buffer of 3,600,000 gives 4,600,000. The casts require a Boolean
	 * and a Long, and anything else throws, leaving the time unchanged.
	 */
	public static void updateNotificationNextAvailableTime(long notificationId,long userId)
	{
		try{
			
			long notificationTypeId= BrowserNotificationUtil.getNotificationTypeId(notificationId);
			JSONObject browserNotificationTypeDetails=BrowserNotificationUtil.getBrowserNotificationTypeDetails(notificationTypeId);
			if((Boolean)browserNotificationTypeDetails.get("IS_REPEATABLE") && browserNotificationTypeDetails.has("BUFFER_TIME"))
			{
				long bufferTime=(Long)browserNotificationTypeDetails.get("BUFFER_TIME");
				long currentTime=TimeUtil.getcurrentTimeInMilliSec();
				long nextAvailableTime=currentTime+bufferTime;
				BrowserNotificationUtil.updateBrowserNotificationAudit(notificationId, userId, "AVAILABLE_TIME", String.valueOf(nextAvailableTime));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in updateNotificationNextAvailableTime()", e);
		}
	}
	/**
	 * Reads the count, increments it and writes it back as text, so 3 is written as "4". This
	 * method has no catch, and any failure reaches the caller.
	 */
	public static void updateNotificationShownCount(long notificationId,long userId)
	{
		Long shownCount = BrowserNotificationUtil.getShownCount(notificationId,userId);
		shownCount = shownCount + 1 ;
		BrowserNotificationUtil.updateBrowserNotificationAudit(notificationId,userId,"SHOWN_COUNT",String.valueOf(shownCount));
	}
	
	/**
	 * Updates the notification row itself rather than the user's audit row.
	 */
	public static void updateBrowserNotification(JSONArray notificationList,String columnName,String value)
	{
		try{
			for(int i=0;i<notificationList.length();i++)
			{
				long notificationId=Long.parseLong(notificationList.getJSONObject(i).optString("NOTIFICATION_ID"));
				BrowserNotificationUtil.updateBrowserNotification(notificationId,columnName,value);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Browser Notification updateBrowserNotification()", e);		
		}
	}
	
	/**
	 * Deletes the first row matching each id, and one failing id stops the deletions that follow
	 * it.
	 */
	public static void removeBrowserNotification(List<Long> notificationIds)
	{
		try{
			String tableName = "ADSBrowserNotification";
			for(Long Id : notificationIds)
			{
				Criteria criteria = new Criteria(Column.getColumn(tableName,"NOTIFICATION_ID"),Id,0);
				Row row = DBUtil.getFirstRow(tableName,criteria);
				CommonUtil.getPersistence().delete(row);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Browser Notification updateBrowserNotification()", e);	
		}
	}
	
	public static JSONArray getAvailableNotifications(Long userId,String userTimeZone)
	{
		JSONArray availableNotifications = new JSONArray();
		try {
			List<Long> notificationIds = BrowserNotificationUtil.getAvailableNotificationIdList(userId);
			String tableName = "ADSBrowserNotification";
			for(Long Id : notificationIds)
			{
				Criteria criteria1 = new Criteria(Column.getColumn(tableName, "NOTIFICATION_ID"), Id,0);
			//Check -1 for notifications which doesn't have a expiry date
				Criteria criteria2 = new Criteria(Column.getColumn(tableName, "EXPIRY_DATE"), -1L,0);
			//Check expiry time greater than current time
				criteria2 = criteria2.or(new Criteria(Column.getColumn(tableName, "EXPIRY_DATE"),TimeUtil.getcurrentTimeInMilliSec(), 5));
				Criteria c = DBUtil.andCriteria(criteria1, criteria2);
				Row row = DBUtil.getFirstRow(tableName, c);
				if(row != null)
				{
					JSONObject params = new JSONObject();
					List<String> columns = row.getColumns();
					for (String col : columns)
					{
						// ICON_ID is replaced by its resolved ICON_URL. Every other column is
						// stringified, so a null value becomes the text "null".
						if(col.equalsIgnoreCase("ICON_ID"))
						{
							String notificationIconURL=NotificationHandler.getNotificationIconURL((Long) row.get(col));
							params.put("ICON_URL",notificationIconURL);
						}
						else
						{
								params.put(col, String.valueOf(row.get(col)));	
						}
					}
					//Time Validation
					Long typeId = Long.valueOf(params.optString("TYPE_ID"));
					String notificationStartTime = BrowserNotificationUtil.getNotificationStartTime(typeId);
					String notificationEndTime = BrowserNotificationUtil.getNotificationEndTime(typeId);
					// A notification is included if it was never shown or its type is repeatable,
					// and the current time falls in the type's window. A non-repeatable
					// notification with a shown count of 2 is skipped.
					if((BrowserNotificationUtil.getShownCount(Id, userId) == 0 || BrowserNotificationUtil.isRepeatableEnabled(typeId)) && isNotificationTime(userTimeZone,notificationStartTime,notificationEndTime))
					{
						params.put("IS_SILENT",BrowserNotificationUtil.isNotificationSilent(typeId));
						availableNotifications.put(params);
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getAvailableNotifications() ", e);
		}
		return availableNotifications;
	}
	
	/**
	 * Returns true when any argument is null (no window configured) or when a time component is
	 * out of range. Otherwise it returns true only when the local time in the user's zone is after
	 * the start and before the end, according to TimeUtil. Any exception, such as a non-numeric
	 * part, gives false.
	 */
	public static boolean isNotificationTime(String userTimeZone, String notificationStartTime,
			String endnotificationEndTimeTime) {
		try
		{
			if (notificationStartTime != null && endnotificationEndTimeTime != null && userTimeZone != null) {
				String[] startTimearr = notificationStartTime.split(":");
				String[] endTimearr = endnotificationEndTimeTime.split(":");

				// Parts missing after splitting default to 0, so "9:30" becomes 9:30:00 and ":15"
				// becomes 0:15:00.
				int startTimeHour = Integer.valueOf(startTimearr[0].isEmpty() ? "0" : startTimearr[0]);
				int startTimeMin = Integer.valueOf(startTimearr.length > 1 ? startTimearr[1] : "0");
				int startTimeSecond = Integer.valueOf(startTimearr.length > 2 ? startTimearr[2] : "0");

				int endTimeHour = Integer.valueOf(endTimearr[0].isEmpty() ? "0" : endTimearr[0]);
				int endTimeMin = Integer.valueOf(endTimearr.length > 1 ? endTimearr[1] : "0");
				int endTimeSecond = Integer.valueOf(endTimearr.length > 2 ? endTimearr[2] : "0");

				// Limits of 24 and 60 are still accepted, and only values above them disable the
				// window check. For example, an hour of 25 returns true.
				if (startTimeHour > 24 || startTimeMin > 60 || startTimeSecond > 60)
					return true;
				if (endTimeHour > 24 || endTimeMin > 60 || endTimeSecond > 60)
					return true;

				Calendar calendar = new GregorianCalendar();
				// The zone arrives URL-encoded and is decoded first. TimeZone.getTimeZone falls
				// back to GMT for an unknown ID instead of throwing.
				TimeZone timeZone = TimeZone.getTimeZone(URLDecoder.decode(userTimeZone, "UTF-8"));
				calendar.setTimeZone(timeZone);

				if (TimeUtil.isGreaterThanLocalTime(calendar,startTimeHour, startTimeMin, startTimeSecond)
						&& TimeUtil.isLesserThanLocalTime(calendar,endTimeHour, endTimeMin, endTimeSecond)) {
					return true;
				}
			} else {
				return true;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception occurred in isNotificationTime()",e);
		}
		return false;
	}
}
