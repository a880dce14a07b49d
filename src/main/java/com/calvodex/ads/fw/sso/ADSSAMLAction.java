/*
 * Exposes SAML single sign-on settings, uploads, certificate downloads and certificate
 * regeneration as Struts dispatch methods. Each handler fetches the ADSSAMLAPI singleton, passes
 * the request and response through, and uses the returned string as the forward name. Only the
 * save path does extra work: it gathers the request parameters and three named uploaded files into
 * JSON before calling the API. No state is kept between calls, so handlers can be invoked in any
 * order.
 */
package com.calvodex.ads.fw.sso;

import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.util.FileActionHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts DispatchAction for the SAML endpoints; the handlers delegate to ADSSAMLAPI, which writes
 * the response itself.
 */
public class ADSSAMLAction extends DispatchAction {

    public ActionForward getSAMLSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSSAMLAPI servletAPI = ADSSAMLAPI.getInstance();
        // The API returns null, so findForward(null) yields no forward and the JSON already
        // written stays as the response.
        return actionmapping.findForward(servletAPI.getSAMLSettings(request, response));
    }

    public ActionForward saveSAMLConfig(ActionMapping actionmapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The String overload's result becomes the forward name; false is passed but that overload
        // ignores it.
        return actionmapping.findForward(saveSAMLConfig(request, response, form, false));
    }

    /**
     * Struts-form variant of the upload handling. isServletRequest is not read, and errors are
     * printed and rethrown so the request fails instead of returning an empty response.
     */
    public String saveSAMLConfig(HttpServletRequest request, HttpServletResponse response, ActionForm form, boolean isServletRequest) throws Exception {
        try {
            // Plain request parameters are passed in, so LOGONPARAMS must be a top-level request
            // parameter here.
            JSONObject requestParams = ServletRequestHandler.getRequestParameters(request);
            // The three lookups differ only in the upload field name, so adding another upload
            // means one more lookup here and one more put below.
            JSONObject logofileJson = FileActionHandler.getFileFromRequest(request, form,"logoimage");
            JSONObject caPublicKeyFileJson = FileActionHandler.getFileFromRequest(request, form, "uploadCASignedPublicCert");
            JSONObject caPrivateKeyFileJson = FileActionHandler.getFileFromRequest(request, form, "uploadCASignedPrivateCert");
            // With org.json, putting a null value removes the key, so a missing upload leaves its
            // key absent rather than mapped to null.
            JSONObject uploadedFiles = new JSONObject();
            uploadedFiles.put("logoFileJSON",logofileJson);
            uploadedFiles.put("caPublicKeyFileJson",caPublicKeyFileJson);
            uploadedFiles.put("caPrivateKeyFileJson",caPrivateKeyFileJson);
            ADSSAMLAPI servletAPI = ADSSAMLAPI.getInstance();
            // The API's string result is returned as is and becomes the forward name in the
            // dispatch method above.
            return servletAPI.saveSAMLConfig(request, response, requestParams, uploadedFiles);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public ActionForward updateSAMLSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSSAMLAPI servletAPI = ADSSAMLAPI.getInstance();
        // Like the other delegating handlers, any exception from the API propagates to Struts
        // unhandled.
        return mapping.findForward(servletAPI.updateSAMLSettings(request, response));
    }

    public ActionForward downloadSPMetadata(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        ADSSAMLAPI servletAPI = ADSSAMLAPI.getInstance();
        // This handler declares no checked exception, which the compiler allows only because the
        // API's downloadSPMetadata declares none either.
        return mapping.findForward(servletAPI.downloadSPMetadata(request, response));
    }

    public ActionForward downloadSPX509Cert(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSSAMLAPI servletAPI = ADSSAMLAPI.getInstance();
        return mapping.findForward(servletAPI.downloadSPX509Cert(request, response));
    }

    public ActionForward downloadEncSelfSignedCert(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSSAMLAPI servletAPI = ADSSAMLAPI.getInstance();
        return mapping.findForward(servletAPI.downloadEncSelfSignedCert(request, response));
    }

    public ActionForward regenerateSPX509Cert(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSSAMLAPI servletAPI = ADSSAMLAPI.getInstance();
        // Regeneration goes through the same singleton as the downloads, so a later download call
        // goes through that shared instance too.
        return mapping.findForward(servletAPI.regenerateSPX509Cert(request, response));
    }
}
