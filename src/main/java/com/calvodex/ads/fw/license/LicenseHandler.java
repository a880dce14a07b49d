/*
 * Applies an uploaded license file to the running product and to every integrated component
 * product, and builds the license status shown to users. upgrade(FormFile) writes the upload to a
 * temporary folder and hands it to upgrade(JSONObject), which stores a copy, parses it, calls
 * applyLicense for the running product and then applyComponentsLicense for each integrated
 * product. Both report into five static result arrays that upgrade(JSONObject) resets at its start
 * and reads at its end. Failures surface as an Exception whose message is a JSON report;
 * messageConvertion, errorHandling and getComponentNames turn its product id lists into display
 * names. getComponentDetails and processLicenseDetails ask each component product for its license
 * over RestAPI and shape the answers for display.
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
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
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

public class LicenseHandler
{
	private static Logger out=Logger.getLogger("ADSLogger");

	/**
	 * Product ids, as strings, whose license was applied in the current upgrade call; filled by
	 * applyLicense and applyComponentsLicense and returned by upgrade(JSONObject).
	 */
	private static JSONArray appliedComponents = null;

	/**
	 * Product ids that failed in the current upgrade call. One id can appear more than once, for
	 * example once per failed alternate license and once from getComponentsLicense.
	 */
	private static JSONArray failedComponents = null;

	/**
	 * One-key objects mapping a product id to the resource key of its error message, in the shape
	 * errorHandling expects.
	 */
	private static JSONArray failedComponentsDetails = null;

	/**
	 * Product ids that have a license in the file but whose product is not integrated;
	 * getComponentsLicense also adds these to failedComponents.
	 */
	private static JSONArray availableComponents = null;

	/**
	 * Messages for availableComponents, one {productId: resource key} object per entry.
	 */
	private static JSONArray availableComponentsDetails = null;
	/**
	 * components maps each license component name to its product name, as read by
	 * getComponentsLicense; alternateComponents maps a component name to an array of secondary
	 * component names whose license may stand in for it.
	 */
	private static JSONObject components =null,alternateComponents=null;

	/**
	 * Builds alternateComponents once, when the class loads. If reading fails, the maps stay as
	 * far as they got, and components may stay null.
	 */
	static
	{
		try
		{
			alternateComponents = new JSONObject();	
			components = CommonUtil.getLicenseComponents();
			DataObject dO = CommonUtil.getPersistence().get("ADSSecondaryLicComponents", (Criteria) null);
			// Ascending PRIORITY_ID order fixes the order of each alternates array, which is the
			// order applyAlternateComponentLicense tries them in.
			dO.sortRows("ADSSecondaryLicComponents", new SortColumn[]{new SortColumn(new Column("ADSSecondaryLicComponents","PRIORITY_ID"), true)});
			Iterator i = dO.getRows("ADSSecondaryLicComponents");
			while(i.hasNext()){
				Row r = (Row)i.next();
				Long productId = (Long)r.get("PRODUCT_ID");
				JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", String.valueOf(productId));
				JSONObject secondaryProductDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", String.valueOf(r.get("SECONDARY_COMPONENT_ID")));
				// The first secondary component for a product creates its array; later rows
				// append. So a product with two rows ends with both names, lower priority id
				// first.
				if(alternateComponents.has(productDetails.getString("COMPONENT_NAME"))){
					alternateComponents.getJSONArray(productDetails.getString("COMPONENT_NAME")).put(secondaryProductDetails.get("COMPONENT_NAME"));
				} else {
					alternateComponents.put(productDetails.getString("COMPONENT_NAME"), new JSONArray().put(secondaryProductDetails.get("COMPONENT_NAME")));
				}
			}
		}
		catch (Exception e)
		{
			// The error is only logged so that the class still loads.
			out.log(Level.INFO, "exception in static block" +e.getMessage());
		}

	}

	/**
	 * Asks the Wield license instance whether the named module is in the current license.
	 */
	public static boolean isComponentPresent(String componentName)
	{
		Wield licenseObj = Wield.getInstance();
		if(licenseObj.isModulePresent(componentName)){
			return true;
		}
		return false;
		
	}
	
	/**
	 * True only for license code "R"; setLicenseMessage and processLicenseDetails treat "T" as
	 * evaluation and "F" as free edition.
	 */
	public static boolean isLicensePurchased(){
		return "R".equals(LicenseManager.getLicenseCode());
	}
	
	/**
	 * Uses getComponentDetails(), which makes one RestAPI call per integrated component, and stops
	 * at the first integrated component that counts as licensed. An exception from any step ends
	 * the search and gives false.
	 */
	public static boolean isAnyProductLicensed(){
		try{
			JSONObject componentsDetails = LicenseHandler.getComponentDetails();
			JSONObject component;
			for(Iterator it = componentsDetails.keys(); it.hasNext();) {
				component = componentsDetails.getJSONObject(it.next().toString());
				if(component.getBoolean("IS_INTEGRATED")){
					// an integrated component without a license type code also counts as licensed
					if((!component.has("LICENSE_TYPE_CODE") || component.getString("LICENSE_TYPE_CODE").equals("R"))){
						return true;
					}
				}
			}
		}catch(Exception e){
			out.log(Level.INFO, "Exception in isAnyProductLicensed:"+e.getMessage());
		}
		return false;
	}
	/**
	 * Applies a license file uploaded through a form: the upload is written under its own name to
	 * a temporary folder and passed to upgrade(JSONObject), then removed.
	 */
	public static String upgrade(org.apache.struts.upload.FormFile formFile) throws Exception
	{
		File tempDir = java.nio.file.Files.createTempDirectory("license").toFile();
		// getName keeps only the last path element of the client-supplied name, so the written
		// file lands directly inside tempDir.
		File licenseFile = new File(tempDir, new File(formFile.getFileName()).getName());
		try
		{
			java.nio.file.Files.write(licenseFile.toPath(), formFile.getFileData());
			return upgrade(new JSONObject().put("FILE", licenseFile));
		}
		finally
		{
			// Runs whether upgrade succeeded or threw. The file goes first because a folder can
			// only be deleted once it is empty.
			licenseFile.delete();
			tempDir.delete();
		}
	}

	/**
	 * Resets the shared result arrays, applies the file, and either returns the applied product
	 * ids as a JSON array string or throws with a JSON report. It returns null when nothing was
	 * applied and nothing failed.
	 */
	public static String upgrade(JSONObject licenseJson) throws Exception
	{
		// applyLicense, applyComponentsLicense, applyAlternateComponentLicense and
		// getComponentsLicense append to these arrays, so they must be fresh before any of them
		// runs.
		appliedComponents = new JSONArray();
		failedComponents = new JSONArray();
		failedComponentsDetails = new JSONArray();
		availableComponents = new JSONArray();
		availableComponentsDetails = new JSONArray();

		JSONArray componentNames=new JSONArray();
		boolean isParentLicenseSaved=false;
		
		// FILE must hold a File. Without it, opt gives null and getName on the next lines throws
		// before anything is stored.
		File browsedLicenseFile = (File)licenseJson.opt("FILE");
		String serverHome=System.getProperty("user.dir");
		String directory=new String(serverHome+File.separator+"license");
		// The stored copy's path is parsed here and deleted on both the success and the failure
		// path.
		String licenseFileDir=FileUtil.storeFile(browsedLicenseFile, browsedLicenseFile.getName(),directory);
		try
		{
			LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileDir);
			
			// a parent app license inside the file is stored and parsed in place of the uploaded file
			String parentAppLicense=xmlParser.getParentAppLicense();
			if(parentAppLicense!=null){
				isParentLicenseSaved=true;
				String licenseFile=LicenseManager.storeParentAppLicense(parentAppLicense);
				xmlParser=new LicenseXMLParser(licenseFile);
			}
			// apply the license of this product
			LicenseHandler.applyLicense(xmlParser);

			// store the uploaded file as parent app license if it holds the parent component and was not stored yet
			if (appliedComponents.length()>0 && xmlParser.isComponentPresent(LicenseManager.getParentAppComponentName())){
				if(!isParentLicenseSaved){
					LicenseManager.storeParentAppLicense(new File(licenseFileDir));
					isParentLicenseSaved=true;
				}
			}
			// isParentLicenseSaved becomes the bundled flag. When a parent license was stored,
			// each product that offers UPGRADE_BUNDLED_LICENSE receives the whole license text
			// instead of its own section.
			applyComponentsLicense(xmlParser,isParentLicenseSaved);
			// Names are read from the stored upload, not from a parent license that may have
			// replaced xmlParser; they are used only in the failure report.
			componentNames=getPurchasedComponentNames(licenseFileDir);
			FileUtil.deleteFile(licenseFileDir);
		}
		catch(Exception e)
		{
			// Only the message is rethrown, so callers see the text of the original exception
			// without its stack.
			FileUtil.deleteFile(licenseFileDir);
			out.log(Level.SEVERE, "Exception while upgrading the license file ", e);
			throw new Exception(e.getMessage());
		}

		// Any failure turns into a thrown Exception whose message is JSON. Example: 101 applied
		// and 102 had no valid section gives
		// {"FAILED_COMPONENTS":["102"],"FAILED_COMPONENTS_DETAILS":[{"102":"ads.header.tab_component.license.invalid_component_license"}],"SUCCESS_COMPONENTS":["101"],"ALL_COMPONENT_NAMES":[...]}.
		if (failedComponents.length() > 0)
		{
			JSONObject licenseResult = new JSONObject();
			licenseResult.put("FAILED_COMPONENTS", failedComponents);
			licenseResult.put("FAILED_COMPONENTS_DETAILS", failedComponentsDetails);
			if(availableComponents.length()>0){
				licenseResult.put("AVAILABLE_COMPONENTS",availableComponents);
				licenseResult.put("AVAILABLE_COMPONENTS_DETAILS",availableComponentsDetails);
			}
			if (appliedComponents.length() > 0)
			{
				licenseResult.put("SUCCESS_COMPONENTS", appliedComponents);
			}
			licenseResult.put("ALL_COMPONENT_NAMES", componentNames);
			throw new Exception(licenseResult.toString());
		}
		if (appliedComponents.length() > 0)
		{
			return appliedComponents.toString();
		}
		return null;
	}

	/**
	 * Applies this product's own section like applyLicense does, but records nothing in the result
	 * arrays and lets validation or apply errors reach the caller. It returns false only when the
	 * file has no section for this product's component.
	 */
	public static boolean upgradeComponentLicense(LicenseXMLParser xmlParser) throws Exception
	{
		boolean status = false;
		String productName = CommonUtil.getProductName();
		JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
		String componentName = productDetails.getString("COMPONENT_NAME");
		if (xmlParser.isComponentPresent(componentName))
		{
			String license = xmlParser.getComponentLicense(componentName);
			LicenseManager licenseManager=new LicenseManager(componentName,license);
			licenseManager.isValidateLicense();
			licenseManager.applyLicense();
			status = true;
		}
		return status;
	}

	/**
	 * Applies the running product's section of the file. Success records the product id in
	 * appliedComponents; an error is logged and recorded as a failure instead of thrown. So false
	 * means either no section or a failed apply.
	 */
	public static boolean applyLicense(LicenseXMLParser xmlParser) throws Exception
	{
		boolean status = false;
		String productName = CommonUtil.getProductName();
		JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
		String componentName=productDetails.getString("COMPONENT_NAME");
		Long productId = productDetails.getLong("PRODUCT_ID");
		try{
			if (xmlParser.isComponentPresent(componentName))
			{
				String license = xmlParser.getComponentLicense(componentName);
				LicenseManager licenseManager=new LicenseManager(componentName,license);
				licenseManager.isValidateLicense();
				licenseManager.applyLicense();
				// appliedComponents stays null until the first upgrade(JSONObject) call, so this
				// guard allows use outside an upgrade.
				if(appliedComponents!=null){
					appliedComponents.put(productId.toString());	
				}
				status = true;
			}
		}catch(Exception e){
			out.log(Level.INFO, "Unable to upgrade in \""+componentName+"\"",e);
			failedComponents.put(productId.toString());
			failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.invalid_component_license"));
		}
		return status;
	}
	
	/**
	 * Tries the licenses of the product's alternate components in priority order and returns
	 * "Success" on the first one that applies. It returns "" when no alternate is configured or
	 * none is in the file. Each alternate that is present but fails adds the product id to
	 * failedComponents; a message entry is added only when the result was "Failure".
	 */
	private static String applyAlternateComponentLicense(String productName, JSONObject componentVsLicense){
		String responseResult="";
		try{
			JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
			String componentName=productDetails.getString("COMPONENT_NAME");
			Long productId = productDetails.getLong("PRODUCT_ID");
			if(alternateComponents.has(componentName)){
				JSONArray alternateComponentLicenses = alternateComponents.getJSONArray(componentName);
				for(int i = 0;i<alternateComponentLicenses.length();i++){
					String alternateComponentName = alternateComponentLicenses.getString(i);
					// Only alternates whose license text getComponentsLicense found in the file
					// are tried. Example: alternates [A, B] with only B in the file tries B alone.
					if(componentVsLicense.has(alternateComponentName)){
						try{
							String componentLicense = componentVsLicense.getString(alternateComponentName);
							responseResult = LicenseManager.applyProductLicense(productName, componentLicense);
							if("Success".equalsIgnoreCase(responseResult)){
								return responseResult;
							}
						}catch(Exception e){
							responseResult="Failure";
							out.log(Level.INFO, "Unable to apply \""+alternateComponentName+"\" in "+productName, e);
						}
						// Reached for every alternate that did not return "Success", including a
						// non-"Failure" result from applyProductLicense.
						failedComponents.put(productId.toString());
						if(responseResult.equalsIgnoreCase("Failure")){
							failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.component_unable_to_upgrade"));
						}
					}
				}	
			}
		}catch(Exception e){
			out.log(Level.INFO, "Exception in applyAlternateComponentLicense:",e);
		}	
		return responseResult;
	}
	
	/**
	 * Walks every row of ADSProducts in PRIORITY_ID order and applies a license to each product
	 * that is listed in components and integrated. Outcomes go into the shared result arrays; this
	 * method throws nothing of its own.
	 */
	private static void applyComponentsLicense(LicenseXMLParser xmlParser, boolean isBundledLicense) throws Exception
	{		
		try{
			JSONObject componentVsLicense = getComponentsLicense(xmlParser);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProducts"));
			sq.addSelectColumn(Column.getColumn("ADSProducts", "*"));
			sq.addSortColumn(new SortColumn("ADSProducts","PRIORITY_ID",true));
			DataObject dao =  CommonUtil.getPersistence().get(sq);
			JSONArray productList = JSONUtil.getTableDataAsJSON(dao, "ADSProducts");
			// The full license text is used only on the bundled path, where the product receives
			// the parent license as a whole.
			String appliedLicense = xmlParser.getLicense();
			for(int i=0;i<productList.length();i++)
			{		
				JSONObject productDetails = productList.getJSONObject(i);
				String componentName = productDetails.getString("COMPONENT_NAME");
				String productName = productDetails.getString("PRODUCT_NAME");
				Long productId = productDetails.getLong("PRODUCT_ID");
				if(components.has(componentName) && CommonUtil.isProductIntegrated(productName))
				{
					String responseResult="Success";
					try{
						// The bundled path needs both the product's UPGRADE_BUNDLED_LICENSE API
						// and a stored parent license; otherwise the product's own section is
						// applied.
						boolean isAPIPresent = RestAPIUtil.checkApiExists(productId, "UPGRADE_BUNDLED_LICENSE");
						if(componentVsLicense.has(componentName)){
							String componentLicense = componentVsLicense.getString(componentName);
							responseResult = isAPIPresent && isBundledLicense ? LicenseManager.applyBundledParentLicense(productName, appliedLicense) : LicenseManager.applyProductLicense(productName, componentLicense);
						}else{
							try{
								// Without its own section, a product falls back to its alternates.
								// A non-success result, including "" when no alternate matched,
								// skips to the next product with a log only. So products simply
								// absent from the file are not reported as failed here.
								responseResult = isAPIPresent && isBundledLicense ? LicenseManager.applyBundledParentLicense(productName, appliedLicense) : applyAlternateComponentLicense(productName, componentVsLicense);
								if("Success".equalsIgnoreCase(responseResult)){	
								}else{
									out.log(Level.INFO, "Invalid License File! unable to apply Alternate component, in Component Name : "+componentName);
									continue;
								}
							}catch(Exception e){
								out.log(Level.INFO, "Unable to upgrade Alternate component  in \""+componentName+"\"",e);
								continue;
							}
						}
						if ("Success".equalsIgnoreCase(responseResult))
						{
							appliedComponents.put(productId.toString());
							JSONObject licenseDetails = xmlParser.getLicenseDetails(productName);
							// Only for bundled licenses: a product whose license details carry a
							// licenseusertype other than "complement" gets its promotion status
							// set to false.
							if(isBundledLicense){
								if(licenseDetails.has("licenseusertype") && !(licenseDetails.getString("licenseusertype").equalsIgnoreCase("complement"))){
									 LicensePromotionHandler.updatePromotionStatus(new JSONObject().put(productName,false));
								}
							}
						}
						else
						{
							// A section was found, but the product answered with something other
							// than "Success".
							out.log(Level.INFO, "Invalid License File! Component Name : "+componentName);
							failedComponents.put(productId.toString());
							failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.invalid_component_license"));
						}
					}catch(Exception e){
						out.log(Level.INFO, "Unable to upgrade in \""+componentName+"\"",e);
						failedComponents.put(productId.toString());
						failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.component_unable_to_upgrade"));
					}
				}
			}
		}catch(Exception e){
			// An error loading ADSProducts or reading the parser ends the loop. Products already
			// handled keep their recorded results.
			out.log(Level.INFO, "Exception in applyComponentsLicense:",e);
		}
	}

	/**
	 * Maps each enabled component found in the file to its license text. The section is looked up
	 * under the component name first, then under the product name. A disabled component is skipped
	 * with nothing recorded.
	 */
	private static JSONObject getComponentsLicense(LicenseXMLParser xmlParser) throws Exception
	{
		JSONObject componentVsLicense = new JSONObject();
		try{
			for(Iterator it = components.keys(); it.hasNext();) 
			{
				String componentName = (String)it.next();
				String productName = components.getString(componentName);
				JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
				Long productId = productDetails.getLong("PRODUCT_ID");
				Boolean isComponentEnabled = productDetails.getBoolean("IS_ENABLED");
				String licenseComponentName = productName;
				boolean isComponentNamePresent=false;
				// Example: for component "CompA" of product "ProductA", a file with a "CompA"
				// section is read under "CompA", otherwise "ProductA" is tried. The text is always
				// keyed by "CompA".
				if(xmlParser.isComponentPresent(componentName)){	// check whether license file has product name or component name
					isComponentNamePresent=true;
					licenseComponentName=componentName;
				}
				if(isComponentNamePresent || xmlParser.isComponentPresent(licenseComponentName))
				{
					if(isComponentEnabled)
					{
						String componentLicense = xmlParser.getComponentLicense(licenseComponentName);
						if(CommonUtil.isProductIntegrated(productName))
						{
							if(componentLicense != null)
							{
								componentVsLicense.put(componentName, componentLicense);
							}
							else
							{
								// An integrated product whose matched section yields no license
								// text is marked failed with the invalid-license message.
								failedComponents.put(productId.toString());
								failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.invalid_component_license"));
							}
						}
						else
						{
							// A non-integrated product keeps its license text but is listed as
							// available and as failed, which makes upgrade(JSONObject) throw its
							// JSON report.
							if(componentLicense != null)
							{
								componentVsLicense.put(componentName, componentLicense);
							}
							availableComponents.put(productId.toString());
							availableComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.component_not_integrated"));	
							failedComponents.put(productId.toString());
						}
					}
				}
			}
		}catch(Exception e){
			// An exception ends the loop; the entries collected so far are returned.
			out.log(Level.INFO, "Exception in getComponentsLicense:"+e.getMessage());
		}
		return componentVsLicense;
	}

	/**
	 * Sets the banner messages for the running product's license as request attributes: wLSTATUS
	 * for warnings, eLSTATUS for expiry and cLSTATUS for the evaluation notice. Any error is
	 * logged at FINE and leaves whatever was already set.
	 */
	public static void setLicenseMessage(HttpServletRequest request)
	{
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			String licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
			
			String expiryDate= licenseDetails.has("EXPIRY_DATE")? licenseDetails.getString("EXPIRY_DATE") : null;
			// A missing DAYS_TO_EXPIRE counts as 0, which leads to the expired branches below.
			long daysToExpire= licenseDetails.has("DAYS_TO_EXPIRE")? licenseDetails.getLong("DAYS_TO_EXPIRE") : 0; 
			// Only evaluation licenses and "R" licenses with an expiry other than "never" get
			// expiry messages.
			if(licenseCode.equals("T") || (licenseCode.equals("R") && !("never".equalsIgnoreCase(expiryDate)) ))
			{

				if(daysToExpire <= 0)
				{

					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
					String todaysDate = sdf.format(new Date());
					// With days at most 0, the going-to-expire-today message shows only when days
					// is exactly 0 and today's date in "MMM dd, yyyy" differs from EXPIRY_DATE.
					// Negative days, or an expiry equal to today's date, give the expired message.
					if(!todaysDate.equals(expiryDate) && daysToExpire >= 0)
					{
						String temp = licenseCode.equals("T") ? "eval_license_going_to_expire_today" : "license_going_to_expire_today";
						request.setAttribute("wLSTATUS", rb.getString("ads.header.tab_component.license."+temp));
					}
					else
					{
						String temp = licenseCode.equals("T") ? "eval_license_expired_moving_free_edition" : "license_expired_moving_free_edition";
						request.setAttribute("eLSTATUS", rb.getString("ads.header.tab_component.license."+temp));
					}
				}
				else if(0 < daysToExpire && daysToExpire <= 15)
				{
					// For 1 to 15 days the count is inserted into the message; 7 days yields the
					// x-days text with 7.
					String temp = licenseCode.equals("T") ? "eval_license_expire_x_days" : "license_going_expire_x_days";
					temp = MessageFormat.format(rb.getString("ads.header.tab_component.license."+temp), daysToExpire);
					request.setAttribute("wLSTATUS", temp);
				}else if(licenseCode.equalsIgnoreCase("T")) {
					request.setAttribute("cLSTATUS", rb.getString("ads.header.tab_component.license.free_for_existing_customers"));
				}
			}
			else if(licenseCode.equals("F"))
			{
				// A free-edition license always gets the expired, moving-to-free message.
				request.setAttribute("eLSTATUS", rb.getString("ads.header.tab_component.license.common_license_expired_moving_free_edition"));
			}
		}catch(Exception e){
			out.log(Level.FINE,"",e);
		}
	}

	/**
	 * Adds PURCHASED_COMPONENTS, the names from components that the Wield license instance reports
	 * as present, to the running product's license details. On an error the details are returned
	 * without that key or with a partial list.
	 */
	public static JSONObject getLicenseDetails()
	{
		JSONObject licenseDetails = LicenseManager.getLicenseDetails();
		Wield licenseObj = Wield.getInstance();
		try {
			JSONArray purchasedComponents = new JSONArray();
			
			for(Iterator it = components.keys(); it.hasNext(); ) {
				String componentName = (String)it.next();
				if(licenseObj.isModulePresent(componentName)) {
					purchasedComponents.put(componentName);
				}

			}
			licenseDetails.put("PURCHASED_COMPONENTS", purchasedComponents);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return licenseDetails;
	}
	
	/**
	 * Same as getComponentDetails(request) with no request, so each component is queried in the
	 * default locale. Returns an empty object on failure.
	 */
	public static JSONObject getComponentDetails()
	{
		JSONObject componentsDetails = new JSONObject();
		try
		{
			componentsDetails = getComponentDetails(null);
		}
		catch(Exception e)
		{
			out.log(Level.FINE, "", e);
		}
		
		return componentsDetails;
	}
	
	/**
	 * Maps each component name to its license details as reported by its product. It always adds
	 * RUNNING_STATUS from a connection test and the IS_INTEGRATED flag. An error for one component
	 * leaves only that component out.
	 */
	public static JSONObject getComponentDetails(HttpServletRequest request)
	{
		JSONObject componentsDetails = new JSONObject();
		try
		{
			// Settings are looked up by PRIORITY_ID as a string key; a product missing from them
			// throws and is skipped.
			JSONObject settings = JumpToHandler.getProductSettingsWOPC();
			for(Iterator it = components.keys(); it.hasNext(); ) 
			{
				String componentName = (String)it.next();
				
				try
				{
					JSONObject productInfo = CommonUtil.getADSProductDetails(components.getString(componentName));
					
					Long priorityId = productInfo.getLong("PRIORITY_ID");
					Long productId = productInfo.getLong("PRODUCT_ID");
					
					JSONObject productDetails = settings.getJSONObject(priorityId.toString());
					
					JSONObject responseResult=null;
					if(productDetails.has("IS_INTEGRATED") && productDetails.getBoolean("IS_INTEGRATED"))
					{
						responseResult = getComponentDetails(request,productId);
					}
					// Non-integrated products, and integrated ones whose REST call failed, get an
					// object holding only the two flags set below.
					responseResult = responseResult==null ? new JSONObject() : responseResult;
					responseResult.put("RUNNING_STATUS", JumpToHandler.testConnection(CommonUtil.getProductURL(Long.valueOf(productInfo.getLong("PRODUCT_ID"))),2500));
					responseResult.put("IS_INTEGRATED", productDetails.has("IS_INTEGRATED") ? productDetails.getBoolean("IS_INTEGRATED") : false);
					
					componentsDetails.put(componentName, responseResult);
				}
				catch(Exception e)
				{
					out.log(Level.FINE, "Error Occured while fetching License Details of Component : "+componentName, e);
				}
				
			}
		}
		catch(Exception e)
		{
			out.log(Level.FINE, "", e);
		}
		
		return componentsDetails;
	}
	/**
	 * Calls the product's GET_LICENSE_DETAILS API with a locale parameter and returns the response
	 * JSON, or null on any error.
	 */
	public static JSONObject getComponentDetails(HttpServletRequest request,Long productId)
	{
		JSONObject responseResult =null;
		try
		{
			// Without a request the server default locale is used. With one, the user's saved
			// locale wins, and the request's locale is the fallback.
			String locale = I18NUtil.getDefaultLocale().toString();
			if(request != null){
				HttpSession session = request.getSession();
				// The session must hold AUTH_OBJECT; without it this throws, and the method
				// returns null.
				AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
				Long userId = authObject.getUserId();
		        Long localeId = I18NUtil.getLocaleId(userId);
		        locale = localeId != null ? I18NUtil.getLocale(localeId, request.getLocale()).toString() : I18NUtil.getLocale(request).toString();
			}
			
			Properties params = new Properties();
			params.put("locale", locale);
	
			RestAPI api = new RestAPI();
			
			api.execute(productId, "GET_LICENSE_DETAILS",params);
			responseResult  = api.getResponseJSON();
		}
		catch(Exception e)
		{
			out.log(Level.FINE, "", e);
		}
		
		return responseResult;
	}

	/**
	 * Builds the license page data: one entry per integrated product in sorted settings order,
	 * plus the promotion components. A product whose data cannot be read is logged and left out.
	 */
	public static JSONObject processLicenseDetails(HttpServletRequest request) {
		JSONObject status = new JSONObject();
		try{
			JSONArray licenseStatus = new JSONArray();
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);

			JSONArray integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));
			JSONObject licenseComponentDetails = LicenseHandler.getComponentDetails(request);
			for(int i=0;i<integratedProductsArray.length();i++) {
				JSONObject productDetails = integratedProductsArray.getJSONObject(i);
				JSONObject component = new JSONObject();
				if(productDetails.has("IS_INTEGRATED") && productDetails.getBoolean("IS_INTEGRATED")) {
					try{
						String componentName = productDetails.getString("COMPONENT_NAME");
						JSONObject productLicenseDetails = licenseComponentDetails.has(componentName) ? licenseComponentDetails.getJSONObject(componentName) : new JSONObject();
						// Display rows go under keys "1", "2" and so on because JSONObject keeps
						// no order. For an "R" license with LICENSE_TO, EXPIRY_DATE and
						// AMS_EXPIRY_DATE, these are 1 licensed-to, 2 type, 3 validity, 4 AMS
						// validity, then the component limits.
						int count = 1;
						JSONObject sortedComponent = new JSONObject();
						// COMPONENT_DETAILS is present only when the product returned its license
						// data. Otherwise a status message is chosen from the running state and
						// the API error key.
						if(productLicenseDetails.has("COMPONENT_DETAILS")){

							String versionValue = MessageFormat.format(rb.getString("ads.header.tab_component.license.build_version"), productLicenseDetails.getString("VERSION"),productLicenseDetails.getString("BUILD_NO"));

							String licenseType = productLicenseDetails.getString("LICENSE_TYPE");
							if(productLicenseDetails.getString("LICENSE_TYPE_CODE").equals("T")){
								licenseType = rb.getString("ads.header.tab_component.license.eval_edition");
							}else if(productLicenseDetails.getString("LICENSE_TYPE_CODE").equals("F")){
								licenseType = rb.getString("ads.header.tab_component.license.free_edition");
							}
							if(productLicenseDetails.has("LICENSE_TO") && productLicenseDetails.getString("LICENSE_TYPE_CODE").equals("R")) {
								sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.license.license_to"), productLicenseDetails.getString("LICENSE_TO")));
							} 

							sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.license.type"), licenseType));
							if(productLicenseDetails.has("EXPIRY_DATE") && productLicenseDetails.getString("LICENSE_TYPE_CODE").equals("R")) {
								String expiryDate = productLicenseDetails.getString("EXPIRY_DATE");
								if("never".equalsIgnoreCase(expiryDate)){
									expiryDate=rb.getString("ads.common.text.never");
								}
								sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.license.validity"), expiryDate));
							}
							if(productLicenseDetails.getString("LICENSE_TYPE_CODE").equals("R") && productLicenseDetails.has("AMS_EXPIRY_DATE")){
								sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.ams_license.validity"), productLicenseDetails.getString("AMS_EXPIRY_DATE")));
							}
								
							JSONObject compDetails = productLicenseDetails.getJSONObject("COMPONENT_DETAILS");

							// With usage data, only keys present in both objects become numbered
							// {key: {available: used}} entries under USAGE_DETAILS, and the limits
							// are not added to DISPLAY_DETAILS.
							if(productLicenseDetails.has("USAGE_DETAILS")){
								int usageCount = 1;
								JSONObject usageDetails = productLicenseDetails.getJSONObject("USAGE_DETAILS");
								JSONObject sortedUsageDetails = new JSONObject();
								for(Iterator itr = compDetails.keys(); itr.hasNext(); ) {
									String keys = (String) itr.next();
									if(usageDetails.has(keys)) {
										String availableValue = compDetails.getString(keys);
										String usedValue = usageDetails.getString(keys);
										if("unlimited".equalsIgnoreCase(availableValue)){
											availableValue=rb.getString("ads.common.text.unlimited");
										}
										sortedUsageDetails.put(String.valueOf(usageCount++), new JSONObject().put(keys, new JSONObject().put(availableValue, usedValue)));
									}
								}
								component.put("USAGE_DETAILS", sortedUsageDetails);
							} else {
								for(Iterator itr = compDetails.keys(); itr.hasNext(); ) {
									String keys = (String) itr.next();
									// For this component, each key writes the "No. of Mailboxes"
									// value under the localized mailbox label instead of the key's
									// own value.
									if(componentName.equalsIgnoreCase("Exchange Auditing")){
										sortedComponent.put(String.valueOf(count++), new JSONObject().put(rb.getString("ads.header.tab_component.license.no_of_mailboxes"), compDetails.getString("No. of Mailboxes")));
									}else{
										sortedComponent.put(String.valueOf(count++), new JSONObject().put(keys, compDetails.getString(keys)));
									}
								}
							}

							component.put("DISPLAY_DETAILS", sortedComponent);
							component.put("PRODUCT_VERSION", versionValue);

						} else if(productLicenseDetails.has("RUNNING_STATUS") && productLicenseDetails.getBoolean("RUNNING_STATUS")) {
							if(productLicenseDetails.has("STATUS_MESSAGE") && productLicenseDetails.getString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_found")){
								component.put("STATUS", rb.getString("ads.header.tab_component.license.not_compatible"));
							}else{
								component.put("STATUS",rb.getString("ads.header.tab_component.license.info_not_available"));
							}
						} else {
							component.put("STATUS", rb.getString("ads.header.tab_component.license.component_down"));
						}
						component.put("IS_INTEGRATED", productDetails.getBoolean("IS_INTEGRATED"));
						// A product missing from licenseComponentDetails has an empty object here,
						// so getBoolean throws and the product is left out of the list.
						component.put("SERVER_STATUS", productLicenseDetails.getBoolean("RUNNING_STATUS") ? "up" : "down");
						component.put("DISPLAY_NAME", productDetails.getString("DISPLAY_NAME"));
						component.put("TAG_NAME", productDetails.getString("TAG_NAME"));
						component.put("PRODUCT_ID", productDetails.getString("PRODUCT_ID"));
						component.put("COMPONENT_NAME", componentName);
						licenseStatus.put(component);
					}catch(Exception e){
						out.log(Level.INFO,"",e);
					}
				}
			}
			status.put("LICENSE_DETAILS",licenseStatus);
			status.put("PROMOTION_COMPONENTS",LicensePromotionHandler.getComplementaryComponents(licenseComponentDetails));
		}catch(Exception e){
			out.log(Level.INFO,"",e);
		}

		return status;
	}
	
	/**
	 * Turns product ids into display names in ascending id order. With isBDLicense, only the ids
	 * that getPurchasedProductIDs keeps are named. Null input or any error gives null.
	 */
	public static JSONArray getComponentNames(JSONArray message, boolean isBDLicense){
		try{
			if( message == null){
				return null;
			}
			List<Long> list = new ArrayList<Long>();
			JSONArray ComponentNames = new JSONArray();
			for(int i=0;i<message.length();i++){
				list.add(message.getLong(i));
			}
			list = isBDLicense ? LicensePromotionHandler.getPurchasedProductIDs(list) : list;
			Collections.sort(list);
			for(Long productId : list)
			{		
				JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", productId.toString());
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
	 * Joins the display names into one sentence in ascending id order. Three ids give "A, B and
	 * C.", with "and" taken from the bundle; one id gives "A."; an empty list gives "". Null input
	 * or any error gives null.
	 */
	public static String messageConvertion(ADSResourceBundle rb, JSONArray message, boolean isBDLicense){

		try{
			if( message == null){
				return null;
			}

			List<Long> list = new ArrayList<Long>();
			StringBuilder finalMessage= new StringBuilder();
			for(int i=0;i<message.length();i++){
				list.add(message.getLong(i));
			}
			list = isBDLicense ? LicensePromotionHandler.getPurchasedProductIDs(list) : list;
			Collections.sort(list);
			// length counts the names still to follow, so 1 means the next-to-last name and 0
			// means the last.
			int length = list.size()-1;
			for(Long productId : list)
			{		
				JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", productId.toString());
				String displayName = productDetails.getString("DISPLAY_NAME");
					if(length == 1) {
						finalMessage.append(displayName).append(" ").append(rb.getString("ads.common.text.and")).append(" ");
					}
					else if(length != 0){
						finalMessage.append(displayName).append(", ");
					}
					else
					{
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
	 * Turns {productId: resource key} objects such as failedComponentsDetails into {display name:
	 * localized message} objects sorted by id. When one id occurs several times, the last key read
	 * wins. On an error, the entries built so far are returned.
	 */
	public static JSONArray errorHandling(JSONArray exception, ADSResourceBundle rb, boolean isBDLicense){
		JSONArray errMsg = new JSONArray();
		try{
			List<Long> list = new ArrayList<Long>();
			JSONObject exceptionalComponents = new JSONObject();
			for(int i=0;i<exception.length();i++){
				JSONObject err = exception.getJSONObject(i);
				for(Iterator iter = err.keys(); iter.hasNext();){
					String productId = (String) iter.next();
					list.add(Long.valueOf(productId));
					exceptionalComponents.put(productId,err.get(productId));
				}
			}
			list = isBDLicense ? LicensePromotionHandler.getPurchasedProductIDs(list) : list;
			Collections.sort(list);
			for(Long productId : list)
			{		
				JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", productId.toString());
				String displayName = productDetails.getString("DISPLAY_NAME");
					
				// Duplicates are dropped by searching the serialized array for the display name,
				// so each name is added once.
				if(!errMsg.toString().contains(displayName)){
					errMsg.put(new JSONObject().put(displayName, rb.getString(exceptionalComponents.getString(productId.toString()))));
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return errMsg;
	}

	/**
	 * Lists every component name in the license file, or returns null when it cannot be parsed.
	 */
	public static JSONArray getPurchasedComponentNames(String licenseFileDir){
		try
		{
			LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileDir);
			JSONArray componentNames = xmlParser.getAllComponentNames();
			return componentNames;
		}catch(Exception e){
			out.log(Level.INFO,  " ",e) ;
		}
		return null;
	}

	/**
	 * For the running product, returns its local license details; for any other product, returns
	 * LICENSE_RAWDATA from its GET_HOST_LICENSE_DETAILS API. REST errors reach the caller.
	 */
	public static JSONObject getLicenseRawDetails(Long productId) throws Exception {
		JSONObject licenseDetails = null;
		if(CommonUtil.getProductId()==productId){
			licenseDetails = LicenseManager.getLicenseDetails();
		} else {
			RestAPI api = new RestAPI();
			Properties params = new Properties();
	
			api.execute(RestAPIUtil.getAPIId(productId, "GET_HOST_LICENSE_DETAILS"),params);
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

		JSONObject productJSON = new JSONObject();
		try {
			// A product that is not integrated, or that lacks the IS_MODULE_LICENSED API, is
			// reported as licensed without being asked.
			if(CommonUtil.isProductIntegrated(productId) && RestAPIUtil.checkApiExists(productId, "IS_MODULE_LICENSED")) {
				RestAPI restApi = new RestAPI();
				Properties requestPrams = new Properties();
				requestPrams.put("LICENSE_MODULE", moduleName);
				restApi.execute(productId, "IS_MODULE_LICENSED", requestPrams);
				String responseText = restApi.getResponseText();
				JSONObject responseData = new JSONObject(responseText);
				// An empty answer yields only a warning key, with no IS_LICENSED entry.
				if(responseData.length() == 0) {
					productJSON.put("LIC_WAR_MSG", "ads.restapi.error.no_response");
					return productJSON;
				}
				Iterator responseIterator = responseData.keys();
				while(responseIterator.hasNext()) {
					String responseParamName = (String) responseIterator.next();
					// IS_LICENSED is copied as a boolean and every other field as a string.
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
			// Any error, including a failed call or a non-JSON response, reports the module as
			// unlicensed with the api-not-found message key.
			productJSON.put("IS_LICENSED", false);
			productJSON.put("LIC_ERROR_MSG", "ads.restapi.error.api_not_found_description"); 
			out.log(Level.INFO, "Exception in LicenseHandler.getModuleLicenseDetails()" + e.getMessage()); 
		}
		return productJSON;
	}
}
