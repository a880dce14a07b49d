/*
 * Serves the license endpoints as one shared instance: it reports license status and details,
 * applies an uploaded license file, and applies a component license tied to a parent application
 * license. Each method writes its reply straight to the response and returns null, which callers
 * pass on as a forward name. Uploads reach the four-argument upgradeLicense either through the
 * two-argument form, which pulls the file out of the request itself, or with params and file
 * already extracted.
 */
package com.calvodex.ads.fw.license;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseAPI {

	private Logger logger = Logger.getLogger("ADSLogger"); /* No I18N */

	/**
	 * volatile so that a thread seeing a non-null reference also sees a fully constructed object;
	 * getInstance relies on this for its unlocked first check.
	 */
	private static volatile LicenseAPI instance = null;

	private LicenseAPI() {

	}

	public static LicenseAPI getInstance() {

		// Double-checked locking: the outer check skips the lock once the instance exists, and the
		// inner check stops two threads that both saw null from building two instances.
		if (instance == null) {
			synchronized (LicenseAPI.class) {
				if (instance == null) {
					instance = new LicenseAPI();
				}
			}
		}
		return instance;
	}

	public String loadLicenseStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		// The result of processLicenseDetails is written in string form under a text/html content
		// type; null is returned because the body is already written.
		out.print(LicenseHandler.processLicenseDetails(request).toString());
		return null;
	}

	/**
	 * Writes the license details and the build type to the response.
	 */
	public String getLicenseDetails(HttpServletRequest request, HttpServletResponse response) {

		JSONObject licenseDetails = new JSONObject();
		try {
			licenseDetails.put("LICENSE_DETAILS", LicenseManager.getLicenseDetails());
			licenseDetails.put("BUILD_TYPE", CommonUtil.getProductDetails().getProperty("product.build_type", "Standalone"));
			CommonUtil.setResponseText(response, licenseDetails.toString());
		} catch (Exception e) {

			// A failure is only printed, so the response then gets no body from this method.
			e.printStackTrace();

		}
		return null;
	}

	
	public String upgradeLicense(HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject requestParams = null;
		JSONObject fileJson = null;
		try {
			try {
				List requestItem = null;
				requestParams = ServletRequestHandler.getMultipartRequestParamters(request); /* No I18N */
				// If the multipart parse yields REQUEST_ITEMS, the file is taken from that item
				// list; otherwise it is read from the request directly, in both cases under the
				// field LICENSE_FILE.
				fileJson = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "LICENSE_FILE") /* No I18N */
						: FileUtil.getFileFromRequest(request, "LICENSE_FILE"); /* No I18N */

			} catch (Exception e) {
				e.printStackTrace();

			}
			// If REQUEST_PARAMS is missing, getJSONObject throws JSONException, which is printed
			// below, and null is returned with nothing written.
			return upgradeLicense(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), fileJson); /* No I18N */
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
    }

	public String upgradeLicense(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, JSONObject browsedLicense) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject status = new JSONObject();
		// Read before LicenseHandler.upgrade runs, so the promotion update below receives the
		// details as they were before this license.
		JSONObject existingLicenseDetails = LicenseManager.getLicenseDetails();
		JSONArray complementaryProducts = new JSONArray();
		try {
			// A non-null result is the JSON array text of the applied components, and null gives
			// the invalid-license error; failures with detail arrive as an exception whose message
			// is JSON, handled in the catch block.
			String componentsList = LicenseHandler.upgrade(browsedLicense);
			if (componentsList != null) {

				JSONArray successComponents = new JSONArray(componentsList);
				JSONArray successComponentNames = LicenseHandler.getComponentNames(successComponents, false);
				status.put("sSTATUS", rb.getString("ads.header.tab_component.license.upgraded_success")); /* No I18N */
				// A substring test on the array's JSON text, true if the product display name
				// appears anywhere in it. Only then are promotions, expiry mail state and applied
				// status updated; otherwise the reply carries just sSTATUS.
				if (successComponentNames.toString().contains(CommonUtil.getProductDisplayName())) {
					LicensePromotionHandler.updatePromotionComponents(true, existingLicenseDetails);
					LicenseManager.resetSentExpiryMail();
					LicensePromotionHandler.updateLicenseAppliedStatus(successComponents, true);
					status.put("SUCCESS_COMPONENTS_MSG", LicenseHandler.messageConvertion(rb, successComponents, true)); /* No I18N */
					complementaryProducts = LicensePromotionHandler.getComplementaryComponents(CommonUtil.convertProductIDstoNames(successComponents), true);
				}
			} else {
				status.put("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_component_license")); /* No I18N */
			}

		} catch (Exception e) {

			try {
				// A message that is not JSON throws here and ends in the invalid-license status
				// set by the inner catch.
				JSONObject exception = new JSONObject(e.getMessage());
				if (exception.has("FAILED_COMPONENTS_DETAILS")) { /* No I18N */

					if (exception.has("SUCCESS_COMPONENTS")) {
						boolean isBDLicense = false;
						JSONArray successComponents = exception.getJSONArray("SUCCESS_COMPONENTS");
						JSONArray successComponentsNames = LicenseHandler.getComponentNames(successComponents, false);
						if ((successComponentsNames != null && successComponentsNames.toString().contains(CommonUtil.getProductDisplayName()))) {
							isBDLicense = true;
							LicensePromotionHandler.updatePromotionComponents(true, existingLicenseDetails);
							LicenseManager.resetSentExpiryMail();
							LicensePromotionHandler.updateLicenseAppliedStatus(successComponents, true);
							LicensePromotionHandler.updateLicenseAppliedStatus(exception.getJSONArray("FAILED_COMPONENTS"), false);
							// Promotions here come from ALL_COMPONENT_NAMES in the exception
							// rather than only the applied components, and the names are rebuilt
							// with the flag set to true.
							complementaryProducts = LicensePromotionHandler.getComplementaryComponents(exception.getJSONArray("ALL_COMPONENT_NAMES"), true);
							successComponentsNames = LicenseHandler.getComponentNames(successComponents, true);
						}

						JSONArray failedComponentsDetails = LicenseHandler.errorHandling(exception.getJSONArray("FAILED_COMPONENTS_DETAILS"), rb, isBDLicense);
						JSONArray availableComponentDetails = exception.has("AVAILABLE_COMPONENTS_DETAILS") ? LicenseHandler.errorHandling(exception.getJSONArray("AVAILABLE_COMPONENTS_DETAILS"), rb, isBDLicense) : new JSONArray(); // User can use these components
						if (availableComponentDetails.length() > 0) {
							status.put("LICENSE_AVAILABLE", availableComponentDetails); /* No I18N */
						}
						status.put("LICENSE_NOT_APPLIED", failedComponentsDetails);
						status.put("SUCCESS_COMPONENTS", successComponentsNames);
						status.put("SUCCESS_COMPONENTS_MSG", LicenseHandler.messageConvertion(rb, successComponents, isBDLicense)); /* No I18N */

						// Any entry in either list makes the result a partial warning; only with
						// both lists empty does it count as full success. Example: one failed and
						// zero available gives wSTATUS.
						if (availableComponentDetails.length() > 0 || failedComponentsDetails.length() > 0) {
							status.put("wSTATUS", rb.getString("ads.header.tab_component.license.partially_applied_lic")); /* No I18N */
						} else {
							status.put("sSTATUS", rb.getString("ads.header.tab_component.license.upgraded_success")); /* No I18N */
						}

					} else {
						// No component was applied: available components soften the result to a
						// warning, and with none available it is an error.
						JSONArray availableComponentDetails = exception.has("AVAILABLE_COMPONENTS_DETAILS") ? LicenseHandler.errorHandling(exception.getJSONArray("AVAILABLE_COMPONENTS_DETAILS"), rb, false) : new JSONArray(); /* No I18N */ // user can use these components
						status.put("LICENSE_NOT_APPLIED", LicenseHandler.errorHandling(exception.getJSONArray("FAILED_COMPONENTS_DETAILS"), rb, false)); /* No I18N */
						if (availableComponentDetails.length() > 0) {
							status.put("wSTATUS", rb.getString("ads.header.tab_component.license.unable_to_apply_lic")); /* No I18N */
							status.put("LICENSE_AVAILABLE", availableComponentDetails); /* No I18N */
						} else {
							status.put("eSTATUS", rb.getString("ads.header.tab_component.license.failed_alert_msg")); /* No I18N */
						}
					}
				} else {
					status.put("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_component_license")); /* No I18N */
				}
			} catch (Exception exception) {
				status.put("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_component_license")); /* No I18N */
				exception.printStackTrace();
			}
		}
		// Reported as purchased if either check is true; the second check runs only when the first
		// is false.
		boolean isLicensePurchased = LicenseHandler.isLicensePurchased();
		if (!isLicensePurchased) {
			isLicensePurchased = LicenseHandler.isAnyProductLicensed();
		}
		status.put("IS_LICENSE_PURCHASED", isLicensePurchased);
		// Stays empty unless a branch above found the product display name among the applied
		// components.
		status.put("PROMOTION_COMPONENTS", complementaryProducts);
		CommonUtil.setResponseText(response, status.toString());
		 return null;
	}

	public String applyComponentLicense(HttpServletRequest request, HttpServletResponse response) throws Exception {
		I18N.getInstance().getBundle(request);
		String upgradeStatusMsg = null;
		try {
			String component = request.getParameter("license"); /* No I18N */
			String parentAppLicense = request.getParameter("PARENT_LICENSE"); /* No I18N */
			JSONObject existingLicenseDetails = LicenseManager.getLicenseDetails();
			LicenseManager licenseManager = new LicenseManager(CommonUtil.getProductName(), parentAppLicense);
			LicenseXMLParser xmlParser = new LicenseXMLParser(licenseManager.getLicenseFileLocation());
			// The parser reads the license file at the location the LicenseManager derives from
			// the product name and parent license; the follow-up steps run only when the upgrade
			// returns true.
			if (LicenseHandler.upgradeComponentLicense(xmlParser)) {
				upgradeStatusMsg = "Success"; /* No I18N */
				LicenseManager.storeParentAppLicense(parentAppLicense);
				LicensePromotionHandler.updatePromotionComponents(false, existingLicenseDetails);
				LicensePromotionHandler.updateLicenseAppliedStatus(CommonUtil.convertProductNamestoIDs(xmlParser.getAllComponentNames()), false);
				LicenseManager.resetSentExpiryMail();
			}
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtil.setResponseText(response, e.getMessage());
		}
		// Holds "Success" only when the component upgrade returned true, and null otherwise.
		CommonUtil.setResponseText(response, upgradeStatusMsg);
		return null;
	}
}
