/*
 * Struts dispatch entry for the license promotion requests. DispatchAction runs the method whose
 * name matches the request parameter configured on the action mapping, and each method hands the
 * request to the shared LicensePromotionAPI instance.
 */
package com.calvodex.ads.fw.license.promotion;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class LicensePromotionAction extends DispatchAction {
    public ActionForward setStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        LicensePromotionAPI servletAPI = LicensePromotionAPI.getInstance();
        // The API writes any response body itself and returns null, and that null is what reaches
        // findForward here.
        return mapping.findForward(servletAPI.setStatus(request, response));
    }

    public ActionForward getLicensePromotionDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        LicensePromotionAPI servletAPI = LicensePromotionAPI.getInstance();
        return mapping.findForward(servletAPI.getLicensePromotionDetails(request, response));
    }

    public ActionForward applyComplementaryLicForUnAppliedComponents(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        LicensePromotionAPI servletAPI = LicensePromotionAPI.getInstance();
        return mapping.findForward(servletAPI.applyComplementaryLicForUnAppliedComponents(request, response));
    }
}
