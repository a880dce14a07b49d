/*
 * Table and column names of the local creator notification table, used by the handler to build
 * rows and query criteria.
 */
package com.calvodex.ads.fw.notifications.browser.creator;

public class TableNameConstants {
	public final class ADSCreatorNotification{
		
		public static final String TABLE = "ADSCreatorNotification";
		
		public static final String CREATOR_NOTIFICATION_ID = "CREATOR_NOTIFICATION_ID"; 
		public static final String USER_ROLE = "USER_ROLE"; 
		public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE"; 
		public static final String NOTIFICATION_CONTENT = "NOTIFICATION_CONTENT"; 
		public static final String ICON_ID = "ICON_ID";
		public static final String ONCLICK_URL = "ONCLICK_URL"; 
		/**
		 * Holds epoch milliseconds, or -1 when the notification never expires.
		 */
		public static final String EXPIRY_DATE = "EXPIRY_DATE"; 
		
	}
}
