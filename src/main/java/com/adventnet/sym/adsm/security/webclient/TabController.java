/*
 * Builds the JSON that the web client needs to draw its main screen and side menus, and handles a
 * few small settings updates. Each public handler reads the login id and the ADMPAuthObject from
 * the HTTP session, checks the needed permissions through ClientAuthorizationUtil, and writes one
 * JSON object to the response. getTabs is the largest: it filters the tab list, builds page
 * properties, license and security-alert flags, and the jump-to product list. getTabs reads the
 * EMP_SEARCH_STATUS parameter that updateEmpSearchStatus clears, and the securityAlertShown
 * session attribute it sets keeps the security alert to one showing per session. Handlers catch
 * their own exceptions and print the stack trace, so a failure leaves the response without a JSON
 * body.
 */
package com.adventnet.sym.adsm.security.webclient;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.ADMPSecurityHardeningUtil;
import com.adventnet.sym.adsm.common.server.admin.AutoPatchHandler;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.support.SupportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as a Struts Tiles controller through execute and as a holder of JSON request handlers
 * that share one lazily built instance.
 */
public class TabController implements Controller
{
         
    /**
     * Tag names allowed into the jump-to list; getTabs drops any product whose TAG_NAME is not in
     * this array.
     */
    private String[] defaultJumpTOProducts = {"ADMP", "ADAP", "ADSSP", "ERP", "AD360", "SDP"};
    private String[] limitedEdJumpToProducts = {"LOG360", "ADAP", "ELA", "O365", "ERP", "DSP"};
    /**
     * Read once when the instance is built, so every getTabs response reuses the same access URL
     * for ProductInfo.ADDURL.
     */
    private String productAccessURL = CommonUtil.getProductAccessUrl();
    
    /**
     * Volatile so that a thread reading it outside the lock sees a fully built instance under
     * double-checked locking.
     */
    private static volatile TabController instance = null;
    
    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each building an instance.
     */
    public static TabController getInstance()
    {
        if(instance == null)
        {
            synchronized(TabController.class)
            {
                if(instance == null)
                {
                    instance = new TabController();
                }
            }
        }
        return instance;
    }
    
    
    /**
     * Builds the header data for the main page: the filtered tab list, pageProps with permission
     * flags and locale data, license and security messages, domain lists and jump-to products. The
     * response goes out only at the end, so an exception at any step leaves it unwritten.
     */
    public void getTabs(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            HttpSession session = request.getSession(); 
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            // With no auth object in the session, a fresh ADMPAuthObject built for login id 1
            // supplies the tabs, login name and domains.
            if(authObject == null)
            {
                authObject = new ADMPAuthObject(Long.valueOf("1")); 
            }
            ArrayList availableTabs = authObject.getTabList();
            Boolean isZMonitEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
            boolean isAdminUser=false;
            // The auditing tab is kept only when AD360 integration is on. Removing by object
            // shifts later entries down one place while index still advances.
            if(!com.adventnet.sym.adsm.common.server.util.CommonUtil.isAD360Integrated())
            {
                for (int index = 0; index < availableTabs.size(); index++)
                {
                    Properties tabProp = (Properties) availableTabs.get(index);
                    String tabId = tabProp.getProperty("id");
                    if (tabId.equalsIgnoreCase("adAuditing"))
                    {
                        availableTabs.remove(tabProp);
                    }
                }
            }
            // When ZMonit is enabled the support tab is taken out here, and SHOW_SUPPORT_FORMS
            // below is also forced false.
            if(isZMonitEnabled)
            {
                for(int index=0; index < availableTabs.size(); index++){
                    Properties tabProp = (Properties) availableTabs.get(index);
                    String tabId = tabProp.getProperty("id");
                    if(tabId.equalsIgnoreCase("support"))
                    {
                        availableTabs.remove(tabProp);
                    }
                }
            }
            // isAdminUser depends only on whether a tab with id exactly admp_admin survives in the
            // list; it later gates the jump-to menu.
            for(int index=0; index < availableTabs.size(); index++){
                Properties tabProp = (Properties) availableTabs.get(index);
                String tabId = tabProp.getProperty("id");
                if(tabId.equals("admp_admin")){
                    isAdminUser = true;
                }
            }
            JSONArray tabList = FcJSONUtility.listToJSONArray(availableTabs);
            responseObj.put("tabList", tabList);
            JSONObject pageProps = FcJSONUtility.mapToJSONObject(ClientUtil.getEncodedPageProps(request));
            String logoPath = pageProps.getString("LOGO_PATH");
            // Only this exact default logo path is replaced. Any custom path passes through
            // unchanged.
            if(logoPath.equalsIgnoreCase("emberapp/assets/images/logo.png"))
            {
                pageProps.put("LOGO_PATH", "emberapp/assets/images/admp-logo.png");
            }
            // Each SHOW_* flag mirrors one authorization check for a fixed action id, so the
            // client can hide a feature without asking the server again.
            if(ClientAuthorizationUtil.isAuthorized(request, 1800L)) 
            {  
                pageProps.put("SHOW_AD_SEARCH",true);
            } else{
                pageProps.put("SHOW_AD_SEARCH",false);
            }
            if(ClientAuthorizationUtil.isAuthorized(request, 6000L))
            {  
                pageProps.put("SHOW_AD_EXPLORER",true);
            } else{
                pageProps.put("SHOW_AD_EXPLORER",false);
            }
            if(ClientAuthorizationUtil.isAuthorized(request,6L) && !isZMonitEnabled)
            {  
                pageProps.put("SHOW_SUPPORT_FORMS",true);
            } else{
                pageProps.put("SHOW_SUPPORT_FORMS",false);
            }
            if(ClientAuthorizationUtil.isAuthorized(request, 7001L))
            {  
                pageProps.put("SHOW_DOMAIN_SETTINGS",true);
            } else{
                pageProps.put("SHOW_DOMAIN_SETTINGS",false);
            }
            boolean isSuperAdmin = ClientAuthorizationUtil.isSuperAdmin(request);
            boolean isTFAEnabled = ADSTwoFactorHandler.isTwoFactorAuthEnabled();
            
            pageProps.put("isAdminUser", isAdminUser);
            pageProps.put("isSuperAdmin", isSuperAdmin);
            pageProps.put("isTFAEnabled", isTFAEnabled);
            pageProps.put("isEnterpriseLicense", LicenseMgr.getInstance().checkForADEnterprise());
            
            String baseBuildLanguage = ADSMPersUtil.getSyMParameter("BASE_BUILD_LANGUAGE");
            pageProps.put("baseBuildLanguage", baseBuildLanguage);
            // userLocale comes from the login's own setting, while baseBuildLanguage is the
            // server-wide build language, so the two can differ.
            String userLocale = I18NUtil.getUserLocale(loginId).toString();
            pageProps.put("userLocale", userLocale);
            
            JSONObject json = new JSONObject();
            // The product display name comes from the resource bundle under ZMonit and from
            // CommonUtil otherwise; the IsZmonitEnabled flag follows the same branch.
            if(isZMonitEnabled)
            {
                json.put("NAME", rb.getString("admp.common.zmonit_admp_disp_name"));
                pageProps.put("IsZmonitEnabled",true);
            }
            else
            {
                json.put("NAME",CommonUtil.getProductName());
                pageProps.put("IsZmonitEnabled",false);
            }
            json.put("ADDURL",productAccessURL);
            json.put("PRODUCT_ID",CommonUtil.getProductId());
            pageProps.put("ProductInfo", json);
            
            String countryName = "";
            ArrayList countryList = new ArrayList();
            String partnerLinkName = "";
            // The part after the underscore is used as the country code, e.g. "de_DE" gives "DE"
            // and "en_US" gives "US". A value with no underscore makes localeParts[1] throw, and
            // the outer catch ends the call with no response. The first entry of the returned list
            // gives countryName.
            String[] localeParts = baseBuildLanguage.split("_");
            countryList = UserMgmtUtil.getCountriesList("c", localeParts[1]);
            Properties country = (Properties) countryList.get(0);
            countryName = country.getProperty("co");

            // For en_US a fixed partner label is used. Otherwise a language label is picked for
            // one of eight locales and put into the local_partners pattern. For example, de_DE
            // picks the German label. A locale outside the eight leaves countryKey empty, so the
            // pattern is formatted with an empty argument.
            if(baseBuildLanguage.equalsIgnoreCase("en_US"))
            {
                partnerLinkName = rb.getString("admp.common.attrib_disp_name.calvodex_partner");
            }
            else
            {
                String countryKey = "";
                if(baseBuildLanguage.equals("de_DE"))
                {
                    countryKey = rb.getString("admp.admin.partner.german");
                }
                else if(baseBuildLanguage.equals("es_ES"))
                {
                    countryKey = rb.getString("admp.admin.gen_settgs.person.lang.spanish");
                }
                else if(baseBuildLanguage.equals("fr_FR"))
                {
                    countryKey = rb.getString("admp.admin.partner.french");
                }
                else if(baseBuildLanguage.equals("it_IT"))
                {
                    countryKey = rb.getString("admp.admin.partner.italian");
                }
                else if(baseBuildLanguage.equals("ja_JP"))
                {
                    countryKey = rb.getString("admp.admin.partner.japanese");
                }
                else if(baseBuildLanguage.equals("zh_CN"))
                {
                    countryKey = rb.getString("admp.admin.partner.chinese");
                }
                else if(baseBuildLanguage.equals("nl_NL"))
                {
                    countryKey = rb.getString("admp.admin.partner.person.lang.dutch");
                }
                else if(baseBuildLanguage.equals("tr_TR"))
                {
                    countryKey = rb.getString("admp.admin.gen_settgs.person.lang.turkish");
                }

                partnerLinkName = MessageFormat.format(rb.getString("admp.common.attrib_disp_name.local_partners"), countryKey);
            }

            pageProps.put("countryName", countryName);
            pageProps.put("partnerLinkName", partnerLinkName);  
            boolean adminUser = HelpdeskUtil.isAdminUser(loginId);
            pageProps.put("adminUser", adminUser);
            Boolean showPersonalisePopUp = false;
            // The personalise pop-up is shown if any one holds: a local product user, the
            // personalize action, the session action, or two-factor auth turned on server-wide.
            if(HelpdeskUtil.isADMPLocalUser(loginId, true) || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PERSONALIZE_ACTION_ID) || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SESSION_ACTION_ID) || isTFAEnabled) 
            {
                showPersonalisePopUp = true;
            }
            pageProps.put("showPersonalisePopUp", showPersonalisePopUp);
            pageProps.put("isGDPRComplianceEnabled" , com.adventnet.sym.adsm.common.server.util.CommonUtil.isGDPRComplianceEnabled());
            
            // A missing CUSTOM_LOGO_URL parameter is sent as an empty string, so the client always
            // finds the key.
            String url = ADSMPersUtil.getSyMParameter("CUSTOM_LOGO_URL");
            if(url !=null)
            {
                pageProps.put("customLogoUrl", url);
            }
            else
            {
                pageProps.put("customLogoUrl", "");
            }
            JSONArray arr = new JSONArray();
            // treeList is always sent as an empty array here.
            pageProps.put("treeList", arr);
            pageProps.put("featureRequestLink", "https://www.vendor.example/products/ad-manager/need-features.html?utm_source=admppdt&utm_keyword=");
            
            responseObj.put("loginId", loginId);
            responseObj.put("loginName",authObject.getLoginName());
            boolean demo = com.adventnet.sym.adsm.common.server.util.CommonUtil.isDemo();
            responseObj.put("isDemo", demo);
            boolean isServicePackFailedBuild = SupportHandler.isServicePackFailedBuild();
            responseObj.put("isServicePackFailedBuild", isServicePackFailedBuild);
            boolean limitedFeature = com.adventnet.sym.adsm.common.server.util.CommonUtil.isADMPLimitedFeatureupdated();
            responseObj.put("isLimitedFeature", limitedFeature);
            Hashtable licenseProps = LicenseUtil.checkForLicenseExpiryMessage(rb);
            String message = (String) licenseProps.get("message");
            // A pending restart outranks license messages, so when restart is required neither
            // licenseStatusMessage nor showPurchaseNow is set. Otherwise a non-null expiry message
            // on a non-Enterprise license becomes licenseStatusMessage. If the message is
            // "Purchase Now", or in demo mode, or on a failed service-pack build, the client gets
            // showPurchaseNow instead.
            Boolean isRestartRequired = AutoPatchHandler.isRestartRequired();
            if(isRestartRequired)
            {
                responseObj.put("showRestartAlert",true);
            }
            else if(message!=null && !LicenseMgr.getInstance().checkForADEnterprise()){
                if(!message.equalsIgnoreCase("Purchase Now")&& !demo && !isServicePackFailedBuild)
                {
                    responseObj.put("licenseStatusMessage",message);
                }
                else
                {
                    responseObj.put("showPurchaseNow",true);
                }
            }
            // daysToExpire is unboxed directly, so the map from checkForLicenseExpiryMessage must
            // contain an Integer under this key or the cast throws.
            int daysToExpire = (Integer) licenseProps.get("daysToExpire");
            String isPasswordChanged = ADSMPersUtil.getSyMParameter("IS_PASSWORD_CHANGED");
            String empSearchDisabled = ADSMPersUtil.getSyMParameter("EMP_SEARCH_STATUS"); 
            // showSecurityMsg codes: 0 none, 1 or 2 for an unchanged default password, 3 or 4 for
            // forced Employee Search status. Example: the password is unchanged, the edition is
            // not a trial and no securitySettingsMsg is in the session, giving 1 for login 1 and 2
            // for others. A trial with 20 days left stays 0.
            int showSecurityMsg = 0;
            if(isPasswordChanged.equalsIgnoreCase("false"))
            {
                // A trial with more than 15 days left suppresses the password message. At 15 days
                // or fewer it falls through to the session check.
                if(LicenseMgr.getInstance().isTrailEdition() && daysToExpire > 15)
                {
                    showSecurityMsg=0;
                }
                else if(session.getAttribute("securitySettingsMsg")==null)
                {
                   showSecurityMsg = loginId.equals(1L) ? 1 : 2;
                }   
            }
            boolean license_check = LicenseMgr.getInstance().isModuleLicensed("Employee Search");
            // Codes 3 and 4 apply only to login 1 with Employee Search licensed, outside
            // limited-feature and demo modes, and only when no password message was chosen. Once
            // updateEmpSearchStatus clears EMP_SEARCH_STATUS, neither string matches and the
            // message stops.
            if(loginId.equals(1L) && license_check && !limitedFeature && !demo){
                if(showSecurityMsg == 0 && empSearchDisabled!=null && empSearchDisabled.equalsIgnoreCase("DISABLED_FORCEFULLY"))
                {
                    showSecurityMsg = 3;
                } 
                if(showSecurityMsg == 0 && empSearchDisabled!=null && empSearchDisabled.equalsIgnoreCase("ENABLED_FORCEFULLY"))
                {
                    showSecurityMsg = 4;
                }
            }
            pageProps.put("showSecurityMsg", showSecurityMsg);
            pageProps.put("showSecurityAlert", false);
            // The security-hardening alert is evaluated only for a super admin on a registered
            // edition, and only on the first getTabs call of the session.
            if(isSuperAdmin && LicenseMgr.getInstance().isRegisteredEdition() && session.getAttribute("securityAlertShown")==null)
            {
                JSONObject securitySettings = SecurityHardeningHandler.getSecuritySettings();
                int percentage = securitySettings.optInt("SECURE_PERCENTAGE");
                JSONObject alertDetails = ADMPSecurityHardeningUtil.getSecurityAlertSettings(securitySettings, loginId);
                Boolean showAlert = alertDetails.optBoolean("SHOW_SECURITY_ALERT");
                if(showAlert)
                {
                    pageProps.put("showSecurityAlert", true);
                    pageProps.put("dontShowOption", alertDetails.optBoolean("DONT_SHOW_OPTION"));
                    pageProps.put("securityPercentage", percentage);
                }
            }
            // Setting the attribute after the check means later calls in the same session send
            // showSecurityAlert as false without recomputing the settings.
            if(session.getAttribute("securityAlertShown")==null)
            {
                session.setAttribute("securityAlertShown", "true");
            }
            responseObj.put("pageProps", pageProps);
            // An auth object with no domains makes the client require a domain to be added first.
            if(authObject.getDomainList().isEmpty())
            {
                responseObj.put("enforceDomainAddition", true);
            }
            responseObj.put("domainNameList", authObject.getDomainNameListJSON());
            responseObj.put("isSuperAdmin", isSuperAdmin);
            responseObj.put("adSearchDomainList", getADSearchDomainList(authObject));
            responseObj.put("licenseMessages", LicenseMgr.getInstance().getLicenseMessages(rb));
            responseObj.put("licenseTypeString", LicenseMgr.getInstance().getLicenseTypeString());

            // Jump-to needs the admp_admin tab, authorization for its action id, and no
            // limited-feature mode; ZMonit turns it off regardless.
            boolean showJumpTo = isAdminUser && ClientUtil.checkAuthorization(request, 5271L) && !com.adventnet.sym.adsm.common.server.util.CommonUtil.isADMPLimitedFeatureupdated();
            if(isZMonitEnabled){
                showJumpTo = false;
            }
            JSONObject products = null;
            JSONObject jumpToProducts = new JSONObject();
            if(showJumpTo){
                List jumpToProductsTags = Arrays.asList(defaultJumpTOProducts);
                // A non-super admin gets settings for one named product only. A super admin gets
                // the full list, with the entry keyed "7" taken out.
                if(!isSuperAdmin){
                    String productName = "CalvoDex ServiceDesk Plus";
                    products = JumpToHandler.getProductSettings(productName, request, true, false);
                } else {
                    products = JumpToHandler.getProductSettingsWPC(request);
                    ArrayList tPApplications  = new ArrayList();
                    tPApplications.add("7");

                    for (int i= 0; i < tPApplications.size(); i++)
                    {
                        products.remove((String)tPApplications.get(i));
                    }               
                }

                // Each entry tagged SDP is forced to primary and enabled. Then only entries whose
                // tag is in defaultJumpTOProducts are copied, keeping their original keys.
                Iterator<String> keys = products.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    JSONObject product = (JSONObject) products.get(key);
                    if(product.getString("TAG_NAME").equals("SDP")) {
                        product.put("IS_PRIMARY_PRODUCT", true);
                        product.put("IS_ENABLED", true);
                    }
                    if(jumpToProductsTags.contains(product.getString("TAG_NAME"))){
                        jumpToProducts.put(key, product);
                    }
                }
            }

            responseObj.put("showJumpTo", showJumpTo);
            responseObj.put("productSettings", JSONUtil.sortJSONArray(jumpToProducts));
            // Notifications are added only when a user credential is present for this thread;
            // otherwise the key is left out.
            if(AuthUtil.getUserCredential()!=null)
            {
                Long loggedOnUserId = AuthUtil.getUserCredential().getUserId();
                responseObj.put("notifications", NotificationHandler.getAllNotifications(loggedOnUserId));
            }
            JSONObject productData = new JSONObject();
            productData.put("isLoadBalancerEnabled", ClusterUtil.isClusteringEnabled());
            responseObj.put("productData", productData);
            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Clears EMP_SEARCH_STATUS to an empty string for callers authorized for its action id, which
     * ends the forced Employee Search message built in getTabs. Unauthorized callers get
     * {"isAuthorized":"false"} and nothing is changed.
     */
    public void updateEmpSearchStatus(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            if(ClientAuthorizationUtil.isAuthorized(request, 5272L))
            {
                ADSMPersUtil.updateSyMParameter("EMP_SEARCH_STATUS", "");
                ClientUtil.writeJSONResponse(response, new JSONObject());
            }
            else 
            {
                JSONObject returnJson = new JSONObject();
                returnJson.put("isAuthorized", "false");
                ClientUtil.writeJSONResponse(response,returnJson);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores "false" in SHOW_ADMIN_PRIVILEGE_MESSAGE for callers with the domain-setting action.
     * Others receive isAuthorized "false" and the parameter is left as it was.
     */
    public void updateShowAdminPrivilegeMessage(HttpServletRequest request, HttpServletResponse response){
        try
        {
            if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.DOMAIN_SETTING_ACTION_ID))
            {
                ADSMPersUtil.updateSyMParameter("SHOW_ADMIN_PRIVILEGE_MESSAGE", "false");
                ClientUtil.writeJSONResponse(response, new JSONObject());
            }
            else 
            {
                JSONObject returnJson = new JSONObject();
                returnJson.put("isAuthorized", "false");
                ClientUtil.writeJSONResponse(response,returnJson);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Collects the domains whose delegated action map allows AD search, sorted without regard to
     * case. For example, "beta" and "Alpha" come out as ["Alpha","beta"]. If an exception occurs,
     * whatever was collected so far is returned unsorted.
     */
    private JSONArray getADSearchDomainList(ADMPAuthObject authObject)
    {
        ArrayList<String> domainLists = new ArrayList<String>(); 
        try 
        {
            Hashtable domainVsIds = authObject.getDomainActionMap();
            Enumeration e = domainVsIds.keys();
            while(e.hasMoreElements()) 
            {
                String domainName = (String) e.nextElement();
                if(ClientUtil.checkAuthorization(domainVsIds, domainName, DelegationUtil.AD_SEARCH_DELEGATION_ACTION_ID.longValue())) 
                {
                   domainLists.add(domainName);
                }   
            }
            Collections.sort(domainLists, String.CASE_INSENSITIVE_ORDER);
        } 
        catch(Exception e)
        {
            e.printStackTrace();
        } 
        return new JSONArray(domainLists);
    }
    
    /**
     * Sends the login's date and time formats, plus a tzOffset computed from the timeZone entry of
     * those formats, with login id, login name and user id. A formats map without timeZone throws
     * at the get and no response is written.
     */
    public void getUserProps(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject userprops = FcJSONUtility.mapToJSONObject(DateTimeUtil.getDateTimeFormats(loginId));
            userprops.put("tzOffset", DateTimeUtil.getTimeZoneOffset(userprops.get("timeZone").toString()));
            responseObj.put("userprops", userprops);
            String loginName=((ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT")).getLoginName();
            responseObj.put("loginId", loginId).put("loginName", loginName).put("userId", com.adventnet.sym.adsm.common.server.util.CommonUtil.getUserId(loginId));
            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the left-hand menu for the tab named by the "tab" request parameter. Module
     * categories come from the actions the login holds, and each category lists its modules with
     * translated names and URLs.
     */
    public void getLhsTabs(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try
        {
             HttpSession session = request.getSession();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            String parentTabId = request.getParameter("tab");
            JSONArray moduleDetails = new JSONArray();
            // Module rows are limited to the actions in the auth object's action array, so the
            // menu only offers modules the login may use.
            DataObject moduleDO = ClientAuthorizationUtil.getModuleDetails(authObject.getActionArray(), parentTabId);
            if(!moduleDO.isEmpty())
            {
                Iterator moduleCategoryItr = moduleDO.getRows("ModuleCategory");
                while(moduleCategoryItr.hasNext())
                {
                    JSONObject moduleCategory = new JSONObject(); 
                    Row moduleCategoryRow = (Row) moduleCategoryItr.next();
                    Integer moduleCategoryId = (Integer) moduleCategoryRow.get("MODULE_CATEGORY_ID");
                    moduleCategory.put("MODULE_CATEGORY_ID", moduleCategoryId);
                    moduleCategory.put("MODULE_CATEGORY_NAME", rb.getString((String) moduleCategoryRow.get("MODULE_CATEGORY_NAME")));
                    JSONArray moduleList = new JSONArray();
                    // Only mapping rows whose MODULE_CATEGORY_ID matches the current category are
                    // read, which groups modules under their category.
                    Iterator moduleItr = moduleDO.getRows("ModuleActionIdMapping", new Criteria(Column.getColumn("ModuleActionIdMapping", "MODULE_CATEGORY_ID"), moduleCategoryId, 0));
                    while(moduleItr.hasNext())
                    {
                        JSONObject module = new JSONObject();
                        Row moduleRow = (Row) moduleItr.next();
                        // Module 7037 is shown only to the default admin login
                        if(((Integer)moduleRow.get("MODULE_ID")).equals(7037) && !loginId.equals(1L))
                        {
                            continue;
                        }
                        module.put("MODULE_ID", (Integer) moduleRow.get("MODULE_ID"));
                        module.put("MODULE_NAME", rb.getString((String) moduleRow.get("MODULE_NAME")));
                        module.put("URL", (String)moduleRow.get("URL"));
                        moduleList.put(module);
                    }
                    moduleCategory.put("modules", moduleList);
                    // A category whose modules were all skipped is left out, so the client never
                    // gets an empty heading.
                    if(moduleList.length()!=0){
                        moduleDetails.put(moduleCategory);
                    }
                }
            }
            responseObj.put("moduleDetails", moduleDetails);
            // Only the delegation tab carries quick links; for other tabs the key is absent.
            if(parentTabId.equalsIgnoreCase("delegation")){
                responseObj.put("quickLinks", this.getDelegationTabQuickLinks(request));
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Adds up to five links in a fixed order, one for each delegation action the caller holds. The
     * text field holds a resource key, not translated text. If an exception occurs, the links
     * added before it are still returned.
     */
    private JSONArray getDelegationTabQuickLinks(HttpServletRequest request){
        JSONArray quickLinks = new JSONArray();
        try{
            if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.TECHNICIAN_ACTION_ID)){
                JSONObject quickLink = new JSONObject();
                quickLink.put("path", "technician");
                quickLink.put("text", "admp.deleg.hdt_deleg.cre_role.action_name.help_desk_technician");
                quickLinks.put(quickLink);
            }
            if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ROLE_ACTION_ID)){
                JSONObject quickLink = new JSONObject();
                quickLink.put("path", "roles");
                quickLink.put("text", "admp.deleg.hdt_deleg.cre_role.action_name.help_desk_roles");
                quickLinks.put(quickLink);
            }
            if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ID)){
                JSONObject quickLink = new JSONObject();
                quickLink.put("path", "auditreport");
                quickLink.put("text", "admp.deleg.hdt_deleg.cre_role.action_name.audit_reports");
                quickLinks.put(quickLink);
            }
            if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.DELEGATION_AUDIT_ACTION_ID)){
                JSONObject quickLink = new JSONObject();
                quickLink.put("path", "adminauditreport");
                quickLink.put("text", "admp.deleg.hdt_deleg.hdd_reports.deleg_audit");
                quickLinks.put(quickLink);
            }
            if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.NOTIFICATION_PROFILE_ACTION_ID)){
                JSONObject quickLink = new JSONObject();
                quickLink.put("path", "admin_notificationprofile");
                quickLink.put("text", "admp.admin.notification_profile.notificationProfile");
                quickLinks.put(quickLink);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return quickLinks;
    }
    
    /**
     * Returns the license message for the moduleName parameter, a button key and whether to show
     * the message.
     */
    public void getLicenseMessage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            JSONObject responseObj = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String moduleName = request.getParameter("moduleName");
            String licenseErrorMessage = LicenseMgr.getInstance().getlicenseMessage(moduleName, rb);
            String button = "jsp.error_message.learn_more";
            boolean showMessage = false;
            // The message is shown when it is non-null on a trial, or non-null on a registered
            // edition that is not a trial; in other cases showMessage stays false.
            if(licenseErrorMessage!=null && LicenseMgr.getInstance().isTrailEdition())
            {
                showMessage = true;
            }
            if(licenseErrorMessage!=null && !LicenseMgr.getInstance().isTrailEdition() &&  LicenseMgr.getInstance().isRegisteredEdition())
            {
                showMessage = true;
            }
            // The button stays "learn more" for free editions and any edition that is neither free
            // nor registered; registered editions get the upgrade key.
            if(LicenseMgr.getInstance().isFreeEdition())
            {
                button = "jsp.error_message.learn_more";
            }
            else if(LicenseMgr.getInstance().isRegisteredEdition())
            {
                button = "admp.upgradeLicense.license_upgrade.upgrade_now";
            }
    
            responseObj.put("message", licenseErrorMessage);
            responseObj.put("button", button);
            responseObj.put("showMessage", showMessage);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the build language, the login's locale and the partner link label for the purchase
     * screen. The resource bundle is chosen from the browser's request locale, not from the
     * login's stored locale.
     */
    public void getPurchaseInfo(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            JSONObject responseObj = new JSONObject();
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String userLocale = I18NUtil.getUserLocale(loginId).toString();
            
            String baseBuildLanguage = ADSMPersUtil.getSyMParameter("BASE_BUILD_LANGUAGE");
            String countryName = "";
            ArrayList countryList = new ArrayList();
            String partnerLinkName = "";
            // For en_US the full country list is loaded and countryName stays empty. Other
            // languages use the locale suffix as the country code, as in getTabs. Only
            // baseBuildLanguage, userLocale and partnerLinkName reach the response.
            if(baseBuildLanguage.equalsIgnoreCase("en_US"))
            {
                partnerLinkName = rb.getString("admp.common.attrib_disp_name.calvodex_partner");
                countryList = UserMgmtUtil.getCountriesList();
            }
            else
            {
                String[] localeParts = baseBuildLanguage.split("_");
                countryList = UserMgmtUtil.getCountriesList("c", localeParts[1]);
                Properties country = (Properties) countryList.get(0);
                countryName = country.getProperty("co");

                String countryKey = "";
                if(baseBuildLanguage.equals("de_DE"))
                {
                    countryKey = rb.getString("admp.admin.partner.german");
                }
                else if(baseBuildLanguage.equals("es_ES"))
                {
                    countryKey = rb.getString("admp.admin.gen_settgs.person.lang.spanish");
                }
                else if(baseBuildLanguage.equals("fr_FR"))
                {
                    countryKey = rb.getString("admp.admin.partner.french");
                }
                else if(baseBuildLanguage.equals("it_IT"))
                {
                    countryKey = rb.getString("admp.admin.partner.italian");
                }
                else if(baseBuildLanguage.equals("ja_JP"))
                {
                    countryKey = rb.getString("admp.admin.partner.japanese");
                }
                else if(baseBuildLanguage.equals("zh_CN"))
                {
                    countryKey = rb.getString("admp.admin.partner.chinese");
                }
                else if(baseBuildLanguage.equals("nl_NL"))
                {
                    countryKey = rb.getString("admp.admin.partner.person.lang.dutch");
                }
                else if(baseBuildLanguage.equals("tr_TR"))
                {
                    countryKey = rb.getString("admp.admin.gen_settgs.person.lang.turkish");
                }

                partnerLinkName = MessageFormat.format(rb.getString("admp.common.attrib_disp_name.local_partners"), countryKey);
            }

            responseObj.put("baseBuildLanguage", baseBuildLanguage);
            responseObj.put("userLocale", userLocale);
            responseObj.put("partnerLinkName", partnerLinkName);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Reports Office 365 delegation state to the client: whether an account is delegated, whether
     * the config role exists, whether the tab action is held, and whether the login is not the
     * admin login.
     */
    public void isO365AccDelegated(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            
            JSONObject responseObj = new JSONObject();
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Hashtable iamAccountVsDetails = authObject.getAuthorizedIamAppAccountDetails();
            Enumeration e = iamAccountVsDetails.keys();
            boolean isO365AccountDelegated = false;
	    // The loop stops at the first account whose iamAppId is 3 and whose isWaadAccountSelected
	    // is true. Each account's detail table must hold both keys, or the unboxing throws.
	    while(e.hasMoreElements())
            {
                String iamAppAccount = (String) e.nextElement();
                Hashtable iamAccountDetails = (Hashtable) iamAccountVsDetails.get(iamAppAccount);
                int iamAppId = (Integer)iamAccountDetails.get("iamAppId");
                if(iamAppId == 3 && (Boolean)iamAccountDetails.get("isWaadAccountSelected"))
                {
                    isO365AccountDelegated = true;
                    break;
                }
            }
            Boolean isO365TabDelegated = authObject.getActionList().contains(DelegationUtil.OFFICE365_TAB_ACTION_ID);

            responseObj.put("isO365AccountDelegated", isO365AccountDelegated);
            responseObj.put("isO365ConfigRoleAvailable", authObject.getIsO365ConfigRoleAvailable());
            responseObj.put("isO365TabDelegated", isO365TabDelegated);
            responseObj.put("isNotAdmin", !authObject.getLoginId().equals(com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the RMP tab action is delegated. When it is, clustering is on, and the
     * request came through the load balancer or this node is not primary, the flag is cleared and
     * isLBRestricted is set. PRIMARY_URL then points the client at the primary node.
     */
    public void isRmpTabDelegated(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            JSONObject responseObj = new JSONObject();
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Boolean isRmpTabDelegated = authObject.getActionList().contains(DelegationUtil.RMP_TAB_ACTION_ID);
            if (isRmpTabDelegated && ClusterUtil.isClusteringEnabled() && (ClusterUtil.isRequestFromLoadBalancer(request) || !ClusterUtil.isPrimaryNode())) {
                    isRmpTabDelegated = false;
                    responseObj.put("isLBRestricted", true);
                    JSONObject clusterDetails = ClusterHandler.getClusterDetails();
                    Map<String, Object> primary = (Map<String, Object>) clusterDetails.get("PRIMARY");
                    // The URL is the primary node's protocol, "://", IP, ":", port, followed by
                    // the fixed "/#/rmp" route.
                    String primaryURL = primary.get("NODE_PROTOCOL") + "://" + primary.get("NODE_IP") + ":" + primary.get("NODE_PORT") + "/#/rmp";
                    responseObj.put("PRIMARY_URL", primaryURL);
            }
            responseObj.put("isRmpTabDelegated", isRmpTabDelegated);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Saves the security alert choice and writes no response body. With DONT_SHOW_ALERT present,
     * "true" stores isShowAlert false and any other value stores true, both without remind-later.
     * With the parameter absent, the alert stays on and remind-later is recorded.
     */
    public void updateAlertOption(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            HttpSession session = request.getSession(); 
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"); 
            Boolean isShowAlert = true;
            Boolean updateRemindLater = false;
            if ((request.getParameter("DONT_SHOW_ALERT")) != null)
            {
                isShowAlert = !Boolean.valueOf(request.getParameter("DONT_SHOW_ALERT"));
            }
            else 
            {
                updateRemindLater = true;
            }
            ADMPSecurityHardeningUtil.updateSecurityAlertOption(loginId, isShowAlert, updateRemindLater);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Always answers {"isSuccess":true}; nothing in the request is read.
     */
    public void lbRedirect(HttpServletRequest request, HttpServletResponse response) throws Exception{
            JSONObject responseObj = new JSONObject();
            responseObj.put("isSuccess", true);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
    }

    /**
     * Tiles entry point: puts the tab list and the selected tab into request attributes for the
     * page. When no selectedTab parameter is given, the first tab's id is used. Properties extends
     * Hashtable, so tab entries built as Properties pass this cast.
     */
    public void execute( ComponentContext tileContext,
                          HttpServletRequest request,
                          HttpServletResponse response,
                          ServletContext servletContext )
    {
        HttpSession session=request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
        ArrayList availableTabs = authObject.getTabList();
        String selectedTab = request.getParameter("selectedTab");
        if(selectedTab == null && !availableTabs.isEmpty())
        {
            Hashtable tabs = (Hashtable)availableTabs.get(0);
            selectedTab = (String)tabs.get("id");
        }
        request.setAttribute("selectedTab",selectedTab);
        request.setAttribute("tabList",availableTabs);
    }

    /**
     * Left empty; page data is set up only by execute.
     */
    public void perform( ComponentContext tileContext,
                          HttpServletRequest request,
                          HttpServletResponse response,
                          ServletContext servletContext )
    {}
    
    /**
     * Sends the whole country list, requested with null filters, for the purchase-now form. On
     * failure it prints the exception and a console message, and writes no response.
     */
    public void getPurchaseNowDetails(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject jsonData = new JSONObject();
            ArrayList countryList = UserMgmtUtil.getCountriesList(null, null);
            jsonData.put("countryList",FcJSONUtility.listToJSONArray(countryList));
            ClientUtil.writeJSONResponse(response,jsonData);
        }catch(Exception ex){
            ex.printStackTrace();
            System.out.println("Exception occcured while getting country list for purchase now component");
        }	
    }
}
