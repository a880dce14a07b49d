/*
 * Applies an uploaded license file to the host product and its integrated components, and turns
 * license state into UI messages and per-component details. upgrade stores and parses the file
 * with LicenseXMLParser, applies the host license through applyLicense, then calls
 * applyComponentsLicense, which walks the products in priority order and pushes each integrated
 * component's license directly, as the whole bundled file over REST, or through alternate
 * components. Outcomes build up in static result arrays that upgrade resets at its start, so the
 * helpers that append to them depend on upgrade having run first, and every caller shares them.
 * The remaining methods gather component details over REST and format product ids into display
 * names and localized messages.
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
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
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

	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Result lists filled during upgrade: product ids as strings for applied, failed and
	 * available-but-not-integrated components; each *Details array holds one-entry objects that
	 * map a product id to a resource-bundle key.
	 */
	private static JSONArray appliedComponents = null;
	private static JSONArray failedComponents = null;
	private static JSONArray failedComponentsDetails = null;
	private static JSONArray availableComponents = null;
	private static JSONArray availableComponentsDetails = null;

	private static JSONObject components = null;										// ComponentName - ProductName

	/**
	 * Filled once by the static block, with each array kept in ascending PRIORITY_ID order, so
	 * applyAlternateComponentLicense tries lower priority ids first.
	 */
	private static JSONObject alternateComponents = null;								// ParentComponentName - [AlternateComponentName]
	
	static {
		// Runs once at class load; on any exception it only logs, so alternateComponents may be
		// partly filled and components stays null if getLicenseComponents itself failed.
		try{
			alternateComponents = new JSONObject();
			components  = CommonUtil.getLicenseComponents();
			DataObject dO = CommonUtil.getPersistence().get("ADSSecondaryLicComponents", (Criteria) null);
			// Ascending sort, so rows that share a PRODUCT_ID are appended to their array in
			// priority order.
			dO.sortRows("ADSSecondaryLicComponents", new SortColumn[]{ new SortColumn(new Column("ADSSecondaryLicComponents","PRIORITY_ID"),true)});
			Iterator i = dO.getRows("ADSSecondaryLicComponents");
			while(i.hasNext()){
				Row r = (Row)i.next();
				Long productId = (Long) r.get("PRODUCT_ID");
				// Both the product and its secondary product are resolved to component names,
				// because the map is keyed and valued by component name rather than by id.
				JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", String.valueOf(productId));
				JSONObject secondaryProductDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", String.valueOf(r.get("SECONDARY_COMPONENT_ID")));
				// Appends to an existing list or starts a new one; for example, two rows for the
				// same product produce a two-entry array.
				if(alternateComponents.has(productDetails.getString("COMPONENT_NAME"))){
					alternateComponents.getJSONArray(productDetails.getString("COMPONENT_NAME")).put(secondaryProductDetails.get("COMPONENT_NAME"));
				}else{
					alternateComponents.put(productDetails.getString("COMPONENT_NAME"), new JSONArray().put(secondaryProductDetails.get("COMPONENT_NAME")));
				}
			}
		}catch(Exception e){
			out.log(Level.INFO, "exception in static block" + e.getMessage());
		}
	}

	public static boolean isComponentPresent(String componentName) {
		return Wield.getInstance().isModulePresent(componentName);
	}
	
	public static boolean isLicensePurchased() {
		// True only for the code "R"; other codes such as "T" or "F" give false.
		return "R".equals(LicenseManager.getLicenseCode());
	}
	
	/**
	 * Each call re-fetches details over REST and runs a connection test for every component, using
	 * the default locale because no request is passed.
	 */
	public static boolean isAnyProductLicensed() {
		try {
			JSONObject componentsDetails = getComponentDetails();
			Iterator it = componentsDetails.keys();
			while(it.hasNext()){
				JSONObject component  = componentsDetails.getJSONObject(it.next().toString());
				if(component.getBoolean("IS_INTEGRATED")) {
					// An integrated component with no LICENSE_TYPE_CODE counts as licensed; this
					// is what getComponentDetails returns when the REST fetch failed and only
					// RUNNING_STATUS and IS_INTEGRATED were set.
					if(!component.has("LICENSE_TYPE_CODE") || component.getString("LICENSE_TYPE_CODE").equals("R") ) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO,"Exception in isAnyProductLicensed:"+e.getMessage());
		}
		return false;
	}
	
	/**
	 * Returns the applied ids as a JSON array string when nothing failed, and null when nothing
	 * was applied or failed. When any component failed it throws an Exception whose message is a
	 * JSON object of the results.
	 */
	public static String upgrade(JSONObject licenseJson) throws Exception	{
		// Reset so that results from an earlier call do not carry over; applyLicense,
		// getComponentsLicense and the component helpers append to these arrays.
		appliedComponents = new JSONArray();
		failedComponents = new JSONArray();
		failedComponentsDetails = new JSONArray();
		availableComponents = new JSONArray();
		availableComponentsDetails = new JSONArray();
		boolean isParentLicenseSaved = false;
		try	{	
			
			/*--------------------------------------------STORE PARENT LICENSE FILE-------------------------------------------------------------------*/
			File browsedLicenseFile = (File) licenseJson.opt("FILE");
			String serverHome  = System.getProperty("user.dir");
			// The uploaded file is copied into a license folder under the working directory, then
			// parsed from that copy.
			String directory   = new String(serverHome + File.separator +"license");
			String licenseFileDir   = FileUtil.storeFile(browsedLicenseFile, browsedLicenseFile.getName(), directory);
			LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileDir);
			String parentAppLicense = xmlParser.getParentAppLicense();
			// If the file wraps a parent application license, that license is stored and
			// re-parsed, so every later step reads the stored file; the flag stops it from being
			// stored a second time below.
			if(parentAppLicense != null){
				isParentLicenseSaved = true;
				String licenseFile = LicenseManager.storeParentAppLicense(parentAppLicense);
				xmlParser = new LicenseXMLParser(licenseFile);
			}
			/*--------------------------------------------APPLY PARENT LICENSE FILE-------------------------------------------------------------------*/
			applyLicense(xmlParser);
			if(appliedComponents.length() > 0){
				// The standalone file is stored as the parent license only when the host license
				// applied, the file carries the parent component and it was not already stored.
				if(xmlParser.isComponentPresent(LicenseManager.getParentAppComponentName())){
					//Apply Standalone License
					if(!isParentLicenseSaved){
						LicenseManager.storeParentAppLicense(new File(licenseFileDir));
					}
				}
			}
			/*--------------------------------------------APPLY SUB COMPONENTS LICENSE FILE-------------------------------------------------------------------*/
			applyComponentsLicense(xmlParser);
			/*---------------------------------------------------DELETE LICENSE FILE--------------------------------------------------------------------*/
			FileUtil.deleteFile(licenseFileDir);	
		}catch(Exception e)	 {
				out.log(Level.SEVERE, "Exception while upgrading the license file ",e);
				// Only the message is rethrown, so callers lose the original exception type and
				// stack.
				throw new Exception(e.getMessage());
		}
		// Example: applied ["1"], failed ["3"] gives a thrown message
		// {"FAILED_COMPONENTS":["3"],"FAILED_COMPONENTS_DETAILS":[{"3":key}],"SUCCESS_COMPONENTS":["1"]}.
		// A non-integrated component sits in both the failed and available lists, so it alone
		// makes upgrade throw.
		if(failedComponents.length() > 0){
			JSONObject licenseResult = new JSONObject();
			licenseResult.put("FAILED_COMPONENTS", failedComponents);
			licenseResult.put("FAILED_COMPONENTS_DETAILS", failedComponentsDetails);
			if(availableComponents.length() > 0){
				licenseResult.put("AVAILABLE_COMPONENTS", availableComponents);
				licenseResult.put("AVAILABLE_COMPONENTS_DETAILS", availableComponentsDetails);	
			}
			if(appliedComponents.length() > 0){
				licenseResult.put("SUCCESS_COMPONENTS", appliedComponents);
			}
			throw new Exception(licenseResult.toString());
		}else if(appliedComponents.length() > 0){
			return appliedComponents.toString();
		}
		return null;
	}
	
	/**
	 * Looks up the host product's component name and, if the parsed file contains it, validates
	 * and applies that license. It returns false when the component is absent or application
	 * fails. Failures inside the try are recorded in the result arrays rather than thrown, but the
	 * product lookup before the try can still throw.
	 */
	public static boolean applyLicense(LicenseXMLParser xmlParser) throws Exception {
		boolean status = false;
		String productName = CommonUtil.getProductName();
		JSONObject  productDetails = CommonUtil.getADSProductDetails(productName); 
		String componentName = productDetails.getString("COMPONENT_NAME"); 
		Long productId = productDetails.getLong("PRODUCT_ID");
	    try {
			    if(xmlParser.isComponentPresent(componentName)){
			    	    String license = xmlParser.getComponentLicense(componentName);
		      	    LicenseManager licenseManager  = new LicenseManager(componentName,license);	
					    // Validation comes first, so a license that fails validation throws before
					    // applyLicense is reached and ends up recorded as failed.
					    licenseManager.isValidateLicense();
					    licenseManager.applyLicense();
						if(appliedComponents != null){
							appliedComponents.put(productId.toString());
						}
					status = true;
				}
		}  catch(Exception e) {
			out.log(Level.INFO,"Unable to upgrade in \"" + componentName + "\"", e);
			failedComponents.put(productId.toString());
			failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.invalid_component_license"));
		}
		return status;
	}
	
	/**
	 * Walks the product's alternate components in priority order and tries each one that has a
	 * license in the file, returning on the first "Success". It returns "" when the product has no
	 * alternates or the file has none of them.
	 */
	private static String applyAlternateComponentLicense(String productName, JSONObject componentVsLicense) {
		String responseResult = "";
		try{
			JSONObject productDetails = CommonUtil.getADSProductDetails(productName); 
			String componentName = productDetails.getString("COMPONENT_NAME");
			Long productId = productDetails.getLong("PRODUCT_ID");
			
			if (alternateComponents.has(componentName)) {
				String alternateComponentName = null;
				JSONArray alternateComponentLicenses = alternateComponents.getJSONArray(componentName);

			    for (int i=0; i<alternateComponentLicenses.length(); i++) {
			    	alternateComponentName = alternateComponentLicenses.getString(i);
			    	if (componentVsLicense.has(alternateComponentName)) {
			    		try {
							String componentLicense = componentVsLicense.getString(alternateComponentName);
							responseResult = LicenseManager.applyProductLicense(productName, componentLicense);
							if ("Success".equalsIgnoreCase(responseResult)) {
								return responseResult;
							}
				    	} catch (Exception e) {
				    		responseResult = "Failure";
				    		out.log(Level.INFO,"Unable to apply \"" + alternateComponentName + "\" in " +  productName, e);
						}
			    		// Each unsuccessful attempt appends the product id again, so a product
			    		// with two failing alternates appears twice in failedComponents. A detail
			    		// entry is added only for a "Failure" result, including one produced by an
			    		// exception.
			    		failedComponents.put(productId.toString());
			    		if( responseResult.equalsIgnoreCase("Failure") ) {
			    			failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.component_unable_to_upgrade"));
			    		}
			    		else if( !responseResult.equalsIgnoreCase("") ) {
			    		} 
			    	}
			     }
			}
		}catch(Exception e){
			out.log(Level.INFO, "Exception in applyAlternateComponentLicense:", e);
		}
		return responseResult;
	}

	/**
	 * Handles only products whose component is in components and that are integrated, in
	 * PRIORITY_ID order. Any outer exception is logged and swallowed, so upgrade still goes on to
	 * delete the stored file.
	 */
	private static void applyComponentsLicense(LicenseXMLParser xmlParser) throws Exception {
		try {
			JSONObject componentVsLicense = getComponentsLicense(xmlParser);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProducts"));
			sq.addSelectColumn(Column.getColumn("ADSProducts", "*"));
			sq.addSortColumn(new SortColumn("ADSProducts", "PRIORITY_ID", true));
			
			DataObject dao = CommonUtil.getPersistence().get(sq);
			JSONArray productList = JSONUtil.getTableDataAsJSON(dao, "ADSProducts");

			// The raw license is sent whole to any product that exposes the bundled-upgrade API,
			// in place of its own component license.
			String appliedLicense = xmlParser.getLicense();
			for (int i =0 ; i < productList.length(); i++) {
				JSONObject productDetails = productList.getJSONObject(i);
				String componentName = productDetails.getString("COMPONENT_NAME");
				String productName = productDetails.getString("PRODUCT_NAME");
				Long productId = productDetails.getLong("PRODUCT_ID");
				if (components.has(componentName) && CommonUtil.isProductIntegrated(productName)) {
					String responseResult = "Success";
					try {
						boolean isAPIPresent = RestAPIUtil.checkApiExists(productId, "UPGRADE_BUNDLED_LICENSE");
						// With no license for this component in the file, a non-success result
						// skips the product through continue, so nothing is recorded here.
						// Alternate failures are recorded inside applyAlternateComponentLicense,
						// while a failed bundled attempt or an exception leaves no entry.
						if (!componentVsLicense.has(componentName)) {
				    		try {
								responseResult = (isAPIPresent)?LicenseManager.applyBundledParentLicense(productName, appliedLicense):applyAlternateComponentLicense(productName , componentVsLicense);
								if( !"Success".equalsIgnoreCase(responseResult) ) {
									continue;
								}
					    	} catch (Exception e) {
					    		out.log(Level.INFO,"Unable to upgrade in \"" + componentName + "\"", e);
								continue;
							}
						}else{
							String componentLicense = componentVsLicense.getString(componentName);
							responseResult = (isAPIPresent)?LicenseManager.applyBundledParentLicense(productName, appliedLicense):LicenseManager.applyProductLicense(productName, componentLicense);
						}
						// Only the branch where the file held this component's license can reach
						// here with a non-success result, so only that case is recorded as an
						// invalid license.
						if(!"Success".equalsIgnoreCase(responseResult)) {
							out.log(Level.INFO,"Invalid License File! Component Name : "+componentName);
							failedComponents.put(productId.toString());
							failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.invalid_component_license"));
						}else{
							appliedComponents.put(productId.toString());
							JSONObject licenseDetails = xmlParser.getLicenseDetails(productName);
							// Promotion status is set to false only when the license user type
							// exists and is not "complement"; a missing key leaves promotion
							// unchanged.
							if(licenseDetails.has("licenseusertype") && !licenseDetails.getString("licenseusertype").equalsIgnoreCase("complement")) {
								LicensePromotionHandler.updatePromotionStatus(new JSONObject().put(productName,false));
							}
						}
			    	} catch (Exception e) {
			    		out.log(Level.INFO,"Unable to upgrade in \"" + componentName + "\"", e);
			    		failedComponents.put(productId.toString());
			    		failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.component_unable_to_upgrade"));
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO,"Exception in applyComponentsLicense:" , e);
		}
	}
	
	/*-------------------------------------------------------------COMPONENT VS LICENSE--------------------------------------------------------------*/
	private static JSONObject getComponentsLicense(LicenseXMLParser xmlParser) throws Exception {
		// Builds a map from component name to license string for each enabled component whose
		// product name appears in the file. An integrated component without a license is recorded
		// as failed with a detail. A non-integrated one is listed as both available and failed,
		// with its detail only in the available list. Its license is still mapped, but
		// applyComponentsLicense skips it because it is not integrated.
		JSONObject componentVsLicense = new JSONObject();
		try {
			Iterator it = components.keys();
			while(it.hasNext()) {	
				String componentName = (String) it.next();
				String productName = components.getString(componentName);
				JSONObject  productDetails = CommonUtil.getADSProductDetails(productName); 
				Long productId = productDetails.getLong("PRODUCT_ID");
				Boolean isComponentEnabled = productDetails.getBoolean("IS_ENABLED");
				if(xmlParser.isComponentPresent(productName) && isComponentEnabled) {
					String componentLicense = xmlParser.getComponentLicense(productName);
					if(CommonUtil.isProductIntegrated(productName)){
						if(componentLicense != null) {
							componentVsLicense.put(componentName, componentLicense);
						}else {
							failedComponents.put(productId.toString());
							failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.invalid_component_license"));
						}
					}else{
						if(componentLicense != null) {
							componentVsLicense.put(componentName, componentLicense);
						}
						availableComponents.put(productId.toString());
						availableComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.component_not_integrated"));
						failedComponents.put(productId.toString());
					}
				}
			}
		} catch(Exception e) {
			// Errors are logged and the map built so far is returned, so a failure partway through
			// drops the components not yet reached.
			out.log(Level.INFO,"Exception in getComponentsLicense:" + e.getMessage());
		}
		return componentVsLicense;
	}

	/**
	 * Sets wLSTATUS, eLSTATUS or cLSTATUS on the request for trial licenses, for "R" licenses with
	 * a real expiry, and for "F". A missing DAYS_TO_EXPIRE defaults to 0, which takes the expiry
	 * branch.
	 */
	public static void setLicenseMessage(HttpServletRequest request) {
		try{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			String licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
			String expiryDate = (licenseDetails.has("EXPIRY_DATE"))?licenseDetails.getString("EXPIRY_DATE"):null;
			long daysToExpire = (licenseDetails.has("DAYS_TO_EXPIRE"))?licenseDetails.getLong("DAYS_TO_EXPIRE"):0;
			if((licenseCode.equals("T")) || (licenseCode.equals("R") && !"never".equalsIgnoreCase(expiryDate) )){
				if(daysToExpire <= 0) {
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
					String todaysDate = sdf.format(new Date());
		            // With daysToExpire 0 and a formatted date that differs from EXPIRY_DATE, the
		            // "expire today" warning is set. An equal date or a negative count sets the
		            // expired message instead.
		            if (!todaysDate.equals(expiryDate) && daysToExpire >= 0 ) {
		            	String temp = (licenseCode.equals("T"))? "eval_license_going_to_expire_today" : "license_going_to_expire_today";
		            	request.setAttribute("wLSTATUS", rb.getString("ads.header.tab_component.license."+temp));
		            }else {
		            	String temp = (licenseCode.equals("T"))?"eval_license_expired_moving_free_edition" : "license_expired_moving_free_edition";
		            	request.setAttribute("eLSTATUS", rb.getString("ads.header.tab_component.license."+temp));
		            }
		        }else if( 0 < daysToExpire && daysToExpire <=15 ) {
		        	String temp = (licenseCode.equals("T"))?"eval_license_expire_x_days" : "license_going_expire_x_days";
					temp = MessageFormat.format(rb.getString("ads.header.tab_component.license."+temp), daysToExpire);
		            request.setAttribute("wLSTATUS", temp);
		        }else if(licenseCode.equalsIgnoreCase("T")){
			        request.setAttribute("cLSTATUS", rb.getString("ads.header.tab_component.license.free_for_existing_customers")); 
		        }
			}else if(licenseCode.equals("F")){
				request.setAttribute("eLSTATUS", rb.getString("ads.header.tab_component.license.common_license_expired_moving_free_edition"));
			}
		}catch(Exception e){
			// Errors are logged at FINE only, so the request keeps any attributes already set and
			// the page shows no message.
			out.log(Level.FINE, "", e);
		}		
	}
	
	/**
	 * Adds PURCHASED_COMPONENTS to the object returned by LicenseManager.getLicenseDetails,
	 * listing each key of components that Wield reports as present.
	 */
	public static JSONObject getLicenseDetails() {
		JSONObject licenseDetails = LicenseManager.getLicenseDetails();
		Wield licenseObj = Wield.getInstance();
		try {
			JSONArray purchasedComponents = new JSONArray();
			Iterator it = components.keys();
			while(it.hasNext()){	
				String componentName = (String) it.next();
				if(licenseObj.isModulePresent(componentName)) {
					purchasedComponents.put(componentName);
				}
			}
			licenseDetails.put("PURCHASED_COMPONENTS", purchasedComponents);
		}catch(Exception e){
			e.printStackTrace();
		}
		return licenseDetails;
	}
	
	/**
	 * Overload without a request: per-product REST calls use the default locale, and any error
	 * gives an empty object.
	 */
	public static JSONObject getComponentDetails() {
		JSONObject componentsDetails  = new JSONObject();
		try{
			componentsDetails = getComponentDetails(null);
		}catch(Exception e){
			out.log(Level.FINE, "", e);
		}
		return componentsDetails;
	}
	
	/**
	 * For each component, the product settings are looked up by PRIORITY_ID, REST license details
	 * are fetched only when the product is integrated, and RUNNING_STATUS from a connection test
	 * plus IS_INTEGRATED are always added. A component whose lookup throws is left out of the
	 * result.
	 */
	public static JSONObject getComponentDetails(HttpServletRequest request) {
		JSONObject componentsDetails  = new JSONObject();
		try {
			JSONObject settings = JumpToHandler.getProductSettingsWOPC();
			Iterator it = components.keys();
			while(it.hasNext()) {	
				String componentName = (String) it.next();
				try{
					JSONObject productInfo = CommonUtil.getADSProductDetails(components.getString(componentName));
					Long priorityId = productInfo.getLong("PRIORITY_ID");
					Long productId = productInfo.getLong("PRODUCT_ID");
					JSONObject productDetails = settings.getJSONObject(priorityId.toString());
					JSONObject responseResult = null;
					if(productDetails.has("IS_INTEGRATED") &&  productDetails.getBoolean("IS_INTEGRATED") ){
						responseResult = getComponentDetails(request, productId);	
					}
					// A failed or skipped fetch yields null, which is replaced by an empty object
					// so the status flags can still be attached.
					responseResult = (responseResult != null)?responseResult:new JSONObject();
					responseResult.put("RUNNING_STATUS", JumpToHandler.testConnection(CommonUtil.getProductURL(productInfo.getLong("PRODUCT_ID")),2500));
					responseResult.put("IS_INTEGRATED", (productDetails.has("IS_INTEGRATED"))? productDetails.getBoolean("IS_INTEGRATED"): false);	
					componentsDetails.put(componentName, responseResult);
				}catch(Exception e){
					out.log(Level.FINE, "Error Occured while fetching License Details of Component : " + componentName, e);
				}
			}
		}catch(Exception e){
			out.log(Level.FINE, "", e);
		}
		return componentsDetails;
	}

	/**
	 * The locale is the default one unless a request is given; then the logged-in user's stored
	 * locale is used, or the request's locale when none is stored. That locale is passed to the
	 * product's GET_LICENSE_DETAILS API. Any error, such as a session without AUTH_OBJECT, returns
	 * null.
	 */
	public static JSONObject getComponentDetails(HttpServletRequest request , Long productId) {
		JSONObject responseResult = null;
		try {
			String locale = I18NUtil.getDefaultLocale().toString();
			if(request != null) {
				HttpSession session = request.getSession();
				AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
				Long userId = authObject.getUserId();
				Long localeId = I18NUtil.getLocaleId(userId);
				locale = (localeId != null)?I18NUtil.getLocale(localeId,request.getLocale()).toString():I18NUtil.getLocale(request).toString();
			}
			Properties params = new Properties();
			params.put("locale", locale);
			RestAPI api = new RestAPI();
			api.execute(productId, "GET_LICENSE_DETAILS", params);
			responseResult = api.getResponseJSON();
		}catch(Exception e){
			out.log(Level.FINE, "", e);
		}
		return responseResult;
	}
	
	/**
	 * Adds display data to each integrated component: DISPLAY_DETAILS when license details were
	 * returned, and otherwise a STATUS message for an incompatible, unavailable or down component.
	 * Non-integrated components are left as fetched, or as an empty object.
	 */
	public static JSONObject processLicenseDetails(HttpServletRequest request){
		JSONObject componentDetails = null;
		try{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			componentDetails = getComponentDetails(request);
			Iterator it = components.keys();
			while(it.hasNext()) {	
				String componentName = (String) it.next();
				JSONObject component = (componentDetails.has(componentName))?componentDetails.getJSONObject(componentName):new JSONObject();
				// Rows are keyed "1", "2", ... so the page can show them in order, because
				// JSONObject keys carry no order of their own.
				int count = 1;
				if(component.has("IS_INTEGRATED") && component.getBoolean("IS_INTEGRATED")){
					JSONObject sortedComponent = new JSONObject();
					if(component.has("COMPONENT_DETAILS")){
						String versionKey = rb.getString("ads.header.tab_component.license.product_version");
						// Numbering example: "1" version/build, "2" license type, "3" validity and
						// "4" licensee for "R" licenses when present, then one row per detail key.
						String versionValue = MessageFormat.format(rb.getString("ads.header.tab_component.license.build_version"), component.getString("VERSION"),component.getString("BUILD_NO"));
						sortedComponent.put(String.valueOf(count++), new JSONObject().put(versionKey, versionValue));
						String licenseType = component.getString("LICENSE_TYPE");
						if(component.getString("LICENSE_TYPE_CODE").equals("T")){
							licenseType = rb.getString("ads.header.tab_component.license.eval_edition");
						}else if(component.getString("LICENSE_TYPE_CODE").equals("F")){
							licenseType = rb.getString("ads.header.tab_component.license.free_edition");
						}
						sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.license.type"), licenseType));
						if(component.has("EXPIRY_DATE") && component.getString("LICENSE_TYPE_CODE").equals("R")){
							sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.license.validity"), component.getString("EXPIRY_DATE")));
						}
						if(component.has("LICENSE_TO") && component.getString("LICENSE_TYPE_CODE").equals("R")){
							sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.license.license_to"), component.getString("LICENSE_TO")));
						}
						JSONObject compDetails = component.getJSONObject("COMPONENT_DETAILS");
						Iterator itr = compDetails.keys();
						while(itr.hasNext()) {
							String keys = (String) itr.next();
							if(componentName.equalsIgnoreCase("Exchange Auditing")){
								sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.license.no_of_mailboxes"), compDetails.getString("No. of Mailboxes")));
							}else{ 
								sortedComponent.put(String.valueOf(count++), new JSONObject().put(keys, compDetails.getString(keys)));
							}
						}
						component.put("DISPLAY_DETAILS", sortedComponent);
					}else if(component.has("RUNNING_STATUS") && component.getBoolean("RUNNING_STATUS")){
						// A running product whose REST call reported api_not_found is shown as not
						// compatible; other running products show that the information is
						// unavailable.
						if(component.has("STATUS_MESSAGE") && component.getString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_found")){
							component.put("STATUS", rb.getString("ads.header.tab_component.license.not_compatible"));
						}else{
							component.put("STATUS", rb.getString("ads.header.tab_component.license.info_not_available"));
						}
					}else{
						component.put("STATUS",  rb.getString("ads.header.tab_component.license.component_down"));
					}
				}
				componentDetails.put(componentName, component);
			}
		}catch(Exception e){
			out.log(Level.FINE, "", e);
		}
		return componentDetails;	
	}

	/**
	 * Product ids are sorted as strings, so "10" comes before "2", then mapped to DISPLAY_NAME.
	 * Null input or any lookup error returns null.
	 */
	public static JSONArray getComponentNames(JSONArray message){
		try{
			if(message == null){
				return null;
			}
			List list = new ArrayList();
			JSONArray ComponentNames = new JSONArray();
			for(int i=0;  i<message.length(); i++) {
				list.add(message.get(i));
			}
			Collections.sort(list);
			Iterator it = list.iterator();
			while(it.hasNext()){
				String productId = (String) it.next();
				JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", productId);
				String displayName = productDetails.getString("DISPLAY_NAME");
				ComponentNames.put(displayName);
			}
			return ComponentNames;
		}catch(Exception ex){
			ex.printStackTrace();
		}
    	return null;

	}

	/**
	 * Joins display names into an English list. Example: ids ["2","1","3"] sort to names A, B, C
	 * and give "A, B and C."; one id gives "A."; an empty array gives "".
	 */
	public static String messageConvertion(JSONArray message){
		try{
			if(message == null){
				return null;
			}
			List list = new ArrayList();
			StringBuilder finalMessage = new StringBuilder();
			for(int i=0;  i<message.length(); i++) {
				list.add(message.get(i));
			}
			Collections.sort(list); 
			// Counts the separators still to be written: 1 means the next name is followed by "
			// and ", 0 means it ends the sentence.
			int length = message.length() - 1;
			Iterator it = list.iterator();	
			while(it.hasNext()){
				String productId = (String) it.next();
				JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", productId);
				String displayName = productDetails.getString("DISPLAY_NAME");
				if(length == 1){
					finalMessage.append(displayName).append(" and ");
				}else if(length != 0){
					finalMessage.append(displayName).append(", ");
				}else{
					finalMessage.append(displayName).append(".");
				}
				length--;
			}
			return finalMessage.toString();
		}catch(Exception ex){
			ex.printStackTrace();
		}
    	return null;

	}

	/**
	 * Flattens the one-entry detail objects into an id-to-key map, then sorts the ids and returns
	 * a list of {displayName: localized message}. A duplicated id keeps its last key but stays in
	 * the list twice, so its message appears twice. On error, the entries built so far are
	 * returned.
	 */
	public static JSONArray errorHandling(JSONArray exception, ADSResourceBundle rb) {
		JSONArray errMsg = new JSONArray();
		try{
			List list = new ArrayList();
			JSONObject exceptionalComponents = new JSONObject();
			for(int i=0;  i<exception.length(); i++) {
				JSONObject err = exception.getJSONObject(i);
				Iterator iter = err.keys();
				while(iter.hasNext()){	
					String productId = (String) iter.next();
					list.add(productId);
					exceptionalComponents.put(productId,err.get(productId));
				}
			}
			Collections.sort(list);
			Iterator it = list.iterator();
			while(it.hasNext()){
				String productId = (String) it.next();
				JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID",productId);
				String displayName = productDetails.getString("DISPLAY_NAME");
				errMsg.put(new JSONObject().put(displayName,rb.getString(exceptionalComponents.getString(productId))));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return errMsg;
	}

	/**
	 * The host-product branch reads LicenseManager locally; other products are queried through
	 * their GET_HOST_LICENSE_DETAILS API, and the LICENSE_RAWDATA part of the response is
	 * returned. Unlike most methods here, exceptions go to the caller.
	 */
	public static JSONObject getLicenseRawDetails(Long productId) throws Exception {
		JSONObject licenseDetails = null;
		if(CommonUtil.getProductId() == productId){
			licenseDetails = LicenseManager.getLicenseDetails();
		}else{
			RestAPI api = new RestAPI();
			Properties params = new Properties();
			api.execute(RestAPIUtil.getAPIId(productId,"GET_HOST_LICENSE_DETAILS") , params);
			licenseDetails = api.getResponseJSON().getJSONObject("LICENSE_RAWDATA");
		}
		return licenseDetails;
	}
}
