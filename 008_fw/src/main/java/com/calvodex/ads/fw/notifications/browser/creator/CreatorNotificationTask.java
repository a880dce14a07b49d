/*
 * Runs as a scheduled task that turns records from a Creator report view into browser
 * notifications. It reads the matching records, stores them as notifications and pushes each
 * stored notification that is still available to the browser notifier. It then removes stored
 * notifications whose records are no longer returned. Any failure is logged and the run simply
 * ends.
 */
package com.calvodex.ads.fw.notifications.browser.creator;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.api.CreatorAPIHandler;
import com.calvodex.ads.fw.notifications.browser.impl.CreatorNotifier;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatorNotificationTask implements Task ,CreatorNotificationConstants {
Logger logger = Logger.getLogger("ADSLogger"); 
private static final String MODULE_NAME = "BROWSER_NOTIFICATION";
private static final String VIEW_NAME = "Browser_Notification_Report";
private static final String BROWSER_NOTIFICATION = "Browser_Notification";
private static final String NOTIFICATION_ICON = "PROMOTION";
private static final String CREATOR_NOTIFIER = "CREATOR_NOTIFIER";
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
	try {
	String criteria = CreatorNotificationHandler.getNotificationCreatorCriteria();
	// The criteria from the handler narrow the view's rows, and an empty or null result skips the
	// whole update.
	JSONArray creatorDataList = CreatorAPIHandler.getAllData(MODULE_NAME, VIEW_NAME, criteria);
		if(creatorDataList != null && creatorDataList.length() > 0) {	   
	   CreatorNotificationHandler.insertCreatorNotifications(creatorDataList, NOTIFICATION_ICON);
	   // Notifications are read back only after the insert, so records added in this run are
	   // pushed in the same run.
	   JSONArray notificationList = CreatorNotificationHandler.getAvailableNotifications();
	   for(int i = 0; i < notificationList.length(); i++) {
		   // put returns the same object, so each notification is tagged with the notifier name in
		   // place before it is sent.
		   JSONObject browserNotification = notificationList.getJSONObject(i).put("NOTIFICATION_NAME",CREATOR_NOTIFIER);
		   CreatorNotifier.notifyMessage(browserNotification);
	   }
	   ArrayList creatorNotificationIds = CreatorNotificationHandler.getCreatorNotificationIds();
	   // This runs after the pushes and compares stored ids with this run's records, so records
	   // dropped from the view are deleted.
	   CreatorNotificationHandler.deleteRemovedCreatorNotifications(creatorNotificationIds, creatorDataList);
	   }
	}
	catch (Exception e) {
		logger.log(Level.INFO, "Exception during Creator Notification executeTask ", e);
	}
	}
	
	
	@Override
	public void stopTask() throws TaskExecutionException {
		
	}

}
