/*
 * Holds the string names used by the lego configuration model, grouped by the part of the
 * configuration they belong to. Most groups pair a capitalized element name, such as
 * LegoConfiguration, with a camel-case *_KEY form, such as legoConfiguration, followed by
 * lower-case attribute names. The same text recurs across groups: name, for example, appears in
 * five of them. A constant's group therefore tells which part of the configuration it belongs to,
 * while its value alone does not.
 */
package com.calvodex.ads.fw.common.legofw.meta;

public class LegoMetaConstants {
	/**
	 * Name and key of the root configuration element.
	 */
	public static class LegoConfiguration {
		public static final String LEGO_CONFIGURATION = "LegoConfiguration";
		public static final String LEGO_CONFIGURATION_KEY = "legoConfiguration";
	}

	/**
	 * Identity of a single lego: its element name and key, plus its name and type attributes.
	 */
	public static class Lego {
		public static final String LEGO = "Lego";
		public static final String LEGO_KEY = "lego";
		public static final String NAME = "name";
		public static final String TYPE = "type";
	}

	/**
	 * Header element and key, with the title and subTitle attributes.
	 */
	public static class Header {
		public static final String HEADER = "Header";
		public static final String HEADER_KEY = "header";
		public static final String TITLE = "title";
		public static final String SUB_TITLE = "subTitle";
	}

	/**
	 * Footer names. BUTTONS holds the plural buttons, which is distinct from BUTTON_KEY button;
	 * the group also names each button's action, label and style attributes.
	 */
	public static class Footer {
		public static final String FOOTER = "Footer";
		public static final String FOOTER_KEY = "footer";
		public static final String BUTTON = "Button";
		public static final String BUTTON_KEY = "button";
		public static final String ACTION = "action";
		public static final String LABEL = "label";
		public static final String STYLE = "style";
		public static final String BUTTONS = "buttons";
	}

	/**
	 * Only the element name and key for the summary.
	 */
	public static class Summary {
		public static final String SUMMARY = "Summary";
		public static final String SUMMARY_KEY = "summary";
	}

	/**
	 * Names for a table-type lego: element and key pairs for Data, Endpoints, Endpoint, Table and
	 * Pagination, then attribute names. SEARCH here is the lower-case search, while
	 * LegoColumns.SEARCH is Search.
	 */
	public static class TableType {
		public static final String DATA = "Data";
		public static final String DATA_KEY = "data";
		public static final String ENDPOINTS = "Endpoints";
		public static final String ENDPOINTS_KEY = "endpoints";
		public static final String ENDPOINT = "Endpoint";
		public static final String ENDPOINT_KEY = "endpoint";
		public static final String TABLE = "Table";
		public static final String TABLE_KEY = "table";
		public static final String PAGINATION = "Pagination";
		public static final String PAGINATION_KEY = "pagination";
		public static final String IDENTIFIER_FIELD = "identifierField";
		public static final String SELECTION = "selection";
		public static final String NAME = "name";
		public static final String URL = "url";
		public static final String SEARCH = "search";
		public static final String HAS_REFRESH = "hasRefresh";
		public static final String HAS_COLUMN_VIEW_SELECTION = "hasColumnViewSelection";
		public static final String RANGES = "ranges";
		public static final String TABLE_COLUMNS = "tableColumns";
		public static final String SUMMARY_COLUMNS = "summaryColumns";
	}

	/**
	 * Tab-type names: TABS_TYPE and its key, the Tab element and its key, and each tab's name,
	 * label and type attributes.
	 */
	public static class TabsType {
		public static final String TABS_TYPE = "TabsType";
		public static final String TABS_TYPE_KEY = "tabsType";
		public static final String TAB = "Tab";
		public static final String TAB_KEY = "tab";
		public static final String NAME = "name";
		public static final String LABEL = "label";
		public static final String TYPE = "type";
	}

	/**
	 * Column-mapping names. Each mapping carries the attributes legoName, tabName, columnId,
	 * priority and showInSummary.
	 */
	public static class LegoColumnMappings {
		public static final String LEGO_COLUMN_MAPPINGS = "LegoColumnMappings";
		public static final String LEGO_COLUMN_MAPPINGS_KEY = "legoColumnMappings";
		public static final String LEGO_COLUMN_MAPPING = "LegoColumnMapping";
		public static final String LEGO_COLUMN_MAPPING_KEY = "legoColumnMapping";
		public static final String LEGO_NAME = "legoName";
		public static final String TAB_NAME = "tabName";
		public static final String COLUMN_ID = "columnId";
		public static final String PRIORITY = "priority";
		public static final String SHOW_IN_SUMMARY = "showInSummary";
	}

	/**
	 * Column-definition names, the largest group. It holds element and key pairs for LegoColumn,
	 * Icon, Image, Enums, Enum, Mappings, Mapping, Search, Options and Settings, then the
	 * attribute names. OPTION is the only element name here without a matching *_KEY constant.
	 */
	public static class LegoColumns {
		public static final String LEGO_COLUMNS = "LegoColumns";
		public static final String LEGO_COLUMNS_KEY = "legoColumns";
		public static final String LEGO_COLUMN = "LegoColumn";
		public static final String LEGO_COLUMN_KEY = "legoColumn";
		public static final String ICON = "Icon";
		public static final String ICON_KEY = "icon";
		public static final String IMAGE = "Image";
		public static final String IMAGE_KEY = "image";
		public static final String ENUMS = "Enums";
		public static final String ENUMS_KEY = "enums";
		public static final String ENUM = "Enum";
		public static final String ENUM_KEY = "enum";
		public static final String MAPPINGS = "Mappings";
		public static final String MAPPINGS_KEY = "mappings";
		public static final String MAPPING = "Mapping";
		public static final String MAPPING_KEY = "mapping";
		public static final String SEARCH = "Search";
		public static final String SEARCH_KEY = "search";
		public static final String OPTIONS = "Options";
		public static final String OPTIONS_KEY = "options";
		public static final String OPTION = "Option";
		public static final String SETTINGS = "Settings";
		public static final String SETTINGS_KEY = "settings";
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String LABEL = "label";
		public static final String TYPE = "type";
		public static final String IS_SEARCHABLE = "isSearchable";
		public static final String IS_SORTABLE = "isSortable";
		public static final String IS_VIEW_MANDATORY = "isViewMandatory";
		public static final String SIMPLE_ICON = "simpleIcon";
		public static final String SIMPLE_IMAGE = "simpleImage";
		public static final String LEGO_COLUMN_NAME = "legoColumnName";
		public static final String DEFAULT = "default";
		public static final String FIELD = "field";
		public static final String WIDTH = "width";
		public static final String KEY = "key";
		public static final String VALUE = "value";
	}

	/**
	 * Names for the top and bottom sections and their Link, Select and Keys elements, with
	 * attributes for labels, icons, actions, confirmation messages, redirection and options. DATA
	 * repeats the value of TableType.DATA, and ICON has the same value as LegoColumns.ICON_KEY.
	 */
	public static class LegoSection {
		public static final String TOP_SECTION = "TopSection";
		public static final String TOP_SECTION_KEY = "topSection";
		public static final String BOTTOM_SECTION = "BottomSection";
		public static final String BOTTOM_SECTION_KEY = "bottomSection";
		public static final String LINK = "Link";
		public static final String LINK_KEY = "link";
		public static final String SELECT = "Select";
		public static final String SELECT_KEY = "select";
		public static final String KEYS = "Keys";
		public static final String KEYS_KEY = "keys";
		public static final String LABEL = "label";
		public static final String ICON = "icon";
		public static final String CONFIRMATION_MESSAGE = "confirmationMessage";
		public static final String ACTION = "action";
		public static final String LEGO = "lego";
		public static final String SIDE_PANE = "sidePane";
		public static final String REDIRECTION_URL = "redirectionUrl";
		public static final String NAME = "name";
		public static final String OPTIONS_ENDPOINT = "optionsEndpoint";
		public static final String OPTIONS = "options";
		public static final String VALUE = "value";
		public static final String DATA = "Data";
		public static final String DATA_KEY = "data";
		/**
		 * Element name and key for a data key transformation map inside a section.
		 */
		public static final String DATA_KEY_TRANSFORMATION_MAP = "DataKeyTransformationMap";
		public static final String DATA_KEY_TRANSFORMATION_MAP_KEY = "dataKeyTransformationMap";
	}
}
