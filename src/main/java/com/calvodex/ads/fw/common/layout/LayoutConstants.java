/*
 * Collects string names and numeric codes shared by the layout code: table names, column or JSON
 * attribute keys and small integer codes for module groups, product types and time units. As
 * interface fields they are implicitly public static final, so any class can use them as
 * LayoutConstants.X or by implementing the interface. DefaultLayoutAdapterImpl, for one, reads
 * LAYOUT_ID as a key of its parameter objects.
 */
package com.calvodex.ads.fw.common.layout;

public interface LayoutConstants {

    // Layout Table
    String ADSPRODUCTS = "ADSProducts";
    String ADSPRODUCTS_DETAILS = "ADSProductDetails";

    String ADSPRODUCTS_VS_TYPES= "ADSProductsVsTypes";

    String ADSPRODUCTTYPES= "ADSProductTypes";

    String ADSLAYOUT = "ADSLayout";

    String ADSLAYOUTGROUP = "ADSLayoutGroup";

    String ADSLAYOUTVSDOMAIN = "ADSLayoutVsDomain";

    String ADSLAYOUTLHS = "ADSLayoutLHS";

    String ADSLAYOUTRHS = "ADSLayoutRHS";

    String ADSLAYOUTTABS = "ADSLayoutTabs";

    String ADSLAYOUTTABS_VS_HEADERCOMPONENT = "ADSLayoutTabsVsHeaderComponent";

    String ADSLAYOUTCONTAINERS = "ADSLayoutContainers";

    String ADSTABVSCONTAINER = "ADSTabVsContainer";

    String ADSCONTAINERVSMENU = "ADSContainerVsMenu";

    String ADSMENU = "ADSMenu";

    String ADSCONTAINER_FILTER = "ADSContainerFilter";

    /**
     * Several table constants differ from their values, e.g. this one is
     * "ADSComponentVsContainerFilter" and ADSMODULECOMPONENTS is "ADSModuleVsComponent", so search
     * by value when tracing usage.
     */
    String ADSCOMPONENT_VS_FILTER = "ADSComponentVsContainerFilter";

    String ADSCONTAINERVSTYPE = "ADSContainerVsType";

    String ADSCONTAINERVSDURATION ="ADSContainerVsDuration";

    String ADSCONTAINERVSCOMPONENT ="ADSContainerVsComponent";

    String ADSLAYOUTMODULES ="ADSLayoutModules";

    String ADSMODULECOMPONENTS ="ADSModuleVsComponent";

    String ADSQUICKLINKS = "ADSQuickLinks";

    String ADSTABTEMPLATES = "ADSTabTemplates";

    String ADSLAYOUTERRORDETAILS ="ADSLayoutErrorDetails";

    String ADSTABTEMPLATESVSPRODUCT ="ADSTabTemplatesVsProductMapping";

    String ADSLAYOUTTABS_VS_PRODUCT = "ADSLayoutTabsVsProducts";

    String ADSLAYOUTTABS_VS_PARAMS = "ADSLayoutTabsVsParams";

    String ADSLAYOUTTABS_VS_PROMOTION = "ADSLayoutTabsVsPromotion";

    String ADSLAYOUTTABS_VS_PROMOTIONLINKS = "ADSLayoutTabsVsPromotionLinks";

    String ADSDASHBOARDCUSTOMIZATION = "ADSDashboardCustomization";

    /**
     * Its value equals its constant name, unlike the mixed-case table names above.
     */
    String LAYOUT_CUSTOMIZATION_ADAPTER = "LAYOUT_CUSTOMIZATION_ADAPTER";

    //Layout Attributes
    String LAYOUT = "LAYOUT";

    String LAYOUT_GROUP_ID = "LAYOUT_GROUP_ID";

    /**
     * Used as the JSON key for the layout ID in container and component parameters, where it is
     * read with optString and parsed as a long.
     */
    String LAYOUT_ID = "LAYOUT_ID";

    String LAYOUT_GROUP_NAME = "LAYOUT_GROUP_NAME";

    //Tab Attributes
    String TAB_ID = "TAB_ID";

    String USER_ID = "USER_ID";

    // Container Attributes
    String CONTAINER_ID = "CONTAINER_ID";

    String COMPONENT_ID = "COMPONENT_ID";

    String MENU_ID = "MENU_ID";

    String FILTER_ID = "FILTER_ID";

    String PRIORITY_ID = "PRIORITY_ID";

    String IS_HEADER = "IS_HEADER";

    String IS_GRAPH = "IS_GRAPH";

    String GRAPH_TYPE = "GRAPH_TYPE";

    String GET_OLD_VALUE = "GET_OLD_VALUE";

    String IS_DEFAULT= "IS_DEFAULT";

    String IS_GENERIC = "IS_GENERIC";

    String PRODUCT_ID = "PRODUCT_ID";

    String PROMOTION_ID = "PROMOTION_ID";

    String POINT_PRODUCT_CONTAINER_ID = "POINT_PRODUCT_CONTAINER_ID";

    String DOMAIN_NAME = "DOMAIN_NAME";

    String LAYOUT_NAME = "LAYOUT_NAME";

    String PRODUCT_TYPE = "PRODUCT_TYPE";

    String TAB_NAME = "TAB_NAME";

    String CONTAINER_NAME="CONTAINER_NAME";

    // Component Attributes

    String WIDGET_NAME= "WIDGET_NAME";

    /**
     * The value "NAME" is shared with NAME below, so MENU_NAME and NAME address the same key.
     */
    String MENU_NAME = "NAME";

    String TOOL_TIP_TEXT = "TOOL_TIP_TEXT";

    String ICON_STYLE = "ICON_STYLE";

    String HELP_TOOLTIP_TEXT = "HELP_TOOLTIP_TEXT";

    String HELP_TOOLTIP_REDIRECT = "HELP_TOOLTIP_REDIRECT";

    String TYPE = "TYPE";

    String DURATION = "DURATION";

    String ONCLICK_FUNC= "ONCLICK_FUNC";

    String DISPLAY_NAME = "DISPLAY_NAME";

    String DESCRIPTION = "DESCRIPTION";

    String DATA_PROVIDER_CLASS = "DATA_PROVIDER_CLASS";

    String GENERATOR_CLASS = "GENERATOR_CLASS";

    /**
     * The value "WIDTH" is shared with WIDTH below, so the two constants are interchangeable.
     */
    String CONTAINER_SIZE = "WIDTH";

    String IS_CUSTOMIZABLE = "IS_CUSTOMIZABLE";

    String IS_POPULATED = "IS_POPULATED";

    String MIN_BUILD_VERSION = "MIN_BUILD_VERSION";

    String TEMPLATE_ID = "TEMPLATE_ID";

    String MODULE_ID = "MODULE_ID";

    String MODULE_NAME = "MODULE_NAME";

    String MODULE_TABLE_NAME = "MODULE_TABLE_NAME";

    String CRITERIA_COLUMN = "CRITERIA_COLUMN";

    String REQUIRED_COLUMN = "REQUIRED_COLUMN";

    String COMPONENT_NAME ="COMPONENT_NAME";

    String COMPONENT_DISPLAY_NAME ="COMPONENT_DISPLAY_NAME";

    String MODULE_DISPLAY_NAME = "MODULE_DISPLAY_NAME";

    /**
     * The value is "MODULE_PLACEHOLDER", not "PLACEHOLDER_ID".
     */
    String PLACEHOLDER_ID = "MODULE_PLACEHOLDER";

    String X_COORDINATE = "X_COORDINATE";

    String Y_COORDINATE = "Y_COORDINATE";

    String CHART_COLOR = "CHART_COLOR";

    String REFRESH_INTERVAL = "REFRESH_INTERVAL";

    String ID = "ID";

    String NAME = "NAME";

    String CONF_FILE_PATH = "CONF_FILE_PATH";

    String DISPLAY_IMAGE = "DISPLAY_IMAGE";

    String IS_CUSTOMIZABLE_MODULE = "IS_CUSTOMIZABLE_MODULE";

    String WIDTH = "WIDTH";

    String HEIGHT = "HEIGHT";

    String IS_STACKED = "IS_STACKED";

    String IS_LOGARITHMIC = "IS_LOGARITHMIC";

    String IS_TRANSLATION_NEEDED = "IS_TRANSLATION_NEEDED";

    /**
     * These values keep their mixed case: "sSTATUS" and "eSTATUS" are distinct from STATUS.
     */
    String S_STATUS = "sSTATUS";

    String E_STATUS="eSTATUS";

    String STATUS="STATUS";

    String SHOW_HEADER="SHOW_HEADER";

    // Constant Values

    long LHS_MODULES = 1;

    /**
     * Module groups use 1 for LHS, 2 for RHS and 3 for common.
     */
    long RHS_MODULES = 2;

    long COMMON_MODULES = 3;
    /**
     * Shares the value 1 with LHS_MODULES and DOMAIN_BASED_PRODUCT, so compare these codes only
     * within their own group.
     */
    long DEFAULT_LAYOUT_ID =1;

    /**
     * Product type codes: 1 for domain, 2 for organization, 3 for tenant.
     */
    long DOMAIN_BASED_PRODUCT = 1;

    long ORGANIZATION_BASED_PRODUCT = 2;

    long TENANT_BASED_PRODUCT = 3;

    long REFRESH_INTERVAL_TIME = 120;

    /**
     * Time unit codes run from 1 to 3 as int, separate from the long codes above.
     */
    int DAYS = 1;

    int WEEKS = 2;

    int MONTHS = 3;

    String REQUEST_PARAM = "REQUEST";

    String SESSION_PARAM = "SESSION";

    String POINT_PRODUCT_ID = "POINT_PRODUCT_ID";

    String POINT_PRODUCT_COMPONENT_KEY = "POINT_PRODUCT_COMPONENT_KEY";

    String CALENDAR_OFFSET = "CALENDAR_OFFSET";

    String PRODUCT_NAME ="PRODUCT_NAME";

    /**
     * String counterparts of the product types: each value is the full type name, e.g. DOMAIN_TYPE
     * is "DOMAIN_BASED_PRODUCT", matching the long constant with code 1; CLOUD_TYPE has no numeric
     * code here.
     */
    String DOMAIN_TYPE = "DOMAIN_BASED_PRODUCT";

    String CLOUD_TYPE = "CLOUD_BASED_PRODUCT";

    String TENANT_TYPE = "TENANT_BASED_PRODUCT";

    String ORG_TYPE ="ORGANIZATION_BASED_PRODUCT";

    String DOMAIN_AND_WORKGROUP_TYPE ="DOMAIN_AND_WORKGROUP_BASED_PRODUCT";

    /**
     * Code 6, held as a boxed Long while the other product type codes are primitive longs from 1
     * to 3.
     */
    Long DOMAIN_AND_WORKGROUP_BASED_PRODUCT =6L;

    String ADSLAYOUTMODULELOOKUP = "ADSLayoutModuleLookup";

    String POINT_PRODUCT_MODULE_KEY="POINT_PRODUCT_MODULE_KEY";

    String ADSKEYMAPPER="ADSKeyMapper";

    String UNIQUE_NAME="UNIQUE_NAME";

    String CRITERIA_VALUE="CRITERIA_VALUE";

    String CRITERIA_TABLE="CRITERIA_TABLE";

    String ADSLAYOUTTABVSTEMPLATE = "ADSLayoutTabVsTemplate";

    String SCREENSHOT_ICON = "SCREENSHOT_ICON";

    String BUY_NOW_LINK ="BUY_NOW_LINK";

    String HEADING ="HEADING";

    String LINK = "LINK";

    String ADSPRODUCTPARAMS="ADSProductParams";

    String PARAM_NAME ="PARAM_NAME";

    String PARAM_VALUE = "PARAM_VALUE";

    String ADSFEATURES="ADSFeatures";

    String LAYOUT_ADAPTER_IMPL_CLASS = "LAYOUT_ADAPTER_IMPL_CLASS";

    String ADSEMBEDDASHBOARDDETAILS ="ADSEmbedDashboardDetails";

    String ADSEMBEDWIDGETDETAILS="ADSEmbedWidgetDetails";

    String EMBEDDASHBOARDMANAGELINKS = "EmbedDashboardManageLinks";

    String LOCALE = "LOCALE";

    String UNIQUE_ID = "UNIQUE_ID";

    String LINK_NAME = "LINK_NAME";

    String ACCESS_TOKEN="ACCESS_TOKEN";

    String EXPIRY_VALUE="EXPIRY_VALUE";

    String CREATED_ON = "CREATED_ON";

    String EXPIRY_ON ="EXPIRY_ON";

    String TIME_RANGE = "TIME_RANGE";

    String EXPIRY_UNIT ="EXPIRY_UNIT";

    String TIME_VALUE = "TIME_VALUE";

    String ADDITIONAL_PARAMS = "ADDITIONAL_PARAMS";

    String EMBED_NAME = "EMBED_NAME";

    String EMBED_INFO = "EMBED_INFO";

    /**
     * Holds the mixed-case menu name "EmbedWidget", unlike the upper-case keys around it.
     */
    String EMBED_WIDGET_MENU = "EmbedWidget";

    String LAYOUT_EMBED_IMPL_CLASS = "LAYOUT_EMBED_IMPL_CLASS";

    String DOMAIN_ID ="DOMAIN_ID";
    
    String FILTER_ICON = "FILTER_ICON";
    
    String FILTER_VALUE = "FILTER_VALUE";
    String HOST_URL = "HOST_URL";

}
