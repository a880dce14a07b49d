/*
 * Applies uploaded license files to the main application and its integrated component products,
 * and builds license status data for the UI. A static initializer loads two maps: components, and
 * alternateComponents (alternate components per component, in priority order). upgrade stores the
 * uploaded XML and applies the root license through applyLicense. It may store a parent
 * application license, then calls applyComponentsLicense, which sends each integrated product its
 * license over REST. Outcomes accumulate in the static result arrays, which upgrade and initialize
 * reset. The display methods query each product for license details and turn them, and the
 * product-id arrays from an upgrade, into localized messages and display names.
 */
package com.calvodex.ads.fw.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseHandler {
	
	/**
	 * Most methods below log a failure on this logger and return a default value instead of
	 * rethrowing, so callers usually see null, false or an empty object rather than an exception.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Product ids, as strings, whose license was applied during the current upgrade. upgrade,
	 * clearAppliedComponents and initialize replace it with a new array, and
	 * getAppliedComponentsDetails returns it.
	 */
	private static JSONArray appliedComponents = null;
	
	/**
	 * Product ids, as strings, that could not take their license in the current upgrade. It is
	 * filled together with failedComponentsDetails but not one-to-one: getComponentsLicense adds
	 * ids here for non-integrated products without adding a details entry.
	 */
	private static JSONArray failedComponents = null;
	
	/**
	 * Each entry is a one-key object {productId: i18n message key}, the shape that errorHandling
	 * reads back.
	 */
	private static JSONArray failedComponentsDetails = null;
	
	/**
	 * Product ids whose license was found in the file but whose product is not integrated.
	 * getComponentsLicense fills it, and upgrade reports it only when something also failed.
	 */
	private static JSONArray availableComponents = null;
	
	/**
	 * Entries of the form {productId: "…component_not_integrated"}, parallel to
	 * availableComponents.
	 */
	private static JSONArray availableComponentsDetails = null;

	//Contains : {component_name : product_name}	
	private static JSONObject components = null;

	//Contains : {component_name : [alternate_component_name]}	
	private static JSONObject alternateComponents = null;

	// static block is getting called when invoking this class
	static {
		try {
			// Created before any lookup that can throw, so alternateComponents is non-null even
			// when loading fails. components stays null if getLicenseComponents itself throws.
			alternateComponents = new JSONObject();
			components = CommonUtil.getLicenseComponents();
			DataObject dataObject = CommonUtil.getPersistence().get("ADSSecondaryLicComponents", (Criteria) null);
			// Sorting ascending by PRIORITY_ID puts each component's alternates in priority order.
			// applyAlternateComponentLicense tries them in that order and stops at the first
			// success.
			dataObject.sortRows("ADSSecondaryLicComponents", new SortColumn[] {new SortColumn(new Column("ADSSecondaryLicComponents", "PRIORITY_ID"), true) });
			for (Iterator i = dataObject.getRows("ADSSecondaryLicComponents"); i.hasNext();) {
				Row r = (Row) i.next();
				Long productId = (Long) r.get("PRODUCT_ID");
				// Each row links a product to a secondary product. Both ids are resolved to
				// product details so that the map can be keyed and filled by component name.
				JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", String.valueOf(productId));
				JSONObject secondaryProductDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", String.valueOf(r.get("SECONDARY_COMPONENT_ID")));
				// The first alternate for a component creates its array and later ones append.
				// Rows (A→X, priority 1) and (A→Y, priority 2) therefore give {A: [X, Y]}.
				if (alternateComponents.has(productDetails.optString("COMPONENT_NAME", null))) {
					alternateComponents.getJSONArray(productDetails.optString("COMPONENT_NAME", null)).put(secondaryProductDetails.get("COMPONENT_NAME"));
				} else {
					alternateComponents.put(productDetails.optString("COMPONENT_NAME"), new JSONArray().put(secondaryProductDetails.get("COMPONENT_NAME")));
				}
			}
		} catch (Exception e) {
			// Logged at INFO only. Rows read before the exception remain in alternateComponents.
			out.log(Level.INFO, "exception in static block" + e.getMessage());
		}
	}
	
	/**
	 * To check whether given Product/Component Name is valid or not?
	 * @param componentName
	 * @return
	 */
	public static boolean isComponentPresent(String componentName) {
		// The check is delegated entirely to the Wield module registry. No ADS product tables are
		// consulted.
		return Wield.getInstance().isModulePresent(componentName);
	}
	
	/**
	 * To Check That All the ADS Component is Licensed.
	 * @return
	 */
	public static boolean isLicensePurchased() {
		// Only the overall license code "R" counts as purchased. Trial ("T") and free ("F") codes
		// return false.
		return "R".equals(LicenseManager.getLicenseCode());
	}
	
	/**
	 * To Check that Atleast One Product Component is Licensed.
	 * @return
	 */
	public static boolean isAnyProductLicensed() {
		 try {
			 // Each call makes a live REST and connection check per component through
			 // getComponentDetails, so the result reflects current reachability.
			 JSONObject componentsDetails=getComponentDetails();
			 for (Iterator it = componentsDetails.keys(); it.hasNext();) {
				 JSONObject component =componentsDetails.getJSONObject(it.next().toString());
				 // getComponentDetails always sets IS_INTEGRATED, so getBoolean finds the key for
				 // every entry it returns.
				 if(component.getBoolean("IS_INTEGRATED")) {
					// An integrated component with no LICENSE_TYPE_CODE, such as one whose REST
					// call failed, counts as licensed. The first such component, or one with code
					// "R", returns true.
					if(!component.has("LICENSE_TYPE_CODE") ||(component.has("LICENSE_TYPE_CODE") && component.optString("LICENSE_TYPE_CODE").equals("R"))) {
						return true;
					} 
				 }
			 }
		 }
		 catch(Exception e){
			 // Any error, including a null components map in getComponentDetails, ends with false.
			 out.log(Level.INFO, "Exception in isAnyProductLicensed:"+e.getMessage());
		 }
		 return false;	
	}
	
	/**
	 * To upgrade the license with the given input file.
	 * @param licenseJson
	 * @return
	 * @throws Exception
	 */
	public static String upgrade(JSONObject licenseJson) throws Exception {
		
		// applyLicense, getComponentsLicense and applyComponentsLicense all append to these
		// arrays, so they are reset here to hold only this upgrade's outcome.
		appliedComponents = new JSONArray();
		failedComponents = new JSONArray();
		failedComponentsDetails = new JSONArray();
		availableComponents = new JSONArray();
		availableComponentsDetails = new JSONArray();
		
		JSONArray componentNames = new JSONArray();

		boolean isParentLicenseSaved = false;
		File browsedLicenseFile = (File) licenseJson.opt("FILE");
		String browsedLicenseFileName = licenseJson.optString("FILE_NAME");
	    // The file name must end in xml and match the pattern of letters, digits, dot, hyphen,
	    // underscore, space, parentheses and @ up to 255 characters. If it does not, nothing is
	    // applied and the method returns null.
	    boolean isValidfileExtension = FileUtil.validateFileExtension(browsedLicenseFileName, "LICENSE_FILE", "xml", 1000L, new String[] {"xml"}, null, "^[a-zA-Z0-9.\\-_ ()@]{0,255}$");
		// The adapter is optional. When present, preLicenseUpgrade can veto the upgrade (the
		// method then returns null), and postLicenseUpgrade receives the applied ids afterwards.
		LicenseAdapter licenseAdapter = ((LicenseAdapter) ObjectFactory.getInstance().getImpl("LICENSE_ADAPTER"));
		if (isValidfileExtension && (licenseAdapter == null || licenseAdapter.preLicenseUpgrade(licenseJson))) {
			String serverHome = System.getProperty("user.dir");
			String directory = new String(serverHome + File.separator + "license");
			// A copy is stored under <user.dir>/license. Its path is used by every parser below
			// and the copy is deleted on both the success and failure paths.
			String licenseFileDir = com.calvodex.ads.fw.onpremise.util.FileUtil.storeFile(browsedLicenseFile, browsedLicenseFile.getName(), directory);
			
			try
			{
				LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileDir);
				// When the file carries a separate parent application license, that license is
				// stored first. The parser is rebuilt on the stored file, so applyLicense and the
				// component steps read it instead of the upload.
				String parentAppLicense = xmlParser.getParentAppLicense();
				
				if (parentAppLicense != null) {
					isParentLicenseSaved = true;
					String licenseFile = LicenseManager.storeParentAppLicense(parentAppLicense);
					xmlParser = new LicenseXMLParser(licenseFile);
				}
				applyLicense(xmlParser);
				// When the upload itself contains the parent application component and at least
				// one license has been applied, the whole uploaded file is stored as the parent
				// license.
				if(appliedComponents.length() > 0 && xmlParser.isComponentPresent(LicenseManager.getParentAppComponentName()) && !isParentLicenseSaved) {	
					LicenseManager.storeParentAppLicense(new File(licenseFileDir));
					isParentLicenseSaved = true;
				}
				// isParentLicenseSaved becomes applyComponentsLicense's isBundledLicense, which
				// decides whether products that expose the bundled-license API receive the full
				// license text.
				applyComponentsLicense(xmlParser, isParentLicenseSaved);
				if (licenseAdapter != null) {
					JSONObject requestParams = new JSONObject();
					requestParams.put("LICENSE_JSON", licenseJson);
					requestParams.put("APPLIED_LICENSE_COMPONENTS", appliedComponents);
					licenseAdapter.postLicenseUpgrade(requestParams);
				}
				// Read before deletion because getPurchasedComponentNames reopens the stored file
				// by path. It yields null if parsing fails.
				componentNames = getPurchasedComponentNames(licenseFileDir);
				com.calvodex.ads.fw.onpremise.util.FileUtil.deleteFile(licenseFileDir);

			} catch (Exception e) {
				// Only the message of the original exception is rethrown. The stack trace reaches
				// the log alone.
				com.calvodex.ads.fw.onpremise.util.FileUtil.deleteFile(licenseFileDir);
				out.log(Level.SEVERE, "Exception while upgrading the license file ", e);
				throw new Exception(e.getMessage());
			}
			

			// A partial failure is reported by throwing an Exception whose message is JSON, for
			// example
			// {"FAILED_COMPONENTS":["102"],"FAILED_COMPONENTS_DETAILS":[{"102":"…invalid_component_license"}],"SUCCESS_COMPONENTS":["101"],"ALL_COMPONENT_NAMES":[…]}.
			if (failedComponents.length() > 0) {
				JSONObject licenseResult = new JSONObject();
				licenseResult.put("FAILED_COMPONENTS", failedComponents);
				licenseResult.put("FAILED_COMPONENTS_DETAILS", failedComponentsDetails);
				if (availableComponents.length() > 0) {
					licenseResult.put("AVAILABLE_COMPONENTS", availableComponents);
					licenseResult.put("AVAILABLE_COMPONENTS_DETAILS", availableComponentsDetails);
				}
				if (appliedComponents.length() > 0) {
					licenseResult.put("SUCCESS_COMPONENTS", appliedComponents);
				}
				licenseResult.put("ALL_COMPONENT_NAMES", componentNames);
				throw new Exception(licenseResult.toString());
			} else if (appliedComponents.length() > 0) {
				// On full success the result is the applied ids as a JSON array string, for
				// example ["101","102"]. When nothing was applied and nothing failed, the method
				// falls through to null.
				return appliedComponents.toString();
			}
		}
		return null;
	}
	
	/**
	 * upgrade a specific component license with the given input file.
	 * @param xmlParser
	 * @return
	 * @throws Exception
	 */
	public static boolean upgradeComponentLicense(LicenseXMLParser xmlParser) throws Exception {
		// Unlike applyLicense, this records nothing in the result arrays and lets validation or
		// apply exceptions reach the caller. It returns false only when the file has no license
		// for the current product's component.
		boolean status = false;
		String productName = CommonUtil.getProductName();
		JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
		String componentName = productDetails.optString("COMPONENT_NAME", null);
		if (xmlParser.isComponentPresent(componentName)) {
			String license = xmlParser.getComponentLicense(componentName);
			LicenseManager licenseManager = new LicenseManager(componentName,license);
			licenseManager.isValidateLicense();
			licenseManager.applyLicense();
			status = true;
		}
		return status;
	}

	/**
	 * Apply the root component license from the uploaded license file.
	 * @param xmlParser
	 * @return
	 * @throws Exception
	 */
	public static boolean applyLicense(LicenseXMLParser xmlParser) throws Exception {
		// The current product's component license is validated and applied. Success adds the
		// product id to appliedComponents; failure adds it to failedComponents with an
		// invalid-license key.
		boolean status = false;
		String productName = CommonUtil.getProductName();
		JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
		String componentName = productDetails.optString("COMPONENT_NAME", null);
		Long productId = productDetails.getLong("PRODUCT_ID");
		
		try {
			// If the file lacks this component, status stays false and nothing is recorded.
			// upgrade then still goes on to the component licenses.
			if (xmlParser.isComponentPresent(componentName)) {
				String license = xmlParser.getComponentLicense(componentName);
				LicenseManager licenseManager = new LicenseManager(componentName,license);
				licenseManager.isValidateLicense();
				licenseManager.applyLicense();
				// The catch below writes to failedComponents without a null check, so this method
				// relies on upgrade or initialize having created the result arrays.
				if(appliedComponents != null ) {
					appliedComponents.put(productId.toString());
				}
				status = true;
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Unable to upgrade in \"" + componentName + "\"", e);
			failedComponents.put(productId.toString());
			failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.invalid_component_license"));
		}

		return status;
	}

	/**
	 * This tries, in priority order, each alternate component whose license is in
	 * componentVsLicense, and returns "Success" at the first one that succeeds. It returns "" when
	 * the component has no alternates or none of their licenses are present.
	 * applyComponentsLicense then skips the product as non-success.
	 */
	private static String applyAlternateComponentLicense(String productName, JSONObject componentVsLicense){
        String responseResult = "";
		try {
		JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
		String componentName = productDetails.optString("COMPONENT_NAME", null);
		Long productId = productDetails.getLong("PRODUCT_ID");
			if(alternateComponents.has(componentName)){
				JSONArray alternateComponentLicenses = alternateComponents.getJSONArray(componentName);
				for (int i =0; i < alternateComponentLicenses.length(); i++){
					String alternateComponentName = alternateComponentLicenses.optString(i, null);
					if (componentVsLicense.has(alternateComponentName)){
						boolean isUserNotAuthorized = false;
						try {
							String componentLicense = componentVsLicense.optString(alternateComponentName, null);
							// The license text of the alternate component is sent to this product.
							// Only a case-insensitive "Success" stops the loop.
							responseResult = LicenseManager.applyProductLicense(productName, componentLicense);
							if ("Success".equalsIgnoreCase(responseResult)) {
								return responseResult;
							}
						} catch (Exception e) {
							responseResult = "Failure";
							out.log(Level.INFO, "Unable to apply \"" + alternateComponentName + "\" in " + productName, e);
							// The exception message is checked for an authorization failure, so a
							// denied call is reported differently from an ordinary failure.
							if (RestAPIUtil.isAuthorizationFailed(e.getMessage())) {
								isUserNotAuthorized = true;
							}
						}
						// Reached after every non-successful attempt. If two alternates fail, the
						// product id is added to failedComponents twice.
						failedComponents.put(productId.toString());
						if (isUserNotAuthorized) {
							failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.restapi.error.user_not_authorized"));
						}
						else if (responseResult.equalsIgnoreCase("Failure")){
							failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.component_unable_to_upgrade"));
						}
						else if (!responseResult.equalsIgnoreCase("")) {
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Lookup errors such as a missing PRODUCT_ID are logged, and the last responseResult
			// is returned.
			out.log(Level.INFO, "Exception in applyAlternateComponentLicense:", e);
		}
		return responseResult;
	}

	/**
	 * Apply the component application license from the uploaded license file.
	 * @param xmlParser
	 * @throws Exception
	 */
	public static void applyComponentsLicense(LicenseXMLParser xmlParser, boolean isBundledLicense) throws Exception {
		try {
			// Building this map first also records, in the result arrays, products whose license
			// is missing or whose product is not integrated.
			JSONObject componentVsLicense = getComponentsLicense(xmlParser);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProducts"));
			sq.addSelectColumn(Column.getColumn("ADSProducts", "*"));
			// Products are visited in ascending PRIORITY_ID order, so ids are appended to
			// appliedComponents and failedComponents in that order.
			sq.addSortColumn(new SortColumn("ADSProducts", "PRIORITY_ID", true));
			DataObject dao = CommonUtil.getPersistence().get(sq);
			JSONArray productList = JSONUtil.getTableDataAsJSON(dao, "ADSProducts");
			// The whole license text, sent unchanged to products that accept the bundled parent
			// license.
			String appliedLicense = xmlParser.getLicense();
			LicenseAdapter licenseAdapter = ((LicenseAdapter) ObjectFactory.getInstance().getImpl("LICENSE_ADAPTER"));
			for (int i = 0; i < productList.length(); i++) {
				JSONObject productDetails = productList.getJSONObject(i);
				String componentName = productDetails.optString("COMPONENT_NAME", null);
				String productName = productDetails.optString("PRODUCT_NAME", null);
				Long productId = productDetails.getLong("PRODUCT_ID");
				// Only components listed in the components map, whose product is integrated and
				// which the adapter (if any) allows are processed. Others are skipped without any
				// record.
				if (components.has(componentName) && CommonUtil.isProductIntegrated(productName) && (licenseAdapter == null || licenseAdapter.allowComponentLicense(productId))) {
					String responseResult = "Success";
					try {
						// The bundled path is taken only when the product exposes
						// UPGRADE_BUNDLED_LICENSE and the parent license was saved in this
						// upgrade.
						boolean isAPIPresent = RestAPIUtil.checkApiExists(productId, "UPGRADE_BUNDLED_LICENSE");
						if (!componentVsLicense.has(componentName)) { // To check the other component provider
							try {
								// A non-success result here skips the product without adding to
								// failedComponents in this method. On the alternate path
								// applyAlternateComponentLicense has already recorded any failure;
								// the bundled path records none.
								responseResult = (isAPIPresent && isBundledLicense) ? LicenseManager.applyBundledParentLicense(productName, appliedLicense) : applyAlternateComponentLicense(productName, componentVsLicense);
								if (!"Success".equalsIgnoreCase(responseResult)) {
									out.log(Level.INFO, "Invalid License File! unable to apply Alternate component, in Component Name : " + componentName);
									continue;
								}
							} catch (Exception e) {
								out.log(Level.INFO, "Unable to upgrade Alternate component  in \"" + componentName + "\"", e);
								continue;
							}
						} else {
							String componentLicense = componentVsLicense.optString(componentName, null);
							responseResult = (isAPIPresent && isBundledLicense) ? LicenseManager.applyBundledParentLicense(productName, appliedLicense) : LicenseManager.applyProductLicense(productName, componentLicense);
						}

						// A non-success result from a direct or bundled apply is recorded once,
						// with the invalid-license key.
						if (!"Success".equalsIgnoreCase(responseResult)) {
							out.log(Level.INFO, "Invalid License File! Component Name : " + componentName);
							failedComponents.put(productId.toString());
							failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.invalid_component_license"));
						} else {
							appliedComponents.put(productId.toString());
							// For a bundled license whose details give a licenseusertype other
							// than "complement", the product's promotion status is set to false.
							JSONObject licenseDetails = xmlParser.getLicenseDetails(productName);
							if (isBundledLicense && licenseDetails.has("licenseusertype") && !licenseDetails.optString("licenseusertype").equalsIgnoreCase("complement")) {
								LicensePromotionHandler.updatePromotionStatus(new JSONObject().put(productName, false));
							}
						}
					} catch (Exception e) {
						// A failure in one product is logged and recorded and the loop continues.
						// An authorization failure gets the not-authorized key; any other failure
						// gets unable-to-upgrade.
						out.log(Level.INFO, "Unable to upgrade in \"" + componentName + "\"", e);
						failedComponents.put(productId.toString());
						if (RestAPIUtil.isAuthorizationFailed(e.getMessage())) {
							failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.restapi.error.user_not_authorized"));
						}
						else {
							failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.component_unable_to_upgrade"));
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors outside the per-product loop, such as a failed product query, are logged and
			// not rethrown, so upgrade still goes on.
			out.log(Level.INFO, "Exception in applyComponentsLicense:", e);
		}
	}
	
	/**
	 * To get the major component license information.
	 * @param xmlParser
	 * @throws Exception
	 */
	private static JSONObject getComponentsLicense(LicenseXMLParser xmlParser) throws Exception {
		// The map is keyed by component name, and its values are the license texts found in the
		// file.
		JSONObject componentVsLicense = new JSONObject();
		try {
			LicenseAdapter licenseAdapter = (LicenseAdapter) ObjectFactory.getInstance().getImpl("LICENSE_ADAPTER");
			for (Iterator it = components.keys(); it.hasNext();) {
				String componentName = (String) it.next();
				String productName = components.optString(componentName, null);
				JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
				Long productId = productDetails.getLong("PRODUCT_ID");
				
				// Components the adapter disallows are left out of the map and of every result
				// array.
				if (licenseAdapter == null || licenseAdapter.allowComponentLicense(productId)) {
					Boolean isComponentEnabled= productDetails.getBoolean("IS_ENABLED");
					// The file is searched first by component name and then by product name.
					// Component X of product P uses X's license if the file has X, otherwise P's
					// if it has P.
					String licenseComponentName = productName;
					boolean  isComponentNamePresent =false;

					if(xmlParser.isComponentPresent(componentName)) {
						isComponentNamePresent=true;
						licenseComponentName = componentName;
					} 
					// Products with IS_ENABLED false are skipped silently even when the file
					// carries their license.
					if ((isComponentNamePresent || xmlParser.isComponentPresent(licenseComponentName)) && isComponentEnabled) {
						String componentLicense = xmlParser.getComponentLicense(licenseComponentName);
						if(CommonUtil.isProductIntegrated(productName)) {
							// An integrated product with no license text is recorded as failed
							// with the invalid-license key.
							if (componentLicense != null) {
								componentVsLicense.put(componentName, componentLicense);
							} else {
								failedComponents.put(productId.toString());
								failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.invalid_component_license"));
							}
						} else {
							// A non-integrated product is marked available and failed, even though
							// its license may still go into the map. applyComponentsLicense later
							// skips it because it is not integrated.
							if (componentLicense != null ) {
								componentVsLicense.put(componentName, componentLicense);
							}
							availableComponents.put(productId.toString());
							availableComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.component_not_integrated"));
							failedComponents.put(productId.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO,"Exception in getComponentsLicense:" + e.getMessage());
		}
		return componentVsLicense;
	}
	
	/**
	 * At most one of three request attributes is set. eLSTATUS marks an expired license or the
	 * free edition, wLSTATUS an upcoming expiry, and cLSTATUS the trial note shown when more than
	 * 15 days remain.
	 */
	public static void setLicenseMessage(HttpServletRequest request) {
		try {
			
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			// A missing LICENSE_TYPE_CODE leaves licenseCode null. The equals call below then
			// throws, the error is logged at FINE, and no attribute is set.
			String licenseCode = licenseDetails.optString("LICENSE_TYPE_CODE",null);
			String expiryDate = licenseDetails.optString("EXPIRY_DATE",null);
			// A missing DAYS_TO_EXPIRE is treated as 0, which falls into the expired-or-today
			// branch.
			long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE")?licenseDetails.getLong("DAYS_TO_EXPIRE"):0;
			
			// Only trial licenses, and registered licenses with a real expiry date, produce expiry
			// messages.
			if (licenseCode.equals("T") || ((licenseCode.equals("R") && !"never".equalsIgnoreCase(expiryDate)))) {
				if(daysToExpire<=0) {
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
					String todaysDate= sdf.format(new Date());
					// The expiry date is compared as text in "MMM dd, yyyy" form using the default
					// locale. With 0 days left, a matching date counts as expired; with 0 days and
					// a different date string, the license is expiring today.
					if(todaysDate.equals(expiryDate) || daysToExpire<0) {  //Case 1 : last day of expiry OR after expiry date
						String temp = licenseCode.equals("T") ? "eval_license_expired_moving_free_edition" : "license_expired_moving_free_edition" ;
						request.setAttribute("eLSTATUS", rb.getString("ads.header.tab_component.license."+ temp ));
					} else {	// Case 2 : License is going to expire today
						String temp = licenseCode.equals("T") ?  "eval_license_going_to_expire_today" : "license_going_to_expire_today"; 
						request.setAttribute("wLSTATUS", rb.getString("ads.header.tab_component.license."+ temp));
					}
				}
				else if(0<daysToExpire && daysToExpire<=15) {	//Case 3 : Before expiry date (first 15 days)
					String temp =licenseCode.equals("T") ? "eval_license_expire_x_days" : "license_going_expire_x_days";
					// With 7 days left the message pattern is filled with 7. The same path covers
					// every value from 1 to 15.
					temp=MessageFormat.format(rb.getString("ads.header.tab_component.license."+ temp ),daysToExpire);
					request.setAttribute("wLSTATUS", temp);
				}
				else if(licenseCode.equalsIgnoreCase("T")) { //Case 4 : Free for existing users
					request.setAttribute("cLSTATUS",rb.getString("ads.header.tab_component.license.free_for_existing_customers"));
				}
			}
			else if (licenseCode.equals("F")) {//Case 1 : Free edition of ADSelfService
				request.setAttribute("eLSTATUS",rb.getString("ads.header.tab_component.license.common_license_expired_moving_free_edition"));
			}
		} catch(Exception e) {
			out.log(Level.FINE,"",e);
		}
	}
	
	/**
	 * To fetch license details
	 * @return JSONObject
	 */
	public static JSONObject getLicenseDetails() {
		// PURCHASED_COMPONENTS is added to the details: the keys of the components map for which
		// Wield reports the module present.
		JSONObject licenseDetails = LicenseManager.getLicenseDetails();
		Wield licenseObj = Wield.getInstance();
		try {
			JSONArray purchasedComponents = new JSONArray();
			for (Iterator it = components.keys(); it.hasNext();) {
				String compName = (String) it.next();
				if (licenseObj.isModulePresent(compName)) {
					purchasedComponents.put(compName);
				}
			}
			licenseDetails.put("PURCHASED_COMPONENTS", purchasedComponents);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return licenseDetails;
	}
	
	/**
	 * To fetch component details
	 * @return JSONObject
	 */
	public static JSONObject getComponentDetails() {
		JSONObject componentsDetails = new JSONObject();
		try {
			// Passing a null request makes each product's REST query use the default locale
			// instead of the user's locale.
			componentsDetails = getComponentDetails(null);
		} catch (Exception e) {
			out.log(Level.FINE, "", e);
		}
		return componentsDetails;
	}
	
	/**
	 * To fetch component details
	 * @param request
	 * @return JSONObject
	 */
	public static JSONObject getComponentDetails(HttpServletRequest request) {
		JSONObject componentsDetails = new JSONObject();
		try {
			// Product settings keyed by PRIORITY_ID as a string. Each component's settings are
			// found through its priority id.
			JSONObject settings = JumpToHandler.getProductSettingsWOPC();
			for (Iterator it = components.keys(); it.hasNext();) {
				String componentName = (String) it.next();
				try {
					JSONObject productInfo = CommonUtil.getADSProductDetails(components.optString(componentName, null));
					Long priorityId = productInfo.getLong("PRIORITY_ID");
					Long productId = productInfo.getLong("PRODUCT_ID");
					// When no settings exist for the priority id, getJSONObject throws. The inner
					// catch then drops only that component.
					JSONObject productDetails = settings.getJSONObject(priorityId.toString());
					JSONObject responseResult = null;
					if (productDetails.has("IS_INTEGRATED") && productDetails.getBoolean("IS_INTEGRATED")) {
						// Only integrated products are queried over REST. Others, and products
						// whose query fails, get an object holding just RUNNING_STATUS and
						// IS_INTEGRATED.
						responseResult = getComponentDetails(request, productId);
					}
					responseResult = (responseResult == null) ? new JSONObject() : responseResult;
					// Reachability is tested live against the product URL on every call,
					// independent of whether the REST query succeeded.
					responseResult.put("RUNNING_STATUS", JumpToHandler.testConnection(CommonUtil.getProductURL(productInfo.getLong("PRODUCT_ID")), 2500));
					responseResult.put("IS_INTEGRATED", productDetails.has("IS_INTEGRATED") ? productDetails.getBoolean("IS_INTEGRATED") : false);
					componentsDetails.put(componentName, responseResult);
				} catch (Exception e) {
					out.log(Level.FINE, "Error Occured while fetching License Details of Component : "+componentName, e);
				}
			}
		} catch (Exception e) {
			out.log(Level.FINE, "", e);
		}
		return componentsDetails;
	}
	
	/**
	 * To fetch component details
	 * @param request
	 * @param productId
	 * @return JSONObject
	 */
	public static JSONObject getComponentDetails(HttpServletRequest request,Long productId) {
		JSONObject responseResult = null;
		try {
			// The locale defaults to the server default. With a request, the user's stored locale
			// is used when one exists, otherwise the locale derived from the request.
			String locale = I18NUtil.getDefaultLocale().toString();
			if (request != null) {
				HttpSession session = request.getSession();

				// An AUTH_OBJECT must be in the session. Without it the call fails, is logged at
				// FINE, and the method returns null.
				AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
				Long userId = authObject.getUserId();
				Long localeId = I18NUtil.getLocaleId(userId);
				locale = (localeId != null) ? I18NUtil.getLocale(localeId, request.getLocale()).toString() : I18NUtil.getLocale(request).toString();
			}
			Properties params = new Properties();
			params.put("locale", locale);
			RestAPI api = new RestAPI();
			// GET_LICENSE_DETAILS is called with only the locale parameter, and its JSON response
			// is returned as is.
			api.execute(productId, "GET_LICENSE_DETAILS", params);
			responseResult = api.getResponseJSON();
		} catch (Exception e) {
			out.log(Level.FINE, "", e);
		}
		return responseResult;
	}
	
	public static JSONObject processLicenseDetails(HttpServletRequest request) {
		// The result holds LICENSE_DETAILS (one entry per integrated product),
		// PROMOTION_COMPONENTS, and NON_INTEGRATED_PRIMARY_PRODUCT (primary products not yet
		// integrated).
		JSONObject status = new JSONObject();
		try {
			JSONArray licenseStatus = new JSONArray();
			JSONArray nonIntegratedPrimaryProduct = new JSONArray();
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONArray integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));
			JSONObject licenseComponentDetails = getComponentDetails(request);
			for (int i = 0; i < integratedProductsArray.length(); i++) {
				JSONObject productDetails = integratedProductsArray.getJSONObject(i);
				JSONObject component = new JSONObject();
				if (productDetails.has("IS_INTEGRATED") && productDetails.getBoolean("IS_INTEGRATED")) {
					try {
						String componentName = productDetails.optString("COMPONENT_NAME", null);
						JSONObject productLicenseDetails = licenseComponentDetails.has(componentName) ? licenseComponentDetails.getJSONObject(componentName) : new JSONObject();
						// Rows are numbered "1", "2", … so the UI can restore their order from a
						// JSONObject. A registered license with licensee, expiry and AMS expiry
						// gives 1 licensee, 2 type, 3 validity, 4 AMS validity.
						int count = 1;
						JSONObject sortedComponent = new JSONObject();
						// COMPONENT_DETAILS is present only when the product returned full license
						// details. Without it a status message is built instead.
						if (productLicenseDetails.has("COMPONENT_DETAILS")) {
							String versionValue = MessageFormat.format(rb.getString("ads.header.tab_component.license.build_version"), productLicenseDetails.optString("VERSION", null),productLicenseDetails.optString("BUILD_NO", null));
							String licenseType = productLicenseDetails.optString("LICENSE_TYPE", null);
							// The product's own LICENSE_TYPE text is replaced by localized edition
							// names for trial and free codes. Registered licenses keep the
							// product's text.
							if (productLicenseDetails.optString("LICENSE_TYPE_CODE").equals("T")) {
								licenseType = rb.getString("ads.header.tab_component.license.eval_edition");
							} else if (productLicenseDetails.optString("LICENSE_TYPE_CODE").equals("F")) {
								licenseType = rb.getString("ads.header.tab_component.license.free_edition");
							}
							
							if (productLicenseDetails.has("LICENSE_TO") && productLicenseDetails.optString("LICENSE_TYPE_CODE").equals("R")) {
								sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.license.license_to"), productLicenseDetails.optString("LICENSE_TO", new JSONObject().toString())));
							}

							sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.license.type"), licenseType));
							if (productLicenseDetails.has("EXPIRY_DATE") && productLicenseDetails.optString("LICENSE_TYPE_CODE").equals("R")) {
								String expiryDate = productLicenseDetails.optString("EXPIRY_DATE", null);
								if ("never".equalsIgnoreCase(expiryDate)) {
									expiryDate = rb.getString("ads.common.text.never");
								}
								sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.license.validity"), expiryDate));
							}
							if (productLicenseDetails.optString("LICENSE_TYPE_CODE").equals("R") && productLicenseDetails.has("AMS_EXPIRY_DATE")) {
								sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.ams_license.validity"), productLicenseDetails.optString("AMS_EXPIRY_DATE", null)));
							}
							JSONObject compDetails = productLicenseDetails.getJSONObject("COMPONENT_DETAILS");
							// With usage data, only the keys present in both maps are shown. Each
							// becomes {key: {available: used}}, and "unlimited" availability is
							// localized.
							if (productLicenseDetails.has("USAGE_DETAILS")) {
								int usageCount = 1;
								JSONObject usageDetails = productLicenseDetails.getJSONObject("USAGE_DETAILS");
								JSONObject sortedUsageDetails = new JSONObject();
								for (Iterator itr = compDetails.keys(); itr.hasNext();) {
									String keys = (String) itr.next();
									if (usageDetails.has(keys)) {
										String availableValue = compDetails.optString(keys, null);
										String usedValue = usageDetails.optString(keys, null);
										if ("unlimited".equalsIgnoreCase(availableValue)) {
											availableValue = rb.getString("ads.common.text.unlimited");
										}
										sortedUsageDetails.put(String.valueOf(usageCount++),new JSONObject().put(keys, new JSONObject().put(availableValue, usedValue)));
									}
								}
								component.put("USAGE_DETAILS", sortedUsageDetails);
							} else {
								// Without usage data, every COMPONENT_DETAILS entry is appended as
								// a further numbered display row after the license rows.
								for (Iterator itr = compDetails.keys(); itr.hasNext();) {
									String keys = (String) itr.next();
									if (componentName.equalsIgnoreCase("Exchange Auditing") && compDetails.has("No. of Mailboxes")) {
										sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.license.no_of_mailboxes"),compDetails.optString("No. of Mailboxes",new JSONObject().toString())));
									} else {
										sortedComponent.put(String.valueOf(count++), new JSONObject().put(keys, compDetails.optString(keys, new JSONObject().toString())));
									}
								}
							}
							component.put("DISPLAY_DETAILS", sortedComponent);
							component.put("PRODUCT_VERSION", versionValue);
						} else {
							// Without details, a running product reports "not compatible" when the
							// API is missing, "unauthorized" on an authorization failure, or "info
							// not available". A product that is not running reports "component
							// down".
							if (productLicenseDetails.has("RUNNING_STATUS")&& productLicenseDetails.getBoolean("RUNNING_STATUS")) {
								if (productLicenseDetails.has("STATUS_MESSAGE") && productLicenseDetails.optString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_found")) {
									component.put("STATUS",rb.getString("ads.header.tab_component.license.not_compatible"));
								} else if (RestAPIUtil.isAuthorizationFailed(productLicenseDetails)) {
									component.put("UNAUTHORIZED", true);
								} else {
									component.put("STATUS",rb.getString("ads.header.tab_component.license.info_not_available"));
									out.log(Level.INFO, "", new Exception("Unable to fetch license details for component: "+componentName + " with license details: "+productLicenseDetails.toString()));
								}
							} else {
								component.put("STATUS",rb.getString("ads.header.tab_component.license.component_down"));
							}
						}
						component.put("IS_INTEGRATED", productDetails.getBoolean("IS_INTEGRATED"));
						// getBoolean throws when RUNNING_STATUS is absent, as it is for a
						// component missing from licenseComponentDetails. That product is then
						// logged and left out of LICENSE_DETAILS.
						component.put("SERVER_STATUS", (productLicenseDetails.getBoolean("RUNNING_STATUS")) ? "up" : "down");
						component.put("DISPLAY_NAME", productDetails.optString("DISPLAY_NAME", null));
						component.put("TAG_NAME", productDetails.optString("TAG_NAME", null));
						component.put("ICON_STYLE", productDetails.optString("ICON_STYLE", productDetails.optString("TAG_NAME", null)));
						component.put("PRODUCT_ID", productDetails.optString("PRODUCT_ID", null));
						component.put("COMPONENT_NAME",componentName);
						licenseStatus.put(component);
					} catch (Exception e) {
						out.log(Level.INFO, "", e);
					}
				} else if (productDetails.has("IS_PRIMARY_PRODUCT") && productDetails.getBoolean("IS_PRIMARY_PRODUCT")) {
					try {
						Long productId = productDetails.getLong("PRODUCT_ID");
						String downloadUrl = rb.getString(CommonUtil.getDownloadUrl(productId));
						productDetails.put("DOWNLOAD_LINK", downloadUrl);
						productDetails.put("CAN_RENDER", true);
						nonIntegratedPrimaryProduct.put(productDetails);
					} catch (Exception e) {
						out.log(Level.INFO, "", e);
					}
				}
			}
			status.put("LICENSE_DETAILS", licenseStatus);
			status.put("PROMOTION_COMPONENTS", LicensePromotionHandler.getComplementaryComponents(licenseComponentDetails));
			status.put("NON_INTEGRATED_PRIMARY_PRODUCT", nonIntegratedPrimaryProduct);
		} catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return status;
	}
	
	/**
	 * Product ids are mapped to display names sorted by ascending id. For a bundled license,
	 * getPurchasedProductIDs filters the ids first. The method returns null for null input or on
	 * any error.
	 */
	public static JSONArray getComponentNames(JSONArray message,boolean isBDLicense) {
		try {
			if(message==null) {
				return null;
			}
			List<Long> list = new ArrayList<Long>();
			JSONArray ComponentNames= new JSONArray();
			for(int i=0;i<message.length();i++) {
				list.add(message.getLong(i));
			}
			list=isBDLicense?LicensePromotionHandler.getPurchasedProductIDs(list):list;
			Collections.sort(list);
			for(Long productId:list) {
				
				JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", productId.toString());
				String displayName = productDetails.optString("DISPLAY_NAME", null);
				ComponentNames.put(displayName);
			}
            
			return ComponentNames;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * To convert productId JSON to respective Display names. Ex: [ "54353" ] to [ "ADSelfService Plus" ]
	 * @param message
	 * @return
	 */
	public static String messageConvertion(ADSResourceBundle rb,JSONArray message,boolean isBDLicense) {
		// Names are joined into one sentence. Ids [3,1,2] are sorted to [1,2,3] and give "A, B and
		// C." with the localized "and"; a single id gives "A."; an empty array gives "".
		try {
			if(message==null) {
				return null;
			}
			List<Long> list = new ArrayList<Long>();
			StringBuilder finalMessage = new StringBuilder();
			for(int i=0;i<message.length();i++) {
				list.add(message.getLong(i));
			}
			list=isBDLicense?LicensePromotionHandler.getPurchasedProductIDs(list):list;
			Collections.sort(list);
			// length counts the names still to come after the current one. At 1 the next name is
			// the last, so "and" is written; at 0 the current name ends the sentence with a
			// period.
			int length=list.size()-1;
			for(Long productId:list) {
				JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", productId.toString());
				String displayName = productDetails.optString("DISPLAY_NAME", null);
				if(length==1) {
					finalMessage.append(displayName).append(" ").append(rb.getString("ads.common.text.and")).append(" ");
				}
				else if(length!=0) {
					finalMessage.append(displayName).append(", ");
				}
				else {
					finalMessage.append(displayName).append(".");
				}
				length--;
				
			}
			return finalMessage.toString();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each input entry is {productId: i18n key}, as in failedComponentsDetails. The output holds
	 * {displayName: localized message} in ascending id order. A null input yields an empty array,
	 * because the error is caught.
	 */
	public static JSONArray errorHandling(JSONArray exception,ADSResourceBundle rb,boolean isBDLicense) {
		JSONArray errMsg=new JSONArray();
		try {
			List<Long> list = new ArrayList<Long>();
			JSONObject exceptionalComponents= new JSONObject();
			for(int i=0;i<exception.length();i++) {
				JSONObject err=exception.getJSONObject(i);
				for(Iterator iter=err.keys();iter.hasNext();){
					String productId=(String) iter.next();
					list.add(Long.valueOf(productId));
					// For a repeated id, the later message key overwrites the earlier one. Only
					// one message per product survives.
					exceptionalComponents.put(productId, err.get(productId));
                }
			}
			list=isBDLicense?LicensePromotionHandler.getPurchasedProductIDs(list):list;
			Collections.sort(list);
 			for(Long productId:list) {
				JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", productId.toString());
				String displayName = productDetails.optString("DISPLAY_NAME", null);
				// The name is searched in the serialized output built so far, so a product whose
				// id was listed more than once yields a single entry.
				if(!errMsg.toString().contains(displayName)) { // check to avoid duplicate display names
					errMsg.put(new JSONObject().put(displayName,rb.getString(exceptionalComponents.optString(productId.toString(),new JSONObject().toString()))));
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return errMsg;
	}
	
	/**
	 * All component names in the license file are returned, or null if the file cannot be parsed.
	 */
	public static JSONArray getPurchasedComponentNames(String licenseFileDir) {
		try {
			LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileDir);
			return xmlParser.getAllComponentNames();
			
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);	
		}
		return null;
	}
	
	public static JSONObject getLicenseRawDetails(Long productId) throws Exception {
		JSONObject licenseDetails = null;
		// The current product reads its details locally. Every other product is queried through
		// its GET_HOST_LICENSE_DETAILS API, and errors propagate to the caller.
		if(CommonUtil.getProductId() == productId) {
			licenseDetails = LicenseManager.getLicenseDetails();
		}
		else {
			RestAPI api = new RestAPI();
			Properties params = new Properties();
			api.execute(RestAPIUtil.getAPIId(productId, "GET_HOST_LICENSE_DETAILS"), params);
			licenseDetails = api.getResponseJSON().getJSONObject("LICENSE_RAWDATA");
		}
		return licenseDetails;
	}
	
	/**
	 * Method to fetch the license details of a module
	 * @param productId the product id of the product
	 * @param moduleName name of the module to check
	 * @return the module license details
	 */
	public static JSONObject getModuleLicenseDetails(Long productId, String moduleName) {

		// A product that is not integrated or lacks the IS_MODULE_LICENSED API is reported as
		// licensed. Any error reports it as unlicensed and adds LIC_ERROR_MSG.
		JSONObject productJSON = new JSONObject();
		try {
			if(CommonUtil.isProductIntegrated(productId) && RestAPIUtil.checkApiExists(productId, "IS_MODULE_LICENSED")) {
				RestAPI restApi = new RestAPI();
				Properties requestPrams = new Properties();
				requestPrams.put("LICENSE_MODULE", moduleName);
				restApi.execute(productId, "IS_MODULE_LICENSED", requestPrams);
				String responseText = restApi.getResponseText();
				JSONObject responseData = new JSONObject(responseText);
				// An empty response object gives only LIC_WAR_MSG, with no IS_LICENSED key.
				if(responseData.length() == 0) {
					productJSON.put("LIC_WAR_MSG", "ads.restapi.error.no_response");
					return productJSON;
				}
				Iterator responseIterator = responseData.keys();
				while(responseIterator.hasNext()) {
					String responseParamName = (String) responseIterator.next();
					// The key IS_LICENSED is read as a boolean and every other response key as a
					// string, so callers can test it directly.
					if("IS_LICENSED".equalsIgnoreCase(responseParamName)) {
						productJSON.put(responseParamName, responseData.getBoolean(responseParamName));
					} else {
						productJSON.put(responseParamName,responseData.optString(responseParamName, null));
					}
				}
			} else {
				productJSON.put("IS_LICENSED", true);
			}
		} catch(Exception e) {
			productJSON.put("IS_LICENSED", false);
			productJSON.put("LIC_ERROR_MSG", "ads.restapi.error.api_not_found_description"); 
			out.log(Level.INFO, "Exception in LicenseHandler.getModuleLicenseDetails()" + e.getMessage()); 
		}
		return productJSON;
	}
	
	public static void clearAppliedComponents() {
		// Only the applied list is reset. The failed and available arrays keep their contents
		// until upgrade or initialize runs.
		appliedComponents = new JSONArray();
	}

	public static JSONArray getAppliedComponentsDetails() {
		return appliedComponents;
	}
	
	public static void initialize() {
		// The components map is reloaded and all five result arrays are recreated.
		// alternateComponents is not reloaded and keeps what the static initializer read.
		components = CommonUtil.getLicenseComponents();
		appliedComponents = new JSONArray();
		failedComponents = new JSONArray();
		failedComponentsDetails = new JSONArray();
		availableComponents = new JSONArray();
		availableComponentsDetails = new JSONArray();
	}
}
