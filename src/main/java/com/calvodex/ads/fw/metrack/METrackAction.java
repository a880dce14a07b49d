/*
 * Struts dispatch action that passes the request to the shared METrackAPI instance, which writes
 * the JSON response itself.
 */
package com.calvodex.ads.fw.metrack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class METrackAction extends DispatchAction {

    public ActionForward getIntegratedProductData(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response)
            throws Exception {
        METrackAPI servletAPI = METrackAPI.getInstance();

        // The mapping looks up whatever forward name the API returns.
        return mapping.findForward(servletAPI.getIntegratedProductData(request, response));
    }
}
