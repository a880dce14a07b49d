/*
 * Reads and writes server-wide notification settings: downtime and uptime alarms, the license
 * expiry scheduled task, and instant and event notifications. getSettings gathers the alarm flags,
 * notification details and mail state into one JSON, optionally with mail settings; updateSettings
 * applies that same shape back. Notification state lives in two places, the per-type IS_ENABLED
 * flags and the admin status of the InstaNotification scheduler task, and
 * getInstaNotificationDetails combines them. Most methods log exceptions and fall back to false or
 * a partial result instead of throwing.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.instanotification.InstaNotificationHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.onpremise.alarm.ServerUpTimeAlarm;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerHandler
{
    /**
     * Name of the scheduled task whose admin status switches license expiry notifications on and
     * off.
     */
    public static final String LICENSE_EXPIRY_NOTIFY_TASK = "LicenseExpiryTask";
    /**
     * Admin status codes written to and compared with scheduler task rows; when reading, only 3
     * counts as enabled.
     */
    public static final int ADMIN_STATUS_ENABLE = 3;
	public static final int ADMIN_STATUS_DISABLE = 4;

    private static Logger logger = Logger.getLogger("O365Logger");
    public static JSONObject getSettings()
    {
    	return getSettings(false);
    }
    /**
     * If any step throws, the error is logged and the keys set so far are returned.
     */
    public static JSONObject getSettings(boolean withMailSettings)
    {
        HDTAuthHandler.getDefaultADSResourceBundle();
        JSONObject settings = new JSONObject();
        try 
        {
            if(withMailSettings)
            {
				JSONObject mailSettings = MailHandler.getMailSettings();
				// PASSWORD is blanked rather than removed, and CREDENTIAL is dropped, so the
				// returned settings carry neither value.
				if(mailSettings.has("PASSWORD"))
                {
                    mailSettings.put("PASSWORD","");
                }
				mailSettings.remove("CREDENTIAL");
    			settings.put("MAIL_SETTINGS", mailSettings);
			}
            settings.put("ENABLE_DOWNTIME_ALARM", isDowntimeAlarmEnabled());
            settings.put("ENABLE_UPTIME_ALARM", isUptimeAlarmEnabled());
            settings.put("INSTA_NOTIFICATION_DETAILS", getInstaNotificationDetails());
            settings.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
        }
        catch (Exception e) 
        {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return settings;
    }

    public static void updateSettings(JSONObject serverSettings) throws Exception
    {
        updateSettings(serverSettings,HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Both alarms are written first, straight from the input, where a missing key means false.
     * Notification types are written only if at least one existing type changed, and then the
     * whole updated map goes out in a single call. The scheduler task is changed only when its
     * enabled state differs from the requested one.
     */
    public static void updateSettings(JSONObject serverSettings, ADSResourceBundle rb) throws Exception
    {
        updateDowntimeAlarm(serverSettings.optBoolean("ENABLE_DOWNTIME_ALARM"));
        updateUptimeAlarm(serverSettings.optBoolean("ENABLE_UPTIME_ALARM"));
		
        JSONObject existingSettings = getInstaNotificationDetails();
        JSONObject oldNotifyValues = existingSettings.getJSONObject("INSTA_NOTIFICATION_TYPES_STATUS");
        // The input must hold INSTA_NOTIFICATION_TYPES_STATUS as a JSON string with a boolean for
        // every existing type id; a missing id makes getBoolean throw, and the exception reaches
        // the caller.
        JSONObject updatedNotifyValues = new JSONObject(serverSettings.optString("INSTA_NOTIFICATION_TYPES_STATUS",null));
        Iterator<String> it = oldNotifyValues.keys();
	    while(it.hasNext())
        {
            String notifyId = it.next();
            boolean oldNotifyValue = oldNotifyValues.getBoolean(notifyId);
            // Example: old {a:true,b:false} and new {a:true,b:true} differ at b, so the full new
            // map is sent once and the loop stops.
            boolean updatedNotifyValue = updatedNotifyValues.getBoolean(notifyId);
            if(oldNotifyValue!=updatedNotifyValue)
            {
                InstaNotificationHandler.updateNotificationTypeDetails(updatedNotifyValues);
                break;
            }
        }
        String schedulerName =  "InstaNotification";
        boolean oldState = SchedulerUtil.getTaskInputAdminStatus(schedulerName) == ADMIN_STATUS_ENABLE;
        // Boolean.valueOf is true only for the text "true" in any case; for example, instant
        // "false" and event "TRUE" together give true, so the task is enabled.
        boolean currentState = Boolean.valueOf(serverSettings.optString("INSTANT_NOTIFICATION_STATUS",null)) || Boolean.valueOf(serverSettings.optString("EVENT_NOTIFICATION_STATUS",null));
        if(oldState!=currentState)
     	{	
        	SchedulerUtil.setTaskInputAdminStatus(schedulerName, currentState ? ADMIN_STATUS_ENABLE : ADMIN_STATUS_DISABLE);
     	} 
        
    }

    /**
     * True only when settings exist and IS_ENABLED is true; a missing key or a lookup error is
     * logged and reads as false.
     */
    public static Boolean isDowntimeAlarmEnabled()
	{
        try
        {
            JSONObject downTimeSettings =	DownTimeAlarm.getDownTimeSettings(CommonUtil.getProductName());
            if(downTimeSettings != null && downTimeSettings.getBoolean("IS_ENABLED"))
            {
                return true;
            }
        }
        catch (Exception e)
	    {
            logger.log(Level.INFO,e.getMessage(), e);
        }
        return false;
	}

    /**
     * Same rule as the downtime check, applied to the uptime alarm settings.
     */
    public static Boolean isUptimeAlarmEnabled()
	{
        try{
            JSONObject upTimeSettings = ServerUpTimeAlarm.getUpTimeSettings(CommonUtil.getProductName());
            if( upTimeSettings != null  && upTimeSettings.getBoolean("IS_ENABLED"))
            {
                    return true;
            }
	    }
	    catch (Exception e)
        {
	        logger.log(Level.INFO,e.getMessage(), e);
	    }
		return false;
    }

    /**
     * Looks up the task row by id; no row, any status other than 3, or an error all give false.
     */
    public static Boolean isLicenseExpiryEnabled()
	{
        try{
			long taskId = PersistenceUtil.getIDByNameForTask(LICENSE_EXPIRY_NOTIFY_TASK);
	        Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, 0);
	        DataObject dO = CommonUtil.getPersistence().get("Scheduled_Task", c);
	       	if (!dO.isEmpty())
	        {
	            Row row = dO.getFirstRow("Scheduled_Task");
	            return (((Integer)row.get("ADMIN_STATUS")) == ADMIN_STATUS_ENABLE);     
	        }
	    }
	    catch (Exception e)
        {
	        logger.log(Level.INFO,e.getMessage(), e);
	    }
		return false;
    }

    /**
     * Types without NOTIFICATION_PARENT_NAME are left out. A type whose parent is "Event
     * Notification", ignoring case, goes into the event map and any other goes into the instant
     * map, each keyed by ID with its IS_ENABLED value. A group's status is true only when the
     * scheduler task is enabled and at least one type in that group is enabled.
     */
    private static JSONObject getInstaNotificationDetails()
	{
        JSONObject instaNotifyDetails = new JSONObject();
		try
		{
            JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
            JSONObject instantNotifyTypes = new JSONObject();
            JSONObject eventNotifyTypes = new JSONObject(); 
            boolean isInstantNotifyEnabled = false;
            boolean isEventNotifyEnabled = false;
            for(int i =0; i< allNotifyTypes.length();i++)
			{
				JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
				if(notifyObj.has("NOTIFICATION_PARENT_NAME"))
				{
					if(notifyObj.optString("NOTIFICATION_PARENT_NAME",null).equalsIgnoreCase("Event Notification"))
					{
						if(notifyObj.getBoolean("IS_ENABLED"))
						{
							isEventNotifyEnabled = true;
						}
						eventNotifyTypes.put(notifyObj.optString("ID",null),notifyObj.getBoolean("IS_ENABLED"));
					}
					else
					{
						if(notifyObj.getBoolean("IS_ENABLED"))
						{
							isInstantNotifyEnabled = true;
						}
						instantNotifyTypes.put(notifyObj.optString("ID",null),notifyObj.getBoolean("IS_ENABLED"));
					}
				}
			} 

            String schedulerName =  "InstaNotification";
            boolean isScheduleEnabled = (SchedulerUtil.getTaskInputAdminStatus(schedulerName) == ADMIN_STATUS_ENABLE);

            instaNotifyDetails.put("EVENT_NOTIFICATION_TYPES",eventNotifyTypes);
            instaNotifyDetails.put("INSTANT_NOTIFICATION_TYPES",instantNotifyTypes);
            instaNotifyDetails.put("EVENT_NOTIFICATION_STATUS",isScheduleEnabled && isEventNotifyEnabled);
            instaNotifyDetails.put("INSTANT_NOTIFICATION_STATUS", isScheduleEnabled && isInstantNotifyEnabled);

            // The combined map of both groups is what updateSettings compares against; the instant
            // map is copied through its string form before the merge.
            instaNotifyDetails.put("INSTA_NOTIFICATION_TYPES_STATUS",JSONUtil.mergeJSON(eventNotifyTypes,new JSONObject(String.valueOf(instantNotifyTypes)),false));
        }
        catch (Exception e) 
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
		return instaNotifyDetails;
	}

    /**
     * Replaces the downtime settings with only IS_ENABLED and the product name; errors are logged,
     * not thrown.
     */
    public static void updateDowntimeAlarm(Boolean isDTAEnabled)
	{
        try
        {
	        JSONObject downTimeSettings =new JSONObject();
	        downTimeSettings.put("IS_ENABLED", isDTAEnabled);
	        downTimeSettings.put("PRODUCT_NAME", CommonUtil.getProductName());
	        DownTimeAlarm.updateDownTimeSettings(downTimeSettings);
        }
        catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
   	}

	/**
	 * Same as the downtime update, applied to the uptime alarm settings.
	 */
	public static void updateUptimeAlarm(Boolean isUTAEnabled)
	{
        try
        {
	        JSONObject upTimeSettings =new JSONObject();
	        upTimeSettings.put("IS_ENABLED", isUTAEnabled);
	        upTimeSettings.put("PRODUCT_NAME", CommonUtil.getProductName());
	        ServerUpTimeAlarm.updateServerUpTimeSettings(upTimeSettings);
        }
        catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

	/**
	 * Writes 3 or 4 into the task row's ADMIN_STATUS, and nothing changes if no row exists for the
	 * task. A null argument throws on unboxing at the check below; the error is logged.
	 */
	public static void updateLicenseExpiry(Boolean isLENEnabled)
	{
        try
        {
	    	int enable = new Integer(ADMIN_STATUS_ENABLE);
	    	long taskId = PersistenceUtil.getIDByNameForTask(LICENSE_EXPIRY_NOTIFY_TASK);
	  		if (!isLENEnabled)
	      	{
	        	enable = new Integer(ADMIN_STATUS_DISABLE);
	      	}
	  		Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, 0);
	  		DataObject dO = CommonUtil.getPersistence().get("Scheduled_Task", c);
	  		if (!dO.isEmpty())
   			{
        		Row r = dO.getFirstRow("Scheduled_Task");
        		r.set("ADMIN_STATUS", new Integer(enable));
        		dO.updateRow(r);
        		CommonUtil.getPersistence().update(dO);
   			}
   		}catch(Exception e){
            logger.log(Level.INFO,e.getMessage(),e);

   		}
	 }	
}
