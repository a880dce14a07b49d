/*
 * Shared constants for the popup code: table and column names for building and reading the popup
 * queries, menu action codes, filter ids, popup ids and object type ids. PopupSelection and
 * PopupSingleton pass the string values straight into table, join and row lookups, so each must
 * match the name used in the database. The numeric constants are compared against ids read from
 * the same data.
 */
package com.adventnet.sym.adsm.common.server.popup;

public class PopupSelectionConstants {

   //table names
    public static final String    ADSM_OBJECT_TYPE              = "ADSMObjectType";
    /**
     * ADSMOBJECT_POPUP is the root table of the query in PopupSelection.init(Long), and the next
     * two names are joined from it. ADSMPOPUP_MENU_MAPPING holds the same text that init(Long)
     * writes as a literal, and ADSM_OBJECT_VIEW_MODEL is read by PopupSingleton.initViewModelInfo.
     */
    public static final String    ADSMOBJECT_POPUP              = "ADSMObjectPopup";
    public static final String    ADSMPOPUP_ADVANCED_FILTER     = "ADSMPopupAdvancedFilter";
    public static final String    ADSMFILTER_To_VIEW_MODEL      = "ADSMFilterToViewModel";
    public static final String    ADSMPOPUP_MENU_MAPPING        = "ADSMPopupMenuMapping";
    public static final String    ADSM_OBJECT_VIEW_MODEL        = "ADSMObjectViewModel";

   //column names
    public static final String    POPUP_ID                      = "POPUP_ID";
    /**
     * POPUP_TYPE_ID is the join key from the popup table to both the tab mapping and the selection
     * tables, and it is also read back into PopupSelection's type id.
     */
    public static final String    POPUP_TYPE_ID                 = "POPUP_TYPE_ID";
    public static final String    POPUP_SCRIPT_CONFIG_ID        = "POPUP_SCRIPT_CONFIG_ID";
    public static final String    ADVANCED_FILTER_ID            = "ADVANCED_FILTER_ID";
    public static final String    POPUP_DATA_MODEL_ID           = "POPUP_DATA_MODEL_ID";
    public static final String    PRIORITY                      = "PRIORITY";
    public static final String    IS_DEFAULT_SELECTED           = "IS_DEFAULT_SELECTED";
    public static final String    ADVANCED_FILTER_NAME          = "ADVANCED_FILTER_NAME";
    public static final String    POPUP_MENU_ID                 = "POPUP_MENU_ID";
    public static final String    VIEW_NAME                     = "VIEW_NAME";
    public static final String    CLASS_NAME                    = "CLASS_NAME";
    public static final String    TILE_NAME                     = "TILE_NAME";

    /**
     * Menu action codes. PopupSingleton looks for NAVIGATE in each data model's menu item list
     * with contains, which uses equals, so the list must hold Integer values for the match to
     * succeed.
     */
    public static final Integer    SEARCH                        = 1;
    public static final Integer    FILTER                        = 12;
    public static final Integer    REFRESH                       = 4;
    public static final Integer    NAVIGATE                      = 3;


    //filterIds
    public static final Integer    DOMAIN_SELECTION              = 6;
    public static final Integer    PRIMARY_GROUP_ID              = 7;
    public static final Integer    DOMAIN_DN_SELECTION           = 9;
    public static final Integer    FOLDER_PATH                   = 8;
    public static final Integer    EXCLUDE_CHILD_OU              = 10;
    public static final Integer    EXCLUDE_REQUESTER             = 19;
    public static final Integer    REPORT_GENERATED_DOMAINS      = 11;
    public static final Integer    SEARCH_OR_CUSTOM_ADD          = 22;
    /**
     * These popup ids are Long, unlike the Integer ids nearby, so equals matches them only against
     * Long values such as PopupSelection's popupId; an Integer with the same number is not equal
     * to them.
     */
    public static final Long       OUSELECT_WITH_DOMAIN_POPUP_ID = 19L;
    public static final Long       OUSELECT_POLICY_POPUP_ID      = 20L;
    public static final Integer    FILE_SERVER_TYPE_SELECTION    = 23;
    public static final Integer    TEMPLATE_CATEGORY_SELECTION    = 25;
    public static final Long       REAL_LAST_LOGON_POPUP_ID      = 460L;
    public static final Long       O365_GROUP_MEMBERS_POPUP_ID      = 357L;


    //table datamodel
    public final static int        POPUP_TABLE_DATA_MODEL        = 1;

   //filter constants
     public static final String    IS_SINGLE_OR_MULTIPLE         = "IS_SINGLE_OR_MULTIPLE";
     /**
      * VIEW_MODEL_ID serves both as a column name and as a key in each map built by
      * PopupSingleton.initViewModelInfo.
      */
     public static final String    VIEW_MODEL_ID                 = "VIEW_MODEL_ID";
     public static final Integer   BOARD_ID                      = 2;
     //Popup instance id constants
      //common
     public static final Integer    LAYOUT_SELECTION_POPUP        = 4;
     public static final Integer    RV_COLUMN_CUSTOMIZATION_POPUP = 2;
     public static final Integer    CONTACT_MEMBER_OF_POPUP       = 5;
     public static final Integer    MORE_COLUMNS_MENU             = 13;

     public static final Integer    INCLUDE_INHERITED_PERMISSIONS = 14;
     public static final Integer    O365_OBJECT = 359;
     public static final Integer    USER_GROUP_COMPUTER_SELECTION_POPUP  = 270;
     public static final Integer    USER_GROUP_COMPUTER_CUSTOM_ADD_POPUP  = 299;
     public static final Integer    USER_GROUP_CUSTOM_ADD_POPUP  = 300;
     public static final Integer    GROUP_CUSTOM_ADD_POPUP  = 119;
    /**
     * MULTIPLE_AD_OBJECTS holds the same value as USER_GROUP_COMPUTER_SELECTION_POPUP, so a value
     * comparison cannot tell the two apart.
     */
    public static final Integer    MULTIPLE_AD_OBJECTS           = 270;
    
    //Object Type Id
    public static final Integer    GROUPS_TYPE           = 3;
    public static final Integer    USERLIST_TYPE           = 10;


}
