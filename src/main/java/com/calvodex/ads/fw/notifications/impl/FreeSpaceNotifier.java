/*
 * Watches free space on the volume holding the server.dir directory against a threshold in
 * megabytes, which is kept as a product parameter. isNotificationAvailable works with two slots in
 * a static, class-wide JSONObject: slot "0" asks for a threshold while none is set, and slot "1"
 * raises a critical alert once free space drops below it. Each call switches off the slot that no
 * longer applies. getNotification returns the enabled slots, and notificationAction recomputes the
 * shortfall for the recalculate button.
 */
package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileSystemUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description  Free space notifier calculates the remaining space in the disk of the application's server directory. 
 *               When remaining space falls below the configured threshold value, it will trigger notifications.
 */
public class FreeSpaceNotifier implements NotificationInterface,NotificationConstants {

	private static final String NOT_CONFIGURED    = "0";
	
	private static final String LOW_SPACE_ALERT   = "1";
	
	private static JSONObject notifications = new JSONObject();
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	private static String notificationName = "FREE_SPACE_NOTIFIER";
	
	public FreeSpaceNotifier()
	{
		try
		{
			// The empty placeholders keep the getJSONObject calls in the else branch from failing
			// before any alert has been built. getNotification skips them because they lack
			// IS_ENABLED.
			notifications.put(NOT_CONFIGURED,new JSONObject());
			notifications.put(LOW_SPACE_ALERT,new JSONObject());
		} 
		catch(Exception exp)
		{
			logger.log(Level.INFO,"Exception in instantiating class: FreeSpaceNotifier "+exp.getMessage());
		}
	}

	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception
	{
		Boolean isNotificationAvailable = false;
		JSONObject obj = new JSONObject();
		
		try
		{
			if(getTreshold() == null)
			{
				obj.put("ICON",Icon.WARNING);
				obj.put("MESSAGE","ads.notification_center.disk_space_configure");
				obj.put("ACTION_TEXT","ads.notification_center.configure_now");
				obj.put("ACTION","configureDiskSpaceAlert");
				obj.put("NOTIFICATION_NAME",notificationName);
				obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
				obj.put("IS_ENABLED",true);
				
				isNotificationAvailable = true;
				
				notifications.put(NOT_CONFIGURED, obj);
			}
			else
			{
				// Once a threshold exists, the configure prompt is hidden even if it was shown
				// earlier.
				notifications.getJSONObject(NOT_CONFIGURED).put("IS_ENABLED",false);
				
				// A positive shortfall means free space is below the threshold. If the calculation
				// fails it returns null, and unboxing that here throws into the catch, so the
				// result stays false.
				if(calculateLowDiskSpace() > 0L)
				{
					obj.put("ICON",Icon.CRITICAL);
					obj.put("MESSAGE","ads.notification_center.disk_cleanup_manual_message");
					obj.put("ACTION_TEXT","ads.notification_center.recalculate");
					obj.put("ACTION","recalculateDiskSpace");
					obj.put("NOTIFICATION_NAME",notificationName);
					obj.put("NOTIFICATION_ID", Integer.parseInt(LOW_SPACE_ALERT));
					obj.put("IS_ENABLED",true);
					
					isNotificationAvailable = true;

					notifications.put(LOW_SPACE_ALERT, obj);
				}
				else
				{
					notifications.getJSONObject(LOW_SPACE_ALERT).put("IS_ENABLED",false);
				}
			}
		} 
		catch(Exception exp)
		{
			logger.log(Level.INFO," ",exp);
		}
		
		return isNotificationAvailable;
	}

	@Override
	public JSONArray getNotification(Long userId) throws Exception
	{
		JSONArray arr = new JSONArray();
		
		Iterator it = notifications.keys();
		
		while(it.hasNext())
		{
			JSONObject obj = notifications.getJSONObject((String)it.next());
			
			if(obj.optBoolean("IS_ENABLED"))
			{
				arr.put(obj);
			}
		}
		
		return arr;
	}

	@Override
	public Boolean setNotification(JSONObject obj) throws Exception
	{
		notifications.put(obj.optString("NOTIFICATION_ID"),obj);
		
		return true;
	}

	@Override
	public JSONObject notificationAction(JSONObject params) throws Exception
	{
		// Uses the no-argument bundle, not one chosen from the user's locale.
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		
		JSONObject status = new JSONObject();
		
		try
		{
			Long lowSpace = calculateLowDiskSpace();
			
			// eSTATUS carries the shortfall, such as "1024 MB" appended to the message, while
			// sSTATUS reports that space is back above the threshold. A null shortfall throws
			// here, and an empty status is returned.
			if(lowSpace > 0L)
			{
				status.put("eSTATUS",rb.getString("ads.notification_center.disk_space_low_status")+lowSpace.toString()+" MB");
			}
			else
			{
				status.put("sSTATUS",rb.getString("ads.notification_center.disk_space_above_treshold"));
			}
		} 
		catch(Exception exp)
		{
			logger.log(Level.INFO," ",exp);
		}
		
		return status;
	}
	
	public static void updateDiskSpaceConfiguration(Long treshold)
	{
		// The threshold is stored as text under the current product's id, and a null threshold
		// throws on toString.
		CommonUtil.setProductParamValue(Long.toString(CommonUtil.getProductId()), "DISK_SPACE_THRESHOLD_VALUE",treshold.toString());
	}
	
	/**
	 * Returns the threshold minus the free megabytes. With a threshold of 2048 and 1,048,576 KB
	 * free, 1,048,576 / 1024 = 1024 MB free, so the result is 1024, a positive shortfall; 0 or
	 * less means there is enough space. Integer division drops leftover kilobytes. Returns null
	 * when the threshold is unset, because unboxing it throws, and on any other failure.
	 */
	public static Long calculateLowDiskSpace()
	{
		try
		{
			Long treshold = getTreshold();
			
			Long belowTresholdinKb = getFreeDiskSpace();
			
			return treshold - (belowTresholdinKb / 1024L);
		} 
		catch(Exception exp)
		{
			logger.log(Level.INFO," ",exp);
		}
		
		return null;
	}
	
	public static Long getTreshold() throws Exception
	{
		String tresholdValue = CommonUtil.getProductParamValue("DISK_SPACE_THRESHOLD_VALUE");
		
		// An unconfigured threshold is reported as null
		if(tresholdValue == null)
		{
			return null;
		}
		
		// A non-numeric stored value throws NumberFormatException to the caller.
		return  Long.parseLong(tresholdValue);
	}
	
	/**
	 * The result is in kilobytes, which is why calculateLowDiskSpace divides by 1024.
	 */
	public static Long getFreeDiskSpace() throws IOException
	{
		// Checks the volume holding server.dir by passing the directory path itself.
		return FileSystemUtils.freeSpaceKb(System.getProperty("server.dir"));
	}
}
