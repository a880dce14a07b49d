/*
 * Manages product licenses. It writes an uploaded license to disk and checks it through the
 * licensing library's Wield and Validation singletons, turns the active license into JSON
 * summaries, and stores and hands out a parent application's license to integrated products over
 * their REST APIs. An instance must be used in order: the two-argument constructor saves the file,
 * then isValidateLicense or checkIsLicenseValid fills the validator, wield and existingLicenseFile
 * fields, and only then can applyLicense run. The static helpers keep no state of their own; they
 * read the Wield singleton, the ADSProducts and ADSLicenseExpiration tables, and the parent
 * license file under server.home/conf.
 */
package com.calvodex.ads.fw.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseManager {

	/**
	 * Set only by isValidateLicense or checkIsLicenseValid; applyLicense reads it, so one of those
	 * must run first.
	 */
	private Validation validator = null;
	private Wield wield = null;
	/**
	 * Directory one level above user.dir, set by the validation methods and passed with
	 * newLicenseFile to both doValidation and copyLicenseFile.
	 */
	private String existingLicenseFile = null;
	/**
	 * Absolute path returned by storeToFile in the two-argument constructor; stays null on an
	 * instance built with the no-argument constructor.
	 */
	private String newLicenseFile = null;
	private String componentName = null;

	public static final String LICENSE_ALARM_SCHEDULER_NAME = "LICENSE_ALARM_SCHEDULER_NAME";
	public static final String INSTA_NOTIFICATION_SCHEDULER_NAME = "INSTA_NOTIFICATION_SCHEDULER_NAME";
	public static final String DOWNTIME_NOTIFICATION_SCHEDULER_NAME = "DOWNTIME_NOTIFICATION_SCHEDULER_NAME";

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Leaves every field null, so on such an instance only the static helpers are meaningful.
	 */
	public LicenseManager() throws Exception {
	}

	/**
	 * The license text is written to user.dir/license/CalvoDexLicense.xml. Any earlier file at
	 * that path is overwritten.
	 */
	@SuppressWarnings("resource")
	public LicenseManager(String componentName, String fileContent) throws Exception {
		try {
			String serverHome = System.getProperty("user.dir");
			String directory = new String(serverHome + File.separator + "license");
			String fileName = "CalvoDexLicense.xml";
			newLicenseFile = storeToFile(directory, fileName, fileContent);
			this.componentName = componentName;
		} catch (Exception e) {
			// Only the message is kept, so callers lose the original exception type and stack
			// trace; a message key thrown further down reaches them unchanged.
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * Creates the directory tree when it is absent, writes the text through FileWriter with the
	 * platform default charset, and returns the absolute path of the written file.
	 */
	private String storeToFile(String directory, String fileName, String fileContent) throws Exception {
		BufferedWriter out = null;
		try {
			File saveDir = new File(directory);
			if (!saveDir.exists()) {
				// The result of mkdirs is not checked; if the directory can't be made, the
				// FileWriter below throws and the caller gets the rethrown Exception.
				saveDir.mkdirs();
			}
			File saveFile = new File(directory + File.separator + fileName);
			FileWriter fstream = new FileWriter(saveFile);
			out = new BufferedWriter(fstream);
			out.write(fileContent);
			out.close();
			return saveFile.getAbsolutePath();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			// Closes the writer when write throws before the close in the try; on the normal path
			// this is a second close, which a BufferedWriter ignores.
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, " ", e);
			}
		}
	}

	/**
	 * Returns true or throws, never false. On a failed doValidation it first calls validateInvoke
	 * for the component, then throws the invalid-license message key, which the catch below
	 * rethrows as the message of a plain Exception.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean isValidateLicense() throws Exception {
		try {
			String serverHome = System.getProperty("user.dir");
			existingLicenseFile = serverHome + File.separator + ".." + File.separator;
			CMDClass cmd = new CMDClass();
			wield = Wield.getInstance();
			validator = Validation.getInstance();
			Vector vector = cmd.getUserList(newLicenseFile);
			// Only the first user listed in the new file is checked; an empty list makes elementAt
			// throw, which also ends in the rethrown Exception.
			String user = (String) vector.elementAt(0);
			if (!wield.doValidation(existingLicenseFile, user, newLicenseFile, false, true)) {
				wield.validateInvoke(componentName);
				logger.log(Level.SEVERE, "Invalid License File! Component Name : " + componentName);
				throw new Exception("ads.header.tab_component.license.invalid_license");
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return true;
	}
	
	@SuppressWarnings("rawtypes")
	public boolean checkIsLicenseValid() {
		String serverHome = System.getProperty("user.dir");
		existingLicenseFile = serverHome + File.separator + ".." + File.separator;
		CMDClass cmd = new CMDClass();
		wield = Wield.getInstance();
		validator = Validation.getInstance();
		Vector vector = cmd.getUserList(newLicenseFile);
		String user = (String) vector.elementAt(0);
		return wield.doValidation(existingLicenseFile, user, newLicenseFile, false,true);
	}

	/**
	 * Needs validator, wield and existingLicenseFile from an earlier validation call, and copies
	 * the file before calling validateInvoke for the component.
	 */
	public void applyLicense() throws Exception {
		try {
			validator.copyLicenseFile(existingLicenseFile, newLicenseFile);
			wield.validateInvoke(componentName);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	public String getLicenseFileLocation() {
		return newLicenseFile;
	}

	public String getLicenseComponentName() {
		return componentName;
	}

	/**
	 * Builds the license summary from the Wield singleton. The keys depend on getLicenseCode: F
	 * gives DAYS_TO_EXPIRE -1 and the free-edition key, T adds EXPIRY_DATE and usually a day
	 * count, and R adds the licensee, expiry, contact mail and country. On any exception it logs
	 * and returns what was filled so far, which may be an empty object.
	 */
	public static JSONObject getLicenseDetails() {
		JSONObject licenseDetails = new JSONObject();
		try {
			Wield licenseObj = Wield.getInstance();
			String licenseType = licenseObj.getLicenseTypeString();
			String licenseCode = getLicenseCode();
			String licenseTo = licenseObj.getCompanyName();
			licenseObj.getUserType();
			String productName = licenseObj.getProductName();
			String expiryDate = licenseObj.getEvaluationExpiryDate();
			String licenseMailID = null;
			String licenseFileVersion = licenseObj.getProductVersion();
			String country = null;
			licenseObj.getEvaluationDays();
			String productCategory = licenseObj.getProductCategoryString();
			try {
				// Turns an expiry stored as "yyyy MM dd" into "MMM dd, yyyy". On a parse failure
				// the raw text is kept, so a value such as "never" still reaches the "never"
				// checks below.
				Date date = new SimpleDateFormat("yyyy MM dd").parse(expiryDate);
				expiryDate = new SimpleDateFormat("MMM dd, yyyy").format(date.getTime());
			} catch (Exception ex) {
				logger.log(Level.INFO, "In getLicenseDetails() method. Error occurred while parsing expiryDate: "+expiryDate);
			}
			// getLicenseCode returns only F, T or R, so exactly one of these branches runs.
			if (licenseCode.equals("F")) {
				licenseDetails.put("DAYS_TO_EXPIRE", -1L);
				licenseType = "ads.header.tab_component.license.free_edition";
			} else if (licenseCode.equals("T")) {
				licenseDetails.put("EXPIRY_DATE", expiryDate);
				if(!("never".equalsIgnoreCase(expiryDate))) {
					licenseDetails.put("DAYS_TO_EXPIRE", getDaysToExpire(licenseObj));
				}
				licenseType = "ads.header.tab_component.license.eval_edition";
			} else if (licenseCode.equals("R")) {
				licenseDetails.put("LICENSE_TO", licenseTo);
				if(!("never".equalsIgnoreCase(expiryDate))) {
					licenseDetails.put("DAYS_TO_EXPIRE", getDaysToExpire(licenseObj));
				} else {
					// A registered license without an end date reports days until the AMS expiry
					// instead; this is null when no AMS date can be found.
					licenseDetails.put("DAYS_TO_EXPIRE", getAMSDaysToExpire(licenseObj));
				}
				licenseDetails.put("EXPIRY_DATE", expiryDate);
				try {
					licenseMailID = licenseObj.getModuleProperties("LicenseDetails").getProperty("PrimaryContact");
					country = licenseObj.getModuleProperties("LicenseDetails").getProperty("country");
				} catch (Exception ex) {
					logger.log(Level.INFO, " ", ex);
				}
			}

			// Runs for any license code whose expiry is "never". The AMS date comes from Wield, or
			// else from the LICENSE_ADAPTER implementation, and is parsed as "yyyy-MM-dd", unlike
			// the space-separated evaluation date; an unparseable value is stored as it came.
			if ("never".equalsIgnoreCase(expiryDate)) {
				String amsExpiryDate = licenseObj.getAMSExpiry();
				LicenseAdapter licenseAdapter = (LicenseAdapter) ObjectFactory.getInstance().getImpl("LICENSE_ADAPTER");
				if(amsExpiryDate == null && licenseAdapter != null) {
					amsExpiryDate = licenseAdapter.getAMSExpiryDate(licenseObj);
				}
				try {
					Date date = new SimpleDateFormat("yyyy-MM-dd").parse(amsExpiryDate);
					amsExpiryDate = new SimpleDateFormat("MMM dd, yyyy").format(date.getTime());
				} catch (Exception ex) {
					logger.log(Level.INFO, "In getLicenseDetails() method. Error occurred while parsing AMSExpiryDate: "+amsExpiryDate);
				}
				licenseDetails.put("AMS_EXPIRY_DATE", amsExpiryDate);
			}
			licenseDetails.put("VERSION", CommonUtil.getProductVerion());
			licenseDetails.put("BUILD_NO", CommonUtil.getBuildNumber());
			licenseDetails.put("PRODUCT_NAME", productName);
			licenseDetails.put("LICENSE_TYPE", licenseType);
			licenseDetails.put("LICENSE_TYPE_CODE", licenseCode);
			// Mail ID and country are set only in the R branch; org.json's put with a null value
			// leaves the key out, so these keys are absent for F and T licenses.
			licenseDetails.put("LICENSE_MAIL_ID", licenseMailID);
			licenseDetails.put("COUNTRY", country);
			licenseDetails.put("PRODUCT_CID", CommonUtil.getCustomerId());
			licenseDetails.put("PRODUCT_CATEGORY", productCategory);
			licenseDetails.put("LICENSE_FILE_VERSION", licenseFileVersion);
			JSONObject componentDetails = new JSONObject();
			// Each module's properties are stored as a JSON string under the module name. A
			// SupportType module whose Type equals Premium, ignoring case, adds
			// IS_PREMIUM_SUPPORT_LICENSE; otherwise that key is absent rather than false.
			ArrayList props = licenseObj.getAllModules();
			for (Iterator it = props.iterator(); it.hasNext();) {
				String moduleName = (String) it.next();
				componentDetails.put(moduleName, CommonUtil.getJSONString(licenseObj.getModuleProperties(moduleName)));
				if (moduleName.equalsIgnoreCase("SupportType")) {
					JSONObject supportType = new JSONObject(
							CommonUtil.getJSONString(licenseObj.getModuleProperties(moduleName)));
					if (supportType.optString("Type").equalsIgnoreCase("Premium")) {
						licenseDetails.put("IS_PREMIUM_SUPPORT_LICENSE", true);
					}
				}
			}
			licenseDetails.put("COMPONENT_DETAILS", componentDetails);
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return licenseDetails;
	}

	/**
	 * R and T pass through unchanged; null or any other value, including lowercase codes, becomes
	 * F.
	 */
	public static String getLicenseCode() {
		Wield wield = Wield.getInstance();
		String licenseTypeCode = wield.getUserType();
		if (licenseTypeCode == null || (!licenseTypeCode.equals("R") && !licenseTypeCode.equals("T"))) {
			licenseTypeCode = "F";
		}
		return licenseTypeCode;
	}

	/**
	 * Fetches ADSLicenseExpirySettings together with the ADSProducts row matched on PRODUCT_NAME
	 * and copies the non-null columns of the first settings row. Returns null when there is no
	 * settings row or on any error.
	 */
	public static JSONObject getLicenseExpirySettings(String productName) {
		JSONObject licenseExpirySettings = null;
		try {
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList("ADSLicenseExpirySettings", "ADSProducts"),
					new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));
			if (obj.containsTable("ADSLicenseExpirySettings")) {
				licenseExpirySettings = new JSONObject();
				Row row = obj.getFirstRow("ADSLicenseExpirySettings");
				List<String> columns = row.getColumns();
				for (String col : columns) {
					if (row.get(col) != null) {
						licenseExpirySettings.put(col, row.get(col));
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return licenseExpirySettings;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static JSONObject getComponentDetails() {
		JSONObject licObj = new JSONObject();
		try {
			Wield licenseObj = Wield.getInstance();
			ArrayList props = licenseObj.getAllModules();
			for (Iterator it = props.iterator(); it.hasNext();) {
				String moduleName = (String) it.next();
				licObj.put(moduleName, CommonUtil.getJSONString(licenseObj.getModuleProperties(moduleName)));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return licObj;
	}

	/**
	 * Reads the rows matched on IS_ENABLED true or IS_PRIMARY true, turning each into an object of
	 * its non-null columns keyed by DAYS as a string. Returns null when no row matches or on an
	 * error.
	 */
	public static JSONObject getNotificationInterval() {
		JSONObject notificationInterval = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLicenseExpiration", "IS_ENABLED"), true,
					0);
			c = c.or(Column.getColumn("ADSLicenseExpiration", "IS_PRIMARY"), true, 0);
			DataObject obj = CommonUtil.getPersistence().get("ADSLicenseExpiration", c);
			if (!obj.isEmpty()) {
				notificationInterval = new JSONObject();
				Iterator iterator = obj.getRows("ADSLicenseExpiration");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					JSONObject interval = new JSONObject();
					List<String> columns = row.getColumns();
					for (String col : columns) {
						if (row.get(col) != null) {
							interval.put(col, row.get(col));
						}
					}
					// Two rows with the same DAYS value share a key, so the row read later
					// replaces the earlier one.
					notificationInterval.put(String.valueOf(row.get("DAYS")), interval);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return notificationInterval;
	}

	@SuppressWarnings({ "unchecked" })
	private static long getDaysToExpire(Wield licenseObj) throws Exception {
		Long daysToExpire = licenseObj.getEvaluationDays();
		String expiryDate = licenseObj.getEvaluationExpiryDate();
		String todaysDate = null;
		try {
			Date date = new SimpleDateFormat("yyyy MM dd").parse(expiryDate);
			expiryDate = new SimpleDateFormat("MMM dd, yyyy").format(date.getTime());
			todaysDate = new SimpleDateFormat("MMM dd, yyyy").format(new Date());
		} catch (Exception ex) {
			logger.log(Level.INFO, "In getDaysToExpire() method. Error occurred while parsing expiryDate: "+expiryDate);
		}
		if (expiryDate.equals(todaysDate)) {
			daysToExpire = -1L;
		}
		if (daysToExpire < 0) {
			daysToExpire = -1L;
		}
		return daysToExpire;
	}

	/**
	 * Writes the text as UTF-8 to the path from getParentAppLicenseFile, replacing any existing
	 * file, and returns its canonical path.
	 */
	public static String storeParentAppLicense(String parentLicense) throws Exception {
		File licenseFile = new File(getParentAppLicenseFile());
		FileUtils.writeStringToFile(licenseFile, parentLicense, "UTF-8");
		return licenseFile.getCanonicalPath(); 
	}

	/**
	 * Copies the given file over the parent license path instead of writing text.
	 */
	public static String storeParentAppLicense(File parentLicenseFile) throws Exception {
		File licenseFile = new File(getParentAppLicenseFile());
		FileUtils.copyFile(parentLicenseFile, licenseFile);
		return licenseFile.getCanonicalPath(); 
	}
	
	/**
	 * Returns the product's COMPONENT_NAME, or null when the key is absent or the lookup throws.
	 */
	public static String getProductComponentName(String productName) {
		try {
			JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
			String componentName = productDetails.optString("COMPONENT_NAME", null);
			return componentName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getParentAppComponentName() {
		return getProductComponentName(CommonUtil.getParentAppName());
	}
	
	/**
	 * Builds server.home/conf/<parent app>_License.xml, taking the parent app name from CommonUtil
	 * when set and otherwise from the DEFAULT_LIC_PARENT_APP product parameter, both trimmed. The
	 * path goes through SecurityFileUtil.getFile with the conf directory as its second argument.
	 */
	public static String getParentAppLicenseFile() throws Exception {
		String serverHome = System.getProperty("server.home");
		String parentAppName = CommonUtil.getParentAppName() != null ? CommonUtil.getParentAppName().trim() : CommonUtil.getProductParamValue("DEFAULT_LIC_PARENT_APP").trim();
		String licenseFileName = serverHome + File.separator + "conf" + File.separator + parentAppName + "_License.xml";
		File licenseFile = SecurityFileUtil.getFile(licenseFileName, serverHome + File.separator + "conf" + File.separator);
		return licenseFile.getCanonicalPath();
	}
	
	/**
	 * Returns null when the parent license file does not exist. Otherwise the object holds the raw
	 * file text under PARENT_LICENSE plus, for each ADSProducts row found in the file, that
	 * component's license keyed by product name. An empty ADSProducts table gives an empty object,
	 * and errors are printed and leave the object partly filled.
	 */
	public static JSONObject getParentAppLicense() throws Exception {
		JSONObject license = null;
		try {
			String licenseFileName = getParentAppLicenseFile();
			File licenseFile = new File(licenseFileName);
			if(licenseFile.exists()) {
				license = new JSONObject();
				LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileName);
					DataObject dataObject = CommonUtil.getPersistence().get("ADSProducts", (Criteria)null);
						if(!dataObject.isEmpty()) {
							license.put("PARENT_LICENSE", FileUtils.readFileToString(licenseFile));
							for(Iterator<Row> it = dataObject.getRows("ADSProducts", (Criteria)null); it.hasNext();) {
								Row row = it.next();
								String productName = (String) row.get("PRODUCT_NAME");
								String componentName = (String) row.get("COMPONENT_NAME");
								if (xmlParser.isComponentPresent(componentName)) {
									license.put(productName, xmlParser.getComponentLicense(componentName));
									// The product-name lookup runs only when the component name is
									// not in the file.
									continue;
								}
								if (xmlParser.isComponentPresent(productName)) {
									license.put(productName, xmlParser.getComponentLicense(productName));
								}
							}
						}
			}
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		return license;
	}
	
	/**
	 * Goes through the ADSProducts rows sorted on PRIORITY_ID, skipping products that are not
	 * integrated. A product with an UPGRADE_BUNDLED_LICENSE API gets the whole parent license; any
	 * other gets its own entry through UPGRADE_LICENSE. The result maps each product to "Success"
	 * or a message key, and a failure on one product is recorded without stopping the loop.
	 */
	public static JSONObject applyParentAppLicense() {
		JSONObject status = new JSONObject();
		try {
			
			JSONObject parentAppLicense = getParentAppLicense();
				DataObject dao = CommonUtil.getPersistence().get("ADSProducts", (Criteria)null);
					dao.sortRows("ADSProducts", new SortColumn[] {new SortColumn(new Column("ADSProducts","PRIORITY_ID"), true)});
					if(dao.containsTable("ADSProducts")) {
						Iterator iter = dao.getRows("ADSProducts");
						while(iter.hasNext()) {
							Row r = (Row)iter.next();
							String productName =  (String)r.get("PRODUCT_NAME");
							try {
								if(!CommonUtil.isProductIntegrated(productName)) {
									continue;
								}
								boolean isAPIPresent = RestAPIUtil.checkApiExists(CommonUtil.getProductId(productName), "UPGRADE_BUNDLED_LICENSE");
								// The current product is left out on both paths: this branch
								// requires another product, and the else branch continues on it.
								if(isAPIPresent && !productName.equals(CommonUtil.getProductName())) {
									String responseResult = LicenseManager.applyBundledParentLicense(productName,parentAppLicense.optString("PARENT_LICENSE", null));
									status.put(productName, (responseResult.equalsIgnoreCase("Success") ? responseResult : "ads.header.tab_component.license.invalid_component_license"));
								} else {
									String license = parentAppLicense.optString(productName, null);
									if((productName.equals(CommonUtil.getProductName()) || !parentAppLicense.has(productName)))
										continue;
									String responseResult = LicenseManager.applyProductLicense(productName, license);
									status.put(productName, (responseResult.equalsIgnoreCase("Success") ? responseResult : "ads.header.tab_component.license.invalid_component_license"));
								}
							} catch(Exception e) {
								// Authorization failures get their own key; any other error is
								// recorded as unable to upgrade.
								if(RestAPIUtil.isAuthorizationFailed(e.getMessage())) {
									status.put(productName, "ads.restapi.error.user_not_authorized");
								}
								else {
									status.put(productName, "ads.header.tab_component.license.component_unable_to_upgrade");
								}
							}
						}
					}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Looks up the parent license entry keyed by the product's COMPONENT_NAME; returns null when
	 * that key is absent or on any error.
	 */
	public static String getProductLicense(String productName) {
		try {
			JSONObject parentAppLicense = getParentAppLicense();
			String componentName = getProductComponentName(productName);
			if(!parentAppLicense.has(componentName))
				return null;
			return parentAppLicense.optString(componentName, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same lookup as getProductLicense, answering only whether the key exists; false on any error.
	 */
	public static boolean isProductLicensePresent(String productName) {
		try {
			JSONObject parentAppLicense = getParentAppLicense();
			String componentName = getProductComponentName(productName);
			return parentAppLicense.has(componentName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@SuppressWarnings("unused")
	public static String applyProductLicense(String productName, String license) throws Exception {
		String responseResult = "";
		Long productId = CommonUtil.getProductId(productName);
		Properties params = new Properties();
		params.put("license", license);
		JSONObject parentAppLicense = getParentAppLicense();
		if((parentAppLicense != null && parentAppLicense.has(productName))) {
			params.put("parentAppLicense", parentAppLicense.toString());
		}
		RestAPI api = new RestAPI();
		api.execute(productId, "UPGRADE_LICENSE", params);
		responseResult = api.getResponseText();
		logger.log(Level.INFO, "applyProductLicense("+productName+") : responseResult : "+responseResult);
		return responseResult;
	}
	
	/**
	 * Returns the product's license from the parser only when the product is in the file and
	 * IS_ENABLED is true. Missing PRODUCT_ID, IS_ENABLED or IS_PRIMARY_PRODUCT keys make the JSON
	 * getters throw, which is logged and gives null.
	 */
	public static String getComponentLicense(LicenseXMLParser xmlParser, String productName) throws Exception {
		String componentLicense = null;
		try {
			JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
			productDetails.getLong("PRODUCT_ID");
			Boolean isComponentEnabled = productDetails.getBoolean("IS_ENABLED");
			productDetails.getBoolean("IS_PRIMARY_PRODUCT");
			
			if(xmlParser.isComponentPresent(productName) && isComponentEnabled) {
				componentLicense = xmlParser.getComponentLicense(productName);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in getComponentsLicense:"+e.getMessage());	
		}
		
		return componentLicense;
	}

	/**
	 * Returns an empty string when the lookup throws, and null when the module exists but lacks
	 * the property.
	 */
	public static String getPropertyValue(String component, String property) {
		String propValue = "";
		try {
			Wield licenseObj = Wield.getInstance();
			propValue = licenseObj.getModuleProperties(component).getProperty(property);
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return propValue;
	}

	@SuppressWarnings({ "unchecked" })
	public static JSONObject getPrimaryNotificationInterval() {
		JSONObject notificationInterval = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLicenseExpiration", "IS_PRIMARY"), true,
					0);
			DataObject obj = CommonUtil.getPersistence().get("ADSLicenseExpiration", c);

			if (!obj.isEmpty()) {
				notificationInterval = new JSONObject();
				Iterator iterator = obj.getRows("ADSLicenseExpiration");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					JSONObject interval = new JSONObject();
					List<String> columns = row.getColumns();
					for (String col : columns) {
						if (row.get(col) != null) {
							interval.put(col, row.get(col));
						}
					}
					notificationInterval.put(String.valueOf(row.get("DAYS")), interval);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return notificationInterval;
	}

	/**
	 * Replaces the non-primary expiry rows with one row per entry in noOfDays, each copying
	 * subject, content and template IDs from a primary row of the same category, then marks every
	 * primary row disabled. All new rows are built before the delete, so a failure while building,
	 * such as having no primary rows, leaves the table unchanged.
	 */
	public static void setLicenseExpiryDays(JSONArray noOfDays) {

		try {
			JSONObject interval = getPrimaryNotificationInterval();
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			@SuppressWarnings("unchecked")
			Iterator<String> it;
			Row r;
			for (int i = 0; i < noOfDays.length(); i++) {
				it = interval.keys();
				int days = noOfDays.getInt(i);
				r = new Row("ADSLicenseExpiration");
				while (it.hasNext()) {
					int day = Integer.parseInt(it.next());
					// Copy the templates of the primary interval in the same category (1 day, other positive, zero or negative)
					if ((days == 1 || day == 1) ? (days == 1 && day == 1) : ((days > 0 && day > 0) ? true : (days == 0 && day == 0) ? true
							: ((days < 0 && day < 0) ? true : false))) {
						// Example: for 7 days and primary keys 1, 15 and -1, key 1 matches only 1
						// day and -1 only negative days, so the 15-day template is copied. Key
						// order from JSONObject is not fixed, so with several candidates the first
						// one reached wins; with none, the row keeps only DAYS.
						JSONObject config = interval.getJSONObject(String.valueOf(day));
						r.set("SUBJECT", config.optString("SUBJECT", null));
						r.set("CONTENT", config.optString("CONTENT", null));
						r.set("SUBJECT_AMS", config.optString("SUBJECT_AMS", null));
						r.set("CONTENT_AMS", config.optString("CONTENT_AMS", null));
						// A template without TEMPLATE_ID or TEMPLATE_ID_AMS makes getLong throw,
						// which aborts the whole method before anything is deleted.
						r.set("TEMPLATE_ID", config.getLong("TEMPLATE_ID"));
						r.set("TEMPLATE_ID_AMS", config.getLong("TEMPLATE_ID_AMS"));
						break;
					}

				}
				r.set("DAYS", noOfDays.getInt(i));
				obj.addRow(r);
			}
			// Deletes the rows matched on IS_PRIMARY false, which are the rows made by earlier
			// calls, before the new set is added.
			Criteria c = new Criteria(Column.getColumn("ADSLicenseExpiration", "IS_PRIMARY"), false,
					0);
			CommonUtil.getPersistence().delete(c);
			CommonUtil.getPersistence().add(obj);
			UpdateQuery s = new UpdateQueryImpl("ADSLicenseExpiration");
			Criteria cri = new Criteria(new Column("ADSLicenseExpiration", "IS_PRIMARY"), true, 0);
			s.setCriteria(cri);
			// Primary rows stay in the table as templates and remain visible through the
			// IS_PRIMARY side of getNotificationInterval's criteria.
			s.setUpdateColumn("IS_ENABLED", false);
			CommonUtil.getPersistence().update(s);
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
	}

	/*
	 * Clears the mail-sent flag on all expiry notifications.
	 */
	public static void resetSentExpiryMail() {

		try {
			UpdateQuery s = new UpdateQueryImpl("ADSLicenseExpiration");
			Criteria cri = new Criteria(new Column("ADSLicenseExpiration", "IS_MAIL_SENT"), true, 0);
			s.setCriteria(cri);
			s.setUpdateColumn("IS_MAIL_SENT", false);
			CommonUtil.getPersistence().update(s);
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Sets IS_MAIL_SENT on rows whose DAYS matches days under the given Criteria operator and that
	 * are enabled; disabled rows keep their flag.
	 */
	public static void setSentExpiryMail(Long days) {

		try {
			UpdateQuery s = new UpdateQueryImpl("ADSLicenseExpiration");
			Criteria cri = new Criteria(new Column("ADSLicenseExpiration", "DAYS"), days, 4);
			cri = cri.and(new Criteria(new Column("ADSLicenseExpiration", "IS_ENABLED"), true, 0));
			s.setCriteria(cri);
			s.setUpdateColumn("IS_MAIL_SENT", true);
			CommonUtil.getPersistence().update(s);
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
	}
	
	/**
	 * Derives the same conf path as getParentAppLicenseFile and force-deletes the file when
	 * present; errors are logged.
	 */
	public static void purgeParentAppLicenseFile() {
		try {
			String parentAppName = CommonUtil.getParentAppName() != null ? CommonUtil.getParentAppName().trim() : CommonUtil.getProductParamValue("DEFAULT_LIC_PARENT_APP").trim();
			String licenseFileName = System.getProperty("server.home")+File.separator+"conf"+File.separator+parentAppName+"_License.xml";
			File file = SecurityFileUtil.getFile(licenseFileName, System.getProperty("server.home")+File.separator+"conf");
			if(file.exists()) {
				FileUtils.forceDelete(file);
				logger.log(Level.INFO, "parentAppLicense file deleted");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
	}
	
	/**
	 * Finds this product's license in the given file. It tries the product name, then its
	 * COMPONENT_NAME, then each secondary component from ADSSecondaryLicComponents joined to
	 * ADSProducts on PRODUCT_ID and sorted on PRIORITY_ID, checking the product name before the
	 * component name. The first hit wins, and COMPONENT_NAME in the result is the product name,
	 * not the matched key. Returns an empty object when nothing matches or on an error.
	 */
	public static JSONObject getValidComponentLicense(String licensePath) {
		JSONObject componentLicense = new JSONObject();
		try {
			LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
			String productName = CommonUtil.getProductName();
			String productComponent = CommonUtil.getADSProductDetails(productName).optString("COMPONENT_NAME", null);
			if(xmlParser.isComponentPresent(productName)) {
				 componentLicense.put("COMPONENT_NAME", productName);
				 componentLicense.put("COMPONENT_LICENSE", xmlParser.getComponentLicense(productName));
				 return componentLicense;
			} else if(xmlParser.isComponentPresent(productComponent)) {
				componentLicense.put("COMPONENT_NAME", productName);
				componentLicense.put("COMPONENT_LICENSE", xmlParser.getComponentLicense(productComponent));
				return componentLicense;
			} else {
				String tableName = "ADSSecondaryLicComponents";
				Table baseTable = new Table("ADSProducts");
				Table componentTable = new Table(tableName);
				SelectQuery sq = new SelectQueryImpl(baseTable);
				// All columns of both tables are selected so the rows read below carry
				// PRODUCT_NAME and COMPONENT_NAME.
				Column componentCols = Column.getColumn(tableName, "*");
				Column productCols = Column.getColumn("ADSProducts", "*");
				ArrayList colList = new ArrayList();
				colList.add(componentCols);
				colList.add(productCols);
				sq.addSelectColumns(colList);
				
				sq.addJoin(new Join(baseTable, componentTable, new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" },
						2));
				sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY_ID"), true));
				DataObject componentDO = CommonUtil.getPersistence().get(sq);
				for(Iterator rowsIterator = componentDO.getRows("ADSProducts"); rowsIterator.hasNext();) {
					Row row = (Row)rowsIterator.next();
		            String componentName = (String)row.get("PRODUCT_NAME");
		       		String adsComponentName = (String)row.get("COMPONENT_NAME");
		       		if(xmlParser.isComponentPresent(componentName)) {
		       			componentLicense.put("COMPONENT_NAME", componentName);
		       			componentLicense.put("COMPONENT_LICENSE", xmlParser.getComponentLicense(componentName));
		       			return componentLicense;
		       		} else if(xmlParser.isComponentPresent(adsComponentName)) {
		       			componentLicense.put("COMPONENT_NAME", componentName);
		       			componentLicense.put("COMPONENT_LICENSE", xmlParser.getComponentLicense(adsComponentName));
		       			return componentLicense;
		       		}
		        }
			} 
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while parsing parent license: ", e);
		}
		return componentLicense;
	}
	
	@SuppressWarnings("unused")
	public static String applyBundledParentLicense(String productName, String appliedLicense) throws Exception {
		String responseResult = "";
		Long productId = CommonUtil.getProductId(productName);
		Properties params = new Properties();
		if(appliedLicense == null) {
			String licenseFileName = LicenseManager.getParentAppLicenseFile();
			File licenseFile = new File(licenseFileName);
			appliedLicense = licenseFile.exists() ? FileUtils.readFileToString(licenseFile) : appliedLicense;
		}
		if((appliedLicense != null) && (RestAPIUtil.checkApiExists(productId, "UPGRADE_BUNDLED_LICENSE"))) {
			params.put("PARENT_LICENSE", appliedLicense);
			RestAPI api = new RestAPI();
			api.execute(productId, "UPGRADE_BUNDLED_LICENSE", params);
			responseResult = api.getResponseText();
			logger.log(Level.INFO, "applyBundledParentLicense("+productName+") : responseResult : "+responseResult);
			return responseResult;
		}
		return responseResult;
	}

	/**
	 * Counts whole days to the AMS expiry by integer division of milliseconds, which truncates: 36
	 * hours ahead gives 129600000 / 86400000 = 1. Any date already past gives -1, including a gap
	 * under a day, where the division alone would give 0. Returns null when no AMS date is known
	 * or on an error.
	 */
	public static Long getAMSDaysToExpire(Wield licenseObj) {
		Long daysToExpire = null;
		try {
			Date amsExpiryDate = getAMSExpiryDate(licenseObj);
			if(amsExpiryDate != null) {
				Date currentDate = new Date();
				Long diff = (amsExpiryDate.getTime()) - (currentDate.getTime());
				daysToExpire = diff/(1000 * 60 * 60 * 24);
				if(amsExpiryDate.compareTo(currentDate) < 0 || daysToExpire < 0) {
					daysToExpire = -1L;
				}
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while calculating AMS expiry days: ", e);
		}
		return daysToExpire;
	}

	/**
	 * A null argument falls back to the Wield singleton. The date comes from Wield, or else from
	 * the LICENSE_ADAPTER implementation, parsed as "yyyy-MM-dd"; an unparseable value is logged
	 * and gives null.
	 */
	public static Date getAMSExpiryDate(Wield licenseObj) {
		Date amsExpiryDate = null;
		try {
			if(licenseObj == null) {
				licenseObj = Wield.getInstance();
			}
			String amsExpiryDateStr = licenseObj.getAMSExpiry();
			LicenseAdapter licenseAdapter = (LicenseAdapter) ObjectFactory.getInstance().getImpl("LICENSE_ADAPTER");
			if(amsExpiryDateStr == null && licenseAdapter != null) {
				amsExpiryDateStr = licenseAdapter.getAMSExpiryDate(licenseObj);
			}
			if(amsExpiryDateStr != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				amsExpiryDate = sdf.parse(amsExpiryDateStr);
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while getting AMS expiry date: ", e);
		}
		return amsExpiryDate;
	}
}
