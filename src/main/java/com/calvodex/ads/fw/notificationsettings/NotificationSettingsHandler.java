/*
 * Reads and writes the product's notification settings, which live in three places: the
 * ADSDownTimeSettings row for the current product, the admin status of two scheduled tasks named
 * by product parameters, and the per-type enabled flags from InstaNotificationHandler. A task
 * status of 3 is read and written as enabled and 4 as disabled. getNotificationSettings flattens
 * all of this into one JSON object. updateNotificationSettings reads that snapshot first and
 * writes only the parts whose submitted value differs.
 */
package com.calvodex.ads.fw.notificationsettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.instanotification.InstaNotificationHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationSettingsHandler {
	
	public static JSONObject getNotificationSettings() 
	{
		JSONObject notificationSettings=new JSONObject();
		try
		{
			//DownTimeAlarm Settings
			Criteria cri=new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), 0);
			DataObject dTDO= CommonUtil.getPersistence().get("ADSDownTimeSettings",cri);
        	  Row dTRow=dTDO.getFirstRow("ADSDownTimeSettings");
        	  List<String> dTColumns = dTRow.getColumns();
			    // Every column value is stored via String.valueOf, so booleans become "true" or
			    // "false" strings, which the update compares with equalsIgnoreCase.
			    for(String column : dTColumns) {
				notificationSettings.put(column, String.valueOf(dTRow.get(column)));
			}
			    
			//License Expiry Alarm Settings
			    String scheduleName=CommonUtil.getProductParamValue("LICENSE_ALARM_SCHEDULER_NAME");
			    // Status 3 maps to "true"; any other status, including 4, reads as "false".
			    notificationSettings.put("ENABLE_LICENSE_EXPIRY", SchedulerUtil.getTaskInputAdminStatus(scheduleName)==3?"true":"false");
		   
			//Insta Notification settings	
				scheduleName=CommonUtil.getProductParamValue("INSTA_NOTIFICATION_SCHEDULER_NAME");
				// One scheduler gates both the instant and the event notification groups.
				boolean isScheduleEnabled=SchedulerUtil.getTaskInputAdminStatus(scheduleName)==3;
				JSONArray allNotifyTypes=InstaNotificationHandler.getAllNotificationTypes();
				JSONObject instantNotifyTypes=new JSONObject();
				JSONObject eventNotifyTypes=new JSONObject();
				boolean isInstantNotifyEnabled=false,isEventNotifyEnabled=false;
				for(int i=0;i<allNotifyTypes.length();i++)
				{
					JSONObject notifyObj=allNotifyTypes.getJSONObject(i);
					// Types without NOTIFICATION_PARENT_NAME are skipped; the parent "Event
					// Notification" in any case goes to the event map, and any other parent goes
					// to the instant map.
					if(notifyObj.has("NOTIFICATION_PARENT_NAME")){
						if(notifyObj.getString("NOTIFICATION_PARENT_NAME").equalsIgnoreCase("Event Notification"))
						{
							if(notifyObj.getBoolean("IS_ENABLED"))
								isEventNotifyEnabled=true;
							eventNotifyTypes.put(notifyObj.getString("ID"), notifyObj.getBoolean("IS_ENABLED"));
						}
						else
						{
							if(notifyObj.getBoolean("IS_ENABLED"))
								isInstantNotifyEnabled=true;
							instantNotifyTypes.put(notifyObj.getString("ID"), notifyObj.getBoolean("IS_ENABLED"));
						}
					}
					
				}
				notificationSettings.put("EVENT_NOTIFICATION_TYPES", eventNotifyTypes);
				notificationSettings.put("INSTANT_NOTIFICATION_TYPES", instantNotifyTypes);
				// A group's status is true only when the scheduler is enabled and at least one of
				// its types is enabled; for example, scheduler status 4 with every type on yields
				// "false" for both groups.
				notificationSettings.put("EVENT_NOTIFICATION_STATUS", String.valueOf(isScheduleEnabled && isEventNotifyEnabled)); 
				notificationSettings.put("INSTANT_NOTIFICATION_STATUS", String.valueOf(isScheduleEnabled && isInstantNotifyEnabled)); 
				// Both id-to-flag maps are merged into the single object that
				// updateNotificationSettings compares against; the instant map is passed as a copy
				// parsed from its string form.
				notificationSettings.put("INSTA_NOTIFICATION_TYPES_STATUS", JSONUtil.mergeJSON(eventNotifyTypes,new JSONObject(String.valueOf(instantNotifyTypes)),false));
		}
		catch(Exception e)
		{
			// On failure the partly filled object is still returned, so callers can find keys
			// missing.
			e.printStackTrace();
		}
		return notificationSettings;
	}
	public static void updateNotificationSettings(JSONObject settings) 
	{
		try
		{
			// The snapshot is taken before any write, so each comparison below sees the stored
			// values.
			JSONObject existingSettings=getNotificationSettings();
			String oldDTAlarm=(String) existingSettings.get("IS_ENABLED");
			// Only a change in IS_ENABLED, compared case-insensitively as strings, triggers
			// updateDownTimeAlarm.
			if(!oldDTAlarm.equalsIgnoreCase(settings.getString("IS_ENABLED")))
            	updateDownTimeAlarm(settings);
    		
			String oldLEAlarm=(String) existingSettings.get("ENABLE_LICENSE_EXPIRY");
			String schedulerName=CommonUtil.getProductParamValue("LICENSE_ALARM_SCHEDULER_NAME");
    		if(!oldLEAlarm.equalsIgnoreCase(settings.getString("ENABLE_LICENSE_EXPIRY")))
    			SchedulerUtil.setTaskInputAdminStatus(schedulerName, settings.getString("ENABLE_LICENSE_EXPIRY").equalsIgnoreCase("true")?3:4);
    		
    	   //Insta Notification settings
				schedulerName=CommonUtil.getProductParamValue("INSTA_NOTIFICATION_SCHEDULER_NAME");
				JSONObject oldNotifyValues=existingSettings.getJSONObject("INSTA_NOTIFICATION_TYPES_STATUS");
				JSONObject updatedNotifyValues=settings.getJSONObject("INSTA_NOTIFICATION_TYPES_STATUS");
				// Keys come from the stored map, so ids present only in the submitted map are
				// never compared, and a stored id absent from it makes getBoolean throw. At the
				// first difference the whole submitted map is passed on once and the loop stops.
				Iterator<String> it=oldNotifyValues.keys();
				while(it.hasNext())
				{
					String notifyId=it.next();
				boolean oldNotifyValue=oldNotifyValues.getBoolean(notifyId);
				boolean updatedNotifyValue=updatedNotifyValues.getBoolean(notifyId);
				if(oldNotifyValue!=updatedNotifyValue)
				{
					InstaNotificationHandler.updateNotificationTypeDetails(updatedNotifyValues);
					break;
				}
				}
				
				boolean oldState=SchedulerUtil.getTaskInputAdminStatus(schedulerName)==3;
				// The scheduler should run when either submitted status is "true"; for example,
				// instant "false" with event "true" sets status 3 unless it is already 3.
				boolean currentState=Boolean.valueOf(settings.getString("INSTANT_NOTIFICATION_STATUS"))||Boolean.valueOf(settings.getString("EVENT_NOTIFICATION_STATUS"));
				if(oldState!=currentState)
					SchedulerUtil.setTaskInputAdminStatus(schedulerName, currentState?3:4);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The error is rethrown wrapped so that NotificationSettings replies with eSTATUS;
			// writes made earlier in this method are not rolled back here.
			throw new RuntimeException(e);
		}
	}
	/**
	 * The mail id(s) set for the notification type (the MAIL_ID of its ADSNotificationTypes row,
	 * matched on NOTIFICATION_NAME); when none is set, the admin mail id if useAdminMailId, else null.
	 */
	public static String getMailIdForNotification(String notificationType, boolean useAdminMailId)
	{
		String mailId = null;
		try
		{
			Criteria cri = new Criteria(Column.getColumn("ADSNotificationTypes", "NOTIFICATION_NAME"), notificationType, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSNotificationTypes", cri);
			if(!dO.isEmpty())
			{
				mailId = (String) dO.getFirstRow("ADSNotificationTypes").get("MAIL_ID");
			}
			// A whitespace-only mail id counts as unset.
			if((mailId == null || mailId.trim().isEmpty()) && useAdminMailId)
			{
				mailId = MailHandler.getMailSettings().optString("ADMIN_MAIL_ID", null);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mailId;
	}
	public static void updateDownTimeAlarm(JSONObject downTimeAlarmSettings)
	{
		
		try
		{
			// Any value other than "true", in any case, disables the alarm.
			boolean enabledownTimeAlarm = downTimeAlarmSettings.getString("IS_ENABLED").equalsIgnoreCase("true");
			  JSONObject settings = new JSONObject().put("PRODUCT_NAME", CommonUtil.getProductName());
			    settings.put("IS_ENABLED", enabledownTimeAlarm);
			    DownTimeAlarm.updateDownTimeSettings(settings);
			// Both the DownTimeAlarm settings and the ADMIN_STATUS of the
			// AutomaticDownTimeSchedule task are written (3 when enabled, 4 when not); if no
			// Task_Input row exists for that schedule, only the settings change.
			int enable = new Integer(3);
            long scheduleId = PersistenceUtil.getIDByNameForSchedule("AutomaticDownTimeSchedule");
            if (!enabledownTimeAlarm) {
                enable = new Integer(4);
            }
            Criteria c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), (Object) scheduleId, 0);
            DataObject obj = CommonUtil.getPersistence().get("Task_Input", c);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("Task_Input");
                r.set("ADMIN_STATUS", (Object)enable);
                obj.updateRow(r);
                CommonUtil.getPersistence().update(obj);
            }
            
		}
		catch(Exception e)
		{
			// Errors are printed and swallowed, so updateNotificationSettings carries on as if the
			// down-time update succeeded.
			e.printStackTrace();
		}
       
	}

}
