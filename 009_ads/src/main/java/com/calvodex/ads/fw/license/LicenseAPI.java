/*
 * Serves license requests: it reports license status and details, applies an uploaded license
 * file, applies a component license taken from a parent license, and says whether a module is
 * licensed. Each handler writes its result to the response as text or JSON and returns null. The
 * two-argument upgradeLicense reads the multipart parameters and the uploaded file, then passes
 * them to the four-argument overload. That overload calls LicenseHandler.upgrade and builds a
 * status object either from the returned component list or from JSON carried in the message of a
 * thrown exception. One shared instance is created lazily through getInstance.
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

/**
 * Class is used to provide license handling APIs which handle the client requests .
 */


public class LicenseAPI {

    /**
     * Only isModuleLicensed uses this logger, to record failures at INFO level.
     */
    private Logger logger = Logger.getLogger("ADSLogger");

    /**
     * The field is volatile so that a thread which sees a non-null value in the unlocked first
     * check also sees a fully constructed object, as double-checked locking requires under the
     * Java memory model.
     */
    private static volatile LicenseAPI instance = null;

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private LicenseAPI() {
    }

    /**
     * Provides singleton object of this class.
     *
     * @return object of this class.
     */
    public static LicenseAPI getInstance() {
        //double-checked locking for lazy initialization.
        if (instance == null) {
            synchronized (LicenseAPI.class) {
                // This second check runs under the class lock. It stops a second construction when
                // two threads both passed the unlocked check before either had assigned the field.
                if (instance == null) {
                    instance = new LicenseAPI();
                }
            }
        }
        return instance;

    }

    /**
     * This method loads license status.
     *
     * @param request Incoming HttpServletRequest.
     * @param response Outgoing HttpServletResponse
     * @return null.
     * @throws java.io.IOException
     */
    public String loadLicenseStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {

        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        // The body is the string form of whatever LicenseHandler.processLicenseDetails builds for
        // this request, sent with a text/html content type.
        out.print(LicenseHandler.processLicenseDetails(request).toString());
        return null;
    }

    /**
     * To return the license details
     *
     * @param request Incoming HttpServletRequest.
     * @param response Outgoing HttpServletResponse
     * @return null
     */
    public String getLicenseDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject licenseDetails = new JSONObject();
        try {
            licenseDetails.put("LICENSE_DETAILS", LicenseManager.getLicenseDetails());
            // When the product properties have no product.build_type entry, "Standalone" is
            // reported.
            licenseDetails.put("BUILD_TYPE" , CommonUtil.getProductDetails().getProperty("product.build_type", "Standalone"));
            // The flag is true only when the SECURITY_HARDENING feature is on and the hardening
            // parameters hold a true IS_LICENSE_BANNER_ENABLED; optBoolean yields false when that
            // key is absent.
            licenseDetails.put("IS_SECURITY_ALERT_ENABLED" , FeatureUtil.isFeatureEnabled("SECURITY_HARDENING") && SecurityHardeningHandler.getSecurityHardeningParams().optBoolean("IS_LICENSE_BANNER_ENABLED"));
            CommonUtil.setResponseText(response, licenseDetails.toString());
        } catch (Exception e) {
            // On any failure the trace is printed and nothing is written to the response.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method upgrades license for server apps.
     *
     * @param request Incoming HttpServletRequest.
     * @param response Outgoing HttpServletResponse
     * @return null.
     * @throws Exception
     */

    public String upgradeLicense(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestParams = null;
        JSONObject fileJson = null;
        try {
            try {
                List requestItem = null;
                requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
                // When multipart parsing produced REQUEST_ITEMS, the LICENSE_FILE part is taken
                // from that list; otherwise the file is read straight from the request under the
                // same name.
                fileJson = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "LICENSE_FILE") : FileUtil.getFileFromRequest(request, "LICENSE_FILE");
            } catch (Exception e) {
                // A parsing failure is only printed, and the delegate call below still runs with
                // whatever values were set before the failure.
                e.printStackTrace();
            }
            // getJSONObject throws JSONException when REQUEST_PARAMS is absent; the catch below
            // prints it and the method returns null without writing a response.
            return upgradeLicense(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), fileJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * This method upgrades license for server apps.
     *
     * @param request Incoming HttpServletRequest.
     * @param response Outgoing HttpServletResponse
     * @param requestParams Request parameters passed with upgrade license.
     * @param browsedLicense Browsed license file.
     * @return null.
     * @throws Exception
     */

    public String upgradeLicense(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, JSONObject browsedLicense) throws Exception
    {
        // This bundle supplies every user-facing message placed in the status object.
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject status=new JSONObject();
        // The license details are read before the upgrade runs, so the promotion update below gets
        // the license state as it was before this file was applied.
        JSONObject existingLicenseDetails = LicenseManager.getLicenseDetails();
        // The array stays empty unless the product's own component was applied, and it is always
        // sent back as PROMOTION_COMPONENTS.
        JSONArray complementaryProducts = new JSONArray();

        try
        {
            // There are three outcomes. A JSON array string of applied components means full
            // success, and null leads to the invalid-license error. A partial or failed apply
            // arrives as an exception whose message holds a JSON object, handled in the catch
            // below.
            String componentsList=LicenseHandler.upgrade(browsedLicense);
            if(componentsList != null)
            {
                JSONArray successComponents = new JSONArray(componentsList);
                JSONArray successComponentNames = LicenseHandler.getComponentNames(successComponents,false);
                status.put("sSTATUS", rb.getString("ads.header.tab_component.license.upgraded_success"));

                // This is a substring test on the serialized name array. Product-level steps run
                // only when the product display name appears in that text.
                if(successComponentNames.toString().contains(CommonUtil.getProductDisplayName()))
                {
                    // The order is: refresh the promotion components from the earlier details,
                    // clear the record of a sent expiry mail, mark the components as applied, then
                    // build the success message and the complementary product list.
                    LicensePromotionHandler.updatePromotionComponents(true,existingLicenseDetails);
                    LicenseManager.resetSentExpiryMail();
                    LicensePromotionHandler.updateLicenseAppliedStatus(successComponents, true);
                    status.put("SUCCESS_COMPONENTS_MSG", LicenseHandler.messageConvertion(rb, successComponents,true));
                    complementaryProducts = LicensePromotionHandler.getComplementaryComponents(CommonUtil.convertProductIDstoNames(successComponents),true);
                }

            }
            else
            {
                status.put("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_component_license"));
            }

        }
        catch(Exception e)
        {
            try {
                // If the message is not JSON, this constructor throws and the inner catch reports
                // the license as invalid.
                JSONObject exception = new JSONObject(e.getMessage());

                // A JSON message without FAILED_COMPONENTS_DETAILS falls through to the
                // invalid-license error. When it has SUCCESS_COMPONENTS the apply was partial;
                // when it lacks them nothing was applied.
                if (exception.has("FAILED_COMPONENTS_DETAILS")) {
                    if (exception.has("SUCCESS_COMPONENTS")) {
                        // The flag becomes true only when the product itself is among the applied
                        // components. It then changes how errorHandling, messageConvertion and
                        // getComponentNames format their output.
                        boolean isBDLicense = false;
                        JSONArray successComponents = exception.getJSONArray("SUCCESS_COMPONENTS");
                        JSONArray successComponentsNames = LicenseHandler.getComponentNames(successComponents, false);

                        if (successComponentsNames !=null && successComponentsNames.toString().contains(CommonUtil.getProductDisplayName()))
                        {
                            isBDLicense = true;

                            LicensePromotionHandler.updatePromotionComponents(true, existingLicenseDetails);
                            LicenseManager.resetSentExpiryMail();
                            LicensePromotionHandler.updateLicenseAppliedStatus(successComponents, true);
                            // Components listed in FAILED_COMPONENTS are marked as not applied,
                            // while the successful ones were marked as applied just before.
                            LicensePromotionHandler.updateLicenseAppliedStatus(exception.getJSONArray("FAILED_COMPONENTS"), false);
                            complementaryProducts = LicensePromotionHandler.getComplementaryComponents(exception.getJSONArray("ALL_COMPONENT_NAMES"), true);
                            successComponentsNames = LicenseHandler.getComponentNames(successComponents,true);
                        }
                            JSONArray failedComponentsDetails = LicenseHandler.errorHandling(exception.getJSONArray("FAILED_COMPONENTS_DETAILS"), rb,isBDLicense);
                            JSONArray availableComponentDetails = exception.has("AVAILABLE_COMPONENTS_DETAILS") ? LicenseHandler.errorHandling(exception.getJSONArray("AVAILABLE_COMPONENTS_DETAILS"), rb,isBDLicense) : new JSONArray();
                            if (availableComponentDetails.length() > 0) {
                                status.put("LICENSE_AVAILABLE", availableComponentDetails);
                            }

                            status.put("LICENSE_NOT_APPLIED", failedComponentsDetails);
                            status.put("SUCCESS_COMPONENTS", successComponentsNames);
                            status.put("SUCCESS_COMPONENTS_MSG", LicenseHandler.messageConvertion(rb, successComponents,isBDLicense));

                            // When both the failed and the available detail arrays are empty, the
                            // result counts as full success. For example, one failed entry and no
                            // available entries gives the partially-applied warning instead.
                            if (availableComponentDetails.length() <=0 && failedComponentsDetails.length() <= 0) {
                                status.put("sSTATUS", rb.getString("ads.header.tab_component.license.upgraded_success"));
                            } else {
                                status.put("wSTATUS", rb.getString("ads.header.tab_component.license.partially_applied_lic"));
                            }

                    }
                    else {

                        // With no components applied, a non-empty AVAILABLE_COMPONENTS_DETAILS
                        // turns the outcome into a warning that carries those details; otherwise
                        // it is an error.
                        JSONArray availableComponentDetails = exception.has("AVAILABLE_COMPONENTS_DETAILS") ? LicenseHandler.errorHandling(exception.getJSONArray("AVAILABLE_COMPONENTS_DETAILS"), rb,false) : new JSONArray();

                        status.put("LICENSE_NOT_APPLIED", LicenseHandler.errorHandling(exception.getJSONArray("FAILED_COMPONENTS_DETAILS"), rb, false));

                        if (availableComponentDetails.length() > 0) {
                            status.put("wSTATUS", rb.getString("ads.header.tab_component.license.unable_to_apply_lic"));
                            status.put("LICENSE_AVAILABLE", availableComponentDetails);
                        }

                        else {
                            status.put("eSTATUS", rb.getString("ads.header.tab_component.license.failed_alert_msg"));
                        }

                    }
                }

                else {
                    status.put("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_component_license"));
                }
            }
            catch (Exception ex)
            {
                status.put("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_component_license"));
                ex.printStackTrace();
            }

        }

        // This block runs after every outcome, including errors. The license-applied time for the
        // forced password reset is stored only when a purchased license exists and
        // FORCE_DEFAULT_PASSWORD_RESET is enabled.
        boolean isLicensePurchased =LicenseHandler.isLicensePurchased();
        if (isLicensePurchased && FeatureUtil.isFeatureEnabled("FORCE_DEFAULT_PASSWORD_RESET")) {
            ForcePasswordResetUtil.storeLicenseAppliedTime();
        }

        if(!isLicensePurchased) {
            // The reported flag is then widened: it is also true when any product is licensed,
            // even if no purchased license exists.
            isLicensePurchased =LicenseHandler.isAnyProductLicensed();
        }
        status.put("IS_LICENSE_PURCHASED", isLicensePurchased);
        status.put("PROMOTION_COMPONENTS" ,complementaryProducts);
        // The whole status object is written once, at the end.
        CommonUtil.setResponseText(response,status.toString());
        return null;
    }

    /**
     * This method applies license for component apps.
     *
     * @param request Incoming HttpServletRequest.
     * @param response Outgoing HttpServletResponse
     * @return null.
     * @throws Exception
     */

    public String applyComponentLicense(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        I18N.getInstance().getBundle(request);
        String upgradeStatusMsg = null;

        try
        {
            request.getParameter("license");
            // The PARENT_LICENSE value is given to LicenseManager, and the license file at the
            // location it reports is parsed.
            String parentAppLicense = request.getParameter("PARENT_LICENSE");
            JSONObject existingLicenseDetails = LicenseManager.getLicenseDetails();
            LicenseManager licenseManager = new LicenseManager(CommonUtil.getProductName(), parentAppLicense);
            LicenseXMLParser xmlParser = new LicenseXMLParser(licenseManager.getLicenseFileLocation());

            // Only a successful component upgrade stores the parent license, updates promotion
            // components and applied status with the component flag set to false, and clears the
            // sent expiry-mail record.
            if(LicenseHandler.upgradeComponentLicense(xmlParser))
            {
                // When upgradeComponentLicense returns false, this stays null.
                upgradeStatusMsg = "Success";
                LicenseManager.storeParentAppLicense(parentAppLicense);

                LicensePromotionHandler.updatePromotionComponents(false,existingLicenseDetails);
                LicensePromotionHandler.updateLicenseAppliedStatus(CommonUtil.convertProductNamestoIDs(xmlParser.getAllComponentNames()), false);
                LicenseManager.resetSentExpiryMail();

                boolean isLicensePurchased = LicenseHandler.isLicensePurchased();
                if (isLicensePurchased && FeatureUtil.isFeatureEnabled("FORCE_DEFAULT_PASSWORD_RESET")) {
                    ForcePasswordResetUtil.storeLicenseAppliedTime();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // On failure the exception message is sent as the response text.
            CommonUtil.setResponseText(response, e.getMessage());
        }

        CommonUtil.setResponseText(response, upgradeStatusMsg);
        return null;
    }
    
    /**
     * To check whether module is licensed.
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return null
     */
    public String isModuleLicensed( HttpServletRequest request, HttpServletResponse response ) {
        try {
            JSONObject licenseDetails = new JSONObject();
            // A response is written only when the LICENSE_MODULE parameter key is present.
            // IS_LICENSED is omitted when the value is null, and it is true only when the
            // component details contain that module name as a key.
            if( request.getParameterMap().containsKey( "LICENSE_MODULE" ) ) {
                String licenseModule = request.getParameter( "LICENSE_MODULE" );
                if( licenseModule != null ) {
                    JSONObject modules = LicenseManager.getComponentDetails();
                    boolean isModuleLicensed = modules != null && modules.has( licenseModule );
                    licenseDetails.put( "IS_LICENSED", isModuleLicensed );
                }
                CommonUtil.setResponseJSON( response, licenseDetails.toString() );
            }
        }
        catch( Exception e ) {
            // Failures are logged with an empty message and the stack trace.
            logger.log( Level.INFO, "", e );
        }
        return null;
    }

}
