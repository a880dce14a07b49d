/*
 * Builds a license expiry notice for the UI, works out scheduler and automation limits from
 * license properties read through LicenseMgr, and applies uploaded license files. Applying a file
 * goes through upgradeLicense, which checks a file in the server's bin/license directory against
 * the current license and copies it in on success. upgradeAD360License pulls a bundled component
 * license out of a combined file and passes its file name to upgradeLicense. In a cluster,
 * applyLicenseInClusterNodes broadcasts the license file's name, bytes and hash as an
 * APPLY_LICENSE message, while applyLicenseInNode applies a license locally, trying the bundle
 * route when the direct route fails. handleParentAppLicense stores and applies a parent
 * application license and refreshes promotional components.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterWideChangeHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.o365.server.admin.ManageLicenseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Mostly static helpers; only the two limit methods need the shared instance from getInstance.
 */
public class LicenseUtil {

	/**
	 * Created lazily by getInstance and never reset.
	 */
	private static LicenseUtil handler= null;
	
	public static LicenseUtil getInstance() {		
		// Holding the class lock across the null check and the creation means concurrent first
		// callers all get the same instance.
		synchronized(LicenseUtil.class) {
			if(handler == null) {
				handler = new LicenseUtil(); 
			}
		}
		return handler;		
	}
	
	public static final String ORCHESTRATION = "Orchestration";
	public static  String MODULE_AUTOMATION = "admp.auto.automation.text.automation";
	/**
	 * Floor for the automation limit: a licensed count below this is replaced by it.
	 */
	private static int BASE_AUTOMATION_COUNT = 700;
	private static int BASE_SCHEDULER_COUNT = 700;
	public static String AUTOMATION = "Automation";
	private static Logger logger = Logger.getLogger("default");
	public static String HIGHER_VERSION = "admp.license.text.professional";
	public static String ADD_ON_LICENSE = "admp.license.text.add_on";
	public static String WORKFLOW_REQUESTER = "WorkflowRequester";
	public static String WORKFLOW = "Workflow";
    public static String ACCESS_CERTIFICATION = "AccessCertification";
    public static String RISK_ASSESSEMENT = "RiskAssessment";
    public static String NUMBEROF_WFREQUESTER_DEFAULT_VALUE = "unlimited";

    /**
     * Returns a table with "message" and "daysToExpire". A free edition is always reported as
     * expired with 0 days. Both entries are put only at the end of the try block, so any
     * exception, such as an unparseable date, leaves the table empty.
     */
    public static Hashtable checkForLicenseExpiryMessage(AdventNetResourceBundle rb){
		Hashtable licenseExpiryProps=new Hashtable();
		String licenseExpiryMessage ="";
		int daysToExpire=0;
		try
		{
			String expiryDate = LicenseMgr.getInstance().getLicenseProperty("UserInfo", "expiryDate");
			// The expiry property is expected as year, month and day separated by spaces.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy MM dd");
			if(LicenseMgr.getInstance().isFreeEdition())
			{
				licenseExpiryMessage=rb.getString("server.util.LicenseUtil.your_license_got_expired");
				daysToExpire=0;
			}
			else
				if(!expiryDate.equalsIgnoreCase("never")){
					Date dt=sdf.parse(expiryDate);
					long expiryTime = dt.getTime();
					long currentTime = System.currentTimeMillis();
					// Both times are cut down to whole days since the epoch before subtracting, so
					// partial days are dropped: current time at hour 100 (day 4) and expiry at
					// hour 170 (day 7) give 3 days, though 70 hours remain.
					int hr1=(int)(currentTime/3600000);
					int hr2=(int)(expiryTime/3600000);
					int day1=hr1/24;
					int day2=hr2/24;
					daysToExpire=(day2-day1);
					// A past date is clamped to 0, so it shares the zero case with a license that
					// expires today.
					if(daysToExpire<0)
						daysToExpire=0;
					// The 30l literal makes the product a long; 30*24*60*60*1000 is 2,592,000,000,
					// which would overflow an int. A registered license within 30 days of expiry,
					// or already past it, gets either the expires-today text or the days-left
					// text.
					if((LicenseMgr.getInstance().isRegisteredEdition())&&((System.currentTimeMillis() + 30l*24*60*60*1000) >= expiryTime))
					{
						if(daysToExpire==0)
						{
							licenseExpiryMessage=rb.getString("ads.header.tab_component.license.license_going_to_expire_today");
						}
						else
						{
							licenseExpiryMessage=MessageFormat.format(rb.getString("admp.ad_deleg.license_expire_message"),new Integer(daysToExpire));	
						}
					}
					else if((LicenseMgr.getInstance().isTrailEdition())&&(daysToExpire>0)&&(daysToExpire<30)&&(daysToExpire>15)){
						licenseExpiryMessage="Purchase Now";	
					}
					else if((LicenseMgr.getInstance().isTrailEdition())&&(daysToExpire>0)&&(daysToExpire<15))
					{
						// A trial with 1 to 14 days left gets the evaluation countdown message.
						licenseExpiryMessage=MessageFormat.format(rb.getString("admp.ad_deleg.license_evaluation_expire_message"),new Integer(daysToExpire));
					}
					else if((System.currentTimeMillis()>expiryTime)||(daysToExpire==0))
					{
						licenseExpiryMessage=rb.getString("server.util.LicenseUtil.your_license_got_expired");
					}
				}
				else if(expiryDate.equalsIgnoreCase("never")){
					
					// With a never-expiring license the notice comes from the "AMS" "Expiry"
					// property in yyyy-MM-dd form; null or "false" leaves the message empty, and
					// daysToExpire stays 0 in this branch.
					String amsExpiry = LicenseMgr.getInstance().getLicenseProperty("AMS", "Expiry");
					if(amsExpiry!=null && !amsExpiry.equalsIgnoreCase("false")) {
				    
				    SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
				    Date amsExpiryDate = sd.parse(amsExpiry);
				 	
				 	Date currentDate = new Date();
		            long diff = amsExpiryDate.getTime() - currentDate.getTime();
		            // Integer division truncates toward zero, so 36 hours left gives 1 day, and 12
		            // hours past gives 0, which shows the expires-today text; the expired text
		            // appears only after a full day has passed.
		            long days = diff / (1000 * 60 * 60 * 24);
		                
		            if(days>0 && days<30) {
		            	licenseExpiryMessage = MessageFormat.format(rb.getString("ads.license_expiry.ui_alert.yet_to_expire"),new Long (days));
		            }
		            else if(days<0) {
		            	licenseExpiryMessage = rb.getString("ads.license_expiry.ui_alert.expired");;
		                }
		            else if(days==0) {
		            	licenseExpiryMessage = rb.getString("ads.license_expiry.ui_alert.expires_today");
		                }
					}
				}
			
			licenseExpiryProps.put("message", licenseExpiryMessage);
			licenseExpiryProps.put("daysToExpire", new Integer(daysToExpire));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
		}
		return licenseExpiryProps;
	}
		
	/**
	 * Uses the licensed scheduler count if it is at least the base of 700, otherwise 700, and adds
	 * 100 per help desk user. For example, "1000" with 2 users gives 1200, and "300" with 2 users
	 * gives 900.
	 */
	public long getMaxAllowedSchedulersCount(){
		Long allowedSchedulersCount=0L;
		String propValue=LicenseMgr.getInstance().getLicenseProperty("Scheduler","NumberOfSchedulers");
		try {
		    // Long.parseLong throws NumberFormatException for a null or non-numeric property, so a
		    // missing value falls back to the base count.
		    allowedSchedulersCount = Long.parseLong(propValue);
		} catch(NumberFormatException e) {
		    allowedSchedulersCount = 0L;
		}
		
		if(allowedSchedulersCount != null && allowedSchedulersCount >= BASE_SCHEDULER_COUNT){
		    return allowedSchedulersCount + getHDTCount() * 100L; 
		}
		return BASE_SCHEDULER_COUNT + getHDTCount()*100L;
	}
	
	 /**
	  * Same rule as the scheduler limit, using the NumberOfAdditionalAutomation property and the
	  * automation base of 700.
	  */
	 public long getMaxAllowedAutomationsCount() {
	        Long allowedAutomationsCount = 0L;
	        String propValue = LicenseMgr.getInstance().getLicenseProperty("Automation", "NumberOfAdditionalAutomation");
	        try {
	            allowedAutomationsCount = Long.parseLong(propValue);
	        } catch (NumberFormatException e) {
	            allowedAutomationsCount = 0L;
	        }

	        if (allowedAutomationsCount != null && allowedAutomationsCount >= BASE_AUTOMATION_COUNT) {
	            return allowedAutomationsCount + getHDTCount() * 100L;
	        }
	        return BASE_AUTOMATION_COUNT + getHDTCount() * 100L;
	    }
	    
	/**
	 * A null or empty property counts as 0, "unlimited" in any case becomes -1, and non-numeric
	 * text becomes 0. The limit methods multiply this value by 100.
	 */
	public static Long getHDTCount(){
	    Long count = 0L;
	    String noOfUsers=LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers", "NumberOfUsers");

        try {
            if(noOfUsers == null || noOfUsers.equalsIgnoreCase("")){
                noOfUsers = "0";
            }
            if (!noOfUsers.equalsIgnoreCase("unlimited")) {
                count = Long.parseLong(noOfUsers);
            } else
                count = -1L;

        } catch(NumberFormatException e) {
            count = 0L;
        }
	    
	    return count;
	}
	
	/**
	 * Returns null when the file has no ADManager Plus component, the upgradeLicense status when
	 * it has one, and the invalid-file message if parsing or extraction throws.
	 */
	public static String upgradeAD360License(AdventNetResourceBundle rb,String licensePath){
		String upgradeStatus = null;
		try {
			LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
			if(xmlParser.isComponentPresent("CalvoDex ADManager Plus")) {
				logger.log(Level.INFO, "AD360 License : ADMP License is available! Going to upgrade ADMP");
				String admpLicense = xmlParser.getComponentLicense("CalvoDex ADManager Plus");
				LicenseManager	licenseManager = new LicenseManager("CalvoDex ADManager Plus",admpLicense);
				String licenseFileLocation = licenseManager.getLicenseFileLocation();
				// Only a backslash is treated as the separator; if there is none, lastIndexOf
				// returns -1 and the whole location is used as the name.
				String licenseFileName = licenseFileLocation.substring(licenseFileLocation.lastIndexOf("\\") + 1);
				upgradeStatus = upgradeLicense(rb,licenseFileName);
			}
		} catch(Exception e){
			e.printStackTrace();
			upgradeStatus = rb.getString("admp.layout.license.upgrade.statmsg_pls_enter_valid_license_file");
		}
		return upgradeStatus; 
	}
	
	   /**
	    * fileName is resolved under server.dir/bin/license and checked against the license in
	    * server.dir. On success the file is copied in, the licenseType system property is updated,
	    * and tenant and RMP license handling run. The return value is never null, because every
	    * path, including the catch, sets a resource message.
	    */
	   public static String upgradeLicense(AdventNetResourceBundle rb,String fileName) {
	        String upgradestatus = null;
	        String productHomeDir = System.getProperty("server.dir");
	        try {
	            String existing_license_dir = productHomeDir + File.separator;
	            String new_license_dir = productHomeDir + File.separator + "bin" + File.separator + "license" + File.separator + fileName;
	            String prodpath = "lib";
	            // The license directory is set to lib before any of the validation objects are
	            // created or used.
	            LUtil.setLicenseDir(prodpath);
	            CMDClass cmd = new CMDClass();
	            boolean success = false;
	            Wield w = Wield.getInstance();
	            Validation valid = Validation.getInstance();
	            // The first user listed in the new file is used for validation; an empty list
	            // throws and ends in the not-applied-properly message.
	            String user = (String) cmd.getUserList(new_license_dir).elementAt(0);
	            success = w.doValidation(existing_license_dir, user, new_license_dir,
	                    false, true);
	            // Read after doValidation and used only on the failure path, to name the product
	            // the rejected file belongs to.
	            String prodName = valid.getProductName();
	            if (success) {
	                valid.copyLicenseFile(existing_license_dir, new_license_dir);
	                w.validateInvoke("AdventNet CalvoDex ADManager Plus");
	                upgradestatus = rb.getString("admp.layout.license.upgrade.statmsg_license_upgraded_successfully");
	                System.setProperty("licenseType", Validation.getInstance().getUserType());
	                ManageLicenseHandler.manageTenants(null);
	                LicenseMgr.getInstance().setRMPLicense();
	            } else {
	                w.validateInvoke("AdventNet CalvoDex ADManager Plus");
	                // An empty name, or this product's own name, gives the generic invalid-file
	                // message; any other product's name is inserted into the message.
	                if (prodName == null || prodName.equalsIgnoreCase("") || prodName.equalsIgnoreCase("AdventNet CalvoDex ADManager Plus")) {
	                    upgradestatus = rb.getString("admp.layout.license.upgrade.statmsg_pls_enter_valid_license_file");
	                } else {
	                    upgradestatus = MessageFormat.format(rb.getString("admp.layout.license.upgrade.statmsg_invalid_license_file"), prodName);
	                }
	            }
	        } catch (Exception ex) {
	            upgradestatus = rb.getString("admp.layout.license.upgrade.statmsg_pls_license_not_applied_properly");
	            logger.log(Level.WARNING, "Exception while applying the license file ", ex);
	        }
	        return upgradestatus;
	    }


	/**
	 * Does nothing unless clustering is enabled; a null path defaults to lib/AdventNetLicense.xml
	 * under server.dir. Failures are only printed, and the stream is closed in the finally block.
	 */
	public static void applyLicenseInClusterNodes(String licensePath) {
	    if (ClusterUtil.isClusteringEnabled()) {
		FileInputStream fis = null;
		try {
		    if (licensePath == null) {
			licensePath = System.getProperty("server.dir") + File.separator + "lib"+ File.separator + "AdventNetLicense.xml";
		    }
		    File licenseFile = new File(licensePath);
		    fis = new FileInputStream(licenseFile);
		    // The buffer is sized from available() and filled with a single read.
		    byte[] bytes = new byte[fis.available()];
		    fis.read(bytes);
		    HashMap<String, Object> licenseData = new HashMap<String, Object>();
		    licenseData.put("FILE_NAME", licenseFile.getName());
		    licenseData.put("LICENSE_FILE", bytes);
		    licenseData.put("LICENSE_FILEHASH", FileManager.getFileHash(licenseFile));

		    ClusterWideChangeHandler.castMessage("APPLY_LICENSE", licenseData, false);

		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    com.calvodex.ads.fw.common.util.CommonUtil.closeSilently(new AutoCloseable[]{fis});
		}
	    }
	}
	
	/**
	 * Does nothing when licensePath is null. Otherwise it tries licenseFileName directly and then,
	 * if that fails, the bundled-component route on licensePath. LicenseMgr.resetValues and the
	 * help desk auth update run afterwards whether or not either attempt succeeded.
	 */
	public static void applyLicenseInNode(String licensePath, String licenseFileName) {
		try {
		String upgradestatus = null;
		if (licensePath != null) {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		    upgradestatus = upgradeLicense(rb,licenseFileName);
		    String successStatus = rb.getString("admp.layout.license.upgrade.statmsg_license_upgraded_successfully");
		    // Success is detected by comparing the localized status text, which works because
		    // upgradeLicense never returns null.
		    if (!upgradestatus.equals(successStatus)) {
				String ad360licneseStatus = upgradeAD360License(rb,licensePath);
				if (successStatus.equals(ad360licneseStatus)) {
		    		upgradestatus = successStatus;
				}
			}
			LicenseMgr.resetValues();
			HDTApi.getInstance().updateAuthObject();
		}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A parent license string embedded in the file is stored directly. Otherwise the file is
	 * searched for the parent app's product license; if that succeeds, the whole uploaded file is
	 * stored, and if it throws, the stored parent file is purged and promotions are refreshed.
	 */
	public static void handleParentAppLicense(String licenseFile,JSONObject licneseDetails){
	    try{
	                boolean isParentAppLicense = false;
	                LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFile);
	                String parentAppLicense = xmlParser.getParentAppLicense();
	                if (parentAppLicense != null && !"".equals(parentAppLicense)) {
	                    isParentAppLicense = true;
	                    LicenseManager.storeParentAppLicense(parentAppLicense);
	                } else {
	                    try {
	                        // The configured parent app name is used if there is one; otherwise
	                        // the DEFAULT_LIC_PARENT_APP product parameter is used.
	                        String parentApp = (com.calvodex.ads.fw.common.util.CommonUtil.getParentAppName() != null) ? com.calvodex.ads.fw.common.util.CommonUtil.getParentAppName() : com.calvodex.ads.fw.common.util.CommonUtil.getProductParamValue("DEFAULT_LIC_PARENT_APP");
	                        parentAppLicense = xmlParser.getProductLicense(parentApp);
	                     // Parent app license is present in the uploaded license
	                        isParentAppLicense = true;
	                      // store the parent app license file that has been uploaded by the user
	                     // which is same as the parent application license
	                        LicenseManager.storeParentAppLicense(new File(licenseFile));
	                    } catch (Exception e) {
	                     // If parent license is not yet configured, and user upgrades with a license which does not contain any parent app license,
	                      // we have to purge the existing parent app license file since all promotional license in it have to be removed
	                     LicenseManager.purgeParentAppLicenseFile();
	                        // On this path isParentAppLicense stays false, so promotions are
	                        // refreshed only here and not again below.
	                        LicensePromotionHandler.updatePromotionComponents(true, licneseDetails);
	                    }
	                }
	             // If isParentAppLicense is true, then it means the user is either first installing a parent app license or is upgrading
	            // an existing parent app license to a new version.
	            if (isParentAppLicense) {
		                // Runs only after one of the store calls above, so the newly stored
		                // license is the one that gets applied.
		                LicenseManager.applyParentAppLicense();
		                LicensePromotionHandler.updatePromotionComponents(true, licneseDetails);
		            }
		        } catch(Exception e) {
		            e.printStackTrace();
		    }
		}

}
