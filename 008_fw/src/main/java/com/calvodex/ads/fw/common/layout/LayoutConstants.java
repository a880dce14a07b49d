/*
 * Collects the names and numeric codes that the layout code shares: table names and column names
 * that queries are built from, which Tabs also uses as JSON keys, plus a few numeric codes and
 * parameter labels. Because this is an interface, every field is implicitly public static final. A
 * class can either qualify a field as LayoutConstants.X or implement the interface, as Tabs does,
 * and use the field unqualified. The string values are literal schema names, so changing a value
 * changes the table or column that every query using it refers to.
 */
package com.calvodex.ads.fw.common.layout;

public interface LayoutConstants {
	/**
	 * Table names. LayoutUtil joins ADSProducts to its types, type-description, parameter and
	 * template-mapping tables. Tabs reads ADSLayoutLHS, ADSLayoutTabs and the
	 * tabs-vs-header-component table.
	 */
	public static final String ADSPRODUCTS = "ADSProducts";
	public static final String ADSPRODUCTS_VS_TYPES = "ADSProductsVsTypes";
	public static final String ADSPRODUCTTYPES = "ADSProductTypes";
	public static final String ADSLAYOUT = "ADSLayout";
	public static final String ADSLAYOUTGROUP = "ADSLayoutGroup";
	public static final String ADSLAYOUTVSDOMAIN = "ADSLayoutVsDomain";
	public static final String ADSLAYOUTLHS = "ADSLayoutLHS";
	public static final String ADSLAYOUTRHS = "ADSLayoutRHS";
	public static final String ADSLAYOUTTABS = "ADSLayoutTabs";
	public static final String ADSLAYOUTTABS_VS_HEADERCOMPONENT = "ADSLayoutTabsVsHeaderComponent";
	public static final String ADSLAYOUTCONTAINERS = "ADSLayoutContainers";
	public static final String ADSTABVSCONTAINER = "ADSTabVsContainer";
	public static final String ADSCONTAINERVSMENU = "ADSContainerVsMenu";
	public static final String ADSMENU = "ADSMenu";
	public static final String ADSCONTAINERVSTYPE = "ADSContainerVsType";
	public static final String ADSCONTAINERVSDURATION = "ADSContainerVsDuration";
	public static final String ADSCONTAINERVSCOMPONENT = "ADSContainerVsComponent";
	public static final String ADSLAYOUTMODULES = "ADSLayoutModules";
	/**
	 * The constant name and its value differ: ADSMODULECOMPONENTS resolves to the table
	 * ADSModuleVsComponent, so search by value when tracing where that table is used.
	 */
	public static final String ADSMODULECOMPONENTS = "ADSModuleVsComponent";
	public static final String ADSQUICKLINKS = "ADSQuickLinks";
	public static final String ADSTABTEMPLATES = "ADSTabTemplates";
	public static final String ADSLAYOUTERRORDETAILS = "ADSLayoutErrorDetails";
	/**
	 * The value ends in "Mapping", unlike the constant name. LayoutUtil joins this table on its
	 * POINT_PRODUCT_ID column rather than PRODUCT_ID and reads MIN_BUILD_VERSION from it.
	 */
	public static final String ADSTABTEMPLATESVSPRODUCT = "ADSTabTemplatesVsProductMapping";
	public static final String ADSLAYOUTTABS_VS_PRODUCT = "ADSLayoutTabsVsProducts";
	public static final String ADSLAYOUTTABS_VS_PARAMS = "ADSLayoutTabsVsParams";
	public static final String ADSLAYOUTTABS_VS_PROMOTION = "ADSLayoutTabsVsPromotion";
	public static final String ADSLAYOUTTABS_VS_PROMOTIONLINKS = "ADSLayoutTabsVsPromotionLinks";
	public static final String ADSDASHBOARDCUSTOMIZATION = "ADSDashboardCustomization";

	/**
	 * Column names and JSON keys start here. Tabs copies every tab row column into a JSONObject
	 * under the column's own name, so these values double as the keys that callers of Tabs see.
	 */
	public static final String LAYOUT_CUSTOMIZATION_ADAPTER = "LAYOUT_CUSTOMIZATION_ADAPTER";
	public static final String LAYOUT = "LAYOUT";
	public static final String LAYOUT_GROUP_ID = "LAYOUT_GROUP_ID";
	public static final String LAYOUT_ID = "LAYOUT_ID";
	public static final String LAYOUT_GROUP_NAME = "LAYOUT_GROUP_NAME";
	public static final String TAB_ID = "TAB_ID";
	public static final String USER_ID = "USER_ID";
	public static final String CONTAINER_ID = "CONTAINER_ID";
	public static final String COMPONENT_ID = "COMPONENT_ID";
	public static final String MENU_ID = "MENU_ID";
	/**
	 * PRIORITY_ID is read from ADSLayoutLHS by Tabs, and its string form becomes the key of each
	 * tab in the returned model.
	 */
	public static final String PRIORITY_ID = "PRIORITY_ID";
	public static final String IS_HEADER = "IS_HEADER";
	public static final String IS_GRAPH = "IS_GRAPH";
	public static final String IS_DEFAULT = "IS_DEFAULT";
	public static final String PRODUCT_ID = "PRODUCT_ID";
	public static final String PROMOTION_ID = "PROMOTION_ID";
	public static final String POINT_PRODUCT_CONTAINER_ID = "POINT_PRODUCT_CONTAINER_ID";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String LAYOUT_NAME = "LAYOUT_NAME";
	public static final String PRODUCT_TYPE = "PRODUCT_TYPE";
	public static final String TAB_NAME = "TAB_NAME";
	public static final String CONTAINER_NAME = "CONTAINER_NAME";
	/**
	 * MENU_NAME holds the bare column name "NAME", the same value as NAME further down, so a menu
	 * name is read from a column literally called NAME.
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
	 * CONTAINER_SIZE holds "WIDTH", the same value as WIDTH below, so both constants address the
	 * same column.
	 */
	public static final String CONTAINER_SIZE = "WIDTH";
	public static final String IS_CUSTOMIZABLE = "IS_CUSTOMIZABLE";
	public static final String IS_POPULATED = "IS_POPULATED";
	public static final String MIN_BUILD_VERSION = "MIN_BUILD_VERSION";
	public static final String TEMPLATE_ID = "TEMPLATE_ID";
	public static final String MODULE_ID = "MODULE_ID";
	public static final String MODULE_TABLE_NAME = "MODULE_TABLE_NAME";
	public static final String CRITERIA_COLUMN = "CRITERIA_COLUMN";
	public static final String REQUIRED_COLUMN = "REQUIRED_COLUMN";
	public static final String COMPONENT_NAME = "COMPONENT_NAME";
	public static final String COMPONENT_DISPLAY_NAME = "COMPONENT_DISPLAY_NAME";
	public static final String MODULE_DISPLAY_NAME = "MODULE_DISPLAY_NAME";
	/**
	 * The constant name and its value differ: PLACEHOLDER_ID holds "MODULE_PLACEHOLDER".
	 */
	public static final String PLACEHOLDER_ID = "MODULE_PLACEHOLDER";
	public static final String X_COORDINATE = "X_COORDINATE";
	public static final String Y_COORDINATE = "Y_COORDINATE";
	public static final String CHART_COLOR = "CHART_COLOR";
	public static final String REFRESH_INTERVAL="REFRESH_INTERVAL";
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
	 * Tabs checks this boolean column on each tab row to decide whether TAB_NAME is a
	 * resource-bundle key or literal text.
	 */
	public static final String IS_TRANSLATION_NEEDED = "IS_TRANSLATION_NEEDED";
	public static final String SHOW_HEADER = "SHOW_HEADER";

	public static final long LHS_MODULES = 1;
	public static final long RHS_MODULES = 2;
	public static final long COMMON_MODULES = 3;

	public static final long DEFAULT_LAYOUT_ID = 1;

	/**
	 * Product categories as primitive long codes. The string labels further down use these
	 * constants' identifiers as their values; for example, DOMAIN_TYPE holds
	 * "DOMAIN_BASED_PRODUCT".
	 */
	public static final long DOMAIN_BASED_PRODUCT = 1;
	public static final long ORGANIZATION_BASED_PRODUCT = 2;
	public static final long TENANT_BASED_PRODUCT = 3;

	public static final long REFRESH_INTERVAL_TIME = 120;
	 
	public static final String REQUEST_PARAM ="REQUEST";
	public static final String SESSION_PARAM = "SESSION";
	
	public static final String POINT_PRODUCT_ID = "POINT_PRODUCT_ID";
	public static final String POINT_PRODUCT_COMPONENT_KEY = "POINT_PRODUCT_COMPONENT_KEY";
	public static final String CALENDAR_OFFSET = "CALENDAR_OFFSET";
	public static final String PRODUCT_NAME = "PRODUCT_NAME";
	
	/**
	 * CLOUD_TYPE has no numeric code in this interface. DOMAIN_AND_WORKGROUP_TYPE's code is the
	 * Long declared just below.
	 */
	public static final String DOMAIN_TYPE = "DOMAIN_BASED_PRODUCT";
	public static final String CLOUD_TYPE = "CLOUD_BASED_PRODUCT";
	public static final String TENANT_TYPE = "TENANT_BASED_PRODUCT";
	public static final String ORG_TYPE = "ORGANIZATION_BASED_PRODUCT";
	public static final String DOMAIN_AND_WORKGROUP_TYPE = "DOMAIN_AND_WORKGROUP_BASED_PRODUCT";
	/**
	 * Declared as a boxed Long, unlike the primitive long codes above, so a comparison against
	 * another Long object needs equals rather than ==.
	 */
	public static final Long DOMAIN_AND_WORKGROUP_BASED_PRODUCT = 6L;

	public static final String ADSLAYOUTMODULELOOKUP = "ADSLayoutModuleLookup";
	public static final String POINT_PRODUCT_MODULE_KEY = "POINT_PRODUCT_MODULE_KEY";
	public static final String ADSKEYMAPPER = "ADSKeyMapper";
	public static final String UNIQUE_NAME = "UNIQUE_NAME";
	public static final String CRITERIA_VALUE = "CRITERIA_VALUE";
	public static final String CRITERIA_TABLE = "CRITERIA_TABLE";
	public static final String ADSLAYOUTTABVSTEMPLATE = "ADSLayoutTabVsTemplate";
	
	public static final String SCREENSHOT_ICON = "SCREENSHOT_ICON";
	public static final String BUY_NOW_LINK = "BUY_NOW_LINK";
	public static final String HEADING = "HEADING";
	public static final String LINK = "LINK";

	/**
	 * LayoutUtil joins ADSProductParams to products by PRODUCT_ID.
	 */
	public static final String ADSPRODUCTPARAMS = "ADSProductParams";
	public static final String PARAM_NAME = "PARAM_NAME";
	public static final String PARAM_VALUE = "PARAM_VALUE";
	public static final String ADSFEATURES = "ADSFeatures";
	public static final String LAYOUT_ADAPTER_IMPL_CLASS = "LAYOUT_ADAPTER_IMPL_CLASS";
	
}
