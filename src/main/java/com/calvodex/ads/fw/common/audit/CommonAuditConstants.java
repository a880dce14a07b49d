/*
 * Holds string constants whose values repeat their own names exactly, for example ADD_TAB holds
 * "ADD_TAB", so a stored or logged value maps back to its constant by spelling alone. The class
 * has only static fields and keeps no instance state.
 */
package com.calvodex.ads.fw.common.audit;

public class CommonAuditConstants {
    public static final String ADD_OR_UPDATE_TAB = "ADD_OR_UPDATE_TAB";
    public static final String COMPONENT_REMOVED = "COMPONENT_REMOVED";
    public static final String TAB_NAME_UPDATED = "TAB_NAME_UPDATED";
    public static final String REMOVE_TAB = "REMOVE_TAB";
    public static final String REFRESH_INTERVAL_UPDATION = "REFRESH_INTERVAL_UPDATION";
    public static final String DATABASE_BACKUP = "DATABASE_BACKUP";
    public static final String PASSWORD_POLICY = "PASSWORD_POLICY";
    public static final String SMS = "SMS";
    public static final String IP_RESTRICTION = "IP_RESTRICTION";
    public static final String MAIL = "MAIL";
    public static final String ADD_TAB = "ADD_TAB";
    public static final String ADDED_CUSTOM_TAB = "ADDED_CUSTOM_TAB";
    public static final String UPDATE_TAB = "UPDATE_TAB";

}
