/*
 * Names used in license handling: table names for supported licenses, menus, services and modules
 * and their mappings, product display names, keys for product name, promotion and error fields,
 * and edition labels.
 */
package com.calvodex.o365.server.license;

public class LicenseConstants implements com.calvodex.ads.fw.license.LicenseConstants {
    public static final String LOG_360 = "Log360";
    public static final String SUPPORTED_LICENSE = "O365SupportedLicenses";
    public static final String SUPPORTED_MENUS = "O365SupportedMenus";
    public static final String SUPPORTED_SERVICES = "O365SupportedServices";
    public static final String SUPPORTED_MODULES = "O365SupportedModules";
    public static final String LICENSE_MODULE = "O365LicenseModuleMap";
    public static final String LICENSE_MENU = "O365LicenseModuleMenuMap";
    public static final String CUSTOM_M365_MANAGER_PLUS = "M365 Manager Plus";
    public static final String CUSTOM_ME_M365_MANAGER_PLUS = "CalvoDex M365 Manager Plus";
    public static final String O365_SECURITY_PLUS = "M365 Security Plus";
    public static final String ME_O365_SECURITY_PLUS = "CalvoDex M365 Security Plus";
    /**
     * LICENSE_NAME holds the key CUSTOM_PRODUCT_NAME while CUSTOM_LICENSE_NAME holds
     * LICENSED_PRODUCT_NAME, so pick constants by their values.
     */
    public static final String LICENSE_NAME = "CUSTOM_PRODUCT_NAME";
    public static final String CUSTOM_LICENSE_NAME = "LICENSED_PRODUCT_NAME";
    public static final String PROMOTION_URL = "PROMOTION_URL";
    public static final String PROMOTION_TEXT = "PROMOTION_TEXT";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String PROFESSIONAL = "PROFESSIONAL";
    public static final String STANDARD = "STANDARD";
    /**
     * ENTERPRISE is mixed case while PROFESSIONAL and STANDARD are upper case, so an exact
     * comparison must match each spelling as given.
     */
    public static final String ENTERPRISE = "Enterprise";
}
