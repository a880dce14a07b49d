/*
 * Servlet-facing license operations, reached through a lazily created singleton. Each handler
 * writes its answer into the response, mostly through CommonUtil, and returns null. The upgrade
 * path reads an uploaded license file and hands it to LicenseHandler.upgrade. It then turns either
 * the returned component list or the JSON carried in a thrown exception's message into a status
 * object with sSTATUS, wSTATUS or eSTATUS plus license flags. In that path, the promotion updates
 * and the expiry-mail reset run only when the applied components include this product's display
 * name.
 */
package com.calvodex.ads.fw.license;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseAPI
{
    private Logger logger  = Logger.getLogger("ADSLogger");


    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built object; the
     * protected constructor leaves room for subclasses.
     */
    private static volatile LicenseAPI instance = null;

    protected LicenseAPI()
    {
    }

    public static LicenseAPI getInstance()
    {
        if (instance == null)
        {
            synchronized (LicenseAPI.class)
            {
                if (instance == null)
                {
                    instance = new LicenseAPI();
                }
            }
        }
        return (instance);
    }

    /**
     * Writes the JSON from processLicenseDetails straight to the response writer under a JSON
     * content type.
     */
    public String loadLicenseStatus(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.print(LicenseHandler.processLicenseDetails(request).toString());
        return null;
    }

    public String getLicenseDetails(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject licenseDetails = new JSONObject();
        try
        {
            licenseDetails.put("LICENSE_DETAILS", LicenseManager.getLicenseDetails());
            // BUILD_TYPE falls back to Standalone when the property is absent. The alert flag
            // needs the feature enabled and IS_LICENSE_BANNER_ENABLED true; optBoolean gives false
            // when that key is missing, and && skips reading the hardening params while the
            // feature is off.
            licenseDetails.put("BUILD_TYPE", CommonUtil.getProductDetails().getProperty("product.build_type", "Standalone"));
			licenseDetails.put("IS_SECURITY_ALERT_ENABLED", (FeatureUtil.isFeatureEnabled("SECURITY_HARDENING") && SecurityHardeningHandler.getSecurityHardeningParams().optBoolean("IS_LICENSE_BANNER_ENABLED")));
			CommonUtil.setResponseText(response, licenseDetails.toString());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

	public String upgradeLicense(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject requestParams = null;
		JSONObject fileJson = null;
		File file = null;
		try
		{
			try
			{
				List requestItem = null;
				// The file comes from the parsed REQUEST_ITEMS list when the multipart parser
				// supplies one, and otherwise straight from the request, in both cases under the
				// LICENSE_FILE field.
				requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
				fileJson =  requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "LICENSE_FILE") :
						FileUtil.getFileFromRequest(request, "LICENSE_FILE");

			} catch (Exception e)
			{
				e.printStackTrace();
			}

			// A JSONException, such as one from a missing REQUEST_PARAMS object, goes to the catch
			// below, which returns null without writing a response.
			return upgradeLicense(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), fileJson);
		} catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	
	
	public String upgradeLicense(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, JSONObject browsedLicense) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);

		JSONObject status = new JSONObject();
		// Read before the upgrade runs, so the promotion updates receive the license details as
		// they stood before this file was applied.
		JSONObject existingLicenseDetails = LicenseManager.getLicenseDetails();
		JSONArray complementaryProducts = new JSONArray();
		try
		{
			// A non-null result is the JSON text of the applied components, and null leads to the
			// invalid-component error. A failure arrives as an exception whose message is itself
			// JSON, parsed in the catch.
			String componentsList = LicenseHandler.upgrade(browsedLicense);
			if (componentsList != null)
			{						
				JSONArray successComponents = new JSONArray(componentsList);
				JSONArray successComponentNames = LicenseHandler.getComponentNames(successComponents, false);
				status.put("sSTATUS", rb.getString("ads.header.tab_component.license.upgraded_success"));
				// This is a substring test on the array's JSON text, so an entry that merely
				// contains the display name also counts as a match.
				if(successComponentNames.toString().contains(CommonUtil.getProductDisplayName()))
				{
					LicensePromotionHandler.updatePromotionComponents(true, existingLicenseDetails);
					LicenseManager.resetSentExpiryMail();
					LicensePromotionHandler.updateLicenseAppliedStatus(successComponents, true);
					status.put("SUCCESS_COMPONENTS_MSG", LicenseHandler.messageConvertion(rb, successComponents, true));
					complementaryProducts = LicensePromotionHandler.getComplementaryComponents(CommonUtil.convertProductIDstoNames(successComponents), true);
				}
			}
			else
			{
				status.put("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_component_license"));
			}
		} catch (Exception e)
		{

			try
			{
				// A message that is not JSON throws here and lands in the inner catch, which gives
				// the invalid-license error.
				JSONObject exception = new JSONObject(e.getMessage());
				if (exception.has("FAILED_COMPONENTS_DETAILS"))
				{
					// Partial success: SUCCESS_COMPONENTS [A] with one entry in
					// FAILED_COMPONENTS_DETAILS gives wSTATUS partially_applied_lic, while empty
					// failed and available details give sSTATUS upgraded_success.
					if (exception.has("SUCCESS_COMPONENTS"))
					{					
						boolean isBDLicense = false;
						JSONArray successComponents = exception.getJSONArray("SUCCESS_COMPONENTS");
						JSONArray successComponentsNames = LicenseHandler.getComponentNames(successComponents, false);
						if(successComponentsNames != null && successComponentsNames.toString().contains(CommonUtil.getProductDisplayName()))
						{
							// Set only when this product is among the applied components; it then
							// also changes how the names, error details and success message are
							// built.
							isBDLicense = true;
							LicensePromotionHandler.updatePromotionComponents(true, existingLicenseDetails);
							LicenseManager.resetSentExpiryMail();
							LicensePromotionHandler.updateLicenseAppliedStatus(successComponents, true);
							LicensePromotionHandler.updateLicenseAppliedStatus(exception.getJSONArray("FAILED_COMPONENTS"), false);
							complementaryProducts = LicensePromotionHandler.getComplementaryComponents(exception.getJSONArray("ALL_COMPONENT_NAMES"), true);
							successComponentsNames = LicenseHandler.getComponentNames(successComponents, true);
						}
						
						JSONArray failedComponentsDetails = LicenseHandler.errorHandling(exception.getJSONArray("FAILED_COMPONENTS_DETAILS"), rb, isBDLicense);
						JSONArray availableComponentDetails = exception.has("AVAILABLE_COMPONENTS_DETAILS") ? LicenseHandler.errorHandling(exception.getJSONArray("AVAILABLE_COMPONENTS_DETAILS"),
								rb, isBDLicense) : new JSONArray();
						if (availableComponentDetails.length()>0)
						{
							status.put("LICENSE_AVAILABLE", availableComponentDetails);
						}
						status.put("LICENSE_NOT_APPLIED", failedComponentsDetails);
						status.put("SUCCESS_COMPONENTS", successComponentsNames);
						status.put("SUCCESS_COMPONENTS_MSG", LicenseHandler.messageConvertion(rb, successComponents, isBDLicense));
						if (availableComponentDetails.length()>0 || failedComponentsDetails.length()>0)
						{
							status.put("wSTATUS", rb.getString("ads.header.tab_component.license.partially_applied_lic"));
						} else
						{
							status.put("sSTATUS", rb.getString("ads.header.tab_component.license.upgraded_success"));
						}
					} 
					else
					{
						// Nothing applied: wSTATUS with LICENSE_AVAILABLE when available details
						// exist, otherwise eSTATUS failed_alert_msg.
						JSONArray availableComponentDetails = exception.has("AVAILABLE_COMPONENTS_DETAILS") ? LicenseHandler.errorHandling(exception.getJSONArray("AVAILABLE_COMPONENTS_DETAILS"),
								rb, false) : new JSONArray();
						status.put("LICENSE_NOT_APPLIED", LicenseHandler.errorHandling(exception.getJSONArray("FAILED_COMPONENTS_DETAILS"), rb, false));
						if (availableComponentDetails.length()>0)
						{
							status.put("wSTATUS", rb.getString("ads.header.tab_component.license.unable_to_apply_lic"));
							status.put("LICENSE_AVAILABLE", availableComponentDetails);
						} else
						{
							status.put("eSTATUS", rb.getString("ads.header.tab_component.license.failed_alert_msg"));
						}
					}
				} 
				else
				{
					status.put("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_component_license"));
				}
			} catch(Exception ex)
			{
				status.put("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_component_license"));
				ex.printStackTrace();
			}

		}
		// These flags are added whatever the outcome above. IS_PRODUCT_LICENSED reflects
		// isLicensePurchased alone, while IS_LICENSE_PURCHASED also turns true when
		// isAnyProductLicensed does; the password-change mail goes out only when the first check
		// is true.
		boolean isLicensePurchased = LicenseHandler.isLicensePurchased();
		status.put("IS_PRODUCT_LICENSED", isLicensePurchased);
		if (isLicensePurchased)
		{
			ForcePasswordResetUtil.sendPasswordChangeMailAlert();
		}
		if(!isLicensePurchased)
		{
			isLicensePurchased = LicenseHandler.isAnyProductLicensed();
		}
		status.put("IS_LICENSE_PURCHASED", isLicensePurchased);
		// Stays empty unless a branch above found this product among the applied components.
		status.put("PROMOTION_COMPONENTS", complementaryProducts);
		CommonUtil.setResponseText(response, status.toString());
		return null;
	}
	
 /**
  * Applies a component license from the PARENT_LICENSE parameter by parsing the XML at the
  * LicenseManager's file location. On success it writes Success; when upgradeComponentLicense
  * returns false, upgradeStatusMsg stays null, and null is what gets written.
  */
 public String applyComponentLicense(HttpServletRequest request, HttpServletResponse response) throws Exception
 { 
    ADSResourceBundle rb = I18N.getInstance().getBundle(request);
	String upgradeStatusMsg = null;
	try
    {	
		String parentAppLicense = request.getParameter("PARENT_LICENSE");
		JSONObject existingLicenseDetails = LicenseManager.getLicenseDetails();
		LicenseManager licenseManager = new LicenseManager(CommonUtil.getProductName(), parentAppLicense);
		LicenseXMLParser xmlParser = new LicenseXMLParser(licenseManager.getLicenseFileLocation());
		if(LicenseHandler.upgradeComponentLicense(xmlParser))
		{
			upgradeStatusMsg = "Success";
			// The parent license is stored and the follow-up updates run only after the component
			// upgrade reports true; component names from the XML are converted to IDs for the
			// applied-status update.
			LicenseManager.storeParentAppLicense(parentAppLicense);
			LicensePromotionHandler.updatePromotionComponents(false, existingLicenseDetails);
			LicensePromotionHandler.updateLicenseAppliedStatus(CommonUtil.convertProductNamestoIDs(xmlParser.getAllComponentNames()), false);
			LicenseManager.resetSentExpiryMail();
			boolean isLicensePurchased = LicenseHandler.isLicensePurchased();
			if (isLicensePurchased)
			{
				ForcePasswordResetUtil.sendPasswordChangeMailAlert();
			}
		}
	} catch(Exception e)
    {
        e.printStackTrace();
        // The exception message is written here, and the final setResponseText below is still
        // called with upgradeStatusMsg.
        CommonUtil.setResponseText(response, e.getMessage());
    }
	CommonUtil.setResponseText(response, upgradeStatusMsg);
	return null;
 }
	
	public String isModuleLicensed(HttpServletRequest request, HttpServletResponse response)
    {
        try 
        {
            JSONObject licenseDetails = new JSONObject();
            // Nothing is written when LICENSE_MODULE is absent. Otherwise IS_LICENSED is true only
            // when the component details JSON has the module name as a key; for example,
            // LICENSE_MODULE=X with details {X: ...} gives true.
            if(request.getParameterMap().containsKey("LICENSE_MODULE")) 
            {
            	String licenseModule = request.getParameter("LICENSE_MODULE");
            	if(licenseModule != null)
            	{
            	JSONObject modules = LicenseManager.getComponentDetails();
            	boolean isModuleLicensed = modules != null && modules.has(licenseModule) ? true : false;
                	licenseDetails.put("IS_LICENSED", isModuleLicensed);
            	}
            	CommonUtil.setResponseJSON(response, licenseDetails.toString());
            }
        } 
        catch (Exception e) 
        {
            // Failures are logged at INFO and the method still returns null.
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
}
