/*
 * String keys and fixed values shared by the creator notification handler and task, which
 * implement this interface so they can use the names without qualification. They name the fields
 * of notification records fetched from the creator service, the keys added to the JSON of each
 * pending notification, the expiry date pattern, and the module and form names sent to the creator
 * API.
 */
package com.calvodex.ads.fw.notifications.browser.creator;

public interface CreatorNotificationConstants {
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID"; 
	public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE"; 
	public static final String NOTIFICATION_HEADER = "NOTIFICATION_HEADER"; 
	public static final String NOTIFICATION_MSG = "NOTIFICATION_MSG"; 
	public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
	/**
	 * Used by isNotificationCountAvailable when the license code is "R". LEAD_NOTIFY_LIMIT is used
	 * for any other code, and a limit of -1 means no limit.
	 */
	public static final String CUSTOMER_NOTIFY_LIMIT = "CUSTOMER_NOTIFY_LIMIT"; 
	public static final String LEAD_NOTIFY_LIMIT = "LEAD_NOTIFY_LIMIT"; 
	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String ALL = "ALL";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String USER_ID = "USER_ID";
	public static final String USER_ROLE = "USER_ROLE";
	public static final String NAME = "NAME";
	public static final String NOTIFICATION_EXPIRY_DATE = "NOTIFICATION_EXPIRY_DATE"; 
	public static final String EXPIRY_DATE = "EXPIRY_DATE"; 
	public static final String STATUS = "STATUS";
	public static final String ONCLICK_URL = "ONCLICK_URL"; 
	public static final String IS_NOTIFICATION_CLICKED = "IS_NOTIFICATION_CLICKED"; 
	/**
	 * SimpleDateFormat-style pattern: two-digit day, abbreviated month name and four-digit year,
	 * separated by hyphens. It is used to parse NOTIFICATION_EXPIRY_DATE into epoch milliseconds.
	 */
	public static final String NOTIFICATION_DATE_FORMATE = "dd-MMM-yyyy";
	public static final String MESSAGE = "MESSAGE";
	public static final String ID = "ID";
	/**
	 * These are the view counters compared against the notify limits.
	 * updateCreatorNotificationViewCount sends "-1" to whichever counter matches the license.
	 */
	public static final String CUSTOMERS_VIEW_COUNT = "CUSTOMERS_VIEW_COUNT";            
	public static final String LEADS_VIEW_COUNT = "LEADS_VIEW_COUNT";            
	/**
	 * A record whose PRODUCT_NAME is "All" matches every product in
	 * getNotificationCreatorCriteria.
	 */
	public static final String DEFAULT_ALL_PRODUCTS = "All";                
	public static final String MODULE_NAME = "BROWSER_NOTIFICATION";
	public static final String FORM_NAME  = "Browser_Notification";
	public static final String NOTIFICATION_NAME = "NOTIFICATION_NAME";
	/**
	 * Written into NOTIFICATION_TYPE and used to look up the browser notification center id for
	 * creator notifications.
	 */
	public static final String CREATOR_NOTIFIER = "CREATOR_NOTIFIER";
	public static final String EXTRA_PARAMS = "EXTRA_PARAMS";
	/**
	 * This has the same text as the table's id column. A row copied into JSON by column name can
	 * therefore be read with this key, and the same key links a browser notification's extra
	 * params back to the stored row.
	 */
	public static final String CREATOR_NOTIFICATION_ID = "CREATOR_NOTIFICATION_ID"; 
	public static final String NOTIFICATION_CENTER_ID = "NOTIFICATION_CENTER_ID"; 
	
}
