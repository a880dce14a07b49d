/*
 * Servlet actions for applying and reporting the product license. unspecified and
 * applyComponentLicense take license content from request parameters, run it through the license
 * framework's upgrade, and compare the returned message with the localized success message. On a
 * match they refresh promotion components and license caches. getLicenseDetails merges framework
 * license details with localized domain and technician counts, and getLicenseConsumption reports
 * current usage counts. The action methods return "result" after placing their output in the
 * "RESPONSE" request attribute; getLicenseConsumption instead writes straight to the response.
 * handleParentAppLicense is a static helper that derives and applies a parent application license
 * from a license file.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.DashboardReportUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.webclient.util.LicenseUpgradeAction;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LicenseMgrAction extends HttpServlet {

    private static Logger out = Logger.getLogger("ADSLogger"); //NO I18N
    /**
     * Key names used to read the component details JSON and, for the two count keys, to build the
     * display label map in getLicenseDetails.
     */
    private static final String SUCCESS = "Success"; //NO I18N
    private static final String DOMAINS = "Domains";  //NO I18N
    private static final String HELP_DESK_USERS = "HelpDeskUsers";   //NO I18N
    private static final String NO_OF_DOMAINS = "NumberOfDomains";  //NO I18N
    private static final String NO_OF_USERS = "NumberOfUsers";  //NO I18N
    private static final String LOG360 = "Log360"; //NO I18N
    private static final String LICENSE_DETAILS = "LicenseDetails";  //NO I18N
    private static final String LICENSED_PRODUCT_NAME = "LicensedProductName";   //NO I18N

 	/**
 	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
 	 * instance to other threads.
 	 */
 	private static volatile LicenseMgrAction instance = null;


    /**
     * Private constructor helps to Singleton the Class
     */
    private LicenseMgrAction(){
   }

    /**
     * Lazily creates the single instance, rechecking inside the class lock so two racing threads
     * cannot both construct one.
     */
    public static LicenseMgrAction getInstance()
	{
		if (instance == null) {
			synchronized (LicenseMgrAction.class) {
				if (instance == null) {
					instance = new LicenseMgrAction();
				}
			}
		}
		return instance;
	}

   public String unspecified(final HttpServletRequest request, final HttpServletResponse response) throws Exception{
        try{
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String licenseContent = request.getParameter("license");
            String parentAppLicense=request.getParameter("parentAppLicense"); //NO I18N
 		
			JSONObject licneseDetails = new JSONObject();
            // Builds the framework license object from the raw license parameter; its reported
            // file location yields the file name passed to the upgrade.
            LicenseManager licenseManager = new LicenseManager("CalvoDex ADManager Plus", licenseContent); //NO I18N
            String licenseFileLocation = licenseManager.getLicenseFileLocation();
            // Keeps only the text after the last backslash, so "C:\lic\a.xml" gives "a.xml"; with
            // no backslash, lastIndexOf returns -1 and the whole location is kept.
            String licenseFileName = licenseFileLocation.substring(licenseFileLocation.lastIndexOf("\\")+1);      //NO I18N
			
            // Details are captured before the upgrade runs and later passed to the promotion
            // update; if fetching fails, the empty object from above is used instead.
            try{
            	licneseDetails=LicenseManager.getLicenseDetails();
            }catch(Exception ex) {
        			out.log(Level.INFO, "Exception while fetching license details:",ex);
            }
            
            String upgradeStatus=LicenseUpgradeAction.upgradeLicense(request, licenseFileName);
            String licenseStatus = rb.getString("admp.layout.license.upgrade.statmsg_license_upgraded_successfully");     //NO I18N

            // The parent license parameter is JSON: the PARENT_LICENSE key wins, otherwise the key
            // named by the parent application name is read. Any parse or lookup failure is only
            // logged and does not stop the upgrade result from being reported.
            if(parentAppLicense != null){
            	try {
            		JSONObject parentLic = new JSONObject(parentAppLicense);
            		if(parentLic.has("PARENT_LICENSE")) {
						LicenseManager.storeParentAppLicense(parentLic.getString("PARENT_LICENSE"));
            		}
            		else {
						LicenseManager.storeParentAppLicense(parentLic.getString(CommonUtil.getParentAppName()));
            		}
            	}catch(Exception ex) {
					out.log(Level.INFO, "Invalid Parent App License"); //NO I18N
            	}
			}
            
            // Success is detected by matching the localized message text, so the same locale
            // bundle must be used on both sides; a match is reported to the client as the fixed
            // "Success" string.
            if(upgradeStatus.equals(licenseStatus)){
                upgradeStatus=SUCCESS;
                LicensePromotionHandler.updatePromotionComponents(false, licneseDetails);
            }
            // Cached license values are reset on every run, before the helpdesk auth object
            // reloads its technician counts from them.
            LicenseMgr.getInstance().resetValues();
            HDTApi.getInstance().updateAuthObject();      //call to reset techs count and reload values in AuthObject
            request.setAttribute("RESPONSE", upgradeStatus);        //NO I18N
        } catch(Exception e){
            request.setAttribute("RESPONSE", e.getMessage());       //NO I18N
        }
        return "result";
   }

   	public String getLicenseDetails(final HttpServletRequest request, final HttpServletResponse response) throws Exception{
     	   String localeString= request.getParameter("locale");   //NO I18N
           Locale locale;
           // An explicit locale parameter takes precedence over the locale derived from the
           // request.
           if(localeString!=null)
           {
   	        locale= I18NUtil.getLocale(localeString);
           }
           else
           {
           locale = I18NUtil.getLocale(request);
           }
          ADSResourceBundle rb = I18N.getInstance().getBundle("adsm/ApplicationResources", locale); //NO I18N
        try{
        	// Maps each output count key to a resource key; the localized label then becomes the
        	// key in compDetails.
        	JSONObject displayText = new JSONObject();
			displayText.put(NO_OF_DOMAINS,"admp.upgradeLicense.license_upgrade.ads_number_of_domains");  //NO I18N
			displayText.put(NO_OF_USERS,"admp.upgradeLicense.license_upgrade.ads_number_of_help_desk_technicians");  //NO I18N
			LicenseManager licenseManager = new LicenseManager();
            JSONObject licenseDetails = licenseManager.getLicenseDetails();
            JSONObject componentDetails = licenseManager.getComponentDetails();
            JSONObject compDetails = new JSONObject();

            String licensedProductName = "";
            // The licensed product name is nested as a JSON string under LicenseDetails and is
            // parsed twice here; it stays empty when either level is missing.
            if((componentDetails.has(LICENSE_DETAILS))&&(new JSONObject(componentDetails.getString(LICENSE_DETAILS)).has(LICENSED_PRODUCT_NAME))){
            	licensedProductName = new JSONObject(componentDetails.getString(LICENSE_DETAILS)).getString(LICENSED_PRODUCT_NAME);
            }

            // Log360 licenses keep both counts under a single Log360 component, while other
            // products use separate Domains and HelpDeskUsers components.
            if(licensedProductName.equalsIgnoreCase("CalvoDex Log360")){ //NO I18N
                compDetails.put(rb.getString(displayText.getString(NO_OF_DOMAINS)),
                    (new JSONObject(componentDetails.getString(LOG360)).get(NO_OF_DOMAINS)));
                compDetails.put(rb.getString(displayText.getString(NO_OF_USERS)),
                        (new JSONObject(componentDetails.getString(LOG360)).get(NO_OF_USERS)));
            }else{
                compDetails.put(rb.getString(displayText.getString(NO_OF_DOMAINS)),
                                (new JSONObject(componentDetails.getString(DOMAINS)).get(NO_OF_DOMAINS)));
                compDetails.put(rb.getString(displayText.getString(NO_OF_USERS)),
                                (new JSONObject(componentDetails.getString(HELP_DESK_USERS)).get(NO_OF_USERS)));
            }

            // A limited Log360 license overwrites the technician count, because it is put under
            // the same localized label.
            if(com.adventnet.sym.adsm.common.server.util.CommonUtil.isLog360LimitedLicense()){
            	compDetails.put(rb.getString(displayText.getString(NO_OF_USERS)), com.adventnet.sym.adsm.common.server.util.CommonUtil.getLog360LimitedLicenseTechniciansCount());
            }
			licenseDetails.put("COMPONENT_DETAILS", compDetails);
            request.setAttribute("RESPONSE", licenseDetails.toString());          //NO I18N
        } catch(Exception e){
        	e.printStackTrace();
            request.setAttribute("RESPONSE", e.getMessage());         //NO I18N
        }
        return "result";
   }
   
   	/**
   	 * Stores the parent license embedded in the file when one is present and non-empty. Otherwise
   	 * it resolves the parent application name, falling back to the DEFAULT_LIC_PARENT_APP product
   	 * parameter, and stores the whole file. Promotion components are refreshed on both the apply
   	 * and the purge paths.
   	 */
   	public static void handleParentAppLicense(final String licenseFile,JSONObject licneseDetails) {
       try {
           boolean isParentAppLicense = false;
           LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFile);
           String parentAppLicense = xmlParser.getParentAppLicense();
           if(parentAppLicense != null && !"".equals(parentAppLicense)) {
               isParentAppLicense = true;
               LicenseManager.storeParentAppLicense(parentAppLicense);
           } else {
               try{
                   String parentApp=(CommonUtil.getParentAppName())!=null?CommonUtil.getParentAppName():CommonUtil.getProductParamValue("DEFAULT_LIC_PARENT_APP");
                   // This lookup acts as a check: if the file holds no license for that product it
                   // throws, and the catch purges any stored parent license instead of applying
                   // one.
                   parentAppLicense = xmlParser.getProductLicense(parentApp);
                   isParentAppLicense = true;
                   LicenseManager.storeParentAppLicense(new File(licenseFile));
               }catch(Exception ex){
                   LicenseManager.purgeParentAppLicenseFile();
                   LicensePromotionHandler.updatePromotionComponents(true,licneseDetails);
            	   }
           }
           
           if(isParentAppLicense){
				LicenseManager.applyParentAppLicense();
				LicensePromotionHandler.updatePromotionComponents(true, licneseDetails);
           }
       } catch (Exception ex) {
           ex.printStackTrace();
       }
   }

   public String applyComponentLicense(final HttpServletRequest request, final HttpServletResponse response) throws Exception{
       try{
           String upgradeStatusMsg=null;
           request.getParameter("license");          //NO I18N
           String parentAppLicense=request.getParameter("PARENT_LICENSE");   //NO I18N
           Locale locale = request.getLocale();
           AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
           // Nothing is upgraded without PARENT_LICENSE; the response is then null.
           if(parentAppLicense != null){                   
           	try{
               	JSONObject licneseDetails=LicenseManager.getLicenseDetails();

                	// The product name is read before the upgrade so it can be compared with the
                	// name after resetValues reloads the license.
                	String oldLicProductName=LicenseMgr.getInstance().getLicenseProperty("LicenseDetails", "LicensedProductName");	//No I18n
                   LicenseManager licenseManager = new LicenseManager("CalvoDex ADManager Plus", parentAppLicense); //NO I18N
                   String status = LicenseUtil.upgradeAD360License(rb, licenseManager.getLicenseFileLocation());
                   String successStatus = rb.getString("admp.layout.license.upgrade.statmsg_license_upgraded_successfully");  //NO I18N
                   if(status.equals(successStatus)){
                       upgradeStatusMsg = SUCCESS;
                       LicenseManager.storeParentAppLicense(parentAppLicense);
                       LicensePromotionHandler.updatePromotionComponents(false,licneseDetails);
                       LicenseManager.resetSentExpiryMail();
                       LicenseMgr.getInstance().resetValues();
                       String licProductName=LicenseMgr.getInstance().getLicenseProperty("LicenseDetails", "LicensedProductName");	//No I18n
                       // Reloads the auth object when the new product is Log360 or when moving
                       // away from Log360. For example, old "CalvoDex Log360" and new "CalvoDex
                       // ADManager Plus" triggers it, while two non-Log360 names do not.
                       if(((licProductName!=null)&&(licProductName.equalsIgnoreCase("CalvoDex Log360")))
                    		   ||((oldLicProductName!=null)&&(oldLicProductName.equalsIgnoreCase("CalvoDex Log360"))
                            		   &&((licProductName==null)||(!licProductName.equalsIgnoreCase("CalvoDex Log360"))))){	//No I18n

                    	   HDTApi.getInstance().updateAuthObject();      //call to reset techs count and reload values in AuthObject
                       }
                   }
               }catch(Exception e){
                    out.log(Level.INFO,"Error while applying parent app license: ",e); //NO I18N
                    CommonUtil.setResponseText(response, e.getMessage());
               }
           }
           // Runs whether or not an upgrade was attempted or succeeded; upgradeStatusMsg stays
           // null unless the status matched.
           LicenseMgr.getInstance().resetValues();
           request.setAttribute("RESPONSE", upgradeStatusMsg);       //NO I18N
       } catch(Exception e){
           request.setAttribute("RESPONSE", e.getMessage());         //NO I18N
           e.printStackTrace();
       }
       return "result";
   }

    public String getLicenseConsumption(final HttpServletRequest request, final HttpServletResponse response){
        try {
            JSONObject resultObj = new JSONObject();
            // The Backup property flags the backup add-on; only the exact text "true", ignoring
            // case, counts, and a null value falls through to 0.
            String isRMPAddon = LicenseMgr.getInstance().getLicenseProperty("Backup", "Backup");  //No I18N
            resultObj.put("NUMBER_OF_ACTIVE_USERS", DashboardReportUtil.getDashBoardReportsCount(15L));
            resultObj.put("NUMBER_OF_DOMAINS", DomainInfoCache.getInstance().getconfiguredDomainList().size());
            resultObj.put("NUMBER_OF_TECHNICIANS", HelpdeskUtil.getADMPUsersCount(true));
            if("true".equalsIgnoreCase(isRMPAddon)) {   //No i18N
				resultObj.put("NUMBER_OF_BACKUP_AND_RECOVERY", ProductSubscriptionInfo.trackedObjectCt);
            }
            else {
				resultObj.put("NUMBER_OF_BACKUP_AND_RECOVERY", 0);    //No i18N
            }
            // Output is written directly to the response and the method returns an empty string
            // rather than "result".
            CommonUtil.setResponseText(response, resultObj.toString());
        } catch(Exception e){
            out.log(Level.INFO,"Error while getting product configuration: ", e); //NO I18N
            CommonUtil.setResponseText(response, e.getMessage());
        }
        return "";
    }
}
