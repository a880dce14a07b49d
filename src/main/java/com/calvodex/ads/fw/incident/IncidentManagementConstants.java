/*
 * Shared string constants for the incident-management code: three resource names, tool and
 * connection field keys, and the method names declared by IncidentManagementInterface.
 */
package com.calvodex.ads.fw.incident;

public interface IncidentManagementConstants {

    /**
     * Fields declared in an interface are constants whatever their modifiers, and any implementing
     * class can use them without qualification.
     */
    public static final String INCIDENT_CENTER = "ADSIncidentManagementCenter";
    public static final String INCIDENT_TOOL_DETAILS = "ADSIncidentToolVsConfig";
    public static final String INCIDENT_TOOL_CONFIGURATION = "ADSIncidentToolConfiguration";
    
    /**
     * The string differs from the constant's name for DISPLAY_KEY, IMPLEMENTATION_CLASS and
     * CLASS_NAME.
     */
    public static final String TOOL_NAME = "TOOL_NAME";
    public static final String DISPLAY_KEY = "TOOL_DISPLAY_KEY";
    public static final String IMPLEMENTATION_CLASS = "IMPL_CLASS";
    
    public static final String TOOL_ID = "TOOL_ID";
    public static final String SERVER_NAME = "SERVER_NAME";
    public static final String PORT = "PORT";
    public static final String PROTOCOL = "PROTOCOL";
    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";
    public static final String AUTHENTICATION = "AUTHENTICATION";
    public static final String AUTH_TOKENS = "AUTH_TOKENS";
    public static final String CONTENT_TYPE = "CONTENT_TYPE";
    public static final String API_URL = "API_URL";
    public static final String BODY_FIELDS = "BODY_FIELDS";
    public static final String CLASS_NAME = "CUSTOM_CLASS_NAME";

    /**
     * Each value matches one of the three method names in IncidentManagementInterface.
     */
    public static final String GET_CONFIGURATION = "getConfigDetails";
    public static final String SAVE_CONFIGURATION = "saveConfiguration";
    public static final String TEST_CONNECTION = "testConnection";
}
