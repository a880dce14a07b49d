/*
 * Reads license component details from the framework license manager and turns them into user,
 * technician, tenant and backup add-on counts, with -1 standing for unlimited. A new license flows
 * through upgrade, which stores an uploaded file, parses it with DTDs refused, resolves the
 * product name, runs applyLicense and then handleParentAppLicense. applyLicense records the old
 * license name and type from the package LicenseManager singleton before refreshing it, then
 * compares old and new values to decide which clean-up steps run. getLicenseMessage builds a JSON
 * banner payload from expiry details and a resource bundle. All state is held in static fields and
 * the license managers.
 */
package com.calvodex.o365.server.license;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.integration.RMPIntegrationHandler;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseHandler {

	private static Logger out = Logger.getLogger("O365Logger");
	public static final String UNLIMITED = "unlimited";
	public static String productName;
	public static String licenseName = null;
	/**
	 * True only when the framework license code is exactly "R"; the other codes handled in this
	 * class, "T" and "F", give false.
	 */
	public static boolean isLicensePurchased(){
		return "R".equals(com.calvodex.ads.fw.license.LicenseManager.getLicenseCode());
	}
	
	/**
	 * The user key is "Users" when present, else "Mailboxes", because the later check overwrites
	 * the earlier one. The domain key is chosen in the order CloudDirectory, Domains, Tenants. The
	 * count is read from "NumberOf" plus the user key, for example "NumberOfUsers". Results: -1
	 * when that value is "unlimited" or when only a domain component exists, and 0 when neither
	 * component exists or anything throws.
	 */
	public static Long getUserLicenseCount()
	{
		try {
			JSONObject componenetDetails = com.calvodex.ads.fw.license.LicenseManager.getComponentDetails();
			 JSONObject userComponent = null;
			 String userComponenetName = null; 
			 String domainComponenetName = null;
			 if(componenetDetails.has("Mailboxes")) 
			 {
				 userComponenetName = "Mailboxes";
			 }
			 if(componenetDetails.has("Users")) 
			 {
				 userComponenetName = "Users";
			 }
			 if(componenetDetails.has("CloudDirectory")) 
			 {
				 domainComponenetName = "CloudDirectory";
			 }
			 else if(componenetDetails.has("Domains")) 
			 {
				 domainComponenetName = "Domains";
			 }
			 else if(componenetDetails.has("Tenants")) 
			 {
				 domainComponenetName = "Tenants";
			 }
			 // Both branches that have a user component read the same value, so the domain
			 // component changes the result only when no user component exists.
			 if(userComponenetName != null && domainComponenetName != null) 
			 {
				 userComponent = new JSONObject((componenetDetails.optString(userComponenetName,null)));
				 if(UNLIMITED.equalsIgnoreCase(userComponent.optString("NumberOf"+userComponenetName, null)))
				 {
					 return -1L;
				 }
				 // A non-numeric value other than "unlimited" makes getLong throw; the catch below
				 // logs it and 0 is returned.
				 return userComponent.getLong("NumberOf"+userComponenetName);
			 }
			 else if(domainComponenetName != null) 
			 {
				 return -1L;
			 }
			 else if(userComponenetName != null) 
			 {
				 userComponent = new JSONObject((componenetDetails.optString(userComponenetName,null)));
				 if(UNLIMITED.equalsIgnoreCase(userComponent.optString("NumberOf"+userComponenetName, null)))
				 {
					 return -1L;
				 }
				 return userComponent.getLong("NumberOf"+userComponenetName);
			 }
			 
		}
		catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return 0L;
	}
	
	/**
	 * Order of checks: the HelpDeskUsers component's NumberOfUsers, where "unlimited" gives -1.
	 * Next, -1 when the package LicenseManager's licenseName matches the name tested below. Next,
	 * 3 for trial code "T". Anything else, or any exception, gives 0.
	 */
	public static Long  purchasedTechniciansCount(){
		try {
			JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
			String licenseCode = licenseDetails.optString("LICENSE_TYPE_CODE", null);
			JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");	
			JSONObject properties = null;	
			JSONObject userComponent = null;
			LicenseManager.getInstance();
			if(componentDetails.has("HelpDeskUsers"))
			{	
				userComponent = new JSONObject((componentDetails.optString("HelpDeskUsers", null)));
				String technicians=userComponent.optString("NumberOfUsers", null); 
				// If NumberOfUsers is absent, technicians is null and this call throws; the catch
				// then yields 0.
				if(technicians.equalsIgnoreCase("unlimited")){
					return -1l;
				}
				else{
					return userComponent.getLong("NumberOfUsers");
				}
			}
			else if("Log360".equals(LicenseManager.licenseName))
			{	
				return -1l;
			}
			else
			{
				if (licenseCode.equalsIgnoreCase("T")){
					return 3l;
				}
			}
			
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return 0L;
	}

	/**
	 * Returns null when there is no O365BackupAddon component. Otherwise it returns TYPE "MAILBOX"
	 * or "TENANT", with mailboxes checked first, and a COUNT that is either the string "unlimited"
	 * or a Long, so callers must handle both types. If neither key exists the object comes back
	 * empty. After a JSONException, whatever was already put is returned.
	 */
	public static JSONObject getBackupAddonLicenseCount() {
		JSONObject addonLicenseCountAndType = new JSONObject();
		try {
			JSONObject componenetDetails = com.calvodex.ads.fw.license.LicenseManager.getComponentDetails();
			if(!componenetDetails.has("O365BackupAddon"))
			{
				return null;
			}
			JSONObject addonComponent = new JSONObject(componenetDetails.getString("O365BackupAddon"));

			if(componenetDetails.has("O365BackupAddon"))
			{
				if(addonComponent.has("NumberOfMailboxes"))
				{
					addonLicenseCountAndType.put("TYPE", "MAILBOX");
					if(UNLIMITED.equalsIgnoreCase(addonComponent.optString("NumberOfMailboxes",null)))
					{
						addonLicenseCountAndType.put("COUNT", UNLIMITED);
					}
					else
						addonLicenseCountAndType.put("COUNT",addonComponent.getLong("NumberOfMailboxes"));
				}
				else if(addonComponent.has("NumberOfTenants")) {
					addonLicenseCountAndType.put("TYPE", "TENANT");
					if(UNLIMITED.equalsIgnoreCase(addonComponent.optString("NumberOfTenants", null)))
					{
						addonLicenseCountAndType.put("COUNT", UNLIMITED);
					}
					else
						addonLicenseCountAndType.put("COUNT", addonComponent.getLong("NumberOfTenants"));
				}
			}
		} 
		catch (JSONException e) {
			out.log(Level.SEVERE,"Exception in getBackupAddonLicenseCount -> ", e);
		}
		return addonLicenseCountAndType;
	}

	/**
	 * Domains is preferred over Tenants. Unlike the user count, a missing component or an error
	 * returns -1 here, the same value as unlimited.
	 */
	public static Long getTenantLicenseCount(){
		try {
			JSONObject componenetDetails = com.calvodex.ads.fw.license.LicenseManager.getComponentDetails();
			 JSONObject tenantComponent = null;
			 if(componenetDetails.has("Domains")) 
			 {
				 tenantComponent = new JSONObject((componenetDetails.optString("Domains",null)));
				 if(UNLIMITED.equalsIgnoreCase(tenantComponent.optString("NumberOfDomains", null)))
				 {
					 return -1L;
				 }
				 return tenantComponent.getLong("NumberOfDomains");
			 }
			 else if(componenetDetails.has("Tenants")) 
			 {
				 tenantComponent = new JSONObject((componenetDetails.optString("Tenants",null)));
				 if(UNLIMITED.equalsIgnoreCase(tenantComponent.optString("NumberOfTenants", null)))
				 {
					 return -1L;
				 }
				 return tenantComponent.getLong("NumberOfTenants");
			 }
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return -1L;
	}
	
    /**
     * Passes manageAutomatically as false, so the automatic re-management of users is skipped.
     */
    public static void applyLicense(com.calvodex.ads.fw.license.LicenseManager licenseManager,String productName ) throws Exception {
        applyLicense(licenseManager,productName,false);
      }
        
	public static void applyLicense(com.calvodex.ads.fw.license.LicenseManager licenseManager,String productName, boolean manageAutomatically) throws Exception {

		try {
			
	    	// These values are taken before the singleton is refreshed; every later old-versus-new
	    	// comparison depends on that order.
	    	String oldLicenseName = LicenseManager.getInstance().licenseName;
	    	String oldLicenseType = LicenseManager.getInstance().licenseType;
			// Validation comes first, so any exception it throws stops the run before the new
			// license is applied.
			licenseManager.isValidateLicense();
			licenseManager.applyLicense();
			// Refreshes the package singleton so that later reads of licenseName and licenseType
			// see the new license.
			LicenseManager.getInstance().updateLicenseDetails();
			// Technicians created for SSO are disabled only when the license moves away from this
			// specific name to a different one.
			if(oldLicenseName.equals("Log360")) {
				if(!LicenseManager.getInstance().licenseName.equals("Log360")){
					ManageLicenseHandler.disableAllTechniciansCreatedForSSO();
				}
			}
		    //To manage Technicians by Technician-licence count.
			ManageLicenseHandler.manageTechnicians();
			LogForwardHandler.updateLicenseDetails();
			NotificationTemplateHandler.reinitCache();
			// The inner try catches only IllegalStateException, so a failure here does not skip
			// the remaining steps; any other exception still reaches the outer catch.
			try {
				if(manageAutomatically) {
					Long userLicenseCount = LicenseHandler.getUserLicenseCount();
					// -1 means unlimited, so nothing happens in that case. With 50 licensed and 60
					// managed users, 50 < 60 holds and manageAllUsers(null) runs.
					if(userLicenseCount != -1 && userLicenseCount < ManageLicenseHandler.getManagedUsersCount()) {
						ManageLicenseHandler.manageAllUsers(null);
				    }
				}
			}catch(IllegalStateException ise) {
				out.log(Level.INFO,"IllegalStateException while manage automatically for integrated products.. "+ise.getMessage(),ise);
			}
			RMPIntegrationHandler.manageLicense();
			com.calvodex.ads.fw.license.LicenseManager.resetSentExpiryMail();
			String tableName = "ADSProductParams";
			// The last slot is kept for the expiry parameter. For code "F" it stays an empty
			// string, so EXPIRY_DATE is not removed; for any other code it is replaced and
			// removed.
			String[] deleteParams = new String[]{"DEMO_REQUEST_LATER_TIME","PRICE_QUOTE_LATER_TIME","EXTEND_TRIAL_LATER_TIME",""};
			if(!com.calvodex.ads.fw.license.LicenseManager.getLicenseCode().equals("F"))
			{
				deleteParams[deleteParams.length  - 1] = "EXPIRY_DATE";
			}
			// This branch runs only on a change into Enterprise from another type. Reapplying
			// Enterprise over Enterprise takes the else branch and enables the patch scheduler.
			if("Enterprise".equals(LicenseManager.getInstance().licenseType) && !"Enterprise".equals(oldLicenseType)){
				List<String> params = new ArrayList<>() ; 
				params.add("LICENSE_EXPIRY_ALERT_ENABLED");
				params.add("LICENSE_USAGE_ALERT_ENABLED");
				ProductHandler.removeParams(params, null, null);
				ManageLicenseHandler.manageAllUsers(null);
				ProductHandler.removeParamForAll("LICENSE_MANAGED");
				ManageLicenseHandler.deleteAllLicenseMgmtSchedules();
				ProductHandler.updateRUManager(false);
				SchedulerUtil.disableScheduler("PatchUpdateSchedule");
			}
			else{
				SchedulerUtil.enableScheduler("PatchUpdateSchedule");
			}
			// Runs after either scheduler branch, with the array prepared earlier.
			CommonUtil.removeProductParams(CommonUtil.getProductId(), deleteParams);
			Office365Handler.updateAccountsCache();
			// The name comparison ignores case. When the name changes, the HDT auth objects are
			// rebuilt for every USER_ID in AaaUser.
			if(!oldLicenseName.equalsIgnoreCase(LicenseManager.getInstance().licenseName))
			{	
				List<Long> accounts = DBUtil.getColumnValuesAsArray("AaaUser", "USER_ID", (Criteria) null);
				HDTAuthObject.reinitHDTAuthObject(accounts);
			}
		}
		catch (Exception e1) {
			// The caller gets a new Exception carrying only the message; the full stack trace
			// exists only in this log entry.
			out.log(Level.SEVERE, "Exception while upgrading the license file ",e1);
			throw new Exception(e1.getMessage());
		}
	}

	public static void upgrade(JSONObject browsedLicenseObject) throws Exception {

		try {
			// The license directory is resolved under the JVM working directory.
			String serverHome = System.getProperty("user.dir");
			String directory = new String(serverHome + File.separator + "license");
			// Returns the absolute path of the stored copy, which every later step reads.
			String licenseFileDir = storeFile(browsedLicenseObject,directory);
			// Throws if the file fails to parse under the restricted parser settings, so the
			// license manager never sees it; the copy stays stored on disk.
			isXmlSafe(new File(licenseFileDir));
			LicenseXMLParser xmlParser =  new LicenseXMLParser(licenseFileDir);
			String productName =  getProductName(xmlParser);
			String productLicense = xmlParser.getProductLicense(productName);
			com.calvodex.ads.fw.license.LicenseManager licenseManager = new com.calvodex.ads.fw.license.LicenseManager(productName, productLicense);
			applyLicense(licenseManager, productName);
			// Runs only after the product license has been applied; its own failures are logged
			// inside it and not thrown.
			handleParentAppLicense(licenseFileDir);
		}
		catch (Exception e1) {
			out.log(Level.SEVERE, "Exception while upgrading the license file ",e1);
			throw new Exception(e1.getMessage());
		}
	}
	
	/** Applies the license file already stored at the given path (as sent by another cluster node). */
	public static void upgrade(String licenseFileDir) throws Exception {
		// Same steps as the upload variant without storeFile, so the path must already point to a
		// readable license file.
		try {
			isXmlSafe(new File(licenseFileDir));
			LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileDir);
			String productName = getProductName(xmlParser);
			String productLicense = xmlParser.getProductLicense(productName);
			com.calvodex.ads.fw.license.LicenseManager licenseManager = new com.calvodex.ads.fw.license.LicenseManager(productName, productLicense);
			applyLicense(licenseManager, productName);
			handleParentAppLicense(licenseFileDir);
		}
		catch (Exception e1) {
			out.log(Level.SEVERE, "Exception while upgrading the license file ",e1);
			throw new Exception(e1.getMessage());
		}
	}

	/**
	 * Expects a java.io.File under the "FILE" key, or the cast throws. The copy keeps the original
	 * file name, and FileOutputStream overwrites any existing file with that name. The whole file
	 * is read into memory before it is written.
	 */
	private static String storeFile(JSONObject browsedLicenseObject,String directory) throws Exception {
		FileOutputStream fOut = null;
		try {
			File file = (File) browsedLicenseObject.get("FILE");
			String fileName = file.getName();
			File saveDir = new File(directory);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            File saveFile = new File(directory + File.separator + fileName);
            fOut = new FileOutputStream(saveFile);
            fOut.write(Files.readAllBytes(file.toPath()));
            return saveFile.getAbsolutePath();
        } 
		finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } 
            catch (Exception e) {
            	out.log(Level.INFO,e.getMessage(),e);
			}
        }
	}
	
	public static JSONObject getLicenseMessage() {
		// Uses the default resource bundle from HDTAuthHandler.
		return getLicenseMessage(HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Keys that can appear: display, wLSTATUS (warning), eLSTATUS (expired), cLSTATUS (trial
	 * label), wLSTATUS_AMS and NumberOfUsersLicensed. The object is empty for demo installs, for
	 * Enterprise licenses, and when an error occurs before anything is put.
	 */
	public static JSONObject getLicenseMessage(ADSResourceBundle rb) {
		JSONObject licenseStatus = new JSONObject();
		try {
			JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
			String licenseType = licenseDetails.optString("LICENSE_TYPE", null);
			if(CommonUtil.isDemo() || "Enterprise".equals(licenseType)){
				return licenseStatus;
			}
			String licenseCode = licenseDetails.optString("LICENSE_TYPE_CODE", null);
			String expiryDate = licenseDetails.has("EXPIRY_DATE") ? licenseDetails.optString("EXPIRY_DATE", null) : null;
			// A missing DAYS_TO_EXPIRE counts as 0, which sends T and R licenses into the
			// expiring-or-expired branch.
			long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE") : 0;
			CommonUtil.isProductIntegrated();
			
			// && binds tighter than ||, so "T" always enters this branch, while "R" enters only
			// when the expiry date is not "never". A null licenseCode throws and is caught below.
			if(licenseCode.equals("T") || licenseCode.equals("R") && !"never".equalsIgnoreCase(expiryDate))
			{
				if(daysToExpire <= 0)
				{
					licenseStatus.put("display", true);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
					String todaysDate = sdf.format(new Date());
					// Today is formatted as "MMM dd, yyyy" in the default locale and compared with
					// EXPIRY_DATE. With 0 days left and a stored date different from today, the
					// "expires today" warning is used. If the stored date equals today, or the
					// days are negative (for example -2), the expired message is used instead.
					if(!todaysDate.equals(expiryDate) && daysToExpire >= 0)
					{
						String temp;
						temp =licenseCode.equals("T") ? "eval_license_going_to_expire_today" : "license_going_to_expire_today" ;
						licenseStatus.put("wLSTATUS", rb.handleGetObject("o365.header.tab_component.license."+temp,new String[] { String.valueOf(daysToExpire)}));
					}
					else
					{
						String temp;
						temp =licenseCode.equals("T") ? "eval_license_expired_moving_free_edition" : "license_expired_moving_free_edition" ;
						licenseStatus.put("eLSTATUS",rb.getString("o365.header.tab_component.license."+temp));
					}
				}
	           	else if (0 < daysToExpire && daysToExpire <= 15) {
		            licenseStatus.put("display", true);
		            String temp;
					temp =licenseCode.equals("T") ? "eval_license_expire_x_days" : "license_going_expire_x_days" ;
					temp =rb.handleGetObject("o365.header.tab_component.license."+temp, new String[] { String.valueOf(daysToExpire)});
		            licenseStatus.put("wLSTATUS",temp);
	           	}
			   	else if(licenseCode.equalsIgnoreCase("T"))
			   	{
			   		licenseStatus.put("cLSTATUS",rb.getString("o365.header.tab_component.trail_edition"));
			   	}
			}	
			else if("never".equalsIgnoreCase(expiryDate))
			{
				// A missing key sends the flow to the else branch even though daysToExpire
				// defaults to 0. With 0 days the "today" message is used, 1 to 15 days gives the
				// "x days" message, and more than 15 days adds nothing.
				if(daysToExpire >= 0 && licenseDetails.has("DAYS_TO_EXPIRE"))
				{
					if(daysToExpire == 0)
					{
						licenseStatus.put("display", true);
						licenseStatus.put("wLSTATUS_AMS",rb.handleGetObject("o365.header.tab_component.license.ams_license_going_to_expire_today",new String[] { String.valueOf(METrack.getCustomerID())}));
					}
					else if(daysToExpire <= 15)
					{
						licenseStatus.put("display", true);
						licenseStatus.put("wLSTATUS_AMS",rb.handleGetObject("o365.header.tab_component.license.ams_license_going_expire_x_days",new String[] { String.valueOf(daysToExpire),String.valueOf(METrack.getCustomerID())}));
					}
				}
				else
				{
					licenseStatus.put("display", true);
					licenseStatus.put("wLSTATUS_AMS",rb.handleGetObject("o365.header.tab_component.license.ams_license_expired",new String[] { String.valueOf(METrack.getCustomerID())}));
				}
			}
			else if(licenseCode.equals("F"))
			{
				// For "F", the expired message is always put. display is false only when the
				// product default locale is ja_JP.
				licenseStatus.put("eLSTATUS",rb.getString("o365.header.tab_component.license.common_license_expired_moving_free_edition"));
				JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
				if(componentDetails.has("Users")) {
					licenseStatus.put("NumberOfUsersLicensed",new JSONObject(componentDetails.optString("Users", null)).optString("NumberOfUsers"));
				}
				licenseStatus.put("display", !ProductHandler.getProductDefaultLocale().equalsIgnoreCase("ja_JP"));
			}
		} 
		catch(Exception e) {
			// Errors are logged at FINE, and the partly filled object is still returned.
			out.log(Level.FINE, "",e);
		}
		return licenseStatus;
	}
	
	/**
	 * An exact match with the installed product name wins and ends the loop. Otherwise substring
	 * matches are used: the second rule overwrites any earlier pick, while the first and third
	 * apply only while nothing is picked yet. For example, a list whose first entry matches the
	 * first rule and whose second entry matches the second rule resolves to the second rule's
	 * name. When nothing matches, an exception is thrown.
	 */
	public static String getProductName(LicenseXMLParser xmlParser) throws Exception{
		String productName = CommonUtil.getProductName();
		JSONArray productNames = xmlParser.getAllProductNames();
		String product = null; 
		for(int i=0;i<productNames.length();i++) {
			if(productName.equals(productNames.optString(i, null))) {
				product = productName;
				break;
			}
			else if(productNames.optString(i, null).contains("M365 Security Plus") && product == null)
			{
				product = "M365 Security Plus";
			}
			else if(productNames.optString(i, null).contains("ADManager Plus"))
			{
				product = "AdventNet CalvoDex ADManager Plus";
			}
			else if(productNames.optString(i, null).contains("Exchange Reporter Plus") && product==null)
			{
				product = "CalvoDex Exchange Reporter Plus";
			}
		}
		if(product != null) {
			return product;
		}
		else {
			throw new Exception("Unsupported product license");
		}
	}
	
	/**
	 * A parent-app license string embedded in the file is stored directly. Otherwise the whole
	 * file is stored, but only if looking up the parent app's product license does not throw. The
	 * parent-app license is applied only after one of these stores has happened. Every failure is
	 * logged and never thrown.
	 */
	public static void handleParentAppLicense(String licenseFile) {
		try {
			boolean isParentAppLicense = false;
			LicenseXMLParser xmlParser =  new LicenseXMLParser(licenseFile);

			String parentAppLicense = xmlParser.getParentAppLicense();
			if(parentAppLicense!=null && !parentAppLicense.isEmpty()) {
				isParentAppLicense = true;
				com.calvodex.ads.fw.license.LicenseManager.storeParentAppLicense(parentAppLicense);
			}
			else {
				try{
					parentAppLicense = xmlParser.getProductLicense(CommonUtil.getParentAppName());
					isParentAppLicense = true;
					com.calvodex.ads.fw.license.LicenseManager.storeParentAppLicense(new File(licenseFile));
				}
				catch(Exception e) {
					// When getProductLicense throws, isParentAppLicense stays false, so nothing is
					// stored or applied.
					out.log(Level.INFO,"ParentApp License not found, ",e.getMessage());
				}
			}

			if(isParentAppLicense) {
				JSONObject status = com.calvodex.ads.fw.license.LicenseManager.applyParentAppLicense();
				out.log(Level.INFO,"ParentApp License Apply Status: ",status);
			}
		}
		catch(Exception e) {
			out.log(Level.INFO,e.getMessage(),e);
		}
	}

	/**
	 * Configures the factory to refuse DOCTYPE declarations and to turn off external entities,
	 * external DTD loading, XInclude and entity expansion, then parses the file. It returns true,
	 * or logs and rethrows any exception, including one raised by an unsupported feature, so it
	 * never returns false.
	 */
	public static Boolean isXmlSafe(File xmlFile) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		Boolean isSafe = false;
		String FEATURE = null;
		try {
			/*
			* Disable DTDs entirely for that factory
			*/
			FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
			dbf.setFeature(FEATURE, true);
		
			/*
			 * disable external entities for that factory
			 */
			FEATURE = "http://xml.org/sax/features/external-general-entities";
			dbf.setFeature(FEATURE, false);
			FEATURE = "http://xml.org/sax/features/external-parameter-entities";
			dbf.setFeature(FEATURE, false);
			FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
			dbf.setFeature(FEATURE, false);
			
			/*
			 * disable XInclude and entity reference expansion as well
			 */
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);

			documentBuilder = dbf.newDocumentBuilder();
			documentBuilder.parse(xmlFile);
			isSafe = true;
			return isSafe;
		}
		catch(Exception ex) {
			out.log(Level.SEVERE,"XML is not safe to parse. "+ex.getMessage()+" File Name : "+xmlFile.getName());
			throw ex;
		}

	}
}
