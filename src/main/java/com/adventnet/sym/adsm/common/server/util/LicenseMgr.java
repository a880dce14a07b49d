/*
 * Reads licence details from the Wield licence object and answers edition and module questions for
 * the rest of the server. init copies the user type, licence type string, expiry date and
 * evaluation days into static fields and caches them under the UserInfo key. getLicenseProperty
 * and getAddonLicenseProperty load each module's Properties on demand into the shared licenseProp
 * cache, under a class-wide lock. Higher-level checks such as isModuleLicensed,
 * licenseCheckWithErr and getlicenseMessage combine those properties with the edition flags and
 * with user counts from other utilities. After a licence change, resetValues must run so the cache
 * and static fields are rebuilt before the next lookup.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.settings.DomainSettingsAction;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class LicenseMgr
{
    
    /**
     * Created lazily by getInstance and shared by every caller, while the licence state below is
     * static and belongs to the class rather than to this object.
     */
    private static LicenseMgr instance = null;
    /**
     * Source of all licence data. It is set once in init and reused, and while it is null the
     * property getters call init and answer null.
     */
    private static Wield wield = null;
    /**
     * Single-letter user type from Wield.getUserType. The edition checks compare it to F, R and T,
     * and isFreeEdition treats null or empty as the free edition.
     */
    private static String licenseType = "F";//Available license types are Free, Register, Trail
    /**
     * Compared case-insensitively to Standard by isStandardLicense and to Enterprise by
     * checkForADEnterprise. Any other value on a non-free edition counts as professional.
     */
    private static String licenseTypeString = "Standard";//Available license type string : Professional , Enterprise,standard
    private static String expiryDate = "";
    private static Long daysToExpire = 0l;
    /**
     * Maps a module name to its Properties. It is filled lazily by the property getters, holds the
     * UserInfo entry built by init, and is replaced wholesale by resetValues.
     */
    private static Hashtable licenseProp = new Hashtable();
    private static String[] higherVersionModules = {"Workflow", "Automation", "TemplateCustomization", "GPO", "FileServer"};
    /**
     * Each position here lines up with the resource key at the same index of modulesList, and both
     * arrays hold sixteen entries, so a new module needs its key added at the same position.
     * isModuleLicensed treats every name here as licensed on a non-standard paid licence.
     */
    public static String[] Modules = {"Group Management", "Employee Search", "SelfServicePortal", "AddOus", "Scheduler", "HelpDeskResetPassword", "Contact Management", "GPO", "Workflow","Automation", "Orchestration", "TemplateCustomization", "FileServer","OU Management","ADMigration","LoadBalancer"};
    /**
     * Add-on modules whose flags are read from the RiskAndCompliance module, using the module name
     * itself as the property key.
     */
    public static String[] RiskAndComplianceModules= {"RiskAssessment" ,"AccessCertification"};
    private static String[] modulesList={"admp.mgmt.heading.group_mgmt","admp.admin.heading.employee_search","admp.admin.heading.selfservice_portal","admp.common.text.addous","admp.reports.heading.scheduler","admp.mgmt.heading.helpdesk_reset_password","admp.mgmt.heading.contact_mgmt","admp.mgmt.license.license_restriction.gpo","admp.tab.workflow","admp.workflow.license.license_restriction.automation","admp.auto.mgmt_profile.orchestration_heading","admp.mgmt.license.license_restriction.layout_cust","admp.mgmt.license.license_restriction.file_server_mgmt","admp.mgmt.heading.ou_mgmt","admp.mgmt.sub_heading.migration","ads.cluster.client.load_balancing"};
    /**
     * isModuleLicensed refuses these modules whenever CommonUtil.isAdmpTechAvailable returns
     * false, before any licence property is read.
     */
    private static String[] sdpAddOnRestrictedModules = {"Automation", "Scheduler", "Orchestration"};
    
    //Singleton class
    public static LicenseMgr getInstance()
    {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each building an instance.
        if (instance == null)
        {
            synchronized (LicenseMgr.class)
            {
                if (instance == null)
                {
                    instance = new LicenseMgr();
                }
            }
        }
        return instance;
    }
    //Constructor
    private LicenseMgr()
    {
        // Building the instance loads the licence data, so the first getInstance call also fills
        // the static fields.
        init();
    }
    
    /**
     * Refreshes the static licence fields from Wield and stores them as strings in a Properties
     * under UserInfo. It leaves other cached modules in place; resetValues empties the cache
     * before calling it.
     */
    private static void init()
    {
        Properties moduleProp = new Properties();
        
        // Wield is fetched only once; later calls reuse the same object and only re-read its
        // values.
        if (wield == null)
        {
            wield = Wield.getInstance();
        }
        
        licenseType = wield.getUserType();
        licenseTypeString = wield.getLicenseTypeString();
        expiryDate = wield.getEvaluationExpiryDate();
        daysToExpire = wield.getEvaluationDays();
        
        moduleProp.put("expiryDate", expiryDate);
        moduleProp.put("licenseType", licenseType);
        moduleProp.put("daysToExpire", daysToExpire.toString());
        
        licenseProp.put("UserInfo", moduleProp);
    }
    
    /**
     * Maps a category id to a management module name by position. For example, 10 sits at index 2
     * and gives Contact Management, while an unlisted id such as 4 gives an empty string.
     */
    public String getLicenseModuName(Long categoryId)
    {
        String[] mgmtModules = {"GPO", "Group Management", "Contact Management", "OU Management", "FileServer"};
        
        //Each category id matches the module name at the same position in mgmtModules
        Long mgmtIds[] = {6L, 3L, 10L, 7L, 9L};
        
        // indexOf compares with equals, so a null id finds nothing and also yields the empty
        // string.
        int index = Arrays.asList(mgmtIds).indexOf(categoryId);
        
        return index >= 0 ? mgmtModules[index] : "";
    }
    
    /**
     * Leaves the type null, so isFreeEdition reports true and the next getLicenseType call stores
     * F again.
     */
    public static void resetLicenseType(){
        licenseType = null ;
    }
    
    /**
     * Drops the cache first so that init's UserInfo entry and every module are reloaded. Only then
     * do the dashboard and licence-change handlers run, so they see the new values.
     */
    public static void resetValues(){
        licenseProp = new Hashtable();
        init();
        TechnicianHandler.resetDashboardAd();
        CommonUtil.checkAndHandleLicenseChange();
    }
    //To get the property of license
    
    /*
     * isADSecurityReport() : check the product category of this installation is ADSecurityReport
     * When isADMPLimitedFeatureupdated() and isADSecurityReport() both hold, the domain count and the
     * user count of modules other than ADMgmt are read from the Log360 license properties
     */
    
    public String getLicenseProperty(String module, String property)
    {
        // The result is the stored value, a synthesized default, or null when the module has no
        // such property or an exception occurs.
        String val = null;
        Properties moduleProp = null;
        
        // The class lock guards both the lazy cache fill and the in-place writes to cached
        // Properties, so concurrent callers never build two entries for one module.
        synchronized (LicenseMgr.class)
        {
            try
            {
                // On a cache miss the module is loaded. Once a module is cached, later calls never
                // ask Wield again, so licence changes show up only after resetValues.
                if (licenseProp.get(module) == null)
                {
                    // Without Wield the call starts initialisation but still answers null for this
                    // request.
                    if (wield == null)
                    {
                        System.out.println("License API not Initialized");
                        init();
                        return null;
                    }
                    
                    // On a miss for UserInfo, the expiry date is returned whatever property was
                    // asked for. Normally init has already cached UserInfo, so the regular path
                    // below is taken instead.
                    if (module.equalsIgnoreCase("UserInfo"))
                    {
                        return expiryDate;
                    }
                    
                    if (!wield.isModulePresent(module))
                    {
                        // For these five modules on a paid non-standard licence, a Properties
                        // holding only the requested property is cached. This first call returns
                        // true even when the stored value is the requester default or 10000; later
                        // calls read the stored value, and another property of the same module
                        // then reads null unless an override below applies.
                        if ((module.equalsIgnoreCase("SelfService") || module.equalsIgnoreCase("Scheduler") || module.equalsIgnoreCase("Workflow") || module.equalsIgnoreCase("Automation") || module.equalsIgnoreCase("FileServer")) && !isStandardLicense() && !isFreeEdition())
                        {
                            moduleProp = new Properties();
                            
                            if (property.equalsIgnoreCase("NumberOfRequesters"))
                            {
                                moduleProp.put(property, LicenseUtil.NUMBEROF_WFREQUESTER_DEFAULT_VALUE);
                            }
                            else if (property.equalsIgnoreCase("NumberOfReviewers") && isProfessionalLicense())
                            {
                                moduleProp.put(property, "10000");
                            }
                            else
                            {
                                moduleProp.put(property, "true");
                            }
                            
                            licenseProp.put(module, moduleProp);
                            return "true";
                        }
                    
                        // Any other absent module reports false, except for the requester count,
                        // which gets the default value.
                        if (property.equalsIgnoreCase("NumberOfRequesters"))
                        {
                            return LicenseUtil.NUMBEROF_WFREQUESTER_DEFAULT_VALUE;
                        }
                        return "false";
                    }
                    
                    // For a present module, its full Properties come from Wield and are cached as
                    // they are.
                    moduleProp = wield.getModuleProperties(module);
                    licenseProp.put(module, moduleProp);
                }
                else
                {
                    moduleProp = (Properties)licenseProp.get(module);
                }
                
                if (moduleProp != null)
                {
                    // On a professional licence the requester count is forced to the default and
                    // also written into the cached Properties, so the cache holds the default from
                    // then on.
                    if (property.equalsIgnoreCase("NumberOfRequesters") && isProfessionalLicense())
                    {
                        moduleProp.put(property, LicenseUtil.NUMBEROF_WFREQUESTER_DEFAULT_VALUE);
                        val = LicenseUtil.NUMBEROF_WFREQUESTER_DEFAULT_VALUE;
                    }
                    else if(CommonUtil.isADMPLimitedFeatureupdated() && isADSecurityReport()) {
                        if (property.equalsIgnoreCase("NumberOfDomains") || (!module.equalsIgnoreCase("ADMgmt") && property.equalsIgnoreCase("NumberOfUsers"))) {
                            if (!licenseProp.containsKey("Log360")) {
                                moduleProp = wield.getModuleProperties("Log360");
                                licenseProp.put("Log360", moduleProp);
                            } else {
                                moduleProp = (Properties) licenseProp.get("Log360");
                            }
                            
                        }
                        val = moduleProp.getProperty(property);
                    }
                    else if (property.equalsIgnoreCase("NumberOfReviewers") && moduleProp.getProperty(property) == null && isProfessionalLicense())
                    {
                        val = "10000";
                    }
                    else
                    {
                        val = moduleProp.getProperty(property);
                    }
                }
            }
            catch (Exception e)
            {
                // The exception is printed and the method returns whatever val held at that point,
                // normally null.
                e.printStackTrace();
            }
            
            return val;
        }
    }

  public String getAddonLicenseProperty(String module, String property)
    {
        // Uses the same licenseProp cache and lock as getLicenseProperty, but applies no edition
        // overrides once a module is present.
        String val = null;
        Properties moduleProp = null;
        
        synchronized (LicenseMgr.class)
        {
            try
            {
                if (licenseProp.get(module) == null)
                {
                    if (wield == null)
                    {
                        System.out.println("License API not Initialized");
                        init();
                        return null;
                    }
                    
                    if (!wield.isModulePresent(module))
                    {
                        // An absent module yields null, except for the NumberOfUsers of Migration
                        // on a professional licence, which yields 1000.
                        if (property.equalsIgnoreCase("NumberOfUsers") && module.equalsIgnoreCase("Migration") && isProfessionalLicense()) {
                            val = "1000";
                        }
                        return val;
                    }

                    moduleProp = wield.getModuleProperties(module);
                    licenseProp.put(module, moduleProp);
                }
                else
                {
                    moduleProp = (Properties)licenseProp.get(module);
                }
                
                if (moduleProp != null)
                {
                    val = moduleProp.getProperty(property);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            return val;
        }
    }

    /**
     * Passing no bundle is fine here, because licenseCheckWithErr fetches the default bundle only
     * when it has to build a message.
     */
    public boolean isLicenseExceeded(String module)
    {
        return licenseCheckWithErr(module, null).getBoolean("isLicenseExceeded");
    }
    
    public JSONObject licenseCheckWithErr(String module, AdventNetResourceBundle rb)
    {
        JSONObject licenseObj = new JSONObject();
        // Starts as exceeded with an empty message, so a missing limit or an exception before the
        // count comparison leaves the answer exceeded.
        licenseObj.put("isLicenseExceeded", true);
        licenseObj.put("licenseErrMessage", "");
        try
        {
            String maxUserCount = getLicenseProperty("ADMgmt", "NumberOfUsers");
            if (maxUserCount == null)
            {
                licenseObj.put("isLicenseExceeded", true);
            }
            else if(maxUserCount.equalsIgnoreCase("unlimited"))
            {
                licenseObj.put("isLicenseExceeded", false);
            }
            else
            {
                // Any type other than F counts users across domains, but only for the userMgmt
                // module. Other modules keep a count of 0 and therefore pass whenever the limit is
                // positive. The free type counts created users from the layout utility instead.
                Boolean isDomainUserLicense = false;
                if(!licenseType.equalsIgnoreCase("F"))
                {
                    isDomainUserLicense = true;
                }
                // A non-numeric limit throws here and is caught, so the result stays exceeded.
                int licenseCount = Integer.parseInt(maxUserCount);
                Integer userCount = 0;
                if(isDomainUserLicense)
                {
                    if(module.equalsIgnoreCase("userMgmt"))
                    {
                        userCount = CommonUtil.getTotalUserCount();
                    }
                }
                else
                {
                    userCount = FcLayoutUtil.getCreatedUsersCount();
                }
                // The test is strict less-than, so reaching the limit already counts as exceeded;
                // for example, 50 users against a limit of 50 produces the error message with 50
                // and 50.
                if(userCount < licenseCount)
                {
                    licenseObj.put("isLicenseExceeded", false);
                }
                else
                {
                    if(rb == null){rb = ResourceBundleMgr.getInstance().getBundle();}
                    licenseObj.put("licenseErrMessage", MessageFormat.format(rb.getString("client.users.licenseError.license_limit_reached_more_than_purchased_users"), userCount, licenseCount));  
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return licenseObj;
    }
    
    public static String getLicenseTypeString(){
        return licenseTypeString;
    }
    
    public boolean isStandardLicense()
    {
        // Case-insensitive. isProfessionalLicense means neither standard nor free, so any
        // unrecognised type string on a paid edition counts as professional.
        if(licenseTypeString.equalsIgnoreCase("Standard"))
        {
            return true;
        }
        return false;
    }
    
    public boolean isProfessionalLicense()
    {
        if(!isStandardLicense() && !isFreeEdition())
        {
            return true;
        }
        return false;
    }

    public boolean isADSecurityReport()
    {
        // Reads the category from Wield on every call and relies on wield being set, which the
        // constructor ensures.
        String category = wield.getProductCategoryString();
        if(category != null && category.equalsIgnoreCase("ADSecurityReport")){
           return true;
        }
        return false;
    }

    public boolean isDomainUsersLicense()
    {
        Boolean isDomainUserLicense = false;
        // True only when the ADMgmt user limit is a number and the type is not F; a missing or
        // unlimited limit gives false.
        String maxUserCount = getLicenseProperty("ADMgmt", "NumberOfUsers");//No I18
        if(maxUserCount != null && !maxUserCount.equalsIgnoreCase("unlimited") && !licenseType.equalsIgnoreCase("F"))//No I18N
        {
            isDomainUserLicense = true;
        }
        return isDomainUserLicense;
    }
    
    public boolean isFreeEdition()
    {
        // Null, empty and F all mean free; any other type, including R and T, is not free.
        if (licenseType != null && !licenseType.equals("") && !licenseType.equals("F"))
        {
            return false;
        }
        return true;
    }
    
    public boolean isRegisteredEdition(){
        if(licenseType != null && licenseType.equals("R")){
            return true;
        }        
        return false;
    }
    
    public boolean isTrailEdition(){
        if(licenseType != null && licenseType.equals("T")){
            return true;
        }        
        return false;
    }
    
    public static String getLicenseType() {
        try {
            // Normalises a null or empty type to F and stores it back in the field, not just in
            // the return value.
            if (licenseType == null || licenseType.equals("")) {
                licenseType = "F";
            }
        } catch (Exception e) {
            e.printStackTrace();
            licenseType = "F";
        }
        return licenseType;
    }
    
    public boolean isModuleLicensed(String moduleName) {
        try {
            // The order matters: a trial grants everything, the free edition denies everything,
            // the add-on restriction comes next, and only then are licence properties read.
            if(isTrailEdition()){
                return true;
            }
            if(isFreeEdition()){
                return false;
            }
            if(!CommonUtil.isAdmpTechAvailable() && Arrays.asList(sdpAddOnRestrictedModules).contains(moduleName)) {
                return false;
            }

            // ADMigration and the risk and compliance modules are add-ons. The property key keeps
            // the original name, while the module key becomes Migration or RiskAndCompliance.
            if (Arrays.asList(RiskAndComplianceModules).contains(moduleName) || moduleName.equalsIgnoreCase("ADMigration")) {
                String propertyName = moduleName;
                if (Arrays.asList(RiskAndComplianceModules).contains(moduleName)) {
                    moduleName = "RiskAndCompliance";
                }
                if (moduleName.equalsIgnoreCase("ADMigration")) {
                    moduleName = "Migration";
                }
                String value = getAddonLicenseProperty(moduleName,propertyName);
                // A stored value decides directly. On a standard licence a missing value parses as
                // false.
                if (value != null || isStandardLicense()) {
                    return Boolean.parseBoolean(value);
                }
                // With no add-on value on a paid non-standard licence, the module stays licensed
                // until the AMS expiry date. No expiry means licensed, and an unparsable date
                // means not licensed.
                String amsExpiryString = getAddonLicenseProperty("AMS", "Expiry");
                if (amsExpiryString == null || isStandardLicense()) {
                    return true;
                } else {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date amsExpiryDate = dateFormat.parse(amsExpiryString);
                        Date currentDate = new Date();
                        // The expiry date parses to midnight at the start of that day, so any
                        // later moment on that day compares as after it and returns false.
                        return currentDate.compareTo(amsExpiryDate) <= 0;
                    } catch (Exception de) {
                        de.printStackTrace();
                        return false;
                    }
                }
            } else {
                // Other modules use their own name as both the module key and the property key.
                String value = getLicenseProperty(moduleName,moduleName);
                if (value != null && value.equalsIgnoreCase("true")) {
                    return true;
                }
                // Any name in Modules is licensed on a non-standard paid licence, even when its
                // flag is false or missing.
                if (Arrays.asList(Modules).contains(moduleName) && !isStandardLicense()){
                    return true;
                }
                
                // Boolean.valueOf ignores case and gives false for null.
                return Boolean.valueOf(value);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }//To check the given module is licensed or not

    public JSONObject getLicenseMessages(AdventNetResourceBundle rb) {
        // Messages are collected by module name for every entry of Modules, then for Delegation,
        // then for the risk and compliance modules.
        JSONObject ret = new JSONObject();
        try {
            for (int i = 0; i < Modules.length; i++) {
                fillLicenseMessage(Modules[i], rb, ret);
            }
            
            fillLicenseMessage("Delegation", rb, ret);
            
            for (int i = 0; i < RiskAndComplianceModules.length; i++) {
                fillLicenseMessage(RiskAndComplianceModules[i], rb, ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    private void fillLicenseMessage(String module, AdventNetResourceBundle rb, JSONObject ret) throws Exception {
         String message = getlicenseMessage(module, rb);
         // Registered editions get the upgrade button key; every other edition gets the learn-more
         // key.
         String button = getInstance().isRegisteredEdition()?"admp.upgradeLicense.license_upgrade.upgrade_now":"jsp.error_message.learn_more";
         // An entry is added only when there is a message and the edition is trial or registered,
         // so the free edition never adds any.
         if(message != null && (getInstance().isTrailEdition() || getInstance().isRegisteredEdition())){
            ret.put(module, new JSONObject().put("message", message).put("button", button));
         }
    }
    
    public String getlicenseMessage(String moduleName, AdventNetResourceBundle rb){
        // Later assignments overwrite earlier ones, so the free-edition message survives only when
        // no later branch sets a message.
        String message = null;
        try {
            if(isFreeEdition()){
                message = rb.getString("server.util.LicenseUtil.license_restriction_end_of_evaluation_subscription_period_the_product_has_reverted_to_free_version");
            }
            
            if(moduleName.equalsIgnoreCase("Delegation")){
                // The technician limit comes from HelpDeskUsers, with a missing or empty value
                // treated as 0.
                String string = getLicenseProperty("HelpDeskUsers", "NumberOfUsers");
                if(string == null || string.equalsIgnoreCase("")){
                    string = "0"; //No I18N
                }
                
                if(isTrailEdition()){
                    message = rb.getString("server.util.LicenseUtil.you_need_to_purchase_the_help_desk_technician_pack_to_enable_this_feature_work_on_your_licensed_copy");
                }
                
                // When the helpdesk limit is exceeded, a limit under 1 means no technicians were
                // purchased. Otherwise the message shows the limit, with separate wording when
                // workflow requesters are licensed.
                if(!isHelpdeskLicenced() && !string.equalsIgnoreCase("unlimited")){
                    Integer no_Of_Users = Integer.parseInt(string);
                    if(no_Of_Users < 1 ) {
                        message = rb.getString("server.util.LicenseUtil.help_desk_technicians_license_not_purchased_please_contact_sales_adventnet_com_for_purchasing_details");
                    }else{  
                        if(!isWorkflowRequesterModuleLicensed()){
                            message = MessageFormat.format(rb.getString("admp.ad_deleg.license_permission_message"), no_Of_Users);
                        }else{
                            message = MessageFormat.format(rb.getString("admp.ad_deleg.license_permission_message_for_hdt"), no_Of_Users);
                        }
                    }
                }
            }else{
                boolean isModuleLicensed = isModuleLicensed(moduleName);
                if(isModuleLicensed){
                    if(isTrailEdition()){
                        if (moduleName.equalsIgnoreCase("ADMigration")) {
                            // ADMigration is listed in Modules, so its label comes from
                            // modulesList, but the message calls it an add-on rather than a higher
                            // version.
                            int i = Arrays.asList(Modules).indexOf(moduleName);
                            message = MessageFormat.format(rb.getString("admp.ad_deleg.license_restriction_module_evaluation_message"), rb.getString(LicenseUtil.ADD_ON_LICENSE), rb.getString(modulesList[i]));
                        } else if(Arrays.asList(Modules).contains(moduleName)){
                            int i = Arrays.asList(Modules).indexOf(moduleName);
                            message = MessageFormat.format(rb.getString("admp.ad_deleg.license_restriction_module_evaluation_message"), rb.getString(LicenseUtil.HIGHER_VERSION),rb.getString(modulesList[i]));
                        } else if (Arrays.asList(RiskAndComplianceModules).contains(moduleName)) {
                            int i = Arrays.asList(RiskAndComplianceModules).indexOf(moduleName);
                            // Risk and compliance names are passed straight to the bundle as keys.
                            message = MessageFormat.format(rb.getString("admp.ad_deleg.license_restriction_module_evaluation_message"), rb.getString(LicenseUtil.ADD_ON_LICENSE), rb.getString(RiskAndComplianceModules[i]));
                        }
                    }
                }else{ //Module has to be licensed
                    if(!isFreeEdition()){
                        if (moduleName.equalsIgnoreCase("ADMigration")) {
                            int i = Arrays.asList(Modules).indexOf(moduleName);
                            message = MessageFormat.format(rb.getString("admp.ad_deleg.license_restriction_module_message"), rb.getString(LicenseUtil.ADD_ON_LICENSE), rb.getString(modulesList[i]));
                        } else if(Arrays.asList(Modules).contains(moduleName)){
                            int i = Arrays.asList(Modules).indexOf(moduleName);
                            message = MessageFormat.format(rb.getString("admp.ad_deleg.license_restriction_module_message"), rb.getString(LicenseUtil.HIGHER_VERSION),rb.getString(modulesList[i]));
                        } else if (Arrays.asList(RiskAndComplianceModules).contains(moduleName)) {
                            int i = Arrays.asList(RiskAndComplianceModules).indexOf(moduleName);
                            message = rb.getString("admp.license_restriction_risk_and_compliance_add_on_module_banner_message");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }
        
    public boolean isHelpdeskLicenced(){
        // True unless the number of product users, less the built-in administrator, is above the
        // helpdesk limit. For example, 6 users give 5, which is not above a limit of 5, so the
        // result stays true. An unlimited limit or an exception also leaves it true.
        boolean status = true;
        try{
            String isWorkflowRequester =  getInstance().getLicenseProperty("Workflow", LicenseUtil.WORKFLOW_REQUESTER);//No I18N
            if(isWorkflowRequester == null){
                isWorkflowRequester = "false";
            }
            
            int count = 0;
            if(!isWorkflowRequesterModuleLicensed()){
                count = HelpdeskUtil.getADMPUsersCount(true) - 1;//Removing the default user(administrator)
            }else{
                count = HelpdeskUtil.getADMPUsersCount(true) - 1;//Removing the default user(administrator)
            }
            
            String noOfUsers = getLicenseProperty("HelpDeskUsers", "NumberOfUsers");//No I18N
            if(noOfUsers == null || noOfUsers.equalsIgnoreCase("")){
                noOfUsers = "0";//No I18N
            }
            if(!noOfUsers.equalsIgnoreCase("unlimited")){
                Integer licenseCount = Integer.parseInt(noOfUsers);
                if(count > licenseCount){
                    status = false;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return status;
    }
    
    public boolean isRequesterLicenced(){
        // Without requester licensing, this compares users less the administrator with the
        // helpdesk limit. With it, the requester count is compared with the requester limit,
        // unless that limit equals the default value. A missing requester limit becomes 0, so any
        // requester makes the result false.
        boolean status = true;
        try{
            String isWorkflowRequester =  getInstance().getLicenseProperty("Workflow", LicenseUtil.WORKFLOW_REQUESTER);//No I18N
            if(isWorkflowRequester == null){
                isWorkflowRequester = "false";
            }
            
            String noOfUsers_wfRequesters = getInstance().getLicenseProperty("Workflow", "NumberOfRequesters");//No I18N
            if(noOfUsers_wfRequesters == null || noOfUsers_wfRequesters.equalsIgnoreCase("") ){
               noOfUsers_wfRequesters = "0";//No I18N
            }
            
            String noOfUsers_htd = getLicenseProperty("HelpDeskUsers", "NumberOfUsers");//No I18N
            if(noOfUsers_htd == null || noOfUsers_htd.equalsIgnoreCase("")){
                noOfUsers_htd = "0";//No I18N
            }            
            if(!isWorkflowRequesterModuleLicensed()){
                 if(!noOfUsers_htd.equalsIgnoreCase("unlimited")) {
                    int count = HelpdeskUtil.getADMPUsersCount(true) - 1;//Removing the default user(administrator)                    
                    Integer licenseCount = Integer.parseInt(noOfUsers_htd);                    
                    if(count > licenseCount){
                        status = false;
                    }
                }
            }else{
                if(!noOfUsers_wfRequesters.equalsIgnoreCase(LicenseUtil.NUMBEROF_WFREQUESTER_DEFAULT_VALUE) ){//Check only for the specific count.we dont need handle unlimited & professional                 
                    int count = HelpdeskUtil.getADMPRequestersCount();                    
                    Integer licenseCount = Integer.parseInt(noOfUsers_wfRequesters);                   
                    if(count > licenseCount){
                        status = false;
                    }                    
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return status;
    }
    
    public boolean isSDPModuleLicensed() {
        boolean status = false;
        String isSDPLicensed = getInstance().getLicenseProperty("ServiceDeskUsers", "ServiceDesk");//No I18N
        // The comparison is case-sensitive, so only the exact lowercase string true counts.
        if(isSDPLicensed != null && !isSDPLicensed.equals("") && isSDPLicensed.equals("true"))//No I18N
        {
            status = true;
        }
        return status;
    }
    public void setRMPLicense(){
        try {
            // Pushes licence results into the static ProductSubscriptionInfo fields. isRmpLicensed
            // starts true and becomes false only for a registered edition without the module.
            ProductSubscriptionInfo.isRmpLicensed = true;
            
            if(isRMPModuleLicensed()){
                String noOfActiveUsers = getInstance().getLicenseProperty("Backup", "NumberOfActiveUser");//No I18N
                
                // A missing count becomes 0, and unlimited becomes -1, the marker that skips the
                // limit check below.
                if(noOfActiveUsers == null){
                    noOfActiveUsers = "0";//No I18N
                }
                else if (noOfActiveUsers.equalsIgnoreCase("unlimited")) {//No I18N
                    noOfActiveUsers = "-1";//No I18N
                }

                ProductSubscriptionInfo.subscribedObjectCt = Integer.parseInt(noOfActiveUsers);
                ProductSubscriptionInfo.trackedObjectCt = (int) com.calvodex.rmp.licensing.LicenseUtil.getEnableUserCount();
                
                // For example, 120 enabled users against 100 subscribed sets the exceeded flag.
                // With -1 the flag is never set.
                if ((ProductSubscriptionInfo.subscribedObjectCt != -1) && ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt) {
                    ProductSubscriptionInfo.isObjectLimitExceeded = true;
                }
                else {
                    ProductSubscriptionInfo.isObjectLimitExceeded = false;
                }
                ProductSubscriptionInfo.isRegistered = isRegisteredEdition();
                ProductSubscriptionInfo.subscribedSocketCount = -1;
                ProductSubscriptionInfo.subscriptionType = com.calvodex.rmp.licensing.LicenseUtil.getSubscriptionType();
            }else{
                // Without the module, trial editions keep their domains, while every other edition
                // calls disableAllExcept1. Setting tracked to 0 and subscribed to -1 leaves no
                // limit to enforce.
                if(isTrailEdition()){
                    ProductSubscriptionInfo.isObjectLimitExceeded = false;
                }
                else{
                    DomainSettingsAction.disableAllExcept1();
                    ProductSubscriptionInfo.isObjectLimitExceeded = false;
                    if(getInstance().isRegisteredEdition()){
                        ProductSubscriptionInfo.isRmpLicensed = false;
                    }
                }
                ProductSubscriptionInfo.trackedObjectCt = 0;
                ProductSubscriptionInfo.subscribedObjectCt = -1;
            }
            ProductSubscriptionInfo.subscriptionType = com.calvodex.rmp.licensing.LicenseUtil.getSubscriptionType();
        
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public boolean isRMPModuleLicensed(){
        boolean status = false;
        try
        {
            String isRMPLicensed = getInstance().getLicenseProperty("Backup", "Backup");//No I18N
            // Requires a registered edition and an exact true for the Backup flag, so a trial
            // edition is never reported as licensed here.
            if(getInstance().isRegisteredEdition() &&  isRMPLicensed != null && !isRMPLicensed.equals("") && isRMPLicensed.equals("true")){
                status = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return status;
    }
    
    public boolean isWorkflowRequesterModuleLicensed(){
        boolean status = false;
        // Gives the same answer as isProfessionalLicense and reads no requester property.
        if(isProfessionalLicense()){
            status = true;
        }
        return status;
    }
    
    public String getLocalizedModuleName(String moduleName) {
        // Returns the resource key rather than translated text, so callers must look it up in a
        // bundle. Unknown names get a fixed English placeholder.
        String localizedModuleName="";
        int i = Arrays.asList(Modules).indexOf(moduleName);
        if(i==-1){
            localizedModuleName = "UnKnown Module Name";
        }
        else{
          localizedModuleName=modulesList[i];
        }
        
        return localizedModuleName;
    }
        //for AD reports to get the datacount along with UserMgmt data restriction
    public static Integer getLicenseRestrictionCount(Integer dataCount) {
        // Caps a data count at the licensed user count only on a domain-user licence when all
        // domains hold more users than licensed. For example, 500 users, a limit of 200 and a
        // dataCount of 350 give 200, while a dataCount of 150 stays 150.
        Boolean isDomainUserLicense = getInstance().isDomainUsersLicense();
        if (isDomainUserLicense) {
            
            String noOfObjects = getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers");//No I18N
            Integer allDomainUsersCount = CommonUtil.getTotalUserCount();
            
            long licensedCount = -1l;
            
            // A missing limit is treated as 100.
            if (noOfObjects == null) {
                noOfObjects = "100";//No I18N
            }
            
            if (!noOfObjects.equalsIgnoreCase("unlimited")) {
                licensedCount = Long.parseLong(noOfObjects);
            }
            // -1 marks unlimited and skips the cap; the long limit is narrowed to int for the
            // comparisons.
            if ((licensedCount != -1) && allDomainUsersCount > (int) licensedCount && (dataCount > (int) licensedCount)) {
                dataCount = (int) licensedCount;
            }
        }
        return dataCount;
    }
    
    public boolean isReviewerLicensed() {
        // Compares the reviewer count with the reviewer limit unless that limit equals the
        // requester default value; a missing limit becomes 0. On a professional licence with no
        // stored limit, getLicenseProperty supplies 10000.
        boolean status = true;
        try {
            String noOfUsers_wfReviewers = getInstance().getLicenseProperty("Workflow", "NumberOfReviewers");//No I18N
            if (noOfUsers_wfReviewers == null || noOfUsers_wfReviewers.equalsIgnoreCase("")) {
                noOfUsers_wfReviewers = "0";//No I18N
            }
            if (!noOfUsers_wfReviewers.equalsIgnoreCase(LicenseUtil.NUMBEROF_WFREQUESTER_DEFAULT_VALUE)) {//Check only for the specific count.we dont need handle unlimited & professional
                int count = HelpdeskUtil.getADMPReviewersCount();
                Integer licenseCount = Integer.parseInt(noOfUsers_wfReviewers);
                if (count > licenseCount) {
                    status = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }
	
	public boolean checkForADEnterprise(){
        boolean isADEnterprise = false;
        try{
            // True only for an Enterprise type string on a registered edition, so a trial
            // Enterprise licence gives false.
            return  (licenseTypeString.equalsIgnoreCase("Enterprise")  && isRegisteredEdition());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isADEnterprise;
    }
    

}
