/*
 * Holds the shared keys and status values for the browser-notification classes, which implement
 * this interface so they can use the names unqualified. Many values act both as JSON keys in
 * payloads and as column names in ADSBrowserNotification and ADSBrowserNotificationAudit. That is
 * why a database row can be copied into JSON under the same names, and why changing a value
 * changes both the client contract and the column it maps to.
 */
package com.calvodex.ads.fw.notifications.browser;

public interface BrowserNotificationConstants
{
    /**
     * Passed to the notification adapter as the method to invoke on the implementation class, so
     * it must match BrowserNotification.onWebClientMessage.
     */
    public static final String NOTIFICATION_ONCLIENT_MESSAGE_METHOD = "onWebClientMessage";
    public static final String LAST_SHOWN_DOWNTIME_NOTIFICATION = "LAST_SHOWN_DOWNTIME_NOTIFICATION";
    public static final String ENABLE_STATUS = "IS_ENABLED";
    /**
     * Same text as the literal column name that BrowserNotificationHandler.getClassName reads from
     * ADSBrowserNotificationCenter.
     */
    public static final String IMPLEMENTATION_CLASS = "IMPL_CLASS";
    public static final String GET_NOTIFICATION = "getNotification";
    public static final String IS_NOTIFICATION_AVAILABLE = "isNotificationAvailable";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String NOTIFICATION_NAME = "NOTIFICATION_NAME";
    public static final String NOTIFICATIONS = "NOTIFICATIONS";
    public static final String NOTIFICATION_PARAMS = "NOTIFICATION_PARAMS";
    /**
     * Matches the name of the final BrowserNotification.notify method.
     */
    public static final String NOTIFICATION_NOTIFY_METHOD = "notify";
    public static final String SET_NOTIFICATION = "setNotification";
    public static final String AUTH_OBJECT = "AUTH_OBJECT";
    public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
    public static final String WARNING = "WARNING";
    public static final String NOTIFICATION_HEADER = "NOTIFICATION_HEADER";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final String DOWN_STATUS = "DOWN_STATUS";
    public static final String ICON_URL = "ICON_URL";
    public static final String IS_SILENT = "IS_SILENT";
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String NOTIFICATION_CONTENT = "NOTIFICATION_CONTENT";
    public static final String LOGIN_ID ="LOGIN_ID";
    public static final String ALL = "ALL";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    /**
     * USER_ID and USER_ROLE are alternative targets of a notification row; the insert sets at most
     * one of them.
     */
    public static final String USER_ID = "USER_ID";
	public static final String USER_ROLE = "USER_ROLE";
    public static final String NAME = "NAME";
    /**
     * Stored as -1L when no expiry is given.
     */
    public static final String EXPIRY_DATE = "EXPIRY_DATE";
    public static final String STATUS = "STATUS";
    public static final String TYPE_ID = "TYPE_ID";
    public static final String ICON_ID = "ICON_ID";
    public static final String BUFFER_TIME = "BUFFER_TIME";
    public static final String IS_SHOWN = "IS_SHOWN";
    public static final String SOCKET_SESSION = "SOCKET_SESSION";
    public static final String PRODUCT_STATUS = "PRODUCT_STATUS";
    public static final String ONCLICK_URL = "ONCLICK_URL";
    public static final String IS_CLICKED = "IS_CLICKED";
    public static final String IS_REPEATABLE = "IS_REPEATABLE";
    public static final String SHOWN_COUNT = "SHOWN_COUNT";
    public static final String AVAILABLE_TIME = "AVAILABLE_TIME";
    public static final String IS_NOTIFICATION_SHOWN = "IS_NOTIFICATION_SHOWN";
    public static final String IS_NOTIFICATION_CLICKED = "IS_NOTIFICATION_CLICKED";
    public static final String NOTIFICATION_STATUS = "NOTIFICATION_STATUS";
    public static final String HTTP_SESSION="HTTP_SESSION";
    /**
     * TIMEZONE is the mixed-case key read from the client's query and differs from TIME_ZONE only
     * in case, so the two are not interchangeable.
     */
    public static final String TIMEZONE="timeZone";
    public static final String TIME_ZONE="TIME_ZONE";
    /**
     * Read from the client query as a per-user switch, and paired with BROWSER_NOTIFICATION_STATUS
     * from the global settings.
     */
    public static final String IS_BROWSER_NOTIFICATION_ENABLED="isBrowserNotificationEnabled";
    public static final String SHOWN_NOTIFICATION_MESSAGE_LIST = "SHOWN_NOTIFICATION_MESSAGE_LIST";
    /**
     * MESSAGE and NOTIFICATION_MESSAGE have the same value, so they address the same JSON key.
     */
    public static final String MESSAGE="MESSAGE";
    public static final String DECODED_MESSAGE="DECODED_MESSAGE";
    public static final String ID = "ID";
    /**
     * Differs from ALL only in case.
     */
    public static final String DEFAULT_ALL_PRODUCTS = "All";
    public static final String MODULE_NAME = "BROWSER_NOTIFICATION";
	public static final String EXTRA_PARAMS = "EXTRA_PARAMS";
	public static final String NOTIFICATION_CENTER_ID="NOTIFICATION_CENTER_ID";
    /**
     * STATUS values in the audit table: new audit rows are written with 0, and rows become
     * NOTIFICATION_SENT once delivered over the socket.
     */
    public static final long WAITING_STATE = 0L;
    public static final long NOTIFICATION_SENT = 1L;
    /**
     * Key under which the live javax.websocket Session is put into the message data before it is
     * handed to a notification implementation.
     */
    public static final String WEBSOCKET_SESSION = "WEBSOCKET_SESSION";
    public static final String NOTIFICATION_MESSAGE = "MESSAGE";
    /**
     * Global settings key; both it and the client flag must be true before anything is sent.
     */
    public static final String BROWSER_NOTIFICATION_STATUS = "BROWSER_NOTIFICATION_STATUS";
}
