/*
 * Works out which license the server runs under and turns it into static maps from module name to
 * allowed service names and menu names, which the rest of the server queries. The constructor and
 * updateLicenseDetails both derive licenseCode, licenseType and licenseName from the framework
 * license details. Both then call updateModulesMap, which rebuilds the maps from license tables
 * through updateSupportedFeaturesMap, and both then switch off audit, password-expiry
 * notification, automation, log forwarding and monitoring when the new maps do not cover them. All
 * of this state lives in public static fields shared by every caller, so the static checks and
 * getErrorObject read whatever the last load wrote.
 */
package com.calvodex.o365.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.LUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.PasswordExpiryHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.automation.AutomationUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Only one instance is kept in manager, but every license field is static, so building a new
 * instance or calling updateLicenseDetails changes what all callers see.
 */
public class LicenseManager {
    public static final String UNLIMITED = "unlimited";
    /**
     * Starts from ProductHandler.productName and may be replaced by the license's PRODUCT_NAME or
     * a component's LicensedProductName in the constructor; updateLicenseDetails works on a local
     * of the same name and leaves this field alone.
     */
    public static String productName;
    /**
     * Set by the contains() chain to one fixed name; it is the LICENSE_NAME that updateModulesMap
     * looks up and it picks the texts in getErrorObject.
     */
    public static String licenseName = null;
    public static String modifiedProductName = null;
    /**
     * When false, supportedModuleService passes every module and service; when true, log
     * forwarding profiles are disabled on each load.
     */
    public static Boolean nonProductLicense = false;
    /**
     * Reset to false on every load and set only in one branch of the name chain, for products that
     * are not integrated; when true, the feature-disabling block is skipped and service checks
     * pass.
     */
    public static Boolean allowAllServices = false;
    /**
     * Copied from the UI_RESTRICTED column of the license row matched by name.
     */
    public static Boolean uiRestricted = false;
    /**
     * A module whose set contains "ALL" passes every service check for that module in the methods
     * below.
     */
    public static HashMap<String, HashSet<String>> moduleVsService = new HashMap<>();
    /**
     * Holds services offered for promotion; entries already in moduleVsService are left out when
     * this is filled.
     */
    public static HashMap<String, HashSet<String>> promotionalModuleVsService = new HashMap<>();
    /**
     * Same shape as moduleVsService but holds menu names; delegation checks and product categories
     * read it.
     */
    public static HashMap<String, HashSet<String>> moduleVsMenu = new HashMap<>();
    public static HashMap<String, HashSet<String>> promotionalModuleVsMenu = new HashMap<>();
    public static LicenseManager manager = null;
    /**
     * LICENSE_TYPE_CODE from the framework details; the code here only compares it with "R" and
     * "F".
     */
    public static String licenseCode = null;
    /**
     * Edition that must match the LICENSE_TYPE column; it defaults to "PROFESSIONAL" and only code
     * "R" reads LICENSE_TYPE from the details.
     */
    public static String licenseType = null;
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * The first call runs the whole constructor, with the database load and feature disabling;
     * later calls return the same object and do not reload.
     */
    public static LicenseManager getInstance() {
        if (manager == null) {
            manager = new LicenseManager();
        }
        return manager;
    }

    public LicenseManager() {
        // The whole load sits in one try, so any exception is logged at INFO and the remaining
        // steps, including updateModulesMap and the disabling calls, are skipped, leaving the
        // static fields as far as they had been set.
        try {
            allowAllServices = false;
            productName = ProductHandler.productName;
            JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
            licenseCode = licenseDetails.optString("LICENSE_TYPE_CODE", null);
            licenseType = "PROFESSIONAL";
            // optString returns null for an absent key, so a missing LICENSE_TYPE_CODE makes this
            // call throw and ends the load through the catch.
            if (licenseCode.equalsIgnoreCase("R")) {
                licenseType = licenseDetails.optString("LICENSE_TYPE", null);
            }
            String version = null;
            // getJSONObject throws when COMPONENT_DETAILS is absent, which also ends the load
            // through the catch.
            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            // Only an exact match on the full product name reads the license file version and
            // replaces productName with PRODUCT_NAME from the details.
            if (productName.equalsIgnoreCase("CalvoDex Office365 Manager Plus")) {
                String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "AdventNetLicense.xml";
                InputFileParser exp = new InputFileParser(licenseFile);
                DataClass data = exp.getDataClass();
                version = data.getDetails("ID").getProductVersion();
                productName = licenseDetails.optString("PRODUCT_NAME", null);
                if (componentDetails.has("LicenseDetails")) {
                    // LicenseDetails is stored as a JSON string inside the component details, so
                    // it is parsed a second time.
                    JSONObject licenseDetail = new JSONObject(componentDetails.optString("LicenseDetails", null));
                    if (licenseDetail.has("LicensedProductName")) {
                        String licenseProduct = licenseDetail.optString("LicensedProductName", null);
                        // When the component's licensed product contains the name that
                        // isLog360License checks, that name overrides productName and the edition
                        // is forced to PROFESSIONAL.
                        if (licenseProduct.contains("Log360")) {
                            productName = licenseDetail.optString("LicensedProductName", null);
                            licenseType = "PROFESSIONAL";
                        }
                    }
                }
                if (productName.equalsIgnoreCase("CalvoDex Office365 Manager Plus")) {
                    // Example: type STANDARD with either listed license-file version becomes
                    // STANDARD_4_0, which must then exist as its own LICENSE_TYPE row; any other
                    // version or type is left unchanged.
                    if (version != null && licenseType.equalsIgnoreCase("STANDARD") && (version.equalsIgnoreCase("4.0.0") || version.equalsIgnoreCase("4.1.0"))) {
                        licenseType = licenseType + "_4_0";
                    }
                }
            }
            // Runs after every earlier choice, so code "F" always ends with PROFESSIONAL whatever
            // the details said.
            if (licenseCode.equalsIgnoreCase("F")) {
                licenseType = "PROFESSIONAL";
            }
            // contains() is used, so full names such as "CalvoDex Office365 Manager Plus"
            // match. If no branch matches, licenseName keeps its previous value, or stays null on
            // first load.
            if (productName.contains("Office365 Manager Plus")) {
                nonProductLicense = false;
                licenseName = "Office365 Manager Plus";
            } else if (productName.contains("M365 Security Plus")) {
                nonProductLicense = false;
                licenseName = "M365 Security Plus";
            } else if (productName.contains("Exchange Reporter Plus")) {
                nonProductLicense = true;
                licenseName = "Exchange Reporter Plus";
                // Integrated products keep allowAllServices false; otherwise the stored
                // ALLOW_ALL_SERVICES param decides, compared case-insensitively with "true", and a
                // null param counts as false.
                if (!ProductHandler.isIntegratedProduct) {
                    String productId = CommonUtil.getProductId().toString();
                    String isAllow = CommonUtil.getProductParamValue(Long.valueOf(Long.parseLong(productId)), "ALLOW_ALL_SERVICES");
                    allowAllServices = isAllow != null && isAllow.equalsIgnoreCase("true");
                }
            } else if (productName.contains("ADManager Plus")) {
                nonProductLicense = true;
                licenseName = "ADManager Plus";
            } else if (productName.contains("ADAudit Plus")) {
                nonProductLicense = true;
                licenseName = "ADAudit Plus";
            } else if (productName.contains("Log360")) {
                nonProductLicense = true;
                licenseName = "Log360";
                licenseType = "PROFESSIONAL";
            }
            // Must come after licenseName and licenseType are final, because the module query
            // filters on both.
            updateModulesMap();
            TechnicianUserHandler.enableorDisableCTMFeature(licenseName, licenseCode);
            // With allowAllServices true nothing in this block is disabled, whatever the maps
            // hold.
            if (!allowAllServices) {
                // An absent AUDIT module disables audit; an AUDIT set without "ALL" passes only
                // its listed services to updateProfileStatus; a set with "ALL" leaves audit as it
                // is.
                if (!moduleVsService.containsKey("AUDIT")) {
                    AuditHandler.disableAudit();
                } else if (!moduleVsService.get("AUDIT").contains("ALL")) {
                    AuditHandler.updateProfileStatus(moduleVsService.get("AUDIT"));
                }
                // Password-expiry notification survives only when the ADMIN menus include "ALL" or
                // PASSWORD_EXPIRY_NOTIFICATION.
                if (!moduleVsMenu.containsKey("ADMIN") || (!moduleVsMenu.get("ADMIN").contains("ALL") && !moduleVsMenu.get("ADMIN").contains("PASSWORD_EXPIRY_NOTIFICATION"))) {
                    PasswordExpiryHandler.disablePasswordExpiryNotification();
                }
                if (nonProductLicense) {
                    LogForwardHandler.disableAllLogForwardProfiles();
                }
                if (!moduleVsService.containsKey("AUTOMATION")) {
                    AutomationUtil.disableAutomations();
                }
            }
            // Checked even when allowAllServices is true: monitoring is disabled when MONITORING
            // has no entry, or for the license name that isLog360License checks together with code
            // "F".
            if (!moduleVsService.containsKey("MONITORING") || (licenseName.equalsIgnoreCase("Log360") && licenseCode.equalsIgnoreCase("F"))) {
                MonitorHandler.disableMonitoring();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the license state in place after a license change, stores the name and the
     * all-services flag as product params, and after the maps are rebuilt reconciles tenants and
     * technicians, clears the cached delegation auth object and resets virtual tenant support.
     */
    public void updateLicenseDetails() {
        try {
            JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
            allowAllServices = false;
            String productId = CommonUtil.getProductId().toString();
            // Shadows the static productName, so the static field keeps the value the constructor
            // gave it.
            String productName = licenseDetails.optString("PRODUCT_NAME", null);
            // licenseName still holds the previous load's value here; the newly derived name is
            // written again further down.
            CommonUtil.setProductParamValue(productId, "LICENSED_PRODUCT_NAME", licenseName);
            licenseCode = licenseDetails.optString("LICENSE_TYPE_CODE", null);
            String version = null;
            licenseType = "PROFESSIONAL";
            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            if (licenseCode.equalsIgnoreCase("R")) {
                licenseType = licenseDetails.optString("LICENSE_TYPE", null);
            }
            Boolean skipOldDB = true;
            // Unlike the constructor, any product name containing this substring enters, and
            // productName is reread from PRODUCT_NAME only when the components have no
            // LicenseDetails.
            if (productName.contains("Office365 Manager Plus")) {
                String licenseFile = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "AdventNetLicense.xml";
                InputFileParser exp = new InputFileParser(licenseFile);
                DataClass data = exp.getDataClass();
                version = data.getDetails("ID").getProductVersion();
                if (componentDetails.has("LicenseDetails")) {
                    JSONObject licenseDetail = new JSONObject(componentDetails.optString("LicenseDetails", null));
                    if (licenseDetail.has("LicensedProductName")) {
                        String licenseProduct = licenseDetail.optString("LicensedProductName", null);
                        if (licenseProduct.contains("Log360")) {
                            productName = licenseDetail.optString("LicensedProductName", null);
                            licenseType = "PROFESSIONAL";
                        }
                    }
                } else {
                    productName = licenseDetails.optString("PRODUCT_NAME", null);
                }
                if (productName.equalsIgnoreCase("CalvoDex Office365 Manager Plus")) {
                    if (version != null && licenseType.equalsIgnoreCase("STANDARD") && (version.equalsIgnoreCase("4.0.0") || version.equalsIgnoreCase("4.1.0"))) {
                        licenseType = licenseType + "_4_0";
                    }
                }
            }
            // As in the constructor, code "F" overrides any edition chosen above.
            if (licenseCode.equalsIgnoreCase("F")) {
                licenseType = "PROFESSIONAL";
            }
            if (productName.contains("Office365 Manager Plus")) {
                licenseName = "Office365 Manager Plus";
                nonProductLicense = false;
            } else if (productName.contains("M365 Security Plus")) {
                licenseName = "M365 Security Plus";
                nonProductLicense = false;
            } else if (productName.contains("Exchange Reporter Plus")) {
                licenseName = "Exchange Reporter Plus";
                nonProductLicense = true;
                if (!ProductHandler.isIntegratedProduct) {
                    String isAllow = CommonUtil.getProductParamValue(Long.valueOf(Long.parseLong(productId)), "ALLOW_ALL_SERVICES");
                    allowAllServices = isAllow != null && isAllow.equalsIgnoreCase("true");
                }
            } else if (productName.contains("ADManager Plus")) {
                nonProductLicense = true;
                licenseName = "ADManager Plus";
            } else if (productName.contains("Log360")) {
                nonProductLicense = true;
                licenseName = "Log360";
                licenseType = "PROFESSIONAL";
            }
            // Persisting both values after the name chain lets later reads of
            // LICENSED_PRODUCT_NAME and ALLOW_ALL_SERVICES match this load.
            CommonUtil.setProductParamValue(productId, "LICENSED_PRODUCT_NAME", licenseName);
            CommonUtil.setProductParamValue(productId, "ALLOW_ALL_SERVICES", allowAllServices.toString());
            // Reloads the maps with the new name and type before any disabling check reads them.
            updateModulesMap();
            if (!allowAllServices) {
                if (!moduleVsService.containsKey("AUDIT")) {
                    AuditHandler.disableAudit();
                } else if (!moduleVsService.get("AUDIT").contains("ALL")) {
                    AuditHandler.updateProfileStatus(moduleVsService.get("AUDIT"));
                }
                if (!moduleVsMenu.containsKey("ADMIN") || (!moduleVsMenu.get("ADMIN").contains("ALL") && !moduleVsMenu.get("ADMIN").contains("PASSWORD_EXPIRY_NOTIFICATION"))) {
                    PasswordExpiryHandler.disablePasswordExpiryNotification();
                }
                if (!moduleVsService.containsKey("AUTOMATION")) {
                    AutomationUtil.disableAutomations();
                }
                if (nonProductLicense) {
                    LogForwardHandler.disableAllLogForwardProfiles();
                }
            }
            if (!moduleVsService.containsKey("MONITORING") || (licenseName.equalsIgnoreCase("Log360") && licenseCode.equalsIgnoreCase("F"))) {
                MonitorHandler.disableMonitoring();
            }
            // When the license name is the one isLog360License checks and two-factor
            // authentication is on, both the two-factor config and its secondary mode are switched
            // off.
            if (licenseName.equalsIgnoreCase("Log360") && ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
                ADSTwoFactorHandler.setTwoFactorConfigStatus(false);
                ADSTwoFactorHandler.disableTwoFactorSecondaryMode(false);
            }
            // These run after updateModulesMap, so any of them that query this class see the new
            // maps.
            ManageLicenseHandler.manageTenants(LicenseHandler.getTenantLicenseCount());
            ManageLicenseHandler.manageTechnicians();
            HDTAuthObject.clearAuthObject();
            VirtualTenantsHandler.resetVTSupport();
            TechnicianUserHandler.enableorDisableCTMFeature(licenseName, licenseCode);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public static Boolean isCrossTenantDelegation() {
        // Besides the menu entry, cross-tenant delegation is granted to the name isLog360License
        // checks when the type is exactly PROFESSIONAL; isLog360License also calls getInstance.
        return (moduleVsMenu.containsKey("DELEGATION") && moduleVsMenu.get("DELEGATION").contains("CROSS_TENANT_DELEGATION")) || (isLog360License() && licenseType.equals("PROFESSIONAL"));
    }

    public static Boolean isDomainGroupDelegation() {
        return moduleVsMenu.containsKey("DELEGATION") && moduleVsMenu.get("DELEGATION").contains("DOMAIN_GROUP_DELEGATION");
    }

    public static Boolean isVTenantDelegation() {
        return moduleVsMenu.containsKey("DELEGATION") && moduleVsMenu.get("DELEGATION").contains("VIRTUAL_TENANTS");
    }

    public static Boolean isAzureNotSupported() {
        // True only when allowAllServices is false and neither REPORTS nor AUDIT holds "ALL" or
        // AzureActiveDirectory; for example REPORTS={SkypeOnline} with no AUDIT entry gives true.
        return (!allowAllServices && (!moduleVsService.containsKey("REPORTS") || (!moduleVsService.get("REPORTS").contains("ALL") && !moduleVsService.get("REPORTS").contains("AzureActiveDirectory"))) && (!moduleVsService.containsKey("AUDIT") || (!moduleVsService.get("AUDIT").contains("ALL") && !moduleVsService.get("AUDIT").contains("AzureActiveDirectory"))));
    }

    public static Boolean isSkypeModuleSupported() {
        // allowAllServices or a REPORTS set with "ALL" or SkypeOnline makes this true.
        return allowAllServices || (moduleVsService.containsKey("REPORTS") && (moduleVsService.get("REPORTS").contains("ALL") || moduleVsService.get("REPORTS").contains("SkypeOnline")));
    }

    /**
     * Replaces all four maps with fresh instances first, so on any failure they stay empty and
     * only the nonProductLicense and allowAllServices shortcuts can still pass a check.
     */
    public void updateModulesMap() {
        try {
            moduleVsService = new HashMap<>();
            moduleVsMenu = new HashMap<>();
            promotionalModuleVsService = new HashMap<>();
            promotionalModuleVsMenu = new HashMap<>();
            String optionalLicenseName = null;
            boolean optionalLicenseOnlyforPromotion = true;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365SupportedLicenses"));
            // Loads the license row together with its service and menu mappings and their name
            // tables into one DataObject, so updateSupportedFeaturesMap resolves names in memory
            // without further queries.
            selectQuery.addJoin(new Join("O365SupportedLicenses", "O365LicenseModuleMenuMap", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
            selectQuery.addJoin(new Join("O365SupportedLicenses", "O365LicenseModuleMap", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
            selectQuery.addJoin(new Join("O365LicenseModuleMenuMap", "O365SupportedMenus", new String[]{"MENU_ID"}, new String[]{"MENU_ID"}, 2));
            selectQuery.addJoin(new Join("O365LicenseModuleMap", "O365SupportedServices", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, 2));
            // The modules table is joined where its MODULE_ID matches either the menu mapping or
            // the service mapping.
            Criteria joinCriteria = new Criteria(Column.getColumn("O365SupportedModules", "MODULE_ID"), Column.getColumn("O365LicenseModuleMenuMap", "MODULE_ID"), 0);
            joinCriteria = joinCriteria.or(new Criteria(Column.getColumn("O365SupportedModules", "MODULE_ID"), Column.getColumn("O365LicenseModuleMap", "MODULE_ID"), 0));
            selectQuery.addJoin(new Join("O365LicenseModuleMenuMap", "O365SupportedModules", joinCriteria, 2));
            // Rows are limited to the current licenseName together with the current licenseType.
            Criteria criteria = new Criteria(Column.getColumn("O365SupportedLicenses", "LICENSE_NAME"), licenseName, 0, false);
            if (optionalLicenseName != null) {
                criteria = criteria.or(new Criteria(Column.getColumn("O365SupportedLicenses", "LICENSE_NAME"), optionalLicenseName, 0, false));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("O365SupportedLicenses", "LICENSE_TYPE"), licenseType, 0, false));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject obj = CommonUtil.getPersistenceLite().get(selectQuery);
            // uiRestricted and LICENSE_ID come from the license row matched by name within the
            // loaded result.
            Row licenseRow = obj.getRow("O365SupportedLicenses", new Criteria(Column.getColumn("O365SupportedLicenses", "LICENSE_NAME"), licenseName, 0, false));
            uiRestricted = (Boolean) licenseRow.get("UI_RESTRICTED");
            Long licenseId = (Long) licenseRow.get("LICENSE_ID");
            // The supported pass must run before the promotional pass below, because the
            // promotional pass skips entries already in the supported maps.
            updateSupportedFeaturesMap(licenseId, obj, true);
            if (!ProductHandler.isIntegratedProduct && optionalLicenseName != null) {
                Long optionalLicenseId = (Long) obj.getRow("O365SupportedLicenses", new Criteria(Column.getColumn("O365SupportedLicenses", "LICENSE_NAME"), optionalLicenseName, 0, false)).get("LICENSE_ID");
                if (optionalLicenseOnlyforPromotion) {
                    updateSupportedFeaturesMap(optionalLicenseId, obj, null);
                } else {
                    updateSupportedFeaturesMap(optionalLicenseId, obj, true);
                    updateSupportedFeaturesMap(optionalLicenseId, obj, false);
                }
            }
            // Example: if the supported pass put Exchange under AUDIT, a promotion row for
            // AUDIT/Exchange is skipped here while AUDIT/SharePoint goes into
            // promotionalModuleVsService.
            updateSupportedFeaturesMap(licenseId, obj, false);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    // true fills the supported maps, false or null fills the promotional maps (skipping entries already supported);
    // null takes all rows regardless of PROMOTION_ONLY
    private void updateSupportedFeaturesMap(Long licenseId, DataObject obj, Boolean onlySupportedFeatures) throws Exception {
        // Maps are added to without being cleared, so repeated rows for the same module collapse
        // in the HashSet.
        HashMap<String, HashSet<String>> map = (onlySupportedFeatures == null || !onlySupportedFeatures) ? promotionalModuleVsService : moduleVsService;
        HashMap<String, HashSet<String>> excludeMap = (onlySupportedFeatures == null || !onlySupportedFeatures) ? moduleVsService : null;
        Criteria serviceCriteria = new Criteria(Column.getColumn("O365LicenseModuleMap", "LICENSE_ID"), licenseId, 0);
        if (onlySupportedFeatures != null) {
            // The filter is the negation of the flag: true reads rows whose PROMOTION_ONLY is
            // false, and false reads rows whose PROMOTION_ONLY is true.
            serviceCriteria = serviceCriteria.and(new Criteria(Column.getColumn("O365LicenseModuleMap", "PROMOTION_ONLY"), !onlySupportedFeatures, 0));
        }
        Iterator<Row> services = obj.getRows("O365LicenseModuleMap", serviceCriteria);
        while (services.hasNext()) {
            Row service = services.next();
            // Module and service names are resolved through the name tables already loaded in obj
            // by their IDs.
            String moduleName = (String) obj.getRow("O365SupportedModules", new Criteria(Column.getColumn("O365SupportedModules", "MODULE_ID"), service.get("MODULE_ID"), 0)).get("MODULE_NAME");
            String serviceName = (String) obj.getRow("O365SupportedServices", new Criteria(Column.getColumn("O365SupportedServices", "SERVICE_ID"), service.get("SERVICE_ID"), 0)).get("SERVICE_NAME");
            // With no exclude map (supported pass) every row is added; otherwise a row is skipped
            // only when that exact module and service pair is already supported.
            if (excludeMap == null || !excludeMap.containsKey(moduleName) || !excludeMap.get(moduleName).contains(serviceName)) {
                if (map.containsKey(moduleName)) {
                    map.get(moduleName).add(serviceName);
                } else {
                    HashSet<String> set = new HashSet<>();
                    set.add(serviceName);
                    map.put(moduleName, set);
                }
            }
        }
        // Menus follow the same choice of target map, exclusion and PROMOTION_ONLY filter as
        // services above.
        HashMap<String, HashSet<String>> menuMap = (onlySupportedFeatures == null || !onlySupportedFeatures) ? promotionalModuleVsMenu : moduleVsMenu;
        HashMap<String, HashSet<String>> menuExcludeMap = (onlySupportedFeatures == null || !onlySupportedFeatures) ? moduleVsMenu : null;
        Criteria menuCriteria = new Criteria(Column.getColumn("O365LicenseModuleMenuMap", "LICENSE_ID"), licenseId, 0);
        if (onlySupportedFeatures != null) {
            menuCriteria = menuCriteria.and(new Criteria(Column.getColumn("O365LicenseModuleMenuMap", "PROMOTION_ONLY"), !onlySupportedFeatures, 0));
        }
        Iterator<Row> menus = obj.getRows("O365LicenseModuleMenuMap", menuCriteria);
        while (menus.hasNext()) {
            Row menu = menus.next();
            String moduleName = (String) obj.getRow("O365SupportedModules", new Criteria(Column.getColumn("O365SupportedModules", "MODULE_ID"), menu.get("MODULE_ID"), 0)).get("MODULE_NAME");
            String menuName = (String) obj.getRow("O365SupportedMenus", new Criteria(Column.getColumn("O365SupportedMenus", "MENU_ID"), menu.get("MENU_ID"), 0)).get("MENU_NAME");
            if (menuExcludeMap == null || !menuExcludeMap.containsKey(moduleName) || !menuExcludeMap.get(moduleName).contains(menuName)) {
                if (menuMap.containsKey(moduleName)) {
                    menuMap.get(moduleName).add(menuName);
                } else {
                    HashSet<String> set = new HashSet<>();
                    set.add(menuName);
                    menuMap.put(moduleName, set);
                }
            }
        }
    }

    public static Boolean supportedModuleService(String module, String service) {
        HashMap<String, HashSet<String>> moduleVsServices = moduleVsService;
        // Example: when nonProductLicense is false this returns true for any module, even one
        // absent from the map; otherwise the module must list the service or "ALL".
        return !nonProductLicense || allowAllServices || (moduleVsServices.containsKey(module) && (moduleVsServices.get(module).contains(service) || moduleVsServices.get(module).contains("ALL")));
    }

    public static Boolean supportedModuleMenu(String module, String menu) {
        HashMap<String, HashSet<String>> moduleVsMenus = moduleVsMenu;
        // Unlike services, menu checks ignore nonProductLicense and allowAllServices and rely only
        // on moduleVsMenu.
        return moduleVsMenus.containsKey(module) && (moduleVsMenus.get(module).contains(menu) || moduleVsMenus.get(module).contains("ALL"));
    }

    public static HashSet<String> getSupportedProductCategories() {
        getInstance();
        // Returns the live set from the map, not a copy, or null when PRODUCT_CATEGORY has no
        // menus.
        return moduleVsMenu.containsKey("PRODUCT_CATEGORY") ? moduleVsMenu.get("PRODUCT_CATEGORY") : null;
    }

    public static JSONObject getErrorObject(String module, String supportedLicenseType) {
        return getErrorObject(module, supportedLicenseType, null);
    }

    /**
     * Builds the upgrade message, promotion text and pricing link for a module check that failed;
     * ERROR_MESSAGE is present only when a denial case below is met.
     */
    public static JSONObject getErrorObject(String module, String supportedLicenseType, String serviceOrMenu) {
        JSONObject errorObject = new JSONObject();
        String errorMessage = null;
        String promotionURL = null;
        // Example: licenseType STANDARD_4_0 becomes Standard_4_0; these lines run before the try,
        // so a null licenseType or licenseName throws to the caller instead of being logged.
        String customLicenseType = StringUtils.capitalize(licenseType.toLowerCase());
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        // The first license name in the chain is shown under a different display name; all others
        // show as they are.
        String customLicenseName = licenseName.equalsIgnoreCase("Office365 Manager Plus") ? "M365 Manager Plus" : licenseName;
        try {
            Boolean isDelegationErrorObject = module.equalsIgnoreCase("DELEGATION");
            // DELEGATION is checked against menus, every other module against services.
            HashMap<String, HashSet<String>> map = isDelegationErrorObject ? moduleVsMenu : moduleVsService;
            // allowAllServices clears the message for every module except MONITORING and
            // DELEGATION.
            if (allowAllServices && !module.equalsIgnoreCase("MONITORING") && !isDelegationErrorObject) {
                errorMessage = null;
            } else if (map.containsKey(module)) {
                // A listed module denies only when a specific service or menu is given and neither
                // it nor "ALL" is in the set; with a null serviceOrMenu no message is built.
                if (!map.get(module).contains("ALL") && serviceOrMenu != null && !map.get(module).contains(serviceOrMenu)) {
                    errorMessage = licenseName.equals("Office365 Manager Plus") ? licenseCode.equalsIgnoreCase("F") ? "o365.license.upgrade_to_professional.free" : "o365.license.upgrade_to_professional" : "o365.license.upgrade_to_professional.non_product";
                    // Example: with a license name other than the first one in the chain, {0}
                    // becomes pricing and {1} the license name, giving the pricing URL followed by
                    // #pricing?prdLM= and that name.
                    String str = rb.getString("o365.support.pricing_url") + "#{0}?prdLM={1}";
                    Object[] objArr = new Object[2];
                    objArr[0] = licenseName.equals("Office365 Manager Plus") ? "Editioncompare" : "pricing";
                    getInstance();
                    objArr[1] = licenseName;
                    promotionURL = MessageFormat.format(str, objArr);
                } else if (module.equalsIgnoreCase("MONITORING") && licenseName.equalsIgnoreCase("Log360") && licenseCode.equalsIgnoreCase("F")) {
                    errorMessage = rb.handleGetObject("o365.license.upgrade_to_professional.free", new String[]{customLicenseName});
                    promotionURL = "https://www.vendor.example/log-management/get-quote.html#";
                }
            } else {
                // A module missing from the map altogether always gets an upgrade message and the
                // pricing link.
                errorMessage = licenseName.equals("Office365 Manager Plus") ? licenseCode.equalsIgnoreCase("F") ? "o365.license.upgrade_to_professional.free" : "o365.license.upgrade_to_professional" : "o365.license.upgrade_to_professional.non_product";
                String str2 = rb.getString("o365.support.pricing_url") + "#{0}?prdLM={1}";
                Object[] objArr2 = new Object[2];
                objArr2[0] = licenseName.equals("Office365 Manager Plus") ? "Editioncompare" : "pricing";
                getInstance();
                objArr2[1] = licenseName;
                promotionURL = MessageFormat.format(str2, objArr2);
            }
            if (errorMessage != null) {
                // errorMessage holds a resource key here, filled with the display name and the
                // formatted edition.
                errorObject.put("ERROR_MESSAGE", rb.handleGetObject(errorMessage, new String[]{customLicenseName, customLicenseType}));
            }
            errorObject.put("PROMOTION_TEXT", rb.getString(licenseName.equals("Office365 Manager Plus") ? "o365.license.compare_editions" : "o365.common.text.buy_now"));
            // org.json removes a key when put with a null value, so PROMOTION_URL is absent when
            // no link was built.
            errorObject.put("PROMOTION_URL", promotionURL);
            errorObject.put("CUSTOM_PRODUCT_NAME", licenseName);
            errorObject.put("LICENSED_PRODUCT_NAME", customLicenseName);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return errorObject;
    }

    public static Boolean isLog360License() {
        getInstance();
        // Comparison is case-sensitive, unlike most name checks above.
        return licenseName.equals("Log360");
    }

    public static Boolean isAttributeDelegationAllowed() {
        getInstance();
        return moduleVsMenu.containsKey("DELEGATION") && moduleVsMenu.get("DELEGATION").contains("MANAGEMENT_ATTRIBUTE_DELEGATION");
    }

    public static Boolean isLicenseDelegationAllowed(Boolean isPromotionCheckIncluded) {
        getInstance();
        Boolean isAllowed = moduleVsMenu.containsKey("DELEGATION") && moduleVsMenu.get("DELEGATION").contains("LICENSE_DELEGATION");
        // When the license itself lacks LICENSE_DELEGATION, a true isPromotionCheckIncluded lets
        // the promotional menus grant it; a null argument throws when unboxed here.
        if (!isAllowed && isPromotionCheckIncluded) {
            isAllowed = promotionalModuleVsMenu.containsKey("DELEGATION") && promotionalModuleVsMenu.get("DELEGATION").contains("LICENSE_DELEGATION");
        }
        return isAllowed;
    }
}
