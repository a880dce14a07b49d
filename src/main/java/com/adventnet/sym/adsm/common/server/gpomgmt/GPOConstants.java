/*
 * Shared constants for the GPO management code: action ids, string keys, numeric codes for
 * component kinds and folder types, a range of security-settings folder ids, and the JSON key
 * names and action-label map that the preference classes use. The preference classes write a
 * folder type code into their panel JSON, walk parsed settings with the attributes, subnodes and
 * Properties keys, and turn each setting's one-letter action into a resource-bundle key through
 * ACTION_STRING_JSON.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt;

import org.json.JSONObject;

public class GPOConstants {
    public static final Long EDIT_GPO_SETTINGS_ACTION = 1819L;
    public static final String EQUAL_SPLITTER = "=";
    public static final String COMMA_SPLITTER = ",";

    public static final String SESSION_SPECIFIC_FOLDER_NAME = "sessionSpecificFolderName";
    public static final Integer COPY_GPO_REPORT_ID = 6059;

    public static final String SOURCE_GPO_GUID = "7517";
    public static final String DESTINATION_GPO_GUID = "7518";
    public static final String SOURCE_GPO_NAME = "7519";
    public static final String DESTINATION_GPO_NAME = "7520";
    public static final String SOURCE_GPO_DN = "7521";
    public static final String DESTINATION_GPO_DN = "7522";
    public static final String SOURCE_DOMAIN = "7523";
    public static final String DESTINATION_DOMAIN = "7524";
    public static final String SELECTED_ACL_TYPE = "7525";
    public static final String SELECTED_LINK_TYPE = "7526";
    public static final String SELECTED_MIGRATION_TABLE_TYPE = "7528";
    public static final String MIGRATION_TABLE_LOCATION = "7529";
    public static final String RESULT_MESSAGE = "7530";

    /**
     * Component kind codes run from 1 to 16 with no gaps or repeats, so a new kind needs an unused
     * value for callers that compare against these codes to tell it apart.
     */
    public static final int NO_COMPONENT = 1;
    public static final int TEXT_BOX = 2;
    public static final int COMBO_BOX = 3;
    public static final int NO_SORT_COMBO_BOX = 4;
    public static final int CHECK_BOX = 5;
    public static final int SPIN_BOX = 6;
    public static final int BUTTON = 7;
    public static final int MULTI_LINE_TEXT_BOX = 8;
    public static final int TEXT_OPTIONS = 9;
    public static final int NO_SORT_TEXT_OPTIONS = 10;
    public static final int RADIO_BUTTON = 11;
    public static final int ADD_REMOVE_USER_GROUP = 12;
    public static final int DROP_DOWN = 13;
    public static final int SECURITY_DESCRIPTOR = 14;
    public static final int DISABLED_TEXT_BOX = 15;
    public static final int CHECKBOX_IN_TEXT_AREA = 16;

    /**
     * Folder type codes run from 0 to 9; EnvironmentVariable sends 6 and File sends 7 as the
     * "folderType" of its panel JSON.
     */
    public static final Integer ALL_FOLDERS_TYPE = 0;
    public static final Integer PREDEFINED_SETTINGS_FOLDER_TYPE = 1;
    public static final Integer RESTRICTED_GROUPS_FOLDER_TYPE = 2;
    public static final Integer SYSTEM_SERVICES_FOLDER_TYPE = 3;
    public static final Integer FILES_REGISTRY_FOLDER_TYPE = 4;
    public static final Integer PREFERENCE_FOLDER_TYPE = 5;
    public static final Integer ENVIRONMENT_VARIABLE_FOLDER_TYPE = 6;
    public static final Integer FILE_FOLDER_TYPE = 7;
    public static final Integer FOLDER_FOLDER_TYPE = 8;
    public static final Integer INI_FILE_FOLDER_TYPE = 9;

    /**
     * The named security folders below, 10002 through 10015, all fall inside the 10000 to 10999
     * span bounded by these two values.
     */
    public static final Long SECURITY_SETTINGS_FOLDER_ID_START_INDEX = 10000L;
    public static final Long SECURITY_SETTINGS_FOLDER_ID_END_INDEX = 10999L;
    public static final Long SECURITY_SETTINGS_FOLDER = 10002L;
    public static final Long RESTRICTED_GROUPS_FOLDER = 10012L;
    public static final Long SYSTEM_SERVICES_FOLDER = 10013L;
    public static final Long FILE_SYSTEM_FOLDER = 10015L;
    public static final Long REGISTRY_FOLDER = 10014L;
    public static final Long SECURITY_OPTIONS_FOLDER = 10010L;

    /**
     * JSONObject keys are case-sensitive, so the capital P in "Properties" must match the parsed
     * settings exactly, while the other two are lower case.
     */
    public final static String ATTRIBUTES_STRING = "attributes";
    public final static String SUBNODES_STRING = "subnodes";
    public final static String PROPERTIES_STRING = "Properties";

    /**
     * Built once when the class loads and shared by every caller; org.json's parser accepts the
     * single quotes. Its keys are the four action letters C, R, U and D, and asking it for any
     * other letter throws JSONException.
     */
    public final static JSONObject ACTION_STRING_JSON = new JSONObject(
            "{'C' : 'admp.common.button.create','R' : 'admp.mgmt.gpoedit.preference.replace','U' : 'admp.common.button.update','D' : 'admp.common.text.delete'}"
    );

    public static final String SYSTEM_SERVICES_SACL = "S:(AU;FA;CCDCLCSWRPWPDTLOCRSDRCWDWO;;;WD)";

    public static final Long MANAGE_GPOS_ACTIONID = 1815L;
    public static final Long MANAGE_GPO_LINKS_ACTIONID = 1816L;
    public static final Long MANAGE_GPOLINKS_DOMAIN_OU_ACTIONID = 1809L;
    public static final Long MANAGE_GPOLINKS_SITE_ACTIONID = 1810L;
    public static final Long MANAGE_GPO_LINK_PRIORITY_ACTIONID = 1832L;
    public static final Long MANAGE_GPO_LINK_PRIORITY_DOMAIN_OU_ACTIONID = 1833L;
    public static final Long MANAGE_GPO_LINK_PRIORITY_SITE_ACTIONID = 1834L;
}
