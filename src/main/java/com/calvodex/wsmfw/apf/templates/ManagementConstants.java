/*
 * Holds string constants for template management: three name persistence tables, one names a
 * discovered-user source mapping, and two are key names, ICON and APPLICATION_ID.
 */
package com.calvodex.wsmfw.apf.templates;

public class ManagementConstants 
{
    public static final String TEMPLATE_SELECTED_APPLICATION_MAPPING = "APFAppVsTemplateConfiguration";
    public static final String ICON = "ICON";
    public static final String APPLICATION_ID = "APPLICATION_ID";
    public static final String IDMPOD_TEMPLATE_EXECUTION_DETAILS = "APFTemplateExecutionDetails";
    public static final String IDMPOD_TEMPLATE_EXECUTION_TYPES = "APFTemplateExecutionTypes";

    public static final String DISCOVERED_USERS_SOURCE_MAPPING = "FwDiscoveredUserVsAAAUser";

}
