/*
 * Struts dispatch entry point whose two methods forward to the shared GlobalSearchAPI instance,
 * which writes the response itself.
 */
package com.calvodex.ads.fw.globalsearch;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

@Deprecated
public class GlobalSearchAction extends DispatchAction {

    public ActionForward updateFavourites(final ActionMapping mapping, final ActionForm form,
        final HttpServletRequest request, final HttpServletResponse response) {
        GlobalSearchAPI servletAPI = GlobalSearchAPI.getInstance();
        servletAPI.updateFavourites(request, response);
        // The response body is already written by the API, so findForward(null) is simply handed
        // back as the forward.
        return mapping.findForward(null);
    }

    public ActionForward getGlobalSearchData(final ActionMapping mapping, final ActionForm form,
        final HttpServletRequest request, final HttpServletResponse response) {
        GlobalSearchAPI servletAPI = GlobalSearchAPI.getInstance();
        servletAPI.getGlobalSearchData(request, response);
        // Same pattern as updateFavourites: the API writes the JSON reply before this forward is
        // returned.
        return mapping.findForward(null);
    }

}
