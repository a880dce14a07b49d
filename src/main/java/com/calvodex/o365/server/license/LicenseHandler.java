/*
 * Reads the installed license's component details to derive user, technician, tenant and backup
 * add-on limits, builds the header banner status for expiry and AMS warnings, and installs new
 * license files. An uploaded file is copied under the server's license directory, parsed once with
 * a restricted XML parser, matched to a supported product name and applied through the framework
 * LicenseManager. The parent-app license is then handled, and the file is broadcast to cluster
 * nodes. Before applying, the previous license name and type are read from the unqualified
 * LicenseManager, because later steps compare them to decide on technician, Enterprise and
 * auth-object changes. Count methods return -1 for unlimited and fall back to 0 or -1 when the
 * details cannot be read.
 */
package com.calvodex.o365.server.license;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.clustering.M365ClusterUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.integration.RMPIntegrationHandler;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

    /**
     * Sentinel text a component count may hold instead of a number; it is always compared
     * case-insensitively, and callers receive -1 (or the string itself, in the add-on JSON) in its
     * place.
     */
    public static final String UNLIMITED = "unlimited";
    public static String productName;
    public static String licenseName = null;

    /**
     * Only the framework license code "R" counts as purchased; trial "T", free "F" or any other
     * code returns false.
     */
    public static boolean isLicensePurchased() {
        return "R".equals(com.calvodex.ads.fw.license.LicenseManager.getLicenseCode());
    }

    /**
     * Picks a user component and a domain component, then reads the count from the user component;
     * -1 means unlimited and 0 means the details could not be read or neither component exists.
     */
    public static Long getUserLicenseCount() {
        try {
            JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
            // May be null; it is dereferenced only in the ADManager Plus branch, where a null code
            // throws and the method returns 0.
            String licenseCode = licenseDetails.optString("LICENSE_TYPE_CODE", null);
            JSONObject componenetDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            JSONObject userComponent = null;
            String userComponenetName = null, domainComponenetName = null;
            // When both Mailboxes and Users are present, Users wins because it is checked second;
            // e.g. Users {"NumberOfUsers":"500"} plus Tenants yields 500.
            if (componenetDetails.has("Mailboxes")) {
                userComponenetName = "Mailboxes";
            }
            if (componenetDetails.has("Users")) {
                userComponenetName = "Users";
            }
            // Only the first domain-style component found is used, in the order CloudDirectory,
            // Domains, Tenants; its presence alone matters, not its count.
            if (componenetDetails.has("CloudDirectory")) {
                domainComponenetName = "CloudDirectory";
            }
            else if(componenetDetails.has("Domains")) {
                domainComponenetName = "Domains";
            }
            else if(componenetDetails.has("Tenants")) {
                domainComponenetName = "Tenants";
            }
            if (userComponenetName != null && domainComponenetName != null) {
                // Each component value is itself a JSON string, so it is parsed again before the
                // "NumberOf"+name key is read; a non-numeric, non-"unlimited" value throws and
                // ends in 0.
                userComponent = new JSONObject(componenetDetails.optString(userComponenetName, null));
                if (UNLIMITED.equalsIgnoreCase(userComponent.optString("NumberOf"+userComponenetName, null))) {
                    return -1L;
                }
                return userComponent.getLong("NumberOf"+userComponenetName);
            }
            else if(domainComponenetName != null){
                if (ProductHandler.productName.equalsIgnoreCase("CalvoDex ADManager Plus") && licenseCode.equalsIgnoreCase("F")) {
                    JSONObject licenseObject = new JSONObject(componenetDetails.optString("ADMgmt",null));
                    return licenseObject.getLong("NumberOfUsers");
                }
                return -1L;
            }
            //couldn't find domainComponent returning users component
            else if (userComponenetName != null) {
                userComponent = new JSONObject(componenetDetails.optString(userComponenetName, null));
                if (UNLIMITED.equalsIgnoreCase(userComponent.optString("NumberOf"+userComponenetName, null))) {
                    return -1L;
                }
                return userComponent.getLong("NumberOf"+userComponenetName);
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return 0L;
    }

    /**
     * Returns the help-desk technician limit: the HelpDeskUsers count, -1 for unlimited or a
     * Log360 license, 3 for a trial, otherwise 0.
     */
    public static Long purchasedTechniciansCount() {
        try {
            JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
            String licenseCode = licenseDetails.optString("LICENSE_TYPE_CODE", null);
            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            JSONObject properties = null, userComponent = null;
            // Called only for its side effect on the unqualified LicenseManager before its static
            // licenseName field is read below.
            LicenseManager.getInstance();
            if (componentDetails.has("HelpDeskUsers")) {
                userComponent = new JSONObject(componentDetails.optString("HelpDeskUsers", null));
                String technicians = userComponent.optString("NumberOfUsers", null);
                // If HelpDeskUsers lacks NumberOfUsers, technicians is null, the call throws, and
                // the catch leads to 0.
                if (technicians.equalsIgnoreCase("unlimited")) {
                    return -1L;
                }
                return userComponent.getLong("NumberOfUsers");
            }
            if ("Log360".equals(LicenseManager.licenseName)) {
                return -1L;
            }
            // A trial without a HelpDeskUsers component still gets a fixed allowance of three
            // technicians.
            if(licenseCode.equalsIgnoreCase("T")){
                return 3L;
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return 0L;
    }
    
    /**
     * Returns null when no O365BackupAddon component exists; otherwise TYPE is MAILBOX or TENANT
     * and COUNT is a number or the string "unlimited".
     */
    public static JSONObject getBackupAddonLicenseCount() {
        JSONObject addonLicenseCountAndType = new JSONObject();
        try {
            JSONObject componentDetails = com.calvodex.ads.fw.license.LicenseManager.getComponentDetails();
            if (!componentDetails.has("O365BackupAddon")) {
        		return null;
        	}
            JSONObject addonComponent = new JSONObject(componentDetails.getString("O365BackupAddon"));
            if (!componentDetails.has("O365BackupAddon")) {
                return null;
            }
            else {
            	// Mailbox counts take precedence; an add-on with neither key yields an empty
            	// object rather than null.
            	if (addonComponent.has("NumberOfMailboxes")) {
            		addonLicenseCountAndType.put("TYPE", "MAILBOX");
            		if (UNLIMITED.equalsIgnoreCase(addonComponent.optString("NumberOfMailboxes", null))) {
            			addonLicenseCountAndType.put("COUNT", UNLIMITED);
            		}
            		else {
            			addonLicenseCountAndType.put("COUNT", addonComponent.getLong("NumberOfMailboxes"));
            		}
            	}
            	else if (addonComponent.has("NumberOfTenants")) {
            		addonLicenseCountAndType.put("TYPE", "TENANT");
            		if (UNLIMITED.equalsIgnoreCase(addonComponent.optString("NumberOfTenants", null))) {
            			addonLicenseCountAndType.put("COUNT", UNLIMITED);
            		}
            		else {
            			addonLicenseCountAndType.put("COUNT", addonComponent.getLong("NumberOfTenants"));
            		}
            	}
            	return addonLicenseCountAndType;
            }
        } catch (JSONException e) {
        	out.log(Level.SEVERE, "Exception in getBackupAddonLicenseCount -> ", e);
        }
        return addonLicenseCountAndType;
    }

    /**
     * Unlike the user count, every failure or missing component here returns -1, which callers
     * read as unlimited tenants.
     */
    public static Long getTenantLicenseCount() {
        try {
            JSONObject componenetDetails = com.calvodex.ads.fw.license.LicenseManager.getComponentDetails();
            JSONObject userComponent = null;
            if (componenetDetails.has("Domains")) {
                userComponent = new JSONObject(componenetDetails.optString("Domains", null));
                // ADManager Plus is treated as unlimited whatever NumberOfDomains says; e.g. "10"
                // still returns -1 for that product.
                if (UNLIMITED.equalsIgnoreCase(userComponent.optString("NumberOfDomains", null)) || ProductHandler.productName.contains("ADManager Plus")) {
                    return -1L;
                }
                return userComponent.getLong("NumberOfDomains");
            }
            else if(componenetDetails.has("Tenants")) {
                userComponent = new JSONObject(componenetDetails.optString("Tenants", null));
                if (UNLIMITED.equalsIgnoreCase(userComponent.optString("NumberOfTenants", null))) {
                    return -1L;
                }
                return userComponent.getLong("NumberOfTenants");
            }
            //couldn't find domain component returning the default
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return -1L;
    }

    /**
     * Applies without the automatic user re-management step.
     */
    public static void applyLicense(com.calvodex.ads.fw.license.LicenseManager licenseManager, String productName) throws Exception {
    	applyLicense(licenseManager, productName, false);
    }

    /**
     * Validates and installs the license, then brings technicians, log forwarding, templates,
     * managed users, integrations, stored parameters, schedules and caches in line with it; any
     * failure is logged and rethrown as a plain Exception carrying only the message.
     */
    public static void applyLicense(com.calvodex.ads.fw.license.LicenseManager licenseManager, String productName, boolean manageAutomatically) throws Exception {
        try {
            LicenseManager.getInstance();
            // The old name and type must be captured before applyLicense and updateLicenseDetails,
            // since those refresh these static fields and the later comparisons need the prior
            // values.
            String oldLicenseName = LicenseManager.licenseName;
            LicenseManager.getInstance();
            String oldLicenseType = LicenseManager.licenseType;
            licenseManager.isValidateLicense();
            licenseManager.applyLicense();
            LicenseManager.getInstance().updateLicenseDetails();
            // Moving away from a Log360 license disables the technicians created for SSO before
            // the normal technician re-management runs.
            if (oldLicenseName.equals("Log360")) {
                LicenseManager.getInstance();
                if (!LicenseManager.licenseName.equals("Log360")) {
                    ManageLicenseHandler.disableAllTechniciansCreatedForSSO();
                }
            }
            ManageLicenseHandler.manageTechnicians();
            
            LogForwardHandler.updateLicenseDetails();
            NotificationTemplateHandler.reinitCache();
            
            try {
                // Users are re-managed only when a finite limit is now below the number already
                // managed; e.g. a limit of 100 with 120 managed triggers it, while -1 never does.
                if (manageAutomatically) {
                    Long userLicenseCount = LicenseHandler.getUserLicenseCount();
                    if (userLicenseCount != -1 && userLicenseCount < ManageLicenseHandler.getManagedUsersCount()) {
                        ManageLicenseHandler.manageAllUsers(null);
                    }
                }
            } catch (IllegalStateException ise) {
                out.log(Level.INFO, "IllegalStateException while manage automatically for integrated products.. " + ise.getMessage(), ise);
            }

            //For products integrated with RMP
            RMPIntegrationHandler.manageLicense();

            //On updating the expiry date, sent expiry mail value has to be reset.
            com.calvodex.ads.fw.license.LicenseManager.resetSentExpiryMail();
            
            String tableName = "ADSProductParams";
            // The last slot is a placeholder: for any code other than "F" it becomes EXPIRY_DATE
            // so the stored expiry is removed, while a free license keeps it.
            String[] deleteParams = {"DEMO_REQUEST_LATER_TIME", "PRICE_QUOTE_LATER_TIME", "EXTEND_TRIAL_LATER_TIME", ""};
            if (!com.calvodex.ads.fw.license.LicenseManager.getLicenseCode().equals("F")) {
                deleteParams[deleteParams.length - 1] = "EXPIRY_DATE";
            }
            LicenseManager.getInstance();
            // Runs only on a transition into Enterprise, not on reapplying Enterprise: alert
            // flags, per-user LICENSE_MANAGED params and license schedules are cleared after every
            // user is managed, and the patch update scheduler is turned off.
            if ("Enterprise".equals(LicenseManager.licenseType) && !"Enterprise".equals(oldLicenseType)) {
                List<String> params = new ArrayList<String>();
                params.add("LICENSE_EXPIRY_ALERT_ENABLED");
                params.add("LICENSE_USAGE_ALERT_ENABLED");
                ProductHandler.removeParams(params, null, null);
                ManageLicenseHandler.manageAllUsers(null);
                ProductHandler.removeParamForAll("LICENSE_MANAGED");
                ManageLicenseHandler.deleteAllLicenseMgmtSchedules();
                ProductHandler.updateRUManager(false);
                SchedulerUtil.disableScheduler("PatchUpdateSchedule");
            } else {
                SchedulerUtil.enableScheduler("PatchUpdateSchedule");
            }
            CommonUtil.removeProductParams(CommonUtil.getProductId(), deleteParams);
            Office365Handler.updateAccountsCache();
            LicenseManager.getInstance();
            // A changed license name is compared case-insensitively; when it differs, the HDT auth
            // objects of every AaaUser row are rebuilt.
            if (!oldLicenseName.equalsIgnoreCase(LicenseManager.licenseName)) {
                //license name changed: rebuild the auth objects of all AaaUser accounts
                List<Long> accounts = DBUtil.getColumnValuesAsArray("AaaUser", "USER_ID", (Criteria) null);
                HDTAuthObject.reinitHDTAuthObject(accounts);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while upgrading the license file ", e);
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Copies the browsed file into user.dir/license, upgrades from that copy and only then sends
     * it to cluster nodes, so a failed local upgrade throws before anything is broadcast.
     */
    public static void upgrade(JSONObject browsedLicenseObject) throws Exception{
    	String serverHome = System.getProperty("user.dir");
        String directory = new String(serverHome + File.separator + "license");
        String licenseFileDir = storeFile(browsedLicenseObject, directory);
        upgrade(licenseFileDir);
        applyLicenseInClusterServers(new File(licenseFileDir));
    }

    /**
     * The restricted XML parse runs first and throws on a rejected file, so the license parser
     * only sees files that passed it; the parent-app license is processed after the product
     * license has been applied.
     */
    public static void upgrade(String licenseFileDir) throws Exception {
        try {
        	isXmlSafe(new File(licenseFileDir));
            LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileDir);
            String productName = getProductName(xmlParser);
            String productLicense = xmlParser.getProductLicense(productName);
            com.calvodex.ads.fw.license.LicenseManager licenseManager = new com.calvodex.ads.fw.license.LicenseManager(productName, productLicense);
            applyLicense(licenseManager, productName);
            // ParentApp License
            handleParentAppLicense(licenseFileDir);
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while upgrading the license file ", e);
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Sends the file bytes with OPERATION APPLY_LICENSE and the file name to all nodes, only when
     * the FAILOVER_LB_RP feature is configured; errors are logged and not thrown, so the local
     * upgrade stands regardless.
     */
    public static void applyLicenseInClusterServers(File licenseFile){
	    FileInputStream fis = null;
	    try{
	    	if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
			    fis = new FileInputStream(licenseFile);
			    byte[] bytes = new byte[fis.available()];
			    fis.read(bytes);
			    HashMap<String, Object> licenseData = new HashMap<String, Object>();
			    licenseData.put("OPERATION","APPLY_LICENSE");
			    licenseData.put("FILE_NAME",licenseFile.getName());
			    licenseData.put("LICENSE_FILE",bytes);
			    M365ClusterUtil.sendMessageToAllNodes(licenseData);
	    	}
	    }catch(Exception e){
	    	out.log(Level.SEVERE,"Exception while applyLicenseInClusterNodes"+e.getMessage(),e);
	    }finally{
	    	CommonUtil.closeSilently(fis);
	    }
    }

    /**
     * Expects the "FILE" key to hold a java.io.File; the copy keeps its name, overwrites any file
     * of that name in the directory, and its absolute path is returned.
     */
    private static String storeFile(JSONObject browsedLicenseObject, String directory) throws Exception {
        FileOutputStream fOut = null;
        try {
            File file = (File) browsedLicenseObject.get("FILE");
            String fileName = file.getName();
            File saveDir = new File(directory);
            if (!saveDir.exists()) {
                // Parent directories are created on first use, so a fresh install without a
                // license folder still works.
                saveDir.mkdirs();
            }
            File saveFile = new File(directory + File.separator + fileName);
            fOut = new FileOutputStream(saveFile);
            fOut.write(Files.readAllBytes(file.toPath()));
            return saveFile.getAbsolutePath();
            
        } finally {
            // A close failure is only logged so it cannot hide the returned path or an earlier
            // exception.
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (Exception e) {
                out.log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    public static JSONObject getLicenseMessage() {
        return getLicenseMessage(HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * Builds banner flags: display, plus eLSTATUS (expired), wLSTATUS (expiring), cLSTATUS (trial)
     * or wLSTATUS_AMS (maintenance); demo installs and Enterprise licenses get an empty object.
     */
    public static JSONObject getLicenseMessage(ADSResourceBundle rb) {
    	JSONObject licenseStatus = new JSONObject();
    	try {
    		JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
    		String licenseType = licenseDetails.optString("LICENSE_TYPE",null);
    		if (!CommonUtil.isDemo() && !"Enterprise".equals(licenseType)) {
    			String licenseCode = licenseDetails.optString("LICENSE_TYPE_CODE", null);
    			String expiryDate = licenseDetails.has("EXPIRY_DATE") ? licenseDetails.optString("EXPIRY_DATE", null) : null;
    			//DAYS_TO_EXPIRE -> zero or +ve value if license not expired, -ve value if license expired
    			long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE") : 0L;
    			CommonUtil.isProductIntegrated();
    			// Trials and purchased licenses with a real expiry date take this branch;
    			// purchased "never" licenses, free licenses and other codes fall to the AMS and
    			// free-edition checks below.
    			if ((licenseCode.equals("T") || (licenseCode.equals("R") && !"never".equalsIgnoreCase(expiryDate)))) {
    				//eLSTATUS -> license expired
    				//wLSTATUS -> 0 -> license expires today
    				//wLSTATUS -> 1-15 -> license expires in "x" days
    				if (daysToExpire <= 0) {
    					licenseStatus.put("display", true);
    					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
    					String todaysDate = sdf.format(new Date());
    					// The expiry day counts as expired when today's date formatted as "MMM dd,
    					// yyyy" equals EXPIRY_DATE; with 0 days left but a different date string,
    					// the expires-today warning is shown.
    					if (todaysDate.equals(expiryDate) || daysToExpire < 0) {
    						String temp = licenseCode.equals("T") ? "eval_license_expired_moving_free_edition" : "license_expired_moving_free_edition";
    						licenseStatus.put("eLSTATUS", rb.getString("o365.header.tab_component.license."+temp));
    					}
    					else {
    						String temp = licenseCode.equals("T") ? "eval_license_going_to_expire_today" : "license_going_to_expire_today";
    						licenseStatus.put("wLSTATUS", rb.handleGetObject("o365.header.tab_component.license."+temp, new String[] {String.valueOf(daysToExpire)}));
    					}
    				}
    				else if (0 < daysToExpire && daysToExpire <= 15) {
                        licenseStatus.put("display", true);
    					String temp = licenseCode.equals("T") ? "eval_license_expire_x_days" : "license_going_expire_x_days";
    					temp = rb.handleGetObject("o365.header.tab_component.license."+temp, new String[] {String.valueOf(daysToExpire)});
                        licenseStatus.put("wLSTATUS", temp);
    				}
    				else if(licenseCode.equalsIgnoreCase("T")){
    					licenseStatus.put("cLSTATUS",rb.getString("o365.header.tab_component.trail_edition"));
    				}
    			}
    			else {
    				//wLSTATUS_AMS -> licenses that never expire: warn when the AMS has expired, expires today or expires within 15 days
		            if ("never".equalsIgnoreCase(expiryDate)) {
		            	// For licenses that never expire, the day count tracks AMS; a missing
		            	// count is treated like an expired AMS, and all three messages include the
		            	// customer ID.
		            	if (daysToExpire < 0 || licenseDetails.has("DAYS_TO_EXPIRE") == false) {
		                    licenseStatus.put("display", true);
		                    licenseStatus.put("wLSTATUS_AMS", rb.handleGetObject("o365.header.tab_component.license.ams_license_expired", new String[] {String.valueOf(METrack.getCustomerID())}));
		                }
		                else if(daysToExpire == 0){
		                	licenseStatus.put("display", true);
		                    licenseStatus.put("wLSTATUS_AMS", rb.handleGetObject("o365.header.tab_component.license.ams_license_going_to_expire_today", new String[] {String.valueOf(METrack.getCustomerID())}));
		                }
		                else if (daysToExpire <= 15) {
                            licenseStatus.put("display", true);
		                    licenseStatus.put("wLSTATUS_AMS", rb.handleGetObject("o365.header.tab_component.license.ams_license_going_expire_x_days", new String[] {String.valueOf(daysToExpire), String.valueOf(METrack.getCustomerID())}));
		                }
		            }
		            else if(licenseCode.equals("F")){
		                licenseStatus.put("eLSTATUS", rb.getString("o365.header.tab_component.license.common_license_expired_moving_free_edition"));
		                JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
		                if (componentDetails.has("Users")) {
		                    licenseStatus.put("NumberOfUsersLicensed", new JSONObject(componentDetails.optString("Users",null)).optString("NumberOfUsers"));
		                }
		                licenseStatus.put("display", !(ProductHandler.getProductDefaultLocale().equalsIgnoreCase("ja_JP")));
		            }
    			}
    		}
    	}catch(Exception e) {
    		out.log(Level.FINE,"",e);
    	}
    	return licenseStatus;
    }

    /**
     * An exact match with the product's own name wins at once; otherwise substring matches pick a
     * canonical name, with ADManager Plus overriding earlier picks and the other two only filling
     * an empty choice.
     */
    public static String getProductName(LicenseXMLParser xmlParser) throws Exception {
        String productName = CommonUtil.getProductName();
        JSONArray productNames = xmlParser.getAllProductNames();
        String product = null;
        for (int i = 0; i < productNames.length(); i++) {
            if (productName.equals(productNames.optString(i, null))) {
                product = productName;
                break;
            }
            if (productNames.optString(i, null).contains("M365 Security Plus") && product == null) { //No I18N              
            	product = "M365 Security Plus";
            }
            else if (productNames.optString(i, null).contains("ADManager Plus")) {
                product = "AdventNet CalvoDex ADManager Plus";
            }
            else if (productNames.optString(i,null).contains("Exchange Reporter Plus") && product == null) {
                product = "CalvoDex Exchange Reporter Plus";
            }
        }
        if (product != null) {
            return product;
        }
        // Reached when no listed name matches any supported product, including an empty list.
        throw new Exception("Unsupported product license");
    }
    
    /**
     * Stores either the embedded parent-app license string or, failing that, the whole file when
     * it holds a license for the parent app name, then applies it; every failure is only logged so
     * the product license stays applied.
     */
    public static void handleParentAppLicense(String licenseFile)
	{
		try {
			boolean isParentAppLicense = false;
			String parentAppLicense  = null;
			LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFile);
			parentAppLicense = xmlParser.getParentAppLicense();
			if(parentAppLicense != null && !parentAppLicense.isEmpty())
			{
				isParentAppLicense = true;
				com.calvodex.ads.fw.license.LicenseManager.storeParentAppLicense(parentAppLicense);
			}
			else
			{
				try {
					// The returned value is not used further; this call serves to throw when the
					// file lacks a parent-app product license, which skips the store and apply
					// steps.
					parentAppLicense  = xmlParser.getProductLicense(CommonUtil.getParentAppName());
					isParentAppLicense = true;
					com.calvodex.ads.fw.license.LicenseManager.storeParentAppLicense(new File(licenseFile));
				} catch (Exception e) {
					out.log(Level.INFO, "ParentApp License not found, ",e.getMessage());
				}
			}
			if(isParentAppLicense)
			{
				JSONObject status = com.calvodex.ads.fw.license.LicenseManager.applyParentAppLicense();
				out.log(Level.INFO, "ParentApp License Apply Status: ",status);
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}
    
    /**
	 * To Check xml is Safe to parse
	 * @param xmlFile
	 * @throws Exception
	 */
	public static Boolean isXmlSafe(File xmlFile) throws Exception {
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Boolean isSafe = false;
        String FEATURE = null;
        try {
            // FEATURE holds the name being set so a parser that rejects a feature fails in the
            // same catch.
            FEATURE = "http://apache.org/xml/features/disallow-doctype-decl"; //No i18n
            dbf.setFeature(FEATURE, true);
            FEATURE = "http://xml.org/sax/features/external-general-entities"; //No i18n
            dbf.setFeature(FEATURE, false);
            FEATURE = "http://xml.org/sax/features/external-parameter-entities"; //No i18n
            dbf.setFeature(FEATURE, false);
            FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd"; //No i18n
            dbf.setFeature(FEATURE, false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            // The parsed document is discarded; only whether parsing completes matters.
            documentBuilder.parse(xmlFile);
            isSafe = true;
        } catch (Exception e) {
            out.log(Level.SEVERE, "XML is not safe to parse. " + e.getMessage() + " File Name : " + xmlFile.getName());
            throw e;
        }
        return isSafe;
	  }
}
