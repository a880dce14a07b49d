/*
 * Runs one sync pass of creator notifications. It fetches matching records from the creator
 * report, stores the new ones, sends each pending stored row through CreatorNotifier, and then
 * deletes stored rows whose ids are no longer in the fetched list. Inserting before reading the
 * available rows lets records fetched in this run be shown in the same run.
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

public class CreatorNotificationTask implements Task , CreatorNotificationConstants{
	
	Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * These private constants hide the interface fields of the same names. NOTIFICATION_ICON here
	 * is the icon value "PROMOTION", not the record key.
	 */
	private static final String MODULE_NAME = "BROWSER_NOTIFICATION";                 
	private static final String VIEW_NAME = "Browser_Notification_Report";                 
	private static final String BROWSER_NOTIFICATION = "Browser_Notification";                 
	private static final String NOTIFICATION_ICON = "PROMOTION"; 
	private static final String CREATOR_NOTIFIER = "CREATOR_NOTIFIER";
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			String criteria = CreatorNotificationHandler.getNotificationCreatorCriteria();
			JSONObject creatorData = CreatorAPIHandler.getAllData(MODULE_NAME, VIEW_NAME, criteria);
			if (creatorData != null ) {
				// getJSONArray throws when the key is absent, which the outer catch logs.
				JSONArray creatorDataList = creatorData.getJSONArray(BROWSER_NOTIFICATION);
				if(creatorDataList != null) {
					CreatorNotificationHandler.insertCreatorNotifications(creatorDataList , NOTIFICATION_ICON);
					JSONArray notificationList = CreatorNotificationHandler.getAvailableNotifications();
					for(int i=0;i<notificationList.length();i++) {
						 // put returns the same object, so NOTIFICATION_NAME is added to the list
						 // entry in place.
						 JSONObject browserNotification = notificationList.getJSONObject(i).put(NOTIFICATION_NAME, CREATOR_NOTIFIER);
						 CreatorNotifier.notifyMessage(browserNotification);
					 }
					// Pruning compares against the same fetched list, so an empty array removes
					// every stored row.
					ArrayList creatorNotificationIds = CreatorNotificationHandler.getCreatorNotificationIds();
					CreatorNotificationHandler.deleteRemovedCreatorNotifications(creatorNotificationIds ,creatorDataList);
				}
			}	
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception during Creator Notification executeTask ",e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}
}
