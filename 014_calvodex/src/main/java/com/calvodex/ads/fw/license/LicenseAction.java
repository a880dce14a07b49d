/*
 * Handles license requests from the admin UI as Struts dispatch methods. loadLicenseStatus and
 * getLicenseDetails only report the current license data. upgrade and upgradeLicense both take an
 * uploaded license file, pass it to LicenseHandler.upgrade, and turn the result into status
 * messages. That result is either a list of applied components, null for an invalid file, or an
 * exception whose message carries JSON. upgrade puts the messages in request attributes and
 * forwards to "licensePage", while upgradeLicense writes them as a JSON response body. Both then
 * recompute the "license purchased" flag the same way.
 */
package com.calvodex.ads.fw.license;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a DispatchAction, Struts picks which public method below to call from the request parameter
 * named in the action mapping, so each method name is part of the client contract.
 */
public class LicenseAction extends DispatchAction {
    private static final String SUCCESS = "Success";
    private static final String FAILED = "Failed";

    /**
     * Writes the string form of LicenseHandler.processLicenseDetails straight to the response;
     * returning null tells Struts the response is already complete, so no forward follows.
     */
    public ActionForward loadLicenseStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.print(LicenseHandler.processLicenseDetails(request).toString());
        return null;
    }

    /**
     * Page-based upgrade: results go into request attributes (sSTATUS, eSTATUS, or the
     * partial-result set) for the "licensePage" view to render.
     */
    public ActionForward upgrade(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // This bundle, resolved from the request, supplies every message below, including the
        // fallback in the inner catch that looks up an exception message as a key.
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
    
        String statusMessage = null;
        try {
            JSONObject browsedLicense = FileUtil.getFileFromRequest(request, form, "LICENSE_FILE");
            // Read before LicenseHandler.upgrade runs, so updatePromotionComponents below receives
            // the license state from before the new file was applied.
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            // A non-null return is JSON array text of the applied components, and null means the
            // file was rejected outright. Partial or total component failures do not come back
            // here; they arrive as an exception handled in the catch.
            String componentsList = LicenseHandler.upgrade(browsedLicense);
            if (componentsList != null) {
                JSONArray components = new JSONArray(componentsList);
                String successComponents = LicenseHandler.messageConvertion(components);
                // The formatted bundle message fills its {0} placeholder with the component list
                // produced by messageConvertion.
                statusMessage = MessageFormat.format(rb.getString("ads.header.tab_component.license.upgrade_success"),
                        successComponents);
                request.setAttribute("sSTATUS", statusMessage);
                // On full success the promotion update and expiry-mail reset always run here,
                // whereas upgradeLicense runs them only when the product's own name is among the
                // applied components.
                LicensePromotionHandler.updatePromotionComponents(Boolean.valueOf(true), licenseDetails);
                LicenseManager.resetSentExpiryMail();
            } else {
                request.setAttribute("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_license"));
            }
        } catch (Exception e) {
            try {
                // The exception message is expected to be a JSON object. If it is not, parsing
                // throws, and the inner catch treats the raw message as a resource-bundle key
                // instead.
                JSONObject exception = new JSONObject(e.getMessage());
                // If the message parses but has no FAILED_COMPONENTS, no status attribute is set
                // at all and the page shows no result message.
                if (exception.has("FAILED_COMPONENTS")) {
                    JSONArray failedcomponentDetails = LicenseHandler.errorHandling(exception.getJSONArray("FAILED_COMPONENTS_DETAILS"), rb);
                    JSONArray failed = exception.getJSONArray("FAILED_COMPONENTS");
                    String failedComponents = LicenseHandler.messageConvertion(failed);
                    // Partial success: both a success and a failure message are set, plus wSTATUS
                    // "partiallyApplied" so the view can show both.
                    if (exception.has("SUCCESS_COMPONENTS")) {
                        JSONArray success = exception.getJSONArray("SUCCESS_COMPONENTS");
                        String successComponents = LicenseHandler.messageConvertion(success);
                        String successStatusMessage = MessageFormat.format(rb.getString("ads.header.tab_component.license.upgrade_success"),
                                successComponents);
                        String failureStatusMessage = MessageFormat.format(rb.getString("ads.header.tab_component.license.upgrade_failed"), failedComponents);
                        request.setAttribute("SUCCESS_STATUS", successStatusMessage);
                        request.setAttribute("FAILURE_STATUS", failureStatusMessage);
                        request.setAttribute("LICENSE_NOT_APPLIED", failedcomponentDetails.toString());
                        // AVAILABLE_COMPONENTS needs a matching AVAILABLE_COMPONENTS_DETAILS
                        // array. If that array is absent, getJSONArray throws and control drops
                        // into the inner catch.
                        if (exception.has("AVAILABLE_COMPONENTS")) {
                            JSONArray available = exception.getJSONArray("AVAILABLE_COMPONENTS");
                            String availableComponents = LicenseHandler.messageConvertion(available);
                            String availableStatusMessage = MessageFormat.format(
                                    rb.getString("ads.header.tab_component.license.component_upgrade_failed"),
                                    availableComponents);
                            JSONArray availableComponentsDetails = LicenseHandler.errorHandling(exception.getJSONArray("AVAILABLE_COMPONENTS_DETAILS"),
                                    rb);
                            request.setAttribute("LICENSE_AVAILABLE", availableComponentsDetails.toString());
                            request.setAttribute("AVAILABLE_STATUS", availableStatusMessage);
                        }
                        request.setAttribute("wSTATUS", "partiallyApplied");
                    } else {
                        // Total failure: only the failed-components message is shown, under
                        // eSTATUS, the same attribute used for an invalid file.
                        statusMessage = MessageFormat.format(rb.getString("ads.header.tab_component.license.upgrade_failed"), failedComponents);
                        request.setAttribute("LICENSE_NOT_APPLIED", failedcomponentDetails.toString());
                        if (exception.has("AVAILABLE_COMPONENTS")) {
                            JSONArray available = exception.getJSONArray("AVAILABLE_COMPONENTS");
                            String availableComponents = LicenseHandler.messageConvertion(available);
                            String availableStatusMessage = MessageFormat.format(
                                    rb.getString("ads.header.tab_component.license.component_upgrade_failed"),
                                    availableComponents);
                            JSONArray availableComponentsDetails = LicenseHandler.errorHandling(exception.getJSONArray("AVAILABLE_COMPONENTS_DETAILS"),
                                    rb);
                            request.setAttribute("LICENSE_AVAILABLE", availableComponentsDetails.toString());
                            request.setAttribute("AVAILABLE_STATUS", availableStatusMessage);
                        }
                        request.setAttribute("eSTATUS", statusMessage);
                    }
                }
            } catch (Exception ex) {
                // Reached for a non-JSON message or any JSON lookup that throws. The original
                // exception's message, not the parse error's, is passed to rb.getString as the
                // key.
                request.setAttribute("eSTATUS", rb.getString(e.getMessage()));
                ex.printStackTrace();
            }
        }
        // Runs whatever the upgrade outcome. When the primary check is false it falls back to
        // whether any product is licensed, so the flag is true if either check passes.
        boolean isLicensePurchased = LicenseHandler.isLicensePurchased();
        
        if(!isLicensePurchased){
        	isLicensePurchased = LicenseHandler.isAnyProductLicensed();
        }
        // Kept in the session rather than the request, so later requests in the same session see
        // the updated flag.
        request.getSession().setAttribute("IS_LICENSE_PURCHASED", isLicensePurchased);
        // Fetched again after the upgrade attempt, so the page shows the license state including
        // any components just applied.
        request.setAttribute("LICENSE_DETAILS", LicenseManager.getLicenseDetails());
        return mapping.findForward("licensePage");
    }

    /**
     * Returns a JSON object holding the license details and the build type. If anything throws,
     * only a stack trace is printed and no response text is set.
     */
    public ActionForward getLicenseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
            JSONObject licenseDetails = new JSONObject();
            try {
                licenseDetails.put("LICENSE_DETAILS", LicenseManager.getLicenseDetails());
                // getProperty supplies "Standalone" when product.build_type is not defined in the
                // product details.
                licenseDetails.put("BUILD_TYPE", CommonUtil.getProductDetails().getProperty("product.build_type", "Standalone"));
                CommonUtil.setResponseText(response, licenseDetails.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mapping.findForward(null);
    }
    
    /**
     * JSON counterpart of upgrade. Status messages here are fixed bundle strings with no component
     * names filled in; the names travel in separate fields such as SUCCESS_COMPONENTS and
     * FAILED_COMPONENTS.
     */
    public ActionForward upgradeLicense(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject status = new JSONObject();
        // Captured before LicenseHandler.upgrade, as in upgrade, so the promotion update gets the
        // pre-upgrade details.
        JSONObject licenseDetails = LicenseManager.getLicenseDetails();
        String statusMessage = null;
        try {
            JSONObject browsedLicense = FileUtil.getFileFromRequest(request, form, "LICENSE_FILE");
            String componentsList = LicenseHandler.upgrade(browsedLicense);
            if (componentsList != null) {
                JSONArray components = new JSONArray(componentsList);
                String successComponents = LicenseHandler.messageConvertion(components);
                // Here SUCCESS_COMPONENTS is the string from messageConvertion, but the
                // partial-success path stores a JSONArray from getComponentNames, so clients must
                // accept both types under this key.
                status.put("SUCCESS_COMPONENTS", successComponents);
                statusMessage = rb.getString("ads.header.tab_component.license.upgrade_success_msg");
                status.put("sSTATUS", statusMessage);
                // A plain substring test on the raw JSON text: the promotion update and mail reset
                // run only if the product display name appears anywhere in that list.
                if(componentsList.contains(CommonUtil.getProductDisplayName())){
                    LicensePromotionHandler.updatePromotionComponents(Boolean.valueOf(true), licenseDetails);
                    LicenseManager.resetSentExpiryMail();    
                }
            } else {
                status.put("eSTATUS", rb.getString("ads.header.tab_component.license.invalid_component_license"));
            }
        } catch(Exception e) {
            try {
                // Parsed and branched exactly as in upgrade. The differences are that results go
                // into the status object and messages are not formatted with component lists.
                JSONObject exception = new JSONObject(e.getMessage());
                if (exception.has("FAILED_COMPONENTS")) {
                    JSONArray failedcomponentDetails = LicenseHandler.errorHandling(exception.getJSONArray("FAILED_COMPONENTS_DETAILS"), rb);
                    JSONArray failed = exception.getJSONArray("FAILED_COMPONENTS");
                    String failedComponents = LicenseHandler.messageConvertion(failed);
                    if (exception.has("SUCCESS_COMPONENTS")) {
                        JSONArray success = exception.getJSONArray("SUCCESS_COMPONENTS");
                        // Kept as a JSONArray so that both the response field and the display-name
                        // check below use the component names.
                        JSONArray successComponents = LicenseHandler.getComponentNames(success);
                        status.put("SUCCESS_COMPONENTS", successComponents);
                        status.put("FAILED_COMPONENTS", failedComponents);
                        status.put("SUCCESS_STATUS", rb.getString("ads.header.tab_component.license.upgrade_success_msg"));
                        status.put("FAILURE_STATUS", rb.getString("ads.header.tab_component.license.upgrade_failure_msg"));
                        status.put("LICENSE_NOT_APPLIED", failedcomponentDetails.toString());
                        if (exception.has("AVAILABLE_COMPONENTS")) {
                            JSONArray available = exception.getJSONArray("AVAILABLE_COMPONENTS");
                            LicenseHandler.messageConvertion(available);
                            JSONArray availableComponentsDetails = LicenseHandler.errorHandling(exception.getJSONArray("AVAILABLE_COMPONENTS_DETAILS"), rb);
                            status.put("LICENSE_AVAILABLE", availableComponentsDetails.toString());
                            status.put("AVAILABLE_STATUS", rb.getString("ads.header.tab_component.license.component_upgrade_failed"));
                        }
                        status.put("wSTATUS", "partiallyApplied");
                        // Same substring test as the full-success path, applied to the JSON text
                        // of the successful component names.
                        if(successComponents.toString().contains(CommonUtil.getProductDisplayName())){
                            LicensePromotionHandler.updatePromotionComponents(Boolean.valueOf(true), licenseDetails);
                            LicenseManager.resetSentExpiryMail();
                        }
                    } else {
                        status.put("FAILED_COMPONENTS", failedComponents);
                        statusMessage = rb.getString("ads.header.tab_component.license.upgrade_failure_msg");
                        status.put("LICENSE_NOT_APPLIED", failedcomponentDetails.toString());
                        if (exception.has("AVAILABLE_COMPONENTS")) {
                            JSONArray available = exception.getJSONArray("AVAILABLE_COMPONENTS");
                            LicenseHandler.messageConvertion(available);
                            JSONArray availableComponentsDetails = LicenseHandler.errorHandling(exception.getJSONArray("AVAILABLE_COMPONENTS_DETAILS"), rb);
                            status.put("LICENSE_AVAILABLE", availableComponentsDetails.toString());
                            status.put("AVAILABLE_STATUS", rb.getString("ads.header.tab_component.license.component_upgrade_failed"));
                        }
                        // A total failure is reported under eSTATUS, the same key the client sees
                        // for an invalid license file.
                        status.put("eSTATUS", statusMessage);
                    }
                }
            } catch (Exception ex) {
                // Same fallback as in upgrade: the original exception message is looked up as a
                // bundle key and reported as eSTATUS.
                status.put("eSTATUS", rb.getString(e.getMessage()));
                ex.printStackTrace();
            }
        }
        // Same two-step purchased check as upgrade, but the result goes into the response JSON
        // instead of the session.
        boolean isLicensePurchased = LicenseHandler.isLicensePurchased();
        if(!isLicensePurchased){
            isLicensePurchased = LicenseHandler.isAnyProductLicensed();
        }
        status.put("IS_LICENSE_PURCHASED", isLicensePurchased);
        // The whole status object is the response body, so exactly the keys set in the branch that
        // ran above are present.
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
}
