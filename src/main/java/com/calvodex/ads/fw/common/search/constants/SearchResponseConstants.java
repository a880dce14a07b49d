/*
 * Defines only string key constants, in three runs split by blank lines: a mostly uppercase run, a
 * long camelCase run and a short mixed-case tail. Several values repeat, and others differ from
 * one another only in letter case. So two constants can name the same key, or look alike and still
 * never match, since Java string equality and hash lookups are case sensitive. As public static
 * final literals, every value is a compile-time constant inlined into the classes that use it, so
 * those classes must be rebuilt after an edit here.
 */
package com.calvodex.ads.fw.common.search.constants;

public class SearchResponseConstants {
    public static final String OPTIONS = "OPTIONS";
    public static final String ENABLED = "ENABLED";
    public static final String TABLE_OPTIONS = "TABLE_OPTIONS";
    /**
     * The value is camelCase tagFeatureEnabled, unlike the uppercase neighbours around it.
     */
    public static final String TAG_ENABLED = "tagFeatureEnabled";
    public static final String TAG_MODAL = "TAG_MODAL";
    public static final String SHOW_HELP_CARD = "showHelpCard";
    public static final String HELP_CARD_REDIRECTION = "HELP_CARD_REDIRECTION";
    public static final String ROWS = "ROWS";
    /**
     * COUNT shares the value COUNT with SE_CHART_LABEL_COUNT below, so both constants name one
     * key.
     */
    public static final String COUNT = "COUNT";
    public static final String FIELD = "FIELD";
    public static final String PERCENT = "PERCENT";
    public static final String TOPDATA = "TOPDATA";
    public static final String LEASTDATA = "LEASTDATA";
    /**
     * ID, LOGTYPE_ID, TITLE and UUID hold lowercase values inside the uppercase run, so id here
     * does not equal the uppercase ID held by the ID constants in TagConstants.
     */
    public static final String ID = "id";
    public static final String LOGTYPE_ID = "logtype_id";
    public static final String TITLE = "title";
    public static final String UUID = "uuid";
    /**
     * DATA holds uppercase DATA, while EXPORT_DATA further down holds lowercase data, so the two
     * never match each other.
     */
    public static final String DATA = "DATA";
    public static final String NAME = "NAME";
    public static final String PARAMS = "PARAMS";
    /**
     * ICON_CLASS and ICON further down both hold icon, so they refer to the same key.
     */
    public static final String ICON_CLASS = "icon";
    public static final String EXPORT_DATA = "data";
    public static final String CUSTOM_COMPONENTS = "CUSTOM_COMPONENTS";
    public static final String MSG_FIELD = "MSG_FIELD";
    public static final String RAWLOG_FIELD = "RAWLOG_FIELD";
    /**
     * LOGTYPES_AND_FIELD_DETAILS and AVAILABLE_LOGTYPES_AND_FIELDS are two separate keys, even
     * though their words overlap.
     */
    public static final String LOGTYPES_AND_FIELD_DETAILS = "LOGTYPES_AND_FIELD_DETAILS";
    public static final String AVAILABLE_LOGTYPES_AND_FIELDS = "AVAILABLE_LOGTYPES_AND_FIELDS";
    public static final String ALL_LOGTYPES = "ALL_LOGTYPES";
    public static final String LOGTYPE = "LOGTYPE";
    public static final String ALL_FIELD_NAMES = "ALL_FIELD_NAMES";
    public static final String CUSTOM_LOGTYPES = "CUSTOM_LOGTYPES";
    public static final String FIELD_VS_TYPE = "FIELD_VS_TYPE";
    public static final String FIELD_ADAPTER = "FIELD_ADAPTER";
    /**
     * The SS_ constants drop that prefix from their values, so SS_SAVED_SEARCH holds
     * SAVED_SEARCHES and SS_SID holds SID.
     */
    public static final String SS_SAVED_SEARCH = "SAVED_SEARCHES";
    public static final String SS_SEARCH_NAME = "SEARCH_NAME";
    public static final String SS_SID = "SID";
    public static final String SS_CRITERIA_TYPE = "CRITERIA_TYPE";
    /**
     * The value spells LOG_TYPES with an underscore, while IS_ALL_LOGTYPES and ALL_LOGTYPES spell
     * it as one word.
     */
    public static final String SS_SELECTED_LOGTYPES = "SELECTED_LOG_TYPES";
    /**
     * IS_ALL_LOGTYPES has no SS_ prefix, though it sits among the SS_ constants, and its value
     * equals its name.
     */
    public static final String IS_ALL_LOGTYPES = "IS_ALL_LOGTYPES";
    public static final String SS_BASIC_CRITERIA = "BASIC_CRITERIA";
    /**
     * The value ADV_FORMATTED_CRITERIA does not repeat the constant name.
     */
    public static final String SS_ADVANCED_CRITERIA = "ADV_FORMATTED_CRITERIA";
    public static final String SS_SAVED_SEARCH_LIST = "SAVED_SEARCH_LIST";
    public static final String SS_SHARED_SEARCH_LIST = "SHARED_SEARCH_LIST";
    public static final String SS_SEARCH_SHARED = "SEARCH_SHARED";
    public static final String SS_USERS = "USERS";
    public static final String IS_DELETABLE = "IS_DELETABLE";
    /**
     * The FS_ constants likewise hold values unlike their names; for example, FS_ENABLED holds
     * FIELDSELECTOR.
     */
    public static final String FS_LOG_TYPES = "FIELD_SELECTION_LOG_TYPES";
    public static final String FS_SELECTED_FIELDS = "SELECTED_FIELDS";
    public static final String FS_AVAILABLE_FIELDS = "AVAILABLE_FIELDS";
    public static final String FS_ENABLED = "FIELDSELECTOR";
    public static final String SE_IMAGE = "IMAGE";
    public static final String SE_MAX_ENTRIES_LIMIT = "MAX_ENTRIES_LIMIT";
    public static final String SE_CHART_LABEL_COUNT = "COUNT";
    public static final String SAVED_SEARCH_PREFERENCES = "SAVED_SEARCH_PREFERENCES";
    public static final String ROWS_PER_PAGE = "ROWS_PER_PAGE";
    public static final String SEARCH_HISTORY_LIMIT = "SEARCH_HISTORY_LIMIT";

    /**
     * From here on the values are camelCase. NAME_TEXT, ENABLED_TEXT and
     * HELP_CARD_REDIRECTION_TEXT below hold the lowercase or camelCase twins of NAME, ENABLED and
     * HELP_CARD_REDIRECTION above, so each pair names two distinct keys.
     */
    public static final String HELP_ICON = "helpIcon";
    public static final String SEARCH_HELP_LINK = "searchHelpLink";
    public static final String SHOW = "show";
    public static final String HIDE_DELETE = "hideDelete";
    public static final String HIDE_SHARE = "hideShare";
    public static final String SAVE_AS = "saveAs";
    public static final String HIDE = "hide";
    public static final String ACTION = "action";
    public static final String REDIRECTIONS = "redirections";
    public static final String ICON = "icon";
    public static final String HELP = "help";
    public static final String NAME_TEXT = "name";
    public static final String SEARCH_DROPDOWN = "searchDropdown";
    public static final String SEARCH_CRITERIA = "searchCriteria";
    public static final String AJAX = "ajax";
    public static final String ADD_CSRF = "addCsrf";
    public static final String DEVICE_PICKER = "devicePicker";
    public static final String DATE_PICKER = "datePicker";
    /**
     * ATA_COMPONENT holds the mixed-case ATA_Component, unlike the camelCase values around it.
     */
    public static final String ATA_COMPONENT = "ATA_Component";
    public static final String CUSTOM_OPTIONS = "customOptions";
    public static final String RANGE_OPTIONS = "rangeOptions";
    public static final String IS_SORT_ENABLED = "isSortEnabled";
    public static final String ACTIONS = "actions";
    public static final String HIDE_ROW_ACTIONS = "hideRowActions";
    public static final String ALLOW_TAG_UPDATE = "allowTagUpdate";
    /**
     * START_TAG and END_TAG hold startTag and endTag, which equal none of the TAG values in this
     * file or in TagConstants.
     */
    public static final String START_TAG = "startTag";
    public static final String END_TAG = "endTag";
    public static final String HIGHLIGHT = "highlight";
    public static final String HELP_CARD_REDIRECTION_TEXT = "helpCardRedirection";
    /**
     * ROW is uppercase inside this camelCase run, and it differs from ROWS above only by the final
     * S.
     */
    public static final String ROW = "ROW";
    public static final String SCALE_LIST = "scaleList";
    public static final String TYPE_LIST = "typeList";
    public static final String SHOW_CHART_EDIT = "showChartEdit";
    public static final String ENABLE_CHART_CLICK = "enableChartClick";
    /**
     * From CREDITS through TOOL_TIP the values are chart setting keys such as chart, series,
     * plotOptions, xAxis, yAxis, legend and tooltip, and their exact case is part of each key.
     */
    public static final String CREDITS = "credits";
    public static final String HEIGHT = "height";
    public static final String SPACING_LEFT = "spacingLeft";
    public static final String ANIMATION = "animation";
    public static final String RENDER_TO = "renderTo";
    public static final String PLOT_BORDER_WIDTH = "plotBorderWidth";
    public static final String PLOT_SHADOW = "plotShadow";
    public static final String TYPE = "type";
    public static final String ZOOM_TYPE = "zoomType";
    public static final String SHOW_TYPE = "showType";
    public static final String SLOW_LOAD = "slowLoad";
    public static final String IS_OBSERVER_NEEDED = "isObserverNeeded";
    public static final String CHART = "chart";
    public static final String TEXT = "text";
    public static final String ALIGN = "align";
    public static final String VERTICAL_ALIGN = "verticalAlign";
    public static final String STYLE = "style";
    public static final String SIZE = "size";
    public static final String ENABLED_TEXT = "enabled";
    public static final String DISTANCE = "distance";
    public static final String DATA_LABELS = "dataLabels";
    public static final String SHOW_IN_LEGEND = "showInLegend";
    public static final String FONT_WEIGHT = "fontWeight";
    public static final String START_ANGLE = "startAngle";
    public static final String END_ANGLE = "endAngle";
    public static final String CENTER = "center";
    public static final String PIE = "pie";
    public static final String CURSOR = "cursor";
    public static final String COLOR = "color";
    public static final String MAX_POINT_WIDTH = "maxPointWidth";
    public static final String SERIES = "series";
    public static final String PLOT_OPTIONS = "plotOptions";
    public static final String STROKE_WIDTH = "strokeWidth";
    public static final String PATH = "path";
    public static final String WIDTH = "width";
    public static final String PATTERNS = "patterns";
    public static final String DEFS = "defs";
    public static final String ROTATION = "rotation";
    public static final String LABELS = "labels";
    public static final String X_AXIS = "xAxis";
    public static final String ALLOW_DECIMALS = "allowDecimals";
    public static final String MIN = "min";
    public static final String Y_AXIS = "yAxis";
    public static final String LEGEND = "legend";
    public static final String TOOL_TIP = "tooltip";
    public static final String CHART_CLICK_ACTION = "chartClickAction";
    public static final String SELECTION_ACTION = "selectionAction";
    public static final String CHART_CLICK_CALLBACK = "chartClickCallBack";
    public static final String SELECTION_CALLBACK = "selectionCallBack";
    public static final String RE_RENDER_HIGHCHARTS = "reRenderHighcharts";
    public static final String CHART_DATA = "chartData";
    public static final String HELP_CARD = "helpCard";
    public static final String NO_DATA_CARD = "noDataCard";
    /**
     * The value customCriteriabuilder has a lowercase b, so a key spelled customCriteriaBuilder
     * would not match it.
     */
    public static final String CUSTOM_CRITERIA_BUILDER = "customCriteriabuilder";
    public static final String TOP_AND_LEAST = "topAndLeast";
    public static final String HIDE_EXPORT = "hideExport";
    public static final String SHOW_EXPORT = "showExport";

    /**
     * This tail mixes uppercase INCIDENT and ATA with capitalised FieldExtraction and Tag. TAG
     * here holds Tag, which is not the TAG or TAG_ACTIONS value in TagConstants.
     */
    public static final String INCIDENT = "INCIDENT";
    public static final String FIELD_EXTRACTION = "FieldExtraction";
    public static final String TAG = "Tag";
    public static final String ATA = "ATA";
    public static final String LOGTYPE_SERVER_VS_CLIENT_VALUE_MAP = "logtypeServerVsClientValueMap";
    public static final String FIELD_HASH_MAP = "fieldHashMap";
    public static final String FIELD_SELECTION_HANDLER = "fieldSelectionHandler";
    public static final String ALL_FIELDS_OF_SELECTED_LOGTYPES = "allFieldsOfSelectedLogTypes";
    public static final String IS_KEY_CLICKABLE = "isKeyClickable";
    public static final String IS_VALUE_CLICKABLE = "isValueClickable";
    /**
     * KEY and VALUE hold key and value, the same strings as CriteriaConstants.KEY and
     * CriteriaConstants.VALUE in TagConstants.
     */
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String MESSAGE = "message";
    public static final String DISPLAY_NAME = "displayName";
    public static final String SHOW_NO_DATA_MESSAGE = "showNoDataMessage";
    /**
     * The three message constants hold lowercase identifiers joined by underscores rather than
     * readable sentences, and no text for them is built here.
     */
    public static final String SAVE_SEARCH_DELETE_SUCCESS_MESSAGE = "ads_search_ss_save_successmsg_deleted_successfully";
    public static final String SHARE_SEARCH_DELETE_SUCCESS_MESSAGE = "ads_search_ss_share_successmsg_deleted_successfully";
    public static final String APPLY_SAVED_SEARCH_ERROR_MESSAGE = "ads_search_ss_errormsg_cannot_be_shown";
}
