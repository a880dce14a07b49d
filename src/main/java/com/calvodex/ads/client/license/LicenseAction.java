/*
 * Struts dispatch action for the license page. With no dispatch method it loads the current
 * license details. upgrade hands an uploaded file to LicenseHandler, stores a localized success or
 * error message and reloads the details. Both paths forward to licensePage.
 */
package com.calvodex.ads.client.license;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;

public class LicenseAction extends DispatchAction
{
    @Override
    public ActionForward unspecified(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        try {
            // A failure here is only printed, so the page still renders without LICENSE_DETAILS.
            aRequest.setAttribute("LICENSE_DETAILS", LicenseHandler.getLicenseDetails());
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return aMapping.findForward("licensePage");
    }

    public ActionForward upgrade(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(aRequest);
        try
        {
            DynaActionForm upgradeForm = (DynaActionForm)aForm;
            // The LICENSE_FILE form property carries the uploaded file as a Struts FormFile.
            FormFile browsedLicenseFile = (FormFile)upgradeForm.get("LICENSE_FILE");
            LicenseHandler.upgrade(browsedLicenseFile);

            aRequest.setAttribute("sSTATUS", rb.getString("ads.header.tab_component.license.upgraded_success"));
        }
        catch(Exception ex)
        {
            // The exception message is looked up as a resource key, so upgrade failures need
            // messages that are bundle keys.
            aRequest.setAttribute("eSTATUS", rb.getString(ex.getMessage()));
        }

        // Details are read after the try so the page shows the state after the attempt either way;
        // unlike in unspecified, a failure here propagates out of the action.
        aRequest.setAttribute("LICENSE_DETAILS", LicenseHandler.getLicenseDetails());

        return aMapping.findForward("licensePage");
    }
}
