/*
 * Struts dispatch action whose two methods get the shared CaptchaAPI singleton, let it write the
 * response, and pass the string it returns to the mapping as a forward name.
 */
package com.calvodex.ads.fw.captcha;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class CaptchaAction extends DispatchAction {

   public ActionForward getCaptchaSettings(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)  {
        CaptchaAPI servletAPI = CaptchaAPI.getInstance();
        // CaptchaAPI.getCaptchaSettings writes the JSON itself and returns null, so the forward
        // name looked up here is null.
        return mapping.findForward(servletAPI.getCaptchaSettings(request, response));
    }
   
    public static ActionForward updateCaptchaSettings(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)  {
        CaptchaAPI servletAPI = CaptchaAPI.getInstance();
        return mapping.findForward(servletAPI.updateCaptchaSettings(request, response));
    }
}
