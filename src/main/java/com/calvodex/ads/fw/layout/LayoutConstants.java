/*
 * Shared names for the layout framework: table names, column names, fixed numeric codes and
 * parameter-scope labels. Implementing classes such as Tabs and TabContainers use these names to
 * build criteria and to read row values. They also use them as JSON keys. Some constants share one
 * string value, so they refer to the same column.
 */
package com.calvodex.ads.fw.layout;

public interface LayoutConstants {

	/**
	 * Table names, passed to Column.getColumn and to persistence get calls.
	 */
	public static final String ADSLAYOUT = "ADSLayout";
	public static final String ADSLAYOUTGROUP = "ADSLayoutGroup";
	public static final String ADSLAYOUTVSDOMAIN = "ADSLayoutVsDomain";
	public static final String ADSLAYOUTLHS = "ADSLayoutLHS";
	public static final String ADSLAYOUTRHS = "ADSLayoutRHS";
	public static final String ADSLAYOUTTABS = "ADSLayoutTabs";
	/**
	 * Tabs left-joins this table to merge header-component columns into each tab.
	 */
	public static final String ADSLAYOUTTABS_VS_HEADERCOMPONENT = "ADSLayoutTabsVsHeaderComponent";
	public static final String ADSLAYOUTCONTAINERS = "ADSLayoutContainers";
	/**
	 * Link table between tabs and containers, filtered by TAB_ID and IS_HEADER in TabContainers.
	 */
	public static final String ADSTABVSCONTAINER = "ADSTabVsContainer";
	public static final String ADSCONTAINERVSMENU = "ADSContainerVsMenu";
	public static final String ADSMENU = "ADSMenu";
	public static final String ADSCONTAINERVSTYPE = "ADSContainerVsType";
	public static final String ADSCONTAINERVSDURATION = "ADSContainerVsDuration";
	public static final String ADSCONTAINERVSCOMPONENT = "ADSContainerVsComponent";
	public static final String ADSLAYOUTMODULES = "ADSLayoutModules";
	/**
	 * The constant name and its value differ: the table is ADSModuleVsComponent.
	 */
	public static final String ADSMODULECOMPONENTS = "ADSModuleVsComponent";
	public static final String ADSQUICKLINKS = "ADSQuickLinks";
	public static final String ADSTABTEMPLATES = "ADSTabTemplates";
	public static final String ADSLAYOUTTABS_VS_PRODUCT = "ADSLayoutTabsVsProducts";
	public static final String ADSLAYOUTTABS_VS_PARAMS = "ADSLayoutTabsVsParams";
	public static final String ADSLAYOUTTABS_VS_PROMOTION = "ADSLayoutTabsVsPromotion";
	public static final String ADSLAYOUTTABS_VS_PROMOTIONLINKS = "ADSLayoutTabsVsPromotionLinks";
	
	/**
	 * Column names from here on; they also become JSON keys when rows are copied column by column.
	 */
	public static final String LAYOUT_GROUP_ID = "LAYOUT_GROUP_ID";
	public static final String LAYOUT_ID = "LAYOUT_ID";
	public static final String LAYOUT_GROUP_NAME = "LAYOUT_GROUP_NAME";
	public static final String TAB_ID = "TAB_ID";
	public static final String USER_ID = "USER_ID";
	public static final String CONTAINER_ID = "CONTAINER_ID";
	public static final String COMPONENT_ID = "COMPONENT_ID";
	public static final String MENU_ID = "MENU_ID";
	/**
	 * Its value, turned into a string, is the key of the tab and container maps.
	 */
	public static final String PRIORITY_ID = "PRIORITY_ID";
	public static final String IS_HEADER = "IS_HEADER";
	public static final String IS_DEFAULT = "IS_DEFAULT";
	public static final String PRODUCT_ID = "PRODUCT_ID";
	public static final String PROMOTION_ID = "PROMOTION_ID";

	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String LAYOUT_NAME = "LAYOUT_NAME";
	/**
	 * Tabs compares column names to "tab_name" ignoring case, so this column is the one that gets
	 * translated.
	 */
	public static final String TAB_NAME = "TAB_NAME";
	public static final String CONTAINER_NAME = "CONTAINER_NAME";
	/**
	 * Same value as NAME below, so both constants refer to one column.
	 */
	public static final String MENU_NAME = "NAME";
	public static final String TOOL_TIP_TEXT = "TOOL_TIP_TEXT";
	public static final String ICON_STYLE = "ICON_STYLE";
	public static final String TYPE = "TYPE";
	public static final String DURATION = "DURATION";
	public static final String ONCLICK_FUNC = "ONCLICK_FUNC";
	public static final String DISPLAY_NAME = "DISPLAY_NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String DATA_PROVIDER_CLASS = "DATA_PROVIDER_CLASS";
	public static final String GENERATOR_CLASS = "GENERATOR_CLASS";
	/**
	 * Same string as WIDTH, so a container's size is read and stored under the WIDTH column.
	 */
	public static final String CONTAINER_SIZE = "WIDTH";
	public static final String IS_CUSTOMIZABLE = "IS_CUSTOMIZABLE";
	
	public static final String MODULE_ID = "MODULE_ID";
	public static final String MODULE_TABLE_NAME = "MODULE_TABLE_NAME";
	public static final String CRITERIA_COLUMN = "CRITERIA_COLUMN";
	public static final String REQUIRED_COLUMN = "REQUIRED_COLUMN";
	
	public static final String COMPONENT_NAME = "COMPONENT_NAME";
	public static final String COMPONENT_DISPLAY_NAME = "COMPONENT_DISPLAY_NAME";
	public static final String MODULE_DISPLAY_NAME = "MODULE_DISPLAY_NAME";
	/**
	 * The constant name differs from its value, MODULE_PLACEHOLDER.
	 */
	public static final String PLACEHOLDER_ID = "MODULE_PLACEHOLDER";
	public static final String X_COORDINATE = "X_COORDINATE";
	public static final String Y_COORDINATE = "Y_COORDINATE";
	public static final String CHART_COLOR = "CHART_COLOR";
	public static final String REFRESH_INTERVAL = "REFRESH_INTERVAL";
	public static final String ID = "ID";
	public static final String NAME = "NAME";
	public static final String CONF_FILE_PATH = "CONF_FILE_PATH";
	public static final String DISPLAY_IMAGE = "DISPLAY_IMAGE";
	public static final String IS_CUSTOMIZABLE_MODULE = "IS_CUSTOMIZABLE_MODULE";
	public static final String WIDTH = "WIDTH";
	public static final String HEIGHT = "HEIGHT";
	public static final String IS_STACKED = "IS_STACKED";
	public static final String IS_LOGARITHMIC = "IS_LOGARITHMIC";
	/**
	 * When true on a tab row, Tabs treats the stored tab name as a resource-bundle key.
	 */
	public static final String IS_TRANSLATION_NEEDED = "IS_TRANSLATION_NEEDED";
	public static final String SHOW_HEADER = "SHOW_HEADER";
	
	/**
	 * These codes equal the values returned by LayoutSubModules.getPlaceHolder: 1 for LHS, 2 for
	 * RHS, 3 for common.
	 */
	public static final long LHS_MODULES = 1;
	public static final long RHS_MODULES = 2;
	public static final long COMMON_MODULES = 3;
	
	/**
	 * Layout id used by default.
	 */
	public static final long DEFAULT_LAYOUT_ID = 1l ;
	
	/**
	 * Numeric codes for the three product scopes: domain, organization and tenant.
	 */
	public static final long DOMAIN_BASED_PRODUCT = 1l;
	public static final long ORGANIZATION_BASED_PRODUCT = 2l;
	public static final long TENANT_BASED_PRODUCT = 3l;
	
	
	/**
	 * Labels for the request and session scopes.
	 */
	public static final String REQUEST_PARAM = "REQUEST";
	public static final String SESSION_PARAM = "SESSION";		
}
